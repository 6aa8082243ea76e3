/*
 * Runs the interactive engine's setup and teardown on one dedicated HandlerThread. Each
 * asynchronous public method (loadEngine, configEngine, joinChannel, leaveChannel, preview, exit)
 * packs its arguments into a Message and posts it; WorkerThreadHandler unpacks the Message and
 * calls the matching private do-method, so work runs one at a time in the order it was posted.
 * mHandlerLock guards mWorkerHandler, so a post that races with exit is either queued or skipped
 * once the handler is nulled. setPublicServiceInfo and setLocalAudioFrameCallback call the engine
 * directly on the caller's thread instead of queueing. doExit quits the looper, detaches the video
 * source, destroys the engine and then notifies the exit listener.
 */
package com.qihoo.livecloud.interact.automationInteractsdk;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;

import com.qihoo.livecloud.interact.api.QHVCInteractiveEventHandler;
import com.qihoo.livecloud.interact.api.QHVCInteractiveKit;
import com.qihoo.livecloud.interact.api.QHVCInteractiveLocalAudioCallback;
import com.qihoo.livecloud.interact.api.QHVCInteractiveVideoSourceEvent;
import com.qihoo.livecloud.interact.interactsdk.QHLiveCloudConfig;
import com.qihoo.livecloud.interact.utils.InteractLogger;
import com.qihoo.livecloud.tools.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class QHVCInteractProxy {
    /**
     * Joins the automation tag and this class's simple name, giving
     * "QHVCInteractiveAutomation_QHVCInteractProxy".
     */
    private static final String TAG = QHVCInteractiveAutomation.TAG + "_" + QHVCInteractProxy.class.getSimpleName();
    /**
     * Each proxy has its own engine, so an exit still queued on an old proxy destroys only the
     * old proxy's engine.
     */
    private QHVCInteractiveKit mInteractEngine;
    /**
     * Options collected from every loadEngine call on the caller's thread and read later on the
     * worker thread by doConfigEngine and doPreview; putAll overwrites keys that repeat, and keys
     * from earlier loads are kept.
     */
    private Map<String, String> mOption = new HashMap<>();
    private int talkType;

    /**
     * Capture strategies; only CURR_VIDEO_CAPTURE decides which branch setVideoCapture and
     * doConfigEngine take.
     */
    public enum VideoCapture {
        RECORD_ONPREVIEWFRAME,
        RECORD_GPU,
        RECORD_GPU_READPIXELS
    }

    /**
     * Fixed to RECORD_GPU, so setVideoCapture selects SURFACE_TEXTURE and doConfigEngine turns on
     * the hardware encoder above API 19.
     */
    public static final VideoCapture CURR_VIDEO_CAPTURE = VideoCapture.RECORD_GPU;

    /**
     * Message codes; each one maps to exactly one case in WorkerThreadHandler.handleMessage, so
     * the codes must stay distinct.
     */
    private static final int ACTION_WORKER_THREAD_QUIT = 0X1010;
    private static final int ACTION_WORKER_LOAD_ENGINE = 0X1011;
    private static final int ACTION_WORKER_JOIN_CHANNEL = 0X2010;
    private static final int ACTION_WORKER_LEAVE_CHANNEL = 0X2011;
    private static final int ACTION_WORKER_CONFIG_ENGINE = 0X2012;
    private static final int ACTION_WORKER_PREVIEW = 0X2014;
    private WorkerThreadHandler mWorkerHandler;
    /**
     * Serialises posting against doExit nulling mWorkerHandler; it is reentrant, and
     * setLocalAudioFrameCallback also holds it.
     */
    private final ReentrantLock mHandlerLock = new ReentrantLock();
    private QHVCInteractiveVideoSourceEvent mVideoSource;
    private OnExitLister mOnExitLister;
    /**
     * When true, doLoadEngine opens data collection and setVideoCapture attaches a video source.
     */
    private boolean mUserVideoCapture;
    private int mChannelNo = 0;

    public QHVCInteractProxy() {
        // start() must come before getLooper(), which waits until the thread has prepared its
        // looper.
        HandlerThread mHandlerThread = new HandlerThread("QHVCInteractEventThread",
                Process.THREAD_PRIORITY_FOREGROUND);
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mWorkerHandler = new WorkerThreadHandler(looper, this);

        // The engine is created here on the caller's thread, one per proxy; doExit destroys it and
        // sets the field to null.
        if (mInteractEngine == null) {
            mInteractEngine = new QHVCInteractiveKit();
        }
    }

    public void setOnExitListener(OnExitLister event) {
        mOnExitLister = event;
    }

    public void setTalkType(int talkType) {
        this.talkType = talkType;
    }

    public void setChannelNo(int no) {
        mChannelNo = no;
        // Also pushes the number into the shared QHLiveCloudConfig instance returned by
        // getInstance().
        QHLiveCloudConfig.getInstance().setChannelNo(mChannelNo);
    }

    /**
     * Builds <external storage>/hostinLog/rtc.log, creating the folder and an empty file when they
     * are missing; an IOException is only printed, and the path is returned either way.
     */
    private String getLogPath() {
        String dirPath = Environment.getExternalStorageDirectory() + File.separator + "hostinLog";
        String filename = "rtc.log";
        File appPath = new File(dirPath);
        File file = new File(dirPath + File.separator + filename);
        if (!appPath.exists()) {
            appPath.mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return dirPath + File.separator + filename;
    }

    private void setVideoCapture() {
        // Does nothing unless user capture is on and the engine still exists; attach() runs before
        // the transfer mode is set.
        if (mUserVideoCapture && mInteractEngine != null) {
            mVideoSource = mInteractEngine.getVideoSourceEvent();
            if (mVideoSource != null) {
                mVideoSource.attach();
                if (CURR_VIDEO_CAPTURE == VideoCapture.RECORD_GPU) {
                    mVideoSource.setVideoTransMode(QHVCInteractiveVideoSourceEvent.VideoTransMode.SURFACE_TEXTURE);
                } else if (CURR_VIDEO_CAPTURE == VideoCapture.RECORD_GPU_READPIXELS) {
                    mVideoSource.setVideoTransMode(QHVCInteractiveVideoSourceEvent.VideoTransMode.VIDEO_FRAME_DATA);
                } else {
                    mVideoSource.setVideoTransMode(QHVCInteractiveVideoSourceEvent.VideoTransMode.VIDEO_FRAME_DATA);
                }
            }
        }
    }

    public QHVCInteractiveKit getInteractEngine() {
        return mInteractEngine;
    }

    public void setPublicServiceInfo(String bizId, String projectId, String publicKey, String token, Map<String, String> commonMap) {
        mInteractEngine.setPublicServiceInfo(bizId, projectId, publicKey, token, commonMap);
    }

    public final void loadEngine(String appId, String uid, String token, Map<String, String> optionInfo, QHVCInteractiveEventHandler eventHandler) {
        InteractLogger.v(TAG, TAG + ", worker thread loadEngine " + appId + " " + uid);
        // Options are merged synchronously, before the message is posted, so they are in mOption
        // by the time the queued doConfigEngine or doPreview reads them; a null map is skipped.
        if (optionInfo != null) {
            mOption.putAll(optionInfo);
        }

        mHandlerLock.lock();
        try {
            // After exit has nulled the handler, the request is dropped without notice.
            if (mWorkerHandler != null) {
                Message envelop = new Message();
                envelop.what = ACTION_WORKER_LOAD_ENGINE;
                // The handler casts these back by index at the ACTION_WORKER_LOAD_ENGINE case, so
                // the two places must keep the same order and types.
                envelop.obj = new Object[]{appId, uid, token, optionInfo, eventHandler};
                mWorkerHandler.sendMessage(envelop);
            }
        } finally {
            mHandlerLock.unlock();
        }
    }

    private final void doLoadEngine(String appId, String uid, String token, Map<String, String> optionInfo, QHVCInteractiveEventHandler eventHandler) {
        InteractLogger.d(TAG, TAG + ", worker thread doLoadEngine " + appId + " " + uid);
        /****** 配置音视频数据采集方式 start ******/
        if (mUserVideoCapture) {
            // Data collection is opened before the engine loads.
            mInteractEngine.openCollectingData();
        }
        /****** 配置音视频数据采集方式 end ******/

        int err = mInteractEngine.loadEngine(appId, uid, token, optionInfo, eventHandler);
        // A negative result is only logged; because the call is asynchronous, the caller is not
        // told.
        if (err < 0) {
            InteractLogger.d(TAG, "loadEngine failed, err: " + err);
        }
    }

    public final void configEngine(int cRole, int vProfile, int orientation) {
        InteractLogger.v(TAG, "configEngine() - worker thread asynchronously " + cRole + " " + vProfile);
        mHandlerLock.lock();
        try {
            if (mWorkerHandler != null) {
                Message envelop = new Message();
                envelop.what = ACTION_WORKER_CONFIG_ENGINE;
                // The ints are boxed to Integer here and unboxed by the casts in handleMessage.
                envelop.obj = new Object[]{cRole, vProfile, orientation};
                mWorkerHandler.sendMessage(envelop);
            }
        } finally {
            mHandlerLock.unlock();
        }
    }

    private final void doConfigEngine(int cRole, int vProfile, int orientation) {
        InteractLogger.d(TAG, "doConfigEngine() - worker thread asynchronously " + cRole + " " + vProfile);

        /****** 设置Channel模式 ******/
        mInteractEngine.setChannelProfile(0);
        /****** 配置音视频数据采集方式 start ******/
        setVideoCapture();
        /****** 配置音视频数据采集方式 end ******/
        //  设置打开音视频处理
        String isEnableValue = mOption.get(IQHVCInteractiveAutomation.OPTION_KEY_ENABLE_VIDEO);
        // TextUtils.equals accepts null, so a missing key, or any value other than exactly "true"
        // (such as "TRUE"), disables video.
        if (!TextUtils.equals(isEnableValue, "true")) {
            mInteractEngine.disableVideo();
        } else {
            mInteractEngine.enableVideo();
        }

        /****** 修改日志保存路径 ******/
        if (Logger.LOG_ENABLE) {
            // Only when logging is enabled; the engine then writes to the file prepared by
            // getLogPath.
            mInteractEngine.setLogFile(getLogPath());
        }

        // The hardware encoder is requested only for GPU capture on API 20 or later.
        if (CURR_VIDEO_CAPTURE == VideoCapture.RECORD_GPU && Build.VERSION.SDK_INT > 19) {
            mInteractEngine.useHardwareEncoder(true);
        }
        // Portrait swaps the profile's width and height; for example, ORIENTATION_LANDSCAPE passes
        // false.
        boolean mSwapDimension = orientation == Configuration.ORIENTATION_PORTRAIT;
        mInteractEngine.setVideoProfile(vProfile, mSwapDimension);

        mInteractEngine.setClientRole(cRole);
    }

    public final void joinChannel() {
        InteractLogger.v(TAG, "joinChannel() - worker thread asynchronously.");
        mHandlerLock.lock();
        try {
            if (mWorkerHandler != null) {
                Message envelop = new Message();
                envelop.what = ACTION_WORKER_JOIN_CHANNEL;
                mWorkerHandler.sendMessage(envelop);
            }
        } finally {
            mHandlerLock.unlock();
        }
    }

    private final void doJoinChannel() {
        InteractLogger.d(TAG, "doJoinChannel() - worker thread asynchronously.");
        int err = mInteractEngine.joinChannel();
        // The failure is logged and nothing else.
        if (err < 0) {
            InteractLogger.d(TAG, "加入频道失败， result: " + err);
        }
    }

    public final void leaveChannel(String channelId) {
        InteractLogger.v(TAG, TAG + ":  leaveChannel() - worker thread asynchronously " + channelId);
        mHandlerLock.lock();
        try {
            if (mWorkerHandler != null) {
                Message envelop = new Message();
                envelop.what = ACTION_WORKER_LEAVE_CHANNEL;
                envelop.obj = channelId;
                mWorkerHandler.sendMessage(envelop);
            }
        } finally {
            mHandlerLock.unlock();
        }
    }

    private final void doLeaveChannel(String channelId) {
        InteractLogger.d(TAG, TAG + ":  doLeaveChannel() - worker thread asynchronously " + channelId);
        // Stays -1 in the log when the engine has already been destroyed by doExit.
        int ret = -1;
        if (mInteractEngine != null) {
            ret = mInteractEngine.leaveChannel();
        }
        InteractLogger.d(TAG, TAG + ": dev, WorkerThread leaveChannel() , channel: " + channelId + " ret=" + ret);
    }

    public final void setLocalAudioFrameCallback(QHVCInteractiveLocalAudioCallback localAudioFrameCallback) {
        // Applied at once on the caller's thread, so it can reach the engine before load or config
        // messages that are still queued.
        mHandlerLock.lock();
        try {
            if (mInteractEngine != null) {
                mInteractEngine.setLocalAudioFrameCallback(localAudioFrameCallback);
            }
        } finally {
            mHandlerLock.unlock();
        }
    }

    public final void exit() {
        InteractLogger.v(TAG, TAG + ":  exit() - worker thread asynchronously...");
        mHandlerLock.lock();
        try {
            if (mWorkerHandler != null) {
                // Queued behind any pending work, so earlier loads, joins or leaves still run
                // before teardown.
                mWorkerHandler.sendEmptyMessage(ACTION_WORKER_THREAD_QUIT);
            }
        } finally {
            mHandlerLock.unlock();
        }
    }

    private final void doExit() {
        InteractLogger.d(TAG, TAG + ":  doExit() - worker thread asynchronously...");
        // Taken on the worker thread so that posting threads never use the handler while it is
        // being released; once it is null, every post method skips sending.
        mHandlerLock.lock();
        try {
            if (mWorkerHandler != null) {
                // Looper.quit() discards messages still waiting in the queue, and release()
                // detaches the proxy, so anything handled afterwards returns early.
                mWorkerHandler.getLooper().quit();
                mWorkerHandler.release();
                mWorkerHandler = null;
            }
        } finally {
            mHandlerLock.unlock();
        }

        // The video source is detached before the engine that supplied it is destroyed.
        if (mVideoSource != null) {
            mVideoSource.detach();
            mVideoSource = null;
        }

        if (mInteractEngine != null) {
            mInteractEngine.destroy();
            mInteractEngine = null;
        }

        // The listener is called on the worker thread, after the engine is destroyed and
        // mInteractEngine is null.
        if (mOnExitLister != null) {
            InteractLogger.d(TAG, TAG + ": start mWorkerEvent.onExit()...");
            mOnExitLister.onExit();
        }

        InteractLogger.d(TAG, TAG + ": dev, WorkerThead exit()...");
    }

    /**
     * Interactsdk的预览方法实现
     * 开启视频时会在此设置本地预览view，无需单独调用setupLocalVideo()方法
     *
     * @param needPreview       是否需要预览
     * @param localPreviewView  主播本身的视频预览view
     * @param localPreviewUid   主播本身的视频预览的流的uid
     */
    public final void preview(boolean needPreview, View localPreviewView, String localPreviewUid) {
        InteractLogger.v(TAG, "preview() - worker thread asynchronously " + needPreview + " " + localPreviewView + " " + localPreviewUid);
        mHandlerLock.lock();
        try {
            if (mWorkerHandler != null) {
                Message envelop = new Message();
                envelop.what = ACTION_WORKER_PREVIEW;
                // needPreview is boxed to Boolean and unboxed by the cast in the preview case.
                envelop.obj = new Object[]{needPreview, localPreviewView, localPreviewUid};
                mWorkerHandler.sendMessage(envelop);
            }
        } finally {
            mHandlerLock.unlock();
        }
    }

    public final void doPreview(boolean needPreview, View localPreviewView, String localPreviewUid) {
        // Starting a preview attaches the local view only when the video option is "true", yet
        // startPreview is called either way; stopping skips the call when the engine is already
        // gone.
        if (needPreview) {
            // 设置打开视频处理
            String isEnableValue = mOption.get(IQHVCInteractiveAutomation.OPTION_KEY_ENABLE_VIDEO);
            if (TextUtils.equals(isEnableValue, "true")) {
                mInteractEngine.setupLocalVideo(localPreviewView, 1, localPreviewUid);
            }
            //  调用interactsdk 的startPreview接口
            int ret = mInteractEngine.startPreview();
            InteractLogger.d(TAG, "interact engine start preview ret=" + ret);
        } else {
            if (mInteractEngine != null) {
                mInteractEngine.stopPreview();
            }
        }

    }

    /**
     * A static class with an explicit proxy reference, so release() can cut the link while the
     * looper still holds the handler.
     */
    private static final class WorkerThreadHandler extends Handler {
        private QHVCInteractProxy mQHVCInteractProxy;

        public WorkerThreadHandler(Looper looper, QHVCInteractProxy proxy) {
            super(looper);
            mQHVCInteractProxy = proxy;
        }

        public void release() {
            mQHVCInteractProxy = null;
        }

        @Override
        public void handleMessage(Message msg) {
            // Covers messages that are delivered after doExit has called release().
            if (mQHVCInteractProxy == null) {
                InteractLogger.d(TAG, "handler is already released! " + msg.what);
                return;
            }
            switch (msg.what) {
                case ACTION_WORKER_THREAD_QUIT: {
                    mQHVCInteractProxy.doExit();
                    break;
                }
                case ACTION_WORKER_LOAD_ENGINE: {
                    Object[] data = (Object[]) msg.obj;
                    // Casts the Object[] entries back in the order loadEngine packed them; the Map
                    // cast is unchecked.
                    mQHVCInteractProxy.doLoadEngine((String) data[0], (String) data[1], (String) data[2], (Map<String, String>) data[3], (QHVCInteractiveEventHandler) data[4]);
                    break;
                }
                case ACTION_WORKER_CONFIG_ENGINE: {
                    Object[] data = (Object[]) msg.obj;
                    mQHVCInteractProxy.doConfigEngine((Integer) data[0], (Integer) data[1], (Integer) data[2]);
                    break;
                }
                case ACTION_WORKER_JOIN_CHANNEL: {
                    mQHVCInteractProxy.doJoinChannel();
                    break;
                }
                case ACTION_WORKER_LEAVE_CHANNEL: {
                    String channelId = (String) msg.obj;
                    mQHVCInteractProxy.doLeaveChannel(channelId);
                    break;
                }
                case ACTION_WORKER_PREVIEW: {
                    Object[] data = (Object[]) msg.obj;
                    mQHVCInteractProxy.doPreview((Boolean) data[0], (View) data[1], (String) data[2]);
                    break;
                }
            }
        }
    }

    /**
     * Called once, at the end of doExit, on the worker thread.
     */
    public interface OnExitLister {
        void onExit();
    }

}
