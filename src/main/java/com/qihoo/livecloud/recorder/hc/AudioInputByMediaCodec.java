/*
 * Turns raw PCM chunks into AAC samples written to a shared MediaMuxer. muxerWriteData is the
 * entry point: its first call sizes a pool of byte arrays, builds a one-thread executor,
 * configures and starts the encoder and launches a loop thread. Later calls copy each chunk into a
 * pooled array and put it on a small output queue while encoding is on. The loop thread takes
 * chunks from that queue and encodes them one at a time, draining encoded output into the muxer
 * before each new input. setMuxer blocks until the first muxerWriteData call has created the
 * encoder, and no data is queued until both setMuxer and start have been called.
 */
package com.qihoo.livecloud.recorder.hc;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.qihoo.livecloud.tools.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Encodes PCM audio data to AAC with MediaCodec and writes the encoded samples to a MediaMuxer.
 */
@SuppressLint("NewApi")
public class AudioInputByMediaCodec {
	private static final String TAG = "AudioInput";
	private static final int QUEUE_NUM = 5;// Queque queue number
	private static final int QUEUE_FRAME = 3;// Max number of frames waiting to be encoded
	public static final int FRAME_RATE = 25;

	/**
	 * Byte length of each pooled array, taken from the size passed to the first muxerWriteData
	 * call.
	 */
	private int packageSize = 0;

	private boolean isMute = false;
	/**
	 * Pool of reusable arrays with capacity QUEUE_NUM; an array whose length differs from the
	 * chunk size is replaced by a new one.
	 */
	private LinkedBlockingQueue<byte[]> mInputQueue = null;
	/**
	 * Filled chunks waiting for the loop thread; muxerWriteData lets at most QUEUE_FRAME (3) wait
	 * here, so a fourth chunk arriving while three are queued is dropped.
	 */
	private LinkedBlockingQueue<byte[]> mOutputQueue = null;

	private ExecutorService mEncodeExecutor = null;
	/**
	 * isRecording keeps the loop thread alive, while isEncoding decides whether chunks are queued
	 * and encoded; a chunk taken while isEncoding is false is discarded.
	 */
	private AtomicBoolean isRecording = new AtomicBoolean(false);
	private boolean isEncoding = false;// Whether incoming data is encoded

	private AtomicBoolean hasRecorded = new AtomicBoolean(false);

	private final String AUDIO_MIME_TYPE = "audio/mp4a-latm"; // AAC
	
	private MediaCodec mAudioEncoder;
	private MediaCodec.BufferInfo mAudioBufferInfo = new MediaCodec.BufferInfo();
	private MediaMuxer mMuxer;
	private int mAudioTrackIndex;

	public final Object saveAudioAndVideo_lock = new Object();


	public static final int SAMPLE_RATE = 44100; // 音频采样率44.1khz
	public static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO; // 单声道
	public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	public static final int FRAMES_PER_BUFFER = 24;
	public static long US_PER_FRAME;
	public int samples_per_frame  = 1024 * 2;
	
	public boolean illegalState = false;
	private boolean initDone = false;
	/**
	 * Last timestamp in microseconds written to the muxer; drainEncoder moves each later sample
	 * past it.
	 */
	private long writeTimeStamp = 0;
	public void init(){
		
	}
	/**
	 * The loop thread ends within one 40 ms poll. initDone is not reset here, so later
	 * muxerWriteData calls do not rebuild the queues and, with both queues null, queue nothing.
	 */
	public void unInit(){
		isRecording.set(false);
		isEncoding = false;
		finishEncode = true;
		if (mInputQueue != null){
			mInputQueue.clear();
		}
		if (mOutputQueue != null){
			mOutputQueue.clear();
		}
		mInputQueue = null;
		mOutputQueue = null;
	}
	private AudioManager audioManager;
	public void start(){
		isEncoding = true;
	}
	public void pauseTansport(){
		isEncoding = false;
	}
	private long pauseStartTime = 0;
	/**
	 * Total nanoseconds spent paused; after a 2 s pause each sample time is System.nanoTime()
	 * minus 2,000,000,000.
	 */
	private long pausedTime = 0;
	public void pauseRecord(){
		pauseStartTime = System.nanoTime();
		pauseTansport();
	}
	public void resumeRecrod(){
		// Paused time is left out of the audio timestamps, as the video frames leave it out.
		if (pauseStartTime != 0) {
			pausedTime += System.nanoTime() - pauseStartTime;
			pauseStartTime = 0;
		}
		start();
	}
	/**
	 * Waits without limit for a running encode task, then stops and releases the encoder; this
	 * only happens when an executor exists, that is after the first muxerWriteData call. The loop
	 * thread keeps polling until unInit clears isRecording.
	 */
	public void stop() {
		if(Logger.LOG_ENABLE)
			Logger.d(TAG, "audio stop start");
		isEncoding = false;
		if (mEncodeExecutor != null) {
			mEncodeExecutor.shutdown();
			try {
				mEncodeExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mEncodeExecutor = null;
			if (mAudioEncoder != null) {
				try {
					mAudioEncoder.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mAudioEncoder.release();
			}
		}
		if(Logger.LOG_ENABLE)
			Logger.d(TAG, "audio stop end");
	}

	public boolean isMute() {
		return isMute;
	}

	public void setMute(boolean isMute) {
		this.isMute = isMute;
	}


	public boolean isEncoding() {
		return isEncoding;
	}

	/**
	 * Runs only while mInputQueue is null; fills the pool with QUEUE_NUM (5) arrays of packageSize
	 * bytes.
	 */
	private void initQueue() {
		if (null == mInputQueue) {
			mInputQueue = new LinkedBlockingQueue(QUEUE_NUM);
			for (int i = 0; i < QUEUE_NUM; i++) {
				byte[] b = new byte[packageSize];
				mInputQueue.offer(b);
			}
			mOutputQueue = new LinkedBlockingQueue(QUEUE_NUM);
		}
	}

	/**
	 * Queues and executor must exist before the loop thread starts reading them, and the encoder
	 * is prepared before the thread can submit work to it.
	 */
	private void initAudioRecord(int packageSize, int channelCount, int audioBitRate, int audioSampleRate) {
		if (this.packageSize != packageSize) {
			this.packageSize = packageSize;
		}
		initQueue();
		if (mEncodeExecutor == null) {
			mEncodeExecutor = Executors.newFixedThreadPool(1);
		}
		prepareEncoder(channelCount, audioBitRate, audioSampleRate);
		startRecord();
	}

	private void startRecord() {
		if (isRecording.get()) {
			return;
		}
		isRecording.set(true);
		// This loop waits for filled data and submits one encode task per buffer, waiting for
		// that task to finish before taking the next buffer.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					while (isRecording.get()) {
						LinkedBlockingQueue<byte[]> queue = mOutputQueue;
						// The 40 ms timeout (1000 / 25) lets the loop notice a cleared
						// isRecording; the field is read once into a local because unInit can set
						// it to null.
						final byte[] data = queue != null ? queue.poll(1000 / FRAME_RATE, TimeUnit.MILLISECONDS) : null;
						if(isEncoding){
							if (data != null
									&& mEncodeExecutor != null
									&& !mEncodeExecutor.isShutdown()) {
								// get() blocks until the task ends, so at most one chunk is
								// encoded at a time, and an exception from the task ends the loop
								// through the catch below.
								mEncodeExecutor.submit(new Runnable() {
									@Override
									public void run() {
										// Feed queued PCM data to the encoder
										if(mOutputQueue != null && isRecording.get()){
												if(isEncoding && data != null){
													_offerAudioEncoder(data,System.nanoTime() - pausedTime);
												}
										}
									}
								}).get();
							}
						}
					}
				} catch (Exception e) {
					if(Logger.LOG_ENABLE) Logger.e(TAG, "drop audio,Exception = " +e.getMessage());
					e.printStackTrace();
				}
				if(Logger.LOG_ENABLE) Logger.e(TAG, "drop audio,exit");
				isEncoding = false;
				isRecording.set(false);
			}
		};
		thread.setName("RecorderAudioInput");
		thread.start();
	}

	/**
	 * Exceptions are only printed, so a failure leaves mAudioEncoder null or unstarted; addTrack
	 * keeps waiting while it is null.
	 */
	private void prepareEncoder(int channelCount, int audioBitRate, int audioSampleRate) {
		try {
			MediaFormat audioFormat = new MediaFormat();
			audioFormat.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE);
			audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, audioSampleRate);
			audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
			// The bit rate is the constant 128000 bit/s, and the input size key asks for buffers
			// of 16384 bytes.
			audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
			audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE , 1024 * 16);
			try {
				mAudioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);
			} catch (IOException e) {
				e.printStackTrace();
			}
			mAudioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mAudioEncoder.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When illegalState is true the muxer is not stored and no track is added, so muxerWriteData
	 * keeps discarding data.
	 */
	public void setMuxer(MediaMuxer mMuxer) {
		if(illegalState) {
			if(Logger.LOG_ENABLE)  Logger.e(TAG, "Audio-----setMuxer()----illegalState--:"+illegalState);
			return;
		}
		this.mMuxer = mMuxer;
		addTrack();
	}

	/**
	 * Tracks can only be added to a MediaMuxer before it is started; this polls every 50 ms until
	 * another thread's first muxerWriteData call has created the encoder.
	 */
	public void addTrack() {
		while (mAudioEncoder == null){
			try {
				if(Logger.LOG_ENABLE)   Logger.e(TAG, "Audio-----addTrack()----Thread.sleep(20)--");
				Thread.sleep(50);
			} catch (InterruptedException e) {
				    e.printStackTrace();
				}
		}
		// Takes the output format before any output has been drained, so the track gets whatever
		// format the encoder reports at that time; its AAC-LC config, which comes only with the
		// first output, is made from the sample rate and channel count.
		MediaFormat newaudioFormat = mAudioEncoder.getOutputFormat();
		if (!newaudioFormat.containsKey("csd-0")) {
			// Position in the MPEG-4 sampling-frequency table; 44100 gives 4, and a rate not in
			// the list gives -1.
			int rateIndex = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
					.indexOf(newaudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
			int channels = newaudioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			// Two-byte AudioSpecificConfig: 5 bits object type 2, 4 bits rate index, 4 bits
			// channel count. For 44100 Hz mono, rateIndex 4 and channels 1 give 0x10 | 2 = 0x12
			// and 0 << 7 | 1 << 3 = 0x08.
			newaudioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) (0x10 | rateIndex >> 1), (byte) ((rateIndex & 1) << 7 | channels << 3)}));
		}
		mAudioTrackIndex = mMuxer.addTrack(newaudioFormat);
		if(Logger.LOG_ENABLE) Logger.e(TAG , "-----addTrack------mAudioTrackIndex:"+mAudioTrackIndex);
	}

	boolean finishEncode = false;
	boolean noEncode = false;
	/**
	 * Called from the executor thread, so encoder input is fed serially; once the end-of-stream
	 * buffer is queued noEncode stays true and no further input is accepted.
	 */
	private void _offerAudioEncoder(byte[] input,long presentationTimeNs) {
		if(noEncode) return;
		int inputBufferIndex;
		if(audioStartTime == 0)
			audioStartTime = presentationTimeNs;
		if(Logger.LOG_ENABLE) Logger.e(TAG, "*****presentationTimeNs:"+presentationTimeNs);
		totalInputAudioFrameCount++;
		audioBytesReceived += input.length;
		// Drains pending output first without waiting for end of stream, so encoded samples reach
		// the muxer and output buffers are freed before the next input is queued.
		drainEncoder(mAudioEncoder, mAudioBufferInfo, mAudioTrackIndex, false);

		try {
			ByteBuffer[] inputBuffers = mAudioEncoder.getInputBuffers();
			// A timeout of -1 blocks until an input buffer is free.
			inputBufferIndex = mAudioEncoder.dequeueInputBuffer(-1);

			if (inputBufferIndex >= 0) {
				final ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				inputBuffer.clear();
				inputBuffer.put(input);
				// Once isRecording is false this chunk is flagged as the last one; timestamps go
				// to the codec in microseconds (nanoseconds / 1000).
				if (!isRecording.get()){
					if(Logger.LOG_ENABLE) {
						Logger.e(TAG, "EOS received in offerEncoder");
					}
					mAudioEncoder.queueInputBuffer(inputBufferIndex,0,input.length,presentationTimeNs/1000,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					noEncode = true;
					return;
				}
				mAudioEncoder.queueInputBuffer(inputBufferIndex, 0, input.length,presentationTimeNs/1000, 0);
			}

		} catch (Throwable t) {
			if(Logger.LOG_ENABLE) Logger.e(TAG, "_offerAudioEncoder exception");
			t.printStackTrace();
		}

	}

	/**
	 * Waits up to 10 ms per output buffer; with endOfStream false it returns at the first empty
	 * wait, and with true it loops until a buffer flagged end of stream arrives.
	 */
	private synchronized void drainEncoder(MediaCodec encoder,MediaCodec.BufferInfo bufferInfo,int mAudioTrackIndex ,boolean endOfStream) {
		final 	int TIMEOUT_USEC = 10000;

		ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
		if(Logger.LOG_ENABLE) Logger.e(TAG, "****presentationTimeNs1:"+bufferInfo.presentationTimeUs);
		while (true) {
			int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (!endOfStream) {
					break; // out of while
				}
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// not expected for an encoder
				encoderOutputBuffers = encoder.getOutputBuffers();
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// should happen before receiving buffers, and should only happen once
			} else if (encoderStatus < 0) {
				if(Logger.LOG_ENABLE) Logger.e(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
				// let's ignore it
			} else {
				ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
				if (encodedData == null) {
					throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
				}
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// Codec config data is not written as a sample
					bufferInfo.size = 0;
				}

				if (bufferInfo.size != 0) {
					encodedData.position(bufferInfo.offset);
					encodedData.limit(bufferInfo.offset + bufferInfo.size);
					// The lock is public so other writers to the same muxer can hold it. If the
					// last written time is 1000 us, a sample at 990 us is written at 1001 us;
					// since writeTimeStamp starts at 0, no sample is written at time 0.
					synchronized (saveAudioAndVideo_lock) {
						if(mMuxer != null ){
							// Keep timestamps strictly increasing
							if(bufferInfo.presentationTimeUs <= writeTimeStamp)
								bufferInfo.presentationTimeUs = writeTimeStamp + 1;
									{
									mMuxer.writeSampleData(mAudioTrackIndex, encodedData, bufferInfo);
									writeTimeStamp = bufferInfo.presentationTimeUs;
									}
						}
					}
					if(Logger.LOG_ENABLE) Logger.e(TAG, "-----mMuxer.writeSampleData---audio +bufferInfo.presentationTimeUs：" +bufferInfo.presentationTimeUs+ "--------bufferInfo.size:"+bufferInfo.size);
				}
				encoder.releaseOutputBuffer(encoderStatus, false);
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					if (!endOfStream) {
						if(Logger.LOG_ENABLE) Logger.e(TAG, "reached end of stream unexpectedly");
					}
					if(Logger.LOG_ENABLE) Logger.e(TAG, "****break");
					break;
				}
			}
		}
	}
	
	long audioStartTime = 0;
	long audioBytesReceived = 0;
	/**
	 * The timestamp of each encoded chunk comes from System.nanoTime, minus paused time, when its
	 * encode task runs.
	 */
	public  void muxerWriteData(ByteBuffer byteCache ,  int size,long presentationTimeUs,int channelCount, int audioBitRate, int audioSampleRate) {
		// The first call fixes the chunk size and starts everything before mMuxer is checked, so
		// setMuxer may come later.
		if(!initDone){
			initAudioRecord(size,channelCount,audioBitRate,audioSampleRate);
			initDone = true;
		}
		if(mMuxer != null ){
			byte[] mPackage = null;
			if (mInputQueue != null) {
				mPackage = mInputQueue.poll();
			}
			// Arrays handed to the encoder are not put back in the pool, so once it is empty each
			// call allocates a new array of size bytes.
			if (mPackage == null || (mPackage != null && mPackage.length != size)) {
				mPackage = new byte[size];
			}
			
			byteCache.get(mPackage, 0, size);
			// Copies size bytes from the current position, so byteCache needs that many remaining;
			// rewind then sets its position back to 0.
			byteCache.rewind();
			if(isEncoding){
				// A chunk is also put back instead of queued when the executor is missing or shut
				// down, for example after stop.
				if(mOutputQueue != null && (mOutputQueue.size()< QUEUE_FRAME) && mEncodeExecutor != null
						&& !mEncodeExecutor.isShutdown()){
					mOutputQueue.offer(mPackage);
				}else {
					if(Logger.LOG_ENABLE)	Logger.e(TAG, "drop audio,because encode long time");
					if(mInputQueue != null){
						mInputQueue.offer(mPackage);
					}
				}
			}else {
				if(mInputQueue != null){
					mInputQueue.offer(mPackage);
				}
			}
		}
	}

	int totalInputAudioFrameCount = 0;
}
