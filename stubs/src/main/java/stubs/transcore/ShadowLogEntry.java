package stubs.transcore;

import com.qihoo.livecloud.tools.LogEntry;
import com.qihoo.livecloud.tools.LogPrintCallBack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the logger natives of the core library (libtranscore). Loggers have ids (1
 * transport, 2 player, 3 camera, then one per created logger) and levels; a line at or above its
 * logger's level goes to the log callback once logging has started, and every line into name.log
 * in the logger's path.
 */
@Implements(LogEntry.class)
public class ShadowLogEntry {
    public static final int TRANSPORT_ID = 1;
    public static final int PLAYER_ID = 2;
    public static final int CAMERA_ID = 3;

    public static volatile boolean started;
    public static volatile LogPrintCallBack callback;
    public static final Map<Integer, Integer> levels = new ConcurrentHashMap<>();
    public static final Map<Integer, String> paths = new ConcurrentHashMap<>();
    private static final Map<Integer, String> names = new ConcurrentHashMap<>();
    private static final AtomicInteger nextId = new AtomicInteger(CAMERA_ID + 1);

    static {
        names.put(TRANSPORT_ID, "trans");
        names.put(PLAYER_ID, "player");
        names.put(CAMERA_ID, "camera");
    }

    public static void reset() {
        started = false;
        callback = null;
        levels.clear();
        paths.clear();
    }

    @Implementation
    protected static void logstart() {
        started = true;
    }

    @Implementation
    protected static void logsetlogcb(LogPrintCallBack cb) {
        callback = cb;
    }

    @Implementation
    protected static void logsetloglevel(int loggerID, int logLevel) {
        levels.put(loggerID, logLevel);
    }

    @Implementation
    protected static int loggettransportid() {
        return TRANSPORT_ID;
    }

    @Implementation
    protected static int loggetplayerid() {
        return PLAYER_ID;
    }

    @Implementation
    protected static int loggetcameraid() {
        return CAMERA_ID;
    }

    @Implementation
    protected static int logcreatelogger(String loggerName) {
        int id = nextId.getAndIncrement();
        names.put(id, loggerName);
        return id;
    }

    @Implementation
    protected static void logsetlogpath(int loggerID, String path) {
        paths.put(loggerID, path);
    }

    @Implementation
    protected static String loggetlogfiles(int loggerID) {
        File file = logFile(loggerID);
        return file != null && file.exists() ? file.getAbsolutePath() : null;
    }

    @Implementation
    protected static void log(int loggerID, int logLevel, String msg) {
        LogPrintCallBack cb = callback;
        if (started && cb != null && logLevel >= levels.getOrDefault(loggerID, 0)) {
            cb.logPrint(loggerID, logLevel, msg);
        }
        File file = logFile(loggerID);
        if (file != null) {
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(msg + "\n");
            } catch (Exception ignored) {
            }
        }
    }

    private static File logFile(int loggerID) {
        String path = paths.get(loggerID);
        String name = names.get(loggerID);
        return path == null || name == null ? null : new File(path, name + ".log");
    }
}
