/*
 * Switches playback to a new bitrate by opening a second PlayerControl next to the current
 * QHVCPlayer, waiting for its first video frame, then muting and pausing it and handing it to the
 * listener. switchResolution sets up and starts the second player, opens a stats session under a
 * new sid and starts a private handler thread. Native callbacks from the second player are queued
 * onto that thread, where onMyPlayerMsgHandle reacts to errors, video-ready, buffering and
 * audio-ready. A 30-second timeout message races the video-ready message, and mRunFlag, read and
 * written under mMyPlayerLock, lets only the first of the two report. destory closes the player
 * and ends its stats session, then resetValue tears down the thread and returns the status to
 * INVALID.
 */
package com.qihoo.videocloud.resolution;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.play.PlayerControl;
import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.videocloud.QHVCPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 多码率切换管理类
 */
public class QHVCResolutionMgr {

    private final static String TAG = "QHVCResolutionMgr";

    /**
     * Log names indexed by the SwitchStatus values 0 to 9; updateStatus only indexes this array
     * when the value is in range.
     */
    private static final String[] STATUS_STR = {"switch-invalid", "switch-prepare", "switch-playerCreated",
            "switch-playerOpening", "switch-playerOpened", "switch-waitingSwitch",
            "switch-switching", "switch-switchSuccess", "switch-switchFailed", "switch-release"};

    /**
     * Of these codes, this class itself sets only INVALID, PREPARE, PLAYER_CREATED,
     * PLAYER_OPENING, PLAYER_OPENED and RELEASE; the others reach mStatus only through the public
     * updateStatus.
     */
    public interface SwitchStatus {
        int INVALID = 0;   // 初始化
        int PREPARE = 1;
        int PLAYER_CREATED = 2;
        int PLAYER_OPENING = 3;
        int PLAYER_OPENED = 4; // 收到 JPLAYER_MSG_VIDEO_IS_READY
        int WAITING_SWITCH = 5;
        int SWITCHING = 6;
        int SWITCH_SUCCESS = 7;
        int SWITCH_FAILED = 8;
        int RELEASE = 9;
    }

    /**
     * onPlayerOpened is called on the handler thread after the first video frame. onError gets -2
     * from switchResolution's own checks, or a QHVCPlayer.SWI_ERR code from the handler thread.
     */
    public interface OnSwitchListener {
        //新码率打开回调
        public void onPlayerOpened(long playerId, PlayerControl playerCtrl, int switchPosition, String newSN);

        // 错误回调
        public void onError(int errorCode, String errormsg);

    }

    /**
     * Written only through the synchronized updateStatus, and volatile so unsynchronized readers
     * such as destory see the latest value.
     */
    private volatile int mStatus = SwitchStatus.INVALID;
    private long   mMyPlayerId;
    private PlayerControl mMyPlayerCtrl;

    private Context mContext;
    private QHVCSdkConfig mSdkConfig;
    private OnSwitchListener mListener;
    private String mUrl;
    /**
     * Makes sure only the first VIDEO_IS_READY of a switch is processed; resetValue clears it for
     * the next switch.
     */
    private volatile boolean mIsReceiveVideoIsReady = false;

    private int mSeekTo;
    /**
     * Position reported in para1 of the first VIDEO_IS_READY, at which the second player was
     * paused.
     */
    private int mSecondPausePosition;
    /**
     * Suffix counter for derived sids. resetValue does not clear it, so suffixes keep rising
     * across switches on the same instance.
     */
    private int mSwitchCount = 0;
    private String mNewSessionId;
    private volatile boolean mIsResolutionAdapt = false;
    private float   mPlayBackRate = QHVCPlayer.PLAYBACK_RATE_DEFAULT;

    private static final int MSG_NATIVE_PLAYER_NOTIFY = 100;
    private static final int MSG_NATIVE_PLAYER_TIMEOUT = 101;
    /**
     * Open timeout in milliseconds, 30 seconds.
     */
    private static final int PLAYER_OPEN_TIMEOUT_TICK = 30*1000;
    private HandlerThread   mMyHandlerThread;
    private MyEventHandler  mMyEventHandler;

    private Lock mMyHandlerLock = new ReentrantLock();
    private Lock mMyPlayerLock  = new ReentrantLock();
    /**
     * 0 means waiting for the first frame, 1 means the result (ready or timeout) has been
     * reported, and -1 means destroyed or reset. Only a switch from 0 to 1 may report.
     */
    private volatile int mRunFlag = 0;
    /**
     * 创建第二个播放器并打开新码率地址。
     * 切换码率失败时会销毁第二个播放器，再次切换需要重新调用。
     * 不做试重连，用户可自行控制试连。
     * @param context
     * @param player
     * @param sdkConfig
     * @param cId
     * @param sessionIdInitValue 当前的sid值，此方法会生成一个新的sid设置到新的模块中。
     * @param playerSettings
     * @param playerTag
     * @param url
     * @param switchPosition
     * @param switchResolutionListener
     * @param isResolutionAdapt
     * @param switchDelay
     * @param playBackRate
     */
    public void switchResolution(Context context ,QHVCPlayer player, QHVCSdkConfig sdkConfig, String cId,
                                 String sessionIdInitValue, PlayerSettings playerSettings, int playerTag,
                                 String url, int switchPosition, OnSwitchListener  switchResolutionListener,
                                 boolean isResolutionAdapt, long switchDelay, float playBackRate){
        Logger.i(TAG, "switch resolution. switch position: "+switchPosition+" newUrl: "+url+" "+Thread.currentThread().getName());
        // On bad input, destory clears any state left from an earlier switch; if the status is
        // already INVALID or RELEASE it only sets mRunFlag to -1.
        if (context == null || sdkConfig == null || TextUtils.isEmpty(cId) || TextUtils.isEmpty(url)) {
            PlayerLogger.e(TAG, "switch resolution input param invalid!");
            destory(QHVCPlayer.SWI_ERR_INVALID_PARAM); // reset value
            if(switchResolutionListener != null){
                switchResolutionListener.onError(-2, "input param invalid");
            }
            return;
        }

        // Leaving INVALID here means any destory call from now on takes the full close path.
        updateStatus(SwitchStatus.PREPARE);
        mContext = context;
        mUrl = url;
        mSeekTo = switchPosition;
        mPlayBackRate = playBackRate;
        mListener = switchResolutionListener;
        mIsResolutionAdapt = isResolutionAdapt;
        mSdkConfig = sdkConfig;

        mMyPlayerCtrl = new PlayerControl();
        // 目前为libhls.
        PlayerLogger.d(TAG, "switch resolution. create player: " + mMyPlayerCtrl);
        mMyPlayerCtrl.setUid(sdkConfig.getUserId());
        mMyPlayerCtrl.setCid(cId);
        mMyPlayerCtrl.setSN(url);
        // 码率切换时动态生成新的sid
        mNewSessionId = getResolutionNewSessionId(sessionIdInitValue);
        mMyPlayerCtrl.setSid(mNewSessionId);
        // 为新的sid开始统计上报
        try {
            Map<String, String> extraEntries = new HashMap<>();
            extraEntries.put("module", "player");
            extraEntries.put("sdk_ver", QHVCPlayer.getVersion());
            extraEntries.put("so_ver", QHVCPlayer.getNativeVersion());
            // The stats session opened under the new sid is closed by destory through
            // statsSessionStop, with the switch error reason.
            Stats.sessionStart(mNewSessionId, sdkConfig.getUserId(), cId, sdkConfig.getNetworkType(), url, extraEntries);

            long handle = mMyPlayerCtrl.openHls(url, 1, mSeekTo,
                    true, 1);

            PlayerLogger.d(TAG, "open hls handle = " + handle + ", seekto="+mSeekTo);

            // A zero handle means the native open failed.
            if (handle != 0L) {
                updateStatus(SwitchStatus.PLAYER_CREATED);
                // 把第二个播放器的控制类设置给外部。
                player.setPlayerControlConfig(mMyPlayerCtrl, handle, mNewSessionId);
                mMyPlayerId = handle;
                mMyPlayerCtrl.playerSetting(playerSettings);
                // Callbacks that arrive before initHandler has created the handler are dropped
                // with a log by onPlayerMsg.
                mMyPlayerCtrl.setCallback(mMyPlayerCallback);
                // Starts the handler thread, sets mRunFlag to 0 and posts the open timeout.
                initHandler(switchDelay);
                // 开启SEI解析
                mMyPlayerCtrl.enableAnalyzeSei(handle, player.isEnableAnalyzeSei() ? 1 : 0);
                // The result of the open comes back through mMyPlayerCallback, not from this call.
                mMyPlayerCtrl.startLive(null);
                updateStatus(SwitchStatus.PLAYER_OPENING);
                PlayerLogger.d(TAG, "second player startLive.");
            } else {
                if(switchResolutionListener != null){
                    switchResolutionListener.onError(-2, "openHls failed.");
                }
                // The listener is notified first, because destory ends in resetValue, which clears
                // mListener.
                destory(QHVCPlayer.SWI_ERR_SECOND_PLAYER_OPEN_FAILED); // 创建好返回值不正常时要销毁播放器
            }
        } catch (Exception e) {
            PlayerLogger.e(TAG, "exception: "+e.getMessage());
            if(switchResolutionListener != null){
                switchResolutionListener.onError(-2, e == null ? "" : e.getMessage());
            }
            destory(QHVCPlayer.SWI_ERR_OTHER);
        }
    }

    /**
     * mRunFlag becomes -1 before anything else, so a timeout or video-ready that is waiting on the
     * lock later finds it nonzero and does nothing. A second call after RELEASE or INVALID returns
     * early.
     */
    public void destory(int reason) {
        mMyPlayerLock.lock();
        try {
            mRunFlag = -1;
            if (mStatus == SwitchStatus.INVALID || mStatus == SwitchStatus.RELEASE) {
                return ;
            }

            PlayerLogger.d(TAG, "reset value with close player.");
            // Setting RELEASE before closing makes a concurrent destory, such as the one posted to
            // the main thread on an open error, return early.
            updateStatus(SwitchStatus.RELEASE);
            if (mMyPlayerCtrl != null) {
                PlayerLogger.d(TAG, "release resource. player close: " + mMyPlayerCtrl);
                if (!TextUtils.isEmpty(mNewSessionId)) {
                    Map<String, Object> extraEntries = new HashMap<>();
                    // 码率切换错误
                    extraEntries.put("swi_er", reason);
                    // The hardware-decoder flag comes from the player before it is closed just
                    // below.
                    QHVCPlayer.statsSessionStop(mNewSessionId,
                            false,
                            mMyPlayerCtrl.getUseHwDecoder() == 1,
                            new HashMap<String, Object>(),
                            extraEntries, 0, 0);
                }
                mMyPlayerCtrl.close(0);
                mMyPlayerCtrl = null;
            }

            // Runs while mMyPlayerLock is held; the ReentrantLock lets resetValue take it again.
            // The order, player lock then handler lock, matches the video-ready path.
            resetValue();
        } finally {
            mMyPlayerLock.unlock();
        }
    }

    /**
     * Public and usable on its own: it drops the player reference without closing it or stopping
     * stats. mUrl, mNewSessionId and mSeekTo keep their last values.
     */
    public void resetValue() {
        PlayerLogger.d(TAG, "reset flag.");
        // Quitting the looper here discards any pending notify and timeout messages.
        unInitHandler();
        mMyPlayerLock.lock();
        try {
            mListener = null;
            mMyPlayerCtrl = null;
            mMyPlayerId = 0L;
            mIsReceiveVideoIsReady = false;
            mContext = null;
            mSecondPausePosition = 0;

            updateStatus(SwitchStatus.INVALID);
            mRunFlag = -1;
        } finally {
            mMyPlayerLock.unlock();
        }
    }

    /**
     * Synchronized on this instance; the volatile field also lets destory read mStatus without the
     * monitor.
     */
    public synchronized void updateStatus(int status) {
        mStatus = status;
        // Out-of-range values are logged as bare numbers rather than indexing past STATUS_STR.
        PlayerLogger.d(TAG, mStatus >= SwitchStatus.INVALID && mStatus < STATUS_STR.length ? STATUS_STR[status] : status+"");
    }

    public synchronized int getSwitchStatus() {
        return mStatus;
    }


    public synchronized boolean isUnStart() {
        return mStatus == SwitchStatus.INVALID;
    }

    /**
     * Plain holder for a snapshot of the second player's id, control, pause position, url and sid.
     */
    public static class SecondPlayerInfo {
        public SecondPlayerInfo(long playerId, PlayerControl playerControl, final int secondPausePosition, String url, String sessionId) {
            this.playerId = playerId;
            this.control = playerControl;
            this.position = secondPausePosition;
            this.url = url;
            this.sessionId = sessionId;
        }
        public long playerId;
        public PlayerControl control;
        public int position;
        public String url;
        public String sessionId;
    }

    /**
     * Fields are read without any lock. After resetValue, playerId is 0 and control is null, but
     * url and sessionId still hold the last switch's values.
     */
    public SecondPlayerInfo getSecondPlayer() {
        return new SecondPlayerInfo(mMyPlayerId, mMyPlayerCtrl, mSecondPausePosition, mUrl, mNewSessionId);
    }


    // 第二个播放器的callback
    private PlayerCallback mMyPlayerCallback = new PlayerCallback() {
        // Only onPlayerMsg does any work; the other callbacks are empty or, like onPacketCallBack,
        // return their input unchanged.
        @Override
        public void onMessage(long handle, int msgtype, int msg0, int msg1, int msgSize, long msgBuffer, long size) {}

        @Override
        public void onPlayerMsg(long handle, int command, long para1, long para2, int user) {
            // The lock keeps unInitHandler from clearing or quitting the handler between the null
            // check and the send.
            mMyHandlerLock.lock();
            try{
                if(mMyEventHandler != null) {
                    // Moves each native callback onto the handler thread, so onMyPlayerMsgHandle
                    // runs one message at a time.
                    mMyEventHandler.obtainMessage(MSG_NATIVE_PLAYER_NOTIFY, (new QHVCPlayer.PlayerMsg(handle, command, para1, para2, user))).sendToTarget();
                } else {
                    PlayerLogger.d(TAG, "handler is null. filter msg. handle="+handle+" command="+command+" para1="+para1+" para2="+para2+" user="+user);
                }
            } catch (Exception e) {
                Logger.e(TAG,e.getMessage());
            } finally {
                mMyHandlerLock.unlock();
            }
        }

        @Override
        public void onUpdateStatus(long handle, int rx_v_kbps, int rx_a_kbps, int fps_v, int fps_a, int tx_v_kbps, int tx_a_kbps, int tx_video_fps, int reserved, int user) {

        }

        @Override
        public void onUpdateGPPlayState(long handle, long nowTime, long videoBufferTime, long audioBufferTime) {}

        @Override
        public void onUserDefineData(long handle, byte[] cause, int len) {
        }

        @Override
        public long onPacketCallBack(long handle, long pb, long key) {
            // do nothing.
            return key;
        }

        @Override
        public void onSeiMeta(long handle, long pbuf, String seiid, int buffersize) {

        }

        @Override
        public void onCustomizeSeiMeta(long handle, byte[] seiid, byte[] buffer) {

        }
    };

    /**
     * Example: with "abc" and mSwitchCount at 0 this returns "abc__switch_1", and the next call
     * returns "abc__switch_2".
     */
    private String getResolutionNewSessionId(String sessionIdInitValue) {
        String newSid = "";
        if (!TextUtils.isEmpty(sessionIdInitValue)) {
            mSwitchCount++;
            newSid = sessionIdInitValue + "__switch" + "_" + mSwitchCount;
        } else {
            newSid = MD5.encryptMD5(String.valueOf(System.currentTimeMillis())
                    + String.valueOf(new Random().nextInt()));
        }

        Logger.d(TAG, "new sid: " + newSid);
        return newSid;
    }

    private void initHandler(long delay) {
        mMyHandlerLock.lock();
        try{
            // Arms the race between timeout and video-ready for this switch.
            mRunFlag = 0;
            // The thread and the timeout are created only when no thread exists, so a second
            // switch without a reset in between posts no new timeout.
            if(mMyHandlerThread == null){
                PlayerLogger.d(TAG, "init handler thread. for open player.");
                mMyHandlerThread = new HandlerThread("qhvcplayer resolution handler thread");
                mMyHandlerThread.start();
                mMyEventHandler = new MyEventHandler(mMyHandlerThread.getLooper());
                // Fires after 30 s unless video-ready removes it or unInitHandler clears the
                // queue.
                mMyEventHandler.sendEmptyMessageDelayed(MSG_NATIVE_PLAYER_TIMEOUT,PLAYER_OPEN_TIMEOUT_TICK);
            }
        } finally {
            mMyHandlerLock.unlock();
        }
    }

    private void unInitHandler(){
        mMyHandlerLock.lock();
        try{
            if(mMyEventHandler != null){
                // Clearing the queue first makes sure a pending timeout cannot run after teardown.
                mMyEventHandler.removeCallbacksAndMessages(null);
                Looper looper = mMyEventHandler.getLooper();
                if(looper!= null){
                    looper.quit();
                }
            }
            mMyHandlerThread = null;
            mMyEventHandler = null;
        } catch (Exception e) {
            PlayerLogger.d(TAG, "uninit handler." + e.getMessage());
        } finally {
            mMyHandlerLock.unlock();
        }
    }

    /**
     * Reports SWI_ERR_OPEN_TIMEOUT only if no result was reported yet. It does not close the
     * second player; a later destory does that.
     */
    private void openPlayerTimeout(){
        PlayerLogger.d(TAG, "open player timeout! ");
        mMyPlayerLock.lock();
        try {
            if (mRunFlag == 0) {
                mRunFlag = 1;
                PlayerLogger.d(TAG, "open player timeout! do");
                if (mListener != null) {
                    mListener.onError(QHVCPlayer.SWI_ERR_OPEN_TIMEOUT, "playerId: "+ mMyPlayerId+" open timeout!");
                }
            }
        } finally {
            mMyPlayerLock.unlock();
        }
    }


    private class MyEventHandler extends Handler {
        public MyEventHandler(Looper looper) {
            super(looper);
        }
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NATIVE_PLAYER_NOTIFY:
                    // Only messages carrying a PlayerMsg built by onPlayerMsg are dispatched.
                    if (msg.obj != null && msg.obj instanceof QHVCPlayer.PlayerMsg) {
                        QHVCPlayer.PlayerMsg playerMsg = (QHVCPlayer.PlayerMsg)msg.obj;
                        onMyPlayerMsgHandle(playerMsg.playerId, playerMsg.command, playerMsg.para1, playerMsg.para2, playerMsg.user);
                    }
                    break;
                case MSG_NATIVE_PLAYER_TIMEOUT:
                    mMyHandlerLock.lock();  //与unInitHandler中的removeCallbacksAndMessages(null)互斥
                    try{
                        if(mMyEventHandler != null){
                            // Drops any other queued timeout copies before reporting.
                            mMyEventHandler.removeMessages(MSG_NATIVE_PLAYER_TIMEOUT);
                        }
                    } finally {
                        mMyHandlerLock.unlock();
                    }
                    // Then falls through to default, which only breaks.
                    openPlayerTimeout();
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the handler thread; the handle argument is only logged, not checked against
     * mMyPlayerId.
     */
    private void onMyPlayerMsgHandle(long handle, int command, long para1, long para2, int user) {
        PlayerLogger.v(TAG,"[handle]: "+handle+" command="+command+" para1="+para1+" para2="+para2+" user="+user);
        switch (command) {
            // 打开或连接失败，销毁第二个播放器
            case PlayerCallback.JPLAYER_MSG_NO_INIT_FAIL:
            case PlayerCallback.JPLAYER_MSG_SUBSCRIBE_FAILED:
            case PlayerCallback.JPLAYER_MSG_RECORD_ERROR:
            case PlayerCallback.JPLAYER_MSG_RECORD_INVALID_FILE:
            case PlayerCallback.JPLAYER_MSG_CONNECT_FAILED:
            case PlayerCallback.JPLAYER_MSG_ERROR_FILENOTOPEN:
            case PlayerCallback.JPLAYER_MSG_ERROR_FORMATNOTSUPPORT:
            case PlayerCallback.JPLAYER_MSG_HW_DECODER_IS_NOT_SUPPORT:{
                // Open errors skip the mRunFlag check, so they are reported even after a timeout
                // has already been reported.
                PlayerLogger.d(TAG, "handle: "+handle+" command: "+command
                        +" para1: "+para1+" para2: "+para2+" user: "+user);
                if (mListener != null) {
                    mListener.onError(QHVCPlayer.SWI_ERR_SECOND_PLAYER_OPEN_FAILED, "handle: "+handle+" command: "+command
                            +" para1: "+para1+" para2: "+para2+" user: "+user);
                }
                // Teardown is posted to the front of the main looper's queue. destory quits this
                // handler's looper, so it does not run inline here. If resetValue has already
                // cleared mContext, nothing is posted.
                if(mContext != null){
                    new Handler(mContext.getMainLooper()).postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            PlayerLogger.d(TAG, "run. second player. reset value with close player.");
                            destory(QHVCPlayer.SWI_ERR_SECOND_PLAYER_OPEN_FAILED);
                        }
                    });
                }
            }
            break;

            case PlayerCallback.JPLAYER_MSG_VIDEO_IS_READY: {
                PlayerLogger.v(TAG,"handle: "+handle+" JPLAYER_MSG_VIDEO_IS_READY. para1: " + para1);
                if (!mIsReceiveVideoIsReady) {
                    mIsReceiveVideoIsReady = true;

                    mMyPlayerLock.lock();
                    try {
                        // A nonzero flag means a timeout was already reported or the switch was
                        // destroyed, so a late first frame is ignored.
                        if (mRunFlag == 0) {
                            mRunFlag = 1;

                            mMyHandlerLock.lock();
                            try{
                                if(mMyEventHandler != null){
                                    // Cancels the pending open timeout now that the open has
                                    // succeeded.
                                    mMyEventHandler.removeMessages(MSG_NATIVE_PLAYER_TIMEOUT);
                                }
                            } finally {
                                mMyHandlerLock.unlock();
                            }

                            // para1 of VIDEO_IS_READY is taken as the play position and narrowed
                            // to int.
                            mSecondPausePosition = (int) para1;
                            if (mMyPlayerCtrl != null) {
                                // Holds the second player silent at its first frame until the
                                // caller completes the switch.
                                mMyPlayerCtrl.setMute(true);
                                mMyPlayerCtrl.pause(-1);
                            }

                            updateStatus(SwitchStatus.PLAYER_OPENED);
                            if (mListener != null) {
                                PlayerLogger.e(TAG, "video is ready. playerId: " + mMyPlayerId + " url: " + mUrl);
                                // Called while mMyPlayerLock is held; the listener may call
                                // destory on this thread because the lock is reentrant.
                                mListener.onPlayerOpened(mMyPlayerId, mMyPlayerCtrl, mSecondPausePosition, mUrl);
                            }
                        }
                    } finally {
                        mMyPlayerLock.unlock();
                    }
                }
            }
            break;

            case PlayerCallback.JPLAYER_MSG_STATUS_UPDATE:  //点播的buffer状态更新
                mMyPlayerLock.lock();
                try {
                    // Holds the player lock while replayStatusUpdate reads and writes its
                    // buffering fields.
                    replayStatusUpdate(handle, command, para1, para2, user);
                } finally {
                    mMyPlayerLock.unlock();
                }
                break;

            case PlayerCallback.JPLAYER_MSG_AUDIO_IS_READY:
                PlayerLogger.v(TAG,"[handle]: "+handle+" JPLAYER_MSG_AUDIO_IS_READY.");

                mMyPlayerLock.lock();
                try {
                    if(mMyPlayerCtrl != null) {
                        // AUDIO_IS_READY may arrive before or after video-ready, so muting is
                        // applied here too.
                        mMyPlayerCtrl.setMute(true); //后台静音
                    }

                    // 播放速度不是默认值时，把设置的播放速度设置给第二个播放器。
                    if (mMyPlayerCtrl != null && !QHVCPlayer.isDefaultPlayBackRate(mPlayBackRate)) {
                        PlayerLogger.d(TAG, "second player. receive audio is ready, set playback rate: "+mPlayBackRate);
                        // Copies a non-default playback rate from switchResolution so the second
                        // player matches the current speed.
                        mMyPlayerCtrl.setPlayBackRate(mPlayBackRate);
                    }
                } finally {
                    mMyPlayerLock.unlock();
                }
                break;
        }
    }

    //replay播放器的bufferingUpdate方法
    private boolean mBufferingUpdate = false;
    /**
     * Set when buffering starts and used to log how long it lasted.
     */
    private long mBufferingStartTick = 0;
    /**
     * For user 1, the first message starts a buffering period and later ones only log progress;
     * user 0 ends the period and logs its duration. Other user values do nothing.
     */
    private void replayStatusUpdate(long handle, int command, long para1, long para2, int user){
        if (user == 1 && mBufferingUpdate) {
            int progress = 0;
            if (para2 > 0 && para1 > 0){
                // Example: para1=30 and para2=120 give 30*100/120 = 25 percent; if either value is
                // zero or less, progress stays 0.
                progress = (int)(para1 * 100 / para2);
            }
            // Caps progress at 100 when para1 is larger than para2.
            progress = progress > 100 ? 100 : progress;
            PlayerLogger.v(TAG, "handle: "+handle+" progress: "+progress);
            return;
        }

        // JPLAYER_BUFFER_AV_BUFFER_UPDATE(1)
        // replay player.
        if (user == 1) {
            mBufferingUpdate = true;
            PlayerLogger.d(TAG, "handle: "+handle+" onBufferingUpdate Buffer.START");
            mBufferingStartTick = System.currentTimeMillis();
        }

        // JPLAYER_BUFFER_FINISH(0)
        if (user == 0 && mBufferingUpdate) {
            mBufferingUpdate = false;
            // Elapsed milliseconds since the matching user-1 message started the period.
            long useTick = (System.currentTimeMillis() - mBufferingStartTick);
            PlayerLogger.d(TAG, "handle: "+handle+" onBufferingUpdate Buffer.STOP use tick: "+useTick);
        }
    }
}
