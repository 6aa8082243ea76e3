/*
 * Registers the player as a plugin that depends on the FFmpeg and tools plugins, and lets a cloud
 * control configuration choose which FFmpeg variant to use. Reading that configuration also stores
 * its plugin type in mCloudPlayerPluginType. That stored value then decides whether
 * getPlayerPluginType reports a type, and whether setPlayerPluginType may override the choice. A
 * one-shot callback re-reads the configuration after it updates and pushes any new FFmpeg type.
 */
package com.qihoo.videocloud;

import android.text.TextUtils;

import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.ffmpeg.QHVCFFmpegPlugin;
import com.qihoo.livecloud.plugin.ILiveCloudPlugin;
import com.qihoo.livecloud.plugin.ILiveCloudPluginEx;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.LocalSoLoadManager;
import com.qihoo.livecloud.tools.QHVCToolsPlugin;

import java.util.ArrayList;
import java.util.List;

public class QHVCPlayerPlugin extends ILiveCloudPluginEx {
    private static QHVCPlayerPlugin sPlayerPluginInstance = null;

    private static final int PLAYER_TYPE_CLOUD_CLOSE = 0;
    private static final int PLAYER_TYPE_SYSTEM = 1;
    private static final int PLAYER_TYPE_DEC_LITE = 2;
    private static final int PLAYER_TYPE_DEC_LITE_REC = 3;
    private static final int PLAYER_TYPE_DEC_FULL = 4;
    private static final int PLAYER_TYPE_DEC_FULL_REC = 5;

    /**
     * This default holds only until the cloud configuration is parsed; the constructor overwrites
     * it whenever parsing succeeds.
     */
    private int mCloudPlayerPluginType = PLAYER_TYPE_DEC_LITE;

    /**
     * Reading the cloud type here also overwrites mCloudPlayerPluginType. An empty result keeps
     * the FFmpeg plugin's current type.
     */
    private List<ILiveCloudPlugin> getDependenciesPlugins() {
        QHVCFFmpegPlugin mFFmpegPlugin = QHVCFFmpegPlugin.getInstance();
        String ffmpegType = getFFmpegTypeFromCloudControl();
        if (!TextUtils.isEmpty(ffmpegType)) {
            mFFmpegPlugin.setCloudFFmpegPluginType(ffmpegType);
        }

        List<ILiveCloudPlugin> dependencyPluginList = new ArrayList<>();
        dependencyPluginList.add(QHVCFFmpegPlugin.getInstance());
        dependencyPluginList.add(QHVCToolsPlugin.getInstance());
        return dependencyPluginList;
    }

    protected QHVCPlayerPlugin() {
        // super runs before field initializers, so mCloudPlayerPluginType is set to DEC_LITE first
        // and the cloud read on the next line then overwrites it.
        super("player", QHVCPlayer.getVersion(), "2.2.0.0"
                , 4459601L);
        super.setDependenciesPluginList(getDependenciesPlugins());

        CloudControlManager.getInstance().addCallback(new CloudControlManager.updateConfigCallback() {
            @Override
            public void updateConfigFinish() {
                // The callback removes itself on its first call, so a later configuration update
                // does not refresh the FFmpeg type again.
                CloudControlManager.getInstance().removeCallback(this);

                String ffType = getFFmpegTypeFromCloudControl();
                if (!TextUtils.isEmpty(ffType)) {
                    QHVCFFmpegPlugin.getInstance().updateFFmpegPlugin(ffType);
                }
            }
        });
    }

    public static synchronized QHVCPlayerPlugin getInstance() {
        if (sPlayerPluginInstance == null) {
            sPlayerPluginInstance = new QHVCPlayerPlugin();
        }
        return sPlayerPluginInstance;
    }

    /**
     * PLAYER_TYPE_CLOUD_CLOSE is not excluded here, so in that mode the FFmpeg plugin's own type
     * is still reported.
     */
    public String getPlayerPluginType() {
        if (mCloudPlayerPluginType == PLAYER_TYPE_SYSTEM) {
            return null;
        }

        QHVCFFmpegPlugin fmpegPlugin = QHVCFFmpegPlugin.getInstance();
        if (fmpegPlugin != null && fmpegPlugin.isPluginValid()) {
            return fmpegPlugin.getFFmpegPluginType();
        }
        return null;
    }

    public void setPlayerPluginType(String playerPluginType) {
        if (TextUtils.isEmpty(playerPluginType))
            return;

        // A caller's choice applies only when the cloud configuration set type 0. Under the
        // DEC_LITE default or any other value, the call does nothing.
        if (mCloudPlayerPluginType != PLAYER_TYPE_CLOUD_CLOSE) {
            return;
        }
        QHVCFFmpegPlugin fmpegPlugin = QHVCFFmpegPlugin.getInstance();
        if (fmpegPlugin != null) {
            fmpegPlugin.setCloudFFmpegPluginType(playerPluginType);
        }
    }

    @Override
    public void setDefaultPluginInstalled(boolean defaultPluginInstalled) {
        if (!defaultPluginInstalled) {
            // Without the default plugin, pending loads of these four native libraries are
            // cancelled before the parent records the flag.
            LocalSoLoadManager.getInstance().cancelLoadSo(new String[]{"ffmpeg", "transcore", "viewer", "jplayer"});
        }

        super.setDefaultPluginInstalled(defaultPluginInstalled);
    }

    private String getFFmpegTypeFromCloudControl() {
        String ffmpegType = null;
        // If parsing yields null, both mCloudPlayerPluginType and the returned type stay unchanged
        // or null.
        PlayerSettings playerSettings = PlayerSettings.fromJsonStr(CloudControlManager.getInstance().getConfigJson());
        if (playerSettings != null) {
            // The raw value is stored even when it matches no case below; for example, 7 is kept
            // while ffmpegType stays null.
            mCloudPlayerPluginType = playerSettings.getPlugin_type();
            switch (playerSettings.getPlugin_type()) {
                case PLAYER_TYPE_CLOUD_CLOSE: {
                    ffmpegType = null;
                }
                break;
                case PLAYER_TYPE_SYSTEM:
                    ffmpegType = null;
                    break;
                case PLAYER_TYPE_DEC_LITE:
                    ffmpegType = "ffmpeg_dec_lite";
                    break;
                case PLAYER_TYPE_DEC_LITE_REC:
                    ffmpegType = "ffmpeg_dec_lite_rec";
                    break;
                case PLAYER_TYPE_DEC_FULL:
                // Types 4 and 5 both map to the same full variant with recording.
                case PLAYER_TYPE_DEC_FULL_REC:
                    ffmpegType = "ffmpeg_dec_full_rec";
                    break;
            }
        }
        return ffmpegType;
    }
}
