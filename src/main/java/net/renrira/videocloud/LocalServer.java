/*
 * Java front end to a native local proxy and cache library, reached through static native methods.
 * initialize() must succeed first: it loads the library, passes the cache directory and parameters
 * to native code, and starts network monitoring. Until then, almost every public call returns a
 * neutral value (false, -1 or the original URL) or does nothing. All state is static and shared. A
 * network listener and checkCurrentNetwork() switch native pre-download on or off from the current
 * network type and a user flag. Persistence progress comes from native code through a proxy that
 * reposts each callback onto the main thread.
 */
package net.renrira.videocloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.renrira.videocloud.localserver.SslHelper;

/**
 *LocalServer管理类
 *提供本地代理、预缓存及缓存持久化的接口
 *回调通过内部类CachePersistenceCallbackProxy转发到主线程
 *
 */

public class LocalServer {

    /*
        LocalServer日志开关
        由于是JNI层调用输出日志的方法，该开关只能尽可能减少日志输出的个数
     */
    private static final String TAG = "LocalServer";

    /**
     * Native log levels from silent to most verbose; setLogLevel accepts only values from LOG_NONE
     * to LOG_DEBUG.
     */
    public final static int LOG_NONE  = 0;
    public final static int LOG_FATAL = 1;
    public final static int LOG_WARN  = 2;
    public final static int LOG_INFO  = 3;
    public final static int LOG_DEBUG = 4;

    /**
     * Set only by a fully successful initialize() and cleared by destroy(); nearly every public
     * method checks it first.
     */
    private static boolean sInit = false;
    /**
     * Application context kept from initialize(); used to read the network type and to unregister
     * the receiver.
     */
    private static Context sContext = null;
    /**
     * Set when a __DEBUG__ marker exists in the cache directory. It makes getPlayUrl return the
     * original URL and doPrecache report success without doing any work.
     */
    private static boolean sTestClose = false;
    /**
     * Kept in Java as well, so the network code can skip its Log.d calls when native logging is
     * off.
     */
    private static int sLogLevel = LOG_NONE;

    /**
     * Current main-thread proxy handed to native code, or null when no persistence callback is
     * set.
     */
    private static CachePersistenceCallbackProxy sCachePersistenceCallback;

    /**
     * User choice applied by checkCurrentNetwork() on any non-WiFi network; WiFi always enables
     * pre-download.
     */
    private static boolean sEnablePrecacheInMobileNetwork = false;
    /**
     * Mirrors the last value sent to EnableNetwork, so enableCache() can skip repeated calls; it
     * starts as enabled.
     */
    private static boolean sEnableCahce = true;

    /*
        LocalServer相关参数，用于初始化使用
     */
    public final static String PARAM_CACHE_SIZE = "param_cache_size";//设置缓存大小
    /**
     * Private because initialize() always fills it in with the SSL plugin directory, replacing any
     * value the caller supplied.
     */
    private final static String PARAM_SSL_PATH = "param_ssl_path";//https证书路径

    public final static int E_NOT_VIDEO = -1;//不是目标视频
    public final static int E_FILE_IO_FAILED = -2;//目标视频本地缓存错误
    public final static int E_FILE_INVALID = -3;//目标视频本地缓存文件错误，可尝试重缓存
    public final static int E_ACCESS_DENIED = -4;//无权限访问该路径
    public final static int E_NO_SPACE = -5;//无剩余存储空间

    static {
        // Loads the library without a context as soon as the class loads, so the native methods
        // resolve; initialize() tries again through the context-based loader.
        loadLibrary(null);
    }

    /*
        加载localserver库：有context时优先通过SDKUtils加载，失败则直接System.loadLibrary
     */
    private static void loadLibrary(Context context) {
        // Without a context, only the plain system loader is used; a failure is printed and
        // swallowed, so the first native call would throw UnsatisfiedLinkError instead.
        if (context == null) {
            try {
                System.loadLibrary("localserver");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {

            try {
                // Looks up a context-aware loadLibrary(Context, String) by reflection, so this
                // class works even when that loader class is absent; any failure there falls back
                // to System.loadLibrary.
                Class<?> SDKUtilsClazz = Class.forName("com.qihoo.livecloud.tools.SDKUtils");
                Method loadLibraryMethod = SDKUtilsClazz.getMethod("loadLibrary", Context.class, String.class);
                loadLibraryMethod.invoke(null, context, "localserver");
            } catch (Throwable e) {
                try {
                    System.loadLibrary("localserver");
                } catch (Throwable ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    /**
     * 初始化接口，必须在使用预缓存，本地服务及码流调度前调用
     * 主要功能为初始化本地服务及必要参数
     * 已初始化时再次调用直接返回true
     * @param context 上下文，内部使用ApplicationContext
     * @param cacheDir 本地缓存目录（需要可读写）
     * @param deviceId 设备id
     * @param bid 业务id，可为null
     * @param parameters 其他参数，可接受的字段有：@see LocalServer.PARAM_CACHE_SIZE
     * @return 是否初始化成功
     */
    public static synchronized boolean initialize(Context context, String cacheDir, String deviceId, String bid, Map<String, Object> parameters) {

        // Repeat calls are no-ops that report success, even when they pass different arguments.
        if(sInit){
            return true;
        }

        // Both cacheDir and deviceId are required; bid may be null and is sent to native code as
        // an empty string.
        if(TextUtils.isEmpty(cacheDir) || TextUtils.isEmpty(deviceId)){
         return false;
        }

        File file = new File(cacheDir);
        // Creates missing parent directories too; success is checked by existence, not by
        // mkdirs()'s return value.
        if (!file.exists()) {
            file.mkdirs();
            if (!file.exists()) {
                return false;
            }
        }

        //如果不可读写，则返回false
        if (!file.canRead() || !file.canWrite()) {
            return false;
        }

        // Only the application context is kept, so a static field never pins an Activity.
        sContext = context.getApplicationContext();

        loadLibrary(sContext);

        if(parameters==null){
            parameters = new HashMap<String, Object>();
        }
        // The caller's map is changed in place when one is passed; a null map is replaced with a
        // new one first.
        parameters.put(PARAM_SSL_PATH,SslHelper.getPluginDir(sContext));

        // sInit is set only after the native Initialize returns; an exception from native code
        // leaves the class uninitialized.
        Initialize(cacheDir, deviceId, bid != null ? bid : "", parameters);
        sInit = true;

        File fd = new File(cacheDir, "__DEBUG__");
        if (fd.exists()) {
            sTestClose = true;
        }

        // Registering and then checking at once applies the pre-download policy right away,
        // without waiting for the first connectivity broadcast.
        NetworkStateMonitor.getInstance().registerNetReceiver(sContext,mNetworkChangeListener);
        checkCurrentNetwork();

        return true;
    }

    private static native void Initialize(String cacheDir, String deviceId, String bid, Map<String, Object> parameters);

    /**
     * 销毁本地服务
     * 通常在进程或app退出时调用
     */
    public static synchronized void destroy() {
        // Does nothing unless initialized. Afterwards initialize() can run again, which
        // re-registers the receiver and re-creates native state.
        if(sInit) {
            NetworkStateMonitor.getInstance().unRegisterNetReceiver(sContext);
            Destroy();
            sContext = null;
            sInit = false;
        }
    }

    private static native void Destroy();

    /**
     * Log输出开关，仅用以输出Native日志
     * 非调试状态请使用LOG_NONE无需日志输出状态
     * @param logLevel 日志等级，默认不输出日志
     */
    public static void setLogLevel(int logLevel) {
        // Out-of-range values are ignored and the previous level is kept.
        if(logLevel<LOG_NONE||logLevel>LOG_DEBUG) {
            return;
        }

        sLogLevel = logLevel;

        // Catches the case where the native library failed to load, so changing the log level can
        // never crash the caller.
        try {
            SetLogLevel(logLevel);
        } catch (UnsatisfiedLinkError error) {
            error.printStackTrace();
        }
    }

    private static native void SetLogLevel(int logLevel);

    /**
     * 设置缓存大小
     *
     * @param cacheSize 缓存大小，需大于0
     * @return 是否设置成功
     */
    public static boolean setCacheSize(int cacheSize) {
        if(!sInit) {
            return false;
        }

        // Zero or negative sizes are rejected without reaching native code.
        if(cacheSize>0) {
            SetCacheSize(cacheSize);
            return true;
        }
        return false;
    }

    private static native void SetCacheSize(int cacheSize);

    /**
     * 清除所有缓存数据
     */
    public static void clearCache() {
        if(!sInit) {
            return;
        }

        ClearCache();
    }

    private static native void ClearCache();

    /**
     * 根据资源id和播放地址获取本地代理播放地址
     *
     * @param scheduleId 资源id
     * @param command 播放地址
     * @return 本地代理播放地址，未初始化或参数无效时返回原地址
     */
    public static String getPlayUrl(String scheduleId, String command) {
        // Every fallback returns the caller's command unchanged, so the result can always be
        // played directly.
        if(!sInit) {
            return command;
        }

        if(TextUtils.isEmpty(scheduleId) || TextUtils.isEmpty(command)) {
            return command;
        }

        if (sTestClose) {
            return command;
        }

        // Native code receives the trimmed command, but the original is what gets returned on the
        // fallback paths.
        return GetPlayUrl(scheduleId, command.trim());
    }
    private static native String GetPlayUrl(String scheduleId, String command);

    /**
     * 预缓存
     *
     * @param scheduleId 资源id
     * @param command 播放地址
     * @param prefetchSize 缓存大小，单位字节
     * @return 是否成功
     */
    public static boolean doPrecache(String scheduleId, String command, int prefetchSize) {

        if(!sInit) {
            return false;
        }

        // prefetchSize must be positive; the native status code 0 means success.
        if(TextUtils.isEmpty(scheduleId) || TextUtils.isEmpty(command) || prefetchSize<=0) {
            return false;
        }

        if (sTestClose) {
            return true;
        }

        return DoPrecache(scheduleId, command.trim(), prefetchSize) == 0;
    }

    private static native int DoPrecache(String scheduleId, String command, int cacheSize);

    /**
     * 取消预加载
     *
     * @param scheduleId
     * @return
     */
    public static boolean cancelPrecache(String scheduleId) {
        if(!sInit) {
            return false;
        }

        if(TextUtils.isEmpty(scheduleId)) {
            return false;
        }

        return CancelPrecache(scheduleId) == 0;
    }

    private static native int CancelPrecache(String scheduleId);

    /**
     * 缓存大小，作为传出参数使用
     */
    public static class CachedSize {
        /**
         * Both values are written by native code into the caller's object; isCacheFinished treats
         * totalSize 0 as unknown.
         */
        public long cachedSize;// 已经缓存大小
        public long totalSize;// 总缓存大小
    }

    /**
     * 获取缓存的文件大小
     * 采用传出参数的方式，避免多次开辟内存
     *
     * @param scheduleId
     * @param command 可以为null，不传则以scheduleId为准，传则以该参数为准
     * @param cachedSize
     * @return
     */
    public static boolean getFileCachedSize(String scheduleId, String command, CachedSize cachedSize) {
        if(!sInit) {
            return false;
        }

        if(TextUtils.isEmpty(scheduleId)) {
            return false;
        }

        // A null command is passed through as null, so native code looks up by scheduleId alone; a
        // non-null one is trimmed first.
        return GetFileCachedSize(scheduleId, command!=null?command.trim():null, cachedSize) == 0;
    }
    private static native int GetFileCachedSize(String scheduleId, String command, CachedSize cachedSize);

    /**
     * 判断缓存是否完成
     *
     * @param scheduleId
     * @return
     */
    public static boolean isCacheFinished(String scheduleId, String command) {
        if(!sInit) {
            return false;
        }

        if(TextUtils.isEmpty(scheduleId)) {
            return false;
        }

        // A fresh out-object on each call. Example: cachedSize 500 and totalSize 500 gives true;
        // totalSize 0 gives false even though cachedSize is also 0.
        CachedSize cachedSize = new CachedSize();
        boolean retValue = getFileCachedSize(scheduleId, command, cachedSize);
        if (retValue) {
            // 这里需要判断文件的 totalByte 是否存在，如果不存在，按没有缓存完毕处理
            retValue = cachedSize.totalSize > 0 && cachedSize.cachedSize == cachedSize.totalSize;
        }
        return retValue;
    }

    /**
     * 获取当前播放位置之后可用的缓存，按播放时长换算
     *
     * @param scheduleId
     * @param command 播放地址
     * @param playCurrentTime
     * @param playDuration
     * @return
     */
    public static int getFileAvailedSize(String scheduleId, String command, int playCurrentTime, int playDuration) {

        if (!sInit) {
            return -1;
        }

        // Every invalid input or failed size lookup returns -1, while 0 means the lookup worked
        // but nothing is cached past the current position.
        if (!TextUtils.isEmpty(scheduleId) && !TextUtils.isEmpty(command)) {
            if (playCurrentTime >= 0 && playDuration > 0) {
                CachedSize cachedSize = new CachedSize();
                if (getFileCachedSize(scheduleId, command, cachedSize)) {
                    if (cachedSize.totalSize > 0) {
                        // Converts the play position to a byte offset in proportion to the total.
                        // Example: totalSize 1,000,000, playCurrentTime 30 and playDuration 120
                        // give 250,000.
                        long currentTrafficByte = cachedSize.totalSize * playCurrentTime / playDuration;
                        long availedTrafficByte = GetFileAvailedSize(scheduleId, command, currentTrafficByte);
                        if (availedTrafficByte > 0) {
                            // Converts available bytes back to play-time units. Example: 500,000
                            // available bytes give 120 * 500,000 / 1,000,000 = 60. The product is
                            // computed as long, so it cannot overflow int.
                            return (int)(playDuration * availedTrafficByte / cachedSize.totalSize);
                        } else {
                            return 0;
                        }
                    }
                    return -1;
                }
                return -1;
            }
            return -1;
        }
        return -1;
    }
    private static native long GetFileAvailedSize(String scheduleId, String command, long currentTrafficByte);

    /**
     * 持久化缓存状态的回调代理
     * 将回调通过Handler转发到主线程调用
     */
    private static class CachePersistenceCallbackProxy implements CachePersistenceCallback {

        /**
         * Cleared by destroy(); runnables posted earlier read this field again when they run, so
         * they do nothing after destroy.
         */
        private CachePersistenceCallback mCachePersistenceCallback;
        private Handler mHandler;
        public CachePersistenceCallbackProxy(CachePersistenceCallback callback){
            mCachePersistenceCallback = callback;
            if(mCachePersistenceCallback!=null) {
                // A Handler is created only when there is a callback; with a null callback every
                // method below posts nothing.
                mHandler = new Handler(Looper.getMainLooper());
            }
        }

        public void destroy(){
            mCachePersistenceCallback = null;
            mHandler = null;
        }

        @Override
        public void onStart(final String scheduleId) {
            if(mHandler!=null&& mCachePersistenceCallback !=null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Read into a local at run time, so a destroy() between posting and
                        // running drops the event instead of calling a cleared reference.
                        CachePersistenceCallback callback = mCachePersistenceCallback;
                        if (callback != null) {
                            callback.onStart(scheduleId);
                        }
                    }
                });
            }
        }

        @Override
        public void onProgress(final String scheduleId, final long byteOffset, final long byteTotal, final double kbSpeed) {
            if(mHandler!=null&& mCachePersistenceCallback !=null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CachePersistenceCallback callback = mCachePersistenceCallback;
                        if (callback != null) {
                            callback.onProgress(scheduleId, byteOffset, byteTotal, kbSpeed);
                        }
                    }
                });
            }
        }

        @Override
        public void onSuccess(final String scheduleId) {
            if(mHandler!=null&& mCachePersistenceCallback !=null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CachePersistenceCallback callback = mCachePersistenceCallback;
                        if (callback != null) {
                            callback.onSuccess(scheduleId);
                        }
                    }
                });
            }
        }

        @Override
        public void onFailed(final String scheduleId, final int errCode, final String description) {
            if(mHandler!=null&& mCachePersistenceCallback !=null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CachePersistenceCallback callback = mCachePersistenceCallback;
                        if (callback != null) {
                            callback.onFailed(scheduleId, errCode, description);
                        }
                    }
                });
            }
        }

    }

    public interface CachePersistenceCallback {
        /** 开始持久化缓存文件
         * @param scheduleId 资源id
         */
        void onStart(final String scheduleId);

        /**
         * 持久化缓存文件
         * @param scheduleId 资源id
         * @param byteOffset 已下载文件长度,单位字节
         * @param byteTotal 文件总长度,单位字节
         * @param kbSpeed 下载速度,单位KB/s
         */
        void onProgress(final String scheduleId, long byteOffset, long byteTotal, double kbSpeed);

        /** 持久化缓存文件下载完成
         * @param scheduleId 资源id
         */
        void onSuccess(final String scheduleId);

        /** 缓存持久化失败
         * @param scheduleId 资源id
         * @param errCode 错误码
         * @param description 错误描述
         */
        void onFailed(final String scheduleId, int errCode, String description);
    }


    public static void setCachePersistenceCallback(CachePersistenceCallback callback) {

        if(!sInit) {
            return;
        }

        // A non-null callback is wrapped in a proxy that posts to the main thread. A null callback
        // destroys the proxy, and events that are already queued are dropped.
        if (callback != null) {
            if (sCachePersistenceCallback == null) {
                sCachePersistenceCallback = new CachePersistenceCallbackProxy(callback);
            }
        }
        else {
            if(sCachePersistenceCallback!=null) {
                sCachePersistenceCallback.destroy();
                sCachePersistenceCallback = null;
            }
        }
        // Native code always receives the proxy, never the raw callback, or null to stop
        // callbacks.
        SetCachePersistenceCB(sCachePersistenceCallback);
    }

    /**
     * 设置文件缓存持久化回调
     *
     * @param callback 回调
     */
    private static native void SetCachePersistenceCB(CachePersistenceCallback callback);

    /**
     * 重新缓存文件到指定目录
     * 与cachePersistence相同，但强制重新下载
     *
     * @param scheduleId 资源id
     * @param command 播放地址
     * @param saveFolder 缓存文件保存目录
     * @return
     */
    public static boolean rebuildPersistence(String scheduleId, String command, String saveFolder) {

        if(!sInit) {
            return false;
        }

        if(TextUtils.isEmpty(scheduleId) || TextUtils.isEmpty(command) || TextUtils.isEmpty(saveFolder)) {
            return false;
        }

        // The last argument, 1, forces a fresh download; cachePersistence passes 0.
        return CachePersistence(scheduleId, command.trim(), saveFolder, 1) == 0;
    }

    /**
     * 缓存文件到指定目录
     *
     * @param scheduleId 资源id
     * @param command 播放地址
     * @param saveFolder 缓存文件保存目录
     * @return
     */
    public static boolean cachePersistence(String scheduleId, String command, String saveFolder) {

        if(!sInit) {
            return false;
        }

        if(TextUtils.isEmpty(scheduleId) || TextUtils.isEmpty(command) || TextUtils.isEmpty(saveFolder)) {
            return false;
        }

        return CachePersistence(scheduleId, command.trim(), saveFolder, 0) == 0;
    }

    private static native int CachePersistence(String scheduleId, String command, String saveFolder, int forceDown);

    /**
     * 取消缓存持久化操作
     *
     * @param scheduleId
     * @param bClearFiles  true 清除已下载的文件 false 不清除已下载的文件
     * @return
     */
    public static boolean cancelCachePersistence(String scheduleId, boolean bClearFiles) {
        if(!sInit) {
            return false;
        }

        if(TextUtils.isEmpty(scheduleId)) {
            return false;
        }

        // The boolean is passed to native code as 1 or 0; a status of 0 means success.
        return CancelCachePersistence(scheduleId, bClearFiles ? 1 : 0) == 0;
    }

    private static native int CancelCachePersistence(String scheduleId, int clearFiles);

    /**
     * 暂停缓存持久化操作
     *
     * @param scheduleId
     */
    public static boolean pauseCachePersistence(String scheduleId) {
        if(!sInit) {
            return false;
        }

        if(TextUtils.isEmpty(scheduleId)) {
            return false;
        }

        // Pause and resume share one native call: 1 pauses, 0 resumes.
        return PauseCachePersistence(scheduleId, 1) == 0;
    }

    /**
     * 恢复缓存持久化操作
     *
     * @param scheduleId
     */
    public static boolean resumeCachePersistence(String scheduleId) {
        if(!sInit) {
            return false;
        }

        if(TextUtils.isEmpty(scheduleId)) {
            return false;
        }

        return PauseCachePersistence(scheduleId, 0) == 0;
    }

    private static native int PauseCachePersistence(String scheduleId, int pause);

    /**
     * 获取缓存持久化的大小
     *
     * @param scheduleId
     */
    public static boolean getCachePersistenceSize(String scheduleId, CachedSize cachedSize) {
        // Passes an empty command rather than null, and getFileCachedSize forwards it as an empty
        // string to the native lookup.
        return getFileCachedSize(scheduleId, "", cachedSize);
    }


    /**
     * 判断缓存持久化是否完成
     * @param scheduleId 资源id
     * @return
     */
    public static boolean isCachePersistenceFinished(String scheduleId) {
        // Same rule as isCacheFinished: the total must be known and fully cached.
        return isCacheFinished(scheduleId,"");
    }

    /**
     * 是否使用本地代理(默认开启)
     * @param enable
     */
    public static void enableCache(boolean enable) {
        if(!sInit) {
            return;
        }

        // Skips the native call when the value is unchanged; before initialize() the call is
        // ignored entirely.
        if (sEnableCahce == enable) {
            return;
        }

        sEnableCahce = enable;
        EnableNetwork(sEnableCahce?1:0);
    }

    /**
     * 是否使用本地代理
     */
    public static boolean isEnableCache() {
        if(!sInit) {
            return false;
        }

        return sEnableCahce;
    }

    private static native void EnableNetwork(int enable);

    /**
     * 是否在移动网络中进行预下载回源
     * @param enable false 仅在wifi网络下预下载回源 true 移动网络和wifi网络下都预下载回源
     */
    public static void enablePrecacheInMobileNetwork(boolean enable) {

        if (!sInit) {
            return;
        }

        sEnablePrecacheInMobileNetwork = enable;
        // Applies the new flag at once to the current network, not only at the next network
        // change.
        checkCurrentNetwork();
    }

    /**
     * 是否在移动网络中进行预下载回源
     */
    public static boolean isEnablePrecacheInMobileNetwork() {
        if(!sInit) {
            return false;
        }

        return sEnablePrecacheInMobileNetwork;
    }


    /**
     * 是否进行预下载回源
     */
    private static native void EnablePrecache(int enable);

    /**
     * 清理dns缓存
     */
    private static native void ClearDNSCache();

    /**
     * Gets network types from NetworkStateMonitor's receiver and reacts only when the type differs
     * from the last one it saw.
     */
    private static NetworkStateMonitor.NetworkChangeListener mNetworkChangeListener = new NetworkStateMonitor.NetworkChangeListener() {

        // Starts as unknown, so the first reported type only records and applies policy without
        // clearing DNS.
        private int mLastNetworkType = NetworkStateMonitor.NETWORK_TYPE_UNKOWN;

        @Override
        public void onNetworkChange(int newNetworkType) {

            if (sLogLevel != LOG_NONE) {
                Log.d(TAG, "onNetworkChange type=" + NetworkStateMonitor.getNetworkType(newNetworkType));
            }

            // 只判断网络分类（无网、wifi和非wifi）发生变化时触发策略
            if (mLastNetworkType != newNetworkType) {

                // DNS is cleared only on a real switch between known types. Example: WiFi to not
                // WiFi clears DNS and then applies the mobile pre-download flag.
                if (mLastNetworkType != NetworkStateMonitor.NETWORK_TYPE_UNKOWN) {
                    ClearDNSCache();
                }
                mLastNetworkType = newNetworkType;
                checkCurrentNetwork();
            }
        }
    };

    private static void checkCurrentNetwork() {
        // Reads the live network type from sContext, so it must only run after initialize() has
        // set the context.
        int networkType = NetworkStateMonitor.getNetworkType(sContext);
        if (networkType == NetworkStateMonitor.NETWORK_TYPE_WIFI) {
            EnablePrecache(1);
            if (sLogLevel != LOG_NONE) {
                Log.d(TAG, "enablePrecache network=wifi, enable=true");
            }
        } else {
            // Mobile and no-network both fall here, so pre-download follows the user flag in
            // either case.
            EnablePrecache(sEnablePrecacheInMobileNetwork?1:0);
            if (sLogLevel != LOG_NONE) {
                Log.d(TAG, "enablePrecache network=not wifi, enable=" + sEnablePrecacheInMobileNetwork);
            }
        }
    }

}
