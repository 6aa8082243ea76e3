package com.qihoo.livecloud.recorder;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.livecloud.recorder.callback.RecorderCallBack;
import com.qihoo.livecloud.recorder.info.MediaTransportInfo;
import com.qihoo.livecloud.recorder.logUtil.RecorderLogger;
import com.qihoo.livecloud.recorder.setting.MediaSettings;
import com.qihoo.livecloud.recorder.setting.PublishSettings;
import com.qihoo.livecloud.tools.SDKUtils;
import com.qihoo.livecloud.tools.Stats;

import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Java wrapper around one native publish session; the session id is per instance, while the init
 * flag, the session list and the callback table are static and shared by every instance.
 */
public class Publish {

	private static final String TAG = "Publish";
	private int sessionID = -1;
	private static boolean bInit = false;
	private static Vector<String> sessionList = null;
	/**
	 * Maps a session id, as its decimal string, to that session's callback, so the one callback
	 * given to native code can route each event back to its session.
	 */
	private static Hashtable<String, RecorderCallBack> callBackList = null;

	// Set the call back to jni
	private static RecorderCallBack callBack = new RecorderCallBack() {
		@Override
		public void snCallback(int sessionId, String sn) {
			if (callBackList != null) {
				RecorderCallBack call = callBackList.get(String.valueOf(sessionId));
				if (call != null) {
					call.snCallback(sessionId, sn);
				}
			}
		}

		@Override
		public void scheduleCallback(int sessionId, int proto, String scheduleName, String ip, String port) {
		}

		@Override
		public void recorderState(int sessionId, int pubEvent, int WsaError, String ctx) {
			if (callBackList != null) {
				RecorderCallBack call = callBackList.get(String.valueOf(sessionId));
				if (call != null) {
					call.recorderState(sessionId, pubEvent, WsaError, ctx);
				}
			}
		}

		@Override
		public void onEncodedMessage(int sessionId, int type, ByteBuffer buf, int size, long ptsUs) {
			if (callBackList != null) {
				RecorderCallBack call = callBackList.get(String.valueOf(sessionId));
				if (call != null) {
					call.onEncodedMessage(sessionId, type, buf, size, ptsUs);
				}
			}
		}
	};

	// Load the native library
	static {
		// The libraries load in this order before setCallBack, because the native method can only
		// be bound once its library is loaded; changing the order may leave a symbol unresolved.
		SDKUtils.loadLibrary(Stats.getContext(), "qycodec");
		SDKUtils.loadLibrary(Stats.getContext(), "openh264");
		SDKUtils.loadLibrary(Stats.getContext(), "transcore");
		SDKUtils.loadLibrary(Stats.getContext(), "viewer");
		SDKUtils.loadLibrary(Stats.getContext(), "publisher");

		// Set the call back
		setCallBack(callBack);
	}

	/**
	 * Initialize
	 * 
	 * @return error code
	 */
	native private static int init();

	/**
	 * Uninitialized
	 * 
	 * @return error code
	 */
	native private static int uninit();

	/**
	 * Create a new publish session
	 * 
	 * @param setting the pusblish setting
	 * @return error code
	 */
	native private static int createNewSession(PublishSettings setting);

	/**
	 * Free the publish session
	 * 
	 * @param sessionID
	 * @param reason    reason for release
	 * @param bShutDown
	 * @return
	 */
	native private static int freeSession(int sessionID,int reason,boolean bShutDown);

	/**
	 * Set up video and audio parameters
	 * 
	 * @param sessionID
	 * @param setting   see MediaSettings
	 * @return error code
	 */
	public native static int setMediaSetting(int sessionID, MediaSettings setting);

	/**
	 * Set the recorder callback
	 * 
	 * @param callback
	 * @return error code
	 */
	native private static int setCallBack(RecorderCallBack callback);

	/**
	 * Set the on/off of the watermark
	 * 
	 * @param sessionID
	 * @param bOpen     Whether to turn on the watermark
	 * @return error code
	 */
	native private static int setWaterMarkState(int sessionID, boolean bOpen);

	/**
	 * Add watermark
	 * 
	 * @param sessionID
	 * @param img       The first image buffer
	 * @param imgLen    Length of img
	 * @param bmp       The second image buffer
	 * @param bmpLen    Length of bmp
	 * @param x         x position
	 * @param y         y position
	 * @param w         width
	 * @param h         height
	 * @return error code
	 */
	native private static int addWaterMark(int sessionID, byte[] img, int imgLen, byte[] bmp, int bmpLen, int x, int y, int w, int h);

	/**
	 * Remove the watermark
	 * 
	 * @param sessionID
	 * @return error code
	 */
	native private static int removeAllWaterMark(int sessionID);

	/**
	 * Update sps and pps
	 * 
	 * @param sessionID
	 * @param extraData The sps and pps data
	 * @param size      Length of valid data
	 * @return error code
	 */
	native private static int updateAvccExtraData(int sessionID, byte[] extraData, int size);

	native private static int updateResolution(int sessionID, int newWidth, int newHeight);

	native private static int setAppContext(Context c);

	native private static int encode(int sessionID, byte[] data, int length, int bUseMediaCodec, long ptsUs);
	native private static int encode2(int sessionID, byte[] srcY, int slineY, byte[] srcU, int slineU, byte[] srcV, int slineV, int inSize, long ptsUs);
	native private static int connect(int sessionID);
	native private static int resume(int sessionID);
	native private static int pause(int sessionID);

	native private static int getMediaTransportInfo(int sessionID, MediaTransportInfo mediaTransportInfo);

	native private static String getSn(int sessionID);

	native private static int setAutoadjust(int sessionID, boolean autoadjust);
	native private static int getAdjustBitrate(int sessionID);
	native private static void argb2i420(byte[] dst, int[] src, int dst_width, int dst_height);
	native public static void NV21TurnAbgr(byte[] yuvs, int[] rgb, int width, int height);
	native private static void startEncodedCallback(int sessionID, Object audio, int convert, long time);
	native private static void stopEncodedCallback(int sessionID);
	native private static void forcereconnect(int sessionID, String ip, String port, short bindSize);
	native private static void respawn(int sessionID, String url, int seq);
	native private static void userdata(int sessionID, byte[] data, int size, boolean syn);
	native private static int getlivepushstatus(int sessionID);
	native private void setVideoThumbnailerHandle(int sessionID, int thumbnailerhandle);
	native private static int mp4optimize(String path, String dir);


	public int setAutoAdjust(boolean autoadjust) {
		return setAutoadjust(sessionID, autoadjust);
	}


	public int getAdjustBitrate() {
		return getAdjustBitrate(sessionID);
	}

	/**
	 * Set the call back
	 * 
	 * @param callback
	 * @return
	 */
	public int setPublishCallBack(RecorderCallBack callback) {
		// Without a created session there is no key to register under, so this returns 0; a null
		// callback leaves any earlier registration in place and still returns 1.
		if (sessionID == -1)
			return 0;
		if (callBackList == null) {
			callBackList = new Hashtable<String, RecorderCallBack>();
		}
		if (callback != null) {
			callBackList.put(String.valueOf(sessionID), callback);
		}
		return 1;
	}

	/**
	 * Initialize
	 * 
	 * @return Error code
	 */
	public static int initPublish() {
		int ret = -1;
		// Only the first call reaches native init; later calls return -1 until unInitPublish
		// clears the flag.
		if (!bInit) {
			ret = init();
			bInit = true;
		}

		return ret;
	}

	public static void setAppContextToPublish(Context c) {
		setAppContext(c);
	}

	/**
	 * Uninitialized
	 * 
	 * @return Error code
	 */
	public static int unInitPublish() {
		int ret = -1;
		if (bInit) {
			ret = uninit();
			bInit = false;
		}

		// Dropping both tables here makes every Publish instance's session unknown to
		// isSessionCreate and stops callbacks for them, even though the instances still hold their
		// ids.
		if (sessionList != null) {
			sessionList.clear();
			sessionList = null;
		}

		if (callBackList != null) {
			callBackList.clear();
			callBackList = null;
		}

		return ret;
	}

	/**
	 * To determine whether the session is created,
	 * 
	 * @param sessionID
	 * @return true Has been created false Not yet created
	 */
	public static boolean isSessionCreate(int sessionID) {
		if (sessionList != null) {
			String str = String.valueOf(sessionID);
			String tmp = null;
			for (int i = 0; i < sessionList.size(); i++) {
				tmp = sessionList.get(i);
				// Ids are stored as strings, so comparison uses the decimal form of the id.
				if (!TextUtils.isEmpty(tmp) && str.equals(tmp))
					return true;
			}
		}
		return false;
	}

	/**
	 * Create a live session
	 * 
	 * @param setting see PublishSettings
	 * @return Error Code
	 */
	public int createPublishSesion(PublishSettings setting) {
		// Returns -2 before initPublish; a -1 result from native code is returned as is and is not
		// recorded in the list.
		if (!bInit)
			return -2;

		sessionID = createNewSession(setting);
		if (sessionID != -1) {
			if (sessionList == null) {
				sessionList = new Vector<String>();
			}
			sessionList.add(String.valueOf(sessionID));
		}

		return sessionID;
	}

	public int connect() {
		return connect(sessionID);
	}


	public int resume() {
		return resume(sessionID);
	}


	public int pause() {
		return pause(sessionID);
	}

	/**
	 * Destroy a live session
	 * 
	 * @return
	 */
	public int freePublishSesion(int reason, boolean synExit) {
		if (!bInit)
			return -2;

		int ret = -1;
		// The id is removed from both tables on any result other than -1, but this instance keeps
		// its session id afterwards.
		ret = freeSession(sessionID,reason,synExit);
		if (ret != -1) {
			String id = String.valueOf(sessionID);
			if (sessionList != null) {
				sessionList.remove(id);
			}

			if (callBackList != null) {
				callBackList.remove(id);
			}
		}

		return ret;
	}


	public int setWaterMarkState(boolean bOpen) {
		return setWaterMarkState(sessionID, bOpen);
	}

	/**
	 * Add watermark
	 * 
	 * @param img The first image buffer
	 * @param bmp The second image buffer
	 * @param x   x position
	 * @param y   y position
	 * @param w   width
	 * @param h   height
	 * @return Error code
	 */
	public int addWaterMark(byte[] img, byte[] bmp, int x, int y, int w, int h) {
		// Lengths come from the whole arrays, so both img and bmp must be non-null and sized
		// exactly to their data.
		return addWaterMark(sessionID, img, img.length, bmp, bmp.length, x, y, w, h);
	}


	public int removeAllWaterMark() {
		return removeAllWaterMark(sessionID);
	}

	/**
	 * Encode a frame
	 * 
	 * @param inData         Data to be encoded
	 * @param inSize         data length
	 * @param bUseMediaCodec type
	 * @param ptsUs          Time stamp
	 * @return Error code
	 */
	public int encode(byte[] inData, int inSize, int bUseMediaCodec, long ptsUs) {
		return encode(sessionID, inData, inSize, bUseMediaCodec, ptsUs);
	}

	public int encode2(byte[] srcY, int slineY, byte[] srcU, int slineU, byte[] srcV, int slineV, int inSize, long ptsUs) {
		return encode2(sessionID, srcY, slineY, srcU, slineU, srcV, slineV, inSize, ptsUs);
	}


	public int getMediaTransportInfo(MediaTransportInfo mediaTransportInfo) {
		return getMediaTransportInfo(sessionID, mediaTransportInfo);
	}

	public int getSessionID() {
		return sessionID;
	}

	public void setSessionID(int sessionID) {
		this.sessionID = sessionID;
	}

	/**
	 * ARGB data is converted to I420 data
	 * 
	 * @param dst    I420 data
	 * @param src    ARGB data
	 * @param width  width
	 * @param height height
	 */
	public static void turnARGB2I420(byte[] dst, int[] src, int width, int height) {
		argb2i420(dst, src, width, height);
	}

	public void startRecordAAC(Object audio, int convert, long time) {
		// Nothing starts unless a session exists, an audio object is given and convert is
		// non-zero.
		if (sessionID == -1 || audio == null || convert == 0)
			return;

		startEncodedCallback(sessionID, audio, convert, time);
	}

	public void stopRecordAAC() {
		if (sessionID == -1)
			return;

		stopEncodedCallback(sessionID);
	}

	public void forceReconnect(String host, String sn, short nbSize) {
		if (sessionID == -1)
			return;

		forcereconnect(sessionID, host, sn, nbSize);
	}

	public void respawn(String handoff, int times) {
		if (sessionID == -1)
			return;

		respawn(sessionID, handoff, times);
	}

	public void sendUserData(byte[] data, int len, boolean sync) {
		if (sessionID == -1)
			return;

		userdata(sessionID, data, len, sync);
	}

	public int getLivePushStatus() {
		if (sessionID == -1)
			return -2;

		return getlivepushstatus(sessionID);
	}

	public int updateResolutionRatio(int newWidth, int newHeight) {
		if (sessionID == -1)
			return -2;

		return updateResolution(sessionID, newWidth, newHeight);
	}

	public void setVideoThumbnailerHandle(int handle) {
		setVideoThumbnailerHandle(sessionID, handle);
	}

	/**
	 * Returns true only when native code reports 1; an empty output path is passed as null.
	 */
	public static boolean mp4Optimize(String input,String output) {
		if (TextUtils.isEmpty(input)) {
			RecorderLogger.i(TAG,"mp4Optimize failed, fileName is null!");
			return false;
		}
		if (TextUtils.isEmpty(output)){
			output = null;
		}
		int ret = mp4optimize(input,output);
		return ret == 1;
	}
}
