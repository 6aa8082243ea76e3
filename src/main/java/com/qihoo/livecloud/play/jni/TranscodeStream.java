/*
 * Wraps a single-input remux instance in mNativeHandle, with 0 meaning none. QHVCDownloader
 * creates it, calls startRemux with a packaging type, and destroys it on completion, error or
 * stop. It declares the same native method names as TranscodeMultiStream but has no stopRemux.
 * Every method except create returns -1 while the handle is 0.
 */
package com.qihoo.livecloud.play.jni;

import com.qihoo.livecloud.tools.LocalSoLoadManager;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.videocloud.model.RemuxLayoutParam;

import java.util.List;
import java.util.Map;

public class TranscodeStream {
    private static final String TAG = "TranscodeStream";

    static{
        // The same library list as TranscodeMultiStream.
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
     * With command 0, param tells the success events apart: 0 complete, 1 destroyed, -1 error.
     * QHVCDownloader maps these to MSG_COMPLETE, a field reset and MSG_ERROR.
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
     * @param inbufferType 打包类型
     * @param inFileUrl 输入视频流地址
     * @param width 输出分辨率
     * @param height
     * @param rate 码率
     * @param fps 帧率
     * @param outFileUrl 输出视频流文件地址
     * @param decryptKey 解密key
     * @param o 输出参数，Map<String,Object>
     * @param callBack 消息回调
     * @return 未初始化时返回-1
     */
    public int startRemux(int inbufferType, String inFileUrl, int width, int height, int rate, int fps, String outFileUrl, String decryptKey, Map<String,Object> o, TranscodeMsgCallBack callBack)
    {
        if (mNativeHandle == 0) {
            return -1;
        }
        PlayerLogger.i(TAG, "startRemux");
        // No layout list is used here: num is 0 and the list is null. QHVCDownloader's types 3, 4
        // and 5 arrive as inbufferType.
        return startDualRemuxNative(mNativeHandle,inbufferType, inFileUrl, 0, null, width, height, rate, fps, outFileUrl, decryptKey, o, callBack);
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
        // Reset after the native call whatever it returns, so create can be called again.
        mNativeHandle = 0;

        return ret;
    }


    private native long createDualNative();
    private native int startDualRemuxNative(long inst,int inbufferType, String inFileUrl, int num, List<RemuxLayoutParam> remuxLayoutParams, int width, int height, int rate, float fps, String outFileUrl, String decryptKey, Map<String,Object> o, TranscodeMsgCallBack callBack);
    private native int destoryDualNative(long inst);
}
