/*
 * Fetches a remote configuration document, keeps the latest copy in memory and in shared
 * preferences, and refreshes it on a timer. loadConfig stores the context, bid and version,
 * registers a callback and calls updateConfig, which builds a per-bid URL and issues an HTTP GET.
 * Both success and failure clear the in-flight flag, rebuild the timer on the main thread and
 * notify every registered callback. The timer's task calls updateConfig again, so after the first
 * fetch the refresh loop keeps itself going until unInitUpdateTimer runs. mConfigJson is guarded
 * by mLockObject, and the callback set by the instance monitor.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LCHttpGet;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.utils.PreferencesUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class CloudControlManager {
    static final String TAG = "NewCloudControl";
    private static final String SP_NAME = "sp.livecloud.database";
    private static final int SP_MODE = Context.MODE_PRIVATE;
    private static final String KEY_CONFIG = "key.config2";
    private Context sContext;
    private volatile SharedPreferences sDatabase;
    /**
     * Fallback refresh period of 300000 ms (5 minutes), used when the stored config gives no
     * common.update_interval or gives 0.
     */
    private static final int CONFIG_UPATE_INTERVAL_TIME = 1000 * 60 * 5; //毫秒
    private String mUrl = "http://config.example";
    private String mBid;
    private String mVersion;
    /**
     * Listeners told each time a fetch ends; guarded by synchronized(this) and copied before
     * iteration.
     */
    private Set<updateConfigCallback> mCallbacks = new HashSet<updateConfigCallback>();
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    private String mConfigJson;
    private Handler mHandler;
    private Object mLockObject = new Object();
    private PreferencesUtils preferencesUtils;
    public interface updateConfigCallback {
        void updateConfigFinish() ;
    }
    /**
     * The method is synchronized, so concurrent first calls still build only one instance.
     */
    public static synchronized  CloudControlManager getInstance() {
        if (instance == null) {
            instance = new CloudControlManager();
        }
        return  instance;
    }
    /**
     * The callback is registered before updateConfig, so it hears about the fetch this call
     * starts. A configUrl that is null or does not begin with http keeps the current mUrl. The
     * main-looper Handler is created once, and setupUpdateTimer does nothing without it.
     */
    public void loadConfig(Context context, String configUrl, String bid, String ver, updateConfigCallback callback) {
        sContext = context;
        mBid = bid;
        mVersion = ver;
         addCallback(callback);
        if (preferencesUtils == null) {
            preferencesUtils = new PreferencesUtils(sContext,SP_NAME);
        }
        if (configUrl != null && configUrl.startsWith("http")) {
            mUrl = configUrl;
        }
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        updateConfig();
    }
    public void addCallback(updateConfigCallback callback) {
        synchronized (this) {
            if (callback != null) {
                mCallbacks.add(callback);
            }
        }
    }
    public void removeCallback(updateConfigCallback callback) {
        synchronized (this) {
            if (callback != null) {
                mCallbacks.remove(callback);
            }
        }
    }
    /**
     * Copies the listeners under the lock and returns the copy, so a callback may add or remove
     * listeners while the notify loop walks the copy.
     */
    private Set<updateConfigCallback> getAllCallback() {
        Set<updateConfigCallback> callbacks = new HashSet<updateConfigCallback>();
        synchronized (this) {
            callbacks.addAll(mCallbacks);
        }
        return callbacks;
    }
    public void  updateConfig() {
        // No bid means loadConfig has not supplied one yet, so nothing is requested.
        if (TextUtils.isEmpty(mBid)) {
            return;
        }
        // Skips the call while an earlier request has not yet reported back; the flag is cleared
        // at the start of both onSuccess and onFailed.
        if (mUpdatingConfig.get()) {
            return;
        }
        mUpdatingConfig.set(true);
        String url = mUrl;
        if (!url.endsWith("/")) {
            url += "/";
        }
        url += mBid + "_" + "android" + "_" + mVersion + ".conf";
        HashMap<String, String> kvMap = new HashMap<String, String>();
        kvMap.putAll(Stats.getCommonUrlParam());
        LiveCloudHttpParam httpParam = new LiveCloudHttpParam();
        httpParam.setParameter(kvMap);
        LCHttpGet httpGet = new LCHttpGet(url, httpParam, new HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                mUpdatingConfig.set(false);
                Logger.v(TAG, "raw "+ result);
                synchronized (mLockObject){
                // An empty response, or one whose decrypted form is empty, leaves the previous
                // config in memory and in storage untouched.
                if (!TextUtils.isEmpty(result)) {
                    String decrypted = decryptAES(result);
                    if (!TextUtils.isEmpty(decrypted)) {
                        mConfigJson = decrypted;
                        // The stored copy goes through URLSafeBase64, and getConfigJson reverses
                        // this when memory is empty.
                        setString(KEY_CONFIG, URLSafeBase64.encodeToString(mConfigJson));
                    }
                }
                }
                // Restarts the timer so that a changed update_interval in the new config takes
                // effect.
                setupUpdateTimer();
                Set<updateConfigCallback> callbacks = getAllCallback();
                if (callbacks != null) {
                    Iterator<updateConfigCallback> iterator = callbacks.iterator();
                    while (iterator.hasNext())
                    {
                        updateConfigCallback callback = iterator.next();
                        if (callback != null) {
                            callback.updateConfigFinish();
                        }
                    }
                }
            }

            @Override
            public void onFailed(int errCode, String errMessage) {
                mUpdatingConfig.set(false);
                // Failure still rebuilds the timer and notifies listeners, so updateConfigFinish
                // means the attempt ended, not that new data arrived.
                setupUpdateTimer();
                Set<updateConfigCallback> callbacks = getAllCallback();
                if (callbacks != null) {
                    Iterator<updateConfigCallback> iterator = callbacks.iterator();
                    while (iterator.hasNext())
                    {
                        updateConfigCallback callback = iterator.next();
                        if (callback != null) {
                            callback.updateConfigFinish();
                        }
                    }
                }
            }

            @Override
            public void onProgressAdd(int add) {

            }
        });
        httpGet.get();
    }
    /**
     * Returns the in-memory config, or on first use reads the stored copy, decodes it as UTF-8 and
     * caches it in mConfigJson. If nothing is stored or decoding fails, mConfigJson is returned as
     * it was.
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
            return  mConfigJson;
        }
    }
    /**
     * Lets a caller read the stored config before loadConfig has run, by creating the preferences
     * helper from the given context.
     */
    public String getConfigJson(Context context) {
        if (preferencesUtils == null) {
            preferencesUtils = new PreferencesUtils(context,SP_NAME);
        }
        return  getConfigJson();
    }
    /**
     * Reads common.update_interval in seconds and schedules updateConfig at that fixed rate, with
     * the first run one period from now. Example: 60 gives 60000 ms; a missing key, a parse error
     * or 0 gives 300000 ms.
     */
    public void initUpdateTimer() {
        long update_interval = 0L;
        String configJson = getConfigJson();
        if (!TextUtils.isEmpty(configJson)) {
            try {
                JSONObject json = new JSONObject(configJson);
                if (json != null) {
                    JSONObject jsonComm = json.optJSONObject("common");
                    if (jsonComm != null) {
                        if (jsonComm.has("update_interval")) {
                            update_interval = jsonComm.getLong("update_interval") * 1000;
                            Logger.v(TAG,"comm json get update_interval " + update_interval);
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (update_interval == 0) {
            update_interval = CONFIG_UPATE_INTERVAL_TIME;
        }
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    updateConfig();
                }
            };
        }
        // Timer throws if the task is already scheduled or cancelled; the exception is dropped
        // here, which is why setupUpdateTimer cancels both before calling this.
        try {
            mTimer.scheduleAtFixedRate(mTimerTask, update_interval, update_interval);
        }catch (Exception e) {

        }
    }

    /**
     * Clears both fields after cancelling, so the next initUpdateTimer builds a new timer and
     * task.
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
    public void setConfigUrl(String configUrl) {
        if (configUrl != null && configUrl.startsWith("http")) {
            mUrl = configUrl;
        }
    }
    @Override
    protected void finalize() throws Throwable {
        unInitUpdateTimer();
        super.finalize();
    }
    private void setString(String key, String value) {
        if (preferencesUtils != null) {
            preferencesUtils.putString(key, value);
        }
    }
    /**
     * With no preferences helper there is no storage, so every key reads as an empty string.
     */
    private String getString(String key) {
        if (preferencesUtils != null) {
            return preferencesUtils.getString(key);
        } else {
            return "";
        }
    }

    /**
     * Passes the response's UTF-8 bytes to Stats.decryptConfig. Null input or any exception gives
     * an empty string, which the caller treats as no new config.
     */
    private static String decryptAES(String value) {
        if (value == null) {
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
     * Rebuilds the timer on the main thread instead of the thread that delivered the result. Does
     * nothing until loadConfig has created the Handler.
     */
    private void setupUpdateTimer() {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    unInitUpdateTimer();
                    initUpdateTimer();
                }
            });
        }
    }
    private AtomicBoolean mUpdatingConfig = new AtomicBoolean(false);
    private static CloudControlManager instance;
}
