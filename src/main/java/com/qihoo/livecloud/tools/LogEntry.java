/*
 * Java side of the native logging in the "transcore" library. It loads the library, registers one
 * Java forwarder for native log output and sets up file output per logger. Each entry point checks
 * SoLoadTool.isSoLoaded first and does nothing, or returns -1 or null, when the library is absent.
 * init must run before createLogger, because it sets mLogDir and configures the built-in "trans"
 * and "player" loggers. mLoggerIDs maps logger names to native IDs so that repeated createLogger
 * calls reuse them.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LogEntry {
    private static final String TAG = "LogEntry";
    /**
     * The app's receiver for native log lines; the forwarder below delegates to it.
     */
    static LogPrintCallBack mLogPrintCallBack;
    /**
     * Maps a logger name to its native ID; createLogger returns a cached ID here without calling
     * native code.
     */
    private static ConcurrentHashMap<String, Integer> mLoggerIDs = new ConcurrentHashMap<String, Integer>();
    private static String mLogDir;
    /**
     * Every logger gets singleSize 3 and persistenceNum 2 through LogFileParams.
     */
    private static final int FILE_LOG_LENGTH = 3;
    private static final int FILE_LOG_COUNT = 2;
    /**
     * logFile drops calls whose level is below this; with the default 4, level 3 is dropped and
     * level 4 is written.
     */
    private static volatile int mKeyLogLevel = 4;

    static {
        // Tries loading the library with a null context when the class loads; logStart tries again
        // with the application context.
        loadLibrary(null);
    }

	private static void loadLibrary(Context context) {
		SDKUtils.loadLibrary(context, "transcore");
	}

    /**
     * A single fixed forwarder is registered with native code, so swapping mLogPrintCallBack
     * changes the destination without registering again; output is dropped while it is null.
     */
    private static LogPrintCallBack logPrintCallBack = new LogPrintCallBack() {

        @Override
        public void logPrint(int loggerID, int level, String data) {
            if (mLogPrintCallBack != null) {
                mLogPrintCallBack.logPrint(loggerID, level, data);
            }
        }
    };

    /**
     * Loads with the application context, then starts native logging and registers the forwarder;
     * if loading fails, logging stays off.
     */
    public static void logStart(Context context) {
        LogEntry.loadLibrary(context.getApplicationContext());
        if (!isSoLoaded()) {
            return;
        }
        logstart();
        logSetLogCb();
    }

    /**
     * Starts the native log output again when the app turns logging on after init.
     */
    public static void userLogStart() {
        if (!isSoLoaded()) {
            return;
        }
        logstart();
        logSetLogCb();
    }

    /**
     * Key log lines (Logger.iif, Logger.ef) below this level are not written to the log file.
     */
    public static void setKeyLogLevel(int keyLogLevel) {
        mKeyLogLevel = keyLogLevel;
    }

    public static String getLogDir() {
        return mLogDir;
    }

    private static void logSetLogCb() {
        if (!isSoLoaded()) {
            return;
        }
        logsetlogcb(LogEntry.logPrintCallBack);
    }

    /**
     * Replaces the app receiver, and null stops forwarding; the native registration is left
     * unchanged.
     */
    public static void logSetLogCb(LogPrintCallBack callBack) {
        if (mLogPrintCallBack != null) {
            mLogPrintCallBack = null;
        }
        mLogPrintCallBack = callBack;
    }

    /**
     * 设置libtrans的输出log等级
     */
    public static void logSetLogLevel(int loggerID, int logLevel) {
        // This line is logged even when the library is missing and the call then does nothing.
        Logger.d(TAG, "loggerID : " + loggerID + " logLevel : " + logLevel);
        if (!isSoLoaded()) {
            return;
        }
        logsetloglevel(loggerID, logLevel);
    }

    /**
     * 获得TransportId
     */
    public static int logGetTransportId() {
        if (!isSoLoaded()) {
            return -1;
        }
        // UnsatisfiedLinkError is caught here, so a missing native symbol gives -1 instead of
        // crashing.
        try {
            return loggettransportid();
        } catch (UnsatisfiedLinkError e) {
            return -1;
        }
    }

    /**
     * 获得PlayerId
     */
    public static int logGetPlayerId() {
        if (!isSoLoaded()) {
            return -1;
        }
        try {
            return loggetplayerid();
        } catch (UnsatisfiedLinkError e) {
            return -1;
        }
    }

    /**
     * keyLogPath, when given, is the log directory in place of the default one.
     */
    static void init(Context context, String logDirName, String keyLogPath) {
        // Without the library, mLogDir stays unset, and createLogger then always returns -1 for
        // new names.
        if (!isSoLoaded()) {
            return;
        }
        if (context != null) {
            // mkdirs also creates any missing parent directories of the given path.
            if (!TextUtils.isEmpty(keyLogPath)) {
                new File(keyLogPath).mkdirs();
                mLogDir = keyLogPath;
            } else {
                mLogDir = DirUtil.getLogDir(context, logDirName);
            }

            mLoggerIDs.put("trans", logGetTransportId());
            mLoggerIDs.put("player", logGetPlayerId());

            Set<Map.Entry<String, Integer>> entries = mLoggerIDs.entrySet();
            for (Map.Entry<String, Integer> entry : entries) {
                int loggerID = entry.getValue();
                try {
                    logsetlogpath(loggerID, mLogDir);
                    // The built-in loggers write to file at level 6, while named loggers from
                    // createLogger use level 2.
                    logsetloglevelforfile(loggerID, 6);
                    LogFileParams logParams = new LogFileParams();
                    logParams.singleSize = FILE_LOG_LENGTH;
                    logParams.persistenceNum = FILE_LOG_COUNT;
                    logsetlogparams(loggerID, logParams);
                } catch (Throwable ignored) {
                    // A failure is reported under KEY_LOG_SET_LOGPATH and the loop moves on to the
                    // next logger.
                    SoErrorReport.report(SoErrorReport.KEY_LOG_SET_LOGPATH, -1, false, false);
                }
            }
        } else {
            Logger.d(TAG, "LogEntry init param context is null!");
        }
    }

    public static int createLogger(String loggerName) {
        // A cached name is returned before the library and directory checks.
        if (mLoggerIDs.containsKey(loggerName)) {
            return mLoggerIDs.get(loggerName);
        }
        if (!isSoLoaded()) {
            return -1;
        }
        if (TextUtils.isEmpty(mLogDir)) {
            return -1;
        }

        int loggerID = -1;
        try {
            loggerID = logcreatelogger(loggerName);
            // Only non-negative IDs are cached and set up; a negative ID is returned unchanged.
            if (loggerID >= 0) {
                mLoggerIDs.put(loggerName, loggerID);
                logsetlogpath(loggerID, mLogDir);
                logsetloglevelforfile(loggerID, 2);
                // A display-setting failure is reported on its own, and the file parameters are
                // still applied after it.
                try {
                    logsetlogdisplay(loggerID, false);
                } catch (Throwable ignored) {
                    SoErrorReport.report(SoErrorReport.KEY_LOG_SET_LOG_DISPLAY, -1, false, false);
                }

                LogFileParams logParams = new LogFileParams();
                logParams.singleSize = FILE_LOG_LENGTH;
                logParams.persistenceNum = FILE_LOG_COUNT;
                logsetlogparams(loggerID, logParams);
            }
        } catch (Throwable ignored) {
            SoErrorReport.report(SoErrorReport.KEY_LOG_SET_LOGPATH, -1, false, false);
        }
        return loggerID;
    }

    static void logFile(int loggerID, int logLevel, String format, Object... args) {
        // The level check happens before formatting, so dropped messages cost no String.format
        // call.
        if (!isSoLoaded() || logLevel < mKeyLogLevel) {
            return;
        }
        try {
            // Example: format "%d ms" with 5 gives "5 ms"; a format and argument mismatch throws,
            // which is caught and printed.
            String msg = String.format(format, args);
            log(loggerID, logLevel, msg);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取log文件路径
     *
     * @return log文件路径
     */
    public static File[] getLogFiles() {
        // Returns null when init has not set a directory or the directory does not exist.
        if (TextUtils.isEmpty(mLogDir)) {
            return null;
        }

        File path = new File(mLogDir);
        if (!path.exists()) {
            return null;
        }

        return path.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (TextUtils.isEmpty(filename)) {
                    return false;
                }

                File file = new File(filename);
                if (!file.getName().toLowerCase().contains(".log")) {
                    return false;
                }

                if (file.length() > 6) {
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * 获取libtrans的日志文件路径
     *
     * @return 日志文件路径
     */
    public static String[] getLogFiles(int loggerID) {
        // The native side returns a comma-separated list; for example "a.log,b.log" gives two
        // entries, while null or "" gives null.
        String fileList = loggetlogfiles(loggerID);
        if (!TextUtils.isEmpty(fileList)) {
            return fileList.split(",");
        }
        return null;
    }

    private static boolean isSoLoaded() {
        return SoLoadTool.isSoLoaded();
    }


    /**
     * Passed whole to logsetlogparams to set a logger's file parameters.
     */
    private static class LogFileParams {
        int singleSize;
        int persistenceNum;
    }

    private native static void logstart();

    private native static void logsetlogcb(LogPrintCallBack cb);

    private native static void logsetloglevel(int loggerID, int logLevel);

    private native static int loggettransportid();

    private native static int loggetplayerid();

    private native static int loggetcameraid();

    private native static int logcreatelogger(String loggerName);

    private native static void logsetlogpath(int loggerID, String path);

    private native static String loggetlogfiles(int loggerID);

    private native static void logsetlogdisplay(int loggerID,
                                                boolean bDislayScreen);

    private native static void logsetlogparams(int loggerID,
                                               LogFileParams params);

    private native static void logsetloglevelforfile(int loggerID, int logLevel);

    private native static void log(int loggerID, int logLevel, String msg);
}
