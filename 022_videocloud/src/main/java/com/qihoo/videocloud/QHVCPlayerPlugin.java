/*
 * Wraps four player plugins (normal, record, decoder, decoder-record) behind one process-wide
 * singleton, plus a "system" choice that has no plugin. The requested type comes from
 * cloud-control config when that config names one; otherwise it comes from setPlayerPluginType.
 * Most calls go through getPlayerPlugin, which prefers the type that last loaded successfully over
 * the requested one and returns null for the system type. loadPlugin falls back to any installed
 * plugin when the chosen one fails to load. A one-shot config-update callback starts installing a
 * newly cloud-chosen type.
 */
package com.qihoo.videocloud;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.plugin.ILiveCloudPlugin;
import com.qihoo.livecloud.plugin.ILiveCloudPluginEx;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.utils.PlayerLogger;

import java.util.HashMap;
import java.util.Map;

public class QHVCPlayerPlugin extends ILiveCloudPluginEx {

    public static final String TYPE_NORMAL = "player";
    public static final String TYPE_SYSTEM = "player_system";
    public static final String TYPE_RECORD = "player_record";
    public static final String TYPE_DECODER = "player_decoder";
    public static final String TYPE_DECODER_RECORD = "player_decoder_record";
    /**
     * Created lazily by getInstance, so the constructor's config read and callback registration
     * happen once.
     */
    private static QHVCPlayerPlugin sInstance = null;

    /**
     * Holds only TYPE_SYSTEM or a key of mPlayerPluginTypes, because setPlayerPluginTypeInternal
     * rejects anything else.
     */
    private String mPlayerPluginType = TYPE_NORMAL;
    /**
     * TYPE_SYSTEM has no entry here, so a null lookup stands for the system kernel or an unknown
     * type.
     */
    private Map<String, ILiveCloudPluginEx> mPlayerPluginTypes;
    /**
     * Set only when loadPlugin succeeds; unless the system type is requested, it takes precedence
     * over mPlayerPluginType in getPlayerPlugin and getPlayerPluginType.
     */
    private String mLoadedPlayerPluginType = null;
    /**
     * Read only in the constructor and never refreshed by the callback; while it is non-empty,
     * public calls to setPlayerPluginType are ignored.
     */
    private String mCloudPlayerPluginType = null;

    protected QHVCPlayerPlugin() {
        super(TYPE_NORMAL, QHVCPlayer.getVersion(), "2.0.2.0");

        String nowVersion = QHVCPlayer.getVersion();
        String minVersion = "2.0.2.0";
        mPlayerPluginTypes = new HashMap<String, ILiveCloudPluginEx>();
        mPlayerPluginTypes.put(TYPE_NORMAL, new ILiveCloudPluginEx(TYPE_NORMAL, nowVersion, minVersion));
        mPlayerPluginTypes.put(TYPE_RECORD, new ILiveCloudPluginEx(TYPE_RECORD, nowVersion, minVersion));
        mPlayerPluginTypes.put(TYPE_DECODER, new ILiveCloudPluginEx(TYPE_DECODER, nowVersion, minVersion));
        mPlayerPluginTypes.put(TYPE_DECODER_RECORD, new ILiveCloudPluginEx(TYPE_DECODER_RECORD, nowVersion, minVersion));

        // Applied through the internal setter so that it bypasses the lock it creates for
        // setPlayerPluginType.
        mCloudPlayerPluginType = getCloudControlType();
        PlayerLogger.i("LiveCloudPlayer", "setCloudPlayerPluginType=" + mCloudPlayerPluginType);
        if (!TextUtils.isEmpty(mCloudPlayerPluginType)) {
            setPlayerPluginTypeInternal(mCloudPlayerPluginType);
        }
        CloudControlManager.getInstance().addCallback(new CloudControlManager.updateConfigCallback() {
            @Override
            public void updateConfigFinish() {
                // Removes itself first, so only the first config update after construction is
                // handled.
                CloudControlManager.getInstance().removeCallback(this);
                String cloudPlayerPluginType = getCloudControlType();
                // For example, if the config now says TYPE_DECODER while TYPE_NORMAL is requested
                // and decoder is not installed, decoder is installed, but mPlayerPluginType is not
                // switched.
                if (!TextUtils.isEmpty(cloudPlayerPluginType)
                        && cloudPlayerPluginType.compareTo(TYPE_SYSTEM) != 0
                        && cloudPlayerPluginType.compareTo(mPlayerPluginType) != 0) {
                    ILiveCloudPluginEx plugin = mPlayerPluginTypes.get(cloudPlayerPluginType);
                    if (plugin != null && !plugin.isPluginInstalled()) {
                        PlayerLogger.i("LiveCloudPlayer", "cloud control checkInstallPlugin plugin=" + plugin.getTag());
                        plugin.checkInstallPlugin(Stats.getContext(), getPluginDownloadListener(), null);
                    }
                }
            }
        });
    }

    /**
     * Synchronized so that concurrent first callers cannot build two instances.
     */
    public static synchronized QHVCPlayerPlugin getInstance() {
        if (sInstance == null) {
            sInstance = new QHVCPlayerPlugin();
        }
        return sInstance;
    }

    /**
     * System wins outright; otherwise the loaded type, then the requested one.
     */
    public String getPlayerPluginType() {
        if (mPlayerPluginType.compareTo(TYPE_SYSTEM) == 0) {
            return mPlayerPluginType;
        }
        if (!TextUtils.isEmpty(mLoadedPlayerPluginType)) {
            return mLoadedPlayerPluginType;
        }
        return mPlayerPluginType;
    }

    public void setPlayerPluginType(String plugin_type) {
        if (TextUtils.isEmpty(plugin_type)) {
            return;
        }
        if (!TextUtils.isEmpty(mCloudPlayerPluginType)) {
            return;  //云控制指定了使用的播放器内核,设置的播放器内核无效
        }
        setPlayerPluginTypeInternal(plugin_type);
    }

    private void setPlayerPluginTypeInternal(String plugin_type) {
        if (TextUtils.isEmpty(plugin_type)) {
            return;
        }
        PlayerLogger.i("LiveCloudPlayer", "setPlayerPluginType=" + plugin_type);
        // An unknown type such as "foo" leaves the previous selection unchanged.
        if (plugin_type.compareTo(TYPE_SYSTEM) == 0
                || mPlayerPluginTypes.containsKey(plugin_type)) {
            mPlayerPluginType = plugin_type;
        }
    }

    /**
     * Resolution order is system (null), then the loaded type, then the requested type; null tells
     * callers to behave as the system kernel.
     */
    private ILiveCloudPluginEx getPlayerPlugin() {
        if (mPlayerPluginType.compareTo(TYPE_SYSTEM) == 0) {
            return null;
        }
        if (!TextUtils.isEmpty(mLoadedPlayerPluginType)
                && mPlayerPluginTypes.containsKey(mLoadedPlayerPluginType)) {
            return mPlayerPluginTypes.get(mLoadedPlayerPluginType);
        }
        if (mPlayerPluginTypes.containsKey(mPlayerPluginType)) {
            return mPlayerPluginTypes.get(mPlayerPluginType);
        }
        return null;
    }

    @Override
    public String getTag() {
        ILiveCloudPluginEx plugin = getPlayerPlugin();
        if (plugin != null) {
            return plugin.getTag();
        } else {
            return TYPE_SYSTEM;
        }
    }

    @Override
    public void setDefaultPluginInstalled(boolean bInstalled) {
        // Applies to all four plugins, not only the selected one.
        for (ILiveCloudPluginEx plugin : mPlayerPluginTypes.values()) {
            plugin.setDefaultPluginInstalled(bInstalled);
        }
    }

    @Override
    public boolean isDefaultPluginInstalled() {
        ILiveCloudPluginEx plugin = getPlayerPlugin();
        if (plugin != null) {
            return plugin.isDefaultPluginInstalled();
        }
        // The system kernel counts as always installed.
        return true;
    }

    @Override
    public boolean isPluginInstalled() {
        // Returns false only when a plugin is selected, it is not installed, and none of the four
        // plugins is installed, matching loadPlugin's fallback.
        ILiveCloudPluginEx plugin = getPlayerPlugin();
        if (plugin != null && !plugin.isPluginInstalled()) {
            for (ILiveCloudPluginEx plugin_tmp : mPlayerPluginTypes.values()) {
                if (plugin_tmp.isPluginInstalled()) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public boolean isPluginInstalled(String type) {
        ILiveCloudPluginEx plugin = mPlayerPluginTypes.get(type);
        if (plugin != null) {
            return plugin.isPluginInstalled();
        } else {
            // Unknown types and TYPE_SYSTEM report true.
            return true;
        }
    }

    @Override
    public boolean isPluginValid() {
        // Same fallback rule as isPluginInstalled, applied to validity.
        ILiveCloudPluginEx plugin = getPlayerPlugin();
        if (plugin != null && !plugin.isPluginValid()) {
            for (ILiveCloudPluginEx plugin_tmp : mPlayerPluginTypes.values()) {
                if (plugin_tmp.isPluginValid()) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    // 原有插件内核加载失败，自动加载任意可以使用的播放器内核
    @Override
    public int loadPlugin() {
        // The system type needs nothing loaded and reports success as 0.
        ILiveCloudPluginEx plugin = getPlayerPlugin();
        if (plugin == null) {
            return 0;
        }
        int ret = plugin.loadPlugin();
        if (ret == 0) {
            // Recording the tag makes later getPlayerPlugin calls target this plugin.
            mLoadedPlayerPluginType = plugin.getTag();
            return ret;
        } else {
            // This is the requested type, which can differ from the plugin that just failed when
            // an earlier fallback had been loaded.
            plugin = mPlayerPluginTypes.get(mPlayerPluginType);
            if (plugin != null) {
                PlayerLogger.i("LiveCloudPlayer", "auto checkInstallPlugin plugin=" + plugin.getTag());
                plugin.checkInstallPlugin(Stats.getContext(), getPluginDownloadListener(), null);
            }
        }

        // Tries installed plugins in HashMap order, which is unspecified, so which fallback wins
        // is not predictable; the first successful load is kept.
        for (ILiveCloudPluginEx plugin_tmp : mPlayerPluginTypes.values()) {
            if (plugin_tmp.isPluginInstalled()) {
                if (plugin_tmp.loadPlugin() == 0) {
                    mLoadedPlayerPluginType = plugin_tmp.getTag();
                    ret = 0;
                    break;
                }
            }
        }

        // If no fallback loads, this is still the failure code from the first attempt.
        return ret;
    }

    @Override
    public boolean isPluginLoaded() {
        ILiveCloudPluginEx plugin = getPlayerPlugin();
        // True if any of the four is loaded, even when the selected one is not.
        if (plugin != null && !plugin.isPluginLoaded()) {
            for (ILiveCloudPluginEx plugin_tmp : mPlayerPluginTypes.values()) {
                if (plugin_tmp.isPluginLoaded()) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public String getPluginVersion() {
        ILiveCloudPluginEx plugin = getPlayerPlugin();
        if (plugin == null) {
            // With the system kernel, the Android release string stands in as the version.
            return Build.VERSION.RELEASE;
        } else {
            return plugin.getPluginVersion();
        }
    }

    @Override
    public void checkUninstallPlugin() {
        ILiveCloudPluginEx plugin = getPlayerPlugin();
        if (plugin != null) {
            // Does nothing when the system type is selected.
            getPlayerPlugin().checkUninstallPlugin();
        }
    }

    /**
     * Type-specific variants act on the named plugin, whatever type is selected.
     */
    public void checkUninstallPlugin(String type) {
        ILiveCloudPluginEx plugin = mPlayerPluginTypes.get(type);
        if (plugin != null) {
            plugin.checkUninstallPlugin();
        }
    }

    /**
     * Both overloads are aliases for checkInstallPlugin.
     */
    public int checkInstallOrUpdatePlugin(Context context, ILiveCloudPlugin.PluginCallback callback) {
        return checkInstallPlugin(context, callback);
    }

    public int checkInstallOrUpdatePlugin(Context context, ILiveCloudPlugin.PluginDownloadListener listener,
                                          ILiveCloudPlugin.PluginCallback callback) {
        return checkInstallPlugin(context, listener, callback);
    }

    public int checkInstallPlugin(Context context, ILiveCloudPlugin.PluginCallback callback) {
        return checkInstallPlugin(context, null, callback);
    }

    @Override
    public int checkInstallPlugin(Context context, ILiveCloudPlugin.PluginDownloadListener listener,
                                  ILiveCloudPlugin.PluginCallback callback) {
        ILiveCloudPluginEx plugin = getPlayerPlugin();
        if (plugin != null) {
            return getPlayerPlugin().checkInstallPlugin(context, listener, callback);
        } else {
            // With no plugin to install, the callback still fires, with false and 0, and the call
            // returns 0.
            if (callback != null) {
                callback.onComplete(context, false, 0);
            }
            return 0;
        }
    }

    @Override
    public int checkUpdatePlugin(Context context, ILiveCloudPlugin.PluginDownloadListener listener) {
        // Returns 0 without checking anything when the system type is selected.
        ILiveCloudPluginEx plugin = getPlayerPlugin();
        if (plugin != null) {
            return plugin.checkUpdatePlugin(context, listener);
        } else {
            return 0;
        }
    }

    @Override
    public void cancelInstallOrUpdatePlugin() {
        ILiveCloudPluginEx plugin = getPlayerPlugin();
        if (plugin != null) {
            getPlayerPlugin().cancelInstallOrUpdatePlugin();
        }
    }

    @Override
    public void backgroundInstallOrUpdatePlugin() {
        ILiveCloudPluginEx plugin = getPlayerPlugin();
        if (plugin != null) {
            getPlayerPlugin().backgroundInstallOrUpdatePlugin();
        }
    }

    @Override
    public int removePlugin() {
        ILiveCloudPluginEx plugin = getPlayerPlugin();
        if (plugin != null) {
            return getPlayerPlugin().removePlugin();
        } else {
            // Returns 10 with nothing removed when the system type is selected.
            return 10;
        }
    }

    /**
     * 删除对应的播放器内核
     *
     * @param type 播放器内核类型（{@link #TYPE_NORMAL},{@link #TYPE_RECORD},
     *             {@link #TYPE_DECODER},{@link #TYPE_DECODER_RECORD})
     * @return 删除结果
     */
    public int removePlugin(String type) {
        ILiveCloudPluginEx plugin = mPlayerPluginTypes.get(type);
        if (plugin != null) {
            return plugin.removePlugin();
        } else {
            // Unknown types and TYPE_SYSTEM also yield 10.
            return 10;
        }
    }

    private String getCloudControlType() {
        String plugin_type = null;
        // Parses the current config JSON on each call, so the constructor and the callback can see
        // different values.
        PlayerSettings playerSettings = PlayerSettings.fromJsonStr(CloudControlManager.getInstance().getConfigJson());
        if (playerSettings != null) {
            int type = playerSettings.getPlugin_type();
            // Codes outside 0 to 5, like 0 itself or missing settings, yield null, meaning cloud
            // control does not pick a type.
            switch (type) {
                case 0:  //不指定插件类型
                    plugin_type = null;
                    break;
                case 1:
                    plugin_type = TYPE_SYSTEM;  //系统内核
                    break;
                case 2:
                    plugin_type = TYPE_NORMAL; //普通内核
                    break;
                case 3:  // 微视
                    plugin_type = TYPE_RECORD;
                    break;
                case 4:  // 解码
                    plugin_type = TYPE_DECODER;
                    break;
                case 5:  //微视解码内核
                    plugin_type = TYPE_DECODER_RECORD;
                    break;
            }
        }
        return plugin_type;
    }
}
