/*
 * Sends each player log message to two places: the Logger method of the same level, and Logger.f
 * with a dedicated logger id and a numeric level. The levels map v, d, i, w and e to 0 through 4.
 * Both overloads of each level pass the same tag and format to both places, with args when given.
 */
package com.qihoo.livecloud.utils;

import com.qihoo.livecloud.tools.LogEntry;
import com.qihoo.livecloud.tools.Logger;

public class PlayerLogger {
    public static final String TAG = "LiveCloudPlayer";

    /**
     * Holds the id returned by LogEntry.createLogger, where -1 means it is not yet created. The id
     * is created on the first log call and reused after that; if createLogger returned a negative
     * id, it would be requested again on every call.
     */
    private static int sLogPlayerId = -1;
    private static int logGetAndroidPlayerId() {
        if (sLogPlayerId < 0) {
            sLogPlayerId = LogEntry.createLogger("android_player");
        }
        return sLogPlayerId;
    }

    public static void v(String tag, String format) {
        // Console output comes first, then the same text goes to the dedicated logger at level 0.
        Logger.v(tag, format);
        Logger.f(logGetAndroidPlayerId(), 0, tag, format);
    }

    public static void v(String tag, String format, Object... args) {
        Logger.v(tag, format, args);
        Logger.f(logGetAndroidPlayerId(), 0, tag, format, args);
    }

    public static void d(String tag, String format) {
        Logger.d(tag, format);
        Logger.f(logGetAndroidPlayerId(), 1, tag, format);
    }

    public static void d(String tag, String format, Object... args) {
        Logger.d(tag, format, args);
        Logger.f(logGetAndroidPlayerId(), 1, tag, format, args);
    }

    public static void i(String tag, String format) {
        Logger.i(tag, format);
        Logger.f(logGetAndroidPlayerId(), 2, tag, format);
    }

    public static void i(String tag, String format, Object... args) {
        Logger.i(tag, format, args);
        Logger.f(logGetAndroidPlayerId(), 2, tag, format, args);
    }

    public static void w(String tag, String format) {
        Logger.w(tag, format);
        Logger.f(logGetAndroidPlayerId(), 3, tag, format);
    }

    public static void w(String tag, String format, Object... args) {
        Logger.w(tag, format, args);
        Logger.f(logGetAndroidPlayerId(), 3, tag, format, args);
    }

    public static void e(String tag, String format) {
        Logger.e(tag, format);
        Logger.f(logGetAndroidPlayerId(), 4, tag, format);
    }

    public static void e(String tag, String format, Object... args) {
        Logger.e(tag, format, args);
        Logger.f(logGetAndroidPlayerId(), 4, tag, format, args);
    }
}
