/*
 * Groups the integer codes and string keys that the live kit's classes share, in static nested
 * holder classes with no state or behaviour. The RecordMessage keys label the statistics map built
 * by QHVCLiveKitAdvanced.getTansportInfo. The RecorderConstants values pick the stream in
 * transportEncode and are compared with mEncodeMethod to gate the beauty setters.
 */
package com.qihoo.livecloud.livekit.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class QHVCConstants {

    /**
     * Codes for hardware encoder sizes, numbered 1 to 8; each name gives the width and height that
     * its code selects.
     */
    public static class HardEncoderSize {
        public static final int ENCODER_360X640   = 1;
        public static final int ENCODER_720X1280  = 2;
        public static final int ENCODER_1080X1920 = 3;

        public static final int ENCODER_360X360 = 4;
        public static final int ENCODER_480X480 = 5;
        public static final int ENCODER_720X720 = 6;

        public static final int ENCODER_480X854 = 7;
        public static final int ENCODER_640X1136 = 8;
    }

    /**
     * String keys for publishing options; each key string is spelled exactly like its field name.
     */
    public static class PublishSettingKey {
        public static final String retry_max         = "retry_max";
        public static final String mp4FileName       = "mp4FileName";
        public static final String needMp4Optimize   = "needMp4Optimize";

        public static final String isOnlyToFile      = "isOnlyToFile";
    }

    /**
     * Keys for media options: video format, size, rotation and crop, bitrate, frame rate and key
     * frame interval, then audio format, sample rate, bitrate and channels.
     */
    public static class MediaSettingKey {
        public static final String inputVideoFormat     = "inputVideoFormat";
        public static final String outputVideoFormat    = "outputVideoFormat";

        public static final String codecWidth           = "codecWidth";
        public static final String codecHeight          = "codecHeight";
        public static final String rotate               = "rotate";
        public static final String cropMode             = "cropMode";

        public static final String avgBitrate           = "avgBitrate";
        public static final String fps                  = "fps";
        public static final String mIFrameInterval      = "mIFrameInterval";

        public static final String inputAudioFormat     = "inputAudioFormat";
        public static final String outputAudioFormat    = "outputAudioFormat";

        public static final String sampleRate           = "sampleRate";
        public static final String targetBitrate        = "targetBitrate";

        public static final String channelConfig        = "channelConfig";
    }

    public static class Camera{
        public static final int FACING_BACK = 0;
        public static final int FACING_FRONT = 1;
    }

    /**
     * Keys of the map returned by getTansportInfo; DROPFPS and STORELENGTH are present only when
     * the recorder reports transport details.
     */
    public static class RecordMessage{
        public static final String SPEED = "speed";

        public static final String FPSSPEED = "fpsSpeed";

        public static final String CODESPEED = "codeSpeed";

        public static final String DROPFPS = "dropFps";

        public static final String STORELENGTH = "storeLength";

    }

    public static class RecorderConstants{
        /**
         * SOURCE retention means the compiler discards these marker annotations, so they document
         * the allowed int values on parameters but enforce nothing at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        @interface TransportAudioOrVideoEncode{}

        public static final int TRANSPORT_AUDIO_ENCODE = 0;
        public static final int TRANSPORT_VIDEO_ENCODE = 1;

        @Retention(RetentionPolicy.SOURCE)
        @interface EncodeType { }

        public static final int ENCODE_HARDWARE = 1;
        public static final int ENCODE_SOFTWARE = 2;
    }


}
