package stubs.player;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what the native player's stand-in needs from an MP4 (ISO BMFF) file: the duration from
 * moov/mvhd, the video size from the tkhd of the video track, and whether an audio track exists
 * (mdia/hdlr). The top-level boxes before moov are skipped, so moov may stand before or after
 * mdat. Returns null for a stream that holds no moov.
 */
final class Mp4Header {
    int durationMs;
    int width;
    int height;
    boolean hasVideo;
    boolean hasAudio;

    private Mp4Header() {
    }

    static Mp4Header read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        while (true) {
            long size;
            int type;
            try {
                size = data.readInt() & 0xffffffffL;
                type = data.readInt();
            } catch (EOFException e) {
                return null;
            }
            long header = 8;
            if (size == 1) {
                size = data.readLong();
                header = 16;
            }
            if (type == fourcc("moov")) {
                if (size < header || size - header > Integer.MAX_VALUE) {
                    return null;
                }
                byte[] moov = new byte[(int) (size - header)];
                data.readFully(moov);
                Mp4Header info = new Mp4Header();
                info.parseMoov(moov);
                return info;
            }
            if (size == 0 || size < header) {
                return null;
            }
            skipFully(data, size - header);
        }
    }

    private static void skipFully(DataInputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }

    static int fourcc(String s) {
        return (s.charAt(0) << 24) | (s.charAt(1) << 16) | (s.charAt(2) << 8) | s.charAt(3);
    }

    private static int u32(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    private static long u64(byte[] b, int off) {
        return ((long) u32(b, off) << 32) | (u32(b, off + 4) & 0xffffffffL);
    }

    /** the child boxes of [start, end): calls back with type, payload start and payload end */
    private interface BoxVisitor {
        void box(int type, int start, int end);
    }

    private static void children(byte[] b, int start, int end, BoxVisitor visitor) {
        int pos = start;
        while (pos + 8 <= end) {
            int size = u32(b, pos);
            int type = u32(b, pos + 4);
            if (size < 8 || pos + size > end) {
                return;
            }
            visitor.box(type, pos + 8, pos + size);
            pos += size;
        }
    }

    private void parseMoov(final byte[] b) {
        children(b, 0, b.length, new BoxVisitor() {
            @Override
            public void box(int type, int start, int end) {
                if (type == fourcc("mvhd")) {
                    boolean v1 = b[start] == 1;
                    long timescale = u32(b, start + (v1 ? 20 : 12)) & 0xffffffffL;
                    long duration = v1 ? u64(b, start + 24) : u32(b, start + 16) & 0xffffffffL;
                    if (timescale > 0) {
                        durationMs = (int) (duration * 1000 / timescale);
                    }
                } else if (type == fourcc("trak")) {
                    parseTrak(b, start, end);
                }
            }
        });
    }

    private void parseTrak(final byte[] b, int start, int end) {
        final int[] size = new int[2];
        final int[] handler = new int[1];
        children(b, start, end, new BoxVisitor() {
            @Override
            public void box(int type, int s, int e) {
                if (type == fourcc("tkhd")) {
                    int off = s + (b[s] == 1 ? 88 : 76);
                    if (off + 8 <= e) {
                        size[0] = u32(b, off) >>> 16;
                        size[1] = u32(b, off + 4) >>> 16;
                    }
                } else if (type == fourcc("mdia")) {
                    children(b, s, e, new BoxVisitor() {
                        @Override
                        public void box(int t, int hs, int he) {
                            if (t == fourcc("hdlr") && hs + 12 <= he) {
                                handler[0] = u32(b, hs + 8);
                            }
                        }
                    });
                }
            }
        });
        if (handler[0] == fourcc("vide")) {
            hasVideo = true;
            width = size[0];
            height = size[1];
        } else if (handler[0] == fourcc("soun")) {
            hasAudio = true;
        }
    }
}
