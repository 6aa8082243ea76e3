/*
 * Receives the raw body of a byte GET, or an error code with bytes.
 */
package com.qihoo.livecloud.network;

public interface HttpByteCallBack {
    void onSuccess(byte[] respJson);

    void onFailed(int errCode, byte[] data);
}
