package stubs.transcore;

import com.qihoo.livecloud.tools.CloudControlTrans;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.Stats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the stats natives of the core library (libtranscore), which is not in this
 * repository. It keeps what the Java side hands it (app start, sessions and their stats, cloud
 * control, network type) and answers from that. Each stat of a session goes out as a GET to the
 * stat URL it was handed (setnotifyurl), with the app start, the session and the stat as query
 * parameters, unless the cloud-control settings it was given say no_stats_upload. Its key pair is
 * made once per process; the storage stand-in checks upload tokens with it. It deciphers nothing
 * and grants no local auth.
 */
@Implements(Stats.class)
public class ShadowStats {
    public static final String VERSION = "2.8.8.0";
    public static final String AK = "ak" + randomHex();
    public static final String SK = randomHex() + randomHex();

    /** bid, pid, ver, os, mid, model, urlCc of the last app start */
    public static volatile String[] appStart;
    public static volatile CloudControlTrans cloudControl;
    public static volatile String networkType;
    /** the stat URL handed over by setnotifyurl */
    public static volatile String statUrl;
    /** open sessions: sid -> the parameters of userstart */
    public static final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** sid -> the last stat sent in that session: "bsid|st|error|kv" */
    public static final Map<String, String> stats = new ConcurrentHashMap<>();

    private static String randomHex() {
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static void reset() {
        appStart = null;
        cloudControl = null;
        networkType = null;
        statUrl = null;
        sessions.clear();
        stats.clear();
    }

    @Implementation
    protected static String getversion() {
        return VERSION;
    }

    @Implementation
    protected static void coreonappstart(String bid, String pid, String ver, String os, String mid, String model,
                                         String urlCc, Map<String, Object> newParams) {
        appStart = new String[]{bid, pid, ver, os, mid, model, urlCc};
    }

    @Implementation
    protected static int setcloudcontroltrans(CloudControlTrans settings) {
        cloudControl = settings;
        return 0;
    }

    @Implementation
    protected static void notifysetnetworktype(String net) {
        networkType = net;
    }

    @Implementation
    protected static void userstart(String sid, String uid, String cid, String net, String sn, String params) {
        sessions.put(sid, "uid=" + encode(uid) + "&cid=" + encode(cid) + "&net=" + encode(net) + "&sn=" + encode(sn)
                + params);
    }

    @Implementation
    protected static void userstop(String sid) {
        sessions.remove(sid);
    }

    @Implementation
    protected static void userstopparams(String sid, String param) {
        sessions.remove(sid);
    }

    @Implementation
    protected static void userdestroy(String sid) {
        sessions.remove(sid);
    }

    @Implementation
    protected static void notifycommonstat(String sid, String businessSubID, int st, int error, String kvList) {
        stats.put(sid, businessSubID + "|" + st + "|" + error + "|" + kvList);
        send("sid=" + encode(sid) + "&" + sessions.getOrDefault(sid, ""), businessSubID, st, error, kvList);
    }

    @Implementation
    protected static void notifycommonstatex(String sid, String uid, String cid, String net, String businessSubID,
                                             int st, int error, String kvList) {
        send("sid=" + encode(sid) + "&uid=" + encode(uid) + "&cid=" + encode(cid) + "&net=" + encode(net),
                businessSubID, st, error, kvList);
    }

    @Implementation
    protected static void setnotifyurl(String url, String urlFB, String urlMicFB, String urlCC) {
        statUrl = url;
    }

    private static void send(String session, String businessSubID, int st, int error, String kvList) {
        CloudControlTrans settings = cloudControl;
        if (statUrl == null || statUrl.isEmpty() || (settings != null && settings.no_stats_upload == 1)) {
            return;
        }
        String[] start = appStart != null ? appStart : new String[7];
        String query = "bid=" + encode(start[0]) + "&pid=" + encode(start[1]) + "&ver=" + encode(start[2])
                + "&os=" + encode(start[3]) + "&mid=" + encode(start[4]) + "&" + session
                + "&bsid=" + encode(businessSubID) + "&st=" + st + "&er=" + error + kvList;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(statUrl + "?" + query).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            // a report that cannot be sent is dropped
        }
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    @Implementation
    protected static String getak() {
        return AK;
    }

    @Implementation
    protected static String getsk() {
        return SK;
    }

    /** the URL signed with the secret key */
    @Implementation
    protected static String getSign(String url) {
        return MD5.encryptMD5(url + SK);
    }

    /** the app's package is on no licence list here */
    @Implementation
    protected static int localauchcheck(String packageName) {
        return 0;
    }
}
