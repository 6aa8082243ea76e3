/*
 * Wraps one native remux session behind an opaque handle kept in mNativeHandle. create stores the
 * handle, startRemux and stopRemux pass it to native code, and destory releases it. Every call
 * except create returns -1 without touching native code while the handle is zero. create also
 * returns -1 if a handle is already held, so the order is create, start or stop, destory, then
 * optionally create again. Results reach the caller through TranscodeMsgCallBack.
 */
package com.qihoo.livecloud.play.jni;

import com.qihoo.livecloud.tools.LocalSoLoadManager;
import com.qihoo.livecloud.utils.PlayerLogger;

public class Transcode {
    public static long TranscodeTCommandError = -1;
    public static long TranscodeTCommandSucess = 0;
    public static long TranscodeTCommandProgress = 1;

    public interface TranscodeMsgCallBack {
        public void onMsg(long commandMsg,long type);
    }

    private static final String TAG = "Transcode";

    private long mNativeHandle = 0;

    static {
        // Runs once when the class is first used, so all four native libraries are loaded before
        // any native method below can be called.
        LocalSoLoadManager.getInstance().loadSo(new String[]{"transcore", "viewer", "qhffmpeg", "jplayer"});
    }

    public int create()
    {
        PlayerLogger.i(TAG,"create");
        if(mNativeHandle != 0)
        {
            PlayerLogger.i(TAG,"create mNativeHandle != 0");
            return -1;
        }

        mNativeHandle = createNative();
        return 0;
    }

    public int startRemux(String m3u8fileIn,long bitrateWorse,long bitrateBest,String fileOut,String pushId,TranscodeMsgCallBack msgCallBack)
    {
        // Fills in decrypt type 2 for callers that do not choose one.
        return startRemux(m3u8fileIn,bitrateWorse,bitrateBest,fileOut,2,pushId,msgCallBack);
    }

    public int startRemux(String m3u8fileIn,long bitrateWorse,long bitrateBest,String fileOut,int DecryptType,String pushId,TranscodeMsgCallBack msgCallBack)
    {
        if(mNativeHandle == 0)
        {
            return -1;
        }
        PlayerLogger.i(TAG,"startRemux src="+m3u8fileIn+" decryptType="+DecryptType);
        return  startRemuxNative(mNativeHandle,m3u8fileIn,bitrateWorse,bitrateBest,fileOut,DecryptType,pushId,msgCallBack);
    }

    public int stopRemux( )
    {
        if(mNativeHandle == 0)
        {
            return -1;
        }
        PlayerLogger.i(TAG,"stopRemux");
        return  stopRemuxNative(mNativeHandle);
    }

    public int destory( )
    {
        int nRet = 0;
        if(mNativeHandle == 0)
        {
            return -1;
        }
        PlayerLogger.i(TAG,"destory");
        nRet = destoryNative(mNativeHandle);
        // Zeroing the handle makes later calls return -1 instead of reusing a released native
        // handle, and lets create run again.
        mNativeHandle = 0;
        return nRet;
    }

    private native long createNative();
    private native int startRemuxNative(long handle,String tsfileIn, long width, long height, String fileOut,int DecryptType,String pushId, TranscodeMsgCallBack callback);
    private native int stopRemuxNative(long handle);
    private native int destoryNative(long handle);
}
