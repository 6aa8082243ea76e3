package io.agora.rtc.gl;

/**
 * Stand-in for the RTC engine's EGL renderer (the engine is not served): keeps the mirror flag.
 */
public class EglRenderer {
    public volatile boolean mirror;

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }
}
