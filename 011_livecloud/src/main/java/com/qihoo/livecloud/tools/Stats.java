/*
 * Java front end for a native statistics and reporting library: most public methods log, normalize
 * their arguments and forward to a matching native method. Start-up goes through the public
 * coreOnAppStart, which stores the context and identifiers in static fields and then either runs
 * the native start sequence at once or queues it in RunnableManager until the library is loaded;
 * test_setNotifyUrl uses the same deferral. isSoLoaded makes that decision by calling the native
 * getversion and treating any Throwable as not loaded. The session reports silently return when
 * the library is absent, while several other reports call native code with no guard.
 * notifyWithoutJni is a fallback that builds a report URL in Java and sends it over HTTP.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.zenvoria.bp.GPBreakPad;
import com.qihoo.livecloud.network.LCHttpGet;
import com.qihoo.livecloud.network.NetworkStateMonitor;
import com.qihoo.livecloud.settings.GPWebrtcSettings;

import java.util.Map;
import java.util.Random;

/**
 * 数据上报
 */
public class Stats {
    public static final String TAG = "LiveCloud_Stats";
    public static final String DEFULT_EMPTY = "";

    /**
     * Values passed to networkChange; the network listener installed at start-up only ever sends
     * NC_TYPE_OTHERS.
     */
    public static final int NC_TYPE_TOWIFI = 0;
    public static final int NC_TYPE_OTHERS = 1;

    /**
     * Set by the public coreOnAppStart (mContext also by notifyAppStart) and null until then;
     * notifyWithoutJni reads the three identifiers from these fields.
     */
    private static Context mContext;
    private static String mBid;
    private static String mAppVer;
    private static String mMid;

    public static final String SESSION_PARAM_MODULE = "module";
    public static final String SESSION_PARAM_MODULE_VERSION = "m_ver";
    public static final String SESSION_PARAM_SO_VERSION = "so_ver";

    /**
     * Returned by getVersion and used as the fallback value in getNativeVersion.
     */
    private static final String VERSION_2 = "2.0.1.18012202";

    static {
        // Runs when the class is first used, before any context has been stored, so mContext is
        // null on this call; both start-up methods call loadLibrary again after storing the
        // context.
        loadLibrary();
    }

    public static Context getContext() {
        return mContext;
    }

    public static String getBid() {
        return mBid;
    }

    private static void loadLibrary() {
        SDKUtils.loadLibrary(mContext, "transcore");
    }

    private static native void notifygpszoneinfo(double longitude, double latitude);

    private static native void networkchange(int type);

    private static native void notifytriggercloud(String bid, String ver);

    private static native void notifyappstart(String bid, String pid, String ver, String os, String mid, String urlCc, Map<String, Object> pad);

    private static native void setnotifyurl(String urlOfflineMic, String urlFeedback, String urlFBMic, String urlCc);

    private static native void setuploaddefaultdomainnames(String domainNames);

    private static native void userstart(String sid, String uid, String cid, String net, String sn, String seesionParam);

    private static native void userstop(String sid);

    private static native void userdestroy(String sid);

    private static native void userbackground(String sid);

    private static native void userforeground(String sid);

    private static native void schedulestart(String sid);

    private static native void pubopen(String sid);

    private static native void pubdestroy(String sid);

    private static native void notifyshortvideoupload(String info);

    private static native void notifyuploaddata(String sid, int type, UploadDataInfo dataItem);

    private static native void notifycommonstat(String businessSubID, String strFrom, int st, int evt, String kvlist);

    private static native String getversion();

    private static native void notifycpugpustatus(double cpuStatus, double gpuStatus);

    private static native void notifywifiquality(int quality);

    private static native void notifyrtcstreamstatus(String sessionId, String kvList, StatsRtcCallback statsCallback);

    private static native void notifyrtcmergestreamstatus(String sessionId, String kvList, StatsRtcCallback statsCallback);

    private static native void coreonappstart(String bid, String pid, String ver, String os, String mid, String model, String urlCc, Map<String, Object> pad);

    private static native void coreopenudxlib(String cacheDir);

    private static native void coreopenlualib(String cacheDir);

    public static native String getak();

    public static native String getsk();

    private static native int setcloudcontroltrans(CloudControlTrans trans);

    private static native void notifysetnetworktype(String netType);

    /**
     * 上报 gps 信息
     *
     * @param longitude 经度
     * @param latitude  纬度
     */
    public static void notifyGpsZoneInfo(double longitude, double latitude) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "notifyGpsZoneInfo longitude : " + longitude + ", latitude : " + latitude);
        }
        notifygpszoneinfo(longitude, latitude);
    }

    /**
     * 上报网络切换
     *
     * @param type 类型：
     *             NC_TYPE_TOWIFI：切换到WIFI，
     *             NC_TYPE_OTHERS：其他类型
     */
    public static void networkChange(int type) {
        networkchange(type);
    }

    /**
     * 上云触发
     *
     * @param bid 业务ID
     * @param ver 业务版本号
     */
    public static void notifyTriggerCloud(String bid, String ver) {
        // bid and ver are only logged; the call just asks CloudControlManager to refresh its
        // configuration.
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "notifyTriggerCloud bid : " + bid + " ver : " + ver);
        }
        CloudControlManager.getInstance().updateConfig();
    }

    /**
     * 初始化，请尽可能早的进行初始化
     *
     * @param context Context
     * @param bid     业务ID
     * @param ver     业务版本号
     * @param os      操作系统版本号
     * @param mid     设备唯一识别码
     * @param urlCc   云控下发接口的 url
     * @see #coreOnAppStart(Context, String, String, String, String)
     * @deprecated 请改使用 coreOnAppStart
     */
    @Deprecated
    public static void notifyAppStart(Context context, String bid, String ver, String os, String mid, String urlCc) {
        mContext = context.getApplicationContext();
        loadLibrary();
        // Appends brand and model, so an os of "10" becomes "10_<brand>_<model>" before it reaches
        // native code.
        os += "_" + Build.BRAND + "_" + Build.MODEL;
        Logger.iif(LogEntry.logGetTransportId(), TAG, "notifyAppStart bid : " + bid + " ver : " + ver + " os : " + os + " mid : " + mid + " urlCc : " + urlCc);
        setCodecInfo(bid, ver, mid, urlCc);
        notifyappstart(checkParam(bid), "ANDROID", checkParam(ver), checkParam(os), checkParam(mid), checkParam(urlCc), null);
    }

    /**
     * Shared by both start-up paths: the identifiers go into CodecConfig before its
     * getCodecConfigFromServer call, and both happen before the native start call.
     */
    private static void setCodecInfo(String bid, String ver, String mid, String urlCc) {
        CodecConfig.getInstance().setBid(bid);
        CodecConfig.getInstance().setVer(ver);
        CodecConfig.getInstance().setMid(mid);
        CodecConfig.getInstance().setUrlCc(urlCc);
        CodecConfig.getInstance().getCodecConfigFromServer();
    }

    /**
     * 设置上报地址
     *
     * @param url      上报服务器的url
     * @param urlFB    反馈上报服务器的url
     * @param urlMicFB 麦克风反馈上报服务器的url
     * @param urlCC    云控接口的url
     */
    public static void test_setNotifyUrl(final String url, final String urlFB, final String urlMicFB, final String urlCC) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "test_setNotifyUrl url : " + url + " urlFB=" + urlFB +" urlMicFB: " + urlMicFB+ " urlCc : " + urlCC);
        }

        // The local class holds its own copies of the four URLs so the work can run later from the
        // RunnableManager queue.
        class SetNotifyUrlRunnable implements Runnable {
            private String url;
            private String urlFB;
            private String urlMicFB;
            private String urlCC;

            SetNotifyUrlRunnable(String url, String urlFB, String urlMicFB, String urlCC) {
                this.url = url;
                this.urlFB = urlFB;
                this.urlMicFB = urlMicFB;
                this.urlCC = urlCC;
            }

            @Override
            public void run() {
                Logger.i(TAG, "test_setNotifyUrl: runnable run");
                // The cloud-control URL is handed to CloudControlManager in Java as well as to
                // native code through setnotifyurl.
                CloudControlManager.getInstance().setConfigUrl(checkParam(urlCC));
                setnotifyurl(checkParam(url), checkParam(urlFB), checkParam(urlMicFB), checkParam(urlCC));
            }
        }

        Runnable runnable = new SetNotifyUrlRunnable(url, urlFB, urlMicFB, urlCC);
        // With the library loaded the URLs are applied now; otherwise the runnable waits until
        // SoLoadTool loads the plugin and drains the queue.
        if (isSoLoaded()) {
            runnable.run();
        } else {
            Logger.i(TAG, "test_setNotifyUrl: no so");
            RunnableManager.getInstance().addRunnable(runnable);
        }
    }

    /**
     * 设置上报地址
     *
     * @param url    上报服务器的url
     * @param urlFB  反馈上报服务器的url
     * @param urlCC  云控接口的url
     */
    public static void test_setNotifyUrl(final String url, final String urlFB, final String urlCC) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "test_setNotifyUrl url : " + url + " urlFB=" + urlFB +" urlCc : " + urlCC);
        }
        // This overload has no loaded check and no deferral, and it always sends an empty
        // microphone-feedback URL.
        setnotifyurl(checkParam(url), checkParam(urlFB), "", checkParam(urlCC));
    }

    /**
     * 旧接口，不再上报
     *
     * @param sid     业务会话ID
     * @param uid     业务用户ID
     * @param cid     客户端信息
     * @param net     网络情况
     * @param sn      访问的流名
     * @see #sessionStart(String, String, String, String, String, Map)
     * @deprecated 请改使用 sessionStart
     */
    public static void userStart(String sid, String uid, String cid, String net, String sn) {
    }

    /**
     * 旧接口，不再上报
     *
     * @param sid 业务会话ID
     * @see #sessionStop(String)
     * @deprecated 请改使用 sessionStop
     */
    public static void userStop(String sid) {
    }

    /**
     * 旧接口，不再上报
     *
     * @param sid 业务会话ID
     * @see #sessionDestroy(String)
     * @deprecated 请改使用 sessionDestroy
     */
    public static void userDestroy(String sid) {
    }

    /**
     * 上报会话开始及会话参数
     *
     * @param sid 业务会话ID
     * @param uid 业务用户ID
     * @param cid 客户端信息
     * @param net 网络情况
     * @param sn  访问的流名
     * @param params 参数
     */
    public static void sessionStart(String sid, String uid, String cid, String net, String sn, Map<String, String> params) {
        // Without the library the report is dropped, not queued for later.
        if (!isSoLoaded()) {
            return;
        }
        Logger.iif(LogEntry.logGetTransportId(), TAG, "sessionStart sid : " + sid + " uid : " + uid + " net : " + net + " sn : " + sn);
        // Each map entry adds "&key=" plus its value encoded by UrlSafeEncode, so two entries give
        // "&module=…&m_ver=…" in map iteration order; null params leave the string empty.
        String param = "";
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                param += "&" + entry.getKey() + "=" + UrlSafeEncode.encode(entry.getValue());
                Logger.iif(LogEntry.logGetTransportId(), TAG, "sessionStart " + entry.getKey() + ": " + entry.getValue());
            }
        }
        userstart(checkParam(sid), checkParam(uid), checkParam(cid), checkParam(net), checkParam(sn), checkParam(param));
    }

    /**
     * 上报会话停止
     *
     * @param sid 业务会话ID
     */
    public static void sessionStop(String sid) {
        if (!isSoLoaded()) {
            return;
        }
        Logger.iif(LogEntry.logGetTransportId(), TAG, "sessionStop sid : " + sid);
        userstop(checkParam(sid));
    }

    /**
     * 上报会话销毁
     *
     * @param sid 业务会话ID
     */
    public static void sessionDestroy(String sid) {
        if (!isSoLoaded()) {
            return;
        }
        Logger.iif(LogEntry.logGetTransportId(), TAG, "sessionDestroy=" + sid);
        userdestroy(checkParam(sid));
    }

    /**
     * 上报业务切入后台
     *
     * @param sid 业务会话ID
     */
    public static void userBackground(String sid) {
        // Unlike the session reports, the background, foreground, schedule and publish reports
        // call native code without an isSoLoaded guard, so they rely on the library already being
        // loaded.
        Logger.iif(LogEntry.logGetTransportId(), TAG, "userBackground sid : " + sid);
        userbackground(checkParam(sid));
    }

    /**
     * 上报业务切入前台
     *
     * @param sid 业务会话ID
     */
    public static void userForeground(String sid) {
        Logger.iif(LogEntry.logGetTransportId(), TAG, "userForeground sid : " + sid);
        userforeground(checkParam(sid));
    }

    /**
     * 上报调度开始
     *
     * @param sid 业务会话ID
     */
    public static void scheduleStart(String sid) {
        Logger.iif(LogEntry.logGetTransportId(), TAG, "scheduleStart sid : " + sid);
        schedulestart(checkParam(sid));
    }

    /**
     * 上报推流开始
     *
     * @param sid 业务会话ID
     */
    public static void pubOpen(String sid) {
        Logger.iif(LogEntry.logGetTransportId(), TAG, "pubOpen sid : " + sid);
        pubopen(checkParam(sid));
    }

    /**
     * 上报推流停止
     *
     * @param sid 业务会话ID
     */
    public static void pubDestroy(String sid) {
        Logger.iif(LogEntry.logGetTransportId(), TAG, "pubDestroy sid : " + sid);
        pubdestroy(checkParam(sid));
    }

    /**
     * Maps null or "" to DEFULT_EMPTY so native methods always receive a non-null string; any
     * other value passes through unchanged.
     */
    private static synchronized String checkParam(String value) {
        if (TextUtils.isEmpty(value)) {
            return DEFULT_EMPTY;
        }
        return value;
    }

    /**
     * 上报短视频上传数据
     *
     * @param kvlist 短视频上传数据
     */
    public static void notifyShortvideoUpload(String kvlist) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "notifyShortvideoUpload info=" + kvlist);
        }
        notifyshortvideoupload(kvlist);
    }

    /**
     * 上报数据
     *
     * @param sid            业务会话ID
     * @param type           上报数据类型
     * @param uploadDataInfo 视频相关信息
     */
    public static void notifyUploadData(String sid, int type, UploadDataInfo uploadDataInfo) {
        if (!isSoLoaded()) {
            return;
        }
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, TAG + ", notifyUploadData sid=" + sid + " type=" + type);
            // uploadDataInfo is dereferenced here only when logging is enabled; sid and the object
            // reach native code as given, without checkParam.
            Logger.d(TAG, TAG + ", uploadDataInfo: " + uploadDataInfo.toString());
        }
        notifyuploaddata(sid, type, uploadDataInfo);
    }

    /**
     * 通用统计接口
     *
     * @param sid            业务会话ID
     * @param businessSubID  业务位置
     * @param stage          阶段(st)
     * @param error          错误码(er)
     * @param kvList         自定义的kv字符串，如key=value&key2=value2
     */
    public static void notifyCommonStat(String sid, String businessSubID, int stage, int error, String kvList) {
        // The arguments go to native code exactly as given, with no empty-string normalization and
        // no loaded check.
        notifycommonstat(sid, businessSubID, stage, error, kvList);
    }

    /**
     * Report path that needs no native library: map entries with an empty key or value are
     * skipped, and the rest are appended as "&key=" plus the encoded value. bid, ver and mid come
     * from the static fields, so before the public coreOnAppStart has run they are appended as the
     * text "null".
     */
    public static void notifyWithoutJni(final String type, final String businessSubID, final String stage, final int error, final Map<String, String> params) {
        try {
            StringBuilder param = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                        param.append("&").append(entry.getKey()).append("=").append(UrlSafeEncode.encode(entry.getValue()));
                    }
                }
            }

            StringBuffer url = new StringBuffer();
            url.append("http://qos.live.example/vc.gif?")
                    .append("&bid=").append(mBid)
                    .append("&pid=").append("android")
                    .append("&ver=").append(mAppVer)
                    .append("&sdk_ver=").append(getVersion())
                    .append("&os=").append(Build.VERSION.RELEASE).append("_").append(Build.BRAND).append("_").append(Build.MODEL)
                    .append("&mid=").append(mMid)
                    .append("&tm=").append(System.currentTimeMillis())
                    .append("&r=").append(new Random().nextInt(Integer.MAX_VALUE))
                    .append("&way=").append("pub")
                    .append("&pro=").append("non")
                    .append("&ty=").append("debug")
                    .append("&bsid=").append(businessSubID)
                    .append("&st=").append(stage)
                    .append("&er=").append(error)
                    .append(param);

            Logger.d(TAG, "notifyWithoutJni " + url);
            // Any Throwable raised while building or sending the request is caught and ignored, so
            // callers never see a failure.
            new LCHttpGet(url.toString(), null, null).get();
        } catch (Throwable e) {
        }
    }

    /**
     * Returns the Java constant, not the version reported by the native library.
     */
    public static String getVersion() {
        return VERSION_2;
    }

    public static String getNativeVersion() {
        String ret = VERSION_2;
        try {
            // Asks the native library for its version; if that call throws, the error is logged
            // and the constant is returned instead.
            ret = getversion();
        } catch (Throwable e) {
            Logger.e(TAG, TAG + ", " + e.getMessage());
        }
        return ret;
    }

    /**
     * 上报 CPU 和 GPU的状态
     *
     * @param cpuStatus cpu 占用率
     * @param gpuStatus gpu 占用率
     */
    public static void notifyCpuGpuStatus(double cpuStatus, double gpuStatus) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "notifyCpuGpuStatus cpuStatus=" + cpuStatus + " gpuStatus=" + gpuStatus);
        }
        notifycpugpustatus(cpuStatus, gpuStatus);
    }

    /**
     * 上报 wifi 信号强度
     *
     * @param quality wifi信号强度
     */
    public static void notifyWifiQuality(int quality) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "notifyWifiQuality quality=" + quality);
        }
        notifywifiquality(quality);
    }

    /**
     * 上报 RTC 流状态
     *
     * @param sessionId   会话 ID
     * @param kvList      状态数据
     * @param rtcCallback 回调
     */
    public static void notifyRtcStreamStatus(String sessionId, String kvList, StatsRtcCallback rtcCallback) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "LiveCloud_Stats, notifyRtcStreamStatus  sessionId=" + sessionId + " kvList=" + kvList);
        }
        notifyrtcstreamstatus(checkParam(sessionId), checkParam(kvList), rtcCallback);
    }

    /**
     * 上报 RTC 合流状态
     *
     * @param sessionId   会话 ID
     * @param kvList      状态数据
     * @param rtcMergeStreamCallback 回调
     */
    public static void notifyRtcMergeStreamStatus(String sessionId, String kvList, StatsRtcCallback rtcMergeStreamCallback) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "LiveCloud_Stats, notifyRtcMergeStreamStatus  sessionId=" + sessionId + " kvList=" + kvList);
        }
        notifyrtcmergestreamstatus(checkParam(sessionId), checkParam(kvList), rtcMergeStreamCallback);
    }

    /**
     * 初始化，请尽可能早的进行初始化
     *
     * @param bid   business id
     * @param ver   业务版本号
     * @param mid   设备唯一识别码
     * @param urlCc 云控下发接口的 url
     */
    private static void coreOnAppStart(String bid, String ver, String mid, String urlCc) {
        // Native start-up sequence, run only once the library is loaded. For a device whose
        // release is "11", model becomes "<brand>_<model>" and os becomes "11_<brand>_<model>".
        String pid = "android";
        String model = Build.BRAND + "_" + Build.MODEL;
        String os = Build.VERSION.RELEASE;
        os += "_" + model;
        // LogEntry is initialized on a separate thread, so the log call below may run before that
        // initialization finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogEntry.init(mContext, bid);
            }
        }).start();
        Logger.iif(LogEntry.logGetTransportId(), TAG, "coreOnAppStart bid=%s, ver=%s, mid=%s, urlCc=%s, os=%s", bid, ver, mid, urlCc, os);
        setCodecInfo(bid, ver, mid, urlCc);
        // A native failure is reported and then rethrown, so the settings, cloud-control and
        // network steps below are skipped.
        try {
            coreonappstart(checkParam(bid), pid, checkParam(ver), os, checkParam(mid), model, checkParam(urlCc), null);
        } catch (Throwable e) {
            SoErrorReport.report("coreOnAppStart", -1, false, false);
            throw e;
        }
        GPWebrtcSettings.getInstance().loadConfig();
        CloudControlManager.getInstance().loadConfig(mContext, urlCc, bid, ver, new CloudControlManager.updateConfigCallback() {
            @Override
            public void updateConfigFinish() {
                // When CloudControlManager reports that the update has finished, its JSON is
                // parsed, and a null result leaves every setting unchanged. A nonzero upload_dump
                // starts the crash-dump reporter, write_file_log switches file logging on or off,
                // and the whole object is passed to native code.
                CloudControlTrans cloudControl = CloudControlTrans.fromJsonString(CloudControlManager.getInstance().getConfigJson());
                if (cloudControl != null) {
                    if (cloudControl.upload_dump != 0) {
                        Logger.d(TAG, "GPBreakPad. open upload dump.");
                        GPBreakPad.getInstance().init(mContext, bid, "ANDROID", ver, getVersion(), mid);
                    }
                    Logger.LOG_WRITE_FILE_LOG_ENABLE = (cloudControl.write_file_log != 0);
                    setCloudControlTrans(cloudControl);
                }
            }
        });
        NetworkStateMonitor.getInstance().registerNetworkChangeListener(mContext, new NetworkStateMonitor.NetworkChangeListener() {
            @Override
            public void onNetworkChange(NetworkInfo networkInfo, String netType) {
                // Any connected or connecting network is reported as NC_TYPE_OTHERS; a non-empty
                // netType is sent separately, even when there is no connection.
                if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                    Logger.d(TAG, TAG + ", is connected, call networkChange!!");
                    Stats.networkChange(Stats.NC_TYPE_OTHERS);
                } else {
                    Logger.d(TAG, TAG + ", not connect");
                }
                if (!TextUtils.isEmpty(netType)) {
                    notifySetNetworkType(netType);
                }
            }
        });
    }

    public static void coreOnAppStart(final Context context, final String bid, final String ver, final String mid, final String urlCc) {
        // The identifiers are stored before the loaded check, so getBid and notifyWithoutJni work
        // even when the native start-up is deferred.
        mContext = context.getApplicationContext();
        mBid = bid;
        mAppVer = ver;
        mMid = mid;
        loadLibrary();

        // Holds its own copies of the arguments so the start-up can run later from
        // RunnableManager.
        class StartRunnable implements Runnable {
            private String bid;
            private String ver;
            private String mid;
            private String urlCc;

            StartRunnable(String bid, String ver, String mid, String urlCc) {
                this.bid = bid;
                this.ver = ver;
                this.mid = mid;
                this.urlCc = urlCc;
            }

            @Override
            public void run() {
                Logger.i(TAG, "coreOnAppStart: runnable run");
                coreOnAppStart(bid, ver, mid, urlCc);
            }
        }

        Runnable runnable = new StartRunnable(bid, ver, mid, urlCc);
        // Starts up now if the library is present; otherwise SoLoadTool.verifyLibrary runs this
        // runnable after a successful plugin load.
        if (isSoLoaded()) {
            runnable.run();
        } else {
            Logger.i(TAG, "coreOnAppStart: no so");
            RunnableManager.getInstance().addRunnable(runnable);

        }
    }

    /**
     * Probes by calling getversion, where an UnsatisfiedLinkError or any other Throwable means not
     * loaded. SoLoadTool caches only the true result.
     */
    public static boolean isSoLoaded() {
        boolean isSoLoaded = false;
        try {
            getversion();
            isSoLoaded = true;
        } catch (Throwable e) {
        }
        return isSoLoaded;
    }

    public static void coreOpenUdxLib(String cacheDir) {

        coreopenudxlib(cacheDir);
    }

    public static void coreOpenLuaLib(String cacheDir) {

        coreopenlualib(cacheDir);
    }

    /**
     * 设置默认上报域名
     */
    public static void setUploadDefaultDomainNames(String uploadStatsUrl) {

        setuploaddefaultdomainnames(uploadStatsUrl);
    }

    /**
     * 设置云端下发的参数
     *
     * @return native 返回值，调用异常时返回 -1
     */
    public static int setCloudControlTrans(CloudControlTrans setting) {
        // A missing library or any native error yields -1 instead of an exception.
        try {
            return setcloudcontroltrans(setting);
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 解密配置
     */
    public static String decryptConfig(byte[] data) {
        // Passes the bytes straight to the native decrypt with no handling on the Java side.
        return decrypt(data);
    }

    /**
     * 解密
     */
    public static native String decrypt(byte[] data);

    /**
     * 通过JNI通知网络类型
     */
    public static void notifySetNetworkType(String netType) {
        // Also called by the network listener installed at start-up whenever it receives a
        // non-empty network type.
        notifysetnetworktype(netType);
    }
}
