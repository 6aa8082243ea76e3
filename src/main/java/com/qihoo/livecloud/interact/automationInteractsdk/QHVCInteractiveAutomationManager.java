/*
 * Runs an automated two-party call on a real-time interaction engine. A caller starts a session
 * with room and user ids, and the proxy loads the engine. The engine callbacks in this class then
 * join the channel, show local and remote video, and tear the call down. After joining, it sends
 * join and invite messages through a caller-supplied signaling listener. It keeps remote views in
 * step with room membership from two sources: incoming signaling messages and a server member list
 * polled by a timer. Caller threads, engine callbacks, the timer thread and UI-thread runnables
 * share the proxy, listeners, member list and session fields, and most accesses go through one
 * ReentrantLock; the expected order is setPublicServiceInfo and setOnLongLivedListener, then
 * startAutomaticConversation, then stopAutomaticConversation or release.
 */
package com.qihoo.livecloud.interact.automationInteractsdk;

import android.text.TextUtils;
import android.view.View;

import com.qihoo.livecloud.interact.api.QHVCInteractiveEventHandler;
import com.qihoo.livecloud.interact.net.ServerApi;
import com.qihoo.livecloud.interact.utils.InteractLogger;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.tools.GPThreadTools;
import com.qihoo.livecloud.tools.MD5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the engine's event handler so that startAutomaticConversation can pass this object to
 * loadEngine; every engine event for the session arrives in the overrides below.
 */
class QHVCInteractiveAutomationManager extends QHVCInteractiveEventHandler {
    private static final String TAG = QHVCInteractiveAutomation.TAG + "_"+ QHVCInteractiveAutomationManager.class.getSimpleName();

    private QHVCInteractiveAutomation.OnEventListener mOnEventListener;
    private QHVCInteractiveAutomation.OnSendingSignalingMessageListener onSendingSignalingMessageListener;

    private QHVCInteractiveAutomation.OnAudioVolumeIndicationListener onAudioVolumeIndicationListener;

    /**
     * Created only in the constructor and set to null by exitWorker, so after teardown the methods
     * that need it return -1 or do nothing.
     */
    private QHVCInteractProxy mmInteractProxy;
    /**
     * Created in the constructor and cancelled in exitWorker; nothing here creates a new one
     * afterwards.
     */
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    /**
     * Computed once per instance and passed to loadEngine on every start.
     */
    private String mSessionId = "";
    private String mServiceName = "";
    private String mChannelId = "";
    private String mAppKey = "";
    private String mUserSign = "";
    private String mRoomId = "";
    private String mUserId = "";
    private String mInvitedUserId = "";
    private String mBeInvitedUserSign = "";
    /**
     * Passed to the proxy and sent in the invite message as a number; join and leave messages
     * carry the literal string "1" instead.
     */
    private int mChannelNo = 0;

    private final ReentrantLock mLock = new ReentrantLock();

    /**
     * Keys and values of the signaling JSON. K_CHANNEL_NO and K_INVITE_CHANNEL_NO share the key
     * "channel_no", so both message kinds put the channel number in the same field.
     */
    interface LLConstant {
        String K_MODEL = "model";
        String K_DATA = "data";
        String K_CMD = "cmd";
        String K_USER_ID = "uid";
        String K_ROOM_ID = "room_id";
        String K_CHANNEL_NO = "channel_no";
        String K_INVITE_ID = "invite_id";
        String K_INVITED_USER_SIGN = "usign";
        String K_INVITE_CHANNEL_NO = "channel_no";
        String K_SERVER_NAME = "app_name";
        String K_APP_KEY = "appKey";
        String RTC_MODEL = "rtcsdk";
        String CMD_JOIN_ROOM = "join_room";
        String CMD_LEAVE_ROOM = "leave_room";
        String CMD_INVITE_JOIN_ROOM = "invite_join_room";
    }

    /**
     * Hashes the current time in milliseconds concatenated with a random int, so two instances
     * created in the same millisecond still get different ids with high likelihood.
     */
    private String caluSessionForTest() {
        return MD5.encryptMD5( String.valueOf(System.currentTimeMillis()) + String.valueOf(new Random().nextInt()));
    }

    /**
     * The null checks always pass in a fresh object; the lock makes the timer and proxy visible to
     * other threads that later lock it.
     */
    public QHVCInteractiveAutomationManager() {
        mSessionId = caluSessionForTest();
        mLock.lock();
        try {
            if (mTimer == null) {
                mTimer = new Timer();
            }
            if(mmInteractProxy == null){
                mmInteractProxy = new QHVCInteractProxy();
            }
        } finally {
            mLock.unlock();
        }
    }

    public QHVCInteractProxy getInteractProxy() {
        return mmInteractProxy;
    }

    /**
     * Each argument is stored before the next one is checked. With an empty appKey, for example,
     * the service name and channel id are kept, the app key and user sign keep their old values,
     * and the proxy is not configured. The stored service name and app key are later copied into
     * the invite message.
     */
    public void setPublicServiceInfo(String serviceName, String appKey, String userSign, String channelId,
                                     Map<String, String> optionInfo) {
        if (TextUtils.isEmpty(serviceName)) {
            InteractLogger.w(TAG, "service name is null!");
            return ;
        }
        mServiceName = serviceName;
        if (TextUtils.isEmpty(channelId)) {
            InteractLogger.w(TAG, "channel id is null!");
            return ;
        }
        mChannelId = channelId;
        if (TextUtils.isEmpty(appKey)) {
            InteractLogger.w(TAG, "app key is null!");
            return ;
        }
        mAppKey = appKey;
        if (TextUtils.isEmpty(userSign)) {
            InteractLogger.w(TAG, "user sign is null!");
            return ;
        }
        mUserSign = userSign;
        mLock.lock();
        try {
            if(mmInteractProxy != null){
                mmInteractProxy.setPublicServiceInfo(serviceName,appKey,userSign,channelId,optionInfo);
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Stored without taking the lock; onAudioVolumeIndication reads it directly, and exitWorker
     * does not clear it.
     */
    public void setOnAudioVolumeIndicationListener(QHVCInteractiveAutomation.OnAudioVolumeIndicationListener listener) {
        this.onAudioVolumeIndicationListener = listener;
    }

    /**
     * Must be called before startAutomaticConversation, which returns -1 while this listener is
     * null; exitWorker clears it.
     */
    public void setOnLongLivedListener(QHVCInteractiveAutomation.OnSendingSignalingMessageListener listener) {
        mLock.lock();
        try {
            this.onSendingSignalingMessageListener = listener;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Returns -1 on invalid input and 0 once the engine load has been requested. A result of 0
     * does not mean the call is joined: joining continues asynchronously through
     * onLoadEngineSuccess, startInteract and onJoinChannelSuccess. beInvitedUserSign is not
     * checked and is only copied into the invite message.
     */
    public int startAutomaticConversation(String roodId, int channelNo, String userId,String invitedUserId,String beInvitedUserSign,
                                          Map<String, String> options, QHVCInteractiveAutomation.OnEventListener eventListener) {
        InteractLogger.i(TAG, "startAutomaticConversation roodId=" + roodId + " channelNo=" + channelNo + " userId=" + userId + " invitedUserId=" + invitedUserId+" options="+options);
        int ret = -1;
        if (TextUtils.isEmpty(roodId)) {
            InteractLogger.w(TAG, "roomId is null");
            return ret;
        }
        if (TextUtils.isEmpty(userId)) {
            InteractLogger.w(TAG, "userId is null");
            return ret;
        }
        if (TextUtils.isEmpty(invitedUserId)) {
            InteractLogger.w(TAG, "invitedUserId sn is null");
            return ret;
        }
        if (eventListener == null) {
            InteractLogger.w(TAG, "event listener is null");
            return ret;
        }
        if (onSendingSignalingMessageListener == null) {
            InteractLogger.w(TAG, "longlived listener is null");
            return ret;
        }
        QHVCSdkConfig config = QHVCSdk.getInstance().getConfig();
        if (config == null) {
            InteractLogger.w(TAG, "QHVCSDK config is null");
            return ret;
        }

        // The two video flags are only ever set to true here and never reset, so they persist into
        // later calls on the same instance.
        if (options != null) {
            String obj = options.get("com.qihoo.livecloud.interact.automationInteractsdk.OPTION_KEY_ENABLE_VIDEO");
            if( TextUtils.equals(obj,"true")) {
                mEnableVideo = true;
            }
            obj = options.get("com.qihoo.livecloud.interact.automationInteractsdk.OPTION_KEY_INVITED_USER_OPEN_VIDEO");
            if( TextUtils.equals(obj,"true")) {
                mInvitedUserOpenVideo = true;
            }

            // A value that does not parse stores -1, which keeps volume indication off because
            // startInteract needs both values above zero. For example, "200" and "3" enable it
            // with interval 200 and smooth 3, while "abc" for either leaves it off.
            obj = options.get("com.qihoo.livecloud.interact.automationInteractsdk.OPTION_KEY_AUDIO_VOLUME_INDICATION_INTERVAL");
            if (!TextUtils.isEmpty(obj)) {
                int interval = -1;
                try {
                    interval = Integer.parseInt(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mAudioVolumeIndication_interval = interval;
            }
            obj = options.get("com.qihoo.livecloud.interact.automationInteractsdk.OPTION_KEY_AUDIO_VOLUME_INDICATION_SMOOTH");
            if (!TextUtils.isEmpty(obj)) {
                int interval = -1;
                try {
                    interval = Integer.parseInt(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mAudioVolumeIndication_smooth = interval;
            }
        }

        // These fields must be set before loadEngine, because onLoadEngineSuccess compares the
        // reported room and uid against mRoomId and mUserId.
        mOnEventListener = eventListener;
        mRoomId = roodId;
        mUserId = userId;
        mInvitedUserId = invitedUserId;
        mBeInvitedUserSign = beInvitedUserSign;
        mChannelNo = channelNo;
        Map<String, String> optionInfo = null;
        // The proxy gets its own map; null options yield an empty map rather than null.
        optionInfo = new HashMap<>();
        if (options != null) {
            optionInfo.putAll(options);
        }
        mLock.lock();
        try {
            if( mmInteractProxy == null) {
                return -1;
            }
            mmInteractProxy.loadEngine(roodId,userId,mSessionId,optionInfo,this);
            mmInteractProxy.setChannelNo(mChannelNo);
        } finally {
            mLock.unlock();
        }

        return 0;
    }

    /**
     * Leaves the channel and then sends leave_room. Full teardown happens later in onLeaveChannel.
     * The nested lock inside sendingSignalingMessage works because ReentrantLock lets the holding
     * thread lock again.
     */
    public int stopAutomaticConversation() {
        mLock.lock();
        try {
            if( mmInteractProxy == null) {
                return -1;
            }
            mmInteractProxy.leaveChannel(mRoomId);
            sendingSignalingMessage(LLConstant.CMD_LEAVE_ROOM);
        } finally {
            mLock.unlock();
        }

        return 0;
    }

    /**
     * Tears down at once, without leaving the channel or sending a leave_room message.
     */
    public void release() {
        exitWorker();
    }

    /**
     * Each resource is null-checked and then set to null, so a second call skips the parts already
     * released. The member list, video flags and audio-volume listener are left as they are.
     */
    private void exitWorker() {
        mLock.lock();
        try {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            if (mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }
            if (mmInteractProxy != null) {
                mmInteractProxy.exit();
                mmInteractProxy = null;
            }
            mOnEventListener = null;
            onSendingSignalingMessageListener = null;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Configures the engine, turns dual-stream mode off and joins, in that order. Volume
     * indication is enabled only when both options were given as positive numbers; the default of
     * -1 leaves it off.
     */
    private void startInteract() {
        mLock.lock();
        try {
            if (mmInteractProxy != null) {
                mmInteractProxy.configEngine(1, 22, 1);
                mmInteractProxy.getInteractEngine().enableDualStreamMode(false);
                mmInteractProxy.joinChannel();
                if( mAudioVolumeIndication_interval > 0 && mAudioVolumeIndication_smooth > 0){
                    mmInteractProxy.getInteractEngine().enableAudioVolumeIndication(mAudioVolumeIndication_interval,mAudioVolumeIndication_smooth);
                }

            } else {
                InteractLogger.w(TAG, "Error! joinChannel failed, mWorker is null!");
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Chooses the view for a remote user. With video disabled the view is null. The invited user
     * gets a view only if mInvitedUserOpenVideo is true, and any other uid gets one whenever video
     * is enabled. For example, with video enabled and invited-user video off, the invited uid gets
     * a null view. The engine is called even with a null view.
     */
    private void setupRemoteVideo(String uid) {
        mLock.lock();
        try {
            if(mmInteractProxy != null) {
                View v = null;
                if(mEnableVideo) {
                    if( TextUtils.equals(uid,mInvitedUserId)) {
                        if(mInvitedUserOpenVideo) {
                            if( mOnEventListener != null) {
                                v = mOnEventListener.onCreateViewWithUid(uid);
                            }
                        }
                    } else if( mOnEventListener != null) {
                        v = mOnEventListener.onCreateViewWithUid(uid);
                    }
                }
                mmInteractProxy.getInteractEngine().setupRemoteVideo(v, 1,uid ,"");
                InteractLogger.i(TAG, "setup remote video. uid = " + uid);
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Removes the view from the engine first. The listener is notified even when the proxy is
     * already gone, so the caller can drop its view.
     */
    private void removeRemoteVideo(String uid) {
        mLock.lock();
        try {
            if (mmInteractProxy != null) {
                mmInteractProxy.getInteractEngine().removeRemoteVideo("",uid);
                InteractLogger.i(TAG, "remove remote video. uid = " + uid);
            }
            if(mOnEventListener != null) {
                mOnEventListener.onRemoveViewWithUid(uid);
            }
        } finally {
            mLock.unlock();
        }
    }

    // Polls the room member list every 3 seconds and syncs remote views with it
    private void startTimerTask() {
        // Only one task is ever created per instance; later calls do nothing.
        if( mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Skips the poll until a user id has been set by startAutomaticConversation.
                    if(TextUtils.isEmpty(mUserId)) {
                        return;
                    }
                    ServerApi.getRoomMemberIDList(mRoomId, mUserId, new ServerApi.ResultCallback<List<String>>() {
                        @Override
                        public void onSuccess(List<String> newList) {
                            mLock.lock();
                            try {
                                // Diffs the old and new member lists. For example, old [a, b] and
                                // new [b, c] sets up c and removes a. The local user's own uid is
                                // never set up. The runnables run on the UI thread after this lock
                                // is released and take the lock again themselves.
                                if (mUserIdList.size() != newList.size() || !mUserIdList.containsAll(newList)) {

                                    for( final String uid : newList) {
                                        if(!mUserIdList.contains(uid) && !uid.equals(mUserId)) {
                                            GPThreadTools.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setupRemoteVideo(uid);
                                                }
                                            });
                                        }
                                    }
                                    for( final String uid : mUserIdList) {
                                        if(!newList.contains(uid)) {
                                            GPThreadTools.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeRemoteVideo(uid);
                                                }
                                            });
                                        }
                                    }
                                }
                                // The list is replaced on every successful poll. An uid added from
                                // a signaling message but missing from the server list is removed
                                // by the diff on the next poll.
                                mUserIdList = newList;
                            } finally {
                                mLock.unlock();
                            }
                        }

                        @Override
                        public void onFailed(int errCode, String errMsg) {

                        }
                    });
                }
            };
            // The first poll runs immediately, then every 3000 ms at a fixed rate.
            mTimer.scheduleAtFixedRate(mTimerTask,0,3000);
        }
    }

    /**
     * Builds the inner command object, serializes it to a string and places that string under
     * "data" in an envelope whose model is "rtcsdk". receiveSignalingMessages expects the same
     * shape. Any other cmd leaves jsonData empty, so nothing is sent.
     */
    private void sendingSignalingMessage(String cmd) {
        String jsonData = "";
        try {
            if( TextUtils.equals(cmd,LLConstant.CMD_JOIN_ROOM) || TextUtils.equals(cmd,LLConstant.CMD_LEAVE_ROOM)) {
                JSONObject obj = new JSONObject();
                obj.put(LLConstant.K_MODEL, LLConstant.RTC_MODEL);
                obj.put(LLConstant.K_CMD, cmd);
                obj.put(LLConstant.K_USER_ID, mUserId);
                obj.put(LLConstant.K_ROOM_ID, mRoomId);
                obj.put(LLConstant.K_CHANNEL_NO, "1");
                String s = obj.toString();

                JSONObject envelope = new JSONObject();
                envelope.put(LLConstant.K_MODEL, LLConstant.RTC_MODEL);
                envelope.put(LLConstant.K_DATA, s);
                jsonData = envelope.toString();
            } else if( TextUtils.equals(cmd,LLConstant.CMD_INVITE_JOIN_ROOM)) {
                JSONObject obj = new JSONObject();
                obj.put(LLConstant.K_MODEL, LLConstant.RTC_MODEL);
                obj.put(LLConstant.K_CMD, cmd);
                obj.put(LLConstant.K_ROOM_ID, mRoomId);
                obj.put(LLConstant.K_USER_ID, mUserId);
                obj.put(LLConstant.K_INVITE_ID, mInvitedUserId);
                obj.put(LLConstant.K_INVITED_USER_SIGN, mBeInvitedUserSign);
                obj.put(LLConstant.K_INVITE_CHANNEL_NO, mChannelNo);
                obj.put(LLConstant.K_SERVER_NAME, mServiceName);
                obj.put(LLConstant.K_APP_KEY, mAppKey);
                String s = obj.toString();

                JSONObject envelope = new JSONObject();
                envelope.put(LLConstant.K_MODEL, LLConstant.RTC_MODEL);
                envelope.put(LLConstant.K_DATA, s);
                jsonData = envelope.toString();
            }
        } catch (JSONException e) {
            // A JSON failure leaves the data empty, so the message is skipped rather than sent
            // partly built.
            jsonData = "";
        }
        if( !TextUtils.isEmpty(jsonData)) {
            mLock.lock();
            try {
                if(onSendingSignalingMessageListener != null) {
                    int ret = onSendingSignalingMessageListener.onSendingSignalingMessage(jsonData, mRoomId);
                    // The listener's return value is only logged; a failed send is not retried.
                    InteractLogger.d(TAG, "longlived send data ret = " + ret);
                }
            } finally {
                mLock.unlock();
            }
        }
    }

    /**
     * Remote uids that currently have a view; the local user's uid is kept out of it by both the
     * poller and doArrivedMessage.
     */
    private List<String> mUserIdList = new ArrayList<>();
    private boolean mEnableVideo =false;
    private boolean mInvitedUserOpenVideo = false;
    private int mAudioVolumeIndication_interval = -1;
    private int mAudioVolumeIndication_smooth = -1;

    /**
     * A join adds a view only for the current room, for a uid other than the local user, and for a
     * uid not already listed; a leave mirrors these checks. Any other cmd, including
     * invite_join_room, is ignored. getString throws when a key is missing, and
     * receiveSignalingMessages catches that.
     */
    private void doArrivedMessage(JSONObject json) throws JSONException {
        String cmd = json.getString(LLConstant.K_CMD);
        if (LLConstant.CMD_JOIN_ROOM.equalsIgnoreCase(cmd)) {
            String uid = json.getString(LLConstant.K_USER_ID);
            String roomId = json.getString(LLConstant.K_ROOM_ID);
            mLock.lock();
            try {
                if (TextUtils.equals(roomId, mRoomId) && !TextUtils.equals(uid, mUserId) && !mUserIdList.contains(uid)) {
                    setupRemoteVideo(uid);
                    mUserIdList.add(uid);
                    InteractLogger.d(TAG, "room id = " + roomId + ", LLCmd add uid = " + uid);
                }
            } finally {
                mLock.unlock();
            }
        } else if (LLConstant.CMD_LEAVE_ROOM.equalsIgnoreCase(cmd)) {
            String uid = json.getString(LLConstant.K_USER_ID);
            String roomId = json.getString(LLConstant.K_ROOM_ID);

            mLock.lock();
            try {
                if (TextUtils.equals(roomId, mRoomId) && !TextUtils.equals(uid, mUserId) && mUserIdList.contains(uid)) {
                    removeRemoteVideo(uid);
                    mUserIdList.remove(uid);
                    InteractLogger.d(TAG, "room id = " + roomId + ", LLCmd remove uid = " + uid);
                }
            } finally {
                mLock.unlock();
            }
        }
    }

    /**
     * Expects an envelope such as
     * {"model":"rtcsdk","data":"{\"cmd\":\"join_room\",\"uid\":\"u2\",\"room_id\":\"r1\"}"}. The
     * data string is parsed a second time. Any parse or processing error is only printed.
     */
    public void receiveSignalingMessages(String s) {
        if( !TextUtils.isEmpty(s)) {
            try {
                JSONObject json = new JSONObject(s);
                String model = json.getString(LLConstant.K_MODEL);
                String data = json.getString(LLConstant.K_DATA);
                if(!TextUtils.equals(model,LLConstant.RTC_MODEL) ||  TextUtils.isEmpty(data)) {
                    InteractLogger.w(TAG, "reveive signaling messages format invalid");
                } else {
                    JSONObject dataJson = new JSONObject(data);
                    doArrivedMessage(dataJson);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Throwable  e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLoadEngineSuccess(String roomId, String uid) {
        if( TextUtils.isEmpty(roomId) || TextUtils.isEmpty(uid)) {
            InteractLogger.e(TAG, TAG + " ERROR! onLoadEngineSuccess(), but uid or roomId is NULL!");
            return;
        }
        InteractLogger.i(TAG, TAG + ", onLoadEngineSuccess, roomId: " + roomId + ", uid:" + uid);
        if( roomId.equals(mRoomId) && uid.equals(mUserId) ) {
            startInteract();
        }
    }

    @Override
    public void onJoinChannelSuccess(String channel, String uid, int elapsed) {
        mLock.lock();
        try {
            if( mmInteractProxy != null) {
                View view = null;
                if(mEnableVideo) {
                    if(mOnEventListener != null) {
                        view = mOnEventListener.onCreateViewWithUid(uid);
                    }
                }

                mmInteractProxy.preview(true,view, mUserId);
                startTimerTask();
                mmInteractProxy.getInteractEngine().setEnableSpeakerphone(true);

            }

            if (mOnEventListener != null) {
                mOnEventListener.onStartAutomaticConversation();
            }

            sendingSignalingMessage(LLConstant.CMD_JOIN_ROOM);
            sendingSignalingMessage(LLConstant.CMD_INVITE_JOIN_ROOM);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
        StringBuffer stringBuffer = new StringBuffer();
        for (AudioVolumeInfo info : speakers) {
            stringBuffer.append(info.toString());
        }
        InteractLogger.i(TAG, "onAudioVolumeIndication, totalVolume: " + totalVolume + stringBuffer.toString());
        if (onAudioVolumeIndicationListener != null) {
            onAudioVolumeIndicationListener.onAudioVolumeIndication(speakers, totalVolume);
        }
    }

    @Override
    public void onUserOffline(String uid, int reason) {
        InteractLogger.d(TAG, "uid = " + uid + " offline--------");
    }

    @Override
    public void onUserJoined( String uid, int elapsed) {

        InteractLogger.i(TAG, "onUserJoined, uid: " + uid + ", elapsed: " + elapsed);
        mLock.lock();
        try {
            if (mOnEventListener != null) {
                mOnEventListener.onUserJoined(uid, elapsed);
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void onLeaveChannel(RtcStats rtcStats) {
        InteractLogger.d(TAG, "------onLeaveChannel----- ");
        QHVCInteractiveAutomation.OnEventListener listener;
        mLock.lock();
        try {
            // exitWorker clears the listener, so keep it for the stop notification
            listener = mOnEventListener;
        } finally {
            mLock.unlock();
        }
        exitWorker();
        mLock.lock();
        try {
            if (listener != null) {
                listener.onStopAutomaticConversation();
            }
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public void onError(int err ,int cmdId) {
        switch (err) {
            case 3603:
                InteractLogger.w(TAG, "LoadInteractEngine failed! errCode: " + cmdId);
                mLock.lock();
                try {
                    if (mOnEventListener != null) {
                        mOnEventListener.onError(err,cmdId);
                    }
                } finally {
                    mLock.unlock();
                }
                break;
            case 3601:
                InteractLogger.w(TAG, "加入频道失败！err: " + cmdId);
                mLock.lock();
                try {
                    if (mOnEventListener != null) {
                        mOnEventListener.onError(err,cmdId);
                    }
                } finally {
                    mLock.unlock();
                }
                break;
        }
    }
    @Override
    public void onFirstRemoteVideoFrame(String uid, int width, int height, int elapsed) {
    }

    @Override
    public void onRtcStats(RtcStats 	rtcStats) {
        if (rtcStats != null) {
            InteractLogger.v(TAG, "stats: \n" + rtcStats.toString());
        }
    }

    @Override
    public void onLocalVideoStats(LocalVideoStats localVideoStats) {

    }

    @Override
    public void onRemoteVideoStats(RemoteVideoStats remoteVideoStats) {
        if (remoteVideoStats != null) {
            InteractLogger.v(TAG, "Delay :" + remoteVideoStats.delay + "\n"
                    + "Width :" + remoteVideoStats.width + "\n"
                    + "Height :" + remoteVideoStats.height + "\n"
                    + "R-Bitrate :" + remoteVideoStats.receivedBitrate + "\n"
                    + "R-Fps :" + remoteVideoStats.receivedFrameRate);
        }
    }

    @Override
    public void onChangeClientRoleSuccess(int newClientRole, int oldClientRole) {

    }

    @Override
    public void onConnectionLost(int err) {
        // Only logs; no reconnect is attempted and the caller's listener is not told.
        InteractLogger.w(TAG, "已断开！err: " + err);
    }
}
