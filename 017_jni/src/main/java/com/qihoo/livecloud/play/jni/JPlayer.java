/*
 * Declares the Java side of a native media player: a static initializer loads four native
 * libraries, and nearly every method is a native call that takes a long handle as its first
 * argument. openEx, openVideoUrl and openHls return a long. setSessionEx takes one handle and
 * returns another, and the remaining methods act on a handle the caller already holds. Instance
 * natives need a JPlayer object even though they are handle-based, while the static natives can be
 * called without one. setSurface is the only method with Java logic: it chooses between attaching
 * and detaching a surface.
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
import com.qihoo.videocloud.model.PlayerStatus;

import java.util.Map;

public class JPlayer {

    static {
        // Runs once, at class initialization, before any native member of this class can be used;
        // Transcode requests the same four names.
        LocalSoLoadManager.getInstance().loadSo(new String[]{"transcore", "viewer", "qhffmpeg", "jplayer"});
    }
        
    /*SDK初始化*/
    public native static int init();
    
    /*反初始化*/
    public native static int uninit();

    public native int setPlayerCallback(long handle, PlayerCallback callback);

    /**
     * Takes addresses, timeouts, switch counts and cache settings in one call, and returns a long,
     * the same type every other method takes as its handle.
     */
    public native long openEx(String flv,
                              String referer,
                              String cookies,
                              String cdn_ip,
                              int switch_no,
                              int switch_hub_no,
                              int start_loading_timeout,
                              int open_type,
                              String cache_name,
                              int cache_size,
                              Map<String,Object> cache_range);

    /**
     * Unlike openEx, this takes an existing handle plus a rate_type, and has no switch_no,
     * cache_name or cache_size parameters.
     */
    public native long setSessionEx(long handle, String flv,
                                    String referer,
                                    String cookies,
                                    String cdn_ip,
                                    int start_loading_timeout,
                                    int open_type,
                                    int rate_type,
                                    int switch_hub_no,
                                    Map<String,Object> cache_range);

    /*关闭播放器*/
    public native void close(long handle, int clean_config);
    
    /*静音 */
    public native void setMute(long handle, boolean mute);

    public native void playSound(long handle);

    /*软停 */
    public native void stop(long handle);
    
    /*启动播放器 */
    public native void startLiveEx(long handle, Map<String, Object> params);

    /**
     * Reports its outcome as a boolean, while most other operations return an int code or nothing.
     */
    public native boolean snapshot(long handle, String pic_path);
    
    /*日志输出设置*/
    public native void setLogPrint(int level, int type, String path);

    public native void setTransportLog(String path);

    public native long openVideoUrl(String flv, String referer, int startLoadingTimeout);

    public native long openHls(String flv, int width, int height, int openType, int allowDNS, String httpdns_ip);

    public native int seekTo(long handle, int timestampMs);

    /**
     * Takes the same arguments as seekTo plus a start-loading timeout.
     */
    public native int seekToAccurate(long handle, int timestampMs, int startLoadingTimeout);

    public native int pause(long handle, int enable);

    public native long position(long handle, boolean absolute);

    public native long getCacheDuration(long handle);

    public native int trustPts(long handle, int trustPts);

    /**
     * Unlike the other decoder switches, which take one int, this takes a use flag, a priority and
     * a force string together.
     */
    public native void setUseHwDecoderPriorityEx(long handle, int use, int priority, String force);

    public native int getUseHwDecoder(long handle);

    public native void setUseQy265dec(long handle, int value);

    public native int getUseQy265dec(long handle);

    public native void setUseLent265SoPath(long handle, String soPath);

    public native void setUseLent265dec(long handle, int value);

    public native int getUseLent265dec(long handle);

    /**
     * The render, rotate and surface members are static, so they work from the handle alone
     * without a JPlayer instance.
     */
    public static native void renderInit(long handle, int width, int height);

    public static native void renderDraw(long handle);

    public static native void setRotate(long handle, float x, float y, float z, float rotateAngle);

    /**
     * A null surface goes to detachSurface instead of setSurfaceEx, so this path never hands a
     * null Surface to setSurfaceEx. tag only labels the log line with the caller.
     */
    public static void setSurface(String tag, long handle, Surface sur) {
        if (sur == null) {
            PlayerLogger.i("JPlayer", "setSurface sur=" + sur + " handle="+ handle + " from=" + tag);
            detachSurface(handle);
            return;
        }
        // Logging the Surface hashCode lets separate calls be matched to the same Surface object.
        PlayerLogger.i("JPlayer", "setSurface sur=" + sur + " handle="+ handle + " hashCode="+ sur.hashCode() + " from=" + tag);
        setSurfaceEx(handle, sur);
    };
    /**
     * Both natives are private, so surface changes from outside the class always pass through
     * setSurface and its logging.
     */
    private static native void setSurfaceEx(long handle, Surface sur);
    private static native void detachSurface(long handle);

    public static native int multipleRegister(long handle, int displayMode, int audioMode);

    public static native void setVr(long handle, boolean mode);

    public static native void playerSetting(long handle, PlayerSettings settings);

    public static native void setTranslate(long handle, float x, float y);

    public static native void setDisplayMode(long handle, int mode);

    public static native void inBackground(long handle, boolean mode);

    public static native void halfDisplay(long handle, int mode);

    public static native void startRecordAAC(long handle, Object object, int mode, long file_size);

    public static native void stopRecordAAC(long handle);

    public static native long getcurrentstreamtime(long handle);

    public static native void addtogroup(long handle, int fps);

    /**
     * genthumb and getmediaInfo take a string tag instead of a handle, unlike almost every other
     * member.
     */
    public static native int genthumb(String tag, String pictureName, int type, int frameNums, long interval_ms);

    public static native int getmediaInfo(String tag, MediaInfo mediaInfo);

    public static native void setCacheFilePath(long handle, String path, long capacity, long cacheSize);

    public static native void setPlayMode(long handle, int mode);

    public static native void setPreviewDuration(long handle, int duration);

    /**
     * The caller supplies the AudioInfo object, and the int result comes straight from native
     * code.
     */
    public static native int getAudioInfo(long handle, AudioInfo audioInfo);

    public static native void getMediaInformation(long handle, MediaInformation mediaInformation);

    public static native void setAppContext(Context applicationContext);

    public static native void setStreamType(long handle, int type);

    public static native void setAudioVolume(long handle, float volume);

    public static native float getAudioVolume(long handle);

    /**
     * file_length is passed as a long array, the only array argument in the class.
     */
    public static native int stopCache(long handle, long[] file_length, int qvodDownloadId);

    public static native int resumeCache(long handle);

    public native void setPlayBackRate(long handle, float speed);

    public native int initRecorder(long handle, String url, String path, RecordConfig recordConfig);

    public native int startRecorder(long handle);

    public native int stopRecorder(long handle);

    public native int getAudioVolumeHeight(long handle);

    /**
     * Static and handle-free, so it can be called before any player is opened.
     */
    public native static String getNativeVersion();

    public native static int testCrash(int type);

    public static native String getHwDecoderName(long handle);

    public static native void setTransport(long handle, int natvie);

    /**
     * The payload is given as a long plus a byte size, not as a Java array, together with pts,
     * dts, a key-frame flag and a format value.
     */
    public static native int writeStream(long handle, int streamType,
                                         long data, int size, long pts, long dts, int keyFrame, long format);
    public static native int getAVSync(long handle);

    /**
     * setReferer reports a boolean, while setHttpHeader returns an int code.
     */
    public native boolean setReferer(long handle, String refer);

    public native int setHttpHeader(long handle, String value);

    public native void setDecryptKey(long handle, String decryptKey, int decryptType);

    public native void enableAnalyzeSei(long handle, int enable, int seiCusttomType);

    /**
     * Same as enableAnalyzeSei with an extra skipDecoding flag.
     */
    public native void enableAnalyzeSeiEx(long handle, int enable,
                                       int skipDecoding, int seiCusttomType);

    public native void enableBufferingLogic(long handle, int enable);

    /**
     * Static, with an int data, type and what plus an extension map, unlike the instance SEI
     * switches above.
     */
    public static native void setFrameDataCallBack(long handle, int data, int type,
                                                   int what, Map<String, Object> ext);

    public native void setShared(long handle, int did, int index, String value, long size);

    public static native PlayerStatus getPlayStatus(long handle);

    public static native void flushLiveDecoder(long handle);

    public native void setAdapterDecoderFlag(long handle, int level);
}
