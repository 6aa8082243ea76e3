/*
 * Hands out players through a lazily created singleton. getPlayer consults the shared
 * QHVCPlayerPlugin and returns either a QHVCPlayer or a MediaPlayerWrapper, both typed as
 * IQHVCPlayerAdvanced.
 */
package com.qihoo.videocloud;

import android.content.Context;

public class QHVCPlayerBuilder {
    private static final String TAG = "QHVCPlayerBuilder";
    private QHVCPlayerPlugin mQhvcPlayerPlugin = QHVCPlayerPlugin.getInstance();
    private static volatile QHVCPlayerBuilder instance;

    /**
     * @return 构建器单例，使用此实例可以获得播放器
     */
    public static QHVCPlayerBuilder getInstance() {
        // Double-checked locking: the volatile field lets the unlocked check see a fully built
        // instance. The second check inside the lock stops two threads from each creating one.
        if (instance == null) {
            synchronized (QHVCPlayerBuilder.class) {
                if (instance == null) {
                    instance = new QHVCPlayerBuilder();
                }
            }
        }
        return instance;
    }

    protected QHVCPlayerBuilder() {
    }

    /***
     * 适配initPlugin。
     * 本方法需要在initPlugin() 之后调用
     * @return
     */
    public IQHVCPlayerAdvanced getPlayer(Context context) {
        IQHVCPlayerAdvanced player = null;
        // QHVCPlayer is chosen only when the plugin exists, is valid and reports a type other than
        // "player_system". Every other case, including an invalid plugin, falls back to
        // MediaPlayerWrapper.
        if (mQhvcPlayerPlugin != null && mQhvcPlayerPlugin.isPluginValid() && (mQhvcPlayerPlugin.getPlayerPluginType().compareTo("player_system") != 0)) {
            player = new QHVCPlayer(context);
        } else {
            player = new MediaPlayerWrapper();
        }

        return player;
    }
}
