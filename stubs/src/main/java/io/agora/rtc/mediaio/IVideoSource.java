package io.agora.rtc.mediaio;

/**
 * Stand-in for the RTC engine's custom video source (the engine is not served): what the engine
 * calls on a source given to setVideoSource.
 */
public interface IVideoSource {
    boolean onInitialize(IVideoFrameConsumer consumer);

    boolean onStart();

    void onStop();

    void onDispose();

    int getBufferType();
}
