/*
 * Drives the live kit through its hardware preview path under Robolectric and checks the beauty,
 * sticker and face-detection features while their licences are refused. setUp clears shared
 * singletons, initialises the SDK and registers a back and a front camera. hardwareKit then builds
 * and previews a kit, which tearDown releases. Work the kit posts to the preview's GL thread only
 * shows on the renderer after glIdle, so every check on the renderer follows that wait. Private
 * state of the renderer and kit is read back through field.
 */
package com.qihoo.livecloud.livekit.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.qihoo.faceapi.QhFaceApi;
import com.qihoo.faceapi.util.QhFaceInfo;
import com.qihoo.faceapi.vxproto.VxProtoEcho;
import com.qihoo.livecloud.faceu.QHVCDrawEff2;
import com.qihoo.livecloud.faceu.QHVCEffectManager;
import com.qihoo.livecloud.hc.HCCameraSurfaceRenderer;
import com.qihoo.makeup.gpu.QhMakeUpApi;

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

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.FaceAuthServer;

/**
 * Beauty, face stickers and face detection through the kit on the hardware path, behind the face
 * and makeup licences, which the stand-ins always refuse.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HdCamera.class)
public class BeautyFaceTest {
    private Application app;
    private QHVCLiveKitAdvanced kit;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Resetting the singletons and clearing HdCamera.last keep an earlier test's state out of
        // this one; HdCamera.last is later used to push preview frames, so it must point at the
        // camera this test opens.
        Singletons.reset();
        HdCamera.last = null;
        HdCamera.hd = true;
        QHVCSdk.getInstance().init(new QHVCSdkConfig.Builder(app).setAppId("demo_app").setAppVersion("1.0.0")
                .setUserId("user_1").setDebugUtils(new DebugUtils())
                .setOptions(Collections.<String, Object>singletonMap(QHVCSdkConfig.QHVC_KEY_ENABLE_CLOUD_CONTROL, 0))
                .build());
        // Camera 0 faces back with orientation 90 and camera 1 faces front with 270; hardwareKit
        // selects the back one.
        QHVCLiveKitAdvancedTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        QHVCLiveKitAdvancedTest.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    @After
    public void tearDown() {
        // kit stays null in tests that never call hardwareKit, such as the licence test.
        if (kit != null) {
            kit.release();
        }
    }

    /** A kit publishing from the back camera with hardware encoding, previewing. */
    QHVCLiveKitAdvanced hardwareKit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The kit is kept in the field so tearDown can release it and glIdle can reach its GL
        // surface view.
        kit = QHVCLiveKitAdvanced.getInstance(app);
        kit.setRtmpPushAddr(QHVCLiveKitAdvancedTest.PUSH);
        kit.setChannelId("live_demo");
        kit.setEncodeMethod(1);
        kit.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        kit.setOrientation(1, activity);
        kit.setMediaSettings(new QHVCMediaSettings.Builder().build());
        kit.setPublishSettings(new QHVCPublishSettings.Builder().build());
        kit.setDisplayPreview(new QHVCSurfaceView(activity));
        kit.prepare();
        kit.startPreview();
        return kit;
    }

    /** Waits until the events queued on the preview's GL thread so far have run. */
    void glIdle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The GL thread runs queued events in order, so once countDown runs every earlier event
        // has run too; the 5 second limit fails the test instead of hanging it.
        kit.mGlSurfaceView.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    static Object field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on type itself, not inherited ones, so
        // callers pass the declaring class, e.g. QHVCLiveKit for a field read from a
        // QHVCLiveKitAdvanced.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** An item folder of the sticker with the given number of PNG frames. */
    static void item(File sticker, String name, int frames) throws Exception {
        File dir = new File(sticker, name);
        assertTrue(dir.mkdirs());
        for (int i = 0; i < frames; i++) {
            // Frames are named item_index.png, e.g. ears_0.png to ears_2.png for three frames;
            // zero frames leaves an empty folder.
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + "_" + i + ".png"))) {
                // A 4x4 ARGB bitmap compressed at quality 100 is enough to make a real PNG file.
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** The makeup and face authorisations run from the kit and come back refused. */
    @Test
    public void beautyAndFaceLicencesAreRefused() throws Exception {
        FaceAuthServer server = new FaceAuthServer();
        // Authorisation requests go to a local FaceAuthServer so the test can read their
        // parameters.
        VxProtoEcho.setAuthorizeUrl(server.url());
        final BlockingQueue<Integer> beauty = new LinkedBlockingQueue<>();
        final BlockingQueue<Integer> face = new LinkedBlockingQueue<>();
        try {
            // Results arrive through callbacks, so they are queued and polled with a 5 second
            // limit; a timeout makes poll return null, and unboxing that fails the test.
            QHVCLiveKit.initBeautyLibs(app, "ak_1", "1765700000", "r42", "token_1", beauty::add);
            QHVCLiveKit.initFaceULibs(app, "ak_1", "1765700000", "r42", "user_1", face::add);

            assertEquals(QHVCBeautyInitCallBack.AUTHENT_ERROR, (int) beauty.poll(5, TimeUnit.SECONDS));
            assertEquals(QHVCFaceUInitCallBack.NO_USER_INFORMATION_FOUND, (int) face.poll(5, TimeUnit.SECONDS));
            // The first recorded request must carry the access key given above and the app's
            // package name.
            assertEquals("ak_1", server.requests.get(0).params.get("ak"));
            assertEquals(app.getPackageName(), server.requests.get(0).params.get("pkg"));
            assertFalse(QhMakeUpApi.isAuthorizeSuccess());
            assertFalse(QhFaceApi.isAuthorizeSuccess());
            assertFalse(HCCameraSurfaceRenderer.initBeautyLibary_OK);
            assertFalse(HCCameraSurfaceRenderer.initFaceULibaru_OK);
        } finally {
            server.stop();
            // These renderer flags are static, so they are set back to true for later tests in the
            // same process.
            HCCameraSurfaceRenderer.initBeautyLibary_OK = true;
            HCCameraSurfaceRenderer.initFaceULibaru_OK = true;
        }
    }

    /** The beauty levels reach the preview renderer on its GL thread; out of range is off; closed, none. */
    @Test
    public void beautyLevelsReachTheRenderer() throws Exception {
        HCCameraSurfaceRenderer renderer = hardwareKit().mHCCameraSurfaceRenderer;
        kit.setBeautyRatio(0.5f);
        // The ratio is applied on the GL thread, so the renderer is read only after it goes idle.
        glIdle();
        assertEquals(0.5f, renderer.getMeiyanIndex(), 0f);
        // 1.5 is out of range, and the renderer's index drops to 0 rather than to a maximum.
        kit.setBeautyRatio(1.5f);
        glIdle();
        assertEquals(0f, renderer.getMeiyanIndex(), 0f);

        // closeBeauty clears the face-point flag at once, with no GL wait; while closed, the 0.7
        // ratio below leaves the index at 0.
        kit.closeBeauty();
        assertFalse(kit.getQHVCDrawEff2().getUseFacePoint());
        kit.setBeautyRatio(0.7f);
        glIdle();
        assertEquals(0f, renderer.getMeiyanIndex(), 0f);
        kit.openBeauty();
        assertTrue(kit.getQHVCDrawEff2().getUseFacePoint());
    }

    /** showFaceU reads the sticker folder into the renderer and shows it; a folder lacking frames is dropped. */
    @Test
    public void stickerIsReadShownAndStopped() throws Exception {
        File sticker = new File(app.getFilesDir(), "stickers/cat");
        // ears has 3 frames and nose 2, so the effect manager must count 5 PNGs; notes.txt in the
        // ears folder is not a frame and must not be counted.
        item(sticker, "ears", 3);
        item(sticker, "nose", 2);
        Files.write(new File(sticker, "ears/notes.txt").toPath(), "not a frame".getBytes());
        // Both items use anchor 2; ears sets offsetY to -1, which is read back below, and nose
        // leaves it out.
        Files.write(new File(sticker, QHVCEffectManager.CONFIG_NAME).toPath(), ("{\"face\": [0, 1], \"items\": ["
                + "{\"name\": \"ears\", \"anchor\": 2, \"width\": 1.5, \"offsetY\": -1},"
                + "{\"name\": \"nose\", \"anchor\": 2, \"width\": 0.4}]}").getBytes());
        // effectManager is private to the renderer, so it is read by reflection.
        QHVCEffectManager effects = (QHVCEffectManager) field(hardwareKit().mHCCameraSurfaceRenderer,
                HCCameraSurfaceRenderer.class, "effectManager");

        // The sticker is read on the GL thread, so assertions wait for glIdle.
        kit.showFaceU(sticker.getPath(), 2, null);
        glIdle();
        assertTrue(kit.getQHVCDrawEff2().getUseEff());
        assertEquals(5, effects.GetPngTotalNum());
        assertEquals("ears", effects.getItems().get(0).name);
        assertEquals(3, effects.getItems().get(0).frames.size());
        assertEquals(-1f, effects.getItems().get(0).offsetY, 0f);
        // stopFaceU clears the effect flag at once, without a GL wait.
        kit.stopFaceU();
        assertFalse(kit.getQHVCDrawEff2().getUseEff());

        File bare = new File(app.getFilesDir(), "stickers/bare");
        // bare has an ears folder with no frames in it.
        item(bare, "ears", 0);
        Files.write(new File(bare, QHVCEffectManager.CONFIG_NAME).toPath(),
                "{\"face\": [0, 1], \"items\": [{\"name\": \"ears\", \"anchor\": 2, \"width\": 1}]}".getBytes());
        kit.showFaceU(bare.getPath(), 1, null);
        glIdle();
        // The resource path is still recorded even though the frameless item is dropped, leaving
        // no items.
        assertEquals(bare.getPath(), effects.getResourcePath());
        assertEquals(0, effects.getItems().size());
    }

    /**
     * A preview frame goes to face detection scaled by LibYuv; the tracker is refused (no points),
     * and behind the check the face library finds the face in the kit's frame, upright.
     */
    @Test
    public void faceDetectionStopsAtTheLicence() throws Exception {
        // the renderer hands the kit the camera's texture once its GL surface exists (no GL here)
        hardwareKit().mRendererCallback.onSurfaceCreated(new SurfaceTexture(1));
        QHVCDrawEff2 eff = kit.getQHVCDrawEff2();
        // Points and one face are seeded so the test can see the kit clear them when the tracker
        // returns none.
        eff.points = new float[10];
        eff.stack_faces.push(new PointF[]{new PointF()});
        kit.openBeauty();
        // a dark 1280x720 frame with a bright face at x 480..800, y 160..480
        byte[] frame = new byte[1280 * 720 * 3 / 2];
        Arrays.fill(frame, (byte) 40);
        for (int y = 160; y < 480; y++) {
            // Only luma rows are brightened; row y starts at byte y*1280.
            Arrays.fill(frame, y * 1280 + 480, y * 1280 + 800, (byte) 200);
        }
        // The shadow passes the frame to the preview callback set on the camera opened last.
        shadowOf(HdCamera.last).invokePreviewCallback(frame);
        // The clearing happens asynchronously, so the test waits until points becomes null.
        QHVCLiveKitAdvancedTest.waitFor(() -> eff.points == null);

        assertNull(eff.points);
        assertTrue(eff.stack_faces.isEmpty());
        // This private buffer holds the scaled, rotated frame the kit handed to detection.
        byte[] small = (byte[]) field(kit, QHVCLiveKit.class, "data_rotate_scale");
        // as the tracker asks for the back camera in portrait: the frame turns 90 degrees upright
        QhFaceInfo[] faces = QhFaceApi.faceDetectYUV(small, 160, 90, 90);
        assertEquals(new Rect(30, 60, 70, 100), faces[0].faceRect);
    }
}
