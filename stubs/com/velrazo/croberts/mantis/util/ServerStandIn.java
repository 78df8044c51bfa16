/*
 * Runs a loopback HTTP server in which a single handler takes every request: multipart/form-data
 * bodies go to a hand-written multipart parser, and any other body is parsed as JSON and
 * dispatched by its path, with a trailing slash removed. Users, sessions keyed by pk, reports,
 * removed bows, leaderboard entries and uploads are all held in memory in public collections, and
 * the handler holds the instance lock around each dispatch, as the synchronized public methods do.
 * Each reply goes out with HTTP status 200 as a JSON object, and a failure is reported only
 * through an "error" field or a "code" value. A session sent again with the same user and stamp
 * replaces the held one under its old pk. The signed-in endpoints match user_pk together with the
 * random secret key that login hands out, and start must run before url() can be called.
 */
package com.velrazo.croberts.mantis.util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the app's server (api.targetly.example and the leaderboard's server.example/lead/),
 * which this project cannot reach. A small HTTP server on 127.0.0.1 (a free port) that keeps in
 * memory what it is sent and answers each endpoint the app calls with what the app reads back,
 * computed from what it holds. Sign-in is plain: it accepts the users it was told about
 * (addUser) and refuses others.
 * <p>
 * Point the app at it with the preferences ServerRequest.SERVER_URL_KEY = url() and
 * Leaderboard.LEADERBOARD_URL_KEY = leaderboardUrl(). Run alone:
 * {@code java -cp target/test-classes:target/classes:<org.json> ...util.ServerStandIn [port]}.
 * <p>
 * Endpoints (JSON bodies; replies are JSON objects):
 * login/, sync/, get-session/, delete-sessions/, report-data/, remove-bow, lead/api.jsp, and any
 * multipart/form-data POST (image upload).
 */
public class ServerStandIn {

    /** A user the server was told about. */
    public static class User {
        public final int pk;
        public final String username;
        public final String password;
        public final String name;
        public final String secretKey = UUID.randomUUID().toString();
        public final List<String> groups = new ArrayList<>();
        public final List<User> following = new ArrayList<>();

        User(int pk, String username, String password, String name) {
            this.pk = pk;
            this.username = username;
            this.password = password;
            this.name = name;
        }
    }

    /** One stored part of a multipart upload. */
    public static class Part {
        public String name;
        public String fileName;
        public String contentType;
        public byte[] data;
    }

    private HttpServer server;
    private int nextUserPk = 1;
    private int nextSessionPk = 1;

    public final List<User> users = new ArrayList<>();
    /** Held sessions by pk, as they were sent, with "pk" and "user_pk" set. */
    public final Map<Integer, JSONObject> sessions = new LinkedHashMap<>();
    public final List<JSONObject> reports = new ArrayList<>();
    public final List<JSONObject> removedBows = new ArrayList<>();
    public final List<JSONObject> leaderboard = new ArrayList<>();
    /** Each upload's parts by name; uploadPaths holds the path each went to. */
    public final List<Map<String, Part>> uploads = new ArrayList<>();
    public final List<String> uploadPaths = new ArrayList<>();

    public synchronized ServerStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String leaderboardUrl() {
        return url() + "lead/";
    }

    public synchronized User addUser(String username, String password, String name) {
        User u = new User(nextUserPk++, username, password, name);
        users.add(u);
        return u;
    }

    /** A session the user recorded elsewhere (another phone); returns its pk. */
    public synchronized int addSession(User user, JSONObject session) throws JSONException {
        return store(user, new JSONObject(session.toString()));
    }

    public synchronized int reportCount() {
        return reports.size();
    }

    private int store(User user, JSONObject session) throws JSONException {
        String stamp = session.optString("stamp");
        int pk = 0;
        for (Map.Entry<Integer, JSONObject> e : sessions.entrySet()) {
            if (e.getValue().optInt("user_pk") == user.pk && e.getValue().optString("stamp").equals(stamp)) {
                pk = e.getKey();
            }
        }
        if (pk == 0) pk = nextSessionPk++;
        session.put("pk", pk);
        session.put("user_pk", user.pk);
        sessions.put(pk, session);
        return pk;
    }

    private User userByKey(JSONObject body) {
        for (User u : users) {
            if (u.pk == body.optInt("user_pk") && u.secretKey.equals(body.optString("user_secret_key"))) {
                return u;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            synchronized (this) {
                if (type != null && type.startsWith("multipart/form-data")) {
                    reply = upload(path, type, body);
                } else {
                    reply = route(path, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                }
            }
        } catch (Exception e) {
            reply = new JSONObject();
            try {
                reply.put("error", "Bad request: " + e.getMessage());
            } catch (JSONException ignored) {
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject route(String path, JSONObject body) throws JSONException {
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        switch (path) {
            case "/login": return login(body);
            case "/sync": return sync(body);
            case "/get-session": return getSession(body);
            case "/delete-sessions": return deleteSessions(body);
            case "/report-data": return report(body);
            case "/remove-bow": return removeBow(body);
            case "/lead/api.jsp": return lead(body);
            default: return error("Unknown endpoint " + path);
        }
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", message);
    }

    private JSONObject login(JSONObject body) throws JSONException {
        for (User u : users) {
            if (u.username.equalsIgnoreCase(body.optString("username").trim()) && u.password.equals(body.optString("password"))) {
                JSONObject user = new JSONObject();
                user.put("user_pk", u.pk);
                user.put("user_secret_key", u.secretKey);
                user.put("name", u.name);
                user.put("username", u.username);
                return new JSONObject().put("user", user);
            }
        }
        return error("Wrong username or password.");
    }

    /** Stores the sent sessions, then answers with every session the user has, shots as summaries. */
    private JSONObject sync(JSONObject body) throws JSONException {
        User u = userByKey(body);
        if (u == null) return error("Please sign in again.");
        JSONArray sent = body.optJSONArray("sessions");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            store(u, new JSONObject(sent.getJSONObject(i).toString()));
        }
        JSONArray list = new JSONArray();
        for (JSONObject s : sessions.values()) {
            if (s.optInt("user_pk") != u.pk) continue;
            JSONObject summary = new JSONObject(s.toString());
            summary.remove("shots");
            summary.remove("deleted_shots");
            JSONArray summaries = new JSONArray();
            JSONArray shots = s.optJSONArray("shots");
            for (int j = 0; shots != null && j < shots.length(); j++) {
                JSONObject shot = shots.getJSONObject(j);
                JSONObject sum = new JSONObject();
                sum.put("score", shot.opt("score"));
                sum.put("angle", shot.opt("angle"));
                sum.put("extras", shot.opt("extras"));
                summaries.put(sum);
            }
            summary.put("shot_summaries", summaries);
            list.put(summary);
        }
        JSONArray groups = new JSONArray();
        for (String g : u.groups) groups.put(new JSONObject().put("name", g));
        JSONArray following = new JSONArray();
        for (User f : u.following) following.put(new JSONObject().put("name", f.name));
        JSONArray followers = new JSONArray();
        for (User f : users) {
            if (f.following.contains(u)) followers.put(new JSONObject().put("name", f.name));
        }
        return new JSONObject().put("sessions", list).put("groups", groups)
                .put("following", following).put("followers", followers);
    }

    private JSONObject getSession(JSONObject body) throws JSONException {
        User u = userByKey(body);
        if (u == null) return error("Please sign in again.");
        JSONObject s = sessions.get(body.optInt("session_pk"));
        if (s == null || s.optInt("user_pk") != u.pk) return error("No such session.");
        return new JSONObject().put("session", s);
    }

    private JSONObject deleteSessions(JSONObject body) throws JSONException {
        User u = userByKey(body);
        if (u == null) return error("Please sign in again.");
        List<Integer> pks = new ArrayList<>();
        JSONArray pkArray = body.getJSONArray("session_pks");
        for (int i = 0; i < pkArray.length(); i++) pks.add(pkArray.getInt(i));
        List<String> stamps = new ArrayList<>();
        JSONArray stampArray = body.getJSONArray("session_stamps");
        for (int i = 0; i < stampArray.length(); i++) stamps.add(stampArray.getString(i));
        int deleted = 0;
        for (Integer pk : new ArrayList<>(sessions.keySet())) {
            JSONObject s = sessions.get(pk);
            if (s.optInt("user_pk") == u.pk && (pks.contains(pk) || stamps.contains(s.optString("stamp")))) {
                sessions.remove(pk);
                deleted++;
            }
        }
        return new JSONObject().put("success", "true").put("deleted", deleted);
    }

    private JSONObject report(JSONObject body) throws JSONException {
        if (body.optString("data").isEmpty()) {
            return new JSONObject().put("success", false).put("error", "The report has no data.");
        }
        reports.add(body);
        return new JSONObject().put("success", true).put("report_id", reports.size());
    }

    /** Unlinks the bow from the held sessions, matched as the app matches them locally. */
    private JSONObject removeBow(JSONObject body) throws JSONException {
        String bowId = body.optString("bow_id", null);
        String makeModel = body.optString("make_model", null);
        if (bowId == null && makeModel == null) return error("No bow given.");
        removedBows.add(body);
        int updated = 0;
        for (JSONObject s : sessions.values()) {
            String id = s.optString("bow_id", "").toLowerCase();
            if (id.isEmpty()) continue;
            if ((bowId != null && id.equals(bowId.toLowerCase())) || (makeModel != null && id.startsWith(makeModel.toLowerCase()))) {
                s.remove("bow_id");
                updated++;
            }
        }
        return new JSONObject().put("success", true).put("sessions_updated", updated);
    }

    /** Adds an entry for a known user's name and ranks the drill's board by score, ties by time. */
    private JSONObject lead(JSONObject body) throws JSONException {
        if (!"add".equals(body.optString("a"))) return new JSONObject().put("code", "400").put("message", "Unknown action");
        User u = null;
        for (User c : users) {
            if (c.name.equals(body.optString("b"))) u = c;
        }
        if (u == null) return new JSONObject().put("code", "403").put("message", "Sign in to post a score.");
        leaderboard.add(body);
        List<JSONObject> board = board(body.optInt("drill_id"));
        return new JSONObject().put("code", "200").put("rank", board.indexOf(body) + 1).put("entries", board.size());
    }

    public synchronized List<JSONObject> board(int drillId) {
        List<JSONObject> board = new ArrayList<>();
        for (JSONObject e : leaderboard) {
            if (e.optInt("drill_id") == drillId) board.add(e);
        }
        board.sort((a, b) -> {
            int c = Double.compare(b.optDouble("s"), a.optDouble("s"));
            return c != 0 ? c : Double.compare(a.optDouble("time"), b.optDouble("time"));
        });
        return board;
    }

    private JSONObject upload(String path, String type, byte[] body) throws JSONException {
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition")) {
                    part.name = param(line, "name");
                    part.fileName = param(line, "filename");
                } else if (lower.startsWith("content-type")) {
                    part.contentType = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            int dataStart = headerEnd + 4;
            int dataEnd = next - 2; // CRLF before the delimiter
            part.data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
            parts.put(part.name, part);
            pos = next;
        }
        if (parts.containsKey("user_pk")) {
            JSONObject key = new JSONObject()
                    .put("user_pk", Integer.parseInt(new String(parts.get("user_pk").data, StandardCharsets.UTF_8)))
                    .put("user_secret_key", parts.containsKey("user_secret_key")
                            ? new String(parts.get("user_secret_key").data, StandardCharsets.UTF_8) : "");
            if (userByKey(key) == null) return error("Please sign in again.");
        }
        Part image = null;
        for (Part p : parts.values()) {
            if (p.fileName != null) image = p;
        }
        if (image == null) return error("No image.");
        uploads.add(parts);
        uploadPaths.add(path);
        return new JSONObject().put("success", true).put("image", image.fileName).put("size", image.data.length);
    }

    private static String param(String header, String name) {
        for (String piece : header.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(name + "=")) return piece.substring(name.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        ServerStandIn s = new ServerStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Server stand-in at " + s.url());
    }
}
