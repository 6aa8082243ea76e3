package com.qihoo.videocloud;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.play.PlayerControl;
import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;
import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.videocloud.resolution.QHVCPlayMonitor;
import com.qihoo.videocloud.resolution.QHVCResolutionMgr;
import com.qihoo.videocloud.view.QHVCTextureView;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class QHVCPlayer implements IQHVCPlayerAdvanced, PlayerCallback {
    private static final String TAG = "QHVCPlayer";

    private static final int EVENT_SWITCH_RESOLUTION = 109;
    private static final int EVENT_SWITCH_RESOLUTION_DO = 110;

    private String mObjTag = "";
    private Context mContext;
    private PlayerControl mPlayerControl;
    private long mPlayerId = 0;
    private volatile boolean mHwDecode = false;
    private final ReentrantLock mPlayerLock = new ReentrantLock();
    private final ReentrantLock mHandlerLock = new ReentrantLock();
    private PlayerSettings mPlayerSettings = null;


    private EventHandler mEventHandler;
    private NetHelper mNetHelper;

    private volatile int mCurrentState = STATE_IDLE;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PLAYING = 4;
    private static final int STATE_CLOSING = 5;

    private int mPlayMode = 1;

    private ILiveCloudDisplay mCurrentDisplay;
    private boolean mMute = false;
    private boolean mInBackground = false;

    private String mPlayUrl;
    private String mSessionId;
    private String mSessionIdInitValue;
    private String mSn;
    private String mChannelId;
    private float mPlayBackRate = 1.0f;

    private QHVCSdkConfig mConfig;

    private long mAverageBitrate = 0L;
    private long mAverageFps = 0L;
    Map<String, Object> mMediaInfoMap = null;
    Map<String, Object> mStatsMap = new Hashtable<>();

    private volatile boolean isResolutionAdapt = false;
    private String[] mSource;
    private volatile int mSourceIndex;
    private String[] mSourceRids;
    private volatile int mSourceIndexCache;
    private volatile QHVCSwitchResolutionListener switchResolutionListener;
    private volatile boolean mIsSwitchFastCheck = true; ///主动切流-当前切流是否需要快速拉起第二路
    private volatile boolean mIsPrevSwitchFailed = false; ///主动切流-上次切流是否失败
    QHVCPlayMonitor mPlayMonitor;
    QHVCResolutionMgr mResolutionMgr;
    private volatile boolean isRecording;

    @Override
    public int writeStream(long id, int packetType, long data, int pos, long pts, long dts, int isKey, long codecContext) {
        // The state check is made without the lock as a quick early exit; the control and id are
        // checked again under the lock.
        if (STATE_IDLE == mCurrentState || STATE_CLOSING == mCurrentState)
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
            // 1007 is returned when the native player is not set up, and 0 on success.
            return 1007;
        }
        mPlayerControl.enableBufferingLogic(mPlayerId, enable == true ? 1 : 0);
        return 0;
        } finally {
            mPlayerLock.unlock();
        }
    }

    private void sendMsg(int msgWhat) {
        sendMsg(msgWhat, 0, 0, null);
    }

    private void sendMsg(int msgWhat, Object params) {
        sendMsg(msgWhat, 0, 0, params);
    }

    private void sendMsg(int msgWhat, int arg1, int arg2) {
        sendMsg(msgWhat, arg1, arg2, null);
    }

    /**
     * Every handler access is made under mHandlerLock and skipped when mEventHandler is null, so
     * messages sent after the handler is cleared are dropped silently.
     */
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
     * True only when called on the handler's own looper thread.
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

    public void setPlayerControlConfig(PlayerControl playerControl, long playerId, String sid) {
        PlayerLogger.i(TAG, mObjTag, "set player control config.");
        // Settings are applied only for a non-null control with a non-zero id.
        if (playerControl != null && playerId != 0) {
            setUseHw(playerControl, sid);

            setUseQy265dec(playerControl, playerId, false);

            setUseLent265dec(playerControl, playerId, true);
            //set stream type
            playerControl.setStreamType(cStreamType());
            playerControl.setPlayMode(mPlayMode);
        }
    }

    @Override
    public void switchResolution(int index, final QHVCSwitchResolutionListener listener) {
        PlayerLogger.i(TAG, mObjTag, "switch resolution. index = " + index);
        // Any running switch is stopped and pending switch messages are dropped, so a manual
        // request replaces adaptive switching.
        switchResolutionStopInternal(-1);
        isResolutionAdapt = false;
        removeHandlerMsg(EVENT_SWITCH_RESOLUTION);
        removeHandlerMsg(EVENT_SWITCH_RESOLUTION_DO);
        switchResolutionImpl(index, listener, false, false);
        statsSwitch(false, "2");
    }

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

    private void switchResolutionImpl(int index, final QHVCSwitchResolutionListener listener, boolean adapt, boolean fastCheck) {
        PlayerLogger.i(TAG, mObjTag, "switch resolution impl. index: " + index + " isAdapt: " + adapt);
        // The fast check is cleared at the start of every switch attempt, whether or not the
        // attempt goes on.
        mIsSwitchFastCheck = false;

        // Switching is refused while hardware decoding is in use.
        if(mHwDecode){
            PlayerLogger.i(TAG, mObjTag, "failed. not support hw decode");
            if (listener != null) {
                listener.onError(-1, "not support hw decode");
            }
            return;
        }

        // The index must be inside mSource and differ from the current index; a switch to the same
        // index is reported as an error.
        if (mSource == null || index < 0 || index > mSource.length - 1 || mSourceIndex == index) {
            PlayerLogger.i(TAG, mObjTag, "switch failed. invalid param source = " + mSource + ", index = " + index + ", currentIndex = " + mSourceIndex);
            if (listener != null) {
                listener.onError(-1, "invalid param");
            }
            return;
        }

        if (!isPlaying()) {
            PlayerLogger.i(TAG, mObjTag, "failed. player not in playing...");
            if (listener != null) {
                listener.onError(-1, "player not in playing...");
            }
            return;
        }

        if (mPlayMonitor != null && !mPlayMonitor.needSwitchResolution(mContext, adapt, fastCheck)) {
            PlayerLogger.i(TAG, mObjTag, "failed. not need switch");
            if (listener != null) {
                listener.onError(-1, "");
            }
            return;
        }

        // Only one switch may run at a time; a new request fails while the manager has started.
        if ((mResolutionMgr != null) && (!mResolutionMgr.isUnStart())) {
            PlayerLogger.i(TAG, mObjTag, "failed. switch resolution doing...");
            if (listener != null) {
                listener.onError(-1, "switch resolution doing...");
            }
            return;
        }

        if (listener != null) {
            listener.onPrepare();
        }

        int curPos = (int) getCurrentPosition();
        long cacheDuration = 0L;

        final long [] timestamp = new long[1];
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
        PlayerLogger.i(TAG, mObjTag, "stop cache. ret: " + stopCacheRet + " timestamp: " + timestamp [0]);

        // An adaptive switch needs stopCache to succeed. A non-negative timestamp from it becomes
        // the switch position; a negative one falls back to the current position.
        if(adapt){
            if (0 == stopCacheRet) { //成功
                if(timestamp [0] >= 0) {
                    switchResolutionImplP2pConvertUrl(index, listener,  (int)timestamp [0], 0);
                } else {
                    switchResolutionImplP2pConvertUrl(index, listener, (int) getCurrentPosition(), 0);
                }
            }
            else { //失败
                if (listener != null) {
                    listener.onError(-2, "stop cache failed! " + stopCacheRet);
                }
                if(mPlayMonitor!= null){
                    mPlayMonitor.resetStat();
                }
            }
        }else{
            // For a manual switch the target position is 5 s of media ahead, scaled by playback
            // rate; at rate 1.5 that is 7500 ms. It is used only when more than that is cached,
            // otherwise the current position is used.
            int delayMillis = (int)(5 * 1000 * mPlayBackRate);
            if(cacheDuration > delayMillis) {
                switchResolutionImplP2pConvertUrl(index, listener, (curPos + delayMillis), 0);
            } else {
                switchResolutionImplP2pConvertUrl(index, listener, curPos, 0);
            }
        }
    }


    private void switchResolutionImplP2pConvertUrl(int index, final QHVCSwitchResolutionListener listener, int switchPos, long switchTime) {
        // Only the upper bound is checked here; callers have already rejected negative indexes.
        if (index > mSource.length - 1) {
            PlayerLogger.i(TAG, mObjTag, "switchResolutionBeginProxy index error!!!");
            return;
        }
        switchResolutionStart(index, listener, switchPos, switchTime, mSource[index]);
    }

    private void switchResolutionStart(int index, final QHVCSwitchResolutionListener listener, int switchPos, long switchTime, String p2pUrl) {
        // Counts adaptive and manual switch attempts under separate keys.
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
                            mResolutionMgr.updateStatus(5);
                        }
                        if (mEventHandler != null && mPlayerControl != null) {
                            ///主播放器暂停状态下停止切流
                            if (isPaused()) {
                                switchResolutionStopInternal(-100);
                            } else if (isPlaying()) {
                                // The delay is the gap between the second player's position and
                                // the main player's position. Under a non-default playback rate it
                                // is scaled to wall time; for example, a gap of 4000 ms at rate
                                // 2.0 gives a 2000 ms delay. A zero or negative delay makes the
                                // swap run at once.
                                long curPos = getCurrentPosition();
                                long delay = secondPlayerPos - curPos;
                                if (!isDefaultPlayBackRate(mPlayBackRate)) {
                                    PlayerLogger.i(TAG, mObjTag, "playback rate: " + mPlayBackRate + " old delay: " + delay);
                                    delay = (int) (delay / mPlayBackRate);
                                }
                                PlayerLogger.i(TAG, mObjTag, "second player pos: " + secondPlayerPos + " current pos: " + curPos + "real switch delay: " + delay);
                                if (delay > 0) {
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

    private void switchResolutionSuccess(int retCode, String url) {
        PlayerLogger.i(TAG, mObjTag, "switch resolution suc. idx:" + mSourceIndex + " url: " + mSource[mSourceIndex]);
        // A mismatch is only logged; the success callbacks below still fire.
        if (url == null || !url.equals(mSource[mSourceIndex])) {
            PlayerLogger.i(TAG, mObjTag, "switch resolution success. url not match!!!");
        }

        if (mResolutionMgr != null) {
            mResolutionMgr.updateStatus(7);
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
            mPlayMonitor.stat(3, 0, 0, null);
        }
    }

    private void switchResolutionError(int errorCode, String errorMsg) {
        PlayerLogger.i(TAG, mObjTag, "switch resolution failed. " + errorCode + " " + errorMsg);
        // The stop logic, with its stats and listener error, runs only if a switch is still
        // active.
        if ((mResolutionMgr != null) && (!mResolutionMgr.isUnStart())) {
            switchResolutionStopInternal(-100);
        }
        if (mPlayMonitor != null) {
            mPlayMonitor.stat(3, -1, 0, null);
        }
    }

    private int switchResolutionDoImpl() {
        mPlayerLock.lock();
        try {

            Logger.i(TAG, mObjTag, "switch resolution begin");
            QHVCResolutionMgr.SecondPlayerInfo secondPlayerInfo = mResolutionMgr.getSecondPlayer();
            final long secondPlayerId = secondPlayerInfo.playerId;
            // The switch is rejected unless the second player has a control, a non-zero id and a
            // url.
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

            int curPos = (int) getCurrentPosition();
            boolean needResumePlaying = false;

            // mMute is saved before the forced mute and restored on the new control below, so the
            // user's mute setting survives the switch while the old player is silenced and paused.
            needResumePlaying = mMute;
            mPlayerControl.setMute(true);

            mPlayerControl.pause(-1);
            if (mCurrentDisplay instanceof QHVCTextureView) {
                ((QHVCTextureView) mCurrentDisplay).pauseSurface();
            }

            // The old session's stats are reported before mSessionId is replaced, and the averages
            // are reset for the new session.
            if (!TextUtils.isEmpty(mSessionId)) {
                statsSessionStop(mSessionId, false, mHwDecode, mMediaInfoMap, mStatsMap, mAverageBitrate, mAverageFps);
                mAverageBitrate = 0;
                mAverageFps = 0;
            }

            // Keep the old control so it can be closed after the swap. The callback is cleared and
            // then set to this so that events from the new control reach this player only after
            // the id and session id below have been switched.
            final PlayerControl cacheFirstPlayerCtrl = mPlayerControl;
            mPlayerControl = secondPlayerCtrl;
            mPlayerControl.setCallback(null);
            mPlayerId = secondPlayerId;
            mPlayerControl.setCallback(this);
            mSessionId = secondPlayerSid;
            mCurrentDisplay.setHandle(mPlayerId);
            setPlayMode(mPlayMode);

            mPlayUrl = secondPlayerUrl;

            mPlayerControl.setMute(needResumePlaying);
            this.mMute = needResumePlaying;

            // mSourceIndexCache was set when the switch started. It becomes the real index only
            // here, after a successful swap, so a failed switch leaves mSourceIndex unchanged.
            mSourceIndex = mSourceIndexCache;
            if (mSourceIndex >= 0 && mSourceIndex < mSource.length) {
                mSn = mSource[mSourceIndex];
            }

            if (mNetHelper != null
                    && mSourceRids != null
                    && mSourceIndex >= 0 && mSourceIndex < mSourceRids.length) {
                mNetHelper.setDataSource(mSourceRids[mSourceIndex], mSource[mSourceIndex]);
            }

            // Set the state to playing before start() so that isPlaying() and the guards in
            // writeStream see the new player as active.
            mCurrentState = STATE_PLAYING;
            start();

            // Seek only when the second player's start position differs from the old player's
            // position by more than 200 ms; curPos is negative when no position is known, and then
            // no seek happens.
            if (curPos >= 0 && Math.abs(secondPlayerPos - curPos) > 200) {
                Logger.e(TAG, mObjTag, "do seekTo. position: " + curPos + " second player position: " + secondPlayerPos + " diff: " + (secondPlayerPos - curPos));
                mPlayerControl.seekTo(curPos, true);
            }

            if (mCurrentDisplay instanceof QHVCTextureView) {
                ((QHVCTextureView) mCurrentDisplay).resumeSurface();
            }

            // The background flag is passed on to the new control only when it is set.
            if (mInBackground) {
                mPlayerControl.setInBackground(mInBackground);
            }

            PlayerLogger.d(TAG, mObjTag, "second player playing... index = " + mSourceIndex);

            // The old player is closed on its own thread, which takes mPlayerLock. It therefore
            // waits until this method unlocks, so the close never overlaps the swap.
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

    private void switchResolutionDo() {
        PlayerLogger.d(TAG, mObjTag, "switch resolution do");
        if (mPlayerControl == null) {
            return;
        }

        if (mResolutionMgr == null ||
                mResolutionMgr.getSwitchStatus() != 5) {
            return;
        }
        // Removes any other queued swap message so only one swap runs.
        removeHandlerMsg(EVENT_SWITCH_RESOLUTION_DO);

        // Status 6 is set before the state check, so even a rejected swap moves the manager past
        // status 5, and a duplicate EVENT_SWITCH_RESOLUTION_DO returns early.
        mResolutionMgr.updateStatus(6);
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

    @Override
    public int switchResolutionStop(String reason) {
        return switchResolutionStopInternal(-1);
    }

    private int switchResolutionStopInternal(int reason) {
        // This runs only while a switch is in progress, so calling it when nothing is running has
        // no effect and still returns 0.
        if ((mResolutionMgr != null) && (!mResolutionMgr.isUnStart())) {
            PlayerLogger.i(TAG, mObjTag, "stop switch rsolution. reason: " + reason);
            // Marks that the last switch did not complete.
            mIsPrevSwitchFailed = true;
            statsCount(isResolutionAdapt ? "sra_er" : "srm_er");
            removeHandlerMsg(EVENT_SWITCH_RESOLUTION_DO);
            if (mResolutionMgr != null && !mResolutionMgr.isUnStart()) {
                mResolutionMgr.updateStatus(8);
                // On the handler thread the manager is destroyed right away. From any other thread
                // the destroy is posted to the front of the queue, so it runs before any pending
                // switch messages.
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
                switchResolutionListener.onError(-2, "stop reason: " + reason);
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

}
