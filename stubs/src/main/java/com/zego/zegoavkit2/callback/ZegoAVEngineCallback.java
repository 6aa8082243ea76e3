package com.zego.zegoavkit2.callback;

/**
 * Stand-in for a callback of the RTC engine library (not served).
 */
public interface ZegoAVEngineCallback {
    void onAVEngineStart();
    void onAVEngineStop();
}
