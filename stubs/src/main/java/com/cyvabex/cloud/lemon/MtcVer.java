package com.cyvabex.cloud.lemon;

/**
 * Stand-in for the version of the RTC client library (not served).
 */
public class MtcVer {
    public static String Mtc_GetVersion() {
        return "stand-in";
    }
}
