/*
 * A read-only holder for a media stream's video and audio properties: frame size, frame rate,
 * decoder names, decoded pixel format, channel count, sample rate and bitrates. The class has only
 * getters and toString, so nothing in it assigns the fields. Unassigned ints read as 0 and
 * unassigned strings as null.
 */
package com.qihoo.videocloud.model;

public class MediaInformation {
    private int audioBitrate;
    /**
     * Overall bitrate, kept apart from audioBitrate; toString prints both.
     */
    private int bitrate;
    private int audioSampleRate;
    private int audioChannel;
    private String audioDecodeName;
    private String videoDecodeName;
    private String videoDecodePixFmt; // 视频解码后得到的图像的格式(pixel format)
    private int videoFps;
    private int videoWidth;
    private int videoHeight;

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

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public String getVideoDecodePixFmt() {
        return videoDecodePixFmt;
    }

    @Override
    public String toString() {
        // Prints the video fields before the audio ones, not in declaration order; a null decoder
        // name or pixel format shows as null inside the quotes.
        return "MediaInformation{" +
                "videoWidth=" + videoWidth +
                ", videoHeight=" + videoHeight +
                ", videoFps=" + videoFps +
                ", videoDecodeName='" + videoDecodeName + '\'' +
                ", videoDecodePixFmt='" + videoDecodePixFmt + '\'' +
                ", audioDecodeName='" + audioDecodeName + '\'' +
                ", audioChannel=" + audioChannel +
                ", audioSampleRate=" + audioSampleRate +
                ", bitrate=" + bitrate +
                ", audioBitrate=" + audioBitrate +
                '}';
    }
}
