/*
 * Tracks whether the host app has passed an app-id authentication check and reports that status to
 * callers. A caller sets the context, then authInvokeCheck reads cloud-control settings and, when
 * authentication is enabled, starts a one-thread timer; apiAuth must follow, or the timer marks
 * the status as not invoked. apiAuth posts the app id and signing headers to the server chosen by
 * the debug flag, turns the reply into success or failure on the main thread, and records each
 * outcome in a stats session. The status is shared by the timer thread, the network callback and
 * getAuthStatus, which lock on the instance to read and write it.
 */
package com.qihoo.livecloud.authentication;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

public class QHVCAppAuth {

	/**
	 * Holder idiom: the instance is built when getInstance first touches this class, and class
	 * loading makes that creation happen once.
	 */
	private static class QHVCAppAuthHolder {
		private final static QHVCAppAuth instance = new QHVCAppAuth();
	}

	public static QHVCAppAuth getInstance() {
		return QHVCAppAuthHolder.instance;
	}

	private static final String TAG = QHVCAppAuth.class.getSimpleName();

	/**
	 * Static, so setDebug switches the server used by every later request.
	 */
	private static boolean DEBUG = false;

	private Context mContext;

	/**
	 * Bound to the main looper so every result callback below runs on the UI thread, whichever
	 * thread the HTTP layer answers on.
	 */
	private Handler sHandler = new Handler(Looper.getMainLooper());

	private final String QHVCITL_RELEASE_ENV_ROOM_SERVER_URL = "https://auth.vcloud.example";
	private final String QHVCITL_DEV_ENV_ROOM_SERVER_URL = "http://203.0.113.10:8187";
	private final String AUTH_PATH = "/ApiAuth/getAppidInfo";

	private ScheduledExecutorService mExecutorService = null;
	private final String AUTH_VERSION = "1.0";
	/**
	 * Starts as AUTH_OK, so until the timer fires or the server rejects, getAuthStatus reports
	 * success.
	 */
	private int mAuthStatus = QHVCAppAuth.StatusCode.AUTH_OK;
	// set once apiAuth() has been called
	private AtomicBoolean invokedAuthAPI = new AtomicBoolean(false);

	/**
	 * Zero turns authentication off; only authInvokeCheck sets it, so apiAuth sends nothing unless
	 * authInvokeCheck ran first and read a nonzero cloud value.
	 */
	private int enableAuthenticate = 0;

	public interface StatusCode {
		int AUTH_FAILED = -11001;
		int AUTH_OK = 1;
		int AUTH_NOT_INVOKED = -11002;
	}

	public interface ResultCallback<T> {
		void onSuccess(T data);

		void onFailed(int errorcode, String reason);
	}

	/**
	 * A package that passes the local check gets AUTH_OK whatever the stored status; with no
	 * context the package name is null and that null goes to the check.
	 */
	public synchronized int getAuthStatus() {
		String packageName = getPackageName();
		final boolean isWhiteList = Stats.localAuchCheck(packageName);
		Logger.i(TAG, TAG + ", authInvokeCheck, " + " isWhiteList:  " + isWhiteList + ", packageName: " + packageName);
		if (isWhiteList) {
			return StatusCode.AUTH_OK;
		} else {
			return mAuthStatus;
		}
	}

	private synchronized void setAuthStatus(int mAuthStatus) {
		this.mAuthStatus = mAuthStatus;
	}

	public void setContext(Context context) {
		this.mContext = context;
	}

	public void authInvokeCheck() {

		// Default of 120 seconds, used only when no cloud-control config could be parsed.
		int authenticateDelay = 2 * 60;

		CloudControlTrans cloudControlTrans = CloudControlTrans.fromJsonString(
				CloudControlManager.getInstance().getConfigJson());
		if (cloudControlTrans != null) {
			enableAuthenticate = cloudControlTrans.enable_authenticate;
			authenticateDelay = cloudControlTrans.authenticate_delay;
		}

		Logger.i(TAG, TAG + ", authInvokeCheck, enableAuthenticate: " + enableAuthenticate
				+ " authenticateDelay: " + authenticateDelay);

		if (enableAuthenticate == 0) {
			return;
		}

		// Only the first call with authentication enabled creates the timer; later calls reuse it
		// until releaseExecutorService clears the field.
		if (mExecutorService == null) {
			mExecutorService = Executors.newScheduledThreadPool(1);
			// after the delay, mark the status as not invoked if apiAuth() was never called
			mExecutorService.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					if (!invokedAuthAPI.get()) {
						setAuthStatus(StatusCode.AUTH_NOT_INVOKED);
					}
					// Although scheduled at a fixed rate, the task shuts its own executor down
					// after the first run, so in effect it fires once, authenticateDelay seconds
					// after authInvokeCheck.
					releaseExecutorService();
				}
			}, authenticateDelay, authenticateDelay, TimeUnit.SECONDS);
		}

	}

	private synchronized void releaseExecutorService() {
		// Shutdown and the wait run on a fresh thread because this is called from the executor's
		// own task; waiting for termination inside that task would block on itself.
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
					mExecutorService = null;
				}
			}
		}.start();
	}

	public void setDebug(boolean debug) {
		DEBUG = debug;
	}

	private void auhtDot(String appid, String authorization, long authTime, int randomNum,
	                     int errno, String errmsg) {
		// Hash of the current time plus a random int, so each report opens its own stats session.
		final String sessionId = MD5.encryptMD5(String.valueOf(System.currentTimeMillis()) + String.valueOf(new Random().nextInt()));
		Map<String, String> tempMap = new HashMap<String, String>();
		tempMap.put("appid", appid);
		tempMap.put("token", authorization);
		tempMap.put("time", authTime + "");
		tempMap.put("random", randomNum + "");
		tempMap.put("errmsg", errmsg);

		QHVCSdkConfig qhvcSdkConfig = QHVCSdk.getInstance().getConfig();

		String userId = "";
		if (qhvcSdkConfig != null) {
			userId = qhvcSdkConfig.getUserId();
		}

		String channelId = "QHVC_auth";

		String currentNetType = "unknow";
		if (mContext != null) {
			currentNetType = NetUtil.getNetworkTypeName(mContext);
		}

		// The fields are joined without separators before encoding, e.g. appid "a", token "t",
		// time 5, random 7 give "at57".
		final String raw = appid + authorization + authTime + randomNum;
		final String rId = UrlSafeEncode.encode(raw);

		// Opened, given one common stat, then stopped and destroyed, so no session stays open
		// after the call.
		Stats.sessionStart(sessionId, userId, channelId, currentNetType, rId, null);

		Stats.notifyCommonStat(sessionId, "aksk_auth", 413, errno, tempMap);
		Stats.sessionStop(sessionId);
		Stats.sessionDestroy(sessionId);
	}

	public void apiAuth(final String appid, final String authorization,
	                    final long authTime, final int randomNum, final ResultCallback<String> callback) {

		Logger.i(TAG, TAG + ", apiAuth, appId: " + appid
				+ " authTime: " + authTime + " randomNum: " + randomNum);

		if (enableAuthenticate == 0) {
			return;
		}

		// Set before the request goes out, so the timer will not mark the status as not invoked
		// even if this request later fails.
		invokedAuthAPI.set(true);

		String requestUrl = getServerRoomServerUrl() + AUTH_PATH;

		commonHttpPost(requestUrl, appid, authorization, authTime, randomNum, new HttpCallBack() {
			@Override
			public void onSuccess(String result) {
				Logger.i(TAG, "apiAuth(), onSuccess, result: " + result);
				if (callback != null) {
					callback.onSuccess(result);
				}

				// Reported after the caller's callback, with errno 0 for success.
				auhtDot(appid, authorization, authTime, randomNum, 0, "non");

			}

			@Override
			public void onFailed(int errorcode, String reason) {
				Logger.i(TAG, "apiAuth(), onFailed, errCode: " + errorcode + " errMessage: " + reason);
				if (callback != null) {
					callback.onFailed(errorcode, reason);
				}

				auhtDot(appid, authorization, authTime, randomNum, errorcode, reason);
			}

			@Override
			public void onProgressAdd(int add) {

			}

		});
	}

	private String getServerRoomServerUrl() {
		final String serverUrl = DEBUG ? QHVCITL_DEV_ENV_ROOM_SERVER_URL : QHVCITL_RELEASE_ENV_ROOM_SERVER_URL;
		return serverUrl;
	}

	private synchronized String getPackageName() {
		try {
			if (mContext == null) {
				return null;
			}

			PackageManager manager = mContext.getPackageManager();
			// Looks up the info of the context's own package; any failure is printed and yields
			// null.
			PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
			return info.packageName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private void commonHttpPost(String url, String appid, String authorization, long authTime, int randomNum,
	                            final HttpCallBack callback) {
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("appid", appid);

		HashMap<String, String> requestparams = new HashMap<String, String>();
		// The signing values travel as request headers, while only the app id goes in the POST
		// body.
		requestparams.put("Auth-Time", authTime + "");
		requestparams.put("Auth-Ver", AUTH_VERSION);
		requestparams.put("Authorization", authorization);
		requestparams.put("Rand-Num", randomNum + "");

		LiveCloudHttpParam params = new LiveCloudHttpParam();
		params.setPostParameter(postParams);
		params.setRequestProperty(requestparams);

		LCHttpPost liveCloudHttpPost = new LCHttpPost(url, params, new HttpCallBack() {

			@Override
			public void onSuccess(final String result) {
				// With no callback the reply is dropped entirely, so a server error then leaves
				// the status and timer untouched.
				if (callback == null) {
					return;
				}

				int errno = 0;
				String errmsg = null;
				try {
					JSONObject json = new JSONObject(result);
					// A body that is not JSON or lacks errno keeps errno at 0 and counts as
					// success; {"errno":5} goes to the failure branch.
					errno = json.optInt("errno", 0);
					errmsg = json.optString("errmsg");
				} catch (Throwable th) {
					th.printStackTrace();
				}

				if (errno == 0) {
					sHandler.post(new Runnable() {

						@Override
						public void run() {
							callback.onSuccess(result);
						}
					});
				} else {

					final int finalErrno = errno;
					final String finalErrmsg = errmsg;

					// Only a server-side errno marks the status failed and stops the timer;
					// transport failures in onFailed below leave both as they were.
					setAuthStatus(StatusCode.AUTH_FAILED);
					releaseExecutorService();

					sHandler.post(new Runnable() {

						@Override
						public void run() {
							callback.onFailed(finalErrno, finalErrmsg);
						}
					});
				}
			}

			@Override
			public void onFailed(int errno, String errmsg) {
				try {
					// The error text may be a JSON body from the server; its errno and errmsg
					// replace the transport values when present, otherwise the originals pass
					// through.
					JSONObject json = new JSONObject(errmsg);
					if (json.has("errno")) {
						errno = json.optInt("errno");
					}
					if (json.has("errmsg")) {
						errmsg = json.optString("errmsg");
					}
				} catch (Throwable th) {
					// not a JSON body, keep the original error
				}

				final int finalErrno = errno;
				final String finalErrmsg = errmsg;

				sHandler.post(new Runnable() {

					@Override
					public void run() {
						if (callback != null) {
							callback.onFailed(finalErrno, finalErrmsg);
						}
					}
				});
			}

			@Override
			public void onProgressAdd(final int add) {
				sHandler.post(new Runnable() {

					@Override
					public void run() {
						if (callback != null) {
							callback.onProgressAdd(add);
						}
					}
				});
			}

		});
		// Sends the request; every outcome comes back through the wrapper callback above.
		liveCloudHttpPost.post();
	}
}
