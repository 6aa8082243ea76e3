/*
 * Runs a dedicated encoder thread with its own Looper and feeds camera frames, drawn with beauty
 * filtering, face effects and watermarks, to a video encoder or to a YUV publisher. Caller threads
 * post Messages to EncoderHandler, which runs the handle methods on that thread. startRecording
 * waits on mReadyFence until run() has built the handler, then posts the start request;
 * prepareEncoder then builds the encoder, EGL core and input window surface. Each frameAvailable
 * posts a timestamp and transform, and handleFrameAvailable draws and swaps the frame. With encode
 * type 2, frames are read back into pooled buffers and a single-thread executor publishes them
 * through LiveCloudRecorder. stopRecording posts stop and then quit.
 */
package com.qihoo.livecloud.hc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.qihoo.livecloud.LiveCloudRecorder;
import com.qihoo.livecloud.faceu.QHVCDrawEff2;
import com.qihoo.livecloud.faceu.QHVCEffectManager;
import com.qihoo.livecloud.gp.recorder.watermark.GPWaterMarkForHRecord;
import com.qihoo.livecloud.gp.recorder.watermark.GPWaterMarkForHRecordManager;
import com.qihoo.livecloud.hc.util.YuvConverter;
import com.qihoo.livecloud.recorder.logUtil.RecorderLogger;
import com.qihoo.livecloud.tools.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The handle methods, prepareEncoder, releaseEncoder and the drawing code are reached through
 * EncoderHandler on the encoder thread. The exception is updateFaceUID, which calls handleFaceuID
 * on the caller's thread when no handler exists.
 */
public class HCTextureMovieEncoder implements Runnable {

	private static final String TAG = "TextureMovieEncoder";
	private static final boolean VERBOSE = false;

	private static final int MSG_START_RECORDING = 0;
	private static final int MSG_STOP_RECORDING = 1;
	private static final int MSG_FRAME_AVAILABLE = 2;
	private static final int MSG_SET_TEXTURE_ID = 3;
	private static final int MSG_UPDATE_SHARED_CONTEXT = 4;
	private static final int MSG_UPDATE_FACEU_ID = 5;
	private static final int MSG_SET_MIRRO = 6;
	private static final int MSG_SET_MEIYAN_INDEX = 7;
	private static final int MSG_SET_SHOULIAN_INDEX = 8;
	private static final int MSG_SET_SHOULIAN_SWITCH = 9;
	private static final int MSG_UPDATE_FACEU_PATH = 10;
	private static final int MSG_QUIT = 20;

	/**
	 * Value 2 sends frames to mH265SurfaceTexture and publishes them as YUV through
	 * LiveCloudRecorder. Any other value draws into HCVideoEncoderCore's input surface and drains
	 * the encoder each frame. The one-argument constructor uses 1.
	 */
	public int mEncodeType;

	/**
	 * Volatile because run() writes it on the encoder thread, while setters read it on caller
	 * threads without holding mReadyFence.
	 */
	private volatile EncoderHandler mHandler;

	private Object mReadyFence = new Object(); // guards ready/running

	/**
	 * mRunning is set by startRecording before the thread starts, so a second call returns early.
	 * mReady becomes true only once run() has created the handler. run() clears both when the
	 * looper exits.
	 */
	private boolean mReady;
	private boolean mRunning;

	private HCVideoEncoderCore mVideoEncoder;
	private HCEglCore mEglCore;
	private HCWindowSurface mInputWindowSurface;
	private HCFullFrameRect mFullScreen;

	/**
	 * External camera texture that every frame draws from; set through MSG_SET_TEXTURE_ID.
	 */
	private int mTextureId;

	private Context mContext;

	/**
	 * Encoder configuration.
	 *
	 * Width and height may be adjusted by the encoder for square output.
	 */
	public static class EncoderConfig {
		final File mOutputFile;
		/**
		 * mWidth and mHeight are not final because prepareEncoder stretches an equal width and
		 * height to a 16:9 size.
		 */
		int mWidth;
		int mHeight;
		final int mBitRate;
		final int mFps;
		final int mIframeInterval;
		final EGLContext mEglContext;

		/**
		 * The render size divided by m_render_scale gives the face-detection size used for
		 * drawing, e.g. 720 / 2 = 360.
		 */
		final int m_render_width;
		final int m_render_height;
		final int m_render_scale;

		/**
		 * Passed through unchanged to QHVCDrawEff2.drawEffect in drawFaceU.
		 */
		final boolean m_b_useqhface;

		public EncoderConfig(File outputFile,
				int width,
				int height,
				int bitRate,
				int fps,
				int iframeInterval,
				EGLContext sharedEglContext,
				int r_width,
				int r_heigth,
				int r_scale,
				boolean b_useqhface) {
			mOutputFile = outputFile;
			mWidth = width;
			mHeight = height;
			mBitRate = bitRate;
			mFps = fps;
			mIframeInterval = iframeInterval;
			mEglContext = sharedEglContext;
			m_render_width = r_width;
			m_render_height = r_heigth;
			m_render_scale = r_scale;
			m_b_useqhface = b_useqhface;
		}

		@Override
		public String toString() {
			return "EncoderConfig [mWidth=" + mWidth + ", mHeight=" + mHeight + ", mBitRate="
				+ mBitRate + ", mFps=" + mFps + ", mIframeInterval=" + mIframeInterval
				+ ", m_render_width=" + m_render_width + ", m_render_heigth=" + m_render_height
				+ ", m_render_scale=" + m_render_scale + ", m_b_useqhface=" + m_b_useqhface + "]";
		}

	}

	public HCTextureMovieEncoder(Context context) {
		this(context, 1);
	}

	public HCTextureMovieEncoder(Context context, int encode_type) {
		mEncodeType = encode_type;
		mContext = context;
		waterMarkForHRecordManager = new GPWaterMarkForHRecordManager();
		RecorderLogger.i(TAG, "HCTextureMovieEncoder()--encodeType:" + encode_type);
	}

	/**
	 * Swaps in an empty manager under updateRosolutionLock. The frame loop holds the same lock
	 * while iterating the watermark pool, so the pool is not replaced mid-iteration.
	 */
	public void clear() {
		synchronized (updateRosolutionLock) {
			if (waterMarkForHRecordManager != null) {
				RecorderLogger.i(TAG, "clear()---waterMarkForHRecordManager()");
				waterMarkForHRecordManager.clear();
				waterMarkForHRecordManager = new GPWaterMarkForHRecordManager();
			}
		}
	}

	private LiveCloudRecorder m_publish;
	private GPWaterMarkForHRecordManager waterMarkForHRecordManager;


	/**
	 * prepareEncoder also calls SetPublish with m_publish, so this can be called before or after
	 * recording starts.
	 */
	public void setPublish(LiveCloudRecorder publish) {
		this.m_publish = publish;
		if (mVideoEncoder != null) {
			mVideoEncoder.SetPublish(m_publish);
		}
	}

	public LiveCloudRecorder getPublish() {
		return m_publish;
	}

	/**
	 * The image is added to the manager's pool and drawn on every later frame in
	 * handleFrameAvailable.
	 */
	public boolean addWaterMark(Bitmap img, int x, int y) {
		RecorderLogger.i(TAG, "addWaterMark()--x:" + x + "---y:" + y);
		return waterMarkForHRecordManager.addWaterMark(img, x, y);
	}

	/**
	 * Tells the video recorder to start recording. (Call from non-encoder thread.)
	 *
	 * Creates a new thread, which will create an encoder using the provided configuration.
	 *
	 * Returns after the recorder thread has started and is ready to accept Messages. The encoder may not yet be fully
	 * configured.
	 */
	public void startRecording(EncoderConfig config, int record_mode) {
		RecorderLogger.i(TAG, "Encoder: startRecording()");
		// A thread is started only when none is running. The caller then blocks until run() has
		// created mHandler, so the sendMessage below never sees a null handler.
		synchronized (mReadyFence) {
			if (mRunning) {
				RecorderLogger.i(TAG, "Encoder thread already running");
				return;
			}
			mRunning = true;
			new Thread(this, "TextureMovieEncoder").start();
			// InterruptedException is swallowed and the loop re-checks mReady, so this returns
			// only after the handler exists.
			while (!mReady) {
				try {
					mReadyFence.wait();
				} catch (InterruptedException ie) {
					// ignore
				}
			}
		}

		// Both are written before MSG_START_RECORDING is posted, because prepareEncoder and the
		// per-frame drawing on the encoder thread read them.
		m_config = config;
		mRecordingMode = record_mode;
		mHandler.sendMessage(mHandler.obtainMessage(MSG_START_RECORDING, config));
	}

	/**
	 * Tells the video recorder to stop recording. (Call from non-encoder thread.)
	 *
	 * Returns immediately; the encoder/muxer may not yet be finished creating the movie.
	 */
	public void stopRecording() {
		if (mHandler == null) {
			return;
		}
		RecorderLogger.i(TAG, "stopRecording()");
		// The queue keeps order, so releaseEncoder runs before the looper quits. After the thread
		// exits, run() clears mHandler and the flags.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_RECORDING));
		mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));

		// We don't know when these will actually finish (or even start). We don't want to delay
		// the UI thread though, so we return immediately.
	}

	/**
	 * Returns true if recording has been started.
	 */
	public boolean isRecording() {
		synchronized (mReadyFence) {
			return mRunning;
		}
	}

	/**
	 * Tells the video recorder to refresh its EGL surface. (Call from non-encoder thread.)
	 */
	public void updateSharedContext(EGLContext sharedContext) {
		// Unlike the other setters, this has no null check, so it needs a running encoder thread.
		mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_SHARED_CONTEXT, sharedContext));
	}

	int m_n_mirro = 0;

	public void SetIsNeedMirro(boolean b_mirro) {
		if (mHandler == null) {
			return;
		}
		// This is the caller-side copy. The encoder thread applies it in handleSetMirro, in order
		// with the frame messages around it.
		m_n_mirro = (b_mirro) ? 1 : 0;
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_MIRRO, m_n_mirro, 0));
	}

	AtomicInteger m_atom_meiyan_index = new AtomicInteger(0);
	AtomicInteger m_atom_white_index  = new AtomicInteger(0);
	AtomicInteger m_atom_sharpface_index  = new AtomicInteger(0);
	AtomicInteger m_atom_bigeye_index  = new AtomicInteger(0);

	public void setMeiyanIndex(float index) {
		if (mHandler == null) {
			return;
		}
		// Stored as an int scaled by 100 and truncated: 0.456 becomes 45, and handleFrameAvailable
		// reads it back as 0.45. The atomic lets the encoder thread read it without a message.
		// Calls made while no handler exists are ignored.
		m_atom_meiyan_index.set((int)(index * 100) );
	}

	public void setWhiteIndex(float index) {
		if (mHandler == null) {
			return;
		}
		m_atom_white_index.set((int)(index * 100) );
	}

	public void setSharpFaceIndex(float index) {
		if (mHandler == null) {
			return;
		}
		m_atom_sharpface_index.set((int)(index * 100) );
	}

	public void setBigEyeIndex(float index) {
		if (mHandler == null) {
			return;
		}
		m_atom_bigeye_index.set((int)(index * 100) );
	}

	/**
	 * Tells the video recorder that a new frame is available. (Call from non-encoder thread.)
	 *
	 * This function sends a message and returns immediately. This isn't sufficient -- we don't want the caller to latch a
	 * new frame until we're done with this one -- but we can get away with it so long as the input frame rate is
	 * reasonable and the encoder thread doesn't stall.
	 */
	float[] transform_matrix = new float[16];

	public void frameAvailable(SurfaceTexture st) {
		// Frames arriving before run() has built the handler are dropped.
		synchronized (mReadyFence) {
			if (!mReady) {
				return;
			}
		}

		st.getTransformMatrix(transform_matrix);
		long timestamp = st.getTimestamp();
		// A frame whose timestamp is zero is dropped with an error log.
		if (timestamp == 0) {
			RecorderLogger.e(TAG, "HEY: got SurfaceTexture with timestamp of zero");
			return;
		}

		// A local copy is taken because run() may null mHandler between the check and the send.
		EncoderHandler handler = mHandler;
		if (handler == null) {
			return;
		}
		// The 64-bit nanosecond timestamp is split across the two int args. For 0x180000000, arg1
		// = 1 and arg2 = 0x80000000, which is negative as an int.
		handler.sendMessage(handler.obtainMessage(MSG_FRAME_AVAILABLE,
			(int) (timestamp >> 32), (int) timestamp, transform_matrix));

	}

	/**
	 * Tells the video recorder what texture name to use. This is the external texture that we're receiving camera previews
	 * in. (Call from non-encoder thread.)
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
	 * Encoder thread entry point. Establishes Looper/Handler and waits for messages.
	 * <p>
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		// Establish a Looper for this thread, and define a Handler for it.
		Looper.prepare();
		// The handler is created and mReady set under the fence, and notify wakes the
		// startRecording caller waiting in mReadyFence.wait.
		synchronized (mReadyFence) {
			mHandler = new EncoderHandler(this);
			mReady = true;
			mReadyFence.notify();
		}
		// Blocks, dispatching messages, until MSG_QUIT calls quit.
		Looper.loop();

		RecorderLogger.i(TAG, "Encoder thread exiting");
		// Resetting both flags and the handler lets a later startRecording start a fresh thread,
		// and makes the guarded setters skip posting.
		synchronized (mReadyFence) {
			mReady = mRunning = false;
			mHandler = null;
		}
	}

	/**
	 * Handles encoder state change requests. The handler is created on the encoder thread.
	 */
	private static class EncoderHandler extends Handler {
		/**
		 * A weak reference, so queued messages do not keep the encoder alive. If it has been
		 * collected, messages are logged and dropped.
		 */
		private WeakReference<HCTextureMovieEncoder> mWeakEncoder;

		public EncoderHandler(HCTextureMovieEncoder encoder) {
			mWeakEncoder = new WeakReference<HCTextureMovieEncoder>(encoder);
		}

		@Override
		// runs on encoder thread
		public void handleMessage(Message inputMessage) {
			int what = inputMessage.what;
			Object obj = inputMessage.obj;

			HCTextureMovieEncoder encoder = mWeakEncoder.get();
			if (encoder == null) {
				RecorderLogger.e(TAG, "EncoderHandler.handleMessage: encoder is null");
				return;
			}

			switch (what) {
				case MSG_START_RECORDING :
					encoder.handleStartRecording((EncoderConfig) obj);
					break;
				case MSG_STOP_RECORDING :
					encoder.handleStopRecording();
					break;
				case MSG_FRAME_AVAILABLE :
					// The mask stops arg2's sign bit from spreading into the high word. With arg1
					// = 1 and arg2 = 0x80000000, the result is 0x180000000 again, not a value with
					// all high bits set.
					long timestamp = (((long) inputMessage.arg1) << 32) | (((long) inputMessage.arg2) & 0xffffffffL);
					encoder.handleFrameAvailable((float[]) obj, timestamp);
					break;
				case MSG_SET_TEXTURE_ID :
					encoder.handleSetTexture(inputMessage.arg1);
					break;
				case MSG_UPDATE_SHARED_CONTEXT :
					encoder.handleUpdateSharedContext((EGLContext) inputMessage.obj);
					break;
				// Looper.quit discards messages still queued, so frames posted after stopRecording
				// are not handled.
				case MSG_QUIT :
					Looper.myLooper().quit();
					break;
				case MSG_UPDATE_FACEU_ID :
					encoder.handleFaceuID((String) inputMessage.obj);
					break;
				case MSG_SET_MIRRO :
					encoder.handleSetMirro(inputMessage.arg1);
					break;
				case MSG_UPDATE_FACEU_PATH :
					encoder.handlerFaceIDBypath((String) inputMessage.obj);
					break;
				// Any what value without a case here throws, so a new message type needs a case in
				// this switch.
				default :
					throw new RuntimeException("Unhandled msg what=" + what);
			}
		}
	}

	/**
	 * Starts recording.
	 */
	private void handleStartRecording(EncoderConfig config) {
		// config is the same object as m_config, so size changes made later in prepareEncoder are
		// visible to the drawing code through m_config.
		prepareEncoder(config.mEglContext, config.mWidth, config.mHeight, config.mBitRate, config.mFps,
			config.mIframeInterval, config.mOutputFile);
	}

	/**
	 * A buffer pool for the type 2 path. mInputQueue holds free frame buffers and mOutputQueue
	 * holds filled ones awaiting publishing. Buffers move between the two and are not freed per
	 * frame.
	 */
	private LinkedBlockingQueue<byte[]> mInputQueue = null;
	private LinkedBlockingQueue<byte[]> mOutputQueue = null;
	/**
	 * QUEUE_NUM is both the number of preallocated buffers and the bound of each queue.
	 * QUEUE_FRAME is the output backlog at which a frame is recycled without being published.
	 */
	private static final int QUEUE_NUM = 7;
	private static final int QUEUE_FRAME = 5;
	private ExecutorService mEncodeExecutor = null;

	/**
	 * Runs once per recording. releaseEncoder nulls the queues and the executor, so the next
	 * recording allocates them again at the new frame size.
	 */
	private void initQueue(int yuv_length) {
		if (mInputQueue == null) {
			mInputQueue = new LinkedBlockingQueue<byte[]>(QUEUE_NUM);
			for (int i = 0; i < QUEUE_NUM; i++) {
				byte[] b = new byte[yuv_length];
				mInputQueue.offer(b);
			}
			mOutputQueue = new LinkedBlockingQueue<byte[]>(QUEUE_NUM);
		}

		if (mEncodeExecutor == null) {
			mEncodeExecutor = Executors.newFixedThreadPool(1);
		}
	}

	/**
	 * Encoder-thread copy of the mirror flag; only handleSetMirro writes it.
	 */
	boolean m_b_mirro = false;

	private void handleSetMirro(int n_mirro) {
		m_b_mirro = (n_mirro == 1) ? true : false;
	}

	/**
	 * Float levels refreshed from the atomics at the start of each frame, so one frame uses a
	 * single consistent snapshot.
	 */
	float m_f_meiyan_index_inner = 0;
	float m_f_white_index_inner = 0;
	float m_f_sharp_face_index_inner = 0;
	float m_f_big_eye_index_inner = 0;

	private void handleMeiyanIndex(float index) {
		m_f_meiyan_index_inner = index;
	}

	/**
	 * Created lazily on the encoder thread because it needs the current GL context.
	 * handleUpdateSharedContext and releaseEncoder destroy it and set it to null.
	 */
	private HCGPUImageFilterQhSoften m_gpubeauty;

	QHVCDrawEff2 m_draw_eff;

	public void setDraEff(QHVCDrawEff2 draw_eff) {
		m_draw_eff = draw_eff;
	}

	/**
	 * Flips x in place about the given width; with width 360, x = 100 becomes 260.
	 */
	private void Mirror(PointF[] points, int width) {
		for (int i = 0; i < points.length; ++i) {
			points[i].x = width - points[i].x;
		}
	}

	QHVCEffectManager effectManager = new QHVCEffectManager();
	/**
	 * One rectangle sprite shared by watermark and face-effect drawing.
	 */
	private final HCDrawable2d mRectDrawable = new HCDrawable2d(HCDrawable2d.Prefab.RECTANGLE);
	private final HCSprite2d mRect = new HCSprite2d(mRectDrawable);

	boolean canPrintFps = true;
	int frameNumber = 0;
	long startTime = 0;

	/**
	 * Average fps is frames counted divided by whole elapsed seconds, e.g. 150 frames over 5 s
	 * gives 30. Nothing is logged in the first second because time is 0.
	 */
	private void printAverageFps() {
		if (!canPrintFps) {
			return;
		}
		if (startTime == 0) {
			startTime = System.currentTimeMillis();
		}
		frameNumber++;
		long time = (System.currentTimeMillis() - startTime) / 1000L;
		if (time > 0) {
			int fps = (int) (frameNumber / time);
			if (Logger.LOG_ENABLE) {
				Logger.d(TAG, "TextureMovieEncoder, averageFps : " + fps);
			}
		}
	}

	/**
	 * Held across all drawing of a frame in handleFrameAvailable.
	 */
	public final Object paint_lock = new Object();
	public final Object updateRosolutionLock  = new Object();
	/**
	 * A static ring of 100 wall-clock times, one per drawn frame. The encoder thread writes at
	 * m_n_stamp_index, and publish tasks read at stamp_index in the same order.
	 */
	public static long[] g_timestamps = new long[100];

	private int m_n_stamp_index = 0;
	private int stamp_index = 0;
	public final static int TIME_STAMP_LEN = 100;
	private long tempTime;
	HCDrawEff drawEff = new HCDrawEff();
	HCTexture2dProgram mTextureProgram;
	/**
	 * Set by prepareEncoder when the configured width equals the height. It forces the filter
	 * branch and the viewport shift.
	 */
	boolean isSqare = false;

	private long firstReadPixels = 0;
	private ArrayList<Long> readPixelsCostTimeList;
	private boolean noSave10Min = true;
	private boolean noSave30Min = true;
	private boolean noSave60Min = true;
	private long Min10 = 600000L;
	private long Min30 = 1800000L;
	private long Min60 = 3600000L;
	private byte[] tempData;
	private YuvConverter yuvConverter;
	private ByteBuffer outputFrameBuffer;
	private int outputFrameSize;

	/**
	 * When either flag is true, handleFrameAvailable returns before drawing or swapping, so no
	 * frames reach the encoder.
	 */
	private boolean hasUpdateResolution = false;
	private boolean pauseEncoderFlag = false;


	/**
	 * Handles notification of an available frame.
	 *
	 * The texture is rendered onto the encoder's input surface.
	 * <p>
	 * @param transform The texture transform, from SurfaceTexture.
	 * @param timestampNanos The frame's timestamp, from SurfaceTexture.
	 */
	private void handleFrameAvailable(float[] transform, long timestampNanos) {

		if (hasUpdateResolution || pauseEncoderFlag) {
			return;
		}

		long startTime = System.currentTimeMillis();
		if (Logger.LOG_ENABLE) {
			RecorderLogger.d(TAG, "-------handleFrameAvailable:" + System.currentTimeMillis()
				+ "-----------------------" + "  diff=" + (startTime - tempTime));
		}
		tempTime = startTime;
		// Pending encoder output is drained before the next input frame is drawn. The type 2 path
		// has no encoder to drain here.
		if (mEncodeType != 2) {
			mVideoEncoder.drainEncoder(false);
		}

		m_f_meiyan_index_inner = m_atom_meiyan_index.get() / 100.0f;
		m_f_white_index_inner = m_atom_white_index.get() / 100.0f;
		m_f_sharp_face_index_inner = m_atom_sharpface_index.get() / 100.0f;
		m_f_big_eye_index_inner = m_atom_bigeye_index.get() / 100.0f;

		// For example, levels 0.05, 0, 0, 0 on non-square output take the else branch. It passes
		// flag 0 and a fixed 0.6f, and still uses the same filter object.
		synchronized (paint_lock){

			// beauty filter is applied when any level lies within [0.1, 1.0], or for square output
			if (!(m_f_meiyan_index_inner < 0.1f) && !(m_f_meiyan_index_inner > 1.0f)
				|| !(m_f_white_index_inner < 0.1f) && !(m_f_white_index_inner > 1.0f)
				|| !(m_f_sharp_face_index_inner < 0.1f) && !(m_f_sharp_face_index_inner > 1.0f)
				|| !(m_f_big_eye_index_inner < 0.1f) && !(m_f_big_eye_index_inner > 1.0f) || isSqare) {
				if (null == m_gpubeauty) {
					m_gpubeauty = new HCGPUImageFilterQhSoften(mContext);
				}

				m_gpubeauty.setSoftenLevel(m_f_meiyan_index_inner);
				m_gpubeauty.setMeibaiLevel(m_f_white_index_inner);
				m_gpubeauty.setShouLianLevel(m_f_sharp_face_index_inner);
				m_gpubeauty.setDayanLevel(m_f_big_eye_index_inner);
				// The viewport is shifted by half the stretched dimension. With mWidth 720 and
				// mHeight 1280 in mode 1, it becomes (0, -360, 720, 1280).
				if (isSqare) {
					if (mRecordingMode == 1) {
						GLES20.glViewport(0, -m_config.mWidth / 2, m_config.mWidth, m_config.mHeight);
					} else {
						GLES20.glViewport(-m_config.mHeight / 2, 0, m_config.mWidth, m_config.mHeight);
					}
				}

				// Without usable face points, flag 1 and ratio 0.6f are passed. With them, flag 3
				// and a ratio derived from the points are passed.
				int makeUpFlag = 1;
				float frotation = 0.6f;
				if (m_draw_eff != null && m_draw_eff.getUseFacePoint() && m_draw_eff.points != null) {
					// The eye ratio is computed in render-width units and multiplied by
					// m_render_scale. A zero result is replaced by 0.25f so a non-zero ratio is
					// always passed.
					frotation = HCGPUImageFilterQhSoften.getEyesRatio(m_draw_eff.points, m_config.m_render_width);
					frotation *= m_config.m_render_scale;

					if (frotation == 0.0f) {
						frotation = 0.25f;
					}
					makeUpFlag = 3;
				}

				// When mirroring, this branch passes the mirrored texture coordinates and 1 as the
				// fifth argument instead of 0.
				if (m_b_mirro) {
					m_gpubeauty._onDraw(mTextureId, m_config.m_render_width / m_config.m_render_scale,
							m_config.m_render_height / m_config.m_render_scale, 0, 1, 0, m_config.mWidth,
							m_config.mHeight, mFullScreen.GetRectDrawable().getVertexArray(),
							mFullScreen.GetRectDrawable().getTexMirroCoordArray(), makeUpFlag,
							(m_draw_eff == null) ? null : m_draw_eff.points, transform, frotation);
				} else {
					m_gpubeauty._onDraw(mTextureId, m_config.m_render_width / m_config.m_render_scale,
							m_config.m_render_height / m_config.m_render_scale, 0, 0, 0, m_config.mWidth,
							m_config.mHeight, mFullScreen.GetRectDrawable().getVertexArray(),
							mFullScreen.GetRectDrawable().getTexCoordArray(), makeUpFlag,
							(m_draw_eff == null) ? null : m_draw_eff.points, transform, frotation);
				}
			} else {
				// This branch only swaps the texture coordinate array for mirroring; every other
				// argument matches the non-mirrored call.
				if (null == m_gpubeauty) {
					m_gpubeauty = new HCGPUImageFilterQhSoften(mContext);
				}
				if (m_b_mirro) {
					m_gpubeauty._onDraw(mTextureId, m_config.m_render_width / m_config.m_render_scale,
							m_config.m_render_height / m_config.m_render_scale, 0, 0, 0, m_config.mWidth,
							m_config.mHeight, mFullScreen.GetRectDrawable().getVertexArray(),
							mFullScreen.GetRectDrawable().getTexMirroCoordArray(), 0,
							(m_draw_eff == null) ? null : m_draw_eff.points, transform, 0.6f);
				} else {
					m_gpubeauty._onDraw(mTextureId, m_config.m_render_width / m_config.m_render_scale,
							m_config.m_render_height / m_config.m_render_scale, 0, 0, 0, m_config.mWidth,
							m_config.mHeight, mFullScreen.GetRectDrawable().getVertexArray(),
							mFullScreen.GetRectDrawable().getTexCoordArray(), 0,
							(m_draw_eff == null) ? null : m_draw_eff.points, transform, 0.6f);
				}
			}
			// Face effects are drawn after the filtered image so they overlay it.
			drawFaceU();

			// 实时添加水印
			if (null != drawEff && null != waterMarkForHRecordManager) {
				if (null == mTextureProgram) {
					mTextureProgram = new HCTexture2dProgram(HCTexture2dProgram.ProgramType.TEXTURE_2D);
				}
				// Same lock as clear(). If the manager is null here, the early return also skips
				// the timestamp write and swapBuffers for this frame.
				synchronized (updateRosolutionLock) {
					if (waterMarkForHRecordManager != null) {
						java.util.List<GPWaterMarkForHRecord> waterMarkPool = waterMarkForHRecordManager.getWaterMarkPool();
						for (int index = 0; index < waterMarkPool.size(); index++) {
							GPWaterMarkForHRecord waterMark = waterMarkPool.get(index);
							Bitmap img = waterMark.getImage();
							int x = waterMark.getX();
							int y = waterMark.getY();
							if (null != img) {
								// Mode 1 passes the render width then height; mode 2 passes them
								// swapped. Any other mode draws no watermark.
								if (mRecordingMode == 1) {
									drawEff.drawEffect_porirait(x, y, m_config.m_render_width, m_config.m_render_height, mRect, mTextureProgram, img, HCCameraSurfaceRenderer.mDisplayProjectionMatrix);
								} else if (mRecordingMode == 2) {
									drawEff.drawEffect_landscape(x, y, m_config.m_render_height, m_config.m_render_width, mRect, mTextureProgram, img, HCCameraSurfaceRenderer.mDisplayProjectionMatrix);
								}
							}
						}
					} else {
						// manager was cleared concurrently; skip this frame
						return;
					}
				}
			}
			// The index wraps at TIME_STAMP_LEN, so the 101st frame overwrites slot 0.
			if (m_n_stamp_index >= TIME_STAMP_LEN) {
				m_n_stamp_index = 0;
			}
			g_timestamps[m_n_stamp_index] = System.currentTimeMillis();
			m_n_stamp_index++;

			if (mEncodeType == 2) {
				// This runs before this frame's swapBuffers below, so it latches an image queued
				// by an earlier frame's swap.
				mH265SurfaceTexture.updateTexImage();
				mH265SurfaceTexture.getTransformMatrix(mH265Transform_matrix);
				publishData(mH265Transform_matrix);
			}
		}

		// The presentation time is the SurfaceTexture's nanosecond timestamp. swapBuffers then
		// hands the drawn frame to the window surface.
		mInputWindowSurface.setPresentationTime(timestampNanos);
		mInputWindowSurface.swapBuffers();
		long endTime = System.currentTimeMillis();

		if (Logger.LOG_ENABLE) {
			RecorderLogger.d(TAG,
				"---------------------AllEnd cost:" + (endTime - startTime) + "-----------------------");
		}
	}

	float[] mH265Transform_matrix = new float[16];

	private void publishData(float[] transform) {
		if (yuvConverter == null) {
			yuvConverter = new YuvConverter();	
		}
		// Rows are padded to a multiple of 8. For width 540 and height 960, the line size is 544,
		// the chroma rows are (960 + 1) / 2 = 480, and the buffer is 544 × 1440 = 783360 bytes.
		int WIDTH_ALIGN = 8;
		int mLinesize = (m_config.mWidth + WIDTH_ALIGN - 1) / WIDTH_ALIGN * WIDTH_ALIGN;
		int mYChromaLenth = (m_config.mHeight + 1) / 2;
		int yuv_legth = mLinesize * (m_config.mHeight + mYChromaLenth);
		if (mInputQueue == null) {
			initQueue(yuv_legth);
		}
		// When every buffer is in use, this frame is skipped. A fresh buffer joins the pool for
		// later frames, and m_n_stamp_index steps back so the next frame overwrites this frame's
		// time, keeping it paired with stamp_index.
		tempData = mInputQueue.poll();
		if (tempData == null) {
			byte[] b = new byte[yuv_legth];
			mInputQueue.offer(b);
			m_n_stamp_index--;
			return;
		}
		outputFrameBuffer = ByteBuffer.wrap(tempData);
		// Converts the H.265 surface texture, with its transform, into the buffer using a row
		// stride of mLinesize.
		yuvConverter.convert(outputFrameBuffer, m_config.mWidth, m_config.mHeight, mLinesize, mH265TextureId, transform);

		// Frames are published only when a recorder is set and the executor is live.
		if (m_publish != null && mOutputQueue != null && mEncodeExecutor != null && !mEncodeExecutor.isShutdown()) {
			// This task reads frameData, the buffer taken for this call, so a later publishData
			// call cannot change it. The single-thread executor keeps publishing in order.
			final byte[] frameData = tempData;
			mEncodeExecutor.execute(new Runnable() {
				@Override
				public void run() {
					if (mOutputQueue != null) {
						// With fewer than QUEUE_FRAME buffers waiting, the frame is published;
						// otherwise it is recycled unpublished.
						if (mOutputQueue.size() < QUEUE_FRAME) {
							if (frameData == null) {
								byte[] b = new byte[yuv_legth];
								mInputQueue.offer(b);
								return;
							}
							mOutputQueue.offer(frameData);
							if (stamp_index >= TIME_STAMP_LEN) {
								stamp_index = 0;
							}

							// The capture time comes from the ring slot matching this frame. An
							// empty slot falls back to now, and a gap over one second is only
							// logged.
							long n_time_stamp = g_timestamps[stamp_index];

							if (n_time_stamp <= 0) {
								n_time_stamp = System.currentTimeMillis();
							} else {
								if (Math.abs(n_time_stamp - System.currentTimeMillis()) > 1000) {
									if (Logger.LOG_ENABLE) {
										RecorderLogger.i(TAG, "timestamp err!!!");
									}
								}
							}

							// Each task offers one buffer and polls one on the single executor
							// thread. Starting from an empty queue, this poll returns the
							// frameData just offered.
							byte[] data = mOutputQueue.poll();
							long c_start = System.currentTimeMillis();
							transformToYUVDataPublish(data, mLinesize, m_config.mHeight, n_time_stamp);
							if (Logger.LOG_ENABLE) {
								RecorderLogger.d(TAG, "--transformToYUVDataPublish:"
									+ (System.currentTimeMillis() - c_start)
									+ "-----------------------");
							}
							// The published buffer returns to the free pool for a later
							// publishData call.
							if (mInputQueue != null) {
								mInputQueue.offer(data);
							}
						} else {
							if (frameData == null) {
								byte[] b = new byte[yuv_legth];
								mInputQueue.offer(b);
								return;
							}
							mInputQueue.offer(frameData);
						}
						// Advances for published and recycled frames alike, so one slot is read
						// per frame that reached the executor.
						++stamp_index;
					}
				}
			});
		}
	}

	/**
	 * Slices the padded frame into copies. With line size 544 and height 960, Y is bytes [0,
	 * 522240). U is [522240, 783360), and V starts half a line later at 522512.
	 */
	private void transformToYUVDataPublish(byte[] tempData, int mLinesize, int mHeight, long time) {
		byte[] mYBytes = Arrays.copyOfRange(tempData, 0, mLinesize * mHeight);
		byte[] mUBytes = Arrays.copyOfRange(tempData, mLinesize * mHeight, mLinesize * mHeight * 3 / 2);
		byte[] mVBytes = Arrays.copyOfRange(tempData, mLinesize * mHeight + mLinesize / 2, mLinesize * mHeight * 3 / 2);
		// All three planes are sent with stride mLinesize and a wall-clock time in milliseconds.
		m_publish.sendH265VideoData(mYBytes, mLinesize, mUBytes, mLinesize, mVBytes, mLinesize, time);
	}

	/**
	 * Before the thread exists, or after it has exited, the effect is loaded directly on the
	 * caller's thread; otherwise loading is queued on the encoder thread.
	 */
	public void updateFaceUID(String id) {
		if (mHandler == null) {
			handleFaceuID(id);
		} else {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_FACEU_ID, id));
		}
	}

	/**
	 * Existing effects are cleared first. Only when TypeOfRes returns 1 is a config parsed, and a
	 * failure or throw leaves the manager empty.
	 */
	private void handleFaceuID(String id) {

		effectManager.clear();
		if (QHVCDrawEff2.TypeOfRes(id) == 1) {
			int n_ret = 0;
			try {
				n_ret = effectManager.parseLocalConfig(id);
			} catch (Throwable e) {
				n_ret = -1;
			}

			if (n_ret != QHVCEffectManager.OK) {
				effectManager.clear();
			}
		}
	}

	public void upFaceUByPath(String sourcePath) {
		if (mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_FACEU_PATH, sourcePath));
		}
	}

	/**
	 * Returns 0 when the resource is not type 1, the parse result when it is, -1 if parsing
	 * throws, and -4 when there is no effect manager.
	 */
	public int handlerFaceIDBypath(String sourcePath) {
		int n_ret = 0;
		if (effectManager != null) {
			effectManager.clear();
			effectManager.setResourcePath(sourcePath);
			if (QHVCDrawEff2.TypeOfRes(sourcePath) == 1) {
				try {
					n_ret = effectManager.parseLocalConfigByResourcePath(sourcePath);
				} catch (Throwable e) {
					n_ret = -1;
				}
				if (n_ret != QHVCEffectManager.OK) {
					effectManager.clear();
				}
			}
			RecorderLogger.i(TAG, "LiveCloud------handlerFaceIDBypath():n_ret" + n_ret);
			return n_ret;

		} else {
			return -4;
		}

	}

	private void drawFaceU() {
		if (m_draw_eff != null && m_draw_eff.getUseEff()) {
			PointF[] points = null;
			PointF[] points_dup = null;
			int face_det_width = 0;
			int face_det_height = 0;

			if (m_draw_eff.stack_faces.size() > 0) {
				// peek leaves the points on stack_faces. The copy lets drawEffect use them without
				// touching the shared PointF objects.
				points = m_draw_eff.stack_faces.peek();
				points_dup = new PointF[points.length];
				for (int i = 0; i < points.length; i++) {
					points_dup[i] = new PointF();
					points_dup[i].x = points[i].x;
					points_dup[i].y = points[i].y;
				}

				// The face-detection size is the render size divided by m_render_scale, e.g. 1280
				// / 2 = 640.
				face_det_width = m_config.m_render_width / m_config.m_render_scale;
				face_det_height = m_config.m_render_height / m_config.m_render_scale;
			}

			if (points_dup != null && points_dup.length > 0) {

				if (null == mTextureProgram) {
					mTextureProgram = new HCTexture2dProgram(HCTexture2dProgram.ProgramType.TEXTURE_2D);
				}

				// The current mirror flag is passed so effects follow the mirrored image. The
				// projection matrix is the camera renderer's.
				m_draw_eff.drawEffect(points_dup, face_det_width, face_det_height, m_config.m_render_width,
						m_config.m_render_height, HCCameraSurfaceRenderer.mDisplayProjectionMatrix, m_config.m_render_scale,
						m_config.m_render_scale, effectManager, mTextureProgram, mRect, true, m_b_mirro, m_config.m_b_useqhface);
			}
		}
	}

	private int mRecordingMode;

	/**
	 * Handles a request to stop encoding.
	 */
	private void handleStopRecording() {
		RecorderLogger.i(TAG, "handleStopRecording");
		releaseEncoder();
	}

	/**
	 * Sets the texture name that SurfaceTexture will use when frames are received.
	 */
	private void handleSetTexture(int id) {
		// Takes effect from the next frame drawn.
		RecorderLogger.i(TAG, "handleSetTexture " + id);
		mTextureId = id;
	}

	/**
	 * Tears down the EGL surface and context we've been using to feed the MediaCodec input surface, and replaces it with a
	 * new one that shares with the new context.
	 * <p>
	 * This is useful if the old context we were sharing with went away (maybe a GLSurfaceView that got torn down) and we
	 * need to hook up with the new one.
	 */
	private void handleUpdateSharedContext(EGLContext newSharedContext) {
		// The EGL surface goes first, then every object tied to the old context. The nulled ones
		// are recreated lazily on the next frame in the new context.
		RecorderLogger.i(TAG, "handleUpdatedSharedContext " + newSharedContext);

		// Release the EGLSurface and EGLContext.
		mInputWindowSurface.releaseEglSurface();
		mFullScreen.release(false);
		if (m_gpubeauty != null) {
			m_gpubeauty.onDestroy();
			m_gpubeauty = null;
		}
		mTextureProgram = null;
		yuvConverter = null;
		drawEff = new HCDrawEff();
		// The old EGL core is released only after the objects that use it have been destroyed.
		mEglCore.release();

		// Create a new EGLContext and recreate the window surface.
		mEglCore = new HCEglCore(newSharedContext, HCEglCore.FLAG_RECORDABLE);
		mInputWindowSurface.recreate(mEglCore);
		// The surface must be current before the new HCTexture2dProgram is built on the next line,
		// since program creation needs a current context.
		mInputWindowSurface.makeCurrent();

		// Create new programs and such for the new context.
		mFullScreen = new HCFullFrameRect(new HCTexture2dProgram(HCTexture2dProgram.ProgramType.TEXTURE_EXT));
	}

	public int mH265TextureId;
	public SurfaceTexture mH265SurfaceTexture;

	/**
	 * Any failure constructing HCVideoEncoderCore is swallowed, and setup continues with the EGL
	 * core and surface.
	 */
	private void prepareEncoder(EGLContext sharedContext, int width, int height, int bitRate, int fps, int iframeInterval,
		File outputFile) {

		RecorderLogger.i(TAG, "-----prepareEncoder()--------");
		try {
			mVideoEncoder = new HCVideoEncoderCore(width, height, bitRate, fps, iframeInterval, outputFile,
				mRecordingMode, mEncodeType);
			mVideoEncoder.SetPublish(m_publish);
		} catch (Throwable ioe) {
		}

		mEglCore = new HCEglCore(sharedContext, HCEglCore.FLAG_RECORDABLE);
		if (mEncodeType == 2) {
			// The type 2 path renders into a Surface wrapping mH265SurfaceTexture, so
			// setH265SurfaceTexture must be called before recording starts.
			mInputWindowSurface = new HCWindowSurface(mEglCore, new Surface(mH265SurfaceTexture), true);
		} else {
			mInputWindowSurface = new HCWindowSurface(mEglCore, mVideoEncoder.getInputSurface(), true);
		}
		mInputWindowSurface.makeCurrent();

		mFullScreen = new HCFullFrameRect(new HCTexture2dProgram(HCTexture2dProgram.ProgramType.TEXTURE_EXT));

		isSqare = false;
		// Square sizes are stretched to 16:9 after the encoder was created with the square size.
		// Width 720 in mode 1 gives height (720 / 9) × 16 = 1280; integer division makes 1000 give
		// 111 × 16 = 1776.
		if (m_config.mHeight == m_config.mWidth) {
			isSqare  = true;
			
			if (mRecordingMode == 2) {
				m_config.mWidth = (m_config.mHeight / 9) * 16;
			} else {
				m_config.mHeight = (m_config.mWidth / 9) * 16;
			}
		}
	}

	/**
	 * Forwards the type to the current encoder if one exists; the stored value is used by the next
	 * prepareEncoder.
	 */
	public void setEncodeType(int encodeType) {
		RecorderLogger.i(TAG, "HCTextureMovieEncoder-----setEncodeType()--------"+"mEncodeType:"+encodeType);
		this.mEncodeType=encodeType;
		if (mVideoEncoder!=null)
			mVideoEncoder.setEncodeType(encodeType);
	}

	/**
	 * Releases encoder resources.
	 */
	private void releaseEncoder() {
		// The encoder and GL objects are released before the EGL core they depend on.
		RecorderLogger.i(TAG, "HCTextureMovieEncoder-----releaseEncoder()--------");

		if (mVideoEncoder != null) {
			mVideoEncoder.release();
			mVideoEncoder = null;
		}
		if (m_gpubeauty != null) {
			m_gpubeauty.onDestroy();
			m_gpubeauty = null;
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

		// shutdown then awaitTermination lets queued publish tasks finish before the queues they
		// use are cleared and nulled.
		if (mEncodeExecutor != null) {
			mEncodeExecutor.shutdown();
			try {
				mEncodeExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mEncodeExecutor = null;
		}

		if (mInputQueue != null) {
			mInputQueue.clear();
			mInputQueue = null;
		}

		if (mOutputQueue != null) {
			mOutputQueue.clear();
			mOutputQueue = null;
		}
	}

	EncoderConfig m_config;

	/**
	 * Forwards the new size to the recorder; nothing in this class is resized here.
	 */
	public void updateResolution(int inWidth, int inHeight) {
		RecorderLogger.i(TAG, "HCTextureMovieEncoder-----updateResolution()--------");
		m_publish.updateResolutionRatio(inWidth, inHeight);

	}

	/**
	 * While set, handleFrameAvailable drops frames.
	 */
	public void setHasUpdateResolution(boolean hasUpdateResolution) {
		this.hasUpdateResolution = hasUpdateResolution;
	}

	/**
	 * Frames are dropped at the top of handleFrameAvailable until resumeEncoder clears the flag.
	 */
	public void pauseEncoder() {
		pauseEncoderFlag = true;
		RecorderLogger.i(TAG, "LiveCloud ----HCTextuteMovieEncoder-----pauseEncoder()+pauseEncoderFlag:"+pauseEncoderFlag);
	}
	public void resumeEncoder(){
		RecorderLogger.i(TAG, "LiveCloud ----HCTextuteMovieEncoder-----resumeEncoder()+pauseEncoderFlag:"+pauseEncoderFlag);

		pauseEncoderFlag = false;
}
	/**
	 * The texture id is read by YuvConverter in publishData; the SurfaceTexture backs the type 2
	 * window surface and is latched each frame.
	 */
	public void setH265SurfaceTexture( int textureId, SurfaceTexture surfaceTexture) {
		mH265TextureId=textureId;
		mH265SurfaceTexture=surfaceTexture;
	}
}
