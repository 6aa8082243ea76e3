/*
 * Declares the integer codes and the callback methods through which the native player reports
 * messages, status, stream packets, SEI data, raw frames and delay back to Java; an implementation
 * is registered per handle with JPlayer.setPlayerCallback. Every method takes that long handle
 * first, so one implementation can tell several players apart. The interface holds only constants
 * and keeps no state.
 */
package com.qihoo.livecloud.play.callback;

public interface PlayerCallback
{

	/**
	 * ----消息----
	 */
	public final static int JPLAYER_MSG_NORMAL = (100);
	/**
	 * Codes are mostly negative and not in numeric order (for example -1000 is listed after -972),
	 * so check the whole list, HWDecodeError included, for a clash before adding one.
	 */
	public final static int JPLAYER_MSG_START_SUCCESS = (10);
	public final static int JPLAYER_MSG_NO_INIT_FAIL = (-1001);
	public final static int JPLAYER_MSG_CONNECT_COMPLETE = (-974);
	public final static int JPLAYER_MSG_CONNECT_INBACKGOURND = (-973);
	public final static int JPLAYER_MSG_STATUS_SEEK = (-972);
	public final static int JPLAYER_MSG_SUBSCRIBE_FAILED = (-1000);
	public final static int JPLAYER_MSG_VIDEO_IS_READY = (-999);
	public final static int JPLAYER_MSG_VIDEO_RESOLUTION=(-998);
	public final static int JPLAYER_MSG_AUDIO_IS_READY = (-992);
	public final static int JPLAYER_MSG_VIDEO_SAR = (-991);
	public final static int JPLAYER_MSG_RECORD_ERROR = (-989);
	public final static int JPLAYER_MSG_RECORD_ENDSTREAM = (-988);
	public final static int JPLAYER_MSG_RECORD_INVALID_FILE = (-987);
	public final static int JPLAYER_MSG_RECORD_TIMER = (-977);
	public final static int JPLAYER_MSG_SESSION_CLOSED = (-979);
	public final static int JPLAYER_MSG_SESSION_CONNECTED = (-978);
	public final static int JPLAYER_MSG_BUSY = (-899);
	public final static int JPLAYER_MSG_STATUS_UPDATE = (-996);
	public final static int JPLAYER_MSG_VIDEO_SIZE_CHANGE = (-995);
	public final static int JPLAYER_MSG_RECORD_SUCCUSS = (-500);
	public final static int JPLAYER_MSG_DVRENDER = (-994);
	/**
	 * The DEVICE_RENDER values 1 to 4 form a separate small positive range, and none of them
	 * equals a JPLAYER_MSG code here.
	 */
	public final static int DEVICE_RENDER_QUERY_SURFACE = 1;
	public final static int DEVICE_RENDER_SURFACE_CHANGE = 2;
	public final static int DEVICE_RENDER_FIRST_FRAME = 3;
	public final static int DEVICE_RENDER_ERR = 4;
	public final static int JPLAYER_MSG_CONNECT_FAILED = (-975);
	public final static int JPLAYER_MSG_STARTBUFFERING = (-950);
	public final static int JPLAYER_MSG_STOPBUFFERING = (-949);
	public final static int JPLAYER_MSG_FILE_OPEN = (-948);
	public final static int JPLAYER_MSG_AUDIO_IS_SILENT = (-997);

	public final static int JPLAYER_MSG_ADD_CHANNEL=(-960);
	public final static int JPLAYER_MSG_START_CHANNEL_OK=(-961);
	public final static int JPLAYER_MSG_START_CHANNEL_FAILED=(-962);
	public final static int JPLAYER_MSG_MAIN_SCHEDULE_HANDLE=(-963);

	public final static int JPLAYER_MSG_ERROR_FORMATNOTSUPPORT = (-930);
	public final static int JPLAYER_MSG_ERROR_FILENOTOPEN = (-931);
	/**
	 * -800 opens the hardware decoder block that HWDecodeError continues from -801 to -808.
	 */
	public final static int JPLAYER_MSG_HW_DECODER_IS_NOT_SUPPORT = (-800);
	public final static int JPLAYER_MSG_FAILED_HEVCPLAYBACK =(-920);

	public final static int JPLAYER_MSG_DVRENDER_RESETSURFACE= (-700);
	//自定义数据消息
	public final static int JPLAYER_MSG_DATA_USERDEFINE = (-600);
	/**
	 * Sits at -929, right next to the -930 and -931 error codes, though it is not grouped with
	 * them.
	 */
	public final static int JPLAYER_MSG_VIDEOCACHE = (-929);

	//文件属性更改，-601
	public final static int JPLAYER_MSG_FILE_PROPERTY_ROTATE = (-601);
	/**
	 * As a member of an interface, this nested interface and its fields are implicitly public and
	 * static, so the codes are read as PlayerCallback.HWDecodeError.NAME without any instance.
	 */
	interface HWDecodeError
	{
		public final static int JPLAYER_MSG_HW_DECODER_CAN_NOT_ANALYZE_PROFILE = (-801);
		public final static int JPLAYER_MSG_HW_DECODER_CAN_PROFILE_NOT_SUPPORT = (-802);
		public final static int JPLAYER_MSG_HW_DECODER_CAN_NOT_GET_SURFACE = (-803);
		public final static int JPLAYER_MSG_HW_DECODER_CAN_NOT_ANALYZE_WIDTH = (-804);
		public final static int JPLAYER_MSG_HW_DECODER_CAN_NOT_OPEN_DECODER = (-805);
		public final static int JPLAYER_MSG_HW_DECODER_CAN_DEQUEUE_INPUT_BUFFER_TIMEOUT = (-806);

		public final static int JPLAYER_MSG_HW_DECODER_DECODE_FAILED = (-807);
		public final static int JPLAYER_MSG_HW_DECODER_FLUSH_FAILED = (-808);
	}

	/**
	 * 播放器消息回调
	 */
	abstract public void onPlayerMsg(long handle, int msgType, long param1, long param2, int from);

	/**
	 * 上报PlayerStatus 信息
	 */
	abstract public void onUpdateStatus(long handle, int videoWidth, int videoHeight, int width, int height, int sampleRate, int megID, int status, int value, int from);

	/**
	 * Unlike onPlayerMsg and onUpdateStatus, this passes format, state and speed as longs and has
	 * no from argument.
	 */
	abstract public void onUpdateGPPlayState(long handle, long format, long state, long speedKbs);

	/**
	 * 播放器上报过程中消息
	 */
	abstract public void onMessage(long handle, int msgType, int param1, int param2, int param3, long ptr, long pts);

	/**
	 * 自定义消息 上报数据
	 */
	abstract public void onUserDefineData(long handle, byte[] data, int len);

	/**
	 * 实时流回调
	 */
	abstract public long onPacketCallBack(long handle ,long param1, long param2);

	/**
	 * SEI回调
	 */
	abstract public void onSeiMeta(long handle, long pts,  byte[] data,  int len);
	/**
	 * Unlike onSeiMeta it passes no pts or len, so each array's own length is the only size the
	 * receiver gets.
	 */
	abstract public void onCustomizeSeiMeta(long handle, byte[]  extra,  byte[] data);

	//原始数据回调
	public void onFrameDataCallBack(long handle, int type, int width, int height, byte[] data);
	//延迟通知
	abstract public void onDelayCallBack(long handle, long pts, long dts, long utc);
}
