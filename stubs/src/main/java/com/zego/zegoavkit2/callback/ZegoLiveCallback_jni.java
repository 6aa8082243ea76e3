package com.zego.zegoavkit2.callback;

import android.graphics.Bitmap;

import com.zego.zegoavkit2.AuxData;
import com.zego.zegoavkit2.ZegoAVKitCommon;
import com.zego.zegoavkit2.entities.ZegoPlayStreamQuality;
import com.zego.zegoavkit2.entities.ZegoPublishStreamQuality;
import com.zego.zegoavkit2.entity.ZegoAudioFrame;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Stand-in for the interface through which the RTC engine library (not served) calls its Java
 * facade back, with the members the facade implements.
 */
public interface ZegoLiveCallback_jni {
    void onLoginChannel(String liveChannel, int retCode);
    void onPublishSucc(String streamID, HashMap<String, Object> info, int channelIdx);
    void onPublishStop(int retCode, String streamID, int channelIdx);
    void onMixStreamConfigUpdate(int retCode, String mixStreamID, HashMap<String, Object> info);
    void onPlaySucc(String streamID, String liveChannel);
    void onPlayStop(int retCode, String streamID, String liveChannel);
    void onVideoSizeChanged(String streamID, int width, int height);
    void onTakeRemoteViewSnapshot(Bitmap img, ZegoAVKitCommon.ZegoRemoteViewIndex index);
    void onTakeLocalViewSnapshot(Bitmap img, int channelIdx);
    void onCaptureVideoSizeChanged(int width, int height, int channelIdx);
    void onCaptureVideoFirstFrame(int channelIdx);
    void onUpdatePublishTargetState(int errorCode,String streamID, int seq);
    void onPlayQualityUpdate(String streamID, ZegoPlayStreamQuality streamQuality);
    void onPublishQualityUpdate(String streamID, ZegoPublishStreamQuality streamQuality,int channelIdx);
    AuxData onAuxCallback(int dataLen);
    int dequeueInputBuffer(int width, int height, int stride);
    ByteBuffer getInputBuffer(int bufferIndex);
    void queueInputBuffer(int bufferIndex, int channelIdx, int width, int height, int stride);
    void onAudioRecordCallback(byte[] data, int sampleRate, int channelCount, int bitDepth, int type);
    void onLiveEvent(int event, HashMap<String,String> info);
    void onDeviceError(String deviceName, int errorCode);
    void onRecvMediaSideInfo(ByteBuffer inData, int inDataLen);
    void onAVEngineStart();
    void onAVEngineStop();
    ZegoAudioFrame onAudioPostp(ZegoAudioFrame inFrame, String streamId);
    ZegoAudioFrame onAudioPrepNew(ZegoAudioFrame inFrame);
    void onLogWillOverwrite();
    void onRemoteCameraStatusUpdate(String streamID, int status, int reason);
    void onRemoteMicStatusUpdate(String streamID, int status, int reason);
    void onRecvRemoteAudioFirstFrame(String streamID);
    void onRecvRemoteVideoFirstFrame(String streamID);
    void onRenderRemoteVideoFirstFrame(String streamID);
    void onAudioRouteChange(int route);
    void onNetTypeChange(int netType);
    ZegoAudioFrame onAudioPrep2(ZegoAudioFrame frame);

    /** Events the library sends that a facade may leave unhandled. */
    default void onPreviewVideoFirstFrame(int channelIdx) {}
    default void onVideoEncoderError(int codecID, int errorCode, int channelIdx) {}
    default void onVideoDecoderError(int codecID, int errorCode, String streamID) {}
}
