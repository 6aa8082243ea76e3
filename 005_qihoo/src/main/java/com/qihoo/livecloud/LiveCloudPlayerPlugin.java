/*
 * Builds the "player" plugin as a process-wide singleton, passing the player version and fixed
 * identifiers to the base class. Its constructor attaches a dependency list made of the FFmpeg and
 * tools plugin singletons, so these plugins are known together with the player.
 */
package com.qihoo.livecloud;

import com.qihoo.livecloud.ffmpeg.QHVCFFmpegPlugin;
import com.qihoo.livecloud.plugin.ILiveCloudPlugin;
import com.qihoo.livecloud.plugin.ILiveCloudPluginEx;
import com.qihoo.livecloud.tools.QHVCToolsPlugin;

import java.util.ArrayList;
import java.util.List;

public class LiveCloudPlayerPlugin extends ILiveCloudPluginEx {

    private static LiveCloudPlayerPlugin sInstance = null;

    private List<ILiveCloudPlugin> getDependenciesPlugins(){
        // Switching the type changes the shared FFmpeg singleton, so every other holder of that
        // instance sees "ffmpeg_dec_lite".
        QHVCFFmpegPlugin mFFmpegPlugin = QHVCFFmpegPlugin.getInstance();
        mFFmpegPlugin.setCloudFFmpegPluginType("ffmpeg_dec_lite");
        List<ILiveCloudPlugin> list = new ArrayList<ILiveCloudPlugin>();
        list.add(QHVCFFmpegPlugin.getInstance());
        list.add(QHVCToolsPlugin.getInstance());
        return list;
    }

    protected LiveCloudPlayerPlugin() {
        super("player", LiveCloudPlayer.getVersion(), "2.0.2.0", 4459601L);
        super.setDependenciesPluginList(getDependenciesPlugins());
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. Later calls return
     * that same object.
     */
    public static synchronized LiveCloudPlayerPlugin getInstance(){
        if(sInstance == null){
            sInstance = new LiveCloudPlayerPlugin();
        }
        return sInstance;
    }

}
