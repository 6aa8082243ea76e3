/*
 * Wraps the native logging of the "transcore" library: the static block loads it, and logStart
 * starts native logging and hooks a Java forwarding callback into it. init points the built-in
 * "trans" and "player" loggers at a per-bid log directory and sets their file level and rotation.
 * createLogger makes named native loggers once and caches their IDs in a shared map. The rest lets
 * callers write formatted messages and list log files, either by scanning the directory or by
 * asking the native side.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogEntry {

	private static final String TAG = "LogEntry";
	private static String mLogDir;
	/**
	 * Maps logger name to native ID and is shared by init and createLogger, so that a cached name
	 * is never created natively twice.
	 */
	private static ConcurrentHashMap<String, Integer> mLoggerIDs = new ConcurrentHashMap<String, Integer>();
	private static final int FILE_LOG_LENGTH = 3; // 日志文件大小
	private static final int FILE_LOG_COUNT = 2; //日志文件保留数量

	static {
		loadLibrary(null);
	}

	private static void loadLibrary(Context context) {
		SDKUtils.loadLibrary(context, "transcore");
	}

	private static native void logstart();

	private static native void logsetlogcb(LogPrintCallBack cb);

	static LogPrintCallBack mLogPrintCallBack;
	/**
	 * This single instance is what native code holds. It reads mLogPrintCallBack on every message,
	 * so swapping the app callback needs no new native registration, and a null callback drops
	 * messages.
	 */
	private static LogPrintCallBack logPrintCallBack = new LogPrintCallBack() {
		@Override
		public void logPrint(int loggerID, int level, String data) {
			if (mLogPrintCallBack != null) {
				mLogPrintCallBack.logPrint(loggerID, level, data);
			}
		}
	};

	public static void logStart(Context context) {
		loadLibrary(context.getApplicationContext());
		// The order is load library, start native logging, then register the callback.
		logstart();
		logSetLogCb();
	}

	private static void logSetLogCb() {
		logsetlogcb(logPrintCallBack);
	}

	public static void logSetLogCb(LogPrintCallBack cb) {
		if (mLogPrintCallBack != null) {
			mLogPrintCallBack = null;
		}
		mLogPrintCallBack = cb;
	}
	private static native void logsetloglevel(int loggerID, int logLevel);

	public static void logSetLogLevel(int loggerID, int logLevel) {
		Logger.d(TAG, "loggerID : " + loggerID + " logLevel : " + logLevel);
		logsetloglevel(loggerID, logLevel);
	}

	private static native int loggettransportid();

	public static int logGetTransportId() {
		try {
			// Returns -1 when the native method cannot be linked, for example if the library did
			// not load.
			return loggettransportid();
		} catch (java.lang.UnsatisfiedLinkError e) {
			return -1;
		}
	}

	private static native int loggetplayerid();

	public static int logGetPlayerId() {
		try {
			return loggetplayerid();
		} catch (java.lang.UnsatisfiedLinkError e) {
			return -1;
		}
	}

	private static native int loggetcameraid();

    static void init(Context context, String bid) {
		if(context != null){
		    mLogDir = DirUtil.getLogDir(context, bid);
		    LogFileParams logFileParams;
            mLoggerIDs.put("trans", logGetTransportId());
            mLoggerIDs.put("player", logGetPlayerId());

            // Covers every cached entry, including any logger made by createLogger before init.
            // Each gets FATAL file level, singleSize 3 and persistenceNum 2.
            for (Map.Entry<String, Integer> entry : mLoggerIDs.entrySet()) {
                int loggerID = entry.getValue();
                logsetlogpath(loggerID, mLogDir);
                logsetloglevelforfile(loggerID, Constants.ELogLevel.LOG_LEVEL_FATAL);
                logFileParams = new LogFileParams();
                logFileParams.singleSize = FILE_LOG_LENGTH;
                logFileParams.persistenceNum = FILE_LOG_COUNT;
                logsetlogparams(loggerID, logFileParams);
            }
		}else{
            Logger.d(TAG, "LogEntry init param context is null!");
        }
	}

	public static int createLogger(String logger) {
		if(mLoggerIDs.containsKey(logger)) {
			// A cached name returns its stored ID without configuring it again.
			return mLoggerIDs.get(logger);
		}
		int loggerID = logcreatelogger(logger);
		// Negative IDs are neither cached nor configured and are returned so callers can see the
		// failure. mLogDir is whatever init last set, which is null before init.
		if (loggerID >= 0) {
			mLoggerIDs.put(logger, loggerID);
			logsetlogpath(loggerID, mLogDir);
			logsetloglevelforfile(loggerID, Constants.ELogLevel.LOG_LEVEL_INFO);
			logsetlogdisplay(loggerID, false);
			LogFileParams logFileParams = new LogFileParams();
			logFileParams.singleSize = FILE_LOG_LENGTH;
			logFileParams.persistenceNum = FILE_LOG_COUNT;
			logsetlogparams(loggerID, logFileParams);
		}
		return loggerID;
	}
	
	// use for java logger
	static void logFile(int loggerID, int logLevel, String format, Object... args) {
		try {
			// Formatting errors are caught and printed, so nothing is logged for that call.
			String message = String.format(format, args);
			log(loggerID, logLevel, message);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}    


	 /**
     * 获取所有的log文件
     * 
     * @return log文件列表
     */
	public static File[] getLogFiles(){
		// Returns null until init has set a directory, or if that directory does not exist.
		if (TextUtils.isEmpty(mLogDir)) {
			return null;
		}
		File path = new File(mLogDir);
		if(!path.exists()){
			return null;
		}
		return path.listFiles( new FilenameFilter() {// 过滤后缀
				
				@Override
				public boolean accept(File dir, String filename) {
					if(TextUtils.isEmpty(filename)){
						return false;
					}
					File f=new File(filename);
				    if(!(f.getName().toLowerCase().contains(".log"))){
						return false;
					}
				    
				    // 过滤过大的文件
				    if(f.length()>6){
				    	return false;
				    }
					return true;
				}
			} );
	}
	
	public static String[] getLogFiles(int loggerID) {
		// Native code returns a comma-joined list, so "a.log,b.log" becomes ["a.log", "b.log"]. An
		// empty or null result gives null.
		String path = loggetlogfiles(loggerID);
		if(!TextUtils.isEmpty(path)){
			return path.split(",");
		}
		return null;
	}

	private static native int logcreatelogger(String logger);

	private static native void logsetloglevelforfile(int loggerID, int logLevel);

	private static native void logsetlogpath(int loggerID, String logDir);

	private static native String loggetlogfiles(int loggerID);
	
	private static native void logsetlogdisplay(int loggerID, boolean isDisplay);

	private static native void logsetlogparams(int loggerID, LogFileParams logFileParams);

	private static native void log(int loggerID, int logLevel, String logMsg);

	/**
	 * Handed to logsetlogparams for native code to read; both fields are filled from
	 * FILE_LOG_LENGTH and FILE_LOG_COUNT.
	 */
	private static class LogFileParams {
		int singleSize;
		int persistenceNum;
	}
}
