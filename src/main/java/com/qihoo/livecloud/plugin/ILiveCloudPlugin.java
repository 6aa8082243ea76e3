/*
 * Represents one named plugin and its versions, and passes every operation to the LiveCloudPlugin
 * singleton, using the plugin tag as the key. The constructor checks its arguments and then asks
 * the singleton to uninstall copies older than the minimum version. The install methods wrap the
 * caller's PluginCallback in a LiveCloudPluginCallback that logs each event and forwards it only
 * for DT_INSTALL. A download listener stored on the instance is used only by the update check
 * inside loadPlugin. The nested interfaces let the host app perform downloads itself and report
 * their progress and outcome.
 */
package com.qihoo.livecloud.plugin;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.livecloud.plugin.base.utils.ThreadUtils;
import com.qihoo.livecloud.plugin.core.PluginConfig;
import com.qihoo.livecloud.tools.Logger;

import java.io.File;

/**
 * Abstract base whose subclasses choose the tag and versions through the protected constructors.
 */
public abstract class ILiveCloudPlugin implements LiveCloudPluginConstant {
    /**
     * Tag that keys every singleton call; the constructor guarantees it is non-empty.
     */
    private String mPlugin;

    private String mNowVersion;

    /**
     * The constructor may replace this with mNowVersion.
     */
    private String mMinVersion;
    /**
     * Stays 0 when the two-argument constructor is used; it is only read by getPluginSize.
     */
    private long mFileSize;

    private PluginDownloadListener mPluginDownloadListener;

    protected ILiveCloudPlugin(final String plugin, final String nowVersion, final String minVersion, long fileSize) {
        if (TextUtils.isEmpty(plugin) || TextUtils.isEmpty(nowVersion) || TextUtils.isEmpty(minVersion)) {
            throw new IllegalArgumentException("param can't null");
        }

        mPlugin = plugin;
        mNowVersion = nowVersion;
        mMinVersion = minVersion;
        mFileSize = fileSize;

        // A version starting with "0.0.0" raises the minimum to the current version, so the
        // uninstall check below compares against nowVersion.
        if (mNowVersion.startsWith("0.0.0")) {
            mMinVersion = mNowVersion;
        }

        // Runs on every construction with the minimum version. The public checkUninstallPlugin()
        // passes nowVersion instead.
        LiveCloudPlugin.getInstance().checkUninstallPlugin(mPlugin, mMinVersion);
    }

    /**
     * Plugin of one version, which is also its minimum; its size is not known.
     */
    protected ILiveCloudPlugin(final String plugin, final String version) {
        this(plugin, version, version, 0);
    }

    public String getTag() {
        return mPlugin;
    }

    /**
     * The singleton stores this flag per tag, so every instance with the same tag shares it.
     */
    public void setDefaultPluginInstalled(boolean installed) {
        LiveCloudPlugin.getInstance().setDefaultPluginInstalled(mPlugin, installed);
    }

    public boolean isDefaultPluginInstalled() {
        return LiveCloudPlugin.getInstance().isDefaultPluginInstalled(mPlugin);
    }

    /**
     * Passes null as the second argument to the singleton.
     */
    public boolean isPluginInstalled() {
        return LiveCloudPlugin.getInstance().isPluginInstalled(mPlugin, null);
    }

    public boolean isPluginValid() {
        return LiveCloudPlugin.getInstance().isPluginValid(mPlugin);
    }

    /**
     * The int returned by checkUpdatePlugin is ignored; only the singleton's load result is
     * returned.
     */
    public int loadPlugin() {
        if (!LiveCloudPlugin.getInstance().isPluginLoaded(mPlugin)) {
            // An update check runs only when the plugin is not yet loaded, using the listener set
            // by setPluginDownloadListener, which may be null.
            checkUpdatePlugin(PluginConfig.getAppContext(), getPluginDownloadListener());
        }

        return LiveCloudPlugin.getInstance().loadPlugin(mPlugin);
    }

    public boolean isPluginLoaded() {
        return LiveCloudPlugin.getInstance().isPluginLoaded(mPlugin);
    }

    public String getPluginVersion() {
        return LiveCloudPlugin.getInstance().getPluginVersion(mPlugin);
    }

    /**
     * This check uses the current version, while the constructor's check uses mMinVersion.
     */
    public void checkUninstallPlugin() {
        LiveCloudPlugin.getInstance().checkUninstallPlugin(mPlugin, mNowVersion);
    }

    /**
     * 如果插件没有安装, 会自动安装
     */
    public int checkInstallOrUpdatePlugin(final Context context, final PluginCallback callback) {
        return checkInstallPlugin(context, null, callback);
    }

    /**
     * Same as the two-argument form, except that the supplied listener goes to the singleton.
     */
    public int checkInstallOrUpdatePlugin(final Context context, final PluginDownloadListener listener, final PluginCallback pluginCallback) {
        return checkInstallPlugin(context, listener, pluginCallback);
    }

    public int checkInstallPlugin(final Context context, final PluginCallback pluginCallback) {
        return checkInstallPlugin(context, null, pluginCallback);
    }

    /**
     * This listener is passed straight through; the stored mPluginDownloadListener is not used
     * here.
     */
    public int checkInstallPlugin(final Context context, PluginDownloadListener listener, final PluginCallback pluginCallback) {
        // The public overloads all pass type 0. The wrapper forwards to the caller's callback only
        // for type 0, so other types only log.
        return checkInstallPlugin(context, DT_INSTALL, listener, pluginCallback);
    }

    /**
     * The anonymous callback captures type and callback. It ignores the tag the singleton passes
     * in and logs getTag() instead. The int returned is the singleton's result.
     */
    private int checkInstallPlugin(final Context context, final int type, PluginDownloadListener listener, final PluginCallback callback) {
        return LiveCloudPlugin.getInstance().checkInstallPlugin(context, mPlugin, mNowVersion, type, listener, new LiveCloudPluginCallback() {
            @Override
            public void onStart(Context context, String tag) {
                // Every event is logged regardless of type, but forwarding needs a non-null
                // callback.
                Logger.i("LiveCloudPlugin", "(%s) (%s) checkInstallPlugin onStart, type=%d"
                            , ThreadUtils.getCurThreadName(), ILiveCloudPlugin.this.getTag(), type);
                if (callback != null && type == DT_INSTALL) {
                    callback.onStart(context);
                }
            }

            @Override
            public void onProgress(Context context, String tag, int progress) {
                // Progress events are logged at debug level, while the other three events are
                // logged at info level.
                Logger.d("LiveCloudPlugin", "(%s) (%s) checkInstallPlugin onProgress, type=%d progress=%d"
                            , ThreadUtils.getCurThreadName(), ILiveCloudPlugin.this.getTag(), type, progress);
                if (callback != null && type == DT_INSTALL) {
                    callback.onProgress(context, progress);
                }
            }

            @Override
            public void onComplete(Context context, String tag, boolean background, int result) {
                Logger.i("LiveCloudPlugin", "(%s) (%s) checkInstallPlugin onComplete, type=%d result=%d"
                            , ThreadUtils.getCurThreadName(), ILiveCloudPlugin.this.getTag(), type, result);
                if (callback != null && type == DT_INSTALL) {
                    callback.onComplete(context, background, result);
                }
            }

            @Override
            public void onCancel(Context context, String tag) {
                Logger.i("LiveCloudPlugin", "(%s) (%s) checkInstallPlugin onCancel, type=%d"
                            , ThreadUtils.getCurThreadName(), ILiveCloudPlugin.this.getTag(), type);
                if (callback != null && type == DT_INSTALL) {
                    callback.onCancel(context);
                }
            }
        });
    }

    /**
     * Unlike the install path, this passes no progress callback, so only the listener sees
     * download activity.
     */
    public int checkUpdatePlugin(Context context, PluginDownloadListener listener) {
        return LiveCloudPlugin.getInstance().checkUpdatePlugin(context, mPlugin, mNowVersion, listener);
    }

    /**
     * Unlike backgroundInstallOrUpdatePlugin, this stops the operation for this tag instead of
     * letting it continue out of view.
     */
    public void cancelInstallOrUpdatePlugin() {
        LiveCloudPlugin.getInstance().cancelInstallOrUpdatePlugin(mPlugin);
    }

    public void backgroundInstallOrUpdatePlugin() {
        LiveCloudPlugin.getInstance().backgroundInstallOrUpdatePlugin(mPlugin);
    }

    public int removePlugin() {
        return LiveCloudPlugin.getInstance().removePlugin(mPlugin);
    }

    /**
     * Only loadPlugin reads this listener; the install overloads take their own listener as an
     * argument.
     */
    public void setPluginDownloadListener(PluginDownloadListener listener) {
        mPluginDownloadListener = listener;
    }

    /**
     * Null until setPluginDownloadListener is called.
     */
    protected PluginDownloadListener getPluginDownloadListener() {
        return mPluginDownloadListener;
    }

    /**
     * Returns the size given at construction, not a value read from disk.
     */
    public long getPluginSize() {
        return mFileSize;
    }

    /**
     * Implemented by the host app to fetch the plugin into file; md5 and size describe the
     * expected content.
     */
    public interface PluginDownloadListener {
        void onDownload(File file, String md5, long size, PluginDownloadCallback callback);
    }

    /**
     * The downloader reports through this callback: progress while running, then exactly one of
     * onSuccess, onFailed or onCancel, with the flag saying whether cancellation moved it to the
     * background.
     */
    public interface PluginDownloadCallback {
        boolean isCancelled();

        void onProgress(int progress);

        void onCancel(boolean bBackground);

        void onSuccess();

        void onFailed();
    }

    /**
     * Receives events from the install wrapper only when the type is DT_INSTALL; ret is the
     * singleton's result code.
     */
    public interface PluginCallback {
        void onStart(Context context);

        void onProgress(Context context, int progress);

        void onComplete(Context context, boolean bBackground, int ret);

        void onCancel(Context context);
    }
}
