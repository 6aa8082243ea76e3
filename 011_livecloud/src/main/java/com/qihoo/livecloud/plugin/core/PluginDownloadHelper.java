/*
 * Fetches, checks and unpacks plugin packages built for the device's current ABI. The methods fit
 * a sequence: downloadUpdateConfig fetches the per-plugin config JSON, parseUpdateConfig turns it
 * into an UpdatePluginConfig, and downloadPluginZip writes the zip to the getPluginTmpPath
 * location, either over HTTP or through a caller-supplied download listener. checkFileMd5Same then
 * compares the zip against the config's md5, unzipPluginFile unpacks it into the per-plugin
 * directory while collecting entry names for checkZipFilesSame, and the delete helpers clear the
 * old directory and the temp zip. Progress sent to the PluginRunningListener runs 0–95 during
 * download and 95–99 during unzipping.
 */
package com.qihoo.livecloud.plugin.core;

import android.text.TextUtils;

import com.qihoo.livecloud.plugin.ILiveCloudPlugin;
import com.qihoo.livecloud.plugin.base.network.HttpClient;
import com.qihoo.livecloud.plugin.base.network.HttpResponse;
import com.qihoo.livecloud.plugin.base.network.HttpUtils;
import com.qihoo.livecloud.plugin.base.network.request.InputStreamRequest;
import com.qihoo.livecloud.plugin.base.network.request.JsonRequest;
import com.qihoo.livecloud.plugin.base.utils.ThreadUtils;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.URLSafeBase64;
import com.qihoo.livecloud.utils.FileUtils;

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
import org.json.JSONObject;

public class PluginDownloadHelper {

    // 下载包的最小值
    private static final int MIN_PLUGIN_SIZE = 1024;
    // 下载包的最大值
    private static final int MAX_PLUGIN_SIZE = 50 * 1024 * 1024;
    // 下载进度条最大值
    private static final int PROGRESS_DOWNLOAD_MAX = 95;
    /**
     * Chunk size shared by the HTTP download loop and the unzip copy loop.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Returns "<dir>/lib", where <dir> is the parent of the app's files directory, stepping out
     * two more levels when that parent sits in a nested /Plugin/<pkg>/data/<pkg> layout.
     */
    public static String getDefaultPluginDir() {
        // when the data dir is nested as /Plugin/[pkgName]/data/[pkgName], step out two levels
        String pkgName = PluginConfig.getAppContext().getPackageName();
        File path = PluginConfig.getAppContext().getFilesDir().getParentFile();
        // Example: a parent of /x/Plugin/com.a/data/com.a becomes /x/Plugin/com.a after two
        // getParentFile calls, so the result is /x/Plugin/com.a/lib.
        if (path.getAbsolutePath().contains("/Plugin/" + pkgName + "/data/" + pkgName)) {
            path = path.getParentFile().getParentFile();
        }
        return new File(path, "lib").getAbsolutePath();
    }

    /**
     * Root of all plugin storage, <filesDir>/plugin/<abi>/. It ends in a separator so names can be
     * appended directly, and the directory is created on every call.
     */
    private static String getPluginDir() {
        String dir = PluginConfig.getAppContext().getFilesDir().getAbsolutePath() +
                File.separator + "plugin" + File.separator +
                PluginAbiHelper.getCurrentAbi(PluginConfig.getAppContext()) + File.separator;
        FileUtils.createDir(dir);
        return dir;
    }

    /**
     * The per-plugin directory also ends in a separator; unzipPluginFile depends on this, because
     * it builds paths by plain concatenation of this location and entry names.
     */
    public static String getPluginDir(String plugin) {
        String dir = getPluginDir() + plugin + File.separator;
        FileUtils.createDir(dir);
        return dir;
    }

    static String getPluginTmpPath(String plugin) {
        // The zip sits beside the plugin directory, not inside it, so deleteOldPlugin can clear
        // the directory without removing a freshly downloaded zip.
        return getPluginDir() + plugin + ".zip";
    }

    static String getPluginConfig(String plugin, String version) {
        // For plugin "abc" and version "1.0" the file name is "android_plugin_abc_1.0.cfg". It is
        // URL-safe Base64 encoded and appended to the config base URL.
        String fileName = String.format("android_plugin_%s_%s.cfg", plugin, version);
        return PluginConfig.URL_PLUGIN_CONFIG
                + URLSafeBase64.encodeToString(fileName);
    }

    /**
     * Blocks the calling thread on a synchronous request. It returns null when no response arrives
     * or the body does not parse as a JSON object, and the parse error is only logged.
     */
    static JSONObject downloadUpdateConfig(String plugin, String version) {
        Map<String, String> params = new HashMap<>();
        params.put("plugin", plugin);
        params.put("plugin_version", version);
        String url = HttpUtils.formatUrlByMethod(getPluginConfig(plugin, version), params);
        JsonRequest request = new JsonRequest(url, null);
        HttpResponse response = HttpClient.addRequestSync(request);
        if (response != null) {
            try {
                return new JSONObject(response.getString());
            } catch (Throwable e) {
                Logger.e("LiveCloudPlugin", "plugin config parse failed, e=" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Expects data.<current abi> to hold a required url, md5 and files array and an optional rate.
     * The version is copied from the argument, not read from the JSON.
     */
    static UpdatePluginConfig parseUpdateConfig(JSONObject responseJson, String plugin, String version) {
        try {
            JSONObject dataJson = responseJson.getJSONObject("data");
            JSONObject configJson = dataJson.getJSONObject(PluginAbiHelper.getCurrentAbi(
                    PluginConfig.getAppContext()));
            String url = configJson.getString("url").trim();
            String md5 = configJson.getString("md5");
            int rate = 100;
            // An absent rate means 100. A rate that is present but not numeric becomes 0 through
            // optInt.
            if (configJson.has("rate")) {
                rate = configJson.optInt("rate");
            }
            List<String> files = new ArrayList<>();
            JSONArray fileJsonArray = configJson.getJSONArray("files");
            // Empty or null array items are dropped, so the files list holds only non-empty names
            // and may be empty.
            for (int i = 0; i < fileJsonArray.length(); ++i) {
                String file = fileJsonArray.optString(i);
                if (!TextUtils.isEmpty(file)) {
                    files.add(file);
                }
            }
            return new UpdatePluginConfig(url, md5, version, rate, files);
        } catch (Throwable e) {
        }
        // Reached only through the swallowed catch, when a required key is missing or has the
        // wrong type.
        return null;
    }

    /**
     * Without a custom download listener the built-in HTTP download runs. Otherwise the listener
     * does the transfer and this thread waits for its outcome.
     */
    static boolean downloadPluginZip(File file, String url,
                                     ILiveCloudPlugin.PluginDownloadListener downloadListener,
                                     PluginRunningListener runningListener) {
        if (downloadListener == null) {
            return downloadPluginZip(file, url, runningListener);
        }
        return downloadPluginZipByCustom(file, url, downloadListener, runningListener);
    }

    /**
     * Streams the response into the file and returns true only if the whole body was written
     * without cancellation or an exception.
     */
    private static boolean downloadPluginZip(File file, String url, PluginRunningListener listener) {
        InputStream input = null;
        FileOutputStream output = null;
        try {
            HttpResponse response = HttpClient.addRequestSync(
                    new InputStreamRequest(url, null));
            if (response == null) {
                return false;
            }
            long totalSize = response.getContentLength();
            // A length of -1 means the server gave none, and the check is skipped. A known length
            // must lie in (1024, 50 MiB], so 1024 bytes is rejected and 1025 is accepted.
            if (totalSize != -1 && (totalSize <= MIN_PLUGIN_SIZE || totalSize > MAX_PLUGIN_SIZE)) {
                return false;
            }
            // A stale file must be removed first. If deletion leaves it in place, the download
            // fails rather than writing over it.
            if (file.exists()) {
                file.delete();
                if (file.exists()) {
                    return false;
                }
            } else if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
            output = new FileOutputStream(file);
            input = response.getByteStream();
            int len = 0;
            long downloadSize = 0, lastTime = 0, curTime;
            byte[] buff = new byte[BUFFER_SIZE];
            while ((len = input.read(buff)) != -1) {
                // Cancellation is polled once per 4096-byte chunk, so it is noticed within one
                // read.
                if (listener.isCancelled()) {
                    return false;
                }
                output.write(buff, 0, len);
                downloadSize += len;
                curTime = System.currentTimeMillis();
                // Progress is reported at most about every 250 ms, plus once on the final chunk of
                // a known-length download. Because lastTime starts at 0, the first chunk always
                // reports.
                if (Math.abs(curTime - lastTime) > 250 || totalSize == downloadSize) {
                    lastTime = curTime;
                    listener.onProgress(calcDownloadProcess(totalSize, downloadSize));
                }
            }
            // With no known length, calcDownloadProcess returned 1 on every report, so the
            // download's end is reported as the full 95 here.
            if (totalSize == -1) {
                // 不知道文件尺寸时，下载结束代表成功
                listener.onProgress(PROGRESS_DOWNLOAD_MAX);
            }
            output.flush();
            return true;
        } catch (Exception e) {
            // Any I/O or runtime error counts as failure. The finally block still closes both
            // streams.
            return false;
        } finally {
            close(input);
            close(output);
        }
    }

    /**
     * Adapts a callback-style custom downloader into a blocking call: a worker thread starts the
     * listener's download, and this thread waits on a shared lock until the listener reports
     * success or failure, or the run is cancelled.
     */
    private static boolean downloadPluginZipByCustom(final File file, final String url,
                                                     final ILiveCloudPlugin.PluginDownloadListener downloadListener,
                                                     final PluginRunningListener runningListener) {
        final int RET_UNKNOWN = -1;
        final int RET_SUCCESS = 0;
        final int RET_FAILED = 1;

        // The lock object and the one-element array let the anonymous callbacks publish a result
        // to the waiting thread, since locals captured by them must be effectively final.
        final Object obj = new Object();
        final int[] ret = new int[1];
        ret[0] = RET_UNKNOWN;
        Logger.d("LiveCloudPlugin", "(%s) plugin downloadPluginZipByCustom before call",
                ThreadUtils.getCurThreadName());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.d("LiveCloudPlugin", "(%s) plugin downloadPluginZipByCustom start thread",
                        ThreadUtils.getCurThreadName());
                // If the run was cancelled before the thread started, the listener is never
                // invoked.
                if (runningListener.isCancelled()) {
                    Logger.d("LiveCloudPlugin", "(%s) plugin downloadPluginZipByCustom cancel thread",
                            ThreadUtils.getCurThreadName());
                    return;
                }
                downloadListener.onDownload(file, url, new ILiveCloudPlugin.PluginDownloadCallback() {
                    @Override
                    public boolean isCancelled() {
                        return runningListener.isCancelled();
                    }

                    @Override
                    public void onProgress(int progress) {
                        Logger.d("LiveCloudPlugin", "(%s) plugin downloadPluginZipByCustom onProgress=%d",
                                ThreadUtils.getCurThreadName(), progress);
                        // The listener's 0–100 value is clamped and scaled to the 0–95 download
                        // band. Example: 50 maps to 95*50/100 = 4750/100 = 47, and 150 is clamped
                        // to 100, giving 95.
                        if (progress < 0) {
                            progress = 0;
                        } else if (progress > 100) {
                            progress = 100;
                        }
                        runningListener.onProgress(PROGRESS_DOWNLOAD_MAX * progress / 100);
                        // Notifying on progress wakes the waiter, which rechecks isCancelled. So
                        // progress callbacks are also the moments when cancellation is noticed.
                        synchronized (obj) {
                            obj.notify();
                        }
                    }

                    @Override
                    public void onSuccess() {
                        Logger.d("LiveCloudPlugin", "(%s) plugin downloadPluginZipByCustom success",
                                ThreadUtils.getCurThreadName());
                        // The result is written under the same lock the waiter holds, so its
                        // change is visible when the waiter wakes.
                        synchronized (obj) {
                            ret[0] = RET_SUCCESS;
                            obj.notify();
                        }
                    }

                    @Override
                    public void onFailed() {
                        Logger.d("LiveCloudPlugin", "(%s) plugin downloadPluginZipByCustom failed",
                                ThreadUtils.getCurThreadName());
                        synchronized (obj) {
                            ret[0] = RET_FAILED;
                            obj.notify();
                        }
                    }
                });
            }
        }).start();
        Logger.d("LiveCloudPlugin", "(%s) plugin downloadPluginZipByCustom after call",
                ThreadUtils.getCurThreadName());
        synchronized (obj) {
            // The loop guards against spurious wakeups and progress-only wakeups. It exits only
            // when a result is set or the run is cancelled.
            while (ret[0] == RET_UNKNOWN && !runningListener.isCancelled()) {
                Logger.d("LiveCloudPlugin", "(%s) plugin downloadPluginZipByCustom before wait",
                        ThreadUtils.getCurThreadName());
                try {
                    // An interrupt is printed and the loop continues, so interrupting the thread
                    // does not end the wait.
                    obj.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Logger.d("LiveCloudPlugin", "(%s) plugin downloadPluginZipByCustom after wait",
                        ThreadUtils.getCurThreadName());
            }
        }
        Logger.d("LiveCloudPlugin", "(%s) plugin downloadPluginZipByCustom end ret=" + ret[0],
                ThreadUtils.getCurThreadName());
        // Cancellation without a reported result, or a reported failure, both return false.
        return ret[0] == RET_SUCCESS;
    }

    /**
     * Scales the downloaded bytes to 0–95 of the total. Example: 1,000,000 of 2,000,000 bytes
     * gives 1,000,000*95/2,000,000 = 47. A non-positive length always yields 1.
     */
    private static int calcDownloadProcess(long length, long download) {
        if (length <= 0) {
            return 1;
        }
        return (int) (download * PROGRESS_DOWNLOAD_MAX / length);
    }

    /**
     * Null-tolerant close that ignores close errors, so it can run unconditionally in finally
     * blocks.
     */
    private static void close(InputStream input) {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private static void close(OutputStream output) {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Hashes the file and compares it case-insensitively with the expected digest. Any exception,
     * including a missing file or a null expected digest, gives false.
     */
    static boolean checkFileMd5Same(String path, String newMd5) {
        boolean bret = false;
        try {
            String md5 = MD5.encryptMD5(new File(path));
            if (newMd5.equalsIgnoreCase(md5)) {
                bret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bret;
    }

    /**
     * True when the plugin directory is gone afterwards or never existed. If the path exists but
     * is not a directory, the result is false.
     */
    static boolean deleteOldPlugin(String plugin) {
        boolean isDelete = false;
        String dirPath = getPluginDir(plugin);
        File file = new File(dirPath);
        if (file.exists()) {
            if (file.isDirectory()) {
                isDelete = deleteRecursive(file);
            }
        } else {
            isDelete = true;
        }
        return isDelete;
    }

    /**
     * Children are deleted depth-first and their results are ignored. The return value is only the
     * deletion of the given node, which fails if any child remained.
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * Extracts every entry into location, which must end with a separator, and appends each file's
     * path relative to location onto the caller's files list. It returns true only if every entry
     * was written; on an error, files already written stay on disk.
     */
    static boolean unzipPluginFile(PluginRunningListener listener, String path,
                                   String location, List<String> files) {
        // Unzipping starts where the download band ends, at 95.
        int progress = PROGRESS_DOWNLOAD_MAX;
        listener.onProgress(progress);
        File zipFile = new File(path);
        File targetDir = new File(location);
        // 确保目录存在
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        FileInputStream fin = null;
        ZipInputStream zin = null;
        FileOutputStream fout = null;
        // 缓存区
        byte[] data = new byte[BUFFER_SIZE];
        try {
            fin = new FileInputStream(zipFile);
            zin = new ZipInputStream(fin);
            ZipEntry ze = zin.getNextEntry();
            while (ze != null) {
                String name = ze.getName();
                // Entries whose names contain "../" are skipped without being extracted.
                if (name != null && name.contains("../")) {
                    ze = zin.getNextEntry();
                    continue;
                }
                if (ze.isDirectory()) {
                    File f = new File(location + ze.getName());
                    if (!f.exists()) {
                        Logger.d("LiveCloudPlugin", "unzip dir name is " + location + ze.getName());
                        f.mkdirs();
                    }
                } else {
                    // Each entry is written to a .tmp file first and renamed into place only after
                    // it is fully copied, so a failure mid-entry never leaves a half-written final
                    // file.
                    File tmpFile = new File(location + ze.getName() + ".tmp");
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                    fout = new FileOutputStream(tmpFile.getAbsolutePath());
                    // 写数据
                    int count = -1;
                    Logger.d("LiveCloudPlugin", "unzip file name is " + location + ze.getName());
                    while ((count = zin.read(data, 0, BUFFER_SIZE)) != -1) {
                        fout.write(data, 0, count);
                    }
                    // 刷新缓存
                    fout.flush();
                    fout.close();
                    fout = null;
                    // The entry must be closed before getNextEntry is called, and fout is nulled
                    // so the finally block does not close it twice.
                    zin.closeEntry();
                    File finalFile = new File(location + ze.getName());
                    // An older copy is removed before the rename, and a failed rename aborts the
                    // whole unzip with false.
                    if (finalFile.exists()) {
                        finalFile.delete();
                    }
                    if (!tmpFile.renameTo(finalFile)) {
                        throw new IOException("rename failed");
                    }
                    // Strips the location prefix. Example: location /d/plugin/x/ and entry
                    // lib/a.so record "lib/a.so".
                    files.add(finalFile.getAbsolutePath().substring(location.length()));
                    // Each extracted file adds one point, capped at 99. Example: with five files
                    // the values are 96, 97, 98, 99 and then 99 again, because ++progress reaches
                    // 100.
                    listener.onProgress(++progress < 100 ? progress : 99);
                }
                ze = zin.getNextEntry();
            }
            return true;
        } catch (Exception e) {
            Logger.e("LiveCloudPlugin", "Unzip player plugin file, " + e.getMessage());
        } finally {
            close(fin);
            close(zin);
            close(fout);
        }
        return false;
    }

    /**
     * Checks that every name the config lists was extracted. Extra files in the zip are allowed,
     * both lists null counts as a match, and exactly one null does not.
     */
    static boolean checkZipFilesSame(List<String> zip, List<String> config) {
        if (zip == null && config == null) {
            return true;
        } else if (zip == null || config == null) {
            return false;
        }
        for (String c : config) {
            if (zip.indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the temp zip is gone afterwards or never existed. A directory at that path is left
     * in place and gives false.
     */
    static boolean deleteTempPlugin(String plugin) {
        boolean isDelete = false;
        String dirPath = getPluginTmpPath(plugin);
        File delete = new File(dirPath);
        if (delete.exists()) {
            if (delete.isFile()) {
                isDelete = delete.delete();
            }
        } else {
            isDelete = true;
        }
        return isDelete;
    }

    /**
     * Plain holder for one ABI's parsed update entry. Here rate is 100 unless the config set it.
     */
    static class UpdatePluginConfig {
        public String url;
        public String md5;
        public String version;
        public int rate;
        public List<String> files;

        public UpdatePluginConfig(String url, String md5, String version, int rate, List<String> files) {
            this.url = url;
            this.md5 = md5;
            this.version = version;
            this.rate = rate;
            this.files = files;
        }
    }

}
