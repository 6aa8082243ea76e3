/*
 * Implements the interactive engine on top of the Zego AV kit and keeps a live cloud room server,
 * plus QoS and feedback reporting, in step with Zego's callbacks. joinChannel registers the
 * callbacks and logs in; onLoginChannel publishes at once for a broadcaster, and onPublishSucc
 * joins the room server and starts feedback. Publish quality updates act as the clock for the QoS
 * heartbeat, the feedback and the room heartbeat, while play callbacks drive join, offline and
 * remote stats events. setClientRole starts or stops publishing, and the later publish callbacks
 * and server answers confirm the switch. Remote views occupy slots tracked in viewIndexMap, and
 * destroy tears everything down under destoryLock, which server requests also take.
 */
package com.qihoo.livecloud.interact.sdk.zego;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.qihoo.livecloud.interact.api.QHVCInteractiveAudioFrameCallback;
import com.qihoo.livecloud.interact.api.QHVCInteractiveConstant;
import com.qihoo.livecloud.interact.api.QHVCInteractiveEventHandler;
import com.qihoo.livecloud.interact.api.QHVCInteractiveLocalAudioCallback;
import com.qihoo.livecloud.interact.api.QHVCInteractiveLocalVideoRenderCallback;
import com.qihoo.livecloud.interact.api.QHVCInteractiveMixStreamConfig;
import com.qihoo.livecloud.interact.api.QHVCInteractiveMixStreamRegion;
import com.qihoo.livecloud.interact.api.QHVCInteractiveRemoteVideoRenderCallback;
import com.qihoo.livecloud.interact.interactsdk.QHLCInteractFeedback;
import com.qihoo.livecloud.interact.interactsdk.QHLCQOSStats;
import com.qihoo.livecloud.interact.interactsdk.QHLiveCloudConfig;
import com.qihoo.livecloud.interact.interactsdk.QHLiveCloudInteractEngine;
import com.qihoo.livecloud.interact.net.ServerApi;
import com.qihoo.livecloud.interact.sdk.recorder.general.QHVideoRecorder;
import com.qihoo.livecloud.interact.utils.InteractLogger;
import com.qihoo.livecloud.interact.utils.SDKInteractCloudControl;
import com.qihoo.livecloud.settings.GPWebrtcSettings;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.LiveCloudConfig;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.Stats;
import com.zego.zegoavkit2.AuxData;
import com.zego.zegoavkit2.ZegoAVKit;
import com.zego.zegoavkit2.ZegoAVKitCommon;
import com.zego.zegoavkit2.ZegoAvConfig;
import com.zego.zegoavkit2.callback.IZegoAudioPrepCallback2;
import com.zego.zegoavkit2.callback.ZegoAudioRecordCallback;
import com.zego.zegoavkit2.callback.ZegoExternalRenderCallback;
import com.zego.zegoavkit2.callback.ZegoLiveCallback;
import com.zego.zegoavkit2.callback.ZegoLiveEventCallback;
import com.zego.zegoavkit2.entities.ZegoPlayStreamQuality;
import com.zego.zegoavkit2.entities.ZegoPublishStreamQuality;
import com.zego.zegoavkit2.entity.MixStreamInfo;
import com.zego.zegoavkit2.entity.ZegoAudioFrame;
import com.zego.zegoavkit2.entity.ZegoUser;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter that drives the Zego AV kit behind the QHLiveCloudInteractEngine interface and also
 * keeps the live cloud room server (join, heartbeat, layout, quit) and the QoS and feedback
 * reporting in step with the Zego callbacks.
 */
public class QHLiveCloudUseZego implements QHLiveCloudInteractEngine {

    /**
     * Log tag passed to every tagged InteractLogger and Logger call here. Some calls log under
     * "Logger" instead, so grep for both when tracing a session.
     */
    private static final String LT = "LiveCloudInteract";

    /**
     * Kit taken from the shared QHLiveCloudZegoMananger. It stays null until the context
     * constructor runs, and destroy sets it back to null. startPublish refetches it from the
     * manager when it is null, while most other methods return ERROR_ZEGOAVKIT_IS_NULL instead.
     */
    private ZegoAVKit mZegoAVKit = null;
    /**
     * Login identity, created once and then updated in place by joinChannel and setupLocalVideo,
     * so both paths always refer to the same object.
     */
    private ZegoUser zegoUser;
    /**
     * Video settings. setVideoProfile replaces this with a fresh High config on each call, while
     * setVideoProfileEx edits the existing one and only creates one when none exists yet. destroy
     * clears it.
     */
    private ZegoAvConfig mZegoAvConfig;

    /**
     * Current and previous role, both set by doSetClientRole. The pair is handed to
     * onChangeClientRoleSuccess once a switch is confirmed. Before the first setClientRole call
     * both hold 0, so neither the broadcaster nor the audience branch applies.
     */
    private int mCurrRoleMode;
    private int mOldRoleMode;
    /**
     * Local uid. It is also the Zego stream id, because startPublish publishes under userID, and
     * remote streams are likewise keyed by uid.
     */
    private String userID;
    private String mChannelName;
    /**
     * App event handler. Every use here checks it for null, so an engine built with the default
     * constructor raises no events.
     */
    private QHVCInteractiveEventHandler eventCallBack;
    private QHLiveCloudVideoSourceForZego mVideoSource;

    /**
     * Exists only when external render was requested in the constructor. Preview, camera switching
     * and the local view then go through it instead of the kit.
     */
    private QHVideoRecorder mSDKVideoRecorder;
    private QHLCQOSStats mQosStats;

    /**
     * Identity string sent to QoS and feedback. joinChannel sets "anchor" or "guest" from the
     * channel name, and doSetClientRole overwrites it with "anchor" or "audience", so the last of
     * these calls wins.
     */
    private String mActualRoleMode = "anchor";

    /**
     * Camera side. switchCamera toggles it, and startPublish applies it to the kit on each
     * publish.
     */
    private boolean frontCamera = true;

    /**
     * Cached speaker state returned by isSpeakerphoneEnabled. It changes only when
     * setEnableSpeakerphone finds a kit.
     */
    private boolean enableSpeakerphone = true;

    /**
     * These two flags are fixed by the constructor and choose between Zego capture and render,
     * external capture, and external render in setupLocalVideo, startPreview, stopPreview and
     * switchCamera.
     */
    private boolean mUseVideoCapture = false;

    private boolean mUseExternalRender = false;

    /**
     * True from onPublishSucc until onPublishStop or leaveChannel. updateMixStreamConfig refuses
     * to apply a layout while it is false, and failed layout updates only retry while it is true.
     */
    private AtomicBoolean mJoinChannelSuc = new AtomicBoolean(false);

    /**
     * Set by a successful onLoginChannel and cleared nowhere in this class. doSetClientRole uses
     * it to decide between only recording the role and acting on it at once.
     */
    private AtomicBoolean mLoginSuc = new AtomicBoolean(false);

    /**
     * False from joinChannel, true after leaveChannel has stopped publishing. onPublishStop sends
     * onLeaveChannel only when it is set, so a normal stop caused by a role change does not look
     * like leaving.
     */
    private AtomicBoolean mLeaveChannle = new AtomicBoolean(false);

    /**
     * Set after a role switch to broadcaster has started a publish. onPublishSucc reads it to tell
     * that publish apart from the first one, then clears it.
     */
    private AtomicBoolean mChangeRoleToPublish = new AtomicBoolean(false);

    /**
     * Set after a role switch to audience has stopped publishing. onPublishStop then quits the
     * room server, and the quit callback confirms the role change and clears the flag.
     */
    private AtomicBoolean mChangeRoleToStopPublish = new AtomicBoolean(false);

    /**
     * Reset by joinChannel. The elapsed time in the join events is measured from here.
     */
    private long startLoginTime = System.currentTimeMillis();
    /**
     * Time of the last QoS heartbeat (stat 307). The constructor backdates it so the first publish
     * quality update sends one.
     */
    private long mLastHeartBeatTime = System.currentTimeMillis();

    /**
     * Time of the last room server heartbeat, compared against the configured heartbeat duration.
     */
    private long mLastHeartBeatTime_waterBear = System.currentTimeMillis();

    /**
     * startPublishTime feeds totalDuration in the stats. The two feedback times give the whole
     * session length and the gap since the previous feedback report.
     */
    private long startPublishTime = System.currentTimeMillis();
    private long startFeedBackTime = System.currentTimeMillis();
    private long lastFeedBackTime = System.currentTimeMillis();

    /**
     * Most recent publish quality values. They are cached so that onPublishStop, leave feedback
     * and onLeaveChannel can report them after the stream has stopped.
     */
    private int lastPublishQuality;
    private double lastPublishFPS;
    private double lastPublishBitrate;
    private double lastPublishAudioBitrate;

    /**
     * Feedback period in seconds. It comes from cloud control and falls back to 10.
     */
    private int mFeedBackStatusInterval = 0;
    /**
     * Feedback reporter. It is nulled by destroy, and most uses check for null first.
     */
    QHLCInteractFeedback mFeedBack;

    /**
     * Starts true, so no periodic feedback is sent until onPublishSucc clears it. onPublishStop
     * and the leave feedback set it again.
     */
    private AtomicBoolean mFeedBackOver = new AtomicBoolean(true);

    // true: the layout is sent to the live cloud server for combining; false: Zego mixes the stream itself
    private boolean mUseLiveCloudCombineStream = true;

    /**
     * Layout state. The config supplies the mix address and canvas size, the regions the per-user
     * layout, and the life cycle whether the layout is tied to the room or to the user.
     */
    private QHVCInteractiveMixStreamConfig mMixStreamConfig;
    private QHVCInteractiveMixStreamRegion[] mMixStreamRegions;
    private QHVCInteractiveConstant.StreamLifeCycle mStreamLifeCycle = QHVCInteractiveConstant.StreamLifeCycle.BIND_ROOM;

    /**
     * Receives raw recorded audio through zegoAudioRecordCallback. setAudioFrameCallback turns
     * Zego recording on or off along with it.
     */
    private QHVCInteractiveAudioFrameCallback mAudioFrameCallback;

    /**
     * Gets each captured PCM frame in zegoAudioPrepCallback2 and may return replacement samples.
     */
    private QHVCInteractiveLocalAudioCallback mLocalAudioCallback;


    /**
     * Single-thread timer for volume reports. It exists only between the first volume indication
     * request and cancelAudioVolumeIndication.
     */
    private ScheduledExecutorService mExecutorService = null;

    /**
     * Stream id mapped to the time its remote stats were last reported, so each stream reports at
     * most once a minute.
     */
    private HashMap<String, Long> lastRemoteStatsMap = new HashMap<>();
    /**
     * Stream id mapped to uid, filled when a remote stream starts playing and read by the play
     * callbacks. Because setupRemoteVideo uses the uid as the stream id, its entries map a uid to
     * itself.
     */
    private HashMap<String, String> userStreamIdMap = new HashMap<>();

    /**
     * Uid mapped to the Zego view slot its stream plays on. Writes happen under viewIndexMapLock,
     * and the slot also serves as the channel index in external render and mute calls.
     */
    private HashMap<String, ZegoAVKitCommon.ZegoRemoteViewIndex> viewIndexMap = new HashMap<>();

    /**
     * The twenty view slots, in the order caluViewIndex searches them for a free one.
     */
    private ZegoAVKitCommon.ZegoRemoteViewIndex[] allViewIndex = new ZegoAVKitCommon.ZegoRemoteViewIndex[]{
            ZegoAVKitCommon.ZegoRemoteViewIndex.First, ZegoAVKitCommon.ZegoRemoteViewIndex.Second,
            ZegoAVKitCommon.ZegoRemoteViewIndex.Third, ZegoAVKitCommon.ZegoRemoteViewIndex.Fourth,
            ZegoAVKitCommon.ZegoRemoteViewIndex.Fifth, ZegoAVKitCommon.ZegoRemoteViewIndex.Sixth,
            ZegoAVKitCommon.ZegoRemoteViewIndex.Seventh, ZegoAVKitCommon.ZegoRemoteViewIndex.Eighth,
            ZegoAVKitCommon.ZegoRemoteViewIndex.Ninth, ZegoAVKitCommon.ZegoRemoteViewIndex.Tenth,
            ZegoAVKitCommon.ZegoRemoteViewIndex.Eleventh, ZegoAVKitCommon.ZegoRemoteViewIndex.Twelveth,
            ZegoAVKitCommon.ZegoRemoteViewIndex.Thirteenth, ZegoAVKitCommon.ZegoRemoteViewIndex.Fourteenth,
            ZegoAVKitCommon.ZegoRemoteViewIndex.Fifteenth, ZegoAVKitCommon.ZegoRemoteViewIndex.Sixteenth,
            ZegoAVKitCommon.ZegoRemoteViewIndex.Seventeenth, ZegoAVKitCommon.ZegoRemoteViewIndex.Eighteenth,
            ZegoAVKitCommon.ZegoRemoteViewIndex.Nineteenth, ZegoAVKitCommon.ZegoRemoteViewIndex.Twentieth};


    /**
     * Guards viewIndexMap between the app thread, the volume timer thread and Zego's render
     * callback.
     */
    private Object viewIndexMapLock = new Object();

    /**
     * Read once in the constructor. Several server calls run only while it is non-null, but it is
     * never cleared, so those checks only matter under destoryLock.
     */
    private LiveCloudConfig liveCloudConfig;

    /**
     * First role ever passed to setClientRole, 0 until then. It decides whether onLoginChannel or
     * onPublishSucc reports the channel join.
     */
    private int firstInRole = 0;

    /**
     * Remembered mute state, so that streams set up later in setupRemoteVideo are muted too.
     */
    private boolean muteAllRemoteVideoStreams = false;


    // users currently known to be in the room
    private List<String> userList = new ArrayList<>();
    // count of consecutive empty quality reports per stream
    private Map<String, Integer> checkOffLineList = new HashMap<>();
    // users reported as offline
    private List<String> offLineUserList = new ArrayList<>();
    /**
     * True until the first member list arrives. That list only seeds userList.
     */
    private boolean isFirstGetRoomNumberIDList = true;

    /**
     * Filled by setParameters. Only deviceType changes behaviour, in setVideoProfileEx; width and
     * height are only logged.
     */
    private String deviceType = "";
    private int deviceWidth = 0;
    private int deviceHeight = 0;

    /**
     * destoryLock serialises destroy with server requests. isDestory becomes true at the end of
     * destroy and stops getRoomNumberIDList from starting new requests.
     */
    private Object destoryLock = new Object();
    private boolean isDestory = false;


    /**
     * Sets up config, QoS and feedback, reads cloud control and starts the timers. It does not
     * touch the Zego kit, so on its own it leaves mZegoAVKit null.
     */
    public QHLiveCloudUseZego() {
        liveCloudConfig = QHLiveCloudConfig.getInstance().getLiveCloudConfig();
        // Keyed by the session id from the shared live cloud config. The context constructor
        // replaces this instance with the one its caller passes in.
        mQosStats = new QHLCQOSStats(liveCloudConfig.getSid());
        mFeedBack = new QHLCInteractFeedback(liveCloudConfig.getSid(), "zego");
        mFeedBack.setCid(liveCloudConfig.getCid());
        frontCamera = true;
        // Backdated by one minute so that the first publish quality update sends a QoS heartbeat
        // straight away.
        mLastHeartBeatTime = System.currentTimeMillis() - 60 * 1000;
        // The room heartbeat timer starts now, so the first room heartbeat waits about one
        // heartbeat duration after construction.
        mLastHeartBeatTime_waterBear = System.currentTimeMillis();

        // Cloud control can override the feedback interval and choose the combine mode.
        // combinedTask 1 selects live cloud combining.
        SDKInteractCloudControl controlPublisher = SDKInteractCloudControl.fromJsonString(CloudControlManager.
                getInstance().getConfigJson());

        if (controlPublisher != null) {
            // Example: an interval of 0 from cloud control is raised to 10 below, while 5 stays at
            // 5 seconds.
            mFeedBackStatusInterval = controlPublisher.getStreamStatusInterval();
            int combinedTask = controlPublisher.getCombinedTask();
            mUseLiveCloudCombineStream = (combinedTask == 1);
        }
        // Values under 1 s, including a missing config, fall back to a 10 s feedback interval.
        if (mFeedBackStatusInterval < 1) {
            mFeedBackStatusInterval = 10;
        }
    }

    /**
     * Builds the default state, then initialises the shared Zego manager and takes the kit and
     * video source from it. All instances made this way share that one kit.
     */
    public QHLiveCloudUseZego(Context context, String appId, String key, boolean bUseVideoCapture, boolean bUseExternalRender, QHVCInteractiveEventHandler handler, QHLCQOSStats qosStats) {
        this();
        eventCallBack = handler;

        // The sample rate must be set through the static config before initSDK creates the kit.
        int audioEncodeSampleRate = QHLiveCloudConfig.getInstance().getAudioEncodeSamplerate();
        if (audioEncodeSampleRate > 0) {
            ZegoAVKit.setConfig("audio_encoder_samplerate="+audioEncodeSampleRate);
        }

        // initSDK runs before getZegoAVKit because the kit is taken from the manager right after.
        // The kit is used below without a null check, so initSDK has to leave one in place.
        QHLiveCloudZegoMananger.getInstance().initSDK(context, appId, key, bUseVideoCapture, bUseExternalRender);
        mZegoAVKit = QHLiveCloudZegoMananger.getInstance().getZegoAVKit();
        mVideoSource = QHLiveCloudZegoMananger.getInstance().getVideoSource();

        // This replaces the QoS instance made by the default constructor with the one supplied by
        // the caller. Later code calls it without null checks, so it must not be null.
        mQosStats = qosStats;
        if (mQosStats != null) {
            // Version and identity are stamped on QoS before any join, so the join dot from
            // joinChannel already carries them.
            mQosStats.setNativeVersion(mZegoAVKit.version());
            mQosStats.setIdentity(mActualRoleMode);
        }
        mUseVideoCapture = bUseVideoCapture;
        mUseExternalRender = bUseExternalRender;
        // With external render, the recorder captures and previews through the shared video
        // source.
        if (mUseExternalRender) {
            mSDKVideoRecorder = new QHVideoRecorder(context);
            mSDKVideoRecorder.setVideoSource(mVideoSource);
        }

        if (mFeedBack != null) {
            mFeedBack.setNativeVersion(mZegoAVKit.version());
        }

        InteractLogger.i(LT, "mZegoAVKit.version():" + mZegoAVKit.version());
    }

    /**
     * Shared video source from the manager. It returns null after destroy.
     */
    public QHLiveCloudVideoSourceForZego getVideoSource() {
        return mVideoSource;
    }


    /**
     * Configures and starts the local publish. It runs from onLoginChannel for a broadcaster and
     * from doSetClientRole after login, and its result arrives through onPublishSucc or
     * onPublishStop. The order is: rate control, latency, audio bitrate, relay target, publish
     * mode, then device settings.
     */
    private void startPublish() {
        if (mZegoAVKit == null) {
            mZegoAVKit = QHLiveCloudZegoMananger.getInstance().getZegoAVKit();
            if (Logger.LOG_ENABLE) {
                InteractLogger.e(LT, "LiveCloudInteract, startPublish warning!! mZegoAVKit renew! mZegoAVKit: " + mZegoAVKit);
            }
        }
        if (mZegoAVKit != null) {

            // Rate control is switched on before each publish. A null latency mode or a bitrate of
            // 0 or less leaves Zego's current setting untouched.
            mZegoAVKit.enableRateControl(true);

            ZegoAVKitCommon.ZegoLatencyMode zegoLatencyMode = QHLiveCloudConfig.getInstance().getZegoLatencyMode();
            if (zegoLatencyMode != null) {
                InteractLogger.i(LT, "***zegoLatencyMode:" + zegoLatencyMode);
                mZegoAVKit.setLatencyMode(QHLiveCloudConfig.getInstance().getZegoLatencyMode());
            }

            int auidoBitrate = QHLiveCloudConfig.getInstance().getAudioBitrate();
            if (auidoBitrate > 0) {
                mZegoAVKit.setAudioBitrate(auidoBitrate);

            }

            // Without a mix config the address stays null, so the Zego mix branch below falls back
            // to a plain publish.
            String mixStreamAddr = null;
            int mixStreamVideoWidth = 0;
            int mixStreamVideoHeight = 0;
            if (mMixStreamConfig != null) {
                mixStreamAddr = mMixStreamConfig.getMixStreamAddr();
                mixStreamVideoWidth = mMixStreamConfig.getCanvasWidth();
                mixStreamVideoHeight = mMixStreamConfig.getCanvasHeight();
            }

            // A configured push address makes Zego relay the stream to that RTMP target as well.
            String rtmpAddr = QHLiveCloudConfig.getInstance().getPushAddress();
            if (!TextUtils.isEmpty(rtmpAddr)) {
                Map<String, Object> map = new HashMap<>();
                map.put("publish_custom_target", rtmpAddr);
                InteractLogger.i(LT, "***rtmp:" + rtmpAddr);
                mZegoAVKit.setPublishConfig(map);
            }

            // With live cloud combining, Zego only publishes a single stream. Otherwise Zego mixes
            // into mixStreamAddr when one is configured, and falls back to a plain publish when
            // none is.
            if (mUseLiveCloudCombineStream) {
                mZegoAVKit.startPublish(mChannelName, userID);
                Logger.i("Logger"," ****startPublish setupRemoteVideo,****:mChannelName:"+mChannelName+
                        "----userID:"+userID);
            } else {
                // Zego mixes the stream itself
                if (!TextUtils.isEmpty(mixStreamAddr)) {
                    // The last argument and the audio config value are passed to Zego unchanged.
                    mZegoAVKit.setMixStreamOutputAudioConfig(1);
                    mZegoAVKit.startPublishMixStream(mChannelName, userID, mixStreamAddr, mixStreamVideoWidth, mixStreamVideoHeight, 2);

                    InteractLogger.i(LT, "***mixStreamAddr:" + mixStreamAddr);

                } else {
                    mZegoAVKit.startPublish(mChannelName, userID);
                }
            }


            // Each publish turns the torch off and the mic on and reapplies frontCamera, so a mic
            // mute set earlier through muteLocalAudioStream has to be set again after publishing.
            mZegoAVKit.enableTorch(false);
            mZegoAVKit.enableMic(true);
            mZegoAVKit.setFrontCam(frontCamera);

            // Hardware decoding is requested through a static kit call on every publish.
            ZegoAVKit.requireHardwareDecoder(true);
        } else {
            InteractLogger.e(LT, "LiveCloudInteract, startPublish failed!, ZegoAVKit is null!");
        }

    }

    /**
     * Zego user name derived from the uid. Example: uid "42" gives "zego42". joinChannel and
     * setupLocalVideo both use it.
     */
    private String createUserName(String uid) {
        return "zego" + uid;
    }


    /**
     * Only stores the config and life cycle and always returns 0. They take effect at the next
     * startPublish, room join or layout update.
     */
    @Override
    public int setMixStreamInfo(QHVCInteractiveMixStreamConfig mixStreamConfig, QHVCInteractiveConstant.StreamLifeCycle lifeCycle) {
        mMixStreamConfig = mixStreamConfig;
        mStreamLifeCycle = lifeCycle;
        return 0;
    }


    /**
     * Zego event sink registered by joinChannel and cleared by destroy. The callbacks run on the
     * kit's callback thread and share the state above with the app-facing methods.
     */
    private ZegoLiveCallback mZegoLiveCallback = new ZegoLiveCallback() {
        @Override
        public void onLoginChannel(String liveChannel, int reCode) {
            // The channel reported here feeds the join events and later logs, while server calls
            // keep using mChannelName.
            QHLiveCloudUseZego.this.liveChannel = liveChannel;
            if (reCode != 0) {
                // A failed login is reported with stat 305, elapsed -1 and rejoin false, then
                // passed to the app as JOIN_ERR with Zego's code unchanged. mLoginSuc stays false,
                // so later role changes only record the role.
                HashMap<String, Object> hashMapDot = new HashMap<>();
                hashMapDot.put("channel", mChannelName);
                hashMapDot.put("uid", userID);
                hashMapDot.put("elapsed", -1);
                hashMapDot.put("rejoin", false);
                mQosStats.notifyStat(305, reCode, hashMapDot);

                if (Logger.LOG_ENABLE) {
                    InteractLogger.e(LT, "LiveCloudInteract,login failed! errCode: " + reCode + ",channel:" + liveChannel);
                }


                if (eventCallBack != null) {
                    if (Logger.LOG_ENABLE) {
                        InteractLogger.e(LT, "LiveCloudInteract,onError,  Join error, errorType: 3601" +
                                ", retCode: " + reCode + ",channel:" + liveChannel);
                    }
                    eventCallBack.onError(QHVCInteractiveConstant.ErrorType.JOIN_ERR, reCode);
                }
            } else {

                if (Logger.LOG_ENABLE) {
                    InteractLogger.i(LT, "LiveCloudInteract, login success! liveChannel: " + liveChannel);
                }
                // Login success is recorded before publishing so that a setClientRole arriving
                // afterwards acts at once instead of waiting.
                mLoginSuc.set(true);
                // anchors start publishing right after login
                if (mCurrRoleMode == QHVCInteractiveConstant.CLIENT_ROLE_BROADCASTER) {
                    startPublish();
                }

                // Both timers restart at login. onPublishSucc restarts them again for a
                // broadcaster, so its feedback totals count from the publish.
                startFeedBackTime = System.currentTimeMillis();
                startPublishTime = System.currentTimeMillis();
                int elapsed = (int) (System.currentTimeMillis() - startLoginTime);
                // A client that entered as audience (firstInRole 2) hears of the join at login. An
                // anchor hears of it in onPublishSucc instead.
                if (eventCallBack != null && firstInRole == QHVCInteractiveConstant.CLIENT_ROLE_AUDIENCE) {
                    eventCallBack.onJoinChannelSuccess(liveChannel, userID, elapsed);
                }

                // The join result dot is sent with 0 for every role; only the app event depends on
                // firstInRole.
                mQosStats.dotVDJoinChannelResult(0, elapsed);
            }

        }


        @Override
        public void onPublishSucc(String streamID, HashMap<String, Object> hashMap) {
            // Marks the channel as joined for layout updates and retries. onPublishStop and
            // leaveChannel clear it.
            mJoinChannelSuc.set(true);
            startFeedBackTime = System.currentTimeMillis();
            startPublishTime = System.currentTimeMillis();

            int elapsed = (int) (System.currentTimeMillis() - startLoginTime);
            // Only the first publish of a client that entered as anchor counts as a channel join.
            // A publish caused by a role change is reported through onChangeClientRoleSuccess
            // instead.
            if (eventCallBack != null && firstInRole == QHVCInteractiveConstant.CLIENT_ROLE_BROADCASTER && !mChangeRoleToPublish.get()) {
                eventCallBack.onJoinChannelSuccess(liveChannel, userID, elapsed);
            }

            // The local audio processing hook is installed on each publish success, so
            // setLocalAudioFrameCallback only affects audio once a publish has started.
            if (mZegoAVKit != null) {
                mZegoAVKit.setZegoAudioPrepCallback2(zegoAudioPrepCallback2);
            }


            // A role switch to anchor is confirmed to the app only after the room server accepts
            // the join.
            boolean changeRole = mChangeRoleToPublish.get();
            if (changeRole) {

                // Used only for a switch to anchor: success confirms the role to the app and sends
                // a start feedback, and failure does nothing further here because roomJoinToServer
                // already reports the error.
                RoomJoinCallback callback = new RoomJoinCallback() {
                    @Override
                    public void onJoinSuccess() {
                        if (eventCallBack != null) {
                            eventCallBack.onChangeClientRoleSuccess(mCurrRoleMode, mOldRoleMode);
                        }
                        if (mFeedBack != null) {
                            mFeedBack.notifyFeedback(null, mActualRoleMode, mChannelName, QHLiveCloudConfig.getInstance().getStreamId(), false, 0);
                        }
                    }

                    @Override
                    public void onJoinFailed(int errCode, String errMsg) {

                    }
                };

                // mFeedBack is dereferenced here without a null check. After destroy it is null,
                // so this path depends on the callback having been cleared first.
                String optionInfo = mFeedBack.getMergeStreamOptionInfo(mMixStreamConfig, mMixStreamRegions);
                synchronized (destoryLock) {
                    if (liveCloudConfig != null) {
                        // Unlike the first-publish path below, this call passes the layout even
                        // when Zego mixes the stream itself.
                        roomJoinToServer(optionInfo, callback);
                    }
                }

                // Cleared as soon as the join request is sent. The pending RoomJoinCallback still
                // confirms the role when the server answers.
                mChangeRoleToPublish.set(false);
            }


            // Periodic feedback resumes for this publishing session and stops again at
            // onPublishStop or leave.
            mFeedBackOver.set(false);
            // A first publish as anchor joins the room server with no confirmation callback and
            // sends a start feedback at once.
            if (mCurrRoleMode == QHVCInteractiveConstant.CLIENT_ROLE_BROADCASTER && !changeRole) {

                String optionInfo = "";
                if (mFeedBack != null) {
                    optionInfo = mFeedBack.getMergeStreamOptionInfo(mMixStreamConfig, mMixStreamRegions);
                }
                // When Zego mixes the stream itself, the room server is given no layout.
                if (!mUseLiveCloudCombineStream) {
                    optionInfo = "";
                }
                roomJoinToServer(optionInfo, null);

                if (mFeedBack != null) {
                    mFeedBack.notifyFeedback(null, mActualRoleMode, mChannelName, QHLiveCloudConfig.getInstance().getStreamId(), false, 0);
                }
            }


            // Flattens Zego's extra publish info for the log, writing String[] values in brackets,
            // for example "rtmp:[a,b,],".
            StringBuffer sb = new StringBuffer();

            if (hashMap != null) {
                Set<String> set = hashMap.keySet();
                for (String key : set) {
                    Object value = hashMap.get(key);
                    sb.append(key + ":");
                    if (value instanceof String) {
                        sb.append(value);
                    } else {
                        sb.append("[");
                        // Any value in the map that is not a String is assumed to be a String[].
                        // Any other type makes this cast throw.
                        String[] s = (String[]) value;
                        for (String v : s) {
                            sb.append(v + ",");
                        }
                        sb.append("]");
                    }
                    sb.append(",");
                }

            }
            if (Logger.LOG_ENABLE) {
                InteractLogger.i(LT, "LiveCloudInteract:onPublishSucc, streamID: " + userID + ",channel:" + liveChannel + ", map: " + sb.toString());
            }
        }


        @Override
        public void onPublishStop(int retCode, String streamID) {
            // Cleared first so that failed layout updates stop retrying once publishing has ended.
            mJoinChannelSuc.set(false);
            // The quit is told to the room server here only when the stop came from a switch to
            // audience; leaveChannel tells it itself, and an error does not.
            if (mChangeRoleToStopPublish.get()) {

                synchronized (destoryLock) {
                    if (liveCloudConfig != null) {
                        roomQuitToServer();
                    }
                }

            }

            if (Logger.LOG_ENABLE) {
                InteractLogger.i(LT, "LiveCloudInteract:onPublishStop,  callback onConnectionLost().... retCode:" + retCode + ",streamID:" + streamID + ",channel:" + liveChannel);
            }
            // Whole seconds since the last publish or login start, used for the session summary
            // and onLeaveChannel.
            long totalDuration = (System.currentTimeMillis() - startPublishTime) / 1000;

            int errCode = getErrorCode(retCode);

            // Closing feedback for this publish. It carries the last cached quality values and
            // ends periodic feedback.
            HashMap<String, Object> hashFeedbackDot = new HashMap<>();


            long tt = System.currentTimeMillis() - startFeedBackTime;
            long td = System.currentTimeMillis() - lastFeedBackTime;
            hashFeedbackDot.put("totalTime", tt);
            hashFeedbackDot.put("timeDuration", td);
            hashFeedbackDot.put("sendQuality", lastPublishQuality);
            hashFeedbackDot.put("sendBitrate", lastPublishBitrate);
            hashFeedbackDot.put("sendFps", lastPublishFPS);

            hashFeedbackDot.put("sendAudioBitRate", lastPublishAudioBitrate);
            // Example: retCode 7 maps through getErrorCode to ERR_CONNECTION_LOST and is sent as
            // the stop reason, while retCode 1 stays 1 and is sent as 0.
            int stopReason = errCode;
            // getErrorCode leaves 1 as 1. A normal stop is sent as reason 0.
            if (stopReason == 1) {
                stopReason = 0;
            }

            if (mFeedBack != null) {
                // Sent with the SN as id and eof true. Periodic feedback uses the stream id
                // instead.
                mFeedBack.notifyFeedback(hashFeedbackDot, mActualRoleMode, mChannelName,
                        QHLiveCloudConfig.getInstance().getSN(), true,
                        stopReason);

                mFeedBackOver.set(true);
            }

            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("channel", liveChannel);
            // retCode 1 is a normal stop. It is recorded as a session summary, and the app gets
            // onLeaveChannel only if leaveChannel was called. Any other code is an error and
            // reaches the app as onConnectionLost.
            if (retCode == 1) {
                hashMap.put("totalDuration", totalDuration);
                hashMap.put("txBytes", -1);
                hashMap.put("rxBytes", -1);
                hashMap.put("txKBitRate", -1);
                hashMap.put("rxKBitRate", -1);
                hashMap.put("txAudioKBitRate", -1);
                hashMap.put("rxAudioKBitRate", -1);
                hashMap.put("txVideoKBitRate", -1);
                hashMap.put("rxVideoKBitRate", -1);
                hashMap.put("cpuTotalUsage", -1);
                hashMap.put("cpuAppUsage", -1);

                // Stat 310 summarises the session with only the duration known; the traffic and
                // CPU fields are -1.
                mQosStats.notifyStat(310, 0, hashMap);

            } else {
                hashMap.put("playError", 0);
                // A publish failure is reported twice: stat 301 with playError 0 for the channel
                // and stat 312 with the stream id, both with Zego's raw code.
                mQosStats.notifyStat(301, retCode, hashMap);

                HashMap<String, Object> hashMap2 = new HashMap<>();
                hashMap2.put("channel", liveChannel);
                hashMap2.put("streamId", streamID);
                mQosStats.notifyStat(312, retCode, hashMap2);
            }
            // Any stop, normal or failed, marks the engine as not loaded.
            QHLiveCloudConfig.getInstance().setHasLoadEngine(false);

            if (eventCallBack != null) {
                if (retCode == 1) {
                    if (mLeaveChannle.get()) {
                        eventCallBack.onLeaveChannel(new QHVCInteractiveEventHandler.RtcStats((int) totalDuration, -1, -1,
                                (int) lastPublishBitrate, -1, -1, -1, -1, -1,
                                -1, -1, -1, (int) lastPublishFPS, lastPublishQuality));
                    }
                } else {
                    // Example: retCode 2 becomes ERR_TEMP_BROKEN, while an unmapped code such as
                    // 42 comes back unchanged from getErrorCode and is replaced below.
                    int returnErrCode = errCode;
                    // codes without a mapping are reported as a generic AV error
                    if (returnErrCode == retCode) {
                        returnErrCode = QHVCInteractiveConstant.ErrorCode.ERR_UNKNOWN_ERROR;
                    }
                    eventCallBack.onConnectionLost(returnErrCode);
                }
            }
        }

        @Override
        public void onMixStreamConfigUpdate(int retCode, String mixStreamID, HashMap<String, Object> streamInfo) {
            if (Logger.LOG_ENABLE) {
                InteractLogger.i(LT, "LiveCloudInteract:onMixStreamConfigUpdate, errCode : " + retCode +
                        ", mixStreamID:" + mixStreamID + ",streamInfo:" + streamInfo.toString());
            }
        }

        @Override
        public void onPlaySucc(String streamID, String liveChannel) {
            if (Logger.LOG_ENABLE) {
                InteractLogger.i(LT, "LiveCloudInteract:onPlaySucc, steamID:" + streamID + ",channel:" + liveChannel);
            }

            if (mQosStats != null) {
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("remoteUid", userID);
                mQosStats.notifyStat(322, 0, hashMap);
            }

            if (eventCallBack != null) {
                eventCallBack.onUserJoined(streamID, 0);
            }

        }

        @Override
        public void onPlayStop(int retCode, String streamID, String liveChannel) {
            if (Logger.LOG_ENABLE) {
                InteractLogger.i(LT, "LiveCloudInteract:onPlayStop, reCode:" + retCode + ",steamID:" + streamID + ",channel:" + liveChannel);
            }
            if (retCode != 1) {
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("channel", liveChannel);
                hashMap.put("playError", 1);
                mQosStats.notifyStat(301, retCode, hashMap);
            }
            if (eventCallBack != null) {
                String strUid = "";
                if (userStreamIdMap.containsKey(streamID)) {
                    strUid = userStreamIdMap.get(streamID);
                }
                int returnErrCode = QHVCInteractiveConstant.UserOfflineReason.USER_OFFLINE_QUIT;
                // retCode 1 means a normal stop; anything else is reported as a dropped user
                if (retCode != 1) {
                    returnErrCode = QHVCInteractiveConstant.UserOfflineReason.USER_OFFLINE_DROPPED;
                }
                if (Logger.LOG_ENABLE) {
                    InteractLogger.i(LT, "LiveCloudInteract: callback onUserOffline, uid:" + strUid + ",steamID:" + streamID + ", errCode:" + returnErrCode);
                }
                if (mQosStats != null) {
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("remoteUid", streamID);
                    hashMap.put("offlineReason", returnErrCode);

                    mQosStats.notifyStat(321, 0, hashMap);
                }

                eventCallBack.onUserOffline(strUid, returnErrCode);
            }
        }

        @Override
        public void onVideoSizeChanged(String streamID, int width, int height) {
            String strUid = userStreamIdMap.get(streamID);
            if (Logger.LOG_ENABLE) {
                InteractLogger.i(LT, "LiveCloudInteract:onVideoSizeChanged, steamID" + streamID + "uid: " + strUid + ",w:" + width + ",h:" + height);
            }
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("channel", mChannelName);
            hashMap.put("uid", strUid);
            hashMap.put("width", width);
            hashMap.put("height", height);
            hashMap.put("elapsed", -1);
            hashMap.put("streamId",streamID);
            mQosStats.notifyStat(318, 0, hashMap);

            if (eventCallBack != null) {
                int elapsed = 0;
                eventCallBack.onFirstRemoteVideoFrame(strUid, width, height, elapsed);
            }
        }

        @Override
        public void onTakeRemoteViewSnapshot(Bitmap bitmap, ZegoAVKitCommon.ZegoRemoteViewIndex zegoRemoteViewIndex) {
        }

        @Override
        public void onTakeLocalViewSnapshot(Bitmap bitmap) {
        }

        @Override
        public void onCaptureVideoSize(int width, int height) {
            if (Logger.LOG_ENABLE) {
                InteractLogger.i(LT, "LiveCloudInteract:onCaptureVideoSize,  width:" + width + ", height:" + height);
            }
        }

        @Override
        public void onPlayQualityUpdate(String streamID, ZegoPlayStreamQuality zegoPlayStreamQuality) {
            // Defaults used when Zego passes no quality object: quality -1 and zero rates.
            // audioBitrate is filled from audioBytes, not a bitrate field.
            int quality = -1;
            double videoFPS = 0;
            double videoBitrate = 0;
            double audioBitrate = 0;
            if (zegoPlayStreamQuality != null) {
                quality = zegoPlayStreamQuality.quality;
                videoFPS = zegoPlayStreamQuality.vnetFps;
                videoBitrate = zegoPlayStreamQuality.vkbps;
                audioBitrate = zegoPlayStreamQuality.audioBytes;
            }
            if (Logger.LOG_ENABLE) {
                InteractLogger.i(LT, "LiveCloudInteract:onPlayQualityUpdate, streamID:" + streamID + ",quality:" + quality + ",videoFPS:" + videoFPS + ",videoBitrate:" + videoBitrate
                        + ",audioBitrate:" + audioBitrate
                );
            }
            String strUid = userStreamIdMap.get(streamID);
            if (eventCallBack != null) {
                eventCallBack.onRemoteVideoStats(new QHVCInteractiveEventHandler.RemoteVideoStats(strUid, -1, -1
                        , -1, (int) videoBitrate, (int) videoFPS, -1, quality));
            }


            // The default is more than a minute in the past, so the first report of a stream is
            // always sent.
            long lastTime = System.currentTimeMillis() - 61 * 1000;
            if (lastRemoteStatsMap.containsKey(streamID)) {
                lastTime = lastRemoteStatsMap.get(streamID);
            }
            // report remote stats at most once a minute per stream
            if (System.currentTimeMillis() - lastTime > 1000 * 60) {

                lastRemoteStatsMap.put(streamID, System.currentTimeMillis());

                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("channel", mChannelName);
                hashMap.put("uid", strUid);
                hashMap.put("delay", -1);
                hashMap.put("width", -1);
                hashMap.put("height", -1);
                hashMap.put("receivedBitrate", videoBitrate);
                hashMap.put("videoFPS", videoFPS);
                hashMap.put("rxStreamType", -1);
                hashMap.put("streamId",streamID);
                hashMap.put("rxQuality",quality);
                mQosStats.notifyStat(319, 0, hashMap);
            }

            // In managed room mode every play quality update also asks the server for the member
            // list, on top of the silence check below.
            if (QHLiveCloudConfig.getInstance().isUseManageRoom()) {
                getRoomNumberIDList();
                checkUserOffLine(streamID, zegoPlayStreamQuality);
            }

        }

        @Override
        public void onPublishQualityUpdate(String streamID, ZegoPublishStreamQuality zegoPublishStreamQuality) {

            // A null quality object leaves the previous cached values in place.
            if (zegoPublishStreamQuality != null) {
                lastPublishQuality = zegoPublishStreamQuality.quality;
                lastPublishFPS = zegoPublishStreamQuality.vnetFps;
                lastPublishBitrate = zegoPublishStreamQuality.vkbps;
                lastPublishAudioBitrate = zegoPublishStreamQuality.audioBytes;
            }
            // The long elapsed time is cast to int before the division. This is only safe for
            // sessions shorter than about 24 days.
            int totalDuration = (int) (System.currentTimeMillis() - startPublishTime) / 1000;

            if (Logger.LOG_ENABLE) {
                InteractLogger.i(LT, "LiveCloudInteract:onPublishQulityUpdate,streamID:" + streamID + ",quality:" + lastPublishQuality + ",videoFPS:" + lastPublishFPS
                        + ",videoBitrate:" + lastPublishBitrate
                        + ", audioBitrate: " + zegoPublishStreamQuality.akbps
                );
            }

            if (eventCallBack != null) {
                // The app gets its own publish stats on every update; the traffic fields are -1
                // because Zego's publish quality does not supply them here.
                eventCallBack.onRtcStats(new QHVCInteractiveEventHandler.RtcStats(totalDuration, -1, -1, (int) lastPublishBitrate, -1, -1, -1,
                        -1, -1, -1, -1, -1, (int) lastPublishFPS, lastPublishQuality));
            }

            // The QoS heartbeat is sent at most once a minute. The constructor backdates
            // mLastHeartBeatTime by 60 s, so the first quality update after construction sends
            // one.
            long time = System.currentTimeMillis() - mLastHeartBeatTime;
            if (time > 60000) {

                mLastHeartBeatTime = System.currentTimeMillis();

                HashMap<String, Object> hashMapDot = new HashMap<>();
                hashMapDot.put("channel", mChannelName);
                hashMapDot.put("totalDuration", totalDuration);
                hashMapDot.put("txBytes", -1);
                hashMapDot.put("rxBytes", -1);
                hashMapDot.put("txKBitRate", -1);
                hashMapDot.put("rxKBitRate", -1);
                hashMapDot.put("txAudioKBitRate", -1);
                hashMapDot.put("rxAudioKBitRate", -1);
                hashMapDot.put("txVideoKBitRate", -1);
                hashMapDot.put("rxVideoKBitRate", -1);
                hashMapDot.put("cpuTotalUsage", -1);
                hashMapDot.put("cpuAppUsage", -1);

                hashMapDot.put("sentBitrate", lastPublishBitrate);
                hashMapDot.put("sentFrameRate", lastPublishFPS);
                hashMapDot.put("txQuality", lastPublishQuality);
                hashMapDot.put("rxQuality",-1);
                hashMapDot.put("streamId",streamID);
                mQosStats.notifyStat(307, 0, hashMapDot);
            }

            // Example: with the default 10 s interval and the last feedback 12 s ago, fbTime is
            // 12000, above 10000, so a report with timeDuration 12000 is built.
            long fbTime = System.currentTimeMillis() - lastFeedBackTime;
            // Feedback is sent every mFeedBackStatusInterval seconds, 10 by default. Nothing is
            // sent after mFeedBackOver has been set.
            if (fbTime > mFeedBackStatusInterval * 1000) {
                if (mFeedBack != null && !mFeedBackOver.get()) {
                }
                // The timer restarts even when no feedback is sent because mFeedBackOver is set,
                // so the next report waits a full interval.
                lastFeedBackTime = System.currentTimeMillis();

                HashMap<String, Object> hashFeedbackDot = new HashMap<>();

                // rtc_ctx describes the push setup: the push address as dst and, when a mix
                // address is set, the mix target and canvas size.
                JSONObject json = new JSONObject();
                try {
                    json.put("dst", QHLiveCloudConfig.getInstance().getPushAddress());

                    String mixStreamAddr = null;
                    int mixStreamVideoWidth = 0;
                    int mixStreamVideoHeight = 0;
                    if (mMixStreamConfig != null) {
                        mixStreamAddr = mMixStreamConfig.getMixStreamAddr();
                        mixStreamVideoWidth = mMixStreamConfig.getCanvasWidth();
                        mixStreamVideoHeight = mMixStreamConfig.getCanvasHeight();
                    }
                    if (!TextUtils.isEmpty(mixStreamAddr)) {
                        // Mode 3 carries the mix target and canvas size. Mode 1 means plain push.
                        json.put("mode", 3);
                        json.put("mix_dst", mixStreamAddr);
                        json.put("out_width", mixStreamVideoWidth);
                        json.put("out_height", mixStreamVideoHeight);
                    } else {
                        json.put("mode", 1);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                hashFeedbackDot.put("sendQuality", lastPublishQuality);
                hashFeedbackDot.put("sendBitrate", lastPublishBitrate);
                hashFeedbackDot.put("sendFps", lastPublishFPS);
                hashFeedbackDot.put("sendAudioBitRate", lastPublishAudioBitrate);

                long tt = System.currentTimeMillis() - startFeedBackTime;
                hashFeedbackDot.put("totalTime", tt);
                hashFeedbackDot.put("timeDuration", fbTime);

                // If a JSON put failed, the keys added before the failure are still sent.
                String rtc_ctx = json.toString();

                hashFeedbackDot.put("rtc_ctx", rtc_ctx);

                if (mFeedBack != null && !mFeedBackOver.get()) {
                    mFeedBack.notifyFeedback(hashFeedbackDot, mActualRoleMode, mChannelName,
                            QHLiveCloudConfig.getInstance().getStreamId(), false, 0);
                }
            }

            // Example: with a 30 s heartbeat duration, the room heartbeat goes out once more than
            // 27 s have passed since the last one.
            long time_waterbear = System.currentTimeMillis() - mLastHeartBeatTime_waterBear;
            // send the room heartbeat slightly before the configured interval runs out
            if (time_waterbear > QHLiveCloudConfig.getInstance().getHeartbeat_duration() * 1000 - 3 * 1000) {
                mLastHeartBeatTime_waterBear = System.currentTimeMillis();

                // Taken under destoryLock so that no heartbeat request starts while destroy is
                // running.
                synchronized (destoryLock) {
                    if (liveCloudConfig != null) {
                        roomUserHeartbeatToServer();
                    }
                }
            }
        }


        @Override
        public AuxData onAuxCallback(int i) {
            return null;
        }

        @Override
        public void onCaptureVideoFirstFrame() {
            InteractLogger.i(LT, "LiveCloudInteract:onCaptureVideoFirstFrame().");
        }


        @Override
        public void onLogWillOverwrite() {
            if (Logger.LOG_ENABLE) {
                InteractLogger.i(LT, "LiveCloudInteract:onLogWillOverwrite ... ");
            }
        }

        @Override
        public void onRemoteCameraStatusUpdate(String streamId, int status, int reason) {
            InteractLogger.i(LT, "LiveCloudInteract:onRemoteCameraStatusUpdate\uff0c streamId: " + streamId + ", status: " + status
                    + ", reason : " + reason);
            if (eventCallBack != null) {
                boolean mutedVideo = (status == 1);
                Logger.i(LT, "LiveCloudInteract, onUserMuteVideo: uid: " + streamId + ", mutedVideo: " + mutedVideo);
                eventCallBack.onUserMuteVideo(streamId, mutedVideo);
            }
        }

        @Override
        public void onRemoteMicStatusUpdate(String streamId, int status, int reason) {
            InteractLogger.i(LT, "LiveCloudInteract:onRemoteMicStatusUpdate(). streamId: " + streamId + ", status:" + status
                    + ",reason: " + reason
            );
            if (eventCallBack != null) {
                boolean muted = (status == 1);
                Logger.i(LT, "LiveCloudInteract, onUserMuteAudio: uid: " + streamId + ", muted: " + muted);
                eventCallBack.onUserMuteAudio(streamId, muted);
            }

        }

        @Override
        public void onRecvRemoteAudioFirstFrame(String streamId) {
            InteractLogger.i(LT, "LiveCloudInteract:onRecvRemoteAudioFirstFrame(). streamId: " + streamId);
        }

        @Override
        public void onRecvRemoteVideoFirstFrame(String streamId) {
            if (Logger.LOG_ENABLE) {
                InteractLogger.i(LT, "LiveCloudInteract:onRecvRemoteVideoFirstFrame\uff0c streamId: " + streamId);
            }
        }

        @Override
        public void onRenderRemoteVideoFirstFrame(String streamId) {
            if (Logger.LOG_ENABLE) {
                InteractLogger.i(LT, "LiveCloudInteract:onRenderRemoteVideoFirstFrame\uff0c streamId: " + streamId);
            }
        }

    };

    /**
     * Offline detection from play quality, used only in managed room mode. Must be called with a
     * non-null quality object, because its fields are read without a check.
     */
    private void checkUserOffLine(String streamID, ZegoPlayStreamQuality zegoPlayStreamQuality) {
        // A stream already reported offline triggers a member list refresh once it carries video
        // again. While it stays without video, nothing else is done for it.
        if (offLineUserList.contains(streamID)) {
            // Example: a stream in offLineUserList reporting vnetFps 15 triggers a member list
            // refresh, which can report the user as joined again through updateUserList.
            if (zegoPlayStreamQuality.vnetFps != 0 || zegoPlayStreamQuality.vkbps != 0) {
                getRoomNumberIDList();
            } else {
                InteractLogger.e("Logger", "****QHLiveCloudUseZego----streamQuality.videoFPS == 0 && streamQuality.videoBitrate == 0");
                return;
            }
        }
        // A stream counts as silent only when video fps, video bitrate and audio bytes are all
        // zero. The first silent report stores 0, and later ones count up. When the count reaches
        // a multiple of 3, the member list is refetched and the count is not stored. Example:
        // stored values go 0, 1, 2, then at count 3 the list is fetched and the value stays 2, so
        // every later silent report fetches again.
        if (zegoPlayStreamQuality.vnetFps == 0 && zegoPlayStreamQuality.vkbps == 0 && zegoPlayStreamQuality.audioBytes == 0) {
            if (checkOffLineList.containsKey(streamID)) {
                int count = checkOffLineList.get(streamID);
                count++;
                InteractLogger.e("Logger", "****QHLiveCloudUseZego----checkUserOffLine() count:" + count + ",userId:" + streamID);
                if (count >= 3 && count % 3 == 0) {
                    getRoomNumberIDList();
                } else {
                    checkOffLineList.put(streamID, count);
                }
            } else {
                // The first silent report only starts the count; it does not refetch the list yet.
                checkOffLineList.put(streamID, 0);
            }
        } else {
            // Any report with video or audio resets the silence count for the stream.
            if (checkOffLineList.containsKey(streamID)) {
                checkOffLineList.remove(streamID);
            }
        }
    }

    /**
     * Sends one room heartbeat for the current channel and uid. The result is only logged and
     * recorded with its round-trip time.
     */
    private void roomUserHeartbeatToServer() {

        final long startTime = System.currentTimeMillis();

        ServerApi.ResultCallback<String> resultCallback = new ServerApi.ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                InteractLogger.i(LT, "LiveCloudInteract, roomUserHeartbeatToServer success, roomId:" + mChannelName + ", uid:" + userID);
                if (mQosStats != null) {
                    mQosStats.dotWBRoomUserHeartbeat(0, System.currentTimeMillis() - startTime);
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                InteractLogger.e(LT, "LiveCloudInteract, roomUserHeartbeatToServer failed, errCode : " + errCode
                        + ", errMsg:" + errMsg);
                if (mQosStats != null) {
                    mQosStats.dotWBRoomUserHeartbeat(errCode, System.currentTimeMillis() - startTime);
                }
            }
        };
        ServerApi.roomUserHeartbeat(mChannelName, userID, resultCallback);
    }

    /**
     * Runs under destoryLock so that no request starts once destroy has begun. The server callback
     * itself runs outside the lock.
     */
    private void getRoomNumberIDList() {
        synchronized (destoryLock) {
            if (liveCloudConfig != null && !isDestory) {
                ServerApi.ResultCallback<List<String>> resultCallback = new ServerApi.ResultCallback<List<String>>() {
                    @Override
                    public void onSuccess(List<String> data) {
                        InteractLogger.i(LT, "LiveCloudInteract, getRoomNumberIDList success, data:" + data);
                        // The first successful fetch only seeds userList. No join or offline
                        // events are raised for members who were already present.
                        if (isFirstGetRoomNumberIDList) {
                            // Later fetches are compared against userList, so members present at
                            // the first fetch never get a join event.
                            userList.clear();
                            userList.addAll(data);
                            isFirstGetRoomNumberIDList = false;
                        } else {
                            checkUserhasChange(data, userList);
                        }
                    }

                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        InteractLogger.e(LT, "LiveCloudInteract, getRoomNumberIDList failed, errCode : " + errCode
                                + ", errMsg:" + errMsg);
                    }
                };
                // The request is started inside the lock, but onSuccess runs later outside it and
                // changes userList without synchronisation.
                ServerApi.getRoomMemberIDList(mChannelName, userID, resultCallback);
                InteractLogger.i(LT, "LiveCloudInteract, getRoomNumberIDList mChannelName:" + mChannelName + ",userID:" + userID);
            }
        }
    }

    /**
     * Treats the lists as unchanged only when they have equal size and the old list holds every
     * new entry. Duplicate entries can hide a change from this test.
     */
    private void checkUserhasChange(List<String> newList, List<String> oldList) {
        InteractLogger.e("Logger", "****QHLiveCloudUseZego----checkUserhasChange\uff08\uff09):newList:" + newList + "oldList:" + oldList);
        boolean isChange = true;
        // Example: old [a, b] and new [b, c] have the same size, but the old list lacks c, so the
        // change is passed on; old [a, b] and new [b, a] count as unchanged.
        if (newList.size() == oldList.size()) {
            if (oldList.containsAll(newList)) {
                isChange = false;
            }
        }
        if (isChange) {
            updateUserList(newList);
        }
    }

    /**
     * Reports joins for ids that are new in the server list and offlines for ids that dropped out
     * of it. Ids that go offline move to offLineUserList so that checkUserOffLine can watch them
     * come back. Removal is collected into tempList first, because userList cannot be changed
     * while it is being iterated.
     */
    private void updateUserList(List<String> newList) {
        // Example: userList [a, b] and newList [b, c] send onUserJoined for c and onUserOffline
        // for a, which leaves userList [b, c] and offLineUserList holding a.
        for (String user : newList) {
            if (!userList.contains(user)) {
                if (eventCallBack != null) {
                    eventCallBack.onUserJoined(user, 0);
                    InteractLogger.e("Logger", "****QHLiveCloudUseZego----updateUserList:onUserJoined:" + user);
                }
                userList.add(user);
                // A user who comes back is taken off offLineUserList, so checkUserOffLine handles
                // them as a normal stream again.
                offLineUserList.remove(user);
            }
        }
        List<String> tempList = new ArrayList<>();
        for (String uidTmp : userList) {
            if (!newList.contains(uidTmp)) {
                tempList.add(uidTmp);
                if (eventCallBack != null) {
                    eventCallBack.onUserOffline(uidTmp, QHVCInteractiveConstant.UserOfflineReason.USER_OFFLINE_DROPPED);
                    InteractLogger.e("Logger", "****QHLiveCloudUseZego----updateUserList:onUserOffline:" + uidTmp);
                }
            }
        }
        userList.removeAll(tempList);
        offLineUserList.addAll(tempList);
    }

    /**
     * Channel name last reported by onLoginChannel. Public and set from the callback thread; used
     * in join events and logs.
     */
    public String liveChannel;

    /**
     * Registered in joinChannel. Zego only delivers frames once setAudioFrameCallback has enabled
     * recording, and frames are dropped while no app callback is set.
     */
    private ZegoAudioRecordCallback zegoAudioRecordCallback = new ZegoAudioRecordCallback() {
        @Override
        public void onAudioRecordCallback(byte[] audioData, int sampleRate, int numOfChannels, int bitDepth) {
            if (mAudioFrameCallback != null) {
                mAudioFrameCallback.onAudioFrame(audioData, sampleRate, numOfChannels, bitDepth);
            }
        }
    };


    /**
     * Copies the captured PCM into a new array, because the callback owns a byte[] API. The
     * returned frame shares memory with the input through duplicate(). When the callback returns a
     * result, that result overwrites the data from position 0, so it must not be longer than the
     * buffer capacity. A null or empty result sends the original samples on.
     */
    private IZegoAudioPrepCallback2 zegoAudioPrepCallback2 = new IZegoAudioPrepCallback2() {
        @Override
        public ZegoAudioFrame onAudioPrep(ZegoAudioFrame zegoAudioFrame) {
            if (mLocalAudioCallback != null) {
                byte[] result = null;
                // The array is sized to the buffer limit, so when the buffer starts at position 0
                // it holds the whole frame.
                byte[] b = new byte[zegoAudioFrame.buffer.limit()];
                // get() moves the source buffer position to its limit. The outgoing frame uses its
                // own duplicate, so the input's position change does not leak into it.
                zegoAudioFrame.buffer.get(b);

                // Bit depth is derived from the sample size. Example: 2 bytes per sample gives 16
                // bits.
                result = mLocalAudioCallback.onLocalAudioFrame(b, zegoAudioFrame.sampleRate,
                        zegoAudioFrame.channels, zegoAudioFrame.bytesPerSample * 8);

                ZegoAudioFrame outFrame = new ZegoAudioFrame();
                outFrame.frameType = zegoAudioFrame.frameType;
                outFrame.samples = zegoAudioFrame.samples;
                outFrame.bytesPerSample = zegoAudioFrame.bytesPerSample;
                outFrame.channels = zegoAudioFrame.channels;
                outFrame.sampleRate = zegoAudioFrame.sampleRate;
                outFrame.timeStamp = zegoAudioFrame.timeStamp;
                outFrame.configLen = zegoAudioFrame.configLen;
                outFrame.bufLen = zegoAudioFrame.bufLen;
                // Every other field is copied unchanged, so a result with a different length keeps
                // the original samples and bufLen values.
                outFrame.buffer = zegoAudioFrame.buffer.duplicate();

                // replace the frame data with the processed audio, if any
                if (result != null && result.length > 0) {
                    outFrame.buffer.clear();
                    outFrame.buffer.put(result);
                }
                // After the put, flip sets the limit to the length of the result. With no result,
                // the duplicate still has its position at the original position, which is 0 before
                // the get, so flip limits it to the data that was read, provided the input started
                // at position 0.
                outFrame.buffer.flip();

                return outFrame;
            }
            // Without an app callback the frame goes back to Zego untouched.
            return zegoAudioFrame;
        }
    };

    /**
     * Registered in joinChannel so Zego has a live event sink; every event is ignored.
     */
    private ZegoLiveEventCallback zegoLiveEventCallback = new ZegoLiveEventCallback() {
        @Override
        public void onLiveEvent(int event, HashMap<String, String> hashMap) {

        }
    };


    @Override
    public int joinChannel(String channelName, String optionalInfo, String optionalUid, int streamMode) {

        mChannelName = channelName;
        userID = optionalUid;
        // Cleared so that a normal stop in this new session is not mistaken for leaving until
        // leaveChannel is called.
        mLeaveChannle.set(false);
        String userName = createUserName(userID);

        // ZegoUser is reused between joins and refreshed in place with the new uid.
        if (zegoUser == null) {
            zegoUser = new ZegoUser(userID, userName);
        } else {

            zegoUser.setUserId(userID);
            zegoUser.setUserName(createUserName(userID));
        }

        // Timing for the join elapsed values starts here, just before login.
        startLoginTime = System.currentTimeMillis();

        // Callbacks are registered before login so that onLoginChannel is not missed. mZegoAVKit
        // is used without a null check, so the constructor that takes a context must have run.
        mZegoAVKit.setZegoLiveCallback(mZegoLiveCallback);

        mZegoAVKit.setZegoAudioRecordCallback(zegoAudioRecordCallback);

        mZegoAVKit.setZegoLiveEventCallback(zegoLiveEventCallback);

        if (mQosStats != null) {
            mQosStats.dotVDJoinChannel(mZegoAVKit.version(), optionalInfo);
        }

        boolean loginResult = mZegoAVKit.loginChannel(zegoUser, channelName);

        // A channel named after the configured SN is this client's own room, so the user is the
        // anchor. Any other channel makes the user a guest.
        if (!TextUtils.isEmpty(channelName)) {
            if (channelName.equals(QHLiveCloudConfig.getInstance().getSN())) {
                mActualRoleMode = "anchor";
            } else {
                mActualRoleMode = "guest";
            }
        }

        if (Logger.LOG_ENABLE) {
            InteractLogger.i(LT, "LiveCloudInteract, do joinChannel(), uid: " + userID + ", channelName: " + channelName + "\uff0c" +
                    " loginResult: " + loginResult);
        }
        return loginResult ? 0 : -1;
    }

    @Override
    public int joinChannel(String channelName, String optionalUid, int streamMode) {
        // Same join without option info, so the join dot carries null.
        return joinChannel(channelName, null, optionalUid, streamMode);
    }


    @Override
    public int leaveChannel() {
        // Cleared first so that layout retries already scheduled stop once they fail again.
        mJoinChannelSuc.set(false);
        if (mZegoAVKit == null) {
            return QHVCInteractiveConstant.ErrorCode.ERROR_ZEGOAVKIT_IS_NULL;
        }

        // Clears the Zego mix layout before the publish stops.
        mZegoAVKit.updateMixStreamConfig(null);

        boolean result1 = mZegoAVKit.stopPublish();

        boolean result2 = mZegoAVKit.logoutChannel();

        // Only a broadcaster has joined the room server, so only a broadcaster quits it. The quit
        // also sends the final feedback.
        if (mCurrRoleMode == QHVCInteractiveConstant.CLIENT_ROLE_BROADCASTER) {
            roomQuitToServer();
        }

        // Set after stopPublish is called. onPublishStop uses this flag to decide whether to send
        // onLeaveChannel, so it relies on that callback arriving later.
        mLeaveChannle.set(true);

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("channel", mChannelName);

        // Stat 309 reflects only the logout result, not the stop.
        mQosStats.notifyStat(309, result2 ? 0 : -1, hashMap);

        if (Logger.LOG_ENABLE) {
            InteractLogger.i(LT, "LiveCloudInteract, do leaveChannel()...");
        }
        // Succeeds only when both the stop and the logout return true.
        return result1 & result2 ? 0 : -1;
    }

    @Override
    public int enableAudio() {
        return muteLocalAudioStream(false);
    }

    @Override
    public int disableAudio() {
        return muteLocalAudioStream(true);
    }

    @Override
    public int enableVideo() {
        boolean result = false;
        if (mZegoAVKit != null) {
            result = mZegoAVKit.enableCamera(true);
        }

        return result ? 0 : -1;
    }

    @Override
    public int disableVideo() {
        boolean result = false;
        if (mZegoAVKit != null) {
            result = mZegoAVKit.enableCamera(false);
        }
        return result ? 0 : -1;
    }

    @Override
    public int enableLocalVideo(boolean enabled) {
        return 0;
    }

    @Override
    public int enableLocalAudio(boolean enabled) {
        return 0;
    }

    @Override
    public int startPreview() {

        InteractLogger.i(LT, "LiveCloudInteract, startPreview, uid : " + userID);

        if (mUseExternalRender) {
            if (mSDKVideoRecorder != null) {
                mSDKVideoRecorder.preview();
            }
            return 0;
        }

        if (mZegoAVKit == null) {
            return QHVCInteractiveConstant.ErrorCode.ERROR_ZEGOAVKIT_IS_NULL;
        }
        boolean result = mZegoAVKit.startPreview();
        return result ? 0 : -1;
    }

    @Override
    public int stopPreview() {
        if (mUseExternalRender) {
            if (mSDKVideoRecorder != null) {
                mSDKVideoRecorder.destroy();
            }
            return 0;
        }

        if (mZegoAVKit == null) {
            return QHVCInteractiveConstant.ErrorCode.ERROR_ZEGOAVKIT_IS_NULL;
        }
        boolean result = mZegoAVKit.stopPreview();

        mZegoAVKit.setLocalView(null);

        return result ? 0 : -1;
    }

    @Override
    public int setParameters(String options) {
        InteractLogger.i(LT, "LiveCloudInteractHCM...setParameters....options:" + options);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(options);
            int messageType = 0;
            if (jsonObject != null) {
                messageType = jsonObject.getInt("message_type_key");
            }
            switch (messageType) {
                case QHVCInteractiveConstant.MessageType.DEVICE_TYPE:
                    // Example: a device_type_key of "watch" makes setVideoProfileEx capture at the
                    // encode size instead of 720x1280.
                    deviceType = jsonObject.getString("device_type_key");
                    deviceWidth = jsonObject.getInt("device_width_key");
                    deviceHeight = jsonObject.getInt("device_height_key");
                    InteractLogger.i(LT, "HCM...setParameters:options" + options + ",deviceWidth:" + deviceWidth + ",deviceHeight:" + deviceHeight);
                    break;

                default:
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public String getParameter(String key, String args) {
        return null;
    }

    @Override
    public void monitorConnectionEvent(boolean enabled) {
    }

    @Override
    public int setLogFile(String filePath) {
        return 0;
    }

    @Override
    public int setLogFilter(int filter) {
        return 0;
    }

    @Override
    public int setupLocalVideo(View view, int renderMode, String uid) {
        // Only Zego's own capture and render use a Zego local view. External render hands the view
        // to the recorder and returns -1 even then. External capture does nothing.
        if (!mUseVideoCapture && !mUseExternalRender) {
            if (mZegoAVKit == null) {
                return QHVCInteractiveConstant.ErrorCode.ERROR_ZEGOAVKIT_IS_NULL;
            }

            if (Logger.LOG_ENABLE) {
                InteractLogger.i(LT, "LiveCloudInteract, setupLocalVideo, renderMode: " + renderMode + ",uid: " + uid);
            }

            // The uid given here also replaces userID, so a later joinChannel or publish uses it
            // unless joinChannel passes another uid.
            userID = uid;
            if (zegoUser == null) {
                zegoUser = new ZegoUser(userID, createUserName(userID));
            } else {
                zegoUser.setUserId(userID);
                zegoUser.setUserName(createUserName(userID));
            }

            mZegoAVKit.setLocalView(view);
            ZegoAVKitCommon.ZegoVideoViewMode viewMode = getRenderMode(renderMode);
            // The view is attached before the mode is set, and only a successful mode change
            // returns 0.
            if (mZegoAVKit.setLocalViewMode(viewMode)) {
                return 0;
            } else {
                Logger.w(LT, "LiveCloudInteract,setupLocalVideo failed! mZegoAVKit.setLocalViewMode fail!");
            }
            return -1;
        } else if (!mUseVideoCapture) {
            // external render: the recorder draws the local preview
            if (mSDKVideoRecorder != null) {
                mSDKVideoRecorder.initGLSurfaceView(view);
            }
        }
        return -1;
    }

    @Override
    public int setRemoteVideoExternalRender(String uid, String streamId, QHVCInteractiveRemoteVideoRenderCallback externalRenderCallback) {
        if (mUseExternalRender) {
            if (externalRenderCallback == null) {
                return QHVCInteractiveConstant.ErrorCode.ERR_NO_SET_EXTERNAL_RENDER_CALLBACK;
            }
            if (mZegoAVKit == null) {
                return QHVCInteractiveConstant.ErrorCode.ERROR_ZEGOAVKIT_IS_NULL;
            }
            // The slot is computed before it is reserved below, so a uid that is already mapped
            // keeps its slot.
            ZegoAVKitCommon.ZegoRemoteViewIndex index = caluViewIndex(uid);
            mZegoAVKit.setZegoExternalRenderCallback(new ZegoExternalRenderCallback() {
                @Override
                public int dequeueInputBuffer(int width, int height, int stride) {
                    // Buffer requests and lookups pass straight through to the app callback.
                    return externalRenderCallback.dequeueInputBuffer(width, height, stride);
                }

                @Override
                public ByteBuffer getInputBuffer(int index) {
                    return externalRenderCallback.getInputBuffer(index);
                }

                @Override
                public void queueInputBuffer(int bufferIndex, int channelIndex, int width, int height, int stride) {
                    // the frame is of the user whose stream plays on this channel
                    String frameUid = uid;
                    synchronized (viewIndexMapLock) {
                        for (Map.Entry<String, ZegoAVKitCommon.ZegoRemoteViewIndex> entry : viewIndexMap.entrySet()) {
                            if (entry.getValue().code == channelIndex) {
                                frameUid = entry.getKey();
                            }
                        }
                    }
                    // If no reserved slot matches the channel, the uid of the last registration is
                    // used.
                    externalRenderCallback.queueInputBuffer(bufferIndex, frameUid, width, height, stride);
                }
            });
            synchronized (viewIndexMapLock) {
                if (!viewIndexMap.containsKey(uid)) {
                    viewIndexMap.put(uid, index);
                }
            }

            // The external render callback is set for the whole kit, so the last call wins for
            // every stream; each frame is tagged with the uid of its channel. The slot is taken
            // before the stream starts playing.
            boolean result2 = mZegoAVKit.startPlayStream(streamId, index);
            userStreamIdMap.put(streamId, uid);
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("channel", mChannelName);
            hashMap.put("uid", uid);
            hashMap.put("renderMode", "ExternalRender");
            hashMap.put("streamId", streamId);

            // Stat 317 carries the play result, but the method returns 0 even when startPlayStream
            // failed.
            mQosStats.notifyStat(317, result2 ? 0 : -1, hashMap);
            return 0;
        }
        return QHVCInteractiveConstant.ErrorCode.ERR_NO_USE_EXTERNAL_RENDER;
    }

    @Override
    public int setLocalVideoExternalRender(QHVCInteractiveLocalVideoRenderCallback localVideoRenderCallback) {
        if (mSDKVideoRecorder != null) {
            mSDKVideoRecorder.setLocalVideoCallback(localVideoRenderCallback);
        }
        return 0;
    }

    @Override
    public int setupRemoteVideo(Object view, int renderMode, String uid, String streamId) {
        if (mZegoAVKit != null) {

            // the stream id is always the remote uid
            streamId = uid;
            ZegoAVKitCommon.ZegoRemoteViewIndex index = caluViewIndex(uid);
            ZegoAVKitCommon.ZegoVideoViewMode viewMode = getRenderMode(renderMode);

            boolean result = false;
            mZegoAVKit.setRemoteViewMode(index, viewMode);

            // The view is passed to Zego as given; its type is not checked here.
            result = mZegoAVKit.setRemoteView(index, view);

            if (Logger.LOG_ENABLE) {
                InteractLogger.i(LT, "LiveCloudInteract, setupRemoteVideo,  uid: " + uid + ", streamId: " + streamId + ", result : " + result);
            }

            synchronized (viewIndexMapLock) {
                if (!viewIndexMap.containsKey(uid)) {
                    viewIndexMap.put(uid, index);
                }
            }

            userStreamIdMap.put(streamId, uid);
            boolean result2 = mZegoAVKit.startPlayStream(streamId, index);
            // Streams added after muteAllRemoteVideoStreams(true) are muted as well.
            if (muteAllRemoteVideoStreams) {
                muteRemoteVideoStream(uid, true);
            }

            return result && result2 ? 0 : -1;
        }

        InteractLogger.e(LT, "LiveCloudInteract, setupRemoteVideo failed, ZegoAVKit is null!  uid: " + uid + ", streamId: " + streamId);
        return QHVCInteractiveConstant.ErrorCode.ERROR_ZEGOAVKIT_IS_NULL;
    }

    @Override
    public int removeRemoteVideo(String streamId, String uid) {
        if (mZegoAVKit != null) {
            boolean result = true;
            // Same uid-as-stream-id rule as in setupRemoteVideo, so both lookups use the uid.
            streamId = uid;
            try {
                if (userStreamIdMap.containsKey(streamId)) {
                    result = mZegoAVKit.stopPlayStream(streamId);
                }

                synchronized (viewIndexMapLock) {
                    if (viewIndexMap.containsKey(uid)) {
                        ZegoAVKitCommon.ZegoRemoteViewIndex index = viewIndexMap.get(uid);
                        // The view is detached before the slot is freed, and freeing it lets
                        // caluViewIndex give the slot to the next user.
                        mZegoAVKit.setRemoteView(index, null);
                        viewIndexMap.remove(uid);
                    }
                }
                if (Logger.LOG_ENABLE) {
                    InteractLogger.i(LT, "LiveCloudInteract, removeRemoteVideo, uid: " + uid + ", streamId: " + streamId + ",result: " + result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("channel", mChannelName);
            hashMap.put("uid", uid);
            hashMap.put("streamId", streamId);

            // Stat 321 is also sent by onPlayStop, so one removal can produce two of these stats.
            mQosStats.notifyStat(321, result ? 0 : -1, hashMap);

            return result ? 0 : -1;
        }

        InteractLogger.e(LT, "LiveCloudInteract, removeRemoteVideo failed, ZegoAVkit is null, uid: " + uid + ", streamId: " + streamId);
        return QHVCInteractiveConstant.ErrorCode.ERROR_ZEGOAVKIT_IS_NULL;
    }

    @Override
    public int setLocalRenderMode(int mode) {
        if (mZegoAVKit == null) {
            return QHVCInteractiveConstant.ErrorCode.ERROR_ZEGOAVKIT_IS_NULL;
        }
        ZegoAVKitCommon.ZegoVideoViewMode viewMode = getRenderMode(mode);
        if (mZegoAVKit.setLocalViewMode(viewMode)) {
            return 0;
        }
        return -1;
    }

    @Override
    public int setRemoteRenderMode(String uid, int mode) {
        if (mZegoAVKit == null) {
            return QHVCInteractiveConstant.ErrorCode.ERROR_ZEGOAVKIT_IS_NULL;
        }

        ZegoAVKitCommon.ZegoRemoteViewIndex index = caluViewIndex(uid);
        ZegoAVKitCommon.ZegoVideoViewMode viewMode = getRenderMode(mode);

        boolean result = mZegoAVKit.setRemoteViewMode(index, viewMode);

        synchronized (viewIndexMapLock) {
            if (!viewIndexMap.containsKey(uid)) {
                viewIndexMap.put(uid, index);
            }
        }

        return result ? 0 : -1;

    }

    @Override
    public int switchCamera() {
        if (mUseExternalRender) {
            if (mSDKVideoRecorder != null) {
                mSDKVideoRecorder.switchCamera();
            }
            return 0;
        }

        if (mZegoAVKit == null) {
            return QHVCInteractiveConstant.ErrorCode.ERROR_ZEGOAVKIT_IS_NULL;
        }

        frontCamera = !frontCamera;

        boolean result = mZegoAVKit.setFrontCam(frontCamera);

        return result ? 0 : -1;
    }

    @Override
    public int setVideoProfile(int profile, boolean swapWidthAndHeight) {
        // Each call starts from a fresh High config. Unknown profiles get 640x360 at 15 fps and
        // 400 kbps. The bitrate is given in bps, so 400 * 1000 equals 400 kbps.
        mZegoAvConfig = new ZegoAvConfig(ZegoAvConfig.Level.High);
        switch (profile) {
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_240P_3:
                mZegoAvConfig.setVideoEncodeResolution(240, 240);
                mZegoAvConfig.setVideoCaptureResolution(240, 240);
                mZegoAvConfig.setVideoFPS(15);
                mZegoAvConfig.setVideoBitrate(140 * 1000);
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_240P_4:
                if (swapWidthAndHeight) {
                    mZegoAvConfig.setVideoEncodeResolution(240, 424);
                    mZegoAvConfig.setVideoCaptureResolution(240, 424);
                } else {
                    mZegoAvConfig.setVideoEncodeResolution(424, 240);
                    mZegoAvConfig.setVideoCaptureResolution(424, 240);
                }
                mZegoAvConfig.setVideoFPS(15);
                mZegoAvConfig.setVideoBitrate(220 * 1000);
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_360P:
                if (swapWidthAndHeight) {
                    mZegoAvConfig.setVideoEncodeResolution(360, 640);
                    mZegoAvConfig.setVideoCaptureResolution(360, 640);
                } else {
                    mZegoAvConfig.setVideoEncodeResolution(640, 360);
                    mZegoAvConfig.setVideoCaptureResolution(640, 360);
                }
                mZegoAvConfig.setVideoFPS(15);
                mZegoAvConfig.setVideoBitrate(400 * 1000);
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_360P_3:
                mZegoAvConfig.setVideoEncodeResolution(360, 360);
                mZegoAvConfig.setVideoCaptureResolution(360, 360);
                mZegoAvConfig.setVideoFPS(15);
                mZegoAvConfig.setVideoBitrate(260 * 1000);
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_360P_4:
                if (swapWidthAndHeight) {
                    mZegoAvConfig.setVideoEncodeResolution(360, 640);
                    mZegoAvConfig.setVideoCaptureResolution(360, 640);
                } else {
                    mZegoAvConfig.setVideoEncodeResolution(640, 360);
                    mZegoAvConfig.setVideoCaptureResolution(640, 360);
                }
                mZegoAvConfig.setVideoFPS(15);
                mZegoAvConfig.setVideoBitrate(600 * 1000);
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_360P_9:
                if (swapWidthAndHeight) {
                    mZegoAvConfig.setVideoEncodeResolution(360, 640);
                    mZegoAvConfig.setVideoCaptureResolution(360, 640);
                } else {
                    mZegoAvConfig.setVideoEncodeResolution(640, 360);
                    mZegoAvConfig.setVideoCaptureResolution(640, 360);
                }
                mZegoAvConfig.setVideoFPS(15);
                mZegoAvConfig.setVideoBitrate(800 * 1000);
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_360P_6:
                mZegoAvConfig.setVideoEncodeResolution(360, 360);
                mZegoAvConfig.setVideoCaptureResolution(360, 360);
                mZegoAvConfig.setVideoFPS(30);
                mZegoAvConfig.setVideoBitrate(400 * 1000);
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_480P_3:
                mZegoAvConfig.setVideoCaptureResolution(480, 480);
                mZegoAvConfig.setVideoEncodeResolution(480, 480);
                mZegoAvConfig.setVideoFPS(15);
                mZegoAvConfig.setVideoBitrate(400 * 1000);
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_480P_6:
                mZegoAvConfig.setVideoEncodeResolution(480, 480);
                mZegoAvConfig.setVideoCaptureResolution(480, 480);
                mZegoAvConfig.setVideoFPS(30);
                mZegoAvConfig.setVideoBitrate(600 * 1000);
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_480P_8:
                if (swapWidthAndHeight) {
                    mZegoAvConfig.setVideoEncodeResolution(480, 848);
                    mZegoAvConfig.setVideoCaptureResolution(480, 848);
                } else {
                    mZegoAvConfig.setVideoEncodeResolution(848, 480);
                    mZegoAvConfig.setVideoCaptureResolution(848, 480);
                }
                mZegoAvConfig.setVideoFPS(15);
                mZegoAvConfig.setVideoBitrate(610 * 1000);
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_480P_9:
                if (swapWidthAndHeight) {
                    mZegoAvConfig.setVideoEncodeResolution(480, 848);
                    mZegoAvConfig.setVideoCaptureResolution(480, 848);
                } else {
                    mZegoAvConfig.setVideoEncodeResolution(848, 480);
                    mZegoAvConfig.setVideoCaptureResolution(848, 480);
                }
                mZegoAvConfig.setVideoFPS(30);
                mZegoAvConfig.setVideoBitrate(930 * 1000);
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_720P:
                if (swapWidthAndHeight) {
                    mZegoAvConfig.setVideoEncodeResolution(720, 1280);
                    mZegoAvConfig.setVideoCaptureResolution(720, 1280);
                } else {
                    mZegoAvConfig.setVideoEncodeResolution(1280, 720);
                    mZegoAvConfig.setVideoCaptureResolution(1280, 720);
                }
                mZegoAvConfig.setVideoFPS(15);
                mZegoAvConfig.setVideoBitrate(1130 * 1000);
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_720P_3:
                if (swapWidthAndHeight) {
                    mZegoAvConfig.setVideoEncodeResolution(720, 1280);
                    mZegoAvConfig.setVideoCaptureResolution(720, 1280);
                } else {
                    mZegoAvConfig.setVideoEncodeResolution(1280, 720);
                    mZegoAvConfig.setVideoCaptureResolution(1280, 720);
                }
                mZegoAvConfig.setVideoFPS(30);
                mZegoAvConfig.setVideoBitrate(1710 * 1000);
                break;
            default:
                if (swapWidthAndHeight) {
                    mZegoAvConfig.setVideoEncodeResolution(360, 640);
                    mZegoAvConfig.setVideoCaptureResolution(360, 640);
                } else {
                    mZegoAvConfig.setVideoEncodeResolution(640, 360);
                    mZegoAvConfig.setVideoCaptureResolution(640, 360);
                }
                mZegoAvConfig.setVideoFPS(15);
                mZegoAvConfig.setVideoBitrate(400 * 1000);
                break;
        }

        // The config is built before the kit check, so even without a kit a later
        // setVideoProfileEx starts from this profile.
        if (mZegoAVKit == null) {

            return QHVCInteractiveConstant.ErrorCode.ERROR_ZEGOAVKIT_IS_NULL;
        }

        // swap means portrait, so the app orientation is set to 0; landscape uses 1.
        if (swapWidthAndHeight) {
            mZegoAVKit.setAppOrientation(0);
        } else {
            mZegoAVKit.setAppOrientation(1);
        }

        boolean result = mZegoAVKit.setAVConfig(mZegoAvConfig);

        return result ? 0 : -1;
    }


    @Override
    public int setVideoProfileEx(int width, int height, int framerate, int bitrate) {
        if (mZegoAVKit == null) {
            return QHVCInteractiveConstant.ErrorCode.ERROR_ZEGOAVKIT_IS_NULL;
        }

        if (mZegoAvConfig == null) {
            mZegoAvConfig = new ZegoAvConfig(ZegoAvConfig.Level.High);
        }
        mZegoAvConfig.setVideoEncodeResolution(width, height);

        // A watch captures at the encode size. Other devices capture at 720x1280 and let the
        // pipeline scale down.
        if ("watch".equals(deviceType)) {
            mZegoAvConfig.setVideoCaptureResolution(width, height);
        } else {
            mZegoAvConfig.setVideoCaptureResolution(720, 1280);
            // The scale mode value is passed to Zego unchanged and is set only on the non-watch
            // path.
            mZegoAVKit.setCapturePipelineScaleMode(1);
        }

        mZegoAvConfig.setVideoFPS(framerate);
        // bitrate is in kbps. Example: 600 becomes 600000 bps.
        mZegoAvConfig.setVideoBitrate(bitrate * 1000);
        // Square or portrait sizes use orientation 0. Landscape uses 1.
        if (width <= height) {
            mZegoAVKit.setAppOrientation(0);
        } else {
            mZegoAVKit.setAppOrientation(1);
        }
        boolean result = mZegoAVKit.setAVConfig(mZegoAvConfig);
        return result ? 0 : -1;
    }


    @Override
    public int muteLocalVideoStream(boolean muted) {
        if (mZegoAVKit == null) {
            return QHVCInteractiveConstant.ErrorCode.ERROR_ZEGOAVKIT_IS_NULL;
        }
        return mZegoAVKit.enableCamera(!muted) ? 0 : -1;
    }

    @Override
    public int muteAllRemoteVideoStreams(boolean muted) {
        int result = 0;
        // Reads viewIndexMap without viewIndexMapLock. The flag is stored even when some streams
        // failed to mute, and the last failure code is returned.
        if (viewIndexMap.size() > 0) {
            for (Map.Entry<String, ZegoAVKitCommon.ZegoRemoteViewIndex> entry : viewIndexMap.entrySet()) {
                int resultTemp = muteRemoteVideoStream(entry.getKey(), muted);
                if (resultTemp != 0) {
                    result = resultTemp;
                }

            }
        }
        muteAllRemoteVideoStreams = muted;
        return result;
    }

    @Override
    public void monitorHeadsetEvent(boolean enabled) {
    }

    @Override
    public void monitorBluetoothHeadsetEvent(boolean enabled) {
    }

    @Override
    public int setEnableSpeakerphone(boolean enabled) {

        if (mZegoAVKit == null) {
            return QHVCInteractiveConstant.ErrorCode.ERROR_ZEGOAVKIT_IS_NULL;
        }
        enableSpeakerphone = enabled;
        boolean result = mZegoAVKit.setBuiltInSpeakerOn(enabled);

        return result ? 0 : -1;
    }

    @Override
    public boolean isSpeakerphoneEnabled() {
        return enableSpeakerphone;
    }

    @Override
    @Deprecated
    public int setSpeakerphoneVolume(int volume) {
        if (mZegoAVKit == null) {
            return QHVCInteractiveConstant.ErrorCode.ERROR_ZEGOAVKIT_IS_NULL;
        }
        mZegoAVKit.setPlayVolume(volume);
        return 0;
    }

    @Override
    public int adjustRecordingSignalVolume(int volume) {
        return 0;
    }

    @Override
    public int adjustPlaybackSignalVolume(int volume) {
        if (mZegoAVKit == null) {
            return QHVCInteractiveConstant.ErrorCode.ERROR_ZEGOAVKIT_IS_NULL;
        }
        mZegoAVKit.setPlayVolume(volume);
        return 0;
    }

    @Override
    public int enableAudioVolumeIndication(int interval, int smooth) {
        startCallbackAudioVolumeIndication(interval);
        return 0;
    }

    @Override
    public int startAudioRecording(String filePath) {
        return 0;
    }

    @Override
    public int stopAudioRecording() {
        return 0;
    }

    @Override
    public int muteLocalAudioStream(boolean muted) {
        if (mZegoAVKit == null) {
            return QHVCInteractiveConstant.ErrorCode.ERROR_ZEGOAVKIT_IS_NULL;
        }
        int result = mZegoAVKit.enableMic(!muted) ? 0 : -1;
        if (Logger.LOG_ENABLE) {
            Logger.i(LT, "LiveCloudInteract, muteLocalAudioStream: " + muted + ", result : " + result);
        }
        if (eventCallBack != null) {
            Logger.i(LT, "LiveCloudInteract, onUserMuteAudio: uid: " + userID + ", muted: " + muted);
            eventCallBack.onUserMuteAudio(userID, muted);
        }
        return result;
    }

    @Override
    public int muteAllRemoteAudioStreams(boolean muted) {
        if (mZegoAVKit == null) {
            return QHVCInteractiveConstant.ErrorCode.ERROR_ZEGOAVKIT_IS_NULL;
        }
        int result = mZegoAVKit.enableSpeaker(!muted) ? 0 : -1;
        if (Logger.LOG_ENABLE) {
            Logger.i(LT, "LiveCloudInteract, muteAllRemoteAudioStreams: " + (!muted) + ", result : " + result);
        }
        return result;
    }

    @Override
    public int muteRemoteAudioStream(String uid, boolean muted) {
        if (mZegoAVKit == null) {
            return QHVCInteractiveConstant.ErrorCode.ERROR_ZEGOAVKIT_IS_NULL;
        }
        int result = -1;
        if (viewIndexMap.containsKey(uid)) {

            ZegoAVKitCommon.ZegoRemoteViewIndex index = viewIndexMap.get(uid);
            // Only uids that have a view slot can be muted. An unknown uid returns -1.
            result = mZegoAVKit.activateAudioPlayStream(index.code, !muted) == 0 ? 0 : -1;
            if (Logger.LOG_ENABLE) {
                Logger.i(LT, "LiveCloudInteract," + "index.code:" + index.code + ", muteLocalAudioStream: " + (!muted) + ", result : " + result);
            }
        }
        return result;
    }


    @Override
    public int muteRemoteVideoStream(String uid, boolean muted) {

        if (mZegoAVKit == null) {
            return QHVCInteractiveConstant.ErrorCode.ERROR_ZEGOAVKIT_IS_NULL;
        }

        int result = -1;
        if (viewIndexMap.containsKey(uid)) {

            ZegoAVKitCommon.ZegoRemoteViewIndex index = viewIndexMap.get(uid);
            result = mZegoAVKit.activateVideoPlayStream(index.code, !muted) == 0 ? 0 : -1;
            if (Logger.LOG_ENABLE) {
                Logger.i(LT, "LiveCloudInteract," + "index.code:" + index.code + ", muteRemoteVideoStream: " + (!muted) + ", result : " + result);
            }
        }
        return result;

    }

    @Override
    public int setEncryptionMode(String encryptionMode) {
        return 0;
    }

    @Override
    public int setEncryptionSecret(String secret) {
        return 0;
    }

    @Override
    public int renewChannelKey(String channelKey) {
        return 0;
    }

    @Override
    public int setChannelProfile(int profile) {
        return 0;
    }

    @Override
    public int setClientRole(int role) {
        return doSetClientRole(role);
    }

    @Override
    public void setPreferHeadset(boolean preferHeadset) {

    }


    @Override
    public int setRemoteVideoStreamType(String uid, int streamType) {
        return 0;
    }

    @Override
    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        return 0;
    }

    @Override
    public int stopAudioMixing() {
        return 0;
    }

    @Override
    public int pauseAudioMixing() {
        return 0;
    }

    @Override
    public int resumeAudioMixing() {
        return 0;
    }

    @Override
    public int adjustAudioMixingVolume(int volume) {
        return 0;
    }

    @Override
    public int getAudioMixingDuration() {
        return 0;
    }

    @Override
    public int getAudioMixingCurrentPosition() {
        return 0;
    }

    @Override
    public int setAudioMixingPosition(int pos) {
        return 0;
    }

    @Override
    public int enableDualStreamMode(boolean enabled) {

        return 0;
    }

    @Override
    public int setLowStreamConfig(int width, int height, int framerate, int bitrate) {

        return 0;
    }

    @Override
    public int updateMixStreamConfig(QHVCInteractiveMixStreamRegion[] mixStreamRegions) {
        if (mixStreamRegions != null && mixStreamRegions.length > 0) {

            StringBuffer stringBuffer = new StringBuffer();

            for (QHVCInteractiveMixStreamRegion region : mixStreamRegions) {

                stringBuffer.append(" mixStreamRegions: " + region.toString());
            }
            InteractLogger.i(LT, "LiveCloudInteract, updateMixStreamConfig, JoinChannelSuc: " + mJoinChannelSuc + stringBuffer.toString());
        }
        if (mQosStats != null) {
            // Logs the regions already in effect, before the new ones are stored below.
            String optionInfo = mFeedBack.getMergeStreamOptionInfo(mMixStreamConfig, mMixStreamRegions);
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("streamLifeCycle", mStreamLifeCycle);
            hashMap.put("userOption", optionInfo);

            mQosStats.notifyStat(324, 0, hashMap);
        }
        // Regions are kept even before a join, so the next room join or publish can use them.
        // Until the join they are not applied, and -1 is returned.
        mMixStreamRegions = mixStreamRegions;

        if (!mJoinChannelSuc.get()) {
            return -1;
        }

        int result = -1;
        if (mUseLiveCloudCombineStream) {
            // Under destoryLock the server update is skipped if destroy has run, and 0 is returned
            // either way because the update is asynchronous.
            synchronized (destoryLock) {
                if (liveCloudConfig != null) {
                    updateLayoutToServer(0);
                }
                result = 0;
            }
        } else {
            // With Zego mixing, null regions leave result -1 and nothing is sent to Zego.
            if (mixStreamRegions != null) {
                MixStreamInfo[] jgMixStreamInfo = new MixStreamInfo[mixStreamRegions.length];

                // convert regions to Zego's left/top/right/bottom layout
                for (int i = 0; i < jgMixStreamInfo.length; i++) {
                    QHVCInteractiveMixStreamRegion qhMixStreamRegion = mixStreamRegions[i];
                    // Null regions leave a null entry in the array that is handed to Zego.
                    if (qhMixStreamRegion != null) {
                        MixStreamInfo info = new MixStreamInfo();
                        // Example: a region for user "u1" at x 0, y 0, width 360, height 640 gives
                        // left 0, top 0, right 360, bottom 640.
                        info.streamID = qhMixStreamRegion.getUserID();
                        info.left = qhMixStreamRegion.getX();
                        info.top = qhMixStreamRegion.getY();
                        info.right = qhMixStreamRegion.getX() + qhMixStreamRegion.getWidth();
                        info.bottom = qhMixStreamRegion.getY() + qhMixStreamRegion.getHeight();

                        jgMixStreamInfo[i] = info;
                    }
                }

                if (!mUseLiveCloudCombineStream && mZegoAVKit != null) {
                    result = mZegoAVKit.updateMixStreamConfig(jgMixStreamInfo) ? 0 : -1;
                }
            }

        }
        return result;
    }


    @Override
    public int clearVideoCompositingLayout() {
        if (mUseLiveCloudCombineStream) {
            if (mStreamLifeCycle == QHVCInteractiveConstant.StreamLifeCycle.BIND_USER) {
                roomUpdateUserOptionToServer("", 0);
            } else {
                roomUpdateRoomOptionToServer("", 0);
            }
        } else if (mZegoAVKit != null) {
            mZegoAVKit.updateMixStreamConfig(null);
        }
        return 0;
    }


    @Override
    public int setAudioFrameCallback(QHVCInteractiveAudioFrameCallback audioFrameCallback) {
        if (audioFrameCallback != null) {
            if (mZegoAVKit != null) {
                mZegoAVKit.enableAudioRecord(true);
            }
        } else {
            if (mZegoAVKit != null) {
                mZegoAVKit.enableAudioRecord(false);
            }
        }

        mAudioFrameCallback = audioFrameCallback;
        return 0;
    }

    @Override
    public int setLocalAudioFrameCallback(QHVCInteractiveLocalAudioCallback localAudioCallback) {
        mLocalAudioCallback = localAudioCallback;
        return 0;
    }

    @Override
    public int useHardwareEncoder(boolean hdEncode) {
        boolean result = true;

        if (mZegoAVKit != null) {
            // The caller's choice reaches Zego only when this setting is not 1.
            int supportHwEncode = GPWebrtcSettings.getInstance().getEnableHwEncodeH264();

            // A setting value of 1 forces software encoding whatever the caller asked for.
            if (supportHwEncode == 1) {
                hdEncode = false;
            }

            result = ZegoAVKit.requireHardwareEncoder(hdEncode);
        }
        return result ? 0 : -1;
    }

    @Override
    public int setAudioProfile(int profile, int scenario) {
        return 0;
    }

    @Override
    public double getEffectsVolume() {
        return 0;
    }

    @Override
    public int setEffectsVolume(double volume) {
        return 0;
    }

    @Override
    public int setVolumeOfEffect(int soundId, double volume) {
        return 0;
    }

    @Override
    public int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain, boolean publish) {
        return 0;
    }

    @Override
    public int stopEffect(int soundId) {
        return 0;
    }

    @Override
    public int stopAllEffects() {
        return 0;
    }

    @Override
    public int preloadEffect(int soundId, String filePath) {
        return 0;
    }

    @Override
    public int unloadEffect(int soundId) {
        return 0;
    }

    @Override
    public int pauseEffect(int soundId) {
        return 0;
    }

    @Override
    public int pauseAllEffects() {
        return 0;
    }

    @Override
    public int resumeEffect(int soundId) {
        return 0;
    }

    @Override
    public int resumeAllEffects() {
        return 0;
    }

    @Override
    public void destroy() {
        // destoryLock makes server requests that are guarded by liveCloudConfig wait until
        // teardown ends. getRoomNumberIDList also checks isDestory, which is set last.
        // liveCloudConfig itself is never cleared here.
        synchronized (destoryLock) {
            InteractLogger.i(LT, "LiveCloudInteract, do QHLiveCloudUseZego.destroy()..");
            // Shuts down the shared Zego manager, so every other user of it loses the kit as well.
            QHLiveCloudZegoMananger.getInstance().uninit();
            if (mZegoAVKit != null) {
                // The live callback is detached before the kit reference is dropped. The manager
                // was already uninitialised above, so no further Zego callbacks are expected.
                mZegoAVKit.setZegoLiveCallback((ZegoLiveCallback) null);
                mZegoAVKit = null;
            }
            if (liveCloudConfig != null) {
                InteractLogger.i(LT, "LiveCloudInteract, do Stats.sessionStop(). sid: " + liveCloudConfig.getSid());
                // The stats session for this sid is stopped and then destroyed.
                Stats.sessionStop(liveCloudConfig.getSid());
                Stats.sessionDestroy(liveCloudConfig.getSid());
            }


            mZegoAvConfig = null;
            mVideoSource = null;
            if (mSDKVideoRecorder != null) {
                mSDKVideoRecorder.destroy();
                mSDKVideoRecorder = null;
            }
            if (userStreamIdMap != null) {
                userStreamIdMap.clear();
            }

            mMixStreamConfig = null;
            mMixStreamRegions = null;
            // Clearing mFeedBack stops layout updates, leave feedback and periodic feedback, which
            // all check it for null.
            mFeedBack = null;

            isDestory = true;
        }
    }


    /**
     * Gives a uid its existing slot, or else the first of the twenty slots not yet in
     * viewIndexMap, or First when the map is empty. This does not reserve the slot; callers put it
     * into viewIndexMap themselves. When all twenty are taken it returns Ninth, which is already
     * in use, so two uids then share one view.
     */
    private ZegoAVKitCommon.ZegoRemoteViewIndex caluViewIndex(String uid) {
        if (viewIndexMap.size() > 0) {
            if (viewIndexMap.containsKey(uid)) {
                return viewIndexMap.get(uid);
            } else {
                for (ZegoAVKitCommon.ZegoRemoteViewIndex index : allViewIndex) {
                    // Slots are tried in allViewIndex order. Example: with First and Second taken,
                    // Third is returned.
                    if (!viewIndexMap.containsValue(index)) {
                        return index;
                    }
                }
                return ZegoAVKitCommon.ZegoRemoteViewIndex.Ninth;
            }
        }
        return ZegoAVKitCommon.ZegoRemoteViewIndex.First;
    }

    /**
     * Modes 2 and 3 fit the video in the view. Mode 1 and any unknown value fill it, and unknown
     * values also log a warning.
     */
    private ZegoAVKitCommon.ZegoVideoViewMode getRenderMode(int rendermode) {
        ZegoAVKitCommon.ZegoVideoViewMode viewMode = ZegoAVKitCommon.ZegoVideoViewMode.ScaleAspectFill;
        switch (rendermode) {
            case QHVCInteractiveConstant.RenderMode.RENDER_MODE_HIDDEN:
                viewMode = ZegoAVKitCommon.ZegoVideoViewMode.ScaleAspectFill;
                break;
            case QHVCInteractiveConstant.RenderMode.RENDER_MODE_FIT:
                viewMode = ZegoAVKitCommon.ZegoVideoViewMode.ScaleAspectFit;
                break;
            case QHVCInteractiveConstant.RenderMode.RENDER_MODE_ADAPTIVE:
                viewMode = ZegoAVKitCommon.ZegoVideoViewMode.ScaleAspectFit;
                break;
            default:
                viewMode = ZegoAVKitCommon.ZegoVideoViewMode.ScaleAspectFill;
                Logger.w(LT, "LiveCloudInteractinput renderMode error! use default!");
                break;
        }
        return viewMode;
    }

    /**
     * A value of 0 or less stops the volume reports. Values under 10 ms are raised to 10. Only the
     * first call starts the timer; later calls with a new interval leave the running schedule as
     * it is until it has been cancelled.
     */
    private void startCallbackAudioVolumeIndication(int millisecond) {
        if (millisecond <= 0) {
            cancelAudioVolumeIndication();
            return;
        }
        if (millisecond < 10) {
            millisecond = 10;
        }
        final int timeInterval = millisecond;

        if (mExecutorService == null) {
            mExecutorService = Executors.newScheduledThreadPool(1);
            // The first report runs 100 ms after the start, then once per interval on the timer
            // thread.
            mExecutorService.scheduleAtFixedRate(new Runnable() {

                @Override
                public void run() {
                    doOnAudioVolumeIndication();
                }

            }, 100, timeInterval, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs on the timer thread. It reads viewIndexMap under viewIndexMapLock, which the setup and
     * removal methods also hold while they write.
     */
    private void doOnAudioVolumeIndication() {
        if (eventCallBack != null && mZegoAVKit != null) {
            ZegoAVKitCommon.ZegoRemoteViewIndex index;
            ArrayList<QHVCInteractiveEventHandler.AudioVolumeInfo> audioVolumeInfos = new ArrayList<>();
            float selfSoundLv = mZegoAVKit.getCaptureSoundLevel();
            // scale the 0-100 sound level to 0-255
            QHVCInteractiveEventHandler.AudioVolumeInfo myVolumeInfo = new QHVCInteractiveEventHandler.AudioVolumeInfo(userID, (int) (selfSoundLv * 2.55));
            audioVolumeInfos.add(myVolumeInfo);
            synchronized (viewIndexMapLock) {
                Set<String> keySet = viewIndexMap.keySet();
                String uidTmp;
                float soundLv;
                for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext(); ) {
                    uidTmp = iterator.next();
                    index = viewIndexMap.get(uidTmp);
                    soundLv = mZegoAVKit.getRemoteSoundLevel(index);
                    QHVCInteractiveEventHandler.AudioVolumeInfo volumeInfo = new QHVCInteractiveEventHandler.AudioVolumeInfo(uidTmp, (int) (soundLv * 2.55));

                    audioVolumeInfos.add(volumeInfo);
                }
            }
            QHVCInteractiveEventHandler.AudioVolumeInfo[] speakers = new QHVCInteractiveEventHandler.AudioVolumeInfo[audioVolumeInfos.size()];
            // The list always starts with the local user, followed by each uid that holds a view
            // slot.
            eventCallBack.onAudioVolumeIndication(audioVolumeInfos.toArray(speakers), -1);
        }
    }

    /**
     * Blocks the calling thread until any report that is running has finished.
     */
    private void cancelAudioVolumeIndication() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();

            try {
                // Waits for the timer thread to finish its current report before the field is
                // cleared.
                mExecutorService.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mExecutorService = null;
            InteractLogger.i(LT, "LiveCloudInteract, cancelAudioVolumeIndication success!! ");
        }
    }

    private void feebackForLeaveChannel() {
        // Final feedback with stop reason 0 and eof true, keyed by the stream id. Unlike
        // onPublishStop it carries no audio bitrate.
        HashMap<String, Object> hashFeedbackDot = new HashMap<>();


        long tt = System.currentTimeMillis() - startFeedBackTime;
        long td = System.currentTimeMillis() - lastFeedBackTime;
        hashFeedbackDot.put("totalTime", tt);
        hashFeedbackDot.put("timeDuration", td);
        hashFeedbackDot.put("sendQuality", lastPublishQuality);
        hashFeedbackDot.put("sendBitrate", lastPublishBitrate);
        hashFeedbackDot.put("sendFps", lastPublishFPS);

        int stopReason = 0;

        // final feedback with eof = true
        if (mFeedBack != null) {
            mFeedBack.notifyFeedback(hashFeedbackDot, mActualRoleMode, mChannelName,
                    QHLiveCloudConfig.getInstance().getStreamId(), true,
                    stopReason);
            InteractLogger.i(LT, "LiveCloudInteract, feebackForLeaveChannel, eof=true");
            mFeedBackOver.set(true);
        }
    }


    private void roomQuitToServer() {
        // Tells the room server this user left and immediately sends the final feedback. A pending
        // switch to audience is confirmed to the app only when the quit succeeds; a failed quit
        // clears the flag without confirming.
        final long startTime = System.currentTimeMillis();

        ServerApi.ResultCallback<String> resultCallback = new ServerApi.ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                InteractLogger.i(LT, "LiveCloudInteract, roomQuitToServer success, roomId:" + mChannelName + ",uid:" + userID);

                if (mQosStats != null) {
                    mQosStats.dotWBRoomQuit(0, System.currentTimeMillis() - startTime);
                }
                if (mChangeRoleToStopPublish.get()) {
                    if (eventCallBack != null) {
                        eventCallBack.onChangeClientRoleSuccess(mCurrRoleMode, mOldRoleMode);
                    }
                    mChangeRoleToStopPublish.set(false);
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                InteractLogger.e(LT, "LiveCloudInteract, roomQuitToServer failed, errCode : " + errCode
                        + ", errMsg:" + errMsg);
                if (mQosStats != null) {
                    mQosStats.dotWBRoomQuit(errCode, System.currentTimeMillis() - startTime);
                }
                mChangeRoleToStopPublish.set(false);
            }
        };
        ServerApi.roomQuit(mChannelName, userID, resultCallback);

        // The final feedback is sent straight away, without waiting for the quit result.
        feebackForLeaveChannel();
    }


    private int doSetClientRole(int role) {
        // Records the role, updates the identity and, after login, starts or stops publishing. It
        // always returns 0; the confirmation arrives later through the publish and room server
        // callbacks.
        int result = 0;
        // The first role ever set decides which callback reports the initial join. Later role
        // changes do not alter it.
        if (firstInRole == 0) {
            firstInRole = role;
        }

        // The previous role is saved before the new one is stored, so onChangeClientRoleSuccess
        // gets both.
        mOldRoleMode = mCurrRoleMode;
        mCurrRoleMode = role;
        switch (role) {
            case QHVCInteractiveConstant.CLIENT_ROLE_BROADCASTER:
                mActualRoleMode = "anchor";
                // Before login, the role is only recorded. The login callback then publishes for
                // role 1.
                if (mLoginSuc.get()) {
                    startPublish();
                    // The flag is set after startPublish returns, before the publish result
                    // normally arrives; onPublishSucc uses it to report a role change instead of a
                    // join.
                    mChangeRoleToPublish.set(true);
                }
                break;
            case QHVCInteractiveConstant.CLIENT_ROLE_AUDIENCE:
                mActualRoleMode = "audience";
                if (mLoginSuc.get()) {
                    if (mZegoAVKit != null) {
                        // The room quit and the role change confirmation happen in onPublishStop
                        // after this stop.
                        mZegoAVKit.stopPublish();
                        mChangeRoleToStopPublish.set(true);
                    }

                }
                break;
            default:
                // An unknown role is reported as anchor but neither starts nor stops publishing.
                mActualRoleMode = "anchor";
                break;
        }

        if (mQosStats != null) {
            mQosStats.setIdentity(mActualRoleMode);
        }
        return result;
    }

    @Override
    public long getNativeHandle() {
        return 0;
    }


    /**
     * Maps Zego stop codes to engine error codes. Unmapped codes, including 1 for a normal stop,
     * pass through unchanged.
     */
    private int getErrorCode(int retCode) {
        // Example: 105 becomes ERR_PUBLISH_BAD_NAME_ERROR, while 1 and any unlisted code return as
        // they came.
        int errCode = retCode;
        switch (retCode) {
            case 2:
                errCode = QHVCInteractiveConstant.ErrorCode.ERR_TEMP_BROKEN;
                break;
            case 3:
                errCode = QHVCInteractiveConstant.ErrorCode.ERR_FATAL_ERR;
                break;
            case 4:
                errCode = QHVCInteractiveConstant.ErrorCode.ERR_CREATESTREAM_ERROR;
                break;
            case 5:
                errCode = QHVCInteractiveConstant.ErrorCode.ERR_FETCH_STREAM_ERROR;
                break;
            case 6:
                errCode = QHVCInteractiveConstant.ErrorCode.ERR_NOSTREAM_ERROR;
                break;
            case 7:
                errCode = QHVCInteractiveConstant.ErrorCode.ERR_CONNECTION_LOST;
                break;
            case 8:
                errCode = QHVCInteractiveConstant.ErrorCode.ERR_DNS_RESOLVE_ERROR;
                break;
            case 9:
                errCode = QHVCInteractiveConstant.ErrorCode.ERR_NOT_LONGIN_ERROR;
                break;
            case 10:
                errCode = QHVCInteractiveConstant.ErrorCode.ERR_LOGIC_SERVER_NETWORK_ERROR;
                break;
            case 105:
                errCode = QHVCInteractiveConstant.ErrorCode.ERR_PUBLISH_BAD_NAME_ERROR;
                break;
            case 106:
                errCode = QHVCInteractiveConstant.ErrorCode.ERR_HTTP_DNS_RESOLVE_ERROR;
                break;
            default:
                break;
        }
        return errCode;
    }

    /**
     * Lets onPublishSucc act on the room join result. Only the switch to anchor uses it.
     */
    private interface RoomJoinCallback {
        void onJoinSuccess();

        void onJoinFailed(int errCode, String errMsg);
    }

    private void roomJoinToServer(String optionInfo, RoomJoinCallback roomJoinCallback) {
        // Joins the room server with push and pull addresses, the mix push address and the layout,
        // then records the result for QoS.
        String pushAddr = QHLiveCloudConfig.getInstance().getPushAddress();
        String pullAddr = QHLiveCloudConfig.getInstance().getPullAddress();

        // the layout goes either with the user or with the room, depending on the stream life cycle
        String userOption = (mStreamLifeCycle == QHVCInteractiveConstant.StreamLifeCycle.BIND_ROOM) ? "" : optionInfo;
        String roomPush = getMixStreamPushAddress();
        String roomOpt = (mStreamLifeCycle == QHVCInteractiveConstant.StreamLifeCycle.BIND_ROOM) ? optionInfo : "";
        final long startTime = System.currentTimeMillis();
        ServerApi.ResultCallback<String> callback = new ServerApi.ResultCallback<String>() {

            @Override
            public void onSuccess(String data) {
                if (mQosStats != null) {
                    mQosStats.dotWBRoomJoin(0, optionInfo,
                            mActualRoleMode, System.currentTimeMillis() - startTime);
                }

                // The layout is pushed again after the join, because regions may have changed
                // while the join was in flight.
                if (mUseLiveCloudCombineStream) {
                    updateLayoutToServer(0);
                }


                if (roomJoinCallback != null) {
                    roomJoinCallback.onJoinSuccess();
                }

                InteractLogger.i(LT, "LiveCloudInteract, roomJoinToServer success, roomId:" + mChannelName + ",uid:" + userID);
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                if (mQosStats != null) {
                    mQosStats.dotWBRoomJoin(errCode, optionInfo,
                            mActualRoleMode, System.currentTimeMillis() - startTime);
                }


                InteractLogger.e(LT, "LiveCloudInteract, roomJoinToServer failed, errCode : " + errCode
                        + ", errMsg:" + errMsg + "\uff0c roomId: " + mChannelName + ", uid: " + userID);
                if (roomJoinCallback != null) {
                    roomJoinCallback.onJoinFailed(errCode, errMsg);
                }

                // A failed room join is shown to the app as a join error (3601), even though Zego
                // publishing keeps running.
                if (eventCallBack != null) {
                    eventCallBack.onError(QHVCInteractiveConstant.ErrorType.JOIN_ERR, errCode);
                }
            }
        };

        // The engine name "zego" is sent with the join.
        ServerApi.roomJoin(mChannelName, userID, pushAddr, pullAddr, userOption,
                "zego", roomPush, roomOpt, callback);

    }

    private String getMixStreamPushAddress() {
        // Returns "" when there is no mix config or its address is empty, so the server never gets
        // null.
        String address = "";
        if (mMixStreamConfig != null) {
            address = mMixStreamConfig.getMixStreamAddr();
            address = TextUtils.isEmpty(address) ? "" : address;
        }
        InteractLogger.i(LT, "MixStreamPushAddress****address:" + address);
        return address;
    }

    /**
     * currRetryTimes counts retries already made, so each route makes at most 6 attempts.
     */
    private void updateLayoutToServer(final int currRetryTimes) {
        InteractLogger.i(LT, "do updateLayoutToServer, currRetryTimes: " + currRetryTimes);

        // Nothing is sent after destroy, because destroy clears mFeedBack.
        if (mFeedBack != null) {
            String optionInfo = mFeedBack.getMergeStreamOptionInfo(mMixStreamConfig, mMixStreamRegions);
            if (mStreamLifeCycle == QHVCInteractiveConstant.StreamLifeCycle.BIND_USER) {

                roomUpdateUserOptionToServer(optionInfo, currRetryTimes);
            } else {
                roomUpdateRoomOptionToServer(optionInfo, currRetryTimes);
            }
        }
    }

    private void roomUpdateUserOptionToServer(final String userOption, final int currRetryTimes) {
        // Sends the per-user layout. On failure while joined, a new thread sleeps 60 s and retries
        // with the count raised by one. Example: counts 0 to 5 give at most six attempts over
        // about five minutes.
        ServerApi.roomUpdateMemberOption(mChannelName, userID, userOption, new ServerApi.ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                InteractLogger.i(LT, "LiveCloudInteract, roomUpdateUserOptionToServer success, roomId:" + mChannelName + ",uid:" + userID);
                dotWBMixStreamInfoUpdate(userOption, 0);
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                InteractLogger.e(LT, "LiveCloudInteract, roomUpdateUserOptionToServer failed, errCode : " + errCode
                        + ", errMsg:" + errMsg + "\uff0c roomId: " + mChannelName + ", uid: " + userID);
                dotWBMixStreamInfoUpdate(userOption, errCode);
                // retry up to 5 times, once a minute, while still in the channel
                if (mJoinChannelSuc.get() && currRetryTimes < 5) {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(60000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            roomUpdateUserOptionToServer(userOption, currRetryTimes + 1);

                        }
                    }.start();
                }
            }
        });
    }

    private void roomUpdateRoomOptionToServer(final String roomOption, final int currRetryTimes) {
        // Same retry scheme for the room-wide layout. A success is recorded but not logged.
        ServerApi.roomUpdateRoomOption(mChannelName, userID, roomOption, new ServerApi.ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                dotWBMixStreamInfoUpdate(roomOption, 0);
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                InteractLogger.e(LT, "LiveCloudInteract, roomUpdateRoomOptionToServer failed, errCode : " + errCode
                        + ", errMsg:" + errMsg + "\uff0c roomId: " + mChannelName + ", uid: " + userID);
                dotWBMixStreamInfoUpdate(roomOption, errCode);
                if (mJoinChannelSuc.get() && currRetryTimes < 5) {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(60000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            roomUpdateRoomOptionToServer(roomOption, currRetryTimes + 1);

                        }
                    }.start();
                }
            }
        });
    }

    public void dotWBMixStreamInfoUpdate(String optionInfo, int errCode) {
        // Records each server layout result as stat 323 with the life cycle and layout sent.
        // updateMixStreamConfig reports the layout it replaces as stat 324.
        if (mQosStats != null) {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("streamLifeCycle", mStreamLifeCycle);
            hashMap.put("userOption", optionInfo);

            mQosStats.notifyStat(323, errCode, hashMap);
        }
    }

}
