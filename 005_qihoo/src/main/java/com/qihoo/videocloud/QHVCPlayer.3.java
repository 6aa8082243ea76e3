package com.qihoo.videocloud;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.TextureView;
import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;
import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.livecloud.view.elgcore.SurfaceTextureEGLSurface;
import com.qihoo.videocloud.resolution.QHVCPlayMonitor;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class QHVCPlayer implements IQHVCPlayerAdvanced, PlayerCallback {

    private String mObjTag = "";

    private volatile int mCurrentState = 0;

    private int bufferingEventNotifyDelayMS = 0;

    private int mPlayType;
    private String mSign;
    private String mSessionId;

    //sn用来代表用户当前播放的视频源标识
    private String mSn;

    private String mChannelId;
    private String mScheduleUrl = "http://schedule.example/";
    private String mScheduleEncodeType = "h265";

    private String mHlsReferer;
    private PlayerSettings mPlayerSettings = null;
    private String mStreamType = "all";

    private int mDecodeMode = 10;
    private int mHwDecodeType = 1;

    private int mRenderMode = 0;
    private int mPlayMode = 1;

    private int previewDurationMillis = 0;

    private boolean mMute = false;

    private int mTransportProtocol = -1;

    //设置播放位置
    private int mSeekTo = 0;
    //设置是否精准seek
    private boolean mSeekToAccurate = false;

    //用户配置的texture的展示目标
    private ILiveCloudDisplay mCurrentDisplay;
    private SurfaceTextureEGLSurface mSurfaceTextureEGLSurface;

    private SurfaceTexture mSurfaceTextCache = null;
    private boolean mUseSwapSurface = false;

    private NetHelper mNetHelper;
    private int mSrcOutSide = 0;
    private int avSyncStatisticsDuration = 10000;
    private int avDiffWarningThreshold = 300;

    private int decryptType = 0;
    private String decryptKey;

    private int mEnableAnalyzeSei = 0;

    private String[] mSourceRids;
    private String[] mSource;
    private volatile int mSourceIndex;

    QHVCPlayMonitor mPlayMonitor;

    //视频分辨率
    private int videoWidth;
    private int videoHeight;

    private float mBrightnessValue = 0;
    private float mContrastValue = 1;
    private float mSaturationValue = 1;
    // 默认不使用亮度过滤
    private boolean mUseFilter = false;

    private AtomicBoolean mSnapPausing = new AtomicBoolean(false);
    private AtomicBoolean mSnapSwithSurface = new AtomicBoolean(false);

    private PreStartStatus mPreStartStatus;

    /**
     * Shared by all public setDataSource overloads. It may succeed only once per player: a
     * non-empty mSn makes it return 1006. It also returns 1006 for an empty sn or channelId. On
     * success it returns 0 and moves the state to IDLE (1).
     */
    private int setDataSource(int playType, @Nullable String rid, @NonNull String sn, @NonNull String channelId, @NonNull String sign, @Nullable Map<String, Object> options) {
        PlayerLogger.i("QHVCPlayer", mObjTag, "[setDataSource] sn=" + sn + " playType=" + playTypeStr(playType));
        if (!TextUtils.isEmpty(mSn)) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[setDataSource] cannot call many times!");
            return 1006;
        }

        if (TextUtils.isEmpty(sn)) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[setDataSource] sn is empty!!!");
            return 1006;
        }
        mPlayType = playType;
        mSn = sn;
        // Set before the channelId check, so even a call that fails on channelId has already
        // stored mSn and mPlayType, and any later call is rejected as repeated.
        mPreStartStatus.isScheduleSuc = !isNeedSchedule();

        mChannelId = channelId;
        if (TextUtils.isEmpty(mChannelId)) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[setDataSource] channelId is empty!!!");
            return 1006;
        }

        mSign = sign;


        // Double-checked creation, locked on the NetHelper class, so concurrent callers share one
        // instance.
        if (mNetHelper == null) {
            synchronized (NetHelper.class) {
                if(mNetHelper == null) {
                    mNetHelper = new NetHelper();
                }
            }
        }
        if(!TextUtils.isEmpty(rid)){
            mNetHelper.setDataSource(rid, sn);
        }

        int userSetCloudCtrolMode = 1;
        int userSetMaxAnalyzeDuration = 0;
        int userSetDecodeMode = mDecodeMode;
        //接受设置
        if (options != null && options.isEmpty() == false) {
            // 只记录选项名，避免解密密钥写入日志
            PlayerLogger.i("QHVCPlayer", mObjTag, options.keySet().toString());

            Object obj = options.get("com.qihoo.videocloud.QHVCPlayer.position");
            if (obj != null && obj instanceof Integer) {
                if (playType == 1){
                    mSeekTo = (Integer) obj;
                }else{
                    PlayerLogger.e("QHVCPlayer", mObjTag, "set data source. option position invalid!");
                }
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.positionAccurate");
            if (obj != null && obj instanceof Boolean) {
                mSeekToAccurate = (Boolean) obj;
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.scheduleUrl");
            if (obj != null && obj instanceof String) {
                mScheduleUrl = (String) obj;
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.renderMode");
            if (obj != null && obj instanceof Integer) {
                int tmp = (Integer) obj;
                // Only render modes 0 to 2 are taken; values outside that range are silently
                // dropped.
                if( tmp >= 0 && tmp <= 2){
                    mRenderMode = tmp;
                }
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.playMode");
            if (obj != null && obj instanceof Integer) {
                int tmp = (Integer) obj;
                mPlayMode = tmp;
                // The play mode is logged in binary because it is treated as a bit set, for
                // example 5 logs as 0b101.
                PlayerLogger.i("QHVCPlayer", mObjTag, "set play mode: 0b" + Integer.toBinaryString(tmp));
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.mute");
            if (obj != null && obj instanceof Boolean) {
                mMute = (Boolean) obj;
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.streamType");
            if (obj != null && obj instanceof String) {
                mStreamType = (String) obj;
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.previewDuration");
            if (obj != null && obj instanceof Integer) {
                if (playType == 0) {
                    previewDurationMillis = (Integer) obj;
                }else{
                    PlayerLogger.e("QHVCPlayer", mObjTag, "set data source. option preview duration invalid!");
                }
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.decodeMode");
            if (obj != null && obj instanceof Integer) {
                userSetDecodeMode = (Integer)obj;
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.force_p2p");
            if(obj != null){
                PlayerLogger.w("QHVCPlayer", mObjTag, "com.qihoo.videocloud.QHVCPlayer.force_p2p not support");
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.max_analyze_duration");
            if(obj != null && obj instanceof Integer){
                userSetMaxAnalyzeDuration = (Integer) obj;
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.sessionId");
            if(obj != null && obj instanceof String){
                if(!TextUtils.isEmpty((String)obj)) {
                    mSessionId = (String) obj;
                }
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.transport_protocol");
            if(obj != null && obj instanceof Integer){
                Integer protocol = (Integer) obj;
                // Only protocols 0 and 1 are accepted; mTransportProtocol otherwise keeps -1.
                if(protocol.intValue() != 0 && protocol.intValue() != 1) {
                    PlayerLogger.w("QHVCPlayer", "transport protocol invalid");
                }else {
                    mTransportProtocol = protocol;
                }
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.schedule_encode_type");
            if(obj != null && obj instanceof String){
                String s = (String) obj;
                if(TextUtils.equals(s, "h264") || TextUtils.equals(s, "h265")) {
                    mScheduleEncodeType = s;
                }
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.writeStream");
            if(obj != null && obj instanceof Integer){
                Integer flag = (Integer) obj;
                if(flag == 0 || flag == 1) {
                    mSrcOutSide = flag;
                }else{
                    PlayerLogger.w("QHVCPlayer", "KEY_OPTION_SRC_OUTSIDE config invalid");
                }

            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.hls_referer");
            if(obj != null && obj instanceof String){
                String s = (String) obj;
                if(!TextUtils.isEmpty(s)){
                    mHlsReferer = s;
                }
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.decrypt_type");
            if(obj != null && obj instanceof Integer){
                decryptType = (Integer) obj;
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.decrypt_key");
            if(obj != null && obj instanceof String){
                String s = (String) obj;
                if(!TextUtils.isEmpty(s)){
                    decryptKey = s;
                }
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.enableAnalyzeSei");
            if(obj != null && obj instanceof Boolean){
                Boolean enable = (Boolean) obj;
                mEnableAnalyzeSei = enable.booleanValue() ? 1 : 0;
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.bufferingEventNotifyDelayMS");
            if(obj != null && obj instanceof Integer){
                bufferingEventNotifyDelayMS = ((Integer)obj).intValue();
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.cloudControlMode");
            if(obj != null && obj instanceof Integer){
                int cloudCtrolMode = ((Integer)obj).intValue();
                // The cloud control mode must be within 1 to 3, otherwise the default of 1 is
                // kept.
                if(cloudCtrolMode >= 1 && cloudCtrolMode <= 3){
                    userSetCloudCtrolMode = cloudCtrolMode;
                }else{
                    PlayerLogger.w("QHVCPlayer", "KEY_OPTION_CLOUD_CONTROL_MODE config invalid");
                }
            }
        }

        // Runs after the options are read, so user values such as decode mode and max analyze
        // duration can override the cloud configuration.
        initPlayerSetting(userSetCloudCtrolMode, userSetMaxAnalyzeDuration, userSetDecodeMode);
        setCurState(1);
        return 0;
    }

    //------------------------IQHVCPlayer interface---------------------------
    @Override
    public int setDataSource(int playType, @NonNull String url, @NonNull String channelId, @Nullable Map<String, Object> options) {
        return setDataSource(playType, url, channelId, "", options);
    }

    @Override
    public int setDataSource(int playType, @NonNull String url, @NonNull String channelId) {
        return setDataSource(playType, url, channelId, null);
    }

    /**
     * Multi-source VOD entry. The rid and source arrays must be non-null and the same length, and
     * defaultIndex must index into them; only that entry is loaded now. The arrays are held, not
     * copied.
     */
    @Override
    public int setDataSource(int playType, @Nullable String[] rids, @NonNull String[] sources, int defaultIndex, @NonNull String channelId, @NonNull String sign, @Nullable Map<String, Object> options) {
        if (playType != 1) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[setDataSource] playType != " + "IQHVCPlayerAdvanced.PLAYTYPE_VOD");
            return 1006;
        }
        if (rids == null || sources == null) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[setDataSource] rid or sn is null");
            return 1006;
        }
        if (rids.length != sources.length) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[setDataSource] rid.length != sn.length");
            return 1006;
        }
        if (defaultIndex < 0 || defaultIndex >= sources.length) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[setDataSource] defaultIndex < 0 || defaultIndex >= sources.length");
            return 1006;
        }
        if (!TextUtils.isEmpty(mSn)) {
            PlayerLogger.e("QHVCPlayer", mObjTag, "[setDataSource] cannot call many times!");
            return 1006;
        }

        PlayerLogger.i("QHVCPlayer", mObjTag, "setDataSource. rids = " + Arrays.toString(rids) + ", sources = " + Arrays.toString(sources));
        mSourceRids = rids;
        mSource = sources;
        mSourceIndex = defaultIndex;
        int ret = setDataSource(playType, rids[defaultIndex], sources[defaultIndex], channelId, sign, options);

        // Source selection is reported even if the inner setDataSource failed.
        if ( mPlayMonitor != null ) {
            mPlayMonitor.stat(2, defaultIndex, 0, sources);
        }
        return ret;
    }

    /**
     * A null parse result keeps any previously held settings instead of clearing them.
     */
    private void initPlayerSetting(int cloudCtrolMode, int userSetMaxAnalyzeDuration,int userSetDecodeMode){
        PlayerSettings settings = PlayerSettings.fromJsonStr(
                CloudControlManager.getInstance().getConfigJson(), cloudCtrolMode);
        if(settings != null){
            mPlayerSettings = settings;
        }
        if (mPlayerSettings != null) {
            if(mPlayerSettings.getFilter_enable() == 1){
                if(mPlayerSettings.getFilter_mode() == 1){
                    float brightness = mPlayerSettings.getFilter_brightness();
                    float contrast = mPlayerSettings.getFilter_contrast();
                    float saturation = mPlayerSettings.getFilter_saturation();
                    // The filter is enabled only when all three values fall inside their ranges:
                    // brightness -0.2 to 0.35, contrast 0.9 to 1.6, and saturation 0.15 to 2. If
                    // any value is out of range, the filter is off and the defaults stay, which
                    // are brightness 0, contrast 1 and saturation 1.
                    if (brightness < -0.2f || brightness > 0.35f ||
                            contrast < 0.9f || contrast > 1.6f ||
                            saturation < 0.15f || saturation > 2f){
                        mUseFilter = false;
                    }else {
                        mUseFilter = true;
                        mBrightnessValue = mPlayerSettings.getFilter_brightness();
                        mContrastValue = mPlayerSettings.getFilter_contrast();
                        mSaturationValue = mPlayerSettings.getFilter_saturation();
                    }
                }
            }

            // Thresholds below 100 ms are rejected and the default 300 is kept. In the same way,
            // statistics windows under 3000 ms keep the default of 10000.
            if(mPlayerSettings.getAv_diff_warning_threshold() >= 100){
                avDiffWarningThreshold = mPlayerSettings.getAv_diff_warning_threshold();
            }else{
                PlayerLogger.w("QHVCPlayer", mObjTag, "invalid av_diff_warning_threshold = "
                        + mPlayerSettings.getAv_diff_warning_threshold() + ", must > 100");
            }

            if(mPlayerSettings.getAv_sync_statistics_duration() >= 3000) {
                avSyncStatisticsDuration = mPlayerSettings.getAv_sync_statistics_duration();
            }else{
                PlayerLogger.w("QHVCPlayer", mObjTag, "invalid av_sync_statistics_duration = "
                        + mPlayerSettings.getAv_sync_statistics_duration() + ", must > 3000");
            }

            if(mPlayerSettings.getUse_ffmpeg_hw_decode() == 1) {
                mHwDecodeType = 0;
            }
        }
        // Any decode mode other than 10 is forced to 11.
        if(userSetDecodeMode == 10){
            setDecoderMode(10);
        }else{
            setDecoderMode(11);
        }

        // Applied only when cloud settings exist; with no settings, the user value is dropped.
        if(userSetMaxAnalyzeDuration > 0){
            if(mPlayerSettings != null){
                mPlayerSettings.setMax_analyze_duration(userSetMaxAnalyzeDuration);
            }
        }
    }

    //----------------------private-------------------------------
    private void setCurState(int state) {
        mCurrentState = state;
        String curState = "UNINIT";
        switch (mCurrentState) {
            case 0:
                curState = "UNINIT";
                break;
            case 1:
                curState = "IDLE";
                break;
            case 2:
                curState = "PREPARING";
                break;
            case 3:
                curState = "PLAYING";
                break;
            case 4:
                curState = "PAUSED";
                break;
            case 5:
                curState = "STOP";
                break;
            case 6:
                curState = "COMPLETED";
                break;
            case -1:
                curState = "ERROR";
                break;
        }
        PlayerLogger.i("QHVCPlayer", mObjTag, "CurState=" + curState);
    }

    private String playTypeStr(int playType){
        String ptStr = "LIVE";
        if (playType == 1) {
            ptStr = "VOD";
        }
        return ptStr;
    }

    @Override
    public boolean snapshot(String path) {
        PlayerLogger.e("QHVCPlayer", mObjTag, "snapshot. api deprecated! use: boolean snapshot(final QHVCSnapshotListener snapshotListener)");
        return false;
    }

    @Override
    public boolean snapshot(final QHVCSnapshotListener snapshotListener) {
        PlayerLogger.i("QHVCPlayer", mObjTag, "snapshot listener=" + snapshotListener);
        if(snapshotListener == null){
            return false;
        }

        // Snapshots are only allowed while playing (3) or paused (4); in any other state the
        // listener gets error 1007 and false is returned.
        if(mCurrentState != 3 && mCurrentState != 4) {
            PlayerLogger.i("QHVCPlayer", mObjTag, "snapshot state=" + mCurrentState);
            snapshotListener.onError(1007, "当前播放器状态无效");
            return false;
        }

        if(snapshotWithTextureView(snapshotListener)){
            return true;
        }

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                snapshotWithSwapSurface(snapshotListener);

            }
        };
        // 交换surface不可用时，先切换到交换surface再截图
        if(mUseSwapSurface == false || mSurfaceTextureEGLSurface == null) {
            PlayerLogger.i("QHVCPlayer", mObjTag, "snapshot egl_surface swap surface not valid");
            mSnapSwithSurface.set(true);
            // The current cached texture is saved before switching, because useSwapSurface may
            // change mSurfaceTextCache; it is re-applied afterwards so the display keeps its
            // surface.
            SurfaceTexture tmp = mSurfaceTextCache;

            useSwapSurface("snapshot", null);

            if (tmp != null) {
                setSurface("snapshot", tmp);
            }

            // When paused, a flag records that the snapshot happened during pause, since the newly
            // switched surface needs a frame while playback is not advancing.
            if(mCurrentState == 4) {
                mSnapPausing.set(true);
            }
            runnable.run();
        }else{
            runnable.run();
        }

        return true;
    }

    /**
     * Rotates the snapshot by angle degrees; 0 returns the same bitmap untouched. When
     * createBitmap yields a new bitmap, the source is recycled, so callers must not use the passed
     * bitmap afterwards.
     */
    private Bitmap rotaingBitmap(int angle, Bitmap bitmap){
        if(angle == 0){
            return bitmap;
        }
        PlayerLogger.i("QHVCPlayer", mObjTag, "rotaing bitmap. rotate=" + angle);
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        // createBitmap may return the source itself, and recycling it then would hand back a
        // recycled bitmap.
        if(resizedBitmap != bitmap){
            if(bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        return resizedBitmap;
    }

    /**
     * Returns true only when a TextureView display produced a bitmap and the success callback was
     * posted; any other outcome returns false so snapshot() falls back to the swap surface path.
     */
    private boolean snapshotWithTextureView(final QHVCSnapshotListener snapshotListener){
        if(this.mCurrentDisplay != null
                && (this.mCurrentDisplay instanceof TextureView)) {
            int vWidth = videoWidth;
            int vHeight = videoHeight;
            int rotate = getPropertyRotate();
            PlayerLogger.i("QHVCPlayer", mObjTag, "snapshot video source rotate=" + rotate);
            // For a 90 or 270 degree source the view holds the frame turned sideways, so width and
            // height are swapped before reading it. For example, a 1280x720 source rotated 90 is
            // read as 720x1280 and then rotated back.
            if(rotate == 90 || rotate == 270){
                vWidth = videoHeight;
                vHeight = videoWidth;
            }
            TextureView mTextureView = (TextureView) this.mCurrentDisplay;

            long time = System.currentTimeMillis();
            final Bitmap bitmap = mTextureView.getBitmap(vWidth, vHeight);
            if (bitmap != null) {
                final Bitmap resizedBitmap = rotaingBitmap(rotate, bitmap);
                PlayerLogger.i("QHVCPlayer", mObjTag, "snapshot texture_view bitmap="
                        + resizedBitmap + ", time=" + (System.currentTimeMillis() - time));
                if (resizedBitmap != null) {
                    // The listener is invoked through postMsg rather than directly, so onSuccess
                    // runs on whatever thread postMsg targets, not the caller's.
                    postMsg(new Runnable() {
                        @Override
                        public void run() {
                            snapshotListener.onSuccess(resizedBitmap);
                        }
                    });
                    return true;
                }
            }
        }
        return false;
    }
}
