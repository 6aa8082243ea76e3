/*
 * Bridges Java callers to a native statistics library through static wrappers that turn null or
 * empty strings into "", log, and forward to native methods, with most session calls gated on the
 * library being callable and on app-start init having run. Setup goes through
 * coreOnAppStart(Context, ...), which stores app identity in static fields and then runs the
 * native start at once or queues it with RunnableManager. The native start sets mJniInit, pushes
 * cloud-control settings to native code and registers for network changes. When the native path is
 * not ready or throws, common stats are instead sent as an HTTP GET query string.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LCHttpGet;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.network.NetworkStateMonitor;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.sdk.ServiceAreaConfig;
import com.qihoo.livecloud.settings.GPWebrtcSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every member is static, so this class is one process-wide facade; the fields below are shared by
 * all callers and are never cleared once set.
 */
public class Stats {
    public static final String TAG = "LiveCloud_Stats";
    /**
     * Returned by checkParam for null or empty input, and used as the default bsid by the shorter
     * coreOnAppStart overloads.
     */
    public static final String DEFULT_EMPTY = "";

    /**
     * Holds the application context from notifyAppStart or coreOnAppStart; while it is null, the
     * package name is left out of every query string built below.
     */
    private static Context mContext = null;
    /**
     * mBid, mAppVer and mMid are set only by coreOnAppStart(Context, ...) and are read when
     * notifyWithoutJni and getCommonUrlParam build report parameters.
     */
    private static String mBid = null;
    private static String mAppVer = null;
    private static String mMid = null;

    /**
     * Becomes true only after the native app-start call returns without throwing, and nothing sets
     * it back; together with isSoLoaded it gates the session and common-stat methods.
     */
    private static boolean mJniInit = false;

    public static Context getContext() {
        return mContext;
    }

    public static String getBid(){
        return mBid;
    }

    static {
        // loadLibrary runs again from both start methods, so what a repeated load does is left to
        // LocalSoLoadManager.
        loadLibrary();
    }

    private static void loadLibrary() {
        LocalSoLoadManager.getInstance().loadSo("transcore");
    }

    /**
     * Type codes for networkchange; the network listener registered in coreOnAppStart only ever
     * sends NC_TYPE_OTHERS, and only while connected.
     */
    public static final int NC_TYPE_TOWIFI = 0;
    public static final int NC_TYPE_OTHERS = 1;

    /**
     * Native entry points are bound when the library loads; calling one before then throws
     * UnsatisfiedLinkError, which is why isSoLoaded probes getversion and several wrappers catch
     * Throwable.
     */
    private native static void notifygpszoneinfo(double longitude, double latitude);
    private native static void networkchange(int type);
    private native static void notifytriggercloud(String bid, String ver);
    private native static void notifyappstart(String bid, String pid, String ver,
                                              String os, String mid, String urlCc, Map<String, Object> newParams);
    private native static void setnotifyurl(String url, String urlFB, String urlMicFB, String urlCC);
    private native static void setuploaddefaultdomainnames(String url);


    private native static void userstart(String sid, String uid, String cid, String net, String sn, String params);
    private native static void userstop(String sid);
    private native static void userstopparams(String sid, String param);
    private native static void userdestroy(String sid);
    private native static void userbackground(String sid);
    private native static void userforeground(String sid);
    private native static void schedulestart(String sid);
    private native static void pubopen(String sid);
    private native static void pubdestroy(String sid);

    private native static void notifyaddextparams(String sid, String params);

    private native static int localauchcheck(String packageName);

    private native static void notifyshortvideoupload(String info);
    private native static void notifyuploaddata(String sid, int stageType, UploadDataInfo uploadDataInfo);

    private native static void notifycommonstat(String sid, String businessSubID,
                                                int st, int error, String kvList);

    private native static void notifycommonstatex(String sid, String ak, String sk, String net,
                                                  String businessSubID, int st, int error, String kvList);

    private native static String getversion();
    private native static void notifycpugpustatus(double cpuStatus, double gpuStatus);
    private native static void notifywifiquality(int quality);
    private native static void notifyrtcstreamstatus(String sessionId, String kvList, StatsRtcCallback rtcCallback);
    private native static void notifyrtcmergestreamstatus(String sessionId, String kvList,
                                                         StatsRtcCallback rtcMergeStreamCallback);

    private native static void coreonappstart(String bid, String pid, String ver,
                                              String os, String mid, String model, String urlCc, Map<String, Object> newParams);

    private native static void coreopenudxlib(String path);
    private native static void coreopenlualib(String path);

    /**
     * These three are public and reach native code directly, with no load check.
     */
    public native static String getak();
    public native static String getsk();
    public native static String getSign(String url);

    private native static int setcloudcontroltrans(CloudControlTrans setttings);
    private native static void notifysetnetworktype(String net);
    private native static void notifyinnersettrans264(String sid, int trans264);
    private native static void notifysetservicearea(String area, String bsid);

    /**
     * Forwards to native code at once, with no mJniInit or load check and no checkParam on sid.
     */
    public static void setTrans264(String sid, int trans264) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "setTrans264  sid: " + sid + ", trans264 : " + trans264);
        }
        notifyinnersettrans264(sid, trans264);
    }

    public static void notifyGpsZoneInfo(double longitude, double latitude){
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "notifyGpsZoneInfo longitude : " + longitude + ", latitude : " + latitude);
        }
        notifygpszoneinfo(longitude, latitude);
    }

    public static void networkChange(int type){
        networkchange(type);
    }

    /**
     * Does not call native code; the refresh goes through CloudControlManager instead.
     */
    public static void notifyTriggerCloud(String bid, String ver){
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "notifyTriggerCloud bid : " + bid + " ver : " + ver);
        }
        /* 1.云控 */
        CloudControlManager.getInstance().updateGodSeesConfig();
    }

    @Deprecated
    public static void notifyAppStart(Context context,String bid, String ver, String os, String mid, String urlCc){
        // Keeping the application context rather than the caller's keeps the static field from
        // holding a shorter-lived context such as an Activity.
        mContext = context.getApplicationContext();
        loadLibrary();
        // The caller's os value gets brand and model appended, so "10" becomes
        // "10_<brand>_<model>".
        os = os + "_" + Build.BRAND + "_" + Build.MODEL;

        Logger.iif(LogEntry.logGetTransportId(), TAG,
                "notifyAppStart bid : " + bid + " ver : " + ver + " os : " + os + " mid : " + mid + " urlCc : " + urlCc);

        /* 1.码控 */
        setCodecInfo(bid, ver, mid);

        // The platform id is fixed as "ANDROID", and no extra parameter map is passed.
        notifyappstart(checkParam(bid), "ANDROID", checkParam(ver), checkParam(os), checkParam(mid), checkParam(urlCc), null);
    }

    /**
     * The three values are set on the CodecConfig singleton before the server fetch starts, so the
     * fetch is issued after they are in place.
     */
    private static void setCodecInfo(String bid, String ver, String mid){
        CodecConfig.getInstance().setBid(bid);
        CodecConfig.getInstance().setVer(ver);
        CodecConfig.getInstance().setMid(mid);
        CodecConfig.getInstance().getCodecConfigFromServer();
    }

    /**
     *
     * @param url                统计rtc的主url
     * @param urlFB             统计的备url
     * @param urlMicFB          mic统计数据专用的备域名url
     * @param urlCC             云控的url
     */
    public static void test_setNotifyUrl(String url,String urlFB, String urlMicFB, String urlCC) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "test_setNotifyUrl url : " + url + " urlFB=" + urlFB + " urlMicFB: " + urlMicFB + " urlCc : " + urlCC);
        }

        // Copies the four URLs into fields so the same call can run now or later from
        // RunnableManager.
        class SetNotifyUrlRunnable implements Runnable {

            private String url;
            private String urlFB;
            private String urlMicFB;
            private String urlCC;

            SetNotifyUrlRunnable(String url, String urlFB, String urlMicFB, String urlCC){
                this.url = url;
                this.urlFB = urlFB;
                this.urlMicFB = urlMicFB;
                this.urlCC = urlCC;
            }

            @Override
            public void run() {
                Logger.i(TAG, "test_setNotifyUrl: runnable run");
                // CloudControlManager gets the cloud-control URL before the native side receives
                // all four URLs.
                CloudControlManager.getInstance().setConfigUrl(checkParam(urlCC));
                setnotifyurl(checkParam(url), checkParam(urlFB), checkParam(urlMicFB), checkParam(urlCC));
            }
        }

        Runnable runnable = new SetNotifyUrlRunnable(url, urlFB, urlMicFB, urlCC);
        // If the library check has not finished or getversion fails, the work is queued on
        // RunnableManager rather than calling native code and failing.
        if(isSoLoaded()) {
            runnable.run();
        } else {
            Logger.i(TAG, "test_setNotifyUrl: no so");
            RunnableManager.getInstance().addRunnable(runnable);
        }
    }

    /**
     * Unlike the four-argument form, this calls native code at once with no load check or
     * queueing, leaves CloudControlManager's URL as it is, and sends "" for the mic fallback URL.
     */
    public static void test_setNotifyUrl(String url, String urlFB, String urlCC){
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "test_setNotifyUrl url : " + url + " urlFB=" + urlFB + " urlCc : " + urlCC);
        }

        setnotifyurl(checkParam(url), checkParam(urlFB), "", checkParam(urlCC));
    }

    public static void userStart(String sid, String uid, String cid, String net, String sn) {

    }
    public static void userStop(String sid) {

    }
    public static void userDestroy(String sid) {

    }

    /**
     * Returns false without doing anything until init has run and the library answers; otherwise
     * it returns true after handing the session to native code.
     */
    public static boolean sessionStart(String sid, String uid, String cid, String net, String sn, Map<String, String> params) {
        if (!mJniInit || !isSoLoaded()) {
            return false;
        }

        // Builds "&key=value" pairs with keys as given and values passed through UrlSafeEncode, so
        // {a=1} with package com.x gives "&a=1&package=com.x", leading '&' included.
        StringBuilder paramTmp = new StringBuilder();
        if(params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                paramTmp.append("&").append(entry.getKey()).append("=").append(UrlSafeEncode.encode(entry.getValue()));
            }
        }
        // The package pair is appended last, so a caller key named "package" shows up twice in the
        // string.
        if(mContext != null) {
            paramTmp.append("&").append(SESSION_PARAM_APP_PACKANGE_NAME).append("=").append(mContext.getPackageName());
        }
        String param = paramTmp.toString();

        Logger.iif(LogEntry.logGetTransportId(), TAG,
                "sessionStart sid : " + sid  + " uid : " + uid + " net : " + net + " sn : " + sn + " params : " + param);

        userstart(checkParam(sid), checkParam(uid), checkParam(cid), checkParam(net), checkParam(sn), checkParam(param));

        return true;
    }

    public static void sessionStop(String sid) {
        if (!mJniInit || !isSoLoaded()) {
            return;
        }

        Logger.iif(LogEntry.logGetTransportId(), TAG, "sessionStop sid : " + sid);

        userstop(checkParam(sid));
    }

    /**
     * Same query-string building as sessionStart, but without the package pair.
     */
    public static void sessionStop(String sid, Map<String, String> params){
        if (!mJniInit || !isSoLoaded()) {
            return;
        }

        StringBuilder paramTmp = new StringBuilder();
        if(params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                paramTmp.append("&").append(entry.getKey()).append("=").append(UrlSafeEncode.encode(entry.getValue()));
            }
        }
        String param = paramTmp.toString();

        Logger.iif(LogEntry.logGetTransportId(), TAG, "sessionStop sid : " + sid + " param : " + param);

        // A null or empty map yields "", and then the plain stop is used.
        if (!TextUtils.isEmpty(param)) {
            // If the loaded library has no binding for userstopparams, the UnsatisfiedLinkError
            // falls back to the plain stop, and the parameters are dropped.
            try {
                userstopparams(checkParam(sid), param);
            } catch (UnsatisfiedLinkError e) {
                userstop(checkParam(sid));
            }
        } else {
            userstop(checkParam(sid));
        }
    }

    /**
     * Gated like sessionStart and sessionStop, so it does nothing before init.
     */
    public static void sessionDestroy(String sid) {
        if (!mJniInit || !isSoLoaded()) {
            return;
        }

        Logger.iif(LogEntry.logGetTransportId(), TAG, "sessionDestroy=" + sid);

        userdestroy(checkParam(sid));
    }

    /**
     * This call and the four after it are not gated on mJniInit or isSoLoaded; they call native
     * code directly after checkParam.
     */
    public static void userBackground(String sid){
        Logger.iif(LogEntry.logGetTransportId(), TAG, "userBackground sid : " + sid);

        userbackground(checkParam(sid));
    }

    public static void userForeground(String sid){
        Logger.iif(LogEntry.logGetTransportId(), TAG, "userForeground sid : " + sid);

        userforeground(checkParam(sid));
    }

    public static void scheduleStart(String sid){
        Logger.iif(LogEntry.logGetTransportId(), TAG, "scheduleStart sid : " + sid);

        schedulestart(checkParam(sid));
    }

    public static void pubOpen(String sid){
        Logger.iif(LogEntry.logGetTransportId(), TAG, "pubOpen sid : " + sid);

        pubopen(checkParam(sid));
    }

    public static void pubDestroy(String sid){
        Logger.iif(LogEntry.logGetTransportId(), TAG, "pubDestroy sid : " + sid);

        pubdestroy(checkParam(sid));
    }

    /**
     * Maps null and "" to DEFULT_EMPTY and returns anything else unchanged, whitespace included,
     * so native code gets no null strings from callers that use it.
     */
    private static synchronized String checkParam(String param) {
        if (TextUtils.isEmpty(param)) {
            return DEFULT_EMPTY;
        }
        return param;
    }

    public static void notifyShortvideoUpload(String info) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "notifyShortvideoUpload info=" + info);
        }
        notifyshortvideoupload(info);
    }

    /**
     * Gated like the session calls, but sid goes to native code without checkParam.
     */
    public static void notifyUploadData(String sid, int stageType, UploadDataInfo uploadDataInfo) {
        if (!mJniInit || !isSoLoaded()) {
            return;
        }
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "LiveCloud_Stats, notifyUploadData sid=" + sid + " type=" + stageType);
            Logger.d(TAG, "LiveCloud_Stats, uploadDataInfo: " + uploadDataInfo.toString());
        }
        notifyuploaddata(sid, stageType, uploadDataInfo);
    }

    /**
     * Same as the next overload with a null uid, which sessionStart turns into "".
     */
    public static void notifyWithJniOrAndroid(String type, String businessSubID,
                                              String stage, int error, Map<String, String> param) {
        notifyWithJniOrAndroid(null, type, businessSubID, stage, error, param);
    }

    public static void notifyWithJniOrAndroid(String uid, String type, String businessSubID,
                                              String stage, int error, Map<String, String> param) {
        // The HTTP path is used whenever native stats cannot be used yet, so the report is still
        // sent.
        if (!mJniInit || !isSoLoaded()) {
            notifyWithoutJni(type, businessSubID, stage, error, param);
        } else {
            try {
                // The sid only has to label a one-off session: an MD5 of the current millis plus a
                // random int.
                String sid = MD5.encryptMD5(String.valueOf(System.currentTimeMillis()) + String.valueOf(new Random().nextInt()));
                String net =  NetUtil.getNetworkTypeName(getContext());
                // The params travel with the session start, which is why the common stat below is
                // sent with an empty kvList.
                sessionStart(sid, uid, null, net, null, param);
                // A stage that is not a number throws NumberFormatException here, and the catch
                // below switches to the HTTP path.
                notifycommonstat(sid, businessSubID, Integer.valueOf(stage), error, "");
                sessionStop(sid);
                sessionDestroy(sid);
            } catch (Throwable e) {
                notifyWithoutJni(type, businessSubID, stage, error, param);
            }
        }
    }
    
    /**
     * Unlike the map overload, arguments reach native code as given, without checkParam.
     */
    public static void notifyCommonStat(String sid, String businessSubID, int st, int error, String kvList) {
        if (!mJniInit || !isSoLoaded()) {
            return;
        }

        notifycommonstat(sid, businessSubID, st, error, kvList);
    }

    /**
     * Entries with an empty key or value are skipped here, unlike sessionStart, and no package
     * pair is added.
     */
    public static void notifyCommonStat(String sid, String businessSubID, int st, int error, Map<String, String> params) {
        if (!mJniInit || !isSoLoaded()) {
            return;
        }

        StringBuilder param = new StringBuilder();
        if(params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                    param.append("&").append(entry.getKey()).append("=").append(UrlSafeEncode.encode(entry.getValue()));
                }
            }
        }
        String kvStr = param.toString();
        Logger.i(TAG, "notifyCommonStat kvStr= " + kvStr);

        Logger.iif(LogEntry.logGetTransportId(), TAG, "notifyCommonStat sid : " + sid
                + " businessSubID : " + businessSubID
                + " st:" + st + ",error: " + error
                + ",kvStr:" + kvStr);

        notifycommonstat(checkParam(sid), checkParam(businessSubID), st, error, checkParam(kvStr));
    }
    
    /**
     * Sends uid, cid and net together with the stat in one native call, with no separate session
     * start, stop or destroy, and adds the package pair.
     */
    private static void notifyCommonStatEx(String sid, String uid, String cid, String net, String businessSubID, int st, int error,Map<String, String> params) {
        if (!mJniInit || !isSoLoaded()) {
            return;
        }

        StringBuilder param = new StringBuilder();
        if(params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                    param.append("&").append(entry.getKey()).append("=").append(UrlSafeEncode.encode(entry.getValue()));
                }
            }
        }
        if(mContext != null) {
            param.append("&").append(SESSION_PARAM_APP_PACKANGE_NAME).append("=").append(mContext.getPackageName());
        }
        String kvStr = param.toString();
        Logger.d(TAG, "notifyCommonStat kvStr= " + kvStr);

        notifycommonstatex(checkParam(sid), checkParam(uid), checkParam(cid), checkParam(net), checkParam(businessSubID), st, error, checkParam(kvStr));
    }

    /**
     * Sends one report as an HTTP GET; any Throwable is caught and ignored, so callers get no sign
     * that sending failed.
     */
    public static void notifyWithoutJni(String type, String businessSubID,
                                        String stage, int error, Map<String, String> param) {
        try {
            // If the cached cloud-control JSON has no_stats_upload set to 1, nothing is sent.
            CloudControlTrans cloudControl = CloudControlTrans.fromJsonString(CloudControlManager.getInstance().getConfigJson());
            if(cloudControl != null && cloudControl.no_stats_upload == 1) {
                return;
            }

            StringBuilder params = new StringBuilder();
            if(param != null) {
                for (Map.Entry<String, String> entry : param.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                        params.append("&").append(entry.getKey()).append("=").append(UrlSafeEncode.encode(entry.getValue()));
                    }
                }
            }

            // The report goes to the stat URL of the SDK config, and to the default host before init.
            QHVCSdkConfig sdkConfig = QHVCSdk.getInstance().getConfig();
            String statUrl = sdkConfig != null ? sdkConfig.getStatUrl() : null;
            StringBuffer url = new StringBuffer();
            // The "?" is followed by "&bid=", so the query begins "?&bid=...". bid, ver, mid,
            // type, bsid and stage are appended unencoded, and the os text is encoded.
            url.append(TextUtils.isEmpty(statUrl) ? "http://qos.stats.example/vc.gif" : statUrl).append("?")
                    .append("&bid=").append(mBid)
                    .append("&pid=").append("android")
                    .append("&ver=").append(mAppVer)
                    .append("&c_ver=").append(getNativeVersion())
                    .append("&os=").append(UrlSafeEncode.encode(Build.VERSION.RELEASE + "_"
                            + Build.BRAND + "_" +Build.MODEL))
                    .append("&mid=").append(mMid)
                    .append("&tm=").append(System.currentTimeMillis())
                    .append("&r=").append(new Random().nextInt(Integer.MAX_VALUE))
                    .append("&way=").append("pub")
                    .append("&pro=").append("non")
                    .append("&ty=").append(type)
                    .append("&bsid=").append(businessSubID)
                    .append("&st=").append(stage)
                    .append("&er=").append(error)
                    .append(params);
            if(mContext != null) {
                url.append("&").append(SESSION_PARAM_APP_PACKANGE_NAME).append("=").append(mContext.getPackageName());
            }

            Logger.d(TAG, "notifyWithoutJni " + url);

            // A null callback means the response is not looked at.
            new LCHttpGet(url.toString(), null, null).get();
        } catch (Throwable e) {
        }

    }

    public static final String SESSION_PARAM_MODULE = "module";
    public static final String SESSION_PARAM_MODULE_VERSION = "sdk_ver";
    public static final String SESSION_PARAM_APP_PACKANGE_NAME = "package";
    public static final String SESSION_PARAM_SO_VERSION = "so_ver";

    /**
     * Returned by getVersion and sent as sdk_ver by getCommonUrlParam.
     */
    private final static String VERSION_2 = "2.8.8" + "." + "21060902";

    public static String getVersion() {
        return VERSION_2;
    }

    public static String getNativeVersion() {
        String version = "0.0.0.0";
        try {
            version = getversion();
        } catch (Throwable e) {
            Logger.e(TAG, TAG + ", " + e.getMessage());
        }
        return  version;
    }

    public static void notifyCpuGpuStatus(double cpuStatus, double gpuStatus) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "notifyCpuGpuStatus cpuStatus=" + cpuStatus + " gpuStatus=" + gpuStatus);
        }

        notifycpugpustatus(cpuStatus, gpuStatus);
    }

    public static void notifyWifiQuality(int quality) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "notifyWifiQuality quality=" + quality);
        }
        notifywifiquality(quality);
    }

    /**
     * Starts true and is reset each time setCloudControlToTranscore applies a config; here it is
     * read only by notifyRtcStreamStatus.
     */
    private static AtomicBoolean mEnableStats = new AtomicBoolean(true);

    public static void notifyRtcStreamStatus(String sessionId, String kvList, StatsRtcCallback rtcCallback) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "LiveCloud_Stats, notifyRtcStreamStatus  sessionId=" + sessionId + " kvList=" + kvList);
        }
        // When stats are switched off, the RTC stream report is dropped without a call to native
        // code.
        if (mEnableStats.get()) {
            notifyrtcstreamstatus(checkParam(sessionId), checkParam(kvList), rtcCallback);
        }
    }

    public static void notifyRtcMergeStreamStatus(String sessionId, String kvList, StatsRtcCallback rtcMergeStreamCallback) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "LiveCloud_Stats, notifyRtcMergeStreamStatus  sessionId=" + sessionId + " kvList=" + kvList);
        }
        notifyrtcmergestreamstatus(checkParam(sessionId), checkParam(kvList), rtcMergeStreamCallback);
    }

    private static void coreOnAppStart(String bid, String ver, String mid, String urlCc, final String bsid,
                                       final boolean enableCloudControl) {
        // pid here is lower-case "android", and the os string starts with the release rather than
        // the caller's value.
        String pid = "android";
        String model = Build.MODEL;
        final String os = Build.VERSION.RELEASE + "_" + Build.BRAND + "_" + Build.MODEL;

        // LogEntry.init runs on a new thread, so it proceeds alongside the native start below;
        // nothing here waits for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                QHVCSdkConfig sdkConfig = QHVCSdk.getInstance().getConfig();
                String keyLogPath = null;
                if (sdkConfig != null) {
                    keyLogPath = sdkConfig.getKeyLogPath();
                }
                LogEntry.init(mContext, bid, keyLogPath);
            }
        }).start();

        Logger.iif(LogEntry.logGetTransportId(), TAG, "coreOnAppStart bid=%s, ver=%s, mid=%s, urlCc=%s, os=%s, area=%s",
                bid, ver, mid, urlCc, os, ServiceAreaConfig.getCurrentArea());

        // brand and sys_ver are URL-encoded, while serviceArea and bsid go in raw.
        Map<String, Object> params = new HashMap<>();
        params.put("brand", UrlSafeEncode.encode(Build.BRAND));
        params.put("sys_ver", UrlSafeEncode.encode(Build.VERSION.RELEASE));
        params.put("serviceArea", ServiceAreaConfig.getCurrentArea());
        params.put("bsid", bsid);
        // On failure the error goes to SoErrorReport and is thrown again, so mJniInit stays false
        // and cloud control and network monitoring are not set up.
        try {
            coreonappstart(checkParam(bid), pid, checkParam(ver), os, checkParam(mid), model, checkParam(urlCc), params);
        } catch (Throwable e) {
            SoErrorReport.report("coreOnAppStart", -1, false, false);
            throw e;
        }

        // Set only after the native start succeeds; from now on the gated session and stat methods
        // reach native code, provided isSoLoaded also passes.
        mJniInit = true;

        // firstUpdate true makes updateCloudControl load the config rather than clear the cache
        // and reload it.
        updateCloudControl(enableCloudControl, true);

        // Native code gets a network type before the first change callback arrives.
        notifySetNetworkType("unkown");
        NetworkStateMonitor.getInstance().registerNetworkChangeListener(mContext, new NetworkStateMonitor.NetworkChangeListener() {
            @Override
            public void onNetworkChange(NetworkInfo networkInfo, String curNetwork) {
                // Connectivity changes only reach networkchange while connected or connecting, but
                // the type name below is forwarded whenever it is non-empty, even when
                // disconnected.
                if(networkInfo != null && networkInfo.isConnectedOrConnecting()){
                    Logger.d(TAG, "LiveCloud_Stats, is connected, call networkChange!!");
                    networkChange(NC_TYPE_OTHERS);
                } else {
                    Logger.d(TAG, "LiveCloud_Stats, not connect");
                }

                if(!TextUtils.isEmpty(curNetwork)){
                    notifySetNetworkType(curNetwork);
                }
            }
        });
    }

    /**
     * Reads identity and flags from the SDK config rather than from arguments, and logs an error
     * doing nothing else if that config is null.
     */
    public static void updateCloudControl(final boolean enableCloudControl, boolean firstUpdate) {
        QHVCSdkConfig sdkConfig = QHVCSdk.getInstance().getConfig();
        if (sdkConfig != null) {
            final String appId = sdkConfig.getAppId();
            final String ver = sdkConfig.getAppVersion();
            final String mid = sdkConfig.getMachineId();
            final boolean enableStats = sdkConfig.getEnableStats();

            // Codec config and WebRTC settings are only loaded when cloud control is enabled.
            if (enableCloudControl){
                CodecConfig.getInstance().setUrlCc(sdkConfig.getControlUrl());
                setCodecInfo(appId, ver, mid);

                GPWebrtcSettings.getInstance().loadConfig(mContext);
            }

            // The cached config is applied at once, and the callback applies it again once loading
            // or reloading finishes.
            setCloudControlToTranscore(enableStats);

            CloudControlManager.updateConfigCallback updateConfigCallback = new CloudControlManager.updateConfigCallback() {
                @Override
                public void updateConfigFinish() {
                    setCloudControlToTranscore(enableStats);
                }
            };

            CloudControlManager.getInstance().setEnableCloudControl(enableCloudControl);

            // The first update loads from the control URL, while later updates clear the local
            // cache and reload it.
            if (firstUpdate) {
                CloudControlManager.getInstance().loadConfig(mContext, sdkConfig.getControlUrl(), appId, ver, updateConfigCallback);
            } else {
                CloudControlManager.getInstance().clearLocalCache();
                CloudControlManager.getInstance().reloadConfig(updateConfigCallback);
            }
        } else {
            Logger.e(TAG, "updateCloudControl error! QHVCSdkConfig is NULL!");
        }
    }

    /**
     * Turns the cached cloud-control JSON into settings for native code; when it yields null,
     * nothing changes, mEnableStats included.
     */
    public static void setCloudControlToTranscore(boolean enableStats) {
        CloudControlTrans cloudControl = CloudControlTrans.fromJsonString(CloudControlManager.getInstance().getConfigJson());
        if(cloudControl != null){
            // Any non-zero write_file_log turns file logging on.
            Logger.LOG_WRITE_FILE_LOG_ENABLE = (cloudControl.write_file_log != 0);

            // Only 0 keeps stats on; every other value turns them off.
            if (cloudControl.no_stats_upload == 0) {
                mEnableStats.set(true);
            }else {
                mEnableStats.set(false);
            }

            // A local false overrides the server: with no_stats_upload 0 and enableStats false,
            // native code gets 1 and mEnableStats ends false.
            if (!enableStats) {
                cloudControl.no_stats_upload = 1;
                mEnableStats.set(false);
            }

            setCloudControlTrans(cloudControl);
        }
    }

    @Deprecated
    public static void coreOnAppStart(Context context, String bid, String ver, String mid, String urlCc){
        // Defaults to an empty bsid with cloud control enabled.
        coreOnAppStart(context, bid, ver, mid, urlCc, DEFULT_EMPTY, true);
    }

    public static void coreOnAppStart(Context context, String bid, String ver, String mid, String urlCc,
                                      final boolean enableCloudControl){
        // Defaults bsid to DEFULT_EMPTY.
        coreOnAppStart(context, bid, ver, mid, urlCc, DEFULT_EMPTY, enableCloudControl);
    }

    public static void coreOnAppStart(Context context, String bid, String ver, String mid, String urlCc, final String bsid,
                                      final boolean enableCloudControl){
        // The identity fields are set before loadLibrary and before any deferral, so the HTTP
        // fallback has them even while the native start is queued.
        mContext = context.getApplicationContext();
        mBid = bid;
        mAppVer = ver;
        mMid = mid;
        loadLibrary();

        // bid, ver, mid and urlCc are copied into fields, while bsid and enableCloudControl are
        // captured from the final parameters.
        class StartRunnable implements Runnable {

            private String bid;
            private String ver;
            private String mid;
            private String urlCc;

            StartRunnable(String bid, String ver, String mid, String urlCc){
                this.bid = bid;
                this.ver = ver;
                this.mid = mid;
                this.urlCc = urlCc;
            }

            @Override
            public void run() {
                Logger.i(TAG, "coreOnAppStart: runnable run");
                coreOnAppStart(bid, ver, mid, urlCc, bsid, enableCloudControl);
            }
        }

        Runnable runnable = new StartRunnable(bid, ver, mid, urlCc);
        // Same run-now-or-queue choice as test_setNotifyUrl; when queued, mJniInit stays false
        // until the queued start runs.
        if(isSoLoaded()) {
            runnable.run();
        } else {
            Logger.i(TAG, "coreOnAppStart: no so");
            RunnableManager.getInstance().addRunnable(runnable);
        }
    }

    /**
     * Returns false until LocalSoLoadManager reports its check finished; after that it calls
     * getversion each time and treats any Throwable, such as UnsatisfiedLinkError, as not loaded.
     */
    public static boolean isSoLoaded() {
        if(!LocalSoLoadManager.isApkCheckFinish()){
            return false;
        }

        boolean isSoLoaded = false;
        try {
            getversion();
            isSoLoaded = true;
        } catch (Throwable e) {
        }
        return isSoLoaded;
    }

    public static void coreOpenUdxLib(String path){
        coreopenudxlib(path);
    }

    public static void coreOpenLuaLib(String path){
        coreopenlualib(path);
    }

    public static void setUploadDefaultDomainNames(String url) {
        setuploaddefaultdomainnames(url);
    }

    /**
     * Returns the native result, or -1 when anything throws; a null settings object also gives -1,
     * because toString throws inside the try.
     */
    public static int setCloudControlTrans(CloudControlTrans setttings){
        try{
            Logger.iif(LogEntry.logGetTransportId(), TAG, "setCloudControlTrans setting : " + setttings.toString());
            return setcloudcontroltrans(setttings);
        } catch (Throwable e){
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Thin public wrapper over the native decrypt.
     */
    public static String decryptConfig(byte[] config){
        return decrypt(config);
    }
    public native static String decrypt(byte[] config);

    public static void notifySetNetworkType(String net){
        notifysetnetworktype(net);
    }

    /**
     * Builds the shared report parameters with values Uri-encoded; if anything throws, whatever
     * pairs were already added are returned.
     */
    public static Map<String, String> getCommonUrlParam(){
        Map<String, String> kvMap = new HashMap<String, String>();
        try {
            StringBuffer os = new StringBuffer();
            os.append(Build.VERSION.RELEASE).append("_").append(Build.BRAND).append("_").append(Build.MODEL);

            kvMap.put("bid", Uri.encode(mBid));
            kvMap.put("pid", "android");
            kvMap.put("ver", Uri.encode(mAppVer));
            kvMap.put(SESSION_PARAM_MODULE_VERSION, Uri.encode(Stats.getVersion()));
            kvMap.put("c_ver", Uri.encode(getNativeVersion()));
            kvMap.put("mid", Uri.encode(mMid));
            kvMap.put("os", Uri.encode(os.toString()));
            // tm is the current millis, and r is a non-negative random int, as in
            // notifyWithoutJni.
            kvMap.put("tm", String.valueOf(System.currentTimeMillis()));
            kvMap.put("r", String.valueOf(new Random().nextInt(Integer.MAX_VALUE)));
            if(mContext != null) {
                kvMap.put(SESSION_PARAM_APP_PACKANGE_NAME, mContext.getPackageName());
            }
        } catch (Throwable t) {
        }
        
        return kvMap;
    }

    /**
     * Like notifyWithJniOrAndroid, but sends one native common-stat call instead of a session
     * start, stop and destroy; a non-numeric stage throws and falls back to HTTP.
     */
    public static void notifyWithJniOrAndroidEx(String type, String businessSubID, String stage, int error, Map<String, String> params) {
        if (!mJniInit || !isSoLoaded()) {
            notifyWithoutJni(type, businessSubID, stage, error, params);
        } else {
            try {
                String sid = MD5.encryptMD5(String.valueOf(System.currentTimeMillis()) + String.valueOf(new Random().nextInt()));
                String net =  NetUtil.getNetworkTypeName(getContext());
                notifyCommonStatEx(sid, null, null, net, businessSubID, Integer.valueOf(stage), error, params);
            } catch (Throwable e) {
                notifyWithoutJni(type, businessSubID, stage, error, params);
            }
        }
    }
    
    /**
     * Returns false before init or when the native call throws. Every entry is included, with no
     * skipping of empty keys or values.
     */
    public static boolean notifyAddExtParams(String sid, Map<String, String> params){
        if (!mJniInit || !isSoLoaded()) {
            return false;
        }

        StringBuilder paramTmp = new StringBuilder();
        if(params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                paramTmp.append("&").append(entry.getKey()).append("=").append(UrlSafeEncode.encode(entry.getValue()));
            }
        }
        String param = paramTmp.toString();

        Logger.iif(LogEntry.logGetTransportId(), TAG, "notifyAddExtParams sid : " + sid + " params : " + param);

        try {
            notifyaddextparams(checkParam(sid), checkParam(param));
            return true;
        } catch (Throwable e){
            return false;
        }
    }

    /**
     * An empty package name returns false without calling native code; otherwise any non-zero
     * native result counts as true.
     */
    public static boolean localAuchCheck(String packageName){
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        int ret =  localauchcheck(packageName);
        return (ret != 0);
    }

    /**
     * Both values pass through checkParam, so null becomes "".
     */
    public static void notifySetServiceArea(String area, String bsid){
        notifysetservicearea(checkParam(area), checkParam(bsid));
    }

    /**
     * Sends the params as a signed GET and returns early on an empty address, secret or map; the
     * outcome is only logged.
     */
    public static void notifyOriginalUrl(String serverAddress, String secretKey, TreeMap<String, String> paramsMap) {
        if (TextUtils.isEmpty(serverAddress)
                || TextUtils.isEmpty(secretKey)
                || paramsMap == null
                || paramsMap.size() <= 0) {
            return;
        }
        HashMap<String, String> httpUrlParams = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        // TreeMap gives ascending key order, so the signed text is stable: {a=1, b=2} gives
        // "a=1b=2", with no separators and raw values.
        for (Map.Entry<String, String> entry : paramsMap.entrySet()){
            if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                sb.append(entry.getKey()).append("=").append(entry.getValue());
                // The URL parameters carry encoded values, while the signature covers the raw
                // ones.
                httpUrlParams.put(entry.getKey(), UrlSafeEncode.encode(entry.getValue()));
            }
        }

        String param = sb.toString();
        String paramAppendSecretKey = param + secretKey;
        // With secret "s" the SHA-1 input is "a=1b=2s". getBytes uses the platform default
        // charset, which is UTF-8 on Android.
        String sign = SHA1Util.SHA1(paramAppendSecretKey.getBytes());

        HashMap<String, String> headerParams = new HashMap<>();
        headerParams.put("Sign",sign);
        LiveCloudHttpParam httpParam = new LiveCloudHttpParam();
        httpParam.setParameter(httpUrlParams);
        httpParam.setRequestProperty(headerParams);

        Logger.d(TAG, TAG + ", notifyOriginalUrl. server=" + serverAddress + ", value=" + param);

        // The callback only logs success or failure, so no result reaches the caller.
        new LCHttpGet(serverAddress, httpParam, new HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                Logger.d(TAG, TAG + ", notifyOriginalUrl. success. result=" + result);
            }

            @Override
            public void onProgressAdd(int addProgress) {

            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                Logger.d(TAG, TAG + ", notifyOriginalUrl. fail. errCode=" + errCode + ", errMsg=" + errMsg);
            }
        }).get();

    }

}
