/*
 * Plays live and on-demand streams by driving a native PlayerControl through a small state
 * machine, from UNINIT through IDLE, PREPARING, PLAYING, PAUSED, STOP, COMPLETED and ERROR.
 * setDataSource stores the source and options, prepareAsync opens a stats session and either
 * schedules a server address or uses the source directly, and start() opens the native player
 * through one of three paths. Native callbacks arrive on onPlayerMsg, are filtered, then handed
 * through EventHandler to onPlayerMsgHandle and the ListenerInfo callbacks on the handler's
 * looper. A one-second timer polls on-demand position and cache and can trigger an adaptive
 * resolution switch, which opens a second player and swaps it in. mPlayerLock guards the native
 * control, mHandlerLock guards the handler, and mCurrentState is shared across threads.
 */
package com.qihoo.videocloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Surface;

import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.play.AudioInfo;
import com.qihoo.livecloud.play.PlayerControl;
import com.qihoo.livecloud.play.RecordConfig;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class QHVCPlayer implements IQHVCPlayerAdvanced, PlayerCallback {
    /**
     * Tolerance used by isDefaultPlayBackRate: a rate counts as the default when it lies strictly
     * between 0.95 and 1.05, so 1.04 is treated as default and 1.1 is not.
     */
    public static final float FLOAT_EPSINON = 0.05f;
    private static final String TAG = "QHVCPlayer";
    private static final String DEFAULT_CHANNEL_ID = "QHVCDefaultChannel";

    private static final int DATA_SOURCE_TYPE_NONE = 0;
    private static final int DATA_SOURCE_TYPE_AUDIO = 1;
    private static final int DATA_SOURCE_TYPE_VIDEO = 2;

    /**
     * Filter modes read from the cloud settings. In cloud mode the constructor takes brightness,
     * contrast and saturation from the settings; in user mode setFilterValues accepts them from
     * the caller. Each path rejects values outside the same bounds.
     */
    public static final int FILTER_MODE_USER = 0;
    public static final int FILTER_MODE_CLOUD = 1;

    @IntDef({
            STATE_ERROR,
            STATE_UNINIT,
            STATE_IDLE,
            STATE_PREPARING,
            STATE_PLAYING,
            STATE_PAUSED,
            STATE_STOP,
            STATE_COMPLETED
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface PlayerState {
    }

    /**
     * The numeric order matters: start() treats any state at or below STATE_IDLE (ERROR, UNINIT,
     * IDLE) as "not prepared yet" and returns without opening anything.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_UNINIT = 0;
    private static final int STATE_IDLE = 1;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_STOP = 5;
    private static final int STATE_COMPLETED = 6;
    /**
     * Volatile because it is read and written from the caller's thread, the handler thread, the
     * timer thread and native callback threads.
     */
    private volatile int mCurrentState = STATE_UNINIT;
    private Context mContext;
    /**
     * Reentrant, so nested calls such as start() into relayPlay() into setPlayerId() can take it
     * again on the same thread. It guards mPlayerControl and every call made on it.
     */
    private final ReentrantLock mPlayerLock = new ReentrantLock();
    /**
     * Guards mEventHandler, which release() and finalize() set to null; every send or post checks
     * it under this lock and silently drops the message once it is gone.
     */
    private final ReentrantLock mHandlerLock = new ReentrantLock();

    private PlayerControl mPlayerControl;
    private ListenerInfo mListenerInfo;
    /**
     * Native player handle returned by an open call; 0 means no player is open. setPlayerId stores
     * it, stop() resets it to 0 and switchResolutionRun replaces it with the second player's
     * handle.
     */
    private int mPlayerId = 0;
    private QHVCSdkConfig mConfig;
    private int mPlayType;
    private String mPlayUrl;
    private String mSign;
    private String mSessionId;
    /**
     * Session id created by prepareAsync. resumePlay builds a fresh id from it by appending the
     * HEVC-failure suffix, and resolution switches receive it as their base.
     */
    private String mSessionIdInitValue;
    /**
     * Suffixes appended to the base session id; resumePlay uses the HEVC one to open a separate
     * stats session after a failed H.265 playback.
     */
    public static final String SESSION_ID_SUFFIX_SWITCH = "__switch";
    public static final String SESSION_ID_SUFFIX_HEVC_FAILED = "__hevc_failed";
    private String mSn;
    private String mChannelId;
    private String mScheduleUrl = "http://schedule.example/";
    /**
     * Protocol reported by scheduling; start() uses relayPlay only when it equals 2. prepareAsync
     * resets it to 8 when no scheduling is needed.
     */
    private int mReturnProto = 8;
    private PlayerSettings mPlayerSettings = null;
    /**
     * Mapped by cStreamType: "audio" gives 0, "video" gives 1 and any other string gives 2, and
     * the result is pushed to the control in setPlayerId.
     */
    private String mStreamType = "all";
    /**
     * Requested decode mode. setDecoderMode downgrades any request to 10 unless hardware decoding
     * is enabled in both settings sources, and setUseHw turns 11 into hardware priority 1.
     */
    private int mDecodeMode = 10;
    /**
     * H.265 flag from the scheduling result. It is passed to openLivePlayer, triggers info
     * callbacks when the stream starts or fails, and decides whether resumePlay reschedules after
     * a failure.
     */
    private int mIsHevc = 0;
    /**
     * Set by resumePlay so the next scheduling result calls start() directly instead of posting a
     * prepared event; stop() clears it.
     */
    private boolean mFailedHevcplayback = false;
    private int mDelaySecond = 0;
    private int mRenderMode = 0;
    private int mPlayMode = 0;
    /**
     * Only the "previewDuration" option for live play sets this; when positive it is passed to
     * setPreviewDuration right after each open.
     */
    private int previewDurationMillis = 0;
    private int previewLoopTimes = -1;
    /**
     * A group requested through addToGroup before the control exists is parked here and applied
     * once by setPlayerId, which clears the flag.
     */
    private boolean mAddToGroup = false;
    private int mGroup = 0;
    /**
     * Set when a format-not-supported error is reported so that the NO_INIT_FAIL message which may
     * follow is swallowed once instead of raising a second error.
     */
    private boolean mFormatNotSupport = false;
    /**
     * True between a buffering-start status update and the matching end. While true, further
     * flag-1 updates are reported as buffering progress rather than a new start.
     */
    private boolean mBufferingUpdate = false;
    private boolean mMute = false;
    /**
     * Remembered so that setPlayerId can reapply the background state to each newly opened native
     * player.
     */
    private boolean mInBackground = false;
    public static final float PLAYBACK_RATE_DEFAULT = 1.0f;
    /**
     * Reapplied when audio becomes ready and after a resolution swap, and used to scale switch
     * delays and position tolerances.
     */
    private float mPlayBackRate = PLAYBACK_RATE_DEFAULT;
    /**
     * Start position for on-demand replay. It comes from the "position" option, from seekTo, and
     * from the position captured before a hardware-decoder fallback restart.
     */
    private int mSeekTo = 0;
    private boolean mInitSeekToAccurate = false;
    /**
     * Set by seekTo and cleared when the buffering-end status arrives, which is also when seek
     * completion is reported. While set, adaptive switching and the second-player swap are held
     * back.
     */
    private boolean mIsSeek = false;
    /**
     * Direct buffer of 40 * 1024 = 40960 bytes given to the native AAC capture; onMessage reads
     * the first size bytes of it for each audio frame.
     */
    private ByteBuffer mAACByteBuffer = null;
    private final int AAC_BUFFER_SIZE = 40 * 1024;
    private long mStatBeginTick;
    private ILiveCloudDisplay mCurrentDisplay;
    /**
     * Displays that have been set, compared by identity in find(); cleared in release().
     */
    private LinkedList<ILiveCloudDisplay> mDisplayList = null;
    /**
     * True when a display was set before a player handle existed; setPlayerId then hands the new
     * handle to the current display and clears it. stop() sets it again for the next open.
     */
    private boolean firstSetDisplay = false;
    /**
     * Ensures startRender is called once per playback; stop() and resumePlay reset it, and
     * setDisplay uses it to start rendering on a display swapped in mid-play.
     */
    private boolean mFirstFrame = false;
    private boolean mScreenOnWhilePlaying = false;
    private PowerManager.WakeLock mWakeLock = null;
    private static final int MSG_PLAYER_NOTIFY = 100;
    private static final int MSG_PLAYER_PREPARE = 101;
    private static final int MSG_PLAYER_PROGRESS_CHANGE = 102;
    private static final int MSG_PLAYER_COMPLETE = 103;
    private static final int MSG_PLAYER_CACHE = 104;
    private static final int MSG_PLAYER_INFO = 105;
    private static final int MSG_PLAYER_ERROR = 106;
    private HandlerThread mHandlerThread;
    private EventHandler mEventHandler;
    /**
     * Set when audio becomes ready with para1 of 0 (no video yet), so a later video-ready message
     * starts rendering instead of changing state.
     */
    private volatile boolean onlyAudioPlay = false;
    private volatile boolean videoReadyMsgReceive = false;
    private volatile boolean audioReadyMsgReceive = false;
    /**
     * Guards completion so the timer and the CONNECT_COMPLETE message report it at most once per
     * play; start() and seekTo clear it.
     */
    private volatile boolean isPlayComplete = false;
    private SurfaceTextureEGLSurface mSurfaceTextureEGLSurface;
    private IQHVCPlayerAdvanced.SurfaceRenderListener mSurfaceRenderListener;
    /**
     * Surface handed to the native renderer. On the direct path it wraps the caller's texture; on
     * the swap path it wraps the intermediate texture created by SurfaceTextureEGLSurface.
     */
    private Surface mSurfaceRead = null;
    /**
     * Latest non-null texture from setSurface; startRecorder uses it to re-attach the view after
     * switching to the swap path.
     */
    private SurfaceTexture mSurfaceTextCache = null;
    /**
     * Last texture passed to setSurface, used to ignore repeated null calls.
     */
    private SurfaceTexture mSurfaceTextureCheck = null;
    /**
     * Viewport stored by setSurfaceViewport so it can also be applied to an EGL surface created
     * later.
     */
    private int mSurfaceX, mSurfaceY, mSurfaceWidth, mSurfaceHeight;
    /**
     * Once true, setSurface routes frames through SurfaceTextureEGLSurface until release() resets
     * it; startRecorder sets it for hardware recording.
     */
    private boolean mUseSwapSurface = false;
    private LocalServerHelper mLocalServerHelper;
    private IQHVCPlayerAdvanced.OnRecordListener mOnRecordListener;
    private volatile boolean isResolutionAdapt = false;
    private volatile IQHVCPlayerAdvanced.QHVCSwitchResolutionListener switchResolutionListener;
    /**
     * Parallel arrays of rids and sources for multi-resolution on-demand play, indexed by
     * mSourceIndex.
     */
    private String[] mSourceRids;
    private String[] mSource;
    private volatile int mSourceIndex;
    /**
     * Target index of a pending switch; switchResolutionRun copies it into mSourceIndex when the
     * second player is swapped in.
     */
    private volatile int mSourceIndexCache;
    /**
     * True from the swap until the new player reports video ready; meanwhile getCurrentPosition
     * returns the cached position below and the timer skips progress reports.
     */
    private volatile boolean mSwitchResolutionDoing = false;
    private volatile int mSwitchResolutionDoingCachePosition = 0;
    QHVCPlayMonitor mPlayMonitor;
    QHVCResolutionMgr mResolutionMgr;

    private int videoWidth;
    private int videoHeight;
    private boolean mUseHdRedord = false;
    /**
     * Set while hardware recording is active; onMessage feeds audio frames to it and stopRecorder
     * clears it.
     */
    QHVCRecorderSDK mRecorderSDK;
    private boolean isRecording;
    AudioInfo mAudioInfo;
    /**
     * SAR ratio from the VIDEO_SAR message; when both parts are positive, the reported video width
     * is scaled by it.
     */
    private int mSarNum = 0;
    private int mSarDen = 0;
    /**
     * Rotation reported by the FILE_PROPERTY_ROTATE message and returned by getPropertyRotate.
     */
    private int mPropertyRotate = 0;
    /**
     * Created lazily by getP2PServerHelper when P2P is enabled; null means playback uses URLs
     * directly.
     */
    private P2PServerHelper mP2PServerHelper;
    /**
     * Passed to every P2P task creation; set from the "force_p2p" option.
     */
    private boolean mForceP2P = false;
    private boolean mP2PEnable = false;
    /**
     * Filter values start at 0, 1 and 1 and change only when the constructor (cloud mode) or
     * setFilterValues (user mode) accepts new values within the allowed bounds.
     */
    private float mBrightnessValue = 0f;
    private float mContrastValue = 1.0f;
    private float mSaturationValue = 1.0f;
    private boolean mUseFilter = false;
    /**
     * Reported as "sdk_ver" in every stats session this player starts.
     */
    private static final String VERSION_2 = "2.0.3.18041001";

    public static String getVersion() {
        return VERSION_2;
    }

    public static String getNativeVersion() {
        return PlayerControl.getNativeVersion();
    }

    /**
     * Keeps the application context rather than the passed one, fails with
     * IllegalArgumentException when the SDK config is missing, and reads cloud settings once so
     * decode, filter and recording choices can use them later.
     */
    public QHVCPlayer(@NonNull Context context) {
        PlayerLogger.d(TAG, "QHVCPlayer construction");
        Version.check("2.0.3.0");
        mContext = context.getApplicationContext();
        setAppContext(mContext);
        mConfig = QHVCSdk.getInstance().getConfig();
        if (null == mConfig) {
            throw new IllegalArgumentException("global config not init!");
        }
        String schedule = mConfig.getScheduleUrl();
        if (!TextUtils.isEmpty(schedule)) {
            mScheduleUrl = schedule;
            PlayerLogger.i(TAG, "schedule url: " + mScheduleUrl);
        }
        PlayerSettings settings = PlayerSettings.fromJsonStr(CloudControlManager.getInstance().getConfigJson());
        if (settings != null) {
            mPlayerSettings = settings;
            PlayerLogger.i(TAG, mPlayerSettings.toString());
        }
        // Cloud filter values must lie within brightness -0.2..0.35, contrast 0.9..1.6 and
        // saturation 0.15..2.0; for example a contrast of 1.7 leaves the defaults in place and
        // mUseFilter false.
        if (null != mPlayerSettings && 1 == mPlayerSettings.getFilter_enable()
                && FILTER_MODE_CLOUD == mPlayerSettings.getFilter_mode()) {
            float b = mPlayerSettings.getFilter_brightness();
            float c = mPlayerSettings.getFilter_contrast();
            float s = mPlayerSettings.getFilter_saturation();
            if (b < -0.2f || b > 0.35f
                    || c < 0.9f || c > 1.6f
                    || s < 0.15f || s > 2.0f) {
                mUseFilter = false;
            } else {
                mUseFilter = true;
                mBrightnessValue = mPlayerSettings.getFilter_brightness();
                mContrastValue = mPlayerSettings.getFilter_contrast();
                mSaturationValue = mPlayerSettings.getFilter_saturation();
            }
        }
        // Events run on the constructing thread's looper when it has one, otherwise on the main
        // looper; a private HandlerThread is started only when neither exists, and release() quits
        // only that private looper.
        Looper looper;
        if ((looper = Looper.myLooper()) == null && (looper = Looper.getMainLooper()) == null) {
            mHandlerThread = new HandlerThread("QHVCPlayerEventThread", Process.THREAD_PRIORITY_FOREGROUND);
            mHandlerThread.start();
            looper = mHandlerThread.getLooper();
        }
        mEventHandler = new EventHandler(looper);
        mListenerInfo = new ListenerInfo(this);
        mPlayMonitor = new QHVCPlayMonitor();
        mResolutionMgr = new QHVCResolutionMgr();
    }

    /**
     * Read by ListenerInfo, which skips most callbacks while this is 0.
     */
    private int getHandle() {
        return mPlayerId;
    }

    @Override
    public void setDataSource(int playType, @NonNull String sn, @NonNull String channelId, @NonNull String sign, @Nullable Map<String, Object> options) throws IOException, IllegalArgumentException, IllegalStateException {
        setDataSource(playType, null, sn, channelId, sign, options);
    }

    /**
     * Shared by every single-source overload. Passing a rid makes the player ask a local server
     * helper for cache duration; options are read by key, values of the wrong type are ignored,
     * and the call ends in IDLE so that prepareAsync is needed before start() can open anything.
     */
    private void setDataSource(int playType, @Nullable String rid, @NonNull String sn, @NonNull String channelId, @NonNull String sign, @Nullable Map<String, Object> options) throws IOException, IllegalArgumentException, IllegalStateException {
        PlayerLogger.i(TAG, "[setDataSource] sn=" + sn + " playType=" + playTypeStr(playType));
        if (TextUtils.isEmpty(sn)) {
            throw new IllegalArgumentException("sn is empty!!!");
        }
        mPlayType = playType;
        mSn = sn;
        mChannelId = channelId;
        if (TextUtils.isEmpty(mChannelId)) {
            throw new IllegalArgumentException("need channel id");
        }
        mSign = sign;
        // The helper is created at most once per player and re-pointed at each new rid and source.
        if (!TextUtils.isEmpty(rid)) {
            if (null == mLocalServerHelper) {
                synchronized (LocalServerHelper.class) {
                    if (null == mLocalServerHelper) {
                        mLocalServerHelper = new LocalServerHelper();
                    }
                }
            }
            mLocalServerHelper.setDataSource(rid, sn);
        }
        // "position" is accepted only for on-demand play and "previewDuration" only for live play;
        // renderMode outside 0..2 and playMode other than 0 or 1 are ignored.
        if (options != null && !options.isEmpty()) {
            PlayerLogger.i(TAG, options.toString());
            Object obj = options.get("position");
            if (obj != null && obj instanceof Integer) {
                if (playType == 1) {
                    mSeekTo = (int) obj;
                } else {
                    PlayerLogger.e(TAG, "set data source. option position invalid!");
                }
            }
            obj = options.get("positionAccurate");
            if (obj != null && obj instanceof Boolean) {
                mInitSeekToAccurate = (boolean) obj;
            }
            obj = options.get("scheduleUrl");
            if (obj != null && obj instanceof String) {
                mScheduleUrl = (String) obj;
            }
            obj = options.get("renderMode");
            if (obj != null && obj instanceof Integer) {
                int tmp = (int) obj;
                if ((tmp >= 0) && (tmp <= 2)) {
                    mRenderMode = tmp;
                }
            }
            obj = options.get("playMode");
            if (obj != null && obj instanceof Integer) {
                int tmp = (int) obj;
                if (tmp == 0 || tmp == 1) {
                    mPlayMode = tmp;
                }
            }

            obj = options.get("mute");
            if (obj != null && obj instanceof Boolean) {
                mMute = (boolean) obj;
            }
            obj = options.get("streamType");
            if (obj != null && obj instanceof String) {
                mStreamType = (String) obj;
            }

            obj = options.get("previewDuration");
            if (obj != null && obj instanceof Integer) {
                if (playType == 0) {
                    previewDurationMillis = (int) obj;
                } else {
                    PlayerLogger.e(TAG, "set data source. option preview duration invalid!");
                }
            }

            // A decodeMode of 10 requests 10 and any other integer requests 11, and either request
            // still passes through the settings checks in setDecoderMode.
            obj = options.get("decodeMode");
            if (obj != null && obj instanceof Integer) {
                if ((int) obj == 10)
                    setDecoderMode(10);
                else
                    setDecoderMode(11);
            }
            obj = options.get("force_p2p");
            if (obj != null && obj instanceof Boolean) {
                mForceP2P = (boolean) obj;
            }
        }
        setCurState(STATE_IDLE);
    }

    /**
     * A URL is stored as the sn with an empty sign; prepareAsync later uses it directly as the
     * play URL when no scheduling is needed.
     */
    @Override
    public void setDataSource(int playType, @NonNull String url, @NonNull String channelId, @Nullable Map<String, Object> options) throws IOException, IllegalArgumentException, IllegalStateException {
        setDataSource(playType, url, channelId, "", options);
    }

    @Override
    public void setDataSource(int playType, @NonNull String url, @NonNull String channelId) throws IOException, IllegalArgumentException, IllegalStateException {
        setDataSource(playType, url, channelId, null);
    }

    /**
     * Multi-resolution on-demand play: rids and sources must be non-null, equal in length and
     * contain defaultIndex. For example, three sources with defaultIndex 1 play sources[1] with
     * rids[1], and switches later move between the indexes.
     */
    @Override
    public void setDataSource(int playType, @Nullable String[] rids, @NonNull String[] sources, int defaultIndex, @NonNull String channelId, @NonNull String sign, @Nullable Map<String, Object> options) throws IOException, IllegalArgumentException, IllegalStateException {
        if (playType != 1) {
            throw new IllegalArgumentException("playType != IQHVCPlayerAdvanced.PLAYTYPE_VOD");
        }
        if (null == rids || null == sources) {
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
        if (null != mPlayMonitor) {
            mPlayMonitor.stat(2, defaultIndex, 0, sources);
        }
    }

    /**
     * Stores the state without checking the transition and logs its name; callers decide which
     * transitions are allowed.
     */
    private void setCurState(int state) {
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
    public boolean snapshot(String path) {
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
     * The requested mode is kept only when the settings enable hardware decoding and the global
     * hardware H.264 switch is 1; otherwise the mode is 10. With no settings loaded, a request for
     * 11 still yields 10.
     */
    private void setDecoderMode(int decodeMode) {
        mDecodeMode = 10;
        if (mPlayerSettings != null) {
            int useHwDecode = mPlayerSettings.getUse_hw_decode();
            if (useHwDecode == 1) {
                int blackListSupport = GPWebrtcSettings.getInstance().getEnableLiveHwDecodeH264();
                if (blackListSupport == 1) {
                    mDecodeMode = decodeMode;
                }
            }
        }
    }

    /**
     * Once a control exists this reports what it actually uses (11 when it reports hardware
     * decoding, 10 otherwise); before that it returns the configured mode.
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
     * Throws IllegalStateException until a player handle exists; setPlayerId and
     * switchResolutionRun call it after a player is opened or swapped in.
     */
    private void setPlayMode(int playMode) throws IllegalStateException {
        PlayerLogger.i(TAG, "setPlayMode mode=" + playMode);
        mPlayerLock.lock();
        try {
            if (mPlayerId == 0 || mPlayerControl == null) {
                throw new IllegalStateException("player not init.");
            }
            mPlayerControl.setPlayMode(mPlayMode);
        } finally {
            mPlayerLock.unlock();
        }
    }

    /**
     * Throws before a player is open. The flag is stored so later opens reapply it, and background
     * or foreground stats are sent once a session exists.
     */
    @Override
    public void disableRender(boolean isDisableRender) throws IllegalStateException {
        PlayerLogger.i(TAG, "disableRender=" + isDisableRender);
        mPlayerLock.lock();
        try {
            if (mPlayerControl == null || mPlayerId == 0) {
                throw new IllegalStateException("player not init.");
            }
            mInBackground = isDisableRender;
            mPlayerControl.setInBackground(isDisableRender);
            if (!TextUtils.isEmpty(mSessionId)) {
                if (isDisableRender) {
                    Stats.userBackground(mSessionId);
                } else {
                    Stats.userForeground(mSessionId);
                }
            }
        } finally {
            mPlayerLock.unlock();
        }
    }

    private void setPreviewDurationMillis(int durationMillis) {
        previewDurationMillis = durationMillis;
    }

    /**
     * Three paths: from PAUSED an on-demand player resumes with pause(0), and switchResolutionRun
     * relies on this to resume a swapped-in player; at or below IDLE nothing happens; otherwise
     * the control is set up and, in PREPARING, the stream is opened. STOP and COMPLETED are moved
     * to PREPARING first so that calling start() again reopens the stream.
     */
    @Override
    public void start() throws IllegalStateException {
        PlayerLogger.i(TAG, "play start");
        isPlayComplete = false;
        if (mCurrentState == STATE_PAUSED) {
            if (isVod()) {
                mPlayerLock.lock();

                try {
                    if (null != mPlayerControl) {
                        PlayerLogger.d(TAG, "play");
                        mPlayerControl.pause(0);
                        setCurState(STATE_PLAYING);
                    }
                } finally {
                    mPlayerLock.unlock();
                }

            }
            return;
        } else if (mCurrentState <= STATE_IDLE) {
            return;
        } else {
            // Runs before this method takes the lock; initPlayerControl takes the same lock
            // itself.
            initPlayerControl(mPlayType);
            mPlayerLock.lock();
            try {
                if (null != mPlayerControl) {
                    if (mCurrentState == STATE_STOP || mCurrentState == STATE_COMPLETED) {
                        setCurState(STATE_PREPARING);
                    }
                    // The open path depends on the protocol and play type: protocol 2 uses
                    // relayPlay, otherwise on-demand play goes through replayProxy at mSeekTo and
                    // live play through rtmpLive.
                    if (mCurrentState == STATE_PREPARING) {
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
     * Configures a freshly opened native player in a fixed order. The handle is stored before
     * setUseQy265dec, which returns early when the handle is 0, and before disableRender and
     * setPlayMode, which throw while it is 0. Pending display and group requests are applied last.
     */
    private void setPlayerId(int playerId) {
        PlayerLogger.i(TAG, "setPlayerId handle=" + playerId);
        mPlayerLock.lock();
        try {
            if (null != mPlayerControl) {
                mPlayerControl.setPlayerId(playerId);
                PlayerLogger.i(TAG, "setPlayerId mMute= " + mMute);
                mPlayerControl.setMute(mMute);
            }
            setUseHw(mPlayerControl, mSessionId);
            mPlayerId = playerId;
            setUseQy265dec(mPlayerControl, mPlayerId, true);
            mPlayerControl.setStreamType(cStreamType());
        } finally {
            mPlayerLock.unlock();
        }
        if (firstSetDisplay) {
            if (null != mCurrentDisplay) {
                mCurrentDisplay.setHandle(playerId);
            }
            firstSetDisplay = false;
        }
        disableRender(mInBackground);
        if (mAddToGroup) {
            mAddToGroup = false;
            addToGroup(mGroup);
        }
        setPlayMode(mPlayMode);
    }

    /**
     * Reads the package name, maps decode mode 11 to priority 1 and anything else to 0, and
     * records the choice in stats when a session exists before handing it to the control.
     */
    private void setUseHw(PlayerControl playerControl, String sid) {
        String packageNames = "";
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            packageNames = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        PlayerLogger.d(TAG, "packageName=" + packageNames);
        int priority = 0;

        if (mDecodeMode == 11)
            priority = 1;
        PlayerLogger.i(TAG, "QHVCPlayer, use decode: " + priority);
        if (playerControl != null) {
            if (!TextUtils.isEmpty(sid)) {
                Stats.notifyCommonStat(sid, "decodemd", 402, 0, "b_hwdecode=" + priority);
            }
            playerControl.setUseHwDecoderPriority(priority, packageNames);
        }
    }

    /**
     * Opens a live player with the H.265 flag. A non-zero return is the player handle and leads to
     * configuration, callback registration, preview limit and startLive; zero moves to ERROR and
     * posts an error event.
     */
    private void relayPlay() {
        mPlayerLock.lock();
        try {
            if (null != mPlayerControl) {
                PlayerLogger.d(TAG, "mIsHevc=" + mIsHevc);
                int ret = mPlayerControl.openLivePlayer(0, 0, mIsHevc);
                if (0 != ret) {
                    sendMsg(MSG_PLAYER_INFO, 2000, 20001);
                    setPlayerId(ret);
                    mPlayerControl.setCallback(this);
                    if (previewDurationMillis > 0) {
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
     * When P2P is available, a task is created for the current source and playback starts on the
     * URL the callback returns, whatever its result code; otherwise playback opens mPlayUrl
     * directly.
     */
    private void replayProxy(int seekto) {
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
     * Starts the polling timer before opening, then opens the HLS player at the given position
     * with the accurate flag passed as 1 or 0. Any exception is logged and dropped; this can run
     * on a P2P callback thread, so it takes the player lock itself.
     */
    private void replay(int seekto) {
        PlayerLogger.d(TAG, "replay=" + seekto);
        initTimer();
        mPlayerLock.lock();
        try {
            int ret = 0;
            if (null != mPlayerControl) {
                ret = mPlayerControl.openHls(mPlayUrl, 1, seekto, true, mInitSeekToAccurate ? 1 : 0);
                if (0 == ret) {
                    setCurState(STATE_ERROR);
                    sendMsg(MSG_PLAYER_ERROR, 1002, 10005);
                    return;
                }
                setPlayerId(ret);
                if (mPlayerSettings != null) {
                    mPlayerControl.playerSetting(mPlayerSettings);
                }
                mPlayerControl.setCallback(this);

                // Playback starts only when a player id came back. A failed open reports an
                // error above.
                if (0 != ret) {
                    if (previewDurationMillis > 0) {
                        mPlayerControl.setPreviewDuration(ret, previewDurationMillis);
                    }
                    mPlayerControl.startLive();
                }
                PlayerLogger.d(TAG, "open hls handle=" + ret + " seekto=" + seekto);
            }
        } catch (Exception e) {
            PlayerLogger.e(TAG, e.getMessage());
        } finally {
            mPlayerLock.unlock();
        }
    }

    /**
     * Polling timer for on-demand progress, buffer and adaptive switching; created by replay and
     * cancelled by stop.
     */
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;

    /**
     * Creates at most one timer and one task and runs the task immediately and then every 1000 ms;
     * calling it again while both exist does nothing.
     */
    private void initTimer() {
        if (null == mTimer) {
            PlayerLogger.d(TAG, "initTimer");
            mTimer = new Timer();
        }

        if (null == mTimerTask) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // An ERROR state cancels the timer from inside the task, so polling stops
                    // after a failed open.
                    if (mCurrentState == STATE_ERROR) {
                        PlayerLogger.d(TAG, "drop run");
                        unInitTimer();
                        return;
                    }

                    // Progress and buffer reports cover only on-demand play while playing or
                    // paused, and are skipped during a resolution swap when positions come from
                    // the cached value.
                    if ((mCurrentState == STATE_PLAYING || mCurrentState == STATE_PAUSED)
                            && isVod() && !mSwitchResolutionDoing) {
                        if (null != mPlayerControl) {
                            if (mCurrentState == STATE_PLAYING) {
                                long all = 0;
                                mPlayerLock.lock();
                                try {
                                    if (mPlayerControl != null) {
                                        all = mPlayerControl.getPosition();
                                    }
                                } finally {
                                    mPlayerLock.unlock();
                                }

                                // getPosition packs the position into the high 32 bits and the
                                // duration into the low 32 bits; for example (30000L << 32) |
                                // 120000 gives progress 30000 and total 120000, and 0 means
                                // nothing is known yet.
                                if (0 != all) {
                                    int pro = (int) (all >> 32);
                                    int total = (int) all;
                                    if (0 != total) {
                                        PlayerLogger.d(TAG, "[" + Thread.currentThread().getName() + "] "
                                                + "onProgressChange duration : " + total + " progress : " + pro);
                                        sendMsg(MSG_PLAYER_PROGRESS_CHANGE,
                                                total,
                                                pro);
                                        // Reaching the end flags completion once; isPlayComplete
                                        // is shared with the CONNECT_COMPLETE handler so the
                                        // listener is not called twice.
                                        if (total == pro && !isPlayComplete) {
                                            isPlayComplete = true;
                                            setCurState(STATE_COMPLETED);
                                            PlayerLogger.d(TAG, "onCompletion");
                                            sendMsg(MSG_PLAYER_COMPLETE);
                                        }
                                        if (null != mPlayMonitor) {
                                            mPlayMonitor.stat(1, total, pro, null);
                                        }
                                    }
                                }
                            }

                            // The cache comes from the local server helper when present, else from
                            // the control, and the P2P cache is used instead when larger. Percent
                            // is (position + cache) * 100 / total capped at 100: 30000 + 15000
                            // over 120000 gives 37, while 110000 + 20000 gives 108, capped to 100.
                            int total = getDuration();
                            int pro = getCurrentPosition();
                            long cacheDuration = -1;
                            if (null != mLocalServerHelper) {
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
                            if (null != mP2PServerHelper) {
                                cacheDruationP2p = mP2PServerHelper.getCacheDuration(mSn, getCurrentPosition());
                            }
                            if (cacheDuration < cacheDruationP2p) {
                                cacheDuration = cacheDruationP2p;
                            }

                            if (0 != total && 0 != pro && cacheDuration > 0) {
                                PlayerLogger.d(TAG, "duration: " + total + " current position: " + pro + " cacheDuration: " + cacheDuration);
                                int bufferPercent = (pro + (int) cacheDuration) * 100 / total;
                                if (bufferPercent > 100) {
                                    bufferPercent = 100;
                                }
                                sendMsg(MSG_PLAYER_CACHE, bufferPercent, 0);
                                if (null != mPlayMonitor) {
                                    mPlayMonitor.stat(0, (int) cacheDuration, 0, null);
                                }
                            }
                        }
                    }
                    // An adaptive switch to the next index is requested only while playing in the
                    // foreground, not complete, not seeking, with adaptation on, a higher index
                    // available, the manager in status 0 and the monitor asking for it. It is
                    // posted to the front of the handler queue so it runs on the handler thread
                    // ahead of queued events.
                    if (isPlaying() && !mInBackground && !isPlayComplete && !mIsSeek && isResolutionAdapt
                            && null != mSource && (mSourceIndex + 1) < mSource.length && null != mResolutionMgr
                            && 0 == mResolutionMgr.getSwitchStatus()
                            && null != mPlayMonitor && mPlayMonitor.needSwitchResolution(mContext, true)) {
                        PlayerLogger.d(TAG, "need switch resolution");
                        if (mEventHandler != null) {
                            postAtFrontOfQueueMsg(new Runnable() {
                                public void run() {
                                    switchResolutionImpl(mSourceIndex + 1, switchResolutionListener, true);
                                }
                            });
                        }
                    }
                }
            };
            mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);
        }
    }

    /**
     * Cancels both and clears the references, because a cancelled java.util.Timer cannot schedule
     * again; the next replay creates fresh ones.
     */
    private void unInitTimer() {
        if (null != mTimer) {
            PlayerLogger.d(TAG, "unInitTimer");
            mTimer.cancel();
            mTimer = null;
        }

        if (null != mTimerTask) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * Opens the URL as a live stream; a zero handle means failure and moves to ERROR, otherwise
     * the player is configured and started as in replay.
     */
    private void rtmpLive() {
        PlayerLogger.d(TAG, "rtmpLive");
        mPlayerLock.lock();
        try {
            if (null != mPlayerControl) {
                int ret = mPlayerControl.openVideoUrl(mPlayUrl);
                PlayerLogger.d(TAG, "openVideoUrl handle : " + ret);
                if (0 == ret) {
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
                if (0 != ret) {
                    if (previewDurationMillis > 0) {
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
     * Reuses an existing control across stop and start and re-pushes the user, channel, source and
     * session ids each time. A screen wake lock is taken only when requested and not already held;
     * stop() releases it.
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
            if (mScreenOnWhilePlaying && (null == mWakeLock || !mWakeLock.isHeld())) {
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
     * Tears down the handler the same way release() does, quitting the looper only when it belongs
     * to the private HandlerThread.
     */
    @Override
    protected void finalize() {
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
     * Moves to STOP before closing the native player so the timer and handlers see the new state,
     * then releases the wake lock and clears the screen-on request. The control object is kept, so
     * start() can reopen it. Surfaces are released under this object's monitor, the same one
     * setSurface holds, and any resolution switch and P2P task are cancelled.
     */
    @Override
    public void stop(int reason) throws IllegalStateException {
        PlayerLogger.i(TAG, "QHVCPlayer stop");

        mFailedHevcplayback = false;
        unInitTimer();
        setCurState(STATE_STOP);
        mPlayerLock.lock();
        try {
            if (null != mPlayerControl) {
                mPlayerControl.close(reason);
            }
        } finally {
            mPlayerLock.unlock();
        }
        // Clearing the request means setScreenOnWhilePlaying must be called again before the next
        // start to get a wake lock.
        if (mScreenOnWhilePlaying) {
            if (null != mWakeLock && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mScreenOnWhilePlaying = false;
        }
        onlyAudioPlay = false;
        audioReadyMsgReceive = false;
        videoReadyMsgReceive = false;
        firstSetDisplay = true;
        mFirstFrame = false;
        mPlayerId = 0;
        // Synchronized with setSurface so a surface being attached is not released halfway
        // through.
        synchronized (this) {
            if (mSurfaceRead != null) {
                mSurfaceRead.release();
                mSurfaceRead = null;
            }
            mSurfaceTextCache = null;
            mSurfaceTextureCheck = null;
            if (null != mSurfaceTextureEGLSurface) {
                mSurfaceTextureEGLSurface.release();
                mSurfaceTextureEGLSurface = null;
            }
        }
        switchResolutionStop("stop action");
        PlayerLogger.d(TAG, "QHVCPlayer stop end");

        if (null != mP2PServerHelper) {
            mP2PServerHelper.cancelTask(mSn, new P2PServerHelper.CancelTaskCallback() {
                @Override
                public void onCallback(int ret) {
                }
            });
        }
    }

    /**
     * With no control yet, the group is remembered and applied by setPlayerId after the next open;
     * the return value is 0 in both cases.
     */
    @Override
    public int addToGroup(int group) {
        PlayerLogger.i(TAG, "addToGroup=" + group);
        mPlayerLock.lock();
        try {
            if (null != mPlayerControl) {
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
     * Four cases: a null display is ignored; the first display is listed, made current and given
     * the handle now or after the next open; a display already listed replaces the current one
     * after it stops rendering; a new display is listed, made current and given the handle. A
     * swapped-in display starts rendering at once when the first frame has already been shown.
     */
    @Override
    public void setDisplay(ILiveCloudDisplay display) {
        PlayerLogger.d(TAG, "setDisplay");
        if (display == null) {
            PlayerLogger.d(TAG, "display is null");
            return;
        }
        if (null == mDisplayList) {
            mDisplayList = new LinkedList<ILiveCloudDisplay>();
        }
        if (null == mCurrentDisplay) {
            if (!find(display)) {
                mDisplayList.add(display);
            }
            mCurrentDisplay = display;
            if (mPlayerId != 0) {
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
     * Identity search over the display list, holding the list's monitor while iterating.
     */
    private boolean find(ILiveCloudDisplay fdisplay) {
        boolean find = false;
        if (null != mDisplayList && mDisplayList.size() > 0) {

            Iterator<ILiveCloudDisplay> i;
            synchronized (mDisplayList) {
                for (i = mDisplayList.iterator(); i.hasNext(); ) {
                    ILiveCloudDisplay dp = i.next();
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
    public void setOnPlayerNetStatsListener(final OnPlayerNetStatsListener listener) {
        mListenerInfo.onPlayerNetStatsListener = listener;
    }

    /**
     * Records the start time for the first-frame log, creates a session id from an MD5 of the
     * current time and a random number, and opens a stats session. Scheduling, when needed,
     * finishes asynchronously in doPrepare; otherwise the source itself becomes the play URL and a
     * prepared event is posted at once.
     */
    @Override
    public void prepareAsync() throws IllegalStateException {
        PlayerLogger.i(TAG, "prepareAsync");
        mStatBeginTick = System.currentTimeMillis();
        mSessionId = MD5.encryptMD5(String.valueOf(System.currentTimeMillis())
                + String.valueOf(new Random().nextInt()));
        mSessionIdInitValue = mSessionId;

        Map<String, String> params = new HashMap<>();
        params.put("module", "player");
        params.put("sdk_ver", getVersion());
        params.put("so_ver", getNativeVersion());
        Stats.sessionStart(mSessionId, mConfig.getUserId(), mChannelId, mConfig.getNetworkType(), mSn, params);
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
     * Asks the scheduler for a server. Event 4 with addresses stores protocol, main address and
     * H.265 flag, moves to PREPARING, and either restarts directly after an HEVC failure or posts
     * the prepared event; event 5 moves to ERROR; other events are only logged.
     */
    private void doPrepare(int backup) {
        Schedule.scheduleDoscheduling(mSessionId, mScheduleUrl, mDelaySecond, "0", null, 0, 1,
                null, null, mSign, "h265", "sd", mStreamType
                , new ScheduleCallBack() {
                    public void scheduleState(int event, int errCode, String sid, ServerAddrs serverAddrs) {
                        PlayerLogger.i(TAG, "enent=" + event + " sid=" + sid + " serverAddress: " + (null != serverAddrs ? (serverAddrs.toString()) : " null"));
                        if (event == 4 && null != serverAddrs) {
                            PlayerLogger.d(TAG, serverAddrs.toString());
                            mReturnProto = serverAddrs.getProto();
                            mPlayUrl = serverAddrs.getMainAddr();
                            mIsHevc = serverAddrs.getIsH265();
                            setCurState(STATE_PREPARING);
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
     * On-demand play needs no scheduling; live play asks the scheduler based on the source, and an
     * empty source gives false.
     */
    private boolean isNeedSchedule() {
        boolean need = false;
        if (isVod()) {
            return need;
        } else {
            if (!TextUtils.isEmpty(mSn)) {
                need = Schedule.scheduleIsNecessary(mSn);
                PlayerLogger.d(TAG, "need schedule=" + need);
            }
            return need;
        }
    }

    private boolean isVod() {
        if (mPlayType == 1) {
            return true;
        }
        return false;
    }

    private boolean isLive() {
        if (mPlayType == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isPlaying() {
        PlayerLogger.d(TAG, "isPlaying");
        return mCurrentState == STATE_PLAYING;
    }

    /**
     * Live play throws, as do ERROR, PREPARING, UNINIT, IDLE and STOP, so only PLAYING, PAUSED and
     * COMPLETED reach the control. pause(-1) pauses and start() resumes with pause(0); a
     * successful pause also cancels any pending resolution switch.
     */
    @Override
    public void pause() throws IllegalStateException {
        PlayerLogger.i(TAG, "pause");
        if (isLive()) {
            throw new IllegalStateException("live not support 'pause()'");
        } else if (mCurrentState == STATE_ERROR || mCurrentState == STATE_PREPARING
                || mCurrentState == STATE_UNINIT || mCurrentState == STATE_IDLE || mCurrentState == STATE_STOP) {
            throw new IllegalStateException();
        } else {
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
                switchResolutionStop("pause action");
            }
            return;
        }
    }

    @Override
    public boolean isPaused() {
        PlayerLogger.d(TAG, "isPaused");
        return mCurrentState == STATE_PAUSED;
    }

    @Override
    public void seekTo(int millis) throws IllegalStateException {
        seekTo(millis, false);
    }

    /**
     * Allowed for on-demand play in PREPARING, PLAYING, PAUSED and COMPLETED. Completion is
     * cleared so it can be reported again, and seek completion is not reported here but when the
     * next buffering-end status arrives in replayStatusUpdate.
     */
    @Override
    public void seekTo(int millis, boolean accurate) throws IllegalStateException {
        PlayerLogger.i(TAG, "seekTo=" + millis + " accurate: " + accurate);
        if (isLive()) {
            throw new IllegalStateException("live not support 'seekTo(int millis)'");
        } else if (mCurrentState == STATE_ERROR || mCurrentState == STATE_UNINIT
                || mCurrentState == STATE_IDLE || mCurrentState == STATE_STOP) {
            throw new IllegalStateException();
        } else {
            boolean isSuccess = false;
            mPlayerLock.lock();
            try {
                if (mPlayerControl != null) {
                    int seek = 0;
                    mSeekTo = millis;
                    mIsSeek = true;

                    // Seeking after the end restarts playback, so the state returns to PLAYING.
                    if (mCurrentState == STATE_COMPLETED) {
                        setCurState(STATE_PLAYING);
                    }
                    isPlayComplete = false;
                    seek = mPlayerControl.seekTo(millis, accurate);
                    PlayerLogger.i(TAG, "seekReturn=" + seek);
                    isSuccess = true;
                }
            } finally {
                mPlayerLock.unlock();
            }
            if (isSuccess) {
                if (null != mPlayMonitor) {
                    mPlayMonitor.stat(6, 0, 0, null);
                }
                switchResolutionStop("seek action");
            }
        }
    }

    /**
     * Ignored without an exception while no player is open, and then the rate is not stored
     * either; a stored rate is reapplied when audio becomes ready and after a resolution swap.
     */
    @Override
    public void setPlayBackRate(float rate) throws IllegalStateException {
        PlayerLogger.i(TAG, "setPlayBackRate rate=" + rate);

        boolean isSuccess = false;
        mPlayerLock.lock();

        try {
            if (null != mPlayerControl
                    && 0 != mPlayerId) {
                mPlayBackRate = rate;
                mPlayerControl.setPlayBackRate(rate);
                isSuccess = true;
            }
        } finally {
            mPlayerLock.unlock();
        }

        if (isSuccess) {
            switchResolutionStop("setPlayBackRate action");
            if (null != mPlayMonitor) {
                mPlayMonitor.stat(7, 0, 0, rate);
            }
        }
    }

    /**
     * Live play reports 0. For on-demand play the position is the high 32 bits of getPosition,
     * except during a resolution swap, when the position cached before the swap is returned so
     * callers don't see the new player's value.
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

            if (0 != all) {
                int pro = (int) (all >> 32);
                if (!mSwitchResolutionDoing) {
                    return pro;
                } else {
                    PlayerLogger.d(TAG, "get current position. switch resolution doing cache position: " + mSwitchResolutionDoingCachePosition);
                    return mSwitchResolutionDoingCachePosition;
                }
            }
        }

        return 0;
    }

    /**
     * The low 32 bits of getPosition; 0 for live play or when nothing is known yet.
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

            if (0 != all) {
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
     * Removes the handler first so no further events reach listeners, then drops the control
     * reference; closing the native player happens in stop(). The scheduler and stats sessions are
     * ended only when a session exists, and the player returns to UNINIT with rate, record
     * listener and surface mode reset.
     */
    @Override
    public void release() {
        PlayerLogger.i(TAG, "release");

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
            if (null != mPlayerControl) {
                mPlayerControl = null;
            }
        } finally {
            mPlayerLock.unlock();
        }
        if (!TextUtils.isEmpty(mSessionId)) {
            Schedule.scheduleDestroy(mSessionId);
            Stats.sessionStop(mSessionId);
        }
        setCurState(STATE_UNINIT);
        releaseDisplayList();
        mCurrentDisplay = null;
        mUseSwapSurface = false;
        mOnRecordListener = null;
        mPlayBackRate = PLAYBACK_RATE_DEFAULT;
    }

    /**
     * The monitor is the list itself, the same one find() holds, and the field is set to null so
     * setDisplay creates a new list.
     */
    private void releaseDisplayList() {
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
     * Setting the same value returns without checking the player. A new value is stored before the
     * check, so a call made before opening still throws but setPlayerId applies the stored value
     * at the next open.
     */
    @Override
    public void setMute(boolean mute) throws IllegalStateException {
        PlayerLogger.i(TAG, "setMute mMute=" + mMute + " mute=" + mute);

        if (mMute == mute) {
            return;
        }
        mMute = mute;

        mPlayerLock.lock();

        try {
            if (mPlayerControl == null || mPlayerId == 0) {
                throw new IllegalStateException("play not init.");
            }
            PlayerLogger.d(TAG, "setMute handle=" + mPlayerId);
            mPlayerControl.setMute(mute);
        } finally {
            mPlayerLock.unlock();
        }
    }

    /**
     * A non-null listener starts AAC capture so onMessage receives audio frames; null stops
     * capture only when a listener was set. Capture also stops for hardware recording when
     * stopRecorder runs.
     */
    @Override
    public void setOnAudioPCMListener(final OnAudioPCMListener listener) {
        if (listener == null) {
            if (null != mListenerInfo.onAudioPCMListener) {
                stopRecordAAC();
                mListenerInfo.onAudioPCMListener = null;
            }
        } else {
            mListenerInfo.onAudioPCMListener = listener;
            startRecordAAC();
        }
    }

    /**
     * The buffer is allocated once and reused; without an open player the native capture is not
     * started.
     */
    private void startRecordAAC() {
        PlayerLogger.d(TAG, "startRecordAAC");
        if (null == mAACByteBuffer) {
            mAACByteBuffer = ByteBuffer.allocateDirect(AAC_BUFFER_SIZE);
        }
        mPlayerLock.lock();

        try {
            if (mPlayerControl == null || mPlayerId == 0) {
                return;
            }

            mPlayerControl.startRecordAAC(mAACByteBuffer, AAC_BUFFER_SIZE, System.currentTimeMillis());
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
            if (mPlayerControl == null || mPlayerId == 0) {
                return;
            }

            mPlayerControl.stopRecordAAC();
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
    public void setScreenOnWhilePlaying(boolean screenOn) {
        PlayerLogger.d(TAG, "ScreenOnWhilePlaying=" + screenOn);
        mScreenOnWhilePlaying = screenOn;
    }

    @Override
    public int getPlayerId() {
        return mPlayerId;
    }

    @Override
    public void setOnPreparedListener(IQHVCPlayer.OnPreparedListener listener) {
        mListenerInfo.onPreparedListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mListenerInfo.onSeekCompleteListener = listener;
    }

    @Override
    public void setOnErrorListener(IQHVCPlayer.OnErrorListener listener) {
        mListenerInfo.onErrorListener = listener;
    }

    @Override
    public void setOnCompletionListener(final IQHVCPlayer.OnCompletionListener listener) {
        mListenerInfo.onCompletionListener = listener;
    }

    @Override
    public void setOnInfoListener(IQHVCPlayer.OnInfoListener listener) {
        mListenerInfo.onInfoListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(IQHVCPlayer.OnVideoSizeChangedListener listener) {
        mListenerInfo.onVideoSizeChangedListener = listener;
    }

    /**
     * Holds the registered listeners and wraps each call. Every wrapper skips a null listener, and
     * most also skip while no player handle exists; onPreparedSafeCall and onErrorSafeCall do not
     * check the handle.
     */
    static class ListenerInfo {
        QHVCPlayer qhvcPlayer;
        private IQHVCPlayer.OnPreparedListener onPreparedListener;
        private OnSeekCompleteListener onSeekCompleteListener;
        private IQHVCPlayer.OnErrorListener onErrorListener;
        private IQHVCPlayer.OnCompletionListener onCompletionListener;
        private IQHVCPlayer.OnInfoListener onInfoListener;
        private IQHVCPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;
        private OnBufferingUpdateListener onBufferingUpdateListener;
        private OnBufferingEventListener onBufferingEventListener;
        private IQHVCPlayer.onProgressChangeListener onProgressChangeListener;
        private AudioInfo audioInfo;
        private OnAudioPCMListener onAudioPCMListener;
        private OnUserDefinedDataListener onUserDefinedDataListener;
        private OnPlayerNetStatsListener onPlayerNetStatsListener;

        public ListenerInfo(QHVCPlayer player) {
            qhvcPlayer = player;
        }

        private int getHandle() {
            int handle = 0;
            if (null != qhvcPlayer) {
                handle = qhvcPlayer.getHandle();
            }

            return handle;
        }

        private void onPreparedSafeCall() {
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared();
            }
        }

        private void onSeekCompleteSafeCall() {
            if (onSeekCompleteListener != null) {
                int handle = getHandle();
                if (0 != handle) {
                    onSeekCompleteListener.onSeekComplete(handle);
                }
            }
        }

        private boolean onErrorSafeCall(int what, int extra) {
            boolean ret = false;
            if (onErrorListener != null) {
                ret = onErrorListener.onError(getHandle(), what, extra);
            }
            return ret;
        }

        private void onCompletionSafeCall() {
            if (onCompletionListener != null) {
                int handle = getHandle();
                if (0 != handle) {
                    onCompletionListener.onCompletion(handle);
                }
            }
        }

        private void onInfoSafeCall(int what, int extra) {
            if (onInfoListener != null) {
                int handle = getHandle();
                if (0 != handle) {
                    onInfoListener.onInfo(handle, what, extra);
                }
            }
        }

        private void onVideoSizeChangedSafeCall(int width, int height) {
            if (onVideoSizeChangedListener != null) {
                int handle = getHandle();
                if (0 != handle) {
                    onVideoSizeChangedListener.onVideoSizeChanged(handle, width, height);
                }
            }

        }

        private void onBufferingUpdateSafeCall(int percent) {
            if (onBufferingUpdateListener != null) {
                int handle = getHandle();
                if (0 != handle) {
                    onBufferingUpdateListener.onBufferingUpdate(handle, percent);
                }
            }
        }

        private void onBufferingEventProgressSafeCall(int progress) {
            if (onBufferingEventListener != null) {
                int handle = getHandle();
                if (0 != handle) {
                    onBufferingEventListener.onBufferingProgress(handle, progress);
                }
            }
        }

        private void onBufferingEventStartSafeCall() {
            if (onBufferingEventListener != null) {
                int handle = getHandle();
                if (0 != handle) {
                    onBufferingEventListener.onBufferingStart(handle);
                }
            }
        }

        private void onBufferingEventStopSafeCall() {
            if (onBufferingEventListener != null) {
                int handle = getHandle();
                if (0 != handle) {
                    onBufferingEventListener.onBufferingStop(handle);
                }
            }
        }

        private void setOnProgressChangeSafeCall(int total, int progress) {
            if (onProgressChangeListener != null) {
                int handle = getHandle();
                if (0 != handle) {
                    onProgressChangeListener.onProgressChange(handle, total, progress);
                }
            }
        }

        /**
         * Audio format is fetched once from the player and cached; a failed fetch is reset to null
         * so the next frame retries. The shared buffer is set to position 0 and limit size so the
         * listener sees exactly this frame's bytes.
         */
        private void onAudioFrameDataSafeCall(int id, int flags, int size, ByteBuffer buffer, long time) {
            if (onAudioPCMListener != null) {
                int handle = getHandle();
                if (0 != handle) {
                    if (audioInfo == null) {
                        audioInfo = new AudioInfo();
                        int ret = qhvcPlayer.getAudioInfo(audioInfo);
                        if (ret != 0 || null == audioInfo) {
                            audioInfo = null;
                            PlayerLogger.d(TAG, "get audio info failed.");
                        }
                    }
                    if (audioInfo != null) {
                        buffer.position(0);
                        buffer.limit(size);
                        onAudioPCMListener.onAudioPCM(handle, id, buffer, time,
                                audioInfo.getChannel(), audioInfo.getSampleRate(), audioInfo.getBitsPerSample());
                    }
                }
            }
        }

        private void onUserDefinedDataSafeCall(byte[] data) {
            if (onUserDefinedDataListener != null) {
                int handle = getHandle();
                if (0 != handle) {
                    onUserDefinedDataListener.onUserDefinedData(handle, data);
                }
            }
        }

        private void onPlayerNetStatsSafeCall(long dvbps, long dabps, long dvfps, long dafps, long fps, long bitrate, long param1, long param2, long param3) {
            if (onPlayerNetStatsListener != null) {
                int handle = getHandle();
                if (0 != handle) {
                    onPlayerNetStatsListener.onPlayerNetStats(handle, dvbps, dabps, dvfps, dafps, fps, bitrate, param1, param2, param3);
                }
            }
        }

    }

    /**
     * Carries a native callback's arguments from the callback thread to the handler thread.
     */
    static class PlayerMsg {
        int handle;
        int command;
        long para1;
        long para2;
        int user;

        public PlayerMsg(int handle, int command, long para1, long para2, int user) {
            this.handle = handle;
            this.command = command;
            this.para1 = para1;
            this.para2 = para2;
            this.user = user;
        }
    }

    /**
     * Runs on the native callback thread. A video-ready message during a resolution swap completes
     * the swap right here, before filtering, so the listener hears success even when the message
     * is then dropped.
     */
    @Override
    public void onPlayerMsg(int handle, int command, long para1, long para2, int user) {
        if (command == -999 && mSwitchResolutionDoing) {
            mSwitchResolutionDoing = false;
            if (null != switchResolutionListener) {
                switchResolutionListener.onSuccess(mSourceIndex, mSource[mSourceIndex]);
            }
            if (null != mPlayMonitor) {
                mPlayMonitor.resetStat();
            }
        }
        boolean isMsgSend = true;
        // Video-ready matters only while preparing or after an audio-only start. Status updates
        // after completion are dropped.
        if (command == -999 && mCurrentState != STATE_PREPARING && !onlyAudioPlay) {
            isMsgSend = false;
        }
        if (command == -996 && mCurrentState == STATE_COMPLETED) {
            isMsgSend = false;
        }
        if (isMsgSend) {
            mHandlerLock.lock();
            try {
                if (mEventHandler != null) {
                    mEventHandler.obtainMessage(MSG_PLAYER_NOTIFY, new PlayerMsg(handle, command, para1, para2, user)).sendToTarget();
                } else {
                    PlayerLogger.d(TAG, "event handler is null. filter msg. handle=" + handle +
                            " command=" + command +
                            " para1=" + para1 +
                            " para2=" + para2 +
                            " user=" + user);
                }
            } finally {
                mHandlerLock.unlock();
            }
        }
    }

    /**
     * Runs on the handler thread and turns native commands into state changes and listener calls.
     */
    public void onPlayerMsgHandle(int handle, int command, long para1, long para2, int user) {
        switch (command) {
            case -1001: // JPLAYER_MSG_NO_INIT_FAIL
                PlayerLogger.e(TAG, "JPLAYER_MSG_NO_INIT_FAIL");
                // A format-not-supported error was already reported, so this follow-up failure is
                // swallowed once.
                if (mFormatNotSupport) {
                    mFormatNotSupport = false;
                    return;
                }
                setCurState(STATE_ERROR);
                mListenerInfo.onErrorSafeCall(1002, 10004);
                break;
            case -1000: // JPLAYER_MSG_SUBSCRIBE_FAILED
                PlayerLogger.e(TAG, "JPLAYER_MSG_SUBSCRIBE_FAILED");
                setCurState(STATE_ERROR);
                mListenerInfo.onErrorSafeCall(1002, 10007);
                break;
            case -999: // JPLAYER_MSG_VIDEO_IS_READY
                PlayerLogger.d(TAG, "JPLAYER_MSG_VIDEO_IS_READY. para1: " + para1);
                // After an audio-only start, video arriving later only starts rendering; the state
                // is already PLAYING.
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
                    // Normal start: the first video frame moves PREPARING to PLAYING, starts
                    // rendering once, turns on sound and reports playback start.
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
                            if (null != mPlayerControl) {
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
            case -992: // JPLAYER_MSG_AUDIO_IS_READY
                PlayerLogger.d(TAG, "JPLAYER_MSG_AUDIO_IS_READY para1: " + para1);
                // A non-default playback rate is reapplied here, as audio becomes ready after each
                // open.
                if (!isDefaultPlayBackRate(mPlayBackRate)) {
                    PlayerLogger.d(TAG, "receive audio is ready, set playback rate: " + mPlayBackRate);
                    mPlayerLock.lock();
                    try {
                        if (null != mPlayerControl) {
                            mPlayerControl.setPlayBackRate(mPlayBackRate);
                        }
                    } finally {
                        mPlayerLock.unlock();
                    }
                }
                audioReadyMsgReceive = true;
                // para1 of 0 means audio without video, so playback is declared started from audio
                // alone.
                if (0 == para1) {
                    onlyAudioPlay = true;
                    if (mCurrentState == STATE_PREPARING) {
                        setCurState(STATE_PLAYING);
                        mPlayerLock.lock();
                        try {
                            if (null != mPlayerControl) {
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
            case -997: // JPLAYER_MSG_AUDIO_IS_SILENT
                PlayerLogger.d(TAG, "JPLAYER_MSG_AUDIO_IS_SILENT");
                break;
            case -998: // JPLAYER_MSG_VIDEO_RESOLUTION
                PlayerLogger.d(TAG, "JPLAYER_MSG_VIDEO_RESOLUTION");
                break;
            case -995: // JPLAYER_MSG_VIDEO_SIZE_CHANGE
                videoWidth = (int) para1;
                videoHeight = (int) para2;
                PlayerLogger.i(TAG, "JPLAYER_MSG_VIDEO_SIZE_CHANGE videoWidth=" + videoWidth + " videoHeight=" + videoHeight);

                // Only the width is scaled: 720 with a ratio of 4/3 becomes 960 and the height
                // stays as reported.
                if (mSarNum > 0 && mSarDen > 0) {
                    videoWidth = videoWidth * mSarNum / mSarDen;
                }
                mListenerInfo.onVideoSizeChangedSafeCall(videoWidth, videoHeight);
                break;
            case -973: // JPLAYER_MSG_CONNECT_INBACKGOURND
                PlayerLogger.i(TAG, "JPLAYER_MSG_CONNECT_INBACKGOURND");
                mListenerInfo.onInfoSafeCall(2005, 20001);
                break;
            case -974: // JPLAYER_MSG_CONNECT_COMPLETE
                PlayerLogger.i(TAG, "JPLAYER_MSG_CONNECT_COMPLETE");
                // For on-demand play a final progress of duration over duration is reported before
                // completion, so the listener sees a full bar even between timer ticks.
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

                        if (0 != all) {
                            int pro = (int) (all >> 32);
                            int total = (int) all;

                            PlayerLogger.d(TAG, "msg complete. onProgressChange total : " + total + " pro : " + pro);
                        }

                        PlayerLogger.d(TAG, "msg complete. vod. handle progress 100%");
                        int dura = getDuration();
                        mListenerInfo.setOnProgressChangeSafeCall(dura, dura);
                    }

                }
                // The state becomes COMPLETED even when completion was already reported by the
                // timer; isPlayComplete keeps the listener call to one.
                setCurState(STATE_COMPLETED);
                if (!isPlayComplete) {
                    isPlayComplete = true;
                    mListenerInfo.onCompletionSafeCall();
                }
                break;
            case -978: // JPLAYER_MSG_SESSION_CONNECTED
                PlayerLogger.e(TAG, "JPLAYER_MSG_SESSION_CONNECTED");

                break;

            case -979: // JPLAYER_MSG_SESSION_CLOSED
                PlayerLogger.i(TAG, "JPLAYER_MSG_SESSION_CLOSED");
                mListenerInfo.onInfoSafeCall(2004, 20001);
                break;
            case -996: // JPLAYER_MSG_STATUS_UPDATE
                PlayerLogger.v(TAG, "JPLAYER_MSG_STATUS_UPDATE=" + handle + " command=" + command + " para1=" + para1 + " para2=" + para2 + " user=" + user);
                replayStatusUpdate(para1, para2, user);
                break;
            case -975: // JPLAYER_MSG_CONNECT_FAILED
                setCurState(STATE_ERROR);
                PlayerLogger.e(TAG, "JPLAYER_MSG_CONNECT_FAILED");
                if (para1 == 0) {
                    mListenerInfo.onErrorSafeCall(1002, 10006);
                } else if (para1 == 1) {
                    mListenerInfo.onErrorSafeCall(1002, 10009);
                } else {
                    mListenerInfo.onErrorSafeCall(1002, 10000);
                }
                break;
            case -972: // JPLAYER_MSG_STATUS_SEEK
                PlayerLogger.i(TAG, "JPLAYER_MSG_STATUS_SEEK. " + para1);
                if (para1 == -1) {
                    mListenerInfo.onInfoSafeCall(2009, 20001);
                }

                break;
            case -950: // JPLAYER_MSG_STARTBUFFERING
                PlayerLogger.d(TAG, "JPLAYER_MSG_STARTBUFFERING");
                // Buffering start and stop are forwarded only while PLAYING.
                if (mCurrentState != STATE_PLAYING) {
                    return;
                }
                mListenerInfo.onBufferingEventStartSafeCall();
                break;
            case -949: // JPLAYER_MSG_STOPBUFFERING
                PlayerLogger.d(TAG, "JPLAYER_MSG_STOPBUFFERING");
                if (mCurrentState != STATE_PLAYING) {
                    return;
                }
                mListenerInfo.onBufferingEventStopSafeCall();
                break;
            case -931: // JPLAYER_MSG_ERROR_FILENOTOPEN
                PlayerLogger.e(TAG, "JPLAYER_MSG_ERROR_FILENOTOPEN handle=" + handle + " command=" + command + " para1=" + para1 + " para2=" + para2 + " user=" + user);

                mListenerInfo.onErrorSafeCall(1004, (int) para1);
                break;
            case -930: // JPLAYER_MSG_ERROR_FORMATNOTSUPPORT
                setCurState(STATE_ERROR);
                PlayerLogger.e(TAG, "JPLAYER_MSG_ERROR_FORMATNOTSUPPORT");
                mFormatNotSupport = true;
                mListenerInfo.onErrorSafeCall(1003, (int) para1);
                break;
            case -929: // JPLAYER_MSG_VIDEOCACHE
                PlayerLogger.d(TAG, "JPLAYER_MSG_VIDEOCACHE handle=" + handle + " para1=" + para1);
                if (para1 == 1) {
                    mListenerInfo.onInfoSafeCall(2006, 20002);
                } else {
                    PlayerLogger.e(TAG, "JPLAYER_MSG_VIDEOCACHE FAILED");
                    mListenerInfo.onInfoSafeCall(2006, 20003);
                }

                break;
            case -991: // JPLAYER_MSG_VIDEO_SAR
                mSarNum = (int) para1;
                mSarDen = (int) para2;
                PlayerLogger.i(TAG, "JPLAYER_MSG_VIDEO_SAR mSarNum=" + mSarNum + " mSarDen=" + mSarDen);
                break;
            case -899: // JPLAYER_MSG_BUSY
                PlayerLogger.d(TAG, "JPLAYER_MSG_BUSY");
                break;
            case 10: // JPLAYER_MSG_START_SUCCESS
                PlayerLogger.i(TAG, "JPLAYER_MSG_START_SUCCESS");
                break;
            case -920: // JPLAYER_MSG_FAILED_HEVCPLAYBACK
                PlayerLogger.e(TAG, "JPLAYER_MSG_FAILED_HEVCPLAYBACK");
                // Stops now on the handler thread and resumes 2500 ms later. Because of this
                // order, resumePlay sets mFailedHevcplayback after stop() has cleared it, so the
                // next scheduling result restarts playback directly.
                if (mIsHevc == 1) {
                    mListenerInfo.onInfoSafeCall(2007, 20005);
                }
                if (mEventHandler != null) {
                    postMsg(new Runnable() {
                        @Override
                        public void run() {
                            PlayerLogger.d(TAG, "stop play h265");
                            Stats.sessionStop(mSessionId);
                            if (null != mCurrentDisplay) {
                                mCurrentDisplay.stopRender();
                            }
                            stop(0);
                        }
                    });
                    postDelayedMsg(new Runnable() {
                        @Override
                        public void run() {
                            resumePlay();
                        }
                    }, 2500L);
                }
                break;

            case -994: // JPLAYER_MSG_DVRENDER
                PlayerLogger.d(TAG, "JPLAYER_MSG_DVRENDER handle=" + handle + " para1=" + para1 + " para2=" + para2);
                if (para1 == 1) {
                    mListenerInfo.onInfoSafeCall(2010, 20001);
                } else if (para1 == 2) {

                    mListenerInfo.onInfoSafeCall(2011, 20001);
                } else if (para1 == 3) {
                    PlayerLogger.i(TAG, "first frame render " + "time=" + (System.currentTimeMillis() - mStatBeginTick) + ", url=" + mPlayUrl);
                    mListenerInfo.onInfoSafeCall(2012, 20001);
                } else if (para1 == 4) {
                    mListenerInfo.onInfoSafeCall(2013, 20001);
                }

                break;
            case -601: // JPLAYER_MSG_FILE_PROPERTY_ROTATE
                mPropertyRotate = (int) para1;
                PlayerLogger.i(TAG, "JPLAYER_MSG_FILE_PROPERTY_ROTATE mPropertyRotate=" + mPropertyRotate);
                break;
            case -500: // JPLAYER_MSG_RECORD_SUCCUSS
                PlayerLogger.d(TAG, "JPLAYER_MSG_RECORD_SUCCUSS handle=" + handle);
                if (null != mOnRecordListener) {
                    mOnRecordListener.onRecordSuccess();
                }
                break;
            case -800: // JPLAYER_MSG_HW_DECODER_IS_NOT_SUPPORT
                PlayerLogger.e(TAG, "JPLAYER_MSG_HW_DECODER_IS_NOT_SUPPORT");
                // The play URL is URL-encoded for the stats report; if encoding fails the report
                // is skipped.
                String encoderUrl = "";
                try {
                    encoderUrl = URLEncoder.encode(mPlayUrl, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    encoderUrl = "";
                    PlayerLogger.e(TAG, e.getMessage());
                }

                if (!TextUtils.isEmpty(encoderUrl) && !TextUtils.isEmpty(mChannelId)) {
                    String s = "b_url=" + encoderUrl + "&b_ishevc=" + mIsHevc;
                    Stats.notifyCommonStat(mSessionId, "hwdecodefail", 403, (int) para2, s);
                }
                // Restarts in software decoding: the position is captured before stop() closes the
                // player, decode mode is forced to 10, and start() reopens from STOP at that
                // position.
                postMsg(new Runnable() {
                    @Override
                    public void run() {
                        PlayerLogger.d(TAG, "JPLAYER_MSG_HW_DECODER_IS_NOT_SUPPORT stop");
                        int seekValue = getCurrentPosition();
                        Stats.sessionStop(mSessionId);
                        stop(0);
                        setDecoderMode(10);
                        PlayerLogger.d(TAG, "QHVCPlayer setDecoderMode(LIVECLOUD_SOFT_DECODE_MODE)" + " seekValue = " + seekValue);
                        if (mInBackground && 0 != mPlayerId) {
                            disableRender(true);
                            PlayerLogger.d(TAG, "QHVCPlayer setInBackground(true)");
                        }
                        mSeekTo = seekValue;
                        start();
                    }
                });
                break;

            case -700: // JPLAYER_MSG_DVRENDER_RESETSURFACE
                PlayerLogger.d(TAG, "JPLAYER_MSG_DVRENDER_RESETSURFACE handle=" + handle + " para1=" + para1 + " para2=" + para2);
                mListenerInfo.onInfoSafeCall(2014, 20001);
                break;

            default:
                PlayerLogger.d(TAG, "JPLAYER_MSG_OTHER handle=" + handle + " command=" + command + " para1=" + para1 + " para2=" + para2 + " user=" + user);
                break;
        }
    }

    /**
     * Opens a new stats session under the base id plus the HEVC-failure suffix, resets the display
     * flags so the first frame renders again, and reschedules when the stream was H.265; doPrepare
     * then calls start() directly.
     */
    private void resumePlay() {
        PlayerLogger.i(TAG, "resume play h264 mIsHevc=" + mIsHevc);
        mSessionId = mSessionIdInitValue + SESSION_ID_SUFFIX_HEVC_FAILED;
        Map<String, String> params = new HashMap<>();
        params.put("module", "player");
        params.put("sdk_ver", getVersion());
        params.put("so_ver", getNativeVersion());
        Stats.sessionStart(mSessionId, mConfig.getUserId(), mChannelId, mConfig.getNetworkType(), mSn, params);
        firstSetDisplay = true;
        mFirstFrame = false;
        mFailedHevcplayback = true;
        if (mIsHevc == 1) {
            doPrepare(1);
        }
    }

    /**
     * The user argument carries the buffering flag. Flag 1 while already buffering reports
     * progress as cache * 100 / speed capped at 100 (800 over 1000 gives 80), a first flag 1
     * reports buffering start, and flag 0 after a start reports the end and, after a seek, seek
     * completion.
     */
    private void replayStatusUpdate(long para1, long para2, int user) {
        long cacheDuration = para1;
        long downSpeed = para2;
        int flags = user;
        if (flags == 1 && mBufferingUpdate) {
            int progress = 0;
            if (para2 > 0 && para1 > 0) {
                progress = (int) (cacheDuration * 100 / downSpeed);
            }
            if (progress > 100) {
                progress = 100;
            }
            PlayerLogger.v(TAG, "buffering event. progress: " + progress);
            mListenerInfo.onBufferingEventProgressSafeCall(progress);
            return;
        }

        if (flags == 1) { //buffer start
            mBufferingUpdate = true;
            PlayerLogger.d(TAG, "buffering event. START");
            if (null != mPlayMonitor) {
                mPlayMonitor.stat(4, 0, 0, null);
            }
            mListenerInfo.onBufferingEventStartSafeCall();
        }
        if (flags == 0 && mBufferingUpdate) { //buffer end
            mBufferingUpdate = false;
            PlayerLogger.d(TAG, "buffering event. STOP");
            if (null != mPlayMonitor) {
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
     * Network statistics are forwarded only while PLAYING.
     */
    @Override
    public void onUpdateStatus(int handle, int vbps, int abps, int vfps, int afps, int fps, int bitrate,
                               int param1, int param2, int user) {
        if (mCurrentState == STATE_PLAYING) {
            PlayerLogger.d(TAG, "onLiveUpdateStatus");
            mListenerInfo.onPlayerNetStatsSafeCall(vbps, abps, vfps, afps, fps, bitrate, param1, param2, user);
        }
    }

    /**
     * Only logs, and only for live play with the play-state upload setting on.
     */
    @Override
    public void onUpdateGPPlayState(int handle, long nowTime, long videoBufferTime, long audioBufferTime){
        if (isLive() && null != mPlayerSettings && mPlayerSettings.getGp_play_state_upload() != 0) {
            PlayerLogger.d(TAG, "onUpdateGPPlayerState nt = " + nowTime + ", bvt = " + videoBufferTime + ", bat = " + audioBufferTime);
        }
    }

    /**
     * Type 1 frames are audio held in mAACByteBuffer. They go to the PCM listener and, during
     * hardware recording, to the recorder with audio format refreshed for each frame.
     */
    @Override
    public void onMessage(int handle, int id, int type, int flags, int size, long data, long time) {
        if (1 == type && null != mAACByteBuffer) {
            mListenerInfo.onAudioFrameDataSafeCall(id, flags, size, mAACByteBuffer, time);

            // add audio data for recorder
            if (null != mRecorderSDK) {
                if (null == mAudioInfo) {
                    mAudioInfo = new AudioInfo();
                }
                mPlayerLock.lock();
                try {
                    if (null != mPlayerControl) {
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
    public void setOnProgressChangeListener(final IQHVCPlayer.onProgressChangeListener listener) {
        mListenerInfo.onProgressChangeListener = listener;
    }

    /**
     * Returns -1 while no player is open, otherwise the control's result; ListenerInfo treats any
     * non-zero value as failure.
     */
    private int getAudioInfo(AudioInfo audioInfo) {
        mPlayerLock.lock();
        try {
            if (null == mPlayerControl || mPlayerId == 0) {
                return -1;
            }
            return mPlayerControl.getAudioInfo(mPlayerId, audioInfo);
        } finally {
            mPlayerLock.unlock();
        }
    }

    /**
     * setVolume and getVolume both throw IllegalStateException while no player is open.
     */
    @Override
    public void setVolume(float volume) throws IllegalStateException {
        mPlayerLock.lock();
        try {
            if (mPlayerId == 0 || mPlayerControl == null)
                throw new IllegalStateException("");
            mPlayerControl.setVolume(volume);
        } finally {
            mPlayerLock.unlock();
        }
    }

    @Override
    public float getVolume() throws IllegalStateException {
        mPlayerLock.lock();
        try {
            if (mPlayerId == 0 || mPlayerControl == null)
                throw new IllegalStateException("");
            return mPlayerControl.getVolume();
        } finally {
            mPlayerLock.unlock();
        }
    }

    /**
     * Maps the stream type string to the control's integer: "audio" is 0, "video" is 1, anything
     * else 2.
     */
    private int cStreamType() {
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
     * When enabled in settings, the flag becomes 1 only if the device already supports the
     * decoder; otherwise a download and install is started and this playback gets 0.
     */
    private void setUseQy265dec(PlayerControl playerControl, int playerId, boolean isUseQy265dec) {
        if (0 == playerId || null == playerControl) {
            return;
        }
        int useQy265decFlag = 0;
        if (isUseQy265dec) {
            if (null != mPlayerSettings) {
                useQy265decFlag = mPlayerSettings.getUse_qy265dec();
            }
            if (useQy265decFlag != 0) {
                useQy265decFlag = QHVCQyCodec.supportQy265dec(mContext) ? 1 : 0;
                if (0 == useQy265decFlag) {
                    QHVCQyCodec.downloadAndInstall(mContext);
                }
            }
        }
        PlayerLogger.i(TAG, "setUseQy265dec playerId: " + playerId + " flags: " + useQy265decFlag);
        mPlayerLock.lock();
        try {
            if (0 != playerId && null != playerControl) {
                mPlayerControl.setUseQy265dec(playerId, useQy265decFlag);
            }
        } finally {
            mPlayerLock.unlock();
        }
    }

    /**
     * Returns -1 while no player is open.
     */
    private int getUseQy265dec() {
        int flags = -1;
        mPlayerLock.lock();
        try {
            if (mPlayerId == 0 || mPlayerControl == null) {
                return flags;
            }
            flags = mPlayerControl.getUseQy265dec(mPlayerId);
        } finally {
            mPlayerLock.unlock();
        }
        return flags;
    }


    /**
     * Media fields appear only while a player is open, "real_play_url" is always present, and P2P
     * speeds are added for on-demand play when task info succeeds. startRecorder reads "bitrate"
     * from this map.
     */
    @Override
    public Map<String, Object> getMediaInformation() {
        Map<String, Object> map = new HashMap<String, Object>();

        MediaInformation mediaInformation = new MediaInformation();
        boolean isSuccess = false;
        mPlayerLock.lock();
        try {
            if (null != mPlayerControl && mPlayerId != 0) {
                mPlayerControl.getMediaInformation(mPlayerId, mediaInformation);
                isSuccess = true;
            }
        } finally {
            mPlayerLock.unlock();
        }

        if (isSuccess) {
            map.put("video_width", mediaInformation.getVideoWidth());
            map.put("video_height", mediaInformation.getVideoHeight());
            map.put("video_fps", mediaInformation.getVideoFps());
            map.put("video_format", mediaInformation.getVideoDecodeName());
            map.put("audio_format", mediaInformation.getAudioDecodeName());
            map.put("audio_channel", mediaInformation.getAudioChannel());
            map.put("audio_sample_rate", mediaInformation.getAudioSampleRate());
            map.put("bitrate", mediaInformation.getBitrate());
        }
        map.put("real_play_url", mPlayUrl);
        if (null != mP2PServerHelper && 1 == mPlayType) {
            P2PServerHelper.TaskInfo taskInfo = new P2PServerHelper.TaskInfo();
            int ret = mP2PServerHelper.getTaskInfo(mSn, taskInfo);
            if (P2PServerHelper.ERROR_OK == ret) {
                map.put("p2p_download_speed", taskInfo.p2pDownSpeed);
                map.put("cdn_download_speed", taskInfo.cdnDownSpeed);
            }
        }
        return map;
    }

    @Override
    public int getRenderMode() {
        return mRenderMode;
    }

    @Override
    public void setSurfaceRenderListener(IQHVCPlayerAdvanced.SurfaceRenderListener surfaceRenderListener) {
        mSurfaceRenderListener = surfaceRenderListener;
    }

    /**
     * Synchronized with stop() and startRecorder. Calls in STOP are ignored. Hardware decoding, an
     * existing swap surface, an active filter or a render listener select the swap path, where
     * frames render into an intermediate texture that SurfaceTextureEGLSurface draws onto the
     * caller's texture; otherwise the caller's texture is wrapped directly.
     */
    @Override
    public synchronized void setSurface(final String from, SurfaceTexture texture) {
        PlayerLogger.d(TAG, "QHVCPlayer synchronized void setSurface from = " + from + " texture = " + texture);

        if (mCurrentState == STATE_STOP) {
            PlayerLogger.i(TAG, "QHVCPlayer setSurface return mCurrentState == STATE_STOP");
            return;
        }

        // One null is passed through to detach; a second consecutive null returns early.
        if (mSurfaceTextureCheck == texture && texture == null) {
            PlayerLogger.i(TAG, "mSurfaceTextureCheck == texture && texture == null. return???");
            return;
        }
        mSurfaceTextureCheck = texture;

        if ((getDecoderMode() == 11 || mUseSwapSurface
                || isUseFilter() || mSurfaceRenderListener != null)) {
            mUseSwapSurface = true;
            if (texture != null) {
                mSurfaceTextCache = texture;
                // A swap surface already exists, so the native renderer is re-attached to it and
                // the EGL output is pointed at the new texture below.
                if (null != mSurfaceRead) {
                    JPlayer.setSurface(from, mPlayerId, mSurfaceRead);
                } else if (null == mSurfaceTextureEGLSurface) {
                    mSurfaceTextureEGLSurface = new SurfaceTextureEGLSurface();
                    // The native renderer is attached once the intermediate texture is created.
                    // When it is destroyed the native surface is detached only for software
                    // decoding, and the first frame triggers reportPlayStart, which waits for it.
                    mSurfaceTextureEGLSurface.init(new SurfaceTextureEGLSurface.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureCreated(SurfaceTexture surfaceTexture) {
                            mSurfaceRead = new Surface(surfaceTexture);
                            JPlayer.setSurface(from, mPlayerId, mSurfaceRead);
                            PlayerLogger.d(TAG, "QHVCPlayer onSurfaceTextureCreated" + surfaceTexture);
                        }

                        @Override
                        public void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                            if (null != mSurfaceRead) {
                                mSurfaceRead.release();
                                mSurfaceRead = null;
                                boolean isHwDecoder = false;
                                mPlayerLock.lock();
                                try {
                                    if (null != mPlayerControl) {
                                        if (mPlayerControl.getUseHwDecoder() == 1) {
                                            isHwDecoder = true;
                                        }
                                    }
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
                            PlayerLogger.d(TAG, "QHVCPlayer onFirstFrameAvailable");
                            postMsg(new Runnable() {
                                @Override
                                public void run() {
                                    reportPlayStart();
                                }
                            });
                        }
                    }, mSurfaceRenderListener);
                }

                // Viewport and filter values are reapplied each time because the target texture
                // may have changed.
                if (null != mSurfaceTextureEGLSurface) {
                    mSurfaceTextureEGLSurface.setSurface(texture);
                    mSurfaceTextureEGLSurface.setSurfaceViewport(mSurfaceX, mSurfaceY, mSurfaceWidth, mSurfaceHeight);
                    mSurfaceTextureEGLSurface.setFilterValues(mBrightnessValue, mContrastValue, mSaturationValue);
                }
            } else {
                // For a null texture the native surface is detached only in software decoding, and
                // the EGL output is detached either way.
                boolean isHwDecoder = false;
                mPlayerLock.lock();
                try {
                    if (null != mPlayerControl) {
                        if (mPlayerControl.getUseHwDecoder() == 1) {
                            isHwDecoder = true;
                        }
                    }
                } finally {
                    mPlayerLock.unlock();
                }
                if (!isHwDecoder) {
                    JPlayer.setSurface(from, mPlayerId, null);
                    PlayerLogger.d(TAG, "QHVCPlayer setSurface null");
                }
                if (null != mSurfaceTextureEGLSurface) {
                    mSurfaceTextureEGLSurface.setSurface(null);
                }
            }
        } else { //for software decoder
            PlayerLogger.i(TAG, "QHVCPlayer not use swap surface");
            // A different texture replaces the wrapped Surface; the same texture reuses it.
            if (texture != null) {
                if (texture != mSurfaceTextCache) {
                    mSurfaceTextCache = texture;
                    if (null != mSurfaceRead) {
                        mSurfaceRead.release();
                        mSurfaceRead = null;
                    }
                }
                if (null == mSurfaceRead) {
                    mSurfaceRead = new Surface(texture);
                }
                JPlayer.setSurface(from, mPlayerId, mSurfaceRead);
            } else {
                JPlayer.setSurface(from, mPlayerId, null);
            }
        }
    }

    /**
     * Stored so an EGL surface created later picks it up, and applied at once when one exists; the
     * result is 0.
     */
    @Override
    public int setSurfaceViewport(int x, int y, int width, int height){
        mSurfaceX = x;
        mSurfaceY = y;
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        if (null != mSurfaceTextureEGLSurface) {
            mSurfaceTextureEGLSurface.setSurfaceViewport(mSurfaceX, mSurfaceY, mSurfaceWidth, mSurfaceHeight);
        }
        return 0;
    }

    /**
     * With a swap surface, playback start waits until its first frame is drawn; this is called
     * both on video or audio ready and from onFirstFrameAvailable. Reporting also passes the
     * duration to the P2P helper.
     */
    private void reportPlayStart() {
        if (mSurfaceTextureEGLSurface != null && !mSurfaceTextureEGLSurface.isFirstFrameAvailable()) {
            PlayerLogger.d(TAG, "QHVCPlayer reportPlayStart wait");
            return;
        } else {
            mListenerInfo.onInfoSafeCall(2001, 20001);
            PlayerLogger.d(TAG, "QHVCPlayer reportPlayStart mCallback.onInfo");

            if (null != mP2PServerHelper) {
                mP2PServerHelper.setVideoDuration(mSn, getDuration());
            }
        }
    }

    /**
     * Looks up a local server class by reflection; when it or its method is missing, cache
     * duration falls back to the control.
     */
    private class LocalServerHelper {
        private String mRid;
        private String mUrl;
        private Method mGetFileAvailedSizeMethod;

        public LocalServerHelper() {
            try {
                Class<?> localServerClazz = Class.forName("net.renrira.videocloud.LocalServer");
                mGetFileAvailedSizeMethod = localServerClazz.getMethod("getFileAvailedSize", String.class, String.class, int.class, int.class);
            } catch (Throwable t) {
            }
        }

        public void setDataSource(String rid, String url) {
            mRid = rid;
            mUrl = url;
        }

        /**
         * Asks the local server with the current position and duration, and falls back to the
         * control's cache when the answer is 0 or less or the call fails; -1 means neither source
         * is available.
         */
        public long getCacheDuration() {
            long duration = -1;
            if (null != mGetFileAvailedSizeMethod && !TextUtils.isEmpty(mRid) && !TextUtils.isEmpty(mUrl)) {
                try {
                    duration = (int) mGetFileAvailedSizeMethod.invoke(null, mRid, mUrl, getCurrentPosition(), getDuration());
                    PlayerLogger.v(TAG, "cache duration localserver: " + duration);
                } catch (Exception e) {
                }
            }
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
     * Hardware recording needs settings, use_hw_record non-zero, the hardware H.264 encode switch
     * at 1, API level 19 or higher, and at least 360 by 640 in either orientation; for example 540
     * by 960 fits and 480 by 480 does not.
     */
    public boolean isUseHdRedord(int width, int height) {
        if (null == mPlayerSettings) {
            return false;
        } else {
            int blackListSupport = GPWebrtcSettings.getInstance().getEnableLiveHwEncodeH264();
            int use_hw_record = mPlayerSettings.getUse_hw_record();
            boolean sizeFit = false;
            if ((width >= 360 && height >= 640) || (height >= 360 && width >= 640)) {
                sizeFit = true;
            }
            PlayerLogger.i(TAG, "use_hw_record=" + use_hw_record
                    + " --blackListSupport: " + blackListSupport
                    + "-- Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT
                    + "--sizeFit:" + sizeFit
                    + "--width:" + width
                    + "--heigth:" + height
            );

            return use_hw_record != 0 && blackListSupport == 1 && Build.VERSION.SDK_INT >= 19 && sizeFit;

        }
    }

    /**
     * Only an "mp4" request re-evaluates hardware recording; "mov" and "gif" keep the last result.
     * Hardware recording needs the swap surface, so the view is detached and re-attached through
     * it first. The call returns -1 without an open player, a path or a supported format.
     */
    @Override
    public int startRecorder(String filePath, String fmt, RecordConfig config,
                             IQHVCPlayerAdvanced.OnRecordListener listener) {
        PlayerLogger.i(TAG, "startRecorder filePath=" + filePath + " fmt: " + fmt + " config: " + (null != config ? config.toString() : ""));
        mOnRecordListener = null;
        // Uses the last reported video size, so hardware recording is decided from what the player
        // has already shown.
        if ("mp4".equals(fmt)) {
            mUseHdRedord = isUseHdRedord(videoWidth, videoHeight);
            PlayerLogger.i(TAG, "startRecorder\uff08\uff09---isUseHdRedord \uff1a" + mUseHdRedord
                    + "--getVideoWidth():" + videoWidth + "--getVideoHeight:" + videoHeight);
            PlayerLogger.i(TAG, "ILiveCloudPlayer.RECORDER_FORMAT_MP4.equals(fmt):mUseHdRedord" + mUseHdRedord);
        }

        if (!mUseSwapSurface && mUseHdRedord) {
            SurfaceTexture tmp = mSurfaceTextCache;
            //先将setsurface 置为无效 在硬解录像时候
            setSurface("recored", null);
            synchronized (this) {
                mUseSwapSurface = true;
                mSurfaceTextureCheck = null;
                mSurfaceTextCache = null;
                if (mSurfaceRead != null) {
                    mSurfaceRead.release();
                    mSurfaceRead = null;
                }
            }
            // The cleared surface comes back through the swap surface, which feeds the recorder.
            if (tmp != null) {
                setSurface("recored", tmp);
            }
        }

        if (null == mPlayerControl || mPlayerId == 0) {
            return -1;
        }

        if (TextUtils.isEmpty(filePath)) {
            return -1;
        }
        if (TextUtils.equals(fmt, "mov") || TextUtils.equals(fmt, "gif") || TextUtils.equals(fmt, "mp4")) {
            mOnRecordListener = listener;
            int ret = -1;
            // Native recorder path: initialization must succeed before starting.
            if (!mUseHdRedord) { //ffmpeg  录像
                mPlayerLock.lock();
                try {
                    if (null != mPlayerControl) {
                        ret = mPlayerControl.initRecorder(filePath, fmt, config);
                        if (0 == ret) {
                            ret = mPlayerControl.startRecorder();
                        }
                    }
                } finally {
                    mPlayerLock.unlock();
                }
            } else { //硬编码截取录像
                mRecorderSDK = QHVCRecorderSDK.getInstance();
                mRecorderSDK.setSurfaceTextureListener(new QHVCRecorderSDK.SurfaceTextureListener() {
                    public void onSurfaceTextureCreated(SurfaceTexture surfaceTexture) {
                        PlayerLogger.d(TAG, "QHVCRecorderSDK onSurfaceTextureCreated");
                        // Polls every 50 ms until the EGL surface exists, then makes it draw into
                        // the recorder's texture as well.
                        while (null == mSurfaceTextureEGLSurface) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        mSurfaceTextureEGLSurface.setRecordSurface(surfaceTexture);
                    }

                    public void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                        PlayerLogger.d(TAG, "QHVCRecorderSDK onSurfaceTextureDestroyed ");
                    }

                    public void onFrameAvailable() {
                        PlayerLogger.d(TAG, "QHVCRecorderSDK onFrameAvailable ");
                    }
                });
                // The path is split into its parent directory with a trailing slash and the file
                // name; the bitrate from getMediaInformation is multiplied by 1000 * 8, for
                // example 250 becomes 2000000.
                File saveFile = new File(filePath);
                mRecorderSDK.startRecord(mContext,
                        saveFile.getParent() + "/",
                        saveFile.getName(),
                        videoWidth,
                        videoHeight,
                        (int) getMediaInformation().get("bitrate") * 1000 * 8,
                        30,
                        2);
                // AAC capture feeds onMessage, which writes the audio into the recorder.
                startRecordAAC();
                ret = 0;
            }
            if (ret == 0) {
                isRecording = true;
            }
            return ret;
        } else {
            return -1;
        }
    }

    /**
     * Follows whichever mode startRecorder chose. The native path returns the control's result;
     * the hardware path stops the recorder, clears it so onMessage stops writing, stops AAC
     * capture and detaches the record surface.
     */
    @Override
    public int stopRecorder() {
        PlayerLogger.i(TAG, "stopRecorder");

        if (!mUseHdRedord) { //ffmpeg 录像
            mPlayerLock.lock();
            try {
                if (null == mPlayerControl || mPlayerId == 0) {
                    return -1;
                }
                isRecording = false;
                return mPlayerControl.stopRecorder();
            } finally {
                mPlayerLock.unlock();
            }
        } else {    //硬编码录像
            if (mRecorderSDK != null) {
                mRecorderSDK.stopRecording();
                mRecorderSDK = null;
                stopRecordAAC();
            }
            if (null != mSurfaceTextureEGLSurface) {
                mSurfaceTextureEGLSurface.setRecordSurface(null);
            }
            isRecording = false;
            return 0;
        }
    }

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
     * Every send goes through here under the handler lock and is silently dropped once release()
     * has cleared the handler.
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
     * Used for resolution-switch work so it runs before events already queued.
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

    /**
     * Routes posted messages to ListenerInfo callbacks or, for native notifications, to
     * onPlayerMsgHandle, all on the handler's looper.
     */
    private class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAYER_NOTIFY:
                    if (null != msg.obj && msg.obj instanceof PlayerMsg) {
                        PlayerMsg playerMsg = (PlayerMsg) msg.obj;
                        onPlayerMsgHandle(playerMsg.handle, playerMsg.command, playerMsg.para1, playerMsg.para2, playerMsg.user);
                    }
                    break;

                case MSG_PLAYER_PREPARE:
                    mListenerInfo.onPreparedSafeCall();
                    break;

                case MSG_PLAYER_PROGRESS_CHANGE:
                    mListenerInfo.setOnProgressChangeSafeCall(msg.arg1, msg.arg2);
                    break;

                case MSG_PLAYER_COMPLETE:
                    mListenerInfo.onCompletionSafeCall();
                    break;

                case MSG_PLAYER_CACHE:
                    mListenerInfo.onBufferingUpdateSafeCall(msg.arg1);
                    break;

                case MSG_PLAYER_INFO:
                    mListenerInfo.onInfoSafeCall(msg.arg1, msg.arg2);
                    break;

                case MSG_PLAYER_ERROR:
                    mListenerInfo.onErrorSafeCall(msg.arg1, msg.arg2);
                    break;
            }
        }
    }

    /**
     * Applies the same decode, H.265 decoder, stream type and play mode settings that setPlayerId
     * applies, but to a given control and handle.
     */
    public void setPlayerControlConfig(PlayerControl playerControl, int playerId, String sid) {
        PlayerLogger.d(TAG, "set player control config.");
        if (playerControl == null ||  playerId == 0) {
            return;
        }

        setUseHw(playerControl, sid);

        setUseQy265dec(playerControl, playerId, true);
        playerControl.setStreamType(cStreamType());
        playerControl.setPlayMode(mPlayMode);
    }

    /**
     * A manual switch turns adaptation off and cancels any running switch. Asking for the current
     * index reports success at once with its source, or an empty string when out of range.
     */
    @Override
    public void switchResolution(int index, IQHVCPlayerAdvanced.QHVCSwitchResolutionListener listener) {
        PlayerLogger.i(TAG, "switch resolution.");
        isResolutionAdapt = false;
        if (null != mResolutionMgr
                && !mResolutionMgr.isUnStart()) {
            switchResolutionStop("handle switch. stop last switch!");
        }

        if (mSourceIndex == index) {
            if (null != listener) {
                String url = "";
                if (null != mSource && index < mSource.length) {
                    url = mSource[index];
                }
                listener.onSuccess(index, url);
            }
        } else {
            switchResolutionImpl(index, listener, false);
        }
    }

    /**
     * Fails early unless playing, allowed by the monitor and idle in the manager. Caching is
     * stopped to get the position where the new stream should join, then the switch point and its
     * wall-clock delay are chosen.
     */
    private void switchResolutionImpl(int index, IQHVCPlayerAdvanced.QHVCSwitchResolutionListener l, boolean isAdapt) {
        PlayerLogger.d(TAG, "switch resolution impl. index: " + index + " isAdapt: " + isAdapt);
        if (!isPlaying()) {
            PlayerLogger.d(TAG, "failed. player not in playing...");
            if (null != l) {
                l.onError(-1, "player not in playing...");
            }
            return;
        }

        if (null != mPlayMonitor
                && !mPlayMonitor.needSwitchResolution(mContext, isAdapt)) {
            if (null != l) {
                l.onError(-1, "");
            }
            return;
        }

        if (null != mResolutionMgr
                && !mResolutionMgr.isUnStart()) {
            PlayerLogger.d(TAG, "failed. switch resolution doing...");
            if (null != l) {
                l.onError(-1, "switch resolution doing...");
            }
            return;
        }

        if (null != l) {
            l.onPrepare();
        }
        int curPos = getCurrentPosition();

        long cacheDuration = 0;
        long[] timestamp = new long[1];
        int ret = -1;
        mPlayerLock.lock();
        try {
            if (null != mPlayerControl) {
                cacheDuration = mPlayerControl.getCacheDuration();
            }
            ret = mPlayerControl.stopCache(timestamp, 1);
        } finally {
            mPlayerLock.unlock();
        }
        PlayerLogger.d(TAG, "stop cache. ret: " + ret + " timestamp: " + timestamp[0]);
        // Adaptive: a valid timestamp is the join point with delay timestamp - position clamped at
        // 0; a negative timestamp forces a switch at the current position; a failed stop reports
        // -2.
        if (isAdapt) {
            if (0 == ret
                    && (timestamp[0] >= 0)) {
                long switchDelay = timestamp[0] - curPos;
                if (switchDelay < 0) {
                    switchDelay = 0;
                }
                switchResolutionBeginProxy(index, l, (int) timestamp[0], switchDelay);
            } else if (0 == ret) {
                if (null != mResolutionMgr) {
                    mResolutionMgr.setForceSwitch(true);
                }
                switchResolutionBeginProxy(index, l, getCurrentPosition(), 0);
            } else {
                if (null != l) {
                    l.onError(-2, "stop cache failed! " + ret);
                }
                if (null != mPlayMonitor) {
                    mPlayMonitor.resetStat();
                }
            }
        } else {
            // Manual: 5000 ms scaled by the rate gives the media time to preload. At rate 1.5 that
            // is 7500; with 9000 ms cached the join point is position + 7500 and the delay 5000
            // ms, otherwise a forced switch at the current position.
            int delayMillis = (int) (5000.0f * mPlayBackRate);
            if (cacheDuration > delayMillis) {
                switchResolutionBeginProxy(index, l, curPos + delayMillis, 5000L);
            } else {
                if (null != mResolutionMgr) {
                    mResolutionMgr.setForceSwitch(true);
                }
                switchResolutionBeginProxy(index, l, curPos, 0);
            }
        }
    }

    /**
     * An index past the last source is dropped without notifying the listener. With P2P the target
     * source gets its own task URL.
     */
    private void switchResolutionBeginProxy(final int index, final IQHVCPlayerAdvanced.QHVCSwitchResolutionListener l,
                                            final int switchPos, final long switchDelay) {
        if (index > (mSource.length - 1)) {
            PlayerLogger.d(TAG, "switchResolutionBeginProxy index error!!!");
            return;
        }

        P2PServerHelper p2PServerHelper = getP2PServerHelper();
        if (p2PServerHelper != null) {
            p2PServerHelper.createTask(mSource[index], mForceP2P, new P2PServerHelper.CreateTaskCallback() {
                @Override
                public void onCallback(int ret, String p2pUrl) {
                    switchResolutionBegin(index, l, switchPos, switchDelay, p2pUrl);
                }
            });
        } else {
            switchResolutionBegin(index, l, switchPos, switchDelay, mSource[index]);
        }
    }

    /**
     * Records the target index and listener, then lets the manager open a second player at the
     * join point. Its callbacks move the manager to status 5 and schedule the swap, stop the
     * switch while paused, or report an error.
     */
    private void switchResolutionBegin(int index, IQHVCPlayerAdvanced.QHVCSwitchResolutionListener l,
                                       int switchPos, long switchDelay, String p2pUrl) {
        PlayerLogger.d(TAG, "switch begin. index: " + index + " curPos: " + getCurrentPosition() + " switchPos: " + switchPos + " switchDelay: " + switchDelay);

        mSourceIndexCache = index;
        switchResolutionListener = l;
        mResolutionMgr.switchResolution(mContext, this, mConfig, mChannelId,
                mSessionIdInitValue, mPlayerSettings, index, p2pUrl, switchPos, new QHVCResolutionMgr.OnSwitchListener() {
                    @Override
                    public void openLiveTimeout(int playerId, PlayerControl control, String url) {
                        if (null != mResolutionMgr) {
                            mResolutionMgr.updateStatus(5);
                        }
                        if (mEventHandler != null && null != mPlayerControl) {
                            if (isPaused()) {
                                switchResolutionStop("is paused");
                            } else if (isPlaying()) {
                                postDelayedMsg(switchResolutionRunable, 0);
                            } else {
                                switchResolutionRunError(-1, "");
                            }
                        } else {
                            switchResolutionRunError(-1, "");
                        }
                    }

                    @Override
                    public void onPlayerOpened(int playerId, PlayerControl control, int secondPlayerPos, String url) {
                        if (null != mResolutionMgr) {
                            mResolutionMgr.updateStatus(5);
                        }
                        if (mEventHandler != null && null != mPlayerControl) {
                            if (isPaused()) {
                                switchResolutionStop("is paused");
                            } else if (isPlaying()) {
                                // The swap waits until playback reaches the second player's
                                // position, scaled by the rate: second player at 65000, current
                                // 60000 and rate 2 gives 2500 ms; a negative wait swaps at once.
                                long curPos = getCurrentPosition();
                                long delayMillis = secondPlayerPos - curPos;
                                if (!isDefaultPlayBackRate(mPlayBackRate)) {
                                    PlayerLogger.d(TAG, "playback rate: " + mPlayBackRate + " old delay: " + delayMillis);
                                    delayMillis = (int) (delayMillis / mPlayBackRate);
                                }

                                PlayerLogger.d(TAG, "second player pos: " + secondPlayerPos + " current pos: " + curPos + "real switch delay: " + delayMillis);
                                if (delayMillis > 0) {
                                    postDelayedMsg(switchResolutionRunable, delayMillis);
                                } else {
                                    postDelayedMsg(switchResolutionRunable, 0);
                                }
                            } else {
                                switchResolutionRunError(-1, "");
                            }
                        } else {
                            switchResolutionRunError(-1, "");
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        switchResolutionRunError(errorCode, errorMsg);
                    }
                }, isResolutionAdapt, switchDelay, mPlayBackRate);
    }

    /**
     * mSourceIndex already holds the new index when this runs. Result 0 completes the switch now;
     * results 1 and 2 report only onStart, and onSuccess follows from onPlayerMsg when video
     * becomes ready.
     */
    private void switchResolutionRunSuccess(int switchRunRet, String url) {
        PlayerLogger.d(TAG, "switch resolution suc. idx:" + mSourceIndex + " url: " + mSource[mSourceIndex]);
        if (null == url || !url.equals(mSource[mSourceIndex])) {
            PlayerLogger.d(TAG, "switch resolution success. url not match!!!");
        }
        if (null != mResolutionMgr) {
            mResolutionMgr.updateStatus(7);
        }
        if (null != mResolutionMgr) {
            mResolutionMgr.resetValue();
        }
        if (0 == switchRunRet) {
            mSwitchResolutionDoing = false;
            if (!isDefaultPlayBackRate(mPlayBackRate)) {
                mPlayerLock.lock();
                try {
                    if (null != mPlayerControl) {
                        mPlayerControl.setPlayBackRate(mPlayBackRate);
                    }
                } finally {
                    mPlayerLock.unlock();
                }
            }
            if (null != switchResolutionListener) {
                switchResolutionListener.onStart();
                switchResolutionListener.onSuccess(mSourceIndex, mSource[mSourceIndex]);
            }
        } else if (2 == switchRunRet
                || 1 == switchRunRet) {
            if (null != switchResolutionListener) {
                switchResolutionListener.onStart();
            }
        }
        if (null != mPlayMonitor) {
            mPlayMonitor.stat(3, 0, 0, null);
        }
    }

    /**
     * Ignored when no switch is running; otherwise records the failure and stops the switch.
     */
    private void switchResolutionRunError(int errorCode, String errorMsg) {
        PlayerLogger.d(TAG, "switch resolution failed. " + errorCode + " " + errorMsg);
        if (null != mResolutionMgr
                && !mResolutionMgr.isUnStart()) {
            if (null != mPlayMonitor) {
                mPlayMonitor.stat(3, -1, 0, null);
            }
            switchResolutionStop("errorCode: " + errorCode + " " + errorMsg);
        }
    }

    /**
     * Swaps the second player in under the player lock and returns -1 on any refusal. Adaptive
     * switches without force are refused when positions differ by more than 2000 * rate ms, so at
     * rate 1 a 2500 ms gap returns -1.
     */
    private int switchResolutionRun(int secondPlayerId, final PlayerControl secondPlayerCtrl,
                                    int secondPlayerPosition, String newUrl, int prepareStatus, String sessionId) {
        int ret = -1;
        Logger.i(TAG, "switch resolution run");
        final PlayerControl cacheFirstPlayerCtrl;
        mPlayerLock.lock();
        try {
            if (null == mPlayerControl || secondPlayerId == 0
                    || null == secondPlayerCtrl
                    || null == newUrl) {
                return ret;
            }

            if (!isPlaying()) {
                return ret;
            }
            int curPos = getCurrentPosition();
            Logger.e(TAG, "real switch. position: " + curPos + " second player position: " + secondPlayerPosition + " diff: " + (secondPlayerPosition - curPos));
            if (null != mResolutionMgr
                    && !mResolutionMgr.isForceSwitch()
                    && isResolutionAdapt
                    && (Math.abs(secondPlayerPosition - curPos) > 2000.0f * mPlayBackRate)) {
                return ret;
            }

            Logger.i(TAG, "switch resolution run. begin");
            // The old player is muted and paused and the view's surface paused so neither plays or
            // draws during the swap; the caller's mute choice is restored on the new player.
            boolean isMute = mMute;
            mPlayerControl.setMute(true);
            mPlayerControl.pause(-1);
            ILiveCloudDisplay display = mCurrentDisplay;
            if (display instanceof QHVCTextureView) {
                PlayerLogger.d(TAG, "QHVCTextureView pause surface");
                ((QHVCTextureView) display).pauseSurface();
            }
            if (!TextUtils.isEmpty(mSessionId)) {
                Stats.userStop(mSessionId);
            }
            // The cached position and doing flag are set before the control is replaced, so
            // position readers see the old position throughout the swap.
            cacheFirstPlayerCtrl = mPlayerControl;
            mSwitchResolutionDoingCachePosition = curPos;
            mSwitchResolutionDoing = true;
            mPlayerControl = secondPlayerCtrl;
            mPlayerControl.setCallback(null);
            mPlayerId = secondPlayerId;
            mPlayerControl.setCallback(this);
            mSessionId = sessionId;
            if (null != display) {
                display.setHandle(secondPlayerId);  //secondplayer set surface
            }
            setPlayMode(mPlayMode);
            mPlayUrl = newUrl;
            mPlayerControl.setMute(isMute);
            mMute = isMute;
            PlayerLogger.e(TAG, "switch resolution. prepare status: " + prepareStatus);
            // prepareStatus 0 starts the new player and returns 2; 1 and 2 mark the state PAUSED
            // so start() resumes it, returning 1 and 0.
            if (prepareStatus == 0) {
                mPlayerControl.startLive();
                ret = 2;
            } else if (prepareStatus == 1) {
                mCurrentState = STATE_PAUSED;
                start();
                ret = 1;
            } else if (prepareStatus == 2) {
                mCurrentState = STATE_PAUSED;
                start();
                ret = 0;
            } else {
                PlayerLogger.e(TAG, "switch resolution. not support prepare status!");
            }

            if (display instanceof QHVCTextureView) {
                PlayerLogger.d(TAG, "QHVCTextureView resume surface");
                ((QHVCTextureView) display).resumeSurface();
            }

            if (mInBackground) {
                mPlayerControl.setInBackground(mInBackground);
            }
            // Cancels the P2P task of the old source before the index moves to the new one.
            if (mSourceIndex >= 0
                    && mSourceIndex < mSourceRids.length) {
                P2PServerHelper p2PServerHelper = getP2PServerHelper();
                if (p2PServerHelper != null) {
                    p2PServerHelper.cancelTask(mSource[mSourceIndex], new P2PServerHelper.CancelTaskCallback() {
                        @Override
                        public void onCallback(int ret) {
                        }
                    });
                }
            }
            mSourceIndex = mSourceIndexCache;
            if (mSourceIndex >= 0
                    && mSourceIndex < mSourceRids.length) {
                mSn = mSource[mSourceIndex];
            }
            if (null != mLocalServerHelper
                    && null != mSourceRids
                    && mSourceIndex >= 0
                    && mSourceIndex < mSourceRids.length) {
                mLocalServerHelper.setDataSource(mSourceRids[mSourceIndex], mSource[mSourceIndex]);
            }
            PlayerLogger.d(TAG, "second player playing...");
            // The old player closes on a separate thread that waits for mPlayerLock, so the close
            // runs only after this method releases it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mPlayerLock.lock();
                    try {
                        if (null != cacheFirstPlayerCtrl) {  //close the first player
                            PlayerLogger.d(TAG, "release switch. first player close: " + cacheFirstPlayerCtrl);
                            cacheFirstPlayerCtrl.close(0);
                        }
                    } finally {
                        mPlayerLock.unlock();
                    }
                }
            }).start();

            Logger.i(TAG, "switch resolution run. end");
        } finally {
            mPlayerLock.unlock();
        }
        return ret;
    }

    /**
     * Acts only when the manager is in status 5. It removes any other pending swap, moves to
     * status 6, and swaps when the second player's info is complete and no seek is running.
     */
    private void switchResolutionRunWrap() {
        PlayerLogger.d(TAG, "multi resolution adapt check.");
        if (null != mPlayerControl
                && null != mResolutionMgr
                && 5 == mResolutionMgr.getSwitchStatus()) {
            PlayerLogger.d(TAG, "remove switch runable. ");
            removeHandlerCallback(switchResolutionRunable);
            mResolutionMgr.updateStatus(6);
            QHVCResolutionMgr.SecondPlayerInfo secondPlayer = mResolutionMgr.getSecondPlayer();
            if (secondPlayer.playerId != 0
                    && null != secondPlayer.control
                    && null != secondPlayer.url
                    && !mIsSeek) {
                long tick = System.currentTimeMillis();
                int ret = switchResolutionRun(secondPlayer.playerId, secondPlayer.control,
                        secondPlayer.position, secondPlayer.url, secondPlayer.prepareStatus, secondPlayer.sessionId);
                if (0 == ret
                        || 2 == ret
                        || 1 == ret) {
                    switchResolutionRunSuccess(ret, secondPlayer.url);
                } else {
                    switchResolutionRunError(-1, "real switch error");
                }
                Logger.w(TAG, "switch resolution use: " + (System.currentTimeMillis() - tick));
            } else {
                Logger.e(TAG, "is seeking: " + mIsSeek + " is play complete: " + isPlayComplete);
                switchResolutionRunError(-1, "switch error. second info invalid.");
            }
        } else {
            Logger.e(TAG, "switch resolution run wrap. do nothing. not waiting switch status.");
        }
    }

    /**
     * A single instance so removeHandlerCallback can cancel a pending swap.
     */
    private Runnable switchResolutionRunable = new Runnable() {
        @Override
        public void run() {
            switchResolutionRunWrap();
        }
    };

    /**
     * Does nothing unless a switch is running. Otherwise it cancels a pending swap, closes the
     * second player from the front of the queue, reports -2 with the reason, and resumes the
     * caching stopped by switchResolutionImpl. The result is 0 in both cases.
     */
    @Override
    public int switchResolutionStop(String reason) {
        PlayerLogger.d(TAG, "stop switch rsolution. reson: " + reason);
        if (null != mResolutionMgr
                && !mResolutionMgr.isUnStart()) {

            if (null != mEventHandler) {
                PlayerLogger.d(TAG, "remove switch runable. ");
                removeHandlerCallback(switchResolutionRunable);
                if (null != mResolutionMgr
                        && !mResolutionMgr.isUnStart()) {
                    mResolutionMgr.updateStatus(8);
                    postAtFrontOfQueueMsg(new Runnable() {
                        @Override
                        public void run() {
                            mResolutionMgr.resetValueWithClosePlayer();
                        }
                    });
                }
            }
            if (null != mPlayMonitor) {
                mPlayMonitor.resetStat();
            }

            if (null != switchResolutionListener) {
                switchResolutionListener.onError(-2, "stop reason: " + reason);
            }

            mPlayerLock.lock();
            try {
                if (null != mPlayerControl) {
                    int ret = mPlayerControl.resumeCache();
                    PlayerLogger.d(TAG, "id: " + mPlayerId + " resumme cache ret: " + ret);
                }
            } finally {
                mPlayerLock.unlock();
            }
        } else {
            PlayerLogger.d(TAG, "stop switch rsolution. not run");
        }

        return 0;
    }

    /**
     * Return codes of switchResolutionRun, matched in switchResolutionRunWrap and
     * switchResolutionRunSuccess.
     */
    interface QHVCSwitchResolutionRunRet {
        int FAILED = -1;
        int VIDEO_IS_READY = 0;
        int OPEN_LIVE_TIMEOUT = 1;
        int NOT_OPEN = 2;
    }

    /**
     * Cancels a running switch, stores the adaptation choice and listener, and sets force
     * switching to match the choice.
     */
    @Override
    public int setResolutionAdapt(boolean isAdapt, IQHVCPlayerAdvanced.QHVCSwitchResolutionListener listener) {
        PlayerLogger.i(TAG, "resolution adapt. isAdapt: " + isAdapt);
        if (null != mResolutionMgr
                && !mResolutionMgr.isUnStart()) {
            switchResolutionStop("resolution adapt. stop last switch!");
        }
        isResolutionAdapt = isAdapt;
        switchResolutionListener = listener;
        if (isAdapt && null != mResolutionMgr) {
            mResolutionMgr.setForceSwitch(true);
        } else {
            mResolutionMgr.setForceSwitch(false);
        }
        if (null != mPlayMonitor) {
            mPlayMonitor.stat(5, 0, 0, null);
        }
        return 0;
    }

    @Override
    public boolean isSystemMediaPlayer() {
        return false;
    }


    /**
     * 1.04 returns true and 1.1 returns false.
     */
    public static boolean isDefaultPlayBackRate(float playbackRate) {
        if (playbackRate > (PLAYBACK_RATE_DEFAULT - FLOAT_EPSINON)
                && playbackRate < (PLAYBACK_RATE_DEFAULT + FLOAT_EPSINON)) {
            return true;
        }
        return false;
    }

    @Override
    public int getPropertyRotate() {
        return mPropertyRotate;
    }

    /**
     * Accepted only when settings exist, filtering is enabled, the mode is user mode and all three
     * values are within the bounds used by the constructor; otherwise ignored. Accepted values
     * apply at once to an existing EGL surface and make the next setSurface use the swap path.
     */
    @Override
    public void setFilterValues(float brightness, float contrast, float saturation) {
        if (null == mPlayerSettings) {
            return;
        }

        if (0 == mPlayerSettings.getFilter_enable()) {
            return;
        }

        if (FILTER_MODE_USER != mPlayerSettings.getFilter_mode()) {
            return;
        }

        if (brightness < -0.2f || brightness > 0.35f
                || contrast < 0.9f || contrast > 1.6f
                || saturation < 0.15f || saturation > 2.0f) {
            return;
        }

        mUseFilter = true;
        mBrightnessValue = brightness;
        mContrastValue = contrast;
        mSaturationValue = saturation;

        if (null != mSurfaceTextureEGLSurface) {
            mSurfaceTextureEGLSurface.setFilterValues(mBrightnessValue, mContrastValue, mSaturationValue);
        }

    }

    private boolean isUseFilter() {
        return mUseFilter;
    }

    /**
     * Read lazily by getP2PServerHelper.
     */
    @Override
    public void enableP2P(boolean enable) {
        mP2PEnable = enable;
    }

    public static void clearP2PCache() {
        P2PServerHelper.clearCache();
    }

    public static void setP2PCacheSize(int cacheSize) {
        P2PServerHelper.setCacheSize(cacheSize);
    }

    public static void enableP2PUpload(boolean enableUpload) {
        P2PServerHelper.enableUpload(enableUpload);
    }

    /**
     * Creates the helper once when P2P is enabled and the helper is valid. Each call sets the log
     * level and initializes it again, and a failed initialization drops it so a later call can
     * create a new one.
     */
    private P2PServerHelper getP2PServerHelper() {
        if (null == mP2PServerHelper && mP2PEnable) {
            P2PServerHelper p2PServerHelper = new P2PServerHelper();
            if (p2PServerHelper != null && p2PServerHelper.isValid()) {
                mP2PServerHelper = p2PServerHelper;
            }
        }
        if (mP2PServerHelper != null) {
            mP2PServerHelper.setLogLevel(getP2PLogLevel());
            int ret = mP2PServerHelper.initialize(mContext, P2PServerHelper.getP2PCacheDir(), mChannelId, "", null);
            if (P2PServerHelper.ERROR_OK != ret) {
                mP2PServerHelper = null;
            }
        }
        return mP2PServerHelper;
    }

    private int getP2PLogLevel() {
        if (Logger.LOG_ENABLE) {
            return P2PServerHelper.LOG_LEVEL_TRACE;
        } else {
            return P2PServerHelper.LOG_LEVEL_NONE;
        }
    }

    /**
     * Runs the hardware-decoder fallback on the calling thread with a fake message.
     */
    public void test_hard_decoder_error() {
        PlayerLogger.d(TAG, "QHVCPlayer test_hard_decoder_error");
        onPlayerMsgHandle(getHandle(), -800, 0, 0, 0);
    }

    public boolean getRecordingState() {
        return isRecording;
    }

}
