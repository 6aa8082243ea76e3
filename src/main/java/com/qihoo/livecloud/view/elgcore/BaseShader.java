/*
 * Renders a texture onto a quad with a GLSL program built from the shared vertex shader and a
 * chosen fragment source. createShader compiles the program once and caches its locations.
 * prepareShader binds the texture to unit 0, uploads both matrices and points the attributes at
 * the coordinate buffers. onDraw builds the program on demand, draws four vertices as a triangle
 * strip and unbinds what it set. releaseShader drops the program so the next onDraw rebuilds it.
 */
package com.qihoo.livecloud.view.elgcore;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BaseShader {
    private String fragment;

    private boolean created = false;

    protected QHVCGLShader shader;

    protected int positionLocation;
    protected int textureCoordinateLocation;
    protected int textureLocation;
    protected int mvpMatrixLocation;
    protected int texMatrixLocation;

    protected float[] mMVPMatrix = new float[16];

    protected float[] mTexMatrix = new float[16];

    protected FloatBuffer mVertexBuffer = commonVertexBuffer;

    protected FloatBuffer mTexBuffer = commonTextureBuffer;

    /**
     * Flips the vertical texture coordinate, so a sample at y 0.25 reads the texel at 0.75;
     * mDefaultFragment2 samples without the flip.
     */
    private String mDefaultFragment = "precision mediump float; //指定默认精度\n" +
            "\n" +
            "varying vec2 interp_tc;\n" +
            "uniform sampler2D rgb_tex;\n" +
            "\n" +
            "void main() {\n" +
            "    vec2 tc = interp_tc;\n" +
            "    tc.y = 1.0 - interp_tc.y; //tc.y = tc.y + 0.3;\n" +
            "    gl_FragColor = texture2D(rgb_tex, tc);\n" +
            "}";

    public static String mDefaultFragment2 = "precision mediump float; //指定默认精度\n" +
            "\n" +
            "varying vec2 interp_tc;\n" +
            "uniform sampler2D rgb_tex;\n" +
            "\n" +
            "void main() {\n" +
            "    vec2 tc = interp_tc;\n" +
            "    gl_FragColor = texture2D(rgb_tex, tc);\n" +
            "}";

    public static FloatBuffer createFloatBuffer(float[] coords) {
        // Four bytes per float, so eight coordinates take 32 bytes; glVertexAttribPointer reads a
        // direct buffer in native order, and resetting the position to 0 makes it read from the
        // first value.
        ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(coords);
        fb.position(0);
        return fb;
    }

    /**
     * Corners (-1,-1), (1,-1), (-1,1), (1,1) in strip order form two triangles that cover all of
     * clip space; commonTextureBuffer maps them to the texture's 0 to 1 corners in the same order.
     */
    public static final FloatBuffer commonVertexBuffer = createFloatBuffer(new float[]{
            -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f
    });

    public static final FloatBuffer commonTextureBuffer = createFloatBuffer(new float[]{
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f
    });

    /**
     * Attribute and uniform names here must match the ones createShader looks up.
     */
    public static final String commonVertex = "varying vec2 interp_tc;\n" +
            "\n" +
            "uniform mat4 mvpMatrix;\n" +
            "uniform mat4 texMatrix;\n" +
            "\n" +
            "attribute vec4 in_pos;\n" +
            "attribute vec4 in_tc;\n" +
            "\n" +
            "void main() {\n" +
            "    gl_Position = mvpMatrix * in_pos;\n" +
            "    interp_tc = (texMatrix * in_tc).xy;\n" +
            "}\n";

    public BaseShader(String fragment) {
        this.fragment = fragment;
        init();
    }

    public BaseShader() {
        this.fragment = mDefaultFragment;
        init();
    }

    /**
     * Identity matrices leave positions and texture coordinates unchanged until a setter replaces
     * them.
     */
    private void init() {
        Matrix.setIdentityM(mMVPMatrix, 0);
        Matrix.setIdentityM(mTexMatrix, 0);
    }


    public boolean isCreated() {
        return created;
    }

    public void createShader() {
        if (created) {
            return;
        }
        shader = new QHVCGLShader(
                commonVertex,
                fragment
        );
        positionLocation = shader.getAttribLocation("in_pos");
        textureCoordinateLocation = shader.getAttribLocation("in_tc");
        textureLocation = shader.getUniformLocation("rgb_tex");
        mvpMatrixLocation = shader.getUniformLocation("mvpMatrix");
        texMatrixLocation = shader.getUniformLocation("texMatrix");
        created = true;
    }

    public void prepareShader(int textureId, int inWidth, int inHeight) {
        // Needs createShader to have run first, since shader is null until then.
        shader.useProgram();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Sampler value 0 points rgb_tex at unit 0, the unit just bound.
        GLES20.glUniform1i(textureLocation, 0);

        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, mTexMatrix, 0);

        GLES20.glEnableVertexAttribArray(positionLocation);
        // Two floats per vertex, so the stride is 8 bytes.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, mVertexBuffer);

        GLES20.glEnableVertexAttribArray(textureCoordinateLocation);
        GLES20.glVertexAttribPointer(textureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, mTexBuffer);
    }

    public void releaseShader() {
        if (!created) {
            return;
        }
        shader.release();
        shader = null;
        created = false;
    }


    /**
     * Keeps the caller's array rather than a copy, so later changes to it show in the next draw.
     */
    public void setMVPMatrix(float[] mvpMatrix) {
        this.mMVPMatrix = mvpMatrix;
    }

    public void setTexMatrix(float[] texMatrix) {
        this.mTexMatrix = texMatrix;
    }

    public void setVertexCoordinateBuffer(FloatBuffer vertexBuffer) {
        this.mVertexBuffer = vertexBuffer;
    }

    public void setTexCoordinateBuffer(FloatBuffer texBuffer) {
        this.mTexBuffer = texBuffer;
    }

    public void onDraw(int textureId, int startX, int startY, int inWidth, int inHeight, int outTextureId) {
        if (!isCreated()) {
            createShader();
        }
        prepareShader(textureId, inWidth, inHeight);
        // With a zero or negative size, the viewport that is already set is kept.
        if (inWidth > 0 && inHeight > 0) {
            GLES20.glViewport(startX, startY, inWidth, inHeight);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Unbinding the texture, attributes and program keeps this draw's state out of later GL
        // calls.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordinateLocation);
        GLES20.glUseProgram(0);
    }

    public void onDrawTwoInput(int inTextureId, int inTextureId2, int startX, int startY, int inWidth, int inHeight, int outTextureId) {

    }


}
