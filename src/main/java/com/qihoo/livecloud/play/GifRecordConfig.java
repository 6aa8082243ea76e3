/*
 * Extends RecordConfig with two int settings, sampleInterval and outputFps, both 0 until set.
 */
package com.qihoo.livecloud.play;

public class GifRecordConfig extends RecordConfig {
    int sampleInterval;

    int outputFps;


    public int getSampleInterval() {
        return sampleInterval;
    }

    public void setSampleInterval(int sampleInterval) {
        this.sampleInterval = sampleInterval;
    }

    public int getOutputFps() {
        return outputFps;
    }

    public void setOutputFps(int outputFps) {
        this.outputFps = outputFps;
    }

    /**
     * Appends the parent's string after these two fields, so log lines such as the one in
     * initRecorder show the full configuration.
     */
    @Override
    public String toString() {
        return "GifRecordConfig{" +
                "sampleInterval=" + sampleInterval +
                ", outputFps=" + outputFps +
                "} " + super.toString();
    }
}
