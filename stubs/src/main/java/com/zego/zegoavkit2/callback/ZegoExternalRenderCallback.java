package com.zego.zegoavkit2.callback;

import java.nio.ByteBuffer;

/**
 * Stand-in for a callback of the RTC engine library (not served).
 */
public interface ZegoExternalRenderCallback {
    int dequeueInputBuffer(int width, int height, int stride);
    ByteBuffer getInputBuffer(int bufferIndex);
    void queueInputBuffer(int bufferIndex, int channelIdx, int width, int height, int stride);
}
