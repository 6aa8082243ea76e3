package com.qihoo.videocloud;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Surface;
import com.qihoo.livecloud.play.PlayerControl;
import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.tools.ModuleVersion;
import com.qihoo.livecloud.tools.Version;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.videocloud.resolution.QHVCPlayMonitor;
import com.qihoo.videocloud.resolution.QHVCResolutionMgr;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class QHVCPlayer implements IQHVCPlayerAdvanced, PlayerCallback {
    // 播放器oject的TAG.
    private String mObjTag = "";
    // 当前状态 (0 idle, 2 prepared, 3 playing)
    private volatile int mCurrentState = 0;

    private Context mContext;
    private final ReentrantLock mPlayerLock = new ReentrantLock();
    private final ReentrantLock mHandlerLock = new ReentrantLock();
    private com.qihoo.livecloud.play.PlayerControl mPlayerControl;
    private ListenerInfo mListenerInfo;
    private long mPlayerId = 0;
    private QHVCSdkConfig mConfig;
    private String mScheduleUrl = "http://g2.live.360.cn/";
    private String mStreamType = "all";
    // 是否硬解码
    private volatile boolean mHwDecode = false;
    // 是否在后台得标记. 默认不在后台.
    private boolean mInBackground = false;
    private boolean mIsSeek = false;

    private HandlerThread mHandlerThread;
    private EventHandler mEventHandler;

    private volatile boolean isPlayComplete = false;
    private Surface mSurfaceRead = null;

    private int avSyncStatisticsInterval = 1000;  // 统计音视频之间时间戳的 interval
    private int avSyncStatisticsDuration = 10000;  // 统计音视频之间时间戳的 持续时间不同步 才上报 interval
    private int avDiffWarningThreshold = 300;  // av diff 阈值, 小于忽略.
    private long avSyncStatisticsStartTime = 0;
    private int avSyncLastAvDiff = 0;

    private volatile boolean isResolutionAdapt = false;  // 切换是否设置为自适应.
    private volatile IQHVCPlayerAdvanced.QHVCSwitchResolutionListener switchResolutionListener;
    private String[] mSource;  // 用于切换流的地址.
    /**
     * Index into mSource. A higher index is a later source in the list; the automatic checks only
     * move it forward.
     */
    private volatile int mSourceIndex;
    private volatile boolean mIsSwitchFastCheck = true;
    private volatile boolean mIsPrevSwitchFailed = false;
    private int mLastIndexSwitchTryCount = 0;
    QHVCPlayMonitor mPlayMonitor;
    QHVCResolutionMgr mResolutionMgr;
    /**
     * While true, the automatic checks never switch source.
     */
    private volatile boolean isRecording;  // 调研录制 Start or Stop 状态, 切换清晰度时用到, 开始录制时, 不允许切换清晰度.

    private PreStartStatus mPreStartStatus;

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

    private class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:  // 和引擎通信用
                    if (msg.obj != null && msg.obj instanceof PlayerMsg) {
                        PlayerMsg o = (PlayerMsg) msg.obj;
                        onPlayerMsgHandle(o.playerId, o.command, o.para1, o.para2, o.user);
                    }
                    break;

                case 101:  // listener 回调: prepared
                    mListenerInfo.onPreparedSafeCall();
                    break;

                case 102:
                    mListenerInfo.setOnProgressChangeSafeCall(msg.arg1, msg.arg2);
                    break;

                case 103:  // completion
                    mListenerInfo.onCompletionSafeCall();
                    break;

                case 104:  // buffering update
                    mListenerInfo.onBufferingUpdateSafeCall(msg.arg1);
                    break;

                case 105:  // info
                    mListenerInfo.onInfoSafeCall(msg.arg1, msg.arg2);
                    break;

                case 106:  // error
                    mListenerInfo.onErrorSafeCall(msg.arg1, msg.arg2);
                    break;

                case 107:  // audio volume
                {
                    int v = -1;
                    // The lock guards mPlayerControl while reading the volume. Only state 3,
                    // playing, yields a value. -1 means no reading, and no callback is made.
                    mPlayerLock.lock();
                    try {
                        if (mPlayerControl != null && mCurrentState == 3) {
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
                            removeHandlerMsg(107);
                            sendMsgDelayed(107, mListenerInfo.onAudioVolumePeriod);
                        }
                    } finally {
                        mHandlerLock.unlock();
                    }
                }
                break;

                case 108:  // first screen resolution check
                {
                    PlayerLogger.i("QHVCPlayer", mObjTag, "QHVCPlayer do first screen switch resolution check.");
                    if (!mIsSwitchFastCheck) {
                        return;
                    }

                    // 无论是否切换, 执行一次后, 设置为 false.
                    mIsSwitchFastCheck = false;

                    // Runs at most once per playback because the flag was cleared just above. It
                    // only considers moving to a later index in mSource, so there must be at least
                    // one entry after mSourceIndex, and adaptive mode must be on.
                    if (isPlaying() && !mHwDecode && !mInBackground && !isPlayComplete && !mIsSeek && isResolutionAdapt &&
                            mSource != null && mSourceIndex + 1 < mSource.length) {
                        if (mResolutionMgr == null) {
                            return;
                        }
                        // A non-zero status means a switch is already underway, so a second one is
                        // not started on top of it.
                        if (mResolutionMgr.getSwitchStatus() != 0) {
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
                            // Picks the target from the cache level. Under 200 it jumps straight
                            // to the last source; from 200 up to under 2000 it moves one step. A
                            // reading of -1 means no player control, and 2000 or more leaves the
                            // source alone. With three sources at index 0 and a cache of 150, the
                            // target is index 2; with a cache of 800 it is index 1.
                            if (cacheDuration >= 0 && cacheDuration < 200) {
                                int newIndex = mSource.length - 1;
                                // Skips the switch when the last index is 0, meaning a single
                                // source, or when it is already the current one.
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

                case 109:  // auto resolution check
                {
                    // All of these guards must hold for an automatic step to a later source.
                    // mPlayMonitor decides whether playback conditions call for it. A switch is
                    // never started while recording.
                    if (isPlaying() && !mHwDecode && !mIsSeek && !mInBackground && !isPlayComplete && isResolutionAdapt &&
                            mSource != null && mSourceIndex + 1 < mSource.length
                            && mResolutionMgr != null && mResolutionMgr.getSwitchStatus() == 0
                            && mPlayMonitor != null && mPlayMonitor.needSwitchResolution(mContext, true, false)
                            && !isRecording) {
                        PlayerLogger.i("QHVCPlayer", mObjTag, "handler msg player auto switch resolution check.");
                        int newIndex = mSourceIndex + 1;
                        // After a failed switch, this skips one extra step but never goes past the
                        // second-to-last index. With 4 sources at index 0, the target becomes 2
                        // instead of 1.
                        if (mIsPrevSwitchFailed) {
                            if (newIndex < mSource.length - 1) {  // 如果切换失败, 尝试上一个不是最低的清晰度
                                newIndex ++;
                            }
                        }

                        boolean isSwitch = false;
                        // Moving to the last source is allowed at most twice in a row. Any switch
                        // to a non-last index resets the counter, so later drops to the last
                        // source are allowed again.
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
                    // Re-arms the one-second poll only while adaptive mode stays on. Removing any
                    // pending copy first keeps a single 109 in the queue.
                    if (isResolutionAdapt) {
                        removeHandlerMsg(109);
                        sendMsgDelayed(109, 1000);
                    }
                }
                break;

                case 110:  // retry switch resolution
                    switchResolutionDo();
                    break;

                case 111:  // av sync check
                    // Tracks the absolute gap reported by getAVSync and reports only a lasting
                    // mismatch. avSyncStatisticsStartTime marks when the current run of
                    // over-threshold readings began. A reading at or below avDiffWarningThreshold
                    // restarts that window.
                    int avDiff = 0;
                    try {
                        if (mPlayerControl != null && mCurrentState == 3) {
                            avDiff = Math.abs(mPlayerControl.getAVSync(mPlayerId));
                        }
                    } catch (Exception e) {
                        PlayerLogger.w("QHVCPlayer", mObjTag, "QHVCPlayer avSync. " + e.getMessage());
                        // If the query throws, this returns without re-sending 111, which ends the
                        // polling.
                        return;
                    }

                    if (mPlayerControl != null && mCurrentState == 3) {
                        if (avSyncStatisticsStartTime == 0) {
                            avSyncStatisticsStartTime = System.currentTimeMillis();
                        }
                        if (avDiff > avDiffWarningThreshold) {
                            // Two over-threshold readings in a row extend the current run. The
                            // info event fires only once the run is longer than
                            // avSyncStatisticsDuration. After a report the window restarts, so
                            // with the defaults a steady mismatch reports about every 10 seconds,
                            // not on every one-second poll.
                            if (avSyncLastAvDiff > avDiffWarningThreshold) {
                                // 当前时间 - avSyncStatisticsStartTime 之间不同步时间超过 某个阈值, 才报.
                                if ((System.currentTimeMillis() - avSyncStatisticsStartTime) > avSyncStatisticsDuration) {
                                    PlayerLogger.i("QHVCPlayer", mObjTag, "QHVCPlayer avSync. report msg. av not sync");
                                    mListenerInfo.onInfoSafeCall(2018, 20001);
                                    avSyncLastAvDiff = avDiff;
                                    avSyncStatisticsStartTime = System.currentTimeMillis();
                                } else {
                                    // 等待够持续时间.
                                    avSyncLastAvDiff = avDiff;
                                }
                            } else {
                                // The first over-threshold reading after a good one starts a new
                                // window rather than counting toward a report.
                                avSyncLastAvDiff = avDiff;
                                avSyncStatisticsStartTime = System.currentTimeMillis();
                                PlayerLogger.i("QHVCPlayer", mObjTag, "QHVCPlayer avSync. av diff = " + avDiff
                                        + ", current time = " + avSyncStatisticsStartTime);
                            }
                        } else {
                            avSyncLastAvDiff = avDiff;
                            avSyncStatisticsStartTime = System.currentTimeMillis();
                        }
                    }
                    // The next check is re-sent on every pass, whatever the state, so polling
                    // continues until 111 is removed.
                    sendMsgDelayed(111, avSyncStatisticsInterval);
                    break;

                case 112:  // check query surface
                    PlayerLogger.i("QHVCPlayer", mObjTag, "[" + "STATE_PREPARING" + "] QHVCPlayer check if trigger query surface");
                    // Polls every 50 ms for a surface while the engine start is still pending. For
                    // audio-only streams no surface is needed, so it hands off to
                    // checkIfStartNativeEngine directly.
                    if (mPreStartStatus.isNeedStartNativeEngine) {
                        if (TextUtils.equals(mStreamType, "audio")) {
                            // if only audio, no need set surface
                            checkIfStartNativeEngine("only_audio_trigger");
                            return;
                        }
                        // no surface set yet, ask for one
                        if (mSurfaceRead == null && !mPreStartStatus.isAlreadySetSurface) {
                            PlayerLogger.i("QHVCPlayer", mObjTag, "QHVCPlayer trigger query surface");
                            mListenerInfo.onInfoSafeCall(2010, 20001);
                            // remove old duplicate msg if have
                            removeHandlerMsg(112);
                            // send next loop msg
                            sendMsgDelayed(112, 50);
                        }
                    }
                    break;

                case 200:  // 直播播放中, 每1分钟统计一次.
                    statsLiveFixedTime();
                    sendMsgDelayed(200, 60 * 1000);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Tracks the three conditions, prepareAsync, scheduling result and surface, that must all be
     * met before the native engine is started.
     */
    private class PreStartStatus {
        volatile boolean isInternalReStart = false;  // 是否是内部重新拉起engine
        volatile boolean isNeedStartNativeEngine = true;  // 是否允许 尝试拉起引擎
        /**
         * Set on either scheduling success or failure. It means only that scheduling has finished.
         */
        volatile boolean isScheduleSuc = false;  // schedule 成功或者失败, 都允许尝试拉起引擎, 结合 isNeedStartNativeEngine 使用
        volatile boolean isCallPrepareAsync = false;  // 标记有没有调用 prepareAsync 3部中的1部
        volatile boolean isAlreadySetSurface = false;  // 标记有没有调用 setSurface 3部中的1部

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
     * The engine starts only when prepareAsync has been called and scheduling has finished. A
     * surface must also be present, unless the stream type is "audio". isNeedStartNativeEngine is
     * cleared before acting, so repeated calls from different entry points fire at most once.
     */
    private void checkIfStartNativeEngine(String callPoint) {
        if (mPreStartStatus.isCallPrepareAsync && mPreStartStatus.isScheduleSuc) {
            if (mPreStartStatus.isNeedStartNativeEngine) {
                if (mSurfaceRead != null) {
                    mPreStartStatus.isNeedStartNativeEngine = false;

                    // An internal restart calls start() directly. Otherwise the prepared callback
                    // (101) is sent, but only in state 2, prepared. In any other state only a log
                    // line is written.
                    if (mPreStartStatus.isInternalReStart) {
                        mPreStartStatus.isInternalReStart = false;

                        PlayerLogger.i("QHVCPlayer", mObjTag, "[" + callPoint + "] " + "checkIfStartNativeEngine -- internal restart");
                        start();
                    } else {
                        if (mCurrentState == 2) {
                            PlayerLogger.i("QHVCPlayer", mObjTag, "[" + callPoint + "] " + "checkIfStartNativeEngine -- notify start native player engine");
                            sendMsg(101);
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
                            if (mCurrentState == 2) {
                                PlayerLogger.i("QHVCPlayer", mObjTag, "[" + callPoint + "] " + "checkIfStartNativeEngine -- notify start native player engine");
                                sendMsg(101);
                            } else {
                                PlayerLogger.i("QHVCPlayer", mObjTag, "[" + callPoint + "] " + "checkIfStartNativeEngine. mCurrentState = " + mCurrentState);
                            }
                        }
                    } else {
                        PlayerLogger.i("QHVCPlayer", mObjTag, "[" + callPoint + "] " + "checkIfStartNativeEngine. surface = " + mSurfaceRead);
                        // With no surface yet for a non-audio stream, this starts the 112 polling
                        // that asks the listener for a surface.
                        sendMsg(112);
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

    public QHVCPlayer(@NonNull Context context) {
        // The tag is the identity hash code, so each instance's log lines can be told apart.
        mObjTag = "" + super.hashCode();
        PlayerLogger.i("QHVCPlayer", mObjTag, "QHVCPlayer construction");
        Version.check("2.0.3.0");
        ModuleVersion.setPlayerVersion(QHVCPlayer.getVersion());

        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // held for the player's lifetime.
        mContext = context.getApplicationContext();

        setAppContext(mContext);

        mConfig = QHVCSdk.getInstance().getConfig();
        // Without a global config, construction stops here. The handler, listener info, monitors
        // and mPreStartStatus then stay null, and later calls that use them will throw.
        if (mConfig == null) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "global config not init!");
            return;
        }

        String schedule = mConfig.getScheduleUrl();
        if (!TextUtils.isEmpty(schedule)) {
            mScheduleUrl = schedule;
            PlayerLogger.i("QHVCPlayer", mObjTag, "schedule url: " + mScheduleUrl);
        }

        // Events are handled on the constructing thread's looper when it has one, otherwise on the
        // main looper. A dedicated HandlerThread is created only if neither exists.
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
     * The cast keeps only the low 32 bits of mPlayerId.
     */
    private int getHandle() {
        return (int) mPlayerId;
    }

    @Override
    public int setDataSource(int playType, @NonNull String sn, @NonNull String channelId, @NonNull String sign, @Nullable Map<String, Object> options) {
        return setDataSource(playType, null, sn, channelId, sign, options);
    }

}
