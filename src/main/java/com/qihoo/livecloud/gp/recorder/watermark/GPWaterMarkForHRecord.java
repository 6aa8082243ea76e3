package com.qihoo.livecloud.gp.recorder.watermark;

import android.graphics.Bitmap;

/**
 * One watermark of the hardware path: its image and its top-left position in the frame.
 */
public class GPWaterMarkForHRecord {
    private Bitmap image;
    private final int x;
    private final int y;

    public GPWaterMarkForHRecord(Bitmap image, int x, int y) {
        this.image = image;
        this.x = x;
        this.y = y;
    }

    public Bitmap getImage() {
        return image;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** Recycles the image; the watermark draws nothing afterwards. */
    public void clear() {
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
        image = null;
    }
}
