package com.qihoo.livecloud.tools;

import android.text.TextUtils;

/**
 * 版本管理
 *
 */
public class Version {
    private static final String TAG = "Version";
    public static final String V_2_0_0 = "2.0.0.0";
    public static final String V_2_0_1 = "2.0.1.0";

    /**
     * 获取公共库版本
     *
     * @return 公共库版本，格式如 2.0.1.0
     */
    public static String getPubLibVersion() {
        String nowPubLibVersion = "0.0.0.0";
        try {
            nowPubLibVersion = Stats.getVersion();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        // Only an underscore after position 0 cuts the string, so "2.0.1.18012202_x" becomes
        // "2.0.1.18012202".
        int end = nowPubLibVersion.indexOf("_");
        if (end > 0) {
            nowPubLibVersion = nowPubLibVersion.substring(0, end);
        }
        return nowPubLibVersion;
    }

    /**
     * 检查公共库版本
     *
     * @param minPubLibVersion 公共库最低版本，格式如 2.0.1.0
     */
    public static void check(String minPubLibVersion) {
        if (TextUtils.isEmpty(minPubLibVersion)) {
            throw new IllegalArgumentException("must set min version");
        }
        String nowPubLibVersion = getPubLibVersion();

        Logger.d(TAG, "min_version: " + minPubLibVersion + ", now_version: " + nowPubLibVersion);
        if (nowPubLibVersion != null && nowPubLibVersion.startsWith("0.0.0")) {
            return;
        }
        if (compare(nowPubLibVersion, minPubLibVersion) < 0) {
            //version too low
            throw new RuntimeException("version too low, please update public library sdk version to " + minPubLibVersion);
        }
    }

    private static int compare(String version1, String version2) {
        if (TextUtils.isEmpty(version1) && TextUtils.isEmpty(version2)) {
            return 0;
        } else if (TextUtils.isEmpty(version1)) {
            return -1;
        } else if (TextUtils.isEmpty(version2)) {
            return 1;
        } else {
            String[] v1 = version1.split("\\.");
            String[] v2 = version2.split("\\.");
            for (int i = 0; i < v1.length && i < v2.length; i++) {
                int diff = Integer.parseInt(v1[i]) - Integer.parseInt(v2[i]);
                if (diff != 0) {
                    return diff;
                }
            }
            if (v1.length != v2.length) {
                return v1.length - v2.length;
            }
        }
        return 0;
    }
}
