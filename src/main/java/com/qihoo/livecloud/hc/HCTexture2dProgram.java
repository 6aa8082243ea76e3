/*
 * Compiles one of two shader programs at construction, chosen by ProgramType, and draws triangle
 * strips with it. Positions pass through an MVP matrix, and texture coordinates through a texture
 * matrix before sampling. The texture target, external or 2D, is fixed with the program, so
 * createTextureObject() and draw() bind the same kind of texture the fragment shader samples.
 * Construction, drawing and release() all need the same GL context current.
 */
package com.qihoo.livecloud.hc;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Shader program that draws a textured shape: a camera (external) texture or a plain 2D one.
 */
public class HCTexture2dProgram {

    /**
     * TEXTURE_EXT samples through samplerExternalOES, TEXTURE_2D through an ordinary sampler2D.
     */
    public enum ProgramType {
        TEXTURE_2D, TEXTURE_EXT
    }

    /**
     * Texture coordinates arrive as two floats and GL fills z and w with 0 and 1, so the
     * translation column of the 4x4 texture matrix applies.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * aPosition;\n"
            + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    private final ProgramType mProgramType;
    private int mProgramHandle;
    private final int mTextureTarget;
    private final int muMVPMatrixLoc;
    private final int muTexMatrixLoc;
    private final int maPositionLoc;
    private final int maTextureCoordLoc;

    public HCTexture2dProgram(ProgramType programType) {
        mProgramType = programType;
        // Target and shader are picked together: an external texture needs both the
        // samplerExternalOES fragment shader and the GL_TEXTURE_EXTERNAL_OES binding point.
        if (programType == ProgramType.TEXTURE_EXT) {
            mTextureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            mProgramHandle = HCGlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT);
        } else {
            mTextureTarget = GLES20.GL_TEXTURE_2D;
            mProgramHandle = HCGlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
        }
        // Looked up once; draw() relies on these names matching the shader sources above.
        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
    }

    public void release() {
        GLES20.glDeleteProgram(mProgramHandle);
        mProgramHandle = -1;
    }

    public ProgramType getProgramType() {
        return mProgramType;
    }

    /**
     * The size of the texture drawn. These plain programs sample by the texture's own coordinates,
     * so the size does not change what they draw.
     */
    public void setTexSize(int width, int height) {
    }

    /**
     * @return a new texture object of this program's target, with linear filtering
     */
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(mTextureTarget, textures[0]);
        // Linear filtering and clamp-to-edge wrapping; external textures allow only clamp-to-edge,
        // so the same settings suit both targets.
        GLES20.glTexParameterf(mTextureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(mTextureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The new texture is left bound to the target when this returns.
        HCGlUtil.checkGlError("createTextureObject");
        return textures[0];
    }

    /**
     * Draws the shape whose vertices and texture coordinates are given with the texture.
     */
    public void draw(float[] mvpMatrix, FloatBuffer vertexBuffer, int firstVertex, int vertexCount,
                     int coordsPerVertex, int vertexStride, float[] texMatrix, FloatBuffer texBuffer,
                     int textureId, int texStride) {
        // Texture unit 0 is used; the sampler uniform is never set and so stays at its default
        // unit 0.
        GLES20.glUseProgram(mProgramHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);
        // mvpMatrix places the vertices and texMatrix transforms the texture coordinates; both are
        // column-major, hence transpose false.
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        // Positions take coordsPerVertex floats per vertex at the given byte stride, while texture
        // coordinates always take two. firstVertex and vertexCount pick the strip out of the
        // buffers.
        GLES20.glVertexAttribPointer(maPositionLoc, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride,
                vertexBuffer);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, texStride, texBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex, vertexCount);
        // Unbinds attributes, texture and program after the draw so the next GL user starts
        // without them, then logs any GL error.
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glUseProgram(0);
        HCGlUtil.checkGlError("draw");
    }
}
