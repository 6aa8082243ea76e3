/*
 * Adapts the Android system MediaPlayer to the IQHVCPlayerAdvanced interface, supporting only
 * on-demand playback from a single URL and answering unsupported features with a warning, an error
 * value or an IllegalStateException. A private state machine mirrors the MediaPlayer lifecycle,
 * and every public control call checks it first, then either calls through or logs and returns.
 * The calls must come in order: setDataSource, prepareAsync, then start, pause, seekTo or stop,
 * and release last. prepareAsync installs the MediaPlayer callbacks, which update the state and
 * forward events to the stored listeners. start launches a one-second Timer whose task posts
 * progress to a main-looper EventHandler; on API levels below 17 the task also synthesizes the
 * first-frame render event.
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
import com.qihoo.videocloud.view.QHVCTextureView;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Not thread-confined: state reads and writes, release and the timer task all synchronize on this
 * instance, while MediaPlayer callbacks and EventHandler messages arrive on looper threads.
 */
final class MediaPlayerWrapper implements IQHVCPlayerAdvanced {
    private static final String TAG = "MediaPlayerWrapper";
    private MediaPlayer mMediaPlayer;
    /**
     * True from a successful prepareAsync until onPrepared; the buffering callback uses it to
     * suppress a premature 100 percent report.
     */
    private boolean mPreparing = false;
    /**
     * Source-only marker for ints holding one of the STATE_ constants below; nothing checks the
     * range at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface MediaPlayerState {
    }

    /**
     * Each STATE_ value is also the index of its name in PLAYER_STATES, so the two must stay in
     * the same order.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_PREPARED = 3;
    private static final int STATE_STARTED = 4;
    private static final int STATE_PAUSED = 5;
    private static final int STATE_STOPPED = 6;
    private static final int STATE_PLAYBACK_COMPLETED = 7;
    private static final int STATE_END = 8;
    private static final int STATE_ERROR = 9;
    private static final String[] PLAYER_STATES = {"IDLE", "INITIALIZED", "PREPARING",
            "PREPARED", "STARTED", "PAUSED", "STOPPED", "PLAYBACK_COMPLETED", "END", "ERROR"};
    /**
     * mPlayerStateStr is kept in step with mPlayerState by setPlayerState and is only used in log
     * messages.
     */
    private int mPlayerState = STATE_IDLE;
    private String mPlayerStateStr = PLAYER_STATES[STATE_IDLE];
    private boolean mMute = false;
    /**
     * The requested volume, kept apart from mMute so that unmuting can restore it.
     */
    private float mVolume = 1.0f;
    /**
     * Zero means the id has not been computed yet; getPlayerId fills it lazily and release resets
     * it.
     */
    private int mPlayerId = 0;
    /**
     * Start position in milliseconds taken from the "position" option and applied in onPrepared
     * when above zero.
     */
    private int mSeekToInitValue = 0;
    private boolean mPlayedAtLeastOnce = false;
    private int mRenderMode = 0;
    /**
     * The SurfaceTexture that mSurface was built from; setSurface compares against it to decide
     * whether mSurface can be reused.
     */
    private SurfaceTexture mSurfaceTextCache = null;
    private Surface mSurface = null;

    protected MediaPlayerWrapper() {
        PlayerLogger.i(TAG, "MediaPlayerWrapper construction");
        // The MediaPlayer is created eagerly, so the wrapper starts in STATE_IDLE with a live
        // player until release sets it to null.
        mMediaPlayer = new MediaPlayer();
    }

    /**
     * Validates the request, reads the options map, and hands sn to MediaPlayer.setDataSource as
     * the URL or path, moving IDLE to INITIALIZED; channelId and sign are not used.
     */
    @Override
    public void setDataSource(int playType, @NonNull final String sn, @NonNull String channelId,
                              @NonNull String sign, @Nullable Map<String, Object> options)
            throws IOException, IllegalArgumentException, IllegalStateException {
        PlayerLogger.i(TAG, "setDataSource sn=" + sn + " playType=" + playTypeStr(playType));
        // Only playType 1 is accepted; playTypeStr labels it "VOD" and every other value "LIVE".
        if (playType != 1) {
            throw new IllegalArgumentException("playType != IQHVCPlayerAdvanced.PLAYTYPE_VOD");
        }
        if (TextUtils.isEmpty(sn)) {
            throw new IllegalArgumentException("sn is empty!!!");
        }

        if (mMediaPlayer == null) {
            throw new IllegalStateException("mMediaPlayer == null");
        }

        // option
        if (options != null && !options.isEmpty()) {
            PlayerLogger.i(TAG, options.toString());
            Object obj = options.get("position");
            // Only an Integer is taken; a Long or String "position" is silently ignored.
            if (obj != null && obj instanceof Integer) {
                if (playType == 1) {
                    mSeekToInitValue = (int) obj;
                } else {
                    PlayerLogger.e(TAG, "set data source. option position invalid!");
                }
            }
            obj = options.get("positionAccurate");
            if (obj != null && obj instanceof Boolean) {
                PlayerLogger.w(TAG, "seekTo accurate not support!");
            }
            obj = options.get("scheduleUrl");
            if (obj != null && obj instanceof String) {
                PlayerLogger.w(TAG, "schedule not support!");
            }
            obj = options.get("renderMode");
            if (obj != null && obj instanceof Integer) {
                int tmp = (int) obj;
                // Values outside 0..2 leave the previous render mode in place; for example 3 keeps
                // mode 0 after a fresh release.
                if (tmp >= 0 && tmp <= 2) {
                    mRenderMode = tmp;
                }
            }
            obj = options.get("playMode");
            if (obj != null && obj instanceof Integer) {
                PlayerLogger.w(TAG, "play mode not support!");
            }
            obj = options.get("mute");
            if (obj != null && obj instanceof Boolean) {
                // Only stored here; onPrepared applies it to the player through setMute.
                mMute = (boolean) obj;
            }
            obj = options.get("streamType");
            if (obj != null && obj instanceof String) {
                PlayerLogger.w(TAG, "stream type not support!");
            }
            obj = options.get("previewDuration");
            if (obj != null && obj instanceof Integer) {
                PlayerLogger.w(TAG, "preview duration not support!");
            }
            obj = options.get("decodeMode");
            if (obj != null && obj instanceof Integer) {
                PlayerLogger.w(TAG, "decode mode not support!");
            }
        }

        final int state = getPlayerState();
        try {
            // Calling again after the first source is set does not throw; it logs and keeps the
            // existing source, since MediaPlayer accepts a source only in the idle state.
            if (mMediaPlayer != null && state == STATE_IDLE) {
                mMediaPlayer.setDataSource(sn);
                setPlayerState(STATE_INITIALIZED);
            } else {
                PlayerLogger.w(TAG, "do not setDataSource. state: " + mPlayerStateStr);
            }
        } catch (IllegalStateException e) {
            PlayerLogger.w(TAG, e != null ? e.getMessage() : "");
            throw e;
        }
    }

    /**
     * rids must match sources in length but is otherwise not read; only sources[defaultIndex] is
     * played.
     */
    @Override
    public void setDataSource(int playType, @NonNull String[] rids, @NonNull String[] sources,
                              int defaultIndex, @NonNull String channelId, @NonNull String sign,
                              @Nullable Map<String, Object> options)
            throws IOException, IllegalArgumentException, IllegalStateException {

        if (rids == null || sources == null) {
            throw new IllegalArgumentException("rid or sn is null");
        }
        if (rids.length != sources.length) {
            throw new IllegalArgumentException("rid.length != sn.length");
        }
        // Example: with three sources, indexes 0 to 2 pass and 3 or -1 throws before any player
        // call.
        if (defaultIndex < 0 || defaultIndex >= sources.length) {
            throw new IllegalArgumentException("defaultIndex < 0 || defaultIndex >= sources.length");
        }

        setDataSource(playType, sources[defaultIndex], channelId, sign, options);
    }

    @Override
    public boolean snapshot(String path) {
        PlayerLogger.w(TAG, "snapshot not support.");
        return false;
    }

    @Override
    public int getDecoderMode() {
        PlayerLogger.w(TAG, "getDecoderMode");
        // Fixed value returned whatever the player is doing.
        return 11;
    }

    @Override
    public void disableRender(boolean isRender) throws IllegalStateException {
        PlayerLogger.w(TAG, "disableRender not support. " + isRender);
        throw new IllegalStateException("disableRender not support. " + isRender);
    }

    /**
     * MediaPlayer.seekTo(int) has no accurate mode, so the flag is logged and dropped.
     */
    @Override
    public void seekTo(int millis, boolean accurate) throws IllegalStateException {
        PlayerLogger.w(TAG, "seekTo(not support accurate). " + millis + " " + accurate);
        seekTo(millis);
    }

    @Override
    public void setPlayBackRate(float rate) throws IllegalStateException {
        PlayerLogger.w(TAG, "setPlayBackRate not support.");
        throw new IllegalStateException("setPlayBackRate not support. " + rate);
    }

    /**
     * The reason is only logged.
     */
    @Override
    public void stop(int reason) throws IllegalStateException {
        PlayerLogger.d(TAG, "stop. " + reason);
        final int state = getPlayerState();
        // Stopping is attempted only from PREPARED, STARTED, PAUSED, STOPPED or
        // PLAYBACK_COMPLETED; other states log and return without an exception.
        if (mMediaPlayer != null && state != STATE_IDLE && state != STATE_INITIALIZED
                && state != STATE_PREPARING && state != STATE_ERROR) {
            try {
                mMediaPlayer.stop();
                setPlayerState(STATE_STOPPED);
            } catch (IllegalStateException e) {
                PlayerLogger.w(TAG, e != null ? e.getMessage() : "");
                throw e;
            }
        } else {
            PlayerLogger.w(TAG, "do not stop. state: " + mPlayerStateStr);
        }
    }

    @Override
    public int addToGroup(int group) {
        PlayerLogger.w(TAG, "addToGroup not support.");
        return -1;
    }

    @Override
    public void setDisplay(ILiveCloudDisplay display) {
        PlayerLogger.d(TAG, "setDisplay.");
        if (display != null && display instanceof QHVCTextureView) {
            QHVCTextureView textureView = (QHVCTextureView) display;
            if (textureView.isAvailable()) {
                setSurface("setDisplay", textureView.getSurfaceTexture());
            } else {
                PlayerLogger.w(TAG, "textureView not isAvailable.");
            }
        } else {
            PlayerLogger.w(TAG, "display: " + (display == null ? "" : display.toString()));
        }
    }

    @Override
    public void setDataSource(int playType, @NonNull String url,
                              @NonNull String channelId) throws IOException, IllegalArgumentException, IllegalStateException {
        setDataSource(playType, url, channelId, null, null);
    }

    /**
     * The listener is stored, but nothing shown in this class calls it.
     */
    @Override
    public void setOnPlayerNetStatsListener(OnPlayerNetStatsListener listener) {
        PlayerLogger.w(TAG, "setOnPlayerNetStatsListener not support.");
        mOnPlayerNetStatsListener = listener;
    }

    @Override
    public void setDataSource(int playType, @NonNull String url,
                              @NonNull String channelId, @Nullable Map<String, Object> options)
            throws IOException, IllegalArgumentException, IllegalStateException {
        setDataSource(playType, url, channelId, null, options);
    }

    @Override
    public void setOnAudioPCMListener(OnAudioPCMListener listener) {
        PlayerLogger.w(TAG, "setOnAudioPCMListener not support.");
        mOnAudioPCMListener = listener;
    }

    /**
     * Starts asynchronous preparation, reachable only from INITIALIZED or STOPPED, and then
     * registers the MediaPlayer callbacks.
     */
    @Override
    public void prepareAsync() throws IllegalStateException {
        PlayerLogger.d(TAG, "prepareAsync.");
        final int state = getPlayerState();
        // The list excludes every state except INITIALIZED, STOPPED and END; END is blocked in
        // practice because release also nulls mMediaPlayer.
        if (mMediaPlayer != null && state != STATE_IDLE && state != STATE_PREPARING
                && state != STATE_PREPARED && state != STATE_STARTED
                && state != STATE_PAUSED && state != STATE_PLAYBACK_COMPLETED
                && state != STATE_ERROR) {
            try {
                mMediaPlayer.prepareAsync();
                setPlayerState(STATE_PREPARING);
                mPreparing = true;
            } catch (IllegalStateException e) {
                PlayerLogger.w(TAG, e != null ? e.getMessage() : "");
                throw e;
            }

            // Listeners are installed again on every successful prepareAsync, replacing the
            // previous anonymous instances on the same MediaPlayer.
            initListener();
        } else {
            PlayerLogger.w(TAG, "do not prepareAsync. state: " + mPlayerStateStr);
        }
    }

    @Override
    public void start() throws IllegalStateException {
        PlayerLogger.d(TAG, "start.");
        final int state = getPlayerState();
        // Allowed from PREPARED, STARTED, PAUSED and PLAYBACK_COMPLETED; calling start before
        // onPrepared logs and does nothing.
        if (mMediaPlayer != null && state != STATE_IDLE && state != STATE_INITIALIZED
                && state != STATE_PREPARING && state != STATE_STOPPED && state != STATE_ERROR) {
            try {
                mMediaPlayer.start();
                setPlayerState(STATE_STARTED);
                // Recorded so that isPaused reports a pause only after playback has actually
                // begun.
                mPlayedAtLeastOnce = true;
                // startTimer returns at once when a timer already exists, so repeated start calls
                // after a pause share one timer.
                startTimer();
            } catch (IllegalStateException e) {
                PlayerLogger.w(TAG, e != null ? e.getMessage() : "");
                throw e;
            }
        } else {
            PlayerLogger.w(TAG, "do not start. state: " + mPlayerStateStr);
        }
    }

    @Override
    public boolean isPlaying() {
        final int state = getPlayerState();
        // MediaPlayer.isPlaying is skipped while preparing or in error, and any
        // IllegalStateException becomes false, so this never throws.
        if (mMediaPlayer != null && state != STATE_PREPARING && state != STATE_ERROR) {
            try {
                return mMediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                PlayerLogger.w(TAG, e.getMessage());
                return false;
            }
        } else {
            PlayerLogger.w(TAG, "do not isPlaying. state: " + mPlayerStateStr);
            return false;
        }
    }

    @Override
    public void pause() throws IllegalStateException {
        PlayerLogger.d(TAG, "pause.");
        final int state = getPlayerState();
        if (mMediaPlayer != null && state != STATE_IDLE && state != STATE_INITIALIZED
                && state != STATE_PREPARING && state != STATE_PREPARED
                && state != STATE_STOPPED && state != STATE_ERROR) {
            try {
                mMediaPlayer.pause();
                setPlayerState(STATE_PAUSED);
            } catch (IllegalStateException e) {
                PlayerLogger.w(TAG, e != null ? e.getMessage() : "");
                throw e;
            }
        } else {
            PlayerLogger.w(TAG, "do not pause. state: " + mPlayerStateStr);
        }
    }

    /**
     * Reports paused only when playback has started at least once, is not playing now, and the
     * position is past 1 ms. Example: a prepared but never started player returns false, and so
     * does one whose getCurrentPosition failed and returned -1.
     */
    @Override
    public boolean isPaused() {
        PlayerLogger.d(TAG, "isPaused.");
        if (isPlaying() || getCurrentPosition() <= 1 || !mPlayedAtLeastOnce) {
            // 没开始播不提示暂停
            return false;
        }

        return true;
    }

    @Override
    public void seekTo(int millis) throws IllegalStateException {
        PlayerLogger.d(TAG, "seekTo. " + millis);
        final int state = getPlayerState();
        // Seeking needs PREPARED, STARTED, PAUSED or PLAYBACK_COMPLETED; onPrepared relies on this
        // to apply the initial position.
        if (mMediaPlayer != null && state != STATE_IDLE && state != STATE_INITIALIZED
                && state != STATE_PREPARING && state != STATE_STOPPED && state != STATE_ERROR) {
            try {
                PlayerLogger.d(TAG, "do seekTo.");
                mMediaPlayer.seekTo(millis);
                // Seeking after completion restarts playback: start moves the state from
                // PLAYBACK_COMPLETED to STARTED and keeps the timer running.
                if (getPlayerState() == STATE_PLAYBACK_COMPLETED) {
                    start();
                }
            } catch (IllegalStateException e) {
                PlayerLogger.w(TAG, e != null ? e.getMessage() : "");
                throw e;
            }
        } else {
            PlayerLogger.w(TAG, "do not seekTo. state: " + mPlayerStateStr);
        }
    }

    /**
     * Returns 0 when there is no player, or while preparing or in error, and -1 when MediaPlayer
     * throws, so callers see -1 only for a failed query.
     */
    @Override
    public int getCurrentPosition() {
        int currentPosition = 0;
        final int state = getPlayerState();
        if (mMediaPlayer != null && state != STATE_PREPARING && state != STATE_ERROR) {
            try {
                currentPosition = mMediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                PlayerLogger.e(TAG, e.getMessage());
                return -1;
            }
        } else {
            PlayerLogger.w(TAG, "do not getCurrentPosition. state: " + mPlayerStateStr);
        }

        return currentPosition;
    }

    @Override
    public int startRecorder(String filePath, String fmt, RecordConfig config, OnRecordListener listener) {
        PlayerLogger.w(TAG, "startRecorder not support.");
        return -1;
    }

    @Override
    public int getDuration() {
        int duration = 0;
        final int state = getPlayerState();
        // The duration is read only once preparation has finished; before that, and in error, it
        // is reported as 0 without touching the player.
        if (mMediaPlayer != null && state != STATE_IDLE && state != STATE_INITIALIZED
                && state != STATE_PREPARING && state != STATE_ERROR) {
            duration = mMediaPlayer.getDuration();
        } else {
            PlayerLogger.w(TAG, "do not getDuration. state: " + mPlayerStateStr);
        }

        return duration;
    }

    @Override
    public void stop() throws IllegalStateException {
        stop(0);
    }

    @Override
    public int stopRecorder() {
        PlayerLogger.w(TAG, "stopRecorder not support.");
        return -1;
    }

    /**
     * Tears down in order: release the MediaPlayer, mark END, cancel the timer, then clear queued
     * handler messages, all under the instance lock the timer task also holds, so a running tick
     * cannot see a half-released player.
     */
    @Override
    public void release() {
        PlayerLogger.d(TAG, "release.");
        synchronized (this) {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            setPlayerState(STATE_END);
            stopTimer();
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
        }
        // These fields go back to their constructor values, mVideoBuffering included, so the first
        // render start after a new prepare again reports the end of buffering; the wrapper has no
        // MediaPlayer left, though, so control calls after this only log.
        mMute = false;
        mVolume = 1.0f;
        mPlayerId = 0;
        mSeekToInitValue = 0;
        mPlayedAtLeastOnce = false;
        mNotifyVideoRenderingMsg = false;
        mQueryPlayingPosition = false;
        mReceiveRenderMsg = false;
        mVideoBuffering = true;
        mRenderMode = 0;

        synchronized (this) {
            // The Surface built from the cached texture is owned here and released; the
            // SurfaceTexture itself belongs to the view and is only dropped.
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }

            mSurfaceTextCache = null;
        }
    }

    @Override
    public void setMute(boolean mute) throws IllegalStateException {
        PlayerLogger.d(TAG, "setMute. " + mute);
        final int state = getPlayerState();
        // Muting writes volume 0 to both channels, and unmuting writes back mVolume, so the set
        // volume survives a mute cycle.
        if (mMediaPlayer != null && state != STATE_PREPARING && state != STATE_ERROR) {
            mMute = mute;
            if (mute) {
                mMediaPlayer.setVolume(0, 0);
            } else {
                mMediaPlayer.setVolume(mVolume, mVolume);
            }
        } else {
            PlayerLogger.w(TAG, "do not setMute. state: " + mPlayerStateStr);
        }
    }

    @Override
    public void switchResolution(int index, QHVCSwitchResolutionListener listener) {
        PlayerLogger.w(TAG, "switchResolution not support.");
    }

    @Override
    public boolean isMute() {
        PlayerLogger.d(TAG, "isMute.");
        return mMute;
    }

    @Override
    public void setVolume(@FloatRange(from = 0.0, to = 1.0) float volume) throws IllegalStateException {
        PlayerLogger.d(TAG, "setVolume. " + volume);
        final int state = getPlayerState();
        // mVolume is updated even while muted, but the player keeps volume 0. Example: muted,
        // setVolume(0.5) leaves it silent, and a later setMute(false) applies 0.5.
        if (mMediaPlayer != null && state != STATE_ERROR) {
            mVolume = volume;
            mMediaPlayer.setVolume(mMute ? 0 : volume, mMute ? 0 : volume);
        } else {
            PlayerLogger.w(TAG, "do not setVolume. state: " + mPlayerStateStr);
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

    @Override
    public float getVolume() throws IllegalStateException {
        PlayerLogger.d(TAG, "getVolume. ");
        float volume = 0f;
        // Reports 0 once release has nulled the player, otherwise the last requested volume
        // whether or not muted.
        if (mMediaPlayer != null) {
            volume = mVolume;
        }
        return volume;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        PlayerLogger.d(TAG, "setScreenOnWhilePlaying. " + screenOn);
        if (mMediaPlayer != null) {
            mMediaPlayer.setScreenOnWhilePlaying(screenOn);
        }
    }

    @Override
    public int getPlayerId() {
        // Double-checked lazy init: the id is the MediaPlayer's hashCode, computed once under the
        // lock, and stays 0 after release.
        if (mMediaPlayer != null && mPlayerId == 0) {
            synchronized (this) {
                if (mMediaPlayer != null && mPlayerId == 0) {
                    mPlayerId = mMediaPlayer.hashCode();
                    PlayerLogger.d(TAG, "getPlayerId. " + mPlayerId);
                }
            }
        }

        return mPlayerId;
    }

    @Override
    public Map<String, Object> getMediaInformation() {
        PlayerLogger.w(TAG, "getMediaInformation not support.");
        // TODO 暂无接口
        return null;
    }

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

    /**
     * A new Surface is built only when the texture differs from the cached one, and the old
     * Surface is released first. Example: passing the same texture twice reuses one Surface. A
     * null texture detaches output but keeps the cached Surface.
     */
    @Override
    public void setSurface(String from, SurfaceTexture texture) {
        PlayerLogger.d(TAG, "setSurface. " + from + " " + texture);
        if (mMediaPlayer != null) {
            if (texture != null) {
                if (texture != mSurfaceTextCache) {
                    mSurfaceTextCache = texture;
                    if (mSurface != null) {
                        mSurface.release();
                        mSurface = null;
                    }
                }
                if (mSurface == null) {
                    mSurface = new Surface(texture);
                }
                mMediaPlayer.setSurface(mSurface);
            } else {
                mMediaPlayer.setSurface(null);
            }
        }
    }

    @Override
    public int setSurfaceViewport(int x, int y, int width, int height) {
        PlayerLogger.w(TAG, "setSurfaceViewport not support. " + x + " " + y + " " + width + " " + height);
        return -1;
    }

    @Override
    public int getRenderMode() {
        return mRenderMode;
    }

    @Override
    public boolean isSystemMediaPlayer() {
        // Always true, marking this implementation as the system MediaPlayer path.
        return true;
    }

    @Override
    public int getPropertyRotate() {
        return 0;
    }

    /**
     * Connects each MediaPlayer callback to the wrapper's state machine and to the matching stored
     * listener; it is called only from prepareAsync, so no events are forwarded before the first
     * prepare.
     */
    private void initListener() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    PlayerLogger.d(TAG, "onPrepared");
                    // Order matters: the state must be PREPARED before seekTo and setMute, because
                    // both reject PREPARING, and the caller's listener is told last, so it sees
                    // the start position and mute already applied.
                    setPlayerState(STATE_PREPARED);
                    mPreparing = false;
                    if (mSeekToInitValue > 0) {
                        seekTo(mSeekToInitValue);
                    }
                    if (mMute) {
                        setMute(mMute);
                    }

                    if (mOnPreparedListener != null) {
                        mOnPreparedListener.onPrepared();
                    }
                }
            });

            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    PlayerLogger.d(TAG, "onSeekComplete");
                    if (mOnSeekCompleteListener != null) {
                        mOnSeekCompleteListener.onSeekComplete(getPlayerId());
                    }
                }
            });

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    PlayerLogger.d(TAG, "onCompletion");
                    // Android calls OnCompletionListener after an unhandled error (onError
                    // returned false); the ERROR check keeps that from being reported as a normal
                    // completion.
                    if (getPlayerState() != STATE_ERROR) {
                        setPlayerState(STATE_PLAYBACK_COMPLETED);
                        if (mOnCompletionListener != null) {
                            mOnCompletionListener.onCompletion(getPlayerId());
                        }
                    } else {
                        PlayerLogger.w(TAG, "in error state receive complete msg, do nothing.");
                    }
                }
            });

            mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    PlayerLogger.d(TAG, "onInfo. what: " + what + " extra: " + extra);
                    switch (what) {
                        // The real first-frame event: it ends any buffering phase once and reports
                        // the first render exactly once per prepare, guarded by mReceiveRenderMsg,
                        // which the synthesized message for old API levels shares.
                        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            if (mVideoBuffering) {
                                PlayerLogger.i(TAG, "receive MEDIA_INFO_VIDEO_RENDERING_START onBufferingStop");
                                mVideoBuffering = false;
                                // 加入缓冲阶段loading layer消失
                                if (mOnBufferingEventListener != null) {
                                    mOnBufferingEventListener.onBufferingStop(getPlayerId());
                                }
                            }
                            if (!mReceiveRenderMsg) {
                                mReceiveRenderMsg = true;
                                if (mOnInfoListener != null) {
                                    PlayerLogger.i(TAG, "live first start.");
                                    // The two codes sent here are the same pair the simulated path
                                    // sends, so listeners see one first-frame notification
                                    // whichever path fires first.
                                    mOnInfoListener.onInfo(getPlayerId(), 2001, 20001);
                                    PlayerLogger.i(TAG, "device render first frame.");
                                    mOnInfoListener.onInfo(getPlayerId(), 2012, 20001);
                                }
                            }
                            break;
                        // mVideoBuffering makes start and stop events pair up, so a duplicate
                        // BUFFERING_END, or one with no START before it, produces no extra
                        // onBufferingStop.
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            mVideoBuffering = true;
                            if (mOnBufferingEventListener != null) {
                                mOnBufferingEventListener.onBufferingStart(getPlayerId());
                            }
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            if (mVideoBuffering) {
                                mVideoBuffering = false;
                                // 加入缓冲阶段loading layer消失
                                if (mOnBufferingEventListener != null) {
                                    mOnBufferingEventListener.onBufferingStop(getPlayerId());
                                }
                            }
                            break;
                        // Any other info code is passed through unchanged with its extra value.
                        default:
                            if (mOnInfoListener != null) {
                                mOnInfoListener.onInfo(getPlayerId(), what, extra);
                            }
                            break;
                    }
                    // Returning true marks every info event as handled.
                    return true;
                }
            });

            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    PlayerLogger.w(TAG, "onError. what: " + what + " extra: " + extra);
                    // The state becomes ERROR before the listener runs, so control calls made
                    // inside the callback already see the error state.
                    setPlayerState(STATE_ERROR);
                    if (mOnErrorListener != null) {
                        // The caller's return value decides whether MediaPlayer treats the error
                        // as handled; with no listener, false lets Android go on to the completion
                        // callback, which the ERROR check then ignores.
                        return mOnErrorListener.onError(getPlayerId(), what, extra);
                    }
                    return false;
                }
            });

            mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    PlayerLogger.d(TAG, "onVideoSizeChanged. width: " + width + " height: " + height);
                    if (mOnVideoSizeChangedListener != null) {
                        mOnVideoSizeChangedListener.onVideoSizeChanged(getPlayerId(), width, height);
                    }
                }
            });

            mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    PlayerLogger.d(TAG, "onBufferingUpdate. percent: " + percent);
                    if (mOnBufferingUpdateListener != null) {
                        // Percent is clamped to 0..100. Example: 120 becomes 100, and is then
                        // dropped if preparation is still running, because a full buffer reported
                        // during prepare is ignored.
                        if (percent < 0) {
                            percent = 0;
                        } else if (percent > 100) {
                            percent = 100;
                        }

                        if (mPreparing && (percent == 100)) {
                            PlayerLogger.w(TAG, "onBufferingUpdate(100) invoked while in preparing state - ignoring");
                        } else {
                            mOnBufferingUpdateListener.onBufferingUpdate(getPlayerId(), percent);
                        }
                    }
                }
            });
        }
    }

    // progress change timer
    private Timer mTimer;
    private TimerTask mTimerTask;
    private static final int MSG_PROGRESS_CHANGE = 1002;
    /**
     * Creates the main-looper handler and a Timer that fires immediately and then every 1000 ms;
     * the early return keeps one timer per player until release calls stopTimer.
     */
    private void startTimer() {
        if (mTimer != null && mTimerTask != null) {
            return;
        }
        mHandler = new EventHandler(Looper.getMainLooper());
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread and holds the same lock as release, so mHandler and
                // mMediaPlayer cannot be nulled during a tick.
                synchronized (MediaPlayerWrapper.this) {
                    if (mHandler != null && mMediaPlayer != null && isPlaying()) {
                        int duration = getDuration();
                        int position = getCurrentPosition();
                        // Ticks with an unknown duration or a failed position query send nothing;
                        // progress and render simulation happen only while really playing with a
                        // positive duration.
                        if (duration > 0 && position >= 0) {
                            simulateMediaPlayerMsg(duration, position);
                            // 进度信息
                            if (mOnProgressChangeListener != null) {
                                // Duration travels in arg1 and position in arg2, so the listener
                                // is called on the main thread, not the Timer thread.
                                mHandler.obtainMessage(MSG_PROGRESS_CHANGE, duration, position).sendToTarget();
                            }
                        }
                    }
                }
            }
        };
        mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);
    }

    /**
     * Cancels both the Timer and the task and nulls them, so a later start can create a fresh
     * pair.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    private EventHandler mHandler;
    /**
     * Set once the position polling loop has been started, so later timer ticks do not queue more
     * query messages.
     */
    private boolean mQueryPlayingPosition = false;
    /**
     * Poll interval in milliseconds for the position query on old API levels.
     */
    private static final int CONSTANT_MSG_QUERY_PLAYING_POSITION_DELAY = 200;
    private boolean mNotifyVideoRenderingMsg = false; // 是否已经回过MEDIA_INFO_VIDEO_RENDERING_START消息了
    private volatile boolean mReceiveRenderMsg = false; // 是否是第一次收到MEDIA_INFO_VIDEO_RENDERING_START
    /**
     * Starts true so that the first render-start event, real or simulated, reports onBufferingStop
     * even without a prior BUFFERING_START.
     */
    private volatile boolean mVideoBuffering = true;
    private static final int MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START = 1000;
    private static final int MSG_QUERY_PLAYING_POSITION = 1001;
    /**
     * Runs on the main looper and carries three messages: the position poll and the synthesized
     * render start, which are used only below API 17, and the progress relay.
     */
    private class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_QUERY_PLAYING_POSITION:
                    PlayerLogger.i(TAG, "query playing position.(for notify MEDIA_INFO_VIDEO_RENDERING_START)");
                    // Polls every 200 ms until playback has a positive duration and position, then
                    // marks the render as notified and queues the synthesized render start; if
                    // playback has stopped, pending polls are cleared and the loop ends.
                    if (!mNotifyVideoRenderingMsg) {
                        if (isPlaying()) {
                            final int duration = getDuration();
                            final int position = getCurrentPosition();
                            if (duration <= 0 || position <= 0) {
                                if (mHandler != null) {
                                    mHandler.sendEmptyMessageDelayed(MSG_QUERY_PLAYING_POSITION,
                                            CONSTANT_MSG_QUERY_PLAYING_POSITION_DELAY);
                                }
                            } else {
                                mNotifyVideoRenderingMsg = true;
                                if (mHandler != null) {
                                    PlayerLogger.i(TAG, "duration: " + duration + " position: " + position);
                                    mHandler.sendEmptyMessage(MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START);
                                }
                            }
                        } else {
                            if (mHandler != null) {
                                mHandler.removeMessages(MSG_QUERY_PLAYING_POSITION);
                            }
                        }
                    }
                    break;
                // Mirrors the real MEDIA_INFO_VIDEO_RENDERING_START branch in the info callback,
                // sharing mVideoBuffering and mReceiveRenderMsg, so whichever arrives first is the
                // one that reports.
                case MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START:
                    PlayerLogger.i(TAG, "receive MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START.");
                    if (mVideoBuffering) {
                        PlayerLogger.i(TAG, "receive MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START onBufferingStop");
                        mVideoBuffering = false;
                        // 加入缓冲阶段loading layer消失
                        if (mOnBufferingEventListener != null) {
                            mOnBufferingEventListener.onBufferingStop(getPlayerId());
                        }
                    }
                    if (!mReceiveRenderMsg) {
                        mReceiveRenderMsg = true;
                        if (mOnInfoListener != null) {
                            PlayerLogger.i(TAG, "[simulate] live first start.");
                            mOnInfoListener.onInfo(getPlayerId(), 2001, 20001);
                            PlayerLogger.i(TAG, "[simulate] device render first frame.");
                            mOnInfoListener.onInfo(getPlayerId(), 2012, 20001);
                        }
                    }
                    break;
                case MSG_PROGRESS_CHANGE:
                    PlayerLogger.d(TAG, "onProgressChange. state: " + mPlayerStateStr
                            + " duration : " + msg.arg1 + " position : " + msg.arg2);
                    if (mOnProgressChangeListener != null) {
                        // arg1 and arg2 are passed through as duration and position, as packed by
                        // the timer task.
                        mOnProgressChangeListener.onProgressChange(getPlayerId(), msg.arg1, msg.arg2);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only below API 17, where MediaPlayer has no MEDIA_INFO_VIDEO_RENDERING_START, does this
     * synthesize it from progress. A positive position queues the synthetic event once; a zero
     * position starts the 200 ms polling loop once.
     */
    private void simulateMediaPlayerMsg(int duration, int position) {
        if (Build.VERSION.SDK_INT < 17) {
            // 构造onInfo MEDIA_INFO_VIDEO_RENDERING_START msg
            // 视频开始播放(渲染)后回调一次
            if (position > 0) {
                if (!mNotifyVideoRenderingMsg) {
                    // The flag is set even when no info listener is registered, so the event is
                    // not tried again on a later tick.
                    mNotifyVideoRenderingMsg = true;
                    if (mOnInfoListener != null) {
                        // 视频开始播放(渲染)后回调一次
                        PlayerLogger.i(TAG, "query video rending status start. position: " + position);
                        mHandler.obtainMessage(MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START).sendToTarget();
                    }
                }
            } else {
                if (!mNotifyVideoRenderingMsg && !mQueryPlayingPosition) {
                    mQueryPlayingPosition = true;
                    PlayerLogger.i(TAG, "query playing position start.");
                    mHandler.sendEmptyMessageDelayed(MSG_QUERY_PLAYING_POSITION,
                            CONSTANT_MSG_QUERY_PLAYING_POSITION_DELAY);
                }
            }
        }
    }

    // state operation
    private synchronized @MediaPlayerState int getPlayerState() {
        return mPlayerState;
    }

    /**
     * Updates the state and its log name together under the lock, so log messages never show a
     * name from another state.
     */
    private synchronized void setPlayerState(@MediaPlayerState int playerState) {
        mPlayerState = playerState;
        mPlayerStateStr = getPlayerStateStr(playerState);
        PlayerLogger.i(TAG, "setPlayerState: " + mPlayerStateStr);
    }

    private String getPlayerStateStr(@MediaPlayerState int playerState) {
        // Values outside the table, such as -1 or 10, give an empty name instead of throwing.
        return (playerState >= 0 && playerState < PLAYER_STATES.length) ? PLAYER_STATES[playerState] : "";
    }

    private String playTypeStr(int playType) {
        String ptStr = "LIVE";

        if (playType == 1) {
            ptStr = "VOD";
        }

        return ptStr;
    }

    /**
     * Caller-supplied listeners; each one is null until set and is checked for null before every
     * call.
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
}
