/*
 * Static Java front for the native scheduling functions in the "transcore" library, which the
 * static block loads on first use of the class. Many string arguments pass through checkParam, so
 * null becomes "" before reaching native code. Pre-scheduling either picks a host from the cid or
 * takes a given uri, always with h265, sd, stream type "all" and a delay count of 1. For full
 * scheduling the native side always gets the single shared scheduleCallBack, which looks up the
 * caller's callback registered under the stream id. scheduleDestroy drops that registration and
 * destroys the native state.
 */
package com.qihoo.livecloud.tools;

import android.text.TextUtils;

import java.util.Hashtable;

/**
 * 本类的所有公开方法会加载传输服务组件的so库
 *
 */
public class Schedule {
	public static final String ENCODE_TYPE_H265 = "h265";
	public static final String ENCODE_TYPE_H264 = "h264";

	public static final String RATE_TYPE_SD = "sd";
	public static final String RATE_TYPE_HD = "hd";
	public static final String RATE_TYPE_XD = "xd";

	public static final String TAG = "Schedule";
	public static final String DEFULT_EMPTY = "";

	static {
		// Runs once, when the class is first used, so the library is requested before any native
		// method below can be called.
		LocalSoLoadManager.getInstance().loadSo("transcore");
	}
	
	private static native boolean schedulepredoscheduling(String url, int delayMs,
			int delaycount, String productName,String cid,String uid,String machineType,String accessKey,String encodeType,String rateType, String streamType);

	private static native boolean scheduledoscheduling(String userId, String url, int delayMs, String rtmpSer, String rtmpApp, int count, int enableAddressList,
			String streamName, String productName, String accessKey, String encodeType, String rateType, String streamType, ScheduleCallBack callBack);

	private static native void scheduledestroy(String userId);

	private static native boolean scheduleisnecessary(String userId);

	private static native void scheduleremovepreschedule(String userId);
	
	/**
	 * 预调度
	 * @param delayMs
	 * @param cid
	 * @param uid
	 * @param sn 相当于streamId
	 * @param net
	 * @param signKey
	 * @return
	 */
	public static boolean schedulePreDoscheduling(int delayMs, String sn, String cid, String uid, String net,String signKey){
		String uri = "http://g2.live.example/";
		// An empty cid, or one containing "bralefen", keeps the g2 host; any other cid switches to
		// the g host.
		if(!TextUtils.isEmpty(cid) && !cid.contains("bralefen")){
			uri = "http://g.live.example/";
		}
		// The sign key is logged as *** so its value does not appear in the log.
		Logger.iif(LogEntry.logGetTransportId(), TAG, "schedulePreDoscheduling cid : " + cid + " uri : " + uri + " uid : " + uid + " sn : " + sn + " sign : ***" + " net : " + net);
		String encodeType = ENCODE_TYPE_H265;
		String rateType = RATE_TYPE_SD;
		String streamType = "all";
		return schedulepredoscheduling(uri, delayMs, 1, checkParam(sn),checkParam(cid), checkParam(uid), 
				checkParam(net), checkParam(signKey), encodeType, rateType, streamType);
	}

	/**
	 * Same as the overload above except the caller chooses the uri, which is passed on without
	 * checkParam.
	 */
	public static boolean schedulePreDoscheduling(String uri, int delayMs, String sn, String cid, String uid, String net,String signKey){
		Logger.iif(LogEntry.logGetTransportId(), TAG, "schedulePreDoscheduling uri=" + uri + "cid : " + cid + " uri : " + uri + " uid : " + uid + " sn : " + sn + " sign : ***" + " net : " + net);
		String encodeType = ENCODE_TYPE_H265;
		String rateType = RATE_TYPE_SD;
		String streamType = "all";
		return schedulepredoscheduling(uri, delayMs, 1, checkParam(sn),checkParam(cid), checkParam(uid),
				checkParam(net), checkParam(signKey), encodeType, rateType, streamType);
	}
	
	public static boolean scheduleDoscheduling(String streamId, String baseUrl, int delayMs, String rtmpSer, String rtmpApp, int count, int enableAddressList, String key,
											   String productCode, String accessKey, String encodeType, String rateType, String streamType, ScheduleCallBack callBack){
		if (callBackList == null) {
			callBackList = new Hashtable<String, ScheduleCallBack>();
		}
		// A null callback is not stored; a non-null one replaces any earlier callback for the same
		// streamId. Hashtable rejects a null key, so a null streamId with a callback throws here,
		// before the native call.
		if(callBack != null){
			callBackList.put(streamId, callBack);
		}
		// The native call receives the shared dispatcher, not the caller's callback, so results
		// reach the caller only through callBackList.
		return scheduledoscheduling(checkParam(streamId), checkParam(baseUrl), delayMs, rtmpSer, checkParam(rtmpApp),
				count, enableAddressList, checkParam(key), checkParam(productCode), checkParam(accessKey), checkParam(encodeType),
				checkParam(rateType), checkParam(streamType), scheduleCallBack);
	}

	private static Hashtable<String, ScheduleCallBack> callBackList = null;

	public static void scheduleDestroy(String streamId) {
		if (callBackList != null) {
			ScheduleCallBack callBack = callBackList.get(streamId);
			if (callBack != null) {
				callBack = null;
				callBackList.remove(streamId);
			}
		}
		// Called even when no callback was registered for the stream.
		scheduledestroy(streamId);
	}

	private static ScheduleCallBack scheduleCallBack = new ScheduleCallBack() {
		@Override
		public void scheduleState(int type, int state,String streamId, ServerAddrs serverAddrs) {
			// Native results that arrive before any scheduleDoscheduling call, or after a stream's
			// callback is removed, are dropped.
			if (callBackList == null) {
				return;
			}
			ScheduleCallBack callBack = callBackList.get(streamId);
			if (callBack != null) {
				callBack.scheduleState(type, state,streamId, serverAddrs);
			}
		}
	};

	public static boolean scheduleIsNecessary(String userId) {
		return scheduleisnecessary(userId);
	}

	private synchronized static String checkParam(String param){
		// For example null and "" both become DEFULT_EMPTY, which is ""; any other string is
		// returned unchanged.
		if(TextUtils.isEmpty(param)){
			return DEFULT_EMPTY;
		}
		return param;
	}

	public static void scheduleRemovePreSchedule(String streamId) {
		Logger.iif(LogEntry.logGetTransportId(), TAG, "scheduleRemovePreSchedule sn=" + streamId);
		// A null or empty streamId skips the native call; only the log line runs.
		if (TextUtils.isEmpty(streamId))
			return;
		scheduleremovepreschedule(streamId);
	}
}
