package com.zego.zegoavkit2;

/**
 * Stand-in for the auxiliary audio the app mixes in, of the RTC engine library (not served).
 */
public class AuxData {
    public byte[] dataBuf;
    public int sampleRate;
    public int channelCount;
}
