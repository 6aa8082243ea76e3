/*
 * Checks that the host app calls the SDK authentication API, using switches from the cloud-control
 * config. authInvokeCheck reads enable_authenticate and authenticate_delay. If enabled, it starts
 * a one-thread timer that marks the status AUTH_NOT_INVOKED if apiAuth has not been called by
 * then, and then shuts itself down. apiAuth posts the appid with auth headers to the auth server.
 * A reply with a nonzero errno sets AUTH_FAILED and stops the timer. Callbacks are delivered on
 * the main thread, and every outcome is also reported as a Stats event. authInvokeCheck must run
 * first, because apiAuth does nothing while enableAuthenticate is still 0.
 */
package com.qihoo.livecloud.authentication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LCHttpPost;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.CloudControlTrans;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.NetUtil;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.tools.UrlSafeEncode;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 这个类用于对云控下发的appid 做检测
 */
public class QHVCAppAuth {
    private final static String TAG = QHVCAppAuth.class.getSimpleName();
    /**
     * Static and shared by the one instance; when true, getServerRoomServerUrl returns the fixed
     * dev server instead of mReleaseServerUrl.
     */
    private static boolean DEBUG = false;
    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and the JVM's
     * class initialization makes that creation happen once.
     */
    private static class QHVCAppAuthHolder{
        private static QHVCAppAuth instance = new QHVCAppAuth();
    }
    /**
     * Values returned by getAuthStatus; AUTH_OK is also the starting value, so the status reads OK
     * until the timer or a failed reply changes it.
     */
    public interface StatusCode {
        int AUTH_OK = 1;

        int AUTH_FAILED = -11001;
        int AUTH_NOT_INVOKED = -11002;
    }

    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onFailed(int errCode, String errMsg);
    }
    /**
     * Bound to the main looper, so every ResultCallback and HttpCallBack call posted through it
     * runs on the UI thread, whatever thread the HTTP layer replied on.
     */
    private Handler sHandler = new Handler(Looper.getMainLooper());
    private final String QHVCITL_RELEASE_ENV_ROOM_SERVER_URL = "https://auth.vcloud.example";
    private final String QHVCITL_DEV_ENV_ROOM_SERVER_URL = "http://203.0.113.10:8187";
    private final String AUTH_PATH = "/ApiAuth/getAppidInfo";
    private String mReleaseServerUrl = QHVCITL_RELEASE_ENV_ROOM_SERVER_URL;
    /**
     * Created lazily by authInvokeCheck and set back to null by releaseExecutorService, so a later
     * authInvokeCheck can schedule a fresh timer.
     */
    private ScheduledExecutorService mExecutorService = null;

    /**
     * Sent as the Auth-Ver request header.
     */
    private final String AUTH_VERSION = "1.0";

    public static QHVCAppAuth getInstance() {
        return QHVCAppAuthHolder.instance;
    }


    private int mAuthStatus = StatusCode.AUTH_OK;
    /**
     * Set by apiAuth and read on the timer thread; nothing sets it back to false.
     */
    private AtomicBoolean invokedAuthAPI = new AtomicBoolean(false);
    /**
     * 0 means authentication is off; only authInvokeCheck copies the cloud-control value in.
     */
    private int enableAuthenticate = 0;
    /**
     * Used only to name the network type in the stats dot; while null, the dot reports "unknow".
     */
    private Context mContext;

    public  synchronized int getAuthStatus() {
        return mAuthStatus;
    }

    private synchronized void setAuthStatus(int nStatus) {
        mAuthStatus = nStatus;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void authInvokeCheck() {
        // Default of 120 seconds, used only when no cloud-control config could be parsed; a parsed
        // config replaces it.
        int authenticateDelay = 2 * 60;
        String cloudString = CloudControlManager.getInstance().getConfigJson();
        CloudControlTrans control = CloudControlTrans.fromJsonString(cloudString);
        if (control != null) {
            enableAuthenticate = control.enable_authenticate;
            authenticateDelay = control.authenticate_delay;
        }
        Logger.i(TAG, TAG + ", authInvokeCheck, enableAuthenticate: " + enableAuthenticate + " authenticateDelay: " + authenticateDelay);
        // Off: no timer is scheduled and the status stays at whatever it was.
        if (enableAuthenticate == 0) {
            return;
        }
        // Guards against repeat calls creating extra executors while a timer is still pending.
        if (mExecutorService == null) {
            mExecutorService = Executors.newScheduledThreadPool(1);
            // Although scheduled at a fixed rate, the task releases its executor on the first run,
            // and shutdown cancels later periods. In effect it fires once, e.g. 120 s after this
            // call with the default delay.
            mExecutorService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // If apiAuth ran before the deadline, the status is left as the server reply
                    // set it.
                    if (!invokedAuthAPI.get()) {
                        setAuthStatus(StatusCode.AUTH_NOT_INVOKED);
                    }
                    releaseExecutorService();
                }
            }, authenticateDelay, authenticateDelay, TimeUnit.SECONDS);
        }
    }

    /**
     * The shutdown and wait run on a new thread. Otherwise the timer task, which calls this
     * method, would block in awaitTermination waiting for itself to finish.
     */
    private synchronized void releaseExecutorService() {
        new Thread() {
            @Override
            public void run() {
                if (mExecutorService != null) {
                    mExecutorService.shutdown();
                    try {
                        mExecutorService.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Clearing the field lets authInvokeCheck build a new executor later.
                    mExecutorService = null;
                }
            }
        }.start();
    }

    /**
     * Points the release-mode auth requests at another server.
     */
    public void setServerUrl(String url) {
        mReleaseServerUrl = url;
    }

    /**
     * @param bDebug 打开debug 功能，默认是release 状态
     */
    public void setDebug(boolean bDebug) {
        DEBUG = bDebug;
    }

    /**
     * Reports one auth outcome as a short stats session. It uses a fresh session id (the MD5 of
     * the current time plus a random int), the request values as params, and code 0 for success or
     * the error code otherwise. The session is started, notified, stopped and destroyed in that
     * order.
     */
    private void auhtDot(String appid,String authorization,long currTime,int randomNum,int code,String msg) {
        String sessionId = MD5.encryptMD5(String.valueOf(System.currentTimeMillis()) + String.valueOf(new Random().nextInt()));
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", appid);
        params.put("token", authorization);
        params.put("time", currTime+"");
        params.put("random", randomNum+"");
        params.put("errmsg", msg);
        QHVCSdkConfig config = QHVCSdk.getInstance().getConfig();
        String callId = "QHVC_auth";
        String uid = "";
        if (config != null) {
            uid = config.getUserId();
        }
        String network = "unknow";
        if(mContext != null){
            network = NetUtil.getNetworkTypeName(mContext);
        }

        // Built from the same values sent in the auth headers, so each stat can be matched to its
        // request.
        String rid = UrlSafeEncode.encode(appid + authorization + currTime + randomNum);
        Stats.sessionStart(sessionId, uid, callId, network, rid, null);
        Stats.notifyCommonStat(sessionId, "aksk_auth", 413, code, params);
        Stats.sessionStop(sessionId);
        Stats.sessionDestroy(sessionId);
    }

    /**
     * Returns without calling the callback when authentication is off. The invoked flag is set
     * before the request goes out, so the timer will not report AUTH_NOT_INVOKED even if the
     * request then fails.
     */
    public void apiAuth(final String appid, final String authorization, final long currTime, final int randomNum, final ResultCallback<String> callback) {
        Logger.i(TAG, TAG + ", apiAuth, appId: " + appid + " authTime: " + currTime + " randomNum: "+ randomNum);
        if (enableAuthenticate == 0) {
            return;
        }
        invokedAuthAPI.set(true);
        String url = getServerRoomServerUrl() + AUTH_PATH;
        commonHttpPost(url, appid, authorization, currTime, randomNum, new HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                Logger.i(TAG, "apiAuth(), onSuccess, result: " + result);
                if (callback != null) {
                    callback.onSuccess(result);
                }
                // Runs on the main thread after the caller's callback, because commonHttpPost
                // posts these callbacks through sHandler.
                auhtDot(appid, authorization, currTime, randomNum, 0, "non");
            }

            @Override
            public void onFailed(int errCode, String errMessage) {
                Logger.i(TAG, "apiAuth(), onFailed, errCode: " + errCode + " errMessage: " + errMessage);
                if (callback != null) {
                    callback.onFailed(errCode, errMessage);
                }
                auhtDot(appid, authorization, currTime, randomNum, errCode, errMessage);
            }

            @Override
            public void onProgressAdd(int value) {
            }
        });
    }

    /**
     * 获取RoomSever服务地址
     */
    private String getServerRoomServerUrl() {
        return DEBUG ? QHVCITL_DEV_ENV_ROOM_SERVER_URL : mReleaseServerUrl;
    }

    /**
     * The body carries only the appid; the credentials travel in the Auth-Time, Auth-Ver,
     * Authorization and Rand-Num headers. The wrapper turns the server's JSON errno into success
     * or failure before posting to the main thread.
     */
    private void commonHttpPost(String httpUrl, String appid, String authorization, long currTime, int randomNum, final HttpCallBack callback) {
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", appid);

        HashMap<String, String> headParmas = new HashMap<String, String>();
        {
            headParmas.put("Auth-Time", currTime + "");
            headParmas.put("Auth-Ver", AUTH_VERSION);
            headParmas.put("Authorization", authorization);
            headParmas.put("Rand-Num", randomNum+"");
        }


        LiveCloudHttpParam httpParam = new LiveCloudHttpParam();
        httpParam.setPostParameter(postParams);
        httpParam.setRequestProperty(headParmas);


        LCHttpPost httpPost = new LCHttpPost(httpUrl,
                httpParam, new HttpCallBack() {
            @Override
            public void onSuccess(final String result) {
                if (callback == null) {
                    return;
                }
                // errno defaults to 0, so a reply without it, or one that fails to parse, counts
                // as success; e.g. a body of "{}" leads to onSuccess.
                int errCode = 0;
                String errMsg = null;
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    errCode = jsonObj.optInt("errno", 0);
                    errMsg = jsonObj.optString("errmsg");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (0 == errCode ) {
                    sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                }else{
                    final int finalErrCode = errCode;
                    final String finalErrMsg = errMsg;
                    // A rejected appid is final, so the status becomes AUTH_FAILED and the pending
                    // timer is stopped.
                    setAuthStatus(StatusCode.AUTH_FAILED);

                    releaseExecutorService();
                    sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed(finalErrCode, finalErrMsg);
                        }
                    });
                }


            }

            @Override
            public void onFailed(int errCode, String errMessage) {
                // Transport errors whose message is JSON with errno and errmsg take those values;
                // any other message is passed through unchanged. This path does not change the
                // auth status.
                try {
                    JSONObject jsonObj = new JSONObject(errMessage);
                    if (jsonObj.has("errno")) {
                        errCode = jsonObj.optInt("errno");
                    }
                    if (jsonObj.has("errmsg")) {
                        errMessage = jsonObj.optString("errmsg");
                    }
                } catch (Throwable e) {

                }
                final int finalErrCode = errCode;
                final String finalErrMsg = errMessage;
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailed(finalErrCode, finalErrMsg);
                        }
                    }
                });

            }

            @Override
            public void onProgressAdd(final int value) {
                // Progress is forwarded on the main thread as well, keeping all callbacks on one
                // thread.
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onProgressAdd(value);
                        }
                    }
                });
            }
        });
        httpPost.post();
    }
}
