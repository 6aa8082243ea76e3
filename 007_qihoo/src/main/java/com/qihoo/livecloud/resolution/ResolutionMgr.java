/*
 * Opens a second player on a new URL beside the current one so playback can be handed over to it,
 * and reports progress through OnSwitchListener. switchResolution builds a fresh config, then
 * opens and starts the second PlayerControl. In force mode it reports at once; otherwise it arms a
 * 6 s timer. Whichever of the video-ready message and the timer first claims mRunFlag under the
 * lock decides the outcome. On video ready the second stream is muted, paused and reported as
 * opened. On timeout an adaptive switch errors and is torn down, while a manual one is reported
 * through openLiveTimeout. mStatus tracks the SwitchStatus steps, and resetValueWithClosePlayer
 * closes the second player and returns everything to INVALID.
 */
package com.qihoo.livecloud.resolution;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.livecloud.LiveCloudPlayer;
import com.qihoo.livecloud.play.PlayerControl;
import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.tools.LiveCloudConfig;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.PlayerSettings;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.utils.PlayerLogger;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * resolution切换管理类
 *
 */
public class ResolutionMgr {

    private final static String TAG = "LiveCloudPlayer-ResolutionMgr"; //播放Log前缀
    private Context mContext;
    private String mUrl;
    /**
     * Start position handed to openHls for the second stream.
     */
    private int mSeekTo;
    private OnSwitchListener mListener;
    /**
     * Chooses what openPlayerTimeout does: true errors and closes the second player, false reports
     * openLiveTimeout.
     */
    private volatile boolean mIsResolutionAdapt = false; //是否为自适应切换

    public interface SwitchStatus {
        int INVALID = 0;
        int PREPARE = 1;
        int PLAYER_CREATED = 2;
        int PLAYER_OPENING = 3;
        int PLAYER_OPENED = 4;
        int WAITING_SWITCH = 5;
        int SWITCHING = 6;
        int SWITCH_SUCCESS = 7;
        int SWITCH_FAILED = 8;
        int RELEASE = 9;
    }
    // 0        初始值
    // 1        准备切换
    // 2        点播Resolution切换,第二路流的Player创建完成
    // 3        点播Resolution切换,调用播放器openHls完成
    // 4        点播Resolution切换,videoIsReady回掉回来,设置静音和暂停
    // 5        接收切换请求
    // 6        正在切换
    // 7        切换成功
    // 8        切换失败
    // 9        准备释放
    private volatile int mStatus = SwitchStatus.INVALID;
    /**
     * Indexed by SwitchStatus value, so the order must match the constants 0 to 9.
     */
    private static final String[] STATUS_STR = {"switch-invalid", "switch-prepare",
            "switch-playerCreated", "switch-playerOpening", "switch-playerOpened",
            "switch-waitingSwitch", "switch-switching", "switch-switchSuccess",
            "switch-switchFailed", "switch-release"};

    public static final int HANCLE_SWITCH_DELAY = 5000; //ms

    public static final int REAL_SWITCH_TIME_DIFF = 2000; //ms


    private PlayerControl mSecondPlayerCtrl; //点播Resolution切换第二路流的player
    private LiveCloudConfig mSecondPlayerConfig; //点播Resolution切换，第二路流对应的config参数
    private int mSecondPlayerId; //点播Resolution切换用，第二路流的ID
    /**
     * Taken from para1 of the video-ready message and passed on through onPlayerOpened and
     * getSecondPlayer.
     */
    private int mSecondPausePosition; //记录暂停的位置，内部字段
    /**
     * Lets only the first video-ready message act; it is cleared again in resetValue.
     */
    private volatile boolean mIsReceiveVideoIsReady = false;

    /**
     * Raised each time a config is built while the current sid is non-null, giving suffixes _1, _2
     * and so on; resetValue does not clear it.
     */
    private int mSwitchCount = 0;

    private boolean mBufferingUpdate = false;
    private long mBufferingStartTick = 0;

    /**
     * 准备播放，用于切换
     *
     * @param context
     * @param player
     * @param config
     * @param sessionIdFromUser
     * @param playerSettings
     * @param urlIndex
     * @param url
     * @param seekTo
     * @param listener
     * @param isAdapt
     */
    public void switchResolution(Context context, LiveCloudPlayer player, LiveCloudConfig config, String sessionIdFromUser, PlayerSettings playerSettings, int urlIndex,
                                 String url, int seekTo, OnSwitchListener listener, boolean isAdapt) {
        PlayerLogger.i(TAG, "switch resolution. switch position: " + seekTo + " newUrl: " + url + " " + Thread.currentThread().getName());
        // Status moves off INVALID before validation so that resetValueWithClosePlayer on bad
        // input still runs its reset instead of returning early.
        updateStatus(SwitchStatus.PREPARE);
        if (context == null || config == null || TextUtils.isEmpty(url)) {
            PlayerLogger.e(TAG, "switch resolution input param invalid!");
            resetValueWithClosePlayer();
            if (listener != null) {
                listener.onError(-2, "input param invalid");
            }
            return;
        }
        mContext = context;
        mUrl = url;
        mSeekTo = seekTo;
        mListener = listener;
        mIsResolutionAdapt = isAdapt;
        mSecondPlayerCtrl = new PlayerControl();
        PlayerLogger.d(TAG, "switch resolution. create player: " + mSecondPlayerCtrl);

        mSecondPlayerConfig = getConfig(config, sessionIdFromUser, urlIndex, url);

        mSecondPlayerCtrl.setUid(mSecondPlayerConfig.getUid());
        mSecondPlayerCtrl.setCid(mSecondPlayerConfig.getCid());
        mSecondPlayerCtrl.setSN(mSecondPlayerConfig.getSn());
        mSecondPlayerCtrl.setSid(mSecondPlayerConfig.getSid());

        try {
            Stats.userStart(mSecondPlayerConfig.getSid(), mSecondPlayerConfig.getUid(), mSecondPlayerConfig.getCid(), mSecondPlayerConfig.getNet(), mSecondPlayerConfig.getSn());
            // A return of 0 is treated as failure below; any other value is the second player's
            // handle.
            int playerId = mSecondPlayerCtrl.openHls(url, 1, mSeekTo, true, 0);
            if (playerId != 0) {
                PlayerLogger.d(TAG, "open hls handle=" + playerId + " seekto=" + mSeekTo);
                updateStatus(SwitchStatus.PLAYER_CREATED);
                // The running player receives the second control and its config before the
                // settings and callback are applied here.
                player.setPlayerControlConfig(mSecondPlayerCtrl, mSecondPlayerConfig, playerId);
                mSecondPlayerId = playerId;
                mSecondPlayerCtrl.playerSetting(playerSettings);//应用播放器设置
                mSecondPlayerCtrl.setCallback(secondPlayerCallback);
                PlayerLogger.d(TAG, "second player startLive.");
                // mRunFlag is set to TIMER_RUN before startLive, so a later video-ready message
                // fails its claim and does not mute or pause the stream. No timer is armed, and
                // the listener gets openLiveTimeout right away.
                if (mIsForce) { // 强制切换时不等待超时，直接通知回调
                    mRunFlag = RUN_FLAG_TIMER_RUN;
                    mSecondPlayerCtrl.startLive();
                    updateStatus(SwitchStatus.PLAYER_OPENING);
                    if (mListener != null) {
                        mListener.openLiveTimeout(mSecondPlayerId, mSecondPlayerCtrl, mSecondPlayerConfig, mUrl);
                    }
                } else {
                    mSecondPlayerCtrl.startLive();
                    updateStatus(SwitchStatus.PLAYER_OPENING);
                    initTimer();
                }

            } else {
                PlayerLogger.e(TAG, "openHls failed.");
                if (listener != null) {
                    listener.onError(-2, "openHls failed.");
                }
                // The listener is told first because the reset clears mListener; the local
                // parameter is used here in any case.
                resetValueWithClosePlayer();
            }
        } catch (Exception e) {
            PlayerLogger.e(TAG, "exception: " + e.getMessage());
            if (listener != null) {
                listener.onError(-2, e == null ? "" : e.getMessage());
            }
            resetValueWithClosePlayer();
        }
    }

    /**
     * 结束，用于切换
     */
    public void resetValueWithClosePlayer() {
        // Returns when nothing is in progress or a release is already under way. This way an error
        // message and a timeout arriving together close the second player only once.
        if (mStatus != SwitchStatus.INVALID && mStatus != SwitchStatus.RELEASE) {
            PlayerLogger.d(TAG, "reset value with close player.");
        } else {
            return;
        }
        updateStatus(SwitchStatus.RELEASE);
        if (mSecondPlayerCtrl != null) {
            // The null test is repeated inside the lock because another thread may have closed and
            // cleared the control between the two checks.
            synchronized (mSecondPlayerCtrl) {
                if (mSecondPlayerCtrl != null) {
                    PlayerLogger.d(TAG, "release resource. player close: " + mSecondPlayerCtrl);
                    mSecondPlayerCtrl.close(0);
                    mSecondPlayerCtrl = null;
                }
            }
        }
        resetValue();
    }

    /**
     * 重置切换状态
     */
    public void resetValue() {
        PlayerLogger.d(TAG, "reset flag.");
        // Cancels any pending timeout so openPlayerTimeout cannot fire after the reset.
        unInitTimer();
        mListener = null;
        mSecondPlayerCtrl = null;
        mSecondPlayerConfig = null;
        mSecondPlayerId = 0;
        mIsReceiveVideoIsReady = false;
        mContext = null;
        mSecondPausePosition = 0;
        updateStatus(SwitchStatus.INVALID);
        mRunFlag = RUN_FLAG_INVALID;
        // The force flag does not survive a reset, so it must be set again before each forced
        // switch.
        mIsForce = false;
    }


    /**
     * 设置是否需要进行强制切换模式
     */
    private boolean mIsForce = false;

    public synchronized void setForceSwitch(boolean force) {
        mIsForce = force;
        PlayerLogger.d(TAG, "set switch force: " + force);
    }

    /**
     * Snapshot of the second player's fields for callers that take the stream over.
     */
    public static class SecondPlayerInfo {
        public int playerId;
        public PlayerControl control;
        public LiveCloudConfig config;
        public int position;
        public String url;

        public SecondPlayerInfo(int playerId, PlayerControl control, LiveCloudConfig config, int position, String url) {
            this.playerId = playerId;
            this.control = control;
            this.config = config;
            this.position = position;
            this.url = url;
        }
    }

    /**
     * Built from the current fields; after a reset it holds a null control and id 0.
     */
    public SecondPlayerInfo getSecondPlayer() {
        return new SecondPlayerInfo(mSecondPlayerId, mSecondPlayerCtrl, mSecondPlayerConfig, mSecondPausePosition, mUrl);
    }

    public synchronized boolean isForceSwitch() {
        PlayerLogger.d(TAG, "get switch force: " + mIsForce);
        return mIsForce;
    }

    public synchronized void updateStatus(int status) {
        mStatus = status;
        // A status outside 0 to 9 is logged as its number.
        PlayerLogger.d(TAG, mStatus >= 0 && mStatus < STATUS_STR.length ? STATUS_STR[status] : (status + ""));
    }

    public synchronized int getSwitchStatus() {
        return mStatus;
    }

    public synchronized boolean isUnStart() {
        return mStatus == SwitchStatus.INVALID;
    }

    //---------------------------------------------- callback定义 开始 ---------------------------------------
    private PlayerCallback secondPlayerCallback = new PlayerCallback() {

        @Override
        public void onPlayerMsg(int handle, int command, long para1, long para2, int user) {
            PlayerLogger.v(TAG, "[handle]: " + handle + " command=" + command
                    + " para1=" + para1 + " para2=" + para2 + " user=" + user);
            switch (command) {
                // 播放器错误消息
                case -1001:
                case -1000:
                case -989:
                case -987:
                case -975:
                case -931:
                case -930:
                case -800:
                    // These codes count as open failures: the listener is told, then the second
                    // player is closed and the state reset, in that order because the reset clears
                    // mListener.
                    String errorstr = "handle: " + handle + " command: " + command + " para1: " + para1 + " para2: " + para2 + " user: " + user;
                    PlayerLogger.d(TAG, "[handle]: " + handle + " command: " + command + " para1: " + para1 + " para2: " + para2 + " user: " + user);
                    if (mListener != null) {
                        mListener.onError(-2, errorstr);
                    }
                    resetValueWithClosePlayer();
                    break;

                case -999: // JPLAYER_MSG_VIDEO_IS_READY
                    PlayerLogger.v(TAG, "[handle]: " + handle + " JPLAYER_MSG_VIDEO_IS_READY. para1: " + para1);
                    if (mIsReceiveVideoIsReady) {
                        return;
                    }
                    mIsReceiveVideoIsReady = true;
                    // Claim pattern: test without the lock, then lock and test again, so only the
                    // first of this message and openPlayerTimeout moves the flag off INVALID. The
                    // loser finds the other value and does nothing.
                    if (RUN_FLAG_INVALID == mRunFlag) {
                        lock.lock();
                        try {
                            if (RUN_FLAG_INVALID == mRunFlag) {
                                mRunFlag = RUN_FLAG_OTHER;
                            }
                        } finally {
                            lock.unlock();
                        }
                    }
                    if (RUN_FLAG_OTHER == mRunFlag) {
                        // The open succeeded in time, so the pending timeout is cancelled.
                        unInitTimer();

                        PlayerLogger.v(TAG, "JPLAYER_MSG_VIDEO_IS_READY run");
                        // The paused position becomes the seek point reported to the listener.
                        mSecondPausePosition = (int) para1;
                        //静音并暂停第二路流 等待切换
                        mSecondPlayerCtrl.setMute(true);
                        mSecondPlayerCtrl.pause(-1);
                        updateStatus(SwitchStatus.PLAYER_OPENED);

                        if (mListener != null) {
                            mListener.onPlayerOpened(mSecondPlayerId, mSecondPlayerCtrl, mSecondPlayerConfig, mSecondPausePosition, mUrl);
                        }
                    } else {
                        PlayerLogger.v(TAG, "JPLAYER_MSG_VIDEO_IS_READY not run");
                    }
                    break;
                // Keeps the second stream silent from its first audio, before video is ready and
                // it is paused.
                case -992: // JPLAYER_MSG_AUDIO_IS_READY
                    PlayerLogger.v(TAG, "[handle]: " + handle + " JPLAYER_MSG_AUDIO_IS_READY.");
                    if (mSecondPlayerCtrl != null) {
                        mSecondPlayerCtrl.setMute(true);
                    }
                    break;
                case -996: // 缓冲状态更新
                    replayStatusUpdate(handle, command, para1, para2, user);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onUpdateStatus(int handle, int vbps, int abps, int vfps, int afps, int sdvbps, int sdabps, int sdvfps, int sdafps, int user) {
        }

        @Override
        public void onUpdateGPPlayState(int handle, long nowTime, long videoBufferTime, long audioBufferTime) {
        }

        @Override
        public void onMessage(int handle, int id, int type, int flags, int size, long data, long time) {
        }

        @Override
        public void onUserDefineData(int handle, byte[] data, int length) {
        }

        private void replayStatusUpdate(int handle, int command, long para1, long para2, int user) {
            int percent = (int) (para1 * 100 / para2);
            // user 1 marks a buffering start and 0 a stop. Repeated starts are ignored while
            // buffering, and a stop only logs the elapsed time.
            if (user == 1 && mBufferingUpdate) { // 已经进入Buffering状态
                return;
            }
            if (user == 1) { // START
                mBufferingUpdate = true;
                PlayerLogger.d(TAG, "[handle]: " + handle + " onBufferingUpdate " + "Buffer.START");
                mBufferingStartTick = System.currentTimeMillis();

            }
            if (user == 0 && mBufferingUpdate) { // STOP
                mBufferingUpdate = false;
                long tick = System.currentTimeMillis();
                PlayerLogger.d(TAG, "[handle]: " + handle + " " + "onBufferingUpdate Buffer.STOP use tick: " + (tick - mBufferingStartTick));
            }
        }

    };

    //---------------------------------------------- callback定义 结束 ---------------------------------------

    //---------------------------------------------- Config获取 开始 ---------------------------------------
    /**
     * 获取切换码率使用的config
     */
    private LiveCloudConfig getConfig(LiveCloudConfig config, String sid, int urlIndex, String newUrl) {
        PlayerLogger.d(TAG, "getSecondPlayerConfig");
        // cid, uid, ver, bid, mid and net are copied from the current config; the sid and sn are
        // new and the sign is recomputed.
        LiveCloudConfig secondConfig = new LiveCloudConfig();
        secondConfig.setCid(config.getCid());
        secondConfig.setUid(config.getUid());
        secondConfig.setVer(config.getVer());
        secondConfig.setBid(config.getBid());
        String newSid = "";
        String currentSid = config.getSid();
        // When the current config has a sid, the new one is built from the sid argument. For
        // example, "abc" on the second switch gives "abc__switch_2". Otherwise it is the MD5 of
        // the current time and a random int.
        if (currentSid != null) {
            mSwitchCount++;
            newSid = sid + "__switch" + "_" + mSwitchCount;
        } else {
            newSid = MD5.encryptMD5(String.valueOf(System.currentTimeMillis()) + String.valueOf(new Random().nextInt()));
        }

        secondConfig.setSid(newSid);
        secondConfig.setMid(config.getMid());
        secondConfig.setNet(config.getNet());

        secondConfig.setSn(newUrl);
        String cid = config.getCid();
        // Timestamp in whole seconds.
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        String str = null;
        // The sign is the MD5 of the channel, the new sn and a key chosen by whether cid equals
        // this one value.
        if (cid != null && cid.equals("live_yingshi")) {
            str = "channel__" + secondConfig.getCid() + "sn__" + secondConfig.getSn() + "key_" + "SIGN_KEY_PLACEHOLDER_0";
        } else
            str = "channel__" + secondConfig.getCid() + "sn__" + secondConfig.getSn() + "key_" + "SIGN_KEY_PLACEHOLDER_2";
        String utoken = MD5.encryptMD5(str);
        secondConfig.setSign(utoken);
        secondConfig.setTs(ts);

        return secondConfig;
    }
    //---------------------------------------------- Config获取 结束 ---------------------------------------


    private Timer mTimer = null;                                   //! 超时定时器
    private TimerTask mTimerTask = null;                           //! 超时任务
    /**
     * Guards the move of mRunFlag away from RUN_FLAG_INVALID in both racing paths.
     */
    private Lock lock = new ReentrantLock();

    /**
     * INVALID means unclaimed, TIMER_RUN means the timeout path or force mode owns the outcome,
     * and OTHER means the video-ready path does.
     */
    private static final int RUN_FLAG_INVALID = 0;
    private static final int RUN_FLAG_TIMER_RUN = 1;
    private static final int RUN_FLAG_OTHER = 2;
    private volatile int mRunFlag = RUN_FLAG_INVALID;

    /**
     * 初始化延时线程
     */
    private void initTimer() {

        // Reopens the race for each new switch attempt.
        mRunFlag = RUN_FLAG_INVALID;
        // 延时任务
        if (null == mTimer) {
            PlayerLogger.d(TAG, "initTimer. for open player");
            mTimer = new Timer();
        }
        // A one-shot 6000 ms task is scheduled only if none is pending.
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    openPlayerTimeout();
                }
            };
            long time = 6 * 1000;
            mTimer.schedule(mTimerTask, time);
        }
    }

    /**
     * 结束延时线程
     */
    private void unInitTimer() {
        if (null != mTimer) {
            PlayerLogger.d(TAG, "unInitTimer. for open player");
            // A cancelled java.util.Timer cannot schedule again, so it is dropped and initTimer
            // creates a new one.
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * 接收创建线程超时回调
     */
    private void openPlayerTimeout() {
        // Runs on the Timer thread, concurrently with player callbacks.
        PlayerLogger.d(TAG, "timer run. open player timeout! ");

        if (RUN_FLAG_INVALID == mRunFlag) {
            lock.lock();
            try {
                if (RUN_FLAG_INVALID == mRunFlag) {
                    mRunFlag = RUN_FLAG_TIMER_RUN;
                }
            } finally {
                lock.unlock();
            }
        }

        if (RUN_FLAG_TIMER_RUN == mRunFlag) {
            PlayerLogger.d(TAG, "run");
            // In adaptive mode a timeout fails the switch. Otherwise the listener receives the
            // still-running second player through openLiveTimeout, and the status stays
            // PLAYER_OPENING.
            if (mIsResolutionAdapt) {
                if (mListener != null) {
                    mListener.onError(-2, "playerId: " + mSecondPlayerId + " open timeout!");
                }
                //创建播放器超时点播停止另一路流
                resetValueWithClosePlayer();
            } else {
                if (mListener != null) {
                    mListener.openLiveTimeout(mSecondPlayerId, mSecondPlayerCtrl, mSecondPlayerConfig, mUrl);
                }
            }
        } else {
            PlayerLogger.d(TAG, "not run");
        }
    }

    /**
     * switch切换播放使用时监听器
     */
    public interface OnSwitchListener {

        /**
         * open liveVideo 超时，但这一路的流继续往下执行
         */
        void openLiveTimeout(int nextPlayerId, PlayerControl nextPlayerControl, LiveCloudConfig nextCloudConfig, String url);

        /**
         * 第二路流启动成功
         */
        void onPlayerOpened(int nextPlayerId, PlayerControl nextPlayerControl, LiveCloudConfig nextCloudConfig, int seekTo, String url);

        /**
         * 切换过程出现的异常
         *
         * @param code  错误码
         * @param error 错误信息
         */
        void onError(int code, String error);
    }
}
