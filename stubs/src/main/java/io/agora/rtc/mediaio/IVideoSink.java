package io.agora.rtc.mediaio;

import java.nio.ByteBuffer;

/**
 * Stand-in for the RTC engine's custom video renderer (the engine is not served): what the engine
 * calls on a renderer given to setRemoteVideoRenderer.
 */
public interface IVideoSink {
    boolean onInitialize();

    boolean onStart();

    void onStop();

    void onDispose();

    long getEGLContextHandle();

    int getBufferType();

    int getPixelFormat();

    void consumeByteBufferFrame(ByteBuffer buffer, int format, int width, int height, int rotation, long timestamp);

    void consumeByteArrayFrame(byte[] data, int format, int width, int height, int rotation, long timestamp);

    void consumeTextureFrame(int texId, int format, int width, int height, int rotation, long timestamp, float[] transform);
}
