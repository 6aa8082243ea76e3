/*
 * Bridges the app's statistics and session reporting to native code in the "transcore" library,
 * which LocalSoLoadManager loads, and falls back to a plain HTTP GET when that code cannot be
 * used. The public coreOnAppStart stores the context and app identity in static fields and loads
 * the library. It then either runs native startup at once or queues it with RunnableManager until
 * the library is ready, and mJniInit becomes true only after native startup returns. Most session
 * and stat methods return early unless both mJniInit and isSoLoaded() hold. They then flatten map
 * parameters into "&key=encodedValue" strings for the native calls. A session is reported as
 * sessionStart, then sessionStop, then sessionDestroy for one sid, and notifyWithJniOrAndroid runs
 * that whole sequence itself for a one-off event.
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
import com.qihoo.livecloud.settings.GPWebrtcSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * data statistics
 */

public class Stats {

    public static final String TAG = "LiveCloud_Stats";

    /**
     * Holds the application context, never the context object passed in, and stays null until
     * notifyAppStart or coreOnAppStart runs. Every method that appends the package name checks it
     * for null first.
     */
    private static Context mContext = null;
    /**
     * mBid, mAppVer and mMid are set only by the public coreOnAppStart, not by notifyAppStart.
     * Until then the HTTP fallback appends them as the text "null", since
     * StringBuffer.append(String) prints null that way.
     */
    private static String mBid;
    private static String mAppVer;
    private static String mMid;

    //jni初始化状态
    private static boolean mJniInit = false;
    //空的默认值
    public static final String DEFULT_EMPTY = "";
    //wifi网络
    public static final int NC_TYPE_TOWIFI = 0;
    //其他网络
    public static final int NC_TYPE_OTHERS = 1;

    static {
        // Runs once, when the class is initialized, so the native library is requested before any
        // native method here can be reached. The start methods request it again through
        // loadLibrary.
        loadLibrary();
    }

    /**
     * 返回 Context
     */
    public static Context getContext() {
        return mContext;
    }

    /**
     * 返回 bid
     */
    public static String getBid() {
        return mBid;
    }

    private static void loadLibrary() {
        LocalSoLoadManager.getInstance().loadSo("transcore");
    }

    /**
     * Native entry points are linked from the loaded library, and calling one before it is linked
     * throws UnsatisfiedLinkError. For this reason the public wrappers either check
     * isSoLoaded()/mJniInit or catch Throwable, though several forward without either.
     */
    private static native void notifygpszoneinfo(double longitude, double latitude);

    private static native void networkchange(int networkType);

    private static native void notifytriggercloud(String bid, String version);

    private static native void notifyappstart(String bid, String pid, String appver, String os,
                                              String mid, String urlCc, Map<String, Object> params);

    private static native void setnotifyurl(String url, String urlFB, String urlMicFB, String urlCC);

    private static native void setuploaddefaultdomainnames(String domainStrings);

    /* session api */
    private static native void userstart(String sid, String uid, String cid, String dev, String cip, String addPutParams);

    private static native void userstop(String sid);

    private static native void userstopparams(String sid, String params);

    private static native void userdestroy(String sid);

    private static native void userbackground(String sid);

    private static native void userforeground(String sid);

    private static native void schedulestart(String sid);

    /* session api */

    private static native void pubopen(String sid);

    private static native void pubdestroy(String sid);

    /* shortvideo api */
    private static native void notifyaddextparams(String sessionId, String params);

    /* shortvideo api */
    private static native void notifyshortvideoupload(String info);

    private static native void notifyuploaddata(String sessionId, int uploadsubtype, UploadDataInfo uploadDataInfo);

    private static native void notifycommonstat(String sid, String businesssubid, int errortype, int errorcode, String errormsg);

    private static native void notifycommonstatex(String sid, String uid, String cid, String dev, String businesssubid, int errortype, int errorcode, String errormsg);

    /**
     * Besides reporting the native version, isSoLoaded calls this as a probe: if the call returns
     * without throwing, the library is linked.
     */
    private static native String getversion();

    private static native void notifycpugpustatus(double cpustatus, double gpustatus);

    private static native void notifywifiquality(int quality);

    private static native void notifyrtcstreamstatus(String streamId, String kvList, StatsRtcCallback callback);

    private static native void notifyrtcmergestreamstatus(String streamId, String kvList, StatsRtcCallback callback);

    /**
     * Same identity fields as notifyappstart, plus mode, which the private coreOnAppStart fills
     * with the device model.
     */
    private static native void coreonappstart(String bid, String pid, String appver, String os,
                                              String mid, String mode, String urlCc, Map<String, Object> params);

    private static native void coreopenudxlib(String path);

    private static native void coreopenlualib(String path);

    // return ak
    public static native String getak();

    // return sk
    public static native String getsk();

    // return sign
    public static native String getSign(String input);

    /**
     * Its int result is passed back by setCloudControlTrans, which returns -1 when the native call
     * throws.
     */
    private static native int setcloudcontroltrans(CloudControlTrans setting);

    private static native void notifysetnetworktype(String netType);

    /**
     * Has no mJniInit or isSoLoaded guard and forwards straight to native code.
     */
    public static void notifyGpsZoneInfo(double longitude, double latitude) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "notifyGpsZoneInfo longitude : " + longitude + ", latitude : " + latitude);
        }
        notifygpszoneinfo(longitude, latitude);
    }

    /**
     * call on network change
     */
    public static void networkChange(int networkType) {
        // The network listener in coreOnAppStart calls this with NC_TYPE_OTHERS whenever the
        // connection is up or coming up.
        networkchange(networkType);
    }

    /**
     * call on start live or video
     */
    public static void notifyTriggerCloud(String bid, String version) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "notifyTriggerCloud bid : " + bid + " ver : " + version);
        }
        // The native notifytriggercloud is not called. bid and version only reach the log, and the
        // action taken is a config refresh through CloudControlManager.
        CloudControlManager.getInstance().updateConfig();
    }

    /**
     * call on app start
     *
     * @param context context
     * @param bid     product bid
     * @param version product version
     * @param os      os
     */
    @Deprecated
    public static void notifyAppStart(Context context, String bid, String version, String os, String mid, String urlCc) {
        // Stores the application context but sets neither mBid/mAppVer/mMid nor mJniInit. After
        // only this path, every guarded session and stat method stays a no-op.
        mContext = context.getApplicationContext();
        loadLibrary();
        // Appends brand and model to the caller's os string; for example, os "android" on brand
        // "acme" and model "X1" becomes "android_acme_X1".
        os = os + "_" + Build.BRAND + "_" + Build.MODEL;
        Logger.iif(LogEntry.logGetTransportId(), TAG, "notifyAppStart bid : " + bid + " ver : " + version + " os : " + os + " mid : " + mid + " urlCc : " + urlCc);
        setCodecInfo(bid, version, mid, urlCc);
        // Unlike coreonappstart, passes no extra params map. checkParam turns each null or empty
        // argument into "", and no isSoLoaded check precedes this native call.
        notifyappstart(checkParam(bid), "ANDROID", checkParam(version), checkParam(os), checkParam(mid), checkParam(urlCc), null);
    }

    /**
     * The four setters run before getCodecConfigFromServer, so the fetch is issued after
     * CodecConfig already holds this call's values.
     */
    private static void setCodecInfo(String bid, String ver, String mid, String urlCc) {
        CodecConfig.getInstance().setBid(bid);
        CodecConfig.getInstance().setVer(ver);
        CodecConfig.getInstance().setMid(mid);
        CodecConfig.getInstance().setUrlCc(urlCc);
        CodecConfig.getInstance().getCodecConfigFromServer();
    }

    /**
     * 测试接口使用: 设置Set Notify Url
     *
     * @param url       url manager
     * @param urlFB     FB
     * @param urlMicFB  MICFB
     * @param urlCC     CC
     */
    public static void test_setNotifyUrl(String url, String urlFB, String urlMicFB, String urlCC) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "test_setNotifyUrl url : " + url + " urlFB=" + urlFB + " urlMicFB: " + urlMicFB + " urlCc : " + urlCC);
        }

        // Copies the arguments into fields so the work can run later from RunnableManager's queue,
        // after the caller has returned, when the library is not ready yet.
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
                // The cloud-control config URL and the native notify URLs are both set from the
                // same urlCC, the config manager first.
                CloudControlManager.getInstance().setConfigUrl(checkParam(urlCC));
                setnotifyurl(checkParam(url), checkParam(urlFB), checkParam(urlMicFB), checkParam(urlCC));
            }
        }

        Runnable runnable = new SetNotifyUrlRunnable(url, urlFB, urlMicFB, urlCC);
        // When the library is ready, the work runs synchronously on the caller's thread. Otherwise
        // it is queued, and RunnableManager decides when it runs.
        if (isSoLoaded()) {
            runnable.run();
        } else {
            Logger.i(TAG, "test_setNotifyUrl: no so");
            RunnableManager.getInstance().addRunnable(runnable);
        }
    }

    /**
     * 测试接口使用: 设置Set Notify Url
     *
     * @param url manager
     * @param urlFB     FB
     * @param urlCC     CC
     */
    public static void test_setNotifyUrl(String url, String urlFB, String urlCC) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "test_setNotifyUrl url : " + url + " urlFB=" + urlFB + " urlCc : " + urlCC);
        }
        // This overload neither checks isSoLoaded nor defers, and it always sends "" as the mic FB
        // URL.
        setnotifyurl(checkParam(url), checkParam(urlFB), "", checkParam(urlCC));
    }

    /**
     * call on begin uploading
     * obsolete
     *
     * @param sid sessionId
     */
    public static void userStart(String sid, String uid, String cid, String dev, String cip) {
    }
    /**
     * call on end uploading
     * obsolete
     */
    public static void userStop(String sid) {
    }

    /**
     * call on session destroy
     * obsolete
     */
    public static void userDestroy(String sid) {
    }

    /**
     * call on begin uploading
     *
     * @param sid sessionId
     */
    @SuppressWarnings("StringBufferReplaceableByString")
    public static boolean sessionStart(String sid, String uid, String cid, String dev, String cip, Map<String, String> params) {
        // Returning false tells the caller that nothing was started: native startup must have
        // completed (mJniInit) and the library must be linked.
        if (!mJniInit || !isSoLoaded()) {
            return false;
        }
        StringBuilder paramTmp = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Each entry becomes "&" + key + "=" + UrlSafeEncode(value), in the map's
                // iteration order, with the key left unencoded and no entries skipped. For
                // example, {"a":"1"} yields "&a=1", so the string always starts with "&" when
                // non-empty.
                paramTmp.append("&").append(entry.getKey()).append("=").append(UrlSafeEncode.encode(entry.getValue()));
            }
        }
        if (mContext != null) {
            // The host package goes last, e.g. "...&package=com.example.app", under the key
            // SESSION_PARAM_APP_PACKANGE_NAME.
            paramTmp.append("&").append(SESSION_PARAM_APP_PACKANGE_NAME).append("=").append(mContext.getPackageName());
        }
        String param = paramTmp.toString();
        Logger.iif(LogEntry.logGetTransportId(), TAG, "sessionStart sid : " + sid + " uid : " + uid + " net : " + dev + " sn : " + cip + " params : " + param);
        // checkParam maps null uid, cid, dev, cip or an empty param string to "".
        // notifyWithJniOrAndroid relies on this when it passes null for uid, cid and cip.
        userstart(checkParam(sid), checkParam(uid), checkParam(cid), checkParam(dev), checkParam(cip), checkParam(param));
        return true;
    }

    /**
     * call on end uploading
     */
    public static void sessionStop(String sid) {
        // When native code is unavailable the stop is dropped silently; nothing is sent over HTTP.
        if (!mJniInit || !isSoLoaded()) {
            return;
        }
        Logger.iif(LogEntry.logGetTransportId(), TAG, "sessionStop sid : " + sid);
        userstop(checkParam(sid));
    }

    /**
     * call on end uploading
     *
     * @param sid sessionId
     */
    @SuppressWarnings("StringBufferReplaceableByString")
    public static void sessionStop(String sid, Map<String, String> params) {
        if (!mJniInit || !isSoLoaded()) {
            return;
        }
        StringBuilder paramTmp = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                paramTmp.append("&").append(entry.getKey()).append("=").append(UrlSafeEncode.encode(entry.getValue()));
            }
        }
        String param = paramTmp.toString();
        Logger.iif(LogEntry.logGetTransportId(), TAG, "sessionStop sid : " + sid + " param : " + param);
        // With no parameters the plain userstop is used. With parameters, userstopparams is tried
        // first.
        if (!TextUtils.isEmpty(param)) {
            try {
                userstopparams(checkParam(sid), param);
            } catch (java.lang.UnsatisfiedLinkError e) {
                // If the library lacks the params variant, the session is still stopped, but the
                // parameters are discarded.
                userstop(checkParam(sid));
            }
        } else {
            userstop(checkParam(sid));
        }
    }

    /**
     * call on session destroy
     */
    public static void sessionDestroy(String session) {
        if (!mJniInit || !isSoLoaded()) {
            return;
        }
        Logger.iif(LogEntry.logGetTransportId(), TAG, "sessionDestroy=" + session);
        // Callers finish with sessionStop before this, as notifyWithJniOrAndroid does.
        userdestroy(checkParam(session));
    }

    /**
     * call on enter background during uploading
     *
     * @param sid sessionId
     */
    public static void userBackground(String sid) {
        // Unlike the session start/stop/destroy methods, this and the following session-state
        // forwarders have no mJniInit/isSoLoaded guard.
        Logger.iif(LogEntry.logGetTransportId(), TAG, "userBackground sid : " + sid);
        userbackground(checkParam(sid));
    }

    /**
     * call on enter foreground during uploading
     *
     * @param sid sessionId
     */
    public static void userForeground(String sid) {
        Logger.iif(LogEntry.logGetTransportId(), TAG, "userForeground sid : " + sid);
        userforeground(checkParam(sid));
    }

    /**
     * call on begin scheduling during uploading
     *
     * @param sid sessionId
     */
    public static void scheduleStart(String sid) {
        Logger.iif(LogEntry.logGetTransportId(), TAG, "scheduleStart sid : " + sid);
        schedulestart(checkParam(sid));
    }

    /**
     * call on pub open
     */
    public static void pubOpen(String sid) {
        Logger.iif(LogEntry.logGetTransportId(), TAG, "pubOpen sid : " + sid);
        pubopen(checkParam(sid));
    }

    /**
     * call on pub destroy
     */
    public static void pubDestroy(String sid) {
        Logger.iif(LogEntry.logGetTransportId(), TAG, "pubDestroy sid : " + sid);
        pubdestroy(checkParam(sid));
    }

    /**
     * Returns "" (DEFULT_EMPTY) for null or empty input and the same reference otherwise, so
     * native code never receives a null through it. It is synchronized on Stats.class even though
     * it reads no shared state.
     */
    private synchronized static String checkParam(String value) {
        if (TextUtils.isEmpty(value)) {
            return DEFULT_EMPTY;
        }
        return value;
    }

    /**
     * call on short video upload
     *
     * @param info info
     */
    public static void notifyShortvideoUpload(String info) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "notifyShortvideoUpload info=" + info);
        }
        // info is not passed through checkParam, so a null here reaches native code as null.
        notifyshortvideoupload(info);
    }


    public static void notifyUploadData(String sessionId, int uploadsubtype, UploadDataInfo uploadDataInfo) {
        if (!mJniInit || !isSoLoaded()) {
            return;
        }
        // When logging is enabled, uploadDataInfo.toString() is called, so the argument must be
        // non-null in that mode.
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, TAG + ", notifyUploadData sid=" + sessionId + " type=" + uploadsubtype);
            Logger.d(TAG, TAG + ", uploadDataInfo: " + uploadDataInfo.toString());
        }
        // sessionId is forwarded without checkParam.
        notifyuploaddata(sessionId, uploadsubtype, uploadDataInfo);
    }

    /**
     * call on key moment
     *
     * @param type     type
     * @param stage    stage
     * @param errorNo  errorNo
     * @param jsonStat jsonStat
     */
    public static void notifyWithJniOrAndroid(String type, String businesssubid, String stage, int errorNo, Map<String, String> jsonStat) {
        // Without native startup or a linked library, the event goes out as an HTTP GET instead.
        if (!mJniInit || !isSoLoaded()) {
            notifyWithoutJni(type, businesssubid, stage, errorNo, jsonStat);
            return;
        }
        try {
            // Builds a throwaway sid as the MD5 of current millis followed by a random int (which
            // may be negative). For example, millis "12345" and int -42 hash the string
            // "12345-42".
            String sid = MD5.encryptMD5(String.valueOf(System.currentTimeMillis()) + String.valueOf(new Random().nextInt()));
            String dev = NetUtil.getNetworkTypeName(Stats.getContext());
            // jsonStat serves as the session's parameter map, so its entries travel with the
            // session instead of the stat call.
            sessionStart(sid, null, null, dev, null, jsonStat);
            // A null or non-numeric stage makes Integer.valueOf throw at this point, after
            // sessionStart has already run. The catch then sends the event over HTTP.
            notifycommonstat(sid, businesssubid, Integer.valueOf(stage), errorNo, "");
            // The temporary session is stopped and then destroyed in the order the native session
            // API expects.
            sessionStop(sid);
            sessionDestroy(sid);
        } catch (Throwable e) {
            notifyWithoutJni(type, businesssubid, stage, errorNo, jsonStat);
        }
    }

    public static void notifyCommonStat(String sid, String businesssubid, int errortype, int errorcode, String errormsg) {
        if (!mJniInit || !isSoLoaded()) {
            return;
        }
        notifycommonstat(sid, businesssubid, errortype, errorcode, errormsg);
    }

    /**
     * call on key moment
     */
    public static void notifyCommonStat(String sid, String businesssubid, int errortype, int errorcode, Map<String, String> params) {
        // Unlike sessionStart, entries with an empty key or value are skipped, and no package name
        // is appended. The encoded string is passed in the native errormsg slot.
        if (!mJniInit || !isSoLoaded()) {
            return;
        }

        StringBuilder param = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if ((!TextUtils.isEmpty(entry.getKey())) && (!TextUtils.isEmpty(entry.getValue()))) {
                    param.append("&").append(entry.getKey()).append("=").append(UrlSafeEncode.encode(entry.getValue()));
                }
            }
        }
        final String kvStr = param.toString();
        // This log is written whether or not Logger.LOG_ENABLE is set.
        Logger.d(TAG, "notifyCommonStat kvStr= " + kvStr);
        notifycommonstat(sid, businesssubid, errortype, errorcode, kvStr);
    }

    /**
     * call on key moment
     * 包括sid、uid、cid、dev参数
     */
    private static void notifyCommonStatEx(String sid, String uid, String cid, String dev, String businesssubid, int errortype, int errorcode, Map<String, String> params) {
        if (!mJniInit || !isSoLoaded()) {
            return;
        }

        StringBuilder param = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if ((!TextUtils.isEmpty(entry.getKey())) && (!TextUtils.isEmpty(entry.getValue()))) {
                    param.append("&").append(entry.getKey()).append("=").append(UrlSafeEncode.encode(entry.getValue()));
                }
            }
        }

        // Adds the package name the same way sessionStart does. Within this class only
        // notifyWithJniOrAndroidEx calls this method.
        if (mContext != null) {
            param.append("&").append(SESSION_PARAM_APP_PACKANGE_NAME).append("=").append(mContext.getPackageName());
        }

        final String kvStr = param.toString();
        Logger.d(TAG, "notifyCommonStat kvStr= " + kvStr);
        // Every string argument, including the built kvStr, goes through checkParam, so null uid
        // and cid arrive as "".
        notifycommonstatex(checkParam(sid), checkParam(uid), checkParam(cid), checkParam(dev), checkParam(businesssubid), errortype, errorcode, checkParam(kvStr));
    }

    /** call on key moment
     * @param type     type
     * @param stage    stage
     * @param errorNo  errorNo
     * @param jsonStat jsonStat
     */
    public static void notifyWithoutJni(String type, String businesssubid, String stage, int errorNo, Map<String, String> jsonStat) {
        // Any failure while building or sending, including encoding or network errors, is
        // swallowed by the outer catch, so this method never throws.
        try {
            StringBuilder param = new StringBuilder();
            if (jsonStat != null) {
                for (Map.Entry<String, String> entry : jsonStat.entrySet()) {
                    if ((!TextUtils.isEmpty(entry.getKey())) && (!TextUtils.isEmpty(entry.getValue()))) {
                        param.append("&").append(entry.getKey()).append("=").append(UrlSafeEncode.encode(entry.getValue()));
                    }
                }
            }

            StringBuffer url = new StringBuffer();
            url.append("http://qos.stats.example/vc.gif?")
                    .append("&bid=").append(mBid)
                    .append("&pid=").append("android")
                    .append("&ver=").append(mAppVer)
                    .append("&c_ver=").append(getNativeVersion())
                    .append("&os=").append(UrlSafeEncode.encode(Build.VERSION.RELEASE + "_" + Build.BRAND + "_" + Build.MODEL))
                    .append("&mid=").append(mMid)
                    .append("&tm=").append(System.currentTimeMillis())
                    .append("&r=").append(new Random().nextInt(Integer.MAX_VALUE))
                    .append("&way=").append("pub")
                    .append("&pro=").append("non")
                    .append("&ty=").append(type)
                    .append("&bsid=").append(businesssubid)
                    .append("&st=").append(stage)
                    .append("&er=").append(errorNo)
                    .append(param);

            // The package name is appended last, after the caller's parameters.
            if (mContext != null) {
                url.append("&").append(SESSION_PARAM_APP_PACKANGE_NAME).append("=").append(mContext.getPackageName());
            }

            Logger.d(TAG, "notifyWithoutJni " + url);
            // No parameter object and no callback are given, so the response is neither inspected
            // nor logged.
            LCHttpGet httpGet = new LCHttpGet(url.toString(), null, null);
            httpGet.get();
        } catch (Throwable e) {
        }
    }

    /**
     * The SDK version string returned by getVersion on both logging branches.
     */
    private static final String VERSION_2 = "2.0.9.19042202";

    public static String getVersion() {
        if (Logger.LOG_ENABLE) {
            //不要改代码,除非你已经改了版本号
            return VERSION_2;
        } else {
            return VERSION_2;
        }
    }

    public static String getNativeVersion() {
        String version = "0.0.0.0";
        try {
            version = getversion();
        } catch (Throwable e) {
            Logger.e(TAG, TAG + ", " + e.getMessage());
        }
        return version;
    }

    public static void notifyCpuGpuStatus(double cpustatus, double gpustatus) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "notifyCpuGpuStatus cpuStatus=" + cpustatus + " gpuStatus=" + gpustatus);
        }
        notifycpugpustatus(cpustatus, gpustatus);
    }

    public static void notifyWifiQuality(int quality) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "notifyWifiQuality quality=" + quality);
        }
        notifywifiquality(quality);
    }

    public static void notifyRtcStreamStatus(String streamId, String kvList, StatsRtcCallback callback) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "LiveCloud_Stats, notifyRtcStreamStatus  sessionId=" + streamId + " kvList=" + kvList);
        }
        // checkParam guards the id and the key-value list, while callback is passed through
        // unchanged and may be null.
        notifyrtcstreamstatus(checkParam(streamId), checkParam(kvList), callback);
    }

    public static void notifyRtcMergeStreamStatus(String streamId, String kvList, StatsRtcCallback callback) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "LiveCloud_Stats, notifyRtcMergeStreamStatus  sessionId=" + streamId + " kvList=" + kvList);
        }
        notifyrtcmergestreamstatus(checkParam(streamId), checkParam(kvList), callback);
    }

    /**
     * Reached either directly from the public coreOnAppStart or later from its queued
     * StartRunnable once the library is ready.
     */
    private static void coreOnAppStart(final String bid, String ver, String mid, String urlCc) {
        String pid = "android";
        String mode = Build.MODEL;
        // For example, release "13", brand "acme" and model "X1" give os "13_acme_X1", while mode
        // is just "X1".
        String os = Build.VERSION.RELEASE + "_" + Build.BRAND + "_" + Build.MODEL;

        // LogEntry.init runs on its own thread and is not awaited, so the remaining steps run
        // concurrently with it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogEntry.init(mContext, bid);
            }
        }).start();

        Logger.iif(LogEntry.logGetTransportId(), TAG, "coreOnAppStart bid=%s, ver=%s, mid=%s, urlCc=%s, os=%s", bid, ver, mid, urlCc, os);
        setCodecInfo(bid, ver, mid, urlCc);

        // Brand and system version travel URL-safe-encoded in a separate map, in addition to the
        // combined os string.
        Map<String, Object> params = new HashMap<>();
        params.put("brand", UrlSafeEncode.encode(Build.BRAND));
        params.put("sys_ver", UrlSafeEncode.encode(Build.VERSION.RELEASE));

        // If native startup throws, the failure is reported through SoErrorReport and rethrown.
        // mJniInit then stays false, and the config and network listeners below are never
        // registered.
        try {
            coreonappstart(checkParam(bid), pid, checkParam(ver), os, checkParam(mid), mode, checkParam(urlCc), params);
        } catch (Throwable throwable) {
            // so加载失败，上报错误
            SoErrorReport.report("coreOnAppStart", -1, false, false);
            throw throwable;
        }
        // Set only after native startup returns; from here on the guarded session and stat methods
        // forward to native code.
        mJniInit = true;

        // Set GPWebrtc config
        GPWebrtcSettings.getInstance().loadConfig(mContext);

        // When the config load finishes, the JSON is parsed, and a null parse result changes
        // nothing. Otherwise a non-zero write_file_log turns file logging on, zero turns it off,
        // and the whole object is pushed to native code.
        CloudControlManager.getInstance().loadConfig(mContext, urlCc, bid, ver, new CloudControlManager.updateConfigCallback() {
            @Override
            public void updateConfigFinish() {
                CloudControlTrans cloudControl = CloudControlTrans.fromJsonString(CloudControlManager.getInstance().getConfigJson());
                if (cloudControl != null) {
                    Logger.LOG_WRITE_FILE_LOG_ENABLE = (cloudControl.write_file_log != 0);
                    setCloudControlTrans(cloudControl);
                }
            }
        });

        // On a connected or connecting network this reports NC_TYPE_OTHERS; NC_TYPE_TOWIFI is
        // never sent from here. A non-empty network type name is forwarded regardless of the
        // connection state.
        NetworkStateMonitor.getInstance().registerNetworkChangeListener(mContext, new NetworkStateMonitor.NetworkChangeListener() {
            @Override
            public void onNetworkChange(NetworkInfo networkInfo, String networkType) {
                if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                    Logger.d(TAG, TAG + ", is connected, call networkChange!!");
                    networkChange(NC_TYPE_OTHERS);
                } else {
                    Logger.d(TAG, TAG + ", not connect");
                }
                if (!TextUtils.isEmpty(networkType)) {
                    notifySetNetworkType(networkType);
                }
            }
        });
    }

    /**
     * The identity fields are stored before the library check, so the HTTP fallback and
     * getCommonUrlParam already carry them even when native startup is deferred or fails.
     */
    public static void coreOnAppStart(Context context, String bid, String ver, String mid, String urlCc) {
        mContext = context.getApplicationContext();
        mBid = bid;
        mAppVer = ver;
        mMid = mid;
        loadLibrary();

        // Captures the arguments so the private startup can run later from RunnableManager, with
        // the same run-now-or-queue choice as test_setNotifyUrl.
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
        if (isSoLoaded()) {
            runnable.run();
        } else {
            Logger.i(TAG, "coreOnAppStart: no so");
            RunnableManager.getInstance().addRunnable(runnable);
        }
    }

    //判断so是否加载成功
    public static boolean isSoLoaded() {
        // Reports false until LocalSoLoadManager has finished its APK check, whatever the library
        // state.
        if (!LocalSoLoadManager.isApkCheckFinish()) {
            return false;
        }

        boolean isSoLoaded = false;
        try {
            // Probes linkage with a real native call on every invocation. A Throwable, such as
            // UnsatisfiedLinkError, means the library is not usable.
            Stats.getversion();
            isSoLoaded = true;
        } catch (Throwable e) {
            isSoLoaded = false;
        }
        return isSoLoaded;
    }

    /**
     * Passes the list straight to native code with no guard.
     */
    public static void coreOpenUdxLib(String soList) {
        coreopenudxlib(soList);
    }

    public static void coreOpenLuaLib(String luaList) {
        coreopenlualib(luaList);
    }

    /**
     * call on set upload default domain names
     *
     * @param domainStrings domainStrings
     */
    public static void setUploadDefaultDomainNames(String domainStrings) {
        setuploaddefaultdomainnames(domainStrings);
    }

    /**
     * Returns the native status, or -1 when the native call throws, for instance when it is not
     * linked, after printing the stack trace.
     */
    public static int setCloudControlTrans(CloudControlTrans setting) {
        try {
            return setcloudcontroltrans(setting);
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Delegates to the native decrypt without a load check, so it throws if the library is not
     * linked.
     */
    public static String decryptConfig(byte[] input) {
        return decrypt(input);
    }

    public static native String decrypt(byte[] input);

    public static void notifySetNetworkType(String netType) {
        notifysetnetworktype(netType);
    }

    //业务默认需要添加的字段
    public static Map<String, String> getCommonUrlParam() {
        // Builds the common fields under the keys bid, pid, ver, sdk_ver, c_ver, mid, os, tm, r
        // and package. If any step throws, the catch returns the entries added so far.
        HashMap<String, String> kvMap = new HashMap<>();
        try {
            StringBuffer os = new StringBuffer();
            os.append(Build.VERSION.RELEASE).append("_")
                    .append(Build.BRAND).append("_")
                    .append(Build.MODEL);
            kvMap.put("bid", Uri.encode(mBid));
            kvMap.put("pid", "android");
            kvMap.put("ver", Uri.encode(mAppVer));
            kvMap.put("sdk_ver", Uri.encode(getVersion()));
            kvMap.put("c_ver", Uri.encode(getNativeVersion()));
            kvMap.put("mid", Uri.encode(mMid));
            kvMap.put("os", Uri.encode(os.toString()));
            kvMap.put("tm", String.valueOf(System.currentTimeMillis()));
            // nextInt(Integer.MAX_VALUE) gives a value from 0 to MAX_VALUE-1, so r is never
            // negative, unlike the random part of the generated sids.
            kvMap.put("r", String.valueOf(new Random().nextInt(Integer.MAX_VALUE)));
            if (mContext != null) {
                kvMap.put(SESSION_PARAM_APP_PACKANGE_NAME, mContext.getPackageName());
            }
        } catch (Throwable e) {
        }
        return kvMap;
    }

    /**
     * call on key moment
     *
     * @param type     type
     * @param stage    stage
     * @param errorNo  errorNo
     * @param jsonStat jsonStat
     */
    public static void notifyWithJniOrAndroidEx(String type, String businesssubid, String stage, int errorNo, Map<String, String> jsonStat) {
        //优先jni方式，如果底层没有就拼接地址方式
        if (!mJniInit || !isSoLoaded()) {
            notifyWithoutJni(type, businesssubid, stage, errorNo, jsonStat);
            return;
        }
        try {
            String sid = MD5.encryptMD5(String.valueOf(System.currentTimeMillis()) + String.valueOf(new Random().nextInt()));
            String dev = NetUtil.getNetworkTypeName(Stats.getContext());
            // Sends the event in a single native call instead of the start, stat, stop and destroy
            // sequence of notifyWithJniOrAndroid. A null or non-numeric stage still falls back to
            // HTTP through the catch.
            notifyCommonStatEx(sid, null, null, dev, businesssubid, Integer.valueOf(stage), errorNo, jsonStat);
        } catch (Throwable e) {
            notifyWithoutJni(type, businesssubid, stage, errorNo, jsonStat);
        }
    }

    /**
     * Returns false when native startup has not completed, the library is not linked, or the
     * native call throws, and true only when it returns normally.
     */
    public static boolean notifyAddExtParams(String sessionId, Map<String, String> params) {
        if (!mJniInit || !isSoLoaded()) {
            return false;
        }
        StringBuilder paramTmp = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Same "&key=encodedValue" format as sessionStart, with no filtering of empty keys
                // or values.
                paramTmp.append("&").append(entry.getKey()).append("=").append(UrlSafeEncode.encode(entry.getValue()));
            }
        }
        String param = paramTmp.toString();
        Logger.iif(LogEntry.logGetTransportId(), TAG, "notifyAddExtParams sid : " + sessionId + " params : " + param);
        try {
            notifyaddextparams(checkParam(sessionId), checkParam(param));
            return true;
        } catch (java.lang.Throwable e) {
            return false;
        }
    }

    public static void notifyOriginalUrl(String urlAddress, String secretKet, TreeMap<String, String> kvList) {
        // Sends nothing unless the URL and secret are non-empty and the map has at least one
        // entry.
        if (TextUtils.isEmpty(urlAddress) || TextUtils.isEmpty(secretKet) || kvList == null || kvList.size() <= 0) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();

        StringBuilder sb = new StringBuilder();
        // TreeMap iteration sorts keys, so the signed text is the pairs in key order with no
        // separator between them. For example, {"a":"1","b":"2"} signs "a=1b=2" + secret. Entries
        // with an empty key or value are left out of both the signature and the request.
        for (Map.Entry<String, String> entry : kvList.entrySet()) {
            if ((!TextUtils.isEmpty(entry.getKey())) && (!TextUtils.isEmpty(entry.getValue()))) {
                sb.append(entry.getKey()).append("=").append(entry.getValue());
                params.put(entry.getKey(), UrlSafeEncode.encode(entry.getValue()));
            }
        }

        String kvStr = sb.toString();
        String paramAppendSecretKey = kvStr + secretKet;
        // The Sign header is the SHA-1 of the raw, unencoded pairs plus the secret, while the
        // query parameters carry the encoded values. getBytes() uses the platform default charset.
        String signValue = SHA1Util.SHA1(paramAppendSecretKey.getBytes());
        HashMap<String, String> headerParam = new HashMap<>();
        headerParam.put("Sign", signValue);

        LiveCloudHttpParam httpParam = new LiveCloudHttpParam();
        httpParam.setParameter(params);
        httpParam.setRequestProperty(headerParam);

        Logger.d(TAG, TAG + ", notifyOriginalUrl. server=" + urlAddress + ", value=" + kvStr);
        // The callback only logs success or failure, so callers get no result back.
        LCHttpGet httpGet = new LCHttpGet(urlAddress, httpParam, new HttpCallBack() {
            @Override
            public void onSuccess(String data) {
                Logger.d(TAG, TAG + ", notifyOriginalUrl. success. result=" + data);
            }

            @Override
            public void onProgressAdd(int size) {

            }

            @Override
            public void onFailed(int code, String desc) {
                Logger.d(TAG, TAG + ", notifyOriginalUrl. fail. errCode=" + code + ", errMsg=" + desc);
            }
        });
        httpGet.get();
    }

    //每个session必须的参数
    public static final String SESSION_PARAM_MODULE = "module";
    public static final String SESSION_PARAM_MODULE_VERSION = "sdk_ver";
    /**
     * The "package" key under which sessionStart, notifyCommonStatEx, notifyWithoutJni and
     * getCommonUrlParam add the host app's package name.
     */
    public static final String SESSION_PARAM_APP_PACKANGE_NAME = "package";
    public static final String SESSION_PARAM_SO_VERSION = "so_ver";
}
