/*
 * Manages one shared screen-recording session that feeds frames and audio into an
 * HCTextureMovieEncoder, which writes a video file. startRecord builds the encoder configuration,
 * forwards the encoder's surface-texture events to the caller's listener and picks how frames are
 * pushed. With a nonzero fps, a one-thread scheduled executor calls frameAvailable at a fixed
 * rate. With fps 0, each surface frame, plus a 66 ms handler retry chain, drives it.
 * encodeReleaseSuccess gates the lifecycle: startRecord is refused until release() or the
 * encoder's release callback sets it back to true.
 */
package com.qihoo.livecloud.recorder.hc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.os.Handler;
import android.os.Message;

import com.qihoo.livecloud.play.VideoRecordConfig;
import com.qihoo.livecloud.utils.PlayerLogger;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class QHVCRecorderSDK {

    /**
     * Created lazily by getInstance; every caller shares this one instance, so its fields hold the
     * state of a single recording at a time.
     */
    private static QHVCRecorderSDK mInstance = null;
    private HCTextureMovieEncoder mTextureMovieEncoder;
    private SurfaceTextureListener mSurfaceTextureListener;
    private RecordResultCallBack mRecordResultCallback;

    private static String TAG = "QHVCRecorderSDK";


    private ScheduledExecutorService mExecutorService = null;
    private ScheduledFuture mScheduledFuture;
    private int fps;
    /**
     * True whenever no encoder is active. startRecord sets it false after starting the encoder,
     * and release() or the encoder's finishSuccess callback sets it true again.
     */
    private AtomicBoolean encodeReleaseSuccess = new AtomicBoolean(true);
    /**
     * While true, frameAvailable and writeAudioData drop their input, so no video or audio reaches
     * the encoder.
     */
    private AtomicBoolean encodePausing = new AtomicBoolean(false);
    /**
     * True when startRecord received fps 0, meaning frames are pushed from onFrameAvailable and
     * the handler chain instead of the timer.
     */
    private boolean useSurfaceTextureRefreshModle = false;


    /**
     * Double-checked lock: only the first caller constructs the instance, and this also creates
     * the handler field on that caller's thread.
     */
    public static QHVCRecorderSDK getInstance() {
        if (mInstance == null) {
            synchronized (QHVCRecorderSDK.class) {
                if (mInstance == null) {
                    PlayerLogger.i(TAG, "LiveCloud-----QHVCRecorderSDK:getInstance()----------");
                    mInstance = new QHVCRecorderSDK();
                }
            }
        }

        return mInstance;
    }

    private QHVCRecorderSDK() {

    }

    public void setSurfaceTextureListener(SurfaceTextureListener listener) {
        PlayerLogger.i(TAG, "LiveCloud-----setSurfaceTextureListener----------");
        mSurfaceTextureListener = listener;

    }

    public void setRecordResultCallback(RecordResultCallBack callback) {
        PlayerLogger.i(TAG, "LiveCloud-----setRecordResultCallback----------");
        mRecordResultCallback = callback;
    }

    /**
     * Copies the loose arguments into a VideoRecordConfig, leaving orientation and bitrate mode at
     * that class's defaults, and delegates to the config-based overload.
     */
    @Deprecated
    public void startRecord(Context context, String saveDirPath, String fileName, int width, int height, int bitRate, int fps, int iframeInterval) {
        VideoRecordConfig videoRecordConfig = new VideoRecordConfig();
        videoRecordConfig.setWidth(width);
        videoRecordConfig.setHeight(height);
        videoRecordConfig.setVideoBitrate(bitRate);
        videoRecordConfig.setVideoFps(fps);
        videoRecordConfig.setiFrameInterval(iframeInterval);
        startRecord(context, saveDirPath, fileName, videoRecordConfig);

    }

    /**
     * Fails with error 4 while an earlier encoder has not finished releasing, and with error 3 for
     * a null config; both go to the result callback if one is set. Otherwise it prepares the
     * output path and a new encoder, then starts it.
     */
    @SuppressLint("NewApi")
    public void startRecord(Context context, String saveDirPath, String fileName, VideoRecordConfig videoRecordConfig) {
        PlayerLogger.i(TAG, "LiveCloud-----QHVCRecorderSDK:startRecord():encodeReleaseSuccess.get()----------" + encodeReleaseSuccess.get() + "saveDirPath:" + saveDirPath + ",fileName:" + fileName);

        if (!encodeReleaseSuccess.get()) {
            if (mRecordResultCallback != null) {
                mRecordResultCallback.onRecordFailed(ErrorCode.Err_Encode_Not_Release_Success);
            }
            return;
        }
        // Cleared before the null check, so a rejected null config still ends any paused state.
        encodePausing.set(false);
        if (videoRecordConfig == null) {
            if (mRecordResultCallback != null) {
                mRecordResultCallback.onRecordFailed(ErrorCode.Err_Invalid_Param);
            }
            return;
        }
        PlayerLogger.i(TAG, "LiveCloud-----QHVCRecorderSDK:startRecord()" + "videoRecordConfig:" + videoRecordConfig.toString());
        // The path is a plain concatenation, so saveDirPath must end with a separator; any file
        // already at that path is deleted before recording.
        createDir(saveDirPath);
        checkFileExist(saveDirPath + fileName);
        mTextureMovieEncoder = new HCTextureMovieEncoder();
        // Lets the encoder report when its release completes, which re-enables startRecord.
        mTextureMovieEncoder.setreleaseSuccessListener(mEncoderReleaseFinishCallBack);
        mTextureMovieEncoder.setSurfaceTextureListener(new SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureCreated(SurfaceTexture surfaceTexture) {
                if (null != mSurfaceTextureListener) {
                    mSurfaceTextureListener.onSurfaceTextureCreated(surfaceTexture);
                }
            }

            @Override
            public void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                if (null != mSurfaceTextureListener) {
                    mSurfaceTextureListener.onSurfaceTextureDestroyed(surfaceTexture);
                }
            }

            @Override
            public void onFrameAvailable() {
                // In surface-driven mode each new surface frame is pushed to the encoder before
                // the caller's listener hears about it.
                if (useSurfaceTextureRefreshModle) {
                    frameAvailable();
                    PlayerLogger.v(TAG, "LiveCloud-----QHVCRecorderSDK:frameAvailable()----------2");
                }
                if (null != mSurfaceTextureListener) {
                    mSurfaceTextureListener.onFrameAvailable();
                }

            }
        });
        mTextureMovieEncoder.setRecordResultCallBack(mRecordResultCallback);
        // The executor is kept across recordings until release() shuts it down and nulls it.
        if (null == mExecutorService) {
            mExecutorService = Executors.newScheduledThreadPool(1);
        }

        if (!mTextureMovieEncoder.isRecording()) {
            PlayerLogger.i(TAG, "LiveCloud-----QHVCRecorderSDK:startRecord()----------" + "saveDirPath:" + saveDirPath + "---fileName:" + fileName + "," + "videoRecordConfig:" + videoRecordConfig);
            fps = videoRecordConfig.getVideoFps();
            // Any nonzero fps, negative included, takes the timer path. handleFrameAvailable uses
            // 1000 / fps as the period, so fps must be between 1 and 1000 for the executor to
            // accept a positive period.
            if (fps != 0) {
                useSurfaceTextureRefreshModle = false;
                handleFrameAvailable();
            } else {
                // no fixed fps: frames are driven by the surface texture
                useSurfaceTextureRefreshModle = true;
            }
            PlayerLogger.d(TAG, "LiveCloud-----QHVCRecorderSDK:startRecord()----------" + "saveDirPath:" + saveDirPath + "---fileName:" + fileName + "," + "useSurfaceTextureRefreshModle:" + useSurfaceTextureRefreshModle + "," + "videoRecordConfig:" + videoRecordConfig);
            mTextureMovieEncoder.start(context);
            mTextureMovieEncoder.startRecording(initRecorderConfig(saveDirPath + fileName, videoRecordConfig));
            // Set only after startRecording, so pause and resume stay no-ops until a recording has
            // actually begun.
            encodeReleaseSuccess.set(false);
        }
    }

    /**
     * Fills zero fields with defaults: 360x640 size, fps 25 (also for negative fps) and a
     * key-frame interval of 2.
     */
    @SuppressLint("NewApi")
    private HCTextureMovieEncoder.EncoderConfig initRecorderConfig(String savePath, VideoRecordConfig videoRecordConfig) {
        int width = videoRecordConfig.getWidth();
        width = (width == 0 ? 360 : width);
        int heigth = videoRecordConfig.getHeight();
        heigth = (heigth == 0 ? 640 : heigth);
        // The configured bitrate is multiplied by 8192. For example, a setting of 100 becomes
        // 819200; only a result of 0 selects a default below.
        int bitrate = videoRecordConfig.getVideoBitrate() * 1024 * 8;
        if (0 == bitrate) {
            // if video bitrate not set use default bitrate
            int bitrateCase = width < heigth ? width : heigth;
            switch (bitrateCase) {
                case 640:
                    bitrate = 1 * 1024 * 1024;
                    break;
                case 720:
                    bitrate = 2 * 1024 * 1024;
                    break;
                case 360:
                    bitrate = 800 * 1024;
                    break;
                default:
                    bitrate = 1 * 1024 * 1024;
                    break;
            }
        }

        int fps = videoRecordConfig.getVideoFps();
        fps = fps > 0 ? fps : 25;

        int iInterval = videoRecordConfig.getiFrameInterval();
        iInterval = (iInterval == 0 ? 2 : iInterval);

        // EGL14.eglGetCurrentContext returns the context current on the calling thread, so
        // startRecord should run on the thread that owns the GL context the encoder must share.
        return new HCTextureMovieEncoder.EncoderConfig(savePath, width, heigth, bitrate, fps, iInterval, EGL14.eglGetCurrentContext(), videoRecordConfig.getOrientation(), videoRecordConfig.getBitrateMode());
    }

    private void checkFileExist(String path) {
        File videoFile = new File(path);
        if (videoFile.exists()) {
            videoFile.delete();
        }
    }

    /**
     * Starts after 100 ms and repeats every 1000 / fps ms with integer division; for example, fps
     * 30 gives a 33 ms period.
     */
    private void handleFrameAvailable() {
        mScheduledFuture = mExecutorService.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                PlayerLogger.v(TAG, "LiveCloud-----QHVCRecorderSDK:frameAvailable()----------1");
                frameAvailable();
            }
        }, 100, 1000 / fps, TimeUnit.MILLISECONDS);
    }

    private void frameAvailable() {

        // Also stops the handler chain: a paused or stopped session returns here before posting
        // another ADDFRAME.
        if (!isRecording() || encodePausing.get()) {
            PlayerLogger.w(TAG, "LiveCloud-----QHVCRecorderSDK:frameAvailable() return " + isRecording() + " " + encodePausing.get());
            return;
        }
        testSpeed();
        // Drops any pending retry and posts a new one, so the encoder keeps getting frames about
        // every 66 ms even when the surface stops producing them.
        if (useSurfaceTextureRefreshModle) {
            handler.removeMessages(ADDFRAME);
            addFrame();
            PlayerLogger.v(TAG, "LiveCloud-----QHVCRecorderSDK:frameAvailable()----------handler removeMessages");

        }
        PlayerLogger.i(TAG, "LiveCloud-----QHVCRecorderSDK:frameAvailable()----------");
        if (mTextureMovieEncoder != null) {
            mTextureMovieEncoder.frameAvailable();
        }

    }

    final int ADDFRAME = 0x0000;

    private void addFrame() {
        PlayerLogger.v(TAG, "LiveCloud-----QHVCRecorderSDK:addFrame()----------");
        handler.sendEmptyMessageDelayed(ADDFRAME, 66);
    }

    /**
     * Handler() binds to the Looper of the thread constructing the singleton, so getInstance must
     * first be called on a thread that has one; ADDFRAME runs frameAvailable there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ADDFRAME:
                    PlayerLogger.v(TAG, "LiveCloud-----QHVCRecorderSDK:addFrame() handler ----------");
                    frameAvailable();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Ignored when no encoder is active; otherwise it blocks frame and audio input, then pauses
     * the encoder.
     */
    public void pauseRecording() {
        if (encodeReleaseSuccess.get()) {
            return;
        }
        encodePausing.set(true);
        PlayerLogger.i(TAG, "LiveCloud-----QHVCRecorderSDK:pauseRecording()----------");
        if (mTextureMovieEncoder != null) {
            mTextureMovieEncoder.pauseRecord();
        }
    }

    /**
     * Ignored when no encoder is active. In surface-driven mode, pushing resumes only with the
     * next surface frame, because pausing ended the retry chain.
     */
    public void resumeRecording() {
        if (encodeReleaseSuccess.get()) {
            return;
        }
        encodePausing.set(false);
        PlayerLogger.i(TAG, "LiveCloud-----QHVCRecorderSDK:resumeRecording()----------");
        if (mTextureMovieEncoder != null) {
            mTextureMovieEncoder.resumeRecrod();
        }
    }

    /**
     * stop record.
     */
    public void stopRecording() {
        PlayerLogger.i(TAG, "LiveCloud-----QHVCRecorderSDK:stopRecording()----------");
        if (null != mScheduledFuture) {
            // Cancelling with interruption stops the timer before the encoder is stopped, so no
            // further timed frame submissions are scheduled.
            mScheduledFuture.cancel(true);
            mScheduledFuture = null;
        }
        if (mTextureMovieEncoder != null) {
            mTextureMovieEncoder.stopRecording();
        }
        PlayerLogger.i(TAG, "LiveCloud-----QHVCRecorderSDK:stopRecording----------encodeReleaseSuccess:-------");
        // Release marks the session finished right away, without waiting for the encoder's own
        // release callback.
        release();
    }

    private void createDir(String videoPath) {
        File file = new File(videoPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * False until the first startRecord has created an encoder.
     */
    public boolean isRecording() {
        if (null != mTextureMovieEncoder) {
            return mTextureMovieEncoder.isRecording();
        }

        return false;
    }


    /**
     * Encoded audio is dropped while the session is not recording or is paused; otherwise it is
     * passed through unchanged.
     */
    public void writeAudioData(ByteBuffer encodedData, int size, long presentationTimeUs, int channelCount, int bitrate, int audioSampleRate) {
        if (!isRecording() || encodePausing.get()) {
            return;
        }

        if (null != mTextureMovieEncoder) {
            mTextureMovieEncoder.writeAudioData(encodedData, size, presentationTimeUs, channelCount, bitrate, audioSampleRate);
        }
    }

    /**
     * Blocks until every queued timer task has finished, then discards the executor so the next
     * startRecord creates a fresh one.
     */
    @SuppressLint("NewApi")
    public void release() {
        PlayerLogger.i(TAG, "LiveCloud-----QHVCRecorderSDK:release()----------");
        if (null != mExecutorService) {
            mExecutorService.shutdown();
            try {
                mExecutorService.awaitTermination(Long.MAX_VALUE,
                        TimeUnit.DAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mExecutorService = null;
        }
        if (null != encodeReleaseSuccess) {
            encodeReleaseSuccess.set(true);
        }

    }

    /**
     * Invoked by the encoder once its release completes; this alone may also re-enable
     * startRecord.
     */
    EncoderReleaseFinishCallBack mEncoderReleaseFinishCallBack = new EncoderReleaseFinishCallBack() {

        @Override
        public void finishSuccess() {
            encodeReleaseSuccess.set(true);
            PlayerLogger.i(TAG, "LiveCloud-----QHVCRecorderSDK:mEncoderReleaseFinishCallBack----------encodeReleaseSuccess:" + encodeReleaseSuccess.get());
        }
    };

    /**
     * Given both to this class and to the encoder; this class itself reports only the
     * invalid-parameter and not-released failures.
     */
    public interface RecordResultCallBack {
        public void onRecordSuccess();

        public void onRecordFailed(int errorCode);
    }

    public class ErrorCode {
        public static final int Err_Unkown = -1;
        public static final int Err_Recording = 1;
        public static final int Err_Encoder_Create_Failed = 2;
        public static final int Err_Invalid_Param = 3;
        public static final int Err_Encode_Not_Release_Success = 4;// encode not
        // release
        // success,
        // couldn't
        // start next
    }

    public interface EncoderReleaseFinishCallBack {
        public void finishSuccess();
    }

    /**
     * startRecord wraps the caller's listener so the encoder's events reach it after
     * surface-driven frame handling.
     */
    public interface SurfaceTextureListener {
        void onSurfaceTextureCreated(SurfaceTexture surfaceTexture);

        void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture);

        void onFrameAvailable();
    }

    /**
     * Timestamps used only by testSpeed; the first stamp is never reset, so only the first call
     * ever skips the rate calculation.
     */
    private long brivateCountTime = 0;
    private long oldBrivateCountTime;
    private long tempBrivateContTime;
    private void testSpeed() {
        if(brivateCountTime==0){
            brivateCountTime = System.currentTimeMillis();
            oldBrivateCountTime = brivateCountTime;
            return;
        }
        tempBrivateContTime = System.currentTimeMillis();
        // Calls 40 ms apart log 1000 / 40 = 25. A zero or negative gap is treated as 1 ms, which
        // logs 1000.
        int speed = (int) (1000/(tempBrivateContTime - oldBrivateCountTime > 0 ? tempBrivateContTime - oldBrivateCountTime : 1));
        oldBrivateCountTime = tempBrivateContTime;
            PlayerLogger.i(TAG, "-----------speed-------:"+speed);
    }
}
