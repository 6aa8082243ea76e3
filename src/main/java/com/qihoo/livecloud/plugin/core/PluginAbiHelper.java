/*
 * Picks one ABI name: the app's primary ABI when set, then the first supported device ABI, then
 * Build.CPU_ABI.
 */
package com.qihoo.livecloud.plugin.core;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

/**
 * The ABI whose libraries a plugin brings: the one the app runs with, else the device's first.
 */
public class PluginAbiHelper {

    public static String[] getSystemSupportAbis() {
        return Build.SUPPORTED_ABIS;
    }

    public static String getCurrentAbi(Context context) {
        // When the context is null or the app's primaryCpuAbi is null or empty, the device list
        // decides.
        if (context != null && context.getApplicationInfo() != null) {
            String abi = context.getApplicationInfo().primaryCpuAbi;
            if (!TextUtils.isEmpty(abi)) {
                return abi;
            }
        }
        String[] abis = getSystemSupportAbis();
        // Build.CPU_ABI is used only when the supported list is null or empty.
        return abis != null && abis.length > 0 ? abis[0] : Build.CPU_ABI;
    }
}
