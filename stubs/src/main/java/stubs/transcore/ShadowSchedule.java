package stubs.transcore;

import com.qihoo.livecloud.tools.Schedule;
import com.qihoo.livecloud.tools.ScheduleCallBack;
import com.qihoo.livecloud.tools.ServerAddrs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the scheduling natives of the core library (libtranscore). No scheduling server is
 * rebuilt: a stream name is scheduled to the address base URL + stream name, answered on its own
 * thread as event 4 (scheduled), or event 5 (failed) when there is no base URL. A name that is
 * already a URL needs no scheduling. A call without a stream name schedules the stream of the
 * session it names (the sn given to Stats.sessionStart, see ShadowStats.sessions).
 */
@Implements(Schedule.class)
public class ShadowSchedule {
    public static final int EVENT_SCHEDULED = 4;
    public static final int EVENT_FAILED = 5;

    /** stream id -> the address it was scheduled to */
    public static final Map<String, String> scheduled = new ConcurrentHashMap<>();
    /** stream names pre-scheduled, with their scheduling host */
    public static final Map<String, String> preScheduled = new ConcurrentHashMap<>();

    public static void reset() {
        scheduled.clear();
        preScheduled.clear();
    }

    @Implementation
    protected static boolean scheduleisnecessary(String userId) {
        return userId != null && !userId.isEmpty() && !userId.contains("://");
    }

    @Implementation
    protected static boolean schedulepredoscheduling(String url, int delayMs, int delaycount, String productName,
                                                     String cid, String uid, String machineType, String accessKey,
                                                     String encodeType, String rateType, String streamType) {
        preScheduled.put(productName, url);
        return true;
    }

    @Implementation
    protected static boolean scheduledoscheduling(final String userId, final String url, int delayMs, String rtmpSer,
                                                  String rtmpApp, int count, int enableAddressList,
                                                  final String streamName, String productName, String accessKey,
                                                  final String encodeType, String rateType, String streamType,
                                                  final ScheduleCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (url == null || url.isEmpty()) {
                    callBack.scheduleState(EVENT_FAILED, -1, userId, null);
                    return;
                }
                String name = streamName == null || streamName.isEmpty() ? sessionStream(userId) : streamName;
                ServerAddrs addrs = new ServerAddrs();
                addrs.setSn(name);
                addrs.setMainAddr(url.endsWith("/") ? url + name : url + "/" + name);
                addrs.setEncodeType(encodeType);
                scheduled.put(userId, addrs.getMainAddr());
                callBack.scheduleState(EVENT_SCHEDULED, 0, userId, addrs);
            }
        }, "schedule-" + userId).start();
        return true;
    }

    /** the sn the session was started with, else the id itself */
    private static String sessionStream(String sid) {
        String session = ShadowStats.sessions.get(sid);
        for (String param : session == null ? new String[0] : session.split("&")) {
            if (param.startsWith("sn=")) {
                return param.substring(3);
            }
        }
        return sid;
    }

    @Implementation
    protected static void scheduledestroy(String userId) {
        scheduled.remove(userId);
    }

    @Implementation
    protected static void scheduleremovepreschedule(String userId) {
        preScheduled.remove(userId);
    }
}
