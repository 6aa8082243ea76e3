/*
 * Extends the base live kit with one shared instance that adds setting setters, input of already
 * encoded frames, beauty and face effect controls, user data sending and transport statistics.
 * Most calls forward to objects inherited from the base class: the recorder, the camera renderer,
 * the surface view, the drawing effect and the texture encoder. State held here gates later calls.
 * The schedule callback is read when prepare runs, so setUseSchedule must be called before
 * prepare. The beauty flag decides whether the ratio setters act. release drops the singleton, so
 * the next getInstance builds a fresh object.
 */
package com.qihoo.livecloud.livekit.api;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.qihoo.livecloud.recorder.info.MediaTransportInfo;
import com.qihoo.livecloud.recorder.logUtil.RecorderLogger;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.settings.GPWebrtcSettings;
import com.qihoo.livecloud.tools.Stats;

import java.util.HashMap;

public class QHVCLiveKitAdvanced extends QHVCLiveKit {
    private static String TAG = "QHVCLiveKitAdvanced";

    private QHVCScheduleCallBack mScheduleCallBack;

    /**
     * Private so that instances come only from getInstance.
     */
    private QHVCLiveKitAdvanced(Context mContext) {
        super(mContext);
    }

    /**
     * Singleton
     */
    private static QHVCLiveKitAdvanced mInstance = null;
    /**
     * Lazily creates the instance with double-checked locking on the class. The context is used
     * only on the first call; later callers get the existing instance whatever context they pass,
     * until release clears it.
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
     * Video Settings
     */
    public void setMediaSettings(QHVCMediaSettings mQHVCMediaSettings) {
        // Only stores the reference in the inherited field; nothing is applied here.
        this.mQHVCMediaSettings = mQHVCMediaSettings;

        RecorderLogger.i(TAG, "LiveCloud-----advance:setMediaSettings()----------");
    }

    public QHVCMediaSettings getQHVCMediaSettings() {
        return this.mQHVCMediaSettings;
    }

    /**
     * Set Publish settings
     */
    public void setPublishSettings(QHVCPublishSettings mQHVCPublishSettings) {
        this.mQHVCPublishSettings = mQHVCPublishSettings;

        RecorderLogger.i(TAG, "LiveCloud-----advance:setPublishSettings()----------");
    }

    /**
     * GetPublishSettings
     */
    public QHVCPublishSettings getLCRPublishSettings() {
        return mQHVCPublishSettings;
    }

    /**
     * Only the callback is kept. prepare passes it into the recorder callback, so setting it after
     * prepare has no effect on the current recorder.
     */
    public void setUseSchedule(String scheduleToken, QHVCScheduleCallBack mQHVCScheduleCallBack) {
        this.mScheduleCallBack = mQHVCScheduleCallBack;
    }

    public void setTestScheduleUrl(String testScheduleUrl) {

    }

    public void startSchedule() {

    }

    @Override
    public int prepare() {
        RecorderLogger.i(TAG, "LiveCloud-----advance:prepare()----------");
        // Set before super.prepare() so the flag is already in place while the base prepare runs.
        isAdvance = true;

        int sessionId = super.prepare();

        // Replaces the recorder's callback with one built from both the recorder callback and the
        // schedule callback.
        mLiveCloudRecorder.setCallBack(initRecorderCallBack(mQHVCRecorderCallBack,mScheduleCallBack));

        return sessionId;
    }

    /**
     * Passes the reason on to the recorder, and does nothing when no recorder exists.
     */
    public void stop(int reason) {
        RecorderLogger.i(TAG, "LiveCloud-----advance:stop()----------");

        if(mLiveCloudRecorder!=null){
            mLiveCloudRecorder.stop(reason);
        }
    }

    @Override
    public void release() {
        // The base release runs first. Then the singleton and the schedule callback are cleared,
        // so a later getInstance creates a new object that needs setUseSchedule again.
        super.release();

        RecorderLogger.i(TAG, "LiveCloud-----advance:release()----------");
        mInstance = null;
        mScheduleCallBack   = null;

    }
    public void userForeground() {
        RecorderLogger.i(TAG, "LiveCloud-----advance:userForeground()----------");
        // The session id sent to Stats comes from a config rebuilt on each call from the channel,
        // the global SDK config, the session id and the push address.
        Stats.userForeground(getConfig(mChannelId, QHVCSdk.getInstance().getConfig(), mStateSessionId, rtmpPushAddr).getSid());
    }

    public void userBackground() {

        RecorderLogger.i(TAG, "LiveCloud-----advance:userBackground()----------");
        Stats.userBackground(getConfig(mChannelId, QHVCSdk.getInstance().getConfig(), mStateSessionId, rtmpPushAddr).getSid());
    }

    /**
     * Routes an already encoded buffer to the recorder by type, using the full array length as the
     * size. Unknown types, or a missing recorder, drop the buffer.
     */
    public void transportEncode(byte[] encodeData, @QHVCConstants.RecorderConstants.TransportAudioOrVideoEncode int encodeType, long timestamp) {
        if (mLiveCloudRecorder != null) {
            switch (encodeType) {
                case QHVCConstants.RecorderConstants.TRANSPORT_AUDIO_ENCODE:
                    mLiveCloudRecorder.audioInput(encodeData, encodeData.length, timestamp);
                    break;

                case QHVCConstants.RecorderConstants.TRANSPORT_VIDEO_ENCODE:
                    mLiveCloudRecorder.videoInput(encodeData, encodeData.length, timestamp);
                    break;

                default:
                    break;
            }

        }
    }

    public void transportOriginaEncode(byte[] y, int y_stride, byte[] u, int u_stride, byte[] v, int v_stride, @QHVCConstants.RecorderConstants.TransportAudioOrVideoEncode int encodeType, long timestamp) {

    }


    /////////////////////////////////////////////////////////////////////////////
    // beauty faceu
    /////////////////////////////////////////////////////////////////////////////
    private boolean openBeauty = true;
    /**
     * True only when the device supports hardware coding and the settings flag is exactly 1; any
     * other flag value disables the feature.
     */
    public boolean isSupportBeauty() {
        return isSupportHardwareCoding() && GPWebrtcSettings.getInstance().getEnableBeauty() == 1;
    }

    public boolean isSupportFaceU() {
        return isSupportHardwareCoding() && GPWebrtcSettings.getInstance().getEnableFaceU() == 1;
    }

    /**
     * The beauty flag starts true, so the ratio setters work without this call. closeBeauty makes
     * them ignore input until this is called again. Both methods toggle face point use on the
     * drawing effect.
     */
    public void openBeauty() {
        RecorderLogger.i(TAG,"LiveCloud-----openBeauty():");
        openBeauty = true;
        m_draw_eff.setUseFacePoint(true);
    }

    public void closeBeauty() {
        RecorderLogger.i(TAG,"LiveCloud-----closeBeauty():");
        openBeauty = false;
        m_draw_eff.setUseFacePoint(false);
    }

    public void setBeautyRatio(float value) {
        RecorderLogger.i(TAG,"LiveCloud-----setBeautyRatio():value:" + value);
        // Acts only in hardware encoding mode with beauty open; otherwise the value is dropped,
        // not stored for later.
        if(mEncodeMethod == QHVCConstants.RecorderConstants.ENCODE_HARDWARE && openBeauty) {

            if(mHCCameraSurfaceRenderer == null || mGlSurfaceView == null) {
                return;
            }

            // Values outside 0.1 to 1.0 become 0.0: 0.05 and 1.2 both give 0.0, while 0.5 passes
            // unchanged. The white, sharp face and big eye setters repeat the same clamp and
            // gating.
            if(value < 0.1f || value > 1.0f) {
                value = 0.0f;
            }
            // value was reassigned above, so the anonymous Runnable needs this final copy in order
            // to capture it.
            final float finalValue = value;
            // The renderer is changed through the view's event queue rather than directly on the
            // caller's thread.
            mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mHCCameraSurfaceRenderer.setMeiyanIndex(finalValue);
                }
            });
        }
    }

    public void setWhiteRatio(float value) {
        RecorderLogger.i(TAG,"LiveCloud-----setWhiteRatio():value:" + value);
        if(mEncodeMethod == QHVCConstants.RecorderConstants.ENCODE_HARDWARE && openBeauty) {

            if(mHCCameraSurfaceRenderer == null || mGlSurfaceView == null) {
                return;
            }

            if(value < 0.1f || value > 1.0f) {
                value = 0.0f;
            }
            final float finalValue = value;
            mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mHCCameraSurfaceRenderer.setWhiteIndex(finalValue);
                }
            });
        }
    }

    public void setSharpFaceRatio(float value) {
        RecorderLogger.i(TAG,"LiveCloud-----setSharpFaceRatio():value:" + value);
        if(mEncodeMethod == QHVCConstants.RecorderConstants.ENCODE_HARDWARE && openBeauty) {

            if(mHCCameraSurfaceRenderer == null || mGlSurfaceView == null) {
                return;
            }

            if(value < 0.1f || value > 1.0f) {
                value = 0.0f;
            }
            final float finalValue = value;
            mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mHCCameraSurfaceRenderer.setSharpFaceIndex(finalValue);
                }
            });
        }
    }

    public void setBigEyeRatio(float value) {
        RecorderLogger.i(TAG,"LiveCloud-----setBigEyeRatio():value:" + value);
        if(mEncodeMethod == QHVCConstants.RecorderConstants.ENCODE_HARDWARE && openBeauty) {

            if(mHCCameraSurfaceRenderer == null || mGlSurfaceView == null) {
                return;
            }

            if(value < 0.1f || value > 1.0f) {
                value = 0.0f;
            }
            final float finalValue = value;
            mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mHCCameraSurfaceRenderer.setBigEyeIndex(finalValue);
                }
            });
        }
    }

    /**
     * A single map reused by every getTansportInfo call, so a result an earlier caller still holds
     * is cleared and refilled.
     */
    private HashMap<String, String> transportInfo = new HashMap<>();
    public void showFaceU(final String sourcePath, final int showTimes, final QHVCFaceUCallBack mQHVCFaceUCallBack) {

        RecorderLogger.i(TAG,"LiveCloud-----showFaceU():setFaceu sourcePath:  "+ sourcePath + "----showTimes:" + showTimes);

        // The renderer change is queued only when both the view and the renderer exist, but the
        // effect flag and the encoder update below happen regardless.
        if(mGlSurfaceView != null && mHCCameraSurfaceRenderer != null) {
            mGlSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mHCCameraSurfaceRenderer.changeFaceUIDByPath(sourcePath,showTimes);
                }
            });
        }

        m_draw_eff.setUseEff(true);
        if(mTextureMovieEncoder != null) {
            mTextureMovieEncoder.upFaceUByPath(sourcePath);
        }
    }

    public void stopFaceU() {
        RecorderLogger.i(TAG,"LiveCloud-----stopFaceU()");
        // Only turns the effect flag off; the face effect already chosen on the renderer and
        // encoder is left as it is.
        m_draw_eff.setUseEff(false);
    }

    public void sendUserData(byte[] data,boolean immediate){
        // Only payloads shorter than 4096 bytes are sent; larger ones are dropped without any
        // notice.
        if(data.length<4096) {
        	mLiveCloudRecorder.sendUserData(data, immediate);
        }
    }

    public void startEncode() {
    	// Starts renderer encoding and resumes the texture encoder, skipping each one that is
    	// absent.
    	if(mHCCameraSurfaceRenderer != null) {
    		mHCCameraSurfaceRenderer.startEncode();
    	}

        if(mTextureMovieEncoder != null ) {
            mTextureMovieEncoder.resumeEncoder();
        }
    }

    public void setHardEncodeSize(int width ,int height) {
        RecorderLogger.i(TAG,"LiveCloud--------QHV CLiveKit-----setHardEncodeSize()----width:" + width + ", height: " + height);
        // Only stores the size in inherited fields; nothing is reconfigured here.
        hardEncodeSizeWidth                       = width;
        hardEncodeSizeHeight                      = height;
    }

    public void setSharedSurfaceTexture(SurfaceTexture surfaceTexture) {

        RecorderLogger.i(TAG, "LiveCloud-----setSharedSurfaceTexture()----------");

        // A null texture is logged as an error, while a non-null one is silently ignored when no
        // renderer exists.
        if(surfaceTexture!= null) {
            if(mHCCameraSurfaceRenderer != null) {
                mHCCameraSurfaceRenderer.setSharedSurfaceTexture(surfaceTexture);
            }
        } else {
            RecorderLogger.e(TAG, "LiveCloud-----setSharedSurfaceTexture failed, surfaceTexture is null!");
        }
    }

    public HashMap<String,String> getTansportInfo(){
        RecorderLogger.i(TAG, "LiveCloud-----getTansportInfo()");
        // Cleared first so keys from an earlier call never carry over; with no recorder, the empty
        // map is returned.
        transportInfo.clear();
        if(mLiveCloudRecorder!=null){
            int speed= mLiveCloudRecorder.getUploadSpeed(1);
            int fpsSpeed= mLiveCloudRecorder.getFpsSpeed();
            transportInfo.put(QHVCConstants.RecordMessage.SPEED,speed+"");
            transportInfo.put(QHVCConstants.RecordMessage.FPSSPEED,fpsSpeed+"");
            // CODESPEED is the upload speed times 8: a speed of 125 gives "1000".
            transportInfo.put(QHVCConstants.RecordMessage.CODESPEED,(speed*8)+"");

            MediaTransportInfo mediaTransportInfo=mLiveCloudRecorder.getMediaTransportInfo();
            if(mediaTransportInfo!=null){
                // Dropped frames are the sum of the I, B and P counts: 2, 0 and 3 give "5".
                // Without transport details, this key and STORELENGTH are absent.
                transportInfo.put(QHVCConstants.RecordMessage.DROPFPS,(mediaTransportInfo.getVideo_Iframes_dropped()+mediaTransportInfo.getVideo_Bframes_dropped()+mediaTransportInfo.getVideo_Pframes_dropped())+"");
                transportInfo.put(QHVCConstants.RecordMessage.STORELENGTH,mediaTransportInfo.getQueue_length()+"");
            }

        }

        return transportInfo;

    }
}
