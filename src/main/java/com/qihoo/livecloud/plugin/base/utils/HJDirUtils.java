/*
 * Builds and caches the SDK's working directory and its named subdirectories for logs, media and
 * resources. getBaseDir picks external storage under the app's package name when an SD card is
 * available, otherwise an app-private dir, and caches the result in BASE_DIR. Every dir getter
 * creates its directory on each call and returns a path ending with a separator.
 */
package com.qihoo.livecloud.plugin.base.utils;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.livecloud.plugin.core.PluginConfig;
import com.qihoo.livecloud.utils.DiskUtils;
import com.qihoo.livecloud.utils.FileUtils;

import java.io.File;

public class HJDirUtils {

    private static final String SDK_DIR_ROOT = "LiveCloud";
    /**
     * Set once by getBaseDir and reused afterwards; it is not recomputed if SD card availability
     * changes later.
     */
    private static String BASE_DIR = null;

    public static final long LOG_LENGTH_MAX = 5 * 1024 * 1024;
    private static String APP_DIR = "";

    public static String getBaseDir() {
        if (!TextUtils.isEmpty(BASE_DIR)) {
            // Recreated on each call in case it was deleted since first use.
            FileUtils.createDir(BASE_DIR);
            return BASE_DIR;
        }
        StringBuilder path = new StringBuilder();
        if (DiskUtils.checkSDCard()) {
            path.append(DiskUtils.getSdcardDir()).append(File.separator);
            // An empty APP_DIR falls back to the package name, e.g.
            // <sdcard>/com.example.app/LiveCloud/.
            if (TextUtils.isEmpty(APP_DIR)) {
                path.append(PluginConfig.getAppContext().getPackageName());
            } else {
                path.append(APP_DIR);
            }

            path.append(File.separator).append(SDK_DIR_ROOT);
        } else {
            // Context.getDir creates the dir if needed, and Android prefixes its name with "app_".
            path.append(PluginConfig.getAppContext().getDir(SDK_DIR_ROOT, Context.MODE_PRIVATE));
        }
        path.append(File.separator);
        FileUtils.createDir(path.toString());
        BASE_DIR = path.toString();
        return BASE_DIR;
    }

    public static String getPrivateCacheDir() {
        return PluginConfig.getAppContext().getCacheDir().getAbsolutePath();
    }

    public static String getLogDir() {
        String path = new File(getBaseDir(), "log").getAbsolutePath() + File.separator;
        FileUtils.createDir(path);
        return path;
    }
    
    public static String getChatLogDir() {
        // Log subfolders nest under log/, e.g. <base>/log/chat/.
        String path = new File(getLogDir(), "chat").getAbsolutePath() + File.separator;
        FileUtils.createDir(path);
        return path;
    }

    public static String getPushLogDir() {
        String path = new File(getLogDir(), "push").getAbsolutePath() + File.separator;
        FileUtils.createDir(path);
        return path;
    }

    public static String getCrashDir() {
        String path = new File(getLogDir(), "crash").getAbsolutePath() + File.separator;
        FileUtils.createDir(path);
        return path;
    }

    public static String getSubtitleDir() {
        String path = new File(getBaseDir(), "subtitle").getAbsolutePath() + File.separator;
        FileUtils.createDir(path);
        return path;
    }

    public static String getVideoDir() {
        String path = new File(getBaseDir(), "video").getAbsolutePath() + File.separator;
        FileUtils.createDir(path);
        return path;
    }

    public static String getPictureDir() {
        String path = new File(getBaseDir(), "picture").getAbsolutePath() + File.separator;
        FileUtils.createDir(path);
        return path;
    }

    /**
     * A single file path directly in the base dir; unlike the dir getters, nothing is created
     * here.
     */
    public static String getShareScreenPath() {
        return getBaseDir() + "share_screen.jpg";
    }

    public static String getFaceuDir() {
        String path = new File(getBaseDir(), "faceeff").getAbsolutePath() + File.separator;
        FileUtils.createDir(path);
        return path;
    }
    public static String getResourceDir() {
        String path = new File(getBaseDir(), "resource").getAbsolutePath() + File.separator;
        FileUtils.createDir(path);
        return path;
    }
}
