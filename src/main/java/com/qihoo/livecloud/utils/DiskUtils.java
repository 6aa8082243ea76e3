/*
 * Wraps Android storage queries: whether external storage is mounted, its root path, and the free
 * bytes under a given directory.
 */
package com.qihoo.livecloud.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class DiskUtils {

    public static boolean checkSDCard() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    public static String getSdcardDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static long getFreeSpaces(String strpath) {
        if (strpath == null) {
            return -1;
        }
        long freeSize = 0;
        File filePath = new File(strpath);
        // Creates the directory if it is missing so StatFs has a path to inspect; if it still does
        // not exist, the method returns -1.
        filePath.mkdirs();
        if (!filePath.exists()) {
            return -1;
        }

        try {
            StatFs stat = new StatFs(strpath);
            // The cast happens before the multiply so the byte count is computed in long range;
            // for example, 4096 × 1,000,000 blocks exceeds the int range.
            freeSize = (long) stat.getBlockSize() * stat.getAvailableBlocks();
            if (freeSize == 0 && stat.getBlockCount() == 0) {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
        return freeSize;
    }
}
