/*
 * Adapts the platform MediaPlayer to the IQHVCPlayerAdvanced interface for on-demand playback
 * only; live play types are rejected, and many advanced features just log that they are not
 * supported and return -1, false, 0 or null, or throw. Callers go through setDataSource, then
 * prepareAsync, then start, and finish with release. The wrapper keeps its own copy of the
 * MediaPlayer state machine in mPlayerState, and each operation checks it first, logging and
 * returning instead of calling the player in a state where it would fail. prepareAsync installs
 * MediaPlayer callbacks that update that state and forward events, with the player id, to the
 * interface listeners. The first start creates a one-second Timer that posts progress, and on old
 * platforms simulated first-frame events, to a main-looper EventHandler. mMediaPlayerLock guards
 * the player, mHandlerLock guards the handler, and the state fields are read and written under
 * this object's monitor.
 */
package com.qihoo.videocloud;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.FloatRange;
import android.support.annotation.IntDef;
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
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Package-private and final, so it is built and reached only through its interface inside this
 * package.
 */
final class MediaPlayerWrapper implements IQHVCPlayerAdvanced {

    private static final String TAG = "MediaPlayerWrapper";

    /**
     * Guards every call on mMediaPlayer and its replacement with null in release. It must be
     * reentrant because seekTo holds it while calling start, which locks it again.
     */
    private final ReentrantLock mMediaPlayerLock = new ReentrantLock();
    private MediaPlayer mMediaPlayer;
    /**
     * True from a successful prepareAsync until onPrepared, and read by the buffering-update
     * callback to drop a 100 percent report that arrives during preparation.
     */
    private boolean mPreparing = false;

    /**
     * These values mirror the MediaPlayer state machine and also index PLAYER_STATES, so their
     * order must match that array.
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
    /**
     * Source-retention annotation that lets lint flag ints other than these constants where a
     * MediaPlayerState is expected.
     */
    @IntDef({STATE_IDLE, STATE_INITIALIZED, STATE_PREPARING, STATE_PREPARED, STATE_STARTED, STATE_PAUSED, STATE_STOPPED,
            STATE_PLAYBACK_COMPLETED, STATE_END, STATE_ERROR})
    @Retention(RetentionPolicy.SOURCE)
    @interface MediaPlayerState {}
    /**
     * Log names indexed by state value. For example STATE_PAUSED is 5, and PLAYER_STATES[5] is
     * "PAUSED".
     */
    private static final String[] PLAYER_STATES = {"IDLE", "INITIALIZED", "PREPARING", "PREPARED", "STARTED", "PAUSED", "STOPPED", "PLAYBACK_COMPLETED", "END", "ERROR"};
    private @MediaPlayerState
    int mPlayerState = STATE_IDLE;
    /**
     * Cached name of the current state, used only in log messages and refreshed by setPlayerState.
     */
    private String mPlayerStateStr = PLAYER_STATES[mPlayerState];

    /**
     * Mute is kept apart from mVolume, so muting sets the player to zero while unmuting can
     * restore the last requested volume.
     */
    private boolean mMute = false;
    private float mVolume = 1.0f;
    /**
     * Zero means not computed yet. getPlayerId fills it lazily and release sets it back to 0.
     */
    private int mPlayerId = 0;
    /**
     * Start position in milliseconds taken from the "position" option. onPrepared seeks to it when
     * it is above zero.
     */
    private int mSeekToInitValue = 0;
    /**
     * Set by the first successful start. isPaused needs it so that a prepared player that never
     * played is not reported as paused.
     */
    private boolean mPlayedAtLeastOnce = false;

    /**
     * Accepts only 0 to 2 from the "renderMode" option and is only reported back by getRenderMode.
     */
    private int mRenderMode = 0;
    /**
     * The texture last wrapped in mSurface. Passing the same texture again reuses the Surface
     * instead of creating a new one.
     */
    private SurfaceTexture mSurfaceTextCache = null;
    private Surface mSurface = null;

    /**
     * Guards creation, posting to and clearing of mHandler, which the Timer thread, the main
     * looper and release all touch.
     */
    private final ReentrantLock mHandlerLock = new ReentrantLock();
    private EventHandler mHandler;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Makes sure simulateMediaPlayerMsg starts at most one MSG_QUERY_PLAYING_POSITION polling
     * chain.
     */
    private boolean mQueryPlayingPosition = false;
    /**
     * Interval between playing-position polls while waiting for the first frame on older
     * platforms.
     */
    private static final int CONSTANT_MSG_QUERY_PLAYING_POSITION_DELAY = 200; // ms
    /**
     * Set once a simulated first-frame event has been triggered, which stops further polling and
     * further simulation.
     */
    private boolean mNotifyVideoRenderingMsg = false;
    /**
     * Volatile because the main-looper callbacks set it while isPaused may read it from any
     * thread. Once true, the first-frame info pair is not sent again.
     */
    private volatile boolean mReceiveRenderMsg = false;
    /**
     * Starts true so that the first rendering event ends the initial buffering and reports
     * onBufferingStop even if no BUFFERING_START came first.
     */
    private volatile boolean mVideoBuffering = true;
    /**
     * Private message codes handled only by EventHandler. They are kept in a separate range from
     * the MediaPlayer info codes.
     */
    private static final int MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START = 1000;
    private static final int MSG_QUERY_PLAYING_POSITION = 1001;
    private static final int MSG_PROGRESS_CHANGE = 1002;

    private IQHVCPlayer.OnPreparedListener mOnPreparedListener;
    private IQHVCPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private IQHVCPlayer.OnErrorListener mOnErrorListener;
    private IQHVCPlayer.OnCompletionListener mOnCompletionListener;
    private IQHVCPlayer.OnInfoListener mOnInfoListener;
    private IQHVCPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private IQHVCPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private IQHVCPlayer.onProgressChangeListener mOnProgressChangeListener;
    private IQHVCPlayer.OnBufferingEventListener mOnBufferingEventListener;
    private IQHVCPlayerAdvanced.OnAudioPCMListener mOnAudioPCMListener;
    private IQHVCPlayerAdvanced.OnPlayerNetStatsListener mOnPlayerNetStatsListener;

    /**
     * Creates the MediaPlayer under the lock. The wrapper starts in STATE_IDLE and no other code
     * creates a player.
     */
    protected MediaPlayerWrapper() {
        mMediaPlayerLock.lock();
        try {
            PlayerLogger.i(TAG, "MediaPlayerWrapper construction");

            mMediaPlayer = new MediaPlayer();
        } finally {
            mMediaPlayerLock.unlock();
        }
    }

    /**
     * Validates the arguments, reads options into fields, then gives sn to
     * MediaPlayer.setDataSource as its path or URI and moves to INITIALIZED. channelId and sign
     * are not read here. If the state is not IDLE, for example on a second call, the call only
     * logs and returns without throwing.
     */
    @Override
    public void setDataSource(@PlayType int playType, @NonNull String sn, @NonNull String channelId, @NonNull String sign, @Nullable Map<String, Object> options) throws IOException, IllegalArgumentException, IllegalStateException {

        // step 1. 信息校验及参数设置

        PlayerLogger.i(TAG, "setDataSource sn=" + sn + " playType=" + playTypeStr(playType));

        // Only VOD is accepted, so a live type is rejected before any field or player state
        // changes.
        if (playType != IQHVCPlayerAdvanced.PLAYTYPE_VOD) {
            throw new IllegalArgumentException("playType != IQHVCPlayerAdvanced.PLAYTYPE_VOD");
        }

        if (TextUtils.isEmpty(sn)) {
            throw new IllegalArgumentException("sn is empty!!!");
        }

        // The lock is held only for this null check and is released before the options are read.
        mMediaPlayerLock.lock();
        try {
            if (mMediaPlayer == null) {
                throw new IllegalStateException("mMediaPlayer == null");
            }
        } finally {
            mMediaPlayerLock.unlock();
        }

        // Only "position", "renderMode" and "mute" change anything. The other keys are recognised
        // and logged as unsupported. A value of the wrong type, for example a Long "position", is
        // skipped without a log.
        if (options != null && !options.isEmpty()) {
            PlayerLogger.i(TAG, options.toString());

            Object obj;

            // options.get("position")
            obj = options.get("position");
            if (null != obj && obj instanceof Integer) {
                if (playType == IQHVCPlayerAdvanced.PLAYTYPE_VOD) {
                    // For example, a position of 5000 makes onPrepared call seekTo(5000) once the
                    // player is prepared.
                    mSeekToInitValue = (int) obj;
                } else {
                    // set position only on vod
                    PlayerLogger.e(TAG, "set data source. option position invalid!");
                }
            }

            // options.get("positionAccurate")
            obj = options.get("positionAccurate");
            if (null != obj && obj instanceof Boolean) {
                // not support
                PlayerLogger.w(TAG, "seekTo accurate not support!");
            }

            // options.get("scheduleUrl")
            obj = options.get("scheduleUrl");
            if (null != obj && obj instanceof String) {
                // not support
                PlayerLogger.w(TAG, "schedule not support!");
            }

            // options.get("renderMode")
            obj = options.get("renderMode");
            if (null != obj && obj instanceof Integer) {
                int tmp = (int) obj;
                // Values outside 0 to 2, such as 3 or -1, leave the previous render mode in place.
                if (tmp >= 0 && tmp <= 2) {
                    mRenderMode = tmp;
                }
            }

            // options.get("playMode")
            obj = options.get("playMode");
            if (null != obj && obj instanceof Integer) {
                // not support
                PlayerLogger.w(TAG, "play mode not support!");
            }

            // options.get("mute")
            obj = options.get("mute");
            if (null != obj && obj instanceof Boolean) {
                // Only stored here. onPrepared applies it through setMute once the player has been
                // prepared.
                mMute = (boolean) obj;
            }

            // options.get("streamType")
            obj = options.get("streamType");
            if (null != obj && obj instanceof String) {
                PlayerLogger.w(TAG, "stream type not support!");
            }

            // options.get("previewDuration")
            obj = options.get("previewDuration");
            if (null != obj && obj instanceof Integer) {
                PlayerLogger.w(TAG, "preview duration not support!");
            }

            // options.get("decodeMode")
            obj = options.get("decodeMode");
            if (null != obj && obj instanceof Integer) {
                PlayerLogger.w(TAG, "decode mode not support!");
            }
        }

        // step 2. setDataSource

        mMediaPlayerLock.lock();
        try {
            // The state is checked under the player lock, so release cannot null the player
            // between this check and setDataSource.
            int state = getPlayerState();
            if (null != mMediaPlayer && (state == STATE_IDLE)) {
                // An IOException from the platform is not caught, so it reaches the caller and the
                // state stays IDLE.
                mMediaPlayer.setDataSource(sn);

                setPlayerState(STATE_INITIALIZED);

                // Created once, on the first successful setDataSource. stop uses it to cancel
                // per-source network tasks.
                if (null == mNetHelper && null == mNetHelper) {
                    mNetHelper = new NetHelper();
                }
            } else {
                PlayerLogger.w(TAG, "do not setDataSource. state: " + mPlayerStateStr);
            }
        } catch (IllegalStateException e) {

            // The failure is logged and rethrown unchanged, and the finally block still releases
            // the lock.
            PlayerLogger.w(TAG, null != e ? e.getMessage() : "");

            throw e;
        } finally {
            mMediaPlayerLock.unlock();
        }
    }

    /**
     * All sources passed to the multi-source overload. stop cancels the network task of each of
     * them.
     */
    private String[] mSource;

    /**
     * Checks that rids and sources are both present and the same length, and that defaultIndex is
     * in range, then plays only sources[defaultIndex]. For example, with 3 sources and
     * defaultIndex 1 it plays sources[1]. rids is checked only for its length.
     */
    @Override
    public void setDataSource(@PlayType int playType, @NonNull String[] rids, @NonNull String[] sources, @ResolutionLevelIndex int defaultIndex, @NonNull String channelId, @NonNull String sign, @Nullable Map<String, Object> options) throws IOException, IllegalArgumentException, IllegalStateException {
        if (null == rids || null == sources) {
            throw new IllegalArgumentException("rid or sn is null");
        }

        if (rids.length != sources.length) {
            throw new IllegalArgumentException("rid.length != sn.length");
        }

        if (defaultIndex < 0 || defaultIndex >= sources.length) {
            throw new IllegalArgumentException("defaultIndex < 0 || defaultIndex >= sources.length");
        }

        // Stored before delegating, so the array stays recorded even if the delegated call throws.
        mSource = sources;

        setDataSource(playType, sources[defaultIndex], channelId, sign, options);
    }

    @Override
    public void setOnPlayerNetStatsListener(@Nullable IQHVCPlayerAdvanced.OnPlayerNetStatsListener l) {
        // The listener is stored, but this wrapper produces no network statistics.
        PlayerLogger.w(TAG, "setOnPlayerNetStatsListener not support.");

        mOnPlayerNetStatsListener = l;
    }

    @Override
    public void setOnAudioPCMListener(@Nullable IQHVCPlayerAdvanced.OnAudioPCMListener l) {
        // The listener is stored, but this wrapper delivers no PCM data.
        PlayerLogger.w(TAG, "setOnAudioPCMListener not support.");

        mOnAudioPCMListener = l;
    }

    @Override
    public void setOnAudioVolumeListener(@Nullable IQHVCPlayerAdvanced.OnAudioVolumeListener l, long milliSecond) throws IllegalArgumentException {
        // Only logs; the listener and interval are dropped.
        PlayerLogger.w(TAG, "setOnAudioVolumeListener not support.");
    }

    @Override
    public void setOnUserDefinedDataListener(IQHVCPlayerAdvanced.OnUserDefinedDataListener onUserDefinedDataListener) {
        PlayerLogger.w(TAG, "setOnUserDefinedDataListener not support.");
    }

    @Override
    public void setOnPacketListener(IQHVCPlayerAdvanced.OnPacketListener onPacketListener) {
        PlayerLogger.w(TAG, "setOnPacketListener not support.");
    }

    @Override
    public boolean snapshot(String imagePath) {
        // Nothing is written to imagePath, and the result is always false.
        PlayerLogger.w(TAG, "snapshot not support.");

        return false;
    }

    /**
     * Always false, and the listener is not called.
     */
    @Override
    public boolean snapshot(IQHVCPlayerAdvanced.QHVCSnapshotListener l) {
        return false;
    }

    /**
     * Wraps the texture in a Surface and hands it to the player. A new texture releases the old
     * Surface before building one, while the same texture reuses the cached Surface. A null
     * texture detaches video output but keeps the cached Surface. scene is used only in the log.
     */
    @Override
    public void setSurface(String scene, SurfaceTexture surfaceTexture) {
        PlayerLogger.d(TAG, "setSurface. " + scene + " " + surfaceTexture);

        mMediaPlayerLock.lock();
        try {
            if (null != mMediaPlayer) {
                if (surfaceTexture != null) {
                    if (surfaceTexture != mSurfaceTextCache) {
                        mSurfaceTextCache = surfaceTexture;

                        // The Surface made for the previous texture is released here so it is not
                        // left alive once it is replaced.
                        if (mSurface != null) {
                            mSurface.release();
                            mSurface = null;
                        }
                    }

                    // Built once per texture. Later calls with the same texture only hand the
                    // existing Surface to the player again.
                    if (mSurface == null) {
                        mSurface = new Surface(surfaceTexture);
                    }

                    mMediaPlayer.setSurface(mSurface);
                } else {
                    // explicitly erase display
                    mMediaPlayer.setSurface(null);
                }

            }
        } finally {
            mMediaPlayerLock.unlock();
        }
    }

    @Override
    public int setSurfaceViewport(int x, int y, int width, int height) {
        // Viewports are not supported; the arguments are only logged and -1 is returned.
        PlayerLogger.w(TAG, "setSurfaceViewport not support. " + x + " " + y + " " + width + " " + height);

        return -1;
    }

    @Override
    public int getDecoderMode() {
        PlayerLogger.w(TAG, "getDecoderMode");

        return 11;
    }

    @Override
    public int getRenderMode() {
        // Returns whatever the "renderMode" option left, or 0 after construction or release.
        return mRenderMode;
    }

    @Override
    public boolean isSystemMediaPlayer() {
        // Always true, letting callers tell this platform-player backend apart from other
        // IQHVCPlayerAdvanced implementations.
        return true;
    }

    @Override
    public void disableRender(boolean disable) throws IllegalStateException {
        PlayerLogger.w(TAG, "disableRender not support. " + disable);
        // Always throws, so callers must not call it on this backend.
        throw new IllegalStateException("disableRender not support. " + disable);
    }

    @Override
    public int getPropertyRotate() {
        // defaultValue
        return 0;
    }

    @Override
    public void setFilterValues(float brightness, float contrast, float saturation) {
        PlayerLogger.w(TAG, "setFilterValues not support. " + brightness + " " + contrast + " " + saturation);
    }

    /**
     * The accuracy flag is ignored, and the call goes to seekTo(int) with its state checks.
     */
    @Override
    public void seekTo(int msec, boolean isPositionAccurate) throws IllegalStateException {
        // only vod support
        PlayerLogger.w(TAG, "seekTo(not support accurate). " + msec + " " + isPositionAccurate);

        seekTo(msec);
    }

    @Override
    public void setPlayBackRate(float rate) throws IllegalStateException {
        PlayerLogger.w(TAG, "setPlayBackRate not support.");
        // Always throws, whatever the rate.
        throw new IllegalStateException("setPlayBackRate not support. " + rate);
    }

    /**
     * Step 1 stops the player only in PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED or STOPPED,
     * and otherwise logs. Step 2 runs either way and cancels the network task for each remembered
     * source. flag is only logged.
     */
    @Override
    public void stop(int flag) throws IllegalStateException {

        // step 1. stop

        PlayerLogger.d(TAG, "stop. " + flag);

        int state = getPlayerState();
        // This pre-check reads the state without the player lock, and the player is checked for
        // null again once the lock is held.
        if (null == mMediaPlayer || state == STATE_IDLE || state == STATE_INITIALIZED || state == STATE_PREPARING || state == STATE_ERROR) {
            PlayerLogger.w(TAG, "do not stop. state: " + mPlayerStateStr);
        } else {
            mMediaPlayerLock.lock();
            try {
                if (null != mMediaPlayer) {
                    mMediaPlayer.stop();

                    // STOPPED is set only after the platform stop returns. If stop throws, the
                    // state is left as it was.
                    setPlayerState(STATE_STOPPED);
                }
            } catch (IllegalStateException e) { // 异常情况处理

                PlayerLogger.w(TAG, null != e ? e.getMessage() : "");

                throw e;
            } finally {
                mMediaPlayerLock.unlock();
            }
        }

        // step 2. NetHelper
        mMediaPlayerLock.lock();
        try {
            // mSource is filled only by the multi-source setDataSource, so after the single-source
            // path there is nothing to cancel here.
            if (null != mSource && mSource.length > 0 && null != mNetHelper) {
                for (int i = 0; i < mSource.length; i++) {
                    mNetHelper.cancelP2pTask(mSource[i]);
                }
            }
        } catch (IllegalStateException e) { // 异常情况捕获

            PlayerLogger.w(TAG, null != e ? e.getMessage() : "");

        } finally {
            mMediaPlayerLock.unlock();
        }

    }

    @Override
    public int addToGroup(int group) {
        PlayerLogger.w(TAG, "addToGroup not support.");

        return -1;
    }

    /**
     * Only a QHVCTextureView whose SurfaceTexture is already available is attached, through
     * setSurface. Any other display, or null, is logged and leaves the current surface as it is.
     */
    @Override
    public void setDisplay(ILiveCloudDisplay iLiveCloudDisplay) {
        PlayerLogger.d(TAG, "setDisplay.");

        if (null != iLiveCloudDisplay && iLiveCloudDisplay instanceof QHVCTextureView) {
            QHVCTextureView textureView = (QHVCTextureView) iLiveCloudDisplay;
            if (textureView.isAvailable()) {
                setSurface("setDisplay", textureView.getSurfaceTexture());
            } else {
                PlayerLogger.w(TAG, "textureView not isAvailable.");
            }
        } else {
            PlayerLogger.w(TAG, "display: " + (null == iLiveCloudDisplay ? "" : iLiveCloudDisplay.toString()));
        }
    }

    @Override
    public void setDataSource(@PlayType int playType, @NonNull String sn, @NonNull String channelId) throws IOException, IllegalArgumentException, IllegalStateException {
        // Delegates with a null sign and null options, so defaults apply.
        setDataSource(playType, sn, channelId, null, null);
    }

    @Override
    public void setDataSource(@PlayType int playType, @NonNull String sn, @NonNull String channelId, @Nullable Map<String, Object> options) throws IOException, IllegalArgumentException, IllegalStateException {
        setDataSource(playType, sn, channelId, null, options);
    }

    /**
     * Prepares only from INITIALIZED or STOPPED. END is also excluded, because release has already
     * nulled the player. On success it moves to PREPARING and installs the MediaPlayer callbacks.
     */
    @Override
    public void prepareAsync() throws IllegalStateException {
        PlayerLogger.d(TAG, "prepareAsync.");

        int state = getPlayerState();
        if (null == mMediaPlayer ||
                state == STATE_IDLE ||
                state == STATE_PREPARING ||
                state == STATE_PREPARED ||
                state == STATE_STARTED ||
                state == STATE_PAUSED ||
                state == STATE_PLAYBACK_COMPLETED ||
                state == STATE_ERROR
                ) {
            PlayerLogger.w(TAG, "do not prepareAsync. state: " + mPlayerStateStr);
        } else {
            mMediaPlayerLock.lock();
            try {
                if (null != mMediaPlayer) {
                    mMediaPlayer.prepareAsync();

                    // The state changes only after prepareAsync returns. If it throws, the state
                    // is unchanged and mPreparing stays false.
                    setPlayerState(STATE_PREPARING);
                    mPreparing = true;
                }
            } catch (IllegalStateException e) { // 异常情况处理

                PlayerLogger.w(TAG, null != e ? e.getMessage() : "");

                throw e;
            } finally {
                mMediaPlayerLock.unlock();
            }

            // Listeners are installed again on each successful prepare, replacing any earlier ones
            // on the same player. initListener takes the player lock itself, so it runs after the
            // lock is released.
            initListener();
        }
    }

    @Override
    public void start() throws IllegalStateException {
        PlayerLogger.d(TAG, "start.");

        int state = getPlayerState();
        // Starting is allowed from PREPARED, STARTED, PAUSED and PLAYBACK_COMPLETED, as the
        // platform player allows.
        if (null == mMediaPlayer || state == STATE_IDLE || state == STATE_INITIALIZED || state == STATE_PREPARING || state == STATE_STOPPED || state == STATE_ERROR) {
            PlayerLogger.w(TAG, "do not start. state: " + mPlayerStateStr);
        } else {
            mMediaPlayerLock.lock();
            try {
                if (null != mMediaPlayer) {
                    mMediaPlayer.start();

                    setPlayerState(STATE_STARTED);
                    mPlayedAtLeastOnce = true;

                    // startTimer returns early when a timer already exists, so resuming after
                    // pause does not add a second timer.
                    startTimer();
                }
            } catch (IllegalStateException e) { // 异常情况处理

                PlayerLogger.w(TAG, null != e ? e.getMessage() : "");

                throw e;
            } finally {
                mMediaPlayerLock.unlock();
            }
        }
    }

    @Override
    public boolean isPlaying() {
        int state = getPlayerState();
        // IDLE and INITIALIZED pass this check, and the platform isPlaying result is returned for
        // them.
        if (null == mMediaPlayer || state == STATE_PREPARING || state == STATE_ERROR) {
            PlayerLogger.w(TAG, "do not isPlaying. state: " + mPlayerStateStr);
        } else {
            mMediaPlayerLock.lock();
            try {
                if (null == mMediaPlayer) {
                    return false;
                }

                return mMediaPlayer.isPlaying();
            } catch (IllegalStateException e) { // 异常情况处理

                // An IllegalStateException from the platform is logged, not rethrown, and the
                // method falls through to return false.
                PlayerLogger.w(TAG, e.getMessage());

            } finally {
                mMediaPlayerLock.unlock();
            }
        }

        return false;
    }

    @Override
    public void pause() throws IllegalStateException {
        PlayerLogger.d(TAG, "pause.");

        int state = getPlayerState();
        if (null == mMediaPlayer || state == STATE_IDLE || state == STATE_INITIALIZED || state == STATE_PREPARING || state == STATE_PREPARED || state == STATE_STOPPED || state == STATE_ERROR) {
            PlayerLogger.w(TAG, "do not pause. state: " + mPlayerStateStr);
        } else {
            mMediaPlayerLock.lock();
            try {
                if (null != mMediaPlayer) {
                    mMediaPlayer.pause();

                    setPlayerState(STATE_PAUSED);
                }
            } catch (IllegalStateException e) { // 异常情况处理

                PlayerLogger.w(TAG, null != e ? e.getMessage() : "");

                throw e;
            } finally {
                mMediaPlayerLock.unlock();
            }
        }
    }

    /**
     * Derived rather than read from the state: not playing, started at least once, and either past
     * position 0 or already showing a frame. For example, start then pause at 3000 ms gives true,
     * while PREPARED without any start gives false. It also gives true after playback completes at
     * a non-zero position.
     */
    @Override
    public boolean isPaused() {

        // step 1: check paused.

        PlayerLogger.d(TAG, "isPaused.");

        if (!isPlaying()) {

            if ((getCurrentPosition() > 0 || mReceiveRenderMsg) && mPlayedAtLeastOnce) {
                return true;
            }
        }

        return false;
    }

    /**
     * Seeks only in PREPARED, STARTED, PAUSED or PLAYBACK_COMPLETED. After completion the seek
     * also restarts playback.
     */
    @Override
    public void seekTo(int msec) throws IllegalStateException {
        PlayerLogger.d(TAG, "seekTo. " + msec);

        int state = getPlayerState();
        if (null == mMediaPlayer || state == STATE_IDLE || state == STATE_INITIALIZED || state == STATE_PREPARING || state == STATE_STOPPED || state == STATE_ERROR) {
            PlayerLogger.w(TAG, "do not seekTo. state: " + mPlayerStateStr);
        } else {
            mMediaPlayerLock.lock();
            try {
                if (null != mMediaPlayer) {
                    PlayerLogger.d(TAG, "do seekTo.");

                    mMediaPlayer.seekTo(msec);

                    // Calls start while still holding mMediaPlayerLock, which works only because
                    // that lock is reentrant.
                    if (getPlayerState() == STATE_PLAYBACK_COMPLETED) {
                        start();
                    }
                }
            } catch (IllegalStateException e) { // 异常情况处理

                PlayerLogger.w(TAG, null != e ? e.getMessage() : "");

                throw e;
            } finally {
                mMediaPlayerLock.unlock();
            }
        }
    }

    /**
     * Returns the position in milliseconds. It returns 0 when the state forbids the query and -1
     * when the platform throws. Unlike the other calls, it catches every Exception.
     */
    @Override
    public int getCurrentPosition() {
        int state = getPlayerState();
        if (null == mMediaPlayer || state == STATE_PREPARING || state == STATE_ERROR) {
            PlayerLogger.w(TAG, "do not getCurrentPosition. state: " + mPlayerStateStr);
        } else {
            mMediaPlayerLock.lock();
            try {
                if (null != mMediaPlayer) {
                    return mMediaPlayer.getCurrentPosition();
                }
            } catch (Exception e) {
                PlayerLogger.e(TAG, e.getMessage());

                return -1;
            } finally {
                mMediaPlayerLock.unlock();
            }
        }

        return 0;
    }

    @Override
    public long getCurrentStreamTime() {
        PlayerLogger.w(TAG, "getCurrentStreamTime not support.");

        return 0;
    }

    @Override
    public int startRecorder(String filePath, String fmt, RecordConfig recordParam, IQHVCPlayerAdvanced.OnRecordListener onRecordListener) {
        PlayerLogger.w(TAG, "startRecorder not support.");

        return -1;
    }

    @Override
    public int getDuration() {
        int state = getPlayerState();
        // Refused in IDLE, INITIALIZED, PREPARING and ERROR, where it returns 0. Platform
        // exceptions are not caught and reach the caller.
        if (null == mMediaPlayer || state == STATE_IDLE || state == STATE_INITIALIZED || state == STATE_PREPARING || state == STATE_ERROR) {
            PlayerLogger.w(TAG, "do not getDuration. state: " + mPlayerStateStr);
        } else {
            mMediaPlayerLock.lock();
            try {
                if (null != mMediaPlayer) {
                    return mMediaPlayer.getDuration();
                }
            } finally {
                mMediaPlayerLock.unlock();
            }

        }

        return 0;
    }

    @Override
    public void stop() throws IllegalStateException {
        // Same as stop(int) with flag 0, which is only logged.
        stop(0);
    }

    @Override
    public int stopRecorder() {
        PlayerLogger.w(TAG, "stopRecorder not support.");

        return -1;
    }

    /**
     * Releases the player and marks END under the lock, stops the timer, drops pending handler
     * messages, resets per-playback fields, then frees the Surface. No new MediaPlayer is created
     * afterwards, so every later state-checked call finds a null player and only logs.
     */
    @Override
    public void release() {
        PlayerLogger.d(TAG, "release.");

        mMediaPlayerLock.lock();
        try {
            if (null != mMediaPlayer) {
                // release
                mMediaPlayer.release();
                mMediaPlayer = null;

            }

            setPlayerState(STATE_END);
        } finally {
            mMediaPlayerLock.unlock();
        }

        // Cancelling the timer stops further ticks. A tick already running still checks mHandler
        // and isPlaying, and both now report nothing to do.
        stopTimer();

        mHandlerLock.lock();
        try {
            if (null != mHandler) {
                // Drops queued progress, polling and simulated first-frame messages, so none reach
                // a listener after release.
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
        } finally {
            mHandlerLock.unlock();
        }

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

        // The Surface is freed and the texture cache cleared under this object's monitor, the same
        // one that guards the state fields.
        synchronized (this) {
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }

            mSurfaceTextCache = null;
        }
    }

    /**
     * Applies mute as volume 0,0, or restores mVolume on unmute. The request, and the mMute flag
     * with it, is dropped in PREPARING or ERROR. The state is read before the lock is taken.
     */
    @Override
    public void setMute(boolean isMute) throws IllegalStateException {
        PlayerLogger.d(TAG, "setMute. " + isMute);

        int state = getPlayerState();
        mMediaPlayerLock.lock();
        try {
            if (null == mMediaPlayer || state == STATE_PREPARING || state == STATE_ERROR) {
                PlayerLogger.w(TAG, "do not setMute. state: " + mPlayerStateStr);

            } else {
                mMute = isMute;
                if (isMute) {
                    mMediaPlayer.setVolume(0, 0);
                } else {
                    mMediaPlayer.setVolume(mVolume, mVolume);
                }
            }
        } finally {
            mMediaPlayerLock.unlock();
        }
    }

    @Override
    public void switchResolution(int res, IQHVCPlayerAdvanced.QHVCSwitchResolutionListener onSwitchResolutionListener) {
        PlayerLogger.w(TAG, "switchResolution not support.");
    }

    @Override
    public boolean isMute() {
        PlayerLogger.d(TAG, "isMute.");

        return mMute;
    }

    /**
     * The requested volume is always remembered, but the player gets 0 while muted. For example,
     * setMute(true) then setVolume(0.5f) leaves the player silent, and a later setMute(false) sets
     * it to 0.5.
     */
    @Override
    public void setVolume(@FloatRange(from = 0.0, to = 1.0) float volume) throws IllegalStateException {
        PlayerLogger.d(TAG, "setVolume. " + volume);

        mMediaPlayerLock.lock();
        try {
            int state = getPlayerState();
            if (null == mMediaPlayer || state == STATE_ERROR) {
                PlayerLogger.w(TAG, "do not setVolume. state: " + mPlayerStateStr);

            } else {
                mVolume = volume;
                mMediaPlayer.setVolume(mMute ? 0 : volume, mMute ? 0 : volume);
            }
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
    public int setResolutionAdapt(boolean isAdapt, IQHVCPlayerAdvanced.QHVCSwitchResolutionListener onSwitchResolutionListener) {
        PlayerLogger.w(TAG, "setResolutionAdapt not support.");

        return -1;
    }

    @Override
    public float getVolume() throws IllegalStateException {
        PlayerLogger.d(TAG, "getVolume. ");

        mMediaPlayerLock.lock();
        try {
            // Returns the remembered volume even while muted, and 0.0 once the player has been
            // released.
            if (null == mMediaPlayer) {

                return 0.0f;
            } else {
                return mVolume;
            }

        } finally {
            mMediaPlayerLock.unlock();
        }
    }

    @Override
    public void setScreenOnWhilePlaying(boolean isOn) {
        PlayerLogger.d(TAG, "setScreenOnWhilePlaying. " + isOn);

        mMediaPlayerLock.lock();
        try {
            if (null != mMediaPlayer) {
                mMediaPlayer.setScreenOnWhilePlaying(isOn);
            }
        } finally {
            mMediaPlayerLock.unlock();
        }

    }

    /**
     * The id is the player's hashCode, computed on first request and cached. After release it
     * returns 0, because release resets mPlayerId and there is no player left to hash.
     */
    @Override
    public int getPlayerId() {
        mMediaPlayerLock.lock();
        try {
            if (null != mMediaPlayer && 0 == mPlayerId) {
                mPlayerId = mMediaPlayer.hashCode();
                PlayerLogger.d(TAG, "getPlayerId. " + mPlayerId);
            }
        } finally {
            mMediaPlayerLock.unlock();
        }

        return mPlayerId;
    }

    @Override
    public Map<String, Object> getMediaInformation() {
        PlayerLogger.w(TAG, "getMediaInformation not support.");
        // Always null, so callers must handle the missing map.
        return null;
    }

    @Override
    public void setOnPreparedListener(IQHVCPlayer.OnPreparedListener listener) {
        // The listener setters only store references. The MediaPlayer callbacks read these fields
        // when an event arrives, so a listener set after prepareAsync still receives later events.
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(IQHVCPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnErrorListener(IQHVCPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnCompletionListener(IQHVCPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnInfoListener(IQHVCPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(IQHVCPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(IQHVCPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnBufferingEventListener(IQHVCPlayer.OnBufferingEventListener listener) {
        mOnBufferingEventListener = listener;
    }

    @Override
    public void setOnProgressChangeListener(IQHVCPlayer.onProgressChangeListener l) {
        mOnProgressChangeListener = l;
    }

    @Override
    public void setSurfaceRenderListener(IQHVCPlayerAdvanced.SurfaceRenderListener surfaceRenderListener) {
        // The listener is not stored, so it is never called.
        PlayerLogger.w(TAG, "setSurfaceRenderListener not support.");
    }

    /**
     * Bridges each MediaPlayer callback to the matching interface listener, updating the wrapper
     * state where the event changes it and passing getPlayerId as the id. Does nothing if the
     * player has been released.
     */
    private void initListener() {
        mMediaPlayerLock.lock();
        try {
            if (null == mMediaPlayer) {
                return;
            }

            // 播放准备完成、播放结束、播放错误、缓存更新监听
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    PlayerLogger.d(TAG, "onPrepared");

                    // PREPARED must be set before the initial seek, because seekTo refuses
                    // PREPARING.
                    setPlayerState(STATE_PREPARED);
                    mPreparing = false;

                    // The initial position is not cleared after use, so preparing again after stop
                    // seeks to it again.
                    if (mSeekToInitValue > 0) {
                        seekTo(mSeekToInitValue);
                    }

                    if (mMute) {
                        // The "mute" option was only stored at setDataSource, so here it is
                        // applied to the player.
                        setMute(mMute);
                    }

                    if (null != mOnPreparedListener) {
                        mOnPreparedListener.onPrepared();
                    }
                }
            });

            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    PlayerLogger.d(TAG, "onSeekComplete");

                    if (null != mOnSeekCompleteListener) {
                        mOnSeekCompleteListener.onSeekComplete(getPlayerId());
                    }
                }
            });

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    PlayerLogger.d(TAG, "onCompletion");

                    // 异常问题处理
                    if (getPlayerState() != STATE_ERROR) {

                        setPlayerState(STATE_PLAYBACK_COMPLETED);

                        if (null != mOnCompletionListener) {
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

                    // Buffering start and end drive the buffering-event listener. The first video
                    // frame becomes the 2001 and 2012 info pair, also used by the simulated path.
                    // Every other code is forwarded unchanged.
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:

                            mVideoBuffering = true;
                            if (null != mOnBufferingEventListener) {
                                mOnBufferingEventListener.onBufferingStart(getPlayerId());
                            }

                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:

                            // A stop is reported only while buffering is pending, so two
                            // BUFFERING_END events in a row produce a single onBufferingStop.
                            if (mVideoBuffering) {
                                mVideoBuffering = false;
                                if (null != mOnBufferingEventListener) {
                                    mOnBufferingEventListener.onBufferingStop(getPlayerId());
                                }
                            }

                            break;
                        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            if (mVideoBuffering) {
                                PlayerLogger.i(TAG, "receive MEDIA_INFO_VIDEO_RENDERING_START onBufferingStop");

                                mVideoBuffering = false;
                                if (null != mOnBufferingEventListener) {
                                    mOnBufferingEventListener.onBufferingStop(getPlayerId());
                                }
                            }

                            // The info pair goes out at most once until release, whether this real
                            // event or the simulated message arrives first.
                            if (!mReceiveRenderMsg) {
                                mReceiveRenderMsg = true;

                                if (null != mOnInfoListener) {
                                    PlayerLogger.i(TAG, "live first start.");
                                    mOnInfoListener.onInfo(getPlayerId(), 2001, 20001);

                                    PlayerLogger.i(TAG, "device render first frame.");
                                    mOnInfoListener.onInfo(getPlayerId(), 2012, 20001);
                                }
                            }

                            break;
                        default:

                            if (null != mOnInfoListener) {
                                mOnInfoListener.onInfo(getPlayerId(), what, extra);
                            }

                            break;
                    }

                    // Returns true for every info code, as every one has been handled here.
                    return true;
                }
            });

            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    PlayerLogger.w(TAG, "onError. what: " + what + " extra: " + extra);

                    // After ERROR most operations are refused until release. The listener's return
                    // value goes back to the platform. Without a listener it returns false, which
                    // leads the platform to call onCompletion, and that completion is ignored
                    // above.
                    setPlayerState(STATE_ERROR);

                    if (null != mOnErrorListener) {
                        return mOnErrorListener.onError(getPlayerId(), what, extra);
                    }

                    return false;
                }
            });

            mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    PlayerLogger.d(TAG, "onVideoSizeChanged. width: " + width + " height: " + height);

                    if (null != mOnVideoSizeChangedListener) {
                        mOnVideoSizeChangedListener.onVideoSizeChanged(getPlayerId(), width, height);
                    }
                }
            });

            mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    PlayerLogger.d(TAG, "onBufferingUpdate. percent: " + percent);

                    if (null != mOnBufferingUpdateListener) {
                        // Clamps to 0 to 100, so -5 becomes 0 and 120 becomes 100. A value clamped
                        // to 100 while still preparing is then dropped.
                        if (percent < 0) {
                            percent = 0;
                        } else if (percent > 100) {
                            percent = 100;
                        }

                        // a 100% update while still preparing is ignored
                        if (mPreparing && percent == 100) {
                            PlayerLogger.w(TAG,
                                    "onBufferingUpdate(100) invoked while in preparing state - ignoring");
                            return;
                        }

                        mOnBufferingUpdateListener.onBufferingUpdate(getPlayerId(), percent);
                    }
                }
            });
        } finally {
            mMediaPlayerLock.unlock();
        }

    }

    /**
     * Bound to the main looper, so the listeners called from these messages run on the main thread
     * whichever thread posted them.
     */
    private class EventHandler extends Handler {
        public EventHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Simulated first frame for platforms that do not report video rendering start. It
                // follows the real MEDIA_INFO_VIDEO_RENDERING_START path, and mReceiveRenderMsg
                // lets only the first of the two notify.
                case MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START:
                    PlayerLogger.i(TAG, "receive MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START.");

                    if (mVideoBuffering) {
                        PlayerLogger.i(TAG, "receive MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START onBufferingStop");

                        mVideoBuffering = false;
                        if (null != mOnBufferingEventListener) {
                            mOnBufferingEventListener.onBufferingStop(getPlayerId());
                        }
                    }

                    if (!mReceiveRenderMsg) {
                        mReceiveRenderMsg = true;

                        if (null != mOnInfoListener) {
                            PlayerLogger.i(TAG, "[simulate] live first start.");
                            mOnInfoListener.onInfo(getPlayerId(), 2001, 20001);

                            PlayerLogger.i(TAG, "[simulate] device render first frame.");
                            mOnInfoListener.onInfo(getPlayerId(), 2012, 20001);
                        }
                    }

                    break;
                // Polls every 200 ms while playing until both duration and position are above
                // zero, then posts the simulated first frame. If playback is no longer playing,
                // pending polls are removed and the chain ends.
                case MSG_QUERY_PLAYING_POSITION:
                    PlayerLogger.i(TAG, "query playing position.(for notify MEDIA_INFO_VIDEO_RENDERING_START)");

                    // Once a first-frame simulation has been triggered, a leftover poll does
                    // nothing.
                    if (!mNotifyVideoRenderingMsg) {
                        if (isPlaying()) {
                            int duration = getDuration();
                            int position = getCurrentPosition();
                            if (duration > 0 && position > 0) {
                                // trigger
                                mNotifyVideoRenderingMsg = true;

                                mHandlerLock.lock();
                                try {
                                    if (null != mHandler) {
                                        PlayerLogger.i(TAG, "duration: " + duration + " position: " + position);

                                        // trigger
                                        mHandler.sendEmptyMessage(MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START);
                                    }
                                } finally {
                                    mHandlerLock.unlock();
                                }
                            } else {
                                // query later
                                mHandlerLock.lock();
                                try {
                                    if (null != mHandler) {
                                        mHandler.sendEmptyMessageDelayed(MSG_QUERY_PLAYING_POSITION, CONSTANT_MSG_QUERY_PLAYING_POSITION_DELAY);
                                    }
                                } finally {
                                    mHandlerLock.unlock();
                                }
                            }
                        } else {
                            mHandlerLock.lock();
                            try {
                                if (null != mHandler) {
                                    mHandler.removeMessages(MSG_QUERY_PLAYING_POSITION);
                                }
                            } finally {
                                mHandlerLock.unlock();
                            }
                        }
                    }

                    break;
                case MSG_PROGRESS_CHANGE:
                    // arg1 carries the duration and arg2 the position in milliseconds, as packed
                    // by the timer task.
                    PlayerLogger.d(TAG, "onProgressChange. state: " + mPlayerStateStr + " duration : " + msg.arg1 + " position : " + msg.arg2);

                    if (null != mOnProgressChangeListener) {
                        mOnProgressChangeListener.onProgressChange(getPlayerId(), msg.arg1, msg.arg2);
                    }
                    break;
            }
        }
    }

    /**
     * Creates the main-looper handler and a one-second fixed-rate timer on the first start. Later
     * calls return early while both exist, and release clears them.
     */
    private void startTimer() {
        if (null != mTimer && null != mTimerTask) {
            return;
        }

        mHandlerLock.lock();
        try {
            // provide true Looper instance
            mHandler = new EventHandler(Looper.getMainLooper());
        } finally {
            mHandlerLock.unlock();
        }

        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread. While paused or stopped isPlaying is false and
                // the tick does nothing, and a duration of 0 or less also suppresses progress.
                if (null != mHandler && isPlaying()) {
                    int duration = getDuration();
                    int position = getCurrentPosition();

                    // A position of 0 still passes, so simulateMediaPlayerMsg can start polling
                    // before the first frame has played.
                    if (duration > 0 && position >= 0) {

                        // video rending check
                        simulateMediaPlayerMsg(duration, position);

                        // progress change
                        if (null != mOnProgressChangeListener) {
                            mHandlerLock.lock();
                            try {
                                if (null != mHandler) {
                                    // For example, a 60000 ms duration at 15000 ms arrives at the
                                    // listener as onProgressChange(id, 60000, 15000).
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
        // First tick runs immediately and then every 1000 ms. At a fixed rate, late ticks are run
        // in quick succession to catch up.
        mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);
    }

    /**
     * Cancels both and sets them to null, which is what allows a later startTimer to create them
     * again.
     */
    private void stopTimer() {
        if (null != mTimer) {
            mTimer.cancel();
            mTimer = null;
        }

        if (null != mTimerTask) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * Acts only below API 17, where MEDIA_INFO_VIDEO_RENDERING_START is not delivered. A position
     * above zero triggers the simulated first frame once. A position of zero starts the delayed
     * position polling once instead.
     */
    private void simulateMediaPlayerMsg(int duration, int position) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) { // video rending check
            if (position > 0) {

                // trigger, send msg MEDIA_INFO_VIDEO_RENDERING_START
                if (!mNotifyVideoRenderingMsg) {
                    // The flag is set before the listener check, so with no info listener set at
                    // this moment the simulation is skipped for the rest of playback.
                    mNotifyVideoRenderingMsg = true;

                    if (null != mOnInfoListener) {
                        mHandlerLock.lock();
                        try {
                            if (null != mHandler) {
                                PlayerLogger.i(TAG, "query video rending status start. position: " + position);

                                // trigger MEDIA_INFO_VIDEO_RENDERING_START
                                mHandler.obtainMessage(MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START).sendToTarget();
                            }
                        } finally {
                            mHandlerLock.unlock();
                        }
                    }
                }

            } else { // position <= 0
                // query video rending status trigger.
                if (!mNotifyVideoRenderingMsg && !mQueryPlayingPosition) {
                    mQueryPlayingPosition = true;

                    mHandlerLock.lock();
                    try {
                        if (null != mHandler) {
                            PlayerLogger.i(TAG, "query playing position start.");

                            // trigger playing position
                            mHandler.sendEmptyMessageDelayed(MSG_QUERY_PLAYING_POSITION, CONSTANT_MSG_QUERY_PLAYING_POSITION_DELAY);
                        }
                    } finally {
                        mHandlerLock.unlock();
                    }
                }
            }
        }
    }

    /**
     * Synchronized so that state written on the main looper or the Timer thread is seen by callers
     * on other threads.
     */
    private synchronized int getPlayerState() {
        return mPlayerState;
    }

    private synchronized void setPlayerState(int playerState) {
        mPlayerState = playerState;
        mPlayerStateStr = getPlayerStateStr(playerState);

        PlayerLogger.i(TAG, "setPlayerState: " + mPlayerStateStr);
    }

    private String getPlayerStateStr(int which) {
        String[] arrStr = PLAYER_STATES;
        // An index outside the table, for example 10, yields an empty string instead of throwing.
        if (which >= 0 && which < arrStr.length) {
            return arrStr[which];
        }
        return "";
    }

    private String playTypeStr(@PlayType int type) {
        // Any type other than VOD is labelled LIVE. The result is used only in logs.
        String ptStr = "LIVE";
        if (type == IQHVCPlayerAdvanced.PLAYTYPE_VOD) {
            ptStr = "VOD";
        }

        return ptStr;
    }

    /**
     * Looks up, by reflection, a static cancelP2pTask(String) on QHVCNet when that class is
     * present. If the lookup fails, the method stays null and every cancel is a no-op.
     */
    private class NetHelper {

        private Method mCancelP2pTaskMethod;

        public NetHelper() {
            try {
                Class netClazz = Class.forName("com.qihoo.videocloud.api.QHVCNet");
                mCancelP2pTaskMethod = netClazz.getMethod("cancelP2pTask", String.class);
            } catch (Throwable ignored) {
                // Any Throwable is caught, including a missing class or method, so building the
                // helper never fails.
                PlayerLogger.w(TAG, "ex: " + ignored.getMessage());
            }
        }

        public void cancelP2pTask(String sn) {
            if (null != mCancelP2pTaskMethod && !TextUtils.isEmpty(sn)) {
                try {
                    // A null target invokes the method statically. Failures are ignored without a
                    // log.
                    mCancelP2pTaskMethod.invoke(null, sn);

                    PlayerLogger.v(TAG, "cancel p2p task: " + sn);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Created by setDataSource and not cleared by release, so it is reused for later sources.
     */
    private NetHelper mNetHelper;

    @Override
    public long getLiveCurrentTimestamp() {
        PlayerLogger.w(TAG, "getLiveCurrentTimestamp not support.");

        // Always 0, since this wrapper plays only on-demand sources.
        return 0;
    }
}
