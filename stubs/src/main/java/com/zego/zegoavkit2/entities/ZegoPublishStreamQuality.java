package com.zego.zegoavkit2.entities;

/**
 * Stand-in for the publish quality report of the RTC engine library (not served).
 */
public class ZegoPublishStreamQuality {
    public int quality;
    public double vkbps;
    public double vnetFps;
    public double akbps;
    public double audioBytes;
}
