/*
 * Serves as the HTTP client for the account and chart service, and keeps the local login session
 * and avatar. Every server call goes through request, which reads the base URL from Prefs on each
 * call, adds a Bearer token from the private "flariance_accounts" preferences when asked, sends
 * JSON and returns the parsed JSON response or throws ApiException. The session (token, username,
 * display name) lives in those preferences. The avatar is kept as the file avatar.bin in the app
 * files directory. That file is written by saveAvatarLocal and downloadAvatarToLocal and read back
 * through readAvatarBytes.
 */
package com.example.musicgame;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** 账号服务端 HTTP 客户端：登录/会话/头像/成绩上传&历史。 */
public final class AccountApi {

    /**
     * Only static members are used, so instances are never created.
     */
    private AccountApi() {}

    public static final String KEY_SERVER = "server_url";
    public static final String KEY_WAN_URL = "wan_url";
    public static final String DEFAULT_SERVER_URL = "https://accounts.example";
    public static final String DEFAULT_WAN_URL = "https://accounts.example";
    /**
     * Name of the SharedPreferences file for session and avatar entries; the server URLs go
     * through Prefs instead.
     */
    private static final String ACC = "flariance_accounts";

    /**
     * Returns the currently effective account-service base URL.
     * When the user has explicitly configured one, that wins; otherwise fall back
     * to the WAN URL.
     */
    public static String getServerUrl(Context c) {
        String url = Prefs.getString(c, KEY_SERVER, "");
        // A missing or blank override falls back to the WAN URL; a real override is returned
        // trimmed.
        if (url == null || url.trim().isEmpty()) return getWanUrl(c);
        return url.trim();
    }

    public static String getWanUrl(Context c) {
        String url = Prefs.getString(c, KEY_WAN_URL, DEFAULT_WAN_URL);
        // Returns "" instead of null, so request reports the unconfigured-server error rather than
        // failing on null.
        return url == null ? "" : url;
    }

    public static void setWanUrl(Context c, String url) {
        String v = url == null ? "" : url.trim();
        // A non-empty value not starting with "http" is dropped without notice and the old value
        // stays; an empty value is stored as is.
        if (v.isEmpty() || v.startsWith("http")) Prefs.setString(c, KEY_WAN_URL, v);
    }

    public static void setServerUrl(Context c, String url) {
        // Stored trimmed with no format check; storing "" makes getServerUrl fall back to the WAN
        // URL.
        Prefs.setString(c, KEY_SERVER, url == null ? "" : url.trim());
    }
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER = "current_user";
    private static final String KEY_DISPLAY = "display_name";
    private static final String KEY_AVATAR_LOCAL = "avatar_local";

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(ACC, Context.MODE_PRIVATE);
    }

    public static String getToken(Context c) { return sp(c).getString(KEY_TOKEN, null); }
    public static String getCurrentUser(Context c) { return sp(c).getString(KEY_USER, null); }
    public static String getCurrentDisplayName(Context c) {
        String d = sp(c).getString(KEY_DISPLAY, null);
        // An empty name (setCurrentDisplayName stores "" for null) falls back to the username.
        if (d == null || d.isEmpty()) return getCurrentUser(c);
        return d;
    }
    public static void setCurrentDisplayName(Context c, String d) {
        sp(c).edit().putString(KEY_DISPLAY, d == null ? "" : d).apply();
    }
    public static boolean isLoggedIn(Context c) {
        String t = getToken(c);
        // Only checks that a token is stored locally; the server is not asked whether it is still
        // valid.
        return t != null && !t.isEmpty();
    }

    public static void saveSession(Context c, String token, String username, String displayName) {
        sp(c).edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_USER, username)
                .putString(KEY_DISPLAY, displayName != null && !displayName.isEmpty() ? displayName : username)
                .apply();
    }

    public static void saveSession(Context c, String token, String username) {
        saveSession(c, token, username, username);
    }

    public static void clearSession(Context c) {
        // Clearing the session also removes the avatar, both the preference entry and the file.
        sp(c).edit().remove(KEY_TOKEN).remove(KEY_USER).remove(KEY_DISPLAY).remove(KEY_AVATAR_LOCAL).apply();
        File avatar = avatarFile(c);
        if (avatar.exists()) {
            //noinspection ResultOfMethodCallIgnored
            avatar.delete();
        }
    }

    /** 把头像 base64（可带 data: 前缀）保存为本地文件；传空则删除本地头像。 */
    public static void saveAvatarLocal(Context c, String avatarBase64) {
        try {
            if (avatarBase64 == null || avatarBase64.isEmpty()) {
                File avatar = avatarFile(c);
                if (avatar.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    avatar.delete();
                }
                return;
            }
            String b64 = avatarBase64.trim();
            int comma = b64.indexOf(',');
            // Strips a data URI header, e.g. "data:image/png;base64,AAAA" becomes "AAAA"; a plain
            // base64 string passes through unchanged.
            if (comma != -1 && b64.startsWith("data:")) b64 = b64.substring(comma + 1);
            // Malformed base64 makes decode throw, and the catch below swallows it, so bad input
            // leaves the current file alone.
            byte[] data = Base64.decode(b64, Base64.DEFAULT);
            // Input that decodes to zero bytes also keeps the existing avatar file.
            if (data.length == 0) return;
            OutputStream out = new FileOutputStream(avatarFile(c));
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // Once the file exists the base64 copy in preferences is dropped, so readAvatarBytes
            // will not import it again.
            sp(c).edit().remove(KEY_AVATAR_LOCAL).apply();
        } catch (Exception ignored) {}
    }

    public static String getAvatarLocal(Context c) {
        byte[] data = readAvatarBytes(c);
        // NO_WRAP yields one line of base64 with no line breaks.
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** 解码本地头像，失败返回 null。 */
    public static Bitmap getAvatarBitmap(Context c) {
        byte[] data = readAvatarBytes(c);
        if (data == null) return null;
        try {
            // decodeByteArray returns null for bytes it cannot decode as an image; the catch also
            // covers errors such as running out of memory.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Throwable t) {
            return null;
        }
    }

    private static File avatarFile(Context c) {
        return new File(c.getFilesDir(), "avatar.bin");
    }

    private static byte[] readAvatarBytes(Context c) {
        File file = avatarFile(c);
        if (!file.exists()) {
            // Without the file, a base64 avatar kept under KEY_AVATAR_LOCAL is decoded into the
            // file first. The result is null if it cannot be decoded.
            String legacy = sp(c).getString(KEY_AVATAR_LOCAL, null);
            if (legacy == null || legacy.isEmpty()) return null;
            saveAvatarLocal(c, legacy);
            if (!file.exists()) return null;
        }
        try {
            long len = file.length();
            // Empty files and files over 8 MiB (8,388,608 bytes) are treated as no avatar.
            if (len <= 0 || len > 8 * 1024 * 1024) return null;
            byte[] data = new byte[(int) len];
            InputStream in = new FileInputStream(file);
            try {
                int off = 0;
                // read may return fewer bytes than asked, so it loops until the buffer is full or
                // the stream ends.
                while (off < data.length) {
                    int n = in.read(data, off, data.length - off);
                    if (n <= 0) break;
                    off += n;
                }
                return data;
            } finally {
                in.close();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /** 解析 base64 头像，失败返回 null。 */
    public static Bitmap decodeAvatarBase64(String avatarBase64) {
        if (avatarBase64 == null || avatarBase64.isEmpty()) return null;
        try {
            String b64 = avatarBase64.trim();
            int comma = b64.indexOf(',');
            // Same data-URI handling as saveAvatarLocal, but the result is only decoded in memory
            // and never written to disk.
            if (comma != -1 && b64.startsWith("data:")) b64 = b64.substring(comma + 1);
            byte[] data = Base64.decode(b64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject login(Context c, String username, String password) throws Exception {
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", password);
        // Sent without a token. The response is returned raw and nothing is saved here; storing
        // the session is up to the caller via saveSession.
        return request(c, "POST", "/api/login", body, false);
    }

    public static JSONObject register(Context c, String username, String password, String displayName) throws Exception {
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", password);
        if (displayName != null && !displayName.isEmpty()) body.put("displayName", displayName);
        return request(c, "POST", "/api/register", body, false);
    }

    public static JSONObject getMe(Context c) throws Exception {
        // Token-based calls throw ApiException with code 401 before any network access when no
        // token is stored.
        return request(c, "GET", "/api/me", null, true);
    }

    public static JSONObject updateDisplayName(Context c, String displayName) throws Exception {
        JSONObject body = new JSONObject();
        body.put("displayName", displayName);
        return request(c, "PUT", "/api/me", body, true);
    }

    public static JSONObject uploadAvatar(Context c, String base64) throws Exception {
        JSONObject body = new JSONObject();
        body.put("avatar", base64);
        return request(c, "PUT", "/api/me/avatar", body, true);
    }

    public static JSONObject uploadScore(Context c, JSONObject body) throws Exception {
        return request(c, "POST", "/api/scores", body, true);
    }

    public static JSONObject getScores(Context c) throws Exception {
        return request(c, "GET", "/api/scores", null, true);
    }

    public static JSONObject getScoreHistory(Context c, int limit) throws Exception {
        // limit is appended as given, with no clamping.
        return request(c, "GET", "/api/scores/history?limit=" + limit, null, true);
    }

    /**
     * 把 avatarUrl 指向的头像下载到本地。
     * 返回 true = 本地头像文件已更新；false = 本次未成功下载（保留旧头像）。
     * 只有下载成功且通过校验后才覆盖本地文件。
     */
    public static boolean downloadAvatarToLocal(Context c, String avatarUrl) {
        if (avatarUrl == null || avatarUrl.isEmpty()) return false;
        HttpURLConnection conn = null;
        try {
            // The URL is used as given: it is not joined to the server base and no Authorization
            // header is sent.
            conn = (HttpURLConnection) new URL(avatarUrl).openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(10000);
            // Only an exact 200 counts; redirect-final or other 2xx statuses return false.
            if (conn.getResponseCode() != 200) return false;
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                byte[] data = bos.toByteArray();
                // 完整性校验：必须非空且是合法图片，才允许覆盖已有头像
                if (data.length == 0 || data.length > 8 * 1024 * 1024 || !looksLikeImage(data)) return false;
                OutputStream out = new FileOutputStream(avatarFile(c));
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                return true;
            } finally {
                in.close();
            }
        } catch (Exception ignored) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** 判断字节是否像常见图片格式（PNG / JPEG / RIFF），用于下载完整性校验。 */
    private static boolean looksLikeImage(byte[] d) {
        // At least 12 bytes are required even though only the first four are inspected.
        if (d.length < 12) return false;
        // PNG
        if ((d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return true;
        // JPEG
        if ((d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8) return true;
        // RIFF 容器（如 WEBP）
        if (d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F') return true;
        return false;
    }

    // ========= 谱面 / 曲包 =========

    /** 获取最新谱面列表，不按模式过滤。 */
    public static JSONObject listCharts(Context c, int size) throws Exception {
        return listCharts(c, size, -1, null);
    }

    /** 获取最新谱面列表。mode 传 -1 不过滤；q: 关键词搜索（可空）。 */
    public static JSONObject listCharts(Context c, int size, int mode, String q) throws Exception {
        // size is clamped to 1..50, e.g. 0 becomes 1 and 100 becomes 50.
        int n = Math.max(1, Math.min(50, size));
        StringBuilder path = new StringBuilder("/api/charts?sort=new&size=").append(n);
        if (mode >= 0) path.append("&mode=").append(mode);
        if (q != null && !q.trim().isEmpty()) {
            // URLEncoder uses form encoding, so a space becomes '+', e.g. "a b" is sent as "a+b".
            path.append("&q=").append(URLEncoder.encode(q.trim(), "UTF-8"));
        }
        return request(c, "GET", path.toString(), null, false);
    }

    /** 获取单个谱面详情。 */
    public static JSONObject getChartDetail(Context c, long chartId) throws Exception {
        return request(c, "GET", "/api/charts/" + chartId, null, false);
    }

    /** 列出最新曲包。modes 传 null 或空数组表示不过滤。*/
    public static JSONObject listSongs(Context c, int size, int[] modes, String q) throws Exception {
        // The song list allows up to 60 per page, clamped to 1..60.
        int n = Math.max(1, Math.min(60, size));
        StringBuilder path = new StringBuilder("/api/songs?sort=new&size=").append(n);
        if (modes != null && modes.length > 0) {
            StringBuilder m = new StringBuilder();
            for (int mode : modes) {
                if (m.length() > 0) m.append(',');
                m.append(mode);
            }
            // Modes are joined with commas, e.g. {1, 3} gives "&modes=1,3".
            path.append("&modes=").append(m);
        }
        if (q != null && !q.trim().isEmpty()) {
            path.append("&q=").append(URLEncoder.encode(q.trim(), "UTF-8"));
        }
        return request(c, "GET", path.toString(), null, false);
    }

    /** 上报一次谱面下载。*/
    public static void reportDownload(Context c, long chartId) throws Exception {
        // The response body is discarded, but a non-2xx status still throws.
        request(c, "POST", "/api/charts/" + chartId + "/download", null, false);
    }

    static class ApiException extends Exception {
        final int code;
        /**
         * code holds the HTTP status, or 401 when no token is stored locally.
         */
        ApiException(String msg, int code) { super(msg); this.code = code; }
    }

    static JSONObject request(Context c, String method, String path, JSONObject body, boolean useToken) throws Exception {
        // The base URL is read on every call, so a changed server setting takes effect on the next
        // request.
        String base = getServerUrl(c);
        if (base == null || base.isEmpty()) {
            throw new Exception("服务器地址未配置，请到「更多 → 服务器」填写");
        }
        return requestOnce(base, method, path, body, useToken, c);
    }

    private static JSONObject requestOnce(String base, String method, String path, JSONObject body, boolean useToken, Context c) throws Exception {
        HttpURLConnection conn = null;
        try {
            // Base and path are joined as plain strings; every path here starts with "/".
            URL url = new URL(base + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            }
            if (useToken) {
                String tk = getToken(c);
                // The token check comes before any body is written, so nothing is sent when logged
                // out.
                if (tk == null || tk.isEmpty()) throw new ApiException("未登录", 401);
                conn.setRequestProperty("Authorization", "Bearer " + tk);
            }
            if (body != null) {
                byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
                // The body must be fully written before getResponseCode, which sends the request
                // and waits for the reply.
                try (OutputStream os = conn.getOutputStream()) { os.write(out); }
            }
            int code = conn.getResponseCode();
            // Non-2xx replies are read from the error stream, which can be null; that is treated
            // as an empty body.
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            String text = is == null ? "" : readAll(is);
            // An empty body yields an empty object; a non-JSON body makes the JSONObject
            // constructor throw JSONException.
            JSONObject resp = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (code < 200 || code >= 300) {
                // The server's "error" field is used as the message when present, otherwise e.g.
                // "HTTP 500".
                String msg = resp.optString("error", "HTTP " + code);
                throw new ApiException(msg, code);
            }
            return resp;
        } finally {
            // The connection is always disconnected, whether the call succeeds or throws.
            if (conn != null) conn.disconnect();
        }
    }

    private static String readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // The stream is always closed here, and errors from close are ignored.
            try { in.close(); } catch (Exception ignored) {}
        }
    }
}
