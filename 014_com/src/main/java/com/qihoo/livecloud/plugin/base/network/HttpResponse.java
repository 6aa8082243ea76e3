/*
 * Wraps an OkHttp Response that may be null and exposes its body and status. When no response is
 * present, it falls back to a null body, a length of 0, a status of -1 and false for success.
 */
package com.qihoo.livecloud.plugin.base.network;

import com.qihoo.livecloud.tools.Logger;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

public class HttpResponse {
    private final Response mResponse;

    HttpResponse(Response response) {
        mResponse = response;
    }

    public String getString() {
        if(mResponse == null)
            return null;
        try {
            // OkHttp's string() reads the whole body, and a body can be consumed only once, so the
            // same response cannot be read again afterwards. An IOException is logged and yields
            // null.
            return mResponse.body().string();
        } catch (IOException e) {
            Logger.d("Logger", "Logger" + e.getMessage());
        }
        return null;
    }

    public InputStream getByteStream() {
        if(mResponse == null)
            return null;
        return mResponse.body().byteStream();
    }

    public long getContentLength() {
        if (mResponse == null) {
            return 0;
        }
        return mResponse.body().contentLength();
    }

    public int getHttpStatusCode() {
        return mResponse != null ? mResponse.code() : -1;
    }

    public boolean isSuccessful() {
        return mResponse != null && mResponse.isSuccessful();
    }
}
