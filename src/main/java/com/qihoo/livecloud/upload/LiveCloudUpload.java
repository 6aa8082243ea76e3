/*
 * Static entry points for uploads, log upload and network speed tests. File and data uploads each
 * create a fresh LiveCloudUploadManager, start it and return it as the caller's
 * LiveCloudUploadEvent handle. Before that, a non-null config triggers the first speed test of the
 * shared NetworkSpeedTest singleton. Speed-test state and the sorted domain list are read back
 * from the same singleton.
 */
package com.qihoo.livecloud.upload;

import android.content.Context;

import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.upload.config.SDKUploadControl;
import com.qihoo.livecloud.upload.core.LiveCloudUploadManager;
import com.qihoo.livecloud.upload.net.NetworkSpeedTest;
import com.qihoo.livecloud.upload.utils.UploadLogger;

import java.io.File;

/**
 * 云端上传的入口类
 */

public class LiveCloudUpload {
	public static final int SPEED_TEST_STATE_UNKOWN = 0;
	public static final int SPEED_TEST_STATE_DOING = 1;
	public static final int SPEED_TEST_STATE_DONE = 2;

	/**
	 * 获取分块上传 并发数
	 * @param fileSize
	 * @return
     */
	public static int getParallel(long fileSize) {
		// Parses the cloud control JSON on every call. Files larger than the threshold times 1000
		// get the configured queue count and others get 0; with a threshold of 5000, a size of
		// 6000000 returns the queue count and 5000000 returns 0.
		SDKUploadControl control = SDKUploadControl.fromJsonString(CloudControlManager.getInstance().getConfigJson());
		if (fileSize > control.getFileSizeThreshhold() * 1000) {
			return control.getQueueNum();
		}
		return 0;
	}

	/**
	 * 上传文件
	 * @param uploadFile 上传的文件
	 * @param token 上传令牌
	 * @param param 上传配置信息（可为null）
     * @param uploadListener 不需要监听（可为null）
     * @return
     */
	public static LiveCloudUploadEvent uploadFile(File uploadFile, String token, LiveCloudUploadConfig param, OnUploadListener uploadListener) {
		checkHasSpeedTest(param);
		LiveCloudUploadManager manager = new LiveCloudUploadManager();
		// The manager itself is returned, so the caller controls this upload through it.
		manager.uploadFile(uploadFile, token, param, uploadListener);
		return manager;
	}

	/**
	 * 上传data
	 * @param data 上传内容
	 * @param fileName 文件名
	 * @param token 上传令牌
	 * @param param 上传配置信息（可为null）
     * @param uploadListener 不需要监听（可为null）
     * @return
     */
	public static LiveCloudUploadEvent uploadData(final byte[] data, final String fileName, String token, LiveCloudUploadConfig param, OnUploadListener uploadListener) {
		checkHasSpeedTest(param);
		LiveCloudUploadManager manager = new LiveCloudUploadManager();
		manager.upload(data, fileName, token, param, uploadListener);
		return manager;
	}

	/**
	 * 上传日志文件
	 * @param param 上传配置信息（可为null）
     * @param uploadListener 不需要监听（可为null）
     * @return
     */
	public static LiveCloudUploadEvent uploadLog(LiveCloudUploadConfig param, OnUploadListener uploadListener) {
		// Uses the context held by Stats rather than one passed in.
		return UploadLogger.uploadLog(Stats.getContext(), param, uploadListener);
	}

	/**
	 * 测速
     */
	public static void startNetworkSpeedTest(Context context, LiveCloudUploadConfig param) {
		NetworkSpeedTest network = NetworkSpeedTest.getInstance();
		network.setContext(context);
		network.startNetSpeed(param);
	}

	/**
	 * 测速状态
     */
	public static int getSpeedTestState() {
		return NetworkSpeedTest.getInstance().getSpeedTestState();
	}

	/**
	 * 获取测速完成后的地址列表
	 * @return
     */
	public static String[] getSortDomainList() {
		return NetworkSpeedTest.getInstance().getSortDomainList();
	}

	private static void checkHasSpeedTest(LiveCloudUploadConfig param) {
		// A null config skips the speed test, so uploads without a config go straight to the
		// manager.
		if (param == null) return;

		NetworkSpeedTest test = NetworkSpeedTest.getInstance();
		test.firstSpeedTest(param);
	}

	/**
	 * 设置默认的上传域名
	 * @param domain
     */
	public static void setUploadDefaultDomainNames(String domain) {
		Stats.setUploadDefaultDomainNames(domain);
	}
}
