package com.qihoo.videocloud;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;
import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.play.PlayerControl;
import com.qihoo.livecloud.play.RecordConfig;
import com.qihoo.livecloud.play.VideoRecordConfig;
import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.recorder.hc.QHVCRecorderSDK;
import com.qihoo.livecloud.settings.GPWebrtcSettings;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.livecloud.view.elgcore.SurfaceTextureEGLSurface;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class QHVCPlayer implements IQHVCPlayerAdvanced, PlayerCallback {
    private String mObjTag = "";
    private String mSessionId;
    private long mPlayerId = 0;
    private Context mContext;
    private final ReentrantLock mPlayerLock = new ReentrantLock();
    private final ReentrantLock mHandlerLock = new ReentrantLock();
    private PlayerControl mPlayerControl;
    private ListenerInfo mListenerInfo;
    private PlayerSettings mPlayerSettings = null;
    private volatile boolean mHwDecode = false;

    private Surface mSurfaceRead = null;

    private SurfaceTextureEGLSurface mSurfaceTextureEGLSurface;
    private SurfaceTexture mSurfaceTextCache = null;
    private SurfaceTexture mSurfaceTextureCheck = null;
    private int mSurfaceX;
    private int mSurfaceY;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    private boolean mUseSwapSurface = false;
    private List<Runnable> mUseSwapSurfaceRunnables;
    private IQHVCPlayerAdvanced.OnRecordListener mOnRecordListener;
    Map<String, Object> mMediaInfoMap = null;
    private volatile boolean isResolutionAdapt = false;
    private int videoWidth;
    private int videoHeight;

    /**
     * The first call detaches the current output surface and drops the cached SurfaceTextures and
     * the read Surface. Rendering then goes through mSurfaceTextureEGLSurface, and later calls
     * only queue runnables.
     */
    private void useSwapSurface(String from, Runnable runnable){
        if (!mUseSwapSurface){
            setSurface(from, null);
            synchronized (this) {
                mUseSwapSurface = true;
                mSurfaceTextureCheck = null;
                mSurfaceTextCache = null;
                if (mSurfaceRead != null) {
                    mSurfaceRead.release();
                    mSurfaceRead = null;
                }
            }
        }
        // runnables wait until the first frame is available (run in reportPlayStart)
        if ((mSurfaceTextureEGLSurface == null || !mSurfaceTextureEGLSurface.isFirstFrameAvailable()) && runnable != null){
            if (mUseSwapSurfaceRunnables == null){
                mUseSwapSurfaceRunnables = new ArrayList<>();
            }
            mUseSwapSurfaceRunnables.add(runnable);
        }
    }

    @Override
    public int setSurfaceViewport(int x, int y, int width, int height) {
        synchronized (this) {
            mSurfaceX = x;
            mSurfaceY = y;
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            if (mSurfaceTextureEGLSurface != null) {
                mSurfaceTextureEGLSurface.setSurfaceViewport(mSurfaceX, mSurfaceY, mSurfaceWidth, mSurfaceHeight);
            }
        }
        return 0;
    }

    private void reportPlayStart(){
        // While the EGL surface is still waiting for its first frame, start-up reporting is held
        // back. Queued swap-surface runnables still run below in either case.
        if (mSurfaceTextureEGLSurface != null
                && !mSurfaceTextureEGLSurface.isFirstFrameAvailable()) {
            PlayerLogger.i("QHVCPlayer", mObjTag, "QHVCPlayer reportPlayStart wait");
        } else {
            mPlayerLock.lock();
            try {
                if (mPlayerControl != null) {
                    // The hardware-decode flag is refreshed under the player lock, because
                    // mPlayerControl may be released concurrently.
                    if (mPlayerControl.getUseHwDecoder() == 1) {
                        mHwDecode = true;
                    } else {
                        mHwDecode = false;
                    }
                }
            } finally {
                mPlayerLock.unlock();
            }
            mListenerInfo.onInfoSafeCall(2001, 20001);
            PlayerLogger.i("QHVCPlayer", mObjTag, "QHVCPlayer reportPlayStart mCallback.onInfo");
            mMediaInfoMap = getMediaInformation();
            if (!TextUtils.isEmpty(mSessionId)) {
                Object param2 = mMediaInfoMap.get("video_decode_pix_format");
                if (param2 != null && param2 instanceof String && !TextUtils.isEmpty((String) param2)) {
                    Stats.notifyCommonStat(mSessionId, "video_format", 412, 0, "vdec_pix_fmt=" + (String) param2);
                }
            }
            // Live streams reschedule message 200 for 60 s after start. The earlier message is
            // removed first, so repeated starts never stack.
            if (this.isLive()) {
                removeHandlerMsg(200);
                sendMsgDelayed(200, 60000);
            } else if (this.isVod() && isResolutionAdapt) {
                // 就收到视频帧后再检测机型性能
                int switch_buffering_first = 0;
                if (mPlayerSettings != null) {
                    switch_buffering_first = mPlayerSettings.getSwitch_buffering_first();
                }
                PlayerLogger.i("QHVCPlayer", mObjTag, "QHVCPlayer send msg for first screen switch resolution check. switch_buffering_first = " + switch_buffering_first);
                // If switch_buffering_first is non-zero, message 108 fires after that many ms, and
                // 109 follows 3500 ms later. For example, 2000 gives 108 at 2000 and 109 at 5500.
                // Otherwise only 109 fires, at 3500.
                if (switch_buffering_first != 0) {
                    sendMsgDelayed(108, switch_buffering_first);
                    sendMsgDelayed(109,
                            switch_buffering_first + 3500);
                } else {
                    sendMsgDelayed(109, 3500);
                }
            }
            sendMsg(111);
        }

        if (mUseSwapSurfaceRunnables != null) {
            for (Runnable runnable : mUseSwapSurfaceRunnables){
                runnable.run();
            }
            mUseSwapSurfaceRunnables.clear();
        }
    }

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
            return "TaskInfo{" +
                    "downSpeed=" + downSpeed +
                    ", p2pDownSpeed=" + p2pDownSpeed +
                    ", cdnDownSpeed=" + cdnDownSpeed +
                    ", p2pDownSize=" + p2pDownSize +
                    ", cdnDownSize=" + cdnDownSize +
                    ", cachedSize=" + cachedSize +
                    ", totalSize=" + totalSize +
                    ", cacheFinish=" + cacheFinish +
                    '}';
        }
    }

    private class NetHelper {
        private Method mGetFileAvailedSizeMethod;
        private String mRid;
        private String mUrl;

        private Method mCancelP2pTaskMethod;

        private Method mGetP2pVendorByUrlMethod;

        private Method mGetP2pTaskInfo;

        public NetHelper() {
            try {
                // Every Method here is looked up by reflection from optional classes. If any
                // lookup fails, that field and the ones after it stay null, and the helper methods
                // quietly fall back to their defaults.
                Class<?> netClazz = Class.forName("com.qihoo.videocloud.api.QHVCNet");
                mGetFileAvailedSizeMethod = netClazz.getMethod("getFileAvailedSize",
                        String.class, String.class, int.class, int.class);
                mCancelP2pTaskMethod = netClazz.getMethod("cancelP2pTask", String.class);
                mGetP2pVendorByUrlMethod = netClazz.getMethod("getP2pVendorByUrl", String.class);
                Class<?> TaskInfolazz = Class.forName("com.qihoo.videocloud.p2p.P2PServerHelper$TaskInfo");
                mGetP2pTaskInfo = netClazz.getMethod("getP2pTaskInfo", String.class, TaskInfolazz);
            } catch (Throwable ignored) {
                PlayerLogger.w("QHVCPlayer", mObjTag, "3ex: " + ignored.getMessage());
            }
        }

        public void setDataSource(String rid, String url) {
            this.mRid = rid;
            this.mUrl = url;
        }

        /**
         * The local-server value is preferred. A result of 0 or less, or a failed call, falls back
         * to the player's own cache duration. The result is -1 only when neither source is
         * available.
         */
        public long getCacheDuration() {
            long duration = -1;
            if (mGetFileAvailedSizeMethod != null && !TextUtils.isEmpty(mRid) && !TextUtils.isEmpty((mUrl))) {
                try {
                    duration = (Integer) mGetFileAvailedSizeMethod.invoke(null, mRid, mUrl,
                            QHVCPlayer.this.getCurrentPosition(), QHVCPlayer.this.getDuration());
                    PlayerLogger.v("QHVCPlayer", mObjTag, "cache duration localserver: " + duration);
                } catch (Exception ignored) {
                }
            }
            mPlayerLock.lock();
            try {
                if (duration <= 0 && mPlayerControl != null) {
                    duration = mPlayerControl.getCacheDuration();
                    PlayerLogger.v("QHVCPlayer", mObjTag, "cache duration: " + duration);
                }
            } finally {
                mPlayerLock.unlock();
            }
            return duration;
        }

        public void cancelP2pTask(String url) {
            if (mCancelP2pTaskMethod != null && !TextUtils.isEmpty(url)) {
                try {
                    mCancelP2pTaskMethod.invoke(null, url);
                    PlayerLogger.d("QHVCPlayer", mObjTag, "cancel p2p task: " + url);
                } catch (Exception ignored) {

                }
            }
        }

        public String getP2pVendorByUrl(String url) {
            String vendor = "";
            if (mGetP2pVendorByUrlMethod != null && !TextUtils.isEmpty(url)) {
                try {
                    vendor = (String) mGetP2pVendorByUrlMethod.invoke(null, url);
                    PlayerLogger.v("QHVCPlayer", mObjTag, "get p2p vendor=" + vendor + " from url=" + url);
                } catch (Exception ignored) {

                }
            }
            return vendor;
        }

        // 0：success，-1：error
        public int getP2pTaskInfo(String url, final P2pTaskInfo p2pTaskInfo) {
            int ret = -1;
            if (mGetP2pTaskInfo != null) {
                try {
                    ClassLoader loader = NetHelper.class.getClassLoader();

                    Class interfazz = loader.loadClass("com.qihoo.videocloud.p2p.P2PServerHelper$TaskInfo");
                    Object clazzInstance = interfazz.newInstance();
                    ret = (Integer) mGetP2pTaskInfo.invoke(null, url, clazzInstance);

                    if (ret == 0) {
                        Field[] fields = interfazz.getFields();
                        for (int i = 0; i < fields.length; i++) {
                            Field field = fields[i];
                            if ("downSpeed".compareTo(field.getName()) == 0) {
                                p2pTaskInfo.downSpeed = field.getLong(clazzInstance);
                            } else if ("p2pDownSpeed".compareTo(field.getName()) == 0) {
                                p2pTaskInfo.p2pDownSpeed = field.getLong(clazzInstance);
                            } else if ("cdnDownSpeed".compareTo(field.getName()) == 0) {
                                p2pTaskInfo.cdnDownSpeed = field.getLong(clazzInstance);
                            } else if ("p2pDownSize".compareTo(field.getName()) == 0) {
                                p2pTaskInfo.p2pDownSize = field.getLong(clazzInstance);
                            } else if ("cdnDownSize".compareTo(field.getName()) == 0) {
                                p2pTaskInfo.cdnDownSize = field.getLong(clazzInstance);
                            } else if ("cachedSize".compareTo(field.getName()) == 0) {
                                p2pTaskInfo.cachedSize = field.getLong(clazzInstance);
                            } else if ("totalSize".compareTo(field.getName()) == 0) {
                                p2pTaskInfo.totalSize = field.getLong(clazzInstance);
                            } else if ("cacheFinish".compareTo(field.getName()) == 0) {
                                p2pTaskInfo.cacheFinish = field.getBoolean(clazzInstance);

                            }
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    PlayerLogger.i("QHVCPlayer", mObjTag, "getTaskInfo error " + e.getMessage());
                }
            }
            return ret;
        }
    }

    private boolean mUseHdRedord = false;
    QHVCRecorderSDK mRecorderSDK;
    private volatile boolean isRecording;

    public boolean isUseHdRedord(int width, int height) {
        if (mPlayerSettings == null) {
            return false;
        }
        int blackListSupport = GPWebrtcSettings.getInstance().getEnableLiveHwEncodeH264();
        int use_hw_record = mPlayerSettings.getUse_hw_record();
        // The size check accepts 360x640 or larger in either orientation. For example, 640x360
        // passes and 480x320 fails.
        boolean sizeFit = ((width >= 360 && height >= 640) || (height >= 360 && width >= 640));
        PlayerLogger.i("QHVCPlayer", mObjTag,
                "use_hw_record=" + use_hw_record + " --blackListSupport: " + blackListSupport + "-- Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT + "--sizeFit:" + sizeFit + "--width:" + width + "--heigth:" + height);

        // In decoder mode 11 the size limit is dropped, so hardware recording then depends only on
        // the setting, the encoder allow-list and API level 19 or higher.
        if (getDecoderMode() == 11) {
            // 硬解模式下，放开硬编的尺寸限制
            return (use_hw_record != 0)
                    && (blackListSupport != 0)
                    && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    ;
        } else {
            return (use_hw_record != 0)
                    && (blackListSupport != 0)
                    && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    && sizeFit
                    ;
        }
    }

    @Override
    public int startRecorder(String filePath, String ext, RecordConfig config, OnRecordListener listener) {
        statsCount("rec");
        PlayerLogger.i("QHVCPlayer", mObjTag, "startRecorder filePath=" + filePath
                + " fmt: " + ext
                + " config: " + (config != null ? config.toString() : "")
        );

        // "mov" is rewritten to "mp4" before anything else, so the hardware-record check below
        // treats it as mp4. As a result, the "mov" branch of the format check further down never
        // matches.
        if (TextUtils.equals(ext, "mov")) {
            ext = "mp4";
        }

        // The previous listener is cleared first, so a call that fails validation leaves no
        // listener to receive stale callbacks.
        this.mOnRecordListener = null;

        if ("mp4".equals(ext)) {
            mUseHdRedord = isUseHdRedord(videoWidth, videoHeight);
            PlayerLogger.i("QHVCPlayer", mObjTag, "startRecorder（）---isUseHdRedord ：" + mUseHdRedord + "--getVideoWidth():" + videoWidth + "--getVideoHeight:" + videoHeight);
            PlayerLogger.i("QHVCPlayer", mObjTag, "ILiveCloudPlayer.RECORDER_FORMAT_MP4.equals(fmt):mUseHdRedord" + mUseHdRedord);
        }

        // Hardware recording needs frames routed through the EGL swap surface. This switch happens
        // before validation and is not undone if the call later fails.
        if (!mUseSwapSurface && mUseHdRedord){
            useSwapSurface("recored", null);
        }

        int ret = -1;
        // The player must be open (mPlayerId != 0) and the path must be non-empty. Only mov, gif
        // or mp4 are accepted, and any other format returns -1 and counts a "rec_er" stat.
        if (null != mPlayerControl && mPlayerId != 0 && !TextUtils.isEmpty(filePath) &&
                (TextUtils.equals(ext, "mov") ||
                        TextUtils.equals(ext, "gif") ||
                        TextUtils.equals(ext, "mp4"))) {
            // 保存传进来的OnRecordListener对象
            this.mOnRecordListener = listener;

            if (!mUseHdRedord) {
                mPlayerLock.lock();
                try {
                    if (null != mPlayerControl) {
                        ret = mPlayerControl.initRecorder(filePath, ext, config);
                        if (ret == 0) {
                            ret = mPlayerControl.startRecorder();
                        }
                    }
                } finally {
                    mPlayerLock.unlock();
                }
            } else {
                final File saveFile = new File(filePath);
                mRecorderSDK = QHVCRecorderSDK.getInstance();
                mRecorderSDK.setSurfaceTextureListener(new QHVCRecorderSDK.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureCreated(SurfaceTexture surfaceTexture) {
                        PlayerLogger.d("QHVCPlayer", mObjTag, "QHVCRecorderSDK onSurfaceTextureCreated");
                        // This busy-waits in steps of 50 ms on the recorder SDK's callback thread
                        // until the EGL surface exists. If the surface is never created, the loop
                        // never ends, and an interrupt is only logged, so it does not stop the
                        // wait.
                        while (mSurfaceTextureEGLSurface == null) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        mSurfaceTextureEGLSurface.setRecordSurface(surfaceTexture);
                    }

                    @Override
                    public void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                        PlayerLogger.d("QHVCPlayer", mObjTag, "QHVCRecorderSDK onSurfaceTextureDestroyed ");
                    }

                    @Override
                    public void onFrameAvailable() {
                        PlayerLogger.d("QHVCPlayer", mObjTag, "QHVCRecorderSDK onFrameAvailable ");
                    }
                });
                mRecorderSDK.setRecordResultCallback(new QHVCRecorderSDK.RecordResultCallBack() {
                    @Override
                    public void onRecordSuccess() {
                        if (saveFile.exists() && saveFile.length() >= 10 * 1024) {
                            // The file must be at least 10 KiB (10 * 1024 bytes). Anything smaller
                            // counts as empty, so it is deleted and reported through
                            // onRecordFailed(-1), even though the SDK said the recording
                            // succeeded.
                            PlayerLogger.i("QHVCPlayer", mObjTag, "on record success. use hw record= " + mUseHdRedord);
                            if (mOnRecordListener != null) {
                                mOnRecordListener.onRecordSuccess();
                            }
                        } else {
                            PlayerLogger.i("QHVCPlayer", mObjTag, "on record success, but file is empty.");
                            saveFile.delete();
                            onRecordFailed(-1);
                        }
                    }

                    @Override
                    public void onRecordFailed(int errCode) {
                        PlayerLogger.i("QHVCPlayer", mObjTag, "on record failed. use hw record= " + mUseHdRedord + "，errCode：" + errCode);
                        if (mOnRecordListener != null) {
                            mOnRecordListener.onRecordFailed(errCode);
                        }
                    }
                });

                Map<String, Object> mapInfo = getMediaInformation();
                VideoRecordConfig videoRecordConfig = null;
                if (config != null && config instanceof VideoRecordConfig) {
                    videoRecordConfig = (VideoRecordConfig) config;
                }
                // Any plain RecordConfig is wrapped into a VideoRecordConfig, and only its width
                // and height are carried over. A null config gives an all-default
                // VideoRecordConfig, which the steps below then fill in.
                if (videoRecordConfig == null) {
                    videoRecordConfig = new VideoRecordConfig();
                    if (config != null) {
                        videoRecordConfig.setWidth(config.getWidth());
                        videoRecordConfig.setHeight(config.getHeight());
                    }
                }
                // The bitrate is derived only when the caller left it at 0, and an explicit value
                // is kept unchanged. The unboxing cast will throw if "bitrate" maps to a
                // non-Integer value or to null.
                if (videoRecordConfig.getVideoBitrate() == 0) {// 计算bitrate
                    int bitRate = 800 * 1024;

                    if (mapInfo.containsKey("bitrate")) {
                        bitRate = (Integer) getMediaInformation().get("bitrate");
                        // The "bitrate" from the media info is scaled by 1024 * 8 before being
                        // used as the encoder rate. For example, 100 becomes 819200. If the key is
                        // absent, the fallback is 800 * 1024 = 819200.
                        bitRate = bitRate * 1024 * 8;
                    }
                    //如果是h.265,则增加一倍bitrate
                    if (mapInfo.containsKey("video_format")) {
                        String videoFormat = (String) getMediaInformation().get("video_format");
                        if ("hevc".compareToIgnoreCase(videoFormat) == 0) {
                            // HEVC sources get twice the bitrate. For example, 819200 becomes
                            // 1638400.
                            bitRate = bitRate * 2;
                        }
                    }
                    videoRecordConfig.setVideoBitrate(bitRate);
                }

                // A key-frame interval of 0 means the caller did not set one, so it is replaced by
                // 2.
                if (videoRecordConfig.getiFrameInterval() == 0) {
                    videoRecordConfig.setiFrameInterval(2);
                }
                // A width or height of 0 falls back to the video size last stored in videoWidth
                // and videoHeight.
                if (videoRecordConfig.getWidth() == 0) {
                    videoRecordConfig.setWidth(videoWidth);
                }
                if (videoRecordConfig.getHeight() == 0) {
                    videoRecordConfig.setHeight(videoHeight);
                }
                videoRecordConfig.setOrientation(getPropertyRotate());

                mRecorderSDK.startRecord(mContext, saveFile.getParent() + "/", saveFile.getName(), videoRecordConfig);
                startRecordAAC();

                // On the hardware path, 0 is returned as soon as the SDK has been started. Success
                // or failure arrives later through the result callback.
                ret = 0;
            }

            if (ret == 0) {
                isRecording = true;
            }
        }
        if (ret < 0) {
            statsCount("rec_er");
        }
        return ret;
    }

    @Override
    public int stopRecorder() {
        PlayerLogger.i("QHVCPlayer", mObjTag, "stopRecorder");
        // mUseHdRedord still holds the choice made by the last startRecorder call, so the stop
        // takes the same path as that start.
        if (!mUseHdRedord) {
            mPlayerLock.lock();
            try {
                int ret = -1;
                if (null != mPlayerControl && mPlayerId != 0) {
                    isRecording = false;
                    ret = mPlayerControl.stopRecorder();
                }
                if (ret < 0) {
                    statsCount("rec_er");
                }
                return ret;
            } finally {
                mPlayerLock.unlock();
            }
        } else {
            // mRecorderSDK is cleared under the player lock. A second stop on this path skips the
            // SDK but still returns 0.
            if (mRecorderSDK != null) {
                mPlayerLock.lock();
                mRecorderSDK.stopRecording();
                mRecorderSDK = null;
                mPlayerLock.unlock();
                stopRecordAAC();
            }
            if (mSurfaceTextureEGLSurface != null) {
                mSurfaceTextureEGLSurface.setRecordSurface(null);
            }
            isRecording = false;
            return 0;
        }
    }

    @Override
    public int setOnAudioVolumeListener(OnAudioVolumeListener listener, long period) {
        PlayerLogger.i("QHVCPlayer", mObjTag, "setOnAudioVolumeListener listener=" + listener + " period=" + period);
        // Non-live playback is rejected with 1007 and the listener is left unchanged.
        if (!isLive()) {
            PlayerLogger.w("QHVCPlayer", mObjTag, "only support live!");
            return 1007;
        }
        mHandlerLock.lock();
        try {
            // A period of 0 or less, or a null listener, unregisters the listener. Otherwise
            // message 107 is restarted so that only one polling chain runs.
            if (listener != null && period > 0) {
                mListenerInfo.onAudioVolumeListener = listener;
                mListenerInfo.onAudioVolumePeriod = period;
                removeHandlerMsg(107);
                sendMsg(107);
            } else {
                mListenerInfo.onAudioVolumeListener = null;
                mListenerInfo.onAudioVolumePeriod = 0;
                removeHandlerMsg(107);
            }
        } finally {
            mHandlerLock.unlock();
        }
        return 0;
    }

    @Override
    public void setOnPacketListener(OnPacketListener listener) {
        mListenerInfo.onPacketListener = listener;
    }

    @Override
    public void setOnSeiMetaListener(OnSeiMetaListener listener) {
        mListenerInfo.onSeiMetaListener = listener;
    }

    @Override
    public void setOnCustomizeSeiMetaListener(OnCustomizeSeiMetaListener listener) {
        mListenerInfo.onCustomizeSeiMetaListener = listener;
    }
}
