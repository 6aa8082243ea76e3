package com.zego.zegoavkit2.callback;

import java.nio.ByteBuffer;

/**
 * Stand-in for a callback of the RTC engine library (not served).
 */
public interface ZegoMediaSideCallback {
    void onRecvMediaSideInfo(ByteBuffer inData, int inDataLen);
}
