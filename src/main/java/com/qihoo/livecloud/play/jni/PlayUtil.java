/*
 * Offers one native query that returns the MediaCodecInfo of a stream URL, after loading the
 * jplayer library in a static initializer.
 */
package com.qihoo.livecloud.play.jni;

import com.qihoo.videocloud.model.MediaCodecInfo;

public class PlayUtil {

    static {
        System.loadLibrary("jplayer");
    }
    
    /*获取streamUrl的音视频编码*/
    public static MediaCodecInfo getMediaCodecInfo(String streamUrl, String encryptKey, int decryptType) {
        // The native method is private, so these two overloads are the only entry points.
        return getMediaCodecInfoNative(streamUrl, encryptKey, decryptType);
    }
    
    /*获取streamUrl的音视频编码，使用空key和解密方式2*/
    public static MediaCodecInfo getMediaCodecInfo(String streamUrl) {
        return getMediaCodecInfo(streamUrl, "", 2);
    }
    
    private static native MediaCodecInfo getMediaCodecInfoNative(String streamUrl, String encryptKey, int decryptType);
}
