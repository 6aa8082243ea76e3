/*
 * Shared constants for the SDK. They cover schedule URLs, multipart body delimiters, and integer
 * or string codes for push status, encoders, orientation, streams, frames, events, log levels,
 * protocols and media modes. Every nested type is a member of an interface, so it is implicitly
 * public and static, and its fields are also final.
 */
package com.qihoo.livecloud.tools;

public interface Constants {

    String VERSION = "0.0.0.0";
    String BRALEFEN_SCHEDULE_URL = "http://g2.live.example/";
    String UNITE_SCHEDULE_URL = "http://g.live.example/";
    String URL_CODEC_CONFIG = "codec";
    String STATS_AUTO_BPS = "autobps";

    /**
     * These build a multipart body. LINE_DIVIDE opens each part with two hyphens, the boundary and
     * CRLF. ALL_END closes the body with two hyphens on both sides of the boundary.
     */
    String BOUNDARY = "1a2b3c";
    String END_LINE = "\r\n";
    String DOUBLE_END = "\r\n\r\n";
    String TWO_HYPHENS = "--";
    String LINE_DIVIDE = TWO_HYPHENS + BOUNDARY + END_LINE;
    String ALL_END = TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + END_LINE;

    /**
     * Ordered from 0, connection broken, up to 3, the worst quality.
     */
    public interface ELivePushStatus {
        int BREAK_OFF = 0;
        int GOOD = 1;
        int NOT_GOOD = 2;
        int AWFUL = 3;
    }

    public interface EncoderType {
        public static final int ENCODETYPE_H264 = 1;
        public static final int ENCODETYPE_H265 = 2;
    }

    /**
     * 推流分辨率
     */
    public interface EEncoderQuality {
        /**
         * Codes 1 to 3 are named levels and 4 to 8 carry sizes in their names only; the int values
         * hold no width or height.
         */
        int ENCODER_QUALITY_LOW = 1;
        int ENCODER_QUALITY_MIDDLE = 2;
        int ENCODER_QUALITY_HIGH = 3;
        int ENCODER_QUALITY_360X360 = 4;
        int ENCODER_QUALITY_480X480 = 5;
        int ENCODER_QUALITY_720X720 = 6;
        int ENCODER_480X854 = 7;
        int ENCODER_640X1136 = 8;
    }

    public interface EMode {
        int EMODE_PORTRAIT = 1;
        int EMODE_LANDSCAPE = 2;
    }

    /**
     * These codes are strings, so callers compare them with equals rather than as numbers.
     */
    public interface EStreamType {
        String COMMON_STREAM = "";
        String RTC_PLATFORM = "zaq";
        String COMMON_STREAM_TYPE = "0";
        String RTC_STREAM_TYPE = "1";
        String RTC_ALL_TYPE = "10";
    }

    /**
     * FRAME_TYPE_UNKNOWN is -1, outside the 0 to 7 range of the known frame kinds.
     */
    interface EFrameType {
        static final int FRAME_TYPE_UNKNOWN = -1;
        static final int FRAME_TYPE_AUDIO = 0;
        static final int FRAME_TYPE_VIDEO_IDR = 1;
        static final int FRAME_TYPE_VIDEO_P = 2;
        static final int FRAME_TYPE_VIDEO_B = 3;
        static final int FRAME_TYPE_CONTROL = 4;
        static final int FRAME_TYPE_AAC = 5;
        static final int FRAME_TYPE_VIDEO_EXTRADATA = 6;
        static final int FRAME_TYPE_AUDIO_EXTRADATA = 7;
    }

    /**
     * Connection and stream events run from 0 to 12; 100 and 999 sit apart, so a check for 0 to 12
     * does not cover them.
     */
    interface EEvent {
        static final int EVENT_UNKNOWN = 0;
        static final int EVENT_CONNECTED = 1;
        static final int EVENT_CONNECT_FAILED = 2;
        static final int EVENT_DISCONNECTED = 3;
        static final int EVENT_SN_ARRIVAL = 4;
        static final int EVENT_SN_FAILED = 5;
        static final int EVENT_STREAM_CONNECT_FAIL = 6;
        static final int EVENT_STREAM_CONNECT = 7;
        static final int EVENT_STREAM_FINISH = 8;
        static final int EVENT_WRITELOCAL_FAILED = 9;
        static final int EVENT_DROP_FRAME = 10;
        static final int EVENT_ERRNO_FROM_SERVER = 11;
        static final int EVENT_NEED_RESCHEDULING = 12;

        static final int EVENT_USE_HWENCODER = 100;

        static final int EVENT_DATA_RECEIVE = 999;
    }

    /**
     * QHVCSdk's native log callback maps these onto Logger, with 4, 5 and 6 all going to Logger.e.
     * Logger.iif writes file entries at 2 and Logger.ef at 4.
     */
    interface ELogLevel {
        static final int LOG_LEVEL_TRACE = 0;
        static final int LOG_LEVEL_DEBUG = 1;
        static final int LOG_LEVEL_INFO = 2;
        static final int LOG_LEVEL_WARN = 3;
        static final int LOG_LEVEL_ERROR = 4;
        static final int LOG_LEVEL_ALARM = 5;
        static final int LOG_LEVEL_FATAL = 6;
    }

    interface EProto {
        static final int EPROTO_AUTO = 1;
        static final int EPROTO_RELAY = 2;
        static final int EPROTO_RTMP = 3;
        static final int EPROTO_RTMP_1 = 4;
        static final int EPROTO_FLV = 5;
        static final int EPROTO_MP4 = 6;
        static final int EPROTO_M3U8 = 7;
        static final int EPROTO_NONE = 8;
    }

    public interface EType {
        static final int ETYPE_PLAY = 0;
        static final int ETYPE_PUBLISH = 1;
        static final int ETYPE_REPLAY = 2;
    }

    /**
     * abstract adds nothing here, because every interface is already abstract.
     */
    abstract
    interface LiveType{
        String ONLY_AUDIO = "audio";
        String ONLY_VIDEO = "video";
        String ALL = "all";
    }
    /**
     * LiveType names the media mode with strings, while PlayerStreamType uses 0 to 2 for audio
     * only, video only and both.
     */
    abstract
    interface PlayerStreamType{
        int PLAYER_CP_AUDIOONLY = 0;
        int PLAYER_CP_VIDEOONLY = 1;
        int PLAYER_CP_BOTH = 2;
    }
}
