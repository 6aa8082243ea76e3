/*
 * Wraps the Yfnet native P2P engine behind the IP2PCore and IP2PServer interfaces. initialize must
 * succeed first: it loads the library, prepares a cache directory and a sibling P2PConfig
 * directory, and calls JInit. Until then the cache and task calls refuse with 1002, or with 0 for
 * getContinuousCacheSizeFromPos. createTask runs JCreateTask and JRunTask on an AsyncTask and
 * records url-to-hash pairs, which the per-url calls resolve later. The engine callback fills a
 * set of finished hashes that getTaskInfo reports. Engine codes pass through getRet before
 * reaching callers, and destroy clears both tables before JClear.
 */
package com.qihoo.videocloud.p2p.core.dravilix;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.qihoo.videocloud.p2p.CancelTaskCallback;
import com.qihoo.videocloud.p2p.CreateTaskCallback;
import com.qihoo.videocloud.p2p.TaskInfo;
import com.qihoo.videocloud.p2p.core.IP2PCore;
import com.qihoo.videocloud.p2p.core.IP2PServer;
import com.qihoo.videocloud.p2p.core.P2PLogger;
import com.qihoo.videocloud.p2p.core.Util;
import com.dravilix.net.IYfCallBack;
import com.dravilix.net.YFTaskInfo;
import com.dravilix.net.Yfnet;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Dravilix P2P engine wrapper. Tasks are keyed by a hash that native JCreateTask returns, so every
 * per-url call first looks the url up in mHashMap and fails with 1001 when no task was created for
 * it.
 */
public class YfP2PCore implements IP2PCore, IP2PServer {
	private static final String TAG = "P2PServer";
	private boolean mInit = false;
	private Context mContext = null;
	private final Yfnet mYfp2p = new Yfnet();
	/**
	 * Maps the original url, and the proxy url when the engine returns one, to the same task hash,
	 * so a call made with either url finds the task.
	 */
	private HashMap<String, String> mHashMap = new HashMap<String, String>();
	/**
	 * Holds the hashes the engine reported as fully cached. getTaskInfo reads it; clearCache,
	 * destroy and cancelTask (only when it has a callback) remove entries.
	 */
	private HashSet<String> mCacheFinshSet = new HashSet<String>();
	public static final String SO_NAME = "yfnet_360";
	public static final String TOKEN = "YOUR_DRAVILIX_TOKEN";
	public static final String SO_VER = "201712261643";

	/**
	 * The value string is stored as it is, so a task reads as finished only if that string equals
	 * the hash JCreateTask returned for it.
	 */
	private IYfCallBack mCallback = new IYfCallBack() {
		@Override
		public void CallBack(int type, String value) {
			P2PLogger.v(TAG, "dravilix IYfCallBack type = " + type + "value = " + value);
			if (0 == type) {	//type 等于 0 表示 缓存完成
				saveFinishCache(value);
			}
		}
	};
	
	/**
	 * Returns 0 at once if already initialized, without rechecking the arguments. Returns 1000 for
	 * an empty cacheDir, and 1003 when a directory cannot be created or cacheDir is not both
	 * readable and writable. mInit is set only when JInit returns 0 or 1, so a failed call can be
	 * retried.
	 */
	@Override
	public synchronized int initialize(Context context, String cacheDir) {
        P2PLogger.v(TAG, "dravilix initialize cacheDir = " + cacheDir);
		if (mInit) {
			return 0;
		}
		if (TextUtils.isEmpty(cacheDir)) {
            P2PLogger.e(TAG, "dravilix cacheDir is empty!");
			return 1000;
		}
		File file = new File(cacheDir);
		if (!file.exists()) {
			file.mkdirs();
			if (!file.exists()) {
				return 1003;
			}
		}
		// The config directory sits next to cacheDir, e.g. /data/x/cache gives /data/x/P2PConfig.
		// If cacheDir has no parent, getParentFile is null, and the File constructor then treats
		// P2PConfig as a relative path on its own.
		File fileParent = file.getParentFile();
		if (!file.canRead() || !file.canWrite()) {
			return 1003;
		}
		File fileConfig = new File(fileParent, "P2PConfig");
		if (!fileConfig.exists()) {
			fileConfig.mkdirs();
			if (!fileConfig.exists()) {
				return 1003;
			}
		}
		
        // The library must be loaded and the app context handed to Yfnet before JInit calls into
        // native code.
        mContext = context.getApplicationContext();
        Util.loadLibrary(mContext, SO_NAME);
        Yfnet.JSetAppContext(mContext);

        int ret = mYfp2p.JInit(fileConfig.getAbsolutePath(), cacheDir, TOKEN, mCallback);
        P2PLogger.v(TAG, "dravilix JInit ret = " + ret);
        if (isYfOk(ret)) {
            P2PLogger.v(TAG, "dravilix initialize ok ");
            mInit = true;
        }
		return getRet(ret);
	}
	
	@Override
    public boolean isInit() {
        return mInit;
    }

	/**
	 * The tables are cleared before JClear, so no lookup resolves a hash from the torn-down
	 * engine. A second call does nothing.
	 */
	@Override
	public synchronized void destroy() {
		if (mInit) {
			clearHashByUrl();
			clearFinishCache();
			int ret = mYfp2p.JClear();
			P2PLogger.v(TAG, "dravilix JClear ret = " + ret);
			mContext = null;
			mInit = false;
		}
	}

	/**
	 * SetSpaceCanUse is reached by reflection, including non-public methods, and invoked with a
	 * null receiver as a static method. Sizes of zero or less return 1000 without calling the
	 * engine, and any reflection or invocation failure returns -1.
	 */
	@Override
	public int setCacheSize(int cacheSize) {
		if (!mInit) {
			return 1002;
		}
		if (cacheSize > 0) {
			try {
				Method SetSpaceCanUse = mYfp2p.getClass().getDeclaredMethod("SetSpaceCanUse", new Class[]{int.class});
				if (null == SetSpaceCanUse) {
	                return -1;
				}
				SetSpaceCanUse.setAccessible(true);
				int ret = (Integer) SetSpaceCanUse.invoke(null, cacheSize);
				P2PLogger.v(TAG, "dravilix SetSpaceCanUse cacheSize = " + cacheSize + " ret = " + ret);
				return getRet(ret);
			} catch (Throwable e) {
				e.printStackTrace();
				return -1;
			}
		}
		return 1000;
	}

	@Override
	public int clearCache() {
		if (!mInit) {
			return 1002;
		}
		// Local finished marks are dropped together with the engine cache, so getTaskInfo stops
		// reporting cacheFinish for the cleaned tasks.
		clearFinishCache();
		int ret = mYfp2p.JCleanCache();
		P2PLogger.v(TAG, "dravilix JCleanCache ret = " + ret);
		return getRet(ret);
	}

    @Override
    public int enableUpload(boolean enablUpload) {
        if (!mInit) {
            return 1002;
        }
        int ret = mYfp2p.JEnableUpload(enablUpload);
        P2PLogger.v(TAG, "dravilix JEnableUpload enablUpload = " + enablUpload + " ret = " + ret);
        return getRet(ret);
    }
	
	/**
	 * Returns at once. The result code and the url to play arrive later through callback, from
	 * onPostExecute on the main thread.
	 */
	@Override
	public void createTask(String url, CreateTaskCallback callback) {
        P2PLogger.v(TAG, "dravilix getPlayUrl origin url = " + url);
		AsyncCreateTask task = new AsyncCreateTask(callback);
		if (null != task) {
			task.execute(url);
		}
	}
	
	/**
	 * Pauses the engine task rather than removing it, and the url stays in mHashMap, so later
	 * per-url calls still resolve the same hash.
	 */
	@Override
	public void cancelTask(String url, CancelTaskCallback callback) {
		if (!mInit) {
			if (null != callback) {
				callback.onCallback(1002, "dravilix");
			}
			return;
		}
		String hash = getHashByUrl(url);
        P2PLogger.v(TAG, "dravilix cancelTask hash = " + hash + " url = " + url);
		if (TextUtils.isEmpty(hash)) {
			if (null != callback) {
				callback.onCallback(1001, "dravilix");
			}
			return;
		}
		int ret = mYfp2p.JPauseTask(hash);
		if (null != callback) {
			removeFinishCache(hash);
			callback.onCallback(getRet(ret), "dravilix");
		}
        P2PLogger.v(TAG, "dravilix JPauseTask ret = " + ret);
	}
	
	@Override
	public int setVideoDuration(String url, int videoDuration) {
		if (!mInit) {
			return 1002;
		}
		String hash = getHashByUrl(url);
        P2PLogger.v(TAG, "dravilix getFileCachedSize hash = " + hash + " url = " + url);
		if (TextUtils.isEmpty(hash)) {
			return 1001;
		}

		int ret = mYfp2p.JSetVideoDuration(hash, videoDuration);
        P2PLogger.v(TAG, "dravilix JSetVideoDuration ret = " + ret);
		return getRet(ret);
	}
	
	/**
	 * taskInfo is written only when JGetTaskInfo succeeds and taskInfo is non-null. Otherwise it
	 * keeps its old values, and only the mapped return code signals the failure.
	 */
	@Override
	public int getTaskInfo(String url, TaskInfo taskInfo) {
		if (!mInit) {
			return 1002;
		}
        String hash = getHashByUrl(url);	//通过 url 取 hash
        if (TextUtils.isEmpty(hash)) {
            return 1001;
        }
        // The engine fills this one-element array in place, using it as an out parameter.
        YFTaskInfo[] yfTaskInfos = new YFTaskInfo[1];
        yfTaskInfos[0] = new YFTaskInfo();
        int ret = mYfp2p.JGetTaskInfo(hash, yfTaskInfos);
        if (isYfOk(ret)) {
            if (null != taskInfo) {
            	//云帆
            	taskInfo.downSpeed = yfTaskInfos[0].downSpeed;
            	taskInfo.p2pDownSpeed = yfTaskInfos[0].p2pDownSpeed;
            	taskInfo.cdnDownSpeed = yfTaskInfos[0].cdnDownSpeed;
            	taskInfo.p2pDownSize = yfTaskInfos[0].p2pDownSize;
            	taskInfo.cdnDownSize = yfTaskInfos[0].cdnDownSize;
            	taskInfo.cachedSize = yfTaskInfos[0].continuousCacheSize;
            	taskInfo.totalSize = yfTaskInfos[0].totalSize;
            	//私有
            	boolean cacheFinish = isCacheFinish(hash);
            	if (taskInfo.cacheFinish != cacheFinish) {
            		taskInfo.cacheFinish = cacheFinish;
            	}
            }
        }

        return getRet(ret);
	}
	
	/**
	 * Returns 0 both when not initialized and when the url has no task, so callers cannot tell
	 * either case from an empty cache.
	 */
	@Override
    public long getContinuousCacheSizeFromPos(String url, long pos) {
        if (!mInit) {
            return 0;
        }
        String hash = getHashByUrl(url);
        if (TextUtils.isEmpty(hash)) {
            return 0;
        }

        long continuousCacheSize = mYfp2p.JGetContinuousCacheSizeFromPos(hash, pos);
        P2PLogger.v(TAG, "dravilix JGetContinuousCacheSizeFromPos ret = " + continuousCacheSize);
        return continuousCacheSize;
    }
	
	@Override
	public String getName() {
	    return "dravilix";
	}
	
	@Override
    public String getVersion() {
	    return SO_VER;
    }

	/**
	 * Dravilix treats both 0 and 1 as success.
	 */
	private static boolean isYfOk(int ret) {
		if (0 == ret || 1 == ret) {
			return true;
		}
		return false;
	}

	/**
	 * Never returns null: a missing or empty entry yields an empty string, which callers test with
	 * TextUtils.isEmpty.
	 */
	private synchronized String getHashByUrl(String url) {
		String hash = mHashMap.get(url);
		if (!TextUtils.isEmpty(hash)) {
			return hash;
		}
		return "";
	}

	private synchronized void saveHashByUrl(String url, String hash) {
		mHashMap.put(url, hash);
	}
	
	private synchronized void clearHashByUrl() {
		mHashMap.clear();
	}
	
	private synchronized boolean isCacheFinish(String hash) {
		return mCacheFinshSet.contains(hash);
	}

	private synchronized void saveFinishCache(String hash) {
		mCacheFinshSet.add(hash);
	}
	
	private synchronized void removeFinishCache(String hash) {
		mCacheFinshSet.remove(hash);
	}
	
	private synchronized void clearFinishCache() {
		mCacheFinshSet.clear();
	}
	
	// 云帆返回码 -> 统一错误码
	private int getRet(int ret) {
		int notifyRet = -1;
		switch (ret) {
		case -21:
		case -20:
		case -19:
			notifyRet = 2009;
			break;
		case -18:
			notifyRet = 2008;
			break;
		case -17:
			notifyRet = 2007;
			break;
		case -14:
			notifyRet = 2006;
			break;
		case -13:
			notifyRet = 2005;
			break;
		case -12:
			notifyRet = 2004;
			break;
		case -10:
			notifyRet = 2003;
			break;
		case -9:
			notifyRet = 2001;
			break;
		case -5:
			notifyRet = 2000;
			break;
		case -1:
			notifyRet = -1;
			break;
		case 0:
		case 1:
			notifyRet = 0;
			break;
		default:
			break;
		}
		return notifyRet;
	}
	
	/**
	 * Creates and starts an engine task off the main thread. rawUrl and p2pUrl are fields so that
	 * onPostExecute and onCancelled can report the url to play. p2pUrl starts as the raw url and
	 * is replaced only by a non-empty proxy url.
	 */
	private class AsyncCreateTask extends AsyncTask<String, Integer, Integer> {
		private CreateTaskCallback callback;
		private String rawUrl;
	    private String p2pUrl;
		public AsyncCreateTask(CreateTaskCallback callback) {
			this.callback = callback;
		}

		@Override
		protected Integer doInBackground(String... params) {
			rawUrl = params[0];
	        p2pUrl = rawUrl;
			int commonRet = -1;
			
			if (!mInit) {
                P2PLogger.i(TAG, "dravilix not init, return");
				return 1002;	
			}
			if (TextUtils.isEmpty(rawUrl)) {
			    P2PLogger.i(TAG, "dravilix url is empty, return");
			    return 1000;
			}
			// One-element arrays act as out parameters that JCreateTask fills with the task hash
			// and the proxy url.
			String[] hashArray = new String[1];
			String[] proxyUrlArray = new String[1];
			int ret = mYfp2p.JCreateTask(rawUrl, hashArray, proxyUrlArray);
			P2PLogger.v(TAG, "dravilix JCreateTask ret = " + ret);
			if (!isYfOk(ret)) {
				commonRet = getRet(ret);
				return commonRet;
			}
			// The mapping is stored before JRunTask, so it remains even if running fails, and
			// cancelTask can still pause the created task.
			saveHashByUrl(rawUrl, hashArray[0]);
			
			ret = mYfp2p.JRunTask(hashArray[0]);
			P2PLogger.v(TAG, "dravilix RunTask ret = " + ret);
			if (!isYfOk(ret)) {
				commonRet = getRet(ret);
				return commonRet;
			}
			
			// At this point ret is 0 or 1, so commonRet is 0.
			commonRet = getRet(ret);
            // 有代理地址时播放代理地址
            if (!TextUtils.isEmpty(proxyUrlArray[0])) {
                p2pUrl = proxyUrlArray[0];
                // the player knows the task by the url it plays
                saveHashByUrl(p2pUrl, hashArray[0]);
            }
			return commonRet;
		}

		/**
		 * A cancelled task still reports 0 together with p2pUrl. That is null if doInBackground
		 * never started; otherwise it is the raw or proxy url reached by then.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (null != callback) {
				callback.onCallback(0, p2pUrl, "dravilix");
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (null != callback) {
				callback.onCallback(result, p2pUrl, "dravilix");
			}
		}
	}
}
