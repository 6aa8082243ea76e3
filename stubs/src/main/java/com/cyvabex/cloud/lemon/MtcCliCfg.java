package com.cyvabex.cloud.lemon;

/**
 * Stand-in for the client config of the RTC client library (not served): the log folder it was
 * started with.
 */
public class MtcCliCfg {
    static volatile String logDir = "";

    public static String Mtc_CliCfgGetLogDir() {
        return logDir;
    }
}
