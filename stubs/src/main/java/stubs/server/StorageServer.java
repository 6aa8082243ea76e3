package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.transcore.ShadowStats;

/**
 * Stand-in for the cloud storage service that the upload code sends files to, on 127.0.0.1. Tokens
 * (ak:md5(urlsafeBase64(policy) + sk):urlsafeBase64(policy)) are checked with the key pair of the
 * stats core's stand-in; a bad one gets 401. Object.upload stores a multipart form upload;
 * Object.request plans the blocks of a file from the token's policy (fsize, parallel) over lanes;
 * each block post is checked against its SHA-1 (bhash), stored, and answered with the lane's next
 * block; the commit assembles the file. expireUrls() makes the block URLs handed out so far
 * expired (400, errorCode 4012). Object.testUpload answers the speed test.
 */
public class StorageServer {
    /** "bucket/object" -> the stored bytes */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** paths of the requests, in the order they came */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** bytes per block of a block upload */
    public volatile int blockSize = 64 * 1024;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Plan> plans = new ConcurrentHashMap<>();

    private static class Plan {
        String bucket;
        String object;
        long fsize;
        int lanes;
        byte[][] blocks;
        volatile boolean expired;
    }

    public StorageServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** host:port, as the upload settings name a domain */
    public String domain() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void expireUrls() {
        for (Plan plan : plans.values()) {
            plan.expired = true;
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(path);
        byte[] body = readAll(ex.getRequestBody());
        String[] parts = path.split("/");
        try {
            if (path.equals("/Object.upload")) {
                formUpload(ex, body);
            } else if (path.equals("/Object.request")) {
                request(ex);
            } else if (path.startsWith("/Object.block/") && parts.length == 4) {
                block(ex, plans.get(parts[2]), Integer.parseInt(parts[3]), body);
            } else if (path.startsWith("/Object.commit/") && parts.length == 3) {
                commit(ex, parts[2]);
            } else if (path.equals("/Object.testUpload")) {
                byte[] file = multipart(ex, body).get("file");
                answer(ex, file == null ? 400 : 200, new JSONObject().put("size", file == null ? 0 : file.length));
            } else {
                answer(ex, 404, new JSONObject().put("errorMsg", "no such service"));
            }
        } catch (Exception e) {
            send(ex, 400, "{\"errorMsg\":\"bad request\"}");
        }
    }

    private void formUpload(HttpExchange ex, byte[] body) throws Exception {
        Map<String, byte[]> form = multipart(ex, body);
        JSONObject policy = policy(form.containsKey("token") ? new String(form.get("token"), StandardCharsets.UTF_8) : null);
        if (policy == null) {
            answer(ex, 401, new JSONObject().put("errorMsg", "bad token"));
            return;
        }
        String name = new String(form.get("name"), StandardCharsets.UTF_8);
        byte[] file = form.get("file");
        objects.put(policy.getString("bucket") + "/" + name, file);
        answer(ex, 200, stored(policy.getString("bucket"), name, file));
    }

    private void request(HttpExchange ex) throws Exception {
        JSONObject policy = policy(ex.getRequestHeaders().getFirst("Authorization"));
        if (policy == null) {
            answer(ex, 401, new JSONObject().put("errorMsg", "bad token"));
            return;
        }
        Plan plan = new Plan();
        plan.bucket = policy.getString("bucket");
        plan.object = policy.getString("object");
        plan.fsize = policy.getLong("fsize");
        int count = (int) ((plan.fsize + blockSize - 1) / blockSize);
        plan.blocks = new byte[count][];
        plan.lanes = Math.max(1, Math.min(policy.getInt("parallel"), count));
        String tid = UUID.randomUUID().toString().replace("-", "");
        plans.put(tid, plan);

        List<JSONObject> heads = new ArrayList<>();
        for (int lane = 0; lane < plan.lanes; lane++) {
            heads.add(head(ex, tid, plan, lane + 1));
        }
        answer(ex, 200, new JSONObject().put("tid", tid).put("scid", 1).put("bucket", plan.bucket)
                .put("fname", plan.object).put("fsize", plan.fsize).put("parallel", plan.lanes)
                .put("ctime", System.currentTimeMillis() / 1000).put("block_num", count)
                .put("commit_url", base(ex) + "/Object.commit/" + tid).put("block_heads", new JSONArray(heads)));
    }

    /** block bid (from 1) of a plan; a lane holds every lanes-th block */
    private JSONObject head(HttpExchange ex, String tid, Plan plan, int bid) throws Exception {
        if (bid > plan.blocks.length) {
            return new JSONObject().put("is_last_block", true);
        }
        long begin = (long) (bid - 1) * blockSize;
        return new JSONObject().put("is_last_block", false).put("bid", bid).put("begin", begin)
                .put("end", Math.min(begin + blockSize, plan.fsize) - 1)
                .put("next_block_url", base(ex) + "/Object.block/" + tid + "/" + bid);
    }

    private void block(HttpExchange ex, Plan plan, int bid, byte[] body) throws Exception {
        if (plan == null || plan.expired) {
            answer(ex, 400, new JSONObject().put("errorCode", 4012));
            return;
        }
        Map<String, byte[]> form = multipart(ex, body);
        byte[] data = form.get("file");
        long expected = Math.min((long) bid * blockSize, plan.fsize) - (long) (bid - 1) * blockSize;
        if (data == null || data.length != expected
                || !hex("SHA-1", data).equals(new String(form.get("bhash"), StandardCharsets.UTF_8))) {
            answer(ex, 400, new JSONObject().put("errorMsg", "bad block"));
            return;
        }
        plan.blocks[bid - 1] = data;
        String tid = ex.getRequestURI().getPath().split("/")[2];
        answer(ex, 200, head(ex, tid, plan, bid + plan.lanes));
    }

    private void commit(HttpExchange ex, String tid) throws Exception {
        Plan plan = plans.get(tid);
        if (plan == null || plan.expired) {
            answer(ex, 400, new JSONObject().put("errorCode", 4012));
            return;
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (byte[] block : plan.blocks) {
            if (block == null) {
                answer(ex, 400, new JSONObject().put("errorCode", 4022));
                return;
            }
            file.write(block);
        }
        plans.remove(tid);
        objects.put(plan.bucket + "/" + plan.object, file.toByteArray());
        answer(ex, 200, stored(plan.bucket, plan.object, file.toByteArray()));
    }

    private static JSONObject stored(String bucket, String object, byte[] file) throws Exception {
        return new JSONObject().put("bucket", bucket).put("object", object).put("fsize", file.length)
                .put("hash", hex("SHA-1", file));
    }

    /** the policy of a well-signed token, else null */
    private static JSONObject policy(String token) {
        try {
            String[] t = token.split(":");
            if (t.length != 3 || !t[0].equals(ShadowStats.AK)
                    || !hex("MD5", (t[2] + ShadowStats.SK).getBytes(StandardCharsets.UTF_8)).equals(t[1])) {
                return null;
            }
            return new JSONObject(new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    /** name -> content of the parts of a multipart/form-data body */
    private static Map<String, byte[]> multipart(HttpExchange ex, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.UTF_8);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headStart = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, headStart);
            int headEnd = indexOf(body, blank, headStart);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int n = head.indexOf("name=\"");
            if (n >= 0) {
                String name = head.substring(n + 6, head.indexOf('"', n + 6));
                parts.put(name, Arrays.copyOfRange(body, headEnd + blank.length, next - 2));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String hex(String algorithm, byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String base(HttpExchange ex) {
        return "http://127.0.0.1:" + ex.getLocalAddress().getPort();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange ex, int status, JSONObject json) throws IOException {
        send(ex, status, json.toString());
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
