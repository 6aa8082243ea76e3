/*
 * Extends the base live kit as a lazily created singleton that adds recorder control, beauty and
 * FaceU sticker tuning, user-data sending and transport statistics. prepare sets the advanced
 * flag, runs the base preparation, then installs a recorder callback built from the recorder
 * callback and the schedule callback. setUseSchedule must therefore run before prepare for its
 * callback to be used. The four beauty ratio setters only act when mEncodeMethod is 1, beauty is
 * open, and both renderer and GL view exist; they range-check the value and apply it on the GL
 * thread. release clears the singleton, so a later getInstance builds a new object.
 */
package com.qihoo.livecloud.livekit.api;

import android.content.Context;

import com.qihoo.livecloud.recorder.info.MediaTransportInfo;
import com.qihoo.livecloud.recorder.logUtil.RecorderLogger;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.tools.Stats;

import java.util.HashMap;

/**
 * 功能参见{@link QHVCLiveKit}
 * 本类用户对外暴露更多功能接口，其中有部分接口与{@link QHVCLiveKit}雷同。使用时具体参见注释说明。如无特为说明，本类
 * 中的对外接口与{@link QHVCLiveKit}中的一致
 */
public class QHVCLiveKitAdvanced extends QHVCLiveKit {
    /**
     * Shared instance; release sets it back to null so the next getInstance creates a fresh one.
     */
    private static QHVCLiveKitAdvanced mInstance = null;
    /**
     * Only written by setUseSchedule and cleared by release; read once in prepare when the
     * recorder callback is built.
     */
    private QHVCScheduleCallBack mScheduleCallBack;

    /**
     * Starts true; openBeauty and closeBeauty toggle it, and every ratio setter does nothing while
     * it is false.
     */
    private  boolean openBeauty = true;
    /**
     * One map reused by every getTansportInfo call, so a map returned earlier changes when the
     * method runs again.
     */
    private  HashMap<String,String> transportInfo = new HashMap<>();
    private static String TAG = QHVCLiveKitAdvanced.class.getSimpleName();

    /**
     * QHVCLiveKitAdvances的唯一实例构造函数，私有构造使本类成为单例模式。开发者付注意本类中很多功能与普通直播实现类似
     * 但是有部分功能不用，请开发者仔细阅读接口说明，切勿用错或者触发多余功能造成直播异常
     */
    private QHVCLiveKitAdvanced(Context mContext) {
        super(mContext);
    }

    /**
     * Double-checked locking: the outer test avoids the lock once an instance exists, the inner
     * test stops two threads that both passed the outer test from each building one. After
     * creation the Context argument is ignored.
     */
    public static QHVCLiveKitAdvanced getInstance(Context mContext) {
        if (null == mInstance) {
            synchronized (QHVCLiveKitAdvanced.class) {
                if (mInstance == null) {
                    RecorderLogger.i(TAG, "LiveCloud-----advance:getInstance()----------");
                    mInstance = new QHVCLiveKitAdvanced(mContext);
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

    public void setPublishSettings(QHVCPublishSettings mQHVCPublishSettings) {
        this.mQHVCPublishSettings = mQHVCPublishSettings;
        RecorderLogger.i(TAG, "LiveCloud-----advance:setPublishSettings()----------");
    }

    public QHVCPublishSettings getLCRPublishSettings() {
        return mQHVCPublishSettings;
    }


    /**
     * 仅保存调度回调，scheduleToken 不使用
     */
    public void setUseSchedule(String scheduleToken, QHVCScheduleCallBack mQHVCScheduleCallBack) {
        this.mScheduleCallBack = mQHVCScheduleCallBack;
    }

    public void setTestScheduleUrl(String testScheduleUrl) {
    }

    public void startSchedule(){
    }

    @Override
    public int prepare() {
        RecorderLogger.i(TAG, "LiveCloud-----advance:prepare()----------");
        // Set before calling super.prepare, so it is already true while the base preparation runs.
        isAdvance = true;
        int result = super.prepare();
        // Overrides the callback with one combining both callbacks; the schedule callback is
        // whatever setUseSchedule stored before this call, possibly null.
        mLiveCloudRecorder.setCallBack(initRecorderCallBack(mQHVCRecorderCallBack, mScheduleCallBack));
        return result;
    }

    /**
     * 结束推流
     *
     * @param reason 传给录制模块的停止参数
     */
    public void stop(int reason) {
        RecorderLogger.i(TAG, "LiveCloud-----advance:stop()----------");
        // Guarded so calling stop before prepare, or when no recorder exists, only logs.
        if (null != mLiveCloudRecorder) {
            mLiveCloudRecorder.stop(reason);
        }
    }

    /**
     * 释放本类占用的资源，使用本类实例后要调用本类的接口，以便释放本类中占用的各种资源
     */
    @Override
    public void release() {
        // Base resources go first, then the singleton and schedule callback are cleared.
        super.release();
        RecorderLogger.i(TAG, "LiveCloud-----advance:release()----------");
        mInstance = null;
        mScheduleCallBack = null;
    }

    /**
     * 前台信令，使用 Live SDK 时，请集成此次连个回调接口,在 Activity 的 onResume() 中调用。
     * 告诉统计模块：当前应用已切换到前台。
     */
    public void userForeground() {
        RecorderLogger.i(TAG, "LiveCloud-----advance:userForeground()----------");
        // The session id comes from a config built from the channel id, the SDK config, the state
        // session id and the push address as they stand at call time.
        Stats.userForeground(this.getConfig(mChannelId,QHVCSdk.getInstance().getConfig(),
                mStateSessionId,rtmpPushAddr).getSid());
    }

    /**
     * 后台信令，使用 Live SDK 时，请集成此次连个回调接口，在 Activity 的 onPause() 中调用。
     * 告诉统计模块：当前应用已切换到后台。
     */
    public void userBackground() {
        RecorderLogger.i(TAG, "LiveCloud-----advance:userBackground()----------");
        Stats.userBackground(this.getConfig(mChannelId,QHVCSdk.getInstance().getConfig(),
                mStateSessionId,rtmpPushAddr).getSid());
    }

    /**
     * 空实现，不做任何处理
     */
    public void transportEncode(byte[] encodeData,int encodeType ,long timestamp) {
    }

    /**
     * 空实现，不做任何处理
     */
    public void transportOriginaEncode(byte[] yData, int strideY, byte[] uData, int strideU, byte[] vData, int strideV, int encodeType, long timestamp){
    }

    /**
     * 查询 SDK 是否支持实时美颜功能
     *
     * @return 始终返回 true
     */
    public boolean isSupportBeauty() {
        return true;
    }

    /**
     * 查询 SDK 是否支持实时 FaceU能力
     *
     * @return 返回 true 表明支持faceU
     */
    public boolean isSupportFaceU() {
        return true;
    }

    /**
     * 打开美颜功能
     */
    public void openBeauty() {
        RecorderLogger.i(TAG, "LiveCloud-----openBeauty():");
        this.openBeauty = true;
        // Face-point use follows the beauty switch, on and off together.
        m_draw_eff.setUseFacePoint(true);
    }

    /**
     * 关闭美颜功能
     */
    public void closeBeauty() {
        RecorderLogger.i(TAG, "LiveCloud-----closeBeauty():");
        this.openBeauty = false;
        m_draw_eff.setUseFacePoint(false);
    }


    /**
     * 设置 美颜->美肤() 百分比
     *
     * @param value [0.1-1]，超出范围按 0 处理
     */
    public void setBeautyRatio(float value) {
        final float finalValue;
        RecorderLogger.i(TAG, "LiveCloud-----setBeautyRatio():value:" + value);
        // If any condition fails the value is only logged and dropped; it is not kept for later.
        if (mEncodeMethod == 1 && openBeauty && mHCCameraSurfaceRenderer != null && mGlSurfaceView != null) {
            // Out-of-range values become 0: 0.05 gives 0, 1.5 gives 0, 0.5 stays 0.5; the bounds
            // 0.1 and 1 themselves pass.
            finalValue = (value < 0.1f) || (value > 1f) ? 0f : value;
            // The renderer is changed on the GL thread through queueEvent, not on the caller's
            // thread.
            mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mHCCameraSurfaceRenderer.setMeiyanIndex(finalValue);
                }
            });
        }
    }
    /**
     * 设置 美颜->提高亮度百分比
     *
     * @param value [0.1-1]，超出范围按 0 处理
     */

    public void setWhiteRatio(float value) {
        final float finalValue;
        RecorderLogger.i(TAG, "LiveCloud-----setWhiteRatio():value:" + value);
        if (mEncodeMethod == 1 && openBeauty && mHCCameraSurfaceRenderer != null && mGlSurfaceView != null) {
            // Same range rule as setBeautyRatio: 1.2 becomes 0, 0.3 stays 0.3.
            finalValue = (value < 0.1f) || (value > 1f) ? 0f : value;
            mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mHCCameraSurfaceRenderer.setWhiteIndex(finalValue);
                }
            });
        }
    }
    /**
     * 设置 美颜->瘦脸百分比
     *
     * @param value [0.1-1]，超出范围按 0 处理
     */

    public void setSharpFaceRatio(float value) {
        final float finalValue;
        RecorderLogger.i(TAG, "LiveCloud-----setSharpFaceRatio():value:" + value);
        if (mEncodeMethod == 1 && openBeauty && mHCCameraSurfaceRenderer != null && mGlSurfaceView != null) {
            // Same range rule as the other ratio setters.
            finalValue = (value < 0.1f) || (value > 1f) ? 0f : value;
            mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mHCCameraSurfaceRenderer.setSharpFaceIndex(finalValue);
                }
            });
        }
    }
    /**
     * 设置 美颜->大眼百分比
     *
     * @param value [0.1-1]，超出范围按 0 处理
     */

    public void setBigEyeRatio(float value) {
        final float finalValue;
        RecorderLogger.i(TAG, "LiveCloud-----setBigEyeRatio():value:" + value);
        if (mEncodeMethod == 1 && openBeauty && mHCCameraSurfaceRenderer != null && mGlSurfaceView != null) {
            // Same range rule as the other ratio setters.
            finalValue = (value < 0.1f) || (value > 1f) ? 0f : value;
            mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mHCCameraSurfaceRenderer.setBigEyeIndex(finalValue);
                }
            });
        }
    }



    /**
     * 设置FaceU贴图
     *
     * @param sourcePath  设置指定路径的 FaceU 贴图
     * @param showTimes   显示次数
     *                    {@link QHVCLiveKitAdvanced#stopFaceU()}
     */
    public void showFaceU(final String sourcePath, final int showTimes, final QHVCFaceUCallBack mQHVCFaceUCallBack) {
        RecorderLogger.i(TAG, "LiveCloud-----showFaceU():setFaceu sourcePath:  " + sourcePath + "----showTimes:" + showTimes);
        // Only the renderer update depends on these checks; the effect flag and encoder update
        // below run regardless.
        if (mGlSurfaceView != null && mHCCameraSurfaceRenderer != null) {
            mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                mHCCameraSurfaceRenderer.changeFaceUIDByPath(sourcePath, showTimes);
                }
            });
        }
        // Turns effect drawing on; stopFaceU only clears this same flag and does not touch the
        // renderer or the encoder.
        m_draw_eff.setUseEff(true);
        if (mTextureMovieEncoder != null){
            // The encoder receives the same path directly, not through the GL queue.
            mTextureMovieEncoder.upFaceUByPath(sourcePath);
        }
    }

    /**
     * 停止FaceU
     */
    public void stopFaceU() {
        RecorderLogger.i(TAG, "LiveCloud-----stopFaceU()");
        m_draw_eff.setUseEff(false);
    }





    /**
     * 透传自定义数据,目前sdk只支持小于4K的数据透传，超出时不发送
     *
     * @param data      要透传的数据
     * @param immediate 传给录制模块的发送标志
     **/
    public void sendUserData(byte[] data, boolean immediate) {
        // The limit is 4096 bytes and the test is strict: 4095 bytes are sent, 4096 or more are
        // dropped with no error.
        if (data.length < 4 * 1024){
            mLiveCloudRecorder.sendUserData(data, immediate);
        }
    }

    /**
     * 获得当前传输信息
     *
     * @return 包括：speed、fpsSpeed、codeSpeed，以及可用时的 dropFps、storeLength
     */

    public HashMap<String,String> getTansportInfo(){
        RecorderLogger.i(TAG, "LiveCloud-----getTansportInfo()");
        // Cleared first so dropFps and storeLength from a previous call do not remain when the
        // transport info is now null.
        transportInfo.clear();
        if (null != mLiveCloudRecorder) {
            int upLoadSpeed = mLiveCloudRecorder.getUploadSpeed(1);
            int fps = mLiveCloudRecorder.getFpsSpeed();
            transportInfo.put("speed", upLoadSpeed + "");
            transportInfo.put("fpsSpeed", fps + "");
            // codeSpeed is speed times 8, e.g. speed 100 gives codeSpeed 800.
            transportInfo.put("codeSpeed", upLoadSpeed * 8 + "");
            MediaTransportInfo info = mLiveCloudRecorder.getMediaTransportInfo();
            if (null != info) {
                // Sum of dropped I, B and P frames, e.g. 2 + 0 + 5 gives "7".
                transportInfo.put("dropFps", info.getVideo_Iframes_dropped() + info.getVideo_Bframes_dropped() + info.getVideo_Pframes_dropped() + "");
                transportInfo.put("storeLength", info.getQueue_length() + "");
            }
        }
        // Returns the shared field itself, not a copy.
        return transportInfo;
    }
}
