/*
 * Gated logging helpers used across the package. v, d, i, w and e write to Android Log and to
 * LogUtil only while LOG_ENABLE is true, and f writes to the LogEntry file log only while
 * LOG_WRITE_FILE_LOG_ENABLE is true. The console methods read the caller's source file name from
 * the stack and use it as the Android tag, prefixing the message with method and line. The tag
 * argument goes only to LogUtil. iif and ef send one message to both sinks, each gated by its own
 * flag.
 */
package com.qihoo.livecloud.tools;

import android.util.Log;

import java.util.Locale;

public class Logger {

    private static final String CLASS_FILE_NAME = "Logger.java";

    public static final String TAG = "Logger";
    public static final String CRASHTAG = "crash_log";

    /**
     * Switched by enable and disable, and checked at the top of each console method.
     */
    public static boolean LOG_ENABLE = false;
    /**
     * Set by Stats from the cloud-control write_file_log value.
     */
    public static boolean LOG_WRITE_FILE_LOG_ENABLE = false;


    public static void enable() {
        LOG_ENABLE = true;
    }

    public static void disable() {
        LOG_ENABLE = false;
    }

    /**
     * Frame 0 is the Logger method that created the Throwable, so frame 1 is normally the caller.
     * Stats calling Logger.d directly yields "[method:line] text" for the Stats method. When frame
     * 1 is still in Logger.java, as when iif calls i, frame 2 is used instead.
     */
    private static String createLog(StackTraceElement[] sElements, String log) {
        if (sElements == null || sElements.length < 1) {
            return "";
        }

        String className = sElements[1].getFileName();
        String methodName = sElements[1].getMethodName();
        int lineNumber = sElements[1].getLineNumber();

        try {
            // Skip a frame inside this class so the real caller is reported
            if (className != null && className.endsWith(CLASS_FILE_NAME) && sElements.length > 2) {
                className = sElements[2].getFileName();
                methodName = sElements[2].getMethodName();
                lineNumber = sElements[2].getLineNumber();
            }
        } catch (Throwable ee) {
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        buffer.append(methodName);
        buffer.append(":");
        buffer.append(lineNumber);
        buffer.append("] ");

        buffer.append(log);
        return (buffer.toString());
    }

    /**
     * Returns a file name such as "Stats.java", not a class name. It applies the same one-frame
     * skip as createLog, and the result becomes the Android log tag.
     */
    private static String getClassName(StackTraceElement[] sElements) {
        if (sElements == null || sElements.length < 1) {
            return "";
        }

        String className = sElements[1].getFileName();

        try {
            if (className != null && className.endsWith(CLASS_FILE_NAME) && sElements.length > 2) {
                className = sElements[2].getFileName();
            }
        } catch (Throwable ee) {
        }

        return className;
    }

    public static void v(String tag, String text) {
        if (!LOG_ENABLE) {
            return;
        }

        // The Throwable is created here, not in a helper, so that frame 1 of its stack is this
        // method's caller.
        StackTraceElement[] sElements = new Throwable().getStackTrace();
        String message = "";
        message += createLog(sElements, text);
        Log.v(getClassName(sElements), message);
        LogUtil.log(tag, message);
    }
    /**
     * Formats with Locale.US, so numbers look the same under every device locale. The flag is
     * checked first, so disabled logging skips the format.
     */
    public static void v(String tag, String text, Object ... args) {
        if (!LOG_ENABLE) {
            return;
        }
        v(tag, String.format(Locale.US, text, args));
    }

    public static void d(String tag, String text) {
        if (!LOG_ENABLE) {
            return;
        }

        StackTraceElement[] sElements = new Throwable().getStackTrace();
        String message = "";
        message += createLog(sElements, text);
        Log.d(getClassName(sElements), message);
        LogUtil.log(tag, message);
    }

    public static void d(String tag, String text, Object ... args) {
        if (!LOG_ENABLE) {
            return;
        }
        d(tag, String.format(Locale.US, text, args));
    }

    /**
     * Unlike the other d overloads, this one logs under Logger's own TAG with the caller's tag in
     * brackets, attaches the throwable's stack and does not write to LogUtil.
     */
    public static void d(String tag, String text, Throwable thr) {
        if (!LOG_ENABLE) {
            return;
        }
        String str = "[ " + tag + " ] " + text;
        Log.d(TAG, str, thr);
    }

    public static void i(String tag, String text) {
        if (!LOG_ENABLE) {
            return;
        }
        StackTraceElement[] sElements = new Throwable().getStackTrace();
        String message = "";
        message += createLog(sElements, text);
        Log.i(getClassName(sElements), message);
        LogUtil.log(tag, message);
    }

    public static void i(String tag, String text, Object ... args) {
        if (!LOG_ENABLE) {
            return;
        }
        i(tag, String.format(Locale.US, text, args));
    }

    public static void w(String tag, String text) {
        if (!LOG_ENABLE) {
            return;
        }
        StackTraceElement[] sElements = new Throwable().getStackTrace();
        String message = "";
        message += createLog(sElements, text);
        Log.w(getClassName(sElements), message);
        LogUtil.log(tag, message);
    }

    public static void w(String tag, String text, Object ... args) {
        if (!LOG_ENABLE) {
            return;
        }
        w(tag, String.format(Locale.US, text, args));
    }

    public static void e(String tag, String text) {
        if (!LOG_ENABLE) {
            return;
        }
        StackTraceElement[] sElements = new Throwable().getStackTrace();
        String message = "";
        message += createLog(sElements, text);
        Log.e(getClassName(sElements), message);
        LogUtil.log(tag, message);
    }

	public static void e(String tag, String text, Object ... args) {
		if (!LOG_ENABLE) {
			return;
		}
		e(tag, String.format(Locale.US, text, args));
	}

    public static void f(int transportId, int level, String tag, String text) {
        // Independent of LOG_ENABLE. Tag and text are passed as the two arguments of the "[%s] %s"
        // pattern.
        if (LOG_WRITE_FILE_LOG_ENABLE) {
            LogEntry.logFile(transportId, level, "[%s] %s", tag, text);
        }
    }

	public static void f(int transportId, int level, String tag, String text, Object ... args) {
        f(transportId, level, tag, String.format(text, args));
    }

    // Level 2: info
    public static void iif(int transportId, String tag, String text) {
        Logger.i(tag, text);
        Logger.f(transportId, 2, tag, text);
    }

    /**
     * Passes the unformatted text and args to both sinks, and each one formats them itself.
     */
    public static void iif(int transportId, String tag, String text, Object ... args) {
        Logger.i(tag, text, args);
        Logger.f(transportId, 2, tag, text, args);
    }

    // Level 4: error
    public static void ef(int transportId, String tag, String text) {
        Logger.e(tag, text);
        Logger.f(transportId, 4, tag, text);
    }

    public static void ef(int transportId, String tag, String text, Object ... args) {
        Logger.e(tag, text, args);
        Logger.f(transportId, 4, tag, text, args);
    }
}
