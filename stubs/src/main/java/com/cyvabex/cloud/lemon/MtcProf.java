package com.cyvabex.cloud.lemon;

/**
 * Stand-in for the profile store of the RTC client library (not served): counts the saves.
 */
public class MtcProf {
    public static volatile int saves;

    public static int Mtc_ProfSaveProvision() {
        saves++;
        return 0;
    }
}
