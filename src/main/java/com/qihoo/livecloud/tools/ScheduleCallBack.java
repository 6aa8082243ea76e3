package com.qihoo.livecloud.tools;

/**
 * Result of a native scheduling request.
 */
public interface ScheduleCallBack {
    /**
     * Gets the event and error code together with the session id and the server addresses.
     */
    void scheduleState(int event, int errCode, String sid, ServerAddrs serverAddrs);
}
