/*
 * Receives raw preview frame bytes together with the frame's width and height.
 */
package com.qihoo.livecloud.livekit.api;

public interface QHVCCloudPreviewCallback {

    void onPreviewFrame(final byte[] data, int width, int height);
}
