/*
 * Hands out one shared builder that chooses the player implementation. It returns a QHVCPlayer
 * when the player plugin is valid and reports a non-empty plugin type, and a MediaPlayerWrapper
 * otherwise; both are returned as IQHVCPlayerAdvanced.
 */
package com.qihoo.videocloud;

import android.content.Context;
import android.text.TextUtils;

/**
 * 提供播放器的创建
 */
public class QHVCPlayerBuilder {
    private static final String TAG = "QHVCPlayerBuilder";
    private QHVCPlayerPlugin mQhvcPlayerPlugin = QHVCPlayerPlugin.getInstance();
    /**
     * volatile, together with the double null check below, keeps any thread from seeing a partly
     * built instance.
     */
    private static volatile QHVCPlayerBuilder instance;

    public static QHVCPlayerBuilder getInstance() {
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

    /**
     * 获取播放器，插件不可用时返回系统播放器的封装
     */
    public IQHVCPlayerAdvanced getPlayer(Context context) {
        // getPlayerPluginType returns null for the system type or an invalid FFmpeg plugin, so
        // either case falls back to the wrapper.
        if (mQhvcPlayerPlugin != null
                && mQhvcPlayerPlugin.isPluginValid()
                && !TextUtils.isEmpty(mQhvcPlayerPlugin.getPlayerPluginType()))
            return new QHVCPlayer(context);
        else
            return new MediaPlayerWrapper();
    }
}
