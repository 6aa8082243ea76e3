/*
 * Mirrors every log message to the regular Logger output and to a file logger named
 * "android_upload", and uploads the collected log files. The public uploadLog overloads gather
 * file paths from LogEntry, either for every logger or for one id. The private overload validates
 * its inputs and, on a new thread, zips the files and builds a signed token. It then hands the zip
 * to a LiveCloudUploadManager and deletes the zip when the upload ends. The manager is returned
 * immediately so the caller can cancel it while zipping is still under way.
 */
package com.qihoo.livecloud.upload.utils;

import com.qihoo.livecloud.tools.DirUtil;
import com.qihoo.livecloud.tools.LogEntry;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.tools.URLSafeBase64;
import com.qihoo.livecloud.upload.LiveCloudUpload;
import com.qihoo.livecloud.upload.LiveCloudUploadConfig;
import com.qihoo.livecloud.upload.LiveCloudUploadEvent;
import com.qihoo.livecloud.upload.OnUploadListener;
import com.qihoo.livecloud.upload.core.LiveCloudUploadManager;
import com.qihoo.livecloud.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadLogger {
    // using android_upload to upload
    private static int sLogUploadId = -1;


    /**
     * Creates the file logger on the first log call and reuses the id afterwards.
     */
    private static int logGetAndroidUploadId() {
        if (sLogUploadId < 0) {
            sLogUploadId = LogEntry.createLogger("android_upload");
        }
        return sLogUploadId;
    }

    /**
     * The level argument to Logger.f rises with severity: v passes 0, d 1, i 2, w 3, e 4.
     */
    public static void v(String tag, String str) {
        Logger.v(tag, str);
        Logger.f(logGetAndroidUploadId(), 0, tag, str);
    }


    public static void v(String tag, String format, Object... args) {
        Logger.v(tag, format, args);
        Logger.f(logGetAndroidUploadId(), 0, tag, format, args);
    }

    public static void d(String tag, String str) {
        Logger.d(tag, str);
        Logger.f(logGetAndroidUploadId(), 1, tag, str);
    }

    public static void d(String tag, String format, Object... args) {
        Logger.d(tag, format, args);
        Logger.f(logGetAndroidUploadId(), 1, tag, format, args);
    }

    public static void i(String tag, String str) {
        Logger.i(tag, str);
        Logger.f(logGetAndroidUploadId(), 2, tag, str);
    }

    public static void i(String tag, String format, Object... args) {
        Logger.i(tag, format, args);
        Logger.f(logGetAndroidUploadId(), 2, tag, format, args);
    }

    public static void w(String tag, String str) {
        Logger.w(tag, str);
        Logger.f(logGetAndroidUploadId(), 3, tag, str);
    }

    public static void w(String tag, String format, Object... args) {
        Logger.w(tag, format, args);
        Logger.f(logGetAndroidUploadId(), 3, tag, format, args);
    }

    public static void e(String tag, String str) {
        Logger.e(tag, str);
        Logger.f(logGetAndroidUploadId(), 4, tag, str);
    }


    public static void e(String tag, String format, Object... args) {
        Logger.e(tag, format, args);
        Logger.f(logGetAndroidUploadId(), 4, tag, format, args);
    }


    /**
     * 上传日志到云
     */
    public static LiveCloudUploadEvent uploadLog(LiveCloudUploadConfig config, final
    OnUploadListener listener) {
        List<Integer> ids = LogEntry.getLoggerIDs();
        // With no loggers this returns null without notifying the listener, unlike the single-id
        // overload.
        if (ids == null || ids.isEmpty()) {
            return null;
        }

        ArrayList<File> files = new ArrayList<File>();
        //保证文件不重复
        Set<String> s = new HashSet<String>();
        // The set keeps a path shared by several loggers from being zipped twice, and paths whose
        // files do not exist are skipped.
        for (int  id : ids) {
            String[] fs = LogEntry.getLogFiles(id);
            if (fs != null && fs.length > 0) {
                for (String f : fs) {
                    if (!s.contains(f)) {
                        s.add(f);
                        File file = new File(f);
                        if (file.exists()) {
                            files.add(file);
                        }
                    }
                }
            }
        }

        return uploadLog(files, config, listener);
    }

    /**
     * 上传某一个id对应日志到云
     */
    public static LiveCloudUploadEvent uploadLog(int id, LiveCloudUploadConfig config, final
    OnUploadListener listener) {
        // Missing paths are reported through the listener, but existence of each file is not
        // checked here.
        String[] fs = LogEntry.getLogFiles(id);
        if (fs == null || fs.length == 0) {
            if (listener != null) {
                listener.onFailed(new UploadError(-105,"文件不存在"));
            }
            return null;
        }

        List<File> files = new ArrayList<File>(fs.length);
        for (String f : fs) {
            files.add(new File(f));
        }
        return uploadLog(files, config, listener);
    }

    private static LiveCloudUploadEvent uploadLog(final List<File> files, final LiveCloudUploadConfig config, final
    OnUploadListener listener) {


        // Both checks throw before any thread or file is created.
        if (config == null) {
            throw new NullPointerException("LiveCloudUploadConfig is null!");
        }

        if (listener == null) {
            throw new NullPointerException("OnUploadListener is null!");
        }

        // An empty list is reported as a failure instead of producing an empty zip.
        if (files == null || files.isEmpty()) {
            listener.onFailed(new UploadError(-105,"文件不存在"));
            return null;

        }

        // A fresh manager is made for each upload and returned, which is what makes cancellation
        // possible.
        final LiveCloudUploadManager uploadManager = new LiveCloudUploadManager("log-upload.example");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The zip is named bid_uid_mid.zip and placed in the log directory.
                String fileName = String.format("%s_%s_%s.zip", Stats.getBid(), config.getUid(),
                        config.getMid());
                final File zipFile = new File(DirUtil.getLogDir(null), fileName);
                try {
                    zipFile.createNewFile();
                    ZipUtils.zipFiles(files, zipFile);
                } catch (IOException e) {
                    listener.onFailed(new UploadError(-105,"文件不存在"));
                    return;
                }

                int parallelNum = LiveCloudUpload.getParallel(zipFile.length());
                String token;
                // A parallel count of 0 selects a single form-upload token; any other count
                // selects a block token carrying that count.
                if (parallelNum == 0) {
                    token = getFormToken(zipFile);
                } else {
                    token = getBlockToken(zipFile, parallelNum);
                }

                // If the caller cancelled during zipping, the zip is deleted and the listener is
                // never called.
                if (!uploadManager.isCanceled()) {
                    uploadManager.uploadFile(zipFile, token, config, new OnUploadListener() {
                        @Override
                        public void onSuccess(String object) {
                            listener.onSuccess(object);
                            // The zip is deleted after both success and failure, once the caller's
                            // listener has run.
                            zipFile.delete();
                        }

                        @Override
                        public void onProgress(long current, long total) {
                            listener.onProgress(current, total);
                        }

                        @Override
                        public void onBlockProgress(int currBlock, int totalBlock) {
                            listener.onBlockProgress(currBlock, totalBlock);
                        }

                        @Override
                        public void onFailed(UploadError error) {
                            listener.onFailed(error);
                            zipFile.delete();
                        }
                    });
                } else {
                    zipFile.delete();
                }
            }
        });
        thread.start();

        return uploadManager;
    }

    /**
     * The token is ak, the MD5 of the encoded strategy followed by sk, and the encoded strategy,
     * joined with colons.
     */
    private static String getFormToken(File file) {
        String strategy = formToken(file.getName());
        String encodeStrategy = URLSafeBase64.encodeToString(strategy);
        String sign = MD5.encryptMD5(encodeStrategy + Stats.getsk());
        sign = Stats.getak() + ":" + sign + ":" + encodeStrategy;
        return sign;
    }

    private static String formToken(String objectName) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("bucket", "sdk-log-report");
            jsonObject.put("object", objectName);
            // The deadline is one hour ahead, in epoch milliseconds.
            jsonObject.put("deadline", System.currentTimeMillis() + 3600 * 1000);
            jsonObject.put("insertOnly", 0);
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error the strategy is empty, and the token is still signed and returned.
            return "";
        }

        return jsonObject.toString();
    }

    private static String getBlockToken(File file, int parallelNum) {
        String strategy = blockToken(file, parallelNum);
        String encodeStrategy = URLSafeBase64.encodeToString(strategy);
        String sign = MD5.encryptMD5(encodeStrategy + Stats.getsk());
        sign = Stats.getak() + ":" + sign + ":" + encodeStrategy;
        return sign;
    }

    /**
     * Differs from formToken by adding the file size and the parallel count alongside the bucket
     * and object name.
     */
    private static String blockToken(File file, int parallelNum) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("bucket", "sdk-log-report").putOpt
                    ("object", file.getName()).putOpt("fsize", file.length()).putOpt("parallel",
                    parallelNum).putOpt("insertOnly", 0);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return jsonObject.toString();
    }
}
