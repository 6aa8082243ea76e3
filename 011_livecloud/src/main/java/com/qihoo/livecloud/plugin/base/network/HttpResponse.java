/*
 * Wraps an OkHttp Response and exposes only three ways to read its body, each returning null or 0
 * when no response was given.
 */
package com.qihoo.livecloud.plugin.base.network;

import com.qihoo.livecloud.tools.Logger;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

/**
 * Http响应的封装<br>
 * 对如 OkHttp 等第三方http类库的响应进行封装，屏蔽细节，只开放本项目使用到的方法
 */
public class HttpResponse {

    private final Response mResponse;

    HttpResponse(Response response) {
        mResponse = response;
    }

    public String getString() {
        if (mResponse == null) {
            return null;
        }

        try {
            // Reading the body as a string consumes it, so getByteStream cannot also be used on
            // the same response afterwards.
            return mResponse.body().string();
        } catch (IOException ex) {
            Logger.d("Logger", "Logger" + ex.getMessage());
            return null;
        }
    }

    public InputStream getByteStream() {
        return mResponse == null ? null : mResponse.body().byteStream();
    }

    public long getContentLength() {
        return mResponse == null ? 0 : mResponse.body().contentLength();
    }

}
