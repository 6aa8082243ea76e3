package com.cyvabex.cloud.zmf;

/**
 * Stand-in for the hardware codec registry of the RTC client library (not served).
 */
public class ZmfMediaCodec {
    public static void register(String[] classes, boolean enable) {
        if (enable && classes != null) {
            Zmf.register(classes);
        }
    }
}
