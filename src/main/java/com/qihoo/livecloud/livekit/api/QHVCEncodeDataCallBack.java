package com.qihoo.livecloud.livekit.api;

import com.qihoo.livecloud.recorder.info.Constant;

/**
 * Receives encoded audio or video data; only the first length bytes of recordData are valid.
 */
public interface QHVCEncodeDataCallBack {

    /**
     * 编码数据回调
     * @param recordData 编码数据
     * @param length 数据长度
     * @param dts 时间戳
     * @param dataType 音频数据或者视频数据
     * @param frameType 关键帧或者非关键帧
     */
    void onEncodeData(final byte[] recordData, int length, long dts, Constant.DataType dataType, Constant.VideoFrameType frameType);
}
