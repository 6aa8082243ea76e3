/*
 * Builds and creates the log directory path, under the app's files directory when there is a
 * context and under external storage otherwise.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * 目录工具类
 *
 */
public class DirUtil {

	private static final String ROOT = "LiveCloud";
	
	private static String getRoot() {
		return new File(Environment.getExternalStorageDirectory(), ROOT).getAbsolutePath();
	}
	
	public static String getLogDir(String bid) {
		return getLogDir(null, bid);
	}

	/**
	 * With a context the directory lies in the app's files directory, which needs no permission.
	 */
	public static String getLogDir(Context context, String bid) {
		// For example, bid abc with a context gives filesDir/LiveCloud/Log/abc/, and a null or
		// empty bid stops at Log/. The separator is appended because File drops a trailing one.
		String root = context != null ? new File(context.getFilesDir(), ROOT).getAbsolutePath() : getRoot();
		File dir = new File(root, "Log" + File.separator);
	    if (!TextUtils.isEmpty(bid)) {
	    	dir = new File(dir, bid + File.separator);
	    }
	    dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

}
