/*
 * Binds Java to the native player libraries: a static initializer loads them, and nearly every
 * member is a native declaration with no Java body. A player is addressed by a long value: openEx
 * and setSessionEx return a long, and most other methods take a handle as first argument, or a
 * streamAddr for the recording calls. Instance and static natives are mixed, so some operations
 * need a JPlayer object while others do not. setSurface is the only method with Java logic,
 * routing a null surface to detachSurface and any other to setSurfaceEx. Events come back through
 * the PlayerCallback registered with setPlayerCallback.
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

/**
 * Holds no field except LOG_TAG, so an instance carries no Java-side state between native calls.
 */
public class JPlayer
{
    private static final String LOG_TAG = "JPlayer";

    //libtranscore.so  libviewer.so  libqhffmpeg.so  libjplayer.so
    static
    {
        //加载本地库
        LocalSoLoadManager.getInstance().loadSo(new String[]{
            "transcore",
            "viewer",
            "qhffmpeg",
            "jplayer"
        });
    }


    /**
     * Natives such as this one are only reached after the class initializes, and the static
     * initializer above requests transcore, viewer, qhffmpeg and jplayer first, so no native call
     * runs before the libraries are loaded.
     */
    public static native int init();

    /**
     * Neither init nor uninit takes a handle, so they act on the library rather than on one
     * player.
     */
    public static native int uninit();

    /**
     * 注册播放器回调
     */
    public native  int setPlayerCallback(long handle, PlayerCallback callback);

    /**
     * 打开媒体数据源
     */
    public native long openEx(String url,String url_src, String referer, String cookie, int is_live,int decrpty, int play, int play_time, String idc, int from, Map<String, Object> output);

    /**
     * 打开媒体数据源
     */
    public native long setSessionEx(long handle, String url, String referer, String cookie, String idc, int is_live, int deprecated, int play, int callApi, Map<String, Object> output);

    /**
     * Carries a from argument like openEx and onPlayerMsg; the Java side passes it straight to
     * native code.
     */
    public native void close(long handle, int from);

    /**
     * 设置静音，true为静音，false为非静音
     */
    public native void setMute(long handle, boolean mute);

    public native void playSound(long handle);

    /**
     * 停止数据播放
     */
    public native void stop(long handle);


    /**
     * 直播开始播放
     */
    public native void startLiveEx(long handle, Map<String, Object> output);
    /**
     * 截图保存到文件
     */
    public native boolean snapshot(long handle, String fileName);

    public native void setLogPrint(int loglevel, int filter, String filename);

    public native void setTransportLog(String filename);

    /**
     * A shorter open with only url, referer and live flag, and no output map.
     */
    public native long openVideoUrl(String url, String referer, int is_live);



    public native long openHls(String url, int is_m3u8, int player_type, int cache_seg_count, int play_type, String idc);

    /**
     * 跳转到某一时刻
     */
    public native int seekTo(long handle, int pos);

    /**
     * Takes a seektime besides the position, where seekTo takes the position alone.
     */
    public native int seekToAccurate(long handle, int pos, int seektime);

    /**
     * 暂停播放
     */
    public native int pause(long handle, int isPause);

    /**
     * 上报播放进度
     */
    public native long position(long handle, boolean reportToPlayer);


    public native long getCacheDuration(long handle);


    public native int trustPts(long handle, int trustPtsMode);


    /**
     * Takes a codec id and a codec name along with the hardware flag; getUseHwDecoder reads back
     * an int.
     */
    public native void setUseHwDecoderPriorityEx(long handle, int hwdecode, int codecId, String codecName);

    public native int getUseHwDecoder(long handle);


    public native void setUseQy265dec(long handle, int use);

    public native int getUseQy265dec(long handle);

    public native void setUseLent265SoPath(long handle, String path);

    public native void setUseLent265dec(long handle, int use);

    public native int getUseLent265dec(long handle);

    public static native void renderInit(long handle,int width,int height);
    /**
     * renderInit, renderDraw, setRotate and the surface calls are static, so they need only a
     * handle and no JPlayer instance.
     */
    public static native void renderDraw(long handle);
    /**
     * vr角度调整
     */
    public static native void setRotate(long handle,float x ,float y ,float z, float angle);
    /**
     * opengldraw绑定surface，sur为null时解绑
     */
    public static void setSurface(String from, long handle, Surface sur)
    {
        // The null case is split off first because the other branch logs sur.hashCode(), which
        // would throw on null.
        if (sur == null) {
            PlayerLogger.i(LOG_TAG, "setSurface sur=" + sur + " handle=" + handle + " from=" + from);
            // Unbinding goes through its own native call instead of passing null to setSurfaceEx.
            detachSurface(handle);
        } else {
            PlayerLogger.i(LOG_TAG, "setSurface sur=" + sur + " handle=" + handle + " hashCode=" + sur.hashCode() + " from=" + from);
            setSurfaceEx(handle, sur);
        }
    }
    /**
     * 解绑surface
     */
    private static native void detachSurface(long handle);
    /**
     * Both surface natives are private, so outside code binds and unbinds only through setSurface
     * and its logging.
     */
    private static native void setSurfaceEx(long handle, Surface sur);
    /**
     * 设置可多个通道同时解码的参数
     */
    public static native int multipleRegister(long handle, int type, int count);
    /**
     * 设置为vr渲染模式
     */
    public static native void setVr(long handle, boolean enable);
    /**
     * 设置显示参数
     */
    public static native void playerSetting(long handle, PlayerSettings settings);

    public static native void setTranslate(long handle, float horizontal, float vertical);

    public static native void setDisplayMode(long handle, int mode);

    /**
     * APP进入后台调
     */
    public static native void inBackground(long handle,boolean isSet);

    /**
     * 改变视频显示大小
     */
    public static native void halfDisplay(long handle,int mode);

    /**
     * The recording calls name their first argument streamAddr rather than handle.
     */
    public static native void startRecordAAC(long streamAddr, Object obj, int from, long time);

    public static native void stopRecordAAC(long handle);

    public static native long getcurrentstreamtime(long handle);

    public static native void addtogroup(long handle,int groupId);

    /**
     * genthumb and getmediaInfo work on a file path and take no handle, so they do not need an
     * opened player.
     */
    public static native int genthumb(String srcvideopath, String imgpath, int seec, int w, long h);

    public static native int getmediaInfo(String videopath, MediaInfo info);



    public static native void setCacheFilePath(long handle, String fpath,long cachesize, long proidc);


    public static native void setPlayMode(long handle, int mode);

    public static native void setPreviewDuration(long handle,  int duration);


    public static native int getAudioInfo(long hanlde, AudioInfo audioinfo);


    public static native void getMediaInformation(long handle, MediaInformation information);
    /**
     * Takes no handle, so it is not tied to any one player.
     */
    public static native void setAppContext(final Context context);
    //描述当前通道流类型
    public static native void setStreamType(long handle,int type);
    public static native void setAudioVolume(long handle, float volume);
    public static native float getAudioVolume(long handle);

    public static native int stopCache(long handle, long sids[], int count);

    public static native int resumeCache(long handle);

    public native void setPlayBackRate(long handle, float rate);
    /**
     * 初始化录制器
     */
    public native int initRecorder(long streamAddr, String tag, String path, RecordConfig config);

    public native int startRecorder(long streamAddr);

    public native int stopRecorder(long streamAddr);

    public native int getAudioVolumeHeight(long streamAddr);

    /**
     * Handle-free, like init and setAppContext.
     */
    public static native String getNativeVersion();

    public static native int testCrash(int test);
    /**
     * 获取硬解码器名称
     */
    public static native String getHwDecoderName(long handle);

    public static native void setTransport(long handle, int type);

    public static native int writeStream(long handle, int type, long data, int size, long pts, long dts, int flag, long packet);

    public static native int getAVSync(long handle);

    /**
     * setReferer and setHttpHeader act on a handle that is already open, whereas openEx takes
     * referer and cookie at open time.
     */
    public native boolean setReferer(long handle, String referer);


    public native int setHttpHeader(long handle, String header);


    public native void setDecryptKey(long handle, String key, int len);

    public native void enableAnalyzeSei(long handle, int enable, int type);


    public native void enableAnalyzeSeiEx(long handle, int enable, int type, int threshold);
    public native void enableBufferingLogic(long handle, int enable);

    /**
     * Static, unlike the SEI and buffering switches just above, so it can be called without a
     * JPlayer instance.
     */
    public static native void setFrameDataCallBack(long handle, int needvideoframe, int needaudioframe, int format, Map<String, Object> output);
    /**
     * 设置变量到C中
     */
    public native void setShared(long handle, int msgID, int value, String extra, long ptr);

    /**
     * 获取播放状态
     */
    public static native PlayerStatus getPlayStatus(long handle);


    public static native void flushLiveDecoder(long handle);

    public native void setAdapterDecoderFlag(long handle, int adapter);

    /**
     * 注册 delay 回调
     */
    public static native void setDelayCallBack(long handle, int enabled);
}
