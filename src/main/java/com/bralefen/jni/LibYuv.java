package com.bralefen.jni;

/**
 * Java side of the YUV library: scales an NV21 frame into another size, turning and mirroring it
 * on the way.
 */
public class LibYuv {

    static {
        System.loadLibrary("yuv_jni");
    }

    /**
     * @param src      NV21 frame of srcWidth x srcHeight
     * @param dst      NV21 frame of dstWidth x dstHeight that receives the result
     * @param rotation clockwise turn in degrees (0, 90, 180, 270)
     * @param mirror   1 to mirror the result horizontally
     * @param filter   scaling filter: 0 nearest, 1 bilinear
     */
    public static native void turnAndRotation(byte[] src, int srcWidth, int srcHeight, byte[] dst,
                                              int dstWidth, int dstHeight, int rotation, int mirror, int filter);
}
