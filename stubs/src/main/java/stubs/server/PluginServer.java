package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the plugin server (the host of plugin.core.PluginConfig): serves the files of the
 * folder it is given. A plugin config is asked for by the URL-safe Base64 of its file name
 * ("android_plugin_&lt;plugin&gt;_&lt;version&gt;.cfg"), a zip by the name its config gives. It
 * keeps the names asked for; a file the folder lacks gets 404.
 */
public class PluginServer {
    private final HttpServer server;
    private final File dir;
    /** the file names asked for, in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public PluginServer(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** the config url of PluginConfig; a zip is served from here too */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/Object.getFile/livecloudsdk/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!new File(dir, name).isFile()) {
            try {
                name = new String(Base64.getUrlDecoder().decode(name), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // not an encoded config name
            }
        }
        requests.add(name);
        File file = new File(dir, name);
        if (name.isEmpty() || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
