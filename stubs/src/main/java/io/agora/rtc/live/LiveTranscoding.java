package io.agora.rtc.live;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the RTC engine's layout of a transcoded (mixed) publish stream (the engine is not
 * served): the canvas, its encoding and the users placed on it.
 */
public class LiveTranscoding {
    public enum AudioSampleRateType {TYPE_32000, TYPE_44100, TYPE_48000}

    public static class TranscodingUser {
        public int uid;
        public int x;
        public int y;
        public int width;
        public int height;
        public int zOrder;
        public float alpha;
    }

    public int width;
    public int height;
    public int videoBitrate;
    public int videoFramerate;
    public int videoGop;
    public AudioSampleRateType audioSampleRate = AudioSampleRateType.TYPE_44100;
    public int audioBitrate;
    public int audioChannels;
    public int backgroundColor;
    private final List<TranscodingUser> users = new ArrayList<>();

    public int addUser(TranscodingUser user) {
        users.add(user);
        return 0;
    }

    public List<TranscodingUser> getUsers() {
        return users;
    }
}
