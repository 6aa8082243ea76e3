/*
 * Extends the live kit singleton with beauty controls, FaceU effects, stats reporting and
 * transport queries, all built on the base recorder, camera renderer and GL view fields.
 * getInstance creates one shared object; release discards it, so the next getInstance builds a new
 * one. prepare marks the session as advanced, runs the base prepare, then installs a recorder
 * callback that combines the recorder callback with any schedule callback saved earlier by
 * setUseSchedule. The ratio setters and showFaceU pass renderer updates to the GL thread through
 * queueEvent. The ratio setters are gated by the openBeauty flag, which openBeauty and closeBeauty
 * toggle.
 */
package com.qihoo.livecloud.livekit.api;

import android.content.Context;

import com.qihoo.livecloud.recorder.info.MediaTransportInfo;
import com.qihoo.livecloud.recorder.logUtil.RecorderLogger;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.tools.Stats;

import java.util.HashMap;

/**
 * 高级版
 *
 */
public class QHVCLiveKitAdvanced extends QHVCLiveKit {

    /**
     * Shared instance, created lazily under the class lock and reset to null by release.
     */
    private static QHVCLiveKitAdvanced mInstance = null;
    private QHVCScheduleCallBack mScheduleCallBack;

    /**
     * Gates the four ratio setters; it starts true, so ratios apply before any openBeauty call.
     */
    private boolean openBeauty = true;

    /**
     * Reused by every getTansportInfo call, which clears and refills it, so a caller holding an
     * earlier result sees it change.
     */
    private HashMap<String, String> transportInfo = new HashMap<>();

    private static String TAG = "QHVCLiveKitAdvanced";

    private QHVCLiveKitAdvanced(Context mContext) {
        super(mContext);
    }


    /**
     * 获取单例对象
     */
    public static QHVCLiveKitAdvanced getInstance(Context mContext) {
        // The context matters only on the first call after construction or release; later calls
        // return the existing instance and ignore it.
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
     * 配置媒体属性
     *
     * @param mQHVCMediaSettings 相机参数配置
     */
    public void setMediaSettings(QHVCMediaSettings mQHVCMediaSettings) {
        this.mQHVCMediaSettings = mQHVCMediaSettings;
        RecorderLogger.i(TAG, "LiveCloud-----advance:setMediaSettings()----------");
    }

    /**
     * 获取相机参数
     */
    public QHVCMediaSettings getQHVCMediaSettings() {
        return mQHVCMediaSettings;
    }

    /**
     * 设置推流属性
     *
     * @param mQHVCPublishSettings 推流参数配置
     */
    public void setPublishSettings(QHVCPublishSettings mQHVCPublishSettings) {
        this.mQHVCPublishSettings = mQHVCPublishSettings;
        RecorderLogger.i(TAG, "LiveCloud-----advance:setPublishSettings()----------");
    }

    /**
     * 获取推流参数
     */
    public QHVCPublishSettings getLCRPublishSettings() {
        return mQHVCPublishSettings;
    }

    /**
     * Token认证接口，仅保存回调，scheduleToken 未使用
     *
     * @param mQHVCScheduleCallBack 认证结果回调
     */
    public void setUseSchedule(String scheduleToken, QHVCScheduleCallBack mQHVCScheduleCallBack) {
        // Only the callback is kept, and it takes effect when prepare builds the recorder
        // callback, so call this before prepare.
        mScheduleCallBack = mQHVCScheduleCallBack;
    }

    /**
     * 空实现
     */
    public void setTestScheduleUrl(String testScheduleUrl) {
    }

    /**
     * 空实现
     */
    public void startSchedule() {
    }

    @Override
    public int prepare() {
        RecorderLogger.i(TAG, "LiveCloud-----advance:prepare()----------");
        // Set before super.prepare so the base preparation runs with the advanced flag already on.
        isAdvance = true;
        int sessionId = super.prepare();
        // Replaces the callback on mLiveCloudRecorder with one combining the recorder callback and
        // the schedule callback from setUseSchedule, which is null if that was never called.
        mLiveCloudRecorder.setCallBack(initRecorderCallBack(mQHVCRecorderCallBack, mScheduleCallBack));
        return sessionId;
    }

    public void stop(int reason) {
        RecorderLogger.i(TAG, "LiveCloud-----advance:stop()----------");
        // When no recorder exists, the stop request is silently dropped.
        if (mLiveCloudRecorder != null)
            mLiveCloudRecorder.stop(reason);
    }

    @Override
    public void release() {
        super.release();
        RecorderLogger.i(TAG, "LiveCloud-----advance:release()----------");
        // Clearing the singleton after the base release lets the next getInstance build a fresh
        // object; the schedule callback is dropped too, so it must be set again before the next
        // prepare.
        mInstance = null;
        mScheduleCallBack = null;
    }

    public void userForeground() {
        RecorderLogger.i(TAG, "LiveCloud-----advance:userForeground()----------");
        // The session id passed to Stats comes from a config built from the channel id, the SDK
        // config and the state session id.
        Stats.userForeground(getConfig(mChannelId, QHVCSdk.getInstance().getConfig(), mStateSessionId).getSid());
    }

    public void userBackground() {
        RecorderLogger.i(TAG, "LiveCloud-----advance:userBackground()----------");
        Stats.userBackground(getConfig(mChannelId, QHVCSdk.getInstance().getConfig(), mStateSessionId).getSid());
    }

    public void transportEncode(byte[] encodeData, int encodeType, long timestamp) {

    }

    public void transportOriginaEncode(byte[] y, int y_stride, byte[] u, int u_stride,
                                       byte[] v, int v_stride, int encodeType, long timestamp) {

    }

    public boolean isSupportBeauty() {
        return true;
    }

    public boolean isSupportFaceU() {
        return true;
    }

    public void openBeauty() {
        RecorderLogger.i(TAG, "LiveCloud-----openBeauty():");
        openBeauty = true;
        // Face points are switched together with the flag, so closeBeauty turns both off.
        m_draw_eff.setUseFacePoint(true);
    }

    public void closeBeauty() {
        RecorderLogger.i(TAG, "LiveCloud-----closeBeauty():");
        openBeauty = false;
        // This only blocks further ratio changes; values already sent to the renderer are not
        // reset here.
        m_draw_eff.setUseFacePoint(false);
    }

    /**
     * 美颜级别调节修改
     */
    public void setBeautyRatio(float value) {
        RecorderLogger.i(TAG, "LiveCloud-----setBeautyRatio():value:" + value);
        // Changes apply only with encode method 1, beauty on, and both renderer and GL view
        // present; otherwise the call is logged and ignored.
        if (mEncodeMethod == 1 && openBeauty
                && mHCCameraSurfaceRenderer != null && mGlSurfaceView != null) {
            // Out-of-range values become 0: 0.05 and 1.5 both send 0, while anything from 0.1
            // through 1 passes unchanged.
            if (value < 0.1 || value > 1)
                value = 0;
            final float finalValue = value;
            // The renderer is updated on the GL render thread through queueEvent, so the value is
            // copied into a final local for the Runnable.
            mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mHCCameraSurfaceRenderer.setMeiyanIndex(finalValue);
                }
            });
        }
    }

    /**
     * 白皙修改
     */
    public void setWhiteRatio(float value) {
        RecorderLogger.i(TAG, "LiveCloud-----setWhiteRatio():value:" + value);
        if (this.mEncodeMethod == 1 && this.openBeauty
                && this.mHCCameraSurfaceRenderer != null && this.mGlSurfaceView != null) {
            // Same gate and range rule as setBeautyRatio: for example 0.5 is kept and 2 becomes 0.
            if (value < 0.1 || value > 1)
                value = 0;
            final float finalValue = value;
            this.mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mHCCameraSurfaceRenderer.setWhiteIndex(finalValue);
                }
            });
        }
    }

    /**
     * 脸部锐化
     */
    public void setSharpFaceRatio(float value) {
        RecorderLogger.i(TAG, "LiveCloud-----setSharpFaceRatio():value:" + value);
        // If any condition fails, the sharp-face value is not queued at all and the renderer keeps
        // its previous value.
        if (this.mEncodeMethod == 1 && this.openBeauty
                && this.mHCCameraSurfaceRenderer != null && this.mGlSurfaceView != null) {
            if (value < 0.1 || value > 1){
                value = 0;
            }
            final float finalValue = value;
            this.mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mHCCameraSurfaceRenderer.setSharpFaceIndex(finalValue);
                }
            });
        }
    }

    /**
     * 修改大眼
     */
    public void setBigEyeRatio(float value) {
        RecorderLogger.i(TAG, "LiveCloud-----setBigEyeRatio():value:" + value);
        // Big-eye values follow the same 0.1 to 1 range; anything outside it is sent as 0.
        if (this.mEncodeMethod == 1 && this.openBeauty
                && this.mHCCameraSurfaceRenderer != null && this.mGlSurfaceView != null) {
            if (value < 0.1 || value > 1) {
                value = 0;
            }
            final float finalValue = value;
            this.mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mHCCameraSurfaceRenderer.setBigEyeIndex(finalValue);
                }
            });
        }
    }

    public void showFaceU(final String sourcePath, final int showTimes, QHVCFaceUCallBack mQHVCFaceUCallBack) {
        RecorderLogger.i(TAG, "LiveCloud-----showFaceU():setFaceu sourcePath:  " + sourcePath + "----showTimes:" + showTimes);
        // The renderer switch is queued only when both the GL view and the renderer exist, but the
        // effect flag and encoder update below run regardless.
        if (mGlSurfaceView != null && mHCCameraSurfaceRenderer != null) {
            mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mHCCameraSurfaceRenderer.changeFaceUIDByPath(sourcePath, showTimes);
                }
            });
        }
        m_draw_eff.setUseEff(true);
        // The encoder, when present, is given the same source path.
        if (mTextureMovieEncoder != null)
            mTextureMovieEncoder.upFaceUByPath(sourcePath);
    }

    public void stopFaceU() {
        RecorderLogger.i(TAG, "LiveCloud-----stopFaceU()");
        // Only clears the effect flag; the renderer's FaceU setting is left as it is.
        m_draw_eff.setUseEff(false);
    }

    public void sendUserData(byte[] data, boolean immediate) {
        // Payloads of 4 * 1024 = 4096 bytes or more are dropped without notice: 4095 bytes are
        // sent, 4096 are not.
        if (data.length < 4 * 1024) {
            mLiveCloudRecorder.sendUserData(data, immediate);
        }
    }

    public HashMap<String, String> getTansportInfo() {
        RecorderLogger.i(TAG, "LiveCloud-----getTansportInfo()");
        transportInfo.clear();
        // With no recorder, the cleared, empty map is returned.
        if (mLiveCloudRecorder != null) {
            int speed = mLiveCloudRecorder.getUploadSpeed(1);
            int fpsSpeed = mLiveCloudRecorder.getFpsSpeed();
            transportInfo.put("speed", speed + "");
            transportInfo.put("fpsSpeed", fpsSpeed + "");
            // codeSpeed is speed multiplied by 8; for example, speed 100 gives "800".
            transportInfo.put("codeSpeed", (speed * 8) + "");

            MediaTransportInfo mediaTransportInfo = mLiveCloudRecorder.getMediaTransportInfo();
            if (mediaTransportInfo != null) {
                // dropFps is the sum of dropped I, B and P frames; for example, 1 + 2 + 3 gives
                // "6".
                transportInfo.put("dropFps", (mediaTransportInfo.getVideo_Iframes_dropped()
                        + mediaTransportInfo.getVideo_Bframes_dropped()
                        + mediaTransportInfo.getVideo_Pframes_dropped()) + "");

                // These two keys appear only when the recorder reports transport info; otherwise
                // the map holds only the speed entries.
                transportInfo.put("storeLength", mediaTransportInfo.getQueue_length() + "");
            }
        }
        return transportInfo;
    }

}
