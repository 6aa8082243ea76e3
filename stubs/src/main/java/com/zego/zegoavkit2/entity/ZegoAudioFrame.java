package com.zego.zegoavkit2.entity;

import java.nio.ByteBuffer;

/**
 * Stand-in for an audio frame of the RTC engine library (not served).
 */
public class ZegoAudioFrame {
    public int frameType;
    public int samples;
    public int bytesPerSample;
    public int channels;
    public int sampleRate;
    public double timeStamp;
    public int configLen;
    public int bufLen;
    public ByteBuffer buffer;
}
