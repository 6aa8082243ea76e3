/*
 * Writes files and whole directory trees into one zip archive. zipFiles opens the archive and
 * hands each file to zipFile, which recurses through directories and copies each regular file into
 * its own entry.
 */
package com.qihoo.livecloud.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into zip archives (crash and log reports).
 */
public class ZipUtils {

    /**
     * Packs the files, each under its own name, into zipFile.
     */
    public static void zipFiles(List<File> files, File zipFile) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        try {
            for (File file : files) {
                zipFile(file, out, "");
            }
        } finally {
            // Closing in finally writes the archive's directory and frees the file even when a
            // copy throws.
            out.close();
        }
    }

    /**
     * Adds a file, or a directory with all it holds, under rootPath inside the archive.
     */
    public static void zipFile(File file, ZipOutputStream out, String rootPath) throws IOException {
        // Entry names join path segments with "/": a file b.txt inside a top-level directory logs
        // becomes "logs/b.txt".
        String name = rootPath + (rootPath.length() > 0 ? "/" : "") + file.getName();
        // listFiles returns null for anything that is not a directory, so non-null means recurse;
        // an empty directory adds no entry at all.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                zipFile(child, out, name);
            }
            return;
        }
        InputStream in = new FileInputStream(file);
        try {
            out.putNextEntry(new ZipEntry(name));
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            out.closeEntry();
        } finally {
            in.close();
        }
    }
}
