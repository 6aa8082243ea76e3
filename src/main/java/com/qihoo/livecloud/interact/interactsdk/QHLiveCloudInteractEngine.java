/*
 * Declares the vendor-neutral operations of an interactive audio/video session. These cover
 * joining and leaving a channel, local and remote video setup and rendering, muting, audio routing
 * and volume, recording, audio mixing and sound effects, mixed-stream layout, encryption and
 * engine parameters. QHLiveCloudEngine hands callers one of the Agora, Zego or Juphoon
 * implementations through this type, so callers never depend on a vendor class. Users are
 * identified by a String uid everywhere, and remote video is also identified by a stream id. Most
 * operations return an int status whose values each implementation defines.
 */
package com.qihoo.livecloud.interact.interactsdk;

import android.view.View;

import com.qihoo.livecloud.interact.api.QHVCInteractiveAudioFrameCallback;
import com.qihoo.livecloud.interact.api.QHVCInteractiveConstant;
import com.qihoo.livecloud.interact.api.QHVCInteractiveLocalAudioCallback;
import com.qihoo.livecloud.interact.api.QHVCInteractiveLocalVideoRenderCallback;
import com.qihoo.livecloud.interact.api.QHVCInteractiveMixStreamConfig;
import com.qihoo.livecloud.interact.api.QHVCInteractiveMixStreamRegion;
import com.qihoo.livecloud.interact.api.QHVCInteractiveRemoteVideoRenderCallback;

public interface QHLiveCloudInteractEngine {

    /**
     * Joins by channel name and uid, with optional info and a stream mode.
     */
    int joinChannel(String channelName, String optionalInfo, String uid, int streamMode);

    /**
     * Joins by channel name and uid with a stream mode, without optional info.
     */
    int joinChannel(String channelName, String uid, int streamMode);

    int leaveChannel();

    int enableAudio();

    int disableAudio();

    int enableVideo();

    int disableVideo();

    int enableLocalVideo(boolean enabled);

    int enableLocalAudio(boolean enabled);

    int startPreview();

    int stopPreview();

    int setParameters(String parameters);

    String getParameter(String key, String args);

    void monitorConnectionEvent(boolean enabled);

    int setLogFile(String filePath);

    int setLogFilter(int filter);

    /**
     * Local video needs an Android View, while setupRemoteVideo accepts any Object as its view.
     */
    int setupLocalVideo(View view, int renderMode, String uid);

    /**
     * Remote streams are addressed by string uid plus stream id.
     */
    int setupRemoteVideo(Object view, int renderMode, String uid, String streamId);

    /**
     * Takes uid then streamId, in the same order as setupRemoteVideo.
     */
    int setRemoteVideoExternalRender(String uid, String streamId, QHVCInteractiveRemoteVideoRenderCallback observer);

    int setLocalVideoExternalRender(QHVCInteractiveLocalVideoRenderCallback interactiveLocalVideoRenderCallback);

    /**
     * Takes streamId then uid, the reverse of setupRemoteVideo and setRemoteVideoExternalRender,
     * so a swapped call still compiles.
     */
    int removeRemoteVideo(String streamId, String uid);

    int setLocalRenderMode(int renderMode);

    /**
     * Remote render mode, remote mutes and remote stream type are keyed by uid alone, with no
     * stream id.
     */
    int setRemoteRenderMode(String uid, int renderMode);

    int switchCamera();

    int setVideoProfile(int profile, boolean swapWidthAndHeight);

    /**
     * Unlike setVideoProfile, which takes a numeric preset and a swap flag, this sets width,
     * height, frame rate and bitrate directly.
     */
    int setVideoProfileEx(int width, int height, int frameRate, int bitrate);

    int muteLocalVideoStream(boolean mute);

    int muteAllRemoteVideoStreams(boolean mute);

    void monitorHeadsetEvent(boolean monitor);

    void monitorBluetoothHeadsetEvent(boolean monitor);

    int setEnableSpeakerphone(boolean enabled);

    boolean isSpeakerphoneEnabled();

    @Deprecated
    int setSpeakerphoneVolume(int volume);

    int adjustRecordingSignalVolume(int volume);

    int adjustPlaybackSignalVolume(int volume);

    int enableAudioVolumeIndication(int interval, int smooth);

    int startAudioRecording(String filePath);

    int stopAudioRecording();

    int muteLocalAudioStream(boolean mute);

    int muteAllRemoteAudioStreams(boolean mute);

    int muteRemoteAudioStream(String uid, boolean mute);

    int muteRemoteVideoStream(String uid, boolean mute);

    int setEncryptionMode(String encryptionMode);

    int setEncryptionSecret(String secret);

    int renewChannelKey(String channelKey);

    int setChannelProfile(int profile);

    int setClientRole(int role);

    long getNativeHandle();

    void setPreferHeadset(boolean enable);

    int setRemoteVideoStreamType(String uid, int streamType);

    int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle);

    int stopAudioMixing();

    int pauseAudioMixing();

    int resumeAudioMixing();

    int adjustAudioMixingVolume(int volume);

    int getAudioMixingDuration();

    int getAudioMixingCurrentPosition();

    int setAudioMixingPosition(int pos);

    int enableDualStreamMode(boolean enabled);

    int setLowStreamConfig(int width, int height, int frameRate, int bitRate);

    /**
     * The mix layout can be set in two ways: this method takes an array of regions, and
     * setMixStreamInfo takes a whole config plus a life cycle.
     */
    int updateMixStreamConfig(QHVCInteractiveMixStreamRegion[] regions);

    int clearVideoCompositingLayout();

    int setAudioFrameCallback(QHVCInteractiveAudioFrameCallback observer);

    int setLocalAudioFrameCallback(QHVCInteractiveLocalAudioCallback observer);

    int useHardwareEncoder(boolean useHardwareEncoder);

    int setAudioProfile(int profile, int scenario);

    /**
     * lifeCycle binds the mix layout either to the room or to the user.
     */
    int setMixStreamInfo(QHVCInteractiveMixStreamConfig config, QHVCInteractiveConstant.StreamLifeCycle lifeCycle);

    /**
     * Both the global effects volume and the per-effect volume are doubles, while mixing volume
     * uses an int.
     */
    double getEffectsVolume();
    int setEffectsVolume(double volume);
    int setVolumeOfEffect(int effectId, double volume);
    /**
     * An effect is identified by effectId in all of the calls below. Pitch, pan and gain are
     * doubles.
     */
    int playEffect(int effectId, String filePath, int loopCount, double pitch, double pan, double gain, boolean publish);
    int stopEffect(int effectId);
    int stopAllEffects();
    int preloadEffect(int effectId, String filePath);
    int unloadEffect(int effectId);
    int pauseEffect(int effectId);
    int pauseAllEffects();
    int resumeEffect(int effectId);
    int resumeAllEffects();
    /**
     * Takes no arguments and returns no status, so teardown problems are not reported to the
     * caller. QHLiveCloudEngine.releaseHostInEngine does not call it.
     */
    void destroy();
}
