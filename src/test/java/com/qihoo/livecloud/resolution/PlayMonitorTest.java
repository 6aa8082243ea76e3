/*
 * Feeds stat events into PlayMonitor and QHVCPlayMonitor and checks when needSwitchResolution
 * answers true. Robolectric's SystemClock is moved forward by hand to cross the 5 s gap between
 * switches. Monitor state builds up from the order of the stat calls, so each test replays
 * sources, position, cache sizes or buffering in sequence.
 */
package com.qihoo.livecloud.resolution;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.qihoo.livecloud.testing.Singletons;
import com.qihoo.videocloud.resolution.QHVCPlayMonitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * When the play monitor asks for a lower resolution in adaptive mode: a next source, a position
 * well before the end, the network up, the cache low three times running, and no switch in the
 * last 5 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayMonitorTest {
    private Application app;

    @Before
    public void setUp() {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Sets a position of 30000 ms out of 120000, then four falling cache sizes, which by the first
     * test is enough for three low readings.
     */
    private static void playWithLowCache(PlayMonitor monitor) {
        monitor.stat(PlayMonitor.STAT_PLAY_POSITION, 120000, 30000, null);
        for (int cache : new int[]{9000, 8000, 7000, 6000}) {
            monitor.stat(PlayMonitor.STAT_CACHE_SIZE, cache, 0, null);
        }
    }

    @Test
    public void switchesWhenTheCacheStaysLowButNotTwiceWithinFiveSeconds() {
        // The clock is moved 10 s on before any monitor exists, so its start is already more than
        // 5 s back.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        PlayMonitor monitor = new PlayMonitor();
        monitor.stat(PlayMonitor.STAT_DATA_SOURCE, 0, 0, new String[]{"hd", "sd"});
        monitor.stat(PlayMonitor.STAT_PLAY_POSITION, 120000, 30000, null);
        monitor.stat(PlayMonitor.STAT_CACHE_SIZE, 9000, 0, null);
        monitor.stat(PlayMonitor.STAT_CACHE_SIZE, 8000, 0, null);
        monitor.stat(PlayMonitor.STAT_CACHE_SIZE, 7000, 0, null);
        assertFalse(monitor.needSwitchResolution(app, true));   // low twice
        monitor.stat(PlayMonitor.STAT_CACHE_SIZE, 6000, 0, null);
        assertTrue(monitor.needSwitchResolution(app, true));

        // A reported switch result starts the 5 s gap, so a fresh low-cache run alone is refused
        // until 6 s have passed.
        monitor.stat(PlayMonitor.STAT_PLAYER_SWITCH_RESULT, 0, 0, null);
        playWithLowCache(monitor);
        assertFalse(monitor.needSwitchResolution(app, true));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        assertTrue(monitor.needSwitchResolution(app, true));

        // Index 1 of two sources is the last one, so there is nothing lower to switch to.
        monitor.stat(PlayMonitor.STAT_DATA_SOURCE, 1, 0, new String[]{"hd", "sd"});   // on the last source
        assertFalse(monitor.needSwitchResolution(app, true));
    }

    @Test
    public void oneStallAfterASwitchDoesNotForceAnother() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        QHVCPlayMonitor monitor = new QHVCPlayMonitor();
        String[] sources = {"hd", "md", "sd"};
        monitor.stat(QHVCPlayMonitor.STAT_DATA_SOURCE, 0, 0, sources);
        monitor.stat(QHVCPlayMonitor.STAT_PLAY_POSITION, 120000, 30000, null);
        monitor.stat(QHVCPlayMonitor.STAT_CACHE_SIZE, 9000, 0, null);
        // Each stall is a buffering event with 0 followed by one with 1.
        for (int i = 0; i < 3; i++) {   // three stalls on the first source
            monitor.stat(QHVCPlayMonitor.STAT_PLAYER_BUFFERING, 0, 0, null);
            monitor.stat(QHVCPlayMonitor.STAT_PLAYER_BUFFERING, 1, 0, null);
        }
        assertTrue(monitor.needSwitchResolution(app, true, false));

        monitor.stat(QHVCPlayMonitor.STAT_PLAYER_SWITCH_RESULT, 0, 0, null);
        // Now on index 1 of three, so a next source still exists, and the clock is past the 5 s
        // gap; only the stall count differs from the first check.
        monitor.stat(QHVCPlayMonitor.STAT_DATA_SOURCE, 1, 0, sources);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        monitor.stat(QHVCPlayMonitor.STAT_PLAY_POSITION, 120000, 40000, null);
        monitor.stat(QHVCPlayMonitor.STAT_CACHE_SIZE, 9000, 0, null);
        monitor.stat(QHVCPlayMonitor.STAT_PLAYER_BUFFERING, 0, 0, null);   // one stall on the new source
        monitor.stat(QHVCPlayMonitor.STAT_PLAYER_BUFFERING, 1, 0, null);
        assertFalse(monitor.needSwitchResolution(app, true, false));
    }
}
