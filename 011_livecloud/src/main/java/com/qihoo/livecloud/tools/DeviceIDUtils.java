/*
 * Builds device identifiers from telephony and system sources, caching results in static fields so
 * a successful lookup is not repeated. getIMEI2 joins the IMEI (or a fixed default string),
 * ANDROID_ID and the build serial and returns the MD5 hash of the result. Missing permissions and
 * other failures fall back to defaults or empty strings instead of throwing.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class DeviceIDUtils {
	private static final String TAG = "DeviceIDUtils";
	
	private static String sImei2 = "";
	private static String sImei = "";
	private static final String DEFAULT_IMEI = "360LIVECLOUD_DEFAULT_IMEI";

	/**
	 * 获取MD5，注意无权限的问题
	 */
	public static String getIMEI2(Context context) {
		// Once computed, the hash is returned from the cache for the rest of the process.
		if (!TextUtils.isEmpty(sImei2)) {
			Logger.d(TAG, "m2 = " + sImei2);
			return sImei2;
		}
		String iei = getIMEI(context);
		String aid = Settings.System.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String sno = getDeviceSerial();
		// The leading "" makes null parts join as the text "null" rather than throwing, so a null
		// ANDROID_ID still yields a hash.
		sImei2 = MD5.encryptMD5("" + iei + aid + sno);

		Logger.iif(LogEntry.logGetTransportId(), TAG, "iei = " + iei + ", aid = " + aid
				+ ", sno = " + sno + ", m2 = " + sImei2);

		return sImei2;
	}

	private static String getIMEI(Context c) {
		try {
			if (!TextUtils.isEmpty(sImei)) {
				return sImei;
			}
			final TelephonyManager tm = (TelephonyManager) c
					.getApplicationContext().getSystemService(
							Context.TELEPHONY_SERVICE);
			// An empty or null result leaves sImei empty, so the default is returned but not
			// cached and the next call queries again.
			sImei = tm.getDeviceId();
			if (TextUtils.isEmpty(sImei)) {
				return DEFAULT_IMEI;
			}
			return sImei;
		} catch (Throwable e) {

		}
		return DEFAULT_IMEI;
	}

	/**
	 * 通过getSunscriberId取得的IMSI号 正常的IMSI号是15位的，不区分移动、联通、电信
	 * CMCC（中国移动的码号）、CUCC（中国联通的号）、CTCC（中国电信的号）
	 *
	 * @return 无权限则返回“”
	 */
	public static String getIMSI(Context c) {
		// Returns whatever getSubscriberId gives, which may be null; "" comes back only when the
		// call throws, for example without permission.
		try {
			TelephonyManager telephonyManager = (TelephonyManager) c
					.getApplicationContext().getSystemService(
							Context.TELEPHONY_SERVICE);
			String sRet = telephonyManager.getSubscriberId();
			return sRet;
		} catch (Throwable e) {
		}
		return "";
	}

	/**
	 * Android终端设备的ID标示
	 */
	public static String getDeviceSerial() {
		String serial = "";
		// Reads the "ro.serialno" system property through reflection on
		// android.os.SystemProperties.get; any failure leaves the result as "".
		try {
			@SuppressWarnings("rawtypes")
			Class c = Class.forName("android.os.SystemProperties");
			@SuppressWarnings("unchecked")
			Method get = c.getMethod("get", String.class);
			serial = (String) get.invoke(c, "ro.serialno");
		} catch (Exception ignored) {
		}
		return serial;
	}
}
