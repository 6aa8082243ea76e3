/*
 * Holds process-wide plugin settings: primary and backup CDN base URLs, retry limits, and the
 * application context plus install directory set by init. init must run first. Otherwise
 * getAppContext returns null, and getInstallDir throws a NullPointerException when no directory
 * was configured.
 */
package com.qihoo.livecloud.plugin.core;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.livecloud.tools.Logger;

import java.io.File;

public class PluginConfig {
    static String URL_PLUGIN_CONFIG = "https://cdn.example/Object.getFile/livecloudsdk/";
    static String URL_BACKUP_PLUGIN_CONFIG = "https://cdn-backup.example/Object.getFile/livecloudsdk/";
    public static int RETRY_COUNT_MAX = 3;
    static int RETRY_COUNT_SWITCH_BACKUP = 3;
    private static Context mContext = null;
    private static String mInstallDir = null;

    public static void init(Context context, String dir) {
        synchronized (PluginConfig.class) {
            if (context == null) {
                Logger.e("Logger", "PluginConfig init context=" + context);
                throw new NullPointerException("context is null");
            }

            // Keeping the application context rather than the given one avoids holding a
            // shorter-lived context such as an Activity.
            mContext = context.getApplicationContext();
            mInstallDir = dir;
        }
    }

    public static Context getAppContext() {
        return mContext;
    }

    public static File getInstallDir() {
        File installDir;
        // A configured directory is created if missing, and the result of mkdirs is not checked.
        // Without a configured directory, the app's internal files directory is used.
        if (!TextUtils.isEmpty(mInstallDir)) {
            installDir = new File(mInstallDir);
            if (!installDir.exists()) {
                installDir.mkdirs();
            }
        } else {
            installDir = getAppContext().getFilesDir();
        }
        return installDir;
    }

}
