/*
 * Bridges Java code to the native logging in the transcore library: it starts native logging,
 * forwards native log lines to a replaceable Java callback, and keeps a name-to-id table of native
 * loggers. init(bid) fills the table with three built-in logger ids, points each one at the bid's
 * log directory with a file level and rotation settings, and then adds four named loggers through
 * createLogger. mLoggerIDs and mLogDir are shared static state. mLogDir is assigned only in init,
 * and createLogger hands its current value to the native side.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogEntry {
	private final static String TAG = "LogEntry";
	/**
	 * Maps a logger name to its native id. It is concurrent because Stats.coreOnAppStart runs init
	 * on a new thread while other threads may call createLogger or getLoggerIDs.
	 */
	private static ConcurrentHashMap<String,Integer> mLoggerIDs = new ConcurrentHashMap<>();
	private static String mLogDir;
	
	private static void loadLibrary( Context context ){
        SDKUtils.loadLibrary(context, "transcore");
	}
	static{
		// Runs at class load, when no Context is at hand; logStart loads the library again with
		// the application context.
		loadLibrary(null);
	}
	private static native void logstart();
	public static void logStart(Context context){
		loadLibrary(context.getApplicationContext());
		logstart();
		logSetLogCb();
	}
	private static native void logsetlogcb(LogPrintCallBack logPrintCallBack);

	static LogPrintCallBack mLogPrintCallBack;
	// 转发给外部设置的回调
	private static LogPrintCallBack logPrintCallBack = new LogPrintCallBack() {
		@Override
		public void logPrint(int loggerId, int level, String data) {
			if (mLogPrintCallBack != null) {
				mLogPrintCallBack.logPrint(loggerId, level, data);
			}
		}
	};

	private static void logSetLogCb() {
		logsetlogcb(logPrintCallBack);
	}

	/**
	 * Only replaces the forwarding target. Native registration happens in logStart, so passing
	 * null silences forwarding.
	 */
	public static void logSetLogCb(LogPrintCallBack logPrintCallBack) {
		if(mLogPrintCallBack != null){
			mLogPrintCallBack = null;
		}
		mLogPrintCallBack = logPrintCallBack;
	}

	private static native void logsetloglevel(final int loggerID, final int logLevel);
	/**
	 * 设置日志等级
	 * @param loggerID 日志id
	 * @param logLevel 日志等级
	 */
	public static void logSetLogLevel(final int loggerID, final int logLevel) {
		Logger.d(TAG, "loggerID : " + loggerID + " logLevel : " + logLevel);
		logsetloglevel(loggerID, logLevel);
	}
	
	/**
	 * Gives -1 when the loaded core lacks the native method; -1 is then stored and configured like
	 * any other id.
	 */
	public static int logGetTransportId(){
		try{
			return loggettransportid();
		}catch(UnsatisfiedLinkError e){//兼容不含该方法的旧版core
			return -1;
		}
	}
	public static int logGetPlayerId(){
		try{
			return loggetplayerid();
		}catch(UnsatisfiedLinkError e){//兼容不含该方法的旧版core
			return -1;
		}
	}
	private static native int loggettransportid();
	private static native int loggetplayerid();
	private static native int loggetcameraid();

	static void init(String bid) {
		mLogDir = DirUtil.getLogDir(bid);


		mLoggerIDs.put("trans",  logGetTransportId());
		mLoggerIDs.put("player", logGetPlayerId());
		int cameraId;
		try{
			cameraId = loggetcameraid();
		}catch(UnsatisfiedLinkError e){//兼容不含该方法的旧版core
			cameraId = -1;
		}
		mLoggerIDs.put("camera", cameraId);
		// Covers every entry present at this point, including loggers made earlier through
		// createLogger, which get the settings below in place of their own.
		for (Map.Entry<String, Integer> entry : mLoggerIDs.entrySet()) {
			int loggerID = entry.getValue();
			logsetlogpath(loggerID, mLogDir);
			// File level 6 here and 2 in createLogger, with singleSize 3 and persistenceNum 2, are
			// passed to the native side unchanged.
			logsetloglevelforfile(loggerID, 6);
			LogFileParams logParams = new LogFileParams();
			logParams.singleSize = 3;
			logParams.persistenceNum = 2;
			logsetlogparams(loggerID, logParams);
		}
		createLogger("android_player");
		createLogger("android_upload");
		createLogger("android_recorder");
		createLogger("android_hostin");
	}
	public static int createLogger(String loggerName) {
		// A known name returns its cached id without native calls.
		if(mLoggerIDs.containsKey(loggerName)){
			return mLoggerIDs.get(loggerName);
		}
		int loggerID = logcreatelogger(loggerName);
		// A negative id is not cached, so a later call with the same name asks the native side
		// again.
		if (loggerID >= 0) {
			mLoggerIDs.put(loggerName, loggerID);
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
	 * Order follows map iteration, not creation. Ids can repeat: if trans and camera both got -1,
	 * the list holds -1 twice.
	 */
	public static List<Integer> getLoggerIDs(){
		if(mLoggerIDs != null){
			List<Integer> ids = new ArrayList<Integer>(mLoggerIDs.size());
			for(Map.Entry<String, Integer> entry: mLoggerIDs.entrySet()){
				ids.add(entry.getValue());
			}
			return ids;
		}
		return null;
	}
	static void logFile(int loggerID, int logLevel, String str, Object ... params){
		try{
			// A bad pattern or missing argument, such as "%s %s" with one param, throws here; the
			// throwable is printed and nothing is logged.
			String logStr = String.format(str, params);
			log(loggerID, logLevel, logStr);
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
	public static String[] getLogFiles(int loggerID){
		// The native side returns one comma-separated string, e.g. "a.log,b.log" becomes {"a.log",
		// "b.log"}; an empty or null result gives null.
		final String tmp = loggetlogfiles(loggerID);
		if(!TextUtils.isEmpty(tmp)){
			return tmp.split(",");
		}
		return null;
	}
	
	private static native void logsetlogpath(int loggerID, String path);
	private static native void logsetloglevelforfile(int loggerID, int logLevel);
	private static native void logsetlogparams(int loggerID, LogFileParams params);
	private static native int logcreatelogger(String loggerName);
	private static native String loggetlogfiles(int loggerID);
	private static native void log(int loggerID, int logLevel, String str);
	
	private static class LogFileParams{
		int singleSize;
		int persistenceNum;
	}
	
}
