/*
 * Drives the live-publishing kit the way an app would, against the shadowed camera, a microphone
 * that returns silence, and the publisher recorded in ShadowPublish. setUp clears the shared
 * singletons and the static camera state, then registers a front and a back camera, so each test
 * starts from the same devices. The helper kit(...) configures the singleton and records every
 * state callback in states. Tests then call prepare, startPreview and startPublish in that order,
 * push preview frames by hand with frames(n), and poll the recorded ShadowPublish session counters
 * with waitFor. A few tests bypass the kit and exercise the hardware encoder, renderer or
 * CameraInput directly.
 */
package com.qihoo.livecloud.livekit.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;

import com.qihoo.livecloud.LiveCloudRecorder;
import com.qihoo.livecloud.hc.HCCameraSurfaceRenderer;
import com.qihoo.livecloud.hc.HCTextureMovieEncoder;
import com.qihoo.livecloud.recorder.input.InputCallBack;
import com.qihoo.livecloud.recorder.input.camera.CameraInput;
import com.qihoo.livecloud.recorder.setting.MediaSettings;
import com.qihoo.livecloud.sdk.DebugUtils;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.testing.HdCamera;
import com.qihoo.livecloud.testing.Singletons;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.publisher.ShadowPublish;

/**
 * Live publishing through the kit as an app drives it, on the software path: Robolectric's camera
 * gives the preview frames (the test hands them in), the publisher stand-in takes them. The GL
 * preview renderer is installed but never draws here (no GL under Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HdCamera.class)
public class QHVCLiveKitAdvancedTest {
    /**
     * Push address passed to setRtmpPushAddr; the tests only compare it with what the publisher
     * session received.
     */
    static final String PUSH = "rtmp://push.live.example/live/stream_1";
    private Application app;
    private Activity activity;
    private QHVCLiveKitAdvanced kit;
    /**
     * Callbacks arrive on the kit's worker threads while the test thread reads the list, hence a
     * copy-on-write list; each entry is {sessionID, state, value}.
     */
    final List<int[]> states = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the singletons first means the SDK init and getInstance below build fresh
        // objects rather than reusing those from an earlier test.
        Singletons.reset();
        // HdCamera keeps static fields that outlive a test: last is the most recently opened
        // camera, and hd is switched off by the preview-size failure test, so both are reset here.
        HdCamera.last = null;
        HdCamera.hd = true;
        // a microphone that gives silence at the pace of 44.1 kHz mono 16-bit
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // 44100 samples a second at 2 bytes each is 88200 bytes a second, so a
                    // 4410-byte read sleeps 50 ms, pacing capture like real hardware.
                    Thread.sleep(sizeInBytes * 1000L / 88200);
                } catch (InterruptedException e) {
                    // Returning 0 on interrupt lets the recording thread finish once the kit stops
                    // it.
                    return 0;
                }
                return sizeInBytes;
            }
        });
        QHVCSdk.getInstance().init(new QHVCSdkConfig.Builder(app).setAppId("demo_app").setAppVersion("1.0.0")
                .setUserId("user_1").setDebugUtils(new DebugUtils())
                .setOptions(Collections.<String, Object>singletonMap(QHVCSdkConfig.QHVC_KEY_ENABLE_CLOUD_CONTROL, 0))
                .build());
        // Ids and orientations are asserted later: the front camera (id 1, 270) is opened first,
        // and switching faces opens id 0 with rotate 90.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Tests that release the kit themselves set kit to null so it is not released twice.
        if (kit != null) {
            kit.release();
        }
    }

    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Polls at most 100 times, 50 ms apart, so about 5 seconds, and returns quietly on timeout;
     * the assertion that follows each call is what fails.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Configures the shared singleton and assigns the kit field, so tearDown releases it. A null
     * push leaves the address unset, which the record-only and no-address tests rely on. The kit
     * must be configured like this before prepare.
     */
    QHVCLiveKitAdvanced kit(String push, String channel, QHVCPublishSettings publish) {
        kit = QHVCLiveKitAdvanced.getInstance(app);
        if (push != null) {
            kit.setRtmpPushAddr(push);
        }
        kit.setChannelId(channel);
        // The other settings are fixed so that only push, channel and publish settings vary
        // between tests.
        kit.setEncodeMethod(2);
        kit.setOrientation(1, activity);
        kit.setMediaSettings(new QHVCMediaSettings.Builder().build());
        kit.setPublishSettings(publish);
        kit.setDisplayPreview(new QHVCSurfaceView(activity));
        kit.setStateCallback(new QHVCRecorderCallBack() {
            @Override
            public void onState(int sessionID, int state, int value, String msg) {
                states.add(new int[]{sessionID, state, value});
            }

            @Override
            public void onEncodedMessage(int sessionID, int streamType, ByteBuffer data, int nDataLen, long pts) {
            }
        });
        return kit;
    }

    boolean hasState(int state) {
        for (int[] s : states) {
            // Index 1 is the state code; the session id and value are ignored.
            if (s[1] == state) {
                return true;
            }
        }
        return false;
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            // 1280 * 720 * 3 / 2 = 1382400 bytes, the size of one 1280x720 NV21 frame. Nothing
            // happens if HdCamera.last is null, which shadowOf would reject, so a camera must have
            // been opened.
            shadowOf(HdCamera.last).invokePreviewCallback(new byte[1280 * 720 * 3 / 2]);
        }
    }

    long counted(ShadowPublish.Session s, String what) {
        // Any key other than "video" or "audio" returns bytes received.
        switch (what) {
            case "video":
                return s.counts.getVideo_Iframes_recv() + s.counts.getVideo_Pframes_recv();
            case "audio":
                return s.counts.getAudio_frames_recv();
            default:
                return s.counts.getBytes_recv();
        }
    }

    /** The kit starts on the front camera, previews, publishes the camera's frames, pauses, resumes and stops. */
    @Test
    public void preparesPreviewsPublishesAndStops() throws Exception {
        // Retry and buffer values are chosen to be distinct so the assertions below show they
        // reach the publisher unchanged.
        kit(PUSH, "live_demo", new QHVCPublishSettings.Builder().setRetryMaxTime(60).setSocketBufferSize(65536).build());
        final int session = kit.prepare();

        assertTrue(session > 0);
        // Id 1 is the front camera registered in setUp, and its orientation of 270 becomes the
        // rotate value checked below.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        final ShadowPublish.Session s = ShadowPublish.sessions.get(session);
        assertEquals(PUSH, s.settings.getRtmpPushAddr());
        assertEquals(60, s.settings.getRetry_maxTime());
        assertEquals(65536, s.settings.getSocketBufferSize());
        assertEquals(1280, s.media.getSourceWidth());
        assertEquals(270, s.media.getRotate());
        // With a rotation of 270 the encoded picture is portrait even though the source is 1280
        // wide.
        assertTrue(s.media.getCodecHeight() > s.media.getCodecWidth());
        kit.startPreview();
        // before the stream connects the camera's frames go back to it, unsent
        frames(2);
        assertFalse(kit.isPublishState());
        assertEquals(0, counted(s, "video"));

        kit.startPublish();
        waitFor(() -> hasState(ShadowPublish.EVENT_STREAM_CONNECT));
        assertTrue(hasState(ShadowPublish.EVENT_CONNECTED));
        assertTrue(kit.isPublishState());
        frames(3);
        // The transport info is polled until the per-second frame rate is no longer "0", so the
        // first one-second sample has been taken before it is parsed.
        waitFor(() -> counted(s, "video") == 3 && !"0".equals(kit.getTansportInfo().get(QHVCConstants.RecordMessage.FPSSPEED)));
        assertEquals(1, s.counts.getVideo_Iframes_sent());
        assertEquals(2, s.counts.getVideo_Pframes_sent());
        // one second's counts: frames sent and KB sent (a 1280x720 frame is 1350 KB)
        assertTrue(Integer.parseInt(kit.getTansportInfo().get(QHVCConstants.RecordMessage.FPSSPEED)) >= 1);
        // 1382400 bytes / 1024 = 1350 KB, so at least one frame sent within the second gives at
        // least 1350.
        assertTrue(Integer.parseInt(kit.getTansportInfo().get(QHVCConstants.RecordMessage.SPEED)) >= 1350);
        waitFor(() -> counted(s, "audio") > 0);
        assertTrue(counted(s, "audio") > 0);

        kit.pausePublish();
        waitFor(() -> s.paused);
        assertFalse(kit.isPublishState());
        kit.resumePublish();
        waitFor(() -> !s.paused);
        assertTrue(kit.isPublishState());

        kit.stop();
        // The session shows up in freed only when the publisher has torn it down, which happens
        // asynchronously after stop.
        waitFor(() -> ShadowPublish.freed.containsKey(session));
        assertTrue(hasState(ShadowPublish.EVENT_STREAM_FINISH));
        assertFalse(kit.isPublishState());
        // The camera reference is taken before release because HdCamera.last is what is checked
        // afterwards.
        Camera camera = HdCamera.last;
        kit.release();
        kit = null;
        assertTrue(shadowOf(camera).isReleased());
    }

    /** Mute, microphone off, camera off and on, and the switch to the back camera. */
    @Test
    public void muteAudioVideoAndCameraFacing() throws Exception {
        kit(PUSH, "live_demo", new QHVCPublishSettings.Builder().build());
        final ShadowPublish.Session s = ShadowPublish.sessions.get(kit.prepare());
        kit.startPreview();
        kit.startPublish();
        // Method references are Callable<Boolean>, so they can be polled directly.
        waitFor(kit::isPublishState);

        kit.setMute(true);
        assertTrue(kit.isMute());
        kit.setMute(false);
        assertFalse(kit.isMute());

        Camera front = HdCamera.last;
        kit.setEnableVideo(false);
        // Turning video off closes the camera completely rather than pausing it; turning it on
        // opens a new Camera object.
        assertTrue(shadowOf(front).isReleased());
        assertFalse(kit.isVideoEnable());
        kit.setEnableVideo(true);
        assertNotSame(front, HdCamera.last);
        assertFalse(shadowOf(HdCamera.last).isReleased());

        kit.switchCameraFacing();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The back camera's orientation (90) replaces the front's 270 in the session media
        // settings while the stream is live.
        assertEquals(90, s.media.getRotate());
        frames(1);
        waitFor(() -> counted(s, "video") == 1);
        assertEquals(1, counted(s, "video"));

        // the microphone off while live stops the audio at once, and on brings it back
        waitFor(() -> counted(s, "audio") > 0);
        kit.setEnableAudio(false);
        // The 100 ms lets audio already in flight reach the publisher; the count must then stay
        // flat across the following 300 ms.
        Thread.sleep(100);
        long audio = counted(s, "audio");
        Thread.sleep(300);
        assertEquals(audio, counted(s, "audio"));
        assertFalse(kit.isAudioEnable());
        // and a pause and resume bring it back no more
        kit.pausePublish();
        kit.resumePublish();
        waitFor(kit::isPublishState);
        Thread.sleep(300);
        // Resuming publish must not turn the microphone back on; only setEnableAudio(true) does.
        assertEquals(audio, counted(s, "audio"));
        kit.setEnableAudio(true);
        waitFor(() -> counted(s, "audio") > audio);
        assertTrue(counted(s, "audio") > audio);
    }

    /** Software path: the watermark reaches the publisher as NV21 with its alpha, and goes again. */
    @Test
    public void addsAndRemovesWaterMarks() {
        kit(PUSH, "live_demo", new QHVCPublishSettings.Builder().build());
        ShadowPublish.Session s = ShadowPublish.sessions.get(kit.prepare());
        Bitmap mark = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // Alpha 128 on every pixel is checked below in the first byte of the alpha plane the
        // publisher received.
        mark.eraseColor(Color.argb(128, 255, 255, 255));

        kit.addWaterMark(mark, 10, 30, 0);

        assertEquals(1, s.waterMarks.size());
        ShadowPublish.WaterMark w = s.waterMarks.get(0);
        assertEquals(10, w.left);
        assertEquals(30, w.top);
        assertEquals(40, w.width);
        assertEquals(20, w.height);
        assertEquals(128, w.alpha[0] & 0xff);
        // Once converted, the kit recycles the caller's bitmap, so a caller must not reuse it
        // after addWaterMark.
        assertTrue(mark.isRecycled());
        // odd sizes can't be turned into NV21 and are refused
        kit.addWaterMark(Bitmap.createBitmap(41, 20, Bitmap.Config.ARGB_8888), 0, 0, 0);
        assertEquals(1, s.waterMarks.size());

        kit.removeAllWaterMark();
        assertEquals(0, s.waterMarks.size());
    }

    /** Hardware path: the encoder takes a new watermark after all were removed. */
    @Test
    public void hardwareEncoderTakesWaterMarkAfterRemove() {
        HCTextureMovieEncoder encoder = new HCTextureMovieEncoder(app);
        Bitmap mark = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // The same bitmap is added twice. clear() removes watermarks without recycling it, so the
        // second add succeeds.
        assertTrue(encoder.addWaterMark(mark, 10, 30));

        encoder.clear();

        assertTrue(encoder.addWaterMark(mark, 10, 30));
    }

    /** Hardware path: an output image asked for after the preview's GL surface was paused and made again reaches the callback. */
    @Test
    public void outputImageAfterPreviewPauseReachesCallback() throws Exception {
        final List<int[]> images = new CopyOnWriteArrayList<>();
        LiveCloudRecorder recorder = LiveCloudRecorder.staticCreate(false);
        // Each captured image is recorded as {type, width, height}.
        recorder.setRecorderOutputImageCallBack((data, type, width, height) -> images.add(new int[]{type, width, height}));
        HCTextureMovieEncoder encoder = new HCTextureMovieEncoder(app);
        encoder.setPublish(recorder);
        HCCameraSurfaceRenderer renderer = new HCCameraSurfaceRenderer(encoder, new HCCameraSurfaceRenderer.RendererCallback() {
            public void onSurfaceCreated(SurfaceTexture surfaceTexture) {
            }

            public void onSurfaceChanged(SurfaceTexture surfaceTexture) {
            }
        }, app, 1);
        // GL calls accept null here because no rendering context exists under Robolectric; only
        // the renderer's own state is exercised.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 360, 640);
        renderer.notifyPausing();   // the activity pauses, then resumes with a new GL surface
        renderer.onSurfaceCreated(null, null);
        // The surface size set after the pause, 360x640, is the size the captured image must have,
        // not the camera's 640x360 preview.
        renderer.onSurfaceChanged(null, 360, 640);
        renderer.setCameraPreviewSize(640, 360, 8, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // captures are at least 800 ms apart
        renderer.setNeedCapture();
        renderer.onDrawFrame(null);
        waitFor(() -> !images.isEmpty());
        // Exactly one image: a single setNeedCapture followed by a single onDrawFrame yields a
        // single callback.
        assertEquals(1, images.size());
        assertEquals(360, images.get(0)[1]);
        assertEquals(640, images.get(0)[2]);
    }

    /** Record to file only: no push address is needed, the frames land in the file, which is then optimised. */
    @Test
    public void recordsToFileOnly() throws Exception {
        File dir = new File(app.getCacheDir(), "rec");
        File mp4 = new File(dir, "live.mp4");
        // A null push address together with only-to-file mode must still reach a connected-free
        // publish state.
        kit(null, "live_demo", new QHVCPublishSettings.Builder().setOnlyToFile(1).setMp4FileName(mp4.getPath()).build());
        final int session = kit.prepare();
        kit.startPreview();
        kit.startPublish();
        waitFor(kit::isPublishState);
        assertFalse(hasState(ShadowPublish.EVENT_CONNECTED));
        frames(2);
        waitFor(() -> counted(ShadowPublish.sessions.get(session), "video") == 2);
        kit.stop();
        waitFor(() -> ShadowPublish.freed.containsKey(session));

        assertEquals("", ShadowPublish.freed.get(session).settings.getRtmpPushAddr());
        // Two frames of 1382400 bytes, each with 13 bytes beyond the frame, give at least 2 *
        // 1382413 = 2764826 bytes.
        assertTrue(mp4.length() >= 2 * (1 + 8 + 4 + 1280 * 720 * 3 / 2));
        File optimized = new File(dir, "live_fast.mp4");
        assertTrue(LiveCloudRecorder.mp4Optimize(mp4.getPath(), optimized.getPath()));
        // Optimising returns a file of the same length. A missing source makes it return false.
        assertEquals(mp4.length(), optimized.length());
        assertFalse(LiveCloudRecorder.mp4Optimize(new File(dir, "none.mp4").getPath(), optimized.getPath()));
    }

    @Test(expected = IllegalArgumentException.class)
    public void prepareWithoutChannelIdIsRefused() {
        // A null channel id is rejected by prepare with IllegalArgumentException, before any
        // camera or session work.
        kit(PUSH, null, new QHVCPublishSettings.Builder().build()).prepare();
    }

    /** Without a push address the publisher refuses to connect: event 6, nothing published. */
    @Test
    public void publishWithoutPushAddressFailsToConnect() throws Exception {
        kit(null, "live_demo", new QHVCPublishSettings.Builder().build());
        kit.prepare();
        kit.startPreview();
        kit.startPublish();

        assertTrue(hasState(6));
        // Every recorded state must carry the invalid-parameter value, so no other event slipped
        // in before the refusal.
        for (int[] state : states) {
            assertEquals(ShadowPublish.TERROR_INVALID_PARAM, state[2]);
        }
        // Waits so that a late stream-connect event, had one been queued, would already be
        // recorded.
        Thread.sleep(100);
        assertFalse(hasState(ShadowPublish.EVENT_STREAM_CONNECT));
        assertFalse(kit.isPublishState());
    }

    /** A camera without the preview size is let go (999002); no camera at all gives 999001. */
    @Test
    public void cameraFailuresReachTheStateCallback() {
        // With hd off, the shadowed camera lacks the required preview size, so prepare reports the
        // failure and releases the camera it opened.
        HdCamera.hd = false;
        kit(PUSH, "live_demo", new QHVCPublishSettings.Builder().build()).prepare();
        assertTrue(hasState(QHVCRecorderCallBack.INFO_CODE.INFO_CAMERA_GET_PRE_SIZE_FAILED));
        assertTrue(shadowOf(HdCamera.last).isReleased());
        kit.release();

        // With no camera info registered, opening fails before any Camera exists, so HdCamera.last
        // stays null.
        ShadowCamera.clearCameraInfo();
        HdCamera.last = null;
        kit(PUSH, "live_demo", new QHVCPublishSettings.Builder().build()).prepare();
        assertTrue(hasState(QHVCRecorderCallBack.INFO_CODE.INFO_CAMERA_OPEN_FAILED));
        assertNull(HdCamera.last);
    }

    /** A camera that fails to open does not block later camera changes: the next switch opens one. */
    @Test
    public void cameraOpensAgainAfterAFailedOpen() {
        ShadowCamera.clearCameraInfo();
        kit(PUSH, "live_demo", new QHVCPublishSettings.Builder().build()).prepare();
        assertTrue(hasState(QHVCRecorderCallBack.INFO_CODE.INFO_CAMERA_OPEN_FAILED));
        assertNull(HdCamera.last);

        // Cameras registered after the failed open must be usable; switchCameraFacing opens the
        // back one, id 0.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        kit.switchCameraFacing();

        assertNotNull(HdCamera.last);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(shadowOf(HdCamera.last).isReleased());
    }

    /** Frames still queued for encoding when the transport pauses give their buffers back to the camera. */
    @Test
    public void pausedFramesGiveTheirBuffersBackToTheCamera() throws Exception {
        // CameraInput is driven directly with a camera the test opens, bypassing the kit.
        Camera camera = Camera.open(0);
        MediaSettings settings = new MediaSettings();
        settings.setCamera(camera);
        final CountDownLatch first = new CountDownLatch(1);
        final CountDownLatch go = new CountDownLatch(1);
        CameraInput input = new CameraInput();
        input.setInputCallBack(new InputCallBack() {
            @Override
            public void onInput(byte[] buffer, int length, int ts) {
                // The first frame signals, then blocks its worker until go is released, so the
                // other two frames are still queued when the transport pauses.
                first.countDown();
                try {
                    go.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void onError(int errorCode, int obj2) {
            }
        });
        input.init(app, settings);
        input.start();
        // Counts the buffers CameraInput handed to the camera at start. The list only grows, so
        // three returned frames make it given + 3.
        final int given = shadowOf(camera).getAddedCallbackBuffers().size();
        for (int i = 0; i < 3; i++) {
            shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        }
        first.await(5, TimeUnit.SECONDS);

        // Pausing while frames are queued must hand each queued buffer back to the camera rather
        // than drop it.
        input.pauseTansport();
        go.countDown();

        waitFor(() -> shadowOf(camera).getAddedCallbackBuffers().size() == given + 3);
        assertEquals(given + 3, shadowOf(camera).getAddedCallbackBuffers().size());
        input.stop();
    }

    /** Headphones connected for media only (A2DP, no hands-free): the microphone is recorded and published. */
    @Test
    public void publishesTheMicrophoneWithMediaOnlyBluetoothHeadphones() throws Exception {
        // Only the A2DP profile is connected; SCO is reported available off-call, and the kit must
        // still record from the microphone rather than wait for a hands-free link.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsBluetoothScoAvailableOffCall(true);
        kit(PUSH, "live_demo", new QHVCPublishSettings.Builder().build());
        final ShadowPublish.Session s = ShadowPublish.sessions.get(kit.prepare());
        kit.startPreview();
        kit.startPublish();

        waitFor(() -> counted(s, "audio") > 0);
        assertTrue(counted(s, "audio") > 0);
    }

}
