/*
 * A value holder for mixed-stream settings. The push address and canvas size are fixed when it is
 * built. The encoding settings start at defaults: 800 kbps video, 15 fps, a key frame every 2 s,
 * 48000 Hz, 48 kbps, one channel and a black background. Setters may change them before the config
 * is handed on. No setter is shown for audioFormat, so it keeps its initial 1. Nothing here checks
 * ranges or null.
 */
package com.qihoo.livecloud.interact.api;

/**
 * The mixed stream of a room: where it is pushed, its canvas, and how its video and audio are
 * encoded. The layout of the users on the canvas is given apart, as QHVCInteractiveMixStreamRegion.
 */
public class QHVCInteractiveMixStreamConfig {
    /**
     * Kept exactly as given; a null address is stored and printed by toString as "null".
     */
    private String mixStreamAddr;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Default 800 kbps, used unless setVideoBitrate is called.
     */
    private int videoBitrate = 800;
    private int videoFps = 15;
    /**
     * Default 2 s; at the default 15 fps that is one key frame every 30 frames.
     */
    private int iframeInterval = 2;
    private int audioSampleRate = 48000;
    private int audioBitrate = 48;
    private int audioNumsChannel = 1;
    /**
     * Only read through getAudioFormat; no setter is shown for it.
     */
    private int audioFormat = 1;
    /**
     * Default black, in the "#RRGGBB" form that getBackgroundColor documents.
     */
    private String backgroundColor = "#000000";

    /**
     * Width and height are stored unchecked, so zero or negative sizes pass through.
     */
    public QHVCInteractiveMixStreamConfig(String mixStreamAddr, int canvasWidth, int canvasHeight) {
        this.mixStreamAddr = mixStreamAddr;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    public String getMixStreamAddr() {
        return mixStreamAddr;
    }

    public int getCanvasWidth() {
        return canvasWidth;
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }

    /** In kbps. */
    public int getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public int getVideoFps() {
        return videoFps;
    }

    public void setVideoFps(int videoFps) {
        this.videoFps = videoFps;
    }

    /** Seconds between key frames. */
    public int getIframeInterval() {
        return iframeInterval;
    }

    public void setIframeInterval(int iframeInterval) {
        this.iframeInterval = iframeInterval;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    /** In kbps. */
    public int getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public int getAudioNumsChannel() {
        return audioNumsChannel;
    }

    public void setAudioNumsChannel(int audioNumsChannel) {
        this.audioNumsChannel = audioNumsChannel;
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    /** "#RRGGBB". */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public String toString() {
        // The canvas is printed as one "WxH" token; a 1280 by 720 canvas gives "canvas=1280x720".
        return "QHVCInteractiveMixStreamConfig{mixStreamAddr=" + mixStreamAddr + ", canvas=" + canvasWidth + "x" + canvasHeight
                + ", videoBitrate=" + videoBitrate + ", videoFps=" + videoFps + ", iframeInterval=" + iframeInterval
                + ", audioSampleRate=" + audioSampleRate + ", audioBitrate=" + audioBitrate + ", audioNumsChannel="
                + audioNumsChannel + ", audioFormat=" + audioFormat + ", backgroundColor=" + backgroundColor + "}";
    }
}
