/*
 * Turns a base URL and a parameter map into a GET URL with an encoded query string.
 */
package com.qihoo.livecloud.plugin.base.network;

import com.qihoo.livecloud.tools.UrlSafeEncode;

import java.util.Map;

/**
 * Builds GET URLs.
 */
public class HttpUtils {

    /**
     * Appends the parameters, URL-encoded, as the query: url?k=v&k2=v2.
     */
    public static String formatUrlByMethod(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        // Uses '&' when the URL already has a query: "a?x=1" with {y=2} gives "a?x=1&y=2".
        sb.append(url.contains("?") ? "&" : "?");
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!first) {
                sb.append("&");
            }
            first = false;
            // Only the value is encoded, and a null value becomes empty. Parameter order follows
            // the map's iteration order.
            sb.append(entry.getKey()).append("=").append(UrlSafeEncode.encode(entry.getValue()));
        }
        return sb.toString();
    }
}
