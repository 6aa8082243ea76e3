/*
 * Settings bag for the SDK, assembled by the nested Builder. build fills defaults for empty
 * fields: an empty user id, the detected network type and the default server addresses. A missing
 * app id or app version is only logged. The constructor then copies the builder's fields and reads
 * the enable_cloud_control option. After construction, network type, user id, app id, crash flag
 * and plugin directory can still change through setters, and QHVCSdk writes the network type from
 * its connectivity listener.
 */
package com.qihoo.livecloud.sdk;

import android.content.Context;
import android.os.Build;
import android.support.annotation.StringDef;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.livecloud.tools.DeviceIDUtils;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.NetUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

public class QHVCSdkConfig {

    /**
     * Only option key the constructor looks at; its value must be an Integer, where 0 disables
     * cloud control.
     */
    public static final String QHVC_KEY_ENABLE_CLOUD_CONTROL = "enable_cloud_control";

    /**
     * Source-only annotation listing the allowed option keys for lint checks; it has no effect at
     * run time.
     */
    @StringDef({QHVC_KEY_ENABLE_CLOUD_CONTROL})
    @Retention(RetentionPolicy.SOURCE)
    @interface QhvcCommonOptionKey {
    }

    private Context context;
    private String appId;
    /**
     * Sentinel default; build logs an error when the app version is still this value.
     */
    private String appVersion = "0.0.0.0";
    private String machineId;
    private String systemVersion;
    private String networkType;
    private String userId;
    private boolean crashReportEnable = true;
    private String pluginInstallDir;
    /**
     * True unless the options map supplies the cloud control key with Integer value 0; the Builder
     * has no direct setter for it.
     */
    private boolean enableCloudControl = true;
    private boolean enableStats = true;
    private String keyLogPath;

    private QHVCServerAddress serverAddress;
    private DebugUtils debugUtils;

    /**
     * Uses a Builder given only a context, so the result has no app id and the default app
     * version, which build reports through Log.e but still accepts.
     */
    public static QHVCSdkConfig createDefault(final Context context) {
        return new Builder(context).build();
    }

    /**
     * Public, so calling it directly with a Builder skips build's defaults; serverAddress can then
     * be null, which is why the URL getters fall back to an empty string.
     */
    public QHVCSdkConfig(Builder builder) {
        this.context = builder.context;
        this.appId = builder.appId;
        this.appVersion = builder.appVersion;
        this.machineId = builder.machineId;
        this.systemVersion = builder.systemVersion;
        this.networkType = builder.networkType;
        this.userId = builder.userId;
        this.crashReportEnable = builder.crashReportEnable;
        this.pluginInstallDir = builder.pluginInstallDir;
        this.debugUtils = builder.debugUtils;
        this.serverAddress = builder.serverAddress;
        this.enableStats = builder.enableStats;
        this.keyLogPath = builder.keyLogPath;

        // The options map itself is not kept; only the cloud control key is read from it.
        Map<String, Object> optionsMap = builder.options;
        if (optionsMap != null && optionsMap.isEmpty() == false) {
            Logger.i("TAG", "QHVCSdkConfig options = " + optionsMap.toString());
            Object cloudctrl = optionsMap.get(QHVC_KEY_ENABLE_CLOUD_CONTROL);
            // Worked cases: Integer 0 gives false, Integer 2 gives true, and a Boolean false or a
            // String is ignored, leaving the default true.
            if (cloudctrl != null && cloudctrl instanceof Integer) {
                int v = ((Integer) cloudctrl);
                if(v == 0) {
                    enableCloudControl = false;
                }
                else {
                    enableCloudControl = true;
                }
            }
        }
    }

    public static class Builder {

        /**
         * Default endpoints, applied as a set only when no serverAddress was given before build.
         */
        private static final String scheduleUrl = "http://schedule.example/";
        private static final String statUrl = "http://stats.example/vc.gif";
        private static final String mergeUrl = "http://feedback.example/meg.gif";
        private static final String micUrl = "http://feedback.example/mic.gif";
        private static final String feedbackUrl = "http://feedback.example/fb.gif";
        private static final String controlUrl = "http://control.example/";

        private Context context;

        private String appId;
        private String appVersion = "0.0.0.0";
        private String machineId;
        /**
         * Filled from the running OS release when the Builder is created, unless replaced by
         * setSystemVersion.
         */
        private String systemVersion = Build.VERSION.RELEASE;

        private String networkType;
        private String userId;
        @Deprecated
        private boolean crashReportEnable = true;
        private String pluginInstallDir;
        /**
         * Extension options; read once in the QHVCSdkConfig constructor and not copied into the
         * config.
         */
        private Map<String, Object> options;
        private boolean enableStats = true;
        private String keyLogPath;

        private QHVCServerAddress serverAddress;
        private DebugUtils debugUtils;

        /**
         * 初始化QHVCSdkConfig的参数，注意，context请使用ApplicationContext
         *
         * @param context
         */
        public Builder(Context context) {
            // A null context leaves both context and machineId null; otherwise the application
            // context is kept and the machine id is read from the device.
            if (context != null) {
                this.context = context.getApplicationContext();
                machineId = DeviceIDUtils.getIMEI2(context);
            }
        }

        /**
         * 业务id
         *
         * @param appId
         * @return
         */
        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * 服务器设置
         *
         * @param serverAddress
         * @return
         */
        public Builder setServerAddress(QHVCServerAddress serverAddress) {
            this.serverAddress = serverAddress;
            return this;
        }

        /**
         * App版本号
         *
         * @param appVersion
         * @return
         */
        public Builder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        /**
         * 一般是IMEI号，已在内部进行默认获取
         *
         * @param machineId
         * @return
         */
        public Builder setMachineId(String machineId) {
            this.machineId = machineId;
            return this;
        }

        /**
         * 系统版本号，默认为Build.VERSION.RELEASE
         *
         * @param systemVersion
         * @return
         */
        public Builder setSystemVersion(String systemVersion) {
            this.systemVersion = systemVersion;
            return this;
        }

        /**
         * 网络类型，未设置时内部获取
         *
         * @param networkType
         * @return
         */
        public Builder setNetworkType(String networkType) {
            this.networkType = networkType;
            return this;
        }

        /**
         * 用户id
         *
         * @param userId
         * @return
         */
        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        /**
         * 打开CRASH统计，暂时不用
         *
         * @param crashReportEnable
         * @return
         */
        @Deprecated
        public Builder setCrashReportEnable(boolean crashReportEnable) {
            this.crashReportEnable = crashReportEnable;
            return this;
        }

        /**
         * 设置插件的安装目录
         *
         * @param pluginInstallDir
         * @return
         */
        public Builder setPluginInstallDir(String pluginInstallDir) {
            this.pluginInstallDir = pluginInstallDir;
            return this;
        }

        /**
         * 设置sdk debug相关
         *
         * @param debugUtils
         * @return
         */
        public Builder setDebugUtils(DebugUtils debugUtils) {
            this.debugUtils = debugUtils;
            return this;
        }

        /**
         * 设置扩展选项
         */
        public Builder setOptions(Map<String, Object> options) {
            this.options = options;
            return this;
        }

        /**
         * false stops the stats reports of this app, whatever cloud control says
         */
        public Builder setEnableStats(boolean enableStats) {
            this.enableStats = enableStats;
            return this;
        }

        /**
         * directory of the key log files; the SDK log directory when not set
         */
        public Builder setKeyLogPath(String keyLogPath) {
            this.keyLogPath = keyLogPath;
            return this;
        }

        /**
         * Only userId, networkType and serverAddress are filled in; a missing app id or unset app
         * version is logged but does not stop build.
         */
        private void initEmptyFieldsWithDefaultValues() {
            final String tag = "QHVCSdkConfig";

            if (TextUtils.isEmpty(appId)) {
                Log.e(tag, "Builder. need business id!");
            }

            if (TextUtils.isEmpty(userId)) {
                userId = "";
            }

            if (appVersion.equals("0.0.0.0")) {
                Log.e(tag, "Builder. need appVersion!");
            }

            // Detected once at build time; later changes arrive through setNetworkType on the
            // built config.
            if (TextUtils.isEmpty(networkType)) {
                networkType = NetUtil.getNetworkTypeName(context);
            }

            // A caller-supplied address replaces all six defaults; none of them are merged in.
            if (serverAddress == null) {
                serverAddress = new QHVCServerAddress(scheduleUrl, statUrl, mergeUrl, micUrl, feedbackUrl, controlUrl);
            }
        }

        /**
         * Defaults are written into the Builder itself, so calling build twice on one Builder
         * gives two configs with the same filled values.
         */
        public QHVCSdkConfig build() {
            initEmptyFieldsWithDefaultValues();
            return new QHVCSdkConfig(this);
        }
    }

    public Context getContext() {
        // Application context from the Builder, or null if the Builder got a null context.
        return context;
    }

    @Deprecated
    public String getBusinessId() {
        return appId;
    }

    public String getAppId() {
        return appId;
    }

    public boolean getEnableStats() {
        return enableStats;
    }

    public String getKeyLogPath() {
        return keyLogPath;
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

    //用于在网络变化回调中更新老的网络状态
    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    //更新老的userid
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Deprecated
    public void setCrashReportEnable(boolean enable) {
        crashReportEnable = enable;
    }

    @Deprecated
    public boolean getCrashReportEnable() {
        return crashReportEnable;
    }

    /**
     * QHVCSdk.init passes this value to PluginConfig.init, so set it before init.
     */
    public void setPluginInstallDir(String pluginInstallDir) {
        this.pluginInstallDir = pluginInstallDir;
    }

    public String getPluginInstallDir() {
        return pluginInstallDir;
    }

    /**
     * Each URL getter returns an empty string rather than null when no server address was set.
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

    public boolean getEnableCloudControl() {
        return enableCloudControl;
    }

    @Override
    public String toString() {
        return "QHVCSdkConfig{" +
                "context=" + context +
                ", appId='" + appId + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", machineId='" + machineId + '\'' +
                ", systemVersion='" + systemVersion + '\'' +
                ", networkType='" + networkType + '\'' +
                ", userId='" + userId + '\'' +
                ", crashReportEnable=" + crashReportEnable +
                ", pluginInstallDir='" + pluginInstallDir + '\'' +
                ", serverAddress=" + serverAddress +
                ", debugUtils=" + debugUtils +
                '}';
    }
}
