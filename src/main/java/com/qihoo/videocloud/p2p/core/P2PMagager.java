/*
 * Holds the process-wide P2P state behind the static facade: the settings copied in initialize,
 * the parsed cloud config, the chosen core, and the parameters waiting to be pushed to it.
 * initialize parses the config, makes one random P2P decision, starts tracking the network type
 * and tries to build a core. createTask then decides per call whether to use P2P, creates and
 * initialises the core if needed, pushes changed cache and upload settings, and hands over the
 * url. Of the instance methods, only initialize, destroy and isInit lock the instance.
 */
package com.qihoo.videocloud.p2p.core;

import android.content.Context;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.qihoo.livecloud.network.NetworkStateMonitor;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.Version;
import com.qihoo.videocloud.p2p.CancelTaskCallback;
import com.qihoo.videocloud.p2p.CreateTaskCallback;
import com.qihoo.videocloud.p2p.TaskInfo;
import com.qihoo.videocloud.p2p.config.CloudControlP2P;
import com.qihoo.videocloud.p2p.core.dravilix.YfP2PCore;
import com.qihoo.videocloud.p2p.core.dravilix.YfP2PPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class P2PMagager implements IP2PServer {

    private final static String TAG = "P2PServer";

    /**
     * Returned by getVersion, and by getNativeVersion while no core exists.
     */
    private static final String VERSION = "0.0.0.0";
    /**
     * Caps how many colon-separated weights createP2PCore reads; with a value of 1, only the first
     * weight matters.
     */
    private static final  int P2P_MOUDLE_COUNT = 1;
    private static P2PMagager sInst = null;
    private String mCacheDir;
    private String mCId;
    private String mUId;
    private Context mContext;
    private IP2PCore mCurrentP2P;
    /**
     * Holds -1 until initialize makes the random draw, then 1 to use P2P or 0 not to. It is never
     * reset, so the draw holds for the life of the process.
     */
    private int mRandomUseP2P = -1;

    NetworkStateMonitor.NetworkChangeListener mNetworkChangeListener;
    private String mNetworkType;


    /**
     * The instance is created lazily and never cleared, so destroy leaves the same instance in
     * place.
     */
    public static synchronized P2PMagager getInstance() {
        if (null == sInst) {
            sInst = new P2PMagager();
        }
        return sInst;
    }

    private Map<String, Object> mParams = new HashMap<>();

    public synchronized int initialize(final Context context, String cacheDir, String cid, String uid, Map<String, Object> params) {

        P2PLogger.v(TAG,"initialize cacheDir = " + cacheDir);

        int ret = ERROR_UNKNOW;

        // This runs before the already-initialised check, so it happens on every call.
        Version.check("2.0.2.0");

        // isInit means a core exists. If no core was built on the first call, the next initialize
        // repeats every step below, including parsing the config and registering a new listener.
        // The first random draw is kept.
        if (isInit()) {
            return ERROR_OK;
        }

        if (TextUtils.isEmpty(cacheDir)) {
            P2PLogger.i(TAG, "cacheDir is empty!");
            return ERROR_COMMON_INVLID_PARAM;
        }

        // With a null context, mContext keeps any earlier value. If mContext is still null, no
        // network listener is registered.
        if (context != null) {
            mContext = context.getApplicationContext();
        }

        mCacheDir = cacheDir;

        // 允许空值
        if (!TextUtils.isEmpty(cid)) {
            mCId = cid;
        } else {
            mCId = "";
        }

        if (!TextUtils.isEmpty(uid)) {
            mUId = uid;
        } else {
            mUId = "";
        }

        if (params != null) {
            // Entries are merged into the existing map, so keys from earlier calls survive.
            mParams.putAll(params);
        }

        // The config is read only here, so later createTask calls use this parsed copy rather than
        // re-reading it.
        String config = CloudControlManager.getInstance().getConfigJson();
        mCloudControlP2p = CloudControlP2P.fromJsonStr(config);

        intRandomUseP2P();

        // The listener only caches the latest network type string for getNetworkType.
        mNetworkChangeListener = new NetworkStateMonitor.NetworkChangeListener() {

            @Override
            public void onNetworkChange(NetworkInfo currentNetworkInfo, String currentNetworkType) {
                P2PLogger.d(TAG, "P2PMagager onNetworkChange type= " + currentNetworkType);
                mNetworkType = currentNetworkType;
            }
        };

        if (mContext != null) {
            NetworkStateMonitor.getInstance().registerNetworkChangeListener(mContext, mNetworkChangeListener);
        }

        // createP2PCore returns null both when no operator is scheduled and when the plugin is
        // still downloading. Both cases make initialize return ERROR_EXCEPTION.
        mCurrentP2P = createP2PCore();

        if(mCurrentP2P == null){
            ret = ERROR_EXCEPTION;
        } else {
            ret = ERROR_OK;
        }

        return ret;
    }

    /**
     * Destroys the core and unregisters the listener, but mCurrentP2P stays set. isInit therefore
     * remains true, and a later initialize returns ERROR_OK without rebuilding. The next
     * createTask re-initialises the core if the core's own isInit reports false.
     */
    public synchronized void destroy() {
        if (mCurrentP2P != null) {
            mCurrentP2P.destroy();
        }

        if (mContext != null && mNetworkChangeListener != null) {
            NetworkStateMonitor.getInstance().unRegisterNetworkChangeListener(mContext, mNetworkChangeListener);
        }
    }

    public synchronized boolean isInit() {
        return mCurrentP2P != null;
    }

    /**
     * Starts true, so the first createTask on the P2P path pushes the defaults (cache size 50,
     * upload off) even if no setter was called.
     */
    private boolean mParamChanged = true;
    private int mCacheSize = 50;
    public int setCacheSize(final int cacheSize) {
        if (cacheSize <= 0) {
            return ERROR_COMMON_INVLID_PARAM;
        }
        // Setting the same value again leaves the dirty flag alone, so unchanged settings are not
        // sent again.
        if (mCacheSize != cacheSize) {
            mCacheSize = cacheSize;
            mParamChanged = true;
        }

        return ERROR_OK;
    }

    public int clearCache() {
        // Builds the core on demand. If initialize never ran, mCloudControlP2p is null, so no core
        // is created and ERROR_COMMON_NO_INIT is returned.
        if (mCurrentP2P == null)
        {
            mCurrentP2P = createP2PCore();
        }

        if (mCurrentP2P != null) {
            if (!mCurrentP2P.isInit()) {
                mCurrentP2P.initialize(mContext, mCacheDir);
            }

            return mCurrentP2P.clearCache();
        }
        return ERROR_COMMON_NO_INIT;
    }

    private boolean mEnableUpload = false;
    public int enableUpload(final boolean enable) {
        if (mEnableUpload != enable) {
            mEnableUpload = enable;
            mParamChanged = true;
        }

        return ERROR_OK;
    }

    public void createTask(final String url, final boolean forceP2P, final CreateTaskCallback callback) {
        P2PLogger.v(TAG,"P2PMagager createTask origin url = " + url + " forceP2P  = " + forceP2P );
        // An empty url is answered at once with ERROR_COMMON_INVLID_PARAM and the original url.
        if (TextUtils.isEmpty(url)) {
            P2PLogger.i(TAG, "P2PMagager url is empty, return");
            if (callback != null) {
                callback.onCallback(ERROR_COMMON_INVLID_PARAM, url, TAG_COMMON);
            }
            return;
        }

        // A random draw of 1 in initialize sends every task to P2P, whatever forceP2P says.
        try {
            // 是否使用P2P，ABTEST结果
            boolean useP2P = mRandomUseP2P == 1 ? true : false;

            // 未命中随机结果时，按云控和forceP2P判断
            if(!useP2P)
            {
                // If initialize never ran, mCloudControlP2p is null here, so this call throws. The
                // catch below then reports ERROR_EXCEPTION.
                useP2P = isCanUseP2P(forceP2P);
            }

            if (useP2P) {
                if(mCurrentP2P == null)
                {
                    // A core that was not ready at initialize, for example while the plugin
                    // downloads, is tried again on each task that reaches here.
                    mCurrentP2P = createP2PCore();
                }

                if (mCurrentP2P != null) {
                    // session start
                    String session = MD5.encryptMD5(String.valueOf(System.currentTimeMillis())+ String.valueOf(new Random().nextInt()));
                    // The session id is the MD5 of the current time joined with a random int, so
                    // two tasks started in the same millisecond still get different ids with high
                    // probability.
                    Util.sessionStart(session, mCId, mUId, mCurrentP2P.getName());

                    // The core is initialised lazily with the stored context and cache dir. This
                    // covers a core created outside initialize, and a core that was destroyed.
                    if (!mCurrentP2P.isInit()) {
                        mCurrentP2P.initialize(mContext, mCacheDir);
                    }

                    // Both settings are pushed together whenever either one changed, and then the
                    // flag is cleared.
                    if (mParamChanged) {
                        mCurrentP2P.setCacheSize(mCacheSize);
                        mCurrentP2P.enableUpload(mEnableUpload);
                        P2PLogger.v(TAG,"P2PMagager p2pCore set param mCacheSize = " + mCacheSize
                                + " mEnableUpload = " + mEnableUpload);

                        mParamChanged = false;
                    }

                    // sessionStop runs right after the core's createTask call returns.
                    mCurrentP2P.createTask(url, callback);
                    Util.sessionStop(session);
                } else {
                    if (callback != null) {
                        // A core that still cannot be created is reported as ERROR_UNKNOW.
                        callback.onCallback(ERROR_UNKNOW, url, TAG_COMMON);
                    }
                }
            } else {
                if (callback != null) {
                    // The callback gets ERROR_OK with TAG_COMMON and the unchanged url, and no
                    // core is created or used.
                    callback.onCallback(ERROR_OK, url, TAG_COMMON);
                }
            }
        } catch (Throwable e) {
            if (callback != null) {
                // Any Throwable raised above is reported to the callback as ERROR_EXCEPTION.
                callback.onCallback(ERROR_EXCEPTION, url, TAG_COMMON);
            }
        }
    }

    public void cancelTask(final String url, final CancelTaskCallback callback) {
        if (mCurrentP2P != null) {
            mCurrentP2P.cancelTask(url, callback);
        }
        else if(callback != null)
        {
            callback.onCallback(ERROR_COMMON_NO_INIT, TAG_COMMON);
        }
    }

    public int setVideoDuration(final String url, final int duration) {
        if (mCurrentP2P != null) {
            int ret = mCurrentP2P.setVideoDuration(url, duration);

            return ret;
        }
        return ERROR_COMMON_NO_INIT;
    }

    public int getTaskInfo(final String url, final TaskInfo taskInfo)
    {
        if (mCurrentP2P != null) {
            int ret = mCurrentP2P.getTaskInfo(url, taskInfo);

            return ret;
        }
        return ERROR_COMMON_NO_INIT;
    }

    public long getContinuousCacheSizeFromPos(final String url, final long pos)
    {
        if (mCurrentP2P != null) {
            long ret = mCurrentP2P.getContinuousCacheSizeFromPos(url, pos);

            return ret;
        }
        return 0;
    }

    /////////////////////////////////////////////////////
    private void intRandomUseP2P()
    {
        // The draw is made only once, so later initialize calls keep the first result.
        if(mRandomUseP2P != -1)
            return;

        if(mCloudControlP2p == null)
            return;

        // rand ranges from 0 to 99.
        int rand = (int) (Math.random() * 100);

        // use_p2p 0 turns P2P off, whatever p2p_rate says.
        if(mCloudControlP2p.use_p2p == 0)
        {
            P2PLogger.i(TAG, "P2PMagager CloudControlP2p use_p2p == 0, return");
            mRandomUseP2P = 0;
        }
        else if(rand > mCloudControlP2p.p2p_rate)
        {
            // A rand equal to p2p_rate still selects P2P. With p2p_rate 30, draws 0 to 30 give 1,
            // so 31 of 100 draws use P2P. A rate of 0 still selects on a draw of 0, and a rate of
            // 99 or more always selects.
            mRandomUseP2P = 0;
            P2PLogger.i(TAG, "P2PMagager rand > CloudControlP2p p2p_rate, return " + "rand = " + rand);
        }
        else
        {
            mRandomUseP2P = 1;
        }
    }

    /**
     * This is the fallback when the random draw said no: P2P is used only if the cloud config
     * allows it and the caller forced it.
     */
    private boolean isCanUseP2P(boolean forceP2P)
    {
        // 判断是否允许使用P2P
        if(mCloudControlP2p.use_p2p == 0)
        {
            return false;
        }

        return forceP2P;
    }

    private CloudControlP2P mCloudControlP2p = null;

    private IP2PCore createP2PCore()
    {
        if(mCloudControlP2p == null)
            return null;

        // rand ranges from 0 to 99 and picks an operator by cumulative weight.
        int rand = (int) (Math.random() * 100);

        int scheeduleIndex = -1;
        String p2p_operators = mCloudControlP2p.p2p_operators;

        if(!TextUtils.isEmpty(p2p_operators))
        {
            String[] array = p2p_operators.split(":");

            int count = Math.min(array.length, P2P_MOUDLE_COUNT);

            int allValue = 0;
            for(int i = 0; i < count; i++)
            {
                // A weight that is not an integer makes Integer.valueOf throw
                // NumberFormatException, which reaches the caller of createP2PCore.
                int weight = Integer.valueOf(array[i].trim());
                allValue += weight;
            }

            int baseValue = 0;
            if(allValue > 0)
            {
                for(int i = 0; i < count; i++)
                {
                    int weight = Integer.valueOf(array[i].trim());
                    baseValue += weight;
                    // This is the cumulative share in percent. With the default "1:1:1" and count
                    // 1, allValue is 1 and precent is 100, so any rand picks index 0. If the first
                    // weight is 0, allValue is 0, no index is chosen and no core is created.
                    int precent = baseValue * 100 / allValue;
                    if(rand < precent )
                    {
                        scheeduleIndex = i;
                        break;
                    }
                }
            }
        }

        IP2PCore pCore = null;
        // 使用云帆P2P
        if(scheeduleIndex == 0)
        {
            // Index 0 is the only operator that gets a core; any other index leaves pCore null.
            YfP2PPlugin p2pPlugin = YfP2PPlugin.getInstance();
            p2pPlugin.setDefaultPluginInstalled(false); // 动态下载
            // 未安装时先下载安装插件
            if (!p2pPlugin.isPluginInstalled())
            {
                // The install is started and null is returned for now; the core is built on a
                // later call from clearCache or createTask.
                p2pPlugin.checkInstallOrUpdatePlugin(mContext, null, null);
                P2PLogger.i(TAG, "P2PMagager YfP2PPlugin begin download");
            }
            else
            {
                // Only a return of 0 counts as loaded. A failure in construction is logged and
                // also leaves pCore null.
                int ret = p2pPlugin.loadPlugin();
                if(ret == 0)
                {
                    try
                    {
                        pCore = new YfP2PCore();
                    }
                    catch (Throwable e){
                        e.printStackTrace();
                        P2PLogger.i(TAG, "P2PMagager new YfP2PCore faild");
                    }
                }
                else
                {
                    P2PLogger.i(TAG, "P2PMagager YfP2PPlugin loadPlugin faild");
                }
            }
        }

        return pCore;
    }

    public String getVersion() {
        return VERSION;
    }

    public String getNativeVersion() {
        if (mCurrentP2P != null)
        {
            return mCurrentP2P.getVersion();
        }

        return VERSION;
    }

    public String getNetworkType() {
        return mNetworkType;
    }
}
