package com.zego.zegoavkit2.callback;

import com.zego.zegoavkit2.entity.ZegoAudioFrame;

/**
 * Stand-in for a callback of the RTC engine library (not served).
 */
public interface IZegoAudioPostpCallback {
    ZegoAudioFrame onAudioPostp(ZegoAudioFrame inFrame, String streamId);
}
