/*
 * Robolectric tests of SDK start-up. Each test checks one path: that init with a config reaches
 * the log and stats layers of the core library; that network broadcasts update the config until
 * destroy; that an app start issued before the core library loads is held until it loads; and that
 * the key log level filters the log file. Every test begins from a reset of all process-wide
 * singletons, so init runs as it would in a new process. What reached the core is read back from
 * the records kept by ShadowLogEntry and ShadowStats.
 */
package com.qihoo.livecloud.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.livecloud.tools.LocalSoLoadManager;
import com.qihoo.livecloud.tools.LogEntry;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.Stats;

import com.qihoo.livecloud.testing.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.transcore.ShadowLogEntry;
import stubs.transcore.ShadowStats;

@RunWith(RobolectricTestRunner.class)
public class QHVCSdkTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must run before any SDK call, or singletons and recorded core state from an earlier test
        // would carry over into this one.
        Singletons.reset();
    }

    /**
     * The options map holds only the cloud-control key, set to 0. The app id, version and user id
     * are the values that the assertions read back from ShadowStats.appStart.
     */
    static QHVCSdkConfig config(Application app, DebugUtils debugUtils) {
        return new QHVCSdkConfig.Builder(app).setAppId("demo_app").setAppVersion("1.0.0").setUserId("user_1")
                .setDebugUtils(debugUtils)
                .setOptions(Collections.<String, Object>singletonMap(QHVCSdkConfig.QHVC_KEY_ENABLE_CLOUD_CONTROL, 0))
                .build();
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about 5 s, and returns quietly on timeout. A
     * condition that never became true is therefore reported by the caller's next assertion.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void initSetsUpTheSdk() throws Exception {
        // Transport level 3 and player level 2 differ, so the level assertions can tell the two
        // log ids apart.
        QHVCSdkConfig config = config(app, new DebugUtils().setWriteLogs(true).setTransportLogLevel(3).setPlayerLogLevel(2));

        // 0 is the success return of init; a null config gives -1, as initWithoutConfigFails
        // checks.
        assertEquals(0, QHVCSdk.getInstance().init(config));

        assertSame(config, QHVCSdk.getInstance().getConfig());
        assertTrue(LocalSoLoadManager.isApkCheckFinish());
        assertTrue(Logger.LOG_ENABLE);
        // the log start waiting for the core library ran, with the levels of DebugUtils
        assertTrue(ShadowLogEntry.started);
        assertEquals(3, (int) ShadowLogEntry.levels.get(ShadowLogEntry.TRANSPORT_ID));
        assertEquals(2, (int) ShadowLogEntry.levels.get(ShadowLogEntry.PLAYER_ID));
        // the app start reached the core with the config's values
        assertEquals("demo_app", ShadowStats.appStart[0]);
        assertEquals("1.0.0", ShadowStats.appStart[2]);
        // The machine id is derived by the config, so it is read back from the config rather than
        // written as a literal.
        assertEquals(config.getMachineId(), ShadowStats.appStart[4]);
        // native log lines reach the app's test callback
        final List<String> lines = new ArrayList<>();
        QHVCSdk.getInstance().testSetLogCallback(new QHVCSdk.TestCallback<String>() {
            @Override
            public void onSuccess(String data) {
                lines.add(data);
            }
        });
        // File logging is on only around this one call and off after it, so later lines do not
        // write; Singletons.reset also clears this flag.
        Logger.LOG_WRITE_FILE_LOG_ENABLE = true;
        Logger.ef(LogEntry.logGetTransportId(), "Test", "broken pipe");
        Logger.LOG_WRITE_FILE_LOG_ENABLE = false;
        // The callback gets one entry per logged line: the tag in brackets, then the message.
        assertEquals(Collections.singletonList("[Test] broken pipe"), lines);
    }

    @Test
    public void initWithoutConfigFails() {
        assertEquals(-1, QHVCSdk.getInstance().init(null));
    }

    @Test
    public void networkChangesReachTheConfigUntilDestroy() {
        // Default DebugUtils is enough, because this test looks only at the network type.
        QHVCSdkConfig config = config(app, new DebugUtils());
        QHVCSdk.getInstance().init(config);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);

        // After one broadcast of a connected Wi-Fi network, the config reports "wifi".
        setNetwork(cm, ConnectivityManager.TYPE_WIFI);
        assertEquals("wifi", config.getNetworkType());

        // After destroy, broadcasts no longer update the config, so the ethernet change below
        // leaves "wifi" in place.
        QHVCSdk.getInstance().destroy();
        setNetwork(cm, ConnectivityManager.TYPE_ETHERNET);
        assertEquals("wifi", config.getNetworkType());
    }

    /**
     * Sets the active network on the ConnectivityManager shadow and broadcasts
     * CONNECTIVITY_ACTION. It then idles the main looper, so receivers on the main thread have run
     * before the method returns.
     */
    private void setNetwork(ConnectivityManager cm, int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void appStartWaitsForTheCoreLibrary() {
        // An app start reported before the core library loads must not reach the core at once
        // (appStart stays null). It must run once LocalSoLoadManager init loads the library.
        Stats.coreOnAppStart(app, "queued_app", "2.0", "mid", "http://127.0.0.1/", false);
        assertFalse(Stats.isSoLoaded());
        assertNull(ShadowStats.appStart);

        // Loading the library runs the held app start before init returns, so the assertion needs
        // no wait.
        LocalSoLoadManager.getInstance().init(app);
        assertEquals("queued_app", ShadowStats.appStart[0]);
    }

    @Test
    public void keyLogLevelKeepsInfoLinesOutOfTheLogFile() throws Exception {
        // Key log level 4 keeps info lines out of the file while error lines still go in.
        QHVCSdk.getInstance().init(config(app, new DebugUtils().setWriteLogs(true).setKeyLogLevel(4)));
        // The transport log path is set after init on another thread, so the test waits for it
        // before building the file name.
        waitFor(() -> ShadowLogEntry.paths.get(ShadowLogEntry.TRANSPORT_ID) != null);
        File log = new File(ShadowLogEntry.paths.get(ShadowLogEntry.TRANSPORT_ID), "trans.log");
        // Removes whatever init already wrote, so the text read below holds only this test's
        // lines.
        log.delete();

        Logger.LOG_WRITE_FILE_LOG_ENABLE = true;
        Logger.iif(LogEntry.logGetTransportId(), "Test", "an info line");
        Logger.ef(LogEntry.logGetTransportId(), "Test", "an error line");
        Logger.LOG_WRITE_FILE_LOG_ENABLE = false;

        // readAllBytes throws if the file is missing, so the error line must have created it.
        String text = new String(Files.readAllBytes(log.toPath()));
        assertFalse(text.contains("an info line"));
        assertTrue(text.contains("an error line"));
    }
}
