/*
 * Each check is true on the named Android release or any later one.
 */
package com.qihoo.livecloud.interact.sdk.oldjuphoon;

import android.os.Build;

/**
 * Checks of the Android version the device runs, for AndroidAudioManager's audio routes.
 */
class AndroidSdkUtils {

    /**
     * JELLY_BEAN_MR2 is API level 18.
     */
    static boolean hasJellyBeanMr2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * LOLLIPOP is API level 21.
     */
    static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * LOLLIPOP_MR1 is API level 22.
     */
    static boolean hasLollipopMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * P is API level 28.
     */
    static boolean hasP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }
}
