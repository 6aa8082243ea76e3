/*
 * Gathers shared constants: service endpoints and paths, report type names, multipart body
 * delimiters, and codes grouped in nested interfaces for stream, encoder, frame, event, log-level
 * and protocol values. Interface fields are implicitly public, static and final, and nested
 * interfaces are implicitly static, so each value is used as Constants.X or Constants.Group.X.
 */
package com.qihoo.livecloud.tools;

public interface Constants {
    /*
     * 调度服务请求url
     */
    String UNITE_SCHEDULE_URL = "http://sched.example/";
    String BRALEFEN_SCHEDULE_URL = "http://sched2.example/";

    /**
     * 请求编码器、解码器、cpu、gpu配置
     */
    String URL_CODEC_CONFIG = "codec";

    /**
     * 上报请求
     */
    String STATS_AUTO_BPS   = "autobps";
    String STATS_PLUGIN   = "plugin";

    String STATS_KEYLOG = "keylog";

    /**
     * Multipart pieces built from one boundary. LINE_DIVIDE, --1a2b3c plus CRLF, opens each part;
     * DOUBLE_END is the blank line between a part's headers and its data; ALL_END, --1a2b3c-- plus
     * CRLF, closes the body. The boundary text must not occur inside any part.
     */
    String BOUNDARY = "1a2b3c";
    String END_LINE = "\r\n";
    String DOUBLE_END = END_LINE + END_LINE;
    String TWO_HYPHENS = "--";
    String LINE_DIVIDE = TWO_HYPHENS + BOUNDARY + END_LINE;
    String ALL_END = TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + END_LINE;


    interface LiveType {
        String ONLY_AUDIO = "audio";
        String ONLY_VIDEO = "video";
        String ALL = "all";
    }

    interface PlayerStreamType {
        int PLAYER_CP_AUDIOONLY = 0;
        int PLAYER_CP_VIDEOONLY = 1;
        int PLAYER_CP_BOTH = 2;
    }

    interface ELivePushStatus {
        int BREAK_OFF = 0;
        int GOOD = 1;
        int NOT_GOOD = 2;
        int AWFUL = 3;
    }

    interface EncoderType {
        //h.264
        int ENCODETYPE_H264 = 1;
        //h.265
        int ENCODETYPE_H265 = 2;
    }

    /**
     * Values 1 to 3 are named quality tiers; from 4 on each value fixes the resolution noted above
     * it.
     */
    interface EEncoderQuality {
        //清晰
        int ENCODER_QUALITY_LOW = 1;
        //标清
        int ENCODER_QUALITY_MIDDLE = 2;
        //超清
        int ENCODER_QUALITY_HIGH = 3;

        //360*360
        int ENCODER_QUALITY_360X360 = 4;

        //480*480
        int ENCODER_QUALITY_480X480 = 5;

        //720*720
        int ENCODER_QUALITY_720X720 = 6;

        //480*854
        int ENCODER_480X854 = 7;

        //640*1136
        int ENCODER_640X1136 = 8;
    }

    interface EMode {
        //竖屏
        int EMODE_PORTRAIT = 0x0001;
        //横屏
        int EMODE_LANDSCAPE = 0x0002;
    }

    /**
     * These codes are strings, unlike the int codes in the sibling groups.
     */
    interface EStreamType {
        String COMMON_STREAM = "";
        String COMMON_STREAM_TYPE = "0";
        String RTC_PLATFORM = "za";
        String RTC_STREAM_TYPE = "1";
        String RTC_ALL_TYPE = "10";
    }

    /**
     * Unknown is -1, so real frame types run from 0 to 7.
     */
    interface EFrameType {
        int FRAME_TYPE_UNKNOWN = -1;

        int FRAME_TYPE_AUDIO = 0;

        int FRAME_TYPE_VIDEO_IDR = 1;

        int FRAME_TYPE_VIDEO_P = 2;

        int FRAME_TYPE_VIDEO_B = 3;

        int FRAME_TYPE_CONTROL = 4;

        int FRAME_TYPE_AAC = 5;

        int FRAME_TYPE_VIDEO_EXTRADATA = 6;

        int FRAME_TYPE_AUDIO_EXTRADATA = 7;
    }

    /**
     * Codes 0 to 12 cover connection and stream life-cycle events; the hardware-encoder event is
     * 100 and data arrival is 999, with gaps between the ranges.
     */
    interface EEvent {
        //event
        /* 未知事件 */
        int EVENT_UNKNOWN = 0;
        /* http连接成功,发送http请求 */
        int EVENT_CONNECTED = 1;
        /* http连接失败 */
        int EVENT_CONNECT_FAILED = 2;
        /* http连接正常断开 */
        int EVENT_DISCONNECTED = 3;
        /* 首包到达 */
        int EVENT_SN_ARRIVAL = 4;
        /* 首包获取失败 */
        int EVENT_SN_FAILED = 5;
        /* 流连接失败 */
        int EVENT_STREAM_CONNECT_FAIL = 6;
        /* 流连接成功 */
        int EVENT_STREAM_CONNECT = 7;
        /* 流连接结束（这包括用户主动调度finirsh以及流结束） */
        int EVENT_STREAM_FINISH = 8;
        /* 本地录制失败 */
        int EVENT_WRITELOCAL_FAILED = 9;
        /* 编码丢帧（全丢B帧？全丢P帧？） */
        int EVENT_DROP_FRAME = 10;
        /* 服务器错误 */
        int EVENT_ERRNO_FROM_SERVER = 11;
        /* 重连/重调度完成 */
        int EVENT_NEED_RESCHEDULING = 12;
        /* 正在使用硬编码 */
        int EVENT_USE_HWENCODER = 100;   //硬编码相关事件

        /* 接收到数据 */
        int EVENT_DATA_RECEIVE = 999;
    }

    /**
     * Higher numbers are more severe, from 0 up to 6.
     */
    interface ELogLevel {
        int LOG_LEVEL_TRACE = 0;
        int LOG_LEVEL_DEBUG = 1;
        int LOG_LEVEL_INFO = 2;
        int LOG_LEVEL_WARN = 3;
        int LOG_LEVEL_ERROR = 4;
        int LOG_LEVEL_ALARM = 5;
        int LOG_LEVEL_FATAL = 6;
    }

    /**
     * Numbering starts at 1 and ends with EPROTO_NONE at 8, so 0 is not a protocol value here.
     */
    interface EProto {
        int EPROTO_AUTO = 1;
        int EPROTO_RELAY = 2;
        int EPROTO_RTMP = 3;
        int EPROTO_RTMP_1 = 4;
        int EPROTO_FLV = 5;
        int EPROTO_MP4 = 6;
        int EPROTO_M3U8 = 7;
        int EPROTO_NONE = 8;
    }

    interface EType {
        int ETYPE_PLAY = 0;
        int ETYPE_PUBLISH = 1;
        int ETYPE_REPLAY = 2;
    }

    /**
     * Message text used when a channel id is missing.
     */
    String ERROR_CHANNELID_IS_NULL = "need channel id";


}
