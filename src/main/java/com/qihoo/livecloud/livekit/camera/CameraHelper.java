/*
 * Finds the first camera that faces a given way by scanning the device's camera list, opens it,
 * and works out how far a preview must turn clockwise on the current display. Both open methods
 * and the orientation calculation go through getCameraId, so for one facing they always use the
 * same camera. Failures come back as null or 0 and are never thrown.
 */
package com.qihoo.livecloud.livekit.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import com.qihoo.livecloud.recorder.logUtil.RecorderLogger;

/**
 * Opens the front or back camera and works out camera ids and the display orientation.
 */
public class CameraHelper {
    private static final String TAG = "CameraHelper";

    /**
     * @return the opened front camera, or null when there is none or it can't be opened
     */
    public Camera openFrontCamera() {
        return open(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * @return the opened back camera, or null when there is none or it can't be opened
     */
    public Camera openBackCamera() {
        return open(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Both open methods share this path. A missing camera and a Camera.open that throws, for
     * example while another client holds the camera, both end as a logged null.
     */
    private Camera open(int facing) {
        int id = getCameraId(facing);
        if (id < 0) {
            RecorderLogger.e(TAG, "no camera facing " + facing);
            return null;
        }
        try {
            return Camera.open(id);
        } catch (RuntimeException e) {
            RecorderLogger.e(TAG, "open camera " + id + " failed: " + e);
            return null;
        }
    }

    /**
     * @return the id of the first camera with this facing, -1 when there is none
     */
    public static int getCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Degrees the camera image turns clockwise to stand upright on the activity's display
     * (a null activity counts as an unrotated display).
     */
    public static int getCameraDisplayOrientation(Activity activity, int facing) {
        int id = getCameraId(facing);
        if (id < 0) {
            return 0;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        int rotation = activity == null ? Surface.ROTATION_0
                : activity.getWindowManager().getDefaultDisplay().getRotation();
        // Surface.ROTATION_0 to ROTATION_270 are the values 0 to 3, so this yields 0, 90, 180 or
        // 270.
        int degrees = rotation * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's image is mirrored, so the sum is subtracted from 360. Example:
            // sensor orientation 270 with the display at 90 gives (360 - 0) % 360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera example: orientation 90 with the display at 0 gives 90; with the display at
        // 270 it gives (90 - 270 + 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }
}
