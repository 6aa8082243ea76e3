/*
 * Exercises P2PServer's task API against a P2P plugin installed into a temp folder, with clips
 * served by a local SourceServer. The use_p2p flag stored in shared preferences decides whether
 * createTask hands out a local proxy URL tagged "dravilix" or returns the source URL tagged
 * "common". Task and cancel callbacks fill the created and cancelled slots, which the helpers
 * reset and then poll. TaskInfo reads show what has been cached. The engine rejects the app token,
 * so tests that need running tasks first mark the core as initialised through reflection.
 */
package com.qihoo.videocloud.p2p;

import static com.qihoo.livecloud.testing.SourceServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.SurfaceTexture;

import com.qihoo.livecloud.plugin.core.InstalledPlugin;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.testing.Singletons;
import com.qihoo.livecloud.testing.SourceServer;
import com.qihoo.livecloud.tools.URLSafeBase64;
import com.qihoo.videocloud.IQHVCPlayer;
import com.qihoo.videocloud.IQHVCPlayerAdvanced;
import com.qihoo.videocloud.Mp4;
import com.qihoo.videocloud.QHVCPlayerBuilder;
import com.qihoo.videocloud.QHVCPlayerPlugin;
import com.qihoo.videocloud.p2p.core.IP2PCore;
import com.qihoo.videocloud.p2p.core.P2PMagager;
import com.qihoo.videocloud.p2p.core.dravilix.YfP2PCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import stubs.server.PluginServer;

@RunWith(RobolectricTestRunner.class)
public class P2PServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private PluginServer plugins;
    private SourceServer server;
    private File clip;
    private String cacheDir;
    /**
     * Result of the last createTask callback: error code as a string, play URL, tag; slot 0 stays
     * null until the callback runs.
     */
    private final String[] created = new String[3];
    /**
     * Result of the last cancelTask callback: error code as a string, then the tag.
     */
    private final String[] cancelled = new String[2];

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Singletons.reset();
        QHVCSdk.getInstance().init(new QHVCSdkConfig.Builder(app).setAppId("demo_app").setAppVersion("1.0.0")
                .setUserId("user_1")
                .setOptions(Collections.<String, Object>singletonMap(QHVCSdkConfig.QHVC_KEY_ENABLE_CLOUD_CONTROL, 0))
                .build());
        // Installs the plugin under the name and .so file passed here; the returned server is
        // stopped in tearDown.
        plugins = InstalledPlugin.install(tmp.newFolder("plugins"), "yf_p2p", YfP2PCore.SO_VER, "libyfnet_360.so");
        File sources = tmp.newFolder("sources");
        // The clip runs 3000 ms at 320x240, and its byte length is what the cache sizes are
        // compared against.
        clip = Mp4.write(new File(sources, "clip.mp4"), 3000, 320, 240, "avc1", "mp4a", 200000);
        server = new SourceServer(sources);
        // A path under the temp root for the P2P cache; tests list its files to see what was
        // stored.
        cacheDir = new File(tmp.getRoot(), "p2p/cache").getPath();
    }

    @After
    public void tearDown() {
        // P2PServer is static, so it is destroyed between tests along with the two servers.
        P2PServer.destroy();
        server.stop();
        plugins.stop();
    }

    /** the play settings of cloud control, as the SDK stored them when it last fetched them */
    private void cloudControl(int useP2p) {
        // The JSON is stored URL-safe Base64 encoded under key.config2 and committed
        // synchronously, so a following initialize can read it.
        String json = "{\"play\":{\"use_p2p\":" + useP2p + ",\"p2p_rate\":100,\"p2p_operators\":\"1\"}}";
        app.getSharedPreferences("sp.livecloud.database", 0).edit()
                .putString("key.config2", URLSafeBase64.encodeToString(json)).commit();
    }

    /**
     * Initialise as an app does. The engine refuses the app token (no app is registered with it),
     * so the test itself sets what a granted init leaves; the P2P jobs run from there.
     */
    private void initializeBehindTheLicence() {
        assertEquals(0, P2PServer.initialize(app, cacheDir, "cid", "uid", null));
        // mCurrentP2P is private, so reflection is used to reach the core that initialize picked.
        IP2PCore core = ReflectionHelpers.getField(P2PMagager.getInstance(), "mCurrentP2P");
        // The core's own initialize returns 2009 and leaves it uninitialised; setting mInit to
        // true afterwards leaves the state a granted init would.
        assertEquals(2009, core.initialize(app, cacheDir));
        assertFalse(core.isInit());
        ReflectionHelpers.setField(core, "mInit", true);
    }

    private String createTask(String url) throws Exception {
        // Cleared first so waitFor waits for this call's callback, not an earlier one's.
        created[0] = null;
        P2PServer.createTask(url, (err, playUrl, tag) -> {
            created[0] = String.valueOf(err);
            created[1] = playUrl;
            created[2] = tag;
        });
        waitFor(() -> created[0] != null);
        return created[1];
    }

    private void cancelTask(String url) throws Exception {
        cancelled[0] = null;
        P2PServer.cancelTask(url, (err, tag) -> {
            cancelled[0] = String.valueOf(err);
            cancelled[1] = tag;
        });
        waitFor(() -> cancelled[0] != null);
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole response; a 404 surfaces as FileNotFoundException from the URL
            // connection.
            return in.readAllBytes();
        }
    }

    private static TaskInfo info(String url) {
        TaskInfo info = new TaskInfo();
        // Asserts that the lookup succeeded, so a call for an unknown URL fails the test here
        // instead of returning an empty info.
        assertEquals(0, P2PServer.getTaskInfo(url, info));
        return info;
    }

    @Test
    public void aTaskServesItsSourceThroughALocalUrlAndCachesIt() throws Exception {
        cloudControl(1);
        assertEquals(0, P2PServer.initialize(app, cacheDir, "cid", "uid", null));
        String url = server.url("clip.mp4");
        // refused by the engine, the task is not made and the source url comes back
        assertEquals(url, createTask(url));
        assertEquals("1002", created[0]);
        initializeBehindTheLicence();
        String playUrl = createTask(url);
        assertEquals("0", created[0]);
        assertEquals("dravilix", created[2]);
        assertNotEquals(url, playUrl);
        assertTrue(playUrl.startsWith("http://127.0.0.1:"));

        byte[] source = Files.readAllBytes(clip.toPath());
        // The proxy returns the source bytes exactly; the cache completes in the background, hence
        // the wait.
        assertArrayEquals(source, get(playUrl));
        waitFor(() -> info(url).cacheFinish);
        TaskInfo info = info(url);
        assertTrue(info.cacheFinish);
        assertEquals(source.length, info.totalSize);
        assertEquals(source.length, info.cachedSize);
        // All the bytes came from the source, so the CDN count equals the file size.
        assertEquals(source.length, info.cdnDownSize);
        // The bytes cached without a gap from offset 1000 onwards are the file length minus 1000.
        assertEquals(source.length - 1000, P2PServer.getContinuousCacheSizeFromPos(url, 1000));
        // read once from the source, kept in the cache dir
        assertEquals(Collections.singletonList("/clip.mp4"), server.requests);
        assertArrayEquals(source, Files.readAllBytes(new File(cacheDir).listFiles()[0].toPath()));
        // A second read through the proxy is served from the cache, so the source still has only
        // one request.
        assertArrayEquals(source, get(playUrl));
        assertEquals(1, server.requests.size());

        cancelTask(url);
        assertEquals("0", cancelled[0]);
        assertEquals("dravilix", cancelled[1]);
        // Cancelling drops the task's cache state, so cacheFinish is false again.
        assertFalse(info(url).cacheFinish);
    }

    @Test
    public void aPlayerPlaysTheTaskUrlAndReadsItsTaskInfo() throws Exception {
        cloudControl(1);
        initializeBehindTheLicence();
        String playUrl = createTask(server.url("clip.mp4"));

        QHVCPlayerPlugin.getInstance().setDefaultPluginInstalled(true);
        final IQHVCPlayerAdvanced player = QHVCPlayerBuilder.getInstance().getPlayer(app);
        final boolean[] prepared = new boolean[1];
        player.setOnPreparedListener(() -> prepared[0] = true);
        assertEquals(0, player.setDataSource(IQHVCPlayer.PLAYTYPE_VOD, playUrl, "channel_1"));
        player.setSurface("test", new SurfaceTexture(0));
        assertEquals(0, player.prepareAsync());
        waitFor(() -> prepared[0]);
        assertEquals(0, player.start());
        waitFor(player::isPlaying);
        assertEquals(3000, player.getDuration());
        // getTaskInfo accepts the play URL as well as the source URL.
        waitFor(() -> info(playUrl).cacheFinish);

        Map<String, Object> media = player.getMediaInformation();
        // The media map holds the size as a Long, so the file length is cast to long for equals to
        // match.
        assertEquals((long) clip.length(), media.get("p2ptask_total_size"));
        assertEquals(Boolean.TRUE, media.get("p2ptask_cache_finish"));
        player.release();
    }

    @Test
    public void withP2pOffTheSourceUrlComesBack() throws Exception {
        // nothing before initialize
        cancelTask("http://127.0.0.1/clip.mp4");
        assertEquals("1002", cancelled[0]);
        assertEquals("common", cancelled[1]);
        assertEquals(1002, P2PServer.getTaskInfo("http://127.0.0.1/clip.mp4", new TaskInfo()));

        cloudControl(0);
        // An empty cache dir is rejected with 1000; the next call with a real dir still succeeds.
        assertEquals(1000, P2PServer.initialize(app, "", "cid", "uid", null));
        assertEquals(0, P2PServer.initialize(app, cacheDir, "cid", "uid", null));
        String url = server.url("clip.mp4");
        // With use_p2p 0 no task is made: the callback reports success with the tag common and
        // returns the source URL itself.
        assertEquals(url, createTask(url));
        assertEquals("0", created[0]);
        assertEquals("common", created[2]);
        // An empty URL is answered with 1000.
        createTask("");
        assertEquals("1000", created[0]);
        // No request reached the source during the whole test.
        assertEquals(Collections.emptyList(), server.requests);
    }

    @Test
    public void unknownUrlsAndMissingSources() throws Exception {
        cloudControl(1);
        initializeBehindTheLicence();
        String missing = server.url("missing.mp4");
        String playUrl = createTask(missing);
        assertEquals("0", created[0]);
        try {
            get(playUrl);
            throw new AssertionError("served " + playUrl);
        } catch (FileNotFoundException expected) {
            // the source answers 404, and so does the task
        }
        // Nothing was read, so the task's total size is 0.
        assertEquals(0, info(missing).totalSize);

        cancelTask(server.url("other.mp4"));
        // For a URL with no task, cancel and getTaskInfo give 1001, and the cached size from any
        // position is 0.
        assertEquals("1001", cancelled[0]);
        assertEquals(1001, P2PServer.getTaskInfo(server.url("other.mp4"), new TaskInfo()));
        assertEquals(0, P2PServer.getContinuousCacheSizeFromPos(server.url("other.mp4"), 0));
    }

    @Test
    public void theCacheKeepsToItsSizeAndClears() throws Exception {
        cloudControl(1);
        // A size of 0 is refused with 1000; 1 is accepted, and the assertions below treat it as a
        // limit of 1 MB.
        assertEquals(1000, P2PServer.setCacheSize(0));
        assertEquals(0, P2PServer.setCacheSize(1));
        initializeBehindTheLicence();
        File sources = clip.getParentFile();
        // A second, larger clip in the same served folder, whose cache grows past 1 MiB once
        // complete.
        Mp4.write(new File(sources, "big.mp4"), 3000, 320, 240, "avc1", "mp4a", 1200000);
        String big = server.url("big.mp4");
        String clipUrl = server.url("clip.mp4");
        createTask(big);
        waitFor(() -> info(big).cacheFinish);
        assertTrue(info(big).cachedSize > 1024 * 1024);

        // over 1 MB: a new task drops the cache of the oldest one that does not run
        createTask(clipUrl);
        // The big task's cache is already gone when createTask returns, before the new task has
        // been awaited.
        assertEquals(0, info(big).cachedSize);
        waitFor(() -> info(clipUrl).cacheFinish);
        assertEquals(clip.length(), info(clipUrl).cachedSize);

        // clearCache empties every task's cache as well as the cache dir.
        assertEquals(0, P2PServer.clearCache());
        assertEquals(0, info(clipUrl).cachedSize);
        assertFalse(info(clipUrl).cacheFinish);
        assertEquals(0, new File(cacheDir).listFiles().length);
    }
}
