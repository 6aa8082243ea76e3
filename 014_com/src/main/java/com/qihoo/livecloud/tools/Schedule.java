/*
 * Wraps the native scheduling calls of the transcore library. schedulePreDoscheduling warms up
 * scheduling with fixed codec choices, scheduleDoscheduling starts a schedule for a session id,
 * and scheduleDestroy ends it. Each schedule call hands native code the one shared dispatcher,
 * which routes a result to the listener stored under the same sid in callBackList. Listeners are
 * added by scheduleDoscheduling and removed by scheduleDestroy.
 */
package com.qihoo.livecloud.tools;

import android.text.TextUtils;

import java.util.Hashtable;

public class Schedule {

    public static final String TAG = "Schedule";

    public static final String DEFULT_EMPTY = "";
    public static final String ENCODE_TYPE_H264 = "h264";
    public static final String ENCODE_TYPE_H265 = "h265";
    public static final String RATE_TYPE_SD = "sd";
    public static final String RATE_TYPE_HD = "hd";
    public static final String RATE_TYPE_XD = "xd";

    static {
        // Calling Stats.getContext() first runs the Stats static initializer, so both classes ask
        // SDKUtils for the same library before any native method here is used.
        SDKUtils.loadLibrary(Stats.getContext(), "transcore");
    }

    private static native boolean schedulepredoscheduling(String uri, int proto, int type, String sn, String cid, String uid, String net, String sign, String encoderName, String encoderProfile, String encoderProtocol);
    private static native boolean scheduledoscheduling(String sid, String uri, int proto, String rtc, String userData, int type, int bitrate, String ssn, String pksn, String sign, String encoderName, String encoderProfile, String encoderProtocol, ScheduleCallBack callback);
    private static native void scheduledestroy(String sid);
    private static native boolean scheduleisnecessary(String sn);

    public static boolean schedulePreDoscheduling(int proto, String sn, String cid, String uid, String net, String sign) {
        String uri = "http://g2.live.example/";
        // The default URI is kept for a null or empty cid and for a cid that contains the marker
        // substring; any other cid, such as "abc", switches to the second URI.
        if (!TextUtils.isEmpty(cid) && !cid.contains("bralefen")) {
            uri = "http://g.live.example/";
        }
        Logger.iif(LogEntry.logGetTransportId(), TAG, "schedulePreDoscheduling cid : " + cid + " uri : " + uri + " uid : " + uid + " sn : " + sn + " sign : " + sign + " net : " + net);
        // Both overloads pass type 1, H.265, the SD rate and the protocol string "all". checkParam
        // turns null or empty strings into "", so native code never gets null for those arguments.
        return schedulepredoscheduling(uri, proto, 1, checkParam(sn), checkParam(cid), checkParam(uid), checkParam(net), checkParam(sign), ENCODE_TYPE_H265, RATE_TYPE_SD, "all");
    }

    public static boolean schedulePreDoscheduling(String uri, int proto, String sn, String cid, String uid, String net, String sign) {
        Logger.iif(LogEntry.logGetTransportId(), TAG, "schedulePreDoscheduling uri=" + uri + "cid : " + cid + " uri : " + uri + " uid : " + uid + " sn : " + sn + " sign : " + sign + " net : " + net);
        return schedulepredoscheduling(uri, proto, 1, checkParam(sn), checkParam(cid), checkParam(uid), checkParam(net), checkParam(sign), ENCODE_TYPE_H265, RATE_TYPE_SD, "all");
    }

    private static Hashtable<String, ScheduleCallBack> callBackList = null;

	/**
	 * Native code reports every schedule through this object. A result whose sid has no registered
	 * listener, or that arrives after scheduleDestroy, is dropped.
	 */
	private static ScheduleCallBack scheduleCallBack = new ScheduleCallBack() {
        @Override
        public void scheduleState(int state, int errorCode, String sid, ServerAddrs serverAddrs) {
            if (callBackList != null) {
                ScheduleCallBack call = callBackList.get(sid);
                if (call != null) {
                    call.scheduleState(state, errorCode, sid, serverAddrs);
                }
            }
        }
    };

    public static boolean scheduleDoscheduling(String sid, String uri, int proto, String rtc, String userData, int type, int bitrate, String ssn, String pksn, String sign, String encoderName, String encoderProfile, String encoderProtocol, ScheduleCallBack callback) {
        if (callBackList == null) {
            callBackList = new Hashtable<String, ScheduleCallBack>();
        }
        // A null callback registers nothing, so the schedule still runs but its results are
        // dropped. A second call with the same sid replaces the earlier listener. Hashtable
        // rejects null keys, so sid must be non-null when a callback is given.
        if (callback != null) {
            callBackList.put(sid, callback);
        }
        return scheduledoscheduling(checkParam(sid), checkParam(uri), proto, rtc, checkParam(userData), type, bitrate, checkParam(ssn), checkParam(pksn), checkParam(sign), checkParam(encoderName), checkParam(encoderProfile), checkParam(encoderProtocol), scheduleCallBack);
    }

    public static void scheduleDestroy(String sid) {
        if (callBackList != null) {
            ScheduleCallBack call = callBackList.get(sid);
            if (call != null) {
                call = null;
                callBackList.remove(sid);
            }
        }
        // The native destroy runs even when no listener was registered for this sid.
        scheduledestroy(sid);
    }

    public static boolean scheduleIsNecessary(String sn) {
        return scheduleisnecessary(sn);
    }

    private static synchronized String checkParam(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value;
    }
}
