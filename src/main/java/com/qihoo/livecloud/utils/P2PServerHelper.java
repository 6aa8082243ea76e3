/*
 * Wraps a P2P video cache SDK class that is reached only through reflection, so the player
 * compiles and runs without linking against it. The constructor looks up the SDK's static methods
 * once and stores them in Method fields. Each instance method checks its Method for null and
 * invokes it statically; on an exception it logs through PlayerLogger and returns -1 or reports -1
 * to the callback. createTask and cancelTask bridge the callbacks with dynamic proxies, and
 * getTaskInfo fills a local TaskInfo from the SDK's own. setVideoDuration and getTaskInfo supply
 * the duration and file size that getCacheDuration uses to turn cached bytes into play time.
 */
package com.qihoo.livecloud.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

public class P2PServerHelper {

    private static final String TAG = "P2PServerHelper";

    /**
     * Receives the task creation result; errorCode is -1 when the reflective call could not be
     * made, and in that case url is the url that was passed to createTask.
     */
    public interface CreateTaskCallback {
        public void onCallback(int errorCode, String url);
    }

    /**
     * Receives the cancel result, or -1 when the reflective call failed on the calling side.
     */
    public interface CancelTaskCallback {
        public void onCallback(int errorCode);
    }

    /**
     * Filled by getTaskInfo from the SDK's TaskInfo; getCacheDuration reads totalSize from it as
     * the file size in bytes.
     */
    public static class TaskInfo {
        public long downSpeed;
        public long p2pDownSpeed;
        public long cdnDownSpeed;
        public long p2pDownSize;
        public long cdnDownSize;
        public long cachedSize;
        public long totalSize;
        public boolean cacheFinish;
        @Override
        public String toString() {
            return "TaskInfo{" +
                    "downSpeed=" + downSpeed +
                    ", p2pDownSpeed=" + p2pDownSpeed +
                    ", cdnDownSpeed=" + cdnDownSpeed +
                    ", p2pDownSize=" + p2pDownSize +
                    ", cdnDownSize=" + cdnDownSize +
                    ", cachedSize=" + cachedSize +
                    ", totalSize=" + totalSize +
                    ", cacheFinish=" + cacheFinish +
                    '}';
        }
    }

    /**
     * Static SDK methods resolved by initMethod; each stays null if its own lookup, or an earlier
     * one in the same try block, failed. Every caller checks for null before invoking.
     */
    private Method mInitialize;
    private Method mDestroy;
    private Method mCreateTask;
    private Method mCancelTask;
    private Method mSetVideoDuration;
    private Method mGetTaskInfo;
    private Method mSetLogLevel;
    private Method mGetContinuousCacheSizeFromPos;

    /**
     * These are static, so each constructor call's initMethod reassigns them for every instance;
     * until then ERROR_OK is 0, and the -1 this class returns on local failure equals
     * ERROR_UNKNOW's default.
     */
    public static int ERROR_OK =0;
    public static int ERROR_UNKNOW=-1;
    public static int ERROR_EXCEPTION=0;
    public static int ERROR_COMMON_INVLID_PARAM=0;
    public static int ERROR_COMMON_NO_URL_FIND=0;
    public  static int ERROR_COMMON_NO_INIT=0;
    public static int ERROR_COMMON_ACCESS_DENIED=0;
    public static int ERROR_INVLID_PARAM=0;
    public static int ERROR_DISK_NOT_ENOUGH=0;
    public static int ERROR_FILE_IO_FAILED = 0;
    public static int ERROR_CREATE_TASK_FAILED=0;
    public static int ERROR_NO_TASK_BY_HASH=0;
    public static int ERROR_ACCESS_DENIED=0;
    public static int ERROR_NO_INIT = 0;
    static int ERROR_BIND_LOCAL_HTTP_PORT_FAIL=0;
    static int ERROR_AUTH_DOING=0;
    static int ERROR_AUTH_FAIL=0;

    /**
     * Start at -1, and initMethod's field loop reassigns them as it does the error codes.
     */
    public static int LOG_LEVEL_TRACE=-1;
    public static int LOG_LEVEL_DEBUG=-1;
    public static int LOG_LEVEL_INFO=-1;
    public static int LOG_LEVEL_WARN=-1;
    public static int LOG_LEVEL_ERROR=-1;
    public static int LOG_LEVEL_NONE=-1;

    /**
     * Resolves the SDK methods immediately, so isValid can be checked right after construction.
     */
    public P2PServerHelper(){
        initMethod();
    }

    /**
     * Returns the SDK's int result, or -1 when initialize was not found or the call threw; the
     * arguments go through unchanged in the order of the resolved signature (Context, three
     * Strings, Map).
     */
    public int initialize(Context context, String cacheDir, String cid, String uid, Map<String,Object> params) {
        int ret = -1;
        if (mInitialize != null) {
            try {
                ret = (int)mInitialize.invoke(null, context, cacheDir, cid, uid, params);
            }catch (Exception e){
                e.printStackTrace();
                PlayerLogger.i(TAG, "initialize error " + e.getMessage());
            }
        }
        return ret;
    }


    /**
     * True only when all six core methods resolved; setLogLevel and getContinuousCacheSizeFromPos
     * are not checked because their callers already skip a null Method.
     */
    public boolean isValid() {
        return mInitialize != null && mDestroy != null
                && mCreateTask != null && mCancelTask != null
                && mGetTaskInfo != null
                && mSetVideoDuration != null;
    }

    public void destroy() {
        if (mDestroy != null) {
            try {
                mDestroy.invoke(null);
            }catch (Exception e){
                e.printStackTrace();
                PlayerLogger.i(TAG, "destroy error " + e.getMessage());
            }
        }
    }

    /**
     * Per-instance state used only by getCacheDuration: the duration in milliseconds from
     * setVideoDuration, and the file size in bytes from the first getTaskInfo that reports a
     * positive totalSize. A value of 0 in either means unknown.
     */
    private int mVideoDuration=0;
    private long mVideoFileSize=0;

    /**
     * The result arrives when the SDK calls the proxy. If loading the interface, building the
     * proxy or the invoke throws, callback gets -1 and the given url on this thread. When
     * createTask did not resolve, the callback is never called.
     */
    public void createTask(String url, boolean forceP2P, final CreateTaskCallback callback) {
        if (mCreateTask != null) {
            try {
                ClassLoader loader = P2PServerHelper.class.getClassLoader();
                // The SDK expects its own callback interface, so forward it to ours through a dynamic proxy
                Class interfazz = loader.loadClass("com.qihoo.videocloud.p2p.CreateTaskCallback");
                // The proxy implements the SDK interface and forwards only onCallback, unboxing
                // the first argument as int and casting the second to String; every call to the
                // proxy returns null.
                Object clazzInstance = Proxy.newProxyInstance(loader, new Class[]{interfazz}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("onCallback") && callback != null) {
                            callback.onCallback((int) args[0], (String) args[1]);
                        }
                        return null;
                    }
                });
                mCreateTask.invoke(null, url, forceP2P, clazzInstance);
            }catch (Throwable e){
                e.printStackTrace();
                // A null callback is allowed and simply discards the result, on failure as well as
                // through the proxy.
                if (callback != null) {
                    callback.onCallback(-1, url);
                }
                PlayerLogger.i(TAG, "createTask error " + e.getMessage());
            }


        }
    }

    /**
     * Uses the same proxy bridge as createTask with a one-argument callback. On an Exception the
     * callback gets -1 on the calling thread, and when cancelTask did not resolve it is never
     * called.
     */
    public void cancelTask(String url, final CancelTaskCallback callback) {
        if (mCancelTask != null) {
            try {
                ClassLoader loader = P2PServerHelper.class.getClassLoader();
                Class interfazz = loader.loadClass("com.qihoo.videocloud.p2p.CancelTaskCallback");
                Object clazzInstance = Proxy.newProxyInstance(loader, new Class[]{interfazz}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("onCallback") && callback != null) {
                            callback.onCallback((int) args[0]);
                        }
                        return null;
                    }
                });
                mCancelTask.invoke(null, url, clazzInstance);
            }catch (Exception e){
                e.printStackTrace();
                if (callback != null) {
                    callback.onCallback(-1);
                }
                PlayerLogger.i(TAG, "cancelTask error " + e.getMessage());
            }
        }
    }

    /**
     * Stores the duration in milliseconds for getCacheDuration even when the SDK method is
     * unavailable, then passes whole seconds to the SDK: 90500 ms becomes 90 by integer division.
     * Returns the SDK result or -1.
     */
    public int setVideoDuration(String url, int durationMS) {
        mVideoDuration = durationMS;
        int ret = -1;
        if (mSetVideoDuration != null) {
            try{
                ret = (int) mSetVideoDuration.invoke(null, url, durationMS/1000);
            }catch (Exception e){
                e.printStackTrace();
                PlayerLogger.i(TAG, "setVideoDuration error " + e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Builds an SDK TaskInfo, lets the SDK fill it, and touches taskInfo only when the call
     * returns ERROR_OK. For any other code, or for -1 from a missing method or an exception,
     * taskInfo keeps its previous values.
     */
    public int getTaskInfo(String url, TaskInfo taskInfo) {

        int ret = -1;
        if (mGetTaskInfo != null ) {
            try {
                ClassLoader loader = P2PServerHelper.class.getClassLoader();
                Class interfazz = loader.loadClass("com.qihoo.videocloud.p2p.TaskInfo");
                // newInstance needs an accessible no-argument constructor; if there is none, the
                // exception is logged and ret stays -1.
                Object clazzInstance = interfazz.newInstance();
                ret = (int) mGetTaskInfo.invoke(null, url, clazzInstance);
                if (ret == ERROR_OK) {
                    Field[] fields = interfazz.getFields();
                    for (Field field : fields) {
                        if (field.getName() == "downSpeed") {
                            taskInfo.downSpeed = field.getLong(clazzInstance);
                        } else if (field.getName() == "p2pDownSpeed") {
                            taskInfo.p2pDownSpeed = field.getLong(clazzInstance);
                        } else if (field.getName() == "cdnDownSpeed") {
                            taskInfo.cdnDownSpeed = field.getLong(clazzInstance);
                        } else if (field.getName() == "p2pDownSize") {
                            taskInfo.p2pDownSize = field.getLong(clazzInstance);
                        } else if (field.getName() == "cdnDownSize") {
                            taskInfo.cdnDownSize = field.getLong(clazzInstance);
                        } else if (field.getName() == "cachedSize") {
                            taskInfo.cachedSize = field.getLong(clazzInstance);
                        } else if (field.getName() == "totalSize") {
                            taskInfo.totalSize = field.getLong(clazzInstance);
                        } else if (field.getName() == "cacheFinish") {
                            taskInfo.cacheFinish = field.getBoolean(clazzInstance);
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                PlayerLogger.i(TAG, "getTaskInfo error " + e.getMessage());
            }

        }
        return ret;
    }

    /**
     * Static and independent of any instance: it looks the SDK method up on every call and returns
     * its result, or -1 if the class or method is missing or the call throws.
     */
    public static int enableUpload(boolean enablUpload) {
        int ret = -1;
        try {
            Class<?> p2pServerClazz = Class.forName("com.qihoo.videocloud.p2p.P2PServer");
            Method enableUpload = p2pServerClazz.getMethod("enableUpload", boolean.class);
            if (enableUpload != null) {
                ret = (int) enableUpload.invoke(null, enablUpload);
            }
        }catch (Exception e){
            e.printStackTrace();
            PlayerLogger.i(TAG, "setCacheSize error " + e.getMessage());
        }
        return ret;
    }
    /**
     * Forwards level to the SDK unchanged; the SDK's return value is not used and failures are
     * only logged.
     */
    public void setLogLevel(int level) {
        int ret = -1;
        if (mSetLogLevel != null) {
            try{
                mSetLogLevel.invoke(null, level);
            }catch (Exception e){
                e.printStackTrace();
                PlayerLogger.i(TAG, "setLogLevel error " + e.getMessage());
            }

        }
    }

    // Estimates the cached play time ahead of the given position from the contiguous cached bytes
    public int getCacheDuration(String url, int curPlayTimeMS) {
        // Holds play time in milliseconds, not a percentage; it stays 0 unless the file size, the
        // duration and a positive cached size are all known.
        int percent_cache = 0;
        // The file size is fetched only while it is unknown. After the first positive totalSize it
        // is reused, so later calls skip getTaskInfo.
        if (mVideoFileSize == 0) {
            TaskInfo taskInfo = new TaskInfo();
            int ret = getTaskInfo(url, taskInfo);
            if (ret == ERROR_OK) {
                if (taskInfo.totalSize > 0) {
                    mVideoFileSize = taskInfo.totalSize;
                }
            }
        }
        // Needs setVideoDuration to have been called with a positive duration; otherwise the
        // method returns 0 without asking the SDK.
        if (mVideoFileSize>0 && mVideoDuration>0) {
            // Maps play time to a byte offset, assuming bytes are spread evenly over the duration:
            // 20000 ms of 100000 ms in a 50000000-byte file gives pos 10000000.
            long pos = (long)((double)curPlayTimeMS/mVideoDuration * mVideoFileSize);
            long cachedSize =0;
            if(mGetContinuousCacheSizeFromPos!=null){
                try{
                    cachedSize = (long)mGetContinuousCacheSizeFromPos.invoke(null, url, pos);
                }catch (Exception e){
                    e.printStackTrace();
                    PlayerLogger.i(TAG, "mGetContinuousCacheSizeFromPos error" + e.getMessage());
                }

            }
            if (cachedSize > 0) {
                // Converts the contiguous cached bytes back to time at the same rate: 5000000
                // bytes give 5000000 * 100000 / 50000000 = 10000 ms cached ahead of the position.
                percent_cache = (int)((double)cachedSize * mVideoDuration /mVideoFileSize);
            }
        }
        return percent_cache;
    }

    /**
     * Builds external storage/LiveCloud/P2PCache/ with a trailing separator, passes it to
     * FileUtils.createDir, and returns the path without checking any result from that call.
     */
    public static String getP2PCacheDir() {
        String dir= Environment.getExternalStorageDirectory().getAbsolutePath();
        dir += File.separator + "LiveCloud" + File.separator + "P2PCache" + File.separator;
        FileUtils.createDir(dir);
        return dir;
    }

    /**
     * Static like enableUpload: it resolves clearCache on each call and returns its int result, or
     * -1 on any lookup or call failure.
     */
    public static int clearCache() {
        int ret = -1;
        try {
            Class<?> p2pServerClazz = Class.forName("com.qihoo.videocloud.p2p.P2PServer");
            Method clearCache = p2pServerClazz.getMethod("clearCache");
            if (clearCache != null) {
                ret = (int) clearCache.invoke(null);
            }
        }catch (Exception e){
            e.printStackTrace();
            PlayerLogger.i(TAG, "clearCache error " + e.getMessage());
        }
        return ret;
    }

    /**
     * Static; it passes size to the SDK unchanged, does not use a return value, and only logs
     * failures.
     */
    public static void setCacheSize(int size) {
        try {
            Class<?> p2pServerClazz = Class.forName("com.qihoo.videocloud.p2p.P2PServer");
            Method setCacheSize = p2pServerClazz.getMethod("setCacheSize", int.class);
            if (setCacheSize != null) {
                setCacheSize.invoke(null, size);
            }
        }catch (Exception e){
            e.printStackTrace();
            PlayerLogger.i(TAG, "setCacheSize error " + e.getMessage());
        }
    }

    /**
     * All lookups share one try block, so the first missing class or method stops the rest. The
     * Method fields after it stay null, and the constant loop is skipped, leaving the static
     * defaults in place. Catching Throwable also covers linkage errors raised while loading the
     * SDK classes.
     */
    private void initMethod(){
        try {
            // Class.forName throws when the SDK class is not present, which leaves every Method
            // null and makes isValid false.
            Class<?> p2pServerClazz = Class.forName("com.qihoo.videocloud.p2p.P2PServer");
            mInitialize = p2pServerClazz.getMethod("initialize", Context.class, String.class, String.class, String.class, Map.class);
            mDestroy = p2pServerClazz.getMethod("destroy");

            Class<?> CreateTaskCallbackClazz = Class.forName("com.qihoo.videocloud.p2p.CreateTaskCallback");
            mCreateTask = p2pServerClazz.getMethod("createTask", String.class, boolean.class, CreateTaskCallbackClazz);
            Class<?> CancelaskCallbackClazz = Class.forName("com.qihoo.videocloud.p2p.CancelTaskCallback");
            mCancelTask = p2pServerClazz.getMethod("cancelTask", String.class, CancelaskCallbackClazz);
            mSetVideoDuration = p2pServerClazz.getMethod("setVideoDuration", String.class, int.class);
            Class<?> TaskInfolazz = Class.forName("com.qihoo.videocloud.p2p.TaskInfo");
            mGetTaskInfo = p2pServerClazz.getMethod("getTaskInfo", String.class, TaskInfolazz);
            mSetVideoDuration = p2pServerClazz.getMethod("setVideoDuration", String.class, int.class);
            mSetLogLevel = p2pServerClazz.getMethod("setLogLevel",int.class);
            mGetContinuousCacheSizeFromPos=p2pServerClazz.getMethod("getContinuousCacheSizeFromPos", String.class, long.class);

            // Copy the SDK's error and log level constants into the matching fields here
            Field[] fields = p2pServerClazz.getFields();
            for (Field field : fields) {
                if(field.getName()=="ERROR_OK"){
                    ERROR_OK=field.getInt(null);
                }else  if(field.getName()=="ERROR_UNKNOW"){
                    ERROR_UNKNOW=field.getInt(null);
                }else if(field.getName()=="ERROR_EXCEPTION"){
                    ERROR_EXCEPTION = field.getInt(null);
                }else if(field.getName()=="ERROR_COMMON_INVLID_PARAM"){
                    ERROR_COMMON_INVLID_PARAM = field.getInt(null);
                }else if (field.getName()=="ERROR_COMMON_NO_URL_FIND"){
                    ERROR_COMMON_NO_URL_FIND=field.getInt(null);
                }else if (field.getName()=="ERROR_COMMON_NO_INIT"){
                    ERROR_COMMON_NO_INIT = field.getInt(null);
                }else if(field.getName()=="ERROR_COMMON_ACCESS_DENIED"){
                    ERROR_COMMON_ACCESS_DENIED=field.getInt(null);
                }else if(field.getName()=="ERROR_INVLID_PARAM"){
                    ERROR_INVLID_PARAM=field.getInt(null);
                }else if(field.getName()=="ERROR_DISK_NOT_ENOUGH"){
                    ERROR_DISK_NOT_ENOUGH=field.getInt(null);
                }else if(field.getName()=="ERROR_FILE_IO_FAILED"){
                    ERROR_FILE_IO_FAILED=field.getInt(null);
                }else if(field.getName()=="ERROR_CREATE_TASK_FAILED"){
                    ERROR_CREATE_TASK_FAILED=field.getInt(null);
                }else if(field.getName()=="ERROR_NO_TASK_BY_HASH"){
                    ERROR_NO_TASK_BY_HASH=field.getInt(null);
                }else if(field.getName()=="ERROR_ACCESS_DENIED"){
                    ERROR_ACCESS_DENIED=field.getInt(null);
                }else if(field.getName() =="ERROR_NO_INIT"){
                    ERROR_NO_INIT=field.getInt(null);
                }else if(field.getName() =="ERROR_BIND_LOCAL_HTTP_PORT_FAIL"){
                    ERROR_BIND_LOCAL_HTTP_PORT_FAIL = field.getInt(null);
                }else if(field.getName()=="ERROR_AUTH_DOING"){
                    ERROR_AUTH_DOING=field.getInt(null);
                }else if(field.getName()=="ERROR_AUTH_FAIL"){
                    ERROR_AUTH_FAIL = field.getInt(null);
                }else if(field.getName()=="LOG_LEVEL_TRACE"){
                    LOG_LEVEL_TRACE=field.getInt(null);
                }else if (field.getName()=="LOG_LEVEL_DEBUG"){
                    LOG_LEVEL_DEBUG=field.getInt(null);
                }else if(field.getName() == "LOG_LEVEL_INFO"){
                    LOG_LEVEL_INFO=field.getInt(null);
                }else if(field.getName()=="LOG_LEVEL_WARN"){
                    LOG_LEVEL_WARN=field.getInt(null);
                }else if(field.getName()=="LOG_LEVEL_ERROR"){
                    LOG_LEVEL_ERROR=field.getInt(null);
                }else if(field.getName() == "LOG_LEVEL_NONE"){
                    LOG_LEVEL_NONE=field.getInt(null);
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
            PlayerLogger.i(TAG, "initMethod error " + e.getMessage());
        }
    }

}
