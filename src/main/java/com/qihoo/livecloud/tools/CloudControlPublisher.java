/*
 * Read-only holder for two integers that this class never assigns, so they default to 0.
 */
package com.qihoo.livecloud.tools;

public class CloudControlPublisher {
    private int mStreamStatusInterval;
    private int mCombinedTask;

    public int getStreamStatusInterval() {
        return mStreamStatusInterval;
    }

    public int getCombinedTask() {
        return mCombinedTask;
    }
}
