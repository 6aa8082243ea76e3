package com.qihoo.videocloud;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import com.qihoo.livecloud.play.AudioInfo;
import com.qihoo.livecloud.play.PlayerControl;
import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;
import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.tools.Schedule;
import com.qihoo.livecloud.utils.PlayerLogger;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class QHVCPlayer implements IQHVCPlayerAdvanced, PlayerCallback {

    // 在打印日志里面，用来区分log属于哪个player对象
    private String mObjTag = "";

    // 当前状态，比如初始化，准备，播放，停止，结束
    private volatile int mCurrentState = 0;

    // 播放器锁
    private final ReentrantLock mPlayerLock = new ReentrantLock();
    // 播放器消息回调线程锁
    private final ReentrantLock mHandlerLock = new ReentrantLock();

    // 播放操作类
    private PlayerControl mPlayerControl;
    // 业务回调监听
    private ListenerInfo mListenerInfo;

    // 播放对象id
    private long mPlayerId = 0;

    // 播放地址列表
    private String[] mSource;

    // 视频宽
    private int videoWidth;
    // 视频高
    private int videoHeight;

    private int mSarNum = 0;
    private int mSarDen = 0;

    // 会话Id
    private String mSessionId;

    // 流媒体sn
    private String mSn;

    // 是否硬解码
    private volatile boolean mHwDecode = false;

    // 静音状态
    private boolean mMute = false;

    // 播放速率
    private float mPlayBackRate = 1.0f;

    // aac音频数据buffer地址
    private ByteBuffer mAACByteBuffer = null;

    // 当前显示的surface/surfaceview
    private ILiveCloudDisplay mCurrentDisplay;
    // 需要显示的surface/surfaceview列表
    private LinkedList<ILiveCloudDisplay> mDisplayList = null;

    // 禁止屏幕锁屏
    private boolean mScreenOnWhilePlaying = false;

    // 屏幕常亮锁
    private PowerManager.WakeLock mWakeLock = null;

    // 消息回调线程
    private HandlerThread mHandlerThread;
    // 消息回调处理器
    private EventHandler mEventHandler;

    // surface对象渲染成图片监听器
    private SurfaceRenderListener mSurfaceRenderListener;

    // 是否使用的是SwapSurface
    private boolean mUseSwapSurface = false;

    // 是否正在录制
    private volatile boolean isRecording;

    // 网络帮助类
    private NetHelper mNetHelper;

    // 录制回调
    private OnRecordListener mOnRecordListener;

    // 平均码率
    private long mAverageBitrate = 0l;
    // 平均帧率
    private long mAverageFps = 0l;
    // 监控取流数据类
    Map<String, Object> mMediaInfoMap = null;
    // 统计数据上报类
    Map<String, Object> mStatsMap = new Hashtable<>();

    // 播放器是否已释放
    boolean mReleasePlayer = false;

    /**
     * 释放资源
     */
    @Override
    public void release() {
        PlayerLogger.i("QHVCPlayer", mObjTag, "release");
        // 关闭动态网络任务
        if (mSource != null && mSource.length > 0 && mNetHelper != null) {
            // Every source address and the sn are cancelled separately, since a network task may
            // have been started under either key.
            for (int i = 0; i < mSource.length; i++) {
                mNetHelper.cancelP2pTask(mSource[i]);
            }
        }

        if (!TextUtils.isEmpty(mSn) && mNetHelper != null) {
            mNetHelper.cancelP2pTask(mSn);
        }

        // 释放消息回调线程
        mHandlerLock.lock();
        try {
            if (mEventHandler != null) {
                // Pending messages are removed before the looper quits so no queued callback
                // reaches listeners after release.
                mEventHandler.removeCallbacksAndMessages(null);
                if (null != mHandlerThread) {
                    Looper looper = mEventHandler.getLooper();
                    // The looper is quit only when it is not the main looper; quitting the main
                    // looper would stop the app's UI thread.
                    if (looper != Looper.getMainLooper()) {
                        looper.quit();
                    }
                    mHandlerThread = null;
                }
                mEventHandler = null;
            }
        } finally {
            mHandlerLock.unlock();
        }

        // 释放播放器
        mPlayerLock.lock();
        // The wake lock is released even when the player was never created, as long as screen-on
        // was requested.
        if (mScreenOnWhilePlaying) {
            if (mWakeLock != null) {
                mWakeLock.release();
            }
            mScreenOnWhilePlaying = false;
        }
        try {
            if (mPlayerControl != null) {
                // State 5 means stop already ran; any other state calls stop() here so the native
                // player is stopped before the reference is dropped. stop() runs while mPlayerLock
                // is held, which is allowed because the lock is reentrant.
                if (mCurrentState != 5) {
                    PlayerLogger.w("QHVCPlayer", mObjTag, "before release not call stop?");
                    stop();
                }
                mPlayerControl = null;
            }
        } finally {
            mPlayerLock.unlock();
        }

        // Stats are reported only when a session id exists; the true argument makes cached data go
        // out immediately instead of waiting.
        if (!TextUtils.isEmpty(mSessionId)) {
            // 会话调度销毁
            Schedule.scheduleDestroy(mSessionId);
            // 实例释放，立即上报缓存数据
            statsSessionStop(mSessionId,
                    true,
                    mHwDecode,
                    mMediaInfoMap,
                    mStatsMap,
                    mAverageBitrate,
                    mAverageFps);
        }

        // 设置当前播放状态
        setCurState(0);

        releaseDisplayList();

        mCurrentDisplay = null;
        mUseSwapSurface = false;

        mOnRecordListener = null;

        mPlayBackRate = 1.0f;

        mSurfaceRenderListener = null;

        // Marks the object as released; the fields reset above leave it in its initial playback
        // state.
        mReleasePlayer = true;
    }

    /**
     * 释放当前播放列表中的Surface
     */
    private void releaseDisplayList() {
        if (null != mDisplayList) {
            // The list is both locked on and nulled, so the second null check inside the block
            // covers another thread that cleared it first.
            synchronized (mDisplayList) {
                if (null != mDisplayList) {
                    mDisplayList.clear();
                    mDisplayList = null;
                }
            }
        }
    }

    /**
     * 设置静音
     */
    @Override
    public int setMute(boolean mute) {
        PlayerLogger.i("QHVCPlayer", mObjTag, "setMute mMute=" + mMute + " mute=" + mute);
        // 静音状态相同不处理
        if (mMute == mute) {
            return 0;
        }
        mMute = mute;
        mPlayerLock.lock();
        try {
            if (mPlayerControl == null || mPlayerId == 0) {
                PlayerLogger.w("QHVCPlayer", mObjTag, "play not init.");
                return 1007;
            }
            mPlayerControl.setMute(mute);
        } finally {
            mPlayerLock.unlock();
        }
        return 0;
    }

    /**
     * 设置PCM监听器
     */
    @Override
    public void setOnAudioPCMListener(OnAudioPCMListener listener) {
        PlayerLogger.i("QHVCPlayer", mObjTag, "call setOnAudioPCMListener = " + listener);
        // A null listener stops AAC recording only if a listener was set, so repeated null calls
        // do nothing.
        if (listener == null) {
            if (mListenerInfo.onAudioPCMListener != null) {
                // 停止录制AAC
                stopRecordAAC();
                mListenerInfo.onAudioPCMListener = null;
            }

        } else {
            mListenerInfo.onAudioPCMListener = listener;
            startRecordAAC();
        }
    }

    /**
     * 开始录制AAC，在native回调onAudioPCMListener方法来获取数据
     */
    private void startRecordAAC() {
        PlayerLogger.i("QHVCPlayer", mObjTag, "startRecordAAC");
        // The 40 KB direct buffer is allocated once and reused across start calls; the size passed
        // to native must match this allocation.
        if (null == mAACByteBuffer) {
            mAACByteBuffer = ByteBuffer.allocateDirect(40 * 1024);
        }

        try {
            // Without a player the buffer is kept, but recording does not start until this method
            // is called again.
            if (null == mPlayerControl || 0 == mPlayerId) {
                return;
            }
            mPlayerControl.startRecordAAC(mAACByteBuffer, 40 * 1024, System.currentTimeMillis());
        } catch (Exception e) {
            PlayerLogger.e("QHVCPlayer", e.getMessage());
        }
    }

    /**
     * 停止录制AAC
     */
    private void stopRecordAAC() {
        PlayerLogger.i("QHVCPlayer", mObjTag, "stopRecordAAC");
        try {
            if (null == mPlayerControl || 0 == mPlayerId) {
                return;
            }
            mPlayerControl.stopRecordAAC();
        } catch (Exception e) {
            PlayerLogger.e("QHVCPlayer", e.getMessage());
        }
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mListenerInfo.onBufferingUpdateListener = listener;
    }

    @Override
    public void setOnBufferingEventListener(OnBufferingEventListener listener) {
        mListenerInfo.onBufferingEventListener = listener;
    }

    /**
     * 是否静音
     */
    @Override
    public boolean isMute() {
        return mMute;
    }

    /**
     * 设置是否保持屏幕常亮
     */
    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        PlayerLogger.i("QHVCPlayer", mObjTag, "ScreenOnWhilePlaying=" + screenOn);
        this.mScreenOnWhilePlaying = screenOn;
    }

    /**
     * player id
     */
    @Override
    public long getPlayerId() {
        return mPlayerId;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mListenerInfo.onPreparedListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mListenerInfo.onSeekCompleteListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mListenerInfo.onErrorListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mListenerInfo.onCompletionListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mListenerInfo.onInfoListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mListenerInfo.onVideoSizeChangedListener = listener;
    }

    /**
     * Holds every listener and wraps each call so it only fires when the player has a nonzero
     * handle.
     */
    static class ListenerInfo {

        QHVCPlayer qhvcPlayer;

        public ListenerInfo(QHVCPlayer qhvcPlayer) {
            this.qhvcPlayer = qhvcPlayer;
        }

        // 当准备工作完成，可以开始播放时，调用
        private OnPreparedListener onPreparedListener;
        // 当拖动seek操作完成时，调用
        private OnSeekCompleteListener onSeekCompleteListener;
        // 当播放过程中发生错误时调用
        private OnErrorListener onErrorListener;
        // 当播放完成时调用
        private OnCompletionListener onCompletionListener;
        // 当播放过程中产生一些信息时调用
        private OnInfoListener onInfoListener;
        // 当视频的宽度或者高度发生改变时调用
        private OnVideoSizeChangedListener onVideoSizeChangedListener;
        // 当视频在播放中，缓冲百分比发生改变时调用。%
        private OnBufferingUpdateListener onBufferingUpdateListener;
        // 当视频在播放中，缓冲数据时调用
        private OnBufferingEventListener onBufferingEventListener;
        // 当进度发生改变时
        private onProgressChangeListener onProgressChangeListener;
        // 音频参数
        private AudioInfo audioInfo;
        // 音频pcm数据回调函数
        private volatile OnAudioPCMListener onAudioPCMListener;
        // 当前音量大小回调函数时间间隔
        private long onAudioVolumePeriod = 0;
        // 当前音量大小回调函数
        private OnAudioVolumeListener onAudioVolumeListener;
        // sei自定义数据回调函数
        private OnUserDefinedDataListener onUserDefinedDataListener;
        // 播放器网络状态信息回调函数
        private OnPlayerNetStatsListener onPlayerNetStatsListener;
        // 数据包回调函数
        public OnPacketListener onPacketListener;
        // SEI信息回调函数
        public OnSeiMetaListener onSeiMetaListener;
        // 自定义SEI信息回调函数
        public OnCustomizeSeiMetaListener onCustomizeSeiMetaListener;

        private int getHandle() {
            int handle = 0;
            if (qhvcPlayer != null) {
                handle = qhvcPlayer.getHandle();
            }
            return handle;
        }

        private void onPreparedSafeCall() {
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared();
            }
        }

        private void onSeekCompleteSafeCall() {
            qhvcPlayer.statsCount("seek");
            if (onSeekCompleteListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onSeekCompleteListener.onSeekComplete(handle);
                }
            }
        }

        private boolean onErrorSafeCall(int original, int extra) {
            if (onErrorListener != null) {
                return onErrorListener.onError(getHandle(), original, extra);
            }
            return false;
        }

        private void onCompletionSafeCall() {
            // When VOD playback finishes, any resolution switch still in progress is ended with
            // code -100 before the completion callback.
            if (qhvcPlayer != null && qhvcPlayer.isVod()) {// 点播播放结束时结束切换分辨率流程
                qhvcPlayer.switchResolutionStopInternal(-100);
            }
            if (onCompletionListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onCompletionListener.onCompletion(handle);
                }
            }
        }

        private void onInfoSafeCall(int msg, int desc) {
            if (onInfoListener != null) {
                int handle = getHandle();
                // Message 2010 is delivered even with handle 0, unlike every other info message.
                if (handle != 0 || msg == 2010) {
                    onInfoListener.onInfo(handle, msg, desc);
                }
            }
        }

        private void onVideoSizeChangedSafeCall(int measureWidth, int measureHeight) {
            if (onVideoSizeChangedListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onVideoSizeChangedListener.onVideoSizeChanged(handle, measureWidth, measureHeight);
                }
            }
        }

        private void onBufferingUpdateSafeCall(int percent) {
            if (onBufferingUpdateListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onBufferingUpdateListener.onBufferingUpdate(handle, percent);
                }
            }
        }

        private void onBufferingEventProgressSafeCall(int percent) {
            if (onBufferingEventListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onBufferingEventListener.onBufferingProgress(handle, percent);
                }
            }
        }

        private void onBufferingEventStartSafeCall() {
            if (onBufferingEventListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onBufferingEventListener.onBufferingStart(handle);
                }
            }
            // Recording pauses while buffering and resumes in the stop handler, so the recording
            // does not capture the stall.
            if (qhvcPlayer.isRecording) {
                qhvcPlayer.pauseRecord();
            }
        }

        private void onBufferingEventStopSafeCall() {
            // The stored mute state is reapplied after buffering ends. Any exception is logged and
            // swallowed so the listener and record-resume steps after it still run.
            try {
                qhvcPlayer.mPlayerLock.lock();
                try {
                    if (qhvcPlayer.mPlayerControl != null && qhvcPlayer.mPlayerId != 0) {
                        qhvcPlayer.mPlayerControl.setMute(qhvcPlayer.mMute);
                        PlayerLogger.i("QHVCPlayer", "BufferingEventStop. setMute=" + qhvcPlayer.mMute);
                    }
                } finally {
                    qhvcPlayer.mPlayerLock.unlock();
                }

            } catch (Throwable throwable) {
                PlayerLogger.i("QHVCPlayer",
                        "BufferingEventStop. setMute exception:" + (throwable != null ? throwable.toString() : ""));
            }

            if (onBufferingEventListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onBufferingEventListener.onBufferingStop(handle);
                }
            }
            if (qhvcPlayer.isRecording) {
                qhvcPlayer.resumerRecord();
            }
        }

        private void setOnProgressChangeSafeCall(int total, int progress) {
            if (onProgressChangeListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onProgressChangeListener.onProgressChange(handle, total, progress);
                }
            }
        }


        private void onAudioFrameDataSafeCall(int id, int flags, int size, ByteBuffer buffer, long time) {
            // 回调pcm数据
            if (onAudioPCMListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    // Audio info is fetched once, on the first PCM frame, and then cached. If the
                    // lookup fails, the default-constructed object is still used for every later
                    // frame.
                    if (null == audioInfo) {
                        audioInfo = new AudioInfo();
                        int ret = qhvcPlayer.getAudioInfo(audioInfo);
                        if (0 != ret) {
                            PlayerLogger.d("QHVCPlayer", "get audio info failed. ret = " + ret);
                        }
                    }
                    if (null != audioInfo) {
                        // Position and limit are reset so the listener sees exactly the size bytes
                        // native wrote, starting from 0.
                        buffer.position(0);
                        buffer.limit(size);

                        // Checked again because the volatile listener can be cleared by another
                        // thread between the first check and this call.
                        if (onAudioPCMListener != null) {
                            onAudioPCMListener.onAudioPCM(handle, id, buffer, time,
                                    audioInfo.getChannel(),
                                    audioInfo.getSampleRate(),
                                    audioInfo.getBitsPerSample());
                        }
                    }
                }
            }
        }

        private void onAudioVolumeSafeCall(int db) {
            int handle = getHandle();
            if (handle != 0 && qhvcPlayer != null) {
                // The handler lock is held during the callback, so the volume callback cannot run
                // while release() is tearing down the handler thread.
                qhvcPlayer.mHandlerLock.lock();
                try {
                    if (onAudioVolumeListener != null) {
                        onAudioVolumeListener.onAudioVolume(handle, db);
                    }
                } finally {
                    qhvcPlayer.mHandlerLock.unlock();
                }
            }
        }

        private void onUserDefinedDataSafeCall(byte[] userData) {
            if (onUserDefinedDataListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onUserDefinedDataListener.onUserDefinedData(handle, userData);
                }
            }
        }

        private void onCustomizeSeiMetaSafeCall(byte[] uuid, byte[] data) {
            if (onCustomizeSeiMetaListener != null) {
                int handle = getHandle();
                if (handle != 0) {
                    onCustomizeSeiMetaListener.onCustomizeSeiMeta(handle, uuid, data);
                }
            }
        }

        private void onPlayerNetStatsSafeCall(long dvbps, long dabps, long dvfps, long dafps,
                                              long fps, long bitrate, long param1, long param2, long param3) {
            if (onPlayerNetStatsListener != null) {

                int handle = getHandle();
                if (handle != 0) {
                    onPlayerNetStatsListener.onPlayerNetStats(handle,
                            dvbps,
                            dabps,
                            dvfps,
                            dafps,
                            fps,
                            bitrate,
                            param1,
                            param2,
                            param3);
                }
            }
        }
    }

    /**
     * Carries one native callback to the event handler; para1 and para2 hold the already
     * SAR-adjusted width and height for size-change messages.
     */
    public static class PlayerMsg {

        public PlayerMsg(long playerId, int what, long msg1, long msg2, int errCode) {
            this.playerId = playerId;
            this.command = what;
            this.para1 = msg1;
            this.para2 = msg2;
            this.user = errCode;
        }

        public long playerId;
        public int command;
        public long para1;
        public long para2;
        public int user;
    }

    @Override
    public void onPlayerMsg(long playerId, int msg, long arg1, long arg2, int errCode) {
        boolean isMsgSend = true;
        // This message is dropped unless the state is 2; the state is volatile because this
        // callback can run on a thread other than the one that changes it.
        if (msg == -999 && mCurrentState != 2) {
            // 非播放状态不发送该消息
            isMsgSend = false;
        }
        if (msg == -996 && mCurrentState == 6) {
            // 该状态下不回调该消息
            isMsgSend = false;
        }
        if (isMsgSend) {
            // The handler is read under the same lock that release() takes to clear it, so no
            // message is posted to a handler whose looper has already quit.
            mHandlerLock.lock();
            try {
                if (mEventHandler != null) {
                    // The SAR message only updates the stored ratio and is not forwarded; it must
                    // arrive before the size message to affect the reported width.
                    if (msg == -991) {
                        mSarNum = (int) arg1;
                        mSarDen = (int) arg2;
                        PlayerLogger.i("QHVCPlayer", mObjTag, "JPLAYER_MSG_VIDEO_SAR mSarNum=" + mSarNum + " mSarDen=" + mSarDen);
                    } else if (msg == -995) {
                        videoWidth = (int) arg1;
                        videoHeight = (int) arg2;
                        PlayerLogger.i("QHVCPlayer", mObjTag, "JPLAYER_MSG_VIDEO_SIZE_CHANGE videoWidth=" + videoWidth + " videoHeight=" + videoHeight);
                        // A zero or negative numerator or denominator skips the correction, which
                        // also avoids division by zero before any SAR message has arrived.
                        if (mSarNum > 0 && mSarDen > 0) {
                            // SAR correction scales only the width: a 720x576 frame with SAR 16:15
                            // becomes 720*16/15 = 768 wide, height stays 576. The product is
                            // computed in int before dividing, so very large widths times a large
                            // numerator can overflow.
                            videoWidth = videoWidth * mSarNum / mSarDen;
                        }
                        Message m = mEventHandler.obtainMessage(100, new PlayerMsg(playerId, msg, videoWidth, videoHeight, errCode));
                        // Size changes jump ahead of queued messages so listeners get the new
                        // dimensions before events already waiting behind them.
                        mEventHandler.sendMessageAtFrontOfQueue(m);
                    } else {
                        mEventHandler.obtainMessage(100, new PlayerMsg(playerId, msg, arg1, arg2, errCode)).sendToTarget();
                    }
                } else {
					PlayerLogger.d("QHVCPlayer", mObjTag, "event handler is null. filter msg. playerId=" + playerId  + " command=" +msg
						 + " para1=" + arg1 + " para2=" + arg2 + " user=" + errCode);
                }
            } finally {
                mHandlerLock.unlock();
            }
        }
    }
}
