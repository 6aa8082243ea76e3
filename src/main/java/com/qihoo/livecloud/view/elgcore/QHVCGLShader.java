/*
 * Owns one GL program id from construction until release; every lookup and useProgram acts on that
 * id in the current context.
 */
package com.qihoo.livecloud.view.elgcore;

import android.opengl.GLES20;

import com.qihoo.livecloud.hc.HCGlUtil;

/**
 * A linked GL program of one vertex and one fragment shader, built on the current GL context;
 * BaseShader looks its attributes and uniforms up by name. The program is 0 when a shader does
 * not compile or the program does not link.
 */
public class QHVCGLShader {
    private int mProgram;

    public QHVCGLShader(String vertexSource, String fragmentSource) {
        mProgram = HCGlUtil.createProgram(vertexSource, fragmentSource);
    }

    public int getAttribLocation(String name) {
        // Returns -1 for a name that is not an active attribute of the program.
        return GLES20.glGetAttribLocation(mProgram, name);
    }

    public int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(mProgram, name);
    }

    public void useProgram() {
        GLES20.glUseProgram(mProgram);
    }

    public void release() {
        // Zeroing the id makes a second release do nothing, so the program is never deleted twice.
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }
}
