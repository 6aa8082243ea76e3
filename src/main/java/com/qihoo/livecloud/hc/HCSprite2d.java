/*
 * Builds a model-view matrix from the sprite's position, rotation and scale on each draw. It
 * multiplies that with the caller's projection and hands the result, with its drawable's vertices
 * and texture, to a shared HCTexture2dProgram. The texture matrix is always the identity, so the
 * texture is shown as its coordinates give it.
 */
package com.qihoo.livecloud.hc;

import android.opengl.Matrix;

/**
 * A textured rectangle placed in the frame: position of its centre, size and rotation, drawn
 * through a projection that maps frame pixels to clip space.
 */
public class HCSprite2d {
    private final HCDrawable2d mDrawable;
    /**
     * -1 until setTexture(); draw() passes whatever is set.
     */
    private int mTextureId = -1;
    private float mAngle;
    private float mScaleX = 1f;
    private float mScaleY = 1f;
    private float mPosX;
    private float mPosY;
    private final float[] mModelViewMatrix = new float[16];
    private final float[] mScratchMatrix = new float[16];

    public HCSprite2d(HCDrawable2d drawable) {
        mDrawable = drawable;
    }

    public void setTexture(int textureId) {
        mTextureId = textureId;
    }

    /** Width and height in frame pixels; a negative width mirrors the image. */
    public void setScale(float scaleX, float scaleY) {
        mScaleX = scaleX;
        mScaleY = scaleY;
    }

    /** Counter-clockwise rotation in degrees. */
    public void setRotation(float angle) {
        mAngle = angle;
    }

    /** Centre, in frame pixels. */
    public void setPosition(float posX, float posY) {
        mPosX = posX;
        mPosY = posY;
    }

    public void draw(HCTexture2dProgram program, float[] projectionMatrix) {
        Matrix.setIdentityM(mModelViewMatrix, 0);
        // android.opengl.Matrix post-multiplies, so vertices are scaled first, then rotated, then
        // moved to the centre. With scale (100, 50) and position (200, 300), a vertex at (0.5,
        // 0.5) ends at (250, 325) before projection.
        Matrix.translateM(mModelViewMatrix, 0, mPosX, mPosY, 0f);
        if (mAngle != 0f) {
            Matrix.rotateM(mModelViewMatrix, 0, mAngle, 0f, 0f, 1f);
        }
        Matrix.scaleM(mModelViewMatrix, 0, mScaleX, mScaleY, 1f);
        // Results go into fields reused on every call, so draw allocates no arrays.
        Matrix.multiplyMM(mScratchMatrix, 0, projectionMatrix, 0, mModelViewMatrix, 0);
        program.draw(mScratchMatrix, mDrawable.getVertexArray(), 0, mDrawable.getVertexCount(),
                mDrawable.getCoordsPerVertex(), mDrawable.getVertexStride(), HCGlUtil.IDENTITY_MATRIX,
                mDrawable.getTexCoordArray(), mTextureId, mDrawable.getTexCoordStride());
    }
}
