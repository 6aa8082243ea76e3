/*
 * Decides whether a native plugin must be installed or updated, runs PluginDownloadHelper's steps
 * in order, records the outcome in preferences and loads the plugin's libraries. Preferences hold,
 * per ABI and tag, the comma-joined file list, MD5, version and last update time. In-memory
 * SparseBooleanArrays cache the default-installed, installed and loaded states for the process. A
 * successful checkInstallOrUpdatePlugin is what gives loadPlugin files to load.
 */
package com.qihoo.livecloud.plugin.core;

import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.qihoo.livecloud.plugin.base.utils.PreferenceManager;
import com.qihoo.livecloud.utils.DiskUtils;
import com.qihoo.livecloud.utils.PlayerLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PluginUpdateHelper {

    /**
     * Minimum gap between update checks for an installed plugin.
     */
    private static final long CHECK_UPDATE_INTERVAL = 60 * 60 * 1000; // 1小时

    private static final String PREF_PRE = "plugin.";
    private static final String PREF_PLUGIN_UPDATE_TIME = ".update_time";
    private static final String PREF_PLUGIN_MD5 = ".md5";
    private static final String PREF_PLUGIN_VERSION = ".version";
	private static final String PREF_PLUGIN_FILES = ".files";

    /**
     * Missing entries read as true, so until setDefaultPluginInstalled(plugin, false) is called,
     * checkInstallOrUpdatePlugin returns 0 without doing anything.
     */
    private static SparseBooleanArray sDefaultPluginInstalled = new SparseBooleanArray();

    public static void setDefaultPluginInstalled(int plugin, boolean defaultPluginInstalled) {
        sDefaultPluginInstalled.put(plugin, defaultPluginInstalled);
    }

    public static boolean isDefaultPluginInstalled(int plugin) {
        return sDefaultPluginInstalled.get(plugin, true);
    }

    private static SparseBooleanArray sPluginInstalled = new SparseBooleanArray();

    /**
     * Installed means every file listed in preferences exists under the plugin dir. Only a
     * positive result is cached, so a new install is seen on the next call, while a file deleted
     * after caching is not.
     */
    public static boolean isPluginInstalled(int plugin) {
        if (sPluginInstalled.get(plugin, false)) {
            return true;
        }

        List<String> files = getPluginFiles(plugin);
        if (files == null || files.size() == 0) {
            return false;
        }

		for (String file : files) {
			if (!new File(file).exists()) {
				return false;
			}
		}
        sPluginInstalled.put(plugin, true);
        return true;
    }

    // Returns 0 on success, 2 when the plugin is not installed, 11 when loading fails.
    public static int loadPlugin(int plugin) {

        // Already loaded in this process, so System.load is not repeated.
        if (isPluginLoaded(plugin)) {
            return 0;
        }

        if (!isPluginInstalled(plugin)) {
            return 2;
        }

		List<String> files = getPluginFiles(plugin);
		if (files == null || files.size() == 0) {
			return 2;
		}
		try {
			// The plugin dir is registered as a native directory first, then each file is loaded
			// by absolute path in the stored order.
			PluginNativeHelper.addNativeDirectory(PluginConfig.getAppContext(),
                      PluginDownloadHelper.getPluginDir(plugin));		
			for (String file : files) {		
				System.load(file);
			}
			setPluginLoaded(plugin, true);
			return 0;
		} catch (Throwable e) {
			PlayerLogger.e("LiveCloudPlugin", "load plugin " + PluginDownloadHelper.getPluginTag(plugin) + " failed,\n " + e.getMessage());
			return 11;
		}
    }

    private static SparseBooleanArray sPluginLoaded = new SparseBooleanArray();

    public static boolean isPluginLoaded(int plugin) {
        return sPluginLoaded.get(plugin, false);
    }

    private static void setPluginLoaded(int plugin, boolean loaded) {
        sPluginLoaded.put(plugin, loaded);
    }

	/**
	 * Turns the stored comma list, e.g. "liba.so,libb.so", into absolute paths under the plugin
	 * dir; null when nothing is stored.
	 */
	private static List<String> getPluginFiles(int plugin){
		String tag = PluginDownloadHelper.getPluginTag(plugin);
		String files = PreferenceManager.getString(genPrefKey(tag, PREF_PLUGIN_FILES));
		if (TextUtils.isEmpty(files)) {
			return null;
		}
		String path = PluginDownloadHelper.getPluginDir(plugin);
		List<String> ret = new ArrayList<String>();
		for (String file : files.split(",")) {
			ret.add(path + file);
		}
		return ret;
	}

    public static String getPluginVersion(int plugin) {
        return PreferenceManager.getString(genPrefKey(PluginDownloadHelper.getPluginTag(plugin), PREF_PLUGIN_VERSION));
    }

    // Returns 0 on success, 1 when cancelled, otherwise an error code for the failed step.
    public static int checkInstallOrUpdatePlugin(int plugin, PluginDownloadListener listener) {
        // Order: shortcuts, free space, config fetch and parse, MD5 shortcut, download, MD5 check,
        // delete old files, unzip, file-list check, then persist. Cancellation between steps
        // returns 1; codes 3–10 name the step that failed.
        String path = PluginDownloadHelper.getPluginDir(plugin);
        String tag = PluginDownloadHelper.getPluginTag(plugin);
		
        if (isDefaultPluginInstalled(plugin)) {
            return 0;
        }

        if (!isPluginInstalled(plugin)) {
            // Not installed: stale prefs are wiped so the MD5 shortcut below can't skip the
            // download.
            clearPluginConfig(plugin);
        } else {
            long updateTime = PreferenceManager.getLong(genPrefKey(tag, PREF_PLUGIN_UPDATE_TIME), 0);
            long now = System.currentTimeMillis();
            // Installed and checked within the last hour: nothing to do.
            if (now - updateTime < CHECK_UPDATE_INTERVAL) {
                return 0;
            }
        }
        
        if (listener.isCancelled()) {
            return 1;
        }

        long size = DiskUtils.getFreeSpaces(path);
        // Needs at least 10 MiB free at the plugin dir.
        if (size < 10 * 1024 * 1024) {
            return 3;
        }

        JSONObject json = PluginDownloadHelper.downloadUpdateConfig(plugin);
		if (json == null) {
			return 4;
		}

        PluginDownloadHelper.UpdatePluginConfig config = PluginDownloadHelper.parseUpdateConfig(json, plugin);
        if (config == null) {
			return 5;
		}

        if (listener.isCancelled()) {
            return 1;
        }

        String oldMd5 = PreferenceManager.getString(genPrefKey(tag, PREF_PLUGIN_MD5));
        // Same MD5 as the installed package: nothing to download. The update time is not refreshed
        // here, so the config is fetched again on the next call.
        if (!oldMd5.isEmpty() && oldMd5.equalsIgnoreCase(config.md5)) {
            return 0;
        }
        listener.onProgress(0);
		    String downloadUrl = config.url;
		    PlayerLogger.d("LiveCloudPlugin", "downloadUrl: " + downloadUrl);
        boolean ret = PluginDownloadHelper.downloadPluginZip(plugin, config.url, listener);
        if (!ret) {
            return 6;
        }

        if (listener.isCancelled()) {
            return 1;
        }

        if (!PluginDownloadHelper.checkFileMd5Same(PluginDownloadHelper.
				getPluginTmpPath(plugin), config.md5)) {
			return 7;
        }

        if (listener.isCancelled()) {
            return 1;
        }
        // 删除下载解压文件
        if (!PluginDownloadHelper.deleteOldPlugin(plugin)) {
			return 10;
        }
        List<String> files = new ArrayList<String>();
        if (!PluginDownloadHelper.unzipPluginFile(listener, PluginDownloadHelper
				.getPluginTmpPath(plugin), PluginDownloadHelper.getPluginDir(plugin), files)) {
			return 8;
		}
		// Every file the config lists must have been extracted; extra files in the zip are
		// allowed.
		if (!PluginDownloadHelper.checkZipFilesSame(files, config.files)) {
			return 9;
		}
		PluginDownloadHelper.deleteTempPlugin(plugin);
        listener.onProgress(100);

		// Stores config.files joined by commas with no trailing comma, e.g. [a.so, b.so] gives
		// "a.so,b.so"; prefs are written only after every check has passed.
		StringBuilder buf = new StringBuilder();
		for (String file : config.files) {
			buf.append(file).append(",");
		}
		if (buf.length() > 0) {
			buf.setLength(buf.length() - 1);
		}

		PreferenceManager.setString(genPrefKey(tag, PREF_PLUGIN_FILES), buf.toString());
        PreferenceManager.setString(genPrefKey(tag, PREF_PLUGIN_MD5), config.md5);
        PreferenceManager.setString(genPrefKey(tag, PREF_PLUGIN_VERSION), config.version);
        PreferenceManager.setLong(genPrefKey(tag, PREF_PLUGIN_UPDATE_TIME), System.currentTimeMillis());
        return 0;
    }

    /**
     * Empty values make getPluginFiles return null, so isPluginInstalled answers false unless it
     * had already cached true.
     */
    public static void clearPluginConfig(int plugin) {
        String tag = PluginDownloadHelper.getPluginTag(plugin);
		PreferenceManager.setString(genPrefKey(tag, PREF_PLUGIN_FILES), "");
        PreferenceManager.setString(genPrefKey(tag, PREF_PLUGIN_MD5), "");
        PreferenceManager.setString(genPrefKey(tag, PREF_PLUGIN_VERSION), "");
        PreferenceManager.setLong(genPrefKey(tag, PREF_PLUGIN_UPDATE_TIME), 0);
    }

    /**
     * Cached flags and prefs are cleared before the files are deleted, so even a failed delete
     * leaves the plugin reported as not installed.
     */
    public static int removePlugin(int plugin) {
        if (!isPluginInstalled(plugin)) {
            return 0;
        }

        sPluginInstalled.delete(plugin);
        setPluginLoaded(plugin, false);
        clearPluginConfig(plugin);

        if (!PluginDownloadHelper.deleteOldPlugin(plugin)) {
			return 10;
		}
        return 0;
    }

    /**
     * Keys look like plugin.<abi>.player.md5, so each ABI keeps separate records.
     */
    private static String genPrefKey(String tag, String key) {
        return PREF_PRE + PluginAbiHelper.getCurrentAbi(PluginConfig.getAppContext()) + "." + tag + key;
    }
}
