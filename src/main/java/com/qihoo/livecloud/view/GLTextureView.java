/*
 * Renders a native player's video inside an OpenGL view by acting as its own renderer. The GL
 * thread's onSurfaceChanged reports the surface size, setHandle supplies the player id, and
 * onDrawFrame drives JPlayer once both are known. Handle, size, the init flags and the draw flag
 * are shared under lock between the caller's thread and the GL thread. Rotation, translation and
 * display mode are only recorded by their public setters and reach JPlayer on the next drawn
 * frame. init calls setPaused(true), and only startRender calls setPaused(false).
 */
package com.qihoo.livecloud.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;
import com.qihoo.livecloud.play.jni.JPlayer;
import com.qihoo.livecloud.utils.PlayerLogger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 纹理视图.
 */
public class GLTextureView extends GLBaseTextureView implements GLSurfaceView.Renderer, ILiveCloudDisplay {

    private static final String TAG = "GLTextureView";

    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;

    /**
     * 0 means no player is attached; every JPlayer call waits for a non-zero value.
     */
    private long handle = 0; //player id

    private float rotateX = 0;
    private float rotateY = 0;
    private float rotateZ = 0;

    private boolean needInitRotate = false;

    private float translateX = 0;
    private float translateY = 0;
    private boolean needTranlate = false;
    private boolean needDisplayMode = false;
    private int mDisplayMode = 0;

    /**
     * isPlayerInit lets onDrawFrame proceed once handle and size are both known. renderInit asks
     * for one JPlayer.renderInit call and is set again whenever the handle or size changes.
     */
    private boolean isPlayerInit = false; //player onsize init
    private boolean renderInit = false; //renderinit

    public GLTextureView(Context context) {
        super(context);
        init();
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GLTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        PlayerLogger.d(TAG, "init");
        setRenderer(this);
        setPaused(true);
    }

    @Override
    public void setHandle(long handle) {
        // Either setHandle or setVideoSize may arrive first. Whichever comes second sees the other
        // value non-zero and sets both flags, so the order does not matter.
        synchronized (lock) {
            this.handle = handle;
            PlayerLogger.i(TAG, "sethandle : " + handle + " width : " + mSurfaceWidth + " height : " + mSurfaceHeight);
            if (mSurfaceWidth != 0 && mSurfaceHeight != 0) {
                renderInit = true;
                isPlayerInit = true;
            }
        }
    }

    private void setVideoSize(int width, int height) {
        synchronized (lock) {
            PlayerLogger.i(TAG, "setVideoSize handle : " + handle + " width : " +
                    width + " height : " + height);
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            // A later surface resize, such as 1080x1920 turning into 1920x1080, sets renderInit
            // again, so the next frame reinitialises rendering at the new size.
            if (handle != 0) {
                renderInit = true;
                isPlayerInit = true;
            }
        }
    }

    @Override
    public void stopRender() {
        PlayerLogger.i(TAG, "stopRender");
        setIsDraw(false);
    }

    @Override
    public void startRender() {
        PlayerLogger.i(TAG, "startRender");
        setIsDraw(true);
    }

    private boolean mIsDraw = false;
    private Object lock = new Object();

    private void setIsDraw(boolean isDraw) {
        // The unchanged check skips redundant work: calling startRender twice calls
        // setPaused(false) only once.
        if (isDraw != mIsDraw) {
            synchronized (lock) {
                mIsDraw = isDraw;
                if (isDraw) {
                    setPaused(false);
                } else {
                    setPaused(true);
                }
            }
        }
    }

    public void setRotate(float x, float y, float z) {
        PlayerLogger.i(TAG, "setRotate angleX : " + x + " angleY : " + y + " angleZ : " + z);
        this.rotateX = x;
        this.rotateY = y;
        this.rotateZ = z;
        needInitRotate = true;
    }

    /**
     * Applied only when a rotation is pending and both handle and surface size are set; otherwise
     * the flag stays true and the next frame tries again.
     */
    private void setRotate() {
        if (needInitRotate && handle != 0 && mSurfaceHeight != 0 &&
                mSurfaceWidth != 0) {
            PlayerLogger.i(TAG, "setRotate handle : " + handle + " mSurfaceHeight : " + mSurfaceHeight + " mSurfaceWidth : " + mSurfaceWidth + " needInitRotate : " + needInitRotate);
            // A call with -1 and a zero axis comes first. It is followed by the x, y and z calls,
            // each passing its angle and the unit vector of that axis.
            JPlayer.setRotate(handle, -1, 0, 0, 0);
            JPlayer.setRotate(handle, rotateX, 1, 0, 0);
            JPlayer.setRotate(handle, rotateY, 0, 1, 0);
            JPlayer.setRotate(handle, rotateZ, 0, 0, 1);
            needInitRotate = false;
        }
    }

    public void setTranslate(float x, float y) {
        PlayerLogger.i(TAG, "setTranslate x : " + x + " y : " + y);
        translateX = x;
        translateY = y;
        needTranlate = true;
    }

    private void setTranslate() {
        if (needTranlate && handle != 0 && mSurfaceHeight != 0 &&
                mSurfaceWidth != 0) {
            PlayerLogger.i(TAG, "setTranslate handle : " + handle + " mSurfaceHeight : " + mSurfaceHeight + " mSurfaceWidth : " + mSurfaceWidth + " needTranlate : " + needTranlate);
            JPlayer.setTranslate(handle, translateX, translateY);
            needTranlate = false;
        }
    }

    @Deprecated
    public void setDisplayMode(int mode) {
        PlayerLogger.i(TAG, "setDisplayMode mode : " + mode);
        mDisplayMode = mode;
        needDisplayMode = true;
    }

    /**
     * Does the same as the deprecated setDisplayMode(int): both store the mode for the next drawn
     * frame.
     */
    public void setRenderMode(int mode) {
        PlayerLogger.i(TAG, "setDisplayMode mode : " + mode);
        mDisplayMode = mode;
        needDisplayMode = true;
    }

    private void setDisplayMode() {
        if (needDisplayMode && handle != 0 && mSurfaceHeight != 0
                && mSurfaceWidth != 0) {
            PlayerLogger.i(TAG, "setDisplayMode handle : " + handle + " mSurfaceHeight : "
                    + mSurfaceHeight + " mSurfaceWidth : " + mSurfaceWidth + " needDisplayMode : "
                    + needDisplayMode);
            JPlayer.setDisplayMode(handle, mDisplayMode);
            needDisplayMode = false;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        PlayerLogger.d(TAG, "onSurfaceCreated");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        PlayerLogger.d(TAG, "onSurfaceChanged");
        setVideoSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Holding lock keeps handle, size and flags consistent for the whole frame while setHandle
        // and setVideoSize run on other threads.
        synchronized (lock) {
            if (handle != 0 && isPlayerInit) {
                // renderInit runs even while drawing is stopped, so the renderer is ready before
                // startRender. Pending transforms are applied before renderDraw so that they
                // affect this frame.
                renderInit();
                if (mIsDraw) {
                    setRotate();
                    setTranslate();
                    setDisplayMode();
                    JPlayer.renderDraw(handle);
                }
            }
        }
    }

    private void renderInit() {
        if (renderInit) {
            PlayerLogger.i(TAG, "renderInit handle : " + handle + " mSurfaceHeight : " + mSurfaceHeight + " mSurfaceWidth : " + mSurfaceWidth + " renderInit : " + renderInit);
            JPlayer.renderInit(handle, mSurfaceWidth, mSurfaceHeight);
            renderInit = false;
        }
    }

}
