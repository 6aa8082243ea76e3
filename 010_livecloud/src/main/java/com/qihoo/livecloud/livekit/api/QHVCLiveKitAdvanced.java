/*
 * Adds advanced controls to the base live kit as a process-wide singleton: scheduling with a
 * token, pushing your own encoded audio and video, beauty and face effects, user data, and push
 * statistics. startSchedule sends the token, optional test URL, user data and config to
 * LiveCloudSchedule. On a -2 result it retries once under a new session id. prepare and
 * setStateCallback both bind one recorder callback built from the state callback and the schedule
 * callback. Stats calls, releaseSchedule and the retry all work on the session id held in
 * getConfig(), so a replaced id carries through to later calls. release clears the singleton so
 * the next getInstance builds a fresh kit.
 */
package com.qihoo.livecloud.livekit.api;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;

import com.qihoo.livecloud.LiveCloudSchedule;
import com.qihoo.livecloud.livekit.api.QHVCConstants.RecordMessage;
import com.qihoo.livecloud.livekit.api.QHVCConstants.RecorderConstants;
import com.qihoo.livecloud.recorder.callback.RecordEncodeDataCallBack;
import com.qihoo.livecloud.recorder.info.Constant;
import com.qihoo.livecloud.recorder.info.MediaTransportInfo;
import com.qihoo.livecloud.recorder.logUtil.RecorderLogger;
import com.qihoo.livecloud.settings.GPWebrtcSettings;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.Schedule;
import com.qihoo.livecloud.tools.Stats;

import java.util.HashMap;
import java.util.Random;

/**
 *  高级功能类
 */
public class QHVCLiveKitAdvanced extends QHVCLiveKit {
    /**
     * Singleton slot: it is filled by the first getInstance call and cleared by release.
     */
    private static QHVCLiveKitAdvanced mInstance = null;
    private QHVCScheduleCallBack mScheduleCallBack;
    /**
     * Gates the four ratio setters; openBeauty and closeBeauty toggle it, and it starts true.
     */
    private boolean openBeauty = true;

    /**
     * A single map reused by getTansportInfo, which clears and refills it on each call, so every
     * caller holds the same object.
     */
    private HashMap<String, String> transportInfo = new HashMap<>();
    private static String TAG = QHVCLiveKitAdvanced.class.getSimpleName();
    private String userData;

    /**
     * Only getInstance(Context) uses this constructor.
     */
    private QHVCLiveKitAdvanced(Context mContext) {
        super(mContext);
    }

    /**
     * Public, so a kit can also be built directly; an instance made this way is not stored in
     * mInstance.
     */
    public QHVCLiveKitAdvanced(Context mContext,boolean isUsePublish) {
        super(mContext,isUsePublish);
    }

    /**
     * The first call wins: later calls return the existing instance and ignore the passed context.
     */
    public static QHVCLiveKitAdvanced getInstance(Context mContext) {
        if (mInstance == null) {
            synchronized (QHVCLiveKitAdvanced.class) {
                if (mInstance == null) {
                    RecorderLogger.i(TAG, "LiveCloud-----advance:getInstance()----------");
                    mInstance = new QHVCLiveKitAdvanced(mContext);
                }
            }
        }
        return mInstance;
    }

    /**
     * Creates the kit with the publish flag only when no instance exists; otherwise isUsePublish
     * is ignored and the existing instance is returned.
     */
    public static QHVCLiveKitAdvanced getInstance(Context mContext, boolean isUsePublish) {
        if (mInstance == null) {
            synchronized (QHVCLiveKitAdvanced.class) {
                if (mInstance == null) {
                    RecorderLogger.i(TAG, "LiveCloud-----advance:getInstance()----------");
                    mInstance = new QHVCLiveKitAdvanced(mContext, isUsePublish);
                }
            }
        }
        return mInstance;
    }

    public void setMediaSettings(QHVCMediaSettings mQHVCMediaSettings) {
        this.mQHVCMediaSettings = mQHVCMediaSettings;
        RecorderLogger.i(TAG, "LiveCloud-----advance:setMediaSettings()----------");
    }

    public QHVCMediaSettings getQHVCMediaSettings() {
        return mQHVCMediaSettings;
    }

    //设置流相关信息
    public void setPublishSettings(QHVCPublishSettings mQHVCPublishSettings) {
        this.mQHVCPublishSettings = mQHVCPublishSettings;
        RecorderLogger.i(TAG, "LiveCloud-----advance:setPublishSettings()----------");
    }

    public QHVCPublishSettings getLCRPublishSettings() {
        return mQHVCPublishSettings;
    }

    /**
     * 原始编码数据直传&sdk调度
     */
    public void setUseSchedule(String scheduleToken, QHVCScheduleCallBack mQHVCScheduleCallBack) {
        // The token and callback are only read by startSchedule, so set them before calling it.
        this.utoken = scheduleToken;
        mScheduleCallBack = mQHVCScheduleCallBack;
        RecorderLogger.i(TAG, "LiveCloud-----advance:setUseSchedule()----------utoken：" + utoken);
    }

    /**
     * Same as the two-argument form, but also stores userData, which startSchedule passes to
     * newSchedulePrepare; the other overload leaves any earlier userData in place.
     */
    public void setUseSchedule(String scheduleToken, String userData, QHVCScheduleCallBack mQHVCScheduleCallBack) {
        this.utoken = scheduleToken;
        mScheduleCallBack = mQHVCScheduleCallBack;
        this.userData = userData;
        RecorderLogger.i(TAG, "LiveCloud-----advance:setUseSchedule()----------utoken：" + utoken);
        HashMap<String, String> config = new HashMap<>();
    }

    //测试地址
    public void setTestScheduleUrl(String testScheduleUrl) {
        // Passed as the first argument to newSchedulePrepare on each startSchedule call.
        this.testScheduleUrl = testScheduleUrl;
        RecorderLogger.i(TAG, "LiveCloud-----advance:setTestScheduleUrl()----------testScheduleUrl：" + testScheduleUrl);
    }


    /**
     * 以h264开始调度
     */
    public void startSchedule() {
        RecorderLogger.i(TAG, "LiveCloud-----advance:startSchedule()----------");
        startSchedule("h264");
    }

    /**
     * A result of -2 causes one retry under a freshly generated session id. The callback then
     * reports -1 only if that retry also returns -2.
     * isUseSchedule is set to true whatever the result.
     */
    public void startSchedule(String encodeType) {
        RecorderLogger.i(TAG, "LiveCloud-----advance:startSchedule()----------encodeType: "+encodeType);
        // Each attempt builds a fresh recorder callback that carries only the schedule callback
        // and no state callback.
        int resut = LiveCloudSchedule.newSchedulePrepare(testScheduleUrl,utoken,encodeType,userData,getConfig(), initRecorderCallBack(null, mScheduleCallBack));
        RecorderLogger.i(TAG, "LiveCloud-----advance:startSchedule()----------resut"+resut);
        if(resut == -2){
            //重新创建一个新的session
            mStateSessionId = MD5.encryptMD5(String.valueOf(System.currentTimeMillis()) + String.valueOf(new Random().nextInt()));
            getConfig().setSid(mStateSessionId);
            int resut2 = LiveCloudSchedule.newSchedulePrepare(testScheduleUrl,utoken,encodeType,userData,getConfig(),initRecorderCallBack(null, mScheduleCallBack));
            RecorderLogger.i(TAG, "LiveCloud-----advance:startSchedule()----------resut2"+ resut2);
            resut = resut2;
        }

        // Only a second -2 reaches here. Any other result, including other negatives, is left for
        // the schedule callback passed into the call.
        if (mScheduleCallBack != null&&resut==-2) {
            RecorderLogger.e(TAG,"LiveCloud---------scheduleCallback resut : "+resut);
            mScheduleCallBack.scheduleCallback(-1,0,"","","");
        }
        isUseSchedule = true;
    }

    public void releaseSchedule() {
        String sid = getConfig().getSid();
        // With no session id, nothing is torn down and only the log line runs. Otherwise the
        // schedule is destroyed first, then the stats session is stopped and destroyed.
        if(!TextUtils.isEmpty(sid)){
            Schedule.scheduleDestroy(sid);
            Stats.sessionStop(sid);
            Stats.sessionDestroy(sid);
        }
        RecorderLogger.i(TAG, "LiveCloud-----advance:releaseShedule()----------sid："+sid);
    }

    /**
     * 调用prepare并绑定状态回调
     */
    @Override
    public int prepare() {
        RecorderLogger.i(TAG, "LiveCloud-----advance:prepare()----------");
        // Set before super.prepare runs, so the base prepare already sees the advanced mode.
        isAdvance = true;
        int sessionId = super.prepare();
        // Replaces whatever callback the base prepare set with one that serves both the state and
        // schedule callbacks; the recorder is dereferenced here without a null check.
        mLiveCloudRecorder.setCallBack(initRecorderCallBack(mQHVCRecorderCallBack, mScheduleCallBack));
        return sessionId;
    }


    @Override
    public void setStateCallback(QHVCRecorderCallBack callBack) {
        RecorderLogger.i(TAG, "LiveCloud--------QHVCLiveKit-----setStateCallback()");
        this.mQHVCRecorderCallBack = callBack;
        // If no recorder exists yet, the callback is only stored, and prepare binds it later.
        if (mLiveCloudRecorder != null) {
            mLiveCloudRecorder.setCallBack(initRecorderCallBack(mQHVCRecorderCallBack, mScheduleCallBack));
        }
    }

    public void stop(int reason) {
        RecorderLogger.i(TAG, "LiveCloud-----advance:stop()----------");
        if (mLiveCloudRecorder != null) {
            mLiveCloudRecorder.stop(reason);
        }
    }

    public void stop(int reason, boolean isSwithToHostin) {
        RecorderLogger.i(TAG, "LiveCloud-----advance:stop()----------reason："+reason+"***isSwithToHostin："+isSwithToHostin);
        if (mLiveCloudRecorder != null) {
            mLiveCloudRecorder.stop(reason, isSwithToHostin);
        }
    }


    @Override
    public void release() {
        // The base release runs first. Clearing mInstance afterwards means a later getInstance
        // creates a new kit rather than returning this released one.
        super.release();
        RecorderLogger.i(TAG, "LiveCloud-----advance:release()----------");
        mInstance = null;
        this.mScheduleCallBack = null;
    }

    /**
     * 用户切换到前台
     */
    public void userForeground() {
        RecorderLogger.i(TAG, "LiveCloud-----advance:userForeground()----------");
        // Reported under the config's current session id, which a startSchedule retry may have
        // replaced.
        Stats.userForeground(getConfig().getSid());
    }

    public void setTransH264(int trans264Switch) {
        RecorderLogger.i(TAG, "LiveCloud-----advance:setTransH264()----------sessionID:"+getConfig().getSid()+",trans264Switch:"+trans264Switch);
        Stats.setTrans264(getConfig().getSid(), trans264Switch);
    }

    /**
     * 用户切换到后台
     */
    public void userBackground() {
        RecorderLogger.i(TAG, "LiveCloud-----advance:userBackground()----------");
        Stats.userBackground(getConfig().getSid()); 
    }

    /**
     * 传入音频或视频的编码数据
     */
    public void transportEncode(byte[] encodeData, int encodeType, long timestamp) {
        if (mLiveCloudRecorder != null) {
            // encodeType 0 sends audio and 1 sends video, per RecorderConstants; any other value
            // is dropped silently, and the whole array length is used as the data size.
            if(encodeType==RecorderConstants.TRANSPORT_AUDIO_ENCODE){
                mLiveCloudRecorder.audioInput(encodeData, encodeData.length, timestamp);
            }else if(encodeType==RecorderConstants.TRANSPORT_VIDEO_ENCODE){
                mLiveCloudRecorder.videoInput(encodeData, encodeData.length, timestamp);
            }

        }
    }

    /**
     * dataSize指定了data array中的多少数据需要被编码
     */
    public void transportEncode(byte[] encodeData, int dataSize, int encodeType, long timestamp) {
        // Same routing as above, but only the first dataSize bytes of the array are passed on.
        if (mLiveCloudRecorder != null) {
            if(encodeType== RecorderConstants.TRANSPORT_AUDIO_ENCODE){
                mLiveCloudRecorder.audioInput(encodeData, dataSize, timestamp);
            }else if(encodeType== RecorderConstants.TRANSPORT_VIDEO_ENCODE){
                mLiveCloudRecorder.videoInput(encodeData, dataSize, timestamp);
            }
        }
    }

    public void transportEncodeWithExtenddata(byte[] encodeData, int dataSize, String extendData, int encodeType, long timestamp) {
        if (mLiveCloudRecorder != null) {
            // Audio ignores extendData. For video, a null or empty extendData falls back to the
            // plain videoInput call.
            if(encodeType== RecorderConstants.TRANSPORT_AUDIO_ENCODE){
                mLiveCloudRecorder.audioInput(encodeData, dataSize, timestamp);
            }else if(encodeType== RecorderConstants.TRANSPORT_VIDEO_ENCODE){
                if(TextUtils.isEmpty(extendData)){
                    mLiveCloudRecorder.videoInput(encodeData, dataSize, timestamp);
                }else{
                    mLiveCloudRecorder.videoInput(encodeData, dataSize, timestamp, extendData,null);
                }
            }
        }
    }

    public void transportEncodeWithExtenddata2(byte[] encodeData, int dataSize, byte[] extData, int extDataLen, int encodeType, long timestamp) {
        if (mLiveCloudRecorder != null) {
            if(encodeType== RecorderConstants.TRANSPORT_AUDIO_ENCODE){
                mLiveCloudRecorder.audioInput(encodeData, dataSize, timestamp);
            }else if(encodeType== RecorderConstants.TRANSPORT_VIDEO_ENCODE){
                // Extension bytes are attached only when the array is non-null and extDataLen is
                // positive. Audio frames never carry them.
                if(extData!=null&&extDataLen>0){
                    mLiveCloudRecorder.videoInput(encodeData, dataSize, timestamp, extData, extDataLen,null);
                }else{
                    mLiveCloudRecorder.videoInput(encodeData, dataSize, timestamp);
                }
            }
        }
    }

    public void updateAvccExtraData(byte[] inData, int inLen) {
        if (mLiveCloudRecorder != null) {
            // The log shows the full array length, while only inLen bytes are passed to the
            // recorder.
            RecorderLogger.i(TAG, "LiveCloud-----updateAvccExtraData()----------inData："+inData.length);
            mLiveCloudRecorder.updateAvccExtraData(inData, inLen);
        }
    }

    public void transportOriginaEncode(byte[] y, int y_stride, byte[] u, int u_stride, byte[] v, int v_stride, int encodeType, long timestamp) {
    }


    /**************************************************美颜、美型**********************************************************/

    public boolean isSupportBeauty() {
        boolean isSupportBeautyBoolean = false;
        // Both checks must pass: the device must support hardware coding and the settings flag
        // must be nonzero. For example, hardware support with the flag at 0 gives false.
        if (isSupportHardwareCoding()) {
            isSupportBeautyBoolean = GPWebrtcSettings.getInstance().getEnableBeauty() != 0;
        }
        return isSupportBeautyBoolean;
    }

    public boolean isSupportFaceU() {
        boolean isSupportFaceUBoolean = false;
        if (isSupportHardwareCoding()) {
            isSupportFaceUBoolean = GPWebrtcSettings.getInstance().getEnableFaceU() != 0;
        }
        return isSupportFaceUBoolean;
    }

    public void openBeauty() {
        RecorderLogger.i(TAG, "LiveCloud-----openBeauty():");
        this.openBeauty = true;
        // Enables face-point use in the effect drawer along with the flag. Ratio setters called
        // while the flag is false have no effect.
        m_draw_eff.setUseFacePoint(true);
    }

    public void closeBeauty() {
        RecorderLogger.i(TAG, "LiveCloud-----closeBeauty():");
        this.openBeauty = false;
        m_draw_eff.setUseFacePoint(false);
    }

    public void setBeautyRatio(final float value) {
        RecorderLogger.i(TAG, "LiveCloud-----setBeautyRatio():value:" + value);
        // The ratio setters act only with hardware encoding, while beauty is open, and once both
        // the renderer and the GL view exist. Otherwise the call only logs.
        if (mEncodeMethod!=RecorderConstants.ENCODE_HARDWARE) return;
        if (openBeauty && mHCCameraSurfaceRenderer != null && mGlSurfaceView != null) {
            // Values outside 0.1 to 1.0 become 0. For example, 0.05 and 1.5 both give 0, while 0.5
            // stays 0.5.
            final float finalValue = value < 0.1f || value > 1.0f ? 0.f : value;
            // queueEvent runs the renderer update on the GL view's render thread instead of the
            // calling thread.
            mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mHCCameraSurfaceRenderer.setMeiyanIndex(finalValue);
                }
            });
        }
    }

    public void setWhiteRatio(final float value) {
        RecorderLogger.i(TAG, "LiveCloud-----setWhiteRatio():value:" + value);
        if (mEncodeMethod!=RecorderConstants.ENCODE_HARDWARE) return;
        if (openBeauty && mHCCameraSurfaceRenderer != null && mGlSurfaceView != null) {
            final float finalValue = value < 0.1f || value > 1.0f ? 0.f : value;
            mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mHCCameraSurfaceRenderer.setWhiteIndex(finalValue);
                }
            });
        }
    }

    public void setSharpFaceRatio(final float value) {
        RecorderLogger.i(TAG, "LiveCloud-----setSharpFaceRatio():value:" + value);
        if (mEncodeMethod!=RecorderConstants.ENCODE_HARDWARE) return;
        if (openBeauty && mHCCameraSurfaceRenderer != null && mGlSurfaceView != null) {
            final float finalValue = value < 0.1f || value > 1.0f ? 0.f : value;
            mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mHCCameraSurfaceRenderer.setSharpFaceIndex(finalValue);
                }
            });
        }
    }

    public void setBigEyeRatio(final float value) {
        RecorderLogger.i(TAG, "LiveCloud-----setBigEyeRatio():value:" + value);
        if (mEncodeMethod!=RecorderConstants.ENCODE_HARDWARE) return;
        if (openBeauty && mHCCameraSurfaceRenderer != null && mGlSurfaceView != null) {
            final float finalValue = value < 0.1f || value > 1.0f ? 0.f : value;
            mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mHCCameraSurfaceRenderer.setBigEyeIndex(finalValue);
                }
            });
        }
    }

    public void showFaceU(final String sourcePath, final int showTimes, QHVCFaceUCallBack mQHVCFaceUCallBack) {
        RecorderLogger.i(TAG, "LiveCloud-----showFaceU():setFaceu sourcePath:  "+sourcePath+"----showTimes:"+showTimes);
        // The renderer change is queued only when both the view and the renderer exist. The effect
        // flag and the texture encoder update below run either way.
        if (mGlSurfaceView != null && mHCCameraSurfaceRenderer != null) {
            mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mHCCameraSurfaceRenderer.changeFaceUIDByPath(sourcePath, showTimes);
                }
            });
        }
        m_draw_eff.setUseEff(true);
        if (mTextureMovieEncoder != null) {
            mTextureMovieEncoder.upFaceUByPath(sourcePath);
        }
    }

    public void stopFaceU() {
        RecorderLogger.i(TAG, "LiveCloud-----stopFaceU()");
        // Only turns off effect drawing; no renderer or encoder call is made here.
        m_draw_eff.setUseEff(false);
    }

    public void sendUserData(byte[] data, boolean immediate) {
        // Only payloads under 4096 bytes are forwarded. For example, 4095 bytes are sent, and 4096
        // or more are dropped without notice.
        if(data.length<4096)
        {
            mLiveCloudRecorder.sendUserData(data, immediate);
        }
    }

    public void startVideoEncode() {
        if (mHCCameraSurfaceRenderer != null) {
            mHCCameraSurfaceRenderer.startEncode();
        }
        if (mTextureMovieEncoder != null) {
            // Both the renderer and the texture encoder are resumed when present, so preview-side
            // and encoder-side output start together.
            mTextureMovieEncoder.resumeEncoder();
        }
    }

    public void startAudioEncode() {
        if(mLiveCloudRecorder!=null) {
            // Resumes capture and transport together. stopAudioEncode pauses capture only and
            // leaves transport as it is.
            mLiveCloudRecorder.resumeAudioRecord();
            mLiveCloudRecorder.resumeAudioTransport();
        }
    }

    public void stopAudioEncode() {
        if(mLiveCloudRecorder!=null) {
            mLiveCloudRecorder.pauseAudioRecord();
        }
    }

    /**
     * 设置编码数据回调
     */
    public void setEncodeDataCallBack(final QHVCEncodeDataCallBack dataCallBack) {
        // A null callback or a missing recorder sets nothing, so any earlier callback stays bound.
        if (dataCallBack != null && mLiveCloudRecorder != null) {
            RecordEncodeDataCallBack recordEncodeDataCallBack = new RecordEncodeDataCallBack() {
                @Override
                public void onEncodeData(byte[] recordData, int length, long dts, Constant.DataType dataType, Constant.VideoFrameType frameType) {
                    // Forwards every argument unchanged to the kit-level callback.
                    dataCallBack.onEncodeData(recordData,length,dts,dataType,frameType);
                }
            };

            mLiveCloudRecorder.setEncodeDataCallBack(recordEncodeDataCallBack);
        }
    }

    /**
     * 设置硬编码编码尺寸
     */
    public void setHardEncodeSize(int width, int height) {
        RecorderLogger.i(TAG, "LiveCloud--------QHV CLiveKit-----setHardEncodeSize()----width:" + width + ", height: " + height);
        // Only records the size here; no encoder is touched in this method.
        this.hardEncodeSizeWidth = width;
        this.hardEncodeSizeHeight = height;
    }

    /**
     * 共享一个SurfaceTexture
     */
    public void setSharedSurfaceTexture(SurfaceTexture surfaceTexture){
        RecorderLogger.i(TAG, "LiveCloud-----setSharedSurfaceTexture()----------");
        if (surfaceTexture != null) {
            // A non-null texture is dropped without a log when no renderer exists yet.
            if (mHCCameraSurfaceRenderer != null) {
                mHCCameraSurfaceRenderer.setSharedSurfaceTexture(surfaceTexture);
            }
        } else {
            RecorderLogger.e(TAG,"LiveCloud-----setSharedSurfaceTexture failed, surfaceTexture is null!");
        }
    }

    @Deprecated
    public HashMap<String, String> getTansportInfo() {
        // With no recorder, the cleared map is returned empty.
        transportInfo.clear();
        if (mLiveCloudRecorder != null) {
            //推流速度
            int speed = mLiveCloudRecorder.getUploadSpeed(1);
            int fpsSpeed = mLiveCloudRecorder.getFpsSpeed();
            //推流状态
            int pushStatus = mLiveCloudRecorder.getLivePushStatus();
            transportInfo.put(RecordMessage.SPEED, speed + "");
            transportInfo.put(RecordMessage.FPSSPEED, fpsSpeed + "");
            // CODESPEED is eight times the reported speed; for example, a speed of 100 gives
            // "800".
            transportInfo.put(RecordMessage.CODESPEED, (speed * 8) + "");
            //推流状态
            transportInfo.put(RecordMessage.PUSHSTATUS, pushStatus + "");
            //队列缓存帧长度
            MediaTransportInfo mediaTransportInfo = mLiveCloudRecorder.getMediaTransportInfo();
            if (mediaTransportInfo != null) {
                RecorderLogger.i(TAG, "LiveCloud-----getTansportInfo()   : " + mediaTransportInfo.toString());
                // DROPFPS sums the dropped I, B and P frames; for example, 2, 0 and 3 give "5".
                // This key and STORELENGTH are absent when no transport info is available.
                transportInfo.put(RecordMessage.DROPFPS, (mediaTransportInfo.getVideo_Iframes_dropped() + mediaTransportInfo.getVideo_Bframes_dropped()+mediaTransportInfo.getVideo_Pframes_dropped()) + "");
                transportInfo.put(RecordMessage.STORELENGTH, mediaTransportInfo.getQueue_length() + "");
            }
            if (mediaTransportInfo != null) {
                RecorderLogger.i(TAG, "LiveCloud-----getTansportInfo()  status: " + pushStatus+", queue_length: "+mediaTransportInfo.getQueue_length());
            }
            //丢包率
            transportInfo.put(RecordMessage.PACKETLOSSRATE, mLiveCloudRecorder.getPacketLossRate() + "");
        }
        return transportInfo;
    }

    public MediaTransportInfo getMediaTransportInfo() {
        if (mLiveCloudRecorder != null) {
            return mLiveCloudRecorder.getMediaTransportInfo();
        }
        // Returns null when no recorder exists.
        return null;
    }
}
