/*
 * Builds device identifiers from telephony data, the Android ID setting and the system serial
 * property, caching results in static fields so later calls skip the lookups.
 */
package com.qihoo.livecloud.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class DeviceIDUtils {
    private static final String TAG = "DeviceIDUtils";
    private static String sImei2 = "";
    private static String sImei = "";

    /**
     * Passes IMEI, Android ID and serial, joined in that order, to MD5.encryptMD5 and caches the
     * result. String concatenation writes a null part as the text null.
     */
    public static String getIMEI2(Context context) {
        if (!TextUtils.isEmpty(sImei2)) {
            Logger.d(TAG,"m2 = " + sImei2);
            return sImei2;
        }
        String m1 = getIMEI(context);
        String m2 = "";
        if(context!=null)
            m2 = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
        //此处添加序列号
        String m3 = getDeviceSerial();
        //最终字符串是拼接m1,m2,序列号的md5
        sImei2 = MD5.encryptMD5(""+m1+m2 + m3);
        return sImei2;
    }

    private static final String DEFAULT_IMEI = "360LIVECLOUD_DEFAULT_IMEI";

    /**
     * A non-empty IMEI is cached. An empty result or any exception returns the fixed default
     * without caching it, so the next call asks the telephony service again.
     */
    @SuppressLint("MissingPermission")
    private static String getIMEI(Context c) {
        try {
            if (!TextUtils.isEmpty(sImei)) {
                return sImei;
            }
            TelephonyManager tm = null;
            if (c != null)
                tm = (TelephonyManager)
                    c.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                sImei = tm.getDeviceId();
            }
            if (TextUtils.isEmpty(sImei)) {
                return DEFAULT_IMEI;
            }
            return sImei;
        } catch (Throwable e) {
            return DEFAULT_IMEI;
        }
    }

    /**
     * Any failure, including a null context or a refused permission, yields an empty string.
     */
    @SuppressLint("MissingPermission")
    public static String getIMSI(Context c) {
        try {
            String sRet = "";
            final TelephonyManager tm = (TelephonyManager)
                    c.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            sRet = tm.getSubscriberId();
            return sRet;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Reads ro.serialno by reflection on the hidden SystemProperties class. The static get ignores
     * its receiver, and any reflection failure leaves the empty string.
     */
    public static String getDeviceSerial() {
        String serial = "" ;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");
        } catch (Exception ignored) {
        }
        return serial ;

    }
}
