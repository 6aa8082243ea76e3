/*
 * Wraps the "tools" native library as a lazily created singleton plugin. On the first getInstance,
 * if Stats reports the library not loaded, the default plugin is marked not installed, which also
 * cancels the "transcore" load. Otherwise an installed plugin is loaded at once. loadPlugin adds a
 * check, after the base load succeeds, that the native library really is loaded, and then runs
 * what RunnableManager holds. checkInstallPlugin wraps the caller's callback so a successful
 * download is loaded before the caller's onComplete runs.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;

import com.qihoo.livecloud.plugin.ILiveCloudPlugin;

public class QHVCToolsPlugin extends ILiveCloudPlugin {
    private static QHVCToolsPlugin sInstance = null;

    protected QHVCToolsPlugin() {
        super("tools", Stats.getVersion(), "2.2.0.0", 478906L);
    }

    /**
     * Synchronized on the class, so concurrent first calls build and load only one instance.
     */
    public synchronized static QHVCToolsPlugin getInstance(){
        if(sInstance == null){
            sInstance = new QHVCToolsPlugin();
            if(!Stats.isSoLoaded()) {
                sInstance.setDefaultPluginInstalled(false);
            } else {
                if(sInstance.isPluginInstalled()){
                    sInstance.loadPlugin();
                }
            }
        }
        return sInstance;
    }

    @Override
    public int loadPlugin() {
        int ret = super.loadPlugin();
        // A base failure code is returned as is; only a base success is checked against
        // Stats.isSoLoaded.
        if(ret == ERROR_SUCCESS) {
            boolean isLoaded = Stats.isSoLoaded();
            if (isLoaded) {
                RunnableManager.getInstance().runAll();
            } else {
                Logger.d("LiveCloudPlugin", "tools library load faild when getversion");
                // 上报统计
                SoErrorReport.report("pluginToolsLoadSo", ERROR_PLUGIN_LOAD_FAILED, false, false);
                // Turns a base success into a failure when the native library still is not loaded.
                ret = ERROR_PLUGIN_LOAD_FAILED;
            }
        }
        return ret;
    }

    @Override
    public int checkInstallPlugin(Context context, PluginDownloadListener downloadListener, PluginCallback callback) {
        ILiveCloudPlugin.PluginCallback pluginCallbackProxy = new ILiveCloudPlugin.PluginCallback() {
            @Override
            public void onStart(Context context) {
                if (callback != null) {
                    callback.onStart(context);
                }
            }

            @Override
            public void onProgress(Context context, int percent) {
                if (callback != null) {
                    callback.onProgress(context, percent);
                }
            }

            @Override
            public void onComplete(Context context, boolean state, int reason) {
                // Keys on reason, not state: only reason ERROR_SUCCESS triggers loadPlugin.
                if(reason == ERROR_SUCCESS) {
                    int loadRet = QHVCToolsPlugin.this.loadPlugin();
                    if(loadRet == ERROR_SUCCESS) {
                        Logger.d("LiveCloudPlugin", "proxy tools library load success");
                    } else {
                        Logger.e("LiveCloudPlugin", "proxy tools library load failed, ret=" + loadRet);
                    }
                } else {
                    Logger.e("LiveCloudPlugin", "proxy tools library download failed, ret=" + reason);
                }
                // Runs after the load attempt whatever loadRet was; the caller gets the download's
                // state and reason, not the load result.
                if (callback != null) {
                    callback.onComplete(context, state, reason);
                }
            }

            @Override
            public void onCancel(Context context) {
                if (callback != null) {
                    callback.onCancel(context);
                }
            }
        };
        // The base class gets null in place of downloadListener, so the caller's listener hears
        // nothing; only the proxy callback reports.
        return super.checkInstallPlugin(context, null, pluginCallbackProxy);
    }

    @Override
    public void setDefaultPluginInstalled(boolean defaultPluginInstalled) {
        if(!defaultPluginInstalled) {
            LocalSoLoadManager.getInstance().cancelLoadSo("transcore");
        }
        super.setDefaultPluginInstalled(defaultPluginInstalled);
    }
}
