/*
 * Plain holder of sample rate, channel count and bits per sample. There are no setters, so each
 * value stays 0 until the native fill writes it.
 */
package com.qihoo.livecloud.play;

/**
 * The audio format of the stream a player is playing. JPlayer.getAudioInfo fills the fields from
 * the native side; the player reads them for the PCM listener and the recorder.
 */
public class AudioInfo {
    private int sampleRate;
    private int channel;
    private int bitsPerSample;

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannel() {
        return channel;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }
}
