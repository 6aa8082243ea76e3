/*
 * The constructor creates a GL texture, so it must run on a thread with a current GL context. It
 * wraps that texture in a SurfaceTexture sized for the record, and listens for new frames. The
 * engine drives the source through onInitialize, which gives the consumer, then onStart, onStop
 * and onDispose. Each new frame is latched into the texture every time, but it is forwarded only
 * between onStart and onStop while a consumer is set. release() stops forwarding and frees the
 * SurfaceTexture and the texture, after which getSurfaceTexture returns null.
 */
package com.qihoo.livecloud.interact.sdk.agora.mediaio;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import io.agora.rtc.mediaio.IVideoFrameConsumer;
import io.agora.rtc.mediaio.IVideoSource;
import io.agora.rtc.mediaio.MediaIO;

/**
 * A video source of the engine fed through a SurfaceTexture: the app draws its frames into
 * getSurfaceTexture(), and each frame is handed to the engine as an OES texture of the size the
 * record was made with, while the engine has the source started.
 */
public class QHVCTextureRecord implements IVideoSource, SurfaceTexture.OnFrameAvailableListener {
    private final int mWidth;
    private final int mHeight;
    private final int mTextureId;
    /**
     * One 4x4 matrix reused for every frame, refilled from the SurfaceTexture just before the
     * frame is handed on.
     */
    private final float[] mTransform = new float[16];
    private SurfaceTexture mSurfaceTexture;
    /**
     * volatile so that a change made by the engine's calls is seen by the thread that runs
     * onFrameAvailable.
     */
    private volatile IVideoFrameConsumer mConsumer;
    private volatile boolean mStarted;

    public QHVCTextureRecord(int width, int height) {
        mWidth = width;
        mHeight = height;
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        // Bound as an external OES texture, the kind a SurfaceTexture writes into.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        // Makes the producer's buffers match the size reported to the consumer.
        mSurfaceTexture.setDefaultBufferSize(width, height);
        mSurfaceTexture.setOnFrameAvailableListener(this);
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    public void release() {
        mStarted = false;
        mConsumer = null;
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        // Needs the same GL context to be current. It runs even when the SurfaceTexture was
        // already released.
        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Latches every frame even when none is forwarded, so the producer keeps getting buffers
        // back.
        surfaceTexture.updateTexImage();
        // Read once into a local, so the null check and the call see the same consumer.
        IVideoFrameConsumer consumer = mConsumer;
        if (mStarted && consumer != null) {
            surfaceTexture.getTransformMatrix(mTransform);
            // The timestamp goes from nanoseconds to milliseconds, e.g. 33000000 ns becomes 33 ms.
            // Rotation is always passed as 0.
            consumer.consumeTextureFrame(mTextureId, MediaIO.PixelFormat.TEXTURE_OES.intValue(), mWidth, mHeight, 0,
                    surfaceTexture.getTimestamp() / 1000000, mTransform);
        }
    }

    @Override
    public boolean onInitialize(IVideoFrameConsumer consumer) {
        // Always accepts the consumer; it is kept until onDispose or release clears it.
        mConsumer = consumer;
        return true;
    }

    @Override
    public boolean onStart() {
        mStarted = true;
        return true;
    }

    @Override
    public void onStop() {
        mStarted = false;
    }

    @Override
    public void onDispose() {
        // From here on, frames are still latched but none is forwarded.
        mConsumer = null;
    }

    @Override
    public int getBufferType() {
        // Texture buffers, which match the consumeTextureFrame calls.
        return MediaIO.BufferType.TEXTURE.intValue();
    }
}
