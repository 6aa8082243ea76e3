/*
 * Exposes one process-wide object that checks, loads, installs, updates and removes native plugin
 * libraries, passing the file and loader work to PluginUpdateHelper and taking the install
 * directory from PluginConfig. Most entry points first require a non-null install directory;
 * otherwise they return false or ERROR_UNKNOWN. Downloads run as one AsyncTask per plugin name,
 * tracked in a map of PluginTask holders, and a second request while one is running only attaches
 * its callback. Each task retries the helper until success, cancellation or the retry limit. It
 * reports start, progress and result to its callbacks on the main thread and records a statistics
 * session through NetReport.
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
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.NetUtil;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.tools.UrlSafeEncode;
import com.qihoo.livecloud.tools.Version;
import com.qihoo.livecloud.utils.DiskUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plugin同步和更新规范
 * 1. 同步更新都只支持单线程调用
 */
public class LiveCloudPlugin
{
    /**
     * Created lazily by getInstance and kept for the life of the process; the private constructor
     * makes this the only instance.
     */
    private static LiveCloudPlugin sLiveCloudPlugin = null;
    
    private LiveCloudPlugin()
    {
        
    }
    
    /**
     * Synchronized so two threads calling it for the first time cannot each create an instance.
     */
    public static synchronized LiveCloudPlugin getInstance()
    {
        if (sLiveCloudPlugin == null)
        {
            sLiveCloudPlugin = new LiveCloudPlugin();
        }
        return sLiveCloudPlugin;
    }
    
    /*
     * ########## 插件管理接口和状态查询 ##########
     */
    /**
     * @title 设置默认插件是否安装
     * @desc
     * @param isInstall
     */
    public void setDefaultPluginInstalled(String plugin, boolean isInstall)
    {
        Logger.i(LiveCloudPluginConstant.TAG, "(%s) (%s) setDefaultPluginInstalled, install=%b",
                ThreadUtils.getCurThreadName(), plugin, isInstall);
        // Only records the flag in PluginUpdateHelper; nothing is loaded or deleted here.
        PluginUpdateHelper.setDefaultPluginInstalled(plugin, isInstall);
    }
    
    /**
     * @title 检测默认插件是否已安装
     * @desc
     * @return true : 已安装
     *         false : 未安装
     */
    public boolean isDefaultPluginInstalled(String plugin)
    {
        return PluginUpdateHelper.isDefaultPluginInstalled(plugin);
    }
    
    /**
     * @title 检测SO插件是否安装
     * @desc
     * @param version
     *            可为null
     * @return true : 已安装SO库
     *         false : 未安装SO库
     */
    public boolean isPluginInstalled(String plugin, String version)
    {
        // A null install directory means no downloaded plugin can be present, so the query answers
        // false without asking the helper.
        if (isInstallDirInvalid())
        {
            return false;
        }
        return PluginUpdateHelper.isPluginInstalled(plugin, version);
    }
    
    /**
     * @title 检测默认SO库和动态SO库是否可用
     * @desc 检测默认的SO库或者动态SO库加载是否成功
     * @return
     */
    public boolean isPluginValid(String plugin)
    {
        // A built-in plugin is valid on its own. A downloaded one must be both present at any
        // version (null is passed) and already loaded into the process.
        return isDefaultPluginInstalled(plugin)
                || (isPluginInstalled(plugin, null) && isPluginLoaded(plugin));
    }
    
    /**
     * @title 主动加载SO插件
     * @desc 调用该接口通常需要先调用isPluginInstalled(version)来判断版本号
     * @return {@link #LiveCloudPluginConstant.ERROR_SUCCESS}
     *         {@link #LiveCloudPluginConstant.ERROR_NO_SPACES} 没有存储空间
     *         {@link #LiveCloudPluginConstant.ERROR_NOT_INSTALL} 没有安装SO插件
     *         {@link #LiveCloudPluginConstant.ERROR_UNKNOWN} 程序异常失败
     *         {@link #LiveCloudPluginConstant.ERROR_DEPENDENT_PLUGIN_LOAD_FAILED} 依赖项加载失败
     *         {@link #LiveCloudPluginConstant.ERROR_PLUGIN_LOAD_FAILED} SO插件加载失败
     */
    public int loadPlugin(String plugin)
    {
        // A missing install directory is reported as ERROR_UNKNOWN rather than ERROR_NOT_INSTALL.
        if (isInstallDirInvalid())
        {
            return LiveCloudPluginConstant.ERROR_UNKNOWN;
        }
        
        // An already loaded plugin is success without calling the loader again.
        if (PluginUpdateHelper.isPluginLoaded(plugin))
        {
            return LiveCloudPluginConstant.ERROR_SUCCESS;
        }
        return PluginUpdateHelper.loadPlugin(plugin);
    }
    
    /**
     * @title 返回SO插件是否加载
     * @return true 加载 , false 未加载
     */
    public boolean isPluginLoaded(String plugin)
    {
        if (isInstallDirInvalid())
        {
            return false;
        }
        return PluginUpdateHelper.isPluginLoaded(plugin);
    }
    
    /**
     * @title 获取plugin版本号
     */
    public String getPluginVersion(String plugin)
    {
        return PluginUpdateHelper.getPluginVersion(plugin);
    }
    
    /**
     * @title 检测插件版本号之后是否需要卸载
     * @desc 若本地插件版本低于传入版本则卸载插件
     */
    public void checkUninstallPlugin(String plugin, String versionCompare)
    {
        if (isInstallDirInvalid())
        {
            return;
        }
        String versionOldEnv = PluginUpdateHelper.getPluginVersion(plugin);
        Logger.i(LiveCloudPluginConstant.TAG,
                "(%s) (%s) checkUninstallPlugin, newVersion=%s, oldVersion=%s",
                ThreadUtils.getCurThreadName(), plugin, versionCompare, versionOldEnv != null ? versionOldEnv : "");
        // An empty local version means nothing is installed, so there is nothing to compare or
        // remove.
        if (TextUtils.isEmpty(versionOldEnv))
        {
            return;
        }
        // Removes only when Version.compare ranks the local version below the given one; an equal
        // or newer local version is kept.
        if (Version.compare(versionOldEnv, versionCompare) < 0)
        {
            removePlugin(plugin);
        }
    }
    
    /*
     * ########## 插件安装和下载接口 ##########
     */
    private Map<String, PluginTask> mPluginTasks = new HashMap< String, PluginTask >();
    
    /**
     * @title 异步下载SO插件
     * @param context
     *            建议传入Activity的Context
     * @param versionCompare
     *            插件版本
     * @param callback
     *            下载回调通知，内容会通知至主线程
     * @return {@link #LiveCloudPluginConstant.ERROR_SUCCESS}
     *         {@link #LiveCloudPluginConstant.ERROR_UNKNOWN} 安装目录无效
     *         {@link #LiveCloudPluginConstant.ERROR_INSTALL_RUNNING} 已存在正在下载任务
     */
    public int checkInstallPlugin(Context context, String plugin, String versionCompare,
            ILiveCloudPlugin.PluginDownloadListener listener, LiveCloudPluginCallback callback)
    {
        // Same as the six-argument form, with the download type fixed to DT_INSTALL.
        return checkInstallPlugin(context, plugin, versionCompare, LiveCloudPluginConstant.DT_INSTALL, listener,
                callback);
    }
    
    /**
     * @title 异步下载SO插件
     * @param context
     *            建议传入Activity的Context
     * @param version
     *            插件版本
     * @param dt
     *            下载类型 install (安装) update (更新)
     * @param callback
     *            下载回调通知
     * @return {@link #LiveCloudPluginConstant.ERROR_SUCCESS}
     *         {@link #LiveCloudPluginConstant.ERROR_UNKNOWN} 安装目录无效
     *         {@link #LiveCloudPluginConstant.ERROR_INSTALL_RUNNING} 已存在正在下载任务
     */
    public int checkInstallPlugin(Context context, String plugin, String version, int dt,
            ILiveCloudPlugin.PluginDownloadListener listener, LiveCloudPluginCallback callback)
    {
        if (isInstallDirInvalid())
        {
            return LiveCloudPluginConstant.ERROR_UNKNOWN;
        }
        // A null context falls back to the application context, and that is the context the task's
        // callbacks then receive.
        if (context == null)
        {
            context = PluginConfig.getAppContext();
        }
        
        Logger.i(LiveCloudPluginConstant.TAG, "(%s) (%s) checkInstallPlugin, version=%s, type=%d",
                ThreadUtils.getCurThreadName(), plugin, version, dt);
                
        // One PluginTask per plugin name; its running flag, not the presence of the map entry,
        // tells whether a download is in progress.
        PluginTask pluginTask = mPluginTasks.get(plugin);
        // While a download for this plugin runs, the new callback joins that task and gets its
        // remaining events. The new version, type and listener are ignored, and the caller gets
        // ERROR_INSTALL_RUNNING.
        if (pluginTask != null && pluginTask.running.get())
        {
            if (pluginTask != null && pluginTask.task != null)
            {
                pluginTask.task.addCallback(callback);
            }
            return LiveCloudPluginConstant.ERROR_INSTALL_RUNNING;
        }
        
        // The holder is created once per name and then reused; this class never removes entries
        // from the map.
        if (pluginTask == null)
        {
            pluginTask = new PluginTask();
            mPluginTasks.put(plugin, pluginTask);
        }
        
        pluginTask.plugin = plugin;
        // Set before execute so a request arriving before the worker starts already sees the task
        // as running; Task.clear resets it when the task finishes or is cancelled.
        pluginTask.running.set(true);
        // A fresh Task is needed for every run, because an AsyncTask instance can be executed only
        // once.
        pluginTask.task = new Task(context, plugin, version, dt, listener, callback);
        // execute runs onPreExecute on the calling thread, so callbacks receive onStart before
        // this method returns.
        pluginTask.task.execute(new String[]
        { plugin, version });
        return LiveCloudPluginConstant.ERROR_SUCCESS;
    }
    
    /**
     * @title 检查升级库，升级类型分为三种
     * @desc <p>
     *       注意：由于同步调用可能会引入ANR问题，只建议在子线程处理同步接口：{@link #checkUpdatePlugin},
     *       </p>
     * @param listener
     * @return {@link #LiveCloudPluginConstant.ERROR_SUCCESS}
     *         {@link #LiveCloudPluginConstant.ERROR_CANCEL}
     *         {@link #LiveCloudPluginConstant.ERROR_NO_SPACES} 没有存储空间
     *         {@link #LiveCloudPluginConstant.ERROR_CONFIG_DOWNLOAD_FAILED} 下载配置文件失败
     *         {@link #LiveCloudPluginConstant.ERROR_CONFIG_PARSE_FAILED} 解析插件配置文件失败
     *         {@link #LiveCloudPluginConstant.ERROR_ZIP_DOWNLOAD_FAILED} 下载插件zip文件失败
     *         {@link #LiveCloudPluginConstant.ERROR_ZIP_MD5_DISMATCH} 插件ZIP配置MD5不一致
     *         {@link #LiveCloudPluginConstant.ERROR_ZIP_UNZIP_FAILED} 插件ZIP解压失败
     *         {@link #LiveCloudPluginConstant.ERROR_ZIP_FILE_DISMATCH} 插件文件个数不一致
     *         {@link #LiveCloudPluginConstant.ERROR_PLUGIN_DELETE_FAILED} 插件删除失败
     *         {@link #LiveCloudPluginConstant.ERROR_PLUGIN_LOAD_FAILED} 插件加载失败
     *         {@link #LiveCloudPluginConstant.ERROR_DEPENDENT_PLUGIN_LOAD_FAILED} 插件依赖项加载失败
     *         {@link #LiveCloudPluginConstant.ERROR_INSTALL_RUNNING} 已存在正在下载任务
     *         {@link #LiveCloudPluginConstant.ERROR_LOCAL_UPDATE_FAILED} 插件本地更新失败
     *         {@link #LiveCloudPluginConstant.ERROR_LOCAL_UPDATE_OLD_LOADED} 插件本地更新和旧插件加载
     */
    public int checkUpdatePlugin(Context context, String plugin, String version,
            ILiveCloudPlugin.PluginDownloadListener listener)
    {
        if (isInstallDirInvalid())
        {
            return LiveCloudPluginConstant.ERROR_UNKNOWN;
        }
        
        if (context == null)
        {
            context = PluginConfig.getAppContext();
        }
        
        // Stays ERROR_SUCCESS when no update is needed, when a built-in plugin is present, or when
        // no downloaded plugin exists to update.
        int updateResult = LiveCloudPluginConstant.ERROR_SUCCESS;
        // A built-in plugin is never updated by this method.
        if (isDefaultPluginInstalled(plugin))
        {
            Logger.i(LiveCloudPluginConstant.TAG, "(%s) (%s) checkUpdatePlugin default plugin install",
                    ThreadUtils.getCurThreadName(), plugin);
        }
        else
        {
            String versionOldEnv = getPluginVersion(plugin);
            Logger.i(LiveCloudPluginConstant.TAG,
                    "(%s) (%s) checkUpdatePlugin oldVersion=%s, newVersion=%s",
                    ThreadUtils.getCurThreadName(), plugin, versionOldEnv, version);
                    
            // Nothing is done when either version is empty or when the requested version ranks
            // below the installed one; an equal or higher request goes on.
            if (TextUtils.isEmpty(version) || TextUtils.isEmpty(versionOldEnv)
                    || Version.compare(version, versionOldEnv) < 0)
            {
                // 无需更新
            }
            else
            {
                // Without an installed plugin there is nothing to update, so this only logs and
                // returns success; installing is left to checkInstallPlugin.
                if (!isPluginInstalled(plugin, null))
                {
                    Logger.i(LiveCloudPluginConstant.TAG, "(%s) (%s) checkUpdatePlugin old plugin not install",
                            ThreadUtils.getCurThreadName(), plugin);
                }
                else if (isPluginInstalled(plugin, version))
                {
                    Logger.i(LiveCloudPluginConstant.TAG, "(%s) (%s) checkUpdatePlugin update new plugin",
                            ThreadUtils.getCurThreadName(), plugin);
                    // The files of the requested version are already on disk, so the update is
                    // local. It is refused with ERROR_LOCAL_UPDATE_OLD_LOADED while the old
                    // library is loaded in the process.
                    if (!isPluginLoaded(plugin))
                    {
                        updateResult = PluginUpdateHelper.updatePlugin(plugin, version);
                    }
                    else
                    {
                        updateResult = LiveCloudPluginConstant.ERROR_LOCAL_UPDATE_OLD_LOADED;
                    }
                    Logger.i(LiveCloudPluginConstant.TAG,
                            "(%s) (%s) checkUpdatePlugin update new plugin, ret=%d",
                            ThreadUtils.getCurThreadName(), plugin, updateResult);
                }
                else
                {
                    Logger.i(LiveCloudPluginConstant.TAG, "(%s) (%s) checkUpdatePlugin download new plugin",
                            ThreadUtils.getCurThreadName(), plugin);
                    // The new version must be downloaded first, so this starts an asynchronous
                    // DT_UPDATE task whose callback only logs. ERROR_SUCCESS therefore means the
                    // task started, not that the update finished; a running task gives
                    // ERROR_INSTALL_RUNNING instead.
                    updateResult = checkInstallPlugin(context, plugin, version, LiveCloudPluginConstant.DT_UPDATE,
                            listener, new LiveCloudPluginCallback()
                            {
                                @Override
                                public void onStart(Context context, String plugin)
                                {
                                    Logger.i(LiveCloudPluginConstant.TAG,
                                            "(%s) (%s) checkInstallPlugin onStart, type=%d",
                                            ThreadUtils.getCurThreadName(), plugin, LiveCloudPluginConstant.DT_UPDATE);
                                }
                                
                                @Override
                                public void onProgress(Context context, String plugin, int progress)
                                {
                                    Logger.d(LiveCloudPluginConstant.TAG,
                                            "(%s) (%s) checkInstallPlugin onProgress, type=%d progress=%d",
                                            ThreadUtils.getCurThreadName(), plugin, LiveCloudPluginConstant.DT_UPDATE,
                                            progress);
                                }
                                
                                @Override
                                public void onComplete(Context context, String plugin, boolean background, int result)
                                {
                                    Logger.i(LiveCloudPluginConstant.TAG,
                                            "(%s) (%s) checkInstallPlugin onComplete, type=%d result=%d",
                                            ThreadUtils.getCurThreadName(), plugin, LiveCloudPluginConstant.DT_UPDATE,
                                            result);
                                }
                                
                                @Override
                                public void onCancel(Context context, String plugin)
                                {
                                    Logger.i(LiveCloudPluginConstant.TAG,
                                            "(%s) (%s) checkInstallPlugin onCancel, type=%d",
                                            ThreadUtils.getCurThreadName(), plugin, LiveCloudPluginConstant.DT_UPDATE);
                                }
                            });
                    Logger.i(LiveCloudPluginConstant.TAG,
                            "(%s) (%s) checkUpdatePlugin download new plugin, ret=%d",
                            ThreadUtils.getCurThreadName(), plugin, updateResult);
                }
            }
        }
        return updateResult;
    }
    
    /**
     * @title 取消下载升级SO插件
     */
    public void cancelInstallOrUpdatePlugin(String plugin)
    {
        Logger.i(LiveCloudPluginConstant.TAG, "(%s) (%s) cancelInstallOrUpdatePlugin",
                ThreadUtils.getCurThreadName(), plugin);
        PluginTask pluginTask = mPluginTasks.get(plugin);
        // cancel(true) makes isCancelled return true, and doInBackground passes that to the helper
        // through PluginRunningListener; AsyncTask then calls onCancelled instead of
        // onPostExecute.
        if (pluginTask != null && pluginTask.task != null && pluginTask.running.get())
        {
            pluginTask.task.cancel(true);
        }
    }
    
    /**
     * @title 将正在运行的下载任务标记为后台任务
     */
    public void backgroundInstallOrUpdatePlugin(String plugin)
    {
        Logger.i(LiveCloudPluginConstant.TAG, "(%s) (%s) backgroundInstallOrUpdatePlugin",
                ThreadUtils.getCurThreadName(), plugin);
        PluginTask pluginTask = mPluginTasks.get(plugin);
        if (pluginTask != null && pluginTask.task != null && pluginTask.running.get())
        {
            // Changes only what is reported: the flag goes to the statistics record and to
            // onComplete, while the download itself continues unchanged.
            pluginTask.task.background(true);
        }
    }
    
    /**
     * @title 删除本地安装的SO插件
     * @return
     */
    public int removePlugin(String plugin)
    {
        if (isInstallDirInvalid())
        {
            return LiveCloudPluginConstant.ERROR_UNKNOWN;
        }
        
        int ret = PluginUpdateHelper.removePlugin(plugin, null);
        // The version in this log is read after the removal, so it shows the state the helper
        // reports afterwards.
        Logger.i(LiveCloudPluginConstant.TAG, "(%s) (%s) removePlugin, version=%s, result=%d",
                ThreadUtils.getCurThreadName(), plugin, PluginUpdateHelper.getPluginVersion(plugin), ret);
        return ret;
    }
    
    /**
     * The one precondition most public methods check first: PluginConfig must supply an install
     * directory.
     */
    private boolean isInstallDirInvalid()
    {
        File intsallDir = PluginConfig.getInstallDir();
        if (intsallDir == null)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Per-name holder kept in mPluginTasks; it outlives each Task, so a later request for the same
     * plugin reuses it.
     */
    private class PluginTask
    {
        public String plugin;
        
        /**
         * Null when no task is active; set by checkInstallPlugin and cleared by Task.clear.
         */
        public Task task;
        
        /**
         * Read by the requesting thread to decide whether to join a running download, and reset by
         * clear from the task's main-thread hooks.
         */
        public AtomicBoolean running = new AtomicBoolean(false);
    }
    
    /**
     * One download run for one plugin and version. The worker thread calls the helper with
     * retries, while the main-thread hooks pass every event to each registered callback.
     */
    private class Task extends AsyncTask<String, Integer, Integer>
    {
        private String plugin;
        
        private String version;
        
        /**
         * Set through background(); read only when the task ends, for the report and for
         * onComplete.
         */
        private AtomicBoolean background;
        
        /**
         * DT_INSTALL or DT_UPDATE; it decides whether any installed version or only the requested
         * one counts as success after failed attempts.
         */
        private int type;
        
        private ILiveCloudPlugin.PluginDownloadListener listener;
        
        /**
         * Guarded by its own monitor because addCallback may run on another thread while the main
         * thread iterates. It is a set, so the same callback added twice is notified once.
         */
        private Set<LiveCloudPluginCallback> callbacks;
        
        private Context context;
        
        private NetReport netReport;
        
        public Task(Context context, String plugin, String version, int type,
                ILiveCloudPlugin.PluginDownloadListener listener, LiveCloudPluginCallback callback)
        {
            this.context = context;
            this.plugin = plugin;
            this.version = version;
            background = new AtomicBoolean(false);
            this.type = type;
            this.listener = listener;
            this.callbacks = new HashSet< LiveCloudPluginCallback >();
            if (callback != null)
            {
                synchronized (callbacks)
                {
                    callbacks.add(callback);
                }
            }
            // Creating the report here measures free space in the install directory when the task
            // is built, not when it starts.
            this.netReport = new NetReport();
        }
        
        public void addCallback(LiveCloudPluginCallback callback)
        {
            if (callback != null)
            {
                synchronized (callbacks)
                {
                    callbacks.add(callback);
                }
            }
        }
        
        public void removeCallback(LiveCloudPluginCallback callback)
        {
            if (callback != null)
            {
                synchronized (callbacks)
                {
                    callbacks.remove(callback);
                }
            }
        }
        
        /**
         * Retries until success, cancellation or the limit. A failure becomes success if a usable
         * plugin is on disk anyway, and after a real failure the helper's plugin config is
         * cleared.
         */
        @Override
        protected Integer doInBackground(String... params)
        {
            int errCode = LiveCloudPluginConstant.ERROR_SUCCESS;
            
            int tryCount = 0;
            // The counter is incremented after the comparison, so the helper receives attempt
            // numbers 1 through PluginConfig.RETRY_COUNT_MAX; with a limit of 3 it is called with
            // 1, 2 and 3 at most.
            while ( tryCount++ < PluginConfig.RETRY_COUNT_MAX)
            {
                errCode = PluginUpdateHelper.checkInstallOrUpdatePlugin(plugin, version, type,
                        tryCount, listener, new PluginRunningListener()
                        {
                            @Override
                            public boolean isCancelled()
                            {
                                return Task.this.isCancelled();
                            }
                            
                            @Override
                            public void onProgress(int progress)
                            {
                                Task.this.publishProgress(progress);
                            }
                        });
                // 成功或取消时退出，其余失败继续重试
                if (errCode == LiveCloudPluginConstant.ERROR_SUCCESS
                        || errCode == LiveCloudPluginConstant.ERROR_CANCEL)
                {
                    break;
                }
            }
            // For DT_INSTALL any installed version is enough. For DT_UPDATE only the requested
            // version counts, so a failed update with only the old version on disk stays a
            // failure.
            if (errCode != LiveCloudPluginConstant.ERROR_SUCCESS
                    && isPluginInstalled(plugin, type == LiveCloudPluginConstant.DT_INSTALL ? null : version))
            {
                errCode = LiveCloudPluginConstant.ERROR_SUCCESS;
            }
            
            // Cancellation keeps the helper's config, while every other failure clears it for this
            // plugin and version.
            if (errCode != LiveCloudPluginConstant.ERROR_SUCCESS
                    && errCode != LiveCloudPluginConstant.ERROR_CANCEL)
            {
                PluginUpdateHelper.clearPluginConfig(plugin, type == LiveCloudPluginConstant.DT_INSTALL ? null : version);
            }
            return errCode;
        }
        
        /**
         * Opens the statistics session before the worker starts, then tells each callback the
         * download began.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            netReport.start(plugin, version, type);
            synchronized (callbacks)
            {
                for (LiveCloudPluginCallback callback : callbacks)
                {
                    if (callback != null)
                    {
                        callback.onStart(context, plugin);
                    }
                }
            }
        }
        
        /**
         * The helper publishes one value at a time, so only the first element is forwarded.
         */
        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
            synchronized (callbacks)
            {
                for (LiveCloudPluginCallback callback : callbacks)
                {
                    if (callback != null)
                    {
                        callback.onProgress(context, plugin, values[0]);
                    }
                }
            }
        }
        
        /**
         * Reports ERROR_CANCEL, frees the holder for a new request and then notifies onCancel;
         * onPostExecute does not run for a cancelled task.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            netReport.stop(LiveCloudPluginConstant.ERROR_CANCEL, background.get());
            clear();
            synchronized (callbacks)
            {
                for (LiveCloudPluginCallback callback : callbacks)
                {
                    if (callback != null)
                    {
                        callback.onCancel(context, plugin);
                    }
                }
            }
        }
        
        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            // The result and the background flag are recorded before any callback runs.
            netReport.stop(result, background.get());
            // Reset first, so that a checkInstallPlugin call made from onComplete, such as a
            // retry, starts a new task instead of joining this finished one.
            clear();
            // Callbacks are called on a copy taken under the lock, so a callback may call
            // addCallback or removeCallback during onComplete without disturbing this loop.
            Set<LiveCloudPluginCallback> cbs = new HashSet< LiveCloudPluginCallback >();
            synchronized (callbacks)
            {
                cbs.addAll(callbacks);
            }
            for (LiveCloudPluginCallback callback : cbs)
            {
                if (callback != null)
                {
                    // A failure followed by a plugin found on disk reaches callbacks as
                    // ERROR_SUCCESS, because doInBackground already rewrote the code.
                    callback.onComplete(context, plugin, background.get(), result);
                }
            }
        }
        
        /**
         * Called by backgroundInstallOrUpdatePlugin on a running task; the value is atomic because
         * it may be set from a thread other than the one that reads it.
         */
        public void background(boolean enable)
        {
            background.set(enable);
        }
        
        /**
         * Works through the map by plugin name, leaving the holder in place for the next
         * checkInstallPlugin call while dropping this Task from it.
         */
        private void clear()
        {
            PluginTask pluginTask = mPluginTasks.get(plugin);
            if (pluginTask != null)
            {
                pluginTask.running.set(false);
                pluginTask.task = null;
            }
        }
    }
    
    /**
     * Statistics for one task: a session id and the free space are fixed at construction, start
     * opens a session, and stop sends the duration and result.
     */
    private static class NetReport
    {
        private boolean start;

        private String sid;
        
        private long space;
        
        private long time;
        
        private String plugin;
        
        private String plugin_ver;
        
        private String plugin_dt;
        
        public NetReport()
        {
            // The session id is the MD5 of the current time in milliseconds followed by a random
            // int, so tasks created in the same millisecond still get distinct ids in practice.
            this.sid = MD5.encryptMD5(String.valueOf(System.currentTimeMillis())
                    + String.valueOf(new Random().nextInt()));
            // Any failure here, including a missing install directory, records -1 as the free
            // space.
            try
            {
                this.space = DiskUtils.getFreeSpaces(PluginConfig.getInstallDir().getAbsolutePath());
            }
            catch ( Throwable e)
            {
                this.space = -1;
            }
        }
        
        /**
         * Saves the fields that stop reuses; if anything throws, start stays false and stop takes
         * the session-less path.
         */
        public void start(String plugin, String pluginVer, int dt)
        {
            try
            {
                
                String network = NetUtil.getNetworkTypeName(PluginConfig.getAppContext());
                this.time = System.currentTimeMillis();
                this.plugin = plugin;
                this.plugin_ver = pluginVer;
                // Any type other than DT_INSTALL is reported as "update".
                this.plugin_dt = (dt == LiveCloudPluginConstant.DT_INSTALL ? "install" : "update");
                Map<String, String> query = new HashMap< String, String >();
                query.put("module", "tools");
                query.put("sdk_ver", Stats.getVersion());
                query.put("plugin", plugin);
                query.put("plugin_ver", plugin_ver);
                query.put("plugin_dt", plugin_dt);
                query.put("plugin_space", String.valueOf(space));
                // Records whether Stats opened the session; stop chooses its path from this.
                this.start = Stats.sessionStart(sid, null, null, network, null, query);
            }
            catch (Throwable e)
            {
                this.start = false;
            }
        }
        
        /**
         * Sends the result code together with the milliseconds elapsed since start and the
         * background flag.
         */
        public void stop(int error, boolean bg)
        {
            // Without a session, all fields go out in one notifyWithoutJni call, and there is no
            // session to stop.
            if (!start)
            {
                Map<String, String> log = new HashMap< String, String >();
                log.put("module", "tools");
                log.put("sdk_ver", Stats.getVersion());
                log.put("plugin", plugin);
                log.put("plugin_ver", plugin_ver);
                log.put("plugin_dt", plugin_dt);
                log.put("plugin_space", String.valueOf(space));
                log.put("plugin_time", String.valueOf(System.currentTimeMillis() - time));
                log.put("plugin_bg", String.valueOf(bg));
                Stats.notifyWithoutJni("debug", "plugin", "404", error, log);
                return;
            }
            
            try
            {
                Map<String, String> query = new HashMap< String, String >();
                query.put("plugin_time", String.valueOf(System.currentTimeMillis() - time));
                query.put("plugin_bg", String.valueOf(bg));
                // Each entry becomes "&key=value" with its value encoded, so a 1500 ms foreground
                // run gives "&plugin_time=1500&plugin_bg=false", in HashMap iteration order.
                StringBuilder log = new StringBuilder();
                for (Map.Entry<String, String> ent : query.entrySet())
                {
                    log.append("&").append(ent.getKey()).append("=")
                            .append(UrlSafeEncode.encode(ent.getValue()));
                }
                Stats.notifyCommonStat(sid, "plugin", 404, error, log.toString());
                // The result is attached first, and then the session is stopped and destroyed in
                // that order.
                Stats.sessionStop(sid);
                Stats.sessionDestroy(sid);
            }
            catch (Throwable e)
            {
            }
        }
    }
}
