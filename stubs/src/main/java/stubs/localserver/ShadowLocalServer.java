package stubs.localserver;

import net.renrira.videocloud.LocalServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import stubs.net.CacheProxy;
import stubs.net.CachedSource;

/**
 * Stand-in for the local cache server library (liblocalserver, LocalServer's natives), which is
 * not in this repository: a caching http proxy on 127.0.0.1. Each resource (scheduleId) gets a
 * cache file in the cache dir and a local url that serves the remote file from that cache,
 * fetching over http what is missing and keeping it. Precache fetches the first bytes while
 * precache is on (EnablePrecache; the Java side turns it off on a mobile network); persistence
 * fetches the whole file, reports start, progress and the end to the callback, and copies it into
 * the folder given. With the proxy off (EnableNetwork 0) GetPlayUrl gives the source url back.
 * No DNS cache, https or cache size limit is rebuilt.
 */
@Implements(LocalServer.class)
public class ShadowLocalServer {
    private static final class Resource {
        CachedSource source;
        String key;
        long precache;
        volatile boolean paused;
        volatile boolean ended;
        File saved;
    }

    private static File sCacheDir;
    private static CacheProxy sProxy;
    private static boolean sProxyOn = true;
    private static boolean sPrecacheOn;
    private static volatile LocalServer.CachePersistenceCallback sCallback;
    private static final Map<String, Resource> sResources = new HashMap<>();

    public static synchronized void reset() {
        Destroy();
        sProxyOn = true;
        sPrecacheOn = false;
        sCallback = null;
    }

    @Implementation
    protected static synchronized void Initialize(String cacheDir, String deviceId, String bid,
                                                  Map<String, Object> parameters) {
        sCacheDir = new File(cacheDir);
        if (sProxy == null) {
            try {
                sProxy = new CacheProxy(path -> {
                    synchronized (ShadowLocalServer.class) {
                        for (Resource r : sResources.values()) {
                            if (path.equals("/" + r.key)) {
                                return r.source;
                            }
                        }
                        return null;
                    }
                });
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Implementation
    protected static synchronized void Destroy() {
        for (Resource r : sResources.values()) {
            r.ended = true;
            r.source.stop();
        }
        sResources.clear();
        if (sProxy != null) {
            sProxy.stop();
            sProxy = null;
        }
    }

    private static String localUrl(Resource r) {
        return "http://127.0.0.1:" + sProxy.port() + "/" + r.key;
    }

    /** the resource the command names (source or local url), else the scheduleId's */
    private static Resource find(String scheduleId, String command) {
        for (Resource r : sResources.values()) {
            if (r.source.url.equals(command) || sProxy != null && localUrl(r).equals(command)) {
                return r;
            }
        }
        return sResources.get(scheduleId);
    }

    private static Resource resource(String scheduleId, String command) {
        Resource r = sResources.get(scheduleId);
        if (r == null) {
            r = new Resource();
            try {
                byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(scheduleId.getBytes(StandardCharsets.UTF_8));
                r.key = String.format("%040x", new BigInteger(1, sha1));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            r.source = new CachedSource(command, new File(sCacheDir, r.key));
            sResources.put(scheduleId, r);
        }
        return r;
    }

    @Implementation
    protected static synchronized String GetPlayUrl(String scheduleId, String command) {
        return sProxyOn ? localUrl(resource(scheduleId, command)) : command;
    }

    @Implementation
    protected static synchronized int DoPrecache(String scheduleId, String command, int cacheSize) {
        Resource r = resource(scheduleId, command);
        r.precache = cacheSize;
        if (sPrecacheOn) {
            r.source.start(cacheSize);
        }
        return 0;
    }

    @Implementation
    protected static int CancelPrecache(String scheduleId) {
        Resource r;
        synchronized (ShadowLocalServer.class) {
            r = sResources.get(scheduleId);
            if (r == null) {
                return LocalServer.E_NOT_VIDEO;
            }
            r.precache = 0;
        }
        r.source.stop();
        return 0;
    }

    @Implementation
    protected static void EnablePrecache(int enable) {
        Resource[] resources;
        synchronized (ShadowLocalServer.class) {
            sPrecacheOn = enable != 0;
            resources = sResources.values().toArray(new Resource[0]);
        }
        for (Resource r : resources) {
            if (r.precache > 0 && enable != 0) {
                r.source.start(r.precache);
            } else if (r.precache > 0 && r.saved == null) {
                r.source.stop();
            }
        }
    }

    @Implementation
    protected static synchronized void EnableNetwork(int enable) {
        sProxyOn = enable != 0;
    }

    @Implementation
    protected static synchronized int GetFileCachedSize(String scheduleId, String command,
                                                        LocalServer.CachedSize cachedSize) {
        Resource r = find(scheduleId, command);
        if (r == null) {
            return LocalServer.E_NOT_VIDEO;
        }
        cachedSize.cachedSize = r.source.cached();
        cachedSize.totalSize = r.source.total();
        return 0;
    }

    @Implementation
    protected static synchronized long GetFileAvailedSize(String scheduleId, String command, long currentTrafficByte) {
        Resource r = find(scheduleId, command);
        return r == null ? 0 : Math.max(0, r.source.cached() - currentTrafficByte);
    }

    @Implementation
    protected static void ClearCache() {
        Resource[] resources;
        synchronized (ShadowLocalServer.class) {
            resources = sResources.values().toArray(new Resource[0]);
        }
        for (Resource r : resources) {
            r.source.clear();
        }
    }

    @Implementation
    protected static void SetCachePersistenceCB(LocalServer.CachePersistenceCallback callback) {
        sCallback = callback;
    }

    @Implementation
    protected static int CachePersistence(final String scheduleId, String command, String saveFolder, int forceDown) {
        final Resource r;
        synchronized (ShadowLocalServer.class) {
            r = resource(scheduleId, command);
            if (r.saved != null && !r.ended) {
                return -1;
            }
            String name = new File(URI.create(command).getPath()).getName();
            r.saved = new File(saveFolder, name.isEmpty() ? r.key : name);
            r.ended = false;
            r.paused = false;
        }
        if (forceDown != 0) {
            r.source.clear();
        }
        new Thread(() -> persist(scheduleId, r), "persistence-" + r.key).start();
        return 0;
    }

    private static void persist(String scheduleId, Resource r) {
        LocalServer.CachePersistenceCallback cb = sCallback;
        if (cb != null) {
            cb.onStart(scheduleId);
        }
        r.source.setListener((cached, total, kbSpeed) -> {
            LocalServer.CachePersistenceCallback c = sCallback;
            if (c != null && !r.ended) {
                c.onProgress(scheduleId, cached, total, kbSpeed);
            }
        });
        r.source.start(Long.MAX_VALUE);
        int err = 0;
        String description = null;
        while (!r.source.complete() && !r.ended) {
            if (r.source.failed() && !r.paused) {
                err = LocalServer.E_FILE_IO_FAILED;
                description = "can't read " + r.source.url;
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (r.ended) {
            return;
        }
        if (err == 0) {
            try {
                r.saved.getParentFile().mkdirs();
                Files.copy(r.source.file.toPath(), r.saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                err = LocalServer.E_ACCESS_DENIED;
                description = e.getMessage();
            }
        }
        cb = sCallback;
        if (cb != null) {
            if (err == 0) {
                cb.onSuccess(scheduleId);
            } else {
                cb.onFailed(scheduleId, err, description);
            }
        }
        synchronized (ShadowLocalServer.class) {
            r.ended = true;
        }
    }

    @Implementation
    protected static int CancelCachePersistence(String scheduleId, int clearFiles) {
        Resource r;
        synchronized (ShadowLocalServer.class) {
            r = sResources.get(scheduleId);
            if (r == null || r.saved == null) {
                return LocalServer.E_NOT_VIDEO;
            }
            r.ended = true;
        }
        r.source.stop();
        if (clearFiles != 0) {
            r.source.clear();
            r.saved.delete();
        }
        return 0;
    }

    @Implementation
    protected static int PauseCachePersistence(String scheduleId, int pause) {
        Resource r;
        synchronized (ShadowLocalServer.class) {
            r = sResources.get(scheduleId);
            if (r == null || r.saved == null || r.ended) {
                return LocalServer.E_NOT_VIDEO;
            }
            r.paused = pause != 0;
        }
        if (pause != 0) {
            r.source.stop();
        } else {
            r.source.start(Long.MAX_VALUE);
        }
        return 0;
    }
}
