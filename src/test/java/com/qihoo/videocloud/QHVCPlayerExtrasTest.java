/*
 * Drives QHVCPlayer through features beyond plain playback: snapshots, filters, MP4, GIF and HD
 * recording, resolution switching, subtitles, streams the app writes, live scheduling and SEI
 * callbacks. Two further tests check threading in the swap surface and the subtitle worker. Each
 * test makes clips with Mp4.write, starts a player through the play helpers and puts every
 * callback into the shared events list. It then uses waitFor to wait for the entry it expects
 * before asserting. Several asserts read the last element of events, so they rely on the listener
 * firing before the checked call returns.
 */
package com.qihoo.videocloud;

import static com.qihoo.videocloud.QHVCPlayerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.qihoo.livecloud.play.GifRecordConfig;
import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;
import com.qihoo.livecloud.recorder.hc.AudioInputByMediaCodec;
import com.qihoo.livecloud.tools.URLSafeBase64;
import com.qihoo.livecloud.view.elgcore.SurfaceTextureEGLSurface;
import com.qihoo.videocloud.subtitle.QHVCSubtitleManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.player.Mp4Header;
import stubs.player.ShadowJPlayer;
import stubs.subtitle.ShadowQHVCSubtitleProducer;
import stubs.transcore.ShadowSchedule;

/**
 * The player's extra jobs on QHVCPlayer over the native player's stand-in. The swap surface
 * (snapshot, filter, HD record) runs its GL thread on Robolectric's EGL/GLES shadows with the
 * window-size and frame stand-ins of stubs/render: every GL call is made, no pixel is drawn. The
 * HD record's encoders are Robolectric's MediaCodec/MediaMuxer with pass-through codecs.
 */
@RunWith(RobolectricTestRunner.class)
public class QHVCPlayerExtrasTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File mp4;
    /**
     * Listeners run on player and worker threads while the test thread reads, hence a
     * copy-on-write list; it keeps arrival order, which the asserts on the last element and on
     * toString depend on.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = QHVCPlayerTest.startSdk();
        // A 3 s, 320 x 240 clip; tests compare snapshot, record and media-information sizes
        // against these values.
        mp4 = Mp4.write(tmp.newFile("clip.mp4"), 3000, 320, 240);
    }

    /** a player prepared and started on an app texture with a 640 x 480 viewport */
    private QHVCPlayer play(SurfaceTexture texture, int type, String source, Map<String, Object> options,
                            float... filter) throws Exception {
        return play((QHVCPlayer) QHVCPlayerBuilder.getInstance().getPlayer(app), texture, type, source, options, filter);
    }

    private QHVCPlayer play(QHVCPlayer player, SurfaceTexture texture, int type, String source,
                            Map<String, Object> options, float... filter) throws Exception {
        player.setOnPreparedListener(() -> events.add("prepared"));
        // events.add returns true, so the listener always reports the error as handled; the
        // entry's text is what the schedule test matches.
        player.setOnErrorListener((h, what, extra) -> events.add("error " + what + " " + extra) || true);
        assertEquals(0, player.setDataSource(type, source, "channel_1", "sign", options));
        // Only an exact triple is applied, and any other count leaves the filter unset; it is set
        // before the surface and before prepare.
        if (filter.length == 3) {
            player.setFilterValues(filter[0], filter[1], filter[2]);
        }
        player.setSurface("test", texture);
        player.setSurfaceViewport(0, 0, 640, 480);
        assertEquals(0, player.prepareAsync());
        // Waiting for either entry lets a failing source still return a player, so a test can
        // assert on the error instead of waiting for a prepared that never comes; start is called
        // either way.
        waitFor(() -> events.contains("prepared") || events.toString().contains("error"));
        player.start();
        return player;
    }

    private QHVCPlayer play(String source) throws Exception {
        QHVCPlayer player = play(new SurfaceTexture(0), IQHVCPlayer.PLAYTYPE_VOD, source, null);
        // Unlike the general helper, this one also waits for playback, so it suits only sources
        // that play.
        waitFor(player::isPlaying);
        return player;
    }

    private IQHVCPlayerAdvanced.QHVCSnapshotListener shot() {
        return new IQHVCPlayerAdvanced.QHVCSnapshotListener() {
            // Success and failure both land in events, so tests wait on the list rather than on
            // the listener.
            public void onSuccess(Bitmap bmp) { events.add(bmp); }
            public void onError(int errorCode, String errorMessage) { events.add("snapshot error " + errorCode); }
        };
    }

    private IQHVCPlayerAdvanced.OnRecordListener recorded() {
        return new IQHVCPlayerAdvanced.OnRecordListener() {
            public void onRecordSuccess() { events.add("recorded"); }
            public void onRecordFailed(int errCode) { events.add("record failed " + errCode); }
        };
    }

    @Test
    public void snapshotHandsAFrameOfTheVideosSize() throws Exception {
        QHVCPlayer player = play(mp4.getPath());
        // The file-path form is refused; only the listener form produces a frame.
        assertFalse(player.snapshot(new File(tmp.getRoot(), "shot.png").getPath()));   // deprecated
        assertTrue(player.snapshot(shot()));
        waitFor(() -> !events.isEmpty() && events.get(events.size() - 1) instanceof Bitmap);
        Bitmap frame = (Bitmap) events.get(events.size() - 1);
        // The frame has the clip's 320 x 240, not the 640 x 480 viewport that play sets.
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());

        player.stop();
        assertFalse(player.snapshot(shot()));
        // The error is read right after the call with no wait, so the refusal after stop reaches
        // the listener before snapshot returns.
        assertEquals("snapshot error 1007", events.get(events.size() - 1));
        player.release();
    }

    @Test
    public void filterValuesTakeTheEglSurfaceAndOutOfRangeOnesAreDropped() throws Exception {
        SurfaceTexture texture = new SurfaceTexture(0);
        // The triple 0.1, 1.2, 1.5 is kept, so a GL thread sits between the decoder and the app's
        // texture.
        QHVCPlayer player = play(texture, IQHVCPlayer.PLAYTYPE_VOD, mp4.getPath(), null, 0.1f, 1.2f, 1.5f);
        waitFor(player::isPlaying);
        assertTrue(player.isPlaying());
        // the decoder renders into the GL thread's texture, which draws the filtered frame into the app's
        assertNotSame(texture, shadowOf(ShadowJPlayer.surface(player.getPlayerId())).getSurfaceTexture());
        player.release();

        texture = new SurfaceTexture(0);
        // The same triple but with 0.5 first is dropped, and the decoder then renders straight
        // into the app's own texture.
        player = play(texture, IQHVCPlayer.PLAYTYPE_VOD, mp4.getPath(), null, 0.5f, 1.2f, 1.5f);
        waitFor(player::isPlaying);
        assertSame(texture, shadowOf(ShadowJPlayer.surface(player.getPlayerId())).getSurfaceTexture());
        player.release();
    }

    @Test
    public void recordsMp4AndGifThroughTheNativeRecorder() throws Exception {
        File video = new File(tmp.getRoot(), "rec.mp4");
        QHVCPlayer idle = (QHVCPlayer) QHVCPlayerBuilder.getInstance().getPlayer(app);
        assertEquals(-1, idle.startRecorder(video.getPath(), "mp4", null, recorded()));   // nothing open

        QHVCPlayer player = play(mp4.getPath());
        // An unknown format is refused with -1, and so is stopping when no recording runs.
        assertEquals(-1, player.startRecorder(video.getPath(), "avi", null, recorded()));
        assertEquals(-1, player.stopRecorder());   // not recording
        assertEquals(0, player.startRecorder(video.getPath(), "mp4", null, recorded()));
        // About 400 ms of recording; the bounds below, at least 300 ms and under 1500 ms, allow
        // for start and stop latency.
        Thread.sleep(400);
        assertEquals(0, player.stopRecorder());
        waitFor(() -> events.contains("recorded"));
        Mp4Header header = Mp4Header.read(new FileInputStream(video));
        assertTrue(header.durationMs >= 300 && header.durationMs < 1500);
        // The recording keeps the source's width of 320.
        assertEquals(320, header.width);

        File gif = new File(tmp.getRoot(), "rec.gif");
        GifRecordConfig config = new GifRecordConfig();
        config.setWidth(160);
        config.setHeight(120);
        events.clear();
        assertEquals(0, player.startRecorder(gif.getPath(), "gif", config, recorded()));
        Thread.sleep(300);
        assertEquals(0, player.stopRecorder());
        waitFor(() -> events.contains("recorded"));
        byte[] bytes = Files.readAllBytes(gif.toPath());
        assertEquals("GIF89a", new String(bytes, 0, 6, StandardCharsets.US_ASCII));
        // Bytes 6 and 7 of a GIF hold the logical screen width, little-endian, so 160 reads as
        // 0xA0 0x00, the value from config.setWidth.
        assertEquals(160, (bytes[6] & 0xff) | (bytes[7] & 0xff) << 8);
        player.release();
    }

    @Test
    public void recordsHdThroughTheRecorderSdk() throws Exception {
        // cloud settings an earlier run kept: hardware recording on
        app.getSharedPreferences("sp.livecloud.database", 0).edit()
                .putString("key.config2", URLSafeBase64.encodeToString("{\"play\":{\"use_hw_record\":1}}")).commit();
        // Pass-through codecs with 64 KB buffers: each encoder copies its input to its output
        // unchanged, which is enough for MediaMuxer to write real samples.
        for (String mime : new String[]{"video/avc", "audio/mp4a-latm"}) {
            ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                    (in, out) -> out.put(in)));
        }
        QHVCPlayer player = play(Mp4.write(tmp.newFile("hd.mp4"), 5000, 640, 360).getPath());
        File video = new File(tmp.getRoot(), "hd_rec.mp4");
        assertEquals(0, player.startRecorder(video.getPath(), "mp4", null, recorded()));
        Thread.sleep(300);
        // A pause and resume in the middle must not end the recording; the success callback still
        // arrives after stop.
        player.pauseRecord();
        player.resumerRecord();
        Thread.sleep(300);
        assertEquals(0, player.stopRecorder());
        waitFor(() -> events.contains("recorded"));
        assertTrue(events.contains("recorded"));
        // At least 10 KB shows that encoded samples reached the file, not just a header.
        assertTrue(video.length() >= 10 * 1024);

        // a GIF after it goes to the native recorder
        File gif = new File(tmp.getRoot(), "hd_rec.gif");
        events.clear();
        // A default GifRecordConfig is accepted; only the header signature is checked.
        assertEquals(0, player.startRecorder(gif.getPath(), "gif", new GifRecordConfig(), recorded()));
        Thread.sleep(300);
        assertEquals(0, player.stopRecorder());
        waitFor(() -> events.contains("recorded"));
        assertEquals("GIF89a", new String(Files.readAllBytes(gif.toPath()), 0, 6, StandardCharsets.US_ASCII));
        player.release();
    }

    /** While the HD record's audio input waits for PCM, its dispatch thread sleeps instead of spinning a core. */
    @Test
    public void hdRecordAudioInputIdlesWithoutSpinning() throws Exception {
        // The thread set is taken before construction, so the new dispatch thread can be told
        // apart from any earlier thread of the same name.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        AudioInputByMediaCodec audio = new AudioInputByMediaCodec();
        audio.muxerWriteData(ByteBuffer.allocate(2048), 2048, 0, 1, 64000, 44100);   // starts the dispatch thread
        audio.start();
        Thread dispatch = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("RecorderAudioInput".equals(t.getName()) && !before.contains(t)) {
                dispatch = t;
            }
        }
        assertTrue(dispatch != null);
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // Thread CPU time is in nanoseconds; the difference across the 500 ms sleep is what the
        // thread used while idle.
        long cpu = threads.getThreadCpuTime(dispatch.getId());
        Thread.sleep(500);
        cpu = threads.getThreadCpuTime(dispatch.getId()) - cpu;
        audio.unInit();
        audio.stop();
        // 100_000_000 ns is 100 ms, under a fifth of the window; the message divides by 1,000,000
        // to show milliseconds.
        assertTrue("CPU ms in 500 ms idle: " + cpu / 1000000, cpu < 100_000_000L);
    }

    @Test
    public void switchesResolutionToAnotherSource() throws Exception {
        // Index 0 is the 3 s, 320 x 240 clip and index 1 a 5 s, 640 x 480 clip, so a switch that
        // succeeds shows in getDuration.
        String[] sources = {mp4.getPath(), Mp4.write(tmp.newFile("hd.mp4"), 5000, 640, 480).getPath()};
        QHVCPlayer player = (QHVCPlayer) QHVCPlayerBuilder.getInstance().getPlayer(app);
        player.setOnPreparedListener(() -> events.add("prepared"));
        // the app renders into its own surface, with no display
        assertEquals(0, player.setDataSource(IQHVCPlayer.PLAYTYPE_VOD, new String[]{"r0", "r1"}, sources, 0,
                "channel_1", "", null));
        player.setSurface("test", new SurfaceTexture(0));
        player.prepareAsync();
        waitFor(() -> events.contains("prepared"));
        player.start();
        waitFor(player::isPlaying);
        IQHVCPlayerAdvanced.QHVCSwitchResolutionListener listener = new IQHVCPlayerAdvanced.QHVCSwitchResolutionListener() {
            public void onPrepare() { events.add("switch prepare"); }
            public void onStart() { events.add("switch start"); }
            public void onSuccess(int index, String url) { events.add("switched " + index + " " + url); }
            public void onError(int code, String msg) { events.add("switch error " + code + " " + msg); }
        };
        // Switching to the index already playing is rejected as an invalid param, reported before
        // the call returns.
        player.switchResolution(0, listener);
        assertEquals("switch error -1 invalid param", events.get(events.size() - 1));
        // 5 is past the two sources and gets the same error.
        player.switchResolution(5, listener);
        assertEquals("switch error -1 invalid param", events.get(events.size() - 1));

        player.switchResolution(1, listener);
        // Success carries the index and the URL of that source, and onPrepare must have fired on
        // the way.
        waitFor(() -> events.contains("switched 1 " + sources[1]));
        assertTrue(events.contains("switch prepare"));
        assertEquals(5000, player.getDuration());
        int position = player.getCurrentPosition();
        Thread.sleep(200);
        // The position still advances after the switch, so playback went on from the new source.
        assertTrue(player.getCurrentPosition() > position);

        // offline the play monitor decides against a switch
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the switch fails with -1 and an empty message.
        player.switchResolution(0, listener);
        assertEquals("switch error -1 ", events.get(events.size() - 1));
        player.release();
    }

    @Test
    public void drawsTheSubtitleAtThePlayersPosition() throws Exception {
        // Metadata for the clip's path as the subtitle manager reads it: width and height "320",
        // rotation "0".
        for (int key : new int[]{MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION}) {
            ShadowMediaMetadataRetriever.addMetadata(mp4.getPath(), key,
                    key == MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION ? "0" : "320");
        }
        File fonts = tmp.newFile("fonts.conf");
        File english = tmp.newFile("en.srt");
        // English cues: Hello from 1 s to 2 s, World from 2 s to 3 s; the French file has Bonjour
        // from 0 s to 3 s.
        Files.write(english.toPath(), ("1\n00:00:01,000 --> 00:00:02,000\nHello\n\n"
                + "2\n00:00:02,000 --> 00:00:03,000\nWorld\n").getBytes(StandardCharsets.UTF_8));
        File french = tmp.newFile("fr.srt");
        Files.write(french.toPath(), "1\n00:00:00,000 --> 00:00:03,000\nBonjour\n".getBytes(StandardCharsets.UTF_8));

        QHVCPlayer player = play(mp4.getPath());
        // Paused, so the position stays at each seek and selects a single cue: 1200 falls in
        // Hello, 2500 in World.
        player.pause();
        player.seekTo(1200);
        QHVCSubtitleManager subtitles = new QHVCSubtitleManager();
        subtitles.setVideoPath(mp4.getPath());
        subtitles.setFontConfig(fonts.getPath());
        subtitles.setPlayer(player);
        // The third path names no file, and index 0 selects English.
        subtitles.setSubtitles(new String[]{english.getPath(), french.getPath(),
                new File(tmp.getRoot(), "missing.srt").getPath()}, 0);
        // drawSubtitle returns 0 once a cue is drawn; it is polled because the producer works on
        // its own handler thread.
        waitFor(() -> subtitles.drawSubtitle() == 0 && "Hello".equals(ShadowQHVCSubtitleProducer.lastText));
        assertEquals("Hello", ShadowQHVCSubtitleProducer.lastText);
        player.seekTo(2500);
        waitFor(() -> subtitles.drawSubtitle() == 0 && "World".equals(ShadowQHVCSubtitleProducer.lastText));
        assertEquals("World", ShadowQHVCSubtitleProducer.lastText);

        assertEquals(0, subtitles.switchSubtitles(1));
        // Switching to the index already active gives -1, and so does 3, which is past the three
        // paths.
        assertEquals(-1, subtitles.switchSubtitles(1));
        assertEquals(-1, subtitles.switchSubtitles(3));
        waitFor(() -> subtitles.drawSubtitle() == 0 && "Bonjour".equals(ShadowQHVCSubtitleProducer.lastText));
        assertEquals("Bonjour", ShadowQHVCSubtitleProducer.lastText);

        // a missing file: nothing is drawn any more
        assertEquals(0, subtitles.switchSubtitles(2));
        // lastText is cleared before each draw so the check sees only what this draw produced; a
        // stale Bonjour would otherwise fail it every time.
        waitFor(() -> {
            ShadowQHVCSubtitleProducer.lastText = null;
            subtitles.drawSubtitle();
            return ShadowQHVCSubtitleProducer.lastText == null;
        });
        assertEquals(null, ShadowQHVCSubtitleProducer.lastText);
        subtitles.destory();
        player.release();
    }

    @Test
    public void videoAfterAnAudioOnlyStartStartsTheDisplay() throws Exception {
        // Keeps the startRender and stopRender calls in the order they arrive.
        List<String> renders = new CopyOnWriteArrayList<>();
        QHVCPlayer player = (QHVCPlayer) QHVCPlayerBuilder.getInstance().getPlayer(app);
        player.setDisplay(new ILiveCloudDisplay() {
            public void setHandle(long handle) { }
            public void startRender() { renders.add("start"); }
            public void stopRender() { renders.add("stop"); }
        });
        // With KEY_OPTION_SRC_OUTSIDE set to 1, the media comes from the app through writeStream.
        play(player, new SurfaceTexture(0), IQHVCPlayer.PLAYTYPE_LIVE, "relay://stream_1",
                Collections.singletonMap(IQHVCPlayerAdvanced.KEY_OPTION_SRC_OUTSIDE, 1));
        long id = player.getPlayerId();
        // an audio packet first: the stream starts as audio only
        assertEquals(0, player.writeStream(id, 1, 0L, 256, 40, 40, 1, 0L));
        // Audio alone is enough to start playback, yet the display gets no startRender.
        waitFor(player::isPlaying);
        assertTrue(renders.isEmpty());
        // then the first video packet
        assertEquals(0, player.writeStream(id, 0, 0L, 1024, 80, 80, 1, 0L));
        waitFor(() -> renders.contains("start"));
        // Exactly one start and no stop once video arrives.
        assertEquals("[start]", renders.toString());
        player.release();
    }

    @Test
    public void schedulesALiveStreamAndPlaysTheAddress() throws Exception {
        // Port 0 lets the system pick a free port; the handler returns the whole clip for
        // /live/stream1.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live/stream1", exchange -> {
            byte[] body = Files.readAllBytes(mp4.toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The schedule base; the player plays base + "/" + the stream name, as real_play_url
            // shows.
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            QHVCPlayer player = play(new SurfaceTexture(0), IQHVCPlayer.PLAYTYPE_LIVE, "stream1",
                    Collections.singletonMap(IQHVCPlayerAdvanced.KEY_OPTION_SCHEDULE_URL, base));
            waitFor(player::isPlaying);
            assertTrue(player.isPlaying());
            assertEquals(base + "/stream1", player.getMediaInformation().get("real_play_url"));
            assertEquals(320, player.getMediaInformation().get("video_width"));
            player.release();
        } finally {
            // The server is stopped even when an assert above fails.
            server.stop(0);
        }

        // Cleared so the next toString sees only the second player's events.
        events.clear();
        QHVCPlayer player = play(new SurfaceTexture(0), IQHVCPlayer.PLAYTYPE_LIVE, "stream1",
                Collections.singletonMap(IQHVCPlayerAdvanced.KEY_OPTION_SCHEDULE_URL, ""));
        // An empty schedule URL ends in a single error entry and no prepared; play still returns
        // because its wait also accepts errors.
        assertEquals("[error 1001 10002]", events.toString());
        player.release();

        // Pre-scheduling stream2 stores an address in ShadowSchedule.preScheduled under the stream
        // name.
        assertTrue(QHVCPreSchedule.schedulePreDoscheduling(0, "stream2", "channel_1", "user_1", "sign"));
        assertEquals("http://g.live.example/", ShadowSchedule.preScheduled.get("stream2"));
    }

    @Test
    public void playsAStreamTheAppWrites() throws Exception {
        QHVCPlayer player = play(new SurfaceTexture(0), IQHVCPlayer.PLAYTYPE_LIVE, "relay://stream_1",
                Collections.singletonMap(IQHVCPlayerAdvanced.KEY_OPTION_SRC_OUTSIDE, 1));
        // No packet has been written yet, so the player is not playing.
        assertFalse(player.isPlaying());
        long id = player.getPlayerId();
        // video packets of 1 KB: (id, type, data, size, pts, dts, key frame, codec context)
        assertEquals(0, player.writeStream(id, 0, 0L, 1024, 40, 40, 1, 0L));
        waitFor(player::isPlaying);
        assertTrue(player.isPlaying());
        // Not a key frame (flag 0); the live timestamp follows this packet's pts of 1040.
        assertEquals(0, player.writeStream(id, 0, 0L, 1024, 1040, 1040, 0, 0L));
        assertEquals(1040, player.getLiveCurrentTimestamp());
        player.stop();
        // After stop, further writes are refused with -1.
        assertEquals(-1, player.writeStream(id, 0, 0L, 1024, 1080, 1080, 0, 0L));
        player.release();
    }

    @Test
    public void reportsTheSeiOfTheVideoToItsListeners() throws Exception {
        // 16 bytes, the length of the UUID that the unregistered-data payload starts with.
        byte[] uuid = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream mdat = new ByteArrayOutputStream();
        // H.264 SEI payload type 5 is user data unregistered: a 16-byte UUID plus the 9-byte text
        // makes 25 bytes.
        mdat.write(nal(5, ByteBuffer.allocate(25).put(uuid).put("hello sei".getBytes(StandardCharsets.UTF_8)).array()));
        // Payload type 4 is H.264 user data registered by ITU-T T.35, which reaches the
        // user-defined data listener.
        mdat.write(nal(4, "T35 data".getBytes(StandardCharsets.US_ASCII)));
        // The two SEI units are the whole mdat.
        File clip = Mp4.write(tmp.newFile("sei.mp4"), 3000, 320, 240, mdat.toByteArray());

        QHVCPlayer player = (QHVCPlayer) QHVCPlayerBuilder.getInstance().getPlayer(app);
        // The three listeners split one SEI stream: the plain one gets the text after the UUID,
        // the customise one gets the UUID and the text apart, and the user one gets the T.35
        // bytes.
        player.setOnSeiMetaListener((type, timestamp, meta) -> events.add("sei " + meta));
        player.setOnCustomizeSeiMetaListener((type, meta, extra) -> events.add(
                "custom " + new String(meta, StandardCharsets.US_ASCII) + " " + new String(extra, StandardCharsets.UTF_8)));
        player.setOnUserDefinedDataListener((type, data) -> events.add("user " + new String(data, StandardCharsets.US_ASCII)));
        // SEI analysis is off unless KEY_OPTION_ENABLE_ANALYZE_SEI is passed.
        play(player, new SurfaceTexture(0), IQHVCPlayer.PLAYTYPE_VOD, clip.getPath(),
                Collections.singletonMap(IQHVCPlayerAdvanced.KEY_OPTION_ENABLE_ANALYZE_SEI, true));
        waitFor(() -> events.size() >= 4);
        // The order is fixed: prepared first, then both views of the type 5 message, then type 4.
        assertEquals("[prepared, sei hello sei, custom 0123456789abcdef hello sei, user T35 data]", events.toString());
        player.release();
    }

    /** a length-prefixed SEI NAL unit holding one message of that payload type */
    private static byte[] nal(int payloadType, byte[] payload) {
        // A 4-byte length prefix, then the NAL header, type and size bytes, the payload and one
        // trailing byte.
        ByteBuffer nal = ByteBuffer.allocate(4 + 3 + payload.length + 1);
        // The length excludes itself: for the 25-byte payload it is 3 + 25 + 1 = 29, 33 bytes in
        // all. 6 is the SEI NAL unit type and 0x80 the RBSP stop bit. The size is a single byte,
        // so this builder holds only payloads under 255 bytes.
        nal.putInt(3 + payload.length + 1).put((byte) 6).put((byte) payloadType).put((byte) payload.length)
                .put(payload).put((byte) 0x80);
        return nal.array();
    }

    @Test
    public void anInterruptedCallerStillReleasesTheSwapSurface() throws Exception {
        final SurfaceTextureEGLSurface swap = new SurfaceTextureEGLSurface();
        final CountDownLatch created = new CountDownLatch(1);
        // The created callback marks the GL thread as running; the destroyed and first-frame
        // callbacks are not needed here.
        swap.init(new SurfaceTextureEGLSurface.SurfaceTextureListener() {
            public void onSurfaceTextureCreated(SurfaceTexture surface) { created.countDown(); }
            public void onSurfaceTextureDestroyed(SurfaceTexture surface) { }
            public void onFirstFrameAvailable() { }
        }, null);
        swap.setSurface(new SurfaceTexture(0));
        assertTrue(created.await(5, TimeUnit.SECONDS));   // the GL thread runs
        final boolean[] stillInterrupted = new boolean[1];
        // release runs on a thread whose interrupt flag is already set; it must return, and the
        // flag must still be set afterwards.
        Thread releaser = new Thread(() -> {
            Thread.currentThread().interrupt();           // e.g. a cancelled worker
            swap.release();
            stillInterrupted[0] = Thread.currentThread().isInterrupted();
        });
        // A daemon thread, so a release that never returns cannot keep the JVM alive; join waits
        // at most 5 s.
        releaser.setDaemon(true);
        releaser.start();
        releaser.join(5000);
        assertFalse(releaser.isAlive());
        assertTrue(stillInterrupted[0]);
    }

    @Test
    public void subtitlesSetAgainAfterDestroyKeepTheirNewWorker() throws Exception {
        QHVCSubtitleManager subtitles = new QHVCSubtitleManager();
        subtitles.setVideoPath(mp4.getPath());
        subtitles.setFontConfig(tmp.newFile("fonts.conf").getPath());
        File english = tmp.newFile("en.srt");
        Files.write(english.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHello\n".getBytes(StandardCharsets.UTF_8));
        subtitles.setSubtitles(new String[]{english.getPath()}, 0);
        // Private fields read by reflection: the producer and its worker thread.
        Object producer = ReflectionHelpers.getField(subtitles, "mSubProducer");
        HandlerThread old = ReflectionHelpers.getField(producer, "mHandlerThread");
        // the old worker is still busy when the subtitles are destroyed and set again
        CountDownLatch busy = new CountDownLatch(1);
        // A task that blocks the old worker for up to 5 s, so destory and the second setSubtitles
        // happen while it is busy.
        new Handler(old.getLooper()).post(() -> {
            try {
                busy.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        subtitles.destory();
        subtitles.setSubtitles(new String[]{english.getPath()}, 0);
        // Read again from the same producer object, which now holds the worker made by the second
        // setSubtitles.
        HandlerThread current = ReflectionHelpers.getField(producer, "mHandlerThread");
        // Freeing the task lets the old looper finish; the old worker must then end within 2 s
        // while the new one keeps running.
        busy.countDown();
        old.join(2000);
        assertFalse(old.isAlive());
        assertTrue(current.isAlive());
        subtitles.destory();
    }
}
