/*
 * Drives a native remux that takes a list of RemuxLayoutParam entries and a canvas size, through a
 * handle kept in mNativeHandle. create obtains the handle, startRemux passes it with the layout
 * and output settings to native code, and destory releases it and sets it back to zero. Any call
 * made while the handle is zero returns -1, and create returns -1 instead of taking a second
 * handle.
 */
package com.qihoo.livecloud.play.jni;

import com.qihoo.livecloud.tools.LocalSoLoadManager;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.videocloud.model.RemuxLayoutParam;

import java.util.List;

public class TranscodeMultiStream {
    public static long TranscodeTCommandError = -1;
    public static long TranscodeTCommandSucess = 0;
    public static long TranscodeTCommandProgress = 1;

    public static long TranscodeTParamComplete = 0;
    public static long TranscodeTParamDestory  = 1;
    public static long TranscodeTParamError    = -1;


    public interface TranscodeMsgCallBack {
        public void onMsg(long commandMsg,long type);
    }

    private static final String TAG = "TranscodeMultiStream";

    private long mNativeHandle = 0;

    static {
        // Runs when the class is first used and loads a different library set from the one
        // Transcode loads.
        LocalSoLoadManager.getInstance().loadSo(new String[]{"qhffmpeg", "Transcode"});
    }

    public int create()
    {
        if(mNativeHandle != 0)
        {
            return -1;
        }
        PlayerLogger.i(TAG,"create");
        mNativeHandle = createDualNative();
        return 0;
    }

    public int startRemux(String fileIn,int videoNum,List<RemuxLayoutParam> rl,int canvasWidth,int canvasHeight,int videoQuality,int frameRate,String fileOut,String pushId,TranscodeMultiStream.TranscodeMsgCallBack msgCallBack)
    {
        if(mNativeHandle == 0)
        {
            return -1;
        }
        PlayerLogger.i(TAG,"startRemux");
        // Passes decrypt type 0, sends videoNum in the native width slot and pushId in the
        // DecryptKey slot, and widens the int frameRate to the native float.
        return  startDualRemuxNative(mNativeHandle,0,fileIn,videoNum,rl,canvasWidth,canvasHeight,videoQuality,frameRate,fileOut,pushId,msgCallBack);

    }

    public int destory( )
    {
        int nRet = 0;
        if(mNativeHandle == 0)
        {
            return -1;
        }
        PlayerLogger.i(TAG,"destory");
        nRet= destoryDualNative(mNativeHandle);
        mNativeHandle = 0;
        return nRet;
    }

    private native long createDualNative();
    private native int startDualRemuxNative(long handle,int DecryptType,String fileIn,int width,List<RemuxLayoutParam> rl, int canvasWidth, int canvasHeight,int videoQuality,float frameRate,String fileOut,String DecryptKey, TranscodeMsgCallBack callback);
    private native int destoryDualNative(long handle);

}
