/*
 * Wraps one native remux instance held in mNativeHandle, where 0 means none exists. Callers use
 * create, then startRemux, optionally stopRemux, then destory. Every method except create returns
 * -1 without a native call while the handle is 0, and destory resets the handle so create can run
 * again. Results come back through TranscodeMsgCallBack as a command code and a param.
 */
package com.qihoo.livecloud.play.jni;

import com.qihoo.livecloud.tools.LocalSoLoadManager;
import com.qihoo.livecloud.utils.PlayerLogger;

import java.util.Map;

public class Transcode {
    private static final String TAG = "Transcode";

    static{
        // Runs once at class initialization, before any native member is used.
        LocalSoLoadManager.getInstance().loadSo(new String[]{"transcore", "viewer", "qhffmpeg", "jplayer"});
    }
    
    private long mNativeHandle = 0;
    
    public static interface TranscodeMsgCallBack
    {
        void onMsg(long command, long param);
    }

    /**
     * Command codes compared with onMsg's command: -1 error, 0 success, 1 progress. They are
     * non-final statics assigned in the block below.
     */
    public static long TranscodeTCommandError;
    public static long TranscodeTCommandSucess;
    public static long TranscodeTCommandProgress;
    
    static
    {
        TranscodeTCommandError = -1;
        TranscodeTCommandSucess = 0;
        TranscodeTCommandProgress = 1;
    }

    /**
     * 初始化
     * @return 0 成功，-1 已初始化
     */
    public int create()
    {
        PlayerLogger.i(TAG, "create");
        // A second create on a live instance returns -1 and keeps the existing handle.
        if (mNativeHandle != 0)
        {
            PlayerLogger.i(TAG, "create mNativeHandle != 0");
            return -1;
        }
        
        mNativeHandle = createNative();
        return 0;
    }
    
    /**
     * 启动tanscode处理流程，解密方式为2
     * @param fileIn 输入点播文件地址
     * @param encryptKey 解密key
     * @param fileOut 输出文件地址
     * @param o 输出参数，Map<String,Object>
     * @param callBack 消息回调
     */
    public int startRemux(String fileIn, long start, long end, String encryptKey, String fileOut, Map<String,Object> o, TranscodeMsgCallBack callBack)
    {
        // start and end pass through unchanged as audioStart and audioDuraton.
        return startRemux(fileIn, start, end, encryptKey, 2, fileOut, o, callBack);
    }


    /**
     * 启动tanscode处理流程
     * @param fileIn 输入点播文件地址
     * @param encryptKey 解密key
     * @param decryptType 解密方式
     * @param fileOut 输出文件地址
     * @param o 输出参数，Map<String,Object>
     * @param callBack 消息回调
     * @return 未初始化时返回-1
     */
    public int startRemux(String fileIn, long audioStart, long audioDuraton, String encryptKey, int decryptType,
                          String fileOut, Map<String,Object> o, TranscodeMsgCallBack callBack)
    {
        if (mNativeHandle == 0)
        {
            return -1;
        }
        PlayerLogger.i(TAG, "startRemux src=" + fileIn + " decryptType=" + decryptType);
        // The native result is returned as it is; only the uninitialized case is decided in Java.
        return startRemuxNative(mNativeHandle, fileIn, audioStart, audioDuraton, encryptKey, decryptType,
                                fileOut, o, callBack);
    }
    
    /**
     * 停止操作
     * @return 未初始化时返回-1
     */
    public int stopRemux()
    {
        if (mNativeHandle == 0)
        {
            return -1;
        }
        PlayerLogger.i(TAG, "stopRemux");
        return stopRemuxNative(mNativeHandle);
    }
    
    /**
     * 销毁
     * @return 未初始化时返回-1
     */
    public int destory()
    {
        if (mNativeHandle == 0)
        {
            return -1;
        }
        PlayerLogger.i(TAG, "destory");

        int ret = destoryNative(mNativeHandle);
        // Reset whatever destoryNative returns, so later calls return -1 and create can allocate a
        // new instance.
        mNativeHandle = 0;
        
        return ret;
    }
    
    
    private native long createNative();
    private native int startRemuxNative(long inst, String fileIn, long audioStart, long audioDuraton, String encryptKey,
                                        int decryptType, String fileOut, Map<String,Object> o, TranscodeMsgCallBack callBack);
    private native int stopRemuxNative(long inst);
    private native int destoryNative(long inst);
}
