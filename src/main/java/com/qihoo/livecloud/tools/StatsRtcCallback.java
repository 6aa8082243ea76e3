package com.qihoo.livecloud.tools;

/**
 * Result of an RTC stream status report.
 */
public interface StatsRtcCallback {
    /**
     * Gets the report's result code as the native side passes it.
     */
    void rtcNotifyStatus(int result);
}
