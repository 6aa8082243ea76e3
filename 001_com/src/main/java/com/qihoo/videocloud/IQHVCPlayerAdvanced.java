package com.qihoo.videocloud;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;

import com.qihoo.livecloud.play.RecordConfig;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Extends IQHVCPlayer. Every constant below is a compile-time int or String, so changing a value
 * needs a rebuild of every caller.
 */
public interface IQHVCPlayerAdvanced extends IQHVCPlayer {

    /**
     * Source-retention IntDef is checked by lint only, so any int still gets through at runtime.
     */
    @IntDef({PLAYMODE_FLUENCY, PLAYMODE_LOWLATENCY})
    @Retention(RetentionPolicy.SOURCE)
    @interface PlayMode {}
    /**
     * Fluency mode is 0, the default, as the annotation lists it first.
     */
    int PLAYMODE_FLUENCY = 0;//流畅模式，普通场景选择该模式（缺省）
    int PLAYMODE_LOWLATENCY = 1;//在网络抖动延迟小，需要秒开，连麦推流，低延迟三个场景选择该模式，流畅度不如流畅模式

    @IntDef({RENDER_MODE_IN, RENDER_MODE_OUT, RENDER_MODE_FULL})
    @Retention(RetentionPolicy.SOURCE)
    @interface RenderMode{}
    /**
     * Render modes run 0 to 2. Callers sending a number outside this range get no compile-time
     * error.
     */
    int RENDER_MODE_IN = 0;//画面等比缩放并居中显示，自动裁剪过大部分，不留白边（缺省）
    int RENDER_MODE_OUT = 1;//画面等比缩放不需要裁剪，周围留白边
    int RENDER_MODE_FULL = 2;//充满屏幕不留白，画面会被拉伸，可能变形

    @IntDef({LIVECLOUD_SOFT_DECODE_MODE, LIVECLOUD_SMART_DECODE_MODE})
    @Retention(RetentionPolicy.SOURCE)
    @interface DecodeMode{}
    /**
     * Decode modes start at 10, so their values never overlap the play or render mode values.
     */
    int LIVECLOUD_SOFT_DECODE_MODE = 10;//Android4.1之前的Android版本会自动使用软解，Android4.1以及之后的版本会启动硬解
    int LIVECLOUD_SMART_DECODE_MODE = 11;//该模式会优先进行硬解，若硬解失败会启用软解，若软解也失败会直接抛错（缺省）

    /**
     * Stop reason values are not declared in numeric order: PLAY_ERROR is 2 and PLAY_INCOMING_CALL
     * is 3. Match callers by name, not by position.
     */
    int USER_CLOSE = 0;      // 用户手动关闭
    int PLAY_OVER = 1;       // 播放完成
    int PLAY_INCOMING_CALL  = 3; // 接收来电
    int PLAY_ERROR = 2;      // 播放错误
    int PLAY_OTHER = 4;      // 其他原因

    /**
     * The StopReason list covers all five values, 0 through 4.
     */
    @IntDef({USER_CLOSE, PLAY_OVER, PLAY_ERROR, PLAY_OTHER, PLAY_INCOMING_CALL})
    @Retention(RetentionPolicy.SOURCE)
    @interface StopReason {}

    interface OnUserDefinedDataListener {
        /**
         * 获取自定义数据
         *
         * @param id 自定义数据 id
         * @param buffer 数据内容
         */
        void onUserDefinedData(int id, byte[] buffer);
    }

    /**
     * 获取播放状态数据回调
     */
    interface OnPlayerNetStatsListener{
        /**
         * 获取直播开始播放到对应时间点的统计数据
         *
         * @param timestamp     时间戳（ms）
         * @param vFrameBytes   视频累计接收字节量
         * @param aFrameBytes   音频累计接收字节量
         * @param keyToFrame    累计关键帧到发包端的延时（ms）
         * @param frameToRecv   累计某一帧到接收端的延时（ms）
         * @param recvToCache   累计接收端到缓存的延时（ms）
         * @param CacheToInVer  累计缓存到入屏的延时（ms）
         * @param OnVer2Disp    累计入屏到屏幕的延时（ms）
         * @param InVerJitter   入屏延时累计抖动（ms）
         * @param OnVer2DispJitter 屏幕延时累计抖动（ms）
         */
        void onPlayerNetStats(int timestamp, long vFrameBytes, long aFrameBytes, long keyToFrame,
                              long frameToRecv, long recvToCache, long CacheToInVer, long OnVer2Disp,
                              long InVerJitter, long OnVer2DispJitter);
    }

    /**
     * This listener has only a success callback, so a failed recording reports nothing here.
     */
    interface OnRecordListener {
        void  onRecordSuccess();
    }

    /**
     * 获取当前播放音频PCM数据的回调
     */
    interface OnAudioPCMListener {
        /**
         * 获取音频PCM数据,包括软解和硬解
         *
         * @param pcm_buffer PCM数据
         * @param id pcm数据类型（视频流的音轨id，录制流传-1）
         * @param format 数据格式（-1-录制流 1-Soft 2-AudioTrack 3-Android MediaCodec）
         * @param timestamp 时间戳
         * @param sampleRate 采样率
         * @param channelCount 通道数
         * @param sampleSize 位宽
         */
        void onAudioPCM(int id, int format, ByteBuffer pcm_buffer, long timestamp, int sampleRate, int channelCount, int sampleSize);

    }

    /**
     * These literal strings are the only values OptionKey accepts under lint. Renaming a literal
     * changes the key itself, not just the constant.
     */
    String KEY_OPTION_RESOURCE_ID = "resourceId";
    String KEY_OPTION_POSITION = "position";
    String KEY_OPTION_SCHEDULE_URL = "scheduleUrl";
    String KEY_OPTION_RENDER_MODE = "renderMode";
    String KEY_OPTION_PLAY_MODE = "playMode";
    String KEY_OPTION_MUTE = "mute";
    String KEY_OPTION_STREAM_TYPE = "streamType";
    String KEY_OPTION_PREVIEW_DURATION = "previewDuration";
    String KEY_OPTION_DECODE_MODE = "decodeMode";
    @StringDef({KEY_OPTION_RESOURCE_ID, KEY_OPTION_POSITION, KEY_OPTION_SCHEDULE_URL, KEY_OPTION_RENDER_MODE, KEY_OPTION_PLAY_MODE, KEY_OPTION_MUTE, KEY_OPTION_STREAM_TYPE, KEY_OPTION_PREVIEW_DURATION, KEY_OPTION_DECODE_MODE})
    @Retention(RetentionPolicy.SOURCE)
    @interface OptionKey {}

    /**
     * 设置数据源（资源串）
     *
     * @param streamType 流类型
     * @param url       文件地址
     * @param resourceId     资源id
     * @param scheduleUrl    调度url
     * @param options    可选配置
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     */
    void setDataSource(int streamType, @NonNull String url, @NonNull String resourceId, @NonNull String scheduleUrl, @Nullable Map<String, Object> options) throws IOException, IllegalArgumentException, IllegalStateException;


    /**
     * 快照接口
     * 调用该接口会在截图目录（相关接口见 setSnapshotDir）生成一张当前播放画面的快照，并调用相关回调函数
     * @param fileName
     * @return
     */
    boolean snapshot(String fileName);


    /**
     * 获取当前播放器正在使用的解码方式
     * 可能的返回结果见 IQHVCPlayerAdvanced.DecodeMode
     *
     * @return LiveCloud.DecodeMode 解码模式，软解或硬解
     */
    int getDecoderMode();

    /**
     * 禁用视频渲染
     * 相关问题：已经渲染的图像将不会被刷新，请自行添加黑色画面或进行其他处理
     *
     * @param disableRender
     * @throws IllegalStateException
     */
    void disableRender(boolean disableRender) throws IllegalStateException;

    /**
     * seek
     *
     * @param flag true 为精准 false 为不精准 默认false
     * @param position seek 位置
     * @throws IllegalStateException
     */
    void seekTo(int position, boolean flag) throws IllegalStateException;

    /**
     * 设置播放速率
     *
     * @param value 播放速率
     */
    void setPlayBackRate(float value) throws IllegalStateException;

    /**
     * 停止直播流,切换场景将停止上一次播放
     *
     * @param stopReason   停止播放原因
     * @throws IllegalStateException
     */
    void stop(int stopReason) throws IllegalStateException;

    void addToGroup(int groupId);

    void setOnPlayerNetStatsListener(OnPlayerNetStatsListener mListener);

    void setOnAudioPCMListener(OnAudioPCMListener listener);

    /**
     * The duration is passed as a String, not a number.
     */
    int startRecorder(String duration, String recordPath, RecordConfig conf, OnRecordListener listener);

    int stopRecorder();

    @StringDef({RECORDER_FORMAT_MP4, RECORDER_FORMAT_MOV, RECORDER_FORMAT_GIF})
    @Retention(RetentionPolicy.SOURCE)
    @interface RecorderFormat {}

    /**
     * Format values are lowercase file extension strings.
     */
    String RECORDER_FORMAT_MP4 = "mp4";
    String RECORDER_FORMAT_MOV = "mov";
    String RECORDER_FORMAT_GIF = "gif";
}
