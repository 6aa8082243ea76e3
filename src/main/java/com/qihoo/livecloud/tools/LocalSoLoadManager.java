/*
 * Keeps one process-wide instance that queues library names until init supplies a context and then
 * loads them all at once. mPending keeps request order, so libraries load in the order they were
 * asked for. mLoaded turns a repeat load into a no-op. sApkCheckFinish is set under the instance
 * lock after the queue is drained, and from then on loadSo loads at once instead of queueing.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Loads the native libraries that ship in the app. Loads asked for before init wait for it; init
 * loads them (the APK check), then lets SoLoadTool verify the core library, which runs the queued
 * work or falls back to the tools plugin. A library that fails to load is logged, never thrown.
 */
public class LocalSoLoadManager {
    private static final String TAG = "LocalSoLoadManager";
    private static volatile boolean sApkCheckFinish = false;
    private static LocalSoLoadManager sInstance;

    private final Set<String> mPending = new LinkedHashSet<String>();
    private final Set<String> mLoaded = new HashSet<String>();
    private Context mContext;

    public static synchronized LocalSoLoadManager getInstance() {
        if (sInstance == null) {
            sInstance = new LocalSoLoadManager();
        }
        return sInstance;
    }

    public static boolean isApkCheckFinish() {
        return sApkCheckFinish;
    }

    public void init(Context context) {
        synchronized (this) {
            // A second init, or one with a null context, does nothing, so the queue is drained and
            // verifyLibrary runs only once.
            if (mContext != null || context == null) {
                return;
            }
            mContext = context.getApplicationContext();
            for (String name : mPending) {
                loadSoSync(name);
            }
            mPending.clear();
            sApkCheckFinish = true;
        }
        // Runs outside the synchronized block after the flag is set, so any loadSo it triggers
        // loads directly.
        SoLoadTool.verifyLibrary(mContext);
    }

    public void loadSo(String name) {
        loadSo(new String[]{name});
    }

    public synchronized void loadSo(String[] names) {
        for (String name : names) {
            if (sApkCheckFinish) {
                loadSoSync(name);
            } else {
                mPending.add(name);
            }
        }
    }

    public void cancelLoadSo(String name) {
        cancelLoadSo(new String[]{name});
    }

    /**
     * Drops loads that have not run yet; the plugin brings these libraries instead.
     */
    public synchronized void cancelLoadSo(String[] names) {
        for (String name : names) {
            mPending.remove(name);
        }
    }

    public synchronized boolean loadSoSync(String name) {
        // A name that is already loaded returns true without calling System.loadLibrary again. A
        // failure is not recorded, so the next call tries again.
        if (mLoaded.contains(name)) {
            return true;
        }
        try {
            System.loadLibrary(name);
            mLoaded.add(name);
            return true;
        } catch (Throwable e) {
            // Catches Throwable because a missing library throws UnsatisfiedLinkError, which is an
            // Error and not an Exception.
            Logger.w(TAG, "load lib" + name + ".so failed: " + e.getMessage());
            return false;
        }
    }
}
