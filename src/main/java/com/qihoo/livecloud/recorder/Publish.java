/*
 * Wraps the native publisher library, with one instance per publish session. Static state is
 * shared by all instances: bInit records whether native init has run, sessionList tracks the IDs
 * of created sessions as strings, and callBackList maps those ID strings to per-session callbacks.
 * A single static dispatcher callback is registered with native code when the class loads, and it
 * routes each event to the matching session's callback. The expected order is initPublish, then
 * createPublishSesion, setPublishCallBack, connect and the encode calls, then freePublishSesion
 * and finally unInitPublish.
 */
package com.qihoo.livecloud.recorder;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.livecloud.cloudcontrol.CloudControlPublisher;
import com.qihoo.livecloud.recorder.callback.RecorderCallBack;
import com.qihoo.livecloud.recorder.info.MediaTransportInfo;
import com.qihoo.livecloud.recorder.logUtil.RecorderLogger;
import com.qihoo.livecloud.recorder.setting.MediaSettings;
import com.qihoo.livecloud.recorder.setting.PublishSettings;
import com.qihoo.livecloud.tools.SDKUtils;
import com.qihoo.livecloud.tools.Stats;

import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.Vector;

public class Publish {
    private static final String TAG = "Publish";

    private static native int init();

    private static native int uninit();

    private static native int createNewSession(PublishSettings publish);

    /**
     * freePublishSesion treats a return of -1 as failure and keeps its bookkeeping in that case.
     */
    private static native int freeSession(int sessionID, int quitState, boolean autoStop);

    public static native int setMediaSetting(int sessionId, MediaSettings settings);

    private static native int setCallBack(RecorderCallBack callBack);

    private static native int setWaterMarkState(int sessionID, boolean open);

    private static native int addWaterMark(int sessionID, byte[] recdata, int datalen, byte[] wdata, int wdatalen, int leftmargin, int topmargin, int width, int height);

    private static native int removeAllWaterMark(int sessionID);

    private static native int updateAvccExtraData(int sessionID, byte[] configData, int configLen);

    private static native int updateResolution(int sessionID, int width, int height);

    private static native int setAppContext(Context context);

    /**
     * The instance method of the same name supplies this object's sessionID, so callers pass only
     * frame data.
     */
    private static native int encode(int sessionID, byte[] inData, int inLen, int stride, long timestamp);

    private static native int encodeWithExtenddata(int sessionID, byte[] inData, int inLen, String extendData, int stride, long timestamp);

    // extendData use for user self defined callback data
    private static native int encodeWithExtenddata2(int sessionID, byte[] inData, int inLen, byte[] extendData, int extendDataLen, int stride, long timestamp);

    /**
     * Takes the Y, U and V planes as separate arrays, each with its own stride, in contrast to
     * encode's single buffer.
     */
    private static native int encode2(int sessionID, byte[] y, int y_stride, byte[] u, int u_stride, byte[] v, int v_stride, int stride, long timestamp);

    private static native int connect(int sessionID);

    private static native int resume(int sessionID);

    private static native int pause(int sessionID);

    private static native int getMediaTransportInfo(int sessionID, MediaTransportInfo mediaTransportInfo);

    private static native String getSn(int sessionID);

    private static native int setAutoadjust(int sessionID, boolean autoadjust);

    private static native int getAdjustBitrate(int sessionID);

    private static native void argb2i420(byte[] nv_data, int[] argb_data, int width, int height);

    public static native void NV21TurnAbgr(byte[] nv21_data, int[] yuv420, int width, int height);

    private static native void startEncodedCallback(int sessionID, Object buffer, int size, long pts);

    private static native void stopEncodedCallback(int sessionID);

    private static native void forcereconnect(int sessionID, String sid, String ip, short port);

    private static native void respawn(int sessionID, String info, int len);

    private static native void userdata(int sessionID, byte[] data, int datalen, boolean immediately);

    private static native int getlivepushstatus(int sessionID);

    private static native void setcloudcontrol(CloudControlPublisher cloudControlPublisher);

    public static native String getNativeVersion();

    private native void setVideoThumbnailerHandle(int sessionID, int videothumbnailer);

    private static native int mp4optimize(String filename, String new_filename);

    /**
     * Guards initPublish and unInitPublish so that native init and uninit each run at most once
     * per cycle.
     */
    private static boolean bInit = false;
    /**
     * Created lazily on the first successful session and set back to null by unInitPublish, so
     * readers must handle null.
     */
    private static Vector<String> sessionList = null;
    /**
     * A value of -1 means this instance has no session; several instance methods return early or
     * return -2 in that case.
     */
    private int sessionID = -1;
    /**
     * Keyed by String.valueOf(sessionID), the same key form sessionList uses, so session 7 is
     * stored under "7".
     */
    private static Hashtable<String, RecorderCallBack> callBackList = null;
    /**
     * Native code calls this one object for every session. Each method looks up the session's
     * callback and drops the event when no table or no entry exists; scheduleCallback is always
     * ignored.
     */
    private static RecorderCallBack callBack = new RecorderCallBack() {
        @Override
        public void snCallback(int sessionID, String SN) {
            if (null != callBackList) {
                RecorderCallBack recorderCallBack = callBackList.get(String.valueOf(sessionID));
                if (null != recorderCallBack) {
                    recorderCallBack.snCallback(sessionID, SN);
                }
            }
        }

        @Override
        public void recorderState(int sessionID, int quitState, int result, String channelID) {
            if (null != callBackList) {
                RecorderCallBack recorderCallBack = callBackList.get(String.valueOf(sessionID));
                if (null != recorderCallBack) {
                    recorderCallBack.recorderState(sessionID, quitState, result, channelID);
                }
            }
        }

        @Override
        public void scheduleCallback(int resultCode, int streamId, String sn, String streamAddr,
                String controlAddr) {
        }

        @Override
        public void onEncodedMessage(int sessionID, int streamType, ByteBuffer data, int nDataLen, long pts) {
            if (null != callBackList) {
                RecorderCallBack recorderCallBack = callBackList.get(String.valueOf(sessionID));
                if (null != recorderCallBack) {
                    recorderCallBack.onEncodedMessage(sessionID, streamType, data, nDataLen, pts);
                }
            }
        }
    };

    static {
        // The three libraries load before setCallBack runs, because setCallBack is itself a native
        // method.
        SDKUtils.loadLibrary(Stats.getContext(), "openh264");
        SDKUtils.loadLibrary(Stats.getContext(), "transcore");
        SDKUtils.loadLibrary(Stats.getContext(), "publisher");
        setCallBack(callBack);
    }

    public int setAutoAdjust(boolean toAdjust) {
        return setAutoadjust(sessionID, toAdjust);
    }

    public int getAdjustBitrate() {
        return getAdjustBitrate(sessionID);
    }

    /**
     * Returns 0 when this instance has no session. A null callback still returns 1 but neither
     * registers nor removes an entry, and a non-null one replaces any earlier callback for the
     * same session.
     */
    public int setPublishCallBack(RecorderCallBack recorderCallBack) {
        if (sessionID == -1) {
            //err: session is not be built
            return 0;
        }
        if (null == callBackList) {
            callBackList = new Hashtable<>();
        }
        if (null != recorderCallBack) {
            callBackList.put(String.valueOf(sessionID), recorderCallBack);
        }
        return 1;
    }

    /**
     * Returns -1 when already initialized, otherwise the native result. bInit becomes true
     * whatever init returns, so a second call returns -1 without calling init again.
     */
    public static int initPublish() {
        int initResult = -1;
        if (!bInit) {
            initResult = init();
            bInit = true;
        }
        return initResult;
    }

    public static void setAppContextToPublish(Context context) {
        setAppContext(context);
    }

    public static void setCloudontrol(CloudControlPublisher cloudControlPublisher) {
        setcloudcontrol(cloudControlPublisher);
    }

    /**
     * Also empties both static tables, which covers sessions of every instance, even when bInit
     * was already false. It does not call freeSession for sessions still in the list.
     */
    public static int unInitPublish() {
        int initResult = -1;
        if (bInit) {
            initResult = uninit();
            bInit = false;
        }
        if (null != sessionList) {
            sessionList.clear();
            sessionList = null;
        }
        if (null != callBackList) {
            callBackList.clear();
            callBackList = null;
        }
        return initResult;
    }

    /**
     * Compares string forms with a linear scan, so ID 12 matches only the entry "12" and not
     * "120".
     */
    public static boolean isSessionCreate(int sesionID) {
        if (null != sessionList) {
            String sessionIDCompare = String.valueOf(sesionID);
            String getKey = null;
            for (int i = 0; i < sessionList.size(); i++) {
                getKey = sessionList.get(i);
                if (!TextUtils.isEmpty(getKey) && sessionIDCompare.equals(getKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns -2 before init. The native result is stored in this instance's sessionID even when
     * it is -1, so a failed create also clears any earlier ID held here, and only IDs other than
     * -1 are added to sessionList.
     */
    public int createPublishSesion(PublishSettings pubic) {
        if (!bInit) {
            //unInit
            return -2;
        }
        sessionID = createNewSession(pubic);
        if (sessionID != -1) {
            if (null == sessionList) {
                sessionList = new Vector<>();
            }
            sessionList.add(String.valueOf(sessionID));
        }
        return sessionID;
    }

    public int connect() {
        return connect(sessionID);
    }

    public int resume() {
        return resume(sessionID);
    }

    public int pause() {
        return pause(sessionID);
    }

    /**
     * Removes this session from both tables only when the native call does not return -1. The
     * sessionID field keeps its value afterwards, so later calls still pass the freed ID.
     */
    public int freePublishSesion(int quitstate, boolean autostop) {
        if (!bInit) {
            //unInit
            return -2;
        }
        int id = -1;
        id = freeSession(sessionID, quitstate, autostop);
        if (id != -1) {
            String key = String.valueOf(sessionID);
            if (null != sessionList) {
                sessionList.remove(key);
            }
            if (null != callBackList) {
                callBackList.remove(key);
            }
        }
        return id;
    }

    public int setWaterMarkState(boolean open) {
        return setWaterMarkState(sessionID, open);
    }

    /**
     * Lengths come from the arrays themselves, so a null recdata or wdata throws a
     * NullPointerException before the native call.
     */
    public int addWaterMark(byte[] recdata, byte[] wdata, int leftmargin, int topmargin, int width, int height) {
        return addWaterMark(sessionID, recdata, recdata.length, wdata, wdata.length, leftmargin, topmargin, width, height);
    }

    public int removeAllWaterMark() {
        return removeAllWaterMark(sessionID);
    }

    public int encode(byte[] inData, int inLen, int stride, long timestamp) {
        return encode(sessionID, inData, inLen, stride, timestamp);
    }

    // extendData use for user self defined callback data
    public int encodeWithExtenddata(byte[] inData, int inLen, String extendData, int stride, long timestamp) {
        return encodeWithExtenddata(sessionID, inData, inLen, extendData, stride, timestamp);
    }

    // extendData use for user self defined callback data
    public int encodeWithExtenddata2(byte[] inData, int inLen, byte[] extendData, int extendDataLen, int stride, long timestamp) {
        return encodeWithExtenddata2(sessionID, inData, inLen, extendData, extendDataLen, stride, timestamp);
    }

    /**
     * The caller passes configLen explicitly, so it can be smaller than configData.length.
     */
    public int updateAvccExtraData(byte[] configData, int configLen) {
        return updateAvccExtraData(sessionID, configData, configLen);
    }

    public int encode2(byte[] y, int y_stride, byte[] u, int u_stride, byte[] v, int v_stride, int stride, long timestamp) {
        return encode2(sessionID, y, y_stride, u, u_stride, v, v_stride, stride, timestamp);
    }

    public int getMediaTransportInfo(MediaTransportInfo mediaTransportInfo) {
        return getMediaTransportInfo(sessionID, mediaTransportInfo);
    }

    public int getSessionID() {
        return sessionID;
    }

    /**
     * Points this instance at an existing ID without adding it to sessionList or callBackList.
     */
    public void setSessionID(int sessionID) {
        this.sessionID = sessionID;
    }

    public static void turnARGB2I420(byte[] nv, int[] argb, int width, int height) {
        argb2i420(nv, argb, width, height);
    }

    /**
     * Does nothing when there is no session, when buffer is null, or when size is 0; only then is
     * the native encoded callback started.
     */
    public void startRecordAAC(Object buffer, int size, long timestamp) {
        if (sessionID == -1 || buffer == null || size == 0) {
            return;
        }
        startEncodedCallback(sessionID, buffer, size, timestamp);
    }

    public void stopRecordAAC() {
        if (sessionID == -1) {
            return;
        }
        stopEncodedCallback(sessionID);
    }

    public void forceReconnect(String sid, String ip, short port) {
        if (sessionID == -1) {
            return;
        }
        forcereconnect(sessionID, sid, ip, port);
    }

    public void respawn(String info, int len) {
        if (sessionID == -1) {
            return;
        }
        respawn(sessionID, info, len);
    }

    public void sendUserData(byte[] data, int datalen, boolean immediately) {
        if (sessionID == -1) {
            return;
        }
        userdata(sessionID, data, datalen, immediately);
    }

    /**
     * Returns -2 when there is no session, the same value createPublishSesion returns before init,
     * so callers cannot tell the two cases apart by value.
     */
    public int getLivePushStatus() {
        if (sessionID == -1) {
            return -2;
        }
        return getlivepushstatus(sessionID);
    }

    /**
     * Returns -2 when there is no session; otherwise it returns the native result.
     */
    public int updateResolutionRatio(int width, int height) {
        if (sessionID == -1) {
            return -2;
        }
        return updateResolution(sessionID, width, height);
    }

    /**
     * Unlike the guarded methods around it, this passes sessionID to native code even when it is
     * -1.
     */
    public void setVideoThumbnailerHandle(int thumbnailerHandle) {
        setVideoThumbnailerHandle(sessionID, thumbnailerHandle);
    }

    /**
     * An empty filename fails before any native call. An empty newFileName is passed on as null,
     * and success means the native call returned exactly 1, so any other value, such as 0 or -1,
     * gives false.
     */
    public static boolean mp4Optimize(String filename, String newFileName) {
        if (TextUtils.isEmpty(filename)) {
            RecorderLogger.i(TAG, "mp4Optimize failed, fileName is null!");
            return false;
        }
        if (TextUtils.isEmpty(newFileName)) {
            newFileName = null;
        }
        int result = mp4optimize(filename, newFileName);
        if (result == 1) {
            return true;
        }
        return false;
    }

}
