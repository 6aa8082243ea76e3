/*
 * Sends one quality or status report per call to Stats.notifyCommonStat, tagged with this object's
 * sid and the "interactive" sub id. Each dot* method fills a fresh map of event fields under
 * internal names and passes it to notifyStat. notifyStat adds the shared fields kept by the
 * setters (native version, vendor, app id, identity, room id) and a ty derived from the event
 * code. It then turns the map into a query string with getKvList, which renames keys through
 * getAKey. The setters change only reports sent after them, because notifyStat reads the fields
 * anew on every call.
 */
package com.qihoo.livecloud.interact.interactsdk;

import android.text.TextUtils;

import com.qihoo.livecloud.interact.api.QHVCInteractiveEventHandler;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.tools.UrlSafeEncode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

/**
 * Sends quality and status events tagged with the business id "interactive". Each event has a code
 * (ST_*), an error code and a key/value string.
 */
public class QHLCQOSStats {
    /**
     * Copied into mBusinessSubID by the constructor; it is the second argument of every
     * notifyCommonStat call.
     */
    private static final String BUSINESE_ID = "interactive";

    /**
     * Each code goes to notifyCommonStat as st and also picks the ty field through getTyValue, so
     * a code and its ty group must be changed together.
     */
    public static final int ST_JOINCHANNEL = 301; //加入频道
    public static final int ST_ON_JOINCHANNEL = 302; //本地加入频道信息
    public static final int ST_HEARTBEAT = 303;//本地重心跳
    public static final int ST_LEAVECHANNEL = 304;//离开频道
    public static final int ST_ON_LEAVECHANNEL = 305;//本地离开频道信息
    public static final int ST_ON_ERROR = 306;//SDK错误
    public static final int ST_ON_CONNECTIONLOST = 307;//连接中断
    public static final int ST_ON_CONNECTION_INTERRUMPED =  308;//本地断线
    public static final int ST_LOCAL_MUTE = 309;//本地静音
    public static final int ST_SHOW_REMOTE_VIDEO = 310;//显示远端视频
    public static final int ST_ON_FIRST_REMOTE_VIDEO_FRAME = 311;//本地接收第一帧视频
    public static final int ST_USER_OFFLINE = 312;//远端离开频道
    public static final int ST_REMOTE_USER_MONITOR = 313;//远端用户质量监控
    public static final int ST_MIX_STREAM_UPDATE = 314;//混流配置信息
    public static final int ST_REMOTE_MUTE = 315;//远端音视频配置信息
    public static final int ST_BUSINESS_RESULT = 316;// 业务结果

    /**
     * Codes from 350 up are room-server requests; codes below are channel events.
     */
    public static final int ST_GET_ROOM_RTC = 350;
    public static final int ST_PUB_RTC = 351;
    public static final int ST_ROOM_JOIN = 352;// 互动房间加入
    public static final int ST_ROOM_QUIT = 353; // 互动房间退出
    public static final int ST_ROOM_USER_HEARTBEAT = 354;// 互动房间心跳
    public static final int ST_ROOM_UPDATE_USER_OPTION = 355;// 更新互动房间用户选项

    /**
     * Besides "", these five strings are the only values getTyValue returns.
     */
    public static final String TY_JOIN = "join";
    public static final String TY_QUIT = "quit";
    public static final String TY_MONITOR = "monitor";
    public static final String TY_OPERATE = "operate";
    public static final String TY_ERROR = "error";

    /**
     * Used by the events that have no result of their own; the room-server methods pass their
     * caller's errCode instead.
     */
    public static final int ERR_OK = 0;

    /**
     * Pairs of {internal key, wire key} used by getAKey; unlisted keys, e.g. "uid" or
     * "rxStreamType", are sent under their own names.
     */
    private static final String[][] OPTIONAL_KEY = new String[][]{
            {"roomId", "roomid"},
            {"rtmpAddress", "rtmp"},
            {"vendor", "vendor"},
            {"vendorAppId", "vendor_id"},
            {"elapsed", "elap"},
            {"totalDuration", "dur"},
            {"txBytes", "txb"},
            {"rxBytes", "rxb"},
            {"txKBitRate", "txrate"},
            {"rxKBitRate", "rxrate"},
            {"txAudioKBitRate", "txarate"},
            {"rxAudioKBitRate", "rxarate"},
            {"txVideoKBitRate", "txvrate"},
            {"rxVideoKBitRate", "rxvrate"},
            {"cpuTotalUsage", "cutu"},
            {"cpuAppUsage", "cuau"},
            {"sentBitrate", "lcvrate"},//实时推流码率
            {"sentFrameRate", "vfps"},//帧率
            {"txQuality", "txqt"},
            {"rxQuality", "rxqt"},
            {"muted", "muted"},
            {"muteType", "mut_ty"},
            {"renderMode", "rdmd"},
            {"width", "vw"},
            {"height", "vh"},
            {"remoteUid", "remt_uid"},
            {"vendorSdkVersion", "vender_ver"},
            {"delay", "delay"},
            {"receivedBitrate", "remtvrate"},
            {"videoFPS", "remtvfps"},
            {"muteAll", "mut_all"},
            {"optionInfo", "optn"},
            {"spendTime", "sptm"},
            {"bind", "bind"},
            {"userOption", "uopt"},
            {"mergePush", "megrtmp"},
            {"roomOpt", "rmopt"},
            {"errMsg", "errmsg"},
    };

    /**
     * Passed unchanged as the first argument of every report.
     */
    private String sid;
    private String mBusinessSubID;

    /**
     * Static, so every instance shares one table; it is filled once when the class loads and only
     * read afterwards.
     */
    private static HashMap<String, String> keyMaps = new HashMap<String, String>();

    static {
        for(String[] opt: OPTIONAL_KEY) {
            // put replaces an earlier entry, so if two rows had the same internal key, the later
            // row would win.
            keyMaps.put(opt[0], opt[1]);
        }
    }

    public QHLCQOSStats(String sid) {
        this.sid = sid;

        mBusinessSubID = BUSINESE_ID;
    }

    /**
     * Only reports sent after this call carry the new room id; a null id makes getKvList drop the
     * pair.
     */
    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setNativeVersion(String version) {
        this.nativeVersion = version;
    }

    public void setVendor(String vendor){
        this.vendor = vendor;
    }

    /**
     * Example traced through the table: "txBytes" gives "txb", while "identity" has no row and is
     * returned as "identity".
     */
    public static String getAKey(String originalKey) {
        if(keyMaps.containsKey(originalKey)) {
            return keyMaps.get(originalKey);
        }

        return originalKey;
    }

    /**
     * Builds "k=v&k=v" from non-null values, URL-encoded as UTF-8. Pair order follows the HashMap
     * and is not fixed. Null or empty input gives "".
     */
    private String getKvList(HashMap<String, ?> original) {
        if(original != null && original.size() > 0) {
            StringBuffer sb = new StringBuffer();
            Set<String> keys = original.keySet();
            for (String key : keys) {
                try {
                    // Null values are skipped, so a null remoteUid in dotOnFirstRemoteVideoFrame
                    // produces no remt_uid pair; an empty string still gives "key=".
                    Object value = original.get(key);
                    if (value != null) {
                        sb.append(getAKey(key));
                        sb.append("=");
                        // Only values are encoded; keys come from the table or from literals in
                        // this class. URLEncoder turns a space into '+', so "a b" is sent as
                        // "a+b".
                        sb.append(URLEncoder.encode(value.toString(), "utf-8"));
                        sb.append("&");
                    }
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this branch is not expected to
                    // run. Because the catch is inside the loop, a failure would affect only that
                    // key.
                    e.printStackTrace();
                }
            }

            // Removes the '&' left after the last pair, e.g. "elap=12&ty=join&" becomes
            // "elap=12&ty=join".
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }

            return sb.toString();
        }

        return "";
    }

    /**
     * Changes the caller's map by adding so_ver, vendor, ty and roomId; a null map is replaced.
     * These overwrite caller entries with the same names.
     */
    public void notifyStat(int st, int errCode, HashMap<String, Object> kvList) {
        // dotVDLeaveChannel relies on this by passing null, so its report carries only the fields
        // added below.
        if(kvList == null) {
            kvList = new HashMap<String, Object>();
        }
        // Each shared field is added only when non-empty. While such a field is unset, a caller's
        // entry of the same name is sent unchanged. dotWBRoomJoin's "identity" argument depends on
        // this.
        if(!TextUtils.isEmpty(nativeVersion)) {
            kvList.put("so_ver", nativeVersion);
        }
        if(!TextUtils.isEmpty(vendor)){
            kvList.put("vendor", vendor);
        }
        if(!TextUtils.isEmpty(appId)){
            kvList.put("vendorAppId", appId);
        }
        if(!TextUtils.isEmpty(identity)){
            kvList.put("identity", identity);
        }
        String tyStr = getTyValue(st);
        // ty is always put. For a code with no case, getTyValue returns "", which is non-null, so
        // the report still holds "ty=".
        kvList.put("ty", tyStr);
        // A null roomId is dropped by getKvList, so no roomid pair is sent before setRoomId.
        kvList.put("roomId", roomId);

        // Keys are renamed only here, so the map holds internal names such as "roomId" and the
        // output holds "roomid". The order of the puts above does not affect the result.
        String kv = getKvList(kvList);
        // st and errCode travel as separate arguments and are not part of the kv string.
        Stats.notifyCommonStat(sid, mBusinessSubID, st, errCode, kv);
    }

    /**
     * Groups event codes into report types. Any unlisted code, e.g. ST_SHOW_REMOTE_VIDEO's
     * neighbour ST_ON_ERROR aside, gets "", so a new ST_* code needs a case here to be typed.
     */
    private String getTyValue(int st){
        // Stays "" unless one of the cases below assigns a group.
        String ty = "";
        // Example: ST_ROOM_USER_HEARTBEAT (354) falls into the monitor group and ST_ON_ERROR (306)
        // becomes "error"; codes may share a group however they are numbered.
        switch (st){
            case ST_JOINCHANNEL:
            case ST_ON_JOINCHANNEL:
            case ST_SHOW_REMOTE_VIDEO:
            case ST_ON_FIRST_REMOTE_VIDEO_FRAME:
            case ST_ROOM_JOIN:
            case ST_PUB_RTC:
            case ST_GET_ROOM_RTC:
                ty = TY_JOIN;
                break;
            case ST_HEARTBEAT:
            case ST_ROOM_USER_HEARTBEAT:
            case ST_ON_CONNECTION_INTERRUMPED:
            case ST_ON_CONNECTIONLOST:
            case ST_REMOTE_USER_MONITOR:
                ty = TY_MONITOR;
                break;
            case ST_LEAVECHANNEL:
            case ST_ROOM_QUIT:
            case ST_ON_LEAVECHANNEL:
            case ST_USER_OFFLINE:
                ty = TY_QUIT;
                break;
            case ST_ROOM_UPDATE_USER_OPTION:
            case ST_LOCAL_MUTE:
            case ST_MIX_STREAM_UPDATE:
            case ST_REMOTE_MUTE:
            case ST_BUSINESS_RESULT:
                ty = TY_OPERATE;
                break;
            case ST_ON_ERROR:
                ty = TY_ERROR;
                break;
            default:
                break;
        }
        return ty;
    }

    public void dotJoinChannelResult(int errCode, int elapsed) {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        // Sent as "elap".
        hashMap.put("elapsed", elapsed);
        notifyStat(ST_ON_JOINCHANNEL, errCode, hashMap);
    }

    /**
     * A null stats argument still sends the event, with only the common fields.
     */
    public void dotLeaveChannelResult(QHVCInteractiveEventHandler.RtcStats stats) {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        if(stats != null) {
            // These names all have table rows, e.g. totalDuration goes out as "dur" and
            // cpuAppUsage as "cuau".
            hashMap.put("totalDuration", stats.totalDuration);
            hashMap.put("txBytes", stats.txBytes);
            hashMap.put("rxBytes", stats.rxBytes);
            hashMap.put("txKBitRate", stats.txKBitRate);
            hashMap.put("rxKBitRate", stats.rxKBitRate);
            hashMap.put("txAudioKBitRate", stats.txAudioKBitRate);
            hashMap.put("rxAudioKBitRate", stats.rxAudioKBitRate);
            hashMap.put("txVideoKBitRate", stats.txVideoKBitRate);
            hashMap.put("rxVideoKBitRate", stats.rxVideoKBitRate);
            hashMap.put("cpuTotalUsage", stats.cpuTotalUsage);
            hashMap.put("cpuAppUsage", stats.cpuAppUsage);
        }
        notifyStat(ST_ON_LEAVECHANNEL, ERR_OK, hashMap);
    }

    public void dotOnFirstRemoteVideoFrame(String remoteUid, int videoWidth, int videoHeight, int elapsed) {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("remoteUid", remoteUid);
        // width and height are also used by dotOnRemoteVideoStats, so both reports send them as vw
        // and vh.
        hashMap.put("width", videoWidth);
        hashMap.put("height", videoHeight);
        hashMap.put("elapsed", elapsed);
        notifyStat(ST_ON_FIRST_REMOTE_VIDEO_FRAME, ERR_OK, hashMap);
    }

    /**
     * stats must not be null; unlike dotLeaveChannelResult there is no null check here.
     */
    public void dotHeartbeat(QHVCInteractiveEventHandler.RtcStats stats, int currSentBitrate, int currSentFrameRate, int currTxQuality, int currRxQuality) {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();

        // With a null stats this line throws NullPointerException, and no report is sent.
        hashMap.put("totalDuration", stats.totalDuration);
        hashMap.put("txBytes", stats.txBytes);
        hashMap.put("rxBytes", stats.rxBytes);
        hashMap.put("txKBitRate", stats.txKBitRate);
        hashMap.put("rxKBitRate", stats.rxKBitRate);
        hashMap.put("txAudioKBitRate", stats.txAudioKBitRate);
        hashMap.put("rxAudioKBitRate", stats.rxAudioKBitRate);
        hashMap.put("txVideoKBitRate", stats.txVideoKBitRate);
        hashMap.put("rxVideoKBitRate", stats.rxVideoKBitRate);
        hashMap.put("cpuTotalUsage", stats.cpuTotalUsage);
        hashMap.put("cpuAppUsage", stats.cpuAppUsage);
        // The four current values go out as lcvrate, vfps, txqt and rxqt.
        hashMap.put("sentBitrate", currSentBitrate);
        hashMap.put("sentFrameRate", currSentFrameRate);
        hashMap.put("txQuality", currTxQuality);
        hashMap.put("rxQuality", currRxQuality);
        notifyStat(ST_HEARTBEAT, ERR_OK, hashMap);
    }

    public void dotOnRemoteVideoStats(QHVCInteractiveEventHandler.RemoteVideoStats remoteVideoStats) {
        // A null argument sends nothing, while dotLeaveChannelResult still reports when given
        // null.
        if (remoteVideoStats != null) {
            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put("uid", remoteVideoStats.uid);
            hashMap.put("delay", remoteVideoStats.delay);
            hashMap.put("width", remoteVideoStats.width);
            hashMap.put("height", remoteVideoStats.height);
            hashMap.put("receivedBitrate", remoteVideoStats.receivedBitrate);
            // The remote frame rate is stored under "videoFPS" so that it goes out as "remtvfps".
            hashMap.put("videoFPS", remoteVideoStats.receivedFrameRate);
            hashMap.put("rxStreamType", remoteVideoStats.rxStreamType);
            // rxQuality is always -1 here, since RemoteVideoStats supplies no value for it.
            hashMap.put("rxQuality", -1);

            notifyStat(ST_REMOTE_USER_MONITOR, ERR_OK, hashMap);
        }
    }

    /**
     * spendTime is the wall-clock milliseconds since startTime, e.g. a startTime taken 250 ms
     * before this call gives sptm=250.
     */
    public void dotRoomJoinToServer(int errCode, String errMsg, int bind, String pushAddr, String userOption, String mergePush, String roomOpt, long startTime) {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        // An empty or null errMsg leaves out the errmsg pair, which is the usual case for
        // successful requests.
        if(!TextUtils.isEmpty(errMsg)) {
            hashMap.put("errMsg", errMsg);
        }
        hashMap.put("bind", bind);
        // Null address or option strings are dropped later by getKvList, so the matching rtmp,
        // uopt, megrtmp or rmopt pair is left out.
        hashMap.put("rtmpAddress", pushAddr);
        hashMap.put("userOption", userOption);
        hashMap.put("mergePush", mergePush);
        hashMap.put("roomOpt", roomOpt);
        // The result is a long in milliseconds. A startTime of 0 would make sptm the whole current
        // epoch time.
        hashMap.put("spendTime", System.currentTimeMillis() - startTime);

        notifyStat(ST_ROOM_JOIN, errCode, hashMap);
    }

    public void dotRoomQuitToServer(int errCode, String errMsg, long startTime) {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        if(!TextUtils.isEmpty(errMsg)) {
            hashMap.put("errMsg", errMsg);
        }
        // Measured the same way as in dotRoomJoinToServer: current time minus the caller's start
        // time.
        hashMap.put("spendTime", System.currentTimeMillis() - startTime);

        notifyStat(ST_ROOM_QUIT, errCode, hashMap);
    }

    public void dotHeartbeatToServer(int errCode, String errMsg, long startTime) {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        if(!TextUtils.isEmpty(errMsg)) {
            hashMap.put("errMsg", errMsg);
        }
        // Same spendTime rule; the code ST_ROOM_USER_HEARTBEAT reports it under ty "monitor".
        hashMap.put("spendTime", System.currentTimeMillis() - startTime);

        notifyStat(ST_ROOM_USER_HEARTBEAT, errCode, hashMap);
    }

    public void dotUpdateUserOptionToServer(int errCode, String errMsg, long startTime, String userOption) {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        if(!TextUtils.isEmpty(errMsg)) {
            hashMap.put("errMsg", errMsg);
        }
        hashMap.put("spendTime", System.currentTimeMillis() - startTime);
        // userOption is URL-safe encoded here and then URL-encoded again by getKvList, so it is
        // encoded twice.
        hashMap.put("userOption", UrlSafeEncode.encode(userOption));

        notifyStat(ST_ROOM_UPDATE_USER_OPTION, errCode, hashMap);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The role of this user, "anchor" or "audience", sent with every event. */
    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void dotBusinessResult(String result) {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        // "result" has no table row, so it goes out as "result"; a null result leaves only the
        // shared fields.
        hashMap.put("result", result);
        notifyStat(ST_BUSINESS_RESULT, ERR_OK, hashMap);
    }

    public void dotVDJoinChannel(String vendorSdkVersion, String optionInfo) {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        // Sent as vender_ver and optn. optionInfo may hold a JSON string, which getKvList
        // URL-encodes as a single value.
        hashMap.put("vendorSdkVersion", vendorSdkVersion);
        hashMap.put("optionInfo", optionInfo);
        notifyStat(ST_JOINCHANNEL, ERR_OK, hashMap);
    }

    public void dotVDJoinChannelResult(int errCode, int elapsed) {
        // Sends the same ST_ON_JOINCHANNEL report as the method without VD.
        dotJoinChannelResult(errCode, elapsed);
    }

    public void dotVDLeaveChannel(int errCode) {
        // With a null map the report has only the shared fields, ty "quit" and the room id.
        notifyStat(ST_LEAVECHANNEL, errCode, null);
    }

    public void dotVDLeaveChannelResult(int errCode, QHVCInteractiveEventHandler.RtcStats stats) {
        dotLeaveChannelResult(stats);
    }

    public void dotVDHeartbeat(QHVCInteractiveEventHandler.RtcStats stats, int currSentBitrate, int currSentFrameRate, int currTxQuality, int currRxQuality) {
        // Forwards stats unchanged, so a null stats throws here just as it does in dotHeartbeat.
        dotHeartbeat(stats, currSentBitrate, currSentFrameRate, currTxQuality, currRxQuality);
    }

    public void dotVDOnFirstRemoteVideoFrame(String remoteUid, int videoWidth, int videoHeight, int elapsed) {
        dotOnFirstRemoteVideoFrame(remoteUid, videoWidth, videoHeight, elapsed);
    }

    public void dotVDOnRemoteVideoStats(QHVCInteractiveEventHandler.RemoteVideoStats remoteVideoStats) {
        dotOnRemoteVideoStats(remoteVideoStats);
    }

    /** elapsed: milliseconds the room server took. */
    public void dotWBRoomJoin(int errCode, String optionInfo, String identity, long elapsed) {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("optionInfo", optionInfo);
        // notifyStat overwrites this entry with the identity field whenever setIdentity has set it
        // to a non-empty value. The argument is sent only while that field is empty.
        hashMap.put("identity", identity);
        // The caller supplies elapsed directly, whereas dotRoomJoinToServer computes spendTime
        // from a start time; both send ST_ROOM_JOIN.
        hashMap.put("spendTime", elapsed);
        notifyStat(ST_ROOM_JOIN, errCode, hashMap);
    }

    public void dotWBRoomQuit(int errCode, long elapsed) {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("spendTime", elapsed);
        // Reported as ST_ROOM_QUIT with ty "quit", carrying only sptm besides the shared fields.
        notifyStat(ST_ROOM_QUIT, errCode, hashMap);
    }

    public void dotWBRoomUserHeartbeat(int errCode, long elapsed) {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("spendTime", elapsed);
        // Reported as ST_ROOM_USER_HEARTBEAT with ty "monitor".
        notifyStat(ST_ROOM_USER_HEARTBEAT, errCode, hashMap);
    }

    /**
     * Starts empty, so so_ver is left out until setNativeVersion sets a non-empty value.
     */
    private String nativeVersion = "";
    /**
     * Null until setRoomId; notifyStat still puts it, and getKvList then drops the null value.
     */
    private String roomId;
    private String vendor;
    /**
     * Sent as "vendor_id" and only when non-empty.
     */
    private String appId;
    /**
     * Has no table row, so it is sent as "identity" and only when non-empty.
     */
    private String identity;
}
