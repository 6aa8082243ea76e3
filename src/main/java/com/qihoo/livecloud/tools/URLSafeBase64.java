/*
 * Wraps android.util.Base64 with URL_SAFE always set. Encoding never inserts line breaks.
 */
package com.qihoo.livecloud.tools;

import android.util.Base64;

/**
 * URL-safe Base64 without line breaks ('-' and '_' in place of '+' and '/').
 */
public class URLSafeBase64 {

    /**
     * Encodes the text's UTF-8 bytes; null text gives null.
     */
    public static String encodeToString(String text) {
        if (text == null) {
            return null;
        }
        try {
            return encodeToString(text.getBytes("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    public static String encodeToString(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return decode(text, Base64.NO_WRAP);
    }

    /**
     * Returns null for text that is not Base64.
     */
    public static byte[] decode(String text, int flags) {
        if (text == null) {
            return null;
        }
        try {
            // URL_SAFE is ORed into whatever flags the caller passes, so a decode always uses the
            // URL-safe alphabet. Malformed input throws IllegalArgumentException, which is caught
            // below.
            return Base64.decode(text, flags | Base64.URL_SAFE);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
