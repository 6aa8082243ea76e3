package com.zego.zegoavkit2.utils;

import android.content.Context;

/**
 * Stand-in for the native library loader of the RTC engine library (not served).
 */
public class SoLoadUtil {

    /** Loads the library at a full path. */
    public static boolean loadSpecialLibrary(String path, Context context) {
        System.load(path);
        return true;
    }

    /** Loads a bundled library by its file name, e.g. "libname.so". */
    public static boolean loadSoFile(String fileName, Context context) {
        System.loadLibrary(fileName.replaceFirst("^lib", "").replaceFirst("\\.so$", ""));
        return true;
    }
}
