/*
 * Renders camera frames on the GLSurfaceView thread and feeds the same frames to an
 * HCTextureMovieEncoder. onSurfaceCreated builds an external texture and a SurfaceTexture and
 * hands it out through RendererCallback so the caller can attach the camera. onSurfaceChanged fits
 * a 16:9 viewport into the view. Each onDrawFrame then latches the newest camera image, starts,
 * updates or feeds the encoder, draws the preview (optionally through the beauty filter and
 * face-effect sprites) and serves any pending still-image request. Frames are only drawn after
 * setCameraPreviewSize has supplied a positive camera size. Setters called from other threads
 * write plain fields that the GL thread reads on its next frame.
 */
package com.qihoo.livecloud.hc;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;

import com.qihoo.faceapi.QhFaceApi;
import com.qihoo.livecloud.faceu.QHVCDrawEff2;
import com.qihoo.livecloud.faceu.QHVCEffectManager;
import com.qihoo.livecloud.recorder.callback.RecorderOutputImageCallBack;
import com.qihoo.livecloud.recorder.logUtil.RecorderLogger;
import com.qihoo.livecloud.settings.GPWebrtcSettings;
import com.qihoo.makeup.gpu.QhMakeUpApi;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HCCameraSurfaceRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "HCCameraSurfaceRenderer";
    private RendererCallback callback;
    // Rendering.
    private HCTextureMovieEncoder mVideoEncoder;
    /**
     * Screen blitter using an external-texture program; recreated on every onSurfaceCreated and
     * released in notifyPausing. It also supplies the vertex and texture-coordinate arrays that
     * the beauty filter draws with.
     */
    private HCFullFrameRect mFullScreen;
    /**
     * 4x4 texture transform, refreshed from mSurfaceTexture before each draw that uses it.
     */
    private final float[] mSTMatrix = new float[16];
    /**
     * Texture that mSurfaceTexture writes into; -1 until onSurfaceCreated. The same id is handed
     * to the encoder through setTextureId.
     */
    private int mTextureId;
    /**
     * 不要对外使用，这里sdk内部自己解决surface创建好的回调。
     */
    private SurfaceTexture mSurfaceTexture;

    // Recording state.
    private boolean mIncomingSizeUpdated;

    /**
     * Bitrate, fps and key-frame interval are only read when onDrawFrame builds an EncoderConfig,
     * so changing them affects the next encoder start, not one already recording.
     */
    private int mIncomingBitrate = 512000;
    private int mIncomingFps = 30;
    private int mIframeInterval = 1;
    /**
     * -1 marks an unknown camera size; the hardware path draws nothing while either value is <= 0.
     */
    private int mIncomingWidth;
    private int mIncomingHeight;
    /**
     * Divisor from camera size to face-detection size; it starts at 1 and is only changed by the
     * four-argument setCameraPreviewSize.
     */
    private int m_scale_dectect = 1;
    private int m_scale_watch;
    /**
     * Set on every onSurfaceCreated so that an encoder that is already recording is moved to the
     * new EGL context on the next frame.
     */
    private boolean m_b_need_updateegl = false;
    /**
     * Becomes true on the first setCameraPreviewSize and gates the encoder branch of onDrawFrame.
     */
    private boolean m_b_init = false;

    private Context mContext;

    private int mRecordingMode;//录制高清或者标清
    private boolean mNeedMirro = true;//前置摄像头是否需要镜像
    private boolean mNeedPreviewMirro = false;//预览界面是否镜像


    /**
     * Beauty levels set from outside. They are pushed to the encoder every frame, but only switch
     * on the preview filter when a level lies between 0.1 and 1.0 inclusive.
     */
    float m_f_meiyan_index_inner = 0.0f;
    float m_f_white_index_inner = 0.0f;
    float m_f_sharp_face_index_inner = 0.0f;
    float m_f_big_eye_index_inner = 0.0f;
    /* 渲染区域的宽高 */
    int m_surface_width;
    int m_surface_height;

    /**
     * Time in milliseconds of the last frame forwarded to the encoder; 0 means no frame has been
     * forwarded yet.
     */
    long m_n_ctrl_encode_fps = 0;
    HCGPUImageFilterQhSoften m_gpubeauty;
    /**
     * Evaluated once per instance at construction. When false and the encoder type is 1, the
     * hardware path only draws a plain preview and never touches the encoder.
     */
    private boolean enableMeiyan = isMeiyanSupported();
    /**
     * Defaults give a 360x640 portrait encode; setEncodeSize, setEncoderQuality or a resolution
     * update replace them.
     */
    private int mEncoderQuality = 1;
    private int mEncoderWidth = 360;
    private int mEncoderHeight = 640;

    //设置编码开始
    private AtomicBoolean mEnabledStartEncode = new AtomicBoolean(false);
    public static boolean initBeautyLibary_OK = true;
    public static boolean initFaceULibaru_OK = true;

    private QHVCDrawEff2 m_draw_eff;
    private boolean m_b_use_qhface = false;

    /**
     * Static, so all instances share it. setCameraPreviewSize rewrites it as an orthographic
     * projection in camera-pixel units, and drawFaceu passes it to the effect drawer.
     */
    public static float[] mDisplayProjectionMatrix = new float[16];
    QHVCEffectManager effectManager = new QHVCEffectManager();
    private HCDrawable2d mRectDrawable;
    private HCSprite2d mRect;
    HCTexture2dProgram mTextureProgram;
    //渲染类型
    public static final int ENCODE_HARDWARE = 1;
    public static final int ENCODE_SOFTWARE = 2;
    private static long brivateCountTime;
    private static long tempBrivateContTime;
    private static long oldBrivateCountTime;
    /**
     * Static flag that makes onDrawFrame return at once while it is true.
     */
    public static boolean isUpdateResolutionRatio = false;
    //更新的分辨率宽
    public int mUpdateResolutionWidth = 0;
    //更新的分辨率高
    public int mUpdateResolutionHeight = 0;

    /**
     * Time of the last accepted resolution change; later calls within 2000 ms are ignored.
     */
    public long updateResolutionTimeStamp;

    /**
     * Single worker thread that delivers captured pixels, so the callback never runs on the GL
     * thread.
     */
    public ExecutorService savePicThreadPool = Executors.newSingleThreadExecutor();
    private int mEncodeMethod;
    public long savePicTimeStamp;

    // 编码帧最小间隔（毫秒）
    public static Long FPSDistancia = 1L;

    /**
     * h265texture
     */
    public int mH265TextureId;
    /**
     * Created in onSurfaceCreated only for encoder type 2, or set through setSharedSurfaceTexture.
     * When non-null it is sized and handed to the encoder as the encoder starts.
     */
    public SurfaceTexture mH265SurfaceTexture;
    public HCFullFrameRect mH265FullScreen;
    public boolean enableVideo = true;
    public boolean isUsePublish = true;

    /**
     * Lets the owner wire the camera to the texture that the renderer creates on its GL thread.
     */
    public interface RendererCallback {
        /**
         * 系统的texture创建过程的回调。这里直接传递给外部，由外部自己设置采集的类。
         */
        void onSurfaceCreated(SurfaceTexture surfaceTexture);

        /**
         * 系统的textrue变化。这里直接传递给外部，处理视频录制类surfaceChanged变化
         */
        void onSurfaceChanged(SurfaceTexture surfaceTexture);

    }

    /**
     * Uses hardware encoding and publishing enabled.
     */
    public HCCameraSurfaceRenderer(HCTextureMovieEncoder movieEncoder,
                                 RendererCallback callback, Context context, int outPutMode) {
        this(movieEncoder, callback, context, outPutMode, ENCODE_HARDWARE);
    }

    public HCCameraSurfaceRenderer(HCTextureMovieEncoder movieEncoder,
                                 RendererCallback callback, Context context, int outPutMode, int encodeMethod) {
        this(movieEncoder, callback, context, outPutMode, encodeMethod, true);
    }

    public HCCameraSurfaceRenderer(HCTextureMovieEncoder movieEncoder,
                                 RendererCallback callback, Context context, int outPutMode, int encodeMethod, boolean isUsePublish) {
        this.callback = callback;
        mContext = context;
        // Sentinels until the GL surface and the camera size arrive.
        mTextureId = -1;
        mIncomingSizeUpdated = false;
        mIncomingHeight = mIncomingWidth = -1;
        mRecordingMode = outPutMode;
        mVideoEncoder = movieEncoder;
        mEncodeMethod = encodeMethod;
        this.isUsePublish = isUsePublish;
        RecorderLogger.i(TAG, "HCCameraSurfaceRenderer():----mRecordingMode=" + mRecordingMode + "---mEncodeMethod:" + mEncodeMethod);
    }

    /**
     * 设置编码参数的配置
     * 码率,fps, 关键帧间隔
     */
    public void setBitrateAndMaxFpsAndIframeInterval(int bitrate, int fps, int iframeInterval) {
        // Only stores the values; they take effect the next time onDrawFrame starts an encoder.
        mIncomingBitrate = bitrate;
        mIncomingFps = fps;
        mIframeInterval = iframeInterval;
        RecorderLogger.i(TAG, "setBitrateAndMaxFpsAndIframeInterval():----mIncomingBitrate=" + mIncomingBitrate + "---mIncomingFps:" + mIncomingFps + "---mIframeInterval:" + mIframeInterval);
    }

    /**
     * 设置编码参数的配置
     * 码率,fps
     */
    public void setBitrateAndMaxFps(int bitrate, int fps) {
        mIncomingBitrate = bitrate;
        mIncomingFps = fps;
        RecorderLogger.i(TAG, "setBitrateAndMaxFps():----mIncomingBitrate=" + mIncomingBitrate + "---mIncomingFps:" + mIncomingFps);
    }

    public void setBitrate(int bitrate) {
            mIncomingBitrate = bitrate;
        RecorderLogger.i(TAG, "setBitrate()----mIncomingBitrate="+mIncomingBitrate);
    }

    /**
     * 设置最大帧率
     */
    public void setMaxFps(int maxFps) {
        mIncomingFps = maxFps;
        RecorderLogger.i(TAG, "---setMaxFps()---maxFps:" + maxFps);
    }

    public void setIframeInterval(int iframeInterval) {
        mIframeInterval = iframeInterval;
        RecorderLogger.i(TAG, "---setIframeInterval()---mIframeInterval:" + mIframeInterval);
    }

    /**
     * 设置编码时候的宽高
     */
    public void setEncodeSize(int width, int height) {
        mEncoderWidth = width;
        mEncoderHeight = height;
        RecorderLogger.i(TAG, "---setEncodeSize()---width:" + mEncoderWidth + ", height: " + mEncoderHeight);
    }

    /**
     * 设置编码质量
     * @param quality 1: 360P  2: 720P  3: 1080P
     */
    public void setEncoderQuality(int quality){
        // Overrides any size given to setEncodeSize. A quality code outside 1..8, or a recording
        // mode other than 1 or 2, leaves the previous size in place.
        mEncoderQuality = quality;
        getEncoderWidthAndHeight();
    }

    /**
     * Maps mEncoderQuality to a fixed size. Mode 2 gives landscape sizes and mode 1 gives the same
     * sizes in portrait; for example, quality 2 yields 1280x720 in mode 2 and 720x1280 in mode 1.
     * Codes 4 to 6 are square and identical in both modes.
     */
    private void getEncoderWidthAndHeight() {
        if (mRecordingMode == 2) {
            switch (mEncoderQuality) {
                case 1:
                    mEncoderWidth = 640;
                    mEncoderHeight = 360;
                    break;
                case 2:
                    mEncoderWidth = 1280;
                    mEncoderHeight = 720;
                    break;
                case 3:
                    mEncoderWidth = 1920;
                    mEncoderHeight = 1080;
                    break;
                case 4:
                    mEncoderWidth = 360;
                    mEncoderHeight = 360;
                    break;
                case 5:
                    mEncoderWidth = 480;
                    mEncoderHeight = 480;
                    break;
                case 6:
                    mEncoderWidth = 720;
                    mEncoderHeight = 720;
                    break;
                case 7:
                    mEncoderWidth = 854;
                    mEncoderHeight = 480;
                    break;
                case 8:
                    mEncoderWidth = 1136;
                    mEncoderHeight = 640;
                    break;
                default:
                    break;
            }
        } else if (mRecordingMode == 1) {
            switch (mEncoderQuality) {
                case 1:
                    mEncoderWidth = 360;
                    mEncoderHeight = 640;
                    break;
                case 2:
                    mEncoderWidth = 720;
                    mEncoderHeight = 1280;
                    break;
                case 3:
                    mEncoderWidth = 1080;
                    mEncoderHeight = 1920;
                    break;
                case 4:
                    mEncoderWidth = 360;
                    mEncoderHeight = 360;
                    break;
                case 5:
                    mEncoderWidth = 480;
                    mEncoderHeight = 480;
                    break;
                case 6:
                    mEncoderWidth = 720;
                    mEncoderHeight = 720;
                    break;
                case 7:
                    mEncoderHeight = 854;
                    mEncoderWidth = 480;
                    break;
                case 8:
                    mEncoderHeight = 1136;
                    mEncoderWidth = 640;
                    break;
                default:
                    break;
            }
        }
        RecorderLogger.i(TAG, "mEncoderWidth=" + mEncoderWidth + " mEncoderHeight=" + mEncoderHeight);
    }

    public void setDrawEff(QHVCDrawEff2 draw_eff) {
        m_draw_eff = draw_eff;
    }

    public void setUseQhface(boolean use_qhface) {
        m_b_use_qhface = use_qhface;
    }

    /**
     * Requires an SDK above KITKAT (API 19), a nonzero value from the settings getter, and a
     * device model that is not on the list in isSupportModel.
     */
    public static boolean isMeiyanSupported() {
        int blackListSupport = GPWebrtcSettings.getInstance().getEnableLiveHwEncodeH264();
        return (isSupportBuildVersion()) && isSupportModel() && (blackListSupport != 0);
    }

    private static boolean isSupportBuildVersion() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    private static boolean isSupportModel() {

        String model = Build.MODEL;
        // The list is rebuilt on each call and holds a single model name, matched exactly against
        // Build.MODEL.
        Set<String> blackList = new HashSet<String>();
        blackList.add("Coolpad 8702D");

        if (blackList.contains(model)) {
            return false;
        }
        return true;
    }

    public void stopRecording() {
        if (mVideoEncoder != null) {
            mVideoEncoder.stopRecording();
        }
        RecorderLogger.i(TAG, "-----stopRecording()-----");
    }

    /**
     * Notifies the renderer thread that the activity is pausing.
     * <p>
     * For best results, call this *after* disabling Camera preview.
     */
    public void notifyPausing() {
        // Drops the GL objects that belong to the current context and sets the camera size back to
        // -1. onDrawFrame then returns early until onSurfaceCreated and setCameraPreviewSize run
        // again.
        RecorderLogger.i(TAG, "---notifyPausing()---");

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mFullScreen != null) {
            // Passing false releases without relying on the EGL context still being current.
            mFullScreen.release(false);     // assume the GLSurfaceView EGL context is about
            mFullScreen = null;             //  to be destroyed
        }
        if (mTextureProgram != null) {
            mTextureProgram.release();
            mTextureProgram = null;
        }
        mIncomingWidth = mIncomingHeight = -1;

        if (m_gpubeauty != null) {
            m_gpubeauty.onDestroy();
            m_gpubeauty = null;
        }

        if (savePicThreadPool != null) {
            // The save thread is shut down here; getOutputImage creates a new one for the next
            // capture after a resume.
            savePicThreadPool.shutdownNow();
            savePicThreadPool = null;
        }
    }

    /**
     * 摄像头的有效宽高变化时调用.
     * <p>
     * Call from UI thread.
     */
    public void setCameraPreviewSize(int width, int height, int scale_face_detect, int scale_watch) {
        // Camera size changes made from the UI thread reach the GL thread through
        // mIncomingSizeUpdated. The projection maps x from 0..width and y from 0..height to clip
        // space; for a 720x1280 camera, the point (360,640) lands at the centre.
        m_b_init = true;
        mIncomingWidth = width;
        mIncomingHeight = height;
        m_scale_dectect = scale_face_detect;
        m_scale_watch = scale_watch;
        Matrix.orthoM(mDisplayProjectionMatrix, 0, 0f, mIncomingWidth, 0.0f,
                mIncomingHeight, -1.0f, 1.0f);
        mIncomingSizeUpdated = true;
        RecorderLogger.i(TAG, "setCameraPreviewSize() --width:" + width + "---height:" + height + "---scale_face_detect:" + scale_face_detect + "---scale_watch:" + scale_watch);
    }

    /**
     * Same as the four-argument form, but keeps the previous detection and watch scales.
     */
    public void setCameraPreviewSize(int width, int height) {
        m_b_init = true;
        mIncomingWidth = width;
        mIncomingHeight = height;
        Matrix.orthoM(mDisplayProjectionMatrix, 0, 0f, mIncomingWidth, 0.0f,
                mIncomingHeight, -1.0f, 1.0f);
        mIncomingSizeUpdated = true;
    }

    /**
     * Sets both mirror flags but does not tell the encoder; the encoder receives mNeedMirro when
     * onDrawFrame starts it. SetIsFrontCameraAndNotify and setNeedMirro push the value
     * immediately.
     */
    public void setIsFrontCamera(boolean b) {
        mNeedMirro = b;
        mNeedPreviewMirro = b;
        RecorderLogger.i(TAG, "setIsFrontCamera() --b:" + b);

    }

    public void SetIsFrontCameraAndNotify(boolean b) {
        mNeedMirro = b;
        // No null check here, so an encoder must already be set.
        mVideoEncoder.SetIsNeedMirro(mNeedMirro);
        mNeedPreviewMirro = b;
    }

    public void setNeedMirro(boolean needMirro) {
        mNeedMirro = needMirro;
        if (mVideoEncoder != null) {
            mVideoEncoder.SetIsNeedMirro(mNeedMirro);
        }
        RecorderLogger.i(TAG, "setNeedMirro() --mNeedMirro:" + mNeedMirro);

    }

    public boolean isMirro() {
        return mNeedMirro;
    }

    /**
     * 设置预览画面是否镜像
     */
    public void setNeedPreviewMirro(boolean needMirro) {
        // Only affects the texture coordinates chosen for the beauty-filter path and the mirror
        // flag passed to the face-effect drawer; the plain draw path does not use it.
        mNeedPreviewMirro = needMirro;
    }

    public boolean isPreviewMirro() {
        return mNeedPreviewMirro;
    }

    public void setMeiyanIndex(float index) {
        m_f_meiyan_index_inner = index;
    }

    public void setWhiteIndex(float index) {
        m_f_white_index_inner = index;
    }

    public void setSharpFaceIndex(float index) {
        m_f_sharp_face_index_inner = index;
    }

    public void setBigEyeIndex(float index) {
        m_f_big_eye_index_inner = index;
    }

    public float getMeiyanIndex() {
        return m_f_meiyan_index_inner;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        RecorderLogger.i(TAG, "----onSurfaceCreated()----");
        m_b_need_updateegl = true;
        // Set up the texture blitter that will be used for on-screen display.  This
        // is *not* applied to the recording, because that uses a separate shader.
        mFullScreen = new HCFullFrameRect(
                new HCTexture2dProgram(HCTexture2dProgram.ProgramType.TEXTURE_EXT));

        if (mRectDrawable == null) {
            mRectDrawable = new HCDrawable2d(
                    HCDrawable2d.Prefab.RECTANGLE);
        }
        if (mRect == null) {
            mRect = new HCSprite2d(mRectDrawable);
        }
        if (mTextureProgram == null) {
            mTextureProgram = new HCTexture2dProgram(HCTexture2dProgram.ProgramType.TEXTURE_2D);
        }

        // Create a texture object and bind it.  This will be used as the input
        // to the camera preview SurfaceTexture.
        mTextureId = mFullScreen.createTextureObject();

        // Create a SurfaceTexture, with an external texture, in this EGL context.  We don't
        // have a Looper in this thread -- GLSurfaceView doesn't create one -- so the frame
        // available messages will arrive on the main thread.
        mSurfaceTexture = new SurfaceTexture(mTextureId);

        // callback must be non-null; the caller attaches the camera to this SurfaceTexture.
        callback.onSurfaceCreated(mSurfaceTexture);

        // Encoder type 2 gets a second external texture and SurfaceTexture of its own, which
        // onDrawFrame hands to the encoder when it starts.
        if (mVideoEncoder != null && mVideoEncoder.mEncodeType == 2) {
            //h265texture
            mH265FullScreen = new HCFullFrameRect(
                    new HCTexture2dProgram(HCTexture2dProgram.ProgramType.TEXTURE_EXT));
            mH265TextureId = mH265FullScreen.createTextureObject();
            mH265SurfaceTexture = new SurfaceTexture(mH265TextureId);
        }

    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // screenWidth and screenHeight keep the full view size for pixel read-back, because
        // previewOptimalSize may enlarge m_surface_width or m_surface_height.
        callback.onSurfaceChanged(mSurfaceTexture);
        m_surface_width = width;
        m_surface_height = height;
        screenWidth = width;
        screenHeight = height;
        RecorderLogger.i(TAG, "----**********----m_surface_width:" + m_surface_width + ",m_surface_height:" + m_surface_height);
        previewOptimalSize();
    }

    /**
     * Viewport origin computed by previewOptimalSize. It can be negative, pushing part of the
     * preview outside the view.
     */
    int viewPortX=0;
    int viewPortY=0;
    /**
     * 优化预览尺寸
     */
    private void previewOptimalSize() {
        // Uses integer math. Mode 1 with a 1080x2340 view (h/w about 2.17) gives viewPortX =
        // 1080-1316 = -236 and width (2355/16)*9 = 1323. Mode 1 with a 1080x1440 view gives
        // viewPortY = -(1080-810) = -270 and height 1095*16/9 = 1946. In other modes, a 2400x1080
        // view keeps origin 0,0 and sets height 150*9 = 1350. An exact 16:9 ratio leaves the size,
        // and any origin from an earlier call, unchanged.
        if (mRecordingMode == 1) {  //标清
            float optimalSize = (float) m_surface_height / (float) m_surface_width;//h/w
            RecorderLogger.i(TAG, "----previewOptimalSize()----optimalSize:" + optimalSize + ",m_surface_height:" + m_surface_height + ",m_surface_width:" + m_surface_width);
            if (optimalSize > 16 / 9f) {//h/w
                //以高度为基准，设置宽度
                viewPortX=m_surface_width-m_surface_height*9/16;
                viewPortY= 0;
                m_surface_width=(m_surface_height+15)/16*9;
            } else if (optimalSize < 16 / 9f) {//h/w
                //以宽度为基准，设置高度
                viewPortX=0;
                RecorderLogger.i(TAG, "----previewOptimalSize()---- m_surface_height / 16 * 9:" + m_surface_height/16*9 + ",m_surface_width:" + m_surface_width);
                viewPortY=-(m_surface_width-m_surface_height/16*9);
                m_surface_height=(m_surface_width+15)*16/9;
            }
        } else {//高清
            float optimalSize = (float) m_surface_width / (float) m_surface_height;
            if (optimalSize > 16 / 9f) {//w/h
                //以宽度为基准，设置高度
                viewPortX=0;
                viewPortY=0;
                m_surface_height=(m_surface_width+15)/16*9;
            } else if (optimalSize < 16 / 9f) {//w/h
                //以高度为基准，设置宽度
                viewPortX=m_surface_width-m_surface_height*16/9;
                viewPortY=0;
                m_surface_width=(m_surface_height+15)*16/9;
            }
        }
        RecorderLogger.i(TAG, "----previewOptimalSize()----m_surface_width:" + m_surface_width + ",m_surface_height:" + m_surface_height+",viewPortX:"+viewPortX+",viewPortY:"+viewPortY+",mRecordingMode:"+mRecordingMode);
    }

    int screenWidth;
    int screenHeight;
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public synchronized void onDrawFrame(GL10 unused) {
        // Synchronized with updateResolutionRatio, so a frame never runs while the encoder is
        // being swapped. It does nothing until a SurfaceTexture exists.
        if (mSurfaceTexture == null || isUpdateResolutionRatio) {
            return;
        }
        //设置渲染区域位置Layout
        GLES20.glViewport(viewPortX, viewPortY, m_surface_width, m_surface_height);
        // On the hardware path the renderer both draws the preview and drives the encoder.
        if (mEncodeMethod == ENCODE_HARDWARE) {
            if (mVideoEncoder != null) {
                // The frame is latched under the encoder's paint_lock, so this cannot overlap with
                // code on the encoder side that holds the same lock. With no encoder set, no new
                // frame is latched.
                synchronized (mVideoEncoder.paint_lock) {
                    mSurfaceTexture.updateTexImage();
                }
            }

            //不支持美颜并且视频编码为H264，走此分支
            if (!enableMeiyan && mVideoEncoder.mEncodeType == 1) {
                // Plain preview path: the camera size must be known before the texture size can be
                // set.
                if (mIncomingWidth <= 0 || mIncomingHeight <= 0) {//摄像头还没准备好
                    return;
                } else {
                    if (mIncomingSizeUpdated) {
                        //如果有效宽高变化，更新drawable尺寸
                        mFullScreen.getProgram().setTexSize(mIncomingWidth, mIncomingHeight);
                        mIncomingSizeUpdated = false;
                    }
                    //更新mSTMatrix并绘制摄像头图像
                    mSurfaceTexture.getTransformMatrix(mSTMatrix);
                    mFullScreen.drawFrame(mTextureId, mSTMatrix, false);
                }
            } else if (m_b_init) {
                // Tell the video encoder thread that a new frame is available.

                if (mVideoEncoder != null) {
                    //支持美颜或者视频编码为H265走此分支
                    mVideoEncoder.setMeiyanIndex(m_f_meiyan_index_inner);
                    mVideoEncoder.setWhiteIndex(m_f_white_index_inner);
                    mVideoEncoder.setSharpFaceIndex(m_f_sharp_face_index_inner);
                    mVideoEncoder.setBigEyeIndex(m_f_big_eye_index_inner);
                    // Three encoder states: not recording, so configure and possibly start it;
                    // recording after a new EGL context, so hand over the context and texture; or
                    // recording normally, so forward the frame subject to rate control.
                    if (!mVideoEncoder.isRecording()) {//创建编码器线程，继续由mediacodec编码
                        // A size stored by updateResolutionRatio overrides the configured encode
                        // size, for example 1280x720 in place of 360x640.
                        if (mUpdateResolutionWidth != 0 && mUpdateResolutionHeight != 0) {
                            mEncoderWidth = mUpdateResolutionWidth;
                            mEncoderHeight = mUpdateResolutionHeight;
                        }
                        if (mH265SurfaceTexture != null) {
                            // setDefaultBufferSize needs API 15 or later.
                            if (Build.VERSION.SDK_INT >= 15) {
                                mH265SurfaceTexture.setDefaultBufferSize(mEncoderWidth, mEncoderHeight);
                            }
                            mVideoEncoder.setH265SurfaceTexture(mH265TextureId, mH265SurfaceTexture);
                        }

                        // Nothing starts until startEncode has been called. Until then this branch
                        // runs on every frame and no frames are forwarded. The current EGL context
                        // is passed so that the encoder can share mTextureId.
                        if (mEnabledStartEncode.get()) {
                            mVideoEncoder.startRecording(new HCTextureMovieEncoder.EncoderConfig(
                                    null, mEncoderWidth, mEncoderHeight, mIncomingBitrate, mIncomingFps, mIframeInterval,
                                    EGL14.eglGetCurrentContext(), mIncomingWidth, mIncomingHeight, m_scale_dectect, m_b_use_qhface), mRecordingMode);
                        }

                        mVideoEncoder.SetIsNeedMirro(mNeedMirro);

                        // The texture id and mirror flag are pushed on every pass through this
                        // branch, even before recording starts.
                        mVideoEncoder.setTextureId(mTextureId);
                        m_b_need_updateegl = false;
                    } else if (m_b_need_updateegl) {//编码器线程已创建，必须更新egl_Context，并复位m_b_need_updateegl
                        // After the surface is recreated, the running encoder must switch to the
                        // new context, because the old texture died with the old context.
                        mVideoEncoder.updateSharedContext(EGL14.eglGetCurrentContext());
                        mVideoEncoder.setTextureId(mTextureId);
                        m_b_need_updateegl = false;
                    } else {
                        // 编码帧率游量控制
                        boolean b_escape_frame = false;
                        // Example with FPSDistancia = 33: after a frame forwarded at t=1000, a
                        // frame at 1020 is skipped and one at 1034 is forwarded and becomes the
                        // new reference. The first frame only records the time and is still
                        // forwarded.
                        if (m_n_ctrl_encode_fps == 0) {
                            m_n_ctrl_encode_fps = System.currentTimeMillis();
                        } else {
                            if (System.currentTimeMillis() - m_n_ctrl_encode_fps < FPSDistancia) {// 跳过
                                b_escape_frame = true;
                            } else {
                                m_n_ctrl_encode_fps = System.currentTimeMillis();
                            }
                        }

                        if (!b_escape_frame) {
                            mVideoEncoder.frameAvailable(mSurfaceTexture);
                        }
                    }
                }

                // Preview drawing is independent of the encoder branch above and also needs a
                // known camera size.
                if (mIncomingWidth > 0 && mIncomingHeight > 0) {
                    if (mIncomingSizeUpdated) {
                        //设置到采集的image
                        mFullScreen.getProgram().setTexSize(mIncomingWidth, mIncomingHeight);
                        mIncomingSizeUpdated = false;
                    }

                    if (isUsePublish) {
                        //美颜
                        boolean authSuccess = QhMakeUpApi.isAuthorizeSuccess();
                        // The filter runs only if makeup authorization succeeds and either a level
                        // lies in 0.1..1.0 or mirroring is on. For example, all levels at 0.05
                        // with mirroring off fall through to the plain blit.
                        if (authSuccess && ((m_f_meiyan_index_inner >= 0.1f && m_f_meiyan_index_inner <= 1.0f) ||
                                (m_f_white_index_inner >= 0.1f && m_f_white_index_inner <= 1.0f) ||
                                (m_f_sharp_face_index_inner >= 0.1f && m_f_sharp_face_index_inner <= 1.0f) ||
                                (m_f_big_eye_index_inner >= 0.1f && m_f_big_eye_index_inner <= 1.0f)
                                || mNeedMirro)) {
                            if (m_gpubeauty == null) {
                                m_gpubeauty = new HCGPUImageFilterQhSoften(mContext);
                            }
                            mSurfaceTexture.getTransformMatrix(mSTMatrix);
                            m_gpubeauty.setSoftenLevel(m_f_meiyan_index_inner);
                            m_gpubeauty.setMeibaiLevel(m_f_white_index_inner);
                            m_gpubeauty.setShouLianLevel(m_f_sharp_face_index_inner);
                            m_gpubeauty.setDayanLevel(m_f_big_eye_index_inner);


                            // Without face points the filter gets 0.6 and flag 1. With points it
                            // gets a ratio computed from the points, multiplied by the detection
                            // scale, with 0.25 substituted when the result is zero, and flag 3.
                            float frotation = 0.6f;
                            int makeUpFlag = 1;
                            if (m_draw_eff != null && m_draw_eff.getUseFacePoint() && m_draw_eff.points != null) {
                                frotation = HCGPUImageFilterQhSoften.getEyesRatio(m_draw_eff.points, mIncomingWidth);
                                frotation *= m_scale_dectect;
                                if (frotation == 0.0f) frotation = 0.25f;
                                makeUpFlag = 3;
                            }
                            /** 处理前后置摄像头预览需要镜像的问题*/
                            if(mNeedPreviewMirro) {
                                // Sizes are divided by m_scale_dectect, so it must be nonzero; the
                                // two-argument setCameraPreviewSize keeps its previous value, initially 1.
                                m_gpubeauty._onDraw(mTextureId, mIncomingWidth / m_scale_dectect, mIncomingHeight / m_scale_dectect, 0, 1, 0, m_surface_width, m_surface_height, mFullScreen.GetRectDrawable().getVertexArray(),
                                        mFullScreen.GetRectDrawable().getTexMirroCoordArray(), makeUpFlag, m_draw_eff == null ? null : m_draw_eff.points, mSTMatrix, frotation);
                            }else{
                                m_gpubeauty._onDraw(mTextureId, mIncomingWidth / m_scale_dectect, mIncomingHeight / m_scale_dectect, 0, 0, 0, m_surface_width, m_surface_height, mFullScreen.GetRectDrawable().getVertexArray(),
                                        mFullScreen.GetRectDrawable().getTexCoordArray(), makeUpFlag, m_draw_eff == null ? null : m_draw_eff.points, mSTMatrix, frotation);
                            }
                        } else {
                            // Publishing enabled but no effect requested: plain blit of the camera
                            // frame.
                            mSurfaceTexture.getTransformMatrix(mSTMatrix);
                            mFullScreen.drawFrame(mTextureId, mSTMatrix, false);
                        }

                        // Face effects are drawn after the base image, so they appear on top of
                        // it.
                        if (m_b_use_qhface && QhFaceApi.isAuthorizeSuccess()) {
                            drawFaceu();
                        }
                    } else {
                        mSurfaceTexture.getTransformMatrix(mSTMatrix);
                        mFullScreen.drawFrame(mTextureId, mSTMatrix, false);
                    }

                    // Read-back happens after all drawing, so a captured image includes the beauty
                    // filter and face effects.
                    getOutputImage();
                }
            }
        } else {//软件渲染，内部不处理图像
            // Software path: it logs on every frame, checks neither camera size nor m_b_init, and
            // never calls the encoder.
            RecorderLogger.i(TAG, "----ENCODE_SOFTWARE----");
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mSTMatrix);
            mFullScreen.drawFrame(mTextureId, mSTMatrix, false);
            getOutputImage();
        }
        //设置渲染区域原来的位置
        GLES20.glViewport(viewPortX, viewPortY, m_surface_width, m_surface_height);
    }

    /**
     * 修改分辨率时调用
     */
    public synchronized void updateResolutionRatio(final int inWidth, final int inHeight,HCTextureMovieEncoder videoEncoder) {
        // Shares the monitor with onDrawFrame. For encoder type 2 the resize is delegated to the
        // encoder. Otherwise the old encoder is stopped, cleared and replaced by videoEncoder, and
        // the stored size is applied when onDrawFrame next finds the encoder not recording.
        RecorderLogger.i(TAG, "----updateResolutionRatio()----inWidth:" + inWidth + "----inHeight:" + inHeight);
        if(mVideoEncoder.mEncodeType == 2){
            mVideoEncoder.updateResolution(inWidth,inHeight);
        }else{
            // Calls within 2000 ms of the last accepted change return silently. The first call
            // always passes, because the timestamp starts at 0.
            if(System.currentTimeMillis() - updateResolutionTimeStamp < 2000) return;
            isUpdateResolutionRatio = true;
            mVideoEncoder.setHasUpdateResolution(true);
            mUpdateResolutionWidth = inWidth;
            mUpdateResolutionHeight = inHeight;
            mVideoEncoder.stopRecording();

            mVideoEncoder.clear();
            mVideoEncoder = null;
            mVideoEncoder = videoEncoder;
            isUpdateResolutionRatio = false;

            updateResolutionTimeStamp = System.currentTimeMillis();
        }
    }

    /**
     * Clears the cache and the effect list before parsing, so a failed or thrown parse leaves no
     * effect loaded. Only resource type 1 is parsed; any other type just ends with everything
     * cleared.
     */
    public void ChangeFaceUID(String str_face_id) {
        if (m_draw_eff == null || effectManager == null) return;
        m_draw_eff.clearCache();
        effectManager.clear();
        int type = QHVCDrawEff2.TypeOfRes(str_face_id);
        int n_ret = 0;
        if (type == 1) {

            try {
                n_ret = effectManager.parseLocalConfig(str_face_id);
            } catch (Throwable e) {
                n_ret = -1;
            }
            if (n_ret != QHVCEffectManager.OK) {
                effectManager.clear();
            } else {
                m_draw_eff.SetCacheNum(effectManager.GetPngTotalNum());
            }

            m_draw_eff.setUseEffMask(false);
        }
    }

    /**
     * Returns -4 when no drawer or effect manager is set, -1 when parsing throws, 0 without
     * parsing for a resource type other than 1, and otherwise the parser's result. The type
     * argument is passed on as the drawer's play-times value.
     */
    public  int changeFaceUIDByPath(String path,int type){
        if (m_draw_eff == null || effectManager == null){
            return -4;
        }
        int n_ret = 0;
        m_draw_eff.clearCache();
        m_draw_eff.setPalyTimes(type);
        effectManager.clear();
        effectManager.setResourcePath(path);
        if (QHVCDrawEff2.TypeOfRes(path) == 1) {
            try {
                n_ret = effectManager.parseLocalConfigByResourcePath(path);
            } catch (Throwable e) {
                n_ret = -1;
            }
            if (n_ret != QHVCEffectManager.OK) {
                effectManager.clear();
            } else {
                m_draw_eff.SetCacheNum(effectManager.GetPngTotalNum());
            }

            m_draw_eff.setUseEffMask(false);
        }
        RecorderLogger.i(TAG, "----changeFaceUIDByPath()----sourcePath:" + path + "----playTimes:" + type + "---n_ret:" + n_ret);
        return n_ret;
    }

    /**
     * 绘制faceu.真正工作的调用地址
     */
    private void drawFaceu() {
        // The top face entry is deep-copied under stack_lock and drawn outside it, so drawing does
        // not hold the lock and cannot change the stored points. The detection size is the camera
        // size divided by the scale; for example, 720x1280 with scale 2 gives 360x640.
        if (m_draw_eff != null && m_draw_eff.getUseEff()) {
            int face_det_width = 0;
            int face_det_height = 0;

            PointF[] points = null;
            PointF[] points_dup = null;
            synchronized (m_draw_eff.stack_lock) {
                if (m_draw_eff.stack_faces.size() > 0) {
                    //复制一份，防止调用的方法中对 points 进行修改
                    points = m_draw_eff.stack_faces.peek();
                    points_dup = new PointF[points.length];
                    for (int i = 0; i < points.length; i++) {
                        points_dup[i] = new PointF();
                        points_dup[i].x = points[i].x;
                        points_dup[i].y = points[i].y;
                    }

                    face_det_width = mIncomingWidth / m_scale_dectect;
                    face_det_height = mIncomingHeight / m_scale_dectect;
                }
            }
            if (points_dup != null && points_dup.length > 0) {
                m_draw_eff.drawEffect(points_dup, face_det_width, face_det_height,
                        mIncomingWidth, mIncomingHeight,
                        mDisplayProjectionMatrix, m_scale_dectect, m_scale_dectect,
                        effectManager, mTextureProgram, mRect,
                        false, mNeedPreviewMirro, m_b_use_qhface);
            }

        }
    }

    /**
     * One-shot capture request from any thread, served on the next suitable frame.
     */
    private AtomicBoolean mNeedCapture = new AtomicBoolean(false);
    /**
     * Reused between captures and reallocated only when the view size changes.
     */
    byte[] buffer = null;

    public void setNeedCapture() {
        mNeedCapture.set(true);
    }

    /**
     * Reads the whole view as RGBA, 4 bytes per pixel, so a 1080x1920 view needs 8,294,400 bytes;
     * GL returns the rows starting at the bottom. A request made within 800 ms of the last capture
     * is kept pending and retried on the next frame.
     */
    public void getOutputImage() {
        if (mNeedCapture.get()) {
            if (System.currentTimeMillis() - savePicTimeStamp <= 800) return;
            savePicTimeStamp = System.currentTimeMillis();
            if (buffer == null || buffer.length != screenWidth * screenHeight * 4) {
                buffer = new byte[screenWidth * screenHeight * 4];
            }
            ByteBuffer buf = ByteBuffer.wrap(buffer);
            GLES20.glReadPixels(0, 0, screenWidth, screenHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);

            if (mVideoEncoder != null) {
                // getPublish() must be non-null whenever an encoder is set.
                final RecorderOutputImageCallBack recorderOutputImageCallBack = mVideoEncoder.getPublish().getRecorderOutputImageCallBack();
                // Recreates the worker thread after notifyPausing has shut it down.
                if (savePicThreadPool == null) {
                    savePicThreadPool = Executors.newSingleThreadExecutor();
                }
                if (recorderOutputImageCallBack != null && savePicThreadPool != null) {
                    savePicThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the worker thread and reads the same array that the GL
                            // thread fills on the next capture.
                            recorderOutputImageCallBack.onOutputImage(buf.array(), 1, screenWidth, screenHeight);
                            RecorderLogger.i(TAG, "----getOutputImage()----m_surface_width:" + m_surface_width + "----m_surface_height:" + m_surface_height);
                        }
                    });
                }
            }

            // The request is cleared even when no callback exists, so that capture
            // is lost.
            mNeedCapture.set(false);

        }
    }

    /**
     * Only sets a flag. The encoder starts on the next hardware-path frame that finds it not
     * recording.
     */
    public void startEncode() {
        mEnabledStartEncode.set(true);
    }

    /**
     * Replaces the H.265 SurfaceTexture that onDrawFrame sizes and hands to the encoder, together
     * with mH265TextureId, when the encoder starts.
     */
    public void setSharedSurfaceTexture(SurfaceTexture surfaceTexture){
        mH265SurfaceTexture = surfaceTexture;
    }

}
