/*
 * Robolectric shadow of android.hardware.Camera. open delegates to ShadowCamera and records the
 * result in last. getParameters rewrites the preview-size list on every call, so flipping hd
 * changes what the next caller sees.
 */
package com.qihoo.livecloud.testing;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera, with a 1280x720 preview size as the publish kit asks for (unless hd is
 * false); remembers the camera opened last.
 */
@Implements(Camera.class)
public class HdCamera extends ShadowCamera {
    /**
     * Written on whichever thread opens the camera and read by the test thread, hence volatile.
     */
    public static volatile Camera last;
    public static volatile boolean hd = true;

    @Implementation
    protected static Camera open(int cameraId) {
        last = ShadowCamera.open(cameraId);
        return last;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        parameters.set("preview-size-values", hd ? "320x240,640x480,1280x720" : "320x240,640x480");
        return parameters;
    }
}
