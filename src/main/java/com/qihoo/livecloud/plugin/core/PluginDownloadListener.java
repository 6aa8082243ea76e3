/*
 * Callback polled for cancellation and fed 0–100 progress during plugin install.
 */
package com.qihoo.livecloud.plugin.core;

public interface PluginDownloadListener {

    boolean isCancelled();

    void onProgress(int progress);
}
