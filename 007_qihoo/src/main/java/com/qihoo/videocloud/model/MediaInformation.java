/*
 * Holds one set of stream properties behind read-only getters with no setters: video width, height
 * and fps, video and audio decode names, audio channel count, sample rate and bitrate.
 */
package com.qihoo.videocloud.model;

public class MediaInformation {

    /**
     * Until assigned, the int fields read 0 and the two strings read null.
     */
    private int videoWidth;
    private int videoHeight;
    private int videoFps;
    private String videoDecodeName;
    private String audioDecodeName;
    private int audioChannel;
    private int audioSampleRate;
    private int bitrate;

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoFps() {
        return videoFps;
    }

    public String getVideoDecodeName() {
        return videoDecodeName;
    }

    public String getAudioDecodeName() {
        return audioDecodeName;
    }

    public int getAudioChannel() {
        return audioChannel;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public int getBitrate() {
        return bitrate;
    }

}
