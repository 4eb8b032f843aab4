/**
 * Stand-in for the SDK's HTTP API server (the real one is not available): serves, on 127.0.0.1, the
 * endpoints the SDK calls under /v1/ from its own data (stubs/stubapi/data.json) and keeps what is
 * posted or deleted (device tokens, rewards, removed bots, log entries) in memory.
 */
package stubapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ApiServer {

    private static final String DATA_FILE = "stubs/stubapi/data.json";

    private final HttpServer server;
    private final List<JSONObject> bots = new ArrayList<>();
    private final Map<String, LinkedHashSet<String>> userBots = new HashMap<>();
    private final Map<String, JSONObject> conversations = new HashMap<>();
    private final Map<String, JSONObject> deviceTokens = new HashMap<>();
    private final Map<String, Integer> coins = new HashMap<>();
    private final List<String> logs = new ArrayList<>();

    private ApiServer(JSONArray data) throws IOException, JSONException {
        for (int i = 0; i < data.length(); i++) {
            bots.add(data.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Loads data.json (relative to the working directory) and starts serving on a free port. */
    public static ApiServer start() throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
        ApiServer api;
        try {
            api = new ApiServer(new JSONObject(text).getJSONArray("bots"));
        } catch (JSONException e) {
            throw new IOException("bad " + DATA_FILE + ": " + e.getMessage(), e);
        }
        api.server.start();
        return api;
    }

    /** The base URL the SDK's calls are relative to, e.g. http://127.0.0.1:40123/v1/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    /** Makes a conversation available under GET conversations/{id}. */
    public synchronized void addConversation(String id, String clientId, String to, String botToken, String content) {
        try {
            JSONObject inner = new JSONObject().put("message", content);
            JSONObject chat = new JSONObject().put("message", new JSONObject().put("data", inner.toString()));
            JSONObject conversation = new JSONObject();
            conversation.put("message", chat.toString());
            conversation.put("clientId", clientId);
            conversation.put("to", to);
            conversation.put("bot_token", botToken);
            conversations.put(id, conversation);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The device token last posted for the user, or null. */
    public synchronized String tokenOf(String user) {
        JSONObject posted = deviceTokens.get(user);
        return posted == null ? null : posted.optString("token", null);
    }

    /** The rewards counted so far for the api token. */
    public synchronized int coinsOf(String apiToken) {
        Integer n = coins.get(apiToken);
        return n == null ? 0 : n;
    }

    /** Log entries received so far, each "action/user" or "action/user/id". */
    public synchronized List<String> logs() {
        return new ArrayList<>(logs);
    }

    public void stop() {
        server.stop(0);
    }

    // ---- requests ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String raw = ex.getRequestURI().getRawPath();
            if (!raw.startsWith("/v1/")) {
                send(ex, 404, "{\"message\":\"not found\"}");
                return;
            }
            // Empty segments are dropped, so users/token//u1 and users/token/u1 are the same.
            List<String> p = new ArrayList<>();
            for (String s : raw.substring(4).split("/")) {
                if (!s.isEmpty()) p.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            Reply r;
            synchronized (this) {
                r = route(method, p, q, ex);
            }
            if (r.png != null) {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(r.code, r.png.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(r.png);
                }
            } else {
                send(ex, r.code, r.body);
            }
        } catch (Exception e) {
            try {
                send(ex, 500, new JSONObject().put("message", "server error: " + e).toString());
            } catch (Exception ignored) {
                // the answer had already begun
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(String method, List<String> p, Map<String, String> q, HttpExchange ex) throws Exception {
        int n = p.size();
        String first = n > 0 ? p.get(0) : "";
        boolean featuredOnly = "true".equals(q.get("featured"));

        if ("GET".equals(method)) {
            if (first.equals("bots")) {
                if (n == 1) return json(list(bots, featuredOnly));
                if (p.get(1).equals("details") && n == 3) return botReply(find("token", p.get(2)));
                if (p.get(1).equals("config") && n == 3) return botReply(find("name", p.get(2)));
                if (p.get(1).equals("config") && n == 2) return botReply(bots.isEmpty() ? null : bots.get(0));
                if (p.get(1).equals("log") && (n == 4 || n == 5)) return log(p);
                if (n == 2) return json(list(botsOf(p.get(1)), featuredOnly));
            }
            if ((first.equals("explore") || first.equals("lookup")) && n == 1) return json(search(q));
            if (first.equals("conversations") && n == 2) {
                JSONObject c = conversations.get(p.get(1));
                return c == null ? notFound() : new Reply(200, c.toString());
            }
            if (first.equals("images") && n == 2 && p.get(1).endsWith(".png")) {
                Reply r = new Reply(200, "");
                r.png = png(p.get(1).hashCode());
                return r;
            }
        }
        if ("DELETE".equals(method) && first.equals("bots") && n == 3) {
            boolean removed = userBotsOf(p.get(1)).remove(p.get(2));
            return new Reply(200, String.valueOf(removed));
        }
        if ("POST".equals(method) && first.equals("users") && n == 3 && p.get(1).equals("token")) {
            JSONObject body = bodyOf(ex);
            if (body == null || body.optString("token", "").isEmpty()) {
                return new Reply(400, "{\"message\":\"token missing\"}");
            }
            body.put("api_token", header(ex, "api_token"));
            deviceTokens.put(p.get(2), body);
            return new Reply(200, "{\"status\":\"ok\"}");
        }
        if ("POST".equals(method) && first.equals("coins") && n == 2 && p.get(1).equals("reward")) {
            String apiToken = header(ex, "api_token");
            JSONObject body = bodyOf(ex);
            if (apiToken.isEmpty() || body == null || body.optString("raw", "").isEmpty()) {
                return new Reply(400, "");
            }
            coins.put(apiToken, coinsOf(apiToken) + 1);
            return new Reply(200, new JSONObject().put("coins", coinsOf(apiToken)).toString());
        }
        return notFound();
    }

    private Reply log(List<String> p) {
        String action = p.get(2);
        String entry = action + "/" + p.get(3) + (p.size() == 5 ? "/" + p.get(4) : "");
        logs.add(entry);
        int count = 0;
        for (String l : logs) {
            if (l.startsWith(action + "/")) count++;
        }
        return new Reply(200, String.valueOf(count));
    }

    /** The user's bots; a user seen for the first time starts with every featured bot. */
    private List<JSONObject> botsOf(String user) {
        List<JSONObject> result = new ArrayList<>();
        for (String token : userBotsOf(user)) {
            JSONObject b = find("token", token);
            if (b != null) result.add(b);
        }
        return result;
    }

    private LinkedHashSet<String> userBotsOf(String user) {
        LinkedHashSet<String> tokens = userBots.get(user);
        if (tokens == null) {
            tokens = new LinkedHashSet<>();
            for (JSONObject b : bots) {
                if (b.optBoolean("featured")) tokens.add(b.optString("token"));
            }
            userBots.put(user, tokens);
        }
        return tokens;
    }

    private List<JSONObject> search(Map<String, String> q) {
        String text = q.containsKey("q") ? q.get("q").toLowerCase(Locale.ROOT) : "";
        int limit = intOf(q.get("limit"));
        int skip = intOf(q.get("skip"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject b : bots) {
            if (text.isEmpty() || matches(b, text)) found.add(b);
        }
        int from = Math.min(Math.max(skip, 0), found.size());
        int to = limit > 0 ? Math.min(from + limit, found.size()) : found.size();
        return found.subList(from, to);
    }

    private static boolean matches(JSONObject b, String text) {
        if (b.optString("name").toLowerCase(Locale.ROOT).contains(text)) return true;
        if (b.optString("displayName").toLowerCase(Locale.ROOT).contains(text)) return true;
        JSONArray keywords = b.optJSONArray("keywords");
        for (int i = 0; keywords != null && i < keywords.length(); i++) {
            if (keywords.optString(i).toLowerCase(Locale.ROOT).contains(text)) return true;
        }
        return false;
    }

    private JSONObject find(String field, String value) {
        for (JSONObject b : bots) {
            if (value.equals(b.optString(field))) return b;
        }
        return null;
    }

    private static List<JSONObject> list(List<JSONObject> from, boolean featuredOnly) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject b : from) {
            if (!featuredOnly || b.optBoolean("featured")) result.add(b);
        }
        return result;
    }

    /** A copy of the bot with a relative "images/..." image_url made absolute. */
    private JSONObject served(JSONObject b) throws JSONException {
        JSONObject copy = new JSONObject(b.toString());
        String image = copy.optString("image_url");
        if (image.startsWith("images/")) copy.put("image_url", baseUrl() + image);
        return copy;
    }

    private Reply botReply(JSONObject b) throws JSONException {
        return b == null ? notFound() : new Reply(200, served(b).toString());
    }

    private Reply json(List<JSONObject> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject b : list) array.put(served(b));
        return new Reply(200, array.toString());
    }

    private static Reply notFound() {
        return new Reply(404, "{\"message\":\"not found\"}");
    }

    // ---- helpers ----

    private static class Reply {
        final int code;
        final String body;
        byte[] png;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static String header(HttpExchange ex, String name) {
        String value = ex.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    /** The request body as a JSON object, or null when it is missing or not an object. */
    private static JSONObject bodyOf(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) buffer.write(chunk, 0, read);
        }
        try {
            return new JSONObject(buffer.toString("UTF-8"));
        } catch (JSONException e) {
            return null;
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return result;
    }

    private static int intOf(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A 16x16 RGB PNG of one colour taken from the seed. */
    private static byte[] png(int seed) throws IOException {
        int size = 16;
        byte r = (byte) (64 + (seed & 0x7f)), g = (byte) (64 + ((seed >> 8) & 0x7f)), b = (byte) (64 + ((seed >> 16) & 0x7f));
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                z.write(0); // filter: none
                for (int x = 0; x < size; x++) {
                    z.write(r);
                    z.write(g);
                    z.write(b);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] header = {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0};
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
