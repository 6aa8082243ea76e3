/*
 * Draws camera frames that arrive through a SurfaceTexture onto a GLSurfaceView. In hardware mode
 * it also shares the same external texture with an HCTextureMovieEncoder, which is started lazily
 * on a drawn frame at a size chosen from recording mode and quality. Setters store bitrate, fps,
 * mirroring, beauty levels and preview size in fields. onSurfaceCreated builds the GL objects and
 * hands the SurfaceTexture to the RendererCallback. onDrawFrame then picks a path for each frame:
 * plain draw, beauty filter, sticker overlay, throttled encoder notification and optional
 * screenshot readback. notifyPausing drops GL objects before the context goes away, and
 * updateResolutionRatio swaps encoders while holding the same monitor as onDrawFrame.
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

    //GLSurfaceView 表面创建/变化回调
    public interface RendererCallback {

        /**
         * Receives the SurfaceTexture that wraps the external texture just created in
         * onSurfaceCreated; images written to it are latched by updateTexImage in onDrawFrame.
         */
        void onSurfaceCreated(SurfaceTexture st);

        /**
         * Gets the same instance that onSurfaceCreated passed; the new surface size is not passed
         * here and is kept in m_surface_width and m_surface_height instead.
         */
        void onSurfaceChanged(SurfaceTexture st);
    }

    private RendererCallback callback;

    /**
     * 4x4 texture transform refreshed from the SurfaceTexture before each draw and reused across
     * frames rather than allocated per frame.
     */
    private final float[] mSTMatrix = new float[16];
    /**
     * Stays -1 until onSurfaceCreated creates the external texture; the encoder receives the same
     * id through setTextureId.
     */
    private int mTextureId;
    private SurfaceTexture mSurfaceTexture;
    private HCFullFrameRect mFullScreen;
    private HCTextureMovieEncoder mVideoEncoder;    //编码器由外部传入

    /**
     * Raised by setCameraPreviewSize and cleared once a draw pass has pushed the new size into the
     * full-frame program, so setTexSize runs once per size change.
     */
    private boolean mIncomingSizeUpdated;
    /**
     * Defaults used if no setter runs first: 512000 bps, 30 fps, key frame interval 1. They are
     * read only when startRecording builds its EncoderConfig, so later changes do not reach an
     * encoder that is already recording.
     */
    private int mIncomingBitrate = 512000;
    private int mIncomingFps=30;
    private int mIframeInterval = 1;
    /**
     * -1 means unknown; both hardware draw paths skip drawing until width and height are positive,
     * and notifyPausing sets them back to -1.
     */
    private int mIncomingWidth;
    private int mIncomingHeight;
    /**
     * Divisor that turns the incoming size into the face-detection size, and multiplier for the
     * eye ratio. It defaults to 1 and must not be 0, because it divides the incoming width and
     * height.
     */
    private int m_scale_dectect = 1;
    private int m_scale_watch;
    /**
     * Raised by every onSurfaceCreated so that, if the encoder is already recording, the next
     * frame hands it the new EGL context and texture id instead of a frame.
     */
    private boolean m_b_need_updateegl = false;
    /**
     * Becomes true on the first setCameraPreviewSize; before that the beauty and encoder path in
     * onDrawFrame does nothing.
     */
    private boolean m_b_init = false;
    private Context mContext;
    /**
     * 1 selects the tall encoder presets and 2 the wide ones in getEncoderWidthAndHeight; the
     * value is also passed to startRecording.
     */
    private int mRecordingMode;                 // 推送模式
    /**
     * Forwarded to the encoder; when true it also forces the beauty pass, even with every level
     * below 0.1.
     */
    private boolean mNeedMirro = true;
    /**
     * Selects the mirrored texture coordinates in the beauty pass and is passed to the sticker
     * drawer; the plain drawFrame paths ignore it.
     */
    private boolean mNeedPreviewMirro;          //预览镜像

    // 暂存，用来赋值给encoder
    float m_f_meiyan_index_inner = 0;
    /**
     * Each level enables the beauty pass only inside [0.1, 1.0]. All four are copied to the
     * encoder on every frame of the beauty path.
     */
    float m_f_white_index_inner = 0;
    float m_f_sharp_face_index_inner = 0;
    float m_f_big_eye_index_inner = 0;

    /**
     * Surface size from onSurfaceChanged; it is the beauty output size and the area that the
     * screenshot reads back.
     */
    int m_surface_width;
    int m_surface_height;

    // 控制编码帧率，负责将多余的帧丢弃，使得编码保持稳定帧率，时间精度为毫秒
    long m_n_ctrl_encode_fps = 0;

    /**
     * Created lazily on the GL thread the first time a beauty pass runs, and destroyed in
     * notifyPausing.
     */
    HCGPUImageFilterQhSoften m_gpubeauty;

    //美颜是否可用
    private boolean enableMeiyan = isMeiyanSupported();
    /**
     * Picks one of eight presets. A quality outside 1 to 8, or a recording mode other than 1 or 2,
     * leaves the encoder size as it was, which is 0 by 0 before any preset has been chosen.
     */
    private int mEncoderQuality = 1;
    private int mEncoderWidth;
    private int mEncoderHeight;
    //美颜美妆库初始化是否成功
    public static boolean initBeautyLibary_OK = true;
    public static boolean initFaceULibaru_OK = true;
    /**
     * Sticker drawer supplied by setDrawEff; its face points also feed the eye ratio in the beauty
     * pass. While it is null, stickers are neither loaded nor drawn.
     */
    private QHVCDrawEff2 m_draw_eff;
    private boolean m_b_use_qhface = false;

    /**
     * Orthographic projection from incoming pixel coordinates to clip space, rebuilt by
     * setCameraPreviewSize and used when drawing stickers. Because it is static, all instances
     * share it.
     */
    public static float[] mDisplayProjectionMatrix = new float[16];
    /**
     * Holds the parsed sticker resource; it is cleared before each reload and again after a failed
     * parse.
     */
    QHVCEffectManager effectManager = new QHVCEffectManager();
    // face panel
    private HCDrawable2d mRectDrawable;
    /**
     * The sprite and the 2D program below are created once. The program is released in
     * notifyPausing and rebuilt by the next onSurfaceCreated, while the drawable and sprite are
     * kept.
     */
    private HCSprite2d mRect;
    HCTexture2dProgram mTextureProgram;

    //--encode type--
    public static final int ENCODE_HARDWARE = 1;
    /**
     * Hardware mode runs the full beauty and encoder path in onDrawFrame; any other value only
     * latches, draws plainly and serves screenshots.
     */
    public static final int ENCODE_SOFTWARE = 2;
    private int mEncodeMethod;  //编码方式

    private static long brivateCountTime;
    private static long tempBrivateContTime;
    private static long oldBrivateCountTime;

    // 分辨率切换期间为 true
    public static boolean isUpdateResolutionRatio = false;
    /**
     * A nonzero pair overrides the quality preset when the next encoder starts. It is set by
     * updateResolutionRatio and is not reset within this class.
     */
    public int mUpdateResolutionWidth = 0;
    public int mUpdateResolutionHeight = 0;

    /**
     * Time of the last encoder swap; swaps requested within 2000 ms of it are ignored.
     */
    public long updateResolutionTimeStamp;

    //截图使用单线程处理
    public ExecutorService savePicThreadPool = Executors.newSingleThreadExecutor();
    /**
     * Time of the last screenshot readback, used to keep at least 800 ms between captures.
     */
    public long savePicTimeStamp;

    /**
     * Minimum milliseconds between frames sent to the encoder. At the default of 1, only a second
     * frame in the same millisecond is dropped. With 33, a frame sent at 1000 sets the stamp, a
     * frame at 1020 is dropped because 20 < 33, and a frame at 1034 is sent and resets the stamp.
     */
    public static Long FPSDistancia = 1L;

    /**
     * Constructs HCCameraSurfaceRenderer.
     * <p>
     * @param encoder       The HCTextureMovieEncoder object.
     * @param recordingMode The mode of recording.
     */
    public HCCameraSurfaceRenderer(HCTextureMovieEncoder encoder, RendererCallback callback, Context context, int recordingMode) {
        //默认硬编
        this(encoder, callback, context, recordingMode, ENCODE_HARDWARE);
    }

    /**
     * Only stores references and initial values. No GL work can happen here, because the
     * renderer's EGL context exists only from onSurfaceCreated on.
     */
    public HCCameraSurfaceRenderer(HCTextureMovieEncoder encoder, RendererCallback callback, Context context, int recordingMode, int encodeMethod) {
        this.callback = callback;
        mContext = context;
        mTextureId = -1;
        mIncomingSizeUpdated = false;
        mIncomingHeight = mIncomingWidth = -1;
        mRecordingMode = recordingMode;
        mVideoEncoder = encoder;
        mEncodeMethod = encodeMethod;

        RecorderLogger.i(TAG,"HCCameraSurfaceRenderer():----mRecordingMode="+mRecordingMode+"---mEncodeMethod:"+mEncodeMethod);
    }

    /**
     * These values take effect only when an encoder starts, so once one is recording, this and the
     * setters below change nothing until the next start.
     */
    public void setBitrateAndMaxFpsAndIframeInterval(int bitrate, int maxFps, int iframeInterval) {
        mIncomingBitrate = bitrate;
        mIncomingFps = maxFps;
        mIframeInterval = iframeInterval;

        RecorderLogger.i(TAG,"setBitrateAndMaxFpsAndIframeInterval():----mIncomingBitrate="+mIncomingBitrate+"---mIncomingFps:"+mIncomingFps+"---mIframeInterval:"+mIframeInterval);
    }

    /**
     * Set the encoding bit rate and frame rate.
     * @param bitrate set the encoding bit rate.
     * @param maxFps set the encoding frame rate.
     * */
    public void setBitrateAndMaxFps(int bitrate, int maxFps){
        mIncomingBitrate = bitrate;
        mIncomingFps = maxFps;

        RecorderLogger.i(TAG,"setBitrateAndMaxFps():----mIncomingBitrate="+mIncomingBitrate+"---mIncomingFps:"+mIncomingFps);
    }

    /**
     * Set the encoding bit rate
     * @param bitrate set the encoding bit rate.
     * */
    public void setBitrate(int bitrate){
        this.mIncomingBitrate = bitrate;

        RecorderLogger.i(TAG,"setBitrate()----mIncomingBitrate="+mIncomingBitrate);
    }

    /**
     * Set frame rate.
     * @param maxFps set the encoding frame rate.
     * */
    public void setMaxFps(int maxFps){
        mIncomingFps = maxFps;
        RecorderLogger.i(TAG,"---setMaxFps()---maxFps:"+maxFps);
    }

    /**
     * Set the iframe interval.
     * @param iframeInterval set the iframe interval.
     */
    public void setIframeInterval(int iframeInterval) {
        mIframeInterval = iframeInterval;

        RecorderLogger.i(TAG,"---setIframeInterval()---mIframeInterval:"+mIframeInterval);
    }

    /**
     * Set the encode quality, which selects the encoding resolution.
     * @param encoderQuality set the encode quality, default 1.
     */
    public void setEncoderQuality(final int encoderQuality) {
        this.mEncoderQuality = encoderQuality;

        RecorderLogger.i(TAG,"---setEncoderQuality()---mEncoderQuality:"+mEncoderQuality);
    }

    // 根据推送模式和编码质量确定编码宽高
    private void getEncoderWidthAndHeight(){

        // Example: mode 1 with quality 2 gives 720x1280, and mode 2 with the same quality gives
        // 1280x720. The square presets 4 to 6 are the same in both modes.
        if(mRecordingMode==2){
            switch (mEncoderQuality){
                case 1:    //default;;360p For 640x360
                    mEncoderWidth = 640;
                    mEncoderHeight = 360;
                    break;
                case 2:    //720P For 1280x720
                    mEncoderWidth = 1280;
                    mEncoderHeight = 720;
                    break;
                case 3:    //1080P For 1920x1080
                    mEncoderWidth = 1920;
                    mEncoderHeight = 1080;
                    break;
                case 4: //360p squareP For 360x360
                    mEncoderWidth = 360;
                    mEncoderHeight =360;
                    break;
                case 5: //480p squareP For 480x480
                    mEncoderWidth = 480;
                    mEncoderHeight = 480;
                    break;
                case 6: //720p squareP For 720x720
                    mEncoderWidth = 720;
                    mEncoderHeight = 720;
                    break;
                case 7: //480p For 854x480
                    mEncoderWidth = 854;
                    mEncoderHeight = 480;
                    break;
                case 8: //640p For 1136x640
                    mEncoderWidth = 1136;
                    mEncoderHeight = 640;
                    break;
            }

        }else if(mRecordingMode==1){
            switch (mEncoderQuality){
                case 1:    //default ;;360p for 360x640
                    mEncoderWidth = 360;
                    mEncoderHeight = 640;
                    break;
                case 2:    // 720p for 720x1280
                    mEncoderWidth = 720;
                    mEncoderHeight = 1280;
                    break;
                case 3:    // 1080p for 1080x1920
                    mEncoderWidth = 1080;
                    mEncoderHeight = 1920;
                    break;
                case 4: //360p squareP For 360x360
                    mEncoderWidth = 360;
                    mEncoderHeight = 360;
                    break;
                case 5: //480p squareP For 480x480
                    mEncoderWidth = 480;
                    mEncoderHeight = 480;
                    break;
                case 6: //720p squareP For 720x720
                    mEncoderWidth = 720;
                    mEncoderHeight = 720;
                    break;
                case 7: //480p For 480x854
                    mEncoderWidth = 480;
                    mEncoderHeight = 854;
                    break;
                case 8: //640p For 640x1136
                    mEncoderWidth = 640;
                    mEncoderHeight = 1136;
                    break;
            }
        }

        RecorderLogger.i(TAG,"mEncoderWidth="+mEncoderWidth+" mEncoderHeight="+mEncoderHeight);
    }

    public void setDrawEff(QHVCDrawEff2 eff) {
        m_draw_eff = eff;
    }

    public void setUseQhface(boolean b) {
        m_b_use_qhface = b;
    }

    //--美颜是否支持--
    public static boolean isMeiyanSupported() {
        // True only when all three hold: SDK above 19, a model not in the set, and the
        // hardware-encode setting equal to 1. The enableMeiyan field initializer evaluates it once
        // per renderer, so later setting changes do not switch paths.
        int blackListSupport = GPWebrtcSettings.getInstance().getEnableLiveHwEncodeH264();
        return isSupportBuildVersion() && isSupportModel() && blackListSupport == 1;
    }

    private static boolean isSupportBuildVersion() {
        return Build.VERSION.SDK_INT > 19;
    }

    /**
     * 当前机型是否不在黑名单中
     */
    private static boolean isSupportModel() {
        String model = Build.MODEL;
        // The set is rebuilt on every call and holds one model name; Set.contains compares exact
        // strings, so case and spacing must match Build.MODEL.
        Set<String> blackList = new HashSet<>();
        blackList.add("Coolpad 8702D");
        return !blackList.contains(model);
    }

    public void stopRecording() {
        if(mVideoEncoder!=null){
            mVideoEncoder.stopRecording();
        }

        RecorderLogger.i(TAG,"-----stopRecording()-----");
    }

    /**
     * Notifies the renderer thread that the activity is pausing.
     * <p>
     * For best results, call this *before* disabling Camera preview.
     */
    public void notifyPausing() {
        RecorderLogger.i(TAG,"---notifyPausing()---");
        // With the SurfaceTexture gone, onDrawFrame returns at its first check until the next
        // onSurfaceCreated.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mFullScreen != null) {
            mFullScreen.release(false);     // assume the GLSurfaceView EGL context is about
            mFullScreen = null;             //  to be destroyed
        }
        if(mTextureProgram!=null){
            mTextureProgram.release();
            mTextureProgram = null;
        }
        // The beauty filter is created again on the next beauty frame.
        if(m_gpubeauty!=null){
            m_gpubeauty.onDestroy();
            m_gpubeauty = null;
        }

        // Pending screenshot callbacks are dropped; getOutputImage creates a new pool for the
        // next capture after a resume.
        if(savePicThreadPool!=null) {
            // shutdownNow interrupts a running callback and discards any queued ones.
            savePicThreadPool.shutdownNow();
            savePicThreadPool = null;
        }

        // With the size unknown again, both hardware draw paths stop drawing until
        // setCameraPreviewSize runs again.
        mIncomingHeight = mIncomingWidth = -1;
    }

    /**
     * Records the size of the incoming camera preview frames.
     * <p>
     * It's not clear whether this is guaranteed to execute before or after onSurfaceCreated(),
     * so we assume it could go either way.  (Fortunately they both run on the same thread,
     * so we at least know that they won't execute concurrently.)
     */
    public void setCameraPreviewSize(int width, int height, int scale_face_detect, int scale_watch) {
        // m_b_init unlocks the beauty and encoder path from the next frame on.
        m_b_init = true;
        mIncomingWidth = width;
        mIncomingHeight = height;
        m_scale_dectect = scale_face_detect;
        m_scale_watch = scale_watch;

        // Example: a 1280x720 input maps x from 0 to 1280 and y from 0 to 720 onto -1 to 1, with y
        // growing upward.
        Matrix.orthoM(mDisplayProjectionMatrix, 0, 0.0f, mIncomingWidth, 0.0f, mIncomingHeight, -1.0f, 1.0f);

        mIncomingSizeUpdated = true;

        RecorderLogger.i(TAG,"setCameraPreviewSize() --width:"+width+"---height:"+height+"---scale_face_detect:"+scale_face_detect+"---scale_watch:"+scale_watch);
    }

    /**
     * Same as the four-argument form, but it keeps the previous detection and watch scales and
     * does not log.
     */
    public void setCameraPreviewSize(int width, int height) {
        m_b_init = true;
        mIncomingWidth = width;
        mIncomingHeight = height;

        Matrix.orthoM(mDisplayProjectionMatrix, 0, 0.0f, mIncomingWidth, 0.0f, mIncomingHeight, -1.0f, 1.0f);

        mIncomingSizeUpdated = true;
    }

    /**
     * Sets both mirror flags but does not tell the encoder, which reads the value only when it
     * starts. SetIsFrontCameraAndNotify below also pushes it to a running encoder, which must not
     * be null there.
     */
    public void setIsFrontCamera(boolean b) {
        mNeedMirro = b;
        mNeedPreviewMirro = b;

        RecorderLogger.i(TAG,"setIsFrontCamera() --b:"+b);
    }

    public void SetIsFrontCameraAndNotify(boolean b) {
        mNeedMirro = b;
        mVideoEncoder.SetIsNeedMirro(mNeedMirro);
        mNeedPreviewMirro = b;
    }

    public void setNeedMirro(boolean needMirro) {
        this.mNeedMirro = needMirro;
        if(mVideoEncoder!=null) {
            mVideoEncoder.SetIsNeedMirro(mNeedMirro);
        }

        RecorderLogger.i(TAG,"setNeedMirro() --mNeedMirro:"+mNeedMirro);
    }

    public boolean isMirro() {
        return mNeedMirro;
    }

    public void setNeedPreviewMirro(boolean needMirro) {
        this.mNeedPreviewMirro = needMirro;
    }

    public boolean isPreviewMirro() {
        return mNeedPreviewMirro;
    }

    // 美颜
    public void setMeiyanIndex(float index) {
        m_f_meiyan_index_inner = index;
    }

    // 美白
    public void setWhiteIndex(float index) {
        m_f_white_index_inner = index;
    }

    // 瘦脸
    public void setSharpFaceIndex(float index) {
        m_f_sharp_face_index_inner = index;
    }

    // 大眼
    public void setBigEyeIndex(float index) {
        m_f_big_eye_index_inner = index;
    }

    // 美颜
    public float getMeiyanIndex() {
        return m_f_meiyan_index_inner;
    }

//--------------------
//--- 渲染回调函数
//--------------------

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        RecorderLogger.i(TAG,"----onSurfaceCreated()----");

        // Raised before anything is built, so a running encoder is rebound to this new context on
        // the next frame.
        m_b_need_updateegl = true;
        // Each call builds a fresh external-texture program and texture; the previous ones are
        // treated as gone along with the previous context.
        mFullScreen = new HCFullFrameRect(
                new HCTexture2dProgram(HCTexture2dProgram.ProgramType.TEXTURE_EXT));

        if (mRectDrawable == null) {
            mRectDrawable = new HCDrawable2d(HCDrawable2d.Prefab.RECTANGLE);
        }
        if (mRect == null) {
            mRect = new HCSprite2d(mRectDrawable);
        }
        if(mTextureProgram == null){
            mTextureProgram =  new HCTexture2dProgram(HCTexture2dProgram.ProgramType.TEXTURE_2D);
        }
        // The texture belongs to this thread's current EGL context; the encoder reaches it through
        // that context, which is passed in EncoderConfig or updateSharedContext.
        mTextureId = mFullScreen.createTextureObject();
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        // The callback runs before the encoder check, so it receives the SurfaceTexture even when
        // no encoder was supplied.
        callback.onSurfaceCreated(mSurfaceTexture);

        if(mVideoEncoder==null){
            return;
        }

        //编码类型为 2 时创建单独的外部纹理
        if (mVideoEncoder.mEncodeType == 2) {
            // A second external texture and SurfaceTexture; its buffer size is set to the encoder
            // size, and both are handed to the encoder just before it starts.
            mH265FullScreen = new HCFullFrameRect(
                    new HCTexture2dProgram(HCTexture2dProgram.ProgramType.TEXTURE_EXT));
            mH265TextureId = mH265FullScreen.createTextureObject();
            mH265SurfaceTexture = new SurfaceTexture(mH265TextureId);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        callback.onSurfaceChanged(mSurfaceTexture);
        m_surface_width = width;
        m_surface_height = height;

        RecorderLogger.i(TAG,"----onSurfaceChanged()----");
    }

    @TargetApi(17)
    @Override
    public synchronized void onDrawFrame(GL10 unused) {
        // There is nothing to draw before onSurfaceCreated or after notifyPausing.
        if (mSurfaceTexture == null) {
            return;
        }

        // 分辨率切换期间不处理绘制
        if (isUpdateResolutionRatio) {
            return;
        }

        //集中处理编码方式
        if (mEncodeMethod == ENCODE_HARDWARE) {
                // Update the video texture, no filter
                if (mVideoEncoder != null) {
                    // Holds the encoder's paint_lock while latching the new camera image, so the
                    // latch cannot overlap any encoder code that takes the same lock. With no
                    // encoder, this path does not latch at all.
                    synchronized (mVideoEncoder.paint_lock) {
                        mSurfaceTexture.updateTexImage();
                    }
                }

                // Plain path, taken when beauty is unsupported and the encode type is 1: the
                // camera texture is drawn to the preview, and the encoder is never started from
                // here.
                if(enableMeiyan == false && mVideoEncoder.mEncodeType == 1) {
                    if(mIncomingWidth>0&&mIncomingHeight>0){
                        if (mIncomingSizeUpdated) {
                            mFullScreen.getProgram().setTexSize(mIncomingWidth, mIncomingHeight);
                            mIncomingSizeUpdated = false;
                        }
                        //非美颜情况下返回实际绘制纹理矩阵
                        mSurfaceTexture.getTransformMatrix(mSTMatrix);
                        // Draw the video frame.
                        mFullScreen.drawFrame(mTextureId, mSTMatrix, false);
                    }
                }else if(m_b_init){
                    //将美颜参数index暂存起来
                    if(mVideoEncoder!=null) {
                        mVideoEncoder.setMeiyanIndex(m_f_meiyan_index_inner);
                        mVideoEncoder.setWhiteIndex(m_f_white_index_inner);
                        mVideoEncoder.setSharpFaceIndex(m_f_sharp_face_index_inner);
                        mVideoEncoder.setBigEyeIndex(m_f_big_eye_index_inner);
                    }

                    if (mVideoEncoder != null) {
                        // An encoder that is not recording is started on this frame. Otherwise the
                        // frame either rebinds the encoder after a context change or is passed on
                        // to it.
                        if (!mVideoEncoder.isRecording()) {
                            // A size set by updateResolutionRatio takes precedence over the
                            // quality preset.
                            if(mUpdateResolutionWidth != 0 && mUpdateResolutionHeight != 0){
                                mEncoderWidth = mUpdateResolutionWidth;
                                mEncoderHeight = mUpdateResolutionHeight;
                            }else {
                                getEncoderWidthAndHeight();
                            }

                            if (mVideoEncoder.mEncodeType == 2) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                    // The producer buffers of the second texture are sized to the
                                    // encoder output.
                                    mH265SurfaceTexture.setDefaultBufferSize(mEncoderWidth, mEncoderHeight);
                                }
                                mVideoEncoder.setH265SurfaceTexture(mH265TextureId, mH265SurfaceTexture);
                            }

                            // EncoderConfig captures the current EGL context, so the encoder can
                            // share mTextureId. Bitrate, fps and key frame interval are taken from
                            // the fields at this moment.
                            mVideoEncoder.startRecording(new HCTextureMovieEncoder.EncoderConfig(null,
                                             mEncoderWidth, mEncoderHeight, mIncomingBitrate, mIncomingFps, mIframeInterval, EGL14.eglGetCurrentContext(),
                                             mIncomingWidth, mIncomingHeight, m_scale_dectect, m_b_use_qhface), mRecordingMode);

                            mVideoEncoder.SetIsNeedMirro(mNeedMirro);
                            mVideoEncoder.setTextureId(mTextureId);
                            //只创建一次encoder
                            m_b_need_updateegl = false;
                        } else if (m_b_need_updateegl) {
                            // A new surface means a new context: the encoder gets it and the new
                            // texture id, and this frame is not forwarded.
                            mVideoEncoder.updateSharedContext(EGL14.eglGetCurrentContext());
                            mVideoEncoder.setTextureId(mTextureId);
                            m_b_need_updateegl = false;
                        } else {
                            // 通知编码器新帧
                            boolean b_escape_frame = false;
                            // The first frame only records the time and is sent. After that, a
                            // frame closer than FPSDistancia ms to the last sent frame is dropped,
                            // and a sent frame moves the stamp.
                            if (m_n_ctrl_encode_fps == 0) {
                                m_n_ctrl_encode_fps = System.currentTimeMillis();
                            } else if (System.currentTimeMillis() - m_n_ctrl_encode_fps < FPSDistancia) {
                                b_escape_frame = true;
                            } else {
                                m_n_ctrl_encode_fps = System.currentTimeMillis();
                            }
                            if (!b_escape_frame) {
                                mVideoEncoder.frameAvailable(mSurfaceTexture);
                            }
                        }
                    }

                    // The preview is drawn below whether or not the encoder received this frame.
                    if (mIncomingWidth > 0 && mIncomingHeight > 0) {
                        if (mIncomingSizeUpdated) {
                            mFullScreen.getProgram().setTexSize(mIncomingWidth, mIncomingHeight);
                            mIncomingSizeUpdated = false;
                        }

                        //美颜   美白   瘦脸  大眼
                        if (QhMakeUpApi.isAuthorizeSuccess() &&
                                ((m_f_meiyan_index_inner >= 0.1 && m_f_meiyan_index_inner <= 1.0f)
                                        || (m_f_white_index_inner >= 0.1 && m_f_white_index_inner <= 1.0f)
                                        || (m_f_sharp_face_index_inner >= 0.1 && m_f_sharp_face_index_inner <= 1.0f)
                                        || (m_f_big_eye_index_inner >= 0.1 && m_f_big_eye_index_inner <= 1.0f)
                                        || mNeedMirro)) {

                            // The beauty pass runs only when the makeup library is authorized and
                            // some level is in [0.1, 1.0] or encoder mirroring is on. For example,
                            // all levels at 0.05 with mirroring off fall through to the plain
                            // draw.
                            if (m_gpubeauty == null) {
                                m_gpubeauty = new HCGPUImageFilterQhSoften(mContext);
                            }

                            mSurfaceTexture.getTransformMatrix(mSTMatrix);

                            m_gpubeauty.setSoftenLevel(m_f_meiyan_index_inner);
                            m_gpubeauty.setMeibaiLevel(m_f_white_index_inner);
                            m_gpubeauty.setShouLianLevel(m_f_sharp_face_index_inner);
                            m_gpubeauty.setDayanLevel(m_f_big_eye_index_inner);

                            // Without face points, the ratio is 0.6 and the flag is 1. With
                            // points, the ratio comes from the eye landmarks scaled by the
                            // detection divisor, a result of 0 becomes 0.25, and the flag is 3.
                            float frotation = 0.6f;
                            int makeUpFlag = 1;
                            if (m_draw_eff != null && m_draw_eff.getUseFacePoint() && m_draw_eff.points != null) {
                                frotation = HCGPUImageFilterQhSoften.getEyesRatio(m_draw_eff.points, mIncomingWidth);
                                // Example: an eye ratio of 0.3 with a divisor of 2 gives 0.6.
                                frotation *= m_scale_dectect;
                                frotation = frotation == 0 ? 0.25f : frotation;
                                makeUpFlag = 3;
                            }

                            // The two calls differ only in the fifth argument and in mirrored
                            // versus normal texture coordinates.
                            if (mNeedPreviewMirro) {    //预览镜像
                                m_gpubeauty._onDraw(
                                        mTextureId,
                                        mIncomingWidth / m_scale_dectect,
                                        mIncomingHeight / m_scale_dectect,
                                        0,
                                        1,
                                        0,
                                        m_surface_width,
                                        m_surface_height,
                                        mFullScreen.GetRectDrawable().getVertexArray(),
                                        mFullScreen.GetRectDrawable().getTexMirroCoordArray(),
                                        makeUpFlag,
                                        m_draw_eff==null?null:m_draw_eff.points,
                                        mSTMatrix,
                                        frotation);
                            } else {
                                m_gpubeauty._onDraw(
                                        mTextureId,
                                        mIncomingWidth / m_scale_dectect,
                                        mIncomingHeight / m_scale_dectect,
                                        0,
                                        0,
                                        0,
                                        m_surface_width, m_surface_height,
                                        mFullScreen.GetRectDrawable().getVertexArray(),
                                        mFullScreen.GetRectDrawable().getTexCoordArray(),
                                        makeUpFlag,
                                        m_draw_eff==null?null:m_draw_eff.points,
                                        mSTMatrix,
                                        frotation);
                            }
                        } else {
                            mSurfaceTexture.getTransformMatrix(mSTMatrix);
                            // Draw the video frame. 不用美颜
                            mFullScreen.drawFrame(mTextureId, mSTMatrix, false);
                            RecorderLogger.i(TAG,"----onDrawFrame() not meiyan---- QhMakeUpApi.isAuthorizeSuccess():"+ QhMakeUpApi.isAuthorizeSuccess());
                        }

                        //截图
                        getOutputImage();

                        //美妆  确保绘制的贴纸在美颜和美白后面
                        if (m_b_use_qhface &&  QhFaceApi.isAuthorizeSuccess()) {
                            // Stickers are drawn after the beauty or plain pass so they sit on
                            // top, while the screenshot above was read before them and does not
                            // include them.
                            RecorderLogger.i(TAG,"-----QhFaceApi.isAuthorizeSuccess():"+ QhFaceApi.isAuthorizeSuccess());
                            drawFaceu();
                        }
                    }
                }
        }else {
            // Update the video texture, no filter
            RecorderLogger.i(TAG,"----ENCODE_SOFTWARE----");
            // This mode never touches the encoder here: it latches the image, draws it plainly and
            // serves screenshots.
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mSTMatrix);
            mFullScreen.drawFrame(mTextureId, mSTMatrix, false);

            //截图
            getOutputImage();
        }
    }

    /** Update resolution ratio.
     * @param inWidth the new width.
     * @param inHeight the new height.
     * @param videoEncoder Stands for the encoding class.
     */
    public synchronized void updateResolutionRatio(final int inWidth, final int inHeight, HCTextureMovieEncoder videoEncoder) {
        // Encode type 2 resizes the running encoder in place. Any other type stops and clears the
        // old encoder and installs videoEncoder, which the next hardware beauty frame starts at
        // the new size because it is not yet recording.
        RecorderLogger.i(TAG,"----updateResolutionRatio()----inWidth:" + inWidth + "----inHeight:"+inHeight);

        if (mVideoEncoder.mEncodeType == 2) {
            mVideoEncoder.updateResolution(inWidth, inHeight);
        } else{
            // Requests within 2000 ms of the last swap are ignored; the first request passes
            // because the timestamp starts at 0.
            if (System.currentTimeMillis() - updateResolutionTimeStamp < 2000) {
                return;
            }
            // onDrawFrame returns early while this static flag is true. Both methods are
            // synchronized on this renderer, so a draw of this renderer cannot run in the middle
            // of the swap.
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

    //切换人脸美妆
    public void ChangeFaceUID(String uid) {
        // Only local resources, where the type is 1, are parsed. For any other type, the cache and
        // manager are still cleared, so no sticker remains loaded.
        if (m_draw_eff == null || effectManager == null) {
            return;
        }

        m_draw_eff.clearCache();
        effectManager.clear();

        int n_ret = 0;
        if (QHVCDrawEff2.TypeOfRes(uid) == 1) {  //本地资源文件
            try {
                // Any Throwable, including errors, counts as failure and leaves the manager empty.
                n_ret = effectManager.parseLocalConfig(uid);
            } catch (Throwable e) {
                n_ret = -1;
            }

            if (n_ret != 0) {
                effectManager.clear();
            } else {
                // On success, the drawer's cache is sized to the resource's total image count.
                m_draw_eff.SetCacheNum(effectManager.GetPngTotalNum());
            }
            m_draw_eff.setUseEffMask(false);
        }
    }

    /**
     * @param filePath source file path.
     * @param playTimes the number of times the source is played.
     * @return return 0:successful; -1:failed; -4:effect drawing not set.
     */
    public int changeFaceUIDByPath(String filePath, int playTimes) {
        // -4 means no drawer. For a path that is not a local resource, n_ret stays 0 even though
        // nothing is parsed.
        if (m_draw_eff == null || effectManager == null) {
            return -4;
        }

        int n_ret = 0;
        m_draw_eff.clearCache();
        m_draw_eff.setPalyTimes(playTimes);
        effectManager.clear();
        // The path is stored before the type check, so it is set for either kind of resource.
        effectManager.setResourcePath(filePath);
        if (QHVCDrawEff2.TypeOfRes(filePath) == 1) { //本地资源文件
            try {
                n_ret = effectManager.parseLocalConfigByResourcePath(filePath);
            } catch (Throwable e) {
                n_ret = -1;
            }

            if (n_ret != 0) {
                effectManager.clear();
            } else {
                m_draw_eff.SetCacheNum(effectManager.GetPngTotalNum());
            }
            m_draw_eff.setUseEffMask(false);
        }

        RecorderLogger.i(TAG,"----changeFaceUIDByPath()----sourcePath:"+filePath+"----playTimes:"+playTimes+"---n_ret:"+ n_ret);

        return n_ret;
    }

    private void drawFaceu() {
        // Returns unless a drawer exists and has effects enabled.
        if (!(m_draw_eff != null && m_draw_eff.getUseEff()))
            return;

        PointF[] points = null;
        PointF[] points_dup = null;
        int face_det_width = 0;
        int face_det_height = 0;

        if (m_draw_eff.stack_faces.size() > 0) {
            // peek reads the most recently pushed face without removing it. Copying into new
            // PointF objects keeps later writes to the shared points out of this draw.
            points = m_draw_eff.stack_faces.peek();

            //复制到绘制线程
            points_dup = new PointF[points.length];
            for (int i = 0; i < points.length; i++) {
                points_dup[i] = new PointF();
                points_dup[i].x = points[i].x;
                points_dup[i].y = points[i].y;
            }
            // Detection size, e.g. 1280x720 with a divisor of 2 gives 640x360.
            face_det_width = mIncomingWidth / m_scale_dectect;
            face_det_height = mIncomingHeight / m_scale_dectect;
        }
        // With no face on the stack, nothing is drawn for this frame.
        if (points_dup!=null&&points_dup.length > 0) {
            m_draw_eff.drawEffect(points_dup, face_det_width, face_det_height,
                    mIncomingWidth, mIncomingHeight, mDisplayProjectionMatrix,
                    m_scale_dectect, m_scale_dectect,
                    effectManager, mTextureProgram, mRect, false, mNeedPreviewMirro, m_b_use_qhface);
        }
    }

    /**
     * Set from any thread by setNeedCapture and cleared on the GL thread after a readback; several
     * requests before a readback produce one image.
     */
    private AtomicBoolean mNeedCapture = new AtomicBoolean(false);
    /**
     * RGBA buffer reused between captures and reallocated only when the surface size changes; at 4
     * bytes per pixel, 720x1280 needs 3,686,400 bytes.
     */
    byte[] buffer = null;

    /**
     * screenshots.
     */
    public void setNeedCapture() {
        mNeedCapture.set(true);
    }

    /**
     * screenshots.
     */
    public void getOutputImage() {
        if (mNeedCapture.get()) {
            //两次截图间隔至少0.8秒
            if (System.currentTimeMillis() - savePicTimeStamp <= 800) {
                // Within 800 ms of the last capture the request stays pending and is retried on a
                // later frame, because the flag is not cleared on this return.
                return;
            }
            savePicTimeStamp = System.currentTimeMillis();
            if (buffer == null || buffer.length != m_surface_width * m_surface_height * 4) {
                buffer = new byte[m_surface_width * m_surface_height * 4];
            }

            // The ByteBuffer wraps the reused array, so the callback receives these bytes.
            // glReadPixels fills it from the bottom-left corner of the current framebuffer, so
            // rows run bottom-up.
            final ByteBuffer buf = ByteBuffer.wrap(buffer);
            //读取rgba图像
            GLES20.glReadPixels(0, 0, m_surface_width, m_surface_height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
            // The callback is looked up through the encoder's publish object on each capture.
            final RecorderOutputImageCallBack recorderOutputImageCallBack = mVideoEncoder.getPublish().getRecorderOutputImageCallBack();
            // Recreates the pool after notifyPausing has shut it down and set it to null.
            if (savePicThreadPool == null) {
                savePicThreadPool = Executors.newSingleThreadExecutor();
            }
            if (recorderOutputImageCallBack != null && savePicThreadPool != null) {
                savePicThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the single worker thread, so callbacks arrive one at a time and
                        // in capture order.
                        recorderOutputImageCallBack.onOutputImage(buf.array(), 1, m_surface_width, m_surface_height);

                        RecorderLogger.i(TAG,"----getOutputImage()----m_surface_width:"+m_surface_width+"----m_surface_height:"+m_surface_height);
                    }
                });
            }
            // Cleared even when no callback is registered, so such a capture is discarded.
            mNeedCapture.set(false);
        }
    }

    //编码类型为 2 时使用的外部纹理
    public int mH265TextureId;
    /**
     * Set only in onSurfaceCreated when the encode type is 2, then sized and handed to the encoder
     * when it starts.
     */
    public SurfaceTexture mH265SurfaceTexture;
    public HCFullFrameRect mH265FullScreen;

    public boolean enableVideo = true;
}
