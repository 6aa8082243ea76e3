/*
 * Handles uncaught Java exceptions for the SDK when cloud control enables it. It writes a text
 * crash report under the app's files directory in Crash/log, zips the report under a name built
 * from the SDK config, deletes the text file, uploads the zip to the crash bucket and then hands
 * the exception to the handler installed before it. init must run first, because it sets mContext,
 * mConfig and mPath, which every later step reads. The crash steps share mCrashTime,
 * mCrashFileName and mCrashZipFileName, so they must run in order. uploadCrashZipFile later sweeps
 * the directory for leftover .zip and .dmp files; each successful upload deletes the file and
 * records a stats event.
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

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "LiveCloud_crashUpload";
    /**
     * The handler that was installed before this one, captured in init and called last so the
     * app's own or the system's crash handling still takes place.
     */
    private Thread.UncaughtExceptionHandler mDefaultCrashHandler;
    private Context mContext;
    private QHVCSdkConfig mConfig;

    private boolean openJavaCrashUpload = false;
    private boolean openNativeCrashUpload = false;

    /**
     * Stats sub-id, stat type and upload bucket used for every crash upload.
     */
    private static final String CRASH_BUSINESS_SUBID = "crashReport";
    private static final int CRASH_REPORT_ST = 408;
    private static final String CRASH_BUCKET = "android-crash-report";

    private DefaultExceptionHandler() {
    }


    private static class DefaultExceptionHandlerHolder {
        private static DefaultExceptionHandler instance = new DefaultExceptionHandler();
    }

    public static DefaultExceptionHandler getInstance() {
        return DefaultExceptionHandlerHolder.instance;
    }

    /**
     * With a null context nothing is installed. With Java upload off, the handler is not installed
     * and mPath stays null, so uploadCrashZipFile returns early.
     */
    public void init(Context context) {
        Logger.i(TAG, TAG + ",DefaultExceptionHandler init..");
        if (context != null) {
            initCrashReportCloudControl(context);
            if (openJavaCrashUpload) {
                mContext = context.getApplicationContext();
                mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(this);
                mConfig = QHVCSdk.getInstance().getConfig();
                String rootPath = context.getFilesDir().getAbsolutePath();
                // Ends with a slash because the file names are appended to it directly.
                mPath = rootPath + "/Crash/log/";
            } else {
                Logger.w(TAG, TAG + ", warning, upload_java_crash is closed! ");
            }

            // The native flag is cleared here whatever cloud control said, so the native handler
            // block below is skipped.
            openNativeCrashUpload = false;
           if (openNativeCrashUpload) {
                createRootPath();
                QHVCNativeCrashHandler.getInstance().init(mPath);
            }
        } else {
            Logger.e(TAG, TAG + ", error!! context is null, initialize failed!");
        }
    }



    /**
     * Only the value 1 turns each upload on; any other value turns it off.
     */
    private void initCrashReportCloudControl(Context context){
        String json = CloudControlManager.getInstance().getConfigJson(context);
        CloudControlTrans cloudControl = CloudControlTrans.fromJsonString(json);
        if (cloudControl.upload_java_crash == 1) {
            openJavaCrashUpload = true;
        } else {
            openJavaCrashUpload = false;
        }
        if (cloudControl.upload_c_crash == 1) {
            openNativeCrashUpload = true;
        } else {
            openNativeCrashUpload = false;
        }
    }

    /**
     * The order matters. zipCrashFile reads the report name and time set by the dump, the text is
     * deleted only after it is zipped, and the upload uses the zip name. The zip stays on disk
     * until an upload succeeds, so a later sweep can retry it.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        ex.printStackTrace();
        dumpExceptionToSDCard(ex);
        zipCrashFile();
        deleteCrashFile();

        File zipFile = new File(mCrashZipFileName);
        doUpload(zipFile);

        if (mDefaultCrashHandler != null) {
            mDefaultCrashHandler.uncaughtException(thread, ex);
        }
    }


    /** -- 记录异常日志 -- */

    private String mPath;
    private final String FILE_NAME = "QHVCSDK_crash-";
    private final String FILE_NAME_SUFFIX = ".txt";
    private String mCrashFileName;
    private String mCrashTime;

    /**
     * mkdirs also creates any missing parent folders, such as Crash under the files directory.
     */
    private void createRootPath() {
        File rootFile = new File(mPath);
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }
    }

    private void dumpExceptionToSDCard(Throwable e) {
        // The crash directory is in internal app storage, so an unmounted card is only logged and
        // the dump still goes ahead.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Logger.w(TAG, "sdcard unmounted, dump exception to internal storage");
        }

        createRootPath();

        // Timestamps are accurate to the second, so two crashes in the same second write to the
        // same report name.
        long current = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss");
        mCrashTime = format.format(new Date(current));
        mCrashFileName = mPath + FILE_NAME + mCrashTime + FILE_NAME_SUFFIX;
        File file = new File(mCrashFileName);

        // Any failure, including the package lookup in dumpPhoneInfo, is only logged, so zipping
        // and uploading still go ahead.
        try {
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            pw.println(mCrashTime);
            dumpPhoneInfo(pw);
            pw.println();
            e.printStackTrace(pw);
            pw.close();
        } catch (Exception e1) {
            Logger.e(TAG, "dump crash info failed");
        }
    }

    /**
     * Writes package name, app version name and code, OS release and SDK level, manufacturer,
     * model and CPU ABIs, one field per line.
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

        // CPU ABI
        pw.print("CPU ABI: ");
        // SUPPORTED_ABIS exists from API 21; older devices report the single CPU_ABI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for(String abi : Build.SUPPORTED_ABIS) {
                pw.print(abi + "  ");
            }
            pw.println();
        } else {
            pw.println(Build.CPU_ABI);
        }
    }


    /**  -- 压缩文件 --*/

    private String mCrashZipFileName;

    private void zipCrashFile() {
        ZipOutputStream zipout = null;
        if (mConfig != null) {
            String uid = mConfig.getUserId();
            uid = TextUtils.isEmpty(uid) ? "non" : uid;
            mCrashZipFileName = String.format(mPath + "%s-%s-%s-%s-%s.zip",
                    mConfig.getBusinessId(), mConfig.getAppVersion(),
                    mConfig.getMachineId(), uid,
                    mCrashTime);
        } else {
            mCrashZipFileName = String.format(mPath + "%s-%s-%s-%s-%s.zip",
                    "non", "0.0.0.0",
                    "non", "non",
                    mCrashTime);
        }

        // 1 MiB output buffer for the zip stream.
        int BUFF_SIZE = 1024 * 1024;
        try {
            zipout = new ZipOutputStream(new BufferedOutputStream(
                    new FileOutputStream(mCrashZipFileName),
                    BUFF_SIZE));
            File file = new File(mCrashFileName);
            ZipUtils.zipFile(file, zipout, "");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally flushes the buffered stream and finishes the zip entries even
            // when zipping threw.
            if (null != zipout) {
                try {
                    zipout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Logger.i(TAG, TAG + ", zipCrashFile, path = " + mCrashZipFileName);
    }

    private void deleteCrashFile() {
        FileUtils.deleteFile(mCrashFileName);
    }


    /** -- 异常日志上传 --*/

    public void uploadCrashZipFile() {
        // Runs on its own thread, so the 60-second wait does not block the caller. It then scans
        // mPath one level deep, skipping folders and uploading only crash files.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(60000);
                    // mPath is set only when init installed the Java handler.
                    if (TextUtils.isEmpty(mPath)) {
                        Logger.i(TAG, TAG + ", warning, mPath is null! ");
                        return;
                    }
                    File rootFile = new File(mPath);
                    if (rootFile.exists()) {
                        File[] listFile = rootFile.listFiles();
                        for (File f : listFile) {
                            if (f.isDirectory()) {
                                continue;
                            }

                            if (isCrashFile(f.getName())) {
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

    /**
     * Small files use one form upload. A file larger than the threshold times 1000 bytes uses a
     * block upload with queueNum pieces. For example, with a threshold of 500, a 600000-byte file
     * goes as blocks and a 400000-byte file goes as a form. Both tokens are signed with the Stats
     * keys.
     */
    private void doUpload(final File file) {
        Logger.i(TAG, TAG + ",  doUpload.. crash file: " + file.getName());
        int piceNum = 0;
        SDKUploadControl uploadControl = SDKUploadControl.fromJsonString(CloudControlManager.getInstance().getConfigJson());
        if (file.length() > uploadControl.getFileSizeThreshhold() * 1000) {
            piceNum = uploadControl.getQueueNum();
        }
        String token = "";
        if (piceNum == 0) {
            token = UploadUtil.getFormToken(file,
                    CRASH_BUCKET,
                    Stats.getak(), Stats.getsk());
        } else {
            token = UploadUtil.getBlockToken(file,
                    CRASH_BUCKET,
                    piceNum,
                    Stats.getak(), Stats.getsk());
        }

        LiveCloudUploadManager manager = new LiveCloudUploadManager("upload.example");
        QHVCSdkConfig config = QHVCSdk.getInstance().getConfig();
        String uid = "";
        String ver = "0.0.0.0";
        // A random session id (the MD5 of the time plus a random int), reused by crashUploadDot so
        // the stat links to this upload.
        final String sid = MD5.encryptMD5(String.valueOf(System.currentTimeMillis()) + String.valueOf(new Random().nextInt()));
        String bid = "QHVCExceptionGatherChannel";
        String nt = NetUtil.getNetworkTypeName(mContext);
        // The file name itself, which already carries the config fields, serves as the request id.
        final String rid = file.getName();
        String mid = DeviceIDUtils.getIMEI2(mContext);
        if (config != null) {
            uid = config.getUserId();
            ver = config.getAppVersion();
        }
        LiveCloudUploadConfig takeConfig = new LiveCloudUploadConfig(uid, sid, bid, ver, nt, rid, mid);
        manager.uploadFile(file, token, takeConfig, new OnUploadListener() {
            @Override
            public void onProgress(long total, long progress) {

            }

            @Override
            public void onSuccess(String result) {
                Logger.i(TAG, TAG + ", upload crash file success, result: " + result);
                crashUploadDot(sid, rid);
                // The file is deleted only on success, so failed uploads stay on disk for the next
                // sweep.
                FileUtils.deleteFile(file.getAbsolutePath());
            }

            @Override
            public void onFailed(UploadError uploadError) {
                Logger.i(TAG, TAG + ", upload crash file failed, errCode: " + uploadError.getErrCode() + ", errMsg: " + uploadError.getErrMsg());
            }

            @Override
            public void onBlockProgress(int totalBlock, int finishBlock) {

            }
        });
    }

    /**
     * Adds each module version only when it is non-empty, then sends one stat with code 3 under
     * the crash sub-id and type 408.
     */
    private void crashUploadDot(String sid, String crashZip) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("crash_zip", crashZip);
        if(!TextUtils.isEmpty(ModuleVersion.getToolsVersion())) {
            params.put("common_ver", ModuleVersion.getToolsVersion());
        }
        if(!TextUtils.isEmpty(ModuleVersion.getPlayerVersion())) {
            params.put("player_ver", ModuleVersion.getPlayerVersion());
        }

        if(!TextUtils.isEmpty(ModuleVersion.getRecorderVersion())) {
            params.put("recorder_ver", ModuleVersion.getRecorderVersion());
        }

        if(!TextUtils.isEmpty(ModuleVersion.getHostinVersion())) {
            params.put("hostin_ver", ModuleVersion.getHostinVersion());
        }

        if(!TextUtils.isEmpty(ModuleVersion.getInteractVersion())) {
            params.put("interact_ver", ModuleVersion.getInteractVersion());
        }

        if(!TextUtils.isEmpty(ModuleVersion.getLocalServerVersion())) {
            params.put("localserver_ver", ModuleVersion.getLocalServerVersion());
        }

        if(!TextUtils.isEmpty(ModuleVersion.getScreenCastVersion())) {
            params.put("screencast_ver", ModuleVersion.getScreenCastVersion());
        }

        if(!TextUtils.isEmpty(ModuleVersion.getVideoEditorVersion())) {
            params.put("videoeditor_ver", ModuleVersion.getVideoEditorVersion());
        }

        Stats.notifyCommonStat(sid, CRASH_BUSINESS_SUBID, CRASH_REPORT_ST, 3, params);
    }

    /**
     * The suffix check is case-sensitive; leftover .txt reports are not uploaded.
     */
    private boolean isCrashFile(String fileName) {
        if (!TextUtils.isEmpty(fileName) && (fileName.endsWith(".zip") || fileName.endsWith(".dmp"))) {
            return true;
        }
        return false;
    }

}
