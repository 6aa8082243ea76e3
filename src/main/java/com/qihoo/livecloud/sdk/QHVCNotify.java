/*
 * Static entry point that passes a longitude and latitude pair unchanged to
 * Stats.notifyGpsZoneInfo, keeping no state of its own.
 */
package com.qihoo.livecloud.sdk;

import com.qihoo.livecloud.tools.Stats;

/**
 * 通知QHVCCore SO 库使用地理位置信息
 */

public class QHVCNotify {
    /**
     * 通知QHVCCore SO库 经纬度信息
     * @param longitude 经度
     * @param latitude 纬度
     */
    public static void notifyGpsZoneInfo(double longitude, double latitude){
        Stats.notifyGpsZoneInfo(longitude, latitude);
    }
}
