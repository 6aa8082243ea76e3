/*
 * Process-wide static strings, one per SDK module. All start as empty strings, so a reader never
 * sees null before a module sets its version. Only the tools and player versions have setters in
 * this class. The other versions are exposed read-only, so through this API they stay empty.
 */
package com.qihoo.livecloud.tools;

/**
 * Versions of the SDK modules in use, set by each module and sent with crash reports.
 */
public class ModuleVersion {
    private static String sToolsVersion = "";
    private static String sPlayerVersion = "";
    private static String sRecorderVersion = "";
    private static String sHostinVersion = "";
    private static String sInteractVersion = "";
    private static String sLocalServerVersion = "";
    private static String sScreenCastVersion = "";
    private static String sVideoEditorVersion = "";

    public static String getToolsVersion() {
        return sToolsVersion;
    }

    /**
     * The argument is stored as given; after a null the getter returns null.
     */
    public static void setToolsVersion(String version) {
        sToolsVersion = version;
    }

    public static String getPlayerVersion() {
        return sPlayerVersion;
    }

    public static void setPlayerVersion(String version) {
        sPlayerVersion = version;
    }

    public static String getRecorderVersion() {
        return sRecorderVersion;
    }

    public static String getHostinVersion() {
        return sHostinVersion;
    }

    public static String getInteractVersion() {
        return sInteractVersion;
    }

    public static String getLocalServerVersion() {
        return sLocalServerVersion;
    }

    public static String getScreenCastVersion() {
        return sScreenCastVersion;
    }

    public static String getVideoEditorVersion() {
        return sVideoEditorVersion;
    }
}
