package com.zego.zegoavkit2.entity;

/**
 * Stand-in for the audio pre-processing settings of the RTC engine library (not served).
 */
public class ZegoExtPrepSet {
    public boolean encode;
    public int sampleRate;
    public int channel;
    public int samples;
}
