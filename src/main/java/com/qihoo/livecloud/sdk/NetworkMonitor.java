/*
 * Keeps one process-wide listener for connectivity changes. registerNetReceiver stores the
 * listener and registers a receiver for CONNECTIVITY_ACTION on the application context. onReceive
 * turns each broadcast into a type string through NetUtil and hands it to the listener.
 * unRegisterNetReceiver removes the receiver and clears the listener.
 */
package com.qihoo.livecloud.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.NetUtil;

/**
 * 监听手机网络状态，包括网络连接断开、网络WIFI切换到4G等情况
 */
class NetworkMonitor {
	private static final String TAG = NetworkMonitor.class.getSimpleName();
	private NetworkChangeListener mNetworkChangeListener;

	private static NetworkMonitor instance;

	private NetworkMonitor() {
	}

	public static synchronized NetworkMonitor getInstance() {
		if (null == instance) {
			instance = new NetworkMonitor();
		}
		return instance;
	}

	/**
	 * A later call replaces the stored listener; a null context or a failed registration is only
	 * logged.
	 */
	public void registerNetReceiver(Context context , NetworkChangeListener networkChangeListener) {
		if(null != context) {
			this.mNetworkChangeListener = networkChangeListener;
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			try {
				context.getApplicationContext().registerReceiver(mNetReceiver, intentFilter);
			} catch (Throwable e) {

				Logger.e(TAG, TAG + ", registerNetReceiver failed! " + e.getMessage());
			}
		} else {
			Logger.e(TAG, TAG + ", registerNetReceiver failed, context is null!");
		}
	}

	/**
	 * Clearing the listener in finally means it happens even when unregistering throws, for
	 * example for a receiver that was never registered.
	 */
	public void unRegisterNetReceiver(Context context) {
		if(null != mNetReceiver && null != context) {
			try {
				context.getApplicationContext().unregisterReceiver(mNetReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mNetworkChangeListener = null;
			}
		}
	}

	public interface NetworkChangeListener {
		/**接收手机网络改变事件*/
		public void onNetworkChange(String newNetworkType);
	}
    private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				try {
					// The listener is read at delivery time, so nothing is forwarded after
					// unRegisterNetReceiver.
					if (null != mNetworkChangeListener) {
						mNetworkChangeListener.onNetworkChange(NetUtil.getNetWorkTypeToString(context));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    };
}
