/*
 * Declares the callback through which recorder state events and encoded data are delivered,
 * together with three groups of int constants: error codes, event codes and camera info codes. The
 * constants are plain values; the interface itself does not bind them to the callback parameters.
 */
package com.qihoo.livecloud.livekit.api;

import java.nio.ByteBuffer;

/***
 * 录制回调接口及相关状态码
 */
public interface QHVCRecorderCallBack {
    /**
     * Zero means success and every failure is negative: -1 to -8 for general faults, -999 for
     * unknown, -200 to -202 for audio input and device support.
     */
    interface ERROR_CODE{
        int TERROR_SUCCESS = 0; //*<成功，无错误
        int TERROR_INVALID_HANDLE = -1; //*< 无效的 handle
        int TERROR_INVALID_PARAM = -2; //*< 无效的参数
        int TERROR_NOT_SUPPORT = -3; //*< 不支持
        int TERROR_NOT_INITIALIZED = -4; //*< 未初始化
        int TERROR_BAD_MEMORY = -5; //*< 内存空间出错
        int TERROR_BAD_THREAD = -6; //*< 线程错误
        int TERROR_BAD_HANDLE = -7; //*< 错误的 handle
        int TERROR_BAD_CALL_SEQUENCE = -8; //*< 调用顺序错误
        int TERROR_UNKNOWN = -999; //*< 未知结果
        int TERROR_INPUT_AUDIO = -200;//<音频输入出错
        int TERROR_NOT_SET_RESPAWN = -201;
        int TERROR_DEVICE_NONSURPORT = -202;//<设备不支持
    }

    /**
     * Values 0 to 12 run in sequence, 100 and 101 cover hardware encoding and bitrate adaptation,
     * and 1000 marks an input setup failure.
     */
    interface EVENT_CODE {
        int EVENT_UNKNOWN = 0;         // 未知事件
        int EVENT_CONNECTED = 1;       // 连接成功
        int EVENT_CONNECT_FAILED = 2;  // 连接失败
        int EVENT_DISCONNECTED  = 3;    // 连接断开
        int EVENT_SN_ARRIVAL  = 4;      // SN号到达
        int EVENT_PREPARE_FAILED = 5;   // 推流初始化失败
        int EVENT_STREAM_CONNECT_FAIL  = 6;        // 流连接失败
        int EVENT_STREAM_CONNECT = 7;     // 流连接成功
        int EVENT_STREAM_FINISH = 8;     // 推流结束
        int EVENT_WRITELOCAL_FAILED = 9;       // 本地写入失败
        int EVENT_DROP_FRAME = 10;      // 丢帧
        int EVENT_NEED_RESCHEDULING = 11;       // 需要重新调度
        int EVENT_NOT_HEALTHY_TRANS = 12;       // 传输不畅
        int EVENT_USE_HWENCODER = 100;  // 0x64  使用硬编码
        int EVENT_AUTOADJUST_BITRATE = 101; // 0x65  码率自适应
        int EVENT_SET_INPUT_FAILED = 1000;      // 设置输入失败
    }


    /**
     * Six-digit codes from 999001, far from the error and event ranges, so they cannot be mistaken
     * for either.
     */
    interface INFO_CODE{
        int INFO_CAMERA_OPEN_FAILED = 999001;  //打开摄像机失败
        int INFO_CAMERA_GET_PRE_SIZE_FAILED = 999002;  //获取摄像机预览大小失败
    }

    /**
     * State arrives as raw ints plus a JSON string, so each implementer interprets the values
     * itself.
     */
    void onState(int require_trigger_stop, int event_type, int stream_type, String json);

    /**
     * Encoded data arrives as a ByteBuffer with an explicit size and timestamp.
     */
    void onEncodedMessage(int duration, int stream_type ,ByteBuffer buffer, int size, long timestamp);

}
