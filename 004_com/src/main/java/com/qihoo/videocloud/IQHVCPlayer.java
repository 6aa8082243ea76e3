/*
 * Declares the contract for a live or on-demand player. A caller picks a play type and source with
 * setDataSource, drives playback through prepareAsync, start, pause, seekTo, stop and release, and
 * receives events through the nested listener interfaces, each with its own setter. Status travels
 * as plain ints from separate ranges: error codes 1001-1007, error extras 10000-10012, info codes
 * 2000-2016 and info extras 20001-20005. The @IntDef annotations use SOURCE retention, so only
 * lint checks these ranges and nothing checks them at run time. getMediaInformation returns a
 * Map<String, Object> keyed by the KEY_MEDIA_INFO_ strings, so callers cast each value themselves.
 */
package com.qihoo.videocloud;

import android.graphics.SurfaceTexture;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

public interface IQHVCPlayer {

    /**
     * 播放类型
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PLAYTYPE_LIVE, PLAYTYPE_VOD})
    @interface PlayType {
    }
    /**
     * PLAYTYPE_LIVE and PLAYTYPE_VOD are the only values the PlayType annotation admits for
     * setDataSource's first argument. Because that annotation is source-retained, an
     * implementation can still receive any int when a caller's build skips lint.
     */
    int PLAYTYPE_LIVE = 0;
    int PLAYTYPE_VOD = 1;

    /**
     * 错误码
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ERROR_OK,
            ERROR_PREPARE_FAILED,
            ERROR_START_PLAY_FAILED,
            ERROR_FORMATNOTSUPPORT,
            ERROR_FILE_NOT_OPEN,
            ERROR_PLAYER_PLUGIN_LOAD_FAILED,
            ERROR_INVALID_PARAM, ERROR_STATE_INVALID,

            ERROR_EXTRA_UNKNOW,
            ERROR_EXTRA_EMPTY,
            ERROR_EXTRA_PREPARE_DISPATCH_FAILED,
            ERROR_EXTRA_PLAY_SET_SESSION_FAILED,
            ERROR_EXTRA_PLAY_OPEN_URL_FAILED,
            ERROR_EXTRA_PLAY_JPLAYER_OPEN_FAILED,
            ERROR_EXTRA_PLAY_SN_FAILED,
            ERROR_EXTRA_PLAY_SUBSCRIBE_FAILED,
            ERROR_EXTRA_PLAY_UNSUPPORT_HARDWARE_DECODE,

            ERROR_EXTRA_PLAY_CONNECT_FAILED,

            ERROR_EXTRA_RECORD_ERROR,
            ERROR_EXTRA_RECORD_FILE_ERROR,
            ERROR_EXTRA_FORMAT_NOT_SUPPORT})
    @interface Error {
    }

    /**
     * 无异常
     */
    int ERROR_OK = 0;

    /**
     * servicesession.prepare 调用失败
     */
    int ERROR_PREPARE_FAILED = 1001;

    /**
     * servicesession.startplaytask 调用失败
     */
    int ERROR_START_PLAY_FAILED = 1002;


    /**
     * 不支持的视频解码格式
     */
    int ERROR_FORMATNOTSUPPORT = 1003;

    /**
     * 无法打开本地文件 只播放本地文件时出现
     */
    int ERROR_FILE_NOT_OPEN = 1004;

    /**
     * 动态库加载失败
     *
     * @hide
     */
    int ERROR_PLAYER_PLUGIN_LOAD_FAILED = 1005;

    /**
     * 传入参数非法
     */
    int ERROR_INVALID_PARAM = 1006;

    /**
     * state 异常
     */
    int ERROR_STATE_INVALID = 1007;

    /**
     * errorextra
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ERROR_EXTRA_UNKNOW,
            ERROR_EXTRA_EMPTY,
            ERROR_EXTRA_PREPARE_DISPATCH_FAILED,
            ERROR_EXTRA_PLAY_SET_SESSION_FAILED,
            ERROR_EXTRA_PLAY_OPEN_URL_FAILED,
            ERROR_EXTRA_PLAY_JPLAYER_OPEN_FAILED,
            ERROR_EXTRA_PLAY_SN_FAILED,
            ERROR_EXTRA_PLAY_SUBSCRIBE_FAILED,
            ERROR_EXTRA_PLAY_UNSUPPORT_HARDWARE_DECODE,

            ERROR_EXTRA_PLAY_CONNECT_FAILED,

            ERROR_EXTRA_RECORD_ERROR,
            ERROR_EXTRA_RECORD_FILE_ERROR,
            ERROR_EXTRA_FORMAT_NOT_SUPPORT})
    @interface ErrorExtra {
    }

    /**
     * 未知错误
     */
    int ERROR_EXTRA_UNKNOW = 10000;

    /**
     * 错误信息为空
     */
    int ERROR_EXTRA_EMPTY = 10001;
    /**
     * prepare失败
     */
    int ERROR_EXTRA_PREPARE_DISPATCH_FAILED = 10002;
    /**
     * set stream session失败
     */
    int ERROR_EXTRA_PLAY_SET_SESSION_FAILED = 10003;

    /**
     * open 播放url失败
     */
    int ERROR_EXTRA_PLAY_OPEN_URL_FAILED = 10004;
    /**
     * open player opner 失败
     */
    int ERROR_EXTRA_PLAY_JPLAYER_OPEN_FAILED = 10005;

    /**
     * open sn 失败
     */
    int ERROR_EXTRA_PLAY_SN_FAILED = 10006;

    /**
     * subscribe sn fd 失败
     */
    int ERROR_EXTRA_PLAY_SUBSCRIBE_FAILED = 10007;
    /**
     * 不支持硬解
     */
    int ERROR_EXTRA_PLAY_UNSUPPORT_HARDWARE_DECODE = 10008;

    /**
     * 连接失败
     */
    int ERROR_EXTRA_PLAY_CONNECT_FAILED = 10009;

    /**
     * 录制失败
     */
    int ERROR_EXTRA_RECORD_ERROR = 10010;
    /**
     * 录制文件打开失败
     */
    int ERROR_EXTRA_RECORD_FILE_ERROR = 10011;
    /**
     * 录制格式不支持
     */
    int ERROR_EXTRA_FORMAT_NOT_SUPPORT = 10012;


    /**
     * info 错误码
     * callback output:
     * arg1    = 网络状态码
     * arg2    = 附加错误码
     * arg3    = 保留位
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({INFO_PLAYER_OPEN_SUCCESS,
            INFO_LIVE_PLAY_START,
            INFO_LIVE_PLAY_SPEED,
            INFO_LIVE_PLAY_FPS,
            INFO_SESSION_CLOSED,
            INFO_PLAYER_CLOSE,
            INFO_CONNECT_INBACKGOURND,
            INFO_VIDEO_CACHE,
            INFO_PLAY_H265,
            INFO_SEEK_FAILED,
            INFO_DEVICE_RENDER_QUERY_SURFACE,
            INFO_DEVICE_RENDER_SURFACE_CHANGE,
            INFO_DEVICE_RENDER_FIRST_FRAME,
            INFO_DEVICE_RENDER_ERR,
            INFO_RENDER_RESET_SURFACE,
            INFO_PLAYER_PLUGIN_START_DOWNLOAD,
            INFO_PLAYER_PLUGIN_DOWNLOAD_SUCCESS
    })
    @interface Info {
    }


    /**
     * 播放器开启成功
     * 用于回调通知暂停状态
     */
    int INFO_PLAYER_OPEN_SUCCESS = 2000;
    /**
     * 直播通道联通起播
     */
    int INFO_LIVE_PLAY_START = 2001;
    /**
     * 直播播放网速信息，每秒一次，用户可以使用此来调整分辨率或码率
     * 回调参数{@link OnInfoListener#onInfo}
     * 图片帧率{@link #KEY_MEDIA_INFO_VIDEO_FPS_INT}
     */

    int INFO_LIVE_PLAY_SPEED = 2002;
    /**
     * 直播播放帧率信息 已合并至INFO_LIVE_PLAY_SPEED meta extra 中
     * 回调参数{@link OnInfoListener#onInfo}
     * 帧率{@link #KEY_MEDIA_INFO_VIDEO_FPS_INT}
     */
    int INFO_LIVE_PLAY_FPS = 2003;

    /**
     * 直播session 关闭
     * 当session关闭时立即关闭播放器
     * 注意：直播不进行重拉流，请重新调用play接口
     */
    int INFO_SESSION_CLOSED = 2004;
    /**
     * app 在后台，内存回收后通道可能被关闭
     */
    int INFO_CONNECT_INBACKGOURND = 2005;
    /**
     * 点播视频缓冲，extra中包含了buffer时长值
     */
    int INFO_VIDEO_CACHE = 2006;

    /**
     * 用于支持缺省播放 回调告知服务端播放 h265
     */
    int INFO_PLAY_H265 = 2007;

    /**
     * 播放器关闭成功
     */
    int INFO_PLAYER_CLOSE = 2008;


    /**
     * seekto失败时回调
     */
    int INFO_SEEK_FAILED = 2009;

    /**
     * Codes 2010 to 2014 have no javadoc, but the Info annotation lists them. They keep the info
     * run consecutive from 2009 up to the plugin download codes.
     */
    int INFO_DEVICE_RENDER_QUERY_SURFACE = 2010;

    int INFO_DEVICE_RENDER_SURFACE_CHANGE = 2011;

    int INFO_DEVICE_RENDER_FIRST_FRAME = 2012;


    int INFO_DEVICE_RENDER_ERR = 2013;


    /**
     * The undocumented group ends here and the plugin download codes continue at 2015 and 2016. A
     * new info code should take 2017 so it clashes with none of the values in the Info list.
     */
    int INFO_RENDER_RESET_SURFACE = 2014;

    /**
     * 直播播放插件开始下载
     *
     * @hide
     */
    int INFO_PLAYER_PLUGIN_START_DOWNLOAD = 2015;

    /**
     * 直播插件下载完成
     *
     * @hide
     */
    int INFO_PLAYER_PLUGIN_DOWNLOAD_SUCCESS = 2016;

    /**
     * 视频时长，单位ms
     */
    String KEY_MEDIA_INFO_VIDEO_DURATION_INT = "video_duration";
    /**
     * 视频宽 单位 像素
     */
    String KEY_MEDIA_INFO_VIDEO_WIDTH_INT = "video_width";
    /**
     * 视频高 单位 像素
     */
    String KEY_MEDIA_INFO_VIDEO_HEIGHT_INT = "video_height";
    /**
     * frame rate of video 当前帧率
     */
    String KEY_MEDIA_INFO_VIDEO_FPS_INT = "video_fps";
    /**
     * format of video ,such as I420 NV12
     */
    String KEY_MEDIA_INFO_VIDEO_FORMAT_STRING = "video_format";
    /**
     * 解码格式 N12  其他格式 需要进行yuv转换
     */
    String KEY_MEDIA_INFO_VIDEO_DECODE_PIX_FORMAT_STRING = "video_decode_pix_format";
    /**
     * 音频格式
     */
    String KEY_MEDIA_INFO_AUDIO_FORMAT_STRING = "audio_format";
    /**
     * 音频声道数
     */
    String KEY_MEDIA_INFO_AUDIO_CHANNEL_INT = "audio_channel";
    /**
     * 音频采样率
     */
    String KEY_MEDIA_INFO_AUDIO_SAMPLE_RATE_INT = "audio_sample_rate";
    /**
     * 视频码率
     */
    String KEY_MEDIA_INFO_BITRATE_INT = "bitrate";
    /**
     * 音频码率
     */
    String KEY_MEDIA_INFO_AUDIO_BITRATE_INT = "audio_bitrate";

    /**
     * p2p下载速度
     */
    String KEY_MEDIA_INFO_P2PTASK_DOWNLOAD_SPEED_LONG = "p2ptask_download_speed";

    /**
     * cdn下载速度
     */
    String KEY_MEDIA_INFO_P2PTASK_CDN_DOWNLOAD_SPEED_LONG = "p2ptask_cdn_download_speed";

    /**
     * p2p总下载速度
     */
    String KEY_MEDIA_INFO_P2PTASK_P2P_DOWNLOAD_SPEED_LONG = "p2ptask_p2p_download_speed";

    /**
     * p2p总下载数据
     */
    String KEY_MEDIA_INFO_P2PTASK_P2P_DOWNLOAD_SIZE_LONG = "p2ptask_p2p_download_size";

    /**
     * cdn下载数据
     */
    String KEY_MEDIA_INFO_P2PTASK_CDN_DOWNLOAD_SIZE_LONG = "p2ptask_cnd_download_size";

    /**
     * p2p缓存文件大小
     */
    String KEY_MEDIA_INFO_P2PTASK_CACHE_SIZE_LONG = "p2ptask_cache_size";

    /**
     * p2p文件总大小
     */
    String KEY_MEDIA_INFO_P2PTASK_TOTAL_SIZE_LONG = "p2ptask_total_size";

    /**
     * p2p文件缓存完整标识
     */
    String KEY_MEDIA_INFO_P2PTASK_CACHE_FINISH_BOOLEAN = "p2ptask_cache_finish";

    /**
     * 实时编码回调真实下载地址
     *
     * @hide
     */
    String KEY_MEDIA_INFO_REAL_URL_STRING = "real_play_url";
    /**
     * 附加信息错误码
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            // INFO_EXTRA_EMPTY is 20001, just as ERROR_EXTRA_EMPTY is 10001, so the two extra
            // groups are offset by 10000. Only the error group has a code at its base value
            // (10000, unknown), so this group has no 20000.
            INFO_EXTRA_EMPTY,
            INFO_EXTRA_VIDEO_CACHE_SUCCESS,
            INFO_EXTRA_VIDEO_CACHE_FAILED,
            INFO_EXTRA_H265_START_PLAY,
            INFO_EXTRA_H265_PLAY_FAILED})
    @interface InfoExtra {
    }

    /**
     * 附加信息为空
     */
    int INFO_EXTRA_EMPTY = 20001;

    /**
     * 启动缓冲下载成功
     */
    int INFO_EXTRA_VIDEO_CACHE_SUCCESS = 20002;
    /**
     * 启动缓冲下载失败
     */
    int INFO_EXTRA_VIDEO_CACHE_FAILED = 20003;
    /**
     * 开始播放h265码流
     */
    int INFO_EXTRA_H265_START_PLAY = 20004;
    /**
     * h265播放异常
     */
    int INFO_EXTRA_H265_PLAY_FAILED = 20005;


    /**
     * setDataSource
     *
     * @param playType 播放类型 #PLAYTYPE_LIVE #PLAYTYPE_VOD
     * @param url      播放地址（支持点播地址、直播地址）
     * @param session  播放会话（点播session见文档获取、直播可为空）
     */
    void setDataSource(@PlayType int playType, @NonNull String url, @NonNull String session) throws IOException, IllegalArgumentException, IllegalStateException;

    /**
     * setDataSource
     *
     * @param playType 播放类型 #PLAYTYPE_LIVE #PLAYTYPE_VOD
     * @param url      播放地址（支持点播地址、直播地址）
     * @param session  播放会话（点播session见文档获取、直播可为空）
     * @param option   播放器高级配置项,KEY参见{@link IQHVCPlayerAdvanced.OptionKey}
     */
    void setDataSource(@PlayType int playType, @NonNull String url, @NonNull String session, @Nullable Map<String, Object> option) throws IOException, IllegalArgumentException, IllegalStateException;

    /**
     * 异步准备播放
     */
    void prepareAsync() throws IllegalStateException;

    /**
     * 开始播放
     */
    void start() throws IllegalStateException;

    /**
     * 判断播放是否是开始状态
     *
     * @return
     */
    boolean isPlaying();

    /**
     * 暂停播放
     */
    void pause() throws IllegalStateException;

    /**
     * 判断播放是否是暂停
     *
     * @return
     */
    boolean isPaused();

    /**
     * 播放跳转
     */
    void seekTo(int msec) throws IllegalStateException;
/**
 * @return 获取当前播放到的位置
 */

    int getCurrentPosition();

    /**
     * @return 获取当前片源时长
     */

    int getDuration();

    /**
     * 停止播放
     */
    void stop() throws IllegalStateException;

    /**
     * 释放播放器
     * 必须在主线程调用
     */
    void release();

    /**
     * 设置静音
     *
     * @param mute 是否静音
     * @throws IllegalStateException
     */
    void setMute(boolean mute) throws IllegalStateException;

    /**
     * 是否静音
     *
     * @return
     */
    boolean isMute();

    /**
     * 设置播放音量
     */
    void setVolume(float volume) throws IllegalStateException;

    /**
     * @return 获取当前音量
     */
    float getVolume() throws IllegalStateException;

    /**
     * 设置播放时屏幕是否常亮
     *
     * @param screen
     */
    void setScreenOnWhilePlaying(boolean screen);

    /**
     * 设置播放窗口
     */
    void setDisplay(ILiveCloudDisplay display);

    /**
     * 获取当前播放器ID
     */
    int getPlayerId();

    /**
     * @return 获取所有播放信息
     */

    Map<String, Object> getMediaInformation();

    /**
     * 设置播放器prepared事件监听
     *
     * @param l
     */
    void setOnPreparedListener(OnPreparedListener l);

    /**
     * 设置播放器seek事件监听
     *
     * @param l
     */
    void setOnSeekCompleteListener(OnSeekCompleteListener l);

    /**
     * 设置播放器错误事件监听
     *
     * @param l
     */
    void setOnErrorListener(OnErrorListener l);

    /**
     * 设置播放器播放结束事件监听
     *
     * @param l
     */
    void setOnCompletionListener(OnCompletionListener l);

    /**
     * 播放器信息监听
     *
     * @param l
     */
    void setOnInfoListener(OnInfoListener l);

    /**
     * 设置播放视频大小改变事件监听
     *
     * @param l
     */
    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l);

    /**
     * 设置播放缓存百分比事件监听
     *
     * @param l
     */
    void setOnBufferingUpdateListener(OnBufferingUpdateListener l);

    /**
     * 设置直播播放缓冲事件监听
     *
     * @param l
     */
    void setOnBufferingEventListener(OnBufferingEventListener l);

    /**
     * 设置进度变化回调接口
     */
    void setOnProgressChangeListener(onProgressChangeListener l);

    /**
     * prepared 回调
     */
    interface OnPreparedListener {
        /**
         * Carries no data, so anything the listener needs after preparation must be read back from
         * the player through its getters.
         */
        void onPrepared();
    }


    /**
     * seeksuc fankui
     */
    interface OnSeekCompleteListener {
        /**
         * Carries the position as an int, the same type seekTo takes, so the value can be compared
         * with the requested target.
         */
        void onSeekComplete(int msec);
    }


    /**
     * error fankui
     */
    interface OnErrorListener {
        boolean onError(int what, int extra, int arg);
    }

    /**
     * 播放完毕扩展事件完善，此回调区别于onerror，直播播放不会回调
     *
     * @param reason 播放结束原因
     */
    interface OnCompletionListener {
        /**
         * reason is an unannotated int, so no lint check ties it to a declared set of codes.
         */
        void onCompletion(int reason);
    }


    /**
     * info fankui
     */
    interface OnInfoListener {
        /**
         * One callback carries all 17 info codes from 2000 to 2016, so a listener must switch on
         * what and read extra and arg according to each code. The parameters are not annotated, so
         * values outside the declared set should be ignored rather than assumed impossible.
         */
        void onInfo(int what, int extra, int arg);
    }

    /**
     * videosize changed fankui
     */
    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(int width, int height, int sarNum);
    }

    /**
     * Differs from OnBufferingEventListener below in shape. This one reports a single percentage
     * per update, while that one splits buffering into separate start, progress and stop calls
     * keyed by audioOrVideo.
     */
    interface OnBufferingUpdateListener {
        /**
         * 当播放的视频缓冲百分比改变的时候调用的回调函数
         *
         * @param percent   缓冲的百分比
         * @param MediaType 缓冲的是音频还是视频
         */
        void onBufferingUpdate(int percent, int MediaType);
    }

    /**
     * 缓存事件
     */
    interface OnBufferingEventListener {
       /*
        * 开始缓存
        */

        void onBufferingStart(int audioOrVideo);

        /*
        * 缓存中
        *
        */
        void onBufferingProgress(int audioOrVideo, int percent);

        /*
        * 结束缓存
         *
        */
        void onBufferingStop(int audioOrVideo);
    }

    /**
     * 播放进度
     */
    interface onProgressChangeListener {
        /**
         * Bundles position, duration and buffer in one call, using the int types that
         * getCurrentPosition and getDuration return. A progress display can therefore update from
         * this callback instead of polling those getters.
         */
        void onProgressChange(int currentPositon, int duration, int buffer);
    }

    /**
     * 设置绑定render的窗口surface.
     *
     * @param tag
     * @param surface
     */
    void setSurface(String tag, SurfaceTexture surface);

    /**
     * 设置视窗大小。
     * 在不使用setSurface时有效。
     */
    int setSurfaceViewport(int x, int y, int width, int height);

    /**
     * @return 当前play使用的render类型 ILiveCloudRenderer.RENDER_TYPE_OPENGL/ILiveCloudRenderer.RENDER_TYPE_NATIVE
     */
    int getRenderMode();
}
