package com.qihoo.videocloud;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.view.Surface;
import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.play.AudioInfo;
import com.qihoo.livecloud.play.PlayerControl;
import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.play.jni.JPlayer;
import com.qihoo.livecloud.recorder.hc.QHVCRecorderSDK;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.livecloud.view.elgcore.SurfaceTextureEGLSurface;
import com.qihoo.videocloud.model.MediaInformation;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Player facade that also receives the native player's callbacks. Every native call is made while
 * holding mPlayerLock, and mPlayerId == 0 or a null mPlayerControl means no native player is ready
 * yet.
 */
public class QHVCPlayer implements IQHVCPlayerAdvanced, PlayerCallback {
    private String mObjTag = "";
    private volatile int mCurrentState = 0;
    private Context mContext;
    private final ReentrantLock mPlayerLock = new ReentrantLock();
    private PlayerControl mPlayerControl;
    private ListenerInfo mListenerInfo;
    private long mPlayerId = 0L;
    private int bufferingEventNotifyDelayMS = 0;
    private boolean isBufferingEventNotify = false;
    private int mPlayType;
    private String mPlayUrl;
    private String mSn;
    private PlayerSettings mPlayerSettings = null;
    private String mStreamType = "all";
    private static volatile boolean mIsSetLent265SoPath = false;
    private int mRenderMode = 0;
    private ByteBuffer mAACByteBuffer = null;
    private long mStatBeginTick;
    private SurfaceTextureEGLSurface mSurfaceTextureEGLSurface;
    private IQHVCPlayerAdvanced.SurfaceRenderListener mSurfaceRenderListener;
    private Surface mSurfaceRead = null;
    private SurfaceTexture mSurfaceTextCache = null;
    private SurfaceTexture mSurfaceTextureCheck = null;
    private int mSurfaceX;
    private int mSurfaceY;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private boolean mUseSwapSurface = false;
    private NetHelper mNetHelper;
    private long mAverageBitrate = 0L;
    private long mAverageFps = 0L;
    QHVCRecorderSDK mRecorderSDK;
    AudioInfo mAudioInfo;
    private float mBrightnessValue = 0.0F;
    private float mContrastValue = 1.0F;
    private float mSaturationValue = 1.0F;
    private AtomicBoolean mSnapPausing = new AtomicBoolean(false);
    private AtomicBoolean mSnapSwithSurface = new AtomicBoolean(false);
    boolean mReleasePlayer = false;
    private PreStartStatus mPreStartStatus;

    public class P2pTaskInfo {
        public long downSpeed;
        public long p2pDownSpeed;
        public long cdnDownSpeed;
        public long p2pDownSize;
        public long cdnDownSize;
        public long cachedSize;
        public long totalSize;
        public boolean cacheFinish;

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("TaskInfo{");
            buffer.append("downSpeed=");
            buffer.append(this.downSpeed);
            buffer.append(", p2pDownSpeed=");
            buffer.append(this.p2pDownSpeed);
            buffer.append(", cdnDownSpeed=");
            buffer.append(this.cdnDownSpeed);
            buffer.append(", p2pDownSize=");
            buffer.append(this.p2pDownSize);
            buffer.append(", cdnDownSize=");
            buffer.append(this.cdnDownSize);
            buffer.append(", cachedSize=");
            buffer.append(this.cachedSize);
            buffer.append(", totalSize=");
            buffer.append(this.totalSize);
            buffer.append(", cacheFinish=");
            buffer.append(this.cacheFinish);
            buffer.append('}');
            return buffer.toString();
        }
    }

    /**
     * When bufferingEventNotifyDelayMS > 0, the buffering start is reported late through
     * delayBufferingEventStartRunable. A stop is reported only if that start was actually
     * reported, and the pending start is cancelled so it cannot fire after the stop.
     */
    private void internalBufferingEventStop() {
        if (this.bufferingEventNotifyDelayMS > 0) {
            if (this.isBufferingEventNotify) {
                this.mListenerInfo.onBufferingEventStopSafeCall();
            }
            // Reset before cancelling so the next buffering cycle starts out unreported.
            this.isBufferingEventNotify = false;
            removeHandlerCallback(this.delayBufferingEventStartRunable);
        } else {
            this.mListenerInfo.onBufferingEventStopSafeCall();
        }
    }

    /**
     * With a delay configured, progress is suppressed until the delayed start has been reported,
     * so listeners never see progress without a start.
     */
    private void internalBufferingEventProgress(int progress) {
        if (this.bufferingEventNotifyDelayMS > 0) {
            if (this.isBufferingEventNotify) {
                this.mListenerInfo.onBufferingEventProgressSafeCall(progress);
            }
        } else {
            this.mListenerInfo.onBufferingEventProgressSafeCall(progress);
        }
    }

    @Override
    public void onUpdateStatus(long playerId, int vbps, int abps, int vfps, int afps, int fps, int bitrate, int param1, int param2, int user) {
        // Stats are recorded and forwarded only while mCurrentState is 3. Updates that arrive in
        // any other state are dropped and leave the cached averages unchanged.
        if (this.mCurrentState == 3) {
            PlayerLogger.i("QHVCPlayer", this.mObjTag, "onUpdateStatus. NativePlayerId=" + playerId + " vbps=" + vbps + " abps=" + abps + " vfps=" + vfps + " afps=" + afps + " fps=" + fps + " bitrate=" + bitrate + " param1=" + param1 + " param2=" + param2 + " ex=" + user);
            // The cached fps and bitrate keep the last reported values until the next update
            // arrives in state 3.
            this.mAverageFps = fps;
            this.mAverageBitrate = bitrate;
            this.mListenerInfo.onPlayerNetStatsSafeCall(vbps, abps, vfps, afps, fps, bitrate, param1, param2, user);
        }
    }

    @Override
    public void onUpdateGPPlayState(long playerId, long nt, long vt, long at) {
        if (isLive()) {
            if (this.mPlayerSettings == null || this.mPlayerSettings.getGp_play_state_upload() != 0) {
                PlayerLogger.d("QHVCPlayer", this.mObjTag, "onUpdateGPPlayerState nt = " + nt + ", bvt = " + vt + ", bat = " + at);
            }
        }
    }

    @Override
    public void onMessage(long playerId, int id, int type, int flags, int size, long data, long time) {
        // Only type 1 messages are handled, and only when mAACByteBuffer exists. The data argument
        // is ignored, and the frame is read from that shared buffer.
        if (1 == type && this.mAACByteBuffer != null) {
            this.mListenerInfo.onAudioFrameDataSafeCall(id, flags, size, this.mAACByteBuffer, time);
            // The AudioInfo object is created once and refilled for every frame, so the recorder
            // receives the current channel count, bit depth and sample rate.
            if (this.mAudioInfo == null) {
                this.mAudioInfo = new AudioInfo();
            }
            try {
                if (this.mPlayerControl != null) {
                    this.mPlayerControl.getAudioInfo(playerId, this.mAudioInfo);
                }
                if (this.mRecorderSDK != null) {
                    this.mRecorderSDK.writeAudioData(this.mAACByteBuffer, size, time, this.mAudioInfo.getChannel(), this.mAudioInfo.getBitsPerSample(), this.mAudioInfo.getSampleRate());
                }
            } catch (Exception e) {
                PlayerLogger.d("QHVCPlayer", this.mObjTag, "audio aac data callback. e = " + e.getMessage());
            }
        }
    }

    @Override
    public void onUserDefineData(long playerId, byte[] data, int len) {
        PlayerLogger.d("QHVCPlayer", this.mObjTag, "onUserDefineData playerId=" + playerId + " length=" + len);
        this.mListenerInfo.onUserDefinedDataSafeCall(data);
    }

    @Override
    public long onPacketCallBack(long handle, long packet, long data) {
        // With no packet listener, the packet data handle is returned unchanged, so native
        // processing continues with the original data.
        return (this.mListenerInfo == null || this.mListenerInfo.onPacketListener == null) ? data : this.mListenerInfo.onPacketListener.onPacket(getHandle(), packet, data);
    }

    @Override
    public void onSeiMeta(long playerId, long type, String seiMeta, int user) {
        PlayerLogger.d("QHVCPlayer", this.mObjTag, "onSeiMeta type=" + type + " data=" + seiMeta);
        // The listener is null-checked here, unlike the SafeCall paths, because it is read
        // directly off ListenerInfo.
        if (this.mListenerInfo != null && this.mListenerInfo.onSeiMetaListener != null) {
            this.mListenerInfo.onSeiMetaListener.onSeiMeta(getHandle(), type, seiMeta);
        }
    }

    @Override
    public void onCustomizeSeiMeta(long playerId, byte[] uuid, byte[] data) {
        PlayerLogger.d("QHVCPlayer", this.mObjTag, "onCustomizeSeiMeta playerId=" + playerId + " uuid_len=" + (uuid != null ? uuid.length : 0) + " data_len=" + (data != null ? data.length : 0));
        this.mListenerInfo.onCustomizeSeiMetaSafeCall(uuid, data);
    }

    @Override
    public void setOnProgressChangeListener(IQHVCPlayer.onProgressChangeListener onProgressChangeListener) {
        this.mListenerInfo.onProgressChangeListener = onProgressChangeListener;
    }

    /**
     * Returns -1 when no native player exists. Otherwise it returns the native result.
     */
    private int getAudioInfo(AudioInfo info) {
        this.mPlayerLock.lock();
        try {
            if (this.mPlayerControl == null || this.mPlayerId == 0) {
                return -1;
            }
            return this.mPlayerControl.getAudioInfo(this.mPlayerId, info);
        } finally {
            this.mPlayerLock.unlock();
        }
    }

    @Override
    public int setVolume(float volume) {
        PlayerLogger.i("QHVCPlayer", this.mObjTag, "[setVolume] volume = " + volume);
        this.mPlayerLock.lock();
        try {
            // Returns 1007 when called before the native player exists. The volume is not stored
            // for later.
            if (this.mPlayerId == 0 || this.mPlayerControl == null) {
                PlayerLogger.w("QHVCPlayer", this.mObjTag, "[setVolume] play not init.");
                return 1007;
            }
            this.mPlayerControl.setVolume(volume);
            return 0;
        } finally {
            this.mPlayerLock.unlock();
        }
    }

    @Override
    public float getVolume() {
        // Returns -1.0 as a "not initialised" value, which no real volume can be.
        this.mPlayerLock.lock();
        try {
            if (this.mPlayerId == 0 || this.mPlayerControl == null) {
                return -1.0f;
            }
            return this.mPlayerControl.getVolume();
        } finally {
            this.mPlayerLock.unlock();
        }
    }

    /**
     * Maps mStreamType to the native code: "audio" gives 0 and "video" gives 1. "all" and any
     * other value give 2.
     */
    private int cStreamType() {
        if (this.mStreamType.equals("audio")) {
            return 0;
        }
        if (this.mStreamType.equals("video")) {
            return 1;
        }
        return 2;
    }

    private void setAppContext(Context context) {
        PlayerControl.setAppContext(context);
    }

    /**
     * The flag stays 0 unless the caller asks for this decoder and the settings enable it. If the
     * device does not support it yet, a download and install is started and this player still runs
     * with 0.
     */
    private void setUseQy265dec(PlayerControl playerControl, long playerId, boolean userUseQy265dec) {
        if (playerId != 0 && playerControl != null) {
            int flags = 0;
            if (userUseQy265dec) {
                if (this.mPlayerSettings != null) {
                    flags = this.mPlayerSettings.getUse_qy265dec();
                }
                if (flags != 0) {
                    flags = QHVCQyCodec.supportQy265dec(this.mContext) ? 1 : 0;
                    if (0 == flags) {
                        QHVCQyCodec.downloadAndInstall(this.mContext);
                    }
                }
            }
            PlayerLogger.i("QHVCPlayer", this.mObjTag, "setUseQy265dec playerId: " + playerId + " flags: " + flags);
            // Support is checked and the download started before the lock is taken, so that work
            // does not block other native calls.
            this.mPlayerLock.lock();
            try {
                if (!(playerId == 0 || playerControl == null)) {
                    this.mPlayerControl.setUseQy265dec(playerId, flags);
                }
            } finally {
                this.mPlayerLock.unlock();
            }
        }
    }

    private int getUseQy265dec() {
        this.mPlayerLock.lock();
        try {
            if (this.mPlayerId == 0 || this.mPlayerControl == null) {
                return -1;
            }
            return this.mPlayerControl.getUseQy265dec(this.mPlayerId);
        } finally {
            this.mPlayerLock.unlock();
        }
    }

    /**
     * Same decision as setUseQy265dec, applied to the Lent decoder.
     */
    private void setUseLent265dec(PlayerControl playerControl, long playerId, boolean userUseLent265dec) {
        if (playerId != 0 && playerControl != null) {
            int flags = 0;
            if (userUseLent265dec) {
                if (this.mPlayerSettings != null) {
                    flags = this.mPlayerSettings.getUse_lent265decode();
                }
                if (flags != 0) {
                    flags = QHVCLentCodec.supportLent265dec(this.mContext) ? 1 : 0;
                    if (0 == flags) {
                        QHVCLentCodec.downloadAndInstall(this.mContext);
                    }
                }
            }
            PlayerLogger.i("QHVCPlayer", this.mObjTag, "setUseLent265dec playerId: " + playerId + " flags: " + flags);
            this.mPlayerLock.lock();
            try {
                // The library path and decoder flag are pushed only when the decoder is actually
                // enabled (flags == 1).
                if (!(playerId == 0 || playerControl == null || flags != 1)) {
                    // The decoder library path is set only once per process
                    if (!mIsSetLent265SoPath) {
                        if (QHVCLentCodec.isLentSoInApk(this.mContext)) {
                            String lent265SoPath = QHVCLentCodec.getLentSoInstallPath(this.mContext);
                            // An empty install path leaves the flag unset, so the next player
                            // tries again.
                            if (!TextUtils.isEmpty(lent265SoPath)) {
                                this.mPlayerControl.setUseLent265SoPath(playerId, lent265SoPath);
                                mIsSetLent265SoPath = true;
                            }
                        } else {
                            // When the library is not packaged in the APK, it is loaded from the
                            // plugin directory, e.g. getPluginDir() + "lenthevcdec/".
                            this.mPlayerControl.setUseLent265SoPath(playerId, QHVCLentCodec.getPluginDir() + "lenthevcdec" + File.separator);
                            mIsSetLent265SoPath = true;
                        }
                    }
                    this.mPlayerControl.setUseLent265dec(playerId, flags);
                }
            } finally {
                this.mPlayerLock.unlock();
            }
        }
    }

    private int getUseLent265dec() {
        this.mPlayerLock.lock();
        try {
            if (this.mPlayerId == 0 || this.mPlayerControl == null) {
                return -1;
            }
            return this.mPlayerControl.getUseLent265dec(this.mPlayerId);
        } finally {
            this.mPlayerLock.unlock();
        }
    }

    @Override
    public Map<String, Object> getMediaInformation() {
        Map<String, Object> Info = new HashMap<>();
        MediaInformation mediaInformation = new MediaInformation();
        boolean usePlayerInfo = false;
        this.mPlayerLock.lock();
        try {
            if (!(this.mPlayerControl == null || this.mPlayerId == 0)) {
                this.mPlayerControl.getMediaInformation(this.mPlayerId, mediaInformation);
                usePlayerInfo = true;
            }
        } finally {
            this.mPlayerLock.unlock();
        }
        // The media fields are present only when a native player existed. "real_play_url" is
        // always present, and may be null.
        if (usePlayerInfo) {
            Info.put("video_duration", Integer.valueOf(getDuration()));
            Info.put("video_width", Integer.valueOf(mediaInformation.getVideoWidth()));
            Info.put("video_height", Integer.valueOf(mediaInformation.getVideoHeight()));
            Info.put("video_fps", Float.valueOf(mediaInformation.getVideoFps()));
            Info.put("video_format", mediaInformation.getVideoDecodeName());
            Info.put("video_decode_pix_format", mediaInformation.getVideoDecodePixFmt());
            Info.put("audio_format", mediaInformation.getAudioDecodeName());
            Info.put("audio_channel", Integer.valueOf(mediaInformation.getAudioChannel()));
            Info.put("audio_sample_rate", Integer.valueOf(mediaInformation.getAudioSampleRate()));
            Info.put("bitrate", mediaInformation.getBitrate());
            Info.put("audio_bitrate", mediaInformation.getAudioBitrate());
        }
        Info.put("real_play_url", this.mPlayUrl);
        // P2P statistics are added only for play type 1 with a NetHelper, and only when the task
        // lookup returns 0.
        if (this.mNetHelper != null && this.mPlayType == 1) {
            P2pTaskInfo p2pTaskInfo = new P2pTaskInfo();
            if (this.mNetHelper.getP2pTaskInfo(this.mSn, p2pTaskInfo) == 0) {
                Info.put("p2ptask_download_speed", Long.valueOf(p2pTaskInfo.downSpeed));
                Info.put("p2ptask_p2p_download_speed", Long.valueOf(p2pTaskInfo.p2pDownSpeed));
                Info.put("p2ptask_cdn_download_speed", Long.valueOf(p2pTaskInfo.cdnDownSpeed));
                Info.put("p2ptask_p2p_download_size", Long.valueOf(p2pTaskInfo.p2pDownSize));
                Info.put("p2ptask_cnd_download_size", Long.valueOf(p2pTaskInfo.cdnDownSize));
                Info.put("p2ptask_cache_size", Long.valueOf(p2pTaskInfo.cachedSize));
                Info.put("p2ptask_total_size", Long.valueOf(p2pTaskInfo.totalSize));
                Info.put("p2ptask_cache_finish", Boolean.valueOf(p2pTaskInfo.cacheFinish));
            }
        }
        return Info;
    }

    @Override
    public int getRenderMode() {
        return this.mRenderMode;
    }

    @Override
    public void setSurfaceRenderListener(IQHVCPlayerAdvanced.SurfaceRenderListener listener) {
        this.mSurfaceRenderListener = listener;
    }

    /**
     * Only the native surface swap holds the lock. Engine start is checked afterwards, and only
     * for a non-null surface, because clearing the surface must not start playback.
     */
    private void setSurfaceSync(String from, long nativeId, Surface surface) {
        this.mPlayerLock.lock();
        try {
            JPlayer.setSurface(from, nativeId, surface);
        } finally {
            this.mPlayerLock.unlock();
        }
        if (surface != null) {
            checkIfStartNativeEngine("setSurfaceSync");
        }
    }

    @Override
    public synchronized void setSurface(final String from, SurfaceTexture st) {
        PlayerLogger.d("QHVCPlayer", this.mObjTag, "QHVCPlayer synchronized void setSurface from = " + from + " texture = " + st);
        if (this.mCurrentState != 5 || this.mPreStartStatus.isInternalReStart) {
            PlayerLogger.i("QHVCPlayer", this.mObjTag, "QHVCPlayer check swap surface this=" + this + " getDecoderMode()=" + getDecoderMode() + " mUseSwapSurface=" + this.mUseSwapSurface + " isUseFilter()=" + isUseFilter() + " mSurfaceRenderListener=" + this.mSurfaceRenderListener);
            if (this.mReleasePlayer) {
                PlayerLogger.i("QHVCPlayer", this.mObjTag, "QHVCPlayer setSurface return mReleasePlayer == true");
                return;
            } else if (this.mSurfaceTextureCheck != st || st != null) {
                if (st != null) {
                    this.mPreStartStatus.isAlreadySetSurface = true;
                    // A real surface has arrived, so pending message 112 is cancelled.
                    removeHandlerMsg(112);
                }
                this.mSurfaceTextureCheck = st;
                // Decoder mode 11, filters or a render listener need rendering through an intermediate EGL surface
                if (getDecoderMode() == 11 || this.mUseSwapSurface || isUseFilter() || this.mSurfaceRenderListener != null) {
                    this.mUseSwapSurface = true;
                    if (st != null) {
                        // In swap mode the decoder draws into mSurfaceRead, an EGL-side surface,
                        // and the caller's texture is only the output target.
                        this.mSurfaceTextCache = st;
                        if (this.mSurfaceRead != null) {
                            setSurfaceSync(from, this.mPlayerId, this.mSurfaceRead);
                        } else if (this.mSurfaceTextureEGLSurface == null) {
                            this.mSurfaceTextureEGLSurface = new SurfaceTextureEGLSurface();
                            // The EGL surface is created once and its listener is shared by every
                            // later setSurface call.
                            this.mSurfaceTextureEGLSurface.init(new SurfaceTextureEGLSurface.SurfaceTextureListener() {

                                @Override
                                public void onSurfaceTextureCreated(SurfaceTexture surface) {
                                    QHVCPlayer.this.mSurfaceRead = new Surface(surface);
                                    QHVCPlayer.this.setSurfaceSync(from, QHVCPlayer.this.mPlayerId, QHVCPlayer.this.mSurfaceRead);
                                    PlayerLogger.d("QHVCPlayer", QHVCPlayer.this.mObjTag, "QHVCPlayer onSurfaceTextureCreated" + surface);
                                    // A paused snapshot is redrawn by seeking to the current
                                    // position once the new read surface exists.
                                    if (QHVCPlayer.this.mSnapPausing.get()) {
                                        QHVCPlayer.this.mSnapPausing.set(false);
                                        try {
                                            QHVCPlayer.this.seekTo(QHVCPlayer.this.getCurrentPosition(), true);
                                        } catch (Throwable e) {
                                        }
                                    }
                                }

                                @Override
                                public void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                                    if (QHVCPlayer.this.mSurfaceRead != null) {
                                        QHVCPlayer.this.mSurfaceRead.release();
                                        QHVCPlayer.this.mSurfaceRead = null;
                                        boolean isUseHwDecoder = false;
                                        QHVCPlayer.this.mPlayerLock.lock();
                                        try {
                                            // With the hardware decoder in use, the native surface
                                            // is not cleared when the read texture is destroyed.
                                            if (QHVCPlayer.this.mPlayerControl != null && QHVCPlayer.this.mPlayerControl.getUseHwDecoder() == 1) {
                                                isUseHwDecoder = true;
                                            }
                                        } finally {
                                            QHVCPlayer.this.mPlayerLock.unlock();
                                        }
                                        if (!isUseHwDecoder) {
                                            QHVCPlayer.this.setSurfaceSync(from, QHVCPlayer.this.mPlayerId, null);
                                            PlayerLogger.d("QHVCPlayer", QHVCPlayer.this.mObjTag, "QHVCPlayer onSurfaceTextureDestroyed" + surfaceTexture);
                                        }
                                    }
                                }

                                @Override
                                public void onFirstFrameAvailable() {
                                    // While surfaces are being switched, the first frame is not
                                    // reported again. Otherwise the first-frame render event is
                                    // posted to the handler with its timing since mStatBeginTick.
                                    if (!QHVCPlayer.this.mSnapSwithSurface.get()) {
                                        PlayerLogger.d("QHVCPlayer", QHVCPlayer.this.mObjTag, "QHVCPlayer onFirstFrameAvailable");
                                        QHVCPlayer.this.postMsg(new Runnable() {

                                            @Override
                                            public void run() {
                                                QHVCPlayer.this.reportPlayStart();
                                                PlayerLogger.i("QHVCPlayer", QHVCPlayer.this.mObjTag, "first frame render time=" + (System.currentTimeMillis() - QHVCPlayer.this.mStatBeginTick) + ", url=" + QHVCPlayer.this.mPlayUrl);
                                                QHVCPlayer.this.sendMsg(105, 2012, 20001);
                                            }
                                        });
                                    }
                                }
                            }, this.mSurfaceRenderListener);
                        }
                        // Viewport and filter values are reapplied on every new output texture,
                        // because the EGL surface does not keep them across targets.
                        if (this.mSurfaceTextureEGLSurface != null) {
                            this.mSurfaceTextureEGLSurface.setSurface(st);
                            this.mSurfaceTextureEGLSurface.setSurfaceViewport(this.mSurfaceX, this.mSurfaceY, this.mSurfaceWidth, this.mSurfaceHeight);
                            this.mSurfaceTextureEGLSurface.setFilterValues(this.mBrightnessValue, this.mContrastValue, this.mSaturationValue);
                            return;
                        }
                        return;
                    }
                    // A null texture in swap mode detaches the native surface only for software
                    // decoding. The EGL output target is cleared in either case.
                    boolean isUseHwDecoder = false;
                    this.mPlayerLock.lock();
                    try {
                        if (!(this.mPlayerControl == null || this.mPlayerControl.getUseHwDecoder() != 1)) {
                            isUseHwDecoder = true;
                        }
                    } finally {
                        this.mPlayerLock.unlock();
                    }
                    if (!isUseHwDecoder) {
                        setSurfaceSync(from, this.mPlayerId, null);
                        PlayerLogger.d("QHVCPlayer", this.mObjTag, "QHVCPlayer setSurface null");
                    }
                    if (this.mSurfaceTextureEGLSurface != null) {
                        this.mSurfaceTextureEGLSurface.setSurface(null);
                    }
                } else {
                    PlayerLogger.i("QHVCPlayer", this.mObjTag, "QHVCPlayer not use swap surface");
                    if (st != null) {
                        // For a different texture, the native side is detached from the old
                        // Surface before that Surface is released, so the native side never holds
                        // a released Surface.
                        if (st != this.mSurfaceTextCache) {
                            this.mSurfaceTextCache = st;
                            if (this.mSurfaceRead != null) {
                                setSurfaceSync("reset", this.mPlayerId, null);
                                this.mSurfaceRead.release();
                                this.mSurfaceRead = null;
                            }
                        }
                        // The same texture reuses the existing Surface instead of wrapping it
                        // again.
                        if (this.mSurfaceRead == null) {
                            this.mSurfaceRead = new Surface(st);
                        }
                        setSurfaceSync(from, this.mPlayerId, this.mSurfaceRead);
                        return;
                    }
                    // A null texture outside swap mode always detaches the native surface,
                    // whatever the decoder.
                    setSurfaceSync(from, this.mPlayerId, null);
                }
            } else {
                PlayerLogger.i("QHVCPlayer", this.mObjTag, "mSurfaceTextureCheck == texture && texture == null. return???");
            }
        } else {
            PlayerLogger.i("QHVCPlayer", this.mObjTag, "QHVCPlayer setSurface return mCurrentState == STATE_STOP");
        }
    }

}
