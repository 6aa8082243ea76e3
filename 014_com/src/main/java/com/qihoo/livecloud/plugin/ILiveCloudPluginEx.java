/*
 * Extends the base live-cloud plugin so that every status check, load and install also covers the
 * shared tools plugin from QHVCToolsPlugin.getInstance(). Each status query returns true only when
 * both the base answer and the tools answer are true. Loading makes sure the tools plugin is
 * usable before the base plugin loads. Installing chains a tools install after a successful base
 * install and reports one combined completion to the caller.
 */
package com.qihoo.livecloud.plugin;

import android.content.Context;

import com.qihoo.livecloud.plugin.base.utils.ThreadUtils;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.QHVCToolsPlugin;

public class ILiveCloudPluginEx extends ILiveCloudPlugin {
    /**
     * Shared tools plugin instance, checked alongside the inherited state in every override below.
     */
    private QHVCToolsPlugin mToolsPlugin;

    public ILiveCloudPluginEx(final String plugin, final String nowVersion, final String minVersion, long fileSize) {
        super(plugin, nowVersion, minVersion, fileSize);
        mToolsPlugin = QHVCToolsPlugin.getInstance();
    }

    @Override
    public boolean isDefaultPluginInstalled() {
        // Both plugins must be built in here; a tools plugin that was only downloaded does not
        // count, unlike in isPluginInstalled.
        boolean bExt = super.isDefaultPluginInstalled();
        boolean bTools = mToolsPlugin.isDefaultPluginInstalled();
        return bExt && bTools;
    }

    @Override
    public boolean isPluginInstalled() {
        boolean bExt = super.isPluginInstalled();
        // Either a built-in or a downloaded tools plugin satisfies the tools half of the check.
        boolean bTools = mToolsPlugin.isDefaultPluginInstalled() ||
                mToolsPlugin.isPluginInstalled();
        return bExt && bTools;
    }

    @Override
    public boolean isPluginValid() {
        boolean bExt = super.isPluginValid();
        boolean bTools = mToolsPlugin.isPluginValid();
        return bExt && bTools;
    }

    @Override
    public int loadPlugin() {
        // A built-in tools plugin needs no loading. Otherwise it must be installed and its load
        // must return 0 before the base plugin is loaded. On either failure the method returns 14
        // or 15 and super.loadPlugin() is never reached.
        if (!mToolsPlugin.isDefaultPluginInstalled()) {
            if (!mToolsPlugin.isPluginInstalled()) {
                return 14;
            }

            if (mToolsPlugin.loadPlugin() != 0) {
                return 15;
            }
        }

        return super.loadPlugin();
    }

    @Override
    public int checkInstallPlugin(Context context, PluginDownloadListener listener, final PluginCallback callback) {
        // The caller's callback is wrapped so that its onComplete fires only after both plugins
        // are settled. Every forward checks for a null callback, so passing null is tolerated.
        return super.checkInstallPlugin(context, listener, new PluginCallback() {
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
            public void onComplete(final Context context, final boolean background, int result) {
                // The second install runs only after a successful base install (result 0) when no
                // tools plugin is present. A nonzero result, or a tools plugin already present,
                // goes straight to the caller.
                if (result == 0 && !mToolsPlugin.isDefaultPluginInstalled() && !mToolsPlugin.isPluginInstalled()) {
                    Logger.d("LiveCloudPlugin", "(%s) (%s) checkInstallPlugin not installed", ThreadUtils.getCurThreadName(), mToolsPlugin.getTag());
                    // The tools install's start and progress events are dropped, so the caller
                    // sees progress only for the base plugin.
                    mToolsPlugin.checkInstallPlugin(context, listener, new PluginCallback() {
                        @Override
                        public void onStart(Context context) {
                        }

                        @Override
                        public void onProgress(Context context, int progress) {
                        }

                        @Override
                        public void onComplete(Context context, boolean ignore, int result) {
                            if (callback != null) {
                                // Forwards the tools install's result, but with the background
                                // flag from the base install; the tools install's own flag is
                                // ignored.
                                callback.onComplete(context, background, result);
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
                        callback.onComplete(context, background, result);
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
