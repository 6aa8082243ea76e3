/*
 * Runs one upload on its own Looper worker thread and reports the outcome to an OnUploadListener.
 * The public entry points check their input, start the worker and then pick a path. Byte arrays
 * always use form upload. Files use form upload when their length is at most the cloud-controlled
 * threshold times 1000; larger files use block upload in three steps: an Object.request call,
 * parallel block transfers and a commit. Each step method checks whether it is already on the
 * worker; if not, it posts a message that WorkerThreadHandler turns back into the same call there.
 * The HTTP step objects are built with this manager, whose public callbacks update UploadProgress,
 * move to the next step, or end the run through uploadFinish or uploadFailed, both of which call
 * exit. An optional recorder and key generator store token, progress and breakpoint JSON so a
 * later upload of the same file can resume.
 */
package com.qihoo.livecloud.upload.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo.livecloud.network.LiveCloudHttp;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.tools.UploadDataInfo;
import com.qihoo.livecloud.tools.Version;
import com.qihoo.livecloud.upload.LiveCloudUploadConfig;
import com.qihoo.livecloud.upload.OnUploadListener;
import com.qihoo.livecloud.upload.QHVCKeyGenerator;
import com.qihoo.livecloud.upload.QHVCRecorder;
import com.qihoo.livecloud.upload.QHVCUploadEvent;
import com.qihoo.livecloud.upload.bean.ObjectRequestResult;
import com.qihoo.livecloud.upload.blockupload.LiveCloudBlockUploadStep1;
import com.qihoo.livecloud.upload.blockupload.LiveCloudBlockUploadStep2;
import com.qihoo.livecloud.upload.blockupload.LiveCloudBlockUploadStep3;
import com.qihoo.livecloud.upload.config.SDKUploadControl;
import com.qihoo.livecloud.upload.formupload.LiveCloudFormUpload;
import com.qihoo.livecloud.upload.net.NetworkSpeedTest;
import com.qihoo.livecloud.upload.utils.UploadError;
import com.qihoo.livecloud.upload.utils.UploadLogger;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理上传流程 上传类型：表单上传、分块上传
 *                   分块上传 包括 1 请求上传信息(Object.request)
 *                              2 上传块数据
 *                             3 提交合并请求
 */
public class LiveCloudUploadManager extends Thread implements QHVCUploadEvent {
	/**
	 * Built from the cloud-control JSON in the constructor. It supplies the retry limit, the
	 * timeout in seconds, the form-upload size threshold, the https switch and the speed limits.
	 */
	private SDKUploadControl mUploadControl;	//上传配置
	
	private UploadDot mUploadDot; //上传数据点集合

	private LiveCloudUploadConfig mConfig;		//上传请求配置
	
	/**
	 * Becomes true only once a Stats session has been started. uploadFailed and cancel therefore
	 * close a session or send a dot only when one exists, and early validation failures leave it
	 * false.
	 */
	private boolean needStatsStop = false;

	private OnUploadListener mListener;		//上传状态回调

	private File fileTmp;		//上传文件

	/**
	 * Set to true by run() after the handler exists, cleared by exit(); start() polls it.
	 */
	private boolean mReady;		//工作线程是否已准备好

	private WorkerThreadHandler mWorkerHandler;	//工作线程处理

	/**
	 * Message codes. Each step method posts its own code when called off the worker, and the
	 * handler dispatches the code back to that same method.
	 */
	private static final int ACTION_WORKER_THREAD_QUIT = 0x1010;	//退出常量
	private static final int ACTION_BLOCK_UPLOAD_STEP1 = 0x1011;
	private static final int ACTION_BLOCK_UPLOAD_STEP2 = 0x1012;
	private static final int ACTION_BLOCK_UPLOAD_STEP2_OK = 0x1014;
	private static final int ACTION_BLOCK_UPLOAD_STEP3 = 0x1015;
	private static final int ACTION_BLOCK_UPLOAD_BREAKPOINT_RESUME = 0x1016;
	private static final int ACTION_START_FORM_UPLOAD = 0x1017;
	private static final int ACTION_FORM_UPLOAD_BYTE = 0x1018;
	private String mToken; // 上传token
	/**
	 * Every request created through addHttp is tracked here. cancel and releaseStep2 cancel all of
	 * them and clear the list; removeHttp drops a single one.
	 */
	private Vector<LiveCloudHttp> mAllHttp = new Vector<LiveCloudHttp>();
	/**
	 * Retry counter for step 1 only. startBlockUpload increments it after each post and
	 * changeDomain resets it to 0; the other steps pass their retry count as an argument instead.
	 */
	private AtomicInteger mCurrRetry = new AtomicInteger(0);
	/**
	 * Parallel block transfers still outstanding: set to the request's parallel value, decremented
	 * in checkBlockUploadTransportOK, and the call that brings it to zero sends the commit.
	 */
	private AtomicInteger mUploadThreadNum = new AtomicInteger(0);
	private int mDomainNum; // 域名个数
	/**
	 * Index into domainArray. It only grows, through changeDomain; once it reaches mDomainNum the
	 * upload is failed.
	 */
	private int mCurrDomainIndex; // 当前使用的域名
	private String mCommitUrl; // 分片上传提交地址
	private boolean mCanceled = false;		//是否已取消

	/**
	 * One fiftieth of the total size in bytes. For example, a 5,000,000-byte file gives 100,000,
	 * so onProgress fires about every 100,000 bytes; an input under 50 bytes gives 0.
	 */
	private int flushProgressSize; //更新进度的条件
	private int nextFlushProgressSize = 0;  //下次刷新进度的条件 单位：byte
	private UploadProgress mUploadProgress;
	/**
	 * Single thread that delivers onProgress calls off the worker, in submission order; exit shuts
	 * it down.
	 */
	private ExecutorService mThreadPool = Executors.newSingleThreadExecutor();

	private String[] domainArray;
	/**
	 * Selects the endpoint path in createUrl and the block id used for stats dots.
	 */
	private int mCurrUploadType;

	private QHVCRecorder mRecorder;	//缓存管理
	private QHVCKeyGenerator mKeyGenerator;	//文件唯一标识key生成管理
	/**
	 * Filled on the first getFileKey call that gets a non-null key, so the generator runs once
	 * after that.
	 */
	private String mFileKey = null; //文件唯一标识key

	/**
	 * JSON keys of a recorder entry; recorderSet writes all four and recorderGet reads all four
	 * back.
	 */
	private static final String RECORDER_KEY_VERSION = "RECORDER_KEY_VERSION";
	private static final String RECORDER_KEY_TOKEN = "RECORDER_KEY_TOKEN";
	private static final String RECORDER_KEY_BLOCK_PROGRESS = "RECORDER_KEY_BLOCK_PROGRESS";
	private static final String RECORDER_KEY_BLOCK_BREAKPOINT_INFO = "RECORDER_KEY_BLOCK_BREAKPOINT_INFO";

	//blockupload step2 url是否有效，Object.request 返回的信息中存在url，若该url无效则不能直接进行step2 上传
	private boolean mUploadBlockStep2UrlValid = true;

	public boolean isUploadBlockStep2UrlValid() {
		return mUploadBlockStep2UrlValid;
	}


	/**
	 * Called with true before a breakpoint resume; the flag is read through
	 * isUploadBlockStep2UrlValid.
	 */
	public void setUploadBlockStep2UrlValid(boolean uploadStep2UrlValid) {
		//日志上报
		UploadLogger.d("LiveCloud_Upload", "set upload block url state: "
						+ uploadStep2UrlValid);
		this.mUploadBlockStep2UrlValid = uploadStep2UrlValid;
	}

	//断点续传文件缓存
	class RecorderCache {
		/**
		 * One decoded recorder entry. recorderGet returns it only when the token matches and both
		 * the request result and the progress parse and validate.
		 */
		String version;	//版本
		String token;	//token
		ObjectRequestResult requestResult;	//缓存值
		UploadProgress progress;	//进度

		public RecorderCache(String version, String token,
				ObjectRequestResult requestResult, UploadProgress progress) {
			this.version = version;
			this.token = token;
			this.requestResult = requestResult;
			this.progress = progress;
		}
	};
	
	/**
	 * 初始化 上传限制配置，上传进度配置，上传点等
	 */
	public LiveCloudUploadManager() {
		Version.check("2.0.3.0");
		// 结合云控配置
		mUploadControl = SDKUploadControl.fromJsonString(CloudControlManager.getInstance().getConfigJson());
		mUploadProgress = new UploadProgress();
		mUploadDot = new UploadDot();
		// The domain list is read once. Its order is the failover order used by changeDomain, and
		// an empty list makes createUrl throw.
		domainArray = NetworkSpeedTest.getInstance().getSortDomainList();
		mDomainNum = domainArray.length;
		mCurrDomainIndex = 0;
	}
	public LiveCloudUploadManager(String domain) {
		this();
		mUploadControl.setCandidateNames(domain);
		mCurrDomainIndex = 0;
	}

	/**
	 * Byte-array uploads always take the form path, whatever their size. Listener and config are
	 * stored before any check so uploadFailed can report; a null config here only skips the stats
	 * session.
	 */
	public void upload(byte[] buf, String fileName, String token,
			LiveCloudUploadConfig config, OnUploadListener listerner) {
		mListener = listerner; //LiveCloudHttp处理回调
		mConfig = config;
		mToken = token;
		if (buf == null || buf.length == 0) {
			uploadFailed(-112, "上传内容为空");
			return;
		}
		mUploadProgress.setTotalSize(buf.length);
		if (TextUtils.isEmpty(token)) {
			uploadFailed(-111, "Token为空");
			return;
		}
		// Blocks until the worker's handler exists, so the message posted by
		// startFormUploadForByteArray has a receiver.
		start();
		if (null != mConfig) {
			mUploadDot.start();
			mUploadDot.setTotalBytes(buf.length);
			mUploadDot.setSid(mConfig.getSid());
			Map<String, String> props = new HashMap<String, String>();
			props.put("module", "upload");
			props.put("sdk_ver", LiveCloudUploadConfig.getSdkver());
			Stats.sessionStart(mConfig.getSid(), mConfig.getUid(),
					mConfig.getCid(), mConfig.getNet(), mConfig.getRid(), props);
			needStatsStop = true;
		}
		// For example, a 1000-byte buffer gives 20, so progress is reported about every 20 bytes.
		flushProgressSize = buf.length / 50;
		nextFlushProgressSize = flushProgressSize;
		mCurrUploadType = UploadConstant.UPLOAD_TYPE_FORM;
		startFormUploadForByteArray(0, buf, fileName);
	}

	/**
	 * Without a recorder and key generator, a block upload always starts from step 1.
	 */
	public void uploadFile(final File fileTmp, String token,
			LiveCloudUploadConfig config, OnUploadListener listerner) {
		uploadFile(fileTmp, token, config, listerner, null, null);
	}

	public void uploadFile(File fileTmp, String token,
			LiveCloudUploadConfig config, OnUploadListener listerner,
			QHVCRecorder recorder, QHVCKeyGenerator keyGenerator) {
		mListener = listerner;
		mConfig = config;
		mToken = token;
		
		/*--------------上传参数校验------------*/
		if (mListener == null) {
			// A missing listener, config or channel id throws to the caller. Bad input with a
			// listener present is reported through onFailed with codes -111, -104, -105, -108 or
			// -113.
			throw new NullPointerException("OnUploadListener is null!");
		}
		if (mConfig == null) {
			throw new NullPointerException("LiveCloudConfig is null!");
		}
		if (TextUtils.isEmpty(mConfig.getCid())) {
			throw new IllegalArgumentException("need channel id");
		}
		if (TextUtils.isEmpty(mToken)) {
			uploadFailed(-111, "Token为空");
			return;
		}
		if (fileTmp == null) {
			uploadFailed(-104, "上传文件为空");
			return;
		}
		if (!fileTmp.exists()) {
			uploadFailed(-105, "文件不存在");
			return;
		}
		if (fileTmp.isDirectory()) {
			uploadFailed(-108, "不支持文件夹");
			return;
		}
		
		if(fileTmp.length() ==0 ){
			uploadFailed(-113, "文件大小为0字节");  //0字节文件在这做个预判
			return;
		}
		/*--------------初始化上传请求参数和状态------------*/
		start();
		mUploadProgress.setTotalSize(fileTmp.length());
		this.fileTmp = fileTmp;

		//上传点
		mUploadDot.start();
		mUploadDot.setTotalBytes(fileTmp.length());
		mUploadDot.setSid(config.getSid());
		Map<String, String> props = new HashMap<String, String>();
		props.put("module", "upload");
		props.put("sdk_ver", LiveCloudUploadConfig.getSdkver());
		Stats.sessionStart(config.getSid(), config.getUid(),
				config.getCid(), config.getNet(), config.getRid(), props);
		needStatsStop = true;
		//上传状态更新频率
		flushProgressSize = (int) (fileTmp.length() / 50);
		nextFlushProgressSize = flushProgressSize;
		// 文件是否可以表单上传?
		int fileSizeThreshhold = mUploadControl.getFileSizeThreshhold();
		// The threshold is multiplied by 1000. For example, a threshold of 4096 sends files over
		// 4,096,000 bytes to block upload; a file of exactly that size still uses form upload.
		if (fileTmp.length() > fileSizeThreshhold * 1000) { //分片上传 文件大小超过限制
			mCurrUploadType = UploadConstant.UPLOAD_TYPE_BLOCK;
			// Resuming needs both a recorder and a key generator; with either one missing, step 1
			// starts fresh.
			if (recorder == null || keyGenerator == null) {
				startBlockUpload();
			} else {
				mRecorder = recorder;
				mKeyGenerator = keyGenerator;
				setUploadBlockStep2UrlValid(true);
				startBlockUploadFromBreakpoint();
			}
		} else {  //文件大小未超过服务器上传限制   表单上传
			mCurrUploadType = UploadConstant.UPLOAD_TYPE_FORM;
			startFormUpload(0);
		}
	}
	
	/**
	 * 获取文件唯一标识 由QHVCKeyGenerator 实现
	 */
	private synchronized String getFileKey() {
		if (null == mFileKey && null != mKeyGenerator) {
			mFileKey = mKeyGenerator.gen(fileTmp);
		}
		return mFileKey;
	}

	/**
	 * Returns true only when a recorder, a key generator, a file and a non-empty key are all
	 * present and del was invoked.
	 */
	public synchronized boolean recorderDelete() {
		if (null == this.fileTmp || null == mKeyGenerator || null == mRecorder)
			return false;
		String k = getFileKey();
		if (!TextUtils.isEmpty(k)) {
			UploadLogger.d("LiveCloud_Upload", "recorder del. \n k: " + k + "\n");
			mRecorder.del(k);
			return true;
		}
		return false;
	}

	/**
	 * Stores version "1", the token, the progress JSON and the caller's breakpoint JSON as one
	 * JSON object under the file key. It returns false when any of these inputs or the key is
	 * empty, or when progress serialisation fails.
	 */
	public synchronized boolean recorderSet(String breakPointJson) {
		if (null == this.fileTmp || null == mKeyGenerator || null == mRecorder
				|| TextUtils.isEmpty(this.mToken)
				|| TextUtils.isEmpty(breakPointJson))
			return false;
		String k = getFileKey();
		if (TextUtils.isEmpty(k)) {
			return false;
		}
		try {
			String progressJson = mUploadProgress.toJson();
			if (TextUtils.isEmpty(progressJson)) {
				return false;
			}
			JSONObject jsonObject = new JSONObject();
			// The progress JSON is nested as a string, which is why recorderGet reads it with
			// getString and parses it a second time.
			jsonObject.putOpt(RECORDER_KEY_VERSION, "1")
					.putOpt(RECORDER_KEY_TOKEN, mToken)
					.put(RECORDER_KEY_BLOCK_PROGRESS, progressJson)
					.putOpt(RECORDER_KEY_BLOCK_BREAKPOINT_INFO, breakPointJson);
			String v = jsonObject.toString();
			UploadLogger.d("LiveCloud_Upload", "recorder set. \nk: " + k + "\n");
			mRecorder.set(k, v.getBytes());
			return true;
		} catch (JSONException e) {
			UploadLogger.e("LiveCloud_Upload", e.getMessage());
			return false;
		}
	}

	/**
	 * Looks up the entry by file key. A missing field (getString throws), a different token, or a
	 * result or progress that fails isValid falls through to deleting the entry, so a stale entry
	 * is not tried again.
	 */
	private RecorderCache recorderGet(File file, String token, QHVCRecorder recorder) {
		String k = getFileKey();
		if (TextUtils.isEmpty(k)) {
			return null;
		}
		byte[] v = recorder.get(k);
		if (null == v)
			return null;
		String jsonStr = new String(v);
		UploadLogger.d("LiveCloud_Upload", "recorder get. \nk: " + k);
		if (TextUtils.isEmpty(jsonStr)) {
			return null;
		}
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			String token_cache = null;
			String upload_progress_json = null;
			String block_breakpoint_json = null;
			String version = jsonObject.getString(RECORDER_KEY_VERSION);
			token_cache = jsonObject.getString(RECORDER_KEY_TOKEN);
			block_breakpoint_json = jsonObject
					.getString(RECORDER_KEY_BLOCK_BREAKPOINT_INFO);
			upload_progress_json = jsonObject
					.getString(RECORDER_KEY_BLOCK_PROGRESS);
			// An entry saved under a different token is discarded, even when the file key matches.
			if (TextUtils.equals(token_cache, token)
					&& !TextUtils.isEmpty(block_breakpoint_json)
					&& !TextUtils.isEmpty(upload_progress_json)) {
				ObjectRequestResult requestResult = ObjectRequestResult
						.fromJson(block_breakpoint_json);
				UploadProgress progress = UploadProgress
						.fromJson(upload_progress_json);
				if (null != requestResult && requestResult.isValid()
						&& null != progress && progress.isValid()) {
					return new RecorderCache(version, token_cache, requestResult,
							progress);
				}
			}
		} catch (JSONException e) {
			UploadLogger.e("LiveCloud_Upload", e.getMessage());
		} catch (Exception e) {
			UploadLogger.e("LiveCloud_Upload", e.getMessage());
		}
		// 缓存无效则删除
		recorder.del(k);
		return null;
	}

	
	public boolean isReady() {
		return mReady;
	}

	/***
	 * 启动工作线程
	 */
	public synchronized void start() {
		if (!isReady()) {
			super.start();
			waitForReady();
		}
	}

	/***
	 * 等待工作线程准备好
	 */
	private final void waitForReady() {
		while (!mReady) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * mCanceled is set first so that a late uploadFinish returns early. The cancel stats dot is
	 * sent before uploadFailed(-110), which notifies the listener and stops the worker.
	 */
	public void cancel() {
		mCanceled = true;
		if (mAllHttp.size() > 0) { //取消所有http
			for (int i = 0; i < mAllHttp.size(); i++) {
				final LiveCloudHttp http = mAllHttp.elementAt(i);
				if (http != null) {
					// On the main thread each cancelHttpRequest runs on a new thread so the main
					// looper is not held by it.
					if (Looper.myLooper() == Looper.getMainLooper()) {
						new Thread(new Runnable() {
							public void run() {
								http.cancelHttpRequest();
							}
						}).start();
					} else {
						http.cancelHttpRequest();
					}
				}
			}
			mAllHttp.removeAllElements();
		}
		if (needStatsStop) {
			int blockId = caluBlockid();
			notifyUploadDataDot(UploadConstant.StageType.ST_FINISH, UploadConstant.DOT_UPLOAD_CANCEL, blockId, 0, "defaultUri");
		}
		uploadFailed(-110, "用户取消上传");
	}

	public boolean isCanceled() {
		return mCanceled;
	}

	/***
	 * 创建工作线程
	 */
	public void run() {
		Looper.prepare();
		mWorkerHandler = new WorkerThreadHandler(this);
		mReady = true;
		Looper.loop();
	}
	
	/**
	 * Cancels and forgets every tracked request. Unlike cancel, it reports no failure and does not
	 * stop the worker.
	 */
	public void releaseStep2()
	{
		LiveCloudHttp http = null;
		for (int i = 0; i < mAllHttp.size(); i++) {
			http = mAllHttp.elementAt(i);
			if (http != null) {
				http.cancelHttpRequest();
			}
		}
		mAllHttp.removeAllElements();
	}

	/***
	 * 表单直传
	 * @param currRetry
	 */
	public void startFormUpload(int currRetry) {
		if (Thread.currentThread() != this) {
			if (mWorkerHandler != null) {
				Message msg = new Message();
				msg.what = ACTION_START_FORM_UPLOAD;
				msg.obj = new Object[] { currRetry };
				mWorkerHandler.sendMessage(msg);
			}
			return;
		}

		// 检查当前的post 次数 + next ip
		if (currRetry >= mUploadControl.getMaxRetry()) {
			if (!changeDomain()) { // 没有可用的domain直接退出
				return;
			}
			currRetry = 0;
		}

		String url = createUrl();
		LiveCloudHttpParam param = new LiveCloudHttpParam();
		// The control value is in seconds; the HTTP parameter takes milliseconds.
		param.setTimeout(mUploadControl.getMaxTime() * 1000);
		if (null != mConfig) {
			param.setParameter(mConfig.getConfigHash());
		}
		// The limit is set on the shared SpeedMeterManager instance, which updateProgress also
		// feeds.
		if (isLimitSpeedEnable()) {
			SpeedMeterManager.getInstance().setUploadLimitSpeed(getLimitSpeed());
		}
		LiveCloudFormUpload formUploadHttp = new LiveCloudFormUpload(this, url, param);
		addHttp(formUploadHttp);
		formUploadHttp.setCurrRetry(currRetry);
		formUploadHttp.setToken(mToken);
		formUploadHttp.uploadFile(fileTmp);
	}

	/**
	 * Same flow as startFormUpload, except the buffer and file name travel in the message and the
	 * request sends the bytes directly.
	 */
	public void startFormUploadForByteArray(int currRetry,byte[] buf, String fileName) {
		if (Thread.currentThread() != this) {
			if (mWorkerHandler != null) {
				Message msg = new Message();
				msg.what = ACTION_FORM_UPLOAD_BYTE;
				msg.obj = new Object[] { currRetry, buf, fileName };
				mWorkerHandler.sendMessage(msg);
			}
			return;
		}

		// 检查当前的post 次数 + next ip
		if (currRetry >= mUploadControl.getMaxRetry()) {
			if (!changeDomain()) { // 没有可用的domain直接退出
				return;
			}
			currRetry = 0;
		}

		String url = createUrl();
		LiveCloudHttpParam params = new LiveCloudHttpParam();
		params.setTimeout(mUploadControl.getMaxTime() * 1000);
		if (null != mConfig) {
			params.setParameter(mConfig.getConfigHash());
		}
		if (isLimitSpeedEnable()) {
			SpeedMeterManager.getInstance().setUploadLimitSpeed(getLimitSpeed());
		}
		LiveCloudFormUpload formUploadHttp = new LiveCloudFormUpload(this, url, params);
		addHttp(formUploadHttp);
		formUploadHttp.setCurrRetry(currRetry);
		formUploadHttp.setToken(mToken);
		formUploadHttp.uploadData(buf, fileName);
	}

	/**
	 * Maps the upload type to the block id used in stats dots; it gives -1 while no type has been
	 * chosen.
	 */
	private int caluBlockid() {  //计算上传类型
		int blockId = -1;
		if (mCurrUploadType == UploadConstant.UPLOAD_TYPE_BLOCK) {
			blockId = UploadConstant.DOT_FINISH_BLOCKUPLOAD_BLOCKID;
		} else if (mCurrUploadType == UploadConstant.UPLOAD_TYPE_FORM) {
			blockId = UploadConstant.DOT_FINISH_FORMUPLOAD_BLOCKID;
		}
		return blockId;
	}
	/***
	 * 更换其他域名
	 * @return
	 */
	public boolean changeDomain() {
		mCurrDomainIndex++;
		// 判断是否大于等于总数
		if (mCurrDomainIndex >= mDomainNum) {
			int maxRetry = mUploadControl.getMaxRetry() - 1;
			notifyUploadDataDot(UploadConstant.StageType.ST_FINISH, UploadConstant.DOT_UPLOAD_FAILED, caluBlockid(), maxRetry, "defaultUri");
			uploadFailed(-109, "重试" + maxRetry + "次后，上传仍然失败");
			return false;
		}
		// 初始化
		mCurrRetry.set(0);
		mUploadProgress.resetProgress();
		return true;
	}

	/**
	 * 断点上传
	 */
	public void startBlockUploadFromBreakpoint() {
		if (Thread.currentThread() != this) {
			if (null != mWorkerHandler) {
				mWorkerHandler.sendEmptyMessage(ACTION_BLOCK_UPLOAD_BREAKPOINT_RESUME);
			}
			return;
		}
		// 自动获取缓存
		RecorderCache recorderCache = recorderGet(fileTmp, mToken, mRecorder);
		if (null != recorderCache) {
			{
				/*-------对  mUploadProgress  和上传控制进行 reset -----*/
				mUploadProgress = recorderCache.progress;
				// createUrl also resolves the host and records its address on mUploadDot for later
				// dots.
				String url = createUrl();
				UploadLogger.d("LiveCloud_Upload", "create url: " + url);
			}
			// When every block is recorded as done and a commit URL exists, the commit runs with
			// retry 0, and the outstanding-transfer count is set from the cached parallel value.
			if (recorderCache.requestResult != null //
					&& recorderCache.requestResult.isUploadBlockComplete() //
					&& recorderCache.progress != null //
					&& recorderCache.progress.isUploadAllBlock() //
					&& !TextUtils.isEmpty(recorderCache.requestResult.commit_url)) {
				int parallel = recorderCache.requestResult.parallel;
				mUploadThreadNum.set(parallel);
				mCommitUrl = recorderCache.requestResult.commit_url;
				blockUploadStep3(0); //断点续传 所有块上传完成后执行提交链接
			} else {
				/*恢复上传点以及进度，继续上传剩余块数据 */
				startBlockUploadTransport(recorderCache.requestResult);
			}
		}else {
			startBlockUpload(); //启动分块上传
		}
	}

	/***
	 * 开始分块上传
	 */
	public void startBlockUpload() {
		// Step 1 posts to Object.request with the token in the Authorization header. The counter
		// is incremented after the post, so the next retry sees the higher value.
		if (Thread.currentThread() != this) {
			if (mWorkerHandler != null) {
				mWorkerHandler.sendEmptyMessage(ACTION_BLOCK_UPLOAD_STEP1);
			}
			return;
		}
		int requestCurrRetry = mCurrRetry.get();
		// 检查当前的post 次数 + next ip
		if (requestCurrRetry >= mUploadControl.getMaxRetry()) {
			if (!changeDomain())
				return;
		}
		String url = createUrl();
		LiveCloudHttpParam param = new LiveCloudHttpParam();
		param.setTimeout(mUploadControl.getMaxTime() * 1000);
		HashMap<String, String> requestProperty = new HashMap<String, String>();
		requestProperty.put("Authorization", this.mToken);
		param.setRequestProperty(requestProperty);    //请求属性
		if (null != mConfig) {
			param.setParameter(mConfig.getConfigHash());
		}
		LiveCloudBlockUploadStep1 http = new LiveCloudBlockUploadStep1(this, url, param);
		addHttp(http);
		http.setCurrRetry(requestCurrRetry);    //上传控制参数
		http.post();
		mCurrRetry.addAndGet(1);
	}

	/**
	 * Sets the outstanding count before starting any transfer, so each completion can count down.
	 * It then starts one transfer chain per block-head index from 0 to parallel minus 1, each at
	 * retry 0.
	 */
	public void startBlockUploadTransport(ObjectRequestResult objectRequestResult) {
		int parallel = objectRequestResult.parallel; //并行数
		mUploadThreadNum.set(parallel);
		mCommitUrl = objectRequestResult.commit_url;
		for (int i = 0; i < parallel; i++) {    //开始传输
			blockUploadStep2(objectRequestResult, i, 0); //开始上传块的数据
		}
	}

	/***
	 * 开始http传输
	 * @param objectRequestResult
	 * @param index
	 * @param nextIpTimes 当前重试次数
	 */
	public void blockUploadStep2(ObjectRequestResult objectRequestResult,
			int index, int nextIpTimes) {
		// Off the worker, the request result, the index and the retry count are posted together
		// and this method runs again on the worker.
		if (Thread.currentThread() != this) {
			if (mWorkerHandler != null) {
				Message envelop = new Message();
				envelop.what = ACTION_BLOCK_UPLOAD_STEP2;
				envelop.obj = new Object[] { objectRequestResult, index, nextIpTimes };
				mWorkerHandler.sendMessage(envelop);
			}
			return;
		}

		// index must be below the size of block_heads; each chain posts to its own head's
		// next_block_url.
		String postUrl = objectRequestResult.block_heads.get(index).next_block_url;

		LiveCloudHttpParam param = new LiveCloudHttpParam();
		param.setTimeout(mUploadControl.getMaxTime() * 1000);
		if (null != mConfig) {
			param.setParameter(mConfig.getConfigHash());
		}
		if (isLimitSpeedEnable()) {
			SpeedMeterManager.getInstance().setUploadLimitSpeed(getLimitSpeed());
			// Chunked mode is switched on only while the upload speed is limited.
			param.setUseChunkMode(true);
		}

		LiveCloudBlockUploadStep2 httpTransport = new LiveCloudBlockUploadStep2(this, postUrl, param);
		addHttp(httpTransport); //将httpTransport 添加至mAllHttp

		httpTransport.setObjectRequestResult(objectRequestResult);
		httpTransport.setMaxRetryTimes(mUploadControl.getMaxRetry()); //上传最大重试次数
		httpTransport.setCurrRetry(nextIpTimes);
		httpTransport.setIndex(index); //当前索引

		httpTransport.upload(fileTmp);
	}

	/***
	 * 检查分块传输是否完成 ok
	 */
	public void checkBlockUploadTransportOK() {
		// Called once per finished transfer chain. Running the decrement on the worker orders
		// these calls, and only the call that brings the count to zero sends the commit; for
		// example, with parallel 3 the third call does.
		if (Thread.currentThread() != this) {
			if (mWorkerHandler != null) {
				mWorkerHandler.sendEmptyMessage(ACTION_BLOCK_UPLOAD_STEP2_OK);
			}
			return;
		}
		int resNum = mUploadThreadNum.decrementAndGet();
		if (resNum <= 0) {
			blockUploadStep3(0);     //合并块
		}
	}

	/***
	 * 发送分块合并请求
	 * @param currRetry
	 */
	public void blockUploadStep3(int currRetry) {
		// Posts the commit to mCommitUrl and hands the retry limit and the current count to the
		// step object.
		if (Thread.currentThread() != this) {
			if (mWorkerHandler != null) {
				Message msg = new Message();
				msg.what = ACTION_BLOCK_UPLOAD_STEP3;
				msg.obj = new Object[] { currRetry };
				mWorkerHandler.sendMessage(msg);
			}
			return;
		}
		LiveCloudHttpParam param = new LiveCloudHttpParam();
		param.setTimeout(mUploadControl.getMaxTime() * 1000);
		if (null != mConfig) {
			param.setParameter(mConfig.getConfigHash());
		}
		LiveCloudBlockUploadStep3 step3 = new LiveCloudBlockUploadStep3(this, mCommitUrl, param);
		addHttp(step3);
		step3.setMaxRetry(mUploadControl.getMaxRetry());
		step3.setCurrRetry(currRetry);
		step3.post();
	}

	/**
	 * Sets the block total, zeroes the uploaded count and reports 0 of total to the listener at
	 * once, on the calling thread.
	 */
	public void resetBlockProgress(int totalBlockNum) {
		mUploadProgress.resetBlockProgress(totalBlockNum);
		mListener.onBlockProgress(mUploadProgress.getTotalBlockNum(), mUploadProgress.getBlockProgress());
	}

	/**
	 * Zeroes both byte counters and the next threshold, so the next positive update reports
	 * progress at once.
	 */
	public void step1ResetProgress() {
		nextFlushProgressSize = 0;
		mUploadProgress.setActualUpload(0);
		mUploadProgress.setMaxUpload(0);
	}

	/***
	 * 更新上传进度
	 * @param add
	 */
	public void updateProgress(long add) {
		// add is a byte count. It is also fed to the speed meter, cast to int, when limiting is
		// on.
		mUploadProgress.addProgress(add);
		asynUpdateProgress();
		if (isLimitSpeedEnable()) {
			SpeedMeterManager.getInstance().increaseUploadByteCount((int) add);
		}
	}

	/**
	 * 上传进度回调 （ 异步上传 ）
	 */
	private void asynUpdateProgress() {
		// Moves the threshold by one step per call. For example, with a total of 1,000,000 the
		// step is 20,000, so progress of 20,001 reports and the next threshold becomes 40,000. The
		// runnable reads progress when it runs, so the reported value may be newer than at posting
		// time.
		if (mUploadProgress.getProgress() > nextFlushProgressSize) { // 每上传总大小的1/50更新一次
			nextFlushProgressSize += flushProgressSize;
			if (mThreadPool != null && !mThreadPool.isShutdown()) {
				mThreadPool.execute(new Runnable() {
					public void run() {
						mListener.onProgress(mUploadProgress.getTotalSize(),
								mUploadProgress.getProgress());
					}
				});
			}
		}
	}

	/***
	 * 更新块大小
	 */
	public void addBlockProgress() {
		// The listener receives the uploaded count capped at the block total.
		mUploadProgress.addBlockProgress();
		mListener.onBlockProgress(mUploadProgress.getTotalBlockNum(),
				mUploadProgress.getBlockProgress());
	}

	/***
	 * 上传结束
	 * @param result
	 */
	public void uploadFinish(String result) {
		// a request not yet connected when cancel() ran still ends here; cancel() has reported
		if (mCanceled) {
			return;
		}
		// Reports full progress and, for a form upload, 1 of 1 blocks. It then calls onSuccess,
		// sends the success dot and closes the stats session when a config exists, and finally
		// stops the worker.
		mListener.onProgress(mUploadProgress.getTotalSize(),
				mUploadProgress.getTotalSize());
		int blockId = -1; //-1-默认值，未进行分块
		if (mCurrUploadType == UploadConstant.UPLOAD_TYPE_BLOCK) {
			blockId = UploadConstant.DOT_FINISH_BLOCKUPLOAD_BLOCKID;  //-2-分块上传
		} else if (mCurrUploadType == UploadConstant.UPLOAD_TYPE_FORM) {
			blockId = UploadConstant.DOT_FINISH_FORMUPLOAD_BLOCKID;  //-4-表单上传
			mListener.onBlockProgress(1, 1); //表单上传固定的值
		}
		mListener.onSuccess(result);
		if (null != mConfig) {
			notifyUploadDataDot(UploadConstant.StageType.ST_FINISH, UploadConstant.DOT_SUCCESS_CODE, blockId, 0, "defaultUri");
			Stats.sessionStop(mConfig.getSid());
			Stats.sessionDestroy(mConfig.getSid());
		}
		exit();
	}

	/***
	 * 上传错误
	 * @param errCode
	 * @param errMessage
	 */
	public void uploadFailed(int errCode, String errMessage) {
		// The listener is called on the current thread before the session is closed, and the
		// worker is stopped even when no session was started.
		UploadLogger.e("LiveCloud_Upload", "uploadFailed errCode=%d, errMsg=%s", errCode, errMessage);
		mListener.onFailed(new UploadError(errCode, errMessage));
		if (needStatsStop) {
			if (null != mConfig) {
				Stats.sessionStop(mConfig.getSid());
				Stats.sessionDestroy(mConfig.getSid());
			}
		}
		exit();
	}

	/***
	 * 上传状态通知
	 */
	public void notifyUploadDataDot(final int stageType, final int errCode, final int blockID, final int retryCnt, final String uri) {
		// The dot carries the raw actualUpload count, not the capped progress shown to the
		// listener.
		long uploadedBytes = mUploadProgress.getActualUpload();
		mUploadDot.notifyUploadData(stageType, errCode, blockID, retryCnt, uploadedBytes, uri);  //上传点信息
	}

	/***
	 * 添加http请求
	 * @param http
	 */
	public void addHttp(LiveCloudHttp http) {
		mAllHttp.add(http);
		UploadLogger.d("LiveCloud_Upload", "LiveCloud_Upload, addHttp...,size is:" + mAllHttp.size()
				+ ", http is : " + http.getClass().getName());
	}

	/***
	 * 移除http请求
	 * @param http
	 */
	public void removeHttp(LiveCloudHttp http) {
		mAllHttp.remove(http);
		UploadLogger.d("LiveCloud_Upload", "LiveCloud_Upload, removeHttp...,size is:"
				+ mAllHttp.size() + ", http is : " + http.getClass().getName());
	}

	/**
	 * 构建请求url
	 * @return
	 */
	public String createUrl() {
		String domainName = getDomainName();
		String dip = getInetAddress(domainName);
		mUploadDot.setDip(dip);
		if (!domainName.toLowerCase().startsWith("http://")) {
			if (mUploadControl.getUseHttps() == 1) {
				domainName = "https://" + domainName;
			} else {
				domainName = "http://" + domainName;
			}
		}
		if (!domainName.endsWith("/")) {
			domainName += "/";
		}
		UploadLogger.d("LiveCloud_Upload", "LiveCloud_Upload, createUrl(): domainName:" + domainName);
		if (mCurrUploadType == UploadConstant.UPLOAD_TYPE_BLOCK) {
			return domainName + "Object.request";
		} else {
			return domainName + "Object.upload";
		}
	}

	private String getDomainName() {
		String[] urlArray = domainArray;
		if (urlArray != null && urlArray.length > 0) {
			// mCurrDomainIndex stays in range because changeDomain fails the upload before the
			// index can pass the end.
			return urlArray[mCurrDomainIndex];
		}
		throw new NullPointerException("LiveCloud_Upload,Upload url is null! Get UploadControl failed! ");
	}

	/**
	 * When the lookup fails, the host string itself is reported as the address.
	 */
	private String getInetAddress(String host) {
		String ip_devdiv = host;
		try {  //Method getByName load IP address
			InetAddress x = InetAddress.getByName(host);
			ip_devdiv = x.getHostAddress();
		} catch (UnknownHostException e) {
		}
		UploadLogger.d("LiveCloud_Upload", "host: " + host + " ip_devdiv: " + ip_devdiv);
		return ip_devdiv.trim();
	}

	/**
	 * 退出工作线程
	 */
	public final void exit() {
		// The speed meter is reset on every call. Off the worker only the quit message is posted;
		// on the worker the looper stops, the handler is released so any message still dispatched
		// is dropped, and the pool is shut down.
		SpeedMeterManager.getInstance().reset();
		if (Thread.currentThread() != this) {
			if (mWorkerHandler != null) {
				// ahead of the steps still queued, so an ended or cancelled upload starts none of them
				mWorkerHandler.sendMessageAtFrontOfQueue(mWorkerHandler.obtainMessage(ACTION_WORKER_THREAD_QUIT));
			}
			return;
		}
		mReady = false;

		Looper.myLooper().quit();
		if (mWorkerHandler != null) {
			mWorkerHandler.release();
		}
		if (mThreadPool != null) {
			mThreadPool.shutdown();
		}
		UploadLogger.d("LiveCloud_Upload", "LiveCloud_Upload, WorkerThead exit()...");
	}

	/**
	 * 是否开启上传限速
	 * @return true/false
	 */
	private boolean isLimitSpeedEnable() {
		// Limiting needs the cloud switch to be on and at least one positive limit, from the
		// server or the local constant.
		if (mUploadControl.getSpeedEnable()) {
			return mUploadControl.getSpeedMax() > 0 || UploadConstant.UPLOAD_LIMIT_SPEED > 0;
		}
		return false;
	}

	/**
	 * 上传限速取值：后台控制值与设置值中最小值
	 * @return 限制速度 单位：byte/s
	 */
	private int getLimitSpeed() {
		// 后台、设置均配置速度
		int limitSpeed = 0;
		// For example, a server limit of 200,000 and a local limit of 100,000 give 100,000; when
		// only one is positive that one is used, and when neither is, 0.
		if (mUploadControl.getSpeedMax() > 0
				&& UploadConstant.UPLOAD_LIMIT_SPEED > 0) {
			limitSpeed = Math.min(mUploadControl.getSpeedMax(),
					UploadConstant.UPLOAD_LIMIT_SPEED);
		} else if (mUploadControl.getSpeedMax() > 0) {
			// 以服务器配置速度为准
			limitSpeed = mUploadControl.getSpeedMax();
		} else if (UploadConstant.UPLOAD_LIMIT_SPEED > 0) {
			// 以存储配置速度为准
			limitSpeed = UploadConstant.UPLOAD_LIMIT_SPEED;
		}
		return limitSpeed;
	}

	/**
	 * 工作线程，管理上传行为
	 */
	private static final class WorkerThreadHandler extends Handler {
		/**
		 * Holds the manager until release(); after that, late messages are logged and ignored.
		 */
		private LiveCloudUploadManager mWorkerThread;	//上传处理

		WorkerThreadHandler(LiveCloudUploadManager thread) {
			mWorkerThread = thread;
		}

		public void release() {
			mWorkerThread = null;
		}

		/**
		 * The casts match the Object[] layouts built by the posting methods. Each case calls the
		 * same method again, now on the worker, so it passes that method's thread check.
		 */
		public void handleMessage(Message msg) {
			if (mWorkerThread == null) {
				UploadLogger.d("LiveCloud_Upload", "LiveCloud_Upload, handler is already released! " + msg.what);
				return;
			}
			switch (msg.what) {
			case ACTION_WORKER_THREAD_QUIT: {
				mWorkerThread.exit();
				break;
			}
			case ACTION_BLOCK_UPLOAD_STEP1: {	//启动分块上传
				mWorkerThread.startBlockUpload();
				break;
			}
			case ACTION_START_FORM_UPLOAD: {
				Object[] obj = (Object[]) msg.obj;
				mWorkerThread.startFormUpload((Integer)obj[0]); //表单上传
				break;
			}
			case ACTION_FORM_UPLOAD_BYTE: {
				Object[] obj = (Object[]) msg.obj;
				mWorkerThread.startFormUploadForByteArray((Integer)obj[0], (byte[])obj[1], (String)obj[2]);
				break;
			}
			case ACTION_BLOCK_UPLOAD_STEP2: {	//分块上传，开始传输
				Object[] obj = (Object[]) msg.obj;
				mWorkerThread.blockUploadStep2((ObjectRequestResult) obj[0], (Integer) obj[1],
						 (Integer) obj[2]);
				break;
			}
			case ACTION_BLOCK_UPLOAD_STEP2_OK: { //分块上传，检查传输是否OK
				mWorkerThread.checkBlockUploadTransportOK();
				break;
			}
			case ACTION_BLOCK_UPLOAD_STEP3: { //分块上传，发送块合并请求
				Object[] object = (Object[]) msg.obj;
				mWorkerThread.blockUploadStep3((Integer) object[0]);
				break;
			}
			case ACTION_BLOCK_UPLOAD_BREAKPOINT_RESUME:	//断点上传
			{
				mWorkerThread.startBlockUploadFromBreakpoint();
				break;
			}
			}
		}
	}

	/***
	 * 记录上传信息
	 *
	 */
	private static class UploadProgress {
		// 总大小
		private AtomicLong total = new AtomicLong(0);
		// 实际的上传到服务器状态
		private AtomicLong actualUpload = new AtomicLong(0);
		// 在错误情况下，需要重新回退到整段上传，所以先存储最大的进度，在下次更新进度是直接跳过
		private AtomicLong maxUpload = new AtomicLong(0);
		/**
		 * Block counts for block upload: the total comes from resetBlockProgress and the uploaded
		 * count from addBlockProgress.
		 */
		private AtomicInteger totalBlockNum = new AtomicInteger(0);
		private AtomicInteger uploadedBlockNum = new AtomicInteger(0);
		
		public UploadProgress() {
		}
		
		/**
		 * True only when the total is positive and exactly equals the uploaded count.
		 */
		public boolean isUploadAllBlock() {
			if (totalBlockNum == null //
					|| uploadedBlockNum == null //
					|| totalBlockNum.get() <= 0 || totalBlockNum.get() != uploadedBlockNum.get()) { //块内比较完整性
				return false;
			}
			return true;
		}
		
		/**
		 * Used by fromJson; it adopts the given atomics as its fields.
		 */
		public UploadProgress(AtomicLong total, AtomicLong actualUpload,
				AtomicLong maxUpload, AtomicInteger totalBlockNum,
				AtomicInteger uploadedBlockNum) {
			this.total = total;
			this.actualUpload = actualUpload;
			this.maxUpload = maxUpload;
			this.totalBlockNum = totalBlockNum;
			this.uploadedBlockNum = uploadedBlockNum;
		}
		
		public void setTotalSize(long total) {
			this.total.set(total);
		}
		
		public long getTotalSize() {
			return total.get();
		}
		
		public void setActualUpload(long value) {
			UploadLogger.d("LiveCloud_Upload", "actualUpload set: " + value);
			this.actualUpload.set(value);
		}
		
		public void setMaxUpload(long value) {
			this.maxUpload.set(value);
		}
		
		public int getTotalBlockNum() {
			return totalBlockNum.get();
		}
		
		public void addProgress(long add) {
			actualUpload.addAndGet(add);
		}
		
		public int addBlockProgress() {
			return uploadedBlockNum.addAndGet(1);
		}

		/**
		 * 进度取重置点与当前值中最大值
		 */
		public void resetProgress() {
			// actualUpload is not cleared here: for example, actual 300 with max 200 raises max to
			// 300 and leaves actual at 300.
			if (actualUpload.get() > maxUpload.get()) {
				maxUpload.set(actualUpload.get());
			}
		}
		
		private void resetBlockProgress(int block) {
			totalBlockNum.set(block);
			uploadedBlockNum.set(0);
		}
		
		public long getActualUpload() {
			return actualUpload.get();
		}
		
		public long getProgress() {
			// Returns the larger of actual and max, capped at the total. For example, with total
			// 1000, actual 400 and max 700 it gives 700; with actual 1200 it gives 1000.
			long max = actualUpload.get() > maxUpload.get() ? actualUpload
					.get() : maxUpload.get();
			return max > total.get() ? total.get() : max;
		}
		
		public int getBlockProgress() {
			if (uploadedBlockNum.get() > totalBlockNum.get()) {
				return totalBlockNum.get();
			}
			return uploadedBlockNum.get();
		}
		
		/**
		 * Rejects a non-positive total or block total, a negative actual or uploaded count, and
		 * more uploaded blocks than the total; maxUpload's value is not checked.
		 */
		private boolean isValid() {
			if (this.total == null //
					|| this.actualUpload == null // 
					|| this.maxUpload == null //
					|| this.totalBlockNum == null //
					|| this.uploadedBlockNum == null) {
				return false;
			}
			long _total = this.total.get();
			long _actualUpload = this.actualUpload.get();
			long _maxUpload = this.maxUpload.get();
			int _totalBlockNum = this.totalBlockNum.get();
			int _uploadedBlockNum = this.uploadedBlockNum.get();
			if (_total <= 0 //
					|| _actualUpload < 0 //
					|| _totalBlockNum <= 0 //
					|| _uploadedBlockNum < 0 //
					|| _uploadedBlockNum > _totalBlockNum) {
				return false;
			}
			return true;
		}
		
		public static UploadProgress fromJson(String json) {
			if (null == json) {
				return null;
			}
			// A missing key or a value of the wrong type throws, is caught, and the method returns
			// null.
			try {
				JSONObject object = new JSONObject(json);
				long total = object.getLong("total");
				long actualUpload = object.getLong("actualUpload");
				long maxUpload = object.getLong("maxUpload");
				int totalBlockNum = object.getInt("totalBlockNum");
				int uploadedBlockNum = object.getInt("uploadedBlockNum");
				return new UploadProgress(new AtomicLong(total),
						new AtomicLong(actualUpload), new AtomicLong(maxUpload),
						new AtomicInteger(totalBlockNum), new AtomicInteger(
								uploadedBlockNum));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * AtomicLong and AtomicInteger are Numbers, so the JSON keeps their numeric values, which
		 * fromJson reads back with getLong and getInt.
		 */
		public synchronized String toJson() {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.putOpt("total", this.total)
						.putOpt("actualUpload", this.actualUpload)
						.putOpt("maxUpload", this.maxUpload)
						.putOpt("totalBlockNum", this.totalBlockNum)
						.putOpt("uploadedBlockNum", this.uploadedBlockNum);
				return jsonObject.toString();
			} catch (JSONException e) {
				UploadLogger.e("LiveCloud_Upload", e.getMessage());
			}
			return null;
		}
	}

	/**
	 * 上传数据点上报处理
	 */
	public static class UploadDot {
		private String sid;
		private String dip;

		private int conTime;  //连接时间, 单位 ms
		private int respTime;     //响应时间, 单位ms
		private long totalBytes;
		/**
		 * Set at construction and again by start() when an upload begins, so the average speed
		 * covers the time since that start.
		 */
		private long startTime = System.currentTimeMillis();

		public UploadDot() {
			conTime = 0;
			respTime = 0;
		}

		public void start() {
			startTime = System.currentTimeMillis();
		}

		public void setSid(String sid) {
			this.sid = sid;
		}

		public void setDip(String dip) {
			this.dip = dip;
		}

		public void setTotalBytes(long total) {
			totalBytes = total;
		}

		/**
		 * 获取平均上传速率  单位：B/s
		 */
		private double getAvgSpeed(long uploadedBytes) {
			// Elapsed milliseconds since start(). For example, 2,000,000 bytes over 4000 ms gives
			// 500,000 B/s. The division is in double, so a failure within the first millisecond
			// does not divide by zero.
			int time = (int) (System.currentTimeMillis() - startTime); //开始上传 至当前的耗时
			double speed = 1000.0 * uploadedBytes / time;
			return speed;
		}

		/**
		 * 设置上传上报信息
		 * @param stageType 上报类型
		 * @param blockID 上传类型 (-1:默认， -2:分片上传， -4：表单上传)
		 * @param retryCnt 重试次数
		 * @param uploadedBytes 已上传文件大小
		 * @param uri 请求地址
		 */
		public void notifyUploadData(final int stageType, final int errCode,
				final int blockID, final int retryCnt,
				final long uploadedBytes, final String uri) {
			// dip is whichever address the latest createUrl recorded. A byte-array upload without
			// a config leaves sid empty, so nothing is sent and a warning is logged.
			UploadDataInfo dataInfo  = new UploadDataInfo();
			dataInfo.setUri(uri);
			dataInfo.setDip(dip);
			dataInfo.setConTime(conTime);
			dataInfo.setRespTime(respTime);
			dataInfo.setAvgSpeed(getAvgSpeed(uploadedBytes));
			dataInfo.setTotalBytes(totalBytes);
			dataInfo.setErrCode(errCode);
			dataInfo.setBlockID(blockID);
			dataInfo.setRetryCnt(retryCnt);

			if (!TextUtils.isEmpty(sid)) {
				Stats.notifyUploadData(sid, stageType, dataInfo);
			} else {
				UploadLogger.w("LiveCloud_Upload", "ian, Warning!! sid is null!");
			}
		}
	}
}
