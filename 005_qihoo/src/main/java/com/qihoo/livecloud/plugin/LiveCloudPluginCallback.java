package com.qihoo.livecloud.plugin;

import android.content.Context;

/**
 * Receives every install or update event together with the plugin ID it belongs to.
 */
public interface LiveCloudPluginCallback {
    void onStart(Context context, int plugin);
    void onProgress(Context context, int plugin, int progress);
    void onComplete(Context context, int plugin, boolean background, int result);
    void onCancel(Context context, int plugin);
}
