package com.qihoo.videocloud;
import android.os.Looper;
import android.text.TextUtils;
import com.qihoo.livecloud.play.PlayerControl;
import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;
import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.videocloud.resolution.QHVCPlayMonitor;
import com.qihoo.videocloud.view.QHVCTextureView;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class QHVCPlayer
		implements IQHVCPlayerAdvanced, PlayerCallback {

	private static final String TAG = "QHVCPlayer";

	private String mObjTag = "";
	private volatile int mCurrentState = 0;
	private final ReentrantLock mPlayerLock = new ReentrantLock();
	private PlayerControl mPlayerControl;

	private ListenerInfo mListenerInfo;

	private long mPlayerId = 0;
	private int bufferingEventNotifyDelayMS = 0;
	private boolean isBufferingEventNotify = false;

	private String mPlayUrl;
	private String mSessionId;
	private String mSessionIdInitValue;
	private String mChannelId;
	private String mStreamType = "all";
	private volatile boolean mHwDecode = false;
	private static boolean m264HwDecodeFailed = false;
	private static boolean m265HwDecodeFailed = false;

	private int mIsHevc = 0; // -1:未支持播放hevc   0:解码h264    1:硬或软解码hevc

	private boolean mFailedHevcplayback = false;
	private boolean mFormatNotSupport = false;
	private boolean mBufferingUpdate = false;

	private boolean mInBackground = false;

	private float mPlayBackRate = 1.0f;
	private int mSeekTo = 0;
	private boolean mIsSeek = false;

	private long mStatBeginTick;

	private ILiveCloudDisplay mCurrentDisplay;
	private boolean firstSetDisplay = false;
	private boolean mFirstFrame = false;

	@SuppressWarnings("UnusedDeclaration")
	private EventHandler mEventHandler;
	private volatile boolean onlyAudioPlay = false;
	private volatile boolean audioReadyMsgReceive = false; //收到过 audio ready msg
	private volatile boolean isPlayComplete = false; //收到播放完成msg

	private OnRecordListener mOnRecordListener;

	private long mAverageBitrate = 0;
	private long mAverageFps = 0;

	Map<String, Object> mMediaInfoMap = null;
	Map<String, Object> mStatsMap = new Hashtable<String, Object>();

	QHVCPlayMonitor mPlayMonitor;

	private PreStartStatus mPreStartStatus;

	private int mPropertyRotate = 0;

	public void onPlayerMsgHandle(long playerId, int command,
								  long para1, long para2, int user) {

		switch (command) {
			case -992: // JPLAYER_MSG_AUDIO_IS_READY
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_AUDIO_IS_READY para1: " + para1);
				if (!isDefaultPlayBackRate(mPlayBackRate)) {
					PlayerLogger.i(TAG, mObjTag, "receive audio is ready, set playback rate: " + mPlayBackRate);
					mPlayerLock.lock();
					try {
						if (mPlayerControl != null) {
							mPlayerControl.setPlayBackRate(mPlayBackRate);
						}
					} finally {
						mPlayerLock.unlock();
					}
				}
				audioReadyMsgReceive = true;
				// A zero para1, or a player limited to the "audio" stream type, is treated as
				// audio-only. In that case playback starts here, because no video-ready message
				// will move the state out of 2.
				if (0 != para1 && !TextUtils.equals(mStreamType, "audio")) {
					onlyAudioPlay = false;
				} else {
					onlyAudioPlay = true;
					// Only the first ready message moves state 2 to 3. Once in 3, a later ready
					// message does not call playSound or report the start again.
					if (mCurrentState == 2) {
						setCurState(3);
						mPlayerLock.lock();
						try {
							if (mPlayerControl != null) {
								mPlayerControl.playSound();
							}
						} finally {
							mPlayerLock.unlock();
						}
						reportPlayStart();
						PlayerLogger.i(TAG, mObjTag, "mIsHevc=" + mIsHevc);
						if (mIsHevc == 1) {
							mListenerInfo.onInfoSafeCall(2007, 20004);
						}
					}
				}
				break;
			case -998: // JPLAYER_MSG_VIDEO_RESOLUTION
				PlayerLogger.d(TAG, mObjTag, "JPLAYER_MSG_VIDEO_RESOLUTION");
				break;
			case -999: // JPLAYER_MSG_VIDEO_IS_READY
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_VIDEO_IS_READY. para1: "
						+ para1);
				/**
				 * 仅有音频
				 */
				if (onlyAudioPlay) {
					onlyAudioPlay = false;
					if (isPlaying() && mCurrentDisplay != null) {
						PlayerLogger.i(TAG, mObjTag, "startRender playerId : " + mPlayerId);
						// mFirstFrame keeps startRender to one call per playback. resumePlay
						// clears it so a restarted engine renders again.
						if (!mFirstFrame) {
							mCurrentDisplay.startRender();
							mFirstFrame = true;
						}
					}
				} else {
					if (mCurrentState == 2) {
						setCurState(3);
						if (mCurrentDisplay != null) {
							PlayerLogger.i(TAG, mObjTag, "startRender playerId : " + mPlayerId);
							if (!mFirstFrame) {
								mCurrentDisplay.startRender();
								mFirstFrame = true;
							}
						}
						mPlayerLock.lock();
						try {
							if (mPlayerControl != null) {
								mPlayerControl.playSound();
							}
						} finally {
							mPlayerLock.unlock();
						}
						reportPlayStart();
						PlayerLogger.i(TAG, mObjTag, "mIsHevc=" + mIsHevc);
						if (mIsHevc == 1) {
							mListenerInfo.onInfoSafeCall(2007, 20004);
						}
					}
				}
				break;
			case -997: // JPLAYER_MSG_AUDIO_IS_SILENT
				PlayerLogger.d(TAG, mObjTag, "JPLAYER_MSG_AUDIO_IS_SILENT");
				break;
			case -1001: // JPLAYER_MSG_NO_INIT_FAIL
				PlayerLogger.e(TAG, mObjTag, "JPLAYER_MSG_NO_INIT_FAIL");
				// A format-not-supported message already set the error state and reported 1003, so
				// the init failure that follows it is swallowed once instead of reporting a second
				// error.
				if (mFormatNotSupport) {
					mFormatNotSupport = false;
				} else {
					setCurState(-1);
					mListenerInfo.onErrorSafeCall(1002, 10004);
				}
				break;
			case -931: // JPLAYER_MSG_ERROR_FILENOTOPEN
				PlayerLogger.e(TAG, mObjTag,
						"JPLAYER_MSG_ERROR_FILENOTOPEN" + " playerId="
								+ playerId + " command="
								+ command + " para1=" + para1
								+ " para2="
								+ para2 + " user=" + user);
				mListenerInfo.onErrorSafeCall(1004,
						(int) para1);
				break;
			case -930: // JPLAYER_MSG_ERROR_FORMATNOTSUPPORT
				setCurState(-1);
				PlayerLogger.e(TAG, mObjTag, "JPLAYER_MSG_ERROR_FORMATNOTSUPPORT");
				mFormatNotSupport = true;
				mListenerInfo.onErrorSafeCall(1003, (int) para1);
				break;
			case -929: // JPLAYER_MSG_VIDEOCACHE
				PlayerLogger.d(TAG, mObjTag, "JPLAYER_MSG_VIDEOCACHE" + " playerId=" + playerId
						+ " para1=" + para1);
				if (para1 == 1) {
					mListenerInfo
							.onInfoSafeCall(2006, 20002);
				} else {
					PlayerLogger.e(TAG, mObjTag, "JPLAYER_MSG_VIDEOCACHE FAILED");
					mListenerInfo
							.onInfoSafeCall(2006, 20003);
				}
				break;
			case -994: // JPLAYER_MSG_DVRENDER
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_DVRENDER" + " playerId="
						+ playerId + " para1=" + para1 + " para2=" + para2);
				if (para1 == 1) {
					PlayerLogger.w(TAG, mObjTag, "JPLAYER_MSG_DVRENDER QUERY_SURFACE");
					mListenerInfo.onInfoSafeCall(
							2010, 20001);
				} else if (para1 == 2) {
					mListenerInfo.onInfoSafeCall(
							2011, 20001);
				} else if (para1 == 3) {
					PlayerLogger.i(TAG, mObjTag, "first frame render time="
							+ (System.currentTimeMillis() - mStatBeginTick) +
							", url=" + mPlayUrl);
					mListenerInfo.onInfoSafeCall(
							2012, 20001);
				} else if (para1 == 4) {
					mListenerInfo.onInfoSafeCall(
							2013, 20001);
				}
				break;
			case -700: // JPLAYER_MSG_DVRENDER_RESETSURFACE
				PlayerLogger.d(TAG, mObjTag, "JPLAYER_MSG_DVRENDER_RESETSURFACE"
						+ " playerId=" + playerId + " para1=" + para1
						+ " para2=" + para2);
				mListenerInfo.onInfoSafeCall(
						2014, 20001);
				break;
			case -996: // JPLAYER_MSG_STATUS_UPDATE
				PlayerLogger.v(TAG, mObjTag, "JPLAYER_MSG_STATUS_UPDATE=" + playerId
						+ " command=" + command + " para1=" + para1
						+ " para2=" + para2 + " user=" + user);
				replayStatusUpdate(para1, para2, user);
				break;

			case -899: // JPLAYER_MSG_BUSY
				PlayerLogger.d(TAG, mObjTag, "JPLAYER_MSG_BUSY");
				break;

			case -1000: // JPLAYER_MSG_SUBSCRIBE_FAILED
				PlayerLogger.e(TAG, mObjTag, "JPLAYER_MSG_SUBSCRIBE_FAILED");
				setCurState(-1);
				mListenerInfo.onErrorSafeCall(1002,
						10007);
				break;

			case -979: // JPLAYER_MSG_SESSION_CLOSED
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_SESSION_CLOSED");
				mListenerInfo.onInfoSafeCall(2004, 20001);
				break;

			case -978: // JPLAYER_MSG_SESSION_CONNECTED
				PlayerLogger.e(TAG, mObjTag, "JPLAYER_MSG_SESSION_CONNECTED");
				break;

			case -975: // JPLAYER_MSG_CONNECT_FAILED
				setCurState(-1);
				PlayerLogger.e(TAG, mObjTag, "JPLAYER_MSG_CONNECT_FAILED. para1: "
						+ para1 + " param2: "
						+ para2);
				if (para1 == 0) {
					mListenerInfo.onErrorSafeCall(1002, 10006);
				} else if (para1 == 1) {
					mListenerInfo.onErrorSafeCall(1002, 10009);
				} else {
					mListenerInfo.onErrorSafeCall(1002, 10000);
				}

				break;

			case -974: // JPLAYER_MSG_CONNECT_COMPLETE
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_CONNECT_COMPLETE");
				if (mCurrentState == 3) {
					if (isVod()) {
						long all = 0;
						mPlayerLock.lock();
						try {
							if (mPlayerControl != null) {
								all = mPlayerControl.getPosition();
							}
						} finally {
							mPlayerLock.unlock();
						}
						if (all != 0) {
							// getPosition packs two ints into one long: the high 32 bits go to pro
							// and the low 32 bits to total, so a value of (5L << 32) | 100 gives
							// pro 5 and total 100.
							int pro = (int) (all >> 32);
							int total = (int) (all);
							PlayerLogger.i(TAG, mObjTag,
									"msg complete. onProgressChange total : " + total
											+ " pro : " + pro);
						}
						PlayerLogger.i(TAG, mObjTag,
								"msg complete. vod. handle progress 100%");
						int duration = getDuration();
						// On completion of a VOD stream the progress is forced to
						// duration/duration, so listeners always see 100% whatever the last status
						// update reported.
						mListenerInfo.setOnProgressChangeSafeCall(duration, duration);
					}
				}
				setCurState(6);
				// The completion callback fires at most once per playback, even if the
				// connect-complete message arrives again.
				if (!isPlayComplete) {
					isPlayComplete = true;
					mListenerInfo.onCompletionSafeCall();
				}
				break;

			case -973: // JPLAYER_MSG_CONNECT_INBACKGOURND
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_CONNECT_INBACKGOURND");
				mListenerInfo.onInfoSafeCall(2005, 20001);
				break;

			case -972: // JPLAYER_MSG_STATUS_SEEK
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_STATUS_SEEK. " + para1);
				if (para1 == -1) {
					mListenerInfo.onInfoSafeCall(2009, 20001);
				}
				break;

			case -950: // JPLAYER_MSG_STARTBUFFERING
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_STARTBUFFERING");
				// 仅在播放状态处理缓冲消息
				if (mCurrentState != 3) {
					return;
				}
				internalBufferingEventStart();
				break;

			case -949: // JPLAYER_MSG_STOPBUFFERING
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_STOPBUFFERING");

				if (mCurrentState != 3) {
					return;
				}
				internalBufferingEventStop();
				break;

			case 10: // JPLAYER_MSG_START_SUCCESS
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_START_SUCCESS");
				mListenerInfo.onInfoSafeCall(2017, 20001);
				break;
			case -601: // JPLAYER_MSG_FILE_PROPERTY_ROTATE
				mPropertyRotate = (int) para1;
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_FILE_PROPERTY_ROTATE mPropertyRotate=" + mPropertyRotate);
				break;
			case -948: // JPLAYER_MSG_FILE_OPEN
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_FILE_OPEN. para1=" + para1 + " para2=" + para2);
				mListenerInfo.onInfoSafeCall(2019, 20001);
				break;
			case -500: // JPLAYER_MSG_RECORD_SUCCUSS
				PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_RECORD_SUCCUSS playerId=" + playerId);
				if (mOnRecordListener != null) {
					mOnRecordListener.onRecordSuccess();
				}
				break;
			case -920: // JPLAYER_MSG_FAILED_HEVCPLAYBACK
				PlayerLogger.e(TAG, mObjTag, "JPLAYER_MSG_FAILED_HEVCPLAYBACK");
				if ((mIsHevc == 1)) {
					mListenerInfo.onInfoSafeCall(2007, 20005);
				}

				// Without an event handler the fallback is never scheduled, so HEVC failure only
				// emits info 2007/20005 and playback is not restarted.
				if (mEventHandler != null) {
					postMsg(new Runnable() {
						@Override
						public void run() {
							PlayerLogger.i(TAG, mObjTag, "stop play h265");
							statsSessionStop(
									mSessionId,
									false,
									mHwDecode,
									mMediaInfoMap,
									mStatsMap,
									mAverageBitrate,
									mAverageFps);
							// mCurrentDisplay is used here with no null check.
							mCurrentDisplay.stopRender();
							try {
								stop(0);
							} catch (IllegalStateException e) {
								Logger.e(TAG, e.getMessage());
							}
						}
					});
					// The restart waits 2500 ms after the posted stop. The flags ask for a fresh
					// native engine and a new surface, and mark the start as internal.
					postDelayedMsg(new Runnable() {
						@Override
						public void run() {
							synchronized (QHVCPlayer.this) {
								mPreStartStatus.isNeedStartNativeEngine = true;
								mPreStartStatus.isAlreadySetSurface = false;
								mPreStartStatus.isInternalReStart = true;

							}
							resumePlay();
						}
					}, 2500);
				}
				break;
			case -800: // JPLAYER_MSG_HW_DECODER_IS_NOT_SUPPORT
				PlayerLogger.e(TAG, mObjTag,
						"JPLAYER_MSG_HW_DECODER_IS_NOT_SUPPORT"
								+ " playerId=" + playerId
								+ " para1=" + para1
								+ " para2=" + para2);

				// The hardware-failure stat is only sent when both the URL-encoded play URL and
				// the channel id are non-empty. An encoding exception leaves the URL empty and
				// skips the stat.
				String encoderUrl = "";
				try {
					encoderUrl = URLEncoder.encode(mPlayUrl, "utf-8");
				} catch (UnsupportedEncodingException e) {
					encoderUrl = "";
					PlayerLogger.e(TAG, e.getMessage());
				}
				if (!TextUtils.isEmpty(encoderUrl) && !TextUtils.isEmpty(mChannelId)) {
					String codecId = "";
					String hwDecoder = "";
					Map<String, Object> mapInfo = getMediaInformation();
					String videoFormat = (String) mapInfo.get("video_format");
					if (videoFormat != null && videoFormat instanceof String) {
						codecId = videoFormat;
					}
					hwDecoder = getHwDecoderName();

					String fetchParams = "b_url=" + encoderUrl + "&b_ishevc=" + mIsHevc + "&codec=" + codecId;
					if (!TextUtils.isEmpty(hwDecoder)) {
						fetchParams = fetchParams + "&hwdecoder=" + hwDecoder;
					}
					Stats.notifyCommonStat(mSessionId, "hwdecodefail", 403, (int) para2, fetchParams);

					// These static flags are shared by every player instance in the process, so
					// one failure marks that codec for all players.
					if (TextUtils.equals(codecId, "h264")) {
						m264HwDecodeFailed = true;
					} else if (TextUtils.equals(codecId, "hevc")) {
						m265HwDecodeFailed = true;
					}
				}

				postMsg(new Runnable() {
					@Override
					public void run() {
						PlayerLogger.i(TAG, mObjTag, "JPLAYER_MSG_HW_DECODER_IS_NOT_SUPPORT stop");
						// The position is read before stop(0), so the software-decode restart can
						// seek back to where hardware decoding failed.
						int seekValue = getCurrentPosition();
						statsSessionStop(
								mSessionId,
								false,
								mHwDecode,
								mMediaInfoMap,
								mStatsMap,
								mAverageBitrate,
								mAverageFps);
						try {
							try {
								stop(0);
							} catch (IllegalStateException e) {
								Logger.e(TAG, e.getMessage());
							}
							// Mode 10 is the software decode mode, per the log line below.
							setDecoderMode(10); //change to soft decode.
							PlayerLogger.i(TAG, mObjTag,
									"QHVCPlayer setDecoderMode(LIVECLOUD_SOFT_DECODE_MODE) seekValue = " + seekValue);
							if (mInBackground) {
								try {
									disableRender(true);
								} catch (IllegalStateException e) {
									Logger.e(TAG, e.getMessage());
								}
								PlayerLogger.i(TAG, mObjTag, "QHVCPlayer setInBackground(true)");
							}

							mSeekTo = seekValue;

							// The session id is rebuilt from the initial value each time, so
							// repeated fallbacks never stack suffixes.
							mSessionId = mSessionIdInitValue + "__hw_failed";
							statsSessionStart(mSessionId);

							synchronized (QHVCPlayer.this) {
								mPreStartStatus.isNeedStartNativeEngine = true;
								mPreStartStatus.isAlreadySetSurface = false;
								mPreStartStatus.isInternalReStart = true;
							}

							PlayerLogger.i(TAG,
									mObjTag,
									"QHVCPlayer JPLAYER_MSG_HW_DECODER_IS_NOT_SUPPORT ----> query surface ---> restart");
							// Message 112 asks for a surface query and then a restart, using the
							// pre-start flags set just above.
							sendMsg(112);

						} catch (IllegalStateException e) {
							Logger.e(TAG, e.getMessage());
						}
					}
				});
				break;
			case -995: // JPLAYER_MSG_VIDEO_SIZE
				int w = (int) para1;
				int h = (int) para2;
				try {
					// The texture view ratio is only changed when the event handler runs on the
					// main looper, since views must be touched on the UI thread. Errors here are
					// ignored, and listeners still get the size.
					if (mEventHandler != null && mEventHandler.getLooper() == Looper.getMainLooper()) {
						if (mCurrentDisplay != null && mCurrentDisplay instanceof QHVCTextureView) {
							QHVCTextureView view = (QHVCTextureView) mCurrentDisplay;
							// If h is 0, float division gives Infinity or NaN instead of throwing.
							float ratio = (float) w / (float) h;
							view.setVideoRatio(ratio);
						}
					}
				} catch (Exception e) {

				}
				mListenerInfo.onVideoSizeChangedSafeCall(w, h);
				break;

			default:
				PlayerLogger.d(TAG, mObjTag, "JPLAYER_MSG_OTHER playerId=" + playerId
						+ " command=" + command + " para1=" + para1
						+ " para2=" + para2 + " user=" + user);
				break;
		}

	}

	private void resumePlay() {
		PlayerLogger.i(TAG, mObjTag, "resume play h264 mIsHevc=" +
				mIsHevc);

		// The HEVC fallback session gets its own suffixed id, so stats for the retried playback
		// stay apart from the failed one.
		mSessionId = mSessionIdInitValue + "__hevc_failed";
		statsSessionStart(mSessionId);

		firstSetDisplay = true;
		mFirstFrame = false;

		mFailedHevcplayback = true;

		// The re-prepare only happens while mIsHevc is 1. Otherwise only the session and display
		// flags are reset.
		if (mIsHevc == 1) {
			doPrepare(1);
		}
	}

	/**
	 * user 1 is buffering in progress: the first report starts the event and later ones give
	 * progress. user 0 ends it. mBufferingUpdate keeps start and stop paired.
	 */
	private void replayStatusUpdate(long para1, long para2, int user) {
		if (user == 1 && mBufferingUpdate) {
			int progress = 0;
			if (para2 > 0 && para1 > 0) {
				// Progress is a percentage of para1 over para2, capped at 100. For example, 30 of
				// 120 gives 25. A non-positive value gives 0.
				progress = (int) ((para1 * 100) / para2);
			}
			if (progress > 100) {
				progress = 100;
			}
			PlayerLogger.v(TAG, mObjTag, "buffering event. progress: " + progress);
			internalBufferingEventProgress(progress);
		} else if (user == 1) {
			mBufferingUpdate = true;
			PlayerLogger.i(TAG, mObjTag, "buffering event. START");
			if (mPlayMonitor != null) {
				mPlayMonitor.stat(4, 0, 0, null);
			}
			internalBufferingEventStart();
		}
		if (user == 0) {
			if (mBufferingUpdate) {
				mBufferingUpdate = false;
				PlayerLogger.i(TAG, mObjTag, "buffering event. STOP");
				if (mPlayMonitor != null) {
					mPlayMonitor.stat(4, 1, 0, null);
				}
				internalBufferingEventStop();
				// A pending seek is only reported as complete when the buffering it caused ends.
				if (mIsSeek) {
					mIsSeek = false;
					mListenerInfo.onSeekCompleteSafeCall();
				}
			}
		}
	}

	private Runnable delayBufferingEventStartRunable = new Runnable() {
		@Override
		public void run() {
			PlayerLogger.i(TAG, mObjTag, "buffering start event. notify delay: " + bufferingEventNotifyDelayMS);
			isBufferingEventNotify = true;
			mListenerInfo.onBufferingEventStartSafeCall();
		}
	};

	private void internalBufferingEventStart() {
		// With a positive delay, the start notice is posted and isBufferingEventNotify is set when
		// it fires. With 0 or less, listeners are told at once.
		if (bufferingEventNotifyDelayMS > 0) {
			postDelayedMsg(delayBufferingEventStartRunable, bufferingEventNotifyDelayMS);
		} else {
			mListenerInfo.onBufferingEventStartSafeCall();
		}
	}

}
