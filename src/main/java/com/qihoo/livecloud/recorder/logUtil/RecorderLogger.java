/*
 * Sends each message both to Logger's level method and to Logger.f under one recorder-wide logger
 * id, with a plain-text overload and a format-with-arguments overload per level. The id is created
 * on first use, and the level number passed to Logger.f rises from 0 for v to 4 for e.
 */
package com.qihoo.livecloud.recorder.logUtil;

import com.qihoo.livecloud.tools.LogEntry;
import com.qihoo.livecloud.tools.Logger;

public class RecorderLogger {

    public static final String TAG = "LiveCloudRecorder";

    /**
     * -1 marks that no logger id exists yet; if createLogger returns a negative id, the field
     * stays negative and creation is tried again on the next log call.
     */
    private static int sLogPlayerId = -1;

    /**
     * Every public method calls this before Logger.f, so the first message at any level triggers
     * creation.
     */
    private static int logGetAndroidRecorderId() {
        if (sLogPlayerId < 0) {
            sLogPlayerId = LogEntry.createLogger("android_recorder");
        }
        return sLogPlayerId;
    }

    public static void v(String tag, String message) {
        Logger.v(tag, message);
        Logger.f(logGetAndroidRecorderId(), 0, tag, message);
    }

    public static void v(String tag, String format, Object... args) {
        Logger.v(tag, format, args);
        Logger.f(logGetAndroidRecorderId(), 0, tag,
                format, args);
    }

    public static void d(String tag, String message) {
        Logger.d(tag, message);
        Logger.f(logGetAndroidRecorderId(), 1, tag, message);
    }

    public static void d(String tag, String format, Object... args) {
        Logger.d(tag, format, args);
        Logger.f(logGetAndroidRecorderId(), 1, tag,
                format, args);
    }

    public static void i(String tag, String message) {
        Logger.i(tag, message);
        Logger.f(logGetAndroidRecorderId(), 2, tag, message);
    }

    public static void i(String tag, String format, Object... args) {
        Logger.i(tag, format, args);
        Logger.f(logGetAndroidRecorderId(), 2, tag,
                format, args);
    }

    public static void w(String tag, String message) {
        Logger.w(tag, message);
        Logger.f(logGetAndroidRecorderId(), 3, tag, message);
    }

    public static void w(String tag, String format, Object... args) {
        Logger.w(tag, format, args);
        Logger.f(logGetAndroidRecorderId(), 3, tag,
                format, args);
    }

    public static void e(String tag, String message) {
        Logger.e(tag, message);
        Logger.f(logGetAndroidRecorderId(), 4, tag, message);
    }

    public static void e(String tag, String format, Object... args) {
        Logger.e(tag, format, args);
        Logger.f(logGetAndroidRecorderId(), 4, tag,
                format, args);
    }

}
