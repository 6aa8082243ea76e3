/*
 * Adapts Android's MediaPlayer to the advanced player interface for on-demand playback only. A
 * state code in mPlayerState follows MediaPlayer's own state machine, and each public call checks
 * it before touching the player under mMediaPlayerLock. The expected call order is setDataSource,
 * then prepareAsync, which also attaches the callbacks. onPrepared applies any stored seek
 * position and mute. start() launches a one-second Timer that posts progress, and on old SDKs a
 * simulated render start, to a main-looper handler. Video goes through an EGL-backed surface:
 * MediaPlayer draws into mSurfaceRead and the view's SurfaceTexture is set as the EGL output.
 * Features the system player lacks are answered with an error code, a neutral value or no action.
 */
package com.qihoo.videocloud;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Surface;

import com.qihoo.livecloud.play.RecordConfig;
import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.livecloud.view.elgcore.SurfaceTextureEGLSurface;
import com.qihoo.videocloud.view.QHVCTextureView;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @brief 系统MediaPlayer播放器
 */
final class MediaPlayerWrapper implements IQHVCPlayerAdvanced {
    private static final String TAG = "MediaPlayerWrapper";

    /**
     * Guards every call into mMediaPlayer and the null checks before them. It must be reentrant
     * because methods holding it call others that take it again, such as prepareAsync calling
     * initListener, or seekTo calling start.
     */
    private final ReentrantLock mMediaPlayerLock = new ReentrantLock();
    /**
     * Created in the constructor and set to null only by release(), so methods test it for null
     * before use and again after taking the lock.
     */
    @SuppressWarnings("CanBeFinal")
    private MediaPlayer mMediaPlayer;
    /**
     * True from a successful prepareAsync until onPrepared runs. Only the buffering-update
     * callback reads it, to hold back a 100 percent report while preparation is still in progress.
     */
    private boolean mPreparing = false;

    // mediaPlayer播放器状态
    private static final int STATE_IDLE = 0;
    /**
     * These values double as indices into PLAYER_STATES, so their order must stay in step with
     * that array's order.
     */
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_PREPARED = 3;
    private static final int STATE_STARTED = 4;
    private static final int STATE_PAUSED = 5;
    private static final int STATE_STOPPED = 6;
    private static final int STATE_PLAYBACK_COMPLETED = 7;
    /**
     * Set only by release(). In this state setDataSource refuses to run and setSurface ignores new
     * textures.
     */
    private static final int STATE_END = 8;
    private static final int STATE_ERROR = 9;
    /**
     * Read and written only through the synchronized getPlayerState and setPlayerState. Public
     * methods read it once before locking, and several re-check mMediaPlayer after taking
     * mMediaPlayerLock.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @MediaPlayerState
    private int mPlayerState = STATE_IDLE;
    /**
     * Valid even though PLAYER_STATES appears later: static fields are initialized before any
     * instance field.
     */
    private String mPlayerStateStr = PLAYER_STATES[STATE_IDLE];
    /**
     * Used only for log text. The index is the state value, so STATE_PAUSED, which is 5, maps to
     * the entry PAUSED.
     */
    @SuppressWarnings("ConstantConditions")
    private static final String[] PLAYER_STATES = new String[] {"IDLE", "INITIALIZED", "PREPARING", "PREPARED", "STARTED", "PAUSED", "STOPPED", "PLAYBACK_COMPLETED", "END", "ERROR"};

    /**
     * Set from the mute option or from setMute, applied to the player in onPrepared, and reset to
     * false by release().
     */
    private boolean mMute = false;
    /**
     * Starts at 1.0. getVolume returns this stored value instead of asking the player, so it reads
     * the same while muted.
     */
    private float mVolume = 1.0f;
    private int mPlayerId = 0;
    /**
     * Start position in milliseconds, taken from the position option. onPrepared seeks there only
     * when it is above 0, so 0 or a negative value starts playback at the beginning.
     */
    private int mSeekToInitValue = 0;
    /**
     * Set by each successful start() and cleared by release(). isPaused is its only reader.
     */
    private boolean mPlayedAtLeastOnce = false;
    /**
     * Only getRenderMode reads it in this class. release() restores the default.
     */
    private int mRenderMode = RENDER_MODE_IN;

    // surfaceTexture 播放需要
    private SurfaceTexture mSurfaceTextCache = null;
    private Surface mSurface = null;
    /**
     * Created by the first non-null texture passed to setSurface and released by stop() or
     * release(). After either of those, the next setSurface builds a new one.
     */
    private SurfaceTextureEGLSurface mSurfaceTextureEGLSurface;
    private SurfaceRenderListener mSurfaceRenderListener;
    /**
     * Wraps the EGL object's own texture and is the Surface actually handed to
     * MediaPlayer.setSurface. It is created in onSurfaceTextureCreated and released by the destroy
     * callback, by stop() or by release().
     */
    private Surface mSurfaceRead = null;
    /**
     * The last texture passed to setSurface, including null. It is used only to drop a repeated
     * null call, and stop() resets it to null.
     */
    private SurfaceTexture mSurfaceTextureCheck = null;
    /**
     * The viewport is stored by setSurfaceViewport and replayed onto each new EGL output texture.
     * All four values are zero until it is first set.
     */
    private int mSurfaceX;
    private int mSurfaceY;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * Passed to the EGL surface on every non-null setSurface. They start at brightness 0, contrast
     * 1 and saturation 1.
     */
    private float mBrightnessValue = 0.0f;
    private float mContrastValue = 1f;
    private float mSaturationValue = 1f;

    /**
     * Guards creating, posting to and clearing mHandler. The Timer thread posts to the handler
     * while release() may set it to null.
     */
    private final ReentrantLock mHandlerLock = new ReentrantLock();
    /**
     * Created by the first start() on the main looper. It is null before that and after release(),
     * so every post checks it under mHandlerLock.
     */
    private EventHandler mHandler;
    /**
     * Timer and task exist together from the first start() until release(). pause() and stop()
     * leave them running, and the task skips its work while the player is not playing.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Set once the position polling begins on old SDKs, so the timer schedules that polling only
     * one time per playback. release() clears it.
     */
    private boolean mQueryPlayingPosition = false;
    /**
     * Poll interval in milliseconds used on old SDKs while waiting for the position to move past
     * 0.
     */
    private static final int CONSTANT_MSG_QUERY_PLAYING_POSITION_DELAY = 200;
    /**
     * Becomes true once a simulated render start has been queued, by either the timer path or the
     * position poll. release() clears it.
     */
    private boolean mNotifyVideoRenderingMsg = false;
    /**
     * volatile because it is written on the callback and main threads and read from the Timer
     * thread through isPaused.
     */
    private volatile boolean mReceiveRenderMsg = false;
    /**
     * Playback is assumed to start buffering, so the first BUFFERING_END or rendering start
     * reports onBufferingStop once.
     */
    private volatile boolean mVideoBuffering = true; // 默认开始播放时就是缓冲状态
    /**
     * Posted by the EGL first-frame callback and by old-SDK render detection. EventHandler treats
     * it like MediaPlayer's real rendering-start info.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    private static final int MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START = 1000;
    /**
     * A poll message that re-posts itself every 200 ms on SDKs below 17 until the playing position
     * moves past 0 or playback stops.
     */
    private static final int MSG_QUERY_PLAYING_POSITION = 1001;
    /**
     * Carries the duration in arg1 and the position in arg2, both in milliseconds, from the Timer
     * thread to the main looper.
     */
    private static final int MSG_PROGRESS_CHANGE = 1002;

    /**
     * Listeners are plain fields installed by the setters. Any of them may be null, and each call
     * site checks before invoking.
     */
    private OnPreparedListener mOnPreparedListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnErrorListener mOnErrorListener;
    private OnCompletionListener mOnCompletionListener;
    private OnInfoListener mOnInfoListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private onProgressChangeListener mOnProgressChangeListener;
    private OnBufferingEventListener mOnBufferingEventListener;
    private OnAudioPCMListener mOnAudioPCMListener;
    private OnPlayerNetStatsListener mOnPlayerNetStatsListener;
    /**
     * Created by the first successful setDataSource and not cleared by release(). stop() uses it
     * to cancel P2P work for each stored source.
     */
    private NetHelper mNetHelper;
    /**
     * Set only by the multi-source setDataSource overload. The single-URL overloads leave it
     * unchanged, so stop() cancels only URLs held in this array.
     */
    private String[] mSource;


    /**
     * constructor
     */
    protected MediaPlayerWrapper() {
        // A new MediaPlayer begins in IDLE, which matches the initial value of mPlayerState.
        mMediaPlayerLock.lock();
        try {
            PlayerLogger.i(TAG, "MediaPlayerWrapper construction");
            mMediaPlayer = new MediaPlayer();
        } finally {
            mMediaPlayerLock.unlock();
        }
    }

    /**
     * Accepts only on-demand play, and sn is passed to MediaPlayer.setDataSource as the path or
     * URL; channelId and sign are not used. On success it returns ERROR_OK and moves IDLE to
     * INITIALIZED; on failure it returns an error code. Each MediaPlayer exception maps to its own
     * code: IOException to an I/O error, IllegalArgumentException to invalid parameter,
     * SecurityException to a security error, and IllegalStateException to invalid state.
     */
    @Override
    public int setDataSource(int playType, @NonNull String sn, @NonNull String channelId, @NonNull String sign, @Nullable Map<String, Object> options) {
        // Both checks run before any option is read, so a rejected play type or an empty sn leaves
        // all stored settings unchanged.
        PlayerLogger.i(TAG, "setDataSource sn=" + sn + " playType=" + playTypeStr(playType));
        //step 0. 校验参数
        if (PLAYTYPE_VOD != playType) {
            PlayerLogger.e(TAG, "playType != IQHVCPlayerAdvanced.PLAYTYPE_VOD");
            return ERROR_INVALID_PARAM;
        }

        if (TextUtils.isEmpty(sn)) {
            PlayerLogger.e(TAG, "sn is empty!!!");
            return ERROR_INVALID_PARAM;
        }
        // This early null test stops a released wrapper before it stores options. The state test
        // further down repeats it under the lock.
        mMediaPlayerLock.lock();
        try {
            if (mMediaPlayer == null) {
                PlayerLogger.e(TAG, "mMediaPlayer == null");
                return ERROR_STATE_INVALID;
            }
        } finally {
            mMediaPlayerLock.unlock();
        }

        // step 1. set options
        if (options != null && !options.isEmpty()) {
            PlayerLogger.i(TAG, options.toString());

            // Options are stored even though the data source may still be rejected below for being
            // in the wrong state.
            Object obj = options.get("com.qihoo.videocloud.QHVCPlayer.position");
            // Only an Integer is taken. A Long or String position is ignored without any log line.
            if (obj != null && obj instanceof Integer) {
                if (PLAYTYPE_VOD == playType) {
                    mSeekToInitValue = (Integer) obj;
                } else {
                    PlayerLogger.e(TAG, "set data source. option position invalid!");
                }
            }

            // Options this player cannot honour only log a warning. They never make setDataSource
            // fail.
            obj = options.get("com.qihoo.videocloud.QHVCPlayer.positionAccurate");
            if (obj != null && obj instanceof Boolean) {
                PlayerLogger.w(TAG, "seekTo accurate not support!");
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.scheduleUrl");
            if (obj != null && obj instanceof String) {
                PlayerLogger.w(TAG, "schedule not support!");
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.renderMode");
            if (obj != null && obj instanceof Integer) {
                int renderMode = (int) obj;
                // renderMode accepts only 0..2. Values outside that range keep the previous mode.
                if (renderMode >= 0 && renderMode <= 2) {
                    mRenderMode = renderMode;
                }
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.playMode");
            if (obj != null && obj instanceof Integer) {
                PlayerLogger.w(TAG, "play mode not support!");
            }

            // Unlike setMute, this works in any state because it only stores the flag.
            obj = options.get("com.qihoo.videocloud.QHVCPlayer.mute");
            if (obj != null && obj instanceof Boolean) {
                mMute = ((boolean) obj);
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.streamType");
            if (obj != null && obj instanceof String) {
                PlayerLogger.w(TAG, "stream type not support!");
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.previewDuration");
            if (obj != null && obj instanceof Integer) {
                PlayerLogger.w(TAG, "preview duration not support!");
            }

            obj = options.get("com.qihoo.videocloud.QHVCPlayer.decodeMode");
            if (obj != null && obj instanceof Integer) {
                PlayerLogger.w(TAG, "decode mode not support!");
            }
        }

        mMediaPlayerLock.lock();
        try {
            // step 2. 设置播放地址
            int state = getPlayerState();
            // setDataSource is accepted only in IDLE. After release() the state is END and the
            // player is null, so a released wrapper cannot be reused.
            if (mMediaPlayer == null || state != STATE_IDLE) {
                PlayerLogger.w(TAG, "do not setDataSource. state: " + mPlayerStateStr);
                return ERROR_STATE_INVALID;
            }
            // If this call throws, setPlayerState is skipped and the wrapper stays IDLE, so the
            // caller may try again with another source.
            mMediaPlayer.setDataSource(sn);
            setPlayerState(STATE_INITIALIZED);

            // step 3 new NetHelper
            if (mNetHelper == null && mNetHelper == null) {
                // The reflection lookup inside NetHelper therefore runs once per wrapper, not once
                // per source.
                mNetHelper = new NetHelper();
            }

        } catch (IOException e) {
            PlayerLogger.w(TAG, e != null ? e.getMessage() : "");
            return ERROR_IO_EXCEPTION;
        } catch (IllegalArgumentException e) {
            PlayerLogger.w(TAG, e != null ? e.getMessage() : "");
            return ERROR_INVALID_PARAM;
        } catch (SecurityException e) {
            PlayerLogger.w(TAG, e != null ? e.getMessage() : "");
            return ERROR_SECURITY_EXCEPTION;
        } catch (IllegalStateException e) {
            PlayerLogger.w(TAG, e != null ? e.getMessage() : "");
            return ERROR_STATE_INVALID;
        } finally {
            mMediaPlayerLock.unlock();
        }
        return ERROR_OK;
    }

    /**
     * Calls an optional static cancelP2pTask(String) on a network class found at runtime, so the
     * player runs whether or not that class is present.
     */
    private class NetHelper {
        private Method mCancelP2pTaskMethod;

        public NetHelper() {
            try {
                // Looked up by reflection. If the class or method is absent, mCancelP2pTaskMethod
                // stays null and cancelP2pTask does nothing.
                Class<?> netClazz = Class.forName("com.qihoo.videocloud.api.QHVCNet");
                mCancelP2pTaskMethod = netClazz.getMethod("cancelP2pTask", String.class);
            } catch (Throwable ignored) {
                PlayerLogger.w(TAG, "ex: " + ignored.getMessage());
            }
        }

        /**
         * Null or empty URLs are skipped before any reflective call is made.
         */
        public void cancelP2pTask(String url) {
            if (mCancelP2pTaskMethod != null && !TextUtils.isEmpty(url)) {
                try {
                    // Static invocation with a null receiver. Any failure is swallowed so stop()
                    // always continues.
                    mCancelP2pTaskMethod.invoke(null, url);
                    PlayerLogger.v(TAG, "cancel p2p task: " + url);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Checks the parallel arrays and plays sources[defaultIndex]; rids must only match that
     * length. For example, three sources with defaultIndex 1 play sources[1], and a later stop()
     * cancels P2P work for all three. mSource is stored even if the inner setDataSource then
     * fails.
     */
    @Override
    public int setDataSource(int playType, @NonNull String[] rids, @NonNull String[] sources, int defaultIndex, @NonNull String channelId, @NonNull String sign, @Nullable Map<String, Object> options) {
        if (rids == null || sources == null) {
            PlayerLogger.w(TAG, "rid or sn is null");
            return ERROR_INVALID_PARAM;
        }

        if (rids.length != sources.length) {
            PlayerLogger.w(TAG, "rid.length != sn.length");
            return ERROR_INVALID_PARAM;
        }

        // defaultIndex must index into sources. Empty arrays are therefore always rejected here.
        if (defaultIndex < 0 || defaultIndex >= sources.length) {
            PlayerLogger.w(TAG, "defaultIndex < 0 || defaultIndex >= sources.length");
            return ERROR_INVALID_PARAM;
        }

        // All sources are kept so stop() can cancel P2P tasks for every one of them, not just the
        // one played.
        mSource = sources;
        return setDataSource(playType, sources[defaultIndex], channelId, sign, options);
    }

    @Override
    public boolean snapshot(String path) {
        PlayerLogger.w(TAG, "snapshot not support.");
        return false;
    }

    @Override
    public boolean snapshot(QHVCSnapshotListener snapshotListener) {
        return false;
    }

    @Override
    public int getDecoderMode() {
        PlayerLogger.w(TAG, "getDecoderMode");
        // This player always reports decoder mode 11.
        return LIVECLOUD_SMART_DECODE_MODE;
    }

    @Override
    public int disableRender(boolean isRender) {
        PlayerLogger.w(TAG, "disableRender not support. " + isRender);
        return ERROR_NOT_SUPPORT_OPERATION;
    }

    /**
     * The accurate flag is only logged. The seek goes through seekTo(int) with its state checks.
     */
    @Override
    public int seekTo(int millis, boolean accurate) {
        PlayerLogger.w(TAG, "seekTo(not support accurate). " + millis + " " + accurate);
        return seekTo(millis);
    }

    @Override
    public int setPlayBackRate(float rate) {
        PlayerLogger.w(TAG, "setPlayBackRate not support.");
        return ERROR_NOT_SUPPORT_OPERATION;
    }

    /**
     * reason is only logged. The player is stopped from PREPARED, STARTED, PAUSED, STOPPED or
     * PLAYBACK_COMPLETED. P2P cancellation and surface teardown follow unless MediaPlayer.stop
     * throws, and the call then returns ERROR_OK whether or not the player itself was stopped.
     */
    @Override
    public int stop(int reason) {
        PlayerLogger.d(TAG, "stop. " + reason);

        int state = getPlayerState();
        // MediaPlayer.stop is only valid after prepare started. In these states the player is not
        // stopped, but the P2P and surface cleanup below still runs.
        if (mMediaPlayer == null || state == STATE_IDLE || state == STATE_INITIALIZED || state == STATE_PREPARING || state == STATE_ERROR) {
            PlayerLogger.w(TAG, "do not stop. state: " + mPlayerStateStr);
        } else {
            mMediaPlayerLock.lock();
            try {
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    setPlayerState(STATE_STOPPED);
                }
            } catch (IllegalStateException e) {
                PlayerLogger.w(TAG, e != null ? e.getMessage() : "");
                return ERROR_STATE_INVALID;
            } finally {
                mMediaPlayerLock.unlock();
            }
        }

        // This runs after the stop attempt and in every state that reached this point, including
        // IDLE and ERROR.
        mMediaPlayerLock.lock();
        try {
            // 取消 P2P 任务
            if (mSource != null && mSource.length > 0 && mNetHelper != null) {
                for (String url : mSource) {
                    mNetHelper.cancelP2pTask(url);
                }
            }
        } finally {
            mMediaPlayerLock.unlock();
        }

        // This uses the same monitor as setSurface and the state accessors, so surface fields are
        // not swapped mid-update. mSurface is released only in release().
        synchronized (this) {
            // With both the read surface and the EGL surface gone, the next non-null setSurface
            // goes down the creation branch and obtains a fresh read surface through
            // onSurfaceTextureCreated.
            if (mSurfaceRead != null) {
                mSurfaceRead.release();
                mSurfaceRead = null;
            }

            // Because the check value is now null, a following setSurface(null) is dropped as a
            // repeat.
            mSurfaceTextCache = null;
            mSurfaceTextureCheck = null;

            if (mSurfaceTextureEGLSurface != null) {
                mSurfaceTextureEGLSurface.release();
                mSurfaceTextureEGLSurface = null;
            }
        }

        return ERROR_OK;
    }

    @Override
    public int addToGroup(int group) {
        PlayerLogger.w(TAG, "addToGroup not support.");
        return -1;
    }

    /**
     * Only the texture-view display type is accepted. Any other display, a null display, or a view
     * whose texture is not yet available is ignored with a warning. An available view's current
     * SurfaceTexture goes through setSurface like any other texture.
     */
    @Override
    public void setDisplay(ILiveCloudDisplay display) {
        PlayerLogger.d(TAG, "setDisplay.");
        if (display == null || (!(display instanceof QHVCTextureView))) {
            PlayerLogger.w(TAG, "display: " + (display == null ? "" : display.toString()));
            return;
        }

        QHVCTextureView textureView = (QHVCTextureView) display;
        if (textureView.isAvailable()) {
            setSurface("setDisplay", textureView.getSurfaceTexture());
        } else {
            PlayerLogger.w(TAG, "textureView not isAvailable.");
        }
    }

    /**
     * Convenience overload that passes no sign and no options.
     */
    @Override
    public int setDataSource(int playType, @NonNull String url, @NonNull String channelId) {
        return setDataSource(playType, url, channelId, null, null);
    }

    @Override
    public void setOnPlayerNetStatsListener(OnPlayerNetStatsListener listener) {
        PlayerLogger.w(TAG, "setOnPlayerNetStatsListener not support.");
        mOnPlayerNetStatsListener = listener;
    }

    @Override
    public int setDataSource(int playType, @NonNull String url, @NonNull String channelId, @Nullable Map<String, Object> options) {
        return setDataSource(playType, url, channelId, null, options);
    }

    @Override
    public void setOnAudioPCMListener(OnAudioPCMListener listener) {
        PlayerLogger.w(TAG, "setOnAudioPCMListener not support.");
        mOnAudioPCMListener = listener;
    }

    /**
     * Allowed only from INITIALIZED or STOPPED. It returns ERROR_OK once preparation has been
     * requested, not when it finishes; the outcome arrives later through onPrepared or onError.
     */
    @Override
    public int prepareAsync() {
        PlayerLogger.d(TAG, "prepareAsync.");

        int state = getPlayerState();
        // Only INITIALIZED or STOPPED may prepare, matching MediaPlayer's state machine. Every
        // other state returns 1007 without calling into the player.
        if (mMediaPlayer == null || state == STATE_IDLE
                || state == STATE_PREPARING || state == STATE_PREPARED || state == STATE_STARTED
                || state == STATE_PAUSED || state == STATE_PLAYBACK_COMPLETED || state == STATE_ERROR) {
            PlayerLogger.w(TAG, "do not prepareAsync. state: " + mPlayerStateStr);
        } else {
            mMediaPlayerLock.lock();
            try {
                if (mMediaPlayer == null) {
                    return ERROR_STATE_INVALID;
                }
                // If this throws, the state is left unchanged and the method falls through to
                // return the state error.
                mMediaPlayer.prepareAsync();
                setPlayerState(STATE_PREPARING);
                mPreparing = true;
                initListener();
                return ERROR_OK;
            } catch (IllegalStateException e) {
                PlayerLogger.w(TAG, e != null ? e.getMessage() : "");
            } finally {
                mMediaPlayerLock.unlock();
            }
        }
        return ERROR_STATE_INVALID;
    }

    /**
     * Allowed from PREPARED, STARTED, PAUSED and PLAYBACK_COMPLETED. Each success sets STARTED,
     * marks the wrapper as having played, and makes sure the progress timer is running.
     */
    @Override
    public int start() {
        PlayerLogger.d(TAG, "start.");

        int state = getPlayerState();
        if (mMediaPlayer == null || state == STATE_IDLE
                || state == STATE_INITIALIZED || state == STATE_PREPARING || state == STATE_STOPPED || state == STATE_ERROR) {
            PlayerLogger.w(TAG, "do not start. state: " + mPlayerStateStr);
        } else {
            mMediaPlayerLock.lock();
            try {
                if (mMediaPlayer == null) {
                    return ERROR_STATE_INVALID;
                }
                mMediaPlayer.start();
                // 播放完成状态下 seekTo() 也会调用 start()
                setPlayerState(STATE_STARTED);
                mPlayedAtLeastOnce = true;
                // startTimer takes mHandlerLock while this lock is held, so no code may take these
                // two locks in the opposite order.
                startTimer();
                return ERROR_OK;
            } catch (IllegalStateException e) {
                PlayerLogger.w(TAG, e != null ? e.getMessage() : "");
            } finally {
                mMediaPlayerLock.unlock();
            }
        }

        return ERROR_STATE_INVALID;
    }

    /**
     * Returns false without asking the player while PREPARING, in ERROR, or after release. In the
     * other states it delegates to MediaPlayer, and an IllegalStateException also yields false.
     */
    @Override
    public boolean isPlaying() {
        int state = getPlayerState();
        if (mMediaPlayer == null || state == STATE_PREPARING || state == STATE_ERROR) {
            PlayerLogger.w(TAG, "do not isPlaying. state: " + mPlayerStateStr);
        } else {
            mMediaPlayerLock.lock();
            try {
                if (mMediaPlayer == null) {
                    return false;
                }
                return mMediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                PlayerLogger.w(TAG, e.getMessage());
            } finally {
                mMediaPlayerLock.unlock();
            }
        }
        return false;
    }

    /**
     * Allowed only from STARTED, PAUSED and PLAYBACK_COMPLETED. The timer keeps running, and its
     * task sees isPlaying() return false and posts nothing.
     */
    @Override
    public int pause() {
        PlayerLogger.d(TAG, "pause.");

        int state = getPlayerState();
        if (mMediaPlayer == null || state == STATE_IDLE
                || state == STATE_INITIALIZED || state == STATE_PREPARING || state == STATE_PREPARED || state == STATE_STOPPED || state == STATE_ERROR) {
            PlayerLogger.w(TAG, "do not pause. state: " + mPlayerStateStr);
        } else {
            mMediaPlayerLock.lock();
            try {
                if (mMediaPlayer == null) {
                    return ERROR_STATE_INVALID;
                }
                mMediaPlayer.pause();
                setPlayerState(STATE_PAUSED);
                return ERROR_OK;
            } catch (IllegalStateException e) {
                PlayerLogger.w(TAG, e != null ? e.getMessage() : "");
            } finally {
                mMediaPlayerLock.unlock();
            }
        }
        return ERROR_STATE_INVALID;
    }

    /**
     * For example, after start() a pause at 5000 ms gives true. A player stopped at position 0
     * that has already rendered a frame also gives true, through mReceiveRenderMsg.
     */
    @Override
    public boolean isPaused() {
        PlayerLogger.d(TAG, "isPaused.");
        // Paused means "stopped but has played". The player must not be playing, must have started
        // at least once, and must show either progress or a rendered frame. A never-started player
        // is therefore not reported as paused.
        if (!isPlaying() && (getCurrentPosition() > 0 || mReceiveRenderMsg) && mPlayedAtLeastOnce) {
            return true;
        }
        return false;
    }

    /**
     * Allowed in the same states as start(). ERROR_OK only means the seek was issued; completion
     * is reported through onSeekComplete.
     */
    @Override
    public int seekTo(int millis) {
        PlayerLogger.d(TAG, "seekTo. " + millis);

        int state = getPlayerState();
        if (mMediaPlayer == null || state == STATE_IDLE
                || state == STATE_INITIALIZED || state == STATE_PREPARING || state == STATE_STOPPED || state == STATE_ERROR) {
            PlayerLogger.w(TAG, "do not seekTo. state: " + mPlayerStateStr);
        } else {
            mMediaPlayerLock.lock();
            try {
                if (mMediaPlayer == null) {
                    return ERROR_STATE_INVALID;
                }
                PlayerLogger.d(TAG, "do seekTo.");
                mMediaPlayer.seekTo(millis);
                // Seeking after completion alone would leave MediaPlayer idle at the new position.
                // Starting again here makes seek-after-end resume playback, and start() moves the
                // state back to STARTED.
                if (getPlayerState() == STATE_PLAYBACK_COMPLETED) {
                    start();
                }
                return ERROR_OK;
            } catch (IllegalStateException e) {
                PlayerLogger.w(TAG, e != null ? e.getMessage() : "");
            } finally {
                mMediaPlayerLock.unlock();
            }
        }
        return ERROR_STATE_INVALID;
    }

    /**
     * Returns the position in milliseconds. It returns 0 while PREPARING, in ERROR or after
     * release, and -1 if the player throws. The timer treats a negative value as invalid and skips
     * that tick.
     */
    @Override
    public int getCurrentPosition() {
        int state = getPlayerState();
        if (mMediaPlayer == null || state == STATE_PREPARING || state == STATE_ERROR) {
            PlayerLogger.w(TAG, "do not getCurrentPosition. state: " + mPlayerStateStr);
            return 0;
        } else {
            mMediaPlayerLock.lock();
            try {
                if (mMediaPlayer == null) {
                    return 0;
                }
                return mMediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                PlayerLogger.e(TAG, e.getMessage());
                return -1;
            } finally {
                mMediaPlayerLock.unlock();
            }
        }
    }

    @Override
    public int startRecorder(String filePath, String fmt, RecordConfig config, OnRecordListener listener) {
        PlayerLogger.w(TAG, "startRecorder not support.");
        return -1;
    }

    /**
     * Stricter than getCurrentPosition: IDLE and INITIALIZED also return 0 here, because no media
     * is prepared yet in those states.
     */
    @Override
    public int getDuration() {
        int state = getPlayerState();
        if (mMediaPlayer == null || state == STATE_IDLE || state == STATE_INITIALIZED
                || state == STATE_PREPARING || state == STATE_ERROR) {
            PlayerLogger.w(TAG, "do not getDuration. state: " + mPlayerStateStr);
            return 0;
        }

        mMediaPlayerLock.lock();
        try {
            if (mMediaPlayer == null) {
                return 0;
            }
            // This may be 0 or -1 before the duration is known. Callers treat values that are not
            // positive as unknown.
            return mMediaPlayer.getDuration();
        } finally {
            mMediaPlayerLock.unlock();
        }
    }

    @Override
    public int stop() {
        return stop(0);
    }

    @Override
    public int stopRecorder() {
        PlayerLogger.w(TAG, "stopRecorder not support.");
        return -1;
    }

    /**
     * Releases the player, stops the timer, clears pending handler messages, resets playback flags
     * and frees the surfaces, in that order. The wrapper ends in END with a null player, so later
     * playback calls are refused.
     */
    @Override
    public void release() {
        PlayerLogger.d(TAG, "release.");

        // The lock is taken before the listener is cleared, so an in-flight setSurface call
        // holding this lock finishes before the player is released.
        mMediaPlayerLock.lock();
        mSurfaceRenderListener = null;
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            setPlayerState(STATE_END);
        } finally {
            mMediaPlayerLock.unlock();
        }

        // A timer task already running may still call the getters. They then see a null player and
        // return false or 0, so the task posts nothing.
        stopTimer();

        mHandlerLock.lock();
        try {
            if (mHandler != null) {
                // A null token removes every pending message, so no simulated info or progress
                // callback arrives after release.
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
        } finally {
            mHandlerLock.unlock();
        }

        // These are reset so a new setDataSource on another wrapper state starts from defaults.
        // mVideoBuffering returns to true because a new playback begins buffering.
        mMute = false;
        mVolume = 1.0f;
        mPlayerId = 0;
        mSeekToInitValue = 0;
        mPlayedAtLeastOnce = false;
        mNotifyVideoRenderingMsg = false;
        mQueryPlayingPosition = false;
        mReceiveRenderMsg = false;
        mVideoBuffering = true; // 默认开始播放时就是缓冲状态
        mRenderMode = RENDER_MODE_IN;

        synchronized (this) {
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
            if (mSurfaceRead != null) {
                mSurfaceRead.release();
                mSurfaceRead = null;
            }
            if (mSurfaceTextureEGLSurface != null) {
                mSurfaceTextureEGLSurface.release();
                mSurfaceTextureEGLSurface = null;
            }
            mSurfaceTextCache = null;
        }
    }

    /**
     * Refused only while PREPARING, in ERROR or after release; the wrapper lets the call through
     * in other states, including IDLE. Example: after setVolume(0.5), setMute(true) sets both
     * channels to 0 and setMute(false) sets them back to 0.5.
     */
    @Override
    public int setMute(boolean mute) {
        PlayerLogger.d(TAG, "setMute. " + mute);
        int state = getPlayerState();
        mMediaPlayerLock.lock();
        try {
            // Muting is refused while PREPARING. A mute option is instead replayed from
            // onPrepared.
            if (mMediaPlayer == null || state == STATE_PREPARING || state == STATE_ERROR) {
                PlayerLogger.w(TAG, "do not setMute. state: " + mPlayerStateStr);
                return ERROR_STATE_INVALID;
            }

            mMute = mute;
            // Unmuting restores the last volume from setVolume, 1.0 by default.
            if (mute) {
                mMediaPlayer.setVolume(0, 0);
            } else {
                mMediaPlayer.setVolume(mVolume, mVolume);
            }
            return ERROR_OK;
        } finally {
            mMediaPlayerLock.unlock();
        }
    }

    @Override
    public void switchResolution(int index, QHVCSwitchResolutionListener listener) {
        PlayerLogger.w(TAG, "switchResolution not support.");
    }

    /**
     * Reports the stored flag, which can be true from the mute option before onPrepared has
     * applied it to the player.
     */
    @Override
    public boolean isMute() {
        PlayerLogger.d(TAG, "isMute.");
        return mMute;
    }

    /**
     * Refused only in ERROR or after release, so a volume can be stored before prepare. The value
     * is not clamped; the annotation only documents the expected 0 to 1 range.
     */
    @Override
    public int setVolume(@FloatRange(from = 0.0, to = 1.0) float volume) {
        PlayerLogger.d(TAG, "setVolume. " + volume);
        mMediaPlayerLock.lock();
        try {
            int state = getPlayerState();
            if (mMediaPlayer == null || state == STATE_ERROR) {
                PlayerLogger.w(TAG, "do not setVolume. state: " + mPlayerStateStr);
                return ERROR_STATE_INVALID;
            }

            // Only the stored volume is changed by mute, so the value set here survives a
            // mute/unmute cycle.
            mVolume = volume;
            if (!mMute) {
                mMediaPlayer.setVolume(volume, volume);
            }
            return ERROR_OK;
        } finally {
            mMediaPlayerLock.unlock();
        }
    }

    @Override
    public int switchResolutionStop(String reason) {
        PlayerLogger.w(TAG, "switchResolutionStop not support.");
        return -1;
    }

    @Override
    public int setResolutionAdapt(boolean isAdapt, QHVCSwitchResolutionListener listener) {
        PlayerLogger.w(TAG, "setResolutionAdapt not support.");
        return -1;
    }

    /**
     * Returns the stored level, not one read from the player. While muted it still reports the
     * level from before the mute, and it returns 0 after release.
     */
    @Override
    public float getVolume() throws IllegalStateException {
        PlayerLogger.d(TAG, "getVolume. ");
        mMediaPlayerLock.lock();
        try {
            if (mMediaPlayer == null) {
                return 0;
            }
            return mVolume;
        } finally {
            mMediaPlayerLock.unlock();
        }
    }

    /**
     * Passed straight to MediaPlayer with no state check. A released player only turns it into a
     * no-op.
     */
    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        PlayerLogger.d(TAG, "setScreenOnWhilePlaying. " + screenOn);

        mMediaPlayerLock.lock();
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.setScreenOnWhilePlaying(screenOn);
            }
        } finally {
            mMediaPlayerLock.unlock();
        }
    }

    /**
     * For example, if the player's hashCode is 123456, callbacks fired after this call carry
     * 123456, and callbacks fired before it carry 0. A hash of 0 is recomputed on each call.
     */
    @Override
    public long getPlayerId() {
        mMediaPlayerLock.lock();
        try {
            // The id is derived once from the MediaPlayer's hashCode and cached. Zero means "not
            // yet computed", and release() resets it to zero.
            if (mMediaPlayer != null && mPlayerId == 0) {
                mPlayerId = mMediaPlayer.hashCode();
                PlayerLogger.d(TAG, "getPlayerId. " + mPlayerId);
            }
        } finally {
            mMediaPlayerLock.unlock();
        }
        return mPlayerId;
    }

    @Override
    public long getCurrentStreamTime() {
        PlayerLogger.w(TAG, "getCurrentStreamTime not support.");
        return 0;
    }

    /**
     * Every callback identifies the player with this id. It stays 0 unless getPlayerId() was
     * called first.
     */
    private int getHandle() {
        return mPlayerId;
    }

    @Override
    public Map<String, Object> getMediaInformation() {
        PlayerLogger.w(TAG, "getMediaInformation not support.");
        return null;
    }

    /**
     * The setters only store the reference, and callbacks read the field when they fire, so
     * listeners may be set or replaced before or after prepareAsync.
     */
    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnBufferingEventListener(OnBufferingEventListener listener) {
        mOnBufferingEventListener = listener;
    }

    @Override
    public void setOnProgressChangeListener(onProgressChangeListener listener) {
        mOnProgressChangeListener = listener;
    }

    @Override
    public void setSurfaceRenderListener(SurfaceRenderListener surfaceRenderListener) {
        PlayerLogger.w(TAG, "setSurfaceRenderListener not support.");
    }

    @Override
    public int setOnAudioVolumeListener(OnAudioVolumeListener listener, long period) {
        PlayerLogger.w(TAG, "setOnAudioVolumeListener not support.");
        return ERROR_NOT_SUPPORT_OPERATION;
    }

    @Override
    public void setOnUserDefinedDataListener(OnUserDefinedDataListener listener) {
        PlayerLogger.w(TAG, "setOnUserDefinedDataListener not support.");
    }

    @Override
    public void setOnPacketListener(OnPacketListener listener) {
        PlayerLogger.w(TAG, "setOnPacketListener not support.");
    }

    @Override
    public void setOnSeiMetaListener(OnSeiMetaListener listener) {
        PlayerLogger.w(TAG, "setOnSeiMetaListener not support.");
    }

    @Override
    public void setOnCustomizeSeiMetaListener(OnCustomizeSeiMetaListener listener) {
    }

    @Override
    public int enableBufferingLogic(boolean enable) {
        PlayerLogger.w(TAG, "enableBufferingLogic not support.");
        return -1;
    }

    @Override
    public int writeStream(long timeBase, int pts, long dts, int mediaTyp, long flags, long duration, int Pos, long StreamId) {
        PlayerLogger.w(TAG, "writeStream not support.");
        return -1;
    }

    @Override
    public long getLiveCurrentTimestamp() {
        PlayerLogger.w(TAG, "getLiveCurrentTimestamp not support.");

        return 0;
    }

    @Override
    public long getCacheDuration() {
        PlayerLogger.w(TAG, "getCacheDuration not support.");
        return -1;
    }

    /**
     * Attaches or detaches the view's output texture. The first non-null texture creates the EGL
     * surface, whose own texture reaches onSurfaceTextureCreated and is wrapped into mSurfaceRead
     * for MediaPlayer. Later textures only re-point the EGL output. Being synchronized, this is
     * serialised with stop(), release() and setSurfaceViewport.
     */
    @Override
    public synchronized void setSurface(String from, SurfaceTexture surfaceTexture) {
        PlayerLogger.d(TAG, "synchronized void setSurface from = " + from + " texture = " + surfaceTexture);

        int state = getPlayerState();
        // Surfaces are ignored after release or error, because there is no usable player to attach
        // them to.
        if (state == STATE_END || state == STATE_ERROR) {
            PlayerLogger.i(TAG, "MediaPlayerWrapper setSurface return. state == STATE_END || state == STATE_ERROR");
            return;
        }

        // A repeated null texture is ignored, so detaching twice does nothing extra.
        if (mSurfaceTextureCheck == surfaceTexture && surfaceTexture == null) {
            PlayerLogger.i(TAG, "MediaPlayerWrapper mSurfaceTextureCheck == texture && texture == null. return???");
            return;
        }

        // Even a null texture is recorded here, so the next non-null texture is not treated as a
        // repeat.
        mSurfaceTextureCheck = surfaceTexture;
        if (surfaceTexture != null) {
            // Keeps the latest non-null texture; stop() and release() set it back to null.
            mSurfaceTextCache = surfaceTexture;

            // If the EGL-backed Surface already exists, the player is simply re-pointed to it.
            // MediaPlayer always draws into mSurfaceRead, and the view texture is only the EGL
            // output target.
            if (mSurfaceRead != null) { // 已有渲染 Surface 时直接复用
                mMediaPlayerLock.lock();
                try {
                    if (mMediaPlayer != null) {
                        mMediaPlayer.setSurface(mSurfaceRead);
                    }
                } finally {
                    mMediaPlayerLock.unlock();
                }
            } else if (mSurfaceTextureEGLSurface == null) {
                mSurfaceTextureEGLSurface = new SurfaceTextureEGLSurface();
                mSurfaceTextureEGLSurface.init(new SurfaceTextureEGLSurface.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureCreated(SurfaceTexture surfaceTexture) {
                        // Each created EGL texture gets a new Surface that becomes the player's
                        // output. The player is attached only if it has not been released.
                        mSurfaceRead = new Surface(surfaceTexture);
                        mMediaPlayerLock.lock();
                        try {
                            if (mMediaPlayer != null) {
                                mMediaPlayer.setSurface(mSurfaceRead);
                            }
                        } finally {
                            mMediaPlayerLock.unlock();
                        }

                        PlayerLogger.d(TAG, "MediaPlayerWrapper onSurfaceTextureCreated" + surfaceTexture);
                    }

                    @Override
                    public void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                        // With mSurfaceRead null, the next non-null setSurface skips the
                        // direct-reuse branch.
                        if (mSurfaceRead != null) {
                            mSurfaceRead.release();
                            mSurfaceRead = null;
                        }
                    }

                    // If no start() has created mHandler yet, this first-frame signal is dropped,
                    // and MediaPlayer's own rendering-start info remains the only source.
                    @Override
                    public void onFirstFrameAvailable() {
                        // 发消息通知首帧渲染
                        PlayerLogger.d(TAG, "MediaPlayerWrapper onFirstFrameAvailable");
                        mHandlerLock.lock();
                        try {
                            if (mHandler != null) {
                                PlayerLogger.i(TAG, "MediaPlayerWrapper first frame render");
                                // Drawing the first frame is reported through the same simulated
                                // message used for old SDKs. The render start is then signalled
                                // even when the player emits no info.
                                mHandler.sendEmptyMessage(MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START);
                            }
                        } finally {
                            mHandlerLock.unlock();
                        }
                    }

                }, mSurfaceRenderListener);
            }

            // Viewport and filter values are reapplied to every new output texture, so they
            // survive a TextureView being recreated.
            if (mSurfaceTextureEGLSurface != null) {
                mSurfaceTextureEGLSurface.setSurface(surfaceTexture);
                mSurfaceTextureEGLSurface.setSurfaceViewport(mSurfaceX, mSurfaceY, mSurfaceWidth, mSurfaceHeight);
                mSurfaceTextureEGLSurface.setFilterValues(mBrightnessValue, mContrastValue, mSaturationValue);
            }
        } else {
            // With a null texture only the output target is detached. The EGL surface and
            // mSurfaceRead stay alive for the next texture.
            if (mSurfaceTextureEGLSurface != null) {
                mSurfaceTextureEGLSurface.setSurface(null);
            }
        }
    }

    /**
     * Always returns 0, whether or not an EGL surface exists yet.
     */
    @Override
    public int setSurfaceViewport(int x, int y, int width, int height) {
        synchronized (this) {
            PlayerLogger.w(TAG, "setSurfaceViewport. " + x + " " + y + " " + width + " " + height);

            // The viewport is stored even without an EGL surface, so setSurface can apply it
            // later.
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

    @Override
    public int getRenderMode() {
        return mRenderMode;
    }

    @Override
    public boolean isSystemMediaPlayer() {
        return true;
    }

    @Override
    public int getPropertyRotate() {
        return 0;
    }

    @Override
    public void setFilterValues(float brightness, float contrast, float saturation) {
        PlayerLogger.w(TAG, "setFilterValues not support. " + brightness + " " + contrast + " " + saturation);
    }


    /**
     * Called from prepareAsync after the prepare has been issued, under mMediaPlayerLock. All
     * callbacks are attached for this MediaPlayer instance.
     */
    private void initListener() {
        // MediaPlayer keeps one listener of each kind, so running this again after a stop and
        // re-prepare replaces the callbacks instead of adding duplicates.
        mMediaPlayerLock.lock();
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        PlayerLogger.d(TAG, "onPrepared");
                        // PREPARED is set before the seek and mute below because both check the
                        // state and would be refused while still PREPARING.
                        setPlayerState(STATE_PREPARED);
                        mPreparing = false;

                        // 设置初始化参数
                        if (mSeekToInitValue > 0) {
                            seekTo(mSeekToInitValue);
                        }

                        // Mute set through options before the player existed is applied here.
                        // Unmuted playback keeps MediaPlayer's default volume.
                        if (mMute) {
                            setMute(mMute);
                        }

                        // The caller's listener runs after the initial seek and mute have been
                        // issued; playback still needs a start() call.
                        if (mOnPreparedListener != null) {
                            mOnPreparedListener.onPrepared();
                        }
                    }
                });

                mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        PlayerLogger.d(TAG, "onSeekComplete");
                        // This also fires for the initial seek issued in onPrepared.
                        if (mOnSeekCompleteListener != null) {
                            mOnSeekCompleteListener.onSeekComplete(getHandle());
                        }
                    }
                });

                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        PlayerLogger.d(TAG, "onCompletion");

                        // Without this check, a completion following an unhandled error would
                        // overwrite ERROR with PLAYBACK_COMPLETED and report a normal end.
                        if (getPlayerState() != STATE_ERROR) {
                            // From PLAYBACK_COMPLETED, start(), pause() and seekTo() remain
                            // allowed; seekTo also restarts playback.
                            setPlayerState(STATE_PLAYBACK_COMPLETED);
                            if (mOnCompletionListener != null) {
                                mOnCompletionListener.onCompletion(getHandle());
                            }
                        } else {
                            PlayerLogger.w(TAG, "in error state receive complete msg, do nothing.");
                        }
                    }
                });

                mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                        PlayerLogger.d(TAG, "onInfo. what: " + what + " extra: " + extra);
                        switch (what) {
                            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                // Each buffering start sets the flag again, so the next
                                // BUFFERING_END or rendering start reports a stop. Buffering
                                // starts are reported every time, not just once.
                                mVideoBuffering = true;
                                if (mOnBufferingEventListener != null) {
                                    mOnBufferingEventListener.onBufferingStart(getHandle());
                                }
                                break;
                            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                // BUFFERING_END only reports onBufferingStop when a start is still
                                // pending. This keeps it from doubling a stop already sent by a
                                // rendering-start message.
                                if (mVideoBuffering) {
                                    mVideoBuffering = false;
                                    if (mOnBufferingEventListener != null) {
                                        mOnBufferingEventListener.onBufferingStop(getHandle());
                                    }
                                }
                                break;
                            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                                // 开始渲染：若仍在缓冲则结束缓冲，并只通知一次首帧
                                if (mVideoBuffering) {
                                    PlayerLogger.i(TAG, "receive MEDIA_INFO_VIDEO_RENDERING_START onBufferingStop");
                                    mVideoBuffering = false;
                                    if (mOnBufferingEventListener != null) {
                                        mOnBufferingEventListener.onBufferingStop(getHandle());
                                    }
                                }

                                // mReceiveRenderMsg guards the first-frame notification. The 2001
                                // and 2012 infos are sent once per playback; release() clears the
                                // flag for the next source.
                                if (!mReceiveRenderMsg) {
                                    mReceiveRenderMsg = true;

                                    if (mOnInfoListener != null) {
                                        PlayerLogger.i(TAG, "live first start.");
                                        mOnInfoListener.onInfo(getHandle(), INFO_LIVE_PLAY_START, INFO_EXTRA_EMPTY);
                                        PlayerLogger.i(TAG, "device render first frame.");
                                        mOnInfoListener.onInfo(getHandle(), INFO_DEVICE_RENDER_FIRST_FRAME, INFO_EXTRA_EMPTY);
                                    }
                                }
                                break;
                            default:
                                // Any other info code passes through with MediaPlayer's own what
                                // and extra values.
                                if (mOnInfoListener != null) {
                                    mOnInfoListener.onInfo(getHandle(), what, extra);
                                }
                                break;
                        }
                        // Returning true marks every info as handled, including ones forwarded
                        // through the default branch.
                        return true;
                    }
                });

                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        PlayerLogger.w(TAG, "onError. what: " + what + " extra: " + extra);
                        // The wrapper state moves to ERROR before the listener runs. Most public
                        // calls then refuse to touch the player, and only release() leaves this
                        // state.
                        setPlayerState(STATE_ERROR);

                        if (mOnErrorListener != null) {
                            // By the Android contract, returning false here makes MediaPlayer also
                            // call OnCompletionListener. That is why onCompletion ignores calls
                            // arriving in the ERROR state.
                            return mOnErrorListener.onError(getHandle(), what, extra);
                        }
                        // With no listener, the error is not marked as handled.
                        return false;
                    }
                });

                mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        PlayerLogger.d(TAG, "onVideoSizeChanged. width: " + width + " height: " + height);
                        if (mOnVideoSizeChangedListener != null) {
                            // Width and height are forwarded unchanged from MediaPlayer.
                            mOnVideoSizeChangedListener.onVideoSizeChanged(getHandle(), width, height);
                        }
                    }
                });

                mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        PlayerLogger.d(TAG, "onBufferingUpdate. percent: " + percent);

                        if (mOnBufferingUpdateListener != null) {
                            // Clamp to 0..100 before forwarding, so listeners always receive a
                            // valid percentage.
                            if (percent < 0) {
                                // For example, -5 becomes 0 and 120 becomes 100.
                                percent = 0;
                            } else if (percent > 100) {
                                percent = 100;
                            }

                            // 准备过程中（mPreparing 为 true），不要通知100%
                            if (mPreparing && percent == 100) {
                                // Clamping runs first, so an over-range value such as 120 arriving
                                // during prepare is also suppressed here.
                                PlayerLogger.w(TAG, "onBufferingUpdate(100) invoked while in preparing state - ignoring");
                            } else {
                                mOnBufferingUpdateListener.onBufferingUpdate(getHandle(), percent);
                            }
                        }
                    }
                });
            }
        } finally {
            mMediaPlayerLock.unlock();
        }
    }

    /**
     * mediaPlayer 没有对应消息回调，进行消息模拟
     */
    private void startTimer() {
        // Calling this more than once is a no-op while a timer exists, since start() runs again
        // after every pause or seek-after-completion. Only release() clears the timer through
        // stopTimer().
        if (mTimer != null && mTimerTask != null) {
            return;
        }

        mHandlerLock.lock();
        try {
            // The handler is bound to the main looper, so simulated info and progress callbacks
            // reach listeners on the main thread even though they are produced on the Timer
            // thread.
            mHandler = new EventHandler(Looper.getMainLooper());
        } finally {
            mHandlerLock.unlock();
        }
        // A java.util.Timer runs its tasks on one background thread. release() ends it through
        // stopTimer.
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, not the main thread. isPlaying(), getDuration() and
                // getCurrentPosition() take mMediaPlayerLock themselves, so the task holds no lock
                // across these calls.
                if (mHandler != null && isPlaying()) {
                    int duration = getDuration();
                    int position = getCurrentPosition();
                    // duration 和 position 需要有效值
                    if (duration > 0 && position >= 0) {
                        // This does nothing on SDK 17 and above, so on those versions each tick
                        // only posts progress.
                        simulateMediaPlayerMsg(duration, position);

                        // For example, a duration of 60000 and a position of 15000 post arg1 60000
                        // and arg2 15000. While the duration is still 0, no tick posts anything.
                        if (mOnProgressChangeListener != null) {
                            mHandlerLock.lock();
                            try {
                                if (mHandler != null) {
                                    mHandler.obtainMessage(MSG_PROGRESS_CHANGE, duration, position).sendToTarget();
                                }
                            } finally {
                                mHandlerLock.unlock();
                            }
                        }
                    }
                }
            }
        };

        // The first run happens immediately, then once per second. Progress callbacks therefore
        // arrive at most once per second while playing.
        mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);
    }

    /**
     * 停止计时，在 release 中调用
     */
    private void stopTimer() {
        // Timer.cancel lets a task that is already running finish, and no further runs start. Both
        // fields become null afterwards.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * 模拟回调使用的Handler
     */
    private class EventHandler extends Handler {
        @SuppressWarnings("SameParameterValue")
        public EventHandler(Looper looper) {
            super(looper);
        }

        /**
         * Handles three messages on the main looper: the simulated rendering start, which mirrors
         * the real info's buffering-stop and first-frame reporting; the position poll; and
         * progress forwarding.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START:
                    PlayerLogger.i(TAG, "receive MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START.");

                    // 如果仍在缓冲, 则直接回调完成缓冲
                    if (mVideoBuffering) {
                        PlayerLogger.i(TAG, "receive MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START onBufferingStop");
                        mVideoBuffering = false;
                        if (mOnBufferingEventListener != null) {
                            mOnBufferingEventListener.onBufferingStop(getHandle());
                        }
                    }

                    // mReceiveRenderMsg is shared with the real rendering-start info. Whichever
                    // arrives first sends the two first-frame infos, and the other then sends
                    // nothing.
                    if (!mReceiveRenderMsg) {
                        mReceiveRenderMsg = true;

                        if (mOnInfoListener != null) {
                            PlayerLogger.i(TAG, "[simulate] live first start.");
                            mOnInfoListener.onInfo(getHandle(), INFO_LIVE_PLAY_START, INFO_EXTRA_EMPTY);
                            PlayerLogger.i(TAG, "[simulate] device render first frame.");
                            mOnInfoListener.onInfo(getHandle(), INFO_DEVICE_RENDER_FIRST_FRAME, INFO_EXTRA_EMPTY);
                        }
                    }
                    break;
                case MSG_QUERY_PLAYING_POSITION:
                    PlayerLogger.i(TAG, "query playing position.(for notify MEDIA_INFO_VIDEO_RENDERING_START)");
                    // mNotifyVideoRenderingMsg is shared with simulateMediaPlayerMsg. Whichever
                    // path notices playback first sets it, and the other path then stops.
                    if (mNotifyVideoRenderingMsg) {
                        // 已通知 MEDIA_INFO_VIDEO_RENDERING_START
                        break;
                    }

                    // 需要检查播放状态
                    if (isPlaying()) {
                        int duration = getDuration();
                        int position = getCurrentPosition();
                        // This requires position > 0, stricter than the timer's >= 0. A player
                        // sitting at 0 keeps re-polling every 200 ms until it advances.
                        if (duration > 0 && position > 0) {
                            // Set before posting, so a timer tick that arrives in the meantime
                            // does not queue a second simulated start.
                            mNotifyVideoRenderingMsg = true;
                            mHandlerLock.lock();
                            try {
                                if (mHandler != null) {
                                    PlayerLogger.i(TAG, "duration: " + duration + " position: " + position);
                                    mHandler.sendEmptyMessage(MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START);
                                }
                            } finally {
                                mHandlerLock.unlock();
                            }
                        } else {
                            // 延迟再次检测
                            mHandlerLock.lock();
                            try {
                                if (mHandler != null) {
                                    mHandler.sendEmptyMessageDelayed(MSG_QUERY_PLAYING_POSITION, CONSTANT_MSG_QUERY_PLAYING_POSITION_DELAY);
                                }
                            } finally {
                                mHandlerLock.unlock();
                            }
                        }
                    } else {
                        // 停止位置检测
                        mHandlerLock.lock();
                        try {
                            if (mHandler != null) {
                                // Polling ends here while mQueryPlayingPosition stays true, so it
                                // is not restarted. The render start then waits for a timer tick
                                // that sees a position above 0.
                                mHandler.removeMessages(MSG_QUERY_PLAYING_POSITION);
                            }
                        } finally {
                            mHandlerLock.unlock();
                        }
                    }
                    break;
                case MSG_PROGRESS_CHANGE:
                    // 模拟进度回调
                    PlayerLogger.d(TAG, "onProgressChange. state: " + mPlayerStateStr + " duration : " + msg.arg1 + " position : " + msg.arg2);
                    if (mOnProgressChangeListener != null) {
                        // arg1 is the duration and arg2 the position, in the order the timer
                        // packed them.
                        mOnProgressChangeListener.onProgressChange(getHandle(), msg.arg1, msg.arg2);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 针对低于 android 4.2 没有渲染开始通知消息 MEDIA_INFO_VIDEO_RENDERING_START 进行模拟
     */
    private void simulateMediaPlayerMsg(int duration, int position) {
        // 低于 Build.VERSION_CODES.JELLY_BEAN_MR1 尝试检测渲染
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Example on an old SDK: the first tick at position 0 starts the 200 ms poll. A later
            // tick at 1000 ms, or the poll itself, queues the simulated start, whichever comes
            // first.
            if (position > 0) {
                // 已有播放进度，通知渲染开始
                if (!mNotifyVideoRenderingMsg) {
                    mNotifyVideoRenderingMsg = true;
                    // With no info listener the flag is still set but nothing is posted, so this
                    // path sends no simulated buffering stop either.
                    if (mOnInfoListener != null) {
                        mHandlerLock.lock();
                        try {
                            if (mHandler != null) {
                                PlayerLogger.i(TAG, "query video rending status start. position: " + position);
                                mHandler.obtainMessage(MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START).sendToTarget();
                            }
                        } finally {
                            mHandlerLock.unlock();
                        }
                    }
                }
            } else {
                // 根据 position 检测
                if (!mNotifyVideoRenderingMsg && !mQueryPlayingPosition) {
                    mQueryPlayingPosition = true;
                    // 开启进度检测，待进度变化之后再通知渲染开始
                    mHandlerLock.lock();
                    try {
                        if (mHandler != null) {
                            PlayerLogger.i(TAG, "query playing position start.");
                            mHandler.sendEmptyMessageDelayed(MSG_QUERY_PLAYING_POSITION, CONSTANT_MSG_QUERY_PLAYING_POSITION_DELAY);
                        }
                    } finally {
                        mHandlerLock.unlock();
                    }
                }
            }
        }
    }

    // 获取/设置播放状态
    private synchronized int getPlayerState() {
        return mPlayerState;
    }

    /**
     * Both fields change together under this object's monitor. Other methods read mPlayerStateStr
     * without the monitor, and only for log text.
     */
    private synchronized void setPlayerState(@MediaPlayerState int playerState) {
        mPlayerState = playerState;
        mPlayerStateStr = getPlayerStateStr(playerState);
        PlayerLogger.i(TAG, "setPlayerState: " + mPlayerStateStr);
    }

    /**
     * Out-of-range states give an empty name instead of throwing.
     */
    private String getPlayerStateStr(@MediaPlayerState int playerState) {
        if (playerState >= 0 && playerState < PLAYER_STATES.length) {
            return PLAYER_STATES[playerState];
        } else {
            return "";
        }
    }

    /**
     * A source-only marker on the state field and its parameters; it adds no runtime check.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface MediaPlayerState {

    }

    private String playTypeStr(int playType) {
        // Any value other than 1 is logged as LIVE. Only the name for logging is affected.
        String ptStr = "LIVE";
        if (PLAYTYPE_VOD == playType) {
            ptStr = "VOD";
        }
        return ptStr;
    }
}
