/*
 * A value holder for one user's place in the mix. The user, rectangle and layer are fixed when it
 * is built. Alpha starts fully opaque at 1.0, and renderMode starts at the int default 0 until a
 * setter changes either. No bounds are checked.
 */
package com.qihoo.livecloud.interact.api;

/**
 * Where one user's video stands in the mixed stream: a rectangle on the canvas, its layer
 * (zOrder), its opacity (0 to 1) and how the video fills the rectangle (a RenderMode).
 */
public class QHVCInteractiveMixStreamRegion {
    private String userID;
    private int x;
    private int y;
    private int width;
    private int height;
    private int zOrder;
    /**
     * Starts at 1.0, so a region is opaque unless setAlpha is called.
     */
    private double alpha = 1.0;
    /**
     * Left at 0 by the constructor; only setRenderMode changes it.
     */
    private int renderMode;

    public QHVCInteractiveMixStreamRegion(String userID, int x, int y, int width, int height, int zOrder) {
        this.userID = userID;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.zOrder = zOrder;
    }

    public String getUserID() {
        return userID;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getzOrder() {
        return zOrder;
    }

    public double getAlpha() {
        return alpha;
    }

    /**
     * Not clamped: a value outside 0 to 1 is stored as given.
     */
    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }

    public int getRenderMode() {
        return renderMode;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Override
    public String toString() {
        // Lists every field in order, with alpha printed as a double, e.g. "alpha=1.0".
        return "QHVCInteractiveMixStreamRegion{userID=" + userID + ", x=" + x + ", y=" + y + ", width=" + width
                + ", height=" + height + ", zOrder=" + zOrder + ", alpha=" + alpha + ", renderMode=" + renderMode + "}";
    }
}
