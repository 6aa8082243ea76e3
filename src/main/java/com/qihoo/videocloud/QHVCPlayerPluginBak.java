/*
 * Acts as a single player-plugin facade over four player kernel plugins, held in a map keyed by
 * type string, plus a system type that has no plugin entry. getPlayerPlugin picks the active
 * entry: a successfully loaded type wins over the configured type, and the system type yields no
 * plugin at all. Most overridden plugin operations delegate to that entry. Status queries fall
 * back to any plugin in the map when the chosen one is not ready. A plugin type taken from
 * cloud-control config is applied at construction and then blocks later calls to
 * setPlayerPluginType.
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
 * Only one instance is meant to exist, through getInstance; the constructor is protected so that
 * subclasses can still build it.
 */
public class QHVCPlayerPluginBak  extends ILiveCloudPluginEx {
    /**
     * This type has no entry in mPlayerPluginTypes, so selecting it makes getPlayerPlugin return
     * null, and every method then falls back to system-player answers.
     */
    public static final String TYPE_SYSTEM = "player_system";
    public static final String TYPE_NORMAL = "player";
    public static final String TYPE_RECORD = "player_record";
    public static final String TYPE_DECODER = "player_decoder";
    public static final String TYPE_DECODER_RECORD = "player_decoder_record";

    private static QHVCPlayerPluginBak sInstance = null;
    /**
     * This value changes only through setPlayerPluginTypeInternal, which accepts TYPE_SYSTEM or an
     * existing map key, so it never holds an unknown string.
     */
    private String mPlayerPluginType = TYPE_NORMAL;

    //当前插件中加载的播放器内核名称
    private String mLoadedPlayerPluginType = null;
    //设置云控插件类型
    private String mCloudPlayerPluginType = null;
    protected QHVCPlayerPluginBak() {
        // The facade passes the same tag, version strings and number as the TYPE_NORMAL entry
        // built below.
        super(QHVCPlayerPluginBak.TYPE_NORMAL, QHVCPlayer.getVersion(), "2.0.9.0", 4459601);

        String version = QHVCPlayer.getVersion();
        // The map must be filled before the cloud type is applied, because
        // setPlayerPluginTypeInternal checks containsKey against it.
        mPlayerPluginTypes = new HashMap<String, ILiveCloudPluginEx>();
        mPlayerPluginTypes.put(TYPE_NORMAL, new ILiveCloudPluginEx(TYPE_NORMAL, version, "2.0.9.0", 4459601));
        mPlayerPluginTypes.put(TYPE_RECORD, new ILiveCloudPluginEx(TYPE_RECORD, version, "2.0.9.0", 5172835));
        mPlayerPluginTypes.put(TYPE_DECODER, new ILiveCloudPluginEx(TYPE_DECODER, version, "2.0.9.0", 7832969));
        mPlayerPluginTypes.put(TYPE_DECODER_RECORD, new ILiveCloudPluginEx(TYPE_DECODER_RECORD, version, "2.0.9.0", 8496721));
        // The config is read once here; a non-null result stays in mCloudPlayerPluginType and
        // makes setPlayerPluginType a no-op for the life of the singleton.
        mCloudPlayerPluginType = getCloudControlType();
        PlayerLogger.i("LiveCloudPlayer", "setCloudPlayerPluginType=" + mCloudPlayerPluginType);
        if (!TextUtils.isEmpty(mCloudPlayerPluginType)){
            setPlayerPluginTypeInternal(mCloudPlayerPluginType);
        }
        //add 云控的update callback
        CloudControlManager.getInstance().addCallback(new CloudControlManager.updateConfigCallback() {
            // The callback removes itself first, so it runs for a single config update. It only
            // starts an install of the newly configured kernel and leaves mPlayerPluginType and
            // mCloudPlayerPluginType unchanged.
            @Override
            public void updateConfigFinish() {
                // 移除云控callback
                CloudControlManager.getInstance().removeCallback(this);
                String cloudPlayerPluginType = getCloudControlType();
                // It skips the system type, which has no plugin, and the type already in use,
                // whose install is handled elsewhere.
                if (!TextUtils.isEmpty(cloudPlayerPluginType) && cloudPlayerPluginType.compareTo(TYPE_SYSTEM) != 0
                        && cloudPlayerPluginType.compareTo(mPlayerPluginType) != 0) {
                    ILiveCloudPlugin plugin = mPlayerPluginTypes.get(cloudPlayerPluginType);
                    if (plugin != null && !plugin.isPluginInstalled()) {
                        PlayerLogger.i("LiveCloudPlayer", "cloud control checkInstallPlugin plugin=" + plugin.getTag());
                        plugin.checkInstallPlugin(Stats.getContext(), getPluginDownloadListener(), null);
                    }
                }
            }
        });
    }
    /**
     * 创建实例
     * @return QHVCPlayerPluginBak
     */
    public synchronized static QHVCPlayerPluginBak getInstance() {
        // Lazy creation runs under the class lock, so concurrent first calls build a single
        // instance and register a single cloud callback.
        if (sInstance == null) {
            sInstance = new QHVCPlayerPluginBak();
        }
        return sInstance;
    }
    /**
     * @return the default player type
     */
    public String getPlayerPluginType() {
        // Precedence runs system, then loaded, then configured. For example, if the type is
        // configured as "player" but "player_record" loaded after a fallback, this returns
        // "player_record".
        if (mPlayerPluginType.compareTo(TYPE_SYSTEM) == 0) {
            return mPlayerPluginType;
        }
        //已经加载的插件为优先获取
        if (!TextUtils.isEmpty(mLoadedPlayerPluginType)) {
            return mLoadedPlayerPluginType;
        }
        return mPlayerPluginType;
    }
    /**
     * @param playerPluginType player type
     * @see QHVCPlayerPluginBak#TYPE_SYSTEM
     */
    public void setPlayerPluginType(String playerPluginType) {
        // Null or empty input is ignored, and the current type is kept.
        if (TextUtils.isEmpty(playerPluginType)) {
            return;
        }
        //如果云控已经配置播放器内核，优先以云控的设置
        if (!TextUtils.isEmpty(mCloudPlayerPluginType)){
            // A cloud-configured type always overrides the caller's choice, even when the two
            // differ.
            return;
        }
        setPlayerPluginTypeInternal(playerPluginType);
    }

    private void setPlayerPluginTypeInternal(String playerPluginType) {
        if (TextUtils.isEmpty(playerPluginType)) {
            return;
        }
        PlayerLogger.i("LiveCloudPlayer", "setPlayerPluginType=" + playerPluginType);
        // An unknown name such as "abc" is logged but leaves mPlayerPluginType unchanged.
        if (playerPluginType.compareTo(TYPE_SYSTEM) == 0 || mPlayerPluginTypes.containsKey(playerPluginType)) {
            mPlayerPluginType = playerPluginType;
        }
    }
    /**
     * @return the plugin instances.
     */
    private ILiveCloudPluginEx getPlayerPlugin() {
        // A null return is the signal used throughout this class for "use the system player".
        if (mPlayerPluginType.compareTo(TYPE_SYSTEM) == 0) {
            return null;
        }
        //已经加载的插件为优先获取
        if (!TextUtils.isEmpty(mLoadedPlayerPluginType) && mPlayerPluginTypes.containsKey(mLoadedPlayerPluginType)) {
            return mPlayerPluginTypes.get(mLoadedPlayerPluginType);
        }
        if (mPlayerPluginTypes.containsKey(mPlayerPluginType)) {
            return mPlayerPluginTypes.get(mPlayerPluginType);
        }
        return null;
    }
    @Override
    public String getTag() {
        ILiveCloudPlugin plugin = getPlayerPlugin();
        if (plugin != null) {
            return plugin.getTag();
        } else {
            // With no plugin selected, the tag reports the system type string.
            return TYPE_SYSTEM;
        }
    }

    @Override
    public void setDefaultPluginInstalled(boolean installed) {
        if (!installed) {
            // Disabling the default plugin also cancels pending native library loads for the
            // listed names before each kernel is updated.
            LocalSoLoadManager.getInstance().cancelLoadSo(new String[]{"transcore", "ffmpeg","viewer","dvrender", "jplayer"});
        }
        // The flag applies to all four kernels, not only the active one.
        for (ILiveCloudPlugin plugin : mPlayerPluginTypes.values()) {
            plugin.setDefaultPluginInstalled(installed);
        }
    }

    @Override
    public boolean isDefaultPluginInstalled() {
        ILiveCloudPlugin plugin = getPlayerPlugin();
        if (plugin != null) {
            return plugin.isDefaultPluginInstalled();
        } else {
            //系统播放器 true
            return true;
        }
    }

    @Override
    public boolean isPluginInstalled() {
        ILiveCloudPlugin plugin =  getPlayerPlugin();
        // A system selection counts as installed; otherwise any installed kernel is enough,
        // because loadPlugin can fall back to it.
        if (plugin == null || plugin.isPluginInstalled()) {
            return true;
        }

        // 假如优先级最高的播放器内核没有安装，则从其他安装了播放器的内核中选用
        // 如果用户要求具体是使用哪个内核，则必须安装对应内核类型才能播放
        for (ILiveCloudPlugin pluginTemp : mPlayerPluginTypes.values()) {
            if (pluginTemp.isPluginInstalled()) {
                return true;
            }
        }
        return false;
    }

    public boolean isPluginInstalled(String pluginType) {
        // Any type without a map entry, including TYPE_SYSTEM or a misspelled name, is reported as
        // installed.
        ILiveCloudPlugin plugin =  mPlayerPluginTypes.get(pluginType);
        if (plugin != null) {
            return plugin.isPluginInstalled();
        } else {
            //系统播放器 true
            return true;
        }
    }

    @Override
    public boolean isPluginValid() {
        ILiveCloudPlugin plugin =  getPlayerPlugin();
        if (plugin == null || plugin.isPluginValid()) {
            return true;
        }
        // 假如优先级最高的播放器内核无效，则从其他有效的播放器内核中选用
        // 如果用户要求具体是使用哪个内核，则必须指定类型的内核有效才能播放
        for (ILiveCloudPlugin pluginTemp : mPlayerPluginTypes.values()) {
            if (pluginTemp.isPluginValid()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int loadPlugin() {
        ILiveCloudPlugin plugin =  getPlayerPlugin();
        if (plugin == null) {
            return ERROR_SUCCESS;
        }

        //优先加载当前指定或默认的播放内核，如果当前内核加载失败，或者内核无效，尝试其他可用的内核
        int ret = plugin.loadPlugin();
        if (ret == ERROR_SUCCESS) {
            // On success the loaded tag is recorded, and getPlayerPlugin prefers that type from
            // then on.
            mLoadedPlayerPluginType = plugin.getTag();
            return ret;
        }

        // 如果内核失败，尝试安装指定或默认的内核
        plugin =  mPlayerPluginTypes.get(mPlayerPluginType);
        if (plugin != null) {
            PlayerLogger.i("LiveCloudPlayer", "auto checkInstallPlugin plugin="+plugin.getTag());
            plugin.checkInstallPlugin(Stats.getContext(), getPluginDownloadListener(),null);
        }

        // 遍历加载已安装播放器内核，全部失败时保留首次加载的错误码
        for (ILiveCloudPlugin pluginTemp : mPlayerPluginTypes.values()) {
            // HashMap iteration order is unspecified, so which installed kernel wins the fallback
            // is not fixed. A kernel that already failed above may be tried again.
            if (pluginTemp.isPluginInstalled() && pluginTemp.loadPlugin() == ERROR_SUCCESS) {
                mLoadedPlayerPluginType = pluginTemp.getTag();
                ret = ERROR_SUCCESS;
                break;
            }
        }
        // If every fallback fails, the caller gets the error code from the first attempt, not from
        // the last one.
        return ret;
    }

    @Override
    public boolean isPluginLoaded() {
        ILiveCloudPlugin plugin =  getPlayerPlugin();
        if (plugin == null || plugin.isPluginLoaded()) {
            return true;
        }
        // 假如优先级最高的播放器内核没有加载，则从其他已加载播放器的内核中选用
        // 如果用户要求具体是使用哪个内核，则必须加载对应的内核才能播放
        for (ILiveCloudPlugin pluginTemp : mPlayerPluginTypes.values()) {
            if (pluginTemp.isPluginLoaded()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getPluginVersion() {
        ILiveCloudPlugin plugin =  getPlayerPlugin();
        if (plugin == null) {
            // For the system player, the Android release string is reported as the version.
            return Build.VERSION.RELEASE;
        } else {
            return plugin.getPluginVersion();
        }
    }

    @Override
    public void checkUninstallPlugin() {
        ILiveCloudPlugin plugin =  getPlayerPlugin();
        if (plugin != null) {
            getPlayerPlugin().checkUninstallPlugin();
        }
    }

    /**
     * A type with no map entry makes this a silent no-op.
     */
    public void checkUninstallPlugin(String pluginType) {
        ILiveCloudPlugin plugin =  mPlayerPluginTypes.get(pluginType);
        if (plugin != null) {
            plugin.checkUninstallPlugin();
        }
    }

    public int checkInstallOrUpdatePlugin(Context context, ILiveCloudPlugin.PluginCallback callback) {
        // Install and update share one path here; both names delegate to checkInstallPlugin.
        return checkInstallPlugin(context, callback);
    }

    public int checkInstallOrUpdatePlugin(Context context, ILiveCloudPlugin.PluginDownloadListener listener,
                                          ILiveCloudPlugin.PluginCallback callback) {
        return checkInstallPlugin(context, listener, callback);
    }

    @Override
    public int checkInstallPlugin(Context context, ILiveCloudPlugin.PluginCallback callback) {
        return checkInstallPlugin(context, null, callback);
    }

    @Override
    public int checkInstallPlugin(Context context, ILiveCloudPlugin.PluginDownloadListener listener,
                                  ILiveCloudPlugin.PluginCallback callback) {
        ILiveCloudPlugin plugin =  getPlayerPlugin();
        if (plugin != null) {
            return getPlayerPlugin().checkInstallPlugin(context, listener, callback);
        } else {
            if (callback != null) {
                // For the system player, nothing needs installing, so the callback completes right
                // away with false and ERROR_SUCCESS.
                callback.onComplete(context, false, ERROR_SUCCESS);
            }
            return ERROR_SUCCESS;
        }
    }

    @Override
    public int checkUpdatePlugin(Context context, ILiveCloudPlugin.PluginDownloadListener listener) {
        ILiveCloudPlugin plugin =  getPlayerPlugin();
        if (plugin != null) {
            return plugin.checkUpdatePlugin(context, listener);
        } else {
            // There is nothing to update for the system player, so success is returned.
            return ERROR_SUCCESS;
        }
    }
    @Override
    public void cancelInstallOrUpdatePlugin() {
        ILiveCloudPlugin plugin =  getPlayerPlugin();
        if (plugin != null) {
            getPlayerPlugin().cancelInstallOrUpdatePlugin();
        }
    }
    @Override
    public void backgroundInstallOrUpdatePlugin() {
        ILiveCloudPlugin plugin =  getPlayerPlugin();
        if (plugin != null) {
            getPlayerPlugin().backgroundInstallOrUpdatePlugin();
        }
    }
    @Override
    public int removePlugin() {
        ILiveCloudPlugin plugin =  getPlayerPlugin();
        if (plugin != null) {
            return getPlayerPlugin().removePlugin();
        } else {
            // With no plugin selected there is nothing to delete, so this reports the
            // delete-failed code.
            return ERROR_PLUGIN_DELETE_FAILED;
        }
    }

    public int removePlugin(String pluginType) {
        ILiveCloudPlugin plugin =  mPlayerPluginTypes.get(pluginType);
        if (plugin != null) {
            return plugin.removePlugin();
        } else {
            return ERROR_PLUGIN_DELETE_FAILED;
        }
    }

    @Override
    public long getPluginSize() {
        ILiveCloudPlugin plugin =  getPlayerPlugin();
        if (plugin != null) {
            return getPlayerPlugin().getPluginSize();
        } else {
            // The system player reports a size of zero.
            return  0;
        }
    }

    private String getCloudControlType() {
        // The cloud-control JSON maps plugin_type codes 1 to 5 onto the type constants. A code of
        // 0, an unlisted code or unparsable settings all leave the result null, which means no
        // cloud override.
        PlayerSettings settings = PlayerSettings.fromJsonStr(CloudControlManager.getInstance().getConfigJson());
        String pluginType = null;
        if (settings != null) {
            switch (settings.getPlugin_type()) {
                case 0:
                    pluginType = null;
                    break;
                case 1:
                    pluginType = TYPE_SYSTEM;
                    break;
                case 2:
                    pluginType = TYPE_NORMAL;
                    break;
                case 3:
                    pluginType = TYPE_RECORD;
                    break;
                case 4:
                    pluginType = TYPE_DECODER;
                    break;
                case 5:
                    pluginType = TYPE_DECODER_RECORD;
                    break;
                default:
                    break;
            }
        }
        return pluginType;
    }

    /**
     * This field is assigned only in the constructor. It holds exactly the four non-system
     * kernels, and its contents are never changed afterwards.
     */
    private Map<String, ILiveCloudPluginEx> mPlayerPluginTypes;
}
