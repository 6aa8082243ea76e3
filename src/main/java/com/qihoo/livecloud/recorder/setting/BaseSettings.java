package com.qihoo.livecloud.recorder.setting;

/**
 * Abstract settings for camera, audio and video
 */
public interface BaseSettings {

    // Transport Protocols--传输协议类型
    public interface ETransportProtocol {

        int PROTOCOL_UNKNOWN = -1;
        int PROTOCOL_TCP = 0;
        int PROTOCOL_UDP = 1;
        int PROTOCOL_RTMP = 2;
    }

    // Audio Codecs IDs--音频编码 ID
    public interface EAudioCodecID {

        int A_CODEC_ID_UNKNOWN = -1;
        int A_CODEC_ID_AAC = 0; // AAC
        int A_CODEC_ID_OPUS = 1; // OPUS
        /**
         * PCM is raw input only; encoded codec ids stay small.
         */
        int A_CODEC_ID_PCM = 0x1000;
    }

    // Video Codecs IDs--视频编码ID
    public interface EVideoCodecID {

        int V_CODEC_ID_UNKNOWN = -1; // Unknown input / Unset
        /**
         * NO_VIDEO is 1 while H264 is 0, so codec ids are not ordered by meaning.
         */
        int V_CODEC_ID_NO_VIDEO = 1; // No Video Input
        int V_CODEC_ID_H264 = 0; // H264/avc
        /**
         * Raw formats start at 0x1000, apart from the encoded codec ids.
         */
        int V_CODEC_ID_NV21 = 0x1000; // NV21
        int V_CODEC_ID_I420 = 0x1001; // I420
        int V_CODEC_ID_HEVC = 0x0010; // HEVC/H265
    }

    // Log Modules
    public interface ELogModule {

        /**
         * Modules are bit flags and can be combined with OR; ALL covers the low eight bits.
         */
        int LOG_MOD_NONE = 0x00000000;
        int LOG_MOD_TRANSPORT = 0x00000001; // Transport Module
        int LOG_MOD_CAPTURE = 0x00000002; // Capture Module
        int LOG_MOD_PLAYER = 0x00000004; // Player Module
        int LOG_MOD_ALL = 0x000000FF; // All Log Module
    }

    // Crop Mode
    public interface ECropMode {

        int ECROP_CENTER_SCALE = 0;
        int ECROP_CENTER_IN = 1;
        int ECROP_CENTER_OUT = 2;
    }

    // Input types
    public static final int INPUT_TYPE_UNKNOWN = 0; // Default value
    public static final int INPUT_TYPE_AUDIO_PCM = 1; // Input audio type: pcm audio
    public static final int INPUT_TYPE_AUDIO_AAC = 2; // Input audio type: aac audio
    /**
     * Video input types start at 10, apart from the audio types.
     */
    public static final int INPUT_TYPE_VIDEO_CAMERA = 10; // Input video type: camera
}
