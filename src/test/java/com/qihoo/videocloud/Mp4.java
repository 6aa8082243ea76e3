package com.qihoo.videocloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubs.player.Mp4Header;

/**
 * Writes a small MP4 for the player tests (see Mp4Header.write): the duration (ms), a video track
 * of the given size, an audio track, and the given mdat (a few KB of zeros by default).
 */
final class Mp4 {
    static File write(File file, int durationMs, int width, int height) throws IOException {
        return write(file, durationMs, width, height, new byte[4096]);
    }

    static File write(File file, int durationMs, int width, int height, byte[] mdat) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Mp4Header.write(out, durationMs, width, height, mdat);
        }
        return file;
    }
}
