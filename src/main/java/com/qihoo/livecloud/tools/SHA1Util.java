/*
 * Digests bytes with SHA-1 into 40 hex characters, and supplies the hex helper that MD5 also uses.
 */
package com.qihoo.livecloud.tools;

import java.security.MessageDigest;

/**
 * SHA-1 digests as lowercase hex (block hashes of uploads, request signs).
 */
public class SHA1Util {

    public static String SHA1(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (Exception e) {
            return null;
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff makes the byte unsigned, so -1 prints as "ff" and not "ffffffff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
