/*
 * Wraps an Android MediaCodec H.264 ("video/avc") encoder that takes frames through an input
 * Surface and hands the encoded output to a LiveCloudRecorder publisher. The constructor
 * configures and starts the codec. Each drainEncoder call queues one drain pass on a single-thread
 * executor, so passes run one after another and the frame state they share (mBufferInfo, sps_pps,
 * ltime, m_n_stamp_index) is only used on that worker. A pass caches codec-config bytes, puts them
 * in front of sync frames, takes timestamps from HCTextureMovieEncoder.g_timestamps and calls
 * videoInput. Bitrate updates arrive through recorderState on another thread and are applied by
 * the worker just before a frame is sent.
 */
package com.qihoo.livecloud.hc;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import com.qihoo.livecloud.LiveCloudRecorder;
import com.qihoo.livecloud.recorder.callback.RecorderStateCallBack;
import com.qihoo.livecloud.recorder.logUtil.RecorderLogger;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.Stats;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("NewApi")
public class HCVideoEncoderCore implements RecorderStateCallBack
{
	private static final String TAG = "VideoEncoderCore";

	private static final String MIME_TYPE = "video/avc";
	private Surface mInputSurface;// Input Surface
	private LiveCloudRecorder mPublish;

	/**
	 * Single worker thread: the drain passes queued by drainEncoder run strictly in submission
	 * order and never overlap, so the frame fields below are used from this one thread.
	 */
	ExecutorService mThreadPool = Executors.newSingleThreadExecutor();

	/**
	 * Returns the encoder's input surface.
	 */
	public Surface getInputSurface()
	{
		return this.mInputSurface;
	}

	private MediaCodec mEncoder;
	private MediaCodec.BufferInfo mBufferInfo;

	private int iframeInterval;
	private int mEncodeType;
	private int mBitRate;
	private int mFps;
	private int mHeight;
	private int mWidth;
	/**
	 * Bitrate from the previous recorderState call. It starts at the configured bitrate, so the
	 * first reported change is measured against that value.
	 */
	private int mLastSdkBitrate = 0;

	public void SetPublish(LiveCloudRecorder publish)
	{
		// Registers this object as the recorder's state callback, which is how bitrate events
		// reach recorderState. publish must not be null.
		this.mPublish = publish;
		mPublish.setRecorderStateCallBack(this);
	}

	public HCVideoEncoderCore(int width, int height, int bitRate, int fps,
			int iframeInterval, File outputFile, int recordingMode,
			int encodeType)
	{
		// A failure while creating, configuring or starting the codec is only logged. Fields set
		// before the failure keep their values, so mEncoder or mInputSurface can be left null, or
		// the codec left unstarted.
		try
		{
			this.mEncodeType = encodeType;
			mBufferInfo = new MediaCodec.BufferInfo();
			RecorderLogger.i(TAG, "VideoEncoderCore width : " + width
					+ " height : " + height);
			MediaFormat format = null;
			format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
			this.mWidth = width;
			this.mHeight = height;
			// COLOR_FormatSurface makes the codec read frames rendered onto the Surface returned
			// by getInputSurface instead of queued input buffers.
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
					MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframeInterval);
			this.iframeInterval = iframeInterval;
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			RecorderLogger.i(TAG, "format: " + format);

			this.mBitRate = bitRate;
			this.mFps = fps;

			mLastSdkBitrate = bitRate;

			// Create a MediaCodec encoder, and configure it with our format.
			// Get a Surface

			// 根据配置参数创建编码器
			mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
			// createInputSurface is only valid after configure and before start, so these three
			// calls must keep this order.
			mEncoder.configure(format, null, null,
					MediaCodec.CONFIGURE_FLAG_ENCODE);
			// 获取一个Surface，该Surface用于MediaCodec获取OpenGL绘制的数据
			mInputSurface = mEncoder.createInputSurface();
			// 开始编码
			mEncoder.start();

		} catch (Throwable e)
		{
			RecorderLogger.e(TAG, "---e: " + e.toString());
		}
	}

	/**
	 * Releases encoder resources.
	 */
	public void release()
	{
		// The executor is shut down here, so drainEncoder cannot be used after release.
		RecorderLogger.i(TAG, "releasing encoder objects");

		try
		{
			// The executor stops before the encoder, so no queued drain task touches a released
			// codec. shutdownNow interrupts a task that is already running, and release waits for it.
			mThreadPool.shutdownNow();
			mThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);

			// MediaCodec needs stop before release. Setting the field to null lets
			// setMediaCodecBitrate detect that the encoder is gone.
			if(mEncoder != null){
				mEncoder.stop();
				mEncoder.release();
				mEncoder = null;
			}

		} catch(Throwable e){
			// On failure both references are dropped anyway, so later callers see a null encoder
			// and a null executor.
			mEncoder = null;
			mThreadPool = null;
		}
	}

	/**
	 * Latest codec-config bytes (for H.264, the SPS and PPS). They are written when a config
	 * buffer arrives and placed in front of every sync frame after that.
	 */
	byte[] sps_pps = null;

	/**
	 * Index into the HCTextureMovieEncoder.g_timestamps ring. It wraps to 0 at TIME_STAMP_LEN and
	 * advances once for each frame drained while a publisher is set.
	 */
	private int m_n_stamp_index = 0;
	/**
	 * Wall-clock time of the previous encoded frame, 0 until the first one. It is only used to log
	 * gaps between frames.
	 */
	long ltime = 0;
	long tmptime = 0;

	int interval = 0;

	/**
	 * Drains pending encoder output on the worker thread and forwards the
	 * encoded frames to the publisher.
	 * <p>
	 * If endOfStream is set, EOS is sent to the encoder first and draining
	 * continues until EOS is seen on the output.
	 */
	public void drainEncoder(boolean endOfStream)
	{
		final boolean end_of_stream = endOfStream;
		mThreadPool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Each dequeue waits at most 10,000 µs, that is 10 ms, for output.
				final int TIMEOUT_USEC = 10000;
				if (end_of_stream)
				{
					if (Logger.LOG_ENABLE)
					{
						RecorderLogger.d(TAG, "sending EOS to encoder");
					}
					// After this call the codec accepts no more Surface input and eventually emits
					// a buffer flagged END_OF_STREAM, which ends the loop below.
					mEncoder.signalEndOfInputStream();
				}
				ByteBuffer[] encoderOutputBuffers = null;
				try
				{
					// The buffer array is fetched once per pass. If the fetch fails it stays null,
					// and the first real output buffer then ends the pass without being read.
					encoderOutputBuffers = mEncoder.getOutputBuffers();
				} catch (Throwable e)
				{
				}
				while (true)
				{
					// The value -1 equals MediaCodec.INFO_TRY_AGAIN_LATER, so a dequeue that
					// throws is handled as "no output yet".
					int encoderStatus = -1;
					try
					{
						encoderStatus = mEncoder.dequeueOutputBuffer(
								mBufferInfo, TIMEOUT_USEC);
					} catch (Throwable e)
					{
					}
					// With no EOS pending, an empty queue ends the pass and frees the worker for
					// the next queued pass. With EOS pending, the loop keeps polling every 10 ms
					// until the EOS buffer shows up.
					if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
					{
						// no output available yet
						if (!end_of_stream)
						{
							break; // out of while
						} else
						{
							if (Logger.LOG_ENABLE)
							{
								RecorderLogger
										.e(TAG,
												"no output available, spinning to await EOS");
							}
						}
					} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
					{
						// not expected for an encoder
						try
						{
							// When the codec reports a new output buffer array, it is fetched
							// again so that status indices keep pointing at the right buffers.
							encoderOutputBuffers = mEncoder.getOutputBuffers();
						} catch (Throwable e)
						{
							encoderOutputBuffers = null;
						}
					} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
					{
					} else if (encoderStatus < 0)
					{
						// let's ignore it
						if (Logger.LOG_ENABLE)
						{
							RecorderLogger
									.e(TAG,
											"unexpected result from encoder.dequeueOutputBuffer: "
													+ encoderStatus);
						}
					} else
					{
						ByteBuffer encodedData = null;
						if (encoderOutputBuffers != null){
							// A non-negative status is an index into the output buffer array.
							encodedData = encoderOutputBuffers[encoderStatus];
							if (encodedData != null)
							{
								// A codec-config buffer is stored in sps_pps and not sent on its
								// own. Setting size to 0 below makes the send block skip it, but
								// the buffer is still released further down.
								if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
								{
									if (Logger.LOG_ENABLE)
									{
										RecorderLogger.e(TAG,
												"ignoring BUFFER_FLAG_CODEC_CONFIG");
									}
									if (mBufferInfo.size > 0)
									{
										if (Logger.LOG_ENABLE)
										{
											RecorderLogger
													.e(TAG, "H264NT_config");
										}
										// 获取sps pps
										final byte[] outData = new byte[mBufferInfo.size];
										encodedData.get(outData);
										sps_pps = new byte[outData.length];
										System.arraycopy(outData, 0, sps_pps, 0,
												outData.length);
									}
									mBufferInfo.size = 0;
								}

								if (mBufferInfo.size != 0)
								{
									// Position and limit are set so that only the payload bytes
									// from offset to offset+size are copied out.
									encodedData.position(mBufferInfo.offset);
									encodedData.limit(mBufferInfo.offset
											+ mBufferInfo.size);
									final byte[] outData = new byte[mBufferInfo.size];
									encodedData.get(outData);
									int n_intevl = 0;
									if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0)
									{
										// 如果是关键帧在之前加上sps，pps
										final byte[] sendData = new byte[sps_pps.length
												+ outData.length];
										System.arraycopy(sps_pps, 0, sendData, 0,
												sps_pps.length);
										System.arraycopy(outData, 0, sendData,
												sps_pps.length, outData.length);
										try
										{
											// Frame-gap check: the first frame only sets ltime.
											// Each later frame logs a lag when 67 ms or more have
											// passed since the previous frame, then resets ltime.
											// This affects logging only.
											if (ltime == 0)
											{
												ltime = System
														.currentTimeMillis();
											} else
											{
												n_intevl = (int) (System
														.currentTimeMillis() - ltime);
												if (n_intevl >= 67) {
													if (Logger.LOG_ENABLE) {
														RecorderLogger.d(TAG,
																"lag is "
																		+ n_intevl);
													}
												}
												ltime = System
														.currentTimeMillis();
											}

											if (Logger.LOG_ENABLE)
											{
												RecorderLogger.d(TAG,
														"no key frame");
											}
											if (mPublish != null)
                                            {

                                                    // The ring index is wrapped before it is read; an
                                                    // index equal to TIME_STAMP_LEN starts again at 0.
                                                    if (m_n_stamp_index >= HCTextureMovieEncoder.TIME_STAMP_LEN)
                                                    {
                                                        m_n_stamp_index = 0;
                                                    }
                                                    long n_time_stamp = HCTextureMovieEncoder.g_timestamps[m_n_stamp_index];
                                                    // A slot holding 0 or less is replaced by the
                                                    // current time. A stored value more than 1000 ms
                                                    // away from now is logged but still used.
                                                    if (n_time_stamp <= 0)
                                                    {
                                                        n_time_stamp = System
                                                                .currentTimeMillis();
                                                    } else
                                                    {
                                                        if (Math.abs(n_time_stamp
                                                                - System
                                                                .currentTimeMillis()) > 1000)
                                                        {
                                                            if (Logger.LOG_ENABLE)
                                                            {
                                                                RecorderLogger
                                                                        .e(TAG,
                                                                                "timestamp err!!!");
                                                            }
                                                        }
                                                    }

                                                    // 根据最新的主码率，修改编码器的码率。
                                                    adj();

                                                    // Only encode type 1 forwards data. With any other
                                                    // type the frame is drained and discarded, but the
                                                    // ring index still advances.
                                                    if (mEncodeType == 1)
                                                    {
                                                        mPublish.videoInput(sendData, sendData.length, n_time_stamp);
                                                    }

                                                    m_n_stamp_index++;
                                            }

										} catch (Throwable e)
										{
										}
									} else
									{
										// Non-sync frames go through the same gap, timestamp and
										// bitrate steps, but are sent without the sps_pps prefix.
										try
										{
											if (ltime == 0)
											{
												ltime = System
														.currentTimeMillis();
											} else
											{
												n_intevl = (int) (System
														.currentTimeMillis() - ltime);
												if (n_intevl >= 67) {
													if (Logger.LOG_ENABLE) {
														RecorderLogger.e(TAG,
																"lag is "
																		+ n_intevl);
													}
												}
												ltime = System
														.currentTimeMillis();
											}

											if (Logger.LOG_ENABLE)
											{
												Logger.d(TAG, "key frame");
											}
											if (mPublish != null)
											{

													if (m_n_stamp_index >= HCTextureMovieEncoder.TIME_STAMP_LEN)
													{
														m_n_stamp_index = 0;
													}
													long n_time_stamp = HCTextureMovieEncoder.g_timestamps[m_n_stamp_index];
													if (n_time_stamp <= 0)
													{
														n_time_stamp = System
																.currentTimeMillis();
													} else
													{
														if (Math.abs(n_time_stamp
																- System
																.currentTimeMillis()) > 1000) {
															if (Logger.LOG_ENABLE) {
																RecorderLogger
																		.e(TAG,
																				"------------timestamp err!!!---------------");
															}
														}
													}

													// 根据最新的主码率，修改编码器的码率。
													adj();

													if (mEncodeType == 1)
	                                                {
														mPublish.videoInput(outData, outData.length, n_time_stamp);
	                                                }
													m_n_stamp_index++;
											}

										} catch (Throwable e)
										{
										}
									}
									if (Logger.LOG_ENABLE)
									{
										RecorderLogger.d(TAG, "sent "
												+ mBufferInfo.size
												+ " bytes to muxer, ts="
												+ mBufferInfo.presentationTimeUs);
									}
								}
								// Every dequeued buffer that reaches this point, config buffers
								// included, goes back to the codec here. Without this step the
								// encoder would run out of output buffers.
								try
								{
									mEncoder.releaseOutputBuffer(encoderStatus,
											false);
								} catch (Throwable e)
								{
								}
								// The END_OF_STREAM flag stops the pass whether or not this call
								// requested EOS.
								if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
								{
									if (!end_of_stream)
									{
										if (Logger.LOG_ENABLE)
										{
											RecorderLogger
													.d(TAG,
															"reached end of stream unexpectedly");
										}
									} else
									{
										if (Logger.LOG_ENABLE)
										{
											RecorderLogger.d(TAG,
													"end of stream reached");
										}
									}
									break; // out of while
								}
							} else
							{
								// A null entry in the buffer array ends the pass.
								break; // out of while
							}


						} else
						{
							// A missing buffer array also ends the pass, at the first real output
							// buffer.
							break; // out of while
						}

					}
				}
			}

		});

	}

	@Override
	public void recorderState(int sessionId, int event, int param) {
		if (Logger.LOG_ENABLE)
		{
			RecorderLogger.i(TAG,"recorderState sessionId=" + sessionId + " event=" + event + " param=" + param);
		}

		// param is the new target bitrate. It is queued for the encoder before the stats report
		// below.
		setMediaCodecBitrate(param);

		// The report needs the publisher's config for its session id, so it is skipped when there
		// is no publisher or config.
		if(mPublish != null && mPublish.getConfig() != null){
			StringBuffer stringBuffer = new StringBuffer();

			// Change since the previous call. For example, a previous value of 800000 and param
			// 600000 give -200000, which is sent as both b_c_bps and b_c_sdk_bps next to the
			// configured mBitRate, fps and size.
			int c_bit_rate = param - mLastSdkBitrate;
			stringBuffer.append("b_sdk_bps=").append(param)
					.append("&b_bps=").append(mBitRate)
					.append("&b_c_bps=").append(c_bit_rate)
					.append("&b_c_sdk_bps=").append(c_bit_rate)
					.append("&b_fps=").append(mFps)
					.append("&b_w=").append(mWidth)
					.append("&b_h=").append(mHeight);

			if (Logger.LOG_ENABLE)
			{
				RecorderLogger.d(TAG,"recorderState sessionId2=" + stringBuffer.toString());
			}
			Stats.notifyCommonStat(mPublish.getConfig().getSid(), "autobps", 401, 0,
					stringBuffer.toString());
		}

		// This runs even when no report is sent, so the next difference is always taken against
		// the latest param.
		mLastSdkBitrate = param;

	}

	/**
	 * The bitrate is not applied here. It is stored in targetBitrate, and adj() picks it up on the
	 * drain thread before the next frame is forwarded.
	 */
	private void setMediaCodecBitrate(int bitrate){
		// A null encoder means creation failed or release has run, and the request is dropped.
		if(mEncoder == null){
			RecorderLogger.e(TAG,"setMediaCodecBitrate mEncoder is null!");
			return;
		}

		// 根据最新的主码率，修改编码器的码率（在下一帧编码时生效）。
		targetBitrate.set(bitrate);

		if (Logger.LOG_ENABLE)
		{
			RecorderLogger.i(TAG,"setMediaCodecBitrate=" + bitrate + " is OK");
		}

	}

	/**
	 * Runs on the drain thread just before a frame is sent. It applies a pending bitrate through
	 * setParameters, then resets targetBitrate to -1 so the value is applied only once. A value of
	 * 0 or less is never applied.
	 */
	private void adj() {
		if (targetBitrate.get() > 0) {
			Bundle param = new Bundle();
			param.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, targetBitrate.get());
			mEncoder.setParameters(param);
			targetBitrate.set(-1);
		}
	}

	/**
	 * Pending bitrate handed from the callback thread to the drain thread; -1 means nothing is
	 * pending.
	 */
	private AtomicInteger targetBitrate = new AtomicInteger(-1);

	/**
	 * The type is read for every drained frame, so a change takes effect from the next frame; only
	 * value 1 makes frames go to the publisher.
	 */
	public void setEncodeType(int mEncodeType) {
		this.mEncodeType = mEncodeType;
		RecorderLogger.i(TAG,"setEncodeType():---mEncodeType:" + mEncodeType);
	}
}
