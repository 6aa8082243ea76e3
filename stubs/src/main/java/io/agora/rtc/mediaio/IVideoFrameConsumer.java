package io.agora.rtc.mediaio;

/**
 * Stand-in for the RTC engine's frame input of a custom video source (the engine is not served).
 */
public interface IVideoFrameConsumer {
    /**
     * Only the texture input is declared here; the engine's interface also takes byte-buffer and
     * byte-array frames.
     */
    void consumeTextureFrame(int textureId, int format, int width, int height, int rotation, long timestamp, float[] matrix);
}
