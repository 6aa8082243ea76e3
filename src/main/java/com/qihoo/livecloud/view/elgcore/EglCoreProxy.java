/*
 * Every surface method casts its Object back to EGLSurface, so only values from
 * createWindowSurface may be passed; anything else throws ClassCastException.
 */
package com.qihoo.livecloud.view.elgcore;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;

import com.qihoo.livecloud.hc.HCEglCore;

/**
 * The EGL core SurfaceTextureEGLSurface's GL thread draws through. It stands in front of an
 * HCEglCore and hands its surfaces out as plain Objects; swap returns 0 on success, else the EGL
 * error.
 */
public class EglCoreProxy {
    private final HCEglCore mEglCore;

    public EglCoreProxy(EGLContext sharedContext, int flags) {
        mEglCore = new HCEglCore(sharedContext, flags);
    }

    /**
     * True when the calling thread has a current EGL context.
     */
    public static boolean haveEGLContext() {
        EGLContext context = EGL14.eglGetCurrentContext();
        // eglGetCurrentContext answers EGL_NO_CONTEXT rather than null when nothing is bound, so
        // both cases are checked.
        return context != null && !context.equals(EGL14.EGL_NO_CONTEXT);
    }

    public Object createWindowSurface(Object surface) {
        return mEglCore.createWindowSurface(surface);
    }

    public boolean isValid(Object eglSurface) {
        return mEglCore.isValid((EGLSurface) eglSurface);
    }

    public void makeCurrent(Object eglSurface) {
        mEglCore.makeCurrent((EGLSurface) eglSurface);
    }

    public void makeNothingCurrent() {
        mEglCore.makeNothingCurrent();
    }

    public int swap(Object eglSurface) {
        // eglGetError is read right after the failed swap, so it reports that swap's error; 0 can
        // stand for success because EGL_SUCCESS is a different, non-zero code.
        return mEglCore.swapBuffers((EGLSurface) eglSurface) ? 0 : EGL14.eglGetError();
    }

    public void setPresentationTime(Object eglSurface, long nsecs) {
        mEglCore.setPresentationTime((EGLSurface) eglSurface, nsecs);
    }

    public int getSurfaceWidth(Object eglSurface) {
        // querySurface with EGL_WIDTH or EGL_HEIGHT gives the surface's current size in pixels.
        return mEglCore.querySurface((EGLSurface) eglSurface, EGL14.EGL_WIDTH);
    }

    public int getSurfaceHeight(Object eglSurface) {
        return mEglCore.querySurface((EGLSurface) eglSurface, EGL14.EGL_HEIGHT);
    }

    public void releaseSurface(Object eglSurface) {
        mEglCore.releaseSurface((EGLSurface) eglSurface);
    }

    public void release() {
        mEglCore.release();
    }
}
