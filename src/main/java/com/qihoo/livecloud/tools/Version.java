package com.qihoo.livecloud.tools;

import android.text.TextUtils;

public class Version {
    private static final String TAG = "Version";
    public static final String V_2_0_0 = "2.0.0.0";
    public static final String V_2_0_1 = "2.0.1.0";
    public static final String V_2_0_2 = "2.0.2.0";
    public static final String V_2_0_3 = "2.0.3.0";

    public static String getPubLibVersion() {
        String nowPubLibVersion = "0.0.0.0";
        try {
            nowPubLibVersion = Stats.getVersion();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        int end = nowPubLibVersion.indexOf("_");
        if (end > 0) {
            nowPubLibVersion = nowPubLibVersion.substring(0, end);
        }
        return nowPubLibVersion;
    }

    /**
     * 检查当前公共库版本号是否符合最低要求
     */
    public static void check(String minPubLibVersion) {
        if (TextUtils.isEmpty(minPubLibVersion)) {
            throw new IllegalArgumentException("must set min version");
        }

        String nowPubLibVersion = getPubLibVersion();
        Logger.d(TAG, "min_version: " + minPubLibVersion + ", now_version: "
                + nowPubLibVersion);

        // A version beginning with 0.0.0, including the fallback default, is accepted without
        // comparison.
        if (nowPubLibVersion != null && nowPubLibVersion.startsWith("0.0.0")) {
        } else if (compare(nowPubLibVersion, minPubLibVersion) < 0) {
            throw new RuntimeException("version too low, please update public library sdk version to "
                    + minPubLibVersion);
        }
    }

    /**
     * Compares two dotted version strings
     */
    public static int compare(String version1, String version2) {
        if (TextUtils.isEmpty(version1) && TextUtils.isEmpty(version2)) {
            return 0;
        } else if (TextUtils.isEmpty(version1)) {
            return -1;
        } else if (TextUtils.isEmpty(version2)) {
            return 1;
        }
        String[] v1 = version1.split("\\.");
        String[] v2 = version2.split("\\.");

        for (int i = 0; i < v1.length && i < v2.length; i++) {
            long diff = Long.parseLong(v1[i]) - Long.parseLong(v2[i]);
            if (diff != 0) {
                return (int) diff;
            }
        }

        // When all shared segments are equal, the string with more segments wins: 2.0 against
        // 2.0.0 gives 2 - 3 = -1.
        return v1.length != v2.length ? v1.length - v2.length : 0;
    }

}
