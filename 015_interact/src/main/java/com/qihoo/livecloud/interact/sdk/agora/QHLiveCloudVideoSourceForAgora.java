/*
 * Adapts an Agora RtcEngine to serve as an external video source. setVideoTransMode picks raw
 * frame pushing (mode 1) or texture input (mode 2) and configures the engine to match.
 * deliverFrame wraps each raw buffer in an AgoraVideoFrame and pushes it. getSurfaceTexture
 * creates one engine texture on first use, and detach releases it. Because the default mode is 1,
 * getSurfaceTexture returns null until setVideoTransMode(2) has been called.
 */
package com.qihoo.livecloud.interact.sdk.agora;

import android.graphics.SurfaceTexture;

import com.qihoo.livecloud.interact.api.QHVCInteractiveVideoSourceEvent;
import com.qihoo.livecloud.interact.utils.InteractLogger;
import com.qihoo.livecloud.tools.Logger;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.AgoraVideoFrame;

public class QHLiveCloudVideoSourceForAgora implements QHVCInteractiveVideoSourceEvent {
    /**
     * May be null; configuring, pushing and detaching then skip the engine, but getSurfaceTexture
     * in mode 2 needs it non-null.
     */
    protected RtcEngine mRtcEngine;
    // 1: raw frame data, 2: texture
    private int mVideoTransMode = 1;
    /**
     * Non-null exactly while the engine holds a texture created by getSurfaceTexture that detach
     * must destroy.
     */
    private SurfaceTexture mSurfaceTexture;

    public QHLiveCloudVideoSourceForAgora(RtcEngine rtcEngine) {
        mRtcEngine = rtcEngine;
    }

    @Override
    public void attach() {
    }

    @Override
    public void detach() {
        // destroyTexture is called only when a texture was created, and clearing the field lets
        // the next getSurfaceTexture create a fresh one.
        if (mSurfaceTexture != null) {
            if(mRtcEngine != null) {
                mRtcEngine.destroyTexture();
            }
            mSurfaceTexture = null;
        }
    }

    @Override
    public void setVideoTransMode(int transMode) {
        // Values other than 1 and 2 keep the stored mode and, below, make no engine call.
        if (transMode == 2 ||
                transMode == 1) {
            mVideoTransMode = transMode;
        }

        if (mRtcEngine != null) {
            if (transMode == 2) {

                // Both branches enable the external source; only the second argument differs, true
                // for texture input in mode 2 and false for raw buffers in mode 1.
                mRtcEngine.setExternalVideoSource(true, true, true);
            } else if (transMode == 1) {
                mRtcEngine.setExternalVideoSource(true, false, true);
            }
        }
    }
    long lastTime = System.currentTimeMillis();

    int frameNum = 0;

    long firstTime = System.currentTimeMillis();
    @Override
    public void deliverFrame(byte[] buf, int width, int height, int cropLeft, int cropTop, int cropRight, int cropBottom, int rotation, long ts, int format) {
        AgoraVideoFrame videoFrame = new AgoraVideoFrame();
        // Codes 1, 3 and 4 pass through unchanged; any other code leaves the frame's default
        // format.
        switch (format) {
            case 1:
                videoFrame.format = 1;
                break;
            case 3:
                videoFrame.format = 3;
                break;
            case 4:
                videoFrame.format = 4;
                break;
        }
        videoFrame.timeStamp = ts;
        // Stride is taken as the width, so buf must hold rows packed with no padding beyond the
        // width.
        videoFrame.stride = width;
        videoFrame.height = height;
        videoFrame.buf = buf;
        videoFrame.syncMode = true;
        videoFrame.rotation = rotation;
        videoFrame.cropLeft = cropLeft;
        videoFrame.cropTop = cropTop;
        videoFrame.cropRight = cropRight;
        videoFrame.cropBottom = cropBottom;
        if (mRtcEngine != null) {
        	mRtcEngine.pushExternalVideoFrame(videoFrame);
        }
    }


    @Override
    public SurfaceTexture getSurfaceTexture(int previewWidth, int previewHeight) {
        RtcEngine agoraRtcEngine = mRtcEngine;
        if (mVideoTransMode == 1) {
            Logger.e("LiveCloudHostIn", "LiveCloudHostIn, getSurfaceTexture error !! mVideoTransMode is VIDEO_FRAME_DATA");
            return null;
        }
        // Later calls return this first texture even if the preview size changes, until detach
        // clears it.
        if (mSurfaceTexture == null) {
            mSurfaceTexture = agoraRtcEngine.createTexture(previewWidth, previewHeight);
        }
        InteractLogger.i("LiveCloudHostIn", "QHLiveCloudConstant.TAG, getSurfaceTexture " + previewWidth + " " + previewHeight + " " + agoraRtcEngine + " " + Thread.currentThread());
        return mSurfaceTexture;
    }
}
