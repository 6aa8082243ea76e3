/*
 * Maps a profile number to a size and encoder bitrate by scanning a fixed table. Each row holds
 * the profile, width, height, fps and bitrate. A profile number missing from the table falls back
 * to row 2, which is 640x360 at 400 kbps. The swap flag turns width and height over for portrait.
 */
package com.qihoo.livecloud.interact.interactsdk;

/**
 * The encoding of an engine video profile (QHVCInteractiveConstant.VideoProfile): size, frame
 * rate and the encoder bitrate in kbps. Unknown profiles get the 360P one.
 */
public class GPVideoProfile {
    /** {profile, width, height, fps, bitrate} */
    private static final int[][] PROFILES = {
            {22, 240, 240, 15, 140},
            {23, 424, 240, 15, 220},
            {30, 640, 360, 15, 400},
            {32, 360, 360, 15, 260},
            {33, 640, 360, 30, 600},
            {35, 360, 360, 30, 400},
            {38, 640, 360, 15, 800},
            {42, 480, 480, 15, 400},
            {45, 480, 480, 30, 600},
            {47, 848, 480, 15, 610},
            {48, 848, 480, 30, 930},
            {50, 1280, 720, 15, 1130},
            {52, 1280, 720, 30, 1710},
    };

    private final int width;
    private final int height;
    private final int encoderBitrate;

    private GPVideoProfile(int width, int height, int encoderBitrate) {
        this.width = width;
        this.height = height;
        this.encoderBitrate = encoderBitrate;
    }

    /** swapWidthAndHeight gives the portrait form of the profile. */
    public static GPVideoProfile getVideoProfile(int profile, boolean swapWidthAndHeight) {
        // Starts from row 2, so an unknown profile such as 99 ends as 640x360@400kbps.
        int[] p = PROFILES[2];
        // The loop has no break, so a later matching row would replace an earlier one. The profile
        // numbers in the table are all distinct.
        for (int[] row : PROFILES) {
            if (row[0] == profile) {
                p = row;
            }
        }
        // The swap exchanges columns 1 and 2. Profile 50 gives 1280x720@1130kbps, or
        // 720x1280@1130kbps when swapped.
        return swapWidthAndHeight ? new GPVideoProfile(p[2], p[1], p[4]) : new GPVideoProfile(p[1], p[2], p[4]);
    }

    public int getEncoderBitrate() {
        return encoderBitrate;
    }

    @Override
    public String toString() {
        // Prints width, height and bitrate, e.g. "848x480@610kbps" for profile 47.
        return width + "x" + height + "@" + encoderBitrate + "kbps";
    }
}
