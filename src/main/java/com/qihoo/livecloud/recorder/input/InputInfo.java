/*
 * Mutable description of a video input: its type, defaulting to camera, an optional Camera and a
 * frame rate defaulting to 30.
 */
package com.qihoo.livecloud.recorder.input;

import android.hardware.Camera;

public class InputInfo {
    public static final int INPUT_TYPE_UNINIT = -1;
    public static final int INPUT_TYPE_CAMERA = 0;
    public static final int INPUT_TYPE_VIDEO = 1;
    public static final int INPUT_TYPE_TRANSPORT = 2;

    private int inputType = INPUT_TYPE_CAMERA;
    private Camera camera = null;
    private int cameraFps = 30;

    /**
     * Sets type and camera only; cameraFps stays 30 until setCameraFps, and no check ties a camera
     * type to a non-null Camera.
     */
    public InputInfo(int type, Camera camera) {
        inputType = type;
        this.camera = camera;
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int type) {
        this.inputType = type;
    }

    public Camera getCamera() {
        return this.camera;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public int getCameraFps() {
        return cameraFps;
    }

    public void setCameraFps(int fps) {
        this.cameraFps = fps;
    }
}
