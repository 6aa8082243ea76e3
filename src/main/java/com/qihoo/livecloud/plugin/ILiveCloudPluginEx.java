/*
 * Status checks, loading and installation of a plugin and its dependency plugins are handled as
 * one unit. Each status query checks this plugin first, then walks the list and stops at the first
 * dependency that fails. Loading runs the other way: each dependency that is not default-installed
 * is loaded in list order before super.loadPlugin. Installation wraps the caller's callback. After
 * this plugin installs successfully, missing dependencies are installed one at a time, each
 * completion starting the next, and the caller gets onComplete once at the end.
 */
package com.qihoo.livecloud.plugin;

import android.content.Context;

import com.qihoo.livecloud.plugin.base.utils.ThreadUtils;
import com.qihoo.livecloud.tools.Logger;

import java.util.List;

/**
 * Plugin that also owns a list of dependency plugins; each status query is true only when this
 * plugin and every dependency agree, and a null or empty list behaves like a plain plugin.
 */
public class ILiveCloudPluginEx extends ILiveCloudPlugin {

    /**
     * Read on every call by each override, so assigning a new list changes the behaviour of all of
     * them at once.
     */
    private List<ILiveCloudPlugin> mDependenciesPluginList = null;

    public ILiveCloudPluginEx(final String pluginLibName, final String defPluginVersion, final String defValidVersion, final long defPluginLoadSleepDelay) {
        super(pluginLibName, defPluginVersion, defValidVersion, defPluginLoadSleepDelay);
    }

    public ILiveCloudPluginEx(final String pluginLibName, final String defPluginVersion, final String defValidVersion) {
        // A load sleep delay of zero is passed on to the four-argument constructor.
        this(pluginLibName, defPluginVersion, defValidVersion, 0);
    }

    /**
     * The list is kept by reference, not copied; later changes to it are seen by every check
     * below.
     */
    public void setDependenciesPluginList(final List<ILiveCloudPlugin> list) {
        mDependenciesPluginList = list;
    }

    @Override
    public void setDefaultPluginInstalled(final boolean default_installed) {
        // The own flag is set before the loop, so this plugin and each dependency end up with the
        // same default-installed value.
        super.setDefaultPluginInstalled(default_installed);

        if (mDependenciesPluginList != null && !mDependenciesPluginList.isEmpty()) {
            for (ILiveCloudPlugin plugin : mDependenciesPluginList) {
                plugin.setDefaultPluginInstalled(default_installed);
            }
        }
    }

    @Override
    public boolean isDefaultPluginInstalled()  {
        // If this plugin is not default-installed, the result is false without any dependency
        // being queried.
        if (!super.isDefaultPluginInstalled()) {
            return false;
        }

        if (mDependenciesPluginList != null && !mDependenciesPluginList.isEmpty()) {
            for (ILiveCloudPlugin plugin : mDependenciesPluginList) {
                if (!plugin.isDefaultPluginInstalled()) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean isPluginInstalled()  {
        if (!super.isPluginInstalled()) {
            return false;
        }

        if (mDependenciesPluginList != null && !mDependenciesPluginList.isEmpty()) {
            for (ILiveCloudPlugin plugin : mDependenciesPluginList) {
                // A dependency passes if it is either default-installed or installed. For example,
                // a dependency with default false and installed true passes here, but the same
                // dependency makes isDefaultPluginInstalled return false.
                if (!plugin.isDefaultPluginInstalled() && !plugin.isPluginInstalled()) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean isPluginValid() {
        if (!super.isPluginValid()) {
            return false;
        }

        if (mDependenciesPluginList != null && !mDependenciesPluginList.isEmpty()) {
            for (ILiveCloudPlugin plugin : mDependenciesPluginList) {
                // Unlike the install check, validity has no default-installed shortcut, so each
                // dependency must report valid on its own.
                if (!plugin.isPluginValid()) {
                    return false;
                }
            }
        }

        return true;
    }

    // 先加载依赖插件，再加载自身
    @Override
    public int loadPlugin() {

        // Dependencies are handled in list order, and default-installed ones are skipped without
        // loading. For example, with [A default, B installed, C not installed], B is loaded, then
        // NOT_INSTALL is returned for C. This plugin is not loaded, and nothing in this method
        // undoes B's load.
        if (mDependenciesPluginList != null && !mDependenciesPluginList.isEmpty()) {
            for (ILiveCloudPlugin plugin : mDependenciesPluginList) {
                if (!plugin.isDefaultPluginInstalled()) {
                    if (plugin.isPluginInstalled()) {
                        // Any nonzero result from a dependency is reported as
                        // ERROR_DEPENDENT_PLUGIN_LOAD_FAILED, so the dependency's own code is
                        // lost.
                        if (plugin.loadPlugin() != LiveCloudPluginConstant.ERROR_SUCCESS) {
                            return LiveCloudPluginConstant.ERROR_DEPENDENT_PLUGIN_LOAD_FAILED;
                        }
                    } else {
                        return LiveCloudPluginConstant.ERROR_DEPENDENT_PLUGIN_NOT_INSTALL;
                    }
                }
            }
        }

        // Reached only when each dependency is default-installed or loaded with ERROR_SUCCESS, or
        // the list is null or empty.
        return super.loadPlugin();
    }

    // 自身安装成功后，再安装未安装的依赖插件
    @Override
    public int checkInstallPlugin(final Context context, final PluginDownloadListener downloadListener, final PluginCallback callback) {
        // The wrapper passes onStart and onProgress for this plugin's own install straight to the
        // caller, and only adds behaviour to onComplete.
        return super.checkInstallPlugin(context, downloadListener, new PluginCallback() {
            @Override
            public void onStart(final Context context) {
                if (callback != null) {
                    callback.onStart(context);
                }
            }

            @Override
            public void onProgress(final Context context, int progress) {
                if (callback != null) {
                    callback.onProgress(context, progress);
                }
            }

            @Override
            public void onComplete(final Context context, final boolean background, int errorCode) {
                // On failure the dependencies are not touched and the error goes straight to the
                // caller.
                if (errorCode == LiveCloudPluginConstant.ERROR_SUCCESS) {
                    // The dependency scan happens only after this plugin's own install succeeds,
                    // so a dependency is never installed for a plugin that failed.
                    if (mDependenciesPluginList != null && !mDependenciesPluginList.isEmpty()) {
                        for (ILiveCloudPlugin plugin : mDependenciesPluginList) {
                            if (!plugin.isDefaultPluginInstalled() && !plugin.isPluginInstalled()) {
                                Logger.d(LiveCloudPluginConstant.TAG, "(%s) (%s) checkInstallPlugin not installed", ThreadUtils.getCurThreadName(), plugin.getTag());

                                // Only the first missing dependency is installed from this loop;
                                // its progress and start events are not forwarded.
                                plugin.checkInstallPlugin(context, downloadListener, new PluginCallback() {
                                    @Override
                                    public void onStart(Context context) {

                                    }

                                    @Override
                                    public void onProgress(Context context, int progress) {

                                    }

                                    @Override
                                    public void onComplete(Context context, boolean bgInstall, int errorCode) {
                                        // Installs the next missing dependency; completes toward
                                        // the caller once none is missing or an install fails.
                                        if (errorCode == LiveCloudPluginConstant.ERROR_SUCCESS && mDependenciesPluginList != null && !mDependenciesPluginList.isEmpty()) {
                                            for (ILiveCloudPlugin plugin : mDependenciesPluginList) {
                                                if (!plugin.isDefaultPluginInstalled() && !plugin.isPluginInstalled()) {
                                                    // The same callback object is handed on, so each
                                                    // finished dependency install rescans the list from
                                                    // the start and picks the next one still missing.
                                                    plugin.checkInstallPlugin(context, downloadListener, this);
                                                    return;
                                                }
                                            }
                                        }

                                        if (callback != null) {
                                            // Reports the background flag of this plugin's install
                                            // with the dependency's error code.
                                            callback.onComplete(context, background, errorCode);
                                        }
                                    }

                                    @Override
                                    public void onCancel(Context context) {
                                        // A cancel from any dependency install is reported to the
                                        // caller as a cancel of the whole install, and no
                                        // onComplete follows from this chain.
                                        if (callback != null) {
                                            callback.onCancel(context);
                                        }
                                    }
                                });

                                // Stops here so the caller's onComplete fires from the dependency
                                // callback, not twice.
                                return;
                            }
                        }
                    }
                }

                // Reached when this plugin's install failed, or it succeeded and no dependency was
                // missing, so the caller gets exactly one onComplete in each of these cases.
                if (callback != null) {
                    callback.onComplete(context, background, errorCode);
                }
            }

            @Override
            public void onCancel(final Context context) {
                // A cancel of this plugin's own install is passed on, and no dependency install is
                // started.
                if (callback != null) {
                    callback.onCancel(context);
                }
            }
        });
    }
}
