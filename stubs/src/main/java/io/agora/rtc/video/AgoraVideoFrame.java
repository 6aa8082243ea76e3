package io.agora.rtc.video;

/**
 * Stand-in for the RTC engine's external video frame (the engine is not served): the raw picture
 * the app pushes, with its format, size, rotation and crop.
 */
public class AgoraVideoFrame {
    public int format;
    public long timeStamp;
    public int stride;
    public int height;
    public byte[] buf;
    public boolean syncMode;
    public int rotation;
    public int cropLeft;
    public int cropTop;
    public int cropRight;
    public int cropBottom;
}
