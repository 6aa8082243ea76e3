/*
 * Receives input buffers with their length and timestamp, and error codes.
 */
package com.qihoo.livecloud.recorder.input;

public interface InputCallBack {
    void onInput(byte[] buffer, int length, int ts);

    void onError(int errorCode, int obj2);
}
