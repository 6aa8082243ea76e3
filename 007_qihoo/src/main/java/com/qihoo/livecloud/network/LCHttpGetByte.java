/*
 * Byte-response counterpart of the GET retry wrapper. It intercepts the base request's callback,
 * counts each getByte call and retries on failure while the count is at most the limit. It then
 * hands success data, or the final error code and data, to the caller's callback.
 */
package com.qihoo.livecloud.network;

/**
 * get pb 请求封装
 *
 */
public class LCHttpGetByte extends LiveCloudHttp implements HttpByteCallBack {

    private HttpByteCallBack mCallBack;

    private LiveCloudHttpParam mParam;

    private int maxRetryTimes = 3;

    private int mCurrRetryTimes = 0;

    public LCHttpGetByte(String url, LiveCloudHttpParam param, HttpByteCallBack callBack) {
        super(url, param, null);
        this.mCallBack = callBack;
        this.mParam = param;

        super.setCallBack(this);
        init();
    }

    private void init() {
        if (mParam != null) {
            int retryTimes = mParam.getRetryTimes();
            // Zero or negative retry counts keep the default of 3.
            if (retryTimes > 0) {
                maxRetryTimes = retryTimes;
            }
        }

        mCurrRetryTimes = 0;
    }

    @Override
    public void getByte() {
        // With the default limit of 3, four getByte calls run before onFailed reports: counts 1, 2
        // and 3 retry, and count 4 reports.
        mCurrRetryTimes++;
        super.getByte();
    }

    @Override
    public void onSuccess(byte[] data) {
        if (mCallBack != null) {
            mCallBack.onSuccess(data);
        }
    }

    @Override
    public void onFailed(int errCode, byte[] data) {
        // 未超过重试次数时重试，否则回调失败
        if (mCurrRetryTimes <= maxRetryTimes) {
            getByte();
        } else if (mCallBack != null) {
            mCallBack.onFailed(errCode, data);
        }
    }
}
