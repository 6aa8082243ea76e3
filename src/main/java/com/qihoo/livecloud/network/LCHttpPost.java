/*
 * Reuses LCHttpGet's retry counting and callback forwarding but sends POST requests instead.
 */
package com.qihoo.livecloud.network;

import com.qihoo.livecloud.tools.Logger;

public class LCHttpPost extends LCHttpGet {

    public LCHttpPost(String mUrl, LiveCloudHttpParam mParam, HttpCallBack mCallBack) {
        super(mUrl, mParam, mCallBack);
    }

    /**
     * onFailed in the parent class calls get(), so this override makes every retry a POST as well.
     */
    @Override
    public void get() {
        mCurrRetryTimes++;
        Logger.d(TAG, "send LCHttpPost, url: " + mUrl + ", mCurrRetryTimes: " + mCurrRetryTimes);
        new LiveCloudHttp(mUrl, mParam, this).post();
    }

    public void post() {
        get();
    }

}
