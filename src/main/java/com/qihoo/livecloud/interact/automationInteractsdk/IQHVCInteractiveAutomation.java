/*
 * Holds the string keys of optional settings for an automatic conversation. The first four keys
 * carry the package name as a prefix, while the latency and sample-rate keys are bare strings. In
 * QHVCInteractProxy only OPTION_KEY_ENABLE_VIDEO is read, and video is enabled only when its value
 * equals "true".
 */
package com.qihoo.livecloud.interact.automationInteractsdk;

public interface IQHVCInteractiveAutomation {

    /**
     * 是否开启视频可选参数
     */
    String OPTION_KEY_ENABLE_VIDEO = "com.qihoo.livecloud.interact.automationInteractsdk.OPTION_KEY_ENABLE_VIDEO";
    /**
     * 被邀请人是否开启视频可选参数
     */
    String OPTION_KEY_INVITED_USER_OPEN_VIDEO = "com.qihoo.livecloud.interact.automationInteractsdk.OPTION_KEY_INVITED_USER_OPEN_VIDEO";
    /**
     * 音量提示回调间隔Listener
     */
    String OPTION_KEY_AUDIO_VOLUME_INDICATION_INTERVAL = "com.qihoo.livecloud.interact.automationInteractsdk.OPTION_KEY_AUDIO_VOLUME_INDICATION_INTERVAL";
    /**
     * 音量提示回调平滑值Listener
     */
    String OPTION_KEY_AUDIO_VOLUME_INDICATION_SMOOTH = "com.qihoo.livecloud.interact.automationInteractsdk.OPTION_KEY_AUDIO_VOLUME_INDICATION_SMOOTH";
    /**
     * 延迟模式
     */
    String OPTION_KEY_LATENCY_MODE = "latency_mode";
    /**
     * 音频编码采样率设置
     */
    String OPTION_KEY_AUDIO_ENCODER_SAMPLERATE = "audio_encoder_samplerate";
}
