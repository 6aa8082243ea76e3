/*
 * Static entry points for uploads: each file or data upload creates its own
 * LiveCloudUploadManager, starts the transfer with the given token, config and listener, and
 * returns that manager as a LiveCloudUploadEvent handle. Upload control settings and default
 * domain names go through Stats, and log upload is passed to UploadLogger.
 */
package com.qihoo.livecloud.upload;

import com.qihoo.livecloud.tools.SDKUploadControl;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.upload.utils.UploadLogger;

import java.io.File;

public class LiveCloudUpload {

    public static int getParallel(long length) {
        SDKUploadControl uploadControl = new SDKUploadControl();
        Stats.getUploadControlInfo(uploadControl);
        // The threshold is scaled by 1000 before the comparison, so a threshold of 5 returns the
        // queue count only for lengths above 5000, and a length of exactly 5000 returns 0.
        if (length > uploadControl.getFileSizeThreshhold() * 1000) {
            return uploadControl.getQueueNum();
        }
        return 0;
    }

    public static LiveCloudUploadEvent uploadFile(File file, String token, LiveCloudUploadConfig config, OnUploadListener listener) {
        LiveCloudUploadManager manager = new LiveCloudUploadManager();
        manager.uploadFile(file, token, config, listener);
        return manager;
    }

    public static LiveCloudUploadEvent uploadData(byte[] data, String key, String token, LiveCloudUploadConfig config, OnUploadListener listener) {
        LiveCloudUploadManager manager = new LiveCloudUploadManager();
        manager.upload(data, key, token, config, listener);
        return manager;
    }

    public static void setUploadDefaultDomainNames(String url) {
        Stats.setUploadDefaultDomainNames(url);
    }

    public static LiveCloudUploadEvent uploadLog(LiveCloudUploadConfig config, OnUploadListener listener) {
        return UploadLogger.uploadLog(config, listener);
    }

}
