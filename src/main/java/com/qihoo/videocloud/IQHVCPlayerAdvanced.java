package com.qihoo.videocloud;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;

import com.qihoo.livecloud.play.RecordConfig;
import com.qihoo.livecloud.view.elgcore.SurfaceTextureEGLSurface;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Adds optional player capabilities on top of IQHVCPlayer, such as recording, stream switching and
 * raw data callbacks.
 */
public interface IQHVCPlayerAdvanced extends IQHVCPlayer {
    /**
     * 播放选项key的前缀
     */
    String PLAYER_CLASS_NAME = "com.qihoo.videocloud.QHVCPlayer.";

    /**
     * 播放模式
     */
    int PLAYMODE_FLUENCY = 1; // 流畅模式
    int PLAYMODE_LOWLATENCY = 2; // 低延时模式
    int PLAYMODE_LIVE_IOT = 4; // 物联网模式

    @IntDef({PLAYMODE_FLUENCY, PLAYMODE_LOWLATENCY, PLAYMODE_LIVE_IOT})
    @Retention(RetentionPolicy.SOURCE)
    @interface PlayMode {
    }

    /**
     * 解码模式
     */
    int LIVECLOUD_SOFT_DECODE_MODE = 10; // 软件解码模式
    int LIVECLOUD_SMART_DECODE_MODE = 11; // 智能解码模式

    @IntDef({LIVECLOUD_SOFT_DECODE_MODE, LIVECLOUD_SMART_DECODE_MODE})
    @Retention(RetentionPolicy.SOURCE)
    @interface DecodeMode {
    }

    /**
     * 渲染模式
     */
    int RENDER_MODE_IN = 0;
    int RENDER_MODE_OUT = 1;
    int RENDER_MODE_FULL = 2; // 缩放视频，铺满整个view，视频的长宽比将丢失

    @IntDef({RENDER_MODE_IN, RENDER_MODE_OUT, RENDER_MODE_FULL})
    @Retention(RetentionPolicy.SOURCE)
    @interface RenderMode {
    }

    /**
     * 停止播放原因
     */
    int USER_CLOSE = 0; //主动关闭
    int PLAY_OVER = 1; //播放完毕
    int PLAY_ERROR = 2; //播放错误
    int PLAY_INCOMING_CALL = 3; //来电停止
    int PLAY_OTHER = 4; //其他原因

    @IntDef({USER_CLOSE, PLAY_OVER, PLAY_ERROR, PLAY_INCOMING_CALL, PLAY_OTHER})
    @Retention(RetentionPolicy.SOURCE)
    @interface StopReason {
    }

    /**
     * 播放选项
     *
     * {@link IQHVCPlayerAdvanced}
     */
    String KEY_OPTION_POSITION = PLAYER_CLASS_NAME + "position"; // 播放起始位置
    String KEY_OPTION_POSITION_ACCURATE = PLAYER_CLASS_NAME + "positionAccurate"; // 开始位置，是否是精确播放, bool型
    String KEY_OPTION_SCHEDULE_URL = PLAYER_CLASS_NAME + "scheduleUrl";
    String KEY_OPTION_RENDER_MODE = PLAYER_CLASS_NAME + "renderMode";
    String KEY_OPTION_PLAY_MODE = PLAYER_CLASS_NAME + "playMode";
    String KEY_OPTION_MUTE = PLAYER_CLASS_NAME + "mute";
    String KEY_OPTION_STREAM_TYPE = PLAYER_CLASS_NAME + "streamType";
    String KEY_OPTION_PREVIEW_DURATION = PLAYER_CLASS_NAME + "previewDuration"; // 预加载时长
    String KEY_OPTION_DECODE_MODE = PLAYER_CLASS_NAME + "decodeMode";
    String KEY_OPTION_FORCE_P2P = PLAYER_CLASS_NAME + "force_p2p";   // 强制p2p
    String KEY_OPTION_MAX_ANALYZE_DURATION = PLAYER_CLASS_NAME + "max_analyze_duration"; // 播放前，数据分析时长
    String KEY_OPTION_TRANSPORT_PROTOCOL = PLAYER_CLASS_NAME + "transport_protocol"; // 传输协议
    String KEY_OPTION_SESSION_ID = PLAYER_CLASS_NAME + "sessionId"; // 用于统计与上报的会话id
    String KEY_OPTION_SCHEDULE_ENCODE_TYPE = PLAYER_CLASS_NAME + "schedule_encode_type"; // 调度编码
    String KEY_OPTION_SRC_OUTSIDE = PLAYER_CLASS_NAME + "writeStream";
    String KEY_OPTION_HLS_REFERER = PLAYER_CLASS_NAME + "hls_referer";
    String KEY_OPTION_DECRYPT_TYPE = PLAYER_CLASS_NAME + "decrypt_type"; // 解密类型，取值见 QHVCDecryptType
    /**
     * Used together with KEY_OPTION_DECRYPT_TYPE.
     */
    String KEY_OPTION_DECRYPT_KEY = PLAYER_CLASS_NAME + "decrypt_key"; // 解密key
    String KEY_OPTION_ENABLE_ANALYZE_SEI = PLAYER_CLASS_NAME + "enableAnalyzeSei"; // 是否启用分析sei数据
    String KEY_OPTION_BUFFERING_EVENT_NOTIFY_DELAY_MS = PLAYER_CLASS_NAME + "bufferingEventNotifyDelayMS"; // 缓冲事件回调延迟，单位毫秒
    String KEY_OPTION_CLOUD_CONTROL_MODE = PLAYER_CLASS_NAME + "cloudControlMode";

    @StringDef({KEY_OPTION_POSITION, KEY_OPTION_POSITION_ACCURATE, KEY_OPTION_SCHEDULE_URL, KEY_OPTION_RENDER_MODE, KEY_OPTION_PLAY_MODE, KEY_OPTION_MUTE,
            KEY_OPTION_STREAM_TYPE, KEY_OPTION_PREVIEW_DURATION, KEY_OPTION_DECODE_MODE, KEY_OPTION_FORCE_P2P, KEY_OPTION_MAX_ANALYZE_DURATION,
            KEY_OPTION_TRANSPORT_PROTOCOL, KEY_OPTION_SESSION_ID, KEY_OPTION_SCHEDULE_ENCODE_TYPE, KEY_OPTION_SRC_OUTSIDE, KEY_OPTION_HLS_REFERER, KEY_OPTION_BUFFERING_EVENT_NOTIFY_DELAY_MS,
            KEY_OPTION_DECRYPT_TYPE, KEY_OPTION_DECRYPT_KEY, KEY_OPTION_ENABLE_ANALYZE_SEI, KEY_OPTION_CLOUD_CONTROL_MODE})
    @Retention(RetentionPolicy.SOURCE)
    @interface OptionKey {
    }

    // 云控模式，填入option
    int CLOUD_CONTROL_MODE_DEFAULT = 1;// 默认模式
    int CLOUD_CONTROL_MODE_LOW_DELAY = 2;// 低延迟模式
    int CLOUD_CONTROL_MODE_CARD_REC = 3;// 卡片识别模式

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CLOUD_CONTROL_MODE_DEFAULT, CLOUD_CONTROL_MODE_LOW_DELAY, CLOUD_CONTROL_MODE_CARD_REC})
    @interface QHVCCloudControlMode {
    }

    int QHVC_DECRYPT_TYPE_FFMPEG = 0;
    int QHVC_DECRYPT_TYPE_SHUIDI = 1;
    int QHVC_DECRYPT_TYPE_DISHI = 2;

    @IntDef({QHVC_DECRYPT_TYPE_FFMPEG, QHVC_DECRYPT_TYPE_SHUIDI, QHVC_DECRYPT_TYPE_DISHI})
    @Retention(RetentionPolicy.SOURCE)
    @interface QHVCDecryptType {
    }

    /**
     * 录制格式
     */
    String RECORDER_FORMAT_MP4 = "mp4"; // 保存为mp4视频格式
    @Deprecated
    String RECORDER_FORMAT_MOV = "mov"; // 已废弃，使用mp4代替
    String RECORDER_FORMAT_GIF = "gif"; // 保存为gif动画格式

    @StringDef({RECORDER_FORMAT_MP4, RECORDER_FORMAT_GIF, RECORDER_FORMAT_MOV})
    @Retention(RetentionPolicy.SOURCE)
    @interface RecorderFormat {
    }

    /**
     * 设置播放地址及调度地址
     */
    int setDataSource(@IQHVCPlayer.PlayType int playType, @NonNull String url, @NonNull String sessionId, @NonNull String scheduleUrl, @Nullable Map<String, Object> options);

    // region 拉流功能

    /**
     * 设置拉流地址
     *
     * @param playType       播放类型{@link IQHVCPlayer#setDataSource}
     * @param urls           路径
     * @param formats        文件类型
     * @param segmentIndexes 起始播放的分段序号
     * @param sessionId      标记流统计的拉流会话id
     * @param extra          扩展字段
     * @param options        播放选项
     *                       {@link IQHVCPlayerAdvanced#KEY_OPTION_MAX_ANALYZE_DURATION}
     *                       {@link IQHVCPlayerAdvanced#KEY_OPTION_TRANSPORT_PROTOCOL}
     */
    int setDataSource(@IQHVCPlayer.PlayType int playType, @NonNull String[] urls, @NonNull String[] formats, int segmentIndexes,
                      @NonNull String sessionId, @NonNull String extra, @Nullable Map<String, Object> options);

    /**
     * 生成截图
     *
     * @param path 截图存储路径
     * @return 是否保存成功
     */
    boolean snapshot(String path);

    /**
     * 生成截图
     *
     * @param listener 截图成功/失败回调
     * @return 是否保存成功
     */
    boolean snapshot(QHVCSnapshotListener listener);

    /**
     * 用于获取拉流解码模式
     *
     * @return {@link DecodeMode}
     *
     * */
    @DecodeMode int getDecoderMode();

    /**
     * 设置禁用渲染
     *
     * @param disable true禁用；false 不禁用
     */
    int disableRender(boolean disable);

    /**
     * 设置 seek，以支持精确 seek。
     *
     * @param ms            播放地址的起始位置（毫秒）
     * @param accurateSeeks true表示精确，false表示不精确
     */
    int seekTo(int ms, boolean accurateSeeks);

    /**
     * 设置播放速率
     *
     * @param speed 播放速率
     */
    int setPlayBackRate(float speed);

    /**
     * 停止播放
     *
     * @param type 关闭的类型, {@link #USER_CLOSE}
     */
    int stop(@StopReason int type);

    /**
     * 加入分组
     *
     * @param groupId 分组id
     */
    int addToGroup(int groupId);
    // endregion

    // region 设置回调的相关监听器

    interface OnUserDefinedDataListener {
        /**
         * 获取到自定义数据时触发回调。
         *
         * @param dataType 数据类型
         * @param szBytes  数据
         */
        void onUserDefinedData(int dataType, byte[] szBytes);
    }

    /**
     * Called when user-defined data arrives; dataType tells the caller how to read the bytes.
     */
    void setOnUserDefinedDataListener(OnUserDefinedDataListener listener);

    interface OnPlayerNetStatsListener {
        /* type 流类型
         * recv_bytes; 收包总大小
         * recv_rate;  收包速率
         * buffer_size; 当前buffer中的大小
         * buffer_threshold; 缓存阈值
         * RTT  与服务器的delay
         * Latency  延迟
         * fps  帧率
         * cdn_speed;  cdn下载速率
         * p2p_speed;  p2p下载速率
         * */
        void onPlayerNetStats(int type,
                              long recv_bytes/*kb*/, long recv_rate /*kbit/s*/, long buffer_size /*kb*/, long buffer_threshold /*秒*/,
                              long RTT /*毫秒*/, long Latency/*毫秒*/, long fps /*帧率*/, long cdn_speed /*kbit/s*/, long p2p_speed /*kbit/s*/);
    }

    void setOnPlayerNetStatsListener(OnPlayerNetStatsListener listener);

    /**
     * 音频pcm回调接口
     */
    interface OnAudioPCMListener {
        /**
         * 音频裸数据回调
         *
         * @param type              数据类型
         * @param channel_num       声道数量
         * @param pcm_buffer        pcm格式数据
         * @param pcm_size          数据大小
         * @param sample_rate_hz    采样率
         * @param out_bits_per_pcm  深度
         * @param audiopts          时间戳
         */

        void onAudioPCM(int type, int channel_num, ByteBuffer pcm_buffer, long audiopts, final int sample_rate_hz, final int out_bits_per_pcm, final int pcm_size);
    }

    void setOnAudioPCMListener(OnAudioPCMListener listener);

    interface OnPacketListener {
        /**
         * 获取packet回调
         *
         * @param dataType 数据类型
         * @param dataSize 内存大小
         * @param dataAddr 内存地址
         */
        long onPacket(int dataType, long dataSize, long dataAddr);
    }

    void setOnPacketListener(OnPacketListener listener);

    interface OnSeiMetaListener {
        void onSeiMeta(int type, long timestamp, String sei_meta);
    }

    void setOnSeiMetaListener(OnSeiMetaListener listener);

    interface OnCustomizeSeiMetaListener {
        /**
         * @param type  sei 类型
         * @param meta  meta 信息
         * @param extra 自定义透传数据
         */
        void onCustomizeSeiMeta(int type, byte[] meta, byte[] extra);
    }

    /**
     * extra carries the caller's own data through unchanged, next to the SEI meta.
     */
    void setOnCustomizeSeiMetaListener(OnCustomizeSeiMetaListener listener);
    // endregion

    // region 那些和录制有关的功能
    interface OnRecordListener {
        void onRecordSuccess();
        void onRecordFailed(int errCode);
    }
    /**
     * 开始录制
     *
     * @param dstFile      保存路径
     * @param format       录制格式
     * @param recordConfig 录制配置
     * @param listener     录制结果回调
     */
    int startRecorder(String dstFile, @RecorderFormat String format, RecordConfig recordConfig, OnRecordListener listener);
    /**
     * 录制 停止
     */
    int stopRecorder();

    /**
     * 音量回调
     */
    interface OnAudioVolumeListener {
        /**
         * 音量回调
         * @param vol vol 是音量值
         * @param level 是声音等级
         */
        void onAudioVolume(int vol, int level);
    }
    /**
     * 用于设置音量回调
     * @param listener 回调接口
     * @param interval 回调间隔
     */
    int setOnAudioVolumeListener(OnAudioVolumeListener listener, long interval);
    // endregion

    // region 其它功能
    interface QHVCSwitchResolutionError {
        /**
         * Negative codes passed to QHVCSwitchResolutionListener.onError.
         */
        int NOT_SUPPORT_STATUS = -1;
        int FAILED = -2;
    }

    interface QHVCSwitchResolutionListener {
        /**
         * 准备待切换的分辨率
         */
        void onPrepare();

        /**
         * 开始切换分辨率
         */
        void onStart();

        /**
         * 切换流分辨率成功
         *
         * @param resolution 目标分辨率
         * @param url        目标流url
         */
        void onSuccess(int resolution, String url);

        /**
         * 切换流分辨率失败 or 切换流分辨率停止
         *
         * @param code 错误码，见 {@link QHVCSwitchResolutionError}
         * @param msg  错误信息
         */
        void onError(int code, String msg);
    }

    /**
     * 切换流分辨率
     *
     * @param resolution 目标分辨率
     * @param listener   回调
     */
    void switchResolution(int resolution, QHVCSwitchResolutionListener listener);

    /**
     * 切换流分辨率 停止.
     *
     * @param resolution 目标分辨率
     */
    int switchResolutionStop(String resolution);

    /**
     * 设置是否开启流分辨率自适应切换
     *
     * @param enable   true 开启，false 停止
     * @param listener 回调
     */
    int setResolutionAdapt(boolean enable, QHVCSwitchResolutionListener listener);

    /**
     * 是否使用系统播放器
     */
    boolean isSystemMediaPlayer();

    /**
     * 获取视频旋转角度
     */
    int getPropertyRotate();

    /**
     * 设置视频滤镜， 0~1.0
     *
     * @param hue 色度
     * @param sat 饱和度
     * @param lum 亮度
     */
    void setFilterValues(float hue, float sat, float lum);


    /**
     * These aliases let callers use the EGL surface callbacks without importing that package.
     */
    interface QHVCSnapshotListener extends SurfaceTextureEGLSurface.SurfaceTextureSnapshotListener {
    }

    interface SurfaceRenderListener extends SurfaceTextureEGLSurface.SurfaceTextureRenderListener {
    }

    void setSurfaceRenderListener(SurfaceRenderListener listener);

    long getCurrentStreamTime();

    long getLiveCurrentTimestamp();
    // endregion

    // region 流输入api
    /**
     * 写入流
     *
     * @param timeBase 时间单位
     * @param pts      显示时间戳
     * @param dts      解码时间戳
     * @param mediaTyp 媒体类型
     * @param flags    数据包标记
     * @param duration 数据包时长
     * @param Pos      数据包位置
     * @param StreamId 当前数据包类型的流id
     */
    int writeStream(long timeBase, int pts, long dts, int mediaTyp, long flags, long duration, int Pos, long StreamId);
    // endregion

    // region 缓存功能开启或者关闭
    /**
     * 启用或者禁用缓冲逻辑
     *
     * @param enable true启用，false禁用
     */
    int enableBufferingLogic(boolean enable);
    // endregion
}
