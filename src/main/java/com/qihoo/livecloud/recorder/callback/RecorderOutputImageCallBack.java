package com.qihoo.livecloud.recorder.callback;

/**
 * The format passed to onOutputImage is RGBA or NV21, so the frame length depends on it.
 */
public interface RecorderOutputImageCallBack {
    /**
     * rgba 格式
     */
    int RGBA = 1;

    /**
     * nv21 格式
     */
    int NV21 = 2;

    /**
     * @param frame 编码前帧数据
     * @param frameWidth 帧宽度
     * @param frameHeight 帧高度
     * @param format {@link RecorderOutputImageCallBack#RGBA},{@link RecorderOutputImageCallBack#NV21}
     */
    void onOutputImage(byte[] frame, int frameWidth, int frameHeight, int format);
}
