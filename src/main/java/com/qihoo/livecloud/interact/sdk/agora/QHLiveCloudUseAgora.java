/*
 * Bridges the interactive-engine interface onto an RtcEngine instance. Most public methods forward
 * to the engine after a null check and return -1 when there is no engine. An inner
 * IRtcEngineEventHandler turns the engine's int uids into strings and passes its events to the
 * app's QHVCInteractiveEventHandler, often posting them to the UI thread. Joining as broadcaster
 * sets off a chain: add the publish stream, optionally set engine transcoding and a merged stream,
 * then register with the room server through ServerApi; onRtcStats then drives heartbeats and
 * feedback reports. Role mode, the join flag, the mixed-stream config and regions, and the cached
 * send stats are shared by all these paths, and a timer-driven member-list poll and a
 * connection-lost rescheduler run beside them.
 */
package com.qihoo.livecloud.interact.sdk.agora;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import com.qihoo.livecloud.interact.api.QHVCInteractiveAudioFrameCallback;
import com.qihoo.livecloud.interact.api.QHVCInteractiveConstant;
import com.qihoo.livecloud.interact.api.QHVCInteractiveEventHandler;
import com.qihoo.livecloud.interact.api.QHVCInteractiveLocalAudioCallback;
import com.qihoo.livecloud.interact.api.QHVCInteractiveLocalVideoRenderCallback;
import com.qihoo.livecloud.interact.api.QHVCInteractiveMixStreamConfig;
import com.qihoo.livecloud.interact.api.QHVCInteractiveMixStreamRegion;
import com.qihoo.livecloud.interact.api.QHVCInteractiveRemoteVideoRenderCallback;
import com.qihoo.livecloud.interact.interactsdk.GPVideoProfile;
import com.qihoo.livecloud.interact.interactsdk.QHLCInteractFeedback;
import com.qihoo.livecloud.interact.interactsdk.QHLCQOSStats;
import com.qihoo.livecloud.interact.interactsdk.QHLiveCloudConfig;
import com.qihoo.livecloud.interact.interactsdk.QHLiveCloudInteractEngine;
import com.qihoo.livecloud.interact.net.ServerApi;
import com.qihoo.livecloud.interact.sdk.agora.extend.AudioVideoPreProcessing;
import com.qihoo.livecloud.interact.sdk.agora.extend.StubStreamingClient;
import com.qihoo.livecloud.interact.sdk.agora.mediaio.QHVCRemoteVideoHelper;
import com.qihoo.livecloud.interact.utils.InteractLogger;
import com.qihoo.livecloud.interact.utils.SDKInteractCloudControl;
import com.qihoo.livecloud.settings.GPWebrtcSettings;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.GPThreadTools;
import com.qihoo.livecloud.tools.LiveCloudConfig;
import com.qihoo.livecloud.tools.LogEntry;
import com.qihoo.livecloud.tools.Stats;

import io.agora.rtc.IAudioEffectManager;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.live.LiveTranscoding;
import io.agora.rtc.mediaio.MediaIO;
import io.agora.rtc.video.VideoCanvas;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class QHLiveCloudUseAgora implements QHLiveCloudInteractEngine{
	/**
	 * Created in the public constructor and left null if RtcEngine.create throws, which is why
	 * most wrappers check it and return -1 instead of calling it.
	 */
	private RtcEngine mRtcEngine = null;
	private Context mContext;
	/**
	 * Taken from the engine at construction and null when the engine is null; in that case every
	 * effect method returns -1, and getEffectsVolume returns 0.
	 */
	private IAudioEffectManager mAudioEffectMananger = null;
    private String mChannelName;
    /**
     * Built by initHandler before RtcEngine.create is called, because create receives this handler
     * and reports every later engine event to it.
     */
    private IRtcEngineEventHandler mRtcHandler;

    private boolean mUseExternalRender = false;

    /**
     * Role most recently applied by doSetClientRole. Join success, leaveChannel and
     * feedbackForRtcStats do their publish, room-server and feedback work only when it equals
     * CLIENT_ROLE_BROADCASTER.
     */
    private int mCurrRoleMode;
    /**
     * Role in force before the latest doSetClientRole call; it is passed to
     * onChangeClientRoleSuccess as the previous role.
     */
    private int mOldRoleMode;
	/**
	 * The private constructor moves this back by 60 s, so the first onRtcStats after creation
	 * already passes the one-minute check and sends a QoS heartbeat at once.
	 */
	private long mLastHeartBeatTime = System.currentTimeMillis();
	/**
	 * A separate clock for roomUserHeartbeatToServer, compared against the configured heartbeat
	 * duration rather than against the fixed minute.
	 */
	private long mLastHeartBeatTime_waterBear = System.currentTimeMillis();
    /**
     * Latest local send and receive figures, written by onNetworkQuality, onLocalVideoStats and
     * onRtcStats, then read back when building RtcStats objects, QoS heartbeats and feedback
     * reports.
     */
    private int mCurrTxQuality;
    private int mCurrRxQuality;
    private int mCurrSentBitrate;
	private int mCurrSentFrameRate;
	private int mCurrSentAudioBitrate;

	/**
	 * Uid string given to joinChannel. It stands in for uid 0 in volume indications, marks the
	 * local user in network-quality events, and identifies this member in every room-server call.
	 */
	private String myUid;

	private QHVCInteractiveEventHandler mEngineEventHandler;
	/**
	 * Maps each remote uid to the time of its last dotVDOnRemoteVideoStats report, so each uid
	 * reports at most once per 60 s.
	 */
	private HashMap<Integer, Long> lastRemoteStatsMap = new HashMap<>();
	private LiveCloudConfig liveCloudConfig;
	/**
	 * Set in onJoinChannelSuccess and cleared in onLeaveChannel and destroy. It blocks a second
	 * joinChannel, and it gates merged-stream setup, layout updates and server retries.
	 */
	private AtomicBoolean mJoinChannelSuc = new AtomicBoolean(false);

	/**
	 * Single-thread scheduler that re-reports a lost connection. It is created by
	 * autoCallbackOnConnectionLost and shut down and nulled by cancelCallbackOnConnectionLost.
	 */
	private ScheduledExecutorService mExecutorService = null;
	/**
	 * Number of onConnectionLost reports since the last cancel. doOnConnectionLost increments it
	 * before comparing with the limit, so counts 1 to 7 report and 8 onward are silent.
	 */
	private AtomicInteger mAutoOnConnectionLostTimes = new AtomicInteger(0);
	private final int MAX_CALLBACK_CONNECTIONLOST_TIMES = 8;

	/**
	 * Per uid flag: removeRemoteVideo sets it to 1 and setupRemoteVideo with a Surface resets it
	 * to 0. A value of 1 at setup time triggers a synthetic first-frame callback.
	 */
	private HashMap<String, Integer> mNeedOnFirstRemoteVideoFrame = new HashMap<String, Integer>();
	/**
	 * Width and height per uid from onFirstRemoteVideoFrame, reused by
	 * autoCallbackFirstRemoteVideoFrame when it replays that event.
	 */
	private HashMap<String, Point> mRemoteVideoRectMap = new HashMap<String, Point>();
	private QHLCQOSStats mQosStats;
	private String deviceType = "";
	/**
	 * Either "anchor" or "audience", set by doSetClientRole. Stats, feedback and room-join reports
	 * send it as the user's identity.
	 */
	private String mActualRoleMode = "anchor";
	/**
	 * Seconds between periodic feedback reports, read from cloud control. The private constructor
	 * raises any value below 1 to 10.
	 */
	private int mFeedBackStatusInterval = 0;
	/**
	 * True unless cloud control supplies a combinedTask other than 1. While true, the mixed-stream
	 * layout goes to the room server as option info and every engine-side merge or transcoding
	 * method returns early.
	 */
	private boolean mUseLiveCloudCombineStream = true;
	/**
	 * Reset on each join success; feedback reports send the time since then as totalTime.
	 */
	private long startFeedBackTime = System.currentTimeMillis();
	/**
	 * Time of the last periodic feedback check that fired; its gap is reported as timeDuration.
	 */
	private long lastFeedBackTime = System.currentTimeMillis();
	QHLCInteractFeedback mFeedBack;
	/**
	 * True while no feedback session is running. Join success sets it false and
	 * feebackForLeaveChannel sets it back to true; periodic reports are suppressed while it is
	 * true.
	 */
	private AtomicBoolean mFeedBackOver = new AtomicBoolean(true);
	/**
	 * Both created lazily by initAudioVideoPreProcess the first time an audio frame callback is
	 * registered; destroy deregisters and drops the pre-processor.
	 */
	private AudioVideoPreProcessing mPreProcessing;
	private StubStreamingClient mStreamingClient = null;
	private QHVCInteractiveMixStreamConfig mMixStreamConfig;
	private QHVCInteractiveMixStreamRegion[] mMixStreamRegions;
	/**
	 * Chooses where the mixed-stream option info goes. BIND_ROOM, the default, sends it as room
	 * option; any other value sends it as member option, both on room join and on layout updates.
	 */
	private QHVCInteractiveConstant.StreamLifeCycle mStreamLifeCycle = QHVCInteractiveConstant.StreamLifeCycle.BIND_ROOM;
	/**
	 * Last stats passed to the app. leaveChannel uses it for the leave-result stat, the
	 * end-of-session feedback uses its txKBitRate, and the leave-rejected error path hands it to
	 * onLeaveChannel.
	 */
	private QHVCInteractiveEventHandler.RtcStats lastRtcStats;
	/**
	 * Members last reported by the room server; polls compare each new list with it to find joins
	 * and departures.
	 */
	private List<String>  userList = new ArrayList<String>();
	private Map<String,Integer> checkOffLineList = new HashMap<String,Integer>();
	/**
	 * offLineUserList holds uids this object reported as departed after a poll;
	 * agroaOffLineUserList holds uids the engine reported offline. The poll timer stops once the
	 * first contains all of the second.
	 */
	private List<String> offLineUserList = new ArrayList<String>();
	private List<String> agroaOffLineUserList = new ArrayList<String>();
	/**
	 * The first successful member-list fetch only seeds userList and raises no events; later
	 * fetches are diffed against it.
	 */
	private boolean isFirstGetRoomNumberIDList = true;
	private Timer  mCheckUserTimer ;
	private TimerTask mCheckUserTask ;
	/**
	 * Reason from the latest engine offline event; every departure found by polling is reported
	 * with this one reason.
	 */
	private int userOfflineReason = 0;

	/**
	 * Shared setup for the public constructor: it reads the global config, creates the feedback
	 * reporter for the session id, and applies cloud-control overrides.
	 */
	private QHLiveCloudUseAgora(){
		InteractLogger.e("LiveCloudInteract","LiveCloudInteract****QHLiveCloudUseAgora   mRtcEngine****");
		liveCloudConfig = QHLiveCloudConfig.getInstance().getLiveCloudConfig();
		// Math.round(60*1000) is 60000, so the stored time lies one minute in the past and the
		// first stats event sends a QoS heartbeat.
		mLastHeartBeatTime = System.currentTimeMillis()-Math.round(60*1000);
		mLastHeartBeatTime_waterBear = System.currentTimeMillis();
		mFeedBack = new QHLCInteractFeedback(liveCloudConfig.getSid(), "agora");
		mFeedBack.setCid(liveCloudConfig.getCid());
		// When the cloud-control JSON yields no object, the defaults stay in place: interval 0,
		// later raised to 10 below, and combining through the room server left on.
		SDKInteractCloudControl controlPublisher = SDKInteractCloudControl.fromJsonString(CloudControlManager.getInstance().getConfigJson());
		if (controlPublisher != null) {
			mFeedBackStatusInterval =  controlPublisher.getStreamStatusInterval();
			int combinedTask =  controlPublisher.getCombinedTask();
			mUseLiveCloudCombineStream = (combinedTask == 1) ? true : false;
		}

		if (mFeedBack != null) {
			mFeedBack.setNativeVersion(RtcEngine.getSdkVersion());
			InteractLogger.e("LiveCloudInteract", "LiveCloudInteract,  RtcEngine.getSdkVersion():"+RtcEngine.getSdkVersion());
		}

		// For example, a configured interval of 0 or -5 becomes 10, so feedback goes out at most
		// every 10 s.
		if (mFeedBackStatusInterval < 1) {
			mFeedBackStatusInterval = 10;
		}

	}
	
	/**
	 * The public constructor calls this() first so config and feedback exist. initHandler must run
	 * before RtcEngine.create because create needs mRtcHandler. If create throws, the object
	 * remains with a null engine.
	 */
	public QHLiveCloudUseAgora(Context context, String appId,
                                boolean bUseExternalRender, QHVCInteractiveEventHandler handler,QHLCQOSStats qosStats) {
		this();
		initHandler(handler);
		mUseExternalRender = bUseExternalRender;
		mContext = context;
		try {
            mRtcEngine = RtcEngine.create(context, appId, mRtcHandler);
        } catch (Exception e) {
            e.printStackTrace();
			InteractLogger.e("LiveCloudInteract",e.getMessage());
        }
		// The log file is set only when an engine exists and the log directory is not empty.
		if(mRtcEngine != null && !TextUtils.isEmpty(LogEntry.getLogDir())){
			mRtcEngine.setLogFile(getLogPath());
		}

		mAudioEffectMananger = (mRtcEngine != null) ? mRtcEngine.getAudioEffectManager() : null;
		mQosStats = qosStats;
		// qosStats is used without a null check here, so callers must pass a non-null instance.
		mQosStats.setNativeVersion(RtcEngine.getSdkVersion());
		mQosStats.setIdentity(mActualRoleMode);

	}

	/**
	 *  设置启动日志的路径和文件名。
	 *  rtc 日志文件为日志目录下的 agora_log/rtc.log
	 * @return rtc 日志文件路径
     */
	private String getLogPath() {
		// The directory name is appended to LogEntry.getLogDir() with no separator, so that
		// directory string is expected to end with one. Missing folders and the file are created,
		// and creation errors are only printed.
		String logPath = LogEntry.getLogDir()+"agora_log";
		InteractLogger.i("LiveCloudInteract", "agora log save path:" + logPath);
		File pathFile = new File(logPath);
		if (!pathFile.exists()) {
			pathFile.mkdirs();
		}

		String fileName = "rtc.log";
		File f = new File(logPath + File.separator + fileName);
		if(!f.exists()){
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return logPath + File.separator + fileName;
	}

	public RtcEngine getRtcEngine() {
		return mRtcEngine;
	}

	/**
	 * Builds the pre-processor and the stub streaming client once each. Registration runs only
	 * when the client is first created, so both audio-callback setters share one client and one
	 * registration.
	 */
	private void initAudioVideoPreProcess() {
		if (mPreProcessing == null) {
			mPreProcessing = new AudioVideoPreProcessing();
		}

		if (mStreamingClient == null) {
			mStreamingClient = new StubStreamingClient();
			mPreProcessing.setStreamingClient(mStreamingClient);
			mPreProcessing.registerPreProcessing();
		}
	}
	
	/**
	 * Stores the app handler and builds the engine handler that relays each event to it. Some
	 * events are posted to the UI thread through GPThreadTools and others are called directly on
	 * the engine's callback thread.
	 */
	private void initHandler(final QHVCInteractiveEventHandler handler) {
		mEngineEventHandler = handler;
        mRtcHandler = new IRtcEngineEventHandler() {

            @Override
            public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
				// The feedback session opens before anything else, so that the broadcaster's start
				// report and later periodic reports are not suppressed.
				mFeedBackOver.set(false);
                String streamID = QHLiveCloudConfig.getInstance().getStreamId();
                InteractLogger.i("LiveCloudInteract", "LiveCloudInteract:onJoinChannelSuc"+"cess, uid: " +uid+", streamID: " + streamID+",channel:"+channel
                        + ", elapsed: " + elapsed);
				// The join flag must be set before the broadcaster steps below, because
				// addMergeStreamToAgora returns -3 while the flag is still false.
				mJoinChannelSuc.set(true);
				startFeedBackTime = System.currentTimeMillis();
				if (mCurrRoleMode == QHVCInteractiveConstant.CLIENT_ROLE_BROADCASTER) {
					addPublishStream();
					setLiveTranscodingToAgora();
					addMergeStreamToAgora();
					// When the engine does the merging, the room server gets an empty option
					// string; the layout goes to the server only while combining through it is on.
					String optionInfo = mFeedBack.getMergeStreamOptionInfo(mMixStreamConfig, mMixStreamRegions);
					if (!mUseLiveCloudCombineStream) {
						optionInfo = "";
					}
					// Registers with the room server without a callback; on success
					// roomJoinToServer pushes the layout itself when combining through the server.
					roomJoinToServer(optionInfo, null);
					if (mFeedBack != null) {
						mFeedBack.notifyFeedback(null, mActualRoleMode, mChannelName, QHLiveCloudConfig.getInstance()
								.getStreamId(), false, 0);
					}
				}
				// The join result is reported with code 0 here; failures are reported as join
				// results from onError instead.
				mQosStats.dotVDJoinChannelResult(0, elapsed);
				final String strUid = String.valueOf(uid);
				if(handler != null) {
	                GPThreadTools.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							handler.onJoinChannelSuccess(channel, strUid, elapsed);
						}
					});
				}
            }
            @Override
			public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
				String streamID = QHLiveCloudConfig.getInstance().getStreamId();
				InteractLogger.i("LiveCloudInteract", "LiveCloudInteract:onRejoinChannelSucc"+"ess, uid: " +uid+", streamID: " + streamID+",channel:"+channel
						+ ", elapsed: " + elapsed);
				// A successful rejoin ends the connection-lost repeats and resets their counter,
				// so a later loss can report again.
				cancelCallbackOnConnectionLost();
				final String strUid = String.valueOf(uid);
				if(handler != null) {
					GPThreadTools.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							handler.onRejoinChannelSuccess(channel, strUid, elapsed);
						}
					});
				}
			}
            public void onWarning(int warn) {
				if(handler != null) {
                    handler.onWarning(warn);
                }
            }
            // Maps engine error codes to join or publish error types. Each branch records a stat
            // before the app's onError is called directly on the engine thread.
            public void onError(int errCode) {
                int errType = QHVCInteractiveConstant.ErrorType.PUBLISH_ERR;
                switch (errCode) {
                    // These five codes count as join failures and are also reported as the join
                    // result, with elapsed -1.
                    case QHVCInteractiveConstant.ErrorCode.ERR_JOIN_CHANNEL_REJECTED:
                    case QHVCInteractiveConstant.ErrorCode.ERR_INVALID_APP_ID:
                    case QHVCInteractiveConstant.ErrorCode.ERR_INVALID_CHANNEL_NAME:
                    case QHVCInteractiveConstant.ErrorCode.ERR_CHANNEL_KEY_EXPIRED:
                    case QHVCInteractiveConstant.ErrorCode.ERR_INVALID_CHANNEL_KEY:
						mQosStats.dotVDJoinChannelResult(errCode, -1);
                        errType = QHVCInteractiveConstant.ErrorType.JOIN_ERR;
                        break;
                    // A rejected leave is treated as a completed leave: the app gets
                    // onLeaveChannel with the last stats, which may be null, and the engine is
                    // marked as not loaded.
                    case QHVCInteractiveConstant.ErrorCode.ERR_LEAVE_CHANNEL_REJECTED:
                        errType = QHVCInteractiveConstant.ErrorType.PUBLISH_ERR;
                        mQosStats.notifyStat(301, errCode, null);
						if(handler != null) {
							handler.onLeaveChannel(lastRtcStats);
                        }
						QHLiveCloudConfig.getInstance().setHasLoadEngine(false);
                        break;
                    // Every other code counts as a publish error and is recorded under stat code
                    // 301.
                    default:
                        errType = QHVCInteractiveConstant.ErrorType.PUBLISH_ERR;
                        mQosStats.notifyStat(301, errCode, null);
                        break;
                }
                InteractLogger.e("LiveCloudInteract", "LiveCloudInteract,onError, errType: " + errType + ", errCode: " + errCode+",channel:"+mChannelName);
				if(handler != null) {
					handler.onError(errType, errCode);
				}
            }

            @Override
            public void onCameraReady() {
                GPThreadTools.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
						if(handler != null) {
							handler.onCameraReady();
                        }
                    }
                });
            }

            @Override
            public void onVideoStopped() {
                GPThreadTools.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
						if(handler != null) {
							handler.onVideoStopped();
                        }
                    }
                });
            }

            @Override
            public void onAudioQuality(int uid, int quality, short delay, short lost) {
                InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: onAudioQuality, uid:" +uid+",quality:"+quality
                        +",delay:"+delay+",lost:"+lost);
				if(handler != null) {
                    String strUid = String.valueOf(uid);
                    handler.onAudioQuality(strUid, quality, delay, lost);
                }
            }

            @Override
            public void onLeaveChannel( final RtcStats stats) {
                if (stats != null) {
                    InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, onLeaveChannel, channel: " + mChannelName +", totalDuration: " + stats.totalDuration +",txBytes:" + stats.txBytes
                            +",rxBytes:" + stats.rxBytes +",txKBitRate:" + stats.txKBitRate +",rxKBitRate:" + stats.rxKBitRate
                            +",txAudioKBitRate:" + stats.txAudioKBitRate +",rxAudioKBitRate:" + stats.rxAudioKBitRate
                            +",txVideoKBitRate:" + stats.txVideoKBitRate +",rxVideoKBitRate:" + stats.rxVideoKBitRate
                            + ",cpuTotalUsage:" +stats.cpuTotalUsage+",cpuAppUsage:"+stats.cpuAppUsage);
                }
                mJoinChannelSuc.set(false);
                if (stats != null) {
                    QHVCInteractiveEventHandler.RtcStats rtcStats = new QHVCInteractiveEventHandler.RtcStats(stats.totalDuration,
                            stats.txBytes, stats.rxBytes, stats.txKBitRate, stats.rxKBitRate, stats.txAudioKBitRate, stats.rxAudioKBitRate,
                            stats.txVideoKBitRate, stats.rxVideoKBitRate, stats.users, stats.cpuTotalUsage, stats.cpuAppUsage,
                            mCurrSentFrameRate, mCurrTxQuality);

					if(handler != null) {
						handler.onLeaveChannel(rtcStats);
                    }
					QHLiveCloudConfig.getInstance().setHasLoadEngine(false);
                }
            }

            // Called with periodic engine stats. It converts them for the app, caches them as
            // lastRtcStats (only when a handler exists), and then drives the feedback report, the
            // room heartbeat and the one-minute QoS heartbeat, each with its own timer.
            public void onRtcStats(final RtcStats stats) {
                if (stats == null) {
                    InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, onRtcStatus error, stats is null!!");
                    return;
                }
				QHVCInteractiveEventHandler.RtcStats rtcStats = new QHVCInteractiveEventHandler.RtcStats(stats.totalDuration,
				        stats.txBytes, stats.rxBytes, stats.txKBitRate, stats.rxKBitRate, stats.txAudioKBitRate, stats.rxAudioKBitRate,
                        stats.txVideoKBitRate, stats.rxVideoKBitRate, stats.users, stats.cpuTotalUsage, stats.cpuAppUsage,
                        mCurrSentFrameRate, mCurrTxQuality);
                mCurrSentAudioBitrate = stats.txAudioKBitRate;
				if(handler != null) {
					handler.onRtcStats(rtcStats);
                    lastRtcStats = rtcStats;
					InteractLogger.i("LiveCloudInteract", "LiveCloudInteract:onRtcStats, " + rtcStats.toString());
				}
				feedbackForRtcStats();
				long time_waterbear = System.currentTimeMillis() - mLastHeartBeatTime_waterBear;
				// With a heartbeat duration of 30 s, the server heartbeat goes out once more than
				// 27000 ms have passed, leaving 3 s of slack for the stats interval.
				if (time_waterbear > QHLiveCloudConfig.getInstance().getHeartbeat_duration() * 1000 - 3000) {
					mLastHeartBeatTime_waterBear = System.currentTimeMillis();
					roomUserHeartbeatToServer();
				}
                long time = System.currentTimeMillis() - mLastHeartBeatTime;
                // The QoS heartbeat is fixed at more than 60000 ms, independent of the server
                // heartbeat above.
                if (time > 1*60*1000) {
                    mLastHeartBeatTime = System.currentTimeMillis();
                    mQosStats.dotVDHeartbeat(rtcStats, mCurrSentBitrate, mCurrSentFrameRate, mCurrTxQuality, mCurrRxQuality);
                }
            }
            @Override
            public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
				StringBuffer logStrBufer = new StringBuffer();
                QHVCInteractiveEventHandler.AudioVolumeInfo[] qhSpeakers = new QHVCInteractiveEventHandler.AudioVolumeInfo[speakers.length];
                for (int i=0; i<speakers.length; i++) {
                    String strUid = String.valueOf(speakers[i].uid);
                    if (speakers[i].uid == 0) {
						strUid = myUid;
                    }
                    qhSpeakers[i] = new QHVCInteractiveEventHandler.AudioVolumeInfo(strUid, speakers[i].volume);
					logStrBufer.append(" "+strUid + ":");
					logStrBufer.append(speakers[i].volume);
                }
                if (handler != null) {
                    handler.onAudioVolumeIndication(qhSpeakers, totalVolume);
                }
            }

            @Override
            public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
                String strUid = String.valueOf(uid);
				if ((uid == 0) || (!TextUtils.isEmpty(strUid) && strUid.equals(myUid))) {
                    mCurrTxQuality = txQuality;
                    mCurrRxQuality = rxQuality;
                }
                InteractLogger.i("LiveCloudInteract", "LiveCloudInteract:onNetworkQuality, uid:" + uid + ",txQuality:" + txQuality
                        + ",rxQuality:" + rxQuality);
                if (handler != null) {
                    handler.onNetworkQuality(strUid, txQuality, rxQuality);
                }
            }

            @Override
            public void onUserJoined(int uid, int elapsed) {
				if(mQosStats != null){
					HashMap<String,Object> hashMap = new HashMap<>();
					hashMap.put("remoteUid",uid);
					mQosStats.notifyStat(322, 0, hashMap);
				}
				if(handler != null){
					String strUid = String.valueOf(uid);
                    handler.onUserJoined(strUid,elapsed);
                }
                if(QHLiveCloudConfig.getInstance().isUseManageRoom()){
					getRoomNumberIDList();
					agroaOffLineUserList.remove(uid+"");;
                    offLineUserList.remove(uid+"");
                }
                InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, onUserJoined()!! ");
            }

            @Override
            public void onUserOffline(int uid, int reason) {
                InteractLogger.e("LiveCloudInteract", "LiveCloudInteract:onUserOffline, channel: " + mChannelName
                        + ",uid: " + uid + ",reason: " + reason);
                final String strUid = String.valueOf(uid);
				if(mQosStats != null){
					HashMap<String,Object> hashMap = new HashMap<>();
					hashMap.put("remoteUid",uid);
					hashMap.put("offlineReason", reason);
					mQosStats.notifyStat(321, 0, hashMap);
				}
				if(QHLiveCloudConfig.getInstance().isUseManageRoom()){
					startCheckUserOffLine();
					agroaOffLineUserList.add(uid+"");
					userOfflineReason = reason;
				}else {
					GPThreadTools.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (handler != null) {
								handler.onUserOffline(strUid, reason);
							}
						}
					});
				}
            }

            @Override
            public void onUserMuteAudio(int uid, boolean muted) {
                InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: onUserMuteAudio,uid:" + uid
                        + ",muted:" +muted);
                String  strUid = String.valueOf(uid);
				if(handler != null) {
                    handler.onUserMuteAudio(strUid, muted);
                }
            }

            @Override
            public void onUserMuteVideo(int uid, boolean muted) {
                InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: onUserMuteVideo,uid:" + uid
                        + ",muted:" +muted);
                String  strUid = String.valueOf(uid);
				if(handler != null) {
                    handler.onUserMuteVideo(strUid, muted);
                }
            }

            @Override
            public void onUserEnableVideo(int uid, boolean enabled) {
                InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: onUserEnableVideo,uid:" + uid
                        + ",enabled:" +enabled);
                String  strUid = String.valueOf(uid);
				if(handler != null) {
                    handler.onUserEnableVideo(strUid, enabled);
                }
            }

            @Override
            public void onRemoteVideoStats(RemoteVideoStats stats) {
                if (stats == null) {
					return;
				}
                String remoteUid = String.valueOf(stats.uid);
                QHVCInteractiveEventHandler.RemoteVideoStats remoteVideoStats = new QHVCInteractiveEventHandler.RemoteVideoStats(
						remoteUid, stats.delay, stats.width, stats.height, stats.receivedBitrate, stats.rendererOutputFrameRate,
                        stats.rxStreamType, -1);

				if(handler != null) {
                    InteractLogger.i("LiveCloudInteract", "LiveCloudInteract:onRemoteVideoStats, channel: " + mChannelName + remoteVideoStats.toString());
                    handler.onRemoteVideoStats(remoteVideoStats);
                }

                // An unseen uid defaults to a time 61 s in the past, so its first stats always
                // report. A uid reported at t=0 next reports after t>60 s.
                long lastTime = System.currentTimeMillis()-61*1000;
                if (lastRemoteStatsMap.containsKey(stats.uid)) {
                    lastTime = lastRemoteStatsMap.get(stats.uid);
                }

                if (System.currentTimeMillis() - lastTime > 60*1000) {
                    lastRemoteStatsMap.put(stats.uid, System.currentTimeMillis());
					mQosStats.dotVDOnRemoteVideoStats(remoteVideoStats);
                }
            }

            @Override
            public void onLocalVideoStats(LocalVideoStats stats) {
                if (stats == null) {
                    return;
                }
                mCurrSentBitrate = stats.sentBitrate;
				mCurrSentFrameRate = stats.sentFrameRate;
                if (handler != null) {
                    QHVCInteractiveEventHandler.LocalVideoStats localVideoStats = new QHVCInteractiveEventHandler.LocalVideoStats(
                            stats.sentBitrate, stats.sentFrameRate, 0);
                    handler.onLocalVideoStats(localVideoStats);
                    InteractLogger.i("LiveCloudInteract", "LiveCloudInteract:onLocalVideoStats, channel: " + mChannelName + localVideoStats.toString());
                }
            }

            @Override
            public void onFirstRemoteVideoFrame(final int uid, final int width, final int height, final int elapsed) {
                InteractLogger.i("LiveCloudInteract", "LiveCloudInteract:onFirstRemoteVideoFrame, channel: " + mChannelName+",uid:"+uid+",width:"+width
                        +",height:"+height+",elapsed:"+elapsed);
                final String strUid = String.valueOf(uid);
                mQosStats.dotVDOnFirstRemoteVideoFrame(strUid, width, height, elapsed);
                mRemoteVideoRectMap.put(strUid, new Point(width, height));
				GPThreadTools.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(handler != null) {
							handler.onFirstRemoteVideoFrame(strUid, width, height, elapsed);
                        }
					}
				});
            }

            @Override
            public void onFirstLocalVideoFrame(final int width, final int height, final int elapsed) {
                InteractLogger.i("LiveCloudInteract", "LiveCloudInteract:onFirstLocalVideoFrame, width: " + width
                        + ",height:"+ height + ",elapsed: " + elapsed);
				GPThreadTools.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(handler != null) {
							handler.onFirstLocalVideoFrame(width, height, elapsed);
                        }
					}
				});
            }

            @Override
            public void onFirstRemoteVideoDecoded(int uid, final int width, final int height,final int elapsed) {
                InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: onFirstRemoteVideoDecoded, uid: " + uid + ",w:" + width +",h:" + height+",elapsed:"+elapsed);
                final String strUid = String.valueOf(uid);
                GPThreadTools.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
						if(handler != null) {
							handler.onFirstRemoteVideoDecoded(strUid, width, height, elapsed);
                        }
                    }
                });
            }

            // Records stat 312, reports the loss at once, then starts the rescheduler. Example:
            // reports at 0 s, 5 s, 25 s and so on, with counts 1 to 7; the 125 s run reaches count
            // 8 and stays silent until rejoin, leave or destroy resets it.
            public void onConnectionLost() {
                InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: onConnectionLost()... channel: " + mChannelName);
                mQosStats.notifyStat(312, 0, null);
                doOnConnectionLost(false);
                autoCallbackOnConnectionLost();
            }

            // Records stat 313 and calls the app directly on the engine thread, with no
            // rescheduling.
            public void onConnectionInterrupted() {
                InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: onConnectionInterrupted(), channel: " + mChannelName);
                mQosStats.notifyStat(313, 0, null);
				if(handler != null) {
                    handler.onConnectionInterrupted();
                }
            }

            @Override
            public void onAudioMixingFinished() {
				InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, onAudioEffectFinished。 ");
				if(handler != null) {
                    handler.onAudioMixingFinished();
                }
            }

            @Override
            public void onAudioEffectFinished(int soundId) {
                InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, onAudioEffectFinished, soundId: " + soundId);
                if (handler != null) {
                    handler.onAudioEffectFinished(soundId);
                }
            }

            // The audio-route, first-audio-frame, publish, transcoding and role-change events
            // below are only logged and are not forwarded to the app.
            @Override
            public void onAudioRouteChanged(int routing) {
                InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, onAudioRouteChanged, routing: "+ routing);
            }

            @Override
            public void onFirstLocalAudioFrame(int elapsed) {
                InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, onFirstLocalAudioFrame, elapsed: " + elapsed);
            }

            @Override
            public void onFirstRemoteAudioFrame(int uid, int elapsed) {
                InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, onFirstRemoteAudioFrame, uid: "+uid+" ，elapsed： " + elapsed);
            }

            @Override
            public void onStreamPublished(String url, int error) {
                InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, onStreamPublished, url: "+url+ ",error: " + error);
            }

            @Override
            public void onStreamUnpublished(String url) {
                InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, onStreamUnpublished, url: "+url);
            }

            @Override
            public void onTranscodingUpdated() {
                InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, onTranscodingUpdated..... ");
            }

            @Override
            public void onClientRoleChanged(int oldRole, int newRole) {
                InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, onClientRoleChanged, oldRole: " +oldRole + ", newRole:"+newRole);
            }
        };
    }

	/**
	 * Sends a periodic feedback report, only for broadcasters. With an interval of 10, it fires
	 * once more than 10000 ms have passed. lastFeedBackTime advances whenever it fires, even when
	 * the report is suppressed because the session is over.
	 */
	private void feedbackForRtcStats()
	{
		if (mCurrRoleMode != QHVCInteractiveConstant.CLIENT_ROLE_BROADCASTER) {
			return;
		}
		long fbTime = (System.currentTimeMillis() - lastFeedBackTime);
		if (fbTime >  mFeedBackStatusInterval * 1000) {
			lastFeedBackTime = System.currentTimeMillis();
			HashMap<String, Object> hashFeedbackDot = new HashMap<>();
			// rtc_ctx is a JSON string with the pull address under "dst"; a failed put is only
			// printed and leaves the object empty.
			JSONObject ctx_json = new JSONObject();
			try {
				ctx_json.put("dst", QHLiveCloudConfig.getInstance().getPullAddress());
			} catch (Exception e) {
				e.printStackTrace();
			}
			hashFeedbackDot.put("sendQuality", mCurrTxQuality);
			hashFeedbackDot.put("sendBitrate", mCurrSentBitrate);
			hashFeedbackDot.put("sendFps", mCurrSentFrameRate);
			hashFeedbackDot.put("sendAudioBitRate", mCurrSentAudioBitrate);
			long tt = System.currentTimeMillis() -  startFeedBackTime;
			hashFeedbackDot.put("totalTime", tt);
			hashFeedbackDot.put("timeDuration", fbTime);
			String rtc_ctx = ctx_json.toString();
			hashFeedbackDot.put("rtc_ctx", rtc_ctx);

			if (mFeedBack != null && !mFeedBackOver.get()) {
				mFeedBack.notifyFeedback(hashFeedbackDot, mActualRoleMode, mChannelName, QHLiveCloudConfig.getInstance()
						.getStreamId(), false, 0);
			}
		}
	}

	/**
	 * Sends the final report with eof true and stop reason 0. sendBitrate is taken from the last
	 * stats' total tx rate and is left out if no stats arrived. Marking the session over stops
	 * later periodic reports.
	 */
	private void feebackForLeaveChannel()
	{
		HashMap<String, Object> hashFeedbackDot = new HashMap<>();
		long tt = System.currentTimeMillis() -  startFeedBackTime;
		long td = System.currentTimeMillis() -  lastFeedBackTime;
		hashFeedbackDot.put("totalTime", tt);
		hashFeedbackDot.put("timeDuration", td);
		hashFeedbackDot.put("sendQuality", mCurrTxQuality);
		if (lastRtcStats != null) {
			hashFeedbackDot.put("sendBitrate", lastRtcStats.txKBitRate);
		}

		hashFeedbackDot.put("sendFps", mCurrSentFrameRate);
		hashFeedbackDot.put("sendAudioBitRate", mCurrSentAudioBitrate);
		int stopReason = 0;
		if (mFeedBack != null) {
			mFeedBack.notifyFeedback(hashFeedbackDot, mActualRoleMode, mChannelName, QHLiveCloudConfig.getInstance()
					.getStreamId(), true, stopReason);
			InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, feebackForLeaveChannel, eof=true");
			mFeedBackOver.set(true);
		}
	}

	@Override
	public int setMixStreamInfo(QHVCInteractiveMixStreamConfig mixStreamConfig, QHVCInteractiveConstant.StreamLifeCycle lifeCycle) {
		mMixStreamConfig = mixStreamConfig;
		mStreamLifeCycle = lifeCycle;
		if (mJoinChannelSuc.get()) {
			addMergeStreamToAgora();
		}

		return 0;
	}

	/**
	 * Pushes the channel to the configured push address with engine transcoding off; nothing is
	 * done when the address is empty or the engine is missing.
	 */
	private void addPublishStream() {
		String rtmpAddr = QHLiveCloudConfig.getInstance().getPushAddress();
		if (mRtcEngine != null && !TextUtils.isEmpty(rtmpAddr)) {
			InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, addPublishStreamUrl: " + rtmpAddr
					+ ", transcodingEnabled: " + false);
			mRtcEngine.addPublishStreamUrl(rtmpAddr, false);
		}
	}

	private void removePublishStream() {
		String rtmpAddr = QHLiveCloudConfig.getInstance().getPushAddress();
		if (mRtcEngine != null && !TextUtils.isEmpty(rtmpAddr)) {
			InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, removePublishStreamUrl: " + rtmpAddr);
			mRtcEngine.removePublishStreamUrl(rtmpAddr);
		}
	}

	/**
	 * Returns -1 while combining through the room server or when the engine or address is missing,
	 * -2 without a config, -3 before join success, and otherwise the engine's result for the
	 * transcoded publish URL.
	 */
	private int addMergeStreamToAgora() {
        int result = -1;
		if (mUseLiveCloudCombineStream) {
			return -1;
		}
        if (mMixStreamConfig == null) {
            return -2;
        }
        if (!mJoinChannelSuc.get()) {
            return -3;
        }
        String mergeRtmp = mMixStreamConfig.getMixStreamAddr();
        if (mRtcEngine != null && !TextUtils.isEmpty(mergeRtmp)) {
            InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, addPublishStreamUrl: " + mergeRtmp + ",transcodingEnabled: true");
            result = mRtcEngine.addPublishStreamUrl(mergeRtmp, true);
        }
        InteractLogger.i("LiveCloudInteract", "addPublishStreamUrl: " + mergeRtmp + ", result : " + result);
		return result;

	}

	/**
	 * Mirrors addMergeStreamToAgora: it removes the merged URL only when the engine does the
	 * merging and a config with a non-empty address exists.
	 */
	private void removeMergeStreamForAgora() {
		if (mUseLiveCloudCombineStream) {
			return;
		}
		if (mMixStreamConfig != null) {
			String mergeRtmp = mMixStreamConfig.getMixStreamAddr();
			if (mRtcEngine != null && !TextUtils.isEmpty(mergeRtmp)) {
				mRtcEngine.removePublishStreamUrl(mergeRtmp);
			}
		}
	}

    /**
     * Builds the engine transcoding layout from the mixed config and regions. It returns -1 when
     * combining through the room server, when there is no config or when there is no engine, and
     * the engine's result otherwise.
     */
    private int setLiveTranscodingToAgora() {
        int result = -1;
		if (mUseLiveCloudCombineStream) {
			return -1;
		}
        if (mMixStreamConfig != null) {
            LiveTranscoding transcoding = new LiveTranscoding();
            transcoding.width = mMixStreamConfig.getCanvasWidth();
            transcoding.height = mMixStreamConfig.getCanvasHeight();
            transcoding.videoBitrate = mMixStreamConfig.getVideoBitrate();
            transcoding.videoFramerate = mMixStreamConfig.getVideoFps();
            // The GOP is counted in frames: an I-frame interval of 2 s at 15 fps gives 30.
            transcoding.videoGop = mMixStreamConfig.getIframeInterval() * mMixStreamConfig.getVideoFps();
            // Only 48000 and 32000 are mapped directly; any other rate, including 44100 or 0,
            // becomes the 44100 type.
            if (mMixStreamConfig.getAudioSampleRate() == 48000) {
                transcoding.audioSampleRate = LiveTranscoding.AudioSampleRateType.TYPE_48000;
            } else if (mMixStreamConfig.getAudioSampleRate() == 32000) {
                transcoding.audioSampleRate = LiveTranscoding.AudioSampleRateType.TYPE_32000;
            } else {
                transcoding.audioSampleRate = LiveTranscoding.AudioSampleRateType.TYPE_44100;
            }
            transcoding.audioBitrate = mMixStreamConfig.getAudioBitrate();
            transcoding.audioChannels = mMixStreamConfig.getAudioNumsChannel();
            transcoding.backgroundColor = getMergeStreamBackgroundColor();

            if (mMixStreamRegions != null && mMixStreamRegions.length > 0) {
                for (QHVCInteractiveMixStreamRegion region : mMixStreamRegions) {
                    LiveTranscoding.TranscodingUser user = new LiveTranscoding.TranscodingUser();
                    // A non-numeric region user id is logged and becomes uid 0.
                    user.uid          = strUid2int(region.getUserID());
					user.x            = region.getX();
					user.y            = region.getY();
					user.width        = region.getWidth();
					user.height       = region.getHeight();
                    // Each region's zOrder is shifted up by one, so a region with zOrder 0 is sent
                    // as 1.
                    user.zOrder       = region.getzOrder() + 1;
                    user.alpha        = (float)region.getAlpha();
                    transcoding.addUser(user);
                }
            }

			if (mRtcEngine != null) {
			result = mRtcEngine.setLiveTranscoding(transcoding);
			}
        }

		return result;
    }

    /**
     * Parses the config's background colour as hex, with or without a leading "#". Example:
     * "#FF0000" becomes "FF0000", which gives 16711680. A null, empty or unparsable value, or a
     * missing config, gives 0.
     */
    private int getMergeStreamBackgroundColor() {
        int color = 0;
        if (mMixStreamConfig != null) {
            String strColor = mMixStreamConfig.getBackgroundColor();
            if (!TextUtils.isEmpty(strColor) && strColor.startsWith("#")) {
                strColor = strColor.substring(1, strColor.length());
            }
            try {
                color = Integer.parseInt(strColor, 16);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return color;
    }

	@Override
	public int joinChannel(String channelName, String optionalInfo, String uid, int streamMode) {
		String channelKey = QHLiveCloudConfig.getInstance().getToken();
		mChannelName = channelName;
		myUid = uid;
        int uidTemp = 0;
        try {
			uidTemp = Integer.parseInt(uid);
		} catch (Exception e) {
			e.printStackTrace();
			InteractLogger.e("LiveCloudInteract", "LiveCloudInteract, joinChannel failed, uid transform to int failed, use Agora!");
            return QHVCInteractiveConstant.ERR_PARAM_TYPE_TRANSFORM_ERROR;
		}
		if (mJoinChannelSuc.get()) {
			InteractLogger.i("LiveCloudInteract","LiveCloudInteract, call joinChannel, but mJoinChannelSuc is TRUE, return!!");
			return -2;
		}
		int result = -1;
		if (mRtcEngine != null) {
            // These engine parameters are set again on every join: the video payload cap always,
            // and the G722 codec only when the configured channel number is above 0.
            mRtcEngine.setParameters("{\"che.video.maxVideoPayload\":1200}");
			if(QHLiveCloudConfig.getInstance().getChannelNo()>0) {
				mRtcEngine.setParameters("{\"che.audio.specify.codec\":\"G722\"}");
			}
            InteractLogger.i("LiveCloudInteract","LiveCloudInteract, joinChannel(), uidTemp: " + uidTemp);
			result = mRtcEngine.joinChannel(channelKey, channelName, optionalInfo, uidTemp);
		}

		// The join attempt is recorded even when no engine call was made.
		if(mQosStats != null){
			mQosStats.dotVDJoinChannel(RtcEngine.getSdkVersion(),optionalInfo);
		}
		InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, do joinChannel(), uid: " + uid + ", channelName: " + channelName
				+ "， loginResult: " + result);
		return result;
	}

    @Override
    public int joinChannel(String channelName, String optionalUid, int streamMode) {
        return joinChannel(channelName,"",optionalUid,streamMode);
    }

    @Override
	public int leaveChannel() {
		int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.leaveChannel();
        }

        cancelCallbackOnConnectionLost();
        InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: do leaveChannel(), channel: " + mChannelName );
		if (mCurrRoleMode == QHVCInteractiveConstant.CLIENT_ROLE_BROADCASTER) {
			removePublishStream();
			removeMergeStreamForAgora();
			roomQuitToServer();
			feebackForLeaveChannel();
		}
		// The leave result is recorded only if stats were received at least once during the
		// session.
		if(lastRtcStats != null) {
            mQosStats.dotVDLeaveChannelResult(result, lastRtcStats);
        }
		return result;
	}

	@Override
	public int enableAudio() {
		InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: do enableAudio(), channel: " + mChannelName);
        int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.enableAudio();
        }
		return result;
	}

	@Override
	public int disableAudio() {
		InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: do disableAudio(), channel: " + mChannelName);
        int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.disableAudio();
        }

		return result;
	}

	@Override
	public int enableVideo() {
		InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: do enableVideo(), channel: " + mChannelName);
        int result = -1;
        if (mRtcEngine != null){
            result = mRtcEngine.enableVideo();
        }
		return result;
	}

	@Override
	public int disableVideo() {
		InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: do disableVideo(), channel: " + mChannelName);
        int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.disableVideo();
        }

		return result;
	}

	@Override
	public int enableLocalVideo(boolean enabled) {
		InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: do enableLocalVideo(), enabled: " + enabled +" , channel: " + mChannelName);
        int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.enableLocalVideo(enabled);
        }
        
		return result;
	}

    @Override
    public int enableLocalAudio(boolean enabled) {
        InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: do enableLocalAudio(), enabled: " + enabled +" , channel: " + mChannelName);
        int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.enableLocalAudio(enabled);
        }
        
        return result;
    }

	@Override
	public int startPreview() {
		setConfigure();
        int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.startPreview();
        }
		InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: startPreview()..., result: " + result);
		return result;
	}

	@Override
	public int stopPreview() {
        int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.stopPreview();
        }
        InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: stopPreview()...");
		return result;
	}
	/**
	 * deviceType is filled in by setParameters when the JSON carries the DEVICE_TYPE message type;
	 * "watch" selects the G722 audio codec.
	 */
	private void setConfigure() {
		if("watch".equals(deviceType)){
			mRtcEngine.setParameters("{\"che.audio.specify.codec\":\"G722\"}");
		}

	}
	@Override
	public int setParameters(String options) {
		InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: setParameters: var: " + options);
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(options);
			int messageType = 0;
			if (jsonObject != null ){
				messageType = jsonObject.getInt("message_type_key");
			}
			switch (messageType){
				case QHVCInteractiveConstant.MessageType.DEVICE_TYPE:
					deviceType = jsonObject.getString("device_type_key");
					break;
				default:break;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.setParameters(options);
        }
        
        return result;
	}

    @Override
    public String getParameter(String key, String value){
        if (mRtcEngine != null) {
            return mRtcEngine.getParameter(key,value);
        }
        return "";
    }
	
	@Override
	public void monitorConnectionEvent(boolean monitor) {
	}

	@Override
	public int setLogFile(String filePath) {
		int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.setLogFile(filePath);
        }
        
        return result;
	}

	@Override
	public int setLogFilter(int filter) {
		int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.setLogFilter(filter);
        }
        
        return result;
	}
	
	@Override
	public int setupLocalVideo(View view, int renderMode,String uid) {
		InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: setupLocalVideo, renderMode: " + renderMode+", uid: "+uid);
		int intUid = 0;
		try {
			intUid = Integer.parseInt(uid);
		} catch (Exception e) {
			return QHVCInteractiveConstant.ERR_PARAM_TYPE_TRANSFORM_ERROR;
		}
		if (view instanceof SurfaceView) {
			SurfaceView surfaceView = (SurfaceView) view;
        	int result = -1;
            if (mRtcEngine != null) {
                result = mRtcEngine.setupLocalVideo(new VideoCanvas(surfaceView, renderMode, intUid));
            }
            InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: setupLocalVideo, result: " + result);
            return result;
		} else {
			return QHVCInteractiveConstant.ERR_VIEW_NULL;
		}
	}

	@Override
	public int setupRemoteVideo(Object view, int renderMode, String uid, String streamId) {
		InteractLogger.i("LiveCloudInteract", "LiveCloudInteract,setupRemoteVideo, uid:" + uid + ",renderMode: " + renderMode + ",streamId:"+streamId);
		int result = -1;
		int intUid = 0;
		try {
			intUid = Integer.parseInt(uid);
		} catch (Exception e) {
			return QHVCInteractiveConstant.ERR_PARAM_TYPE_TRANSFORM_ERROR;
		}
		if (view instanceof SurfaceView) {
			SurfaceView surfaceView = (SurfaceView) view;
            if (mRtcEngine != null) {
                result = mRtcEngine.setupRemoteVideo(new VideoCanvas(surfaceView, renderMode, intUid));
            }
		}  else if (view instanceof Surface) {
			QHVCRemoteVideoHelper mRemoteRender = new QHVCRemoteVideoHelper(mContext, (Surface) view);
			mRemoteRender.init(null);
			mRemoteRender.setBufferType(MediaIO.BufferType.BYTE_ARRAY);
			mRemoteRender.setPixelFormat(MediaIO.PixelFormat.I420);
			mRtcEngine.setRemoteVideoRenderer(intUid, mRemoteRender);

			// The flag is read before it is reset to 0, so the replayed first-frame event fires
			// only for uids removed since their last setup, and only once per removal.
			autoCallbackFirstRemoteVideoFrame(uid);
			mNeedOnFirstRemoteVideoFrame.put(uid, new Integer(0));
		}
		return result;
	}

	/**
	 * Example: removeRemoteVideo("42") sets the flag to 1. A later Surface setup for "42" with a
	 * cached 640x360 calls onFirstRemoteVideoFrame("42", 640, 360, 0) directly on the caller's
	 * thread. A missing or zero size skips the call.
	 */
	private void autoCallbackFirstRemoteVideoFrame(String uid) {
		if (TextUtils.isEmpty(uid)) {
			return;
		}
		int needCallBackFirstRemoteVideoFrame = 0;
		if (mNeedOnFirstRemoteVideoFrame.containsKey(uid)) {
			needCallBackFirstRemoteVideoFrame = mNeedOnFirstRemoteVideoFrame.get(uid).intValue();
		}
		if (needCallBackFirstRemoteVideoFrame == 1) {
			Point p = null;
			int w = 0;
			int h = 0;
			if (mRemoteVideoRectMap.containsKey(uid)) {
				p = mRemoteVideoRectMap.get(uid);
			}
			if (p != null) {
				w = p.x;
				h = p.y;
			}
			if (w > 0 && h > 0 && mEngineEventHandler != null) {
				 InteractLogger.i("LiveCloudInteract", "LiveCloudInteract:onFirstRemoteVideoFrame(SDK auto callback), channel: " + mChannelName+",uid:"+uid+",width:"+w
				        +",height:"+h+",elapsed:"+0);
				 mEngineEventHandler.onFirstRemoteVideoFrame(uid, w, h, 0);
			}
		}
	}

	@Override
	public int setRemoteVideoExternalRender(String uid, String streamId, QHVCInteractiveRemoteVideoRenderCallback externalRenderCallback) {
		return 0;
	}

	@Override
	public int setLocalVideoExternalRender(QHVCInteractiveLocalVideoRenderCallback localVideoRenderCallback) {
		return 0;
	}

	@Override
	public int removeRemoteVideo(String streamId, String uid) {
        InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: removeRemoteVideo, channel: " + mChannelName + ", streamId: " + streamId + ", uid: " + uid);
		mNeedOnFirstRemoteVideoFrame.put(uid, new Integer(1));

        return 1;
	}

	@Override
	public int setLocalRenderMode(int mode) {
        int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.setLocalRenderMode(mode);
        }
        
		return result;
	}
	
	@Override
	public int setRemoteRenderMode(String uid, int mode) {
		int intUid = 0;
		try {
			intUid = Integer.parseInt(uid);
		} catch (Exception e) {
			return QHVCInteractiveConstant.ERR_PARAM_TYPE_TRANSFORM_ERROR;
		}
		int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.setRemoteRenderMode(intUid, mode);
        }
        
		return result;
	}

	@Override
	public int switchCamera() {
        int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.switchCamera();
        }

		InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: do switchCamera()...., result : " + result);
		return result;
	}

	@Override
	public int setVideoProfile(int profile, boolean swapWidthAndHeight) {
        int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.setVideoProfile(profile, swapWidthAndHeight);
        }

        InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: setVideoProfile, profile: " + profile + ", swapWidthAndHeight: " + swapWidthAndHeight);
        GPVideoProfile videoProfile =  GPVideoProfile.getVideoProfile(profile, swapWidthAndHeight);
        setVideoStartBitrate(videoProfile.getEncoderBitrate());
		return result;
	}
	private void setVideoStartBitrate(int initBitrate)
	{
		// The start bitrate is never below 300: 200 becomes 300 and 800 stays 800. The string is
		// then formatted as {"che.video.startVideoBitRate": 300}.
		initBitrate = initBitrate <300 ? 300:initBitrate;
		String parameters = "{\"che.video.startVideoBitRate\": %d}";
		parameters = String.format(parameters, initBitrate);
		setParameters(parameters);
		if (mRtcEngine != null) {
			mRtcEngine.setVideoQualityParameters(true);
		}
	}

	@Override
	public int setVideoProfileEx(int width, int height, int frameRate, int bitrate) {
		int result = -1;
		InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: setVideoProfileEx, width: " + width + ", height: " + height + ", frameRate: " + frameRate + ", bitrate: " + bitrate);
		if (mRtcEngine != null) {
			result = mRtcEngine.setVideoProfile(width, height, frameRate, bitrate);
		}
		return result;
	}

	@Override
	public int muteLocalVideoStream(boolean muted) {
        int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.muteLocalVideoStream(muted);
        }

        InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: muteLocalVideoStream, muted: " + muted+",channel: " + mChannelName + ", uid: " + myUid);
		return result;
	}

	@Override
	public int muteAllRemoteVideoStreams(boolean muted) {
		int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.muteAllRemoteVideoStreams(muted);
        }

		return result;
	}

	@Override
	public void monitorHeadsetEvent(boolean monitor) {
		if (mRtcEngine != null) {
			mRtcEngine.monitorHeadsetEvent(monitor);
		}
	}

	@Override
	public void monitorBluetoothHeadsetEvent(boolean monitor) {
		if (mRtcEngine != null) {
			mRtcEngine.monitorBluetoothHeadsetEvent(monitor);
		}
	}

	@Override
	public int setEnableSpeakerphone(boolean enabled) {
		int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.setEnableSpeakerphone(enabled);
        }
        InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: setEnableSpeakerphone, enabled: " + enabled+",result: " + result);
		return result;
	}

	@Override
	public boolean isSpeakerphoneEnabled() {
		boolean result = false;
        if (mRtcEngine != null) {
            result = mRtcEngine.isSpeakerphoneEnabled();
        }

		return result;
	}

	@Override
	@Deprecated
	public int setSpeakerphoneVolume(int volume) {
		int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.adjustPlaybackSignalVolume(volume);
        }

		return result;
	}
    
	@Override
	public int adjustRecordingSignalVolume(int volume) {
        int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.adjustRecordingSignalVolume(volume);
        }
        
        return result;
	}

	@Override
	public int adjustPlaybackSignalVolume(int volume) {
        int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.adjustPlaybackSignalVolume(volume);
        }
        
        return result;
	}

    @Override
    public int enableAudioVolumeIndication(int interval, int smooth) {
        int result = -1;
        if (mRtcEngine != null) {
            // Volume indication is requested with the third engine argument fixed to false.
            result = mRtcEngine.enableAudioVolumeIndication(interval, smooth, false);
        }
        
        return result;
    }

    @Override
    public int startAudioRecording(String filePath) {
		return 0;
	}

	@Override
	public int stopAudioRecording() {
		int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.stopAudioRecording();
        }

		return result;
	}

	@Override
	public int muteLocalAudioStream(boolean muted) {
        int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.muteLocalAudioStream(muted);
        }

        InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: muteLocalAudioStream, muted: " + muted);
		return result;
	}

	@Override
	public int muteAllRemoteAudioStreams(boolean muted) {
		int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.muteAllRemoteAudioStreams(muted);
        }
        
		return result;
	}

	@Override
	public int muteRemoteAudioStream(String uid, boolean muted) {
		int intUid = 0;
		try {
			intUid = Integer.parseInt(uid);
		} catch (Exception e) {
			return QHVCInteractiveConstant.ERR_PARAM_TYPE_TRANSFORM_ERROR;
		}
		int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.muteRemoteAudioStream(intUid, muted);
        }

        InteractLogger.i("LiveCloudInteract", "LiveCloudInteract:muteRemoteAudioStream, uid: " + uid + ",muted: " + muted+", result: " + result);
		return result;
	}

	@Override
	public int muteRemoteVideoStream(String uid, boolean muted) {
		int intUid = 0;
		try {
			intUid = Integer.parseInt(uid);
		} catch (Exception e) {
			return QHVCInteractiveConstant.ERR_PARAM_TYPE_TRANSFORM_ERROR;
		}
		int result = mRtcEngine.muteRemoteVideoStream(intUid, muted);
		InteractLogger.i("LiveCloudInteract", "LiveCloudInteract:muteRemoteVideoStream, uid: " + uid + ",muted: " + muted+", result: " + result);
		return result;
	}

	@Override
	public int setEncryptionMode(String encryptionMode) {
		return mRtcEngine.setEncryptionMode(encryptionMode);
	}

	@Override
	public int setEncryptionSecret(String secret) {
		return mRtcEngine.setEncryptionSecret(secret);
	}

	@Override
	public int renewChannelKey(String channelKey) {
		return 0;
	}

	@Override
	public int setChannelProfile(int profile) {
		int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.setChannelProfile(profile);
        }

        return result;
	}

	@Override
	public int setClientRole(final int role) {
		if (mJoinChannelSuc.get()) {
			if (mCurrRoleMode != role) {
				switch (role) {
					case QHVCInteractiveConstant.CLIENT_ROLE_BROADCASTER:
						RoomJoinCallback callback = new RoomJoinCallback(){

							// On server join success, the role switch, publish, app notification
							// and feedback start run in that order; on failure the role stays as
							// it was and only roomJoinToServer's JOIN_ERR reaches the app.
							@Override
							public void onJoinSuccess() {
								doSetClientRole(role);
								addPublishStream();
								if (mEngineEventHandler != null) {
									mEngineEventHandler.onChangeClientRoleSuccess(role, mOldRoleMode);
								}
								if (mFeedBack != null) {
									mFeedBack.notifyFeedback(null, mActualRoleMode, mChannelName, QHLiveCloudConfig.getInstance()
											.getStreamId(), false, 0);
								}								
							}

							@Override
							public void onJoinFailed(int errCode, String errMsg) {
							}						
						};
						
						// Unlike join success, the option info here is sent unchanged whether or
						// not combining through the room server is on.
						String optionInfo = mFeedBack.getMergeStreamOptionInfo(mMixStreamConfig, mMixStreamRegions);
						roomJoinToServer(optionInfo, callback);
						break;
					case QHVCInteractiveConstant.CLIENT_ROLE_AUDIENCE:
						roomQuitToServer();
						feebackForLeaveChannel();
						doSetClientRole(role);
						removePublishStream();
						break;
					default:break;
				}
				return 0;
			} else {
				return doSetClientRole(role);
			}
		} else {
			return doSetClientRole(role);
		}
	}

	/**
	 * Records the previous role, then applies the new one. Any value other than AUDIENCE is
	 * treated as BROADCASTER, both for the engine and for the "anchor" identity given to stats.
	 */
	private int doSetClientRole(int role) {
		int result = 0;
		mOldRoleMode = mCurrRoleMode;
        mCurrRoleMode = role;
        switch (role) {
            case QHVCInteractiveConstant.CLIENT_ROLE_BROADCASTER:
                result = mRtcEngine.setClientRole(QHVCInteractiveConstant.CLIENT_ROLE_BROADCASTER);
				mActualRoleMode = "anchor";
                break;
            case QHVCInteractiveConstant.CLIENT_ROLE_AUDIENCE:
                result = mRtcEngine.setClientRole(QHVCInteractiveConstant.CLIENT_ROLE_AUDIENCE);
				mActualRoleMode = "audience";
                break;
            default:
                result = mRtcEngine.setClientRole(QHVCInteractiveConstant.CLIENT_ROLE_BROADCASTER);
				mActualRoleMode = "anchor";
                break;
        }
		if (mQosStats != null) {
			mQosStats.setIdentity(mActualRoleMode);
		}

		return result;
	}

	@Override
	public long getNativeHandle() {
		return mRtcEngine.getNativeHandle();
	}

	@Override
	public void setPreferHeadset(boolean enabled) {
		mRtcEngine.setPreferHeadset(enabled);
	}

	@Override
	public int setRemoteVideoStreamType(String uid, int streamType) {
		int intUid = 0;
		try {
			intUid = Integer.parseInt(uid);
		} catch (Exception e) {
			return QHVCInteractiveConstant.ERR_PARAM_TYPE_TRANSFORM_ERROR;
		}
		int result = mRtcEngine.setRemoteVideoStreamType(intUid, streamType);
		InteractLogger.i("LiveCloudInteract", "LiveCloudInteract:setRemoteVideoStreamType, uid: " +uid+ ", streamType: " + streamType+", result: " + result);
		return result;
	}

	/**
	 * The audio-mixing wrappers below forward directly and return -1, or -1 as position or
	 * duration, when there is no engine.
	 */
	@Override
	public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
		int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.startAudioMixing(filePath, loopback, replace, cycle);
        }
        
        return result;
	}

	@Override
	public int stopAudioMixing() {
		int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.stopAudioMixing();
        }
        
        return result;
	}

	@Override
	public int pauseAudioMixing() {
		int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.pauseAudioMixing();
        }
        
        return result;
	}

	@Override
	public int resumeAudioMixing() {
		int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.resumeAudioMixing();
        }
        
        return result;
	}

	@Override
	public int adjustAudioMixingVolume(int volume) {
		int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.adjustAudioMixingVolume(volume);
        }
        
        return result;
	}

	@Override
	public int getAudioMixingDuration() {
		int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.getAudioMixingDuration();
        }
        
        return result;
	}

	@Override
	public int getAudioMixingCurrentPosition() {
		int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.getAudioMixingCurrentPosition();
        }
        
        return result;
	}

	@Override
	public int setAudioMixingPosition(int pos) {
		int result = -1;
        if (mRtcEngine != null) {
            result = mRtcEngine.setAudioMixingPosition(pos);
        }
        
        return result;
	}

	@Override
	public int enableDualStreamMode(boolean enabled) {
	    int result = mRtcEngine.enableDualStreamMode(enabled);
	    InteractLogger.i("LiveCloudInteract", "LiveCloudInteract:enableDualStreamMode, enabled: " +enabled);
		return result;
	}

	@Override
    public int setLowStreamConfig(int width, int height, int fps, int bitrate) {
	    InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, setLowStreamConfig width: " + width +", height: " + height
                + ", fps: " + fps + ", birtate: " + bitrate);
        int result = -1;
        if (mRtcEngine != null) {
            String paramFormat = "{\"che.video.lowBitRateStreamParameter\":{\"width\":%d,\"height\":%d,\"frameRate\":%d,\"bitRate\":%d}}";
            String param = String.format(paramFormat, width, height, fps, bitrate);
            result = mRtcEngine.setParameters(param);
        }
        
        return result;
	}

	@Override
	public int updateMixStreamConfig(QHVCInteractiveMixStreamRegion[] mixStreamRegions) {
		if(mixStreamRegions!=null && mixStreamRegions.length>0) {
			StringBuffer stringBuffer= new StringBuffer();
			for(QHVCInteractiveMixStreamRegion region: mixStreamRegions) {
				stringBuffer.append(" mixStreamRegions: "+region.toString());
			}
			InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, updateMixStreamConfig, JoinChannelSuc: " + mJoinChannelSuc+stringBuffer.toString());
		}
		mMixStreamRegions = mixStreamRegions;
		if(mQosStats != null){
			String optionInfo = mFeedBack.getMergeStreamOptionInfo(mMixStreamConfig, mMixStreamRegions);
			HashMap<String,Object> hashMap = new HashMap<>();
			hashMap.put("streamLifeCycle",mStreamLifeCycle);
			hashMap.put("userOption",optionInfo);
			mQosStats.notifyStat(324, 0, hashMap);
		}
		if (!mJoinChannelSuc.get()) {
			return -1;
		}
        int result = -1;
		if (mUseLiveCloudCombineStream) {
			updateLayoutToServer(0);
			result = 0;
		} else {
			result = setLiveTranscodingToAgora();
		}
        
        return result;
	}

	@Override
	public int clearVideoCompositingLayout() {
		if(mQosStats != null){
			HashMap<String,Object> hashMap = new HashMap<String,Object>();
			hashMap.put("streamLifeCycle",mStreamLifeCycle);
			hashMap.put("userOption","");
			mQosStats.notifyStat(325, 0, hashMap);
		}
		if (mUseLiveCloudCombineStream) {
			String optionInfo = "";
			if (mStreamLifeCycle == QHVCInteractiveConstant.StreamLifeCycle.BIND_USER) {
				roomUpdateUserOptionToServer(optionInfo, 0);
			} else {
				roomUpdateRoomOptionToServer(optionInfo, 0);
			}
		} else {
			removeMergeStreamForAgora();
		}

		return 0;
	}

	/**
	 * Builds the option info once from the current config and regions. Retries inside the room
	 * update methods resend that same string and do not rebuild it.
	 */
	private void updateLayoutToServer(int currRetryTimes) {
		InteractLogger.i("LiveCloudInteract", "do updateLayoutToServer, currRetryTimes: " +  currRetryTimes);
		if (mFeedBack != null) {
			String optionInfo = mFeedBack.getMergeStreamOptionInfo(mMixStreamConfig, mMixStreamRegions);
			if (mStreamLifeCycle == QHVCInteractiveConstant.StreamLifeCycle.BIND_USER) {
				roomUpdateUserOptionToServer(optionInfo, currRetryTimes);
			} else {
				roomUpdateRoomOptionToServer(optionInfo, currRetryTimes);
			}
		}
	}

	@Override
	public int setAudioFrameCallback(QHVCInteractiveAudioFrameCallback audioFrameCallback) {
		if (audioFrameCallback != null) {
			initAudioVideoPreProcess();
			if (mPreProcessing != null) {
				mPreProcessing.openMixedAudio(true);
			}
			mStreamingClient.setAudioFrameCallback(audioFrameCallback);
		}

 		return 0;
	}

	@Override
	public int setLocalAudioFrameCallback(QHVCInteractiveLocalAudioCallback localAudioCallback) {
		if (localAudioCallback != null) {
			initAudioVideoPreProcess();
			if (mPreProcessing != null) {
				mPreProcessing.openLocalAudio(true);
			}
			mStreamingClient.setLocalAudioCallback(localAudioCallback);
		}

		return 0;
	}

	@Override
	public int useHardwareEncoder(boolean hdEncode) {
		int supportHwEncode = GPWebrtcSettings.getInstance().getEnableHwEncodeH264();
		InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, do useHardwareEncoder, hdEncode: " + hdEncode + ", supportHwEncode: " + supportHwEncode);
		if (supportHwEncode == 1) {
			hdEncode = false;
		}

		int result = -1;
		if (mRtcEngine != null && hdEncode) {
			result = mRtcEngine.setParameters("{\"che.hardware_encoding\":1}");
		}

		return result;
	}

	/**
	 * This and the pass-throughs after getParameter that skip the null check need an engine
	 * created and not yet destroyed.
	 */
	public boolean enableHighPerfWifiMode(boolean enable) {
		return mRtcEngine.enableHighPerfWifiMode(enable);
	}

    @Override
    public int setAudioProfile(int profile, int scenario) {
        int result = -1;
        if (mRtcEngine != null) {
            result= mRtcEngine.setAudioProfile(profile, scenario);
        }

        return result;
    }

	@Override
	public double getEffectsVolume() {
        if (mAudioEffectMananger != null) {
            return mAudioEffectMananger.getEffectsVolume();
        }

        return 0;
	}

	@Override
	public int setEffectsVolume(double volume) {
		int result = -1;
        if (mAudioEffectMananger != null) {
            result =  mAudioEffectMananger.setEffectsVolume(volume);
        }
        
        return result;
	}

	@Override
	public int setVolumeOfEffect(int soundId, double volume) {
	    int result = -1;
        if (mAudioEffectMananger != null) {
            result =  mAudioEffectMananger.setVolumeOfEffect(soundId, volume);
        }
        
        return result;
	}

	@Override
	public int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain, boolean publish) {
	    int result = -1;
        if (mAudioEffectMananger != null) {
            result = mAudioEffectMananger.playEffect(soundId, filePath, loopCount, pitch, pan, gain, publish);
        }

        return result;
	}

	@Override
	public int stopEffect(int soundId) {
	    int result = -1;
        if (mAudioEffectMananger != null) {
            result = mAudioEffectMananger.stopEffect(soundId);
        }
        
        return result;
	}

	@Override
	public int stopAllEffects() {
	    int result = -1;
        if (mAudioEffectMananger != null) {
            result = mAudioEffectMananger.stopAllEffects();
        }
        
        return result;
	}


	@Override
	public int preloadEffect(int soundId, String filePath) {
	    int result = -1;
        if (mAudioEffectMananger != null) {
            result = mAudioEffectMananger.preloadEffect(soundId, filePath);
        }
        
        return result;
	}

	@Override
	public int unloadEffect(int soundId) {
	    int result = -1;
        if (mAudioEffectMananger != null) {
            result = mAudioEffectMananger.unloadEffect(soundId);
        }
        
        return result;
	}

	@Override
	public int pauseEffect(int soundId) {
	    int result = -1;
        if (mAudioEffectMananger != null) {
            result = mAudioEffectMananger.pauseEffect(soundId);
        }
        
        return result;
	}

	@Override
	public int pauseAllEffects() {
	    int result = -1;
        if (mAudioEffectMananger != null) {
            result = mAudioEffectMananger.pauseAllEffects();
        }
        
        return result;
	}

	@Override
	public int resumeEffect(int soundId) {
	    int result = -1;
        if (mAudioEffectMananger != null) {
            result = mAudioEffectMananger.resumeEffect(soundId);
        }
        
        return result;
	}

	@Override
	public int resumeAllEffects() {
	    int result = -1;
        if (mAudioEffectMananger != null) {
            result = mAudioEffectMananger.resumeAllEffects();
        }
        
        return result;
	}

	@Override
	public void destroy() {
		unInitUserTimer();
		cancelCallbackOnConnectionLost();
		InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, destroy()...");
		if (mPreProcessing != null) {
			mPreProcessing.deregisterPreProcessing();
			mPreProcessing = null;
		}

        mJoinChannelSuc.set(false);
		if(this.mRtcEngine != null){
			RtcEngine.destroy();
			this.mRtcEngine = null;
		}
		mFeedBack = null;

		if (liveCloudConfig != null) {
			InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, do Stats.sessionStop(). sid: " + liveCloudConfig.getSid());
			Stats.sessionStop(liveCloudConfig.getSid());
			Stats.sessionDestroy(liveCloudConfig.getSid());
		}
	}
    
    /**
     * Returns 0 for an id that does not parse, after logging the error.
     */
    private int strUid2int(String strUid) {
        int userid = 0;
        try {
            userid = Integer.valueOf(strUid);
        } catch (Exception e) {
			InteractLogger.e("LiveCloudInteract",e.getMessage());
        }
        
        return userid;
    }
    
    /**
     * The scheduler is created only when none exists, so repeated losses share one schedule: first
     * run after 5 s, then every 20 s, all counting toward the same limit.
     */
    private void autoCallbackOnConnectionLost() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newScheduledThreadPool(1);
            mExecutorService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    doOnConnectionLost(true);
                }
            }, 5, 20, TimeUnit.SECONDS);
        }
    }
    
    /**
     * The counter is always reset, even with no scheduler, so the next loss can report up to 7
     * times again. The scheduler is shut down and waited on before it is nulled.
     */
    private void cancelCallbackOnConnectionLost() {
        mAutoOnConnectionLostTimes.set(0);
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            try {
				mExecutorService.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
			} catch (Exception e) {
				e.printStackTrace();
			}
            mExecutorService = null;
			InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, cancelCallbackOnConnectionLost success!! ");
		}
	}

	/**
	 * Timer and task are created once: the first fetch runs at once and then every 5000 ms.
	 * Further offline events while polling add no tasks.
	 */
	private void startCheckUserOffLine(){
		if(mCheckUserTimer == null) {
			mCheckUserTimer = new Timer();
		}
		if(mCheckUserTask == null) {
			mCheckUserTask = new TimerTask() {
				@Override
				public void run() {
					getRoomNumberIDList();
				}
			};
			InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, startCheckUserOffLine()!! ");
			mCheckUserTimer.scheduleAtFixedRate(mCheckUserTask, 0, 5*1000);
		}
	}

	/**
	 * Asks the room server for the member list asynchronously. The first success seeds userList
	 * and later ones are diffed; failures are only logged, and the next timer tick tries again.
	 */
	private void getRoomNumberIDList(){
		ServerApi.ResultCallback<List<String>> resultCallback = new ServerApi.ResultCallback<List<String>>() {
			@Override
			public void onSuccess(List<String> data) {
				InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, getRoomNumberIDList success, data:"+data);
				if(isFirstGetRoomNumberIDList){
					userList.clear();
					userList.addAll(data);
					isFirstGetRoomNumberIDList = false;
				}else {
					checkUserhasChange(data,userList);
				}
			}

			@Override
			public void onFailed(int errCode, String errMsg) {
				InteractLogger.e("LiveCloudInteract", "LiveCloudInteract, getRoomNumberIDList failed, errCode : " +  errCode + ", errMsg:" +errMsg);				
			}
		}; 
		ServerApi.getRoomMemberIDList(mChannelName, myUid, resultCallback);
		InteractLogger.i("LiveCloudInteract","LiveCloudInteract, getRoomNumberIDList mChannelName:"+mChannelName+",userID:"+myUid);
	}

	/**
	 * A list counts as unchanged only when the sizes match and the old list contains every new
	 * entry. Old [1,2] and new [2,1] are unchanged; old [1,2] and new [1,3] are changed.
	 */
	private void checkUserhasChange(List<String> newList,List<String> oldList){
		InteractLogger.e("Logger","****QHLiveCloudUseAgroa----checkUserhasChange（）):newList:"+newList+"oldList:"+oldList);
		boolean isChange = true;
		if(newList.size() == oldList.size()){
			if(oldList.containsAll(newList)){
				isChange = false;
			}
		}
		if(isChange){
			updateUserList(newList);
		}
	}

	/**
	 * New ids raise onUserJoined with elapsed 0 and leave the offline list; missing ids raise
	 * onUserOffline with the last engine reason and move to it. These app calls are made directly,
	 * not posted through GPThreadTools. Polling then stops if it is no longer needed.
	 */
	private void updateUserList(List<String> newList){
		for (String user:newList) {
			if(!userList.contains(user)){
				if(mEngineEventHandler != null) {
					mEngineEventHandler.onUserJoined(user, 0);
					InteractLogger.e("Logger","****QHLiveCloudUseAgroa----updateUserList:onUserJoined:"+user);
				}
				userList.add(user);
				offLineUserList.remove(user);
			}
		}
		// Missing ids are collected first and removed afterwards, because removing from userList
		// while iterating over it would break the loop.
		List<String> tempList = new ArrayList<>();
		for(String uidTmp:userList){
			if (!newList.contains(uidTmp)){
				tempList.add(uidTmp);
				if(mEngineEventHandler != null) {
					mEngineEventHandler.onUserOffline(uidTmp, userOfflineReason);
					InteractLogger.e("Logger","****QHLiveCloudUseAgroa----updateUserList:onUserOffline:"+uidTmp);
				}
			}
		}
		userList.removeAll(tempList);
		offLineUserList.addAll(tempList);
		unInitCheckUserTimer();
	}

	private void unInitCheckUserTimer(){
		// Example: the engine reported 7 offline and a poll dropped 7, so both lists hold 7 and
		// polling stops. An empty engine list also satisfies the check.
		if(offLineUserList.containsAll(agroaOffLineUserList)){
			InteractLogger.e("Logger","****QHLiveCloudUseAgroa----unInitCheckUserTimer");
			unInitUserTimer();
		}
	}

	/**
	 * Cancels and nulls both timer and task, so a later startCheckUserOffLine builds fresh ones
	 * instead of reusing a cancelled Timer.
	 */
	private void unInitUserTimer(){
		InteractLogger.e("Logger","****QHLiveCloudUseAgroa----unInitUserTimer");
		if(mCheckUserTimer != null) {
			mCheckUserTimer.cancel();
			mCheckUserTimer = null;
		}
		if(mCheckUserTask != null) {
			mCheckUserTask.cancel();
			mCheckUserTask = null;
		}
	}
	/**
	 * The lifecycle chooses the slot: BIND_ROOM sends the option as room option with an empty user
	 * option, and otherwise the reverse. The room push address is the mixed-stream address, or "".
	 * Success records elapsed ms, pushes the layout when combining, then calls the callback;
	 * failure also reports JOIN_ERR to the app.
	 */
	private void roomJoinToServer(final String optionInfo, final RoomJoinCallback roomJoinCallback) {
		String pushAddr = QHLiveCloudConfig.getInstance().getPushAddress();
		String pullAddr = QHLiveCloudConfig.getInstance().getPullAddress();
		String userOption = (mStreamLifeCycle == QHVCInteractiveConstant.StreamLifeCycle.BIND_ROOM) ? "" : optionInfo;
		String roomPush = getMixStreamPushAddress();
		String roomOpt  = (mStreamLifeCycle == QHVCInteractiveConstant.StreamLifeCycle.BIND_ROOM) ? optionInfo : "";
		final long startTime = System.currentTimeMillis();
		ServerApi.ResultCallback<String> callback = new ServerApi.ResultCallback<String>() {
			@Override
			public void onSuccess(String data) {
				if (mQosStats != null) {
					mQosStats.dotWBRoomJoin(0, optionInfo, mActualRoleMode, System.currentTimeMillis()-startTime);
				}
				if (mUseLiveCloudCombineStream) {
					updateLayoutToServer(0);
				}
				if (roomJoinCallback != null) {
					roomJoinCallback.onJoinSuccess();
				}
				InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, roomJoinToServer success, roomId:"+mChannelName+",uid:"+myUid);
			}

			@Override
			public void onFailed(int errCode, String errMsg) {
				if(mQosStats != null){
					mQosStats.dotWBRoomJoin(errCode, optionInfo, mActualRoleMode, System.currentTimeMillis()-startTime);
				}
				InteractLogger.e("LiveCloudInteract", "LiveCloudInteract, roomJoinToServer failed, errCode : " +  errCode + ", errMsg:" +errMsg + "， roomId: " + mChannelName + ", uid: " + myUid);
				if (roomJoinCallback != null) {
					roomJoinCallback.onJoinFailed(errCode, errMsg);
				}
				if(mEngineEventHandler != null){
					mEngineEventHandler.onError(QHVCInteractiveConstant.ErrorType.JOIN_ERR, errCode);
				}
			}
		};
		ServerApi.roomJoin(mChannelName, myUid, pushAddr, pullAddr, userOption, "agora", roomPush, roomOpt, callback);
	}

	/**
	 * On failure while still joined, a new thread waits 60 s and resends the same option. Counts 0
	 * to 4 each trigger a retry, so there are at most 6 attempts. The join flag is checked at
	 * failure time, not after the wait.
	 */
	private void roomUpdateUserOptionToServer(final String userOption, final int currRetryTimes) {
		ServerApi.roomUpdateMemberOption(mChannelName, myUid, userOption, new ServerApi.ResultCallback<String>() {
			@Override
			public void onSuccess(String data) {
				InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, roomUpdateUserOptionToServer success, roomId:"+mChannelName+",uid:"+myUid);				
				dotWBMixStreamInfoUpdate(userOption, 0);
			}

			@Override
			public void onFailed(int errCode, String errMsg) {
				InteractLogger.e("LiveCloudInteract", "LiveCloudInteract, roomUpdateUserOptionToServer failed, errCode : " +  errCode + ", errMsg:" +errMsg + "， roomId: " + mChannelName + ", uid: " + myUid);
				dotWBMixStreamInfoUpdate(userOption, errCode);
				if (mJoinChannelSuc.get() && currRetryTimes < 5) {
					new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(60*1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							roomUpdateUserOptionToServer(userOption, currRetryTimes+1);
						}
					}.start();
				}
			}
		});
	}

	/**
	 * Room-level twin of roomUpdateUserOptionToServer, with the same 60 s wait, the same 6-attempt
	 * limit and the same stat on each outcome.
	 */
	private void roomUpdateRoomOptionToServer(final String roomOption, final int currRetryTimes) {
		ServerApi.roomUpdateRoomOption(mChannelName, myUid, roomOption, new ServerApi.ResultCallback<String>() {
			@Override
			public void onSuccess(String data) {
				dotWBMixStreamInfoUpdate(roomOption,0);
			}

			@Override
			public void onFailed(int errCode, String errMsg) {
				InteractLogger.e("LiveCloudInteract", "LiveCloudInteract, roomUpdateRoomOptionToServer failed, errCode : " +  errCode + ", errMsg:" +errMsg + "， roomId: " + mChannelName + ", uid: " + myUid);
				dotWBMixStreamInfoUpdate(roomOption, errCode);
				if (mJoinChannelSuc.get() && currRetryTimes < 5) {
					new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(60*1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							roomUpdateRoomOptionToServer(roomOption, currRetryTimes+1);
						}
					}.start();
				}
			}
		});
	}

	/**
	 * Records stat 323 with the lifecycle and the option sent; the error code is 0 on success.
	 */
	private void dotWBMixStreamInfoUpdate(String optionInfo, int errCode) {
		if(mQosStats != null){
			HashMap<String,Object> hashMap = new HashMap<>();
			hashMap.put("streamLifeCycle",mStreamLifeCycle);
			hashMap.put("userOption",optionInfo);
			mQosStats.notifyStat(323, errCode,hashMap);
		}
	}

	/**
	 * Sent and not awaited: the caller continues at once, and the outcome only reaches the QoS
	 * stats along with its round-trip time.
	 */
	private void roomQuitToServer() {
		final long startTime = System.currentTimeMillis();
		ServerApi.ResultCallback<String> resultCallback = new ServerApi.ResultCallback<String>() {
			@Override
			public void onSuccess(String data) {
				InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, roomQuitToServer success, roomId:"+mChannelName+",uid:"+myUid);		
				if(mQosStats != null) {
					mQosStats.dotWBRoomQuit(0,System.currentTimeMillis() - startTime);
				}
			}

			@Override
			public void onFailed(int errCode, String errMsg) {
				InteractLogger.e("LiveCloudInteract", "LiveCloudInteract, roomQuitToServer failed, errCode : " +  errCode + ", errMsg:" +errMsg);				
				if (mQosStats != null) {
					mQosStats.dotWBRoomQuit(errCode,System.currentTimeMillis() - startTime);
				}
			}
		};
		ServerApi.roomQuit(mChannelName, myUid, resultCallback);
	}

	/**
	 * Triggered from onRtcStats once the configured heartbeat duration has nearly passed; success
	 * or failure only records a stat with the elapsed time.
	 */
	private void roomUserHeartbeatToServer() {
		final long startTime = System.currentTimeMillis();
		ServerApi.ResultCallback<String> resultCallback = new ServerApi.ResultCallback<String>() {
			@Override
			public void onSuccess(String data) {
				InteractLogger.i("LiveCloudInteract", "LiveCloudInteract, roomUserHeartbeatToServer success, roomId:"+mChannelName+", uid:"+myUid);				
				if(mQosStats != null) {
					mQosStats.dotWBRoomUserHeartbeat(0, System.currentTimeMillis()-startTime);
				}
			}

			@Override
			public void onFailed(int errCode, String errMsg) {
				InteractLogger.e("LiveCloudInteract", "LiveCloudInteract, roomUserHeartbeatToServer failed, errCode : " +  errCode + ", errMsg:" +errMsg);
				if(mQosStats != null){
					mQosStats.dotWBRoomUserHeartbeat(errCode, System.currentTimeMillis()-startTime);
				}
			}
		};
		ServerApi.roomUserHeartbeat(mChannelName, myUid, resultCallback);
	}
    
    /**
     * Shared by the immediate report and the scheduled runs. The counter rises on every call, and
     * only counts below 8 post onConnectionLost to the UI thread.
     */
    private void doOnConnectionLost(final boolean auto) {
        final int times = mAutoOnConnectionLostTimes.addAndGet(1);
        if (times < MAX_CALLBACK_CONNECTIONLOST_TIMES) {
            GPThreadTools.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    InteractLogger.i("LiveCloudInteract", "LiveCloudInteract: auto callback onConnectionLost()... channel: " + mChannelName + ", times: " + times);
                    if (mEngineEventHandler != null) {
                        mEngineEventHandler.onConnectionLost(QHVCInteractiveConstant.ErrorCode.ERR_CONNECTION_LOST);
                    }
                }
            });
        }
    }

    /**
     * Returns "" when there is no mixed config or its address is empty, so the room server always
     * gets a string and never null.
     */
    private String getMixStreamPushAddress() {
        String address = "";
        if (mMixStreamConfig != null) {
            address = mMixStreamConfig.getMixStreamAddr();
            address = TextUtils.isEmpty(address) ? "" : address;
        }

        return address;
    }

	public int enableLastmileTest() {
		return mRtcEngine.enableLastmileTest();
	}
	public int disableLastmileTest() {
		return mRtcEngine.disableLastmileTest();
	}
	public String getCallId() {
		return mRtcEngine.getCallId();
	}
	public int rate(String callId, int rating, String description) {
		return mRtcEngine.rate(callId, rating, description);
	}
	public int complain(String callId, String description) {
		return mRtcEngine.complain(callId, description);
	}

	public int enableAudioQualityIndication(boolean enabled) {
		return mRtcEngine.enableAudioQualityIndication(enabled);
	}


	public int startEchoTest() {
		return mRtcEngine.startEchoTest();
	}
	public int stopEchoTest() {
		return mRtcEngine.stopEchoTest();
	}

	public int createDataStream(boolean reliable, boolean ordered) {
		return mRtcEngine.createDataStream(reliable, ordered);
	}
	/**
	 * Sends the message on the data stream whose id was returned by
	 * createDataStream.
	 */
	public int sendStreamMessage(int streamId, byte[] message) {
		return mRtcEngine.sendStreamMessage(streamId, message);
	}

	/**
	 * Lets setClientRole defer the broadcaster switch until the room server accepts the join; join
	 * success passes null instead.
	 */
	private interface RoomJoinCallback{
		public void onJoinSuccess();
		public void onJoinFailed(int errCode,String errMsg);
	}
}
