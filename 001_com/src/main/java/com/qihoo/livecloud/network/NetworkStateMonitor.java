/*
 * Singleton that listens for connectivity-change broadcasts and calls Stats.networkChange(1) each
 * time the active network is connected or connecting. registerNetReceiver attaches the receiver to
 * the application context, and unRegisterNetReceiver detaches it and drops the singleton, so a
 * later getInstance builds a new monitor with a new receiver. Failures in registration,
 * unregistration and the broadcast handler are logged and not rethrown.
 */
package com.qihoo.livecloud.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.Stats;

public class NetworkStateMonitor {
    private static final String TAG = "LiveCloud_NetworkStateMonitor";

    private NetworkStateMonitor() {
    }

    /**
     * Created lazily by getInstance and set back to null by unRegisterNetReceiver.
     */
    private static NetworkStateMonitor instance = null;

    public static synchronized NetworkStateMonitor getInstance() {
        if (null == instance) {
            instance = new NetworkStateMonitor();
        }
        return instance;
    }

    public void registerNetReceiver(Context context) {
        Logger.d(TAG, "LiveCloud_NetworkStateMonitor, registerNetReceiver");
        if (null != context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            try {
                // Registering on the application context keeps the receiver independent of the
                // lifetime of the component that passed the context in, and unregistering must use
                // the same context.
                context.getApplicationContext().registerReceiver(mNetReceiver, filter);
            } catch (Throwable e) {
                Logger.e(TAG, "LiveCloud_NetworkStateMonitor, registerNetReceiver failed! " + e.getMessage());
            }
        } else {
            Logger.e(TAG, "LiveCloud_NetworkStateMonitor, registerNetReceiver failed, context is null!");
        }
    }

    public void unRegisterNetReceiver(Context context) {
        Logger.d(TAG, "LiveCloud_NetworkStateMonitor, unRegisterNetReceiver");
        if (null != mNetReceiver && null != context) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is caught and logged here.
                context.getApplicationContext().unregisterReceiver(mNetReceiver);
            } catch (Exception e) {
                Logger.e(TAG, "LiveCloud_NetworkStateMonitor," + e.getMessage());
            }
        }
        // The singleton is cleared even when the context is null or unregistering failed.
        instance = null;
    }

    private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                try {
                    ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                    // A lost or absent network is only logged; Stats is told nothing in that case.
                    if (mNetworkInfo != null && mNetworkInfo.isConnectedOrConnecting()) {
                        Logger.d(TAG, "LiveCloud_NetworkStateMonitor, is connected, call networkChange!!");
                        Stats.networkChange(1);
                    } else {
                        Logger.d(TAG, "LiveCloud_NetworkStateMonitor, not connect");
                    }
                } catch (Throwable ex) {
                    Logger.e("Logger", ex.getMessage());
                }

            }
        }
    };
}
