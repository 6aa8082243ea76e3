/*
 * Single-method listener for a recorder state with its error and code.
 */
package com.qihoo.livecloud.recorder.callback;

public interface RecorderStateCallBack {
    void recorderState(int state, int err, int code);
}
