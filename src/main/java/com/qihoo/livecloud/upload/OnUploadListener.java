/*
 * Receives an upload's progress in bytes and in blocks, then either the service's answer on
 * success or the error on failure.
 */
package com.qihoo.livecloud.upload;

import com.qihoo.livecloud.upload.utils.UploadError;

/**
 * Events of one upload.
 */
public interface OnUploadListener {
    /**
     * @param result the body the storage service answered
     */
    void onSuccess(String result);

    void onProgress(long total, long progress);

    void onBlockProgress(int total, int current);

    void onFailed(UploadError error);
}
