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

public class QHVCPlayer implements IQHVCPlayerAdvanced, PlayerCallback {
    private static final String TAG = "QHVCPlayer";
    private String mObjTag = "";
    /**
     * The HEVC format string is "hevc", not "h265" as in mScheduleEncodeType, so the two values
     * cannot be compared directly.
     */
    private static final String VIDEO_FORMAT_H264 = "h264";
    private static final String VIDEO_FORMAT_H265 = "hevc";

    /**
     * This constant is public. Any comparison that uses it treats two floats within 0.05 of each
     * other as equal, so 1.04 counts as PLAYBACK_RATE_DEFAULT.
     */
    public static final float FLOAT_EPSINON = 0.05f;

    private static final int DATA_SOURCE_TYPE_NONE = 0;
    private static final int DATA_SOURCE_TYPE_AUDIO = 1;
    private static final int DATA_SOURCE_TYPE_VIDEO = 2;

    public static final int FILTER_MODE_USER = 0;
    public static final int FILTER_MODE_CLOUD = 1;

    private static final int STATE_ERROR = -1;
    private static final int STATE_UNINIT = 0;
    /**
     * The states form one increasing chain from STATE_UNINIT. IDLE=1, PREPARING=2, PLAYING=3,
     * PAUSED=4, STOP=5 and COMPLETED=6, while ERROR stays at -1 outside the chain. Inserting a
     * state in the middle renumbers every state after it.
     */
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
    private volatile int mCurrentState = STATE_UNINIT;

    private Context mContext;

    private final ReentrantLock mPlayerLock = new ReentrantLock();
    private final ReentrantLock mHandlerLock = new ReentrantLock();

    private PlayerControl mPlayerControl;

    private ListenerInfo mListenerInfo;

    private long mPlayerId = 0;
    private int bufferingEventNotifyDelayMS = 0;
    private boolean isBufferingEventNotify = false;

    private QHVCSdkConfig mConfig;
    private int mPlayType;
    private String mPlayUrl;
    private String mSign;
    private String mSessionId;
    private String mSessionIdInitValue; // 当前sessionId初始值
    public static final String SESSION_ID_SUFFIX_SWITCH = "__switch"; // 代表播放器中途有过线路切换
    public static final String SESSION_ID_SUFFIX_HEVC_FAILED = "__hevc_failed"; // 如果sessionId 包含,表明本次HEVC播放失败并已降级
    public static final String SESSION_ID_SUFFIX_HW_FAILED = "__hw_failed"; // 如果sessionId 包含达标明本次开启硬解有过失败,并已经降级软解
    private String mSn;
    private String mChannelId;
    private String mScheduleUrl = "http://schedule.example/";
    private int mReturnProto = 8;
    private String mScheduleEncodeType = "h265";
    private String mHlsReferer;
    private PlayerSettings mPlayerSettings = null;
    private String mStreamType = "all";

    /**
     * The hardware flags use separate bits, 1 and 2.
     */
    private static final int PLAYER_HW_FLAG_H264 = 1;
    private static final int PLAYER_HW_FLAG_H265 = 2;

    private int mDecodeMode = 10;
    private volatile boolean mHwDecode = false;
    private int mHwDecodeType = PLAYER_HW_FLAG_H264;
    /**
     * These flags are static, so one hardware-decode failure is shared by every QHVCPlayer in the
     * process until it is cleared.
     */
    private static boolean m264HwDecodeFailed = false;
    private static boolean m265HwDecodeFailed = false;

    private int mIsHevc = 0;
    private boolean mFailedHevcplayback = false;
    /**
     * This is static and volatile, so the flag is shared by all instances and its writes are
     * visible across threads.
     */
    private static volatile boolean mIsSetLent265SoPath = false;

    private int mDelaySecond = 0;

    private int mRenderMode = 0;

    private int mPlayMode = 1;
    private int previewDurationMillis = 0;
    private int previewLoopTimes = -1;
    private boolean mAddToGroup = false;
    private int mGroup = 0;

    private boolean mFormatNotSupport = false;
    private boolean mBufferingUpdate = false;
    private boolean mMute = false;

    private int mTransportProtocol = -1;
    private boolean mInBackground = false;

    public static final float PLAYBACK_RATE_DEFAULT = 1.0f;
    private float mPlayBackRate = PLAYBACK_RATE_DEFAULT;

    private int mSeekTo = 0;
    private boolean mSeekToAccurate = false;
    private boolean mIsSeek = false;

    private ByteBuffer mAACByteBuffer = null;
    /**
     * 40960 bytes is 40 * 1024, which is 40 KiB for AAC data.
     */
    private final int AAC_BUFFER_SIZE = 40960;

    private long mStatBeginTick;

    private ILiveCloudDisplay mCurrentDisplay;
    /**
     * The display list starts as null and must exist before any display is added.
     */
    private LinkedList<ILiveCloudDisplay> mDisplayList = null;
    private boolean firstSetDisplay = false;
    private boolean mFirstFrame;

    private boolean mScreenOnWhilePlaying;
    private PowerManager.WakeLock mWakeLock = null;
    private static final int MSG_PLAYER_NOTIFY = 100;
    /**
     * The player messages run in sequence from 100, so PREPARE=101 and
     * CHECK_IF_TRIGGER_QUERY_SURFACE=109. A new message added here must not reach MSG_STATS_LIVE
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

    private static final int MSG_STATS_LIVE = 200;

    private HandlerThread mHandlerThread;
    private EventHandler mEventHandler;
    private volatile boolean onlyAudioPlay = false;
    private volatile boolean videoReadyMsgReceive = false;
    private volatile boolean audioReadyMsgReceive = false;
    private volatile boolean isPlayComplete = false;

    private SurfaceTextureEGLSurface mSurfaceTextureEGLSurface;
    private SurfaceRenderListener mSurfaceRenderListener;
    private Surface mSurfaceRead = null;
    private SurfaceTexture mSurfaceTextCache = null;
    private SurfaceTexture mSurfaceTextureCheck = null;
    private int mSurfaceX;
    private int mSurfaceY;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    private boolean mUseSwapSurface = false;
    private List<Runnable> mUseSwapSurfaceRunnables;
    private NetHelper mNetHelper;

    private OnRecordListener mOnRecordListener;

    private static final long STATS_LIVE_DELAY = 60000; // 60s统计当前直播信息
    private long mAverageBitrate = 0;
    private long mAverageFps = 0;

    // for stats
    Map<String, Object> mMediaInfoMap = null;
    /**
     * A Hashtable synchronizes each call and rejects null keys and null values, so a null stat
     * value throws instead of being stored.
     */
    Map<String, Object> mStatsMap = new Hashtable<>();
    private static final String KEY_STATS_SEEK_COUNT_INT = "seek";
    private static final String KEY_STATS_RECORD_COUNT_INT = "rec";
    private static final String KEY_STATS_RECORD_FAILED_COUNT_INT = "rec_er";
    private static final String KEY_STATS_CREATE_NATIVE_INST_COUNT_INT = "seq";
    private static final String KEY_STATS_AUTO_SWITCH_COUNT_INT = "sra";
    private static final String KEY_STATS_AUTO_SWITCH_FAILED_COUNT_INT = "sra_er";
    private static final String KEY_STATS_HAND_SWITCH_COUNT_INT = "srm";
    private static final String KEY_STATS_HAND_SWITCH_FAILED_COUNT_INT = "srm_er";
    public static final String KEY_STATS_SWITCH_FAILED_REASON_INT = "swi_er";

    private static final String JNI_START_LIVE_PARAM_SET_PACKET_CALLBACK = "start_live_param_set_packet_callback";
    private int mSrcOutSide = 0;
    private static final String JNI_RELAY_PARAM_SRC_OUTSIDE = "relay_param_src_outside";

    /**
     * The statistics window of 10000 covers ten intervals of 1000. Changing either value changes
     * the number of samples taken per window.
     */
    private int avSyncStatisticsInterval = 1000;
    private int avSyncStatisticsDuration = 10000;
    private int avDiffWarningThreshold = 300;
    private long avSyncStatisticsStartTime = 0;
    private int avSyncLastAvDiff = 0;

    private int decryptType = 0;
    private String decryptKey;

    private int mEnableAnalyzeSei = 0;      // 1 开启sei解析， 0 关闭sei解析。 默认- 关闭

    // 自动切换流检查延迟
    private static final int AUTO_SWITCH_CHECK_DELAY = 3500;

    /**
     * Every switch failure reason is negative, and SWI_ERR_OTHER at -100 is the catch-all. New
     * reasons need values that are negative and do not collide with these.
     */
    public static final int SWI_ERR_CLOSE_BY_USER = -1; //用户主动切出或退出

    public static final int SWI_ERR_INVALID_PARAM = -2; //切换时参数校验出错

    public static final int SWI_ERR_PAUSE = -3; //暂停中状态切换

    public static final int SWI_ERR_SEEK = -4; //seek中状态

    public static final int SWI_ERR_STOP = -5; //手动停止播放切换

    public static final int SWI_ERR_PLAYBACK_RATE = -6; //非normal等速播放状态下切换

    public static final int SWI_ERR_OPEN_TIMEOUT = -7; //打开超时
    public static final int SWI_ERR_SECOND_PLAYER_OPEN_FAILED = -8; //第二个播放器打开失败

    public static final int SWI_ERR_OTHER = -100; // 其他

    private volatile boolean isResolutionAdapt = false;
    private volatile QHVCSwitchResolutionListener switchResolutionListener;
    private String[] mSourceRids;
    private String[] mSource;
    private volatile int mSourceIndex;
    private volatile int mSourceIndexCache;
    private volatile boolean mIsSwitchFastCheck = true; // 用作第一次快速检测
    private volatile boolean mIsPrevSwitchFailed = false; //前一次切换未成功
    private int mLastIndexSwitchTryCount = 0; //后续检测失败次数

    QHVCPlayMonitor mPlayMonitor;

    QHVCResolutionMgr mResolutionMgr;

    private int videoWidth;
    private int videoHeight;

    private boolean mUseHdRedord = false;

    QHVCRecorderSDK mRecorderSDK;
    private volatile boolean isRecording;
    AudioInfo mAudioInfo;

    private int mSarNum = 0;
    private int mSarDen = 0;

    private int mPropertyRotate = 0;

    private float mBrightnessValue = 0.0f;
    private float mContrastValue = 1.0f;
    private float mSaturationValue = 1.0f;
    private boolean mUseFilter = false;
    /**
     * AtomicBoolean lets a flag be tested and set in one step without holding a lock.
     */
    private AtomicBoolean mSnapPausing = new AtomicBoolean(false);
    private AtomicBoolean mSnapSwithSurface = new AtomicBoolean(false);

    boolean mReleasePlayer = false;

    /**
     * This is a non-static inner class, so each instance holds a reference to its QHVCPlayer.
     * Every field is volatile because the flags are read across threads.
     */
    private class PreStartStatus {
        /**
         * 内部需要重新拉流，外部不再重复提醒
         */
        volatile boolean isInternalReStart;

        // 预拉流是否需要启动native引擎
        volatile boolean isNeedStartNativeEngine;

        // schedule是否成功
        volatile boolean isScheduleSuc;

        // 是否调用了prepareAsync
        volatile boolean isCallPrepareAsync;

        // 预拉流时是否已经设置了surface
        volatile boolean isAlreadySetSurface;

        /**
         * By default a pre-start needs the native engine started, and no schedule, prepareAsync or
         * surface has happened yet.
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

    private PreStartStatus mPreStartStatus;
    private static final String VERSION_2 = "2.3.1.20033101";
}
