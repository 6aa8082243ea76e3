/*
 * Process-wide singleton that watches connectivity broadcasts and reports a coarse network type
 * (none, WiFi or not WiFi) to one listener. registerNetReceiver registers a receiver on the
 * application context and stores the listener; each broadcast is classified and forwarded.
 * unRegisterNetReceiver removes both. The static getNetworkType helpers classify the current
 * connection and turn a type into a log label.
 */
package net.renrira.videocloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态检测
 */

class NetworkStateMonitor {
    private static final String TAG = NetworkStateMonitor.class.getSimpleName();

    /**
     * Means no type has been seen yet; getNetworkType(Context) never returns it.
     */
    public static final int NETWORK_TYPE_UNKOWN = -1;
    public static final int NETWORK_TYPE_INVALID = 0; // 无网络
    public static final int NETWORK_TYPE_WIFI = 1; // wifi
    public static final int NETWORK_TYPE_NOT_WIFI = 2; // 非wifi

    private static NetworkStateMonitor instance;

    private NetworkChangeListener mNetworkChangeListener;

    private NetworkStateMonitor() {
    }

    /**
     * Lazy and synchronized, so concurrent first calls still share one instance.
     */
    public static synchronized NetworkStateMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkStateMonitor();
        }
        return instance;
    }

    /**
     * 获取当前网络类型
     *
     * @return Network Type
     */
    public static int getNetworkType(Context context) {

        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only a connected active network counts; a type name equal to "WIFI", ignoring case, is
        // WiFi and anything else is not WiFi.
        if (info != null && info.isConnected()) {
            String strType = info.getTypeName();
            if (strType.equalsIgnoreCase("WIFI")) {
                return NETWORK_TYPE_WIFI;
            } else {
                return NETWORK_TYPE_NOT_WIFI;
            }
        }
        return NETWORK_TYPE_INVALID;
    }

    /**
     * Log label only: unknown, invalid and any unlisted value all print "disconnect".
     */
    public static String getNetworkType(int networkType) {
        String ret = "";
        switch (networkType) {
            case NETWORK_TYPE_UNKOWN: {
                ret = "disconnect";
            } break;
            case NETWORK_TYPE_WIFI: {
                ret = "wifi";
            } break;
            case NETWORK_TYPE_NOT_WIFI: {
                ret = "not wifi";
            } break;
            case NETWORK_TYPE_INVALID:
            default: {
                ret = "disconnect";
            } break;
        }
        return ret;
    }

    /**
     * 网络变化监听器
     */
    public interface NetworkChangeListener {
        /**
         * 网络类型
         *
         * @param newNetworkType 新的网络类型
         */
        void onNetworkChange(int newNetworkType);
    }

    /**
     * 开启网络监听
     */
    public void registerNetReceiver(Context context, NetworkChangeListener networkChangeListener) {

        if (context == null) {
            return;
        }

        // One listener at a time; registering again replaces it.
        mNetworkChangeListener = networkChangeListener;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context, so unregistering must go through the application
        // context as well.
        context.getApplicationContext().registerReceiver(mNetReceiver, filter);
    }

    /**
     * 关闭网络监听
     */
    public void unRegisterNetReceiver(Context context) {

        if (mNetReceiver == null || context == null) {
            return;
        }

        // Exceptions such as unregistering a receiver that was never registered are printed and
        // swallowed; the listener is cleared either way in finally.
        try {
            context.getApplicationContext().unregisterReceiver(mNetReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mNetworkChangeListener = null;
        }

    }

    private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                try {
                    ConnectivityManager cm =
                            (ConnectivityManager) context
                                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    int netWorkStatus = NETWORK_TYPE_INVALID;
                    // Defaults to no network and classifies only when a connected active network
                    // exists.
                    if (ni != null && ni.isConnected()) {
                        netWorkStatus = getNetworkType(context);
                    }

                    if (mNetworkChangeListener != null) {
                        mNetworkChangeListener.onNetworkChange(netWorkStatus);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

}
