/*
 * Sits between the engine's event callbacks and the application's handler. Every override passes
 * its arguments unchanged to the wrapped user handler. Five of them first report to the QOS stats
 * object: join success, leave, user joined, user offline and first remote video frame. Statistics
 * are always recorded before the user callback runs, so a stats record exists even if the user
 * code throws. Both collaborators are set once in the constructor and never reassigned.
 */
package com.qihoo.livecloud.interact.interactsdk;

import com.qihoo.livecloud.interact.api.QHVCInteractiveEventHandler;

import java.util.HashMap;

public class QHInnerEventHandler extends QHVCInteractiveEventHandler {
    /**
     * Receives every forwarded callback; it must be non-null because each override dereferences it
     * without a check.
     */
    private QHVCInteractiveEventHandler mUserInteractiveEventHandler;
    /**
     * Optional: when null, all reporting is skipped and the class only forwards events.
     */
    private QHLCQOSStats mQosStats;

    /**
     * Stores both references as given, with no validation, so the caller decides whether
     * statistics are collected.
     */
    public QHInnerEventHandler(final QHVCInteractiveEventHandler eventHandler, final QHLCQOSStats qosStats) {
        this.mUserInteractiveEventHandler = eventHandler;
        this.mQosStats = qosStats;
    }

    @Override
    public void onLoadEngineSuccess(String roomId, String uid){
        mUserInteractiveEventHandler.onLoadEngineSuccess(roomId, uid);
    }

    @Override
    public void onJoinChannelSuccess(String roomId, String uid, int elapsed) {
        // A join is reported with status 0 and the engine's elapsed value, whereas
        // onRejoinChannelSuccess is forwarded without any stats call.
        if (null != mQosStats) {
            mQosStats.dotVDJoinChannelResult(0, elapsed);
        }
        mUserInteractiveEventHandler.onJoinChannelSuccess(roomId, uid, elapsed);
    }

    @Override
    public void onRejoinChannelSuccess(String roomId, String uid, int elapsed) {
        mUserInteractiveEventHandler.onRejoinChannelSuccess(roomId, uid, elapsed);
    }

    @Override
    public void onWarning(int warn) {
        mUserInteractiveEventHandler.onWarning(warn);
    }

    @Override
    public void onError(int errType, int errCode) {
        mUserInteractiveEventHandler.onError(errType, errCode);
    }

    @Override
    public void onCameraReady() {
        mUserInteractiveEventHandler.onCameraReady();
    }

    @Override
    public void onVideoStopped() {
        mUserInteractiveEventHandler.onVideoStopped();
    }

    @Override
    public void onAudioQuality(String uid, int quality, short delay, short lost) {
        mUserInteractiveEventHandler.onAudioQuality(uid, quality, delay, lost);
    }

    /**
     * 离开频道时回调
     * 离开频道时可获取此房间的总时长详情
     */
    @Override
    public void onLeaveChannel(RtcStats stats) {
        // Leave statistics receive the whole RtcStats object, so the stats side gets the session
        // totals the engine delivers when the channel is left.
        if (null != mQosStats) {
            mQosStats.dotVDLeaveChannelResult(0, stats);
        }
        mUserInteractiveEventHandler.onLeaveChannel(stats);
    }

    @Override
    public void onRtcStats(RtcStats stats) {
        mUserInteractiveEventHandler.onRtcStats(stats);
    }

    @Override
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
        mUserInteractiveEventHandler.onAudioVolumeIndication(speakers, totalVolume);
    }

    @Override
    public void onNetworkQuality(String uid, int txQuality, int rxQuality) {
        mUserInteractiveEventHandler.onNetworkQuality(uid, txQuality, rxQuality);
    }

    @Override
    public void onUserJoined(String uid, int elapsed) {
        if (null != mQosStats) {
            // A fresh map is built for each event, holding the remote uid and the autoboxed
            // elapsed time, and is passed to notifyStat with event code 322. For example, uid "42"
            // joining after 1500 ms yields {remoteUid="42", elapsed=1500}.
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("remoteUid", uid);
            hashMap.put("elapsed", elapsed);
            mQosStats.notifyStat(322, 0, hashMap);
        }
        mUserInteractiveEventHandler.onUserJoined(uid, elapsed);
    }

    @Override
    public void onUserOffline(String uid, int reason) {
        if (null != mQosStats) {
            // The map has the same shape as in onUserJoined, except that offlineReason replaces
            // elapsed and the event code is 321. Because the keys differ, a consumer has to check
            // the code to know which field to read.
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("remoteUid", uid);
            hashMap.put("offlineReason", reason);
            mQosStats.notifyStat(321, 0, hashMap);
        }
        mUserInteractiveEventHandler.onUserOffline(uid, reason);
    }

    @Override
    public void onUserMuteAudio(String uid, boolean muted) {
        mUserInteractiveEventHandler.onUserMuteAudio(uid, muted);
    }

    @Override
    public void onUserMuteVideo(String uid, boolean muted) {
        mUserInteractiveEventHandler.onUserMuteVideo(uid, muted);
    }

    /**
     * 远端用户启用或关闭本地摄像头时调用。
     *
     * @param uid      用户ID
     * @param enabled  是否启用
     */
    @Override
    public void onUserEnableVideo(String uid, boolean enabled){
        mUserInteractiveEventHandler.onUserEnableVideo(uid, enabled);
    }

    @Override
    public void onRemoteVideoStats(RemoteVideoStats stats) {
        mUserInteractiveEventHandler.onRemoteVideoStats(stats);
    }

    @Override
    public void onLocalVideoStats(LocalVideoStats stats) {
        mUserInteractiveEventHandler.onLocalVideoStats(stats);
    }

    /**
     * 第一帧远端视频出图
     */
    @Override
    public void onFirstRemoteVideoFrame(String uid, int width, int height, int elapsed) {
        // Only the remote first frame is reported; the local first frame and the first remote
        // decode below go straight to the user handler.
        if (null != mQosStats) {
            mQosStats.dotVDOnFirstRemoteVideoFrame(uid, width, height, elapsed);
        }
        mUserInteractiveEventHandler.onFirstRemoteVideoFrame(uid, width, height, elapsed);
    }

    /**
     * 第一帧本地视频出图
     */
    @Override
    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
        mUserInteractiveEventHandler.onFirstLocalVideoFrame(width, height, elapsed);
    }


    /**
     * 第一帧远端视频解码回调
     */
    @Override
    public void onFirstRemoteVideoDecoded(String uid,int width,int height,int elapsed){
        mUserInteractiveEventHandler.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
    }

    /**
     * 当 SDK 与服务器连接丢失时调用该回调方法。
     */
    @Override
    public void onConnectionLost(int errCode){
        mUserInteractiveEventHandler.onConnectionLost(errCode);
    }

    /**
     * 当 SDK 与服务器连接中断时调用该回调方法。
     */
    @Override
    public void onConnectionInterrupted() {
        mUserInteractiveEventHandler.onConnectionInterrupted();
    }

    /**
     * 在调用 SwitchRole 方法后，会触发此回调表示角色切换成功。
     * @param newClientRole 客户端的角色：1、聊天；2、直播观众；3、直播主播。
     * @param oldClientRole 角色切换前的客户端角色。
     */
    @Override
    public void onChangeClientRoleSuccess(int newClientRole,int oldClientRole){
        mUserInteractiveEventHandler.onChangeClientRoleSuccess(newClientRole, oldClientRole);
    }

    /**
     * 本地播放背景音乐文件停止回调
     */
    @Override
    public void onAudioMixingFinished() {
        // Audio mixing completion and audio effect completion are plain pass-throughs that record
        // no statistics.
        mUserInteractiveEventHandler.onAudioMixingFinished();
    }
    /**
     * 当播放音效结束时产生该回调
     * @param soundId 音效 ID
     */
    @Override
    public void onAudioEffectFinished(int soundId){
        mUserInteractiveEventHandler.onAudioEffectFinished(soundId);
    }

}
