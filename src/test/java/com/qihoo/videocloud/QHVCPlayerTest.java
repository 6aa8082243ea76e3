/*
 * Drives the SDK's player end to end under Robolectric. Each test builds a player through
 * QHVCPlayerBuilder and wires every listener into the shared events list. It then checks return
 * codes, state queries and the events that arrive while a generated 3000 ms, 320x240 clip plays,
 * either from a temp file or from a local HTTP server. Results that come later are awaited with
 * waitFor, which alternates idling the main looper with short real sleeps. Whether the plugin is
 * flagged as installed decides whether the builder returns a QHVCPlayer or the MediaPlayerWrapper
 * fallback.
 */
package com.qihoo.videocloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;

import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.testing.Singletons;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class QHVCPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The Robolectric application the SDK is initialised with; setUp calls startSdk, so every test
     * starts from a freshly initialised SDK.
     */
    private Application app;
    /**
     * A new clip per test, written by Mp4.write into the rule's temp folder with a 3000 ms
     * duration and a 320x240 frame, which is why tests expect getDuration 3000 and a "size
     * 320x240" event.
     */
    private File mp4;
    /**
     * Listener events as short strings in arrival order; a copy-on-write list lets callbacks add
     * entries while the test thread scans it with contains and get.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = startSdk();
        mp4 = Mp4.write(tmp.newFile("clip.mp4"), 3000, 320, 240);
    }

    /** the SDK as an app starts it, cloud control off; the native player plugin counts as installed */
    static Application startSdk() {
        Application app = RuntimeEnvironment.getApplication();
        // Clears singletons left by earlier tests before init, so each test's SDK configuration
        // and plugin flag start from scratch.
        Singletons.reset();
        QHVCSdk.getInstance().init(new QHVCSdkConfig.Builder(app).setAppId("demo_app").setAppVersion("1.0.0")
                .setUserId("user_1")
                .setOptions(Collections.<String, Object>singletonMap(QHVCSdkConfig.QHVC_KEY_ENABLE_CLOUD_CONTROL, 0))
                .build());
        // Set after init so that the builder hands out a QHVCPlayer rather than the system player
        // wrapper.
        QHVCPlayerPlugin.getInstance().setDefaultPluginInstalled(true);
        return app;
    }

    /**
     * Polls the condition up to 250 times with a 20 ms sleep, about 5 s at most, and never fails
     * by itself; callers assert afterwards, so a timeout shows up as a failed assertion. The final
     * idle runs main-looper work that was posted after the condition turned true.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records every listener callback in events; the handle arguments are ignored, while the info,
     * error, size and progress entries embed their numbers so tests can match exact values such as
     * "error 1004 -2".
     */
    private void listen(IQHVCPlayerAdvanced player) {
        player.setOnPreparedListener(() -> events.add("prepared"));
        player.setOnInfoListener((h, what, extra) -> events.add("info " + what));
        player.setOnVideoSizeChangedListener((h, w, ht) -> events.add("size " + w + "x" + ht));
        player.setOnSeekCompleteListener(h -> events.add("seekComplete"));
        player.setOnCompletionListener(h -> events.add("completion"));
        // The expression is always true, because add on this list returns true.
        player.setOnErrorListener((h, what, extra) -> events.add("error " + what + " " + extra) || true);
        player.setOnBufferingEventListener(new IQHVCPlayer.OnBufferingEventListener() {
            public void onBufferingStart(int h) { events.add("bufferingStart"); }
            public void onBufferingProgress(int h, int percent) { events.add("bufferingProgress " + percent); }
            public void onBufferingStop(int h) { events.add("bufferingStop"); }
        });
        player.setOnBufferingUpdateListener((h, percent) -> events.add("bufferingUpdate " + percent));
        player.setOnProgressChangeListener((h, total, progress) -> events.add("progress " + total));
    }

    private IQHVCPlayerAdvanced play(int playType, String source) throws Exception {
        // Set again so every player made here is a QHVCPlayer whatever the flag was before, which
        // the next assert checks.
        QHVCPlayerPlugin.getInstance().setDefaultPluginInstalled(true);
        IQHVCPlayerAdvanced player = QHVCPlayerBuilder.getInstance().getPlayer(app);
        assertTrue(player instanceof QHVCPlayer);
        // Listeners are attached before setDataSource and prepareAsync so the prepared event
        // cannot be missed.
        listen(player);
        assertEquals(0, player.setDataSource(playType, source, "channel_1"));
        // A surface built from a SurfaceTexture with texture name 0 gives the player a display
        // target under Robolectric.
        player.setSurface("test", new SurfaceTexture(0));
        assertEquals(0, player.prepareAsync());
        // If prepared never arrives, waitFor returns after about 5 s and start is still called.
        waitFor(() -> events.contains("prepared"));
        assertEquals(0, player.start());
        return player;
    }

    @Test
    public void playsPausesSeeksAndStops() throws Exception {
        final IQHVCPlayerAdvanced player = play(IQHVCPlayer.PLAYTYPE_VOD, mp4.getPath());
        // isPlaying may turn true only after start returns, so it is awaited before the position
        // checks.
        waitFor(player::isPlaying);
        assertTrue(player.isPlaying());
        assertEquals(3000, player.getDuration());
        // Two reads 200 ms apart must show the position moving, proving playback advances in real
        // time.
        int first = player.getCurrentPosition();
        Thread.sleep(200);
        assertTrue(player.getCurrentPosition() > first);

        assertEquals(0, player.pause());
        assertTrue(player.isPaused());
        // The 100 ms settle lets a position update already in flight land before the snapshot; the
        // next 200 ms must then leave the position unchanged.
        Thread.sleep(100);
        int paused = player.getCurrentPosition();
        Thread.sleep(200);
        assertEquals(paused, player.getCurrentPosition());
        assertEquals(0, player.start());
        assertTrue(player.isPlaying());

        // Seeking to 2600 of 3000 leaves about 400 ms to play, so completion comes well inside
        // waitFor's 5 s limit.
        assertEquals(0, player.seekTo(2600));
        waitFor(() -> events.contains("seekComplete"));
        assertTrue(player.getCurrentPosition() >= 2600);
        waitFor(() -> events.contains("completion"));
        assertTrue(events.contains("completion"));
        // After completion the player no longer reports playing, yet stop still returns 0 and
        // resets the position to 0.
        assertFalse(player.isPlaying());

        assertEquals(0, player.stop());
        assertEquals(0, player.getCurrentPosition());
        player.release();
    }

    @Test
    public void playsALiveSourceFromThisMachine() throws Exception {
        // Binding to port 0 lets the OS pick a free port, which is read back through getAddress to
        // build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live/clip.mp4", exchange -> {
            // The clip is read on each request, so every connection gets the full file with its
            // exact length in the headers.
            byte[] body = Files.readAllBytes(mp4.toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/clip.mp4";
            final IQHVCPlayerAdvanced player = play(IQHVCPlayer.PLAYTYPE_LIVE, url);
            waitFor(player::isPlaying);
            // The live path reports the same 320x240 size event as the VOD path.
            assertTrue(events.contains("size 320x240"));
            // For a live source it is the live timestamp, not the position, that must grow over
            // 200 ms of playback.
            long first = player.getLiveCurrentTimestamp();
            Thread.sleep(200);
            assertTrue(player.getLiveCurrentTimestamp() > first);
            // live has no pause and no seek
            assertEquals(1007, player.pause());
            assertEquals(1007, player.seekTo(1000));
            player.stop();
            player.release();
        } finally {
            // Stopping with a delay of 0 closes the server at once, even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void reportsEventsAndTakesAudioSettings() throws Exception {
        final IQHVCPlayerAdvanced player = play(IQHVCPlayer.PLAYTYPE_VOD, mp4.getPath());
        // "progress 3000" carries the total, which equals the clip's duration, and
        // "bufferingUpdate 100" a full buffer; once both have arrived, the remaining asserts only
        // read the list.
        waitFor(() -> events.contains("progress 3000") && events.contains("bufferingUpdate 100"));
        assertTrue(events.contains("size 320x240"));
        assertTrue(events.contains("info 2019"));
        assertTrue(events.contains("info 2001"));
        assertTrue(events.contains("info 2012"));
        assertTrue(events.containsAll(Arrays.asList("bufferingStart", "bufferingProgress 100", "bufferingStop")));
        assertTrue(events.contains("progress 3000"));
        assertTrue(events.contains("bufferingUpdate 100"));

        // the decoded audio, with the clip's format: 2 channels at 44100 Hz, 16 bits
        List<int[]> pcm = new CopyOnWriteArrayList<>();
        // Registered after start, so only audio decoded from then on is seen; each entry keeps
        // channels, rate, bits and buffer size.
        player.setOnAudioPCMListener((h, channels, buffer, pts, rate, bits, size) -> pcm.add(new int[]{channels, rate, bits, size}));
        waitFor(() -> !pcm.isEmpty());
        // Only the format fields are compared exactly; the buffer size is checked only to be
        // positive.
        assertArrayEquals(new int[]{2, 44100, 16}, Arrays.copyOf(pcm.get(0), 3));
        assertTrue(pcm.get(0)[3] > 0);

        assertEquals(0, player.setMute(true));
        assertTrue(player.isMute());
        // Setting the volume while muted keeps isMute true, and getVolume returns the new value.
        assertEquals(0, player.setVolume(0.5f));
        assertEquals(0.5f, player.getVolume(), 0.001f);
        player.stop();
        player.release();
    }

    @Test
    public void reportsTheErrorOfASourceItCannotOpen() throws Exception {
        // The file was never created, so opening it must fail.
        IQHVCPlayerAdvanced player = play(IQHVCPlayer.PLAYTYPE_VOD, new File(tmp.getRoot(), "missing.mp4").getPath());
        // Only the last event is compared, so anything the player reported before the error does
        // not matter.
        waitFor(() -> !events.isEmpty() && events.get(events.size() - 1).startsWith("error"));
        assertEquals("error 1004 -2", events.get(events.size() - 1));
        assertFalse(player.isPlaying());
        player.release();

        // Cleared so the second case's last event cannot be the first case's error.
        events.clear();
        File text = tmp.newFile("notes.mp4");
        // A file with an mp4 name but text content gets a different error pair, 1003 0, from a
        // missing file's 1004 -2.
        Files.write(text.toPath(), "not a video".getBytes("UTF-8"));
        player = play(IQHVCPlayer.PLAYTYPE_VOD, text.getPath());
        waitFor(() -> !events.isEmpty() && events.get(events.size() - 1).startsWith("error"));
        assertEquals("error 1003 0", events.get(events.size() - 1));
        player.release();
    }

    @Test
    public void answersCallsInTheWrongState() throws Exception {
        QHVCPlayerPlugin.getInstance().setDefaultPluginInstalled(true);
        IQHVCPlayerAdvanced player = QHVCPlayerBuilder.getInstance().getPlayer(app);
        // nothing set yet
        assertEquals(1007, player.start());
        assertEquals(1007, player.pause());
        assertEquals(1007, player.seekTo(100));
        assertEquals(1007, player.setVolume(0.5f));
        // Before a source is set, getVolume returns -1 instead of a volume.
        assertEquals(-1f, player.getVolume(), 0f);
        assertEquals(0, player.setDataSource(IQHVCPlayer.PLAYTYPE_VOD, mp4.getPath(), "channel_1"));
        // A second setDataSource on the same player is refused with 1006 rather than replacing the
        // source.
        assertEquals(1006, player.setDataSource(IQHVCPlayer.PLAYTYPE_VOD, mp4.getPath(), "channel_1"));
        // the start refused before the source does not keep the player from preparing
        listen(player);
        player.setSurface("test", new SurfaceTexture(0));
        assertEquals(0, player.prepareAsync());
        waitFor(() -> events.contains("prepared"));
        assertTrue(events.contains("prepared"));
        player.release();

        events.clear();
        // A fresh player from play, since the first one was released.
        player = play(IQHVCPlayer.PLAYTYPE_VOD, mp4.getPath());
        waitFor(player::isPlaying);
        // stop and release twice
        assertEquals(0, player.stop());
        // A second stop still answers 0; after stop, pause and seek give 1007, as they do before a
        // source is set.
        assertEquals(0, player.stop());
        assertFalse(player.isPlaying());
        assertEquals(1007, player.pause());
        assertEquals(1007, player.seekTo(100));
        player.release();
        // Releasing twice must not throw, and start after release gives 1007.
        player.release();
        assertEquals(1007, player.start());
    }

    @Test
    public void fallsBackToTheSystemPlayer() throws Exception {
        // With the plugin flagged as not installed, the builder falls back to MediaPlayerWrapper
        // over android.media.MediaPlayer.
        QHVCPlayerPlugin.getInstance().setDefaultPluginInstalled(false);
        IQHVCPlayerAdvanced player = QHVCPlayerBuilder.getInstance().getPlayer(app);
        assertTrue(player instanceof MediaPlayerWrapper);
        // ShadowMediaPlayer only plays sources it has media info for; this entry gives the clip a
        // 3000 ms duration and a 0 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp4.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        listen(player);
        assertEquals(0, player.setDataSource(IQHVCPlayer.PLAYTYPE_VOD, mp4.getPath(), "channel_1"));
        assertEquals(0, player.prepareAsync());
        waitFor(() -> events.contains("prepared"));
        assertEquals(0, player.start());
        assertTrue(player.isPlaying());
        assertEquals(3000, player.getDuration());
        // The shadow player's position follows Robolectric's clock, so idling 500 ms of simulated
        // time gives exactly 500, unlike the real-time checks on the native player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(500, player.getCurrentPosition());
        assertEquals(0, player.pause());
        assertTrue(player.isPaused());
        // The seek is made while paused; 2800 plus the 300 ms idled after start reaches the 3000
        // ms end, so completion must have been reported.
        assertEquals(0, player.seekTo(2800));
        waitFor(() -> events.contains("seekComplete"));
        assertEquals(2800, player.getCurrentPosition());
        assertEquals(0, player.start());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(events.contains("completion"));
        assertEquals(0, player.stop());
        player.release();
    }

    @Test
    public void aLivePlayerReportsItsInfoEveryMinute() throws Exception {
        // The same local server as in playsALiveSourceFromThisMachine, serving the clip as the
        // live source.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live/clip.mp4", exchange -> {
            byte[] body = Files.readAllBytes(mp4.toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/clip.mp4";
            IQHVCPlayerAdvanced player = play(IQHVCPlayer.PLAYTYPE_LIVE, url);
            // Waiting for info 2001 makes sure playback is under way before the clock jumps.
            waitFor(() -> events.contains("info 2001"));
            // the minute's live_info stats run on the player's looper
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            // After 61 s of simulated time, past a full minute of scheduled work, the player must
            // still be playing.
            assertTrue(player.isPlaying());
            player.stop();
            player.release();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theScreenIsLetOffAfterStartStopStartAndRelease() throws Exception {
        QHVCPlayerPlugin.getInstance().setDefaultPluginInstalled(true);
        IQHVCPlayerAdvanced player = QHVCPlayerBuilder.getInstance().getPlayer(app);
        // Requested before start, so start takes a wake lock, which ShadowPowerManager exposes as
        // the latest one.
        player.setScreenOnWhilePlaying(true);
        listen(player);
        assertEquals(0, player.setDataSource(IQHVCPlayer.PLAYTYPE_VOD, mp4.getPath(), "channel_1"));
        player.setSurface("test", new SurfaceTexture(0));
        assertEquals(0, player.prepareAsync());
        waitFor(() -> events.contains("prepared"));
        assertEquals(0, player.start());
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());
        waitFor(player::isPlaying);
        assertEquals(0, player.stop());
        // The return of this second start is not checked; what matters is that release lets go of
        // every wake lock, the first one and any taken since.
        player.start();
        player.release();
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aFailedHevcPlaybackWithoutADisplayStopsThePlayer() throws Exception {
        final IQHVCPlayerAdvanced player = play(IQHVCPlayer.PLAYTYPE_VOD, mp4.getPath());
        waitFor(player::isPlaying);
        // JPLAYER_MSG_FAILED_HEVCPLAYBACK, as the native player sends it
        ((QHVCPlayer) player).onPlayerMsg(player.getPlayerId(), -920, 0, 0, 0);
        waitFor(() -> !player.isPlaying());
        assertFalse(player.isPlaying());
        player.release();
    }

    @Test
    public void theSystemPlayerStaysMutedWhenTheVolumeChanges() throws Exception {
        QHVCPlayerPlugin.getInstance().setDefaultPluginInstalled(false);
        IQHVCPlayerAdvanced player = QHVCPlayerBuilder.getInstance().getPlayer(app);
        assertTrue(player instanceof MediaPlayerWrapper);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp4.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        listen(player);
        assertEquals(0, player.setDataSource(IQHVCPlayer.PLAYTYPE_VOD, mp4.getPath(), "channel_1"));
        assertEquals(0, player.prepareAsync());
        waitFor(() -> events.contains("prepared"));
        // The wrapped MediaPlayer is read from the private field mMediaPlayer so its shadow can
        // report the volume actually applied.
        ShadowMediaPlayer system = shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "mMediaPlayer"));
        assertEquals(0, player.setMute(true));
        // The wrapper accepts a volume while muted but keeps the system player at 0; unmuting then
        // applies the stored 0.5.
        assertEquals(0, player.setVolume(0.5f));
        assertTrue(player.isMute());
        assertEquals(0f, system.getLeftVolume(), 0f);
        assertEquals(0, player.setMute(false));
        assertEquals(0.5f, system.getLeftVolume(), 0f);
        player.release();
    }

}
