/*
 * Sends one block of an append upload as a multipart body and reports the outcome to the upload
 * manager. upload() first checks the retry budget, then builds a body with the block's SHA-1 hash
 * and the raw block, and hands it to the superclass. The transport registers itself as its own
 * callback, so onSuccess, onFailed and onProgressAdd run here. Progress is summed in uploadedByte
 * and rolled back on failure. doFailed raises the shared retry count, then either fails the whole
 * upload (expired data or another 4xx status) or asks the manager to restart the append upload
 * with the new count, unless the transport was canceled.
 */
package com.qihoo.livecloud.upload.appendupload;

import android.text.TextUtils;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LiveCloudHttp;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.tools.SHA1Util;
import com.qihoo.livecloud.upload.core.LiveCloudUploadManager;
import com.qihoo.livecloud.upload.core.UploadConstant;
import com.qihoo.livecloud.upload.net.LiveCloudUploadHttp;
import com.qihoo.livecloud.upload.utils.UploadLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 云平台视频直播上传请求
 */

public class LiveCloudAppendUploadTransport extends LiveCloudUploadHttp implements HttpCallBack {

    private final String TAG = "LiveCloud_Upload";

    /**
     * Shared retry count: read before sending, incremented in doFailed, and the new value is
     * handed to startAppendUpload; setCurrRetry lets the caller seed it.
     */
    private AtomicInteger mCurrRetry = new AtomicInteger(0);
    private int mMaxRetryTimes;
    private int mCurrUploadBlockId;

    private LiveCloudUploadManager mManager;
    private String mUrl;

    private ByteArrayOutputStream mBos;

    private int mThreadIndex;

    private LiveCloudAppendUploadParam appendUploadParam;
    /**
     * Bytes reported through onProgressAdd by this object; doFailed subtracts the whole total from
     * the manager's progress.
     */
    private int uploadedByte;
    private File mFile;

    public LiveCloudAppendUploadTransport(LiveCloudUploadManager manager, String url, LiveCloudHttpParam params) {
        super(url, params);
        mUrl = url;
        mManager = manager;
        // Registering itself makes the HTTP outcome arrive in onSuccess, onFailed and
        // onProgressAdd below.
        setCallBack(this);
        uploadedByte = 0;
    }

    public void setAppendUploadParam(LiveCloudAppendUploadParam appendUploadParam) {
        this.appendUploadParam = appendUploadParam;
    }

    // 线程index
    public void setIndex(int index) {
        mThreadIndex = index;
    }

    // 设置最大重试次数
    public void setMaxRetryTimes(int maxRetryTimes) {
        mMaxRetryTimes = maxRetryTimes;
    }

    // 设置当前已重试次数
    public void setCurrRetry(int retry) {
        mCurrRetry.set(retry);
    }

    /**
     * Sends one block unless the retry budget is spent; e.g. with mMaxRetryTimes 3 and three
     * recorded failures, currRetry is 3, so the upload fails with -109 and nothing is sent. A
     * budget of 0 fails on the first call.
     */
    public void upload(byte[] block, int blockId) {

        int currRetry = mCurrRetry.get();
        // 重试次数用完，报上传失败，释放线程
        if (currRetry >= mMaxRetryTimes) {
            mManager.removeHttp(this);
            mManager.releaseStep2();
            // mCurrUploadBlockId is not yet updated here, so the report carries the block id of
            // the previous attempt.
            mManager.notifyUploadDataDot(6, UploadConstant.DOT_UPLOAD_FAILED, mCurrUploadBlockId, mCurrRetry.get(), mUrl);
            mManager.uploadFailed(-109, "重试" + mMaxRetryTimes + "次后，上传仍然失败");
            return;
        }

        mCurrUploadBlockId = blockId;

        mBos = new ByteArrayOutputStream();
        long fileSize = block.length;
        try {
            StringBuilder stringBuilder = new StringBuilder();

            // Two multipart parts are split by the boundary 1a2b3c: bhash, declared 40 bytes long,
            // which is the length of a hex SHA-1 digest, and the raw block, whose declared length
            // is its byte count.
            stringBuilder.append("--1a2b3c").append("\r\n")
                    .append("Content-Disposition: form-data; name=\"bhash\"").append("\r\n")
                    .append("Content-Length: 40").append("\r\n")
                    .append("\r\n")
                    .append(SHA1Util.SHA1(block) + "\r\n")
                    .append("--1a2b3c").append("\r\n")
                    .append("Content-Disposition: form-data; name=\"file\"; filename=\"block\"").append("\r\n")
                    .append("Content-Type: multipart/form-data").append("\r\n")
                    .append("Content-Length: " + fileSize).append("\r\n")
                    .append("\r\n");

            mBos = new ByteArrayOutputStream();
            mBos.write(stringBuilder.toString().getBytes());
            mBos.write(block);
            mBos.write("\r\n".getBytes());
            // The closing boundary, marked by the two trailing dashes, must come after the block's
            // CRLF to end the body.
            mBos.write("--1a2b3c--\r\n".getBytes());
            mBos.write("\r\n".getBytes());

            // The result comes back through the callbacks registered in the constructor.
            super.upload(mBos.toByteArray());

        } catch (IOException e) {
            e.printStackTrace();
            mManager.removeHttp(this);
            // A write error takes the same retry path as a network failure, with code -996.
            doFailed(-996, e.getMessage());
        }
    }

    /**
     * An empty response body counts as failure -606 and is retried like any other failure; in
     * every case the connection is removed from the manager first.
     */
    @Override
    public synchronized void onSuccess(String result) {
        UploadLogger.d(TAG, "LiveCloudAppendUploadTransport BlockId:" + mCurrUploadBlockId + " [respond] " + result);
        // 当前连接移除掉
        mManager.removeHttp(this);
        if (TextUtils.isEmpty(result)) {
            doFailed(-606, "called onSuccess, but result is null!");
            return;
        }
        mManager.appendUploadSuccess(result);
        mManager.notifyUploadDataDot(10, UploadConstant.DOT_SUCCESS_CODE, mCurrUploadBlockId, mCurrRetry.get(), mUrl);
    }

    @Override
    public synchronized void onFailed(int errCode, String errMessage) {
        // 当前连接移除掉
        mManager.removeHttp(this);
        doFailed(errCode, errMessage);
    }

    /**
     * True only for HTTP 400 whose message parses as JSON with errorCode 4012; unparsable text or
     * a missing key gives false.
     */
    private boolean isRecorderOutOfTime(int errCode, String errMessage) {
        if (errCode == 400 && !TextUtils.isEmpty(errMessage)) {
            try {
                JSONObject jsonObject = new JSONObject(errMessage);
                int errorCode = jsonObject.getInt("errorCode");
                // 4012:数据过期
                if (errorCode == 4012) {
                    return true;
                }else{
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void onProgressAdd(int size) {
        uploadedByte += size;
        mManager.updateAppendProgress(size);
    }

    private void doFailed(int errCode, String errMessage) {
        // 进度回滚
        mManager.updateProgress(-uploadedByte);
        // 上报状态码
        mManager.notifyUploadDataDot(10, errCode, mCurrUploadBlockId, mCurrRetry.get(), mUrl);
        // Incremented after the report, so the report shows the count from before this failure.
        int currRetry = mCurrRetry.addAndGet(1);
        UploadLogger.e(TAG, "LiveCloud_Upload,LiveCloudAppendUploadTransport blockId:" + mCurrUploadBlockId + " failed, errCode: " + errCode + ", currRetry: " + currRetry + ", errMessage: " + errMessage);
        // 判断当前是否需要继续重试
        if (!isCanceled()) {
            // Expired data fails the whole upload; only a transport that finds the append URL
            // still marked valid clears the flag and releases step 2, so step 2 is released once.
            if(isRecorderOutOfTime(errCode, errMessage)) {
                if(mManager.isUploadAppendUrlValid()) {
                    mManager.setUploadAppendUrlValid(false);
                    mManager.releaseStep2();
                }else{
                    UploadLogger.d(TAG,  "upload block url invalid.");
                }
                mManager.uploadFailed(errCode, errMessage);
            }else if(LiveCloudHttp.isHttpStatus4XX(errCode)) {
                // Other 4xx statuses are treated as final and are not retried.
                UploadLogger.d(TAG, "upload block step2 failed(httpStatus: 4xx). " + errCode);
                mManager.releaseStep2();
                mManager.uploadFailed(errCode, errMessage);
            }else {
                // Everything else, such as 5xx, -606 or -996, is retried with the same parameters
                // and the raised count; the limit is checked at the start of upload().
                mManager.startAppendUpload(appendUploadParam, currRetry);
            }
        } else {
            // A canceled transport only logs; no failure or retry is reported.
            UploadLogger.e(TAG, "LiveCloud_Upload, onFailed333, thread canceled ,Thread: " + getId());
        }
    }


}
