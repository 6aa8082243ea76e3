package com.zego.zegoavkit2.callback;

import java.util.HashMap;

/**
 * Stand-in for a callback of the RTC engine library (not served).
 */
public interface ZegoLiveEventCallback {
    void onLiveEvent(int event, HashMap<String, String> info);
}
