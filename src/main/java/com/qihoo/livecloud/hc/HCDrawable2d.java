package com.qihoo.livecloud.hc;

import java.nio.FloatBuffer;

/**
 * A shape to draw: a unit rectangle centred on the origin (for sprites) or the full clip-space
 * rectangle (for whole frames), with its texture coordinates, plain and mirrored left to right.
 */
public class HCDrawable2d {
    private static final int SIZEOF_FLOAT = 4;

    private static final float[] RECTANGLE_COORDS = {
            -0.5f, -0.5f,
            0.5f, -0.5f,
            -0.5f, 0.5f,
            0.5f, 0.5f,
    };
    private static final float[] FULL_RECTANGLE_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
    private static final float[] TEX_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };
    private static final float[] TEX_MIRRO_COORDS = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };

    public enum Prefab {
        RECTANGLE, FULL_RECTANGLE
    }

    private final FloatBuffer mVertexArray;
    private final FloatBuffer mTexCoordArray;
    private final FloatBuffer mTexMirroCoordArray;
    private final int mCoordsPerVertex = 2;
    private final int mVertexCount;

    public HCDrawable2d(Prefab shape) {
        mVertexArray = HCGlUtil.createFloatBuffer(shape == Prefab.RECTANGLE ? RECTANGLE_COORDS : FULL_RECTANGLE_COORDS);
        mTexCoordArray = HCGlUtil.createFloatBuffer(TEX_COORDS);
        mTexMirroCoordArray = HCGlUtil.createFloatBuffer(TEX_MIRRO_COORDS);
        mVertexCount = RECTANGLE_COORDS.length / mCoordsPerVertex;
    }

    public FloatBuffer getVertexArray() {
        return mVertexArray;
    }

    public FloatBuffer getTexCoordArray() {
        return mTexCoordArray;
    }

    public FloatBuffer getTexMirroCoordArray() {
        return mTexMirroCoordArray;
    }

    public int getVertexCount() {
        return mVertexCount;
    }

    public int getCoordsPerVertex() {
        return mCoordsPerVertex;
    }

    public int getVertexStride() {
        return mCoordsPerVertex * SIZEOF_FLOAT;
    }

    public int getTexCoordStride() {
        return 2 * SIZEOF_FLOAT;
    }
}
