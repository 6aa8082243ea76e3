package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cloud-control server, which hands each app its settings and each device model
 * its codec settings:
 * - POST (the GodSees fetch of tools.CloudControlManager, form app_name, platform, version):
 *   the settings JSON it was given for that app, in plain form ({"errno":0,"data":{"encrypt":0,
 *   "ccdata":...}}); an app it has no settings for gets errno 1.
 * - GET .../codec (tools.CodecConfig, query model): {"ret":0, ...} with the codec values it was
 *   given for that model; an unknown model gets ret 1.
 * Other requests, such as the ciphered "&lt;bid&gt;_android_&lt;ver&gt;.conf", get 404: no cipher is
 * rebuilt here. With status set to other than 200 it answers every request with that status, and
 * with cutReplies set it cuts each reply in half, as a failing server would.
 */
public class ControlServer extends StandInServer {
    /** app name -> settings JSON */
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /** device model ("BRAND_MODEL") -> codec values, a JSON object */
    public final Map<String, String> codec = new ConcurrentHashMap<>();
    public volatile int status = 200;
    public volatile boolean cutReplies;

    public ControlServer() throws IOException {
        super();
    }

    @Override
    protected void handle(Request request, HttpExchange exchange) throws IOException {
        String body;
        try {
            if (status != 200) {
                reply(request, exchange, status, "unavailable");
                return;
            } else if ("POST".equals(request.method)) {
                String appSettings = settings.get(String.valueOf(request.params.get("app_name")));
                body = appSettings == null || !"android".equals(request.params.get("platform"))
                        ? new JSONObject().put("errno", 1).put("errmsg", "no settings for this app").toString()
                        : new JSONObject().put("errno", 0)
                                .put("data", new JSONObject().put("encrypt", 0).put("ccdata", appSettings)).toString();
            } else if (request.path.endsWith("/codec")) {
                String values = codec.get(String.valueOf(request.params.get("model")));
                body = values == null ? "{\"ret\":1}" : new JSONObject(values).put("ret", 0).toString();
            } else {
                reply(request, exchange, 404, "not found");
                return;
            }
        } catch (JSONException e) {
            reply(request, exchange, 500, String.valueOf(e.getMessage()));
            return;
        }
        reply(request, exchange, 200, cutReplies ? body.substring(0, body.length() / 2) : body);
    }
}
