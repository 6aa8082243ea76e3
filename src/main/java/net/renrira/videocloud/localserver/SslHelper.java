/*
 * Returns the absolute path of the folder, creating it and any missing parents when absent; a
 * later call finds it and only returns the path.
 */
package net.renrira.videocloud.localserver;

import android.content.Context;

import java.io.File;

/**
 * Where the local server keeps the certificate files it needs for https sources: a "localserver"
 * folder in the app's files directory, created on the first call. LocalServer.initialize passes
 * the path to the native side.
 */
public class SslHelper {

    public static String getPluginDir(Context context) {
        File dir = new File(context.getFilesDir(), "localserver");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
