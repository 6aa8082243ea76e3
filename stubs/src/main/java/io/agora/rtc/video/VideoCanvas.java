package io.agora.rtc.video;

import android.view.View;

/**
 * Stand-in for the RTC engine's binding of a view to a user's video (the engine is not served).
 */
public class VideoCanvas {
    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
