package com.zego.zegoavkit2.callback;

/**
 * Stand-in for a callback of the RTC engine library (not served).
 */
public interface ZegoAudioRecordCallback2 {
    void onAudioRecordCallback(byte[] data, int sampleRate, int channelCount, int bitDepth, int type);
}
