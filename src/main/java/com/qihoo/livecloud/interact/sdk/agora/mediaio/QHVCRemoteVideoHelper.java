/*
 * Lets an Agora engine render remote video onto an Android Surface by passing every `IVideoSink`
 * call on to a `BaseVideoRenderer`. Before the engine starts the sink, call `init` to store the
 * EGL context, which `onInitialize` then hands to the renderer. Buffer type and pixel format must
 * also be set, because their getters throw while either is still unset. Frames arriving through
 * the three consume methods go straight to the renderer.
 */
package com.qihoo.livecloud.interact.sdk.agora.mediaio;

import android.content.Context;
import android.view.Surface;

import com.qihoo.livecloud.interact.utils.InteractLogger;

import io.agora.rtc.gl.EglBase;
import io.agora.rtc.mediaio.BaseVideoRenderer;
import io.agora.rtc.mediaio.IVideoSink;
import io.agora.rtc.mediaio.MediaIO;

import java.nio.ByteBuffer;

public class QHVCRemoteVideoHelper implements IVideoSink {
    private static final String TAG = QHVCRemoteVideoHelper.class.getSimpleName();
    private BaseVideoRenderer mRender;
    private EglBase.Context mEglContext;

    /**
     * The renderer is bound to the target surface at construction. The context argument is not
     * used.
     */
    public QHVCRemoteVideoHelper(Context ctx, Surface renderView) {
        mRender = new BaseVideoRenderer(TAG);
        mRender.setRenderSurface(renderView);
    }

    public void init(EglBase.Context context) {
        // Only stores the context. It reaches the renderer when the engine calls `onInitialize`.
        mEglContext = context;
    }

    public void setBufferType(MediaIO.BufferType bufferType) {
        mRender.setBufferType(bufferType);
    }

    public void setPixelFormat(MediaIO.PixelFormat pixelFormat) {
        mRender.setPixelFormat(pixelFormat);
    }

    public void setMirror(boolean mirror) {
        // Reaches the renderer's EGL render object, so it depends on that object existing at the
        // time of the call.
        mRender.getEglRender().setMirror(mirror);
    }

    @Override
    public boolean onInitialize() {
        mRender.init(mEglContext);
        return true;
    }

    @Override
    public boolean onStart() {
        InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, onStart()...");
        return mRender.start();
    }

    @Override
    public void onStop() {
        InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, onStop()...");
        mRender.stop();
    }

    @Override
    public void onDispose() {
        InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, onDispose()...");
        mRender.release();
    }

    @Override
    public long getEGLContextHandle() {
        return mRender.getEGLContextHandle();
    }

    @Override
    public int getBufferType() {
        int type = mRender.getBufferType();
        // A value of -1 means no buffer type was ever set. Throwing stops the engine from going
        // ahead with an undefined type.
        if (type == -1) {
            throw new IllegalArgumentException("Buffer type is not set");
        }

        return type;
    }

    @Override
    public int getPixelFormat() {
        int format = mRender.getPixelFormat();
        // As with buffer type, -1 here means `setPixelFormat` was never called.
        if (format == -1) {
            throw new IllegalArgumentException("Pixel format is not set");
        }

        return format;
    }

    @Override
    public void consumeByteBufferFrame(ByteBuffer buffer, int format, int width, int height, int rotation, long timestamp) {
        // Buffer, array and texture frames all pass to the matching `consume` overload unchanged.
        mRender.consume(buffer, format, width, height, rotation, timestamp);
    }

    @Override
    public void consumeByteArrayFrame(byte[] data, int format, int width, int height, int rotation, long timestamp) {
        mRender.consume(data, format, width, height, rotation, timestamp);
    }

    @Override
    public void consumeTextureFrame(int texId, int format, int width, int height, int rotation, long timestamp, float[] transform) {
        mRender.consume(texId, format, width, height, rotation, timestamp, transform);
    }

}
