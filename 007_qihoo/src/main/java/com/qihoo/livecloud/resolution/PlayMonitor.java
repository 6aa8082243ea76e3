/*
 * Collects playback statistics pushed through stat() under the STAT_* codes, and decides in
 * needSwitchResolution whether an adaptive stream should move to the next source. Both cache-size
 * reports and buffering starts feed cacheNotFullCount. Once the count reaches
 * CACHE_NOT_FULL_COUNT_MAX while the cache is under maxCheckCacheSize, a switch is requested. That
 * request also needs a valid next source, a connected network and more than 5 s since the last
 * recorded switch. A switch result clears the cache counters, and a seek makes the next buffering
 * start be ignored.
 */
package com.qihoo.livecloud.resolution;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.livecloud.tools.NetUtil;
import com.qihoo.livecloud.utils.PlayerLogger;

import java.util.Arrays;

/**
 * 播放中量化参数处理类
 */
public class PlayMonitor {

    private static final String TAG = "LiveCloudPlayer-playMonitor"; // 控制台LOG前缀

    /**
     * Only written to the log; the switch decision compares against maxCheckCacheSize instead.
     */
    private final int maxCacheSize = 30000; // buffing最大缓存设置
    /**
     * At or above this size the counter is cleared and isCacheDecrease returns false.
     */
    private final int maxCheckCacheSize = 10000; // 缓存达到该值不在检测码率切换
    private int lastCacheSize; // 上次的缓存大小
    private int currentCacheSize; // 目前的缓存大小
    private int cacheNotFullCount = 0; // 缓存不满记录count
    /**
     * cacheNotFullCount at or above this value, with the cache under maxCheckCacheSize, counts as
     * a falling cache.
     */
    private static final int CACHE_NOT_FULL_COUNT_MAX = 3; // 最大值 认为缓存不满

    private int duration; // 直播视频缓冲的视频时长(秒)
    private int playPos; // 当前播放的时长(秒)
    private static final long DURATION_TO_END = 10000; // 毫秒 距离尾部时间 即缓冲播放点到缓冲时长的尾部的间隔
    private static final long VIDEO_DURATION = 60000; // 毫秒 此刻缓冲的视频长度(毫秒)

    private int bufferingCount = 0; // Buffering次数
    private boolean isFirstBuffering = true; // 首次buffering标识
    private long firstBufferingStartTick = 0; // 第一次buffering开始时间
    private long firstBufferingUseTime = 0; // 第一次buffering耗用时长
    /**
     * Set by STAT_SEEK and cleared by the next buffering start, which is then left out of
     * bufferingCount.
     */
    private volatile boolean isSeek = false; // 执行过seek标识

    public static final int STAT_CACHE_SIZE = 0; // 设置缓存大小
    public static final int STAT_PLAY_POSITION = 1; // 设置目前播放点位置
    public static final int STAT_DATA_SOURCE = 2; // 设置设置数据源
    public static final int STAT_PLAYER_SWITCH_RESULT = 3; // PlayerSwitch结果
    public static final int STAT_PLAYER_BUFFERING = 4; // Buffering状态
    public static final int STAT_SET_RESOLUTION_ADAPT = 5; // 设置分辨率自适应模式
    public static final int STAT_SEEK = 6; // 执行Seek过程

    String[] src; // 记录数据源
    /**
     * Index of the source now playing; isSourceValid looks at srcIdx + 1.
     */
    int srcIdx; // 记录数据源
    /**
     * Zero means no switch is recorded, so the 5 s gap check in needSwitchResolution passes.
     */
    private long mLastSwitchTick = 0; // 最近一次码率切换完成时间

    /**
     * Dispatches on what; arg1 and arg2 mean the cache size, the duration and position, the source
     * index or the buffering state, depending on the case.
     */
    public void stat(int what, int arg1, int arg2, Object obj) {
        PlayerLogger.v(TAG, "stat. what: " + what + " arg1: " + arg1 + " arg2: " + arg2 + " obj: " + (obj == null ? "" : obj));
        switch (what) {
            case STAT_CACHE_SIZE: // 设置目前buffering 缓存大小
                lastCacheSize = currentCacheSize;
                currentCacheSize = arg1;
                if (currentCacheSize < maxCheckCacheSize) {
                    // A report counts as weak when the cache shrank or grew by less than 1000. For
                    // example, 4000 to 4800 adds one and 4000 to 5200 does not. Below the ceiling
                    // the counter is never lowered, so three weak reports in total, not only in a
                    // row, satisfy isCacheDecrease.
                    if (currentCacheSize < lastCacheSize || currentCacheSize - lastCacheSize < 1000) {
                        cacheNotFullCount++;
                    }
                    PlayerLogger.d(TAG, "max_cache: " + maxCacheSize + " last_cache:" + lastCacheSize
                            + " current_cache: " + currentCacheSize + " count: " + cacheNotFullCount);
                } else {
                    // A report of 10000 or more clears all weak reports counted so far.
                    cacheNotFullCount = 0;
                }

                break;
            case STAT_PLAY_POSITION: // 设置目前播放点位置
                duration = arg1;
                playPos = arg2;
                break;
            case STAT_DATA_SOURCE: // 设置数据源
                // Other obj types are ignored, and the previous src and srcIdx are kept.
                if (obj != null && obj instanceof String[]) {
                    src = (String[]) obj;
                    srcIdx = arg1;
                }
                break;
            case STAT_PLAYER_SWITCH_RESULT: // PlayerSwitch 结果
                // resetStat leaves bufferingCount and the first-buffering timing alone, so those
                // carry across switches.
                resetStat(); // 重置状态信息
                mLastSwitchTick = System.currentTimeMillis(); // 记录最近一次码率切换完成时间
                break;

            case STAT_SEEK: // 设置执行seek过程
                cacheNotFullCount = 0; // 清空buffering信息，防止码率切换问题
                isSeek = true;
                break;

            case STAT_PLAYER_BUFFERING: // 设置buffering状态
                if (arg1 == 0) { // BUFFERING_START
                    // The start tick is refreshed on every start until the first BUFFERING_END
                    // clears isFirstBuffering.
                    if (isFirstBuffering) {
                        firstBufferingStartTick = System.currentTimeMillis();
                        PlayerLogger.d(TAG, "first buffering tick: " + firstBufferingStartTick);
                    }
                    if (isSeek) { // seek过程产生的buffering不计在内
                        isSeek = false; // 每次buffering计算过之后需要恢复
                        PlayerLogger.d(TAG, "seek effect. filter this buffering.");
                        return;
                    }
                    bufferingCount++;
                    // The first buffering is only counted. The second forces the counter to the
                    // maximum only if the first took over 100 ms, and the third and later ones
                    // always force it. For example, a first buffering of 80 ms means the second
                    // leaves the counter and the third sets it to 3.
                    if (bufferingCount > 1) { // buffering计数>1的情况 怀疑网络状况不佳 尝试码率切换
                        if (bufferingCount == 2) { // 第二次buffering之后需要再判断下首次buffering的时间 大于要求则进行码率切换尝试
                            // If the first BUFFERING_END has not arrived yet,
                            // firstBufferingUseTime is still 0, so nothing is forced.
                            if (firstBufferingUseTime > 100) {
                                cacheNotFullCount = CACHE_NOT_FULL_COUNT_MAX;
                            }
                            PlayerLogger.d(TAG, "set cache count max. because first buffering use time: " + firstBufferingUseTime);
                        } else {
                            cacheNotFullCount = CACHE_NOT_FULL_COUNT_MAX;
                            PlayerLogger.d(TAG, "set cache count max. because buffering count: " + bufferingCount);
                        }
                    }
                } else if (arg1 == 1) { // BUFFERING_END
                    if (isFirstBuffering) { // 首次状态结束
                        long tick = System.currentTimeMillis();
                        firstBufferingUseTime = tick - firstBufferingStartTick;
                        isFirstBuffering = false;
                        PlayerLogger.d(TAG, "first buffering use: " + firstBufferingUseTime);
                    }
                }
                break;

            case STAT_SET_RESOLUTION_ADAPT: // 设置分辨率自适应模式
                mLastSwitchTick = 0; // 设置此值为0以防码率尝试切换间隔时间认定
                break;

            default:
                break;
        }
    }

    /**
     * 检测是否有切换码率需要
     *
     * @param context 用于判断网络有效性
     * @param isAdapt 是否为自适应模式
     * @return true: 切换码率 false: 不切换码率
     */
    public boolean needSwitchResolution(Context context, boolean isAdapt) {
        PlayerLogger.v(TAG, "check need switch resolution!");
        // In non-adaptive mode any connected network yields true, and none of the statistics are
        // consulted.
        if (!isAdapt) { // 当前非自适应模式
            if (context == null || !NetUtil.isConnected(context)) {
                return false; // 网络异常时不进行码率切换
            }
            return true;
        }
        if (!isSourceValid()) { // 数据源异常
            PlayerLogger.d(TAG, "source invalid. index: " + srcIdx + " sources: " + Arrays.toString(src));
            return false;
        }
        if (!isPlayPosValid()) { // 缓冲播放点出错
            PlayerLogger.d(TAG, "duration: " + duration + " position: " + playPos);
            return false;
        }
        if (context == null || !NetUtil.isConnected(context)) {
            PlayerLogger.d(TAG, "network not connected!");
            return false; // 网络异常
        }
        // Example: with a count of 3, a cache of 6000 and the last switch 3000 ms ago, this
        // returns false; after 5001 ms it returns true.
        if (isCacheDecrease()) {
            long tick = System.currentTimeMillis();
            if (tick - mLastSwitchTick > 5000) { // 码率切换间隔需超过5s
                return true; // 缓存不满情况出现 缓存在布满情况下不认为进行码率切换
            }
            PlayerLogger.d(TAG, "between last switch: " + (tick - mLastSwitchTick));
        }
        return false;
    }

    /**
     * 重置统计量化信息
     */
    public void resetStat() {
        // The seek flag, buffering counters, sources and mLastSwitchTick are not touched here.
        PlayerLogger.d(TAG, "reset stat.");
        lastCacheSize = 0;
        currentCacheSize = 0;
        cacheNotFullCount = 0;
        duration = 0;
        playPos = 0;
    }

    /**
     * 数据源是否有效
     *
     * @return true：有效 false: 无效
     */
    private boolean isSourceValid() {
        // True only if a non-empty entry follows the current index. With two sources and srcIdx 1,
        // idx 2 is out of range and the result is false. With srcIdx -1, src[0] is checked.
        int idx = srcIdx + 1; // 优先查找下一个源 如果下一个可以直接切换
        return src != null && idx >= 0 && idx < src.length && !TextUtils.isEmpty(src[idx]);
    }

    /**
     * 缓冲播放点是否有效，目前始终视为有效
     *
     * @return true: 有效 false: 无效
     */
    private boolean isPlayPosValid() {
        return true;
    }

    /**
     * 判断当前网络缓存是否有下降反应
     *
     * @return true: 缓存降低出现了 false: 缓存没有降低出现
     */
    private boolean isCacheDecrease() {
        return cacheNotFullCount >= CACHE_NOT_FULL_COUNT_MAX && currentCacheSize < maxCheckCacheSize;
    }

}
