/*
 * Declares the contract of a media player for live and on-demand streams, together with the
 * integer codes that travel through it. The nested interfaces hold only constants. They cover
 * error and extra codes, info codes, stop reasons, render, play and decoder modes, play types and
 * buffer states. Method comments state which calls must wait for the prepared callback; a session
 * sets config, data source and display, prepares, starts, then stops and releases. Resolution
 * switches report back through SwitchResolutionListener.
 */
package com.qihoo.livecloud;

import android.graphics.SurfaceTexture;

import com.qihoo.livecloud.play.AudioInfo;
import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;
import com.qihoo.livecloud.tools.LiveCloudConfig;

public interface ILiveCloudPlayer {

    /**
     * Error信息
     */
    public static interface Error {
        /**
         * 未知错误
         */
        int UNKNOWN = 200;
        /**
         * 设置视频地址失败，一般本地文件不存在或者网络流socket异常
         */
        int SET_DATA_SOURCE_FAILED = 201;
        /**
         * prepare操作失败，一般是网络无法连接
         */
        int PREPARE_FAILED = 202;
        /**
         * StartPlay操作失败，一般是预处理操作不成功或者prepare失败
         */
        int START_PLAY_FAILED = 203;
        /**
         * 录像失败
         */
        int RECORD_FAILED = 204;
        /**
         * 不支持的格式
         */
        int FORMATNOTSUPPORT = 205;
        /**
         * 文件不存在
         */
        int FILE_NOT_OPEN = 206;

        /**
         * Plugin load failure sits at 210, outside the 200 to 206 block of the other error codes,
         * so a range check over 200–206 will not catch it.
         */
        int PLAYER_PLUGIN_LOAD_FAILED = 210;

    }

    /**
     * Info码
     */
    public static interface Info {

        /**
         * 未知
         */
        int UNKNOWN = 100;
        /**
         * 空间不足，需要处理然后重新开始录像
         */
        int SPACE = 101;
        /**
         * 当前录像时长
         */
        int RECORD_TIMER = 102;
        /**
         * 录像完成(不是强制录像)
         */
        int RECORD_END = 103;
        /**
         * 直播流已经接受, onLiveCloudUpdate 中获取码率和软解硬解
         */
        int LIVE_PLAY_START = 104;
        /**
         * 加载速度, onLiveCloudUpdate 中获取加载速度
         */
        int LIVE_PLAY_SPEED = 105;
        /**
         * 播放帧率
         */
        int LIVE_PLAY_FPS = 106;
        /**
         * jplayer的session断开（致命错误）
         */
        int JPLAYER_SESSION_CLOSED = 107;
        /**
         * 播放器进入后台
         */
        int JPLAYER_CONNECT_INBACKGOURND = 108;
        /**
         * JPLAYER_MSG_VIDEOCACHE
         */
        int JPLAYER_MSG_VIDEOCACHE = 109;

        /**
         * Codes 110, 112, 120 and 121 do not continue the dense 100–109 run; 111 and 113–119 are
         * not declared, so do not map Info codes by index into a table.
         */
        int JPLAYER_MSG_PLAY_H265 = 110;

        int PLAYER_OPEN_SUCCESS = 112;

        int PLAYER_PLUGIN_START_DOWNLOAD = 120;

        int PLAYER_PLUGIN_DOWNLOAD_SUCCESS = 121;

    }

    /**
     * 播放流关闭的原因
     */
    public static interface EStopReason {
        /**
         * 用户关闭
         */
        int USER_CLOSE = 0;
        /**
         * 直播结束
         */
        int LIVING_OVER = 1;
        /**
         * 播放异常，比如网络断开
         */
        int PLAY_ERROR = 2;
        /**
         * 其他原因
         */
        int PLAY_OTHER = 3;
    }

    /**
     * Chooses how the frame fits the view: for a 16:9 frame on a 4:3 view, 0 leaves black bars
     * above and below, 1 fills the view and crops the sides, and 2 stretches the frame to fill it.
     */
    public static interface RenderMode {
        int RENDER_MODE_SCALE_IN = 0;//等比例缩放，不足部分黑边
        int RENDER_MODE_SCALE_OUT = 1;//等比例缩放，溢出部分裁剪，输出全屏画面
        int RENDER_MODE_SCALE_FULL = 2;//拉伸全屏画面，填充整个屏幕
    }

    public static interface EPlayMode {
        //流畅
        int PLAYMODE_FLUENCY = 0;
        //低延时
        int PLAYMODE_LOWLATENCY = 1;
    }

    /**
     * Decoder modes are numbered 10 and 11 rather than from 0; every mode group here is a plain
     * int, so the compiler does not stop one group's value being passed where another is expected.
     */
    public static interface DecoderMode {
        int LIVECLOUD_SOFT_DECODE_MODE = 10;
        int LIVECLOUD_SMART_DECODE_MODE = 11;
    }

    /**
     * Live is 1 and on-demand is 2; start and the single-URL setDataSource forms take one of
     * these, and the array forms use the same 1/2 split under the name streamType.
     */
    public static interface PlayType {
        int PLAYTYPE_LIVE = 1;
        int PLAYTYPE_VOD = 2;
    }

    /**
     * 缓存状态
     */
    public static interface Buffer {
        /**
         * 开始缓存
         */
        int START = 0;
        /**
         * 停止缓存
         */
        int STOP = 1;
        /**
         * 缓冲进度
         */
        int PROGRESS = 2;
    }


    /**
     * Detail codes for failures: 1001–1003 cover data source setup, 1010–1015 opening playback,
     * 1030 the socket connection, and 1040–1042 recording and format errors.
     */
    public static interface Extra {

        int UNKNOWN = 1000;
        int ERROR_DATASOURCE_CONFIG_NOT_SET = 1001;//dataSource为空了
        int ERROR_PREPARE_DISPATCH_FAILED = 1002;//url为空
        int ERROR_DATASOURCE_PARAM_ERROR = 1003; //多路数据源同时调用setDataSource，应该只在设置流不一致时调用（比如，单路流应该调用setDataSource(String url) ,调用setDataSource(String[]))

        int ERROR_PLAY_SET_SESSION_FAILED = 1010;
        int ERROR_PLAY_OPEN_URL_FAILED = 1011;
        int ERROR_PLAY_JPLAYER_OPEN_FAILED = 1012;
        int ERROR_PLAY_SN_FAILED = 1013;
        int ERROR_PLAY_SUBSCRIBE_FAILED = 1014;       //订阅失败（高级定制用户才会遇到）
        int ERROR_PLAY_UNSUPPORT_HARDWARE_DECODE = 1015; //adjust sdk 版本设置硬解，硬解时读取消息队列没有数据（比如，2.3）
        int ERROR_PLAY_CONNECT_FAILED = 1030;         //socket 连接不上。
        int ERROR_RECORD_ERROR = 1040;
        int ERROR_RECORD_FILE_ERROR = 1041;
        int ERROR_FORMATNOTSUPPORT = 1042;//回访的时候播放mp4录像

        /**
         * These two outcome values, 1 and 0, lie far below the 1000-range error extras, so they
         * can be told apart from them by range alone.
         */
        int MSG_VIDEOCACHE_SUCCESS = 1;
        int MSG_VIDEOCACHE_FAILED = 0;

    }

    /**
     * 设置基本配置
     *
     * @param config
     */
    public void setConfig(LiveCloudConfig config);

    /**
     * onLiveCloudPrepared回调后才能接着调用prepareAsync，该函数需要在后台线程中执行
     */
    public void prepareAsync();

    /**
     * onLiveCloudPrepared回调后才能接着调用start
     *
     * @param playType LiveCloudPlayer.PlayType.PLAYTYPE_LIVE：表示直播；
     *                 LiveCloudPlayer.PlayType.PLAYTYPE_VOD：表示点播；
     */
    public void start(int playType);

    /**
     * 播放过程中调用reset，相当于
     * 1、stop(STOP_REASON_USER_CLOSE)
     * 2、prepareAsync
     */
    @Deprecated
    public void reset();

    /**
     * onLiveCloudPrepared回调后才能接着调用pause
     */
    public void pause();

    /**
     * 在Activity.onStop中调用，如果在onStop的时候不做此参数回调，则会走onError回调
     */
    public void stop(int stopReason);

    /**
     * 播放流结束，需要页面onDestory的时候调用
     */
    public void release();

    /**
     * 播放直播流/录像流
     *
     * @param url      直播或录像地址
     * @param playType LiveCloudPlayer.PlayType.PLAYTYPE_LIVE：表示直播；
     *                 LiveCloudPlayer.PlayType.PLAYTYPE_VOD：表示点播；
     */
    public void setDataSource(String url, int playType);

    /**
     * 播放直播流/录像流
     *
     * @param url          直播或录像地址
     * @param encryptedKey 直播或录像key, 需厂商认证申请
     */
    public void setDataSource(String url, String encryptedKey, int playType);

    /**
     * 播放多路直播流/录像流 【用于横屏或多屏显示】
     *
     * @param channels     直播或录像地址
     * @param channelCount，正整数
     * @param streamType   1表示直播（暂不用），2表示录像
     */
    public void setDataSource(String[] channels, int channelCount, int streamType);

    /**
     * 播放多路直播流/录像流 【用于横屏或多屏显示】
     *
     * @param channels       直播或录像地址
     * @param encryptedKeys  直播或录像key, 需厂商认证申请
     * @param channelCount，正整数
     * @param streamType     1表示直播（暂不用），2表示录像
     */
    public void setDataSource(String[] channels, String[] encryptedKeys, int channelCount, int streamType);

    public void setDisplay(ILiveCloudDisplay liveCloudDisplay);

    public void setScreenOnWhilePlaying(boolean keepScreenOn);

    /**
     * getOnLiveCloudCallback returns the callback stored here.
     */
    public void setOnLiveCloudCallback(OnLiveCloudCallback callback);

    /**
     * Both video size getters are deprecated; new code should not depend on them.
     */
    @Deprecated
    public int getVideoWidth();

    @Deprecated
    public int getVideoHeight();

    public boolean isPlaying();

    public boolean isPaused();

    /**
     * 设置拖动，直播流可以忽略
     */
    public void seekTo(int pos);

    /**
     * 支持裸流快速加速seek到当前位置附近的关键帧，需要adjust_stream_create时设置is_support_fast_seek参数
     */
    public void seekTo(int seekMS, boolean bAccurately);

    /**
     * 视频总时长（直播流为0）
     */
    public int getDuration();

    /**
     * 当前播放时间（直播流为0）
     */
    public int getCurrentPosition();

    public void setMute(boolean bEnable);

    boolean snapshot(String filePath);

    void setDecoderMode(int nMode);

    int getDecoderMode();

    boolean isInitialized();

    public OnLiveCloudCallback getOnLiveCloudCallback();

    public boolean isMute();

    public void setPlayDelayTime(int delayTime);

    public void setInBackground(boolean bInBackground);

    public void setCacheFilePath(String cacheFilePath, long nMaxLength, long nReploadInterval);

    public void setPlayMode(int nMode);

    public void addToGroup(int groupId);

    public void setPreviewDuration(int bufferLimitDuration);

    int getAudioInfo(AudioInfo info);

    public void setStreamType(String streamType);

    /**
     * As getVolume's note says, the reported volume ignores the mute state, so setMute does not
     * change what getVolume returns.
     */
    public void setVolume(float fVolume);

    //直播流的实际音量，不受其他参数影响，只设置实际音量，比如是否静音
    public float getVolume();

    /**
     * setSurface gives a SurfaceTexture as the render target; setSurfaceViewport then limits
     * drawing to the rectangle at (protX, protY) sized portWidth by portHeight.
     */
    void setSurface(String model, SurfaceTexture texture);

    void setSurfaceViewport(int protX, int protY, int portWidth, int portHeight);

    /**
     * The outcome comes back through the listener's onSuccess or onError, each carrying the
     * requested resolution type and the stream URL.
     */
    void switchResolution(int nVideoResolutionType, SwitchResolutionListener listener);

    void switchResolutionStop(String url);

    /**
     * Adaptive switching reuses the same listener type as a manual switch, so one implementation
     * can handle both.
     */
    void setResolutionAdapt(boolean bAdapt, SwitchResolutionListener listener);

    void setPlayBackRate(float playbackRate);

    interface SwitchResolutionListener {
        void onSuccess(int resolutionType, String url);

        void onError(int resolutionType, String url);
    }

}
