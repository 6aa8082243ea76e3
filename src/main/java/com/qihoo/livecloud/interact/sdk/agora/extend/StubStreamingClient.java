/*
 * Streaming client whose start, stop and YUV calls only log, while PCM audio is handed to optional
 * callbacks. Local audio can be replaced by what its callback returns. Mixed audio is only
 * observed. Bits per sample are derived as bytes times eight.
 */
package com.qihoo.livecloud.interact.sdk.agora.extend;

import com.qihoo.livecloud.interact.api.QHVCInteractiveAudioFrameCallback;
import com.qihoo.livecloud.interact.api.QHVCInteractiveLocalAudioCallback;
import com.qihoo.livecloud.tools.Logger;

public class StubStreamingClient extends StreamingClient {
    private QHVCInteractiveAudioFrameCallback mAudioFrameCallback;
    private QHVCInteractiveLocalAudioCallback mLocalAudioCallback;

    @Override
    public void startStreaming() {
        if (Logger.LOG_ENABLE) {
            Logger.d("LiveCloudInteract", "LiveCloudInteract, startStreaming...");
        }
    }

    @Override
    public void stopStreaming() {
        if (Logger.LOG_ENABLE) {
            Logger.d("LiveCloudInteract", "LiveCloudInteract, stopStreaming...");
        }
    }

    @Override
    public void sendYUVData(byte[] data, int width, int height) {
        if (Logger.LOG_ENABLE) {
            Logger.d("LiveCloudInteract", "LiveCloudInteract, sendYUVData...");
        }
    }

    @Override
    public byte[] sendLocalPCMData(byte[] data, int len, int bytesPerSample, int channel, int samplerate) {
        if (mLocalAudioCallback != null) {
            // The callback's return value replaces the local PCM, so returning another array
            // changes the audio passed on. For 2 bytes per sample the callback receives 16 bits.
            return mLocalAudioCallback.onLocalAudioFrame(data, samplerate, channel, bytesPerSample * 8);
        }
        // Without a callback the same array comes back unchanged.
        return data;
    }

    @Override
    public void sendMixedPCMData(byte[] data, int len, int bytesPerSample, int channel, int samplerate) {
        if (mAudioFrameCallback != null) {
            // The return type is void, so mixed audio can be observed here but not altered.
            mAudioFrameCallback.onAudioFrame(data, samplerate, channel, bytesPerSample * 8);
        }
    }


    public void setAudioFrameCallback(QHVCInteractiveAudioFrameCallback callback) {
        mAudioFrameCallback = callback;
    }

    public void setLocalAudioCallback(QHVCInteractiveLocalAudioCallback callback) {
        mLocalAudioCallback = callback;
    }
}
