package com.cyvabex.cloud.lemon;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the call settings of the RTC client library (not served): keeps each setting it is
 * given, by name; the audio QoS switches read back what was set.
 */
public class MtcCallDb {
    /** setting name (without the Mtc_CallDbSet prefix) -> its values */
    public static final Map<String, String> settings = new ConcurrentHashMap<>();

    public static int Mtc_CallDbSetAecEnable(boolean v) {
        settings.put("AecEnable", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetAecMode(short v) {
        settings.put("AecMode", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetAnUsePresetVideoParams(boolean v) {
        settings.put("AnUsePresetVideoParams", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetAnVideoRecvResolution(int width, int height) {
        settings.put("AnVideoRecvResolution", String.valueOf(Arrays.asList((Object) width, (Object) height)));
        return 0;
    }

    public static int Mtc_CallDbSetAnVideoSendFramerate(int v) {
        settings.put("AnVideoSendFramerate", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetAnVideoSendResolution(int width, int height) {
        settings.put("AnVideoSendResolution", String.valueOf(Arrays.asList((Object) width, (Object) height)));
        return 0;
    }

    public static int Mtc_CallDbSetArsEnable(boolean v) {
        settings.put("ArsEnable", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetAudioCodecByPriority(String codec, short priority) {
        settings.put("AudioCodecByPriority", String.valueOf(Arrays.asList((Object) codec, (Object) priority)));
        return 0;
    }

    public static int Mtc_CallDbSetAudioCodecEnable(String codec, boolean enable) {
        settings.put("AudioCodecEnable", String.valueOf(Arrays.asList((Object) codec, (Object) enable)));
        return 0;
    }

    public static int Mtc_CallDbSetAudioQos(boolean aec, boolean anr, boolean agc, boolean vad) {
        settings.put("AudioQos", String.valueOf(Arrays.asList((Object) aec, (Object) anr, (Object) agc, (Object) vad)));
        return 0;
    }

    public static int Mtc_CallDbSetAudioRed(boolean v) {
        settings.put("AudioRed", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetAudioRtxEnable(boolean v) {
        settings.put("AudioRtxEnable", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetFullScreen(boolean v) {
        settings.put("FullScreen", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetKeyPeriod(int v) {
        settings.put("KeyPeriod", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetPtime(int v) {
        settings.put("Ptime", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetResolutionControl(boolean v) {
        settings.put("ResolutionControl", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetRxAgcEnable(boolean v) {
        settings.put("RxAgcEnable", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetRxAnrEnable(boolean v) {
        settings.put("RxAnrEnable", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetSmallNaluEnable(boolean v) {
        settings.put("SmallNaluEnable", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetSrtpCryptoType(int v) {
        settings.put("SrtpCryptoType", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetVadEnable(boolean v) {
        settings.put("VadEnable", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetVideoArs(boolean v) {
        settings.put("VideoArs", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetVideoArsFixBitrate(int v) {
        settings.put("VideoArsFixBitrate", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetVideoArsParm(int max, int min, int a, int b) {
        settings.put("VideoArsParm", String.valueOf(Arrays.asList((Object) max, (Object) min, (Object) a, (Object) b)));
        return 0;
    }

    public static int Mtc_CallDbSetVideoBitrate(int v) {
        settings.put("VideoBitrate", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetVideoCodecByPriority(String codec, short priority) {
        settings.put("VideoCodecByPriority", String.valueOf(Arrays.asList((Object) codec, (Object) priority)));
        return 0;
    }

    public static int Mtc_CallDbSetVideoCodecEnable(String codec, boolean enable) {
        settings.put("VideoCodecEnable", String.valueOf(Arrays.asList((Object) codec, (Object) enable)));
        return 0;
    }

    public static int Mtc_CallDbSetVideoFramerate(int v) {
        settings.put("VideoFramerate", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetVideoRedFec(boolean v) {
        settings.put("VideoRedFec", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetVideoRotateAngleRecv(boolean v) {
        settings.put("VideoRotateAngleRecv", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetVideoRotateAngleSend(boolean v) {
        settings.put("VideoRotateAngleSend", String.valueOf(v));
        return 0;
    }

    public static int Mtc_CallDbSetVoiceArsParam(int max, int min) {
        settings.put("VoiceArsParam", String.valueOf(Arrays.asList((Object) max, (Object) min)));
        return 0;
    }

    public static int Mtc_CallDbSetVprRecv(boolean v) {
        settings.put("VprRecv", String.valueOf(v));
        return 0;
    }

    /** The AudioQos switches last set, 1 on and 0 off. */
    public static int Mtc_CallDbGetAudioQos(MtcNumber aec, MtcNumber anr, MtcNumber agc, MtcNumber vad) {
        String qos = settings.get("AudioQos");
        String[] v = qos == null ? new String[0] : qos.substring(1, qos.length() - 1).split(", ");
        MtcNumber[] numbers = {aec, anr, agc, vad};
        for (int i = 0; i < numbers.length; i++) {
            numbers[i].setValue(i < v.length && "true".equals(v[i]) ? 1 : 0);
        }
        return 0;
    }
}
