/*
 * Logging facade that sends each message both to the console Logger and, through Logger.f, to a
 * file log under a lazily created "android_upload" logger id, at levels 0 to 4 for v, d, i, w and
 * e. It also uploads log files: the public overloads collect either all log files or those of one
 * logger id, and the private overload zips them on a new thread in the log directory. That thread
 * picks a form or block upload token by zip size, uploads through LiveCloudUploadManager, reports
 * a stats event on success and deletes the zip after success or failure.
 */
package com.qihoo.livecloud.upload.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.DirUtil;
import com.qihoo.livecloud.tools.LogEntry;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.upload.LiveCloudUploadConfig;
import com.qihoo.livecloud.upload.LiveCloudUploadEvent;
import com.qihoo.livecloud.upload.OnUploadListener;
import com.qihoo.livecloud.upload.config.SDKUploadControl;
import com.qihoo.livecloud.upload.core.LiveCloudUploadManager;
import com.qihoo.livecloud.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadLogger {
    public static final String TAG = "LiveCloud_Upload";


    /**
     * A value of -1 means no logger id has been created yet.
     */
    private static int sLogUploadId = -1;

    /**
     * 获取上传日志ID
     */
    private static int logGetAndroidUploadId() {
        // Created on the first log call and cached for all later calls.
        if (sLogUploadId < 0) {
            sLogUploadId = LogEntry.createLogger("android_upload");
        }
        return sLogUploadId;
    }

    public static void v(String tag, String message) {
        Logger.v(tag, message);
        // The second argument to Logger.f is the level: 0 for v, 1 for d, 2 for i, 3 for w and 4
        // for e.
        Logger.f(logGetAndroidUploadId(), 0, tag, message);
    }

    /**
     * verbose
     */
    public static void v(String tag, String format, Object... args) {
        Logger.v(tag, format, args);
        Logger.f(logGetAndroidUploadId(), 0, tag, format, args);
    }

    public static void d(String tag, String message) {
        Logger.d(tag, message);
        Logger.f(logGetAndroidUploadId(), 1, tag, message);
    }

    /**
     * debug
     */
    public static void d(String tag, String format, Object... args) {
        Logger.d(tag, format, args);
        Logger.f(logGetAndroidUploadId(), 1, tag, format, args);
    }

    public static void i(String tag, String message) {
        Logger.i(tag, message);
        Logger.f(logGetAndroidUploadId(), 2, tag, message);
    }

    /**
     * information
     */
    public static void i(String tag, String format, Object... args) {
        Logger.i(tag, format, args);
        Logger.f(logGetAndroidUploadId(), 2, tag, format, args);
    }

    public static void w(String tag, String message) {
        Logger.w(tag, message);
        Logger.f(logGetAndroidUploadId(), 3, tag, message);
    }

    /**
     * warning
     */
    public static void w(String tag, String format, Object... args) {
        Logger.w(tag, format, args);
        Logger.f(logGetAndroidUploadId(), 3, tag, format, args);
    }

    public static void e(String tag, String message) {
        Logger.e(tag, message);
        Logger.f(logGetAndroidUploadId(), 4, tag, message);
    }

    /**
     * error
     */
    public static void e(String tag, String format, Object... args) {
        Logger.e(tag, format, args);
        Logger.f(logGetAndroidUploadId(), 4, tag, format, args);
    }

    /**
     * A null or empty file list is not rejected here; the private overload then reports error
     * -105.
     */
    public static LiveCloudUploadEvent uploadLog(final Context context, LiveCloudUploadConfig config, OnUploadListener listener) {
        List<File> files = new ArrayList<File>();
        File[] logFiles = LogEntry.getLogFiles();
        if (logFiles != null && logFiles.length > 0) {
            for (File file : logFiles) {
                files.add(file);
            }
        }

        return uploadLog(context, files, config, listener);
    }

    /**
     * Unlike the private overload, a null listener is tolerated when no files exist: the method
     * just returns null.
     */
    public static LiveCloudUploadEvent uploadLog(final Context context, int id, LiveCloudUploadConfig config, OnUploadListener listener) {
        String[] names = LogEntry.getLogFiles(id);
        if (names == null || names.length == 0) {
            if (listener != null) {
                listener.onFailed(new UploadError(-105, "文件不存在"));
            }
            return null;
        }
        List<File> files = new ArrayList<File>(names.length);
        for (String name : names) {
            files.add(new File(name));
        }
        return uploadLog(context, files, config, listener);
    }

    /**
     * Requires non-null config and listener, otherwise it throws NullPointerException. It returns
     * the manager right away, before zipping or uploading, so the caller can cancel it; an empty
     * list fails with -105 and returns null.
     */
    private static LiveCloudUploadEvent uploadLog(final Context context, final List<File> files, final LiveCloudUploadConfig config, final OnUploadListener listener) {
        if (config == null) {
            throw new NullPointerException("LiveCloudUploadConfig is null!");
        }
        if (listener == null) {
            throw new NullPointerException("OnUploadListener is null!");
        }
        if (files == null || files.isEmpty()) {
            listener.onFailed(new UploadError(-105, "文件不存在"));
            return null;
        }
        // Created before the thread starts so it can be returned as the event and checked for
        // cancellation inside the thread.
        final LiveCloudUploadManager manager = new LiveCloudUploadManager("upload.storage.example");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String logDir = DirUtil.getLogDir(context, null);
                if (TextUtils.isEmpty(logDir)) {
                    listener.onFailed(new UploadError(-105, "文件不存在"));
                    return;
                }
                String uid = config.getUid();
                // A null uid becomes empty, which gives a name like bid__mid_yyyyMMdd.zip.
                if (uid == null) {
                    uid = "";
                }
                final String fileName = String.format("%s_%s_%s_%s.zip", Stats.getBid(), uid, config.getMid(), DateFormat.format("yyyyMMdd", Calendar.getInstance()));
                File zip = new File(logDir, fileName);
                try {
                    // Any IOException while creating or zipping is reported as error -105, and the
                    // thread stops.
                    zip.createNewFile();
                    ZipUtils.zipFiles(files, zip);
                } catch (IOException e) {
                    listener.onFailed(new UploadError(-105, "文件不存在"));
                    return;
                }
                final File zipFile = zip;

                int concurrency = 0;
                String json = CloudControlManager.getInstance().getConfigJson();
                SDKUploadControl sdkUploadControl = SDKUploadControl.fromJsonString(json);

                // The zip size in bytes is compared with the threshold times 1000; a threshold of
                // 500 means a zip over 500000 bytes uses the block token with getQueueNum
                // concurrency.
                if (zipFile.length() > sdkUploadControl.getFileSizeThreshhold() * 1000) {
                    concurrency = sdkUploadControl.getQueueNum();
                }
                String token;
                // A queue number of 0 also falls back to the form token.
                if (concurrency == 0) {
                    token = UploadUtil.getFormToken(zipFile, "sdk-log-report", Stats.getak(), Stats.getsk());
                } else {
                    token = UploadUtil.getBlockToken(zipFile, "sdk-log-report", concurrency, Stats.getak(), Stats.getsk());
                }
                // Cancellation is checked only here, after zipping and token creation; a cancelled
                // upload deletes the zip without calling the listener.
                if (manager.isCanceled()) {
                    zipFile.delete();
                    return;
                }
                // Forwards progress callbacks unchanged and deletes the zip after success or
                // failure; on success it first sends a keylog stats event naming the zip file,
                // then notifies the listener.
                manager.uploadFile(zipFile, token, config, new OnUploadListener() {
                    @Override
                    public void onSuccess(String imageKey) {
                        //离线统计字段上报
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("module", "upload");
                        params.put("sdk_ver", LiveCloudUploadConfig.getSdkver());
                        params.put("file", fileName);
                        Stats.notifyWithJniOrAndroid("action", "keylog", "406", 0, params);

                        listener.onSuccess(imageKey);
                        zipFile.delete();
                    }

                    @Override
                    public void onProgress(long total, long progress) {
                        listener.onProgress(total, progress);
                    }

                    @Override
                    public void onBlockProgress(int total, int current) {
                        listener.onBlockProgress(total, current);
                    }

                    @Override
                    public void onFailed(UploadError error) {
                        listener.onFailed(error);
                        zipFile.delete();
                    }
                });
            }
        });

        thread.start();
        return manager;
    }
}
