/*
 * Pushes locally produced video into an Agora RtcEngine in one of two ways, picked by the
 * transport mode: raw frame buffers sent through the engine's external video source, or a
 * texture-backed source that the caller draws into. The mode is set first. In frame-data mode
 * `deliverFrame` builds and pushes each frame. In surface-texture mode `createSurfaceTexture` must
 * run before `getSurfaceTexture`, and `detach` releases the texture record they share.
 */
package com.qihoo.livecloud.interact.sdk.agora;

import android.graphics.SurfaceTexture;

import com.qihoo.livecloud.interact.api.QHVCInteractiveVideoSourceEvent;
import com.qihoo.livecloud.interact.sdk.agora.mediaio.QHVCTextureRecord;
import com.qihoo.livecloud.interact.utils.InteractLogger;
import com.qihoo.livecloud.tools.Logger;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.AgoraVideoFrame;

public class QHLiveCloudVideoSourceForAgora implements QHVCInteractiveVideoSourceEvent {
    protected RtcEngine mRtcEngine;
    private SurfaceTexture mSurfaceTexture;
    private QHVCTextureRecord qhvcTextureRecord;
    /**
     * Starts in frame-data mode, so the surface-texture methods refuse to work until the mode is
     * changed.
     */
    private int mVideoTransMode = VideoTransMode.VIDEO_FRAME_DATA; // 1: frame data, 2: surface texture


    public QHLiveCloudVideoSourceForAgora(RtcEngine engine) {
        mRtcEngine = engine;
    }

    @Override
    public void attach() {

    }

    @Override
    public void detach() {
        // Releasing and nulling the record means the next `createSurfaceTexture` builds a fresh
        // one, possibly at a new size.
        if (qhvcTextureRecord != null) {
            qhvcTextureRecord.release();
            qhvcTextureRecord = null;
        }
    }

    @Override
    public void setVideoTransMode(int mode) {
        // Values other than the two known modes leave the stored mode unchanged.
        if (mode == VideoTransMode.SURFACE_TEXTURE || mode == VideoTransMode.VIDEO_FRAME_DATA) {
            mVideoTransMode = mode;
        }
        if (mRtcEngine != null) {
            if (mode == VideoTransMode.SURFACE_TEXTURE) {

            } else if (mode == VideoTransMode.VIDEO_FRAME_DATA) {
                // Only frame-data mode changes the engine here. Surface-texture mode is wired to
                // the engine later, through `setVideoSource` in `createSurfaceTexture`.
                mRtcEngine.setExternalVideoSource(true, false, true); // 打开external video source的开关

            }
        }
    }

    @Override
    public void deliverFrame(byte[] buf, int width, int height, int cropLeft, int cropTop, int cropRight, int cropBottom, int rotation, long ts, int format) {
        AgoraVideoFrame videoFrame = new AgoraVideoFrame();
        // Only formats 1, 3 and 4 are copied to the frame. Any other value leaves the frame's
        // default format in place.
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
            default:
                break;

        }
        videoFrame.timeStamp = ts;
        // The stride is taken to be the width, so each row of `buf` must have no padding.
        videoFrame.stride = width;
        videoFrame.height = height;
        videoFrame.buf = buf;
        videoFrame.syncMode = true;
        videoFrame.rotation = rotation;
        videoFrame.cropLeft = cropLeft;
        videoFrame.cropTop = cropTop;
        videoFrame.cropRight = cropRight;
        videoFrame.cropBottom = cropBottom;

        // With no engine the frame is built and then dropped.
        if (mRtcEngine != null) {
            mRtcEngine.pushExternalVideoFrame(videoFrame);
        }
    }

    @Override
    public void createSurfaceTexture(int width, int height) {
        if (mVideoTransMode == VideoTransMode.VIDEO_FRAME_DATA) {
            Logger.e("LiveCloudInteract", "LiveCloudInteract, getSurfaceTexture error !! mVideoTransMode is VIDEO_FRAME_DATA");
            return;
        }
        // An existing record is reused, so a different width or height takes effect only after
        // `detach` has released it.
        if (qhvcTextureRecord == null) {
            qhvcTextureRecord = new QHVCTextureRecord(width, height);
        }
        if (mRtcEngine != null) {
            mRtcEngine.setVideoSource(qhvcTextureRecord);
        }
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        if (mVideoTransMode == VideoTransMode.VIDEO_FRAME_DATA) {
            Logger.e("LiveCloudInteract", "LiveCloudInteract, getSurfaceTexture error !! mVideoTransMode is VIDEO_FRAME_DATA");
            return null;
        }
        // Reads the record built by `createSurfaceTexture`, so that method must have run first in
        // surface-texture mode.
        mSurfaceTexture = qhvcTextureRecord.getSurfaceTexture();
        InteractLogger.i("LiveCloudInteract", "QHLiveCloudConstant.TAG, getSurfaceTexture: " + mSurfaceTexture + " mRtcEngine: " + Thread.currentThread());
        return mSurfaceTexture;
    }

}
