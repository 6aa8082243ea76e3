/*
 * Reads and writes typed values in one named private SharedPreferences file, reopening it on each
 * call from the stored application context. Every write commits synchronously. putLong stores long
 * values as decimal strings and getLong parses them back; getLong also accepts entries saved as
 * native longs.
 */
package com.qihoo.livecloud.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {
    private Context mContext;
    private String mPrefName;

    /**
     * A null context leaves mContext null, which turns every put into a no-op and makes every get
     * return its default (an empty string, 0, or the given default).
     */
    public PreferencesUtils(Context context, String pref_name) {
        if (context != null) {
            // Keeps the application context rather than the one passed in, so the helper does not
            // hold on to the caller's context.
            mContext = context.getApplicationContext();
        }
        mPrefName = pref_name;
    }

    public void putString(String key, String value) {
        if (mContext != null) {
            SharedPreferences sp = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            // commit blocks until the write finishes and returns a success flag, which is ignored
            // here.
            editor.commit();
        }
    }

    public String getString(String key) {
        if (mContext != null) {
            SharedPreferences sp = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
            return sp.getString(key, "");
        }
        return "";
    }

    public void putInt(String key, int value) {
        if (mContext != null) {
            SharedPreferences sp = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    public int getInt(String key) {
        if (mContext != null) {
            SharedPreferences sp = mContext
                    .getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
            return sp.getInt(key, 0);
        }
        return 0;
    }

    public void putBoolean(String key, boolean value) {
        if (mContext != null) {
            SharedPreferences sp = mContext
                    .getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (mContext != null) {
            SharedPreferences sp = mContext
                    .getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
            return sp.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    public void putLong(String key, long value) {
        if (mContext != null) {
            SharedPreferences sp = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            try {
                // The value is stored as text, so 42 becomes "42", which getLong parses back.
                editor.putString(key, String.valueOf(value));
            } catch (Exception e) {
                editor.putLong(key, value);
            }
            editor.commit();
        }
    }

    public long getLong(String key, long defaultValue) {
        if (mContext != null) {
            SharedPreferences sp = mContext.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
            String str = null;
            try {
                // If the key holds a native long, getString throws ClassCastException and the
                // value is read with getLong instead.
                str = sp.getString(key, null);
            } catch (Exception e) {
                return sp.getLong(key, defaultValue);
            }
            if (str == null) {
                return defaultValue;
            } else {
                try {
                    // Text that does not parse as a number, such as "abc", yields defaultValue.
                    return Long.valueOf(str);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }
}
