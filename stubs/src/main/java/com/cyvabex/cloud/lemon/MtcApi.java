package com.cyvabex.cloud.lemon;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

/**
 * Stand-in for the entry of the RTC client library (not served): init keeps the context and the
 * log folder ("key_log_dir"); login with a user and an app key ("key_app_key") announces
 * "MtcLoginOkNotification" through the LocalBroadcastManager, as the library does once it has
 * logged in, and "MtcLoginDidFailNotification" without an app key.
 */
public class MtcApi {
    private static Context sContext;
    public static volatile String loggedInUser;

    public static boolean init(Context context, JSONObject param) {
        if (context == null) {
            return false;
        }
        sContext = context.getApplicationContext();
        MtcCliCfg.logDir = param == null ? "" : param.optString("key_log_dir");
        return true;
    }

    public static boolean login(String user, JSONObject param) {
        if (sContext == null || user == null || user.isEmpty()) {
            return false;
        }
        boolean ok = param != null && !param.optString("key_app_key").isEmpty();
        loggedInUser = ok ? user : null;
        LocalBroadcastManager.getInstance(sContext)
                .sendBroadcast(new Intent(ok ? "MtcLoginOkNotification" : "MtcLoginDidFailNotification"));
        return true;
    }

    public static void destroy() {
        loggedInUser = null;
        sContext = null;
    }
}
