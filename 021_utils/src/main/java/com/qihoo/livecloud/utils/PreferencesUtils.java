/*
 * Wraps one named, private SharedPreferences file, reading and writing string, int, boolean and
 * long values by key. Each call reopens the file through the stored context, and each write is
 * committed synchronously. Longs are saved as decimal text, and the reader also accepts a long
 * stored natively.
 */
package com.qihoo.livecloud.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 系统保存首选项的工具类
 * 保存一些软件配置信息
 */
public class PreferencesUtils {

    private Context mContext = null;
    private String mPrefName;

    /**
     * A null context leaves mContext null, so any later get or put throws NullPointerException.
     */
    public PreferencesUtils(Context context, String pref_name) {
        if (context != null) {
            mContext = context.getApplicationContext();
        }
        mPrefName = pref_name;
    }

    public void putString(String key, String value) {
        SharedPreferences sp = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getString(String key) {
        SharedPreferences sp = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        // A missing key reads as the empty string.
        return sp.getString(key, "");
    }

    public void putInt(String key, int value) {
        SharedPreferences sp = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public int getInt(String key) {
        SharedPreferences sp = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        // A missing key reads as 0, so an absent key and a stored 0 cannot be told apart.
        return sp.getInt(key, 0);

    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences sp = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences sp = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        return sp.getBoolean(key, defaultValue);
    }

    public void putLong(String key, long value) {
        SharedPreferences sp = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stores the long as text, so 42 is written as "42". The putLong branch runs only if that
        // write throws.
        try {
            editor.putString(key, String.valueOf(value));
        } catch (Exception e) {
            editor.putLong(key, value);
        }
        editor.commit();
    }

    public long getLong(String key, long defaultValue) {
        SharedPreferences sp = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        String str;
        // getString throws ClassCastException when the key holds a native long, so that case is
        // read back with getLong instead.
        try {
            str = sp.getString(key, null);
        } catch (Exception e) {
            return sp.getLong(key, defaultValue);
        }
        if (str == null) {
            return defaultValue;
        }
        try {
            // Text that is not a valid long, such as "abc", is logged and the default is returned.
            return Long.valueOf(str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

}
