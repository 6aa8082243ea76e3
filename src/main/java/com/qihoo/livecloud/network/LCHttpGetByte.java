/*
 * Does the same retry wrapping as LCHttpGet but for byte-array responses: getByte() counts an
 * attempt and sends a byte request with this object as its callback, and a failure resends until
 * the limit is passed.
 */
package com.qihoo.livecloud.network;

import com.qihoo.livecloud.tools.Logger;

public class LCHttpGetByte implements HttpByteCallBack {

    /**
     * Uses the same log tag as LCHttpGet, so both classes log under one name.
     */
    static final String TAG = "LCHttpGet";

    private HttpByteCallBack mCallBack;
    private LiveCloudHttpParam mParam;
    private String mUrl;
    /**
     * Defaults to 3 and is replaced by the parameter's retry count only when that count is
     * positive.
     */
    private int maxRetryTimes;
    private int mCurrRetryTimes;

    public LCHttpGetByte(String mUrl, LiveCloudHttpParam mParam, HttpByteCallBack mCallBack) {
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
        this.mCurrRetryTimes = 0;
    }

    public void getByte() {
        mCurrRetryTimes++;
        new LiveCloudHttp(mUrl, mParam, null, this).getByte();
    }

    @Override
    public void onSuccess(byte[] result) {
        if (mCallBack != null) {
            mCallBack.onSuccess(result);
        }
    }

    @Override
    public void onFailed(int errCode, byte[] result) {
        Logger.i(TAG, "onFailed  mCurrRetryTimes = "+mCurrRetryTimes+", url: " + mUrl);
        // With the default of 3, four requests are sent before the caller's onFailed receives the
        // last attempt's error code and bytes.
        if (mCurrRetryTimes <= maxRetryTimes) {
            getByte();
        } else if (mCallBack != null) {
            mCallBack.onFailed(errCode, result);
        }
    }
}
