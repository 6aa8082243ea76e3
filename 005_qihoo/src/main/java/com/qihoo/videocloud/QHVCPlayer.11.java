package com.qihoo.videocloud;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.view.View;
import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.play.PlayerControl;
import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.recorder.hc.QHVCRecorderSDK;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.tools.LocalSoLoadManager;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.livecloud.view.elgcore.SurfaceTextureEGLSurface;
import com.qihoo.videocloud.resolution.QHVCPlayMonitor;
import com.qihoo.videocloud.resolution.QHVCResolutionMgr;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class QHVCPlayer implements IQHVCPlayerAdvanced, PlayerCallback {
    private String mObjTag = "";

    private QHVCSdkConfig mConfig;
    private PlayerControl mPlayerControl;
    private String mSn;
    private String mChannelId;
    private String mSessionId;

    private PlayerSettings mPlayerSettings = null;
    private int mRenderMode = 0; /* 0,固定窗口比例; 1 全屏填充窗口 */
    private int mPropertyRotate = 0; // rotate

    private SurfaceTextureEGLSurface mSurfaceTextureEGLSurface;           // filter
    private int mSurfaceX;
    private int mSurfaceY;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    private long mAverageBitrate = 0;
    private long mAverageFps = 0;

    Map<String, Object> mStatsMap = new Hashtable<>(); //线程安全

    private int mEnableAnalyzeSei = 0;

    private volatile boolean isResolutionAdapt = false;//true启动资源适配
    private volatile IQHVCPlayerAdvanced.QHVCSwitchResolutionListener switchResolutionListener;

    QHVCPlayMonitor mPlayMonitor;
    QHVCResolutionMgr mResolutionMgr;
    private int videoWidth;
    private int videoHeight;

    private volatile boolean isRecording;

    @Override
    public int setResolutionAdapt(boolean isAdapt, IQHVCPlayerAdvanced.QHVCSwitchResolutionListener listener) {
        PlayerLogger.i("QHVCPlayer", mObjTag, "resolution adapt. isAdapt: " + isAdapt);
        // Without a resolution manager, the call changes nothing and still returns 0.
        if(mResolutionMgr == null){
            return 0;
        }
        // A switch that is still running is stopped before the adapt mode changes, so the old
        // listener and the new one never both track a switch in progress.
        if (!mResolutionMgr.isUnStart()) { //切换还未完成
            switchResolutionStop("resolution adapt. stop last switch!");
        }

        isResolutionAdapt = isAdapt;
        switchResolutionListener = listener;
        if (isAdapt) {
            if (isPlaying()) {
                //超时逻辑
                removeHandlerMsg(109);
                int switch_buffering_first = 0;
                if (mPlayerSettings != null){
                    switch_buffering_first = mPlayerSettings.getSwitch_buffering_first();
                }
                sendMsgDelayed(109, switch_buffering_first + 3500);
            }
        } else {
            //切换回来取消超时机制
            removeHandlerMsg(109);
        }
        if (mPlayMonitor != null) {
            mPlayMonitor.stat(5, 0, 0, null);
        }
        return 0;
    }

    @Override
    public boolean isSystemMediaPlayer() {
        return false;
    }

    /**
     * Rates within 0.05 of 1.0 count as normal speed, so float rounding such as 0.99999 is not
     * treated as a changed rate.
     */
    public static boolean isDefaultPlayBackRate(float rate) {
        return rate > 0.95f && rate < 1.05f;
    }

    @Override
    public int getPropertyRotate() {
        return mPropertyRotate;
    }

    protected Matrix getTransformMatrix(View view) {
        // Only the case where both sizes are zero is rejected; a zero height with a nonzero width
        // still divides by zero, and the float ratio becomes Infinity rather than throwing.
        if ((videoWidth == 0) && (videoHeight == 0))
            return null;

        float viewRatio = (videoWidth * 1.0f) / videoHeight;
        int rotateAndle = mPropertyRotate;
        int x = mSurfaceX;
        int y = mSurfaceY;
        int w = mSurfaceWidth;
        int h = mSurfaceHeight;

        // A width or height of zero or less means no surface size was set, so the view's current
        // size is used. When the view is also null, w and h stay unset and the render size comes
        // out as zero.
        if (w <= 0 || h <= 0) {  // 未设置尺寸时取view的宽高
            if (view != null) {
                w = view.getWidth();
                h = view.getHeight();
            }
        }
        // At 90 or 270 degrees the frame is drawn on its side, so the aspect ratio is inverted and
        // the target width and height are swapped before fitting.
        if (rotateAndle == 90 || rotateAndle == 270) {
            viewRatio = 1.0f / viewRatio;
            int temp = w;
            w = h;
            h = temp;
        }

        int renderW = 0;
        int renderH = 0;
        // Mode 0 fits the whole frame inside the window (letterbox) and mode 1 covers the window
        // (crop). For example, a 1920x1080 video in a 1000x1000 window gives 1000x563 in mode 0
        // and 1778x1000 in mode 1. Any other mode stretches to the window.
        if (0 == mRenderMode) {
            if (w <= h * viewRatio) {
                renderW = w;
                renderH = (int) (renderW / viewRatio + 0.5f);
            } else {
                renderH = h;
                renderW = (int) (renderH * viewRatio + 0.5f);
            }
        } else if (1 == mRenderMode) {
            if (w >= h * viewRatio) {
                renderW = w;
                renderH = (int) (renderW / viewRatio + 0.5f);
            } else {
                renderH = h;
                renderW = (int) (renderH * viewRatio + 0.5f);
            }
        } else {
            renderW = w;
            renderH = h;
        }

        RectF srcRect = new RectF(x, y, w, h);
        // The destination rect is the render size centred inside the source rect. The offset on
        // each axis is half the difference between the two sizes and can be negative when the
        // render size overflows the window.
        RectF dstRect = new RectF(x + (srcRect.width() - renderW) / 2f, y + (srcRect.height() - renderH) / 2f, x + (srcRect.width() - renderW) / 2f + renderW, y + (srcRect.height() - renderH) / 2f + renderH);

        PlayerLogger.d("QHVCPlayer", mObjTag, "QHVCPlayer getTransformMatrix previewRect [%f, %f, %f, %f]", srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
        PlayerLogger.d("QHVCPlayer", mObjTag, "QHVCPlayer getTransformMatrix surfaceDimensions [%f, %f, %f, %f]", dstRect.left, dstRect.top, dstRect.right, dstRect.bottom);

        // The scale is taken from the larger of the two video-to-source ratios, so the video
        // always fills the source rect on its tighter axis before the rotation is applied.
        float scaleFactor = Math.max(videoWidth / srcRect.width(), videoHeight / srcRect.height());
        try {
            Matrix matrix = new Matrix();
            if (view != null) {
                Matrix rawMatrix = view.getMatrix();
                if (rawMatrix != null) {
                    PlayerLogger.d("QHVCPlayer", mObjTag, "QHVCPlayer getTransformMatrix rawMatrix=" + rawMatrix);
                    // Any transform already on the view is copied first, although setRectToRect
                    // below replaces the whole matrix.
                    matrix.set(rawMatrix);
                }
            }
            matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
            matrix.postScale(scaleFactor, scaleFactor);
            matrix.postRotate(rotateAndle, srcRect.centerX(), srcRect.centerY());
            PlayerLogger.d("QHVCPlayer", mObjTag, "QHVCPlayer getTransformMatrix " + matrix);
            // Failures are printed, and the method then returns null just as it does for an
            // unknown video size.
            return matrix;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    private float mBrightnessValue = 0.0f;
    private float mContrastValue = 1.0f;
    private float mSaturationValue = 1.0f;

    private boolean mUseFilter = false;

    @Override
    public void setFilterValues(float brightnessValue, float contrastValue, float saturationValue) {
        // The filter values are applied only when filtering is enabled and mode 0 is used. Values
        // outside the supported ranges are dropped without a message, and the previous values are
        // kept.
        if (mPlayerSettings == null)
            return;
        if (mPlayerSettings.getFilter_enable() == 0) {
            return;
        }
        if (mPlayerSettings.getFilter_mode() != 0) {
            //只支持mode 0
            return;
        }
        //取值范围
        if (
                brightnessValue < -0.2f ||
                        brightnessValue > 0.35f ||
                        contrastValue < 0.9f ||
                        contrastValue > 1.6f ||
                        saturationValue < 0.15f ||
                        saturationValue > 2.0f
        )
            return;
        mUseFilter = true;
        mBrightnessValue = brightnessValue;
        mContrastValue = contrastValue;
        mSaturationValue = saturationValue;
        // The values are kept even when no EGL surface exists yet, so they can be applied to a
        // surface created later.
        if (mSurfaceTextureEGLSurface != null) {
            mSurfaceTextureEGLSurface.setFilterValues(mBrightnessValue, mContrastValue, mSaturationValue);
        }
    }

    private boolean isUseFilter() {
        return mUseFilter;
    }

    public void test_hard_decoder_error() {
        PlayerLogger.d("QHVCPlayer", mObjTag, "QHVCPlayer test_hard_decoder_error");
        // This simulates a hardware decoder failure by sending message -800 through the normal
        // player message path.
        onPlayerMsgHandle(getPlayerId(), -800, 0, 0, 0);
    }


//     QHVCRecorder

    QHVCRecorderSDK mRecorderSDK;

    public boolean getRecordingState() {
        return isRecording;
    }

    private void statsSessionStart(@NonNull String sid) {
        Map<String, String> extra = new HashMap<>();
        extra.put("module", "player");
        extra.put("sdk_ver", QHVCPlayer.getVersion());
        extra.put("so_ver", QHVCPlayer.getNativeVersion());

        Stats.sessionStart(sid, mConfig.getUserId(), mChannelId, mConfig.getNetworkType(), mSn, extra);
    }

    public static void statsSessionStop(@NonNull String sid, boolean isLast, boolean isHw, Map<String, Object> map, Map<String, Object> statsMap, long avgBitrate, long avgFps) {
        final String EMPTY_VALUE = "0";
        Map<String, String> data = new HashMap<>();
        if (map != null) {
            Object obj = map.get("video_duration");
            // A missing or non-Integer value is reported as "0". Bitrate and fps fall back to the
            // running averages, with bitrate divided by 1000 so both sources use the same unit.
            // For example, an average of 850000 gives "850".
            if (obj != null && obj instanceof Integer) {
                data.put("du", obj.toString());
            } else {
                data.put("du", EMPTY_VALUE);
            }
            obj = map.get("bitrate");
            if (obj != null && obj instanceof Integer && (int) obj > 0)
                data.put("vbr", obj.toString());
            else
                data.put("vbr", Long.toString(avgBitrate / 1000));
            obj = map.get("audio_bitrate");
            if (obj != null && obj instanceof Integer && (int) obj > 0)
                data.put("abr", obj.toString());
            else
                data.put("abr", EMPTY_VALUE);
            obj = map.get("video_fps");
            if (obj != null && obj instanceof Integer && (int) obj > 0)
                data.put("fps", obj.toString());
            else
                data.put("fps", Long.toString(avgFps));
            Object w = map.get("video_width");
            Object h = map.get("video_height");
            if (w != null && h != null && w instanceof Integer && h instanceof Integer)
                data.put("wh", w.toString() + "x" + h.toString());
            else
                data.put("wh", "0x0");
            obj = map.get("video_format");
            if (obj != null && obj instanceof String) {
                data.put("codec", obj.toString());
            } else {
                data.put("codec", "");
            }
        }

        if (statsMap != null) {
            Object obj = statsMap.get("seek");
            if (obj != null && obj instanceof Integer) {
                data.put("seek", obj.toString());
            } else
                data.put("seek", EMPTY_VALUE);

            obj = statsMap.get("rec");
            if (obj != null && obj instanceof Integer) {
                data.put("rec", obj.toString());
            } else
                data.put("rec", EMPTY_VALUE);

            obj = statsMap.get("rec_er");
            if (obj != null && obj instanceof Integer) {
                data.put("rec_er", obj.toString());
            } else
                data.put("rec_er", EMPTY_VALUE);

            // The last report of a session always sends "last" as seq in place of the counter.
            if (!isLast) {
                obj = statsMap.get("seq");
                if (obj != null && obj instanceof Integer) {
                    data.put("seq", obj.toString());
                } else
                    data.put("seq", EMPTY_VALUE);
            } else
                data.put("seq", "last");

            obj = statsMap.get("sra");
            if (obj != null && obj instanceof Integer) {
                data.put("sra", obj.toString());
            } else
                data.put("sra", EMPTY_VALUE);

            obj = statsMap.get("sra_er");
            if (obj != null && obj instanceof Integer) {
                data.put("sra_er", obj.toString());
            } else
                data.put("sra_er", EMPTY_VALUE);

            obj = statsMap.get("srm");
            if (obj != null && obj instanceof Integer) {
                data.put("srm", obj.toString());
            } else
                data.put("srm", EMPTY_VALUE);

            obj = statsMap.get("srm_er");
            if (obj != null && obj instanceof Integer) {
                data.put("srm_er", obj.toString());
            } else
                data.put("srm_er", EMPTY_VALUE);

            // swi_er is removed after it is reported, so each switch error is counted in only one
            // report. The other counters are left in the map. A map that does not support remove
            // is tolerated, and the value is then reported again next time.
            obj = statsMap.get("swi_er");
            if (obj != null && obj instanceof Integer) {
                data.put("swi_er", obj.toString());

                try {
                    statsMap.remove("swi_er");
                } catch (UnsupportedOperationException e) {
                    //如果 remove 操作不受支持
                }
            }
        }
        // The hardware decoding flag is always sent, even when both maps are null.
        if (isHw)
            data.put("hw", "1");
        else
            data.put("hw", "0");
        Stats.sessionStop(sid, data);
    }

    private void statsCount(String what) {
        if (mStatsMap != null) {
            // Hashtable is used so counts can be updated from several threads, but reading and
            // then writing the value is two separate steps, so concurrent counts of the same key
            // can be lost.
            Integer obj = (Integer) mStatsMap.get(what);
            if (obj != null && obj instanceof Integer) {
                ++obj;
                mStatsMap.put(what, obj);
            } else {
                mStatsMap.put(what, 1);
            }
        }
    }

    private void statsLiveFixedTime() {
        final String EMPTY_VALUE = "0";
        Map<String, String> data = new HashMap<>();
        Map<String, Object> map = getMediaInformation();
        // An empty or null media info map still sends the live_info event, only without any
        // fields.
        if (map != null && !map.isEmpty()) {
            // These casts assume the media info values are Integer and String; a value of another
            // type throws ClassCastException before the instanceof check runs.
            Integer value = (Integer) map.get("bitrate");
            if (value != null && value instanceof Integer && value > 0) {
                data.put("vbr", value.toString());
            } else
                data.put("vbr", Long.toString(mAverageBitrate / 1000));


            value = (Integer) map.get("audio_bitrate");
            if (value != null && value instanceof Integer && value > 0) {
                data.put("abr", value.toString());
            } else
                data.put("abr", EMPTY_VALUE);


            value = (Integer) map.get("video_fps");
            if (value != null && value instanceof Integer && value > 0) {
                data.put("fps", value.toString());
            } else
                data.put("fps", Long.toString(mAverageFps));


            Integer w = (Integer) map.get("video_width");
            Integer h = (Integer) map.get("video_height");
            if (w != null && h != null && w instanceof Integer && h instanceof Integer) {
                data.put("wh", w.toString() + "x" + h.toString());
            } else
                data.put("wh", "0x0");

            String obj = (String) map.get("video_format");
            if (obj != null && obj instanceof String) {
                data.put("codec", obj);
            } else {
                data.put("codec", "");
            }
        }

        Stats.notifyCommonStat(mSessionId, "live_info", 411, 0, data);
    }

    public void pauseRecord(){
        // Pause and resume take effect only while the recorder reports that it is recording;
        // otherwise they do nothing.
        if(mRecorderSDK != null && mRecorderSDK.isRecording()) {
            mRecorderSDK.pauseRecording();
        }
    }

    public void resumerRecord(){
        if(mRecorderSDK != null && mRecorderSDK.isRecording()) {
            mRecorderSDK.resumeRecording();
        }
    }
    @Retention(RetentionPolicy.SOURCE)
    @interface PlayerState {
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface StatsKey {
    }

    public String getHwDecoderName() {
        if (mPlayerControl == null)
            return "";
        return mPlayerControl.getHwDecoderName();
    }

    public boolean isEnableAnalyzeSei() {
        return mEnableAnalyzeSei == 1;
    }

    public static void preLoad() {
        // The four native libraries are loaded in this order, which may matter if later libraries
        // link against earlier ones.
        LocalSoLoadManager.getInstance().loadSo(new String[]{"transcore", "viewer", "ffmpeg", "jplayer"});
    }

}
