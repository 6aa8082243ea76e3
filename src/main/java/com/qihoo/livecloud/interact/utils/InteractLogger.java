/*
 * Sends every message twice: to the console logger at the named level and, through Logger.f, to a
 * file log whose id is created on first use and then reused.
 */
package com.qihoo.livecloud.interact.utils;

import com.qihoo.livecloud.tools.LogEntry;
import com.qihoo.livecloud.tools.Logger;

public class InteractLogger {
    public static final String TAG = "LiveCloudInteract";

    /**
     * Cached id from LogEntry.createLogger; -1 means not yet created, and any negative value makes
     * the next log call create it.
     */
    private static int sLogHostinId = -1;
    private static int logGetAndroidHostinId() {
        if (sLogHostinId < 0) {
            sLogHostinId = LogEntry.createLogger("android_interact");
        }
        return sLogHostinId;
    }

    public static void v(String tag, String msg) {
        Logger.v(tag, msg);
        // Logger.f takes the level as a number: v is 0, d 1, i 2, w 3 and e 4, and each overload
        // below keeps this mapping.
        Logger.f(logGetAndroidHostinId(), 0, tag, msg);
    }

    public static void v(String tag, String fmt, Object... args) {
        // The format string and arguments are passed to both calls as they are, leaving the
        // formatting to Logger.
        Logger.v(tag, fmt, args);
        Logger.f(logGetAndroidHostinId(), 0, tag, fmt, args);
    }

    public static void d(String tag, String msg) {
        Logger.d(tag, msg);
        Logger.f(logGetAndroidHostinId(), 1, tag, msg);
    }

    public static void d(String tag, String fmt, Object... args) {
        Logger.d(tag, fmt, args);
        Logger.f(logGetAndroidHostinId(), 1, tag, fmt, args);
    }

    public static void i(String tag, String msg) {
        Logger.i(tag, msg);
        Logger.f(logGetAndroidHostinId(), 2, tag, msg);
    }

    public static void i(String tag, String fmt, Object... args) {
        Logger.i(tag, fmt, args);
        Logger.f(logGetAndroidHostinId(), 2, tag, fmt, args);
    }
    public static void w(String tag, String msg) {
        Logger.w(tag, msg);
        Logger.f(logGetAndroidHostinId(), 3, tag, msg);
    }

    public static void w(String tag, String fmt, Object... args) {
        Logger.w(tag, fmt, args);
        Logger.f(logGetAndroidHostinId(), 3, tag, fmt, args);
    }

    public static void e(String tag, String msg) {
        Logger.e(tag, msg);
        Logger.f(logGetAndroidHostinId(), 4, tag, msg);
    }

    public static void e(String tag, String fmt, Object... args) {
        Logger.e(tag, fmt, args);
        Logger.f(logGetAndroidHostinId(), 4, tag, fmt, args);
    }
}
