/*
 * Wraps one native player handle from JPlayer. The open methods (live session, plain URL or HLS)
 * store a nonzero id in mPlayerId, most other methods forward calls for that id, and close stops
 * and releases it. Every instance shares a static, class-locked list of open ids, so the native
 * library is initialised when the first player opens and uninitialised when the last one closes.
 * Call setSN, setCid and setSid before openLivePlayer, and open a player before startLive or any
 * method that checks for a nonzero id. Many methods return -1, 0 or an empty string when no player
 * is open or the native call throws, instead of passing the error on.
 */
package com.qihoo.livecloud.play;

import android.content.Context;
import android.text.TextUtils;
import android.view.Surface;

import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.play.jni.JPlayer;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.videocloud.model.MediaInformation;

import java.util.Map;
import java.util.Vector;

public class PlayerControl {

    private static final String TAG = "PlayerControl";

    /**
     * Upper bound for setPreviewDuration: 5 * 60 * 1000 = 300000, so a request of 400000 is cut to
     * 300000.
     */
    private static final int PREVIEW_DURATION_MAX = 5 * 60 * 1000;

    /**
     * Session fields filled by the setters below; openLivePlayer refuses to open unless mSN, mCid
     * and mSid are non-empty, while mUid may stay empty.
     */
    private String mSN = "";
    private String mCid = "";
    private String mUid = "";
    private String mSid = "";
    private String mUri = "http://schedule.example/streamschedule";
    /**
     * Stored by openLivePlayer and read later by multipleRegister, so registering with a connect
     * flag of 1 only works after a live open with a nonzero deputy id.
     */
    private int deputyId = 0;

    /**
     * Fixed source-type argument passed to both openEx and setSessionEx.
     */
    private static int SRC_TYPE = 1001;

    /**
     * Ids of every player currently open across all instances, stored as strings; it is read and
     * changed only while holding the PlayerControl.class lock, and its size decides when
     * JPlayer.init and JPlayer.uninit run.
     */
    private static volatile Vector<String> handleList = null;

    private JPlayer mPlayer;
    /**
     * Zero means no native player is open; the open methods set it, and close resets it to zero.
     */
    private long mPlayerId = 0;

    private PlayerCallback mCallback;

    public static String getNativeVersion() {
        String v = "0.0.0.0";
        try {
            v = JPlayer.getNativeVersion();
        } catch (Throwable th) {
            PlayerLogger.e(TAG, "PlayerControl, " + th.getMessage());
        }
        PlayerLogger.i(TAG, "player native version: " + v);
        return v;
    }

    public long getPlayerId() {
        return mPlayerId;
    }

    /**
     * Replaces the id without touching handleList, so an id set here is not counted when close
     * decides whether to uninitialise the library.
     */
    public void setPlayerId(long playerId) {
        this.mPlayerId = playerId;
    }

    public void setMute(boolean isMute) {
        if (mPlayer == null)
            return;
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.setMute: " + isMute);
        mPlayer.setMute(mPlayerId, isMute);
    }

    public void playSound() {
        if (mPlayer != null) {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.playSound");
            mPlayer.playSound(mPlayerId);
        }
    }

    public PlayerControl() {
        mPlayer = new JPlayer();
    }

    /**
     * Stops before closing, then removes this id from the shared list under the class lock. When
     * no ids remain, or the list was never created, the native library is uninitialised. The flag
     * is passed straight to the native close.
     */
    public void close(int isCloseFilePlayback) {
        if (mPlayer == null)
            return;

        mPlayer.stop(mPlayerId);
        mPlayer.close(mPlayerId, isCloseFilePlayback);

        synchronized (PlayerControl.class) {
        if (handleList != null) {
            PlayerLogger.i(TAG, mPlayerId, "handle list remove: " + mPlayerId);
            handleList.remove(String.valueOf(mPlayerId));
        }

        // Cleared inside the lock, so a later open on this instance takes the openEx path again
        // instead of setSessionEx.
        mPlayerId = 0;

        if (handleList == null || handleList.size() == 0) {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.uninit");
            JPlayer.uninit();
        }
        }
    }

    /**
     * Needs an id from openLivePlayer first; any exception from the native start is swallowed, so
     * a nonzero return only means a player was open, not that the start succeeded.
     */
    public long startLive(Map<String, Object> map) {
        if (mPlayer == null || mPlayerId == 0)
            return 0;

        try {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.startLiveEx param=" + map);
            mPlayer.startLiveEx(mPlayerId, map);
        } catch (Throwable th) {
            // do nothing
        }

        return mPlayerId;
    }

    /**
     * Returns 0 and clears the id when mSN, mCid or mSid is empty. With no current id, it opens a
     * new native player. With an existing id, it reuses that player by giving it the new session
     * through setSessionEx. Whatever nonzero id comes back is added to the shared list under the
     * class lock.
     */
    public long openLivePlayer(int deputyId, int mainHandle, int isHevc, Map<String, Object> map) {
        if (mPlayer == null || TextUtils.isEmpty(mSN) || TextUtils.isEmpty(mCid)
                || TextUtils.isEmpty(mSid)) {
            mPlayerId = 0;
            return 0;
        }

        synchronized (PlayerControl.class) {
        // Must come before the open so that JPlayer.init has run when the list is new or empty.
        handleListInit();

        this.deputyId = deputyId;

        if (mPlayerId == 0) {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.open");
            mPlayerId = mPlayer.openEx(mSN, mCid, mUid, mUri, 1, SRC_TYPE, deputyId, mainHandle,
                    mSid, isHevc, map);
        } else {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.setSession");
            mPlayerId = mPlayer.setSessionEx(mPlayerId, mSN, mCid, mUid, mUri, 1, SRC_TYPE,
                    deputyId, mainHandle, map);
        }

        if (handleList != null && mPlayerId != 0) {
            handleList.add(String.valueOf(mPlayerId));
        }
        }

        return mPlayerId;
    }

    /**
     * Opens a plain URL player with the current mSid; a zero result is not added to the shared
     * list, so a failed open leaves the init count unchanged.
     */
    public long openVideoUrl(String videoUrl) {
        synchronized (PlayerControl.class) {
        handleListInit();

        if (mPlayer != null) {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.openVideoUrl");
            mPlayerId = mPlayer.openVideoUrl(videoUrl, mSid, 1);
        } else {
            mPlayerId = 0;
        }

        if (handleList != null && mPlayerId != 0) {
            handleList.add(String.valueOf(mPlayerId));
        }
        }

        return mPlayerId;
    }

    /**
     * The boolean flag is sent to the native layer as 1 or 0; the id is registered in the shared
     * list only when it is nonzero.
     */
    public long openHls(String filepath, int start_pos, int force_seek, boolean use_custom_io,
                        int seek_accurate) {
        synchronized (PlayerControl.class) {
        handleListInit();

        if (mPlayer != null) {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.openHls url=" + filepath + " trustPts="
                    + start_pos + " seekto=" + force_seek + " isCallBackDecode=" + use_custom_io
                    + " accurateSeekTo=" + seek_accurate);
            mPlayerId = mPlayer.openHls(filepath, start_pos, force_seek, use_custom_io ? 1 : 0,
                    seek_accurate, mSid);
        } else {
            mPlayerId = 0;
        }

        if (handleList != null && mPlayerId != 0) {
            handleList.add(String.valueOf(mPlayerId));
        }
        }

        return mPlayerId;
    }

    /**
     * Returns -1 only when there is no JPlayer; otherwise the native result is returned as is,
     * even if no player is open.
     */
    public int seekTo(int msec) {
        if (mPlayer != null) {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.seekTo = " + msec);
            return mPlayer.seekTo(mPlayerId, msec);
        }
        return -1;
    }

    /**
     * With isAccurate true, the call goes to seekToAccurate with a fixed mode of 1; otherwise it
     * behaves like the one-argument seekTo.
     */
    public int seekTo(int msec, boolean isAccurate) {
        if (mPlayer != null) {
            if (isAccurate) {
                PlayerLogger.i(TAG, mPlayerId, "JPlayer.seekToAccurate = " + msec);
                return mPlayer.seekToAccurate(mPlayerId, msec, 1);
            }

            PlayerLogger.i(TAG, mPlayerId, "JPlayer.seekTo = " + msec);
            return mPlayer.seekTo(mPlayerId, msec);
        }
        return -1;
    }

    public int pause(int msec) {
        if (mPlayer != null) {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.pause = " + msec);
            return mPlayer.pause(mPlayerId, msec);
        }
        return -1;
    }

    /**
     * Returns the raw native value, which is also logged in hex; -1 means no JPlayer.
     */
    public long getPosition() {
        long pos = -1;
        if (mPlayer != null) {
            pos = mPlayer.position(mPlayerId);
            PlayerLogger.v(TAG, "getPosition(pos_duration)=" + pos + "---0x" + Long.toHexString(pos));
        }
        return pos;
    }

    /**
     * Only a missing native method is caught here and reported as -1; any other error thrown by
     * the native call still reaches the caller.
     */
    public long getCacheDuration() {
        long duration = -1;
        if (mPlayer != null) {
            try {
                duration = mPlayer.getCacheDuration(mPlayerId);
            } catch (UnsatisfiedLinkError error) {
                // native method unavailable, report -1
            }
        }
        return duration;
    }

    public void setTrustPts(int pts) {
        if (mPlayer != null) {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.trustPts trustPts = " + pts);
            mPlayer.trustPts(mPlayerId, pts);
        }
    }

    public PlayerCallback getCallback() {
        return mCallback;
    }

    /**
     * The callback is bound to the id current at call time; if this runs before an open, id 0 is
     * what the native layer receives.
     */
    public void setCallback(PlayerCallback callback) {
        if (mPlayer == null)
            return;

        mCallback = callback;
        mPlayer.setPlayerCallback(mPlayerId, mCallback);
    }

    public boolean snapshot(String path) {
        if (mPlayer == null)
            return false;

        PlayerLogger.i(TAG, mPlayerId, "JPlayer.snapshot path = " + path);
        return mPlayer.snapshot(mPlayerId, path);
    }

    /**
     * Static and independent of any open player or of the shared init list.
     */
    public static int generateThumbnail(String path, String outpath, int width, int height,
                                        long timeInMills) {
        PlayerLogger.i(TAG, "JPlayer.genthumb videoPath=" + path + " jpgPath=" + outpath + " w="
                + width + " h=" + height + " pos=" + timeInMills);
        return JPlayer.genthumb(path, outpath, width, height, timeInMills);
    }

    @Deprecated
    public void setLogPrint(int append, int level, String logPath) {
        if (mPlayer == null)
            return;
        mPlayer.setLogPrint(append, level, logPath);
    }

    @Deprecated
    public void setTransportLog(String logPath) {
        if (mPlayer == null)
            return;
        mPlayer.setTransportLog(logPath);
    }

    public void setSN(String mRId) {
        this.mSN = mRId;
    }

    public void setCid(String mCid) {
        this.mCid = mCid;
    }

    public void setUid(String mUid) {
        this.mUid = mUid;
    }

    public void setSid(String mSid) {
        this.mSid = mSid;
    }

    /**
     * Errors from the native call are logged and swallowed, so the caller cannot tell whether the
     * setting took effect.
     */
    public void setUseHwDecoderPriority(int flags, int hwDecodeType, String packageName) {
        if (mPlayer == null)
            return;

        PlayerLogger.i(TAG, mPlayerId, "JPlayer.setUseHwDecoderPriority " + "flags=" + flags
                + " hwDecodeType=" + hwDecodeType + " packageNames=" + packageName);
        try {
            mPlayer.setUseHwDecoderPriorityEx(mPlayerId, flags, hwDecodeType, packageName);
        } catch (Throwable th) {
            PlayerLogger.e(TAG, "JPlayer.setUseHwDecoderPriority. " + th.getMessage());
        }
    }

    public int getUseHwDecoder() {
        if (mPlayer == null)
            return 0;
        return mPlayer.getUseHwDecoder(mPlayerId);
    }

    /**
     * When isConnect is 1, both the player id and deputyId must be nonzero, otherwise 0 is
     * returned without a native call. Any other isConnect value is forwarded even with zero ids.
     * For example, isConnect 1 with deputyId 0 returns 0 at once.
     */
    public int multipleRegister(int isConnect) {
        int isSucceed = 0;
        if (mPlayer != null && (!(isConnect == 1 && (mPlayerId == 0 || deputyId == 0)))) {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.multipleRegister deputyId=" + deputyId
                    + " value=" + isConnect);
            isSucceed = JPlayer.multipleRegister(mPlayerId, deputyId, isConnect);
        }
        return isSucceed;
    }

    public void playerSetting(PlayerSettings playerSetting) {
        if (mPlayer != null && playerSetting != null) {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.playerSetting");
            mPlayer.playerSetting(mPlayerId, playerSetting);
        }
    }

    /**
     * Skipped while no player is open, unlike setHalfDisplay below, which forwards even with id 0.
     */
    public void setInBackground(boolean isEnter) {
        if (mPlayer != null && mPlayerId != 0) {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.inBackground = " + isEnter);
            mPlayer.inBackground(mPlayerId, isEnter);
        }
    }

    public void setHalfDisplay(int isHalf) {
        if (mPlayer == null)
            return;
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.halfDisplay = " + isHalf);
        mPlayer.halfDisplay(mPlayerId, isHalf);
    }

    /**
     * A null buffer is ignored without logging; size and time are passed through unchecked.
     */
    public void startRecordAAC(Object buffer, int size, long time) {
        if (mPlayer == null || mPlayerId == 0 || buffer == null)
            return;
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.startRecordAAC " + "buffer=" + buffer
                + " size=" + size + " time=" + time);
        mPlayer.startRecordAAC(mPlayerId, buffer, size, time);
    }

    public void stopRecordAAC() {
        if (mPlayer == null || mPlayerId == 0) {
            return;
        }
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.stopRecordAAC");
        mPlayer.stopRecordAAC(mPlayerId);
    }

    public long getcurrentstreamtime() {
        if (mPlayer == null || mPlayerId == 0) {
            return 0;
        }
        return mPlayer.getcurrentstreamtime(mPlayerId);
    }

    public void addToGroup(int group) {
        if (mPlayer == null || mPlayerId == 0)
            return;

        PlayerLogger.i(TAG, mPlayerId, "JPlayer.addtogroup " + "group=" + group);
        mPlayer.addtogroup(mPlayerId, group);
    }

    public void setCacheFilePath(String path, long duration, long size) {
        if (mPlayer == null || mPlayerId == 0)
            return;

        PlayerLogger.i(TAG, mPlayerId, "JPlayer.setCacheFilePath filePath=" + path + " maxCacheDuration=" + duration
                + " maxCacheFileSize=" + size);
        mPlayer.setCacheFilePath(mPlayerId, path, duration, size);
    }

    public void setPlayMode(int type) {
        if (mPlayer == null || mPlayerId == 0)
            return;

        PlayerLogger.i(TAG, mPlayerId, "JPlayer.setPlayMode mode=" + type);
        mPlayer.setPlayMode(mPlayerId, type);
    }

    /**
     * Has no null or open check and uses the caller's playerId rather than mPlayerId; mPlayerId
     * appears only in the log line.
     */
    public void setSurface(String from, long playerId, Surface surface) {
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.setSurface from=" + from + " playerId=" + playerId + " surface=" + surface);
        mPlayer.setSurface(from, playerId, surface);
    }

    /**
     * Only playerId is sent to the native layer, though the open check uses mPlayerId.
     * Non-positive durations are dropped silently, and larger ones are clamped to
     * PREVIEW_DURATION_MAX.
     */
    public void setPreviewDuration(long playerId, int duration) {
        if (mPlayer == null || mPlayerId == 0) {
            return;
        }

        if (duration <= 0) {
            return;
        }

        if (duration > PREVIEW_DURATION_MAX) {
            duration = PREVIEW_DURATION_MAX;
        }

        PlayerLogger.i(TAG, mPlayerId, "setPreviewDuration: " + playerId + " , " + duration);
        mPlayer.setPreviewDuration(playerId, duration);
    }

    /**
     * Unlike most methods, no guard is made here, and the caller's id is used as given.
     */
    public int getAudioInfo(long playerID, AudioInfo audioInfo) {
        return mPlayer.getAudioInfo(playerID, audioInfo);
    }

    public void getMediaInformation(long playerId, MediaInformation mediaInformation) {
        mPlayer.getMediaInformation(playerId, mediaInformation);
    }

    public static void setAppContext(Context context) {
        JPlayer.setAppContext(context);
    }

    public void setStreamType(int type) {
        if (mPlayer == null || mPlayerId == 0) {
            return;
        }

        PlayerLogger.i(TAG, mPlayerId, "JPlayer.setStreamType streamType=" + type);
        mPlayer.setStreamType(mPlayerId, type);
    }

    /**
     * The guard checks that this instance has an open player, but the native call targets the
     * playerId argument.
     */
    public void setUseQy265dec(long playerId, int flag) {
        if (mPlayer == null || mPlayerId == 0) {
            return;
        }
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.setUseQy265dec flags=" + flag);
        mPlayer.setUseQy265dec(playerId, flag);
    }

    public int getUseQy265dec(long playerId) {
        if (mPlayer == null || mPlayerId == 0) {
            return -1;
        }
        return mPlayer.getUseQy265dec(playerId);
    }

    /**
     * Errors from the native call are printed to the stack trace and not reported to the caller.
     */
    public void setUseLent265SoPath(long playerId, String soPath) {
        if (mPlayer == null || mPlayerId == 0) {
            return;
        }
        try {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.setUseLent265SoPath playerId=" + playerId
                    + " lent265soPath=" + soPath);
            mPlayer.setUseLent265SoPath(playerId, soPath);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public void setUseLent265dec(long playerId, int flag) {
        if (mPlayer == null || mPlayerId == 0) {
            return;
        }

        try {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.setUseLent265dec playerId=" + playerId
                    + " flags=" + flag);
            mPlayer.setUseLent265dec(playerId, flag);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Returns -1 both when no player is open and when the native call throws.
     */
    public int getUseLent265dec(long playerId) {
        int useLent265dec = -1;
        if (mPlayer == null || mPlayerId == 0) {
            return useLent265dec;
        }
        try {
            useLent265dec = mPlayer.getUseLent265dec(playerId);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return useLent265dec;
    }

    /**
     * Shares the class lock with the synchronized blocks in the open methods and in close, which
     * already hold it when they call here. A null list is created and the library is initialised.
     * An existing but empty list re-initialises the library, since close uninitialised it when the
     * last id was removed.
     */
    private static synchronized void handleListInit() {
        if (handleList == null) {
            handleList = new Vector<String>();
            PlayerLogger.i(TAG, "JPlayer.init");
            JPlayer.init();
        } else {
            if (handleList.size() <= 0) {
                JPlayer.init();
            }
        }
    }

    public void setVolume(float volume) {
        if (mPlayer == null || mPlayerId == 0) {
            return;
        }
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.setAudioVolume volume=" + volume);
        mPlayer.setAudioVolume(mPlayerId, volume);
    }

    /**
     * Returns -1 when no player is open; otherwise it returns the native volume unchanged.
     */
    public float getVolume() {
        if (mPlayer == null || mPlayerId == 0) {
            return -1;
        }
        return mPlayer.getAudioVolume(mPlayerId);
    }

    public void setPlayBackRate(float speed) {
        if (mPlayer != null && mPlayerId != 0) {
            PlayerLogger.i(TAG, "JPlayer.setPlayBackRate rate=" + speed);
            mPlayer.setPlayBackRate(mPlayerId, speed);
        }
    }

    /**
     * The timestamp array goes straight to the native layer; any contents it receives or returns
     * are defined there.
     */
    public int stopCache(long[] timestamp, int forceStop) {
        if (mPlayer == null || mPlayerId == 0) {
            return -1;
        }
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.stopCache forceStop=" + forceStop);
        return mPlayer.stopCache(mPlayerId, timestamp, forceStop);
    }

    public int resumeCache() {
        if (mPlayer == null || mPlayerId == 0) {
            return -1;
        }
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.resumeCache");
        return mPlayer.resumeCache(mPlayerId);
    }

    /**
     * Must run on an open player before startRecorder. The config is logged through its toString,
     * so a VideoRecordConfig shows all its fields.
     */
    public int initRecorder(String filePath, String format, RecordConfig config) {
        if (mPlayer == null || mPlayerId == 0) {
            return -1;
        }
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.initRecorder filePath=" + filePath + " fmt="
                + format + " config=" + config);
        return mPlayer.initRecorder(mPlayerId, filePath, format, config);
    }

    public int startRecorder() {
        if (mPlayer == null || mPlayerId == 0) {
            return -1;
        }
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.startRecorder");
        return mPlayer.startRecorder(mPlayerId);
    }

    public int stopRecorder() {
        if (mPlayer == null || mPlayerId == 0) {
            return -1;
        }
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.stopRecorder");
        return mPlayer.stopRecorder(mPlayerId);
    }

    /**
     * A failing native call returns 0 instead of -1, so callers can tell a failed read from having
     * no open player.
     */
    public int getAudioVolumeHeight() {
        if (mPlayer == null || mPlayerId == 0) {
            return -1;
        }
        int height;
        try {
            height = mPlayer.getAudioVolumeHeight(mPlayerId);
        } catch (Throwable th) {
            height = 0;
        }
        return height;
    }

    public String getHwDecoderName() {
        if (mPlayer == null || mPlayerId == 0) {
            return "";
        }
        String name = "";
        try {
            name = mPlayer.getHwDecoderName(mPlayerId);
        } catch (Throwable th) {
            name = "";
        }
        return name;
    }

    /**
     * Errors are swallowed with no log entry.
     */
    public void setTransport(int protocol) {
        if (mPlayer == null || mPlayerId == 0) {
            return;
        }
        try {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.setTransport protocol=" + protocol);
            mPlayer.setTransport(mPlayerId, protocol);
        } catch (Throwable th) {
        }
    }

    /**
     * Every failure path, whether no open player or a native throw, returns -1; the pointer
     * arguments are passed through without checks.
     */
    public int writeStream(long playerId, int datatype, long sampleBufferPtr, int size, long pts,
                           long dts, int iskey, long av_streamcodecctx_ptr) {
        if (mPlayer == null || mPlayerId == 0) {
            return -1;
        }
        int ret;
        try {
            ret = mPlayer.writeStream(playerId, datatype, sampleBufferPtr, size, pts, dts,
                    iskey, av_streamcodecctx_ptr);
        } catch (Throwable th) {
            ret = -1;
        }
        return ret;
    }

    /**
     * Returns 0 both when no player is open and when the native call throws.
     */
    public int getAVSync(long playerId) {
        if (mPlayer == null || mPlayerId == 0) {
            return 0;
        }
        int sync;
        try {
            sync = mPlayer.getAVSync(playerId);
        } catch (Throwable th) {
            sync = 0;
        }
        return sync;
    }

    public void setReferer(long playerId, String referer) {
        if (mPlayer == null || mPlayerId == 0) {
            return;
        }

        try {
            mPlayer.setReferer(playerId, referer);
        } catch (Throwable th) {
            // do nothing
        }
    }

    public void enableAnalyzeSei(long playerId, int enable) {
        if (mPlayer == null || mPlayerId == 0) {
            return;
        }

        try {
            mPlayer.enableAnalyzeSei(playerId, enable);
        } catch (Throwable th) {
            // do nothing
        }
    }

    public void enableBufferingLogic(long playerId, int enable) {
        if (mPlayer == null || mPlayerId == 0) {
            return;
        }

        try {
            mPlayer.enableBufferingLogic(playerId, enable);
        } catch (Throwable th) {
            // do nothing
        }
    }

    /**
     * The key is forwarded as given; any failure is ignored without logging.
     */
    public void setDecryptKey(long playerId, String key, int decryptType) {
        if (mPlayer == null || mPlayerId == 0) {
            return;
        }

        try {
            mPlayer.setDecryptKey(playerId, key, decryptType);
        } catch (Throwable th) {
            // do nothing
        }
    }
}
