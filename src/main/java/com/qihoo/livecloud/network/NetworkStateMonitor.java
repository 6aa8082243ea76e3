/*
 * Keeps one process-wide monitor that fans connectivity-change broadcasts out to a set of
 * registered listeners. The broadcast receiver is registered on the application context when the
 * first listener is added. It is unregistered when the last listener is removed, and both steps
 * run under the lock on the listener set. On each connectivity broadcast the receiver looks up the
 * active network and passes it, with a network-type name from NetUtil, to every listener.
 */
package com.qihoo.livecloud.network;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.NetUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * 网络监听
 */
public class NetworkStateMonitor {
    private static final String TAG = "LiveCloud_NetworkStateMonitor";
    private static NetworkStateMonitor instance = null;

    private NetworkStateMonitor() {
    }

    public synchronized static NetworkStateMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkStateMonitor();
        }

        return instance;
    }

    /**
     * Guarded by its own monitor, which registration, removal and the dispatch loop all
     * synchronize on. Because it is a HashSet, adding the same listener twice keeps one entry and
     * that listener is notified once.
     */
    private final Set<NetworkChangeListener> mNetworkChangeListenerSet = new HashSet<NetworkStateMonitor.NetworkChangeListener>();

    /**
     * <pre>
     * 监听网络变化
     * </pre>
     */
    public void registerNetworkChangeListener(Context context, NetworkChangeListener networkChangeListener) {
        Logger.d(TAG, TAG + ", registerNetworkChangeListener");
        // A null context or a null listener makes the call a no-op.
        if (!(context == null || networkChangeListener == null)) {
            synchronized (mNetworkChangeListenerSet) {
                // Emptiness is read before the add, so the receiver is registered only on the step
                // from zero to one listener. For example, a second listener finds the set
                // non-empty and registers nothing.
                boolean isEmpty = mNetworkChangeListenerSet.isEmpty();

                mNetworkChangeListenerSet.add(networkChangeListener);

                if (isEmpty) {
                    registerNetReceiver(context);
                }
            }
        }
    }

    public void unRegisterNetworkChangeListener(Context context, NetworkChangeListener networkChangeListener) {
        Logger.d(TAG, TAG + ", unRegisterNetworkChangeListener");
        if (!(context == null || networkChangeListener == null)) {
            synchronized (mNetworkChangeListenerSet) {
                mNetworkChangeListenerSet.remove(networkChangeListener);

                // Removing a listener that was never added still reaches this check, so an already
                // empty set leads to another unregister attempt, and its exception is logged.
                if (mNetworkChangeListenerSet.isEmpty()) {
                    unRegisterNetReceiver(context);
                }
            }
        }
    }

    private void registerNetReceiver(Context context) {
        Logger.d(TAG, TAG + ", registerNetReceiver");
        if (context != null) {
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            try {
                // The application context is used for both register and unregister, so the pair
                // matches whichever context the caller passes. A failure here is only logged, and
                // the listener stays in the set.
                context.getApplicationContext().registerReceiver(mNetReceiver, mFilter);
            } catch (Throwable e) {
                Logger.e(TAG, TAG + ", registerNetReceiver failed! " + e.getMessage());
            }
        } else {
            Logger.e(TAG, TAG + ", registerNetReceiver failed, context is null!");
        }
    }

    private void unRegisterNetReceiver(Context context) {
        Logger.d(TAG, TAG + ", unRegisterNetReceiver");
        if (mNetReceiver != null && context != null) {
            try {
                context.getApplicationContext().unregisterReceiver(mNetReceiver);
            } catch (Exception ignored) {
                Logger.e(TAG, TAG + "," + ignored.getMessage());
            }
        }

        instance = null;
    }

    /**
     * The annotation only silences the lint permission check for getActiveNetworkInfo; the app
     * must still declare the network-state permission.
     */
    @SuppressLint("MissingPermission")
    private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // CONNECTIVITY_ACTION is the same action string that registerNetReceiver adds to the
            // filter.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Logger.d(TAG, TAG + ", onNetworkChange");
                try {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    // Null when no network is active, and that null is passed to listeners
                    // unchanged.
                    NetworkInfo info = cm.getActiveNetworkInfo();

                    synchronized (mNetworkChangeListenerSet) {
                        for (NetworkChangeListener listener : mNetworkChangeListenerSet) {
                            // Each listener has its own catch, so one throwing listener does not
                            // stop the rest from being notified.
                            try {
                                listener.onNetworkChange(info, NetUtil.getNetWorkTypeToString(context));
                            } catch (Throwable ex) {
                                Logger.e("Logger", ex.getMessage());
                            }
                        }
                    }
                } catch (Throwable ignored) {
                    Logger.e("Logger", ignored.getMessage());
                }
            }
        }
    };

    /**
     * Receives the active NetworkInfo, possibly null, and the type name that NetUtil derives for
     * the same context.
     */
    public interface NetworkChangeListener {
        void onNetworkChange(NetworkInfo networkInfo, String netTypeName);
    }
}
