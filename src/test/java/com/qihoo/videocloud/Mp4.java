/*
 * Builds a minimal MP4 in memory one box at a time, writes it to the file and reads header values
 * back for test assertions. Every box goes through box, which puts a 4-byte big-endian size and
 * the type in front of the joined parts. track nests a tkhd and a hdlr/minf/stbl/stsd chain under
 * a trak. The public write overloads only fill in defaults (avc1, mp4a, 4096 mdat bytes) and all
 * reach the private one, which writes ftyp, then moov, then mdat. read scans the raw bytes for the
 * first mvhd and tkhd types and takes fields at fixed offsets from them.
 */
package com.qihoo.videocloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Writes a small MP4 for the player tests: ftyp, a moov whose mvhd holds the duration (ms), a
 * video track of the given size and an audio track (each with the sample entry of its codec, the
 * audio one of 2 channels of 16 bits at 44100 Hz), and an mdat (4 KB of counting bytes unless
 * given); reads back the duration and the video size.
 */
public final class Mp4 {
    public static File write(File file, int durationMs, int width, int height) throws IOException {
        return write(file, durationMs, width, height, "avc1", "mp4a", 4096);
    }

    public static File write(File file, int durationMs, int width, int height, String video, String audio,
                             int mdatBytes) throws IOException {
        byte[] mdat = new byte[mdatBytes];
        for (int i = 0; i < mdat.length; i++) {
            // The cast wraps every 256 bytes, so the body runs 0..127, then -128..-1, and repeats.
            mdat[i] = (byte) i;
        }
        return write(file, durationMs, width, height, video, audio, mdat);
    }

    public static File write(File file, int durationMs, int width, int height, byte[] mdat) throws IOException {
        return write(file, durationMs, width, height, "avc1", "mp4a", mdat);
    }

    private static File write(File file, int durationMs, int width, int height, String video, String audio,
                              byte[] mdat) throws IOException {
        ByteBuffer mvhd = ByteBuffer.allocate(100);
        // Offsets count from the start of the mvhd body, after its 8-byte header: a timescale of
        // 1000 at 12 makes the duration at 16 count milliseconds, the same offset read uses.
        mvhd.putInt(12, 1000).putInt(16, durationMs).putInt(20, 0x10000).putShort(24, (short) 0x100).putInt(96, 3);
        byte[] moov = box("moov", box("mvhd", mvhd.array()), track(1, "vide", width, height, video),
                track(2, "soun", 0, 0, audio));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), new byte[]{0, 0, 2, 0},
                    "isomiso2mp41".getBytes(StandardCharsets.US_ASCII)));
            out.write(moov);
            out.write(box("mdat", mdat));
        }
        return file;
    }

    /** the mvhd duration (ms) and the first tkhd's width and height */
    public static int[] read(File file) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(java.nio.file.Files.readAllBytes(file.toPath()));
        String text = new String(b.array(), StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to exactly one char, so string indices are byte offsets, and
        // +4 skips the type to the start of the body; moov is written before mdat, so the first
        // hit is the real box.
        int mvhd = text.indexOf("mvhd") + 4;
        int tkhd = text.indexOf("tkhd") + 4;
        // Sizes are stored as 16.16 fixed point, so >> 16 undoes the << 16 applied in track.
        return new int[]{b.getInt(mvhd + 16), b.getInt(tkhd + 76) >> 16, b.getInt(tkhd + 80) >> 16};
    }

    private static byte[] track(int id, String handler, int width, int height, String format) throws IOException {
        ByteBuffer tkhd = ByteBuffer.allocate(84);
        // Width and height go in shifted left by 16 bits, and read shifts them back; the audio
        // track passes 0 for both.
        tkhd.putInt(0, 7).putInt(12, id).putInt(76, width << 16).putInt(80, height << 16);
        ByteBuffer hdlr = ByteBuffer.allocate(25);
        hdlr.put(8, handler.getBytes(StandardCharsets.US_ASCII));
        // One sample entry of 36 bytes (the 44 bytes minus the 8 in front of it), with its format
        // at offset 12; the channel, sample-size and rate fields below are written into the video
        // track's entry too.
        ByteBuffer stsd = ByteBuffer.allocate(44).putInt(4, 1).putInt(8, 36);
        stsd.put(12, format.getBytes(StandardCharsets.US_ASCII));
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
        // The size counts the 8 header bytes as well, e.g. the 100-byte mvhd body becomes a
        // 108-byte box.
        out.write(ByteBuffer.allocate(4).putInt(8 + body.size()).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        body.writeTo(out);
        return out.toByteArray();
    }
}
