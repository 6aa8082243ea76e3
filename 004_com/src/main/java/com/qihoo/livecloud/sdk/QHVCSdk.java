/*
 * Process-wide singleton that starts the SDK from a QHVCSdkConfig. It keeps the application
 * context and the config, sets the plugin install directory, records the tools version, starts
 * native library loading, and sets up logging, crash handling and network-change tracking. Last,
 * it reports app start to Stats. Logging is set up in two stages: Java-side switches apply at
 * once, while native log levels and the native log callback are applied only once Stats reports
 * the native library loaded. Network changes are written back into the shared config, so init must
 * run before getConfig or the listener hold anything useful.
 */
package com.qihoo.livecloud.sdk;

import android.content.Context;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.qihoo.livecloud.crashupload.DefaultExceptionHandler;
import com.qihoo.livecloud.network.NetworkStateMonitor;
import com.qihoo.livecloud.plugin.core.PluginConfig;
import com.qihoo.livecloud.tools.LocalSoLoadManager;
import com.qihoo.livecloud.tools.LogEntry;
import com.qihoo.livecloud.tools.LogPrintCallBack;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.ModuleVersion;
import com.qihoo.livecloud.tools.RunnableManager;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.tools.Version;

public class QHVCSdk {

    private static final String TAG = QHVCSdk.class.getSimpleName();
    private Context context;
    private QHVCSdkConfig config;

    /**
     * Volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a reference to a partly constructed object.
     */
    private static volatile QHVCSdk instance;
    private static final String ERROR_INIT_CONFIG_WITH_NULL = "QHVCSdk configuration can not be initialized with null";

    /**
     * 获取QHVCSdk实例
     */
    public static QHVCSdk getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (QHVCSdk.class) {
                if (instance == null) {
                    instance = new QHVCSdk();
                }
            }
        }
        return instance;
    }

    /**
     * Protected rather than private, so subclasses can exist, but getInstance only ever creates a
     * plain QHVCSdk.
     */
    protected QHVCSdk() {

    }

    public synchronized void init(@NonNull QHVCSdkConfig config) {
        // @NonNull is only an annotation, so this explicit check is what turns a null config into
        // an IllegalArgumentException. A config whose getContext() is null still fails on the next
        // line.
        if (config == null) {
            throw new IllegalArgumentException(ERROR_INIT_CONFIG_WITH_NULL);
        }

        // Storing the application context ties the singleton to the application's lifetime rather
        // than to whatever Context the caller passed.
        this.context = config.getContext().getApplicationContext();
        this.config = config;
        //设置插件下载的安装路径
        PluginConfig.init(context, config.getPluginInstallDir());

        ModuleVersion.setToolsVersion(getVersion());

        //初始化本地so库加载管理
        LocalSoLoadManager.getInstance().init(config.getContext());

        //初始化日志
        logInit();

        // Logged only after logInit, so the enable/disable switch from DebugUtils already applies
        // to this line.
        Logger.iif(LogEntry.logGetTransportId(), TAG, "config: " + config.toString());

        //处理程序异常崩溃
        DefaultExceptionHandler.getInstance().init(context);
        // The handler is initialised first; the upload of a stored crash zip runs only afterwards.
        DefaultExceptionHandler.getInstance().uploadCrashZipFile();

        //网络状态变化检测
        NetworkStateMonitor.getInstance().registerNetworkChangeListener(config.getContext(), mNetworkChangeListener);
        // Reported last, after the listener is registered, so the network type can already be
        // tracked in the config.
        Stats.coreOnAppStart(config.getContext(), config.getBusinessId(), config.getAppVersion(), config.getMachineId(), config.getControlUrl());
    }

    /**
     * Only unregisters the network listener. The config and context stay set, so getConfig still
     * returns the last config after destroy.
     */
    public synchronized void destroy() {
        //处理网络状态变化广播
        if(config != null){
            NetworkStateMonitor.getInstance().unRegisterNetworkChangeListener(config.getContext(), mNetworkChangeListener);
        }
    }

    /**
     * 日志初始化
     */
    private void logInit() {
        // Reads this.config, which init assigns before calling logInit. Calling this before init
        // would throw.
        final DebugUtils debugUtils = config.getDebugUtils();
        if (debugUtils != null && debugUtils.isWriteLogs()) {
            Logger.enable();
        }

        // The key level is applied whenever DebugUtils exists, independent of writeLogs.
        if(debugUtils != null){
            LogEntry.setKeyLogLevel(debugUtils.getKeyLogLevel());
        }

        // Holds every step that calls into native logging, so it can be deferred until the native
        // library is loaded.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "logInit: runnable run");
                DebugUtils debugUtils = config.getDebugUtils();
                if(debugUtils != null){
                    if (debugUtils.isWriteLogs()) {
                        if(config != null){
                            LogEntry.logStart(config.getContext());
                            LogEntry.logSetLogLevel(LogEntry.logGetTransportId(), debugUtils.getTransportLogLevel());
                            LogEntry.logSetLogLevel(LogEntry.logGetPlayerId(), debugUtils.getPlayerLogLevel());
                        }else{
                            Logger.e(TAG, TAG + ", logInit failed, config is null....");
                        }
                    }
                }

                // The callback is installed whether or not logs are written. It routes native
                // messages to Logger under the tag "LiveCloud".
                LogEntry.logSetLogCb(new LogPrintCallBack() {
                    @Override
                    public void logPrint(int loggerID, int level, String data) {
                        // native log level: 0 verbose, 1 debug, 2 info, 3 warn, 4-6 error
                        switch (level){
                            case 0:
                                Logger.v("LiveCloud", data);
                                break;
                            case 1:
                                Logger.d("LiveCloud", data);
                                break;
                            case 2:
                                Logger.i("LiveCloud", data);
                                break;
                            case 3:
                                Logger.w("LiveCloud", data);
                                break;
                            case 4:
                            case 5:
                            case 6:
                                Logger.e("LiveCloud", data);
                                break;
                            // Levels outside 0..6, e.g. 7 or -1, are logged at debug level.
                            default:
                                Logger.d("LiveCloud", data);
                                break;
                        }
                    }
                });
            }
        };

        // If the library is already loaded, the native setup runs now on this thread. Otherwise it
        // is handed to RunnableManager, and no native log level is set during init.
        if(Stats.isSoLoaded()){
            runnable.run();
        }else{
            Logger.i(TAG, "logInit: no so");
            RunnableManager.getInstance().addRunnable(runnable);
        }

    }


    public QHVCSdkConfig getConfig() {
        return config;
    }

    public String getVersion() {
        return Version.getPubLibVersion();
    }


    //
    // NetWork status change
    //
    private NetworkStateMonitor.NetworkChangeListener mNetworkChangeListener = new NetworkStateMonitor.NetworkChangeListener() {
        private int mLastNetworkType = 0;

        @Override
        public void onNetworkChange(NetworkInfo networkInfo, final String type) {
            Logger.d(TAG, "onNetworkChange type= " + type);
            // Overwrites the config's network type with the latest type string on every change
            // event.
            if (config != null) {
                config.setNetworkType(type);
            }
        }
    };


    /**
     * Changes logging at runtime. A null argument does nothing. Enabling uses
     * LogEntry.userLogStart rather than logStart. Unlike logInit, it does not check whether the
     * native library is loaded, does not touch the key log level, and does not replace the
     * DebugUtils held by the config.
     */
    public void updateDebugUtils(DebugUtils debugUtils) {
        if(debugUtils != null){
            if (debugUtils.isWriteLogs()) {
                LogEntry.userLogStart();
                Logger.enable();
            } else {
                Logger.disable();
            }

            LogEntry.logSetLogLevel(LogEntry.logGetTransportId(), debugUtils.getTransportLogLevel());
            LogEntry.logSetLogLevel(LogEntry.logGetPlayerId(), debugUtils.getPlayerLogLevel());
        }
    }
}
