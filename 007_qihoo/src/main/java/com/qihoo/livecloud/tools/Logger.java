/*
 * Writes log lines to Android's Log and to LogUtil behind an on/off switch, and to native log
 * files through LogEntry without that switch. Each level method reads a fresh stack trace to find
 * its caller and keeps the caller's file, method and line in static fields. It then prefixes the
 * message with the method and line. The Android tag is the caller's file name; the tag argument
 * goes only to LogUtil. iif and ef send one message to both the console and a native logger file.
 */
package com.qihoo.livecloud.tools;

import android.util.Log;

import java.util.Locale;

public class Logger {

	public static final String TAG = "Logger";
	public static final String CRASHTAG = "crash_log";
	/**
	 * Starts as true, so logging is on before enable is ever called. disable silences console and
	 * LogUtil output but not the f methods.
	 */
	public static boolean LOG_ENABLE = true;

	public static void enable() {
		LOG_ENABLE = true;
	}

	public static void disable() {
		LOG_ENABLE = false;
	}
	
    private static String className;
    private static String methodName;
    private static int lineNumber;

    private static String createLog(String log) {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        buffer.append(methodName);
        buffer.append(":");
        buffer.append(lineNumber);
        buffer.append("]");
        buffer.append(" ");
        buffer.append(log);

        return buffer.toString();
    }

	/**
	 * Element 0 is the Logger method that created the Throwable, and element 1 is its caller. When
	 * that caller is also in Logger.java, as with the formatting overloads, one more frame is
	 * skipped to reach the outside caller.
	 */
	private static void getMethodNames(StackTraceElement[] sElements) {
		className = sElements[1].getFileName();
		methodName = sElements[1].getMethodName();
		lineNumber = sElements[1].getLineNumber();
		if (className.endsWith("Logger.java") && sElements.length > 2) {
			className = sElements[2].getFileName();
			methodName = sElements[2].getMethodName();
			lineNumber = sElements[2].getLineNumber();
		}
	}
    
	public static void v(String tag, String message) {
		if (!LOG_ENABLE) {
			return;
		}
		getMethodNames(new Throwable().getStackTrace());
		Log.v(className, createLog(message));
		LogUtil.log(tag, createLog(message));
	}

    public static void v(String tag, String fmt, Object... args) {
        if (!LOG_ENABLE) {
            return;
        }
        v(tag, String.format(Locale.US, fmt, args));
    }

	public static void d(String tag, String message) {
		if (!LOG_ENABLE) {
			return;
		}
		getMethodNames(new Throwable().getStackTrace());
		Log.d(className, createLog(message));
		LogUtil.log(tag, createLog(message));
	}

    public static void d(String tag, String fmt, Object... args) {
        if (!LOG_ENABLE) {
            return;
        }
        d(tag, String.format(Locale.US, fmt, args));
    }

    /**
     * Unlike the others, this one logs under the fixed tag Logger with the tag in brackets. It
     * skips the caller lookup and never calls LogUtil.
     */
    public static void d(String tag, String message, Throwable tr) {
        if (!LOG_ENABLE) {
            return;
        }
	    Log.d(TAG, "[ " + tag + " ] " + message, tr);
    }

	public static void i(String tag, String message) {
		if (!LOG_ENABLE) {
			return;
		}
		getMethodNames(new Throwable().getStackTrace());
		Log.i(className, createLog(message));
		LogUtil.log(tag, createLog(message));
	}

    public static void i(String tag, String fmt, Object... args) {
        if (!LOG_ENABLE) {
            return;
        }
        i(tag, String.format(Locale.US, fmt, args));
    }

	public static void w(String tag, String message) {
		if (!LOG_ENABLE) {
			return;
		}
		getMethodNames(new Throwable().getStackTrace());
		Log.w(className, createLog(message));
		LogUtil.log(tag, createLog(message));
	}

    public static void w(String tag, String fmt, Object... args) {
        if (!LOG_ENABLE) {
            return;
        }
        w(tag, String.format(Locale.US, fmt, args));
    }

	public static void e(String tag, String message) {
		if (!LOG_ENABLE) {
			return;
		}
		getMethodNames(new Throwable().getStackTrace());
		Log.e(className, createLog(message));
		LogUtil.log(tag, createLog(message));
	}

    public static void e(String tag, String fmt, Object... args) {
        if (!LOG_ENABLE) {
            return;
        }
        e(tag, String.format(Locale.US, fmt, args));
    }

    /**
     * Skips the LOG_ENABLE check. Tag and message are passed as format arguments, so a percent
     * sign in the message is not parsed.
     */
    public static void f(int id, int level, String tag, String message) {
        LogEntry.logFile(id, level,"[%s] %s", tag, message);
    }

    public static void f(int id, int level,String tag, String fmt, Object... timeAndMsg) {
        String message = String.format(fmt, timeAndMsg);
        f(id, level, tag, message);
    }

    public static void iif(int id, String tag, String message) {
        i(tag, message);
        f(id, Constants.ELogLevel.LOG_LEVEL_INFO, tag, message);
    }

    /**
     * The file path formats fmt in the default locale, while the console path uses Locale.US.
     */
    public static void iif(int id, String tag, String fmt, Object... timeAndMsg) {
        i(tag, fmt, timeAndMsg);
        f(id, Constants.ELogLevel.LOG_LEVEL_INFO, tag, fmt, timeAndMsg);
    }

    public static void ef(int id, String tag, String message) {
        e(tag, message);
        f(id, Constants.ELogLevel.LOG_LEVEL_ERROR, tag, message);
    }

    public static void ef(int id, String tag, String fmt, Object... timeAndMsg) {
        e(tag, fmt, timeAndMsg);
        f(id, Constants.ELogLevel.LOG_LEVEL_ERROR, tag, fmt, timeAndMsg);
    }

}
