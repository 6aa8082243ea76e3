/*
 * Exposes the P2P SDK as static calls, and each call forwards to the P2PMagager singleton, so
 * callers never hold an instance. initialize must succeed before the task calls do real work.
 * Until then cancelTask, setVideoDuration and getTaskInfo report ERROR_COMMON_NO_INIT, and
 * getContinuousCacheSizeFromPos returns 0. The error constants come from IP2PServer through the
 * implements clause, which lets getErrorMsg switch on them unqualified. Log level changes go
 * straight to P2PLogger and never pass through the manager.
 */
package com.qihoo.videocloud.p2p;

import android.content.Context;

import com.qihoo.videocloud.p2p.core.IP2PServer;
import com.qihoo.videocloud.p2p.core.P2PLogger;
import com.qihoo.videocloud.p2p.core.P2PMagager;

import java.util.Map;

public class P2PServer implements IP2PServer {

    /**
     * These are copied once from P2PLogger when the class is initialised, with values 0 through 5.
     * The values given to setLogLevel therefore match the ones P2PLogger compares against.
     */
    public static int LOG_LEVEL_TRACE = P2PLogger.LOG_LEVEL_TRACE;
    public static int LOG_LEVEL_DEBUG = P2PLogger.LOG_LEVEL_DEBUG;
    public static int LOG_LEVEL_INFO = P2PLogger.LOG_LEVEL_INFO;
    public static int LOG_LEVEL_WARN = P2PLogger.LOG_LEVEL_WARN;
    public static int LOG_LEVEL_ERROR = P2PLogger.LOG_LEVEL_ERROR;
    public static int LOG_LEVEL_NONE = P2PLogger.LOG_LEVEL_NONE;

    private static int sLogLevel = LOG_LEVEL_NONE;


    /**
     *   初始化，使用p2p服务必须调用
     * @param context  Application context
     * @param cacheDir 缓存文件夹
     * @param cid  客户id，可为空
     * @param uid  用户id，可为空
     * @param params   其他参数，可以填null
     * @return   正常返回0， other 失败，返回码参考ERROR_XXX
     */
    public static synchronized int initialize(final Context context, String cacheDir, String cid, String uid, Map<String, Object> params) {
        // The call locks the P2PServer class and then the manager instance, so concurrent
        // initialize and destroy calls through this facade run one at a time.
        return P2PMagager.getInstance().initialize(context, cacheDir, cid, uid, params);
    }


    /**
     * 销毁接口
     */
    public static synchronized void destroy() {
        P2PMagager.getInstance().destroy();
    }


    /**
     * 设置日志打印级别，设置后，大等于这个级别的日志都会打印
     * @param logLevel  LOG_LEVEL_XXXX
     */
    public static void setLogLevel(final int logLevel) {
        // An out-of-range value is dropped silently and the caller gets no error code. P2PLogger
        // repeats the same check.
        if (logLevel < LOG_LEVEL_TRACE || logLevel > LOG_LEVEL_NONE) {
            return;
        }
        P2PLogger.setLogLevel(logLevel);
    }


    /**
     * 设置磁盘缓存, 用于p2p资源存储
     * @param cacheSize  缓存大小，必须大于0
     * @return  正常返回0，参数无效返回ERROR_COMMON_INVLID_PARAM
     */
    public static int setCacheSize(final int cacheSize) {
        // Only records the size and marks the parameters dirty. The core receives it on the next
        // createTask that takes the P2P path. A size of 0 or less returns
        // ERROR_COMMON_INVLID_PARAM.
        return P2PMagager.getInstance().setCacheSize(cacheSize);
    }


    /**
     * 清除磁盘缓存的资源
     */
    public static int clearCache() {
        // May create and initialise the core on demand, so it can work before any task exists, as
        // long as initialize has already loaded the cloud config.
        return P2PMagager.getInstance().clearCache();
    }


    /**
     * 是否允许上传资源
     * @param enable   true = 上传数据到p2p网络， false = 不上传
     * @return  返回0
     */
    public static int enableUpload(final boolean enable) {
        // Like setCacheSize, this is deferred: the flag reaches the core only when a later
        // createTask pushes the changed parameters.
        return P2PMagager.getInstance().enableUpload(enable);
    }


    /**
     * 创建一个资源解析任务
     * @param videoUrl   资源链接
     * @param callback   结果回调
     */
    public static void createTask(final String videoUrl, final CreateTaskCallback callback) {
        // With forceP2P false the cloud-config check can never turn P2P on. Only the random draw
        // made in initialize can route this task to the P2P core.
        createTask(videoUrl, false, callback);
    }


    /**
     *  创建一个资源解析任务
     * @param videoUrl   资源链接
     * @param forceP2P   是否强制走p2p，云控关闭p2p时无效
     * @param callback   结果回调
     */
    public static void createTask(final String videoUrl, final boolean forceP2P, final CreateTaskCallback callback) {
        // The callback can run on the calling thread before this returns. This happens on an empty
        // url, when P2P is not chosen, or when no core could be created.
        P2PMagager.getInstance().createTask(videoUrl, forceP2P, callback);
    }


    /**
     *    取消任务
     * @param url  资源链接
     * @param callback 取消成功失败回调
     */
    public static void cancelTask(final String url, final CancelTaskCallback callback) {
        // When no core exists, the callback receives ERROR_COMMON_NO_INIT at once.
        P2PMagager.getInstance().cancelTask(url, callback);
    }


    /**
     *  设置资源时长
     * @param url   资源链接
     * @param duration   资源总时长
     * @return  返回码，参考ERROR_XXX
     */
    public static int setVideoDuration(final String url, final int duration)
    {
        return P2PMagager.getInstance().setVideoDuration(url, duration);
    }


    /**
     *  获取资源下载信息
     * @param url  资源链接
     * @param taskInfo  用于接收下载信息
     * @return  返回码，参考错误码ERROR_XXX
     */
    public static int getTaskInfo(final String url, final TaskInfo taskInfo) {
        return P2PMagager.getInstance().getTaskInfo(url, taskInfo);
    }


    /**
     *  查询连续已缓存块大小
     * @param url  资源地址
     * @param pos  当前播放进度
     * @return 连续已缓存大小，未初始化时返回0
     */
    public static long getContinuousCacheSizeFromPos(final String url, final long pos) {
        // Returns 0 while no core exists, and callers cannot tell that apart from an empty cache
        // at pos.
        return P2PMagager.getInstance().getContinuousCacheSizeFromPos(url, pos);
    }

    /**
     *  获取错误码描述信息
     * @param errorCode 错误码
     * @return 错误描述字符串
     */
    public static String getErrorMsg(final int errorCode) {
        String strMsg = "";
        // Common and module codes with the same meaning share one message. Codes with no case here
        // fall to default and yield the empty string, for example ERROR_OK, ERROR_EXCEPTION,
        // ERROR_COMMON_NO_URL_FIND and ERROR_FILE_IO_FAILED.
        switch (errorCode) {
            case ERROR_UNKNOW:
                strMsg = "未知错误";
                break;
            case ERROR_COMMON_INVLID_PARAM:
            case ERROR_INVLID_PARAM:
                strMsg = "无效的参数";
                break;
            case ERROR_COMMON_ACCESS_DENIED:
            case ERROR_ACCESS_DENIED:
                strMsg = "权限不足，访问被拒绝";
                break;
            case ERROR_COMMON_NO_INIT:
            case ERROR_NO_INIT:
                strMsg = "模块没有初始化";
                break;
            case ERROR_DISK_NOT_ENOUGH:
                strMsg = "磁盘空间不足";
                break;
            case ERROR_CREATE_TASK_FAILED:
                strMsg = "创建任务失败";
                break;
            case ERROR_NO_TASK_BY_HASH:
                strMsg = "找不到任务";
                break;
            case ERROR_BIND_LOCAL_HTTP_PORT_FAIL:
                strMsg = "绑定本地端口失败";
                break;
            case ERROR_AUTH_DOING:
                strMsg = "正在授权中";
                break;
            case ERROR_AUTH_FAIL:
                strMsg = "授权失败";
                break;
            default:
                break;
        }
        return strMsg;
    }


    /**
     *  获取sdk版本号
     */
    public static String getVersion() {
        // Returns the manager's fixed version string. getNativeVersion instead asks the loaded
        // core, and falls back to this same string when there is none.
        return P2PMagager.getInstance().getVersion();
    }


    /**
     *  获取底层p2p模块版本号
     */
    public static String getNativeVersion() {
        return P2PMagager.getInstance().getNativeVersion();
    }


    /**
     *  获取当前网络类型
     */
    public static String getNetworkType() {
        // Stays null until the network monitor reports its first change after initialize has
        // registered the listener.
        return P2PMagager.getInstance().getNetworkType();
    }

}
