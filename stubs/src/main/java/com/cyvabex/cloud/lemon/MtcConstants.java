package com.cyvabex.cloud.lemon;

/**
 * Stand-in for the constants of the RTC client library (not served).
 */
public class MtcConstants {
    public static final int INVALIDID = -1;
}
