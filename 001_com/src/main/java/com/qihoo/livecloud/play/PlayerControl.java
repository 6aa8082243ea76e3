/*
 * Wraps one native JPlayer handle per instance: an open method (live session, plain URL or HLS)
 * stores the handle in mPlayerId, most other methods forward that id to JPlayer, and close
 * releases it and sets it back to 0. Handles open across all instances are listed in a static list
 * guarded by the PlayerControl class lock. The first open runs JPlayer.init, and the close that
 * empties the list runs JPlayer.uninit. setSN, setCid and setSid must run before openLivePlayer,
 * which refuses to open while any of those three is empty.
 */
package com.qihoo.livecloud.play;

import android.content.Context;
import android.text.TextUtils;
import android.view.Surface;

import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.play.jni.JPlayer;
import com.qihoo.livecloud.tools.PlayerSettings;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.videocloud.model.MediaInformation;

import java.util.Vector;

public class PlayerControl {
	
	private static final String TAG = "PlayerControl";

	private static final String defaultAppName="live_sampleapp_v2";
	private static int SRC_TYPE=1001;
	
	/**
	 * Handle ids, as strings, of every open player in the process. An empty or null list means no
	 * handle is open, which decides when JPlayer.init and JPlayer.uninit run.
	 */
	private static volatile Vector<String> handleList = null;
	
	/**
	 * 300 * 1000 = 300000 ms, the upper bound that setPreviewDuration clamps to.
	 */
	private static final int PREVIEW_DURATION_MAX = 300 * 1000;

	private String mSN = "";
	private String mCid = "";
	private String mUid = "";
	private String mSid = "";

	private String mUri = "http://schedule.example/streamschedule";

	private JPlayer mPlayer = null;
	private PlayerCallback mCallback = null;

	/**
	 * 0 means no open handle; many methods return early or return a sentinel while it is 0.
	 */
	private int mPlayerId = 0;
	
	/**
	 * Taken from the hid argument of openLivePlayer and paired with mPlayerId in multipleRegister.
	 */
	private int deputyId = 0;
	
	public int getPlayerId() {
		return mPlayerId;
	}

	public void setPlayerId(int handle) {
		this.mPlayerId = handle;
	}
	
	public void setMute(boolean isMute){
        if (this.mPlayer == null){
            return;
        }
        this.mPlayer.setMute(this.mPlayerId,isMute);
	}

	public void playSound()
    {
        if(mPlayer != null)
            mPlayer.playSound(mPlayerId);
    }
	
	public PlayerControl() {
		mPlayer = new JPlayer();
	}

	/**
	 * Stops and then closes the native handle with the given reason, then unlists it. If mPlayerId
	 * is already 0, stop and close still receive 0, and uninit still runs if no other handle is
	 * listed.
	 */
	public void close(int stopReason) {
        if(mPlayer == null)
            return;
		PlayerLogger.d(TAG,"close handle : " + this.mPlayerId);
		mPlayer.stop(this.mPlayerId);
		mPlayer.close(this.mPlayerId,stopReason);

		// Same monitor as the open paths and handleListInit, so removing an id and checking for an
		// empty list cannot interleave with another open.
		synchronized (PlayerControl.class) {
		if(handleList != null)
			handleList.remove(String.valueOf(mPlayerId));

		this.mPlayerId = 0;
		// Example: handles "5" and "7" are open; closing 5 leaves ["7"], so no uninit; closing 7
		// empties the list and uninit runs.
		if(handleList == null || handleList.size() == 0){
			PlayerLogger.d(TAG,"JPlayer.uninit()");
			JPlayer.uninit();
		}
		}
	}

	public int startLive() {
		if (mPlayer == null || this.mPlayerId == 0)
			return 0;
		this.mPlayer.startLive(this.mPlayerId);
		return this.mPlayerId;
	}

	/**
	 * Returns 0 and resets mPlayerId, without closing anything, when SN, Cid or Sid is empty; an
	 * empty Uid is allowed.
	 */
	public int openLivePlayer(int hid, int mainHandler, int ish5) {
		if (this.mPlayer == null || TextUtils.isEmpty(mSN)
				|| TextUtils.isEmpty(mCid) || TextUtils.isEmpty(mSid)) {
			this.mPlayerId = 0;
			return this.mPlayerId;
		}
		synchronized (PlayerControl.class) {
		handleListInit();
		this.deputyId = hid;
		// With no handle, a new session is opened; with one already held, setSession reuses it,
		// and its return value replaces mPlayerId.
		if (this.mPlayerId == 0) {
			this.mPlayerId = this.mPlayer.open(mSN, mCid, mUid, mUri, 1,
					SRC_TYPE, hid, mainHandler, mSid, ish5);
		} else {
			this.mPlayerId = this.mPlayer.setSession(this.mPlayerId, mSN, mCid,
					mUid, mUri, 1, SRC_TYPE, hid, mainHandler);
		}
		if (handleList != null && this.mPlayerId != 0) {
			handleList.add(String.valueOf(this.mPlayerId));
		}
		}

		return this.mPlayerId;
	}

	/**
	 * The new handle overwrites mPlayerId; a handle already held is not closed here.
	 */
	public int openVideoUrl(String url) {
		synchronized (PlayerControl.class) {
		handleListInit();
		if (this.mPlayer != null){
			this.mPlayerId = this.mPlayer.openVideoUrl(url,mSid,defaultAppName);
		} else {
			this.mPlayerId = 0;
		}
		
		if (handleList != null && this.mPlayerId != 0) {
			handleList.add(String.valueOf(this.mPlayerId));
		}
		}

		return this.mPlayerId;
	}

    /**
     * callbackDecode is passed to native code as 1 for true and 0 for false.
     */
    public int openHls(String url, int ctp, int dcs, boolean callbackDecode,int ibMode) {
        synchronized (PlayerControl.class) {
        handleListInit();
        if (this.mPlayer != null)
            this.mPlayerId = this.mPlayer.openHls(url, ctp, dcs, callbackDecode?1:0, ibMode, mSid);
        else
            this.mPlayerId = 0;
        if (handleList != null && this.mPlayerId != 0)
            handleList.add(String.valueOf(this.mPlayerId));
        }
        return this.mPlayerId;
    }

    /**
     * Returns -1 only when there is no JPlayer; with mPlayerId 0 the call still goes to native
     * code.
     */
    public int seekTo(int msec) {
		if (this.mPlayer != null)
			return this.mPlayer.seekTo(this.mPlayerId, msec);
		else
			return -1;
	}

    public int seekTo(int msec, boolean isAccurate) {
		if (this.mPlayer != null) {
            if (isAccurate)
                return this.mPlayer.seekToAccurate(this.mPlayerId, msec, 1);
            else
                return this.mPlayer.seekTo(this.mPlayerId, msec);
        }
		else
			return -1;
	}

	public int pause(int type) {
		if (this.mPlayer != null) {
			return this.mPlayer.pause(this.mPlayerId, type);
		} else {
			return -1;
		}
	}

	public long getPosition() {
		if (this.mPlayer != null)
			return mPlayer.position(this.mPlayerId);
		else
			return -1;
	}
    public long getCacheDuration() {
        if (this.mPlayer != null)
            return mPlayer.getCacheDuration(this.mPlayerId);
        else
            return -1;
    }

	public void setTrustPts(int pts) {
		if (this.mPlayer != null) {
			this.mPlayer.trustPts(this.mPlayerId, pts);
		}
	}

	public PlayerCallback getCallback() {
		return mCallback;
	}

	/**
	 * The callback is bound to the current mPlayerId, which is 0 until an open succeeds.
	 */
	public void setCallback(PlayerCallback mCallback) {
		if (this.mPlayer == null)
			return;
		this.mCallback = mCallback;
		this.mPlayer.setPlayerCallback(this.mPlayerId, mCallback);
	}

	public boolean snapshot(String filename) {
		if (this.mPlayer == null)
			return false;
		return this.mPlayer.snapshot(this.mPlayerId, filename);
	}

	/**
	 * Static and needs no open handle.
	 */
	public static int generateThumbnail(String videoPath, String thumbnailPath,
			int width, int height, long time) {
		return JPlayer.genthumb(videoPath, thumbnailPath, width, height,
				time);
	}

	@Deprecated
	public void setLogPrint(int enable, int filelog, String path) {
		if (this.mPlayer == null)
			return;
		this.mPlayer.setLogPrint(enable, filelog, path);
	}

	@Deprecated
	public void setTransportLog(String cfg) {
		if (this.mPlayer == null)
			return;
		this.mPlayer.setTransportLog(cfg);
	}

	public void setSN(String rid) {
		this.mSN = rid;
	}

	public void setCid(String cid) {
		this.mCid = cid;
	}

	public void setUid(String uid) {
		this.mUid = uid;
	}

	public void setSid(String sid) {
		this.mSid = sid;
	}

    public void setUseHwDecoderPriority(int codec, String name) {
        if (this.mPlayer == null)
            return;
        this.mPlayer.setUseHwDecoderPriority(this.mPlayerId, codec, name);
    }

    public int getUseHwDecoder() {
        if (this.mPlayer == null)
            return 0;
        return this.mPlayer.getUseHwDecoder(this.mPlayerId);
    }

    public int multipleRegister(int enable) {
        // registering (enable == 1) needs both the main and the deputy handle
        if (this.mPlayer == null || (enable == 1 && (this.mPlayerId == 0 || this.deputyId == 0)))
            return 0;
        return this.mPlayer.multipleRegister(this.mPlayerId,this.deputyId, enable);
    }
	
	public void playerSetting(PlayerSettings playerSettings) {
		if (this.mPlayer == null) {
			return;
		}
		this.mPlayer.playerSetting(this.mPlayerId, playerSettings);
	}

	public void setInBackground(boolean isBackground) {
		if (this.mPlayer == null || this.mPlayerId == 0) {
			return;
		}
		this.mPlayer.inBackground(this.mPlayerId, isBackground);
	}
    public void setHalfDisplay(int need) {
        if (this.mPlayer == null)
            return;
        this.mPlayer.halfDisplay(this.mPlayerId, need);
    }

    public void startRecordAAC(Object o,int type,long time) {
		if (this.mPlayer == null || this.mPlayerId == 0 || o == null) {
			return;
		}
        this.mPlayer.startRecordAAC(this.mPlayerId, o, type, time);
    }
    
    public void stopRecordAAC() {
		if (this.mPlayer == null || this.mPlayerId == 0) {
			return;
		}
		this.mPlayer.stopRecordAAC(this.mPlayerId);
    }

    public long getcurrentstreamtime() {
		if (this.mPlayer == null || this.mPlayerId == 0) {
			return 0;
		}
		return this.mPlayer.getcurrentstreamtime(this.mPlayerId);
    }

	public void addToGroup(int playerRef) {
		if (this.mPlayer == null || this.mPlayerId == 0) {
			return;
		}
		this.mPlayer.addtogroup(this.mPlayerId, playerRef);
	}

	public void setCacheFilePath(String path, long iFileSize, long iCacheTime) {
		if (this.mPlayer == null || this.mPlayerId == 0) {
			return;
		}

		this.mPlayer.setCacheFilePath(this.mPlayerId, path, iFileSize, iCacheTime);
	}

	public void setPlayMode(int mode) {
		if (this.mPlayer == null || this.mPlayerId == 0) {
			return;
		}
		this.mPlayer.setPlayMode(this.mPlayerId, mode);
	}

	/**
	 * Uses the playerId argument, not mPlayerId, and has no null check on mPlayer.
	 */
	public void setSurface(String mode, int playerId, Surface sur) {
		mPlayer.setSurface(mode, playerId, sur);
	}

	/**
	 * Checks mPlayerId but passes the playerId argument on. Values of 0 or less are ignored and
	 * larger ones are clamped, so 400000 becomes 300000.
	 */
	public void setPreviewDuration(int playerId, int totalMilliSec) {
		if (this.mPlayer == null || this.mPlayerId == 0) {
			return;
		}

		if (totalMilliSec <= 0) {
			return;
		}

		if (totalMilliSec > PREVIEW_DURATION_MAX) {
			totalMilliSec = PREVIEW_DURATION_MAX;
		}

		PlayerLogger.d(TAG, "setPreviewDuration: " + playerId + " , "
				+ totalMilliSec);

		mPlayer.setPreviewDuration(playerId, totalMilliSec);
	}

	/**
	 * Forwards the given playerId with no check that any handle is open.
	 */
	public int getAudioInfo(int playerId, AudioInfo audioInfo){
		return mPlayer.getAudioInfo(playerId, audioInfo);
	}

	public void getMediaInformation(int playerId, MediaInformation mediaInformation){
		mPlayer.getMediaInformation(playerId,mediaInformation);
	}

	public static void setAppContext(Context context){
		JPlayer.setAppContext(context);
	}

	public void setStreamType(int steamType){
		if (this.mPlayer == null || this.mPlayerId == 0) {
			return;
		}
		PlayerLogger.d(TAG, "set stream type : " + steamType);
		mPlayer.setStreamType(this.mPlayerId, steamType);
	}

	/**
	 * Guarded by mPlayerId but acts on the playerId argument.
	 */
	public void setUseQy265dec(int playerId, int isCallBackDecode){
		if (this.mPlayer == null || this.mPlayerId == 0) {
			return;
		}

		this.mPlayer.setUseQy265dec(playerId,isCallBackDecode);
	}

	/**
	 * Returns -1 when no handle is open.
	 */
	public int getUseQy265dec(int playerId){
		if (this.mPlayer == null || this.mPlayerId == 0) {
			return -1;
		}

		return this.mPlayer.getUseQy265dec(playerId);
	}

	/**
	 * Static synchronized, so it locks PlayerControl.class, the monitor callers already hold; Java
	 * monitors are reentrant, so this does not block. Example: open A runs init; close A empties
	 * the list and runs uninit; opening B then finds the list empty and runs init again. A failed
	 * open leaves the list empty, so the next open also runs init.
	 */
	private static synchronized void handleListInit() {
		if (handleList == null) {
			handleList = new Vector<String>();
			JPlayer.init();
		}else if(handleList.size() <= 0){
			JPlayer.init();
		}
	}
	
	public void setVolume(float volumeDb){

		if (this.mPlayer == null || this.mPlayerId == 0) {
			return;
		}

		this.mPlayer.setAudioVolume(this.mPlayerId, volumeDb);

	}

	/**
	 * -1.f is returned when no handle is open.
	 */
	public float getVolume(){
		if (this.mPlayer != null && this.mPlayerId != 0) {
			return this.mPlayer.getAudioVolume(this.mPlayerId);
		}
		return -1.f;
	}

	public void setPlayBackRate(float rate){
		if (this.mPlayer == null || this.mPlayerId == 0) {
			return;
		}
		this.mPlayer.setPlayBackRate(this.mPlayerId, rate);
	}

	/**
	 * The info array is handed to native code with the flag; -1 means no handle is open.
	 */
	public int stopCache(long [] info, int flag){
		if (this.mPlayer != null && this.mPlayerId != 0) {
			return this.mPlayer.stopCache(this.mPlayerId, info, flag);
		}
		return -1;
	}

	public int resumeCache(){
		if (this.mPlayer != null && this.mPlayerId != 0) {
			return this.mPlayer.resumeCache(this.mPlayerId);
		}
		return -1;
	}

	/**
	 * Like startRecorder and stopRecorder below, returns -1 without calling native code while no
	 * handle is open.
	 */
	public int initRecorder(String fileName, String recorderType, RecordConfig config){
		if (this.mPlayer != null && this.mPlayerId != 0) {
			return this.mPlayer.initRecorder(this.mPlayerId,fileName,recorderType,config);
		}
		return -1;
	}

	public int startRecorder(){
		if (this.mPlayer != null && this.mPlayerId != 0) {
			return this.mPlayer.startRecorder(this.mPlayerId);
		}
		return -1;
	}

	public int stopRecorder(){
		if (this.mPlayer != null && this.mPlayerId != 0) {
			return this.mPlayer.stopRecorder(this.mPlayerId);
		}
		return -1;
	}
}
