/*
 * Process-wide holder for the Zego engine. `initSDK` configures it once: log path, capture
 * factory, external render, audio mode and preprocessing, then `init` with an app ID and a sign
 * key decoded from the caller's string. `getZegoAVKit` and `getVideoSource` hand out what was
 * configured. `uninit` tears the engine down and drops the singleton, so the next `getInstance`
 * starts fresh.
 */
package com.qihoo.livecloud.interact.sdk.zego;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.livecloud.interact.utils.InteractLogger;
import com.qihoo.livecloud.tools.LogEntry;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.RC4;
import com.qihoo.livecloud.tools.URLSafeBase64;
import com.zego.zegoavkit2.ZegoAVKit;
import com.zego.zegoavkit2.entity.ZegoExtPrepSet;

import java.io.File;

public class QHLiveCloudZegoMananger {
    private final String RC4_KEY = "RC4_KEY_PLACEHOLDER";

    private ZegoAVKit mZegoAVKit = null;
    private static QHLiveCloudZegoMananger sInstance = null;
    private QHLiveCloudVideoSourceForZego mVideoSource;

    private QHLiveCloudZegoMananger() {
    }

    /**
     * Lazy singleton created once under the class lock and reset by `uninit`.
     */
    public static QHLiveCloudZegoMananger getInstance() {
        if (sInstance == null) {
            synchronized (QHLiveCloudZegoMananger.class) {
                if (sInstance == null) {
                    sInstance = new QHLiveCloudZegoMananger();
                }
            }
        }
        return sInstance;
    }

    public void initSDK(Context context, String strAppId, String strKey, boolean bUseVideoCapture, boolean bUseExternalRender) {
        // Runs only while no engine exists. Later calls with other arguments are ignored until
        // `uninit`.
        if (mZegoAVKit == null) {
            mZegoAVKit = new ZegoAVKit();

            String log = LogEntry.getLogDir() + "zego_log"
                    + File.separator;
            // Falls back to a fixed path when the log directory is empty. The check happens after
            // the concatenation has already been built.
            if (TextUtils.isEmpty(LogEntry.getLogDir())) log = "/sdcard/zegoLog";
            InteractLogger.i("LiveCloudInteract", "zego log save path:" + log);
            mZegoAVKit.setLogLevel(context, ZegoAVKit.LOG_LEVEL_DEBUG, log);

            // Either external capture or external render installs this class's source as the
            // capture factory. Passing null otherwise leaves capture to the SDK.
            if (bUseVideoCapture || bUseExternalRender) {
                //自定义输入
                mVideoSource = new QHLiveCloudVideoSourceForZego();
                mZegoAVKit.setVideoCaptureFactory(mVideoSource);
            } else {
                //SDK采集
                mZegoAVKit.setVideoCaptureFactory(null);
            }

            //signKey
            byte[] signKey = getSignKey(strKey);
            // Throws `NumberFormatException` when the app ID is not numeric.
            long lAppID = Long.parseLong(strAppId);

            if (bUseExternalRender) {
                //自定义渲染
                mZegoAVKit.setExternalRender(true);
            }
            // Audio device mode and preprocessing are set before `init`.
            ZegoAVKit.setAudioDeviceMode(3);
            audioPreset();

            //init
            mZegoAVKit.init(lAppID, signKey, context);
        }
    }

    private void audioPreset() {
        ZegoExtPrepSet audioprep = new ZegoExtPrepSet();
        audioprep.encode = false;
        audioprep.sampleRate = 0;
        audioprep.channel = 0;
        audioprep.samples = 0;
        ZegoAVKit.enableAudioPrep2(true, audioprep);
    }

    public byte[] getSignKey(String strKey) {
        // Decoding takes two rounds with the same key: Base64 decode, RC4 decrypt to text, Base64
        // decode that text, then RC4 decrypt to the final bytes.
        byte[] bRet = URLSafeBase64.decode(strKey, 2);
        String strKeyTmp = RC4.decry_RC4(bRet, RC4_KEY);
        byte[] bTmpKey = URLSafeBase64.decode(strKeyTmp, 2);
        bRet = RC4.decry_RC4_toByte(bTmpKey, RC4_KEY);
        return bRet;
    }

    public ZegoAVKit getZegoAVKit() {
        return mZegoAVKit;
    }
    public QHLiveCloudVideoSourceForZego getVideoSource() {
        return mVideoSource;
    }

    public void uninit() {
        if (mZegoAVKit != null) {
            try {
                // A failure during `unInit` is logged and not rethrown, so the references below
                // are cleared regardless.
                mZegoAVKit.unInit();
            } catch (Exception e) {
                Logger.e("LiveCloudInteract", e.getMessage());
            }
        }

        mZegoAVKit = null;
        // The video source is not cleared here, but a new instance starts with none.
        sInstance = null;
    }
}
