/*
 * Handles the first request of a block upload and routes its reply back to the upload manager. A
 * non-empty reply that parses resets block progress to the server's block count and starts the
 * transport phase. An empty or unparseable reply, or any failure other than 401, makes the manager
 * start the block upload again, while 401 ends the upload as failed.
 */
package com.qihoo.livecloud.upload.blockupload;

import android.text.TextUtils;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LiveCloudHttp;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.upload.bean.ObjectRequestResult;
import com.qihoo.livecloud.upload.core.LiveCloudUploadManager;
import com.qihoo.livecloud.upload.utils.UploadLogger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 分块上传 第一步 执行client端和server端数据对接
 */

public class LiveCloudBlockUploadStep1 extends LiveCloudHttp implements HttpCallBack {
	private String mUrl;
	private LiveCloudUploadManager mManager;
	/**
	 * Set by the caller and only read here, for the data dots.
	 */
	private AtomicInteger mCurrRetry = new AtomicInteger(0);

	public LiveCloudBlockUploadStep1(LiveCloudUploadManager manager, String url, LiveCloudHttpParam httpParam) {
		super(url, httpParam);
		mUrl = url;
		mManager = manager;
		setCallBack(this);
	}

	public void setCurrRetry(int n) {
		mCurrRetry.set(n);
	}
	
	public int getCurrRetry() {
		return mCurrRetry.get();
	}
	
	@Override
	public void post() {
		super.post();
	}

	@Override
	public void onSuccess( String result) {
		// Each callback first unregisters this request from the manager before choosing the next
		// step.
		mManager.removeHttp(this);
		mManager.notifyUploadDataDot(2, 0, -1, getCurrRetry(), mUrl);
		if (TextUtils.isEmpty(result)) {
			mManager.startBlockUpload();
		} else {
			ObjectRequestResult objectRequestResult = ObjectRequestResult.fromJson(result);
			if (objectRequestResult != null) {
				mManager.resetBlockProgress(objectRequestResult.block_num); // block_num 取自服务器返回的结果
				mManager.startBlockUploadTransport(objectRequestResult);
			} else {
				mManager.startBlockUpload();
			}
		}
	}

	@Override
	public void onFailed(int errCode, String errMessage) {
		mManager.removeHttp(this);
		mManager.notifyUploadDataDot(2, errCode, -1, getCurrRetry(), mUrl);
		// 401 is the only code treated as final; every other code restarts the first step.
		if (errCode == 401) {
			mManager.uploadFailed(errCode, errMessage);
			mManager.notifyUploadDataDot(6, errCode, -2, getCurrRetry(), mUrl);
		}else {
			mManager.startBlockUpload();
		}
		UploadLogger.e("Upload", "Upload, LiveCloudBlockUploadStep1 failed, errCode: " + errCode + ", errMessage: " + errMessage);
	}

	@Override
	public void onProgressAdd(int addSize) {}
}
