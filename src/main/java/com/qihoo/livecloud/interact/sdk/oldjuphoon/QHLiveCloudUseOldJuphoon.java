/*
 * Adapts the Mtc call library and the Zmf audio/video layer to the QHLiveCloudInteractEngine
 * interface, and reports room state to the room server and to QoS and feedback collectors. The
 * second constructor runs the whole setup in order: it decodes the app key, initialises the media
 * layers, registers broadcast receivers, and logs in. It then keeps the caller's
 * QHVCInteractiveEventHandler and QHLCQOSStats. Login, logout and per-call network status arrive
 * later as local broadcasts, and the receivers read the instance fields as they stand at delivery
 * time. A call session id must arrive through setParameters before camera attach, remote rendering
 * and mic muting can act on a session. joinChannel starts audio and posts the room join;
 * leaveChannel posts the room quit and the final feedback record. Most media-control methods of
 * the interface are no-ops that return 0.
 */
package com.qihoo.livecloud.interact.sdk.oldjuphoon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;

import com.cyvabex.cloud.lemon.MtcApi;
import com.cyvabex.cloud.lemon.MtcCall;
import com.cyvabex.cloud.lemon.MtcCallDb;
import com.cyvabex.cloud.lemon.MtcCliCfg;
import com.cyvabex.cloud.lemon.MtcConstants;
import com.cyvabex.cloud.lemon.MtcNumber;
import com.cyvabex.cloud.lemon.MtcProf;
import com.cyvabex.cloud.lemon.MtcUe;
import com.cyvabex.cloud.lemon.MtcVer;
import com.cyvabex.cloud.zmf.Zmf;
import com.cyvabex.cloud.zmf.ZmfAudio;
import com.cyvabex.cloud.zmf.ZmfMediaCodec;
import com.cyvabex.cloud.zmf.ZmfVideo;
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
import com.qihoo.livecloud.interact.utils.InteractLogger;
import com.qihoo.livecloud.interact.utils.SDKInteractCloudControl;
import com.qihoo.livecloud.settings.GPWebrtcSettings;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.LiveCloudConfig;
import com.qihoo.livecloud.tools.LogEntry;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.RC4;
import com.qihoo.livecloud.tools.URLSafeBase64;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds per-instance session state, but the init and login status fields are static, so every
 * instance shares them.
 */
public class QHLiveCloudUseOldJuphoon implements QHLiveCloudInteractEngine {
    private LiveCloudConfig liveCloudConfig;
    /**
     * QoS reporter. The no-argument constructor builds one from the config sid, and the full
     * constructor replaces it with the caller's instance once login has been started.
     */
    private QHLCQOSStats mQosStats;
    private String userID;
    private String mChannelName;
    private boolean mUseVideoCapture = false;
    private QHVCInteractiveEventHandler eventCallBack;

    private SurfaceView mLocalSurfaceView;
    private long startLoginTime = System.currentTimeMillis();
    /**
     * Call session id, -1 until a SESSION_ID message reaches setParameters; camera, mute and
     * remote render calls all pass it to MtcCall.
     */
    private int mSessId = -1;
    /**
     * Role string passed to QoS and to every feedback record. No shown code changes it.
     */
    private String mActualRoleMode = "anchor";
    /**
     * Passed unchanged to onChangeClientRoleSuccess after join and quit; no shown code assigns
     * either role field, so both stay 0.
     */
    private int mCurrRoleMode;
    private int mOldRoleMode;
    private String sAppKey;
    private Context mContext;

    /**
     * Feedback sink for join, periodic and leave records; its cid comes from the live cloud
     * config.
     */
    QHLCInteractFeedback mFeedBack;
    /**
     * Start of the current feedback session, reset on join success; totalTime in every record is
     * measured from here.
     */
    private long startFeedBackTime = System.currentTimeMillis();
    /**
     * Time of the last periodic feedback record; timeDuration is the gap since this moment.
     */
    private long lastFeedBackTime = System.currentTimeMillis();
    private int lastPublishQuality;
    private String lastPublishFPS;
    private String lastPublishBitrate;
    private String lastPublishAudioBitrate;
    /**
     * Starts true so the network-status receiver sends no periodic feedback before a join
     * succeeds. Join success clears it and leave-channel feedback sets it again.
     */
    private AtomicBoolean mFeedBackOver = new AtomicBoolean(true);
    private long mLastHeartBeatTime = System.currentTimeMillis();
    /**
     * Time of the last server heartbeat sent from the network-status receiver; it throttles those
     * heartbeats to one per configured duration.
     */
    private long mLastHeartBeatTime_waterBear = System.currentTimeMillis();
    /**
     * Interval read from cloud control. Any value below 1, including a missing config, becomes 10.
     */
    private int mFeedBackStatusInterval = 0;
    private boolean mLocalViewInSmallSurfaceView = false;

    private SurfaceView mRemovedSmallSurfaceView;
    private SurfaceView mRemovedLargeSurfaceView;

    private SurfaceView mRemoteSurfaceView;

    /**
     * Obtained in init(). Methods that use it check for null, so they do nothing if init never
     * ran.
     */
    private AudioManager mAudioManager;
    /**
     * Name of the current capture device. It stays empty until a preview, profile or camera attach
     * picks one; switchCamera toggles it.
     */
    private String currentapture = "";
    /**
     * Set through setParameters DEVICE_TYPE. Only the exact value "watch" selects the watch paths;
     * any other value, including empty, takes the phone paths.
     */
    private String deviceType = "";
    private int deviceWidth = 0;
    private int deviceHeight = 0;

    /**
     * 初始化状态
     */
    public interface InitStat {
        /**
         * Result codes of init(); the last one is never returned by the shown code.
         */
        int MTC_INIT_FAIL = 0;
        int MTC_INIT_SUCCESS = 1;
        int MTC_INIT_ALREADY = 2;
    }

    /**
     * Static, so it reflects the most recent init() of any instance.
     */
    private static int sInitState = InitStat.MTC_INIT_FAIL;

    /**
     * 登录状态
     */
    private static boolean mIsLogin = false;

    private BroadcastReceiver mLoginOkReceiver;
    private BroadcastReceiver mLoginDidFailedReceiver;
    private BroadcastReceiver mDidLogoutReceiver;
    private BroadcastReceiver mLogoutedReceiver;
    private BroadcastReceiver mAuthRequiredReceiver;
    private BroadcastReceiver mAuthExpiredReceiver;
    private BroadcastReceiver mNetworkChangedReceiver;
    private BroadcastReceiver sMtcCallNetworkStatusChangedReceiver;
    /**
     * Public key names for session-id broadcasts; no shown code in this class uses them.
     */
    public static String SESSIONIDKEY = "sessionInKey";
    public static String SESSIONINKEY_INTENTFILTER = "SESSIONINKEY_INTENTFILTER";

    /**
     * Builds the QoS and feedback reporters from the global live cloud config and reads the status
     * interval from cloud control. It does not touch the media layers.
     */
    public QHLiveCloudUseOldJuphoon() {
        this.liveCloudConfig = QHLiveCloudConfig.getInstance().getLiveCloudConfig();
        mQosStats = new QHLCQOSStats(liveCloudConfig.getSid());
        mFeedBack = new QHLCInteractFeedback(liveCloudConfig.getSid(), "juphoon");
        mFeedBack.setCid(liveCloudConfig.getCid());
        // Backdated by a minute, so the first check against this time would already count as
        // overdue.
        mLastHeartBeatTime = System.currentTimeMillis() - 60 * 1000;
        mLastHeartBeatTime_waterBear = System.currentTimeMillis();
        SDKInteractCloudControl controlPublisher = SDKInteractCloudControl.fromJsonString(CloudControlManager.getInstance().getConfigJson());
        if (controlPublisher != null) {
            mFeedBackStatusInterval = controlPublisher.getStreamStatusInterval();
            // The return value is discarded; only the status interval is kept from cloud control.
            controlPublisher.getCombinedTask();
        }
        if (mFeedBackStatusInterval < 1) {
            mFeedBackStatusInterval = 10;
        }
    }

    /**
     * Router address handed to login by the full constructor; useInternational switches it between
     * a domestic and an international router.
     */
    public static String netWork = "http:cn.router.justalkcloud.com:8080";

    /**
     * Static setting read only when an instance is built, so it must be called before the
     * constructor to take effect for that login.
     */
    public static void useInternational(boolean isUseINternational) {
        if (isUseINternational) {
            netWork = "http:intl.router.justalkcloud.com:8080";
        } else {
            netWork = "http:cn.router.justalkcloud.com:8080";
        }
    }

    /**
     * 初始化
     */
    public QHLiveCloudUseOldJuphoon(Context context, String appId, String token, boolean bUseVideoCapture, boolean bUseExternalRender, QHVCInteractiveEventHandler handler, QHLCQOSStats qosStats, String userId) {
        // Order matters: init must run before login because login reads sAppKey, which init sets.
        // The QoS join dot goes to the config-built reporter before the handler's reporter
        // replaces it.
        this();
        eventCallBack = handler;
        mContext = context;

        // Unwraps the app key from the token; see caluAppKey.
        String appKey = caluAppKey(token);
        init(context, appKey);
        userID = userId;
        // Starts an asynchronous login. The boolean only says whether the request was accepted,
        // and the real outcome arrives through the login receivers.
        boolean loginSuccess = login(userID, "q", netWork);
        if (mQosStats != null) {
            mQosStats.dotVDJoinChannel(MtcVer.Mtc_GetVersion(), null);
        }
        InteractLogger.i(TAG, "LiveCloudInteractJuphoon loginSuccess: " + loginSuccess
                +",netWork:"+netWork
                +",version:"+MtcVer.Mtc_GetVersion());
        // Replaces the reporter here; receivers that fire later use this instance, which may be
        // null.
        mQosStats = qosStats;
        if (mQosStats != null) {
            mQosStats.setNativeVersion(MtcVer.Mtc_GetVersion());
            mQosStats.setIdentity(mActualRoleMode);
        }

        // Stored for the interface; the shown code never reads it.
        mUseVideoCapture = bUseVideoCapture;
        if (mFeedBack != null) {
            mFeedBack.setNativeVersion(MtcVer.Mtc_GetVersion());
        }
    }

    /**
     * Sets the app key and audio manager, initialises Zmf audio and video with orientation 0, and
     * starts MtcApi with a log directory when one exists. On success it registers the broadcast
     * receivers; each one is created only if its field is still null, so calling init twice on one
     * instance does not register twice. It returns MTC_INIT_SUCCESS or MTC_INIT_FAIL and stores
     * the same value in the static sInitState.
     */
    private int init(Context context, String appKey) {
        sAppKey = appKey;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ZmfAudio.initialize(context);
        ZmfVideo.initialize(context);
        ZmfVideo.screenOrientation(0);
        ZmfVideo.renderListenRotation(0, 0);
        InteractLogger.i(TAG, "LiveCloudInteract,Juphoon init(): ");
        String log = LogEntry.getLogDir() + "juphoon_log" + File.separator;
        JSONObject jsonObjectparam = null;
        // When no log directory is configured, null is passed to MtcApi.init instead of a JSON
        // object.
        if (!TextUtils.isEmpty(LogEntry.getLogDir())) {
            jsonObjectparam = new JSONObject();
            try {
                jsonObjectparam.put("key_log_dir", log);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (MtcApi.init(context, jsonObjectparam)) {
            InteractLogger.i(TAG, "LiveCloudInteract,Juphoon Mtc_CliCfgGetLogDir" + MtcCliCfg.Mtc_CliCfgGetLogDir());
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            if (mLoginOkReceiver == null) {
                // On login success it marks the shared login flag, reports join result 0 to QoS,
                // and tells the handler the engine is loaded for the QoS room id.
                mLoginOkReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        InteractLogger.i(TAG, "LiveCloudInteractmLoginOkReceiver: ");
                        mIsLogin = true;
                        if (Logger.LOG_ENABLE) {
                            InteractLogger.i(TAG, "LiveCloudInteract");
                        }
                        mQosStats.dotVDJoinChannelResult(0, -1);
                        eventCallBack.onLoadEngineSuccess(mQosStats.getRoomId(), userID);

                        InteractLogger.i(TAG, "LiveCloudInteractmLoginOkReceiver: mSessId:" + mSessId + "***juphoon login success !!!");
                    }
                };
                broadcastManager.registerReceiver(mLoginOkReceiver, new IntentFilter("MtcLoginOkNotification"));
            }
            if (mLoginDidFailedReceiver == null) {
                // On login failure it reports stat 305 with elapsed -1 and rejoin false, then
                // raises a join error with code -1.
                mLoginDidFailedReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        InteractLogger.i(TAG, "LiveCloudInteractmLoginDidFailedReceiver: ");
                        HashMap<String, Object> hashMapDot = new HashMap<>();
                        hashMapDot.put("channel", mChannelName);
                        hashMapDot.put("uid", userID);
                        hashMapDot.put("elapsed", -1);
                        hashMapDot.put("rejoin", false);
                        mQosStats.notifyStat(305, -1, hashMapDot);
                        if (Logger.LOG_ENABLE) {
                            InteractLogger.e(TAG, "LiveCloudInteract***juphoon login  failed! !!! ");
                        }
                        if (eventCallBack != null) {
                            eventCallBack.onError(QHVCInteractiveConstant.ErrorType.JOIN_ERR, -1);
                        }
                    }
                };
                broadcastManager.registerReceiver(mLoginDidFailedReceiver, new IntentFilter("MtcLoginDidFailNotification"));
            }
            if (mDidLogoutReceiver == null) {
                // Logout is treated like leaving: it notifies the handler and clears the global
                // engine-loaded flag.
                mDidLogoutReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        InteractLogger.i(TAG, "LiveCloudInteractmDidLogoutReceiver: ");
                        if (eventCallBack != null) {
                            eventCallBack.onLeaveChannel(null);
                        }
                        QHLiveCloudConfig.getInstance().setHasLoadEngine(false);
                        InteractLogger.e(TAG, "LiveCloudInteract***juphoon Logout  sucess! !!! ");
                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put("channel", mChannelName);
                    }
                };
                broadcastManager.registerReceiver(mDidLogoutReceiver, new IntentFilter("MtcDidLogoutNotification"));
            }
            if (mLogoutedReceiver == null) {
                mLogoutedReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        InteractLogger.i(TAG, "LiveCloudInteractmLogoutedReceiver: ");

                    }
                };
                broadcastManager.registerReceiver(mLogoutedReceiver, new IntentFilter("MtcLogoutedNotification"));
            }
            if (mAuthRequiredReceiver == null) {
                // Reads the URI and nonce from the JSON in extra_info. Parse errors, including a
                // missing extra, are printed and swallowed.
                mAuthRequiredReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        InteractLogger.i(TAG, "LiveCloudInteractmAuthRequiredReceiver: ");
                        String id = null;
                        String nonce = null;
                        try {
                            String info = intent.getStringExtra("extra_info");
                            JSONObject json = (JSONObject) new JSONTokener(info).nextValue();
                            id = json.getString("MtcUeUriKey");
                            nonce = json.getString("MtcUeAuthNonceKey");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                broadcastManager.registerReceiver(mAuthRequiredReceiver, new IntentFilter("MtcUeAuthorizationRequireNotification"));
            }
            if (mAuthExpiredReceiver == null) {
                // Asks the library to refresh authorization when it reports expiry.
                mAuthExpiredReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        InteractLogger.i(TAG, "LiveCloudInteractmAuthExpiredReceiver: ");
                        MtcUe.Mtc_UeRefreshAuth();
                    }
                };
                broadcastManager.registerReceiver(mAuthExpiredReceiver, new IntentFilter("MtcUeAuthorizationExpiredNotification"));
            }
            if (mNetworkChangedReceiver == null) {
                mNetworkChangedReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        InteractLogger.i(TAG, "LiveCloudInteractmNetworkChangedReceiver: ");

                    }
                };
                // Registered on the context, not on the local broadcast manager, so system
                // connectivity broadcasts reach it; destroy unregisters it the same way.
                context.registerReceiver(mNetworkChangedReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            }
            if (sMtcCallNetworkStatusChangedReceiver == null) {
                // Fires on every call network-status notification but acts at most once per
                // heartbeat duration. For example, with a duration of 10, a notification 7 s after
                // the last send does nothing, and one 11 s after sends a heartbeat, samples the
                // stats and queues feedback.
                sMtcCallNetworkStatusChangedReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        long time_waterbear = System.currentTimeMillis() - mLastHeartBeatTime_waterBear;
                        if (time_waterbear > QHLiveCloudConfig.getInstance().getHeartbeat_duration() * 1000) {
                            mLastHeartBeatTime_waterBear = System.currentTimeMillis();
                            roomUserHeartbeatToServer();
                            // Stats are text reports; the parse helpers pull the send FPS, video
                            // bitrate and audio bitrate out of them as strings.
                            String audiaStat = MtcCall.Mtc_CallGetAudioStat(mSessId);
                            String videoStat = MtcCall.Mtc_CallGetVideoStat(mSessId);
                            lastPublishFPS = getVideoFPS(videoStat);
                            lastPublishBitrate = getVideoBitrate(videoStat);
                            lastPublishAudioBitrate = getAudioBitrate(audiaStat);
                            Logger.e(TAG, "HCM..QHLiveCloudUseOldJuphoon..sMtcCallNetworkStatusChangedReceiver,audioBitrate:" + lastPublishAudioBitrate + ",getVideoBitrate:" + lastPublishBitrate + ",lastPublishFPS:" + lastPublishFPS);
                            HashMap<String, Object> hashFeedbackDot = new HashMap<>();
                            JSONObject jsonExtraInfo = new JSONObject();
                            hashFeedbackDot.put("sendBitrate", lastPublishBitrate);
                            hashFeedbackDot.put("sendFps", lastPublishFPS);
                            hashFeedbackDot.put("sendAudioBitRate", lastPublishAudioBitrate);
                            long tt = System.currentTimeMillis() - startFeedBackTime;
                            hashFeedbackDot.put("totalTime", tt);
                            long fbTime = System.currentTimeMillis() - lastFeedBackTime;
                            hashFeedbackDot.put("timeDuration", fbTime);
                            // Resets here even when feedback is suppressed, so timeDuration always
                            // covers only the time since the previous sample.
                            lastFeedBackTime = System.currentTimeMillis();

                            // Periodic feedback goes out only between join success and leave,
                            // while mFeedBackOver is false.
                            if (mFeedBack != null && !mFeedBackOver.get()) {
                                mFeedBack.notifyFeedback(hashFeedbackDot, mActualRoleMode, mChannelName, QHLiveCloudConfig.getInstance().getStreamId(), false, 0);
                            }
                        }
                    }
                };
                broadcastManager.registerReceiver(sMtcCallNetworkStatusChangedReceiver, new IntentFilter("MtcCallNetworkStatusChangedNotification"));
            }
            sInitState = InitStat.MTC_INIT_SUCCESS;
            return InitStat.MTC_INIT_SUCCESS;
        } else {

            sInitState = InitStat.MTC_INIT_FAIL;
            return InitStat.MTC_INIT_FAIL;
        }
    }

    /**
     * Removes every whitespace character, tab, CR and LF. Null gives an empty string, never null.
     */
    public static String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /**
     * Takes the text between "Bitrate:" and the next "FEC" with whitespace removed. For example,
     * "Bitrate: 24 kbps FEC on" gives "24kbps". Without a "Bitrate:" marker it returns "", and
     * null input throws.
     */
    public static String getAudioBitrate(String str) {
        String audioBitrate = "";
        String[] subStatArr = str.split("Bitrate:");
        if (subStatArr != null && subStatArr.length > 1) {
            String sub = subStatArr[1];
            String[] sub2 = sub.split("FEC");
            if (sub2 != null && sub.length() > 0) {
                String target = sub2[0];
                target = replaceBlank(target);
                audioBitrate = target;
            }
        }
        return audioBitrate;
    }

    /**
     * Takes the text between "Bitrate(Total):" and "Resolution:", removes whitespace, and keeps
     * the part before the first slash. For example, "Bitrate(Total): 350 / 400 Resolution:
     * 640x360" gives "350". Without the marker it returns "".
     */
    public static String getVideoBitrate(String str) {
        String fps = "";
        String[] subStatArr = str.split("Bitrate\\(Total\\):");
        if (subStatArr != null && subStatArr.length > 1) {
            String sub = subStatArr[1];
            String[] sub2 = sub.split("Resolution:");
            if (sub2 != null && sub.length() > 0) {
                String target = sub2[0];
                target = replaceBlank(target);
                String[] sub3 = target.split("/");
                fps = sub3[0];
            }
        }
        return fps;
    }

    /**
     * Takes the text between "FPS/Key-F/SLI-F:" and "Cdc/Set:", removes whitespace, and keeps the
     * first slash field. For example, "FPS/Key-F/SLI-F: 15/0/0 Cdc/Set: x" gives "15". Without the
     * marker it returns "".
     */
    public static String getVideoFPS(String str) {
        String videoBitrate = "";
        String[] subStatArr = str.split("FPS/Key-F/SLI-F:");
        if (subStatArr != null && subStatArr.length > 1) {
            String sub = subStatArr[1];
            String[] sub2 = sub.split("Cdc/Set:");
            if (sub2 != null && sub.length() > 0) {
                String target = sub2[0];
                target = replaceBlank(target);
                String[] sub3 = target.split("/");
                videoBitrate = sub3[0];
            }
        }
        return videoBitrate;
    }

    /**
     * The token has two layers: each pass URL-safe Base64 decodes with flag 2 and then RC4
     * decrypts with the same fixed key. The second result is the app key.
     */
    private String caluAppKey(String token) {
        String RC4_KEY = "YOUR_RC4_KEY";
        byte[] base64Decode = URLSafeBase64.decode(token, 2);
        String sData = RC4.decry_RC4(base64Decode, RC4_KEY);
        byte[] base64Decode2 = URLSafeBase64.decode(sData, 2);
        sData = RC4.decry_RC4(base64Decode2, RC4_KEY);
        return sData;
    }

    /**
     * An empty user returns false without calling the library, and a null user throws. JSON errors
     * are only printed, so login still runs with whatever keys were added.
     */
    public boolean login(String user, String password, String network) {
        if (user.length() == 0) {
            return false;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("key_app_key", sAppKey);
            json.put("key_network_address", network);
            json.put("key_password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return MtcApi.login(user, json);
    }


    @Override
    public int setMixStreamInfo(QHVCInteractiveMixStreamConfig mixStreamConfig, QHVCInteractiveConstant.StreamLifeCycle lifeCycle) {


        return 0;
    }

    @Override
    public int joinChannel(String channelName, String optionalInfo, String uid,
                           int streamMode) {
        return 0;
    }

    @Override
    public int joinChannel(String channelName, String uid,
                           int streamMode) {
        mChannelName = channelName;
        RoomJoinCallback callback = new RoomJoinCallback() {
            @Override
            public void onJoinSuccess() {
                if (eventCallBack != null) {
                    eventCallBack.onChangeClientRoleSuccess(mCurrRoleMode, mOldRoleMode);
                }
                if (mFeedBack != null) {
                    mFeedBack.notifyFeedback(null, mActualRoleMode, mChannelName, QHLiveCloudConfig.getInstance().getStreamId(), false, 0);
                }
                startFeedBackTime = System.currentTimeMillis();
                mFeedBackOver.set(false);
            }

            @Override
            public void onJoinFailed(int errCode, String errMsg) {
            }
        };
        // Runs before the server request, so audio devices are open even if the join later fails.
        initAudio();
        roomJoinToServer(null, callback);
        return 0;
    }

    /**
     * Sends the room join with the configured push and pull addresses and empty user, push and
     * option strings. Its callbacks report to QoS with the elapsed time since startTime, then to
     * the handler, then to the local continuation. The optionInfo argument only goes into the QoS
     * dot.
     */
    private void roomJoinToServer(String optionInfo, RoomJoinCallback roomJoinCallback) {
        String pushAddr = QHLiveCloudConfig.getInstance().getPushAddress();
        String pullAddr = QHLiveCloudConfig.getInstance().getPullAddress();
        String userOption = "";
        String roomPush = "";
        String roomOpt = "";
        final long startTime = System.currentTimeMillis();
        ServerApi.ResultCallback<String> callback = new ServerApi.ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                if (mQosStats != null) {
                    mQosStats.dotWBRoomJoin(0, optionInfo, mActualRoleMode, System.currentTimeMillis() - startTime);
                }
                if (eventCallBack != null) {
                    eventCallBack.onJoinChannelSuccess(mChannelName, userID, 0);
                }
                InteractLogger.i(TAG, "LiveCloudInteract, roomJoinToServer success, roomId:" + mChannelName + ",uid:" + userID);
                roomJoinCallback.onJoinSuccess();
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                if (mQosStats != null) {
                    mQosStats.dotWBRoomJoin(errCode, optionInfo, mActualRoleMode, System.currentTimeMillis() - startTime);
                }
                InteractLogger.e(TAG, "LiveCloudInteract, roomJoinToServer failed, errCode : " + errCode + ", errMsg:" + errMsg + "， roomId: " + mChannelName + ", uid: " + userID);
                if (roomJoinCallback != null) {
                    roomJoinCallback.onJoinFailed(errCode, errMsg);
                }
                if (eventCallBack != null) {
                    eventCallBack.onError(QHVCInteractiveConstant.ErrorType.JOIN_ERR, errCode);
                }
            }
        };
        ServerApi.roomJoin(mChannelName, userID, pushAddr, pullAddr, userOption, "juphoon", roomPush, roomOpt, callback);
    }

    @Override
    public int leaveChannel() {
        roomQuitToServer();
        if (eventCallBack != null) {
            eventCallBack.onLeaveChannel(null);
        }
        QHLiveCloudConfig.getInstance().setHasLoadEngine(false);
        InteractLogger.e(TAG, "LiveCloudInteract, leaveChannel()");
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("channel", mChannelName);
        mQosStats.notifyStat(310, 0, hashMap);
        return 0;
    }

    /**
     * Posts one room heartbeat and reports the result code and round-trip time to QoS; failures
     * are only logged.
     */
    private void roomUserHeartbeatToServer() {
        final long startTime = System.currentTimeMillis();
        ServerApi.ResultCallback<String> resultCallback = new ServerApi.ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                InteractLogger.i(TAG, "LiveCloudInteract, roomUserHeartbeatToServer success, roomId:" + mChannelName + ", uid:" + userID);
                if (mQosStats != null) {
                    mQosStats.dotWBRoomUserHeartbeat(0, System.currentTimeMillis() - startTime);
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                InteractLogger.e(TAG, "LiveCloudInteract, roomUserHeartbeatToServer failed, errCode : " + errCode + ", errMsg:" + errMsg);
                if (mQosStats != null) {
                    mQosStats.dotWBRoomUserHeartbeat(errCode, System.currentTimeMillis() - startTime);
                }
            }
        };
        ServerApi.roomUserHeartbeat(mChannelName, userID, resultCallback);
    }

    /**
     * Posts the room quit and, without waiting for the reply, sends the closing feedback record.
     * On success the handler gets a role-change callback with the unchanged role fields.
     */
    private void roomQuitToServer() {
        final long startTime = System.currentTimeMillis();
        ServerApi.ResultCallback<String> resultCallback = new ServerApi.ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                InteractLogger.i(TAG, "LiveCloudInteract, roomQuitToServer success, roomId:" + mChannelName + ",uid:" + userID);
                if (mQosStats != null) {
                    mQosStats.dotWBRoomQuit(0, System.currentTimeMillis() - startTime);
                }
                if (eventCallBack != null) {
                    eventCallBack.onChangeClientRoleSuccess(mCurrRoleMode, mOldRoleMode);
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                InteractLogger.e(TAG, "LiveCloudInteract, roomQuitToServer failed, errCode : " + errCode + ", errMsg:" + errMsg);
                if (mQosStats != null) {
                    mQosStats.dotWBRoomQuit(errCode, System.currentTimeMillis() - startTime);
                }
            }
        };
        ServerApi.roomQuit(mChannelName, userID, resultCallback);
        feebackForLeaveChannel();
    }

    /**
     * Sends the closing record with eof true and stop reason 0, then sets mFeedBackOver so the
     * network receiver stops periodic feedback. The figures are the last values sampled by that
     * receiver; lastPublishQuality is never assigned in the shown code, so it reports 0.
     */
    private void feebackForLeaveChannel() {
        HashMap<String, Object> hashFeedbackDot = new HashMap<>();
        long tt = System.currentTimeMillis() - startFeedBackTime;
        long td = System.currentTimeMillis() - lastFeedBackTime;
        hashFeedbackDot.put("totalTime", tt);
        hashFeedbackDot.put("timeDuration", td);
        hashFeedbackDot.put("sendQuality", lastPublishQuality);
        hashFeedbackDot.put("sendBitrate", lastPublishBitrate);
        hashFeedbackDot.put("sendFps", lastPublishFPS);
        int stopReason = 0;//主动退出房间
        if (mFeedBack != null) {
            mFeedBack.notifyFeedback(hashFeedbackDot, mActualRoleMode, mChannelName, QHLiveCloudConfig.getInstance().getStreamId(), true, stopReason);
            InteractLogger.i(TAG, "LiveCloudInteract, feebackForLeaveChannel, eof=true");
            mFeedBackOver.set(true);
        }
    }

    @Override
    public int enableAudio() {
        return 0;
    }

    @Override
    public int disableAudio() {
        clearCallMode();
        return 0;
    }

    @Override
    public int enableVideo() {
        return 0;
    }

    @Override
    public int disableVideo() {
        return 0;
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
        currentapture = getCaptureFront();
        if (mLocalSurfaceView != null) {
            ZmfVideo.renderAdd(mLocalSurfaceView, currentapture, 0, localRenderMode);
        }
        MtcCall.Mtc_CallCameraAttach(mSessId,currentapture);
        InteractLogger.i(TAG, "LiveCloudInteractstartPreview(): mSessId" + mSessId+"，currentapture："+currentapture);
        return 0;
    }

    /**
     * Puts the system into call audio mode, configures the call database and opens audio devices,
     * then turns the speakerphone on.
     */
    private void initAudio() {
        setCallMode();
        setupSpeaker(true);
    }

    /**
     * On a watch with exactly one camera, returns that camera's name from slot 0 of cameraGetName.
     * Otherwise returns the library's front capture name.
     */
    private String getCaptureFront() {
        if ("watch".equals(deviceType)) {
            //只有一个摄像头的手表直接使用该摄像头
            int count = ZmfVideo.cameraGetCount();
            if (count == 1) {
                String[] cameraInfo = new String[2];
                ZmfVideo.cameraGetName(0, cameraInfo);
                return cameraInfo[0];
            }
        }
        return ZmfVideo.CaptureFront();
    }

    /**
     * Changes the audio mode only when it differs, writes the codec configuration, and requests
     * voice-call focus before opening audio devices. setConfigure must run before audioStart so
     * the call database is set before media starts.
     */
    private void setCallMode() {
        int mode = getAudioMode();
        InteractLogger.i(TAG, "LiveCloudInteractsetCallMode(): mode***"+mode);
        if (mode != mAudioManager.getMode()) {
            mAudioManager.setMode(mode);
            InteractLogger.i(TAG, "LiveCloudInteractsetCallMode(): mAudioManager.setMode***");
        }
        setConfigure();
        mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        audioStart();
    }

    /**
     * Writes call database settings for one of three cases. Phone with the ASR config on uses
     * fixed values: AMR codecs, 640x360 at 10 fps, and H264-SVC first. Phone with it off uses
     * G722/AMR/G729 audio and takes frame rate and bitrate from the current video profile. Watch
     * uses the same audio as phone-off and a receive resolution scaled to the screen. The two
     * profile-driven branches read videoFrameRate and videoBitrate, which stay 0 unless a profile
     * was set before joinChannel.
     */
    private void setConfigure() {
        if (!"watch".equals(deviceType)) {//phone
            InteractLogger.i(TAG, "LiveCloudInteractsetConfigure(): phone***");
            int useASRConfig = QHLiveCloudConfig.getInstance().getUseASRConfig();
            if (useASRConfig != 0) {
                MtcCallDb.Mtc_CallDbSetAnUsePresetVideoParams(false);
                MtcCallDb.Mtc_CallDbSetAudioCodecEnable("AMR", true);
                MtcCallDb.Mtc_CallDbSetAudioCodecByPriority("AMR", (short) 0);
                MtcCallDb.Mtc_CallDbSetAudioCodecEnable("AMR-WB", true);
                MtcCallDb.Mtc_CallDbSetAudioCodecByPriority("AMR-WB", (short) 1);
                MtcCallDb.Mtc_CallDbSetAecEnable(true);
                MtcCallDb.Mtc_CallDbSetAecMode((short) 4);
                MtcCallDb.Mtc_CallDbSetArsEnable(false);
                MtcCallDb.Mtc_CallDbSetVoiceArsParam(12000, 2000);
                MtcCallDb.Mtc_CallDbSetAudioRed(false);
                MtcCallDb.Mtc_CallDbSetRxAnrEnable(false);
                MtcCallDb.Mtc_CallDbSetAudioRtxEnable(false);
                MtcCallDb.Mtc_CallDbSetRxAgcEnable(false);
                MtcCallDb.Mtc_CallDbSetAudioQos(true, false, true, true);
                MtcCallDb.Mtc_CallDbSetPtime(40);

                MtcCallDb.Mtc_CallDbSetVideoCodecEnable("H264-SVC", true);
                MtcCallDb.Mtc_CallDbSetVideoCodecByPriority("H264-SVC", (short) 0);
                MtcCallDb.Mtc_CallDbSetVideoCodecEnable("H264", true);
                MtcCallDb.Mtc_CallDbSetVideoCodecByPriority("H264", (short) 1);
                MtcCallDb.Mtc_CallDbSetVideoCodecEnable("VP8", true);
                MtcCallDb.Mtc_CallDbSetVideoCodecByPriority("VP8", (short) 2);
                MtcCallDb.Mtc_CallDbSetVideoCodecEnable("H263-1998", true);
                MtcCallDb.Mtc_CallDbSetVideoCodecByPriority("H263-1998", (short) 3);
                MtcCallDb.Mtc_CallDbSetAnVideoRecvResolution(640, 360);
                MtcCallDb.Mtc_CallDbSetAnVideoSendResolution(640, 360);
                MtcCallDb.Mtc_CallDbSetVideoArsFixBitrate(50);
                MtcCallDb.Mtc_CallDbSetVideoBitrate(50);
                MtcCallDb.Mtc_CallDbSetVideoFramerate(10);
                MtcCallDb.Mtc_CallDbSetAnVideoSendFramerate(10);
                MtcCallDb.Mtc_CallDbSetVideoArs(true);
                MtcCallDb.Mtc_CallDbSetVideoArsParm(2000000, 10000, 10, 1); /* max bitrate <= 2Mbps */
                MtcCallDb.Mtc_CallDbSetVideoRedFec(false);
                MtcCallDb.Mtc_CallDbSetFullScreen(true);
                MtcCallDb.Mtc_CallDbSetSmallNaluEnable(true);
                MtcCallDb.Mtc_CallDbSetResolutionControl(false);

                MtcCallDb.Mtc_CallDbSetVprRecv(true);
                MtcCallDb.Mtc_CallDbSetVideoRotateAngleSend(true);
                MtcCallDb.Mtc_CallDbSetVideoRotateAngleRecv(true);
                MtcCallDb.Mtc_CallDbSetKeyPeriod(3000);
                //save provision
                MtcProf.Mtc_ProfSaveProvision();
            } else {
                MtcCallDb.Mtc_CallDbSetAnUsePresetVideoParams(false);
                MtcCallDb.Mtc_CallDbSetAudioCodecEnable("PCMU", false);
                MtcCallDb.Mtc_CallDbSetAudioCodecEnable("G722", true);
                MtcCallDb.Mtc_CallDbSetAudioCodecEnable("AMR-WB", false);
                MtcCallDb.Mtc_CallDbSetAudioCodecEnable("PCMA", false);
                MtcCallDb.Mtc_CallDbSetAudioCodecEnable("iLBC", false);
                MtcCallDb.Mtc_CallDbSetAudioCodecEnable("opus", false);
                MtcCallDb.Mtc_CallDbSetAudioCodecEnable("AMR", true);
                MtcCallDb.Mtc_CallDbSetAudioCodecEnable("G729", true);
                MtcCallDb.Mtc_CallDbSetAudioCodecByPriority("AMR", (short) 0);
                MtcCallDb.Mtc_CallDbSetArsEnable(true);
                MtcCallDb.Mtc_CallDbSetVoiceArsParam(12000, 2000);
                MtcCallDb.Mtc_CallDbSetVadEnable(true);
                MtcCallDb.Mtc_CallDbSetAudioRed(false);
                MtcCallDb.Mtc_CallDbSetRxAnrEnable(false);
                MtcNumber Aec = new MtcNumber();
                MtcNumber Anr = new MtcNumber();
                MtcNumber Agc = new MtcNumber();
                MtcNumber Vad = new MtcNumber();
                // Reads the current audio QoS flags so that the write below keeps the existing
                // echo cancellation and gain control settings. Noise reduction is passed as false
                // and the last flag as true.
                MtcCallDb.Mtc_CallDbGetAudioQos(Aec, Anr, Agc, Vad);
                boolean bAec = false;
                boolean bAgc = false;
                boolean bVad = false;
                if (Aec.getValue() != 0) {
                    bAec = true;
                }
                if (Agc.getValue() != 0) {
                    bAgc = true;
                }
                if (Vad.getValue() != 0) {
                    bVad = true;
                }
                MtcCallDb.Mtc_CallDbSetAudioRtxEnable(false);
                MtcCallDb.Mtc_CallDbSetSrtpCryptoType(0);
                MtcCallDb.Mtc_CallDbSetAudioQos(bAec, false, bAgc, true);
                MtcCallDb.Mtc_CallDbSetAecMode((short) 3);
                MtcCallDb.Mtc_CallDbSetResolutionControl(false);
                MtcCallDb.Mtc_CallDbSetVideoFramerate(videoFrameRate);
                MtcCallDb.Mtc_CallDbSetVideoArs(true);
                MtcCallDb.Mtc_CallDbSetVideoArsParm(80000, 10000, 0, 0);
                MtcCallDb.Mtc_CallDbSetVideoArsFixBitrate(videoBitrate);
                MtcCallDb.Mtc_CallDbSetAudioQos(bAec, false, bAgc, true);
                MtcCallDb.Mtc_CallDbSetVprRecv(false);
                MtcCallDb.Mtc_CallDbSetVideoRotateAngleSend(false);
                MtcCallDb.Mtc_CallDbSetVideoRotateAngleRecv(false);
                MtcProf.Mtc_ProfSaveProvision();
            }

        } else {//watch
            InteractLogger.i(TAG, "LiveCloudInteractsetConfigure(): watch***");
            MtcCallDb.Mtc_CallDbSetAnUsePresetVideoParams(false);
            MtcCallDb.Mtc_CallDbSetAudioCodecEnable("PCMU", false);
            MtcCallDb.Mtc_CallDbSetAudioCodecEnable("G722", true);
            MtcCallDb.Mtc_CallDbSetAudioCodecEnable("AMR-WB", false);
            MtcCallDb.Mtc_CallDbSetAudioCodecEnable("PCMA", false);
            MtcCallDb.Mtc_CallDbSetAudioCodecEnable("iLBC", false);
            MtcCallDb.Mtc_CallDbSetAudioCodecEnable("opus", false);
            MtcCallDb.Mtc_CallDbSetAudioCodecEnable("AMR", true);
            MtcCallDb.Mtc_CallDbSetAudioCodecEnable("G729", true);
            MtcCallDb.Mtc_CallDbSetAudioCodecByPriority("AMR", (short) 0);
            //将屏幕尺寸等比缩放到面积为25056的接收分辨率
            if (deviceWidth != 0 && deviceHeight != 0) {
                // Keeps the screen's aspect ratio at an area near 25056 pixels. For example,
                // 320x360 gives an area of 115200, a ratio of sqrt(115200 / 25056) ≈ 2.144, and
                // 149x167 after the int casts truncate. If either side is 0 the receive resolution
                // is left unchanged.
                int screenarea = deviceWidth * deviceHeight;
                int area = 25056;
                double ratio = Math.sqrt((double) screenarea / area);
                double pwidth = (double) deviceWidth / ratio;
                double pheight = (double) deviceHeight / ratio;
                MtcCallDb.Mtc_CallDbSetAnVideoRecvResolution((int) pwidth, (int) pheight);
            }
            MtcCallDb.Mtc_CallDbSetArsEnable(true);
            MtcCallDb.Mtc_CallDbSetVoiceArsParam(12000, 2000);
            MtcCallDb.Mtc_CallDbSetVadEnable(true);
            MtcCallDb.Mtc_CallDbSetAudioRed(false);
            MtcCallDb.Mtc_CallDbSetRxAnrEnable(false);
            MtcNumber Aec = new MtcNumber();
            MtcNumber Anr = new MtcNumber();
            MtcNumber Agc = new MtcNumber();
            MtcNumber Vad = new MtcNumber();
            // Same read-back as the phone branch: existing echo cancellation and gain control
            // flags are kept in the QoS write below.
            MtcCallDb.Mtc_CallDbGetAudioQos(Aec, Anr, Agc, Vad);
            boolean bAec = false;
            boolean bAgc = false;
            boolean bVad = false;
            if (Aec.getValue() != 0) {
                bAec = true;
            }
            if (Agc.getValue() != 0) {
                bAgc = true;
            }
            if (Vad.getValue() != 0) {
                bVad = true;
            }
            MtcCallDb.Mtc_CallDbSetAudioRtxEnable(false);
            MtcCallDb.Mtc_CallDbSetSrtpCryptoType(0);
            MtcCallDb.Mtc_CallDbSetAecMode((short) 3);
            MtcCallDb.Mtc_CallDbSetResolutionControl(false);
            MtcCallDb.Mtc_CallDbSetVideoArs(true);
            MtcCallDb.Mtc_CallDbSetVideoArsParm(200000, 10000, 0, 0);
            MtcCallDb.Mtc_CallDbSetVideoArsFixBitrate(videoBitrate);
            MtcCallDb.Mtc_CallDbSetAudioQos(bAec, false, bAgc, true);
        }
    }

    /**
     * Tries output at 16000 Hz and falls back to 44100 Hz. Input is tried only if output opened,
     * with the same fallback. If any step is still failing, all input and output are stopped so no
     * half-open device stays running.
     */
    private void audioStart() {
        String outputDevice = getAudioOutput();
        int ret = ZmfAudio.outputStart(outputDevice, 16000, 0);
        InteractLogger.i(TAG, "LiveCloudInteract***audioStart(): ret" + ret);
        if (ret != 0) {
            ret = ZmfAudio.outputStart(outputDevice, 44100, 0);
            InteractLogger.i(TAG, "LiveCloudInteract***audioStart(): ret1" + ret);
        }
        if (ret == 0) {
            ret = ZmfAudio.inputStart(getAudioInput(), 16000, 0, 1, 1);
            InteractLogger.i(TAG, "LiveCloudInteract***inputStart(): ret" + ret);
            if (ret != 0) {
                ret = ZmfAudio.inputStart(getAudioInput(), 44100, 0, 1, 1);
                InteractLogger.i(TAG, "LiveCloudInteract***inputStart(): ret2" + ret);
            }
        }
        if (ret != 0) {
            ZmfAudio.inputStopAll();
            ZmfAudio.outputStopAll();
            InteractLogger.i(TAG, "LiveCloudInteract***audioStart(): inputStopAll**");
            return;
        }
    }

    private static String getAudioOutput() {
        return "STREAM_VOICE_CALL";
    }

    private static String getAudioInput() {
        // Before API level 11 the plain microphone source is used; later levels use the voice
        // communication source.
        if (Build.VERSION.SDK_INT < 11) {
            return "MIC";
        }
        return "VOICE_COMMUNICATION";
    }

    private void setupSpeaker(boolean enabled) {
        setEnableSpeakerphone(enabled);
    }

    private static int getAudioMode() {
        // MODE_IN_COMMUNICATION exists from API level 11, so earlier levels stay in normal mode.
        if (Build.VERSION.SDK_INT < 11) {
            return AudioManager.MODE_NORMAL;
        }
        return AudioManager.MODE_IN_COMMUNICATION;
    }

    @Override
    public int stopPreview() {
        InteractLogger.i(TAG, "LiveCloudInteractHCM...stopPreview" + "   mSessId: " + mSessId);
        if (mLocalSurfaceView != null) {
            InteractLogger.i(TAG, "LiveCloudInteractHCM...stopPreview Mtc_CallCameraDetach***");
            MtcCall.Mtc_CallCameraDetach(mSessId);
            ZmfVideo.captureStopAll();
            ZmfVideo.renderRemoveAll(mLocalSurfaceView);
            ZmfVideo.renderStop(mLocalSurfaceView);
            mLocalSurfaceView = null;
        }
        clearCallMode();
        return 0;
    }

    /**
     * Stops all audio input and output while holding this object's lock, gives up audio focus, and
     * returns the mode to normal. Nothing happens if init never set the audio manager.
     */
    private void clearCallMode() {
        InteractLogger.i(TAG, "LiveCloudInteractHCM...clearCallMode*****");
        if (mAudioManager == null) {
            return;
        }
        synchronized (this) {
            ZmfAudio.inputStopAll();
            ZmfAudio.outputStopAll();
        }
        mAudioManager.abandonAudioFocus(null);
        if (AudioManager.MODE_NORMAL != mAudioManager.getMode()) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    @Override
    public int setParameters(String options) {
        InteractLogger.i(TAG, "LiveCloudInteractHCM...setParameters" + "....options:" + options);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(options);
            int messageType = 0;
            if (jsonObject != null) {
                messageType = jsonObject.getInt("message_type_key");
            }
            switch (messageType) {
                case QHVCInteractiveConstant.MessageType.SESSION_ID:
                    mSessId = jsonObject.getInt("session_id_Key");
                    isCaller = jsonObject.getBoolean("device_caller_key");
                    isMonitor = jsonObject.getBoolean("device_monitor_key");
                    attachAudioManager(isCaller, isMonitor);
                    InteractLogger.i(TAG, "HCM...setParameters:options" + options + ",mSessId:" + mSessId + ",isCaller:" + isCaller + ",isMonitor:" + isMonitor);
                    attachCamera();
                    break;
                case QHVCInteractiveConstant.MessageType.DEVICE_TYPE:
                    deviceType = jsonObject.getString("device_type_key");
                    deviceWidth = jsonObject.getInt("device_width_key");
                    deviceHeight = jsonObject.getInt("device_height_key");
                    InteractLogger.i(TAG, "HCM...setParameters:options" + options + ",mSessId:" + mSessId + ",deviceWidth:" + deviceWidth + ",deviceHeight:" + deviceHeight);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * In monitor mode the caller's microphone is muted and the other side's audio is shut down
     * completely; outside monitor mode audio is left alone.
     */
    private void attachAudioManager(boolean isCaller, boolean isMonitor) {
        if (isMonitor) {
            if (isCaller) {
                muteLocalAudioStream(true);
            } else {
                clearCallMode();
            }
        }
    }

    /**
     * Picks the front camera if none is chosen yet, then attaches the current capture to the
     * session set just before.
     */
    private void attachCamera() {
        InteractLogger.i(TAG, "LiveCloudInteractHCM...attachCamera（）...");
        if (TextUtils.isEmpty(currentapture)) {
            currentapture = getCaptureFront();
            InteractLogger.i(TAG, "LiveCloudInteractHCM...attachCamera....TextUtils.isEmpty" + " currentapture :");
        }
        InteractLogger.i(TAG, "LiveCloudInteractHCM...attachCamera....mSessId:" + mSessId + ",currentapture:" + currentapture);
        MtcCall.Mtc_CallCameraAttach(mSessId, currentapture);
    }

    @Override
    public String getParameter(String key, String defaultValue) {
        return null;
    }

    @Override
    public void monitorConnectionEvent(boolean monitor) {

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
        InteractLogger.i(TAG, "LiveCloudInteractHCM...setupLocalVideo");
        mLocalSurfaceView = (SurfaceView) view;
        if (mLocalSurfaceView != null) {
            ZmfVideo.renderStart(view);
            InteractLogger.i(TAG, "LiveCloudInteractHCM...setupLocalVideo !=null");
            if (renderMode == QHVCInteractiveConstant.RenderMode.RENDER_MODE_HIDDEN) {
                localRenderMode = 0;
            } else if (renderMode == QHVCInteractiveConstant.RenderMode.RENDER_MODE_FIT) {
                localRenderMode = 1;
            }
        }
        return 0;
    }


    @Override
    public int setupRemoteVideo(Object view, int renderMode, String uid, String streamId) {
        mRemoteSurfaceView = (SurfaceView) view;
        if (mRemoteSurfaceView != null) {
            int mode = 0;
            if (renderMode == QHVCInteractiveConstant.RenderMode.RENDER_MODE_HIDDEN) {
                mode = 0;
            } else if (renderMode == QHVCInteractiveConstant.RenderMode.RENDER_MODE_FIT) {
                mode = 1;
            }
            ZmfVideo.renderStart(mRemoteSurfaceView);
            ZmfVideo.renderAdd(mRemoteSurfaceView, MtcCall.Mtc_CallGetName(mSessId), 0, mode);
            InteractLogger.i(TAG, "HCM---setupRemoteVideo()...MtcCall.Mtc_CallGetName(mSessId):" + MtcCall.Mtc_CallGetName(mSessId) + "----mSessId:" + mSessId);
        }

        return 0;
    }

    boolean startSaveMp4 = false;

    /**
     * A start request is ignored while a recording is marked as started, but a stop request always
     * goes through. The start or stop runs on a new thread, recording received video at 176x144
     * with the fixed JSON options.
     */
    private void saveMp4(boolean enable) {
        if (startSaveMp4 && enable) {
            return;
        }
        startSaveMp4 = true;
        new Thread() {
            @Override
            public void run() {
                String mp4Path = "/sdcard/kidswatch.mp4";
                int videoRecordWidth = 176;
                int videoRecordHeight = 144;
                int callId = mSessId;
                try {
                    JSONObject videoJsonParam = new JSONObject();
                    videoJsonParam.put("MtcMediaFileTypeKey", 12);
                    videoJsonParam.put("MtcMediaVideoQualityKey", 2);
                    videoJsonParam.put("MtcMediaVideoFillModeKey", 0);
                    videoJsonParam.put("MtcMediaVideoFrameRateKey", 30);
                    videoJsonParam.put("MtcMediaVideoRecordOptionKey", 4);
                    int ret = enable ? MtcCall.Mtc_CallRecRecvVideoStart(callId, mp4Path, videoRecordWidth, videoRecordHeight, videoJsonParam.toString()) : MtcCall.Mtc_CallRecRecvVideoStop(callId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


    @Override
    public int setRemoteVideoExternalRender(String uid, String streamId, QHVCInteractiveRemoteVideoRenderCallback externalRenderCallback) {
        return 0;
    }

    @Override
    public int setLocalVideoExternalRender(QHVCInteractiveLocalVideoRenderCallback localVideoRenderCallback) {
        return 0;
    }

    @Override
    public int removeRemoteVideo(String streamId, String uid) {
        if (mRemoteSurfaceView != null) {
            InteractLogger.i(TAG, "HCM---removeRemoteVideo()...");
            ZmfVideo.renderRemoveAll(mRemoteSurfaceView);
            ZmfVideo.renderStop(mRemoteSurfaceView);
            mRemoteSurfaceView = null;
        }
        return 0;
    }

    /**
     * Fill mode passed to renderAdd for the local view: 0 for hidden, 1 for fit, set by
     * setupLocalVideo.
     */
    private int localRenderMode = 0;

    @Override
    public int setLocalRenderMode(int mode) {
        return 0;
    }

    @Override
    public int setRemoteRenderMode(String uid, int renderMode) {
        InteractLogger.i(TAG, "HCM---setRemoteRenderMode()1..." + "mode" + renderMode);
        if (mRemoteSurfaceView != null) {
            int mode = 0;
            if (renderMode == QHVCInteractiveConstant.RenderMode.RENDER_MODE_HIDDEN) {
                mode = 0;
            } else if (renderMode == QHVCInteractiveConstant.RenderMode.RENDER_MODE_FIT) {
                mode = 1;
            }
            ZmfVideo.renderFillMode(mRemoteSurfaceView, MtcCall.Mtc_CallGetName(mSessId), mode);
            InteractLogger.i(TAG, "HCM---setRemoteRenderMode()2..." + "mode" + mode);
        }
        return 0;
    }

    @Override
    public int switchCamera() {
        ZmfVideo.renderRemoveAll(mLocalSurfaceView);
        ZmfVideo.captureStopAll();
        String capture = "";
        if (getCaptureFront().equals(currentapture)) {
            capture = ZmfVideo.CaptureBack();
        } else {
            capture = getCaptureFront();
        }
        currentapture = capture;
        int ret = ZmfVideo.captureStart(capture, videoWidth, videoHeight, videoFrameRate);
        InteractLogger.i(TAG, "HCM...switchCamera():ret" + ret + "---capture:" + capture + "---width:" + videoWidth + "---height:" + videoHeight + "---frameRate:" + videoFrameRate);
        ZmfVideo.renderAdd(mLocalSurfaceView, capture, 0, localRenderMode);
        MtcCall.Mtc_CallCameraAttach(mSessId, capture);
        return 0;
    }

    /**
     * Current capture profile. setConfigure also reads the frame rate and bitrate, and bitrate is
     * in the units the call database expects for a fixed ARS bitrate.
     */
    private int videoWidth, videoHeight, videoFrameRate, videoBitrate;

    @Override
    public int setVideoProfile(int profile, boolean swapWidthAndHeight) {
        currentapture = getCaptureFront();
        switch (profile) {
            default:
                if (swapWidthAndHeight) {
                    videoWidth = 360;
                    videoHeight = 640;
                } else {
                    videoWidth = 640;
                    videoHeight = 360;
                }
                videoFrameRate = 15;
                videoBitrate = 400;
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_240P_3:
                videoWidth = 240;
                videoHeight = 240;
                videoFrameRate = 15;
                videoBitrate = 140;
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_240P_4:
                if (swapWidthAndHeight) {
                    videoWidth = 240;
                    videoHeight = 424;
                } else {
                    videoWidth = 424;
                    videoHeight = 240;
                }
                videoFrameRate = 15;
                videoBitrate = 220;
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_360P:
                if (swapWidthAndHeight) {
                    videoWidth = 360;
                    videoHeight = 640;
                } else {
                    videoWidth = 640;
                    videoHeight = 360;
                }
                videoFrameRate = 15;
                videoBitrate = 400;
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_360P_3:
                videoWidth = 360;
                videoHeight = 360;
                videoFrameRate = 15;
                videoBitrate = 260;
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_360P_4:
                if (swapWidthAndHeight) {
                    videoWidth = 360;
                    videoHeight = 640;
                } else {
                    videoWidth = 640;
                    videoHeight = 360;
                }
                videoFrameRate = 15;
                videoBitrate = 600;
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_360P_6:
                videoWidth = 360;
                videoHeight = 360;
                videoFrameRate = 30;
                videoBitrate = 400;
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_360P_9:
                if (swapWidthAndHeight) {
                    videoWidth = 360;
                    videoHeight = 640;
                } else {
                    videoWidth = 640;
                    videoHeight = 360;
                }
                videoFrameRate = 15;
                videoBitrate = 800;
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_480P_3:
                videoWidth = 480;
                videoHeight = 480;
                videoFrameRate = 15;
                videoBitrate = 400;
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_480P_6:
                videoWidth = 480;
                videoHeight = 480;
                videoFrameRate = 30;
                videoBitrate = 600;
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_480P_8:
                if (swapWidthAndHeight) {
                    videoWidth = 480;
                    videoHeight = 848;
                } else {
                    videoWidth = 848;
                    videoHeight = 480;
                }
                videoFrameRate = 15;
                videoBitrate = 610;
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_480P_9:
                if (swapWidthAndHeight) {
                    videoWidth = 480;
                    videoHeight = 848;
                } else {
                    videoWidth = 848;
                    videoHeight = 480;
                }
                videoFrameRate = 30;
                videoBitrate = 930;
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_720P:
                if (swapWidthAndHeight) {
                    videoWidth = 720;
                    videoHeight = 1280;
                } else {
                    videoWidth = 1280;
                    videoHeight = 720;
                }
                videoFrameRate = 15;
                videoBitrate = 1130;
                break;
            case QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_720P_3:
                if (swapWidthAndHeight) {
                    videoWidth = 720;
                    videoHeight = 1280;
                } else {
                    videoWidth = 1280;
                    videoHeight = 720;
                }
                videoFrameRate = 30;
                videoBitrate = 1710;
                break;

        }

        int ret = ZmfVideo.captureStart(currentapture, videoWidth, videoHeight, videoFrameRate);
        InteractLogger.i(TAG, "HCM...setVideoProfile():ret" + ret + "---capture:" + currentapture + "---width:" + videoWidth + "---height:" + videoHeight + "---frameRate:" + videoFrameRate + "--videoBitrate:" + videoBitrate);
        return ret;
    }

    private boolean isCaller;
    private boolean isMonitor;

    @Override
    public int setVideoProfileEx(int width, int height, int frameRate, int bitrate) {
        String capture = getCaptureFront();
        int ret = -1;
        if ("watch".equals(deviceType)) {
            ret = ZmfVideo.captureStart(capture, width, height, frameRate);
        } else {//phone
            int useASRConfig = QHLiveCloudConfig.getInstance().getUseASRConfig();
            if (useASRConfig != 0) {
                ret = ZmfVideo.captureStart(capture, width, height, frameRate);
            } else {
                ret = ZmfVideo.captureStart(capture, 720, 1080, frameRate);
            }
        }
        currentapture = capture;
        videoWidth = width;
        videoHeight = height;
        videoFrameRate = frameRate;
        videoBitrate = bitrate;
        InteractLogger.i(TAG, "HCM...setVideoProfileEx():ret" + ret + "---capture:" + capture + "---width:" + width + "---height:" + height + "---frameRate:" + frameRate);
        return ret;
    }

    @Override
    public int muteLocalVideoStream(boolean muted) {
        if (muted) {
            InteractLogger.i(TAG, "HCM...muteLocalVideoStream():muted" + muted);
            ZmfVideo.renderRemoveAll(mLocalSurfaceView);
            MtcCall.Mtc_CallCameraDetach(mSessId);
            MtcCall.Mtc_CallVideoSetSend(mSessId, 1668245094);
        } else {
            int ret = ZmfVideo.captureStart(currentapture, videoWidth, videoHeight, videoFrameRate);
            InteractLogger.i(TAG, "HCM...switchCamera:ret" + ret + "---capture:" + currentapture + "---width:" + videoWidth + "---height:" + videoHeight + "---frameRate:" + videoFrameRate);
            ZmfVideo.renderAdd(mLocalSurfaceView, currentapture, 0, localRenderMode);
            MtcCall.Mtc_CallCameraAttach(mSessId, currentapture);
            MtcCall.Mtc_CallVideoSetSend(mSessId, 1852992876);
        }
        return 0;
    }

    @Override
    public int muteAllRemoteVideoStreams(boolean muted) {
        return 0;
    }

    @Override
    public void monitorHeadsetEvent(boolean monitor) {

    }

    @Override
    public void monitorBluetoothHeadsetEvent(boolean monitor) {

    }

    /**
     * Last value applied to the system speakerphone. It is not updated when the audio manager is
     * missing.
     */
    private boolean enableSpeakerphone = true;

    @Override
    public int setEnableSpeakerphone(boolean enabled) {
        InteractLogger.i(TAG, "setEnableSpeakerphone() :enabled" + enabled);
        if (mAudioManager != null) {
            mAudioManager.setSpeakerphoneOn(enabled);
            enableSpeakerphone = enabled;
        }
        return 0;
    }

    @Override
    public boolean isSpeakerphoneEnabled() {
        return enableSpeakerphone;
    }

    @Override
    @Deprecated
    public int setSpeakerphoneVolume(int volume) {
        if (mAudioManager == null) {
            return 0;
        }

        final int maxSDKVolume = 100;
        if (volume > maxSDKVolume) {
            volume = maxSDKVolume;
        }

        final int maxSystemVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        final int vol = maxSystemVolume * volume / maxSDKVolume;
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, vol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        return 0;
    }

    @Override
    public int adjustRecordingSignalVolume(int volume) {
        return 0;
    }

    @Override
    public int adjustPlaybackSignalVolume(int volume) {
        if (mAudioManager == null) {
            return 0;
        }

        final int maxSDKVolume = 100;
        if (volume > maxSDKVolume) {
            volume = maxSDKVolume;
        }

        final int maxSystemVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        final int vol = maxSystemVolume * volume / maxSDKVolume;

        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, vol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        return 0;
    }

    @Override
    public int enableAudioVolumeIndication(int interval, int smooth) {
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
        InteractLogger.i(TAG, "muteLocalAudioStream() :muted:" + muted + ",mSessId:" + mSessId);
        if (mSessId != MtcConstants.INVALIDID) {
            InteractLogger.i(TAG, "muteLocalAudioStream() :muted2:" + muted + ",MtcConstants.INVALIDID:" + MtcConstants.INVALIDID);
            MtcCall.Mtc_CallSetMicMute(mSessId, muted);
        }
        return 0;
    }

    @Override
    public int muteAllRemoteAudioStreams(boolean muted) {
        return 0;
    }

    @Override
    public int muteRemoteAudioStream(String uid, boolean muted) {
        return 0;
    }

    @Override
    public int muteRemoteVideoStream(String uid, boolean muted) {
        return 0;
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
        return 0;
    }

    @Override
    public long getNativeHandle() {
        return 0;
    }

    @Override
    public void setPreferHeadset(boolean enabled) {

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
    public int setLowStreamConfig(int width, int height, int fps, int bitrate) {
        return 0;
    }

    @Override
    public int updateMixStreamConfig(QHVCInteractiveMixStreamRegion[] mixStreamInfos) {
        return 0;
    }

    @Override
    public int clearVideoCompositingLayout() {
        return 0;
    }

    @Override
    public int setAudioFrameCallback(QHVCInteractiveAudioFrameCallback audioFrameCallback) {
        return 0;
    }

    @Override
    public int setLocalAudioFrameCallback(QHVCInteractiveLocalAudioCallback localAudioCallback) {
        return 0;
    }

    @Override
    public int useHardwareEncoder(boolean hdEncode) {
        int supportHwEncode = GPWebrtcSettings.getInstance().getEnableHwEncodeH264();
        InteractLogger.i(TAG, "LiveCloudInteract, do useHardwareEncoder, hdEncode: " + hdEncode + ", supportHwEncode: " + supportHwEncode);
        if (supportHwEncode == 1) {
            hdEncode = false;
        }
        if (hdEncode) {
            if ("watch".equals(deviceType)) {
                String[] classes = new String[]{"H264.encoder"};
                ZmfMediaCodec.register(classes, true);
                InteractLogger.i(TAG, "H264.encoder" + ":%b", Zmf.codecHasClass("H264.encoder"));
            }
            MtcCallDb.Mtc_CallDbSetVideoCodecEnable("H264", true);
            MtcCallDb.Mtc_CallDbSetVideoCodecByPriority("H264", (short) 0);
        }
        return 0;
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
        MtcApi.destroy();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        if (mLoginOkReceiver != null) {
            broadcastManager.unregisterReceiver(mLoginOkReceiver);
            mLoginOkReceiver = null;
        }
        if (mLoginDidFailedReceiver != null) {
            broadcastManager.unregisterReceiver(mLoginDidFailedReceiver);
            mLoginDidFailedReceiver = null;
        }
        if (mDidLogoutReceiver != null) {
            broadcastManager.unregisterReceiver(mDidLogoutReceiver);
            mDidLogoutReceiver = null;
        }
        if (mLogoutedReceiver != null) {
            broadcastManager.unregisterReceiver(mLogoutedReceiver);
            mLogoutedReceiver = null;
        }
        if (mAuthRequiredReceiver != null) {
            broadcastManager.unregisterReceiver(mAuthRequiredReceiver);
            mAuthRequiredReceiver = null;
        }
        if (mAuthExpiredReceiver != null) {
            broadcastManager.unregisterReceiver(mAuthExpiredReceiver);
            mAuthExpiredReceiver = null;
        }
        if (mNetworkChangedReceiver != null) {
            // registered on the context in init(), not on the LocalBroadcastManager
            mContext.unregisterReceiver(mNetworkChangedReceiver);
            mNetworkChangedReceiver = null;
        }
        if (sMtcCallNetworkStatusChangedReceiver != null) {
            broadcastManager.unregisterReceiver(sMtcCallNetworkStatusChangedReceiver);
            sMtcCallNetworkStatusChangedReceiver = null;
        }
        InteractLogger.i(TAG, "destroy() ");
    }

    /**
     * Continuation that roomJoinToServer calls after it has reported to QoS and to the handler.
     */
    private interface RoomJoinCallback {
        void onJoinSuccess();

        void onJoinFailed(int errCode, String errMsg);
    }

    private static final String TAG = "LiveCloudInteract";

    /**
     * Call-state codes: states are 0 and above, and failure reasons are negative numbers from -1
     * to -7.
     */
    public interface State {
        int CALL_STATE_NONE = 0;
        int CALL_STATE_INCOMING = 1;
        int CALL_STATE_ANSWERING = 2;
        int CALL_STATE_CALLING = 3;
        int CALL_STATE_OUTGOING = 4;
        int CALL_STATE_ALERTED_RINGING = 5;
        int CALL_STATE_CONNECTING = 6;
        int CALL_STATE_TALKING = 7;
        int CALL_STATE_TIMING = 8;
        int CALL_STATE_PAUSED = 9;
        int CALL_STATE_DISCONNECTED = 10;
        int CALL_STATE_TERM_RINGING = 11;
        int CALL_STATE_ENDING = 12;
        int CALL_STATE_DECLINING = 13;

        int CALL_FAIL_CALL = -1;
        int CALL_FAIL_ANSWER = -2;
        int CALL_FAIL_CALL_DISCONNECTED = -3;
        int CALL_FAIL_CALL_PICKUPX = -4;
        int CALL_FAIL_AUDIO_DEVICE = -5;
        int CALL_FAIL_CALL_AUDIO_INIT = -6;
        int CALL_FAIL_ANSWER_AUDIO_INIT = -7;
    }
}
