package com.qihoo.videocloud;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.view.Surface;
import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.play.AudioInfo;
import com.qihoo.livecloud.play.PlayerControl;
import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;
import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.recorder.hc.QHVCRecorderSDK;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.view.elgcore.SurfaceTextureEGLSurface;
import com.qihoo.videocloud.resolution.QHVCPlayMonitor;
import com.qihoo.videocloud.resolution.QHVCResolutionMgr;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.tools.ModuleVersion;
import com.qihoo.livecloud.tools.Version;
import com.qihoo.livecloud.utils.PlayerLogger;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.TextureView;
import com.qihoo.livecloud.tools.CloudControlManager;
import java.util.Arrays;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import com.qihoo.livecloud.authentication.QHVCAppAuth;
import com.qihoo.livecloud.settings.GPWebrtcSettings;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.Stats;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import android.annotation.SuppressLint;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.Schedule;
import com.qihoo.livecloud.tools.ScheduleCallBack;
import com.qihoo.livecloud.tools.ServerAddrs;
import java.util.Iterator;
import java.util.Random;
import com.qihoo.videocloud.view.QHVCTextureView;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import com.qihoo.livecloud.play.jni.JPlayer;
import com.qihoo.videocloud.model.MediaInformation;
import java.io.File;
import com.qihoo.livecloud.play.RecordConfig;
import com.qihoo.livecloud.play.VideoRecordConfig;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import android.graphics.RectF;
import com.qihoo.livecloud.tools.LocalSoLoadManager;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * QHCloudPlayer直播播放器
 * 此类将播放的基本API封装给客户使用，用户通过此类的方法对视频进行播放操作
 *
 * Player facade that also receives the native player's callbacks. Every native call is made while
 * holding mPlayerLock, and mPlayerId == 0 or a null mPlayerControl means no native player is ready
 * yet.
 */
public class QHVCPlayer implements IQHVCPlayerAdvanced, PlayerCallback {
    private static final String TAG = "QHVCPlayer";
    // 播放器oject的TAG.
    // 在打印日志里面，用来区分log属于哪个player对象
    private String mObjTag = "";
    /**
     * Codec names as reported under video_format in getMediaInformation; the hardware-decoder
     * failure handler compares against these same two strings to decide which codec to mark as
     * failed for the process.
     */
    private static final String VIDEO_FORMAT_H264 = "h264";
    private static final String VIDEO_FORMAT_H265 = "hevc";

    public static final float FLOAT_EPSINON = 0.05f;

    private static final int DATA_SOURCE_TYPE_NONE = 0;
    private static final int DATA_SOURCE_TYPE_AUDIO = 1;
    private static final int DATA_SOURCE_TYPE_VIDEO = 2;

    public static final int FILTER_MODE_USER = 0;
    public static final int FILTER_MODE_CLOUD = 1;

    /**
     * Lifecycle states run from -1 to 6 and are compared numerically: start() treats anything
     * above STATE_IDLE as prepared and anything at or below it (including ERROR) as not ready, so
     * new states must keep this order.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_UNINIT = 0;
    private static final int STATE_IDLE = STATE_UNINIT + 1;
    private static final int STATE_PREPARING = STATE_IDLE + 1;
    private static final int STATE_PLAYING = STATE_PREPARING + 1;
    private static final int STATE_PAUSED = STATE_PLAYING + 1;
    private static final int STATE_STOP = STATE_PAUSED + 1;
    private static final int STATE_COMPLETED = STATE_STOP + 1;
    /**
     * This is volatile so a state written on one thread is seen by others without taking
     * mPlayerLock. A check followed by an update is still not atomic.
     */
    // 当前状态 (0 idle, 2 prepared, 3 playing)
    // 当前状态，比如初始化，准备，播放，停止，结束
    private volatile int mCurrentState = STATE_UNINIT;

    /**
     * Application context taken from the constructor argument, so the player does not hold on to
     * an activity; also handed to the native layer and the resolution manager.
     */
    private Context mContext;

    // 播放器锁
    private final ReentrantLock mPlayerLock = new ReentrantLock();
    // 播放器消息回调线程锁
    private final ReentrantLock mHandlerLock = new ReentrantLock();

    // 播放操作类
    private PlayerControl mPlayerControl;

    // 业务回调监听
    private ListenerInfo mListenerInfo;

    // 播放对象id
    private long mPlayerId = 0;
    /**
     * Delay in milliseconds before a buffering start is reported; when positive, a buffering
     * episode shorter than this produces no start, progress or stop callbacks at all (see
     * internalBufferingEventStart and delayBufferingEventStartRunable).
     */
    private int bufferingEventNotifyDelayMS = 0;
    /**
     * Set once the delayed buffering-start callback has actually fired, so the matching stop and
     * progress callbacks are only sent for episodes the app was told about.
     */
    private boolean isBufferingEventNotify = false;

    private QHVCSdkConfig mConfig;
    private int mPlayType;
    private String mPlayUrl;
    /**
     * Signature passed unchanged to the scheduler in doPrepare; may be empty when the URL
     * overloads of setDataSource are used.
     */
    private String mSign;
    // 会话Id
    private String mSessionId;
    private String mSessionIdInitValue; // 当前sessionId初始值
    public static final String SESSION_ID_SUFFIX_SWITCH = "__switch"; // 代表播放器中途有过线路切换
    public static final String SESSION_ID_SUFFIX_HEVC_FAILED = "__hevc_failed"; // 如果sessionId 包含,表明本次HEVC播放失败并已降级
    public static final String SESSION_ID_SUFFIX_HW_FAILED = "__hw_failed"; // 如果sessionId 包含达标明本次开启硬解有过失败,并已经降级软解
    //sn用来代表用户当前播放的视频源标识
    // 流媒体sn
    private String mSn;
    private String mChannelId;
    /**
     * Scheduling endpoint; the constructor replaces this default with the SDK config's schedule
     * URL when one is set, and the scheduleUrl option in setDataSource can override both.
     */
    private String mScheduleUrl = "http://schedule.example/";
    /**
     * Protocol chosen for playback: start() takes the relay path (relayPlay) when it is 2.
     * prepareAsync sets 2 or 8 when no scheduling is needed, and a successful schedule copies the
     * server's protocol here.
     */
    private int mReturnProto = 8;
    /**
     * Codec preference sent to the scheduler; the schedule_encode_type option only accepts the
     * strings h264 or h265 and leaves this unchanged otherwise.
     */
    private String mScheduleEncodeType = "h265";
    /**
     * Hls referer
     */
    private String mHlsReferer;
    /**
     * Cloud-control settings parsed in initPlayerSetting; stays null when none could be parsed, in
     * which case setDecoderMode forces software decoding and filters, thresholds and recording use
     * their defaults.
     */
    private PlayerSettings mPlayerSettings = null;
    /**
     * Stream type passed through to scheduling: audio, video or anything else (default all).
     * cStreamType maps it to 0, 1 or 2 for the native player, and audio alone lets the engine
     * start without a surface.
     */
    private String mStreamType = "all"; //MV 扩展 用于透传给调度

    /**
     * Bit flags combined in setUseHw: 1 allows hardware H.264, 2 allows hardware H.265, so 3
     * allows both and 0 means software only.
     */
    private static final int PLAYER_HW_FLAG_H264 = 1;
    private static final int PLAYER_HW_FLAG_H265 = 2;

    /**
     * 10:close hw ;11:open hw
     */
    private int mDecodeMode = LIVECLOUD_SOFT_DECODE_MODE;
    // 是否硬解码
    private volatile boolean mHwDecode = false;
    /**
     * Passed to setUseHwDecoderPriority with the flags; initPlayerSetting sets it to 0 when the
     * settings ask for ffmpeg hardware decoding.
     */
    private int mHwDecodeType = PLAYER_HW_FLAG_H264;
    /**
     * Static, so process-wide: once hardware decoding of a codec fails in any player instance,
     * setUseHw stops requesting hardware for that codec in every later player.
     */
    private static boolean m264HwDecodeFailed = false;
    private static boolean m265HwDecodeFailed = false;

    private int mIsHevc = 0; // -1:未支持播放hevc   0:解码h264    1:硬或软解码hevc
    /**
     * Set by resumePlay after an HEVC failure and cleared by stop(); the schedule success callback
     * uses it to pick the call-point label it passes to checkIfStartNativeEngine.
     */
    private boolean mFailedHevcplayback = false;
    /**
     * Static and volatile so the Lent265 decoder library path is handed to the native layer once
     * per process, whichever instance gets there first.
     */
    private static volatile boolean mIsSetLent265SoPath = false;

    /**
     * Passed to the scheduler as its delay argument in doPrepare.
     */
    private int mDelaySecond = 0;

    private int mRenderMode = RENDER_MODE_IN; /* 0,固定窗口比例; 1 全屏填充窗口 */

    /**
     * Play mode bits from the playMode option; applied to the native player through setPlayMode
     * each time setPlayerId binds a new id, and after a resolution swap.
     */
    private int mPlayMode = PLAYMODE_FLUENCY;
    /**
     * 录播只播放指定时长
     */
    private int previewDurationMillis = 0;
    private int previewLoopTimes = -1;
    /**
     * Group requested through addToGroup before a native control existed; setPlayerId applies it
     * once and clears this flag.
     */
    private boolean mAddToGroup = false;
    private int mGroup = 0;

    /**
     * Set on a format-not-supported error so that a NO_INIT_FAIL arriving after it is swallowed
     * once instead of being reported as a second error.
     */
    private boolean mFormatNotSupport = false;
    /**
     * True between a status update with user 1 and the next one with user 0; marks a buffering
     * episode in replayStatusUpdate.
     */
    private boolean mBufferingUpdate = false;
    /**
     * 是否静音
     */
    // 静音状态
    private boolean mMute = false;

    /**
     * Transport protocol 0 or 1 from the options; -1 means setTransport is not called and the
     * native default stays.
     */
    private int mTransportProtocol = -1;
    // 是否在后台得标记. 默认不在后台.
    private boolean mInBackground = false;

    /**
     * isDefaultPlayBackRate treats any rate strictly between 0.95 and 1.05 as this default.
     */
    public static final float PLAYBACK_RATE_DEFAULT = 1.0f;
    // 播放速率
    private float mPlayBackRate = PLAYBACK_RATE_DEFAULT;

    //设置播放位置
    private int mSeekTo = 0;
    //设置是否精准seek
    private boolean mSeekToAccurate = false;
    /**
     * True from a seekTo or liveFlushBuffer until the buffering episode that follows ends; blocks
     * both automatic resolution checks and, when cleared in replayStatusUpdate, fires the
     * seek-complete callback.
     */
    private boolean mIsSeek = false;

    // aac音频数据buffer地址
    private ByteBuffer mAACByteBuffer = null;
    /**
     * Size in bytes (40 KiB) of the direct buffer handed to the native layer for AAC frames in
     * startRecordAAC.
     */
    private final int AAC_BUFFER_SIZE = 40960;

    /**
     * Time prepareAsync was called; first-frame logs subtract it from the current time to give
     * startup latency in milliseconds.
     */
    private long mStatBeginTick;

    //用户配置的texture的展示目标
    //SetDisplay
    // 当前显示的surface/surfaceview
    private ILiveCloudDisplay mCurrentDisplay;
    /**
     * The display list starts as null and must exist before any display is added.
     */
    // 需要显示的surface/surfaceview列表
    private LinkedList<ILiveCloudDisplay> mDisplayList = null;
    /**
     * Set when a display arrives before the native player exists, or by stop(); setPlayerId then
     * hands the new id to the current display and clears the flag.
     */
    private boolean firstSetDisplay = false;
    /**
     * True once rendering was started on the current display; setDisplay uses it to start
     * rendering immediately on a newly chosen display, and stop() and resumePlay reset it.
     */
    private boolean mFirstFrame;

    // 禁止屏幕锁屏
    private boolean mScreenOnWhilePlaying;
    // 屏幕常亮锁
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Carries a PlayerMsg from the native callback thread to the handler thread, where
     * onPlayerMsgHandle processes it.
     */
    private static final int MSG_PLAYER_NOTIFY = 100;
    /**
     * The player messages run in sequence from 100, so PREPARE=101 and
     * CHECK_IF_TRIGGER_QUERY_SURFACE=112. A new message added here must not reach MSG_STATS_LIVE
     * at 200.
     */
    private static final int MSG_PLAYER_PREPARE = MSG_PLAYER_NOTIFY + 1;
    private static final int MSG_PLAYER_PROGRESS_CHANGE = MSG_PLAYER_PREPARE + 1;
    private static final int MSG_PLAYER_COMPLETE = MSG_PLAYER_PROGRESS_CHANGE + 1;
    private static final int MSG_PLAYER_CACHE = MSG_PLAYER_COMPLETE + 1;
    private static final int MSG_PLAYER_INFO = MSG_PLAYER_CACHE + 1;
    private static final int MSG_PLAYER_ERROR = MSG_PLAYER_INFO + 1;
    private static final int MSG_PLAYER_AUDIO_VOLUME_HEIGHT = MSG_PLAYER_ERROR + 1;

    private static final int MSG_PLAYER_FIRST_SCREEN_SWITCH_RESOLUTION_CHECK = MSG_PLAYER_AUDIO_VOLUME_HEIGHT + 1;
    private static final int MSG_PLAYER_AUTO_SWITCH_RESOLUTION_CHECK = MSG_PLAYER_FIRST_SCREEN_SWITCH_RESOLUTION_CHECK + 1;
    private static final int MSG_PLAYER_SWITCH_DO = MSG_PLAYER_AUTO_SWITCH_RESOLUTION_CHECK + 1;
    private static final int MSG_PLAYER_MONITOR_AV_SYNC = MSG_PLAYER_SWITCH_DO + 1;
    private static final int MSG_PLAYER_CHECK_IF_TRIGGER_QUERY_SURFACE = MSG_PLAYER_MONITOR_AV_SYNC + 1;

    /**
     * Periodic live statistics, posted after live playback reports its start and re-posted every
     * STATS_LIVE_DELAY by the handler.
     */
    private static final int MSG_STATS_LIVE = 200;

    // 消息回调线程
    private HandlerThread mHandlerThread;
    // 消息回调处理器
    private EventHandler mEventHandler;
    /**
     * Set when audio-ready arrives without video (or for audio streams), so playback starts before
     * any video frame; it lets a later video-ready message through the filter in onPlayerMsg,
     * which then only starts rendering.
     */
    private volatile boolean onlyAudioPlay = false;
    private volatile boolean videoReadyMsgReceive = false;
    private volatile boolean audioReadyMsgReceive = false; //收到过 audio ready msg
    /**
     * Set on completion; cleared by start(), seekTo and liveFlushBuffer. While set, both
     * resolution checks are skipped and further completion messages give no callback.
     */
    private volatile boolean isPlayComplete = false; //收到播放完成msg

    /**
     * Intermediate EGL surface used in swap mode: the native player renders into its texture and
     * it draws onto the app's texture, which makes snapshots, filters, render listeners and
     * hardware recording possible.
     */
    private SurfaceTextureEGLSurface mSurfaceTextureEGLSurface; // filter
    // surface对象渲染成图片监听器
    private SurfaceRenderListener mSurfaceRenderListener;
    /**
     * Surface handed to the native player; it wraps either the app's texture (direct mode) or the
     * EGL surface's own texture (swap mode). Released in stop() and whenever the app's texture
     * changes.
     */
    private Surface mSurfaceRead = null;
    /**
     * Last non-null texture from the app; kept so a switch into swap mode, a paused snapshot or a
     * rebuild of the Surface can reuse it.
     */
    private SurfaceTexture mSurfaceTextCache = null;
    /**
     * Texture from the previous setSurface call; a repeated null is detected by comparing against
     * it and ignored.
     */
    private SurfaceTexture mSurfaceTextureCheck = null;
    /**
     * Viewport from setSurfaceViewport; forwarded to the EGL surface and used by
     * getTransformMatrix as the rectangle the video is fitted into.
     */
    private int mSurfaceX;
    private int mSurfaceY;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    // 是否使用的是SwapSurface
    private boolean mUseSwapSurface = false;
    /**
     * Work waiting for the first frame on the EGL surface; reportPlayStart runs every queued
     * runnable and clears the list.
     */
    private List<Runnable> mUseSwapSurfaceRunnables;
    // 网络帮助类
    private NetHelper mNetHelper;

    // 录制回调
    private OnRecordListener mOnRecordListener;

    private static final long STATS_LIVE_DELAY = 60000; // 60s统计当前直播信息
    // 平均码率
    private long mAverageBitrate = 0;
    // 平均帧率
    private long mAverageFps = 0;

    // for stats
    // 监控取流数据类
    Map<String, Object> mMediaInfoMap = null;
    /**
     * A Hashtable synchronizes each call and rejects null keys and null values, so a null stat
     * value throws instead of being stored.
     */
    // 统计数据上报类
    Map<String, Object> mStatsMap = new Hashtable<>(); //线程安全
    /**
     * Keys in mStatsMap; statsCount increments them and statsSessionStop copies each into the
     * session stop report, with 0 for missing ones.
     */
    private static final String KEY_STATS_SEEK_COUNT_INT = "seek";
    private static final String KEY_STATS_RECORD_COUNT_INT = "rec";
    private static final String KEY_STATS_RECORD_FAILED_COUNT_INT = "rec_er";
    private static final String KEY_STATS_CREATE_NATIVE_INST_COUNT_INT = "seq";
    private static final String KEY_STATS_AUTO_SWITCH_COUNT_INT = "sra";
    private static final String KEY_STATS_AUTO_SWITCH_FAILED_COUNT_INT = "sra_er";
    private static final String KEY_STATS_HAND_SWITCH_COUNT_INT = "srm";
    private static final String KEY_STATS_HAND_SWITCH_FAILED_COUNT_INT = "srm_er";
    /**
     * statsSessionStop reports this key once and then removes it from the map, so each reported
     * value belongs to one session.
     */
    public static final String KEY_STATS_SWITCH_FAILED_REASON_INT = "swi_er";

    /**
     * Key passed to startLive so the native player delivers packets through onPacketCallBack;
     * added only when a packet listener is set.
     */
    private static final String JNI_START_LIVE_PARAM_SET_PACKET_CALLBACK = "start_live_param_set_packet_callback";
    /**
     * 1 when the app feeds stream data through writeStream (option writeStream); prepareAsync then
     * uses the relay protocol 2 without scheduling, and relayPlay announces it at open time.
     */
    private int mSrcOutSide = 0;
    private static final String JNI_RELAY_PARAM_SRC_OUTSIDE = "relay_param_src_outside";

    /**
     * The A/V sync monitor polls every interval ms, and a drift must stay above the threshold for
     * longer than the duration before it is reported; initPlayerSetting may raise the last two
     * from settings.
     */
    private int avSyncStatisticsInterval = 1000; // 统计音视频之间时间戳的 interval
    private int avSyncStatisticsDuration = 10000; // 统计音视频之间时间戳的 持续时间不同步 才上报 interval
    private int avDiffWarningThreshold = 300; // av diff 阈值, 小于忽略.
    /**
     * Start in milliseconds of the current out-of-sync window; 0 until the first check after
     * playback starts.
     */
    private long avSyncStatisticsStartTime = 0;
    /**
     * Absolute A/V difference seen by the previous check; two consecutive values over the
     * threshold are needed before the window counts toward a report.
     */
    private int avSyncLastAvDiff = 0;

    /**
     * Decryption type and key from the options; the key and type are sent to the native player
     * after each successful open only when the key is non-empty.
     */
    private int decryptType = 0;
    private String decryptKey;

    private int mEnableAnalyzeSei = 0; // 1 开启sei解析， 0 关闭sei解析。 默认- 关闭

    // 自动切换流检查延迟
    private static final int AUTO_SWITCH_CHECK_DELAY = 3500;

    public static final int SWI_ERR_CLOSE_BY_USER = -1; //用户主动切出或退出

    public static final int SWI_ERR_INVALID_PARAM = -2; //切换时参数校验出错

    public static final int SWI_ERR_PAUSE = -3; //暂停中状态切换

    public static final int SWI_ERR_SEEK = -4; //seek中状态

    public static final int SWI_ERR_STOP = -5; //手动停止播放切换

    public static final int SWI_ERR_PLAYBACK_RATE = -6; //非normal等速播放状态下切换

    public static final int SWI_ERR_OPEN_TIMEOUT = -7; //打开超时
    public static final int SWI_ERR_SECOND_PLAYER_OPEN_FAILED = -8; //第二个播放器打开失败

    public static final int SWI_ERR_OTHER = -100; // 其他

    //true启动资源适配
    private volatile boolean isResolutionAdapt = false; // 切换是否设置为自适应.
    /**
     * Listener for the switch in progress or for adaptive switching; switchResolutionStart
     * replaces it, and the success and stop paths report to it.
     */
    private volatile QHVCSwitchResolutionListener switchResolutionListener;
    /**
     * Resource ids and URLs of the on-demand variants, equal in length, set only by the
     * multi-source setDataSource; the automatic checks treat a higher index as the next step down.
     */
    private String[] mSourceRids;
    // 播放地址列表
    private String[] mSource; // 用于切换流的地址.
    /**
     * Variant playing now; changed only when switchResolutionDoImpl commits a swap.
     */
    private volatile int mSourceIndex;
    /**
     * Target variant of the switch in progress; copied into mSourceIndex only when
     * switchResolutionDoImpl commits, so a failed switch leaves the current index untouched.
     */
    private volatile int mSourceIndexCache;
    ///主动切流-当前切流是否需要快速拉起第二路
    private volatile boolean mIsSwitchFastCheck = true; // 用作第一次快速检测
    ///主动切流-上次切流是否失败
    private volatile boolean mIsPrevSwitchFailed = false; //前一次切换未成功
    /**
     * Counts automatic attempts to reach the last variant; after 2 the automatic check stops
     * trying it until a switch to another variant resets the count to 0.
     */
    private int mLastIndexSwitchTryCount = 0; //后续检测失败次数

    /**
     * Collects playback statistics (position, cache, seeks, switches) and answers
     * needSwitchResolution for the switch checks.
     */
    QHVCPlayMonitor mPlayMonitor;

    /**
     * Opens and tracks the second player used for a resolution switch; its status (INVALID,
     * WAITING_SWITCH, SWITCHING, ...) gates every switch step.
     */
    QHVCResolutionMgr mResolutionMgr;

    //视频分辨率
    // 视频宽
    private int videoWidth;
    // 视频高
    private int videoHeight;

    /**
     * True when the current recording uses the hardware recorder; stopRecorder chooses its stop
     * path from this value.
     */
    private boolean mUseHdRedord = false;

    //     QHVCRecorder
    QHVCRecorderSDK mRecorderSDK;
    /**
     * While true, the automatic checks never switch source.
     */
    // 是否正在录制
    private volatile boolean isRecording; // 调研录制 Start or Stop 状态, 切换清晰度时用到, 开始录制时, 不允许切换清晰度.
    /**
     * Audio parameters refreshed on each AAC frame in onMessage and passed to the hardware
     * recorder with the data.
     */
    AudioInfo mAudioInfo;

    /**
     * Sample aspect ratio from the native player; when both parts are positive, reported video
     * widths are scaled by num/den in onPlayerMsg.
     */
    private int mSarNum = 0;
    private int mSarDen = 0;

    private int mPropertyRotate = 0; // rotate

    /**
     * Filter values with neutral defaults (brightness 0, contrast 1, saturation 1); set from cloud
     * settings in initPlayerSetting or from setFilterValues, each within fixed ranges.
     */
    private float mBrightnessValue = 0.0f;
    private float mContrastValue = 1.0f;
    private float mSaturationValue = 1.0f;
    // 默认不使用亮度过滤
    private boolean mUseFilter = false;
    /**
     * Set when a snapshot had to switch into swap mode while paused; the EGL surface's creation
     * callback clears it and seeks to the current position so a frame is decoded for the capture.
     */
    private AtomicBoolean mSnapPausing = new AtomicBoolean(false);
    /**
     * Set once a snapshot switched into swap mode; while it is set, first-frame callbacks from the
     * EGL surface no longer report play start.
     */
    private AtomicBoolean mSnapSwithSurface = new AtomicBoolean(false);

    // 播放器是否已释放
    boolean mReleasePlayer = false;

    /**
     * Gates the native engine start: prepareAsync sets isCallPrepareAsync, the schedule result
     * sets isScheduleSuc and setSurface sets isAlreadySetSurface, and checkIfStartNativeEngine
     * acts once the needed flags are set while isNeedStartNativeEngine is still true.
     */
    private class PreStartStatus {
        /**
         * 内部需要重新拉流，外部不再重复提醒
         */
        volatile boolean isInternalReStart;  // 是否是内部重新拉起engine

        // 预拉流是否需要启动native引擎
        volatile boolean isNeedStartNativeEngine;  // 是否允许 尝试拉起引擎

        // schedule是否成功
        volatile boolean isScheduleSuc;  // schedule 成功或者失败, 都允许尝试拉起引擎, 结合 isNeedStartNativeEngine 使用

        // 是否调用了prepareAsync
        volatile boolean isCallPrepareAsync;  // 标记有没有调用 prepareAsync 3部中的1部

        // 预拉流时是否已经设置了surface
        volatile boolean isAlreadySetSurface;  // 标记有没有调用 setSurface 3部中的1部

        /**
         * A fresh instance allows one start; start() clears isNeedStartNativeEngine once the state
         * is past idle, and the HEVC and hardware-failure restart paths set it again together with
         * isInternalReStart.
         */
        PreStartStatus() {
            isInternalReStart = false;
            isNeedStartNativeEngine = true;
            isScheduleSuc = false;
            isCallPrepareAsync = false;
            isAlreadySetSurface = false;
        }

        @Override
        public String toString() {
            return "PreStartStatus{" +
                    "isNeedStartNativeEngine=" + isNeedStartNativeEngine +
                    ", isScheduleSuc=" + isScheduleSuc +
                    ", isCallPrepareAsync=" + isCallPrepareAsync +
                    ", isAlreadySetSurface=" + isAlreadySetSurface +
                    '}';
        }
    }

    /**
     * Created in the constructor; its flags are read and written from the app thread, the handler
     * thread and the schedule callback, which is why its fields are volatile.
     */
    private PreStartStatus mPreStartStatus;
    private static final String VERSION_2 = "2.3.1.20033101";

    /**
     * Copy of one native callback's arguments, carried in a Message from onPlayerMsg to the
     * handler thread.
     */
    public static class PlayerMsg {
        public long playerId;
        public int command;
        public long para1;
        public long para2;
        public int user;

        public PlayerMsg(long playerId, int command, long para1, long para2, int user) {
            this.playerId = playerId;
            this.command = command;
            this.para1 = para1;
            this.para2 = para2;
            this.user = user;
        }
    }

    /**
     * Handles each queued message on the looper chosen in the constructor; listener callbacks,
     * periodic checks and most state changes happen on this thread.
     */
    private class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAYER_NOTIFY:  // 和引擎通信用
                    // Native events are unpacked here and processed by onPlayerMsgHandle on this
                    // thread.
                    if (msg.obj != null && msg.obj instanceof PlayerMsg) {
                        PlayerMsg playerMsg = (PlayerMsg) msg.obj;
                        onPlayerMsgHandle(playerMsg.playerId, playerMsg.command, playerMsg.para1, playerMsg.para2, playerMsg.user);
                    }
                    break;

                // Posted by checkIfStartNativeEngine once the schedule result and a surface (or an
                // audio-only stream) are both ready.
                case MSG_PLAYER_PREPARE:  // listener 回调: prepared
                    mListenerInfo.onPreparedSafeCall();
                    break;

                // arg1 is the duration and arg2 the progress in milliseconds, both from the timer
                // task.
                case MSG_PLAYER_PROGRESS_CHANGE:
                    mListenerInfo.setOnProgressChangeSafeCall(msg.arg1, msg.arg2);
                    break;

                case MSG_PLAYER_COMPLETE:  // completion
                    mListenerInfo.onCompletionSafeCall();
                    break;

                case MSG_PLAYER_CACHE:  // buffering update
                    mListenerInfo.onBufferingUpdateSafeCall(msg.arg1);
                    break;

                case MSG_PLAYER_INFO:  // info
                    mListenerInfo.onInfoSafeCall(msg.arg1, msg.arg2);
                    break;

                case MSG_PLAYER_ERROR:  // error
                    mListenerInfo.onErrorSafeCall(msg.arg1, msg.arg2);
                    break;

                case MSG_PLAYER_AUDIO_VOLUME_HEIGHT:  // audio volume
                {
                    // -1 means no reading; the native volume is read only while playing, so no
                    // callback fires otherwise.
                    int v = -1;
                    mPlayerLock.lock();
                    try {
                        if (mPlayerControl != null && mCurrentState == STATE_PLAYING) {
                            v = mPlayerControl.getAudioVolumeHeight();
                        }
                    } finally {
                        mPlayerLock.unlock();
                    }
                    PlayerLogger.d("QHVCPlayer", mObjTag, "onAudioVolume v = " + v);

                    if (v >= 0) {
                        try {
                            mListenerInfo.onAudioVolumeSafeCall(v);
                        } catch (Exception ignored) {
                        }
                    }

                    // 轮询
                    mHandlerLock.lock();
                    try {
                        if (mListenerInfo.onAudioVolumeListener != null && mListenerInfo.onAudioVolumePeriod > 0) {
                            removeHandlerMsg(MSG_PLAYER_AUDIO_VOLUME_HEIGHT);
                            sendMsgDelayed(MSG_PLAYER_AUDIO_VOLUME_HEIGHT, mListenerInfo.onAudioVolumePeriod);
                        }
                    } finally {
                        mHandlerLock.unlock();
                    }
                }
                break;

                case MSG_PLAYER_FIRST_SCREEN_SWITCH_RESOLUTION_CHECK:  // first screen resolution check
                {
                    PlayerLogger.i("QHVCPlayer", mObjTag, "QHVCPlayer do first screen switch resolution check.");
                    // Runs once per play: this check and any switch attempt clear the flag, so a
                    // later message returns here.
                    if (!mIsSwitchFastCheck) {
                        return;
                    }

                    // 无论是否切换, 执行一次后, 设置为 false.
                    mIsSwitchFastCheck = false;

                    // Needs software decoding, foreground, no seek, not completed, adaptive mode
                    // and at least one variant after the current one.
                    if (isPlaying() && !mHwDecode && !mInBackground && !isPlayComplete && !mIsSeek && isResolutionAdapt &&
                            mSource != null && mSourceIndex + 1 < mSource.length) {
                        if (mResolutionMgr == null) {
                            return;
                        }
                        // Only proceeds when no switch is under way.
                        if (mResolutionMgr.getSwitchStatus() != QHVCResolutionMgr.SwitchStatus.INVALID) {
                            return;
                        }

                        if (mPlayMonitor != null && !isRecording) {
                            long cacheDuration = -1;
                            mPlayerLock.lock();
                            try {
                                if (mPlayerControl != null) {
                                    cacheDuration = mPlayerControl.getCacheDuration();
                                }
                            } finally {
                                mPlayerLock.unlock();
                            }
                            PlayerLogger.i("QHVCPlayer", mObjTag, "QHVCPlayer first screen switch resolution check. cache duration = " + cacheDuration);
                            boolean isSwitch = false;
                            // Thin cache jumps to the last variant, a moderate one to the next;
                            // e.g. with four variants at index 0, 150 ms of cache targets index 3,
                            // 800 ms targets index 1, and 2000 ms or more (or -1 from no control)
                            // switches nothing.
                            if (cacheDuration >= 0 && cacheDuration < 200) {
                                int newIndex = mSource.length - 1;
                                if (newIndex > 0 && newIndex != mSourceIndex) {
                                    switchResolutionImpl(newIndex, switchResolutionListener, true, true);
                                    isSwitch = true;
                                }
                            } else if (cacheDuration >= 200 && cacheDuration < 2000) {
                                int newIndex = mSourceIndex + 1;
                                if (newIndex < mSource.length) {
                                    switchResolutionImpl(newIndex, switchResolutionListener, true, true);
                                    isSwitch = true;
                                }
                            }
                            if (isSwitch) {
                                statsSwitch(true, "1");
                            }
                        }
                    }
                }
                break;

                case MSG_PLAYER_AUTO_SWITCH_RESOLUTION_CHECK:  // auto resolution check
                {
                    // Same conditions as the first-screen check, plus no switch in progress, the
                    // monitor asking for a switch and no recording running.
                    if (isPlaying() && !mHwDecode && !mIsSeek && !mInBackground && !isPlayComplete && isResolutionAdapt &&
                            mSource != null && mSourceIndex + 1 < mSource.length
                            && mResolutionMgr != null && mResolutionMgr.getSwitchStatus() == QHVCResolutionMgr.SwitchStatus.INVALID
                            && mPlayMonitor != null && mPlayMonitor.needSwitchResolution(mContext, true, false)
                            && !isRecording) {
                        PlayerLogger.i("QHVCPlayer", mObjTag, "handler msg player auto switch resolution check.");
                        int newIndex = mSourceIndex + 1;
                        // After a failed switch the next step skips one variant unless that would
                        // pass the last; e.g. with 4 variants at index 0, the target moves from 1
                        // to 2, while at index 1 the target 3 stays.
                        if (mIsPrevSwitchFailed) {
                            if (newIndex < mSource.length - 1) {  // 如果切换失败, 尝试上一个不是最低的清晰度
                                newIndex ++;
                            }
                        }

                        boolean isSwitch = false;
                        // The last variant is tried at most twice in a row; targeting any other
                        // variant resets the count.
                        if (newIndex == mSource.length - 1) {
                            if (mLastIndexSwitchTryCount < 2) {
                                mLastIndexSwitchTryCount ++;
                                switchResolutionImpl(newIndex, switchResolutionListener, true, false);
                                isSwitch = true;
                            } else {
                                PlayerLogger.i("QHVCPlayer", mObjTag, "last index switch retry " + mLastIndexSwitchTryCount + " do nothing.");
                            }
                        } else {
                            mLastIndexSwitchTryCount = 0;
                            switchResolutionImpl(newIndex, switchResolutionListener, true, false);
                            isSwitch = true;
                        }
                        if (isSwitch) {
                            statsSwitch(true, "2");
                        }
                    }
                    // Keeps looping every second while adaptive mode is on, whether or not a
                    // switch happened this time.
                    if (isResolutionAdapt) {
                        removeHandlerMsg(MSG_PLAYER_AUTO_SWITCH_RESOLUTION_CHECK);
                        sendMsgDelayed(MSG_PLAYER_AUTO_SWITCH_RESOLUTION_CHECK, 1000);
                    }
                }
                break;

                case MSG_PLAYER_SWITCH_DO:  // retry switch resolution
                    switchResolutionDo();
                    break;

                case MSG_PLAYER_MONITOR_AV_SYNC:  // av sync check
                    // Absolute audio/video timestamp difference reported by the native player;
                    // stays 0 when not playing.
                    int avDiff = 0;
                    try {
                        if (mPlayerControl != null && mCurrentState == STATE_PLAYING) {
                            avDiff = Math.abs(mPlayerControl.getAVSync(mPlayerId));
                        }
                    } catch (Exception e) {
                        PlayerLogger.w("QHVCPlayer", mObjTag, "QHVCPlayer avSync. " + e.getMessage());
                        return;
                    }

                    // Reports once the difference has stayed above the threshold for longer than
                    // avSyncStatisticsDuration; e.g. with 300 and 10000, a steady 400 ms drift
                    // starting at t=0 is reported at the first check after t=10 s, then the window
                    // restarts.
                    if (mPlayerControl != null && mCurrentState == STATE_PLAYING) {
                        if (avSyncStatisticsStartTime == 0) {
                            avSyncStatisticsStartTime = System.currentTimeMillis();
                        }
                        if (avDiff > avDiffWarningThreshold) {
                            if (avSyncLastAvDiff > avDiffWarningThreshold) {
                                // 当前时间 - avSyncStatisticsStartTime 之间不同步时间超过 某个阈值, 才报.
                                if ((System.currentTimeMillis() - avSyncStatisticsStartTime) > avSyncStatisticsDuration) {
                                    PlayerLogger.i("QHVCPlayer", mObjTag, "QHVCPlayer avSync. report msg. av not sync");
                                    mListenerInfo.onInfoSafeCall(INFO_PLAYER_AV_NOT_SYNC, INFO_EXTRA_EMPTY);
                                    avSyncLastAvDiff = avDiff;
                                    avSyncStatisticsStartTime = System.currentTimeMillis();
                                } else {
                                    // 等待够持续时间.
                                    avSyncLastAvDiff = avDiff;
                                }
                            } else {
                                avSyncLastAvDiff = avDiff;
                                avSyncStatisticsStartTime = System.currentTimeMillis();
                                PlayerLogger.i("QHVCPlayer", mObjTag, "QHVCPlayer avSync. av diff = " + avDiff
                                        + ", current time = " + avSyncStatisticsStartTime);
                            }
                        } else {
                            // Back within the threshold: remember the value and restart the
                            // window.
                            avSyncLastAvDiff = avDiff;
                            avSyncStatisticsStartTime = System.currentTimeMillis();
                        }
                    }
                    // Polls every avSyncStatisticsInterval ms; when getAVSync throws, the return
                    // above skips this re-post and monitoring ends.
                    sendMsgDelayed(MSG_PLAYER_MONITOR_AV_SYNC, avSyncStatisticsInterval);
                    break;

                case MSG_PLAYER_CHECK_IF_TRIGGER_QUERY_SURFACE:  // check query surface
                    PlayerLogger.i("QHVCPlayer", mObjTag, "[" + "STATE_PREPARING" + "] QHVCPlayer check if trigger query surface");
                    // Loops every 50 ms while the engine still needs a start, asking the app for a
                    // surface until setSurface supplies one and removes this message; audio
                    // streams start without one.
                    if (mPreStartStatus.isNeedStartNativeEngine) {
                        if (TextUtils.equals(mStreamType, "audio")) {
                            // if only audio, no need set surface
                            checkIfStartNativeEngine("only_audio_trigger");
                            return;
                        }
                        // no surface set yet, ask for one
                        if (mSurfaceRead == null && !mPreStartStatus.isAlreadySetSurface) {
                            PlayerLogger.i("QHVCPlayer", mObjTag, "QHVCPlayer trigger query surface");
                            mListenerInfo.onInfoSafeCall(INFO_DEVICE_RENDER_QUERY_SURFACE, INFO_EXTRA_EMPTY);
                            // remove old duplicate msg if have
                            removeHandlerMsg(MSG_PLAYER_CHECK_IF_TRIGGER_QUERY_SURFACE);
                            // send next loop msg
                            sendMsgDelayed(MSG_PLAYER_CHECK_IF_TRIGGER_QUERY_SURFACE, 50);
                        }
                    }
                    break;

                case MSG_STATS_LIVE:  // 直播播放中, 每1分钟统计一次.
                    statsLiveFixedTime();
                    sendMsgDelayed(MSG_STATS_LIVE, STATS_LIVE_DELAY);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Starts the engine only after prepareAsync ran and scheduling succeeded (or was not needed),
     * and only once: the first call that finds a surface, or an audio stream type, clears
     * isNeedStartNativeEngine. An internal restart calls start() directly; otherwise, in
     * PREPARING, it posts MSG_PLAYER_PREPARE so the app's onPrepared can call start(). Without a
     * surface it starts the query-surface loop. callPoint only labels the logs.
     */
    private void checkIfStartNativeEngine(String callPoint) {
        if (mPreStartStatus.isCallPrepareAsync && mPreStartStatus.isScheduleSuc) {
            if (mPreStartStatus.isNeedStartNativeEngine) {
                if (mSurfaceRead != null) {
                    mPreStartStatus.isNeedStartNativeEngine = false;

                    if (mPreStartStatus.isInternalReStart) {
                        mPreStartStatus.isInternalReStart = false;

                        PlayerLogger.i("QHVCPlayer", mObjTag, "[" + callPoint + "] " + "checkIfStartNativeEngine -- internal restart");
                        start();
                    } else {
                        if (mCurrentState == STATE_PREPARING) {
                            PlayerLogger.i("QHVCPlayer", mObjTag, "[" + callPoint + "] " + "checkIfStartNativeEngine -- notify start native player engine");
                            sendMsg(MSG_PLAYER_PREPARE);
                        } else {
                            PlayerLogger.i("QHVCPlayer", mObjTag, "[" + callPoint + "] " + "checkIfStartNativeEngine. mCurrentState = " + mCurrentState);
                        }
                    }
                } else {
                    if (TextUtils.equals(mStreamType, "audio")) {
                        mPreStartStatus.isNeedStartNativeEngine = false;

                        if (mPreStartStatus.isInternalReStart) {
                            mPreStartStatus.isInternalReStart = false;

                            PlayerLogger.i("QHVCPlayer", mObjTag, "[" + callPoint + "] " + "checkIfStartNativeEngine -- internal restart");
                            start();
                        } else {
                            if (mCurrentState == STATE_PREPARING) {
                                PlayerLogger.i("QHVCPlayer", mObjTag, "[" + callPoint + "] " + "checkIfStartNativeEngine -- notify start native player engine");
                                sendMsg(MSG_PLAYER_PREPARE);
                            } else {
                                PlayerLogger.i("QHVCPlayer", mObjTag, "[" + callPoint + "] " + "checkIfStartNativeEngine. mCurrentState = " + mCurrentState);
                            }
                        }
                    } else {
                        PlayerLogger.i("QHVCPlayer", mObjTag, "[" + callPoint + "] " + "checkIfStartNativeEngine. surface = " + mSurfaceRead);
                        sendMsg(MSG_PLAYER_CHECK_IF_TRIGGER_QUERY_SURFACE);
                    }
                }
            } else {
                PlayerLogger.i("QHVCPlayer", mObjTag, "[" + callPoint + "] " + "checkIfStartNativeEngine. already notify start");
            }
        } else {
            PlayerLogger.i("QHVCPlayer", mObjTag, "[" + callPoint + "] " + "checkIfStartNativeEngine. param not ready. "
                    + mPreStartStatus.toString() + " surface = " + mSurfaceRead);
        }
    }

    /**
     * Caches the app context for the native layer, reads the global SDK config and picks the
     * looper for callbacks: the caller's own looper, else the main looper, and a new HandlerThread
     * only if neither exists. If the config is missing it returns before creating the handler,
     * listeners, monitor and start status.
     */
    public QHVCPlayer(@NonNull Context context) {
        // Hash of this object, used as a per-instance tag so logs of several players can be told
        // apart.
        mObjTag = "" + super.hashCode();
        PlayerLogger.i("QHVCPlayer", mObjTag, "QHVCPlayer construction");
        Version.check("2.0.3.0");
        ModuleVersion.setPlayerVersion(QHVCPlayer.getVersion());

        mContext = context.getApplicationContext();

        setAppContext(mContext);

        mConfig = QHVCSdk.getInstance().getConfig();
        if (mConfig == null) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "global config not init!");
            return;
        }

        String schedule = mConfig.getScheduleUrl();
        if (!TextUtils.isEmpty(schedule)) {
            mScheduleUrl = schedule;
            PlayerLogger.i("QHVCPlayer", mObjTag, "schedule url: " + mScheduleUrl);
        }

        Looper looper;
        if ((looper = Looper.myLooper()) == null) {
            if ((looper = Looper.getMainLooper()) == null) {
                // Create a new handler thread.
                mHandlerThread = new HandlerThread("QHVCPlayerEventThread", Process.THREAD_PRIORITY_FOREGROUND);
                mHandlerThread.start();
                looper = mHandlerThread.getLooper();
            }
        }
        mEventHandler = new EventHandler(looper);
        mListenerInfo = new ListenerInfo(this);

        mPlayMonitor = new QHVCPlayMonitor();
        mResolutionMgr = new QHVCResolutionMgr();

        mPreStartStatus = new PreStartStatus();
    }

    /**
     * 获取Android播放器版本号
     *
     * @return Android播放器版本号
     */
    public static String getVersion() {
        return "2.3.1.20033101";
    }

    /**
     * 获取Native播放器版本号
     *
     * @return Native播放器版本号
     */
    public static String getNativeVersion() {
        return com.qihoo.livecloud.play.PlayerControl.getNativeVersion();
    }

    /**
     * Narrows the 64-bit native id to int; listener wrappers pass this value and skip their
     * callback when it is 0.
     */
    private int getHandle() {
        return (int) mPlayerId;
    }

    @Override
    public int setDataSource(int playType, @NonNull String sn, @NonNull String channelId, @NonNull String sign, @Nullable Map<String, Object> options) {
        return setDataSource(playType, null, sn, channelId, sign, options);
    }

    /**
     * Stores source and options once per instance: a call while mSn is already set is rejected.
     * Option values of the wrong type or outside their range are ignored and keep their defaults;
     * cloud settings and the decode mode are derived last in initPlayerSetting, and the state
     * becomes IDLE.
     */
    private int setDataSource(int playType, @Nullable String rid, @NonNull String sn, @NonNull String channelId, @NonNull String sign, @Nullable Map<String, Object> options) {
        PlayerLogger.i("QHVCPlayer", mObjTag, "[setDataSource] sn=" + sn + " playType=" + playTypeStr(playType));
        if (!TextUtils.isEmpty(mSn)) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[setDataSource] cannot call many times!");
            return ERROR_INVALID_PARAM;
        }

        if (TextUtils.isEmpty(sn)) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[setDataSource] sn is empty!!!");
            return ERROR_INVALID_PARAM;
        }
        mPlayType = playType;
        mSn = sn;
        // Sources that need no scheduling count as already scheduled, so checkIfStartNativeEngine
        // only waits for prepareAsync and a surface.
        mPreStartStatus.isScheduleSuc = !isNeedSchedule();

        mChannelId = channelId;
        if (TextUtils.isEmpty(mChannelId)) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[setDataSource] channelId is empty!!!");
            return ERROR_INVALID_PARAM;
        }

        mSign = sign;


        // Created on the first setDataSource; the multi-source overload then points it at the
        // chosen variant's resource id and URL.
        if (mNetHelper == null) {
            synchronized (NetHelper.class) {
                if(mNetHelper == null) {
                    mNetHelper = new NetHelper();
                }
            }
        }
        if(!TextUtils.isEmpty(rid)){
            mNetHelper.setDataSource(rid, sn);
        }

        int userSetCloudCtrolMode = CLOUD_CONTROL_MODE_DEFAULT;
        int userSetMaxAnalyzeDuration = 0;
        int userSetDecodeMode = mDecodeMode;
        //接受设置
        if (options != null && options.isEmpty() == false) {
            // 只记录选项名，避免解密密钥写入日志
            PlayerLogger.i("QHVCPlayer", mObjTag, options.keySet().toString());

            // A start position is honoured only for on-demand play; replay() later opens at
            // mSeekTo.
            Object obj = options.get("com.qihoo.videocloud.QHVCPlayer.position");
            if (obj != null && obj instanceof Integer) {
                if (playType == PLAYTYPE_VOD){
                    mSeekTo = (Integer) obj;
                }else{
                    PlayerLogger.e("QHVCPlayer", mObjTag, "set data source. option position invalid!");
                }
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.positionAccurate");
            if (obj != null && obj instanceof Boolean) {
                mSeekToAccurate = (Boolean) obj;
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.scheduleUrl");
            if (obj != null && obj instanceof String) {
                mScheduleUrl = (String) obj;
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.renderMode");
            if (obj != null && obj instanceof Integer) {
                int renderMode = (Integer) obj;
                // Render mode must be 0, 1 or 2; anything else keeps the current mode.
                if( renderMode >= 0 && renderMode <= 2){
                    mRenderMode = renderMode;
                }
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.playMode");
            if (obj != null && obj instanceof Integer) {
                int playMode = (Integer) obj;
                mPlayMode = playMode;
                PlayerLogger.i("QHVCPlayer", mObjTag, "set play mode: 0b" + Integer.toBinaryString(playMode));
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.mute");
            if (obj != null && obj instanceof Boolean) {
                mMute = (Boolean) obj;
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.streamType");
            if (obj != null && obj instanceof String) {
                mStreamType = (String) obj;
            }

            // Preview duration is accepted only for live sources; on-demand logs an error and
            // ignores it.
            obj = options.get("com.qihoo.videocloud.QHVCPlayer.previewDuration");
            if (obj != null && obj instanceof Integer) {
                if (playType == PLAYTYPE_LIVE) {
                    previewDurationMillis = (Integer) obj;
                }else{
                    PlayerLogger.e("QHVCPlayer", mObjTag, "set data source. option preview duration invalid!");
                }
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.decodeMode");
            if (obj != null && obj instanceof Integer) {
                userSetDecodeMode = (Integer)obj;
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.force_p2p");
            if(obj != null){
                PlayerLogger.w("QHVCPlayer", mObjTag, "com.qihoo.videocloud.QHVCPlayer.force_p2p not support");
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.max_analyze_duration");
            if(obj != null && obj instanceof Integer){
                userSetMaxAnalyzeDuration = (Integer) obj;
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.sessionId");
            if(obj != null && obj instanceof String){
                if(!TextUtils.isEmpty((String)obj)) {
                    mSessionId = (String) obj;
                }
            }

            // Only 0 or 1 are accepted; other values log a warning and leave mTransportProtocol at
            // -1.
            obj = options.get("com.qihoo.videocloud.QHVCPlayer.transport_protocol");
            if(obj != null && obj instanceof Integer){
                Integer protocol = (Integer) obj;
                if(protocol.intValue() != 0 && protocol.intValue() != 1) {
                    PlayerLogger.w("QHVCPlayer", "transport protocol invalid");
                }else {
                    mTransportProtocol = protocol;
                }
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.schedule_encode_type");
            if(obj != null && obj instanceof String){
                String s = (String) obj;
                if(TextUtils.equals(s, "h264") || TextUtils.equals(s, "h265")) {
                    mScheduleEncodeType = s;
                }
            }

            // 1 makes prepareAsync use the relay protocol so data can be pushed through
            // writeStream; only 0 or 1 are accepted.
            obj = options.get("com.qihoo.videocloud.QHVCPlayer.writeStream");
            if(obj != null && obj instanceof Integer){
                Integer flag = (Integer) obj;
                if(flag == 0 || flag == 1) {
                    mSrcOutSide = flag;
                }else{
                    PlayerLogger.w("QHVCPlayer", "KEY_OPTION_SRC_OUTSIDE config invalid");
                }

            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.hls_referer");
            if(obj != null && obj instanceof String){
                String s = (String) obj;
                if(!TextUtils.isEmpty(s)){
                    mHlsReferer = s;
                }
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.decrypt_type");
            if(obj != null && obj instanceof Integer){
                decryptType = (Integer) obj;
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.decrypt_key");
            if(obj != null && obj instanceof String){
                String s = (String) obj;
                if(!TextUtils.isEmpty(s)){
                    decryptKey = s;
                }
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.enableAnalyzeSei");
            if(obj != null && obj instanceof Boolean){
                Boolean enable = (Boolean) obj;
                mEnableAnalyzeSei = enable.booleanValue() ? 1 : 0;
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.bufferingEventNotifyDelayMS");
            if(obj != null && obj instanceof Integer){
                bufferingEventNotifyDelayMS = ((Integer)obj).intValue();
            }

            // Cloud-control mode must be 1 to 3; otherwise the default mode is passed to the
            // settings parser.
            obj = options.get("com.qihoo.videocloud.QHVCPlayer.cloudControlMode");
            if(obj != null && obj instanceof Integer){
                int cloudCtrolMode = ((Integer)obj).intValue();
                if(cloudCtrolMode >= 1 && cloudCtrolMode <= 3){
                    userSetCloudCtrolMode = cloudCtrolMode;
                }else{
                    PlayerLogger.w("QHVCPlayer", "KEY_OPTION_CLOUD_CONTROL_MODE config invalid");
                }
            }
        }

        // The state becomes IDLE only after every option is applied, so start(), seekTo and pause
        // refuse until then.
        initPlayerSetting(userSetCloudCtrolMode, userSetMaxAnalyzeDuration, userSetDecodeMode);
        setCurState(STATE_IDLE);
        return ERROR_OK;
    }

    //------------------------IQHVCPlayer interface---------------------------
    @Override
    public int setDataSource(int playType, @NonNull String url, @NonNull String channelId, @Nullable Map<String, Object> options) {
        return setDataSource(playType, url, channelId, "", options);
    }

    @Override
    public int setDataSource(int playType, @NonNull String url, @NonNull String channelId) {
        return setDataSource(playType, url, channelId, null);
    }

    /**
     * Multi-variant on-demand source: checks that rids and sources match in length and that the
     * default index lies inside them, remembers all variants for later switching, then sets up the
     * chosen one. E.g. three variants with defaultIndex 1 play sources[1] and can later switch to
     * 0 or 2.
     */
    @Override
    public int setDataSource(int playType, @Nullable String[] rids, @NonNull String[] sources, int defaultIndex, @NonNull String channelId, @NonNull String sign, @Nullable Map<String, Object> options) {
        if (playType != PLAYTYPE_VOD) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[setDataSource] playType != " + "IQHVCPlayerAdvanced.PLAYTYPE_VOD");
            return ERROR_INVALID_PARAM;
        }
        if (rids == null || sources == null) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[setDataSource] rid or sn is null");
            return ERROR_INVALID_PARAM;
        }
        if (rids.length != sources.length) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[setDataSource] rid.length != sn.length");
            return ERROR_INVALID_PARAM;
        }
        if (defaultIndex < 0 || defaultIndex >= sources.length) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[setDataSource] defaultIndex < 0 || defaultIndex >= sources.length");
            return ERROR_INVALID_PARAM;
        }
        if (!TextUtils.isEmpty(mSn)) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[setDataSource] cannot call many times!");
            return ERROR_INVALID_PARAM;
        }

        PlayerLogger.i("QHVCPlayer", mObjTag, "setDataSource. rids = " + Arrays.toString(rids) + ", sources = " + Arrays.toString(sources));
        mSourceRids = rids;
        mSource = sources;
        mSourceIndex = defaultIndex;
        int ret = setDataSource(playType, rids[defaultIndex], sources[defaultIndex], channelId, sign, options);

        if ( mPlayMonitor != null ) {
            mPlayMonitor.stat(QHVCPlayMonitor.STAT_DATA_SOURCE, defaultIndex, 0, sources);
        }
        return ret;
    }

    /**
     * Parses cloud settings for the given mode, then applies filter values in cloud filter mode,
     * the A/V sync thresholds, the ffmpeg hardware flag, the decode mode and a user max-analyze
     * duration; a null parse keeps any settings object already held.
     */
    private void initPlayerSetting(int cloudCtrolMode, int userSetMaxAnalyzeDuration,int userSetDecodeMode){
        PlayerSettings settings = PlayerSettings.fromJsonStr(
                CloudControlManager.getInstance().getConfigJson(), cloudCtrolMode);
        if(settings != null){
            mPlayerSettings = settings;
        }
        if (mPlayerSettings != null) {
            if(mPlayerSettings.getFilter_enable() == 1){
                if(mPlayerSettings.getFilter_mode() == FILTER_MODE_CLOUD){
                    float brightness = mPlayerSettings.getFilter_brightness();
                    float contrast = mPlayerSettings.getFilter_contrast();
                    float saturation = mPlayerSettings.getFilter_saturation();
                    // Out-of-range cloud values disable the filter instead of being clamped:
                    // brightness -0.2..0.35, contrast 0.9..1.6, saturation 0.15..2.
                    if (brightness < -0.2f || brightness > 0.35f ||
                            contrast < 0.9f || contrast > 1.6f ||
                            saturation < 0.15f || saturation > 2f){
                        mUseFilter = false;
                    }else {
                        mUseFilter = true;
                        mBrightnessValue = mPlayerSettings.getFilter_brightness();
                        mContrastValue = mPlayerSettings.getFilter_contrast();
                        mSaturationValue = mPlayerSettings.getFilter_saturation();
                    }
                }
            }

            // Thresholds below 100 ms or durations below 3000 ms are rejected with a warning and
            // the defaults of 300 and 10000 stay.
            if(mPlayerSettings.getAv_diff_warning_threshold() >= 100){
                avDiffWarningThreshold = mPlayerSettings.getAv_diff_warning_threshold();
            }else{
                PlayerLogger.w("QHVCPlayer", mObjTag, "invalid av_diff_warning_threshold = "
                        + mPlayerSettings.getAv_diff_warning_threshold() + ", must > 100");
            }

            if(mPlayerSettings.getAv_sync_statistics_duration() >= 3000) {
                avSyncStatisticsDuration = mPlayerSettings.getAv_sync_statistics_duration();
            }else{
                PlayerLogger.w("QHVCPlayer", mObjTag, "invalid av_sync_statistics_duration = "
                        + mPlayerSettings.getAv_sync_statistics_duration() + ", must > 3000");
            }

            if(mPlayerSettings.getUse_ffmpeg_hw_decode() == 1) {
                mHwDecodeType = 0;
            }
        }
        // Any mode other than soft asks for smart mode; setDecoderMode may still fall back to soft
        // depending on settings and device.
        if(userSetDecodeMode == LIVECLOUD_SOFT_DECODE_MODE){
            setDecoderMode(LIVECLOUD_SOFT_DECODE_MODE);
        }else{
            setDecoderMode(LIVECLOUD_SMART_DECODE_MODE);
        }

        if(userSetMaxAnalyzeDuration > 0){
            if(mPlayerSettings != null){
                mPlayerSettings.setMax_analyze_duration(userSetMaxAnalyzeDuration);
            }
        }
    }

    //----------------------private-------------------------------
    private void setCurState(int state) {
        // No transition checks are made here; callers decide which moves are legal, and an unknown
        // value is logged as UNINIT.
        mCurrentState = state;
        String curState = "UNINIT";
        switch (mCurrentState) {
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
            case STATE_ERROR:
                curState = "ERROR";
                break;
        }
        PlayerLogger.i("QHVCPlayer", mObjTag, "CurState=" + curState);
    }

    private String playTypeStr(int playType){
        String ptStr = "LIVE";
        if (playType == PLAYTYPE_VOD) {
            ptStr = "VOD";
        }
        return ptStr;
    }

    /**
     * Path-based snapshots are not supported: logs and returns false without capturing.
     */
    @Override
    public boolean snapshot(String path) {
        PlayerLogger.e("QHVCPlayer", mObjTag, "snapshot. api deprecated! use: boolean snapshot(final QHVCSnapshotListener snapshotListener)");
        return false;
    }

    /**
     * Tries a synchronous TextureView copy first; otherwise it captures from the EGL swap surface,
     * switching into swap mode first if needed. Returns true once a capture has been started; the
     * bitmap or error arrives through the listener on the handler thread.
     */
    @Override
    public boolean snapshot(final QHVCSnapshotListener snapshotListener) {
        PlayerLogger.i("QHVCPlayer", mObjTag, "snapshot listener=" + snapshotListener);
        if(snapshotListener == null){
            return false;
        }

        if(mCurrentState != STATE_PLAYING && mCurrentState != STATE_PAUSED) {
            PlayerLogger.i("QHVCPlayer", mObjTag, "snapshot state=" + mCurrentState);
            snapshotListener.onError(ERROR_STATE_INVALID, "当前播放器状态无效");
            return false;
        }

        if(snapshotWithTextureView(snapshotListener)){
            return true;
        }

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                snapshotWithSwapSurface(snapshotListener);

            }
        };
        // 交换surface不可用时，先切换到交换surface再截图
        if(mUseSwapSurface == false || mSurfaceTextureEGLSurface == null) {
            PlayerLogger.i("QHVCPlayer", mObjTag, "snapshot egl_surface swap surface not valid");
            mSnapSwithSurface.set(true);
            // The current texture is remembered because useSwapSurface clears it; setting it again
            // afterwards builds the EGL path around the same display texture.
            SurfaceTexture tmp = mSurfaceTextCache;

            useSwapSurface("snapshot", null);

            if (tmp != null) {
                setSurface("snapshot", tmp);
            }

            // A paused player produces no new frames; this flag makes the new EGL surface seek in
            // place so one is decoded for the capture.
            if(mCurrentState == STATE_PAUSED) {
                mSnapPausing.set(true);
            }
            runnable.run();
        }else{
            runnable.run();
        }

        return true;
    }

    /**
     * Returns the bitmap rotated by angle degrees and recycles the source when a new bitmap was
     * created; e.g. 90 degrees turns 720x1280 into 1280x720. Angle 0 returns the input unchanged.
     */
    private Bitmap rotaingBitmap(int angle, Bitmap bitmap){
        if(angle == 0){
            return bitmap;
        }
        PlayerLogger.i("QHVCPlayer", mObjTag, "rotaing bitmap. rotate=" + angle);
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        if(resizedBitmap != bitmap){
            if(bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        return resizedBitmap;
    }

    /**
     * Only for TextureView displays: reads the view synchronously at the video's size, swapping
     * width and height for 90 or 270 degree sources, then rotates. E.g. a 1280x720 source with
     * rotate 90 is read at 720x1280 and rotated to 1280x720. Returning false lets the caller fall
     * back to the EGL path.
     */
    private boolean snapshotWithTextureView(final QHVCSnapshotListener snapshotListener){
        if(this.mCurrentDisplay != null
                && (this.mCurrentDisplay instanceof TextureView)) {
            int vWidth = videoWidth;
            int vHeight = videoHeight;
            int rotate = getPropertyRotate();
            PlayerLogger.i("QHVCPlayer", mObjTag, "snapshot video source rotate=" + rotate);
            if(rotate == 90 || rotate == 270){
                vWidth = videoHeight;
                vHeight = videoWidth;
            }
            TextureView textureView = (TextureView) this.mCurrentDisplay;

            long time = System.currentTimeMillis();
            final Bitmap bitmap = textureView.getBitmap(vWidth, vHeight);
            if (bitmap != null) {
                final Bitmap resizedBitmap = rotaingBitmap(rotate, bitmap);
                PlayerLogger.i("QHVCPlayer", mObjTag, "snapshot texture_view bitmap="
                        + resizedBitmap + ", time=" + (System.currentTimeMillis() - time));
                if (resizedBitmap != null) {
                    postMsg(new Runnable() {
                        @Override
                        public void run() {
                            snapshotListener.onSuccess(resizedBitmap);
                        }
                    });
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the EGL surface for its next frame, transforms it with the display's matrix from
     * getTransformMatrix and posts the result or error to the handler thread; invalid states or a
     * missing EGL surface report ERROR_STATE_INVALID at once.
     */
    private void snapshotWithSwapSurface(final QHVCSnapshotListener snapshotListener) {
        if (mCurrentState == STATE_PAUSED || mCurrentState == STATE_PLAYING) {
            if (mSurfaceTextureEGLSurface != null) {
                mSurfaceTextureEGLSurface.snapshot(new SurfaceTextureEGLSurface.SurfaceTextureSnapshotListener() {
                    @Override
                    public void onSuccess(final Bitmap bitmap) {
                        PlayerLogger.i("QHVCPlayer", mObjTag, "snapshot egl_surface bitmap="
                                + bitmap);

                        long time = System.currentTimeMillis();
                        Matrix matrix = null;
                        if (mCurrentDisplay != null && mCurrentDisplay instanceof View) {
                            matrix = getTransformMatrix((View) mCurrentDisplay);
                        } else {
                            matrix = getTransformMatrix(null);
                        }

                        Bitmap tmpBitmap = bitmap;
                        if (matrix != null) {
                            tmpBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        }
                        PlayerLogger.d("QHVCPlayer", mObjTag, "snapshot egl_surface transform bitmap=" + tmpBitmap
                                + ", time=" + (System.currentTimeMillis() - time));

                        PlayerLogger.d("QHVCPlayer", mObjTag, "snapshot egl_surface scale bitmap=" + tmpBitmap
                                + ", time=" + (System.currentTimeMillis() - time));

                        final Bitmap finalBitmap = tmpBitmap;
                        QHVCPlayer.this.postMsg(new Runnable() {
                            @Override
                            public void run() {
                                snapshotListener.onSuccess(finalBitmap);
                            }
                        });

                    }

                    @Override
                    public void onError(final int errCode, final String errMsg) {
                        PlayerLogger.i("QHVCPlayer", mObjTag, "snapshot egl_surface err=" + errCode
                                + ", msg=" + errMsg);
                        QHVCPlayer.this.postMsg(new Runnable() {
                            @Override
                            public void run() {
                                snapshotListener.onError(errCode, errMsg);
                            }
                        });

                    }
                });

                // 暂停时没有新帧到达，主动触发一帧以完成截图
                if (mCurrentState == STATE_PAUSED) {
                    mSurfaceTextureEGLSurface.onFrameAvailable(mSurfaceTextCache);
                }

            } else {
                PlayerLogger.i("QHVCPlayer", mObjTag,
                        "snapshot egl_surface not support");
                snapshotListener.onError(ERROR_STATE_INVALID, null);
            }
        } else {
            PlayerLogger.i("QHVCPlayer", mObjTag,
                    "snapshot egl_surface state=" + mCurrentState);

            snapshotListener.onError(ERROR_STATE_INVALID, "\u5f53\u524d\u64ad\u653e\u5668\u72b6\u6001\u65e0\u6548");
        }
    }


    /**
     * Starts from software and keeps the requested mode only when settings enable hardware
     * decoding and the device allows at least one of H.264 or H.265; a null settings object always
     * leaves software.
     */
    private void setDecoderMode(int decoderMode) {
        mDecodeMode = LIVECLOUD_SOFT_DECODE_MODE;
        if(mPlayerSettings != null) {
            int useHw = mPlayerSettings.getUse_hw_decode();
            if(useHw == 1) {
                // 是否使用硬解码,需要配置开关
                int hwDecode264 = GPWebrtcSettings.getInstance().getEnableLiveHwDecodeH264();
                int hwDecode265 = GPWebrtcSettings.getInstance().getEnableLiveHwDecodeH265();
                if (hwDecode264 != 0 || hwDecode265 != 0) {  // can try hw decode
                    mDecodeMode = decoderMode;
                }
            }
        }
    }

    /**
     * 获取解码模式
     *
     * @return 11：硬解码, 10：软解码
     */
    @Override
    public int getDecoderMode() {
        // With a native control, reports what the native side actually uses; before one exists it
        // returns the configured mode.
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                return mPlayerControl.getUseHwDecoder() == 1 ?
                        LIVECLOUD_SMART_DECODE_MODE
                        : LIVECLOUD_SOFT_DECODE_MODE;
            }
        } finally {
            mPlayerLock.unlock();
        }
        return mDecodeMode;
    }

    /**
     * 设置播放模式
     *
     * @param playMode 播放模式
     * @return 0 成功, 1007 播放器未初始化
     */
    private int setPlayMode(int playMode) {



        // Sends mPlayMode to the native player when an id exists; otherwise returns
        // ERROR_STATE_INVALID and the mode is sent on the next setPlayerId.
        PlayerLogger.i("QHVCPlayer", mObjTag, "setPlayMode mode=" + playMode);

        mPlayerLock.lock();
        try{
            if(mPlayerId != 0 && mPlayerControl != null){
                mPlayerControl.setPlayMode(mPlayMode);
                return ERROR_OK;
            }
            PlayerLogger.w("QHVCPlayer", mObjTag,"player not init.");
        } finally {
            mPlayerLock.unlock();
        }
        return  ERROR_STATE_INVALID;
    }

    /**
     * @param isDisableRender true:禁止渲染视频; false:恢复渲染视频
     * 进入后台时停止渲染，回到前台时恢复渲染
     *
     */
    @Override
    public int disableRender(boolean isDisableRender){

        // Works only with a native player; the background flag is then also read by both automatic
        // resolution checks, switchResolutionDo and the hardware-failure restart.
        // Background/foreground stats need a session id; without one the flag is still applied but
        // ERROR_STATE_INVALID is returned.
        PlayerLogger.i("QHVCPlayer", mObjTag,"disableRender="+isDisableRender);
        mPlayerLock.lock();
        try {
            if(mPlayerControl == null || mPlayerId == 0){
                PlayerLogger.w("QHVCPlayer", mObjTag, "player not init.");
                return ERROR_STATE_INVALID;
            }
            mInBackground = isDisableRender;
            mPlayerControl.setInBackground(isDisableRender);
            if(TextUtils.isEmpty(mSessionId)){
                return ERROR_STATE_INVALID;
            }
            if(isDisableRender){
                Stats.userBackground(mSessionId);
            }else{
                Stats.userForeground(mSessionId);
            }
        } finally {
            mPlayerLock.unlock();
        }

        return ERROR_OK;
    }

    private void setPreviewDurationMillis(int previewDurationMillis) {
        this.previewDurationMillis = previewDurationMillis;
    }


    /**
     * 设置完各项参数后,启动播放器
     */
    @Override
    public int start() {
        // Three cases by state: PAUSED resumes (on-demand only; live returns OK unchanged), idle
        // or below (including ERROR) is refused, and any other state opens a native player. The
        // authorisation status must be 1, or error 1011 is reported to the listener and returned.
        PlayerLogger.i("QHVCPlayer", mObjTag, "play start");

        int errCode = QHVCAppAuth.getInstance().getAuthStatus();
        if ( errCode != 1) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "QHVCPlayer auth fail! errCode=" + errCode);
            mListenerInfo.onErrorSafeCall(1011, errCode);
            return 1011;
        }
        // Past idle the engine is being started here, so a later surface or schedule event must
        // not post prepared again.
        if (mCurrentState > STATE_IDLE) {
            mPreStartStatus.isNeedStartNativeEngine = false;
        }


        // A new run may report completion again.
        isPlayComplete = false;

        if (mCurrentState == STATE_PAUSED) {

            if (isVod()){
                mPlayerLock.lock();
                try{
                    if (mPlayerControl != null) {
                        PlayerLogger.d("QHVCPlayer", mObjTag, "play");
                        // start() resumes with pause(0), the counterpart of the pause(-1) used by
                        // pause().
                        mPlayerControl.pause(0);
                        setCurState(STATE_PLAYING);
                    }
                } finally {
                    mPlayerLock.unlock();
                }
            }

            return ERROR_OK;

        } else if (mCurrentState <= STATE_IDLE) {
            return ERROR_STATE_INVALID;
        }

        // Creates the control on first use and refreshes ids, session and the wake lock on every
        // start.
        initPlayerControl(mPlayType);

        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {

                // A finished or stopped player restarts from PREPARING; in PLAYING nothing below
                // reopens.
                if (mCurrentState == STATE_COMPLETED || mCurrentState == STATE_STOP) {
                    setCurState(STATE_PREPARING);
                }
                if(mCurrentState == STATE_PREPARING){

                    // The relay protocol takes precedence over the play type; otherwise on-demand
                    // reopens at mSeekTo and live opens the URL.
                    if(mReturnProto == 2){
                        relayPlay();
                    }
                    else {
                        if (isVod()){
                            replayProxy(mSeekTo);
                        }
                        else if(isLive()){
                            rtmpLive();
                        }
                    }
                }
            }
        } finally {
            mPlayerLock.unlock();
        }
        return ERROR_OK;
    }


    /**
     * Binds a freshly opened native id: mute and hardware flags are applied before the id is
     * stored, then the two HEVC decoder choices and the stream type. Outside the lock it hands the
     * id to a display set before the open, reapplies the background flag, a pending group and the
     * play mode.
     */
    private void setPlayerId(long playerId){

        PlayerLogger.i("QHVCPlayer", mObjTag, "setPlayerId playerId="+playerId);

        mPlayerLock.lock();
        try{
            if (mPlayerControl != null) {
                mPlayerControl.setPlayerId(playerId);
                PlayerLogger.i("QHVCPlayer", mObjTag, "setPlayerId mMute= " + mMute);
                mPlayerControl.setMute(mMute);
            }

            this.setUseHw(mPlayerControl, mSessionId);

            mPlayerId = playerId;

            // Both decoder setters skip their native calls when playerId is 0, as after a failed
            // open.
            this.setUseQy265dec(mPlayerControl, mPlayerId, false);
            this.setUseLent265dec(mPlayerControl, mPlayerId, true);
            mPlayerControl.setStreamType(cStreamType());

        } finally {
            mPlayerLock.unlock();
        }



        if(firstSetDisplay){
            if(mCurrentDisplay != null){
                mCurrentDisplay.setHandle(playerId);
            }
            firstSetDisplay = false;
        }

        try {
            disableRender(mInBackground);
        }
        catch (IllegalStateException e){
            Logger.e("QHVCPlayer", e.getMessage());
        }


        if(mAddToGroup){
            mAddToGroup = false;
            addToGroup(mGroup);
        }

        setPlayMode(mPlayMode);

    }


    /**
     * Builds the hardware flags: in smart mode each codec is added if the device allows it and it
     * has not already failed in this process; e.g. both allowed and H.265 failed earlier gives
     * 0b1. mHwDecode follows the flags here and is corrected from the native side in
     * reportPlayStart.
     */
    private void setUseHw(PlayerControl playerControl, String sid_){
        String packageName_ ="";
        try {
            packageName_ = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0).packageName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        PlayerLogger.d("QHVCPlayer", mObjTag, "packageName=" + packageName_);

        int hwFlags = 0;
        if(mDecodeMode == LIVECLOUD_SMART_DECODE_MODE){
            if(GPWebrtcSettings.getInstance().getEnableLiveHwDecodeH264() != 0){
                if(m264HwDecodeFailed == false) {
                    hwFlags |= PLAYER_HW_FLAG_H264;// 1, h264
                } else {
                    PlayerLogger.w("QHVCPlayer", mObjTag, "app lifecycle h264 already hw decode failed. not try");
                }
            }else {
                PlayerLogger.w("QHVCPlayer", mObjTag,
                        "device in h264 blacklist. " + Build.BRAND + "_" + Build.MODEL);
            }

            if(GPWebrtcSettings.getInstance().getEnableLiveHwDecodeH265() != 0){
                if(m265HwDecodeFailed == false){
                    hwFlags |= PLAYER_HW_FLAG_H265;// 2, h265
                } else {
                    PlayerLogger.w("QHVCPlayer", mObjTag, "app lifecycle h265 already hw decode failed. not try");
                }
            } else {
                PlayerLogger.w("QHVCPlayer", mObjTag,
                        "device in h265 blacklist. " + Build.BRAND + "_" + Build.MODEL);
            }

        }

        PlayerLogger.i("QHVCPlayer", mObjTag, "hw decode flag: 0b"+ Integer.toBinaryString(hwFlags));

        if (playerControl != null) {
            if(!TextUtils.isEmpty(sid_)) {
                // Stat 402 records whether any hardware decoding was requested for this session.
                Stats.notifyCommonStat(sid_, "decodemd", 402,
                        0, "b_hwdecode="+(hwFlags!=0 ?"1":"0"));
            }

            mHwDecode = hwFlags == 0 ? false : true;
            playerControl.setUseHwDecoderPriority(hwFlags, mHwDecodeType, packageName_);

        }
    }

    /**
     * 快直播播放
     */
    private void relayPlay() {

        // Opens the relay player and, on a nonzero id, configures it in a fixed order: id binding,
        // settings, decrypt key, callback, preview, transport, SEI and surface all come before
        // startLive, so the engine starts with them in place. An id of 0 sets ERROR and queues a
        // start-play error.
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                PlayerLogger.i("QHVCPlayer", mObjTag, "replay play. mIsHevc=" + mIsHevc +" srcOutSide="+ mSrcOutSide+" onPacketListener="+mListenerInfo.onPacketListener);

                Map<String, Object> extra = null;
                // External data feeding is announced at open time with relay_param_src_outside.
                if(mSrcOutSide == 1) {
                    extra = new HashMap<String, Object>();
                    extra.put("relay_param_src_outside", 1);
                }
                long playerId = mPlayerControl.openLivePlayer(0, 0, mIsHevc, extra);
                if (playerId != 0) {
                    sendMsg(MSG_PLAYER_INFO,
                            INFO_PLAYER_OPEN_SUCCESS, INFO_EXTRA_EMPTY);

                    setPlayerId(playerId);

                    if(mPlayerSettings != null){
                        mPlayerControl.playerSetting(mPlayerSettings);
                    }

                    if(!TextUtils.isEmpty(decryptKey)) {
                        mPlayerControl.setDecryptKey(playerId, decryptKey, decryptType);
                    }
                    mPlayerControl.setCallback(QHVCPlayer.this);

                    if(previewDurationMillis > 0) {
                        mPlayerControl.setPreviewDuration(playerId, previewDurationMillis);
                    }

                    if (mTransportProtocol != -1) {
                        mPlayerControl.setTransport(mTransportProtocol);
                    }

                    mPlayerControl.enableAnalyzeSei(playerId, mEnableAnalyzeSei);

                    if (mSurfaceRead != null) {
                        mPlayerControl.setSurface("openLivePlayer_startNativePlayerEngine", playerId, mSurfaceRead);
                    }

                    Map<String, Object> extraListener = null;
                    if(mListenerInfo.onPacketListener != null) {
                        extraListener = new HashMap<String, Object>();
                        extraListener.put("start_live_param_set_packet_callback", 1);
                    }

                    mPlayerControl.startLive(extraListener);

                } else {
                    setCurState(STATE_ERROR);
                    sendMsg(MSG_PLAYER_ERROR,
                            ERROR_START_PLAY_FAILED,
                            ERROR_EXTRA_PLAY_JPLAYER_OPEN_FAILED
                    );
                }
            }
        } finally {
            mPlayerLock.unlock();
        }
    }


    /**
     * 大直播/录播 播放启动
     *
     * @param seekto 播放位置
     */
    private void replayProxy( int seekto) {
        // Adds the P2P vendor known for the source to the session stats, then opens HLS.
        if (mNetHelper != null) {
            String  p2pVendor = mNetHelper.getP2pVendorByUrl(mSn);
            if (!TextUtils.isEmpty(p2pVendor)) {
                Map<String, String> param = new HashMap<>();
                param.put("p2p_key", p2pVendor);
                Stats.notifyAddExtParams(mSessionId, param);
            }
        }


        replay( seekto);
    }


    /**
     * 打开 HLS 播放
     *
     * @param seekto 播放位置
     */
    private void replay( int seekto) {



        PlayerLogger.i("QHVCPlayer", mObjTag, "replay. seekTo=" + seekto);


        // The progress timer starts before the open so on-demand progress and cache percentages
        // flow as soon as the state reaches PLAYING.
        initTimer();
        mPlayerLock.lock();
        try {
            long playerId = 0;
            if (mPlayerControl != null) {
                // Opens HLS at seekto ms; the last argument is 1 for an accurate seek.
                playerId = mPlayerControl.openHls(mPlayUrl, 1,
                        seekto, true, mSeekToAccurate ? 1:0);
                // setPlayerId runs even for id 0; then the native options and startLive are skipped
                // and, as in relayPlay, the state becomes -1 and error 106 (1002, 10005) is reported.
                setPlayerId(playerId);
                if(mPlayerSettings != null){
                    mPlayerControl.playerSetting(mPlayerSettings);
                }
                mPlayerControl.setCallback(QHVCPlayer.this);

                if (playerId != 0) {

                    if(!TextUtils.isEmpty(decryptKey)) {
                        mPlayerControl.setDecryptKey(playerId, decryptKey, decryptType);
                    }

                    if(!TextUtils.isEmpty(mHlsReferer)) {
                        mPlayerControl.setReferer(playerId, mHlsReferer);
                    }

                    if(previewDurationMillis > 0) {
                        mPlayerControl.setPreviewDuration(playerId, previewDurationMillis);
                    }

                    mPlayerControl.enableAnalyzeSei(playerId, mEnableAnalyzeSei);

                    if(mSurfaceRead != null){
                        mPlayerControl.setSurface("openHls_startNativePlayerEngine", playerId, mSurfaceRead);
                    }

                    Map<String, Object> extra = null;
                    if(mListenerInfo.onPacketListener != null) {
                        extra = new HashMap<String, Object>();
                        extra.put("start_live_param_set_packet_callback", 1);
                    }

                    mPlayerControl.startLive(extra);

                } else {
                    setCurState(STATE_ERROR);
                    sendMsg(MSG_PLAYER_ERROR, ERROR_START_PLAY_FAILED, ERROR_EXTRA_PLAY_JPLAYER_OPEN_FAILED);
                }

                PlayerLogger.i("QHVCPlayer", mObjTag, "open hls playerId=" + playerId + " seekto=" + seekto);
            }
        } catch (Exception e) {
            PlayerLogger.e("QHVCPlayer", e.getMessage());
        } finally {
            mPlayerLock.unlock();
        }

    }

    /**
     * Timer that polls progress once a second for on-demand play; started by replay() and
     * cancelled by stop() or by its own task when the state is ERROR.
     */
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;

    private void initTimer() {

        // Timer and task are each created only when absent, so repeated opens keep a single
        // schedule.
        if (mTimer == null) {
            PlayerLogger.i("QHVCPlayer", mObjTag, "initTimer");
            mTimer = new Timer();
        }


        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {

                    // An error ends polling until replay() creates a new timer.
                    if (mCurrentState == STATE_ERROR) {
                        PlayerLogger.d("QHVCPlayer", mObjTag, "drop run");
                        unInitTimer();
                        return;
                    }

                    // Filter not VOD
                    if ((!(mCurrentState != STATE_PLAYING
                        && mCurrentState != STATE_PAUSED)) && isVod()) {

                        // The position is polled only while playing; the cache part below also
                        // runs while paused.
                        if (mPlayerControl != null
                                && (mCurrentState == STATE_PLAYING) ) {
                            long position = 0;
                            mPlayerLock.lock();
                            try{

                                if (mPlayerControl != null) {
                                    position = mPlayerControl.getPosition();
                                }
                            } finally {
                                mPlayerLock.unlock();
                            }

                            // 高32位为进度，低32位为时长
                            if (position != 0) {
                                // e.g. position 0x0000138800015F90 gives progress 5000 ms and
                                // duration 90000 ms.
                                int progress = (int) (position >> 32);
                                int duration = (int) position;
                                if (duration > 0) {
                                    PlayerLogger.d("QHVCPlayer", mObjTag, "[" + Thread.currentThread().getName() + "] onProgressChange duration : " + duration
                                            + " progress : " + progress);
                                    sendMsg(MSG_PLAYER_PROGRESS_CHANGE, duration, progress);

                                    if (mPlayMonitor != null) {
                                        mPlayMonitor.stat(QHVCPlayMonitor.STAT_PLAY_POSITION, duration, progress, null);
                                    }
                                }
                            }
                        }


                        // cache progress
                        if (mPlayerControl != null) {
                            // getDuration and getCurrentPosition take mPlayerLock themselves, so
                            // they are called outside it.
                            int duration = getDuration();
                            int progress = getCurrentPosition();

                            long cacheDuration = -1;
                            if (mNetHelper != null) {
                                cacheDuration = mNetHelper.getCacheDuration();
                            } else {
                                mPlayerLock.lock();
                                try{
                                    if (mPlayerControl != null) {
                                        cacheDuration = mPlayerControl.getCacheDuration();
                                    }
                                } finally {
                                    mPlayerLock.unlock();
                                }
                            }

                            // Buffered percentage is (progress + cache) * 100 / duration, capped
                            // at 100; e.g. 30000 ms played, 9000 ms cached and 60000 ms total
                            // gives 65.
                            if (duration != 0 && progress != 0 && cacheDuration > 0) {
                                PlayerLogger.d("QHVCPlayer", mObjTag, "duration: " + duration + " current position: " + progress + " cacheDuration: " + cacheDuration);
                                int percent = (progress + (int) cacheDuration) * 100 / duration;
                                if (percent > 100) {
                                    percent = 100;
                                }
                                sendMsg(MSG_PLAYER_CACHE, percent, 0);

                                if (mPlayMonitor != null) {
                                    mPlayMonitor.stat(QHVCPlayMonitor.STAT_CACHE_SIZE, (int) cacheDuration, 0, null);
                                }
                            }
                        }

                    }


                }

            };
            try {
                mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);
            } catch (Exception ex) {
                Logger.w("QHVCPlayer", mObjTag, "initTimer scheduleAtFixedRate exception = "
                        + (ex != null ? ex.getMessage() : ""));
            }
        }
    }

    /**
     * Cancels and drops both timer and task so the next replay() creates fresh ones; a second call
     * finds nothing to cancel.
     */
    private void unInitTimer() {
        if (mTimer != null) {
            PlayerLogger.i("QHVCPlayer", mObjTag, "unInitTimer");
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * Opens a live URL; the native id is bound even when it is 0, but the decrypt key, preview,
     * transport, SEI, surface and startLive steps run only for a nonzero id.
     */
    private void rtmpLive() {
        PlayerLogger.i("QHVCPlayer", mObjTag, "rtmpLive");
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                long ret = mPlayerControl.openVideoUrl(mPlayUrl);
                PlayerLogger.i("QHVCPlayer", mObjTag, "openVideoUrl playerId : " + ret);
                sendMsg(MSG_PLAYER_INFO, INFO_PLAYER_OPEN_SUCCESS, INFO_EXTRA_EMPTY);
                setPlayerId(ret);
                if (mPlayerSettings != null) mPlayerControl.playerSetting(mPlayerSettings);
                mPlayerControl.setCallback(this);
                if (ret != 0) {
                    if (!TextUtils.isEmpty(decryptKey)) {
                        mPlayerControl.setDecryptKey(ret, decryptKey, decryptType);
                    }
                    if (previewDurationMillis > 0) {
                        mPlayerControl.setPreviewDuration(ret, previewDurationMillis);
                    }
                    if (mTransportProtocol != -1) {
                        mPlayerControl.setTransport(mTransportProtocol);
                    }
                    mPlayerControl.enableAnalyzeSei(ret, mEnableAnalyzeSei);

                    if (mSurfaceRead != null) {
                        mPlayerControl.setSurface("openVideoUrl_startNativePlayerEngine", ret, mSurfaceRead);
                    }

                    Map<String, Object> params = null;
                    if (mListenerInfo.onPacketListener != null) {
                        params = new HashMap<>();
                        params.put("start_live_param_set_packet_callback", 1);
                    }
                    mPlayerControl.startLive(params);
                } else {
                    // openVideoUrl returns 0 on failure: as in relayPlay, the state becomes -1 and
                    // error 106 (1002, 10005) is reported.
                    setCurState(STATE_ERROR);
                    sendMsg(MSG_PLAYER_ERROR, ERROR_START_PLAY_FAILED, ERROR_EXTRA_PLAY_JPLAYER_OPEN_FAILED);
                }
            }
        } finally {
            mPlayerLock.unlock();
        }
    }

    @SuppressLint("Wakelock")
    private void initPlayerControl(int playType) {
        // Reuses one control across starts and refreshes its user, channel, SN and session id each
        // time. A screen wake lock is taken only when requested and none is held, and release()
        // frees it. Exceptions are logged, not rethrown.
        PlayerLogger.i("QHVCPlayer", mObjTag, "initPlayerControl playType=" + playTypeStr(playType));
        mPlayerLock.lock();
        try {
            if (mPlayerControl == null) mPlayerControl = new PlayerControl();
            mPlayerControl.setUid(mConfig.getUserId());
            mPlayerControl.setCid(mChannelId);
            mPlayerControl.setSN(mSn);
            mPlayerControl.setSid(mSessionId);
            if (mScreenOnWhilePlaying && (mWakeLock == null || !mWakeLock.isHeld())) {
                PowerManager powerManager = null;
                powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getName());
                mWakeLock.acquire();
            }
        } catch (Exception e) {
            PlayerLogger.e("QHVCPlayer", e.getMessage());
        } finally {
            mPlayerLock.unlock();
        }
    }

    /**
     * Last-chance cleanup of the event handler, matching release(): pending messages are dropped,
     * an own handler thread's looper quits, and the handler is nulled so later sends and posts do
     * nothing.
     */
    @Override
    protected void finalize() {
        mHandlerLock.lock();
        try {
            if (mEventHandler != null) {
                mEventHandler.removeCallbacksAndMessages(null);
                if (this.mHandlerThread != null) {
                    Looper cur = mEventHandler.getLooper();
                    if (cur != Looper.getMainLooper())
                        cur.quit();
                    this.mHandlerThread = null;
                }
                mEventHandler = null;
            }
        } finally {
            mHandlerLock.unlock();
        }
    }

    @Override
    public int stop() {
        return stop(0);
    }

    /**
     * Moves to STOP first, so state checks elsewhere (writeStream, buffering handlers, status
     * filters) already see it while the native player closes. Then cancels the timer, closes
     * natively with reason, resets per-run flags and the id, releases surfaces and aborts any
     * switch with SWI_ERR_STOP. Always returns 0; the instance can be started again.
     */
    @Override
    public int stop(int reason) {
        PlayerLogger.i("QHVCPlayer", mObjTag, "QHVCPlayer stop. playerId = " + mPlayerId);
        setCurState(STATE_STOP);
        mFailedHevcplayback = false;
        unInitTimer();
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) mPlayerControl.close(reason);
        } finally {
            mPlayerLock.unlock();
        }

        onlyAudioPlay = false;
        audioReadyMsgReceive = false;
        videoReadyMsgReceive = false;
        // The next setPlayerId binds the current display to the new id.
        firstSetDisplay = true;
        mFirstFrame = false;
        mPlayerId = 0;
        // Same monitor as the synchronized setSurface, so surfaces are not replaced while being
        // released here.
        synchronized (this) {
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
        mUseSwapSurface = false;
        switchResolutionStopInternal(SWI_ERR_STOP);
        PlayerLogger.i("QHVCPlayer", mObjTag, "QHVCPlayer stop end");
        return 0;
    }

    /**
     * Before a native control exists the group is remembered and applied in setPlayerId;
     * afterwards it is sent only when the settings enable open_addgroup. Always returns 0.
     */
    @Override
    public int addToGroup(int group) {
        PlayerLogger.i("QHVCPlayer", mObjTag, "call addToGroup=" + group);
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                int open_addgroup = 0;
                if (mPlayerSettings != null) {
                    open_addgroup = mPlayerSettings.getOpen_addgroup();
                }
                if (open_addgroup == 1) {
                    PlayerLogger.i("QHVCPlayer", mObjTag, "do addToGroup=" + group);
                    mPlayerControl.addToGroup(group);
                }
            } else {
                mAddToGroup = true;
                mGroup = group;
            }
        } finally {
            mPlayerLock.unlock();
        }
        return 0;
    }

    @Override
    public void setOnUserDefinedDataListener(OnUserDefinedDataListener listener) {
        mListenerInfo.onUserDefinedDataListener = listener;
    }

    /**
     * Keeps a list of displays compared by identity and one current display. The first display
     * binds to the player id now or after the open; switching stops rendering on the old one and,
     * if a frame was already shown, starts it on the new one. Passing the current display again
     * does nothing, and null is ignored.
     */
    @Override
    public void setDisplay(ILiveCloudDisplay display) {
        PlayerLogger.i("QHVCPlayer", mObjTag, "setDisplay");
        if (display == null) {
            PlayerLogger.i("QHVCPlayer", mObjTag, "display is null");
            return;
        }

        if (null == mDisplayList) {
            mDisplayList = new LinkedList<>();
        }

        if (null == mCurrentDisplay) {
            if (!find(display)) {
                mDisplayList.add(display);
            }
            mCurrentDisplay = display;
            if (0 != mPlayerId) {
                mCurrentDisplay.setHandle(mPlayerId);
            } else {
                firstSetDisplay = true;
            }
        } else if (null != mCurrentDisplay) {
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
                if (0 != mPlayerId) {
                    mCurrentDisplay.setHandle(mPlayerId);
                }
                if (mFirstFrame) {
                    mCurrentDisplay.startRender();
                }
            }
        }
    }

    /**
     * Identity search under the list's monitor, not equals().
     */
    private boolean find(ILiveCloudDisplay fdisplay) {
        boolean find = false;
        if (mDisplayList != null && mDisplayList.size() > 0) {
            synchronized (mDisplayList) {
                for (Iterator i = mDisplayList.iterator(); i.hasNext(); ) {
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

    @Override
    public void setOnPlayerNetStatsListener(OnPlayerNetStatsListener listener) {
        mListenerInfo.onPlayerNetStatsListener = listener;
    }

    /**
     * Starts a session: records the start tick, creates a session id from the MD5 of the time and
     * a random number unless one was supplied, and opens session stats. Sources that need
     * scheduling go through doPrepare; others play mSn as the URL and enter PREPARING directly.
     * Either way onPrepared follows only through checkIfStartNativeEngine. Returns 0.
     */
    @Override
    public int prepareAsync() {
        PlayerLogger.i("QHVCPlayer", mObjTag, "prepareAsync");
        mStatBeginTick = System.currentTimeMillis();
        if (TextUtils.isEmpty(mSessionId)) {
            mSessionId = MD5.encryptMD5(String.valueOf(System.currentTimeMillis())
                    + String.valueOf(new Random().nextInt()));
        }
        // Restart paths append suffixes such as __hw_failed to this base, so every restarted
        // session id keeps the original prefix.
        mSessionIdInitValue = mSessionId;
        statsSessionStart(mSessionId);
        if (isNeedSchedule()) {
            mPreStartStatus.isCallPrepareAsync = true;
            doPrepare(0);
        } else {
            PlayerLogger.d("QHVCPlayer", mObjTag, "isNeedSchedule not mCallback");
            mPlayUrl = mSn;
            if (1 == mSrcOutSide) {
                mReturnProto = 2;
            } else {
                mReturnProto = 8;
            }
            setCurState(STATE_PREPARING);
            mPreStartStatus.isCallPrepareAsync = true;
            checkIfStartNativeEngine("prepareAsync");
        }

        return 0;
    }

    /**
     * Asks the scheduler for a play address with session, sign, codec preference and stream type.
     * Success stores protocol, URL and HEVC flag, enters PREPARING and checks whether the engine
     * can start; failure enters ERROR and queues a prepare-failed error.
     */
    private void doPrepare(int backup) {
        Schedule.scheduleDoscheduling(mSessionId,
                mScheduleUrl,
                mDelaySecond,
                "0",
                null,
                0,

                1,
                null,
                null,
                mSign,
                mScheduleEncodeType,
                "sd",
                mStreamType,
                new ScheduleCallBack() {
                    @Override
                    public void scheduleState(int event, int errCode, String sid, ServerAddrs serverAddrs) {
                        PlayerLogger.i("QHVCPlayer", mObjTag, "enent=" + event + " sid=" + sid + " serverAddress: " + (null != serverAddrs ? serverAddrs.toString() : " null"));
                        // 4: scheduling succeeded, 5: scheduling failed
                        if (event == 4 && serverAddrs != null) {
                            PlayerLogger.d("QHVCPlayer", serverAddrs.toString());
                            mReturnProto = serverAddrs.getProto();
                            mPlayUrl = serverAddrs.getMainAddr();
                            mIsHevc = serverAddrs.getIsH265();
                            setCurState(STATE_PREPARING);
                            mPreStartStatus.isScheduleSuc = true;
                            if (mFailedHevcplayback) {
                                checkIfStartNativeEngine("scheduleSucCallback_FailedHevcplayback");
                            } else {
                                checkIfStartNativeEngine("scheduleSucCallback");
                            }
                        } else if (event == 5) {
                            setCurState(STATE_ERROR);
                            sendMsg(MSG_PLAYER_ERROR, ERROR_PREPARE_FAILED, ERROR_EXTRA_PREPARE_DISPATCH_FAILED);
                        }
                    }
                });
    }

    /**
     * 点播不需要调度; 其余情况按SN判断是否需要调度
     */
    private boolean isNeedSchedule() {
        // On-demand never schedules; live asks the scheduler whether the SN needs it, and an empty
        // SN means no.
        boolean need = false;
        if (isVod())
            return need;
        if (!TextUtils.isEmpty(mSn)) {
            need = Schedule.scheduleIsNecessary(mSn);
            PlayerLogger.i("QHVCPlayer", mObjTag, "need schedule=" + need);
        }
        return need;
    }

    private boolean isVod() {
        return mPlayType == PLAYTYPE_VOD;
    }

    private boolean isLive() {
        return mPlayType == PLAYTYPE_LIVE;
    }

    @Override
    public boolean isPlaying() {
        PlayerLogger.d("QHVCPlayer", mObjTag, "isPlaying");
        return mCurrentState == STATE_PLAYING;
    }

    /**
     * On-demand only, and only from PLAYING, PAUSED or COMPLETED. A switch in progress is aborted
     * with SWI_ERR_PAUSE. Returns OK even when no control exists.
     */
    @Override
    public int pause() {
        PlayerLogger.i("QHVCPlayer", mObjTag, "pause");
        if (isLive()) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "live not support 'pause()'");
            return ERROR_STATE_INVALID;
        } else if (mCurrentState == STATE_ERROR || mCurrentState == STATE_PREPARING ||
                mCurrentState == STATE_UNINIT || mCurrentState == STATE_IDLE ||
                mCurrentState == STATE_STOP) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[pause] invalid status = " + mCurrentState);
            return ERROR_STATE_INVALID;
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
        if (isSuccess) {
            switchResolutionStopInternal(SWI_ERR_PAUSE);
        }
        return ERROR_OK;
    }

    @Override
    public boolean isPaused() {
        PlayerLogger.d("QHVCPlayer", mObjTag, "isPaused");
        return mCurrentState == STATE_PAUSED;
    }

    @Override
    public int seekTo(int millis) {
        return seekTo(millis, false);
    }

    /**
     * Drops buffered data by seeking to 0 and then telling the EGL surface to flush its decoder,
     * both inside one synchronized block on the GL thread manager. Without the EGL swap surface
     * nothing happens and ERROR_STATE_INVALID is returned. Counts as a seek for stats, mIsSeek and
     * switching.
     */
    public int liveFlushBuffer() {
        if (mCurrentState == STATE_ERROR || mCurrentState == STATE_UNINIT || mCurrentState == STATE_IDLE ||
                mCurrentState == STATE_STOP) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[liveFlushBuffer] invalid status = " + mCurrentState);
            return ERROR_STATE_INVALID;
        }
        boolean isSuccess = false;
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                mIsSeek = true;
                if (mCurrentState == STATE_COMPLETED) {
                    setCurState(STATE_PLAYING);
                }
                isPlayComplete = false;
                if (mSurfaceTextureEGLSurface != null) {
                    synchronized (mSurfaceTextureEGLSurface.getGLThreadManager()) {
                        int seekReturn = mPlayerControl.seekTo(0, true);
                        PlayerLogger.i("QHVCPlayer", mObjTag, "liveFlushBuffer seekReturn=" + seekReturn);
                        mSurfaceTextureEGLSurface.notifyMediaCodecFlush();
                        isSuccess = true;
                    }
                }
            }
        } finally {
            mPlayerLock.unlock();
        }
        if (isSuccess) {
            if (null != mPlayMonitor) {
                mPlayMonitor.stat(QHVCPlayMonitor.STAT_SEEK, 0, 0, null);
            }
            switchResolutionStopInternal(SWI_ERR_SEEK);
        }
        return isSuccess ? ERROR_OK : ERROR_STATE_INVALID;
    }

    /**
     * Rejected for live and for states before preparation or after stop. A completed player
     * returns to PLAYING. mSeekTo keeps the target so a restart resumes there, and mIsSeek stays
     * set until the next buffering episode ends, which fires onSeekComplete. A switch in progress
     * is aborted with SWI_ERR_SEEK.
     */
    @Override
    public int seekTo(int millis, boolean accurate) {
        PlayerLogger.i("QHVCPlayer", mObjTag, "seekTo=" + millis + " accurate: " + accurate);
        if (isLive()) {
            PlayerLogger.i("QHVCPlayer", mObjTag, "live not support 'seekTo(int millis)'");
            return ERROR_STATE_INVALID;
        } else if (mCurrentState == STATE_ERROR || mCurrentState == STATE_UNINIT || mCurrentState == STATE_IDLE ||
                mCurrentState == STATE_STOP) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[seekTo] invalid status = " + mCurrentState);
            return ERROR_STATE_INVALID;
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
                int seekReturn = mPlayerControl.seekTo(millis, accurate);
                PlayerLogger.i("QHVCPlayer", mObjTag, "seekReturn=" + seekReturn);
                isSuccess = true;
            }
        } finally {
            mPlayerLock.unlock();
        }
        if (isSuccess) {
            if (null != mPlayMonitor) {
                mPlayMonitor.stat(QHVCPlayMonitor.STAT_SEEK, 0, 0, null);
            }
            switchResolutionStopInternal(SWI_ERR_SEEK);
        }
        return isSuccess ? ERROR_OK : ERROR_STATE_INVALID;
    }

    /**
     * Needs a native id. With the relay protocol and an EGL surface, the rate change and decoder
     * flush happen inside the GL thread manager's monitor. The rate is kept and reapplied when
     * audio becomes ready; a switch in progress is aborted with SWI_ERR_PLAYBACK_RATE.
     */
    @Override
    public int setPlayBackRate(float rate) {
        PlayerLogger.i("QHVCPlayer", mObjTag, "setPlayBackRate rate=" + rate);
        boolean isSuccess = false;
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null && mPlayerId != 0) {
                mPlayBackRate = rate;
                if (mReturnProto == 2 && mSurfaceTextureEGLSurface != null) {
                    synchronized (mSurfaceTextureEGLSurface.getGLThreadManager()) {
                        mPlayerControl.setPlayBackRate(rate);
                        mSurfaceTextureEGLSurface.notifyMediaCodecFlush();
                        PlayerLogger.i("QHVCPlayer", mObjTag, "setPlayBackRate rate=" + rate + " mReturnProto == Constants.EProto.EPROTO_RELAY");
                    }
                } else {
                    mPlayerControl.setPlayBackRate(rate);
                }
                isSuccess = true;
            }
        } finally {
            mPlayerLock.unlock();
        }
        if (isSuccess) {
            switchResolutionStopInternal(SWI_ERR_PLAYBACK_RATE);
            if (null != mPlayMonitor) {
                mPlayMonitor.stat(QHVCPlayMonitor.STAT_PLAYABCK_RATE, 0, 0, rate);
            }
        }

        return isSuccess ? ERROR_OK : ERROR_STATE_INVALID;
    }

    /**
     * On-demand only: returns the high 32 bits of the packed native position, and 0 for live or
     * before a native player.
     */
    @Override
    public int getCurrentPosition() {
        PlayerLogger.d("QHVCPlayer", mObjTag, "getCurrentPosition");
        if (isVod()) {
            long all = 0;
            mPlayerLock.lock();
            try {
                if (mPlayerControl != null) all = mPlayerControl.getPosition();
            } finally {
                mPlayerLock.unlock();
            }

            // the position is in the high 32 bits
            if (all != 0) {
                int pro = (int) (all >> 32);
                return pro;
            }
        }
        return 0;
    }

    /**
     * For live, the raw 64-bit value from getPosition is returned without unpacking; on-demand
     * returns 0.
     */
    @Override
    public long getLiveCurrentTimestamp() {
        PlayerLogger.d("QHVCPlayer", "getLiveCurrentPosition");
        if (isLive()) {
            mPlayerLock.lock();
            try {
                if (mPlayerControl != null)
                    return mPlayerControl.getPosition();
            } finally {
                mPlayerLock.unlock();
            }
        }
        return 0;
    }

    /**
     * On-demand only: the low 32 bits of the packed native position, 0 otherwise.
     */
    @Override
    public int getDuration() {
        PlayerLogger.d("QHVCPlayer", mObjTag, "getDuration");
        if (isVod()) {
            long all = 0;
            mPlayerLock.lock();
            try {
                if (mPlayerControl != null) all = mPlayerControl.getPosition();
            } finally {
                mPlayerLock.unlock();
            }
            // the duration is in the low 32 bits
            if (all != 0) {
                int total = (int) all;
                return total;
            }
        }
        return 0;
    }

    /**
     * Reads without mPlayerLock; returns 0 when there is no control or the native call throws.
     */
    @Override
    public long getCacheDuration() {
        long cache = 0;
        try {
            if (mPlayerControl != null)
                cache = mPlayerControl.getCacheDuration();
        } catch (Exception e) {
            PlayerLogger.w("QHVCPlayer", mObjTag, "getCacheDuration = " + e.getMessage());
        }
        PlayerLogger.d("QHVCPlayer", mObjTag, "getCacheDuration = " + cache);

        return cache;
    }

    @Override
    public long getCurrentStreamTime() {
        PlayerLogger.d("QHVCPlayer", mObjTag, "getCurrentStreamTime");
        long ret = 0;
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null)
                ret = mPlayerControl.getcurrentstreamtime();
        } finally {
            mPlayerLock.unlock();
        }
        return ret;
    }

    /**
     * 释放资源
     */
    @Override
    public void release() {
        // Tears down in order: P2P tasks for every variant and the SN, the event handler (after
        // which sends and posts do nothing), the wake lock, the native player through stop() if
        // still needed, scheduling and final session stats, then display and listener references.
        // mReleasePlayer makes later setSurface calls return at once.
        PlayerLogger.i("QHVCPlayer", mObjTag, "release");
        // 关闭动态网络任务
        if (mSource != null && mSource.length > 0 && mNetHelper != null) {
            for (int i = 0; i < mSource.length; i++) {
                mNetHelper.cancelP2pTask(mSource[i]);
            }
        }

        if (!TextUtils.isEmpty(mSn) && mNetHelper != null) {
            mNetHelper.cancelP2pTask(mSn);
        }

        // 释放消息回调线程
        mHandlerLock.lock();
        try {
            if (mEventHandler != null) {
                mEventHandler.removeCallbacksAndMessages(null);
                if (null != mHandlerThread) {
                    Looper looper = mEventHandler.getLooper();
                    if (looper != Looper.getMainLooper()) {
                        looper.quit();
                    }
                    mHandlerThread = null;
                }
                mEventHandler = null;
            }
        } finally {
            mHandlerLock.unlock();
        }

        // 释放播放器
        mPlayerLock.lock();
        // stop() below takes this reentrant lock again from the same thread.
        if (mScreenOnWhilePlaying) {
            if (mWakeLock != null) {
                mWakeLock.release();
            }
            mScreenOnWhilePlaying = false;
        }
        try {
            if (mPlayerControl != null) {
                if (mCurrentState != STATE_STOP) {
                    PlayerLogger.w("QHVCPlayer", mObjTag, "before release not call stop?");
                    stop();
                }
                mPlayerControl = null;
            }
        } finally {
            mPlayerLock.unlock();
        }

        if (!TextUtils.isEmpty(mSessionId)) {
            // 会话调度销毁
            Schedule.scheduleDestroy(mSessionId);
            // 实例释放，立即上报缓存数据
            statsSessionStop(mSessionId,
                    true,
                    mHwDecode,
                    mMediaInfoMap,
                    mStatsMap,
                    mAverageBitrate,
                    mAverageFps);
        }

        // 设置当前播放状态
        setCurState(STATE_UNINIT);

        releaseDisplayList();

        mCurrentDisplay = null;
        mUseSwapSurface = false;

        mOnRecordListener = null;

        mPlayBackRate = PLAYBACK_RATE_DEFAULT;

        mSurfaceRenderListener = null;

        mReleasePlayer = true;
    }

    /**
     * 释放当前播放列表中的Surface
     */
    private void releaseDisplayList() {
        // Clears under the list's own monitor, the same one find() holds while iterating.
        if (null != mDisplayList) {
            synchronized (mDisplayList) {
                if (null != mDisplayList) {
                    mDisplayList.clear();
                    mDisplayList = null;
                }
            }
        }
    }

    /**
     * 设置静音
     */
    @Override
    public int setMute(boolean mute) {
        // The value is stored even when the native player is not ready; setPlayerId and the
        // buffering-stop wrapper reapply it, and this call then returns ERROR_STATE_INVALID. An
        // unchanged value returns OK at once.
        PlayerLogger.i("QHVCPlayer", mObjTag, "setMute mMute=" + mMute + " mute=" + mute);
        // 静音状态相同不处理
        if (mMute == mute) {
            return ERROR_OK;
        }
        mMute = mute;
        mPlayerLock.lock();
        try {
            if (mPlayerControl == null || mPlayerId == 0) {
                PlayerLogger.w("QHVCPlayer", mObjTag, "play not init.");
                return ERROR_STATE_INVALID;
            }
            mPlayerControl.setMute(mute);
        } finally {
            mPlayerLock.unlock();
        }
        return ERROR_OK;
    }

    /**
     * 设置PCM监听器
     */
    @Override
    public void setOnAudioPCMListener(OnAudioPCMListener listener) {
        // A listener turns on native AAC capture; clearing it stops capture only if a listener had
        // been set.
        PlayerLogger.i("QHVCPlayer", mObjTag, "call setOnAudioPCMListener = " + listener);
        if (listener == null) {
            if (mListenerInfo.onAudioPCMListener != null) {
                // 停止录制AAC
                stopRecordAAC();
                mListenerInfo.onAudioPCMListener = null;
            }

        } else {
            mListenerInfo.onAudioPCMListener = listener;
            startRecordAAC();
        }
    }

    /**
     * 开始录制AAC，在native回调onAudioPCMListener方法来获取数据
     */
    private void startRecordAAC() {
        // Allocates the direct buffer once and passes it with its size and a start timestamp; the
        // native side then reports frames through onMessage with type 1. Without a native player
        // it only allocates.
        PlayerLogger.i("QHVCPlayer", mObjTag, "startRecordAAC");
        if (null == mAACByteBuffer) {
            mAACByteBuffer = ByteBuffer.allocateDirect(AAC_BUFFER_SIZE);
        }

        try {
            if (null == mPlayerControl || 0 == mPlayerId) {
                return;
            }
            mPlayerControl.startRecordAAC(mAACByteBuffer, AAC_BUFFER_SIZE, System.currentTimeMillis());
        } catch (Exception e) {
            PlayerLogger.e("QHVCPlayer", e.getMessage());
        }
    }

    /**
     * 停止录制AAC
     */
    private void stopRecordAAC() {
        PlayerLogger.i("QHVCPlayer", mObjTag, "stopRecordAAC");
        try {
            if (null == mPlayerControl || 0 == mPlayerId) {
                return;
            }
            mPlayerControl.stopRecordAAC();
        } catch (Exception e) {
            PlayerLogger.e("QHVCPlayer", e.getMessage());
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

    /**
     * 是否静音
     */
    @Override
    public boolean isMute() {
        return mMute;
    }

    /**
     * 设置是否保持屏幕常亮
     */
    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        PlayerLogger.i("QHVCPlayer", mObjTag, "ScreenOnWhilePlaying=" + screenOn);
        // Read by initPlayerControl on the next start and by release().
        this.mScreenOnWhilePlaying = screenOn;
    }

    /**
     * player id
     */
    @Override
    public long getPlayerId() {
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

    /**
     * Holds each app listener and wraps its call: a wrapper does nothing when its listener is null
     * or the native handle is 0, so events before an open or after stop are dropped. Most calls
     * come from the handler thread; onMessage, onUserDefineData and onCustomizeSeiMeta call in
     * from wherever the native callbacks run.
     */
    static class ListenerInfo {

        QHVCPlayer qhvcPlayer;

        public ListenerInfo(QHVCPlayer qhvcPlayer) {
            this.qhvcPlayer = qhvcPlayer;
        }

        // 当准备工作完成，可以开始播放时，调用
        private OnPreparedListener onPreparedListener;
        // 当拖动seek操作完成时，调用
        private OnSeekCompleteListener onSeekCompleteListener;
        // 当播放过程中发生错误时调用
        private OnErrorListener onErrorListener;
        // 当播放完成时调用
        private OnCompletionListener onCompletionListener;
        // 当播放过程中产生一些信息时调用
        private OnInfoListener onInfoListener;
        // 当视频的宽度或者高度发生改变时调用
        private OnVideoSizeChangedListener onVideoSizeChangedListener;
        // 当视频在播放中，缓冲百分比发生改变时调用。%
        private OnBufferingUpdateListener onBufferingUpdateListener;
        // 当视频在播放中，缓冲数据时调用
        private OnBufferingEventListener onBufferingEventListener;
        // 当进度发生改变时
        private onProgressChangeListener onProgressChangeListener;
        // 音频参数
        private AudioInfo audioInfo;
        // 音频pcm数据回调函数
        private volatile OnAudioPCMListener onAudioPCMListener;
        // 当前音量大小回调函数时间间隔
        private long onAudioVolumePeriod = 0;
        // 当前音量大小回调函数
        private OnAudioVolumeListener onAudioVolumeListener;
        // sei自定义数据回调函数
        private OnUserDefinedDataListener onUserDefinedDataListener;
        // 播放器网络状态信息回调函数
        private OnPlayerNetStatsListener onPlayerNetStatsListener;
        // 数据包回调函数
        public OnPacketListener onPacketListener;
        // SEI信息回调函数
        public OnSeiMetaListener onSeiMetaListener;
        // 自定义SEI信息回调函数
        public OnCustomizeSeiMetaListener onCustomizeSeiMetaListener;

        private int getHandle() {
            int handle = 0;
            if (qhvcPlayer != null) {
                handle = qhvcPlayer.getHandle();
            }
            return handle;
        }

        private void onPreparedSafeCall() {
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared();
            }
        }

        /**
         * Counts a seek in the stats even when no listener is set.
         */
        private void onSeekCompleteSafeCall() {
            qhvcPlayer.statsCount("seek");
            if (onSeekCompleteListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onSeekCompleteListener.onSeekComplete(handle);
                }
            }
        }

        private boolean onErrorSafeCall(int original, int extra) {
            if (onErrorListener != null) {
                return onErrorListener.onError(getHandle(), original, extra);
            }
            return false;
        }

        /**
         * For on-demand, completion also ends any resolution switch with SWI_ERR_OTHER.
         */
        private void onCompletionSafeCall() {
            if (qhvcPlayer != null && qhvcPlayer.isVod()) {// 点播播放结束时结束切换分辨率流程
                qhvcPlayer.switchResolutionStopInternal(SWI_ERR_OTHER);
            }
            if (onCompletionListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onCompletionListener.onCompletion(handle);
                }
            }
        }

        private void onInfoSafeCall(int msg, int desc) {
            if (onInfoListener != null) {
                int handle = getHandle();
                // The query-surface request is let through with handle 0 because the query loop
                // sends it before any native player exists.
                if (handle != 0 || msg == INFO_DEVICE_RENDER_QUERY_SURFACE) {
                    onInfoListener.onInfo(handle, msg, desc);
                }
            }
        }

        private void onVideoSizeChangedSafeCall(int measureWidth, int measureHeight) {
            if (onVideoSizeChangedListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onVideoSizeChangedListener.onVideoSizeChanged(handle, measureWidth, measureHeight);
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

        private void onBufferingEventProgressSafeCall(int percent) {
            if (onBufferingEventListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onBufferingEventListener.onBufferingProgress(handle, percent);
                }
            }
        }

        /**
         * Buffering also pauses a hardware recording, and the stop wrapper below resumes it.
         */
        private void onBufferingEventStartSafeCall() {
            if (onBufferingEventListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onBufferingEventListener.onBufferingStart(handle);
                }
            }
            if (qhvcPlayer.isRecording) {
                qhvcPlayer.pauseRecord();
            }
        }

        private void onBufferingEventStopSafeCall() {
            // Mute is reapplied when buffering ends; errors there are logged and the stop callback
            // still fires.
            try {
                qhvcPlayer.mPlayerLock.lock();
                try {
                    if (qhvcPlayer.mPlayerControl != null && qhvcPlayer.mPlayerId != 0) {
                        qhvcPlayer.mPlayerControl.setMute(qhvcPlayer.mMute);
                        PlayerLogger.i("QHVCPlayer", "BufferingEventStop. setMute=" + qhvcPlayer.mMute);
                    }
                } finally {
                    qhvcPlayer.mPlayerLock.unlock();
                }

            } catch (Throwable throwable) {
                PlayerLogger.i("QHVCPlayer",
                        "BufferingEventStop. setMute exception:" + (throwable != null ? throwable.toString() : ""));
            }

            if (onBufferingEventListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onBufferingEventListener.onBufferingStop(handle);
                }
            }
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


        private void onAudioFrameDataSafeCall(int id, int flags, int size, ByteBuffer buffer, long time) {
            // 回调pcm数据
            if (onAudioPCMListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    // Audio format is queried once per ListenerInfo and cached; the object stays
                    // set even when the query fails.
                    if (null == audioInfo) {
                        audioInfo = new AudioInfo();
                        int ret = qhvcPlayer.getAudioInfo(audioInfo);
                        if (0 != ret) {
                            PlayerLogger.d("QHVCPlayer", "get audio info failed. ret = " + ret);
                        }
                    }
                    if (null != audioInfo) {
                        // The shared buffer is rewound and limited to this frame's size before the
                        // listener reads it.
                        buffer.position(0);
                        buffer.limit(size);

                        if (onAudioPCMListener != null) {
                            onAudioPCMListener.onAudioPCM(handle, audioInfo.getChannel(), buffer, time,
                                    audioInfo.getSampleRate(),
                                    audioInfo.getBitsPerSample(),
                                    size);
                        }
                    }
                }
            }
        }

        private void onAudioVolumeSafeCall(int db) {
            int handle = getHandle();
            if (handle != 0 && qhvcPlayer != null) {
                // Held so the listener and period cannot change mid-call; setOnAudioVolumeListener
                // swaps them under the same lock.
                qhvcPlayer.mHandlerLock.lock();
                try {
                    if (onAudioVolumeListener != null) {
                        onAudioVolumeListener.onAudioVolume(handle, db);
                    }
                } finally {
                    qhvcPlayer.mHandlerLock.unlock();
                }
            }
        }

        private void onUserDefinedDataSafeCall(byte[] userData) {
            if (onUserDefinedDataListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onUserDefinedDataListener.onUserDefinedData(handle, userData);
                }
            }
        }

        private void onCustomizeSeiMetaSafeCall(byte[] uuid, byte[] data) {
            if (onCustomizeSeiMetaListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onCustomizeSeiMetaListener.onCustomizeSeiMeta(handle, uuid, data);
                }
            }
        }

        private void onPlayerNetStatsSafeCall(long dvbps, long dabps, long dvfps, long dafps,
                                              long fps, long bitrate, long param1, long param2, long param3) {
            if (onPlayerNetStatsListener != null) {

                int handle = getHandle();
                if (handle != 0) {
                    onPlayerNetStatsListener.onPlayerNetStats(handle,
                            dvbps,
                            dabps,
                            dvfps,
                            dafps,
                            fps,
                            bitrate,
                            param1,
                            param2,
                            param3);
                }
            }
        }
    }

    /**
     * Entry point for native events: drops a few by state, stores SAR at once, and queues the rest
     * to the handler thread; after release() the handler is gone and events are only logged.
     */
    @Override
    public void onPlayerMsg(long playerId, int msg, long arg1, long arg2, int errCode) {
        boolean isMsgSend = true;
        // This message is dropped unless the state is 2 or playback started as audio only; the
        // state is volatile because this callback can run on a thread other than the one that
        // changes it.
        if (msg == JPLAYER_MSG_VIDEO_IS_READY && mCurrentState != STATE_PREPARING && !onlyAudioPlay) {
            // 非播放状态不发送该消息
            isMsgSend = false;
        }
        // Status updates after completion are dropped.
        if (msg == JPLAYER_MSG_STATUS_UPDATE && mCurrentState == STATE_COMPLETED) {
            // 该状态下不回调该消息
            isMsgSend = false;
        }
        if (isMsgSend) {
            mHandlerLock.lock();
            try {
                if (mEventHandler != null) {
                    // SAR is stored here and not queued; the next size change uses it.
                    if (msg == JPLAYER_MSG_VIDEO_SAR) {
                        mSarNum = (int) arg1;
                        mSarDen = (int) arg2;
                        PlayerLogger.i("QHVCPlayer", mObjTag, "JPLAYER_MSG_VIDEO_SAR mSarNum=" + mSarNum + " mSarDen=" + mSarDen);
                    } else if (msg == JPLAYER_MSG_VIDEO_SIZE_CHANGE) {
                        videoWidth = (int) arg1;
                        videoHeight = (int) arg2;
                        PlayerLogger.i("QHVCPlayer", mObjTag, "JPLAYER_MSG_VIDEO_SIZE_CHANGE videoWidth=" + videoWidth + " videoHeight=" + videoHeight);
                        // e.g. 720x576 with SAR 16:15 reports a width of 768.
                        if (mSarNum > 0 && mSarDen > 0) {
                            videoWidth = videoWidth * mSarNum / mSarDen;
                        }
                        Message m = mEventHandler.obtainMessage(MSG_PLAYER_NOTIFY, new PlayerMsg(playerId, msg, videoWidth, videoHeight, errCode));
                        // Queued at the front so the new size is handled before events already
                        // waiting.
                        mEventHandler.sendMessageAtFrontOfQueue(m);
                    } else {
                        mEventHandler.obtainMessage(MSG_PLAYER_NOTIFY, new PlayerMsg(playerId, msg, arg1, arg2, errCode)).sendToTarget();
                    }
                } else {
					PlayerLogger.d("QHVCPlayer", mObjTag, "event handler is null. filter msg. playerId=" + playerId  + " command=" +msg
						 + " para1=" + arg1 + " para2=" + arg2 + " user=" + errCode);
                }
            } finally {
                mHandlerLock.unlock();
            }
        }
    }

	/**
	 * Runs on the handler thread (or directly on the caller's thread from test_hard_decoder_error)
	 * and turns native events into state changes and listener calls.
	 */
	public void onPlayerMsgHandle(long playerId, int command,
								  long para1, long para2, int user) {

		switch (command) {
			case JPLAYER_MSG_AUDIO_IS_READY:
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_AUDIO_IS_READY para1: " + para1);
				// A non-default rate set before audio was ready is applied now.
				if (!isDefaultPlayBackRate(mPlayBackRate)) {
					PlayerLogger.i(TAG, mObjTag, "receive audio is ready, set playback rate: " + mPlayBackRate);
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
				// Nonzero para1 with a non-audio stream means video will follow; otherwise
				// playback starts on audio alone.
				if (0 != para1 && !TextUtils.equals(mStreamType, "audio")) {
					onlyAudioPlay = false;
				} else {
					onlyAudioPlay = true;
					if (mCurrentState == STATE_PREPARING) {
						setCurState(STATE_PLAYING);
						mPlayerLock.lock();
						try {
							if (mPlayerControl != null) {
								mPlayerControl.playSound();
							}
						} finally {
							mPlayerLock.unlock();
						}
						reportPlayStart();
						PlayerLogger.i(TAG, mObjTag, "mIsHevc=" + mIsHevc);
						if (mIsHevc == 1) {
							mListenerInfo.onInfoSafeCall(INFO_PLAY_H265, INFO_EXTRA_H265_START_PLAY);
						}
					}
				}
				break;
			case JPLAYER_MSG_VIDEO_RESOLUTION:
				PlayerLogger.d(TAG, mObjTag, "JPLAYER_MSG_VIDEO_RESOLUTION");
				break;
			case JPLAYER_MSG_VIDEO_IS_READY:
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_VIDEO_IS_READY. para1: "
						+ para1);
				/**
				 * 仅有音频
				 */
				if (onlyAudioPlay) {
					// An audio-only start already moved to PLAYING; video arriving later only
					// starts rendering, once.
					onlyAudioPlay = false;
					if (isPlaying() && mCurrentDisplay != null) {
						PlayerLogger.i(TAG, mObjTag, "startRender playerId : " + mPlayerId);
						if (!mFirstFrame) {
							mCurrentDisplay.startRender();
							mFirstFrame = true;
						}
					}
				} else {
					// Normal start: the first video-ready moves PREPARING to PLAYING, starts
					// rendering and sound, and reports play start.
					if (mCurrentState == STATE_PREPARING) {
						setCurState(STATE_PLAYING);
						if (mCurrentDisplay != null) {
							PlayerLogger.i(TAG, mObjTag, "startRender playerId : " + mPlayerId);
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
						PlayerLogger.i(TAG, mObjTag, "mIsHevc=" + mIsHevc);
						if (mIsHevc == 1) {
							mListenerInfo.onInfoSafeCall(INFO_PLAY_H265, INFO_EXTRA_H265_START_PLAY);
						}
					}
				}
				break;
			case JPLAYER_MSG_AUDIO_IS_SILENT:
				PlayerLogger.d(TAG, mObjTag, "JPLAYER_MSG_AUDIO_IS_SILENT");
				break;
			case JPLAYER_MSG_NO_INIT_FAIL:
				PlayerLogger.e(TAG, mObjTag, "JPLAYER_MSG_NO_INIT_FAIL");
				// After a format error the following init failure is swallowed once instead of
				// being reported again.
				if (mFormatNotSupport) {
					mFormatNotSupport = false;
				} else {
					setCurState(STATE_ERROR);
					mListenerInfo.onErrorSafeCall(ERROR_START_PLAY_FAILED, ERROR_EXTRA_PLAY_OPEN_URL_FAILED);
				}
				break;
			case JPLAYER_MSG_ERROR_FILENOTOPEN:
				PlayerLogger.e(TAG, mObjTag,
						"JPLAYER_MSG_ERROR_FILENOTOPEN" + " playerId="
								+ playerId + " command="
								+ command + " para1=" + para1
								+ " para2="
								+ para2 + " user=" + user);
				mListenerInfo.onErrorSafeCall(ERROR_FILE_NOT_OPEN,
						(int) para1);
				break;
			case JPLAYER_MSG_ERROR_FORMATNOTSUPPORT:
				setCurState(STATE_ERROR);
				PlayerLogger.e(TAG, mObjTag, "JPLAYER_MSG_ERROR_FORMATNOTSUPPORT");
				mFormatNotSupport = true;
				mListenerInfo.onErrorSafeCall(ERROR_FORMATNOTSUPPORT, (int) para1);
				break;
			case JPLAYER_MSG_VIDEOCACHE:
				PlayerLogger.d(TAG, mObjTag, "JPLAYER_MSG_VIDEOCACHE" + " playerId=" + playerId
						+ " para1=" + para1);
				// para1 1 means the cache succeeded; any other value reports failure.
				if (para1 == 1) {
					mListenerInfo
							.onInfoSafeCall(INFO_VIDEO_CACHE, INFO_EXTRA_VIDEO_CACHE_SUCCESS);
				} else {
					PlayerLogger.e(TAG, mObjTag, "JPLAYER_MSG_VIDEOCACHE FAILED");
					mListenerInfo
							.onInfoSafeCall(INFO_VIDEO_CACHE, INFO_EXTRA_VIDEO_CACHE_FAILED);
				}
				break;
			case JPLAYER_MSG_DVRENDER:
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_DVRENDER" + " playerId="
						+ playerId + " para1=" + para1 + " para2=" + para2);
				if (para1 == DEVICE_RENDER_QUERY_SURFACE) {
					PlayerLogger.w(TAG, mObjTag, "JPLAYER_MSG_DVRENDER QUERY_SURFACE");
					mListenerInfo.onInfoSafeCall(
							INFO_DEVICE_RENDER_QUERY_SURFACE, INFO_EXTRA_EMPTY);
				} else if (para1 == DEVICE_RENDER_SURFACE_CHANGE) {
					mListenerInfo.onInfoSafeCall(
							INFO_DEVICE_RENDER_SURFACE_CHANGE, INFO_EXTRA_EMPTY);
				} else if (para1 == DEVICE_RENDER_FIRST_FRAME) {
					PlayerLogger.i(TAG, mObjTag, "first frame render time="
							+ (System.currentTimeMillis() - mStatBeginTick) +
							", url=" + mPlayUrl);
					mListenerInfo.onInfoSafeCall(
							INFO_DEVICE_RENDER_FIRST_FRAME, INFO_EXTRA_EMPTY);
				} else if (para1 == DEVICE_RENDER_ERR) {
					mListenerInfo.onInfoSafeCall(
							INFO_DEVICE_RENDER_ERR, INFO_EXTRA_EMPTY);
				}
				break;
			case JPLAYER_MSG_DVRENDER_RESETSURFACE:
				PlayerLogger.d(TAG, mObjTag, "JPLAYER_MSG_DVRENDER_RESETSURFACE"
						+ " playerId=" + playerId + " para1=" + para1
						+ " para2=" + para2);
				mListenerInfo.onInfoSafeCall(
						INFO_RENDER_RESET_SURFACE, INFO_EXTRA_EMPTY);
				break;
			case JPLAYER_MSG_STATUS_UPDATE:
				PlayerLogger.v(TAG, mObjTag, "JPLAYER_MSG_STATUS_UPDATE=" + playerId
						+ " command=" + command + " para1=" + para1
						+ " para2=" + para2 + " user=" + user);
				replayStatusUpdate(para1, para2, user);
				break;

			case JPLAYER_MSG_BUSY:
				PlayerLogger.d(TAG, mObjTag, "JPLAYER_MSG_BUSY");
				break;

			case JPLAYER_MSG_SUBSCRIBE_FAILED:
				PlayerLogger.e(TAG, mObjTag, "JPLAYER_MSG_SUBSCRIBE_FAILED");
				setCurState(STATE_ERROR);
				mListenerInfo.onErrorSafeCall(ERROR_START_PLAY_FAILED,
						ERROR_EXTRA_PLAY_SUBSCRIBE_FAILED);
				break;

			case JPLAYER_MSG_SESSION_CLOSED:
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_SESSION_CLOSED");
				mListenerInfo.onInfoSafeCall(INFO_SESSION_CLOSED, INFO_EXTRA_EMPTY);
				break;

			case JPLAYER_MSG_SESSION_CONNECTED:
				PlayerLogger.e(TAG, mObjTag, "JPLAYER_MSG_SESSION_CONNECTED");
				break;

			case JPLAYER_MSG_CONNECT_FAILED:
				setCurState(STATE_ERROR);
				PlayerLogger.e(TAG, mObjTag, "JPLAYER_MSG_CONNECT_FAILED. para1: "
						+ para1 + " param2: "
						+ para2);
				// para1 selects the error detail: 0 SN failure, 1 connection failure, anything
				// else unknown.
				if (para1 == 0) {
					mListenerInfo.onErrorSafeCall(ERROR_START_PLAY_FAILED, ERROR_EXTRA_PLAY_SN_FAILED);
				} else if (para1 == 1) {
					mListenerInfo.onErrorSafeCall(ERROR_START_PLAY_FAILED, ERROR_EXTRA_PLAY_CONNECT_FAILED);
				} else {
					mListenerInfo.onErrorSafeCall(ERROR_START_PLAY_FAILED, ERROR_EXTRA_UNKNOW);
				}

				break;

			case JPLAYER_MSG_CONNECT_COMPLETE:
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_CONNECT_COMPLETE");
				// On-demand completion reports progress as duration out of duration, i.e. 100%.
				if (mCurrentState == STATE_PLAYING) {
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
							int pro = (int) (all >> 32);
							int total = (int) (all);
							PlayerLogger.i(TAG, mObjTag,
									"msg complete. onProgressChange total : " + total
											+ " pro : " + pro);
						}
						PlayerLogger.i(TAG, mObjTag,
								"msg complete. vod. handle progress 100%");
						int duration = getDuration();
						mListenerInfo.setOnProgressChangeSafeCall(duration, duration);
					}
				}
				setCurState(STATE_COMPLETED);
				// isPlayComplete keeps completion to one callback per run; start(), seekTo and
				// liveFlushBuffer clear it.
				if (!isPlayComplete) {
					isPlayComplete = true;
					mListenerInfo.onCompletionSafeCall();
				}
				break;

			case JPLAYER_MSG_CONNECT_INBACKGOURND:
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_CONNECT_INBACKGOURND");
				mListenerInfo.onInfoSafeCall(INFO_CONNECT_INBACKGOURND, INFO_EXTRA_EMPTY);
				break;

			case JPLAYER_MSG_STATUS_SEEK:
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_STATUS_SEEK. " + para1);
				if (para1 == -1) {
					mListenerInfo.onInfoSafeCall(INFO_SEEK_FAILED, INFO_EXTRA_EMPTY);
				}
				break;

			case JPLAYER_MSG_STARTBUFFERING:
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_STARTBUFFERING");
				// 仅在播放状态处理缓冲消息
				if (mCurrentState != STATE_PLAYING) {
					return;
				}
				internalBufferingEventStart();
				break;

			case JPLAYER_MSG_STOPBUFFERING:
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_STOPBUFFERING");

				// Like the start, buffering stop is only handled while playing.
				if (mCurrentState != STATE_PLAYING) {
					return;
				}
				internalBufferingEventStop();
				break;

			case JPLAYER_MSG_START_SUCCESS:
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_START_SUCCESS");
				mListenerInfo.onInfoSafeCall(INFO_PLAYER_AV_MANAGER_INIT_SUCCESS, INFO_EXTRA_EMPTY);
				break;
			case JPLAYER_MSG_FILE_PROPERTY_ROTATE:
				mPropertyRotate = (int) para1;
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_FILE_PROPERTY_ROTATE mPropertyRotate=" + mPropertyRotate);
				break;
			case JPLAYER_MSG_FILE_OPEN:
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_FILE_OPEN. para1=" + para1 + " para2=" + para2);
				mListenerInfo.onInfoSafeCall(INFO_FILE_OPEN, INFO_EXTRA_EMPTY);
				break;
			case JPLAYER_MSG_RECORD_SUCCUSS:
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_RECORD_SUCCUSS playerId=" + playerId);
				if (mOnRecordListener != null) {
					mOnRecordListener.onRecordSuccess();
				}
				break;
			// HEVC failure: report it, then on the handler thread close session stats, stop
			// rendering and stop; 2500 ms later mark an internal restart and reschedule through
			// resumePlay. The flags let setSurface accept a surface while stopped and make
			// checkIfStartNativeEngine call start() itself.
			case JPLAYER_MSG_FAILED_HEVCPLAYBACK:
				PlayerLogger.e(TAG, mObjTag, "JPLAYER_MSG_FAILED_HEVCPLAYBACK");
				if ((mIsHevc == 1)) {
					mListenerInfo.onInfoSafeCall(INFO_PLAY_H265, INFO_EXTRA_H265_PLAY_FAILED);
				}

				if (mEventHandler != null) {
					postMsg(new Runnable() {
						@Override
						public void run() {
							PlayerLogger.i(TAG, mObjTag, "stop play h265");
							statsSessionStop(
									mSessionId,
									false,
									mHwDecode,
									mMediaInfoMap,
									mStatsMap,
									mAverageBitrate,
									mAverageFps);
							// mCurrentDisplay may be null when no display was set.
							if (mCurrentDisplay != null) {
								mCurrentDisplay.stopRender();
							}
							try {
								stop(0);
							} catch (IllegalStateException e) {
								Logger.e(TAG, e.getMessage());
							}
						}
					});
					postDelayedMsg(new Runnable() {
						@Override
						public void run() {
							synchronized (QHVCPlayer.this) {
								mPreStartStatus.isNeedStartNativeEngine = true;
								mPreStartStatus.isAlreadySetSurface = false;
								mPreStartStatus.isInternalReStart = true;

							}
							resumePlay();
						}
					}, 2500);
				}
				break;
			// Hardware decoding failed: report stat 403 with the encoded URL, HEVC flag, codec and
			// decoder name, and mark that codec as failed for the process so later players decode
			// it in software. Then restart in software on the handler thread from the current
			// position.
			case JPLAYER_MSG_HW_DECODER_IS_NOT_SUPPORT:
				PlayerLogger.e(TAG, mObjTag,
						"JPLAYER_MSG_HW_DECODER_IS_NOT_SUPPORT"
								+ " playerId=" + playerId
								+ " para1=" + para1
								+ " para2=" + para2);

				String encoderUrl = "";
				try {
					encoderUrl = URLEncoder.encode(mPlayUrl, "utf-8");
				} catch (UnsupportedEncodingException e) {
					encoderUrl = "";
					PlayerLogger.e(TAG, e.getMessage());
				}
				if (!TextUtils.isEmpty(encoderUrl) && !TextUtils.isEmpty(mChannelId)) {
					String codecId = "";
					String hwDecoder = "";
					Map<String, Object> mapInfo = getMediaInformation();
					String videoFormat = (String) mapInfo.get("video_format");
					if (videoFormat != null && videoFormat instanceof String) {
						codecId = videoFormat;
					}
					hwDecoder = getHwDecoderName();

					String fetchParams = "b_url=" + encoderUrl + "&b_ishevc=" + mIsHevc + "&codec=" + codecId;
					if (!TextUtils.isEmpty(hwDecoder)) {
						fetchParams = fetchParams + "&hwdecoder=" + hwDecoder;
					}
					Stats.notifyCommonStat(mSessionId, "hwdecodefail", 403, (int) para2, fetchParams);

					// Codec strings match VIDEO_FORMAT_H264 and VIDEO_FORMAT_H265.
					if (TextUtils.equals(codecId, "h264")) {
						m264HwDecodeFailed = true;
					} else if (TextUtils.equals(codecId, "hevc")) {
						m265HwDecodeFailed = true;
					}
				}

				postMsg(new Runnable() {
					@Override
					public void run() {
						PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_HW_DECODER_IS_NOT_SUPPORT stop");
						// Read before stop() clears the id, so the restart resumes at the same
						// place.
						int seekValue = getCurrentPosition();
						statsSessionStop(
								mSessionId,
								false,
								mHwDecode,
								mMediaInfoMap,
								mStatsMap,
								mAverageBitrate,
								mAverageFps);
						try {
							try {
								stop(0);
							} catch (IllegalStateException e) {
								Logger.e(TAG, e.getMessage());
							}
							setDecoderMode(LIVECLOUD_SOFT_DECODE_MODE); //change to soft decode.
							PlayerLogger.i(TAG, mObjTag,
									"QHVCPlayer setDecoderMode(LIVECLOUD_SOFT_DECODE_MODE) seekValue = " + seekValue);
							if (mInBackground) {
								try {
									disableRender(true);
								} catch (IllegalStateException e) {
									Logger.e(TAG, e.getMessage());
								}
								PlayerLogger.i(TAG, mObjTag, "QHVCPlayer setInBackground(true)");
							}

							// replay() opens at mSeekTo, so the software restart resumes at the
							// saved position.
							mSeekTo = seekValue;

							mSessionId = mSessionIdInitValue + "__hw_failed";
							statsSessionStart(mSessionId);

							// Marks an internal restart so setSurface works while stopped and the
							// query-surface loop below ends in start().
							synchronized (QHVCPlayer.this) {
								mPreStartStatus.isNeedStartNativeEngine = true;
								mPreStartStatus.isAlreadySetSurface = false;
								mPreStartStatus.isInternalReStart = true;
							}

							PlayerLogger.i(TAG,
									mObjTag,
									"QHVCPlayer JPLAYER_MSG_HW_DECODER_IS_NOT_SUPPORT ----> query surface ---> restart");
							sendMsg(MSG_PLAYER_CHECK_IF_TRIGGER_QUERY_SURFACE);

						} catch (IllegalStateException e) {
							Logger.e(TAG, e.getMessage());
						}
					}
				});
				break;
			case JPLAYER_MSG_VIDEO_SIZE_CHANGE:
				int w = (int) para1;
				int h = (int) para2;
				try {
					// The view's ratio is set only when callbacks run on the main looper; e.g.
					// 1280x720 gives 1.778.
					if (mEventHandler != null && mEventHandler.getLooper() == Looper.getMainLooper()) {
						if (mCurrentDisplay != null && mCurrentDisplay instanceof QHVCTextureView) {
							QHVCTextureView view = (QHVCTextureView) mCurrentDisplay;
							float ratio = (float) w / (float) h;
							view.setVideoRatio(ratio);
						}
					}
				} catch (Exception e) {

				}
				mListenerInfo.onVideoSizeChangedSafeCall(w, h);
				break;

			default:
				PlayerLogger.d(TAG, mObjTag, "JPLAYER_MSG_OTHER playerId=" + playerId
						+ " command=" + command + " para1=" + para1
						+ " para2=" + para2 + " user=" + user);
				break;
		}

	}

	/**
	 * Restarts after an HEVC failure under a new session id with the __hevc_failed suffix;
	 * rescheduling only happens when the failed stream was HEVC.
	 */
	private void resumePlay() {
		PlayerLogger.i(TAG, mObjTag, "resume play h264 mIsHevc=" +
				mIsHevc);

		mSessionId = mSessionIdInitValue + "__hevc_failed";
		statsSessionStart(mSessionId);

		firstSetDisplay = true;
		mFirstFrame = false;

		mFailedHevcplayback = true;

		if (mIsHevc == 1) {
			doPrepare(1);
		}
	}

	/**
	 * Status updates drive buffering events: user 1 starts an episode and later ones report
	 * progress para1*100/para2 capped at 100 (e.g. 30 of 120 gives 25); user 0 ends it and, after
	 * a seek, fires seek complete.
	 */
	private void replayStatusUpdate(long para1, long para2, int user) {
		if (user == 1 && mBufferingUpdate) {
			int progress = 0;
			if (para2 > 0 && para1 > 0) {
				progress = (int) ((para1 * 100) / para2);
			}
			if (progress > 100) {
				progress = 100;
			}
			PlayerLogger.v(TAG, mObjTag, "buffering event. progress: " + progress);
			internalBufferingEventProgress(progress);
		} else if (user == 1) {
			mBufferingUpdate = true;
			PlayerLogger.i(TAG, mObjTag, "buffering event. START");
			if (mPlayMonitor != null) {
				mPlayMonitor.stat(QHVCPlayMonitor.STAT_PLAYER_BUFFERING, 0, 0, null);
			}
			internalBufferingEventStart();
		}
		if (user == 0) {
			if (mBufferingUpdate) {
				mBufferingUpdate = false;
				PlayerLogger.i(TAG, mObjTag, "buffering event. STOP");
				if (mPlayMonitor != null) {
					mPlayMonitor.stat(QHVCPlayMonitor.STAT_PLAYER_BUFFERING, 1, 0, null);
				}
				internalBufferingEventStop();
				if (mIsSeek) {
					mIsSeek = false;
					mListenerInfo.onSeekCompleteSafeCall();
				}
			}
		}
	}

	/**
	 * Posted by internalBufferingEventStart when a delay is configured and removed if buffering
	 * ends first. E.g. with 500 ms, a 300 ms stall gives no callbacks, while a 900 ms stall gives
	 * start at 500 ms and stop at 900 ms.
	 */
	private Runnable delayBufferingEventStartRunable = new Runnable() {
		@Override
		public void run() {
			PlayerLogger.i(TAG, mObjTag, "buffering start event. notify delay: " + bufferingEventNotifyDelayMS);
			isBufferingEventNotify = true;
			mListenerInfo.onBufferingEventStartSafeCall();
		}
	};

	private void internalBufferingEventStart() {
		if (bufferingEventNotifyDelayMS > 0) {
			postDelayedMsg(delayBufferingEventStartRunable, bufferingEventNotifyDelayMS);
		} else {
			mListenerInfo.onBufferingEventStartSafeCall();
		}
	}

    /**
     * Filled field by field from the network module's task info by NetHelper.getP2pTaskInfo;
     * speeds and sizes are passed on as received.
     */
    public class P2pTaskInfo {
        public long downSpeed;
        public long p2pDownSpeed;
        public long cdnDownSpeed;
        public long p2pDownSize;
        public long cdnDownSize;
        public long cachedSize;
        public long totalSize;
        public boolean cacheFinish;

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("TaskInfo{");
            buffer.append("downSpeed=");
            buffer.append(this.downSpeed);
            buffer.append(", p2pDownSpeed=");
            buffer.append(this.p2pDownSpeed);
            buffer.append(", cdnDownSpeed=");
            buffer.append(this.cdnDownSpeed);
            buffer.append(", p2pDownSize=");
            buffer.append(this.p2pDownSize);
            buffer.append(", cdnDownSize=");
            buffer.append(this.cdnDownSize);
            buffer.append(", cachedSize=");
            buffer.append(this.cachedSize);
            buffer.append(", totalSize=");
            buffer.append(this.totalSize);
            buffer.append(", cacheFinish=");
            buffer.append(this.cacheFinish);
            buffer.append('}');
            return buffer.toString();
        }
    }

    /**
     * With a delay, stop is reported only if start was, and a start still pending is cancelled.
     */
    private void internalBufferingEventStop() {
        if (this.bufferingEventNotifyDelayMS > 0) {
            if (this.isBufferingEventNotify) {
                this.mListenerInfo.onBufferingEventStopSafeCall();
            }
            this.isBufferingEventNotify = false;
            removeHandlerCallback(this.delayBufferingEventStartRunable);
        } else {
            this.mListenerInfo.onBufferingEventStopSafeCall();
        }
    }

    private void internalBufferingEventProgress(int progress) {
        if (this.bufferingEventNotifyDelayMS > 0) {
            if (this.isBufferingEventNotify) {
                this.mListenerInfo.onBufferingEventProgressSafeCall(progress);
            }
        } else {
            this.mListenerInfo.onBufferingEventProgressSafeCall(progress);
        }
    }

    /**
     * While playing, keeps fps and bitrate as fallbacks for the session and live stats and
     * forwards all values to the net stats listener.
     */
    @Override
    public void onUpdateStatus(long playerId, int vbps, int abps, int vfps, int afps, int fps, int bitrate, int param1, int param2, int user) {
        if (this.mCurrentState == STATE_PLAYING) {
            PlayerLogger.i("QHVCPlayer", this.mObjTag, "onUpdateStatus. NativePlayerId=" + playerId + " vbps=" + vbps + " abps=" + abps + " vfps=" + vfps + " afps=" + afps + " fps=" + fps + " bitrate=" + bitrate + " param1=" + param1 + " param2=" + param2 + " ex=" + user);
            this.mAverageFps = fps;
            this.mAverageBitrate = bitrate;
            this.mListenerInfo.onPlayerNetStatsSafeCall(vbps, abps, vfps, afps, fps, bitrate, param1, param2, user);
        }
    }

    /**
     * For live play, logs the state unless the settings set gp_play_state_upload to 0.
     */
    @Override
    public void onUpdateGPPlayState(long playerId, long nt, long vt, long at) {
        if (isLive()) {
            if (this.mPlayerSettings == null || this.mPlayerSettings.getGp_play_state_upload() != 0) {
                PlayerLogger.d("QHVCPlayer", this.mObjTag, "onUpdateGPPlayerState nt = " + nt + ", bvt = " + vt + ", bat = " + at);
            }
        }
    }

    /**
     * Type 1 signals an AAC frame in the shared buffer; it goes to the PCM listener and, while a
     * hardware recording runs, to the recorder with the current audio format.
     */
    @Override
    public void onMessage(long playerId, int id, int type, int flags, int size, long data, long time) {
        if (1 == type && this.mAACByteBuffer != null) {
            this.mListenerInfo.onAudioFrameDataSafeCall(id, flags, size, this.mAACByteBuffer, time);
            if (this.mAudioInfo == null) {
                this.mAudioInfo = new AudioInfo();
            }
            try {
                if (this.mPlayerControl != null) {
                    this.mPlayerControl.getAudioInfo(playerId, this.mAudioInfo);
                }
                if (this.mRecorderSDK != null) {
                    this.mRecorderSDK.writeAudioData(this.mAACByteBuffer, size, time, this.mAudioInfo.getChannel(), this.mAudioInfo.getBitsPerSample(), this.mAudioInfo.getSampleRate());
                }
            } catch (Exception e) {
                PlayerLogger.d("QHVCPlayer", this.mObjTag, "audio aac data callback. e = " + e.getMessage());
            }
        }
    }

    @Override
    public void onUserDefineData(long playerId, byte[] data, int len) {
        PlayerLogger.d("QHVCPlayer", this.mObjTag, "onUserDefineData playerId=" + playerId + " length=" + len);
        this.mListenerInfo.onUserDefinedDataSafeCall(data);
    }

    /**
     * Without a packet listener the packet data is returned unchanged.
     */
    @Override
    public long onPacketCallBack(long handle, long packet, long data) {
        return (this.mListenerInfo == null || this.mListenerInfo.onPacketListener == null) ? data : this.mListenerInfo.onPacketListener.onPacket(getHandle(), packet, data);
    }

    @Override
    public void onSeiMeta(long playerId, long type, String seiMeta, int user) {
        PlayerLogger.d("QHVCPlayer", this.mObjTag, "onSeiMeta type=" + type + " data=" + seiMeta);
        if (this.mListenerInfo != null && this.mListenerInfo.onSeiMetaListener != null) {
            this.mListenerInfo.onSeiMetaListener.onSeiMeta(getHandle(), type, seiMeta);
        }
    }

    @Override
    public void onCustomizeSeiMeta(long playerId, byte[] uuid, byte[] data) {
        PlayerLogger.d("QHVCPlayer", this.mObjTag, "onCustomizeSeiMeta playerId=" + playerId + " uuid_len=" + (uuid != null ? uuid.length : 0) + " data_len=" + (data != null ? data.length : 0));
        this.mListenerInfo.onCustomizeSeiMetaSafeCall(uuid, data);
    }

    @Override
    public void setOnProgressChangeListener(IQHVCPlayer.onProgressChangeListener onProgressChangeListener) {
        this.mListenerInfo.onProgressChangeListener = onProgressChangeListener;
    }

    private int getAudioInfo(AudioInfo info) {
        this.mPlayerLock.lock();
        try {
            if (this.mPlayerControl == null || this.mPlayerId == 0) {
                return -1;
            }
            return this.mPlayerControl.getAudioInfo(this.mPlayerId, info);
        } finally {
            this.mPlayerLock.unlock();
        }
    }

    @Override
    public int setVolume(float volume) {
        PlayerLogger.i("QHVCPlayer", this.mObjTag, "[setVolume] volume = " + volume);
        this.mPlayerLock.lock();
        try {
            if (this.mPlayerId == 0 || this.mPlayerControl == null) {
                PlayerLogger.w("QHVCPlayer", this.mObjTag, "[setVolume] play not init.");
                return ERROR_STATE_INVALID;
            }
            this.mPlayerControl.setVolume(volume);
            return ERROR_OK;
        } finally {
            this.mPlayerLock.unlock();
        }
    }

    @Override
    public float getVolume() {
        this.mPlayerLock.lock();
        try {
            if (this.mPlayerId == 0 || this.mPlayerControl == null) {
                return -1.0f;
            }
            return this.mPlayerControl.getVolume();
        } finally {
            this.mPlayerLock.unlock();
        }
    }

    /**
     * audio maps to 0, video to 1, anything else to 2.
     */
    private int cStreamType() {
        if (this.mStreamType.equals("audio")) {
            return 0;
        }
        if (this.mStreamType.equals("video")) {
            return 1;
        }
        return 2;
    }

    private void setAppContext(Context context) {
        PlayerControl.setAppContext(context);
    }

    /**
     * Chooses the flag for setUseQy265dec: 0 unless the caller asks for it, settings enable it and
     * the codec reports support; an unsupported device starts a download and install and uses 0
     * this time.
     */
    private void setUseQy265dec(PlayerControl playerControl, long playerId, boolean userUseQy265dec) {
        if (playerId != 0 && playerControl != null) {
            int flags = 0;
            if (userUseQy265dec) {
                if (this.mPlayerSettings != null) {
                    flags = this.mPlayerSettings.getUse_qy265dec();
                }
                if (flags != 0) {
                    flags = QHVCQyCodec.supportQy265dec(this.mContext) ? 1 : 0;
                    if (0 == flags) {
                        QHVCQyCodec.downloadAndInstall(this.mContext);
                    }
                }
            }
            PlayerLogger.i("QHVCPlayer", this.mObjTag, "setUseQy265dec playerId: " + playerId + " flags: " + flags);
            this.mPlayerLock.lock();
            try {
                if (!(playerId == 0 || playerControl == null)) {
                    this.mPlayerControl.setUseQy265dec(playerId, flags);
                }
            } finally {
                this.mPlayerLock.unlock();
            }
        }
    }

    private int getUseQy265dec() {
        this.mPlayerLock.lock();
        try {
            if (this.mPlayerId == 0 || this.mPlayerControl == null) {
                return -1;
            }
            return this.mPlayerControl.getUseQy265dec(this.mPlayerId);
        } finally {
            this.mPlayerLock.unlock();
        }
    }

    /**
     * Same choice for the Lent265 decoder. The library path is set once per process: the install
     * path when the library ships in the APK, else the plugin directory plus lenthevcdec.
     */
    private void setUseLent265dec(PlayerControl playerControl, long playerId, boolean userUseLent265dec) {
        if (playerId != 0 && playerControl != null) {
            int flags = 0;
            if (userUseLent265dec) {
                if (this.mPlayerSettings != null) {
                    flags = this.mPlayerSettings.getUse_lent265decode();
                }
                if (flags != 0) {
                    flags = QHVCLentCodec.supportLent265dec(this.mContext) ? 1 : 0;
                    if (0 == flags) {
                        QHVCLentCodec.downloadAndInstall(this.mContext);
                    }
                }
            }
            PlayerLogger.i("QHVCPlayer", this.mObjTag, "setUseLent265dec playerId: " + playerId + " flags: " + flags);
            this.mPlayerLock.lock();
            try {
                if (!(playerId == 0 || playerControl == null || flags != 1)) {
                    // The decoder library path is set only once per process
                    if (!mIsSetLent265SoPath) {
                        if (QHVCLentCodec.isLentSoInApk(this.mContext)) {
                            String lent265SoPath = QHVCLentCodec.getLentSoInstallPath(this.mContext);
                            if (!TextUtils.isEmpty(lent265SoPath)) {
                                this.mPlayerControl.setUseLent265SoPath(playerId, lent265SoPath);
                                mIsSetLent265SoPath = true;
                            }
                        } else {
                            this.mPlayerControl.setUseLent265SoPath(playerId, QHVCLentCodec.getPluginDir() + "lenthevcdec" + File.separator);
                            mIsSetLent265SoPath = true;
                        }
                    }
                    this.mPlayerControl.setUseLent265dec(playerId, flags);
                }
            } finally {
                this.mPlayerLock.unlock();
            }
        }
    }

    private int getUseLent265dec() {
        this.mPlayerLock.lock();
        try {
            if (this.mPlayerId == 0 || this.mPlayerControl == null) {
                return -1;
            }
            return this.mPlayerControl.getUseLent265dec(this.mPlayerId);
        } finally {
            this.mPlayerLock.unlock();
        }
    }

    /**
     * Builds a fresh map: native media details only when a native player exists, the real play URL
     * always, and P2P task figures for on-demand when available, so callers must handle missing
     * keys.
     */
    @Override
    public Map<String, Object> getMediaInformation() {
        Map<String, Object> info = new HashMap<>();
        MediaInformation mediaInformation = new MediaInformation();
        boolean usePlayerInfo = false;
        this.mPlayerLock.lock();
        try {
            if (!(this.mPlayerControl == null || this.mPlayerId == 0)) {
                this.mPlayerControl.getMediaInformation(this.mPlayerId, mediaInformation);
                usePlayerInfo = true;
            }
        } finally {
            this.mPlayerLock.unlock();
        }
        if (usePlayerInfo) {
            info.put("video_duration", Integer.valueOf(getDuration()));
            info.put("video_width", Integer.valueOf(mediaInformation.getVideoWidth()));
            info.put("video_height", Integer.valueOf(mediaInformation.getVideoHeight()));
            info.put("video_fps", Float.valueOf(mediaInformation.getVideoFps()));
            info.put("video_format", mediaInformation.getVideoDecodeName());
            info.put("video_decode_pix_format", mediaInformation.getVideoDecodePixFmt());
            info.put("audio_format", mediaInformation.getAudioDecodeName());
            info.put("audio_channel", Integer.valueOf(mediaInformation.getAudioChannel()));
            info.put("audio_sample_rate", Integer.valueOf(mediaInformation.getAudioSampleRate()));
            info.put("bitrate", mediaInformation.getBitrate());
            info.put("audio_bitrate", mediaInformation.getAudioBitrate());
        }
        info.put("real_play_url", this.mPlayUrl);
        if (this.mNetHelper != null && this.mPlayType == PLAYTYPE_VOD) {
            P2pTaskInfo p2pTaskInfo = new P2pTaskInfo();
            if (this.mNetHelper.getP2pTaskInfo(this.mSn, p2pTaskInfo) == 0) {
                info.put("p2ptask_download_speed", Long.valueOf(p2pTaskInfo.downSpeed));
                info.put("p2ptask_p2p_download_speed", Long.valueOf(p2pTaskInfo.p2pDownSpeed));
                info.put("p2ptask_cdn_download_speed", Long.valueOf(p2pTaskInfo.cdnDownSpeed));
                info.put("p2ptask_p2p_download_size", Long.valueOf(p2pTaskInfo.p2pDownSize));
                info.put("p2ptask_cnd_download_size", Long.valueOf(p2pTaskInfo.cdnDownSize));
                info.put("p2ptask_cache_size", Long.valueOf(p2pTaskInfo.cachedSize));
                info.put("p2ptask_total_size", Long.valueOf(p2pTaskInfo.totalSize));
                info.put("p2ptask_cache_finish", Boolean.valueOf(p2pTaskInfo.cacheFinish));
            }
        }
        return info;
    }

    @Override
    public int getRenderMode() {
        return this.mRenderMode;
    }

    @Override
    public void setSurfaceRenderListener(IQHVCPlayerAdvanced.SurfaceRenderListener listener) {
        this.mSurfaceRenderListener = listener;
    }

    /**
     * Hands the surface to the native layer with the current id, which is 0 before the open; a
     * non-null surface then re-checks whether the engine can start.
     */
    private void setSurfaceSync(String from, long nativeId, Surface surface) {
        this.mPlayerLock.lock();
        try {
            JPlayer.setSurface(from, nativeId, surface);
        } finally {
            this.mPlayerLock.unlock();
        }
        if (surface != null) {
            checkIfStartNativeEngine("setSurfaceSync");
        }
    }

    /**
     * Main surface entry, synchronized with stop() and useSwapSurface. In swap mode (smart
     * decoding, filters, a render listener or an earlier switch) the native player renders into an
     * EGL surface that draws onto st; otherwise st is wrapped directly in a Surface, and null
     * detaches. Calls are ignored while stopped unless an internal restart is pending, and after
     * release().
     */
    @Override
    public synchronized void setSurface(final String from, SurfaceTexture st) {
        PlayerLogger.d("QHVCPlayer", this.mObjTag, "QHVCPlayer synchronized void setSurface from = " + from + " texture = " + st);
        if (this.mCurrentState != STATE_STOP || this.mPreStartStatus.isInternalReStart) {
            PlayerLogger.i("QHVCPlayer", this.mObjTag, "QHVCPlayer check swap surface this=" + this + " getDecoderMode()=" + getDecoderMode() + " mUseSwapSurface=" + this.mUseSwapSurface + " isUseFilter()=" + isUseFilter() + " mSurfaceRenderListener=" + this.mSurfaceRenderListener);
            if (this.mReleasePlayer) {
                PlayerLogger.i("QHVCPlayer", this.mObjTag, "QHVCPlayer setSurface return mReleasePlayer == true");
                return;
            } else if (this.mSurfaceTextureCheck != st || st != null) {
                if (st != null) {
                    this.mPreStartStatus.isAlreadySetSurface = true;
                    removeHandlerMsg(MSG_PLAYER_CHECK_IF_TRIGGER_QUERY_SURFACE);
                }
                this.mSurfaceTextureCheck = st;
                // Decoder mode 11, filters or a render listener need rendering through an intermediate EGL surface
                if (getDecoderMode() == LIVECLOUD_SMART_DECODE_MODE || this.mUseSwapSurface || isUseFilter() || this.mSurfaceRenderListener != null) {
                    this.mUseSwapSurface = true;
                    if (st != null) {
                        this.mSurfaceTextCache = st;
                        // The EGL surface already gave the player its Surface; rebind it.
                        if (this.mSurfaceRead != null) {
                            setSurfaceSync(from, this.mPlayerId, this.mSurfaceRead);
                        } else if (this.mSurfaceTextureEGLSurface == null) {
                            this.mSurfaceTextureEGLSurface = new SurfaceTextureEGLSurface();
                            this.mSurfaceTextureEGLSurface.init(new SurfaceTextureEGLSurface.SurfaceTextureListener() {

                                // Runs when the EGL surface creates its texture: that texture
                                // becomes the player's Surface.
                                @Override
                                public void onSurfaceTextureCreated(SurfaceTexture surface) {
                                    QHVCPlayer.this.mSurfaceRead = new Surface(surface);
                                    QHVCPlayer.this.setSurfaceSync(from, QHVCPlayer.this.mPlayerId, QHVCPlayer.this.mSurfaceRead);
                                    PlayerLogger.d("QHVCPlayer", QHVCPlayer.this.mObjTag, "QHVCPlayer onSurfaceTextureCreated" + surface);
                                    if (QHVCPlayer.this.mSnapPausing.get()) {
                                        QHVCPlayer.this.mSnapPausing.set(false);
                                        try {
                                            QHVCPlayer.this.seekTo(QHVCPlayer.this.getCurrentPosition(), true);
                                        } catch (Throwable e) {
                                        }
                                    }
                                }

                                // When the EGL texture goes away, the player's Surface is
                                // released; with hardware decoding the native surface is left in
                                // place, software decoding detaches it.
                                @Override
                                public void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                                    if (QHVCPlayer.this.mSurfaceRead != null) {
                                        QHVCPlayer.this.mSurfaceRead.release();
                                        QHVCPlayer.this.mSurfaceRead = null;
                                        boolean isUseHwDecoder = false;
                                        QHVCPlayer.this.mPlayerLock.lock();
                                        try {
                                            if (QHVCPlayer.this.mPlayerControl != null && QHVCPlayer.this.mPlayerControl.getUseHwDecoder() == 1) {
                                                isUseHwDecoder = true;
                                            }
                                        } finally {
                                            QHVCPlayer.this.mPlayerLock.unlock();
                                        }
                                        if (!isUseHwDecoder) {
                                            QHVCPlayer.this.setSurfaceSync(from, QHVCPlayer.this.mPlayerId, null);
                                            PlayerLogger.d("QHVCPlayer", QHVCPlayer.this.mObjTag, "QHVCPlayer onSurfaceTextureDestroyed" + surfaceTexture);
                                        }
                                    }
                                }

                                @Override
                                public void onFirstFrameAvailable() {
                                    // Play start is reported from the first EGL frame unless the
                                    // switch into swap mode came from a snapshot.
                                    if (!QHVCPlayer.this.mSnapSwithSurface.get()) {
                                        PlayerLogger.d("QHVCPlayer", QHVCPlayer.this.mObjTag, "QHVCPlayer onFirstFrameAvailable");
                                        QHVCPlayer.this.postMsg(new Runnable() {

                                            @Override
                                            public void run() {
                                                QHVCPlayer.this.reportPlayStart();
                                                PlayerLogger.i("QHVCPlayer", QHVCPlayer.this.mObjTag, "first frame render time=" + (System.currentTimeMillis() - QHVCPlayer.this.mStatBeginTick) + ", url=" + QHVCPlayer.this.mPlayUrl);
                                                QHVCPlayer.this.sendMsg(MSG_PLAYER_INFO, INFO_DEVICE_RENDER_FIRST_FRAME, INFO_EXTRA_EMPTY);
                                            }
                                        });
                                    }
                                }
                            }, this.mSurfaceRenderListener);
                        }
                        // Retargets the EGL output onto st and reapplies viewport and filter
                        // values; the player keeps rendering into the same EGL texture.
                        if (this.mSurfaceTextureEGLSurface != null) {
                            this.mSurfaceTextureEGLSurface.setSurface(st);
                            this.mSurfaceTextureEGLSurface.setSurfaceViewport(this.mSurfaceX, this.mSurfaceY, this.mSurfaceWidth, this.mSurfaceHeight);
                            this.mSurfaceTextureEGLSurface.setFilterValues(this.mBrightnessValue, this.mContrastValue, this.mSaturationValue);
                            return;
                        }
                        return;
                    }
                    boolean isUseHwDecoder = false;
                    this.mPlayerLock.lock();
                    try {
                        if (!(this.mPlayerControl == null || this.mPlayerControl.getUseHwDecoder() != 1)) {
                            isUseHwDecoder = true;
                        }
                    } finally {
                        this.mPlayerLock.unlock();
                    }
                    if (!isUseHwDecoder) {
                        setSurfaceSync(from, this.mPlayerId, null);
                        PlayerLogger.d("QHVCPlayer", this.mObjTag, "QHVCPlayer setSurface null");
                    }
                    if (this.mSurfaceTextureEGLSurface != null) {
                        this.mSurfaceTextureEGLSurface.setSurface(null);
                    }
                } else {
                    PlayerLogger.i("QHVCPlayer", this.mObjTag, "QHVCPlayer not use swap surface");
                    if (st != null) {
                        // A new texture replaces the old Surface: detach it natively, release it,
                        // then build one for st.
                        if (st != this.mSurfaceTextCache) {
                            this.mSurfaceTextCache = st;
                            if (this.mSurfaceRead != null) {
                                setSurfaceSync("reset", this.mPlayerId, null);
                                this.mSurfaceRead.release();
                                this.mSurfaceRead = null;
                            }
                        }
                        if (this.mSurfaceRead == null) {
                            this.mSurfaceRead = new Surface(st);
                        }
                        setSurfaceSync(from, this.mPlayerId, this.mSurfaceRead);
                        return;
                    }
                    setSurfaceSync(from, this.mPlayerId, null);
                }
            } else {
                PlayerLogger.i("QHVCPlayer", this.mObjTag, "mSurfaceTextureCheck == texture && texture == null. return???");
            }
        } else {
            PlayerLogger.i("QHVCPlayer", this.mObjTag, "QHVCPlayer setSurface return mCurrentState == STATE_STOP");
        }
    }

    /**
     * Puts the instance into swap mode once: detaches the current surface and clears cached
     * textures so the next setSurface builds the EGL path. A runnable is held until the EGL
     * surface shows its first frame, or dropped when that frame already came.
     */
    private void useSwapSurface(String from, Runnable runnable){
        if (!mUseSwapSurface){
            setSurface(from, null);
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
        // runnables wait until the first frame is available (run in reportPlayStart)
        if ((mSurfaceTextureEGLSurface == null || !mSurfaceTextureEGLSurface.isFirstFrameAvailable()) && runnable != null){
            if (mUseSwapSurfaceRunnables == null){
                mUseSwapSurfaceRunnables = new ArrayList<>();
            }
            mUseSwapSurfaceRunnables.add(runnable);
        }
    }

    /**
     * Stored for later EGL surfaces and for getTransformMatrix, and applied at once when an EGL
     * surface exists. Returns 0.
     */
    @Override
    public int setSurfaceViewport(int x, int y, int width, int height) {
        synchronized (this) {
            mSurfaceX = x;
            mSurfaceY = y;
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            if (mSurfaceTextureEGLSurface != null) {
                mSurfaceTextureEGLSurface.setSurfaceViewport(mSurfaceX, mSurfaceY, mSurfaceWidth, mSurfaceHeight);
            }
        }
        return 0;
    }

    /**
     * Called from the native ready messages and the EGL first-frame callback; in swap mode it
     * waits for the EGL frame. It then records the real decoder, informs the app, keeps media info
     * for stats and starts periodic jobs: live stats every 60 s or on-demand adaptive checks, plus
     * A/V sync monitoring. Queued swap-mode runnables run in either case.
     */
    private void reportPlayStart(){
        if (mSurfaceTextureEGLSurface != null
                && !mSurfaceTextureEGLSurface.isFirstFrameAvailable()) {
            PlayerLogger.i("QHVCPlayer", mObjTag, "QHVCPlayer reportPlayStart wait");
        } else {
            mPlayerLock.lock();
            try {
                if (mPlayerControl != null) {
                    if (mPlayerControl.getUseHwDecoder() == 1) {
                        mHwDecode = true;
                    } else {
                        mHwDecode = false;
                    }
                }
            } finally {
                mPlayerLock.unlock();
            }
            mListenerInfo.onInfoSafeCall(INFO_LIVE_PLAY_START, INFO_EXTRA_EMPTY);
            PlayerLogger.i("QHVCPlayer", mObjTag, "QHVCPlayer reportPlayStart mCallback.onInfo");
            mMediaInfoMap = getMediaInformation();
            if (!TextUtils.isEmpty(mSessionId)) {
                Object param2 = mMediaInfoMap.get("video_decode_pix_format");
                if (param2 != null && param2 instanceof String && !TextUtils.isEmpty((String) param2)) {
                    Stats.notifyCommonStat(mSessionId, "video_format", 412, 0, "vdec_pix_fmt=" + (String) param2);
                }
            }
            if (this.isLive()) {
                removeHandlerMsg(MSG_STATS_LIVE);
                sendMsgDelayed(MSG_STATS_LIVE, STATS_LIVE_DELAY);
            } else if (this.isVod() && isResolutionAdapt) {
                // 就收到视频帧后再检测机型性能
                int switch_buffering_first = 0;
                if (mPlayerSettings != null) {
                    switch_buffering_first = mPlayerSettings.getSwitch_buffering_first();
                }
                PlayerLogger.i("QHVCPlayer", mObjTag, "QHVCPlayer send msg for first screen switch resolution check. switch_buffering_first = " + switch_buffering_first);
                // With switch_buffering_first set, the first-screen check runs after that delay
                // and the regular check 3500 ms later; e.g. 1000 gives 1000 ms and 4500 ms.
                if (switch_buffering_first != 0) {
                    sendMsgDelayed(MSG_PLAYER_FIRST_SCREEN_SWITCH_RESOLUTION_CHECK, switch_buffering_first);
                    sendMsgDelayed(MSG_PLAYER_AUTO_SWITCH_RESOLUTION_CHECK,
                            switch_buffering_first + AUTO_SWITCH_CHECK_DELAY);
                } else {
                    sendMsgDelayed(MSG_PLAYER_AUTO_SWITCH_RESOLUTION_CHECK, AUTO_SWITCH_CHECK_DELAY);
                }
            }
            sendMsg(MSG_PLAYER_MONITOR_AV_SYNC);
        }

        if (mUseSwapSurfaceRunnables != null) {
            for (Runnable runnable : mUseSwapSurfaceRunnables){
                runnable.run();
            }
            mUseSwapSurfaceRunnables.clear();
        }
    }

    /**
     * Reaches the optional network module through reflection: a missing class or method leaves its
     * Method null, and the matching wrapper returns a neutral value.
     */
    private class NetHelper {
        private Method mGetFileAvailedSizeMethod;
        private String mRid;
        private String mUrl;

        private Method mCancelP2pTaskMethod;

        private Method mGetP2pVendorByUrlMethod;

        private Method mGetP2pTaskInfo;

        public NetHelper() {
            try {
                Class<?> netClazz = Class.forName("com.qihoo.videocloud.api.QHVCNet");
                mGetFileAvailedSizeMethod = netClazz.getMethod("getFileAvailedSize",
                        String.class, String.class, int.class, int.class);
                mCancelP2pTaskMethod = netClazz.getMethod("cancelP2pTask", String.class);
                mGetP2pVendorByUrlMethod = netClazz.getMethod("getP2pVendorByUrl", String.class);
                Class<?> TaskInfolazz = Class.forName("com.qihoo.videocloud.p2p.TaskInfo");
                mGetP2pTaskInfo = netClazz.getMethod("getP2pTaskInfo", String.class, TaskInfolazz);
            } catch (Throwable ignored) {
                PlayerLogger.w("QHVCPlayer", mObjTag, "3ex: " + ignored.getMessage());
            }
        }

        public void setDataSource(String rid, String url) {
            this.mRid = rid;
            this.mUrl = url;
        }

        /**
         * Cache from the local server for the current rid and URL, falling back to the native
         * player when that yields 0 or less.
         */
        public long getCacheDuration() {
            long duration = -1;
            if (mGetFileAvailedSizeMethod != null && !TextUtils.isEmpty(mRid) && !TextUtils.isEmpty((mUrl))) {
                try {
                    duration = (Integer) mGetFileAvailedSizeMethod.invoke(null, mRid, mUrl,
                            QHVCPlayer.this.getCurrentPosition(), QHVCPlayer.this.getDuration());
                    PlayerLogger.v("QHVCPlayer", mObjTag, "cache duration localserver: " + duration);
                } catch (Exception ignored) {
                }
            }
            mPlayerLock.lock();
            try {
                if (duration <= 0 && mPlayerControl != null) {
                    duration = mPlayerControl.getCacheDuration();
                    PlayerLogger.v("QHVCPlayer", mObjTag, "cache duration: " + duration);
                }
            } finally {
                mPlayerLock.unlock();
            }
            return duration;
        }

        public void cancelP2pTask(String url) {
            if (mCancelP2pTaskMethod != null && !TextUtils.isEmpty(url)) {
                try {
                    mCancelP2pTaskMethod.invoke(null, url);
                    PlayerLogger.d("QHVCPlayer", mObjTag, "cancel p2p task: " + url);
                } catch (Exception ignored) {

                }
            }
        }

        public String getP2pVendorByUrl(String url) {
            String vendor = "";
            if (mGetP2pVendorByUrlMethod != null && !TextUtils.isEmpty(url)) {
                try {
                    vendor = (String) mGetP2pVendorByUrlMethod.invoke(null, url);
                    PlayerLogger.v("QHVCPlayer", mObjTag, "get p2p vendor=" + vendor + " from url=" + url);
                } catch (Exception ignored) {

                }
            }
            return vendor;
        }

        // 0：success，-1：error
        public int getP2pTaskInfo(String url, final P2pTaskInfo p2pTaskInfo) {
            // Creates the module's TaskInfo, lets the module fill it, then copies public fields by
            // name; other fields are ignored. Returns the module's result, or -1 when unavailable
            // or on error.
            int ret = -1;
            if (mGetP2pTaskInfo != null) {
                try {
                    ClassLoader loader = NetHelper.class.getClassLoader();

                    Class interfazz = loader.loadClass("com.qihoo.videocloud.p2p.TaskInfo");
                    Object clazzInstance = interfazz.newInstance();
                    ret = (Integer) mGetP2pTaskInfo.invoke(null, url, clazzInstance);

                    if (ret == 0) {
                        Field[] fields = interfazz.getFields();
                        for (int i = 0; i < fields.length; i++) {
                            Field field = fields[i];
                            if ("downSpeed".compareTo(field.getName()) == 0) {
                                p2pTaskInfo.downSpeed = field.getLong(clazzInstance);
                            } else if ("p2pDownSpeed".compareTo(field.getName()) == 0) {
                                p2pTaskInfo.p2pDownSpeed = field.getLong(clazzInstance);
                            } else if ("cdnDownSpeed".compareTo(field.getName()) == 0) {
                                p2pTaskInfo.cdnDownSpeed = field.getLong(clazzInstance);
                            } else if ("p2pDownSize".compareTo(field.getName()) == 0) {
                                p2pTaskInfo.p2pDownSize = field.getLong(clazzInstance);
                            } else if ("cdnDownSize".compareTo(field.getName()) == 0) {
                                p2pTaskInfo.cdnDownSize = field.getLong(clazzInstance);
                            } else if ("cachedSize".compareTo(field.getName()) == 0) {
                                p2pTaskInfo.cachedSize = field.getLong(clazzInstance);
                            } else if ("totalSize".compareTo(field.getName()) == 0) {
                                p2pTaskInfo.totalSize = field.getLong(clazzInstance);
                            } else if ("cacheFinish".compareTo(field.getName()) == 0) {
                                p2pTaskInfo.cacheFinish = field.getBoolean(clazzInstance);

                            }
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    PlayerLogger.i("QHVCPlayer", mObjTag, "getTaskInfo error " + e.getMessage());
                }
            }
            return ret;
        }
    }

    /**
     * Hardware recording needs settings use_hw_record, a device allowed for H.264 hardware
     * encoding and API 19 or newer; in software decode mode the video must also be at least
     * 360x640 in either orientation (540x960 passes, 320x568 does not).
     */
    public boolean isUseHdRedord(int width, int height) {
        if (mPlayerSettings == null) {
            return false;
        }
        int blackListSupport = GPWebrtcSettings.getInstance().getEnableLiveHwEncodeH264();
        int use_hw_record = mPlayerSettings.getUse_hw_record();
        boolean sizeFit = ((width >= 360 && height >= 640) || (height >= 360 && width >= 640));
        PlayerLogger.i("QHVCPlayer", mObjTag,
                "use_hw_record=" + use_hw_record + " --blackListSupport: " + blackListSupport + "-- Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT + "--sizeFit:" + sizeFit + "--width:" + width + "--heigth:" + height);

        if (getDecoderMode() == LIVECLOUD_SMART_DECODE_MODE) {
            // 硬解模式下，放开硬编的尺寸限制
            return (use_hw_record != 0)
                    && (blackListSupport != 0)
                    && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    ;
        } else {
            return (use_hw_record != 0)
                    && (blackListSupport != 0)
                    && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    && sizeFit
                    ;
        }
    }

    /**
     * mov is recorded as mp4, and mp4 may use the hardware recorder. The old listener is dropped
     * first, so a failed call leaves none. A result of 0 marks recording, which blocks automatic
     * switching; a negative one counts rec_er.
     */
    @Override
    public int startRecorder(String filePath, String ext, RecordConfig config, OnRecordListener listener) {
        statsCount("rec");
        PlayerLogger.i("QHVCPlayer", mObjTag, "startRecorder filePath=" + filePath
                + " fmt: " + ext
                + " config: " + (config != null ? config.toString() : "")
        );

        if (TextUtils.equals(ext, "mov")) {
            ext = "mp4";
        }

        this.mOnRecordListener = null;

        if ("mp4".equals(ext)) {
            mUseHdRedord = isUseHdRedord(videoWidth, videoHeight);
            PlayerLogger.i("QHVCPlayer", mObjTag, "startRecorder（）---isUseHdRedord ：" + mUseHdRedord + "--getVideoWidth():" + videoWidth + "--getVideoHeight:" + videoHeight);
            PlayerLogger.i("QHVCPlayer", mObjTag, "ILiveCloudPlayer.RECORDER_FORMAT_MP4.equals(fmt):mUseHdRedord" + mUseHdRedord);
        } else {
            mUseHdRedord = false;
        }

        // Hardware recording needs frames routed through the EGL swap surface. This switch happens
        // before validation and is not undone if the call later fails. As for a snapshot, the
        // current texture is set again after the switch, so the display keeps its surface and the
        // EGL surface the record surface waits for exists.
        if (!mUseSwapSurface && mUseHdRedord){
            SurfaceTexture tmp = mSurfaceTextCache;
            useSwapSurface("recored", null);
            if (tmp != null) {
                setSurface("recored", tmp);
            }
        }

        int ret = -1;
        if (null != mPlayerControl && mPlayerId != 0 && !TextUtils.isEmpty(filePath) &&
                (TextUtils.equals(ext, "mov") ||
                        TextUtils.equals(ext, "gif") ||
                        TextUtils.equals(ext, "mp4"))) {
            // 保存传进来的OnRecordListener对象
            this.mOnRecordListener = listener;

            // Software path: the native player records directly.
            if (!mUseHdRedord) {
                mPlayerLock.lock();
                try {
                    if (null != mPlayerControl) {
                        ret = mPlayerControl.initRecorder(filePath, ext, config);
                        if (ret == 0) {
                            ret = mPlayerControl.startRecorder();
                        }
                    }
                } finally {
                    mPlayerLock.unlock();
                }
            } else {
                final File saveFile = new File(filePath);
                mRecorderSDK = QHVCRecorderSDK.getInstance();
                mRecorderSDK.setSurfaceTextureListener(new QHVCRecorderSDK.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureCreated(SurfaceTexture surfaceTexture) {
                        PlayerLogger.d("QHVCPlayer", mObjTag, "QHVCRecorderSDK onSurfaceTextureCreated");
                        // Polls every 50 ms until the EGL surface exists, then hands it the
                        // recorder's texture.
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
                        PlayerLogger.d("QHVCPlayer", mObjTag, "QHVCRecorderSDK onSurfaceTextureDestroyed ");
                    }

                    @Override
                    public void onFrameAvailable() {
                        PlayerLogger.d("QHVCPlayer", mObjTag, "QHVCRecorderSDK onFrameAvailable ");
                    }
                });
                mRecorderSDK.setRecordResultCallback(new QHVCRecorderSDK.RecordResultCallBack() {
                    @Override
                    public void onRecordSuccess() {
                        // A file under 10 KiB counts as a failure: it is deleted and reported as
                        // -1.
                        if (saveFile.exists() && saveFile.length() >= 10 * 1024) {
                            PlayerLogger.i("QHVCPlayer", mObjTag, "on record success. use hw record= " + mUseHdRedord);
                            if (mOnRecordListener != null) {
                                mOnRecordListener.onRecordSuccess();
                            }
                        } else {
                            PlayerLogger.i("QHVCPlayer", mObjTag, "on record success, but file is empty.");
                            saveFile.delete();
                            onRecordFailed(-1);
                        }
                    }

                    @Override
                    public void onRecordFailed(int errCode) {
                        PlayerLogger.i("QHVCPlayer", mObjTag, "on record failed. use hw record= " + mUseHdRedord + "，errCode：" + errCode);
                        if (mOnRecordListener != null) {
                            mOnRecordListener.onRecordFailed(errCode);
                        }
                    }
                });

                Map<String, Object> mapInfo = getMediaInformation();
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
                // Bitrate fallback is 800*1024 unless media info has a bitrate, which is
                // multiplied by 1024*8 (e.g. 250 gives 2048000), then doubled for HEVC.
                if (videoRecordConfig.getVideoBitrate() == 0) {// 计算bitrate
                    int bitRate = 800 * 1024;

                    if (mapInfo.containsKey("bitrate")) {
                        bitRate = (Integer) getMediaInformation().get("bitrate");
                        bitRate = bitRate * 1024 * 8;
                    }
                    //如果是h.265,则增加一倍bitrate
                    if (mapInfo.containsKey("video_format")) {
                        String videoFormat = (String) getMediaInformation().get("video_format");
                        if ("hevc".compareToIgnoreCase(videoFormat) == 0) {
                            bitRate = bitRate * 2;
                        }
                    }
                    videoRecordConfig.setVideoBitrate(bitRate);
                }

                // Defaults: key frame interval 2, the video's width and height, and the source
                // rotation.
                if (videoRecordConfig.getiFrameInterval() == 0) {
                    videoRecordConfig.setiFrameInterval(2);
                }
                if (videoRecordConfig.getWidth() == 0) {
                    videoRecordConfig.setWidth(videoWidth);
                }
                if (videoRecordConfig.getHeight() == 0) {
                    videoRecordConfig.setHeight(videoHeight);
                }
                videoRecordConfig.setOrientation(getPropertyRotate());

                mRecorderSDK.startRecord(mContext, saveFile.getParent() + "/", saveFile.getName(), videoRecordConfig);
                // Audio comes through the AAC path; onMessage writes it to the recorder.
                startRecordAAC();

                ret = 0;
            }

            if (ret == 0) {
                isRecording = true;
            }
        }
        if (ret < 0) {
            statsCount("rec_er");
        }
        return ret;
    }

    /**
     * Follows the path chosen by the last startRecorder: native stop for software, or recorder
     * stop, AAC stop and record surface removal for hardware.
     */
    @Override
    public int stopRecorder() {
        PlayerLogger.i("QHVCPlayer", mObjTag, "stopRecorder");
        if (!mUseHdRedord) {
            mPlayerLock.lock();
            try {
                int ret = -1;
                if (null != mPlayerControl && mPlayerId != 0) {
                    isRecording = false;
                    ret = mPlayerControl.stopRecorder();
                }
                if (ret < 0) {
                    statsCount("rec_er");
                }
                return ret;
            } finally {
                mPlayerLock.unlock();
            }
        } else {
            if (mRecorderSDK != null) {
                mPlayerLock.lock();
                mRecorderSDK.stopRecording();
                mRecorderSDK = null;
                mPlayerLock.unlock();
                stopRecordAAC();
            }
            if (mSurfaceTextureEGLSurface != null) {
                mSurfaceTextureEGLSurface.setRecordSurface(null);
            }
            isRecording = false;
            return 0;
        }
    }

    /**
     * Live only. A listener with a positive period starts polling the volume at once and then
     * every period ms; anything else stops the loop.
     */
    @Override
    public int setOnAudioVolumeListener(OnAudioVolumeListener listener, long period) {
        PlayerLogger.i("QHVCPlayer", mObjTag, "setOnAudioVolumeListener listener=" + listener + " period=" + period);
        if (!isLive()) {
            PlayerLogger.w("QHVCPlayer", mObjTag, "only support live!");
            return ERROR_STATE_INVALID;
        }
        mHandlerLock.lock();
        try {
            if (listener != null && period > 0) {
                mListenerInfo.onAudioVolumeListener = listener;
                mListenerInfo.onAudioVolumePeriod = period;
                removeHandlerMsg(MSG_PLAYER_AUDIO_VOLUME_HEIGHT);
                sendMsg(MSG_PLAYER_AUDIO_VOLUME_HEIGHT);
            } else {
                mListenerInfo.onAudioVolumeListener = null;
                mListenerInfo.onAudioVolumePeriod = 0;
                removeHandlerMsg(MSG_PLAYER_AUDIO_VOLUME_HEIGHT);
            }
        } finally {
            mHandlerLock.unlock();
        }
        return ERROR_OK;
    }

    @Override
    public void setOnPacketListener(OnPacketListener listener) {
        mListenerInfo.onPacketListener = listener;
    }

    @Override
    public void setOnSeiMetaListener(OnSeiMetaListener listener) {
        mListenerInfo.onSeiMetaListener = listener;
    }

    @Override
    public void setOnCustomizeSeiMetaListener(OnCustomizeSeiMetaListener listener) {
        mListenerInfo.onCustomizeSeiMetaListener = listener;
    }

    /**
     * Equal to MSG_PLAYER_AUTO_SWITCH_RESOLUTION_CHECK (109) and MSG_PLAYER_SWITCH_DO (110):
     * removing 109 cancels pending automatic checks, and a 110 posted by switchResolutionStart
     * runs switchResolutionDo.
     */
    private static final int EVENT_SWITCH_RESOLUTION = 109;
    private static final int EVENT_SWITCH_RESOLUTION_DO = 110;

    /**
     * Pushes an externally supplied packet into the native player; -1 when uninitialised, stopped
     * or not yet opened.
     */
    @Override
    public int writeStream(long id, int packetType, long data, int pos, long pts, long dts, int isKey, long codecContext) {
        if (STATE_UNINIT == mCurrentState || STATE_STOP == mCurrentState)
            return -1;
        mPlayerLock.lock();
        try {
        if (null == mPlayerControl || 0 == mPlayerId) {
            return -1;
        }
        return mPlayerControl.writeStream(id, packetType, data, pos, pts, dts, isKey, codecContext);
        } finally {
            mPlayerLock.unlock();
        }
    }

    @Override
    public int enableBufferingLogic(boolean enable) {
        PlayerLogger.i(TAG, mObjTag, "enableBufferingLogic enable=" + enable);
        mPlayerLock.lock();
        try {
        if (null == mPlayerControl || 0 == mPlayerId) {
            PlayerLogger.w(TAG, mObjTag, "enableBufferingLogic set fail. native engine not start!");
            return ERROR_STATE_INVALID;
        }
        mPlayerControl.enableBufferingLogic(mPlayerId, enable == true ? 1 : 0);
        return ERROR_OK;
        } finally {
            mPlayerLock.unlock();
        }
    }

    /**
     * Each of these helpers goes through mHandlerLock and checks mEventHandler, so after release()
     * or finalize() they do nothing.
     */
    private void sendMsg(int msgWhat) {
        sendMsg(msgWhat, 0, 0, null);
    }

    private void sendMsg(int msgWhat, Object params) {
        sendMsg(msgWhat, 0, 0, params);
    }

    private void sendMsg(int msgWhat, int arg1, int arg2) {
        sendMsg(msgWhat, arg1, arg2, null);
    }

    private void sendMsg(int msgWhat, int arg1, int arg2, Object params) {
        mHandlerLock.lock();
        try {
            if (mEventHandler != null) {
                mEventHandler.obtainMessage(msgWhat, arg1, arg2, params).sendToTarget();
            }
        } finally {
            mHandlerLock.unlock();
        }
    }

    private void sendMsgDelayed(int msgWhat, long delayMillis) {
        mHandlerLock.lock();
        try {
            if (mEventHandler != null) {
                mEventHandler.sendEmptyMessageDelayed(msgWhat, delayMillis);
            }
        } finally {
            mHandlerLock.unlock();
        }
    }

    private void postMsg(Runnable runnable) {
        postDelayedMsg(runnable, 0L);
    }

    private void postDelayedMsg(Runnable runnable, long delayMillis) {
        mHandlerLock.lock();
        try {
            if (mEventHandler != null) {
                mEventHandler.postDelayed(runnable, delayMillis);
            }
        } finally {
            mHandlerLock.unlock();
        }
    }

    private void postAtFrontOfQueueMsg(Runnable runnable) {
        mHandlerLock.lock();
        try {
            if (mEventHandler != null) {
                mEventHandler.postAtFrontOfQueue(runnable);
            }
        } finally {
            mHandlerLock.unlock();
        }
    }

    /**
     * True when the caller runs on the handler's looper; used to run teardown inline instead of
     * posting it.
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

    private void removeHandlerCallback(Runnable runnable) {
        mHandlerLock.lock();
        try {
            if (mEventHandler != null) {
                mEventHandler.removeCallbacks(runnable);
            }
        } finally {
            mHandlerLock.unlock();
        }
    }

    private void removeHandlerMsg(int msgWhat) {
        mHandlerLock.lock();
        try {
            if (mEventHandler != null) {
                mEventHandler.removeMessages(msgWhat);
            }
        } finally {
            mHandlerLock.unlock();
        }
    }

    /**
     * Applies this instance's decoder and stream settings to another control and id: hardware
     * flags, both HEVC decoder choices, stream type and play mode. Nothing happens for a null
     * control or id 0.
     */
    public void setPlayerControlConfig(PlayerControl playerControl, long playerId, String sid) {
        PlayerLogger.i(TAG, mObjTag, "set player control config.");
        if (playerControl != null && playerId != 0) {
            setUseHw(playerControl, sid);

            setUseQy265dec(playerControl, playerId, false);

            setUseLent265dec(playerControl, playerId, true);
            //set stream type
            playerControl.setStreamType(cStreamType());
            playerControl.setPlayMode(mPlayMode);
        }
    }

    /**
     * Manual switch: aborts any switch in progress, leaves adaptive mode, cancels pending
     * automatic checks and swap steps, then starts a non-adaptive switch and records it.
     */
    @Override
    public void switchResolution(int index, final QHVCSwitchResolutionListener listener) {
        PlayerLogger.i(TAG, mObjTag, "switch resolution. index = " + index);
        switchResolutionStopInternal(SWI_ERR_CLOSE_BY_USER);
        isResolutionAdapt = false;
        removeHandlerMsg(EVENT_SWITCH_RESOLUTION);
        removeHandlerMsg(EVENT_SWITCH_RESOLUTION_DO);
        switchResolutionImpl(index, listener, false, false);
        statsSwitch(false, "2");
    }

    /**
     * Stat 410 with sw_auto 1 for automatic or 0 for manual, plus the caller's flag.
     */
    private void statsSwitch(boolean autoSwitch, String fg){
        Map<String, String> params = new HashMap<String, String>();
        if(autoSwitch) {
            params.put("sw_auto", "1");
        }
        else {
            params.put("sw_auto", "0");
        }
        params.put("sw_fg", fg);
        Stats.notifyCommonStat(mSessionId, "switch", 410, 0, params);
    }

    /**
     * Validates and starts a switch to variant index, reporting NOT_SUPPORT_STATUS on each
     * rejection: hardware decoding, a bad or current index, not playing, the monitor declining, or
     * a switch already running. It then stops native caching and picks the switch position.
     */
    private void switchResolutionImpl(int index, final QHVCSwitchResolutionListener listener, boolean adapt, boolean fastCheck) {
        PlayerLogger.i(TAG, mObjTag, "switch resolution impl. index: " + index + " isAdapt: " + adapt);
        // Any switch attempt ends the first-screen fast check.
        mIsSwitchFastCheck = false;

        if(mHwDecode){
            PlayerLogger.i(TAG, mObjTag, "failed. not support hw decode");
            if (listener != null) {
                listener.onError(QHVCSwitchResolutionError.NOT_SUPPORT_STATUS, "not support hw decode");
            }
            return;
        }

        if (mSource == null || index < 0 || index > mSource.length - 1 || mSourceIndex == index) {
            PlayerLogger.i(TAG, mObjTag, "switch failed. invalid param source = " + mSource + ", index = " + index + ", currentIndex = " + mSourceIndex);
            if (listener != null) {
                listener.onError(QHVCSwitchResolutionError.NOT_SUPPORT_STATUS, "invalid param");
            }
            return;
        }

        if (!isPlaying()) {
            PlayerLogger.i(TAG, mObjTag, "failed. player not in playing...");
            if (listener != null) {
                listener.onError(QHVCSwitchResolutionError.NOT_SUPPORT_STATUS, "player not in playing...");
            }
            return;
        }

        if (mPlayMonitor != null && !mPlayMonitor.needSwitchResolution(mContext, adapt, fastCheck)) {
            PlayerLogger.i(TAG, mObjTag, "failed. not need switch");
            if (listener != null) {
                listener.onError(QHVCSwitchResolutionError.NOT_SUPPORT_STATUS, "");
            }
            return;
        }

        if ((mResolutionMgr != null) && (!mResolutionMgr.isUnStart())) {
            PlayerLogger.i(TAG, mObjTag, "failed. switch resolution doing...");
            if (listener != null) {
                listener.onError(QHVCSwitchResolutionError.NOT_SUPPORT_STATUS, "switch resolution doing...");
            }
            return;
        }

        if (listener != null) {
            listener.onPrepare();
        }

        int curPos = getCurrentPosition();
        long cacheDuration = 0L;

        final long [] timestamp = new long[1];
        int stopCacheRet = -1;
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                cacheDuration = mPlayerControl.getCacheDuration();
            }
            // stopCache writes the cut timestamp into timestamp[0]; 0 means success.
            stopCacheRet = mPlayerControl.stopCache(timestamp, 1);
        } finally {
            mPlayerLock.unlock();
        }
        PlayerLogger.i(TAG, mObjTag, "stop cache. ret: " + stopCacheRet + " timestamp: " + timestamp [0]);

        // Adaptive: switch at the cut timestamp, or at the current position when it is negative; a
        // failed stop aborts and resets the monitor.
        if(adapt){
            if (0 == stopCacheRet) { //成功
                if(timestamp [0] >= 0) {
                    switchResolutionImplP2pConvertUrl(index, listener,  (int)timestamp [0], 0);
                } else {
                    switchResolutionImplP2pConvertUrl(index, listener, getCurrentPosition(), 0);
                }
            }
            else { //失败
                if (listener != null) {
                    listener.onError(QHVCSwitchResolutionError.FAILED, "stop cache failed! " + stopCacheRet);
                }
                if(mPlayMonitor!= null){
                    mPlayMonitor.resetStat();
                }
            }
        }else{
            // Manual: switch 5 s of playback ahead when that much is cached; e.g. rate 1.5 gives
            // 7500 ms, so at 20000 ms with 9000 ms cached the switch point is 27500.
            int delayMillis = (int)(5 * 1000 * mPlayBackRate);
            if(cacheDuration > delayMillis) {
                switchResolutionImplP2pConvertUrl(index, listener, (curPos + delayMillis), 0);
            } else {
                switchResolutionImplP2pConvertUrl(index, listener, curPos, 0);
            }
        }
    }


    private void switchResolutionImplP2pConvertUrl(int index, final QHVCSwitchResolutionListener listener, int switchPos, long switchTime) {
        if (index > mSource.length - 1) {
            PlayerLogger.i(TAG, mObjTag, "switchResolutionBeginProxy index error!!!");
            return;
        }
        switchResolutionStart(index, listener, switchPos, switchTime, mSource[index]);
    }

    /**
     * Counts the attempt, remembers the target and listener, and asks the resolution manager to
     * open a second player at switchPos. When it opens, a paused player aborts; a playing one
     * schedules the swap for when playback reaches that position, scaled by the rate; e.g. second
     * at 27500, current 20000, rate 1.5 waits 5000 ms.
     */
    private void switchResolutionStart(int index, final QHVCSwitchResolutionListener listener, int switchPos, long switchTime, String p2pUrl) {
        statsCount(isResolutionAdapt ? "sra" : "srm");
        PlayerLogger.i(TAG, mObjTag, "switch begin. index: " + index + " curPos: " + (int)getCurrentPosition() + " switchPos: " + switchPos + " switchTimeMillis: " + switchTime);
        mSourceIndexCache = index;
        this.switchResolutionListener = listener;

        mResolutionMgr.switchResolution(mContext, this, mConfig, mChannelId, mSessionIdInitValue, mPlayerSettings,
                index, p2pUrl, switchPos,
                new QHVCResolutionMgr.OnSwitchListener() {
                    @Override
                    public void onPlayerOpened(long playerId, final PlayerControl playerCtrl, int secondPlayerPos, String url) {
                        statsCount("seq");
                        if (mResolutionMgr != null) {
                            mResolutionMgr.updateStatus(QHVCResolutionMgr.SwitchStatus.WAITING_SWITCH);
                        }
                        if (mEventHandler != null && mPlayerControl != null) {
                            ///主播放器暂停状态下停止切流
                            if (isPaused()) {
                                switchResolutionStopInternal(SWI_ERR_OTHER);
                            } else if (isPlaying()) {
                                long curPos = getCurrentPosition();
                                long delay = secondPlayerPos - curPos;
                                if (!isDefaultPlayBackRate(mPlayBackRate)) {
                                    PlayerLogger.i(TAG, mObjTag, "playback rate: " + mPlayBackRate + " old delay: " + delay);
                                    delay = (int) (delay / mPlayBackRate);
                                }
                                PlayerLogger.i(TAG, mObjTag, "second player pos: " + secondPlayerPos + " current pos: " + curPos + "real switch delay: " + delay);
                                if (delay > 0) {
                                    // Handled as MSG_PLAYER_SWITCH_DO, which has the same value.
                                    sendMsgDelayed(EVENT_SWITCH_RESOLUTION_DO, delay);
                                } else {
                                    sendMsgDelayed(EVENT_SWITCH_RESOLUTION_DO, 0);
                                }
                            } else {
                                switchResolutionError(-1,
                                        "");
                            }
                        } else {
                            switchResolutionError(-1,
                                    "");
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        switchResolutionError(errorCode, errorMsg);
                    }
                },
                isResolutionAdapt, switchTime, mPlayBackRate
        );

    }

    /**
     * Marks success and resets the manager; the URL check only logs. With a rate in the default
     * band the rate is reapplied and media info refreshed. The listener gets onStart then
     * onSuccess with the new index and URL.
     */
    private void switchResolutionSuccess(int retCode, String url) {
        PlayerLogger.i(TAG, mObjTag, "switch resolution suc. idx:" + mSourceIndex + " url: " + mSource[mSourceIndex]);
        if (url == null || !url.equals(mSource[mSourceIndex])) {
            PlayerLogger.i(TAG, mObjTag, "switch resolution success. url not match!!!");
        }

        if (mResolutionMgr != null) {
            mResolutionMgr.updateStatus(QHVCResolutionMgr.SwitchStatus.SWITCH_SUCCESS);
        }
        if (mResolutionMgr != null) {
            mResolutionMgr.resetValue();
        }
        //播放倍速
        if (isDefaultPlayBackRate(mPlayBackRate)) {
            mPlayerLock.lock();
            try {
                if (null != mPlayerControl) {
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
            mPlayMonitor.stat(QHVCPlayMonitor.STAT_PLAYER_SWITCH_RESULT, 0, 0, null);
        }
    }

    /**
     * Aborts the switch if the manager still has one running and records a failed result.
     */
    private void switchResolutionError(int errorCode, String errorMsg) {
        PlayerLogger.i(TAG, mObjTag, "switch resolution failed. " + errorCode + " " + errorMsg);
        if ((mResolutionMgr != null) && (!mResolutionMgr.isUnStart())) {
            switchResolutionStopInternal(SWI_ERR_OTHER);
        }
        if (mPlayMonitor != null) {
            mPlayMonitor.stat(QHVCPlayMonitor.STAT_PLAYER_SWITCH_RESULT, -1, 0, null);
        }
    }

    /**
     * Swaps the second player in under mPlayerLock: mutes and pauses the old one, closes its
     * session stats, adopts the second control, id and session, rebinds display and mode, restores
     * mute, commits index, SN and net source, then resumes through start(). The old control is
     * closed on a new thread, which waits for this lock. Returns -1 when the second player is
     * incomplete or playback stopped.
     */
    private int switchResolutionDoImpl() {
        mPlayerLock.lock();
        try {

            Logger.i(TAG, mObjTag, "switch resolution begin");
            QHVCResolutionMgr.SecondPlayerInfo secondPlayerInfo = mResolutionMgr.getSecondPlayer();
            final long secondPlayerId = secondPlayerInfo.playerId;
            final PlayerControl secondPlayerCtrl = secondPlayerInfo.control;
            int secondPlayerPos = secondPlayerInfo.position;
            final String secondPlayerUrl = secondPlayerInfo.url;
            String secondPlayerSid = secondPlayerInfo.sessionId;

            if (mPlayerControl == null
                    || 0 == secondPlayerId
                    || secondPlayerCtrl == null
                    || secondPlayerUrl == null) {
                return -1;
            }

            if (!isPlaying()) {
                return -1;
            }

            int curPos = getCurrentPosition();
            boolean savedMute = false;

            savedMute = mMute;
            mPlayerControl.setMute(true);

            mPlayerControl.pause(-1);
            if (mCurrentDisplay instanceof QHVCTextureView) {
                ((QHVCTextureView) mCurrentDisplay).pauseSurface();
            }

            if (!TextUtils.isEmpty(mSessionId)) {
                statsSessionStop(mSessionId, false, mHwDecode, mMediaInfoMap, mStatsMap, mAverageBitrate, mAverageFps);
                mAverageBitrate = 0;
                mAverageFps = 0;
            }

            final PlayerControl cacheFirstPlayerCtrl = mPlayerControl;
            mPlayerControl = secondPlayerCtrl;
            mPlayerControl.setCallback(null);
            mPlayerId = secondPlayerId;
            mPlayerControl.setCallback(this);
            mSessionId = secondPlayerSid;
            if (mCurrentDisplay != null) {
                mCurrentDisplay.setHandle(mPlayerId);
            }
            setPlayMode(mPlayMode);

            mPlayUrl = secondPlayerUrl;

            mPlayerControl.setMute(savedMute);
            this.mMute = savedMute;

            mSourceIndex = mSourceIndexCache;
            if (mSourceIndex >= 0 && mSourceIndex < mSource.length) {
                mSn = mSource[mSourceIndex];
            }

            if (mNetHelper != null
                    && mSourceRids != null
                    && mSourceIndex >= 0 && mSourceIndex < mSourceRids.length) {
                mNetHelper.setDataSource(mSourceRids[mSourceIndex], mSource[mSourceIndex]);
            }

            // The second player was left paused when it opened: the paused state makes start()
            // resume it (pause(0)) and set the state to playing.
            mCurrentState = STATE_PAUSED;
            start();

            // A gap over 200 ms between the two players is closed with an accurate seek; e.g.
            // 20000 against 20350 seeks.
            if (curPos >= 0 && Math.abs(secondPlayerPos - curPos) > 200) {
                Logger.e(TAG, mObjTag, "do seekTo. position: " + curPos + " second player position: " + secondPlayerPos + " diff: " + (secondPlayerPos - curPos));
                mPlayerControl.seekTo(curPos, true);
            }

            if (mCurrentDisplay instanceof QHVCTextureView) {
                ((QHVCTextureView) mCurrentDisplay).resumeSurface();
            }

            if (mInBackground) {
                mPlayerControl.setInBackground(mInBackground);
            }

            PlayerLogger.d(TAG, mObjTag, "second player playing... index = " + mSourceIndex);

            Thread releaseSwitch = new Thread(new Runnable() {
                @Override
                public void run() {
                    mPlayerLock.lock();
                    try {
                        if (cacheFirstPlayerCtrl != null) {
                            PlayerLogger.d(TAG, mObjTag, "release switch. first player close: " + cacheFirstPlayerCtrl);
                            cacheFirstPlayerCtrl.close(0);
                        }
                    } finally {
                        mPlayerLock.unlock();
                    }
                }
            });
            releaseSwitch.start();

            Logger.i(TAG, mObjTag, "switch resolution end");

        } finally {
            mPlayerLock.unlock();
        }
        return 0;
    }

    /**
     * Handler step for a ready second player: acts only in WAITING_SWITCH, moves to SWITCHING,
     * then refuses when not playing, in background or recording.
     */
    private void switchResolutionDo() {
        PlayerLogger.d(TAG, mObjTag, "switch resolution do");
        if (mPlayerControl == null) {
            return;
        }

        if (mResolutionMgr == null ||
                mResolutionMgr.getSwitchStatus() != QHVCResolutionMgr.SwitchStatus.WAITING_SWITCH) {
            return;
        }
        removeHandlerMsg(EVENT_SWITCH_RESOLUTION_DO);

        mResolutionMgr.updateStatus(QHVCResolutionMgr.SwitchStatus.SWITCHING);
        ///判断当前状态、避免切流中与其他api冲突
        if (!isPlaying() || mInBackground || isRecording) {
            switchResolutionError(-1, "real switch error. invalid state");
            return;
        }

        int doRet = switchResolutionDoImpl();
        if (doRet == 0) {
            switchResolutionSuccess(0, mPlayUrl);
        } else {
            switchResolutionError(-1, "real switch error");
        }

    }

    /**
     * The reason text is not passed on; the stop always reports SWI_ERR_CLOSE_BY_USER (-1).
     */
    @Override
    public int switchResolutionStop(String reason) {
        return switchResolutionStopInternal(SWI_ERR_CLOSE_BY_USER);
    }

    /**
     * Aborts a switch only when one is under way: marks the previous attempt failed (the next
     * automatic step skips a variant), counts a failure, cancels the pending swap, destroys the
     * second player on the handler thread, resets the monitor, reports FAILED with the reason and
     * resumes native caching stopped by the switch. Returns 0.
     */
    private int switchResolutionStopInternal(int reason) {
        if ((mResolutionMgr != null) && (!mResolutionMgr.isUnStart())) {
            PlayerLogger.i(TAG, mObjTag, "stop switch rsolution. reason: " + reason);
            mIsPrevSwitchFailed = true;
            statsCount(isResolutionAdapt ? "sra_er" : "srm_er");
            removeHandlerMsg(EVENT_SWITCH_RESOLUTION_DO);
            if (mResolutionMgr != null && !mResolutionMgr.isUnStart()) {
                mResolutionMgr.updateStatus(QHVCResolutionMgr.SwitchStatus.SWITCH_FAILED);
                // Destroyed inline on the handler thread, otherwise posted to the front of its
                // queue.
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
                switchResolutionListener.onError(QHVCSwitchResolutionError.FAILED, "stop reason: " + reason);
            }

            //停止拉流优化-还原cache逻辑
            mPlayerLock.lock();
            try {
                if (mPlayerControl != null) {
                    int ret = mPlayerControl.resumeCache();
                    PlayerLogger.i(TAG, mObjTag, "id: " + mPlayerId + " resumme cache ret: " + ret);
                }
            } finally {
                mPlayerLock.unlock();
            }
        }
        return 0;
    }

    /**
     * Ends an unfinished switch, stores the mode and listener, and when enabling while playing
     * schedules the first automatic check after switch_buffering_first + 3500 ms; before playback
     * starts, reportPlayStart schedules it instead. Disabling cancels the checks.
     */
    @Override
    public int setResolutionAdapt(boolean isAdapt, IQHVCPlayerAdvanced.QHVCSwitchResolutionListener listener) {
        PlayerLogger.i("QHVCPlayer", mObjTag, "resolution adapt. isAdapt: " + isAdapt);
        if(mResolutionMgr == null){
            return 0;
        }
        if (!mResolutionMgr.isUnStart()) { //切换还未完成
            switchResolutionStop("resolution adapt. stop last switch!");
        }

        isResolutionAdapt = isAdapt;
        switchResolutionListener = listener;
        if (isAdapt) {
            if (isPlaying()) {
                //超时逻辑
                removeHandlerMsg(MSG_PLAYER_AUTO_SWITCH_RESOLUTION_CHECK);
                int switch_buffering_first = 0;
                if (mPlayerSettings != null){
                    switch_buffering_first = mPlayerSettings.getSwitch_buffering_first();
                }
                sendMsgDelayed(MSG_PLAYER_AUTO_SWITCH_RESOLUTION_CHECK, switch_buffering_first + AUTO_SWITCH_CHECK_DELAY);
            }
        } else {
            //切换回来取消超时机制
            removeHandlerMsg(MSG_PLAYER_AUTO_SWITCH_RESOLUTION_CHECK);
        }
        if (mPlayMonitor != null) {
            mPlayMonitor.stat(QHVCPlayMonitor.STAT_SET_RESOLUTION_ADAPT, 0, 0, null);
        }
        return 0;
    }

    @Override
    public boolean isSystemMediaPlayer() {
        return false;
    }

    /**
     * e.g. 1.04 counts as the default rate, 1.25 does not.
     */
    public static boolean isDefaultPlayBackRate(float rate) {
        return rate > 0.95f && rate < 1.05f;
    }

    @Override
    public int getPropertyRotate() {
        return mPropertyRotate;
    }

    /**
     * Maps the viewport onto the rectangle the video fills under the render mode, then scales and
     * rotates; used to transform EGL snapshots. RENDER_MODE_IN fits inside, RENDER_MODE_OUT fills
     * and crops, any other mode stretches. Returns null when both video dimensions are 0.
     */
    protected Matrix getTransformMatrix(View view) {
        if ((videoWidth == 0) && (videoHeight == 0))
            return null;

        float viewRatio = (videoWidth * 1.0f) / videoHeight;
        int rotateAndle = mPropertyRotate;
        int x = mSurfaceX;
        int y = mSurfaceY;
        int w = mSurfaceWidth;
        int h = mSurfaceHeight;

        if (w <= 0 || h <= 0) {  // 未设置尺寸时取view的宽高
            if (view != null) {
                w = view.getWidth();
                h = view.getHeight();
            }
        }
        // For 90 or 270 degrees the aspect ratio is inverted and the box's width and height
        // swapped.
        if (rotateAndle == 90 || rotateAndle == 270) {
            viewRatio = 1.0f / viewRatio;
            int temp = w;
            w = h;
            h = temp;
        }

        int renderW = 0;
        int renderH = 0;
        // e.g. a 1280x720 video in a 1080x1920 viewport in fit mode renders at 1080x608, centred
        // 656 px down.
        if (RENDER_MODE_IN == mRenderMode) {
            if (w <= h * viewRatio) {
                renderW = w;
                renderH = (int) (renderW / viewRatio + 0.5f);
            } else {
                renderH = h;
                renderW = (int) (renderH * viewRatio + 0.5f);
            }
        } else if (RENDER_MODE_OUT == mRenderMode) {
            if (w >= h * viewRatio) {
                renderW = w;
                renderH = (int) (renderW / viewRatio + 0.5f);
            } else {
                renderH = h;
                renderW = (int) (renderH * viewRatio + 0.5f);
            }
        } else {
            renderW = w;
            renderH = h;
        }

        // w and h act as right and bottom here, so the width equals w only when x is 0.
        RectF srcRect = new RectF(x, y, w, h);
        RectF dstRect = new RectF(x + (srcRect.width() - renderW) / 2f, y + (srcRect.height() - renderH) / 2f, x + (srcRect.width() - renderW) / 2f + renderW, y + (srcRect.height() - renderH) / 2f + renderH);

        PlayerLogger.d("QHVCPlayer", mObjTag, "QHVCPlayer getTransformMatrix previewRect [%f, %f, %f, %f]", srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
        PlayerLogger.d("QHVCPlayer", mObjTag, "QHVCPlayer getTransformMatrix surfaceDimensions [%f, %f, %f, %f]", dstRect.left, dstRect.top, dstRect.right, dstRect.bottom);

        // e.g. 1280x720 into 1080x1920 gives max(1.185, 0.375) = 1.185.
        float scaleFactor = Math.max(videoWidth / srcRect.width(), videoHeight / srcRect.height());
        try {
            Matrix matrix = new Matrix();
            if (view != null) {
                Matrix rawMatrix = view.getMatrix();
                if (rawMatrix != null) {
                    PlayerLogger.d("QHVCPlayer", mObjTag, "QHVCPlayer getTransformMatrix rawMatrix=" + rawMatrix);
                    matrix.set(rawMatrix);
                }
            }
            matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
            matrix.postScale(scaleFactor, scaleFactor);
            matrix.postRotate(rotateAndle, srcRect.centerX(), srcRect.centerY());
            PlayerLogger.d("QHVCPlayer", mObjTag, "QHVCPlayer getTransformMatrix " + matrix);
            return matrix;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Accepted only when settings enable filtering in user mode and each value lies in range
     * (brightness -0.2..0.35, contrast 0.9..1.6, saturation 0.15..2); otherwise ignored. Applied
     * at once to an existing EGL surface, and a later setSurface chooses swap mode because the
     * filter is on.
     */
    @Override
    public void setFilterValues(float brightnessValue, float contrastValue, float saturationValue) {
        if (mPlayerSettings == null)
            return;
        if (mPlayerSettings.getFilter_enable() == 0) {
            return;
        }
        if (mPlayerSettings.getFilter_mode() != FILTER_MODE_USER) {
            //只支持mode 0
            return;
        }
        //取值范围
        if (
                brightnessValue < -0.2f ||
                        brightnessValue > 0.35f ||
                        contrastValue < 0.9f ||
                        contrastValue > 1.6f ||
                        saturationValue < 0.15f ||
                        saturationValue > 2.0f
        )
            return;
        mUseFilter = true;
        mBrightnessValue = brightnessValue;
        mContrastValue = contrastValue;
        mSaturationValue = saturationValue;
        if (mSurfaceTextureEGLSurface != null) {
            mSurfaceTextureEGLSurface.setFilterValues(mBrightnessValue, mContrastValue, mSaturationValue);
        }
    }

    private boolean isUseFilter() {
        return mUseFilter;
    }

    /**
     * Runs the hardware-decoder failure handling directly on the calling thread, as if the native
     * player had reported it.
     */
    public void test_hard_decoder_error() {
        PlayerLogger.d("QHVCPlayer", mObjTag, "QHVCPlayer test_hard_decoder_error");
        onPlayerMsgHandle(getPlayerId(), JPLAYER_MSG_HW_DECODER_IS_NOT_SUPPORT, 0, 0, 0);
    }

    public boolean getRecordingState() {
        return isRecording;
    }

    /**
     * Opens a session in the stats module tagged with the player module, SDK version and native
     * version.
     */
    private void statsSessionStart(@NonNull String sid) {
        Map<String, String> extra = new HashMap<>();
        extra.put("module", "player");
        extra.put("sdk_ver", QHVCPlayer.getVersion());
        extra.put("so_ver", QHVCPlayer.getNativeVersion());

        Stats.sessionStart(sid, mConfig.getUserId(), mChannelId, mConfig.getNetworkType(), mSn, extra);
    }

    /**
     * Converts media info and counters into the session stop report, with 0 for missing values.
     * With isLast, seq is sent as last instead of the count of native instances, and swi_er is
     * removed after being reported.
     */
    public static void statsSessionStop(@NonNull String sid, boolean isLast, boolean isHw, Map<String, Object> map, Map<String, Object> statsMap, long avgBitrate, long avgFps) {
        final String EMPTY_VALUE = "0";
        Map<String, String> data = new HashMap<>();
        if (map != null) {
            Object obj = map.get("video_duration");
            if (obj != null && obj instanceof Integer) {
                data.put("du", obj.toString());
            } else {
                data.put("du", EMPTY_VALUE);
            }
            // Bitrate falls back to the average from onUpdateStatus divided by 1000; e.g. 1500000
            // gives 1500.
            obj = map.get("bitrate");
            if (obj != null && obj instanceof Integer && (int) obj > 0)
                data.put("vbr", obj.toString());
            else
                data.put("vbr", Long.toString(avgBitrate / 1000));
            obj = map.get("audio_bitrate");
            if (obj != null && obj instanceof Integer && (int) obj > 0)
                data.put("abr", obj.toString());
            else
                data.put("abr", EMPTY_VALUE);
            obj = map.get("video_fps");
            if (obj != null && obj instanceof Integer && (int) obj > 0)
                data.put("fps", obj.toString());
            else
                data.put("fps", Long.toString(avgFps));
            Object w = map.get("video_width");
            Object h = map.get("video_height");
            if (w != null && h != null && w instanceof Integer && h instanceof Integer)
                data.put("wh", w.toString() + "x" + h.toString());
            else
                data.put("wh", "0x0");
            obj = map.get("video_format");
            if (obj != null && obj instanceof String) {
                data.put("codec", obj.toString());
            } else {
                data.put("codec", "");
            }
        }

        if (statsMap != null) {
            Object obj = statsMap.get("seek");
            if (obj != null && obj instanceof Integer) {
                data.put("seek", obj.toString());
            } else
                data.put("seek", EMPTY_VALUE);

            obj = statsMap.get("rec");
            if (obj != null && obj instanceof Integer) {
                data.put("rec", obj.toString());
            } else
                data.put("rec", EMPTY_VALUE);

            obj = statsMap.get("rec_er");
            if (obj != null && obj instanceof Integer) {
                data.put("rec_er", obj.toString());
            } else
                data.put("rec_er", EMPTY_VALUE);

            if (!isLast) {
                obj = statsMap.get("seq");
                if (obj != null && obj instanceof Integer) {
                    data.put("seq", obj.toString());
                } else
                    data.put("seq", EMPTY_VALUE);
            } else
                data.put("seq", "last");

            obj = statsMap.get("sra");
            if (obj != null && obj instanceof Integer) {
                data.put("sra", obj.toString());
            } else
                data.put("sra", EMPTY_VALUE);

            obj = statsMap.get("sra_er");
            if (obj != null && obj instanceof Integer) {
                data.put("sra_er", obj.toString());
            } else
                data.put("sra_er", EMPTY_VALUE);

            obj = statsMap.get("srm");
            if (obj != null && obj instanceof Integer) {
                data.put("srm", obj.toString());
            } else
                data.put("srm", EMPTY_VALUE);

            obj = statsMap.get("srm_er");
            if (obj != null && obj instanceof Integer) {
                data.put("srm_er", obj.toString());
            } else
                data.put("srm_er", EMPTY_VALUE);

            obj = statsMap.get("swi_er");
            if (obj != null && obj instanceof Integer) {
                data.put("swi_er", obj.toString());

                try {
                    statsMap.remove("swi_er");
                } catch (UnsupportedOperationException e) {
                    //如果 remove 操作不受支持
                }
            }
        }
        if (isHw)
            data.put("hw", "1");
        else
            data.put("hw", "0");
        Stats.sessionStop(sid, data);
    }

    /**
     * Increments a counter in the Hashtable; the first call stores 1, so two seeks leave seek at
     * 2.
     */
    private void statsCount(String what) {
        if (mStatsMap != null) {
            Integer obj = (Integer) mStatsMap.get(what);
            if (obj != null && obj instanceof Integer) {
                ++obj;
                mStatsMap.put(what, obj);
            } else {
                mStatsMap.put(what, 1);
            }
        }
    }

    /**
     * Live snapshot every 60 s as stat 411 with the same fields as the session stop report; fps is
     * read as any Number.
     */
    private void statsLiveFixedTime() {
        final String EMPTY_VALUE = "0";
        Map<String, String> data = new HashMap<>();
        Map<String, Object> map = getMediaInformation();
        if (map != null && !map.isEmpty()) {
            Integer value = (Integer) map.get("bitrate");
            if (value != null && value instanceof Integer && value > 0) {
                data.put("vbr", value.toString());
            } else
                data.put("vbr", Long.toString(mAverageBitrate / 1000));


            value = (Integer) map.get("audio_bitrate");
            if (value != null && value instanceof Integer && value > 0) {
                data.put("abr", value.toString());
            } else
                data.put("abr", EMPTY_VALUE);


            Object fps = map.get("video_fps");
            if (fps instanceof Number && ((Number) fps).intValue() > 0) {
                data.put("fps", String.valueOf(((Number) fps).intValue()));
            } else
                data.put("fps", Long.toString(mAverageFps));


            Integer w = (Integer) map.get("video_width");
            Integer h = (Integer) map.get("video_height");
            if (w != null && h != null && w instanceof Integer && h instanceof Integer) {
                data.put("wh", w.toString() + "x" + h.toString());
            } else
                data.put("wh", "0x0");

            String obj = (String) map.get("video_format");
            if (obj != null && obj instanceof String) {
                data.put("codec", obj);
            } else {
                data.put("codec", "");
            }
        }

        Stats.notifyCommonStat(mSessionId, "live_info", 411, 0, data);
    }

    /**
     * Acts only on an active hardware recording; resumerRecord mirrors it for resuming.
     */
    public void pauseRecord(){
        if(mRecorderSDK != null && mRecorderSDK.isRecording()) {
            mRecorderSDK.pauseRecording();
        }
    }

    public void resumerRecord(){
        if(mRecorderSDK != null && mRecorderSDK.isRecording()) {
            mRecorderSDK.resumeRecording();
        }
    }
    @Retention(RetentionPolicy.SOURCE)
    @interface PlayerState {
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface StatsKey {
    }

    /**
     * Reads without mPlayerLock; empty before a control exists.
     */
    public String getHwDecoderName() {
        if (mPlayerControl == null)
            return "";
        return mPlayerControl.getHwDecoderName();
    }

    public boolean isEnableAnalyzeSei() {
        return mEnableAnalyzeSei == 1;
    }

    /**
     * Loads the four native libraries ahead of the first player.
     */
    public static void preLoad() {
        LocalSoLoadManager.getInstance().loadSo(new String[]{"transcore", "viewer", "ffmpeg", "jplayer"});
    }
}
