/*
 * Starts local control, stats, device-list and auth servers for each test and points the SDK at
 * them through start(), which inits the SDK the way an app does. Tests then poll with waitFor on
 * the requests the servers record or on the state the SDK keeps. Each recorded Request carries
 * method, path, params, headers and the reply status, which is set only once the reply goes out.
 * Singletons.reset between phases of a test plays a fresh process that finds only what the
 * previous run stored, and tearDown stops the update timer before the servers.
 */
package com.qihoo.livecloud.sdk;

import static com.qihoo.livecloud.sdk.QHVCSdkTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.qihoo.livecloud.authentication.QHVCAppAuth;
import com.qihoo.livecloud.network.HttpByteCallBack;
import com.qihoo.livecloud.network.LCHttpGetByte;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.settings.GPWebrtcSettings;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.CodecConfig;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.upload.config.SDKUploadControl;

import com.qihoo.livecloud.testing.Singletons;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.server.AuthServer;
import stubs.server.ControlServer;
import stubs.server.DeviceListServer;
import stubs.server.StandInServer;
import stubs.server.StandInServer.Request;
import stubs.server.StatsServer;
import stubs.transcore.ShadowStats;

/**
 * The SDK's HTTP jobs (cloud-control settings, stats, codec config, device list, app auth), each
 * started by SDK init as in an app, against the server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {
    /**
     * Brand and model joined by an underscore, the key under which the codec config, the device
     * list and the stored device settings are kept.
     */
    private static final String MODEL = Build.BRAND + "_" + Build.MODEL;
    private Application app;
    private ControlServer control;
    private StatsServer stats;
    private DeviceListServer devices;
    private AuthServer auth;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Singletons.reset();
        control = new ControlServer();
        stats = new StatsServer();
        devices = new DeviceListServer();
        auth = new AuthServer();
    }

    @After
    public void tearDown() {
        // The cloud-control timer is stopped first so that no scheduled fetch outlives the test or
        // its servers.
        CloudControlManager.getInstance().unInitUpdateTimer();
        control.stop();
        stats.stop();
        devices.stop();
        auth.stop();
    }

    /** inits the SDK as an app does, with its servers pointed at the stand-ins; product 1 is GodSees */
    private QHVCSdkConfig start(boolean cloudControl, int product) {
        // Product, control URL, device-list URL and auth URL are set before init, since init
        // starts the jobs that use them. Product 1 fetches POST /sdk, and product 0 fetches the
        // ciphered <bid>_android_<ver>.conf from the control URL given in the server address.
        CloudControlManager.getInstance().setProduct(product);
        CloudControlManager.getInstance().setGodSeesConfigUrl(control.url() + "/sdk");
        ServiceAreaConfig.setBlacklistURL(devices.url());
        QHVCAppAuth.getInstance().setServerUrl(auth.url());
        QHVCSdkConfig config = new QHVCSdkConfig.Builder(app).setAppId("demo_app").setAppVersion("1.0.0")
                .setServerAddress(new QHVCServerAddress(stats.url() + "/", stats.url() + "/vc.gif",
                        stats.url() + "/meg.gif", stats.url() + "/mic.gif", stats.url() + "/fb.gif", control.url() + "/"))
                .setOptions(Collections.<String, Object>singletonMap(QHVCSdkConfig.QHVC_KEY_ENABLE_CLOUD_CONTROL,
                        cloudControl ? 1 : 0))
                .build();
        assertEquals(0, QHVCSdk.getInstance().init(config));
        return config;
    }

    /**
     * Returns the first request with this exact path in recorded order, or null; callers that read
     * fields from it have first waited for it.
     */
    private static Request find(StandInServer server, String path) {
        for (Request request : server.requests) {
            if (request.path.equals(path)) {
                return request;
            }
        }
        return null;
    }

    /**
     * Counts settings fetches only, leaving out codec requests to the same server.
     */
    private int fetches() {
        int count = 0;
        for (Request request : control.requests) {
            count += request.path.equals("/sdk") ? 1 : 0;
        }
        return count;
    }

    private static void reload() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Waits for the reload's own callback, up to 10 s, so the stored value is checked only
        // after that reload ended.
        CloudControlManager.getInstance().reloadConfig(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void cloudControlSettingsAreFetchedStoredAndApplied() throws Exception {
        control.settings.put("demo_app", "{\"common\":{\"write_file_log\":1,\"update_interval\":1},\"upload\":{\"threads\":5}}");
        start(true, 1);

        // ShadowStats.cloudControl holds what the settings pass to the native stats side;
        // write_file_log 1 there shows the fetched settings were applied.
        waitFor(() -> ShadowStats.cloudControl.write_file_log == 1);
        assertEquals(1, ShadowStats.cloudControl.write_file_log);
        assertTrue(Logger.LOG_WRITE_FILE_LOG_ENABLE);
        // The upload threads value of 5 reads back as the queue number.
        assertEquals(5, SDKUploadControl.fromJsonString(CloudControlManager.getInstance().getConfigJson()).getQueueNum());
        Request fetch = find(control, "/sdk");
        assertEquals("POST /sdk demo_app android 1.0.0", fetch.method + " " + fetch.path + " "
                + fetch.params.get("app_name") + " " + fetch.params.get("platform") + " " + fetch.params.get("version"));
        // update_interval (1 s) times the next fetch
        waitFor(() -> {
            // Idled on every poll so that work posted to the paused main looper runs between
            // polls.
            ShadowLooper.idleMainLooper();
            return fetches() >= 2;
        });
        // Exactly two fetches: the one at start and one timed by update_interval.
        assertEquals(2, fetches());

        // the next start of the app finds them stored
        CloudControlManager.getInstance().unInitUpdateTimer();
        // With the singletons reset, getConfigJson(app) has only the stored copy to read.
        Singletons.reset();
        assertEquals(5, SDKUploadControl.fromJsonString(CloudControlManager.getInstance().getConfigJson(app)).getQueueNum());
    }

    @Test
    public void aBadReplyKeepsTheStoredSettings() throws Exception {
        String stored = "{\"common\":{\"write_file_log\":1}}";
        control.settings.put("demo_app", stored);
        start(true, 1);
        waitFor(() -> stored.equals(CloudControlManager.getInstance().getConfigJson()));

        control.settings.put("demo_app", "{\"common\":{\"write_file_log\":0}}");
        // Three bad replies come in turn: a cut-off body, status 503, and a 200 with no settings
        // for demo_app. After each reload the first stored settings remain.
        control.cutReplies = true;
        reload();
        assertEquals(stored, CloudControlManager.getInstance().getConfigJson());

        control.cutReplies = false;
        control.status = 503;
        reload();
        assertEquals(stored, CloudControlManager.getInstance().getConfigJson());

        control.status = 200;
        control.settings.clear();
        reload();
        assertEquals(stored, CloudControlManager.getInstance().getConfigJson());
    }

    @Test
    public void anUndecipherableReplyKeepsTheStoredSettings() throws Exception {
        String stored = "{\"common\":{\"write_file_log\":1}}";
        control.settings.put("demo_app", stored);
        start(true, 1);
        waitFor(() -> stored.equals(CloudControlManager.getInstance().getConfigJson()));

        // the ciphered <bid>_android_<ver>.conf of product 0: no decipher here, so it fails
        StandInServer ciphered = new StandInServer() {
            @Override
            protected void handle(Request request, HttpExchange exchange) throws IOException {
                reply(request, exchange, 200, "ciphered settings");
            }
        };
        try {
            // Product 0 turns the reload to the .conf file under this URL.
            CloudControlManager.getInstance().setProduct(0);
            CloudControlManager.getInstance().setConfigUrl(ciphered.url() + "/");
            // an update still under way from the start can answer a reload first; reload until the
            // ciphered file is asked for, then once more so that its reply has been taken in
            waitFor(() -> {
                reload();
                return !ciphered.requests.isEmpty();
            });
            // The file has been asked for, and this further reload runs after its reply was taken
            // in, so the check below sees the result.
            reload();
            // The file name is built from app id, platform and app version: demo_app, android,
            // 1.0.0.
            assertEquals("/demo_app_android_1.0.0.conf", ciphered.requests.get(0).path);
            assertEquals(stored, CloudControlManager.getInstance().getConfigJson());
        } finally {
            ciphered.stop();
        }
    }

    @Test
    public void statsReportsReachTheStatsServer() throws Exception {
        start(false, 0);
        // Sets the core report URL to /core and leaves the other three URLs empty.
        Stats.test_setNotifyUrl(stats.url() + "/core", "", "", "");

        Stats.notifyWithJniOrAndroid("debug", "soload", "405", -3, Collections.singletonMap("fkey", "a b"));
        Stats.notifyWithJniOrAndroidEx("debug", "soload", "406", -4, Collections.singletonMap("fkey", "c"));
        // a stage the core cannot take goes out as the GET the Java side builds
        Stats.notifyWithJniOrAndroid("debug", "soload", "load", -5, Collections.singletonMap("fkey", "d"));
        // The server gets the same key that the notifyOriginalUrl call below is given; the test
        // expects its /origin request answered 200 like the others.
        stats.secretKey = "secret";
        TreeMap<String, String> origin = new TreeMap<>();
        // The url value holds a space and comes back from the server's params as the same text, as
        // does the fkey "a b" above.
        origin.put("url", "http://cdn.example/a b");
        origin.put("tm", "42");
        Stats.notifyOriginalUrl(stats.url() + "/origin", "secret", origin);

        // a request is listed before its reply sets the status
        waitFor(() -> stats.requests.size() >= 4 && stats.requests.stream().allMatch(r -> r.status != 0));
        // Four in all: two /core reports, one /vc.gif and one /origin.
        assertEquals(4, stats.requests.size());
        for (Request request : stats.requests) {
            assertEquals(request.path, 200, request.status);
        }
        List<String> core = new ArrayList<>();
        for (Request request : stats.requests) {
            if (request.path.equals("/core")) {
                core.add(request.params.get("bid") + " " + request.params.get("bsid") + " " + request.params.get("st")
                        + " " + request.params.get("er") + " " + request.params.get("fkey"));
            }
        }
        // Sorted because the two reports can arrive in either order.
        Collections.sort(core);
        assertEquals("[demo_app soload 405 -3 a b, demo_app soload 406 -4 c]", core.toString());
        Request vc = find(stats, "/vc.gif");
        // The /vc.gif GET carries the type, stage and error as ty, st and er, plus the app's
        // package name.
        assertEquals("demo_app debug soload load -5 d " + app.getPackageName(), vc.params.get("bid") + " "
                + vc.params.get("ty") + " " + vc.params.get("bsid") + " " + vc.params.get("st") + " "
                + vc.params.get("er") + " " + vc.params.get("fkey") + " " + vc.params.get("package"));
        assertEquals("http://cdn.example/a b", find(stats, "/origin").params.get("url"));
    }

    @Test
    public void noStatsUploadStopsTheReports() throws Exception {
        // no_stats_upload 1 in the settings, applied before any report below is sent.
        control.settings.put("demo_app", "{\"common\":{\"no_stats_upload\":1}}");
        start(true, 1);
        waitFor(() -> ShadowStats.cloudControl.no_stats_upload == 1);
        assertEquals(1, ShadowStats.cloudControl.no_stats_upload);
        Stats.test_setNotifyUrl(stats.url() + "/core", "", "", "");

        Stats.notifyWithJniOrAndroid("debug", "soload", "405", -3, null);
        Stats.notifyWithJniOrAndroid("debug", "soload", "load", -5, null);

        // Nothing is expected to arrive, so there is no event to wait for; a fixed 500 ms gives
        // any report time to show up.
        Thread.sleep(500);
        for (Request request : stats.requests) {
            // only the device list's decipher report, sent before the settings came, may be there
            assertEquals(request.rawQuery, "-1", request.params.get("er"));
        }
    }

    @Test
    public void codecConfigIsFetchedForThisModel() throws Exception {
        // Only live_decode and beauty_enable are on, so each of the six flags read below has a
        // known value.
        control.codec.put(MODEL, "{\"live_encode\":0,\"live_decode\":1,\"rtc_encode\":0,\"faceu_enable\":0,"
                + "\"beauty_enable\":1,\"aec_enable\":0}");
        QHVCSdkConfig config = start(true, 0);

        // Polled on hardware decode, one of the two flags the config switches on.
        waitFor(() -> CodecConfig.getInstance().supportHardwareDecode());
        CodecConfig codec = CodecConfig.getInstance();
        assertEquals("true false false false true false", codec.supportHardwareDecode() + " " + codec.supportHardwareEncode()
                + " " + codec.supportRtcHardwareEncode() + " " + codec.enableFaceu() + " " + codec.enableBeauty()
                + " " + codec.enableAEC());
        Request request = find(control, "/codec");
        // The codec request names the app id, the app version and the machine id of the built
        // config.
        assertEquals("demo_app 1.0.0 " + config.getMachineId(), request.params.get("bid") + " "
                + request.params.get("ver") + " " + request.params.get("mid"));
        // product 0 asks the same control URL for its ciphered settings file, which has no plain form here
        waitFor(() -> find(control, "/demo_app_android_1.0.0.conf") != null
                && find(control, "/demo_app_android_1.0.0.conf").status != 0);
        assertEquals(404, find(control, "/demo_app_android_1.0.0.conf").status);
    }

    @Test
    public void deviceListIsFetchedSignedAndAnUndecipherableReplyKeepsTheStoredSettings() throws Exception {
        // what a former run stored for this device, the plain form the code keeps
        app.getSharedPreferences("com.qihoo.livecloud.settings.GPWebrtcSettings.pref", 0).edit()
                .putString("com.qihoo.livecloud.settings.GPWebrtcSettings.pref.KEY_CONFIG." + MODEL,
                        deviceSettings("1", "0")).commit();
        // The server lists the reverse values, 0 and 1, of the stored 1 and 0, so any overwrite
        // would show in the checks.
        devices.devices.put(MODEL, deviceSettings("0", "1"));
        start(true, 1);

        // the player reads live hardware decoding, the recorder live hardware encoding
        assertEquals(1, GPWebrtcSettings.getInstance().getEnableLiveHwDecodeH264());
        assertEquals(0, GPWebrtcSettings.getInstance().getEnableLiveHwEncodeH264());
        // The decipher failure report marks the point at which the device list reply has been
        // handled.
        waitFor(() -> find(stats, "/vc.gif") != null);
        // The device list is asked for at /rtc2 with the model as a param, and answered with 200.
        Request list = find(devices, "/rtc2");
        assertEquals(200, list.status);
        assertEquals(MODEL, list.params.get("model"));
        // the reply cannot be deciphered here: the failure is reported and the settings stay
        Request report = find(stats, "/vc.gif");
        assertEquals("deciphering -1", report.params.get("fkey") + " " + report.params.get("er"));
        // Still the stored values, not the server's: the reply was dropped.
        assertEquals(1, GPWebrtcSettings.getInstance().getEnableLiveHwDecodeH264());
        assertEquals(0, GPWebrtcSettings.getInstance().getEnableLiveHwEncodeH264());
    }

    /**
     * Gives every listed key an empty string, then sets only the two live H.264 flags.
     */
    private static String deviceSettings(String liveHwDecH264, String liveHwEncH264) throws Exception {
        JSONObject json = new JSONObject();
        for (String key : new String[]{"aecMode", "rtcAecLevel", "capAgcMode", "rtcCapAgcLevel", "rtcCapAgcGain",
                "rtcCapAgcLimiter", "renderAgcMode", "rtcRenderAgcLevel", "rtcRenderAgcGain", "rtcRenderAgcLimiter",
                "nsMode", "rtcNsLevel", "highpass", "vadMode", "hwenc_h264", "hwdec_h264", "hwenc_h265", "hwdec_h265",
                "liveHwEncH265", "liveHwDecH265", "editHwEncH264", "editHwDecH264", "editHwEncH265", "editHwDecH265",
                "rtcHwEncodeH264", "rtcHwEncodeH265", "rtcHwDecodeH264", "rtcHwDecodeH265", "beauty", "faceU",
                "capFpsLimiterType"}) {
            json.put(key, "");
        }
        return json.put("liveHwDecH264", liveHwDecH264).put("liveHwEncH264", liveHwEncH264).toString();
    }

    /** the app ran once and stored these settings; it starts again */
    private void restartWithStoredSettings(String settings) throws Exception {
        // The first start fetches and stores the settings. The timer then stops and the singletons
        // reset before the second start, which finds the settings stored.
        control.settings.put("demo_app", settings);
        start(true, 1);
        waitFor(() -> settings.equals(CloudControlManager.getInstance().getConfigJson()));
        CloudControlManager.getInstance().unInitUpdateTimer();
        Singletons.reset();
        start(true, 1);
    }

    @Test
    public void theLicenceServerRefusesTheValidityCheck() throws Exception {
        // Authentication is on with authenticate_delay 60, and the check below is started by hand.
        restartWithStoredSettings("{\"common\":{\"enable_authenticate\":1,\"authenticate_delay\":60}}");
        final List<String> result = new ArrayList<>();

        // The token, time and random number come back as the Authorization, Auth-Time and Rand-Num
        // headers of a POST, with Auth-Ver 1.0.
        QHVCSdk.getInstance().validityCheck("demo_app", "token", 1700000000L, 7, new QHVCAppAuth.ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                result.add("granted " + data);
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                result.add(errCode + " " + errMsg);
            }
        });

        waitFor(() -> {
            // The result callback is delivered through the main looper, so it is idled on every
            // poll.
            ShadowLooper.idleMainLooper();
            return !result.isEmpty();
        });
        // Error code 1 comes with the server's message, and the status is left at AUTH_FAILED.
        assertEquals(Collections.singletonList("1 appid demo_app has no licence"), result);
        assertEquals(QHVCAppAuth.StatusCode.AUTH_FAILED, QHVCAppAuth.getInstance().getAuthStatus());
        Request request = find(auth, "/ApiAuth/getAppidInfo");
        assertNotNull(request);
        assertEquals("POST token 1.0 1700000000 7", request.method + " " + request.headers.getFirst("Authorization") + " "
                + request.headers.getFirst("Auth-Ver") + " " + request.headers.getFirst("Auth-Time") + " "
                + request.headers.getFirst("Rand-Num"));
    }

    @Test
    public void anAuthCheckTheAppNeverMakesTimesOut() throws Exception {
        // With authenticate_delay 1 the status starts as AUTH_OK and turns to AUTH_NOT_INVOKED
        // once the delay passes without a validityCheck call. The auth server is never asked.
        restartWithStoredSettings("{\"common\":{\"enable_authenticate\":1,\"authenticate_delay\":1}}");
        assertEquals(QHVCAppAuth.StatusCode.AUTH_OK, QHVCAppAuth.getInstance().getAuthStatus());

        waitFor(() -> QHVCAppAuth.getInstance().getAuthStatus() != QHVCAppAuth.StatusCode.AUTH_OK);
        assertEquals(QHVCAppAuth.StatusCode.AUTH_NOT_INVOKED, QHVCAppAuth.getInstance().getAuthStatus());
        assertTrue(auth.requests.isEmpty());
    }

    @Test
    public void aFailedByteRequestReachesItsCallback() throws Exception {
        // a byte GET that only has a byte callback (as GPWebrtcSettings uses) must hear of a network error
        int port;
        // Port 0 gets a free port from the system, and the socket closes at once, so nothing
        // listens there when the request is made.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final int[] code = {0};
        CountDownLatch failed = new CountDownLatch(1);
        LiveCloudHttpParam param = new LiveCloudHttpParam();
        param.setRetryTimes(1);
        new LCHttpGetByte("http://127.0.0.1:" + port + "/list", param, new HttpByteCallBack() {
            @Override
            public void onSuccess(byte[] data) {
            }

            @Override
            public void onFailed(int errCode, byte[] data) {
                code[0] = errCode;
                failed.countDown();
            }
        }).getByte();

        assertTrue(failed.await(10, TimeUnit.SECONDS));
        assertEquals(-604, code[0]);
    }
}
