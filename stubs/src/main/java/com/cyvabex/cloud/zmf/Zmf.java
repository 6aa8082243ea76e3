package com.cyvabex.cloud.zmf;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the media framework core of the RTC client library (not served): initialised
 * state, the codec classes registered, and the audio the device layer hands in (counted).
 */
public class Zmf {
    private static int sInit;
    static final Set<String> codecs = new HashSet<>();
    public static volatile int audioInputFrames;
    public static volatile int audioOutputFrames;

    public static synchronized int initialize(Context context) {
        if (context == null) {
            return -1;
        }
        sInit++;
        return 0;
    }

    public static synchronized int terminate() {
        if (sInit > 0) {
            sInit--;
        }
        return 0;
    }

    public static boolean codecHasClass(String codecClass) {
        return codecs.contains(codecClass);
    }

    static void register(String[] classes) {
        codecs.addAll(Arrays.asList(classes));
    }

    public static void onAudioInput(String inputId, int samplerate, int channels, ByteBuffer buffer, int bytesPerSample,
                                    int time, int isSpeaking) {
        audioInputFrames++;
    }

    public static void onAudioOutput(String outputId, int samplerate, int channels, ByteBuffer buffer) {
        audioOutputFrames++;
    }

    public static void onAudioInputDidStop(String inputId) {
    }

    public static void onAudioOutputDidStop(String outputId) {
    }

    /** level: 3 error, 2 warn, 1 info, 0 debug */
    public static void zmfLog(int level, String message) {
        Log.println(level >= 3 ? Log.ERROR : level == 2 ? Log.WARN : level == 1 ? Log.INFO : Log.DEBUG, "Zmf", message);
    }
}
