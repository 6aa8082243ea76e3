package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * Stand-in for the face library's licence server (VxProtoEcho's authorisation URL). It always
 * refuses: a request lacking one of ak, ts, random, uid or pkg in its query gets 100103
 * (parameter incomplete), any other 100106 (no user information found), since no app is
 * registered with it. The answer is {"errno": code, "errmsg": ...}; the sealed body is not opened.
 */
public class FaceAuthServer extends StandInServer {
    public static final int PARAMETER_INCOMPLETE = 100103;
    public static final int NO_USER_INFORMATION_FOUND = 100106;
    private static final String[] REQUIRED = {"ak", "ts", "random", "uid", "pkg"};

    public FaceAuthServer() throws IOException {
    }

    /** the authorisation URL */
    @Override
    public String url() {
        return super.url() + "/authorize";
    }

    @Override
    protected void handle(Request request, HttpExchange exchange) throws IOException {
        java.util.Map<String, String> query = parse(request.rawQuery);
        int code = NO_USER_INFORMATION_FOUND;
        for (String name : REQUIRED) {
            String value = query.get(name);
            if (value == null || value.isEmpty()) {
                code = PARAMETER_INCOMPLETE;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply(request, exchange, 200, "{\"errno\":" + code + ",\"errmsg\":\""
                + (code == PARAMETER_INCOMPLETE ? "parameter incomplete" : "no user information found") + "\"}");
    }
}
