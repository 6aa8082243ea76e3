/*
 * Combines a native publishing session (Publish) with camera and audio capture components into one
 * recorder with a fixed lifecycle. staticCreate returns a shared instance. setConfig and
 * createSession set up the session, prepare asks the scheduling service for server addresses, and
 * setInput or setInputAndRecord wire the capture callbacks. start then begins capture and
 * connects, and stop tears everything down on background threads. Captured or externally pushed
 * frames reach the native encoder only while playState is PLAY_STREAM_CONNECT, which recorderState
 * sets when the session reports EVENT_STREAM_CONNECT; other frames are dropped, or forwarded to an
 * encode-data callback when publishing is disabled. A one-second timer samples transport counters
 * to derive upload speed, frame rate and loss rate.
 */
package com.qihoo.livecloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.qihoo.livecloud.cloudcontrol.CloudControlPublisher;
import com.qihoo.livecloud.recorder.Publish;
import com.qihoo.livecloud.recorder.callback.RecordEncodeDataCallBack;
import com.qihoo.livecloud.recorder.callback.RecorderCallBack;
import com.qihoo.livecloud.recorder.callback.RecorderOutputImageCallBack;
import com.qihoo.livecloud.recorder.callback.RecorderStateCallBack;
import com.qihoo.livecloud.recorder.info.Constant;
import com.qihoo.livecloud.recorder.info.MediaTransportInfo;
import com.qihoo.livecloud.recorder.input.InputCallBack;
import com.qihoo.livecloud.recorder.input.WaterMarker;
import com.qihoo.livecloud.recorder.input.audio.AudioInput;
import com.qihoo.livecloud.recorder.input.camera.CameraInput;
import com.qihoo.livecloud.recorder.logUtil.RecorderLogger;
import com.qihoo.livecloud.recorder.setting.MediaSettings;
import com.qihoo.livecloud.recorder.setting.PublishSettings;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.CpuUtils;
import com.qihoo.livecloud.tools.LiveCloudConfig;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.Schedule;
import com.qihoo.livecloud.tools.ScheduleCallBack;
import com.qihoo.livecloud.tools.ServerAddrs;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.tools.Version;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements RecorderCallBack because createSession registers this object as the session's
 * callback. Session events arrive here first and are relayed to the application's callBack, with
 * some of them also changing playState.
 */
public class LiveCloudRecorder implements RecorderCallBack {

    private static final String TAG = LiveCloudRecorder.class.getSimpleName();

    /**
     * The playState values are set in this order: createSession sets INIT on success, start sets
     * START, recorderState sets STREAM_CONNECT, pauseRecorder sets PAUSE, stop sets STOP and
     * release returns to UNINIT. Frame input is accepted only in STREAM_CONNECT.
     */
    public static final int PLAY_LIVE_UNINIT = 0; // 初始状态
    public static final int PLAY_LIVE_INIT = 1; // 初始化状态
    public static final int PLAY_LIVE_START = 2; // 开播状态
    public static final int PLAY_STREAM_CONNECT = 3; // 推流状态
    public static final int PLAY_LIVE_PAUSE = 4; // 直播暂停
    public static final int PLAY_LIVE_STOP = 5; // 直播停止

    /**
     * Null before createSession and after stop. Frame input and statistics read it under
     * mPublishLock, and stop detaches it under the same lock before freeing it on another thread.
     * A frame that arrives during stop therefore either reaches the session before the detach or
     * finds null and is skipped.
     */
    private Publish mPublish = null;
    private final Object mPublishLock = new Object();

    private CameraInput mVideoInput = null; // 视频输入
    private InputCallBack mVideoInputCallBack = null;

    private AudioInput mAudioInput = null; // 音频输入
    private InputCallBack mAudioInputCallBack = null;

    private RecorderCallBack callBack;
    private RecorderOutputImageCallBack recorderOutputImageCallBack;
    private RecorderStateCallBack recorderStateCallBack;

    /**
     * Gates all frame input and the start, stop, pause and resume transitions. setPlayState can
     * overwrite it directly.
     */
    private int playState = PLAY_LIVE_UNINIT;

    /**
     * Shared instance handed out by staticCreate; release clears it so the next staticCreate
     * builds a fresh recorder.
     */
    private static LiveCloudRecorder mCloudRecorder = null;
    private LiveCloudConfig mLiveCloudConfig;
    private MediaSettings mMediaSettings;

    /**
     * Scheduling address passed to Schedule.scheduleDoscheduling. prepare replaces it unless a
     * test URL was set or the channel id contains a specific marker substring.
     */
    private String mUrl = "https://g2.live.example/";
    /**
     * Protocol argument passed to scheduling; only test_setProto changes it.
     */
    private int mProto = 1;

    //要拉取的流类型，默认为all
    private String mStreamType = "all";

    private View displayView = null;
    private PublishSettings mPublishSettings = null;
    /**
     * Set by test_setSchedulingUrl so that prepare keeps the test address instead of replacing it.
     */
    private boolean mSetScheduleUrl = false;
    //推流重连特殊处理，需要重新设置一遍连接参数
    private boolean mResumePush = false;
    /**
     * Opaque user data forwarded to the scheduling request; setScheduleUserData must run before
     * prepare for it to be sent.
     */
    private String userData = null;
    /**
     * Kept from setInput so that resumeAudioRecord, resumeVideoRecord and resumeAudioRecorder can
     * re-initialize inputs without the caller passing the context again.
     */
    private Context mContext;

    private int interval = 3000;

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * Single worker thread that runs output-image callbacks off the caller's thread. release shuts
     * it down and nulls it.
     */
    ExecutorService savePicThreadPool = Executors.newSingleThreadExecutor();
    /**
     * Holds the encode type reported by the last qualifying schedule result: "h265" is kept as is
     * and every other value is recorded as "h264".
     */
    private String mScheduleCallbackEncodeType;

    /**
     * Starts at 0, so the first getSoftEncodeOutputImage call always passes the 800 ms check.
     */
    public long savePicTimeStamp;//上次存储图片的时间戳,用于限制频率
    /**
     * Receives each raw captured frame with its width and height, only while the stream is
     * connected. It is called outside mPublishLock.
     */
    public interface CloudPreviewCallback {
        void onPreviewFrame(final byte[] bytes, final int width, final int height);
    }

    private static final String VERSION = "3.4.1.23041802";
    /**
     * Static, so the flag from the most recent staticCreate applies to the shared instance. When
     * false and no session exists, input paths hand data to encodeDataCallBack instead of the
     * native encoder.
     */
    private static boolean isUsePublish = true;

    /**
     * Publishing is enabled by default in this overload.
     */
    public static LiveCloudRecorder staticCreate(boolean resumePush) {
        return staticCreate(resumePush, true);
    }

    /**
     * Only the first call constructs the instance, so later calls ignore their resumePush argument
     * until release clears it. Every call still opens the stats libraries, updates isUsePublish,
     * runs the version check and initializes CPU info. Cloud control is applied only when
     * publishing is used.
     */
    public static LiveCloudRecorder staticCreate(boolean resumePush, boolean isUsePublish) {
        if(mCloudRecorder == null){
            mCloudRecorder = new LiveCloudRecorder(resumePush);
        }

        Stats.coreOpenLuaLib("");
        Stats.coreOpenUdxLib("");

        if (isUsePublish) {
            setCloudControl();
        }
        LiveCloudRecorder.isUsePublish = isUsePublish;
        Version.check("2.0.7.0");
        CpuUtils.initCpuInfo();
        return mCloudRecorder;
    }

    /**
     * get recorder version
     *
     * @return version
     */
    public static String getVersion() {
        return VERSION;
    }

    public static LiveCloudRecorder staticCreate(Context context, boolean resumePush) {
        mCloudRecorder = staticCreate(resumePush);
        return mCloudRecorder;
    }

    /**
     * Global native initialization; it returns the native result code unchanged.
     */
    public static int init() {
        RecorderLogger.i(TAG, "init()");
        return Publish.initPublish();
    }

    /**
     * Parses the cloud-control JSON held by CloudControlManager and applies it to Publish. If
     * parsing yields null, nothing is applied.
     */
    public static void setCloudControl() {
        RecorderLogger.i(TAG, "setCloudControl()");
        CloudControlPublisher cloudControlPublisher = CloudControlPublisher.fromJsonString(CloudControlManager.getInstance().getConfigJson());
        if (cloudControlPublisher != null) {
            RecorderLogger.i(TAG, "RecorderSettings： " + cloudControlPublisher.toString());
            Publish.setCloudontrol(cloudControlPublisher);
        }
    }

    public static void setAppContextToPublish(Context context) {
        RecorderLogger.i(TAG, "setAppContextToPublish");
        Publish.setAppContextToPublish(context);
    }

    /**
     * Global native teardown, the counterpart of init; it returns the native result code.
     */
    public static int unInit() {
        RecorderLogger.i(TAG, "unInit");
        return Publish.unInitPublish();
    }

    /**
     * Private so that instances come only from staticCreate. resumePush is fixed for the
     * instance's lifetime and switches prepare off, makes connect use respawn, and keeps the
     * schedule alive in stop.
     */
    private LiveCloudRecorder(boolean resumePush) {
        mResumePush = resumePush;
        RecorderLogger.i(TAG, "mResumePush=" + mResumePush);
    }

    /**
     * 创建推流session，需要在prepare前被调用
     *
     * @param setting
     * @return 0表示失败，其他表示推流SessionId
     */
    public int createSession(PublishSettings setting) throws NullPointerException {
        // Defaults to no scheduling-driven stats and publishing enabled.
        return createSession(setting, false);
    }

    public int createSession(PublishSettings setting, boolean isUseSchedule) throws NullPointerException {
        RecorderLogger.i(TAG, "createSession,isUseSchedule:" + isUseSchedule);
        // Publishing is enabled by default here; the three-argument overload holds all the logic.
        return createSession(setting, isUseSchedule, true);
    }


    /**
     * 创建推流session，需要在prepare前被调用
     *
     * @param setting
     * @return 0表示失败，其他表示推流SessionId
     */
    public int createSession(PublishSettings setting, boolean isUseSchedule, boolean isUsePublish) throws NullPointerException {
        RecorderLogger.i(TAG, "createSession,isUseSchedule:" + isUseSchedule);
        // Both checks throw before any stats session or native session is created. setConfig must
        // therefore have been called first.
        if (setting == null) {
            RecorderLogger.e(TAG, "Publishsetting is null");
            throw new NullPointerException("Publishsetting is null");
        }

        if (mLiveCloudConfig == null) {
            RecorderLogger.e(TAG, "LiveCloudConfig is null");
            throw new NullPointerException("LiveCloudConfig is null");
        }

        // Tags for the stats session. The native library version is added only when publishing,
        // because that value comes from Publish.
        Map<String, String> params = new HashMap<>();
        params.put("module", "recorder");
        params.put("sdk_ver", LiveCloudRecorder.getVersion());
        if (isUsePublish) {
            params.put("so_ver", LiveCloudRecorder.getNativeVersion());
        }

        // The stats session is opened here only when scheduling is not used.
        if (!isUseSchedule) {
            Stats.sessionStart(mLiveCloudConfig.getSid(),
                    mLiveCloudConfig.getUid(), mLiveCloudConfig.getCid(),
                    mLiveCloudConfig.getNet(),
                    mLiveCloudConfig.getSn(),
                    params);
        }

        RecorderLogger.i(TAG, "cid=" + mLiveCloudConfig.getCid());

        int ret = 0;

        // With publishing disabled, ret stays 0 (the failure value), and no session is created and
        // no state changes.
        if (isUsePublish) {
            // An existing Publish object is reused, so repeated createSession calls open new
            // sessions on the same native wrapper.
            if (mPublish == null) {
                mPublish = new Publish();
            }

            // Stored before the result is checked, so prepare finds these settings even if session
            // creation failed.
            mPublishSettings = setting;
            ret = mPublish.createPublishSesion(setting);
            // A positive id means success. Only then is this object registered as the session
            // callback and the state moved to PLAY_LIVE_INIT, which start requires.
            if (ret > 0) {
                mPublish.setPublishCallBack(this);
                playState = PLAY_LIVE_INIT;
                RecorderLogger.d(TAG, "***playState：" + playState);
            }
        }

        return ret;
    }

    /**
     * get native version
     *
     * @return native version
     */
    public static String getNativeVersion() {
        return Publish.getNativeVersion();
    }

    /**
     * 准备推流，此时需要连接服务器
     * 需要在start之前被调用
     *
     * @return 始终返回-1
     */
    public int prepare(){
        // Uses the defaults h264 encoding, sd rate and the "all" stream type.
        return prepare("h264", "sd", "all");
    }

    /**
     * 准备推流，此时需要连接服务器
     * 需要在start之前被调用
     *
     * @param encodeType 编码类型
     * @param rateType   分辨率 现在支持  sd=标清，hd=高清，origin=原始清晰度
     * @param streamType 内容不变
     * @return 始终返回-1
     */
    public int prepare(String encodeType, String rateType, String streamType) {

        RecorderLogger.i(TAG, "prepare()---encodeType:" + encodeType +
                "---rateType:" + rateType + "---streamType:" + streamType);
        int ret = -1;
        // With resume push, connect later uses the respawn info from setRespawn rather than a
        // schedule, so no scheduling request is made.
        if (mResumePush) {
            RecorderLogger.e(TAG, "Resume push, no need prepare.");
            return ret;
        }

        if (mLiveCloudConfig == null) {
            RecorderLogger.e(TAG, "LiveCloudConfig is null");
            throw new NullPointerException("LiveCloudConfig is null");
        }

        if (mPublishSettings == null) {
            RecorderLogger.e(TAG, "Publishsetting is null");
            throw new NullPointerException("Publishsetting is null");
        }

        // In file-only mode (getOnlyToFile() == 1) there is no server to schedule against.
        if (mPublishSettings.getOnlyToFile() == 1) {
            RecorderLogger.i(TAG, "MP4 Recorder, no need prepare.");
            return ret;
        }

        // The stored URL is replaced unless a test URL was set or the channel id contains the
        // marker substring.
        if (!mSetScheduleUrl && !this.getConfig().getCid().contains("bralefen")) {
            mUrl = "https://g.live.example/";
        }
        RecorderLogger.i(TAG, "Schedule url is " + mUrl);
        // The scheduling outcome is delivered through the ScheduleCallBack below, not through the
        // return value. That callback reads mPublish for the session id.
        Schedule.scheduleDoscheduling(this.getConfig().getSid(), mUrl, 0,
                "0", userData, 1, mProto, null, null, mLiveCloudConfig.getSign(), encodeType, rateType, streamType,
                new ScheduleCallBack() {

                    @Override
                    public void scheduleState(int event, int errCode, String sid, ServerAddrs serverAddrs) {
                        RecorderLogger.i(TAG, "scheduleState enent="
                                + event + " sid=" + sid + "----errCode:" + errCode);
                        if (serverAddrs != null && Logger.LOG_ENABLE) {
                            Logger.e(TAG, serverAddrs.toString());
                        }

                        // For event 4, results are forwarded only when an app callback exists,
                        // addresses are present and the proto is 2 or 3. Other protos are not
                        // forwarded.
                        if (event == 4) {
                            if (callBack != null && serverAddrs != null && (serverAddrs.getProto() == 2 || serverAddrs.getProto() == 3)) {
                                // The encode type is normalized: "h265" is kept, anything else
                                // (for example "vp8" or null) is recorded as "h264".
                                if("h265".equals(serverAddrs.getEncodeType())){
                                    mScheduleCallbackEncodeType = serverAddrs.getEncodeType();
                                }else{
                                    mScheduleCallbackEncodeType = "h264";
                                }
                                callBack.scheduleCallback(mPublish.getSessionID(), serverAddrs.getProto(), serverAddrs.getSn(), serverAddrs.getAppKey(), serverAddrs.getMainAddr());
                            }
                        } else if (event == 5) {
                            // For event 5, the app receives proto 0 and null sn, key and address
                            // for the current session.
                            if (callBack != null) {
                                callBack.scheduleCallback(mPublish.getSessionID(), 0, null, null, null);
                            }
                        }
                    }
                });

        return ret;

    }

    /**
     * Null until a qualifying schedule result has arrived.
     */
    public String getScheduleCallbackEncodeType() {
        return mScheduleCallbackEncodeType;
    }

    /**
     * 设置推流的一些参数
     *
     * @param setting
     * @note 需要在prepare之前被调用
     */
    public void setMediaSetting(MediaSettings setting) {
        // ret starts at -1, so a null setting or a missing session is reported as
        // EVENT_SET_INPUT_FAILED with -1. Any non-zero native result is reported the same way,
        // with session id 0 when there is no session.
        int ret = -1;
        if (null == setting || mPublish == null) {
            // TODO:打印错误
        } else {
            RecorderLogger.i(TAG, "setMediaSetting() MediaSettings=" + setting.toString());
            ret = Publish.setMediaSetting(mPublish.getSessionID(), setting);
        }

        if (ret != 0) {
            RecorderLogger.e(TAG, "setMediaSetting() ret=" + ret);
            if (mPublish != null) {
                doErrorCallback(mPublish.getSessionID(), EVENT_CODE.EVENT_SET_INPUT_FAILED, ret, null);
            } else {
                doErrorCallback(0, EVENT_CODE.EVENT_SET_INPUT_FAILED, ret, null);
            }
        }

    }

    /**
     * 设置input
     * 目前支持Camera和Audio输入
     *
     * @param context
     * @param inputVideoType   input_video_type
     * @param camera           相机预览时使用
     * @param mediaSettings    每种录制均需要设置预览宽高
     * @note 需要在prepare之前被调用
     */
    public void setInput(Context context, int inputVideoType, Camera camera, MediaSettings mediaSettings) {

        // Type 2 sets up audio only, type 0 sets up camera plus audio, and any other type only
        // stores the context.
        if (mediaSettings == null) {
            RecorderLogger.e(TAG, "setInput() MediaSettings is null");
            throw new NullPointerException("MediaSettings is null");
        }

        RecorderLogger.i(TAG, "setInput inputVideoType=" + inputVideoType);
        mContext = context;
        //set audio
        if (inputVideoType == 2) {
            //只录音
            mMediaSettings = mediaSettings;
            setMediaSetting(mMediaSettings);
            // isNeedAudioEncode reads mMediaSettings, which is why the settings were stored just
            // above. An AudioInput is created only for PCM input with AAC output.
            if (isNeedAudioEncode()) {
                if (mAudioInput == null) {
                    mAudioInput = new AudioInput();
                }
                initAudioInputCallBack();
                mAudioInput.init(context, mediaSettings);
            }

        } else if (inputVideoType == 0) {
            if (mVideoInput == null) {
                //组件初始化
                mVideoInput = new CameraInput();
            }

            //预览过程中调用暂停
            if (camera != null) {
                // The preview is (re)started on the supplied camera before the video input is
                // configured with it.
                camera.startPreview();
            }

            // The native session receives the settings before the camera is attached to them.
            // setMediaSetting reports failure through the error callback rather than throwing.
            setMediaSetting(mediaSettings);
            //设置 camera
            mediaSettings.setCamera(camera);

            initVideoInputCallBack();
            //组建配置
            mMediaSettings = mediaSettings;
            // The camera set above is part of the settings this init reads.
            mVideoInput.init(context, mediaSettings);

            // This runs after mMediaSettings is assigned, because isNeedAudioEncode reads that
            // field.
            if (isNeedAudioEncode()) {
                if (mAudioInput == null) {
                    mAudioInput = new AudioInput();
                }
                initAudioInputCallBack();
                mAudioInput.init(context, mediaSettings);
            }
        }

    }

    /**
     * 设置inputComponents，及需要录制哪种资源
     *
     * @param context
     * @param componentsInputVideo
     * @param componentsInputAudio
     * @param camera
     * @param mediaSettings
     */
    public void setInputAndRecord(Context context, boolean componentsInputVideo, boolean componentsInputAudio, Camera camera, MediaSettings mediaSettings) {

        if (mediaSettings == null) {
            RecorderLogger.e(TAG, "MediaSettings is null");
            throw new NullPointerException("MediaSettings is null");
        }

        mContext = context;
        mMediaSettings = mediaSettings;
        setMediaSetting(mMediaSettings);

        if (componentsInputVideo) {
            //处理视频区域
            if (mVideoInput == null) {
                mVideoInput = new CameraInput();
            }
            //设置 camera
            mediaSettings.setCamera(camera);
            initVideoInputCallBack();
            mVideoInput.init(context, mMediaSettings);
        }

        if (componentsInputAudio) {
            //处理音频区域
            if (isNeedAudioEncode()) {
                if (mAudioInput == null) {
                    mAudioInput = new AudioInput();
                }
                initAudioInputCallBack();
                mAudioInput.init(context, mediaSettings);
            }
        }

    }

    /**
     * Requires mMediaSettings to be set. It is true only for PCM input with AAC output; for
     * example, AAC input gives false and no AudioInput is created.
     */
    private boolean isNeedAudioEncode() {
        boolean isNeedAudioEncode = mMediaSettings.getInputAudioFormat() == MediaSettings.EAudioCodecID.A_CODEC_ID_PCM
                && mMediaSettings.getOutputAudioFormat() == MediaSettings.EAudioCodecID.A_CODEC_ID_AAC;
        RecorderLogger.i(TAG, "---isNeedAudioEncode():" + isNeedAudioEncode);
        return isNeedAudioEncode;
    }

    /**
     * 将相机预览设置到displayView上
     *
     * @param camera
     * @return 是否设置成功
     */
    @Deprecated
    private boolean doPreview(Camera camera) {
        if (displayView == null) {
            return false;
        }

        if (displayView instanceof SurfaceView) { //SurfaceView
            //设置SurfaceHolder
            try {
                camera.setPreviewDisplay(((SurfaceView) displayView).getHolder());
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else if (displayView instanceof TextureView) { //TextureView
            try {
                TextureView mTextureView = (TextureView) displayView;
                camera.setPreviewTexture(mTextureView.getSurfaceTexture());
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * 启动推流
     */
    public void start() {
        RecorderLogger.i(TAG, "start");
        // start runs only from PLAY_LIVE_INIT, so a second call, or a call before a successful
        // createSession, does nothing.
        if (playState != PLAY_LIVE_INIT) {
            return;
        }

        // start
        if (mLiveCloudConfig != null) {
            Stats.pubOpen(mLiveCloudConfig.getSid());
        }

        // The statistics timer begins before capture, so the first samples may show zero traffic.
        initTimer();

        if (mVideoInput != null) {
            mVideoInput.start();
        }

        if (mAudioInput != null) {
            mAudioInput.start();
        }

        // Frames are still dropped in PLAY_LIVE_START; only the EVENT_STREAM_CONNECT callback in
        // recorderState moves to PLAY_STREAM_CONNECT.
        playState = PLAY_LIVE_START;

        connect();

        RecorderLogger.d(TAG, "***playState：" + playState);
    }

    /**
     * 停止推流及录制
     *
     * @param reason 停止原因
     */
    public synchronized void stop(final int reason) {
        stop(reason, false);
    }

    /**
     * Synchronized and guarded by PLAY_LIVE_STOP, so only the first call releases resources.
     * unInitTimer still runs on every call. Video input is released on the caller's thread, while
     * native session and audio teardown each run on their own thread.
     */
    public synchronized void stop(final int reason, final boolean isSwithToHostin) {
        RecorderLogger.i(TAG, "--eof--stop---reason:" + reason + "-----isSwithToHostin:" + isSwithToHostin);
        if (playState != PLAY_LIVE_STOP) {
            playState = PLAY_LIVE_STOP;

            if (mVideoInput != null) {
                mVideoInput.stop();
                mVideoInput.unInit();
                mVideoInput = null;
            }

            if (mVideoInputCallBack != null) {
                mVideoInputCallBack = null;
            }

            //在单独线程中释放publish
            final Publish publish;
            // Detaching under the lock stops the input paths from using the session while it is
            // being freed.
            synchronized (mPublishLock) {
                publish = mPublish;
                mPublish = null;
            }
            // Freeing the native session and the stats and schedule teardown happen off the
            // caller's thread. The schedule is kept when resume push is active.
            new Thread() {
                @Override
                public void run() {
                    if (publish != null) {
                        publish.freePublishSesion(reason, isSwithToHostin);
                    }

                    if (mLiveCloudConfig != null) {
                        Stats.pubDestroy(mLiveCloudConfig.getSid());

                        if (!mResumePush) {
                            Schedule.scheduleDestroy(mLiveCloudConfig.getSid());
                        }

                        String sid = mLiveCloudConfig.getSid();
                        if (!TextUtils.isEmpty(sid)) {
                            Stats.sessionStop(sid);
                            Stats.sessionDestroy(sid);
                        }
                    }
                }
            }.start();

            //在单独线程中释放音频输入
            new Thread() {
                @Override
                public void run() {
                    if (mAudioInput != null) {
                        mAudioInput.stop();
                        mAudioInput.unInit();
                        mAudioInput = null;
                    }

                    if (mAudioInputCallBack != null) {
                        mAudioInputCallBack = null;
                    }
                }
            }.start();


        }

        // Runs even when already stopped, so the timer is always cancelled.
        unInitTimer();
    }

    /**
     * 设置回调
     *
     * @param callBack
     */
    public void setCallBack(RecorderCallBack callBack) {
        RecorderLogger.i(TAG, "setCallBack");
        this.callBack = callBack;
    }

    public void setRecorderOutputImageCallBack(RecorderOutputImageCallBack recorderOutputImageCallBack) {
        RecorderLogger.i(TAG, "setRecorderOutputImageCallBack");
        this.recorderOutputImageCallBack = recorderOutputImageCallBack;
    }


    public RecorderOutputImageCallBack getRecorderOutputImageCallBack() {
        return recorderOutputImageCallBack;
    }

    /**
     * The last frame copied by the video input callback while connected, with its dimensions.
     * getSoftEncodeOutputImage hands these fields to the image callback.
     */
    public byte[] tempOutputImage;
    public int tempOutputImageWidth;
    public int tempOutputImageHeight;

    /**
     * Throttled to one call per 800 ms. For example, with the last run at 10000 ms, a call at
     * 10500 is skipped and a call at 10900 runs. The callback receives the current temp buffer as
     * NV21 on the pool thread, so recorderOutputImageCallBack must be set.
     */
    public void getSoftEncodeOutputImage() {
        RecorderLogger.i(TAG, "---getSoftEncodeOutputImage()---");
        if (System.currentTimeMillis() - savePicTimeStamp > 800) {
            savePicTimeStamp = System.currentTimeMillis();

            savePicThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    recorderOutputImageCallBack.onOutputImage(tempOutputImage, ImageFormat.NV21, tempOutputImageWidth, tempOutputImageHeight);
                }
            });

        }
    }


    public void setRecorderStateCallBack(RecorderStateCallBack cb) {
        this.recorderStateCallBack = cb;
    }

    /**
     * Does not stop streaming or inputs; call stop first. It clears the singleton, so the next
     * staticCreate makes a new instance.
     */
    public void release() {
        RecorderLogger.i(TAG, "release");
        CpuUtils.uninitCpuInfo();
        playState = PLAY_LIVE_UNINIT;
        if (displayView != null) {
            displayView = null;
        }

        if (savePicThreadPool != null){
            savePicThreadPool.shutdownNow();
            savePicThreadPool = null;
        }


        tempOutputImage = null;

        mCloudRecorder = null;
    }

    /***
     * 视频数据回调 type = 1
     * @param data 视频数据数组
     * @param len 数据长度
     * @param time 时间戳
     */
    public void videoInput(byte[] data, int len, long time) {
        // Passes a null frame type, which only matters on the encode-data callback path.
        videoInput(data, len, time, null);
    }

    /**
     * Counts frames for the periodic log. Under the lock, it encodes as type 1 (video) only when
     * connected and drops otherwise. When there is no session and publishing is disabled, it
     * forwards the frame with its type to encodeDataCallBack; frameType does not reach the native
     * encoder.
     */
    public void videoInput(byte[] data, int len, long time, Constant.VideoFrameType frameType) {
        ++videoFrameNumber;
        printVideoInputLog();

        synchronized (mPublishLock) {
            if (mPublish != null) {
                // 推流情况下才输入视频音频数据
                if (playState == PLAY_STREAM_CONNECT) {
                    mPublish.encode(data, len, 1, time);
                } else {
                    if (Logger.LOG_ENABLE) {
                        RecorderLogger.d(TAG, "videoInput drop");
                    }
                }
            } else if (!isUsePublish && encodeDataCallBack != null) {
                encodeDataCallBack.onEncodeData(data, len, time, Constant.DataType.VIDEO, frameType);
            }
        }
    }

    /***
     * 带infoframe数据回调 type = 1
     * @param data 视频数据数组
     * @param len 数据长度
     * @param time 时间戳
     */
    public void videoInput(byte[] data, int len, long time, String encodeWithExtenddata, Constant.VideoFrameType frameType) {
        ++videoFrameNumber;
        printVideoInputLog();

        synchronized (mPublishLock) {
            if (mPublish != null) {
                // 推流情况下才输入视频音频数据
                if (playState == PLAY_STREAM_CONNECT) {
                    if(TextUtils.isEmpty(encodeWithExtenddata)){
                        Logger.d(TAG, "videoInput length=" + len + ",encodeWithExtenddata=="+encodeWithExtenddata);
                        mPublish.encode(data, len, 1, time);
                    }else{
                        Logger.d(TAG, "videoInput length=" + len + ",encodeWithExtenddata=="+encodeWithExtenddata);
                        mPublish.encodeWithExtenddata(data, len, encodeWithExtenddata, 1, time);
                    }
                } else {
                    if (Logger.LOG_ENABLE) {
                        RecorderLogger.d(TAG, "videoInput drop");
                    }
                }
            } else if (!isUsePublish && encodeDataCallBack != null) {
                encodeDataCallBack.onEncodeData(data, len, time, Constant.DataType.VIDEO, frameType);
            }
        }
    }

    /***
     * 带infoframe数据回调 type = 1
     * @param data 视频数据数组
     * @param len 数据长度
     * @param time 时间戳
     */
    public void videoInput(byte[] data, int len, long time, byte[] extraData, int extraDataLen, Constant.VideoFrameType frameType) {
        ++videoFrameNumber;
        printVideoInputLog();

        synchronized (mPublishLock) {
            if (mPublish != null) {
                // 推流情况下才输入视频音频数据
                if (playState == PLAY_STREAM_CONNECT) {
                    if(extraData == null || extraDataLen <= 0){
                        Logger.d(TAG, "videoInput length=" + len + ",extraDataLen=="+extraDataLen);
                        mPublish.encode(data, len, 1, time);
                    }else{
                        Logger.d(TAG, "videoInput length=" + len + ",extraDataLen=="+extraDataLen + ",extraData length:"+extraData.length);
                        mPublish.encodeWithExtenddata2(data, len, extraData, extraDataLen, 1, time);
                    }
                } else {
                    if (Logger.LOG_ENABLE) {
                        RecorderLogger.d(TAG, "videoInput drop");
                    }
                }
            } else if (!isUsePublish && encodeDataCallBack != null) {
                encodeDataCallBack.onEncodeData(data, len, time, Constant.DataType.VIDEO, frameType);
            }
        }
    }

    /**
     * Sends separate Y, U and V planes with their strides. Unlike videoInput, it checks no
     * playState, so it encodes whenever a session exists and silently skips otherwise.
     */
    public void sendH265VideoData(byte[] mYData, int mYStride, byte[] mUData, int mUStride, byte[] mVData, int mVStride, long time) {
        synchronized (mPublishLock) {
            if (mPublish != null) {
                mPublish.encode2(mYData, mYStride, mUData, mUStride, mVData, mVStride, 1, time);
            }
        }
    }

    /***
     * 推流sps、pps更新数据
     * @param inData sps、pps字节集
     * @param inLen sps、pps字节数组长度
     */
    public void updateAvccExtraData(byte[] inData, int inLen) {
        synchronized (mPublishLock) {
            if (mPublish != null) {
                RecorderLogger.d(TAG, "LiveCloudRecorder  updateAvccExtraData:inLen" + inLen);
                mPublish.updateAvccExtraData(inData, inLen);
            }
        }
    }

    /***
     * 音频数据回调 type = 0
     * @param data 音频数据数组
     * @param len 数据长度
     * @param time 时间戳
     */
    public void audioInput(byte[] data, int len, long time) {
        ++audioFrameNumber;
        printVideoInputLog();

        synchronized (mPublishLock) {
            if (mPublish != null) {
                // 推流情况下才输入视频音频数据
                if (playState == PLAY_STREAM_CONNECT) {
                    mPublish.encode(data, len, 0, time);
                } else {
                    RecorderLogger.d(TAG, "audioInput drop");
                }
            }
        }
    }

    /**
     * Counters used only for the periodic log; they are never reset.
     */
    private long audioFrameNumber = 0;
    private long videoFrameNumber = 0;
    /**
     * Starting 2000 ms in the past means the first input logs as soon as at least 1 ms has passed
     * since construction.
     */
    private long lastPrintLogTime = System.currentTimeMillis() - 2000;

    /**
     * Logs at most once each time more than 2000 ms have passed since the last log.
     */
    private void printVideoInputLog() {
        long from = System.currentTimeMillis();
        long to = from - lastPrintLogTime;
        if(to > 2000){
            lastPrintLogTime = System.currentTimeMillis();
            RecorderLogger.i(TAG, "LiveCloudRecorder  videoInput number: " + videoFrameNumber + ", audioInput number: " + audioFrameNumber);
        }
    }


    /***
     * 采集的原始yuv数据回调函数
     */
    private void initVideoInputCallBack() {
        RecorderLogger.i(TAG, "initVideoInputCallBack");
        if (mVideoInput != null) {
            if (mVideoInputCallBack == null) {
                mVideoInputCallBack = new InputCallBack() {
                    @Override
                    public void onInput(byte[] data, int w, int h) {
                        if (playState == PLAY_STREAM_CONNECT && mCloudPreviewCallback != null) {
                            mCloudPreviewCallback.onPreviewFrame(data, w, h);
                        }

                        synchronized (mPublishLock) {
                            if (mPublish != null) {
                                // 推流情况下才输入视频音频数据
                                if (playState == PLAY_STREAM_CONNECT) {
                                    // Copies the frame so the image callback thread sees a stable
                                    // buffer while capture reuses data. The length w*h*3/2 is the
                                    // YUV 4:2:0 size; for example, 1280x720 gives 1382400 bytes.
                                    // The timestamp is taken at delivery time.
                                    tempOutputImage = Arrays.copyOfRange(data, 0, data.length);
                                    tempOutputImageWidth = w;
                                    tempOutputImageHeight = h;

                                    mPublish.encode(data, w * h * 3 / 2, 1, System.currentTimeMillis());
                                } else {
                                    if (Logger.LOG_ENABLE) {
                                        RecorderLogger.d(TAG, "drop width=" + w + " height=" + h + " type=1");
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(int error, int mode) {

                    }
                };
            }
            mVideoInput.setInputCallBack(mVideoInputCallBack);
        }
    }

    /***
     * 采集的原始pcm数据回调函数
     */
    private void initAudioInputCallBack() {
        RecorderLogger.i(TAG, "initAudioInputCallBack，isUsePublish：" + isUsePublish + ",mPublish:" + mPublish);
        if (mAudioInput != null) {
            if (mAudioInputCallBack == null) {
                mAudioInputCallBack = new InputCallBack() {
                    @Override
                    public void onInput(byte[] data, int len, int inputType) {
                        synchronized (mPublishLock) {
                            if (mPublish != null) {
                                // 推流情况下才输入视频音频数据
                                if (playState == PLAY_STREAM_CONNECT) {
                                    mPublish.encode(data, len, 0, System.currentTimeMillis());
                                } else {
                                    if (Logger.LOG_ENABLE) {
                                        RecorderLogger.d(TAG, "drop audioLength=" + len + " type=0");
                                    }
                                }
                            } else if (!isUsePublish && encodeDataCallBack != null) {
                                encodeDataCallBack.onEncodeData(data, len, System.currentTimeMillis(), Constant.DataType.AUDOI, null);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, int errorType) {
                        // After a Bluetooth headset reconnect, pauseRecorder releases the audio
                        // input and enters PAUSE. resumeAudioRecorder then rebuilds it and
                        // resumeRecorder restarts capture and the session.
                        if (errorCode == AudioInput.ERROR_AUDIO_BLUETOOTH_HEADSET_RECONNECTED) {
                            //蓝牙重连后暂停推流并重启
                            pauseRecorder();
                            resumeAudioRecorder();
                            if (Logger.LOG_ENABLE) {
                                RecorderLogger.d(TAG, "errorCode == AudioInput.ERROR_AUDIO_BLUETOOTH_HEADSET_RECONNECTED");
                            }
                        } else {
                            // Any other audio error is reported to the app as TERROR_INPUT_AUDIO
                            // with the input's code, using session id 0 when there is no session.
                            RecorderLogger.d(TAG, "ERROR_CODE.TERROR_INPUT_AUDIO");
                            if (mPublish != null) {
                                doErrorCallback(
                                        mPublish.getSessionID(), ERROR_CODE.TERROR_INPUT_AUDIO, errorCode, null);
                            } else {
                                doErrorCallback(0, ERROR_CODE.TERROR_INPUT_AUDIO, errorCode, null);
                            }
                        }
                    }
                };
            }
            mAudioInput.setInputCallBack(mAudioInputCallBack);
        }
    }


    /**
     * Respawn payload and length from setRespawn, used by connect instead of a fresh connection
     * when resume push is active.
     */
    private String mInfo = null;
    private int mLen = 0;
    /**
     * 向服务器发起连接请求
     */
    private void connect() {
        int ret;
        if (mResumePush) {
            RecorderLogger.i(TAG, "respawn");
            if (mInfo == null || mLen == 0) {
                doErrorCallback(
                        mPublish.getSessionID(), ERROR_CODE.TERROR_NOT_SET_RESPAWN, -1, null);
            } else {
                mPublish.respawn(mInfo, mLen);
            }
        } else {
            RecorderLogger.i(TAG, "connect");
            ret = -1;
            if (mPublish != null) {
                ret = mPublish.connect();
            }
            if (ret != 0) {
                if (mPublish != null) {
                    doErrorCallback(
                            mPublish.getSessionID(), EVENT_CODE.EVENT_STREAM_CONNECT_FAIL, ret, null);
                } else {
                    doErrorCallback(0, EVENT_CODE.EVENT_STREAM_CONNECT_FAIL, ret, null);
                }
            }
        }
    }

    /**
     * 设置静音
     *
     * @param mute
     */
    public void setMute(boolean mute) {
        // Has no effect without an audio input; isMute then reports false.
        RecorderLogger.i(TAG, "setMute=" + mute);
        if (mAudioInput != null) {
            mAudioInput.setMute(mute);
        }
    }

    /**
     * 是否静音了
     */
    public boolean isMute() {
        if (mAudioInput != null) {
            return mAudioInput.isMute();
        }
        return false;
    }

    /**
     * 获取上次上传统计信息
     *
     * @param mediaTransportInfo
     * @return
     */
    private int getMediaTansportInfo(MediaTransportInfo mediaTransportInfo) {
        int ret = -1;
        synchronized (mPublishLock) {
            if (mPublish != null) {
                ret = mPublish.getMediaTransportInfo(mediaTransportInfo);
            }
        }
        return ret;
    }

    /**
     * State for the windowed statistics: the last cumulative counters and the rates derived from
     * them, refreshed by speedTimer.
     */
    private MediaTransportInfo mMediaTransportInfo = null;
    private int speedTime = 1;
    private int speed = 0;
    private long lastSendByte = 0;
    private long lastSendFps = 0;
    private int fpsSpeed = 0;
    private long lastQueuedBytes = 0;
    private long lastDroppedBytes = 0;
    private int packetLossRate = 0;

    /**
     * 获取上传速度
     *
     * @param aTime
     * @return
     */
    public int getUploadSpeed(int aTime) {
        if (aTime <= 0) {
            speedTime = 1;
        } else {
            speedTime = aTime;
        }

        return speed;
    }

    public int getFpsSpeed() {
        return fpsSpeed;
    }

    public int getPacketLossRate() {
        return packetLossRate;
    }

    public MediaTransportInfo getMediaTransportInfo() {
        return mMediaTransportInfo;
    }

    /**
     * Converts cumulative counters into per-window rates. If bytes_sent goes backwards, the
     * baseline restarts at 0. For example, with 600000 bytes sent, a last value of 300000 and
     * speedTime 3, 100000 bytes per second gives speed 97; any 1 to 1023 bytes gives 1.
     */
    private void speedTimer() {
        if (mMediaTransportInfo == null) {
            mMediaTransportInfo = new MediaTransportInfo();
        }

        getMediaTansportInfo(mMediaTransportInfo);

        if (mMediaTransportInfo.getBytes_sent() < lastSendByte) {
            lastSendByte = 0;
        }
        long sendByte = (mMediaTransportInfo.getBytes_sent() - lastSendByte) / speedTime;
        lastSendByte = mMediaTransportInfo.getBytes_sent();
        if (sendByte <= 0) {
            speed = 0;
        } else if (sendByte < 1024) {
            speed = 1;
        } else {
            speed = (int) (sendByte / 1024);
        }

        // Frames per second are the change in sent I, B and P frames divided by the window,
        // computed the same way as speed.
        fpsSpeed = (int) ((mMediaTransportInfo.getVideo_Iframes_sent() + mMediaTransportInfo.getVideo_Bframes_sent()
                + mMediaTransportInfo.getVideo_Pframes_sent() - lastSendFps) / speedTime);
        lastSendFps = mMediaTransportInfo.getVideo_Iframes_sent() + mMediaTransportInfo.getVideo_Bframes_sent() + mMediaTransportInfo.getVideo_Pframes_sent();

        long currQueuedBytes = mMediaTransportInfo.getBytes_queued() - lastQueuedBytes;
        long DroppedBytes = mMediaTransportInfo.getBytes_dropped() - lastDroppedBytes;
        // Loss is dropped bytes over queued bytes for the window, in percent, capped at 100. For
        // example, 250 dropped of 5000 queued gives 5. With no new queued bytes the previous rate
        // is kept.
        if (currQueuedBytes > 0) {
            packetLossRate = (int) (DroppedBytes * 100 / currQueuedBytes);
            packetLossRate = packetLossRate > 100 ? 100 : packetLossRate;
        }
        lastQueuedBytes = mMediaTransportInfo.getBytes_queued();
        lastDroppedBytes = mMediaTransportInfo.getBytes_dropped();

        // Logs on even tick counts: with speedTime 1 that is every other sample, and with
        // speedTime 2 every sample.
        if ((count % 2) == 0) {
            RecorderLogger.i(TAG, "LiveCloud:MediaTransportInfo: " + mMediaTransportInfo.toString());
            RecorderLogger.i(TAG, "LiveCloud:MediaTransportInfo:"
                    + "speed:" + speed + "KB/S"
                    + "--fpsSpeed:" + fpsSpeed + "---视频丢帧："
                    + (mMediaTransportInfo.getVideo_Iframes_dropped() + mMediaTransportInfo.getVideo_Bframes_dropped() + mMediaTransportInfo.getVideo_Pframes_dropped())
                    + "---视频堆积：" + mMediaTransportInfo.getQueue_length()
                    + ",丢包率：" + packetLossRate
            );
        }
    }

    private long count = 0;
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;

    /**
     * Creates the timer and task only when absent, so a repeated call does not schedule a second
     * task. The task ticks once a second with no initial delay and samples every speedTime ticks.
     */
    private void initTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
        }

        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    count++;
                    if (count % speedTime == 0) {
                        speedTimer();
                    }
                }
            };
            mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);
            count = 0;
        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, so both references are nulled and the next
     * initTimer builds new ones.
     */
    private void unInitTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

    }

    /**
     * Relays the error as a recorderState event to the app callback; with no callback the error is
     * dropped without logging.
     */
    public void doErrorCallback(int sessionID, int event, int ret, String ctx) {
        if (callBack != null) {
            RecorderLogger.e(TAG, "LiveCloud:doErrorCallback():sessionId" + sessionID +
                    "--pubEvent:" + event + "---param:" + ret + "---ctx:" + ctx);
            callBack.recorderState(sessionID, event, ret, ctx);
        }
    }


    /**
     * Optional raw-frame observer, called from the video input callback while connected.
     */
    CloudPreviewCallback mCloudPreviewCallback = null;

    //设置转码后的通知需要共享的数据
    private RecordEncodeDataCallBack encodeDataCallBack;

    public void setEncodeDataCallBack(RecordEncodeDataCallBack dataCallBack) {
        encodeDataCallBack = dataCallBack;
    }

    public void setCloudPreviewCallback(CloudPreviewCallback cloudPreviewCallback) {
        this.mCloudPreviewCallback = cloudPreviewCallback;
    }

    /***
     * 设置配置信息
     * @param config
     */
    public void setConfig(LiveCloudConfig config) {
        this.mLiveCloudConfig = config;
        if (mLiveCloudConfig != null && TextUtils.isEmpty(mLiveCloudConfig.getCid())) {
            throw new IllegalArgumentException("need channel id");
        }
        RecorderLogger.i(TAG, "setConfig() ---LiveCloudConfig:" + mLiveCloudConfig);
    }

    /**
     * prepare calls this for the id and channel id after checking that the config is non-null.
     */
    public LiveCloudConfig getConfig() {
        return mLiveCloudConfig;
    }

    /**
     * Left empty: schedule results reach the app through the ScheduleCallBack registered in
     * prepare.
     */
    @Override
    public void scheduleCallback(int sesssionId, int proto, String sn, String key, String rtmpAddr) {
    }

    /**
     * Forwards every session event to the app. EVENT_STREAM_CONNECT opens the frame gate by
     * setting PLAY_STREAM_CONNECT, and EVENT_AUTOADJUST_BITRATE also goes to
     * recorderStateCallBack. Nothing happens at all when no app callback is set.
     */
    @Override
    public void recorderState(int sesssionId, int event, int ret, String ctx) {
        if (callBack != null) {
            RecorderLogger.i(TAG, "recorderState pubEvent=" + event);
            callBack.recorderState(sesssionId, event, ret, ctx);
            if (event == EVENT_CODE.EVENT_STREAM_CONNECT) {
                playState = PLAY_STREAM_CONNECT;
                RecorderLogger.d(TAG, "***playState：" + playState);
            } else if (event == EVENT_CODE.EVENT_AUTOADJUST_BITRATE) {
                if(recorderStateCallBack != null){
                    recorderStateCallBack.recorderState(sesssionId, event, ret);
                }
            }
        }
    }

    @Override
    @Deprecated
    public void snCallback(int sesssionId, String sn) {
        if (callBack != null) {
            callBack.snCallback(sesssionId, sn);
        }
    }

    /**
     * Returns false only when there is no session; otherwise the native state is set.
     */
    public boolean setWaterMarkState(boolean state) {
        if (mPublish != null) {
            mPublish.setWaterMarkState(state);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A non-zero rote rotates the bitmap about its centre and recycles the caller's bitmap. The
     * image must have alpha and even width and height, since the chroma is subsampled 2x2; for
     * example, 64x32 yields a 3072-byte NV21 plane and a 2048-byte alpha plane. On success the
     * bitmap used is recycled, so the caller must not reuse it.
     */
    public boolean addWaterMark(Bitmap bit, int x, int y, int rote) {
        if (mPublish != null) {

            if (rote != 0) {
                Matrix m = new Matrix();
                m.setRotate(rote, bit.getWidth() / 2f, bit.getHeight() / 2f);
                Bitmap newBit = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(), m, true);
                bit.recycle();
                bit = newBit;
            }

            if (!bit.hasAlpha()) {
                return false;
            }
            int w = bit.getWidth();
            int h = bit.getHeight();
            // Odd sizes such as 65x32 are rejected, because they cannot be split evenly into 2x2
            // chroma blocks.
            if (w % 2 != 0 || h % 2 != 0)
                return false;
            int[] argb = new int[w * h];
            bit.getPixels(argb, 0, w, 0, 0, w, h);

            byte[] nv = new byte[w * h * 3 / 2];
            byte[] alpha = new byte[w * h];

            WaterMarker.transformARGB2NV21(nv, alpha, argb, w, h);
            bit.recycle();
            mPublish.addWaterMark(nv, alpha, x, y, w, h);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false only when there is no session.
     */
    public boolean removeAllWaterMark() {
        if (mPublish != null) {
            mPublish.removeAllWaterMark();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Local copy of the last value sent to the session, returned by getAutoAdjustState.
     */
    private boolean autoAdjustState = false;

    /**
     * 设置动态自适应
     *
     * @param autoAdjustState 1设置动态自适应 0不设置
     */
    public void setAutoAdjustState(int autoAdjustState) {
        // Any positive value enables auto adjust. Without a session the call is ignored and the
        // stored state keeps its previous value.
        RecorderLogger.i(TAG, "setAutoAdjustState=" + autoAdjustState);
        if (mPublish != null) {
            if (autoAdjustState > 0) {
                this.autoAdjustState = true;
            } else {
                this.autoAdjustState = false;
            }
            mPublish.setAutoAdjust(this.autoAdjustState);
        }
    }

    public boolean getAutoAdjustState() {
        return this.autoAdjustState;
    }

    /**
     * Returns 0 when there is no session.
     */
    public int getAdjustBitrate() {
        int bitrate = 0;
        if (mPublish != null) {
            bitrate = mPublish.getAdjustBitrate();
        }
        RecorderLogger.i(TAG, "getAdjustBitrate=" + bitrate);
        return bitrate;
    }

    /**
     * Passed straight to the session; it is ignored without one.
     */
    public void forceReconnect(String sid, String ip, short port) {
        if (mPublish != null) {
            RecorderLogger.i(TAG, "forceReconnect sid=" + sid
                    + " ip=" + ip + ", port=" + port);
            mPublish.forceReconnect(sid, ip, port);
        }
    }

    /**
     * Must be called before start in resume-push mode, otherwise connect reports
     * TERROR_NOT_SET_RESPAWN.
     */
    public void setRespawn(String info, int len) {
        RecorderLogger.i(TAG, "setRespawn len=" + len);
        this.mInfo = info;
        this.mLen = len;
    }

    /**
     * Must be set before prepare to reach the scheduling request.
     */
    public void setScheduleUserData(String userData) {
        RecorderLogger.i(TAG, "setScheduleUserData=" + userData);
        this.userData = userData;
    }

    /**
     * Sends the whole array, with its full length, plus the flag to the session. It is ignored
     * when the data is null or there is no session.
     */
    public void sendUserData(byte[] data, boolean state) {
        if (mPublish != null && data != null) {
            mPublish.sendUserData(data, data.length, state);
        }
    }

    /**
     * Returns -3 when there is no session; otherwise it returns the native status.
     */
    public int getLivePushStatus() {
        if (mPublish == null) {
            return -3;
        }
        return mPublish.getLivePushStatus();
    }

    /**
     * Ignored when already paused. The audio input is released entirely, so resuming must rebuild
     * it; video capture keeps running but its frames are dropped because the state is no longer
     * PLAY_STREAM_CONNECT.
     */
    public void pauseRecorder() {
        RecorderLogger.i(TAG, "LiveCloud ----pauseRecorder state=" + playState + " mAudioInput=" + mAudioInput);
        if (playState == PLAY_LIVE_PAUSE) {
            return;
        }

        playState = PLAY_LIVE_PAUSE;

        if (mAudioInput != null) {
            mAudioInput.stop();
            mAudioInput.unInit();
            mAudioInput = null;
        }

        if (mPublish != null) {
            mPublish.pause();
        }
    }

    /**
     * Pauses only the native session; playState is unchanged, so incoming frames are still passed
     * to encode.
     */
    public void pausePublish() {
        if (mPublish != null) {
            RecorderLogger.i(TAG, "LiveCloud ----pausePublish()");
            mPublish.pause();
        }
    }

    /**
     * Releases only the audio input and leaves playState as it is; it does nothing while paused.
     */
    public void pauseAudioRecord() {
        RecorderLogger.i(TAG, "LiveCloud ----pauseAudioRecord state=" + playState + " mAudioInput=" + mAudioInput);
        if (playState == PLAY_LIVE_PAUSE) {
            return;
        }

        if (mAudioInput != null) {
            mAudioInput.stop();
            mAudioInput.unInit();
            RecorderLogger.i(TAG, "LiveCloud ----pauseAudioRecord mAudioInput.unInit()");
            mAudioInput = null;
        }
    }

    /**
     * Rebuilds and starts audio capture only when none exists and PCM-to-AAC encoding is needed.
     * It relies on the context and settings stored by an earlier setInput call.
     */
    public void resumeAudioRecord() {
        if (isNeedAudioEncode()) {
            if (mAudioInput == null) {
                RecorderLogger.i(TAG, "LiveCloud ----resumeAudioRecord AudioInput()");
                mAudioInput = new AudioInput();
                initAudioInputCallBack();
                mAudioInput.init(mContext, mMediaSettings);
                mAudioInput.start();
            }
        }
    }

    /**
     * 使用新的camera重新初始化视频输入
     *
     * @param camera
     */
    public void resumeVideoRecord(Camera camera) {
        // Requires mMediaSettings from an earlier setInput. It swaps in the new camera and
        // re-initializes the existing video input without starting it; resumeVideoTransport starts
        // it.
        if (mVideoInput != null) {
            RecorderLogger.i(TAG, "LiveCloud ----LiveCloudRecorder-----resumeVideoRecord()");
            mMediaSettings.setCamera(camera);
            mVideoInput.init(mContext, mMediaSettings);
        }
    }

    /**
     * 直播间视频相关 断开-重连
     */
    public void resumeVideoTransport() {
        // Starts the existing video input again; it does nothing when none exists.
        if (mVideoInput != null) {
            RecorderLogger.i(TAG, "LiveCloud ----LiveCloudRecorder-----resumeVideoTransport()");
            mVideoInput.start();
        }
    }

    /**
     * 直播间音频相关 断开-重连
     */
    public void resumeAudioTransport() {
        // Starts the existing audio input again; it does nothing when none exists.
        if (mAudioInput != null) {
            RecorderLogger.i(TAG, "LiveCloud ----LiveCloudRecorder-----resumeAudioTransport()");
            mAudioInput.start();
        }
    }

    /**
     * 直播间视频相关 断开-重连
     */
    public void pauseVideoRecord() {
        // Ignored while in PLAY_LIVE_PAUSE. Otherwise it pauses only the video input's transport
        // and leaves playState and the session unchanged.
        RecorderLogger.i(TAG, "LiveCloud ----pauseVideoRecord state=" + playState + " mAudioInput=" + mAudioInput);
        if (playState == PLAY_LIVE_PAUSE) {
            return;
        }

        if (mVideoInput != null) {
            mVideoInput.pauseTansport();
        }
    }

    /**
     * Used by the Bluetooth reconnect path. It prepares an AudioInput without starting it;
     * resumeRecorder attaches the callback and starts it.
     */
    private void resumeAudioRecorder() {
        RecorderLogger.i(TAG, "LiveCloud ----resumeAudioRecorder() ");
        if (isNeedAudioEncode()) {
            //处理音频区域
            if (mAudioInput == null) {
                mAudioInput = new AudioInput();
            }

            mAudioInput.init(mContext, mMediaSettings);
        }

        resumeRecorder();
    }

    public void resumeRecorder() {
        RecorderLogger.i(TAG, "LiveCloud ----resumeRecorder state=" + playState + " mAudioInput=" + mAudioInput);
        // Only a paused recorder resumes. It returns straight to PLAY_STREAM_CONNECT without
        // waiting for a new connect event.
        if (playState != PLAY_LIVE_PAUSE) {
            return;
        }

        playState = PLAY_STREAM_CONNECT;

        if (mAudioInput != null) {
            // The callback is re-attached because a freshly built AudioInput may not carry it yet.
            mAudioInput.setInputCallBack(mAudioInputCallBack);
            mAudioInput.start();
        }

        if (mPublish != null) {
            mPublish.resume();
        }
    }

    /**
     * Resumes only the native session and leaves playState and the inputs unchanged.
     */
    public void resumePublish() {
        if (mPublish != null) {
            RecorderLogger.i(TAG, "LiveCloud----LiveCloudRecorder----resumePublish()");
            mPublish.resume();
        }
    }

    /**
     * Direct buffer of AAC_BUFFER_SIZE bytes (4096) shared with the native recorder. It is
     * allocated once and reused across recordings.
     */
    private ByteBuffer mAACByteBuffer = null;
    private int AAC_BUFFER_SIZE = 4096;

    /**
     * Forwards the recorder's own AAC buffer, not the buffer argument. Messages are dropped until
     * startRecordAAC has allocated it.
     */
    @Override
    public void onEncodedMessage(int sesssionId, int event, ByteBuffer buffer, int len, long timeStamp) {
        if (callBack != null && mAACByteBuffer != null) {
            callBack.onEncodedMessage(sesssionId, event, mAACByteBuffer, len, timeStamp);
        }
    }

    /**
     * A direct buffer lets native code fill it without copying. Exceptions are printed and
     * swallowed, and without a session only the buffer is allocated.
     */
    public void startRecordAAC() {
        try {
            if (mAACByteBuffer == null) {
                mAACByteBuffer = ByteBuffer.allocateDirect(AAC_BUFFER_SIZE);
            }

            if (mPublish != null) {
                mPublish.startRecordAAC(mAACByteBuffer, AAC_BUFFER_SIZE, System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions from the native stop are printed and swallowed.
     */
    public void stopRecordAAC() {
        try {
            if (mPublish != null) {
                mPublish.stopRecordAAC();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 测试接口，设置url
     * @param url
     */
    public void test_setSchedulingUrl(String url) {
        RecorderLogger.i(TAG, "Set Schedule url=" + url);
        mUrl = url;
        mSetScheduleUrl = true;
    }

    /**
     * Takes effect on the next prepare.
     */
    public void test_setProto(int proto) {
        mProto = proto;
    }

    public int getPlayState() {
        return playState;
    }

    /**
     * Bypasses every transition check. For example, setting PLAY_STREAM_CONNECT lets frames reach
     * the encoder before any connect event.
     */
    public void setPlayState(int playState) {
        RecorderLogger.i(TAG, "LiveCloud-----setPlayState()----playState:" + playState);
        this.playState = playState;
    }

    /**
     * Passed to the session; it is ignored without one.
     */
    public void updateResolutionRatio(int inWidth ,int inHeight){
        if(mPublish != null){
            RecorderLogger.i(TAG, "LiveCloud-----updateResolutionRatio()" +
                    "----inWidth:" + inWidth + "-----inHeight:" + inHeight);
            mPublish.updateResolutionRatio(inWidth ,inHeight);
        }
    }

    /**
     * Static pass-through that needs no session; it returns the native result.
     */
    public static boolean mp4Optimize(String oldFileName, String newFileName) {
        return Publish.mp4Optimize(oldFileName, newFileName);
    }
}
