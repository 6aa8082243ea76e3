/*
 * Collects playback statistics pushed through the single stat entry point and uses them to decide
 * whether to move to another resolution source. Cache-size and buffering events build up a shared
 * low-cache counter. A seek clears that counter and marks the next buffering start to be ignored.
 * A switch result clears the counters and stamps the switch time. needSwitchResolution reads this
 * state. With adaptation off, it needs only a connected network. With adaptation on, it also needs
 * a next source, room before the end, repeated low-cache readings and more than five seconds since
 * the last switch.
 */
package com.qihoo.videocloud.resolution;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.livecloud.tools.NetUtil;
import com.qihoo.livecloud.utils.PlayerLogger;

import java.util.Arrays;

public class QHVCPlayMonitor {

    private static final String TAG = "QHVCPlayMonitor";

    public static final int STAT_CACHE_SIZE = 0;

    public static final int STAT_PLAY_POSITION = 1;

    public static final int STAT_DATA_SOURCE = 2;

    public static final int STAT_PLAYER_SWITCH_RESULT = 3;

    public static final int STAT_PLAYER_BUFFERING = 4;

    public static final int STAT_SET_RESOLUTION_ADAPT = 5;

    public static final int STAT_SEEK = 6;

    private static final long DURATION_TO_END = 10 * 1000; // 10 second

    private static final long VIDEO_DURATION = 0;

    private static final int CACHE_NOT_FULL_COUNT_MAX = 3;

    private final int maxCacheSize = 30 * 1000;

    /**
     * Works out to 10000, the cache level below which readings count toward cacheNotFullCount and
     * below which isCacheDecrease can be true.
     */
    private final int maxCheckCacheSize = maxCacheSize / 3;

    private int lastCacheSize;

    private int currentCacheSize;

    private int cacheNotFullCount = 0;

    private int duration;

    private int playPos;

    private int bufferingCount = 0;

    private boolean isFirstBuffering = true;

    private long firstBufferingStartTick = 0;

    private long firstBufferingUseTime = 0;

    /**
     * Volatile so a seek flag set from one thread is seen by the thread that delivers the next
     * buffering start, which consumes it.
     */
    private volatile boolean isSeek = false;

    /**
     * Zero means no switch is being timed, so the five-second interval check in
     * needSwitchResolution passes at once.
     */
    private long mLastSwitchTick = 0;

    String[] src;

    /**
     * isSourceValid looks at src[srcIdx + 1], so a switch needs a non-empty entry after this
     * index.
     */
    int srcIdx;

    public void stat(int what, int arg1, int arg2, Object object) {
        PlayerLogger.v(TAG, "stat. what: " + what + " arg1: " + arg1 + " arg2: " + arg2 + " obj: " + (object == null ? "" : object));
        switch (what) {
            case STAT_CACHE_SIZE: {
                // Example: last 8000 then current 7500 counts as shrinking; last 7000 then 7800
                // counts because it grew less than 1000; any reading of 10000 or more resets the
                // count.
                lastCacheSize = currentCacheSize;
                currentCacheSize = arg1;
                if (currentCacheSize < maxCheckCacheSize) {
                    // 缓存减少或增量小于1s时计为一次缓存不足
                    if (currentCacheSize < lastCacheSize || (currentCacheSize - lastCacheSize) < 1 * 1000)
                        cacheNotFullCount++;
                    PlayerLogger.d(TAG, "max_cache: " + maxCacheSize + " last_cache:"
                            + lastCacheSize + " current_cache: " + currentCacheSize
                            + " count: " + cacheNotFullCount);
                } else {
                    cacheNotFullCount = 0;
                }
                break;
            }
            case STAT_PLAY_POSITION: {
                duration = arg1;
                playPos = arg2;
                break;
            }
            case STAT_DATA_SOURCE: {
                if (object != null && object instanceof String[]) {
                    src = (String[]) object;
                    srcIdx = arg1;
                }
                break;
            }
            case STAT_PLAYER_SWITCH_RESULT: {
                resetStat();
                mLastSwitchTick = System.currentTimeMillis();
                break;
            }
            case STAT_PLAYER_BUFFERING: {
                // IJK_BUFFERING_START
                if (arg1 == 0) {
                    // The start tick is taken on every start until the first end arrives, so
                    // several starts before that end keep only the latest tick.
                    if (isFirstBuffering) {
                        firstBufferingStartTick = System.currentTimeMillis();
                        PlayerLogger.d(TAG, "first buffering tick: " + firstBufferingStartTick);
                    }
                    if (isSeek) {
                        isSeek = false;
                        PlayerLogger.d(TAG, "seek effect. filter this buffering.");
                    } else {
                        bufferingCount++;
                        // The first counted buffering never forces the count. The second forces it
                        // only if the first buffering took over 100 ms. The third and each later
                        // one always force it, which satisfies the count half of isCacheDecrease.
                        if (bufferingCount > 1) {
                            // 第2次卡顿时，仅当首次缓冲耗时大于100ms才将缓存不足计数置为最大值
                            if (bufferingCount == 2) {
                                if (firstBufferingUseTime > 100) {
                                    cacheNotFullCount = CACHE_NOT_FULL_COUNT_MAX;
                                }
                                PlayerLogger.d(TAG, "set cache count max. because first buffering use time: " + firstBufferingUseTime);
                            } else {
                                cacheNotFullCount = CACHE_NOT_FULL_COUNT_MAX;
                                PlayerLogger.d(TAG, "set cache count max. because buffering count: " + bufferingCount);
                            }
                        }
                    }
                }
                // IJK_BUFFERING_END
                else if (arg1 == 1) {
                    // Measured once per monitor, because resetStat clears neither isFirstBuffering
                    // nor firstBufferingUseTime.
                    if (isFirstBuffering) {
                        long tick = System.currentTimeMillis();
                        firstBufferingUseTime = tick - firstBufferingStartTick;
                        isFirstBuffering = false;
                        PlayerLogger.d(TAG, "first buffering use: " + firstBufferingUseTime);
                    }
                }
                break;
            }
            case STAT_SET_RESOLUTION_ADAPT: {
                // Dropping the stamp removes the five-second wait for the next check.
                mLastSwitchTick = 0;
                break;
            }
            case STAT_SEEK: {
                cacheNotFullCount = 0;
                isSeek = true;
                break;
            }
        }
    }

    public boolean needSwitchResolution(Context context, boolean adaptResolution) {
        PlayerLogger.v(TAG, "check need switch resolution!");
        // In this mode the source, position, cache and interval checks are all skipped.
        if (!adaptResolution) {
            if (context != null && NetUtil.isConnected(context)) {
                return true;
            }
        } else {
            if (isSourceValid()) {
                if (isPlayPosValid()) {
                    if (context != null && NetUtil.isConnected(context)) {
                        if (isCacheDecrease()) {
                            // 缓冲区呈下降趋势时，每次切流与上次切流时间差要大于5s
                            long interval = System.currentTimeMillis() - mLastSwitchTick;
                            if (interval > 5 * 1000) {
                                return true;
                            } else {
                                PlayerLogger.d(TAG, "between last switch: " + interval);
                            }
                        }
                    } else {
                        PlayerLogger.d(TAG, "network not connected!");
                    }
                } else {
                    PlayerLogger.d(TAG, "duration: " + duration + " position: " + playPos);
                }
            } else {
                PlayerLogger.d(TAG, "source invalid. index: " + srcIdx + " sources: " + Arrays.toString(src));
            }
        }
        return false;
    }

    /**
     * Leaves src, srcIdx, isSeek, mLastSwitchTick and the first-buffering fields unchanged.
     */
    public void resetStat() {
        PlayerLogger.d(TAG, "reset stat.");
        lastCacheSize = 0;
        currentCacheSize = 0;
        cacheNotFullCount = 0;
        bufferingCount = 0;
        duration = 0;
        playPos = 0;
    }

    private boolean isSourceValid() {
        // Example: srcIdx 0 with two sources checks src[1]. srcIdx -1 checks src[0].
        int index = srcIdx + 1;
        return (src != null && index >= 0 && index < src.length && !TextUtils.isEmpty(src[index]));
    }

    private boolean isPlayPosValid() {
        // Example: duration 60000 with position 45000 passes because 55000 < 60000. Position 52000
        // fails, and so does position 0.
        return (playPos != 0 && duration != VIDEO_DURATION && duration > 0L && playPos + DURATION_TO_END < duration);
    }

    private boolean isCacheDecrease() {
        // Both parts are needed: three or more low readings (or a forced maximum) and a latest
        // cache reading still under 10000.
        return (cacheNotFullCount >= CACHE_NOT_FULL_COUNT_MAX && currentCacheSize < maxCheckCacheSize);
    }
}
