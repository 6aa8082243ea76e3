package com.qihoo.livecloud.tools;

import android.content.Context;

/**
 * Loads one native library at once; false when it can't be loaded.
 */
public class SDKUtils {

    /**
     * The context is not used. The call goes to the shared loader, which skips names that are
     * already loaded.
     */
    public static boolean loadLibrary(Context context, String name) {
        return LocalSoLoadManager.getInstance().loadSoSync(name);
    }
}
