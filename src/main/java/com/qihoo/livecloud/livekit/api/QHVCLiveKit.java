/*
 * Runs a live-streaming session on Android. One shared instance connects a camera, a GLSurfaceView
 * renderer and a recorder that encodes video and publishes it to an RTMP address, an MP4 file or
 * both. Callers set the address, channel, encode method, orientation and preview view, then call
 * prepare(), which builds the recorder config and session and opens the camera. startPreview()
 * installs the renderer, whose surface-created callback starts camera preview and a timer that
 * paces rendering. In hardware mode, preview frames go through a one-slot queue to a
 * face-detection thread, which writes landmark points into the shared effect object; release()
 * tears all of this down and clears the singleton.
 */
package com.qihoo.livecloud.livekit.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.TextUtils;

import com.bralefen.jni.LibYuv;
import com.qihoo.faceapi.IQhFaceAuthorizeCallback;
import com.qihoo.faceapi.QhFaceApi;
import com.qihoo.faceapi.util.QhFaceInfo;
import com.qihoo.livecloud.LiveCloudRecorder;
import com.qihoo.livecloud.faceu.QHVCDrawEff2;
import com.qihoo.livecloud.hc.HCCameraSurfaceRenderer;
import com.qihoo.livecloud.hc.HCTextureMovieEncoder;
import com.qihoo.livecloud.livekit.camera.CameraHelper;
import com.qihoo.livecloud.recorder.callback.RecorderCallBack;
import com.qihoo.livecloud.recorder.callback.RecorderOutputImageCallBack;
import com.qihoo.livecloud.recorder.logUtil.RecorderLogger;
import com.qihoo.livecloud.recorder.setting.MediaSettings;
import com.qihoo.livecloud.recorder.setting.PublishSettings;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.tools.Accelerometer;
import com.qihoo.livecloud.tools.LiveCloudConfig;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.makeup.gpu.IQhMakeUpAuthorizeCallback;
import com.qihoo.makeup.gpu.QhMakeUpApi;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Kept as a process-wide singleton, but with a protected constructor and protected fields so a
 * subclass can set isAdvance, the settings objects and the callback wrapper before prepare() runs.
 */
public class QHVCLiveKit {

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built object; release()
     * sets it back to null so the next getInstance builds a fresh instance.
     */
    private static volatile QHVCLiveKit mInstance;
    /**
     * Set once by the static block from the device model and read by setCameraFocusMode, where
     * true makes auto focus win over continuous-video focus.
     */
    public static boolean bAutoFocus = false;
    /**
     * A single worker thread, so pausePreview, pausePublish, resumePreview and resumePublish run
     * one at a time in the order they were called; release() shuts it down and waits for queued
     * tasks.
     */
    private ExecutorService workThreadPoolExecutor;//工作线程池
    protected Context mContext;//应用上下文
    protected LiveCloudRecorder mLiveCloudRecorder;//推流工具类
    private QHVCOutputImageCallBack mOutputImageCallBack;//外抛图像数据回调
    private MediaSettings mediaSetting; //参数
    /**
     * Default of 600 × 1024; transformMediaSettings copies it into MediaSettings, so setBitrate
     * only has an effect if it is called before prepare().
     */
    protected int avgBitrate = 614400;//码率
    protected String rtmpPushAddr;//推流地址
    private Camera mCamera;//相机
    private List<Camera.Size> mCameraSizes = null;//相机支持的尺寸
    private CameraHelper mCameraHelper;  //相机辅助类
    /**
     * Stops releaseCamere from running again while a release is already in progress, for example
     * when resetCamera and pausePreview overlap.
     */
    private AtomicBoolean releasingCamera = new AtomicBoolean(false);//是否正在释放相机
    /**
     * Front camera by default; switchCameraFacing toggles it, and resetCamera changes any value
     * other than front into back.
     */
    private int mCurrentCameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;//相机类型
    /**
     * Stays null until the renderer reports onSurfaceCreated; resetCamera only attaches and starts
     * preview once this is set, and otherwise the callback starts it later.
     */
    private SurfaceTexture mCurrentSurfacetexure;//surfaceTexture
    protected HCCameraSurfaceRenderer mHCCameraSurfaceRenderer; //美颜相关类
    protected HCTextureMovieEncoder mTextureMovieEncoder;//硬件编码器
    protected RecorderCallBack mRecorderCallBack;
    protected String mStateSessionId;//推流Sessionid
    protected String mChannelId;//渠道号
    /**
     * Set by startPreview and cleared by pausePreview; it stops a second renderer from being
     * created and decides whether setEnableVideo and setEnableAudio act on the live devices.
     */
    private boolean isStartRecord = false;
    private boolean enableVideo = true;//是否开启视频
    private boolean enableAudio = true;//是否开启音频
    /**
     * Compared with ENCODE_SOFTWARE and ENCODE_HARDWARE throughout; it picks between recorder-side
     * encoding of camera frames and the GL texture encoder.
     */
    protected int mEncodeMethod;  //编码方式
    /**
     * 1 for H.264 and 2 for HEVC, taken from the media settings in prepare() and passed to
     * HCTextureMovieEncoder; any other codec keeps the previous value, which starts at 0.
     */
    private int mEncodeType;  //编码类型
    protected QHVCMediaSettings mQHVCMediaSettings;
    protected QHVCPublishSettings mQHVCPublishSettings;
    protected QHVCRecorderCallBack mQHVCRecorderCallBack;
    private boolean isVideoEncodeMirro;//是否镜像
    private boolean mPreviewMirro;  //是否需要预览镜像
    /**
     * One of the HardEncoderSize constants; getHardEncodeSize turns it into hardEncodeSizeWidth
     * and hardEncodeSizeHeight, and the renderer receives it as the encoder quality.
     */
    private int mHardEncodeSize; //硬件编码尺寸
    /**
     * True while resetCamera is running; a second call made in that window returns without doing
     * anything, so fast camera switches cannot overlap.
     */
    private boolean changeCameraLock;
    /**
     * 1 means portrait. Some checks test for 1 and treat every other value as landscape, while
     * resetCamera and catchPoints test for 2, so values other than 1 and 2 behave inconsistently.
     */
    private int orientation = 1;//方向
    /**
     * The preview is stored in screen terms (720x1280 in portrait); the camera is always given the
     * long side as width, so it is opened at 1280x720 in both orientations.
     */
    private int previewWidth = 720;//预览宽
    private int previewHeight = 1280;//预览高
    /**
     * Defaults used when no hardware size constant matches; in hardware mode these also become the
     * source and codec size in transformMediaSettings.
     */
    protected int hardEncodeSizeWidth = 360;//硬件编码宽
    protected int hardEncodeSizeHeight = 640;//硬件编码高
    /**
     * When false, prepare() replaces both settings objects with builder defaults and installs the
     * callback wrapper itself; a subclass that sets it to true supplies them instead.
     */
    protected boolean isAdvance = false;//推流选项
    private Timer mFPSTimer;//FPS定时器
    private TimerTask mFPSTimerTask;//FPS定时任务
    /**
     * Stored only; it reaches the recorder through setAutoAdjustState inside prepare(), so it must
     * be set before that call.
     */
    private int openAutoAdjust; //普通的动态码率
    /**
     * Built once by getConfig and returned unchanged afterwards, so later changes to the channel
     * or push address do not reach it until release() clears it.
     */
    protected LiveCloudConfig config;//SDK配置文件
    private int mDirection;
    private static String TAG = QHVCLiveKit.class.getSimpleName();

    /**
     * Shared by the renderer, the hardware encoder and the face thread; catchPoints writes
     * stack_faces and points into it from the detection thread while the renderer reads it.
     */
    protected QHVCDrawEff2 m_draw_eff = new QHVCDrawEff2(); // 贴纸参数
    protected GLSurfaceView mGlSurfaceView; // glsurfacView

    // 判断选择什么引擎
    private boolean m_b_use_qhfacedetected = true;

    /**
     * Obtained lazily from m_draw_eff on the first frame that needs detection, and used only on
     * the face-detection thread.
     */
    private QHVCDrawEff2.QhTracker m_qh_tracker = null;

    // 帧计数
    private long n_frame_ctrl = 0;

    /**
     * Incremented for each detection task submitted and decremented when that task polls the
     * queue, so it counts tasks that have not yet started.
     */
    private AtomicInteger m_thread_exec_counter = new AtomicInteger(0); // 队列计数器
    private byte[] data_inner; // 人脸识别用
    /**
     * Capacity one: at most one frame waits for detection, and catchPoints replaces a waiting
     * frame with the newest one instead of building a backlog.
     */
    private ArrayBlockingQueue<byte[]> m_yuv_buff = new ArrayBlockingQueue<byte[]>(1); // 人脸识别队列
    /**
     * A single thread, so scaling and detection run one after another on a shared scratch buffer;
     * release() interrupts it with shutdownNow and drops the reference.
     */
    private ExecutorService face_dectect_thread_exec = Executors.newSingleThreadExecutor(); // 人脸检测线程

    /**
     * Divisor applied to each preview side before detection: 1280x720 becomes 160x90, which cuts
     * the work per frame by a factor of 64.
     */
    private final int m_n_face_detected_scale = 8;
    /**
     * Scaled 4:2:0 buffer, created once: 720 / 8 * 1280 / 8 * 3 / 2 gives 21600 bytes, which is
     * 160 × 90 luma bytes plus half as many again for chroma.
     */
    private byte[] data_rotate_scale = null;
    private int mFaceURotate = 1;
    private QhFaceInfo[] mInfos = null;

    private Accelerometer acc;

    private Object lockFace = new Object();
    private PointF[] mPointTmp = null;
    /**
     * Ninety-five reusable points that hold the latest face landmarks before they are flattened
     * into m_draw_eff.points.
     */
    private PointF[] mPointFace = null;//人脸关键点
    private Activity mCurrentActivty; //当前responsible的Activity
    private static final String VERSION = "2.0.3.18041001"; //sdk版本号

    /**
     * Runs once per singleton. It initializes the recorder's native side before anything else and
     * creates the worker executor that the pause and resume methods need.
     */
    protected QHVCLiveKit(Context context) {
        mContext = context;
        //初始化rtmplive
        LiveCloudRecorder.init();
        if(workThreadPoolExecutor == null){
            workThreadPoolExecutor = Executors.newSingleThreadExecutor();
        }
        RecorderLogger.i(TAG, "LiveCloud--------QHVCLiveKit-----QHVCLiveKit()-----");
    }

    /**
     * 获取QHVCLiveKit实例
     *
     * @param context
     * @return
     */
    public static QHVCLiveKit getInstance(Context context) {
        // The context passed on the first call is the one kept; later calls return the existing
        // instance and ignore their context until release() clears the singleton.
        RecorderLogger.i(TAG, "LiveCloud--------QHVCLiveKit-----getInstance()-----");
        if (mInstance == null) {
            synchronized (QHVCLiveKit.class) {
                if (mInstance == null) {
                    mInstance = new QHVCLiveKit(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * 初始化美颜so库
     *
     * @param context 上下文
     * @param akString ak
     * @param timeStamp 时间戳
     * @param random 随机数
     * @param token token
     * @param mQHVCBeautyInitCallBack 初始化结果回调
     */
    public static void initBeautyLibs(Context context, String akString, String timeStamp, String random, String token, final QHVCBeautyInitCallBack mQHVCBeautyInitCallBack) {
        // Static, so it can run before getInstance. Authorization finishes asynchronously in the
        // callback, and prepare() only logs whether it succeeded.
        RecorderLogger.i(TAG, "LiveCloud-----initBeautyLibs()----------");

        IQhMakeUpAuthorizeCallback mIQhMakeUpApiCallback = new IQhMakeUpAuthorizeCallback() {
            @Override
            public void onMakeUpAuthorizeCallback(int i) {
                RecorderLogger.i(TAG, "LiveCloud-----initBeautyLibs():onMakeUpAuthentCallback----------i:" + i);
                // A non-zero code turns off the renderer-wide beauty flag; the caller's callback
                // receives the raw code whether the result is success or failure.
                if (i != 0) {
                    HCCameraSurfaceRenderer.initBeautyLibary_OK = false;
                }
                //返回初始化结果
                mQHVCBeautyInitCallBack.onCallback(i);
            }
        };
        QhMakeUpApi.authorize(context, mIQhMakeUpApiCallback, akString, timeStamp, random, token);
    }

    /**
     * 初始化人脸识别so库
     * @param context 上下文
     * @param akString ak
     * @param timeStamp 时间戳
     * @param random 随机数
     * @param token token
     * @param mQHVCFaceUInitCallBack 初始化结果回调
     */
    public static void initFaceULibs(Context context, String akString, String timeStamp, String random, String token, final QHVCFaceUInitCallBack mQHVCFaceUInitCallBack) {
        // Works like initBeautyLibs but for the face library; prepare() checks the result only for
        // logging.
        RecorderLogger.i(TAG, "LiveCloud-----initFaceULibs()----------");
        IQhFaceAuthorizeCallback mIQhFaceApiCallback = new IQhFaceAuthorizeCallback() {
            @Override
            public void onFaceAuthorizeCallback(int i) {
                RecorderLogger.i(TAG, "LiveCloud-----initFaceULibs():onAuthentCallback----------i:" + i);
                if (i != 0) {
                    // A non-zero code turns off the renderer-wide face-library flag before the
                    // caller's callback receives the code.
                    HCCameraSurfaceRenderer.initFaceULibaru_OK = false;
                }
                mQHVCFaceUInitCallBack.onCallback(i);

            }
        };
        QhFaceApi.qhFaceAuthorize(context, mIQhFaceApiCallback, akString, timeStamp, random, token);
    }

    /**
     * 设置推流地址，重新设置推流地址需要在出事化后重新设置
     * @param rtmpPushAddr 推流地址
     */
    public void setRtmpPushAddr(String rtmpPushAddr) {
        // Read in prepare() twice: by transformPublishSettings for the session, and by getConfig,
        // which uses it only when the config is built for the first time.
        this.rtmpPushAddr = rtmpPushAddr;
        RecorderLogger.i(TAG, "LiveCloud--------QHVCLiveKit-----setRtmpPushAddr()-----rtmpPushAddr:" + rtmpPushAddr);
    }

    /**
     * 设置渠道
     * @param channelId 渠道映射字符串
     */
    public void setChannelId(String channelId) {
        this.mChannelId = channelId;
        RecorderLogger.i(TAG, "LiveCloud--------QHVCLiveKit-----setChannelId()-----mChannelId:" + mChannelId);
    }

    /**
     * 设置预览显示界面
     * @param glSurfaceView
     */
    public void setDisplayPreview(QHVCSurfaceView glSurfaceView) {
        RecorderLogger.i(TAG, "LiveCloud--------QHVCLiveKit-----setDisplayPreview()");
        // Must be called before startPreview; resetCamera returns early while this view is null,
        // and the GL version has to be set before setRenderer is called in initSurfaceRenderer.
        this.mGlSurfaceView = glSurfaceView;
        //目前使用OpenGl2.0
        this.mGlSurfaceView.setEGLContextClientVersion(2);
    }

    /**
     * 回调函数收集推流推流状态信息、错误信息
     * @param mQHVCRecorderCallBack
     */
    public void setStateCallback(QHVCRecorderCallBack mQHVCRecorderCallBack) {
        RecorderLogger.i(TAG, "LiveCloud--------QHVCLiveKit-----setStateCallback()");
        // Used directly for camera errors and wrapped by initRecorderCallBack for recorder events,
        // so it must be set before prepare().
        this.mQHVCRecorderCallBack = mQHVCRecorderCallBack;
    }

    /**
     * 设置是否采用硬件编码，具体含义在常量类
     * @param encodeMethod 1,2
     */
    public void setEncodeMethod(int encodeMethod) {
        RecorderLogger.i(TAG, "LiveCloud--------QHVCLiveKit-----setEncodeMethod()----mEncodeMethod:" + encodeMethod);
        // Read by prepare(), initCamera, initSurfaceRenderer and the pause and resume paths, so
        // changing it after prepare() leaves those parts out of step.
        this.mEncodeMethod = encodeMethod;
    }

    /**
     * 设置硬件编码尺寸，硬件编码某些机型不能开启。具体尺寸选项见常量说明
     * @param encodeSize
     */
    public void setHardEncodeSize(int encodeSize) {
        RecorderLogger.i(TAG, "LiveCloud--------QHVCLiveKit-----setHardEncodeSize()----encodeSize:" + encodeSize);
        // Stored only; prepare() resolves it to pixel sizes, and only in hardware mode.
        this.mHardEncodeSize = encodeSize;
    }

    /**
     * Maps the size constant to width and height, swapping them unless orientation is 1; for
     * example ENCODER_720X1280 in landscape gives 1280x720. The square sizes ignore orientation,
     * and an unknown value keeps the previous dimensions.
     */
    private void getHardEncodeSize() {
        switch (mHardEncodeSize) {
            case QHVCConstants.HardEncoderSize.ENCODER_360X640:
                if (orientation == 1) {
                    hardEncodeSizeWidth = 360;
                    hardEncodeSizeHeight = 640;
                } else {
                    hardEncodeSizeWidth = 640;
                    hardEncodeSizeHeight = 360;
                }
                break;
            case QHVCConstants.HardEncoderSize.ENCODER_720X1280:
                if (orientation == 1) {
                    hardEncodeSizeWidth = 720;
                    hardEncodeSizeHeight = 1280;
                } else {
                    hardEncodeSizeWidth = 1280;
                    hardEncodeSizeHeight = 720;
                }
                break;
            case QHVCConstants.HardEncoderSize.ENCODER_1080X1920:
                if (orientation == 1) {
                    hardEncodeSizeWidth = 1080;
                    hardEncodeSizeHeight = 1920;
                } else {
                    hardEncodeSizeWidth = 1920;
                    hardEncodeSizeHeight = 1080;
                }
                break;
            case QHVCConstants.HardEncoderSize.ENCODER_360X360:
                hardEncodeSizeWidth = 360;
                hardEncodeSizeHeight = 360;
                break;
            case QHVCConstants.HardEncoderSize.ENCODER_480X480:
                hardEncodeSizeWidth = 480;
                hardEncodeSizeHeight = 480;
                break;
            case QHVCConstants.HardEncoderSize.ENCODER_720X720:
                hardEncodeSizeWidth = 720;
                hardEncodeSizeHeight = 720;
                break;
            case QHVCConstants.HardEncoderSize.ENCODER_480X854:
                if (orientation == 1) {
                    hardEncodeSizeWidth = 480;
                    hardEncodeSizeHeight = 854;
                } else {
                    hardEncodeSizeWidth = 854;
                    hardEncodeSizeHeight = 480;
                }
                break;
            case QHVCConstants.HardEncoderSize.ENCODER_640X1136:
                if (orientation == 1) {
                    hardEncodeSizeWidth = 640;
                    hardEncodeSizeHeight = 1136;
                } else {
                    hardEncodeSizeWidth = 1136;
                    hardEncodeSizeHeight = 640;
                }
                break;
        }
        RecorderLogger.i(TAG, "LiveCloud--------QHVCLiveKit-----getHardEncodeSize()----hardEncodeSizeWidth:" + hardEncodeSizeWidth + "----hardEncodeSizeHeight:" + hardEncodeSizeHeight);
    }

    /**
     * 设置当前responsible的Activity 的方向，以及Activity
     * @param orientation 方向
     * @param currentActivty 当前responsible的Activity
     */
    public void setOrientation(int orientation, Activity currentActivty) {
        // Any value other than 1 selects a 1280x720 landscape preview. The activity is kept for
        // getCameraDisplayOrientation in transformMediaSettings, so this must be called before
        // prepare() in software mode.
        this.orientation = orientation;
        if (orientation == 1) {
            previewHeight = 1280;
            previewWidth = 720;
        } else {
            previewHeight = 720;
            previewWidth = 1280;
        }
        this.mCurrentActivty = currentActivty;
        RecorderLogger.i(TAG, "LiveCloud--------QHVCLiveKit-----setOrientation():" + orientation + "-----previewHeight:" + previewHeight + "-------previewWidth:" + previewWidth);
    }

    /**
     * 进行各种初始化
     * @return
     */
    public int prepare() {
        // The authorization results are only logged; prepare() goes ahead whether or not the face
        // and makeup libraries are authorized.
        boolean isFaceSuccess = QhFaceApi.isAuthorizeSuccess();
        boolean isMakeUpSuccess = QhMakeUpApi.isAuthorizeSuccess();
        RecorderLogger.i(TAG, "LiveCloud-----QHVCLiveKit----prepare()--------isFaceSuccess:" + isFaceSuccess + "-----isMakeUpSuccess:" + isMakeUpSuccess);
        RecorderLogger.i(TAG, "LiveCloud-----QHVCLiveKit----prepare()----------");
        QHVCSdkConfig qhvcSdkConfig = QHVCSdk.getInstance().getConfig();
        // A new session id for each prepare(): the MD5 of the current time in milliseconds joined
        // with a random int. It is used in the config and in the publish settings.
        mStateSessionId = MD5.encryptMD5(String.valueOf(System.currentTimeMillis()) + String.valueOf(new Random().nextInt()));
        //根据公共库生成推流器
        mLiveCloudRecorder = LiveCloudRecorder.staticCreate(mContext, false);//第二个参数false         代表关闭内部自带的AudioRecord。外部抛
        // Must run before initCamera, because transformMediaSettings reads the hardware sizes when
        // building the media settings.
        if (mEncodeMethod == QHVCConstants.RecorderConstants.ENCODE_HARDWARE) {//如果使用了硬编码，获得硬编码的分辨率。
            getHardEncodeSize();
        }
        // Replaces any settings set earlier with builder defaults and installs the wrapper around
        // the user's state callback; the schedule callback is left out.
        if (!isAdvance) {//不是高级选项。
            mQHVCMediaSettings = new QHVCMediaSettings.Builder().build();
            mQHVCPublishSettings = new QHVCPublishSettings.Builder().build();
            mLiveCloudRecorder.setCallBack(initRecorderCallBack(mQHVCRecorderCallBack, null));
        }
        // getConfig returns the cached config if one exists, so the session id and address built
        // here only reach it on the first prepare() after construction or release.
        mLiveCloudRecorder.setConfig(getConfig(mChannelId, qhvcSdkConfig, mStateSessionId, rtmpPushAddr));//设置SDK中的config文件
        // Covers the advanced path where a subclass did not provide settings.
        if (mQHVCMediaSettings == null) {
            mQHVCMediaSettings = new QHVCMediaSettings.Builder().build();
        }
        if (mQHVCPublishSettings == null) {
            mQHVCPublishSettings = new QHVCPublishSettings.Builder().build();
        }
        if (mQHVCMediaSettings.getOutputVideoFormat() == QHVCMediaSettings.EVideoCodecID.V_CODEC_ID_H264) {
            mEncodeType = 1;
        } else if (mQHVCMediaSettings.getOutputVideoFormat() == QHVCMediaSettings.EVideoCodecID.V_CODEC_ID_HEVC) {
            mEncodeType = 2;
        }

        // The session is created before initCamera, because initCamera hands the camera and media
        // settings to this recorder; the returned id is passed back to the caller.
        int sessionId = mLiveCloudRecorder.createSession(transformPublishSettings());//设置推流设置，并且创建Session
        mLiveCloudRecorder.setAutoAdjustState(openAutoAdjust);//动态码率调节
        // Opens the camera and sends the media settings; the output image callback is attached
        // only after that.
        initCamera();//初始化相机。
        initOutputImageCallback();//初始化外部图片回调
        return sessionId;
    }

    /**
     * 开始预览
     */
    public void startPreview() {
        // Only the first call after construction or pausePreview builds a renderer. Preview itself
        // starts when the renderer reports onSurfaceCreated, not here.
        RecorderLogger.i(TAG, "LiveCloud-----QHVCLiveKit----startPreview()----------");
        if (!isStartRecord){
            initSurfaceRenderer();
        }
        isStartRecord = true;
    }

    /**
     * 开始推流
     */
    public void startPublish() {
        RecorderLogger.i(TAG, "LiveCloud-----QHVCLiveKit----startPublish()----------");
        // In hardware mode the texture encoder was created paused in initSurfaceRenderer, so
        // publishing needs both the recorder start and resumeEncoder.
        if (mLiveCloudRecorder != null) {
            mLiveCloudRecorder.start();
        }
        if (mEncodeMethod == QHVCConstants.RecorderConstants.ENCODE_HARDWARE) {
            if (enableVideo && mTextureMovieEncoder != null) {
                mTextureMovieEncoder.resumeEncoder();
            }
        }
    }

    /**
     * 暂停预览
     */
    public void pausePreview() {
        // Runs on the worker thread. Releasing the camera and clearing isStartRecord means the
        // next startPreview builds a new renderer.
        if (workThreadPoolExecutor != null) {
            workThreadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (mLiveCloudRecorder != null) {
                        RecorderLogger.i(TAG,"LiveCloud-----QHVCLiveKit-------pausePreview()----------");
                        releaseCamere();
                        isStartRecord = false;
                    }
                }
            });
        }
    }

    /**
     *  暂停推流
     */
    public void pausePublish() {
        // Pauses audio, then video capture (software) or the texture encoder (hardware), then the
        // network side, and finally marks the play state as paused so isPublishState reports
        // false.
        if (workThreadPoolExecutor != null) {
            workThreadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (mLiveCloudRecorder != null) {
                        RecorderLogger.i(TAG,"LiveCloud-----QHVCLiveKit-------pausePublish----------");
                        mLiveCloudRecorder.pauseAudioRecord();
                        if (mEncodeMethod == QHVCConstants.RecorderConstants.ENCODE_SOFTWARE) {
                            mLiveCloudRecorder.pauseVideoRecord();
                        } else {
                            if (mTextureMovieEncoder != null){
                                mTextureMovieEncoder.pauseEncoder();
                            }
                        }
                        mLiveCloudRecorder.pausePublish();
                        mLiveCloudRecorder.setPlayState(LiveCloudRecorder.PLAY_LIVE_PAUSE);
                    }
                }
            });
        }
    }


    /**
     * 重新开始预览
     */
    public void resumePreview() {
        // Reopens the camera through resetCamera; in software mode the recorder is then given the
        // new Camera object, because the previous one was released.
        if (workThreadPoolExecutor != null) {
            workThreadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    RecorderLogger.i(TAG,"LiveCloud-----QHVCLiveKit-------resumePreview----------");
                    if (mLiveCloudRecorder != null && enableVideo) {
                        resetCamera();
                        if (mEncodeMethod == QHVCConstants.RecorderConstants.ENCODE_SOFTWARE) {
                            mLiveCloudRecorder.resumeVideoRecord(mCamera);
                        }
                    }
                }
            });
        }
    }

    /**
     * 重新开始推流
     */
    public void resumePublish() {
        // Sets the play state back to connected first, then restarts only the streams the caller
        // left enabled, and resumes the network side last.
        if (workThreadPoolExecutor != null) {
            workThreadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (mLiveCloudRecorder != null) {
                        RecorderLogger.i(TAG,"LiveCloud-----QHVCLiveKit-------resumePublish----------" + "enableVideo:"+enableVideo + "---enableAudio:"+enableAudio + "----mEncodeMethod:" + mEncodeMethod);
                        mLiveCloudRecorder.setPlayState(LiveCloudRecorder.PLAY_STREAM_CONNECT);
                        if (enableAudio) {
                            mLiveCloudRecorder.resumeAudioRecord();
                        }
                        if (mEncodeMethod == QHVCConstants.RecorderConstants.ENCODE_SOFTWARE) {
                            //重新开始打开视频发送器
                            if (enableVideo) {
                                mLiveCloudRecorder.resumeVideoTransport();
                            }
                        } else {
                            //重新开始硬件编码
                            if (enableVideo && mTextureMovieEncoder != null) {
                                mTextureMovieEncoder.resumeEncoder();
                            }
                        }
                        mLiveCloudRecorder.resumePublish();
                    }
                }
            });
        }
    }

    /**
     *停止推流
     */
    public void stop() {
        RecorderLogger.i(TAG,"LiveCloud-----QHVCLiveKit-------stop()----------");
        if (mLiveCloudRecorder != null) {
            // Calls the recorder's stop with argument 0; release() makes the same call before
            // releasing the recorder.
            mLiveCloudRecorder.stop(0);
        }
    }

    /**
     * 是否处于推流状态
     * @return
     */
    public boolean isPublishState() {
        RecorderLogger.i(TAG,"LiveCloud-----isPublishState()----------");
        if (mLiveCloudRecorder != null) {
            // True only while the recorder reports the connected play state, which resumePublish
            // sets and pausePublish clears.
            return mLiveCloudRecorder.getPlayState() == LiveCloudRecorder.PLAY_STREAM_CONNECT;
        } else {
            return false;
        }
    }

    /**
     *资源清理、停止推流、停止预览
     */
    public void release() {
        // Order matters: camera and timer go first so no new frames or render requests arrive,
        // then the detection thread, the recorder, GL cleanup and the encoder, and the singleton
        // is cleared last.
        RecorderLogger.i(TAG,"LiveCloud-----release()----------");
        releaseCamere();
        unInitTimer();
        if (acc != null) {
            acc.stop();
            acc = null;
        }
        mCameraHelper = null;
        if (face_dectect_thread_exec != null) {
            face_dectect_thread_exec.shutdownNow();
            face_dectect_thread_exec = null;
        }
        if (mLiveCloudRecorder != null) {
            mLiveCloudRecorder.stop(0);
            mLiveCloudRecorder.release();
        }
        // notifyPausing is queued rather than called directly because GL cleanup has to run on the
        // GLSurfaceView's render thread.
        if (mGlSurfaceView != null && mHCCameraSurfaceRenderer != null) {
            mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Tell the renderer that it's about to be paused so it can clean up.
                    if (mHCCameraSurfaceRenderer != null) {
                        mHCCameraSurfaceRenderer.notifyPausing();
                    }
                }
            });
        }
        if (mTextureMovieEncoder != null) {
            mTextureMovieEncoder.stopRecording();
            mTextureMovieEncoder.clear();
        }
        mRecorderCallBack = null;
        // Waits with no practical time limit until queued pause and resume tasks have finished, so
        // none of them runs against the torn-down state afterwards.
        if(workThreadPoolExecutor != null){
            workThreadPoolExecutor.shutdown();
            try {
                workThreadPoolExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
            } catch(Exception e){
                e.printStackTrace();
            }
            workThreadPoolExecutor = null;
        }
        config = null;
        // After this, getInstance builds a new object; fields of the released instance are not
        // reused.
        mInstance = null;
    }

    /**
     * Only wires up the callback if one was set before prepare(); setting it later has no effect
     * until prepare() runs again.
     */
    private void initOutputImageCallback() {
        if (null != mLiveCloudRecorder && null != mOutputImageCallBack) {
            RecorderOutputImageCallBack mRecorderOutputImageCallBack = new RecorderOutputImageCallBack() {
                @Override
                public void onOutputImage(byte[] data, int type, int width, int height) {
                    mOutputImageCallBack.onOutputImage(data, type, width, height);
                }
            };
            mLiveCloudRecorder.setRecorderOutputImageCallBack(mRecorderOutputImageCallBack);
        }
    }

    /**
     *获取当前外抛图片数据
     */
    public void getOutputImage() {
        if (mHCCameraSurfaceRenderer != null) {
            RecorderLogger.i(TAG,"LiveCloud-----getOutputImage()----------");
            // Only flags a capture request; the renderer produces the image later and hands it to
            // the recorder, which passes it to the output image callback.
            mHCCameraSurfaceRenderer.setNeedCapture();
        }
    }

    /**
     * 设置是否开启摄像头
     * @param b
     */
    public void setEnableVideo(boolean b) {
        // Only opens or closes the camera while a preview is active and the value actually
        // changes; otherwise it just stores the flag for the resume paths.
        if (isStartRecord && enableVideo != b) {
            RecorderLogger.i(TAG,"LiveCloud-----setEnableVideo()-----enableVideo:"+b);
            if (b) {
                initCamera();
            } else {
                releaseCamere();
            }
        }
        this.enableVideo = b;
    }

    /**
     * 摄像头是否开启
     * @return
     */
    public boolean isVideoEnable() {
        return enableVideo;
    }

    /**
     * 设置是否开启麦克风
     * @param enableAudio
     */
    public void setEnableAudio(boolean enableAudio) {
        // The flag is stored first so that resumePublish honours it later, even when there is no
        // live recorder to act on now.
        this.enableAudio = enableAudio;
        if (isStartRecord && mLiveCloudRecorder != null) {
            if (enableAudio) {
                mLiveCloudRecorder.resumeAudioRecord();
            } else {
                mLiveCloudRecorder.pauseAudioRecord();
            }
        }
    }

    /**
     * 麦克风是否开启
     */
    public boolean isAudioEnable() {
        return enableAudio;
    }

    /**
     * 当推流 当前码率大于阈值（私有云节点默认值阈值是900 *1024b） 执行动态码率调节
     * @param avgBitrate
     */
    public void setBitrate(int avgBitrate) {
        RecorderLogger.i(TAG,"LiveCloud-----QHVCLiveKit-----------setBitrate()----------avgBitrate:" + avgBitrate);
        // Affects only settings built after this call; it does not change the bitrate of a session
        // already prepared.
        this.avgBitrate = avgBitrate;
    }

    /**
     * 设置水印
     * @param bm 水印图片
     * @param left 水印图片左边距
     * @param top 水印图片上边距
     * @param position 水印图片位置参考常量类
     */
    public void addWaterMark(Bitmap bm, int left, int top, int position) {
        RecorderLogger.i(TAG,"LiveCloud-----QHVCLiveKit-----------addWaterMark()----------");
        // Software mode passes the position to the recorder; the hardware encoder takes only the
        // offsets, so the position is dropped there.
        if (mEncodeMethod == QHVCConstants.RecorderConstants.ENCODE_SOFTWARE) {
            if (mLiveCloudRecorder != null) {
                mLiveCloudRecorder.addWaterMark(bm, left, top, position);
            }
        } else {
            if (mTextureMovieEncoder != null) {
                mTextureMovieEncoder.addWaterMark(bm, left, top);
            }
        }
    }

    /**
     * 移除所有水印
     */
    public void removeAllWaterMark() {
        // In hardware mode this calls the encoder's clear(), the same call release() uses during
        // teardown.
        if (mEncodeMethod == QHVCConstants.RecorderConstants.ENCODE_SOFTWARE) {
            if (mLiveCloudRecorder != null) {
                RecorderLogger.i(TAG,"LiveCloud-----QHVCLiveKit-----------removeAllWaterMark()----------");
                mLiveCloudRecorder.removeAllWaterMark();
            }
        } else {
            if (mTextureMovieEncoder != null) {
                mTextureMovieEncoder.clear();
            }
        }
    }

    /**
     * 设置是否静音
     * @param mute
     */
    public void setMute(boolean mute) {
        RecorderLogger.i(TAG,"LiveCloud-----QHVCLiveKit-----------setMute()----------isMute:" +mute);
        if (mLiveCloudRecorder != null) {
            // The recorder holds the mute state; isMute reads it back from the recorder and
            // returns false when no recorder exists.
            mLiveCloudRecorder.setMute(mute);  //是否静音
        }
    }

    /**
     * 判断是否是静音模式
     * @return
     */
    public boolean isMute() {
        if (mLiveCloudRecorder != null) {
            RecorderLogger.i(TAG,"LiveCloud-----QHVCLiveKit-----------isMute()----------isMute:" + mLiveCloudRecorder.isMute());
            return mLiveCloudRecorder.isMute();
        } else {
            return false;
        }
    }

    /**
     * 设置是否自动调节码率
     * @param open
     */
    public void setAutoAdjustState(int open) {
        RecorderLogger.i(TAG,"LiveCloud-----QHVCLiveKit-----------setAutoAdjustState()----------open:" + open);
        // Stored only; it reaches the recorder in prepare().
        this.openAutoAdjust = open;//是否打开自动码率调节
    }

    /**
     * 设置前置或者后置摄像头。
     * @param cameraFacing
     */
    public void setCameraFacing(int cameraFacing) {
        RecorderLogger.i(TAG,"LiveCloud-----QHVCLiveKit-----------setCameraFacing()----------cameraFacing:" + cameraFacing);
        // Reopens the camera only on a real change. Unlike switchCameraFacing, it does not send
        // the media settings again.
        if (cameraFacing == mCurrentCameraType){
            return;
        }
        mCurrentCameraType = cameraFacing;
        resetCamera();
    }

    /**
     * 切换前置后置摄像头
     */
    public void switchCameraFacing() {
        // Toggles facing and calls initCamera, which reopens the camera and rebuilds the media
        // settings, since rotation depends on which camera is used.
        if (mCurrentCameraType == Camera.CameraInfo.CAMERA_FACING_BACK) {
            mCurrentCameraType = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            mCurrentCameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        RecorderLogger.i(TAG,"LiveCloud-----QHVCLiveKit-------switchCameraFacing()--------mCurrentCameraType:" + mCurrentCameraType);
        initCamera();
    }

    /**
     * 设置镜像
     * @param mirro
     */
    public void setMirro(boolean mirro) {
        // The flag is stored even without a renderer, but only a renderer that already exists
        // receives it; both the encode mirror and the preview mirror follow the same value.
        isVideoEncodeMirro = mirro;
        if (null != mHCCameraSurfaceRenderer) {
            RecorderLogger.i(TAG,"LiveCloud-----QHVCLiveKit-------setMirro()--------isMirro:" + mirro);
            mHCCameraSurfaceRenderer.setNeedMirro(mirro);
            mHCCameraSurfaceRenderer.setNeedPreviewMirro(mirro);
        }
    }

    /**
     * 是否镜像
     * @return
     */
    public boolean isMirro() {
        RecorderLogger.i(TAG,"LiveCloud-----QHVCLiveKit-------isMirro()--------isVideoEncodeMirro:" + isVideoEncodeMirro);
        return isVideoEncodeMirro;
    }

    /**
     * 暂时放在这
     * @param xRatio
     * @param yRatio
     */
    private void setCameraFocusing(float xRatio, float yRatio) {
    }

    /**
     * 暂时放在这
     * @param scaleFactor
     */
    private void setCameraZoom(float scaleFactor) {
    }

    /**
     * 更新编码分辨率，暂时没法实现。
     * @param encodeWidth
     * @param encodeHeight
     */
    public void updateResolution(int encodeWidth, int encodeHeight) {
    }

    /**
     * 设置外抛图片回调
     * @param mOutputImageCallBack
     */
    public void setOutputImageDataCallBack(QHVCOutputImageCallBack mOutputImageCallBack) {
        // Must be set before prepare(), which is where initOutputImageCallback connects it to the
        // recorder.
        this.mOutputImageCallBack = mOutputImageCallBack;
    }

    /**
     * 是否支持硬件编码
     * @return
     */
    public boolean isSupportHardwareCoding() {
        // Support is decided by the renderer class, the same class used for hardware encoding in
        // initSurfaceRenderer.
        RecorderLogger.i(TAG,"LiveCloud-----QHVCLiveKit-------isSupportHardwareCoding():" + (HCCameraSurfaceRenderer.isMeiyanSupported()));
        return HCCameraSurfaceRenderer.isMeiyanSupported();
    }

    /**
     * 回调函数收集推流状态信息、出错信息并且通知QHVCRecorderCallBack。Schedule回掉函数暂时不对用户暴露。
     * @param mQHVCRecorderCallBack
     * @param mQHVCScheduleCallBack
     * @return
     */
    protected RecorderCallBack initRecorderCallBack(final QHVCRecorderCallBack mQHVCRecorderCallBack, final QHVCScheduleCallBack mQHVCScheduleCallBack) {
        // The wrapper is built once and then reused, so the user callback and schedule callback
        // captured on the first call remain in use until release() clears it.
        if (mRecorderCallBack == null) {
            mRecorderCallBack = new RecorderCallBack() {

                @Override
                public void recorderState(int sessionId, int state, int extra1, String extra2) { //sessionID, eventkey, eventArg1, msg
                    // Forwards recorder state events unchanged: session id, event code, one
                    // integer argument and a message.
                    mQHVCRecorderCallBack.onState(sessionId, state, extra1, extra2);
                }

                @Override
                public void snCallback(int sessionId, String sn) {
                    //暂不公开
                }

                @Override
                public void scheduleCallback(int sessionId, int liveId, String source, String expire, String address) {
                    if (mQHVCScheduleCallBack != null) { //暂不公开
                        mQHVCScheduleCallBack.scheduleCallback(sessionId, liveId, source, expire, address);
                    }
                }

                @Override
                public void onEncodedMessage(int sessionId, int type, ByteBuffer buf, int ntype, long msgTime) {
                    mQHVCRecorderCallBack.onEncodedMessage(sessionId, type, buf, ntype, msgTime);//重新包装一次
                }
            };
        }
        return mRecorderCallBack;
    }

    /**
     * 获取当前软件版本号
     * @return
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * 获得SDK配置文件
     */
    protected LiveCloudConfig getConfig(String cid, QHVCSdkConfig qhvcConfig, String sid, String rtmpAdd) {
        // Returns the cached config untouched, so a second prepare() keeps the first session id,
        // channel and address.
        if (config != null) {
            RecorderLogger.i(TAG, "LiveCloud---------getConfig():config !=null:config:" + config.toString());
            return config;
        }
        config = new LiveCloudConfig();
        config.setCid(cid);
        config.setUid(qhvcConfig.getUserId());
        config.setVer(qhvcConfig.getAppVersion());
        config.setBid(qhvcConfig.getBusinessId());
        config.setSid(sid);
        config.setMid(qhvcConfig.getMachineId());
        config.setNet(qhvcConfig.getNetworkType());
        config.setSn(rtmpAdd);

        // Timestamp in whole seconds, stored alongside the signature.
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        String token = null;
        String signKey = "";
        // 按渠道选择签名密钥
        if (cid != null && cid.equals("live_yingshi")) {
            signKey = "SIGN_KEY_PLACEHOLDER_A";
            token = new StringBuilder().append("channel__").append(config.getCid()).append("userid__").append(config.getUid()).append("key_").append(signKey).toString();
        } else {
            signKey = "SIGN_KEY_PLACEHOLDER_B";
            token = new StringBuilder().append("channel__").append(config.getCid()).append("userid__").append(config.getUid()).append("key_").append(signKey).toString();
        }
        String utoken = MD5.encryptMD5(token);
        config.setSign(utoken);
        config.setTs(ts);
        RecorderLogger.i(TAG, "LiveCloud---------getConfig():config:" + config.toString());
        return config;
    }


    /**
     * 把设置的推流设置，赋值给内部使用类。
     * @return
     */
    protected PublishSettings transformPublishSettings() {
        // Copies retry, socket buffer and MP4 options from the public settings and adds the
        // session id made in prepare().
        PublishSettings setting = new PublishSettings();
        setting.setMax_retry(mQHVCPublishSettings.getMax_retry());
        setting.setRetry_maxTime(mQHVCPublishSettings.getRetry_max_time());
        setting.setSocketBufferSize(mQHVCPublishSettings.getSocketBufferSize());
        setting.setSid(mStateSessionId);
        setting.setMp4Optimize(mQHVCPublishSettings.getMp4Optimize());
        setting.setOnlyToFile(mQHVCPublishSettings.getOnlyToFile());
        // A value of 0 means the stream is pushed to the RTMP address; any other value records
        // only to the file and passes an empty address.
        if(mQHVCPublishSettings.getOnlyToFile() == 0){
            setting.setRtmpPushAddr(rtmpPushAddr);
        }else{
            setting.setRtmpPushAddr("");
        }
        String fielPath = mQHVCPublishSettings.getMp4FileName();
        // The file path is used only when it is non-empty, and its parent directory is created
        // first.
        if (!TextUtils.isEmpty(fielPath)) {
            checkFileExist(fielPath);
            setting.setMp4FileName(fielPath);
        }
        RecorderLogger.i(TAG, "transformPublishSettings():"+setting.toString());
        return setting;
    }

    /**
     * 检测文件所在目录是否存在，不存在则创建
     * @param fielPath
     */
    private void checkFileExist(String fielPath) {
        // Creates every missing parent directory of the MP4 path so the recorder can open the
        // file.
        File saveFile = new File(fielPath);
        if (!saveFile.getParentFile().exists()) {
            saveFile.getParentFile().mkdirs();
            RecorderLogger.i(TAG, "checkFileExist():mkdirs");
        }
    }

    /**
     * 内部对音视频参数统一管理
     * @return
     */
    protected MediaSettings transformMediaSettings() {
        // Software mode: portrait turns frames 270° for front or 90° for back and puts the long
        // codec side as height, so codec 640x360 becomes width 360, height 640. The source is
        // always the camera's 1280x720. Hardware mode uses the resolved hardware size everywhere
        // with no rotation.
        mediaSetting = new MediaSettings();
        mediaSetting.setInputVideoFormat(mQHVCMediaSettings.getInputVideoFormat());
        mediaSetting.setOutputVideoFormat(mQHVCMediaSettings.getOutputVideoFormat());
        //目前视频旋转角度只针对软压缩有效
        if (mEncodeMethod == QHVCConstants.RecorderConstants.ENCODE_SOFTWARE) {
            // Used only for the landscape front-camera rotation; it needs the activity given to
            // setOrientation.
            int mCameraOrientation = CameraHelper.getCameraDisplayOrientation(mCurrentActivty, mCurrentCameraType);
            RecorderLogger.i("LiveCloudRecorder", "-mCameraOrientation:" + mCameraOrientation + "*****");
            if (orientation == 1) {
                if (mCurrentCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mediaSetting.setRotate(270);
                } else {
                    mediaSetting.setRotate(90);
                }
                mediaSetting.setCodecHeight(Math.max(mQHVCMediaSettings.getCodecHeight(), mQHVCMediaSettings.getCodecWidth()));
                mediaSetting.setCodecWidth(Math.min(mQHVCMediaSettings.getCodecHeight(), mQHVCMediaSettings.getCodecWidth()));
            } else {
                if (mCurrentCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mediaSetting.setRotate(mCameraOrientation % 360);
                } else {
                    mediaSetting.setRotate(0);
                }
                mediaSetting.setCodecHeight(Math.min(mQHVCMediaSettings.getCodecHeight(), mQHVCMediaSettings.getCodecWidth()));
                mediaSetting.setCodecWidth(Math.max(mQHVCMediaSettings.getCodecHeight(), mQHVCMediaSettings.getCodecWidth()));
            }
            mediaSetting.setSourceWidth(Math.max(previewWidth, previewHeight));
            mediaSetting.setSourceHeight(Math.min(previewWidth, previewHeight));

        } else {
            mediaSetting.setSourceWidth(hardEncodeSizeWidth);
            mediaSetting.setSourceHeight(hardEncodeSizeHeight);
            mediaSetting.setCodecWidth(hardEncodeSizeWidth);
            mediaSetting.setCodecHeight(hardEncodeSizeHeight);
            mediaSetting.setRotate(0);  //硬编码暂不支持角度调整
        }
        mediaSetting.setCropMode(mQHVCMediaSettings.getCropMode());
        mediaSetting.setAvgBitrate(avgBitrate);
        mediaSetting.setFps(mQHVCMediaSettings.getFps());
        mediaSetting.setInputAudioFormat(mQHVCMediaSettings.getInputAudioFormat());
        mediaSetting.setOutputAudioFormat(mQHVCMediaSettings.getOutputAudioFormat());
        mediaSetting.setSampleRate(mQHVCMediaSettings.getSampleRate());
        mediaSetting.setTargetBitrate(mQHVCMediaSettings.getTargetBitrate());
        mediaSetting.setChannelConfig(mQHVCMediaSettings.getChannelConfig());
        // The IDR interval is stored as given; initSurfaceRenderer later divides it by the frame
        // rate for the hardware encoder.
        mediaSetting.setIDRInterval(mQHVCMediaSettings.getIFrameInterval());
        RecorderLogger.i(TAG, "transformMediaSettings():"+mediaSetting.toString());
        return mediaSetting;
    }

    /**
     * 初始化相机
     */
    private void initCamera() {
        // Reopens the camera and then gives it, with new media settings, to the recorder; software
        // mode turns video input off when the input format is V_CODEC_ID_NO_VIDEO, and hardware
        // mode always turns it off.
        RecorderLogger.i(TAG,"LiveCloud-----initCamera()----mEncodeMethod:" +mEncodeMethod);
        resetCamera();
        if (mEncodeMethod == QHVCConstants.RecorderConstants.ENCODE_SOFTWARE) {
            if (mQHVCMediaSettings.getInputVideoFormat() == QHVCMediaSettings.EVideoCodecID.V_CODEC_ID_NO_VIDEO) {
                mLiveCloudRecorder.setInputAndRecord(mContext, false, enableAudio, mCamera, transformMediaSettings());
            } else {
                mLiveCloudRecorder.setInputAndRecord(mContext, true, enableAudio, mCamera, transformMediaSettings());
            }
        } else {
            //硬编码
            mLiveCloudRecorder.setInputAndRecord(mContext, false, enableAudio, mCamera, transformMediaSettings());
        }
    }

    /**
     * 重新打开摄像头
     */
    private synchronized void resetCamera() {
        // Returns silently when a reset is already running or no preview view is set; in that case
        // no camera is opened.
        if (changeCameraLock || mGlSurfaceView == null) { //防止快速切换相关。
            return;
        }
        RecorderLogger.i(TAG,"LiveCloud------resetCamera()----");
        changeCameraLock = true;
        try {
            // Any open camera is released first, so the same code serves first open, facing change
            // and resume.
            if (mCamera != null) {
                releaseCamere();
            }
            if (mCamera == null) {
                if (mCameraHelper == null) {
                    mCameraHelper = new CameraHelper();
                }
                if (mCurrentCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mCamera = mCameraHelper.openFrontCamera();
                } else {
                    // Anything that is not front is treated as back, which keeps the field to one
                    // of two values.
                    mCurrentCameraType = Camera.CameraInfo.CAMERA_FACING_BACK;
                    mCamera = mCameraHelper.openBackCamera();
                }
            }
            // Reports INFO_CAMERA_OPEN_FAILED when the helper returns no camera; the finally block
            // still clears the lock.
            if (mCamera == null) {
                mQHVCRecorderCallBack.onState(-1, QHVCRecorderCallBack.INFO_CODE.INFO_CAMERA_OPEN_FAILED, 0, "打开相机失败");
                return;
            }
            Camera.Parameters parameters = mCamera.getParameters();
            // The size list is read once and cached, including across camera switches, so later
            // opens skip the query.
            if(mCameraSizes == null || mCameraSizes.size() == 0){
                List<Camera.Size> sizes = parameters
                        .getSupportedPreviewSizes();
                if (null == sizes)
                    return;

                mCameraSizes = new ArrayList<Camera.Size>();
                for (Camera.Size s : sizes) {
                    if (Logger.LOG_ENABLE)
                        Logger.e(TAG, "LiveCloud"+s.width+"===支持的size===" + s.height);
                    mCameraSizes.add(s);
                }

                if(mCameraSizes.size() == 0)
                    return;
            }
            // The requested preview must exactly match a supported size regardless of order:
            // portrait 720x1280 matches a camera size of 1280x720.
            boolean b_find_preview_size = false;

            boolean isScreenLand = orientation == 2;
            if (isScreenLand) {
                for (Camera.Size size : mCameraSizes) {
                    if (null != size && Math.max(size.width, size.height) == previewWidth
                            && Math.min(size.width, size.height) == previewHeight) {
                        b_find_preview_size = true;
                        break;
                    }
                }
            } else
                for (Camera.Size size : mCameraSizes) {
                    if (null != size && Math.max(size.width, size.height) == previewHeight
                            && Math.min(size.width, size.height) == previewWidth) {
                        b_find_preview_size = true;
                        break;
                    }
                }

            // Reports INFO_CAMERA_GET_PRE_SIZE_FAILED and releases the camera, because the fixed
            // preview size cannot be set on this camera.
            if(!b_find_preview_size){
                mQHVCRecorderCallBack.onState(-1, QHVCRecorderCallBack.INFO_CODE.INFO_CAMERA_GET_PRE_SIZE_FAILED, 0, "相机不支持的预览尺寸");
                releaseCamere();
                return;
            }
            // The focus helper applies its own parameters first; the rest are then set on the same
            // object and applied together.
            setCameraFocusMode(mCamera, parameters);
            parameters.setPreviewFormat(ImageFormat.NV21);
            // NV21 at long side by short side, which matches the frame layout catchPoints expects
            // when it scales frames.
            parameters.setPreviewSize(Math.max(previewWidth,previewHeight), Math.min(previewWidth, previewHeight));
            RecorderLogger.i(TAG, "LiveCloud------initCamera():orientation:" + orientation);
            // 0° for landscape and 90° for portrait, so the preview shows upright on a display
            // held in that orientation.
            if (orientation == 2) {
                mCamera.setDisplayOrientation(0);
            } else {
                mCamera.setDisplayOrientation(90);
            }
            mCamera.setParameters(parameters);
            try {
                // Preview starts here only if the GL surface already exists; otherwise
                // onSurfaceCreated starts it later.
                if (mCurrentSurfacetexure != null) {
                    mCamera.setPreviewTexture(mCurrentSurfacetexure);
                    setPreViewCallbackWithBuffs();
                    mCamera.startPreview();
                }
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }

        } catch (Exception e) {
            mQHVCRecorderCallBack.onState(-1, QHVCRecorderCallBack.INFO_CODE.INFO_CAMERA_OPEN_FAILED, 0, "开相出现问题");
            RecorderLogger.e(TAG,"LiveCloud------initCamera():e:" +e.toString());
            e.printStackTrace();
        } finally {
            // The flag is cleared on every path, including the early returns inside the try.
            changeCameraLock = false;
        }
    }

    /**
     * 释放相机
     */
    private void releaseCamere() {
        // Preview callbacks are detached before stopPreview so no more frames reach catchPoints;
        // mCamera is set to null only when every step succeeds.
        RecorderLogger.i(TAG,"LiveCloud------releaseCamere()");
        if (mCamera != null && !releasingCamera.get()) {
            releasingCamera.set(true);
            try {
                mCamera.setPreviewCallback(null);
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.stopPreview();
                mCamera.lock();
                mCamera.release();
                mCamera = null;
            } catch (RuntimeException e) {
                // Failures are reported to the state callback as INFO_CAMERA_OPEN_FAILED with the
                // same message used for opening errors.
                mQHVCRecorderCallBack.onState(-1, QHVCRecorderCallBack.INFO_CODE.INFO_CAMERA_OPEN_FAILED, 0, "开相出现问题");
                RecorderLogger.e(TAG,"LiveCloud------releaseCamere():e:" +e.toString());
            } catch (Exception e) {
                e.printStackTrace();
                mQHVCRecorderCallBack.onState(-1, QHVCRecorderCallBack.INFO_CODE.INFO_CAMERA_OPEN_FAILED, 0, "开相出现问题");
                RecorderLogger.e(TAG,"LiveCloud------releaseCamere():e:" +e.toString());
            }
            // Cleared on both the success path and the failure path, so a failed release does not
            // block later ones.
            releasingCamera.set(false);
        }
    }

    /**
     * 初始化美颜相关类。
     */
    private void initSurfaceRenderer() {
        // Software mode gives the renderer no encoder. Hardware mode builds the texture encoder
        // first and gives it to the renderer with quality, bitrate, frame rate and I-frame
        // settings.
        RecorderLogger.i(TAG,"LiveCloud------initSurfaceRenderer()");
        if (mEncodeMethod == QHVCConstants.RecorderConstants.ENCODE_SOFTWARE) {
            mHCCameraSurfaceRenderer = new HCCameraSurfaceRenderer(null, mRendererCallback, mContext, orientation, mEncodeMethod);
        } else {
            mTextureMovieEncoder = new HCTextureMovieEncoder(mContext, mEncodeType);
            // Created paused so nothing is encoded before startPublish or resumePublish calls
            // resumeEncoder.
            mTextureMovieEncoder.pauseEncoder();
            mTextureMovieEncoder.setPublish(mLiveCloudRecorder);
            mTextureMovieEncoder.setDraEff(m_draw_eff);
            mHCCameraSurfaceRenderer = new HCCameraSurfaceRenderer(mTextureMovieEncoder, mRendererCallback, mContext, orientation, mEncodeMethod);
            mHCCameraSurfaceRenderer.setEncoderQuality(mHardEncodeSize);
            // mediaSetting is built by transformMediaSettings during prepare(), so startPreview
            // needs prepare() to have run first.
            mHCCameraSurfaceRenderer.setBitrate(mediaSetting.getAvgBitrate());
            mHCCameraSurfaceRenderer.setMaxFps(mediaSetting.getFps());
            // IDR interval divided by frame rate, for example 60 / 15 = 4; integer division drops
            // any remainder.
            mHCCameraSurfaceRenderer.setIframeInterval(mediaSetting.getIDRInterval() / mediaSetting.getFps());
            // 贴纸和人脸检测
            mHCCameraSurfaceRenderer.setDrawEff(m_draw_eff);
            mHCCameraSurfaceRenderer.setUseQhface(m_b_use_qhfacedetected);
        }
        mGlSurfaceView.setRenderer(mHCCameraSurfaceRenderer);
        // Frames are drawn only when requestRender is called, which the FPS timer started in
        // onSurfaceCreated does at a fixed rate.
        mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // 硬编码时把预览尺寸传给GL，用于人脸信息
        if (mEncodeMethod == QHVCConstants.RecorderConstants.ENCODE_HARDWARE && mGlSurfaceView != null) {
            // Runs on the GL thread so the renderer gets the preview size and scale divisor that
            // match the detection output.
            mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mHCCameraSurfaceRenderer.setCameraPreviewSize(previewWidth, previewHeight, m_n_face_detected_scale, 0 /*previewAngle*/);
                    mHCCameraSurfaceRenderer.setIsFrontCamera(false/*isFrontCameraPreview*/);
                }
            });
        }
    }

    /**
     * Receives the GL surface texture from the renderer; this is the point where camera preview
     * and render pacing actually start.
     */
    HCCameraSurfaceRenderer.RendererCallback mRendererCallback = new HCCameraSurfaceRenderer.RendererCallback() {
        @Override
        public void onSurfaceCreated(SurfaceTexture surfaceTexture) {
            RecorderLogger.i(TAG, "LiveCloud------onSurfaceCreated");
            // Kept so resetCamera can attach later cameras to this same texture.
            mCurrentSurfacetexure = surfaceTexture;
            if (mCamera != null) {
                try {
                    mCamera.setPreviewTexture(mCurrentSurfacetexure);
                    setPreViewCallbackWithBuffs();
                    mCamera.startPreview();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    mQHVCRecorderCallBack.onState(-1, QHVCRecorderCallBack.INFO_CODE.INFO_CAMERA_OPEN_FAILED, 0, "开相出现问题");
                    RecorderLogger.e(TAG,"LiveCloud------onSurfaceCreated():e:" +e.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                    mQHVCRecorderCallBack.onState(-1, QHVCRecorderCallBack.INFO_CODE.INFO_CAMERA_OPEN_FAILED, 0, "开相出现问题");
                    RecorderLogger.e(TAG,"LiveCloud------onSurfaceCreated():e:" +e.toString());
                }
            }
            // Starts render pacing at the configured frame rate; a timer that already exists is
            // reused.
            initControlFPSTimer(mediaSetting.getFps());
        }

        @Override
        public void onSurfaceChanged(SurfaceTexture surfaceTexture) {

        }
    };

    /**
     * Requests a render every 1000 / fps ms, for example 66 ms at 15 fps; an fps of 0 or less
     * falls back to 33 ms. Only the first call schedules a task.
     */
    private void initControlFPSTimer(int fps) {
        if (mFPSTimer == null) {
            mFPSTimer = new Timer();
        }
        if (mFPSTimerTask == null) {
            mFPSTimerTask = new TimerTask() {
                @Override
                public void run() {
                    mGlSurfaceView.requestRender();
                }
            };
            if (fps > 0) {
                mFPSTimer.scheduleAtFixedRate(mFPSTimerTask, 0, 1000 / fps);//间隔时间为ms
            } else {
                mFPSTimer.scheduleAtFixedRate(mFPSTimerTask, 0, 33);
            }
        }
    }

    /**
     * Cancels both the timer and its task and nulls them, so a later onSurfaceCreated can schedule
     * again.
     */
    private void unInitTimer() {
        if (mFPSTimer != null) {
            mFPSTimer.cancel();
            mFPSTimer = null;
        }
        if (mFPSTimerTask != null) {
            mFPSTimerTask.cancel();
            mFPSTimerTask = null;
        }
    }

    /**
     * Requests a render whenever the surface texture reports a new camera frame.
     */
    SurfaceTexture.OnFrameAvailableListener mOnFrameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            mGlSurfaceView.requestRender();
        }
    };

    /**
     * Picks auto focus for the device models listed in the static block, otherwise continuous
     * video, otherwise infinity, and applies it at once; it returns false when none is supported
     * or applying fails.
     */
    private boolean setCameraFocusMode(Camera camera, Camera.Parameters p) {
        List<String> focusModes = p.getSupportedFocusModes();
        if (null == focusModes)
            return false;

        String sFocusMode = null;
        if (bAutoFocus && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            sFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        else if (focusModes
                .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            sFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
            sFocusMode = Camera.Parameters.FOCUS_MODE_INFINITY;

        try {
            if (!TextUtils.isEmpty(sFocusMode)) {
                p.setFocusMode(sFocusMode);
                camera.setParameters(p);
                return true;
            }
            return false;
        } catch (Exception e) {
            // On failure the parameters keep the camera's current focus mode, so the later
            // setParameters in resetCamera does not apply the rejected mode.
            p.setFocusMode(p.getFocusMode());
            return false;
        }
    }

    /**
     * Runs on the camera's callback thread for each hardware-mode frame. It copies the frame and
     * hands detection to the single face thread, so the camera thread never waits for it.
     */
    private void catchPoints(byte[] data) {
        // Nothing is done unless the effect object asks for stickers or face points.
        if (!m_draw_eff.getUseEff() && !m_draw_eff.getUseFacePoint()) {
            return;
        }
        if (m_b_use_qhfacedetected && m_qh_tracker == null) {
            m_qh_tracker = m_draw_eff.getQhTracker(mContext);
        }
        n_frame_ctrl++;
        if (n_frame_ctrl % 1 == 0) {
            // The copy buffer is sized from the first frame and reused for every later frame.
            if (data_inner == null) {
                data_inner = new byte[data.length];
            }
            System.arraycopy(data, 0, data_inner, 0, data.length);
            // When the one slot is taken, the waiting frame is dropped and the new one queued, so
            // detection always works on the most recent frame.
            if (!m_yuv_buff.offer(data_inner)) {
                m_yuv_buff.clear();
                m_yuv_buff.offer(data_inner);
            }
            m_thread_exec_counter.incrementAndGet();
            // 在单独的线程中做缩放和人脸检测
            face_dectect_thread_exec.execute(new Runnable() {
                @Override
                public void run() {
                    byte[] tmp_inner = null;
                    try {
                        // Poll without waiting: if an earlier task already took the only queued
                        // frame, this task finds nothing and returns.
                        tmp_inner = m_yuv_buff.poll(0, TimeUnit.MILLISECONDS);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    m_thread_exec_counter.decrementAndGet();
                    if (tmp_inner == null) {
                        return;
                    }
                    // Created once from the preview size, for example 21600 bytes for a 720x1280
                    // preview.
                    if (data_rotate_scale == null) {
                        data_rotate_scale = new byte[previewWidth / m_n_face_detected_scale
                                * previewHeight / m_n_face_detected_scale * 3 / 2];
                    }
                    long time_beg = System.currentTimeMillis();
                    if (mCameraHelper == null) {
                        mCameraHelper = new CameraHelper();
                    }
                    // The rotation is only logged; the scaling call below and the detector are
                    // both given no rotation.
                    int rotate;
                    if (orientation == 2) {
                        rotate = 0;
                    } else {
                        rotate = 90;
                    }
                    int n_mirro = 0;
                    if (mCurrentCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        if (orientation == 2) {
                            rotate %= 360;
                        } else {
                            rotate = (rotate + 180) % 360;
                        }
                        n_mirro = 1;
                    }
                    // The frame is read at camera size (long side first) and scaled to 1/8 of it,
                    // unturned (0, 0, 1): the face detector turns it by the camera's facing and
                    // reads it at that size.
                    LibYuv.turnAndRotation(tmp_inner, Math.max(previewWidth, previewHeight),
                            Math.min(previewWidth, previewHeight), data_rotate_scale,
                            Math.max(previewWidth, previewHeight) / m_n_face_detected_scale,
                            Math.min(previewWidth, previewHeight) / m_n_face_detected_scale, 0, 0, 1);
                    RecorderLogger.d(TAG, "DetectedFace rotate:" + rotate);
                    if (m_b_use_qhfacedetected) {
                        RecorderLogger.d(TAG, "trans time is: " + (System.currentTimeMillis() - time_beg));
                        time_beg = System.currentTimeMillis();
                        // Detection runs on the 160x90 image for a 1280x720 preview; the facing
                        // flag tells the detector how to turn it.
                        QhFaceInfo face = m_qh_tracker.detectedFace(data_rotate_scale,
                                Math.max(previewWidth, previewHeight) / m_n_face_detected_scale,
                                Math.min(previewWidth, previewHeight) / m_n_face_detected_scale,
                                mCurrentCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT);
                        RecorderLogger.d(TAG, "faceu time is: " + (System.currentTimeMillis() - time_beg));
                        // When no face is found, both the stored face history and the flat points
                        // are cleared so no stale landmarks are drawn.
                        if (face == null) {
                            m_draw_eff.stack_faces.clear();
                            m_draw_eff.points = null;
                        } else {
                            // The face history is cleared once it holds more than 10 entries, so
                            // it stays bounded.
                            if (m_draw_eff.stack_faces.size() > 10) {
                                m_draw_eff.stack_faces.clear();
                            }
                            PointF[] points_tmp = face.getPointsArray();
                            // Front-camera points are mirrored against the scaled preview width;
                            // in portrait 720 / 8 = 90, so x = 30 becomes 60.
                            if (n_mirro == 1) {
                                // 前置摄像头水平镜像
                                for (int i = 0; i < points_tmp.length; i++) {
                                    points_tmp[i].x = previewWidth / m_n_face_detected_scale - points_tmp[i].x;
                                }
                            }
                            m_draw_eff.stack_faces.push(points_tmp);
                            if (points_tmp != null) {
                                if (mPointFace == null) {
                                    // The reusable array holds 95 points, and the flattened array
                                    // below holds 190 floats as x, y pairs.
                                    mPointFace = new PointF[95];
                                    for (int i = 0; i < 95; i++) {
                                        mPointFace[i] = new PointF();
                                    }
                                }
                                for (int i = 0; i < points_tmp.length; i++) {
                                    mPointFace[i].x = points_tmp[i].x;
                                    mPointFace[i].y = points_tmp[i].y;
                                }
                                float[] points = new float[190];
                                if (points.length != mPointFace.length * 2) {
                                    points = new float[mPointFace.length * 2];
                                }
                                for (int i = 0; i < mPointFace.length; i++) {
                                    points[2 * i] = mPointFace[i].x;
                                    points[2 * i + 1] = mPointFace[i].y;
                                }
                                // A new array is assigned each time, so the renderer never sees a
                                // half-filled points array.
                                m_draw_eff.points = points;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Only hardware mode gets the frame callback, so face detection runs only there.
     */
    private void setPreViewCallbackWithBuffs() {
        if (null != mCamera && mEncodeMethod == QHVCConstants.RecorderConstants.ENCODE_HARDWARE) {
            mCamera.setPreviewCallback(mPreviewCallback);
        }
    }

    Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            catchPoints(data);  //人脸关键点检测
        }
    };

    static {
        // These device models start with auto focus preferred in setCameraFocusMode; one model
        // string that contains a listed prefix is excluded.
        if ((Build.MODEL.contains("GT-I9505") || Build.MODEL.contains("GT-I9506") || Build.MODEL.contains("GT-I9500") ||
                Build.MODEL.contains("SGH-I337") || Build.MODEL.contains("SGH-M919") || Build.MODEL.contains("SCH-I545") ||
                Build.MODEL.contains("SPH-L720") || Build.MODEL.contains("GT-I9508") || Build.MODEL.contains("SHV-E300") ||
                Build.MODEL.contains("SCH-R970") || Build.MODEL.contains("SM-N900") ||
                Build.MODEL.contains("LG-D801")) && !Build.MODEL.contains("SM-N9008")) {
            bAutoFocus = true;
        }else{
            bAutoFocus = false;
        }
    }

    /**
     * Gives callers the shared effect object so they can turn stickers and face points on and off,
     * which catchPoints checks on every frame.
     */
    public QHVCDrawEff2 getQHVCDrawEff2() {
        return m_draw_eff;
    }


    /////////////////////////////////////////加速仪，方向————start///////////////////////////////////
    private int updateDirection() {

        // Starts the accelerometer on first use, reads its direction (0–3) and, for the back
        // camera, maps d to (4 − d) % 4, so 1 and 3 swap while 0 and 2 stay.
        boolean frontCamera = (mCurrentCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT);

        if (acc== null){
            acc = new Accelerometer(mContext);
            acc.start();
        }

        mDirection = Accelerometer.getDirection();

        if (!frontCamera){
            mDirection = (4 - mDirection) % 4;
        }

        switch (mDirection) {
            case 0: {
                mDirection = 0;
                break;
            }
            case 1: { // horizontal screen
                mDirection = 1;
                break;
            }
            case 2: {
                mDirection = 2;
                break;
            }
            case 3: { // horizontal screen
                mDirection = 3;
                break;
            }
            default: {
                break;
            }
        }
        return mDirection;
    }

    /**
     * Maps detected points into the rotated frame. Portrait (rotate 0), direction 0, front camera:
     * (x, y) becomes (y, w − x), so with w = 90 the point (10, 20) becomes (20, 80). The back
     * camera then takes h − x and w − y, which gives (140, 10) when h = 160.
     */
    protected PointF[] transformPoints(PointF[] point, int w_desc, int h_desc,
                                       int direction, int rotate, boolean frontCamera) {

        System.currentTimeMillis();

        PointF pointS[] = new PointF[point.length];

        for (int i = 0; i < point.length; i++) {
            pointS[i] = new PointF();
            pointS[i].set(point[i]);

            if (rotate == 0) { // portrait

                if (direction == 0) {
                    pointS[i].x = point[i].y;
                    pointS[i].y = w_desc - point[i].x;
                    if (!frontCamera) {
                        pointS[i].x = h_desc - pointS[i].x;
                        pointS[i].y = w_desc - pointS[i].y;
                    }

                } else if (direction == 3) { // 顺时针 90
                    if (frontCamera) {
                        pointS[i].x = h_desc - point[i].x;
                        pointS[i].y = w_desc - point[i].y;
                    }
                } else if (direction == 2) { // 顺时针 180
                    pointS[i].x = h_desc - point[i].y;
                    pointS[i].y = point[i].x;
                    if (!frontCamera) {
                        pointS[i].x = h_desc - pointS[i].x;
                        pointS[i].y = w_desc - pointS[i].y;
                    }
                } else if (direction == 1) { // 顺时针 270
                    if (!frontCamera) {
                        pointS[i].x = h_desc - pointS[i].x;
                        pointS[i].y = w_desc - pointS[i].y;
                    }
                }

            } else if (rotate == 1) { // landscape

                // Landscape direction 0 keeps the points as copied; the other directions rotate
                // within a w_desc by h_desc frame.
                if (direction == 0) {
                } else if (direction == 3) { // 顺时针 90
                    pointS[i].x = point[i].y;
                    pointS[i].y = h_desc - point[i].x;
                } else if (direction == 2) { // 顺时针 180
                    pointS[i].x =  w_desc - point[i].x;
                    pointS[i].y =  h_desc - point[i].y;
                } else if (direction == 1) { // 顺时针 270
                    pointS[i].x = w_desc - point[i].y;
                    pointS[i].y = point[i].x;
                }
            }
        }

        System.currentTimeMillis();

        return pointS;
    }

}
