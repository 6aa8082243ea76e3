/*
 * Adds retries to one-shot LiveCloudHttp string requests and passes results, progress and final
 * failures to the caller's callback. Each get() counts an attempt and starts a fresh LiveCloudHttp
 * with this object as its callback. Failures, including non-200 statuses, call get() again from
 * the worker thread.
 */
package com.qihoo.livecloud.network;

import com.qihoo.livecloud.tools.Logger;

public class LCHttpGet implements HttpCallBack {
	static final String TAG = "LCHttpGet";
	protected String mUrl;
	protected HttpCallBack mCallBack;
	protected LiveCloudHttpParam mParam;
	/**
	 * Retries continue while the attempt count is at most this. With the default 3, attempts 1 to
	 * 3 retry and attempt 4 reports the failure.
	 */
	protected int maxRetryTimes = 3;
	protected int mCurrRetryTimes = 0;

	public LCHttpGet(String url, LiveCloudHttpParam param, HttpCallBack callBack) {
		mCallBack = callBack;
		mParam = param;
		mUrl = url;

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

	public void get() {
		mCurrRetryTimes++;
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
		Logger.e(TAG,
				"onFailed  mCurrRetryTimes = " + mCurrRetryTimes + ", errMessage: " + errMessage);
		if (mCurrRetryTimes <= maxRetryTimes) {
			get();
		} else if (mCallBack != null) {
			mCallBack.onFailed(errCode, errMessage);
		}
	}

	@Override
	public void onProgressAdd(int add) {
		if (mCallBack != null) {
			mCallBack.onProgressAdd(add);
		}
	}
}
