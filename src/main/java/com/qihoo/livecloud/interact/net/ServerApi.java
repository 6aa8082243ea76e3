/*
 * Every action builds its form from params() and goes through post(). post() joins the domain,
 * "room/" and the action, sends the form, and turns each answer or transport failure into an
 * errno, a message and a data object. deliver() then posts that result to the main looper. Success
 * is decided only by errno 0. Typed wrappers convert the data: pubrtc into RtcData, members into a
 * string list, and the other actions into the data's JSON text. The domain fields and the debug
 * flag are static and shared, so a setter changes the target of every later request from every
 * caller.
 */
package com.qihoo.livecloud.interact.net;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qihoo.livecloud.interact.interactsdk.QHLiveCloudConfig;
import com.qihoo.livecloud.interact.utils.InteractLogger;
import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LCHttpPost;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.tools.LiveCloudConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * HTTP client of the interactive room server: picks the RTC vendor for a room (pubrtc), and keeps
 * the room's members (join, quit, heartbeat, member and room options, member list). Every request
 * is a form POST to {@code <domain>room/<action>} carrying the service identity of the current
 * session (sname, cid, appkey, sign, sid) with the room and user; the answer is JSON
 * {@code {"errno":0,"errmsg":"","data":{...}}}. Results reach the callback on the main thread.
 */
public class ServerApi {
    /**
     * Log tag for the request line that post() writes.
     */
    private static final String TAG = "ServerApi";
    private static final String RELEASE_DOMAIN = "https://rtc.live.example/";
    private static final String DEBUG_DOMAIN = "http://test.rtc.live.example/";

    /**
     * Only takes effect while no server domain has been set.
     */
    private static boolean sDebug = false;
    /**
     * When set and non-empty, it wins over the debug flag; null or empty falls back to the
     * built-in domains.
     */
    private static String sServerDomain;
    /**
     * Used by the heartbeat alone; when empty, the heartbeat goes to the same domain as the other
     * actions.
     */
    private static String sHeartbeatDomain;
    /**
     * Built on the main looper when the class loads; deliver() runs every result through it, so
     * callbacks never run on the HTTP thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * For each request that has a callback, exactly one of these two runs, on the main thread.
     */
    public interface ResultCallback<T> {
        void onSuccess(T data);

        void onFailed(int errCode, String errMsg);
    }

    /**
     * What pubrtc answers: the vendor picked for the room, its app id and token, and the
     * heartbeat period in seconds.
     */
    public static class RtcData {
        private long timestamp;
        private String heartbeat_duration;
        private String vendor;
        private String appId;
        private String token;
        private String aesKey;
        private String qosAppName;

        /**
         * The opt getters read the keys "ts", "heartbeat_duration", "vendor", "appid", "token",
         * "aeskey" and "qos_app_name". A missing key yields 0 or "" rather than an exception.
         */
        RtcData(JSONObject data) {
            timestamp = data.optLong("ts");
            heartbeat_duration = data.optString("heartbeat_duration");
            vendor = data.optString("vendor");
            appId = data.optString("appid");
            token = data.optString("token");
            aesKey = data.optString("aeskey");
            qosAppName = data.optString("qos_app_name");
        }

        public long getTimestamp() {
            return timestamp;
        }

        /**
         * Kept as the server's text; callers must parse the seconds themselves.
         */
        public String getHeartbeat_duration() {
            return heartbeat_duration;
        }

        public String getVendor() {
            return vendor;
        }

        public String getAppId() {
            return appId;
        }

        public String getToken() {
            return token;
        }

        public String getAesKey() {
            return aesKey;
        }

        public String getQosAppName() {
            return qosAppName;
        }
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    /**
     * Adds a trailing slash, so "host" becomes "host/" and the action path can be appended
     * directly. null stays null, which serverDomain() treats as unset.
     */
    public static void setServerDomain(String domain) {
        sServerDomain = withSlash(domain);
    }

    public static void setHeartbeatDomain(String domain) {
        sHeartbeatDomain = withSlash(domain);
    }

    /**
     * callback must not be null. The wrapper calls it directly on the main thread, because
     * deliver() only checks the wrapper.
     */
    public static void roomPubrtc(String roomId, String uid, String vendors, final ResultCallback<RtcData> callback) {
        HashMap<String, String> params = params(roomId, uid);
        params.put("vendors", vendors);
        post(serverDomain(), "pubrtc", params, new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                callback.onSuccess(new RtcData(data));
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                callback.onFailed(errCode, errMsg);
            }
        });
    }

    /**
     * All eight values go into the form as given, after the identity, room, user and ts fields.
     */
    public static void roomJoin(String roomId, String uid, String pushAddr, String pullAddr, String userOption, String vendor,
                                String roomPush, String roomOption, ResultCallback<String> callback) {
        HashMap<String, String> params = params(roomId, uid);
        params.put("push_addr", pushAddr);
        params.put("pull_addr", pullAddr);
        params.put("user_option", userOption);
        params.put("vendor", vendor);
        params.put("room_push", roomPush);
        params.put("room_option", roomOption);
        // The caller gets the data object as JSON text, e.g. "{}" when the answer had no data.
        post(serverDomain(), "join", params, asString(callback));
    }

    public static void roomQuit(String roomId, String uid, ResultCallback<String> callback) {
        post(serverDomain(), "quit", params(roomId, uid), asString(callback));
    }

    public static void roomUserHeartbeat(String roomId, String uid, ResultCallback<String> callback) {
        // TextUtils.isEmpty covers both null and "", so either one sends the heartbeat to
        // serverDomain().
        String domain = TextUtils.isEmpty(sHeartbeatDomain) ? serverDomain() : sHeartbeatDomain;
        post(domain, "heartbeat", params(roomId, uid), asString(callback));
    }

    public static void roomUpdateMemberOption(String roomId, String uid, String userOption, ResultCallback<String> callback) {
        HashMap<String, String> params = params(roomId, uid);
        params.put("user_option", userOption);
        post(serverDomain(), "update_member_option", params, asString(callback));
    }

    public static void roomUpdateRoomOption(String roomId, String uid, String roomOption, ResultCallback<String> callback) {
        HashMap<String, String> params = params(roomId, uid);
        params.put("room_option", roomOption);
        post(serverDomain(), "update_room_option", params, asString(callback));
    }

    /**
     * An answer without a "members" array yields an empty list, not a failure.
     */
    public static void getRoomMemberIDList(String roomId, String uid, final ResultCallback<List<String>> callback) {
        post(serverDomain(), "members", params(roomId, uid), new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                List<String> members = new ArrayList<>();
                JSONArray array = data.optJSONArray("members");
                // The null check sits in the loop condition, so a missing array skips the loop.
                // optString turns each entry into text.
                for (int i = 0; array != null && i < array.length(); i++) {
                    members.add(array.optString(i));
                }
                callback.onSuccess(members);
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                callback.onFailed(errCode, errMsg);
            }
        });
    }

    /**
     * Order of choice: an explicit domain first, then the debug or release built-in domain by
     * sDebug.
     */
    private static String serverDomain() {
        if (!TextUtils.isEmpty(sServerDomain)) {
            return sServerDomain;
        }
        return sDebug ? DEBUG_DOMAIN : RELEASE_DOMAIN;
    }

    /**
     * "a/" and null are returned unchanged; "a" becomes "a/".
     */
    private static String withSlash(String domain) {
        return (domain == null || domain.endsWith("/")) ? domain : domain + "/";
    }

    /** The service identity of the session (set by loadEngine), the room and the user. */
    private static HashMap<String, String> params(String roomId, String uid) {
        // When no live-cloud config is loaded, the five identity keys are left out, and only
        // roomid, uid and ts are sent.
        HashMap<String, String> params = new HashMap<>();
        LiveCloudConfig config = QHLiveCloudConfig.getInstance().getLiveCloudConfig();
        if (config != null) {
            params.put("sname", config.getSname());
            params.put("cid", config.getCid());
            params.put("appkey", config.getAppKey());
            params.put("sign", config.getSign());
            params.put("sid", config.getSid());
        }
        params.put("roomid", roomId);
        params.put("uid", uid);
        // In seconds: 12345678 ms becomes "12345".
        params.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
        return params;
    }

    /**
     * Bridges the JSON callback to a String callback. Failures pass through unchanged.
     */
    private static ResultCallback<JSONObject> asString(final ResultCallback<String> callback) {
        return new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                callback.onSuccess(data.toString());
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                callback.onFailed(errCode, errMsg);
            }
        };
    }

    /**
     * Both outcomes of the HTTP call end in exactly one deliver(), so the caller always hears back
     * once.
     */
    private static void post(String domain, final String action, HashMap<String, String> params,
                             final ResultCallback<JSONObject> callback) {
        LiveCloudHttpParam httpParam = new LiveCloudHttpParam();
        httpParam.setPostParameter(params);
        // The domain must end with "/". The setters and the built-in domains ensure this, so "d/"
        // with "join" gives "d/room/join".
        final String url = domain + "room/" + action;
        InteractLogger.i(TAG, "request " + url + ", roomid: " + params.get("roomid") + ", uid: " + params.get("uid"));
        new LCHttpPost(url, httpParam, new HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                int errno;
                String errmsg;
                JSONObject data = null;
                try {
                    JSONObject json = new JSONObject(result);
                    // A body without "errno" reads as -1 and is reported as a failure.
                    errno = json.optInt("errno", -1);
                    errmsg = json.optString("errmsg");
                    data = json.optJSONObject("data");
                    // Replaced by an empty object, so a success never hands null data to the
                    // wrappers.
                    if (data == null) {
                        data = new JSONObject();
                    }
                } catch (Exception e) {
                    errno = -1;
                    errmsg = "bad answer from " + action + ": " + result;
                }
                deliver(callback, errno, errmsg, data);
            }

            @Override
            public void onFailed(int errCode, String errMessage) {
                // The HTTP layer's code and message are passed on as given, with no data.
                deliver(callback, errCode, errMessage, null);
            }

            // Upload progress is ignored.
            @Override
            public void onProgressAdd(int add) {
            }
        }).post();
    }

    /**
     * A null callback drops the result silently. Otherwise the branch is chosen on the main thread
     * by errno alone.
     */
    private static void deliver(final ResultCallback<JSONObject> callback, final int errno, final String errmsg,
                                final JSONObject data) {
        if (callback == null) {
            return;
        }
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (errno == 0) {
                    callback.onSuccess(data);
                } else {
                    callback.onFailed(errno, errmsg);
                }
            }
        });
    }
}
