/*
 * Mutable holder of request settings, read by LiveCloudHttp and the retry wrappers. Setters store
 * the given maps by reference, and no value is validated.
 */
package com.qihoo.livecloud.network;

import java.util.HashMap;

public class LiveCloudHttpParam {

	/**
	 * Milliseconds used for both the connect and the read timeout; left at 0, it is passed to
	 * HttpURLConnection as no timeout.
	 */
	private int mTimeout;

	private int mRetryTimes;
	private boolean mChunkMode;
	/**
	 * Query-string pairs for both GET and POST. Values are appended through string conversion
	 * without encoding.
	 */
	private HashMap<String, ?> mParameter;
	private HashMap<String, String> mPostParameter;
	private HashMap<String, String> mRequestProperty;

	public void setTimeout(int timeout) {
		mTimeout = timeout;
	}

	public int getTimeout() {
		return mTimeout;
	}

	public void setParameter(HashMap<String, ?> parameter) {
		mParameter = parameter;
	}

	public HashMap<String, ?> getParameter() {
		return mParameter;
	}

	public void setPostParameter(HashMap<String, String> parameter) {
		mPostParameter = parameter;
	}

	public HashMap<String, String> getPostParameter() {
		return mPostParameter;
	}

	public void setRetryTimes(int times) {
		mRetryTimes = times;
	}

	public int getRetryTimes() {
		return mRetryTimes;
	}

	public void setRequestProperty(HashMap<String, String> property) {
		mRequestProperty = property;
	}

	public HashMap<String, String> getRequestProperty() {
		return mRequestProperty;
	}

	public void setUseChunkMode(boolean chunkMode) {
		this.mChunkMode = chunkMode;
	}

	public boolean isUseChunkMode() {
		return mChunkMode;
	}
}
