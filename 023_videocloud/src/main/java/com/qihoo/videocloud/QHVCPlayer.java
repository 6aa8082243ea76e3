/*
 * Drives a native video player for live and on-demand (VOD) playback. A source is set,
 * prepareAsync resolves a play address (scheduling live sources that need it), and start opens a
 * native handle. Native callbacks and a one-second progress timer become Handler messages, so
 * listener calls run on one event looper. mPlayerLock guards every PlayerControl call and
 * mHandlerLock guards the handler; both are reentrant because locked methods call other locked
 * methods. Video goes to a direct Surface or to a swapped EGL surface that serves snapshots,
 * filters and recording. VOD renditions switch by opening a second player and handing over, and
 * session statistics are reported throughout.
 */
package com.qihoo.videocloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.play.AudioInfo;
import com.qihoo.livecloud.play.PlayerControl;
import com.qihoo.livecloud.play.RecordConfig;
import com.qihoo.livecloud.play.VideoRecordConfig;
import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;
import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.play.jni.JPlayer;
import com.qihoo.livecloud.recorder.hc.QHVCRecorderSDK;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.settings.GPWebrtcSettings;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.Schedule;
import com.qihoo.livecloud.tools.ScheduleCallBack;
import com.qihoo.livecloud.tools.ServerAddrs;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.tools.Version;
import com.qihoo.livecloud.utils.P2PServerHelper;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.livecloud.view.elgcore.SurfaceTextureEGLSurface;
import com.qihoo.videocloud.model.MediaInformation;
import com.qihoo.videocloud.resolution.QHVCPlayMonitor;
import com.qihoo.videocloud.resolution.QHVCResolutionMgr;
import com.qihoo.videocloud.view.QHVCTextureView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 视频云播放管理类
 **/
public class QHVCPlayer implements IQHVCPlayerAdvanced, PlayerCallback {
    private static final String TAG = "QHVCPlayer";
    /**
     * Tolerance used by isDefaultPlayBackRate: a rate counts as the default 1.0 only when it lies
     * strictly between 0.95 and 1.05.
     */
    public static final float FLOAT_EPSINON = 0.05f;
    private static final int DATA_SOURCE_TYPE_NONE = 0;
    private static final int DATA_SOURCE_TYPE_AUDIO = 1;
    private static final int DATA_SOURCE_TYPE_VIDEO = 2;

    /**
     * Filter modes read from the cloud settings. In cloud mode the constructor takes the filter
     * values from PlayerSettings; in user mode only setFilterValues can turn the filter on.
     */
    public static final int FILTER_MODE_USER = 0;
    public static final int FILTER_MODE_CLOUD = 1;

    /**
     * Lifecycle states stored in mCurrentState. The numeric order matters: start returns early for
     * any state at or below STATE_IDLE, which covers ERROR, UNINIT and IDLE.
     */
    private final static int STATE_ERROR = -1; // 错误
    private final static int STATE_UNINIT = 0; // 未初始化
    private final static int STATE_IDLE = 1; // 设置播放资源后
    private final static int STATE_PREPARING = 2; // 准备中
    private final static int STATE_PLAYING = 3; // 播放中
    private final static int STATE_PAUSED = 4; // 暂停
    private final static int STATE_STOP = 5; // 停止
    private final static int STATE_COMPLETED = 6; // 播放完成

    /**
     * Volatile because it is read and written from the timer thread, the schedule callback, native
     * callback threads and the event looper without a common lock.
     */
    private volatile int mCurrentState = STATE_UNINIT; // 当前状态

    private Context mContext; // 上下文
    /**
     * Guards mPlayerControl and every call into it. It is reentrant because locked methods such as
     * relayPlay call setPlayerId, disableRender and setPlayMode, which take the lock again on the
     * same thread.
     */
    private final ReentrantLock mPlayerLock = new ReentrantLock();
    /**
     * Guards mEventHandler so that posts and removals do not race with release, which nulls it.
     * Every message helper checks for null under this lock and drops the work once the handler is
     * gone.
     */
    private final ReentrantLock mHandlerLock = new ReentrantLock();
    private PlayerControl mPlayerControl; // 播放控制类
    private ListenerInfo mListenerInfo; // 回调函数集合
    /**
     * Native player handle returned by the open calls; 0 means no player is open. Most control
     * methods refuse the call or throw while it is 0. stop resets it and a resolution switch
     * replaces it with the second player's handle.
     */
    private int mPlayerId = 0; // 播放器ID
    private QHVCSdkConfig mConfig; // 全局配置
    private int mPlayType; // 播放类型：直播、点播
    /**
     * Address actually opened. It is the schedule result for live, the sn itself when no
     * scheduling happens, a P2P task URL for VOD, or the second player's URL after a switch.
     */
    private String mPlayUrl; // 播放链接
    private String mSign;// 鉴权签名
    /**
     * Statistics session id, an MD5 digest built in prepareAsync. After a decoder fallback it
     * becomes mSessionIdInitValue plus one of the suffixes below; after a resolution switch it is
     * the second player's session id.
     */
    private String mSessionId; // Player SessionId
    private String mSessionIdInitValue;
    public static final String SESSION_ID_SUFFIX_SWITCH = "__switch";
    public static final String SESSION_ID_SUFFIX_HEVC_FAILED = "__hevc_failed";
    public static final String SESSION_ID_SUFFIX_HW_FAILED = "__hw_failed";
    private String mSn; // sn
    private String mChannelId; // 频道Id
    /**
     * Schedule service address. The global config overrides the default in the constructor, and
     * the scheduleUrl option in setDataSource overrides both.
     */
    private String mScheduleUrl = "http://schedule.example/"; // 调度地址
    /**
     * Protocol from the schedule result. start uses relayPlay when it is 2; prepareAsync sets 8
     * when no scheduling happens, so that the VOD or live open path is taken instead.
     */
    private int mReturnProto = 8; // 调度返回协议
    private PlayerSettings mPlayerSettings = null;
    private String mStreamType = "all"; // P2P 直播拉流类型
    /**
     * Bit flags passed to setUseHwDecoderPriority: H.264 is bit 0 and H.265 is bit 1, so enabling
     * both gives 3.
     */
    private final static int PLAYER_HW_FLAG_H264 = 1;
    private final static int PLAYER_HW_FLAG_H265 = 2;
    /**
     * 10 means software decoding and 11 means hardware decoding, in setDecoderMode, getDecoderMode
     * and setUseHw alike.
     */
    private int mDecodeMode = 10;
    private boolean mHwDecode = false;// 是否使用硬解
    /**
     * Static, so once any player records a hardware decoder failure, every later player in the
     * process skips hardware decoding in setUseHw.
     */
    private static boolean mHwDecodeFailed = false;
    /**
     * Set from the schedule result. A value of 1 makes playback start send info 2007/20004, and
     * the H.265 failure path only reschedules when it is 1.
     */
    private int mIsHevc = 0; // 0-h264 1-h265
    /**
     * When true, the schedule callback calls start directly instead of posting onPrepared, so the
     * retry after an H.265 failure resumes without the caller's involvement. stop clears it.
     */
    private boolean mFailedHevcplayback = false;// h265失败后重置参数 调度重试
    private int mDelaySecond = 0; // 重试间隔时间

    private int mRenderMode = 0; // 画面缩放模式 0：原始、1：全屏、2：拉伸
    private int mPlayMode = 0; // 播放模式 0：正常、1：播放预览视频
    private int previewDurationMillis = 0; // 预览时长
    private int previewLoopTimes = -1; // 预览播放次数
    /**
     * Deferred group join: addToGroup sets it when no control exists yet, and setPlayerId consumes
     * it.
     */
    private boolean mAddToGroup = false; // 是否分组 默认0
    private int mGroup = 0; // 分组参数
    private boolean mFormatNotSupport = false; // 判断是不是FORMATNOTSUPPORT回调
    /**
     * True between buffering start and buffering stop as reported through replayStatusUpdate;
     * later user-1 reports are treated as progress while it is set.
     */
    private boolean mBufferingUpdate = false; // 是否在缓冲
    private boolean mMute = false; // 静音状态
    /**
     * Background state remembered across reopens; setPlayerId and the decoder fallback re-apply
     * it, and the resolution checks skip while it is true.
     */
    private boolean mInBackground = false; // 是否在后台
    public static final float PLAYBACK_RATE_DEFAULT = 1.0f;
    private float mPlayBackRate = PLAYBACK_RATE_DEFAULT;
    /**
     * Start position in milliseconds for VOD. It is set from the position option, by seekTo and by
     * the decoder fallback, and replay passes it to openHls.
     */
    private int mSeekTo = 0; // 接收seekto的值
    private boolean mSeekToAccurate = false;// 支持点播seek时，是否精确到关键帧
    /**
     * Set by seekTo and cleared by the next buffering stop in replayStatusUpdate, which then
     * reports seek complete. While set it also blocks the automatic resolution checks.
     */
    private boolean mIsSeek = false; // 判断seek状态。结束缓存时，通过此变量判断是否回调SeekComplete
    /**
     * Direct buffer shared with native code. startRecordAAC hands it to the player, which fills it
     * before each onMessage of type 1; the same buffer goes to the PCM listener and to the
     * hardware recorder.
     */
    private ByteBuffer mAACByteBuffer = null;
    private final int AAC_BUFFER_SIZE = 40960;
    private long mStatBeginTick; // 统计参数
    /**
     * Display currently bound to the native handle. mDisplayList keeps every display ever set, so
     * setDisplay can tell new displays from known ones.
     */
    private ILiveCloudDisplay mCurrentDisplay;
    private LinkedList<ILiveCloudDisplay> mDisplayList = null;
    /**
     * True when a display was set before any handle existed; setPlayerId then binds the display
     * once and clears the flag. stop sets it again so that the next open rebinds the display.
     */
    private boolean firstSetDisplay = false;
    /**
     * Set when a video-ready message first starts rendering. Later display switches start
     * rendering on the new display only if it is set, and it keeps startRender to one call per
     * open.
     */
    private boolean mFirstFrame = false;
    private boolean mScreenOnWhilePlaying = false; // 屏幕状态
    private PowerManager.WakeLock mWakeLock = null;

    private static final int MSG_PLAYER_NOTIFY = 100;
    private static final int MSG_PLAYER_PREPARE = 101;
    private static final int MSG_PLAYER_PROGRESS_CHANGE = 102;
    private static final int MSG_PLAYER_COMPLETE = 103;
    private static final int MSG_PLAYER_CACHE = 104;
    private static final int MSG_PLAYER_INFO = 105;
    private static final int MSG_PLAYER_ERROR = 106;
    private static final int MSG_PLAYER_AUDIO_VOLUME_HEIGHT = 107;
    private static final int MSG_PLAYER_FIRST_SCREEN_SWITCH_RESOLUTION_CHECK = 108;
    private static final int MSG_PLAYER_AUTO_SWITCH_RESOLUTION_CHECK = 109;
    private static final int MSG_PLAYER_SWITCH_DO = 110;
    private static final int MSG_STATS_LIVE = 200;

    private HandlerThread mHandlerThread;
    private EventHandler mEventHandler;// 事件处理线程

    /**
     * Set when audio-ready arrives without video. It lets a later video-ready message pass the
     * filter in onPlayerMsg and only start rendering.
     */
    private volatile boolean onlyAudioPlay = false; // 只有音频
    private volatile boolean videoReadyMsgReceive = false; // 接到视频ready
    private volatile boolean audioReadyMsgReceive = false; // 接到音频ready
    private volatile boolean isPlayComplete = false; // 播放完成

    /**
     * EGL-backed surface used by the swap render path; setSurface creates it and stop releases it.
     */
    private SurfaceTextureEGLSurface mSurfaceTextureEGLSurface;

    /**
     * A custom renderer forces the swap path in setSurface and is handed to the EGL surface when
     * that surface is created.
     */
    private SurfaceRenderListener mSurfaceRenderListener;// 自定义渲染接口

    /**
     * Surface wrapping either the caller's SurfaceTexture (direct path) or the EGL surface's
     * texture (swap path). It is released by stop, by a texture change and when the EGL texture is
     * destroyed.
     */
    private Surface mSurfaceRead = null; // 当前显示的视频Surface
    private SurfaceTexture mSurfaceTextCache = null;// 记录当前传进来的SurfaceTexture， 和surfaceTextRead对应，当MediaCodec使用subSurface，可以使用缓存来还原
    private SurfaceTexture mSurfaceTextureCheck = null; // 调用setSurface时，判断传进来的surfaceTexure是否相同
    /**
     * Viewport stored by setSurfaceViewport, forwarded to the EGL surface and read by
     * getTransformMatrix. A zero width or height there means the View size is used instead.
     */
    private int mSurfaceX;
    private int mSurfaceY;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    /**
     * 启用替换Surface的标志：
     * 1 硬解录制;
     * 2 快照;
     * 3 自定义render;
     * 4 滤镜；
     */
    private boolean mUseSwapSurface = false;
    private List<Runnable> mUseSwapSurfaceRunnables; // useSwapSurface标志开启后，第一帧渲染完成前，不适合做一些操作。保存一些待执行任务，当第一帧渲染完成后再次执行

    private LocalServerHelper mLocalServerHelper;

    /**
     * 录制回调
     */
    private OnRecordListener mOnRecordListener;

    private static final long STATS_LIVE_DELAY = 60 * 1000; // 60s
    /**
     * Latest fps and bitrate from onUpdateStatus. The statistics use them as fallbacks when media
     * information has no positive value, dividing the bitrate by 1000.
     */
    private long mAverageBitrate = 0;
    private long mAverageFps = 0;
    Map<String, Object> mMediaInfoMap = null; // 统计媒体参数
    /**
     * Counters keyed by the short keys below, as Integer values that start at 1 on the first
     * count. A Hashtable is used because statsCount runs on the event looper and on other threads.
     */
    Map<String, Object> mStatsMap = new Hashtable<>();
    private static final String KEY_STATS_SEEK_COUNT_INT = "seek"; // 0-n
    private static final String KEY_STATS_RECORD_COUNT_INT = "rec"; // 0-n
    private static final String KEY_STATS_RECORD_FAILED_COUNT_INT = "rec_er"; // 0-n
    private static final String KEY_STATS_CREATE_NATIVE_INST_COUNT_INT = "seq"; // xxx || last
    private static final String KEY_STATS_AUTO_SWITCH_COUNT_INT = "sra"; // 0-n
    private static final String KEY_STATS_AUTO_SWITCH_FAILED_COUNT_INT = "sra_er"; // 0-n
    private static final String KEY_STATS_HAND_SWITCH_COUNT_INT = "srm"; // 0-n
    private static final String KEY_STATS_HAND_SWITCH_FAILED_COUNT_INT = "srm_er"; // 0-n
    public static final String KEY_STATS_SWITCH_FAILED_REASON_INT = "swi_er"; // 0-n

    // 多码率
    private static final int AUTO_SWITCH_CHECK_DELAY = 3500;// 码率切换检查延时

    public static final int SWI_ERR_CLOSE_BY_USER = -1; // 用户手动关闭
    public static final int SWI_ERR_INVALID_PARAM = -2; // 参数错误
    public static final int SWI_ERR_PAUSE = -3; // pause
    public static final int SWI_ERR_SEEK = -4; // 拖动
    public static final int SWI_ERR_STOP = -5; // stop
    public static final int SWI_ERR_PLAYBACK_RATE = -6; // 设置播放速度
    public static final int SWI_ERR_OPEN_TIMEOUT = -7; // 第二播放器播放超时
    public static final int SWI_ERR_SECOND_PLAYER_OPEN_FAILED = -8; // 第二播放打开失败
    public static final int SWI_ERR_OTHER = -100; // 其它

    /**
     * Enabled by setResolutionAdapt and turned off by a manual switchResolution. While it is true,
     * the automatic check message re-arms itself every second.
     */
    private volatile boolean isResolutionAdapt = false; // 自适应开启状态
    private volatile QHVCSwitchResolutionListener switchResolutionListener; // 码率切换回调
    /**
     * Parallel arrays for multi-rendition VOD: mSourceRids[i] and mSource[i] describe the same
     * rendition, and setDataSource checks that they have equal length.
     */
    private String[] mSourceRids;
    private String[] mSource; // 多码率Sn
    /**
     * Index of the rendition now playing. mSourceIndexCache holds the target during a switch and
     * is copied here only when the handover in switchResolutionDoImpl runs.
     */
    private volatile int mSourceIndex; // 当前码率索引
    private volatile int mSourceIndexCache; // 待切换码率索引
    /**
     * Lets the first-screen check run once; that check clears it, and so does every switch
     * attempt.
     */
    private volatile boolean mIsSwitchFastCheck = true; // 首次码率切换检查
    /**
     * Set whenever a switch is stopped. The automatic check then jumps one rendition further, for
     * example from index 0 to 2 when four sources exist.
     */
    private volatile boolean mIsPrevSwitchFailed = false; // 上次切换是否失败
    /**
     * Number of attempts at the last rendition. The automatic check tries that rendition at most
     * twice in a row and resets the count whenever it picks a rendition that is not the last.
     */
    private int mLastIndexSwitchTryCount = 0; // 尝试播放最后一路码率时，失败重试次数

    QHVCPlayMonitor mPlayMonitor;
    QHVCResolutionMgr mResolutionMgr;

    /**
     * 截图相关参数
     */
    private int videoWidth; // 视频宽度
    /**
     * Decoded video size from the size-change message, with the width corrected by the sample
     * aspect ratio. Used for TextureView snapshots, for transforms and as the default recording
     * size.
     */
    private int videoHeight;// 视频高度

    /**
     * 录制相关参数
     */
    private boolean mUseHdRedord = false;// 是否使用硬件录制
    /**
     * Hardware recorder, non-null between a hardware startRecorder and stopRecorder; while it is
     * set, onMessage feeds it audio.
     */
    QHVCRecorderSDK mRecorderSDK;
    private boolean isRecording;
    AudioInfo mAudioInfo;

    /**
     * Sample aspect ratio from message -991; it is applied to the width when the next size-change
     * message arrives.
     */
    private int mSarNum = 0;
    private int mSarDen = 0;
    private int mPropertyRotate = 0;

    // P2P
    private P2PServerHelper mP2PServerHelper;
    private boolean mForceP2P = false; // 是否强制使用P2P
    private boolean mP2PEnable = false; // 是否启用P2P

    // 滤镜相关
    private float mBrightnessValue = 0.f;
    private float mContrastValue = 1.f;
    private float mSaturationValue = 1.f;
    private boolean mUseFilter = false;

    private AtomicBoolean mSnapPausing = new AtomicBoolean(false);// 软解截图，pause数据时，效果是黑屏。在首帧画面到来后再pause
    /**
     * Set before a snapshot or a hardware recording moves rendering onto the EGL surface, so that
     * the new surface's first-frame callback does not report playback start a second time.
     */
    private AtomicBoolean mSnapSwithSurface = new AtomicBoolean(false);

    private static final String VERSION_2 = "2.0.6.18071901";

    /**
     * 构造函数
     */
    public QHVCPlayer(@NonNull Context context) {
        PlayerLogger.d(TAG, "QHVCPlayer construction");
        Version.check("2.0.3.0");
        // 全局应用上下文
        mContext = context.getApplicationContext();

        // The native layer receives the application context before any PlayerControl is built.
        setAppContext(mContext);

        // SDK初始配置
        mConfig = QHVCSdk.getInstance().getConfig();
        // A missing global config is a hard error, so QHVCSdk must be configured before any player
        // is constructed.
        if (mConfig == null) {
            throw new IllegalArgumentException("global config not init!");
        }

        // 初始化调度地址
        String schedule = mConfig.getScheduleUrl();
        if (!TextUtils.isEmpty(schedule)) {
            mScheduleUrl = schedule;
            PlayerLogger.i(TAG, "schedule url: " + mScheduleUrl);
        }
        // 播放配置参数
        PlayerSettings settings = PlayerSettings.fromJsonStr(CloudControlManager.getInstance().getConfigJson());
        // Cloud control settings may be absent. Every later use of mPlayerSettings checks for
        // null, and a null value leaves hardware decoding, filters and hardware recording off.
        if (settings != null) {
            mPlayerSettings = settings;
            PlayerLogger.i(TAG, mPlayerSettings.toString());
        }

        // 滤镜
        if (mPlayerSettings != null
                && mPlayerSettings.getFilter_enable() == 1
                && mPlayerSettings.getFilter_mode() == FILTER_MODE_CLOUD) {
            // The cloud filter is enabled only when all three values fall inside their ranges,
            // bounds included. For example brightness 0.1, contrast 1.2 and saturation 1.0 pass,
            // while contrast 1.7 leaves the filter off.
            float brightness = mPlayerSettings.getFilter_brightness(); // [-0.2, 0.35]
            float contrast = mPlayerSettings.getFilter_contrast();    // [0.90, 1.60]
            float saturation = mPlayerSettings.getFilter_saturation(); // [0.15, 2.00]
            // 交集
            if (!(brightness < -0.2f) && !(brightness > 0.35f)
                    && !(contrast < 0.90f) && !(contrast > 1.60f)
                    && !(saturation < 0.15f) && !(saturation > 2.00f)) {
                mUseFilter = true;
                mBrightnessValue = mPlayerSettings.getFilter_brightness();
                mContrastValue = mPlayerSettings.getFilter_contrast();
                mSaturationValue = mPlayerSettings.getFilter_saturation();
            } else {
                mUseFilter = false;
            }
        }

        // Event Handler Thread we create
        Looper looper;
        // Events are delivered on this thread's looper, or else the main looper. A private
        // HandlerThread is started only when neither exists, and only that private looper is quit
        // on release.
        if ((looper = Looper.myLooper()) == null && (looper = Looper.getMainLooper()) == null) {
            // No UI event looper available
            mHandlerThread = new HandlerThread("QHVCPlayerEventThread", -2);
            mHandlerThread.start();
            looper = mHandlerThread.getLooper();
        }

        // Event Handler
        mEventHandler = new EventHandler(looper);

        mListenerInfo = new ListenerInfo(this);

        // 播放监控类
        mPlayMonitor = new QHVCPlayMonitor();
        // 码率管理类
        mResolutionMgr = new QHVCResolutionMgr();
    }

    public static String getVersion() {
        return VERSION_2;
    }

    public static String getNativeVersion() {
        return PlayerControl.getNativeVersion();
    }

    private int getHandle() {
        return mPlayerId;
    }

    /**
     * Single-rendition form; no rid is given, so no local cache helper is created.
     */
    @Override
    public void setDataSource(int playType, @NonNull String sn, @NonNull String channelId, @NonNull String sign, @Nullable Map<String, Object> options)
            throws IOException, IllegalArgumentException, IllegalStateException {
        setDataSource(playType, null, sn, channelId, sign, options);
    }

    /**
     * Stores the source and reads the options map. Each option is applied only when present with
     * the expected type; invalid values are ignored or logged, never thrown. The player ends in
     * IDLE, so prepareAsync must follow before start does anything.
     */
    private void setDataSource(int playType,
                               @Nullable String rid,
                               @NonNull String sn,
                               @NonNull String channelId,
                               @NonNull String sign,
                               @Nullable Map<String, Object> options)
            throws IOException, IllegalArgumentException, IllegalStateException {
        PlayerLogger.i(TAG, "[setDataSource] sn=" + sn + " playType=" + playTypeStr(playType));
        // sn is required even for URL sources, because the URL overloads pass the URL in this
        // position.
        if (TextUtils.isEmpty(sn)) {
            throw new IllegalArgumentException("sn is empty!!!");
        } else {
            mPlayType = playType;
            mSn = sn;
            mChannelId = channelId;
            if (TextUtils.isEmpty(mChannelId)) {
                throw new IllegalArgumentException("need channel id");
            }
            mSign = sign;

            // 本地流服务
            if (!TextUtils.isEmpty(rid)) {
                // A rid turns on the local cache helper, created once per player with
                // double-checked locking on the class; later calls only rebind its rid and sn.
                if (mLocalServerHelper == null) {
                    synchronized (LocalServerHelper.class) {
                        if (mLocalServerHelper == null) {
                            mLocalServerHelper = new LocalServerHelper();
                        }
                    }
                }
                mLocalServerHelper.setDataSource(rid, sn);
            }

            // 参数集合
            if (options != null && !options.isEmpty()) {
                PlayerLogger.i(TAG, options.toString());
                // position is honored only for VOD (playType 1); for live it is logged and
                // dropped.
                Object obj = options.get("position");
                if (obj != null && obj instanceof Integer) {
                    if (playType == 1) {
                        mSeekTo = (Integer) obj;
                    } else {
                        PlayerLogger.e(TAG, "set data source. option position invalid!");
                    }
                }

                // 是否精确seek
                obj = options.get("positionAccurate");
                if (obj != null && obj instanceof Boolean) {
                    mSeekToAccurate = (boolean) obj;
                }

                // 调度地址
                obj = options.get("scheduleUrl");
                if (obj != null && obj instanceof String) {
                    mScheduleUrl = (String) obj;
                }

                // 画面缩放模式
                obj = options.get("renderMode");
                if (obj != null && obj instanceof Integer) {
                    int tmp = (Integer) obj;
                    // renderMode accepts 0 to 2; any other value keeps the previous mode.
                    if (tmp >= 0 && tmp <= 2) {
                        mRenderMode = tmp;
                    }
                }

                // 播放模式：正常、预览视频
                obj = options.get("playMode");
                if (obj != null && obj instanceof Integer) {
                    int tmp = (Integer) obj;
                    if (tmp == 0 || tmp == 1) {
                        mPlayMode = tmp;
                    }
                }

                // 静音
                obj = options.get("mute");
                if (obj != null && obj instanceof Boolean) {
                    mMute = (boolean) obj;
                }

                // 拉流类型
                obj = options.get("streamType");
                if (obj != null && obj instanceof String) {
                    mStreamType = (String) obj;
                }

                // 预览时长
                obj = options.get("previewDuration");
                // previewDuration is stored only when playType is 0; for other types it is logged
                // and ignored.
                if (obj != null && obj instanceof Integer) {
                    if (playType == 0) {
                        previewDurationMillis = (int) obj;
                    } else {
                        PlayerLogger.e(TAG, "set data source. option preview duration invalid!");
                    }
                }

                // 解码器模式
                obj = options.get("decodeMode");
                if (obj != null && obj instanceof Integer) {
                    int decodeMode = (int) obj;
                    // Any value other than 10 requests mode 11, and setDecoderMode may still force
                    // 10.
                    if (decodeMode == 10) {
                        setDecoderMode(10);
                    } else {
                        setDecoderMode(11);
                    }
                }

                // 强制使用P2P
                obj = options.get("force_p2p");
                if (obj != null && obj instanceof Boolean) {
                    mForceP2P = (boolean) obj;
                }

                // 分析码流时长
                obj = options.get("max_analyze_duration");
                // Overrides the analyze duration in the shared settings object, so it only takes
                // effect when cloud settings exist.
                if (obj != null && obj instanceof Integer) {
                    if (mPlayerSettings != null) {
                        mPlayerSettings.setMax_analyze_duration((Integer) obj);
                    }
                }
            }
            setCurState(STATE_IDLE);
        }
    }

    /**
     * URL sources pass the URL as sn with an empty sign. prepareAsync later decides whether the sn
     * is scheduled or used directly as the play URL.
     */
    @Override
    public void setDataSource(int playType, @NonNull String url, @NonNull String channelId, @Nullable Map<String, Object> options)
            throws IOException, IllegalArgumentException, IllegalStateException {
        setDataSource(playType, url, channelId, "", options);
    }

    @Override
    public void setDataSource(int playType, @NonNull String url, @NonNull String channelId)
            throws IOException, IllegalArgumentException, IllegalStateException {
        setDataSource(playType, url, channelId, null);
    }

    /**
     * Multi-rendition VOD: validates the arrays and the index, then starts on
     * sources[defaultIndex]. For example, three sources with defaultIndex 1 play sources[1], and
     * later switches move mSourceIndex.
     */
    @Override
    public void setDataSource(int playType,
            @Nullable String[] rids,
            @NonNull String[] sources,
            int defaultIndex,
            @NonNull String channelId,
            @NonNull String sign,
            @Nullable Map<String, Object> options) throws IOException, IllegalArgumentException, IllegalStateException {
        if (playType != 1) {
            throw new IllegalArgumentException("playType != IQHVCPlayerAdvanced.PLAYTYPE_VOD");
        }
        if (rids == null || sources == null) {
            throw new IllegalArgumentException("rid or sn is null");
        }
        if (rids.length != sources.length) {
            throw new IllegalArgumentException("rid.length != sn.length");
        }
        if (defaultIndex < 0 || defaultIndex >= sources.length) {
            throw new IllegalArgumentException("defaultIndex < 0 || defaultIndex >= sources.length");
        }
        mSourceRids = rids;
        mSource = sources;
        mSourceIndex = defaultIndex;
        setDataSource(playType, rids[defaultIndex], sources[defaultIndex], channelId, sign, options);
        if (mPlayMonitor != null) {
            mPlayMonitor.stat(2, defaultIndex, 0, sources);
        }
    }

    /**
     * Writes the state and logs its name; the handover in switchResolutionDoImpl writes
     * mCurrentState directly instead.
     */
    private void setCurState(int state) {
        mCurrentState = state;

        String curState = "UNINIT";
        switch (mCurrentState) {
            case STATE_ERROR:
                curState = "ERROR";
                break;
            case STATE_UNINIT:
                curState = "UNINIT";
                break;
            case STATE_IDLE:
                curState = "IDLE";
                break;
            case STATE_PREPARING:
                curState = "PREPARING";
                break;
            case STATE_PLAYING:
                curState = "PLAYING";
                break;
            case STATE_PAUSED:
                curState = "PAUSED";
                break;
            case STATE_STOP:
                curState = "STOP";
                break;
            case STATE_COMPLETED:
                curState = "COMPLETED";
                break;
            default:
                break;
        }

        PlayerLogger.i(TAG, "CurState=" + curState);
    }

    private String playTypeStr(int playType) {
        String ptStr = "LIVE";
        if (playType == 1) {
            ptStr = "VOD";
        }
        return ptStr;
    }

    @Override
    public boolean snapshot(final String path) {
        // Delegates the file snapshot to the native player; returns false when no control exists.
        mPlayerLock.lock();
        try {
            if (mPlayerControl == null) {
                return false;
            }
            return mPlayerControl.snapshot(path);
        } finally {
            mPlayerLock.unlock();
        }
    }

    /**
     * 截图
     */
    @Override
    public boolean snapshot(final QHVCSnapshotListener snapshotListener) {
        // Two strategies: a TextureView display is read back directly; otherwise the frame is
        // taken from the EGL swap surface, moving rendering there first if the player still
        // renders directly. Results reach the listener on the event looper, except the early state
        // error, which is reported on the caller's thread.
        PlayerLogger.d(TAG, "snapshot listener=" + snapshotListener);
        if (snapshotListener == null) {
            return false;
        }

        // Only PLAYING or PAUSED have a frame to capture; error 1007 is reported synchronously in
        // other states.
        if (mCurrentState != STATE_PLAYING && mCurrentState != STATE_PAUSED) {
            PlayerLogger.i(TAG, "snapshot state=" + mCurrentState);
            snapshotListener.onError(1007, "当前播放器状态无效");
            return false;
        }

        // TextureView的截图可保证缩放和移动状态
        if (snapshotWithTextureView(snapshotListener)) {
            return true;
        }

        // EGL_CONTEXT swap
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                snapshotWithSwapSurface(snapshotListener);
            }
        };
        // Already on the swap path, so the capture runs at once.
        if (mUseSwapSurface && mSurfaceTextureEGLSurface != null) {
            runnable.run();
        } else {
            PlayerLogger.i(TAG, "snapshot egl_surface swap surface not valid");
            mSnapSwithSurface.set(true);// 避免setSurface时reportStart
            // The caller's texture is kept because useSwapSurface clears mSurfaceTextCache;
            // setSurface then re-attaches it through the new EGL surface.
            SurfaceTexture tmp = mSurfaceTextCache;
            useSwapSurface("snapshot", null);
            // 还原Surface
            if (tmp != null) {
                setSurface("snapshot", tmp);
            }
            // While paused, no new frame reaches the fresh EGL surface, so onSurfaceTextureCreated
            // seeks to the current position to produce one.
            if (mCurrentState == STATE_PAUSED) {
                mSnapPausing.set(true);
            }
            runnable.run();
        }

        return true;
    }

    /**
     * 使用TextureView截图
     */
    private boolean snapshotWithTextureView(final QHVCSnapshotListener snapshotListener) {
        // getBitmap(videoWidth, videoHeight) scales the view content to the video size. Returns
        // false when the display is not a TextureView or yields no bitmap, so the caller falls
        // back to the EGL capture.
        if (mCurrentDisplay != null && mCurrentDisplay instanceof TextureView) {
            TextureView mTextureView = (TextureView) mCurrentDisplay;
            long time = System.currentTimeMillis();
            final Bitmap bitmap = mTextureView.getBitmap(videoWidth, videoHeight);
            PlayerLogger.i(TAG, "snapshot texture_view bitmap=" + bitmap + ", time=" + (System.currentTimeMillis() - time));
            if (bitmap != null) {
                postMsg(new Runnable() {
                    @Override
                    public void run() {
                        snapshotListener.onSuccess(bitmap);
                    }
                });

                return true;
            }
        }

        return false;
    }

    /**
     * 使用Swap出来的Surface截图
     */
    private void snapshotWithSwapSurface(final QHVCSnapshotListener snapshotListener) {
        if (mCurrentState != STATE_PLAYING && mCurrentState != STATE_PAUSED) {
            PlayerLogger.i(TAG, "snapshot egl_surface state=" + mCurrentState);
            snapshotListener.onError(1007, "当前播放器状态无效");
            return;
        }
        if (mSurfaceTextureEGLSurface != null) {
            // The EGL capture is transformed with the same matrix as the display so the snapshot
            // matches the screen. Without a known video size the matrix is null and the raw bitmap
            // is delivered.
            mSurfaceTextureEGLSurface.snapshot(new SurfaceTextureEGLSurface.SurfaceTextureSnapshotListener() {
                @Override
                public void onSuccess(final Bitmap bitmap) {
                    PlayerLogger.i(TAG, "snapshot egl_surface bitmap=" + bitmap);
                    long time = System.currentTimeMillis();
                    // transform
                    Matrix matrix;
                    if (mCurrentDisplay != null && mCurrentDisplay instanceof View) {
                        matrix = getTransformMatrix((View) mCurrentDisplay);
                    } else {
                        matrix = getTransformMatrix(null);
                    }
                    Bitmap transBitmap = bitmap;
                    if (matrix != null) {
                        transBitmap = Bitmap.createBitmap(bitmap
                                , 0, 0
                                , bitmap.getWidth(), bitmap.getHeight()
                                , matrix, true);
                    }
                    PlayerLogger.d(TAG, "snapshot egl_surface transform bitmap=" + transBitmap + ", time=" + (System.currentTimeMillis() - time));
                    Bitmap scaleBitmap = transBitmap;
                    PlayerLogger.d(TAG, "snapshot egl_surface scale bitmap=" + scaleBitmap + ", time=" + (System.currentTimeMillis() - time));
                    final Bitmap finalBitmap = scaleBitmap;
                    postMsg(new Runnable() {
                        @Override
                        public void run() {
                            snapshotListener.onSuccess(finalBitmap);
                        }
                    });
                }

                @Override
                public void onError(final int errCode, final String errMsg) {
                    PlayerLogger.i(TAG, "snapshot egl_surface err=" + errCode + ", msg=" + errMsg);
                    postMsg(new Runnable() {
                        @Override
                        public void run() {
                            snapshotListener.onError(errCode, errMsg);
                        }
                    });
                }
            });
            // Pause时刷新画面再截图
            if (mCurrentState == STATE_PAUSED) {
                // A paused stream delivers no frames, so one is pushed from the cached texture to
                // trigger the capture.
                mSurfaceTextureEGLSurface.onFrameAvailable(mSurfaceTextCache);
            }
        } else {
            PlayerLogger.i(TAG, "snapshot egl_surface not support");
            snapshotListener.onError(1007, null);
        }
    }

    /**
     * Resets to software (10) first. The requested mode survives only when the cloud settings
     * allow hardware decoding and the global settings enable H.264 or H.265 hardware decoding; for
     * example, requesting 11 with use_hw_decode 0 leaves 10.
     */
    private void setDecoderMode(int decodeMode) {
        mDecodeMode = 10;
        if (mPlayerSettings == null) {
            return;
        }
        if (mPlayerSettings.getUse_hw_decode() == 1) {
            int enableLiveHwDecodeH264 = GPWebrtcSettings.getInstance().getEnableLiveHwDecodeH264();
            int enableLiveHwDecodeH265 = GPWebrtcSettings.getInstance().getEnableLiveHwDecodeH265();
            if (enableLiveHwDecodeH264 == 1 || enableLiveHwDecodeH265 == 1) {
                mDecodeMode = decodeMode;
            }
        }
    }

    /**
     * With a control present, the answer reflects what the native player actually uses: 11 for
     * hardware, 10 otherwise. Before that, the requested mode is returned.
     */
    @Override
    public int getDecoderMode() {
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                if (mPlayerControl.getUseHwDecoder() != 1) {
                    return 10;
                } else {
                    return 11;
                }
            }
        } finally {
            mPlayerLock.unlock();
        }
        return mDecodeMode;
    }

    /**
     * Throws unless a handle is open; pushes the stored mPlayMode to the native player.
     */
    private void setPlayMode(int playMode)
            throws IllegalStateException {
        PlayerLogger.i(TAG, "setPlayMode mode=" + playMode);
        mPlayerLock.lock();
        try {
            if ((mPlayerId != 0) && (mPlayerControl != null)) {
                mPlayerControl.setPlayMode(mPlayMode);
            } else {
                throw new IllegalStateException("player not init.");
            }
        } finally {
            mPlayerLock.unlock();
        }
    }

    /**
     * Also records the value in mInBackground so it survives reopens, since setPlayerId and the
     * decoder fallback re-apply it. Background changes are reported to statistics only when a
     * session exists.
     */
    @Override
    public void disableRender(boolean isDisableRender)
            throws IllegalStateException {
        PlayerLogger.i(TAG, "disableRender=" + isDisableRender);
        mPlayerLock.lock();
        try {
            if ((mPlayerControl != null) && (mPlayerId != 0)) {
                mInBackground = isDisableRender;
                mPlayerControl.setInBackground(isDisableRender);
                if (!TextUtils.isEmpty(mSessionId)) {
                    if (isDisableRender) {
                        Stats.userBackground(mSessionId);
                    } else {
                        Stats.userForeground(mSessionId);
                    }
                }
            } else {
                throw new IllegalStateException("player not init.");
            }
        } finally {
            mPlayerLock.unlock();
        }
    }

    private void setPreviewDurationMillis(int durationMillis) {
        previewDurationMillis = durationMillis;
    }

    /**
     * Two roles. From PAUSED it resumes, for VOD only. When preparing it opens the native player:
     * COMPLETED and STOP first rewind to PREPARING, then open again at mSeekTo. Before
     * prepareAsync the state is IDLE or lower, and the call does nothing.
     */
    @Override
    public void start()
            throws IllegalStateException {
        PlayerLogger.i(TAG, "play start");
        isPlayComplete = false;// 播放完成状态
        if (mCurrentState == STATE_PAUSED) {
            if (isVod()) {
                mPlayerLock.lock();
                try {
                    if (mPlayerControl != null) {
                        PlayerLogger.d(TAG, "play");
                        mPlayerControl.pause(0); // 参数0为恢复播放
                        setCurState(STATE_PLAYING);
                    }
                } finally {
                    mPlayerLock.unlock();
                }
            }
        } else {
            if (mCurrentState <= STATE_IDLE) {
                return;
            }
            // Creates or refreshes the control with user, channel, sn and session id before any
            // open call reads them.
            initPlayerControl(mPlayType);
            mPlayerLock.lock();
            try {
                if (mPlayerControl != null) {
                    if (mCurrentState == STATE_COMPLETED || mCurrentState == STATE_STOP) {
                        setCurState(STATE_PREPARING);
                    }
                    if (mCurrentState == STATE_PREPARING) {
                        // Protocol 2 from scheduling uses the relay open; otherwise VOD opens
                        // through openHls (possibly via P2P) and live through openVideoUrl.
                        if (mReturnProto == 2) {
                            relayPlay();
                        } else {
                            if (isVod()) {
                                replayProxy(mSeekTo);
                            } else if (isLive()) {
                                rtmpLive();
                            }
                        }
                    }
                }
            } finally {
                mPlayerLock.unlock();
            }
        }
    }

    /**
     * Applies per-handle settings right after an open: mute, hardware decode flags, H.265 decoder
     * and stream type, then binds a pending display, re-applies background state, joins a deferred
     * group and sets the play mode. The open methods call it with mPlayerLock held, which relies
     * on reentrancy.
     */
    private void setPlayerId(int playerId) {
        PlayerLogger.i(TAG, "setPlayerId handle=" + playerId);
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                mPlayerControl.setPlayerId(playerId);
                PlayerLogger.i(TAG, "setPlayerId mMute= " + mMute);
                mPlayerControl.setMute(mMute);
            }
            // Uses mSessionId so that the decode mode is reported against the current session.
            setUseHw(mPlayerControl, mSessionId);
            mPlayerId = playerId;
            setUseQy265dec(mPlayerControl, mPlayerId, false);
            mPlayerControl.setStreamType(cStreamType());
        } finally {
            mPlayerLock.unlock();
        }

        if (firstSetDisplay) {
            if (mCurrentDisplay != null) {
                mCurrentDisplay.setHandle(playerId);
            }
            firstSetDisplay = false;
        }
        // disableRender throws when no handle exists, so this must follow the assignment of
        // mPlayerId above.
        disableRender(mInBackground);
        // A group requested before the control existed is applied once here.
        if (mAddToGroup) {
            mAddToGroup = false;
            addToGroup(mGroup);
        }
        setPlayMode(mPlayMode);
    }

    /**
     * Builds the hardware decode flag from the global settings, but only when hardware was
     * requested and no failure has been recorded; for example, H.264 enabled and H.265 disabled
     * gives flag 1. mHwDecode mirrors whether any bit is set and drives the switching and
     * statistics checks.
     */
    private void setUseHw(PlayerControl playerControl, String sid) {
        // The package name is sent to the native side together with the flags; if the lookup
        // fails, an empty name is sent.
        String packageNames = "";
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            packageNames = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        PlayerLogger.d(TAG, "packageName=" + packageNames);
        int flag = 0;
        // 未降级且选择硬解
        if (!mHwDecodeFailed && mDecodeMode == 11) {
            int enable264 = GPWebrtcSettings.getInstance().getEnableLiveHwDecodeH264();
            if (enable264 == 1) {
                flag |= PLAYER_HW_FLAG_H264;
            }
            int enable265 = GPWebrtcSettings.getInstance().getEnableLiveHwDecodeH265();
            if (enable265 == 1) {
                flag |= PLAYER_HW_FLAG_H265;
            }
        }
        PlayerLogger.i(TAG, "hw decode flag: 0b" + Integer.toBinaryString(flag));
        if (playerControl != null) {
            // 上报解码模式
            if (!TextUtils.isEmpty(sid)) {
                // b_hwdecode 标记是否开启硬解 1开 0关
                Stats.notifyCommonStat(sid, "decodemd", 402
                        , 0, "b_hwdecode=" + (flag != 0 ? "1" : "0"));
            }
            mHwDecode = flag != 0;
            playerControl.setUseHwDecoderPriority(flag, packageNames);
        }
    }

    /**
     * Opens the relay player with the H.265 flag from scheduling. A zero handle moves to ERROR
     * with error 1002/10005; otherwise info 2000/20001 is posted before the handle is configured
     * and started.
     */
    private void relayPlay() {
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                PlayerLogger.d(TAG, "mIsHevc=" + mIsHevc);
                int ret = mPlayerControl.openLivePlayer(0, 0, mIsHevc);
                if (ret != 0) {
                    sendMsg(MSG_PLAYER_INFO, 2000, 20001);
                    setPlayerId(ret);
                    mPlayerControl.setCallback(this);
                    if (previewDurationMillis > 0) { // 是否预览播放
                        mPlayerControl.setPreviewDuration(ret, previewDurationMillis);
                    }
                    mPlayerControl.startLive();
                } else {
                    setCurState(STATE_ERROR);
                    sendMsg(MSG_PLAYER_ERROR, 1002, 10005);
                }
            }
        } finally {
            mPlayerLock.unlock();
        }
    }

    /**
     * When P2P is available, the sn becomes a P2P task URL and replay runs from the callback,
     * possibly on another thread; otherwise the current mPlayUrl is opened directly.
     */
    private void replayProxy(final int seekto) {
        P2PServerHelper p2PServerHelper = getP2PServerHelper();
        if (p2PServerHelper != null) {
            p2PServerHelper.createTask(mSn, mForceP2P, new P2PServerHelper.CreateTaskCallback() {
                @Override
                public void onCallback(int ret, String p2pUrl) {
                    mPlayUrl = p2pUrl;
                    replay(seekto);
                }
            });
        } else {
            replay(seekto);
        }
    }

    /**
     * Opens VOD with openHls at seekto, honoring accurate seek, then configures and starts the
     * player. The progress timer is started before the open.
     */
    private void replay(int seekto) {
        PlayerLogger.d(TAG, "replay=" + seekto);
        initTimer();
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                int ret = mPlayerControl.openHls(mPlayUrl, 1, seekto, true, mSeekToAccurate ? 1 : 0);
                // 0 is the failure handle for every open call.
                if (ret == 0) {
                    setCurState(STATE_ERROR);
                    sendMsg(MSG_PLAYER_ERROR, 1002, 10005);
                    return;
                }
                setPlayerId(ret);
                if (mPlayerSettings != null) {
                    mPlayerControl.playerSetting(mPlayerSettings);
                }
                mPlayerControl.setCallback(this);
                if (ret != 0) {
                    if (previewDurationMillis > 0) { // 点播是否预览
                        mPlayerControl.setPreviewDuration(ret, previewDurationMillis);
                    }
                    mPlayerControl.startLive();
                }
                PlayerLogger.d(TAG, "open hls handle=" + ret + " seekto=" + seekto);
            }
        } catch (Exception e) {
            // Exceptions from the native open are only logged, and the state is left unchanged.
            PlayerLogger.e(TAG, e.getMessage());
        } finally {
            mPlayerLock.unlock();
        }
    }

    // Timer
    private Timer mTimer = null;
    /**
     * One Timer and one task per player; initTimer creates only what is missing, so repeated opens
     * do not stack tasks.
     */
    private TimerTask mTimerTask = null;

    /**
     * Runs once a second on the timer thread. For VOD in PLAYING or PAUSED it posts progress,
     * completion and buffered percentage to the event looper, and it cancels itself once the state
     * becomes ERROR.
     */
    private void initTimer() {
        if (mTimer == null) {
            PlayerLogger.d(TAG, "initTimer");
            mTimer = new Timer();
        }

        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if (mCurrentState == STATE_ERROR) {
                        PlayerLogger.d(TAG, "drop run");
                        unInitTimer();
                        return;
                    }
                    if ((mCurrentState == STATE_PLAYING || mCurrentState == STATE_PAUSED) && isVod()) {
                        // 更新播放进度
                        if (mPlayerControl != null && mCurrentState == STATE_PLAYING) {
                            long all = 0;
                            mPlayerLock.lock();
                            try {
                                if (mPlayerControl != null) {
                                    all = mPlayerControl.getPosition();
                                }
                            } finally {
                                mPlayerLock.unlock();
                            }
                            // getPosition packs progress in the high 32 bits and duration in the
                            // low 32. For example, 0x0000138800009C40 gives progress 5000 ms of
                            // 40000 ms; a zero value means no position yet.
                            if (all != 0) {
                                // 高32位值
                                int pro = (int) (all >> 32);
                                // 低32位值
                                int total = (int) all;
                                if (total != 0) {
                                    PlayerLogger.d(TAG, "[" + Thread.currentThread().getName() + "] onProgressChange duration : " + total + " progress : " + pro);
                                    sendMsg(MSG_PLAYER_PROGRESS_CHANGE, total, pro);
                                    // 播放结束回调
                                    if (total == pro && !isPlayComplete) {
                                        // Completion is inferred when progress equals duration.
                                        // isPlayComplete, shared with the -974 message path, makes
                                        // it fire only once.
                                        isPlayComplete = true;
                                        setCurState(STATE_COMPLETED);
                                        PlayerLogger.d(TAG, "onCompletion");
                                        sendMsg(MSG_PLAYER_COMPLETE);
                                    }
                                    if (mPlayMonitor != null) {
                                        mPlayMonitor.stat(1, total, pro, null);
                                    }
                                }
                            }
                        }

                        // 更新缓冲进度
                        if (mPlayerControl != null) {
                            int duration = getDuration();
                            int currentPosition = getCurrentPosition();

                            // Buffered time ahead of the position comes from the local cache
                            // helper when present, else from the native cache; the P2P cache
                            // replaces it when larger.
                            long cacheDuration = -1L;
                            if (mLocalServerHelper != null) {
                                cacheDuration = mLocalServerHelper.getCacheDuration();
                            } else {
                                mPlayerLock.lock();
                                try {
                                    if (mPlayerControl != null) {
                                        cacheDuration = mPlayerControl.getCacheDuration();
                                    }
                                } finally {
                                    mPlayerLock.unlock();
                                }
                            }

                            long cacheDruationP2p = 0;
                            if (mP2PServerHelper != null) {
                                cacheDruationP2p = mP2PServerHelper.getCacheDuration(mSn, getCurrentPosition());
                            }
                            if (cacheDuration < cacheDruationP2p) {
                                cacheDuration = cacheDruationP2p;
                            }

                            if (duration != 0 && currentPosition != 0 && cacheDuration > 0) {
                                PlayerLogger.d(TAG, "duration: " + duration + " current position: " + currentPosition + " cacheDuration: " + cacheDuration);
                                // Percent of the file covered by position plus buffer, capped at
                                // 100. For example, position 30000, cache 6000 and duration 60000
                                // give 60.
                                int cacheProgress = (currentPosition + (int) cacheDuration) * 100 / duration;
                                if (cacheProgress > 100) {
                                    cacheProgress = 100;
                                }
                                sendMsg(MSG_PLAYER_CACHE, cacheProgress, 0);
                                if (mPlayMonitor != null) {
                                    mPlayMonitor.stat(0, (int) cacheDuration, 0, null);
                                }
                            }
                        }
                    }
                }
            };
            mTimer.scheduleAtFixedRate(mTimerTask, 0, 1 * 1000);
        }
    }

    /**
     * Cancels both timer and task and nulls them, so the next initTimer builds new ones; a
     * cancelled Timer cannot be reused.
     */
    private void unInitTimer() {
        if (mTimer != null) {
            PlayerLogger.d(TAG, "unInitTimer");
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * Live open by URL, with the same failure and success handling as relayPlay; player settings
     * are applied once the handle exists.
     */
    private void rtmpLive() {
        PlayerLogger.d(TAG, "rtmpLive");
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                int ret = mPlayerControl.openVideoUrl(mPlayUrl);
                PlayerLogger.d(TAG, "openVideoUrl handle : " + ret);
                if (ret == 0) {
                    setCurState(STATE_ERROR);
                    sendMsg(MSG_PLAYER_ERROR, 1002, 10005);
                    return;
                }
                sendMsg(MSG_PLAYER_INFO, 2000, 20001);
                setPlayerId(ret);
                if (mPlayerSettings != null) {
                    mPlayerControl.playerSetting(mPlayerSettings);
                }
                mPlayerControl.setCallback(this);
                if (ret != 0) {
                    if (previewDurationMillis > 0) {// 是否预览播放
                        mPlayerControl.setPreviewDuration(ret, previewDurationMillis);
                    }
                    mPlayerControl.startLive();
                }
            }
        } finally {
            mPlayerLock.unlock();
        }
    }

    /**
     * Reuses an existing control. When screen-on is requested and no wake lock is held, a
     * screen-bright wake lock is acquired; stop releases it.
     */
    @SuppressLint("Wakelock")
    private void initPlayerControl(int playType) {
        PlayerLogger.d(TAG, "initPlayerControl playType=" + playTypeStr(playType));
        mPlayerLock.lock();
        try {
            if (mPlayerControl == null) {
                mPlayerControl = new PlayerControl();
            }
            mPlayerControl.setUid(mConfig.getUserId());
            mPlayerControl.setCid(mChannelId);
            mPlayerControl.setSN(mSn);
            mPlayerControl.setSid(mSessionId);
            if (mScreenOnWhilePlaying && (mWakeLock == null || !mWakeLock.isHeld())) {
                PowerManager powerManager = null;
                powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Play Lock");
                mWakeLock.acquire();
            }
        } catch (Exception e) {
            PlayerLogger.e(TAG, e.getMessage());
        } finally {
            mPlayerLock.unlock();
        }
    }

    /**
     * Repeats the handler teardown from release for players that are collected without release.
     */
    @Override
    protected void finalize() {
        // 释放事件线程
        mHandlerLock.lock();
        try {
            if (mEventHandler != null) {
                mEventHandler.removeCallbacksAndMessages(null);

                Looper looper = mEventHandler.getLooper();
                if (mHandlerThread != null && looper == mHandlerThread.getLooper()) {
                    looper.quit();
                }
                mEventHandler = null;
            }
        } finally {
            mHandlerLock.unlock();
        }
    }

    /**
     * Tears down playback but keeps the control, listeners and source so that start can open
     * again. It closes the native player with the reason, releases the wake lock, surfaces and EGL
     * surface, and cancels any resolution switch. It also sets firstSetDisplay so the display is
     * rebound after the next open.
     */
    @Override
    public void stop(int reason)
            throws IllegalStateException {
        PlayerLogger.i(TAG, "QHVCPlayer stop");
        mFailedHevcplayback = false;
        unInitTimer();
        // The state becomes STOP before the close, so the timer and late callbacks see it;
        // setSurface also ignores calls in STOP.
        setCurState(STATE_STOP);
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                mPlayerControl.close(reason);
            }
        } finally {
            mPlayerLock.unlock();
        }

        if (mScreenOnWhilePlaying) {
            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
            mScreenOnWhilePlaying = false;
        }

        onlyAudioPlay = false;
        audioReadyMsgReceive = false;
        videoReadyMsgReceive = false;
        firstSetDisplay = true;
        mFirstFrame = false;
        mPlayerId = 0;

        // 释放surface
        synchronized (this) {
            // Surface fields are guarded by this object's monitor, the same one the synchronized
            // setSurface holds.
            if (mSurfaceRead != null) {
                mSurfaceRead.release();
                mSurfaceRead = null;
            }
            mSurfaceTextCache = null;
            mSurfaceTextureCheck = null;

            if (mSurfaceTextureEGLSurface != null) {
                mSurfaceTextureEGLSurface.release();
                mSurfaceTextureEGLSurface = null;
            }
        }

        switchResolutionStopInternal(SWI_ERR_STOP);

        PlayerLogger.d(TAG, "QHVCPlayer stop end");

        // The P2P task is cancelled without waiting for its result.
        if (mP2PServerHelper != null) {
            mP2PServerHelper.cancelTask(mSn, new P2PServerHelper.CancelTaskCallback() {
                @Override
                public void onCallback(int ret) {

                }
            });
        }
    }

    /**
     * Without a control the group is remembered and applied later by setPlayerId; always returns
     * 0.
     */
    @Override
    public int addToGroup(int group) {
        PlayerLogger.i(TAG, "addToGroup=" + group);
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                mPlayerControl.addToGroup(group);
            } else {
                mAddToGroup = true;
                mGroup = group;
            }
        } finally {
            mPlayerLock.unlock();
        }
        return 0;
    }

    /**
     * Keeps every display in mDisplayList and one active display. A first display is bound now if
     * a handle exists, or later by setPlayerId. Switching to another display stops rendering on
     * the old one and starts the new one only after the first frame; setting the active display
     * again does nothing.
     */
    @Override
    public void setDisplay(ILiveCloudDisplay display) {
        PlayerLogger.d(TAG, "setDisplay");
        if (display == null) {
            PlayerLogger.d(TAG, "display is null");
            return;
        }
        if (mDisplayList == null) {
            mDisplayList = new LinkedList<>();
        }
        if (mCurrentDisplay == null) {
            if (!find(display)) {
                mDisplayList.add(display);
            }
            mCurrentDisplay = display;
            if (mPlayerId != 0) {
                mCurrentDisplay.setHandle(mPlayerId);
            } else {
                firstSetDisplay = true;
            }
        } else if (mCurrentDisplay != null) {
            if (find(display)) {
                if (mCurrentDisplay == display) {
                    return;
                }
                mCurrentDisplay.stopRender();
                mCurrentDisplay = display;
                if (mFirstFrame) {
                    mCurrentDisplay.startRender();
                }
            } else {
                mCurrentDisplay.stopRender();
                mDisplayList.add(display);
                mCurrentDisplay = display;
                if (mPlayerId != 0) {
                    mCurrentDisplay.setHandle(mPlayerId);
                }
                if (mFirstFrame) {
                    mCurrentDisplay.startRender();
                }
            }
        }
    }

    /**
     * Compares by identity, not equals, so two equal display objects count as distinct.
     */
    private boolean find(ILiveCloudDisplay fdisplay) {
        boolean find = false;
        if (mDisplayList != null && mDisplayList.size() > 0) {
            synchronized (mDisplayList) {
                Iterator<ILiveCloudDisplay> i = mDisplayList.iterator();
                while (i.hasNext()) {
                    ILiveCloudDisplay dp = (ILiveCloudDisplay) i.next();
                    if (dp == fdisplay) {
                        find = true;
                        break;
                    }
                }
            }
        }
        return find;
    }

    // ListenerInfo
    static class ListenerInfo {
        /**
         * Holds the user listeners and wraps each call. A missing listener is skipped, and most
         * callbacks are suppressed while the handle is 0, so events after stop are dropped. The
         * prepared and error callbacks skip the handle check, and an error may report handle 0.
         */
        QHVCPlayer qhvcPlayer;

        public ListenerInfo(QHVCPlayer player) {
            qhvcPlayer = player;
        }

        private OnPreparedListener onPreparedListener;
        private OnSeekCompleteListener onSeekCompleteListener;
        private OnErrorListener onErrorListener;
        private OnCompletionListener onCompletionListener;
        private OnInfoListener onInfoListener;
        private OnVideoSizeChangedListener onVideoSizeChangedListener;
        private OnBufferingUpdateListener onBufferingUpdateListener;
        private OnBufferingEventListener onBufferingEventListener;
        private onProgressChangeListener onProgressChangeListener;
        private AudioInfo audioInfo;
        private OnAudioPCMListener onAudioPCMListener;
        private long onAudioVolumePeriod = 0;
        private IQHVCPlayerAdvanced.OnAudioVolumeListener onAudioVolumeListener;
        private IQHVCPlayerAdvanced.OnUserDefinedDataListener onUserDefinedDataListener;
        private OnPlayerNetStatsListener onPlayerNetStatsListener;

        private int getHandle() {
            if (qhvcPlayer != null) {
                return qhvcPlayer.getHandle();
            } else {
                return 0;
            }
        }

        private void onPreparedSafeCall() {
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared();
            }
        }

        /**
         * Counts the seek in statistics even when no listener is set.
         */
        private void onSeekCompleteSafeCall() {
            qhvcPlayer.statsCount(KEY_STATS_SEEK_COUNT_INT);
            if (onSeekCompleteListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onSeekCompleteListener.onSeekComplete(handle);
                }
            }
        }

        private boolean onErrorSafeCall(int what, int extra) {
            if (onErrorListener != null) {
                return onErrorListener.onError(getHandle(), what, extra);
            }

            return false;
        }

        /**
         * Completion of VOD also cancels any resolution switch in progress.
         */
        private void onCompletionSafeCall() {
            if (qhvcPlayer != null && qhvcPlayer.isVod()) {
                qhvcPlayer.switchResolutionStopInternal(SWI_ERR_OTHER);
            }

            if (onCompletionListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onCompletionListener.onCompletion(handle);
                }
            }
        }

        private void onInfoSafeCall(int what, int extra) {
            if (onInfoListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onInfoListener.onInfo(handle, what, extra);
                }
            }
        }

        private void onVideoSizeChangedSafeCall(int width, int height) {
            if (onVideoSizeChangedListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onVideoSizeChangedListener.onVideoSizeChanged(handle, width, height);
                }
            }
        }

        private void onBufferingUpdateSafeCall(int percent) {
            if (onBufferingUpdateListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onBufferingUpdateListener.onBufferingUpdate(handle, percent);
                }
            }
        }

        private void onBufferingEventProgressSafeCall(int progress) {
            if (onBufferingEventListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onBufferingEventListener.onBufferingProgress(handle, progress);
                }
            }
        }

        /**
         * Buffering start pauses an active recording, and buffering stop resumes it.
         */
        private void onBufferingEventStartSafeCall() {
            if (onBufferingEventListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onBufferingEventListener.onBufferingStart(handle);
                }
            }

            // 缓冲时，暂停录制
            if (qhvcPlayer.isRecording) {
                qhvcPlayer.pauseRecord();
            }
        }

        private void onBufferingEventStopSafeCall() {
            if (onBufferingEventListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onBufferingEventListener.onBufferingStop(handle);
                }
            }

            //恢复录制暂停
            if (qhvcPlayer.isRecording) {
                qhvcPlayer.resumerRecord();
            }
        }

        private void setOnProgressChangeSafeCall(int total, int progress) {
            if (onProgressChangeListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onProgressChangeListener.onProgressChange(handle, total, progress);
                }
            }
        }

        /**
         * The audio format is fetched once through JNI and cached. If the fetch fails, nothing is
         * delivered and it is retried on the next frame. The shared buffer's position and limit
         * are reset to expose exactly size bytes.
         */
        private void onAudioFrameDataSafeCall(int id, int flags, int size, ByteBuffer buffer, long time) {
            if (onAudioPCMListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    // Java层缓存音频格式，避免重复JNI调用
                    if (audioInfo == null) {
                        audioInfo = new AudioInfo();
                        int ret = qhvcPlayer.getAudioInfo(audioInfo);
                        if (ret != 0 || audioInfo == null) {
                            audioInfo = null;
                            PlayerLogger.d(TAG, "get audio info failed.");
                        }
                    }
                    if (audioInfo != null) {
                        buffer.position(0);
                        buffer.limit(size);
                        //获取数据
                        onAudioPCMListener.onAudioPCM(handle, id, buffer, time
                                , audioInfo.getChannel(), audioInfo.getSampleRate(), audioInfo.getBitsPerSample());
                    }
                }
            }
        }

        private void onAudioVolumeSafeCall(int volume) {
            if (onAudioVolumeListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onAudioVolumeListener.onAudioVolume(handle, volume);
                }
            }
        }

        private void onUserDefinedDataSafeCall(byte[] data) {
            if (onUserDefinedDataListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onUserDefinedDataListener.onUserDefinedData(handle, data);
                }
            }
        }

        private void onPlayerNetStatsSafeCall(long dvbps, long dabps, long dvfps, long dafps, long fps, long bitrate, long param1, long param2, long param3) {
            if (onPlayerNetStatsListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onPlayerNetStatsListener.onPlayerNetStats(handle, dvbps, dabps, dvfps, dafps, fps, bitrate, param1, param2, param3);
                }
            }
        }
    }

    @Override
    public void setOnPlayerNetStatsListener(OnPlayerNetStatsListener listener) {
        mListenerInfo.onPlayerNetStatsListener = listener;
    }

    /**
     * Starts a new statistics session id from the time and a random number. Live sources that need
     * scheduling resolve asynchronously in doPrepare; VOD and other sources use the sn as the URL
     * and post onPrepared at once. Either way, start must be called from onPrepared to open
     * playback.
     */
    @Override
    public void prepareAsync() throws IllegalStateException {
        PlayerLogger.i(TAG, "prepareAsync");
        mStatBeginTick = System.currentTimeMillis();
        mSessionId = MD5.encryptMD5(String.valueOf(System.currentTimeMillis()) + String.valueOf(new Random().nextInt()));
        mSessionIdInitValue = mSessionId;
        statsSessionStart(mSessionId);

        if (isNeedSchedule()) {
            doPrepare(0);
        } else {
            PlayerLogger.d(TAG, "isNeedSchedule not mCallback");
            mPlayUrl = mSn;
            mReturnProto = 8;
            setCurState(STATE_PREPARING);
            sendMsg(MSG_PLAYER_PREPARE);
        }
    }

    /**
     * Event 4 with addresses stores protocol, URL and H.265 flag and moves to PREPARING; event 5
     * moves to ERROR with 1001/10002; other events are only logged. The callback may run on a
     * thread other than the event looper.
     */
    private void doPrepare(final int backup) {
        Schedule.scheduleDoscheduling(mSessionId
                ,mScheduleUrl
                ,mDelaySecond
                ,"0"
                ,null, 0, 1, null, null
                ,mSign
                ,"h265"
                ,"sd"
                ,mStreamType
                ,new ScheduleCallBack() {
                    @Override
                    public void scheduleState(int event, int errCode, String sid, ServerAddrs serverAddrs) {
                        PlayerLogger.i(TAG, "enent=" + event + " sid=" + sid + " serverAddress: " + (serverAddrs != null?serverAddrs.toString():" null"));
                        if (event == 4 && serverAddrs != null) {
                            PlayerLogger.d(TAG, serverAddrs.toString());
                            mReturnProto = serverAddrs.getProto();
                            mPlayUrl = serverAddrs.getMainAddr();
                            mIsHevc = serverAddrs.getIsH265();
                            setCurState(STATE_PREPARING);
                            // A retry after an H.265 failure restarts directly, since the caller
                            // already called start once.
                            if (mFailedHevcplayback) {
                                start();
                            } else {
                                sendMsg(MSG_PLAYER_PREPARE);
                            }
                        } else if (event == 5) {
                            setCurState(STATE_ERROR);
                            sendMsg(MSG_PLAYER_ERROR, 1001, 10002);
                        }
                    }
                });
    }

    /**
     * VOD never schedules; for live, Schedule decides from the sn whether scheduling is needed.
     */
    private boolean isNeedSchedule() {
        boolean need = false;
        if (isVod()) {
            return need;
        }
        if (!TextUtils.isEmpty(mSn)) {
            need = Schedule.scheduleIsNecessary(mSn);
            PlayerLogger.d(TAG, "need schedule=" + need);
        }
        return need;
    }

    private boolean isVod() {
        return mPlayType == 1;
    }

    private boolean isLive() {
        return mPlayType == 0;
    }

    @Override
    public boolean isPlaying() {
        PlayerLogger.d(TAG, "isPlaying");
        return mCurrentState == STATE_PLAYING;
    }

    /**
     * VOD only: throws for live and for states without an open stream. A successful pause cancels
     * any resolution switch, because the handover requires PLAYING.
     */
    @Override
    public void pause()
            throws IllegalStateException {
        PlayerLogger.i(TAG, "pause");
        if (isLive()) {
            throw new IllegalStateException("live not support 'pause()'");
        }

        if (mCurrentState == STATE_ERROR || mCurrentState == STATE_PREPARING ||
                mCurrentState == STATE_UNINIT || mCurrentState == STATE_IDLE || mCurrentState == STATE_STOP) {
            throw new IllegalStateException();
        }

        boolean isSuccess = false;
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                mPlayerControl.pause(-1);
                setCurState(STATE_PAUSED);
                isSuccess = true;
            }
        } finally {
            mPlayerLock.unlock();
        }

        // 自适应中途
        if (isSuccess) {
            switchResolutionStopInternal(SWI_ERR_PAUSE);
        }

    }

    @Override
    public boolean isPaused() {
        PlayerLogger.d(TAG, "isPaused");
        return mCurrentState == STATE_PAUSED;
    }

    @Override
    public void seekTo(int millis)
            throws IllegalStateException {
        seekTo(millis, false);
    }

    /**
     * Allowed for VOD in PREPARING, PLAYING, PAUSED and COMPLETED. A seek from COMPLETED returns
     * to PLAYING and clears the completion flag so completion can fire again. mIsSeek holds back
     * the seek-complete callback until buffering stops.
     */
    @Override
    public void seekTo(int millis, boolean accurate)
            throws IllegalStateException {
        PlayerLogger.i(TAG, "seekTo=" + millis + " accurate: " + accurate);
        if (isLive()) {
            throw new IllegalStateException("live not support 'seekTo(int millis)'");
        }

        if (mCurrentState == STATE_ERROR || mCurrentState == STATE_UNINIT ||
                mCurrentState == STATE_IDLE || mCurrentState == STATE_STOP) {
            throw new IllegalStateException();
        }

        boolean isSuccess = false;
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                mSeekTo = millis;
                mIsSeek = true;
                if (mCurrentState == STATE_COMPLETED) {
                    setCurState(STATE_PLAYING);
                }
                isPlayComplete = false;
                int seek = mPlayerControl.seekTo(millis, accurate);
                PlayerLogger.i(TAG, "seekReturn=" + seek);
                isSuccess = true;
            }
        } finally {
            mPlayerLock.unlock();
        }

        if (isSuccess) {
            // stat seek
            if (mPlayMonitor != null) {
                mPlayMonitor.stat(6, 0, 0, null);
            }

            // Switch resolution visit seek
            switchResolutionStopInternal(SWI_ERR_SEEK);
        }
    }

    /**
     * The rate is kept in mPlayBackRate, which the audio-ready message re-applies and the switch
     * timing reads. Without an open handle the call is ignored silently.
     */
    @Override
    public void setPlayBackRate(float rate)
            throws IllegalStateException {
        PlayerLogger.i(TAG, "setPlayBackRate rate=" + rate);
        boolean isSuccess = false;
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null && mPlayerId != 0) {
                mPlayBackRate = rate;
                mPlayerControl.setPlayBackRate(rate);
                isSuccess = true;
            }
        } finally {
            mPlayerLock.unlock();
        }

        if (isSuccess) {
            switchResolutionStopInternal(SWI_ERR_PLAYBACK_RATE);
            if (mPlayMonitor != null) {
                mPlayMonitor.stat(7, 0, 0, rate);
            }
        }
    }

    /**
     * VOD only; returns the high 32 bits of the packed position. Live and a missing position give
     * 0.
     */
    @Override
    public int getCurrentPosition() {
        PlayerLogger.d(TAG, "getCurrentPosition");
        if (isVod()) {
            long all = 0;
            mPlayerLock.lock();
            try {
                if (mPlayerControl != null) {
                    all = mPlayerControl.getPosition();
                }
            } finally {
                mPlayerLock.unlock();
            }
            if (all != 0) {
                // 高32位值
                int pro = (int) (all >> 32);
                return pro;
            }
        }
        return 0;
    }

    /**
     * Low 32 bits of the same packed value; for example, 0x0000138800009C40 gives 40000.
     */
    @Override
    public int getDuration() {
        PlayerLogger.d(TAG, "getDuration");
        if (isVod()) {
            long all = 0;
            mPlayerLock.lock();
            try {
                if (mPlayerControl != null) {
                    all = mPlayerControl.getPosition();
                }
            } finally {
                mPlayerLock.unlock();
            }
            if (all != 0) {
                // 低32位值
                int total = (int) all;
                return total;
            }
        }
        return 0;
    }

    @Override
    public void stop() throws IllegalStateException {
        stop(0);
    }

    /**
     * Final teardown: clears pending messages and stops a private looper, drops the control
     * reference, ends scheduling, closes the statistics session as the last one, and resets
     * displays, swap flag, record listener and rate. It does not close the native player itself;
     * stop does that.
     */
    @Override
    public void release() {
        PlayerLogger.i(TAG, "release");
        // 释放事件线程
        mHandlerLock.lock();
        try {
            if (mEventHandler != null) {
                mEventHandler.removeCallbacksAndMessages(null);

                Looper looper = mEventHandler.getLooper();
                if (mHandlerThread != null && looper == mHandlerThread.getLooper()) {
                    looper.quit();
                }
                mEventHandler = null;
            }
        } finally {
            mHandlerLock.unlock();
        }

        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                mPlayerControl = null;
            }
        } finally {
            mPlayerLock.unlock();
        }

        if (!TextUtils.isEmpty(mSessionId)) {
            Schedule.scheduleDestroy(mSessionId);
            // isHw reports hardware decoding only if it was chosen and never failed.
            statsSessionStop(mSessionId, true, mHwDecode && !mHwDecodeFailed, mMediaInfoMap, mStatsMap, mAverageBitrate, mAverageFps);
        }

        setCurState(STATE_UNINIT);
        releaseDisplayList();
        mCurrentDisplay = null;
        mUseSwapSurface = false;
        mOnRecordListener = null;
        mPlayBackRate = PLAYBACK_RATE_DEFAULT;
    }

    private void releaseDisplayList() {
        if (mDisplayList != null) {
            synchronized (mDisplayList) {
                if (mDisplayList != null) {
                    mDisplayList.clear();
                    mDisplayList = null;
                }
            }
        }
    }

    /**
     * Does nothing when the value is unchanged. The new value is stored first, so a call without a
     * handle throws but setPlayerId still applies it at the next open.
     */
    @Override
    public void setMute(boolean isMute)
            throws IllegalStateException{
        PlayerLogger.i(TAG, "setMute mMute=" + mMute + " mute=" + isMute);
        if (mMute == isMute) {
            return;
        }
        mMute = isMute;
        mPlayerLock.lock();
        try {
            if ((mPlayerControl != null) && (mPlayerId != 0)) {
                PlayerLogger.d(TAG, "setMute handle=" + mPlayerId);
                mPlayerControl.setMute(mMute);
            } else {
                throw new IllegalStateException("play not init.");
            }
        } finally {
            mPlayerLock.unlock();
        }
    }

    /**
     * Setting a listener starts native AAC delivery into the shared buffer; clearing it stops
     * delivery only if a listener was set.
     */
    @Override
    public void setOnAudioPCMListener(OnAudioPCMListener listener) {
        // 如果音频采样回调为空，则关闭采样
        if (listener == null) {
            if (mListenerInfo.onAudioPCMListener != null) {
                stopRecordAAC();
                mListenerInfo.onAudioPCMListener = null;
            }
        } else {
            //否则打开采样
            mListenerInfo.onAudioPCMListener = listener;
            startRecordAAC();
        }
    }

    /**
     * Allocates the 40960-byte direct buffer once and hands it to the native player when a handle
     * is open.
     */
    private void startRecordAAC() {
        PlayerLogger.d(TAG, "startRecordAAC");
        if (mAACByteBuffer == null) {
            mAACByteBuffer = ByteBuffer.allocateDirect(AAC_BUFFER_SIZE);
        }
        mPlayerLock.lock();
        try {
            if ((mPlayerControl != null) && (mPlayerId != 0)) {
                mPlayerControl.startRecordAAC(mAACByteBuffer, AAC_BUFFER_SIZE, System.currentTimeMillis());
            }
        } catch (Exception e) {
            PlayerLogger.e(TAG, e.getMessage());
        } finally {
            mPlayerLock.unlock();
        }
    }

    private void stopRecordAAC() {
        PlayerLogger.d(TAG, "stopRecordAAC");
        mPlayerLock.lock();
        try {
            if ((mPlayerControl != null) && (mPlayerId != 0)) {
                mPlayerControl.stopRecordAAC();
            }
        } catch (Exception e) {
            PlayerLogger.e(TAG, e.getMessage());
        } finally {
            mPlayerLock.unlock();
        }
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mListenerInfo.onBufferingUpdateListener = listener;
    }

    @Override
    public void setOnBufferingEventListener(OnBufferingEventListener listener) {
        mListenerInfo.onBufferingEventListener = listener;
    }

    @Override
    public boolean isMute() {
        return mMute;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean onWhilePlaying) {
        PlayerLogger.d(TAG, "ScreenOnWhilePlaying=" + onWhilePlaying);
        mScreenOnWhilePlaying = onWhilePlaying;
    }

    @Override
    public int getPlayerId() {
        return mPlayerId;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mListenerInfo.onPreparedListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mListenerInfo.onSeekCompleteListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mListenerInfo.onErrorListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mListenerInfo.onCompletionListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mListenerInfo.onInfoListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mListenerInfo.onVideoSizeChangedListener = listener;
    }

    // 播放器消息
    public static class PlayerMsg {
        /**
         * Copy of a native callback's arguments, carried as the Message object so that
         * onPlayerMsgHandle runs on the event looper.
         */
        public int handle;
        public int command;
        public long para1;
        public long para2;
        public int user;

        public PlayerMsg(int handle, int command, long para1, long para2, int user) {
            this.handle = handle;
            this.command = command;
            this.para1 = para1;
            this.para2 = para2;
            this.user = user;
        }

    }

    /**
     * Runs on the looper chosen in the constructor. Every listener callback, the periodic
     * audio-volume and live-stats messages and the resolution-switch checks run here.
     */
    private class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAYER_NOTIFY: {
                    if (null != msg.obj && msg.obj instanceof PlayerMsg) {
                        PlayerMsg o = (PlayerMsg) msg.obj;
                        onPlayerMsgHandle(o.handle, o.command, o.para1, o.para2, o.user);
                    }
                    break;
                }

                case MSG_PLAYER_PREPARE: {
                    mListenerInfo.onPreparedSafeCall();
                    break;
                }

                case MSG_PLAYER_PROGRESS_CHANGE: {
                    mListenerInfo.setOnProgressChangeSafeCall(msg.arg1, msg.arg2);
                    break;
                }

                case MSG_PLAYER_COMPLETE: {
                    mListenerInfo.onCompletionSafeCall();
                    break;
                }

                case MSG_PLAYER_CACHE: {
                    mListenerInfo.onBufferingUpdateSafeCall(msg.arg1);
                    break;
                }

                case MSG_PLAYER_INFO: {
                    mListenerInfo.onInfoSafeCall(msg.arg1, msg.arg2);
                    break;
                }

                case MSG_PLAYER_ERROR: {
                    mListenerInfo.onErrorSafeCall(msg.arg1, msg.arg2);
                    break;
                }

                // Polls the volume only while playing, then re-arms after onAudioVolumePeriod
                // milliseconds while a listener remains. Removing the message first keeps a single
                // one pending.
                case MSG_PLAYER_AUDIO_VOLUME_HEIGHT: {
                    int v = -1;
                    mPlayerLock.lock();
                    try {
                        if (mPlayerControl != null && mCurrentState == STATE_PLAYING) {
                            v = mPlayerControl.getAudioVolumeHeight();
                        }
                    } finally {
                        mPlayerLock.unlock();
                    }
                    PlayerLogger.d(TAG, "onAudioVolume v = " + v);
                    if (v >= 0) {
                        mListenerInfo.onAudioVolumeSafeCall(v);
                    }
                    if (mListenerInfo.onAudioVolumeListener != null && mListenerInfo.onAudioVolumePeriod > 0) {
                        removeHandlerMsg(MSG_PLAYER_AUDIO_VOLUME_HEIGHT);
                        sendMsgDelayed(MSG_PLAYER_AUDIO_VOLUME_HEIGHT, mListenerInfo.onAudioVolumePeriod);
                    }
                    break;
                }

                // One-shot check shortly after playback starts, using the buffered time. Under 200
                // ms it goes to the last rendition, 200 to 1999 ms to the next one, and 2000 ms or
                // more keeps the current one. For example, three sources at index 0 with 150 ms
                // buffered choose index 2.
                case MSG_PLAYER_FIRST_SCREEN_SWITCH_RESOLUTION_CHECK: {
                    PlayerLogger.d(TAG, "QHVCPlayer do first screen switch resolution check.");
                    if (!mIsSwitchFastCheck) {
                        return;
                    }
                    mIsSwitchFastCheck = false;

                    // Any of these conditions cancels the check, including hardware decoding, a
                    // pending seek, a switch already running or no lower rendition left.
                    if (!isPlaying()
                            || mHwDecode
                            || mInBackground
                            || isPlayComplete
                            || mIsSeek
                            || !isResolutionAdapt
                            || mSource == null || !(mSourceIndex + 1 < mSource.length)
                            || mResolutionMgr == null || mResolutionMgr.getSwitchStatus() != 0
                            || mPlayMonitor == null) {
                        return;
                    }
                    long cacheDuration = -1;
                    mPlayerLock.lock();
                    try {
                        if (mPlayerControl != null) {
                            cacheDuration = mPlayerControl.getCacheDuration();
                        }
                    } finally {
                        mPlayerLock.unlock();
                    }

                    PlayerLogger.d(TAG, "QHVCPlayer first screen switch resolution check. cache duration = " + cacheDuration);
                    if (cacheDuration >= 0 && cacheDuration < 200) {
                        // 最后一路
                        int newIndex = mSource.length - 1;
                        if (newIndex > 0 && newIndex != mSourceIndex) {
                            switchResolutionImpl(newIndex, switchResolutionListener, true, true);
                        }
                    } else if (cacheDuration >= 200 && cacheDuration < 2000) {
                        // 下一路
                        int newIndex = mSourceIndex + 1;
                        if (newIndex < mSource.length) {
                            switchResolutionImpl(newIndex, switchResolutionListener, true, true);
                        }
                    }
                    break;
                }

                // Periodic adaptive check, re-armed every second while adaptation is on. When the
                // monitor asks for a switch, it moves one rendition down, or two after a failed
                // attempt unless the next is already the last. The last rendition is attempted at
                // most twice in a row.
                case MSG_PLAYER_AUTO_SWITCH_RESOLUTION_CHECK: {
                    if (isPlaying()
                            && !mHwDecode
                            && !mIsSeek
                            && !mInBackground
                            && !isPlayComplete
                            && isResolutionAdapt
                            && mSource != null
                            && mSourceIndex + 1 < mSource.length
                            && mResolutionMgr != null
                            && mResolutionMgr.getSwitchStatus() == 0
                            && mPlayMonitor != null
                            && mPlayMonitor.needSwitchResolution(mContext, true, false)) {
                        PlayerLogger.d(TAG, "handler msg player auto switch resolution check.");
                        int newIndex = mSourceIndex + 1;
                        if (mIsPrevSwitchFailed && newIndex < mSource.length - 1) { // 最后一路可重试
                            newIndex++;
                        }
                        if (newIndex == mSource.length - 1) { // 切换最后一路
                            if (mLastIndexSwitchTryCount < 2) {
                                mLastIndexSwitchTryCount++;
                                switchResolutionImpl(newIndex, switchResolutionListener, true, false);
                            } else {
                                PlayerLogger.i(TAG, "last index switch retry " + mLastIndexSwitchTryCount + " do nothing.");
                            }
                        } else {
                            mLastIndexSwitchTryCount = 0;
                            switchResolutionImpl(newIndex, switchResolutionListener, true, false);
                        }
                    }

                    if (isResolutionAdapt) {
                        removeHandlerMsg(MSG_PLAYER_AUTO_SWITCH_RESOLUTION_CHECK);
                        sendMsgDelayed(MSG_PLAYER_AUTO_SWITCH_RESOLUTION_CHECK, 1000);
                    }
                    break;
                }
                // Fires at the handover time computed in onPlayerOpened.
                case MSG_PLAYER_SWITCH_DO: {
                    switchResolutionDo();
                    break;
                }
                // Live statistics every 60 s, re-armed each time; reportPlayStart arms the first
                // one.
                case MSG_STATS_LIVE: {
                    statsLiveFixedTime();
                    sendMsgDelayed(MSG_STATS_LIVE, STATS_LIVE_DELAY);
                    break;
                }
                default:
                    break;
            }

        }
    }

    /**
     * Entry point for native callbacks, which arrive off the event looper. It filters a few
     * messages and posts the rest to the event looper in order; after release, messages are logged
     * and dropped.
     */
    @Override
    public void onPlayerMsg(int handle, int command, long para1, long para2, int user) {
        boolean isMsgSend = true;
        // A video-ready message (-999) is dropped unless the player is preparing or started as
        // audio only. This stops a late ready message after a stop or a switch from restarting
        // rendering.
        if (command == -999 && mCurrentState != STATE_PREPARING && !onlyAudioPlay) {
            isMsgSend = false;
        }
        // Status updates (-996) after completion are dropped, so no buffering events reach
        // listeners for a finished stream.
        if (command == -996 && mCurrentState == STATE_COMPLETED) {
            isMsgSend = false;
        }
        if (isMsgSend) {
            mHandlerLock.lock();
            try {
                if (mEventHandler != null) {
                    mEventHandler.obtainMessage(MSG_PLAYER_NOTIFY, new PlayerMsg(handle, command, para1, para2, user)).sendToTarget();
                } else {
                    PlayerLogger.d(TAG, "event handler is null. filter msg. handle=" + handle + " command=" + command + " para1=" + para1 + " para2=" + para2 + " user=" + user);
                }
            } finally {
                mHandlerLock.unlock();
            }
        }
    }

    /**
     * Maps native message codes to state changes and listener callbacks on the event looper; the
     * log text in each case names the code. Unknown codes are only logged.
     */
    public void onPlayerMsgHandle(int handle, int command, long para1, long para2, int user) {
        switch (command) {
            case 10:
                PlayerLogger.i(TAG, "JPLAYER_MSG_START_SUCCESS");
                break;
            case -1001:
                PlayerLogger.e(TAG, "JPLAYER_MSG_NO_INIT_FAIL");
                // -930 sets mFormatNotSupport before reporting 1003; a following -1001 then only
                // clears the flag instead of reporting a second error.
                if (mFormatNotSupport) {
                    mFormatNotSupport = false;
                } else {
                    // Input/Output error
                    setCurState(STATE_ERROR);
                    mListenerInfo.onErrorSafeCall(1002, 10004);
                }

                break;
            case -931:
                PlayerLogger.e(TAG, "JPLAYER_MSG_ERROR_FILENOTOPEN handle=" + handle + " command=" + command + " para1=" + para1 + " para2=" + para2 + " user=" + user);
                mListenerInfo.onErrorSafeCall(1004, (int) para1);
                break;
            case -930:
                setCurState(STATE_ERROR);
                PlayerLogger.e(TAG, "JPLAYER_MSG_ERROR_FORMATNOTSUPPORT");
                mFormatNotSupport = true;
                mListenerInfo.onErrorSafeCall(1003, (int) para1);
                break;
            case -899:
                PlayerLogger.d(TAG, "JPLAYER_MSG_BUSY");
                break;
            case -950:
                PlayerLogger.d(TAG, "JPLAYER_MSG_STARTBUFFERING");
                // Buffering start and stop from these messages count only while PLAYING.
                if (mCurrentState != STATE_PLAYING) {
                    return;
                }
                mListenerInfo.onBufferingEventStartSafeCall();
                break;
            case -949:
                PlayerLogger.d(TAG, "JPLAYER_MSG_STOPBUFFERING");
                if (mCurrentState != STATE_PLAYING) {
                    return;
                }
                mListenerInfo.onBufferingEventStopSafeCall();
                break;
            case -929:
                PlayerLogger.d(TAG, "JPLAYER_MSG_VIDEOCACHE handle=" + handle + " para1=" + para1);
                if (para1 == 1) {
                    mListenerInfo.onInfoSafeCall(2006, 20002);
                } else {
                    PlayerLogger.e(TAG, "JPLAYER_MSG_VIDEOCACHE FAILED");
                    mListenerInfo.onInfoSafeCall(2006, 20003);
                }
                break;
            case -975:
                setCurState(STATE_ERROR);
                PlayerLogger.e(TAG, "JPLAYER_MSG_CONNECT_FAILED. para1: " + para1);
                // para1 selects the extra code: 0 gives 10006, 1 gives 10009, and anything else
                // gives 10000.
                if (para1 == 0) {
                    // Input/Output error
                    mListenerInfo.onErrorSafeCall(1002, 10006);
                } else if (para1 == 1) {
                    // Input/Output error
                    mListenerInfo.onErrorSafeCall(1002, 10009);
                } else {
                    // Input/Output error
                    mListenerInfo.onErrorSafeCall(1002, 10000);
                }

                break;
            case -1000:
                PlayerLogger.e(TAG, "JPLAYER_MSG_SUBSCRIBE_FAILED");
                setCurState(STATE_ERROR);
                // Input/Output error
                mListenerInfo.onErrorSafeCall(1002, 10007);
                break;
            case -978:
                PlayerLogger.e(TAG, "JPLAYER_MSG_SESSION_CONNECTED");
                break;
            case -979:
                PlayerLogger.i(TAG, "JPLAYER_MSG_SESSION_CLOSED");
                mListenerInfo.onInfoSafeCall(2004, 20001);
                break;
            case -973:
                PlayerLogger.i(TAG, "JPLAYER_MSG_CONNECT_INBACKGOURND");
                mListenerInfo.onInfoSafeCall(2005, 20001);
                break;
            case -995:
                videoWidth = (int) para1;
                videoHeight = (int) para2;
                PlayerLogger.i(TAG, "JPLAYER_MSG_VIDEO_SIZE_CHANGE videoWidth=" + videoWidth + " videoHeight=" + videoHeight);
                // The width is scaled by the sample aspect ratio; for example, 720 wide with SAR
                // 4:3 reports 960.
                if (mSarNum > 0 && mSarDen > 0) {
                    videoWidth = videoWidth * mSarNum / mSarDen;
                }
                mListenerInfo.onVideoSizeChangedSafeCall(videoWidth, videoHeight);
                break;
            // End of stream. For VOD in PLAYING a final progress of duration over duration is
            // forced, then the state becomes COMPLETED. Completion is reported only if the timer
            // has not already reported it.
            case -974:
                PlayerLogger.i(TAG, "JPLAYER_MSG_CONNECT_COMPLETE");
                // 播放结束
                if (mCurrentState == STATE_PLAYING && isVod()) {
                    long all = 0;
                    mPlayerLock.lock();
                    try {
                        if (mPlayerControl != null) {
                            all = mPlayerControl.getPosition();
                        }
                    } finally {
                        mPlayerLock.unlock();
                    }
                    if (all != 0) {
                        int pro = (int) (all >> 32);
                        int total = (int) all;
                        PlayerLogger.d(TAG, "msg complete. onProgressChange total : " + total + " pro : " + pro);
                    }
                    PlayerLogger.d(TAG, "msg complete. vod. handle progress 100%");
                    // 强制100%
                    int duration = getDuration();
                    mListenerInfo.setOnProgressChangeSafeCall(duration, duration);
                }
                setCurState(STATE_COMPLETED);
                if (!isPlayComplete) {
                    isPlayComplete = true;
                    mListenerInfo.onCompletionSafeCall();
                }
                break;
            case -992:
                PlayerLogger.d(TAG, "JPLAYER_MSG_AUDIO_IS_READY para1: " + para1);
                // A non-default rate set before the audio path was ready is applied now.
                if (!isDefaultPlayBackRate(mPlayBackRate)) {
                    PlayerLogger.d(TAG, "receive audio is ready, set playback rate: " + mPlayBackRate);
                    mPlayerLock.lock();
                    try {
                        if (mPlayerControl != null) {
                            mPlayerControl.setPlayBackRate(mPlayBackRate);
                        }
                    } finally {
                        mPlayerLock.unlock();
                    }
                }
                audioReadyMsgReceive = true;
                // With para1 0 the stream is treated as audio only: playback starts from PREPARING
                // on sound alone, and a later -999 only starts rendering.
                if (0 == para1) {
                    onlyAudioPlay = true;
                    if (mCurrentState == STATE_PREPARING) {
                        setCurState(STATE_PLAYING);
                        // 播放
                        mPlayerLock.lock();
                        try {
                            if (mPlayerControl != null) {
                                mPlayerControl.playSound();
                            }
                        } finally {
                            mPlayerLock.unlock();
                        }
                        reportPlayStart();

                        PlayerLogger.d(TAG, "mIsHevc=" + mIsHevc);
                        if (mIsHevc == 1) {
                            mListenerInfo.onInfoSafeCall(2007, 20004);
                        }
                    }
                } else {
                    onlyAudioPlay = false;
                }
                break;
            case -996: {
                PlayerLogger.v(TAG, "JPLAYER_MSG_STATUS_UPDATE=" + handle + " command=" + command + " para1=" + para1 + " para2=" + para2 + " user=" + user);
                replayStatusUpdate(para1, para2, user);
                break;
            }
            // Video ready. After an audio-only start it only starts rendering, once. From
            // PREPARING it moves to PLAYING, starts rendering and sound, and reports start.
            case -999:
                PlayerLogger.d(TAG, "JPLAYER_MSG_VIDEO_IS_READY. para1: " + para1);
                if (onlyAudioPlay) {
                    onlyAudioPlay = false;
                    if (isPlaying() && mCurrentDisplay != null) {
                        PlayerLogger.d(TAG, "startRender handle : " + mPlayerId);
                        if (!mFirstFrame) {
                            mCurrentDisplay.startRender();
                            mFirstFrame = true;
                        }
                    }
                } else {
                    // 添加是否在playing状态的判断
                    if (mCurrentState == STATE_PREPARING) {
                        setCurState(STATE_PLAYING);
                        if (mCurrentDisplay != null) {
                            PlayerLogger.i(TAG, "startRender handle : " + mPlayerId);
                            if (!mFirstFrame) {
                                mCurrentDisplay.startRender();
                                mFirstFrame = true;
                            }
                        }
                        mPlayerLock.lock();
                        try {
                            if (mPlayerControl != null) {
                                mPlayerControl.playSound();
                            }
                        } finally {
                            mPlayerLock.unlock();
                        }
                        reportPlayStart();

                        PlayerLogger.d(TAG, "mIsHevc=" + mIsHevc);
                        if (mIsHevc == 1) {
                            mListenerInfo.onInfoSafeCall(2007, 20004);
                        }
                    }
                }
                break;
            case -500:// 视频录制回调
                PlayerLogger.d(TAG, "JPLAYER_MSG_RECORD_SUCCUSS handle=" + handle);
                if (mOnRecordListener != null) {
                    mOnRecordListener.onRecordSuccess();
                }
                break;
            case -991:
                mSarNum = (int) para1;
                mSarDen = (int) para2;
                PlayerLogger.i(TAG, "JPLAYER_MSG_VIDEO_SAR mSarNum=" + mSarNum + " mSarDen=" + mSarDen);
                break;
            case -998:
                PlayerLogger.d(TAG, "JPLAYER_MSG_VIDEO_RESOLUTION");
                break;
            case -994: {
                PlayerLogger.d(TAG, "JPLAYER_MSG_DVRENDER handle=" + handle + " para1=" + para1 + " para2=" + para2);
                if (para1 == 1) {
                    // 首屏开始
                    mListenerInfo.onInfoSafeCall(2010, 20001);

                } else if (para1 == 2) {
                    // 结束
                    mListenerInfo.onInfoSafeCall(2011, 20001);
                } else if (para1 == 3) {
                    // 首帧回调
                    PlayerLogger.i(TAG, "first frame render time=" + (System.currentTimeMillis() - mStatBeginTick) + ", url=" + mPlayUrl);
                    mListenerInfo.onInfoSafeCall(2012, 20001);
                } else if (para1 == 4) {
                    // 渲染
                    mListenerInfo.onInfoSafeCall(2013, 20001);
                }
                break;
            }
            case -700: {
                PlayerLogger.d(TAG, "JPLAYER_MSG_DVRENDER_RESETSURFACE handle=" + handle + " para1=" + para1 + " para2=" + para2);
                mListenerInfo.onInfoSafeCall(2014, 20001);
                break;
            }
            case -601:
                mPropertyRotate = (int) para1;
                PlayerLogger.i(TAG, "JPLAYER_MSG_FILE_PROPERTY_ROTATE mPropertyRotate=" + mPropertyRotate);
                break;
            case -972:
                PlayerLogger.i(TAG, "JPLAYER_MSG_STATUS_SEEK. " + para1);
                if (para1 == -1) {
                    // 拖动结束
                    mListenerInfo.onInfoSafeCall(2009, 20001);
                }

                break;
            case -997:
                PlayerLogger.d(TAG, "JPLAYER_MSG_AUDIO_IS_SILENT");
                break;
            // Hardware decoder failure: reports it with URL and codec and sets the process-wide
            // failure flag, but only when URL and channel are non-empty. Then, on the event
            // looper, it stops, switches to software decoding and restarts at the same position
            // under a new session id.
            case -800: {
                PlayerLogger.e(TAG, "JPLAYER_MSG_HW_DECODER_IS_NOT_SUPPORT");
                // 上报硬解失败事件
                String encoderUrl = "";
                try {
                    encoderUrl = URLEncoder.encode(mPlayUrl, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    encoderUrl = "";
                    PlayerLogger.e(TAG, e.getMessage());
                }
                if (!TextUtils.isEmpty(encoderUrl) && !TextUtils.isEmpty(mChannelId)) {
                    String codecId = "";
                    Map<String, Object> map = getMediaInformation();
                    Object codec = map.get("video_format");
                    if (codec != null && codec instanceof String) {
                        codecId = codec.toString();
                    }
                    // b_url 播放流地址 b_ishevc 是否为h265
                    String s = "b_url=" + encoderUrl
                            + "&b_ishevc=" + mIsHevc
                            + "&codec=" + codecId;
                    Stats.notifyCommonStat(mSessionId, "hwdecodefail", 403
                            , (int) para2, s);
                    mHwDecodeFailed = true;
                }
                // 降级为软解播放
                postMsg(new Runnable() {
                    @Override
                    public void run() {
                        PlayerLogger.d(TAG, "JPLAYER_MSG_HW_DECODER_IS_NOT_SUPPORT stop");
                        // The position is read before stop closes the native player.
                        int seekValue = getCurrentPosition();
                        statsSessionStop(mSessionId, false, mHwDecode && !mHwDecodeFailed, mMediaInfoMap, mStatsMap, mAverageBitrate, mAverageFps);
                        stop();
                        setDecoderMode(10);
                        PlayerLogger.d(TAG, "QHVCPlayer setDecoderMode(LIVECLOUD_SOFT_DECODE_MODE) seekValue = " + seekValue);
                        if (mInBackground && 0 != mPlayerId) {
                            disableRender(true);
                            PlayerLogger.d(TAG, "QHVCPlayer setInBackground(true)");
                        }
                        mSeekTo = seekValue;
                        mSessionId = mSessionIdInitValue + SESSION_ID_SUFFIX_HW_FAILED;
                        statsSessionStart(mSessionId);
                        start();
                    }
                });
                break;
            }
            // H.265 playback failure: stops on the event looper, then after 2.5 s resumePlay
            // schedules again. mFailedHevcplayback makes the schedule result restart playback
            // directly.
            case -920: {
                PlayerLogger.e(TAG, "JPLAYER_MSG_FAILED_HEVCPLAYBACK");
                if (mIsHevc == 1) {
                    mListenerInfo.onInfoSafeCall(2007, 20005);
                }
                if (mEventHandler != null) {// prevent QHPlayer already release.
                    postMsg(new Runnable() {
                        @Override
                        public void run() {
                            PlayerLogger.d(TAG, "stop play h265");
                            statsSessionStop(mSessionId, false, mHwDecode && !mHwDecodeFailed, mMediaInfoMap, mStatsMap, mAverageBitrate, mAverageFps);
                            if (mCurrentDisplay != null) {
                                mCurrentDisplay.stopRender();
                            }
                            stop();
                        }
                    });
                    postDelayedMsg(new Runnable() {
                        @Override
                        public void run() {
                            resumePlay();
                        }
                    }, 2500);
                }
                break;
            }
            default:
                PlayerLogger.d(TAG, "JPLAYER_MSG_OTHER handle=" + handle + " command=" + command + " para1=" + para1 + " para2=" + para2 + " user=" + user);
                break;
        }
    }

    /**
     * Opens a new statistics session with the H.265-failure suffix and re-arms display binding and
     * first-frame tracking. Scheduling runs only if the failed stream was H.265.
     */
    private void resumePlay() {
        PlayerLogger.i(TAG, "resume play h264" + " mIsHevc=" + mIsHevc);
        mSessionId = mSessionIdInitValue + SESSION_ID_SUFFIX_HEVC_FAILED;
        statsSessionStart(mSessionId);
        firstSetDisplay = true;
        mFirstFrame = false;
        mFailedHevcplayback = true;
        if (mIsHevc == 1) {
            doPrepare(1);
        }
    }

    /**
     * user 1 marks buffering. The first report raises buffering start; later ones report progress
     * para1*100/para2 capped at 100, so 3 of 4 gives 75. user 0 ends buffering and, after a seek,
     * reports seek complete.
     */
    private void replayStatusUpdate(long para1, long para2, int user) {
        if (user == 1 && mBufferingUpdate) {
            int progress = 0;
            if (para2 > 0 && para1 > 0) {
                progress = (int) (para1 * 100 / para2);
            }
            if (progress > 100) {
                progress = 100;
            }
            PlayerLogger.v(TAG, "buffering event. progress: " + progress);
            mListenerInfo.onBufferingEventProgressSafeCall(progress);
            return;
        }

        if (user == 1) {
            mBufferingUpdate = true;
            PlayerLogger.d(TAG, "buffering event. START");
            if (mPlayMonitor != null) {
                mPlayMonitor.stat(4, 0, 0, null);
            }
            mListenerInfo.onBufferingEventStartSafeCall();
        }

        if (user == 0 && mBufferingUpdate) {
            mBufferingUpdate = false;
            PlayerLogger.d(TAG, "buffering event. STOP");
            if (mPlayMonitor != null) {
                mPlayMonitor.stat(4, 1, 0, null);
            }
            mListenerInfo.onBufferingEventStopSafeCall();
            if (mIsSeek) {
                mIsSeek = false;
                mListenerInfo.onSeekCompleteSafeCall();
            }
        }
    }

    /**
     * Only while PLAYING: stores fps and bitrate as statistics fallbacks and forwards the figures;
     * the listener's last argument receives user.
     */
    @Override
    public void onUpdateStatus(int handle, int vbps, int abps, int vfps, int afps, int fps, int bitrate, int param1,
                               int param2, int user) { // 收到数据更新
        if (mCurrentState == STATE_PLAYING) {
            PlayerLogger.d(TAG, "onLiveUpdateStatus");
            mAverageFps = fps;
            mAverageBitrate = bitrate;
            mListenerInfo.onPlayerNetStatsSafeCall(vbps, abps, vfps, afps, fps, bitrate, param1, param2, user);
        }
    }

    @Override
    public void onUpdateGPPlayState(int handle, long nowTime, long videoBufferTime, long audioBufferTime) {
        if (isLive() && mPlayerSettings != null && mPlayerSettings.getGp_play_state_upload() != 0) {
            PlayerLogger.d(TAG, "onUpdateGPPlayerState nt = " + nowTime + ", bvt = " + videoBufferTime + ", bat = " + audioBufferTime);
        }
    }

    /**
     * Type 1 is an audio frame written into the shared AAC buffer. It goes to the PCM listener
     * and, during hardware recording, to the recorder, with the format queried from the native
     * player for each frame.
     */
    @Override
    public void onMessage(int handle, int id, int type, int flags, int size, long data, long time) {
        if (1 == type && mAACByteBuffer != null) {
            // 回调对外接口
            mListenerInfo.onAudioFrameDataSafeCall(id, flags, size, mAACByteBuffer, time);

            // 录制音频数据
            if (mRecorderSDK != null) {
                if (mAudioInfo == null) {
                    mAudioInfo = new AudioInfo();
                }
                mPlayerLock.lock();
                try {
                    if (mPlayerControl != null) {
                        mPlayerControl.getAudioInfo(handle, mAudioInfo);
                    }
                } finally {
                    mPlayerLock.unlock();
                }

                mRecorderSDK.writeAudioData(mAACByteBuffer, size, time, mAudioInfo.getChannel(), mAudioInfo.getBitsPerSample(), mAudioInfo.getSampleRate());
            }
        }
    }

    @Override
    public void onUserDefineData(int handle, byte[] data, int length) {
        PlayerLogger.d(TAG, "onUserDefineData handle=" + handle + " length=" + length);

        mListenerInfo.onUserDefinedDataSafeCall(data);
    }

    @Override
    public void setOnProgressChangeListener(onProgressChangeListener listener) {
        mListenerInfo.onProgressChangeListener = listener;
    }

    /**
     * Returns -1 without a handle, otherwise the native result; onAudioFrameDataSafeCall treats 0
     * as success.
     */
    private int getAudioInfo(AudioInfo audioInfo) {
        mPlayerLock.lock();
        try {
            if ((mPlayerControl != null) && (mPlayerId != 0)) {
                return mPlayerControl.getAudioInfo(mPlayerId, audioInfo);
            }
        } finally {
            mPlayerLock.unlock();
        }

        return -1;
    }

    @Override
    public void setVolume(float gain)
            throws IllegalStateException {
        mPlayerLock.lock();
        try {
            if (mPlayerId != 0 && mPlayerControl != null) {
                mPlayerControl.setVolume(gain);
            } else {
                throw new IllegalStateException("");
            }
        } finally {
            mPlayerLock.unlock();
        }
    }

    @Override
    public float getVolume()
            throws IllegalStateException {
        mPlayerLock.lock();
        try {
            if (mPlayerId != 0 && mPlayerControl != null) {
                return mPlayerControl.getVolume();
            } else {
                throw new IllegalStateException("");
            }
        } finally {
            mPlayerLock.unlock();
        }
    }

    /**
     * Maps the streamType option: audio gives 0, video gives 1, and any other string, including
     * the default all, gives 2.
     */
    private int cStreamType() {
        // P2P 直播拉流类型 audio | video | all
        if (mStreamType.equals("audio")) {
            return 0;
        } else if (mStreamType.equals("video")) {
            return 1;
        } else {
            return 2;
        }
    }

    private void setAppContext(Context appContext) {
        PlayerControl.setAppContext(appContext);
    }

    /**
     * 是否使用Qy265dec解码H265，不支持时下载插件
     */
    private void setUseQy265dec(PlayerControl playerControl, int playerId, boolean isUseQy265dec) {
        // The flag stays 0 unless isUseQy265dec is true. In that case it also needs cloud
        // permission and local support, and a missing decoder triggers a download. Both callers in
        // this class pass false, so they send 0.
        if (playerId == 0 || playerControl == null) {
            return;
        }

        int useQy265decFlag = 0;
        if (isUseQy265dec) {
            if (mPlayerSettings != null) {
                useQy265decFlag = mPlayerSettings.getUse_qy265dec();
            }
            if (0 != useQy265decFlag) {
                useQy265decFlag = QHVCQyCodec.supportQy265dec(mContext) ? 1 : 0;
                if (0 == useQy265decFlag) {
                    QHVCQyCodec.downloadAndInstall(mContext);
                }
            }
        }

        PlayerLogger.i(TAG, "setUseQy265dec playerId: " + playerId + " flags: " + useQy265decFlag);
        mPlayerLock.lock();
        try {
            if (playerId != 0 && playerControl != null) {
                mPlayerControl.setUseQy265dec(playerId, useQy265decFlag);
            }
        } finally {
            mPlayerLock.unlock();
        }
    }

    private int getUseQy265dec() {
        mPlayerLock.lock();
        try {
            if (mPlayerId != 0 && mPlayerControl != null) {
                return mPlayerControl.getUseQy265dec(mPlayerId);
            }
        } finally {
            mPlayerLock.unlock();
        }

        return -1;
    }

    /**
     * Returns a fresh map: media fields only when a handle is open, real_play_url always, and P2P
     * speeds for VOD when the task lookup succeeds. Callers must handle missing keys.
     */
    @Override
    public Map<String, Object> getMediaInformation() {
        Map<String, Object> map = new HashMap<>();
        MediaInformation mediaInformation = new MediaInformation();
        boolean isSuccess = false;
        mPlayerLock.lock();
        try {
            if ((mPlayerControl != null) && (mPlayerId != 0)) {
                mPlayerControl.getMediaInformation(mPlayerId, mediaInformation);
                isSuccess = true;
            }
        } finally {
            mPlayerLock.unlock();
        }
        if (isSuccess) {
            map.put("video_duration", this.getDuration()); // 当前播放视频时长
            // 视频信息
            map.put("video_width", mediaInformation.getVideoWidth()); // 视频宽
            map.put("video_height", mediaInformation.getVideoHeight()); // 视频高
            map.put("video_fps", mediaInformation.getVideoFps()); // 视频fps
            map.put("video_format", mediaInformation.getVideoDecodeName()); // 视频格式

            // 音频信息
            map.put("audio_format", mediaInformation.getAudioDecodeName()); // 音频格式
            map.put("audio_channel", mediaInformation.getAudioChannel()); // 声道
            map.put("audio_sample_rate", mediaInformation.getAudioSampleRate()); // 采样率

            map.put("bitrate", mediaInformation.getBitrate()); // 实时码率
            map.put("audio_bitrate", mediaInformation.getAudioBitrate()); // 音频码率
        }
        // 真实地址
        map.put("real_play_url", mPlayUrl);

        // P2P
        if (mP2PServerHelper != null && mPlayType == 1) {
            P2PServerHelper.TaskInfo taskInfo = new P2PServerHelper.TaskInfo();
            int ret = mP2PServerHelper.getTaskInfo(mSn, taskInfo);
            if (ret == P2PServerHelper.ERROR_OK) {
                map.put("p2p_download_speed", taskInfo.p2pDownSpeed);
                map.put("cdn_download_speed", taskInfo.cdnDownSpeed);
            }
        }

        return map;
    }

    /**
     * 播放器内画面缩放模式 0：原始、1：全屏、2：拉伸
     */
    @Override
    public int getRenderMode() {
        // 只在setDataSource时设置
        return mRenderMode;
    }

    // 自定义渲染
    @Override
    public void setSurfaceRenderListener(SurfaceRenderListener surfaceRenderListener) {
        mSurfaceRenderListener = surfaceRenderListener;
    }

    /**
     * Chooses between two render paths. The direct path, for software decoding with no swap,
     * filter or custom renderer, wraps the caller's texture in a Surface for the native player.
     * The swap path lets the native player draw into an EGL-owned texture that
     * SurfaceTextureEGLSurface copies onto the caller's texture. Once the swap path is chosen,
     * mUseSwapSurface stays true until release.
     */
    @Override
    public synchronized void setSurface(final String from, final SurfaceTexture texture) {
        PlayerLogger.d(TAG, "QHVCPlayer synchronized void setSurface from = " + from + " texture = " + texture);
        // Ignored after stop, so a late view callback cannot attach a surface to a closed player.
        if (mCurrentState == STATE_STOP) {
            PlayerLogger.i(TAG, "QHVCPlayer setSurface return mCurrentState == STATE_STOP");
            return;
        }

        // Two consecutive null textures collapse into one call.
        if (mSurfaceTextureCheck == texture && texture == null) {
            PlayerLogger.i(TAG, "mSurfaceTextureCheck == texture && texture == null. return???");
            return;
        }
        mSurfaceTextureCheck = texture;

        // 直接渲染
        if (getDecoderMode() != 11
                && !mUseSwapSurface
                && !isUseFilter()
                && mSurfaceRenderListener == null) {
            PlayerLogger.i(TAG, "QHVCPlayer not use swap surface");
            if (texture != null) {

                // A new texture invalidates the Surface built for the old one; the same texture
                // keeps reusing its Surface.
                if (texture != mSurfaceTextCache) {
                    mSurfaceTextCache = texture;
                    if (mSurfaceRead != null) {
                        mSurfaceRead.release(); // 释放
                        mSurfaceRead = null;
                    }
                }
                if (mSurfaceRead == null) {
                    mSurfaceRead = new Surface(texture);
                }
                JPlayer.setSurface(from, mPlayerId, mSurfaceRead); // 设置已存在的surface
            } else { // 第一次surface未创建，设置null
                JPlayer.setSurface(from, mPlayerId, null);
            }
            return;
        }

        // EGL_CONTEXT swap
        mUseSwapSurface = true;
        if (texture != null) {
            mSurfaceTextCache = texture;
            // The EGL texture already exists, so only the native binding is refreshed; the
            // caller's texture is passed to the EGL surface below.
            if (mSurfaceRead != null) {
                JPlayer.setSurface(from, mPlayerId, mSurfaceRead);
            } else if (mSurfaceTextureEGLSurface == null) {
                // The EGL surface is built once per open. Its texture becomes mSurfaceRead in
                // onSurfaceTextureCreated, possibly after this method returns.
                mSurfaceTextureEGLSurface = new SurfaceTextureEGLSurface(); // 第一次初始化
                mSurfaceTextureEGLSurface.init(new SurfaceTextureEGLSurface.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureCreated(SurfaceTexture surfaceTexture) {
                        mSurfaceRead = new Surface(surfaceTexture);
                        JPlayer.setSurface(from, mPlayerId, mSurfaceRead); // 生成新surface设置render
                        PlayerLogger.d(TAG, "QHVCPlayer onSurfaceTextureCreated" + surfaceTexture);
                        if (mSnapPausing.get()) {
                            mSnapPausing.set(false);
                            try {
                                QHVCPlayer.this.seekTo(QHVCPlayer.this.getCurrentPosition(), true);
                            } catch (Throwable e) {
                                // ignore;
                            }
                        }
                    }

                    @Override
                    public void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                        if (mSurfaceRead != null) {
                            mSurfaceRead.release(); // 释放
                            mSurfaceRead = null;
                            // The native output is detached only for software decoding.
                            boolean isHwDecoder = false;
                            mPlayerLock.lock();
                            try {
                                isHwDecoder = mPlayerControl != null && mPlayerControl.getUseHwDecoder() == 1;
                            } finally {
                                mPlayerLock.unlock();
                            }
                            if (!isHwDecoder) {
                                JPlayer.setSurface(from, mPlayerId, null);
                                PlayerLogger.d(TAG, "QHVCPlayer onSurfaceTextureDestroyed" + surfaceTexture);
                            }
                        }
                    }

                    @Override
                    public void onFirstFrameAvailable() {
                        // Reports playback start and the first-frame info when the EGL surface
                        // shows its first frame, unless a snapshot or recording triggered the
                        // swap.
                        if (!mSnapSwithSurface.get()) {
                            PlayerLogger.d(TAG, "QHVCPlayer onFirstFrameAvailable");
                            // 统计点
                            postMsg(new Runnable() {
                                @Override
                                public void run() {
                                    reportPlayStart();
                                    PlayerLogger.i(TAG, "first frame render time=" + (System.currentTimeMillis() - mStatBeginTick) + ", url=" + mPlayUrl);
                                    sendMsg(MSG_PLAYER_INFO, 2012, 20001);
                                }
                            });
                        }
                    }
                }, mSurfaceRenderListener);
            }
            if (mSurfaceTextureEGLSurface != null) {
                mSurfaceTextureEGLSurface.setSurface(texture);
                mSurfaceTextureEGLSurface.setSurfaceViewport(mSurfaceX, mSurfaceY, mSurfaceWidth, mSurfaceHeight);
                mSurfaceTextureEGLSurface.setFilterValues(mBrightnessValue, mContrastValue, mSaturationValue);
            }
        } else {
            // 释放当前Surface
            boolean isHwDecoder = false;
            // A null texture keeps the EGL surface but removes its target, and software decoding
            // is detached from the native side.
            mPlayerLock.lock();
            try {
                isHwDecoder = mPlayerControl != null && mPlayerControl.getUseHwDecoder() == 1;
            } finally {
                mPlayerLock.unlock();
            }
            if (!isHwDecoder) {
                JPlayer.setSurface(from, mPlayerId, null);
                PlayerLogger.d(TAG, "QHVCPlayer setSurface null");
            }

            if (mSurfaceTextureEGLSurface != null) {
                mSurfaceTextureEGLSurface.setSurface(null);
            }
        }
    }

    /**
     * 切换为EGL上下文渲染，用于录制、快照等功能
     */
    private void useSwapSurface(String from, Runnable runnable) {
        // Moves a direct-rendering player onto the swap path: detaches the current surface and
        // clears the caches so the next setSurface builds the EGL surface. A runnable is queued
        // for reportPlayStart while the EGL surface has shown no frame yet.
        if (!mUseSwapSurface) {
            setSurface(from, null); // 释放Surface
            synchronized (this) {
                mUseSwapSurface = true;
                mSurfaceTextureCheck = null;
                mSurfaceTextCache = null;
                if (mSurfaceRead != null) {
                    mSurfaceRead.release();
                    mSurfaceRead = null;
                }
            }
        }
        if ((mSurfaceTextureEGLSurface == null || !mSurfaceTextureEGLSurface.isFirstFrameAvailable())
                && runnable != null) {
            if (mUseSwapSurfaceRunnables == null) {
                mUseSwapSurfaceRunnables = new ArrayList<>();
            }
            mUseSwapSurfaceRunnables.add(runnable);
        }
    }

    /**
     * Stored even before the EGL surface exists, and setSurface applies it when one is created;
     * always returns 0.
     */
    @Override
    public int setSurfaceViewport(int x, int y, int width, int height) {
        mSurfaceX = x;
        mSurfaceY = y;
        mSurfaceWidth = width;
        mSurfaceHeight = height;

        if (mSurfaceTextureEGLSurface != null) {
            mSurfaceTextureEGLSurface.setSurfaceViewport(mSurfaceX, mSurfaceY, mSurfaceWidth, mSurfaceHeight);
        }

        return 0;
    }

    /**
     * 首帧渲染后回调开始播放，并执行等待中的任务
     */
    private void reportPlayStart() {
        // On the swap path, start is reported only after the EGL surface shows its first frame;
        // onFirstFrameAvailable then calls this again. Reporting posts info 2001, updates the P2P
        // duration, captures media info, and arms live statistics or the VOD switch checks at 500
        // ms and 3500 ms. Queued swap-surface tasks run in both cases.
        if (mSurfaceTextureEGLSurface != null && !mSurfaceTextureEGLSurface.isFirstFrameAvailable()) {
            PlayerLogger.d(TAG, "QHVCPlayer reportPlayStart wait");
            // 等待首帧
        } else {
            // 不切换surface 或首帧已渲染
            mListenerInfo.onInfoSafeCall(2001, 20001); // Start
            PlayerLogger.d(TAG, "QHVCPlayer reportPlayStart mCallback.onInfo");

            if (mP2PServerHelper != null) { // 时长更新
                mP2PServerHelper.setVideoDuration(mSn, getDuration());
            }

            mMediaInfoMap = getMediaInformation(); // 设置统计mediainfo

            if (isLive()) {
                // 直播定时统计
                removeHandlerMsg(MSG_STATS_LIVE);
                sendMsgDelayed(MSG_STATS_LIVE, STATS_LIVE_DELAY);
            } else if (isVod() && isResolutionAdapt) {
                PlayerLogger.d(TAG, "QHVCPlayer send msg for first screen switch resolution check.");
                sendMsgDelayed(MSG_PLAYER_FIRST_SCREEN_SWITCH_RESOLUTION_CHECK, 500);
                sendMsgDelayed(MSG_PLAYER_AUTO_SWITCH_RESOLUTION_CHECK, AUTO_SWITCH_CHECK_DELAY); // 自适应法则
            }
        }

        if (mUseSwapSurfaceRunnables != null) {
            for (Runnable runnable : mUseSwapSurfaceRunnables) {
                runnable.run();
            }
            mUseSwapSurfaceRunnables.clear();
        }
    }

    /**
     * Optional local cache service reached by reflection, so the player still runs when that class
     * is absent; getCacheDuration then falls back to the native cache.
     */
    private class LocalServerHelper {
        private Method mGetFileAvailedSizeMethod;
        private String mRid;
        private String mUrl;

        public LocalServerHelper() {
            // runtime没有local server直接崩溃，使用反射调用
            try {
                Class<?> localServerClazz = Class.forName("net.renrira.videocloud.LocalServer");
                mGetFileAvailedSizeMethod = localServerClazz.getMethod("getFileAvailedSize", String.class, String.class, int.class, int.class);
            } catch (Throwable e) { // NoClassDefFoundError Or
                // java.lang.ClassNotFoundException
            }
        }

        public void setDataSource(String rid, String url) {
            mRid = rid;
            mUrl = url;
        }

        /**
         * A result of 0 or less from the service, or a failed call, falls back to the native
         * cache; -1 when neither source is available.
         */
        public long getCacheDuration() {
            long duration = -1;
            if (mGetFileAvailedSizeMethod != null && !TextUtils.isEmpty(mRid) && !TextUtils.isEmpty(mUrl)) {
                try {
                    // getCurrentPosition getDuration 使用同一种测量方式
                    duration = (int) mGetFileAvailedSizeMethod.invoke(null, mRid, mUrl, getCurrentPosition(), getDuration());
                    PlayerLogger.v(TAG, "cache duration localserver: " + duration);
                } catch (Exception e) {
                }
            }
            // 本地服务失败，使用平台cache
            mPlayerLock.lock();
            try {
                if (duration <= 0 && mPlayerControl != null) {
                    duration = mPlayerControl.getCacheDuration();
                    PlayerLogger.v(TAG, "cache duration: " + duration);
                }
            } finally {
                mPlayerLock.unlock();
            }
            return duration;
        }
    }

    /**
     * 硬件录制判断条件
     *
     * @param width
     * @param height
     * @return 是否使用硬件录制
     */
    public boolean isUseHdRedord(int width, int height) {
        // 默认不用硬解录制
        if (mPlayerSettings == null) {
            return false;
        }
        // Requires cloud permission, global H.264 hardware encode support and API 19 or later;
        // with software decoding the video must also be at least 360x640 in either orientation.
        // For example, 720x1280 and 1280x720 fit, while 480x480 does not.
        int blackListSupport = GPWebrtcSettings.getInstance().getEnableLiveHwEncodeH264();
        int use_hw_record = mPlayerSettings.getUse_hw_record();
        boolean sizeFit = (width >= 360 && height >= 640) || (height >= 360 && width >= 640);
        PlayerLogger.i(TAG, "use_hw_record=" + use_hw_record + " --blackListSupport: " +
                blackListSupport + "-- Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT
                + "--sizeFit:" + sizeFit + "--width:" + width + "--heigth:" + height);

        if (getDecoderMode() == 11) {
            return use_hw_record != 0 && blackListSupport == 1 && Build.VERSION.SDK_INT >= 19;
        } else {
            return use_hw_record != 0 && blackListSupport == 1 && Build.VERSION.SDK_INT >= 19 && sizeFit;
        }
    }

    /**
     * Records the playing stream to filePath, mapping mov to mp4. mp4 may use the hardware
     * recorder, which takes frames from the EGL surface and audio from the AAC buffer; other
     * formats use the native recorder. Returns 0 on success, -1 when preconditions fail, or the
     * native result; negative results are counted as failures.
     */
    @Override
    public int startRecorder(String filePath, String fmt0, RecordConfig config, OnRecordListener listener) {
        statsCount(KEY_STATS_RECORD_COUNT_INT);
        PlayerLogger.i(TAG, "startRecorder filePath=" + filePath + " fmt: " + fmt0 + " config: " + (config != null? config.toString():""));
        String fmt = fmt0;
        if (TextUtils.equals(fmt0, "mov")) {
            fmt = "mp4";
        }
        mOnRecordListener = null;
        if ("mp4".equals(fmt)) {
            mUseHdRedord = isUseHdRedord(videoWidth, videoHeight);
            PlayerLogger.i(TAG, "startRecorder（）---isUseHdRedord ：" + mUseHdRedord + "--getVideoWidth():" + videoWidth + "--getVideoHeight:" + videoHeight);
            PlayerLogger.i(TAG, "ILiveCloudPlayer.RECORDER_FORMAT_MP4.equals(fmt):mUseHdRedord" + mUseHdRedord);
        }

        int ret = -1;
        // Hardware recording needs the EGL surface, so direct rendering is moved over the same way
        // snapshot does it.
        if (!mUseSwapSurface && mUseHdRedord) {
            mSnapSwithSurface.set(true);
            SurfaceTexture tmp = mSurfaceTextCache;
            useSwapSurface("recored", null);
            if (tmp != null) {
                setSurface("recored", tmp);
            }
        }

        if ((mPlayerControl != null) && (mPlayerId != 0) && !TextUtils.isEmpty(filePath) && (TextUtils.equals(fmt, "mov") || TextUtils.equals(fmt, "gif") || TextUtils.equals(fmt, "mp4"))) {
            mOnRecordListener = listener;
            if (!mUseHdRedord) {
                mPlayerLock.lock();
                try {
                    if (mPlayerControl != null) {
                        ret = mPlayerControl.initRecorder(filePath, fmt, config);
                        if (ret == 0) {
                            ret = mPlayerControl.startRecorder();
                        }
                    }
                } finally {
                    mPlayerLock.unlock();
                }
            } else {
                // 硬件录制
                final File saveFile = new File(filePath);
                mRecorderSDK = QHVCRecorderSDK.getInstance();
                mRecorderSDK.setSurfaceTextureListener(new QHVCRecorderSDK.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureCreated(SurfaceTexture surfaceTexture) {
                        PlayerLogger.d(TAG, "QHVCRecorderSDK onSurfaceTextureCreated");
                        // Waits, sleeping 50 ms per check, until the swap path has created the EGL
                        // surface that draws into the recorder.
                        while (mSurfaceTextureEGLSurface == null) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        mSurfaceTextureEGLSurface.setRecordSurface(surfaceTexture);
                    }

                    @Override
                    public void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                        PlayerLogger.d(TAG, "QHVCRecorderSDK onSurfaceTextureDestroyed ");
                    }

                    @Override
                    public void onFrameAvailable() {
                        PlayerLogger.d(TAG, "QHVCRecorderSDK onFrameAvailable ");
                    }
                });

                mRecorderSDK.setRecordResultCallback(new QHVCRecorderSDK.RecordResultCallBack() {
                    @Override
                    public void onRecordSuccess() {
                        // 文件需≥10k
                        if (!saveFile.exists() || saveFile.length() < 10240) {
                            // A missing file, or one under 10240 bytes, is deleted and reported as
                            // failure -1.
                            PlayerLogger.i(TAG, "on record success, but file is empty.");
                            saveFile.delete();
                            onRecordFailed(-1);
                            return;
                        }
                        PlayerLogger.i(TAG, "on record success. use hw record= " + mUseHdRedord);
                        if (mOnRecordListener != null) {
                            mOnRecordListener.onRecordSuccess();
                        }
                    }

                    @Override
                    public void onRecordFailed(int errCode) {
                        PlayerLogger.i(TAG, "on record failed. use hw record= " + mUseHdRedord);
                        if (mOnRecordListener != null) {
                            mOnRecordListener.onRecordFailed(errCode);
                        }
                    }
                });

                Map<String, Object> mapInfo = getMediaInformation();
                // 目前只用了视频的配置
                VideoRecordConfig videoRecordConfig = null;
                if (config != null && config instanceof VideoRecordConfig) {
                    videoRecordConfig = (VideoRecordConfig) config;
                }

                if (videoRecordConfig == null) {
                    videoRecordConfig = new VideoRecordConfig();
                    if (config != null) {
                        videoRecordConfig.setWidth(config.getWidth());
                        videoRecordConfig.setHeight(config.getHeight());
                    }
                }

                // The default bitrate is 819200 (800*1024). When media info has a bitrate, it is
                // multiplied by 8192, so 1000 becomes 8192000, and HEVC doubles it.
                if (videoRecordConfig.getVideoBitrate() == 0) {
                    int bitRate = 800 * 1024;// 单位 bps 默认配置
                    if (mapInfo.containsKey("bitrate")) {
                        bitRate = (int) getMediaInformation().get("bitrate"); // 实时码率
                        bitRate = bitRate * 1024 * 8;
                    }
                    if (mapInfo.containsKey("video_format")) {
                        String video_format = (String) getMediaInformation().get("video_format");
                        if (("hevc").compareToIgnoreCase(video_format) == 0) { // 视频格式比较，0相等
                            bitRate = 2 * bitRate;
                        }
                    }
                    videoRecordConfig.setVideoBitrate(bitRate);
                }

                // Missing fps, key-frame interval and size fall back to the stream's values, or to
                // 15 fps and interval 2.
                if (videoRecordConfig.getVideoFps() == 0) {
                    int fps = 15;// 默认15
                    if (mapInfo.containsKey("video_fps")) {
                        fps = (int) getMediaInformation().get("video_fps");
                    }
                    videoRecordConfig.setVideoFps(fps);
                }
                if (videoRecordConfig.getiFrameInterval() == 0) {
                    videoRecordConfig.setiFrameInterval(2); // 默认I帧间隔
                }
                if (videoRecordConfig.getWidth() == 0) {
                    videoRecordConfig.setWidth(videoWidth);
                }
                if (videoRecordConfig.getHeight() == 0) {
                    videoRecordConfig.setHeight(videoHeight);
                }
                mRecorderSDK.startRecord(mContext,saveFile.getParent() + "/",saveFile.getName(),videoRecordConfig);
                startRecordAAC();// 录制使用 需要打开 音频 数据回调
                ret = 0;
            }
            if (ret == 0) {
                isRecording = true;
            }
        }

        if (ret < 0) {
            statsCount(KEY_STATS_RECORD_FAILED_COUNT_INT);
        }

        return ret;
    }

    /**
     * Follows the recorder chosen at start. The native path returns the native result and counts
     * negatives as failures; the hardware path stops the recorder, AAC delivery and the EGL record
     * target, then returns 0.
     */
    @Override
    public int stopRecorder() {
        PlayerLogger.i(TAG, "stopRecorder");
        if (!mUseHdRedord) {
            mPlayerLock.lock();
            try {
                int ret = -1;
                if ((mPlayerControl != null) && (mPlayerId != 0)) {
                    isRecording = false;
                    ret = mPlayerControl.stopRecorder();
                }

                if (ret < 0) {
                    statsCount(KEY_STATS_RECORD_FAILED_COUNT_INT);
                }

                return ret;
            } finally {
                mPlayerLock.unlock();
            }
        }
        if (mRecorderSDK != null) {
            mRecorderSDK.stopRecording();
            mRecorderSDK = null;
            stopRecordAAC();
        }
        if (null != mSurfaceTextureEGLSurface) {
            mSurfaceTextureEGLSurface.setRecordSurface(null);//释放
        }
        isRecording = false;
        return 0;
    }

    /**
     * Live only. A null listener or a non-positive period stops polling; otherwise polling
     * restarts at once and repeats every period ms on the event looper.
     */
    @Override
    public void setOnAudioVolumeListener(OnAudioVolumeListener listener, long period) throws IllegalArgumentException {
        PlayerLogger.d(TAG, "setOnAudioVolumeListener listener=" + listener + " period=" + period);
        if (!isLive()) {
            throw new IllegalArgumentException("only support live!");
        }

        if (listener == null || period <= 0) {
            mListenerInfo.onAudioVolumeListener = null;
            mListenerInfo.onAudioVolumePeriod = 0;
            removeHandlerMsg(MSG_PLAYER_AUDIO_VOLUME_HEIGHT);
        } else {
            mListenerInfo.onAudioVolumeListener = listener;
            mListenerInfo.onAudioVolumePeriod = period;
            removeHandlerMsg(MSG_PLAYER_AUDIO_VOLUME_HEIGHT);
            sendMsg(MSG_PLAYER_AUDIO_VOLUME_HEIGHT);
        }
    }

    // 消息发送
    private void sendMsg(int what) {
        sendMsg(what, 0, 0, null);
    }

    private void sendMsg(int what, Object obj) {
        sendMsg(what, 0, 0, obj);
    }

    private void sendMsg(int what, int arg1, int arg2) {
        sendMsg(what, arg1, arg2, null);
    }

    /**
     * All message helpers go through mHandlerLock and silently drop work after release.
     */
    private void sendMsg(int what, int arg1, int arg2, Object obj) {
        mHandlerLock.lock();
        try {
            if (mEventHandler != null) {
                mEventHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
            }
        } finally {
            mHandlerLock.unlock();
        }
    }

    private void sendMsgDelayed(int what, long delayMillis) {
        mHandlerLock.lock();
        try {
            if (mEventHandler != null) {
                mEventHandler.sendEmptyMessageDelayed(what, delayMillis);
            }
        } finally {
            mHandlerLock.unlock();
        }
    }

    private void postMsg(Runnable r) {
        postDelayedMsg(r, 0);
    }

    private void postDelayedMsg(Runnable r, long delayMillis) {
        mHandlerLock.lock();
        try {
            if (mEventHandler != null) {
                mEventHandler.postDelayed(r, delayMillis);
            }
        } finally {
            mHandlerLock.unlock();
        }
    }

    /**
     * Used to destroy the switch manager ahead of other queued work.
     */
    private void postAtFrontOfQueueMsg(Runnable r) {
        mHandlerLock.lock();
        try {
            if (mEventHandler != null) {
                mEventHandler.postAtFrontOfQueue(r);
            }
        } finally {
            mHandlerLock.unlock();
        }
    }

    /**
     * True when called on the event looper, so callers can run work inline instead of posting it.
     */
    private boolean isEventHandlerThread() {
        boolean ret = false;
        mHandlerLock.lock();
        try {
            if (mEventHandler != null && mEventHandler.getLooper() == Looper.myLooper()) {
                ret = true;
            }
        } finally {
            mHandlerLock.unlock();
        }

        return ret;
    }

    private void removeHandlerCallback(Runnable r) {
        mHandlerLock.lock();
        try {
            if (mEventHandler != null) {
                mEventHandler.removeCallbacks(r);
            }
        } finally {
            mHandlerLock.unlock();
        }
    }

    private void removeHandlerMsg(int what) {
        mHandlerLock.lock();
        try {
            if (mEventHandler != null) {
                mEventHandler.removeMessages(what);
                PlayerLogger.d(TAG, "remove handler msg = " + what);
            }
        } finally {
            mHandlerLock.unlock();
        }
    }

    /**
     * Applies the hardware decode, H.265 decoder, stream type and play mode settings from
     * setPlayerId to another control; ignored for a null control or a zero id.
     */
    public void setPlayerControlConfig(PlayerControl playerControl, int playerId, String sid) {
        PlayerLogger.d(TAG, "set player control config.");
        if (playerControl == null || playerId == 0) {
            return;
        }
        // 只列了码率切换需要设置的参数
        setUseHw(playerControl, sid);
        setUseQy265dec(playerControl, playerId, false);
        playerControl.setStreamType(cStreamType());
        playerControl.setPlayMode(mPlayMode);
    }

    /**
     * Manual switch: cancels any switch in progress, turns adaptation off and clears its pending
     * checks, then starts a switch to index.
     */
    @Override
    public void switchResolution(int index, QHVCSwitchResolutionListener listener) {
        PlayerLogger.i(TAG, "switch resolution. index = " + index);
        switchResolutionStopInternal(SWI_ERR_CLOSE_BY_USER);
        isResolutionAdapt = false; // 手动切换时关闭自适应
        removeHandlerMsg(MSG_PLAYER_AUTO_SWITCH_RESOLUTION_CHECK);
        removeHandlerMsg(MSG_PLAYER_SWITCH_DO);
        switchResolutionImpl(index, listener, false, false);
    }

    /**
     * Validates the switch: software decoding, a different valid index, PLAYING, monitor approval
     * and no switch already running. It then stops the first player's caching and picks the
     * handover position. Every rejection reports to the listener, with no retry.
     */
    private void switchResolutionImpl(int index, QHVCSwitchResolutionListener l, boolean isAdapt, boolean isFastCheck) {
        PlayerLogger.d(TAG, "switch resolution impl. index: " + index + " isAdapt: " + isAdapt);
        // Any attempt ends the one-shot first-screen window.
        mIsSwitchFastCheck = false;

        // 参数判断
        if (mHwDecode) {
            PlayerLogger.d(TAG, "failed. not support hw decode");
            if (l != null) {
                l.onError(-1, "not support hw decode");
            }
            return;
        }

        if (mSource == null || index < 0 || index > mSource.length - 1 || mSourceIndex == index) {
            PlayerLogger.d(TAG, "switch failed. invalid param source = " + mSource + ", index = " + index + ", currentIndex = " + mSourceIndex);
            if (l != null) {
                l.onError(-1, "invalid param");
            }
            return;
        }

        if (!isPlaying()) {
            PlayerLogger.d(TAG, "failed. player not in playing...");
            if (l != null) {
                l.onError(-1, "player not in playing...");
            }
            return;
        }

        if (mPlayMonitor != null && !mPlayMonitor.needSwitchResolution(mContext, isAdapt, isFastCheck)) {
            PlayerLogger.d(TAG, "failed. not need switch");
            if (l != null) {
                l.onError(-1, "");
            }
            return;
        }

        if (mResolutionMgr != null && !mResolutionMgr.isUnStart()) {
            PlayerLogger.d(TAG, "failed. switch resolution doing...");
            if (l != null) {
                l.onError(-1, "switch resolution doing...");
            }
            return;
        }

        if (l != null) {
            l.onPrepare();
        }

        int curPos = getCurrentPosition();
        long cacheDuration = 0;
        long timestamp[] = new long[1];
        int stopCacheRet = -1;
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                cacheDuration = mPlayerControl.getCacheDuration();
            }
            stopCacheRet = mPlayerControl.stopCache(timestamp, 1);
        } finally {
            mPlayerLock.unlock();
        }
        PlayerLogger.d(TAG, "stop cache. ret: " + stopCacheRet + " timestamp: " + timestamp[0]);
        if (isAdapt) {
            if (0 == stopCacheRet) {
                // Adaptive switches hand over where caching stopped; a negative timestamp falls
                // back to the current position.
                if (timestamp[0] >= 0) {
                    switchResolutionImplP2pConvertUrl(index, l, (int) timestamp[0], 0);
                } else {
                    switchResolutionImplP2pConvertUrl(index, l, getCurrentPosition(), 0);
                }
            } else {
                if (l != null) {
                    l.onError(SWI_ERR_INVALID_PARAM, "stop cache failed! " + stopCacheRet);
                }
                if (mPlayMonitor != null) {
                    mPlayMonitor.resetStat();
                }
            }
        } else {
            // 避免无法切换第二路时，缓存一直阻塞
            int delayMillis = (int) (5000 * mPlayBackRate);
            // The offset is 5 s scaled by the rate. For example, at rate 1.5 it is 7500 ms: with
            // 9000 ms cached the second player starts at the position plus 7500, otherwise at the
            // current position.
            if (cacheDuration > delayMillis) {
                switchResolutionImplP2pConvertUrl(index, l, curPos + delayMillis, 0);
            } else {
                switchResolutionImplP2pConvertUrl(index, l, curPos, 0);
            }
        }
    }

    /**
     * Resolves the rendition's P2P URL when P2P is available, else uses the raw source; the
     * callback may arrive on another thread.
     */
    private void switchResolutionImplP2pConvertUrl(final int index, final QHVCSwitchResolutionListener l, final int switchPos, final long switchTimeoutMillis) {
        if (index > mSource.length - 1) {
            PlayerLogger.d(TAG, "switchResolutionBeginProxy index error!!!");
            return;
        }

        P2PServerHelper p2PServerHelper = getP2PServerHelper();
        if (p2PServerHelper != null) {
            p2PServerHelper.createTask(mSource[index], mForceP2P, new P2PServerHelper.CreateTaskCallback() {
                @Override
                public void onCallback(int ret, String p2pUrl) {
                    switchResolutionStart(index, l, switchPos, switchTimeoutMillis, p2pUrl);
                }
            });
        } else {
            switchResolutionStart(index, l, switchPos, switchTimeoutMillis, mSource[index]);
        }
    }

    /**
     * Counts the attempt and hands the second-player setup to QHVCResolutionMgr, remembering the
     * target index and listener. onPlayerOpened schedules the handover for when the first player
     * reaches the second player's start position.
     */
    private void switchResolutionStart(int index,
                                       QHVCSwitchResolutionListener l,
                                       int switchPos,
                                       long switchTimeoutMillis,
                                       String p2pUrl) {
        statsCount(isResolutionAdapt ? KEY_STATS_AUTO_SWITCH_COUNT_INT : KEY_STATS_HAND_SWITCH_COUNT_INT);
        PlayerLogger.d(TAG, "switch begin. index: " + index
                + " curPos: " + getCurrentPosition()
                + " switchPos: " + switchPos
                + " switchTimeMillis: " + switchTimeoutMillis);
        mSourceIndexCache = index;
        switchResolutionListener = l;
        mResolutionMgr.switchResolution(mContext,
                this,
                mConfig,
                mChannelId,
                mSessionIdInitValue,
                mPlayerSettings,
                index,
                p2pUrl,
                switchPos,
                new QHVCResolutionMgr.OnSwitchListener() {
                    @Override
                    public void onPlayerOpened(int playerId, PlayerControl control, int secondPlayerPos, String url) {
                        statsCount(KEY_STATS_CREATE_NATIVE_INST_COUNT_INT);
                        if (mResolutionMgr != null) {
                            mResolutionMgr.updateStatus(5);
                        }
                        if (mEventHandler == null || mPlayerControl == null) { // 第三方执行stop -> mPlayer destroy
                            switchResolutionError(-1, "");
                            return;
                        }
                        if (isPaused()) {
                            switchResolutionStopInternal(SWI_ERR_OTHER);
                            return;
                        }
                        // The delay is the position gap divided by the rate. For example, second
                        // player at 42000, current 40000 and rate 2.0 give 1000 ms; a gap of zero
                        // or less hands over at once.
                        if (isPlaying()) {
                            long curPos = getCurrentPosition();
                            long delayMillis = secondPlayerPos - curPos;
                            if (!isDefaultPlayBackRate(mPlayBackRate)) {
                                PlayerLogger.d(TAG, "playback rate: " + mPlayBackRate + " old delay: " + delayMillis);
                                delayMillis = (int) (delayMillis / mPlayBackRate);
                            }
                            PlayerLogger.d(TAG, "second player pos: " + secondPlayerPos + " current pos: " + curPos + "real switch delay: " + delayMillis);
                            if (delayMillis > 0) {
                                sendMsgDelayed(MSG_PLAYER_SWITCH_DO, delayMillis);
                            } else {
                                sendMsgDelayed(MSG_PLAYER_SWITCH_DO, 0);
                            }
                            return;
                        }
                        switchResolutionError(-1, "");
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        switchResolutionError(errorCode, errorMsg);
                    }
                },
                isResolutionAdapt,
                switchTimeoutMillis,
                mPlayBackRate); // 第二播放器延时执行
    }

    /**
     * Marks the manager done and resets it, refreshes media statistics, then reports onStart
     * followed by onSuccess with the new index and source.
     */
    private void switchResolutionSuccess(int switchRunRet, String url) {
        PlayerLogger.d(TAG, "switch resolution suc. idx:" + mSourceIndex + " url: " + mSource[mSourceIndex]);
        if (url == null || !url.equals(mSource[mSourceIndex])) {
            PlayerLogger.d(TAG, "switch resolution success. url not match!!!");
        }
        if (mResolutionMgr != null) {
            mResolutionMgr.updateStatus(7);
        }
        if (mResolutionMgr != null) {
            mResolutionMgr.resetValue();
        }
        if (isDefaultPlayBackRate(mPlayBackRate)) {
            mPlayerLock.lock();
            try {
                if (mPlayerControl != null) {
                    mPlayerControl.setPlayBackRate(mPlayBackRate);
                    mMediaInfoMap = getMediaInformation();
                }
            } finally {
                mPlayerLock.unlock();
            }
        }
        if (switchResolutionListener != null) {
            switchResolutionListener.onStart();
            switchResolutionListener.onSuccess(mSourceIndex, mSource[mSourceIndex]);
        }
        if (mPlayMonitor != null) {
            mPlayMonitor.stat(3, 0, 0, null);
        }
    }

    /**
     * Cancels an unfinished switch and records a failed switch with the monitor.
     */
    private void switchResolutionError(int errorCode, String errorMsg) {
        PlayerLogger.d(TAG, "switch resolution failed. " + errorCode + " " + errorMsg);

        if (mResolutionMgr != null && !mResolutionMgr.isUnStart()) {
            switchResolutionStopInternal(SWI_ERR_OTHER);
        }
        if (mPlayMonitor != null) {
            mPlayMonitor.stat(3, -1, 0, null);
        }
    }

    /**
     * Performs the handover under mPlayerLock. It mutes and pauses the first player and its view,
     * closes that statistics session, swaps in the second player's control, handle and session,
     * then resumes through start. Returns -1 if the second player is incomplete or the first is no
     * longer playing. The first control is closed on a new thread, which waits for the lock held
     * here.
     */
    private int switchResolutionDoImpl() {
        mPlayerLock.lock();
        try {
            Logger.i(TAG, "switch resolution begin");
            // new data
            QHVCResolutionMgr.SecondPlayerInfo o = mResolutionMgr.getSecondPlayer();
            int newPlayerId = o.playerId;
            PlayerControl newPlayerCtrl = o.control;
            int newPlayerPos = o.position;
            String newUrl = o.url;
            String newSid = o.sessionId;
            if (mPlayerControl == null || newPlayerId == 0 || newPlayerCtrl == null || newUrl == null) {
                return -1;
            }
            if (!isPlaying()) { // 第三方执行stop -> mPlayer destroy
                return -1;
            }

            // old data
            int curPos = getCurrentPosition();
            boolean isMute = mMute;
            // pause
            mPlayerControl.setMute(true);
            mPlayerControl.pause(-1);
            ILiveCloudDisplay display = mCurrentDisplay;
            if (display instanceof QHVCTextureView) {
                ((QHVCTextureView) display).pauseSurface();
            }
            // old session stats
            if (!TextUtils.isEmpty(mSessionId)) {
                statsSessionStop(mSessionId, false, mHwDecode && !mHwDecodeFailed, mMediaInfoMap, mStatsMap, mAverageBitrate, mAverageFps);
                mAverageBitrate = 0;
                mAverageFps = 0;
            }
            // release
            PlayerControl cacheFirstPlayerCtrl = mPlayerControl;

            // update data
            mPlayerControl = newPlayerCtrl;
            mPlayerControl.setCallback(null);
            mPlayerId = newPlayerId;
            mPlayerControl.setCallback(this);
            mSessionId = newSid;
            if (display != null) {
                display.setHandle(newPlayerId);
            }
            setPlayMode(mPlayMode); // 同步播放模式
            mPlayUrl = newUrl;
            mPlayerControl.setMute(isMute);
            mMute = isMute;
            if (mSourceIndex >= 0 && mSourceIndex < mSourceRids.length) {
                P2PServerHelper p2PServerHelper = getP2PServerHelper();
                if (p2PServerHelper != null) {
                    p2PServerHelper.cancelTask(mSource[mSourceIndex], new P2PServerHelper.CancelTaskCallback() {
                        @Override
                        public void onCallback(int ret) {
                        }
                    });
                }
            }
            // Cancels the old rendition's P2P task, then commits the target index and rebinds the
            // sn and the local cache helper.
            mSourceIndex = mSourceIndexCache;
            if (mSourceIndex >= 0 && mSourceIndex < mSourceRids.length) {
                mSn = mSource[mSourceIndex];
            }
            if (mLocalServerHelper != null
                    && mSourceRids != null
                    && mSourceIndex >= 0
                    && mSourceIndex < mSourceRids.length) {
                mLocalServerHelper.setDataSource(mSourceRids[mSourceIndex], mSource[mSourceIndex]);
            }

            // start
            mCurrentState = STATE_PAUSED; // 以暂停状态调用start恢复播放
            start();

            // seek
            if (curPos >= 0 && Math.abs(newPlayerPos - curPos) > 200) { // diff > 200ms 二次seek补帧
                Logger.e(TAG, "do seekTo. position: " + curPos + " second player position: " + newPlayerPos + " diff: " + (newPlayerPos - curPos));
                mPlayerControl.seekTo(curPos, true);
            }

            // resume
            if (display instanceof QHVCTextureView) {
                ((QHVCTextureView) display).resumeSurface();
            }

            if (mInBackground) {
                mPlayerControl.setInBackground(mInBackground);
            }

            PlayerLogger.d(TAG, "second player playing... index = " + mSourceIndex);

            // 释放动作异步执行
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mPlayerLock.lock();
                    try {
                        if (cacheFirstPlayerCtrl != null) {
                            PlayerLogger.d(TAG, "release switch. first player close: " + cacheFirstPlayerCtrl);
                            cacheFirstPlayerCtrl.close(0);
                        }
                    } finally {
                        mPlayerLock.unlock();
                    }
                }
            }).start();

            Logger.i(TAG, "switch resolution end");
            return 0;
        } finally {
            mPlayerLock.unlock();
        }
    }

    /**
     * Proceeds only when the manager is in status 5, set by onPlayerOpened; status 6 marks the
     * handover as running, so a repeated message does nothing.
     */
    private void switchResolutionDo() {
        PlayerLogger.d(TAG, "switch resolution do");
        if (mPlayerControl != null && mResolutionMgr != null && mResolutionMgr.getSwitchStatus() == 5) {
            removeHandlerMsg(MSG_PLAYER_SWITCH_DO);
            mResolutionMgr.updateStatus(6);
            int ret = switchResolutionDoImpl();
            if (ret == 0) {
                switchResolutionSuccess(ret, mPlayUrl);
            } else {
                switchResolutionError(-1, "real switch error");
            }
        }
    }

    @Override
    public int switchResolutionStop(String reason) {
        return switchResolutionStopInternal(SWI_ERR_CLOSE_BY_USER);
    }

    /**
     * Cancels a running switch: counts a failure, marks the previous switch failed, drops a
     * pending handover, destroys the manager on the event looper, resets the monitor and notifies
     * the listener. It also resumes the caching that switchResolutionImpl stopped. Does nothing
     * when no switch is running, and always returns 0.
     */
    private int switchResolutionStopInternal(final int reason) {
        if (mResolutionMgr == null || mResolutionMgr.isUnStart()) {
            return 0;
        }
        PlayerLogger.d(TAG, "stop switch rsolution. reason: " + reason);
        mIsPrevSwitchFailed = true;
        statsCount(isResolutionAdapt ? KEY_STATS_AUTO_SWITCH_FAILED_COUNT_INT : KEY_STATS_HAND_SWITCH_FAILED_COUNT_INT);

        // 需要避免切换延时未结束
        removeHandlerMsg(MSG_PLAYER_SWITCH_DO);
        if (mResolutionMgr != null && !mResolutionMgr.isUnStart()) {
            mResolutionMgr.updateStatus(8);
            if (isEventHandlerThread()) {
                mResolutionMgr.destory(reason);
            } else {
                postAtFrontOfQueueMsg(new Runnable() {
                    @Override
                    public void run() {
                        mResolutionMgr.destory(reason);
                    }
                });
            }
        }

        if (mPlayMonitor != null) {
            mPlayMonitor.resetStat();
        }

        if (switchResolutionListener != null) {
            switchResolutionListener.onError(SWI_ERR_INVALID_PARAM, "stop reason: " + reason);
        }

        // 还原第一路cache
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                int ret = mPlayerControl.resumeCache();
                PlayerLogger.d(TAG, "id: " + mPlayerId + " resumme cache ret: " + ret);
            }

        } finally {
            mPlayerLock.unlock();
        }

        return 0;
    }

    /**
     * Stops a running switch, then stores the flag and listener. Enabling arms the periodic check
     * only when already playing; otherwise reportPlayStart arms it.
     */
    @Override
    public int setResolutionAdapt(boolean isAdapt, QHVCSwitchResolutionListener l) {
        PlayerLogger.i(TAG, "resolution adapt. isAdapt: " + isAdapt);
        if (mResolutionMgr != null) {
            if (!mResolutionMgr.isUnStart()) { // 如果当前正在切换，需要stop
                switchResolutionStop("resolution adapt. stop last switch!");
            }
            isResolutionAdapt = isAdapt;
            switchResolutionListener = l;
            if (isAdapt) {
                if (isPlaying()) {
                    sendMsgDelayed(MSG_PLAYER_AUTO_SWITCH_RESOLUTION_CHECK, AUTO_SWITCH_CHECK_DELAY);
                }
            } else {
                removeHandlerMsg(MSG_PLAYER_AUTO_SWITCH_RESOLUTION_CHECK);
            }
            if (mPlayMonitor != null) {
                mPlayMonitor.stat(5, 0, 0, null);
            }
        }
        return 0;
    }

    /**
     * Compares strictly within 0.05 of 1.0: 1.04 counts as default, while 1.05 and 0.95 do not.
     */
    public static boolean isDefaultPlayBackRate(float playbackRate) {
        if (playbackRate > PLAYBACK_RATE_DEFAULT - FLOAT_EPSINON
                && playbackRate < PLAYBACK_RATE_DEFAULT + FLOAT_EPSINON) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isSystemMediaPlayer() {
        return false;
    }

    @Override
    public int getPropertyRotate() {
        return mPropertyRotate;
    }

    /**
     * Builds the matrix that maps an EGL snapshot onto the displayed frame. It fits the video by
     * render mode (0 fit inside, 1 fill and crop, 2 stretch), swaps axes for 90 or 270 degree
     * rotation, scales by the larger video-to-view ratio and rotates about the view centre.
     * Returns null while the video size is unknown.
     */
    protected Matrix getTransformMatrix(View view) {
        if (videoWidth == 0 && videoHeight == 0) { // 未获得视频size初始值
            return null;
        }

        float videoRatio =  ((float)videoWidth) / ((float)videoHeight); // 视频原比例
        int propertyRotate = mPropertyRotate; // 视频角度
        int viewX = mSurfaceX; // View坐标
        int viewY = mSurfaceY;
        int viewWidth = mSurfaceWidth; // View宽高
        int viewHeight = mSurfaceHeight;
        if ((viewWidth <= 0 || viewHeight <= 0) && view != null) { // 未设置Surface大小时使用View大小
            viewWidth = view.getWidth();
            viewHeight = view.getHeight();
        }

        // 修正视频方向比例
        if (propertyRotate == 90 || propertyRotate == 270) {
            videoRatio = 1f / videoRatio;
            int tmp = viewWidth; // reverse
            viewWidth = viewHeight;
            viewHeight = tmp;
        }
        // 视频放大比例
        int displayWidth; // View上有效宽高
        int displayHeight;
        if (mRenderMode == 0) {
            // For example, 1280x720 video in a 1080x1920 view: since 1080 ≤ 1920×1.778, the
            // display is 1080x608 (1080/1.778 + 0.5, truncated), centred 656 px from the top.
            if (viewWidth <= viewHeight * videoRatio) {
                displayWidth = viewWidth;
                displayHeight = (int) (viewWidth / videoRatio + 0.5f);
            } else {
                displayWidth = (int) (viewHeight * videoRatio + 0.5f);
                displayHeight = viewHeight;
            }
        } else if (mRenderMode == 1) {
            if (viewWidth >= viewHeight * videoRatio) { // 裁剪上下部分
                displayWidth = viewWidth;
                displayHeight = (int) (viewWidth / videoRatio + 0.5f);
            } else { // 裁剪左右部分
                displayWidth = (int) (viewHeight * videoRatio + 0.5f);
                displayHeight = viewHeight;
            }
        } else { // 忽略视频原比例
            displayWidth = viewWidth;
            displayHeight = viewHeight;
        }

        // RectF takes left, top, right and bottom, so the width here is viewWidth minus viewX.
        RectF previewRect = new RectF(viewX, viewY, viewWidth, viewHeight);
        RectF surfaceDimensions = new RectF(
                viewX + (previewRect.width() - displayWidth) / 2f,
                viewY + (previewRect.height() - displayHeight) / 2f,
                viewX + (previewRect.width() - displayWidth) / 2f + displayWidth,
                viewY + (previewRect.height() - displayHeight) / 2f + displayHeight);
        PlayerLogger.d(TAG, "QHVCPlayer getTransformMatrix previewRect [%f, %f, %f, %f]",
                previewRect.left, previewRect.top, previewRect.right, previewRect.bottom);
        PlayerLogger.d(TAG, "QHVCPlayer getTransformMatrix surfaceDimensions [%f, %f, %f, %f]",
                surfaceDimensions.left, surfaceDimensions.top, surfaceDimensions.right, surfaceDimensions.bottom);

        // For example, 1280x720 video in a 1080x1920 rect gives max(1.185, 0.375) = 1.185.
        float scaleRatio = Math.max(videoWidth / previewRect.width(), videoHeight / previewRect.height());
        try {
            Matrix matrix = new Matrix();
            if (view != null) {
                Matrix rawMatrix = view.getMatrix();
                if (rawMatrix != null) {
                    PlayerLogger.d(TAG, "QHVCPlayer getTransformMatrix rawMatrix=" + rawMatrix);
                    matrix.set(rawMatrix);
                }
            }
            matrix.setRectToRect(previewRect, surfaceDimensions, Matrix.ScaleToFit.FILL);
            // 先拉伸压缩
            matrix.postScale(scaleRatio, scaleRatio);

            // 后旋转角度
            matrix.postRotate(propertyRotate, previewRect.centerX(), previewRect.centerY());
            PlayerLogger.d(TAG, "QHVCPlayer getTransformMatrix " + matrix);
            return matrix;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 设置滤镜参数，仅在用户模式下生效
     */
    @Override
    public void setFilterValues(float brightness, float contrast, float saturation) {
        // Takes effect only with filtering enabled in user mode and all three values in range;
        // otherwise the call is ignored and earlier values stay. An existing EGL surface gets the
        // values at once, a later one through setSurface, and an enabled filter makes setSurface
        // take the swap path.
        if (mPlayerSettings == null) {
            return;
        }
        // 未开启或者非用户模式不处理
        if (mPlayerSettings.getFilter_enable() == 0) {
            return;
        }
        if (mPlayerSettings.getFilter_mode() != FILTER_MODE_USER) {
            return;
        }
        // 不满足条件不使用滤镜
        if (brightness < -0.2f || brightness > 0.35f
                || contrast < 0.90f || contrast > 1.60f
                || saturation < 0.15f || saturation > 2.00f) {
            return;
        }
        mUseFilter = true;
        mBrightnessValue = brightness;
        mContrastValue = contrast;
        mSaturationValue = saturation;
        if (mSurfaceTextureEGLSurface != null) {
            mSurfaceTextureEGLSurface.setFilterValues(mBrightnessValue, mContrastValue, mSaturationValue);
        }
    }

    private boolean isUseFilter() {
        return mUseFilter;
    }

    @Override
    public void enableP2P(boolean enableP2P) {
        mP2PEnable = enableP2P;
    }

    public static void clearP2PCache() {
        P2PServerHelper.clearCache();
    }

    public static void setP2PCacheSize(int size) {
        P2PServerHelper.setCacheSize(size);
    }

    public static void setP2PCacheDir(String dir) {
        P2PServerHelper.setP2PCacheDir(dir);
    }

    /**
     * Creates the helper lazily when P2P is enabled and the helper reports itself valid, then
     * initializes it on every call. A failed initialization drops it, so callers fall back to the
     * plain source.
     */
    private P2PServerHelper getP2PServerHelper() {
        if (mP2PServerHelper == null && mP2PEnable) {
            P2PServerHelper p2PServerHelper = new P2PServerHelper();
            if (p2PServerHelper != null && p2PServerHelper.isValid()) {
                mP2PServerHelper = p2PServerHelper;
            }
        }
        if (mP2PServerHelper != null) {
            mP2PServerHelper.setLogLevel(getP2PLogLevel());
            int ret = mP2PServerHelper.initialize(mContext, P2PServerHelper.getP2PCacheDir(), mChannelId, "", null);
            if (ret != P2PServerHelper.ERROR_OK) {
                mP2PServerHelper = null;
            }
        }

        return mP2PServerHelper;
    }

    private int getP2PLogLevel() {
        if (Logger.LOG_ENABLE) {
            return P2PServerHelper.LOG_LEVEL_TRACE;
        }

        return P2PServerHelper.LOG_LEVEL_ERROR;
    }

    /**
     * Runs the hardware-failure handler on the caller's thread, as if the native side had reported
     * -800.
     */
    public void test_hard_decoder_error() { // 模拟画质降级
        PlayerLogger.d(TAG, "QHVCPlayer test_hard_decoder_error");
        onPlayerMsgHandle(getHandle(), -800, 0, 0, 0);
    }

    public boolean getRecordingState() {
        return isRecording;
    }

    /**
     * 统计关键字
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface StatsKey {
    }

    /**
     * Opens a statistics session for sid with user, channel, network type and sn, tagged with the
     * SDK and native versions.
     */
    private void statsSessionStart(@NonNull String sid) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "player");
        params.put("sdk_ver", getVersion()); // {sdk版本}
        params.put("so_ver", getNativeVersion()); // {so版本号}
        Stats.sessionStart(sid
                , mConfig.getUserId()
                , mChannelId
                , mConfig.getNetworkType()
                , mSn,
                params);
    }

    /**
     * Builds the closing report. Media figures fall back to averages or 0, and missing counters
     * from statsMap become 0. The native-instance count is replaced by last on the final close,
     * and the stored switch failure reason is reported once, then removed.
     */
    public static void statsSessionStop(@NonNull String sid
            , boolean isLast
            , boolean isHw
            , Map<String, Object> mediaInfoMap
            , Map<String, Object> statsMap
            , long averageBitrate
            , long averageFps) {
        String EMPTY_VALUE = "0";
        Map<String, String> params = new HashMap<>();
        if (mediaInfoMap != null) {
            Object du = mediaInfoMap.get("video_duration");
            if (du != null && du instanceof Integer) {
                params.put("du", du.toString());
            } else {
                params.put("du", EMPTY_VALUE);
            }
            Object vbr = mediaInfoMap.get("bitrate");
            if (vbr != null && vbr instanceof Integer && (Integer) vbr > 0) {
                params.put("vbr", vbr.toString());
            } else {
                // The average bitrate is reported in thousands, so 1500000 becomes 1500.
                params.put("vbr", Long.toString(averageBitrate / 1000));
            }
            Object abr = mediaInfoMap.get("audio_bitrate");
            if (abr != null && abr instanceof Integer && (Integer) abr > 0) {
                params.put("abr", abr.toString());
            } else {
                params.put("abr", EMPTY_VALUE);
            }
            Object fps = mediaInfoMap.get("video_fps");
            if (fps != null && fps instanceof Integer && (Integer) fps > 0) {
                params.put("fps", fps.toString());
            } else {
                params.put("fps", Long.toString(averageFps));
            }
            Object w = mediaInfoMap.get("video_width");
            Object h = mediaInfoMap.get("video_height");
            if (w != null && h != null && w instanceof Integer && h instanceof Integer) {
                params.put("wh", w.toString() + "x" + h.toString());
            } else {
                params.put("wh", "0x0");
            }
            Object codec = mediaInfoMap.get("video_format");
            if (codec != null && codec instanceof String) {
                params.put("codec", codec.toString());
            } else {
                params.put("codec", "");
            }
        }

        if (statsMap != null) {
            Object seekCount = statsMap.get(KEY_STATS_SEEK_COUNT_INT);
            if (seekCount != null && seekCount instanceof Integer) {
                params.put(KEY_STATS_SEEK_COUNT_INT, seekCount.toString());
            } else {
                params.put(KEY_STATS_SEEK_COUNT_INT, EMPTY_VALUE);
            }

            Object recordCount = statsMap.get(KEY_STATS_RECORD_COUNT_INT);
            if (recordCount != null && recordCount instanceof Integer) {
                params.put(KEY_STATS_RECORD_COUNT_INT, recordCount.toString());
            } else {
                params.put(KEY_STATS_RECORD_COUNT_INT, EMPTY_VALUE);
            }

            Object recordErrCount = statsMap.get(KEY_STATS_RECORD_FAILED_COUNT_INT);
            if (recordErrCount != null && recordErrCount instanceof Integer) {
                params.put(KEY_STATS_RECORD_FAILED_COUNT_INT, recordErrCount.toString());
            } else {
                params.put(KEY_STATS_RECORD_FAILED_COUNT_INT, EMPTY_VALUE);
            }

            if (!isLast) {
                Object instCount = statsMap.get(KEY_STATS_CREATE_NATIVE_INST_COUNT_INT);
                if (instCount != null && instCount instanceof Integer) {
                    params.put(KEY_STATS_CREATE_NATIVE_INST_COUNT_INT, instCount.toString());
                } else {
                    params.put(KEY_STATS_CREATE_NATIVE_INST_COUNT_INT, EMPTY_VALUE);
                }
            } else {
                params.put(KEY_STATS_CREATE_NATIVE_INST_COUNT_INT, "last");
            }

            Object autoSwitchCount = statsMap.get(KEY_STATS_AUTO_SWITCH_COUNT_INT);
            if (autoSwitchCount != null && autoSwitchCount instanceof Integer) {
                params.put(KEY_STATS_AUTO_SWITCH_COUNT_INT, autoSwitchCount.toString());
            } else {
                params.put(KEY_STATS_AUTO_SWITCH_COUNT_INT, EMPTY_VALUE);
            }

            Object autoSwitchFailedCount = statsMap.get(KEY_STATS_AUTO_SWITCH_FAILED_COUNT_INT);
            if (autoSwitchFailedCount != null && autoSwitchFailedCount instanceof Integer) {
                params.put(KEY_STATS_AUTO_SWITCH_FAILED_COUNT_INT, autoSwitchFailedCount.toString());
            } else {
                params.put(KEY_STATS_AUTO_SWITCH_FAILED_COUNT_INT, EMPTY_VALUE);
            }

            Object handSwitchCount = statsMap.get(KEY_STATS_HAND_SWITCH_COUNT_INT);
            if (handSwitchCount != null && handSwitchCount instanceof Integer) {
                params.put(KEY_STATS_HAND_SWITCH_COUNT_INT, handSwitchCount.toString());
            } else {
                params.put(KEY_STATS_HAND_SWITCH_COUNT_INT, EMPTY_VALUE);
            }

            Object handSwitchFailedCount = statsMap.get(KEY_STATS_HAND_SWITCH_FAILED_COUNT_INT);
            if (handSwitchFailedCount != null && handSwitchFailedCount instanceof Integer) {
                params.put(KEY_STATS_HAND_SWITCH_FAILED_COUNT_INT, handSwitchFailedCount.toString());
            } else {
                params.put(KEY_STATS_HAND_SWITCH_FAILED_COUNT_INT, EMPTY_VALUE);
            }

            Object switchErr = statsMap.get(KEY_STATS_SWITCH_FAILED_REASON_INT);
            if (switchErr != null && switchErr instanceof Integer) {
                params.put(KEY_STATS_SWITCH_FAILED_REASON_INT, switchErr.toString());

                try {
                    statsMap.remove(KEY_STATS_SWITCH_FAILED_REASON_INT);
                } catch (UnsupportedOperationException e) {
                }
            }
        }

        if (isHw) {
            params.put("hw", "1");
        } else {
            params.put("hw", "0");
        }

        Stats.sessionStop(sid, params);
    }

    /**
     * Increments an Integer counter, starting at 1; for example, two seeks give seek=2 in the
     * closing report.
     */
    private void statsCount(String key) {
        if (mStatsMap != null) {
            Object v = mStatsMap.get(key);
            if (v != null && v instanceof Integer) {
                v = ((int) v) + 1;
                mStatsMap.put(key, v);
            } else {
                mStatsMap.put(key, 1);
            }
        }
    }

    /**
     * Periodic live report with the same media fields and fallbacks as the session close, sent as
     * a common stat on the current session.
     */
    private void statsLiveFixedTime() {
        String EMPTY_VALUE = "0";
        // 上报直播，主要是更新bps，fps
        Map<String, String> params = new HashMap<>();
        Map<String, Object> map = getMediaInformation();
        if (map != null && !map.isEmpty()) {
            Object vbr = map.get("bitrate");
            if (vbr != null && vbr instanceof Integer && (Integer) vbr > 0) {
                params.put("vbr", vbr.toString());
            } else {
                params.put("vbr", Long.toString(mAverageBitrate / 1000));
            }
            Object abr = map.get("audio_bitrate");
            if (abr != null && abr instanceof Integer && (Integer) abr > 0) {
                params.put("abr", abr.toString());
            } else {
                params.put("abr", EMPTY_VALUE);
            }
            Object fps = map.get("video_fps");
            if (fps != null && fps instanceof Integer && (Integer) fps > 0) {
                params.put("fps", fps.toString());
            } else {
                params.put("fps", Long.toString(mAverageFps));
            }
            Object w = map.get("video_width");
            Object h = map.get("video_height");
            if (w != null && h != null && w instanceof Integer && h instanceof Integer) {
                params.put("wh", w.toString() + "x" + h.toString());
            } else {
                params.put("wh", "0x0");
            }
            Object codec = map.get("video_format");
            if (codec != null && codec instanceof String) {
                params.put("codec", (String) codec);
            } else {
                params.put("codec", "");
            }
        }

        Stats.notifyCommonStat(mSessionId, "", 0, 0, params);
    }

    /**
     * 暂停录制
     */
    public void pauseRecord(){
        // Affects only the hardware recorder, and only while it is recording.
        if(mRecorderSDK != null && mRecorderSDK.isRecording()){
            mRecorderSDK.pauseRecording();
        }
    }

    /**
     * 恢复录制
     */
    public void resumerRecord(){
        if(mRecorderSDK != null && mRecorderSDK.isRecording()){
            mRecorderSDK.resumeRecording();
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface PlayerState {
    }
}
