/*
 * Makes sure the native tools library is loaded before queued work runs. The static flag is
 * checked first, then a local load of "transcore" is tried, and only if both fail does control
 * fall through to the plugin path. In the plugin path an installed plugin is loaded directly;
 * otherwise it is downloaded, then loaded inside the completion callback. RunnableManager.runAll
 * is reached only in the two early paths where the library is already available. Every plugin load
 * or download failure is logged and reported through SoErrorReport under its own KEY_ constant.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;

import com.qihoo.livecloud.plugin.ILiveCloudPlugin;

/**
 * tools so库的加载：本地加载，以及插件的安装、下载和加载
 */
public class SoLoadTool {
    static String TAG = "LiveCloudPlugin";
    /**
     * Static and shared by all callers; it is set to true by isSoLoaded or by a successful plugin
     * load, and nothing here resets it.
     */
    private static boolean mLibraryLoaded = false;

    /**
     * Once the flag is true the result is cached and Stats is no longer asked; while it is false,
     * each call asks Stats again.
     */
    public static boolean isSoLoaded(){
        if (!mLibraryLoaded) {
            mLibraryLoaded = Stats.isSoLoaded();
        }
        return mLibraryLoaded;
    }

    public static void verifyLibrary(final Context context) {
        if (isSoLoaded()) {
            RunnableManager.getInstance().runAll();
            return;
        }
        // A synchronous load attempt, so the isSoLoaded check that follows sees its result at
        // once.
        LocalSoLoadManager.getInstance().loadSoSync("transcore");
        if (isSoLoaded()){
            RunnableManager.getInstance().runAll();
            return;
        }
        // 开始加载插件
        final QHVCToolsPlugin qhvcToolsPlugin = QHVCToolsPlugin.getInstance();
        // 设置默认插件库是否已安装
        qhvcToolsPlugin.setDefaultPluginInstalled(mLibraryLoaded);
        if (mLibraryLoaded) {
            Logger.d(TAG, "tools library exist");
            return;
        }
        if (qhvcToolsPlugin.isPluginInstalled()) {
            int result = qhvcToolsPlugin.loadPlugin();
            if (result == ILiveCloudPlugin.ERROR_SUCCESS) {
                mLibraryLoaded = true;
                Logger.d(TAG, "tools library load success");

            } else {
                Logger.e(TAG, "tools library load failed, ret="+result);
                SoErrorReport.report(SoErrorReport.KEY_PLUGIN_LAOD_INSTALLED_SO,result,false,false);
            }
        } else {
            // The download finishes asynchronously, so verifyLibrary returns before the callback
            // sets mLibraryLoaded.
            qhvcToolsPlugin.checkInstallPlugin(context, new ILiveCloudPlugin.PluginCallback() {
                @Override
                public void onStart(Context context) {
                    Logger.d(TAG, "tools library download start");
                }

                @Override
                public void onProgress(Context context, int progress) {
                    Logger.d(TAG, "tools library download progress, progress=" + progress);
                }

                @Override
                public void onComplete(Context context, boolean background, int result) {
                    Logger.i(TAG, "tools library download complete, background: " + background + ", result: " + result);
                    // Loading is attempted only after a successful download. A failed download and
                    // a failed load after download are reported under different keys, which lets
                    // the two cases be told apart.
                    if (result == ILiveCloudPlugin.ERROR_SUCCESS) {
                        result = qhvcToolsPlugin.loadPlugin();
                        if (result == ILiveCloudPlugin.ERROR_SUCCESS) {
                            mLibraryLoaded = true;
                            Logger.d(TAG, "tools library load success");
                        } else {
                            Logger.e(TAG, "tools library load failed, ret="+result);
                            SoErrorReport.report(SoErrorReport.KEY_PLUGIN_DOWNLOAD_AND_LOAD_SO,result,false,false);
                        }
                    } else {
                        Logger.e(TAG, "tools library download failed, ret="+result);
                        SoErrorReport.report(SoErrorReport.KEY_PLUGIN_DOWNLOAD_FAILED,result,false,false);
                    }
                }

                @Override
                public void onCancel(Context context) {
                    Logger.d(TAG, "tools library download cancel");
                }
            });
        }
    }
}
