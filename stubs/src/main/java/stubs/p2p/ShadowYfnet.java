package stubs.p2p;

import com.dravilix.net.Yfnet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.net.CacheProxy;
import stubs.net.CachedSource;

/**
 * Stand-in for the P2P engine library (libyfnet_360, com.dravilix.net.Yfnet's natives), which is
 * not in this repository. There are no peers: a task downloads its source over http (counted as
 * CDN bytes) into a file named by its hash in the cache dir, in the background while it runs, and
 * the engine's local http server (port reported through the callback id 4 at Init) serves
 * /yfhttpagent/<hash> from that cache, fetching what is missing. Task info is read from the cache;
 * a finished task is reported through callback id 0. The usable space (SetSpaceCanUse, in MB) is
 * kept by dropping the caches of the oldest tasks that don't run when a task is made. No app token
 * is registered with the engine: Init keeps the paths, the callback and the local port it is given,
 * then refuses every token with E_NET_AUTH_FAIL. No peer network or upload is rebuilt.
 */
@Implements(Yfnet.class)
public class ShadowYfnet {
    private static final int MB = 1024 * 1024;
    private static File sCacheDir;
    private static CacheProxy sProxy;
    private static volatile Object sEngine;
    private static volatile Method sCallback;
    private static int sSpaceMb = Integer.MAX_VALUE / MB;
    private static final Map<String, CachedSource> sTasks = new LinkedHashMap<>();

    public static synchronized void reset() {
        Clear();
        sSpaceMb = Integer.MAX_VALUE / MB;
    }

    @Implementation
    protected static int SetDeviceInfo(String deviceModel, String androidVersion) {
        return Yfnet.E_NET_OK;
    }

    @Implementation
    protected int Init(String pathname, String dbPathname, String hwAuthorization, Object obj, String callBack) {
        synchronized (ShadowYfnet.class) {
            File dir = new File(dbPathname);
            if (!new File(pathname).isDirectory() || !dir.isDirectory()) {
                return Yfnet.E_NET_PATH_NOT_ACCESS;
            }
            if (sProxy == null) {
                try {
                    sProxy = new CacheProxy(path -> {
                        String[] parts = path.split("/");
                        synchronized (ShadowYfnet.class) {
                            return parts.length > 2 && "yfhttpagent".equals(parts[1]) ? sTasks.get(parts[2]) : null;
                        }
                    });
                } catch (IOException e) {
                    return Yfnet.E_NET_BIND_LOCAL_HTTP_PORT_FAIL;
                }
            }
            sCacheDir = dir;
            try {
                sCallback = obj.getClass().getDeclaredMethod(callBack, int.class, int.class, String.class);
            } catch (NoSuchMethodException e) {
                return Yfnet.E_NET_ERROR_PARA;
            }
            sCallback.setAccessible(true);
            sEngine = obj;
        }
        callBack(4, sProxy.port(), "");
        return Yfnet.E_NET_AUTH_FAIL;
    }

    /** calls the engine's Java callback, as the library does from its own threads */
    private static void callBack(int id, int param, String value) {
        Object engine = sEngine;
        Method method = sCallback;
        if (engine != null) {
            try {
                method.invoke(engine, id, param, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Implementation
    protected static synchronized int Clear() {
        for (CachedSource task : sTasks.values()) {
            task.stop();
        }
        sTasks.clear();
        if (sProxy != null) {
            sProxy.stop();
            sProxy = null;
        }
        sEngine = null;
        sCacheDir = null;
        return Yfnet.E_NET_OK;
    }

    @Implementation
    protected static synchronized int CreateTask(String strUrl, String pathName, byte[] strHash) {
        if (sCacheDir == null) {
            return Yfnet.E_NET_NO_INIT;
        }
        String hash;
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(strUrl.getBytes(StandardCharsets.UTF_8));
            hash = String.format("%040x", new BigInteger(1, sha1));
        } catch (Exception e) {
            return Yfnet.E_NET_CREATE_TASK_FAILED;
        }
        System.arraycopy(hash.getBytes(StandardCharsets.US_ASCII), 0, strHash, 0, 40);
        CachedSource task = sTasks.get(hash);
        if (task == null) {
            final CachedSource made = new CachedSource(strUrl, new File(sCacheDir, hash));
            made.setListener((cached, total, kbSpeed) -> {
                if (cached == total) {
                    callBack(0, 0, hash);
                }
            });
            sTasks.put(hash, made);
            task = made;
        }
        long used = 0;
        for (CachedSource t : sTasks.values()) {
            used += t.cached();
        }
        for (CachedSource t : sTasks.values()) {
            if (used <= (long) sSpaceMb * MB) {
                break;
            }
            if (t != task && !t.running()) {
                used -= t.cached();
                t.clear();
            }
        }
        return task.complete() ? Yfnet.E_NET_TASK_FINISH : Yfnet.E_NET_OK;
    }

    @Implementation
    protected static synchronized int RunTask(String strHash) {
        CachedSource task = sTasks.get(strHash);
        if (task == null) {
            return sCacheDir == null ? Yfnet.E_NET_NO_INIT : Yfnet.E_NET_NO_TASK_BY_HASH;
        }
        task.start(Long.MAX_VALUE);
        return task.complete() ? Yfnet.E_NET_TASK_FINISH : Yfnet.E_NET_OK;
    }

    @Implementation
    protected static int PauseTask(String strHash) {
        CachedSource task;
        synchronized (ShadowYfnet.class) {
            task = sTasks.get(strHash);
            if (task == null) {
                return sCacheDir == null ? Yfnet.E_NET_NO_INIT : Yfnet.E_NET_NO_TASK_BY_HASH;
            }
        }
        task.stop();
        return Yfnet.E_NET_OK;
    }

    @Implementation
    protected static int SetPlayingStatus(String strHash, boolean bStatus) {
        return Yfnet.E_NET_OK;
    }

    @Implementation
    protected static synchronized int SetSpaceCanUse(int nSize) {
        sSpaceMb = nSize;
        return Yfnet.E_NET_OK;
    }

    @Implementation
    protected static int EnableUpload(boolean bStatus) {
        return bStatus ? Yfnet.E_NET_OK : Yfnet.E_NET_FALSE;
    }

    @Implementation
    protected static synchronized int SetVideoDuration(String strHash, int duration) {
        return sTasks.containsKey(strHash) ? Yfnet.E_NET_OK : Yfnet.E_NET_NO_TASK_BY_HASH;
    }

    @Implementation
    protected static synchronized int QueryTaskInfo(String strHash,
            @org.robolectric.annotation.ClassName("com.dravilix.net.Yfnet$InnerTinfo") Object tinfo) {
        CachedSource task = sTasks.get(strHash);
        if (task == null) {
            return Yfnet.E_NET_NO_TASK_BY_HASH;
        }
        long[] values = {task.total(), task.cached(), task.fetched(), task.speed(), task.speed()};
        String[] names = {"fileSize", "downloadedSize", "cdnDownSize", "downloadSpeed", "cdnDownSpeed"};
        try {
            for (int i = 0; i < names.length; i++) {
                java.lang.reflect.Field field = tinfo.getClass().getDeclaredField(names[i]);
                field.setAccessible(true);
                field.setLong(tinfo, values[i]);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return Yfnet.E_NET_OK;
    }

    @Implementation
    protected static int CleanCache() {
        CachedSource[] tasks;
        synchronized (ShadowYfnet.class) {
            tasks = sTasks.values().toArray(new CachedSource[0]);
        }
        for (CachedSource task : tasks) {
            task.clear();
        }
        return Yfnet.E_NET_OK;
    }

    @Implementation
    protected static synchronized long GetContinuousCacheSizeFromPos(String strHash, long llStartPos) {
        CachedSource task = sTasks.get(strHash);
        return task == null ? 0 : Math.max(0, task.cached() - llStartPos);
    }
}
