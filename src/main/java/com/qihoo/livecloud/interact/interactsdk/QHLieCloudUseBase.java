/*
 * Abstract base for an interactive live-room engine that handles the server-side room work:
 * joining a room, pushing mix-stream layout options, heartbeats, polling the member list and
 * sending quality feedback. The constructor reads cloud-control settings that decide the feedback
 * interval and whether server-side mixing runs. roomJoinToServer splits the option info between
 * user and room level by mStreamLifeCycle and, on success, may call updateLayoutToServer, which
 * picks the member or room update endpoint; failed updates retry once a minute while
 * mJoinChannelSuc holds. getRoomNumberIDList seeds userList on its first success and later diffs
 * it to fire join and offline events. The feedback methods share lastFeedBackTime,
 * startFeedBackTime and mFeedBackOver to throttle and close the reports.
 */
package com.qihoo.livecloud.interact.interactsdk;

import android.text.TextUtils;

import com.qihoo.livecloud.interact.api.QHVCInteractiveConstant;
import com.qihoo.livecloud.interact.api.QHVCInteractiveConstant.StreamLifeCycle;
import com.qihoo.livecloud.interact.api.QHVCInteractiveEventHandler;
import com.qihoo.livecloud.interact.api.QHVCInteractiveMixStreamConfig;
import com.qihoo.livecloud.interact.api.QHVCInteractiveMixStreamRegion;
import com.qihoo.livecloud.interact.net.ServerApi;
import com.qihoo.livecloud.interact.utils.InteractLogger;
import com.qihoo.livecloud.interact.utils.SDKInteractCloudControl;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.LiveCloudConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Subclasses supply the rest of the engine interface; this class reads mChannelName and myUid in
 * every server call but never assigns them, so they must be set before any of these methods run.
 */
public abstract class QHLieCloudUseBase implements QHLiveCloudInteractEngine {

    private static final String TAG = "LiveCloudInteract";

    protected QHLCInteractFeedback mFeedBack;
    protected QHLCQOSStats mQosStats;
    protected String mChannelName;
    /**
     * Starts as an empty string, not null, so calls made before a uid is set pass "" to the server
     * and logs.
     */
    protected String myUid = "";
    protected LiveCloudConfig liveCloudConfig;
    protected QHVCInteractiveEventHandler mEngineEventHandler;
    //--------------------------------------------------------------------
    //统计相关
    protected int mFeedBackStatusInterval = 0;//心跳状态上报间隔
    /**
     * Overwritten in the constructor with combinedTask == 1 only when the cloud-control config
     * parses; otherwise it stays true.
     */
    protected boolean mUseLiveCloudCombineStream = true;//是否使用天象混流
    //--------------------------------------------------------------------

    //混流相关
    protected QHVCInteractiveMixStreamConfig mMixStreamConfig;//混合配置,外部设置进来的
    /**
     * Serialized together with mMixStreamConfig by mFeedBack.getMergeStreamOptionInfo into the
     * option string sent to the server.
     */
    protected QHVCInteractiveMixStreamRegion[] mMixStreamRegions;//所有region布局信息
    /**
     * Chooses whether option info travels at room level (BIND_ROOM) or user level, both at join
     * and in later layout updates.
     */
    protected StreamLifeCycle mStreamLifeCycle = StreamLifeCycle.BIND_ROOM;//混合流的生命周期
    /**
     * Only a value equal to CLIENT_ROLE_BROADCASTER lets periodic RTC feedback through.
     */
    protected int mCurrRoleMode;
    /**
     * Sent with the join QoS dot and every feedback report.
     */
    protected String mActualRoleMode = "anchor";//用户角色，默认主播：anchor

    //--------------------------------------------------------------------
    //反馈相关
    private long lastFeedBackTime = System.currentTimeMillis();
    protected long startFeedBackTime = System.currentTimeMillis();
    /**
     * Periodic RTC feedback is sent only while this is false; it starts true and
     * feebackForLeaveChannel sets it true again.
     */
    protected AtomicBoolean mFeedBackOver = new AtomicBoolean(true);
    /**
     * Gates the layout-update retries: once false, a failed update is not retried.
     */
    protected AtomicBoolean mJoinChannelSuc = new AtomicBoolean(false);
    /**
     * While true, the next successful member fetch only seeds userList and fires no join or
     * offline events.
     */
    private boolean isFirstGetRoomNumberIDList = true;//是否是第一次获取房间成员信息
    private List<String> userList = new ArrayList<>();//当前房间成员信息
    //--------------------------------------------------------------------

    protected List<String> offLineUserList = new ArrayList<>();//下线用户名单

    /**
     * 构造函数
     */
    public QHLieCloudUseBase(QHLCQOSStats qosStats, String vendor) {
        mQosStats = qosStats;
        liveCloudConfig = QHLiveCloudConfig.getInstance().getLiveCloudConfig();
        mFeedBack = new QHLCInteractFeedback(liveCloudConfig.getSid(), vendor);
        mFeedBack.setCid(liveCloudConfig.getCid());

        // If parsing yields null, the defaults stay: interval 0 (raised to 10 below) and server
        // mixing on.
        SDKInteractCloudControl controlPublisher = SDKInteractCloudControl.fromJsonString(CloudControlManager.getInstance().getConfigJson());
        if (null != controlPublisher) {
            mFeedBackStatusInterval = controlPublisher.getStreamStatusInterval();
            int  combinedTask = controlPublisher.getCombinedTask();
            mUseLiveCloudCombineStream = combinedTask == 1;
        }
        // A missing, zero or negative interval becomes 10 seconds, e.g. a configured 0 gives a
        // report at most every 10000 ms.
        if (mFeedBackStatusInterval < 1) {
            mFeedBackStatusInterval = 10;
        }
    }

    protected void setInteractiveEventHandler(QHVCInteractiveEventHandler eventHandler) {
        mEngineEventHandler = eventHandler;
    }

    /**
     * 通知服务器加入房间，这是对房间里所有成员都产生作用的接口
     */
    protected void roomJoinToServer(final String optionInfo, final RoomJoinCallback roomJoinCallback, String vendor) {
        String pushAddr = QHLiveCloudConfig.getInstance().getPushAddress();
        String pullAddr = QHLiveCloudConfig.getInstance().getPullAddress();
        //根据混合流生命周期 判断添加到房间级别还是用户级别的option信息
        String userOption = mStreamLifeCycle == QHVCInteractiveConstant.StreamLifeCycle.BIND_ROOM ? "" : optionInfo;

        // Empty string when no mix config or no mix address is set, so the server call never
        // receives null here.
        String roomPush = getMixStreamPushAddress();
        String roomOpt = mStreamLifeCycle == QHVCInteractiveConstant.StreamLifeCycle.BIND_ROOM ? optionInfo : "";
        // Captured before the request so both outcomes report the round-trip time in the join QoS
        // dot.
        final long startTime = System.currentTimeMillis();
        ServerApi.ResultCallback<String> callback = new ServerApi.ResultCallback<String>() {

            @Override
            public void onSuccess(String data) {
                if (mQosStats != null) {
                    mQosStats.dotWBRoomJoin(0, optionInfo, mActualRoleMode, System.currentTimeMillis() - startTime);
                }
                //服务端混流
                if(mUseLiveCloudCombineStream) {
                    // The first layout push starts at retry count 0 and is issued before the
                    // caller's onJoinSuccess, only when server-side mixing is enabled.
                    updateLayoutToServer(0);
                }

                if (roomJoinCallback != null) {
                    roomJoinCallback.onJoinSuccess();
                }
                InteractLogger.i(TAG, "LiveCloudInteract, roomJoinToServer success, roomId:" + mChannelName + ",uid:" + myUid);
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                if (mQosStats != null) {
                    mQosStats.dotWBRoomJoin(errCode, optionInfo, mActualRoleMode, System.currentTimeMillis() - startTime);
                }
                InteractLogger.e(TAG, "LiveCloudInteract, roomJoinToServer failed, errCode : " + errCode + ", errMsg:" + errMsg + "， roomId: " + mChannelName + ", uid: " + myUid);
                if (roomJoinCallback != null) {
                    roomJoinCallback.onJoinFailed(errCode, errMsg);
                }
                // On failure both the caller's callback and the engine handler hear about it, the
                // handler as a JOIN_ERR.
                if (mEngineEventHandler != null) {
                    mEngineEventHandler.onError(QHVCInteractiveConstant.ErrorType.JOIN_ERR, errCode);
                }
            }
        };
        ServerApi.roomJoin(mChannelName, myUid, pushAddr, pullAddr, userOption, vendor, roomPush, roomOpt, callback);
    }

    /**
     * Lets the caller of roomJoinToServer react to the server's answer; either method may be
     * skipped by passing a null callback.
     */
    protected interface RoomJoinCallback {

        public void onJoinSuccess();

        public void onJoinFailed(int errCode, String errMsg);
    }


    /**
     * 设置混流布局
     */
    protected void updateLayoutToServer(final int currRetryTimes) {
        // The option string is built from the current config and regions here; retries resend that
        // same string, so a later layout change needs a new call to this method.
        InteractLogger.i(TAG, "do updateLayoutToServer, currRetryTimes: " + currRetryTimes);
        if (mFeedBack != null) {
            final String optionInfo = mFeedBack.getMergeStreamOptionInfo(mMixStreamConfig, mMixStreamRegions);
            //根据流的生命周期,分两种接口通知服务器
            if (mStreamLifeCycle == StreamLifeCycle.BIND_USER) {//混合流生命周期跟用户同生命周期
                roomUpdateUserOptionToServer(optionInfo, currRetryTimes);
            } else {
                roomUpdateRoomOptionToServer(optionInfo, currRetryTimes);
            }
        }
    }


    /**
     * 通知服务器用户的混流信息
     */
    protected void roomUpdateUserOptionToServer(final String userOption, final int currRetryTimes) {
        ServerApi.roomUpdateMemberOption(mChannelName, myUid, userOption, new ServerApi.ResultCallback<String>() {

            @Override
            public void onSuccess(String data) {
                InteractLogger.i(TAG, "LiveCloudInteract, roomUpdateUserOptionToServer success, roomId:" + mChannelName + ",uid:" + myUid);
                // Success and each failed attempt both record a 323 stat, so one update can
                // produce up to six dots.
                dotWBMixStreamInfoUpdate(userOption, 0);
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                InteractLogger.e(TAG, "LiveCloudInteract, roomUpdateUserOptionToServer failed, errCode : " + errCode + ","
                        + " errMsg:" + errMsg + "， roomId: " + mChannelName + ", uid: " + myUid);
                dotWBMixStreamInfoUpdate(userOption, errCode);
                //失败重试五次,每次间隔一分钟
                if (mJoinChannelSuc.get() && currRetryTimes < 5) {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(60 * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            roomUpdateUserOptionToServer(userOption, currRetryTimes + 1);
                        }
                    } .start();
                }
            }
        });
    }

    /**
     * 通知服务器房间的混流信息
     */
    protected void roomUpdateRoomOptionToServer(final String roomOption, final int currRetryTimes) {
        // Same flow as the member update, but success records the stat without a log line.
        ServerApi.roomUpdateRoomOption(mChannelName, myUid, roomOption, new ServerApi.ResultCallback<String>() {

            @Override
            public void onSuccess(String data) {
                dotWBMixStreamInfoUpdate(roomOption, 0);
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                InteractLogger.e(TAG, "LiveCloudInteract, roomUpdateRoomOptionToServer failed, errCode : " + errCode + ","
                        + " errMsg:" + errMsg + "， roomId: " + mChannelName + ", uid: " + myUid);
                dotWBMixStreamInfoUpdate(roomOption, errCode);
                //失败重试五次,每次间隔一分钟
                if (mJoinChannelSuc.get() && currRetryTimes < 5) {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(60 * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            roomUpdateRoomOptionToServer(roomOption, currRetryTimes + 1);
                        }
                    } .start();
                }
            }
        });
    }


    /**
     * Records event 323 with the lifecycle and the option string sent; errCode is 0 for success.
     */
    private void dotWBMixStreamInfoUpdate(String optionInfo, int errCode) {
        if (mQosStats != null) {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("streamLifeCycle", mStreamLifeCycle);
            hashMap.put("userOption", optionInfo);
            mQosStats.notifyStat(323, errCode, hashMap);
        }
    }

    /**
     * 通知房间心跳状态
     */
    protected void roomUserHeartbeatToServer() {
        // Single request with no retry; both outcomes only log and record the round-trip time.
        final long startTime = System.currentTimeMillis();
        ServerApi.ResultCallback<String> resultCallback = new ServerApi.ResultCallback<String>() {

            @Override
            public void onSuccess(String data) {
                InteractLogger.i(TAG, "LiveCloudInteract, roomUserHeartbeatToServer success, roomId:" + mChannelName + ", uid:" + myUid);
                if (mQosStats != null) {
                    mQosStats.dotWBRoomUserHeartbeat(0, System.currentTimeMillis() - startTime);
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                InteractLogger.e(TAG, "LiveCloudInteract, roomUserHeartbeatToServer failed, errCode : " + errCode + ", " + "errMsg:" + errMsg);
                if (mQosStats != null) {
                    mQosStats.dotWBRoomUserHeartbeat(errCode, System.currentTimeMillis() - startTime);
                }
            }
        };
        ServerApi.roomUserHeartbeat(mChannelName, myUid, resultCallback);
    }


    /**
     * 反馈数据
     */
    protected void feedbackBegin() {
        // Opening report: a null data map, eof false and stop reason 0.
        if (mFeedBack != null) {
            mFeedBack.notifyFeedback(null, mActualRoleMode, mChannelName, QHLiveCloudConfig.getInstance().getStreamId(), false, 0);
        }
    }

    protected void feedbackForRtcStats(QHVCInteractiveEventHandler.RtcStats rtcStats) {
        if (rtcStats == null) {
            InteractLogger.e(TAG, "LiveCloudInteract, feedbackForRtcStats failed, rtcStats is NULL! ");
            return;
        }
        // Audience roles return here, so only broadcasters produce periodic reports.
        if (mCurrRoleMode != QHVCInteractiveConstant.CLIENT_ROLE_BROADCASTER) {
            return;
        }
        long fbTime = System.currentTimeMillis() - lastFeedBackTime;
        // With the default 10-second interval a report fires only when more than 10000 ms have
        // passed; lastFeedBackTime is reset right away, so timeDuration is the gap just measured.
        if (fbTime > (mFeedBackStatusInterval * 1000)) {
            lastFeedBackTime = System.currentTimeMillis();
            HashMap<String, Object> hashFeedbackDot = new HashMap<String, Object>();
            JSONObject ctx_json = new JSONObject();
            try {
                ctx_json.put("dst", QHLiveCloudConfig.getInstance().getPullAddress());

                String mixStreamAddr = null;
                int mixStreamVideoWidth = 0;
                int mixStreamVideoHeight = 0;
                // Without a mix config the address stays null and the sizes stay 0, which leads to
                // mode 1 below.
                if (mMixStreamConfig != null) {//添加混流地址
                    mixStreamAddr = mMixStreamConfig.getMixStreamAddr();
                    mixStreamVideoWidth = mMixStreamConfig.getCanvasWidth();
                    mixStreamVideoHeight = mMixStreamConfig.getCanvasHeight();
                }

                // A non-empty mix address switches the report to mode 3 and adds the mix target
                // and canvas size; otherwise mode 1 with only dst.
                if (!TextUtils.isEmpty(mixStreamAddr)) {//添加混流地址,则上报模式改为混流
                    ctx_json.put("mode", 3);
                    ctx_json.put("mix_dst", mixStreamAddr);
                    ctx_json.put("out_width", mixStreamVideoWidth);
                    ctx_json.put("out_height", mixStreamVideoHeight);
                } else {
                    ctx_json.put("mode", 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            hashFeedbackDot.put("sendQuality", rtcStats.quality);
            hashFeedbackDot.put("sendBitrate", rtcStats.txVideoKBitRate);
            hashFeedbackDot.put("sendFps", rtcStats.fps);
            hashFeedbackDot.put("sendAudioBitRate", rtcStats.txAudioKBitRate);
            long tt = System.currentTimeMillis() - startFeedBackTime;
            hashFeedbackDot.put("totalTime", tt);
            hashFeedbackDot.put("timeDuration", fbTime);
            String rtc_ctx = ctx_json.toString();
            hashFeedbackDot.put("rtc_ctx", rtc_ctx);
            // The interval timer has already been reset even when mFeedBackOver blocks sending, so
            // a suppressed report still starts a new interval.
            if (mFeedBack != null && !mFeedBackOver.get()) {
                mFeedBack.notifyFeedback(hashFeedbackDot, mActualRoleMode, mChannelName, QHLiveCloudConfig.getInstance().getStreamId(), false, 0);
            }
        }
    }

    /**
     * Final report with eof true and the given stop reason; it does not check mFeedBackOver, so it
     * is sent even if feedback already ended.
     */
    protected void feebackForLeaveChannel(int txQuality, int txVideoBitrate, int videoFps, int txAudioBitrate, int stopReason) {
        HashMap<String, Object> hashFeedbackDot = new HashMap<String, Object>();
        long tt = System.currentTimeMillis() - startFeedBackTime;
        // Measured from the last periodic report, or from construction if none fired.
        long td = System.currentTimeMillis() - lastFeedBackTime;
        hashFeedbackDot.put("totalTime", tt);
        hashFeedbackDot.put("timeDuration", td);
        hashFeedbackDot.put("sendQuality", txQuality);
        hashFeedbackDot.put("sendBitrate", txVideoBitrate);
        hashFeedbackDot.put("sendFps", videoFps);
        hashFeedbackDot.put("sendAudioBitRate", txAudioBitrate);
        if (mFeedBack != null) {
            mFeedBack.notifyFeedback(hashFeedbackDot, mActualRoleMode, mChannelName, QHLiveCloudConfig.getInstance().getStreamId(), true, stopReason);
            InteractLogger.i(TAG, "LiveCloudInteract, feebackForLeaveChannel, eof=true");
            // Marks feedback as ended so later RTC stats are not reported; only happens when
            // mFeedBack exists.
            mFeedBackOver.set(true);
        }
    }


    //房间人员加入和离开
    protected void getRoomNumberIDList() {
        ServerApi.ResultCallback<List<String>> resultCallback = new ServerApi.ResultCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> data) {
                InteractLogger.i(TAG, "LiveCloudInteract, getRoomNumberIDList success, data:" + data);
                // The first answer becomes the baseline without events, so members already present
                // are never announced as joined.
                if (isFirstGetRoomNumberIDList) {//第一次不做检测
                    userList.clear();
                    userList.addAll(data);
                    isFirstGetRoomNumberIDList = false;
                } else {
                    checkUserhasChange(data, userList);
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                // A failed fetch only logs; userList keeps its previous contents until the next
                // success.
                InteractLogger.e(TAG, "LiveCloudInteract, getRoomNumberIDList failed, errCode : " + errCode + ", errMsg:" + errMsg);
            }
        };
        ServerApi.getRoomMemberIDList(mChannelName, myUid, resultCallback);
        InteractLogger.i(TAG, "LiveCloudInteract, getRoomNumberIDList mChannelName:" + mChannelName + ",userID:" + myUid);
    }

    private void checkUserhasChange(List<String> newList, List<String> oldList) {
        InteractLogger.e(TAG, "****QHLiveCloudUseAgroa----checkUserhasChange（）):" + "newList:" + newList + "oldList:" + oldList);
        boolean isChange = true;
        // Same size and every new id present counts as unchanged, e.g. old [a, b] and new [b, a];
        // new [a, c] has the same size but c is missing, so the list is updated.
        if (newList.size() == oldList.size() && oldList.containsAll(newList)) {
            isChange = false;
        }
        if (isChange) {
            updateUserList(newList);
        }
    }


    /**
     * 用户收到房间变化的通知
     */
    protected void updateUserList(List<String> newList) {
        // Joins are handled first: each unseen id fires onUserJoined with -2, is appended and is
        // dropped from offLineUserList; the list changes even without a handler.
        for (String user : newList) {//检测上线
            if (!userList.contains(user)) {//新加入用户
                if (mEngineEventHandler != null) {
                    mEngineEventHandler.onUserJoined(user, -2);
                    InteractLogger.e("Logger", "****QHLiveCloudUseAgroa----updateUserList:onUserJoined:" + user);
                }
                userList.add(user);
                offLineUserList.remove(user);
            }
        }
        //检测下线
        ArrayList<String> tempList = new ArrayList<String>();
        for (String uidTmp : userList) {
            if (!newList.contains(uidTmp)) {//下线用户
                tempList.add(uidTmp);
                if (mEngineEventHandler != null) {
                    mEngineEventHandler.onUserOffline(uidTmp, QHVCInteractiveConstant.UserOfflineReason.USER_OFFLINE_DROPPED);
                    InteractLogger.e("Logger", "****QHLiveCloudUseAgroa----updateUserList:onUserOffline:" + uidTmp + ", reason: " + 1);
                }
            }
        }
        userList.removeAll(tempList);
        offLineUserList.addAll(tempList);
    }


    /**
     * 上报混流厂商的混流状态
     */
    protected void dotVendorMixStreamUpdate() {
        if (mQosStats != null) {
            // Same payload shape as the 323 stat, but recorded as event 324 with errCode 0 and
            // built from the current layout.
            final String optionInfo = mFeedBack.getMergeStreamOptionInfo(mMixStreamConfig, mMixStreamRegions);
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("streamLifeCycle", mStreamLifeCycle);
            hashMap.put("userOption", optionInfo);
            mQosStats.notifyStat(324, 0, hashMap);
        }
    }

    /**
     * Returns "" instead of null, both when no mix config exists and when its address is empty.
     */
    private String getMixStreamPushAddress() {
        String address = "";
        if (mMixStreamConfig != null) {//添加混流地址
            address = mMixStreamConfig.getMixStreamAddr();
            address = TextUtils.isEmpty(address) ? "" : address;
        }
        InteractLogger.i(TAG, "MixStreamPushAddress****address:" + address);
        return address;
    }


}
