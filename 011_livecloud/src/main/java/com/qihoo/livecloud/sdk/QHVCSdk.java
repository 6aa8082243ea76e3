/*
 * Serves as the process-wide SDK entry point, a lazily created singleton that holds the
 * configuration. init validates the config, verifies native libraries, stores the config and sets
 * up logging. It then registers a network listener that copies the current network type into the
 * config and reports app start to Stats. Other SDK code reads the config through getConfig, so
 * init must run first; destroy only unregisters the network listener.
 */
package com.qihoo.livecloud.sdk;

import android.net.NetworkInfo;
import android.text.TextUtils;

import com.qihoo.livecloud.network.NetworkStateMonitor;
import com.qihoo.livecloud.tools.LogEntry;
import com.qihoo.livecloud.tools.LogPrintCallBack;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.RunnableManager;
import com.qihoo.livecloud.tools.SoLoadTool;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.tools.Version;

/**
 * 视频云SDK入口
 * 注意：为了保证SDK各类能够正常运行，请在使用SDK的类之前调用<strong>init</strong>方法。
 *
 */

public class QHVCSdk {

    private static final String TAG = QHVCSdk.class.getSimpleName();

    /**
     * volatile together with the double-checked locking in getInstance makes sure other threads
     * see a fully constructed instance.
     */
    private static volatile QHVCSdk instance;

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

    private static final String ERROR_INIT_CONFIG_WITH_NULL = "QHVCSdk configuration can not be initialized with null";
    private QHVCSdkConfig config;

    /**
     * 初始化
     *
     * @param config SDK的基本配置
     */
    public synchronized void init(QHVCSdkConfig config) {

        // Rejects a null config or an empty business id or app version before any state changes,
        // throwing IllegalArgumentException.
        if (config == null || TextUtils.isEmpty(config.getBusinessId()) || TextUtils.isEmpty(config.getAppVersion())) {
            throw new IllegalArgumentException(ERROR_INIT_CONFIG_WITH_NULL);
        }
        SoLoadTool.verifyLibrary(config.getContext());
        Logger.iif(LogEntry.logGetTransportId(), TAG, "config: " + config.toString());
        // Must be set before logInit, because logInit and its possibly deferred runnable read this
        // field.
        this.config = config;
        logInit();
        if (config != null) {
            NetworkStateMonitor.getInstance().registerNetworkChangeListener(config.getContext(), mNetworkChangeListener);
            // Passes the business id, app version, machine id and control URL from the config to
            // Stats.
            Stats.coreOnAppStart(config.getContext(), config.getBusinessId(), config.getAppVersion(), config.getMachineId(), config.getControlUrl());
        } else {
            throw new NullPointerException();
        }


    }

    /**
     * 销毁对象
     *
     */
    public synchronized void destroy() {


        // Leaves config in place, so getConfig still returns it after destroy.
        if (config != null) {
            NetworkStateMonitor.getInstance().unRegisterNetworkChangeListener(config.getContext(), mNetworkChangeListener);
        }

    }

    /**
     * 日志初始化
     *
     */
    private void logInit() {

        // Logger is enabled immediately, whether or not the native library is loaded yet.
        final DebugUtils debugUtils = config.getDebugUtils();
        if (debugUtils != null && debugUtils.isWriteLogs()) {
            Logger.enable();
        }

        // The runnable reads config again when it runs, so a deferred run uses the config current
        // at that time.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "logInit: runnable run");
                DebugUtils debugUtils = config.getDebugUtils();
                if (debugUtils == null || !debugUtils.isWriteLogs()) {
                    return;
                }
                if (config != null) {
                    LogEntry.logStart(config.getContext());
                    LogEntry.logSetLogLevel(LogEntry.logGetTransportId(), debugUtils.getTransportLogLevel());
                    LogEntry.logSetLogLevel(LogEntry.logGetPlayerId(), debugUtils.getPlayerLogLevel());
                    // Maps callback levels: 0 verbose, 1 debug, 2 info, 3 warn, 4 to 6 error,
                    // anything else debug; e.g. level 5 goes to Logger.e.
                    LogEntry.logSetLogCb(new LogPrintCallBack() {
                        @Override
                        public void logPrint(int loggerID, int level, String str) {
                            switch (level) {
                                case 0:
                                    Logger.v("LiveCloud", str);
                                    break;
                                case 1:
                                    Logger.d("LiveCloud", str);
                                    break;
                                case 2:
                                    Logger.i("LiveCloud", str);
                                    break;
                                case 3:
                                    Logger.w("LiveCloud", str);
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                    Logger.e("LiveCloud", str);
                                    break;
                                default:
                                    Logger.d("LiveCloud", str);
                                    break;
                            }
                        }
                    });
                } else {
                    Logger.e(TAG, TAG + ", logInit failed, config is null....");
                }
            }
        };
        // When Stats reports the library is not loaded, the runnable is handed to RunnableManager
        // instead of running now.
        if (Stats.isSoLoaded()) {
            runnable.run();
        } else {
            Logger.i(TAG, "logInit: no so");
            RunnableManager.getInstance().addRunnable(runnable);
        }

    }


    public QHVCSdkConfig getConfig() {
        return config;
    }

    /**
     * 获取SDK的版本名
     */
    public String getVersion() {
        return Version.getPubLibVersion();
    }

    /**
     * Created once per instance, so destroy unregisters the same listener object that init
     * registered.
     */
    private NetworkStateMonitor.NetworkChangeListener mNetworkChangeListener = new NetworkStateMonitor.NetworkChangeListener() {
        private static final int NULL_NETWORK = 0;
        private int mLastNetworkType = NULL_NETWORK;

        @Override
        public void onNetworkChange(NetworkInfo info, String networkType) {
            Logger.d(TAG, "onNetworkChange type= " + networkType);
            if (config != null) {
                // Only the network type string is kept; the NetworkInfo argument is not used.
                config.setNetworkType(networkType);
            }
        }
    };


}
