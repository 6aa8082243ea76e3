package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the stats server: it takes the reports sent to it as GET requests (vc.gif and the
 * like) and keeps them in requests, with their parameters. A report that carries a "Sign" header
 * (tools.Stats.notifyOriginalUrl) must be signed with the secret key it was given: SHA-1 of the
 * key-sorted "k=v" pairs followed by the key; a report with a wrong sign gets 403.
 */
public class StatsServer extends StandInServer {
    public volatile String secretKey = "";

    public StatsServer() throws IOException {
        super();
    }

    @Override
    protected void handle(Request request, HttpExchange exchange) throws IOException {
        String sign = request.headers.getFirst("Sign");
        if (sign != null && !sign.equalsIgnoreCase(sign(request.params))) {
            reply(request, exchange, 403, "bad sign");
            return;
        }
        reply(request, exchange, 200, "");
    }

    private String sign(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        text.append(secretKey);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
