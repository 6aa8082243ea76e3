package io.agora.rtc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the RTC engine's sound-effect player (the engine is not served): keeps the effects
 * preloaded and playing, with their volumes, and ends an effect after its loops of the WAV file's
 * length (one of another file, or looping for ever, plays until it is stopped); no sound is made.
 */
public class IAudioEffectManager {
    private double effectsVolume = 100;
    /** soundId -> file, of the preloaded effects */
    private final Map<Integer, String> preloaded = new HashMap<>();
    /** soundId -> paused, of the effects playing */
    public final Map<Integer, Boolean> playing = new HashMap<>();
    private final Map<Integer, Double> volumes = new HashMap<>();
    /** soundId -> when it ends while it plays, the ms it has left while paused */
    private final Map<Integer, Long> clocks = new HashMap<>();

    public synchronized double getEffectsVolume() {
        return effectsVolume;
    }

    public synchronized int setEffectsVolume(double volume) {
        if (volume < 0 || volume > 100) {
            return -2;
        }
        effectsVolume = volume;
        return 0;
    }

    public synchronized int setVolumeOfEffect(int soundId, double volume) {
        if (!playing.containsKey(soundId)) {
            return -1;
        }
        volumes.put(soundId, volume);
        return 0;
    }

    /**
     * Pitch, pan and the publish flag are ignored here, whereas the Agora SDK applies them to the
     * effect. A file that is not a WAV file gets no length, so it never finishes and plays until
     * stopped. In the SDK, other formats such as MP3 also end after their loops.
     */
    public synchronized int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain,
                                       boolean publish) {
        if (filePath == null || !new File(filePath).isFile()) {
            return -2;
        }
        playing.put(soundId, false);
        volumes.put(soundId, gain);
        int length = RtcEngine.wavDurationMs(filePath);
        clocks.put(soundId, length < 0 || loopCount < 0 ? Long.MAX_VALUE
                : System.currentTimeMillis() + (long) length * (loopCount + 1));
        return 0;
    }

    public synchronized int stopEffect(int soundId) {
        return playing.remove(soundId) == null ? -1 : 0;
    }

    public synchronized int stopAllEffects() {
        playing.clear();
        return 0;
    }

    public synchronized int preloadEffect(int soundId, String filePath) {
        if (filePath == null || !new File(filePath).isFile()) {
            return -2;
        }
        preloaded.put(soundId, filePath);
        return 0;
    }

    public synchronized int unloadEffect(int soundId) {
        return preloaded.remove(soundId) == null ? -1 : 0;
    }

    public synchronized int pauseEffect(int soundId) {
        return setPaused(soundId, true);
    }

    public synchronized int resumeEffect(int soundId) {
        return setPaused(soundId, false);
    }

    public synchronized int pauseAllEffects() {
        for (Integer soundId : new ArrayList<>(playing.keySet())) {
            setPaused(soundId, true);
        }
        return 0;
    }

    public synchronized int resumeAllEffects() {
        for (Integer soundId : new ArrayList<>(playing.keySet())) {
            setPaused(soundId, false);
        }
        return 0;
    }

    /** A paused effect keeps the time it has left; resumed, it ends that much later. */
    private int setPaused(int soundId, boolean paused) {
        Boolean was = playing.replace(soundId, paused);
        if (was == null) {
            return -1;
        }
        long clock = clocks.get(soundId);
        if (was != paused && clock != Long.MAX_VALUE) {
            long now = System.currentTimeMillis();
            clocks.put(soundId, paused ? clock - now : now + clock);
        }
        return 0;
    }

    /** The effects that have played to their end, which are no longer playing. */
    synchronized List<Integer> finished() {
        List<Integer> ended = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Map.Entry<Integer, Boolean> effect : playing.entrySet()) {
            if (!effect.getValue() && clocks.get(effect.getKey()) <= now) {
                ended.add(effect.getKey());
            }
        }
        playing.keySet().removeAll(ended);
        return ended;
    }
}
