/*
 * Callback pair that receives either a result of type T or an HttpError.
 */
package com.qihoo.livecloud.plugin.base.network;

public interface HttpListener<T> {
    void onResponse(T response);

    void onFailure(HttpError error);
}
