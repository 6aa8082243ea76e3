/*
 * Robolectric tests of the upload module against a local storage server. They cover form upload of
 * small files, block upload over parallel lanes for large ones, and cancel and resume through a
 * recorder. They also cover renewal of expired block URLs, input checks, auth and network errors,
 * domain speed ranking, zipped log and crash reports, and a Parcel round trip of a block-upload
 * record. Each test resets the singletons, stores cloud-control settings in shared preferences as
 * an earlier run would, and then inits the SDK. That is how the domains, threshold, thread count
 * and retries reach the upload code. Listeners count down a latch on success or failure, and the
 * server's requests and objects are checked afterwards.
 */
package com.qihoo.livecloud.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.os.Parcel;

import com.qihoo.livecloud.sdk.DebugUtils;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.testing.Singletons;
import com.qihoo.livecloud.tools.LogEntry;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.URLSafeBase64;
import com.qihoo.livecloud.upload.bean.ObjectRequestResult;
import com.qihoo.livecloud.upload.core.LiveCloudUploadManager;
import com.qihoo.livecloud.upload.utils.UploadError;
import com.qihoo.livecloud.upload.utils.UploadUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import stubs.server.StorageServer;
import stubs.transcore.ShadowStats;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private Application app;
    private StorageServer server;
    /**
     * One upload config reused by every call in a test; JUnit builds a new test instance, and so a
     * new config, per test.
     */
    private final QHVCUploadConfig config = new QHVCUploadConfig("user_1", "sid_1", "channel_1", "1.0.0", "wifi", "rid_1", "mid_1");

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        Singletons.reset();
        server = new StorageServer();
        // 16 KB blocks split a 200,000-byte file into 13 blocks (200000 / 16384 is about 12.2,
        // rounded up), which the block tests expect.
        server.blockSize = 16 * 1024;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** the cloud-control settings a former run stored, then the SDK init of the app */
    private void start(String upload, String common) {
        // The stored JSON has an upload section and a common section, saved URL-safe Base64
        // encoded.
        String json = "{\"upload\":" + upload + ",\"common\":" + common + "}";
        // commit writes synchronously, so the value is in place before init runs below.
        app.getSharedPreferences("sp.livecloud.database", 0).edit()
                .putString("key.config2", URLSafeBase64.encodeToString(json)).commit();
        QHVCSdk.getInstance().init(new QHVCSdkConfig.Builder(app).setAppId("demo_app").setAppVersion("1.0.0")
                .setUserId("user_1").setDebugUtils(new DebugUtils().setWriteLogs(true))
                .setOptions(Collections.<String, Object>singletonMap(QHVCSdkConfig.QHVC_KEY_ENABLE_CLOUD_CONTROL, 0))
                .build());
    }

    private void start(String domains) {
        // domains may be a comma-separated list, e.g. deadDomain() + "," + server.domain(). The
        // other settings are a threshold of 100, three threads and one retry.
        start("{\"domain\":\"" + domains + "\",\"upload_size_threshhold\":100,\"threads\":3,\"upload_max_retry\":1}", "{}");
    }

    private static String deadDomain() throws IOException {
        // Binds a free port and closes the socket at once, so nothing listens there and
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }

    private File file(String name, int size) throws IOException {
        byte[] data = new byte[size];
        // Seeded with the size, so a given size always yields the same bytes.
        new Random(size).nextBytes(data);
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static String token(File file, String sk) {
        // Parallel 0 selects a form token, otherwise a block token for that many lanes. Passing a
        // wrong sk yields the token that the 401 test uses.
        int parallel = LiveCloudUpload.getParallel(file.length());
        return parallel == 0 ? UploadUtil.getFormToken(file, "videos", ShadowStats.AK, sk)
                : UploadUtil.getBlockToken(file, "videos", parallel, ShadowStats.AK, sk);
    }

    /**
     * Counts recorded paths that start with pathStart, e.g. "/Object.block/" counts every block
     * upload whatever block id follows.
     */
    private int count(String pathStart) {
        int n = 0;
        synchronized (server.requests) {
            for (String path : server.requests) {
                n += path.startsWith(pathStart) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Collects callbacks from the upload threads. done counts down only on success or failure, so
     * await returns on the first final callback with result or error set.
     */
    static class Events implements OnUploadListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String result;
        volatile UploadError error;
        final List<long[]> progress = Collections.synchronizedList(new ArrayList<long[]>());
        final List<int[]> blocks = Collections.synchronizedList(new ArrayList<int[]>());

        public void onSuccess(String result) {
            this.result = result;
            done.countDown();
        }

        public void onProgress(long total, long progress) {
            // Each entry is a {total, progress} pair; the tests look at the last one.
            this.progress.add(new long[]{total, progress});
        }

        public void onBlockProgress(int total, int current) {
            blocks.add(new int[]{total, current});
        }

        public void onFailed(UploadError error) {
            this.error = error;
            done.countDown();
        }

        /**
         * Fails the test if no final callback comes within 20 s, and returns this so calls can be
         * chained.
         */
        Events await() throws InterruptedException {
            assertTrue(done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    /** cancels the upload once three blocks are stored */
    static class CancelPartWay extends Events {
        /**
         * Must be set before uploadFile, because onBlockProgress cancels through it.
         */
        volatile LiveCloudUploadEvent event;

        @Override
        public void onBlockProgress(int total, int current) {
            super.onBlockProgress(total, current);
            // current counts blocks done so far, e.g. 3 of 13. Cancelling there leaves some blocks
            // stored and the record in the recorder.
            if (current == 3) {
                event.cancel();
            }
        }
    }

    /**
     * Holds resume records in memory. gen keys a file by name and length, so a second upload of
     * the same file finds the record saved by the first.
     */
    static class MemoryRecorder implements QHVCRecorder, QHVCKeyGenerator {
        final Map<String, byte[]> saved = new HashMap<>();

        public synchronized void set(String key, byte[] data) {
            saved.put(key, data);
        }

        public synchronized byte[] get(String key) {
            return saved.get(key);
        }

        public synchronized void del(String key) {
            saved.remove(key);
        }

        /**
         * E.g. "movie.mp4_200000" for the 200,000-byte file.
         */
        public String gen(File file) {
            return file.getName() + "_" + file.length();
        }
    }

    @Test
    public void smallFileGoesAsOneForm() throws Exception {
        start(server.domain());
        File file = file("clip.mp4", 5000);

        Events events = new Events();
        QHVCUpload.uploadFile(file, token(file, ShadowStats.SK), config, events);

        // The whole file goes in one /Object.upload request; progress ends at 5000 of 5000 and
        // blocks at 1 of 1.
        assertEquals("clip.mp4", new JSONObject(events.await().result).getString("object"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.objects.get("videos/clip.mp4"));
        assertArrayEquals(new long[]{5000, 5000}, events.progress.get(events.progress.size() - 1));
        assertArrayEquals(new int[]{1, 1}, events.blocks.get(events.blocks.size() - 1));
        assertEquals(Collections.singletonList("/Object.upload"), server.requests);
    }

    @Test
    public void bigFileGoesInBlocksOverLanes() throws Exception {
        start(server.domain());
        File file = file("movie.mp4", 200_000);
        // With these settings, a 200,000-byte file gets three lanes.
        assertEquals(3, LiveCloudUpload.getParallel(file.length()));

        Events events = new Events();
        LiveCloudUpload.uploadFile(file, token(file, ShadowStats.SK), config, events);

        assertEquals(200_000, new JSONObject(events.await().result).getLong("fsize"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.objects.get("videos/movie.mp4"));
        assertArrayEquals(new int[]{13, 13}, events.blocks.get(events.blocks.size() - 1));
        assertTrue(events.progress.size() > 10);
        // One request for the block plan, 13 block uploads of up to 16 KB, and one commit.
        assertEquals(1, count("/Object.request"));
        assertEquals(13, count("/Object.block/"));
        assertEquals(1, count("/Object.commit/"));
    }

    /** a block upload with a recorder, cancelled after three blocks; the record stays */
    private MemoryRecorder cancelPartWay(File file, String token) throws Exception {
        MemoryRecorder recorder = new MemoryRecorder();
        CancelPartWay events = new CancelPartWay();
        LiveCloudUploadManager manager = new LiveCloudUploadManager();
        events.event = manager;
        manager.uploadFile(file, token, config, events, recorder, recorder);
        // -110 is the code for a cancel. The sleep gives the upload threads time to save the
        // record before it is checked.
        assertEquals(-110, events.await().error.getErrCode());
        Thread.sleep(300);
        assertFalse(recorder.saved.isEmpty());
        return recorder;
    }

    @Test
    public void cancelledBlockUploadResumesFromTheSavedBlocks() throws Exception {
        start(server.domain());
        File file = file("movie.mp4", 200_000);
        String token = token(file, ShadowStats.SK);
        MemoryRecorder recorder = cancelPartWay(file, token);
        // Block uploads sent so far, so that only those of the resumed run are counted below.
        int sentBefore = count("/Object.block/");

        Events events = new Events();
        new LiveCloudUploadManager().uploadFile(file, token, config, events, recorder, recorder);

        assertNotNull(events.await().result);
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.objects.get("videos/movie.mp4"));
        // Still one /Object.request, because the resumed run uses the saved plan. At most the 10
        // blocks not yet stored are sent, and the record is deleted on success.
        assertEquals(1, count("/Object.request"));
        assertTrue(count("/Object.block/") - sentBefore <= 13 - 3);
        assertTrue(recorder.saved.isEmpty());
    }

    @Test
    public void expiredBlockUrlsStartTheUploadAgain() throws Exception {
        // A single thread, so blocks go over one lane.
        start("{\"domain\":\"" + server.domain() + "\",\"upload_size_threshhold\":100,\"threads\":1}", "{}");
        File file = file("movie.mp4", 200_000);
        String token = token(file, ShadowStats.SK);
        MemoryRecorder recorder = cancelPartWay(file, token);
        // Makes the block URLs in the saved record invalid on the server, so resuming has to ask
        // for a new plan: two /Object.request in all.
        server.expireUrls();

        Events events = new Events();
        new LiveCloudUploadManager().uploadFile(file, token, config, events, recorder, recorder);

        assertNotNull(events.await().result);
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.objects.get("videos/movie.mp4"));
        assertEquals(2, count("/Object.request"));
    }

    @Test
    public void bytesGoAsOneForm() throws Exception {
        start(server.domain());
        byte[] data = "some bytes of the app".getBytes("UTF-8");

        Events events = new Events();
        // The config is null here. The token comes from a File used only for its name and length,
        // and its length is 0 when no such file exists.
        LiveCloudUpload.uploadData(data, "note.txt", token(new File("note.txt"), ShadowStats.SK), null, events);

        assertNotNull(events.await().result);
        assertArrayEquals(data, server.objects.get("videos/note.txt"));
    }

    @Test
    public void cancelReportsMinus110AndNothingMore() throws Exception {
        start(server.domain());

        Events events = new Events();
        // cancel is called on the returned event at once, before 2 MB could be sent.
        LiveCloudUpload.uploadData(new byte[2_000_000], "big.bin", token(new File("big.bin"), ShadowStats.SK), null, events)
                .cancel();

        assertEquals(-110, events.await().error.getErrCode());
        // Gives a late onSuccess time to arrive; result must still be null.
        Thread.sleep(500);
        assertNull(events.result);
    }

    @Test
    public void badInputComesBackThroughOnFailed() throws Exception {
        start(server.domain());
        File file = file("clip.mp4", 5000);
        File empty = file("empty.mp4", 0);
        String token = token(file, ShadowStats.SK);

        Events missing = new Events();
        // Three bad inputs, each with its own listener: a missing file, an empty token and a
        // zero-byte file.
        LiveCloudUpload.uploadFile(new File(app.getFilesDir(), "gone.mp4"), token, config, missing);
        Events noToken = new Events();
        LiveCloudUpload.uploadFile(file, "", config, noToken);
        Events zeroBytes = new Events();
        LiveCloudUpload.uploadFile(empty, token, config, zeroBytes);

        // -105 for the missing file, -111 for the empty token and -113 for the empty file; none of
        // them reaches the server.
        assertEquals(-105, missing.await().error.getErrCode());
        assertEquals(-111, noToken.await().error.getErrCode());
        assertEquals(-113, zeroBytes.await().error.getErrCode());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void wrongTokenFailsAtOnceWith401() throws Exception {
        start(server.domain());
        File file = file("clip.mp4", 5000);

        Events events = new Events();
        // Signed with the wrong secret, the request is refused with 401. That status comes back as
        // the error code after one request, with no object stored.
        LiveCloudUpload.uploadFile(file, token(file, "not-the-secret"), config, events);

        assertEquals(401, events.await().error.getErrCode());
        assertEquals(1, count("/Object.upload"));
        assertTrue(server.objects.isEmpty());
    }

    @Test
    public void unreachableDomainFailsWith109AfterTheRetries() throws Exception {
        // The only domain is the closed port, so with upload_max_retry 1 the upload ends with
        // -109.
        start(deadDomain());
        File file = file("clip.mp4", 5000);

        Events events = new Events();
        LiveCloudUpload.uploadFile(file, token(file, ShadowStats.SK), config, events);

        assertEquals(-109, events.await().error.getErrCode());
    }

    @Test
    public void speedTestRanksTheDomains() throws Exception {
        String dead = deadDomain();
        // The dead domain is listed first, so the ranking has to reorder the list.
        start("{\"domain\":\"" + dead + "," + server.domain() + "\",\"enable_speed_test\":1}", "{}");

        LiveCloudUpload.startNetworkSpeedTest(app, config);
        // Polls for about 5 s until the speed test reports done.
        for (int i = 0; i < 100 && LiveCloudUpload.getSpeedTestState() != LiveCloudUpload.SPEED_TEST_STATE_DONE; i++) {
            Thread.sleep(50);
        }

        assertEquals(QHVCUpload.SPEED_TEST_STATE_DONE, QHVCUpload.getSpeedTestState());
        assertEquals(Arrays.asList(server.domain(), dead), Arrays.asList(LiveCloudUpload.getSortDomainList()));
        // The live server sees exactly one /Object.testUpload request.
        assertEquals(Collections.singletonList("/Object.testUpload"), server.requests);
    }

    /**
     * Returns the text of the first entry whose name ends with entryEnd, or null if none does;
     * transferTo needs Java 9 or later.
     */
    private static String unzip(byte[] zip, String entryEnd) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (java.util.zip.ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.getName().endsWith(entryEnd)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return out.toString("UTF-8");
                }
            }
        }
        return null;
    }

    /**
     * Objects are keyed "bucket/name"; returns the first one in the given bucket, or null.
     */
    private byte[] stored(String bucket) {
        for (Map.Entry<String, byte[]> e : server.objects.entrySet()) {
            if (e.getKey().startsWith(bucket + "/")) {
                return e.getValue();
            }
        }
        return null;
    }

    @Test
    public void logUploadSendsTheZippedLogs() throws Exception {
        // a log upload names its own domain; it goes to the upload domains and moves on past a dead one
        start(deadDomain() + "," + server.domain());
        // Writes one error line to the transport log file, so the zip has a known line to look
        // for.
        Logger.LOG_WRITE_FILE_LOG_ENABLE = true;
        Logger.ef(LogEntry.logGetTransportId(), "Test", "a line to report");
        Logger.LOG_WRITE_FILE_LOG_ENABLE = false;

        Events events = new Events();
        QHVCUpload.uploadLog(config, events);

        assertNotNull(events.await().result);
        assertTrue(unzip(stored("sdk-log-report"), "trans.log").contains("a line to report"));
    }

    @Test
    public void uncaughtExceptionIsWrittenAndReported() throws Exception {
        // Init with upload_java_crash 1 changes the default uncaught handler, so the old one is
        // saved and restored in finally to keep later tests unaffected.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Storage is set mounted here; the next test sets it unmounted and restores it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start("{\"domain\":\"" + server.domain() + "\"}", "{\"upload_java_crash\":1}");
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("broken on purpose");
            });
            crashing.start();
            crashing.join();
            // the zip is deleted once it is uploaded
            File crashDir = new File(app.getFilesDir(), "Crash/log");
            // Waits up to about 5 s until the report is on the server and the crash folder is
            // empty.
            for (int i = 0; i < 100 && (stored("android-crash-report") == null || crashDir.list().length > 0); i++) {
                Thread.sleep(50);
            }
            assertEquals(0, crashDir.list().length);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        // The report's .txt entry holds the exception text and the package name line.
        String report = unzip(stored("android-crash-report"), ".txt");
        assertTrue(report.contains("IllegalStateException: broken on purpose"));
        assertTrue(report.contains("PackageName: " + app.getPackageName()));
    }

    @Test
    public void crashWithoutExternalStorageIsStillWrittenReportedAndPassedOn() throws Exception {
        // the crash log goes to internal storage, so an unmounted card must not stop it
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] passedOn = new Throwable[1];
        // Takes the place of the app's own handler; the crash must still be passed on to it after
        // being written.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        start("{\"domain\":\"" + server.domain() + "\"}", "{\"upload_java_crash\":1}");
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("broken without a card");
            });
            crashing.start();
            crashing.join();
            for (int i = 0; i < 100 && stored("android-crash-report") == null; i++) {
                Thread.sleep(50);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            // Puts storage back to mounted, so the unmounted state does not carry into other
            // tests.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }

        assertTrue(passedOn[0] instanceof IllegalStateException);
        assertNotNull(stored("android-crash-report"));
        assertTrue(unzip(stored("android-crash-report"), ".txt").contains("IllegalStateException: broken without a card"));
    }

    @Test
    public void aBlockUploadRecordGoesThroughAParcel() throws Exception {
        // Two block heads, the second only a last-block marker with no URL or range; the Parcel
        // round trip must keep both.
        ObjectRequestResult result = ObjectRequestResult.fromJson("{\"tid\":\"t1\",\"scid\":1,\"bucket\":\"videos\","
                + "\"fname\":\"clip.mp4\",\"fsize\":5000,\"parallel\":2,\"ctime\":\"1700000000\",\"block_num\":2,"
                + "\"commit_url\":\"http://u/commit\",\"block_heads\":["
                + "{\"is_last_block\":false,\"next_block_url\":\"http://u/b0\",\"bid\":0,\"begin\":0,\"end\":2499},"
                + "{\"is_last_block\":true}]}");
        Parcel parcel = Parcel.obtain();
        try {
            result.writeToParcel(parcel, 0);
            // Rewinds to the start, since reading begins where writing stopped.
            parcel.setDataPosition(0);
            ObjectRequestResult back = ObjectRequestResult.CREATOR.createFromParcel(parcel);

            assertEquals(2, back.block_heads.size());
            assertEquals("http://u/b0", back.block_heads.get(0).next_block_url);
            assertEquals(2499, back.block_heads.get(0).end);
            assertTrue(back.block_heads.get(1).is_last_block);
        } finally {
            // Returns the parcel to its pool even if an assertion fails.
            parcel.recycle();
        }
    }

}
