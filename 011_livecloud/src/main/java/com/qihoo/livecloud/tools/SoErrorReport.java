/*
 * Gathers diagnostics about a native library load failure and sends them as a "soload" debug event
 * through Stats.notifyWithoutJni. The map records whether the library was bundled in the app or
 * came from the plugin, with its installed state and version. It also holds the device ABIs, the
 * native version, the failing step's key, the mode column of the app data directory listing and
 * the MD5 of the plugin's libtranscore.so when that file exists. Every failure while gathering or
 * sending is caught, so reporting never throws to the caller.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.livecloud.plugin.core.PluginAbiHelper;
import com.qihoo.livecloud.plugin.core.PluginConfig;
import com.qihoo.livecloud.plugin.core.PluginDownloadHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class SoErrorReport {

	static String TAG = "SoErrorReport";
	
	/**
	 * These keys name the step that failed and are sent as the "fkey" field.
	 */
	public static final String KEY_STATS_LOADLIBARAY="StatsloadLibrary";
	public static final String KEY_GPWEBRTCSETTING_LOADLIBARAY="GPWebrtcSettingsLoadLibrary";
	public static final String KEY_LOGENTRY_LOADLIBARAY="LogEntryLoadLibrary";
	public static final String KEY_CORE_ON_APP_START="coreOnAppStart";
	public static final String KEY_LOG_SET_LOGPATH="logsetlogpath";
	public static final String KEY_LOG_SET_LOG_DISPLAY="logsetlogdisplay";
	public static final String KEY_PLUGIN_LAOD_INSTALLED_SO="pluinLoadInstalledSo";
	public static final String KEY_PLUGIN_DOWNLOAD_AND_LOAD_SO="pluinDownloadAndLoadSo";
	public static final String KEY_PLUGIN_DOWNLOAD_FAILED="pluinDownloadFailed";
	public static final String KEY_PLUGIN_TOOLS_LOAD_SO="pluginToolsLoadSo";
	/**
	 * errMessage is an integer code passed as the event value; bLoadbyOnlink is sent as "relink" 1
	 * or 0.
	 */
	public static void report(String key, int errMessage,boolean bLoadbyOnlink,boolean bStaticLoadfull) {
		try {
			Map<String, String> map=new HashMap<String, String>();
			QHVCToolsPlugin vcToolsPlugin=QHVCToolsPlugin.getInstance();
			if(vcToolsPlugin.isDefaultPluginInstalled())
				map.put("soinapk", "1");
			else {
				// When the library is not bundled and bStaticLoadfull is set, nothing is reported.
				if(bStaticLoadfull)
					return;
				boolean isInstall=vcToolsPlugin.isPluginInstalled();
				map.put("isInstall", isInstall?"1":"0");
				if(isInstall)
					map.put("pluginver", vcToolsPlugin.getPluginVersion());
			}
			String abi="";
			String[] abis=PluginAbiHelper.getSystemSupportAbis();
			// Example: {"arm64-v8a", "armeabi-v7a"} becomes "arm64-v8a.armeabi-v7a." with a
			// trailing dot; a null array gives "".
			if(abis!=null)
			{
				for (int i=0;i<abis.length;i++)
				{
					abi+=abis[i];
					abi+=".";
				}
			}
			map.put("sover", Stats.getNativeVersion());
			map.put("fkey", key);
			map.put("relink",bLoadbyOnlink? "1":"0");
			map.put("abi", abi);
			map.put("filesAttri", getFilesAttri());
			// A separate try means a missing plugin directory or hashing error only drops "libmd5"
			// instead of the whole report.
			try {
				String TranscoreFileName=PluginDownloadHelper.getPluginDir("tools")+"/"+ "libtranscore.so";
				File transcoreFile=new File(TranscoreFileName);
				if(transcoreFile.exists())
				{
					map.put("libmd5", MD5.encryptMD5(transcoreFile));
				}
			} catch (Throwable ignored) {
			}

			Stats.notifyWithoutJni("debug", "soload", "405", errMessage, map);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs "ls -l" on the parent of the app's files directory and returns the first 10 characters
	 * (the type and permission column) of the first line containing "files". Any failure returns
	 * "".
	 */
	private static String getFilesAttri() {
        Process process = null;
        String path = "";
        InputStreamReader fis = null;
        BufferedReader br = null;
        try {
        	Context context=PluginConfig.getAppContext();
        	String fileDirPath=context.getFilesDir().getParentFile().getAbsolutePath();
            process = Runtime.getRuntime().exec("ls  -l " + fileDirPath);
            fis = new InputStreamReader(process.getInputStream());
            br = new BufferedReader(fis);
            String s;
            while ((s = br.readLine()) != null) {
                if (!TextUtils.isEmpty(s) && s.contains("files")) {
                	// A matching line shorter than 10 characters throws here; the catch leaves
                	// path as "".
                	path=s.substring(0,10);
                	break;
                }
            }
        } catch (Throwable t) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                fis = null;
            }
            if (br != null) {
                try {
                    br.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                br = null;
            }
        }

        return path;
    }
}
