/*
 * Starts a scheduling request for a recording session and relays its outcome to a
 * RecorderCallBack. It first restarts the stats session for the config's sid, then picks the
 * scheduling URL and normalises the codec name. It then passes everything to
 * Schedule.scheduleDoscheduling together with an anonymous ScheduleCallBack. The int return value
 * only says whether that request was accepted; the scheduling result reaches the caller solely
 * through scheduleCallback. The chosen URL lives in a static field shared by every call.
 */
package com.qihoo.livecloud;

import android.text.TextUtils;

import com.qihoo.livecloud.recorder.callback.RecorderCallBack;
import com.qihoo.livecloud.recorder.logUtil.RecorderLogger;
import com.qihoo.livecloud.tools.LiveCloudConfig;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.Schedule;
import com.qihoo.livecloud.tools.ScheduleCallBack;
import com.qihoo.livecloud.tools.ServerAddrs;
import com.qihoo.livecloud.tools.Stats;

import java.util.HashMap;
import java.util.Map;

public class LiveCloudSchedule {

    private static final String TAG = "LiveCloudSchedule";
    /**
     * Static, so it persists between calls: a call with an empty scheduleUrl and a cid containing
     * "bralefen" reuses whatever URL the previous call left here.
     */
    private static String mUrl = "https://g2.live.example/";


    /**
     * 调度开启
     *
     * @param sign 调度验证信息
     * @return 调度任务启动后返回-1,
     * 返回-2 表示native段底层错误,调度启动失败
     */
    public static int newSchedulePrepare(String scheduleUrl, String sign, String userData, final LiveCloudConfig mLiveCloudConfig, final RecorderCallBack mRecorderCallBack) {
        // Same as the six-argument overload with the codec fixed to "h264".
        return newSchedulePrepare(scheduleUrl, sign, "h264", userData, mLiveCloudConfig, mRecorderCallBack);
    }

    public static int newSchedulePrepare(String scheduleUrl, String sign, String cefEnc, String userData, final LiveCloudConfig mLiveCloudConfig, final RecorderCallBack mRecorderCallBack) {
        int ret = -1;
        Map<String, String> params = new HashMap<String, String>();
        params.put("module", "recorder");
        params.put("sdk_ver", LiveCloudRecorder.getVersion());
        params.put("so_ver", LiveCloudRecorder.getNativeVersion());
        // Any earlier stats session with the same sid is destroyed before a new one starts, so
        // repeated calls each begin a fresh session. The config must be non-null here, since its
        // getters are called with no check.
        Stats.sessionDestroy(mLiveCloudConfig.getSid());
        RecorderLogger.i(TAG, "Schedule sessionDestroy*** ");
        Stats.sessionStart(mLiveCloudConfig.getSid(), mLiveCloudConfig.getUid(), mLiveCloudConfig.getCid(), mLiveCloudConfig.getNet(), mLiveCloudConfig.getSn(), params);

        RecorderLogger.i(TAG, "cid=" + mLiveCloudConfig.getCid());

        if (TextUtils.isEmpty(scheduleUrl)) {
            // bralefen 的 cid 保留默认调度地址
            if (!mLiveCloudConfig.getCid().contains("bralefen")) {
                mUrl = "https://g.live.example/";
            }
        } else {
            mUrl = scheduleUrl;
        }
        RecorderLogger.i(TAG, "Schedule url is " + mUrl);

        // Only the exact, case-sensitive strings "h264" and "h265" pass through; null, empty or
        // anything else such as "H265" becomes "h264".
        if (TextUtils.isEmpty(cefEnc) || !(cefEnc.equals("h264") || cefEnc.equals("h265"))) {
            cefEnc = "h264";
        }

        boolean scheduled = Schedule.scheduleDoscheduling(mLiveCloudConfig.getSid(), mUrl,
                0, "0", userData, 1, 1, null, null, sign, cefEnc, "sd", "all", new ScheduleCallBack() {
                    @Override
                    public void scheduleState(int event, int errCode, String sid, ServerAddrs savaddr) {
                        RecorderLogger.i(TAG, "scheduleState enent=" + event + " sid=" + sid + "----errCode:" + errCode);
                        if (savaddr != null && Logger.LOG_ENABLE) {
                            Logger.e(TAG, savaddr.toString());
                        }
                        // event 4 forwards code 0 with the server address, but only when the proto
                        // is 2 or 3; other protos are only logged.
                        if (event == 4) {
                            if (mRecorderCallBack != null && savaddr != null && (savaddr.getProto() == 2 || savaddr.getProto() == 3)) {
                                mRecorderCallBack.scheduleCallback(0, savaddr.getProto(), savaddr.getSn(), savaddr.getAppKey(), savaddr.getMainAddr());
                            }
                        } else if (event == 5) {
                            if (mRecorderCallBack != null) {
                                mRecorderCallBack.scheduleCallback(-1, 0, null, null, null);
                            }
                        }
                    }
                });
        // ret keeps -1 when the request was accepted and becomes -2 when scheduleDoscheduling
        // returns false, matching the Javadoc above.
        if (!scheduled) {
            ret = -2;
        }

        RecorderLogger.i(TAG, "*******i " + scheduled + ",****ret=" + ret);
        return ret;
    }
}
