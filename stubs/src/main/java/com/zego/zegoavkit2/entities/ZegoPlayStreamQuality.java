package com.zego.zegoavkit2.entities;

/**
 * Stand-in for the play quality report of the RTC engine library (not served).
 */
public class ZegoPlayStreamQuality {
    public int quality;
    public double vkbps;
    public double vnetFps;
    public double audioBytes;
}
