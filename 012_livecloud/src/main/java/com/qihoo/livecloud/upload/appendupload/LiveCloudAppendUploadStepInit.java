/*
 * Sends the append-upload init request and routes its result to the owning LiveCloudUploadManager,
 * acting as its own HTTP callback. A non-empty success body goes to appendUploadInitSuccess. An
 * empty body or a non-4xx failure makes the manager start init again, and a 4xx fails the upload.
 * The retry count is only read into the dot reports; nothing here compares it with a limit.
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

public class LiveCloudAppendUploadStepInit extends LiveCloudUploadHttp implements HttpCallBack {
    private String mUrl;

    private LiveCloudUploadManager mManager;
    private AtomicInteger mCurrRetry = new AtomicInteger(0);

    public LiveCloudAppendUploadStepInit(LiveCloudUploadManager parent, String url, LiveCloudHttpParam param) {
        super(url, param);
        mUrl = url;

        mManager = parent;
        setCallBack(this);
    }

    public void setCurrRetry(int currRetry) {
        this.mCurrRetry.set(currRetry);
    }

    public int getCurrRetry() {
        return mCurrRetry.get();
    }

    @Override
    public void post() {
        super.post();
    }

    @Override
    public void onProgressAdd(int progress) {
    }

    @Override
    public void onSuccess(String response) {
        UploadLogger.d("LiveCloud_Upload", "LiveCloudAppendUploadStepInit [respond] " + response);
        mManager.removeHttp(this);

        mManager.notifyUploadDataDot(9, 0, -8, getCurrRetry(), mUrl);

        // An empty body is handled like a transient failure and restarts init rather than passing
        // nothing on.
        if(TextUtils.isEmpty(response)) {
            mManager.startAppendUploadInit();
        } else {
            mManager.appendUploadInitSuccess(response);
        }
    }

    @Override
    public void onFailed(int httpStatus, String errorMessage) {
        mManager.removeHttp(this);
        mManager.notifyUploadDataDot(9, httpStatus, -8, getCurrRetry(), mUrl);

        if(LiveCloudHttp.isHttpStatus4XX(httpStatus)) {//4xx
            mManager.uploadFailed(httpStatus, errorMessage);
            // Reported after uploadFailed, so failure dot 6 follows the step's own dot 9 for the
            // same status.
            mManager.notifyUploadDataDot(6, httpStatus, -8, getCurrRetry(), mUrl);
        } else {//5xx, connection, timeout
            mManager.startAppendUploadInit();
        }
        // Logged on both branches, after the manager has already been told.
        UploadLogger.e("LiveCloud_Upload", "LiveCloud_Upload, LiveCloudAppendUploadStepInit failed, errCode: " + httpStatus + ", errMessage: " + errorMessage);
    }
}
