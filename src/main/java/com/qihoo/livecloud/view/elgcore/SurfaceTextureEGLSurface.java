/*
 * Draws video frames that a producer writes into an internally created SurfaceTexture onto a
 * display window surface, and optionally onto a second record surface, using a dedicated GL
 * thread. The public methods only store values into the inner GLThread, and the shared fields are
 * guarded by the GLThreadManager monitor: setters change state and call notifyAll, while the GL
 * thread waits on the same monitor until a surface exists and a render is requested. Each new
 * frame arrives through onFrameAvailable, which raises a render request. The thread then latches
 * the frame, draws it with either the built-in brightness/contrast/saturation shaders or shaders
 * from a SurfaceTextureRenderListener, and optionally reads pixels back for a snapshot. Call init
 * first, then setSurface, and call release last; release blocks until the GL thread has torn down
 * its GL and EGL objects.
 */
package com.qihoo.livecloud.view.elgcore;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.qihoo.livecloud.utils.PlayerLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class SurfaceTextureEGLSurface implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "SurfaceSwap";

    private GLThread mGLThread;
    private SurfaceTextureListener mListener;
    private final GLThreadManager mGLThreadManager = new GLThreadManager();
    /**
     * Number of upcoming drawEglSurface calls to skip after notifyMediaCodecFlush. It is
     * decremented on the GL thread and clamped at zero there.
     */
    private int mDelayRefreshCnt = 0;

    public interface SurfaceTextureListener {
        void onSurfaceTextureCreated(SurfaceTexture surface);
        void onSurfaceTextureDestroyed(SurfaceTexture surface);
        void onFirstFrameAvailable();
    }

    /**
     * Returns -1 and does nothing if a thread already exists or listener is null, otherwise 0.
     * renderListener may be null, which selects the built-in shaders. The thread starts
     * immediately but stays waiting until a write surface is set and a frame is requested.
     */
    public int init(SurfaceTextureListener listener, SurfaceTextureEGLSurface.SurfaceTextureRenderListener renderListener) {
        PlayerLogger.d(TAG, "SurfaceTextureEGLSurface init");
        if (mGLThread != null || listener == null) {
            return -1;
        }
        mListener = listener;
        mGLThread = new GLThread();
        mGLThread.setRenderListener(renderListener);
        mGLThread.start();
        return 0;
    }

    /**
     * Returns -1 before init or after release. Otherwise it returns the GLThread result, which is
     * always 0.
     */
    public int setSurface(SurfaceTexture surfaceTexture) {
        if (mGLThread != null) {
            return mGLThread.setSurface(surfaceTexture);
        }
        return -1;
    }

    public int setRecordSurface(SurfaceTexture surfaceTexture) {
        if (mGLThread != null) {
            return mGLThread.setRecordSurface(surfaceTexture);
        }
        return -1;
    }

    /**
     * Blocks until the GL thread has run its teardown, so GL callbacks on mListener can still fire
     * during this call. The listener is dropped only afterwards.
     */
    public void release() {
        if (mGLThread != null) {
            mGLThread.release();
            mGLThread = null;
        }

        mListener = null;
    }

    /**
     * A width or height of zero or less makes the draw fall back to the full EGL surface size.
     */
    public void setSurfaceViewport(int surfaceX, int surfaceY, int surfaceWidth, int surfaceHeight) {
        if (mGLThread != null) {
            mGLThread.setSurfaceViewport(surfaceX, surfaceY, surfaceWidth, surfaceHeight);
        }
    }

    /**
     * These values only reach the built-in fragment shader. A listener-supplied fragment shader
     * ignores them.
     */
    public void setFilterValues(float brightness, float contrast, float saturation) {
        if (mGLThread != null) {
            mGLThread.setFilterValues(brightness, contrast, saturation);
        }
    }

    /**
     * Only one request is pending at a time: a later call replaces an earlier listener that has
     * not yet been served. The listener fires only once the next frame is actually drawn to the
     * display surface.
     */
    public void snapshot(SurfaceTextureEGLSurface.SurfaceTextureSnapshotListener listener) {
        if (mGLThread != null) {
            mGLThread.snapshot(listener);
        }
    }

    /**
     * Runs on the HandlerThread on Lollipop and later. Several frames that arrive before the GL
     * thread wakes collapse into one render, because the request is a single boolean.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (mGLThread != null) {
            mGLThread.requestRender();
        }
    }

    public boolean isFirstFrameAvailable() {
        if (mGLThread != null) {
            return mGLThread.isFirstFrameAvailable();
        }

        return false;
    }

    /**
     * With 3, drawEglSurface goes 3→2 and returns, 2→1 and returns, then 1→0 and draws. The next
     * two latched frames are therefore not drawn, and the third one is.
     */
    public void notifyMediaCodecFlush() {
        mDelayRefreshCnt = 3;
    }

    public GLThreadManager getGLThreadManager() {
        return mGLThreadManager;
    }

    /**
     * Owns every EGL and GL object. Only its own run loop touches the EGL context, while other
     * threads change its fields under the mGLThreadManager lock and wake it.
     */
    private class GLThread extends Thread {
        private EglCoreProxy mEglCoreProxy;
        private Object mEglSurface;
        private Object mEglRecordSurface;
        /**
         * Texture name(s) of the external OES texture that backs mReadSurfaceTexture; index 0 is
         * the one used.
         */
        private int[] mTextures;
        /**
         * SurfaceTexture created here around mTextures[0] and handed to mListener. The producer
         * writes frames into it, and the draw path latches them.
         */
        private SurfaceTexture mReadSurfaceTexture;
        /**
         * Display target set through setSurface; the EGL window surface mEglSurface is built from
         * it.
         */
        private SurfaceTexture mWriteSurfaceTexture;
        /**
         * Optional second target. When set, every displayed frame is also drawn to it.
         */
        private SurfaceTexture mRecordSurfaceTexture;
        private boolean mShouldExit;
        /**
         * Starts true and is set false when run begins. GLThreadManager.threadExiting sets it true
         * again, which is what release waits for.
         */
        private boolean mExited = true;
        private int mProgram;
        private HandlerThread mOnFrameAvailableHandlerThread;
        private FloatBuffer mVertexs;
        private FloatBuffer mTexCoords;
        private boolean mRequestRender;
        private SurfaceTextureEGLSurface.SurfaceTextureRenderListener mRenderListener;
        private int mWriteSurfaceX;
        private int mWriteSurfaceY;
        private int mWriteSurfaceWidth;
        private int mWriteSurfaceHeight;

        /**
         * Index RENDER_VERTEX_SHADER or RENDER_FRAGMENT_SHADER is true when the render listener
         * supplied that shader. This decides whether attributes, uniforms and the draw call are
         * done here or in onDraw.
         */
        private boolean[] mRenderFlags = new boolean[2];

        private static final int RENDER_VERTEX_SHADER = 0;
        private static final int RENDER_FRAGMENT_SHADER = 1;


        /**
         * Filled by getTransformMatrix on each latched frame. It is a 4×4 column-major matrix
         * passed to the vertex shader, to onDraw and to snapshots.
         */
        private float[] mTextureMatrix = new float[16];

        /**
         * Set only when setSurface replaces an existing non-null write texture with a different
         * one. The first surface needs no flag, because a null mEglSurface already forces
         * creation.
         */
        private boolean mNeedRecreateEglSurface = false;

        private boolean mFirstFrameAvailable = false;
        private long mDrawFrameCount = 0;
        private float mBrightnessValue = 0;
        private float mContrastValue = 1;
        private float mSaturationValue = 1;
        private SurfaceTextureSnapshotListener mSnapshotListener;

        GLThread() {
            // 32 bytes hold 8 floats, which are four 2D corners at x,y = ±1 covering the whole
            // viewport. Direct native-order buffers are required so GL can read them.
            mVertexs = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
            float[] vtmp = {
                    1.0f, -1.0f, -1.0f, -1.0f, 1.0f, 1.0f, -1.0f, 1.0f};
            mVertexs.put(vtmp);
            mVertexs.position(0);
            // Texture coordinates matched one-to-one with the four corners above, for example clip
            // corner (1,-1) maps to texture (1,0).
            mTexCoords = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
            float[] ttmp = {
                    1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f};
            mTexCoords.put(ttmp);
            mTexCoords.position(0);
        }

        @Override
        public void run() {
            // Whatever way guardedRun ends, the finally block marks the thread exited and wakes
            // any release call that is waiting.
            mExited = false;
            try {
                guardedRun();
            } catch (InterruptedException e) {
            } finally {
                PlayerLogger.d(TAG, "SurfaceTextureEGLSurface guardedRun threadExiting");
                mGLThreadManager.threadExiting(this);
            }
        }

        /**
         * Sets the exit flag and waits on the shared monitor until threadExiting reports
         * completion. An interrupt during the wait does not abort it; it is re-asserted once the
         * wait is over.
         */
        public void release() {
            synchronized (mGLThreadManager) {
                mShouldExit = true;
                mGLThreadManager.notifyAll();
                boolean interrupted = false;
                while (!mExited) {
                    try {
                        mGLThreadManager.wait();
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        public void setSurfaceViewport(int surfaceX, int surfaceY, int surfaceWidth, int surfaceHeight) {
            PlayerLogger.d(TAG, "SurfaceTextureEGLSurface setSurfaceViewport surfaceX:" + surfaceX
                    + " surfaceY:" + surfaceY + " surfaceWidth:" + surfaceWidth + " surfaceHeight:" + surfaceHeight);

            mWriteSurfaceX = surfaceX;
            mWriteSurfaceY = surfaceY;
            mWriteSurfaceWidth = surfaceWidth;
            mWriteSurfaceHeight = surfaceHeight;
        }

        public void setFilterValues(float brightness, float contrast, float saturation) {
            PlayerLogger.d(TAG, "SurfaceTextureEGLSurface setFilterValues brightness:" + brightness
                    + " contrast:" + contrast + " saturation:" + saturation);

            mBrightnessValue = brightness;
            mContrastValue = contrast;
            mSaturationValue = saturation;
        }

        public void snapshot(SurfaceTextureSnapshotListener listener) {
            synchronized (mGLThreadManager) {
                mSnapshotListener = listener;
            }
        }

        /**
         * A non-null texture different from the current one schedules EGL surface recreation. A
         * null texture makes the GL loop destroy the display EGL surface. The call always returns
         * 0, and the GL thread does the actual EGL work after notifyAll wakes it.
         */
        public int setSurface(SurfaceTexture surfaceTexture) {
            PlayerLogger.d(TAG, "SurfaceTextureEGLSurface setSurface " + surfaceTexture);


            if (surfaceTexture != null) {
                synchronized(mGLThreadManager) {
                    if (mWriteSurfaceTexture != surfaceTexture) {
                        if (mWriteSurfaceTexture != null) {
                            mNeedRecreateEglSurface = true;
                        }
                        PlayerLogger.d(TAG, "SurfaceTextureEGLSurface mNeedRecreateEglSurface= " + mNeedRecreateEglSurface);
                    }

                    mWriteSurfaceTexture = surfaceTexture;
                    mGLThreadManager.notifyAll();
                }
            } else {
                synchronized(mGLThreadManager) {
                    mWriteSurfaceTexture = null;
                    mGLThreadManager.notifyAll();
                }
            }

            return 0;
        }

        /**
         * Only stores the texture and wakes the loop. The loop creates the record EGL surface when
         * this is set, and destroys it when this is set back to null.
         */
        public int setRecordSurface(SurfaceTexture surfaceTexture) {
            PlayerLogger.d(TAG, "SurfaceTextureEGLSurface setSurface " + surfaceTexture);


            if (surfaceTexture != null) {
                synchronized(mGLThreadManager) {
                    mRecordSurfaceTexture = surfaceTexture;

                    mGLThreadManager.notifyAll();
                }
            } else {
                synchronized(mGLThreadManager) {
                    mRecordSurfaceTexture = null;
                    mGLThreadManager.notifyAll();
                }
            }

            return 0;
        }

        public int setRenderListener(SurfaceTextureEGLSurface.SurfaceTextureRenderListener listener) {
            synchronized (mGLThreadManager) {
                mRenderListener = listener;
            }

            return 0;
        }

        private void guardedRun() throws InterruptedException {
            try {
                PlayerLogger.d(TAG, "SurfaceTextureEGLSurface guardedRun begin");

                // The EGL context lives for the whole thread; surfaces are created and destroyed
                // against it as targets come and go.
                mEglCoreProxy = new EglCoreProxy(null, 1);

                while (true) {
                    synchronized (mGLThreadManager) {
                        // Runs under the lock and re-checks all state after every wake-up. It
                        // leaves only by exiting, or by breaking out once a render is pending and
                        // a display surface exists.
                        while (true) {
                            if (mShouldExit) {
                                PlayerLogger.d(TAG, "SurfaceTextureEGLSurface guardedRun mShouldExit = true");
                                return;
                            }

                            if (mWriteSurfaceTexture != null) {
                                // GL resources are set up only right after a surface is
                                // successfully created and made current, because initGLResource
                                // needs a current context.
                                if (mEglSurface == null || mNeedRecreateEglSurface) {
                                    if (createEglSurface()) {
                                        initGLResource();
                                    }
                                }
                            }

                            if (mWriteSurfaceTexture == null) {
                                destroyElgSurface();
                                mGLThreadManager.notifyAll();
                            }

                            if (mRecordSurfaceTexture != null) {
                                if (mEglRecordSurface == null) {
                                    createRecordEglSurface();
                                }
                            }

                            if (mRecordSurfaceTexture == null) {
                                if (mEglRecordSurface != null) {
                                    destroyElgRecordSurface();
                                    mGLThreadManager.notifyAll();
                                }
                            }

                            // Clearing the request before drawing means a frame that arrives
                            // during the draw sets it again, so that frame gets its own render
                            // pass.
                            if (mRequestRender && mEglSurface != null) {
                                mRequestRender = false;
                                break;
                            }

                            mGLThreadManager.wait();
                        }
                    }

                    // Drawing and swapping happen outside the lock, so setters are not blocked by
                    // GL work. The snapshot readback inside drawEglSurface happens before swap,
                    // while the back buffer still holds the drawn frame.
                    mEglCoreProxy.makeCurrent(mEglSurface);
                    drawEglSurface();
                    int ret = mEglCoreProxy.swap(mEglSurface);
                    if (ret != 0) {
                        PlayerLogger.d(TAG, "SurfaceTextureEGLSurface swap failed");
                    }

                    // The record surface may have been removed while the display was drawn, so it
                    // is re-checked under the lock.
                    synchronized (mGLThreadManager) {
                        if (mEglRecordSurface == null) {
                            continue;
                        }
                    }

                    // The record pass reuses the texture already latched for the display pass; it
                    // does not call updateTexImage again.
                    mEglCoreProxy.makeCurrent(mEglRecordSurface);
                    drawEglRecordSurface();
                    mEglCoreProxy.swap(mEglRecordSurface);
                }
            } finally {
                PlayerLogger.d(TAG, "SurfaceTextureEGLSurface guardedRun finally");
                // Teardown order: GL objects go first while the context still exists, then the
                // display surface, then the context itself.
                releaseGLResource();
                destroyElgSurface();
                if (mEglCoreProxy != null) {
                    mEglCoreProxy.release();
                    mEglCoreProxy = null;
                }
            }
        }

        /**
         * Sets a boolean rather than a count, so pending requests never build up.
         */
        private void requestRender() {
            synchronized (mGLThreadManager) {
                mRequestRender = true;
                mGLThreadManager.notifyAll();
            }
        }

        /**
         * This private method should only be called inside a
         * synchronized(mGLThreadManager) block.
         */
        private boolean createEglSurface() {
            PlayerLogger.d(TAG, "SurfaceTextureEGLSurface createEglSurface");

            if ((mEglCoreProxy == null) || (mWriteSurfaceTexture == null)) {
                return false;
            }

            // A surface already in use is released before the new one is made, and nothing is made
            // current first so the old surface is not bound.
            if (mEglSurface != null) {
                PlayerLogger.d(TAG, "SurfaceTextureEGLSurface createEglSurface recreate");
                mEglCoreProxy.makeNothingCurrent();
                mEglCoreProxy.releaseSurface(mEglSurface);
                mEglSurface = null;
            }

            PlayerLogger.d(TAG, "SurfaceTextureEGLSurface mEglCoreProxy.createWindowSurface= " + mWriteSurfaceTexture);
            // Any exception from surface creation is swallowed. The validity check below then
            // turns it into a false result, and the loop retries after its next wake-up.
            try {
                mEglSurface = mEglCoreProxy.createWindowSurface(mWriteSurfaceTexture);
            } catch (Throwable t) {
                PlayerLogger.d(TAG, "SurfaceTextureEGLSurface mEglCoreProxy.createWindowSurface failed");
            }
            if ((mEglSurface == null) || !mEglCoreProxy.isValid(mEglSurface)) {
                mEglSurface = null;
                return false;
            }

            // Made current here so that initGLResource, which runs next, can issue GL calls
            // against this context.
            mEglCoreProxy.makeCurrent(mEglSurface);

            // Cleared only on success, so a failed recreation is tried again on the next pass of
            // the loop.
            mNeedRecreateEglSurface = false;
            return true;
        }

        /**
         * Unlike createEglSurface, this does not make the new surface current; guardedRun does
         * that just before each record draw.
         */
        private boolean createRecordEglSurface() {
            PlayerLogger.d(TAG, "SurfaceTextureEGLSurface createRecordEglSurface");

            if ((mEglCoreProxy == null) || (mRecordSurfaceTexture == null)) {
                return false;
            }

            if (mEglRecordSurface != null) {
                PlayerLogger.d(TAG, "SurfaceTextureEGLSurface createRecordEglSurface recreate");
                mEglCoreProxy.makeNothingCurrent();
                mEglCoreProxy.releaseSurface(mEglRecordSurface);
                mEglRecordSurface = null;
            }

            PlayerLogger.d(TAG, "SurfaceTextureEGLSurface mEglCoreProxy.createRecordEglSurface= " + mRecordSurfaceTexture);
            try {
                mEglRecordSurface = mEglCoreProxy.createWindowSurface(mRecordSurfaceTexture);
            } catch (Throwable t) {
                PlayerLogger.d(TAG, "SurfaceTextureEGLSurface createRecordEglSurface mEglCoreProxy.createWindowSurface failed");
            }
            if ((mEglRecordSurface == null) || !mEglCoreProxy.isValid(mEglRecordSurface)) {
                mEglRecordSurface = null;
                return false;
            }

            return true;
        }

        private void destroyElgSurface() {
            PlayerLogger.d(TAG, "SurfaceTextureEGLSurface destroyElgSurface");

            if (mEglSurface != null) {
                // The surface is unbound before release so the context never refers to a destroyed
                // surface.
                mEglCoreProxy.makeNothingCurrent();
                mEglCoreProxy.releaseSurface(mEglSurface);
                mEglSurface = null;
            }
        }

        private void destroyElgRecordSurface() {
            PlayerLogger.d(TAG, "SurfaceTextureEGLSurface destroyElgRecordSurface");

            if (mEglRecordSurface != null) {
                mEglCoreProxy.makeNothingCurrent();
                mEglCoreProxy.releaseSurface(mEglRecordSurface);
                mEglRecordSurface = null;
            }
        }

        private boolean initGLResource() {
            PlayerLogger.d(TAG, "SurfaceTextureEGLSurface initGLResource");

            // Without a current context, none of the texture, program or shader calls below can
            // work, so setup is abandoned and false is returned.
            if (!EglCoreProxy.haveEGLContext()) {
                PlayerLogger.d(TAG, "SurfaceTextureEGLSurface haveEGLContext error");
                return false;
            }

            if (mTextures == null) {
                mTextures = BaseGLRender.genTextures(BaseGLRender.TextureType.TEXTURE_EXTERNAL_OES);
            }

            // The SurfaceTexture is created once per thread. After a display surface is recreated,
            // it only latches the pending frame instead of creating a new texture.
            if (mReadSurfaceTexture == null) {
                mReadSurfaceTexture = new SurfaceTexture(mTextures[0]);
                // The Handler overload is used from Lollipop on, so frame callbacks go to a
                // dedicated HandlerThread. Earlier versions use the plain overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mOnFrameAvailableHandlerThread == null) {
                        mOnFrameAvailableHandlerThread = new HandlerThread("onFrameAvailableHandlerThread");
                        mOnFrameAvailableHandlerThread.start();
                    }
                    Handler handler = new Handler(mOnFrameAvailableHandlerThread.getLooper());
                    mReadSurfaceTexture.setOnFrameAvailableListener(SurfaceTextureEGLSurface.this, handler);
                } else {
                    mReadSurfaceTexture.setOnFrameAvailableListener(SurfaceTextureEGLSurface.this);
                }
                // Hands the new SurfaceTexture to the owner so it can connect the frame producer
                // to it.
                if (mListener != null) {
                    mListener.onSurfaceTextureCreated(mReadSurfaceTexture);
                }
            } else {
                mReadSurfaceTexture.updateTexImage();
                PlayerLogger.d(TAG, "SurfaceTextureEGLSurface mReadSurfaceTexture updateTexImage");
            }

            // The program is built once and kept across surface recreations, because its objects
            // belong to the context and not to the window surface.
            if (mProgram == 0) {
                mProgram = GLES20.glCreateProgram();

                synchronized(mGLThreadManager) {
                    if (mRenderListener != null) {
                        mRenderListener.onCreateProgram(mProgram);
                    }
                }

                int vertShader = 0;
                int fragShader = 0;


                synchronized(mGLThreadManager) {
                    if (mRenderListener != null) {
                        // A listener returning a positive shader id takes over that stage; zero or
                        // a negative value selects the built-in shader.
                        vertShader = mRenderListener.onCreateShader(GLES20.GL_VERTEX_SHADER);
                        fragShader = mRenderListener.onCreateShader(GLES20.GL_FRAGMENT_SHADER);
                    }
                }
                if (vertShader <= 0) {
                    vertShader = BaseGLRender.createShader(GLES20.GL_VERTEX_SHADER,
                            SurfaceTextureRenderListener.VERTEX_DEFAULT_SHADER);
                    mRenderFlags[RENDER_VERTEX_SHADER] = false;
                } else {
                    mRenderFlags[RENDER_VERTEX_SHADER] = true;
                }

                if (fragShader <= 0) {
                    // Built-in filter: brightness is added to each channel, contrast scales around
                    // 0.5, and saturation blends between a luminance grey and the colour. With
                    // brightness 0, contrast 1 and saturation 1 the output equals the input; a
                    // channel of 0.7 with contrast 2 becomes (0.7−0.5)×2+0.5 = 0.9; saturation 0
                    // gives pure grey.
                    String customFragment = "#extension GL_OES_EGL_image_external : require\n" +
                            "precision mediump float;\n" +
                            "varying vec2 vTextureCoord;\n" +
                            "uniform samplerExternalOES sTexture;\n" +
                            "uniform float brightness;\n" +
                            "uniform float contrast;\n" +
                            "uniform float saturation;\n" +
                            "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
                            "void main() {\n" +
                            "    vec4 textureColor = texture2D(sTexture, vTextureCoord);\n" +
                            "    vec4 brightnessColor = vec4((textureColor.rgb + vec3(brightness)), textureColor.w);\n" +
                            "    vec4 contrastColor = vec4(((brightnessColor.rgb - vec3(0.5)) * contrast + vec3(0.5)), brightnessColor.w);\n" +
                            "    float luminance = dot(contrastColor.rgb, luminanceWeighting);\n" +
                            "    vec3 greyScaleColor = vec3(luminance);\n" +
                            "    gl_FragColor = vec4(mix(greyScaleColor, contrastColor.rgb, saturation), contrastColor.w);\n" +
                            "}\n";
                    fragShader = BaseGLRender.createShader(GLES20.GL_FRAGMENT_SHADER, customFragment);
                    mRenderFlags[RENDER_FRAGMENT_SHADER] = false;
                } else {
                    mRenderFlags[RENDER_FRAGMENT_SHADER] = true;
                }

                // Uniform and attribute names used later must match the names declared in these
                // shaders, whichever side supplied them.
                GLES20.glAttachShader(mProgram, vertShader);
                GLES20.glAttachShader(mProgram, fragShader);
                GLES20.glLinkProgram(mProgram);

                // After linking, the shader objects can be deleted because the linked program
                // keeps them. Shaders that the listener supplied are returned to it instead of
                // being deleted here.
                if (mRenderFlags[RENDER_VERTEX_SHADER]) {
                    synchronized(mGLThreadManager) {
                        if (mRenderListener != null) {
                            mRenderListener.onDeleteShader(vertShader);
                        }
                    }
                } else {
                    GLES20.glDeleteShader(vertShader);
                }
                if (mRenderFlags[RENDER_FRAGMENT_SHADER]) {
                    synchronized(mGLThreadManager) {
                        if (mRenderListener != null) {
                            mRenderListener.onDeleteShader(fragShader);
                        }
                    }
                } else {
                    GLES20.glDeleteShader(fragShader);
                }
            }

            // A render request raised during setup is dropped, so the loop waits for the next
            // frame callback before the first draw.
            mRequestRender = false;

            return true;
        }

        private void releaseGLResource() {
            PlayerLogger.d(TAG, "SurfaceTextureEGLSurface releaseGLResource");

            // Quitting the HandlerThread stops frame callbacks before the SurfaceTexture they
            // target is released further down.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mOnFrameAvailableHandlerThread != null) {
                    mOnFrameAvailableHandlerThread.quit();
                }
                mOnFrameAvailableHandlerThread = null;
            }

            mSnapshotListener = null;
            mWriteSurfaceTexture = null;

            // The listener is told before the program is deleted, so it can free anything it tied
            // to that program.
            if (mProgram != 0) {
                synchronized (mGLThreadManager) {
                    if (mRenderListener != null) {
                        mRenderListener.onDeleteProgram(mProgram);
                    }
                }

                BaseGLRender.deleteProgram(mProgram);
                mProgram = 0;
            }

            mRenderListener = null;

            // mListener hears about the texture before it is released, so the producer can
            // disconnect from it first.
            if (mReadSurfaceTexture != null) {
                if (mListener != null) {
                    mListener.onSurfaceTextureDestroyed(mReadSurfaceTexture);
                }
                mReadSurfaceTexture.release();
                mReadSurfaceTexture = null;
            }

            if (mTextures != null) {
                BaseGLRender.deleteTextures(mTextures);
                mTextures = null;
            }
        }

        /**
         * Draws the latest frame into the display surface, optionally serves a pending snapshot,
         * and reports the first frame.
         */
        private void drawEglSurface() {
            synchronized (mGLThreadManager) {
                if (mWriteSurfaceTexture == null) {
                    return;
                }
            }

            if (mProgram <= 0) {
                return;
            }

            // The frame is latched even when it will be skipped below, so the SurfaceTexture
            // always moves on to the newest frame.
            mReadSurfaceTexture.updateTexImage();
            mReadSurfaceTexture.getTransformMatrix(mTextureMatrix);

            synchronized (mGLThreadManager) {
                // Example: a count of 0 stays 0 after clamping and the frame is drawn. A count of
                // 2 becomes 1 and the method returns early.
                mDelayRefreshCnt--;
                mDelayRefreshCnt =  mDelayRefreshCnt < 0 ? 0 : mDelayRefreshCnt;
                if (mDelayRefreshCnt != 0) {
                    return;
                }
            }

            BaseGLRender.clear(0.0f, 0.0f, 0.0f, 1.0f);

            int x = mWriteSurfaceX;
            int y = mWriteSurfaceY;
            int width = mWriteSurfaceWidth;
            int height = mWriteSurfaceHeight;

            // A viewport that was never set, or set with a non-positive size, falls back to the
            // whole surface, for example 0,0 and the surface's own width and height.
            if ((width <= 0) || (height <= 0)) {
                x = 0;
                y = 0;
                width = mEglCoreProxy.getSurfaceWidth(mEglSurface);
                height = mEglCoreProxy.getSurfaceHeight(mEglSurface);
            }

            // If even the surface size is not positive, the previous viewport is kept.
            if ((width > 0) && (height > 0)) {
                BaseGLRender.viewport(x, y, width, height);
            }

            BaseGLRender.useProgram(mProgram);

            drawEglSurfaceWithShader();
            // Called after drawing and before swap, so glReadPixels reads the frame just drawn
            // from the same viewport rectangle.
            drawEglSurfaceBitmap(x, y, width, height, mTextureMatrix);

            if (!mFirstFrameAvailable) {
                // mDrawFrameCount is still 3 on the fourth drawn frame, so that frame fires
                // onFirstFrameAvailable, and it fires only once.
                if (mDrawFrameCount > 2) {
                    mFirstFrameAvailable = true;
                    PlayerLogger.d(TAG, "SurfaceTextureEGLSurface drawEglSurface width = " + mWriteSurfaceWidth + " height = " + mWriteSurfaceHeight);
                    if (mListener != null) {
                        mListener.onFirstFrameAvailable();
                    }
                }
            }

            mDrawFrameCount++;
        }

        /**
         * Draws to the record surface over its full size, with no viewport offset, no skip counter
         * and no snapshot.
         */
        private void drawEglRecordSurface() {
            if (mProgram <= 0) {
                return;
            }

            BaseGLRender.clear(0.0f, 0.0f, 0.0f, 1.0f);

            int x = 0;
            int y = 0;
            int width = mEglCoreProxy.getSurfaceWidth(mEglRecordSurface);
            int height = mEglCoreProxy.getSurfaceHeight(mEglRecordSurface);

            // The viewport is set only when both dimensions exceed 1; otherwise the previous
            // viewport stays.
            if ((width > 1) && (height > 1)) {
                BaseGLRender.viewport(x, y, width, height);
            }

            BaseGLRender.useProgram(mProgram);

            drawEglSurfaceWithShader();

            // Stamps the frame with the current monotonic time in nanoseconds before it is swapped
            // in guardedRun.
            mEglCoreProxy.setPresentationTime(mEglRecordSurface, System.nanoTime());
        }

        private void drawEglSurfaceWithShader() {
            if (mProgram <= 0) {
                return;
            }

            // The built-in vertex shader needs its attributes and texture matrix bound here, under
            // the names declared in SurfaceTextureRenderListener.
            if (!mRenderFlags[RENDER_VERTEX_SHADER]) {
                BaseGLRender.vertexAttribPointer(mProgram, SurfaceTextureRenderListener.VERTEX_ATTRIBUTE_POSITION,
                        2, mVertexs);
                BaseGLRender.vertexAttribPointer(mProgram, SurfaceTextureRenderListener.VERTEX_ATTRIBUTE_TEXTURE_COORD,
                        2, mTexCoords);

                BaseGLRender.uniformMatrix4fv(mProgram, SurfaceTextureRenderListener.VERTEX_UNIFORM_TEXTURE_MATRIX,
                        mTextureMatrix);
            }

            // The built-in fragment shader samples texture unit 0 and reads the three filter
            // uniforms.
            if (!mRenderFlags[RENDER_FRAGMENT_SHADER]) {
                BaseGLRender.bindTexture(0, BaseGLRender.TextureType.TEXTURE_EXTERNAL_OES, mTextures[0]);
                BaseGLRender.uniformTexture(mProgram, SurfaceTextureRenderListener.FRAGMENT_UNIFORM_TEXTURE, 0);

                BaseGLRender.uniform1f(mProgram, "brightness", mBrightnessValue);
                BaseGLRender.uniform1f(mProgram, "contrast", mContrastValue);
                BaseGLRender.uniform1f(mProgram, "saturation", mSaturationValue);
            }

            // The draw call is issued here only when both stages are built-in. If either stage is
            // custom, onDraw gets the program, buffers, matrix, texture unit 0 and texture, and it
            // must issue the draw.
            if (!mRenderFlags[RENDER_VERTEX_SHADER] && !mRenderFlags[RENDER_FRAGMENT_SHADER]) {
                BaseGLRender.drawArrays(false, BaseGLRender.BlendSrcType.BLEND_SRC_ONE, 4);
            } else {
                synchronized (mGLThreadManager) {
                    if (mRenderListener != null) {
                        mRenderListener.onDraw(mProgram,
                                mVertexs,
                                mTexCoords,
                                mTextureMatrix,
                                GLES20.GL_TEXTURE0,
                                GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                                mTextures[0]);
                    }
                }
            }
        }

        /**
         * Reads the drawn pixels synchronously on the GL thread, then converts them to a Bitmap on
         * a new thread. The pending listener is taken and cleared under the lock, so each request
         * is answered at most once.
         */
        private void drawEglSurfaceBitmap(final int x, final int y, final int width, final int height, final float[] textureMatrix) {
            final SurfaceTextureSnapshotListener listener;
            synchronized (mGLThreadManager) {
                listener = mSnapshotListener;
                mSnapshotListener = null;
            }

            if (listener == null) {
                return;
            }

            PlayerLogger.i(TAG, "snapshot x=" + x + ", y=" + y + ", width=" + width + ", height=" + height);

            // A zero-size viewport cannot be read, so the error is reported straight away on the
            // GL thread.
            if ((width <= 0) || (height <= 0)) {
                listener.onError(-1, null);
                return;
            }

            long time = System.currentTimeMillis();
            // One int per RGBA pixel, so a 1280×720 region needs 921600 ints.
            final IntBuffer PixelBuffer = IntBuffer.allocate(width * height);
            PixelBuffer.position(0);
            GLES20.glReadPixels(x, y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, PixelBuffer);
            PlayerLogger.i(TAG, "snapshot getReadPixels time=" + (System.currentTimeMillis() - time));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        long time = System.currentTimeMillis();
                        int[] iat = new int[width * height];
                        PixelBuffer.position(0);
                        PixelBuffer.get(iat);

                        // swap red and blue channels so the GL pixels fit ARGB_8888
                        for (int i = 0; i < iat.length; i++) {
                            // With the 0xff00ff00 part kept and the low and third bytes exchanged,
                            // 0x11223344 becomes 0x11443322.
                            iat[i] = (iat[i] & 0xff00ff00) | ((iat[i] & 0x000000ff) << 16) | ((iat[i] & 0x00ff0000) >> 16);
                        }

                        // Rows come out in glReadPixels order, starting at the bottom of the
                        // region.
                        Bitmap bmp = Bitmap.createBitmap(iat, width, height, Bitmap.Config.ARGB_8888);

                        // Copies the upper-left 3×3 block of the column-major 4×4 into Matrix's
                        // row-major nine values, so Matrix receives the transpose of that block.
                        // Translation elements 12 and 13 are not copied.
                        float[] values = new float[9];
                        values[0] = textureMatrix[0];
                        values[1] = textureMatrix[1];
                        values[2] = textureMatrix[2];
                        values[3] = textureMatrix[4];
                        values[4] = textureMatrix[5];
                        values[5] = textureMatrix[6];
                        values[6] = textureMatrix[8];
                        values[7] = textureMatrix[9];
                        values[8] = textureMatrix[10];

                        Matrix matrix = new Matrix();
                        matrix.setValues(values);
                        Bitmap resultBitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);

                        PlayerLogger.i(TAG, "snapshot bitmap=" + resultBitmap + ", time=" + (System.currentTimeMillis() - time));

                        if (resultBitmap != null) {
                            listener.onSuccess(resultBitmap);
                        } else {
                            listener.onError(-1, null);
                        }
                    } catch (Throwable ex) {
                        listener.onError(-1, ex.getMessage());
                    }
                }
            }).start();
        }

        public boolean isFirstFrameAvailable() {
            synchronized (mGLThreadManager) {
                return mFirstFrameAvailable;
            }
        }
    }

    /**
     * Serves as the lock and wait/notify monitor for every GLThread field shared across threads.
     */
    private class GLThreadManager {

        /**
         * Being synchronized lets it take the same monitor that release waits on, so the notifyAll
         * here wakes that waiter.
         */
        synchronized void threadExiting(GLThread thread) {
            thread.mExited = true;
            notifyAll();
        }
    }

    /**
     * Lets a caller supply its own shaders and drawing. The string constants are the attribute,
     * uniform and varying names that the built-in shader path binds by name.
     */
    public interface SurfaceTextureRenderListener{
        String VERTEX_ATTRIBUTE_POSITION = "aPosition";
        String VERTEX_ATTRIBUTE_TEXTURE_COORD = "aTextureCoord";
        String VERTEX_UNIFORM_TEXTURE_MATRIX = "uTextureMatrix";
        String VERTEX_VARYING_TEXTURE_COORD = "vTextureCoord";
        /**
         * Passes the corner position through unchanged and transforms the texture coordinate by
         * the SurfaceTexture matrix.
         */
        String VERTEX_DEFAULT_SHADER =
                "uniform mat4 uTextureMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "    gl_Position = aPosition;\n" +
                "    vTextureCoord = (uTextureMatrix * aTextureCoord).xy;\n" +
                "}";

        String FRAGMENT_UNIFORM_TEXTURE = "sTexture";

        String FRAGMENT_DEFAULT_SHADER =
                "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "uniform samplerExternalOES sTexture;\n" +
                "varying vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "}";

        void onCreateProgram(int program);
        void onDeleteProgram(int program);
        /**
         * Called once per stage when the program is first built. A positive return value takes
         * over that stage, and the same id is later passed to onDeleteShader.
         */
        int onCreateShader(int type);
        void onDeleteShader(int shader);

        /**
         * Called only when at least one stage is custom. The program is already in use and the
         * viewport is set, and the listener must bind what its shaders need and issue the draw.
         */
        void onDraw(int program, FloatBuffer vertexs, FloatBuffer texCoords, float[] textureMatrix,
                    int activeTexture, int textureTarget, int texture);
    }

    /**
     * onError is called with code -1 in every case: from the GL thread for an empty viewport, and
     * otherwise from the conversion thread, which is also where onSuccess is called.
     */
    public interface SurfaceTextureSnapshotListener{
        void onSuccess(Bitmap bmp);
        void onError(int errorCode, String errorMessage);
    }
}
