/*
 * Acts both as the Zego capture factory and as the app-facing video source. When the engine asks,
 * the factory creates a single `VideoCaptureDevice`. Frames then reach the engine through that
 * device's client: raw buffers are pushed by `deliverFrame`, or a surface texture is fetched from
 * the client and sized to the preview dimensions stored earlier. The device reads the transport
 * mode back to tell the engine which buffer type to expect, so the mode should be set before the
 * device is queried.
 */
package com.qihoo.livecloud.interact.sdk.zego;

import android.graphics.SurfaceTexture;
import android.support.annotation.RequiresApi;

import com.qihoo.livecloud.interact.api.QHVCInteractiveVideoSourceEvent;
import com.qihoo.livecloud.tools.Logger;
import com.zego.zegoavkit2.ZegoVideoCaptureDevice;
import com.zego.zegoavkit2.ZegoVideoCaptureFactory;

public class QHLiveCloudVideoSourceForZego extends ZegoVideoCaptureFactory implements QHVCInteractiveVideoSourceEvent {
    /**
     * Shared with the device's lifecycle: `create` returns this one instance every time, and
     * `destroy` clears it.
     */
    public VideoCaptureDevice mDevice = null;
    private int mVideoTransMode = VideoTransMode.SURFACE_TEXTURE; // 1: frame data, 2: surface texture
    private int mPreviewWidth;
    private int mPreviewHeight;

    @Override
    protected ZegoVideoCaptureDevice create(String s) {
        if (null == mDevice) {
            mDevice = new VideoCaptureDevice(this);
        }
        if (Logger.LOG_ENABLE) {
            Logger.d("LiveCloudInteract", "LiveCloudInteract, QHLiveCloudVideoSourceForZego create().....");
        }
        return mDevice;
    }

    @Override
    protected void destroy(ZegoVideoCaptureDevice zegoVideoCaptureDevice) {
        // The reference is dropped only when the engine destroys this same device.
        if (zegoVideoCaptureDevice == mDevice) {
            mDevice = null;
        }
    }

    @Override
    public void attach() {

    }

    @Override
    public void detach() {

    }

    @Override
    public void setVideoTransMode(int mode) {
        if (mode == VideoTransMode.SURFACE_TEXTURE || mode == VideoTransMode.VIDEO_FRAME_DATA) {
            // Unknown values are ignored, so the default surface-texture mode remains.
            mVideoTransMode = mode;
        }
    }

    public int getVideoTransMode() {
        return mVideoTransMode;
    }

    @Override
    public void deliverFrame(byte[] buf, int width, int height, int cropLeft, int cropTop, int cropRight, int cropBottom, int rotation, long ts, int format) {
        ZegoVideoCaptureDevice.VideoCaptureFormat videoCaptureFormat = new ZegoVideoCaptureDevice.VideoCaptureFormat();
        videoCaptureFormat.width = width;
        videoCaptureFormat.height = height;
        // The size defaults to a 4:2:0 layout. For example, 640x480 gives 640*480*3/2 = 460800
        // bytes.
        int n_frame_size = width * height * 3 / 2;
        switch (format) {
            case 1:
                videoCaptureFormat.pixel_format = 1;
                // Format 1 rounds an odd luma stride down to even, and the chroma stride is
                // width/4*2. For width 641 this gives 640 and 320, and for width 640 it gives 640
                // and 320.
                videoCaptureFormat.strides[0] = width % 2 == 1 ? width - 1 : width;
                videoCaptureFormat.strides[1] = width / 4 * 2;
                videoCaptureFormat.strides[2] = videoCaptureFormat.strides[1];
                videoCaptureFormat.strides[3] = 0;
                break;
            case 3:
                videoCaptureFormat.width = width;
                videoCaptureFormat.height = height;
                videoCaptureFormat.strides[0] = width;
                videoCaptureFormat.strides[1] = width;
                // Rotation is forwarded only for format 3. Other formats keep the default
                // rotation.
                videoCaptureFormat.rotation = rotation;
                videoCaptureFormat.pixel_format = 3;
                break;
            case 4:
                videoCaptureFormat.width = width;
                videoCaptureFormat.height = height;
                videoCaptureFormat.strides[0] = width;
                videoCaptureFormat.strides[1] = 0;
                videoCaptureFormat.strides[2] = 0;
                videoCaptureFormat.strides[3] = 0;
                // Format 4 is reported to Zego as pixel format 5 with a single plane, and the size
                // drops to width*height bytes.
                videoCaptureFormat.pixel_format = 5;
                n_frame_size = width * height;
                break;
            default:
                // Unknown formats keep the default pixel format and strides, yet the frame is
                // still sent with the 3/2 size.
                break;
        }

        // Frames are dropped until the engine has called `allocateAndStart` on the device and
        // supplied a client.
        if (mDevice != null) {
            ZegoVideoCaptureDevice.Client client = mDevice.getClient();
            if (client != null) {
                client.onByteBufferFrameCaptured(buf, n_frame_size, videoCaptureFormat, ts, 1000);
            }
        }
    }

    @Override
    public void createSurfaceTexture(int width, int height) {
        // Only records the size. It is applied when `getSurfaceTexture` fetches the client's
        // texture.
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    @Override
    @RequiresApi(api = 15)
    public SurfaceTexture getSurfaceTexture() {
        if (mDevice != null) {
            ZegoVideoCaptureDevice.Client client = mDevice.getClient();
            if (client != null) {
                SurfaceTexture st = client.getSurfaceTexture();
                // Resizes only when both dimensions are positive, so if `createSurfaceTexture` was
                // never called the client's own buffer size is kept.
                if (st != null && mPreviewHeight > 0 && mPreviewWidth > 0) {
                    st.setDefaultBufferSize(mPreviewWidth, mPreviewHeight);
                }
                return st;
            } else {
                Logger.e("LiveCloudInteract", "LiveCloudInteract,getSurfaceTexture failed in QHLiveCloudVideoSourceForZego, client is null!");

            }
        } else {
            Logger.e("LiveCloudInteract", "LiveCloudInteract,getSurfaceTexture failed in QHLiveCloudVideoSourceForZego, mDevice is null!");
        }

        return null;
    }

}
