/*
 * Callback that receives a local audio frame and hands back a byte array.
 */
package com.qihoo.livecloud.interact.api;

public interface QHVCInteractiveLocalAudioCallback {

    byte[] onLocalAudioFrame(byte[] audioFrame, int length, int samplesH, int channels);

}
