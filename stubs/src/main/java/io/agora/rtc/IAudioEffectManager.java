package io.agora.rtc;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the RTC engine's sound-effect player (the engine is not served): keeps the effects
 * preloaded and playing, with their volumes; no sound is made.
 */
public class IAudioEffectManager {
    private double effectsVolume = 100;
    /** soundId -> file, of the preloaded effects */
    private final Map<Integer, String> preloaded = new HashMap<>();
    /** soundId -> paused, of the effects playing */
    public final Map<Integer, Boolean> playing = new HashMap<>();
    private final Map<Integer, Double> volumes = new HashMap<>();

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

    public synchronized int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain,
                                       boolean publish) {
        if (filePath == null || !new File(filePath).isFile()) {
            return -2;
        }
        playing.put(soundId, false);
        volumes.put(soundId, gain);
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
        return playing.replace(soundId, true) == null ? -1 : 0;
    }

    public synchronized int resumeEffect(int soundId) {
        return playing.replace(soundId, false) == null ? -1 : 0;
    }

    public synchronized int pauseAllEffects() {
        playing.replaceAll((id, paused) -> true);
        return 0;
    }

    public synchronized int resumeAllEffects() {
        playing.replaceAll((id, paused) -> false);
        return 0;
    }
}
