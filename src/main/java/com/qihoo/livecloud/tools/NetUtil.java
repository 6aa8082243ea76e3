/*
 * Reads the active network from ConnectivityManager and maps it to a short lowercase label; for
 * mobile networks it goes one level deeper and maps the radio subtype to a generation. Every
 * public method goes through getActiveNetwork. That method turns a null context, a missing service
 * or any thrown error into null, so callers get "none" or false instead of an exception.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network state of the device: "wifi", "2g", "3g", "4g", "5g", "mobile", "ethernet", "unknown", or
 * "none" when there is no connected network.
 */
public class NetUtil {

    private static NetworkInfo getActiveNetwork(Context context) {
        if (context == null) {
            return null;
        }
        // Catches Throwable, so a SecurityException thrown when the network-state permission is
        // missing also counts as no network.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Throwable e) {
            return null;
        }
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // isConnected needs an active link that can carry data. isAvailable only needs the network
        // to be possible, so it can be true while the connection is still being set up.
        return info != null && info.isConnected();
    }

    public static boolean isAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isAvailable();
    }

    public static String getNetworkTypeName(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A network that is present but still connecting is reported as "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            case ConnectivityManager.TYPE_MOBILE:
                // Wi-Fi and Ethernet keep a single label each; only mobile links are split by
                // generation.
                return getMobileTypeName(info.getSubtype());
            default:
                return "unknown";
        }
    }

    /**
     * Same result as getNetworkTypeName, under a second name.
     */
    public static String getNetWorkTypeToString(Context context) {
        return getNetworkTypeName(context);
    }

    private static String getMobileTypeName(int subtype) {
        switch (subtype) {
            // For example, LTE gives "4g" and HSPAP gives "3g".
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            // Any subtype not listed, such as an unknown or newer radio, falls back to "mobile".
            default:
                return "mobile";
        }
    }
}
