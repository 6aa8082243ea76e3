package com.qihoo.livecloud.recorder.hc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole current surface with an HCTexture2dProgram; mirror flips it
 * left to right.
 */
public class HCFullFrameRect {
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    private static final float[] TEX_COORDS_MIRROR = {1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f};

    private HCTexture2dProgram mProgram;
    private final FloatBuffer mVertices = floatBuffer(VERTICES);
    private final FloatBuffer mTexCoords = floatBuffer(TEX_COORDS);
    private final FloatBuffer mTexCoordsMirror = floatBuffer(TEX_COORDS_MIRROR);

    public HCFullFrameRect(HCTexture2dProgram program) {
        mProgram = program;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values).position(0);
        return fb;
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix, boolean mirror) {
        mProgram.draw(texMatrix, mVertices, mirror ? mTexCoordsMirror : mTexCoords, textureId);
    }

    /**
     * doEglCleanup false: the EGL context may be gone already, so the program is only dropped.
     */
    public void release(boolean doEglCleanup) {
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }
}
