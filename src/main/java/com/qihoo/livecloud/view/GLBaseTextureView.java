/*
 * Coordinates a render thread with the UI thread through the view's own monitor. setPaused and the
 * size and destroy callbacks change flags under that lock and notify; the thread reads them under
 * the same lock and calls the renderer outside it. The thread owns its EGL core and window surface
 * from start to end.
 */
package com.qihoo.livecloud.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.TextureView;

import com.qihoo.livecloud.hc.HCEglCore;
import com.qihoo.livecloud.utils.PlayerLogger;

/**
 * A TextureView that runs a GLSurfaceView.Renderer on its own GL thread, as GLSurfaceView does:
 * once the view's SurfaceTexture is available, the thread makes an EGL window surface of it
 * current and calls onSurfaceCreated and onSurfaceChanged, then, while not paused, onDrawFrame and
 * a swap about every 16 ms. A new size calls onSurfaceChanged again; the thread ends when the
 * SurfaceTexture is destroyed. The renderer gets no GL10 or EGLConfig (null).
 */
public class GLBaseTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "GLBaseTextureView";
    /**
     * The thread sleeps this long after each swap, which caps drawing near 60 frames a second
     * (1000 / 16 ≈ 62).
     */
    private static final int FRAME_MS = 16;

    /**
     * Must be set before the SurfaceTexture becomes available, because the thread calls it with no
     * null check.
     */
    private GLSurfaceView.Renderer mRenderer;
    private GLThread mGLThread;
    /**
     * Read and written only under the view's monitor; while it is true the thread waits instead of
     * drawing.
     */
    private boolean mPaused;

    public GLBaseTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public GLBaseTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public GLBaseTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
    }

    public synchronized void setPaused(boolean paused) {
        mPaused = paused;
        // Wakes a thread waiting in the paused loop so a resume starts drawing at once.
        notifyAll();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        PlayerLogger.d(TAG, "onSurfaceTextureAvailable width=" + width + " height=" + height);
        mGLThread = new GLThread(surface, width, height);
        mGLThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        synchronized (this) {
            if (mGLThread != null) {
                mGLThread.width = width;
                mGLThread.height = height;
                // A size change also wakes a paused thread, which then calls onSurfaceChanged
                // without drawing.
                mGLThread.sizeChanged = true;
                notifyAll();
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        GLThread thread;
        synchronized (this) {
            thread = mGLThread;
            mGLThread = null;
            if (thread != null) {
                thread.done = true;
                notifyAll();
            }
        }
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        }
        // Returning true tells the TextureView to release the SurfaceTexture itself; unless the
        // join was interrupted, the GL thread has ended by now.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private class GLThread extends Thread {
        private final SurfaceTexture mTexture;
        int width;
        int height;
        /**
         * Starts true so the first pass of the loop calls onSurfaceChanged with the initial size
         * before any draw.
         */
        boolean sizeChanged = true;
        boolean done;

        GLThread(SurfaceTexture texture, int width, int height) {
            super("GLTextureView");
            mTexture = texture;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            HCEglCore egl = new HCEglCore(null, 0);
            EGLSurface surface = egl.createWindowSurface(mTexture);
            egl.makeCurrent(surface);
            mRenderer.onSurfaceCreated(null, null);
            try {
                while (true) {
                    boolean changed;
                    boolean draw;
                    int w;
                    int h;
                    synchronized (GLBaseTextureView.this) {
                        // Waits only while paused with nothing to do; a pending size change or
                        // done ends the wait even when paused.
                        while (mPaused && !done && !sizeChanged) {
                            GLBaseTextureView.this.wait();
                        }
                        if (done) {
                            break;
                        }
                        // Flags and size are copied under the lock so the renderer calls below run
                        // without holding it.
                        changed = sizeChanged;
                        sizeChanged = false;
                        draw = !mPaused;
                        w = width;
                        h = height;
                    }
                    if (changed) {
                        mRenderer.onSurfaceChanged(null, w, h);
                    }
                    if (draw) {
                        mRenderer.onDrawFrame(null);
                        egl.swapBuffers(surface);
                        // The sleep is outside the lock, so setPaused and the size callback never
                        // wait on a frame being drawn.
                        Thread.sleep(FRAME_MS);
                    }
                }
            } catch (InterruptedException e) {
                PlayerLogger.i(TAG, "GL thread interrupted");
            } finally {
                // Unbinds the context before the surface and core are released; this runs on every
                // exit, normal or interrupted.
                egl.makeNothingCurrent();
                egl.releaseSurface(surface);
                egl.release();
            }
        }
    }
}
