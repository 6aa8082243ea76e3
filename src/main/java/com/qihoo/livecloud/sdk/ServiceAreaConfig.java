/*
 * Picks the server address for each SDK service according to a shared, process-wide service area,
 * which defaults to "cn". The China area gets fixed addresses, and any other area code is put into
 * a template as a host prefix. The signature, licence and schedule getters first look in the
 * cloud-control config JSON under a "net" object, and use the area-based address only when that
 * lookup gives nothing. The area should be set before any getter is called, because each getter
 * reads it at call time.
 */
package com.qihoo.livecloud.sdk;

import android.text.TextUtils;

import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceAreaConfig {

    public static final String AREA_CHINA = "cn";

    /**
     * Shared by every getter and never null-checked, so it must not be set to null. The match
     * against AREA_CHINA is exact and case-sensitive, so "CN" takes the universal template.
     */
    private static String currentArea = AREA_CHINA;
    /**
     * Null means the device-list address is built from the area; any other value is returned as it
     * is.
     */
    private static String blacklistUrl = null;

    public static final String QHVC_COMMON_VIDEOCLOUD_CC_URL = "https://control.stream-cloud.example/sdk";
    public static final String QHVC_COMMON_VIDEOCLOUD_CC_URL_UNIVERSAL = "https://%s-iot.device-cloud.example/sdk";
    public static final String QHVC_COMMON_BLACKLIST_URL = "http://sdk.stream-cloud.example";
    public static final String QHVC_COMMON_BLACKLIST_URL_UNIVERSAL = "https://%s-sdk.device-cloud.example";
    public static final String QHVCNET_RELEASE_SIGNATURE_SERVER_URL = "https://ac.stream-cloud.example";
    public static final String QHVCNET_RELEASE_LICENCE_SERVER_URL = "https://license.stream-cloud.example";
    public static final String QHVCNET_RELEASE_SCHEUDLE_SERVER_URL = "http://schedule.stream-cloud.example/";
    public static final String QHVCNET_MQTT_SERVER_URL_DEFAULT = "https://dp.iot-connect.example";

    public static final String QHVCNET_RELEASE_SIGNATURE_SERVER_URL_UNIVERSAL = "https://%s-license.device-cloud.example";
    public static final String QHVCNET_RELEASE_LICENCE_SERVER_URL_UNIVERSAL = "https://%s-license.device-cloud.example";
    public static final String QHVCNET_RELEASE_SCHEUDLE_SERVER_URL_UNIVERSAL = "http://%s-schedule.device-cloud.example/";
    public static final String QHVCNET_MQTT_SERVER_URL_DEFAULT_US = "https://%s-mqtt.device-cloud.example";

    public static void setCurrentArea(String area) {
        currentArea = area;
    }

    public static String getCurrentArea() {
        return currentArea;
    }

    public static final String getCloudControlURL() {
        if (currentArea.equals(AREA_CHINA)) return QHVC_COMMON_VIDEOCLOUD_CC_URL;
        String url = String.format(QHVC_COMMON_VIDEOCLOUD_CC_URL_UNIVERSAL, currentArea);
        return url;
    }

    /**
     * The device-list server to use in place of the area's own; null goes back to the area's.
     */
    public static void setBlacklistURL(String url) {
        blacklistUrl = url;
    }

    public static final String getBlacklistURL() {
        // The override is checked first, so it wins whatever the current area is.
        if (blacklistUrl != null) return blacklistUrl;
        if (currentArea.equals(AREA_CHINA)) return QHVC_COMMON_BLACKLIST_URL;
        String url = String.format(QHVC_COMMON_BLACKLIST_URL_UNIVERSAL, currentArea);
        return url;
    }

    public static final String getNetSignatureServerURL() {
        String defaultUrl = QHVCNET_RELEASE_SIGNATURE_SERVER_URL;
        if (!currentArea.equals(AREA_CHINA)) {
            defaultUrl = String.format(QHVCNET_RELEASE_SIGNATURE_SERVER_URL_UNIVERSAL, currentArea);
        }
        try {
            // The config string is parsed again on every call, so later config updates take effect
            // without caching. A malformed string, or a config with no "net" object, throws
            // JSONException and ends in the catch with the area default.
            JSONObject json = new JSONObject(CloudControlManager.getInstance().getConfigJson());
            JSONObject jsonObj = json.getJSONObject("net");
            if (jsonObj == null) return defaultUrl;
            // optString gives an empty string for an absent key, so isEmpty covers both an absent
            // and an empty "ll_dispatch_service".
            String signatureURL = jsonObj.optString("ll_dispatch_service");
            if (!TextUtils.isEmpty(signatureURL)) {
                Logger.v("Logger", "getnetSignatureServerURL:" + signatureURL);
                return signatureURL;
            } else {
                Logger.v("Logger", "getnetSignatureServerURL(default)" + defaultUrl);
                return defaultUrl;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return defaultUrl;
        }
    }


    /**
     * Uses the same lookup as the signature getter, reading "license_dispatch_service". Outside
     * China its default host matches the signature default, because both templates are identical.
     */
    public static final String getLicenceServerUrl() {
        String defaultLicenceServerUrl = QHVCNET_RELEASE_LICENCE_SERVER_URL;
        if (!currentArea.equals(AREA_CHINA)) {
            defaultLicenceServerUrl = String.format(QHVCNET_RELEASE_LICENCE_SERVER_URL_UNIVERSAL, currentArea);
        }
        try {
            JSONObject json = new JSONObject(CloudControlManager.getInstance().getConfigJson());
            JSONObject jsonObj = json.getJSONObject("net");
            if (jsonObj == null) return defaultLicenceServerUrl;
            String licenseURL = jsonObj.optString("license_dispatch_service");
            if (!TextUtils.isEmpty(licenseURL)) {
                Logger.v("Logger", "getLicenceServerUrl:" + licenseURL);
                return licenseURL;
            } else {
                Logger.v("Logger", "getLicenceServerUrl(default):" + defaultLicenceServerUrl);
                return defaultLicenceServerUrl;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return defaultLicenceServerUrl;
        }
    }

    /**
     * Uses the same lookup, reading "relay_dispatch_service". Both defaults end with a slash,
     * while an address from the config is returned without any change.
     */
    public static final String getScheduleUrl() {
        String defaultScheduleUrl = QHVCNET_RELEASE_SCHEUDLE_SERVER_URL;
        if (!currentArea.equals(AREA_CHINA)) {
            defaultScheduleUrl = String.format(QHVCNET_RELEASE_SCHEUDLE_SERVER_URL_UNIVERSAL, currentArea);
        }
        try {
            JSONObject json = new JSONObject(CloudControlManager.getInstance().getConfigJson());
            JSONObject jsonObj = json.getJSONObject("net");
            if (jsonObj == null) return defaultScheduleUrl;
            String schedueURL = jsonObj.optString("relay_dispatch_service");
            if (!TextUtils.isEmpty(schedueURL)) {
                Logger.v("Logger", "getScheduleUrl:" + schedueURL);
                return schedueURL;
            } else {
                Logger.v("Logger", "getScheduleUrl(default):" + defaultScheduleUrl);
                return defaultScheduleUrl;
            }
        } catch (JSONException e) {
            // Any parse failure returns the area default instead of propagating, so callers always
            // get an address.
            e.printStackTrace();
            return defaultScheduleUrl;
        }
    }

}
