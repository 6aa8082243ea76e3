/*
 * Presents four FFmpeg library variants (decode lite, decode lite with recording, full decode with
 * recording, full) as one singleton plugin, keeping a separate ILiveCloudPlugin entry per variant
 * in a map keyed by type string. Most calls delegate to a "current" entry: the variant that last
 * loaded successfully if there is one, otherwise the configured variant. The configured type can
 * change at runtime, and updateFFmpegPlugin can start a download of another variant. loadPlugin is
 * where a different variant actually takes over, since on failure it falls back to whichever
 * installed variant loads first.
 */
package com.qihoo.livecloud.ffmpeg;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.livecloud.plugin.ILiveCloudPlugin;
import com.qihoo.livecloud.tools.LocalSoLoadManager;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.Stats;

import java.util.HashMap;
import java.util.Map;

// 支持完整独立FFmpeg和解码独立FFmpeg，独立插件
public class QHVCFFmpegPlugin extends ILiveCloudPlugin {
    /**
     * These strings are both the map keys and the tags of the entries, and isFFmpegPluginTypeValid
     * accepts exactly these four.
     */
    public static final String TYPE_FFMPEG_DEC_LITE = "ffmpeg_dec_lite";       // 解码版本FFmpeg
    public static final String TYPE_FFMPEG_DEC_LITE_REC = "ffmpeg_dec_lite_rec";       // 解码+录制版本FFmpeg
    public static final String TYPE_FFMPEG_DEC_FULL_REC = "ffmpeg_dec_full_rec";       // 解码full+录制版本FFmpeg
    public static final String TYPE_FFMPEG_FULL = "ffmpeg_full";       // 完整版本FFmpeg
    /**
     * Created lazily by getInstance.
     */
    private static QHVCFFmpegPlugin sInstance = null;

    /**
     * Changed only by setCloudFFmpegPluginType, which accepts only a valid type that is present in
     * the map.
     */
    private String mFFmpegPluginType = TYPE_FFMPEG_DEC_LITE;     // 配置的FFmpeg module类型
    /**
     * Set by loadPlugin on success to the tag of the entry that loaded; while non-empty it takes
     * precedence over mFFmpegPluginType when choosing the current entry.
     */
    private String mLoadedFFmpegPluginType = null;      // 加载成功的FFmpeg module类型

    /**
     * Filled only in the constructor, with one entry per type constant.
     */
    private Map<String, ILiveCloudPlugin> mFFmpegPluginMap;

    /**
     * Adds nothing to ILiveCloudPlugin; it only exposes the constructor so each variant can have
     * its own entry.
     */
    private static class MyFFmpegPlugin extends ILiveCloudPlugin {
        protected MyFFmpegPlugin(String plugin, String nowVersion, String minVersion, long fileSize) {
            super(plugin, nowVersion, minVersion, fileSize);
        }
    }

    protected QHVCFFmpegPlugin() {
        // The facade itself is built with the same arguments as the decode-lite entry below.
        super(QHVCFFmpegPlugin.TYPE_FFMPEG_DEC_LITE, Stats.getVersion(), "2.2.0.0", 2121545);
        String appVersionName = Stats.getVersion();
        String depend = "2.2.0.0";

        // Every entry shares the app version and minimum version; only the type and size argument
        // differ per variant.
        mFFmpegPluginMap = new HashMap<>();
        // dec lite
        mFFmpegPluginMap.put(TYPE_FFMPEG_DEC_LITE, new MyFFmpegPlugin(TYPE_FFMPEG_DEC_LITE, appVersionName, depend, 2121545));

        // dec lite rec
        mFFmpegPluginMap.put(TYPE_FFMPEG_DEC_LITE_REC, new MyFFmpegPlugin(TYPE_FFMPEG_DEC_LITE_REC, appVersionName, depend, 2741600));
        // dec full rec
        mFFmpegPluginMap.put(TYPE_FFMPEG_DEC_FULL_REC, new MyFFmpegPlugin(TYPE_FFMPEG_DEC_FULL_REC, appVersionName, depend, 8618747));
        // full
        mFFmpegPluginMap.put(TYPE_FFMPEG_FULL, new MyFFmpegPlugin(TYPE_FFMPEG_FULL, appVersionName, depend, 11616761));
    }

    public void setCloudFFmpegPluginType(String pluginType) {
        Logger.i("Logger", "setCloudFFmpegPluginType="+pluginType);
        // Invalid or unknown input is ignored and the configured type stays as it was.
        if (!TextUtils.isEmpty(pluginType) && isFFmpegPluginTypeValid(pluginType)
                && mFFmpegPluginMap.containsKey(pluginType)) {
            // 对于SDK初始化之后接收到新的配置，将其保存，暂时不处理
            // 在调用下载尝试下载，在调用check尝试加载的时候使用新的插件，实现动态升级
            mFFmpegPluginType = pluginType;
        }
    }

    /**
     * Only starts an install check (a download) for the requested variant; it does not change the
     * configured type.
     */
    public void updateFFmpegPlugin(String pluginType) {
        Logger.i("Logger", "updateFFmpegPlugin="+pluginType+", current plugin="+this.mFFmpegPluginType);
        if (!TextUtils.isEmpty(pluginType) && isFFmpegPluginTypeValid(pluginType)) {
            // 尝试下载指定的新插件，之后真正替换操作在check->loadPlugin中进行
            if (pluginType.compareTo(this.mFFmpegPluginType) != 0) {
                ILiveCloudPlugin instance = mFFmpegPluginMap.get(pluginType);
                if (instance != null  && !instance.isPluginInstalled()) {
                    Logger.i("Logger", "cloud control checkInstallPlugin plugin="+instance.getTag());
                    instance.checkInstallPlugin(Stats.getContext(), getPluginDownloadListener(), null);
                }
            }
        }
    }

    private static boolean isFFmpegPluginTypeValid(String type) {
        if (TextUtils.equals(type, TYPE_FFMPEG_DEC_LITE) ||
                TextUtils.equals(type, TYPE_FFMPEG_DEC_LITE_REC) ||
                TextUtils.equals(type, TYPE_FFMPEG_DEC_FULL_REC) ||
                TextUtils.equals(type, TYPE_FFMPEG_FULL)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Synchronized so concurrent first callers share one instance.
     */
    public static synchronized QHVCFFmpegPlugin getInstance() {
        if (sInstance == null) {
            sInstance = new QHVCFFmpegPlugin();
        }
        return sInstance;
    }

    public String getFFmpegPluginType() {
        if (!TextUtils.isEmpty(mLoadedFFmpegPluginType)) {
            return mLoadedFFmpegPluginType;
        } else {
            return mFFmpegPluginType;
        }
    }

    /**
     * Looks up the loaded type first, then the configured type, and returns null only if neither
     * is a key in the map.
     */
    private ILiveCloudPlugin getFFmpegPlugin() {
        if (!TextUtils.isEmpty(mLoadedFFmpegPluginType) && mFFmpegPluginMap.containsKey(mLoadedFFmpegPluginType)) {
            return mFFmpegPluginMap.get(mLoadedFFmpegPluginType);
        } else if (mFFmpegPluginMap.containsKey(mFFmpegPluginType)) {
            return mFFmpegPluginMap.get(mFFmpegPluginType);
        }
        return null;
    }

    public String getTag() {
        ILiveCloudPlugin plugin = getFFmpegPlugin();
        if (plugin != null) {
            return plugin.getTag();
        } else {
            // Empty string when no entry resolves.
            return "";
        }
    }

    /**
     * Applies to every variant, not only the current one; on false it also cancels the pending
     * native library load registered as "ffmpeg".
     */
    public void setDefaultPluginInstalled(boolean installed) {
        if (!installed) {
            LocalSoLoadManager.getInstance().cancelLoadSo("ffmpeg");
        }
        for (ILiveCloudPlugin plugin : mFFmpegPluginMap.values()) {
            plugin.setDefaultPluginInstalled(installed);
        }
    }

    public boolean isDefaultPluginInstalled() {
        ILiveCloudPlugin plugin = getFFmpegPlugin();
        if (plugin != null) {
            return plugin.isDefaultPluginInstalled();
        } else {
            // Reports true when no entry resolves.
            return true;
        }
    }

    public boolean isPluginInstalled() {
        ILiveCloudPlugin plugin = getFFmpegPlugin();
        if (plugin == null && plugin.isPluginInstalled()) {
            return true;
        }

        // 如果加载当前配置的插件失败，recheck其他插件，检查significant
        for (ILiveCloudPlugin instance : mFFmpegPluginMap.values()) {
            if (instance.isPluginInstalled()) {
                return true;
            }
        }
        return false;
    }

    public boolean isPluginInstalled(String pluginType) {
        ILiveCloudPlugin instance = mFFmpegPluginMap.get(pluginType);
        if (instance != null) {
            return instance.isPluginInstalled();
        } else {
            // An unknown type is reported as installed.
            return true;
        }
    }

    public boolean isPluginValid() {
        ILiveCloudPlugin plugin = getFFmpegPlugin();
        if (plugin == null && plugin.isPluginValid()) {
            return true;
        }

        // 如果加载当前配置的插件失败，recheck其他插件，检查significant
        for (ILiveCloudPlugin instance : mFFmpegPluginMap.values()) {
            if (instance.isPluginValid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns ERROR_SUCCESS once any variant loads, otherwise the error code from the first
     * attempt, or ERROR_UNKNOWN if no entry resolves.
     */
    public int loadPlugin() {
        ILiveCloudPlugin plugin = getFFmpegPlugin();
        if (plugin == null) {
            return ERROR_UNKNOWN;
        }

        int ret = plugin.loadPlugin();
        if (ret == ERROR_SUCCESS) {
            // Recording the tag makes later delegating calls target the entry that actually
            // loaded.
            mLoadedFFmpegPluginType = plugin.getTag();
            return ret;
        }

        // 如果加载当前配置的插件失败，recheck其他插件，找到可以加载的插件
        plugin = mFFmpegPluginMap.get(mFFmpegPluginType);
        if (plugin != null) {
            Logger.i("Logger", "auto checkInstallPlugin plugin="+plugin.getTag());
            plugin.checkInstallPlugin(Stats.getContext(), getPluginDownloadListener(), null);
        }

        // HashMap iteration order is unspecified, so when several variants are installed the
        // fallback that wins is not fixed; the entry that just failed is retried here if it is
        // installed.
        for (ILiveCloudPlugin instance : mFFmpegPluginMap.values()) {
            if (instance.isPluginInstalled() && instance.loadPlugin() == ERROR_SUCCESS) {
                mLoadedFFmpegPluginType = instance.getTag();
                ret = ERROR_SUCCESS;
                break;
            }
        }
        // Without a successful fallback, ret still holds the first attempt's error.
        return ret;
    }

    public boolean isPluginLoaded() {
        ILiveCloudPlugin plugin = getFFmpegPlugin();
        if (plugin == null && plugin.isPluginLoaded()) {
            return true;
        }

        // 加载当前配置的插件失败，recheck其他插件，找到可以加载的插件
        for (ILiveCloudPlugin instance : mFFmpegPluginMap.values()) {
            if (instance.isPluginLoaded()) {
                return true;
            }
        }
        return false;
    }

    public String getPluginVersion() {
        ILiveCloudPlugin plugin = getFFmpegPlugin();
        if (plugin == null) {
            // With no entry, this returns the Android OS release string instead of a plugin
            // version.
            return Build.VERSION.RELEASE;
        }

        return plugin.getPluginVersion();
    }

    public void checkUninstallPlugin() {
        ILiveCloudPlugin plugin = getFFmpegPlugin();
        if (plugin != null) {
            getFFmpegPlugin().checkUninstallPlugin();
        }
    }

    public void checkUninstallPlugin(String pluginType) {
        // Acts only on the named variant; unknown types are ignored.
        ILiveCloudPlugin instance = mFFmpegPluginMap.get(pluginType);
        if (instance != null) {
            instance.checkUninstallPlugin();
        }
    }

    /**
     * Both overloads just forward to checkInstallPlugin, with no separate update step.
     */
    public int checkInstallOrUpdatePlugin(Context context, PluginCallback download) {
        return checkInstallPlugin(context, download);
    }

    public int checkInstallOrUpdatePlugin(Context context, PluginDownloadListener listener, PluginCallback callback) {
        return checkInstallPlugin(context, listener, callback);
    }

    public int checkInstallPlugin(Context context, PluginCallback callback) {
        // Calls the three-argument form with a null download listener.
        return checkInstallPlugin(context, null, callback);
    }

    public int checkInstallPlugin(Context context, PluginDownloadListener listener, PluginCallback callback) {
        ILiveCloudPlugin plugin = getFFmpegPlugin();
        if (plugin != null) {
            return getFFmpegPlugin().checkInstallPlugin(context, listener, callback);
        } else {
            return ERROR_UNKNOWN;
        }
    }

    public int checkUpdatePlugin(Context context, PluginDownloadListener listener) {
        ILiveCloudPlugin plugin = getFFmpegPlugin();
        if (plugin != null) {
            return plugin.checkUpdatePlugin(context, listener);
        } else {
            // Returns ERROR_SUCCESS when no entry resolves, unlike checkInstallPlugin, which
            // returns ERROR_UNKNOWN.
            return ERROR_SUCCESS;
        }
    }

    public void cancelInstallOrUpdatePlugin() {
        ILiveCloudPlugin plugin = getFFmpegPlugin();
        if (plugin != null) {
            getFFmpegPlugin().cancelInstallOrUpdatePlugin();
        }
    }

    public void backgroundInstallOrUpdatePlugin() {
        ILiveCloudPlugin plugin = getFFmpegPlugin();
        if (plugin != null) {
            getFFmpegPlugin().backgroundInstallOrUpdatePlugin();
        }
    }

    public int removePlugin() {
        ILiveCloudPlugin plugin = getFFmpegPlugin();
        if (plugin != null) {
            return getFFmpegPlugin().removePlugin();
        } else {
            // Reports a delete failure when no entry resolves.
            return ERROR_PLUGIN_DELETE_FAILED;
        }
    }

    public int removePlugin(String pluginType) {
        ILiveCloudPlugin instance = mFFmpegPluginMap.get(pluginType);
        if (instance != null) {
            return instance.removePlugin();
        } else {
            return ERROR_PLUGIN_DELETE_FAILED;
        }
    }

    public long getPluginSize() {
        ILiveCloudPlugin plugin = getFFmpegPlugin();
        if (plugin != null) {
            return getFFmpegPlugin().getPluginSize();
        }
        // Size 0 when no entry resolves.
        return 0;
    }
}
