/*
 * Runs a JDK HttpServer on a free loopback port with a cached thread pool, so several requests are
 * served at once. The one handler records the request and answers 404 for a missing file.
 * Otherwise it streams the file from the requested offset in 1 KB writes, checking the gate before
 * each write. holdAfter arms a latch that stalls writes at or past the limit, and release opens
 * and clears it. stop releases before shutting down, so no handler stays blocked.
 */
package com.qihoo.livecloud.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The remote side of the download, P2P and local server tests: serves the files of a folder over
 * http on 127.0.0.1 (GET, with "Range: bytes=N-"), records each path asked for, and can hold every
 * answer after a number of bytes until released (a slow source).
 */
public final class SourceServer {
    /**
     * Each entry is the path, plus a space and the Range header when one was sent, e.g. "/a.ts
     * bytes=1024-". It is a copy-on-write list because handlers add to it from pool threads.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private volatile CountDownLatch gate;
    private volatile long holdAfter;

    public SourceServer(final File dir) throws IOException {
        // Port 0 picks a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(path + (range == null ? "" : " " + range));
            // The path, with its leading slash removed, is resolved under dir.
            File file = new File(dir, path.substring(1));
            try {
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                // Only the form "bytes=N-" is read: the text between the six-character prefix and
                // the first dash is the start offset, e.g. "bytes=2048-" gives from = 2048.
                int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
                if (range != null) {
                    exchange.getResponseHeaders().set("Content-Range",
                            "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                }
                // The length is the bytes from the offset to the end, e.g. a 5000-byte file from
                // 2048 sends 2952 bytes with status 206.
                exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                OutputStream out = exchange.getResponseBody();
                for (int pos = from; pos < body.length; pos += 1024) {
                    // The gate is read once per chunk. A release after this read still frees the
                    // wait, because that latch has been counted down.
                    CountDownLatch g = gate;
                    // The check uses the chunk's start offset. With holdAfter 3000, the chunks at
                    // 0, 1024 and 2048 go out and the one at 3072 waits; after 10 s the wait gives
                    // up and the write goes on.
                    if (g != null && pos >= holdAfter) {
                        g.await(10, TimeUnit.SECONDS);
                    }
                    out.write(body, pos, Math.min(1024, body.length - pos));
                    out.flush();
                }
            } catch (IOException | InterruptedException ignored) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** answers stop after this many bytes of a file until release() */
    public void holdAfter(long bytes) {
        // The limit is written before the gate, so a handler that sees the new volatile gate also
        // sees the new limit.
        holdAfter = bytes;
        gate = new CountDownLatch(1);
    }

    public void release() {
        CountDownLatch g = gate;
        // The gate is cleared before the countdown, so handlers that check afterwards pass without
        // waiting.
        gate = null;
        if (g != null) {
            g.countDown();
        }
    }

    public void stop() {
        release();
        server.stop(0);
    }

    /** waits up to 5 s for the condition, running the main looper meanwhile */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs 250 rounds of 20 ms, about 5 s, and returns quietly on timeout. The final idle also
        // runs main-thread work posted just as the condition became true.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
