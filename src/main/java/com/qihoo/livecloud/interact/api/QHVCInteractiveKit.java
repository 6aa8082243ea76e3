package com.qihoo.livecloud.interact.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.qihoo.livecloud.authentication.QHVCAppAuth;
import com.qihoo.livecloud.interact.interactsdk.QHLCQOSStats;
import com.qihoo.livecloud.interact.interactsdk.QHLiveCloudConfig;
import com.qihoo.livecloud.interact.interactsdk.QHLiveCloudEngine;
import com.qihoo.livecloud.interact.interactsdk.QHLiveCloudInteractEngine;
import com.qihoo.livecloud.interact.net.ServerApi;
import com.qihoo.livecloud.interact.sdk.oldjuphoon.QHLiveCloudUseOldJuphoon;
import com.qihoo.livecloud.interact.utils.InteractLogger;
import com.qihoo.livecloud.interact.utils.SDKInteractCloudControl;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.DateUtil;
import com.qihoo.livecloud.tools.LiveCloudConfig;
import com.qihoo.livecloud.tools.NetUtil;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.tools.UrlSafeEncode;
import com.zego.zegoavkit2.ZegoAVKitCommon;

import java.util.HashMap;
import java.util.Map;

/**
 * A facade over the interactive engine. Call setPublicServiceInfo first, then loadEngine, and the
 * other calls only after onLoadEngineSuccess; until then they return -700, or false, or null.
 * destroy ends the session.
 */
public class QHVCInteractiveKit {
    private static String TAG = "QHVCInteractKit";
    private static final String VERSION = "2.5.0.20102302";
    /**
     * Return interactive sdk version.
     */
    public static String getVersion() {
        return VERSION;
    }

    private Context mContext;
    private QHLCQOSStats mQosStats;
    private Handler interactHandler;
    private LiveCloudConfig mLiveCloudConfig;
    private QHLiveCloudInteractEngine interactEngine;
    private String mBusinessId;
    private String mChannelId;
    private String appVersion;
    private String deviceId;
    private String serviceName;
    private String userId;
    private String roomId;
    private String sessionId;
    private String mAppKey;
    private String userSign;
    private boolean mUserVideoCapture = false;
    private String qosAppName;
    private String localVendors="agora|zego";
    private boolean useCloudControl_video_profile=true;
    private boolean useCloudControl_low_stream_video_profile=true;
    private boolean useCloudControl_edual_stream_mode=true;
    private boolean useCloudcontrol_use_hardware_encoder=true;
    private int currAuthStatus;

    /**
     * Construct a QHVCInteractiveKit instance.
     */
    public QHVCInteractiveKit() {
        InteractLogger.i(TAG, "QHVCInteractKit-----QHVCInteractKit()-----");
        mContext = Stats.getContext();
    }

    public static void setDebugEnv(boolean debugEnv) {
        ServerApi.setDebug(debugEnv);
    }

    /**
     * Please call setPublicServiceInfo before loadEngine.
     * Set interactive service Token, channelId and other public service key information.
     * this method should be called before {@link #loadEngine},or will fail to load engine.
     *
     * @param serviceName: service name.
     * @param appKey:      appKey.
     * @param userSign:    custom usersign for generating token..
     * @param channelId:   Channel ID, must not be empty.
     * @param optionInfo:  currently unused.
     */
    public void setPublicServiceInfo(String serviceName, String appKey, String userSign, String channelId, Map<String,String> optionInfo) {
        // An empty or null channel id is a hard error that throws an exception, unlike loadEngine,
        // which reports its errors through the callback.
        if (TextUtils.isEmpty(channelId)){
            throw new RuntimeException("NEED TO use your channelId, get your own ChannelID at https://console.example/");
        }
        QHVCSdkConfig qhvcSdkConfig = QHVCSdk.getInstance().getConfig();
        mBusinessId = qhvcSdkConfig.getBusinessId();
        mChannelId = channelId;
        mAppKey = appKey;
        deviceId = qhvcSdkConfig.getMachineId();
        appVersion=qhvcSdkConfig.getAppVersion();
        this.userSign = userSign;
        // An empty service name keeps the value that was set before.
        if (!TextUtils.isEmpty(serviceName)) {
            this.serviceName = serviceName;
        }

        InteractLogger.i(TAG, "QHVCInteractKit-----setPublicServiceInfo()-----" + "mBusinessId:"+mBusinessId+"----channelId:"+channelId+"----deviceId:"+deviceId+"----appVersion:"+appVersion);
    }

    public String getVendor(){
        return QHLiveCloudConfig.getInstance().getVendor();
    }
    /**
     * Call this method to pub rtc stream, initialize the engine,
     * this method should be called after {@link #setPublicServiceInfo}, or will fail to load engine.
     *
     * @param roomId Room ID. The room ID should be the global unique with the same channel.
     * @param userId The userId, recommend your own ID with support of 0-9, A-Z, a-z, +, -, _, @, =. .
     *               [0-9],[a-z],[A-Z],and the location symbol(+,-,_,@,=.);Don't start with a
     *               number(0-9);Don't us Particular symbol;Not Chinese or full-width characters.
     * @param sessionId: The vc sessionId.
     * @param optionInfo: 参数key说明
     *            1.push_addr: 推流地址.
     *            2.pull_addr: 拉流地址.
     *            3.use_vendor: vendor list such as agora|zego, the default is agora|zego.
     *            4.manage_room: 1为房间管理端方案.
     *            5.use_internation: 1为海外方案.
     *            6.latency_mode: 延迟模式，0: 通用模式,1: 低延时模式(preset use),2: 自动模式(系统自动选择),3: 通用模式(特定加速),4: 低延时模式(较为激进的拥塞控制),5: 自动模式(特定加速);
     *            7.audio_encoder_samplerate: 音频输出采样率.
     *            8.audio_encoder_bitrate : audio encode bitrate
     *            9.server_domain: api server domain (use for ab test)
     *            10.heartbeat_server_domain: heartbeat server domain(use for ab test)
     *            11.use_asr_config: 1 use asr config, 0 not
     *
     * @param interactCallBack This is a InteractCallBack object, which to manage the callback event of QHLiveCloudEngine.
     * @return the auth status if authentication has not succeeded, -1 when a parameter is empty or
     * the engine is already loaded, otherwise 0.
     */
    public int loadEngine(String roomId, String userId, String sessionId, Map<String,String> optionInfo, final QHVCInteractiveEventHandler interactCallBack) {
        InteractLogger.i(TAG, "QHVCInteractKit-----loadEngine()-----" + ", roomId:" + roomId + ", userId: " + userId + ",sessionId:" + sessionId);

        // Authentication has to have succeeded (status 1) before anything else is checked; any
        // other status is handed back unchanged and no callback is fired.
        currAuthStatus = QHVCAppAuth.getInstance().getAuthStatus();
        if (currAuthStatus != 1) {
            return currAuthStatus;
        }

        // With no handler there is nowhere to report errors, so this is the only failure that
        // returns -1 without calling onError.
        if (interactCallBack == null) {
            InteractLogger.e(TAG, "loadEngine failed, QHLiveCloudEngineEventHandler is null.");
            return -1;
        }

        if (TextUtils.isEmpty(roomId)) {
            onLoadEngineError(interactCallBack, QHVCInteractiveConstant.ErrorCode.ERR_ROOMID_NULL, "Error! roomId is null...");
            return -1;
        }

        if (TextUtils.isEmpty(userId)) {
            onLoadEngineError(interactCallBack, QHVCInteractiveConstant.ErrorCode.ERR_UID_NULL, "Error! userId is null...");
            return -1;
        }

        if (TextUtils.isEmpty(sessionId)) {
            onLoadEngineError(interactCallBack, QHVCInteractiveConstant.ErrorCode.ERR_SESSIONID_NULL, "Error! sessionId is null...");
            return -1;
        }

        // The load flag lives in the shared config singleton, not in this instance, so a second
        // kit instance is also refused until destroy has run on the first.
        if (QHLiveCloudConfig.getInstance().getHasLoadEngine()) {
            onLoadEngineError(interactCallBack, QHVCInteractiveConstant.ErrorCode.ERR_REPEAT_LOADENGINE, "Error! repeat invoke loadEngine... ");
            return -1;
        }
        // The load flag is set before the server request is made, so a second loadEngine call is
        // rejected with -705 even while the first one is still pending or later fails; only
        // destroy clears it again.
        QHLiveCloudConfig.getInstance().setHasLoadEngine(true);

        this.userId = userId;
        this.roomId = roomId;
        this.sessionId = sessionId;

        QHLiveCloudConfig.getInstance().setLiveCloudConfig(getConfig());
        mQosStats = new QHLCQOSStats(sessionId);
        mQosStats.setRoomId(roomId);

        Map<String, String> params = new HashMap<String, String>();
        params.put("module", "interactive");
        params.put("sdk_ver", getVersion());
        // Stream id joins business id, channel id, room id, user id and the local date, e.g.
        // "b1_c2_r3_u4_20240101"; the same user in the same room gets a new id each day, and any
        // underscore inside a part makes the id ambiguous to split.
        final String streamId = mBusinessId + "_" + mChannelId + "_" + roomId + "_" + userId + "_" + DateUtil.getCurrentDate("yyyyMMdd");
        QHLiveCloudConfig.getInstance().setStreamId(streamId);
        Stats.sessionStart(sessionId, userId, mChannelId, NetUtil.getNetworkTypeName(mContext), streamId, params);

        // The handler is bound to the calling thread's looper, so loadEngine has to be called from
        // a thread that has a Looper; the engine is created and onLoadEngineSuccess is delivered
        // on that thread.
        interactHandler = new Handler(Looper.myLooper());
        if (optionInfo!=null){
            String push_addr = optionInfo.get("push_addr");
            if (!TextUtils.isEmpty(push_addr)) {
                QHLiveCloudConfig.getInstance().setPushAddress(push_addr);
            }
            String pull_addr = optionInfo.get("pull_addr");
            if (!TextUtils.isEmpty(pull_addr)) {
                QHLiveCloudConfig.getInstance().setPullAddress(pull_addr);
            }
            String use_vendor = optionInfo.get("use_vendor");
            if (!TextUtils.isEmpty(use_vendor)) {
                // Replaces the default "agora|zego" list; this list is sent to the server and is
                // also used to check the vendor the server picks.
                localVendors = use_vendor;
            }
            String manage_room = optionInfo.get("manage_room");
            // Only the exact value "1" turns room management on; any other value leaves the
            // earlier setting in place and never turns it off.
            if (!TextUtils.isEmpty(manage_room) && "1".equals(manage_room)){
                QHLiveCloudConfig.getInstance().setUseManageRoom(true);
            }
            String internation = optionInfo.get("use_internation");
            // Unlike manage_room, any non-empty value other than "1" actively switches the
            // international mode off.
            if (!TextUtils.isEmpty(internation)){
                if ("1".equals(internation)){
                    QHLiveCloudUseOldJuphoon.useInternational(true);
                }else {
                    QHLiveCloudUseOldJuphoon.useInternational(false);
                }
            }
            String latencyMode = optionInfo.get("latency_mode");
            if (!TextUtils.isEmpty(latencyMode)){
                // A value that is not a number throws NumberFormatException out of loadEngine at
                // this point, and the load flag has already been set; numbers outside 0 to 5 are
                // ignored and leave the latency mode unchanged.
                int mode = Integer.parseInt(latencyMode);
                // Option value to latency mode: 0 gives Normal, 1 Low, 2 Normal2, 3 Low2, 4 Low3
                // and 5 Normal3.
                switch (mode) {
                    case QHVCInteractiveConstant.LATENCY_MODE.NORMAL:
                        QHLiveCloudConfig.getInstance().setZegoLatencyMode(ZegoAVKitCommon.ZegoLatencyMode.Normal);
                        break;
                    case QHVCInteractiveConstant.LATENCY_MODE.LOW:
                        QHLiveCloudConfig.getInstance().setZegoLatencyMode(ZegoAVKitCommon.ZegoLatencyMode.Low);
                        break;
                    case QHVCInteractiveConstant.LATENCY_MODE.NORMAL2:
                        QHLiveCloudConfig.getInstance().setZegoLatencyMode(ZegoAVKitCommon.ZegoLatencyMode.Normal2);
                        break;
                    case QHVCInteractiveConstant.LATENCY_MODE.LOW2:
                        QHLiveCloudConfig.getInstance().setZegoLatencyMode(ZegoAVKitCommon.ZegoLatencyMode.Low2);
                        break;
                    case QHVCInteractiveConstant.LATENCY_MODE.LOW3:
                        QHLiveCloudConfig.getInstance().setZegoLatencyMode(ZegoAVKitCommon.ZegoLatencyMode.Low3);
                        break;
                    case QHVCInteractiveConstant.LATENCY_MODE.NORMAL3:
                        QHLiveCloudConfig.getInstance().setZegoLatencyMode(ZegoAVKitCommon.ZegoLatencyMode.Normal3);
                        break;
                }
            }

            String audio_encoder_samplerate = optionInfo.get("audio_encoder_samplerate");
            if (!TextUtils.isEmpty(audio_encoder_samplerate)){
                // A value that cannot be parsed leaves 0, and because of the check below, zero or
                // negative values never overwrite the configured sample rate.
                int intAudioEncodeSampleRate = 0;
                try {
                    intAudioEncodeSampleRate = Integer.parseInt(audio_encoder_samplerate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (intAudioEncodeSampleRate > 0) {
                    QHLiveCloudConfig.getInstance().setAudioEncodeSamplerate(intAudioEncodeSampleRate);
                }
            }

            String audio_encoder_bitrate = optionInfo.get("audio_encoder_bitrate");
            if (!TextUtils.isEmpty(audio_encoder_bitrate)){
                // The 48000 here only stands while parsing; if parsing fails it is still written
                // to the config, so a malformed bitrate string sets 48000 rather than leaving the
                // config alone.
                int intAudioBitRate = 48000;
                try {
                    intAudioBitRate = Integer.parseInt(audio_encoder_bitrate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (intAudioBitRate > 0){
                    QHLiveCloudConfig.getInstance().setAudioBitrate(intAudioBitRate);
                }
            }

            String server_domain = optionInfo.get("server_domain");
            if (!TextUtils.isEmpty(server_domain)){
                ServerApi.setServerDomain(server_domain);
            }

            String heartbeat_server_domain = optionInfo.get("heartbeat_server_domain");
            if (!TextUtils.isEmpty(heartbeat_server_domain)){
                ServerApi.setHeartbeatDomain(heartbeat_server_domain);
            }

            String use_asr_config = optionInfo.get("use_asr_config");
            if (!TextUtils.isEmpty(use_asr_config)){
                // A value that cannot be parsed sets 0, which disables the setting, and any other
                // integer is passed through unchanged.
                int intUseASRConfig = 0;
                try {
                    intUseASRConfig = Integer.parseInt(use_asr_config);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                QHLiveCloudConfig.getInstance().setUseASRConfig(intUseASRConfig);
            }
        }

        // Start time used to report how long the room request took, in dotRoomPubrtc.
        final long startTime = System.currentTimeMillis();
        ServerApi.roomPubrtc(this.roomId, this.userId, localVendors, new ServerApi.ResultCallback<ServerApi.RtcData>() {
            @Override
            public void onSuccess(ServerApi.RtcData data) {
                String serverVendor="";
                String appId="";
                if (data != null) {
                    long ts = data.getTimestamp();
                    if (ts > 0) {
                        // Server time minus local time, in seconds; for example a server ts of
                        // 1000 with a local time of 990 s stores +10.
                        long adjust = ts - (System.currentTimeMillis() / 1000);
                        QHLiveCloudConfig.getInstance().setServerTimeAdjust(adjust);
                    }
                    setHearbeatDuration(data);
                    serverVendor = data.getVendor();
                    appId=data.getAppId();
                    QHLiveCloudConfig.getInstance().setVendor(data.getVendor());
                    QHLiveCloudConfig.getInstance().setAppId(data.getAppId());
                    QHLiveCloudConfig.getInstance().setToken(data.getToken());
                    QHLiveCloudConfig.getInstance().setAesKey(data.getAesKey());
                    qosAppName=data.getQosAppName();
                    if (mQosStats!=null){
                        mQosStats.setVendor(serverVendor);
                        mQosStats.setAppId(appId);
                    }

                    InteractLogger.i(TAG, "ServerApi.roomPubrtc(), vendor:" + data.getVendor() +  "----AppId:" + "localVendors:"+localVendors + data.getAppId());
                }
                // The request result is reported as successful (error code 0) even when the vendor
                // check that follows fails.
                dotRoomPubrtc(0,appId,startTime);
                // The vendor chosen by the server must appear in the local vendor list. This is a
                // plain substring test that ignores case, so "ago" would match "agora|zego". A
                // null data object or an empty vendor ends up in error code 4.
                if (!TextUtils.isEmpty(serverVendor)&&localVendors.toLowerCase().contains(serverVendor.toLowerCase())){
                    createHostinEngine(interactCallBack);
                    InteractLogger.i(TAG,"HCM loadEngine:QHLiveCloudConfig:"+ QHLiveCloudConfig.getInstance().toString());
                }else {
                    int vendorErrCode = 4;
                    onLoadEngineError(interactCallBack, vendorErrCode, null);
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                dotRoomPubrtc(errCode,"",startTime);
                onLoadEngineError(interactCallBack, errCode, errMsg);
                InteractLogger.i(TAG, "roomPubrtc()---onFailed-----" + "errCode:" + errCode + "---errMsg:" + errMsg);
            }
        });
        // A return of 0 only means the request was sent; the actual outcome comes later through
        // onLoadEngineSuccess or onError.
        return 0;
    }

    /**
     * A heartbeat interval that is missing, cannot be parsed or is not positive leaves the
     * configured interval unchanged.
     */
    private void setHearbeatDuration(ServerApi.RtcData data){
        String hearbeatDuration = data.getHeartbeat_duration();
        if (!TextUtils.isEmpty(hearbeatDuration)){
            int setHeartbeatDurationSeconds = 0;
            try {
                setHeartbeatDurationSeconds=Integer.parseInt(hearbeatDuration);
            }catch (Exception e){
                e.printStackTrace();
            }
            if (setHeartbeatDurationSeconds>0){
                QHLiveCloudConfig.getInstance().setHeartbeat_duration(setHeartbeatDurationSeconds);
            }
        }
    }

    /**
     * The engine is built on the handler thread and uses the video capture flag as it stands at
     * that moment, so openCollectingData and closeCollectingData only take effect if they are
     * called before loadEngine's callback runs.
     */
    private void createHostinEngine(final QHVCInteractiveEventHandler interactCallBack){
        if (interactHandler == null) {
            return;
        }
        interactHandler.post(new Runnable() {
            @Override
            public void run() {
                interactEngine = QHLiveCloudEngine.getInstance()
                        .createHostInEngine(mContext,mUserVideoCapture, false, interactCallBack, mQosStats, userId);
                String vendor=QHLiveCloudConfig.getInstance().getVendor();

                // For the "juphoon" vendor no success callback is sent from here.
                if (interactCallBack != null&&!"juphoon".equals(vendor)) {
                    InteractLogger.i(TAG, "call onLoadEngineSuccess, roomId:" + roomId + " userId: " + userId);
                    interactCallBack.onLoadEngineSuccess(roomId, userId);
                }
            }
        });
    }
    /**
     * Every loading failure is reported as onError(3603, code), with the detailed code (-701 to
     * -705, 4, or a server code) passed as the second argument.
     */
    private void onLoadEngineError(QHVCInteractiveEventHandler interactCallBack, int errCode, String errMsg) {
        InteractLogger.e(TAG, TAG + ", onLoadEngineError, errCode: " + errCode + ", errMsg: " + errMsg);
        if (interactCallBack != null) {
            // The message is only written to the log and is not passed on to the handler.
            interactCallBack.onError(QHVCInteractiveConstant.ErrorType.LOADENGINE_ERROR,errCode);
        }
    }

    private void dotRoomPubrtc(int errCode, String appId, long startTime){
        HashMap<String,Object> kvList=new HashMap<>();
        kvList.put("elapsed",System.currentTimeMillis()-startTime);
        kvList.put("vendorPlat", UrlSafeEncode.encode(localVendors));
        kvList.put("vendorAppId",appId);
        // Before loadEngine has got far enough, or after destroy, there is no stats object and the
        // event is silently dropped.
        if (mQosStats!=null){
            mQosStats.notifyStat(303,errCode,kvList);
        }
    }

    /**
     * Join a channel in normal mode.
     */
    public int joinChannel() {
        InteractLogger.i(TAG, "QHVCInteractKit-----joinChannel()" + ", roomId: " + roomId + ", uerid:" + userId);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.joinChannel(roomId, userId, QHVCInteractiveConstant.STREAM_MODE_SEPARATE);
    }

    /**
     * Leave a channel.
     */
    public int leaveChannel() {
        InteractLogger.i(TAG, "QHVCInteractKit-----leaveChannel()-----");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        if (mQosStats!=null){
            mQosStats.dotVDLeaveChannel(0);
        }
        return interactEngine.leaveChannel();
    }

    /**
     * Sets the channel profile.
     *
     * @return sdk result
     */
    public int setChannelProfile(int profile) {
        InteractLogger.i(TAG, "QHVCInteractKit-----setChannelProfile()-----");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.setChannelProfile(profile);
    }

    /**
     * Enables the video module.
     */
    public int enableVideo() {
        InteractLogger.i(TAG, "QHVCInteractKit-----enableVideo()-----");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.enableVideo();
    }

    /**
     * Disables the video module.
     */
    public int disableVideo() {
        InteractLogger.i(TAG, "QHVCInteractKit-----disableVideo()-----");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.disableVideo();
    }

    /**
     * Turns the local video capture and image transfer functions on or off.
     */
    public int enableLocalVideo(boolean enabled) {
        InteractLogger.i(TAG, "QHVCInteractKit-----enableLocalVideo()-----");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.enableLocalVideo(enabled);
    }

    /**
     * Turns the local audio capture and audio transfer functions on or off.
     */
    public int enableLocalAudio(boolean enabled) {
        InteractLogger.i(TAG, "QHVCInteractKit-----enableLocalAudio()-----");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.enableLocalAudio(enabled);
    }

    /**
     * Currently has no effect.
     *
     * @return always 0
     */
    public int setVideoQualityParameters(boolean preferFrameRateOverImageQuality) {
        return 0;
    }

    /**
     * start Video Preview.
     * <p>
     * 采集视频
     *
     * @return sdk result
     */
    public int startPreview() {
        InteractLogger.i(TAG, "QHVCInteractKit-----startPreview()-----");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.startPreview();
    }

    /**
     * stop Video Preview.
     * <p>
     * 关闭采集视频
     *
     * @return sdk result.
     */
    public int stopPreview() {
        InteractLogger.i(TAG, "QHVCInteractKit-----stopPreview()-----");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.stopPreview();
    }


    /**
     * Start audio preview.
     * <p>
     * 采集音频
     *
     * @return sdk result
     */
    public int enableAudio() {
        InteractLogger.i(TAG, "QHVCInteractKit-----enableAudio()-----");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.enableAudio();
    }

    /**
     * Stop audio preview.
     * <p>
     * 关闭采集音频
     *
     * @return sdk result
     */
    public int disableAudio() {
        InteractLogger.i(TAG, "QHVCInteractKit-----disableAudio()-----");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.disableAudio();
    }

    /**
     * Passes parameters to the media engine by key-value pair string.
     * <p>
     * Make sure to read the Key descriptions in the AgoraRTC-Interface.h file and
     * check that the corresponding key is supported on the client device before calling this method.
     *
     * @return sdk result
     */
    public int setParameters(String options) {
        InteractLogger.i(TAG, "QHVCInteractKit-----setParameters()-----");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.setParameters(options);
    }


    /**
     * Sets the role of the user, such as a host or an audience.
     *
     * @param role 1: CLIENT_ROLE_BROADCASTER; 2: CLIENT_ROLE_AUDIENCE
     * @return sdk result
     */
    public int setClientRole(int role) {
        InteractLogger.i(TAG, "QHVCInteractKit-----setClientRole(), role : " + role);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.setClientRole(role);
    }

    /**
     * Turns the speaker on or off.
     *
     * @return sdk result
     */
    public int setEnableSpeakerphone(boolean enabled) {
        InteractLogger.i(TAG, "QHVCInteractKit-----setEnableSpeakerphone(), enabled: " + enabled);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.setEnableSpeakerphone(enabled);
    }

    /**
     * Gets whether the current play mode is a speaker
     *
     * @return boolean
     */
    public boolean isSpeakerphoneEnabled() {
        InteractLogger.i(TAG, "QHVCInteractKit-----isSpeakerphoneEnabled()");
        if (!checkInteractEngine()) {
            return false;
        }
        return interactEngine.isSpeakerphoneEnabled();
    }

    /**
     * Sets the speaker volume; values above 100 are capped to 100.
     *
     * @return sdk result
     */
    public int setSpeakerphoneVolume(int volume) {
        // Only the upper end is clamped; negative values are passed on to the engine unchanged.
        int maxSDKVolume = 100;
        if (volume > maxSDKVolume) {
            volume = maxSDKVolume;
        }
        InteractLogger.i(TAG, "QHVCInteractKit-----setSpeakerphoneVolume(), volume: " + volume);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.setSpeakerphoneVolume(volume);
    }

    /**
     * Adjusts the microphone volume of the current device.
     *
     * @return sdk result
     */
    public int adjustRecordingSignalVolume(int volume) {
        InteractLogger.i(TAG, "QHVCInteractKit-----adjustRecordingSignalVolume(), volume=" + volume);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.adjustRecordingSignalVolume(volume);
    }

    /**
     * Adjusts the sound playback volume of all remote users. volume the playback volume.
     *
     * @return sdk result
     */
    public int adjustPlaybackSignalVolume(int volume) {
        InteractLogger.i(TAG, "QHVCInteractKit-----adjustPlaybackSignalVolume(), volume=" + volume);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.adjustPlaybackSignalVolume(volume);
    }

    /**
     * Allows you to enable the volume indicator to provide an on-screen visual feedback when the current user speaks.
     *
     * @param interval The time interval (ms) for reporting the volume indication
     *                 1. interval ≤ 0: disables the volume indication.
     *                 2. interval > 0: Sets the time interval between two consecutive volume indications, in ms.
     * @param smooth   The smoothing factor that sets the sensitivity of the audio volume indicator.
     * @return sdk result
     */
    public int enableAudioVolumeIndication(int interval, int smooth) {
        InteractLogger.i(TAG, "QHVCInteractKit-----enableAudioVolumeIndication()----- interval:" + interval + ", smooth:" + smooth);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.enableAudioVolumeIndication(interval, smooth);
    }

    /**
     * Mutes or resumes the local audio stream.
     *
     * @return sdk result
     */
    public int muteLocalAudioStream(boolean muted) {
        InteractLogger.i(TAG, "QHVCInteractKit-----muteLocalAudioStream()----- muted:" + muted);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        int result=interactEngine.muteLocalAudioStream(muted);
        HashMap<String,Object> kvList=new HashMap<>();
        kvList.put("muted",muted);
        kvList.put("muteType","audio");
        // mQosStats is dereferenced without a null check, so this depends on the engine and stats
        // always being created and destroyed together.
        mQosStats.notifyStat(314, result, kvList);

        return result;
    }

    /**
     * Stops/Resumes receiving all remote audio streams.
     *
     * @return sdk result
     */
    public int muteAllRemoteAudioStreams(boolean muted) {
        InteractLogger.i(TAG, "QHVCInteractKit-----muteAllRemoteAudioStreams()----- muted : " + muted);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        int result=interactEngine.muteAllRemoteAudioStreams(muted);
        HashMap<String,Object> kvList=new HashMap<>();
        kvList.put("muted",muted);
        kvList.put("muteType","audio");
        mQosStats.notifyStat(316, result, kvList);
        return result;
    }

    /**
     * Stops/Resumes receiving a specified audio stream.
     *
     * @param uid:   ID of the specified remote user
     * @param muted: sets whether to stop playing the specified audio stream.
     * @return sdk result
     */
    public int muteRemoteAudioStream(String uid, boolean muted) {
        InteractLogger.i(TAG, "QHVCInteractKit-----muteRemoteAudioStream()-----");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        int result=interactEngine.muteRemoteAudioStream(uid, muted);
        HashMap<String,Object> kvList=new HashMap<>();
        kvList.put("remoteUid",uid);
        kvList.put("muted",muted);
        kvList.put("muteType","audio");
        mQosStats.notifyStat(315, result, kvList);

        return result;
    }

    /**
     * Initializes the local video view.
     * This method is to bind the local video view to a specified user account.
     *
     * @param view        View of SurfaceView/TextureView
     * @param renderMode: - 1：Hidden, the video fill the view
     *                    - 2：Fit(default)
     *                    - 3：Adaptive, the video fill and not deformation the view tiled
     * @param uid         UserId
     * @return sdk result
     */
    public int setupLocalVideo(View view, int renderMode, String uid) {
        InteractLogger.i(TAG, "QHVCInteractKit-----setupLocalVideo(), renderMode :" + renderMode + ", uid: " + uid);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.setupLocalVideo(view, renderMode, uid);
    }

    /**
     * Initializes the remote user video view.
     * This method is to bind the remote user video view to a specified user account.
     *
     * @param renderMode: - 1：Hidden, the video fill the view
     *                    - 2：Fit(default)
     *                    - 3：Adaptive, the video fill and not deformation the view tiled
     * @param uid:        UserId
     * @return sdk result
     */
    public int setupRemoteVideo(Object view, int renderMode, String uid, String streamId) {
        InteractLogger.i(TAG, "QHVCInteractKit-----setupRemoteVideo(), renderMode: " + renderMode + ", uid:" + uid);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        int result=interactEngine.setupRemoteVideo(view, renderMode, uid, streamId);
        HashMap<String,Object> kvList=new HashMap<>();
        kvList.put("remoteUid",uid);
        kvList.put("renderMode",renderMode);
        mQosStats.notifyStat(317, result, kvList);

        return result;
    }

    /**
     * Remove the remote render view.
     *
     * @return sdk result
     */
    public int removeRemoteVideo(String streamId, String uid) {
        InteractLogger.i(TAG, "QHVCInteractKit-----removeRemoteVideo(), streamId: " + streamId + ", uid:" + uid);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        int result=interactEngine.removeRemoteVideo(streamId, uid);
        HashMap<String,Object> kvList=new HashMap<>();
        kvList.put("remoteUid",uid);
        mQosStats.notifyStat(320, result, kvList);
        return result;
    }

    /**
     * Sets the local video render mode.
     *
     * @param mode: - 1：Hidden, the video fill the view
     *              - 2：Fit(default)
     *              - 3：Adaptive, the video fill and not deformation the view tiled
     * @return sdk result
     */
    public int setLocalRenderMode(int mode) {
        InteractLogger.i(TAG, "QHVCInteractKit-----setLocalRenderMode(), mode: " + mode);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.setLocalRenderMode(mode);
    }

    /**
     * Sets the remote video render mode.
     *
     * @param uid:  Remote user ID
     * @param mode: - 1：Hidden, the video fill the view
     *              - 2：Fit(default)
     *              - 3：Adaptive, the video fill and not deformation the view tiled
     * @return sdk result
     */
    public int setRemoteRenderMode(String uid, int mode) {
        InteractLogger.i(TAG, "QHVCInteractKit-----setRemoteRenderMode()-----");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.setRemoteRenderMode(uid, mode);
    }

    /**
     * Switches between front and rear cameras.
     *
     * @return sdk result
     */
    public int switchCamera() {
        InteractLogger.i(TAG, "QHVCInteractKit-----switchCamera()-----");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.switchCamera();
    }

    /**
     * Sets the video profile.
     *
     * @return sdk result
     */
    public int setVideoProfile(int profile, boolean swapWidthAndHeight) {
        InteractLogger.i(TAG, "QHVCInteractKit-----setVideoProfile()-----");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        // Once a profile is set by hand, setCloudControlRole no longer overwrites it. The flag is
        // only cleared after the engine check has passed, and nothing sets it back to true.
        useCloudControl_video_profile=false;
        return interactEngine.setVideoProfile(profile, swapWidthAndHeight);
    }

    /**
     * Sets the video encoder configuration.
     *
     * @return sdk result
     */
    public int setVideoProfileEx(int width, int height, int frameRate, int bitrate) {
        InteractLogger.i(TAG, "QHVCInteractKit-----setVideoProfileEx()-----" + "width：" + width + "---height：" + height + "---frameRate：" + frameRate + "----bitrate：" + bitrate);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        useCloudControl_video_profile=false;
        return interactEngine.setVideoProfileEx(width, height, frameRate, bitrate);
    }

    public int setCloudControlRole(String role){
        InteractLogger.i(TAG,"QHVCInteractKit-----setCloudControlRole()-----"+role);
        if (!checkInteractEngine()){
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        // The role model is read from cloud-control JSON. Every setting whose flag is still true
        // is applied through the public setters, and those setters clear the flags themselves.
        SDKInteractCloudControl controlPublisher= SDKInteractCloudControl.fromJsonString(CloudControlManager.getInstance().getConfigJson());

        SDKInteractCloudControl.InteractCloudModel model=controlPublisher.getModel(role);

        if (useCloudControl_video_profile) {
            // Calling the public setter clears the flag, and the next line sets it back to true,
            // so cloud control can keep applying this setting on later role changes.
            setVideoProfileEx(model.getWidth(), model.getHigh(), model.getVideo_fps(), model.getVideo_bitrate());
            useCloudControl_video_profile=true;
        }
        if (useCloudControl_low_stream_video_profile) {
            setLowStreamVideoProfile(model.getLow_stream_width(),model.getLow_stream_high(),model.getLow_stream_fps(),model.getLow_stream_bitrate());
            useCloudControl_low_stream_video_profile=true;
        }
        if (useCloudControl_edual_stream_mode){
            // Any non-zero value in the model turns the setting on.
            enableDualStreamMode(model.getEnable_dual_stream_mode()==0?false:true);
            useCloudControl_edual_stream_mode=true;
        }
        if (useCloudcontrol_use_hardware_encoder){
            useHardwareEncoder(model.getUse_hardware_encoder()==0?false:true);
            useCloudcontrol_use_hardware_encoder=true;
        }
        // Always returns 0, even when one of the settings applied above fails.
        return 0;
    }

    /**
     * Allows you to set the dual-stream mode on the sender side.
     *
     * @return sdk result
     */
    public int enableDualStreamMode(boolean enabled) {
        InteractLogger.i(TAG, "QHVCInteractKit-----enableDualStreamMode(), enabled: " + enabled);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        // From now on, cloud control no longer changes the dual-stream mode.
        useCloudControl_edual_stream_mode=false;
        return interactEngine.enableDualStreamMode(enabled);
    }

    /**
     * Sets the configuration of the dual streams.
     *
     * @param width, Width of the video stream for low resolution
     * @param height, Height of the video stream for low resolution
     * @param fps, frame rate of the video stream for low resolution
     * @param bitrate, The bitrate of the video stream for low resolution
     * @return sdk result
     */
    public int setLowStreamVideoProfile(int width, int height, int fps, int bitrate) {
        InteractLogger.i(TAG, "QHVCInteractKit-----setLowStreamVideoProfile(), w: " + width + ",h:" + height + ",fps:" + fps + ", bitrate:" + bitrate);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        // From now on, cloud control no longer changes the low-stream profile.
        useCloudControl_low_stream_video_profile=false;
        return interactEngine.setLowStreamConfig(width, height, fps, bitrate);
    }

    /**
     * Set the remote video stream type.
     *
     * @return sdk result
     */
    public int setRemoteVideoStream(String uid, int streamType) {
        InteractLogger.i(TAG, "QHVCInteractKit-----setRemoteVideoStream(), uid : " + uid + ",streamType: " + streamType);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.setRemoteVideoStreamType(uid, streamType);
    }

    /**
     * Stops/Resumes sending the local video stream.
     *
     * @return sdk result
     */
    public int muteLocalVideoStream(boolean muted) {
        InteractLogger.i(TAG, "QHVCInteractKit-----muteLocalVideoStream(), muted: " + muted);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        int result=interactEngine.muteLocalVideoStream(muted);
        HashMap<String,Object> kvList=new HashMap<>();
        kvList.put("muted",muted);
        kvList.put("muteType","video");
        mQosStats.notifyStat(314, result, kvList);

        return result;
    }

    /**
     * Stops/Resumes receiving all remote video streams.
     *
     * @return sdk result
     */
    public int muteAllRemoteVideoStreams(boolean muted) {
        InteractLogger.i(TAG, "QHVCInteractKit-----muteAllRemoteVideoStreams(), muted : " + muted);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        int result=interactEngine.muteAllRemoteVideoStreams(muted);
        HashMap<String,Object> kvList=new HashMap<>();
        kvList.put("muted",muted);
        kvList.put("muteType","video");
        mQosStats.notifyStat(316, result, kvList);

        return result;
    }

    /**
     * Stops/Resumes a receiving specified remote video stream.
     *
     * @return sdk result
     */
    public int muteRemoteVideoStream(String uid, boolean muted) {
        InteractLogger.i(TAG, "QHVCInteractKit-----muteRemoteVideoStream(), uid: " + uid + ", muted:" + muted);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        int result=interactEngine.muteRemoteVideoStream(uid, muted);
        HashMap<String,Object> kvList=new HashMap<>();
        kvList.put("remoteUid",uid);
        kvList.put("muted",muted);
        kvList.put("muteType","video");
        mQosStats.notifyStat(315, result, kvList);

        return result;
    }

    /**
     * Sets the mix stream configuration.
     *
     * @param mixStreamConfig: mix stream configuration
     * @return sdk result
     */
    public int setMixStreamInfo(QHVCInteractiveMixStreamConfig mixStreamConfig, QHVCInteractiveConstant.StreamLifeCycle lifeCycle) {
        if (mixStreamConfig != null) {
            InteractLogger.i(TAG, "QHVCInteractKit-----setMixStreamInfo(), QHMixStreamConfig: " + mixStreamConfig.toString());
        }
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.setMixStreamInfo(mixStreamConfig, lifeCycle);
    }

    public int setVideoCompositingLayout(QHVCInteractiveMixStreamRegion[] mixStreamInfos){
        InteractLogger.i(TAG,"QHVCInteractKit-----updateMixStreamConfig()-----");
        if (!checkInteractEngine()){
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.updateMixStreamConfig(mixStreamInfos);
    }

    public int clearVideoCompositingLayout(){
        InteractLogger.i(TAG,"QHVCInteractKit-----clearVideoCompositingLayout()-----");
        if (!checkInteractEngine()){
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.clearVideoCompositingLayout();
    }

    /**
     * Sets the audio data observer.
     *
     * @return sdk result
     */
    public int setAudioFrameCallback(QHVCInteractiveAudioFrameCallback audioFrameCallback) {
        InteractLogger.i(TAG, "QHVCInteractKit-----setAudioFrameCallback()-----");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.setAudioFrameCallback(audioFrameCallback);
    }

    /**
     * Sets the local audio data observer.
     *
     * @return sdk result
     */
    public int setLocalAudioFrameCallback(QHVCInteractiveLocalAudioCallback localAudioCallback) {
        InteractLogger.i(TAG, "QHVCInteractKit-----setLocalAudioFrameCallback()-----");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.setLocalAudioFrameCallback(localAudioCallback);
    }

    /**
     * Sets the remote video external render.
     *
     * @return sdk result
     */
    public int setRemoteVideoExternalRender(String uid, String streamId, QHVCInteractiveRemoteVideoRenderCallback externalRenderCallback) {
        InteractLogger.i(TAG, "QHVCInteractKit-----setRemoteVideoExternalRender()-----");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.setRemoteVideoExternalRender(uid, streamId, externalRenderCallback);
    }

    /**
     * Set log file path.
     *
     * @return sdk result
     */
    public int setLogFile(String filePath) {
        InteractLogger.i(TAG, "QHVCInteractKit-----setLogFile()-----");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.setLogFile(filePath);
    }

    /**
     * Using a hardware encoder.
     *
     * @return sdk result
     */
    public int useHardwareEncoder(boolean hdEncode) {
        InteractLogger.i(TAG, "QHVCInteractKit-----useHardwareEncoder(), hdEncode: " + hdEncode);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        // From now on, cloud control no longer changes the encoder choice.
        useCloudcontrol_use_hardware_encoder=false;
        return interactEngine.useHardwareEncoder(hdEncode);
    }

    /**
     * Open to collect data interface for third party video source.
     */
    public void openCollectingData() {
        // This is read only when the engine is created, so it has to be set before loadEngine's
        // engine creation runs.
        mUserVideoCapture = true;

    }

    /**
     * Off capture interface for third party video source.
     */
    public void closeCollectingData() {
        mUserVideoCapture = false;
    }

    public QHVCInteractiveVideoSourceEvent getVideoSourceEvent() {
        if (!checkInteractEngine()) {
            return null;
        }
        // The video source is read from the engine singleton; the instance check above only makes
        // sure this kit has loaded an engine.
        return QHLiveCloudEngine.getInstance().getCurrVideoSource();
    }

    public int setAudioProfile(int profile, int scenario) {
        InteractLogger.i(TAG, "QHVCInteractKit-----setAudioProfile(), profile: " + profile + ", scenario: " + scenario);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.setAudioProfile(profile, scenario);
    }

    /**
     * Starts playing and mixing the music file.
     *
     * @return sdk result
     */
    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        InteractLogger.i(TAG, "QHVCInteractKit-----startAudioMixing(), filePath: " + filePath + ", loopback: " + loopback + ", replace:" + replace + ",cycle: " + cycle);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.startAudioMixing(filePath, loopback, replace, cycle);
    }

    /**
     * Stops playing and mixing the music file.
     *
     * @return sdk result
     */
    public int stopAudioMixing() {
        InteractLogger.i(TAG, "QHVCInteractKit-----stopAudioMixing()");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.stopAudioMixing();
    }

    /**
     * Pauses playing and mixing the music file.
     *
     * @return sdk result
     */
    public int pauseAudioMixing() {
        InteractLogger.i(TAG, "QHVCInteractKit-----pauseAudioMixing()");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.pauseAudioMixing();
    }

    /**
     * Resumes playing and mixing the music file.
     *
     * @return sdk result
     * @see #pauseAudioMixing
     */
    public int resumeAudioMixing() {
        InteractLogger.i(TAG, "QHVCInteractKit-----resumeAudioMixing()");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.resumeAudioMixing();
    }

    /**
     * Adjusts the volume during audio mixing.
     *
     * @param volume:Audio mixing volume.
     * @return sdk result
     */
    public int adjustAudioMixingVolume(int volume) {
        InteractLogger.i(TAG, "QHVCInteractKit-----adjustAudioMixingVolume: " + volume);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.adjustAudioMixingVolume(volume);
    }

    /**
     * Retrieves the total duration(ms) of the audio.
     */
    public int getAudioMixingDuration() {
        InteractLogger.i(TAG, "QHVCInteractKit-----getAudioMixingDuration()");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.getAudioMixingDuration();
    }

    /**
     * Retrieves the playback position(ms) of the audio.
     */
    public int getAudioMixingCurrentPosition() {
        InteractLogger.i(TAG, "QHVCInteractKit-----getAudioMixingCurrentPosition()");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.getAudioMixingCurrentPosition();
    }

    /**
     * Sets the playback position(ms) of the audio file.
     *
     * @param pos:The playback position(ms) of the audio.
     */
    public int setAudioMixingPosition(int pos) {
        InteractLogger.i(TAG, "QHVCInteractKit-----setAudioMixingPosition(), pos: " + pos);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.setAudioMixingPosition(pos);
    }

    public double getEffectsVolume() {
        InteractLogger.i(TAG, "QHVCInteractKit-----getEffectsVolume()  ");
        if (!checkInteractEngine()) {
            // The error code is returned as a double, so callers have to compare against -700.0.
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.getEffectsVolume();
    }

    /**
     * Sets the volume of the audio effect file.
     *
     * @param volume: Volume of the music.
     */
    public int setEffectsVolume(double volume) {
        InteractLogger.i(TAG, "QHVCInteractKit-----setEffectsVolume(), volome: " + volume);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.setEffectsVolume(volume);
    }

    /**
     * Sets the volume of a specified audio effect file.
     *
     * @param soundId: ID of the audio effect
     * @param volume:  Volume of the audio effect.
     */
    public int setVolumeOfEffect(int soundId, double volume) {
        InteractLogger.i(TAG, "QHVCInteractKit-----setVolumeOfEffect(), soundId: " + soundId + ", volume: " + volume);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.setVolumeOfEffect(soundId, volume);
    }

    /**
     * Plays a specified audio effect file.
     *
     * @param soundId:  ID of the specified audio effect.
     * @param filePath: filePath of the specified audio effect.
     * @param loopCount The number of times the audio effect loops.
     * @param pitch     Pitch of the specified audio effect.
     * @param pan       Spatial position of the audio effect.
     * @param gain      Volume of the specified audio effect.
     */
    public int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain, boolean publish) {
        InteractLogger.i(TAG, "QHVCInteractKit-----playEffect(), soundId: " + soundId + ", filePath: " + filePath + ", loopCount: " + loopCount + ", pitch:" + pitch + ",pan:" + pan + ", gain:" + gain + ", publish: " + publish);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.playEffect(soundId, filePath, loopCount, pitch, pan, gain, publish);
    }

    /**
     * Stops playing a specified audio effect.
     *
     * @param soundId: ID of the audio effect to stop.
     */
    public int stopEffect(int soundId) {
        InteractLogger.i(TAG, "QHVCInteractKit-----stopEffect(), soundId: " + soundId);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.stopEffect(soundId);
    }

    /**
     * Stops playing all audio effects.
     */
    public int stopAllEffects() {
        InteractLogger.i(TAG, "QHVCInteractKit-----stopAllEffects()");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.stopAllEffects();
    }

    /**
     * Preloads a specified audio effect file into the memory.
     *
     * @param soundId:  ID of the audio effect.
     * @param filePath: File path, including filename and extension.
     */
    public int preloadEffect(int soundId, String filePath) {
        InteractLogger.i(TAG, "QHVCInteractKit-----preloadEffect(), soundId: " + soundId + ", filePath:" + filePath);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.preloadEffect(soundId, filePath);
    }

    /**
     * Releases a specified preloaded audio effect from the memory.
     *
     * @param soundId: ID of the audio effect
     */
    public int unloadEffect(int soundId) {
        InteractLogger.i(TAG, "QHVCInteractKit-----unloadEffect(), soundId: " + soundId);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.unloadEffect(soundId);
    }

    /**
     * Pauses playing a specified audio effect.
     *
     * @param soundId: ID of the audio effect to pause.
     */
    public int pauseEffect(int soundId) {
        InteractLogger.i(TAG, "QHVCInteractKit-----pauseEffect(), soundId: " + soundId);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.pauseEffect(soundId);
    }

    /**
     * Pauses playing all the audio effect. See pauseEffect.
     */
    public int pauseAllEffects() {
        InteractLogger.i(TAG, "QHVCInteractKit-----pauseAllEffects()");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.pauseAllEffects();
    }

    /**
     * Resumes playing a specified audio effect.
     *
     * @param soundId: ID of the audio effect to resume.
     */
    public int resumeEffect(int soundId) {
        InteractLogger.i(TAG, "QHVCInteractKit-----resumeEffect(), soundId: " + soundId);
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.resumeEffect(soundId);
    }

    /**
     * Resumes playing all the audio effect. See resumeEffect.
     */
    public int resumeAllEffects() {
        InteractLogger.i(TAG, "QHVCInteractKit-----resumeAllEffects() ");
        if (!checkInteractEngine()) {
            return QHVCInteractiveConstant.ErrorCode.ERR_INTERACT_ENGINE_NULL;
        }
        return interactEngine.resumeAllEffects();
    }

    /**
     * To destroy the QHLiveCloudInteractEngine  instance object.
     */
    public void destroy() {
        InteractLogger.i(TAG, "QHVCInteractKit-----destroy()-----");
        if (interactEngine != null) {
            interactEngine.destroy();
        }
        // Clearing the flag lets loadEngine run again. The cloud-control flags and localVendors
        // are not reset here and carry over into the next session.
        QHLiveCloudConfig.getInstance().setHasLoadEngine(false);
        QHLiveCloudConfig.getInstance().release();
        QHLiveCloudEngine.getInstance().releaseHostInEngine();
        interactEngine = null;
        userId = null;
        roomId = null;
        sessionId = null;
        mLiveCloudConfig = null;
        qosAppName = null;
        mQosStats = null;
        interactHandler = null;
    }

    public void dotBusinessResult(String result){
        InteractLogger.i(TAG,"QHVCInteractKit-----dotBusinessResult()-----"+"result:"+result);
        if (mQosStats!=null){
            mQosStats.dotBusinessResult(result);
        }
    }

    // check, if interactEngine is null
    private boolean checkInteractEngine() {
        if (interactEngine == null) {
            InteractLogger.e(TAG, "ERROR!  interactEngine is null!");
            return false;
        }
        return true;
    }

    /**
     * The same config object is reused and refilled on every call, so earlier callers see the new
     * values; fields not set yet, such as userId before loadEngine, are stored as null.
     */
    public LiveCloudConfig getConfig() {
        if (mLiveCloudConfig == null) {
            mLiveCloudConfig = new LiveCloudConfig();
        }
        mLiveCloudConfig.setCid(mChannelId);
        mLiveCloudConfig.setSname(serviceName);
        mLiveCloudConfig.setUid(userId);
        mLiveCloudConfig.setVer(appVersion);
        mLiveCloudConfig.setBid(mBusinessId);
        mLiveCloudConfig.setSid(sessionId);
        mLiveCloudConfig.setMid(deviceId);
        mLiveCloudConfig.setNet(NetUtil.getNetworkTypeName(mContext));
        // The sn field is always sent as an empty string.
        mLiveCloudConfig.setSn("");
        mLiveCloudConfig.setAppKey(mAppKey);
        mLiveCloudConfig.setSign(userSign);
        return mLiveCloudConfig;
    }
}
