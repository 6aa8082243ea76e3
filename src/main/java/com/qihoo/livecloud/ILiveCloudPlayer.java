package com.qihoo.livecloud;

import android.graphics.SurfaceTexture;

import com.qihoo.livecloud.play.AudioInfo;
import com.qihoo.livecloud.play.RecordConfig;
import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;
import com.qihoo.livecloud.tools.LiveCloudConfig;
import com.qihoo.videocloud.model.MediaInformation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Player contract. The int parameters and return values use the nested constant groups below, e.g.
 * playType from PlayType and codec from DecoderMode.
 */
public interface ILiveCloudPlayer {

    /**
     * 策略配置
     *
     * @param config
     */
    void setConfig(LiveCloudConfig config);

    /**
     * 异步预处理
     */
    void prepareAsync();

    /**
     * 开始播放
     *
     * @param playType {@link PlayType}
     */
    void start(int playType);

    /**
     * 重置（释放与播放另一视频流所占用的资源）
     */
    @Deprecated
    void reset();

    /**
     * 暂停
     */
    void pause();

    /**
     * reason takes one of the EStopReason values.
     */
    void stop(int reason);

    /**
     * 释放资源
     */
    void release();

    /**
     * 设置播放源
     *
     * @param url
     * @param playType {@link PlayType}
     */
    void setDataSource(String url, int playType);

    /**
     * 设置播放源
     *
     * @param url
     * @param backupUrl
     * @param playType  {@link PlayType}
     */
    void setDataSource(String url, String backupUrl, int playType);

    /**
     * 设置播放源
     *
     * @param urls
     * @param playType {@link PlayType}
     */
    void setDataSource(String[] urls, int playType, int grade);

    /**
     * 设置播放源
     *
     * @param urls
     * @param backupUrl
     * @param playType  {@link PlayType}
     */
    void setDataSource(String[] urls, String backupUrl[], int playType, int grade);

    /**
     * 设置播放界面
     *
     * @param sh {@link ILiveCloudDisplay}
     */
    void setDisplay(ILiveCloudDisplay sh);

    /**
     * 设置屏幕保持常亮
     *
     * @param on
     */
    void setScreenOnWhilePlaying(boolean on);

    /**
     * 设置监听回调
     *
     * @param onLiveCloudCallback {@link OnLiveCloudCallback}
     */
    void setOnLiveCloudCallback(OnLiveCloudCallback onLiveCloudCallback);

    /**
     * 获取视频的宽度，实际情况可以通过 Info Callback 获取
     *
     * @return
     */
    @Deprecated
    int getVideoWidth();

    /**
     * 获取视频的高度，实际情况可以通过 Info Callback 获取
     *
     * @return
     */
    @Deprecated
    int getVideoHeight();

    /**
     * 播放中
     *
     * @return true 表示播放中
     */
    boolean isPlaying();

    /**
     * 暂停中
     *
     * @return true 表示暂停中
     */
    boolean isPaused();

    /**
     * 进度跳转
     *
     * @param msec
     */
    void seekTo(int msec);

    /**
     * 进度跳转
     *
     * @param msec
     * @param isAccurate 是否精确跳转
     */
    void seekTo(int msec, boolean isAccurate);

    /**
     * 获取视频时长
     *
     * @return
     */
    int getDuration();

    /**
     * 获取当前播放位置
     *
     * @return
     */
    int getCurrentPosition();

    /**
     * 静音控制
     *
     * @param isMute
     */
    void setMute(boolean isMute);

    /**
     * 截图
     *
     * @param file
     * @return true 表示成功
     */
    boolean snapshot(String file);

    /**
     * 解码模式
     *
     * @param codec {@link DecoderMode}
     */
    void setDecoderMode(int codec);

    /**
     * 获取解码模式
     *
     * @return
     */
    int getDecoderMode();

    /**
     * 视频播放视图是否初始化
     *
     * @return
     */
    boolean isInitialized();

    /**
     * 获取回调对象
     *
     * @return
     */
    OnLiveCloudCallback getOnLiveCloudCallback();

    /**
     * 是否静音
     *
     * @return
     */
    boolean isMute();

    /**
     * Delay is given in milliseconds.
     */
    void setPlayDelayTime(int millis); // 拉流延时

    void setInBackground(boolean isBackground); // 设置是否在后台播放

    /**
     * maxCacheSize and maxCacheDuration set the limits for the cache at path.
     */
    void setCacheFilePath(String path, long maxCacheSize, long maxCacheDuration); // 设置缓存参数

    void setPlayMode(int mode); // 设置播放模式

    void addToGroup(int playerRef); // 添加到播放器组

    /**
     * Duration is in milliseconds. PlayerControl ignores values of zero or less and caps longer
     * ones at 300000 ms.
     */
    void setPreviewDuration(int milliSeconds); // 设置秒开时长

    int getAudioInfo(AudioInfo audioInfo);

    void getMediaInformation(MediaInformation mediaInformation);

    void setStreamType(String streamType);

    void setVolume(float volume);

    float getVolume();

    void setSurface(String tag, SurfaceTexture st);

    void setSurfaceViewport(int x, int y, int width, int height);

    /**
     * The result arrives through listener; onError receives codes from SwitchResolutionError.
     */
    void switchResolution(int resolutionIndex, SwitchResolutionListener listener);

    void switchResolutionStop(String url);

    void setResolutionAdapt(boolean on, SwitchResolutionListener listener);

    void setPlayBackRate(float playBackRate);

    /**
     * format should be one of the RECORDER_FORMAT_* strings. RecorderFormat has source retention
     * only, so nothing checks it at runtime.
     */
    int startRecorder(String path, @RecorderFormat String format, RecordConfig config);

    int stopRecorder();

    interface SwitchResolutionListener {
        void onStart();

        void onPrepare();

        void onSuccess(int resolution, String url);

        void onError(int code, String msg);
    }

    /**
     * Negative codes passed to SwitchResolutionListener.onError.
     */
    interface SwitchResolutionError {
        int NOT_SUPPORT_STATUS = -1;
        int FAILED = -2;
    }

    /**
     * Marker for the format argument of startRecorder; it is discarded at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface RecorderFormat {

    }

    String RECORDER_FORMAT_GIF = "gif";
    String RECORDER_FORMAT_MOV = "mov";
    String RECORDER_FORMAT_MP4 = "mp4";

    /**
     * 视频buffer状态值
     */
    interface Buffer {
        /**
         * 开始buffer
         */
        int START = 0;

        /**
         * 结束buffer
         */
        int STOP = 1;

        /**
         * buffer进度
         */
        int PROGRESS = 2;
    }

    /**
     * 播放器实时运行状态值
     */
    interface Info {
        /**
         * 未知信息
         */
        int UNKNOWN = 100;
        /**
         * Info codes run from 100 upward, separate from Error codes, which run from 200.
         */
        int SPACE = 101;

        /**
         * 视频录制信息
         */
        int RECORD_TIMER = 102;
        int RECORD_END = 103;

        /**
         * 视频开始播放
         */
        int LIVE_PLAY_START = 104;

        /**
         * 视频下载网速
         */
        int LIVE_PLAY_SPEED = 105;

        /**
         * 视频下载的fps
         */
        int LIVE_PLAY_FPS = 106;

        /**
         * jplayer 断开连接
         */
        int JPLAYER_SESSION_CLOSED = 107;

        /**
         * jplayer 设置进入后台播放
         */
        int JPLAYER_CONNECT_INBACKGOURND = 108;

        /**
         * jplayer 获取到视频缓存状态
         */
        int JPLAYER_MSG_VIDEOCACHE = 109;

        /**
         * Values 111 and 113 to 119 are not assigned here.
         */
        int JPLAYER_MSG_PLAY_H265 = 110;

        int PLAYER_OPEN_SUCCESS = 112;
        int PLAYER_PLUGIN_START_DOWNLOAD = 120;
        int PLAYER_PLUGIN_DOWNLOAD_SUCCESS = 121;

        /**
         * 录制成功
         */
        int PLAYER_MSG_RECORD_SUCCESS = 122;

    }

    /**
     * 播放器状态错误码
     */
    interface Error {
        /**
         * 未知错误
         */
        int UNKNOWN = 200;

        /**
         * 设置播放源失败
         */
        int SET_DATA_SOURCE_FAILED = 201;

        /**
         * 预处理失败
         */
        int PREPARE_FAILED = 202;

        /**
         * 开始播放失败
         */
        int START_PLAY_FAILED = 203;

        /**
         * 开始录制失败
         */
        int RECORD_FAILED = 204;

        /**
         * 格式不支持
         */
        int FORMATNOTSUPPORT = 205;

        /**
         * 文件未打开
         */
        int FILE_NOT_OPEN = 206;
        /**
         * Values 207 to 209 are unused.
         */
        int PLAYER_PLUGIN_LOAD_FAILED = 210;
    }

    /**
     * 视频播放模式
     */
    interface PlayType {
        /**
         * 直播
         */
        int PLAYTYPE_LIVE = 1;

        /**
         * 点播
         */
        int PLAYTYPE_VOD = 2;
    }

    /**
     * 视频解码模式
     */
    interface DecoderMode {
        /**
         * 纯软解
         */
        int LIVECLOUD_SOFT_DECODE_MODE = 10;
        /**
         * 智能硬解
         */
        int LIVECLOUD_SMART_DECODE_MODE = 11;
    }

    /**
     * 播放模式
     */
    interface EPlayMode {
        //流畅模式
        int PLAYMODE_FLUENCY = 0;
        //低延时模式
        int PLAYMODE_LOWLATENCY = 1;
    }

    /**
     * 停止原因
     */
    interface EStopReason {
        //用户主动关闭
        int USER_CLOSE = 0;
        //播放完成
        int LIVING_OVER = 1;
        //播放错误
        int PLAY_ERROR = 2;
        //其他播放相关问题
        int PLAY_OTHER = 3;
    }

    /**
     * Render scaling values starting from 0.
     */
    interface RenderMode {
        int RENDER_MODE_SCALE_IN = 0;
        int RENDER_MODE_SCALE_OUT = 1;
        int RENDER_MODE_SCALE_FULL = 2;
    }

    /**
     * 播放器补充错误码，当收到ON_ERROR时可以通过extra参数查看具体错误原因 view video callback
     */
    interface Extra {

        /**
         * Extra codes start at 1000 so they cannot be confused with Info or Error codes when
         * delivered as the extra value of ON_ERROR.
         */
        int UNKNOWN = 1000;

        /**
         * 播放器config尚未设置，请首先调用setConfig接口
         */
        int ERROR_DATASOURCE_CONFIG_NOT_SET = 1001;

        /**
         * 调度失败
         */
        int ERROR_PREPARE_DISPATCH_FAILED = 1002;

        /**
         * 输入参数不符合要求
         */
        int ERROR_DATASOURCE_PARAM_ERROR = 1003;

        /**
         * 与调度服务器连接失败
         */
        int ERROR_PLAY_SET_SESSION_FAILED = 1010;

        /**
         * 与播放源地址连接失败（所有设置的播放源地址）
         */
        int ERROR_PLAY_OPEN_URL_FAILED = 1011;

        /**
         * Jplayer open失败
         */
        int ERROR_PLAY_JPLAYER_OPEN_FAILED = 1012;

        /**
         * 与查询超级节点连接失败
         */
        int ERROR_PLAY_SN_FAILED = 1013;

        /**
         * 与订阅服务器连接失败
         */
        int ERROR_PLAY_SUBSCRIBE_FAILED = 1014;
        /**
         * 当前不支持硬解码
         */
        int ERROR_PLAY_UNSUPPORT_HARDWARE_DECODE = 1015;

        /**
         * 与视频源连接失败，可能原因有：视频流已经过期无法播放；CDN传输（npp）连接数达到上限；没有节点资源等
         */
        int ERROR_PLAY_CONNECT_FAILED = 1030;

        /**
         * 快、慢录，录制失败
         */
        int ERROR_RECORD_ERROR = 1040;

        /**
         * 录制文件失败
         */
        int ERROR_RECORD_FILE_ERROR = 1041;

        /**
         * 播放器不支持此格式
         */
        int ERROR_FORMATNOTSUPPORT = 1042;

        /**
         * Values reported for JPLAYER_MSG_VIDEOCACHE; they are not error codes and overlap other
         * small numbers such as PlayType values.
         */
        int MSG_VIDEOCACHE_SUCCESS = 1;
        int MSG_VIDEOCACHE_FAILED = 0;
    }
}
