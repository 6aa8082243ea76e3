package com.qihoo.videocloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Writes a small MP4 for the player tests: ftyp, a moov whose mvhd holds the duration (ms), a
 * video track of the given size and an audio track, and a few KB of mdat.
 */
final class Mp4 {
    static File write(File file, int durationMs, int width, int height) throws IOException {
        ByteBuffer mvhd = ByteBuffer.allocate(100);
        mvhd.putInt(12, 1000).putInt(16, durationMs).putInt(20, 0x10000).putShort(24, (short) 0x100).putInt(96, 3);
        byte[] moov = box("moov", box("mvhd", mvhd.array()), track(1, "vide", width, height),
                track(2, "soun", 0, 0));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), new byte[]{0, 0, 2, 0},
                    "isomiso2mp41".getBytes(StandardCharsets.US_ASCII)));
            out.write(moov);
            out.write(box("mdat", new byte[4096]));
        }
        return file;
    }

    private static byte[] track(int id, String handler, int width, int height) throws IOException {
        ByteBuffer tkhd = ByteBuffer.allocate(84);
        tkhd.putInt(0, 7).putInt(12, id).putInt(76, width << 16).putInt(80, height << 16);
        ByteBuffer hdlr = ByteBuffer.allocate(25);
        hdlr.put(8, handler.getBytes(StandardCharsets.US_ASCII));
        return box("trak", box("tkhd", tkhd.array()), box("mdia", box("hdlr", hdlr.array())));
    }

    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part);
        }
        ByteBuffer header = ByteBuffer.allocate(8).putInt(8 + body.size());
        header.put(type.getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.array());
        body.writeTo(out);
        return out.toByteArray();
    }
}
