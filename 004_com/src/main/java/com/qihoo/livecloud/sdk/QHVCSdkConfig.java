/*
 * Holds the settings an SDK session reads: business and user ids, app and system versions, machine
 * id, network type, plugin directory, a debug helper and a set of server endpoints. Callers fill a
 * Builder through chained setters, and build() fills gaps with defaults before the constructor
 * copies every Builder field into a new config. After construction the network type, user id,
 * business id, crash flag and plugin directory can still be changed, while the endpoints and
 * versions stay fixed. The URL getters read through serverAddress and fall back to an empty string
 * when it is null.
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
    private String appVersion = "0.0.0.0";

    private String machineId;
    private String systemVersion;

    private String networkType;
    private String userId;
    /**
     *Crash上报暂不支持此接口设置默认开启。
     */
    private boolean crashReportEnable = true;
    private String pluginInstallDir; //独立进程里面动态加载so需要保存目录

    private DebugUtils debugUtils;

    private QHVCServerAddress serverAddress;

    public static QHVCSdkConfig createDefault(Context context) {
        return new Builder(context).build();
    }

    /**
     * Setters return this so calls chain, and nothing is checked or defaulted until build().
     */
    public static class Builder {
        private final static String scheduleUrl = "http://dispatch.example/";
        private final static String statUrl = "http://metrics.example/vc.gif";
        private final static String mergeUrl = "http://report.example/meg.gif";
        private final static String micUrl = "http://report.example/mic.gif";
        private final static String feedbackUrl = "http://report.example/fb.gif";
        private final static String controlUrl = "http://control.example/";

        private Context context;
        private String businessId;
        private String appVersion = "0.0.0.0";
        private String machineId;
        /**
         * Read once, when the Builder is created, from the device's Android release string.
         */
        private String systemVersion = Build.VERSION.RELEASE;
        private String networkType;
        private String userId;
        //Crash上报暂不支持此接口设置默认开启。
        @Deprecated
        private boolean crashReportEnable = true;
        private String pluginInstallDir; //独立进程里面动态加载so需要保存目录

        private DebugUtils debugUtils;

        private QHVCServerAddress serverAddress;

        /**
         * Keeping the application context avoids holding an Activity for the config's lifetime.
         * With a null context, context and machineId stay null unless setters fill them, and
         * build() still hands that null context to NetUtil when no network type was set.
         */
        public Builder(Context context){
            if (context != null) {
                this.context = context.getApplicationContext();
                this.machineId = DeviceIDUtils.getIMEI2(context);
            }
        }

        public Builder setBusinessId(String value) {
            this.businessId = value;
            return this;
        }

        /**
         * A null address here is replaced at build() by the built-in endpoint set.
         */
        public Builder setServerAddress(QHVCServerAddress qhServerAddress){
            this.serverAddress = qhServerAddress;
            return this;
        }

        public Builder setAppVersion(String value) {
            this.appVersion = value;
            return this;
        }

        public Builder setMachineId(String value) {
            this.machineId = value;
            return this;
        }

        public Builder setSystemVersion(String value) {
            this.systemVersion = value;
            return this;
        }

        public Builder setNetworkType(String value) {
            this.networkType = value;
            return this;
        }

        public Builder setUserId(String value) {
            this.userId = value;
            return this;
        }

        // Crash上报暂不支持此接口设置默认开启。
        @Deprecated
        public Builder setCrashReportEnable(boolean value) {
            this.crashReportEnable = value;
            return this;
        }

        public Builder setPluginInstallDir(String value) {
            this.pluginInstallDir = value;
            return this;
        }

        public Builder setDebugUtils(DebugUtils utils) {
            this.debugUtils = utils;
            return this;
        }

        private void initEmptyFieldsWithDefaultValues() {
            // A missing businessId is only logged, as a missing appVersion is, so createDefault()
            // still yields a config.
            if (TextUtils.isEmpty(businessId)) {
                Log.e("LiveCloud", "need business id!");
            }

            if (TextUtils.isEmpty(userId)) {
                userId = "";
            }

            // After setAppVersion(null), this comparison throws a NullPointerException, so build()
            // fails.
            if (appVersion.equals("0.0.0.0")) {
                Log.e("LiveCloud", "need appVersion!");
            }

            // The network type is sampled once here, and later changes have to go through the
            // config's own setNetworkType.
            if (TextUtils.isEmpty(networkType)) {
                networkType = NetUtil.getNetworkTypeName(context);
            }

            if (serverAddress == null) {
                // Only this default branch creates an address; the six endpoint constants are
                // passed in this order.
                serverAddress = new QHVCServerAddress(scheduleUrl, statUrl, mergeUrl, micUrl, feedbackUrl, controlUrl);
            }
        }

        /**
         * Defaults are written into the Builder itself, so a second build() reuses them, and both
         * configs then share one serverAddress object.
         */
        public QHVCSdkConfig build() {
            initEmptyFieldsWithDefaultValues();
            return new QHVCSdkConfig(this);
        }
    }

    /**
     * Fields are copied as they are, with no defaulting. Passing a Builder here without build()
     * leaves userId, networkType and serverAddress possibly null, and the URL getters then return
     * "".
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
        return this.userId;
    }

    public DebugUtils getDebugUtils() {
        return debugUtils;
    }

    /**
     * These setters change the built config in place, so any code holding this instance sees the
     * new values.
     */
    public void setNetworkType(String nettype){
        this.networkType = nettype;
    }

    public void setUserId(String uid){
        this.userId = uid;
    }

    public void setBusinessId(String bid){
        this.businessId = bid;
    }

    /**
     * Crash上报暂不支持此接口设置默认开启。
     */
    @Deprecated
    public void setCrashReportEnable(boolean enable){
        this.crashReportEnable = enable;
    }

    /**
     * Crash上报暂不支持此接口设置默认开启。
     */
    @Deprecated
    public boolean getCrashReportEnable(){
        return this.crashReportEnable;
    }

    public void setPluginInstallDir(String pluginInstallDir){
        this.pluginInstallDir = pluginInstallDir;
    }

    public String getPluginInstallDir(){
        return this.pluginInstallDir;
    }

    /**
     * Each URL getter delegates to serverAddress for one endpoint and returns "" when no address
     * was set.
     */
    public String getScheduleUrl(){
        return (serverAddress != null ? serverAddress.getSchedule() : "");
    }

    public String getStatUrl() {
        return (serverAddress != null ? serverAddress.getStat() : "");
    }

    public String getMergeUrl(){
        return (serverAddress != null ? serverAddress.getMerge() : "");
    }

    public String getMicUrl(){
        return (serverAddress != null ? serverAddress.getMic() : "");
    }

    public String getFeedbackUrl(){
        return (serverAddress != null ? serverAddress.getFeedback() : "");
    }

    public String getControlUrl(){
        return (serverAddress != null ? serverAddress.getControl() : "");
    }

    @Override
    public String toString() {
        // The context, plugin directory and crash flag are left out of this text.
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
