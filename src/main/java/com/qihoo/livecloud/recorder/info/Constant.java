/*
 * Enumerates the data kinds and video frame kinds that the encode-data callback receives.
 */
package com.qihoo.livecloud.recorder.info;

public class Constant {
    public enum DataType {
        VIDEO,
        AUDOI
    }

    public enum VideoFrameType {
        VIDEO_FRAME_TYPE_I,
        VIDEO_FRAME_TYPE_P
    }
}
