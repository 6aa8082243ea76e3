/*
 * A read-only holder: it has getters but no setters, so its two fields change only from native
 * code.
 */
package com.qihoo.videocloud.model;

/**
 * The audio and video codec names of a stream (such as "aac", "h264", "mjpeg"), as
 * PlayUtil.getMediaCodecInfo probes them. The native side fills the fields; a codec it does not
 * find stays null.
 */
public class MediaCodecInfo {
    private String audioCodec;
    private String videoCodec;

    public String getAudioCodec() {
        return audioCodec;
    }

    public String getVideoCodec() {
        return videoCodec;
    }

    @Override
    public String toString() {
        // A codec that was not found prints as null.
        return "MediaCodecInfo{audioCodec=" + audioCodec + ", videoCodec=" + videoCodec + '}';
    }
}
