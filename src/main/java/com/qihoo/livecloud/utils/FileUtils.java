package com.qihoo.livecloud.utils;

import java.io.File;

/**
 * Directory and file helpers of the SDK.
 */
public class FileUtils {

    /**
     * Creates the directory and its parents; true when it exists afterwards.
     */
    public static boolean createDir(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Deletes a file, or a directory with all it holds.
     */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
