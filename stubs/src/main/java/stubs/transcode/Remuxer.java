package stubs.transcode;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One instance of the transcoder library's stand-in (see ShadowTranscode): it copies the MP4
 * container it reads (a file path, a file:// or an http URL) to the output over the requested
 * time range. The output holds the source's ftyp, its moov with the durations (mvhd, tkhd) set
 * to the range (and the video track's size set to the canvas when one is given), and the part of
 * the media data that falls in the range, taken in proportion to time. Progress (percent) goes
 * to the callback as the media data is copied, then the end or an error. No demuxer, decoder,
 * encoder or sample table is rebuilt.
 */
final class Remuxer {
    interface Callback {
        void onMsg(long command, long param);
    }

    static final long COMMAND_ERROR = -1;
    static final long COMMAND_SUCCESS = 0;
    static final long COMMAND_PROGRESS = 1;

    private static final AtomicLong sNextHandle = new AtomicLong(0x100);
    private static final Map<Long, Remuxer> sInstances = new ConcurrentHashMap<>();

    private volatile boolean cancelled;
    private Thread thread;
    /** the stream forms report their destroy to the callback of their start */
    volatile Callback destroyCallback;

    static long create() {
        long handle = sNextHandle.getAndIncrement();
        sInstances.put(handle, new Remuxer());
        return handle;
    }

    static Remuxer get(long handle) {
        return sInstances.get(handle);
    }

    static int destroy(long handle) {
        Remuxer remuxer = sInstances.remove(handle);
        if (remuxer == null) {
            return -1;
        }
        remuxer.cancel();
        return 0;
    }

    static void reset() {
        for (long handle : sInstances.keySet()) {
            destroy(handle);
        }
    }

    void cancel() {
        cancelled = true;
    }

    /**
     * Starts the copy on the library's own thread; -1 when this instance already runs one. An
     * error is reported as errorCommand/errorParam.
     */
    synchronized int start(final String in, final String out, final long startMs, final long endMs, final int width,
                           final int height, final long errorCommand, final long errorParam, final Callback cb) {
        if (thread != null) {
            return -1;
        }
        thread = new Thread(() -> {
            try {
                if (copy(in, out, startMs, endMs, width, height, cb) && !cancelled) {
                    cb.onMsg(COMMAND_SUCCESS, 0);
                }
            } catch (IOException e) {
                if (!cancelled) {
                    cb.onMsg(errorCommand, errorParam);
                }
            }
        }, "remux");
        thread.start();
        return 0;
    }

    static InputStream open(String source) throws IOException {
        return source.contains("://") ? new URL(source).openStream() : new FileInputStream(source);
    }

    static int fourcc(String s) {
        return ByteBuffer.wrap(s.getBytes(StandardCharsets.US_ASCII)).getInt();
    }

    /** the top-level boxes up to the media data: ftyp and moov payloads, and the mdat's */
    static final class Head {
        byte[] ftyp;
        byte[] moov;
        /** the media data when it stands before moov, else null and mdatSize of it waits in the stream */
        byte[] mdat;
        long mdatSize = -1;
    }

    static Head readHead(DataInputStream data, boolean needMdat) throws IOException {
        Head head = new Head();
        while (head.moov == null || needMdat && head.mdat == null && head.mdatSize < 0) {
            long size;
            int type;
            try {
                size = data.readInt() & 0xffffffffL;
                type = data.readInt();
            } catch (EOFException e) {
                break;
            }
            long header = 8;
            if (size == 1) {
                size = data.readLong();
                header = 16;
            }
            if (size != 0 && (size < header || size - header > Integer.MAX_VALUE)) {
                throw new IOException("bad box");
            }
            if (type == fourcc("mdat") && head.moov != null && size != 0) {
                head.mdatSize = size - header;
                break;
            }
            byte[] payload = size == 0 ? data.readAllBytes() : data.readNBytes((int) (size - header));
            if (type == fourcc("ftyp")) {
                head.ftyp = payload;
            } else if (type == fourcc("moov")) {
                head.moov = payload;
            } else if (type == fourcc("mdat")) {
                head.mdat = payload;
            }
        }
        if (head.moov == null || needMdat && head.mdat == null && head.mdatSize < 0) {
            throw new IOException("no MP4");
        }
        return head;
    }

    /** calls back for each child box of [start, end): type, payload start, payload end */
    interface Visitor {
        void box(int type, int start, int end);
    }

    static void children(ByteBuffer b, int start, int end, Visitor visitor) {
        int pos = start;
        while (pos + 8 <= end) {
            int size = b.getInt(pos);
            if (size < 8 || pos + size > end) {
                return;
            }
            visitor.box(b.getInt(pos + 4), pos + 8, pos + size);
            pos += size;
        }
    }

    /** the handler of a trak (vide, soun) and the sample entry format of its stsd */
    static int[] handlerAndFormat(final ByteBuffer b, int start, int end) {
        final int[] found = new int[2];
        children(b, start, end, (type, s, e) -> {
            if (type == fourcc("mdia")) {
                children(b, s, e, (t, hs, he) -> {
                    if (t == fourcc("hdlr") && hs + 12 <= he) {
                        found[0] = b.getInt(hs + 8);
                    } else if (t == fourcc("minf")) {
                        children(b, hs, he, (t2, ms, me) -> {
                            if (t2 == fourcc("stbl")) {
                                children(b, ms, me, (t3, ss, se) -> {
                                    if (t3 == fourcc("stsd") && ss + 16 <= se) {
                                        found[1] = b.getInt(ss + 12);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
        return found;
    }

    private boolean copy(String in, String out, long startMs, long endMs, final int width, final int height,
                         Callback cb) throws IOException {
        try (DataInputStream data = new DataInputStream(open(in))) {
            Head head = readHead(data, true);
            final ByteBuffer moov = ByteBuffer.wrap(head.moov);
            final int[] mvhd = new int[1];
            children(moov, 0, head.moov.length, (type, s, e) -> {
                if (type == fourcc("mvhd")) {
                    mvhd[0] = s;
                }
            });
            boolean v1 = head.moov[mvhd[0]] == 1;
            long timescale = moov.getInt(mvhd[0] + (v1 ? 20 : 12)) & 0xffffffffL;
            long duration = v1 ? moov.getLong(mvhd[0] + 24) : moov.getInt(mvhd[0] + 16) & 0xffffffffL;
            long durationMs = timescale == 0 ? 0 : duration * 1000 / timescale;
            long from = Math.max(0, Math.min(startMs, durationMs));
            long to = endMs <= 0 || endMs > durationMs ? durationMs : endMs;
            if (to <= from) {
                throw new IOException("empty range");
            }
            final long rangeDuration = (to - from) * timescale / 1000;
            if (v1) {
                moov.putLong(mvhd[0] + 24, rangeDuration);
            } else {
                moov.putInt(mvhd[0] + 16, (int) rangeDuration);
            }
            children(moov, 0, head.moov.length, (type, s, e) -> {
                if (type != fourcc("trak")) {
                    return;
                }
                boolean video = handlerAndFormat(moov, s, e)[0] == fourcc("vide");
                children(moov, s, e, (t, ts, te) -> {
                    if (t == fourcc("tkhd")) {
                        boolean tv1 = moov.get(ts) == 1;
                        if (tv1) {
                            moov.putLong(ts + 28, rangeDuration);
                        } else {
                            moov.putInt(ts + 20, (int) rangeDuration);
                        }
                        int size = ts + (tv1 ? 88 : 76);
                        if (video && width > 0 && height > 0 && size + 8 <= te) {
                            moov.putInt(size, width << 16).putInt(size + 4, height << 16);
                        }
                    }
                });
            });

            long length = head.mdat != null ? head.mdat.length : head.mdatSize;
            long first = length * from / durationMs;
            long last = length * to / durationMs;
            InputStream media = head.mdat != null ? new java.io.ByteArrayInputStream(head.mdat) : data;
            media.skipNBytes(first);
            try (OutputStream o = new BufferedOutputStream(new FileOutputStream(out))) {
                if (head.ftyp != null) {
                    o.write(box("ftyp", head.ftyp));
                }
                o.write(box("moov", head.moov));
                o.write(ByteBuffer.allocate(8).putInt((int) (8 + last - first)).putInt(fourcc("mdat")).array());
                byte[] buf = new byte[8 * 1024];
                long copied = 0;
                int percent = -1;
                while (copied < last - first) {
                    if (cancelled) {
                        return false;
                    }
                    int n = media.read(buf, 0, (int) Math.min(buf.length, last - first - copied));
                    if (n < 0) {
                        throw new EOFException();
                    }
                    o.write(buf, 0, n);
                    copied += n;
                    if ((int) (copied * 100 / (last - first)) != percent) {
                        percent = (int) (copied * 100 / (last - first));
                        cb.onMsg(COMMAND_PROGRESS, percent);
                    }
                }
            }
            return true;
        }
    }

    private static byte[] box(String type, byte[] payload) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ByteBuffer.allocate(8).putInt(8 + payload.length).putInt(fourcc(type)).array());
        out.write(payload);
        return out.toByteArray();
    }
}
