/*
 * Receives events from the player layer in Java: messages identified by an int code, periodic
 * status and playback-progress values, user-defined data and SEI metadata. Every method takes a
 * handle as its first argument, so one implementation can be registered for several handles and
 * tell them apart. The constants name message codes. Most are negative, while the four
 * DEVICE_RENDER values run 1 to 4. The nested HWDecodeError codes run -801 to -808, just below
 * JPLAYER_MSG_HW_DECODER_IS_NOT_SUPPORT at -800.
 */
package com.qihoo.livecloud.play.callback;

public interface PlayerCallback {
    void onPlayerMsg(long handle, int msg, long paramOne, long paramTwo, int size);

    void onUpdateStatus(long handle, int bufferSize, int playerVolume, int bufferPercent,
                        int cachePercent, int avsync, int audioBits, int videoBits,
                        int globalOption1, int globalOption2);

    void onUpdateGPPlayState(long handle, long total, long cur, long cachePercent);

    void onMessage(long handle, int what, int arg1, int arg2, int arg3, long time, long total);

    void onUserDefineData(long handle, byte[] data, int size);

    /**
     * This is the only method here that returns a value: a long handed back to whoever invokes the
     * callback. Every other method is void.
     */
    long onPacketCallBack(long handle, long packetType, long paramBuffer);

    void onSeiMeta(long handle, long timestamp, String meta, int size);

    /**
     * Unlike onSeiMeta, which receives the metadata as a String plus an int size, this receives
     * both the metadata and its length as byte arrays.
     */
    void onCustomizeSeiMeta(long handle, byte[] metaData, byte[] metaLength);

    /**
     * Each JPLAYER_MSG value is distinct, but two of them are positive (10 and 100) among the
     * negatives. Match codes by name, not by sign or numeric range.
     */
    int JPLAYER_MSG_START_SUCCESS = 10;
    int JPLAYER_MSG_BUSY = -899;
    int JPLAYER_MSG_NORMAL = 100;
    int JPLAYER_MSG_NO_INIT_FAIL = -1001;
    int JPLAYER_MSG_SUBSCRIBE_FAILED = -1000;
    int JPLAYER_MSG_VIDEO_IS_READY = -999;
    int JPLAYER_MSG_VIDEO_RESOLUTION = -998;
    int JPLAYER_MSG_AUDIO_IS_READY = -992;
    int JPLAYER_MSG_VIDEO_SAR = -991;
    int JPLAYER_MSG_VIDEO_SIZE_CHANGE = -995;
    int JPLAYER_MSG_CONNECT_FAILED = -975;
    int JPLAYER_MSG_CONNECT_COMPLETE = -974;
    int JPLAYER_MSG_CONNECT_INBACKGOURND = -973;
    int JPLAYER_MSG_STATUS_SEEK = -972;
    int JPLAYER_MSG_STATUS_UPDATE = -996;
    int JPLAYER_MSG_SESSION_CONNECTED = -978;
    int JPLAYER_MSG_SESSION_CLOSED = -979;
    int JPLAYER_MSG_AUDIO_IS_SILENT = -997;
    int JPLAYER_MSG_MAIN_SCHEDULE_HANDLE = -963;
    int JPLAYER_MSG_ADD_CHANNEL = -960;
    int JPLAYER_MSG_START_CHANNEL_OK = -961;
    int JPLAYER_MSG_START_CHANNEL_FAILED = -962;
    int JPLAYER_MSG_ERROR_FORMATNOTSUPPORT = -930;
    int JPLAYER_MSG_ERROR_FILENOTOPEN = -931;
    int JPLAYER_MSG_FAILED_HEVCPLAYBACK = -920;
    int JPLAYER_MSG_DVRENDER_RESETSURFACE = -700;
    int JPLAYER_MSG_HW_DECODER_IS_NOT_SUPPORT = -800;
    int JPLAYER_MSG_DATA_USERDEFINE = -600;
    int JPLAYER_MSG_FILE_PROPERTY_ROTATE = -601;
    int JPLAYER_MSG_STARTBUFFERING = -950;
    int JPLAYER_MSG_STOPBUFFERING = -949;
    int JPLAYER_MSG_VIDEOCACHE = -929;
    int JPLAYER_MSG_FILE_OPEN = -948;

    int JPLAYER_MSG_RECORD_TIMER = -977;

    int JPLAYER_MSG_RECORD_SUCCUSS = -500;
    int JPLAYER_MSG_RECORD_ERROR = -989;
    int JPLAYER_MSG_RECORD_ENDSTREAM = -988;
    int JPLAYER_MSG_RECORD_INVALID_FILE = -987;
    int JPLAYER_MSG_DVRENDER = -994;
    /**
     * The DEVICE_RENDER codes 1 to 4 collide with no JPLAYER_MSG value above, so both sets can
     * share one int space without ambiguity.
     */
    int DEVICE_RENDER_QUERY_SURFACE = 1;
    int DEVICE_RENDER_SURFACE_CHANGE = 2;
    int DEVICE_RENDER_FIRST_FRAME = 3;
    int DEVICE_RENDER_ERR = 4;

    /**
     * These hardware-decoder codes continue downward from -800 without gaps, so -801 through -808
     * are all taken.
     */
    interface HWDecodeError {
        int JPLAYER_MSG_HW_DECODER_CAN_NOT_ANALYZE_PROFILE = -801;
        int JPLAYER_MSG_HW_DECODER_CAN_PROFILE_NOT_SUPPORT = -802;
        int JPLAYER_MSG_HW_DECODER_CAN_NOT_GET_SURFACE = -803;
        int JPLAYER_MSG_HW_DECODER_CAN_NOT_ANALYZE_WIDTH = -804;
        int JPLAYER_MSG_HW_DECODER_CAN_NOT_OPEN_DECODER = -805;
        int JPLAYER_MSG_HW_DECODER_CAN_DEQUEUE_INPUT_BUFFER_TIMEOUT = -806;
        int JPLAYER_MSG_HW_DECODER_DECODE_FAILED = -807;
        int JPLAYER_MSG_HW_DECODER_FLUSH_FAILED = -808;
    }
}
