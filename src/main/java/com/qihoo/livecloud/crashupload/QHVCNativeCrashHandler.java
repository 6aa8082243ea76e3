/*
 * Links to a native crash collector. The library load is tried when the class initializes, and
 * init passes the report directory plus SDK identity values to the native initial method. If the
 * static load failed, init tries again, and native setup is skipped unless both the library and
 * the SDK config are available.
 */
package com.qihoo.livecloud.crashupload;

import android.text.TextUtils;
import android.util.Log;

import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.SDKUtils;
import com.qihoo.livecloud.tools.Stats;

public class QHVCNativeCrashHandler {

    /**
     * Becomes true only after a successful load and stays false otherwise, so each loadSo call
     * tries again.
     */
    private static boolean loadSoSuccess = false;
    //优先加载该库
    static {
        loadSo();
    }
    private static void loadSo() {
        if(!loadSoSuccess){
            loadSoSuccess = SDKUtils.loadLibrary(Stats.getContext(), "qhvc_breakpad");
        }
    }

    private static class QHVCNativeCrashHandlerHold {
        private static QHVCNativeCrashHandler instance = new QHVCNativeCrashHandler();
    }

    public static QHVCNativeCrashHandler getInstance() {
        return QHVCNativeCrashHandlerHold.instance;
    }

    /**
     * QHVCSdkConfig 中的变量，用于native初始化，进行赋值
     */
    private QHVCSdkConfig mConfig;

    private QHVCNativeCrashHandler() {
    }

    /**
     * 初始化本地crash搜集
     */
    public void init(String breakPadPath) {
        mConfig = QHVCSdk.getInstance().getConfig();
        if(!TextUtils.isEmpty(breakPadPath)){
            if(breakPadPath.endsWith("/")) {
                // One trailing slash is removed, so the "/Crash/log/" path from
                // DefaultExceptionHandler arrives as ".../Crash/log".
                breakPadPath = breakPadPath.substring(0, breakPadPath.length() - 1);
            }

            loadSo();

            if(mConfig != null) {
                if (loadSoSuccess) {
                    // Null or empty identity values are sent as "non", the same placeholder the
                    // Java zip name uses.
                    initial(breakPadPath, checkParam(mConfig.getBusinessId()), checkParam(mConfig.getAppVersion()), checkParam(mConfig.getMachineId()), checkParam(mConfig.getUserId()));
                }
            } else {
                Logger.e(DefaultExceptionHandler.TAG, "ERROR! QHVCSdkConfig is null, QHVCNativeCrashHandler can't initialized.");
            }
        }
    }

    private static synchronized String checkParam(String str) {
        return TextUtils.isEmpty(str) ? "non" : str;
    }

    public void crashTest() {
        crashTest1();
    }

    /**
     * native crash 发生后的回调
     * @param filePath
     */
    private static void nativeCrashCallback(String filePath) {
        // Only writes the reported dump path to two logs.
        Log.i("dev", "dev, nativeCrash, nativeCrashCallback, path : " + filePath);
        Logger.i("Logger", "dev, nativeCrashCallback, path= " + filePath);
    }

    private native void initial(String breakPadPath, String bussinessId, String appVersion, String machineId, String userId);

    // 添加一个测试接口，用来产生一个crash，进行整体调试
    private native void crashTest1();
}
