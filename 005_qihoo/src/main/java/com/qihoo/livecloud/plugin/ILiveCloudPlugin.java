/*
 * Gives callers a handle for one plugin: a subclass passes a plugin id to the constructor, and
 * every method forwards that id to the shared LiveCloudPlugin singleton, so all handles for the
 * same id see the same installed, loaded and running state. Install or update is asynchronous:
 * checkInstallOrUpdatePlugin only starts the work and returns a code, results arrive later through
 * PluginCallback, and cancel or background calls affect only a run that is still in progress.
 */
package com.qihoo.livecloud.plugin;

import android.content.Context;

public abstract class ILiveCloudPlugin implements LiveCloudPluginConstant{

    /**
     * Plugin id used for every forwarded call; the constructor always replaces the -1 initial
     * value.
     */
    private int mPlugin = -1;
    protected ILiveCloudPlugin(int plugin){
        mPlugin = plugin;
    }

    public void setDefaultPluginInstalled(boolean defaultPluginInstalled){
        LiveCloudPlugin.getInstance().setDefaultPluginInstalled(mPlugin, defaultPluginInstalled);
    }

    public boolean isDefaultPluginInstalled(){
        return LiveCloudPlugin.getInstance().isDefaultPluginInstalled(mPlugin);
    }

    public boolean isPluginInstalled(){
        return LiveCloudPlugin.getInstance().isPluginInstalled(mPlugin);
    }

    public boolean isPluginValid(){
        return LiveCloudPlugin.getInstance().isPluginValid(mPlugin);
    }

    public int loadPlugin(){
        return LiveCloudPlugin.getInstance().loadPlugin(mPlugin);
    }

    public boolean isPluginLoaded(){
        return LiveCloudPlugin.getInstance().isPluginLoaded(mPlugin);
    }

    public interface PluginCallback{
        void onStart(Context context);
        void onProgress(Context context, int progress);
        void onComplete(Context context, boolean background, int result);
        void onCancel(Context context);
    }

    /**
     * Wraps the caller's callback in a LiveCloudPluginCallback that drops the plugin argument,
     * since this handle already knows its id. A null callback is allowed, and each event is then
     * ignored. Returns ERROR_INSTALL_RUNNING if a run for this id is active, otherwise
     * ERROR_SUCCESS once a run has started.
     */
    public int checkInstallOrUpdatePlugin(Context context, final PluginCallback callback){
        return LiveCloudPlugin.getInstance().checkInstallOrUpdatePlugin(context, mPlugin, new LiveCloudPluginCallback() {
            @Override
            public void onStart(Context context, int plugin) {
                if(callback != null){
                    callback.onStart(context);
                }
            }

            @Override
            public void onProgress(Context context, int plugin, int progress) {
                if(callback != null){
                    callback.onProgress(context, progress);
                }
            }

            @Override
            public void onComplete(Context context, int plugin, boolean background, int result) {
                if(callback != null){
                    callback.onComplete(context, background, result);
                }
            }

            @Override
            public void onCancel(Context context, int plugin) {
                if(callback != null){
                    callback.onCancel(context);
                }
            }
        });
    }

    public void cancelInstallOrUpdatePlugin(){
        LiveCloudPlugin.getInstance().cancelInstallOrUpdatePlugin(mPlugin);
    }

    public void backgroundInstallOrUpdatePlugin(){
        LiveCloudPlugin.getInstance().backgroundInstallOrUpdatePlugin(mPlugin);
    }

    public int removePlugin(){
        return LiveCloudPlugin.getInstance().removePlugin(mPlugin);
    }
}
