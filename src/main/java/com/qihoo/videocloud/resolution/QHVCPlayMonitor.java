/*
 * Decides whether playback should move to another resolution source, using player events fed in
 * through stat. Cache-size samples build a low-cache streak in cacheNotFullCount, and repeated
 * buffering can force that streak to its limit. Position, source-list, seek and playback-rate
 * events update the state that needSwitchResolution reads. needSwitchResolution needs a network
 * connection and, in adaptive mode, a next source, a position not near the end, a full low-cache
 * streak and more than 3 s since the last switch. A switch result calls resetStat, which clears
 * the counters and stamps the switch time.
 */
package com.qihoo.videocloud.resolution;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.livecloud.tools.NetUtil;
import com.qihoo.livecloud.utils.PlayerLogger;

public class QHVCPlayMonitor {
    private static final String TAG = "QHVCPlayMonitor";

    /**
     * Checked against playPos plus this margin in isPlayPosValid.
     */
    private static final long DURATION_TO_END = 10 * 1000L; // 播放位置与结束时间的阀值

    private static final long VIDEO_DURATION = 0L;

    private final int maxCacheSize = 30000;
    /**
     * A cache sample below this limit can extend the low-cache streak; a sample at or above it
     * clears the streak.
     */
    private final int maxCheckCacheSize = 10000;

    /**
     * Scaled by playback rate in getCheckCacheThresholdValue before it is used.
     */
    private static final int CACHE_CHECK_THRESHOLD = 10000; // cache次数加一的前后两次的cache之差的阀值
    /**
     * The streak length isCacheDecrease requires; buffering events can set the counter straight to
     * this value.
     */
    private static final int CACHE_NOT_FULL_COUNT_MAX = 3;  // 低cache的次数阀值

    private int lastCacheSize;
    private int currentCacheSize;
    private int cacheNotFullCount = 0; // 短时间内cache不满的次数

    private int duration; // 视频总长度
    private int playPos; // 视频当前播放位置

    /**
     * resetStat clears bufferingCount but not isFirstBuffering, so the first-buffering time is
     * measured only once per monitor instance.
     */
    private int bufferingCount = 0; // 第一次buffering不做时间计算，用于对比第二次buffering的时间
    private boolean isFirstBuffering = true; // 每个视频只记一次首次缓冲时间
    private long firstBufferingStartTick = 0;
    private long firstBufferingUseTime = 0;

    /**
     * Set by STAT_SEEK and consumed by the next buffering start.
     */
    private volatile boolean isSeek = false; // seek不算缓冲一次

    // 上一次码率切换结束的时间点，用于防重
    private volatile long mLastSwitchTick = 0L;

    /**
     * Only read by getCheckCacheThresholdValue to scale the cache-growth threshold.
     */
    private float mPlayBackRate = 1.0f;

    public static final int STAT_CACHE_SIZE = 0;
    public static final int STAT_PLAY_POSITION = 1;
    public static final int STAT_DATA_SOURCE = 2;
    public static final int STAT_PLAYER_SWITCH_RESULT = 3;
    public static final int STAT_PLAYER_BUFFERING = 4;
    public static final int STAT_SET_RESOLUTION_ADAPT = 5;
    public static final int STAT_SEEK = 6;
    public static final int STAT_PLAYABCK_RATE = 7;

    /**
     * The source list and current index from STAT_DATA_SOURCE; isSourceValid looks at src[srcIdx +
     * 1].
     */
    String[] src;
    int srcIdx;

    public void stat(int what, int arg1, int arg2, Object ext) {
        PlayerLogger.v(TAG, "stat. what: " + what + " arg1: " + arg1 + " arg2: " + arg2 + " obj: " + (ext == null ? "" : ext));
        switch (what) {
            case STAT_CACHE_SIZE:
                // The previous sample is kept before it is overwritten, so growth between two
                // samples can be measured.
                lastCacheSize = currentCacheSize;
                currentCacheSize = arg1;

                if (currentCacheSize < maxCheckCacheSize) {
                    // Example at rate 1.0: last 2000 and current 8000 give a growth of 6000, which
                    // is below 10000, so the streak grows.
                    if (currentCacheSize < lastCacheSize || (currentCacheSize - lastCacheSize) < getCheckCacheThresholdValue()) {
                        cacheNotFullCount++;
                    }
                    PlayerLogger.d(TAG, "max_cache: " + maxCacheSize + " last_cache:" + lastCacheSize + " current_cache: " +
                            currentCacheSize + " count: " + cacheNotFullCount);
                } else {
                    cacheNotFullCount = 0;
                }
                break;
            case STAT_PLAY_POSITION:
                duration = arg1;
                playPos = arg2;
                break;
            case STAT_DATA_SOURCE:
                // A null or non-array ext is ignored, and the previous list and index stay in
                // place.
                if (ext != null && ext instanceof String[]) {
                    src = (String[]) ext;
                    srcIdx = arg1;
                }
                break;
            case STAT_PLAYER_SWITCH_RESULT:
                resetStat();
                break;
            case STAT_PLAYER_BUFFERING:
                // arg1 表示buffering事件变化，0表示开始buffering 1表示结束buffering
                if (arg1 == 0) {
                    // The start tick is overwritten on every start until the first end arrives. It
                    // is also taken before the seek filter, so a seek-caused buffering can be the
                    // one that gets timed.
                    if (isFirstBuffering) {
                        firstBufferingStartTick = System.currentTimeMillis();
                        PlayerLogger.d(TAG, "first buffering tick: " + firstBufferingStartTick);
                    }

                    // The seek flag is used up by one buffering start, which is then neither
                    // counted nor allowed to force the streak.
                    if (isSeek) { // seek不计算在内
                        isSeek = false;
                        PlayerLogger.d(TAG, "seek effect. filter this buffering.");
                        return;
                    }

                    bufferingCount++;

                    // The first counted buffering only increments the count. The second forces the
                    // streak only if the first buffering took over 100 ms. The third and later
                    // ones always force it.
                    if (bufferingCount > 1) {
                        if (bufferingCount == 2) {
                            if (firstBufferingUseTime > 100) {
                                // 如果首次buffering时长超过设定的阀值, 修正cacheNotFullCount以加快退档
                                cacheNotFullCount = CACHE_NOT_FULL_COUNT_MAX;
                            }
                            PlayerLogger.d(TAG, "set cache count max. because first buffering use time: " + firstBufferingUseTime);
                        } else {
                            cacheNotFullCount = CACHE_NOT_FULL_COUNT_MAX;
                            PlayerLogger.d(TAG, "set cache count max. because buffering count: " + bufferingCount);
                        }
                    }
                } else if (arg1 == 1) {
                    // End events after the first one are ignored for timing.
                    if (isFirstBuffering) {
                        long firstBufferingEndTick = System.currentTimeMillis();
                        firstBufferingUseTime = firstBufferingEndTick - firstBufferingStartTick;
                        isFirstBuffering = false;
                        PlayerLogger.d(TAG, "first buffering use: " + firstBufferingUseTime);
                    }
                }
                break;
            case STAT_SET_RESOLUTION_ADAPT:
                // A zero switch tick makes the elapsed time huge, so the next check passes the 3 s
                // guard at once.
                mLastSwitchTick = 0L;
                break;
            case STAT_SEEK:
                // A seek clears the streak and marks the next buffering start to be skipped.
                cacheNotFullCount = 0;
                isSeek = true;
                break;
            case STAT_PLAYABCK_RATE:
                // A null or non-Float ext leaves the rate unchanged.
                if (ext instanceof Float) {
                    mPlayBackRate = (Float) ext;
                } else {
                    PlayerLogger.e(TAG, "STAT_SWITCH_MULTIPLE_FACTOR param error. " + ext);
                }
                break;
            default:
                break;
        }
    }

    /**
     * @param filterCheck 跳过播放位置和cache检查, 用于快速检查码率档位切换
     */
    public boolean needSwitchResolution(Context context, boolean isResolutionAdapt, boolean filterCheck) {
        // With no context or no connection, no switch is ever requested.
        if (context == null || !NetUtil.isConnected(context)) {
            return false;
        }

        // 在自适应模式下, 检查src数量
        if (isResolutionAdapt) {
            // In adaptive mode a next source must exist, and filterCheck then returns true without
            // the position and cache checks. Non-adaptive mode returns true right after the
            // network check.
            if (isSourceValid()) {
                if (filterCheck) {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return true;
        }

        // Example: after resetStat at time t, a check at t+2500 ms fails the guard even with a
        // full streak, while a check at t+3500 ms passes.
        if (isPlayPosValid() && isCacheDecrease()) {
            // 切源的防重检测, 取上次切源到当前的时间间隔(ms)
            long betweenPrevSwitchTime = System.currentTimeMillis() - mLastSwitchTick;
            PlayerLogger.d(TAG, "between prev switch: " + betweenPrevSwitchTime);
            if (betweenPrevSwitchTime > 3000) {
                return true;
            }
        }

        return false;
    }

    /**
     * isFirstBuffering, firstBufferingUseTime, isSeek, the source list and the playback rate are
     * not cleared here.
     */
    public void resetStat() {
        PlayerLogger.d(TAG, "reset stat." );
        lastCacheSize = 0;
        currentCacheSize = 0;
        cacheNotFullCount = 0;
        bufferingCount = 0;
        duration = 0;
        playPos = 0;
        mLastSwitchTick = System.currentTimeMillis();
    }

    private boolean isSourceValid() {
        // Example: with two sources and srcIdx 1, newIdx is 2, which is out of range, so no next
        // source exists.
        int newIdx = srcIdx + 1;
        if (src != null && newIdx >= 0 && newIdx < src.length && !TextUtils.isEmpty(src[newIdx])) {
            return true;
        }
        return false;
    }

    /**
     * 验证播放位置阀值
     *
     * @return false 表示播放接近结束, 不需要切换码率了
     */
    private boolean isPlayPosValid() {
        PlayerLogger.d(TAG, "duration: " + duration + " position: " + playPos);

        // After resetStat both values are 0, so no switch happens until a STAT_PLAY_POSITION event
        // arrives.
        if (playPos == 0 || duration == 0) {
            return false;
        }

        if (duration == VIDEO_DURATION) {
            return false;
        }

        // Example: with duration 60000 and playPos 50000, 50000 + 10000 >= 60000, so the position
        // counts as near the end.
        if (duration < 0 || (playPos + DURATION_TO_END) >= duration) {
            return false;
        }

        return true;
    }

    /**
     * 验证cache是否持续降低并低于阀值
     */
    private boolean isCacheDecrease() {
        // Both the streak and the latest sample must qualify; a single sample of 10000 or more
        // fails this even with a full count.
        return cacheNotFullCount >= CACHE_NOT_FULL_COUNT_MAX && currentCacheSize < maxCheckCacheSize;
    }

    private int getCheckCacheThresholdValue() {
        float factor = mPlayBackRate;
        // Rates below 1.0 are clamped to 1.0, so the threshold never drops under 10000. Example:
        // rate 2.0 gives 20000, and rate 3.0 gives 30000, which is capped to 25000.
        if (factor < 1.0f) {
            factor = 1.0f;
        }
        int threshold = (int) (factor * CACHE_CHECK_THRESHOLD);
        if (threshold > 25000) {
            threshold = 25000;
        }
        return threshold;
    }
}
