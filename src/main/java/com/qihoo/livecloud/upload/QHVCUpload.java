/*
 * Mirrors LiveCloudUpload under another name and forwards each call unchanged. QHVC configs are
 * passed where LiveCloudUploadConfig is expected, and the upload handles that come back are cast
 * to QHVCUploadEvent.
 */
package com.qihoo.livecloud.upload;

import android.content.Context;

import java.io.File;

/**
 * 云端上传的入口类
 */

public class QHVCUpload {
	/**
	 * Same values as the constants of LiveCloudUpload.
	 */
	public static final int SPEED_TEST_STATE_UNKOWN = 0;
	public static final int SPEED_TEST_STATE_DOING = 1;
	public static final int SPEED_TEST_STATE_DONE = 2;
	
	public static int getParallel(long fileSize) {
		return LiveCloudUpload.getParallel(fileSize);
	}

	public static QHVCUploadEvent uploadFile(File uploadFile, String token, QHVCUploadConfig param, OnUploadListener uploadListener) {
		// The cast succeeds only if the object returned by LiveCloudUpload is a QHVCUploadEvent;
		// otherwise a ClassCastException is thrown.
		return (QHVCUploadEvent) LiveCloudUpload.uploadFile(uploadFile, token, param, uploadListener);
	}

	public static QHVCUploadEvent uploadData(final byte[] data, final String fileName, String token, QHVCUploadConfig param, OnUploadListener uploadListener) {
		return (QHVCUploadEvent) LiveCloudUpload.uploadData(data, fileName, token, param, uploadListener);
	}

	public static QHVCUploadEvent uploadLog(QHVCUploadConfig param, OnUploadListener uploadListener) {
		// The same cast applies to the handle from UploadLogger.uploadLog.
		return (QHVCUploadEvent) LiveCloudUpload.uploadLog(param, uploadListener);
	}
	
	public static void startNetworkSpeedTest(Context context, QHVCUploadConfig param) {
		LiveCloudUpload.startNetworkSpeedTest(context, param);
	}

	public static int getSpeedTestState() {
		return LiveCloudUpload.getSpeedTestState();
	}

	public static String[] getSortDomainList() {
		return LiveCloudUpload.getSortDomainList();
	}
	
	public static void setUploadDefaultDomainNames(String domain) {
		LiveCloudUpload.setUploadDefaultDomainNames(domain);
	}
}
