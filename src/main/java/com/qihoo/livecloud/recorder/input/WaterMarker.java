/*
 * Blends an ARGB bitmap watermark into NV21 frames. enableWaterMark rotates the bitmap to the
 * rotation stored by setMediaSetting and maps the requested x,y into frame coordinates. It then
 * checks the fit and converts the bitmap once into NV21 planes plus an alpha plane. addWaterMark
 * alpha-blends those planes into each frame in place. All state is static, so every instance
 * shares one watermark, and setMediaSetting must run before enableWaterMark for rotation and
 * bounds to match the frame.
 */
package com.qihoo.livecloud.recorder.input;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.qihoo.livecloud.recorder.setting.MediaSettings;
import com.qihoo.livecloud.tools.Logger;

public class WaterMarker {

    private static final String TAG = "WaterMark";
    /**
     * _nv21Array holds w*h luma bytes followed by w*h/2 interleaved V and U bytes; _alphaArray
     * holds one alpha byte per watermark pixel.
     */
    static byte[] _nv21Array, _alphaArray;
    /**
     * Position and size of the watermark in frame coordinates after rotation, not in the caller's
     * coordinates.
     */
    static int _x = 0, _y = 0, _w = 0, _h = 0;
    static float _alpha = 0;
    static boolean _doWatermark = false;
    static int _rotate = 90;
    static int _bgw = 1280, _bgh = 720;

    @Deprecated
    public void setMediaSetting(MediaSettings mediaSettings) {
        _rotate = mediaSettings.getRotate();
        _bgw = mediaSettings.getSourceWidth();
        _bgh = mediaSettings.getSourceHeight();
    }

    @Deprecated
    public void enableWaterMark(boolean isEnable, Bitmap wmbitmap, int x, int y, float mAlpha) {
        // Cleared first, so any early return below, including the out-of-memory ones, leaves the
        // watermark disabled even if an earlier call enabled it.
        _doWatermark = false;
        if (!isEnable) {
            _doWatermark = false;
            return;
        }

        // Requires a non-null bitmap with an alpha channel whenever isEnable is true; opaque
        // bitmaps are rejected.
        if (!wmbitmap.hasAlpha()) {
            _doWatermark = false;
            return;
        }

        // NV21 conversion needs even width and height
        if (wmbitmap.getWidth() % 2 != 0 || wmbitmap.getHeight() % 2 != 0) {
            _doWatermark = false;
            return;
        }
        Bitmap wmbitmap01;

        switch (_rotate) {
            case 0:
                try {
                    // Copies the bitmap because getNV21fromBitmap recycles what it is given, which
                    // would otherwise destroy the caller's bitmap.
                    wmbitmap01 = wmbitmap.copy(Bitmap.Config.ARGB_8888, false);
                } catch (OutOfMemoryError e) {
                    return;
                }
                if (wmbitmap01 == null) {
                    return;
                }
                _w = wmbitmap01.getWidth();
                _h = wmbitmap01.getHeight();
                _x = x;
                _y = y;
                // The >= tests reject a watermark that touches the right or bottom edge: with _bgw
                // 1280, _x 1180 and _w 100, 1280 >= 1280 fails the check.
                if (_x + _w >= _bgw || _y + _h >= _bgh || _x < 0 || _y < 0) {
                    _doWatermark = false;
                    if (Logger.LOG_ENABLE) {
                        Logger.e(TAG, "enableWaterMark _x:" + _x + "_w:" + _w + "_y:" + _y + "_h:" + _h + "_bgw:" + _bgw + "_bgh:" + _bgh);
                    }
                    return;
                }
                break;
            case 90:
                Matrix matrixP = new Matrix();
                // Turns the bitmap by 270 degrees, which swaps its width and height: a 200x100
                // bitmap becomes 100x200.
                matrixP.setRotate(90 + 180.f, wmbitmap.getWidth() / 2f, wmbitmap.getHeight() / 2f);
                try {
                    wmbitmap01 = Bitmap.createBitmap(wmbitmap, 0, 0, wmbitmap.getWidth(), wmbitmap.getHeight(), matrixP, true);
                } catch (OutOfMemoryError e) {
                    return;
                }
                _w = wmbitmap01.getWidth();
                _h = wmbitmap01.getHeight();
                // The caller's y becomes the frame column and x is measured up from the bottom:
                // with _bgh 720, x 20 and _h 200, _y is 720 - 20 - 200 = 500.
                _x = y;
                _y = _bgh - x - _h;
                if (_x + _w >= _bgw || _y + _h >= _bgh || _x < 0 || _y < 0) {
                    _doWatermark = false;
                    if (Logger.LOG_ENABLE) {
                        Logger.e(TAG, "enableWaterMark _x:" + _x + "_w:" + _w + "_y:" + _y + "_h:" + _h + "_bgw:" + _bgw + "_bgh:" + _bgh);
                    }
                    return;
                }
                break;
            case 180:
                Matrix matrixR = new Matrix();
                matrixR.setRotate(180, wmbitmap.getWidth() / 2f, wmbitmap.getHeight() / 2f);
                try {
                    wmbitmap01 = Bitmap.createBitmap(wmbitmap, 0, 0, wmbitmap.getWidth(), wmbitmap.getHeight(), matrixR, true);
                } catch (OutOfMemoryError e) {
                    return;
                }
                _w = wmbitmap01.getWidth();
                _h = wmbitmap01.getHeight();
                _x = _bgw - x - _w;
                _y = _bgh - y - _h;
                if (_x + _w >= _bgw || _y + _h >= _bgh || _x < 0 || _y < 0) {
                    _doWatermark = false;
                    if (Logger.LOG_ENABLE) {
                        Logger.e(TAG, "enableWaterMark _x:" + _x + "_w:" + _w + "_y:" + _y + "_h:" + _h + "_bgw:" + _bgw + "_bgh:" + _bgh);
                    }
                    return;
                }
                break;
            case 270:
                Matrix matrixL = new Matrix();
                matrixL.setRotate(90, wmbitmap.getWidth() / 2f, wmbitmap.getHeight() / 2f);
                try {
                    wmbitmap01 = Bitmap.createBitmap(wmbitmap, 0, 0, wmbitmap.getWidth(), wmbitmap.getHeight(), matrixL, true);
                } catch (OutOfMemoryError e) {
                    return;
                }
                _w = wmbitmap01.getWidth();
                _h = wmbitmap01.getHeight();
                // In this branch _x is taken from y and _y from x, matching the swapped axes of a
                // 270 degree frame.
                _x = _bgw - y - _w;
                _y = x;
                if (_x + _w >= _bgw || _y + _h >= _bgh || _x < 0 || _y < 0) {
                    _doWatermark = false;
                    if (Logger.LOG_ENABLE) {
                        Logger.e(TAG, "enableWaterMark _x:" + _x + "_w:" + _w + "_y:" + _y + "_h:" + _h + "_bgw:" + _bgw + "_bgh:" + _bgh);
                    }
                    return;
                }
                break;
            default:
                _doWatermark = false;
                return;
        }

        _doWatermark = true;
        _alpha = mAlpha;
        getNV21fromBitmap(_w, _h, wmbitmap01);
    }

    /**
     * bgYV21 must be an NV21 frame of at least bgw*bgh*3/2 bytes; the position was checked only
     * against _bgw and _bgh from setMediaSetting, so bgw and bgh must equal those.
     */
    @Deprecated
    public static void addWaterMark(byte[] bgYV21, int bgw, int bgh) {
        if (!_doWatermark) {
            return;
        }

        int fg_x = _x;
        int fg_y = _y;
        int fg_w = _w;
        int fg_h = _h;
        byte[] fgYV21 = _nv21Array;
        byte[] fgA = _alphaArray;

        // Offset of the watermark's top-left luma byte: with bgw 1280, _x 100 and _y 50 it is
        // 50*1280 + 100 = 64100.
        int bg_ystart = fg_y * bgw + fg_x;
        int fg_uvstart = fg_w * fg_h;
        // The chroma rows start at _y/2 beneath the luma plane, with one interleaved VU row per
        // two luma rows, and _x is rounded down to an even column so writes start on a V byte.
        int bg_uvstart = bgw * bgh + (fg_y / 2) * bgw + (fg_x & ~1);
        int index = 0;

        for (int item_y = 0; item_y < fg_h; item_y++) {
            for (int item_x = 0; item_x < fg_w; item_x++) {
                // Blends luma above the black level of 16 with weights alpha/256 and (255 -
                // alpha)/256, then restores the offset: opaque white, fg 235, gives (255*219 >> 8)
                // + 0 + 16 = 234.
                int fg_ymm = (fgYV21[index] & 0xff) - 16;
                int a_ymm = (fgA[index] & 0xff);
                int bg_ymm = (bgYV21[item_y * bgw + item_x + bg_ystart] & 0xff) - 16;
                int a_bg_ymm = 255 - (fgA[index] & 0xff);
                int y_ymm = (a_ymm * fg_ymm >> 8) + (bg_ymm * a_bg_ymm >> 8) + 16;
                bgYV21[item_y * bgw + item_x + bg_ystart] = (byte) ((y_ymm < 0) ? 0 : (y_ymm > 0xff) ? 0xff : y_ymm);
                index++;
            }
        }

        index = 0;
        int index_a = 0;
        for (int item_y = 0; item_y < fg_h / 2; item_y++) {
            for (int item_x = 0; item_x < fg_w; item_x++) {
                int fg_uvmm = fgYV21[fg_uvstart + index] & 0xff;
                // index + index_a points at the alpha of luma row 2*item_y, column item_x: at
                // item_y 1, item_x 3, index is fg_w + 3 and index_a is fg_w, giving row 2, column
                // 3.
                int a_uvmm = fgA[index + index_a] & 0xff;
                int bg_vumm = bgYV21[item_y * bgw + item_x + bg_uvstart] & 0xff;
                int a_bg_vumm = 255 - a_uvmm;
                int vu_ymm = (a_uvmm * fg_uvmm + bg_vumm * a_bg_vumm) >>> 8;
                bgYV21[item_y * bgw + item_x + bg_uvstart] = (byte) ((vu_ymm < 0) ? 0 : (vu_ymm > 0xff) ? 0xff : vu_ymm);
                index++;
            }
            index_a += fg_w;
        }

    }

    /**
     * Reads the pixels and allocates new planes of w*h*3/2 and w*h bytes, 30000 and 20000 for a
     * 200x100 bitmap. It converts into them and recycles bmap, which cannot be used afterwards.
     */
    @Deprecated
    void getNV21fromBitmap(int bitmap_width, int bitmap_height, Bitmap bmap) {
        int[] pix = new int[bitmap_width * bitmap_height];
        bmap.getPixels(pix, 0, bitmap_width, 0, 0, bitmap_width, bitmap_height);

        _nv21Array = new byte[bitmap_width * bitmap_height * 3 / 2];
        _alphaArray = new byte[bitmap_width * bitmap_height];

        transformARGB2NV21(_nv21Array, _alphaArray, pix, bitmap_width, bitmap_height);
        bmap.recycle();
    }

    /**
     * Converts packed ARGB to NV21 with integer BT.601 studio-range formulas, keeping
     * full-resolution alpha, and writes V then U for the top-left pixel of each 2x2 block. index %
     * 2 matches i % 2 only when width is even, as enableWaterMark ensures for its bitmaps.
     */
    static public void transformARGB2NV21(byte[] nv21, byte[] alpha, int[] argb, int width, int height) {
        final int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;

        int a, R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                a = (argb[index] >> 24) & 0xff;
                R = (argb[index] >> 16) & 0xff;
                G = (argb[index] >> 8) & 0xff;
                B = argb[index] & 0xff;

                // White, R=G=B=255, gives Y = ((56100 + 128) >>> 8) + 16 = 235, and U and V both
                // 128 since their coefficients sum to zero.
                Y = ((66 * R + 129 * G + 25 * B + 128) >>> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                nv21[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                if (j % 2 == 0 && index % 2 == 0) {
                    nv21[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                    nv21[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                }
                alpha[j * width + i] = (byte) a;
                index++;
            }
        }
    }
}
