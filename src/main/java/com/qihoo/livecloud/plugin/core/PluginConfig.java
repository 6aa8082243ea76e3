/*
 * Keeps process-wide plugin settings in static fields: the application context and install
 * directory from init, plus config download urls and retry limits that callers may overwrite.
 */
package com.qihoo.livecloud.plugin.core;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.livecloud.tools.Logger;

import java.io.File;

public class PluginConfig {

    private static Context mContext;
    private static String mInstallDir;

    public static void init(Context context, String installDir) {
        synchronized (PluginConfig.class) {
            if (context == null) {
                Logger.e("Logger", "PluginConfig init context=" + context);
                throw new NullPointerException("context is null");
            }
            // Keeping the application context, not the caller's, stops a static field from holding
            // an Activity alive.
            mContext = context.getApplicationContext();
            mInstallDir = installDir;
        }
    }

    public static Context getAppContext() {
        return mContext;
    }

    public static File getInstallDir() {
        File path;
        if(!TextUtils.isEmpty(mInstallDir)){
            // A set directory is created with its parents when missing; a null or empty one falls
            // to the else branch.
            path = new File(mInstallDir);
            if(!path.exists())
                path.mkdirs();
        }else{
            // This needs init to have run first, since the stored context is null until then.
            path = getAppContext().getFilesDir();
        }
        return path;
    }

    static String URL_PLUGIN_CONFIG = "http://plugin-config.example/Object.getFile/livecloudsdk/";
    static String URL_BACKUP_PLUGIN_CONFIG = "http://plugin-config-backup.example/Object.getFile/livecloudsdk/";

    /**
     * Points the config downloads at another host; the zip urls in a config are full urls.
     */
    public static void setConfigUrl(String url, String backupUrl) {
        URL_PLUGIN_CONFIG = url;
        URL_BACKUP_PLUGIN_CONFIG = backupUrl;
    }

    public static int RETRY_COUNT_MAX = 3;
    static int RETRY_COUNT_SWITCH_BACKUP = 3;

}
