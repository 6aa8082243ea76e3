/*
 * Downloads, verifies and unpacks native plugin packages into per-ABI directories under the app's
 * files dir. The update flow calls its steps in order: fetch and parse a JSON config for the
 * plugin's tag and version, stream the zip to a temp path with progress, compare its MD5, wipe the
 * old plugin dir, unzip into it, confirm the expected file names appeared, then drop the temp zip.
 * Download progress is scaled to 0–95 and unzipping moves it from 95 to at most 99, leaving 100 to
 * the caller. Plugin ids are ints, and only 0 ("player") has a tag.
 */
package com.qihoo.livecloud.plugin.core;

import com.qihoo.livecloud.plugin.base.network.HttpClient;
import com.qihoo.livecloud.plugin.base.network.HttpResponse;
import com.qihoo.livecloud.plugin.base.network.HttpUtils;
import com.qihoo.livecloud.plugin.base.network.request.InputStreamRequest;
import com.qihoo.livecloud.plugin.base.network.request.JsonRequest;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.utils.FileUtils;
import com.qihoo.livecloud.utils.PlayerLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginDownloadHelper {

    /**
     * A declared length of 1024 bytes or less, or over 50 MiB, is rejected before anything is
     * written.
     */
    private static final int MIN_PLUGIN_SIZE = 1024;
    private static final int MAX_PLUGIN_SIZE = 50 * 1024 * 1024;

    /**
     * Share of the progress bar given to the download; unzipping uses the rest, up to 99.
     */
    private static final int PROGRESS_DOWNLOAD_MAX = 95;

	/**
	 * Returns <parent of filesDir>/lib. When the files dir sits under a path containing
	 * /Plugin/<pkg>/data/<pkg>, it climbs two more levels so the lib dir of that outer location is
	 * used instead.
	 */
	public static String getDefaultPluginDir() {
		String packageName = PluginConfig.getAppContext().getPackageName();
		File path = PluginConfig.getAppContext().getFilesDir().getParentFile();
		if (path.getAbsolutePath().contains("/Plugin/" + packageName + "/data/" + packageName)) {
			path = path.getParentFile().getParentFile();
		}
		return new File(path, "lib").getAbsolutePath();
	}

    /**
     * Root plugin dir, <filesDir>/plugin/<abi>/, created on every call so callers can write into
     * it right away.
     */
    private static String getPluginDir() {
        String path = PluginConfig.getAppContext().getFilesDir().getAbsolutePath() + File.separator
             + "plugin" + File.separator + PluginAbiHelper.getCurrentAbi(PluginConfig.getAppContext()) + File.separator;
        FileUtils.createDir(path);
        return path;
    }

    /**
     * Per-plugin dir, e.g. <filesDir>/plugin/<abi>/player/. It always ends with a separator, which
     * unzipPluginFile relies on when it joins entry names by plain concatenation and later strips
     * the prefix.
     */
    static String getPluginDir(int plugin) {
        String path = getPluginDir() + getPluginTag(plugin) + File.separator;
        FileUtils.createDir(path);
        return path;
    }

    /**
     * Only id 0 is known; any other id throws IllegalArgumentException, so every path, config and
     * pref-key helper built on the tag throws too.
     */
    public static String getPluginTag(int plugin) {
        switch (plugin) {
            case 0: // player plugin
                return "player";
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * For the player, everything from the first underscore of the SDK version is cut, so
     * "1.2.3_abc" becomes "1.2.3"; with no underscore, or one at index 0, the string is kept
     * whole.
     */
    public static String getPluginVersion(int plugin) {
        switch (plugin) {
            case 0: // player plugin
                String ret = Stats.getVersion();
                int end = ret.indexOf("_");
                if (end > 0) {
                    ret = ret.substring(0, end);
                }
                return ret;
            default:
                return "1.0.0";
        }
    }

    /**
     * The zip sits beside the plugin dir, not inside it, so deleteOldPlugin can wipe that dir
     * without losing a verified download.
     */
    static String getPluginTmpPath(int plugin) {
        return getPluginDir() + getPluginTag(plugin) + ".zip";
    }

    static String getPluginConfig(int plugin) {
        // For the player at version 1.2.3 this gives android_plugin_player_1.2.3.cfg, appended to
        // the config base URL.
        String config = String.format("android_plugin_%s_%s.cfg", getPluginTag(plugin), getPluginVersion(plugin));
        return PluginConfig.URL_PLUGIN_CONFIG + config;
    }

    /**
     * Fetches the config synchronously, with tag and version also sent as parameters; returns null
     * when there is no response or the body is not valid JSON.
     */
    static JSONObject downloadUpdateConfig(int plugin) {

        Map<String, String> params = new HashMap<>();
        params.put("plugin", getPluginTag(plugin));
        params.put("plugin_version", getPluginVersion(plugin));

        String url = HttpUtils.formatUrlByMethod(getPluginConfig(plugin), params);
        JsonRequest httpGet = new JsonRequest(url, null);
        HttpResponse response = HttpClient.addRequestSync(httpGet);
        if (response != null) {
            try {
                return new JSONObject(response.getString());
            } catch (JSONException e) {
                PlayerLogger.e("LiveCloudPlugin", "plugin config parse failed");
            }
        }
        return null;
    }

    /**
     * Values picked out of the config for the current ABI; version holds the local plugin version,
     * not a value read from the config.
     */
    static class UpdatePluginConfig {

        public UpdatePluginConfig(String _url, String _md5, String _version, int _rate, List<String> _files) {
            url = _url;
            md5 = _md5;
            version = _version;
            rate = _rate;
            files = _files;
        }

        public String url;
        public String md5;
        public String version;
        public int rate;
		public List<String> files;
    }

    /**
     * Expects {"data": {"<abi>": {"url", "md5", "files": [...], optional "rate"}}}. Any missing
     * key or wrong type ends in null through the catch-all. rate defaults to 100 when absent; when
     * present but not numeric, optInt yields 0.
     */
    static UpdatePluginConfig parseUpdateConfig(JSONObject json, int plugin) {
        try {
            String version = getPluginVersion(plugin);
            JSONObject data = json.getJSONObject("data");
            JSONObject pjsonobject = data.getJSONObject(PluginAbiHelper.getCurrentAbi(PluginConfig.getAppContext()));
            String url = pjsonobject.getString("url").trim();
			String md5 = pjsonobject.getString("md5");

			int rate = 100;
            if (pjsonobject.has("rate")) {
                rate = pjsonobject.optInt("rate");
            }
			List<String> files = new ArrayList<String>();
			JSONArray filelist = pjsonobject.getJSONArray("files");
			for (int i = 0; i < filelist.length(); i++) {
				files.add(filelist.getString(i));
			}
            return new UpdatePluginConfig(url, md5, version, rate, files);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Streams the response body to the temp zip in 4 KiB chunks, reporting progress and checking
     * for cancellation; true only when the whole body was written. Any exception, cancellation,
     * out-of-range length or undeletable old zip returns false.
     */
    static boolean downloadPluginZip(int plugin, String url, PluginDownloadListener listener) {
        InputStream input = null;
		FileOutputStream out = null;
        try{
        	InputStreamRequest isRequest = new InputStreamRequest(url, null);
        	HttpResponse resp = HttpClient.addRequestSync(isRequest);
        	if (resp == null) {
        		return false;
        	}

            long length = resp.getContentLength();
            // OkHttp reports -1 when the server sent no length; then the size check is skipped and
            // progress can't be scaled.
            if (length != -1 && (length <= MIN_PLUGIN_SIZE || length > MAX_PLUGIN_SIZE)) {
                return false;
            }

            File file = new File(getPluginTmpPath(plugin));
            // If the stale zip survives delete, the download gives up rather than write over a
            // file it could not remove.
            if (file.exists()) {
                file.delete();
                if (file.exists()) {
                    return false;
                }
            } else if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();

            out = new FileOutputStream(file);
        	input = resp.getByteStream();
					
            final int BUFFER_SIZE = 4096;
            byte[] buffer = new byte[BUFFER_SIZE];

            int len;
            int process = 0;
            long lastTime = 0;
			while ((len = input.read(buffer)) != -1) {
                // Cancellation is checked after every read; returning here leaves a partial zip,
                // whose stream the finally block closes and which the next run deletes.
                if (listener.isCancelled()) {
                	return false;
                }

    			out.write(buffer,0, len);
    			
                process += len;
                long currTime = System.currentTimeMillis();
                // Progress fires at most every 250 ms, plus once when the count reaches the
                // declared length so the bar ends at 95; abs keeps a backwards clock jump from
                // stalling updates.
                if (Math.abs(currTime - lastTime) > 250 || length == process) {
                    lastTime = currTime;
                    listener.onProgress(calcDownloadProcess(length, process));
                }
            }
            
            /*当未知总下载文件长度时，界面不刷新，此时填充一个较大值*/
            if (-1 == length){
            	listener.onProgress(PROGRESS_DOWNLOAD_MAX);
            }
            out.flush();
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            close(input);
            close(out);
        }
    }

    /**
     * Scales bytes to 0–95 in long arithmetic, e.g. 1,000,000 of 2,000,000 gives
     * 95*1,000,000/2,000,000 = 47; a non-positive length yields 1.
     */
    private static int calcDownloadProcess(long length, long download) {
        if (length <= 0) {
            return 1;
        }

        return (int) (PROGRESS_DOWNLOAD_MAX * download / length);
    }

    /**
     * Closes quietly, so cleanup in a finally block never replaces the method's result with an
     * exception.
     */
    private static void close(InputStream input) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
        }
    }
    
    private static void close(OutputStream out) {
        try {
            if (out != null) {
            	out.close();
            }
        } catch (IOException e) {
        }
    }

	/**
	 * Hashes the file and compares case-insensitively; any exception counts as a mismatch.
	 */
	static boolean checkFileMd5Same(String fileUrl, String md5) {
		boolean bret = false;
		try {
			String md5ret = MD5.encryptMD5(new File(fileUrl));
			if (md5.equalsIgnoreCase(md5ret)) {
				bret = true;
			}
		} catch (Exception e) {
            e.printStackTrace();
		}
		return bret;
	}

	/**
	 * Removes the whole per-plugin dir. getPluginDir(plugin) recreates it first, so it normally
	 * exists here and is deleted, and unzipPluginFile recreates it afterwards; true when nothing
	 * was there.
	 */
	static boolean deleteOldPlugin(int plugin) {
		boolean isDelete = false;
		String dirPath = getPluginDir(plugin);
		File dirFile = new File(dirPath);
		if (dirFile.exists()) {
			if (dirFile.isDirectory()) {
				isDelete = deleteRecursive(dirFile);
			}
		} else
			isDelete = true;
		return isDelete;
	}

	/**
	 * Depth first: children go before the parent, since File.delete fails on a non-empty dir.
	 * Child results are ignored; only the top delete decides the return value.
	 */
	private static boolean deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		}

		return fileOrDirectory.delete();
	}

	/**
	 * Extracts every entry into fileDir and appends each extracted file's relative path to files;
	 * returns false on any I/O error, keeping the files extracted so far. fileDir must end with a
	 * separator because entry names are appended to it directly.
	 */
	static boolean unzipPluginFile(PluginDownloadListener listener, String filePath, String fileDir, List<String> files) {
		listener.onProgress(95);
		File file = new File(filePath);
		File dir = new File(fileDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		int process = 95;
		FileInputStream inputStream = null;
		ZipInputStream zipInputStream = null;
		FileOutputStream fileOutput = null;
		ZipEntry zipEntry;
		byte[] zipbuffer = new byte[4096];
		try {
			inputStream = new FileInputStream(file);
			zipInputStream = new ZipInputStream(inputStream);
			zipEntry = zipInputStream.getNextEntry();
			while (zipEntry != null) {
				String filedir = zipEntry.getName();
				// Entries whose name contains "../" are skipped instead of written.
				if (filedir != null && filedir.contains("../")) {
					zipEntry = zipInputStream.getNextEntry();
					continue;
				}
				if (zipEntry.isDirectory()) {
					File dirZip = new File(fileDir + zipEntry.getName());
					if (!dirZip.exists()) {
						PlayerLogger.d("LiveCloudPlugin", "unzip dir name is " + fileDir + zipEntry.getName());
						dirZip.mkdirs();
					}
				} else {
					// Each file is written to name.tmp and renamed only once complete, so a
					// half-written file never appears under its final name.
					File realfile = new File(fileDir + zipEntry.getName() + ".tmp");
					if (realfile.exists()) {
						realfile.delete();
					}

					fileOutput = new FileOutputStream(realfile.getAbsolutePath());
					int count = 0;
					PlayerLogger.d("LiveCloudPlugin", "unzip file name is " + fileDir + zipEntry.getName());
					while ((count = zipInputStream.read(zipbuffer, 0, zipbuffer.length)) != -1) {
						fileOutput.write(zipbuffer, 0, count);
					}
					fileOutput.flush();
					fileOutput.close();
					// Nulled after close so the finally block doesn't close it a second time.
					fileOutput = null;
					zipInputStream.closeEntry();
					File finalfile = new File(fileDir + zipEntry.getName());
					if (finalfile.exists()) {
						finalfile.delete();
					}
					if (realfile.renameTo(finalfile)) {
						// Records the path relative to fileDir, e.g. <fileDir>libfoo.so becomes
						// libfoo.so; directory entries are never recorded.
						files.add(finalfile.getAbsolutePath().substring(fileDir.length()));
						// Each file adds 1 from 95, capped at 99: four files give 96, 97, 98, 99,
						// and any later files stay at 99.
						listener.onProgress(++process < 100 ? process : 99);
					} else {
						throw new IOException("rename failed");
					}

				}
				zipEntry = zipInputStream.getNextEntry();
			}
		} catch (Exception e) {
			PlayerLogger.e("LiveCloudPlugin", "Unzip player plugin file, " + e.getMessage());
			return false;
		} finally {
			close(inputStream);
			close(zipInputStream);
			close(fileOutput);
		}
		return true;
	}

	/**
	 * True when every name in list2 occurs in list1; extra entries in list1 are allowed. Both null
	 * counts as equal, one null does not.
	 */
	static boolean checkZipFilesSame(List<String> list1, List<String> list2) {
		if (list1 == null && list2 == null) {
			return true;
		} else if (list1 != null && list2 != null){
			for (String it : list2){
				if (list1.indexOf(it) < 0) {
					return false;
				}
			}
			return true;
		} else{
			return false;
		}
	}

	/**
	 * Removes the downloaded zip; true if it was already gone, false if the path is a directory or
	 * delete fails.
	 */
	static boolean deleteTempPlugin(int plugin) {
		boolean isDelete = false;
		String dirPath = getPluginTmpPath(plugin);
		File deleteFile = new File(dirPath);
		if (deleteFile.exists()) {
			if (deleteFile.isFile()) {
				isDelete = deleteFile.delete();
			}
		} else
			isDelete = true;
		return isDelete;
	}
}
