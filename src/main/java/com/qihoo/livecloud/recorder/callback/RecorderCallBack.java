/*
 * Defines the listener a recorder reports to, along with two tables of int constants. ERROR_CODE
 * holds results, where zero is success and every other value is negative, and EVENT_CODE holds
 * notifications grouped into numeric ranges. An implementer receives serial-number arrivals per
 * channel and state changes carrying an error, a code and a message. It also receives scheduling
 * results with two addresses and a token, and encoded media buffers tagged with stream, track,
 * size and presentation time.
 */
package com.qihoo.livecloud.recorder.callback;

import java.nio.ByteBuffer;

public interface RecorderCallBack {

    /**
     * Failures fall into ranges: -1 to -8 cover handles, parameters, memory, threads and call
     * order, -200 to -202 cover audio input and device support, and -999 is the catch-all for
     * anything else.
     */
    interface ERROR_CODE {
        static final int TERROR_SUCCESS = 0; // 成功

        static final int TERROR_INVALID_HANDLE = -1; // 无效的句柄
        static final int TERROR_INVALID_PARAM = -2; // 无效的参数
        static final int TERROR_NOT_SUPPORT = -3; // 不支持
        static final int TERROR_NOT_INITIALIZED = -4; // 没有初始化

        static final int TERROR_BAD_MEMORY = -5; // 内存错误
        static final int TERROR_BAD_THREAD = -6;
        static final int TERROR_BAD_HANDLE = -7;
        static final int TERROR_BAD_CALL_SEQUENCE = -8;

        static final int TERROR_UNKNOWN = -999;       //其他错误

        static final int TERROR_INPUT_AUDIO = -200;      // 输入音频失败
        static final int TERROR_NOT_SET_RESPAWN = -201;      // 回调函数指针不可用
        static final int TERROR_DEVICE_NONSURPORT = -202;    // 设备不支持

    }

    /**
     * Ranges mark the kind of event: 0 to 5 are global, 6 to 8 stream, 9 local storage, 10 to 16
     * network and reconnection, 100 and 101 encoder state, and 1000 an audio input failure.
     */
    interface EVENT_CODE {
        // global event
        static final int EVENT_UNKNOWN = 0;           // 未知错误
        static final int EVENT_CONNECTED = 1;         // 连接成功
        static final int EVENT_CONNECT_FAILED = 2;    // 连接失败
        static final int EVENT_DISCONNECTED = 3;      // 连接断开
        static final int EVENT_SN_ARRIVAL = 4;        // sn返回
        static final int EVENT_PREPARE_FAILED = 5;    // prepare失败

        // video stream event
        static final int EVENT_STREAM_CONNECT_FAIL = 6; // 直播流连接失败，将尝试重连
        static final int EVENT_STREAM_CONNECT = 7;      // 直播流连接成功
        static final int EVENT_STREAM_FINISH = 8;       // 直播流发送结束

        // local event
        static final int EVENT_WRITELOCAL_FAILED = 9;  // sd卡写失败

        // network event
        static final int EVENT_DROP_FRAME = 10;                    // 此字段为旧版延迟丢帧，无意义，后面事件不要使用
        static final int EVENT_NEED_RESCHEDULING = 11;             // 网络问题，请求重调度，不主动说明连接质量
        static final int EVENT_NOT_HEALTHY_TRANS = 12;             // 带宽不足，提醒传输表现不佳, 调用方也可以主动停止推流
        static final int EVENT_RECONNECTING_START = 13;            // 重连事件：开始重连
        static final int EVENT_START_CHANNEL_OK = 14;              // 重连事件：重连成功
        static final int EVENT_STOP_CHANNEL_OK = 15;               // 重连事件：重连结束
        static final int EVENT_START_CHANNEL_FAILED = 16;          // 重连事件：重连失败

        // state event
        static final int EVENT_USE_HWENCODER = 100;                // 使用硬编码
        static final int EVENT_AUTOADJUST_BITRATE = 101;           // 检测到网络质量，码率自适应中

        //audio input error code
        static final int EVENT_SET_INPUT_FAILED = 1000;           //设定音频输入失败
    }

    void snCallback(int channelID, String sn);

    void recorderState(int stream, int err, int code, String msg);

    void scheduleCallback(int stream, int err, String accessIP, String backupIP, String token);

    void onEncodedMessage(int stream, int trackIndex, ByteBuffer byteBuffer, int size, long presentTime);
}
