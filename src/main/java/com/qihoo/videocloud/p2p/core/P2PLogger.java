/*
 * Level-filtered logging that writes each accepted message both to Android's Log and to Logger.f,
 * under one upload id created on first use. Levels run from 0 (trace) to 5 (none), and the default
 * is error, so only e() messages pass until setLogLevel lowers it. Every write is wrapped to
 * swallow any Throwable, so logging cannot throw into a caller.
 */
package com.qihoo.videocloud.p2p.core;

import android.util.Log;

import com.qihoo.livecloud.tools.LogEntry;
import com.qihoo.livecloud.tools.Logger;

import java.util.Locale;

public class P2PLogger {

    public static int LOG_LEVEL_TRACE = 0;
    public static int LOG_LEVEL_DEBUG = 1;
    public static int LOG_LEVEL_INFO  = 2;
    public static int LOG_LEVEL_WARN  = 3;
    public static int LOG_LEVEL_ERROR = 4;
    public static int LOG_LEVEL_NONE  = 5;

    private static int sLogLevel = LOG_LEVEL_ERROR;

    /**
     * The value -1 means no id yet, and the first accepted message replaces it. If createLogger
     * returns a negative id, it is asked again on the next message.
     */
    private static int sLogUploadId = -1;

    private static int logGetAndroidUploadId() {
        if (sLogUploadId < 0) {
            sLogUploadId = LogEntry.createLogger("android_p2p");
        }
        return sLogUploadId;
    }

    /**
     * Values outside 0 to 5 are ignored and the previous level is kept.
     */
    public static void setLogLevel(final int logLevel) {
        if (logLevel < LOG_LEVEL_TRACE || logLevel > LOG_LEVEL_NONE) {
            return;
        }
        sLogLevel = logLevel;
    }

    public static void v(final String tag, final String msg) {
        // A message passes when its level is at or above sLogLevel. With sLogLevel 2 (info), v and
        // d return here while i, w and e are written.
        if (sLogLevel > LOG_LEVEL_TRACE) {
            return;
        }

        try {
            Log.v(tag, msg);
            // The second argument is the numeric level, from 0 for trace to 4 for error, matching
            // the LOG_LEVEL constants.
            Logger.f(logGetAndroidUploadId(), 0, tag, msg);
        } catch (Throwable e) {}
    }

    public static void v(final String tag, final String format, final Object... args) {
        if (sLogLevel > LOG_LEVEL_TRACE) {
            return;
        }

        try {
            // The Android line is formatted here with Locale.US, while Logger.f receives the raw
            // format and args. If String.format throws, the catch swallows it and neither write
            // happens.
            Log.v(tag, String.format(Locale.US, format, args));
            Logger.f(logGetAndroidUploadId(), 0, tag, format, args);
        } catch (Throwable e) {}
    }

    public static void d(final String tag, final String msg) {
        if (sLogLevel > LOG_LEVEL_DEBUG) {
            return;
        }

        try {
            Log.d(tag, msg);
            Logger.f(logGetAndroidUploadId(), 1, tag, msg);
        } catch (Throwable e) {}
    }

    public static void d(final String tag, final String format, final Object... args) {
        if (sLogLevel > LOG_LEVEL_DEBUG) {
            return;
        }

        try {
            Log.d(tag, String.format(Locale.US, format, args));
            Logger.f(logGetAndroidUploadId(), 1, tag, format, args);
        } catch (Throwable e) {}
    }

    public static void i(final String tag, final String msg) {
        if (sLogLevel > LOG_LEVEL_INFO) {
            return;
        }

        try {
            // Unlike the other plain-message methods, this one writes through Logger.i instead of
            // Log.i.
            Logger.i(tag, msg);
            Logger.f(logGetAndroidUploadId(), 2, tag, msg);
        } catch (Throwable e) {}
    }

    public static void i(final String tag, final String format, final Object... args) {
        if (sLogLevel > LOG_LEVEL_INFO) {
            return;
        }

        try {
            Log.i(tag, String.format(Locale.US, format, args));
            Logger.f(logGetAndroidUploadId(), 2, tag, format, args);
        } catch (Throwable e) {}
    }

    public static void w(final String tag, final String msg) {
        if (sLogLevel > LOG_LEVEL_WARN) {
            return;
        }

        try {
            Log.w(tag, msg);
            Logger.f(logGetAndroidUploadId(), 3, tag, msg);
        } catch (Throwable e) {}
    }

    public static void w(final String tag, final String format, final Object... args) {
        if (sLogLevel > LOG_LEVEL_WARN) {
            return;
        }

        try {
            Log.w(tag, String.format(Locale.US, format, args));
            Logger.f(logGetAndroidUploadId(), 3, tag, format, args);
        } catch (Throwable e) {}
    }

    public static void e(final String tag, final String msg) {
        // With sLogLevel at 5 (none), even error messages return here.
        if (sLogLevel > LOG_LEVEL_ERROR) {
            return;
        }

        try {
            Log.e(tag, msg);
            Logger.f(logGetAndroidUploadId(), 4, tag, msg);
        } catch (Throwable e) {}
    }

    public static void e(final String tag, final String format, final Object... args) {
        if (sLogLevel > LOG_LEVEL_ERROR) {
            return;
        }

        try {
            Log.e(tag, String.format(Locale.US, format, args));
            Logger.f(logGetAndroidUploadId(), 4, tag, format, args);
        } catch (Throwable e) {}
    }
}
