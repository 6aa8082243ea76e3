package com.qihoo.videocloud;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;

import com.qihoo.livecloud.authentication.QHVCAppAuth;
import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.play.PlayerControl;
import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;
import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.settings.GPWebrtcSettings;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.livecloud.view.elgcore.SurfaceTextureEGLSurface;
import com.qihoo.videocloud.resolution.QHVCPlayMonitor;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class QHVCPlayer implements IQHVCPlayerAdvanced,PlayerCallback {

    private String mObjTag = "";


    private volatile int mCurrentState = 0;

    private Context mContext;
    private final ReentrantLock mPlayerLock = new ReentrantLock();
    private PlayerControl mPlayerControl;

    private QHVCPlayer.ListenerInfo mListenerInfo;

    private long mPlayerId = 0;
    private int mPlayType;
    private String mPlayUrl;
    private String mSessionId;

    private String mSn;

    private int mReturnProto = 8;

    /**
     * Hls referer
     */
    private String mHlsReferer;

    private PlayerSettings mPlayerSettings = null;

    /**
     * 10:close hw ;11:open hw
     */
    private int mDecodeMode = 10;

    private volatile boolean mHwDecode = false;

    private int mHwDecodeType = 1;


    private static boolean m264HwDecodeFailed = false;
    private static boolean m265HwDecodeFailed = false;


    private int mIsHevc = 0;

    private int mPlayMode = 1;

    /**
     * 录播只播放指定时长
     */
    private int previewDurationMillis = 0;

    private boolean mAddToGroup = false;

    private int mGroup = 0;

    /**
     * 是否静音
     */
    private boolean mMute = false;
    private int mTransportProtocol = -1;
    private boolean mInBackground = false;

    private int mSeekTo = 0;

    private boolean mSeekToAccurate = false;

    private ILiveCloudDisplay mCurrentDisplay = null;

    private boolean firstSetDisplay = false;

    private volatile boolean isPlayComplete = false;

    private SurfaceTextureEGLSurface mSurfaceTextureEGLSurface;

    private Surface mSurfaceRead = null;
    private SurfaceTexture mSurfaceTextCache = null;

    private NetHelper mNetHelper;
    private int mSrcOutSide = 0;

    private int decryptType = 0;
    private String decryptKey = null;

    private int mEnableAnalyzeSei = 0;

    QHVCPlayMonitor mPlayMonitor;

    private PreStartStatus mPreStartStatus;

    private void snapshotWithSwapSurface(final QHVCSnapshotListener snapshotListener) {
        // Snapshots are only taken in state 3 or 4 (the states start() treats as playing and
        // paused); any other state fails with 1007.
        if (mCurrentState == 4 || mCurrentState == 3) {
            if (mSurfaceTextureEGLSurface != null) {
                mSurfaceTextureEGLSurface.snapshot(new SurfaceTextureEGLSurface.SurfaceTextureSnapshotListener() {
                    @Override
                    public void onSuccess(final Bitmap bitmap) {
                        PlayerLogger.i("QHVCPlayer", mObjTag, "snapshot egl_surface bitmap="
                                + bitmap);

                        long time = System.currentTimeMillis();
                        Matrix matrix = null;
                        // The bitmap is rotated or scaled to match the display view when the
                        // display is a View; with no matrix the raw bitmap is passed on unchanged.
                        if (mCurrentDisplay != null && mCurrentDisplay instanceof View) {
                            matrix = getTransformMatrix((View) mCurrentDisplay);
                        } else {
                            matrix = getTransformMatrix(null);
                        }

                        Bitmap tmpBitmap = bitmap;
                        if (matrix != null) {
                            tmpBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        }
                        PlayerLogger.d("QHVCPlayer", mObjTag, "snapshot egl_surface transform bitmap=" + tmpBitmap
                                + ", time=" + (System.currentTimeMillis() - time));

                        PlayerLogger.d("QHVCPlayer", mObjTag, "snapshot egl_surface scale bitmap=" + tmpBitmap
                                + ", time=" + (System.currentTimeMillis() - time));

                        final Bitmap finalBitmap = tmpBitmap;
                        // Listener results are posted rather than called directly, because the EGL
                        // callback arrives on the rendering thread.
                        QHVCPlayer.this.postMsg(new Runnable() {
                            @Override
                            public void run() {
                                snapshotListener.onSuccess(finalBitmap);
                            }
                        });

                    }

                    @Override
                    public void onError(final int errCode, final String errMsg) {
                        PlayerLogger.i("QHVCPlayer", mObjTag, "snapshot egl_surface err=" + errCode
                                + ", msg=" + errMsg);
                        QHVCPlayer.this.postMsg(new Runnable() {
                            @Override
                            public void run() {
                                snapshotListener.onError(errCode, errMsg);
                            }
                        });

                    }
                });

                // 暂停时没有新帧到达，主动触发一帧以完成截图
                if (mCurrentState == 4) {
                    // A paused player delivers no new frames, so one frame is pushed by hand;
                    // otherwise the snapshot listener would never be called.
                    mSurfaceTextureEGLSurface.onFrameAvailable(mSurfaceTextCache);
                }

            } else {
                PlayerLogger.i("QHVCPlayer", mObjTag,
                        "snapshot egl_surface not support");
                snapshotListener.onError(1007, null);
            }
        } else {
            PlayerLogger.i("QHVCPlayer", mObjTag,
                    "snapshot egl_surface state=" + mCurrentState);

            snapshotListener.onError(1007, "\u5f53\u524d\u64ad\u653e\u5668\u72b6\u6001\u65e0\u6548");
        }
    }


    private void setDecoderMode(int decoderMode) {
        // Software decoding (10) is the default; the requested mode is kept only when the player
        // settings ask for hardware decoding and at least one of H.264 or H.265 hardware decoding
        // is enabled.
        mDecodeMode = 10;
        if(mPlayerSettings != null) {
            int useHw = mPlayerSettings.getUse_hw_decode();
            if(useHw == 1) {
                // 是否使用硬解码,需要配置开关
                int hwDecode264 = GPWebrtcSettings.getInstance().getEnableLiveHwDecodeH264();
                int hwDecode265 = GPWebrtcSettings.getInstance().getEnableLiveHwDecodeH265();
                if (hwDecode264 != 0 || hwDecode265 != 0) {  // can try hw decode
                    mDecodeMode = decoderMode;
                }
            }
        }
    }

    /**
     * 获取解码模式
     *
     * @return 11：硬解码, 10：软解码
     */
    @Override
    public int getDecoderMode() {
        mPlayerLock.lock();
        try {
            // Once a native player exists, its actual decoder choice wins over the requested mode,
            // which may have been downgraded.
            if (mPlayerControl != null) {
                return mPlayerControl.getUseHwDecoder() == 1 ?
                        11
                        : 10;
            }
        } finally {
            mPlayerLock.unlock();
        }
        return mDecodeMode;
    }

    /**
     * 设置播放模式
     *
     * @param playMode 播放模式
     * @return 0 成功, 1007 播放器未初始化
     */
    private int setPlayMode(int playMode) {



        PlayerLogger.i("QHVCPlayer", mObjTag, "setPlayMode mode=" + playMode);

        mPlayerLock.lock();
        try{
            // Returns 1007 until a native player id has been assigned.
            if(mPlayerId != 0 && mPlayerControl != null){
                // This passes the field mPlayMode, not the argument; callers must set the field
                // before calling.
                mPlayerControl.setPlayMode(mPlayMode);
                return 0;
            }
            PlayerLogger.w("QHVCPlayer", mObjTag,"player not init.");
        } finally {
            mPlayerLock.unlock();
        }
        return  1007;
    }

    /**
     * @param isDisableRender true:禁止渲染视频; false:恢复渲染视频
     * 进入后台时停止渲染，回到前台时恢复渲染
     *
     */
    @Override
    public int disableRender(boolean isDisableRender){

        PlayerLogger.i("QHVCPlayer", mObjTag,"disableRender="+isDisableRender);
        mPlayerLock.lock();
        try {
            if(mPlayerControl == null || mPlayerId == 0){
                PlayerLogger.w("QHVCPlayer", mObjTag, "player not init.");
                return 1007;
            }
            // The background flag is stored before the session check, so setPlayerId can reapply
            // it later even when stats cannot be sent.
            mInBackground = isDisableRender;
            mPlayerControl.setInBackground(isDisableRender);
            // Without a session id the render change still takes effect, but 1007 is returned and
            // no foreground or background stat is sent.
            if(TextUtils.isEmpty(mSessionId)){
                return 1007;
            }
            if(isDisableRender){
                Stats.userBackground(mSessionId);
            }else{
                Stats.userForeground(mSessionId);
            }
        } finally {
            mPlayerLock.unlock();
        }

        return 0;
    }

    private void setPreviewDurationMillis(int previewDurationMillis) {
        this.previewDurationMillis = previewDurationMillis;
    }


    /**
     * 设置完各项参数后,启动播放器
     */
    @Override
    public int start() {
        PlayerLogger.i("QHVCPlayer", mObjTag, "play start");

        // Playback is refused with 1011 unless authentication status is exactly 1, and the error
        // listener receives the auth code.
        int errCode = QHVCAppAuth.getInstance().getAuthStatus();
        if ( errCode != 1) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "QHVCPlayer auth fail! errCode=" + errCode);
            mListenerInfo.onErrorSafeCall(1011, errCode);
            return 1011;
        }
        mPreStartStatus.isNeedStartNativeEngine = false;


        isPlayComplete = false;

        // State 4 resumes in place instead of reopening; resuming applies only to VOD, and live
        // returns 0 without changing state.
        if (mCurrentState == 4) {

            if (isVod()){
                mPlayerLock.lock();
                try{
                    if (mPlayerControl != null) {
                        PlayerLogger.d("QHVCPlayer", mObjTag, "play");
                        mPlayerControl.pause(0);
                        setCurState(3);
                    }
                } finally {
                    mPlayerLock.unlock();
                }
            }

            return 0;

        } else if (mCurrentState <= 1) {
            return 1007;
        }

        initPlayerControl(mPlayType);

        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {

                // States 5 and 6 are reset to 2 so that a finished or stopped player can be opened
                // again by the branch below.
                if (mCurrentState == 6 || mCurrentState == 5) {
                    setCurState(2);
                }
                if(mCurrentState == 2){

                    // Return protocol 2 selects the relay live path; otherwise VOD goes through
                    // HLS with the saved seek position and live goes through RTMP.
                    if(mReturnProto == 2){
                        relayPlay();
                    }
                    else {
                        if (isVod()){
                            replayProxy(mSeekTo);
                        }
                        else if(isLive()){
                            rtmpLive();
                        }
                    }
                }
            }
        } finally {
            mPlayerLock.unlock();
        }
        return 0;
    }


    private void setPlayerId(long playerId){

        PlayerLogger.i("QHVCPlayer", mObjTag, "setPlayerId playerId="+playerId);

        // The lock covers mPlayerControl from the null check to use, because other threads read
        // and release it under the same lock.
        mPlayerLock.lock();
        try{
            if (mPlayerControl != null) {
                mPlayerControl.setPlayerId(playerId);
                PlayerLogger.i("QHVCPlayer", mObjTag, "setPlayerId mMute= " + mMute);
                mPlayerControl.setMute(mMute);
            }

            // Hardware flags are set before mPlayerId is assigned, and the decoder options after
            // it, because they take the id.
            this.setUseHw(mPlayerControl, mSessionId);

            mPlayerId = playerId;

            this.setUseQy265dec(mPlayerControl, mPlayerId, false);
            this.setUseLent265dec(mPlayerControl, mPlayerId, true);
            mPlayerControl.setStreamType(cStreamType());

        } finally {
            mPlayerLock.unlock();
        }



        // A display set before the player existed gets its handle here, only once.
        if(firstSetDisplay){
            if(mCurrentDisplay != null){
                mCurrentDisplay.setHandle(playerId);
            }
            firstSetDisplay = false;
        }

        try {
            // This reapplies a background state that was requested before the native player
            // existed.
            disableRender(mInBackground);
        }
        catch (IllegalStateException e){
            Logger.e("QHVCPlayer", e.getMessage());
        }


        // A group join requested before the player existed is carried out now and cleared so it
        // does not repeat.
        if(mAddToGroup){
            mAddToGroup = false;
            addToGroup(mGroup);
        }

        setPlayMode(mPlayMode);

    }


    private void setUseHw(PlayerControl playerControl, String sid_){
        String packageName_ ="";
        try {
            // If the package lookup fails, an empty package name is passed to the native decoder
            // selection.
            packageName_ = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0).packageName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        PlayerLogger.d("QHVCPlayer", mObjTag, "packageName=" + packageName_);

        // Bit 1 is H.264 and bit 2 is H.265; a codec stays off if it is disabled by config or has
        // already failed hardware decoding, and these static flags last for the whole process.
        int hwFlags = 0;
        if(mDecodeMode == 11){
            if(GPWebrtcSettings.getInstance().getEnableLiveHwDecodeH264() != 0){
                if(m264HwDecodeFailed == false) {
                    hwFlags |= 1;// 1, h264
                } else {
                    PlayerLogger.w("QHVCPlayer", mObjTag, "app lifecycle h264 already hw decode failed. not try");
                }
            }else {
                PlayerLogger.w("QHVCPlayer", mObjTag,
                        "device in h264 blacklist. " + Build.BRAND + "_" + Build.MODEL);
            }

            if(GPWebrtcSettings.getInstance().getEnableLiveHwDecodeH265() != 0){
                if(m265HwDecodeFailed == false){
                    hwFlags |= 2;// 2, h265
                } else {
                    PlayerLogger.w("QHVCPlayer", mObjTag, "app lifecycle h265 already hw decode failed. not try");
                }
            } else {
                PlayerLogger.w("QHVCPlayer", mObjTag,
                        "device in h265 blacklist. " + Build.BRAND + "_" + Build.MODEL);
            }

        }

        PlayerLogger.i("QHVCPlayer", mObjTag, "hw decode flag: 0b"+ Integer.toBinaryString(hwFlags));

        if (playerControl != null) {
            if(!TextUtils.isEmpty(sid_)) {
                Stats.notifyCommonStat(sid_, "decodemd", 402,
                        0, "b_hwdecode="+(hwFlags!=0 ?"1":"0"));
            }

            // mHwDecode is true when at least one codec bit is set.
            mHwDecode = hwFlags == 0 ? false : true;
            playerControl.setUseHwDecoderPriority(hwFlags, mHwDecodeType, packageName_);

        }
    }

    /**
     * 快直播播放
     */
    private void relayPlay() {

        mPlayerLock.lock();
        try {
            if (mPlayerControl != null) {
                PlayerLogger.i("QHVCPlayer", mObjTag, "replay play. mIsHevc=" + mIsHevc +" srcOutSide="+ mSrcOutSide+" onPacketListener="+mListenerInfo.onPacketListener);

                Map<String, Object> extra = null;
                // Only when the source comes from outside is the extra parameter map sent;
                // otherwise null is passed.
                if(mSrcOutSide == 1) {
                    extra = new HashMap<String, Object>();
                    extra.put("relay_param_src_outside", 1);
                }
                long playerId = mPlayerControl.openLivePlayer(0, 0, mIsHevc, extra);
                // A zero id means the open failed; the state becomes -1 and error 106 (1002,
                // 10005) is reported instead of starting.
                if (playerId != 0) {
                    sendMsg(105,
                            2000, 20001);

                    setPlayerId(playerId);

                    if(mPlayerSettings != null){
                        mPlayerControl.playerSetting(mPlayerSettings);
                    }

                    if(!TextUtils.isEmpty(decryptKey)) {
                        mPlayerControl.setDecryptKey(playerId, decryptKey, decryptType);
                    }
                    // All native options are applied before startLive so they are in effect from
                    // the first frame.
                    mPlayerControl.setCallback(QHVCPlayer.this);

                    if(previewDurationMillis > 0) {
                        mPlayerControl.setPreviewDuration(playerId, previewDurationMillis);
                    }

                    if (mTransportProtocol != -1) {
                        mPlayerControl.setTransport(mTransportProtocol);
                    }

                    mPlayerControl.enableAnalyzeSei(playerId, mEnableAnalyzeSei);

                    if (mSurfaceRead != null) {
                        mPlayerControl.setSurface("openLivePlayer_startNativePlayerEngine", playerId, mSurfaceRead);
                    }

                    Map<String, Object> extraListener = null;
                    // The packet callback is enabled only when a packet listener exists, so no
                    // packets are delivered for nothing.
                    if(mListenerInfo.onPacketListener != null) {
                        extraListener = new HashMap<String, Object>();
                        extraListener.put("start_live_param_set_packet_callback", 1);
                    }

                    mPlayerControl.startLive(extraListener);

                } else {
                    setCurState(-1);
                    sendMsg(106,
                            1002,
                            10005
                    );
                }
            }
        } finally {
            mPlayerLock.unlock();
        }
    }


    /**
     * 大直播/录播 播放启动
     *
     * @param seekto 播放位置
     */
    private void replayProxy( int seekto) {
        if (mNetHelper != null) {
            String  p2pVendor = mNetHelper.getP2pVendorByUrl(mSn);
            // The P2P vendor is attached to the session stats before the stream opens.
            if (!TextUtils.isEmpty(p2pVendor)) {
                Map<String, String> param = new HashMap<>();
                param.put("p2p_key", p2pVendor);
                Stats.notifyAddExtParams(mSessionId, param);
            }
        }


        replay( seekto);
    }


    /**
     * 打开 HLS 播放
     *
     * @param seekto 播放位置
     */
    private void replay( int seekto) {



        PlayerLogger.i("QHVCPlayer", mObjTag, "replay. seekTo=" + seekto);


        // The progress timer starts before opening, and its task ignores non-VOD and non-playing
        // states.
        initTimer();
        mPlayerLock.lock();
        try {
            long playerId = 0;
            if (mPlayerControl != null) {
                playerId = mPlayerControl.openHls(mPlayUrl, 1,
                        seekto, true, mSeekToAccurate ? 1:0);
                // setPlayerId runs even for id 0, and then the native options and startLive are
                // skipped.
                setPlayerId(playerId);
                if(mPlayerSettings != null){
                    mPlayerControl.playerSetting(mPlayerSettings);
                }
                mPlayerControl.setCallback(QHVCPlayer.this);

                if (playerId != 0) {

                    if(!TextUtils.isEmpty(decryptKey)) {
                        mPlayerControl.setDecryptKey(playerId, decryptKey, decryptType);
                    }

                    if(!TextUtils.isEmpty(mHlsReferer)) {
                        mPlayerControl.setReferer(playerId, mHlsReferer);
                    }

                    if(previewDurationMillis > 0) {
                        mPlayerControl.setPreviewDuration(playerId, previewDurationMillis);
                    }

                    mPlayerControl.enableAnalyzeSei(playerId, mEnableAnalyzeSei);

                    if(mSurfaceRead != null){
                        mPlayerControl.setSurface("openHls_startNativePlayerEngine", playerId, mSurfaceRead);
                    }

                    Map<String, Object> extra = null;
                    if(mListenerInfo.onPacketListener != null) {
                        extra = new HashMap<String, Object>();
                        extra.put("start_live_param_set_packet_callback", 1);
                    }

                    mPlayerControl.startLive(extra);

                }

                PlayerLogger.i("QHVCPlayer", mObjTag, "open hls playerId=" + playerId + " seekto=" + seekto);
            }
        } catch (Exception e) {
            PlayerLogger.e("QHVCPlayer", e.getMessage());
        } finally {
            mPlayerLock.unlock();
        }

    }

    private Timer mTimer = null;
    private TimerTask mTimerTask = null;

    private void initTimer() {

        if (mTimer == null) {
            PlayerLogger.i("QHVCPlayer", mObjTag, "initTimer");
            mTimer = new Timer();
        }


        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {

                    // After an error the timer stops itself from its own task.
                    if (mCurrentState == -1) {
                        PlayerLogger.d("QHVCPlayer", mObjTag, "drop run");
                        unInitTimer();
                        return;
                    }

                    // Filter not VOD
                    if ((!(mCurrentState != 3
                        && mCurrentState != 4)) && isVod()) {

                        if (mPlayerControl != null
                                && (mCurrentState == 3) ) {
                            long position = 0;
                            // The position is read under the lock because the control may be
                            // released concurrently; the earlier check without the lock is only a
                            // quick filter.
                            mPlayerLock.lock();
                            try{

                                if (mPlayerControl != null) {
                                    position = mPlayerControl.getPosition();
                                }
                            } finally {
                                mPlayerLock.unlock();
                            }

                            // 高32位为进度，低32位为时长
                            if (position != 0) {
                                // The native position packs progress in the high 32 bits and
                                // duration in the low 32; for example 0x0000_1388_0000_EA60 gives
                                // progress 5000 and duration 60000.
                                int progress = (int) (position >> 32);
                                int duration = (int) position;
                                if (duration > 0) {
                                    PlayerLogger.d("QHVCPlayer", mObjTag, "[" + Thread.currentThread().getName() + "] onProgressChange duration : " + duration
                                            + " progress : " + progress);
                                    sendMsg(102, duration, progress);

                                    if (mPlayMonitor != null) {
                                        mPlayMonitor.stat(1, duration, progress, null);
                                    }
                                }
                            }
                        }


                        // cache progress
                        if (mPlayerControl != null) {
                            int duration = getDuration();
                            int progress = getCurrentPosition();

                            long cacheDuration = -1;
                            // Buffered duration comes from the network helper when there is one,
                            // otherwise from the native player.
                            if (mNetHelper != null) {
                                cacheDuration = mNetHelper.getCacheDuration();
                            } else {
                                mPlayerLock.lock();
                                try{
                                    if (mPlayerControl != null) {
                                        cacheDuration = mPlayerControl.getCacheDuration();
                                    }
                                } finally {
                                    mPlayerLock.unlock();
                                }
                            }

                            // Zero duration or progress would give a meaningless or divide-by-zero
                            // percentage, so that tick is skipped.
                            if (duration != 0 && progress != 0 && cacheDuration > 0) {
                                PlayerLogger.d("QHVCPlayer", mObjTag, "duration: " + duration + " current position: " + progress + " cacheDuration: " + cacheDuration);
                                // Buffered end as a percentage of duration, clamped to 100; for
                                // example progress 30000, cache 12000 and duration 60000 give
                                // (30000 + 12000) * 100 / 60000 = 70.
                                int percent = (progress + (int) cacheDuration) * 100 / duration;
                                int cachePercent = 0;
                                if (percent > 100) {
                                    percent = 100;
                                }
                                cachePercent = percent;
                                sendMsg(104, cachePercent, 0);

                                if (mPlayMonitor != null) {
                                    mPlayMonitor.stat(0, (int) cacheDuration, 0, null);
                                }
                            }
                        }

                    }


                }

            };
            try {
                // The task runs at once and then every 1000 ms; scheduling on a cancelled Timer
                // throws, which is logged and ignored.
                mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);
            } catch (Exception ex) {
                Logger.w("QHVCPlayer", mObjTag, "initTimer scheduleAtFixedRate exception = "
                        + (ex != null ? ex.getMessage() : ""));
            }
        }
    }

    /**
     * Both the timer and the task are cleared so that initTimer builds new ones next time, because
     * a cancelled Timer cannot be reused.
     */
    private void unInitTimer() {
        if (mTimer != null) {
            PlayerLogger.i("QHVCPlayer", mObjTag, "unInitTimer");
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }
}
