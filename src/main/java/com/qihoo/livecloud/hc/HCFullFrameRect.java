/*
 * Draws one texture as a quad over the whole viewport. The identity MVP matrix leaves the
 * rectangle's vertices in clip space, and the caller's texture matrix places the image. The
 * rectangle is built once and reused for every frame; the program comes from the caller and is
 * dropped by release().
 */
package com.qihoo.livecloud.hc;

/**
 * Draws a texture over the whole viewport with its program, plain or mirrored left to right.
 */
public class HCFullFrameRect {
    private final HCDrawable2d mRectDrawable = new HCDrawable2d(HCDrawable2d.Prefab.FULL_RECTANGLE);
    private HCTexture2dProgram mProgram;

    public HCFullFrameRect(HCTexture2dProgram program) {
        mProgram = program;
    }

    /**
     * @param doEglCleanup true to delete the program; false when the EGL context is about to go,
     *                     which takes the program with it
     */
    public void release(boolean doEglCleanup) {
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            // Cleared whether or not the program was deleted, so a second release() does nothing.
            mProgram = null;
        }
    }

    public HCTexture2dProgram getProgram() {
        return mProgram;
    }

    public HCDrawable2d GetRectDrawable() {
        return mRectDrawable;
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix, boolean mirror) {
        // Mirroring swaps the texture coordinate array rather than the matrix, so texMatrix stays
        // the caller's own.
        mProgram.draw(HCGlUtil.IDENTITY_MATRIX, mRectDrawable.getVertexArray(), 0, mRectDrawable.getVertexCount(),
                mRectDrawable.getCoordsPerVertex(), mRectDrawable.getVertexStride(), texMatrix,
                mirror ? mRectDrawable.getTexMirroCoordArray() : mRectDrawable.getTexCoordArray(),
                textureId, mRectDrawable.getTexCoordStride());
    }
}
