/*
 * Sends the first block-upload request and routes its outcome back to the upload manager. Each
 * callback first removes this request from the manager and reports a ST_SLICE_REQUEST dot with
 * block id -1. A response that parses is used to reset block progress to block_num and to start
 * the transport of blocks. An empty or unparsable response, or any failure other than 401,
 * restarts through startBlockUpload.
 */
package com.qihoo.livecloud.upload.blockupload;

import android.text.TextUtils;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LiveCloudHttp;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.upload.LiveCloudUploadManager;
import com.qihoo.livecloud.upload.UploadConstant;
import com.qihoo.livecloud.upload.bean.ObjectRequestResult;
import com.qihoo.livecloud.upload.utils.UploadLogger;

import java.util.concurrent.atomic.AtomicInteger;

public class LiveCloudBlockUploadStep1 extends LiveCloudHttp implements HttpCallBack {

    private LiveCloudUploadManager mManager;
    /**
     * Only set from outside and reported in dot events; nothing in this class increments it.
     */
    private AtomicInteger mCurrRetry = new AtomicInteger(0);
    private String mUrl;

    public LiveCloudBlockUploadStep1(LiveCloudUploadManager manager, String url, LiveCloudHttpParam params) {
        super(url, params);
        this.mUrl = url;
        this.mManager = manager;
        // Registers itself so that the base request delivers its results to onSuccess, onFailed
        // and onProgressAdd.
        setCallBack(this);
    }

    public void setCurrRetry(int currRetry) {
        mCurrRetry.set(currRetry);
    }

    public int getCurrRetry() {
        return mCurrRetry.get();
    }

    @Override
    public void post() {
        super.post();
    }

    @Override
    public void onSuccess(String result) {
        mManager.removeHttp(this);
        mManager.notifyUploadDataDot(UploadConstant.StageType.ST_SLICE_REQUEST, 0, -1, getCurrRetry(), mUrl);
        // An empty body is treated like an unparsable one: both restart the block upload instead
        // of proceeding.
        if (TextUtils.isEmpty(result)) {
            mManager.startBlockUpload();
        } else {
            ObjectRequestResult objectRequestResult = ObjectRequestResult.fromJson(result);
            if (objectRequestResult != null) {
                mManager.resetBlockProgress(objectRequestResult.block_num);
                mManager.startBlockUploadTransport(objectRequestResult);
            } else {
                mManager.startBlockUpload();
            }
        }
    }

    @Override
    public void onFailed(int errCode, String errMessage) {
        mManager.removeHttp(this);
        mManager.notifyUploadDataDot(UploadConstant.StageType.ST_SLICE_REQUEST, errCode, -1, getCurrRetry(), mUrl);

        // A 401 ends the upload, with a finish dot using block id -2. Every other error code
        // restarts from startBlockUpload.
        if (errCode == UploadConstant.HTTP_ERROR_401) {
            mManager.uploadFailed(errCode, errMessage);
            mManager.notifyUploadDataDot(UploadConstant.StageType.ST_FINISH, errCode, UploadConstant.DOT_FINISH_BLOCKUPLOAD_BLOCKID, getCurrRetry(), mUrl);
        } else {
            mManager.startBlockUpload();
        }
        UploadLogger.e(UploadConstant.TAG, "LiveCloudUpload, LiveCloudBlockUploadStep1 failed, errCode: "
                + errCode + ", errMessage: " + errMessage);
    }

    @Override
    public void onProgressAdd(int addBytes) {

    }
}
