package com.zego.zegoavkit2.callback;

import android.graphics.Bitmap;

import com.zego.zegoavkit2.AuxData;
import com.zego.zegoavkit2.ZegoAVKitCommon;
import com.zego.zegoavkit2.entities.ZegoPlayStreamQuality;
import com.zego.zegoavkit2.entities.ZegoPublishStreamQuality;

import java.util.HashMap;

/**
 * Stand-in for the live events of the RTC engine library (not served).
 */
public interface ZegoLiveCallback {
    void onLoginChannel(String liveChannel, int retCode);
    void onPublishSucc(String streamID, HashMap<String, Object> info);
    void onPublishStop(int retCode, String streamID);
    void onMixStreamConfigUpdate(int retCode, String mixStreamID, HashMap<String, Object> info);
    void onPlaySucc(String streamID, String liveChannel);
    void onPlayStop(int retCode, String streamID, String liveChannel);
    void onVideoSizeChanged(String streamID, int width, int height);
    void onTakeRemoteViewSnapshot(Bitmap img, ZegoAVKitCommon.ZegoRemoteViewIndex index);
    void onTakeLocalViewSnapshot(Bitmap img);
    void onCaptureVideoSize(int width, int height);
    void onPlayQualityUpdate(String streamID, ZegoPlayStreamQuality quality);
    void onPublishQualityUpdate(String streamID, ZegoPublishStreamQuality quality);
    AuxData onAuxCallback(int dataLen);
    void onCaptureVideoFirstFrame();
    void onLogWillOverwrite();
    void onRemoteCameraStatusUpdate(String streamID, int status, int reason);
    void onRemoteMicStatusUpdate(String streamID, int status, int reason);
    void onRecvRemoteAudioFirstFrame(String streamID);
    void onRecvRemoteVideoFirstFrame(String streamID);
    void onRenderRemoteVideoFirstFrame(String streamID);
}
