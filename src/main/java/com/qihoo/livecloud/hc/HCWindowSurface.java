/*
 * Wraps one EGLSurface made by an HCEglCore over an Android Surface and forwards current, swap and
 * timestamp calls to that core. The EGL surface and the Surface have separate lifetimes.
 * releaseEglSurface() drops only the EGL surface, and recreate() builds it again on another core.
 * release() drops both, giving up the Surface itself only when constructed with releaseSurface
 * true.
 */
package com.qihoo.livecloud.hc;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface over an Android Surface (such as an encoder's input), made on an
 * HCEglCore.
 */
public class HCWindowSurface {
    private HCEglCore mEglCore;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
    private Surface mSurface;
    private final boolean mReleaseSurface;

    /**
     * @param releaseSurface whether release() also releases the Surface
     */
    public HCWindowSurface(HCEglCore eglCore, Surface surface, boolean releaseSurface) {
        mEglCore = eglCore;
        mSurface = surface;
        mReleaseSurface = releaseSurface;
        mEGLSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    public boolean swapBuffers() {
        return mEglCore.swapBuffers(mEGLSurface);
    }

    public void setPresentationTime(long nsecs) {
        mEglCore.setPresentationTime(mEGLSurface, nsecs);
    }

    /** Frees the EGL surface, keeping the Surface for recreate(). */
    public void releaseEglSurface() {
        mEglCore.releaseSurface(mEGLSurface);
        // Reset so the field no longer holds the freed surface.
        mEGLSurface = EGL14.EGL_NO_SURFACE;
    }

    public void release() {
        releaseEglSurface();
        // Once mSurface is null, recreate() throws, so release() is final.
        if (mSurface != null) {
            if (mReleaseSurface) {
                mSurface.release();
            }
            mSurface = null;
        }
    }

    /** Makes the EGL surface again over the same Surface, on a new EGL core. */
    public void recreate(HCEglCore newEglCore) {
        if (mSurface == null) {
            throw new IllegalStateException("the Surface was released");
        }
        // The old EGL surface is not freed here; releaseEglSurface() on the old core comes first.
        mEglCore = newEglCore;
        mEGLSurface = newEglCore.createWindowSurface(mSurface);
    }
}
