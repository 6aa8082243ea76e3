/*
 * Wraps a JPlayer native handle for one playback session and forwards playback, seek, decoder,
 * recording and audio calls to it, passing the integer handle kept in mPlayerId. A session starts
 * with one of the open methods (openLivePlayer after setSN, setCid and setSid; openVideoUrl; or
 * openHls), which store the returned handle, and ends with close, which resets it to 0. Open
 * handles of all instances are tracked as strings in the shared static handleList. The native
 * library is therefore initialised before the first open and uninitialised when the last listed
 * handle is closed. Most methods skip the native call and return a sentinel such as -1 while no
 * handle is open.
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
    private static final String TAG = "QHVCPlayer";
    /**
     * Passed unchanged as a source-type argument to both JPlayer.open and JPlayer.setSession.
     */
    private static int SRC_TYPE = 1001;

    private String mSN = "";
    private String mCid = "";
    private String mUid = "";
    private String mSid = "";
    private String mUri = "http://live-schedule.example/streamschedule";

    /**
     * Set from the sid argument of openLivePlayer once its checks pass, and later sent to
     * JPlayer.multipleRegister as the second id; it stays 0 until then.
     */
    private int deputyId = 0;

    // 多并发句柄列表
    private volatile static Vector<String> handleList = null;

    private JPlayer mPlayer;
    /**
     * Native handle of the current session; 0 means no session is open, and most methods test it
     * before calling into JPlayer.
     */
    private int mPlayerId = 0;

    private PlayerCallback mCallback;

    public static String getNativeVersion() {
        String version = "0.0.0.0";
        try {
            version = JPlayer.getNativeVersion();
        } catch (Throwable e) {
            PlayerLogger.e(TAG, "QHVCPlayer, " + e.getMessage());
        }
        PlayerLogger.i(TAG, "player native version: " + version);
        return version;
    }

    public int getPlayerId() {
        return mPlayerId;
    }

    public void setPlayerId(int handle) {
        mPlayerId = handle;
    }

    public void setMute(boolean isMute) {
        if (mPlayer == null) return;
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
     * Stops and closes the current handle and drops it from the shared list. Once no handle of any
     * instance is left, it uninitialises the native library, so the next open must run
     * JPlayer.init again through handleListInit.
     */
    public void close(int flag) {
        if (mPlayer == null) return;
        mPlayer.stop(mPlayerId);
        mPlayer.close(mPlayerId, flag);
        if (handleList != null) {
            PlayerLogger.i(TAG, mPlayerId, "handle list remove: " + mPlayerId);
            handleList.remove(String.valueOf(mPlayerId));
        }
        // Reset before the uninit check, so the log line below reports id 0 and later calls on
        // this instance see no open session.
        mPlayerId = 0;
        if (handleList == null || handleList.size() == 0) {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.uninit");
            JPlayer.uninit();
        }
    }

    /**
     * Works only after an open has set a handle, and returns 0 otherwise. Any Throwable from the
     * native call is swallowed and the handle is returned either way, so a non-zero result does
     * not show that the stream started.
     */
    public int startLive(Map<String, Object> parameters) {
        if (mPlayer == null || mPlayerId == 0) {
            return 0;
        }
        try {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.startLiveEx param=" + parameters);
            mPlayer.startLiveEx(mPlayerId, parameters);
        } catch (Throwable e) {}
        return mPlayerId;
    }

    /**
     * Opens a live session from the stored mSN, mCid, mUid, mSid and mUri. With no current handle,
     * JPlayer.open creates one. With a handle already set, JPlayer.setSession is called on it and
     * its result replaces mPlayerId. A failed check resets mPlayerId to 0 and returns 0.
     */
    public int openLivePlayer(int sid, int flag, int rtype) {
        if (mPlayer == null
                || TextUtils.isEmpty(mSN)
                || TextUtils.isEmpty(mCid)
                // mUid 默认为空，mUri 有默认值，二者不做检查
                || TextUtils.isEmpty(mSid)) {
            mPlayerId = 0;
            return 0;
        }
        // Must run before the native open so the library is initialised when the first handle is
        // created.
        handleListInit();

        // Recorded before the open, so it is kept even if the native call returns 0.
        deputyId = sid;
        if (mPlayerId == 0) {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.open");
            mPlayerId = mPlayer.open(mSN, mCid, mUid, mUri, 1, SRC_TYPE, sid, flag, mSid, rtype);
        } else {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.setSession");
            mPlayerId = mPlayer.setSession(mPlayerId, mSN, mCid, mUid, mUri, 1, SRC_TYPE, sid, flag);
        }

        // Only non-zero handles are listed, so a failed open leaves the shared list, and with it
        // the init and uninit counting, unchanged.
        if (handleList != null && mPlayerId != 0) {
            handleList.add(String.valueOf(mPlayerId));
        }
        return mPlayerId;
    }

    /**
     * Opens a URL as a session and overwrites mPlayerId with the returned handle without closing
     * any previous one; mSid is passed along and is not checked here.
     */
    public int openVideoUrl(String mUrl) {
        handleListInit();
        if (mPlayer != null) {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.openVideoUrl");
            mPlayerId = mPlayer.openVideoUrl(mUrl, mSid, 1);
        } else mPlayerId = 0;

        if (handleList != null && mPlayerId != 0) {
            handleList.add(String.valueOf(mPlayerId));
        }
        return mPlayerId;
    }

    /**
     * decoderCallback is sent to native code as 1 or 0; pts, seek2 and startType are forwarded as
     * they are, together with mSid.
     */
    public int openHls(String url, int pts, int seek2, boolean decoderCallback, int startType) {
        handleListInit();
        if (mPlayer != null) {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.openHls url=" + url + " trustPts=" + pts + " seekto=" + seek2 + " isCallBackDecode=" + decoderCallback + " accurateSeekTo=" + startType);
            mPlayerId = mPlayer.openHls(url, pts, seek2, decoderCallback ? 1 : 0, startType, mSid);
        } else mPlayerId = 0;

        if (handleList != null && mPlayerId != 0) {
            handleList.add(String.valueOf(mPlayerId));
        }

        return mPlayerId;
    }

    public int seekTo(int pts) {
        if (mPlayer != null) {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.seekTo = " + pts);
            return mPlayer.seekTo(mPlayerId, pts);
        }
        return -1;
    }

    /**
     * With isAccurate true the call goes to seekToAccurate with a fixed third argument of 1; with
     * false it behaves like seekTo(int).
     */
    public int seekTo(int timeMs, boolean isAccurate) {
        if (mPlayer != null) {
            if (isAccurate) {
                PlayerLogger.i(TAG, mPlayerId, "JPlayer.seekToAccurate = " + timeMs);
                return mPlayer.seekToAccurate(mPlayerId, timeMs, 1);
            }
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.seekTo = " + timeMs);
            return mPlayer.seekTo(mPlayerId, timeMs);
        }
        return -1;
    }

    public int pause(int flag) {
        if (mPlayer != null) {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.pause = " + flag);
            return mPlayer.pause(mPlayerId, flag);
        }
        return -1;
    }

    /**
     * Returns the native long unchanged; the verbose log also prints it in hex.
     */
    public long getPosition() {
        if (mPlayer != null) {
            long result = mPlayer.position(mPlayerId);
            PlayerLogger.v(TAG, "getPosition(pos_duration)=" + result + "---0x" + Long.toHexString(result));
            return result;
        }
        return -1;
    }

    /**
     * Only UnsatisfiedLinkError is caught and mapped to -1, like a missing player; other errors
     * propagate to the caller.
     */
    public long getCacheDuration() {
        if (mPlayer != null) {
            try {
                return mPlayer.getCacheDuration(mPlayerId);
            } catch (UnsatisfiedLinkError err) {
                return -1;
            }
        }
        return -1;
    }

    public void setTrustPts(int trustPts) {
        if (mPlayer != null) {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.trustPts trustPts = " + trustPts);
            mPlayer.trustPts(mPlayerId, trustPts);
        }
    }

    public PlayerCallback getCallback() {
        return mCallback;
    }

    /**
     * The callback is registered for the mPlayerId held at call time, which is 0 before any open.
     */
    public void setCallback(PlayerCallback cb) {
        if (mPlayer == null) return;
        mCallback = cb;
        mPlayer.setPlayerCallback(mPlayerId, mCallback);
    }

    public boolean snapshot(String path) {
        if (mPlayer == null) return false;
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.snapshot path = " + path);
        return mPlayer.snapshot(mPlayerId, path);
    }

    /**
     * Static, so it works without an instance or open handle; the arguments go straight to
     * JPlayer.genthumb and its result is returned.
     */
    public static int generateThumbnail(String finalname, String tmpname, int width, int height, long offset) {
        PlayerLogger.i(TAG, "JPlayer.genthumb videoPath=" + finalname + " jpgPath=" + tmpname + " w=" + width + " h=" + height + " pos=" + offset);
        return JPlayer.genthumb(finalname, tmpname, width, height, offset);
    }

    @Deprecated
    public void setLogPrint(int level, int flag, String file_path) {
        if (mPlayer == null) return;
        mPlayer.setLogPrint(level, flag, file_path);
    }

    @Deprecated
    public void setTransportLog(String path) {
        if (mPlayer == null) return;
        mPlayer.setTransportLog(path);
    }

    public void setSN(String mSN) {
        this.mSN = mSN;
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

    public void setUseHwDecoderPriority(int flag, String decodername) {
        if (mPlayer == null) return;
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.setUseHwDecoderPriority flags=" + flag + " pn=" + decodername);
        mPlayer.setUseHwDecoderPriority(mPlayerId, flag, decodername);
    }

    /**
     * Returns 0 when there is no player object; unlike most getters it does not check mPlayerId.
     */
    public int getUseHwDecoder() {
        if (mPlayer == null) return 0;
        return mPlayer.getUseHwDecoder(mPlayerId);
    }

    /**
     * 多视频解码
     * @param canMultipleVideoFlag 是否允许多视频解码
     */
    public int multipleRegister(int canMultipleVideoFlag) {
        // With canMultipleVideoFlag equal to 1, both mPlayerId and deputyId must be non-zero. Any
        // other flag value reaches the native call even with zero ids: flag 0 before any open
        // still calls JPlayer.multipleRegister with mPlayerId 0.
        if (mPlayer == null
                || canMultipleVideoFlag == 1 && (mPlayerId == 0 || deputyId == 0)) {
            return 0;
        }
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.multipleRegister deputyId=" + deputyId + " value=" + canMultipleVideoFlag);
        return JPlayer.multipleRegister(mPlayerId, deputyId, canMultipleVideoFlag);
    }

    public void playerSetting(PlayerSettings params) {
        if (mPlayer == null || params == null) return;
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.playerSetting");
        JPlayer.playerSetting(mPlayerId, params);
    }

    public void setInBackground(boolean isInBackground) {
        if (mPlayer == null || mPlayerId == 0) return;
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.inBackground = " + isInBackground);
        JPlayer.inBackground(mPlayerId, isInBackground);
    }

    public void setHalfDisplay(int halfDiaplay) {
        if (mPlayer == null) return;
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.halfDisplay = " + halfDiaplay);
        JPlayer.halfDisplay(mPlayerId, halfDiaplay);
    }

    public void startRecordAAC(Object obj, int fmt, long stream_base) {
        // Needs a non-null obj as well as an open session; fmt and stream_base go to native code
        // unchanged.
        if (mPlayer == null || mPlayerId == 0 || obj == null) return;
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.startRecordAAC buffer=" + obj + " size=" + fmt + " time=" + stream_base);
        JPlayer.startRecordAAC(mPlayerId, obj, fmt, stream_base);
    }

    public void stopRecordAAC() {
        if (mPlayer == null || mPlayerId == 0) return;
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.stopRecordAAC");
        JPlayer.stopRecordAAC(mPlayerId);
    }

    /**
     * Returns 0L, not -1, when no session is open.
     */
    public long getcurrentstreamtime() {
        if (mPlayer == null || mPlayerId == 0) return 0L;
        return JPlayer.getcurrentstreamtime(mPlayerId);
    }

    public void addToGroup(int value) {
        if (mPlayer == null || mPlayerId == 0) return;
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.addtogroup group=" + value);
        JPlayer.addtogroup(mPlayerId, value);
    }

    public void setCacheFilePath(String path, long value, long value1) {
        if (mPlayer == null || mPlayerId == 0) return;
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.setCacheFilePath filePath=" + path + " maxCacheDuration=" + value + " maxCacheFileSize=" + value1);
        JPlayer.setCacheFilePath(mPlayerId, path, value, value1);
    }

    public void setPlayMode(int value) {
        if (mPlayer == null || mPlayerId == 0) return;
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.setPlayMode mode=" + value);
        JPlayer.setPlayMode(mPlayerId, value);
    }

    /**
     * Has no guard: it passes the caller's id rather than mPlayerId, and the native call runs even
     * with no open session.
     */
    public void setSurface(String from, int id, Surface surface) {
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.setSurface from=" + from + " playerId=" + id + " surface=" + surface);
        JPlayer.setSurface(from, id, surface);
    }

    /**
     * Acts on the caller's id, though the guard checks mPlayerId. Non-positive durations are
     * ignored, and longer ones are capped at PREVIEW_DURATION_MAX: 450000 becomes 300000, while
     * 1000 passes as is.
     */
    public void setPreviewDuration(int id, int duration) {
        if (mPlayer == null || mPlayerId == 0) return;
        if (duration <= 0) return;
        if (duration > PREVIEW_DURATION_MAX) {
            duration = PREVIEW_DURATION_MAX;
        }
        PlayerLogger.i(TAG, mPlayerId, "setPreviewDuration: " + id + " , " + duration);
        JPlayer.setPreviewDuration(id, duration);
    }

    /**
     * No guards here: id and info are passed straight to JPlayer.getAudioInfo, and its result is
     * returned.
     */
    public int getAudioInfo(int id, AudioInfo info) {
        return JPlayer.getAudioInfo(id, info);
    }

    public void getMediaInformation(int id, MediaInformation mediaInformation) {
        JPlayer.getMediaInformation(id, mediaInformation);
    }

    public static void setAppContext(Context context) {
        JPlayer.setAppContext(context);
    }

    public void setStreamType(int type) {
        if (mPlayer == null || mPlayerId == 0) return;
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.setStreamType streamType=" + type);
        JPlayer.setStreamType(mPlayerId, type);
    }

    /**
     * The guard tests mPlayerId, while the native call receives the id argument, which can be a
     * different handle.
     */
    public void setUseQy265dec(int id, int value) {
        if (mPlayer == null || mPlayerId == 0) return;
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.setUseQy265dec flags=" + value);
        mPlayer.setUseQy265dec(id, value);
    }

    public int getUseQy265dec(int id) {
        if (mPlayer == null || mPlayerId == 0) return -1;
        return mPlayer.getUseQy265dec(id);
    }

    /**
     * Throwables from the native call are printed and otherwise ignored, as in setUseLent265dec.
     */
    public void setUseLent265SoPath(int id, String path) {
        if (mPlayer == null || mPlayerId == 0) return;
        try {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.setUseLent265SoPath playerId=" + id + " lent265soPath=" + path);
            mPlayer.setUseLent265SoPath(id, path);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void setUseLent265dec(int id, int value) {
        if (mPlayer == null || mPlayerId == 0) return;
        try {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.setUseLent265dec playerId=" + id + " flags=" + value);
            mPlayer.setUseLent265dec(id, value);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns -1 both when no session is open and when the native call throws.
     */
    public int getUseLent265dec(int id) {
        if (mPlayer == null || mPlayerId == 0) return -1;
        try {
            return mPlayer.getUseLent265dec(id);
        } catch (Throwable t) {
            t.printStackTrace();
            return -1;
        }
    }

    /**
     * Upper bound applied by setPreviewDuration.
     */
    private static final int PREVIEW_DURATION_MAX = 300000;

    /**
     * Synchronized on the class so that concurrent opens create the list and run JPlayer.init only
     * once between them. It calls init on first use, and again whenever the list is empty, such as
     * after close has uninitialised the library.
     */
    private static synchronized void handleListInit() {
        if (handleList == null) {
            handleList = new Vector<>();
            PlayerLogger.i(TAG, "JPlayer.init");
            JPlayer.init();
        } else if (handleList.size() <= 0){
            JPlayer.init();
        }
    }

    /**
     * 设置当前流在音频服务中的音量
     * Set the volume of the current stream in the audio service.
     */
    public void setVolume(float vol) {
        if (mPlayer == null || mPlayerId == 0) return;
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.setAudioVolume volume=" + vol);
        JPlayer.setAudioVolume(mPlayerId, vol);
    }

    /**
     * 获取当前流在音频服务中的音量
     */
    public float getVolume() {
        // Returns -1.0f when no session is open.
        if (mPlayer == null || mPlayerId == 0) return -1.0f;
        return JPlayer.getAudioVolume(mPlayerId);
    }

    public void setPlayBackRate(float rate) {
        if (mPlayer == null || mPlayerId == 0) return;
        PlayerLogger.i(TAG,  "JPlayer.setPlayBackRate rate=" + rate);
        mPlayer.setPlayBackRate(mPlayerId, rate);
    }

    /**
     * timestampArr and doStop are forwarded unchanged; -1 means no open session.
     */
    public int stopCache(long[] timestampArr, int doStop) {
        if (mPlayer == null || mPlayerId == 0) return -1;
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.stopCache forceStop=" + doStop);
        return JPlayer.stopCache(mPlayerId, timestampArr, doStop);
    }

    public int resumeCache() {
        if (mPlayer == null || mPlayerId == 0) return -1;
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.resumeCache");
        return JPlayer.resumeCache(mPlayerId);
    }

    /**
     * config may be a subclass such as GifRecordConfig and is passed as is; this and the other
     * recorder methods return -1 without an open session.
     */
    public int initRecorder(String path, String fmt, RecordConfig config) {
        if (mPlayer == null || mPlayerId == 0) return -1;
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.initRecorder filePath=" + path + " fmt=" + fmt + " config=" + config);
        return mPlayer.initRecorder(mPlayerId, path, fmt, config);
    }

    public int startRecorder() {
        if (mPlayer == null || mPlayerId == 0) return -1;
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.startRecorder");
        return mPlayer.startRecorder(mPlayerId);
    }

    public int stopRecorder() {
        if (mPlayer == null || mPlayerId == 0) return -1;
        PlayerLogger.i(TAG, mPlayerId, "JPlayer.stopRecorder");
        return mPlayer.stopRecorder(mPlayerId);
    }

    /**
     * 获取声波高度
     * Get audio volume height
     */
    public int getAudioVolumeHeight() {
        if (mPlayer == null || mPlayerId == 0) return -1;
        try {
            // Returns -1 with no open session but 0 if the native call throws.
            return mPlayer.getAudioVolumeHeight(mPlayerId);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * 如果启用硬解码 调用此方法获取硬解码名称
     */
    public String getHwDecoderName() {
        // Returns an empty string both with no session and when the native call throws.
        if (mPlayer == null || mPlayerId == 0) return "";
        try {
            return JPlayer.getHwDecoderName(mPlayerId);
        } catch (Throwable ignore) {
            return "";
        }
    }

    /**
     * 设置传输协议
     */
    public void setTransport(int type) {
        if (mPlayer == null || mPlayerId == 0) return;
        try {
            PlayerLogger.i(TAG, mPlayerId, "JPlayer.setTransport protocol=" + type);
            JPlayer.setTransport(mPlayerId, type);
        } catch (Throwable ignore) {
        }
    }

}
