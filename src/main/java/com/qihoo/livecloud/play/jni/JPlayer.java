/*
 * Binds Java to the native player libraries. Nearly every member is a native method, and most take
 * a long handle that selects the player instance a call acts on. The static block loads the
 * libraries when the class is first initialized, so they are present before any native method
 * runs. setSurface is the only method with Java logic: it sends a null surface to detachSurface
 * and any other surface to setSurfaceEx. Some natives are static and others are instance methods,
 * so the instance ones need a JPlayer object even though the target is chosen by handle.
 */
package com.qihoo.livecloud.play.jni;

import android.content.Context;
import android.view.Surface;

import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.play.AudioInfo;
import com.qihoo.livecloud.play.MediaInfo;
import com.qihoo.livecloud.play.RecordConfig;
import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.tools.LocalSoLoadManager;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.videocloud.model.MediaInformation;

import java.util.Map;

public class JPlayer {

    static {
        // Loads the four libraries in the listed order inside the static initializer. This runs
        // once when the class initializes, before the first native call below, which would
        // otherwise fail with UnsatisfiedLinkError for lack of a bound symbol.
        LocalSoLoadManager.getInstance().
                loadSo(new String[]{"transcore", "viewer", "ffmpeg", "jplayer"});
    }
    
    /**
     * init and uninit take no handle and return an int, unlike the per-handle methods that follow.
     */
    public static native int init();

    public static native int uninit();

    /**
     * Each PlayerCallback method also receives a handle as its first argument, which lets one
     * callback object serve several registered handles.
     */
    public native int setPlayerCallback(long handle, PlayerCallback callback);

    /**
     * Takes the source name, credentials, timing and flag values and a header map, and returns a
     * long. openVideoUrl and openHls below are alternative openers with fewer parameters that also
     * return a long.
     */
    public native long openEx(String filename, String appId, String uid, String token,
                                     int serialTag, int protocol, int passwdCrcLen, int bufferTime, String stage,
                                     int openFlags, Map<String, Object> mapHeader);

    /**
     * Set session object for the specified player.
     *
     * @param hPlayer     handle to a created player object
     * @param sessionid   session id
     * @param upkey       up key
     * @param localdowm   down key
     * @param sysinfo     system info
     */
    public native long setSessionEx(long hPlayer,
                                           String sessionid, String upkey, String localdowm,
                                           String sysinfo,
                                           int preview, int thumb, int previewTime, int transportType, Map<String, Object> mapHeader);

    public native void close(long handle, int force);

    /**
     * mute
     *
     * @param hdl handle to a created player object;
     */
    public native void setMute(long hdl, boolean mute);


    /**
     * play Sound
     *
     * @param hdl handle to a created player object;
     */
    public native void playSound(long hdl);

    /**
     * stop player
     *
     * @param hdl handle to a created player object
     */
    public native void stop(long hdl);


    public native void startLiveEx(long hPlayer, Map<String, Object> mapHeader);

    public native boolean snapshot(long hdl, String path);

    public native void setLogPrint(int logLevel, int debugFlag, String name);

    public native void setTransportLog(String name);

    /*
    从url打开
    */
    public native long openVideoUrl(String filename, String seed, int openFlags);

    /*
    打开HLS
    */
    public native long openHls(String filename, int serialTag, int seamLess, int openFlags, int maxDownloadSpeed, String encryptKey);

    /**
     * seekTo takes a time in milliseconds, while seekToAccurate takes a pos and a beforeReboot
     * value, both as plain ints.
     */
    public native int seekTo(long hdl, int msec);

    public native int seekToAccurate(long hdl, int pos, int beforeReboot);

    public native int pause(long hdl, int msec);

    public native long position(long hdl);

    public native long getCacheDuration(long hPlayer);

    public native int trustPts(long hdl, final int playdur);

    public native void setUseHwDecoderPriorityEx(long hdl, final int headEnger, final int timeout, String packageName);

    public native int getUseHwDecoder(long hdl);

    public native void setUseQy265dec(long hdl, int use265dec);

    public native int getUseQy265dec(long hdl);

    public native void setUseLent265SoPath(long hdl, String soPath);

    public native void setUseLent265dec(long hdl, int use265dec);

    public native int getUseLent265dec(long hdl);

    public static native void renderInit(long hdl, int width, int height);

    public static native void renderDraw(long hdl);

    public static native void setRotate(long hdl, float xAngle, float yAngle, float zAngle,
                                        float scale);

    /**
     * Logs every request with the caller-supplied tag, handle and surface before delegating, so
     * each attach or detach can be traced back to its caller.
     */
    public static void setSurface(String tag, long hdl, Surface sur) {
        // A null Surface means unbind, so it never reaches setSurfaceEx. This branch also leaves
        // hashCode out of the log, since calling it on null would throw NullPointerException.
        if (sur == null) {
            PlayerLogger.i("JPlayer", "setSurface sur=" + sur + " handle=" + hdl + " from=" + tag);
            detachSurface(hdl);
        } else {
            // The hashCode is logged so that successive calls handing one handle different Surface
            // objects can be told apart in the log.
            PlayerLogger.i("JPlayer", "setSurface sur=" + sur + " handle=" + hdl + " hashCode=" + sur.hashCode() + " from=" + tag);
            setSurfaceEx(hdl, sur);
        }
    }

    // 内部使用，外部请调用setSurface
    private static native void setSurfaceEx(long hdl, Surface sur);

    // 内部使用，外部请调用setSurface
    private static native void detachSurface(long hdl);

    public static native int multipleRegister(long hdl, int multip, int max_file_size);

    public static native void setVr(long hdl, boolean vr);

    public static native void playerSetting(long hdl, PlayerSettings playerSettings);

    public static native void setTranslate(long hdl, float x, float y);

    public static native void setDisplayMode(long hdl, int mode);

    public static native void inBackground(long hdl, boolean backgournd);

    public static native void halfDisplay(long hdl, int half);

    /**
     * recordCallback is typed as Object, so any object compiles here and the Java side checks
     * nothing about its shape.
     */
    public static native void startRecordAAC(long hdl, Object recordCallback, int recordFlag, long userData);

    public static native void stopRecordAAC(long hdl);

    public static native long getcurrentstreamtime(long hdl);

    public static native void addtogroup(long hdl, int group);

    /**
     * genthumb and getmediaInfo take a file path and no handle. getmediaInfo fills the
     * caller-supplied MediaInfo object and returns an int.
     */
    public static native int genthumb(String filePath, String thumbnailPath, int thumbnailWidth,
                                      int thumbnailHeight, long cursor);

    public static native int getmediaInfo(String path, MediaInfo mediaInfo);

    public static native void setCacheFilePath(long hdl, String filePath, long maxDisksize,
                                               long maxwritebps);

    public static native void setPlayMode(long hdl, int mode);

    public static native void setPreviewDuration(long hdl, int duration);

    public static native int getAudioInfo(long hdl, AudioInfo audioInfo);

    public static native void getMediaInformation(long hdl,MediaInformation mediaInfo);

    public static native void setAppContext(Context appContext);

    public static native void setStreamType(long hdl, int streamType);

    public static native void setAudioVolume(long hdl, float left);

    public static native float getAudioVolume(long hdl);

    public native void setPlayBackRate(long hdl, float playBackRate);

    /**
     * Only initRecorder receives the output path, format and RecordConfig. startRecorder and
     * stopRecorder take just the handle, so file and config can only be given here.
     */
    public native int initRecorder(long hdl, String filePath, String format,
                                   RecordConfig config);

    public native int startRecorder(long hdl);

    public native int stopRecorder(long hdl);

    public native int getAudioVolumeHeight(long hdl);

    public native void setDecryptKey(long hdl, String keyStr, int keyNum);

    public native void enableBufferingLogic(long hPlayer, int enable);

    public native void enableAnalyzeSei(long hPlayer, int enable);

    /**
     * The count is passed next to the ids array rather than being read from its length.
     */
    public static native int stopCache(long hdl, long[] ids, int count);

    public static native int resumeCache(long hdl);

    public native boolean setReferer(long hdl,String refererStr);

    public static native String getNativeVersion();

    public static native int testCrash(int crash);

    public static native String getHwDecoderName(long hdl);

    public static native void setTransport(long hdl, int transType);

    /**
     * The data arrives as a long buf plus size and offset, not as a Java array, with streamId,
     * flags, a pts and a total size passed alongside.
     */
    public static native int writeStream(long hdl, int streamId, long buf, int size, long flags, long ptsLong,
                                   int offset, long mTotalSize);

    public static native int getAVSync(long hdl);
}
