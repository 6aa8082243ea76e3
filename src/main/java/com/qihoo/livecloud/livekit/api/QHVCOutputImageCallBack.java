/*
 * Callback receiving an output image with its width, height and format code.
 */
package com.qihoo.livecloud.livekit.api;

public interface QHVCOutputImageCallBack {
    int RGBA = 1;
    int NV21 = 2;
    void onOutputImage(byte[] picture,int width,int height,int format);
}
