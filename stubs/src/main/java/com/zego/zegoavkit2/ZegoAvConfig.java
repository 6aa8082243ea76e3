package com.zego.zegoavkit2;

/**
 * Stand-in for the video config of the RTC engine library (not served): capture and encode size,
 * frame rate and bitrate, starting from a preset level.
 */
public class ZegoAvConfig {
    public enum Level {
        Low, Generic, High
    }

    private int captureWidth;
    private int captureHeight;
    private int encodeWidth;
    private int encodeHeight;
    private int fps = 15;
    private int bitrate;

    public ZegoAvConfig(Level level) {
        int height = level == Level.High ? 540 : level == Level.Generic ? 480 : 320;
        int width = height * 16 / 9;
        setVideoCaptureResolution(width, height);
        setVideoEncodeResolution(width, height);
        bitrate = level == Level.High ? 1000000 : level == Level.Generic ? 600000 : 300000;
    }

    public void setVideoCaptureResolution(int width, int height) {
        captureWidth = width;
        captureHeight = height;
    }

    public void setVideoEncodeResolution(int width, int height) {
        encodeWidth = width;
        encodeHeight = height;
    }

    public void setVideoFPS(int fps) {
        this.fps = fps;
    }

    public void setVideoBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getVideoCaptureResolutionWidth() {
        return captureWidth;
    }

    public int getVideoCaptureResolutionHeight() {
        return captureHeight;
    }

    public int getVideoEncodeResolutionWidth() {
        return encodeWidth;
    }

    public int getVideoEncodeResolutionHeight() {
        return encodeHeight;
    }

    public int getVideoFPS() {
        return fps;
    }

    public int getVideoBitrate() {
        return bitrate;
    }
}
