package io.agora.rtc.mediaio;

import android.view.Surface;

import io.agora.rtc.gl.EglBase;
import io.agora.rtc.gl.EglRenderer;

import java.nio.ByteBuffer;

/**
 * Stand-in for the RTC engine's renderer onto a Surface (the engine is not served): keeps its
 * buffer and pixel types and counts the frames it is given while started; it draws nothing.
 */
public class BaseVideoRenderer {
    private final String name;
    private final EglRenderer eglRender = new EglRenderer();
    private Surface surface;
    private int bufferType = -1;
    private int pixelFormat = -1;
    private volatile boolean started;
    public volatile int frames;

    public BaseVideoRenderer(String name) {
        this.name = name;
    }

    public void setRenderSurface(Surface surface) {
        this.surface = surface;
    }

    public void setBufferType(MediaIO.BufferType type) {
        bufferType = type.intValue();
    }

    public void setPixelFormat(MediaIO.PixelFormat format) {
        pixelFormat = format.intValue();
    }

    public EglRenderer getEglRender() {
        return eglRender;
    }

    /**
     * The context given is ignored here, whereas the engine's renderer builds its EGL drawing
     * context from it.
     */
    public void init(EglBase.Context context) {
    }

    /** Fails without a surface to draw on. */
    public boolean start() {
        started = surface != null;
        return started;
    }

    public void stop() {
        started = false;
    }

    public void release() {
        started = false;
        surface = null;
    }

    /**
     * Always 0 here because no EGL context is ever made; the engine's renderer gives the handle of
     * its own context.
     */
    public long getEGLContextHandle() {
        return 0;
    }

    public int getBufferType() {
        return bufferType;
    }

    public int getPixelFormat() {
        return pixelFormat;
    }

    /**
     * Frames are only counted while started and are never drawn, whereas the engine's renderer
     * draws each frame it is given onto the surface.
     */
    public void consume(ByteBuffer buffer, int format, int width, int height, int rotation, long timestamp) {
        count();
    }

    public void consume(byte[] data, int format, int width, int height, int rotation, long timestamp) {
        count();
    }

    public void consume(int texId, int format, int width, int height, int rotation, long timestamp, float[] transform) {
        count();
    }

    private void count() {
        if (started) {
            frames++;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
