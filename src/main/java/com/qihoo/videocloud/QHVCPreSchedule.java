/*
 * Starts a pre-scheduling request through Schedule, adding the current network type name taken
 * from the Stats context. When no context is available it sends nothing and returns false.
 */
package com.qihoo.videocloud;

import android.content.Context;

import com.qihoo.livecloud.tools.NetUtil;
import com.qihoo.livecloud.tools.Schedule;
import com.qihoo.livecloud.tools.Stats;

/**
 * 预调度
 */
public class QHVCPreSchedule {

    /**
     * 带上当前网络类型发起预调度
     * @return 成功返回true，失败或无 Context 时返回false
     */
    public static boolean schedulePreDoscheduling(int delay, String sn, String cid, String uid, String sign) {
        boolean result = false;
        Context context = Stats.getContext();
        if (context != null) {
            String networkType = NetUtil.getNetworkTypeName(context);
            result = Schedule.schedulePreDoscheduling(delay, sn, cid, uid, networkType, sign);
        }
        return result;
    }
}
