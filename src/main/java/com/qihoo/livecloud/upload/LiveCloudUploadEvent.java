package com.qihoo.livecloud.upload;

/**
 * A running upload.
 */
public interface LiveCloudUploadEvent {
    /**
     * Stops the upload; the listener gets onFailed with -110.
     */
    void cancel();
}
