/*
 * Executes a Runnable on the main thread, either directly or through a main-looper Handler created
 * on first need.
 */
package com.qihoo.livecloud.tools;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the UI thread.
 */
public class GPThreadTools {
    private static Handler sUiHandler;

    /** Runs at once when called on the UI thread, otherwise posts to it. */
    public static void runOnUiThread(Runnable runnable) {
        // Comparing loopers tells whether the caller is the main thread. Running inline there
        // keeps the work in order with the caller's code instead of queueing it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        // The handler is created once, under the class lock.
        synchronized (GPThreadTools.class) {
            if (sUiHandler == null) {
                sUiHandler = new Handler(Looper.getMainLooper());
            }
        }
        sUiHandler.post(runnable);
    }
}
