/*
 * Gives one result per scheduled session, keyed by sessionId, with the values needed to start
 * pushing.
 */
package com.qihoo.livecloud.livekit.api;

/**
 * Result of scheduling a publish session: the protocol, stream name, key and address to push to.
 */
public interface QHVCScheduleCallBack {
    void scheduleCallback(int sessionId, int proto, String sn, String key, String address);
}
