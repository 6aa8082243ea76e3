/*
 * Records frames from a GL texture into a video file by running a dedicated looper thread that
 * owns an EGL context shared with the caller, a window surface wrapping the video encoder's input
 * surface, and a SurfaceTexture that receives producer frames. Callers must call start() first,
 * which blocks until the thread's handler exists, then startRecording(config), whose setup runs on
 * the encoder thread and hands the new SurfaceTexture to the listener. Each frameAvailable() call
 * posts a timestamp, shifted back by the accumulated pause time, and the handler latches the
 * newest image, drains the encoder and draws into the encoder surface. stopRecording() drops
 * queued messages, releases everything, reports the result on the main thread and quits the
 * looper.
 */
package com.qihoo.livecloud.recorder.hc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qihoo.livecloud.hc.HCEglCore;
import com.qihoo.livecloud.hc.HCFullFrameRect;
import com.qihoo.livecloud.hc.HCTexture2dProgram;
import com.qihoo.livecloud.hc.HCWindowSurface;
import com.qihoo.livecloud.utils.PlayerLogger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("NewApi")
public class HCTextureMovieEncoder implements Runnable,
		SurfaceTexture.OnFrameAvailableListener {
	private static final String TAG = "TextureMovieEncoder";

	private int mVideoWidth;
	private int mVideoHeight;
	private int mVideoBitrate;
	private int mVideoFps;

	private int mVideoiframeInterval;
	private String mSavePath;

	private HCVideoEncoderCore mVideoEncoder;

	private int mReadTextureId;
	private HCWindowSurface mInputWindowSurface;
	private HCFullFrameRect mFullScreen;

	private int mTextureId;
	private SurfaceTexture mReadSurfaceTexture = null;
	private HCEglCore mEglCore;

	private volatile EncoderHandler mHandler;

	/**
	 * Guards mReady and mRunning; start() waits on it until run() has published mHandler.
	 */
	private Object mReadyFence = new Object(); 
	private boolean mReady;
	private boolean mRunning;
	
	private static final int MSG_START_RECORDING = 0x01;
	private static final int MSG_STOP_RECORDING = 0x02;
	private static final int MSG_FRAME_AVAILABLE = 0x03;
	private static final int MSG_SET_TEXTURE_ID = 0x04;
	private static final int MSG_SET_MIRRO = 0x06;
	
	private static final int MSG_QUIT = 0x14;
	
	private QHVCRecorderSDK.SurfaceTextureListener surfaceTextureListener;

	private QHVCRecorderSDK.EncoderReleaseFinishCallBack mEncoderReleaseFinishCallBack ;
	
	private QHVCRecorderSDK.RecordResultCallBack mRecordResultCallback;
	
	private ExecutorService mEncodeExecutor = null;
	
	private boolean hasUpdateResolution = false;

	private boolean pauseEncoderFlag = false;

	/**
	 * Set by onFrameAvailable and cleared once the image is latched; when no new image has
	 * arrived, handleFrameAvailable redraws the previous texture contents with the previous
	 * matrix.
	 */
	private AtomicBoolean mFrameAvailable = new AtomicBoolean(false);

	/**
	 * Set on the first SurfaceTexture callback and never cleared here, so it only gates
	 * frameAvailable until the first image exists.
	 */
	private AtomicBoolean mFirstFrameAvailable = new AtomicBoolean(false);

	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		mFirstFrameAvailable.set(true);

		if(surfaceTextureListener != null){
			surfaceTextureListener.onFrameAvailable();
		}

		mFrameAvailable.set(true);

	}	
	
	/**
	 * Parameters for one recording; width and height are rounded up to even, e.g. 721x1281 becomes
	 * 722x1282, while bitrateMode defaults to -1 through the shorter constructor and is passed
	 * unchanged to HCVideoEncoderCore.
	 */
	public static class EncoderConfig {
		final String savePath;
		int mWidth;
		int mHeight;
		final int mBitRate;
		final int mFps;
		final int mIframeInterval;
		final EGLContext mEglContext;
		final int orientation;
		int bitrateMode = -1;

		public EncoderConfig(String savePath, int width, int height, int bitRate, int fps,
				int iframeInterval, EGLContext sharedEglContext, int orientation) {
			this(savePath, width, height, bitRate, fps, iframeInterval, sharedEglContext, orientation, -1);
		}

		public EncoderConfig(String savePath, int width, int height, int bitRate, int fps,
							 int iframeInterval, EGLContext sharedEglContext, int orientation, int bitrateMode) {
			// 整理分辨率，变为偶数
			this.savePath = savePath;
			mWidth = alignPixels(width);
			mHeight = alignPixels(height);
			mBitRate = bitRate;
			mFps = fps;
			mIframeInterval = iframeInterval;
			mEglContext = sharedEglContext;
			this.orientation = orientation;
			this.bitrateMode = bitrateMode;
		}

		/**
		 * Odd values are incremented and even ones kept; for a negative odd value, -3 % 2 is -1
		 * rather than 0, so -3 becomes -2.
		 */
		public static synchronized int alignPixels(int px) {
			if (px % 2 != 0) {
				px++;
			}
			return px;
		}

		@Override
		public String toString() {
			// Lists only size, bitrate, fps and I-frame interval; path, orientation and
			// bitrateMode are not included.
			return "EncoderConfig [mWidth=" + mWidth + ", mHeight=" + mHeight
					+ ", mBitRate=" + mBitRate + ", mFps=" + mFps
					+ ", mIframeInterval=" + mIframeInterval; };
	}

	private Context context;
	/**
	 * Spawns the looper thread and blocks the caller until run() sets mReady; the wait loop
	 * retries after an interrupt, so start() never returns before mHandler is non-null. A call
	 * while mRunning is already true returns at once.
	 */
	public void start(Context context) {
		this.context = context;
		synchronized (mReadyFence) {
			if (mRunning) {
				PlayerLogger.i(TAG, "Encoder thread already running");
				return;
			}
			mRunning = true;
			new Thread(this, "TextureMovieEncoder").start();
			while (!mReady) {
				try {
				    mReadyFence.wait();
				} catch (InterruptedException ie) {
					// ignore
				}
			}
		}		
	}
	
	public void setSurfaceTextureListener(QHVCRecorderSDK.SurfaceTextureListener listener){
		this.surfaceTextureListener = listener;
	}

	public void setreleaseSuccessListener(QHVCRecorderSDK.EncoderReleaseFinishCallBack listener){
		this.mEncoderReleaseFinishCallBack = listener;
	}

	public void setRecordResultCallBack(QHVCRecorderSDK.RecordResultCallBack callBack){
		mRecordResultCallback = callBack;
	}
	
	/**
	 * Needs start() to have run first, otherwise the request is only logged. The encoder itself is
	 * built later in handleStartRecording on the encoder thread.
	 */
	public void startRecording(EncoderConfig config) {
		PlayerLogger.i(TAG, "Encoder: startRecording()");
		m_config = config;

		if (mHandler != null) {
			mHandler.sendMessage(mHandler
					.obtainMessage(MSG_START_RECORDING, config));
		}else{
			PlayerLogger.e(TAG, "TextureMovieEncoder, startRecording failed, mHandler is null...");
		}

	}

	/**
	 * Clearing the queue first discards pending frame and texture messages so STOP is handled
	 * next; QUIT follows STOP so release finishes before the looper ends and run() resets the
	 * state.
	 */
	public void stopRecording() {
		if (mHandler == null) {
			return;
		}
		PlayerLogger.i(TAG, "send handler to stop recording");
		mHandler.removeCallbacksAndMessages(null);
		mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_RECORDING));
		mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));
	}
	
	public boolean isRecording() {
		synchronized (mReadyFence) {
			return mRunning;
		}
	}

	/**
	 * Drops the frame silently until the thread is ready, the SurfaceTexture exists and its first
	 * image has arrived.
	 */
	@SuppressLint("NewApi")
	public void frameAvailable() {
		synchronized (mReadyFence) {
			if (!mReady) {
				return;
			}
		}

		if (mReadSurfaceTexture == null) {
			return;
		}

		if(!mFirstFrameAvailable.get()){
			return;
		}

		// Pauses are subtracted so the video has no gap: after a total of 2 s paused, a frame at
		// nanoTime T is stamped T - 2,000,000,000.
		long timestamp = System.nanoTime();
		if (pauseToResumeCoastTime != 0) {
			timestamp -= pauseToResumeCoastTime;
			PlayerLogger.d(TAG, "TimeStamp------video-----pauseToResumeCoastTime:" + pauseToResumeCoastTime + "---timestamp:" + timestamp);
		}

		EncoderHandler handler = mHandler;
		if (handler == null) {
			return;
		}
		// The 64-bit timestamp is split into the high word in arg1 and the low word in arg2; the
		// handler masks arg2 when rebuilding so a low word such as 0x80000000 is not sign-extended
		// over the high bits.
		handler.sendMessage(handler.obtainMessage(MSG_FRAME_AVAILABLE, (int) (timestamp >> 32), (int) timestamp, transform_matrix));
	}

	/**
	 * One shared array, filled by getTransformMatrix on the encoder thread and reused for every
	 * draw.
	 */
	float[] transform_matrix = new float[16];

	private long pauseStartTime = 0;
	private long pauseToResumeCoastTime = 0;
	private long lastPauseToResumeCoastTime = 0;

	/**
	 * Only records when the pause began and pauses audio; video frames are still accepted, and
	 * pauseEncoder is the separate switch that makes handleFrameAvailable skip them.
	 */
	public void pauseRecord() {
		pauseStartTime = System.nanoTime();
		if (mAudioInput != null) {
			mAudioInput.pauseRecord();
		}
	}

	/**
	 * Adds this pause's length to the running total, e.g. a 1 s pause then a 3 s pause give an
	 * offset of 4 s. With no preceding pauseRecord (pauseStartTime still 0) nothing changes.
	 */
	public void resumeRecrod() {
		if (0!=pauseStartTime) {
			pauseToResumeCoastTime = System.nanoTime() - pauseStartTime + lastPauseToResumeCoastTime;
			lastPauseToResumeCoastTime = pauseToResumeCoastTime;

			if (mAudioInput != null) {
				mAudioInput.resumeRecrod();
			}
		}
	}
	
	/**
	 * When called from handleCreateSurfaceTexture on the encoder thread, the message is queued and
	 * handled only after the current setup returns, so mTextureId keeps its old value until then.
	 */
	public void setTextureId(int id) {
		synchronized (mReadyFence) {
			if (!mReady) {
				return;
			}
		}
		
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TEXTURE_ID, id, 0, null));
	}

	/**
	 * Looper.prepare must come before creating EncoderHandler, which binds to this thread's
	 * looper; after quit() ends loop(), the flags and handler are reset so start() can spawn a new
	 * thread.
	 */
	@Override
	public void run() {
		Looper.prepare();

		synchronized (mReadyFence) {
			mHandler = new EncoderHandler(this);
			mReady = true;
			mReadyFence.notify();
		}
		
		Looper.loop();

		PlayerLogger.d(TAG, "Encoder thread exiting");
		synchronized (mReadyFence) {
			mReady = mRunning = false;
			mHandler = null;
		}
	}
	
	private Handler mUiThreadHandler;
	
	/**
	 * Holds the encoder weakly; messages arriving after it has been collected are logged and
	 * dropped, and an unknown what code throws on the encoder thread.
	 */
	private static class EncoderHandler extends Handler {
		private WeakReference<HCTextureMovieEncoder> mWeakEncoder;
		public EncoderHandler(HCTextureMovieEncoder encoder) {
			mWeakEncoder = new WeakReference<HCTextureMovieEncoder>(encoder);
		}

		public void handleMessage(Message inputMessage) {
			int what = inputMessage.what;
			Object obj = inputMessage.obj;
			
			HCTextureMovieEncoder encoder = mWeakEncoder.get();
			if (encoder == null) {
				PlayerLogger.d(TAG, "EncoderHandler.handleMessage: encoder is null");
				return;
			}

			switch (what) {
			case MSG_START_RECORDING:
				encoder.handleStartRecording((EncoderConfig) obj);
				break;
			case MSG_STOP_RECORDING:
				encoder.handleStopRecording();
				break;
			case MSG_QUIT:
				encoder.handleReleaseSuccess();
				// The release callback runs first; quit() then discards anything still queued.
				Looper.myLooper().quit();
				break;
			case MSG_FRAME_AVAILABLE:
				long timestamp = (((long) inputMessage.arg1) << 32)
						| (((long) inputMessage.arg2) & 0xffffffffL);
				encoder.handleFrameAvailable((float[]) obj, timestamp);
				break;
			case MSG_SET_TEXTURE_ID:
				encoder.handleSetTexture(inputMessage.arg1);
				break;
			case MSG_SET_MIRRO:
				encoder.handleSetMirro(inputMessage.arg1);
				break;
			default:
				throw new RuntimeException("Unhandled msg what=" + what);
			}
		}
	}

	private void handleStartRecording(EncoderConfig config) {
		prepareEncoder(config.mEglContext, config.mWidth, config.mHeight, config.mBitRate, config.mFps, config.mIframeInterval, config.savePath, config.orientation, config.bitrateMode);		
	}

	@SuppressLint("NewApi")
	private void handleCreateSurfaceTexture() {

		// Needs a current EGL context, which prepareEncoder makes current before calling this.
		mReadTextureId = mFullScreen.createTextureObject();

		{
			mReadSurfaceTexture = new SurfaceTexture(mReadTextureId);

			// Uses the encoder's size so that frames the producer queues without their own size
			// match the video resolution.
			mReadSurfaceTexture.setDefaultBufferSize(mVideoWidth, mVideoHeight);
			mReadSurfaceTexture.setOnFrameAvailableListener(this);

			// notify surface ready
			if (surfaceTextureListener != null) {
				surfaceTextureListener.onSurfaceTextureCreated(mReadSurfaceTexture);
			}
		}

		setTextureId(mReadTextureId);
		
	}
	
	/**
	 * Set only through MSG_SET_MIRRO; arg1 equal to 1 means mirrored and any other value means not
	 * mirrored.
	 */
	boolean m_b_mirro = false;
	private void handleSetMirro(int n_mirro)
	{
		m_b_mirro = (n_mirro == 1 ? true : false); 
	}

	boolean canPrintFps = true;
	int frameNumber = 0;
	long startTime = 0;



	/**
	 * Averages over whole elapsed seconds since the first call, e.g. 95 frames after 3.9 s gives
	 * diff 3 and 31 fps; nothing is logged during the first second.
	 */
	private void printAverageFps() {
		if (!canPrintFps)
			return;

		if (startTime == 0)
			startTime = System.currentTimeMillis();

		frameNumber ++;
		long now = System.currentTimeMillis();
		long diff = (now - startTime) / 1000;
		if (diff > 0) {
			int averageFps = (int)(frameNumber / diff);

			PlayerLogger.d(TAG, "TextureMovieEncoder, averageFps : " + averageFps);
		}
	}


	/**
	 * Skips frames while the encoder is paused or hasUpdateResolution is set. Pending encoder
	 * output is drained, without end of stream, before each new frame is drawn, and the draw uses
	 * mTextureId as set by MSG_SET_TEXTURE_ID.
	 */
	@SuppressLint("NewApi")
	private void handleFrameAvailable(float[] transform, long timestampNanos) {

		if(hasUpdateResolution || pauseEncoderFlag){
			return;
		}

		if(null == mReadSurfaceTexture){
			return;
		}

	if(mFrameAvailable.get()){
		mReadSurfaceTexture.updateTexImage();
		mReadSurfaceTexture.getTransformMatrix(transform_matrix);
		mFrameAvailable.set(false);
	}

		mVideoEncoder.drainEncoder(false);
		mFullScreen.drawFrame(mTextureId, transform_matrix, m_b_mirro);
		// The presentation time must be set before swapBuffers because it applies to the frame
		// that the swap submits to the encoder.
		mInputWindowSurface.setPresentationTime(timestampNanos);
		mInputWindowSurface.swapBuffers();

	}
	
	/**
	 * The result depends only on whether the output path is an existing regular file after
	 * release; both outcomes are posted to the main thread.
	 */
	private void handleStopRecording() {
		releaseEncoder();
		PlayerLogger.i(TAG, "handleStopRecording");
		if(mRecordResultCallback != null){
			if(mUiThreadHandler == null){
				mUiThreadHandler = new Handler(Looper.getMainLooper());
			}
			File file = mSavePath != null ? new File(mSavePath) : null;
			if(file != null && file.exists() && file.isFile()){
				mUiThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if(mRecordResultCallback != null){
							mRecordResultCallback.onRecordSuccess();
						}

					}
				});
			}else{
				mUiThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if(mRecordResultCallback != null){
							mRecordResultCallback.onRecordFailed(QHVCRecorderSDK.ErrorCode.Err_Unkown);
						}

					}
				});
			}
		}
	}

	/**
	 * Runs on the encoder thread just before the looper quits, not on the main thread.
	 */
	private void handleReleaseSuccess(){
		if(mEncoderReleaseFinishCallBack != null){
			PlayerLogger.i(TAG,"handleReleaseSuccess");
			mEncoderReleaseFinishCallBack.finishSuccess();
		}
	}

	private void handleSetTexture(int id) {
		PlayerLogger.i(TAG, "handleSetTexture " + id);
		mTextureId = id;
	}

	EncoderConfig m_config;

	/**
	 * The encoder is created first because its input surface backs the window surface, and that
	 * surface is made current before HCFullFrameRect so the program is built in this context. If
	 * creation throws, Err_Encoder_Create_Failed is posted and no EGL objects or SurfaceTexture
	 * are created, so frameAvailable keeps returning early.
	 */
	private void prepareEncoder(EGLContext sharedContext, int width, int height, int bitRate, int fps, int iframeInterval, String savePath, int orientation, int bitrateMode) {
		mVideoWidth = width;
		mVideoHeight = height;
		mVideoBitrate = bitRate;
		mVideoFps = fps;
		mVideoiframeInterval = iframeInterval;
		mSavePath = savePath;
		try {
			mAudioInput = initAudio();
			mVideoEncoder = new HCVideoEncoderCore(mVideoWidth, mVideoHeight, mVideoBitrate,
					mVideoFps, mVideoiframeInterval, mSavePath, mAudioInput, orientation, bitrateMode);
			PlayerLogger.i(TAG,
					"*****create  HCVideoEncoderCore*****mVideoWidth：" + mVideoWidth + "---mVideoHeight:" + mVideoHeight
							+ "---mVideoBitrate:" + mVideoBitrate + "---mVideoFps:" + mVideoFps
							+ "---mVideoiframeInterval:" + mVideoiframeInterval + "---mSavePath:"
							+ mSavePath+",orientation"+orientation+",bitrateMode:" +bitrateMode
					);
		} catch (Throwable ioe) {
			PlayerLogger.e(TAG, ioe.getMessage());
			if(mRecordResultCallback != null){
				if(mUiThreadHandler == null){
					mUiThreadHandler = new Handler(Looper.getMainLooper());
				}

				mUiThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if(mRecordResultCallback != null){
							mRecordResultCallback.onRecordFailed(QHVCRecorderSDK.ErrorCode.Err_Encoder_Create_Failed);
						}

					}
				});
			}
			return;
		}

		// FLAG_RECORDABLE is requested because the surface feeds a video encoder; sharedContext
		// lets this context use the caller's textures.
		mEglCore = new HCEglCore(sharedContext, HCEglCore.FLAG_RECORDABLE);
		mInputWindowSurface = new HCWindowSurface(mEglCore, mVideoEncoder.getInputSurface(), true);
		mInputWindowSurface.makeCurrent();
		mFullScreen = new HCFullFrameRect(new HCTexture2dProgram(HCTexture2dProgram.ProgramType.TEXTURE_EXT));

		handleCreateSurfaceTexture();
	}


	private AudioInputByMediaCodec mAudioInput;
	/**
	 * Creates a fresh audio input for each recording and stores it as well as returning it.
	 */
	public AudioInputByMediaCodec initAudio() {
		mAudioInput = new AudioInputByMediaCodec();
		return mAudioInput;
	}

	/**
	 * Runs on the caller's thread; data is dropped until prepareEncoder has created the audio
	 * input.
	 */
	public void writeAudioData(ByteBuffer encodedData, int size,
							   long presentationTimeUs, int channelCount,
							   int bitrate, int audioSampleRate) {
		if (mAudioInput != null) {
			PlayerLogger.i(TAG, "*****writeAudioData*****size：" + size);
			mAudioInput.muxerWriteData(encodedData, size, presentationTimeUs, channelCount, bitrate, audioSampleRate);
		}
	}
	
	/**
	 * Releases the video encoder, then the window surface, the drawing program and the EGL core.
	 * The listener hears of destruction before the SurfaceTexture is released and is then cleared,
	 * so it must be set again before another recording.
	 */
	@SuppressLint("NewApi")
	private void releaseEncoder() {
		PlayerLogger.i(TAG, "*****releaseEncoder*****");
		if (mVideoEncoder != null) {
			mVideoEncoder.release();
			mVideoEncoder = null;
		}
		if (mInputWindowSurface != null) {
			mInputWindowSurface.release();
			mInputWindowSurface = null;
		}
		if (mFullScreen != null) {
			mFullScreen.release(false);
			mFullScreen = null;
		}
		if (mEglCore != null) {
			mEglCore.release();
			mEglCore = null;
		}

		if(surfaceTextureListener != null){
			surfaceTextureListener.onSurfaceTextureDestroyed(mReadSurfaceTexture);
			surfaceTextureListener = null;
		}

		if (mReadSurfaceTexture != null) {
			mReadSurfaceTexture.release();
			mReadSurfaceTexture = null;
		}


		if (mEncodeExecutor != null) {
			mEncodeExecutor.shutdown();
			try {
				// Blocks the encoder thread until every queued task has finished.
				mEncodeExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mEncodeExecutor = null;
		}

	}


	/**
	 * Frames are dropped outright with no timestamp adjustment, unlike pauseRecord, so the paused
	 * time still counts toward later timestamps.
	 */
	public void pauseEncoder(){
		pauseEncoderFlag = true;
	}

	public void resumeEncoder(){
		pauseEncoderFlag = false;
	}

}
