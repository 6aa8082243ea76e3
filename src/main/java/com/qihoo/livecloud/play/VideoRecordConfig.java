/*
 * Holds the video and audio encoding settings for a recording, as a RecordConfig that
 * PlayerControl.initRecorder takes. The fields are plain values with getters and setters and no
 * checks, and toString lists every field for logging.
 */
package com.qihoo.livecloud.play;

/**
 * The video record config
 */
public class VideoRecordConfig extends RecordConfig {

    /**
     * Values meant for setBitrateMode; nothing here checks that a mode set later is one of them.
     */
    public static final int BITRATE_MODE_CQ = 0;
    public static final int BITRATE_MODE_VBR = 1;
    public static final int BITRATE_MODE_CBR = 2;

    /**
     * All numeric fields except bitrateMode start at 0 until a setter runs.
     */
    private int videoBitrate;
    private int audioBitrate;
    private int audioSampleRate;
    private int audioChannel;
    private int videoFps;
    private int iFrameInterval;
    private int orientation;
    /**
     * Starts at -1, so until setBitrateMode is called none of the three modes above is selected.
     */
    private int bitrateMode = -1;

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    public int getAudioChannel() {
        return audioChannel;
    }

    public void setAudioChannel(int audioChannel) {
        this.audioChannel = audioChannel;
    }

    public int getVideoFps() {
        return videoFps;
    }

    public void setVideoFps(int videoFps) {
        this.videoFps = videoFps;
    }

    public int getiFrameInterval() {
        return iFrameInterval;
    }

    public void setiFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }

    public int getBitrateMode() {
        return bitrateMode;
    }

    public void setBitrateMode(int bitrateMode) {
        this.bitrateMode = bitrateMode;
    }

    /**
     * PlayerControl.initRecorder logs this string when given this config.
     */
    @Override
    public String toString() {
        return "VideoRecordConfig{" + "videoBitrate=" + videoBitrate + ", audioBitrate="
                + audioBitrate + ", audioSampleRate=" + audioSampleRate + ", audioChannel="
                + audioChannel + ", videoFps=" + videoFps + ", iFrameInterval=" + iFrameInterval
                + ", orientation=" + orientation + ", bitrateMode=" + bitrateMode + '}';
    }
}
