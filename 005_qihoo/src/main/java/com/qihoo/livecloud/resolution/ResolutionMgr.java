/*
 * Runs a second, muted player in the background that opens a new stream URL, so a caller can swap
 * to it once it is ready or once opening takes too long. switchResolution builds the second
 * player's config, opens and starts it, and arms a timer; the player callback and the timer then
 * race through mRunFlag, and only the winner reports to OnSwitchListener (onPlayerOpened or
 * openLiveTimeout). mStatus records progress through SwitchStatus. Errors report through onError
 * and end in resetValueWithClosePlayer, which closes the second player and puts every field back
 * to its idle value.
 */
package com.qihoo.livecloud.resolution;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.livecloud.LiveCloudPlayer;
import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.play.PlayerControl;
import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.tools.LiveCloudConfig;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.utils.PlayerLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;


public class ResolutionMgr{
    private static final String TAG = "LiveCloudPlayer-ResolutionMgr";


    public final static int HANCLE_SWITCH_DELAY = 5*1000;
    public final static int REAL_SWITCH_TIME_DIFF = 2*1000;


    /**
     * Indexed by the SwitchStatus values, so the order of these names must match those constants,
     * from INVALID = 0 to RELEASE = 9.
     */
    private static final String[] STATUS_STR = new String[]{
        "switch-invalid",
        "switch-prepare",
        "switch-playerCreated",
        "switch-playerOpening",
        "switch-playerOpened",
        "switch-waitingSwitch",
        "switch-switching",
        "switch-switchSuccess",
        "switch-switchFailed",
        "switch-release",
    };
    /**
     * Volatile because it is written from the caller thread, the player callback and the timer
     * thread; reads and writes through the synchronized accessors also take the object monitor.
     */
    private volatile int mStatus = SwitchStatus.INVALID;

    public interface SwitchStatus {
        public static final int INVALID = 0;
        public static final int PREPARE = 1;
        public static final int PLAYER_CREATED = 2;
        public static final int PLAYER_OPENING = 3;
        public static final int PLAYER_OPENED = 4;
        public static final int WAITING_SWITCH = 5;
        public static final int SWITCHING = 6;
        public static final int SWITCH_SUCCESS = 7;
        public static final int SWITCH_FAILED = 8;
        public static final int RELEASE = 9;
    }

    private Context mContext;
    private LiveCloudConfig mSecondPlayerConfig;
    private long mSecondPlayerId;
    private PlayerControl mSecondPlayerCtrl;
    private int mSecondPausePosition;
    private volatile boolean mIsReceiveVideoIsReady = false; // 是否已收到VideoIsReady
    private String mUrl;

    private OnSwitchListener mListener;
    private volatile boolean mIsResolutionAdapt = false;
    private int mSeekTo;

    /**
     * Never reset by resetValue, so each switch in the lifetime of this object gets a higher
     * suffix in its session id.
     */
    private int mSwitchCount = 0;
    private volatile int mPrepareStatus;// 打开直播流是否成功

    /**
     * Applies to one switch only: resetValue sets it back to false.
     */
    private boolean mIsForce = false;
    public synchronized void setForceSwitch(boolean isForce){
        mIsForce = isForce;
        PlayerLogger.d(TAG, "set switch force: "+isForce);
    }

    public synchronized boolean isForceSwitch(){
        PlayerLogger.d(TAG, "get switch force: "+mIsForce);
        return mIsForce;
    }
    /**
     * 启动后台切流
     */
    public void switchResolution(Context context, LiveCloudPlayer liveCloudPlayer, LiveCloudConfig oldConfig,
                                 String sessionIdFromUser, PlayerSettings oldPlayerSetting,
                                 int sdkVersionCode, String newUrl,
                                 int seekToMs, OnSwitchListener onSwitchListener,
                                 boolean isResolutionAdapt, long delay){
        if (Logger.LOG_ENABLE) {
            Logger.i(TAG, "switch resolution. switch position: " + seekToMs
                    + " newUrl: " + newUrl + " "+Thread.currentThread().getName());
        }
        // Setting PREPARE before validating makes resetValueWithClosePlayer below do its work
        // instead of returning early on INVALID, and it ends by setting INVALID again.
        updateStatus(SwitchStatus.PREPARE);

        // 判断输入参数合理性
        if(null == context || null == oldConfig || TextUtils.isEmpty(newUrl)){
            // On bad input nothing has been created yet, so the reset only clears fields; the
            // listener is taken from the argument because mListener is not assigned yet.
            PlayerLogger.e(TAG, "switch resolution input param invalid!");
            resetValueWithClosePlayer();
            if (null != onSwitchListener){
                onSwitchListener.onError(-2, "input param invalid");
            }
            return ;
        }

        mContext = context;
        mUrl = newUrl;
        mSeekTo = seekToMs;
        mListener = onSwitchListener;
        mIsResolutionAdapt = isResolutionAdapt;

        mSecondPlayerCtrl = new PlayerControl();
        PlayerLogger.d(TAG, "switch resolution. create player: "+mSecondPlayerCtrl);
        // The new config copies ids from oldConfig but gets its own session id, stream name and
        // signature, so the second player is a separate statistics session.
        mSecondPlayerConfig = getConfig(oldConfig, sessionIdFromUser, sdkVersionCode, newUrl);
        mSecondPlayerCtrl.setUid(mSecondPlayerConfig.getUid());
        mSecondPlayerCtrl.setCid(mSecondPlayerConfig.getCid());
        mSecondPlayerCtrl.setSN(mSecondPlayerConfig.getSn());
        mSecondPlayerCtrl.setSid(mSecondPlayerConfig.getSid());

        try {

            Map<String, String> params = new HashMap<String, String>();
            params.put("module", "player");
            params.put("sdk_ver", LiveCloudPlayer.getVersion());
            params.put("so_ver", LiveCloudPlayer.getNativeVersion());
            Stats.sessionStart(mSecondPlayerConfig.getSid(), mSecondPlayerConfig.getUid(), mSecondPlayerConfig.getCid(),
                    mSecondPlayerConfig.getNet(), mSecondPlayerConfig.getSn(), params);

            String sn = newUrl;
            // A returned handle of 0 means the open failed; any other value is kept as
            // mSecondPlayerId.
            long playerId = mSecondPlayerCtrl.openHls(sn, 1, mSeekTo, true, 0);
            if(0 != playerId){
                PlayerLogger.d(TAG, "open hls handle="+playerId+" seekto="+mSeekTo);
                updateStatus(SwitchStatus.PLAYER_CREATED);
            }else{
                PlayerLogger.e(TAG, "openHls failed.");
                // The listener is told first because resetValueWithClosePlayer sets mListener to
                // null, although here the argument is used directly.
                if (onSwitchListener != null){
                    onSwitchListener.onError(-2, "openHls failed.");
                }
                resetValueWithClosePlayer();
                return ;
            }
            liveCloudPlayer.setPlayerControlConfig(mSecondPlayerCtrl, mSecondPlayerConfig, playerId);
            mSecondPlayerId = playerId;
            mSecondPlayerCtrl.playerSetting(oldPlayerSetting);
            mSecondPlayerCtrl.setCallback(secondPlayerCallback);
            PlayerLogger.d(TAG, "second player startLive.");
            // In force mode startLive is not called and no timer is set; setting mRunFlag to
            // TIMER_RUN at once means a later VIDEO_IS_READY takes its "not run" branch, so only
            // openLiveTimeout is reported, with prepare status NOT_OPEN.
            if(mIsForce){
                //强制切流时，创建播放器之后认为打开超时，立即切换流
                mRunFlag = RUN_FLAG_TIMER_RUN;
                updateStatus(SwitchStatus.PLAYER_OPENING);
                if (mListener != null) {
                    mPrepareStatus = PrepareStatus.NOT_OPEN;
                    PlayerLogger.e(TAG, "force switch. playerId: "+playerId+
                            " prepare status: "+ mPrepareStatus+ " url: "+ newUrl);
                    mListener.openLiveTimeout(mSecondPlayerId, mSecondPlayerCtrl, mSecondPlayerConfig, mUrl);
                }
            }else {
                // 超时前还没收到VideoIsReady，认为打开超时
                mSecondPlayerCtrl.startLive(null);
                updateStatus(SwitchStatus.PLAYER_OPENING);
                // From here the timer and the VIDEO_IS_READY message race; whichever first moves
                // mRunFlag off RUN_FLAG_INVALID reports to the listener.
                initTimer(delay);
            }
        } catch (Exception e) {
            PlayerLogger.e(TAG, "exception: "+ e.getMessage());
            if(onSwitchListener != null){
                onSwitchListener.onError(-2, (null == e)? "" : e.getMessage());
            }
            resetValueWithClosePlayer();
            return ;
        }
    }

    // 关闭第二播放器，恢复初始值
    public void resetValueWithClosePlayer(){
        // Moving to RELEASE first makes any nested or repeated call (for example from an error
        // callback during close) return here, so the player is closed at most once per switch.
        if (mStatus == SwitchStatus.INVALID || mStatus == SwitchStatus.RELEASE){
            return;
        }
        PlayerLogger.d(TAG, "reset value with close player.");
        updateStatus(SwitchStatus.RELEASE);
        if(null != mSecondPlayerCtrl){
            synchronized (mSecondPlayerCtrl) {
                if (mSecondPlayerCtrl != null) {
                    PlayerLogger.d(TAG, "release resource. player close: "+mSecondPlayerCtrl);
                    mSecondPlayerCtrl.close(0);
                    mSecondPlayerCtrl = null;
                }
            }
        }
        resetValue();
    }

    // 恢复切流初始值
    public void resetValue(){
        // Cancels the timer first so openPlayerTimeout cannot fire against fields that are being
        // cleared. mUrl and mPrepareStatus are not cleared here, so getSecondPlayer still returns
        // their last values.
        PlayerLogger.d(TAG, "reset flag.");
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
        mIsForce = false;
    }

    /**
     * Logs the status name when it is in the range of STATUS_STR, otherwise the raw number, such
     * as "12" for 12.
     */
    public synchronized void updateStatus(int status){
        mStatus = status;
        PlayerLogger.d(TAG, mStatus>=0 && mStatus < STATUS_STR.length? STATUS_STR[status] : status+"");
    }

    public synchronized int getSwitchStatus(){
        return mStatus;
    }
    public synchronized boolean isUnStart(){
        return mStatus == SwitchStatus.INVALID;
    }
    public interface PrepareStatus{
        int NOT_OPEN = 0;//未打开
        int OPEN_LIVE_TIMEOUT = 1;//打开超时
        int VIDEO_IS_READY = 2;//收到video is ready命令
    }

    /**
     * Plain holder returned by getSecondPlayer; position is the play position reported with
     * VIDEO_IS_READY and prepareStatus holds one of the PrepareStatus values.
     */
    public static class SecondPlayerInfo{
        public long playerId;
        public PlayerControl control;
        public LiveCloudConfig config;
        public int position;
        public String url;
        public int prepareStatus;
        public SecondPlayerInfo(long playerId, PlayerControl control, LiveCloudConfig config,int position, String url,int prepareStatus){
            this.playerId = playerId;
            this.control = control;
            this.config = config;
            this.position = position;
            this.url = url;
            this.prepareStatus = prepareStatus;
        }
    }

    /**
     * openLiveTimeout and onPlayerOpened are the two outcomes of the race; onError is sent before
     * the second player is closed, so the control it names is already closed or about to be.
     */
    public interface OnSwitchListener{
        public void openLiveTimeout(long playerId, PlayerControl control, LiveCloudConfig config, String url);
        public void onPlayerOpened(long playerId, PlayerControl control, LiveCloudConfig config, int position, String url);
        public void onError(int errorCode, String errorInfo);
    }

    /**
     * Built from the current fields, so after a reset it carries id 0 and a null control and
     * config.
     */
    public SecondPlayerInfo getSecondPlayer(){
        return new SecondPlayerInfo(mSecondPlayerId, mSecondPlayerCtrl, mSecondPlayerConfig,
                mSecondPausePosition, mUrl,mPrepareStatus);
    }

    /**
     * Handles messages from the second player only; of these callbacks only onPlayerMsg acts, and
     * onPacketCallBack passes data3 back unchanged.
     */
    private PlayerCallback secondPlayerCallback = new PlayerCallback() {

        @Override
        public void onMessage(long handle, int fourcc, int flags, int size, int nClient, long stamp, long data2) {

        }

        @Override
        public void onPlayerMsg(long handle, int msg, long param0, long param1, int nClient) {
            PlayerLogger.v(TAG, "[handle]: "+handle+" command="+msg+" para1="+param0+" para2="+param1+" user="+nClient);
            switch (msg) {
                case -992: // JPLAYER_MSG_AUDIO_IS_READY
                    //try set volume
                    PlayerLogger.v(TAG, "[handle]: "+handle+" JPLAYER_MSG_AUDIO_IS_READY.");
                    // Keeps the second player silent while it runs behind the one being watched.
                    if(mSecondPlayerCtrl != null){
                        mSecondPlayerCtrl.setMute(true);
                    }
                    break;

                case -999:    // JPLAYER_MSG_VIDEO_IS_READY，收到该消息，播放器和渲染器才真正就绪
                    PlayerLogger.v(TAG, "[handle]: "+handle+" JPLAYER_MSG_VIDEO_IS_READY. para1: "+param0);
                    // mIsReceiveVideoIsReady makes the rest run at most once per switch even if
                    // the message repeats.
                    if (!mIsReceiveVideoIsReady){
                        mIsReceiveVideoIsReady = true;
                        // Check, lock, check again: the timer thread runs the same pattern in
                        // openPlayerTimeout, so only one of them can change the flag from 0, and
                        // the loser sees the winner's value.
                        if(0 == mRunFlag){
                            lock.lock();
                            try{
                                if(0 == mRunFlag){
                                    mRunFlag = RUN_FLAG_OTHER;
                                }
                            }finally {
                                lock.unlock();
                            }
                        }

                        // This is checked apart from the block above so that a flag already set to
                        // RUN_FLAG_OTHER, or set by the timer first, is read as it stands now.
                        if(RUN_FLAG_OTHER == mRunFlag){
                            unInitTimer();
                            PlayerLogger.v(TAG, "JPLAYER_MSG_VIDEO_IS_READY run");
                            // param0 is kept as the position where the second player stops; it is
                            // muted and paused so it waits for the caller to switch to it.
                            mSecondPausePosition = (int) param0;
                            mSecondPlayerCtrl.setMute(true);
                            mSecondPlayerCtrl.pause(-1);
                            updateStatus(SwitchStatus.PLAYER_OPENED);
                            if (mListener != null) {
                                mPrepareStatus = PrepareStatus.VIDEO_IS_READY;
                                PlayerLogger.e(TAG, "second player opened. playerId: "+mSecondPlayerId+
                                        " prepare status: "+ mPrepareStatus + " url: "+ mUrl);
                                mListener.onPlayerOpened(mSecondPlayerId, mSecondPlayerCtrl, mSecondPlayerConfig, mSecondPausePosition, mUrl);
                            }
                        }else{
                            PlayerLogger.v(TAG, "JPLAYER_MSG_VIDEO_IS_READY not run");
                        }
                    }
                    break;
                // Each of these message codes is treated as a failed start: the listener gets the
                // raw values and the switch is torn down.
                case -1001:
                case -1000:
                case -989:
                case -987:
                case -975:
                case -931:
                case -930:
                case -800:
                    //start play fail
                    PlayerLogger.d(TAG, "[handle]: "+handle+" command: "+msg+" para1: "+param0+" para2: "+param1+" user: "+nClient);
                    if(null != mListener){
                        mListener.onError(-2, "handle: "+handle+" command: "+msg+" para1: "+param0+" para2: "+param1+" user: "+nClient);
                    }
                    // Runs after onError because the reset sets mListener to null.
                    resetValueWithClosePlayer();
                    break;
                case -996: // buffering update
                    replayStatusUpdate(handle, msg, param0, param1, nClient);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onUpdateStatus(long handle, int width, int height, int fps, int vbs, int abs, int audioPacketQueueLens, int videoPacketQueueLens, int cacheTimeMs, int user) {

        }

        @Override
        public void onUpdateGPPlayState(long handle, long videoPlayChaseMs, long videoSpeed, long audioPlayChaseMs) {

        }

        @Override
        public void onUserDefineData(long handle, byte[] data, int size) {

        }

        @Override
        public void onSeiMeta(long handle, long type, String data, int size) {

        }

        @Override
        public void onCustomizeSeiMeta(long handle, byte[] uuid, byte[] data) {

        }

        @Override
        public long onPacketCallBack(long handle, long data2, long data3) {
            return data3;
        }

        // private member to process buffer update
        private boolean mBufferingUpdate = false;
        // Start time of the current buffering period, used to log how long it lasted when it
        // stops.
        private long mBufferingStartTick = 0;
        // user: 1 = buffering start / progress update, 0 = buffering stop
        private void replayStatusUpdate(long handle, int command, long param0, long param1, int user){
            // The first user == 1 message marks the start; later ones log progress. Example:
            // param0 = 30, param1 = 60 gives 30 * 100 / 60 = 50; a result above 100 is shown as
            // 100, and a zero or negative value in either gives 0.
            if(user == 1 && mBufferingUpdate){
                int process = 0;
                if ( param1 > 0 && param0 > 0) {
                    process = (int)(param0 * 100 / param1);
                }
                if (process > 100) {
                    process = 100;
                }
                PlayerLogger.d(TAG, "[second player] buffering progress: "+process);
            }else if(user == 1){
                mBufferingUpdate = true;
                PlayerLogger.d(TAG, "[handle]: " + handle + " onBufferingUpdate Buffer.START");
                mBufferingStartTick = System.currentTimeMillis();
            }else if(user == 0 && mBufferingUpdate){
                mBufferingUpdate = false;
                long useTick = System.currentTimeMillis() - mBufferingStartTick;
                PlayerLogger.d(TAG, "[handle]: " + handle + " onBufferingUpdate Buffer.STOP use tick: " + useTick);
            }
        }

    };

    //新链接的sid处理
    private LiveCloudConfig getConfig(LiveCloudConfig o, String sessionIdFromUser, int sdkVersionCode, String newUrl) {
        // Called once per switch from switchResolution; it increments mSwitchCount when the old
        // config has a session id.
        PlayerLogger.d(TAG, "getSecondPlayerConfig");

        LiveCloudConfig config = new LiveCloudConfig();
        config.setCid(o.getCid());
        config.setUid(o.getUid());
        config.setVer(o.getVer());
        config.setBid(o.getBid());
        String sid = "";
        String curSid = o.getSid();
        // With an old session id the new one is the caller's id plus a counter, such as "abc" with
        // count 2 giving "abc__switch_2"; without one it is the MD5 of the current millisecond
        // time joined with a random int.
        if(curSid != null){
            mSwitchCount++;
            sid = sessionIdFromUser+"__switch"+"_"+mSwitchCount;
        } else {
            String ts = String.valueOf(System.currentTimeMillis());
            sid = MD5.encryptMD5(ts + String.valueOf(new Random().nextInt()));
        }
        config.setSid(sid);
        config.setMid(o.getMid());

        config.setNet(o.getNet());
        config.setSn(newUrl);
        String cid = o.getCid();
        // ts is in whole seconds, while the session-id branch above uses milliseconds.
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        String token = null;
        // The fixed text at the end of the signed string depends on whether the cid equals
        // "live_yingshi"; the rest is "channel__" + cid + "sn__" + sn, and its MD5 becomes the
        // sign.
        if(cid != null && cid.equals("live_yingshi")){
            token = "channel_" + "_" + config.getCid() + "sn_" + "_" + config.getSn() + "key_SIGN_KEY_PLACEHOLDER_0";
        }else{
            token = "channel_" + "_" + config.getCid() + "sn_" + "_" + config.getSn() + "key_SIGN_KEY_PLACEHOLDER_1";
        }
        String utoken = MD5.encryptMD5(token);

        config.setSign(utoken);
        config.setTs(ts);

        return config;
    }

    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    private Lock lock = new ReentrantLock();
    /**
     * States of the open race: INVALID while waiting, TIMER_RUN once the timeout has claimed it
     * (or a force switch set it), OTHER once VIDEO_IS_READY has claimed it.
     */
    private static final int RUN_FLAG_INVALID = 0;
    private static final int RUN_FLAG_TIMER_RUN = 1;
    private static final int RUN_FLAG_OTHER = 2;
    private volatile int mRunFlag = RUN_FLAG_INVALID;
    /**
     * Sets the race flag back to INVALID before scheduling; if a task already exists nothing new
     * is scheduled.
     */
    private void initTimer(long delay){
        mRunFlag = RUN_FLAG_INVALID;
        if(null == mTimer){
            PlayerLogger.d(TAG, "initTimer. for open player");
            mTimer = new Timer();
        }

        if(null == mTimerTask){
            mTimerTask = new TimerTask() {

                @Override
                public void run() {
                    openPlayerTimeout();
                }
            };
            long defaultDelay = 1000 * 6;
            long switchDelay = defaultDelay;

            // The default wait is 6000 ms. A positive delay below 7000 is shortened by 1000 and
            // floored at 0, for example 5000 gives 4000 and 500 gives 0; a delay of 0, 7000 or
            // 10000 keeps 6000.
            if (delay > 0 && (delay - defaultDelay) < 1000){
                switchDelay = delay - 1000;
                if (switchDelay < 0){
                    switchDelay = 0;
                }

            }
            Logger.i(TAG, "switch param delay: "+delay + " real delay: "+switchDelay);

            mTimer.schedule(mTimerTask, switchDelay);
        }
    }

    /**
     * Timer.cancel ends the timer's thread, so initTimer must create a new Timer for the next
     * switch; both are set to null so that happens.
     */
    private void unInitTimer(){
        try {
            if(null!=mTimerTask){
                mTimerTask.cancel();
                mTimerTask = null;
            }
            if(null!=mTimer){
                PlayerLogger.d(TAG, "unInitTimer. for open player");
                mTimer.cancel();
                mTimer = null;
            }
        }catch (Exception e){
            PlayerLogger.e(TAG, e.getMessage());
        }
    }

    private void openPlayerTimeout(){
        PlayerLogger.d(TAG, "timer run. open player timeout! ");
        // Runs on the Timer thread; if VIDEO_IS_READY already set RUN_FLAG_OTHER the flag stays as
        // it is and this call only logs "not run".
        if(RUN_FLAG_INVALID == mRunFlag){
            lock.lock();
            try{
                if(RUN_FLAG_INVALID == mRunFlag){
                    mRunFlag = RUN_FLAG_TIMER_RUN;
                }
            }finally {
                lock.unlock();
            }
        }
        //必须分开if，不可else if结构，中间可能变了
        if(RUN_FLAG_TIMER_RUN == mRunFlag){
            PlayerLogger.d(TAG, "run");
            // In adaptive mode a timeout ends the switch with an error; otherwise the listener
            // gets openLiveTimeout with prepare status OPEN_LIVE_TIMEOUT and the second player is
            // left open for the caller.
            if(mIsResolutionAdapt){
                //自适应切档时打开超时，直接返回错误
                if(mListener != null){
                    mListener.onError(-2, "playerId: "+mSecondPlayerId+" open timeout!");
                }
                resetValueWithClosePlayer();
            }else if(null != mListener){
                mPrepareStatus = PrepareStatus.OPEN_LIVE_TIMEOUT;
                PlayerLogger.e(TAG, "open live timeout. playerId: "+mSecondPlayerId+
                        " prepare status: "+ mPrepareStatus + " url: "+ mUrl);
                mListener.openLiveTimeout(mSecondPlayerId, mSecondPlayerCtrl, mSecondPlayerConfig, mUrl);
            }
        }else{
            PlayerLogger.d(TAG, "not run");
        }
    }
}
