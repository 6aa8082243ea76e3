/*
 * Wraps a GET request with retries. It registers itself as the base request's callback, counts
 * every get call, and on failure calls get again until the count passes the retry limit. It then
 * passes the last error to the caller's callback.
 */
package com.qihoo.livecloud.network;

/**
 * get 请求封装
 *
 */
public class LCHttpGet extends LiveCloudHttp implements HttpCallBack {

    private HttpCallBack mCallBack;

    private LiveCloudHttpParam mParam;

    /**
     * Defaults to 3; init replaces it only with a positive retry count from the params.
     */
    private int maxRetryTimes = 3;

    private int mCurrRetryTimes = 0;

    public LCHttpGet(String url, LiveCloudHttpParam param, HttpCallBack callBack) {
        super(url, param, null);
        this.mCallBack = callBack;
        this.mParam = param;

        // The base class is given a null callback and then this object, so every result passes
        // through the retry logic here first.
        super.setCallBack(this);
        init();
    }

    private void init() {
        if (mParam != null) {
            int retryTimes = mParam.getRetryTimes();
            if (retryTimes > 0) {
                maxRetryTimes = retryTimes;
            }
        }

        mCurrRetryTimes = 0;
    }

    @Override
    public void get() {
        // The attempt is counted before sending. With limit 3, failures at counts 1, 2 and 3
        // retry, and the fourth failure is reported, so four requests run in all.
        mCurrRetryTimes++;
        super.get();
    }

    @Override
    public void onSuccess(String result) {
        if (mCallBack != null) {
            mCallBack.onSuccess(result);
        }
    }

    @Override
    public void onFailed(int errCode, String errMessage) {
        // 未超过重试次数时重试，否则回调失败
        if (mCurrRetryTimes <= maxRetryTimes) {
            get();
        } else if (mCallBack != null) {
            mCallBack.onFailed(errCode, errMessage);
        }
    }

    @Override
    public void onProgressAdd(int add) {

    }
}
