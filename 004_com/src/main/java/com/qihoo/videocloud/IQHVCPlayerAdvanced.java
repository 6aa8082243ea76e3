package com.qihoo.videocloud;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;

import com.qihoo.livecloud.play.RecordConfig;
import com.qihoo.livecloud.view.elgcore.SurfaceTextureEGLSurface;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Adds tuning, recording, snapshot, resolution switching and raw data hooks on top of the base
 * player. Option keys here are also the keys accepted by the base setDataSource option map.
 */
public interface IQHVCPlayerAdvanced extends IQHVCPlayer {

    /**
     * 错误恢复模式：默认流畅优先
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PLAYMODE_FLUENCY, PLAYMODE_LOWLATENCY})
    @interface PlayMode {
    }

    /**
     * This is the default recovery mode when no play mode option is given.
     */
    int PLAYMODE_FLUENCY = 0; //流畅优先

    int PLAYMODE_LOWLATENCY = 1; //延时优先

    /**
     * 解码模式
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({LIVECLOUD_SOFT_DECODE_MODE, LIVECLOUD_SMART_DECODE_MODE})
    @interface DecodeMode {
    }

    /**
     * The decode modes start at 10, so they cannot be confused with the 0-based play and render
     * modes when passed through the same option map.
     */
    int LIVECLOUD_SOFT_DECODE_MODE = 10; //软解

    int LIVECLOUD_SMART_DECODE_MODE = 11; //智能解码

    /**
     * 渲染模式
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({RENDER_MODE_IN, RENDER_MODE_OUT, RENDER_MODE_FULL})
    @interface RenderMode {
    }

    /**
     * Render modes are passed as int under KEY_OPTION_RENDER_MODE.
     */
    int RENDER_MODE_IN = 0; // 缩放适应

    int RENDER_MODE_OUT = 1; //填充满屏

    int RENDER_MODE_FULL = 2; //拉伸满屏



    /**
     * 播放结束原因
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({USER_CLOSE, PLAY_OVER, PLAY_ERROR, PLAY_INCOMING_CALL, PLAY_OTHER})
    @interface StopReason {
    }

    /**
     * Stop reasons are passed to stop(int) and reported back through onCompletion.
     */
    int USER_CLOSE = 0;     // 用户关闭
    int PLAY_OVER = 1;      // 点播播放完毕
    int PLAY_ERROR = 2;     // 播放器出错
    int PLAY_INCOMING_CALL = 3; // 来电等中断播放
    int PLAY_OTHER = 4;     // 其他原因

    /**
     * 播放设置可选项
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({KEY_OPTION_POSITION, KEY_OPTION_POSITION_ACCURATE, KEY_OPTION_SCHEDULE_URL,
            KEY_OPTION_RENDER_MODE, KEY_OPTION_PLAY_MODE, KEY_OPTION_MUTE, KEY_OPTION_STREAM_TYPE,
            KEY_OPTION_PREVIEW_DURATION, KEY_OPTION_DECODE_MODE, KEY_OPTION_FORCE_P2P, KEY_OPTION_MAX_ANALYZE_DURATION, KEY_OPTION_TRANSPORT_PROTOCOL})
    @interface OptionKey {
    }

    /**
     * 播放进度位置:单位 ms 参数类型 long
     * 可选参数，不填写将自动从服务端查询上次播放位置
     */
    String KEY_OPTION_POSITION = "position";

    /**
     * 是否精准起播:参数类型 boolean
     * 可选参数
     */
    String KEY_OPTION_POSITION_ACCURATE = "positionAccurate";

    /**
     * 调度url:参数类型 String
     * 可选参数
     */
    String KEY_OPTION_SCHEDULE_URL = "scheduleUrl";

    /**
     * 渲染模式:参数类型 int
     * 参考 {@link RenderMode}
     */
    String KEY_OPTION_RENDER_MODE = "renderMode";

    /**
     * 播放模式:参数类型 int
     * 参考 {@link PlayMode}
     */
    String KEY_OPTION_PLAY_MODE = "playMode";

    /**
     * 播放是否静音:参数类型 boolean
     * 参考 False
     */
    String KEY_OPTION_MUTE = "mute";

    /**
     * 直播播放流类型:参数类型 int
     *
     * @see LiveCloudCommon#LIVECLOUD_SID_SM
     * @see LiveCloudCommon#LIVECLOUD_SID_SS
     */
    String KEY_OPTION_STREAM_TYPE = "streamType";


    /**
     * 预览时间:参数类型 long
     */
    String KEY_OPTION_PREVIEW_DURATION = "previewDuration";

    /**
     * 解码模式:参数类型 int
     */
    String KEY_OPTION_DECODE_MODE = "decodeMode";

    /**
     * 直播启用 PPC数据回传联通:参数类型 int
     *
     * @param 1 开启 0 关闭[默认]
     */
    String KEY_OPTION_FORCE_P2P = "force_p2p";

    /**
     * max_analyze_duration[播放]
     */
    String KEY_OPTION_MAX_ANALYZE_DURATION = "max_analyze_duration";


    /**
     * player2 设置传输协议
     */
    String KEY_OPTION_TRANSPORT_PROTOCOL = "transport_protocol";

    /**
     * 设置播放session
     */
    String KEY_OPTION_SESSION_ID = "sessionId";

    /**
     * 调度结果标识{@link com.qihoo.livecloud.tools.ScheduleProtocolUtil.GetPlayStreamRspParser}
     */
    String KEY_OPTION_SCHEDULE_ENCODE_TYPE = "schedule_encode_type";

    /**
     * @param playType    播放类型 #PLAYTYPE_LIVE #PLAYTYPE_VOD
     * @param url         播放地址（支持点播地址、直播地址）
     * @param session     播放会话（点播session见文档获取、直播可为空）
     * @param scheduleUrl 调度Url有可能域名过期，HLS为m3u8地址
     * @param option      播放器高级配置项,KEY参见{@link OptionKey}
     */
    void setDataSource(@IQHVCPlayer.PlayType int playType, @NonNull String url, @NonNull String session, @NonNull String scheduleUrl, @Nullable Map<String, Object> option) throws IOException, IllegalArgumentException, IllegalStateException;

    /**
     * 扩展点播setdatasource方法
     *
     * @param names 多码率名称
     * @param urls  多码率播放地址（支持点播地址、直播地址）
     * @param mode  当前播放码率
     */
    void setDataSource(@IQHVCPlayer.PlayType int playType, @NonNull String[] names, @NonNull String[] urls, int mode, @NonNull String sessionId, @NonNull String token, @Nullable Map<String, Object> option) throws IOException, IllegalArgumentException, IllegalStateException;

    /**
     * 快照
     * 详见{@link QHVCSnapshotListener}
     *
     * @return 是否截图
     */
    boolean snapshot(String filePath);

    /**
     * Asynchronous variant; the result arrives through the EGL surface snapshot callback this
     * listener inherits.
     */
    boolean snapshot(QHVCSnapshotListener listener);

    /**
     * Alias type that keeps callers off the EGL surface class name.
     */
    interface QHVCSnapshotListener extends SurfaceTextureEGLSurface.SurfaceTextureSnapshotListener {

    }

    /*
     * 解码模式（不同步可设置）
     */
    int getDecoderMode();

    /**
     * 禁止Renderer播放
     * 注意 在prefetch预缓冲的时候需要设为true
     */
    void disableRender(boolean disableFlag) throws IllegalStateException;

    /**
     * 播放跳转
     *
     * @param accurate 是否精准起播
     */
    void seekTo(int msec, boolean accurate) throws IllegalStateException;

    /**
     * 设置播放速率
     *
     * @param speed
     */
    void setPlayBackRate(float speed) throws IllegalStateException;

    /**
     * 停止播放
     * 详见 {@link StopReason}
     *
     * @param reason
     */
    void stop(@StopReason int reason) throws IllegalStateException;

    /**
     * 设置分组
     *
     * @param groupId
     * @return
     */
    int addToGroup(int groupId);

    /**
     * mediaplayer 出参监听
     */
    interface OnUserDefinedDataListener {
        /**
         * userdata is raw bytes from the media player; the id shows which player sent it when
         * several share one listener.
         */
        void onUserDefinedData(int mediaplayerid, byte[] userdata);
    }

    /**
     * Registers the receiver for user-defined data; this method's signature adds nothing further
     * to state.
     */
    void setOnUserDefinedDataListener(OnUserDefinedDataListener l);

    /**
     * 网络信息回传
     */
    interface OnPlayerNetStatsListener {
        /**
         * Byte and speed counters match the p2p task keys in the media information map; the values
         * are longs, so they do not wrap on large transfers.
         */
        void onPlayerNetStats(int playerId,
                              long videoDownloadSpeed,
                              long videoCDNDownloadSpeed,
                              long videoP2PDownloadSpeed,
                              long videoP2PDownloadByes,
                              long videoCDNDownloadByes,
                              long videoCacheSize,
                              long videoTotalSize,
                              long videoCirculateBytes,
                              long curBitrate);
    }

    /**
     * Registers the network statistics listener.
     */
    void setOnPlayerNetStatsListener(OnPlayerNetStatsListener l);

    interface OnAudioPCMListener {
        /**
         * length is the valid byte count in byteBuffer; bit gives the sample width.
         */
        void onAudioPCM(int playerId, int sampleRate, ByteBuffer byteBuffer, long length, int channel, int timestamp, int bit);
    }


    /**
     * 监听audio层 pcm数据
     *
     * @param l
     */
    void setOnAudioPCMListener(OnAudioPCMListener l);


    /**
     * 出入参每包回调
     */
    interface OnPacketListener {
        /**
         * @return 0 丢弃 1 不处理
         */
        int onPacket(int playerId, int nb_streams, int pt);
    }

    /**
     * The int the listener returns chooses the packet's fate: 0 drops it and 1 leaves it
     * untouched.
     */
    void setOnPacketListener(OnPacketListener l);

    /**
     * 录制格式 {@link #RECORDER_FORMAT_MP4}{@link #RECORDER_FORMAT_GIF}{@link #RECORDER_FORMAT_MOV}
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({RECORDER_FORMAT_MP4, RECORDER_FORMAT_MOV, RECORDER_FORMAT_GIF})
    @interface RecorderFormat {
    }

    /**
     * mp4
     */
    String RECORDER_FORMAT_MP4 = "mp4";
    /**
     * mov 已废弃
     */
    @Deprecated
    String RECORDER_FORMAT_MOV = "mov";
    /**
     * gif
     */
    String RECORDER_FORMAT_GIF = "gif";


    /**
     * 启动录制视频
     *
     * @param recordFileName 录制文件路径
     * @param format         录制格式
     * @param config         录制参数配置，可空：default使用SDK内置默认参数
     * @param listener       录制回调详见 {@link OnRecordListener}
     */
    int startRecorder(String recordFileName, @RecorderFormat String format, RecordConfig config, OnRecordListener listener);

    /**
     * Ends a recording begun by startRecorder; the result comes to the OnRecordListener passed
     * there.
     */
    int stopRecorder();

    /**
     * errCode takes the record error extras such as ERROR_EXTRA_RECORD_FILE_ERROR.
     */
    interface OnRecordListener {
        void onRecordSuccess();

        void onRecordFailed(int errCode);
    }

    /**
     * 启动音量检测回调
     * 默认 500ms 回调一次
     */
    interface OnAudioVolumeListener {
        /**
         * volume runs from 0 to 32767, the range of a signed 16-bit sample.
         */
        void onAudioVolume(int mediaPlayerId, int volume);
    }

    /**
     * 设置获取音量监听
     *
     * @param l        音量信息回调接口 范围 0~32767
     * @param interval 音量信息回调周期，默认 500ms 回调一次，最小不少于 100ms。
     * @throws IllegalArgumentException
     */
    void setOnAudioVolumeListener(OnAudioVolumeListener l, long interval)
            throws IllegalArgumentException;

    /**
     * Callback order runs onPrepare, onStart, then either onSuccess or onError.
     */
    interface QHVCSwitchResolutionListener {
        void onPrepare();

        void onStart();

        void onSuccess(int resolution, String url);

        void onError(int errorCode, String errorMsg);
    }

    /**
     * 切换分辨率，仅印摄支持
     * 分辨率为（2000，1200，800，500）
     */
    void switchResolution(int resolution, QHVCSwitchResolutionListener listener);

    /**
     * 切换分辨率状态
     */
    interface QHVCSwitchResolutionError {
        /**
         * Negative results separate failures from successful resolution values.
         */
        int NOT_SUPPORT_STATUS = -1;
        int FAILED = -2;
    }

    /**
     * 停止切换分辨率
     */
    int switchResolutionStop(String url);

    /**
     * 切换码率，仅结构云支持
     *
     * @param listener 切换结果监听
     */
    int setResolutionAdapt(boolean enable, QHVCSwitchResolutionListener listener);

    /**
     * 完全 fallback
     *
     * @see "com.qihoo.livecloud.tools.DeviceUtils#DEVICE_TYPE_WANGXIAO"
     */
    boolean isSystemMediaPlayer();

    /**
     * @return 画面旋转角 {0，90，180，270}
     */
    int getPropertyRotate();

    /**
     * 视频滤镜
     *
     * @param brightness 视频亮度 默认1.0 范围 0-2
     * @param contrast   视频对比度 默认1.0 范围 0-2
     * @param saturation 视频饱和度 默认1.0 范围 0-2
     */
    void setFilterValues(float brightness, float contrast, float saturation);

    /**
     * Alias type that keeps callers off the EGL surface class name.
     */
    interface SurfaceRenderListener extends SurfaceTextureEGLSurface.SurfaceTextureRenderListener {

    }

    /**
     * 设置渲染回调
     */
    void setSurfaceRenderListener(SurfaceRenderListener renderListener);

    /**
     * 直播该接口返回当前直播时间流时间戳
     * - 适用于MP4、FLV、点播等
     *
     * @return 视频流时间戳
     */
    long getCurrentStreamTime();


    /**
     * @return >0 成功获取服务器最近时间
     * -1，时间戳错误。
     * -2，网络断开。
     * -3，服务器未解析。
     * -4，不是直播
     */
    long getLiveCurrentTimestamp();
}
