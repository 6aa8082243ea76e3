package com.qihoo.livecloud.interact.api;

import android.graphics.SurfaceTexture;

/**
 * Contract between the SDK and an external video producer; frames arrive either as raw buffers via
 * deliverFrame or through a SurfaceTexture, chosen by setVideoTransMode.
 */
public interface QHVCInteractiveVideoSourceEvent {
    /**
     * 初始化
     */
    void attach();

    /**
     * 反初始化
     */
    void detach();

    /**
     * 设置视频传输模式：SurfaceTexture或视频帧数据
     *
     * @param mode 传输模式
     */
    void setVideoTransMode(int mode);

    /**
     * 传递视频帧数据
     *
     * @param data      帧数据
     * @param width     帧宽度
     * @param height    帧高度
     * @param yStride   Y分量的stride
     * @param uStride   U分量的stride
     * @param vStride   V分量的stride
     * @param rotation  旋转角度
     * @param format    图像格式
     * @param timestamp 时间戳
     * @param flags     特殊标签
     */
    void deliverFrame(byte[] data, int width, int height, int yStride, int uStride, int vStride, int rotation, int format, long timestamp, int flags);

    /**
     * 创建 SurfaceTexture
     *
     * @param width  SurfaceTexture 宽度
     * @param height SurfaceTexture 高度
     */
    void createSurfaceTexture(int width, int height);

    /**
     * 获取 SurfaceTexture
     *
     * @return SurfaceTexture
     */
    SurfaceTexture getSurfaceTexture();

    /**
     * Values accepted by setVideoTransMode; QHVCInteractProxy picks SURFACE_TEXTURE only for GPU
     * capture and VIDEO_FRAME_DATA otherwise.
     */
    interface VideoTransMode {
        /**
         * 视频帧数据传输
         */
        int VIDEO_FRAME_DATA = 1;
        /**
         * SurfaceTexture 传输
         */
        int SURFACE_TEXTURE = 2;
    }
}
