package stubs.render;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stand-in for the device's EGL window surfaces, on top of Robolectric's EGL14 shadow (contexts,
 * make-current, swap): a window surface answers eglQuerySurface with the size of the window it
 * was made for, the default buffer size of its SurfaceTexture (see ShadowSurfaceTexture), and a
 * swap queues a frame to that SurfaceTexture (its onFrameAvailable). No pixels are kept.
 */
@Implements(EGL14.class)
public class ShadowEGL14 extends org.robolectric.shadows.ShadowEGL14 {
    /** window surface -> the window it was made for; Robolectric's surfaces all share one handle */
    private static final Map<EGLSurface, Object> sWindows = new IdentityHashMap<>();

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object win,
                                                       int[] attribList, int offset) {
        EGLSurface surface = org.robolectric.shadows.ShadowEGL14.eglCreateWindowSurface(display, config, win,
                attribList, offset);
        synchronized (sWindows) {
            sWindows.put(surface, win);
        }
        return surface;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        synchronized (sWindows) {
            // Returns false for any surface not recorded by eglCreateWindowSurface here, such as a
            // pbuffer, where EGL returns true for any valid surface.
            return sWindows.remove(surface) != null;
        }
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        SurfaceTexture texture = texture(surface);
        if (texture != null) {
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
        return org.robolectric.shadows.ShadowEGL14.eglSwapBuffers(display, surface);
    }

    /** the SurfaceTexture a window surface was made for, directly or through its Surface */
    private static SurfaceTexture texture(EGLSurface surface) {
        Object win;
        synchronized (sWindows) {
            win = sWindows.get(surface);
        }
        if (win instanceof Surface) {
            win = ((ShadowSurface) Shadow.extract(win)).getSurfaceTexture();
        }
        return win instanceof SurfaceTexture ? (SurfaceTexture) win : null;
    }

    @Implementation
    protected static boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value,
                                             int offset) {
        SurfaceTexture win = texture(surface);
        // Only EGL_WIDTH and EGL_HEIGHT of a SurfaceTexture-backed window are answered; other
        // attributes give false, where EGL answers ones like EGL_CONFIG_ID for any valid surface.
        if (win == null || (attribute != EGL14.EGL_WIDTH && attribute != EGL14.EGL_HEIGHT)) {
            return false;
        }
        ShadowSurfaceTexture texture = Shadow.extract(win);
        value[offset] = attribute == EGL14.EGL_WIDTH ? texture.width : texture.height;
        return true;
    }
}
