package io.agora.rtc;

import android.content.Context;

import io.agora.rtc.live.LiveTranscoding;
import io.agora.rtc.mediaio.IVideoSink;
import io.agora.rtc.mediaio.IVideoSource;
import io.agora.rtc.video.AgoraVideoFrame;
import io.agora.rtc.video.VideoCanvas;

import org.json.JSONObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
 * Stand-in for the RTC engine (a native media engine that is not served): one engine per process,
 * as create/destroy imply. It sends no media. It keeps what it is told (role, mute and enable
 * switches, views, profiles, parameters, publish URLs, mixing) and calls the event handler back on
 * its own thread as the engine would: join -> onJoinChannelSuccess with the uid; the other members
 * the room server stand-in lists for the channel -> onUserJoined / onUserOffline; a role change in
 * the channel -> onClientRoleChanged; onRtcStats every 2 s while in the channel; leave ->
 * onLeaveChannel; publish URLs -> onStreamPublished / onStreamUnpublished; the end of the audio
 * mixing file -> onAudioMixingFinished; the end of a sound effect -> onAudioEffectFinished. The
 * public fields are what the engine was told.
 */
public class RtcEngine {
    private static final int STATS_PERIOD_MS = 2000;
    private static final int POLL_MS = 200;
    private static RtcEngine sInstance;

    private final IRtcEngineEventHandler handler;
    private final IAudioEffectManager effects = new IAudioEffectManager();
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
    public final String appId;

    public volatile String channel;
    public volatile String token;
    public volatile int uid;
    private ScheduledFuture<?> ticker;
    private long joinTime;
    private long lastStats;
    private final Set<Integer> remotes = new LinkedHashSet<>();

    public volatile int clientRole = 2;
    public volatile int channelProfile;
    public volatile boolean audioEnabled = true;
    public volatile boolean videoEnabled;
    public volatile boolean localAudioEnabled = true;
    public volatile boolean localVideoEnabled = true;
    public volatile boolean localAudioMuted;
    public volatile boolean localVideoMuted;
    public volatile boolean allRemoteAudioMuted;
    public volatile boolean allRemoteVideoMuted;
    public final Map<Integer, Boolean> remoteAudioMuted = new HashMap<>();
    public final Map<Integer, Boolean> remoteVideoMuted = new HashMap<>();
    public final Map<Integer, Integer> remoteStreamTypes = new HashMap<>();
    public volatile boolean previewing;
    public volatile boolean frontCamera = true;
    public volatile boolean speakerphone;
    public volatile int playbackVolume = 100;
    public volatile int recordingVolume = 100;
    public volatile VideoCanvas localCanvas;
    public final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();
    public final Map<Integer, IVideoSink> remoteRenderers = new HashMap<>();
    public volatile IVideoSource videoSource;
    public volatile boolean externalVideoSource;
    public volatile int externalFrames;
    /** {profile, swap (0/1)} or {width, height, fps, bitrate} */
    public volatile int[] videoProfile;
    public volatile boolean dualStream;
    public volatile int[] audioProfile;
    public final Map<String, Object> parameters = new HashMap<>();
    public volatile String logFile;
    /** url -> transcoding enabled */
    public final Map<String, Boolean> publishUrls = new LinkedHashMap<>();
    public volatile LiveTranscoding transcoding;

    private String mixingFile;
    private int mixingDuration;
    private int mixingCycles;
    private long mixingStart;
    private int mixingPausedAt = -1;
    public volatile int mixingVolume = 100;

    private RtcEngine(String appId, IRtcEngineEventHandler handler) {
        this.appId = appId;
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (appId == null || appId.isEmpty()) {
            throw new Exception("invalid app id");
        }
        if (sInstance == null) {
            sInstance = new RtcEngine(appId, handler);
        }
        return sInstance;
    }

    /** The engine of this process, null before create or after destroy. */
    public static synchronized RtcEngine current() {
        return sInstance;
    }

    public static synchronized void destroy() {
        if (sInstance != null) {
            sInstance.thread.shutdownNow();
            sInstance = null;
        }
    }

    /**
     * The version string is fixed in this stub, whereas the SDK reports the version of its own
     * build.
     */
    public static String getSdkVersion() {
        return "2.0.0-standin";
    }

    // ---- channel ----

    public synchronized int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.isEmpty()) {
            return -2;
        }
        if (channel != null) {
            return -5;
        }
        this.token = token;
        channel = channelName;
        uid = optionalUid != 0 ? optionalUid : 1 + (int) (Math.random() * Integer.MAX_VALUE);
        joinTime = System.currentTimeMillis();
        lastStats = joinTime;
        final String joined = channel;
        final int myUid = uid;
        thread.execute(() -> handler.onJoinChannelSuccess(joined, myUid, (int) (System.currentTimeMillis() - joinTime)));
        ticker = thread.scheduleWithFixedDelay(this::tick, POLL_MS, POLL_MS, TimeUnit.MILLISECONDS);
        return 0;
    }

    public synchronized int leaveChannel() {
        if (channel == null) {
            return 0;
        }
        final IRtcEngineEventHandler.RtcStats stats = stats();
        channel = null;
        ticker.cancel(false);
        remotes.clear();
        thread.execute(() -> handler.onLeaveChannel(stats));
        return 0;
    }

    /** Runs on the engine thread while in a channel: members, stats, and the mixing and effect clocks. */
    private void tick() {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            if (channel == null) {
                return;
            }
            Set<Integer> now = new LinkedHashSet<>();
            for (String member : RoomServer.membersOf(channel)) {
                try {
                    int id = Integer.parseInt(member);
                    if (id != uid) {
                        now.add(id);
                    }
                } catch (NumberFormatException e) {
                    // not a user of this engine
                }
            }
            for (Integer id : now) {
                if (remotes.add(id)) {
                    events.add(() -> handler.onUserJoined(id, 0));
                }
            }
            for (Iterator<Integer> it = remotes.iterator(); it.hasNext(); ) {
                Integer id = it.next();
                if (!now.contains(id)) {
                    it.remove();
                    events.add(() -> handler.onUserOffline(id, 0));
                }
            }
            long t = System.currentTimeMillis();
            if (t - lastStats >= STATS_PERIOD_MS) {
                lastStats = t;
                final IRtcEngineEventHandler.RtcStats stats = stats();
                events.add(() -> handler.onRtcStats(stats));
            }
            if (mixingFile != null && mixingPausedAt < 0 && mixingCycles > 0 && position() >= mixingDuration * mixingCycles) {
                mixingFile = null;
                events.add(handler::onAudioMixingFinished);
            }
            for (int soundId : effects.finished()) {
                events.add(() -> handler.onAudioEffectFinished(soundId));
            }
        }
        for (Runnable event : events) {
            try {
                event.run();
            } catch (RuntimeException e) {
                e.printStackTrace();   // a failing handler does not stop the engine
            }
        }
    }

    /**
     * Only totalDuration and users are filled in here. The byte counts, bitrates and CPU fields
     * stay 0, unlike the measured values the SDK reports.
     */
    private IRtcEngineEventHandler.RtcStats stats() {
        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = (int) ((System.currentTimeMillis() - joinTime) / 1000);
        stats.users = remotes.size() + 1;
        return stats;
    }

    public synchronized int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    /** 1 broadcaster, 2 audience. */
    public synchronized int setClientRole(int role) {
        if (role != 1 && role != 2) {
            return -2;
        }
        final int old = clientRole;
        clientRole = role;
        if (channel != null && old != role) {
            thread.execute(() -> handler.onClientRoleChanged(old, role));
        }
        return 0;
    }

    // ---- audio and video switches ----

    public int enableAudio() {
        audioEnabled = true;
        return 0;
    }

    public int disableAudio() {
        audioEnabled = false;
        return 0;
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public int disableVideo() {
        videoEnabled = false;
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        localVideoEnabled = enabled;
        return 0;
    }

    public int enableLocalAudio(boolean enabled) {
        localAudioEnabled = enabled;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        localVideoMuted = muted;
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        allRemoteAudioMuted = muted;
        return 0;
    }

    public int muteAllRemoteVideoStreams(boolean muted) {
        allRemoteVideoMuted = muted;
        return 0;
    }

    public synchronized int muteRemoteAudioStream(int uid, boolean muted) {
        remoteAudioMuted.put(uid, muted);
        return 0;
    }

    public synchronized int muteRemoteVideoStream(int uid, boolean muted) {
        remoteVideoMuted.put(uid, muted);
        return 0;
    }

    public synchronized int setRemoteVideoStreamType(int uid, int streamType) {
        remoteStreamTypes.put(uid, streamType);
        return 0;
    }

    public int startPreview() {
        previewing = true;
        return 0;
    }

    public int stopPreview() {
        previewing = false;
        return 0;
    }

    public int switchCamera() {
        frontCamera = !frontCamera;
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        return 0;
    }

    public boolean isSpeakerphoneEnabled() {
        return speakerphone;
    }

    public int adjustPlaybackSignalVolume(int volume) {
        playbackVolume = volume;
        return 0;
    }

    public int adjustRecordingSignalVolume(int volume) {
        recordingVolume = volume;
        return 0;
    }

    /**
     * This never sends onAudioVolumeIndication, whereas the SDK reports speaker volumes at the
     * given interval when that interval is above 0.
     */
    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        return 0;
    }

    public int enableAudioQualityIndication(boolean enabled) {
        return 0;
    }

    public int monitorHeadsetEvent(boolean monitor) {
        return 0;
    }

    public int monitorBluetoothHeadsetEvent(boolean monitor) {
        return 0;
    }

    public int setPreferHeadset(boolean enabled) {
        return 0;
    }

    public int stopAudioRecording() {
        return 0;
    }

    public int setAudioProfile(int profile, int scenario) {
        audioProfile = new int[]{profile, scenario};
        return 0;
    }

    public IAudioEffectManager getAudioEffectManager() {
        return effects;
    }

    // ---- views and video ----

    public int setupLocalVideo(VideoCanvas canvas) {
        localCanvas = canvas;
        return 0;
    }

    public synchronized int setupRemoteVideo(VideoCanvas canvas) {
        remoteCanvases.put(canvas.uid, canvas);
        return 0;
    }

    public synchronized int setRemoteVideoRenderer(int uid, IVideoSink sink) {
        remoteRenderers.put(uid, sink);
        if (sink != null && sink.onInitialize()) {
            sink.onStart();
        }
        return 0;
    }

    public int setLocalRenderMode(int mode) {
        if (localCanvas == null) {
            return -1;
        }
        localCanvas.renderMode = mode;
        return 0;
    }

    public synchronized int setRemoteRenderMode(int uid, int mode) {
        VideoCanvas canvas = remoteCanvases.get(uid);
        if (canvas == null) {
            return -1;
        }
        canvas.renderMode = mode;
        return 0;
    }

    public int setVideoProfile(int profile, boolean swapWidthAndHeight) {
        videoProfile = new int[]{profile, swapWidthAndHeight ? 1 : 0};
        return 0;
    }

    public int setVideoProfile(int width, int height, int frameRate, int bitrate) {
        videoProfile = new int[]{width, height, frameRate, bitrate};
        return 0;
    }

    public int setVideoQualityParameters(boolean preferFrameRateOverImageQuality) {
        return 0;
    }

    public int enableDualStreamMode(boolean enabled) {
        dualStream = enabled;
        return 0;
    }

    public void setExternalVideoSource(boolean enable, boolean useTexture, boolean pushMode) {
        externalVideoSource = enable;
    }

    /**
     * Accepted frames are only counted; nothing is encoded or sent to remote users, as the SDK
     * would do.
     */
    public boolean pushExternalVideoFrame(AgoraVideoFrame frame) {
        if (!externalVideoSource || frame == null || frame.buf == null) {
            return false;
        }
        externalFrames++;
        return true;
    }

    public int setVideoSource(IVideoSource source) {
        if (videoSource != null) {
            videoSource.onStop();
            videoSource.onDispose();
        }
        videoSource = source;
        // The source gets null as its frame consumer here, whereas the SDK hands it a consumer to
        // push frames into.
        if (source != null && source.onInitialize(null)) {
            source.onStart();
        }
        return 0;
    }

    // ---- publishing ----

    public synchronized int addPublishStreamUrl(final String url, boolean transcodingEnabled) {
        if (url == null || url.isEmpty()) {
            return -2;
        }
        publishUrls.put(url, transcodingEnabled);
        if (channel != null) {
            thread.execute(() -> handler.onStreamPublished(url, 0));
        }
        return 0;
    }

    public synchronized int removePublishStreamUrl(final String url) {
        if (publishUrls.remove(url) != null && channel != null) {
            thread.execute(() -> handler.onStreamUnpublished(url));
        }
        return 0;
    }

    public synchronized int setLiveTranscoding(LiveTranscoding transcoding) {
        this.transcoding = transcoding;
        if (channel != null) {
            thread.execute(handler::onTranscodingUpdated);
        }
        return 0;
    }

    // ---- parameters, logs, misc ----

    /** Takes a JSON object of parameters. */
    public synchronized int setParameters(String json) {
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                parameters.put(key, object.get(key));
            }
            return 0;
        } catch (Exception e) {
            return -2;
        }
    }

    public synchronized String getParameter(String parameter, String args) {
        Object value = parameters.get(parameter);
        return value == null ? null : value.toString();
    }

    /**
     * The path is only kept; unlike the SDK, nothing is ever written to it.
     */
    public int setLogFile(String filePath) {
        logFile = filePath;
        return 0;
    }

    public int setLogFilter(int filter) {
        return 0;
    }

    public int setEncryptionMode(String mode) {
        return 0;
    }

    /**
     * The secret is ignored and no media is encrypted, unlike in the SDK.
     */
    public int setEncryptionSecret(String secret) {
        return 0;
    }

    /**
     * This is always 0 here, whereas the SDK returns the handle of its native engine.
     */
    public long getNativeHandle() {
        return 0;
    }

    public boolean enableHighPerfWifiMode(boolean enable) {
        return true;
    }

    /**
     * This stub starts no network test and sends no quality report.
     */
    public int enableLastmileTest() {
        return 0;
    }

    public int disableLastmileTest() {
        return 0;
    }

    /**
     * The id is built here from the channel, uid and join time, and is empty outside a channel.
     * The SDK assigns its own call id instead.
     */
    public String getCallId() {
        return channel == null ? "" : channel + "-" + uid + "-" + joinTime;
    }

    public int rate(String callId, int rating, String description) {
        return 0;
    }

    public int complain(String callId, String description) {
        return 0;
    }

    /**
     * No echo test runs here; the microphone is not played back as it is in the SDK.
     */
    public int startEchoTest() {
        return 0;
    }

    public int stopEchoTest() {
        return 0;
    }

    /**
     * This always gives 1 while in a channel, whereas the SDK gives each new data stream its own
     * id.
     */
    public int createDataStream(boolean reliable, boolean ordered) {
        return channel == null ? -7 : 1;
    }

    /**
     * No message is delivered here, so remote users never receive a stream message as they would
     * with the SDK.
     */
    public int sendStreamMessage(int streamId, byte[] message) {
        return channel == null ? -7 : 0;
    }

    // ---- audio mixing (duration read from a WAV file's header) ----

    public synchronized int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        // Only WAV files are accepted here; anything else gives -2, while the SDK also mixes
        // formats such as MP3 and AAC. The loopback and replace flags are ignored.
        int duration = wavDurationMs(filePath);
        if (duration < 0) {
            return -2;
        }
        mixingFile = filePath;
        mixingDuration = duration;
        mixingCycles = cycle;
        mixingStart = System.currentTimeMillis();
        mixingPausedAt = -1;
        return 0;
    }

    public synchronized int stopAudioMixing() {
        mixingFile = null;
        return 0;
    }

    public synchronized int pauseAudioMixing() {
        if (mixingFile == null) {
            return -3;
        }
        mixingPausedAt = position();
        return 0;
    }

    public synchronized int resumeAudioMixing() {
        if (mixingFile == null || mixingPausedAt < 0) {
            return -3;
        }
        mixingStart = System.currentTimeMillis() - mixingPausedAt;
        mixingPausedAt = -1;
        return 0;
    }

    public int adjustAudioMixingVolume(int volume) {
        mixingVolume = volume;
        return 0;
    }

    public synchronized int getAudioMixingDuration() {
        return mixingFile == null ? -3 : mixingDuration;
    }

    public synchronized int getAudioMixingCurrentPosition() {
        return mixingFile == null ? -3 : position() % Math.max(1, mixingDuration);
    }

    public synchronized int setAudioMixingPosition(int pos) {
        if (mixingFile == null || pos < 0 || pos > mixingDuration) {
            return -2;
        }
        if (mixingPausedAt >= 0) {
            mixingPausedAt = pos;
        } else {
            mixingStart = System.currentTimeMillis() - pos;
        }
        return 0;
    }

    private int position() {
        return mixingPausedAt >= 0 ? mixingPausedAt : (int) (System.currentTimeMillis() - mixingStart);
    }

    /** Milliseconds of PCM in a RIFF/WAVE file, or -1 when it is not one. */
    static int wavDurationMs(String path) {
        if (path == null || !new File(path).isFile()) {
            return -1;
        }
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            byte[] h = new byte[44];
            f.readFully(h);
            if (!"RIFF".equals(new String(h, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(h, 8, 4, "US-ASCII"))) {
                return -1;
            }
            long byteRate = le(h, 28);
            long dataSize = le(h, 40);
            return byteRate == 0 ? -1 : (int) (dataSize * 1000 / byteRate);
        } catch (Exception e) {
            return -1;
        }
    }

    private static long le(byte[] b, int off) {
        return (b[off] & 0xffL) | (b[off + 1] & 0xffL) << 8 | (b[off + 2] & 0xffL) << 16 | (b[off + 3] & 0xffL) << 24;
    }
}
