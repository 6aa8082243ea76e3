/*
 * Wraps an OkHttp response and exposes its body as text, a byte stream or a length, giving null or
 * zero when no response was supplied.
 */
package com.qihoo.livecloud.plugin.base.network;

import com.qihoo.livecloud.utils.PlayerLogger;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

public class HttpResponse {
    private final Response mResponse;

    HttpResponse(Response response) {
        mResponse = response;
    }

    public String getString() {
        if (mResponse == null) {
            return null;
        }

        // Reads the whole body at once; an IOException is logged and an empty string returned, so
        // null means only a missing response.
        try {
            return mResponse.body().string();
        } catch (IOException e) {
            PlayerLogger.d("LiveCloudPlayer", "LiveCloudPlayer" + e.getMessage());
        }
        // an unread body is empty, which the config parser refuses
        return "";
    }

    public InputStream getByteStream() {
        return mResponse == null ? null : mResponse.body().byteStream();
    }

    public long getContentLength() {
        // A missing response gives 0, while OkHttp reports -1 for an unknown length.
        return mResponse == null ? 0 : mResponse.body().contentLength();
    }
}
