/*
 * Installs a process-wide uncaught-exception hook and starts native crash capture, each only when
 * the cloud-control JSON enables it. On a Java crash, uncaughtException runs a fixed chain: write
 * a text report, zip it under a name built from SDK config and the crash time, delete the text,
 * start the upload, then pass the exception to the handler that was installed before. mCrashTime,
 * mCrashFileName and mCrashZipFileName carry state between those steps, so they must run in that
 * order. uploadCrashZipFile later re-sends leftover .zip and .dmp files from the same directory,
 * and a file is deleted only after its upload succeeds.
 */
package com.qihoo.livecloud.crashupload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.CloudControlTrans;
import com.qihoo.livecloud.tools.DeviceIDUtils;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.ModuleVersion;
import com.qihoo.livecloud.tools.NetUtil;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.upload.LiveCloudUploadConfig;
import com.qihoo.livecloud.upload.OnUploadListener;
import com.qihoo.livecloud.upload.config.SDKUploadControl;
import com.qihoo.livecloud.upload.core.LiveCloudUploadManager;
import com.qihoo.livecloud.upload.utils.UploadError;
import com.qihoo.livecloud.upload.utils.UploadUtil;
import com.qihoo.livecloud.utils.FileUtils;
import com.qihoo.livecloud.utils.ZipUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipOutputStream;

/**
 * 根据控制器结果，开启 java crash 与 native crash 采集。
 * java crash 发生时，先将崩溃信息写入本地文件并压缩上传，再交给原有的全局 UncaughtExceptionHandler 处理。
 * native crash 由 QHVCNativeCrashHandler 初始化采集。
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "LiveCloud_crashUpload";

    /**
     * Holds the handler that was installed before init replaced it, so uncaughtException can pass
     * the crash on. It is null when none was set.
     */
    private Thread.UncaughtExceptionHandler mDefaultCrashHandler;
    private Context mContext;

    /**
     * java crash 与 native crash 开启标记，根据控制器返回结果，来设置
     */
    private boolean openJavaCrashUpload = false;
    private boolean openNativeCrashUpload = false;

    /**
     * Set only when Java capture is enabled, and may still be null if getConfig returned null. In
     * either case zipCrashFile falls back to placeholder name parts.
     */
    private QHVCSdkConfig mConfig;

    /**
     * 错误日志&生成压缩文件相关
     */
    private String mPath;//保存错误日志文件根目录
    private final String FILE_NAME = "QHVCSDK_crash-";
    private final String FILE_NAME_SUFFIX = ".txt";
    private String mCrashFileName;//错误日志文件名称
    private String mCrashZipFileName;//错误日志压缩文件名称
    private String mCrashTime;//此次错误时间

    //上传时使用的bucket
    private static final String CRASH_BUCKET = "android-crash-report";
    private static final String CRASH_BUSINESS_SUBID = "crashReport";
    private static final int CRASH_REPORT_ST = 408;

    /**
     * In this holder idiom the JVM creates the instance when getInstance first touches this class,
     * and class initialization runs once even across threads.
     */
    private static class DefaultExceptionHandlerHolder {
        private static DefaultExceptionHandler instance = new DefaultExceptionHandler();
    }
    private DefaultExceptionHandler() {

    }

    public static DefaultExceptionHandler getInstance() {
        return DefaultExceptionHandlerHolder.instance;
    }

    /**
     * Cloud control is read first because both capture flags come from it. With a null context
     * nothing is installed and only an error is logged.
     */
    public void init(Context context) {
        Logger.i(TAG, "LiveCloud_crashUpload,DefaultExceptionHandler init..");
        if (context != null) {
            /**
             * 此处应先读取控制器结果中是否开启上报开关标记
             */

            initCrashReportCloudControl(context);


            if (openJavaCrashUpload) {
                // The application context lives as long as the process, so keeping it in this
                // singleton does not hold the caller's component.
                mContext = context.getApplicationContext();
                // The previous handler must be captured before this one replaces it. With the two
                // lines swapped, the saved handler would be this object.
                mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(this);
                mConfig = QHVCSdk.getInstance().getConfig();
                String basePath = context.getFilesDir().getAbsolutePath();
                // mPath ends in '/', so file names are appended directly. On this branch the
                // directory is created only later, at dump time.
                mPath = basePath + "/Crash/log/";
            } else {
                Logger.w(TAG, "LiveCloud_crashUpload, warning, upload_java_crash is closed! ");
            }

            if(openNativeCrashUpload) {
                // When Java capture is off, mPath is still null here, so the native branch builds
                // the same directory path itself.
                if (mPath == null) {
                    mPath = context.getFilesDir().getAbsolutePath() + "/Crash/log/";
                }
                // The directory is created up front because, with Java capture off, nothing else
                // creates it before the native collector receives mPath.
                createRootPath();
                QHVCNativeCrashHandler.getInstance().init(mPath);
            }

        } else {
            Logger.e(TAG, "LiveCloud_crashUpload, error!! context is null, initialize failed!");
        }
    }

    private void initCrashReportCloudControl(Context context) {
        String jsonStr = CloudControlManager.getInstance().getConfigJson(context);
        CloudControlTrans cloudControl = CloudControlTrans.fromJsonString(jsonStr);

        // Only the value 1 enables a capture and any other value disables it; both flags are
        // overwritten on every call.
        if (cloudControl.upload_java_crash == 1) {
            openJavaCrashUpload = true;
        } else {
            openJavaCrashUpload = false;
        }

        if(cloudControl.upload_c_crash == 1){
            openNativeCrashUpload = true;
        } else {
            openNativeCrashUpload = false;
        }
    }

    /**
     * java crash 发生时，回调接口
     * @param thread
     * @param ex
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // Without an argument the trace goes to the standard error stream, so it appears even if
        // the file steps below fail.
        ex.printStackTrace();

        // This must run before zipCrashFile, because it sets mCrashTime and mCrashFileName, which
        // the zip name and the zip's input depend on.
        dumpExceptionToSDCard(ex);

        zipCrashFile();

        // The text report is removed once zipped, and later rescans match only .zip and .dmp
        // names, so just the zip remains to send.
        deleteCrashFile();

        File zipFile = new File(mCrashZipFileName);
        doUpload(zipFile);

        //下面为默认处理，crash发生后，原流程继续执行。
        if (mDefaultCrashHandler != null) {
            // Called last, so the earlier handler, if any, runs only after the report has been
            // written, zipped and passed to the uploader.
            mDefaultCrashHandler.uncaughtException(thread, ex);
        }
    }


    /**日志文件生成
     *
     *
     */

    /**
     * 创建保存错误日志的目录(若目录不存在)
     */
    private void createRootPath() {
        // mkdirs also creates missing parent directories. Its result is not checked, so a failure
        // surfaces when the report file is opened.
        File dir = new File(mPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    private void dumpExceptionToSDCard(Throwable ex) {
        // The log is written to internal storage, so the external storage state does not matter.
        createRootPath();

        long current = System.currentTimeMillis();
        // The timestamp has one-second resolution and goes into both the .txt name and the later
        // .zip name, which ties the two files together.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss");
        mCrashTime = format.format(new Date(current));
        mCrashFileName = mPath + FILE_NAME  + mCrashTime + FILE_NAME_SUFFIX;

        File file = new File(mCrashFileName);
        try {
            // FileWriter replaces an existing file of the same name. Any failure here, including
            // NameNotFoundException from dumpPhoneInfo, is caught and only logged, leaving
            // mCrashFileName pointing at a file that may be incomplete or absent.
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            // Report layout: a timestamp line, the app and device lines, a blank line, then the
            // stack trace.
            pw.println(mCrashTime);
            dumpPhoneInfo(pw);
            pw.println();
            ex.printStackTrace(pw);
            pw.close();
        } catch (Exception e) {
            Logger.e(TAG, "dump crash info failed");
        }
    }

    /**
     * Relies on mContext, which init sets only when Java capture is enabled; that is also the only
     * case in which this handler is installed.
     */
    private void dumpPhoneInfo(PrintWriter pw) throws PackageManager.NameNotFoundException {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
        pw.print("PackageName: ");
        pw.println(mContext.getPackageName());
        pw.print("App Version: ");
        pw.print(pi.versionName);
        pw.print("_");
        pw.println(pi.versionCode);

        pw.print("OS Version: ");
        pw.print(Build.VERSION.RELEASE);
        pw.print("_");
        pw.println(Build.VERSION.SDK_INT);
        pw.print("Vendor: ");
        pw.println(Build.MANUFACTURER);
        pw.print("Model: ");
        pw.println(Build.MODEL);
        pw.print("CPU ABI: ");
        // From API 21, SUPPORTED_ABIS lists every ABI the device supports; older releases expose
        // only the single CPU_ABI.
        if (Build.VERSION.SDK_INT >= 21) {
            String[] supportedABIs = Build.SUPPORTED_ABIS;
            for (String supportedABI : supportedABIs) {
                // Each ABI is followed by two spaces, so this line ends with trailing spaces.
                pw.print(supportedABI + "  ");
            }
            pw.println();
        } else {
            pw.println(Build.CPU_ABI);
        }
    }

    /**
     * compress crash file
     */
    private void zipCrashFile() {
        /*
         * 格式：businessId-version-machineId-uid-crashTime.zip
         */
        ZipOutputStream zipout = null;

        // The placeholders keep all five dash-separated parts present even without config. When
        // config exists, only uid is replaced if empty.
        if(mConfig != null){
            String uid = mConfig.getUserId();
            if(TextUtils.isEmpty(uid)){
                uid = "non";
            }
            // Example: business id B, version 1.0, machine id M, an empty uid and crash time T
            // give mPath + "B-1.0-M-non-T.zip".
            mCrashZipFileName = String.format(mPath + "%s-%s-%s-%s-%s.zip",
                    mConfig.getBusinessId(), mConfig.getAppVersion(), mConfig.getMachineId(), uid, mCrashTime);
        } else {
            mCrashZipFileName = String.format(mPath + "%s-%s-%s-%s-%s.zip",
                    "non", "0.0.0.0", "non", "non", mCrashTime);
        }


        // The zip output is buffered in 1 MiB.
        int BUFF_SIZE = 1024 * 1024;
        try {
            // The stream is closed in finally, so the zip is finished and its handle released even
            // when zipping throws. Errors are only printed, and the upload still receives this
            // path.
            zipout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(mCrashZipFileName), BUFF_SIZE));
            File file = new File(mCrashFileName);
            ZipUtils.zipFile(file, zipout, "");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipout != null) {
                try {
                    zipout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Logger.i(TAG, "LiveCloud_crashUpload, zipCrashFile, path = " + mCrashZipFileName);
    }

    /**
     * delete crash file
     */
    private void deleteCrashFile() {
        FileUtils.deleteFile(mCrashFileName);
    }


    /**日志文件上传
     *
     *
     */

    /**
     * 延时遍历本地 crash 目录，尝试上传 .zip 与 .dmp 文件，成功后删除。
     * 若因网络中断等因素，导致未删除，需定时做检查。
     */
    public void uploadCrashZipFile() {
        // Runs on a new thread, so the 60-second wait and the uploads do not block the caller.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(60000);
                    // If mPath is still null because neither capture was enabled, new File throws
                    // NullPointerException. A null result from listFiles fails the same way. Both
                    // are caught and logged below.
                    File dir = new File(mPath);
                    if (dir.exists()) {
                        File[] files = dir.listFiles();
                        for (File f : files) {
                            // Directories and the intermediate .txt reports are skipped. Each
                            // matching file is uploaded separately.
                            if (!f.isDirectory() && isCrashFile(f.getName())) {
                                doUpload(f);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e(TAG, e.getMessage());
                }
            }
        }.start();
    }

    private void doUpload(File file) {
        Logger.i(TAG, "LiveCloud_crashUpload,  doUpload.. crash file: " + file.getName());
        // 0 selects a single form upload; a positive value is the number of parallel block
        // uploads.
        int parallelNum = 0;

        String jsonStr = CloudControlManager.getInstance().getConfigJson();
        SDKUploadControl uploadControl = SDKUploadControl.fromJsonString(jsonStr);
        // The threshold is multiplied by 1000. With a threshold of 500, a 600000-byte file takes
        // getQueueNum parallel blocks, while a 400000-byte file takes the form upload.
        if(file.length() > uploadControl.getFileSizeThreshhold() * 1000){
            parallelNum = uploadControl.getQueueNum();
        }

        String token;
        // Even above the threshold, a queue number of 0 falls back to the form token.
        if(parallelNum == 0){
            token = UploadUtil.getFormToken(file, CRASH_BUCKET, Stats.getak(), Stats.getsk());
        } else {
            token = UploadUtil.getBlockToken(file, CRASH_BUCKET, parallelNum, Stats.getak(), Stats.getsk());
        }

        LiveCloudUploadManager manager = new LiveCloudUploadManager("upload.oss.example");

        /*
         * ************************ 构造uploadConfig ************************
         */
        QHVCSdkConfig qhvcSdkConfig = QHVCSdk.getInstance().getConfig();
        String uid = "";
        // sid is the MD5 of the current millis joined with a random int. The same sid goes into
        // the upload config and into the success stat, so the two records can be matched.
        String sid = MD5.encryptMD5(String.valueOf(System.currentTimeMillis()) + String.valueOf(new Random().nextInt()));
        String cid = "QHVCExceptionGatherChannel";
        String ver = "0.0.0.0";
        String net = NetUtil.getNetworkTypeName(mContext);
        // The file name serves as the record id and is reported as crash_zip on success.
        String rid = file.getName();
        String machineId = DeviceIDUtils.getIMEI2(mContext);

        // Without SDK config, uid stays empty and ver keeps its placeholder.
        if (qhvcSdkConfig != null) {
            uid = qhvcSdkConfig.getUserId();
            ver = qhvcSdkConfig.getAppVersion();
        }

        LiveCloudUploadConfig uploadConfig = new LiveCloudUploadConfig(uid, sid, cid, ver, net, rid, machineId);

        manager.uploadFile(file, token, uploadConfig, new OnUploadListener() {
            @Override
            public void onSuccess(String result) {
                Logger.i(TAG, "LiveCloud_crashUpload, upload crash file success, result: " + result);
                crashUploadDot(sid, rid);
                // The file is deleted only after success, so a failed file stays for the next
                // uploadCrashZipFile scan.
                FileUtils.deleteFile(file.getAbsolutePath());
            }

            @Override
            public void onProgress(long total, long progress) {

            }

            @Override
            public void onBlockProgress(int total, int currBlock) {

            }

            @Override
            public void onFailed(UploadError uploadError) {
                // A failure is only logged; the file stays on disk.
                Logger.i(TAG, "LiveCloud_crashUpload, upload crash file failed, errCode: " +
                        uploadError.getErrCode() + ", errMsg: " + uploadError.getErrMsg());
            }
        });
    }


    /**
     * crash_zip is always added, while each module version is added only when non-empty, so absent
     * modules add no keys.
     */
    private void crashUploadDot(String sid, String rid) {
        Map<String, String> extra = new HashMap<>();
        extra.put("crash_zip", rid);
        String toolsVer = ModuleVersion.getToolsVersion();
        if(!TextUtils.isEmpty(toolsVer)) {
            extra.put("common_ver", toolsVer);
        }
        String playerVer = ModuleVersion.getPlayerVersion();
        if(!TextUtils.isEmpty(playerVer)) {
            extra.put("player_ver", playerVer);
        }
        String recVer = ModuleVersion.getRecorderVersion();
        if(!TextUtils.isEmpty(recVer)) {
            extra.put("recorder_ver", recVer);
        }
        String hostVer =  ModuleVersion.getHostinVersion();
        if(!TextUtils.isEmpty(hostVer)) {
            extra.put("hostin_ver", hostVer);
        }
        String interactVer = ModuleVersion.getInteractVersion();
        if(!TextUtils.isEmpty(interactVer)) {
            extra.put("interact_ver", interactVer);
        }
        String localServerVer = ModuleVersion.getLocalServerVersion();
        if(!TextUtils.isEmpty(localServerVer)) {
            extra.put("localserver_ver", localServerVer);
        }
        String screenCastVer = ModuleVersion.getScreenCastVersion();
        if(!TextUtils.isEmpty(screenCastVer)) {
            extra.put("screencast_ver", screenCastVer);
        }
        String videoEditorVer = ModuleVersion.getVideoEditorVersion();
        if(!TextUtils.isEmpty(videoEditorVer)) {
            extra.put("videoeditor_ver", videoEditorVer);
        }
        Stats.notifyCommonStat(sid, CRASH_BUSINESS_SUBID, CRASH_REPORT_ST, 3, extra);
    }


    /**
     * Null or empty names give false; otherwise only names ending in .zip or .dmp count, and the
     * match is case-sensitive.
     */
    private boolean isCrashFile(String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            if(fileName.endsWith(".zip") || fileName.endsWith(".dmp")) {
                return true;
            }
        }
        return false;
    }



}
