/*
 * Puts a plugin in place as if an earlier run had installed it. A zip holding one library file of
 * the running JDK is written into the folder and served by a PluginServer. That zip is handed to
 * PluginUpdateHelper.installPlugin through a config built for the current ABI. The returned server
 * keeps serving, so the caller must stop it.
 */
package com.qihoo.livecloud.plugin.core;

import com.qihoo.livecloud.tools.MD5;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.server.PluginServer;

/**
 * A plugin installed as an earlier run leaves it: its zip fetched from the plugin server's
 * stand-in and unpacked by the install step behind the config check (see PluginInstallTest).
 * The library in it is a small one of the running JDK, so the plugin's load succeeds. The server
 * stays the plugin host of PluginConfig (an update check asks it and is refused); stop it after.
 */
public final class InstalledPlugin {
    public static PluginServer install(File folder, String plugin, String version, String library) throws Exception {
        PluginServer server = new PluginServer(folder);
        // Set before the install so that every later config request of PluginConfig goes to this
        // server.
        PluginConfig.setConfigUrl(server.url(), server.url());
        File zip = new File(folder, plugin + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(library));
            out.write(Files.readAllBytes(new File(System.getProperty("java.home"), "lib/libsyslookup.so").toPath()));
            out.closeEntry();
        }
        // The md5 and size are taken only after the try block has closed the zip, so they match
        // the finished file.
        JSONObject entry = new JSONObject().put("url", server.url() + zip.getName()).put("md5", MD5.encryptMD5(zip))
                .put("size", zip.length()).put("files", new JSONArray().put(library));
        JSONObject config = new JSONObject().put("data",
                new JSONObject().put(PluginAbiHelper.getCurrentAbi(PluginConfig.getAppContext()), entry));
        int ret = PluginUpdateHelper.installPlugin(plugin, version, 0, 1, config, null, new PluginRunningListener() {
            public boolean isCancelled() {
                return false;
            }

            public void onProgress(int progress) {
            }
        });
        // Any non-zero result is an install error code, and throwing stops the caller's setup.
        if (ret != 0) {
            throw new IllegalStateException("install " + plugin + ": " + ret);
        }
        return server;
    }
}
