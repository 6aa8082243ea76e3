/*
 * Runs the RC4 key schedule over the UTF-8 key bytes, then XORs each input byte with the next
 * keystream byte. The output always has the input's length.
 */
package com.qihoo.livecloud.tools;

import java.nio.charset.StandardCharsets;

/**
 * The RC4 stream cipher, used to read the vendor keys in the tokens the room server issues.
 * RC4 is symmetric: the same call encrypts and decrypts.
 */
public class RC4 {

    public static String decry_RC4(byte[] data, String key) {
        byte[] result = decry_RC4_toByte(data, key);
        // The output bytes are read as UTF-8; invalid sequences become replacement characters.
        return result == null ? null : new String(result, StandardCharsets.UTF_8);
    }

    public static byte[] decry_RC4_toByte(byte[] data, String key) {
        // Null data, a null key or an empty key give null. An empty key would make k.length zero
        // and the modulo below fail.
        if (data == null || key == null || key.isEmpty()) {
            return null;
        }
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            // The key repeats cyclically: with a 5-byte key, i = 7 uses k[2].
            j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
