package io.agora.rtc.gl;

/**
 * Stand-in for the RTC engine's EGL wrapper (the engine is not served): only its context type.
 */
public abstract class EglBase {
    public interface Context {
    }
}
