/*
 * Puts process-wide static state back between tests. reset first calls each shadow class's reset
 * and destroys RtcEngine. It then walks FIELDS to clear or null static fields, and walks RENEWED
 * to swap held instances for newly constructed ones. Fields are found by class name and field name
 * through reflection, so a class or field that cannot be found or written stops the test with an
 * IllegalStateException naming it.
 */
package com.qihoo.livecloud.testing;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Each test gets a new Application, but the SDK's singletons and the stand-ins of the native
 * libraries live as long as the process: they are set back to their first state so that each test
 * starts the SDK as a new process does.
 */
public final class Singletons {
    /**
     * Each row is a class name, a field name and an optional third value. A Map field is emptied
     * in place, other static fields are set to null, and a boolean field becomes false unless its
     * third value parses as true, as for sEnableCahce.
     */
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
            {"com.qihoo.livecloud.tools.Stats", "mJniInit"},
            {"com.qihoo.livecloud.tools.Logger", "LOG_WRITE_FILE_LOG_ENABLE"},
            {"com.qihoo.livecloud.sdk.ServiceAreaConfig", "blacklistUrl"},
            {"com.qihoo.livecloud.interact.net.ServerApi", "sDebug"},
            {"com.qihoo.livecloud.interact.net.ServerApi", "sServerDomain"},
            {"com.qihoo.livecloud.interact.net.ServerApi", "sHeartbeatDomain"},
            {"com.qihoo.videocloud.p2p.core.P2PMagager", "sInst"},
            {"com.qihoo.videocloud.p2p.core.dravilix.YfP2PPlugin", "sInstance"},
            {"net.renrira.videocloud.LocalServer", "sInit"},
            {"net.renrira.videocloud.LocalServer", "sTestClose"},
            {"net.renrira.videocloud.LocalServer", "sCachePersistenceCallback"},
            {"net.renrira.videocloud.LocalServer", "sEnablePrecacheInMobileNetwork"},
            {"net.renrira.videocloud.LocalServer", "sEnableCahce", "true"},
            {"net.renrira.videocloud.NetworkStateMonitor", "instance"},
            {"com.qihoo.livecloud.upload.net.NetworkSpeedTest", "mInstance"},
            {"com.qihoo.livecloud.interact.sdk.zego.QHLiveCloudZegoMananger", "sInstance"},
    };
    /** singletons made when their class loads: replaced with a new instance */
    private static final String[][] RENEWED = {
            {"com.qihoo.livecloud.authentication.QHVCAppAuth$QHVCAppAuthHolder", "instance"},
            {"com.qihoo.livecloud.tools.CodecConfig$CodecConfigHolder", "instance"},
            {"com.qihoo.livecloud.settings.GPWebrtcSettings", "instance"},
            {"com.qihoo.livecloud.interact.interactsdk.QHLiveCloudConfig$QHLiveCloudConfigHold", "instance"},
            {"com.qihoo.livecloud.interact.interactsdk.QHLiveCloudEngine$QHLiveCloudEngineHolder", "instance"},
            {"com.qihoo.livecloud.recorder.hc.QHVCRecorderSDK", "mInstance"},
    };

    /**
     * setUp calls this before QHVCSdk.getInstance().init, so init finds a null instance and builds
     * a new one.
     */
    public static void reset() {
        stubs.transcore.ShadowStats.reset();
        stubs.transcore.ShadowLogEntry.reset();
        stubs.transcore.ShadowSchedule.reset();
        stubs.publisher.ShadowPublish.reset();
        stubs.player.ShadowJPlayer.reset();
        stubs.face.ShadowQhFaceApi.reset();
        // RtcEngine is reset through its own static destroy call and not through a shadow.
        io.agora.rtc.RtcEngine.destroy();
        stubs.transcode.ShadowTranscode.reset();
        stubs.p2p.ShadowYfnet.reset();
        stubs.localserver.ShadowLocalServer.reset();
        stubs.undistort.ShadowUnDistortJni.reset();
        stubs.subtitle.ShadowQHVCSubtitleProducer.reset();
        stubs.zego.ShadowZegoAVKitJNI.reset();
        for (String[] f : FIELDS) {
            try {
                // Class.forName also runs the class's static initializer if the class is not
                // loaded yet, before the field is written.
                Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                // A map keeps its object and loses only its entries, so any code already holding
                // that map sees it empty.
                if (java.util.Map.class.isAssignableFrom(field.getType())) {
                    ((java.util.Map<?, ?>) field.get(null)).clear();
                } else if (Modifier.isStatic(field.getModifiers())) {
                    // a third entry is a boolean's first value
                    field.set(null, field.getType() == boolean.class ? (Object) (f.length > 2 && Boolean.parseBoolean(f[2])) : null);
                }
            } catch (Exception e) {
                // The message carries the class and field name, for example a misspelled row in
                // FIELDS.
                throw new IllegalStateException(f[0] + "." + f[1], e);
            }
        }
        // These fields are filled once, when their class loads, so each gets a new object from the
        // no-arg constructor of the field's declared type, made accessible even when private.
        for (String[] f : RENEWED) {
            try {
                Field field = Class.forName(f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                // The declared type of the field is what gets constructed, so it must be a
                // concrete class with a no-arg constructor.
                java.lang.reflect.Constructor<?> constructor = field.getType().getDeclaredConstructor();
                constructor.setAccessible(true);
                field.set(null, constructor.newInstance());
            } catch (Exception e) {
                throw new IllegalStateException(f[0] + "." + f[1], e);
            }
        }
    }
}
