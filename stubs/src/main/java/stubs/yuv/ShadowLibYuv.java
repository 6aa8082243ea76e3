/*
 * Each NV21 frame is handled as three planes: the full-size Y plane with one byte per sample, then
 * the V and U bytes, which alternate after it at half width and half height and are read with a
 * step of 2 from offsets 0 and 1. Any rotation, negative ones included, is reduced to a count of
 * quarter turns. Null, empty or too-short buffers return without writing anything to dst.
 */
package stubs.yuv;

import com.bralefen.jni.LibYuv;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the YUV library (the native of com.bralefen.jni.LibYuv): turns an NV21 frame
 * clockwise by the rotation given, mirrors it left to right when asked, and scales it into the
 * destination size, sampling the nearest pixel (filter 0) or the four around it (filter 1), on the
 * Y plane and on the interleaved VU plane alike.
 */
@Implements(LibYuv.class)
public class ShadowLibYuv {

    @Implementation
    protected static void turnAndRotation(byte[] src, int srcWidth, int srcHeight, byte[] dst,
                                          int dstWidth, int dstHeight, int rotation, int mirror, int filter) {
        if (src == null || dst == null || srcWidth <= 0 || srcHeight <= 0 || dstWidth <= 0 || dstHeight <= 0
                || src.length < srcWidth * srcHeight * 3 / 2 || dst.length < dstWidth * dstHeight * 3 / 2) {
            return;
        }
        int turn = (rotation % 360 + 360) % 360 / 90;
        plane(src, 0, srcWidth, srcWidth, srcHeight, 1, dst, 0, dstWidth, dstWidth, dstHeight, turn, mirror, filter);
        for (int c = 0; c < 2; c++) {
            plane(src, srcWidth * srcHeight + c, srcWidth, srcWidth / 2, srcHeight / 2, 2,
                    dst, dstWidth * dstHeight + c, dstWidth, dstWidth / 2, dstHeight / 2, turn, mirror, filter);
        }
    }

    /** One plane of w x h samples, step bytes apart in rows of stride bytes, into another. */
    private static void plane(byte[] src, int srcOff, int srcStride, int w, int h, int step, byte[] dst,
                              int dstOff, int dstStride, int dw, int dh, int turn, int mirror, int filter) {
        boolean sideways = (turn & 1) == 1;
        int tw = sideways ? h : w;
        int th = sideways ? w : h;
        for (int y = 0; y < dh; y++) {
            for (int x = 0; x < dw; x++) {
                // the point in the turned frame, then where it stands in the source
                float tx = clamp((x + 0.5f) * tw / dw - 0.5f, tw - 1);
                float ty = clamp((y + 0.5f) * th / dh - 0.5f, th - 1);
                if (mirror == 1) {
                    tx = tw - 1 - tx;
                }
                float sx;
                float sy;
                switch (turn) {
                    case 1:
                        sx = ty;
                        sy = h - 1 - tx;
                        break;
                    case 2:
                        sx = w - 1 - tx;
                        sy = h - 1 - ty;
                        break;
                    case 3:
                        sx = w - 1 - ty;
                        sy = tx;
                        break;
                    default:
                        sx = tx;
                        sy = ty;
                        break;
                }
                dst[dstOff + y * dstStride + x * step] = (byte) sample(src, srcOff, srcStride, step, w, h, sx, sy, filter);
            }
        }
    }

    private static int sample(byte[] p, int off, int stride, int step, int w, int h, float x, float y, int filter) {
        if (filter == 0) {
            return p[off + Math.round(y) * stride + Math.round(x) * step] & 0xff;
        }
        int x0 = (int) x;
        int y0 = (int) y;
        int x1 = Math.min(x0 + 1, w - 1);
        int y1 = Math.min(y0 + 1, h - 1);
        float fx = x - x0;
        float fy = y - y0;
        float top = (p[off + y0 * stride + x0 * step] & 0xff) * (1 - fx) + (p[off + y0 * stride + x1 * step] & 0xff) * fx;
        float bottom = (p[off + y1 * stride + x0 * step] & 0xff) * (1 - fx) + (p[off + y1 * stride + x1 * step] & 0xff) * fx;
        return Math.round(top * (1 - fy) + bottom * fy);
    }

    private static float clamp(float v, int max) {
        return v < 0 ? 0 : Math.min(v, max);
    }
}
