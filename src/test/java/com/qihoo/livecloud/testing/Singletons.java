package com.qihoo.livecloud.testing;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Each test gets a new Application, but the SDK's singletons and the stand-ins of the native
 * libraries live as long as the process: they are set back to their first state so that each test
 * starts the SDK as a new process does.
 */
public final class Singletons {
    private static final String[][] FIELDS = {
            {"com.qihoo.livecloud.sdk.QHVCSdk", "instance"},
            {"com.qihoo.livecloud.tools.LocalSoLoadManager", "sInstance"},
            {"com.qihoo.livecloud.tools.LocalSoLoadManager", "sApkCheckFinish"},
            {"com.qihoo.livecloud.network.NetworkStateMonitor", "instance"},
            {"com.qihoo.livecloud.tools.CloudControlManager", "instance"},
            {"com.qihoo.livecloud.plugin.LiveCloudPlugin", "sLiveCloudPlugin"},
            {"com.qihoo.livecloud.plugin.core.PluginUpdateHelper", "sDefaultPluginInstalled"},
            {"com.qihoo.livecloud.plugin.core.PluginUpdateHelper", "sPluginInstalled"},
            {"com.qihoo.livecloud.plugin.core.PluginUpdateHelper", "sPluginLoaded"},
            {"com.qihoo.livecloud.tools.QHVCToolsPlugin", "sInstance"},
            {"com.qihoo.livecloud.ffmpeg.QHVCFFmpegPlugin", "sInstance"},
            {"com.qihoo.livecloud.livekit.api.QHVCLiveKit", "mInstance"},
            {"com.qihoo.livecloud.livekit.api.QHVCLiveKitAdvanced", "mInstance"},
            {"com.qihoo.livecloud.LiveCloudRecorder", "mCloudRecorder"},
            {"com.qihoo.videocloud.QHVCPlayerBuilder", "instance"},
            {"com.qihoo.videocloud.QHVCPlayerPlugin", "sPlayerPluginInstance"},
            {"com.qihoo.livecloud.recorder.hc.QHVCRecorderSDK", "mInstance"},
    };

    public static void reset() {
        stubs.transcore.ShadowStats.reset();
        stubs.transcore.ShadowLogEntry.reset();
        stubs.transcore.ShadowSchedule.reset();
        stubs.publisher.ShadowPublish.reset();
        stubs.player.ShadowJPlayer.reset();
        stubs.subtitle.ShadowQHVCSubtitleProducer.reset();
        for (String[] f : FIELDS) {
            try {
                Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                if (java.util.Map.class.isAssignableFrom(field.getType())) {
                    ((java.util.Map<?, ?>) field.get(null)).clear();
                } else if (Modifier.isStatic(field.getModifiers())) {
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                }
            } catch (Exception e) {
                throw new IllegalStateException(f[0] + "." + f[1], e);
            }
        }
    }
}
