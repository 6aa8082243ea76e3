/*
 * Wraps a native audio/video engine for Android behind one object. Each public method checks its
 * arguments, logs through ZegoAVKitJNI.logVNotice and forwards to the ZegoAVKitJNI singleton or
 * its static methods, using channel index 0 when the caller gives none. The same object implements
 * ZegoLiveCallback_jni, so native events come back into the on... methods, which read the
 * registered listener fields and usually post the call onto a main-looper Handler. Business type,
 * test environment, log location and the channel 0 ZegoAvConfig are kept in fields so that
 * setLiveMode can release and re-create the engine without losing them. unInit clears that Java
 * state and then releases the native engine.
 */
package com.zego.zegoavkit2;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.zego.zegoavkit2.callback.IZegoAudioPostpCallback;
import com.zego.zegoavkit2.callback.IZegoAudioPrepCallback2;
import com.zego.zegoavkit2.callback.IZegoUpdatePublishTargetCallback;
import com.zego.zegoavkit2.callback.ZegoAVEngineCallback;
import com.zego.zegoavkit2.callback.ZegoAudioRecordCallback;
import com.zego.zegoavkit2.callback.ZegoAudioRecordCallback2;
import com.zego.zegoavkit2.callback.ZegoAudioRouteCallback;
import com.zego.zegoavkit2.callback.ZegoDeviceEventCallback;
import com.zego.zegoavkit2.callback.ZegoExternalRenderCallback;
import com.zego.zegoavkit2.callback.ZegoLiveCallback;
import com.zego.zegoavkit2.callback.ZegoLiveCallback2;
import com.zego.zegoavkit2.callback.ZegoLiveCallback_jni;
import com.zego.zegoavkit2.callback.ZegoLiveEventCallback;
import com.zego.zegoavkit2.callback.ZegoMediaSideCallback;
import com.zego.zegoavkit2.callback.ZegoNetTypeCallback;
import com.zego.zegoavkit2.entities.ZegoPlayStreamQuality;
import com.zego.zegoavkit2.entities.ZegoPublishStreamQuality;
import com.zego.zegoavkit2.entity.MixStreamInfo;
import com.zego.zegoavkit2.entity.ZegoAudioFrame;
import com.zego.zegoavkit2.entity.ZegoAudioRecordConfig;
import com.zego.zegoavkit2.entity.ZegoExtPrepSet;
import com.zego.zegoavkit2.entity.ZegoUser;
import com.zego.zegoavkit2.utils.ZegoLogUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class ZegoAVKit implements ZegoLiveCallback_jni {
	public static final int LOG_LEVEL_GRIEVOUS = 0;
	public static final int LOG_LEVEL_ERROR = 1;
	public static final int LOG_LEVEL_WARNING = 2;
	public static final int LOG_LEVEL_GENERIC = 3;
	public static final int LOG_LEVEL_DEBUG = 4;

	/**
	 * Not the size this class uses by default: mLogSize starts at 5 × 1024 × 1024 = 5242880 bytes,
	 * while this constant is 3 × 1024 × 1024 = 3145728.
	 */
	public static final int LOG_FILE_MAX_SIZE = 3145728; // 3MB

	/**
	 * setLiveMode accepts these two values and also the literal 101, which has no constant here;
	 * any other value is ignored.
	 */
	public static final int LIVE_MODE_CAMERA = 1;// only video chat by camera
	public static final int LIVE_MODE_SCREEN_CAPTURE = 2;// only screen capture
															// chat by zego
															// protocol

	private static SDKContext mSDKContext = null;// 传入的SDK Context

	/**
	 * Static because library loading happens once per process, before any instance exists.
	 * sdkContext must not be null, since it is dereferenced at once. The code returned by
	 * ensureSoLoaded is logged and passed back to the caller: negative means the load failed
	 * (error log), positive means a reload succeeded (verbose log), and zero is returned without a
	 * log.
	 */
	public static int setSDKContext(SDKContext sdkContext) {
		mSDKContext = sdkContext;
		Context appContext = sdkContext.getAppContext();
		String customizeSoPath = sdkContext.getSoFullPath();
		int errorCode = ZegoAVKitJNI.ensureSoLoaded(appContext, customizeSoPath);

		if(errorCode < 0){
			Log.e("Java_ZegoAVKit", "load zegoavkit native library failed, errorCode: " + errorCode);
		}
		if(errorCode > 0){
			Log.v("Java_ZegoAVKit", "Reload zegoavkit native library success with code: " + errorCode);
		}

		return errorCode;
	}

	private ZegoAVKitJNI mZegoAVKitJNI; // jni单例类
	private ZegoLiveCallback mZegoLiveCallback = null; // 直播回调
	private ZegoLiveCallback2 mZegoLiveCallback2 = null; // 直播回调2
	private ZegoExternalRenderCallback mZegoExternalRenderCallback = null; // 外部处理回调
	@Deprecated
    private ZegoAudioRecordCallback mZegoAudioRecordCallback = null; //录音回调，不带 context
    private ZegoAudioRecordCallback2 mZegoAudioRecordCallback2 = null; //录音回调，带 context
	private ZegoLiveEventCallback mZegoLiveEventCallback = null; // 直播事件回调
	private ZegoDeviceEventCallback mZegoDeviceEventCallback = null; // 设备事件回调
	private volatile ZegoAVEngineCallback mZegoAVEngineCallback = null; // 音视频引擎开启/关闭回调
	private ZegoAudioRouteCallback mZegoAudioRouteCallback = null; // 音频路由回调
	private ZegoNetTypeCallback mZegoNetTypeCallback = null; // 网络类型回调
	private Context mContext = null;
	private volatile ZegoMediaSideCallback mZegoMediaSideCallback = null; // 媒体次要信息回调
	private volatile IZegoAudioPostpCallback mZegoAudioPostpCB = null; // 音频后处理回调
	private volatile IZegoAudioPrepCallback2 mAudioPrepCBNew = null; // 音频数据处理回调（新接口）
	@Deprecated
	private volatile IZegoAudioPrepCallback2 mZegoAudioPrepCallback2 = null; // 音频数据处理回调
	/**
	 * Pending publish-target requests, keyed by the sequence number that addPublishTarget or
	 * deletePublishTarget got from native code. onUpdatePublishTargetState removes the entry when
	 * its result arrives, so each callback fires at most once; unInit clears any that are still
	 * waiting.
	 */
	private Map<Integer, IZegoUpdatePublishTargetCallback> mMapUpdatePublishTargetCallback = null; // 更新推流目标回调Map表

	/**
	 * Bound to the main looper, so every listener call posted through it runs on the UI thread,
	 * whichever native thread raised the event.
	 */
	private Handler mUIHandler; // UI线程handler
	/**
	 * Updated by setLiveMode before the engine is re-created, so getLiveMode reports the new mode
	 * even if a screen-capture factory could not be created.
	 */
	private int mLiveMode = LIVE_MODE_CAMERA; // 直播模式，是摄像头采集，还是屏幕采集

	/**
	 * appID, appSign and mContext are stored by init so reInitAvKit can call initAVKit again with
	 * the same values after a mode switch.
	 */
	private long mAppID = 0;// 即构派给开发者的
	private byte[] mAppSign = null; // 即构派给开发者的
	private String mLogDir = null; // 日志文件路径
	/**
	 * Overwritten by createLog. The default equals the literal 5242880 that setLogLevel passes.
	 */
	private int mLogSize = (5 * 1024 * 1024); // 日志总文件大小
	/**
	 * Stays null until createLog receives a non-empty subfolder. An empty subfolder later keeps
	 * the last one.
	 */
	private String mLogSubFolder = null; // 日志目录下的子目录
	private ZegoAvConfig mZegoAvConfig = null;
	/**
	 * Typed as Object and created by Class.forName in setLiveMode, so this class does not link
	 * against the screen-capture classes. Null means no factory is available, and
	 * setMediaProjection then refuses to run.
	 */
	private Object mZegoScreenCaptureFactory = null; // 使用反射的方式替代java代码设置对 screen capture 库的依赖;
	private boolean mUseTestEnv = false; //是否使用测试环境，默认为正式环境
	private int mBusinessType = 0; //业务类型，默认值为0

	/**
	 * 构造函数
	 */
	public ZegoAVKit() {
		// The engine is a shared singleton; this instance registers itself as the receiver of its
		// native events, which all the on... methods below handle.
		mZegoAVKitJNI = ZegoAVKitJNI.getInstance();
		// jni接口，本类设置为直播回调
		mZegoAVKitJNI.setZegoLiveCallback_jni(this);
		// 得到app主线程的handler
		mUIHandler = new Handler(Looper.getMainLooper());
		// Plain HashMap, written by addPublishTarget or deletePublishTarget and read by
		// onUpdatePublishTargetState.
		mMapUpdatePublishTargetCallback = new HashMap<Integer, IZegoUpdatePublishTargetCallback>();
	}

	/**
	 * 设置直播回调，SDK会在发生操作后，回调此事件
	 * 
	 * @param zegoLiveCallback 回调接口
	 * @deprecated
	 */
	@Deprecated
	public void setZegoLiveCallback(ZegoLiveCallback zegoLiveCallback) {
		// Only the fallback: every dispatch method prefers mZegoLiveCallback2 when both are set.
		mZegoLiveCallback = zegoLiveCallback;
	}
	
	/**
	 * 设置直播回调，SDK会在发生操作后，回调此事件
	 * 
	 * @param zegoLiveCallback2 回调接口
	 */
	public void setZegoLiveCallback(ZegoLiveCallback2 zegoLiveCallback2) {
		mZegoLiveCallback2 = zegoLiveCallback2;
	}

	/**
	 * 设置外部处理回调，SDK会在外部处理时回调此事件
	 * 
	 * @param zegoExternalRenderCallback 控制外部渲染回调
	 */
	public void setZegoExternalRenderCallback(ZegoExternalRenderCallback zegoExternalRenderCallback){
		mZegoExternalRenderCallback = zegoExternalRenderCallback;
	}

	/**
	 * 设置录音回调，SDK会在录音时回调此事件；
	 * @param zegoAudioRecordCallback 控制录音回调
	 * @deprecated 应当使用setZegoAudioRecordCallback(ZegoAudioRecordCallback2 zegoAudioRecordCallback2)
	 */
	@Deprecated
	public void setZegoAudioRecordCallback(ZegoAudioRecordCallback zegoAudioRecordCallback){
		mZegoAudioRecordCallback = zegoAudioRecordCallback;
	}

	/**
	 * 设置录音回调，SDK会在录音时回调此事件；
	 * @param zegoAudioRecordCallback2 控制录音回调
	 */
	public void setZegoAudioRecordCallback(ZegoAudioRecordCallback2 zegoAudioRecordCallback2){
		mZegoAudioRecordCallback2 = zegoAudioRecordCallback2;
	}
	
	/**
	 * 设置直播事件回调，SDK会在发生操作后，回调此事件
	 * 
	 * @param zegoLiveEventCallback 回调接口
	 */
	public void setZegoLiveEventCallback(ZegoLiveEventCallback zegoLiveEventCallback) {
		mZegoLiveEventCallback = zegoLiveEventCallback;
	}

	/**
	 * 设置设备事件回调，SDK会在设备出现错误时回调此事件
	 * @param zegoDeviceEventCallback 回调接口
     */
	public void setZegoDeviceEventCallback(ZegoDeviceEventCallback zegoDeviceEventCallback) {
		mZegoDeviceEventCallback = zegoDeviceEventCallback;
	}

	/**
	 * 设置音频路由回调
	 * @param zegoAudioRouteCallback 回调接口
     */
	public void setZegoAudioRouteCallback(ZegoAudioRouteCallback zegoAudioRouteCallback) {
		mZegoAudioRouteCallback = zegoAudioRouteCallback;
		// Native route notifications are switched on only while a listener is registered, so
		// passing null also stops the events at the source.
		if(null != zegoAudioRouteCallback) {
			ZegoAVKitJNI.enableAudioRouteCallback(true);
		} else {
			ZegoAVKitJNI.enableAudioRouteCallback(false);
		}
	}

	/**
	 * 设置网络类型回调
	 * @param zegoNetTypeCallback 回调接口
     */
	public void setZegoNetTypeCallback(ZegoNetTypeCallback zegoNetTypeCallback) {
		mZegoNetTypeCallback = zegoNetTypeCallback;
		// Same pattern as the audio route listener: registration and native notification are
		// toggled together.
		if(null != zegoNetTypeCallback) {
			ZegoAVKitJNI.enableNetTypeCallback(true);
		} else {
			ZegoAVKitJNI.enableNetTypeCallback(false);
		}
	}

	/**
	 * 设置媒体次要信息回调
	 * @param zegoMediaSideCallback 回调接口
     */
	public void setZegoMediaSideCallback(ZegoMediaSideCallback zegoMediaSideCallback){
		mZegoMediaSideCallback = zegoMediaSideCallback;
		// Toggles native delivery of side info along with the listener. The events reach
		// onRecvMediaSideInfo, which calls the listener directly rather than through the UI
		// handler.
		if(null != zegoMediaSideCallback) {
			ZegoAVKitJNI.setMediaSideCallback(true);
		} else {
			ZegoAVKitJNI.setMediaSideCallback(false);
		}
	}

	/**
	 * 设置音视频引擎开启/关闭回调
	 */
	public void setZegoAVEngineCallback(ZegoAVEngineCallback zegoAVEngineCallback) {
		mZegoAVEngineCallback = zegoAVEngineCallback;
	}

	/**
	 * 初始化SDK
	 *
	 * @param appID
	 *            即构派发，不能超过 0xffffffff
	 * @param appSign
	 *            即构派发的签名
	 * @param context
	 *            app的上下文，为空时返回 false
	 * @return true表示成功进入初始化，false表示失败
	 */
	public boolean init(long appID, byte[] appSign, Context context) {
		// The byte array is joined to the string as an object reference, so the log shows its
		// identity, not its contents.
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_init], appID:" + appID + ", appSign:" + appSign + ", context:" + context);
		String modelAndVersion = version();
		// The string reported by the loaded native library must equal this literal exactly. A
		// mismatch throws a RuntimeException before any argument is checked, so a mismatched jar
		// and .so stop the app instead of returning false.
		if (!"200427_175235_master-0-g055180512_bn347_12_video".equals(modelAndVersion)) {
			throw new RuntimeException("the zegoavkit.jar can't match the libzegoavkit.so file");
		}
		// appID must fit in an unsigned 32-bit value: 4294967295 (0xffffffff) passes and
		// 4294967296 is rejected. A null context is also rejected, and in both cases nothing is
		// stored.
		if(appID > 0xffffffffL || context == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_init] invalid params, context is null or appID overflow");
			return false;
		}
		// 保存一份context，切换liveMode重新初始化时使用
		mContext = context;
		mAppID = appID;
		mAppSign = appSign;
		// jni，初始化SDK
		setLogInfoInner(mContext, mLogDir, mLogSize, mLogSubFolder);
		// The long is narrowed to int, so values above Integer.MAX_VALUE wrap: 0xffffffff becomes
		// -1 and 0x80000000 becomes Integer.MIN_VALUE. The native side receives the same 32 bits.
		boolean ret = mZegoAVKitJNI.initAVKit((int)appID, appSign, context, context.getClassLoader());
		return ret;
	}

	/**
	 * 反初始化SDK
	 */
	public boolean unInit() {
		// Java-side state goes back to its defaults before the engine is released. The try block
		// means a failure while clearing still lets unInitAVKit run.
		try{
			mContext = null;
			mAppID = 0;
			mAppSign = null;
			mZegoScreenCaptureFactory = null;
			mZegoAvConfig = null;
			mLogDir = null;
			// Resets to camera mode without calling setLiveMode, so no engine re-init happens
			// here.
			mLiveMode = LIVE_MODE_CAMERA;
			mUseTestEnv = false;
			mBusinessType = 0;

			mZegoLiveCallback = null;
			mZegoLiveCallback2 = null;
			mZegoExternalRenderCallback = null;
			mZegoAudioRecordCallback = null;
			mZegoAudioRecordCallback2 = null;
			mZegoLiveEventCallback = null;
			mZegoDeviceEventCallback = null;
			mZegoMediaSideCallback = null;
			mZegoAVEngineCallback = null;
			mZegoAudioPrepCallback2 = null;
			mZegoAudioRouteCallback = null;
			mZegoNetTypeCallback = null;
			// Drops every pending publish-target callback, so results that arrive later find no
			// entry and are discarded.
			mMapUpdatePublishTargetCallback.clear();
		}catch (Exception e){
			e.printStackTrace();
		}
		// The result of native teardown decides the return value.
		return mZegoAVKitJNI.unInitAVKit();
	}
	
	/**
	 * @deprecated 设置直播模式。
	 * @param liveMode 可以设置的值有：LIVE_MODE_CAMERA=1,LIVE_MODE_SCREEN_CAPTURE=2，LIVE_MODE_WHITE_BOARD=101
	 */
	@Deprecated
	public void setLiveMode(int liveMode) {
		// Switching mode tears down and re-creates the native engine for the camera and screen
		// modes. Mode 101 only turns echo cancellation off. Values other than 1, 2 and 101 are
		// ignored silently, and asking for the current mode does nothing.
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setLiveMode], liveMode:" + liveMode + ", currentLiveMode:" + mLiveMode);
		if (liveMode == LIVE_MODE_CAMERA || liveMode == LIVE_MODE_SCREEN_CAPTURE|| liveMode == 101) {
			if (mLiveMode != liveMode) {
				mLiveMode = liveMode;
				if (liveMode == LIVE_MODE_CAMERA) {
					// The engine is released before the capture source changes, and initialised
					// again only at the end of the branch by reInitAvKit.
					mZegoAVKitJNI.unInitAVKit();
					// Passing null to setVideoCaptureFactory puts back the default camera capture
					// that the screen mode had replaced.
					setVideoCaptureFactory(null); // 切换为camera模式之前，恢复为默认的capture
					setMediaProjection(null);
					mZegoScreenCaptureFactory = null; // camera模式不需要用屏幕采集了
					// true turns echo cancellation back on for camera mode.
					reInitAvKit(true);
				} else if (liveMode == LIVE_MODE_SCREEN_CAPTURE) {
					mZegoAVKitJNI.unInitAVKit();

					// The screen-capture factory is created only once and kept while screen mode
					// is used; switching to camera mode sets it back to null.
					if (mZegoScreenCaptureFactory == null) {
						try {
							// Looked up by name at run time, so a missing screen-capture library
							// only logs a failure. The mode stays switched and the engine is
							// re-initialised without the factory.
							Class<?> screencaptureFactory = Class.forName("com.zego.zegoavkit2.screencapture.ZegoScreenCaptureFactory");
							mZegoScreenCaptureFactory = screencaptureFactory.newInstance();
						} catch (ClassNotFoundException cex) {
							ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setLiveMode] failed, can't found class ZegoScreenCaptureFactory");
						} catch (Exception ex) {
							ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setLiveMode] failed, new ZegoScreenCaptureFactory instance exception");
						}
					}

					// Installs the screen-capture factory as the video source; setMediaProjection
					// can then hand it a projection.
					if(mZegoScreenCaptureFactory != null) { // 使用screen capture库提供的videoCaptureFactory
						setVideoCaptureFactory(mZegoScreenCaptureFactory);

						//根据mZegoAvConfig，调整setVideoResolution
						if (mZegoAvConfig != null) {
							try {
								// Looked up and invoked by reflection, so a factory without
								// setVideoResolution(int, int) only logs.
								Method method = mZegoScreenCaptureFactory.getClass().getMethod("setVideoResolution", int.class, int.class);
								method.invoke(mZegoScreenCaptureFactory, mZegoAvConfig.getVideoEncodeResolutionWidth(), mZegoAvConfig.getVideoEncodeResolutionHeight());
							} catch (NoSuchMethodException nsme) {
								ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setLiveMode] failed, no such method setVideoResolution in ZegoScreenCaptureFactory");
							} catch (Exception ex) {
								ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setLiveMode] failed, invoke setVideoResolution exception");
							}
						}
					}
					// false keeps echo cancellation off in screen-capture mode.
					reInitAvKit(false);
				} else if (liveMode == 101) {
					// 白板模式不重新初始化sdk，只需要关闭回声消除
					ZegoAVKitJNI.enableAEC(false);
				}
			}
		}
	}

	// 重新初始化一些东西，用于切换liveMode的时候
	private void reInitAvKit(boolean enableAEC) {
		// Settings stored in fields are pushed to native code again in this order: business type,
		// test environment, logs, then engine init, then video config, then AEC. The setters store
		// the values they are given, so calling them here leaves the fields unchanged.
		setBusinessType(this.mBusinessType); // 重置业务类型
		setTestEnv(this.mUseTestEnv);// 重置测试环境
		setLogInfoInner(mContext, mLogDir, mLogSize, mLogSubFolder); // 重置日志
		// After unInit, mContext is null, so the engine is not re-initialised.
		if (mContext != null) {
			mZegoAVKitJNI.initAVKit((int)mAppID, mAppSign, mContext, mContext.getClassLoader());
		}
		// Only the channel 0 config is stored by setAVConfig, so other channels lose their
		// settings across a mode switch.
		if (mZegoAvConfig != null) {
			setAVConfig(mZegoAvConfig);
		}
		// Applied last so it overrides whatever the fresh engine starts with.
		ZegoAVKitJNI.enableAEC(enableAEC);
	}

	/**
	 *
	 * 设置 MediaProjection，API >= 21 才有效
	 * 请先设置 liveMode 为 screen capture，再调用该方法，否则返回 false
	 *
	 * @param mediaProjection android.media.projection.MediaProjection
	 * @return true 成功设置mediaProjection
	 */
	@TargetApi(21)
	public boolean setMediaProjection(MediaProjection mediaProjection) {
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setMediaProjection], mediaProjection:" + mediaProjection
				+ ", mZegoScreenCaptureFactory:" + mZegoScreenCaptureFactory);
		// The factory exists only after setLiveMode(LIVE_MODE_SCREEN_CAPTURE), so calling this in
		// camera mode returns false. A null projection is also rejected here, before any
		// reflection.
		if (mediaProjection == null || mZegoScreenCaptureFactory == null ) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setMediaProjection] invalid params, mediaProjection is null or mZegoScreenCaptureFactory is null");
			return false;
		}

		boolean result = false;
		Method method = null;
		try {
			// Reflection keeps the screen-capture library optional. A missing method or a throwing
			// call is logged and returns false.
			method = mZegoScreenCaptureFactory.getClass().getMethod("setMediaProjection", MediaProjection.class);
			method.invoke(mZegoScreenCaptureFactory, mediaProjection);
			return true;
		} catch(NoSuchMethodException nsme) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setMediaProjection] failed, no setMediaProjection method");
		} catch (Exception ex) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setMediaProjection] failed, invoke setMediaProjection exception");
		}
		return result;
	}

	/**
	 * 获取直播模式LIVE_MODE_CAMERA=1,LIVE_MODE_SCREEN_CAPTURE=2
	 * 
	 * @return 直播模式
	 */
	public int getLiveMode() {
		return mLiveMode;
	}

	/**
	 * 设置业务类型
	 * @param type
	 *            业务类型，默认值为0
	 */
	public void setBusinessType(int type) {
		this.mBusinessType = type;
		// Stored so that reInitAvKit can apply it again after a mode switch.
		mZegoAVKitJNI.setBusinessType(type);
	}

	/**
	 * 设置远程查看视图
	 * 
	 * @param viewIndex
	 *            流播放View的索引
	 * @param view
	 *            流播放View，类型可以是TextureView和SurfaceView
	 * @return true表示成功
	 */
	public boolean setRemoteView(ZegoAVKitCommon.ZegoRemoteViewIndex viewIndex, Object view) {
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setRemoteView], idx:" + viewIndex + ", view:" + view);
		if(viewIndex == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setRemoteView] invalid params, viewIndex is null");
			return false;
		}
		// The enum is sent as its integer code, and view may be a TextureView or a SurfaceView.
		return mZegoAVKitJNI.setRemoteView(viewIndex.code, view);
	}

	/**
	 * 远程view的显示模式
	 * 
	 * @param viewIndex
	 *            流播放View的索引
	 * @param viewMode
	 *            ZegoVideoViewMode 类型
	 * @return true表示成功
	 */
	public boolean setRemoteViewMode(ZegoAVKitCommon.ZegoRemoteViewIndex viewIndex,
			ZegoAVKitCommon.ZegoVideoViewMode viewMode) {
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setRemoteViewMode], idx:" + viewIndex + ", mode:" + viewMode);
		if(viewIndex == null || viewMode == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setRemoteViewMode] invalid params, viewIndex or mode is null");
			return false;
		}
		return mZegoAVKitJNI.setRemoteViewMode(viewIndex.code, viewMode.code);
	}

	/**
	 * 设置远程view的背景色
	 *
	 * @param viewIndex
	 *            流播放View的索引
	 * @param backgroundColor
	 *            int类型，argb格式，例如黑色0xff000000，透明色0x00000000
	 * @return true表示成功
	 */
	public boolean setRemoteViewBackgroundColor(ZegoAVKitCommon.ZegoRemoteViewIndex viewIndex, int backgroundColor) {
		if(viewIndex == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setRemoteViewBackgroundColor] invalid params, viewIndex is null");
			return false;
		}
		return mZegoAVKitJNI.setRemoteViewBackgroundColor(viewIndex.code, backgroundColor);
	}

	/**
	 * 设置本地预览的view
	 *
	 * @param view 预览View，类型可以是TextureView和SurfaceView
	 */
	public boolean setLocalView(Object view) {
		// The single-argument overloads throughout this class target channel 0.
		return mZegoAVKitJNI.setLocalView(view, 0);
	}

	/**
	 * 设置本地预览的view
	 *
	 * @param view 预览View，类型可以是TextureView和SurfaceView
	 * @param channelIdx 通道索引。
	 */
	public boolean setLocalView(Object view, int channelIdx) {
		return mZegoAVKitJNI.setLocalView(view, channelIdx);
	}

	/**
	 * 设置本地预览view的显示模式
	 *
	 * @param viewMode
	 *            ZegoVideoViewMode 类型
	 */
	public boolean setLocalViewMode(final ZegoAVKitCommon.ZegoVideoViewMode viewMode) {
		return setLocalViewMode(viewMode, 0);
	}

	/**
	 * 设置本地预览view的显示模式
	 *
	 * @param viewMode
	 *            ZegoVideoViewMode 类型
	 * @param channelIdx 通道索引。
	 */
	public boolean setLocalViewMode(final ZegoAVKitCommon.ZegoVideoViewMode viewMode, int channelIdx) {
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setLocalViewMode], mode:" + viewMode + "; chn: " + channelIdx);
		if(viewMode == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setLocalViewMode] invalid params, mode is null");
			return false;
		}
		// The JNI call takes the channel index first, the reverse of this method's parameter
		// order.
		return mZegoAVKitJNI.setLocalViewMode(channelIdx, viewMode.code);
	}

	/**
	 * 设置本地预览view的背景颜色
	 *
	 * @param backgroundColor
	 *          背景颜色，argb格式，例如黑色0xff000000，透明色0x00000000
	 * @return true表示成功
	 */
	public boolean setLocalViewBackgroundColor(int backgroundColor) {
		// Here too the JNI argument order is channel then color, while the public overload takes
		// color then channel.
		return mZegoAVKitJNI.setLocalViewBackgroundColor(0, backgroundColor);
	}

	/**
	 * 设置本地预览view的背景颜色
	 *
	 * @param backgroundColor
	 *          背景颜色，argb格式，例如黑色0xff000000，透明色0x00000000
	 * @param channelIdx 通道索引。
	 * @return true表示成功
	 */
	public boolean setLocalViewBackgroundColor(int backgroundColor, int channelIdx) {
		return mZegoAVKitJNI.setLocalViewBackgroundColor(channelIdx, backgroundColor);
	}

	/**
	 * 设置AVSDK编码/采集配置信息,如分辨率，码率等
	 * 
	 * @param config
	 *            配置出去的信息 类型ZegoAvConfig
	 * @return true表示成功
	 */
	public boolean setAVConfig(ZegoAvConfig config) {
		return setAVConfig(config, 0);
	}

	/**
	 * 设置AVSDK编码/采集配置信息,如分辨率，码率等
	 *
	 * @param config
	 *            配置出去的信息 类型ZegoAvConfig
	 * @param channelIdx 通道索引。
	 * @return true表示成功
	 */
	public boolean setAVConfig(ZegoAvConfig config, int channelIdx) {
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setAVConfig], config:" + config + "; chn: " + channelIdx);
		// A null config is rejected before anything is stored, so the remembered channel 0 config
		// stays as it was.
		if(config == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setAVConfig] invalid params, config is null");
			return false;
		}

		// Only the channel 0 config is remembered, for reInitAvKit and for sizing the
		// screen-capture factory in setLiveMode.
		if (channelIdx == 0) {
			mZegoAvConfig = config;
		}
		// The four native setters are chained with &&, so the first one that returns false stops
		// the rest. For example, if the encode resolution is refused, the capture resolution, FPS
		// and bitrate are never sent, and the method returns false.
		return (mZegoAVKitJNI.setVideoEncodeResolution(channelIdx,
				config.getVideoEncodeResolutionWidth(),
				config.getVideoEncodeResolutionHeight())
				&& mZegoAVKitJNI.setVideoCaptureResolution(channelIdx,
						config.getVideoCaptureResolutionWidth(),
						config.getVideoCaptureResolutionHeight())
				&& mZegoAVKitJNI.setVideoFPS(channelIdx, config.getVideoFPS()) && mZegoAVKitJNI
				.setVideoBitrate(channelIdx, config.getVideoBitrate()));
	}

	/**
	 * 开启预览
	 * @return true表示成功
	 */
	public boolean startPreview() {
		return mZegoAVKitJNI.startPreview(0);
	}

	/**
	 * 开启预览
	 * @param channelIdx 通道索引。
	 * @return true表示成功
	 */
	public boolean startPreview(int channelIdx) {
		return mZegoAVKitJNI.startPreview(channelIdx);
	}

	/**
	 * 停止预览
	 * @return true表示成功
	 */
	public boolean stopPreview() {
		return mZegoAVKitJNI.stopPreview(0);
	}

	/**
	 * 停止预览
	 * @param channelIdx 通道索引。
	 * @return true表示成功
	 */
	public boolean stopPreview(int channelIdx) {
		return mZegoAVKitJNI.stopPreview(channelIdx);
	}

	/**
	 * 设置前置或后置摄像头
	 * @param bFrontCam true表示前置摄像头，否则为后置摄像头
	 * @return 返回值只表示请求是否下发成功
	 */
	public boolean setFrontCam(boolean bFrontCam) {
		// The result only says whether the request was handed to native code, not whether the
		// camera actually switched.
		return mZegoAVKitJNI.setFrontCam(bFrontCam, 0);
	}

	/**
	 * 设置前置或后置摄像头
	 * @param bFrontCam true表示前置摄像头，否则为后置摄像头
	 * @param channelIdx 通道索引。
	 * @return 返回值只表示请求是否下发成功
	 */
	public boolean setFrontCam(boolean bFrontCam, int channelIdx) {
		return mZegoAVKitJNI.setFrontCam(bFrontCam, channelIdx);
	}
	
	private int mCamType = -1;

	/**
	 * 打开或者关闭麦克风
	 * @param bEnable true表示打开麦克风，否则为关闭
	 * @return true表示成功
	 */
	public boolean enableMic(boolean bEnable) {
		return mZegoAVKitJNI.enableMic(bEnable);
	}

	/**
	 * 拍照播放view的图像,拍照后，效果在onTakeRemoteViewSnapshot中回调
	 * @param viewindex 要截图的view索引
	 * @return true成功
	 */
	public boolean takeRemoteViewSnapshot(ZegoAVKitCommon.ZegoRemoteViewIndex viewindex) {
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_takeRemoteViewSnapshot], idx:" + viewindex);
		if(viewindex == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_takeRemoteViewSnapshot] invalid params, viewIndex is null");
			return false;
		}
		return mZegoAVKitJNI.takeRemoteViewSnapshot(viewindex.code);
	}

	/**
	 * 拍照本地预览的图像,拍照后，效果在onTakeLocalViewSnapshot中回调
	 * @return true成功
	 */
	public boolean takeLocalViewSnapshot() {
		return mZegoAVKitJNI.takeLocalViewSnapshot(0);
	}

	/**
	 * 拍照本地预览的图像,拍照后，效果在onTakeLocalViewSnapshot中回调
	 * @param channelIdx 通道索引。
	 * @return true成功
	 */
	public boolean takeLocalViewSnapshot(int channelIdx) {
		return mZegoAVKitJNI.takeLocalViewSnapshot(channelIdx);
	}
	
	/**
	 * 打开或者关闭手电筒
	 * @param bEnable true表示打开手电筒，否则为关闭
	 * @return true表示成功
	 */
	public boolean enableTorch(boolean bEnable) {
		return mZegoAVKitJNI.enableTorch(bEnable, 0);
	}

	/**
	 * 打开或者关闭手电筒
	 * @param bEnable true表示打开手电筒，否则为关闭
	 * @param channelIdx 通道索引。
	 * @return true表示成功
	 */
	public boolean enableTorch(boolean bEnable, int channelIdx) {
		return mZegoAVKitJNI.enableTorch(bEnable, channelIdx);
	}

	/**
	 * 打开或者关闭扬声器
	 * @param bEnable true表示打开扬声器，否则为关闭
	 * @return true表示成功
	 */
	public boolean enableSpeaker(boolean bEnable) {
		return mZegoAVKitJNI.enableSpeaker(bEnable);
	}

	/**
	 * 设置使用内置扬声器还是使用外部扬声器
	 * @param bOn true表示内置扬声器，否则是外部扬声器
	 * @return true表示成功
	 */
	public boolean setBuiltInSpeakerOn(boolean bOn) {
		return mZegoAVKitJNI.setBuiltInSpeakerOn(bOn);
	}
	
	/**
	 * 登陆频道，本方法不会阻塞，后续会通过ZegoLiveCallback回调通知结果
	 *
	 * @param zegoUser
	 *            用户对象
	 * @param liveChannel
	 *            需要登陆的频道
	 * @return true表示登陆请求成功，否则失败，具体结果在ZegoLiveCallback的onLoginChannel回调通知
	 */
	public boolean loginChannel(ZegoUser zegoUser, String liveChannel) {
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_loginChannel], user:" + zegoUser + ", liveChannel:" + liveChannel);
		if(zegoUser == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_loginChannel] invalid params, user is null");
			return false;
		}
		// The user must not be null, but liveChannel is passed on unchecked. The result arrives
		// later through the live listener's onLoginChannel.
		return mZegoAVKitJNI.loginChannel(liveChannel, zegoUser.getUserId(),
				zegoUser.getUserName(), 32);
	}
	/**
	 * 登出频道
	 * 
	 * @return true表示logoutChannel 成功，否则失败
	 */
	public boolean logoutChannel() {
		return mZegoAVKitJNI.logoutChannel();
	}

	/**
	 * 开始推流，本方法不会阻塞
	 *
	 * @param streamTitle
	 *            本次直播对应的标题
	 * @param streamID
	 *            推流的streamID
	 * @return true表示开始推流，具体推流成功或失败在ZegoLiveCallback中回调
	 */
	public boolean startPublish(String streamTitle, String streamID) {
		// Does not block. Success or failure arrives later through onPublishSucc or onPublishStop
		// on the UI thread.
		return mZegoAVKitJNI.startPublishWithTitle(streamTitle, streamID, 0);
	}

	/**
	 * 开始推流，本方法不会阻塞
	 *
	 * @param streamTitle
	 *            本次直播对应的标题
	 * @param streamID
	 *            推流的streamID
	 * @param channelIdx 通道索引。
	 * @return true表示开始推流，具体推流成功或失败在ZegoLiveCallback中回调
	 */
	public boolean startPublish(String streamTitle, String streamID, int channelIdx) {
		return mZegoAVKitJNI.startPublishWithTitle(streamTitle, streamID, channelIdx);
	}

	/**
	 * 推流一个混合流
	 *
	 * @param streamTitle 本次直播对应的标题
	 * @param streamID 推流的streamID
	 * @param mixStreamID 混合流的id
	 * @param videoWidth 混合流视频宽
	 * @param videoHeight 混合流视频高
	 * @param flag 标志位
	 * @return true 请求推流混合流成功，详细推流结果需要等回调. False表示请求混合流失败
	 * @deprecated
	 */
	@Deprecated
	public boolean startPublishMixStream(String streamTitle, String streamID,
			String mixStreamID, int videoWidth, int videoHeight, int flag) {
		// The JNI call takes the mix stream ID first, then the stream ID and the title, which
		// differs from this method's parameter order.
		return mZegoAVKitJNI.startPublishMixStream(mixStreamID, streamID, streamTitle, videoWidth, videoHeight, flag);
	}

	/**
	 * 开始推流混合流之后，在直播中可以调用此API更新混合流的布局
	 * 
	 * @param mixStreamInfo
	 *                MixStreamInfo[]类型，即混合流的各项流的布局信息
	 * @deprecated
	 */
	@Deprecated
	public boolean updateMixStreamConfig(MixStreamInfo[] mixStreamInfo) {
		return mZegoAVKitJNI.updateMixStreamConfig(mixStreamInfo);
	}
	
	/**
	 * 停止推流，本方法不会阻塞
	 * 
	 * @return true表示开始停止，具体结果在ZegoLiveCallback的onPublishStop回调通知
	 */
	public boolean stopPublish() {
		// Plain stop sends flag 0 and a null message. stopPublishWithMsg passes the caller's flag
		// and message instead.
		return mZegoAVKitJNI.stopPublish(0, null, 0);
	}

	/**
	 * 停止推流，本方法不会阻塞
	 *
	 * @param channelIdx 通道索引。
	 * @return true表示开始停止，具体结果在ZegoLiveCallback的onPublishStop回调通知
	 */
	public boolean stopPublish(int channelIdx) {
		return mZegoAVKitJNI.stopPublish(0, null, channelIdx);
	}

	public boolean stopPublishWithMsg(int flag, String msg) {
		return mZegoAVKitJNI.stopPublish(flag, msg, 0);
	}
	
	public boolean stopPublishWithMsg(int flag, String msg, int channelIdx) {
		return mZegoAVKitJNI.stopPublish(flag, msg, channelIdx);
	}

	/**
	 * 播放流，本方法不会阻塞
	 * 
	 * @param streamID  流的对应的唯一streamID
	 * @param viewIndex 流播放view的索引，用上面的设置setRemoteView
	 * @return true表示开始成功，反馈在ZegoLiveCallback的onPlaySucc,失败在ZegoLiveCallback的onPlayStop回调通知
	 */
	public boolean startPlayStream(String streamID, ZegoAVKitCommon.ZegoRemoteViewIndex viewIndex) {
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_startPlayStream], streamID:" + streamID + ", index:" + viewIndex);
		if(viewIndex == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_startPlayStream] invalid params, viewIndex is null");
			return false;
		}
		// The overload without extra play info passes null for it.
		return mZegoAVKitJNI.startPlayStream(streamID, viewIndex.code, null);
	}

	/**
	 * 播放流，本方法不会阻塞
	 * 
	 * @param streamID 流的对应的唯一streamID
	 * @param viewIndex 流播放view的索引，用上面的设置setRemoteView
	 * @param streamExtraPlayInfo 流额外参数信息
	 * @return true表示开始成功，反馈在ZegoLiveCallback的onPlaySucc,失败在ZegoLiveCallback的onPlayStop回调通知
	 */
	public boolean startPlayStream(String streamID, ZegoAVKitCommon.ZegoRemoteViewIndex viewIndex,
			ZegoStreamExtraPlayInfo streamExtraPlayInfo) {
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_startPlayStream], streamID:" + streamID + ", index:" + viewIndex + "with extra info");
		if(viewIndex == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_startPlayStream] invalid params, viewIndex is null");
			return false;
		}
		return mZegoAVKitJNI.startPlayStream(streamID, viewIndex.code,streamExtraPlayInfo);
	}

	/**
	 * 停止播放某条流
	 * 
	 * @param streamID
	 *            指定某条流
	 * @return true停止播放某条流成功
	 */
	public boolean stopPlayStream(String streamID) {
		return mZegoAVKitJNI.stopPlayStream(streamID);
	}

	/**
	 * 设置全部拉流的焦点流
	 * 
	 * @param index
	 *         焦点流的通道索引
	 * @return true焦点流设置成功
	 */
	public boolean setPlayStreamFocus(int index) {
		return mZegoAVKitJNI.setPlayStreamFocus(index);
	}

	/**
	 * 设置美颜等级
	 * 
	 * @param mode  美颜等级
	 * @return true表示成功
	 */
	public boolean enableBeautifying(int mode) {
		return mZegoAVKitJNI.enableBeautifying(mode, 0);
	}

	/**
	 * 设置美颜等级
	 *
	 * @param mode  美颜等级
	 * @param channelIdx 通道索引。
	 * @return true表示成功
	 */
	public boolean enableBeautifying(int mode, int channelIdx) {
		return mZegoAVKitJNI.enableBeautifying(mode, channelIdx);
	}

	/**
	 * 设置滤镜
	 *
	 * @param filter  滤镜类型，类型可以在 ZegoAVKitCommon.java找到
	 * @return true表示成功
	 */
	public boolean setFilter(ZegoAVKitCommon.ZegoFilter filter) {
		return setFilter(filter, 0);
	}

	/**
	 * 设置滤镜
	 *
	 * @param filter  滤镜类型，类型可以在 ZegoAVKitCommon.java找到
	 * @param channelIdx 通道索引。
	 * @return true 成功
	 */
	public boolean setFilter(ZegoAVKitCommon.ZegoFilter filter, int channelIdx) {
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setFilter], filter:" + filter + "; chn: " + channelIdx);
		if(filter == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setFilter] invalid params, filter is null");
			return false;
		}
		return mZegoAVKitJNI.setFilter(filter.code, channelIdx);
	}

	/**
	 * 设置磨皮步长
	 * @param polishValue 磨皮参数
	 */
	public boolean setPolishStep(float polishValue){
		return mZegoAVKitJNI.setPolishStep(polishValue, 0);
	}

	/**
	 * 设置磨皮步长
	 * @param polishValue 磨皮参数
	 * @param channelIdx 通道索引。
	 */
	public boolean setPolishStep(float polishValue, int channelIdx){
		return mZegoAVKitJNI.setPolishStep(polishValue, channelIdx);
	}

	/**
	 * 设置磨皮系数
	 * @param polishValue 磨皮系数
	 */
	public boolean setPolishFactor(float polishValue){
		return mZegoAVKitJNI.setPolishFactor(polishValue, 0);
	}

	/**
	 * 设置磨皮系数
	 * @param polishValue 磨皮系数
	 * @param channelIdx 通道索引。
	 */
	public boolean setPolishFactor(float polishValue, int channelIdx){
		return mZegoAVKitJNI.setPolishFactor(polishValue, channelIdx);
	}


	/**
	 * 设置美白参数
	 * @param whitenFactor 美白系数
	 */
	public boolean setWhitenFactor(float whitenFactor){
		return mZegoAVKitJNI.setWhitenFactor(whitenFactor, 0);
	}

	/**
	 * 设置美白参数
	 * @param whitenFactor 美白系数
	 * @param channelIdx 通道索引。
	 */
	public boolean setWhitenFactor(float whitenFactor, int channelIdx){
		return mZegoAVKitJNI.setWhitenFactor(whitenFactor, channelIdx);
	}

	/**
	 * 设置锐化参数
	 * @param sharpenFactor 锐化系数
	 */
	public boolean setSharpenFactor(float sharpenFactor){
		return mZegoAVKitJNI.setSharpenFactor(sharpenFactor, 0);
	}

	/**
	 * 设置锐化参数
	 * @param sharpenFactor 锐化系数
	 * @param channelIdx 通道索引。
	 */
	public boolean setSharpenFactor(float sharpenFactor, int channelIdx){
		return mZegoAVKitJNI.setSharpenFactor(sharpenFactor, channelIdx);
	}
	
	/**
	 * 设置日志目录
	 * 
	 * @param context
	 *            参数context
	 * @param logLevel
	 *            未使用，仅记录到日志
	 * @param logPath
	 *            自定义存放日志的文件夹目录
	 * @return true表示设置成功
	 * @deprecated
	 */
	@Deprecated
	public boolean setLogLevel(Context context, int logLevel, String logPath) {
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setLogLevel], context:" + context + ", logLevel:" + logLevel + ", logDir:" + logPath);
		// logLevel is only written to the log. The total size is fixed at 5242880 bytes and no
		// subfolder is passed, so an earlier subfolder is kept.
		return setLogInfoInner(context, logPath, 5242880, null);
	}

	/**
	 * 设置日志目录和大小
	 * @param context   参数context
	 * @param logDir    自定义存放日志的文件夹目录，为空时使用默认目录
	 * @param logSize   日志总文件大小，单位为字节
	 * @param subFolder 日志目录下的子目录，可为空
	 * @return true表示设置成功
     */
    public boolean setLogDirAndSize(Context context, String logDir, int logSize, String subFolder) {
        ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setLogDirAndSize], context:" + context + ", logDir:" + logDir + ", logSize: " + logSize + ", subFolder: " + subFolder);
        // Context is required, and an empty logDir falls back to the default path inside
        // createLog.
        return setLogInfoInner(context, logDir, logSize, subFolder);
    }

	private boolean setLogInfoInner(Context context, String logDir, int logSize, String subFolder) {
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setLogInfoInner], context:" + context + ", logDir:" + logDir + ", logSize: " + logSize + ", subFolder: " + subFolder);
		// Returns false without touching the stored log settings when no context is given. init
		// has already checked its own context, so this matters for the public setters.
		if(context == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setLogInfoInner] invalid params, context is null");
			return false;
		}
		return createLog(context, logDir, logSize, subFolder);
	}
	
	/**
	 * 上传日志文件到ZEGO服务器
	 */
	public void uploadLog() {
		mZegoAVKitJNI.uploadLog();
	}
	
	/**
	 * 设置Capture的方向
	 * 
	 * @param rotation 图像顺时针方向
     * @deprecated
	 */
	@Deprecated
	public boolean setCaptureRotation(ZegoAVKitCommon.ZegoCameraCaptureRotation rotation) {
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setCaptureRotation], rotation:" + rotation);
		if(rotation == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setCaptureRotation] invalid params, rotation is null");
			return false;
		}
		// The rotation enum's code is sent for channel 0 only.
		return mZegoAVKitJNI.setCaptureFrameRotation(rotation.code, 0);
	}

	/**
	 * 设置显示方向
	 * 
	 * @param rotation
	 *            图像顺时针方向
     * @deprecated
	 */
	@Deprecated
	public boolean setDisplayRotation(ZegoAVKitCommon.ZegoCameraCaptureRotation rotation) {
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setDisplayRotation], rotation:" + rotation);
		if(rotation == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setDisplayRotation] invalid params, rotation is null");
			return false;
		}
		return mZegoAVKitJNI.setDisplayRotation(rotation.code);
	}
	
	/**
	 * 设置远程view的显示视图顺时针旋转角度
	 * 
	 * @param rotation
	 *            视图旋转角度
	 * @param viewIndex
	 *            指定某条流
	 * @return true表示成功
	 */
	public boolean setRemoteViewRotation(ZegoAVKitCommon.ZegoCameraCaptureRotation rotation,
			ZegoAVKitCommon.ZegoRemoteViewIndex viewIndex) {
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setRemoteViewRotation], rotation:" + rotation + ", index:" + viewIndex);
		if(rotation == null || viewIndex == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setRemoteViewRotation] invalid params, rotation or index is null");
			return false;
		}
		return mZegoAVKitJNI.setRemoteViewRotation(viewIndex.code, rotation.code);
	}

	/**
	 * 设置预览图像的显示方向
	 *
	 * @param rotation
	 *            ZegoCameraCaptureRotation类型
	 * @return true表示成功
	 * @deprecated
	 */
	@Deprecated
	public boolean setLocalViewRotation(ZegoAVKitCommon.ZegoCameraCaptureRotation rotation) {
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setLocalViewRotation], rotation:" + rotation);
		if(rotation == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setLocalViewRotation] invalid params, rotation is null");
			return false;
		}
		return mZegoAVKitJNI.setLocalViewRotation(rotation.code);
	}
	
	/**
	 * 【推荐】设置app方向属性
	 *
	 * @param orientation
	 *            用户当前横竖屏角度，数值范围[0,3], orientation 含义与 {@link Surface } 一致, 不在范围内时返回 false
	 * @return true成功
	 */
	public boolean setAppOrientation(int orientation) {
		return setAppOrientation(orientation, 0);
	}

	/*
	 * 【推荐】设置app方向属性
	 *
	 * @param orientation
	 *            用户当前横竖屏角度，数值范围[0,3], orientation 含义与 {@link Surface } 一致, 不在范围内时返回 false
	 * @param channelIdx 通道索引。
	 * @return true成功
	 */
	public boolean setAppOrientation(int orientation, int channelIdx) {
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setAppOrientation], orientation:" + orientation + "; chn: " + channelIdx);
		// Surface.ROTATION_0 to ROTATION_270 are 0 to 3, so 0, 1, 2 and 3 are accepted and, for
		// example, 4 or -1 return false without reaching native code.
		if(orientation < Surface.ROTATION_0 || orientation > Surface.ROTATION_270) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setAppOrientation] invalid params,  orientation < Surface.ROTATION_0 or orientation > Surface.ROTATION_270");
			return false;
		}
		return mZegoAVKitJNI.setAppOrientation(orientation, channelIdx);
	}

	/** 
	* @descripton 打开或者关闭摄像头
	* @para isEnable  true，表示开启摄像头，反之关闭
	*/ 	
	public boolean enableCamera(boolean isEnable) {
		return mZegoAVKitJNI.enableCamera(isEnable, 0);
	}

	/**
	 * 打开或者关闭摄像头
	 * @param isEnable true，表示开启摄像头，反之关闭
	 * @param channelIdx 通道索引。
     */
	public boolean enableCamera(boolean isEnable, int channelIdx) {
		return mZegoAVKitJNI.enableCamera(isEnable, channelIdx);
	}

	/** 
	* @descripton 打开或者关闭降噪功能
	* @para enable  true，表示开启降噪，反之关闭
	*/
	public boolean enableNoiseSuppress(boolean enable) {
		return mZegoAVKitJNI.enableNoiseSuppress(enable);
	}

	/**
	 * 返回当前SDK的版本信息
	 * 
	 * @return 当前SDK的版本信息
	 */
	public String version() {
		// init compares this string with its expected build string before doing anything else.
		return mZegoAVKitJNI.version();
	}

	/**
	 * 设置测试环境
	 *
	 * @param useTestEnv
	 *        设置相应的环境，true 表示测试环境，false表示正式环境
	 */
	public void setTestEnv(boolean useTestEnv) {
		mUseTestEnv = useTestEnv;
		// Stored so reInitAvKit can apply the same environment after a mode switch; unInit resets
		// it to false.
		mZegoAVKitJNI.setTestEnv(useTestEnv);
	}

	/**
	 * 是否启用辅助设备做直播
	 * @param enable
	 * @return true 启用设备成功
	 * @deprecated
	 */
	@Deprecated
	public boolean enableAux(boolean enable) {
		return mZegoAVKitJNI.enableAux(enable);
	}

	/** 
	* @descripton 打开或者关闭sdk的log输出开关
	* @para onVerbose  true，表示启动输出 反之关闭
	*/
	public void setVerbose(boolean onVerbose) {
		mZegoAVKitJNI.setVerbose(onVerbose);
	}

	/**
	 * 打开或者关闭外部渲染
	 * @param externalRender True表示打开外部渲染
	 */
	public void setExternalRender(boolean externalRender) {
		mZegoAVKitJNI.setExternalRender(externalRender);
	}

	/**
	 * 设置开启或关闭录音回调
	 * @param enableAudioRecord 是否需要录音回调
	 * @return true 设置成功
     */
	public boolean enableAudioRecord(boolean enableAudioRecord) {
		return mZegoAVKitJNI.enableAudioRecord(enableAudioRecord);
	}

	/**
	 * 设置特定音频处理，开启或关闭录音回调
	 * @param config
	 *           录音配置，mask、sampleRate、channels 分别代表录音掩码、采样率和通道数
	 * @return true 设置成功，config 为空时返回 false
	 */
	public boolean enableSelectedAudioRecord(ZegoAudioRecordConfig config) {
		if(config == null){
			return false;
		}
		// config must not be null. Mask, sample rate and channel count are passed unchanged to the
		// native recorder, and the PCM data comes back through onAudioRecordCallback.
		return ZegoAVKitJNI.enableSelectedAudioRecord(config.mask, config.sampleRate, config.channels);
	}

	/**
	 * 设置是否预览镜像显示
	 * @param mirror true表示镜像预览
	 */
	public boolean enablePreviewMirror(boolean mirror) {
		return mZegoAVKitJNI.enablePreviewMirror(mirror, 0);
	}

	public boolean enablePreviewMirror(boolean mirror, int channelIdx) {
		return mZegoAVKitJNI.enablePreviewMirror(mirror, channelIdx);
	}

	/**
	 * 设置是否推流图像镜像
	 * @param mirror true表示镜像
	 */
	public boolean enableCaptureMirror(boolean mirror) {
		return mZegoAVKitJNI.enableCaptureMirror(mirror, 0);
	}

	public boolean enableCaptureMirror(boolean mirror, int channelIdx) {
		return mZegoAVKitJNI.enableCaptureMirror(mirror, channelIdx);
	}

	/**
	 * 获取推流声音级别
	 * @return 声音级别
	 */
	public float getCaptureSoundLevel()
	{
		return mZegoAVKitJNI.getCaptureSoundLevel();
	}

	/**
	 * 获取拉流的声音级别
	 * @param viewIndex 拉流的Index
	 * @return 声音级别
     */
	public float getRemoteSoundLevel(ZegoAVKitCommon.ZegoRemoteViewIndex viewIndex)
	{
		if(viewIndex == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_getRemoteSoundLevel] invalid params, index is null");
			// A null index gives 0, which cannot be told apart from silence.
			return 0;
		}
		return mZegoAVKitJNI.getRemoteSoundLevel(viewIndex.code);
	}

	/**
	 * 开启或关闭码率控制
	 * @param enable true : 开启， false ： 关闭
	 * @return true 设置成功
	 */
	public boolean enableRateControl(boolean enable)
	{
		return mZegoAVKitJNI.enableRateControl(enable, 0);
	}

	public boolean enableRateControl(boolean enable, int channelIdx)
	{
		return mZegoAVKitJNI.enableRateControl(enable, channelIdx);
	}

	/**
	 * 设置视频编码速率控制策略
	 * @param strategy VideoEncoderRateControlStrategy 速率控制策略，可参见定义
	 * @param number 编码预设或CRF，取决于策略
	 */
	public void setVideoEncoderRateControlConfig(ZegoAVKitCommon.VideoEncoderRateControlStrategy strategy, int number)
	{
		// strategy must not be null, since its code is read directly; this overload targets
		// channel 0.
		mZegoAVKitJNI.setVideoEncoderRateControlConfig(strategy.code, number, 0);
	}

	public void setVideoEncoderRateControlConfig(ZegoAVKitCommon.VideoEncoderRateControlStrategy strategy, int number, int channelIdx)
	{
		mZegoAVKitJNI.setVideoEncoderRateControlConfig(strategy.code, number, channelIdx);
	}

	/**
	 * 设置外部采集工厂，通过反射调用 ZegoExternalVideoCapture
	 * @param factory ZegoVideoCaptureFactory 实例，传 null 恢复默认采集
	 * @return true 设置成功
	 * @deprecated
	 */
	@Deprecated
	public boolean setVideoCaptureFactory(Object factory) {
		try {
			// Both classes are looked up by name, so this class does not depend on the
			// external-capture classes at compile time. A missing class or method is logged and
			// returns false.
			Class<?> factoryClass = Class.forName("com.zego.zegoavkit2.ZegoVideoCaptureFactory");
			Class<?> externalVideoCapture = Class.forName("com.zego.zegoavkit2.ZegoExternalVideoCapture");
			Method method = externalVideoCapture.getMethod("setVideoCaptureFactory", factoryClass, int.class);
			// The static setVideoCaptureFactory is invoked with a null receiver on channel 0, and
			// its Boolean result is unboxed. setLiveMode relies on passing null here to restore
			// the default capture.
			return (Boolean) method.invoke(null, factory, 0);
		} catch (ClassNotFoundException cex) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setVideoCaptureFactory] failed, class not found exception");
		} catch (NoSuchMethodException nsme) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setVideoCaptureFactory] failed, no such method exception");
		} catch (Exception ex) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setVideoCaptureFactory] failed, invoke method exception: " + ex);
		}
		return false;
	}

	/**
	 * 设置外部滤镜工厂，通过反射调用 ZegoExternalVideoFilter
	 * @param factory ZegoVideoFilterFactory 实例
	 * @return true 设置成功
	 * @deprecated
	 */
	@Deprecated
	public boolean setVideoFilterFactory(Object factory) {
		try {
			// Same reflective pattern as setVideoCaptureFactory, applied to the video filter
			// factory on channel 0.
			Class<?> factoryClass = Class.forName("com.zego.zegoavkit2.videofilter.ZegoVideoFilterFactory");
			Class<?> externalVideoFilter = Class.forName("com.zego.zegoavkit2.videofilter.ZegoExternalVideoFilter");
			Method method = externalVideoFilter.getMethod("setVideoFilterFactory", factoryClass, int.class);
			return (Boolean) method.invoke(null, factory, 0);
		} catch (ClassNotFoundException cex) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setVideoFilterFactory] failed, class not found exception");
		} catch (NoSuchMethodException nsme) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setVideoFilterFactory] failed, no such method exception");
		} catch (Exception ex) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setVideoFilterFactory] failed, invoke method exception: " + ex);
		}
		return false;
	}

	/**
	 * 设置拉流质量监控周期
	 * @param timeInMS 周期，单位毫秒
	 */
	public static boolean setPlayQualityMonitorCycle(int timeInMS) {
		return ZegoAVKitJNI.setPlayQualityMonitorCycle(timeInMS);
	}

	/**
	 * 设置水印图片路径
	 * @param imagePath 图片路径，为空时返回 false
	 */
	public static boolean setWaterMarkImagePath(String imagePath) {
		return setWaterMarkImagePath(imagePath, 0);
	}

	public static boolean setWaterMarkImagePath(String imagePath, int channelIdx) {
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setWaterMarkImagePath], imagePath:" + imagePath + "; chn: " + channelIdx);
		// TextUtils.isEmpty treats both null and "" as empty, so either returns false.
		if(TextUtils.isEmpty(imagePath)) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setWaterMarkImagePath] invalid params, imagePath is null");
			return false;
		}
		// true only means the path was handed to native code; the native outcome is not reported
		// back.
		ZegoAVKitJNI.setWaterMarkImagePath(imagePath, channelIdx);
		return true;
	}

	/**
	 * 设置预览时水印的位置
	 * @param rect 水印区域，为空时返回 false
	 */
	public static boolean setPreviewWaterMarkRect(Rect rect) {
		return setPreviewWaterMarkRect(rect, 0);
	}

	public static boolean setPreviewWaterMarkRect(Rect rect, int channelIdx) {
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setPreviewWaterMarkRect], rect:" + rect + "; chn: " + channelIdx);
		if(rect == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setPreviewWaterMarkRect] invalid params, rect is null");
			return false;
		}
		// The Rect is split into left, top, right and bottom ints. A null rect returns false;
		// otherwise the method returns true without a native result.
		ZegoAVKitJNI.setPreviewWaterMarkRect(rect.left, rect.top, rect.right, rect.bottom, channelIdx);
		return true;
	}

	/**
	 * 设置推流时水印的位置
	 * @param rect 水印区域，为空时返回 false
	 */
	public static boolean setPublishWaterMarkRect(Rect rect) {
		return setPublishWaterMarkRect(rect, 0);
	}

	public static boolean setPublishWaterMarkRect(Rect rect, int channelIdx) {
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setPublishWaterMarkRect], rect:" + rect + "; chn: " + channelIdx);
		if(rect == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setPublishWaterMarkRect] invalid params, rect is null");
			return false;
		}
		// Same decomposition as the preview rectangle, for the published image.
		ZegoAVKitJNI.setPublishWaterMarkRect(rect.left, rect.top, rect.right, rect.bottom, channelIdx);
		return true;
	}

	/**
	 * 是否要求使用硬件编码
	 */
	public static boolean requireHardwareEncoder(boolean required) {
		return ZegoAVKitJNI.requireHardwareEncoder(required);
	}

	/**
	 * 是否要求使用硬件解码
	 */
	public static boolean requireHardwareDecoder(boolean required) {
		return ZegoAVKitJNI.requireHardwareDecoder(required);
	}

	/**
	 * 获取最大拉流通道数
	 */
	public static int getMaxPlayChannelCount() {
		return ZegoAVKitJNI.getMaxPlayChannelCount();
	}

	/**
	 * 设置采集管线的缩放模式
	 */
	public void setCapturePipelineScaleMode(int scaleMode) {
		ZegoAVKitJNI.setCapturePipelineScaleMode(scaleMode);
	}
	
	/**
	 * 设置视频编码ID。参见 {@ ZegoAVKitCommon.VideoCodecAvc}
	 * @param codecId
	 */
	public boolean setVideoCodecId(ZegoAVKitCommon.VideoCodecAvc codecId) {
		return mZegoAVKitJNI.setVideoCodecId(codecId.code, 0);
	}

	/**
	 * 设置视频编码ID。参见 {@ ZegoAVKitCommon.VideoCodecAvc}
	 * @param codecId
	 * @param channelIdx 通道索引。
	 */
	public boolean setVideoCodecId(ZegoAVKitCommon.VideoCodecAvc codecId, int channelIdx) {
		return mZegoAVKitJNI.setVideoCodecId(codecId.code, channelIdx);
	}

	/**
	 * 设置检测到耳机时是否开启回声消除
	 * @param enable
	 */
	public void enableAECWhenHeadsetDetected(boolean enable){
		ZegoAVKitJNI.enableAECWhenHeadsetDetected(enable);
	}

	/**
	 * 开启或关闭回声消除
	 * @param enable true 开启回消
	 */
	public void enableAEC(boolean enable){
		ZegoAVKitJNI.enableAEC(enable);
	}

	/**
	 * 设置配置信息（允许按需设置）
	 * @param config 配置json字符串
	 */
	public static void setConfig(String config){
		ZegoAVKitJNI.setConfig(config);
	}

	/**
	 * 设置 zegoavkit sdk 通道额外参数
	 * @param param_config 参数json字符串
	 * @param channelIndex 通道索引
	 */
	public void setChannelExtraParam(String param_config, int channelIndex){
		ZegoAVKitJNI.setChannelExtraParam(param_config, channelIndex);
	}

	/**
	 * Resolves the directory, creates it and the optional subfolder if needed, stores the values,
	 * and then hands them to native logging. Returns false without calling native code when a
	 * directory cannot be created.
	 */
	private boolean createLog(Context context, String logDir, int logSize, String subFolder) {
		if (!TextUtils.isEmpty(logDir)) {
			File file = new File(logDir);
			// mkdirs can fail while another thread creates the same directory, so existence is
			// checked again before treating it as a failure.
			if(!file.exists() && (!file.mkdirs() || !file.exists())) {
				return false;
			}

			// mLogDir is stored before the subfolder is checked, so a subfolder that cannot be
			// created leaves the new directory recorded but the size and subfolder unchanged.
			mLogDir = file.toString();
		} else {
			// No directory given: the default path from ZegoLogUtil is used.
			mLogDir = ZegoLogUtil.getLogPath(context);
		}

		// The subfolder is created under the resolved directory, for example logDir "/a/logs" with
		// subFolder "s1" gives "/a/logs/s1". An empty subFolder keeps the earlier one.
		if (!TextUtils.isEmpty(subFolder)) {
			File file = new File(mLogDir, subFolder);
			if(!file.exists() && (!file.mkdirs() || !file.exists())) {
				return false;
			}

			mLogSubFolder = subFolder;
		}

        mLogSize = logSize;

		// Native logging receives the stored values, not the raw arguments, so an earlier
		// subfolder can still apply.
		return mZegoAVKitJNI.setLogLevel(mLogDir, mLogSize, mLogSubFolder, context);
	}

	/**
	 * Native events for the live listener all follow this pattern: skip when neither listener is
	 * set, otherwise post to the UI thread. There mZegoLiveCallback2 wins over mZegoLiveCallback.
	 */
	@Override
	public void onLoginChannel(final String liveChannel, final int retCode) {
		if (null != mZegoLiveCallback || null != mZegoLiveCallback2) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					// The fields are read again when the runnable runs, not captured at post time,
					// so a listener set or cleared in between decides who, if anyone, receives the
					// event.
					if(mZegoLiveCallback2 != null) {
						mZegoLiveCallback2.onLoginChannel(liveChannel, retCode);
					} else if(mZegoLiveCallback != null) {
						mZegoLiveCallback.onLoginChannel(liveChannel, retCode);
					}
				}
			});
		}
	}

	@Override
	public void onPublishSucc(final String streamID,
			final HashMap<String, Object> info, final int channelIdx) {
		if (null != mZegoLiveCallback || null != mZegoLiveCallback2) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mZegoLiveCallback2 != null) {
						mZegoLiveCallback2.onPublishSucc(streamID, info, channelIdx);
					} else if(mZegoLiveCallback != null && channelIdx == 0) {
						mZegoLiveCallback.onPublishSucc(streamID, info);
					}
				}
			});
		}
	}

	@Override
	public void onPublishStop(final int retCode, final String streamID, final int channelIdx) {
		if (null != mZegoLiveCallback || null != mZegoLiveCallback2) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mZegoLiveCallback2 != null) {
						mZegoLiveCallback2.onPublishStop(retCode, streamID, channelIdx);
					} else if(mZegoLiveCallback != null && channelIdx == 0) {
						mZegoLiveCallback.onPublishStop(retCode, streamID);
					}
				}
			});
		}
	}

	@Override
	public void onMixStreamConfigUpdate(final int retCode, final String mixStreamID,
			final HashMap<String, Object> info) {
		if (null != mZegoLiveCallback || null != mZegoLiveCallback2) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mZegoLiveCallback2 != null) {
						mZegoLiveCallback2.onMixStreamConfigUpdate(retCode, mixStreamID, info);
					} else if(mZegoLiveCallback != null) {
						mZegoLiveCallback.onMixStreamConfigUpdate(retCode, mixStreamID, info);
					}
				}
			});
		}
	}

	@Override
	public void onPlaySucc(final String streamID, final String liveChannel) {
		if (null != mZegoLiveCallback || null != mZegoLiveCallback2) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mZegoLiveCallback2 != null) {
						mZegoLiveCallback2.onPlaySucc(streamID, liveChannel);
					} else if(mZegoLiveCallback != null) {
						mZegoLiveCallback.onPlaySucc(streamID, liveChannel);
					}
				}
			});
		}
	}

	@Override
	public void onPlayStop(final int retCode, final String streamID, final String liveChannel) {
		if (null != mZegoLiveCallback || null != mZegoLiveCallback2) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mZegoLiveCallback2 != null) {
						mZegoLiveCallback2.onPlayStop(retCode, streamID, liveChannel);
					} else if(mZegoLiveCallback!= null) {
						mZegoLiveCallback.onPlayStop(retCode, streamID, liveChannel);
					}
				}
			});
		}
	}

	@Override
	public void onVideoSizeChanged(final String streamID, final int width, final int height) {
		if (null != mZegoLiveCallback || null != mZegoLiveCallback2) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mZegoLiveCallback2 != null) {
						mZegoLiveCallback2.onVideoSizeChanged(streamID, width, height);
					} else if(mZegoLiveCallback != null) {
						mZegoLiveCallback.onVideoSizeChanged(streamID, width, height);
					}
				}
			});
		}
	}

	@Override
	public void onTakeRemoteViewSnapshot(final Bitmap img, final ZegoAVKitCommon.ZegoRemoteViewIndex index) {
		if (null != mZegoLiveCallback || null != mZegoLiveCallback2) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mZegoLiveCallback2 != null) {
						mZegoLiveCallback2.onTakeRemoteViewSnapshot(img, index);
					} else if(mZegoLiveCallback != null) {
						mZegoLiveCallback.onTakeRemoteViewSnapshot(img, index);
					}
				}
			});
		}
	}

	@Override
	public void onTakeLocalViewSnapshot(final Bitmap img, final int channelIdx) {
		if (null != mZegoLiveCallback || null != mZegoLiveCallback2) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mZegoLiveCallback2 != null) {
						mZegoLiveCallback2.onTakeLocalViewSnapshot(img, channelIdx);
					} else if(mZegoLiveCallback != null && channelIdx == 0) {
						// Same channel 0 rule: with only the older interface set, snapshots from
						// other channels are discarded.
						mZegoLiveCallback.onTakeLocalViewSnapshot(img);
					}
				}
			});
		}
	}

	@Override
	public void onCaptureVideoSizeChanged(final int width, final int height, final int channelIdx) {
		if (null != mZegoLiveCallback || null != mZegoLiveCallback2) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mZegoLiveCallback2 != null) {
						mZegoLiveCallback2.onCaptureVideoSizeChanged(width, height, channelIdx);
					} else if(mZegoLiveCallback != null && channelIdx == 0) {
						// The older interface names this method onCaptureVideoSize and gets no
						// channel index.
						mZegoLiveCallback.onCaptureVideoSize(width, height);
					}
				}
			});
		}
	}

	@Override
	public void onCaptureVideoFirstFrame(final int channelIdx) {
		if (null != mZegoLiveCallback || null != mZegoLiveCallback2) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mZegoLiveCallback2 != null) {
						mZegoLiveCallback2.onCaptureVideoFirstFrame(channelIdx);
					} else if(mZegoLiveCallback != null && channelIdx == 0) {
						mZegoLiveCallback.onCaptureVideoFirstFrame();
					}
				}
			});
		}
	}

	@Override
	public void onUpdatePublishTargetState(final int errorCode,final String streamID, final int seq) {
		// remove, not get, so the entry for this sequence number is dropped at once. An unknown
		// sequence, or one already cleared by unInit, is ignored.
		final IZegoUpdatePublishTargetCallback callback = mMapUpdatePublishTargetCallback.remove(seq);
		if(null != callback) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onUpdatePublishTargetState(errorCode, streamID);
				}
			});
		}
	}

	@Override
	public void onPlayQualityUpdate(final String streamID, final ZegoPlayStreamQuality streamQuality) {
		if (null != mZegoLiveCallback || null != mZegoLiveCallback2) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mZegoLiveCallback2 != null) {
						mZegoLiveCallback2.onPlayQualityUpdate(streamID, streamQuality);
					} else if(mZegoLiveCallback != null) {
						mZegoLiveCallback.onPlayQualityUpdate(streamID, streamQuality);
					}
				}
			});

		}
	}

	@Override
	public void onPublishQualityUpdate(final String streamID,
			final ZegoPublishStreamQuality streamQuality,final int channelIdx) {
		if (null != mZegoLiveCallback || null != mZegoLiveCallback2) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mZegoLiveCallback2 != null) {
						mZegoLiveCallback2.onPublishQualityUpdate(streamID, streamQuality, channelIdx);
					} else if(mZegoLiveCallback != null && channelIdx == 0) {
						mZegoLiveCallback.onPublishQualityUpdate(streamID, streamQuality);
					}
				}
			});

		}
	}

	/**
	 * Runs synchronously on the calling native thread because native code needs the returned
	 * AuxData. With no listener, null is returned.
	 */
	@Override
	public AuxData onAuxCallback(int dataLen) {
		if (null != mZegoLiveCallback2) {
			return mZegoLiveCallback2.onAuxCallback(dataLen);
		} else if (mZegoLiveCallback != null) {
			return mZegoLiveCallback.onAuxCallback(dataLen);
		}
		return null;
	}

	/**
	 * External render hooks run synchronously and are not posted. With no listener set, 0, a null
	 * buffer, or no action is the fallback.
	 */
	@Override
	public int dequeueInputBuffer(int width, int height, int stride)
	{
		if(null != mZegoExternalRenderCallback)
			return mZegoExternalRenderCallback.dequeueInputBuffer(width, height, stride);
		return 0;
	}

	@Override
	public ByteBuffer getInputBuffer(int bufferIndex)
	{
		if(null != mZegoExternalRenderCallback)
			return mZegoExternalRenderCallback.getInputBuffer(bufferIndex);
		return null;
	}

	@Override
	public void queueInputBuffer(int bufferIndex, int channelIdx, int width, int height, int stride)
	{
		if(null != mZegoExternalRenderCallback)
			mZegoExternalRenderCallback.queueInputBuffer(bufferIndex, channelIdx, width, height, stride);
	}

	@Override
	public void onAudioRecordCallback(final byte[] data, final int sampleRate,
									  final int channelCount, final int bitDepth, final int type)
	{
		// Read into a local once, so the posted runnable calls the listener that was set when the
		// event arrived, even if the field changes before it runs.
		final ZegoAudioRecordCallback2 zegoAudioRecordCallback2 = mZegoAudioRecordCallback2;
		if(null != zegoAudioRecordCallback2) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					zegoAudioRecordCallback2.onAudioRecordCallback(data, sampleRate, channelCount, bitDepth, type);
				}
			});
		} else {
			// The older listener is used only when the newer one is absent, and it does not
			// receive the type argument.
			final ZegoAudioRecordCallback zegoAudioRecordCallback = mZegoAudioRecordCallback;
			if(null != zegoAudioRecordCallback) {
				mUIHandler.post(new Runnable() {
					@Override
					public void run() {
						zegoAudioRecordCallback.onAudioRecordCallback(data, sampleRate, channelCount, bitDepth);
					}
				});
			}
		}
	}

	@Override
	public void onLiveEvent(final int event, final HashMap<String,String> info)
	{
		// Same snapshot-and-post pattern as the audio record callback.
		final ZegoLiveEventCallback zegoLiveEventCallback = mZegoLiveEventCallback;
		if(null != zegoLiveEventCallback) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					zegoLiveEventCallback.onLiveEvent(event, info);
				}
			});
		}
	}

	@Override
	public void onDeviceError(final String deviceName, final int errorCode) {
		final ZegoDeviceEventCallback zegoDeviceEventCallback = mZegoDeviceEventCallback;
		if(null != zegoDeviceEventCallback) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					zegoDeviceEventCallback.onDeviceError(deviceName, errorCode);
				}
			});
		}
	}

	@Override
	public void onRecvMediaSideInfo(final ByteBuffer inData, final int inDataLen) {
		// Not posted: the listener runs on the native calling thread and gets the ByteBuffer while
		// the native call is still in progress.
		final ZegoMediaSideCallback zegoMediaSideCallback = mZegoMediaSideCallback;
		if(null != zegoMediaSideCallback) {
			zegoMediaSideCallback.onRecvMediaSideInfo(inData, inDataLen);
		}
	}

	@Override
	public void onAVEngineStart() {
		// Snapshot of the volatile field, posted to the UI thread like the other events.
		final ZegoAVEngineCallback zegoAVEngineCallback = mZegoAVEngineCallback;
		if(null != zegoAVEngineCallback) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					zegoAVEngineCallback.onAVEngineStart();
				}
			});
		}
	}

	@Override
	public void onAVEngineStop() {
		final ZegoAVEngineCallback zegoAVEngineCallback = mZegoAVEngineCallback;
		if(null != zegoAVEngineCallback) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					zegoAVEngineCallback.onAVEngineStop();
				}
			});
		}
	}

	/**
	 * The native pipeline is asked to call back only while a listener is registered; null switches
	 * it off.
	 */
	public void setAudioPostpCallback(IZegoAudioPostpCallback gameAudioPostpCallback, ZegoExtPrepSet extPrepSet) {
		mZegoAudioPostpCB = gameAudioPostpCallback;
		ZegoAVKitJNI.setAudioPostpCallback(gameAudioPostpCallback != null, extPrepSet);
	}

	public void enableAudioPostp(boolean enable, String streamId) {
		ZegoAVKitJNI.enableAudioPostp(enable, streamId);
	}

	@Override
	public ZegoAudioFrame onAudioPostp(ZegoAudioFrame inFrame, String streamId) {
		// Runs synchronously, because the processed frame is returned to native code.
		IZegoAudioPostpCallback callback = mZegoAudioPostpCB;
		if(callback != null)
		{
			return callback.onAudioPostp(inFrame, streamId);
		}
		// With no listener, the input frame is passed back unchanged.
		return inFrame;
	}

	public void setAudioPrepCallback(IZegoAudioPrepCallback2 extAudioPrepCallback, ZegoExtPrepSet extPrepSet) {
		mAudioPrepCBNew = extAudioPrepCallback;
		// Same registration rule as the post-processing callback: native callbacks are enabled
		// only for a non-null listener.
		ZegoAVKitJNI.setAudioPrepCallback(extAudioPrepCallback != null, extPrepSet);
	}

	@Override
	public ZegoAudioFrame onAudioPrepNew(ZegoAudioFrame inFrame) {
		IZegoAudioPrepCallback2 callback = mAudioPrepCBNew;
		if(callback != null)
		{
			// Synchronous like the post-processing hook; the listener's returned frame replaces
			// the input.
			return callback.onAudioPrep(inFrame);
		}
		return inFrame;
	}

	/**
	 * 设置处理后的音频数据传递接口
	 * 接口包含一个AudioFrame结构，标志了帧的相关信息及音频数据Buffer
	 */
	@Deprecated
	public void setZegoAudioPrepCallback2(IZegoAudioPrepCallback2 audioCallback2){
		// Only stores the listener. Native delivery is switched by the static enableAudioPrep2.
		mZegoAudioPrepCallback2 = audioCallback2;
	}

	@Deprecated
    public static void enableAudioPrep2(boolean enable, ZegoExtPrepSet param) {
        // Static, so the native prep path is toggled independently of which instance holds the
        // listener.
        ZegoAVKitJNI.enableAudioPrep2(enable, param);
    }

	@Override
	@Deprecated
	public ZegoAudioFrame onAudioPrep2(ZegoAudioFrame frame) {
		// With no listener, the frame is returned unchanged to native code.
		IZegoAudioPrepCallback2 callback = mZegoAudioPrepCallback2;
		if(callback != null)
		{
			return callback.onAudioPrep(frame);
		}
		return frame;
	}

	/**
	 * 日志文件快被覆盖
	 */
	@Override
	public void onLogWillOverwrite(){
		// Posted to the UI thread with the same preference for mZegoLiveCallback2 as the other
		// live events.
		if (null != mZegoLiveCallback || null != mZegoLiveCallback2) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mZegoLiveCallback2 != null) {
						mZegoLiveCallback2.onLogWillOverwrite();
					} else if(mZegoLiveCallback != null) {
						mZegoLiveCallback.onLogWillOverwrite();
					}
				}
			});
		}
	}

	@Override
	public void onRemoteCameraStatusUpdate(final String streamID,
			final int status, final int reason) {
		if (null != mZegoLiveCallback || null != mZegoLiveCallback2) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mZegoLiveCallback2 != null) {
						mZegoLiveCallback2.onRemoteCameraStatusUpdate(
								streamID, status, reason);
					} else if(mZegoLiveCallback != null) {
						mZegoLiveCallback.onRemoteCameraStatusUpdate(
								streamID, status, reason);
					}
				}
			});
		}
	}

	@Override
	public void onRemoteMicStatusUpdate(final String streamID,
			final int status, final int reason) {
		if (null != mZegoLiveCallback || null != mZegoLiveCallback2) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mZegoLiveCallback2 != null) {
						mZegoLiveCallback2.onRemoteMicStatusUpdate(streamID, status, reason);
					} else if(mZegoLiveCallback != null) {
						mZegoLiveCallback.onRemoteMicStatusUpdate(streamID, status, reason);
					}
				}
			});
		}
	}

	@Override
	public void onRecvRemoteAudioFirstFrame(final String streamID) {
		if (null != mZegoLiveCallback || null != mZegoLiveCallback2) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mZegoLiveCallback2 != null) {
						mZegoLiveCallback2.onRecvRemoteAudioFirstFrame(streamID);
					} else if(mZegoLiveCallback != null) {
						mZegoLiveCallback.onRecvRemoteAudioFirstFrame(streamID);
					}
				}
			});
		}
	}

	@Override
	public void onRecvRemoteVideoFirstFrame(final String streamID) {
		if (null != mZegoLiveCallback || null != mZegoLiveCallback2) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mZegoLiveCallback2 != null) {
						mZegoLiveCallback2.onRecvRemoteVideoFirstFrame(streamID);
					} else if(mZegoLiveCallback != null) {
						mZegoLiveCallback.onRecvRemoteVideoFirstFrame(streamID);
					}
				}
			});
		}
	}

	@Override
	public void onRenderRemoteVideoFirstFrame(final String streamID) {
		if (null != mZegoLiveCallback || null != mZegoLiveCallback2) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mZegoLiveCallback2 != null) {
						mZegoLiveCallback2.onRenderRemoteVideoFirstFrame(streamID);
					} else if(mZegoLiveCallback != null) {
						mZegoLiveCallback.onRenderRemoteVideoFirstFrame(streamID);
					}
				}
			});
		}
	}

	@Override
	public void onAudioRouteChange(final int route) {
		// Snapshot and post. Clearing the listener also turned off native route events in
		// setZegoAudioRouteCallback.
		final ZegoAudioRouteCallback zegoAudioRouteCallback = mZegoAudioRouteCallback;
		if(null != zegoAudioRouteCallback){
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					zegoAudioRouteCallback.onAudioRouteChange(route);
				}
			});
		}
	}

	@Override
	public void onNetTypeChange(final int netType) {
		// Same pattern as the audio route event.
		final ZegoNetTypeCallback zegoNetTypeCallback = mZegoNetTypeCallback;
		if(null != zegoNetTypeCallback){
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					zegoNetTypeCallback.onNetTypeChange(netType);
				}
			});
		}
	}

	/**
	 * 启动关闭DTX（非连续传输）
	 * @param enable  true开启 | false 关闭
     */
	public void enableDTX(boolean enable){
		ZegoAVKitJNI.enableDTX(enable);
	}

	/**
	 * 启动关闭VAD功能：声音活动检测
	 * @param enable  true 开启 | false  关闭
     */
	public void enableVAD(boolean enable){
		ZegoAVKitJNI.enableVAD(enable);
	}

	/**
	 * 启动关闭流量控制开关
	 * @param properties  流量控制属性。
	 * @param enable  true开启 | false 关闭
     */
	public void enableTrafficControl(int properties, boolean enable) {
		// No channel overload exists here, so traffic control always targets channel 0.
		ZegoAVKitJNI.enableTrafficControl(properties, enable, 0);
	}

	/**
	 * 设置流量控制时视频的最低码率
	 */
	public void setMinVideoBitrateForTrafficControl(int bitrate, int mode){
		// Also fixed to channel 0.
		ZegoAVKitJNI.setMinVideoBitrateForTrafficControl(bitrate, mode, 0);
	}

	/**
	 * 设置音频设备模式
	 * @param audioDeviceMode 音频模式
	 */
	public static void setAudioDeviceMode(int audioDeviceMode) {
		ZegoAVKitJNI.setAudioDeviceMode(audioDeviceMode);
	}

	/**
	 * 设置自定义音频采集/播放设备（API level >= 23）
	 *
	 * @param direction 设备类型，取值为0或1，其他值返回 false
	 * @param deviceId 音频设备 id，设备 id 通过 android.media.AudioDeviceInfo 枚举和描述
	 * @return true 设置成功
	 */
	@TargetApi(23)
	public static boolean setAudioDevice(int direction, String deviceId) {
		// Only 0 and 1 are accepted. Any other direction logs a warning and returns false without
		// reaching native code.
		if(direction != 0 && direction != 1) {
			Log.w("ZEGO", String.format("deviceType: %d invalid when setAudioDevice", direction));
			return false;
		}
		return ZegoAVKitJNI.setAudioDevice(direction, deviceId);
	}

	/**
	 * 设置播放音量
	 * @param volume 音量
     */
	public void setPlayVolume(int volume) {
		ZegoAVKitJNI.setPlayVolume(volume);
	}

	/**
	 * 设置拉流播放音量
	 * @param volume 音量
     * @param viewIndex 流的自定义索引，参见ZegoAVKitCommon#ZegoRemoteViewIndex
     * return 音量设置是否成功
     */
	public boolean setPlayVolume(int volume, ZegoAVKitCommon.ZegoRemoteViewIndex viewIndex) {
		if(viewIndex == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setPlayVolume] invalid params, viewIndex is null");
			return false;
		}
		// A null index returns false; otherwise true is returned without any native result.
		ZegoAVKitJNI.setPlayVolume2(volume, viewIndex.code);
		return true;
	}
	
	/**
	 * 启动/停止回环
	 * @param enable  true表示开启 | false 表示关闭
	 * @return true 设置成功
	 */
	public boolean enableLoopback(boolean enable){
		return ZegoAVKitJNI.enableLoopback(enable);
	}

	/**
	 * 暂停指定模块。
	 * @param moduleType 模块类型，参见{@ ModuleType}
	 */
	public void pauseModule(int moduleType) {
		ZegoAVKitJNI.pauseModule(moduleType);
	}

	/**
	 * 恢复指定模块，见{@ pauseModule} {@ ModuleType}
	 * @param moduleType
	 */
	public void resumeModule(int moduleType) {
		ZegoAVKitJNI.resumeModule(moduleType);
	}

	/**
	 * 启用/关闭sdk内部麦克风设备
	 * @param enable 打开/关闭音频设备
	 * @return true 设置成功
	 */
	public boolean enableMicDevice(boolean enable) {
		return ZegoAVKitJNI.enableMicDevice(enable);
	}

	/**
	 * 设置音频通道的个数
	 * @param channelCount
	 */
	public void setAudioChannelCount(int channelCount) {
		ZegoAVKitJNI.setAudioChannelCount(channelCount);
	}

	/**
	 * 激活当前的音频拉流
	 * 激活：播放 ；反激活：停止播放
	 * @param channelIdx 路数
	 * @param setActive true 激活 | false 反激活
	 * @return 结果码
	 */
	public int activateAudioPlayStream(int channelIdx, boolean setActive) {
		return mZegoAVKitJNI.activateAudioPlayStream(channelIdx, setActive);
	}

	/**
	 * 激活当前的视频拉流
	 * 激活：播放 ；反激活：停止播放
	 * @param channelIdx 路数
	 * @param setActive true 激活 | false 反激活
	 * @return 结果码
	 */
	public int activateVideoPlayStream(int channelIdx, boolean setActive) {
		return mZegoAVKitJNI.activateVideoPlayStream(channelIdx, setActive);
	}

	public int activateVideoPlayStream(int channelIdx, boolean setActive, ZegoAVKitCommon.VideoStreamLayer streamType) {
		// streamType must not be null, since its code is read directly.
		return mZegoAVKitJNI.activateVideoPlayStreamEx(channelIdx, setActive, streamType.code);
	}

	/**
	 * 静音/取消静音推流图像
	 * @param muteVideo true 静音 | false 取消静音
	 * @return 结果码
     */
	public int muteVideoPublish(boolean muteVideo){
		// The single-argument mute methods act on channel 0 and return the native result code.
		return muteVideoPublish(muteVideo, 0);
	}

	public int muteVideoPublish(boolean muteVideo, int channelIndex){
		return mZegoAVKitJNI.muteVideoPublish(muteVideo, channelIndex);
	}

	/**
	 * 静音/取消静音推流声音
	 * @param muteAudio true 静音 | false 取消静音
	 * @return 结果码
     */
	public int muteAudioPublish(boolean muteAudio){
		return muteAudioPublish(muteAudio, 0);
	}

	public int muteAudioPublish(boolean muteAudio, int channelIndex){
		return mZegoAVKitJNI.muteAudioPublish(muteAudio, channelIndex);
	}

	/**
	 * 开启或关闭自动增益控制
	 * @param enable
     */
	public boolean enableAGC(boolean enable){
		return ZegoAVKitJNI.enableAGC(enable);
	}

	/**
	 * 设置混流输出音频配置
	 * @param flag
     */
	public void setMixStreamOutputAudioConfig(int flag){
		ZegoAVKitJNI.setMixStreamOutputAudioConfig(flag);
	}

	/**
	 * setAudioBitrate 设置音频码率
	 * @param bitrate 码率
	 * @return  true 设置成功 | false 设置失败
     */
	public boolean setAudioBitrate(int bitrate){
		return ZegoAVKitJNI.setAudioBitrate(bitrate);
	}

	/**
	 * CheckPoC
	 * @param enable 是否开启POC检测
     */
	public static void enableCheckPoc(boolean enable){
		ZegoAVKitJNI.enableCheckPoc(enable);
	}

	/** 
	* @descripton 设置次要信息标志位
	* @para useSideFlag		设置是否使用次要信息的标志位
	* @para onlySendAudio			是否只推音频
	*/ 
	public void setMediaSideFlags(boolean useSideFlag, boolean onlySendAudio){
		// The short form passes 0 for both mediaSideFlag and sendType.
		setMediaSideFlags(useSideFlag, onlySendAudio, 0, 0);
	}

	public void setMediaSideFlags(boolean useSideFlag, boolean onlySendAudio, int mediaSideFlag, int sendType){
		ZegoAVKitJNI.setMediaSideFlags(useSideFlag, onlySendAudio, mediaSideFlag, sendType);
	}



	/** 
	* @descripton 设置延迟模式
	* @para mode  控制直播延迟参见{@ ZegoAVKitCommon.ZegoLatencyMode}
	*/
	public void setLatencyMode(ZegoAVKitCommon.ZegoLatencyMode mode) {
		// A null mode is logged and ignored.
		if(mode == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setLatencyMode] invalid params, mode is null");
			return ;
		}
		ZegoAVKitJNI.setLatencyMode(mode.code);
	}

	/** 
	* @descripton 	发送次要信息
	* @para inData	待发送数据buffer
	* @para dataLen		待发送数据长度
	* @para packet		打包标志
	*/ 
	public void sendMediaSideInfo(ByteBuffer inData, int dataLen, boolean packet) {
		// Data, length and packet flag go to native code unchanged. Received side info comes back
		// through onRecvMediaSideInfo.
		ZegoAVKitJNI.sendMediaSideInfo(inData, dataLen, packet);
	}
	
	/**
	 * 设置推流时的额外配置，如直接推流、CDN推流等
	 * 
	 * @param configMap  各项配置按【key：value】进行设置
	 *   "publish_custom_target": 直接推流的目标地址
	 *   "publish_cdn_target": CDN推流目标地址
	 */
	public void setPublishConfig(Map<String, Object> configMap) {
		setPublishConfig(configMap, 0);
	}

	public void setPublishConfig(Map<String, Object> configMap, int channel) {
		// A null map is logged and ignored. Keys that are missing or hold empty strings are
		// skipped, so either target can be set alone or both together.
		if (configMap == null) {
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_setPublishConfig] invalid params, config is null");
			return;
		}

		// Values are cast to String, so a non-String value under either key throws
		// ClassCastException.
		String customTarget = (String) configMap.get("publish_custom_target");
		if (!TextUtils.isEmpty(customTarget)) {
			ZegoAVKitJNI.setPublishConfig(customTarget, channel);
		}

		String cdnTarget = (String) configMap.get("publish_cdn_target");
		if (!TextUtils.isEmpty(cdnTarget)) {
			ZegoAVKitJNI.setCDNPublishTarget(cdnTarget, channel);
		}
	}

	/**
	 * 增加一个推流目标，例如CDN
	 * @param urlInfo 推流目标
	 * @param streamID 需要推流的streamID
	 * @param callback 推流更新结果回调，为空时返回 false
	 * @return true 设置成功。详细结果可以通过设置回调得到
     */
	public boolean addPublishTarget(String urlInfo, String streamID, IZegoUpdatePublishTargetCallback callback){
		// A callback is required, because the only way to learn the result is through the map
		// entry filled below.
		if(callback == null){
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_addPublishTarget] failed, callback is null");
			return  false;
		}
		// -1 means native code refused the request. Any other value is the sequence number that
		// onUpdatePublishTargetState will report.
		int seq = ZegoAVKitJNI.addPublishTarget(urlInfo, streamID);
		if(seq != -1){
			// A sequence number still in the map is only logged; put then replaces the earlier
			// callback, which will never be called.
			if(null != mMapUpdatePublishTargetCallback.get(seq)){
				ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_addPublishTarget], unfinished add publish target, seq:" + seq);
			}
			// The entry stays until the matching result arrives or unInit clears the map.
			mMapUpdatePublishTargetCallback.put(seq, callback);
			return true;
		}
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_addPublishTarget] failed, seq:" + seq);
		return false;
	}

	/**
	 * 删除一个推流目标
	 * @param urlInfo 需要删除的推流目标
	 * @param streamID 需要推流的streamID
	 * @param callback 推流更新回调，为空时返回 false
	 * @return true 删除请求成功，详细结果可以通过设置回调得到
     */
	public boolean deletePublishTarget(String urlInfo, String streamID, IZegoUpdatePublishTargetCallback callback){
		if(callback == null){
			ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_deletePublishTarget] failed, callback is null");
			return  false;
		}
		// Same flow as addPublishTarget: -1 is failure, and any other sequence number maps to the
		// callback until its result arrives.
		int seq = ZegoAVKitJNI.deletePublishTarget(urlInfo, streamID);
		if(seq != -1){
			if(null != mMapUpdatePublishTargetCallback.get(seq)){
				ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_deletePublishTarget], unfinished delete publish target, seq:" + seq);
			}
			mMapUpdatePublishTargetCallback.put(seq, callback);
			return true;
		}
		ZegoAVKitJNI.logVNotice("[Java_ZegoAVKit_deletePublishTarget] failed, seq:" + seq);
		return false;
	}

	/**
	 * 设置混音音频流音量
	 * @param volume
     * @deprecated
     */
	@Deprecated
	public void setAuxVolume(int volume) {
		ZegoAVKitJNI.setAuxVolume(volume);
	}

	/**
	 * Supplied to setSDKContext: getAppContext gives the Application passed to the native loader,
	 * and getSoFullPath gives a custom library path to load from.
	 */
	public interface SDKContext {
		String getSoFullPath();

		Application getAppContext();
	}
}
