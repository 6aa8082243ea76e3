package net.renrira.videocloud;

import static com.qihoo.livecloud.testing.SourceServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.testing.Singletons;
import com.qihoo.livecloud.testing.SourceServer;
import com.qihoo.videocloud.IQHVCPlayer;
import com.qihoo.videocloud.IQHVCPlayerAdvanced;
import com.qihoo.videocloud.Mp4;
import com.qihoo.videocloud.QHVCPlayerBuilder;
import com.qihoo.videocloud.QHVCPlayerPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private SourceServer server;
    private File clip;
    private String cacheDir;
    /**
     * Persistence callback events as strings in arrival order; callbacks add entries while the
     * test polls the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Singletons.reset();
        File sources = tmp.newFolder("sources");
        // A 3000 ms clip; cached sizes and saved files are compared against its byte length.
        clip = Mp4.write(new File(sources, "clip.mp4"), 3000, 320, 240, "avc1", "mp4a", 200000);
        server = new SourceServer(sources);
        cacheDir = new File(tmp.getRoot(), "cache").getPath();
        // a phone on its mobile network (the default network of the test host has no type name)
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // newInstance takes no type name, so the field is written directly.
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        // Made the active network so LocalServer sees a mobile connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
    }

    @After
    public void tearDown() {
        // LocalServer is static; destroying it here keeps one test's jobs and cache from carrying
        // over into the next.
        LocalServer.destroy();
        server.stop();
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static LocalServer.CachedSize cached(String rid, String url) {
        LocalServer.CachedSize size = new LocalServer.CachedSize();
        // Asserts that the lookup found the resource, so callers always get a filled CachedSize.
        assertTrue(LocalServer.getFileCachedSize(rid, url, size));
        return size;
    }

    @Test
    public void aPlayUrlServesTheSourceAndKeepsWhatItRead() throws Exception {
        String url = server.url("clip.mp4");
        // nothing before initialize
        assertEquals(url, LocalServer.getPlayUrl("rid1", url));
        assertEquals(-1, LocalServer.getFileAvailedSize("rid1", url, 0, 3000));
        // An empty device id makes initialize fail.
        assertFalse(LocalServer.initialize(app, cacheDir, "", null, null));

        assertTrue(LocalServer.initialize(app, cacheDir, "device_1", null, null));
        String local = LocalServer.getPlayUrl("rid1", url);
        assertNotEquals(url, local);
        assertTrue(local.startsWith("http://127.0.0.1:"));
        byte[] source = Files.readAllBytes(clip.toPath());
        // The bytes read through the proxy match the file; caching finishes after the read, hence
        // the wait.
        assertArrayEquals(source, get(local));
        waitFor(() -> LocalServer.isCacheFinished("rid1", url));

        assertTrue(LocalServer.isCacheFinished("rid1", url));
        // With a null URL the resource id alone finds the cache; the local URL works as well.
        assertEquals(source.length, cached("rid1", null).cachedSize);
        assertEquals(source.length, cached("rid1", local).totalSize);
        // half the file lies ahead of 1500 ms of 3000
        assertEquals(1500, LocalServer.getFileAvailedSize("rid1", url, 1500, 3000));
        assertArrayEquals(source, get(local));
        // The second read came from the cache: there is one request to the source and one file in
        // the cache dir.
        assertEquals(Collections.singletonList("/clip.mp4"), server.requests);
        assertEquals(1, new File(cacheDir).listFiles().length);

        // without the proxy the source is played
        LocalServer.enableCache(false);
        // With caching off, getPlayUrl returns the source; turning it back on returns the same
        // local URL as before.
        assertEquals(url, LocalServer.getPlayUrl("rid1", url));
        LocalServer.enableCache(true);
        assertEquals(local, LocalServer.getPlayUrl("rid1", url));
        assertFalse(LocalServer.getFileCachedSize("rid9", null, new LocalServer.CachedSize()));
    }

    @Test
    public void aPlayerPlaysThePlayUrl() throws Exception {
        // The player needs the SDK initialised; the other tests use LocalServer without it.
        QHVCSdk.getInstance().init(new QHVCSdkConfig.Builder(app).setAppId("demo_app").setAppVersion("1.0.0")
                .setUserId("user_1")
                .setOptions(Collections.<String, Object>singletonMap(QHVCSdkConfig.QHVC_KEY_ENABLE_CLOUD_CONTROL, 0))
                .build());
        assertTrue(LocalServer.initialize(app, cacheDir, "device_1", null, null));
        String local = LocalServer.getPlayUrl("rid1", server.url("clip.mp4"));

        QHVCPlayerPlugin.getInstance().setDefaultPluginInstalled(true);
        IQHVCPlayerAdvanced player = QHVCPlayerBuilder.getInstance().getPlayer(app);
        final boolean[] prepared = new boolean[1];
        player.setOnPreparedListener(() -> prepared[0] = true);
        // The array form takes resource ids and URLs side by side; index 0 picks rid1 with the
        // local URL.
        assertEquals(0, player.setDataSource(IQHVCPlayer.PLAYTYPE_VOD, new String[]{"rid1"}, new String[]{local}, 0,
                "channel_1", "", null));
        player.setSurface("test", new SurfaceTexture(0));
        assertEquals(0, player.prepareAsync());
        waitFor(() -> prepared[0]);
        assertEquals(0, player.start());
        waitFor(player::isPlaying);
        assertEquals(3000, player.getDuration());
        // isCacheFinished also accepts the local URL.
        waitFor(() -> LocalServer.isCacheFinished("rid1", local));
        assertTrue(LocalServer.isCacheFinished("rid1", local));
        player.release();
    }

    @Test
    public void precacheWaitsForLeaveOnAMobileNetwork() throws Exception {
        String url = server.url("clip.mp4");
        assertTrue(LocalServer.initialize(app, cacheDir, "device_1", null, null));
        // A precache of 0 bytes is refused.
        assertFalse(LocalServer.doPrecache("rid2", url, 0));
        assertTrue(LocalServer.doPrecache("rid2", url, 50000));
        // On the mobile network the job waits, so after 300 ms nothing has been cached.
        Thread.sleep(300);
        assertEquals(0, cached("rid2", url).cachedSize);

        LocalServer.enablePrecacheInMobileNetwork(true);
        // Once allowed on mobile, precache stops at exactly the 50000 bytes requested while
        // totalSize reports the whole file, so the cache is not finished.
        waitFor(() -> cached("rid2", url).cachedSize == 50000);
        assertEquals(50000, cached("rid2", url).cachedSize);
        assertEquals(clip.length(), cached("rid2", url).totalSize);
        assertFalse(LocalServer.isCacheFinished("rid2", url));
        // Cancelling succeeds for the pending job's id and fails for an id with no job.
        assertTrue(LocalServer.cancelPrecache("rid2"));
        assertFalse(LocalServer.cancelPrecache("rid9"));
    }

    @Test
    public void cachePersistencePausesResumesAndSavesTheFile() throws Exception {
        String url = server.url("clip.mp4");
        File saved = tmp.newFolder("saved");
        assertTrue(LocalServer.initialize(app, cacheDir, "device_1", null, null));
        LocalServer.setCachePersistenceCallback(new LocalServer.CachePersistenceCallback() {
            public void onStart(String scheduleId) {
                events.add("start " + scheduleId);
            }

            public void onProgress(String scheduleId, long byteOffset, long byteTotal, double kbSpeed) {
                events.add("progress " + byteOffset + "/" + byteTotal);
            }

            public void onSuccess(String scheduleId) {
                events.add("success " + scheduleId);
            }

            public void onFailed(String scheduleId, int errCode, String description) {
                events.add("failed " + scheduleId + " " + errCode);
            }
        });
        // With the source held, the job cannot finish before the pause below; release lets the
        // source go on.
        server.holdAfter(60000);
        assertTrue(LocalServer.cachePersistence("rid3", url, saved.getPath()));
        // More than one event means the start plus at least one report after it.
        waitFor(() -> events.size() > 1);
        assertEquals("start rid3", events.get(0));
        assertTrue(LocalServer.pauseCachePersistence("rid3"));
        server.release();
        // The source is let go while the job is paused; 300 ms later the cached size must still be
        // short of the file and no success reported.
        Thread.sleep(300);
        long paused = cached("rid3", url).cachedSize;
        assertTrue(paused < clip.length());
        assertFalse(events.contains("success rid3"));

        assertTrue(LocalServer.resumeCachePersistence("rid3"));
        waitFor(() -> events.contains("success rid3"));
        assertEquals("success rid3", events.get(events.size() - 1));
        // The last progress before success reports the full length as both offset and total.
        assertEquals("progress " + clip.length() + "/" + clip.length(), events.get(events.size() - 2));
        // The saved copy keeps the source's file name inside the target folder.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(saved, "clip.mp4").toPath()));
        assertTrue(LocalServer.isCachePersistenceFinished("rid3"));
        // the resume asked for the rest only
        assertEquals(Arrays.asList("/clip.mp4", "/clip.mp4 bytes=" + paused + "-"), server.requests);
    }

    @Test
    public void cachePersistenceCancelsAndReportsAMissingSource() throws Exception {
        File saved = tmp.newFolder("saved");
        assertTrue(LocalServer.initialize(app, cacheDir, "device_1", null, null));
        LocalServer.setCachePersistenceCallback(new LocalServer.CachePersistenceCallback() {
            public void onStart(String scheduleId) {
            }

            public void onProgress(String scheduleId, long byteOffset, long byteTotal, double kbSpeed) {
                events.add("progress");
            }

            public void onSuccess(String scheduleId) {
                events.add("success " + scheduleId);
            }

            public void onFailed(String scheduleId, int errCode, String description) {
                events.add("failed " + scheduleId + " " + errCode);
            }
        });
        server.holdAfter(60000);
        assertTrue(LocalServer.cachePersistence("rid4", server.url("clip.mp4"), saved.getPath()));
        waitFor(() -> events.contains("progress"));
        // With true, cancel also removes what was kept: afterwards rid4 has no cached bytes and no
        // saved file exists.
        assertTrue(LocalServer.cancelCachePersistence("rid4", true));
        server.release();
        Thread.sleep(300);
        assertFalse(events.contains("success rid4"));
        assertEquals(0, cached("rid4", null).cachedSize);
        assertFalse(new File(saved, "clip.mp4").exists());
        // A cancelled job can no longer be paused.
        assertFalse(LocalServer.pauseCachePersistence("rid4"));

        // The job is accepted for a missing source; the failure comes later through onFailed with
        // E_FILE_IO_FAILED.
        assertTrue(LocalServer.cachePersistence("rid5", server.url("missing.mp4"), saved.getPath()));
        waitFor(() -> events.contains("failed rid5 " + LocalServer.E_FILE_IO_FAILED));
        assertTrue(events.contains("failed rid5 " + LocalServer.E_FILE_IO_FAILED));
    }

    @Test
    public void clearingThePersistenceCallbackDropsTheEventsOnTheirWay() throws Exception {
        String url = server.url("clip.mp4");
        File saved = tmp.newFolder("saved");
        assertTrue(LocalServer.initialize(app, cacheDir, "device_1", null, null));
        LocalServer.setCachePersistenceCallback(new LocalServer.CachePersistenceCallback() {
            public void onStart(String scheduleId) {
                events.add("start");
            }

            public void onProgress(String scheduleId, long byteOffset, long byteTotal, double kbSpeed) {
                events.add("progress");
            }

            public void onSuccess(String scheduleId) {
                events.add("success");
            }

            public void onFailed(String scheduleId, int errCode, String description) {
                events.add("failed");
            }
        });
        server.holdAfter(60000);
        assertTrue(LocalServer.cachePersistence("rid4", url, saved.getPath()));
        // the events are posted to the main thread, which has not run them yet
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        LocalServer.setCachePersistenceCallback(null);   // e.g. the screen that listened closes
        // Running the queued events now reaches no callback, so events stays empty: the posted
        // events read the callback when they run, not when they were posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), events);
        // Lets the held source go so the job can end before tearDown.
        server.release();
    }
}
