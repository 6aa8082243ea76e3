/*
 * Presents four downloadable player variants, plus a "player_system" mode that has no plugin, as
 * one player plugin. The active variant is chosen by cloud-control config when that gives a type,
 * and otherwise by setPlayerPluginType. Once a variant loads, its tag is remembered and preferred
 * over the requested one. Most plugin operations are forwarded to the variant that getPlayerPlugin
 * resolves, and status checks fall back to "any variant" when the resolved one fails. The
 * constructor also registers a one-shot config callback that starts downloading a newly configured
 * variant.
 */
package com.qihoo.videocloud;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.plugin.ILiveCloudPlugin;
import com.qihoo.livecloud.plugin.ILiveCloudPluginEx;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.LocalSoLoadManager;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.utils.PlayerLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * 播放器相关的插件
 * 原有播放相关的插件支持动态下载，例如系统播放、普通播放、录像播放等
 */
public class QHVCPlayerPlugin extends ILiveCloudPluginEx {

    /**
     * Lazily created singleton, built under the class lock in getInstance.
     */
    private static QHVCPlayerPlugin sInstance = null;

    public static final String TYPE_SYSTEM = "player_system";   // 系统播放
    public static final String TYPE_NORMAL = "player";
    public static final String TYPE_RECORD = "player_record";   // 录像播放
    public static final String TYPE_DECODER = "player_decoder";
    public static final String TYPE_DECODER_RECORD = "player_decoder_record";

    /**
     * Requested variant. It is only ever set to TYPE_SYSTEM or a key of mPlayerPluginTypes.
     */
    private String mPlayerPluginType = "player";
    /**
     * Tag of the variant whose loadPlugin returned 0. Except in system mode, it takes precedence
     * over mPlayerPluginType when resolving the active plugin.
     */
    private String mLoadedPlayerPluginType = null;
    /**
     * Cloud-configured type, read once at construction. When non-empty, setPlayerPluginType
     * ignores the app's requests.
     */
    private String mCloudPlayerPluginType = null;
    /**
     * Maps tags to variants. TYPE_SYSTEM has no entry, so lookups for it return null.
     */
    private Map<String, ILiveCloudPluginEx> mPlayerPluginTypes;

    protected QHVCPlayerPlugin() {
        // Registers the facade under the same tag and arguments as the normal "player" variant
        // entry below.
        super("player", QHVCPlayer.getVersion(), "2.0.9.0", 4459601);

        String version = QHVCPlayer.getVersion();
        String droi_version = "2.0.9.0";
        mPlayerPluginTypes = new HashMap<String, ILiveCloudPluginEx>();
        mPlayerPluginTypes.put("player", new ILiveCloudPluginEx("player", version, droi_version, 4459601));
        mPlayerPluginTypes.put("player_record", new ILiveCloudPluginEx("player_record", version, droi_version, 5172835));
        mPlayerPluginTypes.put("player_decoder", new ILiveCloudPluginEx("player_decoder", version, droi_version, 7832969));
        mPlayerPluginTypes.put("player_decoder_record", new ILiveCloudPluginEx("player_decoder_record", version, droi_version, 8496721));

        // Example: a config plugin_type of 3 maps to "player_record", which becomes the requested
        // type before any app call can change it.
        mCloudPlayerPluginType = getCloudControlType();
        PlayerLogger.i("LiveCloudPlayer", "setCloudPlayerPluginType=" + mCloudPlayerPluginType);
        if (!TextUtils.isEmpty(mCloudPlayerPluginType)) {
            setPlayerPluginTypeInternal(mCloudPlayerPluginType);
        }

        // After the next config update, this re-reads the cloud type. If that type is not system,
        // differs from the requested type and names an uninstalled variant, a download is started.
        // The requested type itself is not changed here.
        CloudControlManager.getInstance().addCallback(new CloudControlManager.updateConfigCallback() {
            @Override
            public void updateConfigFinish() {
                // Removing the callback inside itself makes it run only once.
                CloudControlManager.getInstance().removeCallback(this);
                String pluginType = getCloudControlType();
                if (!TextUtils.isEmpty(pluginType)
                    && pluginType.compareTo(TYPE_SYSTEM) != 0
                    && pluginType.compareTo(mPlayerPluginType) != 0) {
                    ILiveCloudPlugin plugin = mPlayerPluginTypes.get(pluginType);
                    if (plugin != null && !plugin.isPluginInstalled()) {
                        PlayerLogger.i("LiveCloudPlayer", "cloud control checkInstallPlugin plugin=" + plugin.getTag());
                        plugin.checkInstallPlugin(Stats.getContext(), getPluginDownloadListener(), null);
                    }
                }
            }
        });
    }

    public static synchronized QHVCPlayerPlugin getInstance() {
        if (sInstance == null)
            sInstance = new QHVCPlayerPlugin();
        return sInstance;
    }

    /**
     * System mode always reports TYPE_SYSTEM. Otherwise the loaded tag wins, so a request for
     * "player_record" that fell back to loading "player" returns "player".
     */
    public String getPlayerPluginType() {
        if (mPlayerPluginType.compareTo(TYPE_SYSTEM) == 0)
            return mPlayerPluginType;
        return (!TextUtils.isEmpty(mLoadedPlayerPluginType)) ? mLoadedPlayerPluginType : mPlayerPluginType;
    }

    /**
     * Empty input is ignored, and so is any call made when cloud config already fixed a type.
     */
    public void setPlayerPluginType(String playerPluginType) {
        if (TextUtils.isEmpty(playerPluginType))
            return;
        if (!TextUtils.isEmpty(mCloudPlayerPluginType))
            return;
        setPlayerPluginTypeInternal(playerPluginType);
    }

    /**
     * Unknown strings are ignored silently, so "foo" leaves the previous type in place.
     */
    private void setPlayerPluginTypeInternal(String pluginType) {
        if (TextUtils.isEmpty(pluginType))
            return;
        PlayerLogger.i("LiveCloudPlayer", "setPlayerPluginType=" + pluginType);
        if (pluginType.compareTo(TYPE_SYSTEM) == 0 || mPlayerPluginTypes.containsKey(pluginType))
            mPlayerPluginType = pluginType;
    }

    /**
     * Resolves in this order: null for system mode, then the loaded variant, then the requested
     * variant, then null.
     */
    private ILiveCloudPluginEx getPlayerPlugin() {
        if (mPlayerPluginType.compareTo(TYPE_SYSTEM) == 0)
            return null;
        if (!TextUtils.isEmpty(mLoadedPlayerPluginType) && mPlayerPluginTypes.containsKey(mLoadedPlayerPluginType)) {
            return mPlayerPluginTypes.get(mLoadedPlayerPluginType);
        } else if (mPlayerPluginTypes.containsKey(mPlayerPluginType)) {
            return mPlayerPluginTypes.get(mPlayerPluginType);
        }
        return null;
    }

    @Override
    public String getTag() {
        ILiveCloudPlugin plugin = getPlayerPlugin();
        if (plugin != null)
            return plugin.getTag();
        return TYPE_SYSTEM;
    }

    @Override
    public void setDefaultPluginInstalled(boolean defaultPluginInstalled) {
        // When no default is installed, pending loads of these native libraries are cancelled; the
        // flag is then passed on to every variant.
        if (!defaultPluginInstalled)
            LocalSoLoadManager.getInstance().cancelLoadSo(new String[] { "transcore", "viewer", "dvrender", "jplayer" });
        for (ILiveCloudPlugin plugin : mPlayerPluginTypes.values())
            plugin.setDefaultPluginInstalled(defaultPluginInstalled);
    }

    @Override
    public boolean isDefaultPluginInstalled() {
        // System mode needs no plugin, so it counts as installed.
        ILiveCloudPlugin plugin = getPlayerPlugin();
        if (plugin != null)
            return plugin.isDefaultPluginInstalled();
        return true;
    }

    @Override
    public boolean isPluginInstalled() {
        ILiveCloudPlugin plugin = getPlayerPlugin();
        if (plugin != null && !plugin.isPluginInstalled()) {
            for (ILiveCloudPlugin pluginEx : mPlayerPluginTypes.values())
                if (pluginEx.isPluginInstalled())
                    return true;
            return false;
        }
        return true;
    }

    /**
     * Unknown types, including TYPE_SYSTEM, report true.
     */
    public boolean isPluginInstalled(String playerPluginType) {
        ILiveCloudPlugin plugin = mPlayerPluginTypes.get(playerPluginType);
        if (plugin != null)
            return plugin.isPluginInstalled();
        return true;
    }

    @Override
    public boolean isPluginValid() {
        // Uses the same fallback rule as isPluginInstalled: a valid alternative variant is enough.
        ILiveCloudPlugin plugin = getPlayerPlugin();
        if (plugin != null && !plugin.isPluginValid()) {
            for (ILiveCloudPluginEx pluginEx : mPlayerPluginTypes.values())
                if (pluginEx.isPluginValid())
                    return true;
            return false;
        }
        return true;
    }

    @Override
    public int loadPlugin() {
        ILiveCloudPlugin plugin = getPlayerPlugin();
        if (plugin == null)
            return 0;
        int ret = plugin.loadPlugin();
        if (ret == 0) {
            mLoadedPlayerPluginType = plugin.getTag();
        } else {
            // Re-fetches the requested type, not the loaded one, so the background install targets
            // what was asked for.
            plugin = mPlayerPluginTypes.get(mPlayerPluginType);
            if (plugin != null) {
                PlayerLogger.i("LiveCloudPlayer", "auto checkInstallPlugin plugin=" + plugin.getTag());
                plugin.checkInstallPlugin(Stats.getContext(), getPluginDownloadListener(), null);
            }
            // Tries each installed variant in HashMap order, which is unspecified. The first one
            // to load with result 0 becomes the loaded type, and the call then returns 0.
            for (ILiveCloudPlugin pluginEx : mPlayerPluginTypes.values()) {
                if (pluginEx.isPluginInstalled()) {
                    if (pluginEx.loadPlugin() == 0) {
                        mLoadedPlayerPluginType = pluginEx.getTag();
                        ret = 0;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public boolean isPluginLoaded() {
        // True if the resolved variant or any other variant is loaded, and also true in system
        // mode.
        ILiveCloudPlugin plugin = getPlayerPlugin();
        if (plugin != null && !plugin.isPluginLoaded()) {
            for (ILiveCloudPlugin pluginEx : mPlayerPluginTypes.values())
                if (pluginEx.isPluginLoaded())
                    return true;
            return false;
        }
        return true;
    }

    @Override
    public String getPluginVersion() {
        // In system mode the Android release string serves as the version.
        ILiveCloudPlugin plugin = getPlayerPlugin();
        if (plugin == null)
            return Build.VERSION.RELEASE;
        return plugin.getPluginVersion();
    }

    @Override
    public void checkUninstallPlugin() {
        // Does nothing in system mode.
        ILiveCloudPlugin plugin = getPlayerPlugin();
        if (plugin != null)
            getPlayerPlugin().checkUninstallPlugin();
    }

    public void checkUninstallPlugin(String playerPluginType) {
        ILiveCloudPlugin plugin = mPlayerPluginTypes.get(playerPluginType);
        if (plugin != null)
            plugin.checkUninstallPlugin();
    }

    /**
     * Please use int checkInstallPlugin(Context context, ILiveCloudPlugin.PluginCallback callback)
     */
    public int checkInstallOrUpdatePlugin(Context context,
                                           ILiveCloudPlugin.PluginCallback callback) {
        return checkInstallPlugin(context, callback);
    }

    /**
     * Please use int checkInstallPlugin(Context context, ILiveCloudPlugin.PluginDownloadListener listener, ILiveCloudPlugin.PluginCallback callback)
     */
    public int checkInstallOrUpdatePlugin(Context context, ILiveCloudPlugin.PluginDownloadListener listener,
                                           ILiveCloudPlugin.PluginCallback callback) {
        return checkInstallPlugin(context, listener, callback);
    }

    @Override
    public int checkInstallPlugin(Context context, ILiveCloudPlugin.PluginCallback callback) {
        // Passes a null download listener.
        return checkInstallPlugin(context, null, callback);
    }

    @Override
    public int checkInstallPlugin(Context context, ILiveCloudPlugin.PluginDownloadListener listener,
                                  ILiveCloudPlugin.PluginCallback callback) {
        // With no variant resolved, this completes synchronously: the callback gets
        // background=false and result 0, and the method returns 0.
        ILiveCloudPlugin plugin = getPlayerPlugin();
        if (plugin != null)
            return getPlayerPlugin().checkInstallPlugin(context, listener, callback);
        if (callback != null)
            callback.onComplete(context, false, 0);
        return 0;
    }

    @Override
    public int checkUpdatePlugin(Context context, ILiveCloudPlugin.PluginDownloadListener listener) {
        ILiveCloudPlugin plugin = getPlayerPlugin();
        if (plugin != null)
            return plugin.checkUpdatePlugin(context, listener);
        return 0;
    }

    @Override
    public void cancelInstallOrUpdatePlugin() {
        ILiveCloudPlugin plugin = getPlayerPlugin();
        if (plugin != null)
            getPlayerPlugin().cancelInstallOrUpdatePlugin();
    }

    @Override
    public void backgroundInstallOrUpdatePlugin() {
        ILiveCloudPlugin plugin = getPlayerPlugin();
        if (plugin != null)
            getPlayerPlugin().backgroundInstallOrUpdatePlugin();
    }

    @Override
    public int removePlugin() {
        // Returns 10 when no variant resolves.
        ILiveCloudPlugin plugin = getPlayerPlugin();
        if (plugin != null)
            return getPlayerPlugin().removePlugin();
        return 10;
    }

    /**
     * Returns 10 for a type with no map entry.
     */
    public int removePlugin(String playerPluginType) {
        ILiveCloudPlugin plugin = mPlayerPluginTypes.get(playerPluginType);
        if (plugin != null)
            return plugin.removePlugin();
        return 10;
    }

    @Override
    public long getPluginSize() {
        // System mode reports a size of 0.
        ILiveCloudPlugin plugin = getPlayerPlugin();
        if (plugin != null)
            return getPlayerPlugin().getPluginSize();
        return 0;
    }

    /**
     * Maps the config's plugin_type to a tag, so 4 becomes "player_decoder". A value of 0, any
     * unknown value, or unparsable settings yield null, which means no cloud override.
     */
    private String getCloudControlType() {
        String playerPluginType = null;
        PlayerSettings settings = PlayerSettings.fromJsonStr(CloudControlManager.getInstance().getConfigJson());
        if (settings != null) {
            switch (settings.getPlugin_type()) {
                case 1:
                    playerPluginType = TYPE_SYSTEM;
                    break;
                case 2:
                    playerPluginType = TYPE_NORMAL;
                    break;
                case 3:
                    playerPluginType = TYPE_RECORD;
                    break;
                case 4:
                    playerPluginType = TYPE_DECODER;
                    break;
                case 5:
                    playerPluginType = TYPE_DECODER_RECORD;
                    break;
                case 0:
                default:
                    break;
            }
        }
        return playerPluginType;
    }
}
