/*
 * Singleton plugin wrapper for the "tools" native library, built on ILiveCloudPlugin. When the
 * instance is first created, it checks whether the library is already loaded in the app or must
 * come from an installed plugin. After a download finishes, a proxy callback loads the plugin. On
 * success it runs the work that RunnableManager queued while the library was missing.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;

import com.qihoo.livecloud.plugin.ILiveCloudPlugin;

public class QHVCToolsPlugin extends ILiveCloudPlugin {

	private static QHVCToolsPlugin sInstance = null;
	
	protected QHVCToolsPlugin() {
		super("tools", Stats.getVersion());
	}
	
	/**
	 * When the library is not loaded, the default plugin is marked as not installed. When it is
	 * loaded and a plugin is installed, the plugin is loaded straight away.
	 */
	public synchronized static QHVCToolsPlugin getInstance() {
		if (sInstance == null) {
			sInstance = new QHVCToolsPlugin();
			//如果sdk本地没有库则从插件拿
			if (!Stats.isSoLoaded()) {
				sInstance.setDefaultPluginInstalled(false);
			} else if (sInstance.isPluginInstalled()) {
				sInstance.loadPlugin();
			}
		}
		return sInstance;
	}
	@Override
	public int loadPlugin() {
		int ret = super.loadPlugin();
		// A base result of 0 counts as success only if Stats then reports the library loaded;
		// otherwise the failure is reported and 11 is returned.
		if (ret == 0) {
			boolean isSoLoaded = Stats.isSoLoaded();
			if (isSoLoaded) {
				return ret;
			} else {
				Logger.d("LiveCloudPlugin", "tools library load faild when getversion");
				
				SoErrorReport.report(SoErrorReport.KEY_PLUGIN_TOOLS_LOAD_SO, 11, false, false);
				ret = 11;
			}
		}
		return ret;
	}
	@Override
	public int checkInstallOrUpdatePlugin(Context context, ILiveCloudPlugin.PluginDownloadListener downloadListener, ILiveCloudPlugin.PluginCallback callback) {
		// Forwards each event to the caller's callback when it is not null, and adds a
		// load-and-resume step on completion.
		ILiveCloudPlugin.PluginCallback pluginCallbackProxy = new ILiveCloudPlugin.PluginCallback() {
			
			@Override
			public void onStart(Context context) {
				if (callback != null) {
					callback.onStart(context);
				}
			}
			
			@Override
			public void onProgress(Context context, int progress) {
				if (callback != null) {
					callback.onProgress(context, progress);
				}
			}
			
			@Override
			public void onComplete(Context context, boolean isUpdate, int result) {
				if (callback != null) {
					callback.onComplete(context, isUpdate, result);
				}
				
				// Only result 0 triggers loading; any other result is just logged.
				if (result == 0) {
					int ret = QHVCToolsPlugin.getInstance().loadPlugin();
					if (ret == 0) {
						Logger.d("LiveCloudPlugin", "proxy tools library load success");
						
						// 恢复在插件加载完成前被阻塞的interface的执行
						RunnableManager.getInstance().runAll();
					} else {
						Logger.e("LiveCloudPlugin", "proxy tools library load failed, ret=" + ret);
					}
				} else {
					Logger.e("LiveCloudPlugin", "proxy tools library download failed, ret=" + result);
				}
			}
			
			@Override
			public void onCancel(Context context) {
				if (callback != null) {
					callback.onCancel(context);
				}
			}
		};

		// 不转发downloadListener
		return super.checkInstallOrUpdatePlugin(context, null, pluginCallbackProxy);
	}
}
