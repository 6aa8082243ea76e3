/*
 * Encodes with URLEncoder, which writes a space as '+'. If encoding fails, the raw value is
 * returned unchanged.
 */
package com.qihoo.livecloud.tools;

import java.net.URLEncoder;

/**
 * URL encoding (UTF-8) of query and form values; null encodes as "".
 */
public class UrlSafeEncode {

    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
