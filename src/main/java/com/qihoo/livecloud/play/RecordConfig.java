/*
 * A mutable width and height pair; both start at 0 until they are set.
 */
package com.qihoo.livecloud.play;

/**
 * Base recorder settings: the output width and height (0 means the video's own size). The native
 * recorder reads it through JPlayer.initRecorder; VideoRecordConfig and GifRecordConfig add their
 * own fields.
 */
public class RecordConfig {
    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        // Prints only the two base fields; a subclass's own fields appear only if it overrides
        // this.
        return "RecordConfig{width=" + width + ", height=" + height + '}';
    }
}
