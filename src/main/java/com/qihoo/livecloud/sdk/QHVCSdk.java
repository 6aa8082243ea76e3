/*
 * Process-wide entry point that wires the SDK together from a QHVCSdkConfig. init stores the
 * config, sets up the plugin, version and library managers, and prepares logging. It then starts
 * crash handling, registers a network listener that writes the current network type back into the
 * config, reports app start to Stats and runs an auth check. Logging work gated on
 * Stats.isSoLoaded runs at once or is handed to RunnableManager. The stored config is shared by
 * logInit, its deferred runnable, the network listener and destroy, so init must run before any of
 * them does useful work.
 */
package com.qihoo.livecloud.sdk;

import android.content.Context;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.util.Log;

import com.qihoo.livecloud.authentication.QHVCAppAuth;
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
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * before the constructor has finished.
     */
    private static volatile QHVCSdk instance;
    private static final String ERROR_INIT_CONFIG_WITH_NULL =
            "QHVCSdk configuration can not be initialized with null";

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * that both saw null from creating two objects.
     */
    public static QHVCSdk getInstance() {
        if (instance == null) {
            synchronized (QHVCSdk.class) {
                if (instance == null) {
                    instance = new QHVCSdk();
                }
            }
        }
        return instance;
    }

    protected QHVCSdk() {
    }


    public interface TestCallback<T> {
        void onSuccess(final T data);
    }

    /**
     * Optional hook that receives every log line passed to the LogEntry print callback before it
     * is routed to Logger; set through testSetLogCallback.
     */
    TestCallback testLogCallback;

    public synchronized void testSetLogCallback(TestCallback<String> cb) {
        testLogCallback = cb;
    }

    /**
     * init
     * @param config
     * @return 0 on success, -1 if config is null
     */
    public synchronized int init(@NonNull QHVCSdkConfig config) {

        // Synchronized with destroy and testSetLogCallback, so concurrent calls run one after
        // another; each init call overwrites the stored context and config.
        Logger.i(TAG, "QHVCSdk init. config = " + config);

        if (config == null) {
            Logger.iif(LogEntry.logGetTransportId(), TAG, ERROR_INIT_CONFIG_WITH_NULL);
            return -1;
        }

        DebugUtils debugUtils = config.getDebugUtils();
        if (debugUtils != null && debugUtils.isWriteLogs()) {
            Log.w(TAG, "QHVCSdk init. config: " + config.toString());
        }

        // The config field must be set before logInit below, which reads the field directly rather
        // than taking a parameter.
        context = config.getContext().getApplicationContext();
        this.config = config;

        boolean enableCloudControl = config.getEnableCloudControl();
        PluginConfig.init(context, config.getPluginInstallDir());
        ModuleVersion.setToolsVersion(getVersion());
        LocalSoLoadManager.getInstance().init(config.getContext());

        logInit();

        Logger.iif(LogEntry.logGetTransportId(), TAG, "QHVCSdk init. after logInit. config: " + config.toString());

        DefaultExceptionHandler.getInstance().init(context);
        DefaultExceptionHandler.getInstance().uploadCrashZipFile();

        // The listener is registered on every init call; destroy is the only place it is removed.
        NetworkStateMonitor.getInstance().registerNetworkChangeListener(config.getContext(), mNetworkChangeListener);
        Stats.coreOnAppStart(config.getContext(), config.getBusinessId(), config.getAppVersion(), config.getMachineId(), config.getControlUrl(), enableCloudControl);
        QHVCAppAuth.getInstance().setContext(this.context);
        QHVCAppAuth.getInstance().authInvokeCheck();
        return 0;
    }

    /**
     * Delegates to QHVCAppAuth and always returns 0; the real outcome is delivered through
     * callback.
     */
    public int validityCheck(String appId, String authorization, long authTime, int rateIndex, final QHVCAppAuth.ResultCallback<String> callback) {
        QHVCAppAuth.getInstance().apiAuth(appId, authorization, authTime, rateIndex, callback);
        return 0;
    }

    /**
     * Only unregisters the network listener, and only once init has stored a config; the singleton
     * and its config stay in place.
     */
    public synchronized void destroy() {
        if (config != null) {
            NetworkStateMonitor.getInstance().unRegisterNetworkChangeListener(config.getContext(), mNetworkChangeListener);
        }
    }

    /**
     * Turns on Logger and sets the key log level right away. It then builds a runnable that starts
     * LogEntry, sets transport and player levels and installs the print callback, and that
     * runnable waits on Stats.isSoLoaded.
     */
    private void logInit() {
        DebugUtils debugUtils = config.getDebugUtils();
        if (debugUtils != null && debugUtils.isWriteLogs()) {
            Logger.enable();
        }
        if (null != debugUtils) {
            LogEntry.setKeyLogLevel(debugUtils.getKeyLogLevel());
        }
        Runnable logInitRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "logInit: runnable run");

                // Reads the config field again because the runnable may run later from
                // RunnableManager, after init has returned.
                DebugUtils debugUtils = config.getDebugUtils();
                if (debugUtils != null && debugUtils.isWriteLogs()) {
                    if (config != null) {
                        LogEntry.logStart(config.getContext());
                        LogEntry.logSetLogLevel(LogEntry.logGetTransportId(), debugUtils.getTransportLogLevel());
                        LogEntry.logSetLogLevel(LogEntry.logGetPlayerId(), debugUtils.getPlayerLogLevel());
                    }
                    else {
                        Logger.e(TAG, TAG + ", logInit failed, config is null....");
                    }
                }

                LogEntry.logSetLogCb(new LogPrintCallBack() {
                    @Override
                    public void logPrint(int loggerId, int level, String log) {
                        // Exceptions from the test hook are swallowed so a failing hook never
                        // stops the line from reaching Logger below.
                        if (testLogCallback != null) {
                            try {
                                testLogCallback.onSuccess(log);
                            } catch (Exception e) {
                            }
                        }

                        // 0 verbose, 1 debug, 2 info, 3 warn, 4-6 error
                        switch (level) {
                            case 0:{
                                Logger.v("LiveCloud", log);
                                break;
                            }
                            case 1: {
                                Logger.d("LiveCloud", log);
                                break;
                            }
                            case 2: {
                                Logger.i("LiveCloud", log);
                                break;
                            }
                            case 3: {
                                Logger.w("LiveCloud", log);
                                break;
                            }
                            case 4:
                            case 5:
                            case 6:{
                                Logger.e("LiveCloud", log);
                                break;
                            }
                            // Levels outside 0 to 6, for example 9 or -1, fall back to debug
                            // output.
                            default:
                            {
                                Logger.d("LiveCloud", log);
                            }
                        }
                    }
                });
            }
        };

        // When the library is not loaded yet, the whole runnable is queued with RunnableManager
        // instead of being run here.
        if (Stats.isSoLoaded()) {
            logInitRunnable.run();
        }
        else {
            Logger.i(TAG, "logInit: no so");
            RunnableManager.getInstance().addRunnable(logInitRunnable);
        }
    }

    public QHVCSdkConfig getConfig() {
        return config;
    }

    public String getVersion() {
        return Version.getPubLibVersion();
    }

    /**
     * Keeps the config's network type current as connectivity changes; updates are dropped while
     * no config is stored.
     */
    private NetworkStateMonitor.NetworkChangeListener mNetworkChangeListener = new NetworkStateMonitor.NetworkChangeListener() {
        private int mLastNetworkType = 0;

        @Override
        public void onNetworkChange(NetworkInfo paramNetworkInfo, String networkType) {

            Logger.d(TAG, "onNetworkChange type= " + networkType);

            if (config != null) {
                config.setNetworkType(networkType);
            }
        }
    };

    /**
     * update debugUtils.
     * @param debugUtils
     */
    public void updateDebugUtils(DebugUtils debugUtils) {
        // A null argument is ignored. Unlike init, this can switch Logger off again, and it calls
        // LogEntry.userLogStart rather than logStart; key and net levels are left unchanged.
        if (null != debugUtils) {
            Logger.iif(LogEntry.logGetTransportId(), TAG, "QHVCSdk updateDebugUtils. debugUtils: " + debugUtils.toString());

            if (debugUtils.isWriteLogs()) {
                LogEntry.userLogStart();
                Logger.enable();
            }
            else {
                Logger.disable();
            }

            LogEntry.logSetLogLevel(LogEntry.logGetTransportId(), debugUtils.getTransportLogLevel());
            LogEntry.logSetLogLevel(LogEntry.logGetPlayerId(), debugUtils.getPlayerLogLevel());
        }
    }
}
