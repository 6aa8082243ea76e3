/*
 * Decides how the native tools library gets into the process and records when it has. isSoLoaded
 * probes Stats and caches only a positive result, so a failed probe is retried on the next call.
 * verifyLibrary uses that check, then either loads an already installed plugin or asks the plugin
 * to download and install first, loading it in the completion callback. On a successful load it
 * sets the flag and runs the runnables queued in RunnableManager, which is where Stats parks work
 * requested before the library was present. Failures are logged and sent to SoErrorReport with a
 * tag naming the stage.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;

import com.qihoo.livecloud.plugin.ILiveCloudPlugin;

/**
 * 根据插件信息判断加载
 */
public class SoLoadTool {
    static String TAG = "LiveCloudPlugin";
    /**
     * Becomes true once a probe or a plugin load succeeds and is never reset to false in this
     * class.
     */
    private static boolean mLibraryLoaded = false;

    public static boolean isSoLoaded() {
        if (!mLibraryLoaded) {
            mLibraryLoaded = Stats.isSoLoaded();
        }
        return mLibraryLoaded;
    }

    public static void verifyLibrary(Context context) {
        if (isSoLoaded()) {
            return;
        }
        final QHVCToolsPlugin qhvcToolsPlugin = QHVCToolsPlugin.getInstance();
        qhvcToolsPlugin.setDefaultPluginInstalled(mLibraryLoaded);
        if (mLibraryLoaded) {
            Logger.d(TAG, "tools library exist");
        } else if (qhvcToolsPlugin.isPluginInstalled()) {
            int ret = qhvcToolsPlugin.loadPlugin();
            if (ret == 0) {
                mLibraryLoaded = true;
                // Drains the work Stats queued while the library was absent, such as the deferred
                // start-up and report-URL runnables.
                RunnableManager.getInstance().runAll();
                Logger.d(TAG, "tools library load success");
            } else {
                Logger.e(TAG, "tools library load failed, ret=" + ret);
                SoErrorReport.report("pluinLoadInstalledSo", ret, false, false);
            }
        } else {
            qhvcToolsPlugin.checkInstallOrUpdatePlugin(context, new ILiveCloudPlugin.PluginCallback() {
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
                    if (result == 0) {
                        // A download result of 0 is treated as success; only then is the plugin
                        // loaded, with the same success and failure steps as the installed path.
                        int loadResult = qhvcToolsPlugin.loadPlugin();
                        if (loadResult == 0) {
                            mLibraryLoaded = true;
                            RunnableManager.getInstance().runAll();
                            Logger.d(TAG, "tools library load success");
                        } else {
                            Logger.e(TAG, "tools library load failed, ret=" + loadResult);
                            SoErrorReport.report("pluinDownloadAndLoadSo", loadResult, false, false);
                        }
                    } else {
                        Logger.e(TAG, "tools library download failed, ret=" + result);
                        SoErrorReport.report("pluinDownloadFailed", result, false, false);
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
