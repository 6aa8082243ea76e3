/*
 * Entry point of the live cloud SDK, kept as one lazily created shared instance. init validates
 * and stores the config, switches on logging when the debug settings ask for it, registers a
 * network listener and reports app start statistics. The network listener writes the current
 * network type back into the stored config, so that config is state shared by the listener and
 * every caller of getConfig. destroy only unregisters the listener, and does so only once init has
 * stored a config.
 */
package com.qihoo.livecloud.sdk;

import android.net.NetworkInfo;
import android.text.TextUtils;

import com.qihoo.livecloud.network.NetworkStateMonitor;
import com.qihoo.livecloud.tools.LogEntry;
import com.qihoo.livecloud.tools.LogPrintCallBack;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.tools.Version;

/**
 * 直播云SDK技术服务对外引用函数;
 */
public class QHVCSdk {

    private static final String TAG = QHVCSdk.class.getSimpleName();

    private static final String ERROR_INIT_CONFIG_WITH_NULL =
            "QHVCSdk configuration can not be initialized with null";

    /**
     * Volatile so that double-checked locking in getInstance never hands another thread a partly
     * constructed object.
     */
    private static volatile QHVCSdk instance;

    private QHVCSdkConfig config;

    public static QHVCSdk getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each creating one.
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

    /**
     * Throws IllegalArgumentException when the config is null or its business id or app version is
     * empty. Synchronized together with destroy so the two cannot interleave.
     */
    public synchronized void init(QHVCSdkConfig config) {
        if (config == null || TextUtils.isEmpty(config.getBusinessId()) || TextUtils.isEmpty(config.getAppVersion())) {
            throw new IllegalArgumentException(ERROR_INIT_CONFIG_WITH_NULL);
        }
        Logger.iif(LogEntry.logGetTransportId(), TAG, "config: " + config.toString());
        this.config = config;
        // logInit reads this.config, so the field must be assigned before this call.
        logInit();
        if (config != null) {
            // 监听网络变化、上报统计信息
            NetworkStateMonitor.getInstance().registerNetworkChangeListener(config.getContext(), mNetworkChangeListener);
            Stats.coreOnAppStart(config.getContext(), config.getBusinessId(), config.getAppVersion(), config.getMachineId(), config.getControlUrl());
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * If init never succeeded, config is still null and this does nothing.
     */
    public synchronized void destroy() {
        if (config != null) {
            NetworkStateMonitor.getInstance().unRegisterNetworkChangeListener(config.getContext(), mNetworkChangeListener);
        }
    }

    /**
     * 开启sdk日志模块;
     */
    private void logInit() {
        DebugUtils debugUtils = config.getDebugUtils();
        // Logging stays off unless debug settings exist and their write-logs flag is set.
        if (debugUtils != null && debugUtils.isWriteLogs()) {
            Logger.enable();
            if (config != null) {
                LogEntry.logStart(config.getContext());
                // Transport and player loggers get their levels separately from the debug
                // settings.
                LogEntry.logSetLogLevel(LogEntry.logGetTransportId(), debugUtils.getTransportLogLevel());
                LogEntry.logSetLogLevel(LogEntry.logGetPlayerId(), debugUtils.getPlayerLogLevel());
                LogEntry.logSetLogCb(new LogPrintCallBack() {
                    @Override
                    public void logPrint(int loggerID, int level, String data) {
                        // Maps numeric levels: 0 to verbose, 1 to debug, 2 to info, 3 to warn, and
                        // 4 to 6 to error. Any other value falls back to debug, so a level of 9 is
                        // logged with Logger.d.
                        switch (level) {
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
                            default:
                                Logger.d("LiveCloud", data);
                                break;
                        }
                    }
                });
            } else {
                Logger.e(TAG, TAG + ", logInit failed, config is null....");
            }
        }
    }

    public QHVCSdkConfig getConfig() {
        return config;
    }

    public String getVersion() {
        return Version.getPubLibVersion();
    }

    /**
     * 网络变化监听;
     */
    private NetworkStateMonitor.NetworkChangeListener mNetworkChangeListener = new NetworkStateMonitor.NetworkChangeListener() {

        private int mLastNetworkType = 0;

        @Override
        public void onNetworkChange(NetworkInfo info, String type) {
            Logger.d(TAG, "onNetworkChange type= " + type);
            // Guards against a callback arriving while no config is stored, and keeps only the
            // type string, so readers of the config see the latest type.
            if (config != null) {
                config.setNetworkType(type);
            }
        }
    };
}
