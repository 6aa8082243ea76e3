/*
 * Capture device handed to Zego that does no capturing of its own. It keeps the client Zego passes
 * to `allocateAndStart`, and the video source uses that client to push frames or obtain a surface
 * texture. It reports a buffer type that follows the source's transport mode. Every control method
 * is a no-op that returns 0.
 */
package com.qihoo.livecloud.interact.sdk.zego;

import android.view.View;

import com.qihoo.livecloud.tools.Logger;
import com.zego.zegoavkit2.ZegoVideoCaptureDevice;

public class VideoCaptureDevice extends ZegoVideoCaptureDevice {

    public final static String TAG = "QHLiveCloudVideoSourceForZego";

    /**
     * Null until `allocateAndStart` and again after `stopAndDeAllocate`. `getClient` returns null
     * meanwhile.
     */
    private ZegoVideoCaptureDevice.Client mClient = null;
    /**
     * The type constants are distinct bit values: 0, 1, 2, 4, 8.
     */
    public static final int PIXEL_BUFFER_TYPE_UNKNOWN = 0;
    public static final int PIXEL_BUFFER_TYPE_MEM = 1;
    public static final int PIXEL_BUFFER_TYPE_CV_PIXEL_BUFFER = 2;
    public static final int PIXEL_BUFFER_TYPE_SURFACE_TEXTURE = 4;
    public static final int PIXEL_BUFFER_TYPE_GL_TEXTURE_2D = 8;
    private QHLiveCloudVideoSourceForZego mVideoSource;

    public VideoCaptureDevice(QHLiveCloudVideoSourceForZego videoSource) {
        super();
        mVideoSource = videoSource;
    }

    @Override
    protected void allocateAndStart(ZegoVideoCaptureDevice.Client client) {
        mClient = client;
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "QHLiveCloudVideoSourceForZego, allocateAndStart.....");
        }
    }

    @Override
    protected void stopAndDeAllocate() {
        // If no client was ever stored, the resulting exception is caught and logged, and the
        // method returns normally.
        try {
            mClient.destroy();
            mClient = null;
        } catch (Exception e) {
            Logger.e("LiveCloudInteract", e.getMessage());
        }
    }

    @Override
    protected int startCapture() {
        return 0;
    }

    @Override
    protected int stopCapture() {
        return 0;
    }

    @Override
    protected int supportBufferType() {
        // Read at query time, so a mode change after the engine has asked does not change the type
        // it already received.
        if (mVideoSource != null) {
            // trans mode 2 delivers frames through a surface texture
            if (mVideoSource.getVideoTransMode() == QHLiveCloudVideoSourceForZego.VideoTransMode.SURFACE_TEXTURE) {
                if (Logger.LOG_ENABLE) {
                    Logger.d(TAG, "QHLiveCloudVideoSourceForZego, supportBufferType: " + PIXEL_BUFFER_TYPE_SURFACE_TEXTURE);
                }

                return PIXEL_BUFFER_TYPE_SURFACE_TEXTURE;
            } else {
                if (Logger.LOG_ENABLE) {
                    Logger.d(TAG, "QHLiveCloudVideoSourceForZego, supportBufferType: " + PIXEL_BUFFER_TYPE_MEM);
                }

                return PIXEL_BUFFER_TYPE_MEM;
            }
        }
        // With no source attached, the surface-texture type is reported.
        return PIXEL_BUFFER_TYPE_SURFACE_TEXTURE;
    }

    @Override
    protected int setFrameRate(int framerate) {
        return 0;
    }

    @Override
    protected int setResolution(int width, int height) {
        return 0;
    }

    @Override
    protected int setFrontCam(int bFront) {
        return 0;
    }

    @Override
    protected int setView(View view) {
        return 0;
    }

    @Override
    protected int setViewMode(int nMode) {
        return 0;
    }

    @Override
    protected int setViewRotation(int rotation) {
        return 0;
    }

    @Override
    protected int setCaptureRotation(int nRotation) {
        return 0;
    }

    @Override
    protected int startPreview() {
        // Preview start and stop map onto capture start and stop, which both only return 0.
        return startCapture();
    }

    @Override
    protected int stopPreview() {
        return stopCapture();
    }

    @Override
    protected int enableTorch(boolean bEnable) {
        return 0;
    }

    @Override
    protected int takeSnapshot() {
        return 0;
    }

    @Override
    protected int setPowerlineFreq(int nFreq) {
        return 0;
    }

    /**
     * Polled by the video source on every delivered frame and on every texture request.
     */
    public ZegoVideoCaptureDevice.Client getClient() {
        return mClient;
    }
}
