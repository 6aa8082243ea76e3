/*
 * Lazily creates one shared plugin, registered as "tools" with the version from Stats. The
 * synchronized getInstance stops concurrent first calls from creating two instances.
 */
package com.qihoo.livecloud.upload;

import com.qihoo.livecloud.plugin.ILiveCloudPlugin;
import com.qihoo.livecloud.tools.Stats;

public class QHVCUploadPlugin extends ILiveCloudPlugin {
	private static QHVCUploadPlugin sInstance = null;
	
	protected QHVCUploadPlugin() {
		super("tools",Stats.getVersion());
	}

	public static synchronized QHVCUploadPlugin getInstance() {
		if (sInstance == null) {
			sInstance = new QHVCUploadPlugin();
		}
		return sInstance;
	}
}
