/*
 * Wraps a single Audio engine in static calls that check for it first and forward to it.
 * initialize creates the engine after Zmf is up, and terminate stops every stream and drops it.
 * Start and stop calls lock the engine instance while they run. Frames passed to onOutput and
 * onInput go both to Zmf and to the frame listeners. Lifecycle events reach the general Callback
 * set through package-private proxies. Query, control, frame and did-stop calls return early while
 * no engine exists, but the proxies still dispatch.
 */
package com.cyvabex.cloud.zmf;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Static front for the Audio engine: guards every call on initialization, serializes start and
 * stop on the Audio instance, and sends events to registered callback sets.
 */
public final class ZmfAudio {
    public static final int AEC_AUTO = -1;
    public static final int AEC_OFF = 0;
    public static final int AEC_ON = 1;

    public static final int AGC_AUTO = -1;
    public static final int AGC_OFF = 0;
    public static final int AGC_ON = 1;

    /*Android stream types*/
    public static final String OUTPUT_VOICE_CALL = "STREAM_VOICE_CALL";
    public static final String OUTPUT_SYSTEM = "STREAM_SYSTEM";
    public static final String OUTPUT_RING = "STREAM_RING";
    public static final String OUTPUT_MUSIC = "STREAM_MUSIC";
    public static final String OUTPUT_ALARM = "STREAM_ALARM";
    public static final String OUTPUT_NOTIFICATION = "STREAM_NOTIFICATION";
    public static final String OUTPUT_DTMF = "STREAM_DTMF";

    /*Android audio sources*/
    public static final String INPUT_DEFAULT = "DEFAULT";
    public static final String INPUT_MIC = "MIC";
    public static final String INPUT_VOICE_UPLINK = "VOICE_UPLINK";
    public static final String INPUT_VOICE_DOWNLINK = "VOICE_DOWNLINK";
    public static final String INPUT_VOICE_CALL = "VOICE_CALL";
    public static final String INPUT_CAMCORDER = "CAMCORDER";
    public static final String INPUT_VOICE_RECOGNITION = "VOICE_RECOGNITION";
    public static final String INPUT_VOICE_COMMUNICATION = "VOICE_COMMUNICATION";

    /**
     * The one engine instance, where null means not initialized. Every guard in this class reads
     * this field, and terminate sets it back to null, so a call after terminate fails the same way
     * as a call before initialize.
     */
    private static Audio sAudio;

    /**
     * Idempotent; Zmf is initialized only on the first successful call and is terminated in
     * terminate() in matching pairs.
     */
    public static synchronized int initialize(Context context) {
        // A null context fails before Zmf is touched, so there is nothing to undo on this path.
        if (context == null) {
            logError("android context is null");
            return -1;
        }

        // Uses the application context so the engine does not hold an activity.
        if (sAudio == null) {
            // Zmf must be up before the engine is created. If its initialize returns nonzero,
            // sAudio stays null and a later call tries the whole sequence again.
            if (Zmf.initialize(context) != 0) {
                return -1;
            }

            logInfo("initialize Audio");
            sAudio = Audio.create(context.getApplicationContext());
            if (sAudio == null) {
                return -1;
            }
        }
        // A second call with sAudio already set returns 0 at once and ignores the new context, so
        // the first context's application context stays in use.
        return 0;
    }



    /**
     * Stops all streams before dropping the engine. Only general callbacks are cleared; the input
     * and output frame callbacks stay registered.
     */
    public static synchronized int terminate() {
        trace("terminate:");

        if (sAudio != null) {
            logInfo("terminate Audio");
            // Streams are stopped while the reference is still held. Once sAudio is null, the stop
            // wrappers would only log and return -1.
            sAudio.outputStopAll();
            sAudio.inputStopAll();
            sAudio = null;
            // Zmf.terminate runs only when an engine existed, so calling terminate without a prior
            // initialize leaves Zmf alone.
            Zmf.terminate();
        }
        // This runs even when no engine existed, so terminate also works as a way to drop every
        // general listener.
        sCallbacks.clear();
        return 0;
    }

    /**
     * The callback sets are copy-on-write sets that are safe to iterate while changed, and duplicates are ignored.
     */
    public static void addCallback(Callback callback) {
        // Adding the same instance twice keeps one entry, so a single removeCallback removes it
        // completely.
        sCallbacks.add(callback);
    }

    public static void removeCallback(Callback callback) {
        sCallbacks.remove(callback);
    }

    /**
     * Frame listeners are not cleared by terminate, so they keep receiving frames after a later
     * initialize without registering again.
     */
    public static void outputAddCallback(OutputCallback callback) {
        sOutputCallbacks.add(callback);
    }

    public static void outputRemoveCallback(OutputCallback callback) {
        sOutputCallbacks.remove(callback);
    }

    public static void inputAddCallback(InputCallback callback) {
        sInputCallbacks.add(callback);
    }

    public static void inputRemoveCallback(InputCallback callback) {
        sInputCallbacks.remove(callback);
    }

    /**
     * Returns 0 when not initialized, while most other calls return -1 there.
     */
    public static int inputGetAudioSource(String audioInputId)
    {
        trace("inputGetAudioSource:" + audioInputId);
        if (sAudio == null) {
            logError("audio not initialized");
            return 0;
        }

        return sAudio.inputGetAudioSource(audioInputId);
    }

    public static int outputGetStreamType(String audioOutputId)
    {
        trace("outputGetStreamType:" + audioOutputId);
        if (sAudio == null) {
            logError("audio not initialized");
            return 0;
        }

        return sAudio.outputGetStreamType(audioOutputId);
    }

    public static int outputGetCount() {
        trace("outputGetCount:");
        if (sAudio == null) {
            logError("audio not initialized");
            return 0;
        }

        return sAudio.outputGetCount();
    }

    /**
     * The name is returned in szOutputName[0]-style out array supplied by the caller.
     */
    public static int outputGetName(int nIndex, String[] szOutputName) {
        trace("outputGetName:" + nIndex + "," + szOutputName);
        if (sAudio == null) {
            logError("audio not initialized");
            return -1;
        }

        // A missing engine returns -1 here, not the 0 that outputGetCount gives, and szOutputName
        // is left untouched in that case.
        return sAudio.outputGetName(nIndex, szOutputName);
    }

    public static int outputStart(String audioOutputId, int samplerate, int channels) {
        trace("outputStart:" + audioOutputId + "," + samplerate + "," + channels);
        if (sAudio == null) {
            logError("audio not initialized");
            return -1;
        }

        // The id is checked only after the engine check. A null id sent while uninitialized
        // therefore logs the initialization error, not the missing id.
        if (audioOutputId == null) {
            logError("no audio output id");
            return -1;
        }
        // Holding the Audio lock keeps start, stop and stopAll on one device from interleaving.
        synchronized (sAudio) {
            return sAudio.outputStart(audioOutputId, samplerate, channels);
        }
    }

    public static int outputStop(String audioOutputId) {
        trace("outputStop:" + audioOutputId);
        if (sAudio == null) {
            logError("audio not initialized");
            return -1;
        }

        if (audioOutputId == null) {
            logError("no audio output id");
            return -1;
        }
        // This is the same monitor as outputStart, so a stop on this instance cannot run in the
        // middle of a start.
        synchronized (sAudio) {
            return sAudio.outputStop(audioOutputId);
        }
    }

    public static int outputStopAll() {
        trace("outputStopAll:");
        if (sAudio == null) {
            logError("audio not initialized");
            return -1;
        }

        // This takes the same lock as the single-device calls, so stopping all outputs waits for
        // any start in progress.
        synchronized (sAudio) {
            return sAudio.outputStopAll();
        }
    }

    public static int inputGetCount() {
        trace("inputGetCount:");
        if (sAudio == null) {
            logError("audio not initialized");
            return 0;
        }

        return sAudio.inputGetCount();
    }

    public static int inputGetName(int nIndex, String[] szInputName) {
        trace("inputGetName:" + nIndex + "," + szInputName);
        if (sAudio == null) {
            logError("audio not initialized");
            return -1;
        }

        // The failure values match outputGetName: -1 with no engine, and the out array is left
        // unchanged.
        return sAudio.inputGetName(nIndex, szInputName);
    }

    public static int inputStart(String audioInputId, int samplerate, int channels,
            int inputFlags, int echoMode) {
        trace("inputStart:" + audioInputId + "," + samplerate + "," + channels + "," + inputFlags
                + "," + echoMode);
        if (sAudio == null) {
            logError("audio not initialized");
            return -1;
        }

        // Only the id is validated here. samplerate, channels, inputFlags and echoMode reach the
        // engine unchanged, so range checks for them are not done in this class.
        if (audioInputId == null) {
            logError("no audio input id");
            return -1;
        }
        // This shares the engine monitor with inputStop and inputStopAll, so input start and stop
        // on this instance run one at a time.
        synchronized (sAudio) {
            return sAudio.inputStart(audioInputId, samplerate, channels, inputFlags, echoMode);
        }
    }

    public static int inputStop(String audioInputId) {
        trace("inputStop:" + audioInputId);
        if (sAudio == null) {
            logError("audio not initialized");
            return -1;
        }

        if (audioInputId == null) {
            logError("no audio input id");
            return -1;
        }
        synchronized (sAudio) {
            return sAudio.inputStop(audioInputId);
        }
    }

    public static int inputStopAll() {
        trace("inputStopAll:");
        if (sAudio == null) {
            logError("audio not initialized");
            return -1;
        }

        synchronized (sAudio) {
            return sAudio.inputStopAll();
        }
    }

    /**
     * Zmf gets the output frame before the registered listeners.
     */
    public static void onOutput(String audioOutputId, int samplerate, int channels, ByteBuffer buffer) {
        // With no engine, the frame reaches neither Zmf nor the listeners; it is dropped after one
        // log line.
        if (sAudio == null) {
            logError("audio not initialized");
            return;
        }

        Zmf.onAudioOutput(audioOutputId, samplerate, channels, buffer);
        // Listeners receive the same ByteBuffer object Zmf just had, so any change Zmf made to its
        // position or limit is what they see.
        for (OutputCallback cb : sOutputCallbacks) {
            cb.onAudioOutputFrame(audioOutputId, samplerate, channels, buffer);
        }
    }

    /**
     * Listeners see the input frame before Zmf, so changes to buffer position are visible to Zmf.
     */
    public static void onInput(String audioInputId, int samplerate, int channels, ByteBuffer buffer,
            int bytesPerSample, int time, int isSpeaking) {
        if (sAudio == null) {
            logError("audio not initialized");
            return;
        }

        // The copy-on-write set is iterated over a snapshot, so a listener that removes itself
        // during a frame does not disturb this loop and still gets this frame.
        for (InputCallback cb : sInputCallbacks) {
            cb.onAudioInputFrame(audioInputId, samplerate, channels, buffer, bytesPerSample, time,
                    isSpeaking);
        }

        Zmf.onAudioInput(audioInputId, samplerate, channels, buffer, bytesPerSample, time, isSpeaking);
    }

    public static void onInputDidStop(String deviceId) {
        trace("onInputDidStop:" + deviceId);

        if (sAudio == null) {
            logError("audio not initialized");
            return;
        }
        // Only Zmf is told about the stop. Neither callback set hears of it from here, so
        // listeners that care must learn of it another way.
        Zmf.onAudioInputDidStop(deviceId);
    }

    public static void onOutputDidStop(String deviceId) {
        trace("onOutputDidStop:" + deviceId);
        if (sAudio == null) {
            logError("audio not initialized");
            return;
        }
        Zmf.onAudioOutputDidStop(deviceId);
    }
    // Call back proxies. These will be dispatched to the sCallbacks set.
    static void outputRequestStart(String deviceId, int samplerate, int channels) {
        // Unlike the frame handlers, a missing engine is only logged here. The loop below still
        // runs, so listeners hear the request even before initialize or after terminate.
        if (sAudio == null) {
            logError("audio not initialized");
        }

        for (Callback cb : sCallbacks) {
            cb.outputRequestStart(deviceId, samplerate, channels);
        }
    }

    static void outputRequestStop(String deviceId) {
        if (sAudio == null) {
            logError("audio not initialized");
        }

        // Each listener is called in turn on the caller's thread. An exception from one stops the
        // loop, and later listeners miss the event.
        for (Callback cb : sCallbacks) {
            cb.outputRequestStop(deviceId);
        }
    }

    static void outputDidStart(String deviceId, int samplerate, int channels) {
        if (sAudio == null) {
            logError("audio not initialized");
        }

        // The engine check only logs here too, so this event is dispatched whether or not an
        // engine exists.
        for (Callback cb : sCallbacks) {
            cb.outputDidStart(deviceId, samplerate, channels);
        }
    }

    static void inputRequestStart(String deviceId, int samplerate, int channels, int inputFlags,
            int echoMode) {
        if (sAudio == null) {
            logError("audio not initialized");
        }

        // The five arguments are passed on exactly as received, with no check in this proxy.
        for (Callback cb : sCallbacks) {
            cb.inputRequestStart(deviceId, samplerate, channels, inputFlags, echoMode);
        }
    }

    static void inputRequestStop(String deviceId) {
        if (sAudio == null) {
            logError("audio not initialized");
        }

        for (Callback cb : sCallbacks) {
            cb.inputRequestStop(deviceId);
        }
    }

    static void inputDidStart(String deviceId, int samplerate, int channels) {
        if (sAudio == null) {
            logError("audio not initialized");
        }

        // Listeners are called in the set's insertion order, because a copy-on-write set keeps
        // that order.
        for (Callback cb : sCallbacks) {
            cb.inputDidStart(deviceId, samplerate, channels);
        }
    }

    static void audioErrorOccurred(String deviceId) {
        if (sAudio == null) {
            logError("audio not initialized");
        }

        // Errors go only to the general callbacks; this proxy does not notify Zmf.
        for (Callback cb : sCallbacks) {
            cb.audioErrorOccurred(deviceId);
        }
    }

    /**
     * Each method runs on whatever thread called the matching proxy, since no proxy here switches
     * threads.
     */
    public interface Callback {
        void outputRequestStart(String deviceId, int samplerate, int channels);

        void outputRequestStop(String deviceId);

        void outputDidStart(String deviceId, int samplerate, int channels);

        void inputRequestStart(String deviceId, int samplerate, int channels, int inputFlags,
                int echoMode);

        void inputRequestStop(String deviceId);

        void inputDidStart(String deviceId, int samplerate, int channels);

        // Called when an error occurred.
        void audioErrorOccurred(String deviceId);
    }

    /**
     * Implementations get the buffer before Zmf.onAudioInput does, on the thread that called
     * onInput, so slow work here delays Zmf's copy of each frame.
     */
    public interface InputCallback {
        void onAudioInputFrame(String audioInputId, int samplerate, int channels,
                ByteBuffer buffer, int bytesPerSample, int time, int isSpeaking);
    }

    /**
     * Called on the thread that called onOutput, after Zmf has handled the same frame.
     */
    public interface OutputCallback {
        void onAudioOutputFrame(String audioOutputId, int samplerate, int channels,
                ByteBuffer buffer);
    }

    /**
     * The sets are created at class load, so listeners can be added before initialize. Of the
     * three, terminate clears only this one.
     */
    private static Set<Callback> sCallbacks = new CopyOnWriteArraySet<>();
    private static Set<InputCallback> sInputCallbacks = new CopyOnWriteArraySet<>();
    private static Set<OutputCallback> sOutputCallbacks = new CopyOnWriteArraySet<>();

    /**
     * Levels passed to Zmf.zmfLog: 3 error, 2 warn, 1 info, 0 debug.
     */
    public static void logError(String message) {
        Zmf.zmfLog(3, message);
    }

    /**
     * Level 2, following the scale given above.
     */
    public static void logWarn(String message) {
        Zmf.zmfLog(2, message);
    }

    public static void logInfo(String message) {
        Zmf.zmfLog(1, message);
    }

    public static void logDebug(String message) {
        Zmf.zmfLog(0, message);
    }

    /**
     * Adds the class name in front and logs at info level, so trace lines appear wherever info
     * logging is enabled.
     */
    private static void trace(String message) {
        logInfo("ZmfAudio." + message);
    }
}
