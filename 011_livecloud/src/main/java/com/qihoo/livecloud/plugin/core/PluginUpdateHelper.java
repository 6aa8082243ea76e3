/*
 * Manages native plugins, each identified by a tag, from download through loading.
 * checkInstallOrUpdatePlugin runs a staged pipeline: fetch and parse the update config, compare
 * md5, download the zip, verify it, delete the old plugin and unzip. It returns an integer status
 * code and, only on full success, stores the file list, md5, version and update time in
 * preferences. isPluginInstalled and loadPlugin later read that stored file list, so loadPlugin
 * has nothing to load until an update has succeeded. In-memory install, load and default flags
 * live in static maps keyed by tag.
 */
package com.qihoo.livecloud.plugin.core;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.livecloud.plugin.ILiveCloudPlugin;
import com.qihoo.livecloud.plugin.base.utils.PreferenceManager;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.utils.DiskUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 插件更新帮助类
 *
 */
public class PluginUpdateHelper {
    /**
     * One hour in milliseconds; an installed plugin whose last stored update time is newer than
     * this skips the whole update check.
     */
    private static final long CHECK_UPDATE_INTERVAL = 3600 * 1000L;

    public static void setDefaultPluginInstalled(String tag, boolean isDefaultInstalled) {
        sDefaultPluginInstalled.put(tag, isDefaultInstalled);
    }

    /**
     * Tags never set count as default-installed, so checkInstallOrUpdatePlugin returns 0 at once
     * for them until setDefaultPluginInstalled(tag, false) is called.
     */
    public static boolean isDefaultPluginInstalled(String tag) {
        if (sDefaultPluginInstalled.containsKey(tag)) {
            return sDefaultPluginInstalled.get(tag);
        }
        return true;
    }

    /**
     * Only a true result is cached; otherwise every stored file is checked on disk each call, and
     * an absent or empty stored list means not installed.
     */
    public static boolean isPluginInstalled(String tag) {
        if (sPluginInstalled.containsKey(tag) && sPluginInstalled.get(tag)) {
            return true;
        }
        List<String> files = getPluginFiles(tag);
        if (null == files || files.size() == 0) {
            return false;
        }
        for (String path : files) {
            File file = new File(path);
            if (!file.exists()) {
                return false;
            }
        }
        sPluginInstalled.put(tag, true);
        return true;
    }

    @SuppressLint({"UnsafeDynamicallyLoadedCode"})
    public static int loadPlugin(String tag) {
        if (isPluginLoaded(tag)) {
            return 0;
        }
        if (!isPluginInstalled(tag)) {
            return 2;
        }
        List<String> files = getPluginFiles(tag);
        if (null == files || files.size() == 0) {
            return 2;
        }

        try {
            PluginNativeHelper.addNativeDirectory(PluginConfig.getAppContext(), PluginDownloadHelper.getPluginDir(tag));
            // Failures in this first pass are only logged; the second pass loads the same files
            // again without a per-file catch, so a file that still fails yields 11.
            for (String path : files) {
                try {
                    System.load(path);
                } catch (Throwable exception) {
                    Logger.e("LiveCloudPlugin", "prepare load plugin " + tag + " failed,\n "
                                + exception.getMessage());
                }
            }
            for (String path : files) {
                System.load(path);
            }
            // Reached only after every file in the second pass has loaded.
            setPluginLoaded(tag, true);
        } catch (Throwable exception) {
            Logger.e("LiveCloudPlugin", "load plugin " + tag + " failed,\n " + exception.getMessage());
            return 11;
        }
        return 0;
    }

    public static boolean isPluginLoaded(String tag) {
        if (sPluginLoaded.containsKey(tag)) {
            return sPluginLoaded.get(tag);
        }
        return false;
    }

    private static void setPluginLoaded(String tag, boolean loaded) {
        sPluginLoaded.put(tag, loaded);
    }

    /**
     * The stored value is a comma-separated list of names that are appended directly to the plugin
     * directory, e.g. "a.so,b.so" gives dir+"a.so" and dir+"b.so"; returns null when nothing is
     * stored.
     */
    private static List<String> getPluginFiles(String tag) {
        String files = PreferenceManager.getString(genPrefKey(tag, PREF_PLUGIN_FILES));
        if (TextUtils.isEmpty(files)) {
            return null;
        }

        String path = PluginDownloadHelper.getPluginDir(tag);
        List<String> ret = new ArrayList<>();
        for (String file : files.split(",")) {
            ret.add(path + file);
        }
        return ret;
    }

    public static String getPluginVersion(String tag) {
        return PreferenceManager.getString(genPrefKey(tag, PREF_PLUGIN_VERSION));
    }

    /**
     * Codes: 0 done or skipped, 1 cancelled, 3 under 10 MB free, 4 config fetch failed, 5 parse
     * failed, 6 download failed, 7 md5 mismatch, 10 old plugin not deleted, 8 unzip failed, 9
     * unzipped files differ from config; cancellation is checked between stages.
     */
    public static int checkInstallOrUpdatePlugin(final String tag, final String version,
                ILiveCloudPlugin.PluginDownloadListener downloadListener,
                final PluginRunningListener runningListener) {
        String path = PluginDownloadHelper.getPluginDir(tag);

        // 切换到默认插件
        if (isDefaultPluginInstalled(tag)) {
            return 0;
        }

        // 如果插件已经删除，清空之前的插件配置信息
        if (!isPluginInstalled(tag)) {
            // Emptying the stored md5 here means the md5 comparison below cannot skip the download
            // for a plugin whose files are gone.
            clearPluginConfig(tag);
        } else if (System.currentTimeMillis() - PreferenceManager.getLong(genPrefKey(tag, PREF_PLUGIN_UPDATE_TIME), 0) < CHECK_UPDATE_INTERVAL) {
            // 获取更新的太频繁，从时间上忽略
            return 0;
        }
        if (runningListener.isCancelled()) {
            return 1;
        }

        // 磁盘剩余空间不足 10MB，放弃更新
        long freeSpace = DiskUtils.getFreeSpaces(path);
        // 10 * 1024 * 1024 = 10485760 bytes.
        if (freeSpace < 10 * 1024 * 1024L) {
            return 3;
        }

        // 请求插件更新配置信息
        JSONObject jsonConfig =
                    PluginDownloadHelper.downloadUpdateConfig(tag, version);
        if (null == jsonConfig) {
            return 4;
        }

        // 解析插件更新配置信息
        PluginDownloadHelper.UpdatePluginConfig config =
                    PluginDownloadHelper.parseUpdateConfig(jsonConfig, tag, version);
        if (null == config) {
            return 5;
        }

        if (runningListener.isCancelled()) {
            return 1;
        }

        String oldMd5 = PreferenceManager.getString(genPrefKey(tag, PREF_PLUGIN_MD5));
        // This early return leaves the update time unchanged, so later calls keep requesting the
        // config rather than waiting out the interval.
        if (!oldMd5.isEmpty() && oldMd5.equalsIgnoreCase(config.md5)) {
            // MD5 一致，忽略本次更新
            return 0;
        }

        runningListener.onProgress(0);

        // 下载文件
        File file = new File(PluginDownloadHelper.getPluginTmpPath(tag));
        Logger.d("LiveCloudPlugin", "download plugin url=" + config.url + ", " + "file=" + file.getAbsolutePath());
        boolean ret = PluginDownloadHelper.downloadPluginZip(file, config.url, downloadListener, runningListener);
        if (!ret) {
            return 6;
        }
        if (runningListener.isCancelled()) {
            return 1;
        }
        // 检查md5是否一致
        if (!PluginDownloadHelper.checkFileMd5Same(
                    PluginDownloadHelper.getPluginTmpPath(tag), config.md5)) {
            return 7;
        }
        if (runningListener.isCancelled()) {
            return 1;
        }

        // 删除旧插件
        if (!PluginDownloadHelper.deleteOldPlugin(tag)) {
            return 10;
        }

        // 解压zip
        List<String> zipFiles = new ArrayList<String>();
        if (!PluginDownloadHelper.unzipPluginFile(
                    runningListener, PluginDownloadHelper.getPluginTmpPath(tag),
                    PluginDownloadHelper.getPluginDir(tag), zipFiles)) {
            return 8;
        }

        // zip解压获取到的文件文件跟云控中的一致
        if (!PluginDownloadHelper.checkZipFilesSame(zipFiles, config.files)) {
            return 9;
        }

        // 删除临时 PLUGIN 文件
        PluginDownloadHelper.deleteTempPlugin(tag);

        // 保存下载配置信息
        runningListener.onProgress(100);
        // On ABIs containing "x86", the first entry of config.files containing "libmyssl.so" is
        // dropped and its unzipped file deleted, so it is never stored or loaded.
        boolean is86_32Version = false;
        String abi = "";
        if (Build.CPU_ABI != null) {
            abi = Build.CPU_ABI;
            is86_32Version = abi.toLowerCase().contains("x86");
        }
        if (is86_32Version) {
            int position = -1;
            for (int i = 0; i < config.files.size(); i++) {
                if (config.files.get(i).contains("libmyssl.so")) {
                    position = i;
                    break;
                }
            }
            if (position != -1) {
                String file_path = config.files.get(position);
                config.files.remove(position);
                File libssl = new File(path, file_path);
                libssl.delete();
            }
        }
        StringBuilder buf = new StringBuilder();
        for (String file_path : config.files) {
            buf.append(file_path).append(",");
        }
        // Trims the trailing comma, e.g. a.so and b.so build "a.so,b.so," and become "a.so,b.so".
        if (buf.length() > 0) {
            buf.setLength(buf.length() - 1);
        }

        // Preferences are written only after every check passed, so a failed run never records a
        // new md5, version or file list.
        PreferenceManager.setString(genPrefKey(tag, PREF_PLUGIN_FILES), buf.toString());
        PreferenceManager.setString(genPrefKey(tag, PREF_PLUGIN_MD5), config.md5);
        PreferenceManager.setString(genPrefKey(tag, PREF_PLUGIN_VERSION), config.version);
        PreferenceManager.setLong(genPrefKey(tag, PREF_PLUGIN_UPDATE_TIME), System.currentTimeMillis());

        return 0;
    }

    public static void clearPluginConfig(String tag) {
        PreferenceManager.setString(genPrefKey(tag, PREF_PLUGIN_FILES), "");
        PreferenceManager.setString(genPrefKey(tag, PREF_PLUGIN_MD5), "");
        PreferenceManager.setString(genPrefKey(tag, PREF_PLUGIN_VERSION), "");
        PreferenceManager.setLong(genPrefKey(tag, PREF_PLUGIN_UPDATE_TIME), 0);
    }

    /**
     * Returns 0 when nothing is installed; otherwise cached flags and stored config are cleared
     * before the files are deleted, and 10 is returned if deletion fails.
     */
    public static int removePlugin(String tag) {
        if (!isPluginInstalled(tag)) {
            return 0;
        }
        sPluginInstalled.remove(tag);
        setPluginLoaded(tag, false);
        clearPluginConfig(tag);
        if (!PluginDownloadHelper.deleteOldPlugin(tag)) {
            return 10;
        }
        return 0;
    }

    /**
     * Keys are scoped by the current ABI, e.g. tag "x" with type ".md5" gives "plugin." + abi +
     * ".x.md5", so state saved under one ABI is not read under another.
     */
    private static String genPrefKey(String tag, String type) {
        return PREF_PRE + PluginAbiHelper.getCurrentAbi(PluginConfig.getAppContext()) + "." + tag + type;
    }

    private static final String PREF_PRE = "plugin.";

    private static final String PREF_PLUGIN_FILES = ".files";
    private static final String PREF_PLUGIN_MD5 = ".md5";
    private static final String PREF_PLUGIN_VERSION = ".version";
    private static final String PREF_PLUGIN_UPDATE_TIME = ".update_time";

    /**
     * These flags live in memory only and start empty in each process.
     */
    private static Map<String, Boolean> sDefaultPluginInstalled = new HashMap<String, Boolean>();
    private static Map<String, Boolean> sPluginInstalled = new HashMap<String, Boolean>();
    private static Map<String, Boolean> sPluginLoaded = new HashMap<String, Boolean>();
}
