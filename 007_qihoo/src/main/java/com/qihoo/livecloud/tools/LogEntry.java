/*
 * Wraps the native transcore logging library. logStart registers one Java callback with native
 * code. That callback forwards each native line to the LogPrintCallBack most recently set through
 * logSetLogCb, so the target can change without registering again. init(bid) maps logger names to
 * native IDs and points each logger at the per-business log directory. It also sets each logger's
 * file level and file parameters. createLogger and getLoggerIDs read that map, so init must run
 * before createLogger.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogEntry {
    private static final String TAG = "LogEntry";
    static LogPrintCallBack mLogPrintCallBack;
    private static HashMap<String, Integer> mLoggerIDs;
    private static String mLogDir;

    static {
        // Runs at class initialization, before any native method here is called.
        loadLibrary(null);
    }

    private static void loadLibrary(Context context) {
        SDKUtils.loadLibrary(context, "transcore");
    }

    private static native void logstart();

    private static native void logsetlogcb(LogPrintCallBack logprintcb);

    private static native void logsetloglevel(int loggerID, int loglevel);

    private static native int loggettransportid();

    private static native int loggetplayerid();

    private static native int loggetcameraid();

    public static void logStart(Context context) {
        loadLibrary(context .getApplicationContext());
        logstart();
        logSetLogCb();
    }

    private static void logSetLogCb() {
        logsetlogcb(logPrintCallBack);
    }

    /**
     * Reads mLogPrintCallBack on every call, so lines that arrive while it is null are dropped.
     */
    private static LogPrintCallBack logPrintCallBack = new LogPrintCallBack() {
        @Override
        public void logPrint(int loggerID, int level, String data) {
            if (mLogPrintCallBack != null) {
                mLogPrintCallBack.logPrint(loggerID, level, data);
            }
        }
    };

    public static void logSetLogCb(LogPrintCallBack logprintcb) {
        if (mLogPrintCallBack != null) {
            mLogPrintCallBack = null;
        }
        mLogPrintCallBack = logprintcb;
    }

    public static void logSetLogLevel(int loggerID, int loglevel) {
        Logger.d(TAG,"loggerID : " + loggerID + " logLevel : " + loglevel);
        logsetloglevel(loggerID, loglevel);
    }

    public static int logGetTransportId() {
        return loggettransportid();
    }

    public static int logGetPlayerId() {
        return loggetplayerid();
    }

    static void init(String bid) {
        mLogDir = DirUtil.getLogDir(bid);
        mLoggerIDs = new HashMap<>();
        mLoggerIDs.put("trans", logGetTransportId());
        mLoggerIDs.put("player", logGetPlayerId());
        int cameraId;
        // A library without the camera logger entry point throws UnsatisfiedLinkError here, and
        // the name is then mapped to -1.
        try {
            cameraId = loggetcameraid();
        } catch (UnsatisfiedLinkError e) {
            cameraId = -1;
        }
        mLoggerIDs.put("camera", cameraId);
        for (Map.Entry<String, Integer> entry : mLoggerIDs.entrySet()) {
            int loggerID = entry.getValue();
            logsetlogpath(loggerID, mLogDir);
            // The three native loggers get file level 6, while loggers made through createLogger
            // get 2. Both kinds use the same file parameters, 3 and 2.
            logsetloglevelforfile(loggerID, 6);
            LogFileParams params = new LogFileParams();
            params.singleSize = 3;
            params.persistenceNum = 2;
            logsetlogparams(loggerID, params);
        }
		mLoggerIDs.put("android_player", createLogger("android_player"));
		mLoggerIDs.put("android_upload", createLogger("android_upload"));
        mLoggerIDs.put("android_recorder", createLogger("android_recorder"));
    }

	/**
	 * Returns the cached ID for a known name. A negative ID from native creation is returned but
	 * neither stored nor configured, so the next call tries again.
	 */
	public static int createLogger(String logger) {
		if (mLoggerIDs.containsKey(logger)) {
			return mLoggerIDs.get(logger);
		}
        int loggerID = logcreatelogger(logger);
        if (loggerID >= 0) {
            mLoggerIDs.put(logger, loggerID);
            logsetlogpath(loggerID, mLogDir);
            logsetloglevelforfile(loggerID, 2);
            LogFileParams params = new LogFileParams();
            params.singleSize = 3;
            params.persistenceNum = 2;
            logsetlogparams(loggerID, params);
        }
        return loggerID;
	}

	/**
	 * Null before init; the order follows HashMap iteration and is unspecified.
	 */
	public static List<Integer> getLoggerIDs() {
		if (null != mLoggerIDs) {
			List<Integer> loggerids = new ArrayList<>(mLoggerIDs.size());
			for (Map.Entry<String, Integer> entry : mLoggerIDs.entrySet()) {
				loggerids.add(entry.getValue());
			}
			return loggerids;
		} else {
			return null;
		}
	}

	static void logFile(int loggerID,int level,String format, Object... timeAndMsg) {
		// Formats with the default locale, unlike Logger's Locale.US overloads.
		String log = String.format(format, timeAndMsg);
		log(loggerID, level, log);
	}

    private static class LogFileParams {
        int singleSize;
        int persistenceNum;
    }

    private static native int logcreatelogger(String loggername);

    private static native void logsetlogpath(int loggerID, String logpath);

    private static native void logsetloglevelforfile(int loggerID, int maxlevel);

    private static native void logsetlogparams(int loggerID, LogFileParams params);

    private static native void log(int loggerID, int level, String data);

	/**
	 * Native code returns a comma-separated list; a null or empty result gives null rather than an
	 * empty array.
	 */
	public static String[] getLogFiles(int loggerid) {
		String files = loggetlogfiles(loggerid);
		if (!TextUtils.isEmpty(files)) {
			return files.split(",");
		}
		return null;
	}

    private static native String loggetlogfiles(int loggerID);
}
