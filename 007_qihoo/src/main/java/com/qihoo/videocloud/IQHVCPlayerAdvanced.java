/*
 * Extends the basic player contract with play, decode and render modes, a stop that carries a
 * reason, snapshots and grouping. It also adds callbacks for network statistics, raw PCM audio and
 * user data. Mode and stop-reason codes are ints checked by source-retained annotations. Option
 * keys are strings for the options map that setDataSource accepts.
 */
package com.qihoo.videocloud;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.util.Map;

public interface IQHVCPlayerAdvanced extends IQHVCPlayer {

    /**
     * Byte totals arrive as longs paired with kbps rates, once for all received traffic, once for
     * Wi-Fi and once for actual received bytes, alongside sent totals and an ssrc value.
     */
    interface OnPlayerNetStatsListener {
        public void onPlayerNetStats(int handle, long rxBytes, long recvKbps, long txBytes, long sendKbps, long rxWiFiBytes, long recvWiFiKbps,
                                     long rxActualBytes, long recvActualKbps, long ssrc);
    }

    /**
     * The samples arrive in a ByteBuffer together with sampleRate, channel and format, so a
     * consumer gets the layout with each buffer, along with ntp as a long.
     */
    interface OnAudioPCMListener {
        public void onAudioPCM(int handle, int streamType, ByteBuffer pcmData, long ntp, int sampleRate, int channel, int format);
    }

    interface OnUserDefinedDataListener {
        public void onUserDefinedData(int handle, byte[] streamData);
    }

    /**
     * Play Mode
     */
    int PLAYMODE_FLUENCY = 0;           // fluency mode(cache video frame).
    int PLAYMODE_LOWLATENCY = 1;        // low latency mode.

    /**
     * Play modes share the values 0 and 1 with the play types and render modes, so a raw int gets
     * its meaning from the option key it is stored under, not from the number.
     */
    @IntDef({PLAYMODE_FLUENCY, PLAYMODE_LOWLATENCY})
    @Retention(RetentionPolicy.SOURCE)
    @interface PlayMode {}

    /**
     * Decode Mode
     */
    int LIVECLOUD_SOFT_DECODE_MODE = 10;                        // software decode mode.
    /**
     * Decode modes start at 10, so they do not collide with the 0-based play mode and render mode
     * values.
     */
    int LIVECLOUD_SMART_DECODE_MODE = 11;                       // hardware decode mode.

    @IntDef({LIVECLOUD_SOFT_DECODE_MODE, LIVECLOUD_SMART_DECODE_MODE})
    @Retention(RetentionPolicy.SOURCE)
    @interface DecodeMode {}

    /**
     * Render Mode
     */
    int RENDER_MODE_IN = 0;             // inner sw render.
    int RENDER_MODE_OUT = 1;            // out surfaceview render(if set remote render: in->out).
    int RENDER_MODE_FULL = 2;           // full screen mode(sw render).

    @IntDef({RENDER_MODE_IN, RENDER_MODE_OUT, RENDER_MODE_FULL})
    @Retention(RetentionPolicy.SOURCE)
    @interface RenderMode {}

    /**
     * stop reason
     */
    int USER_CLOSE          = 0;       //用户主动关闭
    int PLAY_OVER           = 1;       //一个消息播放完成自动关闭
    int PLAY_ERROR          = 2;       //消息播放失败导致消息关闭
    int PLAY_INCOMING_CALL  = 3;       //来电未允许PIP关闭非当前消息
    int PLAY_OTHER          = 4;       //消息被其他消息挤掉（如PIP只能一个消息播放，合群只能允许1个合群播放）

    /**
     * Five reasons, 0 through 4, for stop(int); they overlap the mode values, and only this
     * annotation keeps them apart at lint time.
     */
    @IntDef({USER_CLOSE, PLAY_OVER, PLAY_ERROR, PLAY_INCOMING_CALL,PLAY_OTHER})
    @Retention(RetentionPolicy.SOURCE)
    @interface StopReason {}

    String KEY_OPTION_POSITION = "position";
    String KEY_OPTION_SCHEDULE_URL = "scheduleUrl";
    String KEY_OPTION_RENDER_MODE = "renderMode";
    String KEY_OPTION_PLAY_MODE = "playMode";
    String KEY_OPTION_MUTE = "mute";
    String KEY_OPTION_STREAM_TYPE = "streamType";
    String KEY_OPTION_PREVIEW_DURATION = "previewDuration";
    String KEY_OPTION_DECODE_MODE = "decodeMode";

    @StringDef({KEY_OPTION_POSITION, KEY_OPTION_SCHEDULE_URL, KEY_OPTION_RENDER_MODE, KEY_OPTION_PLAY_MODE,
            KEY_OPTION_MUTE, KEY_OPTION_STREAM_TYPE, KEY_OPTION_PREVIEW_DURATION, KEY_OPTION_DECODE_MODE})
    @Retention(RetentionPolicy.SOURCE)
    @interface OptionKey {}

    public void setDataSource(@PlayType int playType, @NonNull String token, @NonNull String cruId,
                              @NonNull String scheduleUrl, @Nullable Map<String, Object> options) throws IOException,
            IllegalArgumentException, IllegalStateException;

    /**
     * Reports failure through the boolean return rather than an exception.
     */
    public boolean snapshot(String pictureFilePathName);

    public int getDecoderMode();

    public void disableRender(boolean bDisable) throws IllegalStateException;

    public void stop(@StopReason int stopReason) throws IllegalStateException;

    public void setOnPlayerNetStatsListener(OnPlayerNetStatsListener listener);

    public void setOnAudioPCMListener(OnAudioPCMListener listener);

    public void addToGroup(int groupId);

}
