/*
 * Drives one live-streaming push session from a single shared instance. It wires camera and audio
 * inputs into a native `Publish` session, asks a scheduling service for server addresses, and
 * reports native events and errors to the app's `RecorderCallBack`. The expected order is
 * `staticCreate`, `setConfig`, `setCallBack`, `createSession`, `setInput`, `prepare`, then
 * `start`. `playState` is shared with the input callbacks: frames reach the encoder only after the
 * native side reports event 7, which sets `PLAY_STREAM_CONNECT`. While pushing, a one-second timer
 * samples transport counters into upload speed and frame rate. `stop` frees the session on
 * background threads, and `release` clears the shared instance.
 */
package com.qihoo.livecloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.qihoo.livecloud.cloudcontrol.CloudControlPublisher;
import com.qihoo.livecloud.recorder.Publish;
import com.qihoo.livecloud.recorder.callback.RecorderCallBack;
import com.qihoo.livecloud.recorder.callback.RecorderOutputImageCallBack;
import com.qihoo.livecloud.recorder.callback.RecorderStateCallBack;
import com.qihoo.livecloud.recorder.info.MediaTransportInfo;
import com.qihoo.livecloud.recorder.input.InputCallBack;
import com.qihoo.livecloud.recorder.input.WaterMarker;
import com.qihoo.livecloud.recorder.input.audio.AudioInput;
import com.qihoo.livecloud.recorder.input.camera.CameraInput;
import com.qihoo.livecloud.recorder.logUtil.RecorderLogger;
import com.qihoo.livecloud.recorder.setting.MediaSettings;
import com.qihoo.livecloud.recorder.setting.PublishSettings;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.LiveCloudConfig;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.Schedule;
import com.qihoo.livecloud.tools.ScheduleCallBack;
import com.qihoo.livecloud.tools.ServerAddrs;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.tools.Version;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Passed to the session as its callback in `createSession`, so native events arrive in
 * `recorderState` and `onEncodedMessage` and are forwarded from there.
 */
public class LiveCloudRecorder implements RecorderCallBack {

	private final static String TAG = "LiveCloudRecorder";
	/**
	 * Created lazily in `createSession` and set to null in `stop`, which is why nearly every
	 * method checks it before use.
	 */
	private Publish mPublish = null;

	private CameraInput mVideoInput = null;
	private InputCallBack mVideoInputCallBack = null;

	private AudioInput mAudioInput = null;
	private InputCallBack mAudioInputCallBack = null;


	/**
	 * Values held in `playState`. `createSession` sets INIT, `start` sets START, native event 7
	 * sets STREAM_CONNECT, `pauseRecorder` sets PAUSE, `stop` sets STOP and `release` returns to
	 * UNINIT. Only STREAM_CONNECT lets captured frames reach the encoder.
	 */
	public static final int PLAY_LIVE_UNINIT = 0;
	public static final int PLAY_LIVE_INIT = 1;
	public static final int PLAY_LIVE_START = 2;
	public static final int PLAY_STREAM_CONNECT = 3;
	public static final int PLAY_LIVE_PAUSE = 4;
	public static final int PLAY_LIVE_STOP = 5;

	private RecorderCallBack callBack;
	private RecorderOutputImageCallBack recorderOutputImageCallBack;
	private RecorderStateCallBack recorderStateCallBack;

	private int playState = PLAY_LIVE_UNINIT;
	/**
	 * The one instance handed out by `staticCreate`; `release` nulls it so the next `staticCreate`
	 * builds a fresh recorder.
	 */
	private static LiveCloudRecorder mCloudRecorder = null;
	private LiveCloudConfig mLiveCloudConfig;
	private MediaSettings mMediaSettings;

	/**
	 * Scheduling endpoint. `prepare` replaces it unless `test_setSchedulingUrl` was called or the
	 * config's cid contains "democlient".
	 */
	private String mUrl = "http://g2.live.example/";
	private int mProto = 1;
	private String mStreamType = "all";
	private View displayView = null;

	/**
	 * When true, `prepare` skips scheduling, `connect` calls `respawn` with the data from
	 * `setRespawn`, and `stop` skips `Schedule.scheduleDestroy`.
	 */
	private boolean mResumePush = false;

	private LiveCloudRecorder(boolean isResumePush) {
		mResumePush = isResumePush;
		RecorderLogger.i(TAG, "mResumePush=" + mResumePush);
	}

	private PublishSettings mPublishSettings = null;

	/**
	 * The flag only takes effect when the instance is first created; a later call returns the
	 * existing instance with its earlier `mResumePush`. The stats libraries and cloud-control
	 * settings are re-applied on every call.
	 */
	public static LiveCloudRecorder staticCreate(boolean isResumePush) {
		if (mCloudRecorder == null) {
			mCloudRecorder = new LiveCloudRecorder(isResumePush);
		}
		Stats.coreOpenLuaLib("");
		Stats.coreOpenUdxLib("");
		setCloudControl();
		Version.check("2.0.1.0");
		return mCloudRecorder;
	}

	private final static String VERSION = "0.0.0.0";

	public static String getVersion() {
		return VERSION;
	}

	/**
	 * Only the application context is handed on, so the native side never holds the caller's own
	 * context object.
	 */
	public static LiveCloudRecorder staticCreate(Context context, boolean isResumePush) {
		mCloudRecorder = staticCreate(isResumePush);

		if (context != null) {
			setAppContextToPublish(context.getApplicationContext());
		}
		return mCloudRecorder;
	}

	/**
	 * Process-wide native setup, independent of any instance; `unInit` is its counterpart.
	 */
	public static int init() {
		RecorderLogger.i(TAG, "init()");
		return Publish.initPublish();
	}

	private boolean mSetScheduleUrl = false;

	/**
	 * If the JSON from `CloudControlManager` does not parse into a `CloudControlPublisher`,
	 * nothing is passed to `Publish`.
	 */
	public static void setCloudControl() {
		RecorderLogger.i(TAG, "setCloudControl()");
		CloudControlPublisher mCloudControlPublisher = CloudControlPublisher.fromJsonString(CloudControlManager.getInstance().getConfigJson());
		if (mCloudControlPublisher != null) {
			RecorderLogger.i(TAG, "RecorderSettings： " + mCloudControlPublisher.toString());
			Publish.setCloudontrol(mCloudControlPublisher);
		}
	}

	public static void setAppContextToPublish(Context context) {
		RecorderLogger.i(TAG, "setAppContextToPublish");
		Publish.setAppContextToPublish(context);
	}

	public static int unInit() {
		RecorderLogger.i(TAG, "unInit");
		return Publish.unInitPublish();
	}


	/**
	 * Needs `setConfig` first, or it throws. A stats session is opened under the config's sid,
	 * tagged with module and SDK/native versions. The native result counts as success only when
	 * positive; only then is this object registered as the session callback and the state moved to
	 * INIT. On failure `start` does nothing.
	 */
	public int createSession(PublishSettings setting) throws NullPointerException {
		RecorderLogger.i(TAG, "createSession");
		if (setting == null) {
			RecorderLogger.e(TAG, "Publishsetting is null");
			throw new NullPointerException("Publishsetting is null");
		}
		if (mLiveCloudConfig == null) {
			RecorderLogger.e(TAG, "LiveCloudConfig is null");
			throw new NullPointerException("LiveCloudConfig is null");
		}
		{
			String sid = mLiveCloudConfig.getSid();
			
			Map<String, String> ext = new HashMap<String, String>();
			ext.put("module", "recorder");
			ext.put("sdk_ver", getVersion());
			ext.put("so_ver", getNativeVersion());
			
			Stats.sessionStart(sid, mLiveCloudConfig.getUid(),
					mLiveCloudConfig.getCid(), mLiveCloudConfig.getNet(),
					mLiveCloudConfig.getSn(), ext);
		}
		RecorderLogger.i(TAG, "cid=" + mLiveCloudConfig.getCid());
		if (mPublish == null) {
			mPublish = new Publish();
		}
		// Stored whatever the native result, because `prepare` reads `getOnlyToFile` from it.
		mPublishSettings = setting;
		int ret = mPublish.createPublishSesion(setting);
		if (ret > 0) {
			mPublish.setPublishCallBack(this);
			playState = PLAY_LIVE_INIT;
		}
		return ret;
	}

	public static String getNativeVersion() {
		return Publish.getNativeVersion();
	}

	/**
	 * Defaults to h264 at the "sd" rate, using the current stream type.
	 */
	public int prepare() {
		return prepare("h264", "sd", mStreamType);
	}

	/**
	 * Always returns -1. Scheduling results arrive asynchronously through the `ScheduleCallBack`
	 * below. The method returns early, without scheduling, on a resume push or when
	 * `getOnlyToFile()` is 1. `setScheduleUserData` and `test_setProto` must be called before this
	 * to take effect.
	 */
	public int prepare(final String encodeType, String rateType, String streamType) {
		RecorderLogger.i(TAG, "prepare()---encodeType:" + encodeType + "---rateType:" + rateType + "---streamType:" + streamType);
		int ret = -1;
		if (mResumePush) {
			RecorderLogger.e(TAG, "Resume push, no need prepare.");
			return ret;
		}
		if (mLiveCloudConfig == null) {
			RecorderLogger.e(TAG, "LiveCloudConfig is null");
			throw new NullPointerException("LiveCloudConfig is null");
		}

		if (mPublishSettings == null) {
			RecorderLogger.e(TAG, "Publishsetting is null");
			throw new NullPointerException("Publishsetting is null");
		}

		if (mPublishSettings.getOnlyToFile() == 1) {
			RecorderLogger.i(TAG, "MP4 Recorder, no need prepare.");
			return ret;
		}
		if (!mSetScheduleUrl && !getConfig().getCid().contains("democlient")) {
			mUrl = "http://g.live.example/";
		}
		RecorderLogger.i(TAG, "Schedule url is " + mUrl);
		Schedule.scheduleDoscheduling(getConfig().getSid(), mUrl, 0, "0", userData, 1, mProto, null, null, mLiveCloudConfig.getSign(), encodeType, rateType, streamType,
				new ScheduleCallBack() {
					@Override
					public void scheduleState(int enent, int errCode, String sid, final ServerAddrs serverAddrs) {
						RecorderLogger.i(TAG, "scheduleState enent=" + enent + " sid=" + sid+ "----errCode:"+errCode);
						if ((serverAddrs != null) && Logger.LOG_ENABLE) {
							Logger.e(TAG, serverAddrs.toString());
						}
						// Event 4 with proto 2 or 3 records the encode type: "h265" is kept,
						// anything else becomes "h264". It then forwards proto, sn, app key and
						// main address. Event 5 forwards proto 0 with null addresses. Other events
						// are only logged.
						switch(enent){
						case 4:
							if ((callBack != null) && (serverAddrs != null) && (serverAddrs.getProto() == 2 || serverAddrs.getProto() == 3)) {
								if("h265".equals(serverAddrs.getEncodeType())){
									mScheduleCallbackEncodeType =serverAddrs.getEncodeType();
								}else{
									mScheduleCallbackEncodeType ="h264";
								}
								callBack.scheduleCallback(mPublish.getSessionID(), serverAddrs.getProto(), serverAddrs.getSn(), serverAddrs.getAppKey(), serverAddrs.getMainAddr());
							}
							break;
						case 5:
							if(callBack !=null){
								callBack.scheduleCallback(mPublish.getSessionID(),0, null,null,null);
							}
							break;
						}
					}
				});
		return ret;
	}
	
	/**
	 * Null until a scheduling event 4 with proto 2 or 3 has arrived.
	 */
	private String mScheduleCallbackEncodeType;
	
	public String getScheduleCallbackEncodeType() {
		return mScheduleCallbackEncodeType;
	}

	/**
	 * `ret` stays -1 when either the setting or the session is missing, so that case is also
	 * reported as error 1000 with param -1. The session id reported is 0 when there is no session.
	 */
	public void setMediaSetting(MediaSettings setting) {
		int ret = -1;
		if (setting != null && mPublish != null) {
			RecorderLogger.i(TAG, "setMediaSetting() MediaSettings=" + setting.toString());
			ret = Publish.setMediaSetting(mPublish.getSessionID(), setting);
		}
		if (ret != 0) {
			RecorderLogger.e(TAG, "setMediaSetting() ret=" + ret);
			if (mPublish != null) {
				doErrorCallback(mPublish.getSessionID(), 1000, ret,null);
			} else {
				doErrorCallback(0, 1000, ret,null);
			}
		}
	}

	/**
	 * Type 2 sets up audio only; type 0 sets up camera plus audio. For any other type only the
	 * context is stored. `mMediaSettings` is assigned before `isNeedAudioEncode` in both branches
	 * because that method reads the field and would fail while it is still null.
	 */
	public void setInput(Context context, int inputVideoType, Camera camera, MediaSettings setting) {
		if (setting == null) {
			RecorderLogger.e(TAG, "setInput() MediaSettings is null");
			throw new NullPointerException("MediaSettings is null");
		}
		RecorderLogger.i(TAG, "setInput inputVideoType=" + inputVideoType);
		mContext = context;

		if (inputVideoType == 2) {
			mMediaSettings = setting;
			setMediaSetting(setting);
			if(isNeedAudioEncode()){
				if (mAudioInput == null) {
					mAudioInput = new AudioInput();
				}
				initAudioInputCallBack();
				mAudioInput.init(context, setting);
			}
		} else if (inputVideoType == 0) {

			if (mVideoInput == null) {
				mVideoInput = new CameraInput();
			}
			
			if(camera != null){
				// The preview is started before the settings carrying this camera reach
				// `CameraInput.init`.
				camera.startPreview();
			}
			setMediaSetting(setting);
			setting.setCamera(camera);
			initVideoInputCallBack();
			mMediaSettings = setting;
			mVideoInput.init(context, setting);
			
			if(isNeedAudioEncode()){
				if (mAudioInput == null) {
					mAudioInput = new AudioInput();
				}

				initAudioInputCallBack();
				mAudioInput.init(context, setting);
			}
		}
	}
	
	/**
	 * Lets the caller choose video and audio separately; audio is still skipped when
	 * `isNeedAudioEncode` is false.
	 */
	public void setInputAndRecord(Context context, boolean useVideo, boolean useAudio, Camera camera, MediaSettings setting) {
		if (setting == null) {
			RecorderLogger.e(TAG, "MediaSettings is null");
			throw new NullPointerException("MediaSettings is null");
		}
		mContext = context;
		mMediaSettings = setting;
		setMediaSetting(setting);
		if (useVideo) {
			if (mVideoInput == null) {
				mVideoInput = new CameraInput();
			}
			setting.setCamera(camera);
			initVideoInputCallBack();
			mVideoInput.init(context, setting);
		}
		if (useAudio && isNeedAudioEncode()) {
			if (mAudioInput == null) {
				mAudioInput = new AudioInput();
			}
			initAudioInputCallBack();
			mAudioInput.init(context, setting);
		}
	}

	/**
	 * True only for input audio format 4096 combined with output format 0. This requires
	 * `mMediaSettings` to have been set by one of the input setup methods.
	 */
	private boolean isNeedAudioEncode() {
		boolean isNeedAudioEncode = (mMediaSettings.getInputAudioFormat() == 4096 && mMediaSettings
				.getOutputAudioFormat() == 0);
		RecorderLogger.i(TAG,  "---isNeedAudioEncode():" + isNeedAudioEncode);
		return isNeedAudioEncode;
	}

	@Deprecated
	private boolean doPreview(Camera camera) {
		if (displayView == null) {
			return false;
		}
		if (displayView instanceof SurfaceView) {
			try {
				camera.setPreviewDisplay(((SurfaceView) displayView).getHolder());
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		if (displayView instanceof TextureView) {
			try {
				camera.setPreviewTexture(((TextureView) displayView).getSurfaceTexture());
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}


	/**
	 * Acts only from INIT, so a second call or a call after a failed `createSession` is ignored.
	 * The inputs start before the connection exists, so their frames are dropped until event 7
	 * moves the state to STREAM_CONNECT.
	 */
	public void start() {
		RecorderLogger.i(TAG, "start");
		if (playState == PLAY_LIVE_INIT) {
			if(mLiveCloudConfig != null){
				Stats.pubOpen(mLiveCloudConfig.getSid());
			}
			initTimer();
			if (mVideoInput != null) {
				mVideoInput.start();
			}
			if (mAudioInput != null) {
				mAudioInput.start();
			}
			playState = PLAY_LIVE_START;
			connect();
		}
	}


	public synchronized void stop(int reason) {
		stop(reason, false);
	}

	private String mInfo = null;
	private int mLen = 0;

	/**
	 * Runs its teardown at most once, because the STOP check makes repeated calls skip it. Video
	 * input is torn down on the caller's thread. `mPublish` is nulled before the background free,
	 * so input callbacks that run afterwards see null and stop encoding. The timer is cancelled on
	 * every call.
	 */
	public synchronized void stop(final int reason, final boolean isSwithToHostin) {
		RecorderLogger.i(TAG, "stop");
		if (playState != PLAY_LIVE_STOP) {
			playState = PLAY_LIVE_STOP;

			if (mVideoInput != null) {
				mVideoInput.stop();
				mVideoInput.unInit();
				mVideoInput = null;
			}

			if (mVideoInputCallBack != null) {
				mVideoInputCallBack = null;
			}

			// A local copy of the reference lets the background thread free the session after the
			// field is already null.
			final Publish publish = mPublish;
			mPublish = null;
			new Thread() {
				@Override
				public void run() {
					if (publish != null) {
						publish.freePublishSesion(reason, isSwithToHostin);
					}

					if (mLiveCloudConfig != null) {
						Stats.pubDestroy(mLiveCloudConfig.getSid());
						if (!mResumePush)
							Schedule.scheduleDestroy(mLiveCloudConfig.getSid());
					}
				};
			}.start();

			new Thread() {
				@Override
				public void run() {
					if (mAudioInput != null) {
						mAudioInput.stop();
						mAudioInput.unInit();
						mAudioInput = null;
					}

					if (mAudioInputCallBack != null) {
						mAudioInputCallBack = null;
					}
				};
			}.start();
		}
		unInitTimer();
	}

	public void setCallBack(RecorderCallBack callBack) {
		RecorderLogger.i(TAG, "setCallBack");
		this.callBack = callBack;
	}

	public void setRecorderOutputImageCallBack(RecorderOutputImageCallBack recorderOutputImageCallBack) {
		RecorderLogger.i(TAG, "setRecorderOutputImageCallBack");
		this.recorderOutputImageCallBack = recorderOutputImageCallBack;
	}

	public RecorderOutputImageCallBack getRecorderOutputImageCallBack() {
		return this.recorderOutputImageCallBack;
	}

	/**
	 * Throttled to one delivery per 800 ms. With the stamp at 1000, calls at 1500 (gap 500) are
	 * ignored and a call at 1900 (gap 900) runs. It posts the last frame copied while connected,
	 * as NV21, to the single-thread executor.
	 */
	public void getSoftEncodeOutputImage() {
		RecorderLogger.i(TAG, "---getSoftEncodeOutputImage()---");
		long current = System.currentTimeMillis();

		if (current - savePicTimeStamp <= 800) {
			return;
		}
		savePicTimeStamp = current;
		savePicThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				recorderOutputImageCallBack.onOutputImage(tempOutputImage, ImageFormat.NV21, tempOutputImageWidth, tempOutputImageHeight);

			}
		});

	}

	public void setRecorderStateCallBack(RecorderStateCallBack cb) {
		recorderStateCallBack = cb;
	}

	/**
	 * Stats are closed only when the config has a non-empty sid. The executor is shut down and
	 * nulled, the snapshot copy dropped and the shared instance cleared.
	 */
	public void release() {
		RecorderLogger.i(TAG, "release");
		String sid = null;
		if (mLiveCloudConfig != null) {
			sid = mLiveCloudConfig.getSid();
		}
		if (!TextUtils.isEmpty(sid)) {
			Stats.sessionStop(sid);
			Stats.sessionDestroy(sid);
		}
		playState = PLAY_LIVE_UNINIT;
		if (displayView != null) {
			displayView = null;
		}
		if (savePicThreadPool != null) {
			savePicThreadPool.shutdownNow();
			savePicThreadPool = null;
		}
		tempOutputImage = null;
		mCloudRecorder = null;
	}
	

	/**
	 * External video push. Throughout this class the encode type flag is 1 for video and 0 for
	 * audio. Frames are dropped unless the state is STREAM_CONNECT.
	 */
	public void videoInput(byte[] data, int length, long time) {

		if (mPublish != null) {
			if (playState == PLAY_STREAM_CONNECT) {
				mPublish.encode(data, length, 1, time);
			} else {
				if (Logger.LOG_ENABLE) {
					RecorderLogger.d(TAG, "videoInput drop");
				}
			}
		}

	}
	
	/**
	 * Passes Y, U and V planes with their strides. Unlike `videoInput`, it does not check
	 * `playState`.
	 */
	public void sendH265VideoData(byte[] mYData, int mYStride, byte[] mUData, int mUStride, byte[] mVData, int mVStride,
			long time) {
		if (mPublish != null) {
			mPublish.encode2(mYData, mYStride, mUData, mUStride, mVData, mVStride, 1, time);
		}

	}

	public void audioInput(byte[] data, int audioLength, long time) {
		if (mPublish != null) {
			if (playState == PLAY_STREAM_CONNECT) {
				mPublish.encode(data, audioLength, 0, time);
			} else {
				RecorderLogger.d(TAG, "audioInput drop");
			}
		}
	}

	/**
	 * One callback object is created and reused across re-inits. Each connected frame goes to the
	 * preview callback, is copied for snapshots, and is encoded with a 4:2:0 length: 1280x720
	 * gives 1280*720*3/2 = 1,382,400 bytes. The timestamp is the wall-clock time at arrival.
	 */
	private void initVideoInputCallBack() {
		RecorderLogger.i(TAG, "initVideoInputCallBack");
		if (mVideoInput != null) {
			if (mVideoInputCallBack == null) {
				mVideoInputCallBack = new InputCallBack() {
					@Override
					public void onInput(byte[] data, int width, int height) {
						if (playState == PLAY_STREAM_CONNECT && mCloudPreviewCallback != null) {
							mCloudPreviewCallback.onPreviewFrame(data, width, height);
						}
						if (mPublish != null) {
							if (playState == PLAY_STREAM_CONNECT) {
								// A private copy, so `getSoftEncodeOutputImage` keeps the latest
								// connected frame independently of `data`.
								tempOutputImage = Arrays.copyOfRange(data, 0, data.length);
								tempOutputImageWidth = width;
								tempOutputImageHeight = height;
								mPublish.encode(data, width * height * 3 / 2, 1, System.currentTimeMillis());
							} else {
								if (Logger.LOG_ENABLE) {
									RecorderLogger.d(TAG, "drop width=" + width + " height=" + height + " type=1");
								}
							}
						}
					}

					@Override
					public void onError(int error, int param) {
					}

				};
			}
			mVideoInput.setInputCallBack(mVideoInputCallBack);
		}
	}

	/**
	 * Error code 3 triggers `pauseRecorder` and then `resumeAudioRecorder`, which destroys,
	 * rebuilds and restarts the audio input and returns the state to STREAM_CONNECT. Any other
	 * error is reported to the app as -200 with the input's code as param.
	 */
	private void initAudioInputCallBack() {
		RecorderLogger.i(TAG, "initAudioInputCallBack");
		if (mAudioInput != null) {
			if (mAudioInputCallBack == null) {
				mAudioInputCallBack = new InputCallBack() {
					@Override
					public void onInput(byte[] data, int audioLength, int noneUse) {
						if (mPublish != null) {
							if (playState == PLAY_STREAM_CONNECT) {
								mPublish.encode(data, audioLength, 0, System.currentTimeMillis());
							} else {
								if (Logger.LOG_ENABLE) {
									RecorderLogger.d(TAG, "drop audioLength=" + audioLength + " type=0");
								}
							}
						}
					}

					@Override
					public void onError(int errorCode, int param) {
						if (errorCode == 3) {
							pauseRecorder();
							resumeAudioRecorder();
							if (Logger.LOG_ENABLE)
								RecorderLogger.d(TAG, "errorCode == AudioInput.ERROR_AUDIO_BLUETOOTH_HEADSET_RECONNECTED");
						} else {
							RecorderLogger.d(TAG, "ERROR_CODE.TERROR_INPUT_AUDIO");
							if (mPublish != null) {
								LiveCloudRecorder.this.doErrorCallback(mPublish.getSessionID(), -200, errorCode,null);
							} else {
								LiveCloudRecorder.this.doErrorCallback(0, -200, errorCode,null);
							}
						}
					}
				};
			}
			mAudioInput.setInputCallBack(mAudioInputCallBack);

		}
	}

	/**
	 * On a resume push, respawn data from `setRespawn` is required; a null info or zero length
	 * reports error -201 instead. Otherwise a non-zero result from `connect` is reported as error
	 * 6, with session id 0 if there is no session.
	 */
	private void connect() {

		if (mResumePush) {
			RecorderLogger.i(TAG, "respawn");
			if (mInfo == null || mLen == 0) {
				doErrorCallback(mPublish.getSessionID(), -201,-1,null);
				return;
			}
			mPublish.respawn(mInfo, mLen);

		} else {
			RecorderLogger.i(TAG, "connect");
			int ret = -1;
			if (mPublish != null) {
				ret = mPublish.connect();
			}
			if (ret != 0) {
				if (mPublish != null) {
					doErrorCallback(mPublish.getSessionID(), 6, ret,null);
				} else {
					doErrorCallback(0, 6, ret,null);
				}
			}
		}
	}

	public void setMute(boolean isMute) {
		RecorderLogger.i(TAG, "setMute=" + isMute);
		if (mAudioInput != null) {
			mAudioInput.setMute(isMute);
		}
	}

	public boolean isMute() {
		if (mAudioInput != null) {
			return mAudioInput.isMute();
		}
		return false;
	}
	
	/**
	 * Fills the given object in place; returns -1 and leaves it untouched when there is no
	 * session.
	 */
	private int getMediaTansportInfo(MediaTransportInfo mediaTransportInfo) {
		int ret = -1;
		if (mPublish != null) {
			ret = mPublish.getMediaTransportInfo(mediaTransportInfo);
		}
		return ret;
	}

	private MediaTransportInfo mMediaTransportInfo = null;
	/**
	 * Averaging window in seconds for `speedTimer`, set by `getUploadSpeed`; kept at least 1 so
	 * the division is defined.
	 */
	private int speedTime = 1;

	/**
	 * `speed` is in KB/s and `fpsSpeed` in frames/s. The two `last` fields are the counter
	 * baselines from the previous sample.
	 */
	private int speed = 0;
	private long lastSendByte = 0;
	private long lastSendFps = 0;
	private int fpsSpeed = 0;

	/**
	 * Changes the window for later samples and returns the value computed at the last sample, not
	 * a fresh one. Zero or negative becomes 1.
	 */
	public int getUploadSpeed(int time) {
		if (time <= 0) {
			speedTime = 1;
		} else {
			speedTime = time;
		}
		return speed;
	}

	public int getFpsSpeed() {
		return fpsSpeed;
	}

	public MediaTransportInfo getMediaTransportInfo() {
		return mMediaTransportInfo;
	}

	/**
	 * Byte rate is the counter delta divided by the window. For example, 10,000 to 40,720 bytes
	 * over 3 s gives 10,240 B/s, reported as 10. Any positive rate under 1024 B/s is reported as
	 * 1. A counter that goes backwards resets the baseline to 0. Frame rate is the change in I+B+P
	 * frames sent over the same window.
	 */
	private void speedTimer() {
		if (mMediaTransportInfo == null) {
			mMediaTransportInfo = new MediaTransportInfo();
		}
		getMediaTansportInfo(mMediaTransportInfo);

		if (mMediaTransportInfo.getBytes_sent() < lastSendByte) {
			lastSendByte = 0;
		}
		long sendByte = (mMediaTransportInfo.getBytes_sent() - lastSendByte) / speedTime;
		lastSendByte = mMediaTransportInfo.getBytes_sent();

		if (sendByte <= 0) {
			speed = 0;
		} else if (sendByte < 1024) {
			speed = 1;
		} else {
			speed = (int) (sendByte / 1024);
		}

		fpsSpeed = (int) ((mMediaTransportInfo.getVideo_Iframes_sent() + mMediaTransportInfo.getVideo_Bframes_sent() + mMediaTransportInfo.getVideo_Pframes_sent() - lastSendFps) / speedTime);
		lastSendFps = mMediaTransportInfo.getVideo_Iframes_sent() + mMediaTransportInfo.getVideo_Bframes_sent() + mMediaTransportInfo.getVideo_Pframes_sent();

		// Logs only on ticks that are multiples of both 10 and `speedTime`, since this method runs
		// only on multiples of `speedTime`.
		if (count % 10 == 0) {
			RecorderLogger.i(TAG, "LiveCloud:MediaTransportInfo:speed:" + speed + "KB/S--fpsSpeed:" + fpsSpeed + "---视频丢帧："
					+ (mMediaTransportInfo.getVideo_Iframes_dropped() + mMediaTransportInfo.getVideo_Bframes_dropped() + mMediaTransportInfo.getVideo_Pframes_dropped()) + "---视频堆积："
					+ mMediaTransportInfo.getQueue_length() + "");
		}


	}


	private long count = 0;

	private Timer mTimer = null;
	private TimerTask mTimerTask = null;

	/**
	 * Ticks every 1000 ms from no delay, and `speedTimer` runs when `count` is a multiple of
	 * `speedTime`. With a window of 3, samples fall on ticks 3, 6, 9, …, each covering the 3 s
	 * that the divisor assumes.
	 */
	private void initTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		}
		if (mTimerTask == null) {
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					count++;
					if (count % speedTime == 0) {
						speedTimer();
					}
				}
			};
			mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);
			count = 0;
		}
	}

	/**
	 * Both objects are nulled because a cancelled `java.util.Timer` cannot take new tasks; the
	 * next `start` builds fresh ones.
	 */
	private void unInitTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	private Context mContext;


	/**
	 * Does nothing when no app callback is set, so errors before `setCallBack` are lost.
	 */
	public void doErrorCallback(int sessionID, int errorCode, int errorParam, String ctx) {
		if (callBack != null) {
			RecorderLogger.e(TAG, "LiveCloud:doErrorCallback():sessionID" + sessionID + "--errorCode:" + errorCode + "---errorParam:" + errorParam +"---ctx:"+ctx);
			callBack.recorderState(sessionID, errorCode, errorParam, ctx);
		}
	}


	/**
	 * A single worker keeps snapshot deliveries in order and off the input thread; `release` shuts
	 * it down.
	 */
	ExecutorService savePicThreadPool = Executors.newSingleThreadExecutor();
	public long savePicTimeStamp;


	public byte[] tempOutputImage;
	public int tempOutputImageWidth;
	public int tempOutputImageHeight;

	/**
	 * Receives raw camera frames only while the state is STREAM_CONNECT.
	 */
	CloudPreviewCallback mCloudPreviewCallback = null;

	public interface CloudPreviewCallback {
		public void onPreviewFrame(byte[] data, int width, int height);
	}

	public void setCloudPreviewCallback(CloudPreviewCallback mCloudPreviewCallback) {
		this.mCloudPreviewCallback = mCloudPreviewCallback;
	}
	/**
	 * Throws when the cid is empty, but the config is already stored by then.
	 */
	public void setConfig(LiveCloudConfig config) {
		this.mLiveCloudConfig = config;
		if (mLiveCloudConfig != null && TextUtils.isEmpty(mLiveCloudConfig.getCid())) {
			throw new IllegalArgumentException("need channel id");
		}
		RecorderLogger.i(TAG, "setConfig()" + " ---LiveCloudConfig:" + mLiveCloudConfig.toString());
	}

	public LiveCloudConfig getConfig() {
		return mLiveCloudConfig;
	}

	/**
	 * Every native event is forwarded. Event 7 switches to STREAM_CONNECT, which opens the encode
	 * path; event 101 also goes to the state callback. Because this runs only when an app callback
	 * is set, `setCallBack` must come before `start` for frames ever to be encoded.
	 */
	@Override
	public void recorderState(int sessionID, int errorCode, int errorParam, String ctx) {
		if (callBack != null) {
			RecorderLogger.i(TAG, "recorderState pubEvent=" + errorCode);
			callBack.recorderState(sessionID, errorCode, errorParam, ctx);
			if (errorCode == 7) {
				playState = PLAY_STREAM_CONNECT;
			} else if (errorCode == 101) {
				if (recorderStateCallBack != null) {
					recorderStateCallBack.recorderState(sessionID, errorCode, errorParam);
				}
			}
		}
	}

	@Deprecated
	@Override
	public void snCallback(int sessionID, String sn) {
		if (callBack != null) {
			callBack.snCallback(sessionID, sn);
		}
	}

	/**
	 * True only means a session existed to receive the request.
	 */
	public boolean setWaterMarkState(boolean openState) {
		if (mPublish != null) {
			mPublish.setWaterMarkState(openState);
			return true;
		}
		return false;
	}

	/**
	 * A non-zero rotation turns the image about its centre into a new bitmap and recycles the
	 * source, so the caller must not reuse it. Only bitmaps with alpha and even width and height
	 * are accepted. A 64x32 mark becomes 3072 bytes of NV21 data plus 2048 alpha bytes, one per
	 * pixel.
	 */
	public boolean addWaterMark(Bitmap srcbitmap, int left, int top, int rotate) {

		if (mPublish != null) {
			Bitmap bitmap = srcbitmap;
			if(rotate !=0)
			{
				Matrix m = new Matrix();
				m.setRotate(rotate, (float)srcbitmap.getWidth()/2f, (float)srcbitmap.getHeight()/2f);
				bitmap = Bitmap .createBitmap(srcbitmap, 0, 0, srcbitmap.getWidth(), srcbitmap.getHeight(), m, true);
				srcbitmap.recycle();
			}
			
			if (bitmap.hasAlpha()) {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				if (width % 2 != 0 || height % 2 != 0) {
					return false;
				}
				int[] ARGB = new int[width * height];
				bitmap.getPixels(ARGB, 0, width, 0, 0, width, height);
				byte[] nv12 = new byte[width * height * 3 / 2];
				byte[] aplah = new byte[width * height];
				WaterMarker.transformARGB2NV21(nv12, aplah, ARGB, width, height);
				bitmap.recycle();
				mPublish.addWaterMark(nv12, aplah, left, top, width, height);
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public boolean removeAllWaterMark() {
		if (mPublish != null) {
			mPublish.removeAllWaterMark();
			return true;
		}
		return false;
	}

	private boolean autoAdjustState = false;

	/**
	 * Any positive value enables adjustment. Without a session, the stored state is left
	 * unchanged.
	 */
	public void setAutoAdjustState(int adjustState) {
		RecorderLogger.i(TAG, "setAutoAdjustState=" + adjustState);
		if (mPublish != null) {
			autoAdjustState = (adjustState > 0);
			mPublish.setAutoAdjust(autoAdjustState);
		}
	}

	public boolean getAutoAdjustState() {
		return autoAdjustState;
	}

	public int getAdjustBitrate() {
		int bitrate = 0;
		if (mPublish != null) {
			bitrate = mPublish.getAdjustBitrate();
		}
		RecorderLogger.i(TAG, "getAdjustBitrate=" + bitrate);
		return bitrate;
	}

	public void forceReconnect(String sid, String ip, short port) {
		if (mPublish != null) {
			RecorderLogger.i(TAG, "forceReconnect sid=" + sid + " ip=" + ip + ", port=" + port);
			mPublish.forceReconnect(sid, ip, port);
		}
	}

	/**
	 * Must be called before `start` on a resume push, or `connect` reports error -201.
	 */
	public void setRespawn(String info, int len) {
		RecorderLogger.i(TAG, "setRespawn len=" + len);
		mInfo = info;
		mLen = len;

	}
	
	
	private String userData = null;

	/**
	 * Read by `prepare`, so it must be set before that call.
	 */
	public void setScheduleUserData(String data) {
		RecorderLogger.i(TAG, "setScheduleUserData=" + data);
		userData = data;
	}

	public void sendUserData(byte[] data, boolean priority) {
		if (mPublish != null && data != null) {
			mPublish.sendUserData(data, data.length, priority);
		}
	}

	/**
	 * Returns -3 when there is no session; otherwise it returns the native status.
	 */
	public int getLivePushStatus() {
		if (mPublish == null) {
			return -3;
		}
		return mPublish.getLivePushStatus();
	}

	/**
	 * The audio input is destroyed, not just stopped, so a resume must rebuild it. Video input
	 * keeps running, but its frames are dropped because the state is now PAUSE.
	 */
	public void pauseRecorder() {

		RecorderLogger.i(TAG, "LiveCloud ----pauseRecorder" + " state=" + playState + " mAudioInput=" + mAudioInput);
		if (playState != PLAY_LIVE_PAUSE) {
			playState = PLAY_LIVE_PAUSE;
			
			if(mAudioInput!=null){
				mAudioInput.stop();
				mAudioInput.unInit();
				mAudioInput = null;
			}
			if (mPublish != null) {
				mPublish.pause();
			}

		}
	}
	
	/**
	 * Pauses only the native session; `playState` and the inputs are left as they are.
	 */
	public void pausePublish() {
		
		if (mPublish != null) {
			RecorderLogger.i(TAG, "LiveCloud ----pausePublish()");
			mPublish.pause();
		}
	}
	
	/**
	 * Skipped while the recorder is paused; `resumeAudioRecord` rebuilds what this destroys.
	 */
	public void pauseAudioRecord(){
		RecorderLogger.i(TAG, "LiveCloud ----pauseAudioRecord"+" state="+playState+" mAudioInput="+mAudioInput);
		if(playState !=PLAY_LIVE_PAUSE){
			if((mAudioInput!=null)){
				mAudioInput.stop();
				mAudioInput.unInit();
				RecorderLogger.i(TAG, "LiveCloud ----pauseAudioRecord"+" mAudioInput.unInit()");
				mAudioInput = null;
			}
		
		}
		
	}
	

	/**
	 * Rebuilds and starts audio only when encoding is needed and no input exists. It reuses the
	 * context and settings stored by the input setup methods.
	 */
	public void resumeAudioRecord(){
		if(isNeedAudioEncode() && mAudioInput==null){
			RecorderLogger.i(TAG, "LiveCloud ----resumeAudioRecord"+" AudioInput()");
			mAudioInput = new AudioInput();
			initAudioInputCallBack();
			mAudioInput.init(mContext, mMediaSettings);
			mAudioInput.start();
		}
		
	}
	
	/**
	 * Re-initialises the existing camera input with a new camera but does not start it;
	 * `resumeVideoTransport` does that.
	 */
	public void resumeVideoRecord(Camera camera){
			if (mVideoInput != null) {
				RecorderLogger.i(TAG, "LiveCloud ----LiveCloudRecorder-----resumeVideoRecord()");
				mMediaSettings.setCamera(camera);
				mVideoInput.init(mContext, mMediaSettings);
			}
		
	}
	
	public void resumeVideoTransport(){
			if (mVideoInput != null) {
				RecorderLogger.i(TAG, "LiveCloud ----LiveCloudRecorder-----resumeVideoTransport()");
				mVideoInput.start();
			}
		
	}
	
	public void resumeAudioTransport(){
			if (mAudioInput != null) {
				RecorderLogger.i(TAG, "LiveCloud ----LiveCloudRecorder-----resumeAudioTransport()");
				mAudioInput.start();
			}
		
	}

	public void pauseVideoRecord() {
		RecorderLogger.i(TAG, "LiveCloud ----pauseVideoRecord"+" state="+playState+" mAudioInput="+mAudioInput);
		if (playState != PLAY_LIVE_PAUSE) {
			if(mVideoInput != null){
				mVideoInput.pauseTansport();
			}
		}
	}

	/**
	 * Acts only from PAUSE and goes straight to STREAM_CONNECT without waiting for event 7. After
	 * `pauseRecorder` the audio input is null unless something rebuilt it, as
	 * `resumeAudioRecorder` does.
	 */
	public void resumeRecorder() {
		RecorderLogger.i(TAG, "LiveCloud ----resumeRecorder" + " state=" + playState + " mAudioInput=" + mAudioInput);
		if (playState == PLAY_LIVE_PAUSE) {
			playState = PLAY_STREAM_CONNECT;
			if(mAudioInput!=null){
				mAudioInput.setInputCallBack(mAudioInputCallBack);
				mAudioInput.start();
			}
			if (mPublish != null) {
				mPublish.resume();
			}
		}

	}
	
	public void resumePublish(){
		if(mPublish != null){
			RecorderLogger.i(TAG, "LiveCloud----LiveCloudRecorder----resumePublish()");
			mPublish.resume();
		}
	}

	/**
	 * Initialises the rebuilt input without a callback; `resumeRecorder` attaches the callback and
	 * starts it.
	 */
	private void resumeAudioRecorder() {
		RecorderLogger.i(TAG, "LiveCloud ----resumeAudioRecorder() ");
		if (isNeedAudioEncode()) {
			if (mAudioInput == null) {
				mAudioInput = new AudioInput();
			}
			mAudioInput.init(mContext, mMediaSettings);
		}
		resumeRecorder();

	}

	/**
	 * Scheduling results bypass this method: the `ScheduleCallBack` in `prepare` calls the app's
	 * callback directly.
	 */
	@Override
	public void scheduleCallback(int sessionID, int proto, String sn, String key, String rtmpAddr) {
	}
	
	private ByteBuffer mAACByteBuffer = null;
	/**
	 * 4 KiB direct buffer, allocated once and handed to the native side in `startRecordAAC`.
	 */
	private int AAC_BUFFER_SIZE = 1024 * 4;
	
	/**
	 * Passes `mAACByteBuffer` with `msgLen`. Nothing is forwarded until `startRecordAAC` has
	 * allocated the buffer.
	 */
	@Override
	public void onEncodedMessage(int sessionID, int errorCode, ByteBuffer msg,
			int msgLen, long timeStamp) {
		if(callBack!=null && mAACByteBuffer !=null)
		{
			callBack.onEncodedMessage(sessionID, errorCode, mAACByteBuffer, msgLen, timeStamp);
		}

	}

	/**
	 * Exceptions are printed and swallowed, so failure is silent to the caller.
	 */
	public void startRecordAAC()
	{
		try {
			
			if(mAACByteBuffer == null)
			{
				mAACByteBuffer = ByteBuffer.allocateDirect(AAC_BUFFER_SIZE);
			}
			if(mPublish != null)
			{
				mPublish.startRecordAAC(mAACByteBuffer,AAC_BUFFER_SIZE,System.currentTimeMillis());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void stopRecordAAC()
	{
		try {
			if(mPublish != null)
			{
				mPublish.stopRecordAAC();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The flag keeps `prepare` from replacing this URL; it must be set before `prepare`.
	 */
	public void test_setSchedulingUrl(String url) {
		RecorderLogger.i(TAG, "Set Schedule url=" + url);
		mUrl = url;
		mSetScheduleUrl = true;
	}

	/**
	 * Passed as the protocol argument of the scheduling request in `prepare`.
	 */
	public void test_setProto(int proto) {
		mProto = proto;
	}

	public int getPlayState() {
		return playState;
	}

	/**
	 * Sets the state directly. Setting STREAM_CONNECT opens the encode path without waiting for
	 * event 7.
	 */
	public void setPlayState(int playState) {
		RecorderLogger.i(TAG, "LiveCloud-----setPlayState()----playState:"+playState);
		this.playState = playState;
	}

	public void updateResolutionRatio(int inWidth, int inHeight) {
		if (mPublish != null) {
			RecorderLogger.i(TAG, "LiveCloud-----updateResolutionRatio()----inWidth:" + inWidth + "-----inHeight:" + inHeight);
			mPublish.updateResolutionRatio(inWidth, inHeight);
		}
	}
	
	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	private int interval = 3000;
	
	/**
	 * Static, so it needs no session; it returns the native result for the two paths.
	 */
	public static boolean mp4Optimize(String srcFile ,String optimizeFile){
		return Publish.mp4Optimize(srcFile,optimizeFile);
	}

}
