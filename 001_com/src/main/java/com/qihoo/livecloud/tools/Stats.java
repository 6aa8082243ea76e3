/*
 * Java front for the statistics and reporting calls in the native transcore library.
 * coreOnAppStart stores the application context and bid, loads the library, starts LogEntry.init
 * on a new thread, pushes app info into CodecConfig, calls the native app-start hook, loads
 * GPWebrtcSettings and registers the network monitor. Most other public methods log through Logger
 * and forward their arguments to the matching native method; many of them pass strings through
 * checkParam so null becomes "". The static block loads the library before any method runs, with
 * mContext still null at that moment.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.livecloud.network.NetworkStateMonitor;
import com.qihoo.livecloud.settings.GPWebrtcSettings;

public class Stats {
	final public static String TAG = "LiveCloud_Stats";

    /**
     * Application context set by notifyAppStart or coreOnAppStart; null until one of them runs.
     */
    private static Context mContext = null;
    /**
     * Assigned only by the public coreOnAppStart; notifyAppStart leaves it unchanged.
     */
    private static String mBid;
    public static Context getContext(){
        return mContext;
    }
    public static String getBid(){
        return mBid;
    }

    /**
     * Sent to the native side where a value is absent, as urlMicFB in the three-argument
     * test_setNotifyUrl.
     */
    public final static String DEFULT_EMPTY = "";
	public final static int NC_TYPE_TOWIFI = 0;
	public final static int NC_TYPE_OTHERS = 1;
	private static void loadLibrary( ){
        SDKUtils.loadLibrary(mContext, "transcore");
	}
	
	static{
		// mContext is still null here. notifyAppStart and coreOnAppStart call loadLibrary again
		// after setting it.
		loadLibrary();
	}

    private static native void notifygpszoneinfo(double longitude, double latitude);
    private static native void networkchange(int type);
	private static native void notifytriggercloud( String bid,String ver);
	private static native void notifyappstart(String bid, String pid, String ver, String os, String mid, String urlCc);
	private static native void setnotifyurl(String httpurlPT,String urlFB,String urlMicFB,String urlCC);
	private static native void setuploaddefaultdomainnames(String defaultDomainNames);
	private static native void userstart(String sid, String uid, String cid, String net, String sn);
	private static native void userstop(String sid);
	private static native void userdestroy(String sid);
	private static native void userbackground(String sid);
	private static native void userforeground(String sid);
	private static native void schedulestart(String sid);
	private static native void pubopen(String sid);
	private static native void pubdestroy(String sid);
	private static native PlayerSettings getplayersettings(PlayerSettings playerSettings);
	private static native void notifyshortvideoupload(String dataInfo);
	private static native SDKUploadControl getuploadcontrolinfo(SDKUploadControl uploadControl);
	private static native CloudControlPublisher getcloudcontrolpublisher(CloudControlPublisher cloudControlPublisher);
	private static native void notifyuploaddata(String sid,int step, UploadDataInfo uploadDataInfo);
	private static native void notifycommonstat(String sid, String businessSubID, int st, int statInt, String extInfo);
	private static native String getversion();
	private static native void notifycpugpustatus(double cpu,double gpu);
	private static native void notifywifiquality(int quality);
	private static native void notifyrtcstreamstatus(final String sid, final String dataInfo, final StatsRtcCallback StatsRtcCallback);
	private static native void notifyrtcmergestreamstatus(final String sid, final String dataInfo, final StatsRtcCallback StatsRtcCallback);

    private static native void coreonappstart(String bid,String pid,String ver,String os,String mid,String model,String urlCc);
	/**
	 * Exposed directly, with no Java wrapper or logging.
	 */
	public static native String getak();
	public static native String getsk();

    public static void notifyGpsZoneInfo(double longitude, double latitude) {
        if (Logger.LOG_ENABLE) {
            Logger.d(TAG, "notifyGpsZoneInfo longitude : " + longitude + ", latitude : " + latitude);
        }
        notifygpszoneinfo(longitude, latitude);
    }

    public static void networkChange(final int type){
        networkchange(type);
    }
	public static void notifyTriggerCloud(final String bid, final String ver){
		if(Logger.LOG_ENABLE) {
			Logger.d(TAG, "notifyTriggerCloud bid : " + bid + " ver : " + ver);
		}
		notifytriggercloud(checkParam(bid), checkParam(ver));
	}
	/**
	 * Appends brand and model to os, e.g. "9" becomes "9_Brand_Model". It sends the fixed pid
	 * "ANDROID" and, unlike coreOnAppStart, neither sets mBid nor starts LogEntry.init.
	 */
	@Deprecated
	public static void notifyAppStart(Context context, String bid, String ver, String os, String mid, String urlCc){
        mContext = context.getApplicationContext();
	    loadLibrary();
		os += ("_" + Build.BRAND + "_" + Build.MODEL);
        Logger.iif(LogEntry.logGetTransportId(), TAG, "notifyAppStart bid : " + bid + " ver : " + ver
				+ " os : " + os + " mid : " + mid + " urlCc : " + urlCc);
		setCodecInfo(bid, ver, mid, urlCc);
		notifyappstart(checkParam(bid), "ANDROID", checkParam(ver), checkParam(os),
				checkParam(mid), checkParam(urlCc));
	}

	/**
	 * The four values are stored in the CodecConfig singleton before getCodecConfigFromServer is
	 * called.
	 */
	private static void setCodecInfo(String bid, String ver, String mid, String urlCc) {
		CodecConfig.getInstance().setBid(bid);
		CodecConfig.getInstance().setVer(ver);
		CodecConfig.getInstance().setMid(mid);
		CodecConfig.getInstance().setUrlCc(urlCc);
		CodecConfig.getInstance().getCodecConfigFromServer();
	}
	
	public static void test_setNotifyUrl(final String httpurlPT,final String urlFB,final String urlMicFB,final String urlCC){
		if(Logger.LOG_ENABLE) {
			Logger.d(TAG,"test_setNotifyUrl url : " + httpurlPT + " urlFB="+urlFB + " urlMicFB: " + urlMicFB + " urlCc : " + urlCC);
		}
		setnotifyurl(checkParam(httpurlPT),checkParam(urlFB),checkParam(urlMicFB), checkParam(urlCC));
	}
	
	/**
	 * Same as the four-argument overload with urlMicFB sent as "".
	 */
	public static void test_setNotifyUrl(final String httpurlPT,final String urlFB,final String urlCC){
		if(Logger.LOG_ENABLE) {
			Logger.d(TAG,"test_setNotifyUrl url : " + httpurlPT + " urlFB="+urlFB + " urlCc : " + urlCC);
		}
		setnotifyurl(checkParam(httpurlPT),checkParam(urlFB), DEFULT_EMPTY, checkParam(urlCC));
	}
	
	/**
	 * cid is passed on but left out of the log line.
	 */
	public static void userStart(final String sid, final String uid, final String cid, final String net, final String sn){
        Logger.iif(LogEntry.logGetTransportId(), TAG, "userStart sid : " + sid + " uid : " + uid
				+ " net : " + net + " sn : " + sn);
		userstart(checkParam(sid), checkParam(uid), checkParam(cid), checkParam(net), checkParam(sn));
	}

	public static void userStop(final String sid){
		Logger.iif(LogEntry.logGetTransportId(), TAG, "userStop sid : " + sid);
		userstop(checkParam(sid));
	}

	public static void userDestroy(final String sid){
		Logger.iif(LogEntry.logGetTransportId(), TAG, "userDestroy=" + sid);
		userdestroy(checkParam(sid));
	}
	
	public static void userBackground(final String sid){
		Logger.iif(LogEntry.logGetTransportId(), TAG, "userBackground sid : " + sid);
		userbackground(checkParam(sid));
	}
	
	public static void userForeground(final String sid){
		Logger.iif(LogEntry.logGetTransportId(), TAG, "userForeground sid : " + sid);
		userforeground(checkParam(sid));
	}
	
	public static void scheduleStart(final String sid){
		Logger.iif(LogEntry.logGetTransportId(), TAG, "scheduleStart sid : " + sid);
		schedulestart(checkParam(sid));
	}
	
	public static void pubOpen(final String sid){
		Logger.iif(LogEntry.logGetTransportId(), TAG, "pubOpen sid : " + sid);
		pubopen(checkParam(sid));
	}
	
	public static void pubDestroy(final String sid){
		Logger.iif(LogEntry.logGetTransportId(), TAG, "pubDestroy sid : " + sid);
		pubdestroy(checkParam(sid));
	}
	
	public static PlayerSettings getPlayerSettings(PlayerSettings playerSettings){
		return getplayersettings(playerSettings);
	}
		
	/**
	 * Turns null or "" into "" and returns any other string as is, so wrapped arguments never
	 * reach the native side as null.
	 */
	synchronized private static String checkParam(String value){
		if(TextUtils.isEmpty(value))
			return "";
		return value;
	}

	public static void notifyShortvideoUpload(String info) {
		if(Logger.LOG_ENABLE) {
			Logger.d(TAG, "notifyShortvideoUpload info=" + info);
		}
		notifyshortvideoupload(info);
	}
	
	public static SDKUploadControl getUploadControlInfo(SDKUploadControl uploadControl){
		return getuploadcontrolinfo(uploadControl);
	}

	static public CloudControlPublisher getCloudControlPublisher(CloudControlPublisher cloudControlPublisher){
		return getcloudcontrolpublisher(cloudControlPublisher);
	}

	/**
	 * toString() on uploadDataInfo is called only when LOG_ENABLE is set. sid goes to native
	 * without checkParam, as in notifyCommonStat.
	 */
	static public void notifyUploadData(String sid, int step, UploadDataInfo uploadDataInfo){
		if(Logger.LOG_ENABLE) {
			Logger.d(TAG, "LiveCloud_Stats, notifyUploadData sid=" + sid+ " type="+step);
			Logger.d(TAG, "LiveCloud_Stats, uploadDataInfo: "+uploadDataInfo.toString());
		}
		notifyuploaddata(sid, step, uploadDataInfo);
	}

	static public void notifyCommonStat(String sid, String businessSubID, int st, int statInt, String extInfo) {
		notifycommonstat(sid, businessSubID, st, statInt, extInfo);
	}
	static public String getVersion(){
	    String version = "0.0.0.0";
	    try {
            version = getversion();
        } catch (Exception e) {
	        Logger.e(TAG, "LiveCloud_Stats, " + e.getMessage());
        }
		return version;
	}
	
	public static void notifyCpuGpuStatus(double cpuStatus,double gpuStatus){
		if(Logger.LOG_ENABLE) {
			Logger.d(TAG, "notifyCpuGpuStatus cpuStatus="+cpuStatus + " gpuStatus=" + gpuStatus);
		}
		notifycpugpustatus(cpuStatus, gpuStatus);
	}
	
	public static void notifyWifiQuality(int quality){
		if(Logger.LOG_ENABLE) {
			Logger.d(TAG, "notifyWifiQuality quality="+quality);
		}
		notifywifiquality(quality);
	}
	
	public static void notifyRtcStreamStatus(final String sid, final String dataInfo, final StatsRtcCallback rtcCallback){
		if(Logger.LOG_ENABLE) {
			Logger.d(TAG, "LiveCloud_Stats, notifyRtcStreamStatus  sessionId=" + sid+ " kvList="+dataInfo);
		}
		notifyrtcstreamstatus(checkParam(sid), checkParam(dataInfo), rtcCallback);
	}
	
	public static void notifyRtcMergeStreamStatus(final String sid, final String dataInfo, final StatsRtcCallback rtcMergeStreamCallback){
		if(Logger.LOG_ENABLE) {
			Logger.d(TAG, "LiveCloud_Stats, notifyRtcMergeStreamStatus  sessionId=" + sid+ " kvList="+dataInfo);
		}
		notifyrtcmergestreamstatus(checkParam(sid), checkParam(dataInfo), rtcMergeStreamCallback);
	}
	/**
	 * Builds pid "android" and os from the release plus brand and model. With release "10", brand
	 * "B" and model "M", model is "B_M" and os is "10_B_M". os is built by concatenation, so it is
	 * never null and skips checkParam.
	 */
	private static void coreOnAppStart(final String bid, final String ver, final String mid, final String urlCc){
		String pid = "android";
		String model = Build.BRAND + "_" + Build.MODEL;
		String os = Build.VERSION.RELEASE;
		os += "_"+model;
        // LogEntry.init runs on its own thread, so the steps below do not wait for the logger
        // table or the log directory to be ready.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogEntry.init(bid);
            }
        }).start();
        // Uses the native transport id directly rather than the table that init is filling in
        // parallel.
        Logger.iif(LogEntry.logGetTransportId(), TAG, "coreOnAppStart bid=%s, ver=%s, mid=%s, urlCc=%s, os=%s", bid, ver, mid, urlCc, os);

        setCodecInfo(bid, ver, mid, urlCc);
		coreonappstart(checkParam(bid), pid, checkParam(ver), os, checkParam(mid), model, checkParam(urlCc));
		// Runs only after the native app-start call has returned.
		GPWebrtcSettings.getInstance().loadConfig();
	}
	/**
	 * Context and bid are stored before loadLibrary so the library load gets a non-null context.
	 * The network receiver is registered last, with the context as passed rather than its
	 * application context.
	 */
	public static void coreOnAppStart(Context context, String bid, String ver, String mid, String urlCc) {
		mContext = context.getApplicationContext();
		mBid = bid;
		loadLibrary();
		coreOnAppStart(bid, ver, mid, urlCc);
        NetworkStateMonitor.getInstance().registerNetReceiver(context);
	}
	
	public static void setUploadDefaultDomainNames(final String defaultDomainNames){
		setuploaddefaultdomainnames(defaultDomainNames);
	}
	
}
