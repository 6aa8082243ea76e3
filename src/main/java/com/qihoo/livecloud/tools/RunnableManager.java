/*
 * A single shared instance collects Runnables in a list guarded by that list's lock. runAll copies
 * the list and empties it under the lock, then runs the copy outside it.
 */
package com.qihoo.livecloud.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds work that needs the native core until the core is loaded; runAll runs it in the order it
 * was added, once.
 */
public class RunnableManager {
    private static final String TAG = "RunnableManager";
    private static final RunnableManager sInstance = new RunnableManager();
    private final List<Runnable> mRunnables = new ArrayList<Runnable>();

    public static RunnableManager getInstance() {
        return sInstance;
    }

    public void addRunnable(Runnable runnable) {
        // Null is ignored, so runAll never meets one.
        if (runnable == null) {
            return;
        }
        synchronized (mRunnables) {
            mRunnables.add(runnable);
        }
    }

    /**
     * A runnable that throws is logged and the rest still run.
     */
    public void runAll() {
        List<Runnable> runnables;
        synchronized (mRunnables) {
            // Because the list is copied and cleared before running, a runnable may call
            // addRunnable without a concurrent modification. Anything it adds waits for the next
            // runAll.
            runnables = new ArrayList<Runnable>(mRunnables);
            mRunnables.clear();
        }
        for (Runnable runnable : runnables) {
            try {
                runnable.run();
            } catch (Throwable e) {
                Logger.e(TAG, "runnable failed: " + e);
            }
        }
    }
}
