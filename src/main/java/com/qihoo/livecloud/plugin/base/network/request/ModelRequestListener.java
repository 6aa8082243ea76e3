/*
 * Callback that receives either a model of type T or a failure made of an HttpError, a return code
 * and a message.
 */
package com.qihoo.livecloud.plugin.base.network.request;

import com.qihoo.livecloud.plugin.base.network.HttpError;

public interface ModelRequestListener<T> {
    void onResponse(T response);

    void onFailure(HttpError error, int retCode, String retErrMessage);
}
