package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the face library's licence server (VxProtoEcho's authorisation URL). It always
 * refuses: a request lacking one of ak, ts, random, uid or pkg gets 100103 (parameter
 * incomplete), any other 100106 (no user information found), since no app is registered with it.
 * The answer is {"errno": code, "errmsg": ...}; the parameters of each request are kept.
 */
public class FaceAuthServer {
    public static final int PARAMETER_INCOMPLETE = 100103;
    public static final int NO_USER_INFORMATION_FOUND = 100106;
    private static final String[] REQUIRED = {"ak", "ts", "random", "uid", "pkg"};

    private final HttpServer server;
    /** the parameters of the requests, in order */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    public FaceAuthServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/authorize", this::handle);
        server.start();
    }

    /** the authorisation URL */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/authorize";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            while (in.read() >= 0) {
                // the sealed request is not opened: the query names the app
            }
        }
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        requests.add(params);
        int code = NO_USER_INFORMATION_FOUND;
        for (String name : REQUIRED) {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                code = PARAMETER_INCOMPLETE;
            }
        }
        byte[] body = ("{\"errno\":" + code + ",\"errmsg\":\""
                + (code == PARAMETER_INCOMPLETE ? "parameter incomplete" : "no user information found") + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
