/*
 * Feeds camera preview frames to the encoding path through a fixed set of reusable buffers. init
 * reads the preview size, registers one buffered preview callback and hands six frame-sized
 * buffers to the camera, while start and pauseTansport only flip isEncoding. While encoding, each
 * frame is queued and a single worker thread takes the oldest one, passes it with the preview size
 * to doCallback and gives its buffer back to the camera; otherwise the buffer goes straight back.
 * stop shuts the worker down, waits for pending frames and drops the queue, so frames are not
 * encoded again until init runs.
 */
package com.qihoo.livecloud.recorder.input.camera;

import android.content.Context;
import android.hardware.Camera;

import com.qihoo.livecloud.recorder.input.BaseInput;
import com.qihoo.livecloud.recorder.logUtil.RecorderLogger;
import com.qihoo.livecloud.recorder.setting.MediaSettings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CameraInput extends BaseInput {
    private static final String TAG = "CameraInput";
    private Camera.PreviewCallback mPreviewCallback = null;
    private boolean isEncoding = false;
    private ExecutorService mVideoEncodeExecutor;
    /**
     * Frames waiting for the worker; each submitted task polls exactly one entry, oldest first,
     * which need not be the frame that submitted it.
     */
    private LinkedBlockingQueue<byte[]> mDataQueue;
    private int videoWidth = 0;
    private int videoHeight = 0;

    @Override
    public boolean init(Context context, MediaSettings setting) {

        RecorderLogger.i(TAG, "CameraInput-----init()---");
        if (setting == null || setting.getCamera() == null) {
            return false;
        }

        // On re-init, stops the running worker and restores the encoding flag; start only sets the
        // flag, so the queue and executor are rebuilt by the steps below.
        if (inputSetting != null) {
            boolean bStartInput = isEncoding;
            stop();
            if (bStartInput) {
                start();
            }
        }

        inputSetting = setting;
        videoWidth = 0;
        videoHeight = 0;
        // Must follow the assignment of inputSetting, because the camera and its preview size are
        // read from it.
        initCameraSettings();

        if (mVideoEncodeExecutor == null) {
            mVideoEncodeExecutor = Executors.newSingleThreadExecutor();
        }

        return true;
    }

    @Override
    public void unInit() {
    }


    private void initCameraSettings() {

        Camera.Parameters parameters = inputSetting.getCamera().getParameters();
        Camera.Size size = parameters.getPreviewSize();
        videoWidth = size.width;
        videoHeight = size.height;
        initPreviewCallback();
        inputSetting.getCamera().setPreviewCallback(null);
        inputSetting.getCamera().setPreviewCallbackWithBuffer(mPreviewCallback);
        // NV21 needs width*height*3/2 bytes per frame, for example 1280x720 gives 1,382,400 bytes,
        // or 8,294,400 for all six; with a buffered callback the camera fills only buffers it has
        // been given.
        for (int i = 0; i < 6; i++) {
            byte[] data = new byte[videoWidth * videoHeight * 3 / 2];
            inputSetting.getCamera().addCallbackBuffer(data);
        }
        if (mDataQueue == null) {
            mDataQueue = new LinkedBlockingQueue<byte[]>(10);
        } else {
            mDataQueue.clear();
        }
        RecorderLogger.i(TAG, "CameraInput-----initCameraSettings()---");
    }

    @Override
    public void start() {
        isEncoding = true;
        RecorderLogger.i(TAG, "CameraInput-----start()---isEncoding:" + isEncoding);

    }

    public void pauseTansport() {
        isEncoding = false;
        RecorderLogger.i(TAG, "CameraInput-----pauseTansport()---isEncoding:" + isEncoding);
    }

    @Override
    public synchronized void stop() {
        RecorderLogger.i(TAG, "video stop start");

        isEncoding = false;

        if (mVideoEncodeExecutor != null) {
            mVideoEncodeExecutor.shutdown();
            try {
                // Waits until every submitted task has run, so each queued buffer is returned to
                // the camera and no task polls the queue after it is set to null below.
                mVideoEncodeExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mVideoEncodeExecutor = null;
        }

        if (mDataQueue != null) {
            mDataQueue.clear();
            mDataQueue = null;
        }

        RecorderLogger.i(TAG, "video stop end");
    }

    private void initPreviewCallback() {
        if (mPreviewCallback != null)
            return;
        mPreviewCallback = new Camera.PreviewCallback() {

            @Override
            public void onPreviewFrame(final byte[] data, Camera camera) {

                if (data == null || inputSetting == null || inputSetting.getCamera() == null) {
                    return;
                }

                // Not encoding: hand the buffer straight back to the camera
                if (!isEncoding || mDataQueue == null) {
                    inputSetting.getCamera().addCallbackBuffer(data);
                    return;
                }
                // At most five frames wait at once; when five are already queued, the new frame is
                // dropped and its buffer returned in the else branch.
                if (mDataQueue.size() < 5) {
                    mDataQueue.offer(data);
                    if (mVideoEncodeExecutor != null && !mVideoEncodeExecutor.isShutdown()) {
                        mVideoEncodeExecutor.execute(new Runnable() {

                            @Override
                            public void run() {
                                // When encoding has stopped, the frame is still polled and its
                                // buffer goes back to the camera without being encoded.
                                byte[] dataTmp = mDataQueue.poll();
                                if (isEncoding) {
                                    doCallback(dataTmp, videoWidth, videoHeight);
                                }
                                // Runs whether or not the frame was encoded, so every polled
                                // buffer goes back to the camera.
                                inputSetting.getCamera().addCallbackBuffer(dataTmp);
                            }
                        });
                    }
                } else {
                    inputSetting.getCamera().addCallbackBuffer(data);
                }
            }
        };
    }

    private static long oldBrivateCountTime = 0;
    private static long tempBrivateContTime = 0;

}
