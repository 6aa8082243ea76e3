/*
 * Connects Java code to the zegoavkit native library, both for calls into the library and for
 * events coming back out of it. A static block loads the library once and records the result in
 * hasInitSuccess. ensureSoLoaded can retry the load from a given file path or from a default file
 * name. One shared instance, obtained through getInstance, declares the native entry points. It
 * also receives calls from the library through its public on… and buffer methods, each of which
 * forwards to the single ZegoLiveCallback_jni held in mZegoLiveCallback_jni, sometimes after
 * reshaping its arguments into a map. While no callback is set, these calls are dropped or
 * answered with a fixed default, so setZegoLiveCallback_jni must run before any event is wanted.
 */
package com.zego.zegoavkit2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.zego.zegoavkit2.callback.ZegoLiveCallback_jni;
import com.zego.zegoavkit2.entities.ZegoPlayStreamQuality;
import com.zego.zegoavkit2.entities.ZegoPublishStreamQuality;
import com.zego.zegoavkit2.entity.MixStreamInfo;
import com.zego.zegoavkit2.entity.ZegoAudioFrame;
import com.zego.zegoavkit2.entity.ZegoExtPrepSet;
import com.zego.zegoavkit2.utils.SoLoadUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Package-private, so only classes in com.zego.zegoavkit2 can reach the instance, its forwarding
 * methods and its native declarations.
 */
class ZegoAVKitJNI {
    /**
     * 库加载状态
     */
    private static volatile boolean hasInitSuccess = false;

    static {
        // This runs once, when the class is first initialized. The failure is caught, so class
        // initialization still completes and the flag stays false, which leaves ensureSoLoaded
        // free to try another source later.
        try {
            System.loadLibrary("zegoavkit");
            hasInitSuccess = true;
        } catch (UnsatisfiedLinkError error) {
            Log.e("Java_ZegoAVKit", "load zegoavkit native library failed", error);
            hasInitSuccess = false;
        }
    }

    /**
     * The only receiver of forwarded events. It is replaced wholesale by setZegoLiveCallback_jni,
     * and every forwarding method below reads it afresh on each call.
     */
    private ZegoLiveCallback_jni mZegoLiveCallback_jni;

    /**
     * Created lazily by getInstance and never reset, so every caller shares one instance and
     * therefore one callback.
     */
    private static ZegoAVKitJNI sInstance = null;

    public static ZegoAVKitJNI getInstance() {
        // The outer check avoids taking the lock once the instance exists. The inner check, made
        // under the class lock, stops two threads that both saw null from each creating an
        // instance.
        if (null == sInstance) {
            synchronized (ZegoAVKitJNI.class) {
                if (null == sInstance) {
                    sInstance = new ZegoAVKitJNI();
                }
            }
        }
        return sInstance;
    }

    /**
     * Passing null makes every forwarding method drop its event or return its default value.
     */
    public void setZegoLiveCallback_jni(ZegoLiveCallback_jni zegoLiveCallback_jni) {
        mZegoLiveCallback_jni = zegoLiveCallback_jni;
    }

    // libzegoavkit.so库需要的回调接口，调用到应用层

    // 播放流的相机状态回调
    public void onRemoteCameraStatusUpdate(String streamID, int status, int reason) {
        // As in every forwarding method here, an event that arrives while no callback is set is
        // discarded, not queued for later.
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onRemoteCameraStatusUpdate(streamID, status, reason);
        }
    }

    // 播放流的麦克风状态回调
    public void onRemoteMicStatusUpdate(String streamID, int status, int reason) {
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onRemoteMicStatusUpdate(streamID, status, reason);
        }
    }

    // 收到流的音频首帧回调
    // streamID：流名
    public void onRecvRemoteAudioFirstFrame(String streamID) {
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onRecvRemoteAudioFirstFrame(streamID);
        }
    }

    // 收到流的视频首帧回调
    // streamID：流名
    public void onRecvRemoteVideoFirstFrame(String streamID) {
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onRecvRemoteVideoFirstFrame(streamID);
        }
    }

    // 渲染出流的视频首帧回调
    // streamID：流名
    public void onRenderRemoteVideoFirstFrame(String streamID) {
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onRenderRemoteVideoFirstFrame(streamID);
        }
    }

    // 流的视频分辨率变化回调
    // streamID：流名
    // width：视频宽度
    // height：视频高度
    public void onVideoSizeChanged(String streamID, int width, int height) {
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onVideoSizeChanged(streamID, width, height);
        }
    }

    // 视频快照
    // img：获取到的视频图像
    public void onRenderSnapshot(Bitmap img, int channelIndex) {
        if (null != mZegoLiveCallback_jni) {
            // The int is turned into the enum by ordinal position. For example, 0 selects the
            // first ZegoRemoteViewIndex constant, and a value outside the range of values() throws
            // ArrayIndexOutOfBoundsException instead of being forwarded.
            mZegoLiveCallback_jni.onTakeRemoteViewSnapshot(img, ZegoAVKitCommon.ZegoRemoteViewIndex.values()[channelIndex]);
        }
    }

    // 登录频道回调
    public void onLoginChannel(String liveChannel, int retCode) {
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onLoginChannel(liveChannel, retCode);
        }
    }

    // 直播预览视频快照
    // img：获取到的视频图像
    public void onPreviewSnapshot(Bitmap img, int channelIndex) {
        if (null != mZegoLiveCallback_jni) {
            // Unlike onRenderSnapshot, the channel index is handed on as a plain int with no enum
            // conversion.
            mZegoLiveCallback_jni.onTakeLocalViewSnapshot(img, channelIndex);
        }
    }

    // 直播推流状态更新

    /**
     * onPublishStateUpdate
     *
     * @param state      当前直播流状态 为零时成功 错误时为错误码
     * @param streamID   流名
     * @param mixStream  混流ID
     * @param rtmpUrls   rtmp地址列表
     * @param flvUrls    http-flv地址列表
     * @param hlsUrls    http-hls地址列表
     * @param channelIndex 直播通道
     */
    public void onPublishStateUpdate(int state, String streamID, String mixStream, String[] rtmpUrls, String[] flvUrls, String[] hlsUrls, int channelIndex) {

        if (mZegoLiveCallback_jni != null) {
            // A state of 0 means success. Any other value is the error code, and it goes to
            // onPublishStop with the same stream and channel.
            if (state == 0) {
                // The success map always holds streamID and the three list keys. For example,
                // publishing "s1" with no mix stream yields the keys streamID, rtmpList, flvList
                // and hlsList.
                HashMap<String, Object> publishInfo = new HashMap<>();
                publishInfo.put("streamID", streamID);//押入流名
                // TextUtils.isEmpty treats both null and "" as empty, so mixStreamID is present
                // only when a real mix stream id came in.
                if (!TextUtils.isEmpty(mixStream))
                    publishInfo.put("mixStreamID", mixStream);//如果有混流ID则置入

                // The arrays are stored as given, so a list entry may be null or empty if the
                // library passed one.
                publishInfo.put("rtmpList", rtmpUrls);
                publishInfo.put("flvList", flvUrls);
                publishInfo.put("hlsList", hlsUrls);
                mZegoLiveCallback_jni.onPublishSucc(streamID, publishInfo, channelIndex);
            } else {
                mZegoLiveCallback_jni.onPublishStop(state, streamID, channelIndex);
            }
        }
    }

    // 混流配置更新通知
    public void onMixStreamConfigUpdate(int error_code, String streamID, String[] rtmpUrls, String[] flvUrls, String[] hlsUrls) {
        // There is no branch on error_code here: the map is built whenever a callback exists, and
        // the code is passed on unchanged for the receiver to judge.
        if (mZegoLiveCallback_jni != null) {

            HashMap<String, Object> mixInfo = new HashMap<>();
            // Under this key the map holds the streamID argument, the same value that is also
            // passed to the callback separately.
            mixInfo.put("mixStreamID", streamID);

            mixInfo.put("rtmpList", rtmpUrls);
            mixInfo.put("flvList", flvUrls);
            mixInfo.put("hlsList", hlsUrls);
            mZegoLiveCallback_jni.onMixStreamConfigUpdate(error_code, streamID, mixInfo);
        }
    }

    /**
     * 直播拉流状态更新
     *
     * @param state      当前拉流状态
     * @param streamID   流名
     * @param liveChannel 频道
     */
    public void onPlayStateUpdate(int state, String streamID, String liveChannel) {
        if (mZegoLiveCallback_jni != null) {
            // A state of 0 reports success with no code. Any other state is passed on to
            // onPlayStop as the code.
            if (state == 0) {
                mZegoLiveCallback_jni.onPlaySucc(streamID, liveChannel);
            } else {
                mZegoLiveCallback_jni.onPlayStop(state, streamID, liveChannel);
            }
        }
    }

    // 直播预览的视频分辨率变化回调
    // width：视频宽度
    // height：视频高度
    public void onCaptureVideoSizeChanged(int width, int height, int channelIndex) {
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onCaptureVideoSizeChanged(width, height, channelIndex);
        }
    }

    // 直播预览视频首帧采集回调
    public void onCaptureVideoFirstFrame(int channelIndex) {
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onCaptureVideoFirstFrame(channelIndex);
        }
    }

    // 直播预览视频首帧渲染回调
    public void onPreviewVideoFirstFrame(int channelIndex) {
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onPreviewVideoFirstFrame(channelIndex);
        }
    }

    // 更新CDN转推状态回调
    public void onUpdatePublishTargetState(int errorCode, String streamID, int seq) {
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onUpdatePublishTargetState(errorCode, streamID, seq);
        }
    }

    // 更新拉流质量状态回调
    // streamID 流名
    // state :码率信息列表
    public void onPlayQualityUpdate(String streamID, ZegoPlayStreamQuality state) {
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onPlayQualityUpdate(streamID, state);
        }
    }

    // 更新推流质量状态回调
    // streamID 流名
    // state :码率信息列表
    public void onPublishQualityUpdate(String streamID, ZegoPublishStreamQuality state, int channelIndex) {
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onPublishQualityUpdate(streamID, state, channelIndex);
        }
    }

    /**
     * When no callback is set, this returns -1 rather than an index.
     */
    public int dequeueInputBuffer(int w, int h, int stride) {
        if (mZegoLiveCallback_jni != null) {
            return mZegoLiveCallback_jni.dequeueInputBuffer(w, h, stride);
        }
        return -1;
    }

    /**
     * When no callback is set, this returns null, so the native caller gets no buffer.
     */
    public ByteBuffer getInputBuffer(int index) {
        if (mZegoLiveCallback_jni != null) {
            return mZegoLiveCallback_jni.getInputBuffer(index);

        }
        return null;
    }

    /**
     * With no callback this does nothing, so a queued frame goes nowhere.
     */
    public void queueInputBuffer(int index, int channelIndex, int w, int h, int stride) {
        if (mZegoLiveCallback_jni != null) {
            mZegoLiveCallback_jni.queueInputBuffer(index, channelIndex, w, h, stride);
        }
    }

    /**
     * 音频回调
     *
     * @param data 数据
     */
    public void onAudioRecordCallback(byte[] data, int sampleRate, int channels, int bitDepth, int type) {
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onAudioRecordCallback(data, sampleRate, channels, bitDepth, type);
        }
    }

    /**
     * 直播事件回调
     *
     * @param eventID   事件ID
     * @param jsonKey   JSON key
     * @param jsonValue JSON value
     */
    public void onLiveEvent(int eventID, String[] jsonKey, String[] jsonValue) {
        if (null != mZegoLiveCallback_jni) {
            // The map is built only when a callback exists, so no allocation happens while events
            // are being dropped.
            HashMap<String, String> ret = new HashMap<String, String>();
            // Keys and values are paired by position up to the shorter array. For example, 3 keys
            // and 2 values give 2 entries, and the third key is ignored. A repeated key keeps the
            // later value, because HashMap.put overwrites.
            int jsonLength = jsonKey.length <= jsonValue.length ? jsonKey.length : jsonValue.length;
            for (int i = 0; i < jsonLength; i++) {
                ret.put(jsonKey[i], jsonValue[i]);
            }
            mZegoLiveCallback_jni.onLiveEvent(eventID, ret);
        }
    }

    /**
     * 设备错误回调
     *
     * @param deviceID  设备名称
     * @param errorCode 错误码
     */
    public void onDeviceError(String deviceID, int errorCode) {
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onDeviceError(deviceID, errorCode);
        }
    }

    // 音视频引擎启动回调
    public void onAVEngineStart() {
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onAVEngineStart();
        }
    }

    // 音视频引擎停止回调
    public void onAVEngineStop() {
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onAVEngineStop();
        }
    }

    /**
     * 推流或者拉流后处理音频数据回调
     */
    public ZegoAudioFrame onAudioPostp(ZegoAudioFrame audioFrame, String stream_id) {
        // The frame the callback returns is what goes back to the native caller. Without a
        // callback, the incoming frame is returned unchanged, so audio passes through untouched.
        if (null != mZegoLiveCallback_jni) {
            return mZegoLiveCallback_jni.onAudioPostp(audioFrame, stream_id);
        }
        return audioFrame;
    }

    /**
     * 前处理音频数据回调
     */
    public ZegoAudioFrame onAudioPrepNew(ZegoAudioFrame audioFrame) {
        // Same pass-through rule as onAudioPostp: with no callback, the frame handed in is
        // returned as is.
        if (null != mZegoLiveCallback_jni) {
            return mZegoLiveCallback_jni.onAudioPrepNew(audioFrame);
        }
        return audioFrame;
    }

    /**
     * log overwrite
     */
    public void onLogWillOverwrite() {
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onLogWillOverwrite();
        }
    }

    // 音频路由变化
    public void onAudioRouteChange(int route) {
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onAudioRouteChange(route);
        }
    }

    // network type change triggers
    public void onNetTypeChange(int netType) {
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onNetTypeChange(netType);
        }
    }

    // 视频编码器错误回调
    public void onVideoEncoderError(int codecID, int errorCode, int channelIndex) {
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onVideoEncoderError(codecID, errorCode, channelIndex);
        }
    }

    // 视频解码器错误回调
    public void onVideoDecoderError(int codecID, int errorCode, String stream_id) {
        if (null != mZegoLiveCallback_jni) {
            mZegoLiveCallback_jni.onVideoDecoderError(codecID, errorCode, stream_id);
        }
    }

    /**
     * Each native method below is bound through JNI to a function in the loaded library. Calling
     * one before any load has succeeded throws UnsatisfiedLinkError.
     */
    public native boolean setLogLevel(String log_dir, int logsize_kb, String prefix, Context context);

    public native boolean initAVKit(int appID, byte[] signKey, Context context, ClassLoader classLoader);

    public native boolean unInitAVKit();

    public native void setBusinessType(int type);

    public native boolean setRemoteView(int viewID, Object view);

    public native boolean setRemoteViewMode(int viewID, int mode);

    public native boolean setRemoteViewBackgroundColor(int viewID, int color);

    public native boolean setLocalView(Object view, int channelIndex);

    public native boolean setLocalViewMode(int channelIndex, int viewMode);

    public native boolean setLocalViewBackgroundColor(int channelIndex, int color);

    public native boolean setVideoBitrate(int channelIndex, int bitrate);

    public native boolean setVideoFPS(int channelIndex, int fps);

    public native boolean setVideoResolution(int channelIndex, int resolution);

    public native boolean setVideoEncodeResolution(int channelIndex, int width, int height);

    public native boolean setVideoCaptureResolution(int channelIndex, int width, int height);

    public native boolean startPreview(int channelIndex);

    public native boolean stopPreview(int channelIndex);

    public native boolean setFrontCam(boolean isFrontCam, int channelIndex);

    public native boolean enableMic(boolean enable);

    public native boolean takeRemoteViewSnapshot(int viewID);

    public native boolean takeLocalViewSnapshot(int channelIndex);

    public native boolean enableTorch(boolean enable, int channelIndex);

    public native boolean enableSpeaker(boolean enable);

    public native boolean setBuiltInSpeakerOn(boolean enable);

    public native boolean startPublishWithTitle(String channel, String stream, int flag);

    public native boolean startPublishMixStream(String mixStreamId, String stream, String channel, int width, int height, int channelIndex);

    public native boolean stopPublish(int flag, String channel, int channelIndex);

    public native boolean loginChannel(String liveChannel, String userID, String userName, int role);

    public native boolean startPlayStream(String stream, int viewID, ZegoStreamExtraPlayInfo info);

    public native boolean stopPlayStream(String stream);

    /**
     * Natives declared without public can be called only from this package, for example by the SDK
     * facade classes next to this one.
     */
    native boolean setPlayStreamFocus(int viewID);

    public native boolean logoutChannel();

    public native void uploadLog();

    public native String version();

    public native boolean enableBeautifying(int feature, int channelIndex);

    public native boolean setFilter(int filter, int channelIndex);

    public native boolean setPolishStep(float step, int channelIndex);

    public native boolean setPolishFactor(float factor, int channelIndex);

    public native boolean setWhitenFactor(float factor, int channelIndex);

    public native void setTestEnv(boolean testEnv);

    public native boolean setRemoteViewRotation(int viewID, int rotation);

    public native boolean enableRemoteViewMirror(boolean enable, int channelIndex);

    public native boolean setLocalViewRotation(int rotate);

    public native boolean enableCamera(boolean enable, int channelIndex);

    public native boolean enableNoiseSuppress(boolean enable);

    public native void setNetworConnected(boolean connected);

    public native boolean setAppOrientation(int orientation, int channelIndex);

    public native boolean setCaptureFrameRotation(int rotation, int channelIndex);

    public native void setVerbose(boolean verbose);

    /**
     * Static natives like this one need no instance, so they can be called without going through
     * getInstance.
     */
    public native static boolean enableSelectedAudioRecord(int source, int bufferSize, int sampleRate);

    public native boolean enablePreviewMirror(boolean enable, int channelIndex);

    public native boolean enableCaptureMirror(boolean enable, int channelIndex);

    public native boolean setVideoMirrorMode(int mode, int channelIndex);

    public native boolean setSharpenFactor(float factor, int channelIndex);

    public native float getCaptureSoundLevel();

    public native float getRemoteSoundLevel(int viewID);

    // 帧率控制
    public native boolean enableRateControl(boolean enable, int channelIndex);

    public native void setVideoEncoderRateControlConfig(int fps, int bitrate, int channelIndex);

    public native static boolean setPlayQualityMonitorCycle(int milliSec);

    public native static boolean setPublishQualityMonitorCycle(int milliSec);

    public native static void enableAEC(boolean enable);

    public native static void logVNotice(String tag);

    public native static void setWaterMarkImagePath(String imagePath, int channelIndex);

    public native static void setPublishWaterMarkRect(int x, int y, int width, int height, int channelIndex);

    public native static void setPreviewWaterMarkRect(int x, int y, int width, int height, int channelIndex);

    public native static boolean requireHardwareEncoder(boolean require);

    public native static boolean requireHardwareDecoder(boolean require);

    public native static int getMaxPlayChannelCount();

    public native static void setCapturePipelineScaleMode(int scaleMode);

    public native static boolean enableAGC(boolean enable);

    public native static boolean setAudioBitrate(int bitrate);

    public native static void enableCheckPoc(boolean enable);

    public native static void setLatencyMode(int mode);

    public native static void setLatencyModeByChannel(int mode, int channelIndex);

    public native static void setPublishConfig(String publishConfig, int level);

    public native static void setCDNPublishTarget(String rtmpURL, int channelIndex);

    public native static int addPublishTarget(String targetURL, String streamID);

    public native static int deletePublishTarget(String targetURL, String streamID);

    public native static void enableDTX(boolean enable);

    public native static void enableVAD(boolean enable);

    public native static void enableTrafficControl(int mask, boolean enable, int channelIndex);

    public native static void setMinVideoBitrateForTrafficControl(int bitrate, int mode, int channelIndex);

    public native static void setTrafficControlFocusOn(int focusOnObject, int channelIndex);

    public native static void setAudioDeviceMode(int mode);

    public native static boolean setAudioDevice(int deviceType, String deviceId);

    public native static void setPlayVolume(int volume);

    public native static void setPlayVolume2(int volume, int channelIndex);

    public native static boolean enableLoopback(boolean enable);

    public native static void pauseModule(int module);

    public native static void resumeModule(int module);

    public native static boolean enableMicDevice(boolean enable);

    public native static void setAudioChannelCount(int count);

    public native static void setAudioChannelCountByChannel(int count, int channelIndex);

    native int activateAudioPlayStream(int channelIndex, boolean activate);

    native int activateVideoPlayStream(int channelIndex, boolean activate);

    // 设置拉流缓冲区上下限
    native boolean setRecvBufferLevelLimit(int minBufLevelLimit, int maxBufLevelLimit, int streamIndex);

    native int muteVideoPublish(boolean isMute, int channelIndex);

    native int muteAudioPublish(boolean mute, int channelIndex);

    native boolean setVideoCodecId(int codec, int channelIndex);

    native String getVideoCodecCapabilityList();

    native boolean setAudioMixMode(int mode, int[] channelIndexes);

    // 激活视频拉流到指定视图
    native int activateVideoPlayStreamEx(int channelIndex, boolean active, int viewIndex);

    native static void setAudioPostpCallback(boolean use_default, ZegoExtPrepSet extPrepSet);

    native static void enableAudioPostp(boolean enable, String streamId);

    native static void setAudioPrepCallback(boolean enable, ZegoExtPrepSet extPrepSet);

    // 以下为 ZegoAVKit 调用的其他原生接口
    public native boolean updateMixStreamConfig(MixStreamInfo[] mixStreamInfo);

    public native boolean setDisplayRotation(int rotation);

    public native boolean enableAux(boolean enable);

    public native void setExternalRender(boolean enable);

    public native boolean enableAudioRecord(boolean enable);

    native static void enableAudioPrep2(boolean enable, ZegoExtPrepSet extPrepSet);

    native static void setMixStreamOutputAudioConfig(int flag);

    native static void setMediaSideCallback(boolean enable);

    native static void setMediaSideFlags(boolean useSideFlag, boolean onlySendAudio, int mediaSideFlag, int sendType);

    native static void sendMediaSideInfo(ByteBuffer inData, int dataLen, boolean packet);

    native static void setAuxVolume(int volume);

    /**
     * 设置配置参数
     *
     * @param config
     */
    public native static void setConfig(String config);

    native static void setChannelExtraParam(String param, int index);

    native static void enableAECWhenHeadsetDetected(boolean enable);

    native static void enableAudioRouteCallback(boolean enable);

    native static void enableNetTypeCallback(boolean enable);

    /**
     * Returns 0 when the library was already loaded, so nothing was tried. It returns 1 or -1 for
     * success or failure of loading soFilePath, and 2 or -2 for the default libzegoavkit.so load.
     * The value reflects the last attempt made.
     */
    static int ensureSoLoaded(Context context, String soFilePath) {

        int result = 0;
        // The path attempt happens only while the library is still unloaded and a non-empty path
        // was given. A null or empty path goes straight to the default load.
        if (!hasInitSuccess) {
            if (!TextUtils.isEmpty(soFilePath)) {
                try {
                    // The boolean from loadSpecialLibrary both updates the shared flag and picks
                    // the result: true gives 1, false gives -1.
                    hasInitSuccess = SoLoadUtil.loadSpecialLibrary(soFilePath, context);
                    result = hasInitSuccess ? 1 : -1;

                } catch (UnsatisfiedLinkError error) {
                    Log.e("Java_ZegoAVKit", String.format("load %s failed", soFilePath), error);
                    result = -1;
                } catch (Exception e) {
                    Log.e("Java_ZegoAVKit", String.format("load %s failed", soFilePath), e);
                    result = -1;
                }
            }
        }
        // This also runs after a failed path attempt, overwriting the -1. For example, a bad
        // soFilePath followed by a working default load returns 2, not -1.
        if (!hasInitSuccess) {
            try {
                final String LIB_ZEGOAVKIT = "libzegoavkit.so";
                // loadSoFile loads by file name with the given context. Its boolean again sets
                // both the shared flag and the result, 2 or -2.
                hasInitSuccess = SoLoadUtil.loadSoFile(LIB_ZEGOAVKIT, context);
                result = hasInitSuccess ? 2 : -2;

            } catch (UnsatisfiedLinkError error) {
                Log.e("Java_ZegoAVKit", "load libzegoavkit.so failed", error);
                result = -2;
            }
        }
        return result;
    }
}
