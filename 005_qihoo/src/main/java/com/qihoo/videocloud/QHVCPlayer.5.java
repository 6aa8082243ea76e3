package com.qihoo.videocloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Surface;
import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.play.PlayerControl;
import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;
import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.Schedule;
import com.qihoo.livecloud.tools.ScheduleCallBack;
import com.qihoo.livecloud.tools.ServerAddrs;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.livecloud.view.elgcore.SurfaceTextureEGLSurface;
import com.qihoo.videocloud.resolution.QHVCPlayMonitor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

/**
 * QHCloudPlayer直播播放器
 * 此类将播放的基本API封装给客户使用，用户通过此类的方法对视频进行播放操作
 */
public class QHVCPlayer implements IQHVCPlayerAdvanced, PlayerCallback {
    private String mObjTag = "";
    private volatile int mCurrentState = 0;

    private Context mContext;
    private final ReentrantLock mPlayerLock = new ReentrantLock();
    private final ReentrantLock mHandlerLock = new ReentrantLock();
    private PlayerControl mPlayerControl;
    private ListenerInfo mListenerInfo;
    private long mPlayerId = 0;

    private QHVCSdkConfig mConfig;
    private int mPlayType;
    private String mChannelId;
    private String mScheduleUrl = "http://schedule.example/";

    private int mReturnProto = 8;
    private String mPlayUrl;
    private String mScheduleEncodeType = "h265";
    private String mSn;
    private String mSessionId;

    private PlayerSettings mPlayerSettings = null;

    private String mStreamType = "all"; //MV 扩展 用于透传给调度
    private int mIsHevc = 0;
    private boolean mFailedHevcplayback = false;

    private int mDelaySecond = 0;

    private String mSign;
    private int previewDurationMillis = 0;
    private boolean mAddToGroup = false;
    private int mGroup = 0;
    private int mTransportProtocol = -1;
    private float mPlayBackRate = 1.0f;
    private int mSeekTo = 0;
    private boolean mIsSeek = false;

    private long mStatBeginTick;
    private String mSessionIdInitValue;

    //SetDisplay
    private ILiveCloudDisplay mCurrentDisplay;
    private LinkedList<ILiveCloudDisplay> mDisplayList = null;
    private boolean firstSetDisplay = false;

    private boolean mFirstFrame = false;
    private boolean mScreenOnWhilePlaying = false;
    private PowerManager.WakeLock mWakeLock = null;

    private HandlerThread mHandlerThread;
    private EventHandler mEventHandler;
    private volatile boolean onlyAudioPlay = false;
    private volatile boolean videoReadyMsgReceive = false;
    private volatile boolean audioReadyMsgReceive = false;
    private volatile boolean isPlayComplete = false;

    private SurfaceTextureEGLSurface mSurfaceTextureEGLSurface;
    private Surface mSurfaceRead = null;
    private SurfaceTexture mSurfaceTextCache = null;
    private SurfaceTexture mSurfaceTextureCheck = null;
    private boolean mUseSwapSurface = false;
    private int mSrcOutSide = 0;
    private int decryptType = 0;
    private String decryptKey;

    private int mEnableAnalyzeSei = 0;
    QHVCPlayMonitor mPlayMonitor;

    private void rtmpLive() {
        PlayerLogger.i("QHVCPlayer", mObjTag, "rtmpLive");
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                long ret = mPlayerControl.openVideoUrl(mPlayUrl);
                String msg = "openVideoUrl playerId : " + ret;
                PlayerLogger.i("QHVCPlayer", mObjTag, msg);
                // This is posted before the id is stored and before settings or the callback are
                // applied.
                sendMsg(105, 2000, 20001);
                setPlayerId(ret);
                // Settings and the callback are set even when ret is 0, and they are set before
                // any per-player calls.
                if (mPlayerSettings != null) mPlayerControl.playerSetting(mPlayerSettings);
                mPlayerControl.setCallback(this);
                // openVideoUrl returns 0 on failure. In that case no per-player setup runs and
                // startLive is never called, but the id 0 is still stored and message 105 is still
                // sent.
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
                    // The packet callback is requested only when a packet listener is already
                    // registered at start time. A listener added afterwards does not enable it for
                    // this session.
                    if (mListenerInfo.onPacketListener != null) {
                        params = new HashMap<>();
                        params.put("start_live_param_set_packet_callback", 1);
                    }
                    mPlayerControl.startLive(params);
                }
            }
        } finally {
            mPlayerLock.unlock();
        }
    }

    @SuppressLint("Wakelock")
    private void initPlayerControl(int playType) {
        String msg = "initPlayerControl playType=" + playTypeStr(playType);
        PlayerLogger.i("QHVCPlayer", mObjTag, msg);
        mPlayerLock.lock();
        try {
            if (mPlayerControl == null) mPlayerControl = new PlayerControl();
            mPlayerControl.setUid(mConfig.getUserId());
            mPlayerControl.setCid(mChannelId);
            mPlayerControl.setSN(mSn);
            mPlayerControl.setSid(mSessionId);
            // The wake lock is taken only when screen-on-while-playing was requested before init,
            // and it is acquired with no timeout.
            if (mScreenOnWhilePlaying) {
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

    @Override
    protected void finalize() {
        mHandlerLock.lock();
        try {
            if (mEventHandler != null) {
                mEventHandler.removeCallbacksAndMessages(null);
                if (this.mHandlerThread != null) {
                    // The main looper is never quit. Only a private handler thread's looper is
                    // stopped.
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

    @Override
    public int stop(int reason) {
        PlayerLogger.i("QHVCPlayer", mObjTag, "QHVCPlayer stop. playerId = " + mPlayerId);
        // The state is set to 5 before closing, so concurrent pause, seekTo and liveFlushBuffer
        // calls are rejected while teardown runs.
        setCurState(5);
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
        // This is set to true so that the next playback attaches the display once a player id
        // exists.
        firstSetDisplay = true;
        mFirstFrame = false;
        mPlayerId = 0;
        // Surface fields are cleared under the instance monitor, separately from mPlayerLock, and
        // after the native player is closed.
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
        // The stop reason is a fixed -5 here and does not depend on the reason argument. Pause
        // uses -3, seek and flush use -4, and rate change uses -6.
        switchResolutionStopInternal(-5);
        PlayerLogger.i("QHVCPlayer", mObjTag, "QHVCPlayer stop end");
        return 0;
    }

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
                // Once the control exists, joining the group happens only if the settings enable
                // open_addgroup. Before that, the request is stored in mAddToGroup and mGroup.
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

        // The first display gets the handle right away if a player exists. Otherwise
        // firstSetDisplay defers binding until the player id is known.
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
            // A display that is already known keeps the handle it was given before, so setHandle
            // is called only for new displays.
            if (find(display)) {
                // Setting the same display again does nothing, which avoids a stop and restart of
                // the render.
                if (mCurrentDisplay == display) {
                    return;
                }
                mCurrentDisplay.stopRender();
                mCurrentDisplay = display;
                // Rendering is started only after the first frame has arrived. Before that, the
                // new display waits.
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
     * This matches by identity (==), not equals(), so two equal but distinct display objects are
     * both kept.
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

    @Override
    public int prepareAsync() {
        PlayerLogger.i("QHVCPlayer", mObjTag, "prepareAsync");
        mStatBeginTick = System.currentTimeMillis();
        // A caller-supplied session id is kept. Otherwise one is derived from the current time and
        // a random int, so repeated prepares in the same millisecond still differ.
        if (TextUtils.isEmpty(mSessionId)) {
            mSessionId = MD5.encryptMD5(String.valueOf(System.currentTimeMillis())
                    + String.valueOf(new Random().nextInt()));
        }
        // This records the session id as it was at prepare time, before any later change.
        mSessionIdInitValue = mSessionId;
        statsSessionStart(mSessionId);
        // Without scheduling, the SN itself is used as the play URL, and the protocol comes from
        // whether the source is external (mSrcOutSide == 1 gives proto 2, otherwise proto 8).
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
            setCurState(2);
            mPreStartStatus.isCallPrepareAsync = true;
            checkIfStartNativeEngine("prepareAsync");
        }

        return 0;
    }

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
                            setCurState(2);
                            mPreStartStatus.isScheduleSuc = true;
                            // Both branches do the same thing and differ only in the reason tag
                            // passed for logging.
                            if (mFailedHevcplayback) {
                                checkIfStartNativeEngine("scheduleSucCallback_FailedHevcplayback");
                            } else {
                                checkIfStartNativeEngine("scheduleSucCallback");
                            }
                        } else if (event == 5) {
                            // A failed schedule moves the state to error (-1), which then makes
                            // pause and seekTo return 1007.
                            setCurState(-1);
                            sendMsg(106, 1001, 10002);
                        }
                    }
                });
    }

    /**
     * 点播不需要调度; 其余情况按SN判断是否需要调度
     */
    private boolean isNeedSchedule() {
        boolean need = false;
        if (isVod())
            return need;
        // With an empty SN no scheduling is done, so prepareAsync falls back to playing the SN
        // string directly.
        if (!TextUtils.isEmpty(mSn)) {
            need = Schedule.scheduleIsNecessary(mSn);
            PlayerLogger.i("QHVCPlayer", mObjTag, "need schedule=" + need);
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
        PlayerLogger.d("QHVCPlayer", mObjTag, "isPlaying");
        return mCurrentState == 3;
    }

    @Override
    public int pause() {
        PlayerLogger.i("QHVCPlayer", mObjTag, "pause");
        if (isLive()) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "live not support 'pause()'");
            return 1007;
        } else if (mCurrentState == -1 || mCurrentState == 2 ||
                mCurrentState == 0 || mCurrentState == 1 ||
                mCurrentState == 5) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[pause] invalid status = " + mCurrentState);
            return 1007;
        }

        boolean isSuccess = false;
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                mPlayerControl.pause(-1);
                setCurState(4);
                isSuccess = true;
            }
        } finally {
            mPlayerLock.unlock();
        }
        // The resolution switch is stopped only when a native pause was actually issued. The
        // method returns 0 even when no player control exists.
        if (isSuccess) {
            switchResolutionStopInternal(-3);
        }
        return 0;
    }

    @Override
    public boolean isPaused() {
        PlayerLogger.d("QHVCPlayer", mObjTag, "isPaused");
        return mCurrentState == 4;
    }

    @Override
    public int seekTo(int millis) {
        return seekTo(millis, false);
    }

    public int liveFlushBuffer() {
        if (mCurrentState == -1 || mCurrentState == 0 || mCurrentState == 1 ||
                mCurrentState == 5) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[liveFlushBuffer] invalid status = " + mCurrentState);
            return 1007;
        }
        boolean isSuccess = false;
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                mIsSeek = true;
                // A flush or seek from the completed state (6) returns the player to playing (3)
                // and clears the completion flag.
                if (mCurrentState == 6) {
                    setCurState(3);
                }
                isPlayComplete = false;
                if (mSurfaceTextureEGLSurface != null) {
                    // The flush seek and notifyMediaCodecFlush run while holding the GL thread
                    // manager's monitor, so the render thread cannot draw a stale decoder frame
                    // between the seek and the codec flush. Without an EGL surface nothing is
                    // flushed and 1007 is returned.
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
                mPlayMonitor.stat(6, 0, 0, null);
            }
            switchResolutionStopInternal(-4);
        }
        return isSuccess ? 0 : 1007;
    }

    @Override
    public int seekTo(int millis, boolean accurate) {
        PlayerLogger.i("QHVCPlayer", mObjTag, "seekTo=" + millis + " accurate: " + accurate);
        if (isLive()) {
            PlayerLogger.i("QHVCPlayer", mObjTag, "live not support 'seekTo(int millis)'");
            return 1007;
        } else if (mCurrentState == -1 || mCurrentState == 0 || mCurrentState == 1 ||
                mCurrentState == 5) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[seekTo] invalid status = " + mCurrentState);
            return 1007;
        }
        boolean isSuccess = false;
        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                mSeekTo = millis;
                mIsSeek = true;
                if (mCurrentState == 6) {
                    setCurState(3);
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
                mPlayMonitor.stat(6, 0, 0, null);
            }
            switchResolutionStopInternal(-4);
        }
        return isSuccess ? 0 : 1007;
    }

    @Override
    public int setPlayBackRate(float rate) {
        PlayerLogger.i("QHVCPlayer", mObjTag, "setPlayBackRate rate=" + rate);
        boolean isSuccess = false;
        mPlayerLock.lock();
        try {
            // The rate is applied only after openVideoUrl has produced a nonzero player id. Before
            // that the call fails with 1007 and mPlayBackRate keeps its old value.
            if (mPlayerControl != null && mPlayerId != 0) {
                mPlayBackRate = rate;
                // Only proto 2 goes through the EGL surface path, so only then is the codec flush
                // paired with the rate change under the GL monitor. prepareAsync sets proto 2 when
                // mSrcOutSide is 1.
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
            switchResolutionStopInternal(-6);
            if (null != mPlayMonitor) {
                mPlayMonitor.stat(7, 0, 0, rate);
            }
        }

        return isSuccess ? 0 : 1007;
    }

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
                // getPosition() packs two values into one long: the high 32 bits hold the position
                // and the low 32 bits the duration. For example, (12000L << 32) | 60000 gives
                // position 12000 here and duration 60000 in getDuration().
                int pro = (int) (all >> 32);
                return pro;
            }
        }
        return 0;
    }

    @Override
    public long getLiveCurrentTimestamp() {
        PlayerLogger.d("QHVCPlayer", "getLiveCurrentPosition");
        if (isLive()) {
            mPlayerLock.lock();
            try {
                // For live play the raw getPosition() value is returned unsplit, unlike the VOD
                // getters that split it into two 32-bit halves.
                if (mPlayerControl != null)
                    return mPlayerControl.getPosition();
            } finally {
                mPlayerLock.unlock();
            }
        }
        return 0;
    }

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
                // Casting to int keeps only the low 32 bits, which hold the duration. A zero
                // return from getPosition() is reported as 0 for both position and duration.
                int total = (int) all;
                return total;
            }
        }
        return 0;
    }

    @Override
    public long getCacheDuration() {
        // Unlike the other getters, this reads the control without taking mPlayerLock, and any
        // exception is caught and turned into 0.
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

    private PreStartStatus mPreStartStatus;
}
