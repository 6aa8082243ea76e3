/*
 * Hashes a string's UTF-8 bytes or a file's contents with MessageDigest and renders the 16-byte
 * digest as 32 hex characters through SHA1Util.toHex.
 */
package com.qihoo.livecloud.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 digests as lowercase hex, used for session ids, request signs and file checks.
 */
public class MD5 {

    public static String encryptMD5(String text) {
        // A null text, or any digest or encoding failure, gives null instead of an exception.
        if (text == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return SHA1Util.toHex(digest.digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when the file can't be read.
     */
    public static String encryptMD5(File file) {
        // Reads in 8 KB chunks, so a large file needs no more memory than the buffer. The stream
        // is closed in finally on every path.
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at end of file, which ends the loop.
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            return SHA1Util.toHex(digest.digest());
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
