/*
 * Overrides get() so every attempt, retries included, is a POST; post() is only an alias.
 */
package com.qihoo.livecloud.network;

public class LCHttpPost extends LCHttpGet {
	public LCHttpPost(String url, LiveCloudHttpParam param, HttpCallBack callBack) {
		super(url, param, callBack);
	}

	public void get() {
		mCurrRetryTimes++;
		new LiveCloudHttp(mUrl, mParam, this).post();
	}

	public void post() {
		get();
	}
}
