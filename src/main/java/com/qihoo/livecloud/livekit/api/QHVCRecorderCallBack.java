package com.qihoo.livecloud.livekit.api;

import java.nio.ByteBuffer;

/**
 * Callbacks that carry a sessionID identify which publish session raised the event.
 */
public interface QHVCRecorderCallBack {
    void onState(int sessionID, int state, int value,String msg);
    void onEncodedMessage(int sessionID, int streamType, ByteBuffer data, int nDataLen, long pts);
    interface INFO_CODE {
        int INFO_CAMERA_OPEN_FAILED = 999001;
        int INFO_CAMERA_GET_PRE_SIZE_FAILED = 999002;
        int INFO_CHANNELID_NULL = 999003;
        int INFO_AUTH_RESULT = 999004;
    }
    /**
     * These are negative 32-bit values written in hex: 0xffffffff is -1 and 0xfffffffe is -2,
     * counting down. TERROR_UNKNOWN 0xfffffc19 is -999 and TERROR_INPUT_AUDIO 0xffffff38 is -200.
     */
    interface ERROR_CODE {
        int TERROR_SUCCESS = 0x00000000;     /**< success 		*/
        int TERROR_INVALID_HANDLE = 0xffffffff;     /**< handle invalid   						*/
        int TERROR_INVALID_PARAM = 0xfffffffe;     /**< parameter invalid 						*/
        int TERROR_NOT_SUPPORT = 0xfffffffd;     /**< this operation is not support 			*/
        int TERROR_NOT_INITIALIZED = 0xfffffffc;     /**< not init 							*/
        int TERROR_BAD_MEMORY = 0xfffffffb;     /**< not enough memory for operation		*/
        int TERROR_BAD_THREAD = 0xfffffffa;     /**< Error in other thread					*/
        int TERROR_BAD_HANDLE = 0xfffffff9;     /**< invalid handle						*/
        int TERROR_BAD_CALL_SEQUENCE = 0xfffffff8;     /**< bad call order							*/
        int TERROR_UNKNOWN = 0xfffffc19;     /**< unknown error							*/
        int TERROR_INPUT_AUDIO = 0xffffff38;     /**< audio input error                      */
        int TERROR_NOT_SET_RESPAWN = 0xffffff37; /**< respawn function is not set.			*/
        int TERROR_DEVICE_NONSURPORT = 0xffffff36;/**< device is not support live.			*/
    }
    /**
     * Values 1 to 12 are consecutive. 0x64 is 100, 0x65 is 101 and 0x3E8 is 1000, so a switch over
     * these codes has gaps.
     */
    interface EVENT_CODE {
        int EVENT_UNKNOWN = 0x00000000;     /**< unknown -- default	*/
        int EVENT_CONNECTED = 0x00000001;     /**< streaming server connected */
        int EVENT_CONNECT_FAILED = 0x00000002;     /**< streaming server connect failed */
        int EVENT_DISCONNECTED = 0x00000003;     /**< connection to stream server disconnect */
        int EVENT_SN_ARRIVAL = 0x00000004;     /**< SN has been notified */
        int EVENT_PREPARE_FAILED = 0x00000005;     /**< prepare task failed */
        int EVENT_STREAM_CONNECT_FAIL = 0x00000006;     /**< streaming address could not accessed, dispatch another live center node */
        int EVENT_STREAM_CONNECT = 0x00000007;     /**< streaming address accessed already */
        int EVENT_STREAM_FINISH = 0x00000008;     /**< streaming send finished */
        int EVENT_WRITELOCAL_FAILED = 0x00000009;     /**< write local socket failed or device full */
        int EVENT_DROP_FRAME = 0x0000000A;          /**< streaming video frame will be dropped due to network troubles or uplink bandwidth limitation */
        int EVENT_NEED_RESCHEDULING = 0x0000000B;     /**< streaming scheduling is needed */
        int EVENT_NOT_HEALTHY_TRANS = 0x0000000C;     /**< streaming save to file is active */

        int EVENT_USE_HWENCODER = 0x00000064; /*switch hard encoder*/
        int EVENT_AUTOADJUST_BITRATE = 0x00000065; /*adjust bitrate*/

        int EVENT_SET_INPUT_FAILED = 0x000003E8;  /* set inputformat failed*/
    }
}
