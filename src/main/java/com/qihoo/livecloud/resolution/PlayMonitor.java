/*
 * Tracks playback statistics reported through stat and decides in needSwitchResolution whether
 * playback should move to another source. stat updates shared state: cache-size samples and
 * buffering events drive cacheNotFullCount, position events set duration and playPos, data-source
 * events store the source list and index, and a switch result clears the counters and stamps the
 * switch time. In adaptive mode, needSwitchResolution uses that state. It requires a next source,
 * enough remaining playback, a connected network, repeatedly low cache and more than 5000 ms since
 * the last switch.
 */
package com.qihoo.livecloud.resolution;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.livecloud.tools.NetUtil;
import com.qihoo.livecloud.utils.PlayerLogger;

import java.util.Arrays;

public class PlayMonitor {
    private static final String TAG = "LiveCloudPlayer-playMonitor";

    public static final int STAT_CACHE_SIZE = 0;
    public static final int STAT_PLAY_POSITION = 1;
    public static final int STAT_DATA_SOURCE = 2;
    public static final int STAT_PLAYER_SWITCH_RESULT = 3;
    public static final int STAT_PLAYER_BUFFERING = 4;
    public static final int STAT_SET_RESOLUTION_ADAPT = 5;
    public static final int STAT_SEEK = 6;

    /**
     * isPlayPosValid requires playPos plus this margin to stay below duration.
     */
    private static final long DURATION_TO_END = 10000L;
    private static final long VIDEO_DURATION = 0L;
    /**
     * Once cacheNotFullCount reaches this value, isCacheDecrease treats the cache as persistently
     * short.
     */
    private static final int CACHE_NOT_FULL_COUNT_MAX = 3;

    private final int maxCacheSize = 30000;
    /**
     * 30000 / 3 = 10000; a cache sample at or above this counts as healthy and clears
     * cacheNotFullCount.
     */
    private final int maxCheckCacheSize = maxCacheSize / 3;
    private int lastCacheSize;
    private int currentCacheSize;
    private int cacheNotFullCount = 0;

    private int duration;
    private int playPos;

    private int bufferingCount = 0;
    private boolean isFirstBuffering = true;
    private long firstBufferingStartTick = 0L;
    private long firstBufferingUseTime = 0L;

    String[] src;
    int srcIdx;

    /**
     * Volatile so the flag written on STAT_SEEK is visible to whichever thread reports the next
     * buffering start.
     */
    private volatile boolean isSeek = false;

    /**
     * Zero means no switch is recorded, so the elapsed time equals the current epoch milliseconds
     * and always clears the 5000 ms gap.
     */
    private long mLastSwitchTick = 0L;

    public void stat(int what, int arg1, int arg2, Object obj) {
        PlayerLogger.v(TAG, "stat. what: " + what + " arg1: " + arg1
                + " arg2: " + arg2 + " obj: " + ((obj == null) ? "" : obj));
        switch (what) {
            case STAT_CACHE_SIZE:
                // The previous sample is kept so that the growth between two reports can be
                // measured.
                lastCacheSize = currentCacheSize;
                currentCacheSize = arg1;
                if (currentCacheSize >= maxCheckCacheSize) {
                    cacheNotFullCount = 0;
                } else {
                    // The counter rises when the cache shrank or grew by under 1000, e.g. last
                    // 6000 and current 6500 gives 500, so it increments.
                    if (currentCacheSize < lastCacheSize
                            || (currentCacheSize - lastCacheSize) < 1000) {
                        cacheNotFullCount++;
                    }
                    PlayerLogger.d(TAG, "max_cache: " + maxCacheSize + " last_cache:"
                            + lastCacheSize + " current_cache: " + currentCacheSize
                            + " count: " + cacheNotFullCount);
                }
                break;

            case STAT_PLAY_POSITION:
                duration = arg1;
                playPos = arg2;
                break;

            case STAT_DATA_SOURCE:
                // Any other obj type is ignored and the previous source list and index stay in
                // place.
                if (obj != null && obj instanceof String[]) {
                    src = (String[]) obj;
                    srcIdx = arg1;
                }
                break;

            case STAT_PLAYER_SWITCH_RESULT:
                // resetStat clears cache, buffering and position counters, but isFirstBuffering,
                // the source list and isSeek keep their values.
                resetStat();
                mLastSwitchTick = System.currentTimeMillis();
                break;

            case STAT_SEEK:
                cacheNotFullCount = 0;
                isSeek = true;
                break;
            case STAT_PLAYER_BUFFERING:
                if (arg1 == 0) {
                    if (isFirstBuffering) {
                        // The start tick is stored before the seek check, so buffering caused by a
                        // seek can still be timed as the first buffering.
                        firstBufferingStartTick = System.currentTimeMillis();
                        PlayerLogger.d(TAG, "first buffering tick: " + firstBufferingStartTick);
                    }

                    // 判断 拖动
                    if (isSeek) {
                        isSeek = false;
                        PlayerLogger.d(TAG, "seek effect. filter this buffering.");
                        // Seek-triggered buffering returns before bufferingCount is incremented,
                        // so it never escalates cacheNotFullCount.
                        return;
                    }
                    ++bufferingCount;
                    // 如果 buffer 消耗多次
                    if (bufferingCount > 1) {
                        // 第二次 buffer 时，看第一次 buffer 用时
                        if (bufferingCount == 2) {
                            // 第一次 buffer 消耗超过100ms，则 判断消耗较严重
                            if (firstBufferingUseTime > 100L) {
                                // For example, a first buffering of 250 ms sets the count to 3,
                                // which satisfies isCacheDecrease once the cache is below 10000.
                                cacheNotFullCount = CACHE_NOT_FULL_COUNT_MAX;
                            }
                            PlayerLogger.d(TAG, "set cache count max."
                                    + " because first buffering use time: "
                                    + firstBufferingUseTime);
                        } else {
                            // 第N次 buffer ，判定消耗 较严重
                            cacheNotFullCount = CACHE_NOT_FULL_COUNT_MAX;
                            PlayerLogger.d(TAG, "set cache count max."
                                    + " because buffering count: "
                                    + bufferingCount);
                        }
                    }
                } else if (arg1 == 1) {
                    if (isFirstBuffering) {
                        long tick = System.currentTimeMillis();
                        // The elapsed time is measured only for the first start/end pair;
                        // isFirstBuffering is cleared here and nowhere reset.
                        firstBufferingUseTime = (tick - firstBufferingStartTick);
                        isFirstBuffering = false;
                        PlayerLogger.d(TAG, "first buffering use: " + firstBufferingUseTime);
                    }
                }
                break;


            case STAT_SET_RESOLUTION_ADAPT:
                // 重置上次切换时间，不再受切换间隔限制
                mLastSwitchTick = 0L;

            default:
                break;
        }
    }

    public boolean needSwitchResolution(Context context, boolean isAdapt) {

        PlayerLogger.v(TAG, "check need switch resolution!");

        // 非自适应，只需检查网络状态
        if (!isAdapt) {
            // Without adaptation, a connected network alone allows the switch.
            if (context == null || !NetUtil.isConnected(context)) {
                return false;
            }
            return true;
        }

        // 自适应清晰度模式
        // 1，检查源合法性
        if (isSourceValid()) {
            // 2，检查播放位置
            if (isPlayPosValid()) {
                // 3，检查网络可用性
                if (context == null || !NetUtil.isConnected(context)) {
                    PlayerLogger.d(TAG, "network not connected!");
                    return false;
                }
                // 4，检查缓存是否持续不足，且距上次切换超过 5s
                if (isCacheDecrease()) {
                    // The elapsed time is in milliseconds; a value of 5000 or less blocks another
                    // switch.
                    long tick = System.currentTimeMillis() - mLastSwitchTick;
                    if (tick <= 5000L) { // 5s 内，不能再次切换
                        PlayerLogger.d(TAG, "between last switch: " + tick);
                    } else {
                        // 5，ok ， 需要切换
                        return true;
                    }
                }
            } else {
                PlayerLogger.d(TAG, "duration: " + duration + " position: " + playPos);
            }
        } else {
            PlayerLogger.d(TAG, "source invalid. index: " + srcIdx + " sources: " + Arrays.toString(src));
        }
        return false;
    }

    /**
     * This is public and is also run on every STAT_PLAYER_SWITCH_RESULT, so counting restarts from
     * zero after each switch.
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
        // The check is on the source after srcIdx, so valid means a further non-empty source
        // exists to switch to.
        int check = srcIdx + 1;
        return null != src && (check >= 0 && check < src.length) && !TextUtils.isEmpty(src[check]);
    }


    private boolean isPlayPosValid() {
        // For example, duration 60000 and playPos 55000 give 65000, which is not below 60000, so
        // no switch happens near the end.
        return 0 != playPos && 0 != duration
                && duration > VIDEO_DURATION && (playPos + DURATION_TO_END) < duration;
    }

    private boolean isCacheDecrease() {
        // Both conditions are needed, because a cache that has recovered to 10000 blocks the
        // switch even when the count is high.
        return cacheNotFullCount >= CACHE_NOT_FULL_COUNT_MAX
                && currentCacheSize < maxCheckCacheSize;
    }

}
