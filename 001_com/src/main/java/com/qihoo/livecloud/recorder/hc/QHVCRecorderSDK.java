/*
 * A singleton that drives a texture-based movie encoder. startRecord prepares the output directory
 * and file, builds a new encoder that shares the EGL context current on the calling thread, and
 * starts a one-thread scheduler that ticks the encoder at the requested frame rate. The
 * encodeReleaseSuccess flag gates starting: it is cleared once recording begins and set again by
 * release or by the encoder's release callback. stopRecording cancels the ticks, stops the encoder
 * and shuts the scheduler down while holding the lock that getSurfaceTextureLock hands out.
 */
package com.qihoo.livecloud.recorder.hc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 录屏操作类
 */
public class QHVCRecorderSDK {

    private static QHVCRecorderSDK mInstance = null;
    private HCTextureMovieEncoder mTextureMovieEncoder;
    private ScheduledExecutorService mExecutorService = null;
    private int fps;
    private ScheduledFuture mScheduledFuture;
    /**
     * Starts true so the first startRecord goes ahead; stays false from a successful start until
     * release or the encoder callback sets it back.
     */
    private AtomicBoolean encodeReleaseSuccess = new AtomicBoolean(true);
    private SurfaceTextureListener mSurfaceTextureListener;
    /**
     * Held for the whole of stopRecording, so code that syncs on it through getSurfaceTextureLock
     * cannot overlap teardown.
     */
    private Object surfaceTextureLock = new Object();

    private static String TAG = "QHVCRecorderSDK";


    public static QHVCRecorderSDK getInstance() {
        if (mInstance == null) {
            synchronized (QHVCRecorderSDK.class) {
                if (mInstance == null) {
                    if (Logger.LOG_ENABLE) {
                        Logger.e(TAG, "LiveCloud-----QHVCRecorderSDK:getInstance()----------");
                    }
                    mInstance = new QHVCRecorderSDK();
                }
            }
        }
        return mInstance;
    }

    private QHVCRecorderSDK() {
    }

    public void setSurfaceTextureListener(SurfaceTextureListener listener) {
        mSurfaceTextureListener = listener;
    }

    @SuppressLint("NewApi")
    public void startRecord(Context context, String saveDirPath, String fileName, int width, int height, int bitRate,
                            int fps, int iframeInterval) {

        if (Logger.LOG_ENABLE) {
            Logger.e(TAG, "LiveCloud-----QHVCRecorderSDK:startRecord():encodeReleaseSuccess.get()----------" + encodeReleaseSuccess.get());
        }
        // While a previous encoder has not been released, the call does nothing and gives no
        // error.
        if (!encodeReleaseSuccess.get()) {
            return;
        }

        createDir(saveDirPath);
        // The path is a plain concatenation, so saveDirPath must end with a separator, e.g.
        // "/rec/" + "a.mp4"; any old file there is deleted first.
        checkFileExist(saveDirPath + fileName);

        mTextureMovieEncoder = new HCTextureMovieEncoder();
        mTextureMovieEncoder.setreleaseSuccessListener(mEncoderReleaseFinishCallBack);
        mTextureMovieEncoder.setSurfaceTextureListener(mSurfaceTextureListener);
        // The scheduler is reused if one exists; release sets it to null so the next start makes a
        // new one.
        if (mExecutorService == null) {
            mExecutorService = Executors.newScheduledThreadPool(1);
        }
        if (!mTextureMovieEncoder.isRecording()) {
            if (Logger.LOG_ENABLE) {
                Logger.e(TAG, "LiveCloud-----QHVCRecorderSDK:startRecord()----------saveDirPath:"
                        + saveDirPath + "---fileName:" + fileName);
            }

            // Stored before handleFrameAvailable, which reads it to compute the tick period.
            this.fps = fps;
            mTextureMovieEncoder.start(context);
            mTextureMovieEncoder.startRecording(new HCTextureMovieEncoder.EncoderConfig(
                    saveDirPath + fileName, width, height, bitRate, fps, iframeInterval, EGL14.eglGetCurrentContext()));

            handleFrameAvailable();
            // Set only after the ticks are scheduled, so a start that skips this block leaves the
            // flag unchanged.
            encodeReleaseSuccess.set(false);
        }
    }

    private void checkFileExist(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    private void handleFrameAvailable() {
        // The period is 1000 / fps in whole milliseconds, e.g. fps 30 gives 33 ms, about 30.3
        // ticks a second, with the first tick after 100 ms; fps must lie between 1 and 1000, since
        // 0 divides by zero and values above 1000 give a zero period, which the scheduler rejects.
        mScheduledFuture = mExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (Logger.LOG_ENABLE) {
                    Logger.e(TAG, "LiveCloud-----QHVCRecorderSDK:handleFrameAvailable():ScheduledFuture.run()----------");
                }
                frameAvailable();
            }
        }, 100, 1000 / fps, TimeUnit.MILLISECONDS);
    }

    // Passes a frame tick on to the encoder while recording
    private void frameAvailable() {

        // Ticks that come before the encoder reports recording, or after it stops, are dropped.
        if (!isRecording()) {
            return;
        }
        if(Logger.LOG_ENABLE) {
            Logger.e(TAG,"LiveCloud-----QHVCRecorderSDK:frameAvailable()----------");
        }
        if (mTextureMovieEncoder != null) {
            mTextureMovieEncoder.frameAvailable();
        }
    }

    /**
     * Stops recording.
     */
    public void stopRecording() {
        synchronized (surfaceTextureLock) {
            if (Logger.LOG_ENABLE) {
                Logger.e(TAG, "LiveCloud-----QHVCRecorderSDK:stopRecording()----------");
            }
            if (mScheduledFuture != null) {
                // Passing true interrupts a tick that is running at that moment.
                mScheduledFuture.cancel(true);
                mScheduledFuture = null;
            }

            if (mTextureMovieEncoder != null) {
                mTextureMovieEncoder.stopRecording();
            }
            if (Logger.LOG_ENABLE) {
                Logger.e(TAG, "LiveCloud-----QHVCRecorderSDK:stopRecording----------encodeReleaseSuccess:-------");
            }
            // Runs under the same lock, so the scheduler is shut down and the flag reset before
            // the lock is given up.
            release();
        }
    }

    private void createDir(String dir) {
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    /**
     * Returns false when no encoder has been created yet.
     */
    public boolean isRecording() {
        if (mTextureMovieEncoder != null) {
            if (Logger.LOG_ENABLE) {
                Logger.e(TAG, "LiveCloud-----QHVCRecorderSDK:isRecording()----------" + mTextureMovieEncoder.isRecording());
            }
            if (Logger.LOG_ENABLE) {
                Logger.e(TAG, "LiveCloud-----QHVCRecorderSDK:mEncoderReleaseFinishCallBack----------isRecording()");
            }
            return mTextureMovieEncoder.isRecording();
        }
        return false;
    }

    /**
     * Packets are passed on unchanged and dropped when no encoder exists.
     */
    public void writeAudioData(ByteBuffer encodedData, int size, long presentationTimeUs, int channelCount, int bitrate, int audioSampleRate) {
        if (mTextureMovieEncoder != null) {
            mTextureMovieEncoder.writeAudioData(encodedData, size, presentationTimeUs, channelCount, bitrate, audioSampleRate);
        }
    }

    public void release() {
        if (Logger.LOG_ENABLE) {
            Logger.e(TAG, "LiveCloud-----QHVCRecorderSDK:release()----------");
        }
        if (mExecutorService != null) {
            // shutdown lets a running tick finish; the wait that follows has no practical time
            // limit.
            mExecutorService.shutdown();
            try {
                mExecutorService.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mExecutorService = null;
        }
        if (encodeReleaseSuccess != null) {
            // Resetting here lets the next startRecord proceed even if the encoder's own release
            // callback has not fired.
            encodeReleaseSuccess.set(true);
        }
    }

    /**
     * Registered on each new encoder in startRecord, so the encoder can reopen the gate when it
     * finishes releasing.
     */
    EncoderReleaseFinishCallBack mEncoderReleaseFinishCallBack = new EncoderReleaseFinishCallBack() {
        @Override
        public void finishSuccess() {
            encodeReleaseSuccess.set(true);
            if (Logger.LOG_ENABLE) {
                Logger.e(TAG, "LiveCloud-----QHVCRecorderSDK:mEncoderReleaseFinishCallBack----------encodeReleaseSuccess:" + encodeReleaseSuccess.get());
            }
        }
    };

    public Object getSurfaceTextureLock() {
        return surfaceTextureLock;
    }


    public interface EncoderReleaseFinishCallBack {
        void finishSuccess();
    }


    /**
     * Passed to each new encoder at start, so setting a listener affects only recordings started
     * after the call.
     */
    public interface SurfaceTextureListener {

        void onSurfaceTextureCreated(SurfaceTexture surfaceTexture);

        void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture);

        void onFrameAvailable();
    }

}
