/*
 * Supplies device identifiers: the telephony device ID with a fixed fallback, the subscriber ID,
 * the ro.serialno property, and a value built from the device ID, ANDROID_ID and serial through
 * MD5.encryptMD5. Both device ID getters cache non-empty results in static fields.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class DeviceIDUtils {
	
	private static final String TAG = "DeviceIDUtils";
	
	private static String sImei2 = "";

    private static String sImei = "";
    private static final String DEFAULT_IMEI = "360LIVECLOUD_DEFAULT_IMEI";

	/**
	 * The inputs are joined as strings, so a null ANDROID_ID adds the text null, and a missing
	 * device ID adds DEFAULT_IMEI.
	 */
	public static String getIMEI2(Context c) {
		if (!TextUtils.isEmpty(sImei2)) {
			Logger.d(TAG, "m2 = " + sImei2);
			return sImei2;
		}
		String imei = getIMEI(c);
		String aid = android.provider.Settings.System.getString(
				c.getContentResolver(), android.provider.Settings.System.ANDROID_ID);
		String sno = getDeviceSerial();
		sImei2 = MD5.encryptMD5(imei + "" + aid + sno);
		Logger.iif(LogEntry.logGetTransportId(), TAG, "iei = " + imei + ", aid = " + aid + ", sno = " + sno +
                ", m2 = " + sImei2);
		return sImei2;
	}
	

    public static String getIMEI(Context c) {
        try {
            if (!TextUtils.isEmpty(sImei)) {
                return sImei;
            }
            TelephonyManager tm = (TelephonyManager) c.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            sImei = tm.getDeviceId();
            // An empty ID is not cached, so the next call queries TelephonyManager again.
            if (TextUtils.isEmpty(sImei)) {
                return DEFAULT_IMEI;
            }
            return sImei;
        }catch (Exception exception){
            return DEFAULT_IMEI;
        }
    }

    /**
     * Returns getSubscriberId as is, which may be null; only a thrown error becomes the empty
     * string.
     */
    public static String getIMSI(Context c) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) c.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String sRet = telephonyManager.getSubscriberId();
            return sRet;
        } catch (Throwable th) {
        }
        return "";
    }

    public static String getDeviceSerial() {
        String sno = "";
        try {
            // SystemProperties is a hidden class, so it is reached by reflection. get is static,
            // so invoke ignores its receiver, and any failure leaves the empty string.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            sno = (String) get.invoke(c, "ro.serialno");
        } catch (Exception ignored) {

        }
        return sno;
    }
}
