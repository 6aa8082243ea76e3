/*
 * Drives a PlayerControl stream player behind the ILiveCloudPlayer interface and turns its numeric
 * messages into OnLiveCloudCallback events. The expected call order is setConfig, setDataSource,
 * prepare or prepareAsync, then start. For play types 1000 and 2000, prepare first asks
 * LiveCloudDispatch for a play URL, while other types play the configured rid directly. start
 * configures PlayerControl and opens the stream by a path chosen from the play type. After that,
 * onPlayerMsg and onUpdateStatus move mCurrentState and report errors, buffering and speed. For
 * the seekable types 2000, 2001 and 4000, a one-second timer polls a packed position value to
 * report progress and completion.
 */
package com.qihoo.livecloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.text.TextUtils;

import com.qihoo.jia.play.jinbase.PlayerCallback;
import com.qihoo.livecloud.play.PlayerControl;
import com.qihoo.livecloud.tools.LiveCloudConfig;
import com.qihoo.livecloud.tools.LiveCloudDispatch;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.view.LiveCloudPlayView;

import java.util.Timer;
import java.util.TimerTask;

public class ALiveCloudPlayer implements ILiveCloudPlayer, PlayerCallback {
    public static final String TAG = "ALiveCloudPlayer";
    /**
     * The states are compared by value: start treats anything below STATE_IDLE, that is
     * STATE_ERROR, STATE_UNINIT and STATE_INIT, as not ready and returns at once.
     */
    public static final int STATE_ERROR = -2;
    public static final int STATE_UNINIT = -1;
    public static final int STATE_INIT = 0;
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_PREPARED = 3;
    public static final int STATE_PLAYING = 4;
    public static final int STATE_STOP = 6;
    public static final int STATE_COMPLETED = 7;
    private Context mContext;
    /**
     * Written both by caller methods and by PlayerControl callbacks, and read by the progress
     * timer's run method on the Timer's own thread.
     */
    private int mCurrentState = STATE_UNINIT;
    private boolean mScreenOnWhilePlaying = false;
    private PowerManager.WakeLock mWakeLock = null;
    private LiveCloudDispatch mCloudVideoDispatch = null;
    private String mPlayUrl;
    private int mPlayType;
    /**
     * These hold the last values passed on by replayStatusUpdate; lastLoadProgress starts at -1,
     * so the first status update always reaches the callback, even at 0 percent.
     */
    private int lastBuffering = 0;
    private int lastLoadProgress = -1;
    private LiveCloudConfig mLiveCloudConfig;
    private PlayerControl mPlayerControl;
    private OnLiveCloudCallback mCallback;
    private boolean mMute = false;
    /**
     * Set when setMute changes the value; the next -999 message pushes mMute to PlayerControl and
     * clears this flag, so a mute change takes effect only once playback messages arrive.
     */
    private boolean mUpdateMute = false;
    private boolean isPlaying = false;
    /**
     * Only the value 11 turns on hardware-decoder priority in setUseHw and the decoder log in the
     * open-success handler.
     */
    private int mDecodeMode = 10;
    /**
     * Passed to LiveCloudDispatch only when doPrepare first builds that dispatcher.
     */
    private int mDelaySecond = 0;
    /**
     * Set by the -930 format error so that the next -1001 message is swallowed once rather than
     * reported as a second error.
     */
    private boolean mFormatNotSupport = false;
    /**
     * Set by each start and cleared by the first -999 message, so onInfo(104, 101) fires once per
     * start.
     */
    private boolean isNeedCallBackStart = false;

    public ALiveCloudPlayer(Context context) {
        // Keeps the application context, used for the package manager and the power service, which
        // outlives any single activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public void setDataSource(String path, int type) {
        // setConfig must come first: without a config this call only reports onError(201, 1001)
        // and leaves the state as it was.
        if (mLiveCloudConfig == null) {
            if (mCallback != null) {
                mCallback.onError(201, 1001L);
            }
            return;
        }
        mLiveCloudConfig.setRid(path);
        mLiveCloudConfig.setType(String.valueOf(type));
        mPlayType = type;
        // STATE_IDLE is the lowest state that start accepts.
        mCurrentState = STATE_IDLE;
    }

    @Override
    public void setConfig(LiveCloudConfig config) {
        mLiveCloudConfig = config;
        if (Logger.LOG_ENABLE) {
            Logger.e(TAG, mLiveCloudConfig + "");
        }
    }

    @Override
    public void prepareAsync() {
        // Only types 2000 and 1000 are resolved through the dispatcher; for every other type the
        // rid itself becomes the play URL.
        if (isNeedDispatchOrNot()) {
            doPrepare(false);
        } else {
            if (mLiveCloudConfig != null) {
                mPlayUrl = mLiveCloudConfig.getRid();
                mLiveCloudConfig.setUrl(mPlayUrl);
            }

            // The state reaches STATE_PREPARING only when a callback is registered, and start
            // opens a stream only from that state, so for these types setOnLiveCloudCallback has
            // to be called before preparing.
            if (mCallback != null) {
                mCurrentState = STATE_PREPARING;
                mCallback.onPrepared();
            }
        }
    }

    @Override
    public void prepare() {
        // Same as prepareAsync, except that a dispatched URL is requested with isSynchronize true;
        // in that mode doPrepare's result path sets mPlayUrl and the state but sends no
        // onPrepared.
        if (isNeedDispatchOrNot()) {
            doPrepare(true);
        } else {
            if (mLiveCloudConfig != null) {
                mPlayUrl = mLiveCloudConfig.getRid();
                mLiveCloudConfig.setUrl(mPlayUrl);
            }

            if (mCallback != null) {
                mCurrentState = STATE_PREPARING;
                mCallback.onPrepared();
            }
        }
    }

    @Override
    public void start(int seekto) {
        // Only a set data source lets start proceed; after release the state is STATE_UNINIT and
        // start does nothing.
        if (mCurrentState < STATE_IDLE) {
            return;
        }

        isNeedCallBackStart = true;
        // Runs on every start, including a resume: it reuses an existing PlayerControl, and once
        // stop has cleared it a new one is built and configured from the current config.
        initPlayerControl(mPlayType);

        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "start = " + mPlayType + "==" + mCurrentState);
        }

        // A stream is opened only from STATE_PREPARING; each play type maps to one open path, and
        // an unknown type opens nothing.
        if (mCurrentState == STATE_PREPARING) {
            // Relay live (1001) starts through startPlayer(0) instead of an open call; its
            // protocol was set to 1 in initPlayerControl.
            if (isRelayLive()) {
                setUseHw();

                if (mPlayerControl != null) {
                    mPlayerControl.startPlayer(0);
                }
            } else if (isReplay()) {
                setUseHw();
                replay(seekto);
            } else if (isHlsVod()) {
                replay(seekto);
            } else if (isNetworkLive()) {
                setUseHw();
                networkLive();
            } else if (isLocalPlay()) {
                localPlay(seekto);
            } else if (isRtmpLive()) {
                rtmpLive();
            } else if (isHlsLive()) {
                hlsLive();
            }

        } else if (!isPlaying && isVod()) {
            // Outside STATE_PREPARING, a seekable stream that is not marked playing is resumed
            // with pause(0), the counterpart of the pause(-1) that pause() sends.
            if (mPlayerControl != null) {
                mPlayerControl.pause(0);
                isPlaying = true;
            }
        }
    }

    /**
     * Only mode 11 changes anything. The package name is looked up from the package manager and
     * stays empty if the lookup throws, then passed with priority 1 to PlayerControl, which
     * initPlayerControl has already created.
     */
    private void setUseHw() {
        // For setting the hardware decoding
        if (mDecodeMode == 11) {
            if (Logger.LOG_ENABLE) {
                Logger.d(TAG, "hardware decode");
            }

            String packageNames = "";

            try {
                PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                packageNames = info.packageName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (Logger.LOG_ENABLE) {
                Logger.d(TAG, "packageName : " + packageNames);
            }

            if (mPlayerControl != null) {
                mPlayerControl.setUseHwDecoderPriority(1, packageNames);
            }
        }
    }

    @Override
    public void pause() {
        // Only the seekable types 2000, 2001 and 4000 can pause; for live types the call does
        // nothing.
        if (isVod()) {
            if (mPlayerControl != null) {
                mPlayerControl.pause(-1);
                isPlaying = false;
            }
        }
    }

    @Override
    public void stop() {
        // The progress timer is cancelled first, so no further polls are scheduled against the
        // player being closed.
        unInitTimer();
        mCurrentState = STATE_STOP;
        // The wake lock is released only while the screen-on flag is set, and the flag is then
        // cleared, so the next start acquires no wake lock unless setScreenOnWhilePlaying(true) is
        // called again.
        if (mScreenOnWhilePlaying) {
            if (mWakeLock != null) {
                mWakeLock.release();
            }
            mScreenOnWhilePlaying = false;
        }

        // Dropping the reference makes the next start build a fresh PlayerControl; snapshot,
        // seekTo, setLogPrint and setTransportLog do nothing until then.
        if (mPlayerControl != null) {
            mPlayerControl.close();
            mPlayerControl = null;
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public void release() {
        // Returning to STATE_UNINIT blocks start, and clearing the config makes setDataSource
        // report error 201 until setConfig is called again.
        mCurrentState = STATE_UNINIT;
        if (mLiveCloudConfig != null) {
            mLiveCloudConfig = null;
        }
    }

    @Override
    public void setDisplay(LiveCloudPlayView playView) {

    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "ScreenOnWhilePlaying : " + screenOn);
        }
        mScreenOnWhilePlaying = screenOn;
    }

    @Override
    public void setMute(boolean mute) {
        // A repeated value is ignored, so no pending update is queued for it.
        if (mMute != mute) {
            if (Logger.LOG_ENABLE) {
                Logger.d(TAG, "setMute : " + mute + " oldmute : " + mMute);
            }
            mUpdateMute = true;
            mMute = mute;
        }
    }

    @Override
    public void setOnLiveCloudCallback(OnLiveCloudCallback callback) {
        mCallback = callback;
    }

    /**
     * Always 0, as is getVideoHeight; frame size is reported through onSizeChanged on the -995
     * message instead.
     */
    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    /**
     * Returns this class's own flag, which is set when a seekable stream is opened or the first
     * -999 message arrives and cleared by pause(); it is not read back from PlayerControl.
     */
    @Override
    public boolean isPlaying() {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "isPlaying() = " + isPlaying + " mCurrentState = " + mCurrentState);
        }
        return isPlaying;
    }

    @Override
    public boolean snapshot(String path) {
        if (mPlayerControl != null) {
            return mPlayerControl.snapshot(path);
        }
        return false;
    }

    @Override
    public void seekTo(int msec) {
        // Seeking is passed on only for the seekable types and only while a PlayerControl exists.
        if (isVod()) {
            if (mPlayerControl != null) {
                mPlayerControl.seekTo(msec);
            }
        }
    }

    @Override
    public int getDuration() {
        // getPosition packs two ints: the low 32 bits hold the total length and the high 32 bits
        // the current position. For example, position 5000 and total 60000 give (5000L << 32) |
        // 60000, whose int cast below is 60000.
        if (isVod()) {
            if (mPlayerControl != null) {
                long all = mPlayerControl.getPosition();
                // A packed value of 0 is treated as not yet known and reported as 0.
                if (all != 0) {
                    int total = (int) all;
                    return total;
                }
            }
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (isVod()) {
            if (mPlayerControl != null) {
                long all = mPlayerControl.getPosition();
                if (all != 0) {
                    // The shift keeps the high half: for (5000L << 32) | 60000 it yields 5000.
                    int pro = (int) (all >> 32);
                    return pro;
                }
            }
        }

        return 0;
    }

    /**
     * Each setter repeats the null checks, so a missing config skips the ids without stopping the
     * rest; any exception is caught and printed, leaving whatever was already set in place.
     */
    @SuppressLint("Wakelock")
    private void initPlayerControl(int type) {
        try {
            if (mPlayerControl == null) {
                mPlayerControl = new PlayerControl();
            }

            if (mPlayerControl != null) {
                // Registers this object, so the player's messages arrive in onPlayerMsg and
                // onUpdateStatus.
                mPlayerControl.setCallback(this);
            }

            if (mPlayerControl != null && mLiveCloudConfig != null) {
                mPlayerControl.setUri(mLiveCloudConfig.getUri());
            }

            if (mPlayerControl != null && mLiveCloudConfig != null) {
                mPlayerControl.setUid(mLiveCloudConfig.getUid());
            }

            if (mPlayerControl != null && mLiveCloudConfig != null) {
                mPlayerControl.setCid(mLiveCloudConfig.getCid());
            }

            if (mPlayerControl != null && mLiveCloudConfig != null) {
                // The rid is passed as the SN.
                mPlayerControl.setSN(mLiveCloudConfig.getRid());
            }

            if (mPlayerControl != null && mLiveCloudConfig != null) {
                mPlayerControl.setSid(mLiveCloudConfig.getSid());
            }

            // Relay live (1001) is the only type given protocol 1.
            if (type == 1001 && mPlayerControl != null) {
                mPlayerControl.setProtocol(1);
            }

            // A wake lock is acquired on start while screen-on is set, unless one is already held.
            // stop() releases it.
            if (mScreenOnWhilePlaying && (mWakeLock == null || !mWakeLock.isHeld())) {
                PowerManager powerManager = null;
                powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while it is held.
                mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Play Lock");
                mWakeLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each type check compares mPlayType, as stored by setDataSource, with one fixed code: 1001
     * here, 2000 for isReplay, 1002 for isNetworkLive, 4000 for isLocalPlay, 1000 for isRtmpLive,
     * 1003 for isHlsLive and 2001 for isHlsVod.
     */
    private boolean isRelayLive() {
        if (mPlayType == 1001) {
            return true;
        }
        return false;
    }

    private boolean isReplay() {
        if (mPlayType == 2000) {
            return true;
        }
        return false;
    }

    private boolean isNetworkLive() {
        if (mPlayType == 1002) {
            return true;
        }
        return false;
    }

    private boolean isLocalPlay() {
        if (mPlayType == 4000) {
            return true;
        }
        return false;
    }

    private boolean isRtmpLive() {
        if (mPlayType == 1000) {
            return true;
        }
        return false;
    }

    private boolean isHlsLive() {
        if (mPlayType == 1003) {
            return true;
        }
        return false;
    }

    private boolean isHlsVod() {
        if (mPlayType == 2001) {
            return true;
        }
        return false;
    }

    /**
     * Only the types in this group pause, seek, report duration and position, and get progress
     * polling.
     */
    private boolean isVod() {
        if (isReplay() || isHlsVod() || isLocalPlay()) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether preparing goes through LiveCloudDispatch, and must match the types
     * doPrepare's switch handles, 1000 and 2000; a type accepted here without a case there would
     * never finish preparing.
     */
    private boolean isNeedDispatchOrNot() {
        return (isReplay() | isRtmpLive());
    }

    /**
     * Used for types 2000 and 2001. It starts progress polling, marks the stream playing before
     * opening it at seekto, and hands the returned handle to PlayerControl as the player id.
     */
    private void replay(int seekto) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "replay : " + seekto);
        }

        initTimer();

        try {
            int handle = 0;
            if (mPlayerControl != null) {
                isPlaying = true;
                handle = mPlayerControl.openHls(mPlayUrl, 1, seekto, true, mLiveCloudConfig.getIbMode());
                if (Logger.LOG_ENABLE) {
                    Logger.d(TAG, "open hls handle : " + handle + " seekto : " + seekto);
                }
            }

            if (mPlayerControl != null) {
                mPlayerControl.setPlayerId(handle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the HLS stream from position 0 without progress polling and without setting isPlaying;
     * isPlaying becomes true on the first -999 message.
     */
    private void hlsLive() {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "hlsLive");
        }
        try {
            int handle = 0;
            if (mPlayerControl != null) {
                handle = mPlayerControl.openHls(mPlayUrl, 1, 0, true, mLiveCloudConfig.getIbMode());
                if (Logger.LOG_ENABLE) {
                    Logger.d(TAG, "open hls handle : " + handle);
                }
            }

            if (mPlayerControl != null) {
                mPlayerControl.setPlayerId(handle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both networkLive and rtmpLive open through openVideoUrl; the handle is kept as the player
     * id, and command 1 sets it again from the message.
     */
    private void networkLive() {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "networkLive");
        }
        if (mPlayerControl != null) {
            int handle = mPlayerControl.openVideoUrl(mPlayUrl);
            if (Logger.LOG_ENABLE) {
                Logger.d(TAG, "open video url handle : " + handle);
            }

            mPlayerControl.setPlayerId(handle);
        }
    }

    /**
     * Follows the same open path as replay, timer included, for type 4000.
     */
    private void localPlay(int seekto) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "localPlay : " + seekto);
        }
        try {
            initTimer();

            int handle = 0;
            if (mPlayerControl != null) {
                isPlaying = true;
                handle = mPlayerControl.openHls(mPlayUrl, 1, seekto, true, mLiveCloudConfig.getIbMode());
                if (Logger.LOG_ENABLE) {
                    Logger.d(TAG, "open hls handle : " + handle + " seekto : " + seekto);
                }
            }

            if (mPlayerControl != null) {
                mPlayerControl.setPlayerId(handle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void rtmpLive() {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "rtmpLive");
        }
        if (mPlayerControl != null) {
            int handle = mPlayerControl.openVideoUrl(mPlayUrl);
            if (Logger.LOG_ENABLE) {
                Logger.d(TAG, "open video url handle : " + handle);
            }

            mPlayerControl.setPlayerId(handle);
        }
    }

    /**
     * Holds the request URI last reported by the dispatcher's onRequest, so the result statistics
     * in onCallBack can include it.
     */
    String uri = null;

    /**
     * The dispatcher is built and given its listener only on the first call. Later calls stop its
     * pending request and reuse it, so the listener keeps the isSynchronize value of that first
     * call, and the delay is whatever mDelaySecond held then.
     */
    private void doPrepare(final boolean isSynchronize) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "doDispatch:" + isSynchronize);
        }

        if (mCloudVideoDispatch != null) {
            mCloudVideoDispatch.stopGet();
        } else {
            mCloudVideoDispatch = new LiveCloudDispatch(mLiveCloudConfig.getCid(), mLiveCloudConfig.getToken(),
                    mDelaySecond);
            mCloudVideoDispatch.setOnDisPatchCallBack(new LiveCloudDispatch.OnDisPatchCallBack() {

                @Override
                public void onCallBack(String url, int returnCode, int times) {
                    if (Logger.LOG_ENABLE) {
                        Logger.d(TAG, "onCallBack url : " + url + " returnCode : " + returnCode + " times : " + times);
                    }

                    if (mLiveCloudConfig != null) {
                        Stats.scheduleResult(mLiveCloudConfig.getSid(), returnCode, 0, 0, "ip", 0, uri,
                                mLiveCloudConfig.getRid());
                    }

                    // An empty result falls back to the rid as the play URL, and the state still
                    // becomes STATE_PREPARING in both modes, so a later start can still open it.
                    if (TextUtils.isEmpty(url)) {
                        if (mLiveCloudConfig != null) {
                            mPlayUrl = mLiveCloudConfig.getRid();
                        }
                    } else {
                        mPlayUrl = url;
                    }

                    mCurrentState = STATE_PREPARING;

                    // Only the asynchronous path reports back: an empty URL gives onError(202,
                    // 1002); otherwise the resolved URL is stored in the config and onPrepared
                    // fires.
                    if (!isSynchronize) {
                        if (TextUtils.isEmpty(url)) {
                            if (mCallback != null) {
                                mCallback.onError(202, 1002L);
                            }

                        } else {
                            if (mLiveCloudConfig != null) {
                                mLiveCloudConfig.setUrl(mPlayUrl);
                            }

                            if (mCallback != null) {
                                mCallback.onPrepared();
                            }
                        }
                    }
                }

                @Override
                public void onRequest(String _uri, int retryCount) {
                    if (Logger.LOG_ENABLE) {
                        Logger.d(TAG, "retryCount : " + retryCount);
                    }
                    uri = _uri;

                    if (mLiveCloudConfig != null) {
                        Stats.scheduleStart(mLiveCloudConfig.getSid());
                    }
                }
            });
        }

        // The first doDispatch argument is 1 for rtmp and 2 for m3u8; any other type requests
        // nothing.
        switch (mPlayType) {
        case 1000:
            mCloudVideoDispatch.doDispatch(1, mLiveCloudConfig.getRid(), mLiveCloudConfig.getSid(), "rtmp",
                    isSynchronize, mLiveCloudConfig.getTs());
            break;

        case 2000:
            mCloudVideoDispatch.doDispatch(2, mLiveCloudConfig.getRid(), mLiveCloudConfig.getSid(), "m3u8",
                    isSynchronize, mLiveCloudConfig.getTs());
            break;

        default:
            break;
        }
    }

    /**
     * Handles each PlayerControl message by its command code. Error commands set STATE_ERROR and
     * pass a category and detail code to onError, while recording, session and start events go to
     * onInfo.
     */
    @Override
    public void onPlayerMsg(int handle, int command, long para1, long para2, int user) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "handle : " + handle + " command : " + command + " para1 : " + para1 + " para2 : " + para2
                    + " user : " + user);
        }

        switch (command) {
        // 播放内部错误码
        case -1000:
            if (Logger.LOG_ENABLE) {
                Logger.e(TAG, "JPLAYER_MSG_SUBSCRIBE_FAILED");
            }
            mCurrentState = STATE_ERROR;
            if (mCallback != null) {
                mCallback.onError(203, 1014L);
            }
            break;
        // 未初始化失败
        case -1001:
            if (Logger.LOG_ENABLE) {
                Logger.e(TAG, "JPLAYER_MSG_NO_INIT_FAIL");
            }
            // The -930 format error has already been reported, so this message only clears the
            // flag and returns, with no second error and no state change.
            if (mFormatNotSupport) {
                mFormatNotSupport = false;
                return;
            }

            mCurrentState = STATE_ERROR;
            if (mCallback != null) {
                mCallback.onError(203, 1011L);
            }
            break;
        // Playback is running: report the start once, then apply any pending mute change
        case -999:
            // The start report needs both a pending start and a state other than STATE_PLAYING, so
            // repeated -999 messages report it once; the current mute is pushed at the same time.
            if (mCurrentState != STATE_PLAYING && isNeedCallBackStart) {
                mCurrentState = STATE_PLAYING;
                isPlaying = true;
                isNeedCallBackStart = false;
                if (Logger.LOG_ENABLE) {
                    Logger.e(TAG, "isPlaying : " + isPlaying);
                }
                if (mPlayerControl != null) {
                    mPlayerControl.setMute(mMute);
                }
                if (mCallback != null) {
                    mCallback.onInfo(104, 101L);
                }
            }
            // Mute changes from setMute are applied here rather than in setMute itself, so they
            // land only while these messages keep coming.
            if (mUpdateMute) {
                if (Logger.LOG_ENABLE) {
                    Logger.d(TAG, "setMute : " + mMute);
                }
                if (mPlayerControl != null) {
                    mPlayerControl.setMute(mMute);
                }
                mUpdateMute = false;
            }
            break;
        case -899:
            if (Logger.LOG_ENABLE) {
                Logger.d(TAG, "JPLAYER_MSG_BUSY");
            }
            break;
        // 连接失败
        case -975:
            mCurrentState = STATE_ERROR;
            if (Logger.LOG_ENABLE) {
                Logger.e(TAG, "JPLAYER_MSG_CONNECT_FAILED");
            }

            // para1 picks the detail code: 0 gives 1013, 1 gives 1030 and any other value gives
            // 1000.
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
        // 不支持这个格式
        case -930:
            mCurrentState = STATE_ERROR;
            if (Logger.LOG_ENABLE) {
                Logger.e(TAG, "JPLAYER_MSG_ERROR_FORMATNOTSUPPORT");
            }
            mFormatNotSupport = true;

            if (mCallback != null) {
                mCallback.onError(205, 1042L);
            }
            break;
        // 设置流地址失败
        case 4:
            if (Logger.LOG_ENABLE) {
                Logger.e(TAG, "JPLAYER_MSG_SET_FAILED");
            }
            mCurrentState = STATE_ERROR;
            if (mCallback != null) {
                mCallback.onError(203, 1010L);
            }
            break;
        // 打开成功
        case 1:
            if (Logger.LOG_ENABLE) {
                Logger.d(TAG, "JPLAYER_MSG_OPEN_SUCCESS");
            }
            try {
                if (mPlayerControl != null) {
                    // On open success, the handle from the message becomes the player id and live
                    // playback starts.
                    mPlayerControl.setPlayerId(handle);
                    mPlayerControl.startLive(); // 停止时，需要close

                    if (mDecodeMode == 11) {
                        if (Logger.LOG_ENABLE) {
                            Logger.e(TAG, "硬解 ： " + mPlayerControl.getUseHwDecoder());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            break;
        // 解码器设置成功
        case 2:
            if (Logger.LOG_ENABLE) {
                Logger.d(TAG, "JPLAYER_MSG_SET_SUCCESS 忽略");
            }
            // 不做处理
            break;
        // 打开流地址失败
        case 3:
            if (Logger.LOG_ENABLE) {
                Logger.e(TAG, "JPLAYER_MSG_OPEN_FAILED");
            }
            mCurrentState = STATE_ERROR;
            if (mCallback != null) {
                mCallback.onError(203, 1012L);
            }
            break;
        // 开始播放
        case 10:
            if (Logger.LOG_ENABLE) {
                Logger.d(TAG, "JPLAYER_MSG_START_SUCCESS");
            }
            // 不做处理
            break;

        case -950:

            if (Logger.LOG_ENABLE) {
                Logger.d(TAG, "JPLAYER_MSG_STARTBUFFERING");
            }

            // Buffering-start messages after an error or a stop are not reported; a start is sent
            // as (0, 0) and its end below as (1, 100).
            if (mCurrentState == STATE_ERROR || mCurrentState == STATE_STOP) {
                return;
            }
            if (mCallback != null) {
                mCallback.onBufferingUpdate(0, 0);
            }

            break;

        case -949:
            if (Logger.LOG_ENABLE) {
                Logger.d(TAG, "JPLAYER_MSG_STOPBUFFERING");
            }
            if (mCallback != null) {
                mCallback.onBufferingUpdate(1, 100);
            }

            break;
        // 状态更新
        case -996:
            if (Logger.LOG_ENABLE) {
                Logger.d(TAG, "JPLAYER_MSG_STATUS_UPDATE===" + para1 + "===" + para2 + "===" + user);
            }
            replayStatusUpdate(para1, para2, user);
            break;
        // 记录开始，结束，定时
        case -977:
            if (Logger.LOG_ENABLE) {
                Logger.d(TAG, "JPLAYER_MSG_RECORD_TIMER");
            }
            if (mCallback != null) {
                mCallback.onInfo(102, para1);
            }
            break;
        // 记录错误，结束
        case -988:
            if (Logger.LOG_ENABLE) {
                Logger.e(TAG, "JPLAYER_MSG_RECORD_ENDSTREAM");
            }
            if (mCallback != null) {
                mCallback.onInfo(103, 101L);
            }
            break;
        case -989:
            if (Logger.LOG_ENABLE) {
                Logger.e(TAG, "JPLAYER_MSG_RECORD_ERROR");
            }
            mCurrentState = STATE_ERROR;
            if (mCallback != null) {
                mCallback.onError(204, 1040L);
            }

            break;
        // 录制非法文件
        case -987:
            if (Logger.LOG_ENABLE) {
                Logger.e(TAG, "JPLAYER_MSG_RECORD_INVALID_FILE");
            }

            mCurrentState = STATE_ERROR;
            if (mCallback != null) {
                mCallback.onError(204, 1041L);
            }

            break;

        case -998:
            if (Logger.LOG_ENABLE) {
                Logger.d(TAG, "JPLAYER_MSG_VIDEO_RESOLUTION");
            }

            break;

        case -997:
            if (Logger.LOG_ENABLE) {
                Logger.d(TAG, "JPLAYER_MSG_AUDIO_IS_SILENT");
            }

            break;

        case -978:
            if (Logger.LOG_ENABLE) {
                Logger.d(TAG, "JPLAYER_MSG_SESSION_CONNECTED");
            }
            break;
        case -979:
            if (Logger.LOG_ENABLE) {
                Logger.e(TAG, "JPLAYER_MSG_SESSION_CLOSED");
            }
            if (mCallback != null) {
                mCallback.onInfo(107, -979L);
            }
            break;
        case -974:
            // The state becomes STATE_STOP, which also silences later buffering-start messages.
            mCurrentState = STATE_STOP;
            if (Logger.LOG_ENABLE) {
                Logger.e(TAG, "JPLAYER_MSG_CONNECT_COMPLETE");
            }
            if (mCallback != null) {
                mCallback.onCompletion();
            }

            break;

        case -995:
            if (Logger.LOG_ENABLE) {
                Logger.d(TAG, "JPLAYER_MSG_VIDEO_SIZE_CHANGE");
            }
            // Width and height arrive in para1 and para2 and are narrowed to int.
            int width = (int) para1;
            int height = (int) para2;
            if (mCallback != null) {
                mCallback.onSizeChanged(width, height);
            }

            break;
        default:
            if (Logger.LOG_ENABLE) {
                Logger.e(TAG, "JPLAYER_MSG_OTHER = " + command);
            }
            break;

        }
    }

    /**
     * Turns a -996 status message into buffering updates: user carries the buffering value, and
     * para1 over para2 gives the loaded share.
     */
    private void replayStatusUpdate(long para1, long para2, int user) {
        int buffering = user;
        // This is the loaded share as a whole percent, for example para1 = 450 and para2 = 1000
        // gives 45. A para2 of 0 gives 0, and the product is computed in
        // long so large byte counts do not overflow before the division.
        int progress = para2 != 0 ? (int) (para1 * 100 / para2) : 0;
        // 每1%返回一次或者buffering变化时返回
        if (progress != lastLoadProgress || buffering != lastBuffering) {
            if (mCallback != null) {
                // Below 100 the share is reported as it is; at 100 or above it is capped. For
                // example, para1 = 1200 and para2 = 1000 give 120 and report 100, then
                // onSeekComplete. Because the check above compares the uncapped value, 120
                // followed by 130 reports 100 and onSeekComplete twice.
                if (progress < 100) {
                    if (mCallback != null) {
                        mCallback.onBufferingUpdate(buffering, progress);
                    }
                } else {
                    if (mCallback != null) {
                        mCallback.onBufferingUpdate(buffering, 100);
                        mCallback.onSeekComplete();
                    }
                }
            }
            // Both last values are stored even when no callback is set, so registering one later
            // does not replay the current state.
            lastLoadProgress = progress;
            lastBuffering = buffering;
        }
    }

    @Override
    public void onUpdateStatus(int handle, int vbps, int abps, int vfps, int afps, int sdvbps, int sdabps, int sdvfps,
            int sdafps, int user) {
        // Speed and frame rate are reported only in STATE_PLAYING. The sum of vbps and abps is
        // divided by 1024 in int arithmetic, so 800000 + 64000 gives 843, and a negative result is
        // clamped to 0.
        if (mCallback != null && mCurrentState == STATE_PLAYING) {
            int downloadSpeed = (vbps + abps) / 1024;
            if (downloadSpeed <= 0) {
                downloadSpeed = 0;
            }
            mCallback.onInfo(105, downloadSpeed);
            mCallback.onInfo(106, vfps);
        }
    }

    /**
     * Applies only to an existing PlayerControl, so log settings made before start or after stop
     * are dropped; a null path is sent as an empty string.
     */
    @Override
    public void setLogPrint(int isLogPrint, int isFileLog, String strPath) {
        if (mPlayerControl != null) {
            if (strPath == null) {
                strPath = "";
            }
            mPlayerControl.setLogPrint(isLogPrint, isFileLog, strPath);
        }
    }

    /**
     * Timer and task are created together in initTimer and cleared together in unInitTimer; a
     * cancelled java.util.Timer cannot schedule again, so both references are nulled to let the
     * next initTimer build new ones.
     */
    private Timer mTimer = null;

    private TimerTask mTimerTask = null;

    private void initTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
        }

        // A task that is already scheduled is left alone, so repeated starts do not add a second
        // poller.
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {

                @Override
                public void run() {
                    // An error stops polling from inside the task; cancelling the Timer from its
                    // own task is allowed and lets this run finish.
                    if (mCurrentState == STATE_ERROR) {
                        if (Logger.LOG_ENABLE) {
                            Logger.d(TAG, "drop run");
                        }
                        unInitTimer();
                        return;
                    }
                    if (isVod()) {
                        if (mPlayerControl != null) {
                            // Before the first -999 message the state is not STATE_PLAYING, so
                            // polling waits; after stop the timer is already cancelled.
                            if (mCurrentState != STATE_PLAYING) {
                                return;
                            }
                            long all = mPlayerControl.getPosition();
                            if (all != 0) {
                                // Uses the same packing as getCurrentPosition and getDuration. A
                                // total of 0 is skipped, and once the position equals the total,
                                // for example 60000 of 60000, onCompletion fires and the timer is
                                // cancelled.
                                int pro = (int) (all >> 32);
                                int total = (int) all;
                                if (mCallback != null && total != 0) {
                                    mCallback.onProgressChange(total, pro);

                                    if (total == pro) {
                                        mCallback.onCompletion();
                                        unInitTimer();
                                    }
                                }
                            }
                        }
                    }
                }

            };
            // The first run is immediate, then one every 1000 ms at a fixed rate.
            mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);
        }
    }

    private void unInitTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    @Override
    public void setDecoderMode(int decodeMode) {
        mDecodeMode = decodeMode;
    }

    @Override
    public boolean isInitialized() {
        // Only STATE_PREPARING and STATE_PLAYING count as initialized; STATE_IDLE after
        // setDataSource does not.
        if (mCurrentState != STATE_PREPARING && mCurrentState != STATE_PLAYING) {
            return false;
        }
        return true;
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
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "setPlayDelayTime second : " + second);
        }
        // Used only when doPrepare first builds the dispatcher, so a later change does not reach
        // an existing one.
        mDelaySecond = second;
    }

    @Override
    public void setTransportLog(String path) {
        // Like setLogPrint, this needs an existing PlayerControl, and a null path becomes an empty
        // string.
        if (mPlayerControl != null) {
            if (path == null) {
                path = "";
            }
            if (Logger.LOG_ENABLE) {
                Logger.d(TAG, "setTransportLog : " + path);
            }
            mPlayerControl.setTransportLog(path);
        }
    }
}
