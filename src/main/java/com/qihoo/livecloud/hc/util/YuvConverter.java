/*
 * Converts a camera texture to I420 with three draws into one offscreen RGBA texture, then a
 * single glReadPixels copies the result into the caller's buffer. prepareFrameBuffer makes the
 * framebuffer on first use and keeps it while the size stays the same. Each pass sets its own
 * viewport, texture-matrix scale and per-sample step xUnit. The shared fragment shader turns four
 * RGB samples into four 8-bit values of one plane. The program and framebuffer belong to the GL
 * context current at construction, so convert() must run with it.
 */
package com.qihoo.livecloud.hc.util;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.qihoo.livecloud.hc.HCGlUtil;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Reads a camera (external) texture back as I420 through the GPU: three passes draw the Y, U and
 * V planes into an RGBA framebuffer, four samples to a pixel, which is then read out. The result
 * has the Y plane (height rows of stride bytes), then (height + 1) / 2 rows each holding a U row
 * and, from stride / 2 on, a V row.
 */
public class YuvConverter {
    private static final String VERTEX_SHADER =
            "varying vec2 interp_tc;\n"
            + "attribute vec4 in_pos;\n"
            + "attribute vec4 in_tc;\n"
            + "uniform mat4 texMatrix;\n"
            + "void main() {\n"
            + "    gl_Position = in_pos;\n"
            + "    interp_tc = (texMatrix * in_tc).xy;\n"
            + "}\n";

    /** Each output pixel packs four neighbouring samples, xUnit apart, weighted by coeffs. */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 interp_tc;\n"
            + "uniform samplerExternalOES oesTex;\n"
            + "uniform vec2 xUnit;\n"
            + "uniform vec4 coeffs;\n"
            + "float conv(vec2 tc) {\n"
            + "    return coeffs.a + dot(coeffs.rgb, texture2D(oesTex, tc).rgb);\n"
            + "}\n"
            + "void main() {\n"
            + "    gl_FragColor = vec4(conv(interp_tc - 1.5 * xUnit), conv(interp_tc - 0.5 * xUnit),\n"
            + "                        conv(interp_tc + 0.5 * xUnit), conv(interp_tc + 1.5 * xUnit));\n"
            + "}\n";

    /**
     * A full-viewport strip in clip space with its 0..1 texture coordinates; each pass's viewport
     * decides where in the frame it lands.
     */
    private static final FloatBuffer DEVICE_RECTANGLE = HCGlUtil.createFloatBuffer(new float[]{
            -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f});
    private static final FloatBuffer TEXTURE_RECTANGLE = HCGlUtil.createFloatBuffer(new float[]{
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f});

    /** BT.601 video range: Y, U and V weights of R, G, B and the offset. */
    private static final float[] Y_COEFFS = {0.2578f, 0.5039f, 0.0977f, 0.0625f};
    private static final float[] U_COEFFS = {-0.1484f, -0.2891f, 0.4375f, 0.5f};
    private static final float[] V_COEFFS = {0.4375f, -0.3672f, -0.0703f, 0.5f};

    private int mProgram;
    private final int mTexMatrixLoc;
    private final int mXUnitLoc;
    private final int mCoeffsLoc;
    private final int mPosLoc;
    private final int mTcLoc;
    /**
     * Framebuffer and its colour texture, 0 until the first convert(); mFrameWidth and
     * mFrameHeight record the size they were made for.
     */
    private final int[] mFrameBuffer = new int[1];
    private final int[] mFrameTexture = new int[1];
    private int mFrameWidth;
    private int mFrameHeight;

    public YuvConverter() {
        mProgram = HCGlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        // The program is put in use so the oesTex sampler can be set to unit 0 once; uniforms keep
        // their value, and convert() binds the texture to unit 0 to match.
        GLES20.glUseProgram(mProgram);
        mTexMatrixLoc = GLES20.glGetUniformLocation(mProgram, "texMatrix");
        mXUnitLoc = GLES20.glGetUniformLocation(mProgram, "xUnit");
        mCoeffsLoc = GLES20.glGetUniformLocation(mProgram, "coeffs");
        mPosLoc = GLES20.glGetAttribLocation(mProgram, "in_pos");
        mTcLoc = GLES20.glGetAttribLocation(mProgram, "in_tc");
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "oesTex"), 0);
    }

    /**
     * @param out        receives stride * (height + (height + 1) / 2) bytes
     * @param stride     row length in bytes, a multiple of 8 and at least width
     * @param textureId  the external texture
     * @param transform  its texture transform
     */
    public void convert(ByteBuffer out, int width, int height, int stride, int textureId, float[] transform) {
        // A multiple of 8 makes stride / 4 a whole frame width in pixels and stride / 8 a whole
        // pixel offset for the V half.
        if (stride % 8 != 0 || stride < width) {
            throw new IllegalArgumentException("bad stride " + stride + " for width " + width);
        }
        int uvHeight = (height + 1) / 2;
        int totalHeight = height + uvHeight;
        // For 640x480 with stride 640: 240 chroma rows, 720 rows in all, so at least 460800 bytes.
        if (out.capacity() < stride * totalHeight) {
            throw new IllegalArgumentException("output buffer too small: " + out.capacity());
        }
        // the texture is read bottom row first: flip it so that row 0 comes out first
        float[] matrix = new float[16];
        // The product is transform times flip, so t becomes 1 - t before the camera transform
        // applies.
        android.opengl.Matrix.multiplyMM(matrix, 0, transform, 0, new float[]{
                1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1}, 0);
        // Four bytes per RGBA pixel, so a frame row of stride / 4 pixels reads back as exactly
        // stride bytes.
        int frameWidth = stride / 4;
        prepareFrameBuffer(frameWidth, totalHeight);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(mTexMatrixLoc, 1, false, matrix, 0);
        GLES20.glEnableVertexAttribArray(mPosLoc);
        GLES20.glVertexAttribPointer(mPosLoc, 2, GLES20.GL_FLOAT, false, 0, DEVICE_RECTANGLE);
        GLES20.glEnableVertexAttribArray(mTcLoc);
        GLES20.glVertexAttribPointer(mTcLoc, 2, GLES20.GL_FLOAT, false, 0, TEXTURE_RECTANGLE);

        // Y: (width + 3) / 4 pixels a row, each four samples one source pixel apart
        int yWidth = (width + 3) / 4;
        float[] scaled = new float[16];
        // Stretches the texture range so that yWidth * 4 samples, one source pixel apart, span it.
        // Width 642 gives yWidth 161, 644 samples and a scale of 644 / 642; width 640 gives a
        // scale of 1.
        android.opengl.Matrix.scaleM(scaled, 0, matrix, 0, 4.0f * yWidth / width, 1, 1);
        GLES20.glUniformMatrix4fv(mTexMatrixLoc, 1, false, scaled, 0);
        GLES20.glViewport(0, 0, yWidth, height);
        // Uses the unscaled matrix: its first column is how one step in s moves through the
        // texture, and dividing by width makes that one source pixel.
        GLES20.glUniform2f(mXUnitLoc, matrix[0] / width, matrix[1] / width);
        GLES20.glUniform4fv(mCoeffsLoc, 1, Y_COEFFS, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // U and V: half the width and height, samples two source pixels apart
        GLES20.glUniform2f(mXUnitLoc, 2.0f * matrix[0] / width, 2.0f * matrix[1] / width);
        // uvWidth pixels hold 4 * uvWidth chroma samples; width 640 gives 80 pixels for 320
        // columns, width 642 gives 81 for 321.
        int uvWidth = (width + 7) / 8;
        android.opengl.Matrix.scaleM(scaled, 0, matrix, 0, 8.0f * uvWidth / width, 1, 1);
        GLES20.glUniformMatrix4fv(mTexMatrixLoc, 1, false, scaled, 0);
        // U fills the left part of the rows below the Y plane; the whole texture height is drawn
        // into uvHeight rows, which halves the vertical resolution.
        GLES20.glViewport(0, height, uvWidth, uvHeight);
        GLES20.glUniform4fv(mCoeffsLoc, 1, U_COEFFS, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // V starts stride / 8 pixels in, which is stride / 2 bytes; with stride 640 that is pixel
        // 80, byte 320.
        GLES20.glViewport(stride / 8, height, uvWidth, uvHeight);
        GLES20.glUniform4fv(mCoeffsLoc, 1, V_COEFFS, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // glReadPixels writes from the buffer's position, so it is rewound first; all totalHeight
        // rows come out, stride bytes each.
        out.position(0);
        GLES20.glReadPixels(0, 0, frameWidth, totalHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, out);
        HCGlUtil.checkGlError("YuvConverter.convert");

        // The viewport is left at the V pass's rectangle, so callers that draw afterwards set
        // their own.
        GLES20.glDisableVertexAttribArray(mPosLoc);
        GLES20.glDisableVertexAttribArray(mTcLoc);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    private void prepareFrameBuffer(int width, int height) {
        // Reused while the size matches; a new size reallocates the texture storage but keeps the
        // same framebuffer and texture names.
        if (mFrameBuffer[0] != 0 && width == mFrameWidth && height == mFrameHeight) {
            return;
        }
        if (mFrameBuffer[0] == 0) {
            GLES20.glGenFramebuffers(1, mFrameBuffer, 0);
            GLES20.glGenTextures(1, mFrameTexture, 0);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameTexture[0]);
        // Nearest filtering: this texture is only drawn into and read back, never sampled.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        // No data is passed, so this only allocates storage, which the three passes then fill.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                mFrameTexture[0], 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        mFrameWidth = width;
        mFrameHeight = height;
    }
}
