/*
 * Sends the append-upload completion request and reports its outcome to the owning
 * LiveCloudUploadManager, acting as its own HTTP callback. Before each post or get it compares the
 * retry count with mMaxRetry. Once the count reaches the limit it detaches from the manager,
 * reports dot 6 and fails the upload with -109 instead of sending. A success reports dot 11 and
 * hands the body to uploadFinish. A 4xx fails the upload at once, while any other failure bumps
 * the count and asks the manager to start the completion step again with it.
 */
package com.qihoo.livecloud.upload.appendupload;

import android.text.TextUtils;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LiveCloudHttp;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.upload.core.LiveCloudUploadManager;
import com.qihoo.livecloud.upload.net.LiveCloudUploadHttp;
import com.qihoo.livecloud.upload.utils.UploadLogger;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class LiveCloudAppendUploadComplete extends LiveCloudUploadHttp implements HttpCallBack {
    private String mUrl;

    private LiveCloudUploadManager mManager;
    /**
     * Counts failed attempts; onFailed increments it and passes the new value on to the manager.
     */
    private AtomicInteger mCurrRetry = new AtomicInteger(0);
    /**
     * Defaults to 0, so unless setMaxRetry is called first, the first post or get already takes
     * the give-up branch.
     */
    private int mMaxRetry;
    private LiveCloudAppendUploadCompleteParam appendUploadCompleteParam;

    public LiveCloudAppendUploadCompleteParam getAppendUploadCompleteParam() {
        return appendUploadCompleteParam;
    }

    public void setAppendUploadCompleteParam(LiveCloudAppendUploadCompleteParam appendUploadCompleteParam) {
        this.appendUploadCompleteParam = appendUploadCompleteParam;
    }

    public LiveCloudAppendUploadComplete(LiveCloudUploadManager parent, String url, LiveCloudHttpParam param) {
        super(url, param, null);
        mUrl = url;

        mManager = parent;
        // The base class was given a null callback; this routes the request's results to onSuccess
        // and onFailed below.
        setCallBack(this);
    }

    public void setMaxRetry(int maxRetry) {
        this.mMaxRetry = maxRetry;
    }

    public void setCurrRetry(int currRetry) {
        this.mCurrRetry.set(currRetry);
    }

    @Override
    public void post() {
        int curRetry = mCurrRetry.get();
        // With mMaxRetry 3, counts 0, 1 and 2 send; at 3 nothing is sent and the upload fails with
        // -109.
        if(curRetry >= mMaxRetry) {
            mManager.removeHttp(this);
            mManager.notifyUploadDataDot(6, -998, -1, mCurrRetry.get(), mUrl);
            mManager.uploadFailed(-109, "重试" + mMaxRetry + "次后，上传仍然失败");
        } else {
            super.post();
        }
    }

    @Override
    public void get() {
        int curRetry = mCurrRetry.get();
        if(curRetry >= mMaxRetry) {
            mManager.removeHttp(this);
            mManager.notifyUploadDataDot(6, -998, -1, mCurrRetry.get(), mUrl);
            mManager.uploadFailed(-109, "重试" + mMaxRetry + "次后，上传仍然失败");
        } else {
            super.get();
        }
    }

    @Override
    public void onSuccess(String response) {
        mManager.removeHttp(this);
        mManager.notifyUploadDataDot(11, 0, -1, mCurrRetry.get(), mUrl);

        UploadLogger.d("LiveCloud_Upload", "LiveCloud_Upload,append_upload_complete onSuccess [respond] " + response);
        mManager.uploadFinish(response);
    }

    @Override
    public void onProgressAdd(int progress) {
    }

    @Override
    public void onFailed(int httpStatus, String errorMessage) {
        mManager.removeHttp(this);
        mManager.notifyUploadDataDot(5, httpStatus, -8, mCurrRetry.get(), mUrl);

        // A 4xx is treated as final and is not retried; only other statuses, connection errors and
        // timeouts go through the retry branch.
        if(LiveCloudHttp.isHttpStatus4XX(httpStatus)) {//4xx
            UploadLogger.e("LiveCloud_Upload", "append_upload_complete commit failed(httpStatus: 4xx). " + httpStatus + " " + errorMessage);
            mManager.uploadFailed(httpStatus, errorMessage);
        } else {//5xx, connection, timeout
            // addAndGet returns the bumped value: after the first failure 0 becomes 1, and that 1
            // is what startApendUploadComplete receives.
            int retry = mCurrRetry.addAndGet(1);
            mManager.startApendUploadComplete(retry);
            UploadLogger.e("LiveCloud_Upload", "LiveCloud_Upload,append_upload_complete commit failed, errCode: " + httpStatus + ", currRetry: " + retry + ", errMessage: " + errorMessage);
        }
    }

    /**
     * Checks whether a 400 response carries errorCode 4022.
     */
    private boolean isBlockNeedUpload(int httpStatus, String errorMessage) {
        boolean needUpload = false;
        // A body that is not JSON or lacks an int errorCode throws into the catch, so the result
        // stays false; a 400 with {"errorCode":4022} gives true.
        try {
            if(httpStatus == 400 && !TextUtils.isEmpty(errorMessage)) {
                JSONObject error = new JSONObject(errorMessage);
                int errorCode = error.getInt("errorCode");
                if(errorCode == 4022) {
                    needUpload = true;
                    UploadLogger.d("LiveCloud_Upload", "" + errorCode + " " + errorMessage);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return needUpload;
    }
}
