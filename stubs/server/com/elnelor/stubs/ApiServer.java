/*
 * Stand-in for the servers the app talks to (the API, the media and statistics hosts, the ad
 * server, the image hosts), which can't be reached from here. It listens on 127.0.0.1:80, and on
 * 443 with TLS (the key the build makes in target/stub-tls.p12); the JVM setting
 * -Djdk.net.hosts.file=stubs/hosts sends the app's host names there. Sign-in is taken over TLS
 * only. It serves what stubs/data/api.json holds, keeps what is posted for as long as it runs,
 * and records each request it gets in hits.
 */
package com.elnelor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    private static ApiServer instance;

    /** Each request as "METHOD path?query", oldest first. */
    public final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    private final JSONObject data;
    private final Map<String, Integer> sessions = new HashMap<String, Integer>();
    private final byte[] image;

    /** Starts the server once for this JVM and returns it. */
    public static synchronized ApiServer start() throws Exception {
        if (instance == null) {
            instance = new ApiServer();
        }
        return instance;
    }

    private ApiServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/api.json")),
                StandardCharsets.UTF_8));
        image = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("target/stub-tls.p12"))) {
            keys.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "stubpass".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[] {
                HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), secure}) {
            server.createContext("/", exchange -> {
                try {
                    handle(exchange);
                } catch (Exception e) {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            });
            server.start();
        }
    }

    private synchronized void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String method = ex.getRequestMethod();
        hits.add(method + " " + path + (query == null ? "" : "?" + query));
        LinkedHashMap<String, String> params = parse(query);
        params.putAll(parse(body));

        if (path.startsWith("/api/")) {
            String key = data.getJSONObject("keys").optString(params.get("app_id"), null);
            if (key == null || !md5(signed(params) + key).equals(params.get("sig"))) {
                json(ex, 401, error(401, "Wrong signature"));
                return;
            }
            api(ex, method, path.substring(5).replace(".json", ""), params);
        } else if (path.equals("/updates.json")) {
            json(ex, 200, updates(params.get("projects"), Long.parseLong(params.get("since"))));
        } else if (path.startsWith("/video/tracks/")) {
            String sid = params.containsKey("sid") ? params.get("sid") : UUID.randomUUID().toString();
            send(ex, 200, "text/xml", ("<?xml version=\"1.0\"?>\n<track>\n<sid>" + sid
                    + "</sid>\n</track>\n").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/video/")) {
            // A video link answers with a redirect to the file, as the playback fallback expects.
            ex.getResponseHeaders().add("Location", "http://media.example/media/" + path.substring(7));
            send(ex, 302, "text/plain", new byte[0]);
        } else if (path.startsWith("/ads/")) {
            String name = path.substring(5).replace(".xml", "");
            String ad = data.getJSONObject("ads").optString(name, "nobanner");
            send(ex, 200, "text/xml", ad.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/img/")) {
            send(ex, 200, "image/png", image);
        } else {
            // Statistics hits, tracking pixels and media files: recorded above, answered empty.
            send(ex, 200, "text/plain", new byte[0]);
        }
    }

    private void api(HttpExchange ex, String method, String name, Map<String, String> p) throws Exception {
        int page = p.containsKey("page") ? Integer.parseInt(p.get("page")) : 1;
        int perPage = p.containsKey("per_page") ? Integer.parseInt(p.get("per_page")) : 10;
        Integer user = userOf(ex);
        switch (name) {
        case "projects": {
            JSONArray result = new JSONArray();
            for (JSONObject project : list("projects")) {
                if (p.containsKey("project_id") ? project.getInt("id") == Integer.parseInt(p.get("project_id"))
                        : project.getInt("category_id") == Integer.parseInt(p.get("category_id"))) {
                    result.put(project(project));
                }
            }
            json(ex, 200, result);
            return;
        }
        case "tracks":
        case "search": {
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject video : list("videos")) {
                if (name.equals("tracks") ? video.getInt("project_id") == Integer.parseInt(p.get("project_id"))
                        : video.getString("title").toLowerCase().contains(p.get("q").toLowerCase())) {
                    found.add(video);
                }
            }
            json(ex, 200, page(found, page, perPage));
            return;
        }
        case "quotes": {
            JSONArray result = new JSONArray();
            for (JSONObject quote : list("quotes")) {
                if (quote.getInt("track_id") == Integer.parseInt(p.get("track_id"))) result.put(quote);
            }
            json(ex, 200, result);
            return;
        }
        case "sessions": {
            if (!(ex instanceof HttpsExchange)) {
                json(ex, 403, error(403, "Sign in over TLS"));
                return;
            }
            for (JSONObject u : list("users")) {
                if (u.getString("email").equals(p.get("email")) && u.getString("password").equals(p.get("password"))) {
                    String token = UUID.randomUUID().toString();
                    sessions.put(token, u.getInt("id"));
                    ex.getResponseHeaders().add("Set-Cookie", "_videomore_session=" + token + "; Path=/");
                    json(ex, 200, new JSONObject().put("user_id", u.getInt("id")));
                    return;
                }
            }
            // Like a web framework, it gives every visitor a session cookie, signed in or not.
            ex.getResponseHeaders().add("Set-Cookie", "_videomore_session=" + UUID.randomUUID() + "; Path=/");
            json(ex, 401, error(405, "Wrong e-mail or password"));
            return;
        }
        case "friends": {
            if (user == null) {
                json(ex, 401, error(405, "Not authorized"));
                return;
            }
            JSONArray result = new JSONArray();
            JSONArray friends = userById(Integer.parseInt(p.get("user_id"))).getJSONArray("friends");
            for (int i = 0; i < friends.length(); i++) {
                JSONObject f = userById(friends.getInt(i));
                result.put(new JSONObject().put("id", f.getInt("id")).put("name", f.getString("name"))
                        .put("email", f.optString("email")).put("phone", f.optString("phone"))
                        .put("normal_avatar_url", "http://media.example" + f.getString("avatar")));
            }
            json(ex, 200, result);
            return;
        }
        case "events":
            if (method.equals("POST")) {
                if (user == null) {
                    json(ex, 401, error(405, "Not authorized"));
                    return;
                }
                JSONObject event = new JSONObject().put("author_id", user).put("text", p.get("text"))
                        .put("created_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
                if (p.containsKey("track_id")) event.put("track_id", Integer.parseInt(p.get("track_id")));
                else event.put("user_id", Integer.parseInt(p.get("user_id")));
                data.getJSONArray("events").put(event);
                json(ex, 200, event(event));
                return;
            }
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject event : list("events")) {
                if (p.containsKey("track_id") ? event.optInt("track_id", -1) == Integer.parseInt(p.get("track_id"))
                        : event.optInt("user_id", -1) == Integer.parseInt(p.get("user_id"))) {
                    found.add(0, event(event));
                }
            }
            json(ex, 200, page(found, page, perPage));
            return;
        default:
            json(ex, 404, error(404, "Unknown method"));
        }
    }

    /** A project as the API lists it, with the count of its videos. */
    private JSONObject project(JSONObject project) throws JSONException {
        int count = 0;
        for (JSONObject video : list("videos")) {
            if (video.getInt("project_id") == project.getInt("id")) count++;
        }
        return new JSONObject(project.toString()).put("overall_count", count);
    }

    /** A comment or feed message in the form the app parses. */
    private JSONObject event(JSONObject event) throws JSONException {
        JSONObject author = userById(event.getInt("author_id"));
        return new JSONObject().put("user_name", author.getString("name"))
                .put("text", event.getString("text")).put("linked_text", event.getString("text"))
                .put("avatar", author.getString("avatar")).put("created_at", event.getString("created_at"))
                .put("comments", new JSONArray());
    }

    private JSONArray updates(String projects, long since) throws JSONException {
        JSONArray result = new JSONArray();
        for (String id : projects.split(",")) {
            if (id.isEmpty()) continue;
            for (JSONObject project : list("projects")) {
                if (project.getInt("id") != Integer.parseInt(id)) continue;
                int fresh = 0;
                for (JSONObject video : list("videos")) {
                    if (video.getInt("project_id") == project.getInt("id") && video.getLong("published_at") > since) fresh++;
                }
                if (fresh > 0) {
                    result.put(new JSONObject().put("id", project.getInt("id")).put("title", project.getString("title"))
                            .put("new_episodes", fresh).put("category_id", project.getInt("category_id")));
                }
            }
        }
        return result;
    }

    private static JSONArray page(List<JSONObject> items, int page, int perPage) {
        JSONArray result = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(items.size(), page * perPage); i++) {
            result.put(items.get(i));
        }
        return result;
    }

    private List<JSONObject> list(String name) throws JSONException {
        JSONArray array = data.getJSONArray(name);
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) result.add(array.getJSONObject(i));
        return result;
    }

    private JSONObject userById(int id) throws JSONException {
        for (JSONObject u : list("users")) {
            if (u.getInt("id") == id) return u;
        }
        throw new JSONException("No user " + id);
    }

    private Integer userOf(HttpExchange ex) {
        for (String cookie : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv[0].equals("_videomore_session") && kv.length == 2) return sessions.get(kv[1]);
            }
        }
        return null;
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    /** The parameters before sig, decoded, as the app joins them to sign a request. */
    private static String signed(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey().equals("sig")) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    private static LinkedHashMap<String, String> parse(String raw) throws IOException {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return params;
    }

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
