package stubs.undistort;

import com.qihoo.livecloud.undistort.UnDistortJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the undistort library (libundistort, the natives of
 * com.qihoo.livecloud.undistort.UnDistortJni), a GL renderer that is not rebuilt: it opens a handle
 * for a barrel or fish type (0 for another type) and takes parameters, overlays, viewports and
 * frames on it without drawing; the face rect is given back as it came. A call on a handle that is
 * not open (or already destroyed) returns -1 (null for the face rect).
 */
@Implements(UnDistortJni.class)
public class ShadowUnDistortJni {
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Set<Long> sHandles = ConcurrentHashMap.newKeySet();

    public static void reset() {
        sHandles.clear();
    }

    @Implementation
    protected static void undistort_global_init(Object context) {
    }

    @Implementation
    protected static long undistort_create(int undistort_type, int width, int height) {
        if (undistort_type != UnDistortJni.UNDISTORT_BARREL_TYPE && undistort_type != UnDistortJni.UNDISTORT_FISH_TYPE) {
            return 0;
        }
        long handle = sNextHandle.getAndIncrement();
        sHandles.add(handle);
        return handle;
    }

    @Implementation
    protected static int undistort_set_param(long handle, int param_type, int param_value) {
        return sHandles.contains(handle) ? 0 : -1;
    }

    @Implementation
    protected static int undistort_update_overlay(long handle, int type, byte[] data, int width, int height,
                                                  UnDistortJni.Rect rect) {
        return sHandles.contains(handle) ? 0 : -1;
    }

    @Implementation
    protected static int undistort_view_port(long handle, int x, int y, int w, int h) {
        return sHandles.contains(handle) ? 0 : -1;
    }

    @Implementation
    protected static int undistort_one_frame(long handle, int tex) {
        return sHandles.contains(handle) ? 0 : -1;
    }

    @Implementation
    protected static UnDistortJni.Rect undistort_face_info(long handle, UnDistortJni.Rect rect) {
        return sHandles.contains(handle) ? rect : null;
    }

    @Implementation
    protected static int undistort_destory(long handle) {
        return sHandles.remove(handle) ? 0 : -1;
    }
}
