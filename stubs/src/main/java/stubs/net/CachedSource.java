package stubs.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One remote file kept in a local cache file, for the stand-ins of the caching libraries (P2P
 * engine, local server). The cache holds the file from its start on, without gaps: a fetch thread
 * asks the source (http, with a Range from what is cached) for the rest and appends it, up to an
 * optional limit; readers wait for the bytes they need and start a fetch when none runs. A stopped
 * fetch ends at its next piece without keeping it. The total size comes from the source's answer
 * (0 while unknown).
 */
public final class CachedSource {
    /** told after each piece appended: cached bytes, total, speed of this fetch in KB/s */
    public interface Listener {
        void onProgress(long cached, long total, double kbSpeed);
    }

    public final String url;
    public final File file;
    private long cached;
    private long total;
    /** bytes read from the network in all, and by the running fetch since it started */
    private long fetched;
    private long fetchedNow;
    private long fetchStartNs;
    private long limit = Long.MAX_VALUE;
    private boolean failed;
    /** the running fetch, and the number of the latest one: an older one stops */
    private Thread fetcher;
    private int generation;
    private volatile Listener listener;

    public CachedSource(String url, File file) {
        this.url = url;
        this.file = file;
        this.cached = file.length();
    }

    public synchronized long cached() {
        return cached;
    }

    public synchronized long total() {
        return total;
    }

    /** bytes read from the network since this source was made */
    public synchronized long fetched() {
        return fetched;
    }

    /** bytes per second of the running fetch, 0 when none runs */
    public synchronized long speed() {
        long ns = System.nanoTime() - fetchStartNs;
        return fetcher == null || ns <= 0 ? 0 : fetchedNow * 1_000_000_000L / ns;
    }

    public synchronized boolean complete() {
        return total > 0 && cached >= total;
    }

    /** the last fetch ended on an error of the source */
    public synchronized boolean failed() {
        return failed;
    }

    /** a fetch still reads (one that has all the file counts as ended) */
    public synchronized boolean running() {
        return fetcher != null && !complete();
    }

    private synchronized boolean current(int fetch) {
        return fetch == generation;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** fetches the rest of the file, or up to limit bytes from its start, unless one runs */
    public synchronized void start(long limit) {
        this.limit = limit;
        if (fetcher != null || complete() || cached >= limit) {
            return;
        }
        failed = false;
        fetchStartNs = System.nanoTime();
        fetchedNow = 0;
        final int fetch = ++generation;
        fetcher = new Thread(() -> fetch(fetch), "cache-" + file.getName());
        fetcher.setDaemon(true);
        fetcher.start();
    }

    /** stops the fetch; what it read stays */
    public synchronized void stop() {
        generation++;
        fetcher = null;
        notifyAll();
    }

    /** stops the fetch and drops the cached bytes */
    public synchronized void clear() {
        stop();
        file.delete();
        cached = 0;
    }

    private void fetch(int fetch) {
        try {
            long from = cached();
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            if (from > 0) {
                c.setRequestProperty("Range", "bytes=" + from + "-");
            }
            int code = c.getResponseCode();
            if (code == 416 && from > 0) {
                synchronized (this) {
                    total = current(fetch) ? from : total;
                }
                return;
            }
            if (code != 200 && code != 206) {
                throw new IOException("HTTP " + code);
            }
            long length = c.getContentLengthLong();
            try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(file, true)) {
                if (code == 200 && from > 0) {
                    in.skipNBytes(from);
                    length -= from;
                }
                synchronized (this) {
                    if (!current(fetch)) {
                        return;
                    }
                    total = length < 0 ? 0 : from + length;
                }
                byte[] buf = new byte[16 * 1024];
                while (true) {
                    int n = (int) Math.min(buf.length, limit - cached());
                    if (n <= 0 || (n = in.read(buf, 0, n)) < 0) {
                        break;
                    }
                    synchronized (this) {
                        if (!current(fetch)) {
                            return;
                        }
                        out.write(buf, 0, n);
                        cached += n;
                        fetched += n;
                        fetchedNow += n;
                        notifyAll();
                    }
                    Listener l = listener;
                    if (l != null) {
                        l.onProgress(cached(), total(), speed() / 1024.0);
                    }
                }
            }
            synchronized (this) {
                if (total == 0 && current(fetch) && cached < limit) {
                    total = cached;
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                failed = current(fetch);
            }
        } finally {
            synchronized (this) {
                if (current(fetch)) {
                    fetcher = null;
                }
                notifyAll();
            }
        }
    }

    /**
     * Reads cached bytes at pos, fetching the rest when they are not there yet; -1 at the end of
     * the file or when the source does not give them.
     */
    public int read(long pos, byte[] buf) throws IOException {
        synchronized (this) {
            boolean started = false;
            while (cached <= pos && !(total > 0 && pos >= total)) {
                if (fetcher == null) {
                    if (started) {
                        return -1;
                    }
                    start(Long.MAX_VALUE);
                    started = true;
                }
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (cached <= pos) {
                return -1;
            }
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(pos);
            return raf.read(buf, 0, (int) Math.min(buf.length, cached() - pos));
        }
    }
}
