/*
 * Makes the "qycodec" native library available. supportQy265dec first tries a bundled copy with
 * System.loadLibrary, and otherwise reports whether a downloaded plugin is installed.
 * downloadAndInstall runs initProxy one task at a time. That path succeeds at once for a default
 * install, loads an installed plugin, or else downloads the plugin and loads it in onComplete. All
 * logging goes through MyLog and appears only after setDebug(true).
 */
package com.qihoo.videocloud;

import android.content.Context;
import android.util.Log;

import com.qihoo.livecloud.plugin.ILiveCloudPlugin;

public class QHVCQyCodec {
    private static final String TAG = "QY_CODEC";

    /**
     * Set while a download/install task runs and cleared in either callback. A call made while it
     * is set only logs.
     */
    private static volatile boolean sTaskDoing = false;

    public static void downloadAndInstall(Context context) {
        MyLog.i(TAG, "download and install");
        if ( !sTaskDoing) {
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

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    private interface Callback {
        void onSuccess();

        void onFailed(int errCode);
    }

    /**
     * In the first two branches the callback is invoked synchronously; in the third it is invoked
     * later from the plugin's onComplete or onCancel, while onStart and onProgress only log.
     */
    private static void initProxy(Context context, final Callback callback) {

        final QHVCQyCodecPlugin liveCloudPlugin = QHVCQyCodecPlugin.getInstance();
        if (liveCloudPlugin.isDefaultPluginInstalled()) { // default installed
            MyLog.d(TAG, "default %s plugin installed", QY_CODEC);
            callback.onSuccess();
        } else if (liveCloudPlugin.isPluginInstalled()) { // load so
            int ret = liveCloudPlugin.loadPlugin();
            if (ret == ILiveCloudPlugin.ERROR_SUCCESS) {
                MyLog.d(TAG, "%s plugin valid, version=%s",
                        QY_CODEC, liveCloudPlugin.getPluginVersion());
                callback.onSuccess();
            } else {
                MyLog.d(TAG, "%s plugin load failed, result=%d", QY_CODEC, ret);
                callback.onFailed(ret);
            }
        } else { // install
            liveCloudPlugin.checkInstallPlugin(context, new ILiveCloudPlugin.PluginCallback() {
                public void onStart(Context context) {
                    MyLog.d(TAG, "%s plugin onStart", QY_CODEC);
                }

                public void onProgress(Context context, int progress) {
                    MyLog.d(TAG, "%s plugin onProgress, progress=%d",
                            QY_CODEC, progress);
                }

                @Override
                public void onComplete(Context context, boolean background, int result) {
                    MyLog.d(TAG, "%s plugin onComplete, background=%b, result=%d",
                            QY_CODEC, background, result);
                    // After a successful install the plugin still has to be loaded; a failed
                    // install result is passed on unchanged as the error code.
                    if (result == ILiveCloudPlugin.ERROR_SUCCESS) {
                        int ret = liveCloudPlugin.loadPlugin();
                        if (ret == ILiveCloudPlugin.ERROR_SUCCESS) {
                            MyLog.d(TAG, "%s plugin onComplete load success", QY_CODEC);
                            callback.onSuccess();
                        } else {
                            MyLog.e(TAG, "%s plugin onComplete load failed, result=%d",
                                    QY_CODEC, ret);
                            callback.onFailed(ret);
                        }
                    } else {
                        MyLog.e(TAG, "%s plugin onComplete failed, result=%d", QY_CODEC, result);
                        callback.onFailed(result);
                    }
                }

                public void onCancel(Context context) {
                    MyLog.d(TAG, "%s plugin onCancel", QY_CODEC);
                    // Cancellation is reported as a failure, which also clears sTaskDoing.
                    callback.onFailed(ILiveCloudPlugin.ERROR_CANCEL);
                }
            });
        }
    }

    /**
     * Singleton plugin registered under the "qycodec" tag, with VERSION passed for both version
     * arguments.
     */
    private static class QHVCQyCodecPlugin extends ILiveCloudPlugin {
        private static final String VERSION = "2.6.1.18042402";

        private static QHVCQyCodecPlugin sInstance = null;

        QHVCQyCodecPlugin() {
            super(QY_CODEC, VERSION, VERSION, 448023);
        }

        public static synchronized QHVCQyCodecPlugin getInstance() {
            if (sInstance == null)
                sInstance = new QHVCQyCodecPlugin();
            return sInstance;
        }
    }

    /**
     * Each method drops its message unless sDebug is set, and the formatted variants call
     * String.format only when logging is enabled.
     */
    private static class MyLog {
        public static void d(String subTag, String msg) {
            if (sDebug) {
                Log.d(subTag, msg);
            }
        }

        public static void d(String subTag, String format, Object... args) {
            if (sDebug) {
                Log.d(subTag, String.format(format, args));
            }
        }

        public static void i(String subTag, String msg) {
            if (sDebug) {
                Log.i(subTag, msg);
            }
        }

        public static void i(String subTag, String format, Object... args) {
            if (sDebug) {
                Log.i(subTag, String.format(format, args));
            }
        }

        public static void e(String subTag, String msg) {
            if (sDebug) {
                Log.e(subTag, msg);
            }
        }

        public static void e(String subTag, String format, Object... args) {
            if (sDebug) {
                Log.e(subTag, String.format(format, args));
            }
        }
    }

    private static final String QY_CODEC = "qycodec";

    private static final String PLUGIN = QY_CODEC;
    private static final String VERSION = QHVCQyCodecPlugin.VERSION;

    private static boolean sDebug = false;
    /**
     * Caches only a positive result.
     */
    private static boolean sIsQyCodecValid = false;

    /**
     * A false result is not cached, so each later call tries the library and the plugin check
     * again; once true, it returns true without checking.
     */
    public static boolean supportQy265dec(Context context) {
        if ( !sIsQyCodecValid) { // first
            boolean isValid = false;
            try {
                MyLog.i(TAG, "load library: " + QY_CODEC);
                // Any Throwable, for example an UnsatisfiedLinkError when the library is not
                // bundled, skips the default-installed marking.
                System.loadLibrary(QY_CODEC);
                QHVCQyCodecPlugin.getInstance().setDefaultPluginInstalled(true);
                isValid = true;
            } catch (Throwable ignore) {
                // fall back to the downloadable plugin below
            }
            if ( !isValid) {
                QHVCQyCodecPlugin plugin = QHVCQyCodecPlugin.getInstance();
                // Marks the default as absent so that initProxy takes the load or install path.
                plugin.setDefaultPluginInstalled(false);
                isValid = plugin.isPluginInstalled();
            }
            sIsQyCodecValid = isValid;
            return sIsQyCodecValid;
        } else {
            return true;
        }
    }
}
