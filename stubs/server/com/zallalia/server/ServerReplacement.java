/*
 * Server replacement (stubs/): plays the Zallalia web service at /webservice and the part of
 * Facebook's Graph API that the app and the Facebook stand-in read at /graph/, on
 * localhost:8888. It starts from serverdata.json (accounts, friendships, shared networks) and
 * keeps what it is sent: shared and removed configs and wall posts.
 */
package com.zallalia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerReplacement {

    public static final int PORT = 8888;
    public static final String WEB_SERVICE = "http://localhost:" + PORT + "/webservice";
    public static final String GRAPH = "http://localhost:" + PORT + "/graph/";

    private static HttpServer sServer;
    private static JSONArray sAccounts;
    private static JSONObject sNetworks;
    private static final Map<String, JSONArray> sFeeds = new HashMap<>();

    /** Starts the server once per JVM, then brings its data back to the data file's. */
    public static synchronized void start() throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            sServer.createContext("/webservice", ServerReplacement::webService);
            sServer.createContext("/graph/", ServerReplacement::graph);
            sServer.start();
        }
        reset();
    }

    public static synchronized void reset() throws IOException {
        try (InputStream in = ServerReplacement.class.getResourceAsStream("/serverdata.json")) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            sAccounts = data.getJSONArray("accounts");
            sNetworks = data.getJSONObject("networks");
            sFeeds.clear();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The wall posts of an account id, oldest first. */
    public static synchronized JSONArray feed(String id) {
        return sFeeds.containsKey(id) ? sFeeds.get(id) : new JSONArray();
    }

    /** The configs an account id shares. */
    public static synchronized JSONArray configs(String id) {
        JSONArray configs = sNetworks.optJSONArray(id);
        return configs == null ? new JSONArray() : configs;
    }

    private static synchronized void webService(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex);
        String cmd = q.getOrDefault("cmd", "");
        try {
            switch (cmd) {
                case "ping":
                    reply(ex, 200, "pong");
                    return;
                case "add": {
                    JSONObject config = new JSONObject(q.get("config"));
                    String user = q.get("clientuser");
                    remove(user, config.getString("SSID"));
                    JSONArray configs = configs(user);
                    configs.put(config);
                    sNetworks.put(user, configs);
                    reply(ex, 200, "OK");
                    return;
                }
                case "query":
                    reply(ex, 200, new JSONObject().put("data", configs(q.get("queryuser"))).toString());
                    return;
                case "queryfbfriends": {
                    JSONArray friends = new JSONObject(q.get("friends")).getJSONArray("data");
                    JSONArray data = new JSONArray();
                    for (int i = 0; i < friends.length(); i++) {
                        JSONObject friend = friends.getJSONObject(i);
                        JSONArray configs = configs(friend.getString("id"));
                        if (configs.length() > 0) {
                            data.put(new JSONObject().put("userid", friend.getString("id"))
                                    .put("name", friend.getString("name")).put("configs", configs));
                        }
                    }
                    reply(ex, 200, new JSONObject().put("data", data).toString());
                    return;
                }
                case "remove":
                    remove(q.get("user"), q.get("ssid"));
                    reply(ex, 200, "OK");
                    return;
                case "removeall":
                    sNetworks.remove(q.get("user"));
                    reply(ex, 200, "OK");
                    return;
                default:
                    reply(ex, 400, "unknown cmd " + cmd);
            }
        } catch (JSONException | NullPointerException e) {
            reply(ex, 400, "bad request: " + e);
        }
    }

    private static void remove(String user, String ssid) throws JSONException {
        JSONArray configs = configs(user);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < configs.length(); i++) {
            if (!unquote(configs.getJSONObject(i).getString("SSID")).equals(unquote(ssid))) {
                kept.put(configs.get(i));
            }
        }
        sNetworks.put(user, kept);
    }

    private static String unquote(String s) {
        return s.replaceAll("^\"|\"$", "");
    }

    private static synchronized void graph(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex);
        String path = ex.getRequestURI().getPath().substring("/graph/".length());
        try {
            // Access tokens are looked up against each account's "account" field from
            // serverdata.json rather than checked through Facebook's OAuth, and only paths
            // starting with "me" need one; other paths are served whatever token is sent.
            JSONObject me = find("account", q.get("access_token"));
            if (path.startsWith("me")) {
                if (me == null) {
                    reply(ex, 400, "{\"error\": {\"type\": \"OAuthException\", \"message\": \"Invalid access token\"}}");
                    return;
                }
                path = me.getString("id") + path.substring(2);
            }
            String[] parts = path.split("/");
            JSONObject account = find("id", parts[0]);
            if (account == null) {
                reply(ex, 404, "{\"error\": {\"message\": \"Unknown object " + parts[0] + "\"}}");
            } else if (parts.length == 1) {
                reply(ex, 200, person(account).toString());
            } else if (parts[1].equals("friends")) {
                JSONArray data = new JSONArray();
                JSONArray ids = account.getJSONArray("friends");
                for (int i = 0; i < ids.length(); i++) data.put(person(find("id", ids.getString(i))));
                reply(ex, 200, new JSONObject().put("data", data).toString());
            } else if (parts[1].equals("picture")) {
                // The image is generated here from the id's hash, so each id always gets the same
                // flat colour, unlike Facebook, which serves the account's own profile picture.
                byte[] png = picture(parts[0]);
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
                ex.close();
            } else if (parts[1].equals("feed") && ex.getRequestMethod().equals("POST")) {
                JSONObject post = new JSONObject(q);
                post.remove("access_token");
                String id = account.getString("id");
                sFeeds.put(id, feed(id).put(post));
                reply(ex, 200, new JSONObject().put("id", id + "_" + sFeeds.get(id).length()).toString());
            } else if (parts[1].equals("feed")) {
                reply(ex, 200, new JSONObject().put("data", feed(account.getString("id"))).toString());
            } else {
                reply(ex, 404, "{\"error\": {\"message\": \"Unknown path\"}}");
            }
        } catch (JSONException e) {
            reply(ex, 500, "{\"error\": {\"message\": \"" + e.getMessage() + "\"}}");
        }
    }

    private static JSONObject find(String key, String value) throws JSONException {
        for (int i = 0; value != null && i < sAccounts.length(); i++) {
            if (sAccounts.getJSONObject(i).getString(key).equals(value)) return sAccounts.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject person(JSONObject account) throws JSONException {
        return new JSONObject().put("id", account.getString("id")).put("name", account.getString("name"));
    }

    /** A 16x16 PNG in one colour that the account id decides. */
    private static byte[] picture(String id) throws IOException {
        int rgb = id.hashCode() & 0xffffff;
        byte[] raw = new byte[16 * (1 + 16 * 3)];
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int p = y * 49 + 1 + x * 3;
                raw[p] = (byte) (rgb >> 16);
                raw[p + 1] = (byte) (rgb >> 8);
                raw[p + 2] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[4096];
        byte[] idat = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", idat);
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
