/*
 * Prepares HttpRequest objects and hands them to HttpClientNative. A request whose URL is invalid
 * is turned into null. Otherwise, extra query parameters from HttpUtils.getExtra are appended to
 * its URL, and default headers from HttpUtils.getDefaultHttpHeader are added. The HttpRequest
 * overloads return an HttpTask (asynchronous) or an HttpResponse (synchronous). A raw OkHttp
 * Request skips this preparation and runs directly on the OkHttp client held by HttpClientNative.
 */
package com.qihoo.livecloud.plugin.base.network;

import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public class HttpClient {
    private static HttpClient sInstance = new HttpClient();

    public static HttpClient getInstance() {
        return sInstance;
    }

    public static HttpTask addRequest(final HttpRequest request) {
        return HttpClientNative.addRequest(addDefaultInfo(request));
    }

    public static HttpResponse addRequestSync(final HttpRequest request) {
        return HttpClientNative.addRequestSync(addDefaultInfo(request));
    }

    public static Response addRequestSync(final Request request) throws IOException {
        return HttpClientNative.getInstance().getClient().newCall(request).execute();
    }

    private static HttpRequest addDefaultInfo(HttpRequest request) {
        if (request == null || !URLUtil.isValidUrl(request.getUrl())) {
            return null;
        }

        // Extends are added before headers, so the default headers are computed from the URL that
        // already carries the extra parameters.
        addDefaultExtends(request);
        addDefaultHeader(request);

        return request;
    }

    private static void addDefaultExtends(HttpRequest request) {
        // 拼接于url
        String fullUrl = request.getUrl();
        if (TextUtils.isEmpty(fullUrl)) {
            return;
        }

        if (!fullUrl.contains("?")) {
            fullUrl += "?";
        }

        if (!fullUrl.endsWith("&") && !fullUrl.endsWith("?")) {
            fullUrl += "&";
        }

        String extra = HttpUtils.getExtra(fullUrl);
        // A leading "?" in the extra string is dropped because the URL already ends with its own
        // separator.
        if (extra.indexOf("?") == 0) {
            extra = extra.substring(1);
        }

        request.setUrl(fullUrl + extra);
    }

    private static void addDefaultHeader(HttpRequest request) {
        HashMap<String, String> headers = null;
        try {
            // If the URL cannot be parsed, headers stays null and the request gets no default
            // headers.
            headers = HttpUtils.getDefaultHttpHeader(new URL(request.getUrl()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                // Entries with empty keys are skipped; values are passed on without any check.
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                request.addHeader(key, entry.getValue());
            }
        }
    }
}
