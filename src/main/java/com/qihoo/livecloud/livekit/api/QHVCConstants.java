/*
 * Holds the shared codes and keys of the live kit: encode method and transport type numbers,
 * camera facing, preset encoder size codes, setting map keys, and the keys of the push statistics
 * map.
 */
package com.qihoo.livecloud.livekit.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class QHVCConstants {

    public static class RecorderConstants {

        /**
         * The beauty ratio setters act only when the current encode method equals ENCODE_HARDWARE.
         */
        public final static int ENCODE_HARDWARE = 1;
        public final static int ENCODE_SOFTWARE = 2;
        public final static int TRANSH246_OPEN = 1;
        public final static int TRANSH246_CLOSE = 0;
        /**
         * These two values drive the audio or video routing in the transportEncode family.
         */
        public final static int TRANSPORT_AUDIO_ENCODE = 0;//传入的是音频编码数据
        public final static int TRANSPORT_VIDEO_ENCODE = 1;//传入的是视频编码数据


        /**
         * These annotations are kept only in source and declare no members or allowed values, so
         * they place no runtime or value limits on the constants.
         */
        @Retention(RetentionPolicy.SOURCE)
        @interface TransportAudioOrVideoEncode {
        }

        @Retention(RetentionPolicy.SOURCE)
        @interface TransH246 {
        }


        @Retention(RetentionPolicy.SOURCE)
        @interface EncodeType {
        }

    }

    public static class Camera {
        public final static int FACING_BACK = 0;
        public final static int FACING_FRONT = 1;
    }

    public static class HardEncoderSize {
        /**
         * These are codes numbered 1 to 8, not pixel counts; setHardEncodeSize takes the width and
         * height directly instead.
         */
        public final static int ENCODER_360X640 = 1;
        public final static int ENCODER_720X1280 = 2;
        public final static int ENCODER_1080X1920 = 3;
        public final static int ENCODER_360X360 = 4;
        public final static int ENCODER_480X480 = 5;
        public final static int ENCODER_720X720 = 6;
        public final static int ENCODER_480X854 = 7;
        public final static int ENCODER_640X1136 = 8;
    }

    public static class PublishSettingKey {
        public static final String retry_max = "retry_max";
        public static final String mp4FileName = "mp4FileName";
        public static final String needMp4Optimize = "needMp4Optimize";
        public static final String isOnlyToFile = "isOnlyToFile";
    }

    public static class MediaSettingKey {
        public static final String inputVideoFormat = "inputVideoFormat";
        public static final String outputVideoFormat = "outputVideoFormat";
        public static final String codecWidth = "codecWidth";
        public static final String codecHeight = "codecHeight";
        public static final String rotate = "rotate";
        public static final String cropMode = "cropMode";
        public static final String avgBitrate = "avgBitrate";
        public static final String fps = "fps";
        public static final String mIFrameInterval = "mIFrameInterval";

        public static final String inputAudioFormat = "inputAudioFormat";
        public static final String outputAudioFormat = "outputAudioFormat";
        public static final String sampleRate = "sampleRate";
        public static final String targetBitrate = "targetBitrate";
        public static final String channelConfig = "channelConfig";
    }

    public static class RecordMessage {
        /**
         * These are the keys of the map returned by getTansportInfo, and each value is stored
         * there as a decimal string.
         */
        public static final String SPEED = "speed";
        public static final String FPSSPEED = "fpsSpeed";
        public static final String CODESPEED = "codeSpeed";
        public static final String DROPFPS = "dropFps";
        public static final String STORELENGTH = "storeLength";
        public static final String PUSHSTATUS = "pushstatus";
        public static final String PACKETLOSSRATE = "packetLossRate";
    }
}
