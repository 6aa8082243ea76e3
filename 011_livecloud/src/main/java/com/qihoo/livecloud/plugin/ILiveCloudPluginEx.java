/*
 * Handles a plugin that depends on the tools plugin from QHVCToolsPlugin.getInstance(). The
 * installed and valid queries pass only when both this plugin and the tools plugin pass, and
 * loading first makes sure the tools plugin is usable. An install is chained: once this plugin's
 * own install succeeds, a tools install follows. The caller sees this plugin's start and progress,
 * then a single final onComplete or onCancel.
 */
package com.qihoo.livecloud.plugin;

import android.content.Context;

import com.qihoo.livecloud.plugin.base.utils.ThreadUtils;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.QHVCToolsPlugin;

public class ILiveCloudPluginEx extends ILiveCloudPlugin {

    /**
     * The tools-plugin singleton, fetched after super has already run its version check.
     */
    private QHVCToolsPlugin mToolsPlugin = null;

    protected ILiveCloudPluginEx(String plugin, String version) {
        super(plugin, version);

        mToolsPlugin = QHVCToolsPlugin.getInstance();
    }

    @Override
    public boolean isDefaultPluginInstalled() {
        // The tools plugin must also be a default install here; a downloaded tools copy is not
        // enough.
        return super.isDefaultPluginInstalled() && mToolsPlugin.isDefaultPluginInstalled();
    }

    @Override
    public boolean isPluginInstalled() {
        // A downloaded copy of this plugin counts when the tools plugin is present in either form.
        return super.isPluginInstalled() && (mToolsPlugin.isDefaultPluginInstalled() || mToolsPlugin.isPluginInstalled());
    }

    @Override
    public boolean isPluginValid() {
        return super.isPluginValid() && mToolsPlugin.isPluginValid();
    }

    @Override
    public int loadPlugin() {
        // A default tools install needs no load step. Example: if tools was only downloaded and
        // its load fails, this returns 15 without trying this plugin; if tools is not installed at
        // all, it returns 14.
        if (!mToolsPlugin.isDefaultPluginInstalled()) {
            if (!mToolsPlugin.isPluginInstalled()) {
                return ERROR_DEPENDENT_PLUGIN_NOT_INSTALL;
            } else if (mToolsPlugin.loadPlugin() != ERROR_SUCCESS) {
                return ERROR_DEPENDENT_PLUGIN_LOAD_FAILED;
            }
        }
        return super.loadPlugin();
    }

    @Override
    public int checkInstallOrUpdatePlugin(final Context context, final PluginDownloadListener listener, final PluginCallback callback) {
        return super.checkInstallOrUpdatePlugin(context, listener, new PluginCallback() {
            @Override
            public void onStart(Context context) {
                if (callback != null) {
                    callback.onStart(context);
                }
            }

            @Override
            public void onProgress(Context context, int progress) {
                if (callback != null) {
                    callback.onProgress(context, progress);
                }
            }

            @Override
            public void onComplete(final Context context, final boolean background, int err) {
                // A second install starts only after this plugin succeeded and the tools plugin is
                // present in neither form; it reuses the same download listener, and its start and
                // progress events are dropped.
                if (err == ERROR_SUCCESS && (!mToolsPlugin.isDefaultPluginInstalled() && !mToolsPlugin.isPluginInstalled())) {
                    Logger.d(TAG, "(%s) (%s) checkInstallOrUpdatePlugin not installed", ThreadUtils.getCurThreadName(), mToolsPlugin.getTag());
                    mToolsPlugin.checkInstallOrUpdatePlugin(context, listener, new PluginCallback() {
                        @Override
                        public void onStart(Context context) {
                        }

                        @Override
                        public void onProgress(Context context, int progress) {
                        }

                        @Override
                        public void onComplete(Context context1, boolean background1, int err) {
                            if (callback != null) {
                                // The final error code is the tools install's result, while the
                                // background flag comes from this plugin's own completion.
                                callback.onComplete(context1, background, err);
                            }
                        }

                        @Override
                        public void onCancel(Context context) {
                            if (callback != null) {
                                callback.onCancel(context);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onComplete(context, background, err);
                    }
                }
            }

            @Override
            public void onCancel(Context context) {
                if (callback != null) {
                    callback.onCancel(context);
                }
            }
        });
    }
}
