package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device-list server (GET .../rtc2 of settings.GPWebrtcSettings, the host of
 * sdk.ServiceAreaConfig.getBlacklistURL): it checks the request's sign (MD5 of the key-sorted
 * "k:v" pairs as sent, "sign" left out; a wrong one gets 403) and answers with the list of device
 * settings it was given, [{"BRAND_MODEL": Base64 of the settings JSON}, ...]. The real server
 * ciphers the list and each entry; that cipher is not rebuilt, so the list goes out plain.
 */
public class DeviceListServer extends StandInServer {
    /** device model ("BRAND_MODEL") -> its settings JSON */
    public final Map<String, String> devices = new ConcurrentHashMap<>();

    public DeviceListServer() throws IOException {
        super();
    }

    @Override
    protected void handle(Request request, HttpExchange exchange) throws IOException {
        Map<String, String> sent = new TreeMap<>();
        for (String pair : String.valueOf(request.rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                sent.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String sign = sent.remove("sign");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : sent.entrySet()) {
            text.append(entry.getKey()).append(':').append(entry.getValue());
        }
        if (!md5(text.toString()).equalsIgnoreCase(String.valueOf(sign))) {
            reply(request, exchange, 403, "bad sign");
            return;
        }
        JSONArray list = new JSONArray();
        try {
            for (Map.Entry<String, String> device : devices.entrySet()) {
                list.put(new JSONObject().put(device.getKey(), Base64.getEncoder().encodeToString(
                        device.getValue().getBytes(StandardCharsets.UTF_8))));
            }
        } catch (JSONException e) {
            reply(request, exchange, 500, String.valueOf(e.getMessage()));
            return;
        }
        reply(request, exchange, 200, list.toString());
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
