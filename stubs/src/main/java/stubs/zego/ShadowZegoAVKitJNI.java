/*
 * All state is static and guarded by LOCK, so every ZegoAVKitJNI instance shares one library, and
 * reset() is needed between tests. initAVKit must run before loginChannel, which otherwise returns
 * false. A single executor thread delivers each callback through reflection, matching the method
 * by name and argument count. While in a channel, tick runs on that thread every 200 ms and checks
 * the room's members for played streams.
 */
package stubs.zego;

import android.content.Context;

import com.zego.zegoavkit2.ZegoStreamExtraPlayInfo;
import com.zego.zegoavkit2.entities.ZegoPlayStreamQuality;
import com.zego.zegoavkit2.entities.ZegoPublishStreamQuality;
import com.zego.zegoavkit2.entity.MixStreamInfo;
import com.zego.zegoavkit2.entity.ZegoExtPrepSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import stubs.server.RoomServer;

/**
 * Stand-in for the native RTC engine library of com.zego.zegoavkit2.ZegoAVKitJNI (libzegoavkit,
 * not served), one per process as the library is. It sends no media. It keeps what it is told
 * (app, log folder, channel and user, the published stream with its push target and mix layout,
 * the played streams with their views, the local view, the switches, the video and audio
 * settings) and calls ZegoAVKitJNI's Java callbacks back on its own thread as the library does:
 * login -> onLoginChannel(channel, 0); publish -> onPublishStateUpdate(0, ...) with the push
 * target; stop publishing -> onPublishStateUpdate(1, ...); a played stream (its id is the user
 * id) -> onPlayStateUpdate(0, ...) once the room server stand-in lists that user in the channel,
 * onPlayStateUpdate(1, ...) when the user is gone; every 2 s onPublishQualityUpdate with the
 * frame rate and bitrates it was set while camera and mic are on, and onPlayQualityUpdate of each
 * played stream (nothing is received: zeros). The public fields are what the library was told.
 */
@Implements(className = "com.zego.zegoavkit2.ZegoAVKitJNI")
public class ShadowZegoAVKitJNI {
    /** The library build the Java side checks for. */
    public static final String VERSION = "200427_175235_master-0-g055180512_bn347_12_video";
    private static final int QUALITY_PERIOD_MS = 2000;
    private static final int POLL_MS = 200;
    private static final Object LOCK = new Object();

    private static Object sJni;
    private static ScheduledExecutorService sThread;
    private static ScheduledFuture<?> sTicker;
    private static long sLastQuality;

    public static volatile String logDir;
    public static volatile int appId;
    public static volatile byte[] signKey;
    public static volatile String channel;
    public static volatile String userId;
    public static volatile String userName;
    public static volatile String publishStream;
    public static volatile String mixStreamId;
    public static volatile String publishTarget;
    public static volatile MixStreamInfo[] mixLayout;
    /** stream -> view index, in the order played */
    public static final Map<String, Integer> playing = new LinkedHashMap<>();
    private static final Set<String> started = new LinkedHashSet<>();
    public static final Map<Integer, Object> remoteViews = new HashMap<>();
    public static final Map<Integer, Integer> remoteViewModes = new HashMap<>();
    public static final Map<Integer, Boolean> remoteAudioActive = new HashMap<>();
    public static final Map<Integer, Boolean> remoteVideoActive = new HashMap<>();
    public static volatile Object localView;
    public static volatile int localViewMode;
    public static volatile boolean previewing;
    public static volatile boolean cameraOn = true;
    public static volatile boolean micOn = true;
    public static volatile boolean speakerOn = true;
    public static volatile boolean builtInSpeakerOn;
    public static volatile boolean torchOn;
    public static volatile boolean frontCam = true;
    public static volatile boolean audioRecord;
    public static volatile int playVolume = 100;
    /** {encode width, encode height, capture width, capture height, fps, bitrate} */
    public static final int[] video = new int[6];
    public static volatile int orientation;
    public static volatile int latencyMode;
    public static volatile int audioBitrate;
    public static volatile boolean hardwareEncoder;
    public static volatile boolean hardwareDecoder;
    public static final List<String> configs = new ArrayList<>();

    @RealObject
    private Object realObject;

    /** Back to a library that was never loaded. */
    public static void reset() {
        synchronized (LOCK) {
            if (sThread != null) {
                sThread.shutdownNow();
                sThread = null;
            }
            sJni = null;
            sTicker = null;
            logDir = null;
            appId = 0;
            signKey = null;
            logout();
            localView = null;
            localViewMode = 0;
            previewing = false;
            cameraOn = micOn = speakerOn = frontCam = true;
            builtInSpeakerOn = torchOn = audioRecord = hardwareEncoder = hardwareDecoder = false;
            playVolume = 100;
            java.util.Arrays.fill(video, 0);
            orientation = latencyMode = audioBitrate = 0;
            configs.clear();
        }
    }

    private static void logout() {
        if (sTicker != null) {
            sTicker.cancel(false);
            sTicker = null;
        }
        channel = userId = userName = null;
        publishStream = mixStreamId = publishTarget = null;
        mixLayout = null;
        playing.clear();
        started.clear();
        remoteViews.clear();
        remoteViewModes.clear();
        remoteAudioActive.clear();
        remoteVideoActive.clear();
    }

    /** Calls a Java callback of ZegoAVKitJNI on the library thread. */
    private static void callBack(String name, Object... args) {
        Object jni = sJni;
        ScheduledExecutorService thread = sThread;
        if (jni == null || thread == null) {
            return;
        }
        thread.execute(() -> {
            try {
                for (Method method : jni.getClass().getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                        method.setAccessible(true);
                        method.invoke(jni, args);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();   // a failing callback does not stop the library
            }
        });
    }

    // ---- library and app ----

    @Implementation
    protected String version() {
        return VERSION;
    }

    @Implementation
    protected boolean setLogLevel(String log_dir, int logsize_kb, String prefix, Context context) {
        if (log_dir == null || context == null) {
            return false;
        }
        logDir = log_dir;
        return true;
    }

    @Implementation
    protected boolean initAVKit(int appID, byte[] signKey, Context context, ClassLoader classLoader) {
        if (appID == 0 || signKey == null || signKey.length == 0 || context == null) {
            return false;
        }
        synchronized (LOCK) {
            sJni = realObject;
            if (sThread == null) {
                sThread = Executors.newSingleThreadScheduledExecutor();
            }
            appId = appID;
            ShadowZegoAVKitJNI.signKey = signKey;
        }
        return true;
    }

    @Implementation
    protected boolean unInitAVKit() {
        synchronized (LOCK) {
            if (sJni == null) {
                return false;
            }
            logout();
            sJni = null;
            appId = 0;
            signKey = null;
        }
        return true;
    }

    @Implementation
    protected static void setConfig(String config) {
        synchronized (LOCK) {
            configs.add(config);
        }
    }

    @Implementation
    protected static void setAudioDeviceMode(int mode) {
    }

    @Implementation
    protected static void enableAudioPrep2(boolean enable, ZegoExtPrepSet extPrepSet) {
    }

    // ---- channel ----

    @Implementation
    protected boolean loginChannel(String liveChannel, String userID, String userName, int role) {
        if (liveChannel == null || liveChannel.isEmpty() || userID == null || userID.isEmpty()) {
            return false;
        }
        synchronized (LOCK) {
            if (sJni == null || channel != null) {
                return false;
            }
            channel = liveChannel;
            userId = userID;
            ShadowZegoAVKitJNI.userName = userName;
            sLastQuality = System.currentTimeMillis();
            sTicker = sThread.scheduleWithFixedDelay(ShadowZegoAVKitJNI::tick, POLL_MS, POLL_MS, TimeUnit.MILLISECONDS);
        }
        callBack("onLoginChannel", liveChannel, 0);
        return true;
    }

    @Implementation
    protected boolean logoutChannel() {
        synchronized (LOCK) {
            if (channel == null) {
                return false;
            }
            logout();
        }
        return true;
    }

    // ---- publishing ----

    @Implementation
    protected boolean startPublishWithTitle(String channel, String stream, int flag) {
        return publish(stream, null);
    }

    @Implementation
    protected boolean startPublishMixStream(String mixStreamId, String stream, String channel, int width, int height,
                                            int channelIndex) {
        return publish(stream, mixStreamId);
    }

    private static boolean publish(String stream, String mix) {
        String[] targets;
        synchronized (LOCK) {
            if (channel == null || stream == null || stream.isEmpty() || publishStream != null) {
                return false;
            }
            publishStream = stream;
            mixStreamId = mix;
            targets = publishTarget == null ? new String[0] : new String[]{publishTarget};
        }
        callBack("onPublishStateUpdate", 0, stream, mix, targets, new String[0], new String[0], 0);
        return true;
    }

    @Implementation
    protected boolean stopPublish(int flag, String channel, int channelIndex) {
        String stream;
        synchronized (LOCK) {
            stream = publishStream;
            if (stream == null) {
                return false;
            }
            publishStream = null;
            mixStreamId = null;
        }
        callBack("onPublishStateUpdate", 1, stream, null, new String[0], new String[0], new String[0], channelIndex);
        return true;
    }

    @Implementation
    protected static void setPublishConfig(String publishConfig, int level) {
        publishTarget = publishConfig;
    }

    @Implementation
    protected boolean updateMixStreamConfig(MixStreamInfo[] mixStreamInfo) {
        mixLayout = mixStreamInfo;
        return true;
    }

    @Implementation
    protected static void setMixStreamOutputAudioConfig(int flag) {
    }

    // ---- playing ----

    @Implementation
    protected boolean startPlayStream(String stream, int viewID, ZegoStreamExtraPlayInfo info) {
        synchronized (LOCK) {
            if (channel == null || stream == null || stream.isEmpty()) {
                return false;
            }
            playing.put(stream, viewID);
        }
        return true;
    }

    @Implementation
    protected boolean stopPlayStream(String stream) {
        synchronized (LOCK) {
            started.remove(stream);
            return playing.remove(stream) != null;
        }
    }

    @Implementation
    protected boolean setRemoteView(int viewID, Object view) {
        synchronized (LOCK) {
            if (view == null) {
                remoteViews.remove(viewID);
            } else {
                remoteViews.put(viewID, view);
            }
        }
        return true;
    }

    @Implementation
    protected boolean setRemoteViewMode(int viewID, int mode) {
        synchronized (LOCK) {
            remoteViewModes.put(viewID, mode);
        }
        return true;
    }

    @Implementation
    protected int activateAudioPlayStream(int channelIndex, boolean activate) {
        synchronized (LOCK) {
            remoteAudioActive.put(channelIndex, activate);
        }
        return 0;
    }

    @Implementation
    protected int activateVideoPlayStream(int channelIndex, boolean activate) {
        synchronized (LOCK) {
            remoteVideoActive.put(channelIndex, activate);
        }
        return 0;
    }

    /** Runs on the library thread while in a channel: played streams and quality reports. */
    private static void tick() {
        synchronized (LOCK) {
            String ch = channel;
            if (ch == null) {
                return;
            }
            List<String> members = RoomServer.membersOf(ch);
            for (String stream : new ArrayList<>(playing.keySet())) {
                boolean there = members.contains(stream) && !stream.equals(userId);
                if (there && started.add(stream)) {
                    callBack("onPlayStateUpdate", 0, stream, ch);
                } else if (!there && started.remove(stream)) {
                    playing.remove(stream);
                    callBack("onPlayStateUpdate", 1, stream, ch);
                }
            }
            long now = System.currentTimeMillis();
            if (now - sLastQuality < QUALITY_PERIOD_MS) {
                return;
            }
            sLastQuality = now;
            if (publishStream != null) {
                ZegoPublishStreamQuality quality = new ZegoPublishStreamQuality();
                quality.vnetFps = cameraOn ? video[4] : 0;
                quality.vkbps = cameraOn ? video[5] / 1000.0 : 0;
                quality.akbps = micOn ? audioBitrate / 1000.0 : 0;
                callBack("onPublishQualityUpdate", publishStream, quality, 0);
            }
            for (String stream : started) {
                callBack("onPlayQualityUpdate", stream, new ZegoPlayStreamQuality());
            }
        }
    }

    // ---- local capture, preview and switches ----

    @Implementation
    protected boolean setLocalView(Object view, int channelIndex) {
        localView = view;
        return true;
    }

    @Implementation
    protected boolean setLocalViewMode(int channelIndex, int viewMode) {
        localViewMode = viewMode;
        return true;
    }

    @Implementation
    protected boolean startPreview(int channelIndex) {
        previewing = true;
        return true;
    }

    @Implementation
    protected boolean stopPreview(int channelIndex) {
        boolean was = previewing;
        previewing = false;
        return was;
    }

    @Implementation
    protected boolean enableCamera(boolean enable, int channelIndex) {
        cameraOn = enable;
        return true;
    }

    @Implementation
    protected boolean setFrontCam(boolean isFrontCam, int channelIndex) {
        frontCam = isFrontCam;
        return true;
    }

    @Implementation
    protected boolean enableTorch(boolean enable, int channelIndex) {
        torchOn = enable;
        return true;
    }

    @Implementation
    protected boolean enableMic(boolean enable) {
        micOn = enable;
        return true;
    }

    @Implementation
    protected boolean enableSpeaker(boolean enable) {
        speakerOn = enable;
        return true;
    }

    @Implementation
    protected boolean setBuiltInSpeakerOn(boolean enable) {
        builtInSpeakerOn = enable;
        return true;
    }

    @Implementation
    protected static void setPlayVolume(int volume) {
        playVolume = volume;
    }

    @Implementation
    protected boolean enableAudioRecord(boolean enable) {
        audioRecord = enable;
        return true;
    }

    // ---- video and audio settings ----

    @Implementation
    protected boolean setVideoEncodeResolution(int channelIndex, int width, int height) {
        return size(0, width, height);
    }

    @Implementation
    protected boolean setVideoCaptureResolution(int channelIndex, int width, int height) {
        return size(2, width, height);
    }

    private static boolean size(int at, int width, int height) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        video[at] = width;
        video[at + 1] = height;
        return true;
    }

    @Implementation
    protected boolean setVideoFPS(int channelIndex, int fps) {
        video[4] = fps;
        return fps > 0;
    }

    @Implementation
    protected boolean setVideoBitrate(int channelIndex, int bitrate) {
        video[5] = bitrate;
        return bitrate > 0;
    }

    @Implementation
    protected boolean setAppOrientation(int orientation, int channelIndex) {
        ShadowZegoAVKitJNI.orientation = orientation;
        return true;
    }

    @Implementation
    protected boolean enableRateControl(boolean enable, int channelIndex) {
        return true;
    }

    @Implementation
    protected static void setCapturePipelineScaleMode(int scaleMode) {
    }

    @Implementation
    protected static void setLatencyMode(int mode) {
        latencyMode = mode;
    }

    @Implementation
    protected static boolean setAudioBitrate(int bitrate) {
        audioBitrate = bitrate;
        return bitrate > 0;
    }

    @Implementation
    protected static boolean requireHardwareEncoder(boolean require) {
        hardwareEncoder = require;
        return true;
    }

    @Implementation
    protected static boolean requireHardwareDecoder(boolean require) {
        hardwareDecoder = require;
        return true;
    }
}
