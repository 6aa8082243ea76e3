/*
 * Owns a native subtitle renderer handle that is created and destroyed on a dedicated
 * HandlerThread, while another thread asks it for textures by timestamp. Callers post MSG_CREATE,
 * MSG_DESTORY or MSG_QUIT through mHandler, so initThread must run before create. mNativeHandle is
 * shared between the worker and getTextureByTime, which read and clear it under the object's
 * monitor. Before creating the renderer, the worker reads the video's rotation-corrected size with
 * MediaMetadataRetriever. It then passes that size and a cache count of 5 to the native create.
 * The native libraries are loaded once per process.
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

    private String mVideoPath;      // 视频路径
    private String mSubTitlePath;   // 字幕路径
    private String mFontConfigPath; // 字体路径
    /**
     * Set on the worker after native create succeeds. It is cleared by destrory or by a failed
     * create, and the manager reads it from the GL thread.
     */
    private boolean mIsCreate;

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * 0 means there is no renderer; getTextureByTime reports -2 in that state.
     */
    private long mNativeHandle;
    private int mWidth;
    private int mHeight;

    private final int maxCacheNum = 5;

    private static final int MSG_CREATE = 1;
    private static final int MSG_DESTORY = 2;
    private static final int MSG_CHECK_BUFFER = 3;
    private static final int MSG_QUIT = 100;

    /**
     * Static, so the library load is shared by every instance in the process.
     */
    private static AtomicBoolean isSoLoaded = new AtomicBoolean(false);

    // 将参数保存
    int setFontConfig(String arg){
        mFontConfigPath = arg;
        return 0;
    }

    // 将参数保存
    int setSubtitles(String arg){
        mSubTitlePath = arg;
        return 0;
    }

    /**
     * Only the first call starts the thread and later calls reuse it; checkSoLoad returns at once
     * after the first load.
     */
    public void initThread(){
        checkSoLoad();
        if(mHandlerThread == null){
            mHandlerThread = new HandlerThread("QHVCSubtitleProducerThread");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper(), this);
        }
    }

    /**
     * DESTORY is queued ahead of QUIT, so the native handle is released on the worker before its
     * looper stops. Clearing mHandlerThread lets a later initThread start a new thread.
     */
    public void unInitThread(){
        if(mHandlerThread != null){
            mHandler.sendEmptyMessage(MSG_DESTORY);
            mHandler.sendEmptyMessage(MSG_QUIT);
            mHandlerThread = null;
        }
    }

    /**
     * Stores the path before posting, so the worker sees it when MSG_CREATE runs.
     */
    public int create(String videoPath){
        mVideoPath = videoPath;
        mHandler.sendEmptyMessage(MSG_CREATE);

        return 0;
    }

    public boolean isCreate() {
        return mIsCreate;
    }

    /**
     * @return  >=0 有效字幕的纹理id
     *          -1 没有有效的字幕,销毁OpenGL资源
     *          -2 没有有效的字幕，但字幕数据还在处理中
     */
    public int getTextureByTime(long timestamp){
        // -1 means the thread was never started; -2 means the thread exists but the handle is not
        // ready.
        if (mHandler == null) {
            return -1;
        }
        synchronized (QHVCSubtitleProducer.this) {
            if (mNativeHandle == 0) {
                return -2;
            }
            SystemClock.elapsedRealtime();
            int ret = getTextureByTime(mNativeHandle, timestamp);
            SystemClock.elapsedRealtime();
            return ret;
        }
    }

    /**
     * The native release happens later on the worker, but mIsCreate is cleared right away, so the
     * manager stops asking for textures immediately.
     */
    public int destrory(){
        if(mHandler != null){
            mHandler.sendEmptyMessage(MSG_DESTORY);
        }
        mIsCreate = false;
        return 0;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what){
            case MSG_CREATE: {
                // The old handle is detached under the lock and freed outside it, so a concurrent
                // getTextureByTime sees 0 and returns -2 rather than using a freed handle.
                long previousNativeHandle = 0;
                synchronized (QHVCSubtitleProducer.this) {
                    if (mNativeHandle != 0) {
                        previousNativeHandle = mNativeHandle;
                        mNativeHandle = 0;
                    }
                }
                if (previousNativeHandle != 0) {
                    PlayerLogger.i(TAG, "QHVCSubtitleProducer destory before create");
                    destory(previousNativeHandle);
                }

                // Returning here leaves no renderer, because any previous handle was already
                // destroyed above.
                if (TextUtils.isEmpty(mVideoPath)) {
                    return false;
                }

                // 获取视频分辨率
                getVideoWidthAndHeight();

                int scaleW;
                int scaleH;

                if (TextUtils.isEmpty(mSubTitlePath) ||
                        TextUtils.isEmpty(mFontConfigPath) ||
                        mWidth <= 0 ||
                        mHeight <= 0) {
                    String logStr = String.format(Locale.US, "create failed %s %s %d %d", mSubTitlePath, mFontConfigPath, mWidth, mHeight);
                    PlayerLogger.e(TAG, logStr);
                    return false;
                }

                // The renderer works at the source size itself; the log prints both sizes in the
                // same form.
                scaleW = mWidth;
                scaleH = mHeight;
                mNativeHandle = create(mSubTitlePath, mFontConfigPath, scaleW, scaleH, maxCacheNum);
                if (mNativeHandle == 0) {
                    mIsCreate = false;
                    String logStr = String.format(Locale.US, "create failed %s %s %dx%d -> %dx%d",
                            mSubTitlePath, mFontConfigPath, mWidth, mHeight, scaleW, scaleH);
                    PlayerLogger.e(TAG, logStr);
                } else {
                    mIsCreate = true;
                    String logStr = String.format(Locale.US, "create success %s %s %dx%d -> %dx%d",
                            mSubTitlePath, mFontConfigPath, mWidth, mHeight, scaleW, scaleH);
                    PlayerLogger.i(TAG, logStr);
                }
                break;
            }

            case MSG_DESTORY: {
                synchronized (QHVCSubtitleProducer.this) {
                    if (mNativeHandle != 0) {
                        destory(mNativeHandle);
                        mNativeHandle = 0;
                    }
                }
                PlayerLogger.i(TAG, "destory");
                break;
            }
            case MSG_QUIT: {
                // Runs on the worker, so myLooper is the HandlerThread's looper, and quitting it
                // ends that thread.
                Looper.myLooper().quit();
                PlayerLogger.i(TAG, "MSG_QUIT");
                break;
            }
        }
        // Returning false also lets the Handler's own handleMessage run, and the plain Handler
        // used here leaves it empty.
        return false;
    }

    /**
     * Paths starting with "/" are opened as local files, and anything else is opened as a URI sent
     * with a User-Agent header. A 90 or 270 rotation swaps the sides, so 1920x1080 rotated 90
     * gives mWidth 1080 and mHeight 1920. Any failure leaves both at 0, and MSG_CREATE then stops.
     */
    private void getVideoWidthAndHeight() {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mWidth = 0;
        mHeight = 0;
        try {
            if (mVideoPath != null) {
                HashMap<String, String> headers = null;
                if (headers == null) {
                    headers = new HashMap<String, String>();
                    headers.put("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1");
                }
                if(mVideoPath.startsWith("/")){
                    mmr.setDataSource(mVideoPath);
                }else{
                    mmr.setDataSource(mVideoPath, headers);
                }
            }
            String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // A missing rotation counts as 0; a missing width or height makes valueOf throw, which
            // is caught below and leaves the size 0.
            int rotation = TextUtils.isEmpty(rotate) ? 0 : Integer.valueOf(rotate);
            if (rotation == 90 || rotation == 270) {
                mWidth = Integer.valueOf(height);
                mHeight = Integer.valueOf(width);
            } else {
                mWidth = Integer.valueOf(width);
                mHeight = Integer.valueOf(height);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // release() declares IOException from API 29 on
            try {
                mmr.release();
            } catch (java.io.IOException ignored) {
            }
        }

    }

    /**
     * Being static and synchronized lets concurrent first callers load only once. The flag is set
     * only after loadSo returns, so if loadSo throws, the next call tries again.
     */
    private static synchronized void checkSoLoad() {
        if (isSoLoaded.get()) {
            return;
        }
        LocalSoLoadManager.getInstance().loadSo(new String[]{"transcore", "viewer", "qhffmpeg", "subtitle"});
        isSoLoaded.set(true);
    }

    /*
     * To native
     */
    private native long create(String srcfile, String fontconfigFile, int scaleW, int scaleH, int cacheNum);

    private native int requestCacheBuffer(long handle);

    private native int getCurrentCacheNum(long handle);

    private native int getTextureByTime(long handle, long timestamp);

    /**
     * Called only from the worker thread, each time after the handle has been removed from or
     * cleared in mNativeHandle.
     */
    private native int destory(long handle);
}
