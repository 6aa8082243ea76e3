package com.qihoo.livecloud.plugin.core;

/**
 * The running install or update task: asked whether it is cancelled, told its progress.
 */
public interface PluginRunningListener extends PluginDownloadListener {
}
