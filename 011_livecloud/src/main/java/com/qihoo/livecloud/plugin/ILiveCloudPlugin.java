/*
 * Per-plugin handle that binds a plugin name to the version the app expects, and forwards every
 * query, load, install, cancel and remove call to the shared LiveCloudPlugin instance, keyed by
 * that name. Construction rejects empty arguments and then asks the registry to drop an installed
 * copy whose version differs. The install path wraps the caller's PluginCallback in a
 * LiveCloudPluginCallback that logs each event, drops the plugin-name argument and passes the rest
 * on. Subclasses can override the queries to add extra conditions.
 */
package com.qihoo.livecloud.plugin;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.livecloud.plugin.base.utils.ThreadUtils;
import com.qihoo.livecloud.tools.Logger;

import java.io.File;

/**
 * 直播插件
 */
public abstract class ILiveCloudPlugin implements LiveCloudPluginConstant {

    /**
     * 插件安装下载进度回调
     */
    public interface PluginCallback {
        /**
         * 开始下载
         *
         * @param context
         */
        void onStart(Context context);

        /**
         * 下载进度
         *
         * @param progress
         * @param context
         */
        void onProgress(Context context, int progress);

        /**
         * 下载完成
         *
         * @param background 是否后台运行
         * @param context
         * @param err        下载结果
         */
        void onComplete(Context context, boolean background, int err);

        /**
         * 取消下载
         *
         * @param context
         */
        void onCancel(Context context);
    }

    /**
     * Reporting side of a custom download: the downloader reports progress, then success or
     * failure, through it, and can poll isCancelled.
     */
    public interface PluginDownloadCallback {
        /**
         * 下载进度
         *
         * @param progress
         */
        void onProgress(int progress);

        /**
         * 下载成功
         */
        void onSuccess();

        /**
         * 下载失败
         */
        void onFailed();

        /**
         * 是否取消下载
         *
         * @return
         */
        boolean isCancelled();
    }

    /**
     * Optional hook. The two-argument checkInstallOrUpdatePlugin passes null for it, and the value
     * reaches the background task unchanged through LiveCloudPlugin.
     */
    public interface PluginDownloadListener {
        /**
         * 插件下载回调
         *
         * @param path       下载文件在本地的目录
         * @param url        下载地址
         * @param downloader 下载回调
         */
        void onDownload(File path, String url, PluginDownloadCallback downloader);
    }

    /**
     * Key for every delegated call and the tag returned by getTag; it is set once, in the
     * constructor.
     */
    private String mPlugin;
    /**
     * Used only for the installed-version comparison and when starting an install.
     */
    private String mVersion;

    /**
     * 参数为空时抛出异常，并卸载版本不一致的旧插件
     *
     * @param plugin  插件名
     * @param version 插件版本
     */
    protected ILiveCloudPlugin(String plugin, String version) {
        // Null and "" are both rejected, so every delegated call gets a non-empty key.
        if (TextUtils.isEmpty(plugin) || TextUtils.isEmpty(version))
            throw new IllegalArgumentException("param can't null");

        mPlugin = plugin;
        mVersion = version;
        // Runs before the caller can use the handle, so a copy installed under another version is
        // removed before any load or validity check.
        checkUninstallPlugin();
    }

    public String getTag() {
        return mPlugin;
    }

    /**
     * 设置默认插件是否安装
     *
     * @param install
     */
    public void setDefaultPluginInstalled(boolean install) {
        LiveCloudPlugin.getInstance().setDefaultPluginInstalled(mPlugin, install);
    }

    /**
     * 默认插件是否已安装
     *
     * @return true:已安装    false:不安装
     */
    public boolean isDefaultPluginInstalled() {
        return LiveCloudPlugin.getInstance().isDefaultPluginInstalled(mPlugin);
    }

    /**
     * 下载的插件是否已经安装
     *
     * @return true:已安装    false:不安装
     */
    public boolean isPluginInstalled() {
        return LiveCloudPlugin.getInstance().isPluginInstalled(mPlugin);
    }

    /**
     * 插件是否有效  默认插件被安装或下载的插件在安装和加载成功上值true，否则为false
     *
     * @return
     */
    public boolean isPluginValid() {
        // A default copy counts at once; a downloaded copy counts only once it is both installed
        // and loaded, so it reads false until loadPlugin succeeds.
        return LiveCloudPlugin.getInstance().isPluginValid(mPlugin);
    }

    /**
     * 加载插件
     *
     * @return 错误码，参考{@link LiveCloudPluginConstant} #ERROR_**
     */
    public int loadPlugin() {
        return LiveCloudPlugin.getInstance().loadPlugin(mPlugin);
    }

    /**
     * 是否已加载
     *
     * @return true:已加载    false:未加载
     */
    public boolean isPluginLoaded() {
        return LiveCloudPlugin.getInstance().isPluginLoaded(mPlugin);
    }

    /**
     * 获取插件版本号
     *
     * @return
     */
    public String getPluginVersion() {
        return LiveCloudPlugin.getInstance().getPluginVersion(mPlugin);
    }


    /**
     * APP内此插件版本与以前版本不一致，将以前版本卸载
     */
    public void checkUninstallPlugin() {
        LiveCloudPlugin.getInstance().checkUninstallPlugin(mPlugin, mVersion);
    }

    /**
     * 下载安装插件
     *
     * @param context
     * @param callback
     * @return
     */
    public int checkInstallOrUpdatePlugin(Context context, PluginCallback callback) {
        return checkInstallOrUpdatePlugin(context, null, callback);
    }

    /**
     * 下载安装插件
     *
     * @param context  上下文
     * @param listener 插件下载回调，可为null
     * @param callback 插件安装下载进度回调
     * @return
     */
    public int checkInstallOrUpdatePlugin(Context context, PluginDownloadListener listener, final PluginCallback callback) {
        // Returns ERROR_SUCCESS when a new task starts, or ERROR_INSTALL_RUNNING when one is
        // already running for this plugin, in which case this callback joins that task. Events are
        // still logged when callback is null.
        return LiveCloudPlugin.getInstance().checkInstallOrUpdatePlugin(context, mPlugin, mVersion, listener, new LiveCloudPluginCallback() {
            @Override
            public void onStart(Context context, String plugin) {
                Logger.d(TAG, "(%s) (%s) checkInstallOrUpdatePlugin onStart", ThreadUtils.getCurThreadName(), getTag());
                if (callback != null) {
                    callback.onStart(context);
                }
            }

            @Override
            public void onProgress(Context context, String plugin, int progress) {
                Logger.d(TAG, "(%s) (%s) checkInstallOrUpdatePlugin onProgress, progress=%d", ThreadUtils.getCurThreadName(), getTag(), progress);
                if (callback != null) {
                    callback.onProgress(context, progress);
                }
            }

            @Override
            public void onComplete(Context context, String plugin, boolean background, int error) {
                Logger.d(TAG, "(%s) (%s) checkInstallOrUpdatePlugin onComplete, result=%d", ThreadUtils.getCurThreadName(), getTag(), error);
                if (callback != null) {
                    callback.onComplete(context, background, error);
                }
            }

            @Override
            public void onCancel(Context context, String plugin) {
                Logger.d(TAG, "(%s) (%s) checkInstallOrUpdatePlugin onCancel", ThreadUtils.getCurThreadName(), getTag());
                if (callback != null) {
                    callback.onCancel(context);
                }
            }
        });
    }

    /**
     * 取消安装或更新插件
     */
    public void cancelInstallOrUpdatePlugin() {
        // Has no effect unless a task for this plugin is running; the callback then gets onCancel
        // instead of onComplete.
        LiveCloudPlugin.getInstance().cancelInstallOrUpdatePlugin(mPlugin);
    }

    /**
     * 后台下载
     * 注：只针对正在下载使用
     */
    public void backgroundInstallOrUpdatePlugin() {
        // Sets the value later delivered as the background argument of onComplete; it is ignored
        // when no task is running.
        LiveCloudPlugin.getInstance().backgroundInstallOrUpdatePlugin(mPlugin);
    }

    /**
     * 移除插件
     *
     * @return
     */
    public int removePlugin() {
        return LiveCloudPlugin.getInstance().removePlugin(mPlugin);
    }
}
