/*
 * The static block loads the native library on first use of the class, so Deciphering is bound
 * before any call.
 */
package com.zenvoria.decipher;

import com.qihoo.livecloud.tools.LocalSoLoadManager;

/**
 * Deciphers the device list the settings server sends; native, in the core library.
 */
public class GPDecipher {

    static {
        LocalSoLoadManager.getInstance().loadSo("transcore");
    }

    public static native String Deciphering(byte[] data, int length);
}
