/*
 * Loads one selected subtitle track per video into a QHVCSubtitleProducer and draws the current
 * subtitle texture over each video frame. Call setVideoPath and setFontConfig before setSubtitles,
 * because a load starts at once and gives up when either is empty. drawSubtitle asks the producer
 * for the texture matching the player's position and draws it. Every public method except
 * useSubtitle is synchronized, so the drawing thread and the control calls take turns on this
 * object.
 */
package com.qihoo.videocloud.subtitle;

import android.opengl.GLES20;
import android.text.TextUtils;

import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.livecloud.view.elgcore.BaseShader;
import com.qihoo.videocloud.QHVCPlayer;

public class QHVCSubtitleManager {
	private QHVCSubtitleProducer mSubProducer = new QHVCSubtitleProducer();
	private int mCurrentIndex;
	private String[] mArraySubtitles;
	private String mFontConfig;
	private QHVCPlayer mPlayer;
	private int mSubtitleTextId = -1;
	private BaseShader baseShader;
	private boolean mUseSubtitle = false;

	public synchronized int setVideoPath(String mVideoPath) {
		this.mVideoPath = mVideoPath;
		return 0;
	}

	public synchronized int setFontConfig(String mFontConfig) {
		this.mFontConfig = mFontConfig;
		return 0;
	}
	
	/**
	 * mUseSubtitle becomes true even when loadAsync bails out on a bad index or an empty path.
	 */
	public synchronized int setSubtitles(String[] subtitles, int index) {
		mArraySubtitles = subtitles;
		this.mCurrentIndex = index;
		mUseSubtitle = true;
		loadAsync();
		return 0;
	}

	public boolean useSubtitle(){
		return mUseSubtitle;
	}

	public synchronized void setPlayer(QHVCPlayer player) {
		mPlayer = player;
	}

	/**
	 * With three subtitles, index 3 fails and index -1 unloads the track; repeating the current
	 * index returns -1 without reloading.
	 */
	public synchronized int switchSubtitles(int index) {
		if (mCurrentIndex == index) {
			return -1;
		}
		if (mArraySubtitles == null) {
			PlayerLogger.e("LiveCloudPlayer", "QHVCSubtitleManager switchSubtitles failed mArraySubtitles==null");
			return -1;
		}
		if (index > mArraySubtitles.length - 1) {
			PlayerLogger.e("LiveCloudPlayer", "QHVCSubtitleManager switchSubtitles failed 数组越界");
			return -1;
		}

		// A negative index releases the native parser and records the negative index as current.
		if (index < 0) {
			mSubProducer.destrory();
			mCurrentIndex = index;
		} else {
			mCurrentIndex = index;
			loadAsync();
		}
		return 0;
	}

	private String mVideoPath;

	/**
	 * Must run on a thread with a current GL context. A texture id is deleted only once a
	 * different id (or a negative code) comes back. For example, 7, 7, then -2 keeps texture 7 for
	 * two frames, deletes it on the third and draws nothing then.
	 */
	public synchronized int drawSubtitle() {
		int subtitleId = -1;
		if (mSubProducer.isCreate() && mPlayer != null) {
			subtitleId = mSubProducer.getTextureByTime(mPlayer.getCurrentPosition());
		}
		if(mSubtitleTextId!=subtitleId && mSubtitleTextId>=0){
			GLES20.glDeleteTextures(1,new int[]{mSubtitleTextId},0);
		}

		if(subtitleId>=0){
			if(baseShader==null) baseShader = new BaseShader();
			GLES20.glEnable(GLES20.GL_BLEND);
			// GL_ONE with GL_ONE_MINUS_SRC_ALPHA blends the texture as premultiplied-alpha colour
			// over the frame already drawn.
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			baseShader.onDraw(subtitleId,0,0,0,0,0);
		}
		mSubtitleTextId = subtitleId;
		return 0;
	}

	/**
	 * Releases the shader and the last texture; call it on the GL thread that created them.
	 */
	public synchronized void freeGLSource(){
		if(baseShader!=null){
			baseShader.releaseShader();
			baseShader = null;
		}
		if(mSubtitleTextId>=0){
			GLES20.glDeleteTextures(1,new int[]{mSubtitleTextId},0);
			mSubtitleTextId = -1;
		}
	}
	
	/**
	 * Only queues the native release and the thread quit; GL resources still need freeGLSource.
	 */
	public synchronized void destory() {
		mUseSubtitle = false;
		mSubProducer.unInitThread();
	}
	
	private void loadAsync() {
		if (mArraySubtitles == null) {
			return;
		}
		if (mCurrentIndex >= mArraySubtitles.length || mCurrentIndex < 0) {
			return;
		}
		// The worker thread is started before the path checks, so a failed load still leaves it
		// running.
		mSubProducer.initThread();
		if (TextUtils.isEmpty(mVideoPath) || TextUtils.isEmpty(mFontConfig)
				|| TextUtils.isEmpty(mArraySubtitles[mCurrentIndex])) {
			PlayerLogger.e("LiveCloudPlayer", "QHVCSubtitleManager loadAsync failed " + mVideoPath);
			return;
		}
		mSubProducer.setFontConfig(mFontConfig);
		mSubProducer.setSubtitles(mArraySubtitles[mCurrentIndex]);
		mSubProducer.create(mVideoPath);
	}
}
