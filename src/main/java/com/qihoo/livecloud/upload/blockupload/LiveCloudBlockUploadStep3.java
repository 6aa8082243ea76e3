/*
 * Sends one request and reports its outcome to LiveCloudUploadManager, with retry limiting. post
 * refuses to send once the retry count reaches mMaxRetry, letting the manager switch domain and
 * restart instead. Success deletes the saved record and passes the raw reply to uploadFinish. A
 * 4xx failure ends the upload through uploadFailed. Any other failure increments the count and
 * asks the manager for another attempt through blockUploadStep3.
 */
package com.qihoo.livecloud.upload.blockupload;

import android.text.TextUtils;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LiveCloudHttp;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.upload.core.LiveCloudUploadManager;
import com.qihoo.livecloud.upload.net.LiveCloudUploadHttp;
import com.qihoo.livecloud.upload.utils.UploadLogger;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class LiveCloudBlockUploadStep3 extends LiveCloudUploadHttp implements HttpCallBack {

    private LiveCloudUploadManager mManager;

    /**
     * Defaults to 0, in which case post returns without sending, so setMaxRetry must be called
     * before post.
     */
    private int mMaxRetry;
    private AtomicInteger mCurrRetry = new AtomicInteger(0);
    private String mUrl;

    public LiveCloudBlockUploadStep3(LiveCloudUploadManager manager, String uploadUrl, LiveCloudHttpParam param) {
        super(uploadUrl, param, null);
        mUrl = uploadUrl;
        mManager = manager;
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
        // With mMaxRetry 3, the third failure calls blockUploadStep3 with count 3, and the next
        // post stops here instead of sending.
        if (currRetry >= mMaxRetry) {
            mManager.removeHttp(this);
            if (mManager.changeDomain()) mManager.startBlockUpload();

            return;
        }
        super.post();
    }

    @Override
    public void onProgressAdd(int increment) {

    }

    @Override
    public void onSuccess(String jsonObject) {
        mManager.recorderDelete();
        mManager.removeHttp(this);
        mManager.notifyUploadDataDot(5, 0, -1, this.mCurrRetry.get(), mUrl);
        UploadLogger.d("LiveCloud_Upload", "LiveCloud_Upload,LiveCloudBlockUploadStep3 onSuccess [respond] " + jsonObject);
        mManager.uploadFinish(jsonObject);
    }

    /**
     * blockupload失败
     *
     * @param errCode error code
     * @param errMsg  error desc
     */
    @Override
    public void onFailed(int errCode, String errMsg) {
        // A 400 whose JSON errorCode is 4022 deletes the saved record before the status is judged,
        // whichever branch runs next.
        if (isBlockNeedUpload(errCode, errMsg)) {
            mManager.recorderDelete();
        }

        mManager.removeHttp(this);
        mManager.notifyUploadDataDot(5, errCode, -1, this.mCurrRetry.get(), mUrl);
        // should notify upper layer when 4xx error
        if (LiveCloudHttp.isHttpStatus4XX(errCode)) {
            UploadLogger.e("LiveCloud_Upload", "BlockUpload commit failed(httpStatus: 4xx). " + errCode + " " + errMsg);
            mManager.uploadFailed(errCode, errMsg);
        } else {
            // The new count goes to blockUploadStep3, which receives what post later compares
            // against mMaxRetry once set on the next attempt.
            int currRetry = mCurrRetry.addAndGet(1);
            mManager.blockUploadStep3(currRetry);
            UploadLogger.e("LiveCloud_Upload", "LiveCloud_Upload,BlockUpload commit failed, errCode: " + errCode + ", currRetry: " + currRetry + ", errMessage: " +errMsg);
        }
    }

    /**
     * 判断是否要重新分配文件块
     *
     * @param errCode error code
     * @param errMsg  error desc
     * @return should block upload again
     */
    private boolean isBlockNeedUpload(int errCode, String errMsg) {
        // Same parsing as the check in step two, but matching errorCode 4022; any JSON error is
        // logged and gives false.
        if (errCode == 400 && !TextUtils.isEmpty(errMsg)) {
            try {
                JSONObject jsonObject = new JSONObject(errMsg);
                int resultCode = jsonObject.getInt("errorCode");
                if (resultCode == 4022) {
                    UploadLogger.d("LiveCloud_Upload", resultCode + " " + errMsg);
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
