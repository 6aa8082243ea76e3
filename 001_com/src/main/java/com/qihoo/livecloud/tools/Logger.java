/*
 * Provides static logging helpers that prefix each message with the calling method and line
 * number, read from a fresh stack trace. The v, d, i, w and e methods do nothing unless LOG_ENABLE
 * is set. When enabled, they send the text to Android's Log, tagged with the caller's source file
 * name, and also to LogUtil.log under the caller's TAG. The f methods write to LogEntry.logFile
 * whether or not LOG_ENABLE is set. The iif and ef methods do both.
 */
package com.qihoo.livecloud.tools;

import android.util.Log;

import java.util.Locale;

public class Logger {

    public static final String TAG = "Logger";

    public static final String CRASHTAG = "crash_log";

    /**
     * Shared mutable switch flipped by enable() and disable(); it gates every Android and LogUtil
     * write but not the f file writes.
     */
    public static boolean LOG_ENABLE = false;

    public static void enable() {
        LOG_ENABLE = true;
    }

    public static void disable() {
        LOG_ENABLE = false;
    }

    private static final String CLASS_FILE_NAME = "Logger.java";

    /**
     * Builds "[method:line] text" from the frame that called the logging method, so the Android
     * output shows where the call came from.
     */
    private static String createLog(StackTraceElement[] sElements, String log) {
        if (sElements == null || sElements.length < 1) {
            return "";
        }

        String fName = sElements[1].getFileName();
        String fMethodName = sElements[1].getMethodName();
        int fLine = sElements[1].getLineNumber();

        try {
            // skip Logger's own frames so the caller's location is reported
            if (fName != null && fName.endsWith(CLASS_FILE_NAME)
                    && sElements.length > 2) {
                fName = sElements[2].getFileName();
                fMethodName = sElements[2].getMethodName();
                fLine = sElements[2].getLineNumber();
            }
        } catch (Throwable ignored) {
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        buffer.append(fMethodName);
        buffer.append(":");
        buffer.append(fLine);
        buffer.append("] ");
        buffer.append(log);

        return buffer.toString();
    }

    /**
     * Applies the same frame-skipping rule as createLog but returns only the source file name,
     * such as "Foo.java", which becomes the Android log tag.
     */
    private static String getClassName(StackTraceElement[] sElements) {
        if (sElements == null || sElements.length < 1) {
            return "";
        }

        String fName = sElements[1].getFileName();
        try {
            if (fName != null && fName.endsWith(CLASS_FILE_NAME)
                    && sElements.length > 2) {
                fName = sElements[2].getFileName();
            }
        } catch (Throwable ignored) {
        }

        return fName;
    }

    public static void v(String TAG, String log) {
        if (!LOG_ENABLE) {
            return;
        }
        // The stack is captured here so frame 0 is this method and frame 1 is its caller, which is
        // the layout createLog and getClassName expect.
        StackTraceElement[] sElements = new Throwable().getStackTrace();
        String sLog = createLog(sElements, log);
        Log.v(getClassName(sElements), sLog);
        LogUtil.log(TAG, sLog);
    }

    public static void v(String TAG, String format, Object... args) {
        if (!LOG_ENABLE) {
            return;
        }
        // Formats with Locale.US before delegating, which adds one Logger frame to the stack that
        // createLog then steps over.
        v(TAG, String.format(Locale.US, format, args));
    }

    public static void d(String TAG, String log) {
        if (!LOG_ENABLE) {
            return;
        }
        StackTraceElement[] sElements = new Throwable().getStackTrace();
        String sLog = createLog(sElements, log);
        Log.d(getClassName(sElements), sLog);
        LogUtil.log(TAG, sLog);
    }

    public static void d(String TAG, String format, Object... args) {
        if (!LOG_ENABLE) {
            return;
        }
        d(TAG, String.format(Locale.US, format, args));
    }

    public static void d(String TAG, String log, Throwable tr) {
        if (!LOG_ENABLE) {
            return;
        }
        // Unlike the other d overloads, this one skips the stack lookup and LogUtil and logs under
        // the fixed "Logger" tag, with the caller's TAG embedded in the text.
        Log.d(Logger.TAG, "[ " + TAG + " ] " + log, tr);
    }

    public static void i(String TAG, String log) {
        if (!LOG_ENABLE) {
            return;
        }
        StackTraceElement[] sElements = new Throwable().getStackTrace();
        String sLog = createLog(sElements, log);
        Log.i(getClassName(sElements), sLog);
        LogUtil.log(TAG, sLog);
    }

    public static void i(String TAG, String format, Object... args) {
        if (!LOG_ENABLE) {
            return;
        }
        i(TAG, String.format(Locale.US, format, args));
    }

    public static void w(String TAG, String log) {
        if (!LOG_ENABLE) {
            return;
        }
        StackTraceElement[] sElements = new Throwable().getStackTrace();
        String sLog = createLog(sElements, log);
        Log.w(getClassName(sElements), sLog);
        LogUtil.log(TAG, sLog);
    }

    public static void w(String TAG, String format, Object... args) {
        if (!LOG_ENABLE) {
            return;
        }
        w(TAG, String.format(Locale.US, format, args));
    }

    public static void e(String TAG, String log) {
        if (!LOG_ENABLE) {
            return;
        }
        StackTraceElement[] sElements = new Throwable().getStackTrace();
        String sLog = createLog(sElements, log);
        Log.e(getClassName(sElements), sLog);
        LogUtil.log(TAG, sLog);
    }

    public static void e(String TAG, String format, Object... args) {
        if (!LOG_ENABLE) {
            return;
        }
        e(TAG, String.format(Locale.US, format, args));
    }


    public static void f(int transportId, int level, String tag, String log) {
        LogEntry.logFile(transportId, level, "[%s] %s", tag, log);
    }

    /**
     * Formats with the default locale, while the v/d/i/w/e overloads use Locale.US.
     */
    public static void f(int transportId, int level, String tag, String format, Object... args) {
        f(transportId, level, tag, String.format(format, args));
    }

    public static void iif(int transportId, String TAG, String log) {
        i(TAG, log);
        // iif writes level 2 to the file output and ef writes level 4, after the matching console
        // call.
        f(transportId, 2, TAG, log);
    }

    public static void iif(int transportId, String TAG, String format, Object... args) {
        i(TAG, format, args);
        f(transportId, 2, TAG, format, args);
    }

    public static void ef(int transportId, String TAG, String log) {
        e(TAG, log);
        f(transportId, 4, TAG, log);
    }

    public static void ef(int transportId, String TAG, String format, Object... args) {
        e(TAG, format, args);
        f(transportId, 4, TAG, format, args);
    }
}
