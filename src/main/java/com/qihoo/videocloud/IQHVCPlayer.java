/*
 * Defines the basic contract for a player of live or on-demand streams. Integer constants sit in
 * separate numeric ranges: play types 0 to 1, errors from 1000, error extras from 10000, info
 * events from 2000 and info extras from 20001. These constants, and the string keys of the media
 * information map, are each grouped under a source-retained IntDef or StringDef annotation, which
 * lint and the IDE check but the running code never sees. Callers hand the player a source through
 * setDataSource and drive it through methods that mostly return int status codes. Registered
 * listeners report events whose what and extra arguments are typed with those annotations.
 */
package com.qihoo.videocloud;

import android.graphics.SurfaceTexture;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;

import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

public interface IQHVCPlayer {
    /**
     * The playType argument of both setDataSource overloads takes one of these two values.
     */
    int PLAYTYPE_LIVE = 0;
    int PLAYTYPE_VOD = 1;

    /**
     * SOURCE retention strips the annotation from class files, so only lint flags a raw int
     * outside the set; at run time any int still passes.
     */
    @IntDef({PLAYTYPE_LIVE, PLAYTYPE_VOD})
    @Retention(RetentionPolicy.SOURCE)
    @interface PlayType {
    }

    /**
     * Success is 0, while every failure code is 1000 or above, so a caller can test a returned
     * status against ERROR_OK alone.
     */
    int ERROR_OK = 0;
    int ERROR_UNKNOW = 1000;
    int ERROR_PREPARE_FAILED = 1001;
    int ERROR_START_PLAY_FAILED = 1002;
    int ERROR_FORMATNOTSUPPORT = 1003;
    int ERROR_FILE_NOT_OPEN = 1004;
    int ERROR_PLAYER_PLUGIN_LOAD_FAILED = 1005;
    int ERROR_INVALID_PARAM = 1006;
    int ERROR_STATE_INVALID = 1007;
    int ERROR_IO_EXCEPTION = 1008;
    int ERROR_SECURITY_EXCEPTION = 1009;
    int ERROR_NOT_SUPPORT_OPERATION = 1010;
    int ERROR_STATE_AUTH_FAILED = 1011;

    @IntDef({ERROR_OK, ERROR_UNKNOW, ERROR_PREPARE_FAILED, ERROR_START_PLAY_FAILED, ERROR_FORMATNOTSUPPORT, ERROR_FILE_NOT_OPEN,
            ERROR_PLAYER_PLUGIN_LOAD_FAILED, ERROR_INVALID_PARAM, ERROR_STATE_INVALID, ERROR_IO_EXCEPTION, ERROR_SECURITY_EXCEPTION, ERROR_NOT_SUPPORT_OPERATION,
            ERROR_STATE_AUTH_FAILED})
    @Retention(RetentionPolicy.SOURCE)
    @interface Error {
    }

    /**
     * Extra error details live in the 10000 range, apart from the 1000-range primary codes, so the
     * what and extra arguments of onError never overlap.
     */
    int ERROR_EXTRA_UNKNOW = 10000;
    int ERROR_EXTRA_EMPTY = 10001;
    /**
     * The codes from here down are offsets from ERROR_EXTRA_EMPTY: this one is 10001 + 1 = 10002,
     * and FORMAT_NOT_SUPPORT is 10001 + 11 = 10012. A new code must take offset 12 or higher, or
     * it will collide with an existing value.
     */
    int ERROR_EXTRA_PREPARE_DISPATCH_FAILED = ERROR_EXTRA_EMPTY + 1;
    int ERROR_EXTRA_PLAY_SET_SESSION_FAILED = ERROR_EXTRA_EMPTY + 2;
    int ERROR_EXTRA_PLAY_OPEN_URL_FAILED = ERROR_EXTRA_EMPTY + 3;
    int ERROR_EXTRA_PLAY_JPLAYER_OPEN_FAILED = ERROR_EXTRA_EMPTY + 4;
    int ERROR_EXTRA_PLAY_SN_FAILED = ERROR_EXTRA_EMPTY + 5;
    int ERROR_EXTRA_PLAY_SUBSCRIBE_FAILED = ERROR_EXTRA_EMPTY + 6;
    int ERROR_EXTRA_PLAY_UNSUPPORT_HARDWARE_DECODE = ERROR_EXTRA_EMPTY + 7;
    int ERROR_EXTRA_PLAY_CONNECT_FAILED = ERROR_EXTRA_EMPTY + 8;
    int ERROR_EXTRA_RECORD_ERROR = ERROR_EXTRA_EMPTY + 9;
    int ERROR_EXTRA_RECORD_FILE_ERROR = ERROR_EXTRA_EMPTY + 10;
    int ERROR_EXTRA_FORMAT_NOT_SUPPORT = ERROR_EXTRA_EMPTY + 11;

    /**
     * The listing order differs from the declaration order, with RECORD_FILE_ERROR before
     * RECORD_ERROR; order inside an IntDef has no effect.
     */
    @IntDef({ERROR_EXTRA_UNKNOW, ERROR_EXTRA_EMPTY,
            ERROR_EXTRA_PREPARE_DISPATCH_FAILED, ERROR_EXTRA_PLAY_SET_SESSION_FAILED,
            ERROR_EXTRA_PLAY_OPEN_URL_FAILED, ERROR_EXTRA_PLAY_JPLAYER_OPEN_FAILED, ERROR_EXTRA_PLAY_SN_FAILED,
            ERROR_EXTRA_PLAY_SUBSCRIBE_FAILED, ERROR_EXTRA_PLAY_UNSUPPORT_HARDWARE_DECODE,
            ERROR_EXTRA_PLAY_CONNECT_FAILED, ERROR_EXTRA_RECORD_FILE_ERROR, ERROR_EXTRA_RECORD_ERROR,
            ERROR_EXTRA_FORMAT_NOT_SUPPORT})
    @Retention(RetentionPolicy.SOURCE)
    @interface ErrorExtra {
    }

    /**
     * Info event codes run without gaps from 2000 to 2019, and the Info annotation lists all
     * twenty of them.
     */
    int INFO_PLAYER_OPEN_SUCCESS = 2000;
    int INFO_LIVE_PLAY_START = 2001;
    int INFO_LIVE_PLAY_SPEED = 2002;
    int INFO_LIVE_PLAY_FPS = 2003;
    int INFO_SESSION_CLOSED = 2004;
    int INFO_CONNECT_INBACKGOURND = 2005;
    int INFO_VIDEO_CACHE = 2006;
    int INFO_PLAY_H265 = 2007;
    int INFO_PLAYER_CLOSE = 2008;
    int INFO_SEEK_FAILED = 2009;
    int INFO_DEVICE_RENDER_QUERY_SURFACE = 2010;
    int INFO_DEVICE_RENDER_SURFACE_CHANGE = 2011;
    int INFO_DEVICE_RENDER_FIRST_FRAME = 2012;
    int INFO_DEVICE_RENDER_ERR = 2013;
    int INFO_RENDER_RESET_SURFACE = 2014;
    int INFO_PLAYER_PLUGIN_START_DOWNLOAD = 2015;
    int INFO_PLAYER_PLUGIN_DOWNLOAD_SUCCESS = 2016;
    int INFO_PLAYER_AV_MANAGER_INIT_SUCCESS = 2017;
    int INFO_PLAYER_AV_NOT_SYNC = 2018;
    int INFO_FILE_OPEN = 2019;

    /**
     * Info extras start at 20001 rather than 20000, leaving them clear of the 2000-range primary
     * info codes.
     */
    int INFO_EXTRA_EMPTY = 20001;
    int INFO_EXTRA_VIDEO_CACHE_SUCCESS = 20002;
    int INFO_EXTRA_VIDEO_CACHE_FAILED = 20003;
    int INFO_EXTRA_H265_START_PLAY = 20004;
    int INFO_EXTRA_H265_PLAY_FAILED = 20005;

    @IntDef({INFO_PLAYER_OPEN_SUCCESS, INFO_LIVE_PLAY_START, INFO_LIVE_PLAY_SPEED, INFO_LIVE_PLAY_FPS,
            INFO_SESSION_CLOSED, INFO_CONNECT_INBACKGOURND, INFO_VIDEO_CACHE, INFO_PLAY_H265,
            INFO_PLAYER_CLOSE, INFO_SEEK_FAILED, INFO_DEVICE_RENDER_QUERY_SURFACE, INFO_DEVICE_RENDER_SURFACE_CHANGE,
            INFO_DEVICE_RENDER_FIRST_FRAME, INFO_DEVICE_RENDER_ERR, INFO_RENDER_RESET_SURFACE,
            INFO_PLAYER_PLUGIN_START_DOWNLOAD, INFO_PLAYER_PLUGIN_DOWNLOAD_SUCCESS,
            INFO_PLAYER_AV_MANAGER_INIT_SUCCESS, INFO_PLAYER_AV_NOT_SYNC, INFO_FILE_OPEN})
    @Retention(RetentionPolicy.SOURCE)
    @interface Info {
    }

    @IntDef({INFO_EXTRA_EMPTY, INFO_EXTRA_VIDEO_CACHE_SUCCESS, INFO_EXTRA_VIDEO_CACHE_FAILED, INFO_EXTRA_H265_START_PLAY, INFO_EXTRA_H265_PLAY_FAILED})
    @Retention(RetentionPolicy.SOURCE)
    @interface InfoExtra {
    }

    /**
     * Keys for the Map returned by getMediaInformation; the map holds Object values, so a reader
     * has to cast each value it looks up.
     */
    String KEY_MEDIA_INFO_AUDIO_BITRATE_INT = "audio_bitrate";
    //----------MediaInfo的KEY-------------
    //URL 信息
    String KEY_MEDIA_INFO_REAL_URL_STRING = "real_play_url";
    //	视频编码信息
    String KEY_MEDIA_INFO_VIDEO_DURATION_INT = "video_duration";
    String KEY_MEDIA_INFO_VIDEO_WIDTH_INT = "video_width";
    String KEY_MEDIA_INFO_VIDEO_HEIGHT_INT = "video_height";
    String KEY_MEDIA_INFO_VIDEO_FPS_INT = "video_fps";
    String KEY_MEDIA_INFO_VIDEO_FORMAT_STRING = "video_format";
    String KEY_MEDIA_INFO_VIDEO_DECODE_PIX_FORMAT_STRING = "video_decode_pix_format";

    /**
     * KEY_MEDIA_INFO_BITRATE_INT is a different key from KEY_MEDIA_INFO_AUDIO_BITRATE_INT declared
     * above, so the two bitrates are read separately.
     */
    String KEY_MEDIA_INFO_BITRATE_INT = "bitrate";
    //音频编码信息
    String KEY_MEDIA_INFO_AUDIO_FORMAT_STRING = "audio_format";
    String KEY_MEDIA_INFO_AUDIO_CHANNEL_INT = "audio_channel";
    String KEY_MEDIA_INFO_AUDIO_SAMPLE_RATE_INT = "audio_sample_rate";

    //流量信息
    String KEY_MEDIA_INFO_P2PTASK_DOWNLOAD_SPEED_LONG = "p2ptask_download_speed";
    String KEY_MEDIA_INFO_P2PTASK_CDN_DOWNLOAD_SPEED_LONG = "p2ptask_cdn_download_speed";
    String KEY_MEDIA_INFO_P2PTASK_P2P_DOWNLOAD_SPEED_LONG = "p2ptask_p2p_download_speed";
    String KEY_MEDIA_INFO_P2PTASK_P2P_DOWNLOAD_SIZE_LONG = "p2ptask_p2p_download_size";
    String KEY_MEDIA_INFO_P2PTASK_CDN_DOWNLOAD_SIZE_LONG = "p2ptask_cnd_download_size";
    String KEY_MEDIA_INFO_P2PTASK_CACHE_SIZE_LONG = "p2ptask_cache_size";
    String KEY_MEDIA_INFO_P2PTASK_TOTAL_SIZE_LONG = "p2ptask_total_size";
    String KEY_MEDIA_INFO_P2PTASK_CACHE_FINISH_BOOLEAN = "p2ptask_cache_finish";

    /**
     * All twenty media information keys are listed here, including the URL and audio bitrate keys
     * declared out of group order above.
     */
    @StringDef({KEY_MEDIA_INFO_VIDEO_DURATION_INT, KEY_MEDIA_INFO_VIDEO_WIDTH_INT,
            KEY_MEDIA_INFO_VIDEO_HEIGHT_INT, KEY_MEDIA_INFO_VIDEO_FPS_INT, KEY_MEDIA_INFO_VIDEO_FORMAT_STRING,
            KEY_MEDIA_INFO_VIDEO_DECODE_PIX_FORMAT_STRING, KEY_MEDIA_INFO_AUDIO_FORMAT_STRING,
            KEY_MEDIA_INFO_AUDIO_CHANNEL_INT, KEY_MEDIA_INFO_AUDIO_SAMPLE_RATE_INT, KEY_MEDIA_INFO_BITRATE_INT,
            KEY_MEDIA_INFO_P2PTASK_DOWNLOAD_SPEED_LONG, KEY_MEDIA_INFO_P2PTASK_CDN_DOWNLOAD_SPEED_LONG,
            KEY_MEDIA_INFO_P2PTASK_P2P_DOWNLOAD_SPEED_LONG, KEY_MEDIA_INFO_P2PTASK_P2P_DOWNLOAD_SIZE_LONG,
            KEY_MEDIA_INFO_P2PTASK_CDN_DOWNLOAD_SIZE_LONG, KEY_MEDIA_INFO_P2PTASK_CACHE_SIZE_LONG,
            KEY_MEDIA_INFO_P2PTASK_TOTAL_SIZE_LONG, KEY_MEDIA_INFO_P2PTASK_CACHE_FINISH_BOOLEAN, KEY_MEDIA_INFO_REAL_URL_STRING, KEY_MEDIA_INFO_AUDIO_BITRATE_INT})
    @Retention(RetentionPolicy.SOURCE)
    @interface MediaInfoKey {
    }

    void setDisplay(ILiveCloudDisplay mSurfaceView);

    /**
     * 设置播放地址
     *
     * @param playType  播放类型
     * @param url       播放地址
     * @param sessionId 唯一标识
     */
    int setDataSource(@PlayType int playType, @NonNull String url, @NonNull String sessionId);

    /**
     * 设置播放地址
     *
     * @param playType  播放类型
     * @param url       播放地址
     * @param sessionId 唯一标识
     * @param options   播放选项，例如
     *                  {@link QHVCPlayer#KEY_OPTION_POSITION}
     */
    int setDataSource(@PlayType int playType, @NonNull String url, @NonNull String sessionId, @Nullable Map<String, Object> options);

    /**
     * 准备异步播放
     */
    int prepareAsync();

    /**
     * 开始播放
     */
    int start();

    /**
     * 暂停播放
     */
    int pause();

    /**
     * 跳转到
     *
     * @param ms 时间（毫秒）
     */
    int seekTo(int ms);

    /**
     * 获取当前时间
     *
     * @return 返回时间（毫秒）
     */
    int getCurrentPosition();

    /**
     * 获取媒体时长
     *
     * @return 返回时长 毫秒
     */
    int getDuration();

    /**
     * 获取当前流缓存时长
     */
    long getCacheDuration();

    /**
     * 释放资源
     */
    void release();

    /**
     * 设置静音
     *
     * @param mute true 静音 false 取消静音
     */
    int setMute(boolean mute);

    /**
     * 获取是否静音
     */
    boolean isMute();

    /**
     * 设置音量 0-1
     *
     * @param volume 音量值
     */
    int setVolume(float volume);

    /**
     * 获取当前音量
     *
     * @return 获取0-1
     */
    float getVolume();

    /**
     * 播放时设置屏幕是否常亮
     *
     * @param screenOn true 常亮
     */
    void setScreenOnWhilePlaying(boolean screenOn);

    /**
     * 停止播放
     */
    int stop();

    boolean isPlaying();

    boolean isPaused();

    long getPlayerId();

    /**
     * Returns a map keyed by the MediaInfoKey strings; nothing in the declared signature says
     * which keys are present at a given moment.
     */
    Map<String, Object> getMediaInformation();

    //region 回调

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    /**
     * The registered listener receives codes drawn from the Error and ErrorExtra groups declared
     * above.
     */
    void setOnErrorListener(OnErrorListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    /**
     * Events delivered here carry codes from the Info and InfoExtra groups.
     */
    void setOnInfoListener(OnInfoListener listener);

    /**
     * 获取渲染模式
     * 可选值：RENDER_MODE_IN，RENDER_MODE_OUT 或 RENDER_MODE_FULL
     * @return 渲染模式
     */
    int getRenderMode();

    /**
     * 设置视频尺寸变化监听
     */
    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    /**
     * 设置缓存百分比监听
     * 接口说明:缓存百分比，0-100
     */
    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    /**
     * 缓存事件回调，其中percent取值范围为[0,100]
     */
    void setOnBufferingEventListener(OnBufferingEventListener listener);

    /**
     * 播放进度回调
     */
    void setOnProgressChangeListener(onProgressChangeListener listener);

    /**
     * The surface is identified by a client id string alongside an Android SurfaceTexture, unlike
     * setDisplay, which takes a display object.
     */
    void setSurface(String clientId, SurfaceTexture surface);

    /**
     * 设置渲染区域
     */
    int setSurfaceViewport(int offsetX, int offsetY, int width, int height);

    //endregion

    //region 基础回调监听器

    interface OnErrorListener {
        /**
         * Only the first two arguments are constrained by annotations; implWhat is a plain int
         * with no declared range.
         */
        boolean onError(@Error int what, @ErrorExtra int extra, int implWhat);
    }

    interface OnInfoListener {
        /**
         * Like onError, the third argument impInfo is unconstrained, while what and extra are
         * checked against the Info and InfoExtra sets.
         */
        void onInfo(@Info int what, @InfoExtra int extra, int impInfo);
    }

    interface OnPreparedListener {
        /**
         * The callback carries no data, so values such as duration must be read afterwards through
         * getters like getDuration or getMediaInformation.
         */
        void onPrepared();
    }

    interface OnCompletionListener {
        // 1为播放完成  2为错误停止 3 为来电停止 4为其他停止原因
        void onCompletion(int code);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(int msec);
    }

    interface OnVideoSizeChangedListener {
        /**
         * Width, height and sar all arrive as ints, so the sample aspect ratio is not passed as a
         * fraction here.
         */
        void onVideoSizeChanged(int width, int height, int sar);
    }

    interface OnBufferingUpdateListener {
        /**
         * 缓存百分比
         *
         * @param percent 缓存百分比
         * @param errorCode 错误码
         */
        void onBufferingUpdate(int percent, int errorCode);
    }

    //percent取值范围为[0,100]
    interface OnBufferingEventListener {
        /**
         * Start, progress and stop each carry their own errorCode, so a buffering episode can
         * report a failure at any of its three stages.
         */
        void onBufferingStart(int errorCode);

        void onBufferingProgress(int percent, int errorCode);

        void onBufferingStop(int errorCode);
    }

    /**
     * The lowercase interface name is the one setOnProgressChangeListener expects and must be used
     * exactly as written.
     */
    interface onProgressChangeListener {
        /**
         * 播放进度回调
         * @param what 点播文件的总时长， 单位： ms
         * @param result 当前的播放时间戳， 单位： ms
         * @param extra 当前的缓存时间戳
         */
        void onProgressChange(int what, int result, int extra);
    }

    //endregion
}
