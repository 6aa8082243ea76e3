package com.qihoo.livecloud.interact.automationInteractsdk;

import android.view.View;

import com.qihoo.livecloud.interact.api.QHVCInteractiveEventHandler;
import com.qihoo.livecloud.interact.api.QHVCInteractiveLocalAudioCallback;

import java.util.Map;

/**
 * Facade over the manager; once release has nulled it, every method becomes a no-op, and the
 * int-returning methods give -1.
 */
public class QHVCInteractiveAutomation implements IQHVCInteractiveAutomation {
    public static final String TAG = QHVCInteractiveAutomation.class.getSimpleName();
    public static final String MODEL_NAME = "rtcsdk";
    private QHVCInteractiveAutomationManager manager = new QHVCInteractiveAutomationManager();

    /**
     * 信令发送监听，由上层负责将信令传输给对端
     */
    public interface OnSendingSignalingMessageListener {
        /**
         * 回调信令发送请求
         *
         * @param message 将要传输的信令
         * @param channel 指定的传输通道
         */
        int onSendingSignalingMessage(String message, String channel);
    }

    /**
     * The listener is what carries outgoing signaling to the peer; incoming messages come back
     * through receiveSignalingMessages.
     */
    public void setOnSendingSignalingMessageListener(OnSendingSignalingMessageListener listener) {
        if (manager != null) {
            manager.setOnLongLivedListener(listener);
        }
    }

    /**
     * 音量提示的回调
     */
    public interface OnAudioVolumeIndicationListener {
        /**
         * report the volume information
         *
         * @param speakers    The volume information of the speakers.
         * @param totalVolume Total volume after audio mixing.
         */
        void onAudioVolumeIndication(QHVCInteractiveEventHandler.AudioVolumeInfo[] speakers, int totalVolume);
    }

    public void setOnAudioVolumeIndicationListener(OnAudioVolumeIndicationListener listener) {
        if (manager != null) {
            manager.setOnAudioVolumeIndicationListener(listener);
        }
    }

    /**
     * 自动连麦过程中的生命周期事件回调
     */
    public interface OnEventListener {

        /**
         * Callbacks start automatic conversation
         */
        void onStartAutomaticConversation();


        /**
         * Stop automatic dialog callback
         */
        void onStopAutomaticConversation();

        /**
         * 出现错误时回调此方法，上层将相关错误内容提示给用户
         *
         * @param majorCode 主错误码
         * @param minorCode 细节错误码
         */
        void onError(int majorCode, int minorCode);

        /**
         * 当接收到新的被连麦人时，回调此方法，由上层生成视频流显示用的View
         *
         * @param userId 被连麦人的usrId
         */
        View onCreateViewWithUid(String userId);

        /**
         * 当用户退出房间或结束连麦时回调此方法，提示上层逻辑将该userId对应的view删除。
         *
         * @param userId 准备关闭流的对端userId
         */
        void onRemoveViewWithUid(String userId);

        /**
         * 用户加入回调
         *
         * @param userId  加入的用户id
         * @param channel 通道
         */
        void onUserJoined(String userId, int channel);
    }

    /**
     * set initial service info
     */
    public void setPublicServiceInfo(String biz, String pid, String key, String token, Map<String, String> commonMap) {
        manager.setPublicServiceInfo(biz, pid, key, token, commonMap);
    }

    /**
     * Start a automatic conversation against the person whose Uid is inputed.
     *
     * @param channelName       房间标识
     * @param channelNo         Channel No
     * @param uid               当前用户的uid
     * @param targetUid         被邀请用户的Uid
     * @param invitedUserSign   被邀请用户的签名
     * @param options           可选参数
     * @param onEventListener   在此过程中将要始终监听的回调的事件列表
     * @return 错误码，未初始化时返回-1
     */
    public int startAutomaticConversation(String channelName, int channelNo, String uid, String targetUid,
                                          String invitedUserSign, Map<String, String> options, OnEventListener onEventListener) {
        // Stays -1 when release has already run; otherwise it is the manager's own result code.
        int result = -1;
        if (manager != null) {
            result = manager.startAutomaticConversation(channelName, channelNo, uid, targetUid, invitedUserSign, options,
                    onEventListener);
        }
        return result;
    }

    /**
     * 连麦中获取音频数据
     *
     * @param mLocalAudioCallback 本地音频数据回调
     * @return 成功返回0，失败返回-1
     */
    public int setLocalAudioFrameCallback(QHVCInteractiveLocalAudioCallback mLocalAudioCallback) {
        // Null both after release and when the manager has no proxy, and both cases report -1.
        QHVCInteractProxy proxy = getInteractProxy();
        if (proxy == null) {
            return -1;
        }
        proxy.setLocalAudioFrameCallback(mLocalAudioCallback);
        return 0;
    }

    public QHVCInteractProxy getInteractProxy() {
        QHVCInteractProxy proxy = null;
        if (manager != null) {
            proxy = manager.getInteractProxy();
        }
        return proxy;
    }

    /**
     * 接收推送的信令并执行相对应的动作
     *
     * @param signalMessage 信令
     */
    public void receiveSignalingMessages(String signalMessage) {
        if (manager != null) {
            manager.receiveSignalingMessages(signalMessage);
        }
    }

    /**
     * 停止自动连麦
     *
     * @return 结果码，未初始化时返回-1
     */
    public int stopAutomaticConversation() {
        int result = -1;
        if (manager != null) {
            result = manager.stopAutomaticConversation();
        }
        return result;
    }

    /**
     * 释放连麦资源
     */
    public void release() {
        // One-shot: the manager is dropped, so a released instance cannot be started again.
        if (manager != null) {
            manager.release();
            manager = null;
        }
    }
}
