/*
 * Wraps a native subtitle parser that turns a subtitle file into textures sized to the video.
 * Creation and release run as messages on a private HandlerThread, while getTextureByTime is
 * called from the drawing thread. The two threads share mNativeHandle only inside
 * synchronized(this), and 0 there means no parser exists. The caller must run initThread, then
 * setFontConfig and setSubtitles, then create, which queues MSG_CREATE.
 */
package com.qihoo.videocloud.subtitle;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.qihoo.livecloud.tools.LocalSoLoadManager;
import com.qihoo.livecloud.utils.PlayerLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class QHVCSubtitleProducer implements Handler.Callback {
	private static final String TAG = "QHVCSubtitleProducer";
	private static final int MSG_CREATE = 1;
	private static final int MSG_DESTORY = 2;
	private static final int MSG_CHECK_BUFFER = 3;
	private static final int MSG_QUIT = 100;
	// 本地缓存字幕最大张数
	private final int maxCacheNum = 5;
	/**
	 * Static, so the native libraries load once per process for all instances.
	 */
	private static AtomicBoolean isSoLoaded = new AtomicBoolean(false);
	private String mSubTitlePath;
	private String mFontConfigPath;
	private String mVideoPath;

	private long mNativeHandle;
	private HandlerThread mHandlerThread;
	private Handler mHandler;
	/**
	 * Written on the worker thread and by destrory, then read by the drawing thread through
	 * isCreate.
	 */
	private boolean mIsCreate;

	int setFontConfig(String path) {
		mFontConfigPath = path;
		return 0;
	}

	int setSubtitles(String subtitle) {
		mSubTitlePath = subtitle;
		return 0;
	}

	public void initThread() {
		checkSoLoad();
		if (mHandlerThread == null) {
			mHandlerThread = new HandlerThread("QHVCSubtitleProducerThread");
			mHandlerThread.start();
			mHandler = new Handler(mHandlerThread.getLooper(), this);
		}
	}

	/**
	 * The looper handles DESTORY before QUIT because they are queued in that order. mHandler stays
	 * set, so later getTextureByTime calls return -2 instead of -1.
	 */
	public void unInitThread() {
		if (mHandlerThread != null) {
			mHandler.sendEmptyMessage(MSG_DESTORY);
			mHandler.sendEmptyMessage(MSG_QUIT);
			mHandlerThread = null;
		}
	}

	/**
	 * Posts to mHandler, so initThread must have run first.
	 */
	public int create(String videoPath) {
		this.mVideoPath = videoPath;
		mHandler.sendEmptyMessage(MSG_CREATE);
		return 0;
	}

	public boolean isCreate() {
		return mIsCreate;
	}

	/**
	 * 基于播放位置拉取字幕 单位毫秒
	 * 
	 * @param time
	 * @return 返回id <0代表错误码 后期定义
	 */
	public int getTextureByTime(long time) {
		if (mHandler == null) {
			return -1;
		}
		// Holding the lock stops the worker from releasing the handle during the native call.
		synchronized (this) {
			if (mNativeHandle == 0) {
				return -2;
			}
			SystemClock.elapsedRealtime();
			int ret = getTextureByTime(mNativeHandle, time);
			SystemClock.elapsedRealtime();
			return ret;
		}
	}

	// 释放字幕当前使用资源...
	public int destrory() {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(MSG_DESTORY);
		}
		mIsCreate = false;
		return 0;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_CREATE:// create 创建..否则 destory 然后重新 create...
			// The old handle is zeroed under the lock, so readers get -2, and it is then freed
			// outside the lock.
			long lastNativeHandle = 0;
			synchronized (this) {
				if (mNativeHandle != 0) {
					lastNativeHandle = mNativeHandle;
					mNativeHandle = 0;
				}
			}
			if (lastNativeHandle != 0) {
				PlayerLogger.i(TAG, "QHVCSubtitleProducer destory before create");
				destory(lastNativeHandle);
			}
			if (TextUtils.isEmpty(mVideoPath)) {
				return false;
			}
			// A failed metadata read leaves both sizes at 0, which the next check rejects.
			getVideoWidthAndHeight();
			if (TextUtils.isEmpty(mSubTitlePath) || TextUtils.isEmpty(mFontConfigPath) || mWidth <= 0 || mHeight
					<= 0) {
				String str = String.format(Locale.US, "create failed %s %s %d %d", mSubTitlePath, mFontConfigPath,
						mWidth, mHeight);
				PlayerLogger.e(TAG, str);
				return false;
			}
			// The scaled size equals the video size, so the two halves of each log line show the
			// same numbers.
			int scaleW = mWidth;
			int scaleH = mHeight;
			mNativeHandle = create(mSubTitlePath, mFontConfigPath, scaleW, scaleH, maxCacheNum);
			if (mNativeHandle == 0) {
				mIsCreate = false;
				String str = String.format(Locale.US, "create failed %s %s %dx%d -> %dx%d", mSubTitlePath,
						mFontConfigPath, mWidth, mHeight, scaleW, scaleH);
				PlayerLogger.e(TAG, str);
				break;
			}
			mIsCreate = true;
			String str = String.format(Locale.US, "create success %s %s %dx%d -> %dx%d", mSubTitlePath, mFontConfigPath,
					mWidth, mHeight, scaleW, scaleH);
			PlayerLogger.i(TAG, str);
			break;
		case MSG_DESTORY:
			synchronized (this) {
				if (mNativeHandle != 0) {
					destory(mNativeHandle);
					mNativeHandle = 0;
				}
			}
			PlayerLogger.i(TAG, "destory");
			break;
		case MSG_QUIT:
			// handleMessage runs on the worker thread, so this quits that thread's own looper.
			Looper.myLooper().quit();
			PlayerLogger.i(TAG, "MSG_QUIT");
			break;
		default:
		}
		// Every message path ends here or returns false early.
		return false;
	}

	private int mWidth;
	private int mHeight;
	/**
	 * Paths starting with "/" are opened as local files; any other path is opened with a header
	 * map. With rotation 90, a 1920x1080 stream gives mWidth 1080 and mHeight 1920.
	 */
	private void getVideoWidthAndHeight() {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mWidth = 0;
		mHeight = 0;
		try {
			if (mVideoPath != null) {
				HashMap<String, String> mHeaders = null;
				if (mHeaders == null) {
					mHeaders = new HashMap<>();
					mHeaders.put("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1");
				}
				if (mVideoPath.startsWith("/")) {
					mmr.setDataSource(mVideoPath);
				} else {
					mmr.setDataSource(mVideoPath, mHeaders);
				}
			}
			String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
	
			String r = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			// A missing rotation is treated as 0; a missing width or height makes valueOf throw, the
			// exception is caught and mWidth and mHeight stay 0, which fails the size check in create.
			int rotate = TextUtils.isEmpty(r) ? 0 : Integer.valueOf(r);
			if (rotate == 90 || rotate == 270) {
				mWidth = Integer.valueOf(height);
				mHeight = Integer.valueOf(width);
			} else {
				mWidth = Integer.valueOf(width);
				mHeight = Integer.valueOf(height);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			mmr.release();
		}
	}

	/**
	 * Static synchronized, so concurrent first calls cannot both load the libraries.
	 */
	private static synchronized void checkSoLoad(){
		if (isSoLoaded.get()) {
			return;
		}
		//加载四个so库：transcore, viewer, ffmpeg, subtitle
		String[] needSos = new String[]{"transcore", "viewer", "ffmpeg", "subtitle"};
		LocalSoLoadManager.getInstance().loadSo(needSos);
		isSoLoaded.set(true);
	}

	/**
	 * 创建字幕WebM解析对象
	 * @param subTitlePath	 webp文件的网络地址或本地缓存地址
	 * @param fontConfigPath	fontconfig文件路径
	 * @param width 	字幕的画面对应视频的宽
	 * @param height 	字幕的画面对应视频的高
	 * @param maxCacheNum  	允许本地缓存的最大字幕张数
	 * @return 	结构体对象地址，为空则代表创建失败
	 */
	private native long create(String subTitlePath, String fontConfigPath, int width, int height, int maxCacheNum);

	/**
	 * 删除字幕WebM解析对象
	 * @param nativeObjHandle
	 * @return 		失败则返回负数错误码
	 */
	private native int destory(long nativeObjHandle);

	/**
	 * 获取本地缓存字幕个数
	 * @param nativeObjHandle
	 * @return 		失败则返回负数错误码
	 */
	private native int getCurrentCacheNum(long nativeObjHandle);

	private native int requestCacheBuffer(long nativeObjHandle);

	/**
	 * The returned id is used by the manager as a GL texture name; negative values mean no
	 * texture.
	 */
	private native int getTextureByTime(long nativeObjHandle, long requestTime);

}
