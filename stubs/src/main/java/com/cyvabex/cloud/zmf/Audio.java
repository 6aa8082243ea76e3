package com.cyvabex.cloud.zmf;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the audio device layer of the RTC client library (not served): one input and
 * one output device; keeps which are started, with their sample rate and channels. No sound is
 * captured or played.
 */
class Audio {
    private static final String[] INPUTS = {ZmfAudio.INPUT_VOICE_COMMUNICATION};
    private static final String[] OUTPUTS = {ZmfAudio.OUTPUT_VOICE_CALL};
    final Map<String, int[]> inputs = new LinkedHashMap<>();
    final Map<String, int[]> outputs = new LinkedHashMap<>();

    static Audio create(Context context) {
        return context == null ? null : new Audio();
    }

    int inputGetAudioSource(String inputId) {
        return 7;
    }

    int outputGetStreamType(String outputId) {
        return 0;
    }

    int inputGetCount() {
        return INPUTS.length;
    }

    int outputGetCount() {
        return OUTPUTS.length;
    }

    int inputGetName(int index, String[] name) {
        return name(INPUTS, index, name);
    }

    int outputGetName(int index, String[] name) {
        return name(OUTPUTS, index, name);
    }

    private static int name(String[] devices, int index, String[] name) {
        if (index < 0 || index >= devices.length || name == null || name.length < 1) {
            return -1;
        }
        name[0] = devices[index];
        return 0;
    }

    synchronized int inputStart(String inputId, int samplerate, int channels, int inputFlags, int echoMode) {
        inputs.put(inputId, new int[]{samplerate, channels});
        return 0;
    }

    synchronized int inputStop(String inputId) {
        return inputs.remove(inputId) == null ? -1 : 0;
    }

    synchronized int inputStopAll() {
        inputs.clear();
        return 0;
    }

    synchronized int outputStart(String outputId, int samplerate, int channels) {
        outputs.put(outputId, new int[]{samplerate, channels});
        return 0;
    }

    synchronized int outputStop(String outputId) {
        return outputs.remove(outputId) == null ? -1 : 0;
    }

    synchronized int outputStopAll() {
        outputs.clear();
        return 0;
    }
}
