/*
 * Derives a device identifier as the MD5 of the IMEI, Android ID and serial number concatenated,
 * and caches it in a static field so later calls skip the lookups. The IMEI and Android ID are
 * cached the same way, each falling back to a fixed default when empty or unreadable. An IMSI
 * lookup is also exposed, uncached.
 */
package com.qihoo.livecloud.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

//计算device-id， imei imei2 androidId serial
public class DeviceIDUtils {
	private static final String TAG = "DeviceIDUtils";
	private static String sImei2 = "";
	private static String sImei = "";
	private static final String DEFAULT_IMEI = "360LIVECLOUD_DEFAULT_IMEI";

	/* 定义 mid 的最终算法
	 * mid = md5（imei+android_id+serial）
	 */
	public static String getIMEI2(Context context){
		if (!TextUtils.isEmpty(sImei2)) {
			Logger.d(TAG, "m2 = "+sImei2);
			return sImei2;
		}
		String imei = DeviceIDUtils.getIMEI(context);
		String androidId = DeviceIDUtils.getAndroidId(context);
		String serialNo  = DeviceIDUtils.getDeviceSerial();
		// The leading "" forces string concatenation; getIMEI and getAndroidId never return empty,
		// but the serial can be "".
		sImei2 = MD5.encryptMD5( ""+imei+androidId+serialNo);;
		String str = "imei=" + imei + ", androidId=" + androidId + ", serialNo=" + serialNo + ", sImei2=" + sImei2;
		Log.d(TAG, "DeviceIDUtils imei: " + str);

		return sImei2;
	}

	@SuppressLint("MissingPermission")
	private static String getIMEI(Context c){
		try {
			if (!TextUtils.isEmpty(sImei)) {
				return sImei;
			}
			if (null != c ) {
				TelephonyManager tm = (TelephonyManager)c.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				// Stored only when non-empty, so a failed read returns the default without caching
				// it and is retried next call.
				sImei = tm.getDeviceId();
			}
			if (TextUtils.isEmpty(sImei)) {
				return DEFAULT_IMEI;
			}
			return sImei;
		}catch (Throwable e){
		}
		// Reached when a Throwable is caught, e.g. the telephony service is missing or permission
		// is denied.
		return DEFAULT_IMEI;
	}

	private static String sAndroidId = "";
	public static String getAndroidId(Context context){
		if (!TextUtils.isEmpty(sAndroidId)) {
			return sAndroidId;
		}
		// Settings.System is tried first; the secure setting is queried only if that yields
		// nothing.
		sAndroidId = android.provider.Settings.System.getString(context.getContentResolver(), "android_id");
		if (TextUtils.isEmpty(sAndroidId)) {
			sAndroidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
		}
		if (TextUtils.isEmpty(sAndroidId)) {
			// This fallback is cached, so the settings are not queried again.
			sAndroidId = "0000000000000000";
		}
		return sAndroidId;
	}

	@SuppressLint("MissingPermission")
	public static String getIMSI(Context c){
		try{
			TelephonyManager telephonyManager = (TelephonyManager)c.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			String sRet = telephonyManager.getSubscriberId();
			return sRet;
		}catch(Throwable e){
		}
		// Empty on any failure; a successful call may still return null.
		return "";
	}

	public static String getDeviceSerial(){
		String serial = "";
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				serial = Build.SERIAL;
			} else {
				// SystemProperties is reached by reflection, and its static get ignores the
				// receiver passed to invoke.
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class);
				serial = (String) get.invoke(c, "ro.serialno");					
			}
		} catch (Exception ignored) {
		}
		// Stays "" if the lookup throws.
		return serial;
    }
}
