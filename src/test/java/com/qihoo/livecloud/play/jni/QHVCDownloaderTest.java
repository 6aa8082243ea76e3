/*
 * Checks the downloader and the multi-stream remuxer against MP4 files served over HTTP by
 * SourceServer from a temporary folder. Callbacks append short strings to events, and tests poll
 * with SourceServer.waitFor until the last entry shows the job's end. Mp4.write builds a source of
 * a given duration, size, codecs and media-data length, and Mp4.read returns {duration, width,
 * height} of the output. The downloader is a singleton that runs one job at a time, so tearDown
 * always stops it before shutting the server down.
 */
package com.qihoo.livecloud.play.jni;

import static com.qihoo.livecloud.testing.SourceServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qihoo.livecloud.testing.Singletons;
import com.qihoo.livecloud.testing.SourceServer;
import com.qihoo.videocloud.Mp4;
import com.qihoo.videocloud.model.RemuxLayoutParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class QHVCDownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SourceServer server;
    /**
     * Written from the downloader's threads and read by the test thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final QHVCDownloader.TranscodeMsgCallBack callback = new QHVCDownloader.TranscodeMsgCallBack() {
        public void onProgress(int progress) {
            events.add("progress " + progress);
        }

        public void onComplete() {
            events.add("complete");
        }

        public void onError() {
            events.add("error");
        }
    };

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        server = new SourceServer(tmp.getRoot());
    }

    @After
    public void tearDown() {
        // Stopping before the server goes away keeps a running job from turning into an error that
        // would spill into the next test.
        QHVCDownloader.getInstance().stop();
        server.stop();
    }

    private String last() {
        return events.isEmpty() ? "" : events.get(events.size() - 1);
    }

    private static byte[] tail(File file, int from, int to) throws Exception {
        byte[] b = Files.readAllBytes(file.toPath());
        // For a file of length L, tail(f, 20000, 5000) returns the 15000 bytes from L - 20000 to L
        // - 5000; media data sits at the end of these files.
        return Arrays.copyOfRange(b, b.length - from, b.length - to);
    }

    @Test
    public void downloadsTheRangeOfAnAacSource() throws Exception {
        File src = Mp4.write(tmp.newFile("clip.mp4"), 3000, 320, 240, "avc1", "mp4a", 30000);
        File dst = new File(tmp.getRoot(), "out.mp4");
        // A result of 0 only means the job was accepted; success or failure arrives later through
        // the callback.
        assertEquals(0, QHVCDownloader.getInstance().start(server.url("clip.mp4"), 1000, 2500, 25, "", 2,
                dst.getPath(), null, callback));
        waitFor(() -> last().equals("complete"));

        assertEquals("complete", last());
        assertEquals("progress 100", events.get(events.size() - 2));
        // Requesting 1000..2500 ms yields 1500 ms at the source's 320x240.
        assertArrayEquals(new int[]{1500, 320, 240}, Mp4.read(dst));
        // the media data of 1000..2500 ms of 3000: bytes 10000..25000 of 30000
        assertArrayEquals(tail(src, 20000, 5000), tail(dst, 15000, 0));
    }

    @Test
    public void remuxesTheWholeStreamOfAnMjpegSource() throws Exception {
        Mp4.write(tmp.newFile("cam.mp4"), 3000, 320, 240, "jpeg", "mp4a", 30000);
        File dst = new File(tmp.getRoot(), "out.mp4");
        assertEquals(0, QHVCDownloader.getInstance().start(server.url("cam.mp4"), 1000, 2500, 25, "", 2,
                dst.getPath(), null, callback));
        waitFor(() -> last().equals("complete"));

        assertEquals("complete", last());
        // Unlike the AAC case, the MJPEG source comes out whole: the full 3000 ms and all 30000
        // bytes of media data.
        assertArrayEquals(new int[]{3000, 320, 240}, Mp4.read(dst));
        assertEquals(30000, tail(dst, 30000, 0).length);
    }

    @Test
    public void remuxesOntoACanvasOfLayouts() throws Exception {
        File src = Mp4.write(tmp.newFile("two.mp4"), 2000, 320, 240);
        File dst = new File(tmp.getRoot(), "out.mp4");
        List<RemuxLayoutParam> layouts = Arrays.asList(new RemuxLayoutParam(0, 0, 320, 240),
                new RemuxLayoutParam(320, 0, 320, 240));
        TranscodeMultiStream multi = new TranscodeMultiStream();
        assertEquals(0, multi.create());
        assertEquals(0, multi.startRemux(src.getPath(), 2, layouts, 640, 240, 800, 25, dst.getPath(), "", null,
                (command, param) -> events.add(command + " " + param)));
        // The callback's "command param" strings: "0 0" marks a finished remux, "0 1" a destroy,
        // and "0 -1" a refused start.
        waitFor(() -> last().equals("0 0"));
        assertEquals("0 0", last());
        assertArrayEquals(new int[]{2000, 640, 240}, Mp4.read(dst));
        assertEquals(0, multi.destory());
        assertEquals("0 1", last());

        // num does not match the layouts
        events.clear();
        assertEquals(0, multi.create());
        // Starting with a stream count that does not match the layouts still returns 0, and the
        // refusal arrives only through the callback.
        assertEquals(0, multi.startRemux(src.getPath(), 3, layouts, 640, 240, 800, 25, dst.getPath(), "", null,
                (command, param) -> events.add(command + " " + param)));
        assertEquals("0 -1", last());
        multi.destory();
        // After destory the instance refuses to start until create is called again.
        assertEquals(-1, multi.startRemux(src.getPath(), 2, layouts, 640, 240, 800, 25, dst.getPath(), "", null,
                (command, param) -> events.add(command + " " + param)));
    }

    @Test
    public void stopCancelsARunningDownload() throws Exception {
        Mp4.write(tmp.newFile("clip.mp4"), 3000, 320, 240, "avc1", "mp4a", 60000);
        File dst = new File(tmp.getRoot(), "out.mp4");
        // The server stalls after 20000 bytes, so the download is still running when the second
        // start is tried and when stop is called.
        server.holdAfter(20000);
        QHVCDownloader downloader = QHVCDownloader.getInstance();
        assertEquals(0, downloader.start(server.url("clip.mp4"), 0, 0, 25, "", 2, dst.getPath(), null, callback));
        waitFor(() -> !events.isEmpty());
        // one at a time
        assertEquals(-1, downloader.start(server.url("clip.mp4"), 0, 0, 25, "", 2, dst.getPath(), null, callback));

        downloader.stop();
        // The held request is released after stop so the server can shut down; no completion or
        // error may follow.
        server.release();
        Thread.sleep(300);
        assertFalse(events.contains("complete"));
        assertFalse(events.contains("error"));
        assertTrue(dst.length() < 60000);

        events.clear();
        // A stopped download leaves the downloader ready for a new job.
        assertEquals(0, downloader.start(server.url("clip.mp4"), 0, 0, 25, "", 2, dst.getPath(), null, callback));
        waitFor(() -> last().equals("complete"));
        assertEquals("complete", last());
    }

    @Test
    public void aSourceItCannotOpenEndsInAnError() throws Exception {
        File dst = new File(tmp.getRoot(), "out.mp4");
        assertEquals(0, QHVCDownloader.getInstance().start(server.url("missing.mp4"), 0, 0, 25, "", 2,
                dst.getPath(), null, callback));
        waitFor(() -> !events.isEmpty());
        // A missing file and a file that is not a video both produce a single "error", with no
        // progress, and no output file is created.
        assertEquals(Arrays.asList("error"), events);

        events.clear();
        Files.write(tmp.newFile("notes.mp4").toPath(), "not a video".getBytes("UTF-8"));
        assertEquals(0, QHVCDownloader.getInstance().start(server.url("notes.mp4"), 0, 0, 25, "", 2,
                dst.getPath(), null, callback));
        waitFor(() -> !events.isEmpty());
        assertEquals(Arrays.asList("error"), events);
        assertFalse(dst.exists());
    }

    @Test
    public void stopWhileTheSourceIsProbedCancelsTheDownload() throws Exception {
        Mp4.write(tmp.newFile("clip.mp4"), 3000, 320, 240, "avc1", "mp4a", 30000);
        File dst = new File(tmp.getRoot(), "out.mp4");
        // Holding from the first byte stalls the codec probe, so stop lands before any output is
        // opened; no callback fires and no file is created.
        server.holdAfter(0);
        QHVCDownloader downloader = QHVCDownloader.getInstance();
        assertEquals(0, downloader.start(server.url("clip.mp4"), 0, 0, 25, "", 2, dst.getPath(), null, callback));
        waitFor(() -> !server.requests.isEmpty());   // the codec probe is reading the source
        downloader.stop();
        server.release();
        Thread.sleep(1000);
        assertEquals(Collections.emptyList(), events);
        assertFalse(dst.exists());

        assertEquals(0, downloader.start(server.url("clip.mp4"), 0, 0, 25, "", 2, dst.getPath(), null, callback));
        waitFor(() -> last().equals("complete"));
        assertEquals("complete", last());
    }
}
