package stubs.render;

import android.graphics.SurfaceTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's SurfaceTexture buffers, on top of Robolectric's shadow (which turns a
 * frame posted into a Surface of the texture into onFrameAvailable): it keeps the default buffer
 * size (1 x 1 until set) and gives each latched frame the transform of a buffer drawn top-down, a
 * vertical flip.
 */
@Implements(SurfaceTexture.class)
public class ShadowSurfaceTexture extends org.robolectric.shadows.ShadowSurfaceTexture {
    volatile int width = 1;
    volatile int height = 1;

    @Implementation
    protected void nativeSetDefaultBufferSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Implementation
    protected void nativeGetTransformMatrix(float[] mtx) {
        // A fixed vertical flip for every frame; Android gives each latched buffer's own
        // transform, crop included.
        float[] flip = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};
        System.arraycopy(flip, 0, mtx, 0, 16);
    }
}
