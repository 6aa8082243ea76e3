/*
 * A mutable rectangle in canvas pixels, with public fields so the native side can read them.
 */
package com.qihoo.videocloud.model;

/**
 * Where one input stream stands on the output canvas of TranscodeMultiStream.startRemux: its
 * top-left corner and size in canvas pixels. The list passed there holds one per input, in input
 * order; the native side reads the fields.
 */
public class RemuxLayoutParam {
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * For a 640x360 canvas split into two halves, the right input is (320, 0, 320, 360).
     */
    public RemuxLayoutParam(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
