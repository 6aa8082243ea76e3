package com.qihoo.livecloud.tools;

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
	
	/**
	 * A non-empty bid adds a subdirectory; the directories are created and the path ends with a
	 * separator.
	 */
	public static String getLogDir(String bid) {
		File dir = new File(getRoot(), "Log" + File.separator);
	    if (!TextUtils.isEmpty(bid)) {
	    	dir = new File(dir, bid + File.separator);
	    }
	    dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

}
