/*
 * Small GL ES 2.0 helpers used by the drawing classes. createProgram compiles both shaders through
 * loadShader and links them, logging and returning 0 on any failure. checkGlError logs the pending
 * error after a GL step, and createFloatBuffer packs vertex data for glVertexAttribPointer. All
 * but the buffer helper need a current GL context.
 */
package com.qihoo.livecloud.hc;

import android.opengl.GLES20;

import com.qihoo.livecloud.recorder.logUtil.RecorderLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL helpers shared by the hc drawing classes: shader programs, buffers and error checks.
 */
public class HCGlUtil {
    private static final String TAG = "HCGlUtil";

    /**
     * Column-major 4x4 identity, passed wherever a shader takes a matrix but no transform is
     * wanted.
     */
    public static final float[] IDENTITY_MATRIX = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    /**
     * @return the linked program, 0 when a shader does not compile or the program does not link
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // If either shader fails, no program is made; loadShader has already logged the failure.
        if (vertex == 0 || fragment == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            // Link errors are logged with the info log and the program deleted, so callers see
            // only 0.
            RecorderLogger.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            RecorderLogger.e(TAG, "shader " + type + " failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public static void checkGlError(String op) {
        // glGetError returns one pending flag per call, so at most one error is logged, with its
        // code in hex.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            RecorderLogger.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    public static FloatBuffer createFloatBuffer(float[] coords) {
        // Direct and in native byte order, as GL reads vertex data from native memory; 4 bytes per
        // float. The position is reset to 0 after the put so GL reads from the first value.
        FloatBuffer fb = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(coords).position(0);
        return fb;
    }
}
