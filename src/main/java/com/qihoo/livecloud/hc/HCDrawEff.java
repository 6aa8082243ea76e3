package com.qihoo.livecloud.hc;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Draws overlay bitmaps (watermarks) into the frame being encoded: each bitmap at its top-left
 * position, in frame pixels, with its own size. A bitmap is uploaded to a texture once.
 */
public class HCDrawEff {
    private final Map<Bitmap, Integer> mTextures = new IdentityHashMap<>();

    /**
     * Portrait frame of width x height.
     */
    public void drawEffect_porirait(int x, int y, int width, int height, HCSprite2d sprite,
                                    HCTexture2dProgram program, Bitmap img, float[] projectionMatrix) {
        draw(x, y, height, sprite, program, img, projectionMatrix);
    }

    /**
     * Landscape frame, given as its short side then its long side.
     */
    public void drawEffect_landscape(int x, int y, int shortSide, int longSide, HCSprite2d sprite,
                                     HCTexture2dProgram program, Bitmap img, float[] projectionMatrix) {
        draw(x, y, shortSide, sprite, program, img, projectionMatrix);
    }

    private void draw(int x, int y, int frameHeight, HCSprite2d sprite, HCTexture2dProgram program, Bitmap img,
                      float[] projectionMatrix) {
        if (img.isRecycled()) {
            return;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        sprite.setTexture(textureOf(img));
        sprite.setRotation(0f);
        // GL's y axis points up: the top-left corner (x, y) becomes a centre measured from the bottom
        sprite.setScale(w, -h);
        sprite.setPosition(x + w / 2f, frameHeight - y - h / 2f);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        sprite.draw(program, projectionMatrix);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private int textureOf(Bitmap img) {
        Integer id = mTextures.get(img);
        if (id == null) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, img, 0);
            id = textures[0];
            mTextures.put(img, id);
        }
        return id;
    }
}
