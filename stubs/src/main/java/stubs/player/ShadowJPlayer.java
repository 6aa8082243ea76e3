package stubs.player;

import android.view.Surface;

import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.play.jni.JPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
            player.start();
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
        volatile boolean paused;
        volatile boolean muted;
        volatile float rate = 1f;
        volatile float volume = 1f;
        volatile int pendingSeek = -1;
        volatile int durationMs;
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
                return connection.getInputStream();
            }
            String path = source != null && source.startsWith("file://") ? source.substring(7) : source;
            return new FileInputStream(new File(path == null ? "" : path));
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
            Mp4Header header;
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
            synchronized (this) {
                position = Math.min(position, durationMs);
            }

            msg(PlayerCallback.JPLAYER_MSG_FILE_OPEN, 0, 0, 0);
            buffering();
            if (header.hasVideo) {
                msg(PlayerCallback.JPLAYER_MSG_VIDEO_SIZE_CHANGE, header.width, header.height, 0);
                msg(PlayerCallback.JPLAYER_MSG_VIDEO_IS_READY, 0, 0, 0);
            }
            if (header.hasAudio) {
                msg(PlayerCallback.JPLAYER_MSG_AUDIO_IS_READY, header.hasVideo ? 1 : 0, 0, 0);
            }
            if (header.hasVideo && surface != null) {
                msg(PlayerCallback.JPLAYER_MSG_DVRENDER, PlayerCallback.DEVICE_RENDER_FIRST_FRAME, 0, 0);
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
                last = now;
                if (!completed && positionMs() >= durationMs) {
                    completed = true;
                    msg(PlayerCallback.JPLAYER_MSG_CONNECT_COMPLETE, 0, 0, 0);
                }
            }
        }
    }
}
