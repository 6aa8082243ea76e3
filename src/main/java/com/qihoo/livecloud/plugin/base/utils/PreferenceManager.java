/*
 * Stores plugin settings in the private "qhvc_plugin" SharedPreferences file. Long values are
 * written as strings and read back by parsing, with a fallback to native longs.
 */
package com.qihoo.livecloud.plugin.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.livecloud.plugin.core.PluginConfig;

/**
 * <h2>偏好设置工具类</h2>
 *
 */
public class PreferenceManager {

    /**
     * 获取 SharedPreferences
     *
     * @return SharedPreferences
     */
    public static SharedPreferences getSharedPreferences() {
        return PluginConfig.getAppContext().getSharedPreferences("qhvc_plugin", Context.MODE_PRIVATE);
    }

    /**
     * 读取字符长整数型数据
     *
     * @param key          key
     * @param defaultValue 默认值
     * @return long
     */
    public static long getLong(String key, long defaultValue) {
        // getString throws when the key holds a native long, and that case is then read with
        // getLong. A stored string that does not parse as a long, such as "abc", yields
        // defaultValue.
        SharedPreferences sp = getSharedPreferences();
        String ret = null;
        try {
            ret = sp.getString(key, null);
        } catch (Exception e) {
            return sp.getLong(key, defaultValue);
        }

        if (ret == null) {
            return defaultValue;
        }
        try {
            return Long.valueOf(ret).longValue();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * 写入long数据
     *
     * @param key   key
     * @param value long型数据
     */
    public static void setLong(String key, long value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        try {
            // Longs are stored as decimal strings, e.g. 42 becomes "42", so getLong reads them
            // through its string path.
            editor.putString(key, String.valueOf(value));
        } catch (Exception e) {
            editor.putLong(key, value);
        }
        // apply commits asynchronously, so an immediate read in the same process sees the new
        // value but the disk write may still be pending.
        editor.apply();
    }

    /**
     * 读取字符串数据
     *
     * @param key key
     * @return string
     */
    public static String getString(String key) {
        SharedPreferences sp = getSharedPreferences();
        // A missing key returns "" rather than null.
        return sp.getString(key, "");
    }

    /**
     * 写入字符串数据
     *
     * @param key   key
     * @param value value
     */
    public static void setString(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * 删除数据
     *
     * @param key key
     */
    public static void remove(String key) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(key);
        editor.apply();
    }

}
