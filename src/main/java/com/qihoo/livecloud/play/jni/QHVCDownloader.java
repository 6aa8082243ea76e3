/*
 * Runs one download at a time. start probes the stream's codecs, picks either a Transcode or a
 * TranscodeStream remux, and relays the native progress, completion and error events to the
 * caller's callback through a Handler on its own HandlerThread. A single instance is reached
 * through getInstance, and its fields describe the one active job: downloadType selects whether
 * transcode or transcodeStream is live, and isDownloading rejects overlapping starts. Completion,
 * error and stop each destroy the live native object under the instance lock. The completion and
 * error paths first check that the message belongs to the current HandlerThread.
 */
package com.qihoo.livecloud.play.jni;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.videocloud.model.MediaCodecInfo;

import java.util.Map;

/**
 * 视频下载，将streamUrl保存到dstFile
 *
 */
public class QHVCDownloader {
    private static final String TAG = "QHVCDownloader";
    /**
     * Its methods run inside handleMessage, on the download HandlerThread, not on the thread that
     * called start.
     */
    public static interface TranscodeMsgCallBack
    {
        void onProgress(int progress);          //下载进度

        void onComplete();             //下载完成

        void onError();
    }
    /*消息类型*/
    private static final int MSG_PROGRESS = 0;      //下载进度
    /**
     * Each native event becomes one of these what codes; MSG_PROGRESS carries its value in arg1,
     * cast from long to int.
     */
    private static final int MSG_COMPLETE = 1;      //下载完成
    private static final int MSG_ERROR = 2;
    /*下载方式 1:Transcode 2:TranscodeStream*/
    private int downloadType;

    /***downloadType为1时使用**/
    private volatile Transcode transcode;

    /**downloadType为2时使用**/
    private volatile TranscodeStream transcodeStream;

    /**下载**/
    private Handler handler;
    /**
     * Compared with Thread.currentThread() in the completion and error cases to tell whether a
     * message belongs to the current job; set to null on completion, error and stop.
     */
    private HandlerThread handlerThread;
    /**
     * Set in start and cleared on completion, error and stop; while it is true, start returns -1
     * and never invokes the callback.
     */
    private volatile boolean isDownloading = false;

    /**单例**/
    private QHVCDownloader(){
        // Only a default: the download runnable overwrites it with 1 or 2 once the codecs are
        // known.
        this.downloadType = 1;      //默认Transcode下载
    }

    /**
     * The instance is built when getInstance first touches this holder class, so construction
     * waits until first use.
     */
    private static class SingletonHolder{
        private static final QHVCDownloader instance = new QHVCDownloader();
    }

    public static QHVCDownloader getInstance(){
        return QHVCDownloader.SingletonHolder.instance;
    }


    /**开始下载
     * @param streamUrl 输入文件地址
     * @param start  起始点
     * @param end 结束点
     * @param fps 帧率
     * @param encryptKey 解密key
     * @param decryptType 解密方式
     * @param dstFile 输出文件地址
     * @param options 输出参数，Map<String,Object>,
     *                key:rotate,value=Integer,旋转角度
     * @param progressMessager 进度回调 onProgress：下载进度, onComplete:处理成功完成，onError:处理失败完成
     * @return 0 真实下载过程需要等回调结果。 -1 已在下载中，将不会有回调
     */
    public int start(final String streamUrl, final long start, final long end, final int fps, final String encryptKey,
                     final int decryptType, final String dstFile, final Map<String,Object> options,
                     final TranscodeMsgCallBack progressMessager){
        PlayerLogger.i(TAG, "start");
        // A second start while a job runs returns -1 and never calls progressMessager.
        if(isDownloading){
            PlayerLogger.w(TAG,"is downloading...");
            return -1;
        }
        isDownloading = true;
        // A new HandlerThread is made for each job; both message handling and the probing runnable
        // run on it.
        handlerThread = new HandlerThread("downloadThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case MSG_PROGRESS:{
                        progressMessager.onProgress(msg.arg1);
                    }
                    break;
                    case MSG_COMPLETE:{
                        // Holds the same lock as stop, so this cleanup and stop do not destroy the
                        // native object at the same moment.
                        synchronized (QHVCDownloader.this) {
                            // stop sets handlerThread to null and a later start replaces it, so a
                            // completion queued for an earlier job fails this test. break then
                            // leaves the whole switch, so onComplete is not called and the looper
                            // is not quit here.
                            if(handlerThread != Thread.currentThread()){
                                break;
                            }
                            if(downloadType == 1 && transcode != null) {
                                transcode.destory();
                                transcode = null;
                            }
                            if(downloadType == 2 && transcodeStream != null){
                                transcodeStream.destory();
                                transcodeStream = null;
                            }
                        }
                        progressMessager.onComplete();
                        // quitSafely lets messages already due run, then ends the looper, and the
                        // HandlerThread exits.
                        getLooper().quitSafely();
                        handlerThread = null;
                        // Cleared last, after onComplete has returned, so start keeps rejecting
                        // new jobs until the callback is done.
                        isDownloading = false;
                    }
                    break;
                    case MSG_ERROR:{
                        synchronized (QHVCDownloader.this) {
                            // The same stale-job test as the completion case; a mismatch skips
                            // onError entirely.
                            if(handlerThread != Thread.currentThread()){
                                break;
                            }
                            if(downloadType == 1 && transcode != null) {
                                transcode.destory();
                                transcode = null;
                            }
                            if(downloadType == 2 && transcodeStream != null){
                                transcodeStream.destory();
                                transcodeStream = null;
                            }
                        }
                        progressMessager.onError();
                        // Sets the interrupt flag on the handler thread before its looper is quit.
                        Thread.currentThread().interrupt();
                        getLooper().quitSafely();
                        handlerThread = null;
                        isDownloading =  false;
                    }
                    break;
                }
            }
        };

        // This Thread is never started: handler.post below uses it only as a Runnable, so run()
        // executes on downloadThread.
        Thread thread = new Thread(){
            @Override
            public void run() {
                PlayerLogger.i(TAG, "start download thread");
                //获取解码器信息
                MediaCodecInfo desc = PlayUtil.getMediaCodecInfo(streamUrl, encryptKey, decryptType);

                // Thread.interrupted() checks and clears the flag of the current thread, which is
                // downloadThread. Because stop interrupts that thread, a stop during the probe
                // ends the job here once the probe returns.
                if(this.interrupted()){
                    PlayerLogger.i(TAG, "thread interrupt");
                    return;
                }

                PlayerLogger.i(TAG, "mediaCodecInfo=" + desc.toString());

                // A missing audio or video codec counts as failure and is reported through
                // MSG_ERROR, with no native object created.
                if(desc.getAudioCodec() == null || desc.getVideoCodec() == null){
                    Message msg = Message.obtain();
                    msg.what = MSG_ERROR;
                    handler.sendMessage(msg);
                }
                else if("aac".equals(desc.getAudioCodec())  && !"mjpeg".equals(desc.getVideoCodec())){
                    downloadType = 1;
                    transcode = new Transcode();
                    transcode.create();
                    // start and end go into the audioStart and audioDuraton parameters of
                    // Transcode.startRemux.
                    transcode.startRemux(streamUrl, start, end, encryptKey, decryptType, dstFile, options, new Transcode.TranscodeMsgCallBack() {
                        @Override
                        public void onMsg(long command, long param) {
                            // Each known command is tested separately, so a value other than -1, 0
                            // or 1 produces no message.
                            if(command == Transcode.TranscodeTCommandProgress) {
                                PlayerLogger.d(TAG, "下载进度 " + param);
                                Message msg = Message.obtain();
                                msg.what = MSG_PROGRESS;
                                msg.arg1 = (int)param;
                                handler.sendMessage(msg);
                            }
                            if(command == Transcode.TranscodeTCommandSucess) {
                                PlayerLogger.d(TAG, "下载成功");
                                Message msg = Message.obtain();
                                msg.what = MSG_COMPLETE;
                                handler.sendMessage(msg);
                            }
                            if(command == Transcode.TranscodeTCommandError){
                                PlayerLogger.d(TAG, "下载失败");
                                Message msg = Message.obtain();
                                msg.what = MSG_ERROR;
                                handler.sendMessage(msg);
                            }
                        }
                    });
                }else{
                    //打包格式选择
                    int type = 4;
                    // type stays 4 unless a case below changes it. mjpeg with aac gives 3, mjpeg
                    // with other audio keeps 4, and other video with other audio gives 5. For
                    // example, h264 with mp3 gives 5, while the same pair with options rotate=90
                    // gives 4.
                    if("mjpeg".equals(desc.getVideoCodec()) && "aac".equals(desc.getAudioCodec())){
                        type = 3;
                    }
                    if(!"mjpeg".equals(desc.getVideoCodec()) && !"aac".equals(desc.getAudioCodec())){
                        type = 5;
                        if(options != null && options.containsKey("rotate")) {
                            Object rotateObj = options.get("rotate");
                            // A null or non-Integer rotate value is ignored, as are 0 and 360, so
                            // type stays 5.
                            if (rotateObj != null && rotateObj instanceof Integer) {
                                int rotate = (int) rotateObj;
                                if (rotate != 0 && rotate != 360){
                                    type = 4;
                                }
                            }
                        }
                    }

                    downloadType = 2;
                    transcodeStream = new TranscodeStream();
                    transcodeStream.create();
                    // Width, height and rate are passed as 0, and start and end are not forwarded
                    // on this path; only fps is.
                    transcodeStream.startRemux(type,streamUrl,0,0,0,fps,dstFile,encryptKey,options, new TranscodeStream.TranscodeMsgCallBack() {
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
                            // Success events are told apart by param: complete leads to
                            // MSG_COMPLETE and error to MSG_ERROR, while the destroy notice only
                            // clears transcodeStream and sends no message.
                            if (command == TranscodeStream.TranscodeTCommandSucess && param == TranscodeStream.TranscodeTParamComplete) {
                                PlayerLogger.d(TAG, "下载成功");
                                Message msg = Message.obtain();
                                msg.what = MSG_COMPLETE;
                                handler.sendMessage(msg);

                            }
                            if (command == TranscodeStream.TranscodeTCommandSucess && param == TranscodeStream.TranscodeTParamDestory) {
                                PlayerLogger.d(TAG, "下载任务销毁完成");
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
        };
        // The probe and the native start run later on downloadThread; start returns 0 without
        // waiting for them.
        handler.post(thread);
        return 0;
    }

    /**
     * 停止下载
     */
    public synchronized void stop(){
        PlayerLogger.i(TAG, "stop");
        // When both handles and the thread are already null, this returns early. A start whose
        // probe is still running has its thread interrupted and quit below.
        if(transcode == null && transcodeStream == null && handlerThread == null){
            PlayerLogger.i(TAG, "the transcode is destory");
            return;
        }
        // Transcode is told to stop its remux before it is destroyed; TranscodeStream has no stop
        // method and is destroyed directly.
        if(downloadType == 1 && transcode != null){
            transcode.stopRemux();
            transcode.destory();
            transcode = null;
        }
        if(downloadType == 2 && transcodeStream != null){
            transcodeStream.destory();
            transcodeStream = null;
        }

        if(handler != null) {
            // Removing queued messages drops pending progress, completion or error events and a
            // download runnable that has not begun, so those never reach progressMessager.
            handler.removeCallbacksAndMessages(null);
        }
        if(handlerThread != null){
            // A run() still probing stops at its interrupted() check once the probe returns;
            // quitSafely then ends the looper.
            handlerThread.interrupt();
            handlerThread.quitSafely();
            handlerThread = null;
        }
        isDownloading = false;
        PlayerLogger.i(TAG, "stop end");
    }

}
