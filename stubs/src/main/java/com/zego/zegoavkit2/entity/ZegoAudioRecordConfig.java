package com.zego.zegoavkit2.entity;

/**
 * Stand-in for the audio recording settings of the RTC engine library (not served).
 */
public class ZegoAudioRecordConfig {
    public int mask;
    public int sampleRate;
    public int channels;
}
