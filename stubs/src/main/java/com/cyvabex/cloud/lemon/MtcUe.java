package com.cyvabex.cloud.lemon;

/**
 * Stand-in for the user agent of the RTC client library (not served): counts the auth refreshes.
 */
public class MtcUe {
    public static volatile int authRefreshes;

    public static int Mtc_UeRefreshAuth() {
        authRefreshes++;
        return 0;
    }
}
