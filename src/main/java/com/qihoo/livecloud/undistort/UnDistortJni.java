/*
 * Declares the native entry points of the undistort library, which the static initializer loads.
 * undistort_create takes one of the type constants plus a width and height and returns a long,
 * which every other native call except undistort_global_init takes as its handle.
 * undistort_set_param takes one of the parameter ids: ids 0 to 2 are for the barrel type and 3 to
 * 11 for the fish type.
 */
package com.qihoo.livecloud.undistort;

public class UnDistortJni {

    public static final int UNDISTORT_BARREL_TYPE = 0;
    public static final int UNDISTORT_FISH_TYPE = 1;

    public static final int UNDISTORT_PARAM_BARREL_INTENSITY = 0;
    public static final int UNDISTORT_PARAM_BARREL_SCALE = 1;
    public static final int UNDISTORT_PARAM_BARREL_DERECTIION_TYPE = 2;

    public static final int UNDISTORT_PARAM_FISH_FOUR = 3;
    public static final int UNDISTORT_PARAM_FISH_VIEW1_HORIZONTAL = 4;
    public static final int UNDISTORT_PARAM_FISH_VIEW1_VERTICAL = 5;
    public static final int UNDISTORT_PARAM_FISH_VIEW2_HORIZONTAL = 6;
    public static final int UNDISTORT_PARAM_FISH_VIEW2_VERTICAL = 7;
    public static final int UNDISTORT_PARAM_FISH_VIEW3_HORIZONTAL = 8;
    public static final int UNDISTORT_PARAM_FISH_VIEW3_VERTICAL = 9;
    public static final int UNDISTORT_PARAM_FISH_VIEW4_HORIZONTAL = 10;
    public static final int UNDISTORT_PARAM_FISH_VIEW4_VERTICAL = 11;

    public static native void undistort_global_init(Object context);

    public static native long undistort_create(int undistort_type, int width, int height);

    public static native int	undistort_set_param(long handle, int param_type, int param_value);

    public static native int	undistort_update_overlay(long handle, int type, byte[] data, int width, int height, Rect rect);

    public static native int	undistort_view_port(long handle, int x, int y, int w, int h);

    public static native int	undistort_one_frame(long handle, int tex);

    public static native Rect undistort_face_info(long handle, Rect rect);

    public static native int	undistort_destory(long handle);

    static {
        // Runs once when the class is initialized, so the library is loaded before any native
        // method here can be invoked.
        System.loadLibrary("undistort");
    }

    public static class Rect {
        public int x;
        public int y;
        public int w;
        public int h;
    }


}
