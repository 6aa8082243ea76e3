/*
 * Fetches a JSON settings document from a server, keeps it in memory and as a Base64 copy in
 * private preferences, and notifies registered callbacks each time a fetch ends. loadConfig
 * records the context, bid and version, then runs either a GET of a per-app file (product 0) or a
 * POST to the GodSees endpoint (any other product). Both fetch paths share the mUpdatingConfig
 * flag and skip starting while it is set. Each response, good or bad, reschedules a repeating
 * Timer on the main thread and then calls every callback. getConfigJson serves the in-memory copy
 * and falls back to the stored one.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LCHttpGet;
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

public class CloudControlManager {
    static final String TAG = "LiveCloud_NewCloudControl";

    private static final String SP_NAME = "sp.livecloud.database";
    private static final int SP_MODE = Context.MODE_PRIVATE;
    private static final String KEY_CONFIG = "key.config2";
    /**
     * Milliseconds (five minutes), used when the config gives no usable update_interval.
     */
    private static final int CONFIG_UPATE_INTERVAL_TIME = 300000;

    /**
     * When false, loadConfig does no network work and only notifies the callbacks.
     */
    private boolean enable = true;
    private PreferencesUtils preferencesUtils;
    private String mUrl = "http://sdk.cloudcfg.example";
    private String mBid, mVersion;
    private Context sContext;
    private volatile SharedPreferences sDatabase;
    private Handler mHandler;
    /**
     * Guards mConfigJson and its stored copy in updateConfig's success handler, clearLocalCache
     * and getConfigJson.
     */
    private Object mLockObject = new Object();
    private String mConfigJson;
    /**
     * Set when a fetch starts and cleared in either HTTP callback; while it is set, both fetch
     * methods return at once.
     */
    private AtomicBoolean mUpdatingConfig = new AtomicBoolean(false);
    /**
     * Callbacks stay registered across fetches; the HashSet ignores adding the same callback
     * twice.
     */
    private Set<updateConfigCallback> mCallbacks = new HashSet<updateConfigCallback>();
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    private static CloudControlManager instance;

    public static synchronized CloudControlManager getInstance() {
        if (instance == null) {
            instance = new CloudControlManager();
        }
        return instance;
    }

    public void setEnableCloudControl(boolean enable) {
        this.enable = enable;
    }

    // 0：普通云控；1：GodSees云控
    private int mProduct = 0;

    private final String GODSEES_CLOUD_CONTROL_URL = "https://iot.cloudcfg.example/sdk";
    private String mGodSeesUrl = GODSEES_CLOUD_CONTROL_URL;

    /**
     * loadConfig fetches with updateConfig for 0 and with updateGodSeesConfig for any other value,
     * while the timer task refetches only for 0 or 1.
     */
    public void setProduct(int product) {
        mProduct = product;
    }

    /**
     * Points the GodSees fetch (product 1) at another server; the default is GODSEES_CLOUD_CONTROL_URL.
     */
    public void setGodSeesConfigUrl(String configUrl) {
        if (configUrl != null && configUrl.startsWith("http"))
            mGodSeesUrl = configUrl;
    }

    /**
     * Reads mProduct and enable, so setProduct and setEnableCloudControl must be called first; a
     * URL not starting with "http" keeps the previous mUrl.
     */
    public void loadConfig(Context context, String configUrl, String bid, String ver, updateConfigCallback callback) {
        sContext = context;
        mBid = bid;
        mVersion = ver;
        addCallback(callback);

        if (preferencesUtils == null) {
            preferencesUtils = new PreferencesUtils(sContext, SP_NAME);
        }

        if (configUrl != null && configUrl.startsWith("http"))
            mUrl = configUrl;

        if (mHandler == null) {
            // Bound to the main looper, so setupUpdateTimer changes the timer on the main thread
            // whatever thread delivers the HTTP result.
            mHandler = new Handler(Looper.getMainLooper());
        }

        if (mProduct == 0) {
            if (enable) {
                updateConfig();
            } else {
                doCallBack();
            }
        } else {
            if (enable) {
                updateGodSeesConfig();
            } else {
                doCallBack();
            }
        }
    }

    /**
     * Forgets the stored settings, in memory and in the preferences.
     */
    public void clearLocalCache() {
        // setString does nothing until loadConfig or getConfigJson(Context) has created
        // preferencesUtils, so the stored copy survives a call made before that.
        synchronized (mLockObject) {
            mConfigJson = null;
            setString(KEY_CONFIG, null);
        }
    }

    /**
     * Fetches the settings again with what loadConfig was given.
     */
    public void reloadConfig(updateConfigCallback callback) {
        // If no bid was ever set, updateConfig returns early and the callback is registered but
        // not called.
        loadConfig(sContext, mUrl, mBid, mVersion, callback);
    }

    public void addCallback(updateConfigCallback callback) {
        synchronized (this) {
            if (callback != null)
                mCallbacks.add(callback);
        }
    }

    public void removeCallback(updateConfigCallback callback) {
        synchronized (this) {
            if (callback != null)
                mCallbacks.remove(callback);
        }
    }

    /**
     * Copies under the lock, so callbacks run without holding it and may add or remove callbacks.
     */
    private Set<updateConfigCallback> getAllCallback() {
        Set<updateConfigCallback> callbacks = new HashSet<updateConfigCallback>();
        synchronized (this) {
            callbacks.addAll(mCallbacks);
        }
        return callbacks;
    }

    public void updateConfig() {
        // With no bid there is no fetch and no callback.
        if (TextUtils.isEmpty(mBid))
            return;

        if (mUpdatingConfig.get())
            return;

        mUpdatingConfig.set(true);

        String url = mUrl;

        if (!url.endsWith("/")) {
            url += "/";
        }

        url += mBid + "_android_" + mVersion + ".conf";

        HashMap<String, String> kvMap = new HashMap<String, String>();
        kvMap.putAll(Stats.getCommonUrlParam());

        LiveCloudHttpParam httpParam = new LiveCloudHttpParam();
        httpParam.setParameter(kvMap);

        LCHttpGet get = new LCHttpGet(url, httpParam, new HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                // Cleared before handling the result, so the rescheduled timer can start the next
                // fetch.
                mUpdatingConfig.set(false);
                Logger.v(TAG, "raw " + result);

                synchronized (mLockObject) {
                    if (!TextUtils.isEmpty(result)) {
                        // decryptAES returns "" on failure; then nothing is stored and
                        // getConfigJson later reloads the older stored copy.
                        mConfigJson = decryptAES(result);
                        if (!TextUtils.isEmpty(mConfigJson)) {
                            setString(KEY_CONFIG, URLSafeBase64.encodeToString(mConfigJson));
                        }
                    }
                }

                // Rescheduling after each response lets an update_interval from the new config
                // take effect.
                setupUpdateTimer();
                doCallBack();
            }

            @Override
            public void onFailed(int errCode, String errMessage) {
                mUpdatingConfig.set(false);
                // A failed fetch keeps the current config but still reschedules and notifies, so
                // callers always get updateConfigFinish.
                setupUpdateTimer();
                doCallBack();
            }

            @Override
            public void onProgressAdd(int add) {

            }
        });

        get.get();
    }

    public void updateGodSeesConfig() {
        if (TextUtils.isEmpty(mBid)) {
            return;
        }

        if (mUpdatingConfig.get()) {
            return;
        }

        mUpdatingConfig.set(true);

        String url = mGodSeesUrl;

        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("app_name", UrlSafeEncode.encode(mBid));
        postParams.put("platform", "android");
        postParams.put("version", UrlSafeEncode.encode(mVersion));

        LiveCloudHttpParam param = new LiveCloudHttpParam();
        param.setPostParameter(postParams);

        HttpCallBack callBack = new HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                Logger.i(TAG, TAG + "，updateGodSeesConfig onSuccess result : " + result);
                mUpdatingConfig.set(false);

                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsResult = new JSONObject(result);

                        if (jsResult != null) {
                            // A missing errno reads as -1, so only an explicit 0 together with a
                            // data object changes the config.
                            int errCode             = JsonUtils.getJsonInt(jsResult, "errno", -1);
                            JSONObject jsData       = jsResult.optJSONObject("data");

                            if (errCode == 0 && jsData != null) {
                                // 0 表示 ccdata字段为明文；1 表示 ccdata字段为密文
                                int encrypt             = JsonUtils.getJsonInt(jsData, "encrypt", -1);
                                String ccData           = JsonUtils.getJsonString(jsData, "ccdata");

                                if (encrypt == 0) {
                                    // 明文
                                    mConfigJson = ccData;
                                    setString(KEY_CONFIG, URLSafeBase64.encodeToString(mConfigJson));
                                } else if (encrypt == 1) {
                                    // 密文
                                    mConfigJson = decryptAES(ccData);
                                    if (!TextUtils.isEmpty(mConfigJson)) {
                                        setString(KEY_CONFIG, URLSafeBase64.encodeToString(mConfigJson));
                                    }
                                } else {
                                    // Any other encrypt value leaves the config unchanged.
                                    Logger.e(TAG, "error! encrypt error, encrypt : " + encrypt);
                                }
                            }

                        }
                    } catch (JSONException e) {
                        // Bad JSON leaves the config unchanged; the timer and callbacks below
                        // still run.
                        Logger.e(TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }

                setupUpdateTimer();
                doCallBack();
            }

            @Override
            public void onFailed(int errCode, String errMessage) {
                Logger.i(TAG, TAG + "，updateGodSeesConfig onFailed, errCode : " + errCode + ", errMessage: " + errMessage);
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

    /**
     * Runs on the thread that finished the fetch, or on the loadConfig caller's thread when cloud
     * control is disabled.
     */
    private void doCallBack() {
        Set<updateConfigCallback> callbacks = getAllCallback();

        if (callbacks != null) {
            for (updateConfigCallback client : callbacks) {
                if (client != null) {
                    client.updateConfigFinish();
                }
            }
        }
    }

    public String getConfigJson() {
        synchronized (mLockObject) {
            // Lazily reloads the stored Base64 copy as UTF-8 and keeps it in mConfigJson for later
            // calls.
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
     * Lets a reader that never called loadConfig read the stored config, by creating preferences
     * access from the given context.
     */
    public String getConfigJson(Context context) {
        if (preferencesUtils == null) {
            preferencesUtils = new PreferencesUtils(context, SP_NAME);
        }
        return getConfigJson();
    }

    /**
     * Reads common.update_interval in seconds; for example 600 gives 600000 ms, with the first run
     * 600 s from now and then every 600 s. Missing, zero or unparsable values give 300000.
     */
    public void initUpdateTimer() {
        long update_interval = 0;
        String configJson = getConfigJson();

        if (!TextUtils.isEmpty(configJson)) {
            try {
                JSONObject json = new JSONObject(configJson);
                if (null != json) {
                    JSONObject jsonComm = json.optJSONObject("common");
                    if (null != jsonComm && jsonComm.has("update_interval")) {
                        update_interval = jsonComm.getLong("update_interval") * 1000;
                        Logger.v(TAG, "comm json get update_interval " + update_interval);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (update_interval == 0) {
            update_interval = CONFIG_UPATE_INTERVAL_TIME;
        }

        if (mTimer == null)
            mTimer = new Timer();

        // A TimerTask can be scheduled only once, so unInitUpdateTimer nulls it and a new one is
        // built here. Scheduling an already scheduled task, or a negative interval, throws, and
        // the empty catch below leaves the timer unscheduled.
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if (mProduct == 0) {
                        updateConfig();
                    } else if (mProduct == 1) {
                        updateGodSeesConfig();
                    }

                }
            };
        }
        try {
            mTimer.scheduleAtFixedRate(mTimerTask, update_interval, update_interval);
        } catch (Exception e) {
        }
    }

    /**
     * Both are nulled so the next initUpdateTimer creates a fresh Timer and task.
     */
    public void unInitUpdateTimer() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Takes effect on the next updateConfig, which reads mUrl each time; values not starting with
     * "http" are ignored.
     */
    public void setConfigUrl(String configUrl) {
        if (configUrl != null && configUrl.startsWith("http"))
            mUrl = configUrl;
    }

    @Override
    protected void finalize() throws Throwable {
        unInitUpdateTimer();
        super.finalize();
    }

    /**
     * Called once per finished fetch, or once per loadConfig when cloud control is disabled.
     */
    public interface updateConfigCallback {
        public void updateConfigFinish();
    }

    /**
     * store string
     */
    private void setString(String key, String value) {
        if (preferencesUtils != null) {
            preferencesUtils.putString(key, value);
        }
    }

    /**
     * get string
     */
    private String getString(String key) {
        if (preferencesUtils != null) {
            return preferencesUtils.getString(key);
        }
        // Returns "" rather than null when preferences have not been set up.
        return "";
    }

    /**
     * A null value gives "", and any decryption error is logged and also gives "", so callers only
     * need an emptiness check.
     */
    private static String decryptAES(String value) {
        if (value == null)
            return "";
        try {
            // The text is passed as UTF-8 bytes to Stats.decryptConfig, which hands them to native
            // decrypt.
            String ret = Stats.decryptConfig(value.getBytes("UTF-8"));
            Logger.v(TAG, "json " + ret);
            return ret;
        } catch (Throwable ex) {
            ex.printStackTrace();
            Logger.e(TAG, "json " + ex.getMessage());
        }
        return "";
    }

    private void setupUpdateTimer() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Cancelling first keeps a single live task, and posting both steps to the
                    // main thread keeps timer changes from overlapping.
                    unInitUpdateTimer();
                    initUpdateTimer();
                }
            });
        }
    }
}
