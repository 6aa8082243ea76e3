/*
 * Renders camera frames on the GLSurfaceView thread and hands each one to a GPTextureMovieEncoder.
 * onSurfaceCreated builds GL programs, an external texture and a SurfaceTexture on it, then posts
 * that SurfaceTexture to the camera handler. setCameraPreviewSize supplies the preview size and
 * arms drawing. Each onDrawFrame latches the newest camera image, starts the encoder on the first
 * armed frame with the current EGL context, re-shares the context after a surface rebuild,
 * otherwise feeds the frame, and finally draws the preview. notifyPausing tears down GL objects so
 * the next onSurfaceCreated rebuilds them.
 */
package com.qihoo.livecloud.gp.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.qihoo.livecloud.tools.Logger;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer object for our GLSurfaceView.
 * <p>
 * Do not call any methods here directly from another thread -- use the
 * GLSurfaceView#queueEvent() call.
 */
@SuppressLint("NewApi")
public class GPCameraSurfaceRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "CameraSurfaceRenderer";
    private GPWeakHandler mCameraHandler;
    private GPTextureMovieEncoder mVideoEncoder;
    int m_surface_width,m_surface_height;

    private File mOutputFile;
    private GPFullFrameRect mFullScreen;
    /**
     * Refilled from SurfaceTexture.getTransformMatrix on every drawn frame.
     */
    private final float[] mSTMatrix = new float[16];
    /**
     * External texture the camera writes into; -1 until onSurfaceCreated, and the encoder is given
     * the same id.
     */
    private int mTextureId;
    private SurfaceTexture mSurfaceTexture;
    /**
     * A width or height of -1 means no preview size yet, and onDrawFrame then skips drawing.
     */
    private boolean mIncomingSizeUpdated;
    private int mIncomingWidth;
    private int mIncomingHeight;
    private int mIncomingBitrate = 512000;//初始码率
    private int mIncomingFps = 15;//初始Fps
    private int mIframeInterval = 1;//I帧间隔  s为单位
    /**
     * Set by onSurfaceCreated and cleared in onDrawFrame once the encoder holds the current EGL
     * context and texture id.
     */
    private boolean m_b_need_updateegl = false;//是否需要更新渲染上下文
    /**
     * Stays false until setCameraPreviewSize; until then onDrawFrame only latches frames and
     * returns.
     */
    private boolean m_b_init = false;
    private boolean m_b_use_qhface = false;
    private Context mContext;
    private int m_scale_dectect,m_scale_watch;
    /**
     * Message what-code used for both SurfaceTexture posts to the camera handler.
     */
    private int mMsgSurfaceTexture;
    /**
     * 1 selects portrait and 2 landscape encoder sizes in getEncoderWidthAndHeight.
     */
    private int mRecordingMode;
    private int mEncoderQuality = 1;
    /**
     * Computed just before the encoder starts; stay 0 if the mode or quality matches none of the
     * mapped values.
     */
    private int mEncoderWidth;   //录制视频的width
    private int mEncoderHeight;  //录制视频的height

    /**
     * Constructs CameraSurfaceRenderer.
     * <p>
     * @param cameraHandler Handler for communicating with UI thread
     * @param movieEncoder video encoder object
     * @param outputFile output file for encoded video; forwarded to movieEncoder
     */
    public GPCameraSurfaceRenderer(GPWeakHandler cameraHandler,
                                   GPTextureMovieEncoder movieEncoder, File outputFile,Context context,boolean b_useqhface,int nMsgSurfaceTexture,int recordingMode) {
        mCameraHandler = cameraHandler;
        mVideoEncoder = movieEncoder;
        mOutputFile = outputFile;
        mContext = context;
        mTextureId = -1;
        mIncomingSizeUpdated = false;
        mIncomingWidth = mIncomingHeight = -1;
        m_b_use_qhface = b_useqhface;
        mMsgSurfaceTexture = nMsgSurfaceTexture;
        mRecordingMode = recordingMode;
    }

    /**
     * 设置码率帧率和I帧间隔（尽量在录制之前调用）
     * @param bitrate
     * @param fps
     * @param iframeInterval
     */
    public void setBitrateAndFpsAndIframeInterval(int bitrate, int fps , int iframeInterval) {
        // These fields are read only when onDrawFrame starts the encoder, so later changes do not
        // reach the encoder config, though mIncomingFps still controls frame skipping.
        mIncomingBitrate = bitrate;
        mIncomingFps = fps;
        mIframeInterval = iframeInterval;
    }

    /**
     * 设置码率和帧率（尽量在录制之前调用）
     * @param bitrate
     * @param fps
     */
    public void setBitrateAndFps(int bitrate, int fps) {
        mIncomingBitrate = bitrate;
        mIncomingFps = fps;
    }

    /**
     * 设置码率
     * @param bitrate
     */
    public void setBitrate(int bitrate) {
        mIncomingBitrate = bitrate;
    }

    /**
     * 设置帧率（尽量在录制之前调用）
     * @param fps
     */
    public void setFps(int fps) {
        mIncomingFps = fps;
    }

    /**
     * 设置I帧间隔（尽量在录制之前调用）
     * 如果是0，全是I帧
     * @param iframeInterval
     */
    public void setIframeInterval(int iframeInterval) {
        mIframeInterval = iframeInterval;
    }


    /**
     * 设置编码的视频的质量(尽量在录制之前调用)
     * @param encoderQuality
     */
    public void setEncoderQuality(int encoderQuality){
        mEncoderQuality = encoderQuality;
    }

    /**
     * 根据视频质量和录制模式得到编码的视频的 宽 和 高
     */
    private void getEncoderWidthAndHeight(){

        // Example: mode 2 with quality 2 gives 1280x720; mode 1 with the same quality gives
        // 720x1280, width and height swapped.
        if(mRecordingMode == 2){//横屏
            switch (mEncoderQuality){
                case 1 :
                    mEncoderWidth = 640;
                    mEncoderHeight = 360;
                    break;
                case 2 :
                    mEncoderWidth = 1280;
                    mEncoderHeight = 720;
                    break;
                case 3 :
                    mEncoderWidth = 1920;
                    mEncoderHeight = 1080;
                    break;
            }
        }else if(mRecordingMode == 1){//竖屏
            switch (mEncoderQuality){
                case 1 :
                    mEncoderWidth = 360;
                    mEncoderHeight = 640;
                    break;
                case 2 :
                    mEncoderWidth = 720;
                    mEncoderHeight = 1280;
                    break;
                case 3 :
                    mEncoderWidth = 1080;
                    mEncoderHeight = 1920;
                    break;
            }
        }

        if (Logger.LOG_ENABLE)  Logger.e(TAG, "mEncoderWidth="+mEncoderWidth + " mEncoderHeight="+mEncoderHeight);

    }


    /**
     * Notifies the renderer thread that the activity is pausing.
     * <p>
     * For best results, call this *after* disabling Camera preview.
     */
    public void notifyPausing() {
        if (mSurfaceTexture != null) {
            if (Logger.LOG_ENABLE)  Logger.d(TAG, "renderer pausing -- releasing SurfaceTexture");
            mSurfaceTexture.release();
            mSurfaceTexture = null;//此处置为null，在onSurfaceCreated中创建新的SurfaceTexture
        }
        if (mFullScreen != null) {
            mFullScreen.release(false);     // assume the GLSurfaceView EGL context is about
            mFullScreen = null;             //  to be destroyed
        }
        // Cleared so onSurfaceCreated rebuilds them in the new context; its null checks would
        // otherwise keep the old objects.
        mRectDrawable = null;
        mRect = null;
        if (mTextureProgram != null) {
            mTextureProgram.release();
            mTextureProgram = null;
        }



        // Back to -1 so onDrawFrame skips preview drawing until setCameraPreviewSize reports a
        // size again.
        mIncomingWidth = mIncomingHeight = -1;

    }

    /**
     * 设置预览尺寸
     *
     * @param width  width of camera preview
     * @param height height of camera preview
     */
    public void setCameraPreviewSize(int width, int height,int scale_face_detect,int scale_watch) {
        // Arms onDrawFrame: from now on it starts or feeds the encoder.
        m_b_init = true;
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "setCameraPreviewSize");
        }
        mIncomingWidth = width;
        mIncomingHeight = height;
        m_scale_dectect = scale_face_detect;
        m_scale_watch = scale_watch;
        // Orthographic projection mapping x from 0 to width and y from 0 to height, e.g. 0..1280
        // and 0..720, into clip space; the matrix is static, so every instance shares it.
        Matrix.orthoM(mDisplayProjectionMatrix, 0, 0.0f, mIncomingWidth, 0.0f,
                mIncomingHeight, -1.0f, 1.0f);
        mIncomingSizeUpdated = true;//标志位置true，下次绘制的时候执行Textrue的尺寸设定
    }

    /**
     * Front camera is the default; the encoder gets this flag as its mirroring when recording
     * starts.
     */
    boolean m_b_is_front_camera= true;
	private GPDrawable2d mRectDrawable;
	private GPSprite2d mRect;
	GPTexture2dProgram mTextureProgram;
    /**
     * SetIsFrontCamera only records the flag, which the encoder sees at the next start, while
     * SetIsFrontCameraAndNotify pushes it to the encoder at once.
     */
    public void SetIsFrontCamera(boolean b){
        m_b_is_front_camera=b;
    }
    public void SetIsFrontCameraAndNotify(boolean b){
        m_b_is_front_camera=b;
        mVideoEncoder.SetIsNeedMirro(m_b_is_front_camera);
    }
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "onSurfaceCreated");
        }

        //仅仅设置了m_b_need_updateegl为true，在使用的时候，根据为true更新EGL Context
        m_b_need_updateegl = true;//标志位设true,下次绘制时更新EGL Context
        // A new full-frame program is built on every surface creation because the previous one
        // belonged to the old context.
        mFullScreen = new GPFullFrameRect(
                new GPTexture2dProgram(GPTexture2dProgram.ProgramType.TEXTURE_EXT));
		// Created only when null, so they are rebuilt in a new context only after notifyPausing
		// clears them.
		if(mRectDrawable==null)
				mRectDrawable= new GPDrawable2d(GPDrawable2d.Prefab.RECTANGLE);
		if (mRect==null)
		{
			mRect=new GPSprite2d(mRectDrawable);
		}
		if(mTextureProgram == null){
			mTextureProgram= new GPTexture2dProgram(GPTexture2dProgram.ProgramType.TEXTURE_2D);
		}

        // The texture object must exist before the SurfaceTexture, which is bound to its id.
        mTextureId = mFullScreen.createTextureObject();
        //mTextureId在构造的时候设定-1，在此处创建新的纹理对象
        // Create a SurfaceTexture, with an external texture, in this EGL context.  We don't
        // have a Looper in this thread -- GLSurfaceView doesn't create one -- so the frame
        // available messages will arrive on the main thread.
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        //
        // Tell the UI thread to enable the camera preview.
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(
                mMsgSurfaceTexture, mSurfaceTexture));
    }

    public static float[] mDisplayProjectionMatrix = new float[16];

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        //尺寸变化后，再次把SurfaceTexture发给监听者
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(
                mMsgSurfaceTexture, mSurfaceTexture));
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "onSurfaceChanged " + width + "x" + height);
        }
        m_surface_width = width;
        m_surface_height = height;
    }

    long m_n_ctrl_encode_fps = 0;
    /**
     * Ring of the last 100 encode times in ms; static, so all instances write into the same array.
     */
    public static final int TIME_STAMP_LEN = 100;
    public static long[] g_timestamps = new long[TIME_STAMP_LEN];

    private int m_n_stamp_index = 0;
    @Override
    public void onDrawFrame(GL10 unused) {
        System.currentTimeMillis();

        // Runs before the init check, so each available camera image is consumed even on frames
        // that go no further.
        mSurfaceTexture.updateTexImage();

        if(!m_b_init){
            return;
        }



        // The frame that starts recording and a frame that re-shares the context are not passed to
        // frameAvailable; encoding resumes on the next frame.
        if (!mVideoEncoder.isRecording()) { //尚未开始编码，调用mVideoEncoder.startRecording开始编码
            getEncoderWidthAndHeight();
            // The config carries the current EGL context so the encoder can share the camera
            // texture, plus the preview size, detection scale and face flag.
            mVideoEncoder.startRecording(new GPTextureMovieEncoder.EncoderConfig(
                    mOutputFile, mEncoderWidth, mEncoderHeight, mIncomingBitrate,
                    mIncomingFps, mIframeInterval, EGL14.eglGetCurrentContext(), mIncomingWidth, mIncomingHeight,m_scale_dectect,m_b_use_qhface),mRecordingMode);
            mVideoEncoder.SetIsNeedMirro(m_b_is_front_camera);
            mVideoEncoder.setTextureId(mTextureId);
            m_b_need_updateegl = false;//EGL设置完成
        } else {
            if (m_b_need_updateegl) {
                mVideoEncoder.updateSharedContext(EGL14.eglGetCurrentContext()); //更新编码器的共享EGL上下文
                mVideoEncoder.setTextureId(mTextureId);
                m_b_need_updateegl = false;
            } else {
                boolean b_escape_frame = false;
                // Pacing: the first paced frame only records the time; after that a frame is
                // skipped when less than 1 ms has passed since the last kept one, e.g. kept at t,
                // skipped at t+0, kept at t+1 with the time reset.
                if(m_n_ctrl_encode_fps == 0){
                    m_n_ctrl_encode_fps = System.currentTimeMillis();
                }
                else{
                    long pass_time = System.currentTimeMillis() - m_n_ctrl_encode_fps;
                    if(pass_time<1){
                        b_escape_frame= true;
                    }
                    else{
                        m_n_ctrl_encode_fps = System.currentTimeMillis();
                    }
                }
                // At 20 fps or more no frame is ever skipped.
                if(mIncomingFps>=20){
                    b_escape_frame = false;
                }
                if(!b_escape_frame) {
                    // Wraps to slot 0 after slot 99, overwriting the oldest timestamp.
                    if(m_n_stamp_index >= TIME_STAMP_LEN){
                        m_n_stamp_index = 0;
                    }


                    g_timestamps[m_n_stamp_index] = System.currentTimeMillis();
                    m_n_stamp_index++;

                    mVideoEncoder.frameAvailable(mSurfaceTexture);  //执行编码等操作
                }
                else{
                    if (Logger.LOG_ENABLE) {
                        Logger.e("escape_frame", "got one");
                    }
                }
            }
        }
        // Preview drawing comes after the encoder step, so frames are encoded even while the size
        // is unknown but are not shown.
        if (mIncomingWidth <= 0 || mIncomingHeight <= 0) {
            if (Logger.LOG_ENABLE) {
                Logger.i(TAG, "Drawing before incoming texture size set; skipping");
            }
            return;
        } else {
            if (mIncomingSizeUpdated) {
                // The texture size is pushed once per setCameraPreviewSize call, not every frame.
                mFullScreen.getProgram().setTexSize(mIncomingWidth, mIncomingHeight);
                mIncomingSizeUpdated = false;
            }

            // The SurfaceTexture transform corrects the camera image's orientation and cropping
            // before the draw.
            mSurfaceTexture.getTransformMatrix(mSTMatrix);

            mFullScreen.drawFrame(mTextureId, mSTMatrix,false);  //执行预览图像的处理

        }

    }

}
