/*
 * Makes a native decoder library named by LENT_CODEC available and reports whether it can be used.
 * supportLent265dec first looks for the library in the app's native library directory; if it is
 * there, it marks the shared plugin singleton as default-installed. Otherwise it asks whether a
 * downloaded plugin is installed, and caches only a positive answer. downloadAndInstall runs
 * initProxy, which succeeds at once for a default-installed plugin, loads an installed one, or has
 * the plugin base class check and install before loading. A volatile flag stops overlapping
 * install tasks, and MyLog prints only after setDebug(true).
 */
package com.qihoo.videocloud;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.livecloud.plugin.ILiveCloudPlugin;
import com.qihoo.livecloud.plugin.core.PluginDownloadHelper;

import java.io.File;

public class QHVCLentCodec {

    private static final String TAG = "LENT_CODEC";

    /**
     * Gates every MyLog call; it starts false, so nothing is logged until setDebug(true).
     */
    private static boolean sDebug = false;

    /**
     * 解码器插件名
     */
    public static final String LENT_CODEC = "lenthevcdec";

    /**
     * 解码器版本号
     */
    private static final String VERSION = "6.5.40.18080301";

    public static void setDebug(boolean mode) {
        sDebug = mode;
    }

    /**
     * 解码器下载安装 异步
     *
     * @param context
     */
    public static void downloadAndInstall(Context context) {
        MyLog.i(TAG, "download and install");
        // Refuses to start a second install while one is pending. Both callback branches clear the
        // flag, so a later call can retry after a failure.
        if (!sTaskDoing) {
            sTaskDoing = true;
            initProxy(context, new Callback() {
                @Override
                public void onSuccess() {
                    MyLog.i(TAG, "on success");
                    sTaskDoing = false;
                }

                @Override
                public void onFailed(int errCode) {
                    MyLog.i(TAG, "not init, because ret=" + errCode);
                    sTaskDoing = false;
                }
            });
        } else {
            MyLog.i(TAG, "download and install. task doing...");
        }
    }

    /**
     * Volatile so that a clear made inside a plugin callback is seen by the next caller, even on
     * another thread.
     */
    private static volatile boolean sTaskDoing = false;

    /**
     * Reduces the plugin outcomes to success or a failure code, so downloadAndInstall only has to
     * reset its flag.
     */
    private interface Callback {
        void onSuccess();

        void onFailed(int errCode);
    }

    private static void initProxy(Context context, final Callback callback) {
        final QHVCLentCodecPlugin liveCloudPlugin = QHVCLentCodecPlugin.getInstance();
        // Default-installed is set only by supportLent265dec, when the library ships in the APK.
        // In that case nothing needs loading or downloading, and success is reported
        // synchronously.
        if (liveCloudPlugin.isDefaultPluginInstalled()) {
            MyLog.d(TAG, "default %s plugin installed", LENT_CODEC);
            callback.onSuccess();
        } else {
            if (liveCloudPlugin.isPluginInstalled()) {
                // An installed but unloaded plugin is loaded right away. Any result other than
                // ERROR_SUCCESS is passed on unchanged as the failure code.
                int result = liveCloudPlugin.loadPlugin();
                if (result == ILiveCloudPlugin.ERROR_SUCCESS) {
                    MyLog.d(TAG, "%s plugin valid, version=%s", LENT_CODEC, liveCloudPlugin.getPluginVersion());
                    callback.onSuccess();
                } else {
                    MyLog.d(TAG, "%s plugin load failed, result=%d", LENT_CODEC, result);
                    callback.onFailed(result);
                }
            } else {
                // The library is neither bundled nor installed, so the base class checks and
                // installs it and the callback decides the outcome. onStart and onProgress only
                // log.
                liveCloudPlugin.checkInstallPlugin(context, new ILiveCloudPlugin.PluginCallback() {
                    public void onStart(Context context) {
                        MyLog.d(TAG, "%s plugin onStart", LENT_CODEC);
                    }

                    public void onProgress(Context context, int progress) {
                        MyLog.d(TAG, "%s plugin onProgress, progress=%d", LENT_CODEC, progress);
                    }

                    @Override
                    public void onComplete(Context context, boolean background, int result) {
                        MyLog.d(TAG, "%s plugin onComplete, background=%b, result=%d", LENT_CODEC, background, result);
                        if (result == ILiveCloudPlugin.ERROR_SUCCESS) {
                            // A finished install is not yet usable, so the plugin is loaded before
                            // success is reported. An install failure skips the load and forwards
                            // the install result instead.
                            int ret = liveCloudPlugin.loadPlugin();
                            if (ret == ILiveCloudPlugin.ERROR_SUCCESS) {
                                MyLog.d(TAG, "%s plugin onComplete load success", LENT_CODEC);
                                callback.onSuccess();
                            } else {
                                MyLog.e(TAG, "%s plugin onComplete load failed, result=%d", LENT_CODEC, ret);
                                callback.onFailed(ret);
                            }
                        } else {
                            MyLog.e(TAG, "%s plugin onComplete failed, result=%d", LENT_CODEC, result);
                            callback.onFailed(result);
                        }
                    }

                    public void onCancel(Context context) {
                        MyLog.d(TAG, "%s plugin onCancel", LENT_CODEC);
                        // Cancellation counts as a failure carrying ERROR_CANCEL, which also
                        // clears sTaskDoing in downloadAndInstall.
                        callback.onFailed(ILiveCloudPlugin.ERROR_CANCEL);
                    }
                });
            }
        }
    }

/************************************* Check Lent so ***************************************/

    /**
     * 缓存lent解码器已确认可用的结果
     */
    private static boolean sIsLentCodecValid = false;

    /**
     * 判断lent265是否可用
     *
     * @return true or false
     */
    public static boolean supportLent265dec(Context context) {
        // Only a positive answer is cached. A false result is recomputed on every call, so a
        // plugin installed later is noticed.
        if (!sIsLentCodecValid) {
            boolean isValid = false;
            try {
                MyLog.i(TAG, "load library: " + LENT_CODEC);
                if (isLentSoInApk(context)) {
                    // Marking the shared plugin as default-installed lets initProxy report success
                    // without loading or downloading anything.
                    QHVCLentCodecPlugin.getInstance().setDefaultPluginInstalled(true);
                    isValid = true;
                }
            } catch (Throwable ignore) {
                isValid = false;
            }

            if (!isValid) {
                QHVCLentCodecPlugin liveCloudPlugin = QHVCLentCodecPlugin.getInstance();
                // Reset so that initProxy does not treat an absent bundled library as
                // default-installed.
                liveCloudPlugin.setDefaultPluginInstalled(false);
                // Being installed is enough for a true result here; this method never loads the
                // plugin, which is left to initProxy.
                isValid = liveCloudPlugin.isPluginInstalled();
            }
            sIsLentCodecValid = isValid;
            return isValid;
        } else {
            return true;
        }

    }

    /**
     * @return lent库安装目录
     */
    public static String getLentSoInstallPath(Context context) {
        // Returns the native library directory with File.separator appended, ready for a file name
        // to be concatenated. It returns null for a null context, an empty directory string or any
        // Throwable.
        try {
            if (null == context) {
                return null;
            } else {
                String libraryPath = context.getApplicationInfo().nativeLibraryDir;
                if (TextUtils.isEmpty(libraryPath)) {
                    return null;
                }
                libraryPath += File.separator;
                return libraryPath;
            }
        } catch (final Throwable e) {
            return null;
        }

    }

    /**
     * @param context
     * @return lent库是否随apk安装
     */
    public static boolean isLentSoInApk(Context context) {
        if (null != context) {
            String libraryPath = getLentSoInstallPath(context);
            if (!TextUtils.isEmpty(libraryPath)) {
                // With LENT_CODEC as shown, this checks for liblenthevcdec.so directly inside the
                // native library directory. A null context, no directory or a missing file all
                // give false.
                String lentPath = libraryPath + "lib" + LENT_CODEC + ".so";
                File file = new File(lentPath);
                if (file.exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lent解码器下载管理
     */
    private static class QHVCLentCodecPlugin extends ILiveCloudPlugin {

        private static QHVCLentCodecPlugin sInstance = null;

        QHVCLentCodecPlugin() {
            super(LENT_CODEC, VERSION, VERSION, 172032L);
        }

        /**
         * Synchronized lazy creation yields one shared instance. The default-installed flag that
         * supportLent265dec sets is therefore the same one initProxy reads.
         */
        public static synchronized QHVCLentCodecPlugin getInstance() {
            if (sInstance == null) {
                sInstance = new QHVCLentCodecPlugin();
            }
            return sInstance;
        }
    }

    public static String getPluginDir () {
        return PluginDownloadHelper.getPluginDir();
    }

    private static class MyLog {
        public static void d(String tag, String msg) {
            if (sDebug) {
                Log.d(tag, msg);
            }
        }

        /**
         * String.format runs only when sDebug is true, so the %s, %d and %b patterns above cost
         * nothing while logging is off.
         */
        public static void d(String tag, String msg, Object... args) {
            if (sDebug) {
                Log.d(tag, String.format(msg, args));
            }
        }

        public static void i(String tag, String msg) {
            if (sDebug) {
                Log.i(tag, msg);
            }
        }

        public static void i(String tag, String msg, Object... args) {
            if (sDebug) {
                Log.i(tag, String.format(msg, args));
            }
        }

        public static void e(String tag, String msg) {
            if (sDebug) {
                Log.e(tag, msg);
            }
        }

        public static void e(String tag, String msg, Object... args) {
            if (sDebug) {
                Log.e(tag, String.format(msg, args));
            }
        }
    }
}
