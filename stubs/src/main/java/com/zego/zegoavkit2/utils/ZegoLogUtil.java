package com.zego.zegoavkit2.utils;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the log folder helper of the RTC engine library (not served).
 */
public class ZegoLogUtil {
    public static String getLogPath(Context context) {
        return new File(context.getFilesDir(), "zegolog").getAbsolutePath();
    }
}
