package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the interactive room server (the host of interact.net.ServerApi, pointed at it
 * with the loadEngine option "server_domain"). It keeps rooms and their members: pubrtc picks
 * the RTC vendor of a room (the room's vendor once it has one, else the first vendor this server
 * offers that the client lists) and issues that vendor's app id and token; join, quit, heartbeat
 * and the member and room options change the room; members lists its users. A member whose last
 * sign of life is older than three heartbeat periods is dropped. Errors are the server codes of
 * QHVCInteractiveConstant.SDKServerErrorCode. Tokens: an agora token names the app, room and user;
 * zego and juphoon tokens carry the vendor secret RC4-wrapped twice (URL-safe Base64 between)
 * with the RC4 key the client code holds for that vendor.
 */
public class RoomServer extends StandInServer {
    private static volatile RoomServer sCurrent;

    private static final Map<String, String> RC4_KEYS = new HashMap<>();

    static {
        RC4_KEYS.put("zego", "RC4_KEY_PLACEHOLDER");
        RC4_KEYS.put("juphoon", "YOUR_RC4_KEY");
    }

    /** vendor -> {app id, secret}, in the order offered */
    private final Map<String, String[]> vendors = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    public volatile int heartbeatSeconds = 15;
    /** "action roomid uid" of each request, in order */
    public final List<String> actions = new CopyOnWriteArrayList<>();

    private static class Room {
        String vendor;
        String push = "";
        String option = "";
        final Map<String, Map<String, String>> members = new LinkedHashMap<>();
        final Map<String, Long> lastSeen = new HashMap<>();
    }

    public RoomServer() throws IOException {
        sCurrent = this;
    }

    /** Offers a vendor with its app id and secret; the first offered is preferred. */
    public RoomServer offer(String vendor, String appId, String secret) {
        vendors.put(vendor, new String[]{appId, secret});
        return this;
    }

    /** The server_domain option of loadEngine. */
    @Override
    public String url() {
        return super.url() + "/";
    }

    @Override
    public void stop() {
        super.stop();
        if (sCurrent == this) {
            sCurrent = null;
        }
    }

    /** The members of a room of the running server, in join order (the RTC engine stand-in's view). */
    public static List<String> membersOf(String roomId) {
        RoomServer current = sCurrent;
        return current == null ? new ArrayList<String>() : current.members(roomId);
    }

    public synchronized List<String> members(String roomId) {
        Room room = rooms.get(roomId);
        if (room == null) {
            return new ArrayList<>();
        }
        long oldest = System.currentTimeMillis() - 3000L * heartbeatSeconds;
        room.lastSeen.entrySet().removeIf(e -> {
            boolean gone = e.getValue() < oldest;
            if (gone) {
                room.members.remove(e.getKey());
            }
            return gone;
        });
        return new ArrayList<>(room.members.keySet());
    }

    /** What the member joined with (push_addr, pull_addr, user_option, vendor), or null. */
    public synchronized Map<String, String> member(String roomId, String uid) {
        Room room = rooms.get(roomId);
        return room == null ? null : room.members.get(uid);
    }

    public synchronized String roomVendor(String roomId) {
        Room room = rooms.get(roomId);
        return room == null ? null : room.vendor;
    }

    public synchronized String roomOption(String roomId) {
        Room room = rooms.get(roomId);
        return room == null ? null : room.option;
    }

    @Override
    protected void handle(Request request, HttpExchange exchange) throws IOException {
        Map<String, String> p = request.params;
        String path = request.path;
        String action = path.substring(path.lastIndexOf('/') + 1);
        actions.add(action + " " + p.get("roomid") + " " + p.get("uid"));
        JSONObject answer = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            answer.put("errno", answer(action, p, data));
            answer.put("errmsg", "");
            answer.put("data", data);
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply(request, exchange, 200, answer.toString());
    }

    private synchronized int answer(String action, Map<String, String> p, JSONObject data) throws Exception {
        String roomId = p.get("roomid");
        String uid = p.get("uid");
        if (empty(roomId) || empty(uid) || empty(p.get("cid"))) {
            return 4001;
        }
        if (empty(p.get("sname"))) {
            return 4201;
        }
        Room room = rooms.get(roomId);
        members(roomId);
        switch (action) {
            case "pubrtc":
                String vendor = room != null && room.vendor != null ? room.vendor : pick(p.get("vendors"));
                if (vendor == null || !vendors.containsKey(vendor)) {
                    return 4311;
                }
                if (room == null) {
                    room = new Room();
                    rooms.put(roomId, room);
                }
                room.vendor = vendor;
                String[] app = vendors.get(vendor);
                data.put("vendor", vendor);
                data.put("appid", app[0]);
                data.put("token", token(vendor, app, roomId, uid));
                data.put("aeskey", "");
                data.put("heartbeat_duration", String.valueOf(heartbeatSeconds));
                data.put("qos_app_name", "interactive");
                data.put("ts", System.currentTimeMillis() / 1000);
                return 0;
            case "join":
                if (room == null) {
                    room = new Room();
                    rooms.put(roomId, room);
                }
                if (room.vendor == null) {
                    room.vendor = p.get("vendor");
                }
                Map<String, String> member = new HashMap<>();
                for (String key : new String[]{"push_addr", "pull_addr", "user_option", "vendor"}) {
                    member.put(key, p.containsKey(key) ? p.get(key) : "");
                }
                room.members.put(uid, member);
                room.lastSeen.put(uid, System.currentTimeMillis());
                if (!empty(p.get("room_push"))) {
                    room.push = p.get("room_push");
                }
                if (!empty(p.get("room_option"))) {
                    room.option = p.get("room_option");
                }
                return 0;
            case "quit":
                if (room == null || room.members.remove(uid) == null) {
                    return 4303;
                }
                room.lastSeen.remove(uid);
                if (room.members.isEmpty()) {
                    rooms.remove(roomId);
                }
                return 0;
            case "heartbeat":
                if (room == null || !room.members.containsKey(uid)) {
                    return 4307;
                }
                room.lastSeen.put(uid, System.currentTimeMillis());
                return 0;
            case "update_member_option":
                if (room == null || !room.members.containsKey(uid)) {
                    return 4305;
                }
                room.members.get(uid).put("user_option", p.containsKey("user_option") ? p.get("user_option") : "");
                return 0;
            case "update_room_option":
                if (room == null || !room.members.containsKey(uid)) {
                    return 4306;
                }
                room.option = p.containsKey("room_option") ? p.get("room_option") : "";
                return 0;
            case "members":
                if (room == null) {
                    return 4304;
                }
                data.put("members", new JSONArray(room.members.keySet()));
                return 0;
            default:
                return 4001;
        }
    }

    /** The first vendor offered that the client's "a|b" list names, ignoring case. */
    private String pick(String clientVendors) {
        if (clientVendors == null) {
            return null;
        }
        for (String vendor : vendors.keySet()) {
            for (String wanted : clientVendors.split("\\|")) {
                if (wanted.trim().equalsIgnoreCase(vendor)) {
                    return vendor;
                }
            }
        }
        return null;
    }

    private static String token(String vendor, String[] app, String roomId, String uid) throws Exception {
        String key = RC4_KEYS.get(vendor);
        Base64.Encoder b64 = Base64.getUrlEncoder();
        if (key == null) {
            return b64.encodeToString((app[0] + ":" + roomId + ":" + uid + ":" + System.currentTimeMillis() / 1000)
                    .getBytes(StandardCharsets.UTF_8));
        }
        String inner = b64.encodeToString(rc4(app[1].getBytes(StandardCharsets.UTF_8), key));
        return b64.encodeToString(rc4(inner.getBytes(StandardCharsets.UTF_8), key));
    }

    private static byte[] rc4(byte[] data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("ARCFOUR");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "ARCFOUR"));
        return cipher.doFinal(data);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
