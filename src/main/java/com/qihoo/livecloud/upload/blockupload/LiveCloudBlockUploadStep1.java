/*
 * Handles the reply to one upload request for LiveCloudUploadManager, registering itself as the
 * callback. Success and failure both first remove this request from the manager and report it
 * through notifyUploadDataDot with code 2 and the current retry count. A parsed
 * ObjectRequestResult is handed to startBlockUploadTransport after progress is reset from its
 * block_num. An empty or unparseable reply, or a failure outside 4xx, calls startBlockUpload
 * again, while a 4xx failure ends the upload through uploadFailed.
 */
package com.qihoo.livecloud.upload.blockupload;

import android.text.TextUtils;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LiveCloudHttp;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.upload.bean.ObjectRequestResult;
import com.qihoo.livecloud.upload.core.LiveCloudUploadManager;
import com.qihoo.livecloud.upload.net.LiveCloudUploadHttp;
import com.qihoo.livecloud.upload.utils.UploadLogger;

import java.util.concurrent.atomic.AtomicInteger;

public class LiveCloudBlockUploadStep1 extends LiveCloudUploadHttp implements HttpCallBack {

    private LiveCloudUploadManager mManager;
    private String mUrl;
    /**
     * Used only in data dots here; this class never increments it, so it keeps whatever
     * setCurrRetry last stored.
     */
    private AtomicInteger mCurrRetry = new AtomicInteger(0);

    public LiveCloudBlockUploadStep1(LiveCloudUploadManager manager, String uploadUrl, LiveCloudHttpParam param) {
        super(uploadUrl, param);
        mUrl = uploadUrl;
        mManager = manager;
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
    public void onProgressAdd(int increment) {

    }

    @Override
    public void onSuccess(String jsonObject) {
        UploadLogger.d("LiveCloud_Upload", "LiveCloudBlockUploadStep1 [respond] "
                + jsonObject);

        mManager.recorderDelete();
        mManager.removeHttp(this);
        mManager.notifyUploadDataDot(2, 0, -1, this.getCurrRetry(), this.mUrl);
        if (TextUtils.isEmpty(jsonObject)) {
            mManager.startBlockUpload();
        } else {
            ObjectRequestResult result = ObjectRequestResult.fromJson(jsonObject);
            if (result != null) {
                //to reset url validity
                mManager.setUploadBlockStep2UrlValid(true);
                // continue to execute other transport
                mManager.step1ResetProgress();
                // The URL-valid flag is set back to true before transport starts, so a later 4012
                // failure in LiveCloudBlockUploadStep2 can again trigger one restart.
                mManager.resetBlockProgress(result.block_num);
                mManager.startBlockUploadTransport(result);
            } else {
                mManager.startBlockUpload();
            }
        }
    }

    /**
     * 文件分块Step1失败
     *
     * @param errCode error code
     * @param errMsg  error desc
     */
    @Override
    public void onFailed(int errCode, String errMsg) {
        mManager.removeHttp(this);
        mManager.notifyUploadDataDot(2, errCode, -1, this.getCurrRetry(), this.mUrl);
        // should notify upper layer when 4xx error
        if (LiveCloudHttp.isHttpStatus4XX(errCode)) {
            mManager.uploadFailed(errCode, errMsg);
            // A second data dot, with code 6 and block id -2, follows the failure report once
            // uploadFailed has run.
            mManager.notifyUploadDataDot(6, errCode, -2, this.getCurrRetry(), this.mUrl);
        } else {
            mManager.startBlockUpload();
        }
        UploadLogger.e("LiveCloud_Upload", "LiveCloud_Upload, LiveCloudBlockUploadStep1 failed, errCode: "
                + errCode + ", errMessage: " + errMsg);
    }
}
