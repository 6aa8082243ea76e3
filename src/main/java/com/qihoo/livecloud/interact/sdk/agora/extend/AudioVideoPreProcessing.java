/*
 * When the class first loads, a static block loads the native library. A failure is only logged,
 * so a later call to a native method fails with UnsatisfiedLinkError. setStreamingClient supplies
 * the object the native side reads. The register and deregister methods attach and detach the
 * hook, and the two open methods turn each PCM stream on or off.
 */
package com.qihoo.livecloud.interact.sdk.agora.extend;

import com.qihoo.livecloud.interact.utils.InteractLogger;

/**
 * The hook into the engine's raw audio and video: once registered, the native side hands each
 * frame to the StreamingClient (the local PCM when openLocalAudio is on, the mixed PCM when
 * openMixedAudio is on) and sends the local PCM the client returns.
 */
public class AudioVideoPreProcessing {

    static {
        // loadLibrary reports a missing library with an Error, not an Exception, so Throwable is
        // caught to keep class loading from failing.
        try {
            System.loadLibrary("rtc-raw-data");
        } catch (Throwable e) {
            InteractLogger.e("LiveCloudInteract", "load rtc-raw-data failed: " + e);
        }
    }

    /** Read by the native side. */
    private StreamingClient mStreamingClient;

    public void setStreamingClient(StreamingClient client) {
        mStreamingClient = client;
    }

    public native void registerPreProcessing();

    public native void deregisterPreProcessing();

    public native void openMixedAudio(boolean open);

    public native void openLocalAudio(boolean open);
}
