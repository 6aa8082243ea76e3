/*
 * Drives the interactive kit and the automatic-conversation wrapper end to end under Robolectric,
 * against a room server stub and stubbed vendor engines, and checks the results through the stubs'
 * public fields. setUp gives each test a freshly initialised SDK and a room that offers two
 * vendors, and tearDown destroys the kit and stops the server. Every callback appends a short
 * string to a shared events list. Asynchronous outcomes are awaited by polling that list, the
 * room's members and actions, or stub fields through waitFor, which also advances the main looper.
 * The join helper brings the kit to a listed anchor before most control checks.
 */
package com.qihoo.livecloud.interact.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.cyvabex.cloud.lemon.MtcApi;
import com.cyvabex.cloud.lemon.MtcCall;
import com.cyvabex.cloud.zmf.ZmfVideo;
import com.qihoo.livecloud.authentication.QHVCAppAuth;
import com.qihoo.livecloud.interact.automationInteractsdk.IQHVCInteractiveAutomation;
import com.qihoo.livecloud.interact.automationInteractsdk.QHVCInteractProxy;
import com.qihoo.livecloud.interact.automationInteractsdk.QHVCInteractiveAutomation;
import com.qihoo.livecloud.interact.net.ServerApi;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.testing.Singletons;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.zego.zegoavkit2.ZegoAVKitCommon;

import io.agora.rtc.RtcEngine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stubs.server.RoomServer;
import stubs.zego.ShadowZegoAVKitJNI;

/**
 * Robolectric supplies working android classes such as Base64, SurfaceView, Activity and the main
 * looper on the JVM, so the kit runs here without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class QHVCInteractiveKitTest {
    private static final String ROOM = "room1";
    /**
     * ME and OTHER are numeric strings because the engine stub is checked with the integer uids
     * 1001 and 1002, which are parsed from them.
     */
    private static final String ME = "1001";
    private static final String OTHER = "1002";

    /**
     * Both the room and the kit are rebuilt in setUp, so no member list, room option or engine is
     * carried from one test into the next.
     */
    private RoomServer room;
    private QHVCInteractiveKit kit;
    /**
     * A copy-on-write list, so callbacks can add to it while waitFor reads it from the test
     * thread, whichever thread the callbacks run on.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Each callback records a fixed string format, and tests match those strings exactly, so
     * changing a format here breaks the waitForEvent calls that expect it.
     */
    private final QHVCInteractiveEventHandler handler = new QHVCInteractiveEventHandler() {
        @Override
        public void onLoadEngineSuccess(String roomId, String uid) {
            events.add("loaded " + roomId + " " + uid);
        }

        @Override
        public void onJoinChannelSuccess(String roomId, String uid, int elapsed) {
            events.add("joined " + roomId + " " + uid);
        }

        @Override
        public void onError(int errType, int errCode) {
            // Recorded as type then code, for example "error 3603 4", which is the form the error
            // tests wait for.
            events.add("error " + errType + " " + errCode);
        }

        @Override
        public void onUserJoined(String uid, int elapsed) {
            events.add("userJoined " + uid);
        }

        @Override
        public void onUserOffline(String uid, int reason) {
            events.add("userOffline " + uid);
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            // The stats are ignored and every leave records the same "left", so a test that leaves
            // twice must clear the list in between to tell the two apart.
            events.add("left");
        }

        @Override
        public void onChangeClientRoleSuccess(int newClientRole, int oldClientRole) {
            // New role first, so a switch from audience (2) back to anchor (1) is recorded as
            // "role 1 from 2".
            events.add("role " + newClientRole + " from " + oldClientRole);
        }

        @Override
        public void onAudioEffectFinished(int soundId) {
            events.add("effectFinished " + soundId);
        }
    };

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The SDK is initialised only after the reset, and init must return 0 or every test fails
        // here.
        Singletons.reset();
        // The options map sets the cloud-control key to 0, and tests that need cloud-control
        // settings write them into CloudControlManager by reflection instead.
        QHVCSdkConfig config = new QHVCSdkConfig.Builder(app).setAppId("demo_app").setAppVersion("1.0.0").setUserId("user_1")
                .setOptions(Collections.<String, Object>singletonMap(QHVCSdkConfig.QHVC_KEY_ENABLE_CLOUD_CONTROL, 0))
                .build();
        assertEquals(0, QHVCSdk.getInstance().init(config));
        // Only these two vendors are offered by default. Tests that ask for a third vendor either
        // offer it first or expect the refusal error.
        room = new RoomServer().offer("agora", "agora_app_1", "agora_secret").offer("zego", "123456", "zego_sign_key");
        // The heartbeat waits below must fit within a single waitFor, which polls for at most 200
        // × 25 ms = 5 s.
        room.heartbeatSeconds = 4;
        kit = new QHVCInteractiveKit();
        // A non-empty channel id is required here; anEmptyChannelIdThrows shows that an empty one
        // throws.
        kit.setPublicServiceInfo("demo_service", "app_key_1", "user_sign_1", "channel_1", null);
    }

    @After
    public void tearDown() {
        // Several tests already call destroy themselves, so destroy must accept being called a
        // second time on the same kit.
        kit.destroy();
        room.stop();
    }

    /**
     * Takes key/value pairs; server_domain is put first, so a later pair with the same key
     * replaces it. An odd count of arguments throws ArrayIndexOutOfBoundsException on keyValues[i
     * + 1].
     */
    private Map<String, String> options(String... keyValues) {
        Map<String, String> options = new HashMap<>();
        options.put("server_domain", room.url());
        for (int i = 0; i < keyValues.length; i += 2) {
            options.put(keyValues[i], keyValues[i + 1]);
        }
        return options;
    }

    /**
     * Polls until the condition holds, for at most 200 rounds of 25 ms of real sleep plus 25 ms of
     * main-looper time. A condition that is already true returns without sleeping. The final
     * assertion calls the condition once more, and its message lists the events and the room
     * actions to show what did happen.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // the SDK's clock (Robolectric's) follows the wall clock while waiting
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        assertTrue(events + " " + room.actions, condition.call());
    }

    /**
     * List.contains compares whole elements with equals, so the event must match a recorded string
     * exactly, not as a substring.
     */
    private void waitForEvent(String event) throws Exception {
        waitFor(() -> events.contains(event));
    }

    /** Loaded, anchor, joined, listed by the room server. */
    private void join() throws Exception {
        // Loading must succeed before the role is set, and the role must be anchor (1) before
        // joinChannel so that the room server lists the member afterwards.
        assertEquals(0, kit.loadEngine(ROOM, ME, "session_1", options(), handler));
        waitForEvent("loaded " + ROOM + " " + ME);
        assertEquals(0, kit.setClientRole(1));
        assertEquals(0, kit.joinChannel());
        waitForEvent("joined " + ROOM + " " + ME);
        waitFor(() -> room.members(ROOM).contains(ME));
    }

    /**
     * Waits for the callback to add either "ok" or "failed code". Which one arrived is not
     * checked, so a refused server call shows up only in later waits.
     */
    private void serverCall(Callable<Void> call, final List<String> result) throws Exception {
        call.call();
        waitFor(() -> !result.isEmpty());
    }

    /**
     * Both outcomes add to the same list, so serverCall's non-empty check ends on success or
     * failure alike.
     */
    private static ServerApi.ResultCallback<String> into(final List<String> result) {
        return new ServerApi.ResultCallback<String>() {
            @Override
            public void onSuccess(String data) {
                result.add("ok");
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                result.add("failed " + errCode);
            }
        };
    }

    @Test
    public void loadsTheServersEngineJoinsSeesOthersAndLeaves() throws Exception {
        // With no use_vendor option, the kit ends up on the room's first offered vendor, which
        // getVendor confirms.
        join();
        assertEquals("agora", kit.getVendor());
        RtcEngine engine = RtcEngine.current();
        assertEquals("agora_app_1", engine.appId);
        // The uid the engine received is ME parsed as an integer.
        assertEquals(1001, engine.uid);
        assertEquals(ROOM, engine.channel);
        assertEquals("agora", room.member(ROOM, ME).get("vendor"));
        // the room's token reached the engine
        assertTrue(new String(android.util.Base64.decode(engine.token, android.util.Base64.URL_SAFE)).startsWith("agora_app_1:" + ROOM + ":" + ME));

        // a second user joins the room and leaves it again
        List<String> joined = new CopyOnWriteArrayList<>();
        // The second user joins through the server API directly, not through a kit, and the kit is
        // expected to report it through onUserJoined.
        serverCall(() -> {
            ServerApi.roomJoin(ROOM, OTHER, "", "", "", "agora", "", "", into(joined));
            return null;
        }, joined);
        waitForEvent("userJoined " + OTHER);
        List<String> quit = new CopyOnWriteArrayList<>();
        serverCall(() -> {
            ServerApi.roomQuit(ROOM, OTHER, into(quit));
            return null;
        }, quit);
        waitForEvent("userOffline " + OTHER);

        // the anchor's heartbeat keeps it in the room
        waitFor(() -> room.actions.contains("heartbeat " + ROOM + " " + ME));

        assertEquals(0, kit.leaveChannel());
        waitForEvent("left");
        waitFor(() -> !room.members(ROOM).contains(ME));
        // After destroy the engine is gone and joinChannel returns -700, the same code the
        // server-refusal test gets when no engine was ever loaded.
        kit.destroy();
        assertNull(RtcEngine.current());
        assertEquals(-700, kit.joinChannel());
    }

    @Test
    public void controlsReachTheEngine() throws Exception {
        join();
        RtcEngine engine = RtcEngine.current();

        // Each control is checked against the matching field of the current RtcEngine stub right
        // after the call returns, so these calls take effect synchronously.
        assertEquals(0, kit.enableVideo());
        assertTrue(engine.videoEnabled);
        assertEquals(0, kit.disableAudio());
        assertFalse(engine.audioEnabled);
        assertEquals(0, kit.muteLocalAudioStream(true));
        assertTrue(engine.localAudioMuted);
        assertEquals(0, kit.muteLocalVideoStream(true));
        assertTrue(engine.localVideoMuted);
        assertEquals(0, kit.muteAllRemoteAudioStreams(true));
        assertTrue(engine.allRemoteAudioMuted);
        assertEquals(0, kit.muteRemoteVideoStream(OTHER, true));
        // Remote users are keyed by integer uid in the stub, so OTHER appears as 1002.
        assertEquals(Boolean.TRUE, engine.remoteVideoMuted.get(1002));
        assertEquals(0, kit.muteRemoteAudioStream(OTHER, true));
        assertEquals(Boolean.TRUE, engine.remoteAudioMuted.get(1002));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View local = QHVCInteractiveUtils.CreateRendererView(activity);
        assertTrue(local instanceof SurfaceView);
        assertEquals(0, kit.setupLocalVideo(local, 1, ME));
        assertSame(local, engine.localCanvas.view);
        View remote = QHVCInteractiveUtils.CreateRendererView(activity);
        assertEquals(0, kit.setupRemoteVideo(remote, 2, OTHER, "stream_2"));
        assertSame(remote, engine.remoteCanvases.get(1002).view);
        // A uid that does not parse as a number is refused with -101 instead of reaching the
        // engine.
        assertEquals(-101, kit.setupLocalVideo(local, 1, "not-a-number"));

        // the profile goes to the engine, and its encoder bitrate becomes the start bitrate
        assertEquals(0, kit.setVideoProfile(QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_360P, false));
        assertEquals(QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_360P, engine.videoProfile[0]);
        // The 360P profile's encoder bitrate is read back as the string "400", which matches the
        // 400000 bits per second the second vendor's test expects for the same profile.
        assertEquals("400", engine.getParameter("che.video.startVideoBitRate", null));

        // audience: the engine switches and the room server drops the member
        assertEquals(0, kit.setClientRole(2));
        // The engine's role changes at once, but dropping the member from the room server is
        // asynchronous and has to be awaited.
        assertEquals(2, engine.clientRole);
        waitFor(() -> !room.members(ROOM).contains(ME));
        // anchor again: the room server lists it first, then the engine switches
        assertEquals(0, kit.setClientRole(1));
        // The role event only arrives after the room server has listed the member again, so
        // waiting for it first orders the engine check that follows.
        waitForEvent("role 1 from 2");
        assertEquals(1, engine.clientRole);
        waitFor(() -> room.members(ROOM).contains(ME));
        assertTrue(room.members(ROOM).contains(ME));
    }

    @Test
    public void mixingOnTheServerGoesThroughTheRoomOptions() throws Exception {
        join();
        // With the room server doing the mixing, the config and the layout travel in the room
        // option, so they are checked through room.roomOption and not through the engine.
        QHVCInteractiveMixStreamConfig config = new QHVCInteractiveMixStreamConfig("rtmp://push.example/live/mix", 640, 360);
        config.setBackgroundColor("#102030");
        assertEquals(0, kit.setMixStreamInfo(config, QHVCInteractiveConstant.StreamLifeCycle.BIND_ROOM));
        // Two side-by-side 320 × 360 regions fill the 640 × 360 canvas; OTHER's region starts at x
        // = 320.
        QHVCInteractiveMixStreamRegion[] regions = {
                new QHVCInteractiveMixStreamRegion(ME, 0, 0, 320, 360, 0),
                new QHVCInteractiveMixStreamRegion(OTHER, 320, 0, 320, 360, 1)};
        assertEquals(0, kit.setVideoCompositingLayout(regions));
        waitFor(() -> room.roomOption(ROOM).contains("push.example"));
        JSONObject option = new JSONObject(room.roomOption(ROOM));
        assertTrue(option.toString(), option.toString().contains(OTHER));
        // the engine is not asked to transcode when the server mixes
        assertNull(RtcEngine.current().transcoding);

        // the join's own layout update is in before the clear
        waitFor(() -> Collections.frequency(room.actions, "update_room_option " + ROOM + " " + ME) == 2);
        // Clearing the layout empties the room option completely, not just the regions.
        assertEquals(0, kit.clearVideoCompositingLayout());
        waitFor(() -> room.roomOption(ROOM).isEmpty());
    }

    @Test
    public void audioMixingAndEffectsReachTheEngine() throws Exception {
        join();
        // 1000 ms at 16 kHz, which is the duration getAudioMixingDuration must report below.
        File wav = wav(16000, 1000);
        // A path that does not exist is refused with -2 before any mixing starts.
        assertEquals(-2, kit.startAudioMixing(new File(wav.getParent(), "missing.wav").getPath(), false, false, 1));
        assertEquals(0, kit.startAudioMixing(wav.getPath(), false, false, 1));
        assertEquals(1000, kit.getAudioMixingDuration());
        assertEquals(0, kit.pauseAudioMixing());
        // The position is set while mixing is paused, and reading it back gives exactly 400.
        assertEquals(0, kit.setAudioMixingPosition(400));
        assertEquals(400, kit.getAudioMixingCurrentPosition());
        assertEquals(0, kit.adjustAudioMixingVolume(50));
        assertEquals(50, RtcEngine.current().mixingVolume);
        assertEquals(0, kit.stopAudioMixing());

        assertEquals(0, kit.setEffectsVolume(60));
        // The delta of 0 makes the float comparison exact.
        assertEquals(60, kit.getEffectsVolume(), 0);
        assertEquals(0, kit.preloadEffect(7, wav.getPath()));
        assertEquals(0, kit.playEffect(7, wav.getPath(), 0, 1, 0, 100, false));
        assertEquals(0, kit.pauseEffect(7));
        // Pausing keeps the effect in the stub's playing map, and only stopping removes it, as the
        // next two assertions show.
        assertEquals(Boolean.TRUE, RtcEngine.current().getAudioEffectManager().playing.get(7));
        assertEquals(0, kit.stopEffect(7));
        assertFalse(RtcEngine.current().getAudioEffectManager().playing.containsKey(7));
        // an effect played to its end is reported with its id
        assertEquals(0, kit.playEffect(8, wav.getPath(), 0, 1, 0, 100, false));
        waitForEvent("effectFinished 8");
    }

    @Test
    public void loadEngineIsRefusedWhileTheAppIsNotAuthorised() throws Exception {
        // setAuthStatus is private, so it is reached by reflection. The status 3 comes back as
        // loadEngine's return value.
        Method setAuthStatus = QHVCAppAuth.class.getDeclaredMethod("setAuthStatus", int.class);
        setAuthStatus.setAccessible(true);
        setAuthStatus.invoke(QHVCAppAuth.getInstance(), 3);
        try {
            assertEquals(3, kit.loadEngine(ROOM, ME, "session_1", options(), handler));
            // Waiting 200 ms and draining the main looper shows that nothing was queued: no
            // callback fired and no request reached the room server.
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
            assertTrue(events.isEmpty());
            assertTrue(room.actions.isEmpty());
        } finally {
            // Restored in finally, so a failed assertion above does not leave status 3 in place
            // for later tests.
            setAuthStatus.invoke(QHVCAppAuth.getInstance(), 1);
        }
    }

    @Test
    public void aVendorOutsideTheLocalListIsAnError() throws Exception {
        // a first session binds the room to agora
        assertEquals(0, kit.loadEngine(ROOM, ME, "session_1", options(), handler));
        waitForEvent("loaded " + ROOM + " " + ME);
        // The first session is destroyed, but the room server keeps the vendor the room was bound
        // to.
        kit.destroy();
        assertEquals("agora", room.roomVendor(ROOM));

        // the room's vendor is not in this session's list
        assertEquals(0, kit.loadEngine(ROOM, OTHER, "session_2", options("use_vendor", "zego"), handler));
        waitForEvent("error 3603 4");
        assertNull(RtcEngine.current());
        // a second load is refused until destroy
        assertEquals(-1, kit.loadEngine(ROOM, OTHER, "session_2", options(), handler));
        waitForEvent("error 3603 -705");
    }

    @Test
    public void aServerRefusalIsAnError() throws Exception {
        // setUp does not offer this vendor, so the room server's refusal comes back as error 3603
        // with code 4311.
        assertEquals(0, kit.loadEngine(ROOM, ME, "session_1", options("use_vendor", "juphoon"), handler));
        waitForEvent("error 3603 4311");
        assertEquals(-700, kit.joinChannel());
    }

    @Test
    public void anEmptyChannelIdThrows() {
        // fail throws an AssertionError, which is not a RuntimeException, so it is not caught by
        // the catch below.
        try {
            kit.setPublicServiceInfo("demo_service", "app_key_1", "user_sign_1", "", null);
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("channelId"));
        }
    }

    @Test
    public void zegoLoadsJoinsPlaysOthersAndLeaves() throws Exception {
        // Here the kit loads through the Zego JNI shadow, whose static fields are what the
        // following assertions read.
        assertEquals(0, kit.loadEngine(ROOM, ME, "session_1", options("use_vendor", "zego"), handler));
        waitForEvent("loaded " + ROOM + " " + ME);
        assertEquals("zego", kit.getVendor());
        // the sign key is the room server's secret, unwrapped from the token with the key the code holds
        assertEquals(123456, ShadowZegoAVKitJNI.appId);
        assertEquals("zego_sign_key", new String(ShadowZegoAVKitJNI.signKey));
        assertEquals(0, kit.setClientRole(1));
        assertEquals(0, kit.joinChannel());
        waitForEvent("joined " + ROOM + " " + ME);
        // When joining, the user id and the published stream id are both ME.
        assertEquals(ME, ShadowZegoAVKitJNI.userId);
        assertEquals(ME, ShadowZegoAVKitJNI.publishStream);
        waitFor(() -> room.members(ROOM).contains(ME));
        assertEquals("zego", room.member(ROOM, ME).get("vendor"));

        // the app plays a second user's stream: it plays once the user is in the room
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View remote = QHVCInteractiveUtils.CreateRendererView(activity);
        // The renderer view type depends on the loaded vendor: a TextureView here, a SurfaceView
        // on the first vendor.
        assertTrue(remote instanceof TextureView);
        // The remote view is set up before OTHER is in the room. The stub's playing map gives the
        // slot that the view is bound to.
        assertEquals(0, kit.setupRemoteVideo(remote, 2, OTHER, ""));
        assertSame(remote, ShadowZegoAVKitJNI.remoteViews.get(ShadowZegoAVKitJNI.playing.get(OTHER)));
        List<String> joined = new CopyOnWriteArrayList<>();
        serverCall(() -> {
            ServerApi.roomJoin(ROOM, OTHER, "", "", "", "zego", "", "", into(joined));
            return null;
        }, joined);
        waitForEvent("userJoined " + OTHER);
        List<String> quit = new CopyOnWriteArrayList<>();
        serverCall(() -> {
            ServerApi.roomQuit(ROOM, OTHER, into(quit));
            return null;
        }, quit);
        waitForEvent("userOffline " + OTHER);

        // the publish quality reports carry the anchor's heartbeat
        waitFor(() -> room.actions.contains("heartbeat " + ROOM + " " + ME));

        // the room server mixes: the layout goes into the room option, and is cleared from it
        QHVCInteractiveMixStreamConfig config = new QHVCInteractiveMixStreamConfig("rtmp://push.example/live/mix", 640, 360);
        assertEquals(0, kit.setMixStreamInfo(config, QHVCInteractiveConstant.StreamLifeCycle.BIND_ROOM));
        assertEquals(0, kit.setVideoCompositingLayout(new QHVCInteractiveMixStreamRegion[]{
                new QHVCInteractiveMixStreamRegion(ME, 0, 0, 640, 360, 0)}));
        waitFor(() -> room.roomOption(ROOM).contains("push.example"));
        assertEquals(0, kit.clearVideoCompositingLayout());
        waitFor(() -> room.roomOption(ROOM).isEmpty());

        assertEquals(0, kit.leaveChannel());
        waitForEvent("left");
        // Leaving clears the stub's channel before the room server drops the member, which is
        // awaited separately.
        assertNull(ShadowZegoAVKitJNI.channel);
        waitFor(() -> !room.members(ROOM).contains(ME));
        kit.destroy();
        // Destroy resets the stub's app id to 0.
        assertEquals(0, ShadowZegoAVKitJNI.appId);
        assertEquals(-700, kit.joinChannel());
    }

    @Test
    public void zegoControlsReachTheEngine() throws Exception {
        // cloud control turns the room server's mixing off: the engine publishes the mixed stream itself
        Field settings = CloudControlManager.class.getDeclaredField("mConfigJson");
        settings.setAccessible(true);
        settings.set(CloudControlManager.getInstance(), "{\"interact\":{\"use_combined_task\":0}}");
        assertEquals(0, kit.loadEngine(ROOM, ME, "session_1", options("use_vendor", "zego"), handler));
        waitForEvent("loaded " + ROOM + " " + ME);
        QHVCInteractiveMixStreamConfig config = new QHVCInteractiveMixStreamConfig("rtmp://push.example/live/mix", 640, 360);
        assertEquals(0, kit.setMixStreamInfo(config, QHVCInteractiveConstant.StreamLifeCycle.BIND_ROOM));
        assertEquals(0, kit.setClientRole(1));
        assertEquals(0, kit.joinChannel());
        waitForEvent("joined " + ROOM + " " + ME);
        waitFor(() -> room.members(ROOM).contains(ME));
        // With server mixing turned off, the mixed stream id given to the engine is the push URL
        // from the config.
        assertEquals("rtmp://push.example/live/mix", ShadowZegoAVKitJNI.mixStreamId);
        assertEquals(0, kit.setVideoCompositingLayout(new QHVCInteractiveMixStreamRegion[]{
                new QHVCInteractiveMixStreamRegion(ME, 0, 0, 320, 360, 0),
                new QHVCInteractiveMixStreamRegion(OTHER, 320, 0, 320, 360, 1)}));
        assertEquals(OTHER, ShadowZegoAVKitJNI.mixLayout[1].streamID);
        // OTHER's region spans x = 320 to 320 + 320 = 640, so the engine layout holds right edges,
        // not widths.
        assertEquals(640, ShadowZegoAVKitJNI.mixLayout[1].right);
        assertEquals(0, kit.clearVideoCompositingLayout());
        // Clearing hands the engine a null layout rather than an empty one.
        assertNull(ShadowZegoAVKitJNI.mixLayout);

        assertEquals(0, kit.disableVideo());
        assertFalse(ShadowZegoAVKitJNI.cameraOn);
        assertEquals(0, kit.enableVideo());
        assertTrue(ShadowZegoAVKitJNI.cameraOn);
        assertEquals(0, kit.disableAudio());
        assertFalse(ShadowZegoAVKitJNI.micOn);
        assertEquals(0, kit.muteAllRemoteAudioStreams(true));
        // Muting all remote audio turns the stub's speaker off.
        assertFalse(ShadowZegoAVKitJNI.speakerOn);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View local = QHVCInteractiveUtils.CreateRendererView(activity);
        assertEquals(0, kit.setupLocalVideo(local, 1, ME));
        assertSame(local, ShadowZegoAVKitJNI.localView);
        // The local view is set to the aspect-fill mode code.
        assertEquals(ZegoAVKitCommon.ZegoVideoViewMode.ScaleAspectFill.code, ShadowZegoAVKitJNI.localViewMode);
        assertEquals(0, kit.startPreview());
        assertTrue(ShadowZegoAVKitJNI.previewing);
        assertEquals(0, kit.setupRemoteVideo(QHVCInteractiveUtils.CreateRendererView(activity), 1, OTHER, ""));
        // The slot is read from the playing map so the per-slot mute flags below can be checked.
        int slot = ShadowZegoAVKitJNI.playing.get(OTHER);
        assertEquals(0, kit.muteRemoteVideoStream(OTHER, true));
        assertEquals(Boolean.FALSE, ShadowZegoAVKitJNI.remoteVideoActive.get(slot));
        assertEquals(0, kit.muteRemoteAudioStream(OTHER, true));
        assertEquals(Boolean.FALSE, ShadowZegoAVKitJNI.remoteAudioActive.get(slot));
        // A user with no playing slot is refused with -1.
        assertEquals(-1, kit.muteRemoteAudioStream("1003", true));

        assertEquals(0, kit.setVideoProfile(QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_360P, false));
        // Capture and encode sizes both come out as 640 × 360, with 15 fps and 400000 bits per
        // second for the 360P profile.
        assertArrayEquals(new int[]{640, 360, 640, 360, 15, 400000}, ShadowZegoAVKitJNI.video);

        // audience: publishing stops and the room server drops the member; anchor again: it publishes and rejoins
        assertEquals(0, kit.setClientRole(2));
        // Both conditions are polled together, since the stub stops publishing and the room server
        // drops the member asynchronously.
        waitFor(() -> ShadowZegoAVKitJNI.publishStream == null && !room.members(ROOM).contains(ME));
        assertEquals(0, kit.setClientRole(1));
        waitForEvent("role 1 from 2");
        assertEquals(ME, ShadowZegoAVKitJNI.publishStream);
        waitFor(() -> room.members(ROOM).contains(ME));
        assertTrue(room.members(ROOM).contains(ME));
    }

    @Test
    public void juphoonLogsInJoinsAndLeaves() throws Exception {
        // Offered in this test only, so it has to happen before loadEngine asks the room server.
        room.offer("juphoon", "juphoon_app_1", "juphoon_app_key");
        assertEquals(0, kit.loadEngine(ROOM, ME, "session_1", options("use_vendor", "juphoon"), handler));
        // the library announces its login, for the room the engine was loaded for
        waitForEvent("loaded " + ROOM + " " + ME);
        assertEquals("juphoon", kit.getVendor());
        assertEquals(ME, MtcApi.loggedInUser);
        // No setClientRole call precedes this join, and the member is still listed afterwards.
        assertEquals(0, kit.joinChannel());
        waitForEvent("joined " + ROOM + " " + ME);
        waitFor(() -> room.members(ROOM).contains(ME));
        assertEquals("juphoon", room.member(ROOM, ME).get("vendor"));

        // the app hands in its call; the controls act on it
        assertEquals(0, kit.setParameters("{\"message_type_key\":100,\"session_id_Key\":7,"
                + "\"device_caller_key\":true,\"device_monitor_key\":false}"));
        assertEquals("Front", MtcCall.cameras.get(7));
        assertEquals(0, kit.muteLocalAudioStream(true));
        assertEquals(Boolean.TRUE, MtcCall.micMuted.get(7));
        assertEquals(0, kit.setVideoProfile(QHVCInteractiveConstant.VideoProfile.VIDEO_PROFILE_360P, false));
        // Capture for the 360P profile is 640 × 360 at 15 fps on the "Front" camera.
        assertArrayEquals(new int[]{640, 360, 15}, ZmfVideo.captures.get("Front"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View local = QHVCInteractiveUtils.CreateRendererView(activity);
        assertEquals(0, kit.setupLocalVideo(local, 1, ME));
        assertEquals(0, kit.startPreview());
        // Renders are keyed by view, then by source: the camera name for the local view and the
        // call name for the remote one.
        assertTrue(ZmfVideo.renders.get(local).containsKey("Front"));
        View remote = QHVCInteractiveUtils.CreateRendererView(activity);
        assertEquals(0, kit.setupRemoteVideo(remote, 2, OTHER, ""));
        assertTrue(ZmfVideo.renders.get(remote).containsKey(MtcCall.Mtc_CallGetName(7)));
        assertEquals(0, kit.muteLocalVideoStream(true));
        // Muting local video removes the session's camera entry.
        assertNull(MtcCall.cameras.get(7));
        assertEquals(0, kit.removeRemoteVideo("", OTHER));
        assertNull(ZmfVideo.renders.get(remote));

        assertEquals(0, kit.leaveChannel());
        waitForEvent("left");
        waitFor(() -> !room.members(ROOM).contains(ME));
        kit.destroy();
        // Destroy logs the user out of the library stub.
        assertNull(MtcApi.loggedInUser);
    }

    @Test
    public void aJuphoonLoginTheLibraryRefusesIsAJoinError() throws Exception {
        // the room server's token carries no app key
        room.offer("juphoon", "juphoon_app_1", "");
        assertEquals(0, kit.loadEngine(ROOM, ME, "session_1", options("use_vendor", "juphoon"), handler));
        // An empty app key leads to error 3601 with code -1, and loading is never reported.
        waitForEvent("error 3601 -1");
        assertFalse(events.contains("loaded " + ROOM + " " + ME));
    }

    /** Records the automatic conversation's events; the views it asks for are made beforehand. */
    private QHVCInteractiveAutomation.OnEventListener automationListener(final Map<String, View> views) {
        // onCreateViewWithUid returns null for any uid that is not in the map, which the tests use
        // when they need no views.
        return new QHVCInteractiveAutomation.OnEventListener() {
            @Override
            public void onStartAutomaticConversation() {
                events.add("start");
            }

            @Override
            public void onStopAutomaticConversation() {
                events.add("stop");
            }

            @Override
            public void onError(int majorCode, int minorCode) {
                events.add("error " + majorCode + " " + minorCode);
            }

            @Override
            public View onCreateViewWithUid(String userId) {
                events.add("view " + userId);
                // Each request is recorded before the lookup, so a test can wait for the request
                // even when no view is returned.
                return views.get(userId);
            }

            @Override
            public void onRemoveViewWithUid(String userId) {
                events.add("removeView " + userId);
            }

            @Override
            public void onUserJoined(String userId, int channel) {
                events.add("userJoined " + userId);
            }
        };
    }

    private static String signal(String cmd, String uid, String roomId) throws Exception {
        // The inner message is serialised to a string and stored as "data", so a receiver has to
        // parse JSON twice, as the checks on sent messages do.
        String data = new JSONObject().put("model", "rtcsdk").put("cmd", cmd).put("uid", uid).put("room_id", roomId).toString();
        return new JSONObject().put("model", "rtcsdk").put("data", data).toString();
    }

    @Test
    public void automaticConversationFollowsTheTargetUser() throws Exception {
        Map<String, View> views = new HashMap<>();
        views.put(ME, new SurfaceView(RuntimeEnvironment.getApplication()));
        views.put(OTHER, new SurfaceView(RuntimeEnvironment.getApplication()));
        List<String[]> sent = new CopyOnWriteArrayList<>();
        QHVCInteractiveAutomation automation = new QHVCInteractiveAutomation();
        automation.setPublicServiceInfo("demo_service", "app_key_1", "user_sign_1", "channel_1", null);
        // Records every outgoing message with its channel and returns 0, so sending always
        // succeeds and the order of messages can be checked.
        automation.setOnSendingSignalingMessageListener((message, channel) -> {
            sent.add(new String[]{message, channel});
            return 0;
        });
        Map<String, String> options = options(IQHVCInteractiveAutomation.OPTION_KEY_ENABLE_VIDEO, "true",
                IQHVCInteractiveAutomation.OPTION_KEY_INVITED_USER_OPEN_VIDEO, "true");
        // Starting also makes the conversation an anchor; the ROOM argument is the channel that
        // the signaling messages are sent on.
        assertEquals(0, automation.startAutomaticConversation(ROOM, 1, ME, OTHER, "user_sign_2", options,
                automationListener(views)));

        // loaded, configured as anchor, joined, previewing, listed; the join and the invitation go out
        waitForEvent("start");
        RtcEngine engine = RtcEngine.current();
        assertEquals(1, engine.clientRole);
        waitFor(() -> engine.previewing && engine.localCanvas.view == views.get(ME) && room.members(ROOM).contains(ME));
        // At this point exactly two messages have been sent: the join first, then the invitation
        // of OTHER.
        assertEquals(2, sent.size());
        assertEquals(ROOM, sent.get(0)[1]);
        JSONObject join = new JSONObject(new JSONObject(sent.get(0)[0]).getString("data"));
        assertEquals("join_room", join.getString("cmd"));
        assertEquals(ME, join.getString("uid"));
        JSONObject invite = new JSONObject(new JSONObject(sent.get(1)[0]).getString("data"));
        assertEquals("invite_join_room", invite.getString("cmd"));
        assertEquals(OTHER, invite.getString("invite_id"));

        // the target user joins the room: the engine reports it and the member poll gives it a view
        List<String> joined = new CopyOnWriteArrayList<>();
        serverCall(() -> {
            ServerApi.roomJoin(ROOM, OTHER, "", "", "", "agora", "", "", into(joined));
            return null;
        }, joined);
        waitForEvent("userJoined " + OTHER);
        // The view for OTHER is requested through the listener, and the engine stub's remote
        // canvas for 1002 is then checked to hold that same view.
        waitForEvent("view " + OTHER);
        waitFor(() -> engine.remoteCanvases.containsKey(1002) && engine.remoteCanvases.get(1002).view == views.get(OTHER));
        // its leave signal removes the view; a signal for another room is ignored
        automation.receiveSignalingMessages(signal("leave_room", OTHER, "room2"));
        assertFalse(events.contains("removeView " + OTHER));
        automation.receiveSignalingMessages(signal("leave_room", OTHER, ROOM));
        assertTrue(events.contains("removeView " + OTHER));

        assertEquals(0, automation.stopAutomaticConversation());
        waitForEvent("stop");
        // Stopping sends a third message, the leave.
        assertEquals("leave_room", new JSONObject(new JSONObject(sent.get(2)[0]).getString("data")).getString("cmd"));
        waitFor(() -> RtcEngine.current() == null);
        automation.release();
        // After release, starting again is refused with -1.
        assertEquals(-1, automation.startAutomaticConversation(ROOM, 1, ME, OTHER, "", options, automationListener(views)));
    }

    @Test
    public void automaticConversationStartsOnJuphoon() throws Exception {
        room.offer("juphoon", "juphoon_app_1", "juphoon_app_key");
        QHVCInteractiveAutomation automation = new QHVCInteractiveAutomation();
        automation.setPublicServiceInfo("demo_service", "app_key_1", "user_sign_1", "channel_1", null);
        // The listener map is empty, so any view requests get null.
        automation.setOnSendingSignalingMessageListener((message, channel) -> 0);
        assertEquals(0, automation.startAutomaticConversation(ROOM, 1, ME, OTHER, "", options("use_vendor", "juphoon"),
                automationListener(new HashMap<>())));

        waitForEvent("start");
        waitFor(() -> room.members(ROOM).contains(ME));
        automation.release();
    }

    /** A conversation made before an old one is released keeps its engine once the old one has exited. */
    @Test
    public void automaticConversationMadeBeforeAnOldOneIsReleasedStarts() throws Exception {
        QHVCInteractiveAutomation old = new QHVCInteractiveAutomation();
        // The proxy is taken before release so the test can wait until its engine has been
        // cleared.
        QHVCInteractProxy oldProxy = old.getInteractProxy();
        QHVCInteractiveAutomation automation = new QHVCInteractiveAutomation();
        old.release();
        // The second automation was created before this release, and it must still be able to
        // start once the old engine is gone.
        waitFor(() -> oldProxy.getInteractEngine() == null);
        automation.setPublicServiceInfo("demo_service", "app_key_1", "user_sign_1", "channel_1", null);
        automation.setOnSendingSignalingMessageListener((message, channel) -> 0);
        assertEquals(0, automation.startAutomaticConversation(ROOM, 1, ME, OTHER, "", options(),
                automationListener(new HashMap<>())));
        waitForEvent("start");
        automation.release();
    }

    @Test
    public void automaticConversationRefusalsAndLoadErrors() throws Exception {
        Map<String, View> views = new HashMap<>();
        QHVCInteractiveAutomation automation = new QHVCInteractiveAutomation();
        automation.setPublicServiceInfo("demo_service", "app_key_1", "user_sign_1", "channel_1", null);
        // the room server offers no engine of this list
        Map<String, String> options = options("use_vendor", "juphoon");
        // nothing can carry the signaling yet
        assertEquals(-1, automation.startAutomaticConversation(ROOM, 1, ME, OTHER, "", options, automationListener(views)));
        automation.setOnSendingSignalingMessageListener((message, channel) -> 0);
        // An empty target user id is refused with -1 as well.
        assertEquals(-1, automation.startAutomaticConversation(ROOM, 1, ME, "", "", options, automationListener(views)));
        // The arguments are accepted and return 0, and the vendor refusal arrives later as error
        // 3603 4311, with no "start" event.
        assertEquals(0, automation.startAutomaticConversation(ROOM, 1, ME, OTHER, "", options, automationListener(views)));
        waitForEvent("error 3603 4311");
        assertFalse(events.contains("start"));
        automation.release();
        // After release, stopping is refused with -1.
        assertEquals(-1, automation.stopAutomaticConversation());
    }

    /** A destroy while loadEngine's room request is pending: the reply must not crash. */
    @Test
    public void destroyBeforeTheRoomRepliesLoadsNothing() throws Exception {
        assertEquals(0, kit.loadEngine(ROOM, ME, "session_1", options(), handler));
        kit.destroy();
        // Waiting for the pubrtc action shows that the room request went out after destroy had
        // already been called.
        waitFor(() -> room.actions.contains("pubrtc " + ROOM + " " + ME));
        // the reply is delivered on the main looper
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        assertFalse(events.contains("loaded " + ROOM + " " + ME));
        assertNull(RtcEngine.current());
    }

    /** A model resolution such as "360 x 640" in cloud control must not break loading; the role's low stream takes its own size. */
    @Test
    public void aModelResolutionWithSpacesStillLoads() throws Exception {
        Field settings = CloudControlManager.class.getDeclaredField("mConfigJson");
        settings.setAccessible(true);
        // The anchor model gives its main resolution with spaces around the x, while the low
        // stream size "180x320" has none.
        settings.set(CloudControlManager.getInstance(), "{\"interact\":{\"use_combined_task\":1,\"model\":[{\"name\":\"anchor\","
                + "\"resolution\":\"360 x 640\",\"video_fps\":15,\"video_bitrate\":400,\"use_hardware_encoder\":0,"
                + "\"use_hardware_decoder\":0,\"enable_dual_stream_mode\":0,\"low_stream_resolution\":\"180x320\","
                + "\"low_stream_fps\":15,\"low_stream_bitrate\":100,\"stream_high_first\":1}]}}");
        join();
        assertEquals("agora", kit.getVendor());
        // Choosing the anchor role applies the model, and the low-stream parameter must carry
        // width 180 and height 320.
        assertEquals(0, kit.setCloudControlRole("anchor"));
        JSONObject low = (JSONObject) RtcEngine.current().parameters.get("che.video.lowBitRateStreamParameter");
        assertEquals(180, low.getInt("width"));
        assertEquals(320, low.getInt("height"));
    }

    /** Zego: leave, join again, then switch to audience: no onLeaveChannel. */
    @Test
    public void zegoRejoinThenAudienceIsNoLeave() throws Exception {
        assertEquals(0, kit.loadEngine(ROOM, ME, "session_1", options("use_vendor", "zego"), handler));
        waitForEvent("loaded " + ROOM + " " + ME);
        assertEquals(0, kit.setClientRole(1));
        assertEquals(0, kit.joinChannel());
        waitForEvent("joined " + ROOM + " " + ME);
        assertEquals(0, kit.leaveChannel());
        waitForEvent("left");
        waitFor(() -> !room.members(ROOM).contains(ME));
        // Cleared after the first leave, so the "left" it produced does not count against the
        // check at the end.
        events.clear();
        assertEquals(0, kit.joinChannel());
        waitForEvent("joined " + ROOM + " " + ME);
        waitFor(() -> room.members(ROOM).contains(ME));
        assertEquals(0, kit.setClientRole(2));
        waitFor(() -> ShadowZegoAVKitJNI.publishStream == null && !room.members(ROOM).contains(ME));
        // About 500 ms of looper time for any late leave callback to show up before asserting that
        // none came.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
        assertFalse(events.toString(), events.contains("left"));
    }

    /** A mono 16-bit PCM WAV file of the given length. */
    private static File wav(int sampleRate, int millis) throws Exception {
        // For 16000 Hz and 1000 ms: 16000 × 2 bytes × 1000 / 1000 = 32000 data bytes.
        int dataSize = sampleRate * 2 * millis / 1000;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The little-endian 44-byte header: RIFF size 36 + 32000 = 32036, PCM format 1, one
        // channel, byte rate 32000, block align 2 and 16 bits per sample.
        h.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        File file = File.createTempFile("mix", ".wav");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(h.array());
            // The samples are all zero, so only the header decides the length, 1000 ms for the
            // default arguments.
            out.write(new byte[dataSize]);
        }
        return file;
    }
}
