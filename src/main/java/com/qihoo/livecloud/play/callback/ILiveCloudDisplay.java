/*
 * Contract for a display that takes a long handle and can start or stop rendering.
 */
package com.qihoo.livecloud.play.callback;

public interface ILiveCloudDisplay {
    void setHandle(long handle);
    void startRender();
    void stopRender();
}
