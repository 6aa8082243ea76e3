/*
 * Holds one watermark image with its x/y position and a video width and height. Values are set
 * through the constructor or the setters and read back through the getters, with no checks or
 * calculations. The default constructor leaves the bitmap null and every number at zero.
 */
package com.qihoo.livecloud.hc;

import android.graphics.Bitmap;

public class HCWaterMarkBitmap
{
    private Bitmap bitmap;
    private int x;
    private int y;
    private int video_width;
    private int video_height;

    public HCWaterMarkBitmap()
    {
        bitmap = null;
        x = 0;
        y = 0;
        video_width = 0;
        video_height = 0;
    }

    /**
     * Argument order: the video width and height come before the x and y position.
     */
    public HCWaterMarkBitmap(int width, int height, int x, int y, Bitmap bitmap)
    {
        this.video_width = width;
        this.video_height = height;
        this.x = x;
        this.y = y;
        this.bitmap = bitmap;
    }

    public void setBitmap(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    /**
     * Returns the stored Bitmap object itself, or null if none was set.
     */
    public Bitmap getBitamp()
    {
        return bitmap;
    }

    public void setX(int x)
    {
        this.x = x;
    }

    public int getX()
    {
        return x;
    }

    public void setY(int y)
    {
        this.y = y;
    }

    public int getY()
    {
        return y;
    }

    public void setVideoWidth(int width)
    {
        this.video_width = width;
    }

    public int getVideoWidth()
    {
        return video_width;
    }

    public void setVideoHeight(int height)
    {
        this.video_height = height;
    }

    public int getVideoHeight()
    {
        return video_height;
    }

}
