package com.qihoo.livecloud.interact.api;

/**
 * Shared constants; the int values are passed to and from the engines, so they must not be
 * renumbered.
 */
public class QHVCInteractiveConstant {
    /**
     * Log tag used by the SDK's own logging calls.
     */
    public static final String TAG = "LiveCloudInteract";

    /**
     * The network quality types.
     */
    // The quality of the network is unknown.
    public static final int QUALITY_UNKNOWN = 0;
    // The quality of the network is excellent.
    public static final int QUALITY_EXCELLENT = 1;
    // The quality of the network is quite good, but the bitrate may be slightly lower than excellent.
    public static final int QUALITY_GOOD = 2;
    // Users can feel the communication slightly impaired.
    public static final int QUALITY_POOR = 3;
    // Users cannot communicate smoothly.
    public static final int QUALITY_BAD = 4;
    // Users can barely communicate.
    public static final int QUALITY_VBAD = 5;
    // The network is disconnected and users cannot communicate at all.
    public static final int QUALITY_DOWN = 6;

    /**
     * Warning codes.
     *
     * Reported through the onWarning callback.
     */
    // Pending the release of SDK resources.
    public static final int WARN_PENDING = 20;
    // No channel available.
    public static final int WARN_NO_AVAILABLE_CHANNEL = 103;
    // Timeout while looking for a valid channel.
    public static final int WARN_LOOKUP_CHANNEL_TIMEOUT = 104;
    // The server rejected the request to look for a valid channel.
    public static final int WARN_LOOKUP_CHANNEL_REJECTED = 105;
    // Timeout while opening a valid channel.
    public static final int WARN_OPEN_CHANNEL_TIMEOUT = 106;
    // The server rejected the request to open a valid channel.
    public static final int WARN_OPEN_CHANNEL_REJECTED = 107;
    // Timeout while switching between live video and high-quality video.
    public static final int WARN_SWITCH_LIVE_VIDEO_TIMEOUT = 111;
    // Timeout while setting the user role in live interactive streaming.
    public static final int WARN_SET_CLIENT_ROLE_TIMEOUT = 118;
    // The user role is not authorized during live interactive streaming.
    public static final int WARN_SET_CLIENT_ROLE_NOT_AUTHORIZED = 119;
    // Failed to open the audio mixing file.
    public static final int WARN_AUDIO_MIXING_OPEN_ERROR = 701;
    // The ADM playout API returns an incorrect value, indicating that playout has failed.
    public static final int WARN_ADM_RUNTIME_PLAYOUT_WARNING = 1014;
    // The ADM recording API returns an incorrect value, indicating that recording has failed.
    public static final int WARN_ADM_RUNTIME_RECORDING_WARNING = 1016;
    // The ADM recording API returns silent frames.
    public static final int WARN_ADM_RECORD_AUDIO_SILENCE = 1019;
    // The ADM playout device malfunctions.
    public static final int WARN_ADM_PLAYOUT_MALFUNCTION = 1020;
    // The ADM recording device malfunctions.
    public static final int WARN_ADM_RECORD_MALFUNCTION = 1021;
    // Audio howling detected. You are advised to take following measures:
    // Make the local user mute.
    // Use a headset.
    public static final int WARN_APM_HOWLING = 1051;

    /**
     * Error codes.
     */
    // The parameter type transform error.
    public static final int ERR_PARAM_TYPE_TRANSFORM_ERROR = -101;
    // The view is null.
    public static final int ERR_VIEW_NULL = -102;

    // schedule
    // schedule ok
    public static final int ERR_SCHEDULE_OK = 0;
    // schedule error
    public static final int ERR_SCHEDULE_ERROR = -1;
    /**
     *   the current version is too low
     */
    public static final int ERR_SCHEDULE_NEED_UPDATEVERSION = 417;


    /**
     * Channel profile.
     */
    // Communication
    public static final int CHANNEL_PROFILE_COMMUNICATION = 0;
    // Live streaming
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;

    /**
     * Client roles.
     */
    // Host
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    // Audience
    public static final int CLIENT_ROLE_AUDIENCE = 2;

    /**
     * Role names as strings, kept apart from the numeric CLIENT_ROLE_* values.
     */
    public static final String ROLE_BROADCASTER = "anchor";
    public static final String ROLE_GUEST = "guest";
    public static final String ROLE_AUDIENCE = "audience";


    // quality report format for user feedback
    public static final int QUALITY_REPORT_FORMAT_JSON = 0;

    /**
     * Report formats are plain selectors: 0 for JSON, 1 for HTML.
     */
    public static final int QUALITY_REPORT_FORMAT_HTML = 1;

    // logger
    public static final int LOG_FILTER_CONSOLE = 0x8000;

    /**
     * Log filters are single bits, so they can be combined with bitwise OR.
     */
    public static final int LOG_FILTER_DEBUG = 0x0800;

    /**
     * Info, warning and error take the low bits; debug and console sit in higher bits.
     */
    public static final int LOG_FILTER_INFO = 0x0001;

    public static final int LOG_FILTER_WARNING = 0x0002;

    public static final int LOG_FILTER_ERROR = 0x0004;

    /**
     * Video Stream mode
     */
    public static final int VIDEO_STREAM_HIGH = 0;

    /**
     * Stream selectors: 0 high, 1 low, 2 medium; the order of the values does not follow quality.
     */
    public static final int VIDEO_STREAM_LOW = 1;

    public static final int VIDEO_STREAM_MEDIUM = 2;

    /**
     * Latency modes: 0 and 1 are for the rtc area, 2 to 5 for the live area; the numbers do not
     * run in order of latency.
     */
    public interface LATENCY_MODE {
        /**
         * 普通延时模式（rtc area）
         */
        int NORMAL = 0;
        /**
         * 低延时模式(rtc area)
         */
        int LOW = 1;
        /**
         * 普通延时模式(live area)
         */
        int NORMAL2 = 2;
        /**
         * 超低延时模式(live area)
         */
        int LOW2 = 3;
        /**
         * 低延时模式（live area）
         */
        int LOW3 = 4;

        /**
         * 普通延时模式（live area）
         */
        int NORMAL3 = 5;

    }

    // encoder type
    public static final int HARDWARE_ENCODER = 0;
    /**
     * Encoder selector: 0 hardware, 1 software; the constant name is used as it stands.
     */
    public static final int SOFEWARE_ENCODER = 1;

    // stream mode
    public static final int STREAM_MODE_SEPARATE = 1;
    /**
     * Stream mode values start at 1, so 0 is not a valid mode.
     */
    public static final int STREAM_MODE_COMBINE = 2;

    // vendor values
    public static final String ISP_AGORA = "agora";
    /**
     * Vendor name strings; CreateRendererView compares this one ignoring case and the others
     * exactly.
     */
    public static final String ISP_360LIVECLOUD = "Qlive";
    public static final String ISP_ZEGO = "zego";
    public static final String ISP_JUPHOON = "juphoon";

    // device type
    public static final String DEVICE_PHONE = "phone";
    /**
     * Device type values sent under DEVICE_TYPE_KEY.
     */
    public static final String DEVICE_WATCH = "watch";

    // keys of message fields
    public interface MessageKey {
        /**
         * Field keys are fixed strings; SESSION_ID_KEY contains a capital K, so matching on it is
         * case sensitive.
         */
        String MESSAGE_TYPE_KEY = "message_type_key";
        String SESSION_ID_KEY = "session_id_Key";
        String DEVICE_TYPE_KEY = "device_type_key";
        String DEVICE_WIDTH_KEY = "device_width_key";
        /**
         * The constant name keeps its spelling, while the key value is spelled "height".
         */
        String DEVICE_HEIGTH_KEY = "device_height_key";
        String DEVICE_CALLER_KEY = "device_caller_key";
        String DEVICE_MONITOR_KEY = "device_monitor_key";
    }

    // message types
    public interface MessageType {
        /**
         * Message type codes that go with MESSAGE_TYPE_KEY.
         */
        int SESSION_ID = 100;
        int DEVICE_TYPE = 101;
    }

    //切换分辨率使用的策略
    public enum StreamLifeCycle {
        //绑定用户
        BIND_USER,
        //绑定房间
        BIND_ROOM
    }
    /**
     * Profile numbers are passed as they are to the engine; they do not follow the numeric order
     * of the names.
     */
    public interface VideoProfile {
        // agora 用的码率
        int VIDEO_PROFILE_240P_3 = 22;
        /**
         * Numbers in the same resolution band follow each other, for example 240P_3 is 22 and
         * 240P_4 is 23.
         */
        int VIDEO_PROFILE_240P_4 = 23;
        int VIDEO_PROFILE_360P_3 = 32;
        int VIDEO_PROFILE_360P_6 = 35;
        int VIDEO_PROFILE_360P = 30;
        int VIDEO_PROFILE_360P_4 = 33;
        int VIDEO_PROFILE_360P_9 = 38;
        int VIDEO_PROFILE_480P_3 = 42;
        int VIDEO_PROFILE_480P_6 = 45;
        int VIDEO_PROFILE_480P_8 = 47;
        int VIDEO_PROFILE_480P_9 = 48;
        int VIDEO_PROFILE_720P = 50;
        int VIDEO_PROFILE_720P_3 = 52;

    }
    /**
     * Audio profiles run from 0 to 5; mono and stereo alternate above the speech profile.
     */
    public interface AudioProfile {
        int AUDIO_PROFILE_DEFAULT = 0;
        int AUDIO_PROFILE_SPEECH_STANDARD = 1;
        int AUDIO_PROFILE_MUSIC_STANDARD = 2;
        int AUDIO_PROFILE_MUSIC_STANDARD_STEREO = 3;
        int AUDIO_PROFILE_MUSIC_HIGH_QUALITY = 4;
        int AUDIO_PROFILE_MUSIC_HIGH_QUALITY_STEREO = 5;
    }

    /**
     * Audio scenarios run from 0 to 5, with 0 as the default.
     */
    public interface AudioScenario {
        int AUDIO_SCENARIO_DEFAULT = 0;
        int AUDIO_SCENARIO_CHATROOM_ENTERTAINMENT = 1;
        int AUDIO_SCENARIO_EDUCATION = 2;
        int AUDIO_SCENARIO_GAME_STREAMING = 3;
        int AUDIO_SCENARIO_SHOWROOM = 4;
        int AUDIO_SCENARIO_CHATROOM_GAMING = 5;
    }

    // reasons why a remote user goes offline
    public interface UserOfflineReason {
        /**
         * Reason codes passed to onUserOffline.
         */
        int USER_OFFLINE_QUIT = 0;
        int USER_OFFLINE_DROPPED = 1;
    }

    /**
     * Keys for engine options; the name USE_VEND0R uses a zero, but its value uses the letter "o".
     */
    public interface EngineOption {
        String PUSH_ADDR = "push_addr";
        String PULL_ADDR = "pull_addr";
        /**
         * Callers must use the constant as it stands, because the name is spelled with a zero.
         */
        String USE_VEND0R = "use_vendor";
        String MANAGE_ROOM = "manage_room";
        String USE_INTERNATION = "use_internation";
        /**
         * SERVICE_NAME maps to the key "app_name", not "service_name".
         */
        String SERVICE_NAME = "app_name";
        String LATENCY_MODE = "latency_mode";
        String AUDIO_ENCODER_SAMPLERATE = "audio_encoder_samplerate";
        String AUDIO_BITRATE = "audio_encoder_bitrate";
        String SERVER_DOMAIN = "server_domain";
        String HEARTBEAT_SERVER_DOMAIN = "heartbeat_server_domain";
        String USE_ASR_CONFIG="use_asr_config";
    }

    /**
     * Render modes start at 1, so 0 is not a valid mode.
     */
    public interface RenderMode {
        /**
         * Uniformly scale the video until it fills the visible boundaries (cropped). One dimension of
         * the video may have clipped contents.
         */
        int RENDER_MODE_HIDDEN = 1;
        /**
         * Uniformly scale the video until one of its dimension fits the boundary (zoomed to fit).
         */
        int RENDER_MODE_FIT = 2;
        /**
         * Adaptive render mode.
         */
        int RENDER_MODE_ADAPTIVE = 3;
    }

    /**
     * These values are the same as the QUALITY_* constants from 0 to 6, so the two sets must stay
     * in step.
     */
    public interface RtcNetwork {
        /**
         * The quality of the network is unknown.
         */
        int Rtc_Quality_Unknown = 0;
        /**
         * The quality of the network is excellent.
         */
        int Rtc_Quality_Excellent = 1;
        /**
         * The quality of the network is quite good, but the bitrate may be slightly lower than excellent.
         */
        int Rtc_Quality_Good = 2;

        /**
         * Users can feel the communication slightly impaired.
         */
        int Rtc_Quality_Poor = 3;

        /**
         * Users cannot communicate smoothly.
         */
        int Rtc_Quality_Bad = 4;

        /**
         * Users can barely communicate.
         */
        int Rtc_Quality_VBad = 5;

        /**
         * The network is disconnected and users cannot communicate at all.
         */
        int Rtc_Quality_Down = 6;

    }

    /**
     * video format.
     */
    public interface VideoFormat {
        /**
         *  YUV420 : I420
         */
        int I420 = 1;

        /**
         * ARGB : RGBA_32
         */
        int ARGB = 2;

        /**
         * NV21
         */
        int NV21 = 3;


        /**
         * RGBA
         */
        int RGBA = 4;
    }

    /**
     * stream type
     */
    public interface StreamType {
        /**
         * 音频流
         */
        String STREAM_TYPE_AUDIO = "audio";

        /**
         * 视频流
         */
        String STREAM_TYPE_VIDEO = "video";

        /**
         * 音视频流
         */
        String STREAM_TYPE_ALL = "all";
    }

    /**
     * stream filetype
     */
    public interface StreamFileType {

        /**
         * Stream file type strings in lowercase.
         */
        String STREAM_FILE_TYPE_RTMP = "rtmp";

        String STREAM_FILE_TYPE_FLV = "flv";

        String STREAM_FILE_TYPE_M3U8 = "m3u8";
    }

    /**
     * stream encode type
     */
    public interface StreamEncodeType {

        /**
         * Encode type strings in lowercase.
         */
        String STREAM_ENCODE_TYPE_H264 = "h264";

        String STREAM_ENCODE_TYPE_H265 = "h265";
    }

    /**
     * Error codes returned by the SDK server.
     */
    public interface SDKServerErrorCode {
        // the params are incomplete or wrong
        int PARAM_IS_NEEDED = 4001;
        // some type of error inside server
        int INTERNAL_ERROR = 4101;
        // the request URL is expired
        int REQUEST_URL_IS_EXPIRED = 4102;
        // express the unauthorized request because of signature miss-match
        int UNAUTHORIZED_TOKEN_MISS_MATCH = 4103;
        // can't find your sname in server or database
        int SNAME_NOT_FOUND = 4201;
        // the sname isn't supported now
        int SNAME_NOT_SUPPORTED = 4202;
        // create room failed
        int CREATE_ROOM_FAILED = 4301;
        // join room failed
        int JOIN_ROOM_FAILED = 4302;
        // quit room failed
        int QUIT_ROOM_FAILED = 4303;
        // get informatin about room failed
        int GET_ROOM_INFO_FAILED = 4304;
        // update attributes of specific member failed
        int UPDATE_MEMBER_ATTRIBUTE_FAILED = 4305;
        // update information about room failed
        int UPDATE_ROOM_ATTRIBUTE_FAILED = 4306;
        // update heartbeat information about user failed
        int UPDATE_HEARTBEAT_FAILED = 4307;
        // specific room is existed
        int ROOM_ALREADY_EXISTS = 4308;
        // invalid sname when every time server receive request
        int INVALID_SNAME = 4309;
        // generate pub ctx failed
        int GENERATE_PUB_CTX_FAILED = 4310;
        // no available rtc server
        int NO_AVAILABLE_RTC_SETTING = 4311;
    }

    /**
     * Error code.
     */
    public interface ErrorCode {
        // No error occurs.
        int ERR_OK = 0;

        // A general error occurs (no specified reason).
        int ERR_FAILED = 1;

        // An invalid parameter is used. For example, the specific channel name includes illegal characters.
        int ERR_INVALID_ARGUMENT = 2;

        // The SDK is not ready.
        int ERR_NOT_READY = 3;

        // The SDK does not support this function.
        int ERR_NOT_SUPPORTED = 4;

        // The request is rejected.
        int ERR_REFUSED = 5;

        // The buffer size is not big enough to store the returned data.
        int ERR_BUFFER_TOO_SMALL = 6;

        // The SDK is not initialized before calling this method.
        int ERR_NOT_INITIALIZED = 7;

        // The view is invalid.
        int ERR_INVALID_VIEW = 8;

        // No permission exists. Check whether <uses-permission> WRITE_EXTERNAL_STORAGE/RECORD_AUDIO/CAMERA is set.
        int ERR_NO_PERMISSION = 9;

        // An operation time out occurs.
        int ERR_TIMEDOUT = 10;

        // The request is canceled.
        int ERR_CANCELED = 11;

        // The API calls so often that the SDK is affected.
        int ERR_TOO_OFTEN = 12;

        // The SDK fails to bind to the network socket.
        int ERR_BIND_SOCKET = 13;

        // The SDK fails to access the network.
        int ERR_NET_DOWN = 14;

        // No network buffers are available.
        int ERR_NET_NOBUFS = 15;

        // fail to initialize video
        int ERR_INIT_VIDEO = 16;

        // The request to join the channel is rejected.
        int ERR_JOIN_CHANNEL_REJECTED = 17;

        // The request to leave the channel is rejected.
        int ERR_LEAVE_CHANNEL_REJECTED = 18;

        // Resources are occupied and cannot be used.
        int ERR_ALREADY_IN_USE = 19;

        // Failed to parse the returned data from the server.
        int ERR_SERVER_CONTENT_PARSE_FAILED = 20;

        //  -------------------------------------CHANNEL KEY ERROR-------------------------------------//
        // The App ID is invalid. Try rejoining the channel with a valid App ID.
        int ERR_INVALID_APP_ID = 101;

        // The specified channel name is invalid. Try rejoining the channel with a valid channel name.
        int ERR_INVALID_CHANNEL_NAME = 102;

        // The channel key has expired.
        int ERR_CHANNEL_KEY_EXPIRED = 109;

        // The channel key is invalid.
        int ERR_INVALID_CHANNEL_KEY = 110;

        // -------------------------------------CONNECTION ERROR-------------------------------------//
        // The connection to the server is interrupted.
        int ERR_CONNECTION_INTERRUPTED = 111;

        // The connection to the server is lost.
        int ERR_CONNECTION_LOST = 112;

        // The user is not in the channel.
        int ERR_NOT_IN_CHANNEL = 113;

        // The request failed because the packet size exceeded the upper limit.
        int ERR_SIZE_TOO_LARGE = 114;

        // The bitrate of the sent data exceeds the limit.
        int ERR_BITRATE_LIMIT = 115;

        // Too many data streams are created.
        int ERR_TOO_MANY_DATA_STREAMS = 116;

        // Failed to decrypt data.
        int ERR_DECRYPTION_FAILED = 120;

        // -------------------------------------RTC ERROR-------------------------------------//
        // Failed to load the media engine.
        int ERR_LOAD_MEDIA_ENGINE = 1001;

        // SDK fails to start the call.
        int ERR_START_CALL = 1002;

        // SDK fails to start the camera.
        int ERR_START_CAMERA = 1003;

        // SDK fails to start video rendering.
        int ERR_START_VIDEO_RENDER = 1004;


        // -------------------------------------ADM ERROR-------------------------------------//
        // A general error occurs in Android ADM (no specified reason).
        int ERR_ADM_GENERAL_ERROR = 1005;
        // The Java resource is not valid in Android ADM.
        int ERR_ADM_JAVA_RESOURCE = 1006;
        // The sample rate is not valid in Android ADM.
        int ERR_ADM_SAMPLE_RATE = 1007;
        // An error occurs when initializing the playout device in Android ADM.
        int ERR_ADM_INIT_PLAYOUT = 1008;
        // An error occurs when starting the playout device in Android ADM.
        int ERR_ADM_START_PLAYOUT = 1009;
        // An error occurs when stopping the playout device in Android ADM.
        int ERR_ADM_STOP_PLAYOUT = 1010;
        // An error occurs when initializing the recording device in Android ADM.
        int ERR_ADM_INIT_RECORDING = 1011;
        // An error occurs when starting the recording device in Android ADM.
        int ERR_ADM_START_RECORDING = 1012;
        // An error occurs when stopping the recording device in Android ADM.
        int ERR_ADM_STOP_RECORDING = 1013;
        // A runtime playout error occurs in Android ADM.
        int ERR_ADM_RUNTIME_PLAYOUT_ERROR = 1015;
        // A runtime recording error occurs in Android ADM.
        int ERR_ADM_RUNTIME_RECORDING_ERROR = 1017;
        // Audio recording fails in Android ADM.
        int ERR_ADM_RECORD_AUDIO_FAILED = 1018;


        /**
         * Loopback errors 1022 and 1023 have no comment in this list, unlike the other ADM codes.
         */
        int ERR_ADM_INIT_LOOPBACK = 1022;

        /**
         * The VDM codes follow after this, starting at 1501.
         */
        int ERR_ADM_START_LOOPBACK = 1023;
        // -------------------------------------VDM ERROR-------------------------------------//
        // The camera is not authorized, or video capture is occupied by other programs
        int ERR_VDM_CAMERA_NOT_AUTHORIZED = 1501;

        // -------------------------------------VCM ERROR-------------------------------------//
        // An unknown error occurs in VCM
        int ERR_VCM_UNKNOWN_ERROR = 1600;
        // An encoder initialization error occurs in VCM
        int ERR_VCM_ENCODER_INIT_ERROR = 1601;
        // An encoder encoding error occurs in VCM
        int ERR_VCM_ENCODER_ENCODE_ERROR = 1602;
        // An encoder setting error occurs in VCM
        int ERR_VCM_ENCODER_SET_ERROR = 1603;

        /**
         *  external render
         */
        // not use external render
        int ERR_NO_USE_EXTERNAL_RENDER = -101;
        // not set external render callback
        int ERR_NO_SET_EXTERNAL_RENDER_CALLBACK = -102;

        /**
         * public mix stream
         */

        // input stream id does not exist
        int ERR_MIXSTREAM_INPUT_NOT_EXIST = -150;
        // public mix stream failed
        int ERR_MIXSTREAM_FAILED = -151;
        // stop public mix stream failed
        int ERR_MIXSTREAM_STOP_FAILED = -152;
        // the parameters of public mix stream are incomplete or wrong
        int ERR_MIXSTREAM_INPUT_PARAMETER_ERR = -153;
        // the parameters of push address are incomplete or wrong
        int ERR_MIXSTREAM_OUTPUT_PARAMETER_ERR = -154;
        // the ratio of input stream is wrong
        int ERR_MIXSTREAM_INPUT_RATIO_ERR = -155;
        // the ratio of public stream is wrong
        int ERR_MIXSTREAM_OUTPUT_RATIO_ERR = -156;
        // public stream is not opened when you call stop public stream
        int ERR_MIXSTREAM_NO_OPEN = -157;


        // ==== logic ===//
        // temporary broken
        int ERR_TEMP_BROKEN = -200;
        // fatal error
        int ERR_FATAL_ERR = -201;
        // create stream failed
        int ERR_CREATESTREAM_ERROR = -202;
        // fetch stream failed
        int ERR_FETCH_STREAM_ERROR = -203;
        // no stream
        int ERR_NOSTREAM_ERROR = -204;
        // logic_server network error
        int ERR_LOGIC_SERVER_NETWORK_ERROR = -205;
        // dns resolve failed
        int ERR_DNS_RESOLVE_ERROR = -206;
        // not log in
        int ERR_NOT_LONGIN_ERROR = -207;
        // unknown error
        int ERR_UNKNOWN_ERROR = -208;
        // publish stream with a bad name
        int ERR_PUBLISH_BAD_NAME_ERROR = -209;
        // http dns resolve failed
        int ERR_HTTP_DNS_RESOLVE_ERROR = -210;


        // －－－－－－－－－－－－－－－zego error－－－－－-－－－-//
        // zegoAvKit is nil
        int ERROR_ZEGOAVKIT_IS_NULL = -601;
        //set uid is null or nil
        int ERROR_UID_IS_NULL = -602;
        //pull stream streamid is nil
        int ERROR_STREADID_IS_NULL = -603;
        //setup remotevideo view repeat
        int ERROR_REPEAT_SETUPREMOTEVIDEO = -604;
        //remove remotevideo view repeat
        int ERROR_REPEAT_REMOVEREMOTEVIDEO = -605;


        //－－－－－－－－－－－－－－－interact engine error－－－－－－－－－－－－-------//

        // interact engine is null
        int ERR_INTERACT_ENGINE_NULL = -700;
        // roomId is null
        int ERR_ROOMID_NULL = -701;
        // uid is null
        int ERR_UID_NULL = -702;
        // sessionId is null
        int ERR_SESSIONID_NULL = -703;
        //engine_repeat_load
        int ERR_REPEAT_LOADENGINE = -705;

    }

    /**
     * Error types start at 3601 so they do not collide with the ErrorCode values.
     */
    public interface ErrorType{
        /**
         * 加入频道失败
         */
        int JOIN_ERR = 3601;

        /**
         * 发布自己的视频流失败
         */
        int PUBLISH_ERR = 3602;

        /**
         *loadEngine失败
         */
        int LOADENGINE_ERROR = 3603;
    }


}
