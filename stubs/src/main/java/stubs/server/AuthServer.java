package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Stand-in for the app auth server (POST /ApiAuth/getAppidInfo of authentication.QHVCAppAuth),
 * which is a licence server: it always refuses. Every request gets {"errno":1,"errmsg":...}
 * naming the appid of the form; no appid is ever granted.
 */
public class AuthServer extends StandInServer {

    public AuthServer() throws IOException {
        super();
    }

    @Override
    protected void handle(Request request, HttpExchange exchange) throws IOException {
        try {
            reply(request, exchange, 200, new JSONObject().put("errno", 1)
                    .put("errmsg", "appid " + request.params.get("appid") + " has no licence").toString());
        } catch (JSONException e) {
            reply(request, exchange, 500, String.valueOf(e.getMessage()));
        }
    }
}
