/*
 * Wraps the GLES 2.0 calls a renderer makes in order: compile shaders, create and bind textures,
 * select a program, feed attributes and uniforms by name, then draw a strip. Every call acts on
 * the calling thread's current context, so one frame's calls belong on the GL thread.
 */
package com.qihoo.livecloud.view.elgcore;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Static GLES 2 helpers for the current context: shaders, textures, attributes and uniforms
 * looked up by name in a program, and the quad draw.
 */
public class BaseGLRender {
    public enum TextureType {
        TEXTURE_EXTERNAL_OES(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

        /**
         * The GL texture target every bind and parameter call uses for this type.
         */
        final int target;

        TextureType(int target) {
            this.target = target;
        }
    }

    public enum BlendSrcType {
        BLEND_SRC_ONE(GLES20.GL_ONE);

        /**
         * Source blend factor paired with GL_ONE_MINUS_SRC_ALPHA in drawArrays; GL_ONE gives the
         * blend used for premultiplied alpha.
         */
        final int factor;

        BlendSrcType(int factor) {
            this.factor = factor;
        }
    }

    public static int createShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // On a failed compile the shader object is deleted and 0 is returned, so callers test for
        // 0 rather than reading a GL error.
        if (compiled[0] == 0) {
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Returns a one-element array holding a new name; the texture is bound only to set linear
     * filtering and edge clamping, then unbound so the binding is left at 0.
     */
    public static int[] genTextures(TextureType type) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(type.target, textures[0]);
        GLES20.glTexParameteri(type.target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(type.target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(type.target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(type.target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(type.target, 0);
        return textures;
    }

    public static void deleteTextures(int[] textures) {
        GLES20.glDeleteTextures(textures.length, textures, 0);
    }

    public static void bindTexture(int unit, TextureType type, int texture) {
        // unit is an index, not a GL enum: unit 1 selects GL_TEXTURE1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(type.target, texture);
    }

    public static void deleteProgram(int program) {
        GLES20.glDeleteProgram(program);
    }

    public static void useProgram(int program) {
        GLES20.glUseProgram(program);
    }

    public static void clear(float red, float green, float blue, float alpha) {
        GLES20.glClearColor(red, green, blue, alpha);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public static void viewport(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
    }

    public static void vertexAttribPointer(int program, String name, int size, FloatBuffer buffer) {
        int location = GLES20.glGetAttribLocation(program, name);
        // The position must be 0 because GL reads from the buffer's current position when given a
        // Buffer.
        buffer.position(0);
        GLES20.glEnableVertexAttribArray(location);
        // The stride is size floats of 4 bytes each: size 2 gives 8 bytes per vertex.
        GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, size * 4, buffer);
    }

    public static void uniformMatrix4fv(int program, String name, float[] matrix) {
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, name), 1, false, matrix, 0);
    }

    public static void uniformTexture(int program, String name, int unit) {
        // The sampler takes the same unit index given to bindTexture, such as 1, not GL_TEXTURE1.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, name), unit);
    }

    public static void uniform1f(int program, String name, float value) {
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, name), value);
    }

    /**
     * Draws count vertices as a triangle strip, blending with the given source factor when blend
     * is set.
     */
    public static void drawArrays(boolean blend, BlendSrcType srcType, int count) {
        if (blend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(srcType.factor, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, count);
        if (blend) {
            // Blending is turned off again so it does not leak into later draws; a full quad as a
            // strip takes count 4.
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }
}
