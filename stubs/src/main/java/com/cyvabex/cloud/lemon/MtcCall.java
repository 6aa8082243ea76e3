package com.cyvabex.cloud.lemon;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the calls of the RTC client library (not served): keeps, per call session, the
 * camera attached, the microphone mute, the video send state and the receive recording; a session
 * is named after its id.
 */
public class MtcCall {
    public static final Map<Integer, String> cameras = new ConcurrentHashMap<>();
    public static final Map<Integer, Boolean> micMuted = new ConcurrentHashMap<>();
    public static final Map<Integer, Integer> videoSend = new ConcurrentHashMap<>();
    public static final Map<Integer, String> recordings = new ConcurrentHashMap<>();

    public static int Mtc_CallCameraAttach(int sessId, String capture) {
        cameras.put(sessId, capture);
        return 0;
    }

    public static int Mtc_CallCameraDetach(int sessId) {
        return cameras.remove(sessId) == null ? 1 : 0;
    }

    public static String Mtc_CallGetName(int sessId) {
        return "call-" + sessId;
    }

    public static String Mtc_CallGetAudioStat(int sessId) {
        return "";
    }

    public static String Mtc_CallGetVideoStat(int sessId) {
        return "";
    }

    public static int Mtc_CallRecRecvVideoStart(int sessId, String path, int width, int height, String param) {
        recordings.put(sessId, path);
        return 0;
    }

    public static int Mtc_CallRecRecvVideoStop(int sessId) {
        return recordings.remove(sessId) == null ? 1 : 0;
    }

    public static int Mtc_CallSetMicMute(int sessId, boolean mute) {
        micMuted.put(sessId, mute);
        return 0;
    }

    public static int Mtc_CallVideoSetSend(int sessId, int state) {
        videoSend.put(sessId, state);
        return 0;
    }
}
