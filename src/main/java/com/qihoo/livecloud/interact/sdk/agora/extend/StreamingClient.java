/*
 * An abstract sink that subclasses implement. Only sendLocalPCMData returns a value, so it alone
 * can change what the engine sends. The other callbacks only observe frames.
 */
package com.qihoo.livecloud.interact.sdk.agora.extend;

/**
 * Receives the raw media of the engine from AudioVideoPreProcessing: local video frames, the
 * local microphone PCM (which it may change and hand back) and the mixed PCM that is played.
 */
public abstract class StreamingClient {

    public abstract void startStreaming();

    public abstract void stopStreaming();

    public abstract void sendYUVData(byte[] data, int width, int height);

    /** Returns the PCM the engine sends on, the given data or a changed copy. */
    public abstract byte[] sendLocalPCMData(byte[] data, int len, int bytesPerSample, int channel, int samplerate);

    /**
     * Returns nothing, so the mixed PCM that is played cannot be changed here.
     */
    public abstract void sendMixedPCMData(byte[] data, int len, int bytesPerSample, int channel, int samplerate);
}
