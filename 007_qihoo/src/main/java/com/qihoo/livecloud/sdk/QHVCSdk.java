/*
 * Keeps one SDK instance per process. init validates and stores a configuration, and it sets up
 * logging when the configuration asks for it. It then registers a network listener and reports app
 * start to Stats. Until init runs, getConfig returns null. After that, the listener keeps the
 * configuration's network type current. destroy removes the listener but keeps the configuration.
 */
package com.qihoo.livecloud.sdk;

import android.text.TextUtils;

import com.qihoo.livecloud.tools.LogEntry;
import com.qihoo.livecloud.tools.LogPrintCallBack;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.Stats;

/**
 * SDK管理
 * 说明：
 * a、SDK配置信息管理，包括说明SDK依赖的应用配置信息，网络状态信息维护；
 * b、负责全局和日志系统的维护；
 *
 */
public class QHVCSdk {

	private final static String TAG = QHVCSdk.class.getSimpleName();
	
	private static final String ERROR_INIT_CONFIG_WITH_NULL = "QHVCSdk configuration can not be initialized with null";
	/**
	 * volatile lets the double-checked lock in getInstance hand a fully built instance to threads
	 * that skip the synchronized block.
	 */
	private static volatile QHVCSdk instance;
	/**
	 * 全局配置信息
	 */
	private QHVCSdkConfig config;

	protected QHVCSdk() {
	}
	
	public static QHVCSdk getInstance() {
		if(null == instance) {
			synchronized (QHVCSdk.class) {
				if(null == instance) {
					instance = new QHVCSdk();
				}
			}
		}
		return instance;  
	}

	/**
	 * 初始化SDK
	 */
	public synchronized void init(QHVCSdkConfig config) {
		// A null config, or a null or empty business ID or app version, fails with the same
		// IllegalArgumentException before any state changes.
		if (config == null || TextUtils.isEmpty(config.getBusinessId()) || TextUtils.isEmpty(config.getAppVersion())) {
      throw new IllegalArgumentException(ERROR_INIT_CONFIG_WITH_NULL);
    }
		
		Logger.iif(LogEntry.logGetTransportId(), TAG, "config: " + config.toString());
	
		this.config = config;

		// logInit reads the stored config, so it must come after the assignment.
		logInit();
		
		if (null != this.config) {
			// 注册网络监听广播
			NetworkMonitor.getInstance().registerNetReceiver(this.config.getContext(), mNetworkChangeListener);
			// 实体启动时发送数据
			Stats.coreOnAppStart(this.config.getContext(), this.config.getBusinessId(),
					this.config.getAppVersion(), this.config.getMachineId(), this.config.getControlUrl());
		} else {
			throw new NullPointerException();
		}
	}
	
	/**
	 * 停止SDK，并释放相关资源
	 */
	public synchronized void destroy() {
		// Only the receiver is released; config stays set, so getConfig still returns it after
		// destroy.
		if (null != config) {
			// 取消网络监听广播
			NetworkMonitor.getInstance().unRegisterNetReceiver(this.config.getContext());
		}
	}
	
	/**
	 * Native log routing is set up only when DebugUtils exists and asks for written logs;
	 * otherwise Logger keeps whatever state it had.
	 */
	private void logInit() {
		DebugUtils debugUtils = config.getDebugUtils();
		if (debugUtils != null && debugUtils.isWriteLogs()) {
			Logger.enable();
			if (null != config) {
				LogEntry.logStart(config.getContext());
				LogEntry.logSetLogLevel(LogEntry.logGetTransportId(), debugUtils.getTransportLogLevel());
				LogEntry.logSetLogLevel(LogEntry.logGetPlayerId(), debugUtils.getPlayerLogLevel());
				LogEntry.logSetLogCb(new LogPrintCallBack() {
					@Override
					public void logPrint(int loggerID, int level, String data) {
						// Native levels follow Constants.ELogLevel: 0 goes to v, 1 to d, 2 to i
						// and 3 to w. Levels 4 to 6 (error, alarm, fatal) all go to e, and
						// anything else goes to d. Every line uses the tag LiveCloud.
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
						}
					}
				});
			}else {
				Logger.e(TAG, TAG + ", logInit failed, config is null....");
			}
		}
	}
	
	public QHVCSdkConfig getConfig() {
		return config;
	}
	
	private static final String version = "V1.0.1";
	
	public String getVersion() {
		return version;
	}
	
	/**
	 * NetworkMonitor calls this on each connectivity broadcast, and it copies the new type string
	 * into the stored config.
	 */
	private NetworkMonitor.NetworkChangeListener mNetworkChangeListener = new NetworkMonitor.NetworkChangeListener() {
	    private int mLastNetworkType = 0;
		@Override
		public void onNetworkChange(String newNetworkType) {
			Logger.d(TAG, "onNetworkChange type= " + newNetworkType);
			if (null != config) {
				config.setNetworkType(newNetworkType);
			}
		}
    };
}
