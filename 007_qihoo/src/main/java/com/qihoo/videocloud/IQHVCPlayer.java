/*
 * Declares a stream player's lifecycle calls, from setDataSource and prepareAsync through start,
 * pause, seekTo and stop to release. Several of these calls declare IllegalStateException. Results
 * come back through the listener interfaces registered by the setOn...Listener methods, and most
 * of those callbacks carry an int handle as their first argument. The integer codes for errors and
 * info events, and the string keys for media information, are declared here as constants. Each
 * group is tied to a source-retained annotation, so lint can check arguments marked with it.
 */
package com.qihoo.videocloud;

import android.graphics.SurfaceTexture;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;

import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

public interface IQHVCPlayer {

    /**
     * Called with no arguments, unlike most callbacks here, so a listener shared by several
     * players cannot tell from the call which one became ready.
     */
    interface OnPreparedListener {
        void onPrepared();
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(int handle);
    }

    interface OnErrorListener {
        boolean onError(int handle, int errorType, int arg1);
    }

    interface OnCompletionListener {
        void onCompletion(int handle);
    }

    interface OnInfoListener {
        void onInfo(int handle, int infoType, int arg1);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(int handle, int width, int height);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(int handle, int value);
    }

    /**
     * Splits buffering into start, progress and stop callbacks, while OnBufferingUpdateListener
     * reports a single int value.
     */
    interface OnBufferingEventListener {
        void onBufferingStart(int handle);
        void onBufferingProgress(int handle, int value);
        void onBufferingStop(int handle);
    }

    /**
     * Carries no handle, unlike most other callbacks; all three positions are ints, matching
     * getCurrentPosition and getDuration.
     */
    interface onProgressChangeListener {
        void onProgressChange(int playedPosition, int duration, int bufferingPosition);
    }

    /**
     * Play Type
     */
    int PLAYTYPE_LIVE = 0;     // normal play (live play, asynchronous, seek to most lately frame).
    int PLAYTYPE_VOD = 1;      // vod play (asynchronous).

    @IntDef({PLAYTYPE_LIVE, PLAYTYPE_VOD})
    @Retention(RetentionPolicy.SOURCE)
    @interface PlayType {}

    /**
     * error type
     */
    int ERROR_PREPARE_FAILED                       = 1001;
    int ERROR_START_PLAY_FAILED                    = 1002;
    int ERROR_RECORD_FAILED                        = 1003;
    int ERROR_FORMATNOTSUPPORT                     = 1004;
    int ERROR_FILE_NOT_OPEN                        = 1005;
    int ERROR_PLAYER_PLUGIN_LOAD_FAILED            = 1006;     //加载so库失败

    /**
     * Lists all six error codes, 1001 through 1006; this range does not meet the error extra
     * (10000–10012), info (2000–2017) or info extra (20001–20005) ranges, so a value alone tells
     * its group.
     */
    @IntDef({ERROR_PREPARE_FAILED, ERROR_START_PLAY_FAILED, ERROR_RECORD_FAILED, ERROR_FORMATNOTSUPPORT, ERROR_FILE_NOT_OPEN, ERROR_PLAYER_PLUGIN_LOAD_FAILED})
    @Retention(RetentionPolicy.SOURCE)
    @interface Error {}

    /**
     * error extra info
     */
    int ERROR_EXTRA_UNKNOW                            = 10000;
    int ERROR_EXTRA_EMPTY                             = 10001;
    int ERROR_EXTRA_PREPARE_DISPATCH_FAILED           = 10002;
    int ERROR_EXTRA_PLAY_SET_SESSION_FAILED           = 10003;
    int ERROR_EXTRA_PLAY_OPEN_URL_FAILED              = 10004;
    int ERROR_EXTRA_PLAY_JPLAYER_OPEN_FAILED          = 10005;
    int ERROR_EXTRA_PLAY_SN_FAILED                    = 10006;
    int ERROR_EXTRA_PLAY_SUBSCRIBE_FAILED             = 10007;
    int ERROR_EXTRA_PLAY_UNSUPPORT_HARDWARE_DECODE    = 10008;
    int ERROR_EXTRA_PLAY_CONNECT_FAILED               = 10009;
    int ERROR_EXTRA_RECORD_ERROR                      = 10010;
    int ERROR_EXTRA_RECORD_FILE_ERROR                 = 10011;
    int ERROR_EXTRA_FORMAT_NOT_SUPPORT                = 10012;

    @IntDef({ERROR_EXTRA_UNKNOW, ERROR_EXTRA_EMPTY, ERROR_EXTRA_PREPARE_DISPATCH_FAILED, ERROR_EXTRA_PLAY_SET_SESSION_FAILED,
            ERROR_EXTRA_PLAY_OPEN_URL_FAILED, ERROR_EXTRA_PLAY_JPLAYER_OPEN_FAILED, ERROR_EXTRA_PLAY_SN_FAILED, ERROR_EXTRA_PLAY_SUBSCRIBE_FAILED,
            ERROR_EXTRA_PLAY_UNSUPPORT_HARDWARE_DECODE,ERROR_EXTRA_PLAY_CONNECT_FAILED, ERROR_EXTRA_RECORD_ERROR, ERROR_EXTRA_RECORD_FILE_ERROR, ERROR_EXTRA_FORMAT_NOT_SUPPORT})
    @Retention(RetentionPolicy.SOURCE)
    @interface ErrorExtra {}

    /**
     * info type
     */
    int INFO_PLAYER_OPEN_SUCCESS                       = 2000;
    int INFO_RECORD_TIMER                              = 2001;
    int INFO_RECORD_END                                = 2002;
    int INFO_LIVE_PLAY_START                           = 2003;
    int INFO_LIVE_PLAY_SPEED                           = 2004;
    int INFO_LIVE_PLAY_FPS                             = 2005;
    int INFO_SESSION_CLOSED                            = 2006;
    int INFO_CONNECT_INBACKGOURND                      = 2007;
    int INFO_VIDEO_CACHE                               = 2008;
    int INFO_PLAY_H265                                 = 2009;  //流的压缩编码格式是H265
    int INFO_PLAYER_CLOSE                              = 2010;  // Player stop completed
    int INFO_DEVICE_RENDER_QUERY_SURFACE               = 2011;
    int INFO_DEVICE_RENDER_SURFACE_CHANGE              = 2012;
    int INFO_DEVICE_RENDER_FIRST_FRAME                 = 2013;
    int INFO_DEVICE_RENDER_ERR                         = 2014;
    int INFO_RENDER_RESET_SURFACE                      = 2015;  //外部resetSurface通知渲染层
    int INFO_PLAYER_PLUGIN_START_DOWNLOAD              = 2016;     //通知插件开始下载
    int INFO_PLAYER_PLUGIN_DOWNLOAD_SUCCESS            = 2017;     //通知插件下载成功

    @IntDef({INFO_PLAYER_OPEN_SUCCESS, INFO_RECORD_TIMER, INFO_RECORD_END, INFO_LIVE_PLAY_START, INFO_LIVE_PLAY_SPEED, INFO_LIVE_PLAY_FPS, INFO_SESSION_CLOSED, INFO_CONNECT_INBACKGOURND, INFO_VIDEO_CACHE, INFO_PLAY_H265
            , INFO_PLAYER_CLOSE, INFO_DEVICE_RENDER_QUERY_SURFACE, INFO_DEVICE_RENDER_SURFACE_CHANGE, INFO_DEVICE_RENDER_FIRST_FRAME, INFO_DEVICE_RENDER_ERR, INFO_RENDER_RESET_SURFACE, INFO_PLAYER_PLUGIN_START_DOWNLOAD, INFO_PLAYER_PLUGIN_DOWNLOAD_SUCCESS})
    @Retention(RetentionPolicy.SOURCE)
    @interface Info {}

    /**
     * info extra
     */
    int INFO_EXTRA_EMPTY                               = 20001;
    /**
     * Info extras run from 20001 to 20005, so 20000 belongs to no group.
     */
    int INFO_EXTRA_VIDEO_CACHE_SUCCESS                 = 20002;
    int INFO_EXTRA_VIDEO_CACHE_FAILED                  = 20003;
    int INFO_EXTRA_H265_START_PLAY                     = 20004;
    int INFO_EXTRA_H265_PLAY_FAILED                    = 20005;

    @IntDef({INFO_EXTRA_EMPTY, INFO_EXTRA_VIDEO_CACHE_SUCCESS, INFO_EXTRA_VIDEO_CACHE_FAILED, INFO_EXTRA_H265_START_PLAY, INFO_EXTRA_H265_PLAY_FAILED})
    @Retention(RetentionPolicy.SOURCE)
    @interface InfoExtra {}

    /**
     * The video width(value type is Integer).
     */
    String KEY_MEDIA_INFO_VIDEO_WIDTH_INT = "video_width";

    /**
     * The video height(value type is Integer).
     */
    String KEY_MEDIA_INFO_VIDEO_HEIGHT_INT = "video_height";

    /**
     * The video fps(value type is Integer).
     */
    String KEY_MEDIA_INFO_VIDEO_FPS_INT = "video_fps";

    /**
     * The video format(value type is String).
     */
    String KEY_MEDIA_INFO_VIDEO_FORMAT_STRING = "video_format";

    /**
     * The audio format(value type is String).
     */
    String KEY_MEDIA_INFO_AUDIO_FORMAT_STRING = "audio_format";

    /**
     * The audio channel(value type is Integer).
     */
    String KEY_MEDIA_INFO_AUDIO_CHANNEL_INT = "audio_channel";

    /**
     * The audio sample rate(value type is Integer).
     */
    String KEY_MEDIA_INFO_AUDIO_SAMPLE_RATE_INT = "audio_sample_rate";

    /**
     * The bitrate (value type is Integer).
     */
    String KEY_MEDIA_INFO_BITRATE_INT = "bitrate";

    /**
     * The doc comments give each key's value type, Integer or String, matching its _INT or _STRING
     * suffix; getMediaInformation returns Map<String, Object>, so a reader must cast, and unboxing
     * the null returned for an absent key throws NullPointerException.
     */
    @StringDef({KEY_MEDIA_INFO_VIDEO_WIDTH_INT, KEY_MEDIA_INFO_VIDEO_HEIGHT_INT, KEY_MEDIA_INFO_VIDEO_FPS_INT,
            KEY_MEDIA_INFO_VIDEO_FORMAT_STRING, KEY_MEDIA_INFO_AUDIO_FORMAT_STRING, KEY_MEDIA_INFO_AUDIO_CHANNEL_INT,
            KEY_MEDIA_INFO_AUDIO_SAMPLE_RATE_INT, KEY_MEDIA_INFO_BITRATE_INT})
    @Retention(RetentionPolicy.SOURCE)
    @interface MediaInfoKey {}

    /**
     * QHVCTextureView implements ILiveCloudDisplay and so can be passed here.
     */
    public void setDisplay(ILiveCloudDisplay liveCloudDisplay);

    public void setDataSource(@PlayType int playType, @NonNull String token, @NonNull String cruId) throws IOException,
            IllegalArgumentException, IllegalStateException;

    public void setDataSource(@PlayType int playType, @NonNull String token, @NonNull String cruId, @Nullable Map<String, Object> options)
            throws IOException, IllegalArgumentException, IllegalStateException;

    /**
     * Returns void, so readiness can only be learned through a registered OnPreparedListener or
     * OnErrorListener.
     */
    public void prepareAsync() throws IllegalStateException;

    public void start() throws IllegalStateException;

    public boolean isPlaying();

    public void pause() throws IllegalStateException;

    public boolean isPaused();

    /**
     * pos is an int, like getCurrentPosition and getDuration; completion of the seek is reported
     * through OnSeekCompleteListener.
     */
    public void seekTo(int pos) throws IllegalStateException;

    public int getCurrentPosition();

    public int getDuration();

    public void stop() throws IllegalStateException;

    public void release();

    public void setMute(boolean isMute) throws IllegalStateException;

    public boolean isMute();

    public void setVolume(float volume)  throws IllegalStateException;

    public float getVolume()  throws IllegalStateException;

    public void setScreenOnWhilePlaying(boolean screenOn);

    public int getPlayerId();

    /**
     * Keys and value types are the MediaInfoKey constants above.
     */
    public Map<String, Object> getMediaInformation();

    public void setOnPreparedListener(OnPreparedListener listener);

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    public void setOnErrorListener(OnErrorListener listener);

    public void setOnCompletionListener(OnCompletionListener listener);

    public void setOnInfoListener(OnInfoListener listener);

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    public void setOnBufferingEventListener(OnBufferingEventListener listener);

    public void setOnProgressChangeListener(onProgressChangeListener listener);

    /**
     * surfaceCmd is a free-form string; QHVCTextureView sends "new", "destroy", "pause", "resume"
     * and "query", passing a null texture with "destroy" and "pause".
     */
    public void setSurface(String surfaceCmd, SurfaceTexture surface);

    /**
     * QHVCTextureView calls this with origin 0,0 and the full view size when its surface texture
     * becomes available.
     */
    public void setSurfaceViewport(int viewLeft, int viewTop, int viewWidth, int viewHeight);

}
