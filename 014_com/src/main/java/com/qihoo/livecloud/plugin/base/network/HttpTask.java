/*
 * Binds one OkHttp Call to an HttpRequest. enqueue starts the call with this object as its
 * callback, and results are forwarded to the request, with failures wrapped in HttpError. cancel
 * and isCanceled act on the stored call.
 */
package com.qihoo.livecloud.plugin.base.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class HttpTask implements Callback, IHttpTask {
    protected Call mCall;
    protected HttpRequest mRequest;

    public boolean enqueue(Call call) {
        // A task accepts only one call; a null call or a second enqueue returns false without
        // starting anything.
        if (call == null || mCall != null) {
            return false;
        }

        mCall = call;
        mCall.enqueue(this);
        return true;
    }

    public void setRequest(HttpRequest request) {
        mRequest = request;
    }

    public HttpRequest getRequest() {
        return mRequest;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // With no request set, results are silently ignored, so setRequest must happen before the
        // call completes.
        if (mRequest != null) {
            mRequest.onFailure(new HttpError(e));
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (mRequest != null) {
            mRequest.onResponse(response);
        }
    }

    @Override
    public void cancel() {
        if (mCall != null && !mCall.isCanceled()) {
            mCall.cancel();
        }
    }

    @Override
    public boolean isCanceled() {
        return mCall != null && mCall.isCanceled();
    }
}
