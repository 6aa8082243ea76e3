/*
 * Wraps a LiveCloudHttp GET with retries: get() counts an attempt and sends a request with this
 * object as its callback, onFailed resends until the attempt limit is passed and then forwards the
 * failure, and success and progress go straight to the caller's callback.
 */
package com.qihoo.livecloud.network;

import com.qihoo.livecloud.tools.Logger;

public class LCHttpGet implements HttpCallBack {

    static final String TAG = "LCHttpGet";

    protected HttpCallBack mCallBack;
    protected LiveCloudHttpParam mParam;
    protected String mUrl;
    /**
     * Defaults to 3 and is replaced by the parameter's retry count only when that count is
     * positive.
     */
    protected int maxRetryTimes;
    protected int mCurrRetryTimes;

    public LCHttpGet(String mUrl, LiveCloudHttpParam mParam, HttpCallBack mCallBack) {
        this.maxRetryTimes = 3;
        this.mCurrRetryTimes = 0;
        this.mCallBack = mCallBack;
        this.mParam = mParam;
        this.mUrl = mUrl;
        init();
    }

    private void init() {
        if (mParam != null) {
            int retryTimes = mParam.getRetryTimes();
            if (retryTimes > 0) {
                this.maxRetryTimes = retryTimes;
            }
        }
        // Resets the attempt counter so the first get() counts as attempt 1.
        this.mCurrRetryTimes = 0;
    }

    public void get() {
        mCurrRetryTimes++;
        Logger.d(TAG, "send LCHttpGet, url: " + mUrl + ", mCurrRetryTimes: " + mCurrRetryTimes);
        new LiveCloudHttp(mUrl, mParam, this).get();
    }

    @Override
    public void onSuccess(String result) {
        if (mCallBack != null) {
            mCallBack.onSuccess(result);
        }
    }

    @Override
    public void onFailed(int errCode, String errMessage) {
        Logger.e(TAG, "onFailed  mCurrRetryTimes = "+mCurrRetryTimes+", url: " + mUrl + ", errMessage: " + errMessage);
        // The counter is incremented before each send and compared with <=, so with the default of
        // 3 attempts 1 to 3 each trigger a resend and attempt 4 forwards the failure: four
        // requests in all.
        if (mCurrRetryTimes <= maxRetryTimes) {
            get();
        } else if (mCallBack != null) {
            mCallBack.onFailed(errCode, errMessage);
        }
    }

    @Override
    public void onProgressAdd(int addPos) {
        if (mCallBack != null) {
            mCallBack.onProgressAdd(addPos);
        }
    }
}
