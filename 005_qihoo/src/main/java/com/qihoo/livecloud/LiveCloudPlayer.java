/*
 * Wraps a native media player behind a start/stop/seek interface and turns its numeric messages
 * into OnLiveCloudCallback events. The normal call order is setConfig, setDataSource,
 * prepareAsync, start after onPrepared, then stop and release. For a live stream, prepareAsync may
 * first ask a scheduling service for the play address; otherwise the source string is played as
 * given. Settings made before a native handle exists are saved in pending fields and replayed by
 * setPlayerId once a handle arrives. For on-demand playback, a one-second Timer reports progress,
 * cache and completion, and can trigger a resolution switch: ResolutionMgr opens a second player,
 * which switchResolutionRun then swaps in for the current one.
 */
package com.qihoo.livecloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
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
import com.qihoo.livecloud.resolution.PlayMonitor;
import com.qihoo.livecloud.resolution.ResolutionMgr;
import com.qihoo.livecloud.settings.GPWebrtcSettings;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.LiveCloudConfig;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.Schedule;
import com.qihoo.livecloud.tools.ScheduleCallBack;
import com.qihoo.livecloud.tools.ServerAddrs;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.tools.Version;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.livecloud.utils.PlayerUtil;
import com.qihoo.livecloud.view.TexturePlayView;
import com.qihoo.livecloud.view.elgcore.SurfaceTextureEGLSurface;
import com.qihoo.videocloud.model.MediaInformation;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementing PlayerCallback lets the native layer call back into this object through
 * onPlayerMsg, onUpdateStatus, onMessage and onUserDefineData once setCallback(this) has been
 * called on a PlayerControl.
 */
public class LiveCloudPlayer implements ILiveCloudPlayer, PlayerCallback {
    private static final String TAG = "LiveCloudPlayer";

    /**
     * The numeric order of these states matters: start compares mCurrentState <= STATE_IDLE, so
     * ERROR (-1), UNINIT (0) and IDLE (1) all make start return without opening anything.
     */
    private final static int STATE_ERROR = -1;
    private final static int STATE_UNINIT = 0;
    private final static int STATE_IDLE = 1;
    private final static int STATE_PREPARING = 2;
    private final static int STATE_PLAYING = 3;
    private final static int STATE_PAUSED = 4;
    private final static int STATE_STOP = 5;
    private final static int STATE_COMPLETED = 6;

    /**
     * Stays UNINIT until setDataSource moves it to IDLE; release puts it back to UNINIT. It is
     * read from the timer thread and from native callback threads as well as from the caller.
     */
    private int mCurrentState = STATE_UNINIT;
    private boolean mScreenOnWhilePlaying = false;
    private PowerManager.WakeLock mWakeLock = null;

    //近点分发创建的流地址
    private String mPlayUrl;
    /**
     * A value of 2 makes isVod true and 1 makes isLive true; any other value is neither, so start
     * opens nothing for it on the non-proto-2 path.
     */
    private int mPlayType;
    /**
     * True between a buffering-start and a buffering-end report from replayStatusUpdate; while it
     * is set, further reports with user 1 are treated as progress percentages.
     */
    private boolean mBufferingUpdate = false;

    private volatile LiveCloudConfig mLiveCloudConfig;
    private volatile PlayerControl mPlayerControl;
    private Context mContext;
    private OnLiveCloudCallback mCallback;
    private ILiveCloudDisplay mCurrentDisplay;
    /**
     * Holds every display ever passed to setDisplay, compared by identity, so switching back to an
     * earlier display does not add it again. It is created lazily and set to null by release.
     */
    private LinkedList<ILiveCloudDisplay> mDisplayList = null;

    /**
     * Set when a display arrives before a native handle exists, or after stop; setPlayerId then
     * hands the new handle to mCurrentDisplay and clears it.
     */
    private boolean firstSetDisplay = false;
    /**
     * Handle returned by the native open call. onPlayerMsg drops messages whose handle differs
     * from it, and 0 means there is no usable player yet.
     */
    private int mPlayerId = 0;
    /**
     * Guards startRender so it runs once per play; stop and resumePlay clear it so the next
     * video-ready message starts rendering again.
     */
    private boolean mFirstFrame = false;
    private boolean mMute = false;
    /**
     * Marks a mute change made while no handle existed; setPlayerId and the audio/video ready
     * messages apply mMute and clear it.
     */
    private boolean mUpdateMute = false;

    //解码模式设置
    private int mDecodeMode = 10;

    //播放延时
    private int mDelaySecond = 0;

    //格式不支持错误，用于忽略随后的初始化失败消息
    private boolean mFormatNotSupport = false;
    /**
     * Scheduling service address given to Schedule.scheduleDoscheduling; doPrepare replaces it
     * unless test_setSchedulingUrl set it or the cid contains the token checked there.
     */
    private String mUrl = "http://g2.schedule.example/";
    /**
     * Protocol returned by scheduling. Only the value 2 selects openLivePlayer in start; the
     * no-scheduling path sets it to 8 so the on-demand or direct-URL branch is used.
     */
    private int mReturnProto = 8;

    private int mType = 0;

    /**
     * Protocol passed to scheduling; test_setProto limits it to 1..7 and falls back to 1
     * otherwise.
     */
    private int mProto = 1;

    private PlayerSettings mPlayerSettings = null;
    private boolean mSetScheduleUrl = false;

    /**************** 接口设置信息 ****************/
    private boolean mInBackground = false;
    /**
     * Pending flag: setInBackground could not reach the native player yet, so setPlayerId replays
     * mInBackground later.
     */
    private boolean mSetInBackground = false;
    /**
     * Taken from the scheduling result; 1 makes playback start report onInfo(110, 1) and a -920
     * message report onInfo(110, 0) before the restart.
     */
    private int mIsHevc = 0;
    /**
     * Set by resumePlay after an H.265 failure so the next successful scheduling result calls
     * start(0) directly instead of onPrepared; stop clears it.
     */
    private boolean mFailedHevcplayback = false;
    private boolean mAddToGroup = false;
    private int mGroup = 0;
    /**
     * Last requested seek position; a non-zero value, like mIsSeeking, makes the end of buffering
     * report onSeekComplete.
     */
    private int mSeekTo = 0;
    /**
     * True from seekTo until replayStatusUpdate sees buffering end; while set, the timer does not
     * start an adaptive switch and switchResolutionRunWrap refuses to swap players.
     */
    private volatile boolean mIsSeeking = false;

    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * On a non-main thread this is assigned by a newly started looper thread, so it stays null
     * until that thread has run.
     */
    private Handler mHandler;
    private String mFilePath = null;
    private long mMaxCacheDuration = 0;
    private long mMaxCacheFileSize = 0;
    /**
     * Pending flag with the three fields above: setCacheFilePath stores its arguments here when
     * there is no handle and setPlayerId replays them.
     */
    private boolean mSetCacheFilePath = false;
    private int mMode = 0;
    /**
     * Pending flag for mMode, replayed by setPlayerId; mMode is also reused by
     * setPlayerControlConfig and by switchResolutionRun for the new player.
     */
    private boolean mSetPlayMode = false;
    /**
     * Mapped by cStreamType to 0 for "audio", 1 for "video" and 2 for anything else, including the
     * default "all"; also sent to scheduling as given.
     */
    private String mStreamType = "all";
    /**
     * Passed to setPreviewDuration right after a successful open when positive; stop resets it to
     * 0, so it must be set again before each start.
     */
    private int previewDuration = 0;
    /**
     * Set when audio becomes ready while video is absent (para1 0 on -992); a later video-ready
     * message clears it and starts rendering if already playing.
     */
    private volatile boolean onlyAudioPlay = false;
    private volatile boolean videoReadyMsgReceive = false;
    private volatile boolean audioReadyMsgReceive = false;
    /**
     * Guards completion so onCompletion fires once per play, whether it comes from the native -974
     * message or from the timer seeing position equal to duration.
     */
    private volatile boolean isPlayComplete = false;

    /**
     * Intermediate EGL renderer used in swap mode: the native decoder draws into mSurfaceRead,
     * built from this object's own texture, and it redraws into the display texture and, when
     * recording in HD, into the recorder texture.
     */
    private SurfaceTextureEGLSurface mSurfaceTextureEGLSurface;
    private Surface mSurfaceRead = null;
    /**
     * Last display texture seen in direct mode; a different texture forces mSurfaceRead to be
     * released and rebuilt for it.
     */
    private SurfaceTexture mSurfaceTextCache = null;
    /**
     * Last texture passed to setSurface; it lets repeated null calls return early.
     */
    private SurfaceTexture mSurfaceTextureCheck = null;
    private int mSurfaceX;
    private int mSurfaceY;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * Once set, by hardware decoding or HD recording, setSurface keeps using the EGL intermediary;
     * only release resets it.
     */
    private boolean mUseSwapSurface = false;
    /**
     * Copied from the config's sid in setConfig and passed to ResolutionMgr for the second player.
     * It is not updated when resumePlay or a switch changes the config's sid.
     */
    private String mSessionId = "";
    public static final String SESSION_ID_SUFFIX_SWITCH = "__switch";
    /**
     * Appended by resumePlay to the config's sid, so the restart after an H.265 failure reports
     * under a separate stats session.
     */
    public static final String SESSION_ID_SUFFIX_HEVC_FAILED = "__hevc_failed";
    

    /**
     * resolution switch
     */
    private volatile boolean isResolutionAdapt = false;
    private volatile SwitchResolutionListener switchResolutionListener;
    /**
     * Optional per-source ids, parallel to mSource; when present, a committed switch hands the new
     * rid and URL to mLocalServerHelper.
     */
    private String[] mSourceRids;
    private String[] mSource;
    /**
     * Index of the source now playing. mSourceIndexCache holds the target of a switch in progress
     * and is copied here only after the swap succeeds.
     */
    private volatile int mSourceIndex;
    private volatile int mSourceIndexCache;
    /**
     * True from the player swap until the new player reports video ready or the switch returns
     * ready; meanwhile progress is not reported and getCurrentPosition returns the cached position
     * below.
     */
    private volatile boolean mSwitchResolutionDoing = false;
    private volatile int mSwitchResolutionDoingCachePosition = 0;
    /**
     * Collects playback statistics (state codes 0 to 6 are passed to stat) and decides through
     * needSwitchResolution whether a switch should happen.
     */
    PlayMonitor mPlayMonitor;
    ResolutionMgr mResolutionMgr;
    /**
     * Created only by the rid-taking setDataSource; when present, the timer reads the cache
     * duration through it instead of straight from PlayerControl.
     */
    private LocalServerHelper mLocalServerHelper;

    /**
     * Chosen by startRecorder for mp4 through isUseHdRedord; when true, recording goes through
     * mRecorderSDK and the EGL intermediary instead of the native recorder.
     */
    private boolean mUseHdRedord = false;
    QHVCRecorderSDK mRecorderSDK;
    
    /**
     * Set in prepareAsync; reportPlayStart subtracts it to log how long the first frame took.
     */
    private long mStatBeginTick;

    private static final String VERSION_2 = "2.0.0.17122101";


    public static String getVersion() {
        return VERSION_2;
    }

    public static String getNativeVersion() {
        return PlayerControl.getNativeVersion();
    }

    /**
     * The application context is kept instead of the given one so the player does not hold an
     * Activity alive. The native libraries and cloud settings are loaded before any player exists.
     */
    public LiveCloudPlayer(Context context) {
        PlayerLogger.d(TAG, "LiveCloudPlayer init");
        Version.check("2.0.0.0");
        mContext = context.getApplicationContext();
        setAppContext(mContext);
        Stats.coreOpenLuaLib("");
        Stats.coreOpenUdxLib("");
        mPlayerSettings = PlayerSettings.fromJsonStr(CloudControlManager.getInstance().getConfigJson());
        if (mPlayerSettings != null) PlayerLogger.i(TAG, "LiveCloudPlayer " + mPlayerSettings.toString());
        // Posted work (H.265 restart, decoder fallback, completion, resolution switching) needs a
        // Looper. Off the main thread a dedicated looper thread is started; release quits that
        // looper again.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mHandler = new Handler(Looper.getMainLooper());
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    mHandler = new Handler(Looper.myLooper());
                    Looper.loop();
                }
            }).start();
        }
        mPlayMonitor = new PlayMonitor();
        mResolutionMgr = new ResolutionMgr();
    }

    @Override
    public void setDataSource(String sn, int playType) {
        if (mLiveCloudConfig == null) {
            if (mCallback != null) {
                mCallback.onError(201, 1001L);
            }
            return;
        }
        mLiveCloudConfig.setSn(sn);
        mPlayType = playType;
        setCurState(STATE_IDLE);
        PlayerLogger.i(TAG, "setDataSource sn=" + sn + " playType=" + playTypeStr(playType));
        // Passing a null rid leaves the local cache helper without an id, so its getCacheDuration
        // falls back to PlayerControl.
        if (mLocalServerHelper != null) {
            mLocalServerHelper.setDataSource(null, sn);
        }
    }

    @Override
    public void setDataSource(String rid, String sn, int playType) {
        if (mLiveCloudConfig == null) {
            if (mCallback != null) {
                mCallback.onError(201, 1001L);
            }
            return;
        }
        setDataSource(sn, playType);
        if (mLocalServerHelper == null) {
            synchronized (LocalServerHelper.class) {
                if (mLocalServerHelper == null) {
                    mLocalServerHelper = new LocalServerHelper();
                }
            }
        }
        mLocalServerHelper.setDataSource(rid, sn);
    }

    @Override
    public void setDataSource(String[] source, int index, int playType) {
        if (source == null || source.length <= 0 || index < 0 || index >= source.length || playType != 2) {
            if (mCallback != null) {
                mCallback.onError(201, 1003L);
            }
            return;
        }

        // Clearing the rids keeps a later switch from pairing stale ids with these sources in
        // switchResolutionRun.
        mSourceRids = null;
        mSource = source;
        mSourceIndex = index;

        setDataSource(source[index], playType);

        if (mPlayMonitor != null) {
            // Tells the monitor which source list and starting index are in use, for example index
            // 1 of three URLs.
            mPlayMonitor.stat(2, index, 0, source);
        }
    }

    @Override
    public void setDataSource(String[] rids, String[] source, int index, int playType) {
        if (source == null || source.length <= 0 || rids == null || source.length != rids.length || index < 0 || index >= source.length || playType != 2) {
            if (mCallback != null) {
                mCallback.onError(201, 1003L);
            }
            return;
        }

        mSourceRids = rids;
        mSource = source;
        mSourceIndex = index;

        setDataSource(rids[index], source[index], playType);

        if (mPlayMonitor != null) {
            mPlayMonitor.stat(2, index, 0, source);
        }
    }

    @Override
    public void setConfig(LiveCloudConfig config) {
        mLiveCloudConfig = config;
        if (config != null) {
            mSessionId = config.getSid();
        }
        PlayerLogger.i(TAG, "set config: " + mLiveCloudConfig);
    }

    public LiveCloudConfig getConfig() {
        PlayerLogger.d(TAG, "get config: " + mLiveCloudConfig);
        return mLiveCloudConfig;
    }

    @Override
    public void prepareAsync() {
        PlayerLogger.i(TAG, "prepareAsync");
        mStatBeginTick = System.currentTimeMillis();
        if (null != mLiveCloudConfig) {
            Map<String, String> params = new HashMap<>();
            params.put("module", "player");
            params.put("m_ver", getVersion());
            params.put("so_ver", getNativeVersion());

            Stats.sessionStart(mLiveCloudConfig.getSid(), mLiveCloudConfig.getUid(), mLiveCloudConfig.getCid(), mLiveCloudConfig.getNet(), mLiveCloudConfig.getSn(), params);
        } else {
            Logger.w(TAG, "player config is null. not call session start function!");
        }

        if (isNeedSchedule()) {
            doPrepare(0);
        } else {//no调度
            PlayerLogger.d(TAG, "isNeedSchedule not mCallback=" + mCallback);
            if (mLiveCloudConfig != null) {
                mPlayUrl = mLiveCloudConfig.getSn();
                mLiveCloudConfig.setUrl(mPlayUrl);
            }
            // Without a callback the state stays IDLE on this path, so start would then return
            // without opening anything.
            if (mCallback != null) {
                mReturnProto = 8;
                setCurState(STATE_PREPARING);
                mCallback.onPrepared();
            }
        }
    }

    @Override
    public void start(int seekto, boolean accurate) {
        PlayerLogger.i(TAG, "start seekto=" + seekto + ", state=" + mCurrentState + ", vod=" + isVod());
        isPlayComplete = false;
        // For on-demand, pause(0) resumes what pause(-1) paused; a paused live stream just returns
        // without changing state.
        if (mCurrentState == STATE_PAUSED) {
            if (isVod() && mPlayerControl != null) {
                PlayerLogger.d(TAG, "LiveCloudPlayer, play");
                mPlayerControl.pause(0);
                setCurState(STATE_PLAYING);
            }
            return;
        }

        mSeekTo = seekto;

        // Passing the current state only logs it; setCurState is also the logging path.
        setCurState(mCurrentState);
        if (mCurrentState <= STATE_IDLE) {
            return;
        }

        //live or replay
        initPlayerControl(mPlayType);

        if (mPlayerControl != null) {
            // The lock on the control keeps stop and release from closing it while it is being
            // opened here.
            synchronized (mPlayerControl) {
                // A stopped or completed player is reopened from scratch by treating it as
                // PREPARING again.
                if (mCurrentState == STATE_STOP || mCurrentState == STATE_COMPLETED) {
                    mCurrentState = STATE_PREPARING;
                }
                setCurState(mCurrentState);
                if (mCurrentState == STATE_PREPARING) {
                    if (mReturnProto == 2) {
                        if (mPlayerControl != null) {
                            PlayerLogger.i(TAG, "mIsHevc=" + mIsHevc);
                            // A non-zero return is the new handle; 0 means the native player could
                            // not be created and ends in onError(203, 1012) with state ERROR.
                            int ret = mPlayerControl.openLivePlayer(0, 0, mIsHevc);
                            if (ret != 0) {
                                if (mCallback != null) {
                                    mCallback.onInfo(112, 0L);
                                }
                                // setPlayerId runs before setCallback so mPlayerId already matches
                                // when the first native message is filtered in onPlayerMsg.
                                setPlayerId(ret);
                                mPlayerControl.setCallback(this);
                                if (previewDuration > 0) {
                                    mPlayerControl.setPreviewDuration(ret, previewDuration);
                                }
                                mPlayerControl.startLive();
                            } else {
                                setCurState(STATE_ERROR);
                                if (mCallback != null) {
                                    mCallback.onError(203, 1012L);//SDK 创建播放器失败
                                }
                            }
                        }
                    } else {
                        if (isVod()) {
                            replay(seekto, accurate);
                        } else if (isLive()) {
                            rtmpLive();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void start(int seekto) {
        start(seekto, false);
    }

    /**
     * Tells the native layer whether to prefer hardware decoding (1 only when mDecodeMode is 11)
     * together with the app's package name, and reports the choice to stats under the config's
     * sid. If the package lookup fails, an empty name is sent.
     */
    private void setUseHw(PlayerControl playerControl, LiveCloudConfig config) {
        String packageNames = "";
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            packageNames = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        PlayerLogger.d(TAG, "packageName=" + packageNames);
        int decmode = 0;
        if (mDecodeMode == 11) {//硬解码优先
            decmode = 1;
        }
        PlayerLogger.i(TAG, "LiveCloudPlayer, use decode: " + decmode);
        if (playerControl != null) {
            if (config != null) {
                Stats.notifyCommonStat(config.getSid(), "decodemd", 402, 0, "b_hwdecode=" + decmode);
            }
            playerControl.setUseHwDecoderPriority(decmode, packageNames);
        }
    }

    @Override
    public void pause() {
        PlayerLogger.i(TAG, "pause");
        if (isVod()) {
            if (mPlayerControl != null) {
                mPlayerControl.pause(-1);
                setCurState(STATE_PAUSED);

                switchResolutionStop("pause action");
            }
        }
    }

    @Override
    public void stop(int mode) {
        PlayerLogger.i(TAG, "LiveCloudPlayer stop");
        mFailedHevcplayback = false;
        unInitTimer();
        // STOP is set before closing so a concurrent setSurface call returns early instead of
        // attaching a surface to a closing player.
        setCurState(STATE_STOP);
        if (mPlayerControl != null) {
            synchronized (mPlayerControl) {
                if (mPlayerControl != null) {
                    mPlayerControl.close(mode);
                }
            }
        }
        if (mScreenOnWhilePlaying && mWakeLock != null) {
            mWakeLock.release();
            mScreenOnWhilePlaying = false;
        }
        previewDuration = 0;
        onlyAudioPlay = false;
        audioReadyMsgReceive = false;
        videoReadyMsgReceive = false;
        // Forces the next handle to be given to the current display, since a new open returns a
        // new handle.
        firstSetDisplay = true;
        mFirstFrame = false;
        mPlayerId = 0;

        // Synchronized on this to match setSurface, which is synchronized and creates these
        // objects.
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
        PlayerLogger.d(TAG, "LiveCloudPlayer stop end");

        switchResolutionStop("stop action");
    }

    @Override
    public void reset() {
        //not support
    }

    @Override
    public void release() {
        PlayerLogger.i(TAG, "release");
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            Looper looper = mHandler.getLooper();
            if (looper != Looper.getMainLooper()) {
                looper.quit();
            }
        }
        if (mPlayerControl != null) {
            synchronized (mPlayerControl) {
                if (mPlayerControl != null) {
                    // stop already called close, so this avoids closing twice.
                    if (mCurrentState != STATE_STOP) {
                        mPlayerControl.close(0);
                    }
                    mPlayerControl = null;
                }
            }
        }
        unInitTimer();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        if (null != mLiveCloudConfig) {
            Stats.sessionStop(mLiveCloudConfig.getSid());
            Stats.sessionDestroy(mLiveCloudConfig.getSid());
            Schedule.scheduleDestroy(mLiveCloudConfig.getSid());
        }

        setCurState(STATE_UNINIT);

        if (mLiveCloudConfig != null) {
            mLiveCloudConfig = null;
        }

        releaseDisplayList();
        mCurrentDisplay = null;
        mUseSwapSurface = false;
    }

    /**
     * Compares by reference, not equals, so two distinct display objects are always treated as
     * different.
     */
    private boolean find(ILiveCloudDisplay fdisplay) {
        boolean find = false;

        if (mDisplayList != null && mDisplayList.size() > 0) {

            synchronized (mDisplayList) {

                for (Iterator<ILiveCloudDisplay> i = mDisplayList.iterator(); i.hasNext(); ) {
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

    @Override
    public void setDisplay(ILiveCloudDisplay display) {
        PlayerLogger.d(TAG,"setDisplay");
        if (null == display) {
            PlayerLogger.d(TAG, "display is null");
            return;
        }
        if (mDisplayList == null) {
            mDisplayList = new LinkedList<ILiveCloudDisplay>();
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
        } else {
            if (mCurrentDisplay != null) {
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
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        PlayerLogger.d(TAG, "ScreenOnWhilePlaying=" + screenOn);
        mScreenOnWhilePlaying = screenOn;
    }

    @Override
    public void setMute(boolean mute) {
        PlayerLogger.d(TAG, "setMute mMute=" + mMute + " mute=" + mute);
        if (mMute == mute) {
            return;
        }
        mMute = mute;

        if (mPlayerControl != null && mPlayerControl.getPlayerId() != 0) {
            PlayerLogger.d(TAG, "setMute handle=" + mPlayerControl.getPlayerId());
            mPlayerControl.setMute(mute);
        } else {
            mUpdateMute = true;
            PlayerLogger.d(TAG, "setMute mUpdateMute=" + mUpdateMute);
        }
    }

    private int mHalfDisplayer = 0x00;

    /**
     * 0 is ignored. Otherwise the value goes to the player now, or is stored and applied by
     * setPlayerId; it is not cleared after use, so each later handle receives it too.
     */
    public void setHalfDisplay(int half) {
        if (half == 0x00)
            return;
        if (mPlayerControl != null && mPlayerControl.getPlayerId() != 0) {
            PlayerLogger.i(TAG,"setHalfDisplay half : " + half);
            mPlayerControl.setHalfDisplay(half);
        } else {
            mHalfDisplayer = half;
        }
    }

    @Override
    public void setOnLiveCloudCallback(OnLiveCloudCallback callback) {
        mCallback = callback;
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public boolean isPlaying() {
        PlayerLogger.d(TAG, "isPlaying");
        setCurState(mCurrentState);
        return mCurrentState == STATE_PLAYING;
    }

    @Override
    public boolean isPaused() {
        PlayerLogger.d(TAG, "isPaused");
        setCurState(mCurrentState);
        return mCurrentState == STATE_PAUSED;
    }

    @Override
    public boolean snapshot(String filePath) {
        if (mPlayerControl != null) {
            return mPlayerControl.snapshot(filePath);
        }
        return false;
    }

    public static int generateThumbnail(String videoPath, String thumbnailPath, int width, int height, long position) {
        return PlayerControl.generateThumbnail(videoPath, thumbnailPath, width, height, position);
    }

    @Override
    public void seekTo(int msec) {
        seekTo(msec, false);
    }

    @Override
    public void seekTo(int msec, boolean accurate) {
        PlayerLogger.i(TAG, "seekTo=" + msec + " accurate: " + accurate);
        if (isVod()) {
            if (mPlayerControl != null) {
                mSeekTo = msec;
                if (mCurrentState == STATE_COMPLETED) {
                    setCurState(STATE_PLAYING);
                    initTimer();
                }
                isPlayComplete = false;
                mIsSeeking = true;
                int seek = mPlayerControl.seekTo(msec, accurate);
                PlayerLogger.i(TAG, "seekReturn=" + seek);

                if(mPlayMonitor != null){
                    mPlayMonitor.stat(6, 0, 0, null);
                }

                switchResolutionStop("seek action");
            }
        }
    }

    @Override
    public int getDuration() {
        PlayerLogger.d(TAG, "getDuration");
        if (isVod() && mPlayerControl != null) {
            long all = mPlayerControl.getPosition();
            if (all != 0) {
                int total = (int) all;
                return total;
            }
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        PlayerLogger.d(TAG, "getCurrentPosition");
        if (isVod() && mPlayerControl != null) {
            long all = mPlayerControl.getPosition();
            if (all != 0) {
                int pro = (int) (all >> 32);
                if (mSwitchResolutionDoing) {
                    PlayerLogger.d(TAG, "get current position. switch resolution doing cache position: " + mSwitchResolutionDoingCachePosition);
                    return mSwitchResolutionDoingCachePosition;
                }
                return pro;
            }
            return 0;
        }
        return 0;
    }

    private String playTypeStr(int playType) {
        String ptStr = "LIVE";
        if (playType == 2) {
            ptStr = "VOD";
        }
        return ptStr;
    }

    @SuppressLint("Wakelock")
    private void initPlayerControl(int playType) {
        PlayerLogger.d(TAG, "initPlayerControl playType=" + playTypeStr(playType));
        try {
            if (mPlayerControl == null) {
                mPlayerControl = new PlayerControl();
            }
            if (mPlayerControl != null && mLiveCloudConfig != null) {
                mPlayerControl.setUid(mLiveCloudConfig.getUid());
            }
            if (mPlayerControl != null && mLiveCloudConfig != null) {
                mPlayerControl.setCid(mLiveCloudConfig.getCid());
            }
            if (mPlayerControl != null && mLiveCloudConfig != null) {
                mPlayerControl.setSN(mLiveCloudConfig.getSn());
            }
            if (mPlayerControl != null && mLiveCloudConfig != null) {
                mPlayerControl.setSid(mLiveCloudConfig.getSid());
            }
            if (mScreenOnWhilePlaying) {
                PowerManager powerManager = null;
                powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                if (mWakeLock != null && mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
                mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Play Lock");
                mWakeLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isVod() {
        return mPlayType == 2;
    }

    private boolean isLive() {
        return mPlayType == 1;
    }

    /**
     * On-demand playback never schedules. Live playback schedules only when the sn is non-empty
     * and Schedule.scheduleIsNecessary agrees for it.
     */
    private boolean isNeedSchedule() {
        if (isVod()) {
            return false;
        }
        boolean need = false;
        if (mLiveCloudConfig != null && !TextUtils.isEmpty(mLiveCloudConfig.getSn())) {
            need = Schedule.scheduleIsNecessary(mLiveCloudConfig.getSn());
            PlayerLogger.d(TAG, "need schedule=" + need);
        }
        return need;
    }

    /**
     * Opens an HLS player at seekto with the accurate flag passed as 1 or 0. The timer starts
     * before the open so progress polling is already running when the handle arrives. setPlayerId
     * runs even when the open returns 0.
     */
    private void replay(int seekto, boolean accurate) {
        PlayerLogger.d(TAG, "replay=" + seekto);
        initTimer();
        try {
            int ret = 0;
            if (mPlayerControl != null) {
                // The arguments 1 and true are passed through unchanged.
                ret = mPlayerControl.openHls(mPlayUrl, 1, seekto, true, accurate ? 1 : 0);
                setPlayerId(ret);
                if (mPlayerSettings != null) {
                    mPlayerControl.playerSetting(mPlayerSettings);//setting参数
                }
                mPlayerControl.setCallback(this);
                if (ret != 0) {
                    if (previewDuration > 0) {
                        mPlayerControl.setPreviewDuration(ret, previewDuration);
                    }
                    mPlayerControl.startLive();
                }
                PlayerLogger.d(TAG, "open hls handle=" + ret + " seekto=" + seekto);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens mPlayUrl as a live URL and reports onInfo(112, 0) before the handle is checked.
     * startLive and the preview duration are applied only for a non-zero handle.
     */
    private void rtmpLive() {
        PlayerLogger.d(TAG, "rtmpLive");
        if (mPlayerControl != null) {
            int ret = mPlayerControl.openVideoUrl(mPlayUrl);
            PlayerLogger.d(TAG, "openVideoUrl handle : " + ret);

            if (mCallback != null) {
                mCallback.onInfo(112, 0L);
            }

            setPlayerId(ret);
            //对接初始化参数
            if (mPlayerSettings != null) {
                mPlayerControl.playerSetting(mPlayerSettings);
            }
            mPlayerControl.setCallback(this);
            if (ret != 0) {
                if (previewDuration > 0) {
                    mPlayerControl.setPreviewDuration(ret, previewDuration);
                }
                mPlayerControl.startLive();
            }
        }
    }

    /**
     * Starts scheduling for the configured sid. Event 4 with addresses fills mPlayUrl,
     * mReturnProto and mIsHevc and moves to PREPARING. Event 5 sets ERROR and reports onError(202,
     * 1002). Other events are only logged.
     */
    private void doPrepare(final int backup) {
        if (mLiveCloudConfig == null) {
            if (mCallback != null) {
                mCallback.onError(202, 1002L);
            }
            return;
        }
        // Unless a test URL was set or the cid contains this token, the default scheduling address
        // is replaced with the one below.
        if (!mSetScheduleUrl && !mLiveCloudConfig.getCid().contains("bralefen")) {
            mUrl = "http://g.schedule.example/";
        }
        Schedule.scheduleDoscheduling(mLiveCloudConfig.getSid(), mUrl, mDelaySecond, "0", null, mType, mProto, null, null, mLiveCloudConfig.getSign(), "h265", "sd", mStreamType, new ScheduleCallBack() {
            public void scheduleState(int event, int errCode, String sid, ServerAddrs serverAddrs) {
                PlayerLogger.i(TAG, "enent=" + event + " sid=" + sid + " ServerAddrs: " +
                        (serverAddrs == null ? "" : serverAddrs.toString()));
                if (event == 4 && serverAddrs != null) {
                    PlayerLogger.d(TAG, serverAddrs.toString());
                    mReturnProto = serverAddrs.getProto();
                    mPlayUrl = serverAddrs.getMainAddr();
                    mIsHevc = serverAddrs.getIsH265();

                    setCurState(STATE_PREPARING);
                    if (mLiveCloudConfig != null) {
                        mLiveCloudConfig.setUrl(mPlayUrl);
                    }
                    // After an H.265 failure the player restarts by itself instead of asking the
                    // app through onPrepared, because the app already started playback once.
                    if (mFailedHevcplayback) {
                        start(0);
                    } else {
                        if (mCallback != null) {
                            mCallback.onPrepared();
                        }
                    }
                } else if (event == 5) {
                    setCurState(STATE_ERROR);

                    if (mCallback != null) {
                        mCallback.onError(202, 1002L);
                    }
                }
            }
        });
    }

    @Override
    public void onPlayerMsg(int handle, int command, long para1, long para2, int user) {
        if (handle != mPlayerId) {
            PlayerLogger.d(TAG, "player id is diff! handle=" + handle +
                    " command=" + command + " para1=" + para1 + " para2="
                    + para2 + " user=" + user);
            return;
        }

        switch (command) {
            case -1001:
                PlayerLogger.e(TAG, "JPLAYER_MSG_NO_INIT_FAIL");
                // A format-not-supported message (-930) has already reported the error, so the
                // init failure that follows it is swallowed once.
                if (mFormatNotSupport) {
                    mFormatNotSupport = false;
                } else {
                    setCurState(STATE_ERROR);
                    if (mCallback != null) {
                        mCallback.onError(203, 1011L);
                    }
                }
                break;
            case -999:
                PlayerLogger.d(TAG, "JPLAYER_MSG_VIDEO_IS_READY. para1: " + para1);
                // A swapped-in player showing video completes a switch that returned early (status
                // 0 or 1 in switchResolutionRun); the listener then gets the committed index and
                // URL.
                if (mSwitchResolutionDoing) {
                    mSwitchResolutionDoing = false;
                    if (switchResolutionListener != null) {
                        switchResolutionListener.onSuccess(mSourceIndex, mSource[mSourceIndex]);
                    }
                }

                if (!onlyAudioPlay) {
                    // The first video-ready message after opening moves PREPARING to PLAYING,
                    // starts rendering once, starts sound and reports playback start.
                    if (mCurrentState == STATE_PREPARING) {
                        setCurState(STATE_PLAYING);
                        if (mCurrentDisplay != null) {
                            PlayerLogger.d(TAG, "startRender handle : " + mPlayerId);
                            if (!mFirstFrame) {
                                mCurrentDisplay.startRender();
                                mFirstFrame = true;
                            }
                        }
                        if(mPlayerControl != null) {
                            mPlayerControl.playSound();
                        }
                        reportPlayStart();
                        PlayerLogger.d(TAG, "mIsHevc=" + mIsHevc);
                        if (mIsHevc == 1) {
                            if (mCallback != null) {
                                mCallback.onInfo(110, 1L);
                            }
                        }
                    }
                    if (mUpdateMute && mPlayerControl != null) {
                        mPlayerControl.setMute(mMute);
                        mUpdateMute = false;
                    }
                } else {
                    // Audio started alone first, so the state is already PLAYING; this only adds
                    // the first video frame to the display.
                    onlyAudioPlay = false;
                    if (isPlaying() && mCurrentDisplay != null) {
                        PlayerLogger.d(TAG, "startRender handle : " + mPlayerId);
                        if (!mFirstFrame) {
                            mCurrentDisplay.startRender();
                            mFirstFrame = true;
                        }
                    }
                }
                break;
            case 10:
                PlayerLogger.i(TAG, "JPLAYER_MSG_START_SUCCESS");
                break;
            case -920:
                PlayerLogger.e(TAG, "JPLAYER_MSG_FAILED_HEVCPLAYBACK");
                if (mIsHevc == 1) {
                    if (mCallback != null) {
                        mCallback.onInfo(110, 0L);
                    }
                }
                // The H.265 stream is stopped on the handler thread, and 2500 ms later resumePlay
                // schedules again under a new sid so the server can return another stream.
                mHandler.post(new Runnable() {
                    public void run() {
                        PlayerLogger.d(TAG, "stop play h265");
                        Stats.sessionStop(mLiveCloudConfig.getSid());
                        if (mCurrentDisplay != null) {
                            mCurrentDisplay.stopRender();
                        }
                        stop(0);
                    }
                });
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        resumePlay();
                    }
                }, 2500);
                break;
            case -973:
                PlayerLogger.i(TAG, "JPLAYER_MSG_CONNECT_INBACKGOURND");
                if (mCallback != null) {
                    mCallback.onInfo(108, -973L);
                }
                break;
            case -800:
                PlayerLogger.e(TAG, "JPLAYER_MSG_HW_DECODER_IS_NOT_SUPPORT");
                if (mCallback != null) {
                    if (mLiveCloudConfig != null) {

                        // The play URL is URL-encoded into the stats message; if encoding fails
                        // the URL is empty and no stat is sent.
                        String url = "";
                        try {
                            url = URLEncoder.encode(mPlayUrl, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            url = "";
                            PlayerLogger.d(TAG, e.getMessage());
                        }

                        if (!TextUtils.isEmpty(url)) {
                            String s = "b_url=" + url + "&b_ishevc=" + mIsHevc;
                            Stats.notifyCommonStat(mLiveCloudConfig.getSid(), "hwdecodefail", 403, (int)para2, s);
                        }
                    }
                }

                // Falls back to software decoding: saves the position, stops, forces mode 10,
                // restores background mode and starts again at the saved position. The same path
                // is taken through test_hard_decoder_error.
                mHandler.post(new Runnable() {
                    public void run() {
                        PlayerLogger.i(TAG, "JPLAYER_MSG_HW_DECODER_IS_NOT_SUPPORT switch soft decode");
                        int seekValue = getCurrentPosition();
                        stop(0);
                        setDecoderMode(10);
                        PlayerLogger.d(TAG, "LiveCloudPlayer setDecoderMode(ILiveCloudPlayer.DecoderMode.LIVECLOUD_SOFT_DECODE_MODE) seekValue = " + seekValue);
                        if (mInBackground) {
                            setInBackground(true);
                            PlayerLogger.d(TAG, "LiveCloudPlayer setInBackground(true)");
                        }
                        start(seekValue);
                    }
                });
                break;
            case -979:
                PlayerLogger.i(TAG, "JPLAYER_MSG_SESSION_CLOSED");
                if (mCallback != null) {
                    mCallback.onInfo(107, -979L);
                }
                break;
            case -950:
                PlayerLogger.d(TAG, "JPLAYER_MSG_STARTBUFFERING");
                // Buffering is reported only while PLAYING; the return leaves onPlayerMsg
                // completely, not just the switch.
                setCurState(mCurrentState);
                if (mCurrentState != STATE_PLAYING) {
                    return;
                }
                if (mCallback != null) {
                    mCallback.onBufferingUpdate(0, 0);
                }
                break;
            case -949:
                PlayerLogger.d(TAG, "JPLAYER_MSG_STOPBUFFERING");

                setCurState(mCurrentState);
                if (mCurrentState != STATE_PLAYING) {
                    return;
                }
                if (mCallback != null) {
                    mCallback.onBufferingUpdate(1, 100);
                }
                break;
            case -929:
                PlayerLogger.d(TAG, "JPLAYER_MSG_VIDEOCACHE handle=" + handle + " para1=" + para1);
                if (mCallback != null) {
                    if (para1 == 1) {
                        mCallback.onInfo(109, 1L);
                    } else {
                        PlayerLogger.e(TAG, "JPLAYER_MSG_VIDEOCACHE failed");
                        mCallback.onInfo(109, 0L);
                    }
                }
                break;
            case -975:
                setCurState(STATE_ERROR);
                PlayerLogger.e(TAG, "JPLAYER_MSG_CONNECT_FAILED");
                // para1 0 maps to code 1013, 1 to 1030 and any other value to 1000; the state
                // becomes ERROR in every case.
                if (para1 == 0) {
                    if (mCallback != null) {
                        mCallback.onError(203, 1013L);
                    }
                } else if (para1 == 1) {
                    if (mCallback != null) {
                        mCallback.onError(203, 1030L);
                    }
                } else {
                    if (mCallback != null) {
                        mCallback.onError(203, 1000L);
                    }
                }
                break;
            case -974:
                PlayerLogger.i(TAG, "JPLAYER_MSG_CONNECT_COMPLETE");
                // Sends a final progress of duration/duration so a UI bar reaches its end even if
                // the timer missed the last tick.
                if (mCurrentState == STATE_PLAYING && isVod() && mCallback != null) {
                    int duration = getDuration();
                    mCallback.onProgressChange(duration, duration);
                }
                setCurState(STATE_COMPLETED);
                // isPlayComplete is shared with the timer's own completion check, so onCompletion
                // is posted only once per play; posting at the front of the queue makes it run
                // ahead of other queued work.
                if (!isPlayComplete) {
                    isPlayComplete = true;
                    if (mCallback != null && mHandler != null) {
                        mHandler.postAtFrontOfQueue(new Runnable() {
                            @Override
                            public void run() {
                                if (mCallback != null) {
                                    mCallback.onCompletion();
                                }
                            }
                        });
                    }
                }
                break;
            case -977:
                PlayerLogger.d(TAG, "JPLAYER_MSG_RECORD_TIMER");
                if (mCallback != null) {
                    mCallback.onInfo(102, para1);
                }
                break;
            case -987:
                PlayerLogger.e(TAG, "JPLAYER_MSG_RECORD_INVALID_FILE");
                setCurState(STATE_ERROR);
                if (mCallback != null) {
                    mCallback.onError(204, 1041L);
                }
                break;
            case -988:
                PlayerLogger.d(TAG, "JPLAYER_MSG_RECORD_ENDSTREAM");
                if (mCallback != null) {
                    mCallback.onInfo(103, 101L);
                }
                break;
            case -989:
                PlayerLogger.e(TAG, "JPLAYER_MSG_RECORD_ERROR");

                setCurState(STATE_ERROR);
                if (mCallback != null) {
                    mCallback.onError(204, 1040L);
                }
                break;
            case -995:
                mVideoWidth = (int) para1;
                mVideoHeight = (int) para2;
                PlayerLogger.i(TAG, "JPLAYER_MSG_VIDEO_SIZE_CHANGE videoWidth=" + mVideoWidth +" videoHeight="+ mVideoHeight);
                if (null != mCallback) {
                    mCallback.onSizeChanged(mVideoWidth, mVideoHeight);
                }
                break;
            case -700:
                if (mCallback != null) {
                    PlayerLogger.d(TAG, "JPLAYER_MSG_DVRENDER_RESETSURFACE handle=" + handle + " para1=" + para1 + " para2=" + para2);
                    mCallback.onDvRenderCb(handle, -700L, para2);
                }
                break;
            case -994:
                if (mCallback != null) {
                    PlayerLogger.d(TAG, "JPLAYER_MSG_DVRENDER handle=" + handle + " para1=" + para1 + " para2=" + para2);
                    mCallback.onDvRenderCb(handle, para1, para2);
                }
                break;
            case -930:
                setCurState(STATE_ERROR);
                PlayerLogger.e(TAG, "JPLAYER_MSG_ERROR_FORMATNOTSUPPORT");
                // Marks the next -1001 init-failure message to be ignored, since this error has
                // already been reported through onError(205).
                mFormatNotSupport = true;/* 忽略随后的初始化失败消息 */
                if (mCallback != null) {
                    mCallback.onError(205, para1);
                }
                break;
            case -931:
                PlayerLogger.e(TAG, "JPLAYER_MSG_ERROR_FILENOTOPEN handle=" + handle + " command="
                                   + command + " para1=" + para1 + " para2=" + para2 + " user=" + user
                        );

                if (mCallback != null) {
                    mCallback.onError(206, para1);
                }
                break;
            case -998:
                PlayerLogger.d(TAG, "JPLAYER_MSG_VIDEO_RESOLUTION");
                break;
            case -899:
                PlayerLogger.d(TAG, "JPLAYER_MSG_BUSY");
                break;
            case -992:
                PlayerLogger.d(TAG, "JPLAYER_MSG_AUDIO_IS_READY para1: " + para1);
                audioReadyMsgReceive = true;
                // para1 0 means audio is ready without video, so playback starts now as
                // audio-only; any other value waits for the video-ready message to start playing.
                if (0 == para1) {
                    onlyAudioPlay = true;
                    if (mCurrentState == STATE_PREPARING) {
                        setCurState(STATE_PLAYING);
                        if(mPlayerControl != null) {
                            mPlayerControl.playSound();
                        }
                        reportPlayStart();
                        PlayerLogger.d(TAG, "mIsHevc=" + mIsHevc);
                        if (mIsHevc == 1) {
                            if (mCallback != null) {
                                mCallback.onInfo(110, 1L);
                            }
                        }
                    }
                    if (mUpdateMute && mPlayerControl != null) {
                        mPlayerControl.setMute(mMute);
                        mUpdateMute = false;
                    }
                } else {
                    onlyAudioPlay = false;
                }
                break;
            case -1000:
                PlayerLogger.e(TAG, "JPLAYER_MSG_SUBSCRIBE_FAILED");
                setCurState(STATE_ERROR);
                if (mCallback != null) {
                    mCallback.onError(203, 1014L);
                }
                break;
            case -500:
                PlayerLogger.d(TAG, "JPLAYER_MSG_RECORD_SUCCUSS handle=" + handle);
                if (mCallback != null) {
                    mCallback.onInfo(122, para1);
                }
                break;
            case -978://连接mediaserver
                PlayerLogger.d(TAG, "JPLAYER_MSG_SESSION_CONNECTED");
                break;
            case -997:
                PlayerLogger.d(TAG, "JPLAYER_MSG_AUDIO_IS_SILENT");
                break;
            case -996:
                replayStatusUpdate(para1, para2, user);
                break;
            default:
                PlayerLogger.d(TAG, "JPLAYER_MSG_OTHER handle=" + handle + " command="
                                           + command + " para1=" + para1 + " para2=" + para2 + " user=" + user
                );
                break;
        }
    }

    /**
     * Handles on-demand buffer reports. user 1 with buffering already on is a progress update:
     * para1 30 and para2 120 give 30*100/120 = 25 percent, capped at 100. user 1 otherwise starts
     * buffering, and user 0 ends it.
     */
    private void replayStatusUpdate(long para1, long para2, int user) {
        if (user == 1 && mBufferingUpdate) {//上次start的，在buffer中，位置更新
            int progress = 0;
            if (para2 > 0 && para1 > 0) {
                progress = (int) (para1 * 100 / para2);//百分比
            }
            if (progress > 100) {
                progress = 100;
            }
            PlayerLogger.d(TAG, "onBufferingUpdate Buffer.PROGRESS. progress: " + progress);
            if (mCallback != null) {
                mCallback.onBufferingUpdate(2, progress);
            }
            return;
        }

        if (user == 1) {//开始 buffer
            mBufferingUpdate = true;
            if (mCallback != null) {
                PlayerLogger.d(TAG, "onBufferingUpdate Buffer.START. ");
                if (mPlayMonitor != null) {
                    mPlayMonitor.stat(4, 0, 0, null);
                }
                mCallback.onBufferingUpdate(0, 0);
            }
        }

        if (user == 0 && mBufferingUpdate) {//buffer结束
            mBufferingUpdate = false;
            if (mCallback != null) {
                PlayerLogger.d(TAG, "onBufferingUpdate Buffer.STOP. position: " + getCurrentPosition());
                if (mPlayMonitor != null) {
                    mPlayMonitor.stat(4, 1, 0, null);
                }
                mCallback.onBufferingUpdate(1, 100);
                // Buffering that ends after a seek is the seek finishing, so onSeekComplete fires
                // and the seek markers are cleared.
                if (mSeekTo > 0 || mIsSeeking) {
                    mIsSeeking = false;
                    mSeekTo = 0;
                    mCallback.onSeekComplete();
                }
            }
        }
    }

    @Override
    public void onUpdateStatus(int handle, int vbps, int abps, int vfps, int afps, int sdvbps, int sdabps, int sdvfps, int sdafps, int user) {
        if(mCallback != null && mCurrentState == STATE_PLAYING && isLive()){
            PlayerLogger.d(TAG,"onLiveUpdateStatus");
            setCurState(mCurrentState);
            int downloadSpeed = (vbps+abps) / 1024;
            if(downloadSpeed <= 0){
                downloadSpeed = 0;
            }
            mCallback.onInfo(105, downloadSpeed);
            mCallback.onInfo(106, vfps);
        }

    }

    @Override
    public void onUpdateGPPlayState(int handle, long nowTime, long videoBufferTime, long audioBufferTime) {
        if (isLive() && mPlayerSettings != null && mPlayerSettings.getGp_play_state_upload() != 0){
            PlayerLogger.d(TAG, "onUpdateGPPlayerState nt = " + nowTime + ", bvt = " + videoBufferTime + ", bat = " + audioBufferTime);
        }
    }

    /**
     * Applies the same decoder, H.265 decoder, stream type and play mode settings that setPlayerId
     * applies, but to a given control; a null control or handle 0 makes it do nothing.
     */
    public void setPlayerControlConfig(PlayerControl playerControl, LiveCloudConfig liveCloudConfig, int playerId) {
        PlayerLogger.d(TAG, "set player control config.");
        if (playerControl != null && playerId != 0) {
            setUseHw(playerControl, liveCloudConfig);
            setUseQy265dec(playerControl, playerId, true);
            playerControl.setStreamType(cStreamType());
            playerControl.setPlayMode(mMode);
        }
    }

    private Timer mTimer = null;
    private TimerTask mTimerTask = null;

    /**
     * Starts a one-second fixed-rate task on a Timer thread. The null checks keep repeated calls
     * from scheduling a second task; unInitTimer must run before a new task can be created.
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
                    // An error state stops polling; cancelling from inside the task is allowed by
                    // Timer.
                    if (mCurrentState == STATE_ERROR) {
                        PlayerLogger.d(TAG, "drop run");
                        unInitTimer();
                        return;
                    }

                    //切换分辨率过程中不更新进度
                    if (((mCurrentState == STATE_PLAYING || mCurrentState == STATE_PAUSED) && isVod()) &&
                            !mSwitchResolutionDoing
                            ) {
                        if (mPlayerControl != null && mCurrentState == STATE_PLAYING) {
                            long all = 0;
                            synchronized (mPlayerControl) {
                                if (mPlayerControl != null) {
                                    all = mPlayerControl.getPosition();
                                }
                            }
                            if (all != 0) {
                                // For example, a packed value of (30000L << 32) | 120000 gives pro
                                // 30000 and total 120000.
                                int pro = (int) (all >> 32);
                                int total = (int) all;
                                if (mCallback != null && total != 0) {
                                    PlayerLogger.v(TAG, "onProgressChange total : " + total + " pro : " + pro);
                                    mCallback.onProgressChange(total, pro);
                                    // Reaching the end is detected here too, for example total
                                    // 120000 and pro 120000; isPlayComplete keeps this from
                                    // repeating the native completion message.
                                    if (total == pro && !isPlayComplete) {
                                        isPlayComplete = true;
                                        unInitTimer();
                                        setCurState(STATE_COMPLETED);
                                        PlayerLogger.d(TAG, "onCompletion");
                                        mCallback.onCompletion();
                                    }
                                }
                                if (mPlayMonitor != null) {
                                    mPlayMonitor.stat(1, total, pro, null);
                                }
                            }
                        }

                        if (mPlayerControl != null && mCallback != null) {
                            long cacheDuration = 0;
                            synchronized (mPlayerControl) {
                                if (mPlayerControl != null) {
                                    // With a local cache helper its reading wins, and it falls
                                    // back to PlayerControl when it has no value.
                                    cacheDuration = (mLocalServerHelper != null) ? mLocalServerHelper.getCacheDuration() : mPlayerControl.getCacheDuration();
                                }
                            }

                            if(Logger.LOG_ENABLE){
                                Logger.i(TAG,"cache duration: " + cacheDuration);
                            }

                            // Negative cache durations are skipped and not reported.
                            if (cacheDuration >= 0) {
                                if (mCallback != null) {
                                    mCallback.onCacheDuration(cacheDuration);
                                }

                                if (mPlayMonitor != null) {
                                    mPlayMonitor.stat(0, (int) cacheDuration, 0, null);
                                }
                            }
                        }

                    }

                    // The adaptive switch only ever moves to the next index up, for example from
                    // index 0 to 1 of three sources. It needs playing in the foreground, no seek
                    // or completion, an idle ResolutionMgr (status 0) and PlayMonitor agreeing.
                    if(isPlaying() && !mInBackground && !isPlayComplete && !mIsSeeking
                            && isResolutionAdapt && mSource != null && mSourceIndex + 1 < mSource.length
                            &&  mResolutionMgr != null && mResolutionMgr.getSwitchStatus() == 0
                            && mPlayMonitor != null && mPlayMonitor.needSwitchResolution(mContext, true)){//switch resolution adapt
                        PlayerLogger.d(TAG, "need switch resolution");
                        if (mHandler != null){
                            mHandler.postAtFrontOfQueue(new Runnable() {
                                @Override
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
     * Cancels the task before the timer. It is called from stop, release, the completion path and
     * the task itself, and is harmless when nothing is running.
     */
    private void unInitTimer() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            PlayerLogger.d(TAG, "unInitTimer");
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**************** 接口设置 ****************/
    @Override
    public void setDecoderMode(int decodeMode) {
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

    @Override
    public int getDecoderMode() {
        if (mPlayerControl != null) {
            if (mPlayerControl.getUseHwDecoder() == 1) {
                return 11;
            } else {
                return 10;
            }
        }
        return mDecodeMode;
    }

    @Override
    public boolean isInitialized() {
        return mCurrentState == STATE_PREPARING || mCurrentState == STATE_PLAYING || mCurrentState == STATE_PAUSED;
    }

    @Override
    public OnLiveCloudCallback getOnLiveCloudCallback() {
        return mCallback;
    }

    @Override
    public boolean isMute() {
        return mMute;
    }

    @Override
    public void setPlayDelayTime(int second) {
        PlayerLogger.d(TAG, "setPlayDelayTime second : " + second);
        mDelaySecond = second;
    }

    @Override
    public void addToGroup(int group) {
        PlayerLogger.d(TAG, "addToGroup=" + group);
        if (mPlayerControl != null) {
            int openAddGroup = 1;
            if (mPlayerSettings != null) {
                openAddGroup = mPlayerSettings.getOpen_addgroup();
            }
            if (openAddGroup == 1) {
                mPlayerControl.addToGroup(group);
            }
        } else {
            mAddToGroup = true;
            mGroup = group;
        }
    }

    /**
     * Binds a new native handle and replays every setting made while no handle existed: mute,
     * decoder choices, stream type, display handle, background mode, half display, group, cache
     * path and play mode. The mute step runs only if a control exists.
     */
    private void setPlayerId(int playerId) {
        PlayerLogger.d(TAG, "setPlayerId handle=" + playerId);
        if (mPlayerControl != null) {
            mPlayerControl.setPlayerId(playerId);
            PlayerLogger.d(TAG, "setPlayerId mUpdateMute=" + mUpdateMute + " mMute=" + mMute);
            if (mUpdateMute) {
                mPlayerControl.setMute(mMute);
                mUpdateMute = false;
            }
        }

        setUseHw(mPlayerControl, mLiveCloudConfig);
        // mPlayerId is set before the replays below, because setInBackground and setCacheFilePath
        // check it and would otherwise defer again.
        mPlayerId = playerId;
        setUseQy265dec(mPlayerControl, playerId, true);
        mPlayerControl.setStreamType(cStreamType());
        if (firstSetDisplay) {
            if(mCurrentDisplay != null) {
                mCurrentDisplay.setHandle(playerId);
            }
            firstSetDisplay = false;
        }

        //后台播放
        if (mSetInBackground) {
            mSetInBackground = false;
            setInBackground(mInBackground);
        }

        if (mHalfDisplayer != 0) {
            PlayerLogger.d(TAG, "setHalfDisplay mHalfDisplayer=" + mHalfDisplayer);
            mPlayerControl.setHalfDisplay(mHalfDisplayer);
        }

        if (mAddToGroup) {
            mAddToGroup = false;
            addToGroup(mGroup);
        }

        if (mSetCacheFilePath) {
            mSetCacheFilePath = false;
            mPlayerControl.setCacheFilePath(mFilePath, mMaxCacheDuration, mMaxCacheFileSize);
        }
        if (mSetPlayMode) {
            mSetPlayMode = false;
            mPlayerControl.setPlayMode(mMode);
        }
    }

    private int cStreamType() {
        if (mStreamType.equals("audio")) {
            return 0;
        }
        if (mStreamType.equals("video")) {
            return 1;
        }
        return 2;
    }

    public int getPlayerId() {
        if (mPlayerControl != null) {
            return mPlayerControl.getPlayerId();
        }
        return 0;
    }

    @Override
    public void setInBackground(boolean inBackground) {
        PlayerLogger.i(TAG, "setInBackground=" + inBackground);
        mInBackground = inBackground;
        if (mPlayerControl != null) {
            if (mPlayerId != 0) {
                mPlayerControl.setInBackground(inBackground);
            } else {
                mSetInBackground = true;
            }
        } else {
            mSetInBackground = true;
        }
    }

    @Override
    public void setCacheFilePath(String filePath, long maxCacheDuration, long maxCacheFileSize) {
        PlayerLogger.d(TAG, "setCacheFilePath filePath=" + filePath);
        if (mPlayerId != 0 && mPlayerControl != null) {
            mPlayerControl.setCacheFilePath(filePath, maxCacheDuration, maxCacheFileSize);
        } else {
            mSetCacheFilePath = true;
            mFilePath = filePath;
            mMaxCacheDuration = maxCacheDuration;
            mMaxCacheFileSize = maxCacheFileSize;
        }
    }

    @Override
    public void setPlayMode(int mode) {
        PlayerLogger.i(TAG, "setPlayMode mode=" + mode);
        if (mPlayerId != 0 && mPlayerControl != null) {
            mPlayerControl.setPlayMode(mode);
        } else {
            mMode = mode;
            mSetPlayMode = true;
        }
    }

    /**
     * Most state changes go through here so each one is logged. Calling it with the current state
     * only logs it.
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
        }
        PlayerLogger.d(TAG, "CurState=" + curState);
    }

    public long getCurrentStreamTime() {
        PlayerLogger.d(TAG, "getCurrentStreamTime");

        if (mPlayerControl != null) {
            return mPlayerControl.getcurrentstreamtime();
        }
        return 0;
    }

    /**
     * Runs 2500 ms after an H.265 playback failure, after stop has run. It appends a suffix to the
     * sid, for example "abc" becomes "abc__hevc_failed", starts a new stats session, resets the
     * display flags and schedules again only if the stream was H.265.
     */
    private void resumePlay() {
        if (mLiveCloudConfig == null) {
            return;
        }
        PlayerLogger.i(TAG, "resume play h264 mIsHevc=" + mIsHevc);
        //需要生成新的Sid
        mLiveCloudConfig.setSid(mLiveCloudConfig.getSid() + LiveCloudPlayer.SESSION_ID_SUFFIX_HEVC_FAILED);
        Map<String, String> params = new HashMap<>();
        params.put("module", "player");
        params.put("m_ver", getVersion());
        params.put("so_ver", getNativeVersion());
        Stats.sessionStart(mLiveCloudConfig.getSid(), mLiveCloudConfig.getUid(), mLiveCloudConfig.getCid(), mLiveCloudConfig.getNet(), mLiveCloudConfig.getSn(), params);

        firstSetDisplay = true;
        mFirstFrame = false;
        mFailedHevcplayback = true;
        if (mIsHevc == 1) {
            doPrepare(1);
        }
    }

    @Override
    public void onUserDefineData(int handle, byte[] data, int len) {
        PlayerLogger.d(TAG,"onUserDefineData handle=" + handle + " length=" + len);
        if(mCallback != null) {
            mCallback.onUserDefineData(data);
        }
    }

    /**
     * Direct buffer of 40 * 1024 = 40960 bytes handed to the native AAC recorder; onMessage passes
     * this same buffer to the callback and to mRecorderSDK, so its contents are only valid during
     * that call.
     */
    private ByteBuffer mAACByteBuffer = null;
    private int AAC_BUFFER_SIZE = 40 * 1024;
    AudioInfo mAudioInfo;

    @Override
    public void onMessage(int handle, int id, int type, int flags, int size, long data, long time) {
        if (mAACByteBuffer != null && mCallback != null){

            mCallback.onCapMsg(id, type, flags, size, mAACByteBuffer, time);

            if(mRecorderSDK != null) {
                if(mAudioInfo == null){
                    mAudioInfo = new AudioInfo();
                }
                mPlayerControl.getAudioInfo(handle,mAudioInfo);
                mRecorderSDK.writeAudioData(mAACByteBuffer, size, time, mAudioInfo.getChannel(), mAudioInfo.getBitsPerSample(), mAudioInfo.getSampleRate());
            }
        }
    }

    /**
     * The buffer is allocated once and reused across recordings; native capture starts only when a
     * handle exists, stamped with the current time.
     */
    public void startRecordAAC() {
        PlayerLogger.d(TAG, "startRecordAAC");
        try {
            if (mAACByteBuffer == null) {
                //40k初始buffer
                mAACByteBuffer = ByteBuffer.allocateDirect(AAC_BUFFER_SIZE);
            }
            if (mPlayerControl != null && mPlayerId != 0) {
                mPlayerControl.startRecordAAC(mAACByteBuffer, AAC_BUFFER_SIZE, System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopRecordAAC() {
        PlayerLogger.d(TAG, "stopRecordAAC");
        try {
            if (mPlayerControl != null && mPlayerId != 0) {
                mPlayerControl.stopRecordAAC();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPreviewDuration(int duration) {
        previewDuration = duration;
    }

    @Override
    public int getAudioInfo(AudioInfo audioInfo) {
        // Returns -1 when no player is open; otherwise the native result.
        if(mPlayerControl != null && mPlayerId != 0) {
            return mPlayerControl.getAudioInfo(mPlayerId,audioInfo);
        }
        return -1;
    }

    @Override
    public void getMediaInformation(MediaInformation media) {
        if(mPlayerControl != null && mPlayerId != 0){
            mPlayerControl.getMediaInformation(mPlayerId,media);
        }
    }

    private void setAppContext(Context context) {
        PlayerControl.setAppContext(context);
    }

    /**
     * Sends the H.265 decoder flag for a handle: the settings value, reduced to 1 or 0 by whether
     * the device supports it. For example, setting 1 on an unsupported device sends 0; passing
     * false sends 0.
     */
    private void setUseQy265dec(PlayerControl playerControl, int playerId, boolean isUseQy265dec) {
        if (playerId == 0 || playerControl == null) {
            return;
        }

        int useQy265dec = 0;
        if (isUseQy265dec) {
            if (mPlayerSettings != null) {
                useQy265dec = mPlayerSettings.getUse_qy265dec();
            }

            if (useQy265dec != 0) {
                useQy265dec = PlayerUtil.supportQy265dec(mContext) ? 1 : 0;
            }
        }

        PlayerLogger.i(TAG, "setUseQy265dec playerId: " + playerId + " flags: " + useQy265dec);
        playerControl.setUseQy265dec(playerId, useQy265dec);
    }

    private int getUseQy265dec() {
        // Returns -1 when no player is open.
        if (mPlayerId != 0 && mPlayerControl != null) {
            return mPlayerControl.getUseQy265dec(mPlayerId);
        }
        return -1;
    }

    @Override
    public void setStreamType(String type) {
        mStreamType = type;
    }

    @Override
    public void setVolume(float v) {
        if (mPlayerId != 0 && mPlayerControl != null) {
            mPlayerControl.setVolume(v);
        }
    }

    @Override
    public float getVolume() {
        if (mPlayerId != 0 && mPlayerControl != null) {
            return mPlayerControl.getVolume();
        }
        return -1F;
    }

    @Override
    public synchronized void setSurface(final String from, SurfaceTexture surfaceTexture) {
        PlayerLogger.i(TAG, "LiveCloudPlayer synchronized void setSurface from = " + from + " texture = " + surfaceTexture);
        if (mCurrentState == STATE_STOP) {
            PlayerLogger.i(TAG, "LiveCloudPlayer setSurface return mCurrentState == STATE_STOP");
            return;
        }

        // Repeated detach requests are ignored; a texture change or the first null after a texture
        // still goes through.
        if (mSurfaceTextureCheck == surfaceTexture && surfaceTexture == null) {
            return;
        }
        mSurfaceTextureCheck = surfaceTexture;

        if (getDecoderMode() == 11 || mUseSwapSurface || mUseHdRedord) {
            mUseSwapSurface = true;
            if (surfaceTexture != null) {
                mSurfaceTextCache = surfaceTexture;
                if (mSurfaceRead != null) {//确保only one创建
                    JPlayer.setSurface(from, mPlayerId, mSurfaceRead);
                } else {
                    if (mSurfaceTextureEGLSurface == null) {
                        mSurfaceTextureEGLSurface = new SurfaceTextureEGLSurface();

                        // The intermediary creates its own texture on its thread; the native
                        // player is attached to a Surface of that texture once it exists, so the
                        // display texture may be set before the player is attached.
                        mSurfaceTextureEGLSurface.init(new SurfaceTextureEGLSurface.SurfaceTextureListener() {

                            @Override
                            public void onSurfaceTextureCreated(SurfaceTexture st) {

                                mSurfaceRead = new Surface(st);
                                JPlayer.setSurface(from, mPlayerId, mSurfaceRead);

                                PlayerLogger.d(TAG, "LiveCloudPlayer onSurfaceTextureCreated" + st);
                            }

                            @Override
                            public void onSurfaceTextureDestroyed(SurfaceTexture st) {
                                if (mSurfaceRead != null) {
                                    mSurfaceRead.release();
                                    mSurfaceRead = null;
                                    // With the hardware decoder in use, the native surface is left
                                    // attached when the intermediary goes away.
                                    if (mPlayerControl == null || mPlayerControl.getUseHwDecoder() != 1) {
                                        JPlayer.setSurface(from, mPlayerId, null);
                                        PlayerLogger.d(TAG, "LiveCloudPlayer onSurfaceTextureDestroyed" + st);
                                    }
                                }
                            }

                            @Override
                            public void onFirstFrameAvailable() {
                                PlayerLogger.d(TAG, "LiveCloudPlayer onFirstFrameAvailable");
                                // First-frame reporting is posted to the handler; reportPlayStart
                                // reports when the intermediary has seen a frame.
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        reportPlayStart();
                                    }
                                });
                            }
                        });
                    }
                }

                if (mSurfaceTextureEGLSurface != null) {
                    mSurfaceTextureEGLSurface.setSurface(surfaceTexture);

                    // Reapplies the viewport saved by setSurfaceViewport so a new display texture
                    // keeps the same drawing area.
                    mSurfaceTextureEGLSurface.setSurfaceViewport(mSurfaceX, mSurfaceY, mSurfaceWidth, mSurfaceHeight);
                }
            } else {
                if (mPlayerControl == null || mPlayerControl.getUseHwDecoder() != 1) {
                    JPlayer.setSurface(from, mPlayerId, null);
                    PlayerLogger.d(TAG, "LiveCloudPlayer mPlayerControl.setSurface null");
                }

                if (mSurfaceTextureEGLSurface != null) {
                    mSurfaceTextureEGLSurface.setSurface(null);
                }
            }
        } else {
            PlayerLogger.i(TAG, "LiveCloudPlayer not use swap surface");
            if (surfaceTexture != null) {
                // A different display texture needs a new Surface; the old one is released before
                // being replaced.
                if (surfaceTexture != mSurfaceTextCache) {
                    mSurfaceTextCache = surfaceTexture;
                    if (mSurfaceRead != null) {//先释放上一个
                        mSurfaceRead.release();
                        mSurfaceRead = null;
                    }
                }

                if (mSurfaceRead == null) {//确保only one创建
                    mSurfaceRead = new Surface(surfaceTexture);
                }
                JPlayer.setSurface(from, mPlayerId, mSurfaceRead);
            } else {
                JPlayer.setSurface(from, mPlayerId, null);
            }
        }
    }

    @Override
    public void setSurfaceViewport(int x, int y, int width, int height) {
        mSurfaceX = x;
        mSurfaceY = y;
        mSurfaceWidth = width;
        mSurfaceHeight = height;

        if (mSurfaceTextureEGLSurface != null) {
            mSurfaceTextureEGLSurface.setSurfaceViewport(mSurfaceX, mSurfaceY, mSurfaceWidth, mSurfaceHeight);
        }
    }

    /**
     * With an EGL intermediary, the start report waits until it has drawn a frame; the
     * onFirstFrameAvailable callback calls this again. The report is onInfo(104, 101), and the
     * time since prepareAsync is logged.
     */
    private void reportPlayStart() {
        if (mSurfaceTextureEGLSurface != null && !mSurfaceTextureEGLSurface.isFirstFrameAvailable()) {
            PlayerLogger.d(TAG, "LiveCloudPlayer reportPlayStart wait");
        } else {
            long tick = System.currentTimeMillis() - mStatBeginTick;

            PlayerLogger.i(TAG, "first frame render time=" + tick + ", url=" + mPlayUrl);

            if (mCallback != null) {
                mCallback.onInfo(104, 101L);
            }
            PlayerLogger.d(TAG, "LiveCloudPlayer reportPlayStart mCallback.onInfo");
        }
    }

    /**
     * resolution switch
     */
    @Override
    public void setResolutionAdapt(boolean isAdapt, SwitchResolutionListener l) {
        PlayerLogger.i(TAG, "resolution adapt. isAdapt: " + isAdapt);

        if (mResolutionMgr != null && !mResolutionMgr.isUnStart()) {
            switchResolutionStop("resolution adapt. stop last switch!");
        }

        this.isResolutionAdapt = isAdapt;
        this.switchResolutionListener = l;

        if (isAdapt && mResolutionMgr != null) {
            mResolutionMgr.setForceSwitch(true);
        }else {
            mResolutionMgr.setForceSwitch(false);
        }

        if (mPlayMonitor != null) {
            mPlayMonitor.stat(5, 0,0, null);
        }
    }

    public ILiveCloudDisplay getmCurrentDisplay() {
        return mCurrentDisplay;
    }

    @Override
    public void switchResolution(int index, final SwitchResolutionListener listener) {
        PlayerLogger.i(TAG, "switch resolution.");

        this.isResolutionAdapt = false;

        if (mResolutionMgr != null && !mResolutionMgr.isUnStart()) {
            switchResolutionStop("handle switch. stop last switch!");
        }

        if (mSourceIndex == index) {
            if (listener != null) {
                String url = "";
                if (mSource != null && index < mSource.length) {
                    url = mSource[index];
                }
                listener.onSuccess(index, url);
            }
            return;
        }

        switchResolutionImpl(index, listener, false);
    }

    /**
     * Checks that the player is playing, that PlayMonitor allows the switch and that no switch is
     * running, then freezes the cache with stopCache and picks the position where the second
     * player should take over.
     */
    private void switchResolutionImpl(final int index, final SwitchResolutionListener l, final boolean isAdapt) {

        PlayerLogger.d(TAG, "switch resolution impl. index: " + index + " isAdapt: " + isAdapt);

        if (!isPlaying()) {
            PlayerLogger.d(TAG, "failed. player not in playing...");
            if (l != null) {
                l.onError(-1, "player not in playing...");
            }
            return;
        }

        if (mPlayMonitor != null && !mPlayMonitor.needSwitchResolution(mContext, isAdapt)) {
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
        if(mPlayerControl!=null) {
            cacheDuration = mPlayerControl.getCacheDuration();
        }

        long timestamp[] = new long[1];
        int ret = mPlayerControl.stopCache(timestamp, 1);

        PlayerLogger.d(TAG, "stop cache. ret: " + ret + " timestamp: " + timestamp[0]);
        if (isAdapt) {
            if (0 == ret) {
                if(timestamp[0] >= 0){
                    // The switch point is where the frozen cache ends; for example a current
                    // position of 10000 and a timestamp of 13500 give a switch at 13500 after a
                    // delay of 3500. A timestamp behind the current position gives delay 0.
                    long switchDelay = timestamp[0] - curPos;
                    if(switchDelay < 0){
                        switchDelay = 0;
                    }
                    switchResolutionBegin(index, l, (int) timestamp[0], switchDelay);
                }else {
                    // Without a usable timestamp, the switch is forced at the current position, so
                    // the position check in switchResolutionRun is skipped.
                    if(mResolutionMgr!=null) {
                        mResolutionMgr.setForceSwitch(true);
                    }
                    switchResolutionBegin(index, l, getCurrentPosition(), 0);
                }
            } else {
                if (l != null) {
                    l.onError(-2, "stop cache failed! " + ret);
                }
                if (mPlayMonitor != null) {
                    mPlayMonitor.resetStat();
                }
            }

        } else {//user switch
            // With more than 5001 of cache, the manual switch happens 5000 ahead, for example at
            // 25000 from a position of 20000; otherwise it is forced at the current position.
            if (cacheDuration > 5000 + 1) {

                switchResolutionBegin(index, l, curPos + 5000, 5000);//not use stop-cache-timestamp
            }else {
                if(mResolutionMgr != null){
                    mResolutionMgr.setForceSwitch(true);
                }
                switchResolutionBegin(index, l, curPos, 0);
            }
        }

    }

    /**
     * Saves the target index and hands the switch to ResolutionMgr, which opens a second player at
     * switchPos. Both open callbacks set status 5, which switchResolutionRunWrap requires before
     * swapping.
     */
    private void switchResolutionBegin(final int index, final SwitchResolutionListener l, final int switchPos, final long switchDelay) {
        mSourceIndexCache = index;
        switchResolutionListener = l;

        mResolutionMgr.switchResolution(mContext, LiveCloudPlayer.this, mLiveCloudConfig, mSessionId, mPlayerSettings, index,  mSource[index], switchPos, new ResolutionMgr.OnSwitchListener() {
            @Override
            public void openLiveTimeout(int handle, PlayerControl pc, LiveCloudConfig lc, String url) {
                if (mResolutionMgr != null) {
                    mResolutionMgr.updateStatus(5);
                }

                if (mHandler == null || mPlayerControl == null) {
                    switchResolutionRunError(-1, "");
                    return;
                }

                if (isPaused()) {
                    switchResolutionStop("is paused");
                } else if (isPlaying()) {
                    mHandler.postDelayed(switchResolutionRunable, 0);
                } else {
                    switchResolutionRunError(-1, "");
                }
            }

            @Override
            public void onPlayerOpened(int handle, PlayerControl pc, LiveCloudConfig lc, int pos, String url) {
                if (mResolutionMgr != null) {
                    mResolutionMgr.updateStatus(5);
                }

                if (mHandler == null || mPlayerControl == null) {
                    switchResolutionRunError(-1, "");
                    return;
                }

                if (isPaused()) {
                    switchResolutionStop("is paused");
                } else if (isPlaying()) {
                    long curPos = getCurrentPosition();
                    // Waits until playback reaches the second player's start position, for example
                    // pos 25000 at current 21000 waits 4000 ms; a negative gap swaps at once.
                    long delay = pos - curPos;//ms
                    PlayerLogger.d(TAG, "second player pos: " + pos + " current pos: " + curPos + " delay: " + delay);
                    if (delay > 0) {
                        mHandler.postDelayed(switchResolutionRunable, delay);
                    } else {
                        mHandler.postDelayed(switchResolutionRunable, 0);
                    }
                } else {
                    switchResolutionRunError(-1, "");
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                switchResolutionRunError(errCode, errMsg);
            }
        }, isResolutionAdapt, switchDelay);

    }

    /**
     * Status 7 is recorded and the manager reset. A ready second player (ret 0) reports success at
     * once; for 1 or 2 the listener only gets onStart, and success comes when the new player sends
     * its video-ready message.
     */
    private void switchResolutionRunSuccess(int ret, String url) {
        PlayerLogger.d(TAG, "switch resolution suc. idx:" + mSourceIndex + " url: " + mSource[mSourceIndex]);
        if (null == url || !url.equals(mSource[mSourceIndex]))
            PlayerLogger.d(TAG, "switch resolution success. url not match!!!");

        if (mResolutionMgr != null) {
            mResolutionMgr.updateStatus(7);
        }

        if (mResolutionMgr != null) {
            mResolutionMgr.resetValue();
        }

        if (0 == ret) {
            mSwitchResolutionDoing = false;
            if (switchResolutionListener != null) {
                switchResolutionListener.onStart();
                switchResolutionListener.onSuccess(mSourceIndex, mSource[mSourceIndex]);
            }
        } else if (2 == ret || 1 == ret) {
            if (switchResolutionListener != null) {
                switchResolutionListener.onStart();
            }
        }

        if (mPlayMonitor != null) {
            mPlayMonitor.stat(3, 0, 0, null);
        }
    }

    /**
     * Acts only while a switch is running, so late errors after a finished or aborted switch are
     * ignored.
     */
    private void switchResolutionRunError(int err, String msg) {
        PlayerLogger.d(TAG, "switch resolution failed. " + err + " " + msg);

        if (mResolutionMgr != null && !mResolutionMgr.isUnStart()) {
            if (mPlayMonitor != null) {
                mPlayMonitor.stat(3, -1, 0, null);
            }

            switchResolutionStop("errorCode: " + err + " " + msg);
        }
    }

    /**
     * Swaps the prepared second player in for the current one. It returns 0, 1 or 2 depending on
     * how far the second player had got, or -1 when the swap is refused or the prepare status is
     * unknown.
     */
    private int switchResolutionRun(int playerId, PlayerControl pc, LiveCloudConfig config, int pos, String url, int status) {
        Logger.i(TAG, "switch resolution run");
        if (mPlayerControl == null || playerId == 0 || pc == null || config == null || url == null) {
            return -1;
        }

        if (!isPlaying()) {
            return -1;
        }

        int curPos = getCurrentPosition();
        Logger.e(TAG, "real switch. position: " + curPos + " second player position: " + pos + " diff: " + (pos - curPos));
        //check
        if (mResolutionMgr != null && !mResolutionMgr.isForceSwitch()) {
            if (isResolutionAdapt && (Math.abs(pos - curPos) > 2000)) {
                return -1;
            }
        }

        Logger.i(TAG, "switch resolution run. begin");
        boolean isMute = mMute;
        // The old player is muted and paused, and a texture view's surface paused, so the swap
        // shows no overlap of sound or video.
        mPlayerControl.setMute(true);

        mPlayerControl.pause(-1);

        ILiveCloudDisplay display = mCurrentDisplay;
        if (display instanceof TexturePlayView) {
            PlayerLogger.d(TAG, "TexturePlayView pause surface");
            ((TexturePlayView) display).pauseSurface();
        }

        if (mLiveCloudConfig != null) {
            Stats.sessionStop(mLiveCloudConfig.getSid());
        }

        //log and release
        final PlayerControl cacheFirstPlayerCtrl = mPlayerControl;
        //begin
        mSwitchResolutionDoingCachePosition = curPos;
        mSwitchResolutionDoing = true;
        mPlayerControl = pc;//new control
        mPlayerControl.setCallback(null);
        mPlayerId = playerId;
        mPlayerControl.setCallback(this);
        mLiveCloudConfig = config;

        display.setHandle(playerId);
        setPlayMode(mMode);

        mPlayUrl = config.getSn();

        mPlayerControl.setMute(isMute);
        mMute = isMute;
        mUpdateMute = false;

        PlayerLogger.e(TAG, "switch resolution. prepare status: " + status);

        int switchRunRet;
        // Status 0 starts the new player's stream. Statuses 1 and 2 set PAUSED so start(0) takes
        // its resume branch, which calls pause(0) and sets PLAYING.
        if(status == 0){//not open
            mPlayerControl.startLive();
            switchRunRet = 2;
        }else if(status == 1){
            mCurrentState = STATE_PAUSED;

            start(0);
            switchRunRet = 1;
        }else if(status == 2){
            mCurrentState = STATE_PAUSED;

            start(0);
            switchRunRet = 0;
        }else {
            PlayerLogger.e(TAG, "switch resolution. not support prepare status!");
            switchRunRet = -1;
        }

        if (display instanceof TexturePlayView) {
            PlayerLogger.d(TAG, "TexturePlayView resume surface");
            ((TexturePlayView) display).resumeSurface();
        }

        if (mInBackground) {
            mPlayerControl.setInBackground(mInBackground);
        }

        // The target index is committed only now, after the swap, so a failed switch leaves
        // mSourceIndex on the source still playing.
        mSourceIndex = mSourceIndexCache;

        if (mLocalServerHelper != null && mSourceRids != null && mSourceIndex >= 0 && mSourceIndex < mSourceRids.length) {
            mLocalServerHelper.setDataSource(mSourceRids[mSourceIndex], mPlayUrl);
        }

        PlayerLogger.d(TAG, "second player playing...");
        // Closing the old player on its own thread keeps a possibly slow native close off the
        // handler thread running this swap.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (cacheFirstPlayerCtrl != null) {
                    PlayerLogger.d(TAG, "release switch. first player close: " + cacheFirstPlayerCtrl);
                    cacheFirstPlayerCtrl.close(0);
                }
            }
        }).start();
        Logger.i(TAG, "switch resolution run. end");
        return switchRunRet;
    }

    /**
     * Runs from the handler at the chosen swap time. It acts only in status 5 and clears duplicate
     * posts, then marks status 6 and swaps unless the second player's details are incomplete or a
     * seek is running.
     */
    private void switchResolutionRunWrap() {
        PlayerLogger.d(TAG, "multi resolution adapt check.");
        //check-if switch-status not waiting-switch-status return
        if (mPlayerControl == null || mResolutionMgr == null || mResolutionMgr.getSwitchStatus() != 5) {
            Logger.e(TAG, "switch resolution run wrap. do nothing. not waiting switch status.");
            return;
        }

        if (mHandler != null) {
            PlayerLogger.d(TAG, "remove switch runable. ");
            mHandler.removeCallbacks(switchResolutionRunable);
        }

        mResolutionMgr.updateStatus(6);

        ResolutionMgr.SecondPlayerInfo info = mResolutionMgr.getSecondPlayer();
        if (info.playerId != 0 && info.control != null && info.config != null && info.url != null && !mIsSeeking) {
            long ts = System.currentTimeMillis();

            int ret = switchResolutionRun(info.playerId, info.control, info.config, info.position, info.url, info.prepareStatus);
            if (1 == ret || 2 == ret || 0 == ret) {
                switchResolutionRunSuccess(ret, info.url);
            } else {
                switchResolutionRunError(-1, "real switch error");
            }
            Logger.w(TAG, "switch resolution use: " + (System.currentTimeMillis() - ts));
        } else {
            Logger.e(TAG, "is seeking: " + mIsSeeking + " is play complete: " + isPlayComplete);
            switchResolutionRunError(-1, "switch error. second info invalid.");
        }
    }

    /**
     * One shared instance so removeCallbacks can cancel every pending post of it.
     */
    private Runnable switchResolutionRunable = new Runnable() {
        @Override
        public void run() {
            switchResolutionRunWrap();
        }
    };


    @Override
    public void switchResolutionStop(String reason) {
        PlayerLogger.d(TAG, "stop switch rsolution. reson: " + reason);

        if (mResolutionMgr != null && !mResolutionMgr.isUnStart()) {
            if (mHandler != null) {
                PlayerLogger.d(TAG, "remove switch runable. ");
                mHandler.removeCallbacks(switchResolutionRunable);

                if (mResolutionMgr != null && !mResolutionMgr.isUnStart()) {
                    mResolutionMgr.updateStatus(8);
                    mHandler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            mResolutionMgr.resetValueWithClosePlayer();
                        }
                    });
                }
            }

            if (mPlayMonitor != null) {
                mPlayMonitor.resetStat();
            }

            if (switchResolutionListener != null) {
                switchResolutionListener.onError(-2, "stop reason: " + reason);
            }

            if (mPlayerControl != null) {
                int ret = mPlayerControl.resumeCache();
                PlayerLogger.d(TAG, "id: " + mPlayerControl.getPlayerId() + " resumme cache ret: " + ret);
            }
        } else {
            PlayerLogger.d(TAG, "stop switch rsolution. not run");
        }
    }

    @Override
    public void setPlayBackRate(float player) {
        PlayerLogger.i(TAG, "setPlayBackRate rate=" + player);
        if (null != mPlayerControl && mPlayerId != 0) {
            mPlayerControl.setPlayBackRate(player);
        }
    }

    /**
     * Reads cache duration from an optional local server class found by reflection. If the class
     * or method is missing, the method stays null and only PlayerControl's value is used.
     */
    private class LocalServerHelper{

        private String mRid;
        private String mUrl;
        private Method mGetFileAvailedSizeMethod;

        public LocalServerHelper(){
            try {
                Class<?> localServerClazz = Class.forName("net.renrira.videocloud.LocalServer");
                mGetFileAvailedSizeMethod = localServerClazz.getMethod("getFileAvailedSize", String.class, String.class, int.class, int.class);
            }catch (Throwable ignored){}
        }

        public void setDataSource(String rid, String url ){
            mRid = rid;
            mUrl = url;
        }

        /**
         * Calls the static method with rid, URL, current position and duration. A failure, a
         * missing rid or URL, or a result of 0 or less falls back to
         * PlayerControl.getCacheDuration.
         */
        public long getCacheDuration(){
            long duration = -1;

            if(mGetFileAvailedSizeMethod != null && !TextUtils.isEmpty(mRid) && !TextUtils.isEmpty(mUrl)){

                try {
                    duration = (Integer) mGetFileAvailedSizeMethod.invoke(null, mRid, mUrl, getCurrentPosition(), getDuration());

                    PlayerLogger.v(TAG, "cache duration localserver: " + duration);
                }catch (Exception ignored){}
            }

            if(duration <= 0){
                duration = mPlayerControl.getCacheDuration();

                PlayerLogger.v(TAG, "cache duration: " + duration);
            }

            return duration;
        }
    }

    /**
     * 多分辨率切换执行结果
     */
    interface SwitchResolutionRunRet{
        /**
         * These values match what switchResolutionRun returns for each prepare status;
         * switchResolutionRunWrap treats 0, 1 and 2 as success.
         */
        int FAILED = -1;            //失败
        int VIDEO_IS_READY = 0;
        int OPEN_LIVE_TIMEOUT = 1;
        int NOT_OPEN = 2;
    }

    /**
     * HD recording needs cloud settings with use_hw_record set, hardware H.264 encoding allowed,
     * Android 4.4 or later, and a video of at least 360x640 in either orientation. For example,
     * 720x1280 and 640x360 fit, while 480x480 does not.
     */
    public boolean isUseHdRedord(int videowidth, int videoHeight){

        if(mPlayerSettings == null){
            return false;
        }

        int blackListSupport = GPWebrtcSettings.getInstance().getEnableLiveHwEncodeH264();
        int use_hw_record = mPlayerSettings.getUse_hw_record();

        boolean sizeFit = false;
        if(videowidth >= 360 && videoHeight >= 640 || videoHeight >= 360 && videowidth >= 640){
            sizeFit = true;
        }

        PlayerLogger.i(TAG, "use_hw_record=" + use_hw_record + " --blackListSupport: " + blackListSupport
                + "-- Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT + "--sizeFit:" + sizeFit + "--width:" + videowidth
                + "--heigth:" + videoHeight
        );
        return (use_hw_record != 0
                && blackListSupport == 1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && sizeFit);

    }

    @Override
    public int startRecorder(String savePath, String format, RecordConfig config) {
        PlayerLogger.i(TAG, "startRecorder filePath=" + savePath + " fmt: " + format + " config: " + ((config!=null?config.toString():"")));

        if("mp4".equals(format)){
            mUseHdRedord = isUseHdRedord(getVideoWidth(),getVideoHeight());
            PlayerLogger.i(TAG,"startRecorder（）---isUseHdRedord ：" + mUseHdRedord + "--getVideoWidth():" + getVideoWidth() + "--getVideoHeight:" + getVideoHeight());
        }

        // HD recording needs the EGL intermediary: the current surface is detached and the cached
        // surfaces cleared, so the next setSurface call builds the swap path.
        if(!mUseSwapSurface && mUseHdRedord) {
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
        }

        if(mPlayerControl != null && mPlayerId != 0 && !TextUtils.isEmpty(savePath) && (TextUtils.equals(format,"mov") || TextUtils.equals(format, "gif") || TextUtils.equals(format, "mp4"))){
            int ret = -1;
            if(!mUseHdRedord) {
                ret = mPlayerControl.initRecorder(savePath, format, config);
                if (ret == 0) {
                    ret = mPlayerControl.startRecorder();
                }
            }else {//mp4 use hd encode
                mRecorderSDK = QHVCRecorderSDK.getInstance();
                mRecorderSDK.setSurfaceTextureListener(new QHVCRecorderSDK.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureCreated(SurfaceTexture st) {
                        PlayerLogger.d(TAG, "QHVCRecorderSDK onSurfaceTextureCreated");
                        // The recorder texture can only be attached once the intermediary exists,
                        // so this polls every 50 ms until setSurface has created it.
                        while (mSurfaceTextureEGLSurface == null) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        mSurfaceTextureEGLSurface.setRecordSurface(st);
                    }

                    @Override
                    public void onSurfaceTextureDestroyed(SurfaceTexture st) {
                        PlayerLogger.d(TAG, "QHVCRecorderSDK onSurfaceTextureDestroyed ");
                    }

                    @Override
                    public void onFrameAvailable() {
                        PlayerLogger.d(TAG, "QHVCRecorderSDK onFrameAvailable ");
                    }
                });
                File saveFile = new File(savePath);
                MediaInformation mInfo = new MediaInformation();
                getMediaInformation(mInfo);

                // The output is split into the parent directory, with a trailing slash, and the
                // file name; the size comes from the last size-change message and the bitrate from
                // the native media information. The 30 and 2 are passed through unchanged.
                mRecorderSDK.startRecord(
                        mContext, saveFile.getParent() + "/", saveFile.getName(), getVideoWidth(), getVideoHeight(),
                        mInfo.getBitrate(), 30, 2
                );

                //Audio Frame Recode
                startRecordAAC();

                ret = 0;
            }
            if (ret == 0) {
                isRecording = true;
            }
            return ret;
        }

        return -1;
    }

    @Override
    public int stopRecorder() {
        PlayerLogger.i(TAG, "stopRecorder");

        if(!mUseHdRedord) {
            if (mPlayerControl != null && mPlayerId != 0) {
                isRecording = false;
                return mPlayerControl.stopRecorder();
            }
        }else {//mp4 use hd encode
            if(mRecorderSDK !=null) {
                mRecorderSDK.stopRecording();
                mRecorderSDK = null;

                stopRecordAAC();
            }
            if(mSurfaceTextureEGLSurface != null) {
                mSurfaceTextureEGLSurface.setRecordSurface(null);
            }
            isRecording = false;
            return 0;
        }

        return -1;
    }

    public void test_setSchedulingUrl(String url) {
        PlayerLogger.d(TAG, "test_setSchedulingUrl=" + url);
        mUrl = url;
        mSetScheduleUrl = true;
    }

    public void test_setProto(int protoType) {
        PlayerLogger.d(TAG, "test_setProto=" + protoType);
        // Out-of-range values fall back to 1, for example 9 becomes 1.
        if (protoType >= 1 && protoType <= 7) {
            mProto = protoType;
        } else {
            mProto = 1;
        }
    }

    //模拟底层硬解失败回调（硬解不支持）,供测试使用
    public void test_hard_decoder_error() {
        PlayerLogger.d(TAG, "LiveCloudPlayer test_hard_decoder_error");
        // Handle 0 passes the filter in onPlayerMsg only while mPlayerId is 0, that is, before a
        // player has been opened.
        onPlayerMsg(0, -800, 0, 0, 0);
    }

    /**
     * Set when a recording starts successfully and cleared by stopRecorder; stop does not clear
     * it.
     */
    private boolean isRecording;

    public boolean getRecordingState(){
        return isRecording;
    }
}
