/*
 * Runs a remux with no layout list through the same native entry points as TranscodeMultiStream,
 * with the caller choosing the decrypt type and key. The handle life cycle is the same: create
 * sets mNativeHandle once, startRemux needs a non-zero handle, and destory releases it and returns
 * it to zero so create may run again.
 */
package com.qihoo.livecloud.play.jni;

import com.qihoo.livecloud.tools.LocalSoLoadManager;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.videocloud.model.RemuxLayoutParam;

import java.util.List;

public class TranscodeStream {
    public static long TranscodeTCommandError = -1;
    public static long TranscodeTCommandSucess = 0;
    public static long TranscodeTCommandProgress = 1;

    public static long TranscodeTParamComplete = 0;
    public static long TranscodeTParamDestory  = 1;
    public static long TranscodeTParamError    = -1;


    public interface TranscodeMsgCallBack {
        public void onMsg(long commandMsg, long type);
    }

    private static final String TAG = "TranscodeStream";

    /**
     * Zero means no native session is held, and each public method checks it before making any
     * native call.
     */
    private long mNativeHandle = 0;

    static {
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

    public int startRemux(int DecryptType,String fileIn,int canvasWidth,int canvasHeight,int videoQuality,int frameRate,String fileOut,String DecryptKey,TranscodeMsgCallBack msgCallBack)
    {
        if(mNativeHandle == 0)
        {
            return -1;
        }
        PlayerLogger.i(TAG,"startRemux");
        // Passes 0 in the width slot and null for the layout list, and widens the int frameRate to
        // the native float.
        return  startDualRemuxNative(mNativeHandle,DecryptType,fileIn,0,null,canvasWidth,canvasHeight,videoQuality,frameRate,fileOut,DecryptKey,msgCallBack);
    }

    public int destory( )
    {
        if(mNativeHandle == 0)
        {
            return -1;
        }
        PlayerLogger.i(TAG,"destory");
        int nRet = destoryDualNative(mNativeHandle);
        // Reset after the native release so later calls return -1 rather than reuse the freed
        // handle.
        mNativeHandle = 0;
        return nRet;
    }

    private native long createDualNative();
    private native int startDualRemuxNative(long handle,int DecryptType,String fileIn,int width,List<RemuxLayoutParam> rl, int canvasWidth, int canvasHeight,int videoQuality,float frameRate,String fileOut,String DecryptKey, TranscodeMsgCallBack callback);
    private native int destoryDualNative(long handle);

}
