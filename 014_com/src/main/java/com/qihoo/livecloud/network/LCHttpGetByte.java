/*
 * Byte-array counterpart of LCHttpGet. getByte() counts an attempt and starts a new LiveCloudHttp
 * byte GET with this object as its byte callback, and onFailed() repeats that until the count
 * exceeds maxRetryTimes.
 */
package com.qihoo.livecloud.network;

import com.qihoo.livecloud.tools.Logger;

public class LCHttpGetByte implements HttpByteCallBack {
	static final String TAG = "LCHttpGet";
	private String mUrl;
	private HttpByteCallBack mCallBack;
	private LiveCloudHttpParam mParam;
	private int maxRetryTimes = 3;
	private int mCurrRetryTimes = 0;

	public LCHttpGetByte(String url, LiveCloudHttpParam param, HttpByteCallBack callBack) {
		mCallBack = callBack;
		mParam = param;
		mUrl = url;

		init();
	}

	private void init() {
		if (mParam != null) {
			// Only a positive retry count from the param replaces the default 3; zero or a
			// negative count keeps it.
			int retryTimes = mParam.getRetryTimes();
			if (retryTimes > 0) {
				maxRetryTimes = retryTimes;
			}
		}
		mCurrRetryTimes = 0;
	}

	public void getByte() {
		mCurrRetryTimes++;
		new LiveCloudHttp(mUrl, mParam, null, this).getByte();
	}

	@Override
	public void onSuccess(byte[] data) {
		if (mCallBack != null) {
			mCallBack.onSuccess(data);
		}
	}

	@Override
	public void onFailed(int errCode, byte[] data) {
		Logger.i(TAG, "onFailed  mCurrRetryTimes = " + mCurrRetryTimes);
		if (mCurrRetryTimes <= maxRetryTimes) {
			getByte();
		} else if (mCallBack != null) {
			mCallBack.onFailed(errCode, data);
		}
	}
}
