/*
 * Callback interface that receives an encoded buffer with its offset, dts, data kind and frame
 * kind.
 */
package com.qihoo.livecloud.recorder.callback;

import com.qihoo.livecloud.recorder.info.Constant;

public interface RecordEncodeDataCallBack {
    void onEncodeData(byte[] byteBuffer, int offset, long dts, Constant.DataType type, Constant.VideoFrameType videoFrameType);
}
