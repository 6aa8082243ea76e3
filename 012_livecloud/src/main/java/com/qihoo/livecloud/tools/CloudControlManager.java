/*
 * Fetches a remote configuration JSON for a given bid and version, keeps it in memory and in
 * private preferences as URL-safe Base64, and refreshes it on a repeating timer. loadConfig
 * records the request data and starts updateGodSeesConfig, which posts the request and, on either
 * outcome, restarts the timer and notifies every registered callback. The timer period comes from
 * "common.update_interval" in the stored JSON, so each fetched config sets the delay before the
 * next fetch. Callers read the result through getConfigJson, which falls back to the stored copy
 * while nothing is cached in memory.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LCHttpPost;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.utils.JsonUtils;
import com.qihoo.livecloud.utils.PreferencesUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新版的云控配置
 */
public class CloudControlManager {
    static final String  TAG = "LiveCloud_NewCloudControl";
    private Context sContext;
    private static final String SP_NAME = "sp.livecloud.database";
    private static final int SP_MODE = Context.MODE_PRIVATE;
    private static final String KEY_CONFIG = "key.config2";
    /**
     * Fallback period of 300000 ms, used when the config has no positive-looking "update_interval"
     * or it resolves to 0.
     */
    private static final int CONFIG_UPATE_INTERVAL_TIME = 1000 * 60 * 5; // 5分钟
    private volatile SharedPreferences sDatabase;
    /**
     * In-memory copy of the plain config JSON, written by the HTTP success path and lazily filled
     * from preferences by getConfigJson.
     */
    private String mConfigJson;
    /**
     * When false, loadConfig skips the network and only notifies callbacks.
     */
    private boolean enable = true;
    private String mBid;
    private String mVersion;
    /**
     * Guarded by this; read only through getAllCallback snapshots.
     */
    private Set<updateConfigCallback> mCallbacks = new HashSet<>();

    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    private Handler mHandler;
    /**
     * Serializes the lazy load of mConfigJson in getConfigJson.
     */
    private Object mLockObject = new Object();

    private PreferencesUtils preferencesUtils;

    /**
     * Cleared in both onSuccess and onFailed so the next timer tick can request again.
     */
    private AtomicBoolean mUpdatingConfig = new AtomicBoolean(false); //是否正在从服务器获取配置

    private final String newUrl = "https://cloudcontrol.sdk.example/sdk";

    private static
    CloudControlManager instance;
    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized CloudControlManager getInstance() {
        if (instance == null) {
            instance = new CloudControlManager();
        }
        return instance;
    }

    public void setEnableCloudControl(boolean enable) {
        this.enable = enable;
    }

    /**
     * Must run before updates do anything: it sets mBid (without it updateGodSeesConfig returns at
     * once) and mHandler (without it no refresh timer is ever started). The configUrl argument is
     * not read.
     */
    public void loadConfig(Context context, String configUrl, String bid, String ver, updateConfigCallback callback) {
        sContext = context;
        mBid = bid;
        mVersion = ver;
        addCallback(callback);
        if (preferencesUtils == null) {
            preferencesUtils = new PreferencesUtils(sContext, SP_NAME);
        }
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }

        // With cloud control off, callbacks fire at once so waiting callers are never left without
        // updateConfigFinish.
        if (enable) {
            updateGodSeesConfig();
        } else {
            doCallBack();
        }
    }

    public void addCallback(updateConfigCallback callback) {
        synchronized (this) {
            if(callback!= null) {
                mCallbacks.add(callback);
            }
        }

    }

    public void removeCallback(updateConfigCallback callback) {
        synchronized (this) {
            if(callback!= null) {
                mCallbacks.remove(callback);
            }
        }
    }

    /**
     * Copies under the lock so doCallBack can iterate while other threads add or remove callbacks.
     */
    private Set<updateConfigCallback> getAllCallback() {
        Set<updateConfigCallback> callbacks = new HashSet<>();
        synchronized (this){
            callbacks.addAll(mCallbacks);
        }
        return callbacks;
    }

    /**
     * Skips quietly when no bid is set or a request is still in flight, so timer ticks never stack
     * requests.
     */
    public void updateGodSeesConfig() {
        if (TextUtils.isEmpty(mBid)) {
            return;
        }
        if (mUpdatingConfig.get()) {
            return;
        }

        mUpdatingConfig.set(true);

        String url = newUrl;

        HashMap<String, String> postParams = new HashMap<>();
        // Bid and version go through UrlSafeEncode; platform is sent as the fixed value "android".
        postParams.put("app_name", UrlSafeEncode.encode(mBid));
        postParams.put("platform", "android");
        postParams.put("version", UrlSafeEncode.encode(mVersion));

        LiveCloudHttpParam param = new LiveCloudHttpParam();
        param.setPostParameter(postParams);

        HttpCallBack callBack = new HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                Logger.i(TAG, TAG+"，updateGodSeesConfig onSuccess result : " + result);

                mUpdatingConfig.set(false);

                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsResult = new JSONObject(result);

                        if (jsResult != null) {
                            int errCode = JsonUtils.getJsonInt(jsResult, "errno", -1); //errno除0外，都是失败
                            JSONObject jsData = jsResult.optJSONObject("data");

                            // Any errno other than 0, or a missing "data" object, leaves both the
                            // cached and the stored config unchanged.
                            if (errCode == 0 && jsData != null) {
                                int encrypt = JsonUtils.getJsonInt(jsData, "encrypt", -1);
                                String ccData = JsonUtils.getJsonString(jsData, "ccdata");

                                // encrypt 0 means "ccdata" is plain JSON and is stored as given;
                                // encrypt 1 means it must first pass through decryptAES, and only
                                // a non-empty result is stored.
                                if (encrypt == 0) {
                                    mConfigJson = ccData;
                                    setString(KEY_CONFIG, URLSafeBase64.encodeToString(mConfigJson));
                                } else if (encrypt == 1) {
                                    mConfigJson = decryptAES(ccData);
                                    Logger.i(TAG, "LiveCloud_NewCloudControl, set cloudControl : " + mConfigJson);
                                    if (!TextUtils.isEmpty(mConfigJson)) {
                                        setString(KEY_CONFIG, URLSafeBase64.encodeToString(mConfigJson));
                                    }
                                } else {
                                    Logger.e(TAG, "error! encrypt error, encrypt : " + encrypt);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        Logger.e(TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }
                // Runs whether or not the body parsed, so the refresh cycle continues after bad
                // replies.
                setupUpdateTimer();
                doCallBack();
            }

            @Override
            public void onFailed(int errCode, String errMessage) {
                Logger.i(TAG, TAG+"，updateGodSeesConfig onFailed, errCode : " + errCode + ", errMessage: " + errMessage);

                mUpdatingConfig.set(false);

                setupUpdateTimer();
                doCallBack();
            }

            @Override
            public void onProgressAdd(int add) {

            }
        };

        LCHttpPost httpPost = new LCHttpPost(url, param, callBack);
        httpPost.post();
    }

    private void doCallBack() {
        Set<updateConfigCallback> callbacks = getAllCallback();
        if(callbacks != null) {
            for(updateConfigCallback callback : callbacks) {
                if(callback != null) {
                    callback.updateConfigFinish();
                }
            }
        }
    }

    public interface updateConfigCallback {
        public void updateConfigFinish();
    }

    /**
     * Returns the cached JSON if present; otherwise decodes the Base64 text stored under
     * KEY_CONFIG as UTF-8 and caches it, so only the first read touches preferences. Stays null
     * until a fetch has succeeded or a stored copy exists.
     */
    public String getConfigJson() {
        synchronized (mLockObject) {
            if (TextUtils.isEmpty(mConfigJson)) {
                String tmpConfigJson = getString(KEY_CONFIG);
                if (tmpConfigJson != null) {
                    byte[] result = URLSafeBase64.decode(tmpConfigJson);
                    if (result != null) {
                        try {
                            mConfigJson = new String(result, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return mConfigJson;
        }
    }

    /**
     * Lets callers read the stored config before loadConfig has run, by creating the preferences
     * helper from the given context.
     */
    public String getConfigJson(Context context) {
        if (preferencesUtils == null) {
            preferencesUtils = new PreferencesUtils(context, SP_NAME);
        }
        return getConfigJson();
    }

    public void initUpdateTimer() {
        long update_interval = 0; //comm下的update_interval时间间隔

        String configJson = getConfigJson();
        if (!TextUtils.isEmpty(configJson)) {
            try {
                JSONObject json = new JSONObject(configJson);
                if (json != null) {
                    JSONObject jsonComm = json.optJSONObject("common");
                    if (jsonComm != null && jsonComm.has("update_interval")) {
                        // The value is in seconds; for example "update_interval": 30 gives 30000
                        // ms.
                        update_interval = jsonComm.getLong("update_interval") * 1000;
                        Logger.v(TAG, "comm json get update_interval " + update_interval);
                    }
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Missing key, parse failure or a value of 0 all fall back to 300000 ms.
        if (update_interval == 0) {
            update_interval = CONFIG_UPATE_INTERVAL_TIME;
        }

        if (mTimer == null) {
            mTimer  = new Timer();
        }
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    updateGodSeesConfig();
                }
            };
        }

        try {
            // First run comes one full period after scheduling, then repeats every period.
            mTimer.scheduleAtFixedRate(mTimerTask, update_interval, update_interval);
        } catch(Exception e) {

        }
    }

    /**
     * Nulls both fields so the next initUpdateTimer builds a fresh Timer and TimerTask.
     */
    public void unInitUpdateTimer() {
        if(mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Deprecated
    public void setConfigUrl(String configUrl) {

    }

    @Override
    protected void finalize() throws Throwable{
        // Stops the background Timer thread if the instance is collected with the timer still
        // running.
        unInitUpdateTimer();
        super.finalize();
    }

    private void setString(String key, String value) {
        if (preferencesUtils != null) {
            preferencesUtils.putString(key, value);
        }
    }

    /**
     * Returns "" instead of null when no preferences helper exists yet.
     */
    private String getString(String key) {
        if (preferencesUtils != null) {
            return preferencesUtils.getString(key);
        }
        return "";
    }

    /**
     * Returns "" for null input or for any error thrown during decryption, so callers only need an
     * emptiness check.
     */
    private static String decryptAES(String value) {
        if (null == value) {
            return "";
        }

        try {
            String ret = Stats.decryptConfig(value.getBytes("UTF-8"));
            Logger.v(TAG, "json " + ret);

            return ret;
        } catch (Throwable ex) {
            ex.printStackTrace();
            Logger.e(TAG, "json " + ex.getMessage());
        }
        return "";
    }

    /**
     * Runs on the main looper and restarts the timer from scratch, so the period is re-read from
     * the newest config after each fetch; does nothing if loadConfig never created mHandler.
     */
    private void setupUpdateTimer() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    //停止原有的定时器
                    unInitUpdateTimer();

                    //启动新的定时器
                    initUpdateTimer();
                }
            });
        }

    }

}
