/*
 * Runs one download-and-remux job at a time through a single lazily created instance. start
 * refuses a second job while isDownloading is set, starts a HandlerThread and posts a worker to
 * it. The worker probes the source codecs and picks either the Transcode path (downloadType 1) or
 * the TranscodeStream path (downloadType 2). Native progress, success and error reports become
 * handler messages, so the caller's TranscodeMsgCallBack runs only on that handler thread. When
 * the current job completes or fails, or when stop finds work to stop, the active transcoder is
 * destroyed under the instance lock, the looper quits and isDownloading is cleared so start can
 * run again.
 */
package com.qihoo.livecloud.play.jni;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.videocloud.model.MediaCodecInfo;

import java.util.Map;

//下载
public class QHVCDownloader {
    private static final String TAG = "QHVCDownloader";
    /**
     * Set by start and cleared by the completion and error handlers and by stop; volatile so a
     * start on another thread sees the latest value.
     */
    private volatile boolean isDownloading = false;

    /**
     * Written by the worker once it picks a path, then read by stop and the message handlers to
     * decide which transcoder to destroy.
     */
    private int downloadType = 1;//默认是1，旧的下载方式。 2标识新的流模式
    /**
     * Volatile because the worker assigns these on the handler thread while stop, which can run on
     * another thread, reads and clears them.
     */
    private volatile Transcode transcode;
    private volatile TranscodeStream transcodeStream;
    /**
     * Replaced on each start; the handlers compare it with the current thread to tell whether
     * their job is still the active one.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    private static final int MSG_PROGRESS = 0;
    private static final int MSG_COMPLETE = 1;
    private static final int MSG_ERROR = 2;

    public interface TranscodeMsgCallBack {
        void onProgress(int percent);

        void onComplete();

        void onError();
    }

    /**
     * The JVM initializes this holder once, on the first getInstance call, so every caller gets
     * the same instance.
     */
    private static class SingletonHolder {
        private static final QHVCDownloader instance = new QHVCDownloader();
    }

    public static QHVCDownloader getInstance() {
        return QHVCDownloader.SingletonHolder.instance;
    }

    private QHVCDownloader() {
    }

    /**
     * Returns -1 without touching any state if a job is running, otherwise 0 at once; the outcome
     * arrives later through callback. start and end reach only the Transcode path, and fps only
     * the TranscodeStream path.
     */
    public int start(final String src, final long start, final long end, final int fps, final String key, final int decryptType, final String dst, final Map<String, Object> params, TranscodeMsgCallBack callback) {

        PlayerLogger.i(TAG, "start");

        if (isDownloading) {

            PlayerLogger.w(TAG, "is downloading...");

            return -1;
        }

        // Set before the thread exists, so a start that comes after this point is refused.
        isDownloading = true;

        handlerThread = new HandlerThread("downloadThread");

        handlerThread.start();

        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case MSG_PROGRESS:
                        callback.onProgress(msg.arg1);
                        break;
                    case MSG_COMPLETE:
                        synchronized (QHVCDownloader.this) {
                            // A message from an older job, whose thread was replaced by a later
                            // start or cleared by stop, lands on a thread that is no longer
                            // handlerThread; break leaves the switch, skipping both cleanup and
                            // callback, so it cannot destroy the newer job's transcoder.
                            if (handlerThread != Thread.currentThread()) {
                                break;
                            }
                            if (downloadType == 1 && transcode != null) {
                                transcode.destory();
                                transcode = null;
                            }

                            if (downloadType == 2 && transcodeStream != null) {
                                transcodeStream.destory();
                                transcodeStream = null;
                            }
                        }

                        // Called outside the synchronized block, so a slow callback does not hold
                        // the lock that stop needs.
                        callback.onComplete();
                        // quitSafely lets messages already due run and then ends the looper, so
                        // the download thread exits.
                        getLooper().quitSafely();
                        handlerThread = null;
                        isDownloading = false;
                        break;
                    case MSG_ERROR:
                        synchronized (QHVCDownloader.this) {
                            if (handlerThread != Thread.currentThread()) {
                                break;
                            }
                            if (downloadType == 1 && transcode != null) {
                                transcode.destory();
                                transcode = null;
                            }

                            if (downloadType == 2 && transcodeStream != null) {
                                transcodeStream.destory();
                                transcodeStream = null;
                            }
                        }

                        callback.onError();
                        Thread.currentThread().interrupt();
                        getLooper().quitSafely();
                        handlerThread = null;
                        isDownloading = false;
                        break;
                }
            }
        };

        // A Thread subclass used only as a Runnable: handler.post runs its run method on
        // handlerThread, and it is never started on its own.
        Thread thread = new Thread() {
            @Override
            public void run() {

                PlayerLogger.i(TAG, "start download thread");

                // The probe and the remux set-up below run on the handler thread, so queued
                // messages wait until run returns.
                MediaCodecInfo mediaCodecInfo = PlayUtil.getMediaCodecInfo(src, key, decryptType);

                // runs on the handler thread, so this checks that thread's interrupt flag
                if (interrupted()) {
                    PlayerLogger.i(TAG, "thread interrupt");
                    return;
                }

                PlayerLogger.i(TAG, "mediaCodecInfo=" + mediaCodecInfo.toString());

                 // A null codec name, unlike an empty one, fails the job at once; for example
                 // audio null with video h264 sends MSG_ERROR.
                 if (mediaCodecInfo.getAudioCodec() == null || mediaCodecInfo.getVideoCodec() == null) {
                    Message msg = Message.obtain();
                    msg.what = MSG_ERROR;
                    handler.sendMessage(msg);
                } else if ((TextUtils.isEmpty(mediaCodecInfo.getAudioCodec()) || "aac".equals(mediaCodecInfo.getAudioCodec())) && !"mjpeg".equals(mediaCodecInfo.getVideoCodec())) {
                    {
                        //旧的下载
                        downloadType = 1;

                        // Reached when audio is empty or aac and video is anything but mjpeg, for
                        // example h264 with aac.
                        transcode = new Transcode();

                        transcode.create();

                        transcode.startRemux(src, start, end, key, decryptType, dst, params, new Transcode.TranscodeMsgCallBack() {
                            @Override
                            public void onMsg(long command, long param) {

                                if (command == Transcode.TranscodeTCommandProgress) {
                                    PlayerLogger.d(TAG, "下载进度 " + param);

                                    Message msg = Message.obtain();
                                    msg.what = MSG_PROGRESS;
                                    msg.arg1 = (int) param;
                                    handler.sendMessage(msg);
                                }

                                if (command == Transcode.TranscodeTCommandSucess) {
                                    PlayerLogger.d(TAG, "下载成功");

                                    Message msg = Message.obtain();
                                    msg.what = MSG_COMPLETE;
                                    handler.sendMessage(msg);
                                }

                                if (command == Transcode.TranscodeTCommandError) {
                                    PlayerLogger.d(TAG, "下载失败");

                                    Message msg = Message.obtain();
                                    msg.what = MSG_ERROR;
                                    handler.sendMessage(msg);
                                }
                            }
                        });
                    }
                } else {
                    //新的流模式下载,downloadType 2 为流模式
                    {
                        // This branch means video is mjpeg, or audio is a non-empty codec other
                        // than aac.
                        downloadType = 2;
                        transcodeStream = new TranscodeStream();
                        transcodeStream.create();

                        // Worked cases: mjpeg with aac gives 3; mjpeg with any other audio, empty
                        // included, stays 4; h264 with mp3 gives 5.
                        int type = 4;

                        if ("mjpeg".equals(mediaCodecInfo.getVideoCodec()) && "aac".equals(mediaCodecInfo.getAudioCodec())) {
                            type = 3;
                        }

                        if (!"mjpeg".equals(mediaCodecInfo.getVideoCodec()) && !"aac".equals(mediaCodecInfo.getAudioCodec())) {
                            type = 5;

                            // a real rotation switches back to type 4
                            if (params != null && params.containsKey("rotate")) {
                                Object obj = params.get("rotate");
                                if (obj != null && obj instanceof Integer) {
                                    int rotate = (int) obj;
                                    // For example a rotate of 90 ends at type 4, while 0 or 360
                                    // keeps type 5; a non-Integer or null value also keeps 5.
                                    if (rotate != 0 && rotate != 360) {
                                        type = 4;
                                    }
                                }
                            }
                        }

                        // Zeros are passed where the Transcode path gets start and end.
                        transcodeStream.startRemux(type, src, 0, 0, 0, fps, dst, key, params, new TranscodeStream.TranscodeMsgCallBack() {
                            @Override
                            public void onMsg(long command, long param) {
                                PlayerLogger.i(TAG, "-------command " + command + " param:" + param);

                                if (command == TranscodeStream.TranscodeTCommandProgress) {
                                    PlayerLogger.d(TAG, "下载进度 " + param);

                                    Message msg = Message.obtain();
                                    msg.what = MSG_PROGRESS;
                                    msg.arg1 = (int) param;
                                    handler.sendMessage(msg);
                                }

                                // Success reports are split by param: Complete ends the job,
                                // Destory only drops the reference, and Error fails the job; a
                                // success command with any other param is ignored.
                                if (command == TranscodeStream.TranscodeTCommandSucess && param == TranscodeStream.TranscodeTParamComplete) {
                                    PlayerLogger.d(TAG, "下载成功");

                                    Message msg = Message.obtain();
                                    msg.what = MSG_COMPLETE;
                                    handler.sendMessage(msg);
                                }

                                if (command == TranscodeStream.TranscodeTCommandSucess && param == TranscodeStream.TranscodeTParamDestory) {
                                    PlayerLogger.d(TAG, "下载任务销毁完成");
                                    // Only the field is cleared here; no message is sent, so the
                                    // caller is not told of this event.
                                    transcodeStream = null;
                                }

                                if (command == TranscodeStream.TranscodeTCommandSucess && param == TranscodeStream.TranscodeTParamError) {
                                    PlayerLogger.d(TAG, "下载失败");

                                    Message msg = Message.obtain();
                                    msg.what = MSG_ERROR;
                                    handler.sendMessage(msg);
                                }
                            }
                        });
                    }
                }
            }
        };

        // The worker only runs once the looper reaches it, so start returns 0 before the codecs
        // are probed.
        handler.post(thread);

        return 0;
    }

    /**
     * Synchronized on the instance, the same lock the handler's cleanup takes, so stop and a
     * finishing job never both destroy one transcoder.
     */
    public synchronized void stop() {
        PlayerLogger.i(TAG, "stop");

        // With no transcoder alive and no work thread there is nothing to stop. This path returns
        // before the handler and thread cleanup.
        if (transcode == null && transcodeStream == null && handlerThread == null) {
            PlayerLogger.i(TAG, "the transcode is destory");
            return;
        }

        if (downloadType == 1 && transcode != null) {
            // The Transcode path stops the remux before destroying it; the stream path only
            // destroys.
            transcode.stopRemux();
            transcode.destory();
            transcode = null;
        }

        if (downloadType == 2 && transcodeStream != null) {
            transcodeStream.destory();
            transcodeStream = null;
        }

        if (handler != null) {
            // Removes pending progress, completion and error messages, and the worker itself if it
            // has not started, so a stopped job gets no further callback unless one is already
            // running.
            handler.removeCallbacksAndMessages(null);
        }

        if (handlerThread != null) {
            // interrupt sets the flag the worker checks after probing, and quitSafely ends the
            // looper once the current message returns.
            handlerThread.interrupt();
            handlerThread.quitSafely();
            handlerThread = null;
        }

        isDownloading = false;

        PlayerLogger.i(TAG, "stop end");
    }

}
