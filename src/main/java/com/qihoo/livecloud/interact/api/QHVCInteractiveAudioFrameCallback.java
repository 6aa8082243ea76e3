/*
 * Callback interface handed an audio frame buffer with its length, samplesH and channel count.
 */
package com.qihoo.livecloud.interact.api;

public interface QHVCInteractiveAudioFrameCallback {

    void onAudioFrame(byte[] audioFrame, int length, int samplesH, int channels);

}
