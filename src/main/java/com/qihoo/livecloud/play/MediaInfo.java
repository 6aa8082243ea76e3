package com.qihoo.livecloud.play;

/**
 * Out-parameter of JPlayer.getmediaInfo: the native side fills it for a file path. No Java code
 * reads it.
 */
public class MediaInfo {
}
