package stubs.player;

import android.graphics.Canvas;
import android.view.Surface;

import com.qihoo.livecloud.play.AudioInfo;
import com.qihoo.livecloud.play.GifRecordConfig;
import com.qihoo.livecloud.play.RecordConfig;
import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.play.jni.JPlayer;
import com.qihoo.videocloud.model.MediaInformation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native player library (libjplayer), which is not in this repository. No
 * demuxer, decoder or renderer is rebuilt. A player opens the source it is given (a file path, a
 * file:// URL or an http URL), reads the duration and the video size from its MP4 header, and
 * then plays on its own thread as the native player thread does: the position follows the clock
 * (times the playback rate) while not paused, a seek moves it, the end of the file is reported.
 * Every event goes to PlayerCallback.onPlayerMsg with the JPLAYER_MSG_* codes the Java side
 * handles. A source that can't be opened gives JPLAYER_MSG_ERROR_FILENOTOPEN with -errno (-2 when
 * it does not exist, -5 on another I/O error); one without an MP4 header gives
 * JPLAYER_MSG_ERROR_FORMATNOTSUPPORT.
 * <p>
 * While it plays video and has a surface, it renders a frame into that surface every tick (a
 * posted canvas, no picture). With SEI analysis on, it reports the SEI messages of the video's
 * NAL units (see Mp4Header.sei): user_data_unregistered to onSeiMeta (its text) and
 * onCustomizeSeiMeta (uuid, data), registered user data to onUserDefineData. A player opened with
 * relay_param_src_outside plays what the app writes (writeStream): its stream time is the last
 * pts written, the first video / audio packet makes it ready. The recorder writes, at
 * stopRecorder, an MP4 (header of the recorded span and size) or a GIF (a frame per sampled
 * interval) and reports JPLAYER_MSG_RECORD_SUCCUSS. A view renderer (renderInit, renderDraw) counts
 * the frames it draws.
 */
@Implements(JPlayer.class)
public class ShadowJPlayer {
    private static final int ENOENT = 2;
    private static final int EIO = 5;
    /** how far ahead of the position the player reads before it plays on (a seek refills it) */
    private static final int BUFFER_MS = 1000;
    private static final int TICK_MS = 20;

    private static final AtomicLong sNextHandle = new AtomicLong(0x100);
    static final Map<Long, NativePlayer> sPlayers = new ConcurrentHashMap<>();

    public static void reset() {
        for (NativePlayer player : sPlayers.values()) {
            player.stop();
        }
        sPlayers.clear();
    }

    /** the surface the Java side gave that player to render into */
    public static Surface surface(long handle) {
        NativePlayer player = sPlayers.get(handle);
        return player == null ? null : player.surface;
    }

    private static long open(String source, int startMs, boolean live) {
        NativePlayer player = new NativePlayer(sNextHandle.getAndIncrement(), source, startMs, live);
        sPlayers.put(player.handle, player);
        return player.handle;
    }

    @Implementation
    protected long openHls(String filename, int serialTag, int seamLess, int openFlags, int maxDownloadSpeed,
                           String encryptKey) {
        // PlayerControl.openHls passes the start position (its force_seek) third
        return open(filename, Math.max(seamLess, 0), false);
    }

    @Implementation
    protected long openVideoUrl(String filename, String seed, int openFlags) {
        return open(filename, 0, true);
    }

    @Implementation
    protected long openEx(String filename, String appId, String uid, String token, int serialTag, int protocol,
                          int passwdCrcLen, int bufferTime, String stage, int openFlags, Map<String, Object> mapHeader) {
        long handle = open(filename, 0, true);
        sPlayers.get(handle).fed = mapHeader != null && Integer.valueOf(1).equals(mapHeader.get("relay_param_src_outside"));
        return handle;
    }

    /** AVMEDIA_TYPE_VIDEO / AUDIO of the packets written */
    private static final int STREAM_VIDEO = 0;
    private static final int STREAM_AUDIO = 1;

    /** a packet the app writes into a player that plays what it is fed; the data itself is not read */
    @Implementation
    protected static int writeStream(long hdl, int streamId, long buf, int size, long flags, long ptsLong,
                                     int offset, long mTotalSize) {
        NativePlayer player = sPlayers.get(hdl);
        if (player == null || !player.fed || !player.started || size <= 0) {
            return -1;
        }
        synchronized (player) {
            player.position = Math.max(player.position, ptsLong);
        }
        if (streamId == STREAM_VIDEO && !player.videoReady) {
            player.videoReady = true;
            player.msg(PlayerCallback.JPLAYER_MSG_VIDEO_IS_READY, player.positionMs(), 0, 0);
        } else if (streamId == STREAM_AUDIO && !player.audioReady) {
            player.audioReady = true;
            player.msg(PlayerCallback.JPLAYER_MSG_AUDIO_IS_READY, player.videoReady ? 1 : 0, 0, 0);
        }
        return 0;
    }

    @Implementation
    protected void enableAnalyzeSei(long hPlayer, int enable) {
        NativePlayer player = sPlayers.get(hPlayer);
        if (player != null) {
            player.analyzeSei = enable == 1;
        }
    }

    @Implementation
    protected int initRecorder(long hdl, String filePath, String format, RecordConfig config) {
        NativePlayer player = sPlayers.get(hdl);
        File parent = filePath == null ? null : new File(filePath).getAbsoluteFile().getParentFile();
        if (player == null || parent == null || !parent.isDirectory()
                || !("mp4".equals(format) || "gif".equals(format))) {
            return -1;
        }
        player.recordPath = filePath;
        player.recordFormat = format;
        player.recordConfig = config;
        return 0;
    }

    @Implementation
    protected int startRecorder(long hdl) {
        NativePlayer player = sPlayers.get(hdl);
        if (player == null || player.recordPath == null) {
            return -1;
        }
        player.recordStart = player.positionMs();
        return 0;
    }

    @Implementation
    protected int stopRecorder(long hdl) {
        NativePlayer player = sPlayers.get(hdl);
        if (player == null || player.recordStart < 0) {
            return -1;
        }
        int spanMs = (int) (player.positionMs() - player.recordStart);
        RecordConfig config = player.recordConfig;
        int width = config != null && config.getWidth() > 0 ? config.getWidth() : player.width;
        int height = config != null && config.getHeight() > 0 ? config.getHeight() : player.height;
        player.recordStart = -1;
        try (OutputStream out = new FileOutputStream(player.recordPath)) {
            if ("gif".equals(player.recordFormat)) {
                writeGif(out, spanMs, width, height, config instanceof GifRecordConfig ? (GifRecordConfig) config : null);
            } else {
                Mp4Header.write(out, spanMs, width, height, new byte[0]);
            }
        } catch (IOException e) {
            player.msg(PlayerCallback.JPLAYER_MSG_RECORD_ERROR, -EIO, 0, 0);
            return -1;
        }
        player.recordPath = null;
        player.msg(PlayerCallback.JPLAYER_MSG_RECORD_SUCCUSS, 0, 0, 0);
        return 0;
    }

    /**
     * A GIF of width x height: one black frame per sampled interval of the span (the sample
     * interval in ms, 100 when unset), each shown for 1 / outputFps s (the interval when unset).
     */
    private static void writeGif(OutputStream out, int spanMs, int width, int height, GifRecordConfig config)
            throws IOException {
        int interval = config != null && config.getSampleInterval() > 0 ? config.getSampleInterval() : 100;
        int delayCs = config != null && config.getOutputFps() > 0 ? 100 / config.getOutputFps() : interval / 10;
        int frames = Math.max(1, spanMs / interval);
        out.write("GIF89a".getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[]{(byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8),
                (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff});
        byte[] image = lzwBlackPixels(width * height);
        for (int i = 0; i < frames; i++) {
            out.write(new byte[]{0x21, (byte) 0xf9, 4, 0, (byte) delayCs, (byte) (delayCs >> 8), 0, 0});
            out.write(new byte[]{0x2c, 0, 0, 0, 0, (byte) width, (byte) (width >> 8), (byte) height,
                    (byte) (height >> 8), 0, 2});
            for (int pos = 0; pos < image.length; pos += 255) {
                int n = Math.min(255, image.length - pos);
                out.write(n);
                out.write(image, pos, n);
            }
            out.write(0);
        }
        out.write(0x3b);
    }

    /**
     * LZW codes (minimum code size 2, so 3-bit codes) of count pixels of colour 0: a clear code
     * before every two pixels keeps the table, and so the code size, from growing.
     */
    private static byte[] lzwBlackPixels(int count) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int bits = 0;
        int nbits = 0;
        for (int i = 0; i <= count; i += 2) {
            int[] codes = i == count ? new int[]{5} : i + 1 == count ? new int[]{4, 0, 5} : new int[]{4, 0, 0};
            for (int code : codes) {
                bits |= code << nbits;
                nbits += 3;
                while (nbits >= 8) {
                    bytes.write(bits & 0xff);
                    bits >>>= 8;
                    nbits -= 8;
                }
            }
            if (i + 1 == count) {
                break;
            }
        }
        if (nbits > 0) {
            bytes.write(bits & 0xff);
        }
        return bytes.toByteArray();
    }

    /** the decoded audio (PCM) goes into this buffer, each frame announced to onMessage */
    @Implementation
    protected static void startRecordAAC(long hdl, Object recordCallback, int recordFlag, long userData) {
        NativePlayer player = sPlayers.get(hdl);
        if (player != null && recordCallback instanceof java.nio.ByteBuffer) {
            player.pcm = (java.nio.ByteBuffer) recordCallback;
        }
    }

    @Implementation
    protected static void stopRecordAAC(long hdl) {
        NativePlayer player = sPlayers.get(hdl);
        if (player != null) {
            player.pcm = null;
        }
    }

    /** the audio track's format, from its sample entry */
    @Implementation
    protected static int getAudioInfo(long hdl, AudioInfo audioInfo) {
        NativePlayer player = sPlayers.get(hdl);
        Mp4Header header = player == null ? null : player.header;
        if (header == null || !header.hasAudio) {
            return -1;
        }
        set(audioInfo, "sampleRate", header.sampleRate);
        set(audioInfo, "channel", header.channels);
        set(audioInfo, "bitsPerSample", header.sampleBits);
        return 0;
    }

    /** what the header tells: the video size, the codecs (h264 / hevc / aac), the bitrate (kbit/s) */
    @Implementation
    protected static void getMediaInformation(long hdl, MediaInformation mediaInfo) {
        NativePlayer player = sPlayers.get(hdl);
        Mp4Header header = player == null ? null : player.header;
        if (header == null) {
            return;
        }
        set(mediaInfo, "videoWidth", header.width);
        set(mediaInfo, "videoHeight", header.height);
        set(mediaInfo, "videoDecodeName", "avc1".equals(header.videoCodec) ? "h264"
                : "hvc1".equals(header.videoCodec) || "hev1".equals(header.videoCodec) ? "hevc" : header.videoCodec);
        set(mediaInfo, "audioDecodeName", "mp4a".equals(header.audioCodec) ? "aac" : header.audioCodec);
        set(mediaInfo, "bitrate", header.durationMs > 0 ? (int) (player.bytes * 8 / header.durationMs) : 0);
    }

    private static void set(Object target, String field, Object value) {
        try {
            java.lang.reflect.Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected int setPlayerCallback(long handle, PlayerCallback callback) {
        NativePlayer player = sPlayers.get(handle);
        if (player == null) {
            return -1;
        }
        player.callback = callback;
        return 0;
    }

    @Implementation
    protected void startLiveEx(long hPlayer, Map<String, Object> mapHeader) {
        NativePlayer player = sPlayers.get(hPlayer);
        if (player != null) {
            player.started = true;
            if (!player.fed) {
                player.start();
            }
        }
    }

    @Implementation
    protected int pause(long hdl, int msec) {
        NativePlayer player = sPlayers.get(hdl);
        if (player == null) {
            return -1;
        }
        // -1 pauses, 0 plays on
        player.paused = msec < 0;
        return 0;
    }

    @Implementation
    protected int seekTo(long hdl, int msec) {
        NativePlayer player = sPlayers.get(hdl);
        if (player == null) {
            return -1;
        }
        player.pendingSeek = Math.max(msec, 0);
        return 0;
    }

    @Implementation
    protected int seekToAccurate(long hdl, int pos, int beforeReboot) {
        return seekTo(hdl, pos);
    }

    /**
     * On demand: the position in the high 32 bits, the duration in the low 32 bits. Live: the
     * stream time played so far.
     */
    @Implementation
    protected long position(long hdl) {
        NativePlayer player = sPlayers.get(hdl);
        if (player == null) {
            return 0;
        }
        long pos = player.positionMs();
        return player.live ? pos : (pos << 32) | (player.durationMs & 0xffffffffL);
    }

    /** the whole source is read at open, so the rest of it is buffered */
    @Implementation
    protected long getCacheDuration(long hPlayer) {
        NativePlayer player = sPlayers.get(hPlayer);
        return player == null ? 0 : Math.max(0, player.durationMs - player.positionMs());
    }

    @Implementation
    protected void setMute(long hdl, boolean mute) {
        NativePlayer player = sPlayers.get(hdl);
        if (player != null) {
            player.muted = mute;
        }
    }

    @Implementation
    protected void setPlayBackRate(long hdl, float playBackRate) {
        NativePlayer player = sPlayers.get(hdl);
        if (player != null && playBackRate > 0) {
            player.rate = playBackRate;
        }
    }

    @Implementation
    protected void stop(long hdl) {
        NativePlayer player = sPlayers.get(hdl);
        if (player != null) {
            player.stop();
        }
    }

    @Implementation
    protected void close(long handle, int force) {
        NativePlayer player = sPlayers.remove(handle);
        if (player != null) {
            player.stop();
        }
    }

    @Implementation
    protected static void setSurfaceEx(long hdl, Surface sur) {
        NativePlayer player = sPlayers.get(hdl);
        if (player != null) {
            player.surface = sur;
        }
    }

    @Implementation
    protected static void detachSurface(long hdl) {
        NativePlayer player = sPlayers.get(hdl);
        if (player != null) {
            player.surface = null;
        }
    }

    /** the view renderer (GLTextureView's GL thread): the size it draws at */
    @Implementation
    protected static void renderInit(long hdl, int width, int height) {
        NativePlayer player = sPlayers.get(hdl);
        if (player != null) {
            player.renderSize = new int[]{width, height};
        }
    }

    /** a frame of the video into the current EGL surface, once the renderer is set up (no pixels) */
    @Implementation
    protected static void renderDraw(long hdl) {
        NativePlayer player = sPlayers.get(hdl);
        Mp4Header header = player == null ? null : player.header;
        if (player != null && player.renderSize != null && header != null && header.hasVideo) {
            player.framesDrawn.incrementAndGet();
        }
    }

    /** the size that player's view renderer was set up at (null before), and the frames it drew */
    public static int[] renderSize(long handle) {
        NativePlayer player = sPlayers.get(handle);
        return player == null ? null : player.renderSize;
    }

    public static int framesDrawn(long handle) {
        NativePlayer player = sPlayers.get(handle);
        return player == null ? 0 : player.framesDrawn.get();
    }

    @Implementation
    protected static void setAudioVolume(long hdl, float left) {
        NativePlayer player = sPlayers.get(hdl);
        if (player != null) {
            player.volume = left;
        }
    }

    @Implementation
    protected static float getAudioVolume(long hdl) {
        NativePlayer player = sPlayers.get(hdl);
        return player == null ? -1f : player.volume;
    }

    /** the stand-in's state of one opened player; public fields are what the Java side set */
    static final class NativePlayer implements Runnable {
        final long handle;
        final String source;
        final boolean live;
        volatile PlayerCallback callback;
        volatile Surface surface;
        volatile int[] renderSize;
        final java.util.concurrent.atomic.AtomicInteger framesDrawn = new java.util.concurrent.atomic.AtomicInteger();
        volatile boolean paused;
        volatile boolean muted;
        volatile float rate = 1f;
        volatile float volume = 1f;
        volatile int pendingSeek = -1;
        volatile int durationMs;
        volatile Mp4Header header;
        volatile long bytes;
        volatile int width;
        volatile int height;
        volatile boolean fed;
        volatile boolean started;
        volatile boolean videoReady;
        volatile boolean audioReady;
        volatile boolean analyzeSei;
        volatile String recordPath;
        volatile String recordFormat;
        volatile RecordConfig recordConfig;
        volatile long recordStart = -1;
        volatile java.nio.ByteBuffer pcm;
        private volatile boolean stopped;
        private double position;
        private Thread thread;

        NativePlayer(long handle, String source, int startMs, boolean live) {
            this.handle = handle;
            this.source = source;
            this.live = live;
            this.position = startMs;
        }

        synchronized long positionMs() {
            return (long) position;
        }

        synchronized void start() {
            if (thread == null && !stopped) {
                thread = new Thread(this, "jplayer-" + handle);
                thread.start();
            }
        }

        void stop() {
            stopped = true;
        }

        /** silence of that many ms of the audio track's format into the PCM buffer, if one is set */
        private void audio(long ms) {
            java.nio.ByteBuffer buffer = pcm;
            PlayerCallback cb = callback;
            int size = (int) Math.min(ms * header.sampleRate * header.channels * header.sampleBits / 8 / 1000,
                    buffer == null ? 0 : buffer.capacity());
            if (cb == null || size <= 0) {
                return;
            }
            buffer.clear();
            buffer.put(new byte[size]);
            buffer.rewind();
            cb.onMessage(handle, 0, 1, 0, size, 0, positionMs() * 1000);
        }

        /** a frame into the surface the Java side set, as the renderer posts it */
        private void render() {
            Surface target = surface;
            if (target == null) {
                return;
            }
            try {
                Canvas canvas = target.lockCanvas(null);
                target.unlockCanvasAndPost(canvas);
            } catch (RuntimeException e) {
                // the surface was released meanwhile
            }
        }

        private void sei() {
            InputStream in = null;
            try {
                in = openSource();
                for (Mp4Header.Sei sei : Mp4Header.sei(in)) {
                    PlayerCallback cb = callback;
                    if (cb == null || stopped) {
                        return;
                    }
                    if (sei.type == Mp4Header.SEI_USER_DATA_UNREGISTERED && sei.payload.length >= 16) {
                        byte[] uuid = Arrays.copyOf(sei.payload, 16);
                        byte[] data = Arrays.copyOfRange(sei.payload, 16, sei.payload.length);
                        cb.onSeiMeta(handle, positionMs(), new String(data, StandardCharsets.UTF_8), data.length);
                        cb.onCustomizeSeiMeta(handle, uuid, data);
                    } else if (sei.type == Mp4Header.SEI_USER_DATA_REGISTERED) {
                        cb.onUserDefineData(handle, sei.payload, sei.payload.length);
                    }
                }
            } catch (IOException ignored) {
                // the source was read once already; nothing more to report
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        private void msg(int msg, long paramOne, long paramTwo, int size) {
            PlayerCallback cb = callback;
            if (cb != null && !stopped) {
                cb.onPlayerMsg(handle, msg, paramOne, paramTwo, size);
            }
        }

        private InputStream openSource() throws IOException {
            if (source != null && (source.startsWith("http://") || source.startsWith("https://"))) {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new FileNotFoundException(source);
                } else if (code >= 400) {
                    throw new IOException("HTTP " + code);
                }
                bytes = connection.getContentLengthLong();
                return connection.getInputStream();
            }
            String path = source != null && source.startsWith("file://") ? source.substring(7) : source;
            File file = new File(path == null ? "" : path);
            bytes = file.length();
            return new FileInputStream(file);
        }

        /** the fill of the buffer from the position on, as JPLAYER_MSG_STATUS_UPDATE */
        private void buffering() {
            int target = Math.min(BUFFER_MS, Math.max(0, durationMs - (int) positionMs()));
            msg(PlayerCallback.JPLAYER_MSG_STATUS_UPDATE, 0, target, 1);
            msg(PlayerCallback.JPLAYER_MSG_STATUS_UPDATE, target, target, 1);
            msg(PlayerCallback.JPLAYER_MSG_STATUS_UPDATE, 0, 0, 0);
        }

        @Override
        public void run() {
            InputStream in = null;
            try {
                in = openSource();
                header = Mp4Header.read(in);
            } catch (FileNotFoundException e) {
                msg(PlayerCallback.JPLAYER_MSG_ERROR_FILENOTOPEN, -ENOENT, 0, 0);
                return;
            } catch (IOException e) {
                msg(PlayerCallback.JPLAYER_MSG_ERROR_FILENOTOPEN, -EIO, 0, 0);
                return;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            if (header == null || (!header.hasVideo && !header.hasAudio)) {
                msg(PlayerCallback.JPLAYER_MSG_ERROR_FORMATNOTSUPPORT, 0, 0, 0);
                return;
            }
            durationMs = header.durationMs;
            width = header.width;
            height = header.height;
            synchronized (this) {
                position = Math.min(position, durationMs);
            }

            msg(PlayerCallback.JPLAYER_MSG_FILE_OPEN, 0, 0, 0);
            buffering();
            if (header.hasVideo) {
                msg(PlayerCallback.JPLAYER_MSG_VIDEO_SIZE_CHANGE, header.width, header.height, 0);
                msg(PlayerCallback.JPLAYER_MSG_VIDEO_IS_READY, positionMs(), 0, 0);
            }
            if (header.hasAudio) {
                msg(PlayerCallback.JPLAYER_MSG_AUDIO_IS_READY, header.hasVideo ? 1 : 0, 0, 0);
            }
            if (header.hasVideo && surface != null) {
                msg(PlayerCallback.JPLAYER_MSG_DVRENDER, PlayerCallback.DEVICE_RENDER_FIRST_FRAME, 0, 0);
            }
            if (header.hasVideo && analyzeSei) {
                sei();
            }

            boolean completed = false;
            long last = System.nanoTime();
            while (!stopped) {
                try {
                    Thread.sleep(TICK_MS);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.nanoTime();
                int seek = pendingSeek;
                if (seek >= 0) {
                    pendingSeek = -1;
                    synchronized (this) {
                        position = Math.min(seek, durationMs);
                    }
                    completed = false;
                    buffering();
                } else if (!paused && !completed) {
                    synchronized (this) {
                        position = Math.min(durationMs, position + (now - last) / 1e6 * rate);
                    }
                }
                long elapsedMs = (now - last) / 1_000_000L;
                last = now;
                if (header.hasVideo && (!paused || seek >= 0)) {
                    render();
                }
                if (header.hasAudio && !paused && !completed) {
                    audio(elapsedMs);
                }
                if (!completed && positionMs() >= durationMs) {
                    completed = true;
                    msg(PlayerCallback.JPLAYER_MSG_CONNECT_COMPLETE, 0, 0, 0);
                }
            }
        }
    }
}
