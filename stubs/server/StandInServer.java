/*
 * A stand-in for the game's account and chart server (the host AccountApi talks to), for local
 * use and for the tests. It is not that server: it keeps users, tokens, scores and download counts
 * in memory only, and its chart store is the .osz packages found in one folder.
 *
 *   java stubs/server/StandInServer.java <port> <store-dir>
 *
 * then point the app's server setting at http://<this computer's address>:<port>. Endpoints (JSON,
 * errors answer {"error": "..."}): GET /api/health; POST /api/register, /api/login; GET/PUT /api/me;
 * PUT /api/me/avatar; POST/GET /api/scores; GET /api/scores/history?limit=; GET /api/songs and
 * /api/charts (sort=new, size, q, mode/modes by the app's play mode: 2 taiko, 3 osu!);
 * GET /api/charts/{id}; POST /api/charts/{id}/download; GET /files/{package}. Only the JDK is used.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class StandInServer {
    private static final int MAX_BODY = 16 * 1024 * 1024;

    private final HttpServer http;
    private final Map<String, Map<String, Object>> users = new HashMap<>();   // username -> user
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();               // token -> username
    private final Map<String, List<Map<String, Object>>> history = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> bests = new HashMap<>();
    private final List<Map<String, Object>> songs = new ArrayList<>();       // newest first
    private final Map<Long, Map<String, Object>> charts = new LinkedHashMap<>();
    private final Map<Long, File> chartFiles = new HashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/server/StandInServer.java <port> <store-dir>");
            System.exit(2);
        }
        StandInServer s = start("0.0.0.0", Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stand-in game server on port " + s.port() + ", " + s.songs.size() + " package(s)");
    }

    /** Starts serving on host:port (port 0 picks a free one) with the packages in storeDir. */
    public static StandInServer start(String host, int port, File storeDir) throws IOException {
        return new StandInServer(host, port, storeDir);
    }

    private StandInServer(String host, int port, File storeDir) throws IOException {
        loadStore(storeDir);
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    // ---------------------------------------------------------------- store

    private void loadStore(File dir) throws IOException {
        File[] files = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".osz"));
        if (files == null) return;
        // Newest package first, as sort=new asks; ids follow that order.
        java.util.Arrays.sort(files, (a, b) -> a.lastModified() != b.lastModified()
                ? Long.compare(b.lastModified(), a.lastModified()) : a.getName().compareTo(b.getName()));
        long songId = 0, chartId = 0;
        for (File f : files) {
            Map<String, Object> song = new LinkedHashMap<>();
            List<Map<String, Object>> list = new ArrayList<>();
            List<String> names = new ArrayList<>();
            try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(f.toPath()))) {
                ZipEntry e;
                while ((e = zin.getNextEntry()) != null) {
                    String n = e.getName();
                    names.add(n.substring(n.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT));
                    if (n.toLowerCase(Locale.ROOT).endsWith(".osu")) {
                        list.add(readOsu(new String(zin.readAllBytes(), StandardCharsets.UTF_8)));
                    }
                }
            }
            if (list.isEmpty()) continue;
            songId++;
            String file = "/files/" + URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20");
            Map<String, Object> first = list.get(0);
            song.put("id", songId);
            song.put("title", first.get("title"));
            song.put("artist", first.get("artist"));
            song.put("cover", "");
            String audio = (String) first.remove("audioFile");
            song.put("audio", audio != null && names.contains(audio.toLowerCase(Locale.ROOT)) ? file : "");
            song.put("createdAt", f.lastModified());
            song.put("downloads", 0L);
            for (Map<String, Object> c : list) {
                c.remove("audioFile");
                c.put("id", ++chartId);
                c.put("songId", songId);
                c.put("format", "osz");
                c.put("file", file);
                c.put("audio", song.get("audio"));
                c.put("cover", "");
                c.put("downloads", 0L);
                charts.put(chartId, c);
                chartFiles.put(chartId, f);
            }
            song.put("charts", list);
            songs.add(song);
        }
    }

    /** The fields the store lists, read from one .osu difficulty. */
    private static Map<String, Object> readOsu(String text) {
        Map<String, Object> c = new LinkedHashMap<>();
        Map<String, String> kv = new HashMap<>();
        String section = "";
        int notes = 0;
        double bpm = 0, lastMs = 0;
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("//")) continue;
            if (line.startsWith("[")) { section = line; continue; }
            if (section.equals("[HitObjects]")) {
                String[] p = line.split(",");
                if (p.length >= 5) { notes++; lastMs = Math.max(lastMs, num(p[2])); }
            } else if (section.equals("[TimingPoints]")) {
                String[] p = line.split(",");
                if (bpm == 0 && p.length >= 2 && num(p[1]) > 0) bpm = 60000.0 / num(p[1]);
            } else if (line.indexOf(':') > 0) {
                kv.put(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
            }
        }
        int osuMode = (int) num(kv.getOrDefault("Mode", "0"));
        // The app's play modes: osu! standard plays as 3, osu!taiko as 2 (OszImporter).
        c.put("mode", osuMode == 1 ? 2 : osuMode == 0 ? 3 : -1);
        c.put("title", kv.getOrDefault("TitleUnicode", kv.getOrDefault("Title", "")));
        c.put("artist", kv.getOrDefault("ArtistUnicode", kv.getOrDefault("Artist", "")));
        c.put("version", kv.getOrDefault("Version", ""));
        c.put("creator", kv.getOrDefault("Creator", ""));
        c.put("level", Math.round(num(kv.getOrDefault("OverallDifficulty", "0"))));
        c.put("notes", notes);
        c.put("bpm", Math.round(bpm * 100) / 100.0);
        c.put("duration", lastMs / 1000.0);
        c.put("audioFile", kv.get("AudioFilename"));
        return c;
    }

    private static double num(String s) {
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return 0; }
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            // AccountApi joins base + path as strings, so a base ending in '/' gives "//api".
            String path = ex.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("/{2,}", "/");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Object out;
            synchronized (this) {
                out = route(ex, method, path, q);
            }
            if (out instanceof File) {
                byte[] data = Files.readAllBytes(((File) out).toPath());
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, data.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(data); }
            } else {
                send(ex, 200, out);
            }
        } catch (HttpError e) {
            send(ex, e.code, map("error", e.getMessage()));
        } catch (Exception e) {
            send(ex, 500, map("error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private Object route(HttpExchange ex, String m, String path, Map<String, String> q) throws IOException {
        if (path.equals("/api/health")) return map("ok", true, "name", "stand-in", "version", "1");
        if (path.equals("/api/register") && m.equals("POST")) return register(body(ex));
        if (path.equals("/api/login") && m.equals("POST")) return login(body(ex));
        if (path.equals("/api/me") && m.equals("GET")) return map("user", publicUser(user(ex)));
        if (path.equals("/api/me") && m.equals("PUT")) {
            Map<String, Object> u = user(ex);
            String name = str(body(ex).get("displayName")).trim();
            if (name.isEmpty()) throw new HttpError(400, "昵称不能为空");
            u.put("displayName", name);
            return map("user", publicUser(u));
        }
        if (path.equals("/api/me/avatar") && m.equals("PUT")) {
            Map<String, Object> u = user(ex);
            String b64 = str(body(ex).get("avatar")).trim();
            if (b64.startsWith("data:") && b64.indexOf(',') > 0) b64 = b64.substring(b64.indexOf(',') + 1);
            try {
                if (Base64.getMimeDecoder().decode(b64).length == 0) throw new IllegalArgumentException();
            } catch (IllegalArgumentException e) {
                throw new HttpError(400, "头像数据无效");
            }
            u.put("avatar", b64);
            return map("ok", true, "user", publicUser(u));
        }
        if (path.equals("/api/scores") && m.equals("POST")) return postScore(user(ex), body(ex));
        if (path.equals("/api/scores") && m.equals("GET")) {
            String name = str(user(ex).get("username"));
            List<Map<String, Object>> list = new ArrayList<>(bests.getOrDefault(name, Map.of()).values());
            list.sort((a, b) -> Long.compare(((Number) b.get("updatedAt")).longValue(), ((Number) a.get("updatedAt")).longValue()));
            return map("scores", list);
        }
        if (path.equals("/api/scores/history") && m.equals("GET")) {
            List<Map<String, Object>> all = history.getOrDefault(str(user(ex).get("username")), List.of());
            int limit = (int) Math.max(1, Math.min(200, num(q.getOrDefault("limit", "20"))));
            List<Map<String, Object>> items = new ArrayList<>();
            for (int i = all.size() - 1; i >= 0 && items.size() < limit; i--) items.add(all.get(i));
            return map("items", items, "total", all.size());
        }
        if (path.equals("/api/songs") && m.equals("GET")) return listSongs(q);
        if (path.equals("/api/charts") && m.equals("GET")) return listCharts(q);
        if (path.startsWith("/api/charts/")) {
            String[] p = path.substring("/api/charts/".length()).split("/");
            Map<String, Object> c = charts.get((long) num(p[0]));
            if (c == null) throw new HttpError(404, "谱面不存在");
            if (p.length == 1 && m.equals("GET")) return map("chart", c);
            if (p.length == 2 && p[1].equals("download") && m.equals("POST")) {
                long n = ((Number) c.get("downloads")).longValue() + 1;
                c.put("downloads", n);
                for (Map<String, Object> s : songs) {
                    if (s.get("id").equals(c.get("songId"))) s.put("downloads", ((Number) s.get("downloads")).longValue() + 1);
                }
                return map("ok", true, "downloads", n);
            }
        }
        if (path.startsWith("/files/") && m.equals("GET")) {
            String name = URLDecoder.decode(path.substring("/files/".length()), "UTF-8");
            for (File f : chartFiles.values()) if (f.getName().equals(name)) return f;
        }
        throw new HttpError(404, "not found: " + m + " " + path);
    }

    // ---------------------------------------------------------------- accounts and scores

    private Object register(Map<String, Object> b) {
        String name = str(b.get("username")).trim();
        String pass = str(b.get("password"));
        if (name.isEmpty() || pass.isEmpty()) throw new HttpError(400, "用户名和密码不能为空");
        if (users.containsKey(name)) throw new HttpError(409, "用户名已存在");
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("username", name);
        String display = str(b.get("displayName")).trim();
        u.put("displayName", display.isEmpty() ? name : display);
        u.put("avatar", "");
        users.put(name, u);
        passwords.put(name, pass);
        return session(u);
    }

    private Object login(Map<String, Object> b) {
        String name = str(b.get("username")).trim();
        if (!users.containsKey(name) || !passwords.get(name).equals(str(b.get("password")))) {
            throw new HttpError(401, "用户名或密码错误");
        }
        return session(users.get(name));
    }

    private Object session(Map<String, Object> u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, str(u.get("username")));
        return map("token", token, "user", publicUser(u));
    }

    private static Map<String, Object> publicUser(Map<String, Object> u) {
        return new LinkedHashMap<>(u);
    }

    private Map<String, Object> user(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String name = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (name == null) throw new HttpError(401, "未登录或登录已失效");
        return users.get(name);
    }

    private Object postScore(Map<String, Object> u, Map<String, Object> b) {
        String songId = str(b.get("songId"));
        if (songId.isEmpty()) throw new HttpError(400, "songId 不能为空");
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("songId", songId);
        for (String k : new String[]{"score", "accuracy", "level", "difficulty", "perfect", "good", "miss", "maxCombo", "time"}) {
            if (b.containsKey(k)) rec.put(k, b.get(k));
        }
        rec.put("updatedAt", System.currentTimeMillis());
        String name = str(u.get("username"));
        history.computeIfAbsent(name, k -> new ArrayList<>()).add(rec);
        Map<String, Map<String, Object>> mine = bests.computeIfAbsent(name, k -> new LinkedHashMap<>());
        Map<String, Object> old = mine.get(songId);
        boolean isBest = old == null || num(str(rec.get("score"))) > num(str(old.get("score")));
        if (isBest) mine.put(songId, rec);
        return map("ok", true, "isBest", isBest, "best", mine.get(songId));
    }

    // ---------------------------------------------------------------- store listings

    private Object listSongs(Map<String, String> q) {
        List<Long> modes = new ArrayList<>();
        for (String s : q.getOrDefault("modes", "").split(",")) if (!s.trim().isEmpty()) modes.add((long) num(s));
        String text = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> s : songs) {
            List<Object> cs = new ArrayList<>();
            for (Object o : (List<?>) s.get("charts")) {
                @SuppressWarnings("unchecked") Map<String, Object> c = (Map<String, Object>) o;
                if ((modes.isEmpty() || modes.contains(((Number) c.get("mode")).longValue())) && matches(c, text)) cs.add(c);
            }
            if (cs.isEmpty()) continue;
            Map<String, Object> copy = new LinkedHashMap<>(s);
            copy.put("charts", cs);
            items.add(copy);
        }
        return page(items, q, 60);
    }

    private Object listCharts(Map<String, String> q) {
        long mode = q.containsKey("mode") ? (long) num(q.get("mode")) : -1;
        String text = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> c : charts.values()) {
            if ((mode < 0 || ((Number) c.get("mode")).longValue() == mode) && matches(c, text)) items.add(c);
        }
        return page(items, q, 50);
    }

    private static boolean matches(Map<String, Object> c, String text) {
        if (text.isEmpty()) return true;
        for (String k : new String[]{"title", "artist", "creator", "version"}) {
            if (str(c.get(k)).toLowerCase(Locale.ROOT).contains(text)) return true;
        }
        return false;
    }

    private static Object page(List<Object> items, Map<String, String> q, int max) {
        int size = (int) Math.max(1, Math.min(max, num(q.getOrDefault("size", "20"))));
        return map("total", items.size(), "items", new ArrayList<>(items.subList(0, Math.min(size, items.size()))));
    }

    // ---------------------------------------------------------------- HTTP and JSON helpers

    private static final class HttpError extends RuntimeException {
        final int code;
        HttpError(int code, String msg) { super(msg); this.code = code; }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            // Form decoding: the app's URLEncoder sends a space as '+'.
            q.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
                if (bos.size() > MAX_BODY) throw new HttpError(413, "请求过大");
            }
        }
        String text = bos.toString(StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new HashMap<>();
        Object v;
        try {
            v = new Json(text).value();
        } catch (RuntimeException e) {
            throw new HttpError(400, "JSON 无效");
        }
        if (!(v instanceof Map)) throw new HttpError(400, "JSON 无效");
        return (Map<String, Object>) v;
    }

    private static void send(HttpExchange ex, int code, Object value) throws IOException {
        byte[] data = toJson(value).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    static String toJson(Object v) {
        if (v == null) return "null";
        if (v instanceof Boolean || v instanceof Long || v instanceof Integer) return v.toString();
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(toJson(String.valueOf(e.getKey()))).append(':').append(toJson(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof List) {
            sb.append('[');
            for (Object o : (List<?>) v) {
                if (sb.length() > 1) sb.append(',');
                sb.append(toJson(o));
            }
            return sb.append(']').toString();
        }
        sb.append('"');
        for (char ch : v.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers Long or Double. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            skip();
            char ch = s.charAt(i);
            if (ch == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; skip();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    skip();
                    String k = (String) value();
                    skip(); expect(':');
                    m.put(k, value());
                    skip();
                    if (s.charAt(i++) == '}') return m;
                }
            }
            if (ch == '[') {
                List<Object> l = new ArrayList<>();
                i++; skip();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    skip();
                    if (s.charAt(i++) == ']') return l;
                }
            }
            if (ch == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while ((ch = s.charAt(i++)) != '"') {
                    if (ch != '\\') { sb.append(ch); continue; }
                    ch = s.charAt(i++);
                    switch (ch) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(ch);
                    }
                }
                return sb.toString();
            }
            for (String w : new String[]{"true", "false", "null"}) {
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : w.equals("true"); }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private void expect(char c) { if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c); }
    }
}
