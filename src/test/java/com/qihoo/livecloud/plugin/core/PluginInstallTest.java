/*
 * Robolectric tests that run plugin installs against a local PluginServer serving files from a
 * temporary folder, then check the result codes, the server's request log and the recorded plugin
 * state. setUp resets the SDK's process-wide statics through Singletons and starts QHVCSdk with
 * cloud control off. It points PluginConfig at the server and makes async tasks run inline, so
 * only their main-looper callbacks wait for ShadowLooper.idleMainLooper. zipAndConfig builds each
 * test's zip and its JSON entry for the current ABI. The tests pass that config straight to
 * PluginUpdateHelper.installPlugin, or write it as a .cfg file for the server to return.
 */
package com.qihoo.livecloud.plugin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.qihoo.livecloud.ffmpeg.QHVCFFmpegPlugin;
import com.qihoo.livecloud.plugin.ILiveCloudPlugin;
import com.qihoo.livecloud.plugin.LiveCloudPluginConstant;
import com.qihoo.livecloud.sdk.DebugUtils;
import com.qihoo.livecloud.sdk.QHVCSdk;
import com.qihoo.livecloud.sdk.QHVCSdkConfig;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.QHVCToolsPlugin;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.videocloud.QHVCPlayerPlugin;

import com.qihoo.livecloud.testing.Singletons;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.server.PluginServer;

@RunWith(RobolectricTestRunner.class)
public class PluginInstallTest {
    /**
     * Holds the server's files and the built zips; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private PluginServer server;
    /**
     * ABI from PluginAbiHelper; zipAndConfig keys its entry by it, and installed files are
     * expected under a directory of that name.
     */
    private String abi;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Must come before QHVCSdk.getInstance(), so that init works on a fresh instance and not
        // one left by the previous test.
        Singletons.reset();
        QHVCSdk.getInstance().init(new QHVCSdkConfig.Builder(app).setAppId("demo_app").setAppVersion("1.0.0")
                .setUserId("user_1").setDebugUtils(new DebugUtils())
                .setOptions(Collections.<String, Object>singletonMap(QHVCSdkConfig.QHVC_KEY_ENABLE_CLOUD_CONTROL, 0))
                .build());
        server = new PluginServer(folder.getRoot());
        // Both config URLs get the server's base URL, so every config request lands in
        // server.requests.
        PluginConfig.setConfigUrl(server.url(), server.url());
        abi = PluginAbiHelper.getCurrentAbi(app);
        // the install tasks run at once, their results reach the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Stops the server this test's setUp started.
        server.stop();
    }

    /** a zip of one file that is no library; its config as the server would give it, unsigned */
    private JSONObject zipAndConfig(String zipName, int size) throws Exception {
        byte[] data = new byte[size];
        // Fixed seed 7 gives the same bytes, and so the same zip MD5, on every run.
        new Random(7).nextBytes(data);
        File zip = folder.newFile(zipName);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry name matches the single name listed under files in the config.
            out.putNextEntry(new ZipEntry("libtranscore.so"));
            out.write(data);
            out.closeEntry();
        }
        // md5 and size describe this zip exactly, so a config left unchanged matches its download;
        // tests that want a mismatch overwrite md5 afterwards.
        JSONObject entry = new JSONObject().put("url", server.url() + zipName).put("md5", MD5.encryptMD5(zip))
                .put("size", zip.length()).put("files", new JSONArray().put("libtranscore.so"));
        // Shape: {data: {<abi>: {url, md5, size, files}}}.
        return new JSONObject().put("data", new JSONObject().put(abi, entry));
    }

    /**
     * Listener for direct installPlugin calls: it never cancels and ignores progress.
     */
    private static final PluginRunningListener RUNNING = new PluginRunningListener() {
        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void onProgress(int progress) {
        }
    };

    @Test
    public void installRefusesTheUnsignedConfigOfTheServer() throws Exception {
        // Config name the server is asked for, built from the plugin name and Stats.getVersion().
        String cfg = "android_plugin_tools_" + Stats.getVersion() + ".cfg";
        java.nio.file.Files.write(new File(folder.getRoot(), cfg).toPath(),
                zipAndConfig("tools.zip", 4096).toString().getBytes("UTF-8"));
        QHVCToolsPlugin tools = QHVCToolsPlugin.getInstance();
        tools.setDefaultPluginInstalled(false);
        final List<Integer> results = new ArrayList<>();

        // checkInstallPlugin returns 0 at once; the outcome comes later through onComplete, once
        // the main looper is idled.
        assertEquals(0, tools.checkInstallPlugin(app, new ILiveCloudPlugin.PluginCallback() {
            public void onStart(Context context) {
            }

            public void onProgress(Context context, int progress) {
            }

            public void onComplete(Context context, boolean background, int ret) {
                results.add(ret);
                // Only the first completion retries, so the list holds the first result, the
                // retry's immediate return value and the retry's result.
                if (results.size() == 1) {
                    // the app retries once from the completion: a new install starts
                    results.add(tools.checkInstallPlugin(app, this));
                }
            }

            public void onCancel(Context context) {
            }
        }));
        // Runs the queued completions, including the one from the retry started inside onComplete.
        ShadowLooper.idleMainLooper();

        int failed = LiveCloudPluginConstant.ERROR_CONFIG_DOWNLOAD_FAILED;
        // Traced: first install fails on the config (failed), the retry call returns 0, then the
        // retry fails the same way (failed).
        assertEquals(Arrays.asList(failed, 0, failed), results);
        // each try fetched the config, none went on to the zip
        assertEquals(Arrays.asList(cfg, cfg, cfg, cfg, cfg, cfg), server.requests);
        // Neither attempt left an install recorded.
        assertFalse(tools.isPluginInstalled());
    }

    @Test
    public void installFromAConfigUnzipsRecordsAndLoadsEachFile() throws Exception {
        QHVCToolsPlugin tools = QHVCToolsPlugin.getInstance();
        tools.setDefaultPluginInstalled(false);

        // The config goes in directly, so the only request the server sees is the zip download.
        assertEquals(0, PluginUpdateHelper.installPlugin("tools", Stats.getVersion(), 0, 1,
                zipAndConfig("tools.zip", 4096), null, RUNNING));

        assertEquals(Collections.singletonList("tools.zip"), server.requests);
        File lib = new File(PluginConfig.getInstallDir(), "plugin/" + abi + "/tools/libtranscore.so");
        assertEquals(4096, lib.length());
        assertTrue(tools.isPluginInstalled());
        // The recorded version is the one passed to installPlugin.
        assertEquals(Stats.getVersion(), tools.getPluginVersion());
        // the file is no library: System.load fails on it, and the load says so
        assertEquals(LiveCloudPluginConstant.ERROR_PLUGIN_LOAD_FAILED, tools.loadPlugin());
        assertFalse(tools.isPluginLoaded());
        assertFalse(tools.isPluginValid());
    }

    @Test
    public void zipOfWrongMd5OrSizeIsRefusedAndNothingRecorded() throws Exception {
        JSONObject config = zipAndConfig("tools.zip", 4096);
        // md5 of a different input, so the downloaded zip no longer matches its config.
        config.getJSONObject("data").getJSONObject(abi).put("md5", MD5.encryptMD5("other"));
        assertEquals(LiveCloudPluginConstant.ERROR_ZIP_MD5_DISMATCH,
                PluginUpdateHelper.installPlugin("tools", Stats.getVersion(), 0, 1, config, null, RUNNING));

        // a zip of 1 KB or less is no plugin
        assertEquals(LiveCloudPluginConstant.ERROR_ZIP_DOWNLOAD_FAILED, PluginUpdateHelper.installPlugin("tools",
                Stats.getVersion(), 0, 1, zipAndConfig("small.zip", 100), null, RUNNING));

        // Neither refused install left a record: not installed, and an empty version string.
        assertFalse(PluginUpdateHelper.isPluginInstalled("tools", null));
        assertEquals("", PluginUpdateHelper.getPluginVersion("tools"));
    }

    @Test
    public void installedStateIsReadBackAndAnUpdateAsksTheServer() throws Exception {
        assertEquals(0, PluginUpdateHelper.installPlugin("tools", "2.2.0.0", 0, 1,
                zipAndConfig("tools.zip", 4096), null, RUNNING));
        // a new process: the plugin state is read back from what the install recorded
        Singletons.reset();
        QHVCToolsPlugin tools = QHVCToolsPlugin.getInstance();
        // Default flag off, so isPluginInstalled can only be true from the recorded state.
        tools.setDefaultPluginInstalled(false);
        assertTrue(tools.isPluginInstalled());
        assertEquals("2.2.0.0", tools.getPluginVersion());

        // the installed version is older than the SDK's: the update fetches the new config, unsigned
        String cfg = "android_plugin_tools_" + Stats.getVersion() + ".cfg";
        java.nio.file.Files.write(new File(folder.getRoot(), cfg).toPath(),
                zipAndConfig("new.zip", 4096).toString().getBytes("UTF-8"));
        // Returns 0 at once; the config fetches run on the inline executor, and their result is
        // posted to the main looper.
        assertEquals(0, tools.checkUpdatePlugin(app, null));
        ShadowLooper.idleMainLooper();
        // After the first install's zip, the update requests the config three times and never asks
        // for new.zip.
        assertEquals(Arrays.asList("tools.zip", cfg, cfg, cfg), server.requests);
        // The refused update leaves the recorded version as it was.
        assertEquals("2.2.0.0", tools.getPluginVersion());
    }

    @Test
    public void bundledLibrariesMarkThePluginValid() {
        QHVCFFmpegPlugin ffmpeg = QHVCFFmpegPlugin.getInstance();
        ffmpeg.setDefaultPluginInstalled(false);
        // With the default flag off and nothing installed the plugin is not valid; setting the
        // flag alone makes it valid.
        assertFalse(ffmpeg.isPluginValid());

        ffmpeg.setDefaultPluginInstalled(true);
        assertTrue(ffmpeg.isPluginValid());
    }

    @Test
    public void aDependencyThatFailsToInstallStillCompletesThePlayerInstall() throws Exception {
        // the player and ffmpeg come with the app, the tools plugin does not; the server has no config for it
        QHVCPlayerPlugin player = QHVCPlayerPlugin.getInstance();
        player.setDefaultPluginInstalled(true);
        QHVCToolsPlugin.getInstance().setDefaultPluginInstalled(false);
        // -100 is a value onComplete never writes, so it shows whether a result arrived.
        final int[] result = {-100};

        assertEquals(0, player.checkInstallPlugin(app, new ILiveCloudPlugin.PluginCallback() {
            public void onStart(Context context) {
            }

            public void onProgress(Context context, int progress) {
            }

            public void onComplete(Context context, boolean background, int ret) {
                result[0] = ret;
            }

            public void onCancel(Context context) {
            }
        }));
        ShadowLooper.idleMainLooper();

        String cfg = "android_plugin_tools_" + Stats.getVersion() + ".cfg";
        // Only the tools config is requested, three times; the player and ffmpeg ask the server
        // for nothing.
        assertEquals(Arrays.asList(cfg, cfg, cfg), server.requests);
        // The player install still reaches onComplete, with the dependency's config failure as its
        // result.
        assertEquals(LiveCloudPluginConstant.ERROR_CONFIG_DOWNLOAD_FAILED, result[0]);
    }
}
