/*
 * Static fields hold all state, shared by every session: init must run before createNewSession
 * will hand out ids, and setCallBack decides where events go. Connect returns at once, and its
 * events reach the callback later on a new thread named "publish-" plus the session id, so a
 * caller must wait for them. FreeSession, by contrast, sends the finish event on the caller's own
 * thread, and only if the session was connected; it then moves the session from sessions to freed,
 * where its quitState and counts stay readable. Last returns the live session with the highest id.
 */
package stubs.publisher;

import android.content.Context;

import com.qihoo.livecloud.cloudcontrol.CloudControlPublisher;
import com.qihoo.livecloud.recorder.Publish;
import com.qihoo.livecloud.recorder.callback.RecorderCallBack;
import com.qihoo.livecloud.recorder.info.MediaTransportInfo;
import com.qihoo.livecloud.recorder.setting.MediaSettings;
import com.qihoo.livecloud.recorder.setting.PublishSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the publisher library (the natives of recorder.Publish). No RTMP server or encoder
 * is rebuilt: a session keeps the settings it is given; connect checks the push address
 * (rtmp://host[:port]/app/stream) or, for a file-only session, the record file, and answers
 * through Publish's callback as the library does (1 connected, 7 stream connected; 8 finished when
 * the session is freed); frames and samples fed to a connected session are counted with their
 * bytes for getMediaTransportInfo (a video frame is a key frame every IDR interval) and, while not
 * paused, written to the session's record file as records of type (1 video, 0 audio), timestamp,
 * length and the data. Watermarks are kept as given. mp4optimize copies the record to its new
 * name.
 */
@Implements(Publish.class)
public class ShadowPublish {
    public static final String VERSION = "3.4.1.0";
    public static final int EVENT_CONNECTED = 1;
    public static final int EVENT_STREAM_CONNECT = 7;
    public static final int EVENT_STREAM_FINISH = 8;
    public static final int TERROR_INVALID_HANDLE = -1;
    public static final int TERROR_INVALID_PARAM = -2;

    /** One watermark as given: NV21 pixels, their alpha, top-left and size. */
    public static final class WaterMark {
        public final byte[] nv21;
        public final byte[] alpha;
        public final int left;
        public final int top;
        public final int width;
        public final int height;

        WaterMark(byte[] nv21, byte[] alpha, int left, int top, int width, int height) {
            this.nv21 = nv21;
            this.alpha = alpha;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }

    public static final class Session {
        public final int id;
        public final PublishSettings settings;
        public volatile MediaSettings media;
        public volatile boolean connected;
        public volatile boolean paused;
        public volatile boolean waterMarkOn = true;
        public volatile int quitState = -1;
        public final List<WaterMark> waterMarks = new CopyOnWriteArrayList<>();
        public final MediaTransportInfo counts = new MediaTransportInfo();
        long videoFrames;
        DataOutputStream record;

        Session(int id, PublishSettings settings) {
            this.id = id;
            this.settings = settings;
        }
    }

    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static volatile boolean inited;
    private static volatile RecorderCallBack callBack;
    public static volatile Context appContext;
    public static volatile CloudControlPublisher cloudControl;
    public static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    /** Sessions freed, by id, put once the finish event has been answered. */
    public static final Map<Integer, Session> freed = new ConcurrentHashMap<>();

    /** Drops the sessions; the library stays initialised and keeps its callback, as Publish does. */
    public static void reset() {
        for (Session s : sessions.values()) {
            close(s);
        }
        sessions.clear();
        freed.clear();
        appContext = null;
        cloudControl = null;
    }

    public static Session last() {
        Session last = null;
        for (Session s : sessions.values()) {
            if (last == null || s.id > last.id) {
                last = s;
            }
        }
        return last;
    }

    @Implementation
    protected static int init() {
        inited = true;
        return 0;
    }

    @Implementation
    protected static int uninit() {
        inited = false;
        return 0;
    }

    @Implementation
    protected static int setCallBack(RecorderCallBack cb) {
        callBack = cb;
        return 0;
    }

    @Implementation
    protected static int setAppContext(Context context) {
        appContext = context;
        return 0;
    }

    @Implementation
    protected static void setcloudcontrol(CloudControlPublisher cloudControlPublisher) {
        cloudControl = cloudControlPublisher;
    }

    @Implementation
    protected static String getNativeVersion() {
        return VERSION;
    }

    @Implementation
    protected static int createNewSession(PublishSettings publish) {
        if (!inited || publish == null) {
            return -1;
        }
        Session s = new Session(nextId.getAndIncrement(), publish);
        sessions.put(s.id, s);
        return s.id;
    }

    @Implementation
    protected static int freeSession(int sessionID, int quitState, boolean autoStop) {
        Session s = sessions.remove(sessionID);
        if (s == null) {
            return -1;
        }
        s.quitState = quitState;
        close(s);
        if (s.connected) {
            s.connected = false;
            answer(s, EVENT_STREAM_FINISH, quitState);
        }
        freed.put(sessionID, s);
        return sessionID;
    }

    @Implementation
    protected static int setMediaSetting(int sessionId, MediaSettings settings) {
        Session s = sessions.get(sessionId);
        if (s == null) {
            return TERROR_INVALID_HANDLE;
        }
        if (settings == null) {
            return TERROR_INVALID_PARAM;
        }
        s.media = settings;
        return 0;
    }

    @Implementation
    protected static int setWaterMarkState(int sessionID, boolean open) {
        Session s = sessions.get(sessionID);
        if (s == null) {
            return TERROR_INVALID_HANDLE;
        }
        s.waterMarkOn = open;
        return 0;
    }

    @Implementation
    protected static int addWaterMark(int sessionID, byte[] recdata, int datalen, byte[] wdata, int wdatalen,
                                      int leftmargin, int topmargin, int width, int height) {
        Session s = sessions.get(sessionID);
        if (s == null) {
            return TERROR_INVALID_HANDLE;
        }
        if (width <= 0 || height <= 0 || datalen != width * height * 3 / 2 || wdatalen != width * height) {
            return TERROR_INVALID_PARAM;
        }
        s.waterMarks.add(new WaterMark(recdata, wdata, leftmargin, topmargin, width, height));
        return 0;
    }

    @Implementation
    protected static int removeAllWaterMark(int sessionID) {
        Session s = sessions.get(sessionID);
        if (s == null) {
            return TERROR_INVALID_HANDLE;
        }
        s.waterMarks.clear();
        return 0;
    }

    @Implementation
    protected static int connect(int sessionID) {
        final Session s = sessions.get(sessionID);
        if (s == null) {
            return TERROR_INVALID_HANDLE;
        }
        String file = s.settings.getMp4FileName();
        boolean toServer = s.settings.getOnlyToFile() == 0;
        if (toServer && !validPushAddress(s.settings.getRtmpPushAddr())) {
            return TERROR_INVALID_PARAM;
        }
        if (file != null && !file.isEmpty()) {
            try {
                s.record = new DataOutputStream(new FileOutputStream(file));
            } catch (IOException e) {
                return TERROR_INVALID_PARAM;
            }
        } else if (!toServer) {
            return TERROR_INVALID_PARAM;
        }
        s.connected = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (s.settings.getOnlyToFile() == 0) {
                    answer(s, EVENT_CONNECTED, 0);
                }
                answer(s, EVENT_STREAM_CONNECT, 0);
            }
        }, "publish-" + sessionID).start();
        return 0;
    }

    private static boolean validPushAddress(String address) {
        if (address == null) {
            return false;
        }
        try {
            URI uri = new URI(address);
            String path = uri.getPath();
            return ("rtmp".equals(uri.getScheme()) || "rtmps".equals(uri.getScheme()))
                    && uri.getHost() != null && path != null && path.split("/").length >= 3;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected static int pause(int sessionID) {
        Session s = sessions.get(sessionID);
        if (s == null) {
            return TERROR_INVALID_HANDLE;
        }
        s.paused = true;
        return 0;
    }

    @Implementation
    protected static int resume(int sessionID) {
        Session s = sessions.get(sessionID);
        if (s == null) {
            return TERROR_INVALID_HANDLE;
        }
        s.paused = false;
        return 0;
    }

    @Implementation
    protected static int encode(int sessionID, byte[] inData, int inLen, int stride, long timestamp) {
        return feed(sessions.get(sessionID), stride, inData, inLen, timestamp);
    }

    @Implementation
    protected static int encodeWithExtenddata(int sessionID, byte[] inData, int inLen, String extendData, int stride,
                                              long timestamp) {
        return feed(sessions.get(sessionID), stride, inData, inLen, timestamp);
    }

    @Implementation
    protected static int encodeWithExtenddata2(int sessionID, byte[] inData, int inLen, byte[] extendData,
                                               int extendDataLen, int stride, long timestamp) {
        return feed(sessions.get(sessionID), stride, inData, inLen, timestamp);
    }

    @Implementation
    protected static int encode2(int sessionID, byte[] y, int yStride, byte[] u, int uStride, byte[] v, int vStride,
                                 int stride, long timestamp) {
        byte[] frame = new byte[y.length + u.length + v.length];
        System.arraycopy(y, 0, frame, 0, y.length);
        System.arraycopy(u, 0, frame, y.length, u.length);
        System.arraycopy(v, 0, frame, y.length + u.length, v.length);
        return feed(sessions.get(sessionID), stride, frame, frame.length, timestamp);
    }

    /** type 1 video, 0 audio */
    private static int feed(Session s, int type, byte[] data, int len, long timestamp) {
        if (s == null) {
            return TERROR_INVALID_HANDLE;
        }
        if (data == null || len < 0 || len > data.length) {
            return TERROR_INVALID_PARAM;
        }
        synchronized (s) {
            MediaTransportInfo c = s.counts;
            boolean video = type == 1;
            boolean key = false;
            if (video) {
                int idr = s.media != null && s.media.getIDRInterval() > 0 ? s.media.getIDRInterval() : 1;
                key = s.videoFrames++ % idr == 0;
                add(c, key ? "video_Iframes_recv" : "video_Pframes_recv", 1);
            } else {
                add(c, "audio_frames_recv", 1);
            }
            add(c, "bytes_recv", len);
            if (!s.connected) {
                return 0;
            }
            if (s.paused) {
                add(c, video ? (key ? "video_Iframes_dropped" : "video_Pframes_dropped") : "audio_frames_dropped", 1);
                add(c, "bytes_dropped", len);
                return 0;
            }
            add(c, "bytes_queued", len);
            if (s.settings.getOnlyToFile() == 0) {
                add(c, video ? (key ? "video_Iframes_sent" : "video_Pframes_sent") : "audio_frames_sent", 1);
                add(c, "bytes_sent", len);
            }
            if (s.record != null) {
                try {
                    s.record.writeByte(type);
                    s.record.writeLong(timestamp);
                    s.record.writeInt(len);
                    s.record.write(data, 0, len);
                } catch (IOException e) {
                    return TERROR_INVALID_PARAM;
                }
            }
        }
        return 0;
    }

    @Implementation
    protected static int getMediaTransportInfo(int sessionID, MediaTransportInfo info) {
        Session s = sessions.get(sessionID);
        if (s == null || info == null) {
            return TERROR_INVALID_HANDLE;
        }
        synchronized (s) {
            try {
                for (Field f : MediaTransportInfo.class.getDeclaredFields()) {
                    f.setAccessible(true);
                    if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                        f.set(info, f.get(s.counts));
                    }
                }
            } catch (IllegalAccessException e) {
                return TERROR_INVALID_PARAM;
            }
        }
        return 0;
    }

    @Implementation
    protected static int mp4optimize(String filename, String newFilename) {
        File src = new File(filename);
        if (!src.isFile() || src.length() == 0) {
            return 0;
        }
        if (newFilename == null) {
            return 1;
        }
        try {
            Files.copy(src.toPath(), new File(newFilename).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    private static void add(MediaTransportInfo info, String field, long n) {
        try {
            Field f = MediaTransportInfo.class.getDeclaredField(field);
            f.setAccessible(true);
            if (f.getType() == int.class) {
                f.setInt(info, f.getInt(info) + (int) n);
            } else {
                f.setLong(info, f.getLong(info) + n);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(field, e);
        }
    }

    private static void answer(Session s, int event, int result) {
        RecorderCallBack cb = callBack;
        if (cb != null) {
            cb.recorderState(s.id, event, result, s.settings.getSid());
        }
    }

    private static void close(Session s) {
        synchronized (s) {
            if (s.record != null) {
                try {
                    s.record.close();
                } catch (IOException ignored) {
                }
                s.record = null;
            }
        }
    }
}
