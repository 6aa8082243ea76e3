/*
 * Coordinates plugin state and install or update runs through one lazily created singleton, whose
 * creation initialises PluginConfig and then removes any plugin whose recorded version differs
 * from the current one. Status queries and removal go straight to the helper classes.
 * checkInstallOrUpdatePlugin keeps one PluginTask per id and starts an AsyncTask that retries the
 * update and reports progress, then clears the running flag before calling back.
 */
package com.qihoo.livecloud.plugin;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;

import com.qihoo.livecloud.plugin.core.PluginConfig;
import com.qihoo.livecloud.plugin.core.PluginDownloadHelper;
import com.qihoo.livecloud.plugin.core.PluginDownloadListener;
import com.qihoo.livecloud.plugin.core.PluginUpdateHelper;
import com.qihoo.livecloud.tools.Stats;

import java.util.concurrent.atomic.AtomicBoolean;

public class LiveCloudPlugin {


    private static LiveCloudPlugin sLiveCloudPlugin = null;

    private LiveCloudPlugin(){
        PluginConfig.init(Stats.getContext());
    }

    /**
     * Synchronized, so concurrent first calls build and clean up only one instance.
     */
    public static synchronized LiveCloudPlugin getInstance(){
        if(sLiveCloudPlugin == null){
            sLiveCloudPlugin = new LiveCloudPlugin();
            sLiveCloudPlugin.init();
        }
        return sLiveCloudPlugin;
    }

    private void init(){
        clearOldPlugin();
    }

    /**
     * The loop bound is inclusive, so ids 0 through PLUGIN_MAX are checked, which is only id 0
     * while PLUGIN_MAX equals PLUGIN_PLAYER. An empty stored version is skipped; otherwise a
     * case-insensitive mismatch, such as 1.0 against 1.1, removes the plugin.
     */
    private void clearOldPlugin(){
        for(int i = 0; i <= LiveCloudPluginConstant.PLUGIN_MAX; i++){
            String oldVersion = PluginUpdateHelper.getPluginVersion(i);
            if(!TextUtils.isEmpty(oldVersion)){
                String newVersion = getPluginVersion(i);
                if(!newVersion.equalsIgnoreCase(oldVersion)){
                    removePlugin(i);
                }
            }
        }
    }

    public void setDefaultPluginInstalled(int plugin, boolean defaultPluginInstalled){
        PluginUpdateHelper.setDefaultPluginInstalled(plugin, defaultPluginInstalled);
    }

    public boolean isDefaultPluginInstalled(int plugin){
        return PluginUpdateHelper.isDefaultPluginInstalled(plugin);
    }

    public boolean isPluginInstalled(int plugin){
        return PluginUpdateHelper.isPluginInstalled(plugin);
    }

    /**
     * A default install is valid by itself; a downloaded install is valid only once it is also
     * loaded.
     */
    public boolean isPluginValid(int plugin){
        return isDefaultPluginInstalled(plugin) || (isPluginInstalled(plugin) && isPluginLoaded(plugin));
    }

    public int loadPlugin(int plugin){
        return PluginUpdateHelper.loadPlugin(plugin);
    }

    public boolean isPluginLoaded(int plugin){
        return PluginUpdateHelper.isPluginLoaded(plugin);
    }

    public String getPluginVersion(int plugin){
        return PluginDownloadHelper.getPluginVersion(plugin);
    }

    public String getPluginTag(int plugin){
        return PluginDownloadHelper.getPluginTag(plugin);
    }


    /**
     * Per-id bookkeeping: running blocks a second concurrent run, and task holds the current
     * AsyncTask until it finishes.
     */
    private class PluginTask{
        public int plugin;
        public AtomicBoolean running = new AtomicBoolean(false);
        public Task task;
    }
    private SparseArray<PluginTask> mPluginTasks = new SparseArray<PluginTask>();
    /**
     * ERROR_SUCCESS here means a run has started, not that the plugin is installed. running is set
     * before execute, so a call made right after sees the run as active.
     */
    public int checkInstallOrUpdatePlugin(Context context, int plugin, LiveCloudPluginCallback callback){
        PluginTask pluginTask = mPluginTasks.get(plugin);
        if(pluginTask != null){
            if(pluginTask.running.get()){
                return LiveCloudPluginConstant.ERROR_INSTALL_RUNNING;
            }
        }else{
            pluginTask = new PluginTask();
            mPluginTasks.put(plugin, pluginTask);
        }
        pluginTask.plugin = plugin;
        pluginTask.running.set(true);
        // A new Task is built for every run because an AsyncTask instance can be executed only
        // once.
        pluginTask.task = new Task(context, plugin, callback);
        pluginTask.task.execute(plugin);
        return LiveCloudPluginConstant.ERROR_SUCCESS;
    }

    public void cancelInstallOrUpdatePlugin(int plugin){
        PluginTask pluginTask = mPluginTasks.get(plugin);
        // Does nothing when no run is active for the id, including after clear() has nulled the
        // task.
        if(pluginTask == null || pluginTask.task == null || !pluginTask.running.get()){
            return ;
        }
        // cancel(true) may interrupt the worker thread; running is reset later in onCancelled, not
        // here.
        pluginTask.task.cancel(true);
    }

    public void backgroundInstallOrUpdatePlugin(int plugin){
        PluginTask pluginTask = mPluginTasks.get(plugin);
        if(pluginTask == null || pluginTask.task == null || !pluginTask.running.get()){
            return ;
        }
        // Only sets the flag that onComplete reports as its background argument.
        pluginTask.task.background(true);
    }

    public int removePlugin(int plugin){
        return PluginUpdateHelper.removePlugin(plugin);
    }

    private class Task extends AsyncTask<Integer, Integer, Integer>{

        private static final int RETRY_MAX = 3;
        private Context context;
        private int plugin;
        private AtomicBoolean background;
        private LiveCloudPluginCallback callback;
        public Task(Context context, int plugin, LiveCloudPluginCallback callback){
            this.context = context;
            this.plugin = plugin;
            this.background = new AtomicBoolean(false);
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            int plugin = params[0];
            int errCode = LiveCloudPluginConstant.ERROR_SUCCESS;
            // retryCount++ < RETRY_MAX allows three attempts: counts 0, 1 and 2 run, and 3 stops.
            // Success or cancel ends the loop early.
            int retryCount = 0;
            //	检查插件是否需要安装或更新，失败时重试
            while(retryCount++ < RETRY_MAX){
                // The listener exposes this task's cancelled flag to the helper and turns its
                // progress values into publishProgress calls, which reach onProgressUpdate on the
                // main thread.
                errCode = PluginUpdateHelper.checkInstallOrUpdatePlugin(plugin, new PluginDownloadListener() {
                    @Override
                    public boolean isCancelled() {
                        return Task.this.isCancelled();
                    }

                    @Override
                    public void onProgress(int progress) {
                        publishProgress(progress);
                    }
                });
                if(errCode == LiveCloudPluginConstant.ERROR_SUCCESS || errCode == LiveCloudPluginConstant.ERROR_CANCEL){
                    break;
                }
            }
            /*	下载更新失败，则检测插件是否已经安装	*/
            if(errCode != LiveCloudPluginConstant.ERROR_SUCCESS && isPluginInstalled(params[0])){
                // A cancelled run that leaves an install in place also reports success here.
                errCode = LiveCloudPluginConstant.ERROR_SUCCESS;
            }

            // Plugin config is cleared only for a real failure with no usable install; a cancel
            // leaves it untouched.
            if(errCode != LiveCloudPluginConstant.ERROR_SUCCESS && errCode != LiveCloudPluginConstant.ERROR_CANCEL){
                PluginUpdateHelper.clearPluginConfig(plugin);
            }
            return errCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(callback != null){
                callback.onStart(context, plugin);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(callback != null){
                callback.onProgress(context, plugin, values[0]);
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel, so clear() must also run
         * here to reset running. Both reset before the callback, so that a retry from it starts.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            clear();
            if(callback != null){
                callback.onCancel(context, plugin);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            clear();
            if(callback != null){
                // background is true only if backgroundInstallOrUpdatePlugin was called during
                // this run.
                callback.onComplete(context, plugin, background.get(), result);
            }
        }

        public void background(boolean background){
            this.background.set(background);
        }

        /**
         * Nulling task makes cancel and background calls no-ops until the next run.
         */
        private void clear(){
            PluginTask pluginTask = mPluginTasks.get(plugin);
            if(pluginTask != null){
                pluginTask.running.set(false);
                pluginTask.task = null;
            }
        }
    }
}
