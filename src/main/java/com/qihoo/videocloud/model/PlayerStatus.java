/*
 * Mutable holder for ten playback status values, three ints and seven longs, each with a getter
 * and setter that store and return the value unchanged, with no validation or range checking.
 * Every field starts at zero until set, so a reader cannot tell an unset value from a real zero.
 * Nothing ties the fields together, and toString renders all of them for logging.
 */
package com.qihoo.videocloud.model;

public class PlayerStatus {

    /**
     * The int fields hold codes whose meaning is set by whoever fills the object; no setter checks
     * them against any allowed set.
     */
    private int play_type;
    private int play_mode;
    private int stream_type;
    /**
     * Size and millisecond fields are independent: no setter updates another, so a size and its
     * matching duration can disagree if only one is set.
     */
    private long video_buffer_size;
    private long video_buffer_ms;
    private long audio_buffer_size;
    private long audio_buffer_ms;
    private long avsync;
    /**
     * The max fields are stored alongside the current buffer values but nothing here compares
     * them, so a current value may exceed its max.
     */
    private long max_buffer_ms;
    private long max_delay_ms;

    public int getPlayType() {
        return play_type;
    }

    public void setPlayType(int play_type) {
        this.play_type = play_type;
    }

    public int getPlayMode() {
        return play_mode;
    }

    public void setPlayMode(int play_mode) {
        this.play_mode = play_mode;
    }

    public int getStreamType() {
        return stream_type;
    }

    public void setStreamType(int stream_type) {
        this.stream_type = stream_type;
    }

    public long getVideoBufferSize() {
        return video_buffer_size;
    }

    public void setVideoBufferSize(long video_buffer_size) {
        this.video_buffer_size = video_buffer_size;
    }

    public long getVideoBufferMs() {
        return video_buffer_ms;
    }

    public void setVideoBufferMs(long video_buffer_ms) {
        this.video_buffer_ms = video_buffer_ms;
    }

    public long getAudioBufferSize() {
        return audio_buffer_size;
    }

    public void setAudioBufferSize(long audio_buffer_size) {
        this.audio_buffer_size = audio_buffer_size;
    }

    public long getAudioBufferMs() {
        return audio_buffer_ms;
    }

    public void setAudioBufferMs(long audio_buffer_ms) {
        this.audio_buffer_ms = audio_buffer_ms;
    }

    public long getAvsync() {
        return avsync;
    }

    public void setAvsync(long avsync) {
        this.avsync = avsync;
    }

    public long getMaxBufferMs() {
        return max_buffer_ms;
    }

    public void setMaxBufferMs(long max_buffer_ms) {
        this.max_buffer_ms = max_buffer_ms;
    }

    public long getMaxDelayMs() {
        return max_delay_ms;
    }

    public void setMaxDelayMs(long max_delay_ms) {
        this.max_delay_ms = max_delay_ms;
    }

    @Override
    public String toString() {
        // Keys use the underscore field names, not the accessor names, so anything parsing this
        // output must match play_type rather than playType.
        return "PlayerStatus{" +
                "play_type=" + play_type +
                ", play_mode=" + play_mode +
                ", stream_type=" + stream_type +
                ", video_buffer_size=" + video_buffer_size +
                ", video_buffer_ms=" + video_buffer_ms +
                ", audio_buffer_size=" + audio_buffer_size +
                ", audio_buffer_ms=" + audio_buffer_ms +
                ", avsync=" + avsync +
                ", max_buffer_ms=" + max_buffer_ms +
                ", max_delay_ms=" + max_delay_ms +
                '}';
    }
}
