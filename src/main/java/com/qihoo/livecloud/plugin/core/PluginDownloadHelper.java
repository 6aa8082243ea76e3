/*
 * Fetches a plugin's signed update config, downloads the plugin zip and unpacks it into a per-ABI
 * plugin directory, reporting progress to a PluginRunningListener. downloadUpdateConfig verifies
 * the config text against the embedded key before parsing, and parseUpdateConfig takes the entry
 * for the current ABI; its url, md5, size and files then drive downloadPluginZip,
 * checkFileMd5Same, unzipPluginFile and checkZipFilesSame. Progress is split so downloading covers
 * 0 to 95 and unzipping 95 to 99. A retry count at or above the configured threshold swaps the
 * primary URL prefix for the backup one. Failures go to SoErrorReport, with negative codes for
 * local errors and the HTTP status otherwise.
 */
package com.qihoo.livecloud.plugin.core;

import android.text.TextUtils;

import com.qihoo.livecloud.plugin.ILiveCloudPlugin;
import com.qihoo.livecloud.plugin.base.network.HttpClient;
import com.qihoo.livecloud.plugin.base.network.HttpRequest;
import com.qihoo.livecloud.plugin.base.network.HttpResponse;
import com.qihoo.livecloud.plugin.base.network.HttpUtils;
import com.qihoo.livecloud.plugin.base.utils.ThreadUtils;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.SoErrorReport;
import com.qihoo.livecloud.tools.URLSafeBase64;
import com.qihoo.livecloud.tools.jsonSign.JsonSign;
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
import org.json.JSONException;
import org.json.JSONObject;

public class PluginDownloadHelper {

    private static final String LOG_TAG = "LiveCloudPlugin";


    /**
     * Resolves a "lib" directory beside the app's files directory, i.e. under its parent. For
     * example, a files dir of /data/data/pkg/files gives /data/data/pkg/lib.
     */
    public static String getDefaultPluginDir() {
        String packageName = PluginConfig.getAppContext().getPackageName();
        File path = PluginConfig.getAppContext().getFilesDir().getParentFile();
        // When running inside a plugin container, go two levels up from the data directory
        if (path.getAbsolutePath().contains("/Plugin/" + packageName + "/data/" + packageName)) {
            // For example, a parent path ending in .../Plugin/pkg/data/pkg climbs to
            // .../Plugin/pkg, so the result becomes .../Plugin/pkg/lib.
            path = path.getParentFile().getParentFile();
        }
        return new File(path, "lib").getAbsolutePath();
    }

    /**
     * Builds installDir/plugin/<abi>/ and creates it on every call. The trailing separator matters
     * because callers append plugin names directly.
     */
    public static String getPluginDir() {
        String dir = PluginConfig.getInstallDir().getAbsolutePath() + File.separator +
                "plugin" + File.separator + PluginAbiHelper.getCurrentAbi(PluginConfig.getAppContext()) + File.separator;
        FileUtils.createDir(dir);
        return dir;
    }

    public static String getPluginDir(String plugin) {
        String dir = getPluginDir() + plugin + File.separator;
        FileUtils.createDir(dir);
        return dir;
    }

    /**
     * Unlike the unversioned overloads, the versioned directory is only named here, not created.
     * An empty version falls back to the unversioned directory, which is created.
     */
    static String getPluginDir(String plugin, String version) {
        if (TextUtils.isEmpty(version)) {
            return getPluginDir(plugin);
        }
        String dir = getPluginDir() + plugin + "_" + version + File.separator;
        return dir;
    }

    /**
     * The archive sits beside its versioned directory: plugin "foo" with version "1.2" gives
     * <pluginDir>foo_1.2.zip.
     */
    static String getPluginTmpPath(String plugin, String version) {
        String path = getPluginDir() + plugin + "_" + version + ".zip";
        return path;
    }

    /**
     * The config file name "android_plugin_<plugin>_<version>.cfg" is URL-safe Base64 encoded and
     * appended to the primary config URL.
     */
    static String getPluginConfig(String plugin, String version, int retryCount) {
        String filename = String.format("android_plugin_%s_%s.cfg", plugin, version);
        String url = PluginConfig.URL_PLUGIN_CONFIG + URLSafeBase64.encodeToString(filename);
        // From the threshold retry onward, the primary prefix is replaced with the backup one, so
        // later retries hit the backup host.
        if (retryCount >= PluginConfig.RETRY_COUNT_SWITCH_BACKUP) {
            url = url.replace(PluginConfig.URL_PLUGIN_CONFIG, PluginConfig.URL_BACKUP_PLUGIN_CONFIG);
        }
        return url;
    }

    /**
     * The download URL comes from the config. It is switched to the backup only if it contains the
     * primary config prefix; any other URL is returned unchanged.
     */
    static String getPluginDownloadUrl(String url, int retryCount) {
        if (retryCount >= PluginConfig.RETRY_COUNT_SWITCH_BACKUP) {
            url = url.replace(PluginConfig.URL_PLUGIN_CONFIG, PluginConfig.URL_BACKUP_PLUGIN_CONFIG);
        }
        return url;
    }

    /**
     * Returns the parsed config only when the response is successful and its signature verifies;
     * otherwise it returns null after reporting. The codes are -4 for a bad signature, -1 for
     * invalid JSON, -2 for any other throwable, -3 for no response, and the HTTP status for an
     * unsuccessful reply.
     */
    static JSONObject downloadUpdateConfig(String plugin, String version, int retryCount) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("plugin", plugin);
        params.put("plugin_version", version);

        String url = getPluginConfig(plugin, version, retryCount);
        url = HttpUtils.formatUrlByMethod(url, params);
        Map<String, String> reportParams = new HashMap<String, String>();
        reportParams.put("retryCount", String.valueOf(retryCount));
        HttpRequest request = new HttpRequest(url, null);
        HttpResponse response = HttpClient.addRequestSync(request);
        if (response != null) {
            try {
                if (response.isSuccessful()) {
                    String raw = response.getString();

                    // The raw text is verified before it is parsed, so an unsigned body never
                    // becomes a JSONObject.
                    if (!JsonSign.isJsonSigned(raw, publicKey)) {
                        Logger.e(LOG_TAG, "plugin config check Json Sign failed");
                        SoErrorReport.report("pluginDownloadConfig", -4, false, false, reportParams);
                        return null;
                    }
                    return new JSONObject(raw);
                } else {
                    SoErrorReport.report("pluginDownloadConfig", response.getHttpStatusCode(), false, false, reportParams);
                }
            } catch (JSONException e) {
                SoErrorReport.report("pluginDownloadConfig", -1, false, false, reportParams);
            } catch (Throwable e) {
                Logger.e(LOG_TAG, "plugin config parse failed, e=" + e.getMessage());
                SoErrorReport.report("pluginDownloadConfig", -2, false, false, reportParams);
            }
        } else {
            SoErrorReport.report("pluginDownloadConfig", -3, false, false, reportParams);
        }
        return null;
    }

    /**
     * Expects {"data":{"<abi>":{"url","md5","size","rate","files"}}}. A missing data, ABI key,
     * url, md5 or files throws, and the catch turns that into null. size defaults to 0 through
     * optLong. The version is the caller's, not read from the JSON.
     */
    static UpdatePluginConfig parseUpdateConfig(JSONObject responseJson, String plugin, String version) {
        try {
            JSONObject dataJson = responseJson.getJSONObject("data");
            JSONObject configJson = dataJson.getJSONObject(PluginAbiHelper.getCurrentAbi(PluginConfig.getAppContext()));
            String url = configJson.getString("url").trim();
            String md5 = configJson.getString("md5");
            long size = configJson.optLong("size");
            int rate = 100;
            // rate is 100 when the key is absent. When the key is present but not numeric, optInt
            // yields 0.
            if (configJson.has("rate")) {
                rate = configJson.optInt("rate");
            }

            List<String> files = new ArrayList<String>();
            JSONArray fileJsonArray = configJson.getJSONArray("files");
            for (int i = 0; i < fileJsonArray.length(); i++) {
                String file = fileJsonArray.optString(i);
                // Empty entries are dropped, so the list only holds names that checkZipFilesSame
                // can compare.
                if (!TextUtils.isEmpty(file)) {
                    files.add(file);
                }
            }

            UpdatePluginConfig config = new UpdatePluginConfig(url, md5, size, version, rate, files);
            return config;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * A null downloadListener selects the built-in HTTP download. Otherwise the host's downloader
     * runs and this call blocks until it answers.
     */
    static boolean downloadPluginZip(File file, String url, long size, int retryCount,
                                     final ILiveCloudPlugin.PluginDownloadListener downloadListener,
                                     final PluginRunningListener runningListener) {
        if (downloadListener == null) {
            return downloadPluginZip(file, url, retryCount, runningListener);
        }
        return downloadPluginZipByCustom(file, url, size, retryCount, downloadListener, runningListener);
    }

    /**
     * Returns true only after the whole response body has been written to file. A null response is
     * reported as -1 and an unsuccessful status by its code. Exceptions, cancellation and size
     * rejection return false without a report.
     */
    private static boolean downloadPluginZip(File file, String url, int retryCount, PluginRunningListener listener) {
        InputStream input = null;
        FileOutputStream output = null;

        Map<String, String> reportParams = new HashMap<String, String>();
        reportParams.put("retryCount", String.valueOf(retryCount));
        try {
            HttpRequest request = new HttpRequest(url, null);
            HttpResponse response = HttpClient.addRequestSync(request);
            if (response == null) {
                SoErrorReport.report("pluginDownloadZip", -1, false, false, reportParams);
                return false;
            } else {
                if (response.isSuccessful()) {
                    long totalSize = response.getContentLength();
                    // A length of -1 means unknown and skips the check. A known length must be
                    // above 1024 and at most 50 MiB: 1024 bytes is rejected and 1025 is accepted.
                    if (totalSize != -1 && (totalSize <= MIN_PLUGIN_SIZE || totalSize > MAX_PLUGIN_SIZE)) {
                        return false;
                    }

                    // An old file is removed first. If it still exists afterwards, the download is
                    // abandoned rather than written over it.
                    if (file.exists()) {
                        file.delete();
                        if (file.exists()) {
                            return false;
                        }
                    } else {
                        if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                        }
                    }
                    file.createNewFile();

                    output = new FileOutputStream(file);
                    input = response.getByteStream();
                    byte data[] = new byte[BUFFER_SIZE];
                    int downloaded = 0;
                    int count;
                    long lastTimeValue = 0;
                    long currentTimeValue;

                    while ((count = input.read(data)) != -1) {
                        // Cancellation is checked after each read and before that chunk is
                        // written. The finally block still closes both streams.
                        if (listener.isCancelled()) {
                            return false;
                        }

                        output.write(data, 0, count);

                        downloaded += count;

                        // 实时更新进度
                        currentTimeValue = System.currentTimeMillis();
                        // Reports at most once per 250 ms, plus when the byte count reaches the
                        // known total. Because lastTimeValue starts at 0, the first chunk always
                        // reports. Example: total 10000 and 5000 downloaded gives 95*5000/10000 =
                        // 47.
                        if (Math.abs(currentTimeValue - lastTimeValue) > 250 || totalSize == downloaded) {
                            lastTimeValue = currentTimeValue;
                            listener.onProgress(calcDownloadProcess(totalSize, downloaded));
                        }
                    }
                    // With an unknown length every report was 1, so the end of the download is
                    // signalled explicitly with 95.
                    if (totalSize == -1) {
                        listener.onProgress(PROGRESS_DOWNLOAD_MAX);
                    }
                    output.flush();
                } else {
                    SoErrorReport.report("pluginDownloadZip", response.getHttpStatusCode(), false, false, reportParams);
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        } finally {
            close(input);
            close(output);
        }

        return true;
    }

    /**
     * Runs the host's onDownload on a new thread while the calling thread waits on obj for a
     * result. ret is a one-element array so the anonymous callbacks can write the outcome, and
     * each write happens under the same lock the waiter holds.
     */
    private static boolean downloadPluginZipByCustom(File file, String url, long size, int retryCount, final ILiveCloudPlugin.PluginDownloadListener downloadListener, final PluginRunningListener runningListener) {
        final int RET_UNKNOWN = -1;
        final int RET_SUCCESS = 0;
        final int RET_FAILED = 1;
        final int RET_CANCEL = 2;
        final int RET_CANCEL_DOWNLOAD_BY_SYSTEM = 3;
        final Object obj = new Object();
        final int[] ret = new int[]{RET_UNKNOWN};
        Logger.d(LOG_TAG, "(%s) plugin downloadPluginZipByCustom before call", ThreadUtils.getCurThreadName());
        new Thread(new Runnable() {
            public void run() {
                Logger.d(LOG_TAG, "(%s) plugin downloadPluginZipByCustom start thread", ThreadUtils.getCurThreadName());
                // When already cancelled, the thread returns without calling the downloader, so no
                // callback sets a result.
                if (runningListener.isCancelled()) {
                    Logger.d(LOG_TAG, "(%s) plugin downloadPluginZipByCustom cancel thread", ThreadUtils.getCurThreadName());
                    return;
                }
                downloadListener.onDownload(file, url, size, new ILiveCloudPlugin.PluginDownloadCallback() {
                    public boolean isCancelled() {
                        return runningListener.isCancelled();
                    }

                    public void onProgress(int progress) {
                        Logger.d(LOG_TAG, "(%s) plugin downloadPluginZipByCustom onProgress=%d", ThreadUtils.getCurThreadName(), progress);
                        if (progress < 0) {
                            progress = 0;
                        } else if (progress > 100) {
                            progress = 100;
                        }
                        // Clamps the host's progress to 0..100 and scales it into the download
                        // phase: 50 becomes 95*50/100 = 47. The notify only makes the waiter
                        // re-check isCancelled, since ret is left unknown.
                        runningListener.onProgress(95 * progress / 100);
                        synchronized (obj) {
                            obj.notify();
                        }
                    }

                    public void onCancel(boolean downloadWithSystem) {
                        Logger.d(LOG_TAG, "(%s) plugin downloadPluginZipByCustom cancel", ThreadUtils.getCurThreadName());
                        synchronized (obj) {
                            // downloadWithSystem asks for a fallback to the built-in HTTP
                            // download, which runs after the wait below.
                            ret[0] = downloadWithSystem ? RET_CANCEL_DOWNLOAD_BY_SYSTEM : RET_CANCEL;
                            obj.notify();
                        }
                    }

                    public void onSuccess() {
                        Logger.d(LOG_TAG, "(%s) plugin downloadPluginZipByCustom success", ThreadUtils.getCurThreadName());
                        synchronized (obj) {
                            ret[0] = RET_SUCCESS;
                            obj.notify();
                        }
                    }

                    public void onFailed() {
                        Logger.d(LOG_TAG, "(%s) plugin downloadPluginZipByCustom failed", ThreadUtils.getCurThreadName());
                        synchronized (obj) {
                            ret[0] = RET_FAILED;
                            obj.notify();
                        }
                    }
                });
            }
        }).start();
        Logger.d(LOG_TAG, "(%s) plugin downloadPluginZipByCustom after call", ThreadUtils.getCurThreadName());

        synchronized (obj) {
            // The loop ends once a callback has stored a result, or when cancellation is seen at a
            // check. Each callback notifies so the condition is re-evaluated. An interrupt is
            // printed and the wait resumes.
            while (ret[0] == RET_UNKNOWN && !runningListener.isCancelled()) {
                Logger.d(LOG_TAG, "(%s) plugin downloadPluginZipByCustom before wait", ThreadUtils.getCurThreadName());
                try {
                    obj.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Logger.d(LOG_TAG, "(%s) plugin downloadPluginZipByCustom after wait", ThreadUtils.getCurThreadName());
            }
        }
        Logger.d(LOG_TAG, "(%s) plugin downloadPluginZipByCustom end ret=" + ret[0], ThreadUtils.getCurThreadName());
        // The fallback reuses the same file, url and retryCount, and its boolean becomes a success
        // or failure result.
        if (ret[0] == RET_CANCEL_DOWNLOAD_BY_SYSTEM) {
            Logger.d(LOG_TAG, "(%s) plugin downloadPluginZipByCustom cancel, download by system", ThreadUtils.getCurThreadName());
            ret[0] = (downloadPluginZip(file, url, retryCount, runningListener)) ? RET_SUCCESS : RET_FAILED;
        }
        // A plain cancel, a failure or a still-unknown result all give false.
        return (ret[0] == RET_SUCCESS);
    }

    /**
     * A length of 0 or below, including the -1 for unknown length, always reports 1. Otherwise the
     * download count is scaled to 0..95 in long arithmetic, then narrowed to int.
     */
    private static int calcDownloadProcess(long length, long download) {
        if (length <= 0) {
            return 1;
        }
        return (int) (PROGRESS_DOWNLOAD_MAX * download / length);
    }

    /**
     * Swallows close errors so cleanup in finally blocks cannot throw.
     */
    private static void close(InputStream input) {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                // Do nothing
            }
        }
    }

    private static void close(OutputStream output) {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                // Do nothing
            }
        }
    }

    /**
     * Compares the file's MD5.encryptMD5 result with the expected string, ignoring case. Any
     * exception, such as an unreadable file or a null newMd5, leaves the result false.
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
     * True when the path does not exist or a directory was removed. An existing regular file is
     * left in place and gives false.
     */
    static boolean deleteDir(String path) {
        boolean isDelete = false;
        try {
            File file = new File(path);
            if (file.exists()) {
                if (file.isDirectory()) {
                    isDelete = deleteRecursive(file);
                }
            } else {
                isDelete = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return isDelete;
    }

    /**
     * Children are deleted first because File.delete only removes empty directories. Their results
     * are ignored; the returned value is the top-level delete, which fails if anything remains
     * inside.
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null)
                for (File child : files) {
                    deleteRecursive(child);
                }
        }
        return fileOrDirectory.delete();
    }

    /**
     * Unpacks the archive at path into location, appending entry names by plain concatenation, so
     * location needs a trailing separator. Progress starts at 95 and rises by one per extracted
     * file, capped at 99: three files give 96, 97 and 98. Each file's path relative to location is
     * added to files.
     */
    static boolean unzipPluginFile(PluginRunningListener listener, String path, String location, List<String> files) {
        int progress = 95;
        listener.onProgress(progress);

        File zipFile = new File(path);
        File targetDir = new File(location);
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        FileInputStream fin = null;
        ZipInputStream zin = null;
        FileOutputStream fout = null;
        ZipEntry ze;
        byte[] data = new byte[BUFFER_SIZE];

        try {
            fin = new FileInputStream(zipFile);
            zin = new ZipInputStream(fin);
            ze = zin.getNextEntry();
            while (ze != null) {
                String name = ze.getName();
                // Entries whose names contain "../" are passed over, so no file is written outside
                // location by that form.
                if (name != null && name.contains("../")) {
                    // skip entries that would escape the target directory
                    ze = zin.getNextEntry();
                    continue;
                }
                if (ze.isDirectory()) {
                    File f = new File(location + ze.getName());
                    if (!f.exists()) {
                        Logger.d(LOG_TAG, "unzip dir name is " + location + ze.getName());
                        f.mkdirs();
                    }
                } else {

                    // Data goes to name.tmp first and is renamed only once complete, so a
                    // half-written entry never carries its final name.
                    File tmpFile = new File(location + ze.getName() + ".tmp");
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }

                    fout = new FileOutputStream(tmpFile.getAbsolutePath());
                    Logger.d(LOG_TAG, "unzip file name is " + location + ze.getName());
                    int count;
                    while ((count = zin.read(data, 0, BUFFER_SIZE)) != -1) {
                        fout.write(data, 0, count);
                    }
                    fout.flush();
                    fout.close();
                    fout = null;
                    zin.closeEntry();

                    File finalFile = new File(location + ze.getName());
                    if (finalFile.exists()) {
                        finalFile.delete();
                    }

                    // A failed rename throws, and the catch below turns it into false for the
                    // whole unzip.
                    if (!tmpFile.renameTo(finalFile)) {
                        throw new IOException("rename failed");
                    }

                    // Strips the location prefix from the absolute path: location "/d/p/" and
                    // entry "lib/a.so" give "lib/a.so".
                    files.add(finalFile.getAbsolutePath().substring(location.length()));
                    listener.onProgress(++progress < 100 ? progress : 99);
                }
                ze = zin.getNextEntry();
            }
            return true;
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Unzip player plugin file, " + e.getMessage());
            return false;
        } finally {
            close(fin);
            close(zin);
            close(fout);
        }
    }

    /**
     * Checks that every config name appears in the zip list. Extra zip entries are allowed, an
     * empty config list passes, and both lists null counts as equal.
     */
    static boolean checkZipFilesSame(List<String> zip, List<String> config) {
        if (zip == null && config == null) {
            return true;
        }

        if (zip == null || config == null) {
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
     * True when the file is absent or a regular file was deleted. An existing directory is not
     * touched and gives false.
     */
    static boolean deleteFile(File file) {
        boolean isDelete = false;
        if (file.exists()) {
            if (file.isFile()) {
                isDelete = file.delete();
            }
        } else {
            isDelete = true;
        }
        return isDelete;
    }

    /**
     * Holds the ABI-specific entry that parseUpdateConfig built. rate is 100 unless the config
     * gives another value, and files lists the names expected inside the archive.
     */
    static class UpdatePluginConfig {
        public String url;
        public String md5;
        public long size;
        public String version;
        public int rate;
        public List<String> files;

        public UpdatePluginConfig(String url, String md5, long size, String version, int rate, List<String> files) {
            this.url = url;
            this.md5 = md5;
            this.size = size;
            this.version = version;
            this.rate = rate;
            this.files = files;
        }
    }

    /**
     * Shared chunk size for the HTTP download and zip extraction.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * Upper end of the download phase. unzipPluginFile starts its progress from this same value.
     */
    private static final int PROGRESS_DOWNLOAD_MAX = 95;
    /**
     * Size bounds apply only when the server reports a content length.
     */
    private static final int MIN_PLUGIN_SIZE = 1024;
    private static final int MAX_PLUGIN_SIZE = 50 * 1024 * 1024;



    /**
     * Passed to JsonSign.isJsonSigned to verify the update config text before it is parsed.
     */
    private static String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA9VkN9iUQgUAFR5lzoRx8FoWZotXwch8fnQ/xQzdCLnKjJvYJAVEyWQeYlCJNt5aSns3l9VpD3QCitaBIiOrdR2520OrkudYmzLa+YjVpeqPLcROuf0Lk2fAelFTnA673GDiF7GhlffKmyPUmWI/dM6gJ0yKqhqSHuyEpJRortU0KZHjcqEKfAzlaolrbP/cmKTKUwgCIc8wm1DTDktNsM7Z4qHPFzpb7mCcfMCLWHuf6DOKxFFb2iPtZSnI5PJkMDwZWnpDEEvMXcqANyGuuf9z6rzErAaSiC/CZLr8O5cC4eUwQ98Na9QfMATFHZahEq7I3WTXz6hYThfapfKpYKwIDAQAB";
}
