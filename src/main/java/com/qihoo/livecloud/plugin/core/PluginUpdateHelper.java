/*
 * Manages downloadable native plugins on disk and in preferences. It decides whether a plugin
 * needs installing or updating, and drives config download, zip download, MD5 and file-list checks
 * and unzipping through PluginDownloadHelper. It records the resulting file list, MD5, version and
 * update time under ABI-specific preference keys, and loads the recorded .so files with
 * System.load. Each plugin has an active slot (version null) and, for update downloads, a
 * versioned slot; updatePlugin promotes a versioned slot into the active one. Three static maps
 * cache per-process state: plugins marked as built in, install checks that passed, and plugins
 * already loaded.
 */
package com.qihoo.livecloud.plugin.core;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.livecloud.plugin.ILiveCloudPlugin;
import com.qihoo.livecloud.plugin.base.utils.PreferenceManager;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PluginUpdateHelper {
    /**
     * 3,600,000 ms. A slot whose update time was stored less than an hour ago skips the config
     * download.
     */
    private static final long CHECK_UPDATE_INTERVAL = 1 * 60 * 60 * 1000; //1 hour

    /**
     * Keys take the form "plugin." + ABI + "." + plugin [+ "." + version] + suffix. For example,
     * plugin "p" with version "2" gives "plugin.<abi>.p.2.md5", and with a null version
     * "plugin.<abi>.p.md5".
     */
    private static final String PREF_PRE = "plugin.";
    private static final String PREF_PLUGIN_UPDATE_TIME = ".update_time";
    private static final String PREF_PLUGIN_MD5 = ".md5";
    private static final String PREF_PLUGIN_VERSION = ".version";
    private static final String PREF_PLUGIN_FILES = ".files";

    /**
     * A plugin missing from this map counts as installed by default. So checkInstallOrUpdatePlugin
     * returns success at once unless the plugin was explicitly set to false here.
     */
    private static Map<String, Boolean> sDefaultPluginInstalled = new HashMap<>();

    public static void setDefaultPluginInstalled(String plugin, boolean installed) {
        synchronized (sDefaultPluginInstalled) {
            sDefaultPluginInstalled.put(plugin, installed);
        }
    }

    public static boolean isDefaultPluginInstalled(String plugin) {
        synchronized (sDefaultPluginInstalled) {
            if (sDefaultPluginInstalled.containsKey(plugin)) {
                return sDefaultPluginInstalled.get(plugin);
            } else {
                return true;
            }
        }
    }

    /**
     * Caches only positive install checks, keyed "plugin" or "plugin_version". Negative results
     * are re-checked on disk on every call.
     */
    private static Map<String, Boolean> sPluginInstalled = new HashMap<>();

    public static boolean isPluginInstalled(String plugin, String version) {
        String key = plugin + (TextUtils.isEmpty(version) ? "" : "_" + version);
        synchronized (sPluginInstalled) {
            if (sPluginInstalled.containsKey(key) && sPluginInstalled.get(key)) {
                return true;
            }
        }

        // On a cache miss, the slot counts as installed only when its recorded file list is
        // non-empty and every listed file exists. For example, a stored list "a.so,b.so" needs
        // both files present under the slot directory.
        List<String> files = getPluginFiles(plugin, version);
        if (files == null || files.size() == 0) {
            return false;
        }
        for (String file : files) {
            if (!new File(file).exists()) {
                return false;
            }
        }

        synchronized (sPluginInstalled) {
            sPluginInstalled.put(key, true);
        }
        return true;
    }

    /**
     * Always removes the cache entry, whatever installed is. The next isPluginInstalled call
     * therefore re-checks the preferences and disk.
     */
    private static void setPluginInstalled(String plugin, String version, boolean installed) {
        String key = plugin + (TextUtils.isEmpty(version) ? "" : "_" + version);
        synchronized (sPluginInstalled) {
            sPluginInstalled.remove(key);
        }
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public static int loadPlugin(String plugin) {
        // Loads only the active slot (version null). Once a plugin is marked loaded, later calls
        // return success without touching disk.
        if (isPluginLoaded(plugin)) {
            return ILiveCloudPlugin.ERROR_SUCCESS;
        }

        if (!isPluginInstalled(plugin, null)) {
            return ILiveCloudPlugin.ERROR_NOT_INSTALL;
        }

        Logger.i("LiveCloudPlugin", "try load plugin " + plugin + ", version=" + getPluginVersion(plugin));
        List<String> files = getPluginFiles(plugin, null);

        if (files == null || files.size() == 0) {
            return ILiveCloudPlugin.ERROR_NOT_INSTALL;
        }

        try {
            //set ld_library_path
            PluginNativeHelper.addNativeDirectory(PluginConfig.getAppContext(), PluginDownloadHelper.getPluginDir(plugin));

            // In the first pass failures are only logged, so a library whose dependency comes
            // later in the list can still succeed in the second pass. In the second pass, any
            // failure aborts with ERROR_PLUGIN_LOAD_FAILED.
            for (String file : files) {
                try {
                    System.load(file);
                } catch (Throwable e) {
                    Logger.e("LiveCloudPlugin", "prepare load plugin " + plugin + " failed,\n " + e.getMessage());
                }
            }

            for (String file : files) {
                System.load(file);
            }

            // Marked loaded only after every file in the second pass loaded without throwing.
            setPluginLoaded(plugin, true);

            return ILiveCloudPlugin.ERROR_SUCCESS;
        } catch (Throwable e) {
            Logger.e("LiveCloudPlugin", "load plugin " + plugin + " failed,\n " + e.getMessage());
            return ILiveCloudPlugin.ERROR_PLUGIN_LOAD_FAILED;
        }

    }

    private static Map<String, Boolean> sPluginLoaded = new HashMap<>();

    public static boolean isPluginLoaded(String plugin) {
        if (sPluginLoaded.containsKey(plugin)) {
            return sPluginLoaded.get(plugin);
        }
        return false;
    }

    private static void setPluginLoaded(String plugin, boolean loaded) {
        sPluginLoaded.put(plugin, loaded);
    }

    /**
     * Splits the comma-separated names stored for the slot and appends each one to the slot
     * directory string as is. Returns null when nothing is stored.
     */
    private static List<String> getPluginFiles(String plugin, String version) {
        String files = PreferenceManager.getString(genPrefKey(plugin, version, PREF_PLUGIN_FILES));
        if (TextUtils.isEmpty(files)) {
            return null;
        }

        String path = PluginDownloadHelper.getPluginDir(plugin, version);
        List<String> ret = new ArrayList<String>();
        for (String file : files.split(",")) {
            ret.add(path + file);
        }
        return ret;
    }

    /**
     * Reads the active slot's version. The two-argument key equals the three-argument key with a
     * null version.
     */
    public static String getPluginVersion(String plugin) {
        return PreferenceManager.getString(genPrefKey(plugin, PREF_PLUGIN_VERSION));
    }

    public static int checkInstallOrUpdatePlugin(String plugin, String version, int updateStrategy, int retryCount,
                                                 ILiveCloudPlugin.PluginDownloadListener downloadListener, PluginRunningListener runningListener) {
        // DT_INSTALL works on the active slot (null version); any other strategy works on the
        // versioned slot.
        String tmpVersion = updateStrategy == ILiveCloudPlugin.DT_INSTALL ? null : version;
        String path = PluginDownloadHelper.getPluginDir(plugin, tmpVersion);

        if (isDefaultPluginInstalled(plugin)) {
            return ILiveCloudPlugin.ERROR_SUCCESS;
        }
        // When the target slot is not installed, its stale keys are cleared. An update that asks
        // for the version the active slot already has is still throttled by the active slot's
        // update time.
        if (!isPluginInstalled(plugin, tmpVersion)) {
            clearPluginConfig(plugin, tmpVersion);
            if (updateStrategy == ILiveCloudPlugin.DT_UPDATE && isPluginInstalled(plugin, null)
                    && version.compareTo(getPluginVersion(plugin)) == 0) {
                if (System.currentTimeMillis() - PreferenceManager.getLong(genPrefKey(plugin, null, PREF_PLUGIN_UPDATE_TIME), 0) <
                        CHECK_UPDATE_INTERVAL) {
                    return ILiveCloudPlugin.ERROR_SUCCESS;
                }
            }
            //continue run updateProcess
        } else {
            // When the target slot is installed, it is re-checked at most once per
            // CHECK_UPDATE_INTERVAL.
            if (System.currentTimeMillis() - PreferenceManager.getLong(genPrefKey(plugin, tmpVersion, PREF_PLUGIN_UPDATE_TIME), 0) <
                    CHECK_UPDATE_INTERVAL) {
                return ILiveCloudPlugin.ERROR_SUCCESS;
            }
        }
        // Cancellation is checked before any network work starts.
        if (runningListener.isCancelled()) {
            return ILiveCloudPlugin.ERROR_CANCEL;
        }
        // The config is requested for the requested version even when the install goes into the
        // active slot.
        JSONObject json = PluginDownloadHelper.downloadUpdateConfig(plugin, version, retryCount);
        if (json == null) {
            return ILiveCloudPlugin.ERROR_CONFIG_DOWNLOAD_FAILED;
        }
        return installPlugin(plugin, version, updateStrategy, retryCount, json, downloadListener, runningListener);
    }

    /**
     * Installs from a config that passed the signature check: fetches the zip, checks its size and
     * MD5, unzips it into the plugin dir and records its file list.
     */
    static int installPlugin(String plugin, String version, int updateStrategy, int retryCount, JSONObject json,
                             ILiveCloudPlugin.PluginDownloadListener downloadListener, PluginRunningListener runningListener) {
        String tmpVersion = updateStrategy == ILiveCloudPlugin.DT_INSTALL ? null : version;
        String path = PluginDownloadHelper.getPluginDir(plugin, tmpVersion);

        PluginDownloadHelper.UpdatePluginConfig config = PluginDownloadHelper.parseUpdateConfig(json, plugin, version);
        if (config == null) {
            return ILiveCloudPlugin.ERROR_CONFIG_PARSE_FAILED;
        }

        if (runningListener.isCancelled()) {
            return ILiveCloudPlugin.ERROR_CANCEL;
        }

        // The MD5 compared is the target slot's. For an update to the active version, the active
        // slot's MD5 is used instead.
        String oldMd5 = PreferenceManager.getString(genPrefKey(plugin, tmpVersion, PREF_PLUGIN_MD5));
        if (updateStrategy == ILiveCloudPlugin.DT_UPDATE && isPluginInstalled(plugin, null)
                && version.compareTo(getPluginVersion(plugin)) == 0) {
            oldMd5 = PreferenceManager.getString(genPrefKey(plugin, null, PREF_PLUGIN_MD5));
        }
        // A matching MD5 means the same package is already recorded, so nothing is downloaded. An
        // empty stored MD5 forces a download.
        if (!oldMd5.isEmpty() && oldMd5.equalsIgnoreCase(config.md5)) {
            return ILiveCloudPlugin.ERROR_SUCCESS;
        }

        FileUtils.createDir(path);

        runningListener.onProgress(0);

        // The temporary zip path is built from the requested version, not from tmpVersion.
        File zipFile = new File(PluginDownloadHelper.getPluginTmpPath(plugin, version));
        String url = PluginDownloadHelper.getPluginDownloadUrl(config.url, retryCount);

        Logger.d("LiveCloudPlugin", "download plugin url=" + url + ", file=" + zipFile.getAbsolutePath());
        boolean ret = PluginDownloadHelper.downloadPluginZip(zipFile, url, config.size, retryCount,
                downloadListener, runningListener);
        if (!ret) {
            return ILiveCloudPlugin.ERROR_ZIP_DOWNLOAD_FAILED;
        }

        if (runningListener.isCancelled()) {
            return ILiveCloudPlugin.ERROR_CANCEL;
        }

        if (!PluginDownloadHelper.checkFileMd5Same(zipFile.getAbsolutePath(), config.md5)) {
            return ILiveCloudPlugin.ERROR_ZIP_MD5_DISMATCH;
        }

        if (runningListener.isCancelled()) {
            return ILiveCloudPlugin.ERROR_CANCEL;
        }

        // The slot directory is emptied only after the new zip passed the size and MD5 checks, so
        // a failed download leaves the previous files in place.
        if (!PluginDownloadHelper.deleteDir(path)) {
            return ILiveCloudPlugin.ERROR_PLUGIN_DELETE_FAILED;
        }

        List<String> files = new ArrayList<>();
        // Unzipping fills files with the extracted names, which must then match the list in the
        // config.
        if (!PluginDownloadHelper.unzipPluginFile(runningListener, zipFile.getAbsolutePath(), path, files)) {
            return ILiveCloudPlugin.ERROR_ZIP_UNZIP_FAILED;
        }

        if (!PluginDownloadHelper.checkZipFilesSame(files, config.files)) {
            return ILiveCloudPlugin.ERROR_ZIP_FILE_DISMATCH;
        }

        // The zip is deleted only on this success path. Every earlier failure return leaves it on
        // disk.
        PluginDownloadHelper.deleteFile(zipFile);

        runningListener.onProgress(100);

        // On x86 ABIs (e.g. "x86" or "x86_64" after lowercasing), the first libmyssl.so entry is
        // dropped from the recorded list and deleted from disk, so loadPlugin never loads it
        // there.
        boolean x86 = false;
        String cpu = Build.CPU_ABI;
        if (cpu != null) {
            cpu = cpu.toLowerCase();
            x86 = cpu.contains("x86");
        }
        if (x86) {
            int index = -1;
            for (int i = 0; i < config.files.size(); i++) {
                String file = config.files.get(i);
                if (file.contains("libmyssl.so")) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                String fileSSL = config.files.get(index);
                config.files.remove(index);
                File dir = new File(path);
                File file = new File(dir, fileSSL);
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }

        // Joins the names with commas, e.g. ["a.so","b.so"] becomes "a.so,b.so". The trailing
        // comma is trimmed, and an empty list gives "".
        StringBuilder buf = new StringBuilder();
        for (String f : config.files) {
            buf.append(f).append(",");
        }
        if (buf.length() > 0) {
            buf.setLength(buf.length() - 1);
        }

        // The preferences are written last, so a slot counts as installed only after every step
        // succeeded. The stored time starts the one-hour throttle.
        PreferenceManager.setString(genPrefKey(plugin, tmpVersion, PREF_PLUGIN_FILES), buf.toString());
        PreferenceManager.setString(genPrefKey(plugin, tmpVersion, PREF_PLUGIN_MD5), config.md5);
        PreferenceManager.setString(genPrefKey(plugin, tmpVersion, PREF_PLUGIN_VERSION), config.version);
        PreferenceManager.setLong(genPrefKey(plugin, tmpVersion, PREF_PLUGIN_UPDATE_TIME), System.currentTimeMillis());

        return ILiveCloudPlugin.ERROR_SUCCESS;
    }

    /**
     * Removes only the four preference keys of the slot. Files on disk and the in-memory caches
     * are left alone.
     */
    public static void clearPluginConfig(String plugin, String version) {
        PreferenceManager.remove(genPrefKey(plugin, version, PREF_PLUGIN_FILES));
        PreferenceManager.remove(genPrefKey(plugin, version, PREF_PLUGIN_MD5));
        PreferenceManager.remove(genPrefKey(plugin, version, PREF_PLUGIN_VERSION));
        PreferenceManager.remove(genPrefKey(plugin, version, PREF_PLUGIN_UPDATE_TIME));
    }

    /**
     * Returns success without doing anything when the slot is not installed. The loaded flag is
     * reset only for the active slot.
     */
    public static int removePlugin(String plugin, String version) {
        if (!isPluginInstalled(plugin, version)) {
            return ILiveCloudPlugin.ERROR_SUCCESS;
        }

        setPluginInstalled(plugin, version, false);
        if (TextUtils.isEmpty(version)) {
            setPluginLoaded(plugin, false);
        }

        clearPluginConfig(plugin, version);

        File srcFile = new File(PluginDownloadHelper.getPluginDir(plugin, version));
        final File dstFile = new File(srcFile.getAbsolutePath() + "_del");
        // The preference keys are already cleared before this rename. If the rename fails, the
        // method returns an error with the files still in place.
        if (!srcFile.renameTo(dstFile)) {
            return ILiveCloudPlugin.ERROR_PLUGIN_DELETE_FAILED;
        }

        // The renamed "_del" directory is deleted on a background thread, so the caller does not
        // wait for recursive deletion.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PluginDownloadHelper.deleteDir(dstFile.getAbsolutePath());
            }
        }).start();

        return ILiveCloudPlugin.ERROR_SUCCESS;
    }

    /**
     * Promotes a downloaded versioned slot to the active slot. The result of removing the old
     * active slot is ignored, and the versioned directory is renamed onto the active path.
     */
    public static int updatePlugin(String plugin, String newVersion) {
        removePlugin(plugin, null);

        String oldPath = PluginDownloadHelper.getPluginDir(plugin);
        String newPath = PluginDownloadHelper.getPluginDir(plugin, newVersion);

        if (!new File(newPath).renameTo(new File(oldPath))) {
            return ILiveCloudPlugin.ERROR_LOCAL_UPDATE_FAILED;
        }

        // The versioned slot's files list, MD5 and version are copied into the active slot's keys,
        // and the active update time is set to now.
        PreferenceManager.setString(genPrefKey(plugin, null, PREF_PLUGIN_FILES),
                PreferenceManager.getString(genPrefKey(plugin, newVersion, PREF_PLUGIN_FILES)));
        PreferenceManager.setString(genPrefKey(plugin, null, PREF_PLUGIN_MD5),
                PreferenceManager.getString(genPrefKey(plugin, newVersion, PREF_PLUGIN_MD5)));
        PreferenceManager.setString(genPrefKey(plugin, null, PREF_PLUGIN_VERSION),
                PreferenceManager.getString(genPrefKey(plugin, newVersion, PREF_PLUGIN_VERSION)));
        PreferenceManager.setLong(genPrefKey(plugin, null, PREF_PLUGIN_UPDATE_TIME), System.currentTimeMillis());

        // The versioned slot's directory has already been moved, so this call only drops whatever
        // that slot's install check still finds.
        removePlugin(plugin, newVersion);

        return ILiveCloudPlugin.ERROR_SUCCESS;
    }

    /**
     * Two-argument form used for the active slot, e.g. "plugin.<abi>.p.version".
     */
    private static String genPrefKey(String tag, String key) {
        return PREF_PRE + PluginAbiHelper.getCurrentAbi(PluginConfig.getAppContext()) + "." + tag + key;
    }

    /**
     * Null tags are skipped, so a null version gives the same key as the two-argument form.
     */
    private static String genPrefKey(String tag1, String tag2, String key) {
        return PREF_PRE + PluginAbiHelper.getCurrentAbi(PluginConfig.getAppContext()) + "." + (tag1 != null ? tag1 : "")
                + (tag2 != null ? ("." + tag2) : "") + key;
    }
}
