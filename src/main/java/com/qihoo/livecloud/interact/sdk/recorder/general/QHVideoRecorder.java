/*
 * preview() first closes any open camera. It then opens the first camera that faces the current
 * side and sets a fixed 640x480 preview. The preview is shown only when the given view is a
 * SurfaceView. Every preview frame goes to the video source, tagged with the camera's mounting
 * orientation. switchCamera flips the side and reopens only when a camera is open; otherwise the
 * new side waits for the next preview(). destroy() detaches and releases the camera and may be
 * called at any time. Any failure during preview() is logged, not thrown.
 */
package com.qihoo.livecloud.interact.sdk.recorder.general;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;

import com.qihoo.livecloud.interact.api.QHVCInteractiveLocalVideoRenderCallback;
import com.qihoo.livecloud.interact.sdk.zego.QHLiveCloudVideoSourceForZego;
import com.qihoo.livecloud.interact.utils.InteractLogger;

/**
 * Captures the camera for the external-render path of the engine: previews into the view it is
 * given and hands each NV21 preview frame to the video source.
 */
public class QHVideoRecorder {
    private static final String TAG = "QHVideoRecorder";
    /**
     * Fixed preview size. Every frame is reported as 640x480, whatever the camera supports.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    /**
     * Passed to deliverFrame as the frame's format.
     */
    private static final int FORMAT_NV21 = 3;

    private final Context mContext;
    private QHLiveCloudVideoSourceForZego mVideoSource;
    private QHVCInteractiveLocalVideoRenderCallback mLocalVideoCallback;
    private View mView;
    private Camera mCamera;
    /**
     * Starts on the front camera.
     */
    private boolean mFront = true;

    public QHVideoRecorder(Context context) {
        mContext = context;
    }

    public void setVideoSource(QHLiveCloudVideoSourceForZego videoSource) {
        mVideoSource = videoSource;
    }

    public void setLocalVideoCallback(QHVCInteractiveLocalVideoRenderCallback callback) {
        mLocalVideoCallback = callback;
    }

    /**
     * Only a SurfaceView gets the preview display; any other View is stored but never drawn into.
     */
    public void initGLSurfaceView(View view) {
        mView = view;
    }

    /** Opens the camera facing the current side and starts the preview. */
    public void preview() {
        // Releases any camera already open, so calling preview() again never leaves two cameras
        // held.
        destroy();
        try {
            int facing = mFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Stops at the first camera with the wanted facing. Because of the break, info still
            // describes that camera when its orientation is read below.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    mCamera = Camera.open(i);
                    break;
                }
            }
            // With no camera on that side, nothing is opened and preview() returns quietly after
            // logging.
            if (mCamera == null) {
                InteractLogger.e(TAG, "no camera facing " + facing);
                return;
            }
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewSize(WIDTH, HEIGHT);
            mCamera.setParameters(parameters);
            if (mView instanceof SurfaceView) {
                mCamera.setPreviewDisplay(((SurfaceView) mView).getHolder());
            }
            // The mounting orientation in degrees (0, 90, 180 or 270), captured once for the
            // callback.
            final int rotation = info.orientation;
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    if (mVideoSource != null) {
                        // An NV21 frame of 640x480 is 640*480*3/2 = 460800 bytes. The timestamp is
                        // wall-clock milliseconds.
                        mVideoSource.deliverFrame(data, WIDTH, HEIGHT, 0, 0, 0, 0, rotation, System.currentTimeMillis(), FORMAT_NV21);
                    }
                }
            });
            mCamera.startPreview();
        } catch (Exception e) {
            InteractLogger.e(TAG, "preview failed: " + e);
        }
    }

    public void switchCamera() {
        // Flips the side even with no camera open, so the next preview() uses the new side.
        mFront = !mFront;
        if (mCamera != null) {
            preview();
        }
    }

    public void destroy() {
        if (mCamera != null) {
            // The callback is cleared before stopping, so no frame reaches the video source after
            // release.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
