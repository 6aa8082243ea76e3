/*
 * Wraps one native multi-input remux instance in mNativeHandle, with 0 meaning none. create
 * allocates it, startRemux passes the layout list and output settings, and destory frees it and
 * resets the handle. Methods other than create return -1 while the handle is 0. Events reach
 * TranscodeMsgCallBack as a command plus a param, and the param constants separate the kinds of
 * success.
 */
package com.qihoo.livecloud.play.jni;

import com.qihoo.livecloud.tools.LocalSoLoadManager;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.videocloud.model.RemuxLayoutParam;

import java.util.List;
import java.util.Map;

public class TranscodeMultiStream {
    private static final String TAG = "TranscodeMultiStream";

    static{
        // Loads a different library set from Transcode; the two share only qhffmpeg.
        LocalSoLoadManager.getInstance().loadSo(new String[]{"qhffmpeg", "Transcode"});
    }

    private long mNativeHandle = 0;

    public static interface TranscodeMsgCallBack
    {
        void onMsg(long command, long param);
    }

    public static long TranscodeTCommandError;
    public static long TranscodeTCommandSucess;
    public static long TranscodeTCommandProgress;
    /**
     * Read with command 0 (success): 0 means completion, 1 destruction and -1 error;
     * TranscodeStream defines the same numbers.
     */
    public static long TranscodeTParamComplete;
    public static long TranscodeTParamDestory;
    public static long TranscodeTParamError;

    static
    {
        TranscodeTCommandError = -1;
        TranscodeTCommandSucess = 0;
        TranscodeTCommandProgress = 1;
        TranscodeTParamComplete = 0;
        TranscodeTParamDestory = 1;
        TranscodeTParamError = -1;
    }

    /**
     * 初始化
     * @return 0 成功，-1 已初始化
     */
    public int create()
    {
        if (mNativeHandle != 0)
        {
            return -1;
        }
        PlayerLogger.i(TAG, "create");
        mNativeHandle = createDualNative();
        return 0;
    }

    /**
     * 启动tanscode处理流程
     * @param fileIn 输入点播文件地址
     * @param num 布局数量
     * @param remuxParams 布局参数列表
     * @param width 输出分辨率
     * @param height
     * @param rate 码率
     * @param fps 帧率
     * @param fileOut 输出文件地址
     * @param decryptKey 解密key
     * @param o 输出参数，Map<String,Object>
     * @param callBack 消息回调
     * @return 未初始化时返回-1
     */
    public int startRemux(String fileIn, int num, List<RemuxLayoutParam> remuxParams, int width, int height, int rate, int fps, String fileOut, String decryptKey, Map<String,Object> o, TranscodeMsgCallBack callBack)
    {
        if (mNativeHandle == 0) {
            return -1;
        }
        PlayerLogger.i(TAG, "startRemux");
        // Always passes 0 as the native type argument, and the int fps widens to the float that
        // the native signature takes.
        return startDualRemuxNative(mNativeHandle,0, fileIn, num, remuxParams, width, height, rate, fps, fileOut, decryptKey, o, callBack);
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

        int ret = destoryDualNative(mNativeHandle);
        // Cleared whatever the native call returns, which allows a fresh create.
        mNativeHandle = 0;

        return ret;
    }


    private native long createDualNative();
    private native int startDualRemuxNative(long inst,int type, String fileIn, int num, List<RemuxLayoutParam> remuxLayoutParams, int width, int height, int rate, float fps, String fileOut, String decryptKey, Map<String,Object> o, TranscodeMsgCallBack callBack);
    private native int destoryDualNative(long inst);
}
