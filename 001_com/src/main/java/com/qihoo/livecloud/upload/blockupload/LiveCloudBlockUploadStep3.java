/*
 * Sends the final commit request that asks the server to join the uploaded blocks, with its own
 * retry limit. Success passes the server reply to the manager's uploadFinish. A failure raises the
 * retry count and asks the manager to run this step again with that count.
 */
package com.qihoo.livecloud.upload.blockupload;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LiveCloudHttp;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.upload.core.LiveCloudUploadManager;
import com.qihoo.livecloud.upload.utils.UploadLogger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 分块上传 第三步 执行server端的 接合操作
 */

public class LiveCloudBlockUploadStep3 extends LiveCloudHttp implements HttpCallBack {
    private LiveCloudUploadManager mManager;
    private int mMaxRetry;
    private AtomicInteger mCurrRetry = new AtomicInteger(0);
    private String mUrl;

    public LiveCloudBlockUploadStep3(LiveCloudUploadManager manager, String url, LiveCloudHttpParam httpParam) {
        super(url, httpParam, null);
        mUrl = url;
        mManager = manager;
        setCallBack(this);
    }

    public void setMaxRetry(int maxRetry) {
        mMaxRetry = maxRetry;
    }

    public void setCurrRetry(int n) {
        mCurrRetry.set(n);
    }

    /**
     * When the count reaches mMaxRetry, no request is sent, and the whole block upload restarts
     * only if the manager can switch domain; with mMaxRetry 3, the post after the third failure is
     * skipped.
     */
    @Override
    public void post() {
        int currRetryNum = mCurrRetry.get();
        if (currRetryNum >= mMaxRetry) {
            mManager.removeHttp(this);
            if (mManager.changeDomain()) {
                mManager.startBlockUpload();
            }
        } else {
            super.post();
        }
    }

    @Override
    public void onSuccess(String result) {
        mManager.removeHttp(this);
        mManager.notifyUploadDataDot(5, 0, -1, mCurrRetry.get(), mUrl);
        UploadLogger.d("Upload", "Upload,LiveCloudBlockUploadStep3 onSuccess: result: " + result);
        mManager.uploadFinish(result);
    }

    @Override
    public void onFailed(int errCode, String errMessage) {
        mManager.removeHttp(this);
        mManager.notifyUploadDataDot(5, errCode, -1, mCurrRetry.get(), mUrl);
        // The new count goes to blockUploadStep3 so that the next post can test it against the
        // limit.
        int currRetryNum = mCurrRetry.addAndGet(1);
        mManager.blockUploadStep3(currRetryNum);
        UploadLogger.e("Upload", "Upload,BlockUpload commit failed, errCode: " + errCode + ", currRetry: " + currRetryNum + ", errMessage: " + errMessage);
    }

    @Override
    public void onProgressAdd(int addSize) {
    }
}
