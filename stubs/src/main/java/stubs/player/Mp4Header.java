package stubs.player;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads what the native player's stand-in needs from an MP4 (ISO BMFF) file: the duration from
 * moov/mvhd, the video size from the tkhd of the video track, and whether an audio track exists
 * (mdia/hdlr). The top-level boxes before moov are skipped, so moov may stand before or after
 * mdat. Returns null for a stream that holds no moov.
 * <p>
 * It also writes such a header (the recorder's MP4), and reads the SEI messages of the mdat, taken
 * as the video's length-prefixed (4-byte) H.264 NAL units.
 */
public final class Mp4Header {
    static final int SEI_USER_DATA_REGISTERED = 4;
    static final int SEI_USER_DATA_UNREGISTERED = 5;

    public int durationMs;
    public int width;
    public int height;
    /** the sample entry (codec) of the video and the audio track, e.g. avc1, mp4a */
    String videoCodec;
    String audioCodec;
    /** of the audio track's sample entry */
    int channels;
    int sampleBits;
    int sampleRate;
    boolean hasVideo;
    boolean hasAudio;

    private Mp4Header() {
    }

    public static Mp4Header read(InputStream in) throws IOException {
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

    /** one SEI message: its payload type and payload */
    static final class Sei {
        final int type;
        final byte[] payload;

        Sei(int type, byte[] payload) {
            this.type = type;
            this.payload = payload;
        }
    }

    /** the SEI messages of the first mdat, in order; the scan stops at a length past its end */
    static List<Sei> sei(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        List<Sei> found = new ArrayList<>();
        while (true) {
            long size;
            int type;
            try {
                size = data.readInt() & 0xffffffffL;
                type = data.readInt();
            } catch (EOFException e) {
                return found;
            }
            if (size < 8 || size - 8 > Integer.MAX_VALUE) {
                return found;
            }
            if (type != fourcc("mdat")) {
                skipFully(data, size - 8);
                continue;
            }
            byte[] mdat = new byte[(int) (size - 8)];
            data.readFully(mdat);
            for (int pos = 0; pos + 5 <= mdat.length; ) {
                int length = u32(mdat, pos);
                if (length <= 0 || length > mdat.length - pos - 4) {
                    break;
                }
                if ((mdat[pos + 4] & 0x1f) == 6) {
                    seiMessages(unescape(mdat, pos + 5, pos + 4 + length), found);
                }
                pos += 4 + length;
            }
            return found;
        }
    }

    /** the RBSP of a NAL unit's payload: each 0x03 after two zero bytes dropped */
    private static byte[] unescape(byte[] b, int start, int end) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int zeros = 0;
        for (int i = start; i < end; i++) {
            if (zeros >= 2 && b[i] == 3) {
                zeros = 0;
                continue;
            }
            zeros = b[i] == 0 ? zeros + 1 : 0;
            out.write(b[i]);
        }
        return out.toByteArray();
    }

    private static void seiMessages(byte[] rbsp, List<Sei> found) {
        int pos = 0;
        // each message: payload type and size, each a run of 0xff bytes plus a last byte
        while (pos < rbsp.length && (rbsp[pos] & 0xff) != 0x80) {
            int type = 0;
            while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff) {
                type += 255;
                pos++;
            }
            int size = 0;
            if (pos + 1 >= rbsp.length) {
                return;
            }
            type += rbsp[pos++] & 0xff;
            while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff) {
                size += 255;
                pos++;
            }
            if (pos >= rbsp.length) {
                return;
            }
            size += rbsp[pos++] & 0xff;
            if (pos + size > rbsp.length) {
                return;
            }
            byte[] payload = new byte[size];
            System.arraycopy(rbsp, pos, payload, 0, size);
            found.add(new Sei(type, payload));
            pos += size;
        }
    }

    /**
     * Writes an MP4 of that duration (ms): ftyp, a moov whose mvhd holds the duration, a video
     * track of width x height (when both are set) and an audio track, then mdat.
     */
    public static void write(OutputStream out, int durationMs, int width, int height, byte[] mdat)
            throws IOException {
        ByteBuffer mvhd = ByteBuffer.allocate(100);
        mvhd.putInt(12, 1000).putInt(16, durationMs).putInt(20, 0x10000).putShort(24, (short) 0x100).putInt(96, 3);
        byte[] video = width > 0 && height > 0 ? track(1, "vide", width, height) : new byte[0];
        out.write(box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), new byte[]{0, 0, 2, 0},
                "isomiso2mp41".getBytes(StandardCharsets.US_ASCII)));
        out.write(box("moov", box("mvhd", mvhd.array()), video, track(2, "soun", 0, 0)));
        out.write(box("mdat", mdat));
    }

    private static byte[] track(int id, String handler, int width, int height) throws IOException {
        ByteBuffer tkhd = ByteBuffer.allocate(84);
        tkhd.putInt(0, 7).putInt(12, id).putInt(76, width << 16).putInt(80, height << 16);
        ByteBuffer hdlr = ByteBuffer.allocate(25);
        hdlr.put(8, handler.getBytes(StandardCharsets.US_ASCII));
        // one sample entry: avc1, or mp4a of 2 channels of 16 bits at 44100 Hz
        ByteBuffer stsd = ByteBuffer.allocate(44).putInt(4, 1).putInt(8, 36);
        stsd.put(12, ("vide".equals(handler) ? "avc1" : "mp4a").getBytes(StandardCharsets.US_ASCII));
        stsd.putShort(32, (short) 2).putShort(34, (short) 16).putInt(40, 44100 << 16);
        return box("trak", box("tkhd", tkhd.array()), box("mdia", box("hdlr", hdlr.array()),
                box("minf", box("stbl", box("stsd", stsd.array())))));
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ByteBuffer.allocate(4).putInt(8 + body.size()).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        body.writeTo(out);
        return out.toByteArray();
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
        final int[] handler = new int[2];
        children(b, start, end, new BoxVisitor() {
            @Override
            public void box(int type, int s, int e) {
                if (type == fourcc("tkhd")) {
                    int off = s + (b[s] == 1 ? 88 : 76);
                    if (off + 8 <= e) {
                        size[0] = u32(b, off) >>> 16;
                        size[1] = u32(b, off + 4) >>> 16;
                    }
                } else if (type == fourcc("mdia") || type == fourcc("minf") || type == fourcc("stbl")) {
                    children(b, s, e, this);
                } else if (type == fourcc("hdlr") && s + 12 <= e) {
                    handler[0] = u32(b, s + 8);
                } else if (type == fourcc("stsd") && s + 16 <= e) {
                    handler[1] = u32(b, s + 12);
                    if (handler[1] == fourcc("mp4a") && s + 44 <= e) {
                        channels = (b[s + 32] & 0xff) << 8 | (b[s + 33] & 0xff);
                        sampleBits = (b[s + 34] & 0xff) << 8 | (b[s + 35] & 0xff);
                        sampleRate = u32(b, s + 40) >>> 16;
                    }
                }
            }
        });
        String codec = handler[1] == 0 ? null : new String(new byte[]{(byte) (handler[1] >> 24),
                (byte) (handler[1] >> 16), (byte) (handler[1] >> 8), (byte) handler[1]}, StandardCharsets.US_ASCII);
        if (handler[0] == fourcc("vide")) {
            hasVideo = true;
            width = size[0];
            height = size[1];
            videoCodec = codec;
        } else if (handler[0] == fourcc("soun")) {
            hasAudio = true;
            audioCodec = codec;
        }
    }
}
