/*
 * Collects the identity, environment and endpoint settings for an SDK session through a fluent
 * Builder, whose build() validates and fills defaults in the Builder before the constructor copies
 * every field across. The config holds the application context and the QHVCServerAddress instance
 * it was given, and exposes each endpoint through getters that return an empty string when no
 * address is set. Some fields, such as network type, user id and business id, can still be changed
 * after building, and those setters bypass the build-time checks.
 */
package com.qihoo.livecloud.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.livecloud.tools.DeviceIDUtils;
import com.qihoo.livecloud.tools.NetUtil;

public class QHVCSdkConfig {

    private Context context;
    private String businessId;
    private String appVersion;
    private String machineId;
    private String systemVersion;
    private String networkType;
    private String userId;
    private boolean crashReportEnable = true;
    private String pluginInstallDir;
    /**
     * After build() this is never null, because a missing address is replaced by the defaults; it
     * can be null only if the constructor gets a Builder that never went through build().
     */
    private QHVCServerAddress serverAddress;
    private DebugUtils debugUtils;

    /**
     * Has the device's machine id and no business id or app version, which build() only logs;
     * QHVCSdk.init still requires both.
     */
    public static QHVCSdkConfig createDefault(Context context) {
        // No setter is called, so if the context is null or the device lookup yields no machine
        // id, build() throws IllegalArgumentException here.
        return new Builder(context).build();
    }

    public static class Builder {
        /**
         * Default endpoints, all used together only when no QHVCServerAddress was set; any address
         * passed to setServerAddress replaces the whole set, so single URLs cannot be overridden
         * here.
         */
        private static final String scheduleUrl = "http://sched.mediacloud.example/";
        private static final String statUrl = "http://stat.mediacloud.example/vc.gif";
        private static final String mergeUrl = "http://report.mediacloud.example/meg.gif";
        private static final String micUrl = "http://report.mediacloud.example/mic.gif";
        private static final String feedbackUrl = "http://report.mediacloud.example/fb.gif";
        private static final String controlUrl = "http://control.mediacloud.example/";

        private Context context;
        private String businessId;
        private String appVersion;
        private String machineId;
        /**
         * Read from the running OS release when the Builder is created; setSystemVersion may
         * replace it with any value, including null, because build() never checks this field.
         */
        private String systemVersion = Build.VERSION.RELEASE;
        private String networkType;
        private String userId;

        private boolean crashReportEnable = true;//默认开启crash上报
        private String pluginInstallDir;

        private QHVCServerAddress serverAddress;
        private DebugUtils debugUtils;

        public Builder(Context context) {
            // Keeps the application context rather than the one passed in, and takes the machine
            // id from the device; a null context is accepted and leaves both null.
            if (context != null) {
                this.context = context.getApplicationContext();
                this.machineId = DeviceIDUtils.getIMEI2(context);
            }
        }

        public Builder setBusinessId(String businessId) {
            this.businessId = businessId;
            return this;
        }

        public Builder setServerAddress(QHVCServerAddress serverAddress) {
            this.serverAddress = serverAddress;
            return this;
        }

        public Builder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder setMachineId(String machineId) {
            this.machineId = machineId;
            return this;
        }

        public Builder setSystemVersion(String systemVersion) {
            this.systemVersion = systemVersion;
            return this;
        }

        public Builder setNetworkType(String networkType) {
            this.networkType = networkType;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setCrashReportEnable(boolean enable) {
            crashReportEnable = enable;
            return this;
        }

        public Builder setPluginInstallDir(String pluginInstallDir) {
            this.pluginInstallDir = pluginInstallDir;
            return this;
        }

        public Builder setDebugUtils(DebugUtils debugUtils) {
            this.debugUtils = debugUtils;
            return this;
        }

        /**
         * Runs once per build(). Missing business id or app version is logged, a missing machine
         * id throws; missing user id, network type and server address get defaults. Empty strings
         * count as missing.
         */
        private void initEmptyFieldsWithDefaultValues() {
            // Logged at error level only, so build goes on and the config can carry a null or
            // empty business id, which setBusinessId on the config can supply later.
            if (TextUtils.isEmpty(businessId))
                Log.e("LiveCloud", "need business id!");

            if (TextUtils.isEmpty(appVersion))
                Log.e("LiveCloud", "need app version!");

            // Null becomes an empty string, so getUserId on a freshly built config does not return
            // null unless setUserId(null) is called afterwards.
            if (TextUtils.isEmpty(userId))
                userId = "";

            // Checked after the user id default is written, so a failure leaves that change in the
            // Builder; calling setMachineId and then build() again works.
            if (TextUtils.isEmpty(machineId))
                throw new IllegalArgumentException("need machine id!");

            // Queried from the device only when not set, so an explicit value is kept as given;
            // the result reflects the network at build time and is not refreshed.
            if (TextUtils.isEmpty(networkType))
                networkType = NetUtil.getNetworkTypeName(context);

            if (serverAddress == null)
                serverAddress = new QHVCServerAddress(scheduleUrl, statUrl, mergeUrl, micUrl, feedbackUrl, controlUrl);
        }

        /**
         * Defaults are written into the Builder itself, so a second build() reuses them and both
         * configs share one QHVCServerAddress instance.
         */
        public QHVCSdkConfig build() {
            initEmptyFieldsWithDefaultValues();

            return new QHVCSdkConfig(this);
        }
    }

    /**
     * Copies fields exactly as they stand in the Builder; calling it on a Builder that never went
     * through build() skips the machine id check and all defaults.
     */
    public QHVCSdkConfig(Builder builder) {
        context = builder.context;
        businessId = builder.businessId;
        appVersion = builder.appVersion;
        machineId = builder.machineId;
        systemVersion = builder.systemVersion;
        networkType = builder.networkType;
        userId = builder.userId;
        crashReportEnable = builder.crashReportEnable;
        pluginInstallDir = builder.pluginInstallDir;
        debugUtils = builder.debugUtils;
        serverAddress = builder.serverAddress;
    }

    public Context getContext() {
        return context;
    }

    public String getBusinessId() {
        return businessId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getMachineId() {
        return machineId;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getUserId() {
        return userId;
    }

    public DebugUtils getDebugUtils() {
        return debugUtils;
    }

    /**
     * Unlike the Builder, this and the other post-build setters accept null or empty values that
     * build() would have replaced or rejected.
     */
    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public void setCrashReportEnable(boolean enable) {
        crashReportEnable = enable;
    }

    public boolean getCrashReportEnable() {
        return crashReportEnable;
    }

    public void setPluginInstallDir(String pluginInstallDir) {
        this.pluginInstallDir = pluginInstallDir;
    }

    public String getPluginInstallDir() {
        return pluginInstallDir;
    }

    /**
     * Checks only that an address object exists; a null schedule inside it comes back as null, not
     * as an empty string.
     */
    public String getScheduleUrl() {
        return serverAddress != null ? serverAddress.getSchedule() : "";
    }

    public String getStatUrl() {
        return serverAddress != null ? serverAddress.getStat() : "";
    }

    public String getMergeUrl() {
        return serverAddress != null ? serverAddress.getMerge() : "";
    }

    public String getMicUrl() {
        return serverAddress != null ? serverAddress.getMic() : "";
    }

    public String getFeedbackUrl() {
        return serverAddress != null ? serverAddress.getFeedback() : "";
    }

    public String getControlUrl() {
        return serverAddress != null ? serverAddress.getControl() : "";
    }

    @Override
    public String toString() {
        // Leaves out context, crash flag and plugin directory; the address is rendered by its own
        // toString.
        return "QHVCSdkConfig{" +
                "businessId='" + businessId + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", machineId='" + machineId + '\'' +
                ", systemVersion='" + systemVersion + '\'' +
                ", networkType='" + networkType + '\'' +
                ", userId='" + userId + '\'' +
                ", serverAddress=" + serverAddress +
                ", debugUtils=" + debugUtils +
                '}';
    }

}
