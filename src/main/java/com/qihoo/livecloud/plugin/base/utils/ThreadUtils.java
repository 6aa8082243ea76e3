/*
 * Reports the calling thread's name and id so a log line can show which thread wrote it.
 */
package com.qihoo.livecloud.plugin.base.utils;

/**
 * The current thread, for the plugin logs.
 */
public class ThreadUtils {

    public static String getCurThreadName() {
        return Thread.currentThread().getName();
    }

    public static long getCurThreadId() {
        return Thread.currentThread().getId();
    }
}
