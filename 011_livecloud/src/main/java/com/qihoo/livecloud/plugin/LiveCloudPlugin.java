/*
 * Process-wide registry that carries out plugin operations by name. Queries, load and remove go
 * straight to PluginUpdateHelper. Install and update run in one AsyncTask per plugin, tracked in a
 * map from name to a reusable PluginTask holder whose running flag decides whether a new request
 * starts a task or joins the current one. The task calls the helper up to three times off the main
 * thread and fans start, progress, cancel and completion events out to every registered callback,
 * resetting the holder before notifying. Cancel and background requests reach the task only while
 * it is marked running.
 */
package com.qihoo.livecloud.plugin;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.qihoo.livecloud.plugin.base.utils.ThreadUtils;
import com.qihoo.livecloud.plugin.core.PluginConfig;
import com.qihoo.livecloud.plugin.core.PluginRunningListener;
import com.qihoo.livecloud.plugin.core.PluginUpdateHelper;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.Stats;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.qihoo.livecloud.plugin.LiveCloudPluginConstant.ERROR_INSTALL_RUNNING;
import static com.qihoo.livecloud.plugin.LiveCloudPluginConstant.ERROR_SUCCESS;
import static com.qihoo.livecloud.plugin.LiveCloudPluginConstant.TAG;

public class LiveCloudPlugin {

    private static LiveCloudPlugin sLiveCloudPlugin = null;

    private LiveCloudPlugin() {
        PluginConfig.init(Stats.getContext());
    }

    /**
     * Lazy, synchronized creation, so the private constructor initialises PluginConfig with the
     * Stats context once per process.
     */
    public synchronized static LiveCloudPlugin getInstance() {
        if (sLiveCloudPlugin == null)
            sLiveCloudPlugin = new LiveCloudPlugin();
        return sLiveCloudPlugin;
    }

    public void setDefaultPluginInstalled(String plugin, boolean install) {
        Logger.d(TAG, "(%s) (%s) setDefaultPluginInstalled, install=%b", ThreadUtils.getCurThreadName(), plugin, install);
        PluginUpdateHelper.setDefaultPluginInstalled(plugin, install);
    }

    public boolean isDefaultPluginInstalled(String plugin) {
        return PluginUpdateHelper.isDefaultPluginInstalled(plugin);
    }

    public boolean isPluginInstalled(String plugin) {
        return PluginUpdateHelper.isPluginInstalled(plugin);
    }

    public boolean isPluginValid(String plugin) {
        // A default install is valid without loading; a downloaded one must also be loaded.
        return isDefaultPluginInstalled(plugin) || (isPluginInstalled(plugin) && isPluginLoaded(plugin));
    }

    public int loadPlugin(String plugin) {
        return PluginUpdateHelper.loadPlugin(plugin);
    }

    public boolean isPluginLoaded(String plugin) {
        return PluginUpdateHelper.isPluginLoaded(plugin);
    }

    public String getPluginVersion(String plugin) {
        return PluginUpdateHelper.getPluginVersion(plugin);
    }

    /**
     * APP内此插件版本与以前版本不一致，将以前版本卸载
     */
    public void checkUninstallPlugin(String plugin, String version) {
        String oldVersion = PluginUpdateHelper.getPluginVersion(plugin);
        Logger.d(TAG, "(%s) (%s) checkUninstallPlugin, newVersion=%s, oldVersion=%s", ThreadUtils.getCurThreadName(), plugin, version, oldVersion != null ? oldVersion : "");
        // A null or empty installed version means there is nothing to uninstall.
        if (TextUtils.isEmpty(oldVersion))
            return;

        // The comparison ignores case: installed "1.2.A" against "1.2.a" keeps the plugin, while
        // "1.2.0" against "1.2.1" removes it.
        if (!oldVersion.equalsIgnoreCase(version)) {
            removePlugin(plugin);
        }
    }

    /**
     * Kept in the map across runs. task points at the current Task only while running is true, and
     * Task.clear() resets both.
     */
    private class PluginTask {
        public String plugin;
        public Task task;
        public AtomicBoolean running;

        public PluginTask() {
            running = new AtomicBoolean(false);
        }
    }

    /**
     * One entry per plugin name, created on the first install request and never removed.
     */
    private Map<String, PluginTask> mPluginTasks = new HashMap<String, PluginTask>();
    public int checkInstallOrUpdatePlugin(Context context, String plugin, String version, ILiveCloudPlugin.PluginDownloadListener listener, LiveCloudPluginCallback callback) {
        Logger.d(TAG, "(%s) (%s) checkInstallOrUpdatePlugin, version=%s", ThreadUtils.getCurThreadName(), plugin, version);

        PluginTask pluginTask = mPluginTasks.get(plugin);
        // A second request while a task runs starts nothing new. Its callback is added to the
        // running task, so it gets later progress and the result, but an onStart already delivered
        // is not repeated for it.
        if (pluginTask != null && pluginTask.running.get()) {
            if (pluginTask.task != null)
                pluginTask.task.addCallback(callback);
            return ERROR_INSTALL_RUNNING;
        }

        if (pluginTask == null) {
            pluginTask = new PluginTask();
            mPluginTasks.put(plugin, pluginTask);
        }
        pluginTask.plugin = plugin;
        pluginTask.running.set(true);
        // A fresh Task is needed each time because an AsyncTask instance can be executed only
        // once; execute runs onPreExecute, and so onStart, before it returns.
        pluginTask.task = new Task(context, plugin, listener, callback);
        pluginTask.task.execute(plugin, version);
        return ERROR_SUCCESS;
    }

    /**
     * 取消安装或更新插件
     */
    public void cancelInstallOrUpdatePlugin(String plugin) {
        Logger.d(TAG, "(%s) (%s) cancelInstallOrUpdatePlugin", ThreadUtils.getCurThreadName(), plugin);
        PluginTask pluginTask = mPluginTasks.get(plugin);
        if (pluginTask == null ||
                pluginTask.task == null ||
                !pluginTask.running.get())
            return;

        // cancel(true) may interrupt the worker thread, and AsyncTask then calls onCancelled
        // instead of onPostExecute.
        pluginTask.task.cancel(true);
    }

    public void backgroundInstallOrUpdatePlugin(String plugin) {
        Logger.d(TAG, "(%s) (%s) backgroundInstallOrUpdatePlugin", ThreadUtils.getCurThreadName(), plugin);
        PluginTask pluginTask = mPluginTasks.get(plugin);
        if (pluginTask == null ||
                pluginTask.task == null ||
                !pluginTask.running.get())
            return;

        pluginTask.task.background(true);
    }

    public int removePlugin(String plugin) {
        int result = PluginUpdateHelper.removePlugin(plugin);
        Logger.d(TAG, "(%s) (%s) removePlugin, result=%d", ThreadUtils.getCurThreadName(), plugin, result);
        return result;
    }

    private class Task extends AsyncTask<String, Integer, Integer> {

        /**
         * Total number of attempts, not extra retries.
         */
        private final static int RETRY_MAX = 3;

        private Context context;
        private String plugin;
        private AtomicBoolean background;
        private ILiveCloudPlugin.PluginDownloadListener listener;
        /**
         * Being a HashSet, it delivers events once to a callback added twice, in no set order; it
         * is locked because addCallback can come from another caller's thread.
         */
        private Set<LiveCloudPluginCallback> callbacks;

        public Task(Context context,
                    String plugin,
                    ILiveCloudPlugin.PluginDownloadListener listener,
                    LiveCloudPluginCallback callback) {
            this.context = context;
            this.plugin = plugin;
            this.background = new AtomicBoolean(false);
            this.listener = listener;
            this.callbacks = new HashSet<LiveCloudPluginCallback>();

            if (callback != null) {
                synchronized (this.callbacks) {
                    this.callbacks.add(callback);
                }
            }
        }

        public void addCallback(LiveCloudPluginCallback callback) {
            if (callback != null) {
                synchronized (this.callbacks) {
                    this.callbacks.add(callback);
                }
            }
        }

        public void removeCallback(LiveCloudPluginCallback callback) {
            if (callback != null) {
                synchronized (this.callbacks) {
                    this.callbacks.remove(callback);
                }
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            String plugin = params[0];
            String version = params[1];
            int result = LiveCloudPluginConstant.ERROR_SUCCESS;
            int retry = 0;
            // retry is compared before it is incremented, so the loop runs with 0, 1 and 2, giving
            // at most three calls; success or cancel stops it early, and any other code tries
            // again.
            while (retry++ < RETRY_MAX) {
                result = PluginUpdateHelper.checkInstallOrUpdatePlugin(plugin, version, listener, new PluginRunningListener() {
                    @Override
                    public boolean isCancelled() {
                        return Task.this.isCancelled();
                    }

                    @Override
                    public void onProgress(int progress) {
                        Task.this.publishProgress(progress);
                    }
                });

                if (result == LiveCloudPluginConstant.ERROR_SUCCESS || result == LiveCloudPluginConstant.ERROR_CANCEL)
                    break;
            }

            if (result != LiveCloudPluginConstant.ERROR_SUCCESS) {
                // A failing last attempt still counts as success when the helper reports the
                // plugin as installed.
                if (isPluginInstalled(plugin))
                    result = LiveCloudPluginConstant.ERROR_SUCCESS;
            }

            // Only real failures clear the stored config; a cancel keeps it.
            if (result != LiveCloudPluginConstant.ERROR_SUCCESS && result != LiveCloudPluginConstant.ERROR_CANCEL)
                PluginUpdateHelper.clearPluginConfig(plugin);

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            synchronized (this.callbacks) {
                for (LiveCloudPluginCallback callback : callbacks) {
                    if (callback != null) {
                        callback.onStart(context, plugin);
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            synchronized (this.callbacks) {
                for (LiveCloudPluginCallback callback : callbacks) {
                    if (callback != null) {
                        callback.onProgress(context, plugin, values[0]);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Resets running first, so that a checkInstallOrUpdatePlugin from a callback starts a
            // new task instead of joining this one.
            clear();
            synchronized (this.callbacks) {
                for (LiveCloudPluginCallback callback : callbacks) {
                    if (callback != null) {
                        callback.onCancel(context, plugin);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Same ordering as onCancelled: the holder is reset before any callback runs.
            clear();
            synchronized (this.callbacks) {
                for (LiveCloudPluginCallback callback : callbacks) {
                    if (callback != null) {
                        callback.onComplete(context, plugin, background.get(), result);
                    }
                }
            }
        }

        /**
         * Read only when the result is delivered, so it can change at any time before completion.
         */
        public void background(boolean on) {
            background.set(on);
        }

        private void clear() {
            // Looks the holder up by name, since each run uses a new Task but the same holder.
            PluginTask pluginTask = mPluginTasks.get(plugin);
            if (pluginTask != null) {
                pluginTask.running.set(false);
                pluginTask.task = null;
            }
        }
    }
}
