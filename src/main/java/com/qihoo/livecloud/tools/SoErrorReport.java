/*
 * Builds a map of diagnostic parameters about native library loading and sends it through
 * Stats.notifyWithoutJni under the fixed "debug"/"soload" event with an error code. The parameters
 * come from several places: the QHVCToolsPlugin install state, the ABIs the system supports, the
 * native and SDK versions, the MD5 of the tools plugin's libtranscore.so, and a permission string
 * that getFilesAttri reads by running ls -l on the app data directory. The KEY_ constants are the
 * fkey values callers pass as tag to name the failing stage. Every step runs inside catch-all
 * handlers, so a report attempt never throws to the caller.
 */
package com.qihoo.livecloud.tools;

import android.text.TextUtils;

import com.qihoo.livecloud.plugin.core.PluginAbiHelper;
import com.qihoo.livecloud.plugin.core.PluginConfig;
import com.qihoo.livecloud.plugin.core.PluginDownloadHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class SoErrorReport {
    static String TAG = "SoErrorReport";

    public static final String KEY_STATS_LOADLIBARAY = "StatsloadLibrary";
    public static final String KEY_GPWEBRTCSETTING_LOADLIBARAY = "GPWebrtcSettingsLoadLibrary";
    public static final String KEY_LOGENTRY_LOADLIBARAY = "LogEntryLoadLibrary";

    public static final String KEY_CORE_ON_APP_START = "coreOnAppStart";

    public static final String KEY_LOG_START = "logstart";
    public static final String KEY_LOG_SET_LOGPATH = "logsetlogpath";
    public static final String KEY_LOG_SET_LOG_DISPLAY = "logsetlogdisplay";

    public static final String KEY_PLUGIN_LAOD_INSTALLED_SO = "pluinLoadInstalledSo";
    public static final String KEY_PLUGIN_DOWNLOAD_AND_LOAD_SO = "pluinDownloadAndLoadSo";
    public static final String KEY_PLUGIN_DOWNLOAD_FAILED = "pluinDownloadFailed";

    public static final String KEY_PLUGIN_TOOLS_LOAD_SO = "pluginToolsLoadSo";

    public static final String KEY_PLUGIN_DOWNLOAD_CONFIG = "pluginDownloadConfig";
    public static final String KEY_PLUGIN_DOWNLOAD_ZIP = "pluginDownloadZip";
    public static final String KEY_PLUGIN_CHECKSOINAPK = "checkSoInApk";
    public static final String KEY_PLUGIN_DECIPHERING = "deciphering";

    /**
     * Convenience overload that sends no extra parameters.
     */
    public static void report(String tag, int errorCode, boolean isRelink, boolean isLoadSoInApk) {
        report(tag, errorCode, isRelink, isLoadSoInApk, null);
    }


    /**
     * tag 上报的 fkey，取值见上面的 KEY_ 常量
     * isLoadSoInApk true 且未默认安装插件时不上报
     * otherParams 非必要传入
     */
    public static void report(String tag, int errorCode, boolean isRelink, boolean isLoadSoInApk,
                              Map<String, String> otherParams) {
        // Catches Throwable so that any failure while collecting or sending (plugin lookups, shell
        // calls, hashing) is printed and swallowed instead of reaching the caller.
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("module", "tools");
            params.put("sdk_ver", Stats.getVersion());
            QHVCToolsPlugin liveCloudPlugin = QHVCToolsPlugin.getInstance();
            // When the bundled default library counts as installed, only soinapk=1 is recorded;
            // otherwise isInstall and, if a plugin is installed, pluginver are recorded instead.
            if (liveCloudPlugin.isDefaultPluginInstalled()) {
                params.put("soinapk", "1");
            } else {
                 // A failure while loading the library bundled in the APK is dropped without
                 // sending anything when the default plugin is not installed.
                 if(isLoadSoInApk){
                     return;
                 }
                boolean isInstalled = liveCloudPlugin.isPluginInstalled();
                params.put("isInstall", isInstalled ? "1" : "0");
                if (isInstalled) {
                    String pluginVer = liveCloudPlugin.getPluginVersion();
                    params.put("pluginver", pluginVer);
                }
            }
            String[] abis = PluginAbiHelper.getSystemSupportAbis();
            String allAbis = "";
            if (abis != null) {
                // Each ABI is followed by a dot, so {"arm64-v8a","armeabi-v7a"} becomes
                // "arm64-v8a.armeabi-v7a." and a null or empty array gives "".
                for (int i = 0; i < abis.length; i++) {
                    String suportAbi = abis[i];
                    allAbis = allAbis + suportAbi;
                    allAbis = allAbis + ".";
                }
            }

            params.put("sover", Stats.getNativeVersion());
            params.put("fkey", tag);
            params.put("relink", isRelink ? "1" : "0");
            params.put("abi", allAbis);
            String filesAttri = getFilesAttri();
            params.put("filesAttri", filesAttri);
            try {
                // The MD5 is added only when libtranscore.so exists in the "tools" plugin
                // directory; if the lookup or hashing fails, libmd5 is left out and the report
                // still goes ahead.
                String filesPath = PluginDownloadHelper.getPluginDir("tools") + "/libtranscore.so";
                File file = new File(filesPath);
                if(file.exists()){
                    String coreMd5 = MD5.encryptMD5(file);
                    params.put("libmd5", coreMd5);
                }
            }catch (Throwable t){
                //ignore
            }
            // Caller parameters are added last, so any key they share with the built-in ones, such
            // as fkey, replaces the built-in value.
            if (otherParams != null) {
                params.putAll(otherParams);
            }
            /*接口id 固定*/
            int appId = 405;
            // The error code goes as its own argument, apart from the parameter map.
            Stats.notifyWithoutJni("debug", "soload", String.valueOf(appId), errorCode, params);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取系统记录的/data/data/包名所有文件夹的权限
     */
    private static String getFilesAttri() {
        // Returns the first ten characters of the first ls -l line that contains "files", taken
        // from the parent of the plugin install directory. That prefix is the permission column.
        // Any failure, or no matching line, returns "".
        Process process = null;
        String lineStr = null;
        String liveCloudPath = "";
        BufferedReader reader = null;
        InputStreamReader inputStreamReader = null;
        try {
            final File installDir = PluginConfig.getInstallDir();
            File pkgFileInstall = installDir.getParentFile();
            String pkgPathSo = pkgFileInstall.getAbsolutePath();
            process = Runtime.getRuntime().exec("ls  -l " + pkgPathSo);
            inputStreamReader = new InputStreamReader(process.getInputStream());
            reader = new BufferedReader(inputStreamReader);
            while ((lineStr = reader.readLine()) != null) {
                if (!TextUtils.isEmpty(lineStr) && lineStr.contains("files")) {
                    //可能返回有特殊字符:1、rwxrwx--x    2、rwxrwx--x+
                    //只截取前10个
                    liveCloudPath = lineStr.substring(0, 10);
                    break;
                }
            }
        } catch (Throwable throwable) {
        } finally {
            // Closing the InputStreamReader first and then the BufferedReader is harmless, because
            // closing an already closed reader has no effect.
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

        }
        return liveCloudPath;
    }




}
