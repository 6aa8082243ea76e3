/*
 * Sends the commit request that finishes a block upload. post refuses to send once the retry count
 * reaches mMaxRetry, and switches domain instead. Success reports a ST_COMMIT dot and passes the
 * response body to uploadFinish. Failure increments the count and asks the manager to run
 * blockUploadStep3 again with the new count, so repeated failures eventually hit the cap in post.
 */
package com.qihoo.livecloud.upload.blockupload;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LiveCloudHttp;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.upload.LiveCloudUploadManager;
import com.qihoo.livecloud.upload.UploadConstant;
import com.qihoo.livecloud.upload.utils.UploadLogger;

import java.util.concurrent.atomic.AtomicInteger;

public class LiveCloudBlockUploadStep3 extends LiveCloudHttp implements HttpCallBack {

    private LiveCloudUploadManager mManager;
    private AtomicInteger mCurrRetry = new AtomicInteger(0);
    private int mMaxRetry;
    private String mUrl;

    public LiveCloudBlockUploadStep3(LiveCloudUploadManager manager,  String url, LiveCloudHttpParam params) {
        super(url, params, null);
        this.mUrl = url;
        this.mManager = manager;
        setCallBack(this);
    }

    public void setMaxRetry(int maxRetry) {
        mMaxRetry = maxRetry;
    }

    public void setCurrRetry(int currRetry) {
        mCurrRetry.set(currRetry);
    }

    @Override
    public void post() {
        int currRetry = mCurrRetry.get();
        // With a maximum of 3, the attempt made at count 3 is not sent. The upload restarts from
        // startBlockUpload only if changeDomain reports a switch.
        if (currRetry >= mMaxRetry) {
            mManager.removeHttp(this);
            boolean changed = mManager.changeDomain();
            if (changed) {
                mManager.startBlockUpload();
            }
        } else {
            super.post();
        }
    }

    @Override
    public void onSuccess(String result) {
        mManager.removeHttp(this);
        mManager.notifyUploadDataDot(UploadConstant.StageType.ST_COMMIT, UploadConstant.DOT_SUCCESS_CODE, -1, mCurrRetry.get(), mUrl);
        UploadLogger.d(UploadConstant.TAG, "LiveCloudUpload,LiveCloudBlockUploadStep3 onSuccess: result: " + result);
        mManager.uploadFinish(result);
    }

    @Override
    public void onFailed(int errCode, String errMessage) {
        mManager.removeHttp(this);
        mManager.notifyUploadDataDot(UploadConstant.StageType.ST_COMMIT, errCode, -1, mCurrRetry.get(), mUrl);
        // The dot above carries the count before this increment, and the retry is requested with
        // the count after it.
        int currRetryTimes = mCurrRetry.addAndGet(1);
        mManager.blockUploadStep3(currRetryTimes);
        UploadLogger.e(UploadConstant.TAG, "LiveCloudUpload,BlockUpload commit failed, errCode: " + errCode
                + ", currRetry: " + currRetryTimes
                + ", errMessage: " + errMessage);
    }

    @Override
    public void onProgressAdd(int addBytes) {

    }
}
