package io.agora.rtc.video;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Stand-in for the RTC engine's OpenGL ES 2.0 video view (the engine is not served): a
 * GLSurfaceView; the engine draws nothing into it.
 */
public class ViEAndroidGLES20 extends GLSurfaceView {

    public ViEAndroidGLES20(Context context) {
        super(context);
    }

    /** Whether the device reports OpenGL ES 2.0 or higher. */
    public static boolean IsSupported(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }
}
