/*
 * Writes each player log message to two places: the Logger method with the same level name, and
 * Logger.f together with a logger id that LogEntry.createLogger supplies on first use and that
 * later calls reuse. Each public method takes a tag and a message, optionally with a bracketed
 * prefix or with format arguments. It builds the final text once and passes that same text to both
 * calls, so the two outputs always match.
 */
package com.qihoo.livecloud.utils;

import com.qihoo.livecloud.tools.LogEntry;
import com.qihoo.livecloud.tools.Logger;

/**
 * 播放器Logger.
 */
public class PlayerLogger {

    public static final String TAG = "LiveCloudPlayer";

    /**
     * Holds the id from LogEntry.createLogger; -1 means no logger has been created yet.
     */
    private static int sLogPlayerId = -1;

    /**
     * Creates the logger only while the cached id is negative, so the first log call pays for
     * creation and later calls reuse the id. A negative result from createLogger stays cached, so
     * the next call asks again.
     */
    private static int logGetAndroidPlayerId() {
        if (sLogPlayerId < 0) {
            sLogPlayerId = LogEntry.createLogger("android_player");
        }
        return sLogPlayerId;
    }

    public static void v(String tag, String message) {
        Logger.v(tag, message);
        // Logger.f gets a fixed integer for each level: 0 here for v, 1 for d, 2 for i, 3 for w
        // and 4 for e.
        Logger.f(logGetAndroidPlayerId(), 0, tag, message);

    }

    /**
     * The prefix is wrapped in brackets ahead of the message: prefix "p1" and message "start" give
     * "[p1] start". A call with three Strings binds to this overload rather than the varargs one,
     * because Java prefers non-varargs matches.
     */
    public static void v(String tag, String prefix, String message) {
        String value = "[" + prefix + "] " + message;
        Logger.v(tag, value);
        Logger.f(logGetAndroidPlayerId(), 0, tag, value);
    }

    public static void v(String tag, String message, Object... args) {
        Logger.v(tag, message, args);
        Logger.f(logGetAndroidPlayerId(), 0, tag, message, args);
    }

    public static void d(String tag, String message) {
        Logger.d(tag, message);
        Logger.f(logGetAndroidPlayerId(), 1, tag, message);
    }

    public static void d(String tag, String prefix, String message) {
        String value = "[" + prefix + "] " + message;
        Logger.d(tag, value);
        Logger.f(logGetAndroidPlayerId(), 1, tag, value);
    }

    public static void d(String tag, String message, Object... args) {
        Logger.d(tag, message, args);
        Logger.f(logGetAndroidPlayerId(), 1, tag, message, args);
    }

    public static void i(String tag, String message) {
        Logger.i(tag, message);
        Logger.f(logGetAndroidPlayerId(), 2, tag, message);
    }

    /**
     * Same bracket form with a numeric id: id 42 and "start" give "[42] start".
     */
    public static void i(String tag, long id, String message) {
        String value = "[" + id + "] " + message;
        Logger.i(tag, value);
        Logger.f(logGetAndroidPlayerId(), 2, tag, value);
    }

    public static void i(String tag, String prefix, String message) {
        String value = "[" + prefix + "] " + message;
        Logger.i(tag, value);
        Logger.f(logGetAndroidPlayerId(), 2, tag, value);
    }

    public static void i(String tag, String message, Object... args) {
        Logger.i(tag, message, args);
        Logger.f(logGetAndroidPlayerId(), 2, tag, message, args);
    }

    public static void w(String tag, String message) {
        Logger.w(tag, message);
        Logger.f(logGetAndroidPlayerId(), 3, tag, message);
    }

    public static void w(String tag, String prefix, String message) {
        String value = "[" + prefix + "] " + message;
        Logger.w(tag, value);
        Logger.f(logGetAndroidPlayerId(), 3, tag, value);
    }

    public static void w(String tag, String message, Object... args) {
        Logger.w(tag, message, args);
        Logger.f(logGetAndroidPlayerId(), 3, tag, message, args);
    }

    public static void e(String tag, String message) {
        Logger.e(tag, message);
        Logger.f(logGetAndroidPlayerId(), 4, tag, message);
    }

    public static void e(String tag, String prefix, String message) {
        String value = "[" + prefix + "] " + message;
        Logger.e(tag, value);
        Logger.f(logGetAndroidPlayerId(), 4, tag, value);
    }

    public static void e(String tag, String message, Object... args) {
        Logger.e(tag, message, args);
        Logger.f(logGetAndroidPlayerId(), 4, tag, message, args);
    }
}
