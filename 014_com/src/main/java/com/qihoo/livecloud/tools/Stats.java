/*
 * Java front end for the statistics side of the transcore library. It logs lifecycle, session,
 * publish and schedule events and device and network status, and forwards them to native methods,
 * mostly keyed by a session id. The app must call coreOnAppStart, or the deprecated
 * notifyAppStart, first. That call stores the application context that loadLibrary, LogEntry.init
 * and the Schedule library load read from mContext. coreOnAppStart also pushes codec settings to
 * CodecConfig. It starts the cloud-control config load, whose result sets crash upload and file
 * logging, and it registers a listener that reports connectivity changes. Most string arguments go
 * through checkParam, so null never reaches native code for them.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.zenvoria.bp.GPBreakPad;
import com.qihoo.livecloud.network.NetworkStateMonitor;
import com.qihoo.livecloud.settings.GPWebrtcSettings;

import java.util.Map;

public class Stats {

    static {
        // Runs when the class loads, before any entry point has stored a context. notifyAppStart
        // and coreOnAppStart call loadLibrary again after setting mContext.
        loadLibrary();
    }

    /**
     * Values for networkChange. The network listener in coreOnAppStart sends only NC_TYPE_OTHERS.
     */
    public static final int NC_TYPE_TOWIFI = 0;
    public static final int NC_TYPE_OTHERS = 1;

    public static final String TAG = "LiveCloud_Stats";

    public static final String DEFULT_EMPTY = "";

    /**
     * Set by notifyAppStart and coreOnAppStart. Read by loadLibrary, LogEntry.init, the crash-dump
     * setup and the Schedule static loader.
     */
    private static Context mContext;

    public static Context getContext() {
        return mContext;
    }

    /**
     * Only the public coreOnAppStart stores this; notifyAppStart leaves it unchanged.
     */
    private static String mBid;

    public static String getBid() {
        return mBid;
    }

    private static void loadLibrary() {
        SDKUtils.loadLibrary(mContext, "transcore");
    }

    private static native void notifygpszoneinfo(double longitude, double latitude);

    private static native void networkchange(int nctype);

    private static native void notifytriggercloud(String bid, String ver);

    private static native void notifyappstart(String bid, String platform, String ver, String os, String mid, String urlCc, Map<String, Object> extra_info);

    private static native void setnotifyurl(String url, String urlFB, String urlMicFB, String urlCc);

    private static native void setuploaddefaultdomainnames(String domainnames);

    private static native void userstart(String sid, String uid, String cid, String protocol, String sn, String param);

    private static native void userstop(String sid);

    private static native void userdestroy(String sid);

    private static native void userbackground(String sid);

    private static native void userforeground(String sid);

    private static native void schedulestart(String sid);

    private static native void pubopen(String sid);

    private static native void pubdestroy(String sid);

    private static native void notifyshortvideoupload(String shortvideo_info);

    private static native void notifyuploaddata(String room_id, int type, UploadDataInfo uploadDataInfo);

    private static native void notifycommonstat(String room_id, String business_sub_id, int type, int source, String kv_list);

    private static native String getversion();

    private static native void notifycpugpustatus(double cpu, double gpu);

    private static native void notifywifiquality(int quality);

    private static native void notifyrtcstreamstatus(String sessionId, String kvList, StatsRtcCallback rtcStreamCallback);

    private static native void notifyrtcmergestreamstatus(String sessionId, String kvList, StatsRtcCallback rtcMergeStreamCallback);

    private static native void coreonappstart(String bid, String platform, String ver, String os, String mid, String model, String urlCc, Map<String, Object> extra_info);

    private static native void coreopenudxlib(String libPath);

    private static native void coreopenlualib(String libPath);

    public static native String getak();

    public static native String getsk();

    private static native int setcloudcontroltrans(CloudControlTrans cloudControlTrans);

    private static native void notifysetnetworktype(String netType);

    public static void notifyGpsZoneInfo(double longitude, double latitude) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "notifyGpsZoneInfo longitude : " + longitude + ", latitude : " + latitude);
        }
        notifygpszoneinfo(longitude, latitude);
    }

    public static void networkChange(int nc) {
        networkchange(nc);
    }

    /**
     * Logs bid and ver only; the refresh itself is left to CloudControlManager.updateConfig.
     */
    public static void notifyTriggerCloud(String bid, String ver) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "notifyTriggerCloud bid : " + bid + " ver : " + ver);
        }
        CloudControlManager.getInstance().updateConfig();
    }

    /**
     * Deprecated start path. Unlike coreOnAppStart, it sends platform "ANDROID" and appends brand
     * and model to the caller's os, so "10" becomes "10_<brand>_<model>". It leaves mBid unset and
     * starts neither the cloud-control load nor the network listener.
     */
    @Deprecated
    public static void notifyAppStart(Context context, String bid, String ver, String os, String mid, String urlCc) {
        // The context must be stored before loadLibrary, because loadLibrary passes mContext to
        // SDKUtils.
        mContext = context.getApplicationContext();
        loadLibrary();

        os += "_" + Build.BRAND + "_" + Build.MODEL;

        Logger.iif(LogEntry.logGetTransportId(), TAG, "notifyAppStart bid : " + bid + " ver : " + ver + " os : " + os + " mid : " + mid + " urlCc : " + urlCc);
        setCodecInfo(bid, ver, mid, urlCc);
        notifyappstart(checkParam(bid), "ANDROID", checkParam(ver), checkParam(os), checkParam(mid), checkParam(urlCc), null);
    }

    /**
     * Copies the four values into the CodecConfig singleton and only then starts the server fetch,
     * so the fetch begins with all four in place.
     */
    private static void setCodecInfo(String bid, String ver, String mid, String urlCc) {
        CodecConfig.getInstance().setBid(bid);
        CodecConfig.getInstance().setVer(ver);
        CodecConfig.getInstance().setMid(mid);
        CodecConfig.getInstance().setUrlCc(urlCc);
        CodecConfig.getInstance().getCodecConfigFromServer();
    }

    /**
     * Besides the native notify URLs, this overload also points CloudControlManager at urlCC. The
     * three-argument version below sends an empty mic feedback URL and leaves the cloud-control
     * URL alone.
     */
    public static void test_setNotifyUrl(String url, String urlFB, String urlMicFB, String urlCC) {
		if (Logger.LOG_ENABLE) {
			Logger.d(TAG, "test_setNotifyUrl url : " + url + " urlFB=" + urlFB + " urlMicFB: " + urlMicFB + " urlCc : " + urlCC);
		}
		CloudControlManager.getInstance().setConfigUrl(checkParam(urlCC));
		setnotifyurl(checkParam(url), checkParam(urlFB), checkParam(urlMicFB), checkParam(urlCC));
	}

	public static void test_setNotifyUrl(String url, String urlFB, String urlCC) {
		if (Logger.LOG_ENABLE) {
			Logger.d(TAG, "test_setNotifyUrl url : " + url + " urlFB=" + urlFB + " urlCc : " + urlCC);
		}
		setnotifyurl(checkParam(url), checkParam(urlFB), "", checkParam(urlCC));
	}

    public static void userStart(String sid, String uid, String cid, String protocol, String sn) {
    }

    public static void userStop(String sid) {
    }

    public static void userDestroy(String sid) {
    }

    public static void sessionStart(String sid, String uid, String cid, String protocol, String sn, Map<String, String> params) {
        Logger.iif(LogEntry.logGetTransportId(), TAG, "sessionStart sid : " + sid + " uid : " + uid + " net : " + protocol + " sn : " + sn);

        // Each map entry becomes "&key=value", in the map's iteration order, and only the value
        // goes through UrlSafeEncode. For example, {a=1} gives "&a=" followed by the encoded "1".
        // A null or empty map sends "".
        String param = "";
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                param += "&" + entry.getKey() + "=" + UrlSafeEncode.encode(entry.getValue());
                Logger.iif(LogEntry.logGetTransportId(), TAG, "sessionStart " + entry.getKey() + ": " + entry.getValue() + "");
            }
        }

        userstart(checkParam(sid), checkParam(uid), checkParam(cid), checkParam(protocol), checkParam(sn), checkParam(param));
    }

    /**
     * sessionStop and sessionDestroy, like the background, foreground, schedule and publish calls
     * below, pass the sid through checkParam, so a null sid arrives as "".
     */
    public static void sessionStop(String sid) {
        Logger.iif(LogEntry.logGetTransportId(), TAG, "sessionStop sid : " + sid);
        userstop(checkParam(sid));
    }

    public static void sessionDestroy(String sid) {
        Logger.iif(LogEntry.logGetTransportId(), TAG, "sessionDestroy=" + sid);
        userdestroy(checkParam(sid));
    }

    public static void userBackground(String sid) {
        Logger.iif(LogEntry.logGetTransportId(), TAG, "userBackground sid : " + sid);
        userbackground(checkParam(sid));
    }

    public static void userForeground(String sid) {
        Logger.iif(LogEntry.logGetTransportId(), TAG, "userForeground sid : " + sid);
        userforeground(checkParam(sid));
    }

    public static void scheduleStart(String sid) {
        Logger.iif(LogEntry.logGetTransportId(), TAG, "scheduleStart sid : " + sid);
        schedulestart(checkParam(sid));
    }

    public static void pubOpen(String sid) {
        Logger.iif(LogEntry.logGetTransportId(), TAG, "pubOpen sid : " + sid);
        pubopen(checkParam(sid));
    }

    public static void pubDestroy(String sid) {
        Logger.iif(LogEntry.logGetTransportId(), TAG, "pubDestroy sid : " + sid);
        pubdestroy(checkParam(sid));
    }

    /**
     * Maps null or empty to "" and returns any other value unchanged, so native calls that use it
     * never see null.
     */
    private static synchronized String checkParam(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value;
    }

    /**
     * notifyShortvideoUpload, notifyUploadData and notifyCommonStat pass their arguments
     * unchanged, so null strings reach native code as null.
     */
    public static void notifyShortvideoUpload(String info) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "notifyShortvideoUpload info=" + info);
        }
        notifyshortvideoupload(info);
    }

    public static void notifyUploadData(String sessionId, int info, UploadDataInfo uploadDataInfo) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, TAG + ", notifyUploadData sid=" + sessionId + " type=" + info);
			Logger.d(TAG, TAG + ", uploadDataInfo: " + uploadDataInfo.toString());
        }
		notifyuploaddata(sessionId, info, uploadDataInfo);
    }

    public static void notifyCommonStat(String room_id, String business_sub_id, int type, int source, String kv_list) {
        notifycommonstat(room_id, business_sub_id, type, source, kv_list);
    }

    public static String getVersion() {
        String version = "2.0.0.17122101";
        // The literal is returned when the native call throws an Exception. Errors are not caught
        // here.
        try {
            version = getversion();
        } catch (Exception e) {
            Logger.e(TAG, TAG + ", " + e.getMessage());
        }
        return version;
    }

    public static void notifyCpuGpuStatus(double cpu, double gpu) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "notifyCpuGpuStatus cpuStatus=" + cpu + " gpuStatus=" + gpu);
        }
        notifycpugpustatus(cpu, gpu);
    }

    public static void notifyWifiQuality(int quality) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "notifyWifiQuality quality=" + quality + "");
        }
        notifywifiquality(quality);
    }

    /**
     * sessionId and kvList are normalized by checkParam; the callback is passed as given,
     * including null.
     */
    public static void notifyRtcStreamStatus(String sessionId, String kvList, StatsRtcCallback callback) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, TAG + ", notifyRtcStreamStatus  sessionId=" + sessionId + " kvList=" + kvList);
        }
        notifyrtcstreamstatus(checkParam(sessionId), checkParam(kvList), callback);
    }

    public static void notifyRtcMergeStreamStatus(String sessionId, String kvList, StatsRtcCallback callback) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, TAG + ", notifyRtcMergeStreamStatus  sessionId=" + sessionId + " kvList=" + kvList);
        }
        notifyrtcmergestreamstatus(checkParam(sessionId), checkParam(kvList), callback);
    }

    /**
     * Builds the device strings for the native start. model is brand_model, and os is the release
     * followed by that model. For example, release 10, brand b and model m give model "b_m" and os
     * "10_b_m". platform is lowercase "android".
     */
    private static void coreOnAppStart(final String bid, String ver, final String mid, String urlCc) {
        String platform = "android";
        String model = Build.BRAND + "_" + Build.MODEL;
        String os = Build.VERSION.RELEASE;

        os += "_" + model;

        // LogEntry.init runs on a new thread, so the caller does not wait for it. It reads
        // mContext, which the public overload sets before calling here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogEntry.init(mContext, bid);
            }
        }).start();

        Logger.iif(LogEntry.logGetTransportId(), TAG, "coreOnAppStart bid=%s, ver=%s, mid=%s, urlCc=%s, os=%s", bid, ver, mid, urlCc, os);

        setCodecInfo(bid, ver, mid, urlCc);
        // os, platform and model skip checkParam; bid, ver, mid and urlCc go through it.
        coreonappstart(checkParam(bid), platform, checkParam(ver), os, checkParam(mid), model, checkParam(urlCc), null);

        GPWebrtcSettings.getInstance().loadConfig();
    }

    public static void coreOnAppStart(Context context, final String bid, final String ver, final String mid, String urlCc) {

        // mContext is set before loadLibrary and the private start, both of which read it.
        mContext = context.getApplicationContext();

        mBid = bid;

        loadLibrary();

        coreOnAppStart(bid, ver, mid, urlCc);

        // Runs when the cloud-control config finishes loading, and a null result from
        // fromJsonString changes nothing. A nonzero upload_dump starts crash-dump upload with the
        // native version from getVersion. write_file_log decides whether Logger.f writes files.
        // The whole object is then passed to native code.
        CloudControlManager.getInstance().loadConfig(context, urlCc, bid, ver, new CloudControlManager.updateConfigCallback() {
            @Override
            public void updateConfigFinish() {
                CloudControlTrans cloudControlTrans = CloudControlTrans.fromJsonString(CloudControlManager.getInstance().getConfigJson());
                if (cloudControlTrans != null) {

                    if (0 != cloudControlTrans.upload_dump) {
                        Logger.d(TAG, "GPBreakPad. open upload dump.");
                        GPBreakPad.getInstance().init(Stats.mContext, bid, "ANDROID", ver, getVersion(), mid);
                    }

                    Logger.LOG_WRITE_FILE_LOG_ENABLE = 0 != cloudControlTrans.write_file_log;

                    Stats.setCloudControlTrans(cloudControlTrans);
                }
            }
        });

        // On each change, a connected or connecting network sends networkChange(NC_TYPE_OTHERS). A
        // non-empty network name is forwarded whether or not the network is connected.
        NetworkStateMonitor.getInstance().registerNetworkChangeListener(context, new NetworkStateMonitor.NetworkChangeListener() {
            @Override
            public void onNetworkChange(NetworkInfo activeNetwork, String network) {

                if (null != activeNetwork && activeNetwork.isConnectedOrConnecting()) {
                    Logger.d(TAG, TAG + ", is connected, call networkChange!!");
                    networkChange(NC_TYPE_OTHERS);

                } else {
                    Logger.d(TAG, TAG + ", not connect");
                }

                if (!TextUtils.isEmpty(network)) {
                    notifySetNetworkType(network);
                }
            }
        });
    }

    public static void coreOpenUdxLib(String libPath) {
        coreopenudxlib(libPath);
    }

    public static void coreOpenLuaLib(String libPath) {
        coreopenlualib(libPath);
    }

    public static void setUploadDefaultDomainNames(String domainnames) {
        setuploaddefaultdomainnames(domainnames);
    }

    /**
     * Returns the native status code unchanged; coreOnAppStart ignores it.
     */
    public static int setCloudControlTrans(CloudControlTrans cloudControlTrans) {
        return setcloudcontroltrans(cloudControlTrans);
    }

    public static String decryptConfig(byte[] data) {
        return decrypt(data);
    }

    public native static String decrypt(byte[] data);

    public static void notifySetNetworkType(String netType){
        notifysetnetworktype(netType);
    }
}
