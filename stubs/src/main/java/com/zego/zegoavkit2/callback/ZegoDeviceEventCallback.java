package com.zego.zegoavkit2.callback;

/**
 * Stand-in for a callback of the RTC engine library (not served).
 */
public interface ZegoDeviceEventCallback {
    void onDeviceError(String deviceName, int errorCode);
}
