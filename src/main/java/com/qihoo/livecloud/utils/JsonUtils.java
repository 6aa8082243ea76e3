/*
 * Null-tolerant JSON readers: a null object or an absent key gives the caller's default, or "" for
 * strings.
 */
package com.qihoo.livecloud.utils;

import org.json.JSONObject;

/**
 * Reads JSON values with a default in place of an exception.
 */
public class JsonUtils {

    public static int getJsonInt(JSONObject json, String key, int defaultValue) {
        if (json == null || !json.has(key)) {
            return defaultValue;
        }
        return json.optInt(key, defaultValue);
    }

    /**
     * "" when the key is missing.
     */
    public static String getJsonString(JSONObject json, String key) {
        // isNull is also true for a key that is absent, so a missing key and a JSON null both give
        // "".
        if (json == null || json.isNull(key)) {
            return "";
        }
        return json.optString(key, "");
    }
}
