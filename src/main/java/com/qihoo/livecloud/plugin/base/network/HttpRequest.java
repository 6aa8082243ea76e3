/*
 * Holds the url to fetch and the listener that the asynchronous HttpClient path calls with the
 * response.
 */
package com.qihoo.livecloud.plugin.base.network;

public class HttpRequest {

    public HttpRequest(String url, HttpListener listener) {
        mUrl = url;
        mListener = listener;
    }

    private String mUrl;
    private HttpListener mListener;

    public String getUrl() {
        return mUrl;
    }

    public HttpListener getListener() { return mListener; }

    /**
     * Called once per asynchronous request.
     */
    public interface HttpListener {
        void onResponse(HttpResponse response);
    }
}
