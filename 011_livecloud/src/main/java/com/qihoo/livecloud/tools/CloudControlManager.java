/*
 * Fetches a remote configuration file whose name is built from a bid and version, stores the raw
 * response in shared preferences and keeps a decoded copy in memory. loadConfig must run first,
 * because it sets the context, preferences helper, main-thread handler and callback that every
 * later fetch and timer restart depend on. Each fetch, whether it succeeds or fails, posts a timer
 * restart to the main thread. The new period comes from the config's "common.update_interval" in
 * seconds, or 300000 ms otherwise, and the timer calls updateConfig again, so fetching repeats.
 * The in-memory config is read and written only under mLockObject.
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

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CloudControlManager {

	public interface updateConfigCallback {
		public void updateConfigFinish();
	}

	static final String TAG = "NewCloudControl";
	private Context sContext;
	private volatile SharedPreferences sDatabase;
	private String mBid;
	private String mVersion;
	private String mUrl =  "http://config.example";
	private String mConfigJson;
	private updateConfigCallback mCallback;

	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	private Handler mHandler;
	
	private Object mLockObject = new Object();
	private static CloudControlManager instance;
	
	private PreferencesUtils preferencesUtils;
	
	/**
	 * Lazily creates the single shared instance; synchronized so that concurrent first calls get
	 * the same object.
	 */
	public synchronized static CloudControlManager getInstance() {
		if (instance == null) {
			instance = new CloudControlManager();
		}
		return instance;
	}

	public void loadConfig(Context context, String configUrl, String bid, String ver, updateConfigCallback callback) {
		sContext = context;
		mBid = bid;
		mVersion = ver;
		mCallback = callback;
		preferencesUtils = new PreferencesUtils(sContext, SP_NAME);

		// A null URL or one not starting with "http" keeps the previous or default mUrl.
		if (configUrl != null && configUrl.startsWith("http")) {
			mUrl = configUrl;
		}
		// The handler is created once and reused on later loads; without it setupUpdateTimer does
		// nothing and no periodic refresh is scheduled.
		if (mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper());
		}
		updateConfig();
	}

	public void updateConfig() {
		final String[] urls = new String[1];
		urls[0] = mUrl;
		
		if (!urls[0].endsWith("/")) {
				urls[0] += "/";
		}
		urls[0] += mBid + "_android_" + mVersion + ".conf";

		HashMap<String, String> kvMap = new HashMap<String, String>();
		
		LiveCloudHttpParam httpParam = new LiveCloudHttpParam();
		httpParam.setParameter(kvMap);
		
		LCHttpGet httpGet = new LCHttpGet(urls[0], httpParam, new HttpCallBack() {

			@Override
			public void onSuccess(String result) {
				Logger.v(TAG, "raw " + result);
				
				synchronized(mLockObject) {
					// An empty response leaves both the stored string and the in-memory copy
					// unchanged, so the last good config survives.
					if (!TextUtils.isEmpty(result)) {
						// The raw response is persisted before decoding, so getConfigJson can
						// rebuild the config from storage after a restart.
						setString(KEY_CONFIG, result);
						mConfigJson = decryptAES(result);
					}
				}
				// The timer is restarted on success and failure alike, so a failed fetch is
				// retried after the next interval.
				setupUpdateTimer();
				if (mCallback != null) {
					mCallback.updateConfigFinish();
				}
			}
			
			@Override
			public void onFailed(int errCode, String errMessage) {
				setupUpdateTimer();
				if (mCallback != null) {
					mCallback.updateConfigFinish();
				}	
			}
			
			@Override
			public void onProgressAdd(int add) {
				
			}
		});
		
		httpGet.get();
	}

	/**
	 * Returns the cached decoded config; when it is empty, decodes the stored raw string instead,
	 * and returns "" if nothing is stored or decoding fails, retrying on the next call.
	 */
	public String getConfigJson() {
		String configJson;
		synchronized(mLockObject) {
			if (TextUtils.isEmpty(mConfigJson)) {
				mConfigJson = decryptAES(getString(KEY_CONFIG));
			}
			configJson = mConfigJson;
		}
		return configJson;
	}
	
	public void initUpdateTimer(){
		long update_interval = 0;
		
		String config_json = getConfigJson();
		if (!TextUtils.isEmpty(config_json)) {
			try {
				JSONObject json = new JSONObject(config_json);
				if (json != null) {
					
					JSONObject json_comm = json.optJSONObject("common");
					if (json_comm != null && json_comm.has("update_interval")) {
						// The value is in seconds; for example 60 becomes 60000 ms.
						update_interval = json_comm.getLong("update_interval") * 1000;
						Logger.v(TAG, "comm json get update_interval " + update_interval);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// A missing or unparsable interval, or one of 0, falls back to 300000 ms.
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
		
		// The first run comes one full interval from now; any scheduling exception is swallowed.
		try {
			mTimer.scheduleAtFixedRate(mTimerTask, update_interval, update_interval);
		} catch (Exception e) {
		}
	}

	/**
	 * Cancels and clears both the task and the timer, so the next initUpdateTimer builds fresh
	 * ones; a cancelled Timer or TimerTask cannot be scheduled again.
	 */
	public void unInitUpdateTimer(){
		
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
	 * Only changes the URL used by later fetches; it does not start one.
	 */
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
	private static final int SP_MODE = Context.MODE_PRIVATE;
	private static final String SP_NAME = "sp.livecloud.database";
	private static final String KEY_CONFIG = "key.config";
	private static final int CONFIG_UPATE_INTERVAL_TIME = 300000;//5 min
	
	/**
	 * Before loadConfig sets preferencesUtils, writes are dropped.
	 */
	private void setString(String key, String value) {
		if (preferencesUtils != null) {
			preferencesUtils.putString(key, value);
		}
	}
	/**
	 * Before loadConfig, reads return "", which decryptAES then turns into "".
	 */
	private String getString(String key) {

		if (preferencesUtils != null) {
			return  preferencesUtils.getString(key);
		}
		return "";
	}
	/**
	 * Null input and any decoding error both give "", so callers see "" as "no config".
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
			return "";
		}
	}
	/**
	 * Posting to the main looper makes every cancel-and-recreate run on that one thread, so two
	 * fetch callbacks cannot interleave their timer restarts.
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
	
}
