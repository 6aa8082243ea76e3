/*
 * Opens an HttpRequest's connection through a new HttpResponse, either blocking the caller or on a
 * fresh thread.
 */
package com.qihoo.livecloud.plugin.base.network;

public class HttpClient {

    public static HttpResponse addRequestSync(HttpRequest request) {
        HttpResponse response = new HttpResponse(request);
        response.run();
        return response;
    }

    public static void addRequest(final HttpRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = new HttpResponse(request);
                response.run();
                // The listener is called on that worker thread, even when connecting failed.
                request.getListener().onResponse(response);
            }
        }).start();
    }

}
