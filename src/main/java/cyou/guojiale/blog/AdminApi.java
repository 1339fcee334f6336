/*
 * Talks JSON over HTTPS to one fixed admin origin. login posts the password, checks the returned
 * CSRF token and picks the session cookie out of the Set-Cookie headers into a Session, which call
 * then replays on every later request. Every request is built by connection, which allows only a
 * whitelist of routes; post writes bodies, and response reads the reply. response turns redirects,
 * non-JSON replies and non-2xx statuses into Failure, which carries the HTTP status so callers can
 * tell a 401 from other errors.
 */
package cyou.guojiale.blog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AdminApi {
    static final String ORIGIN = "https://admin.blog.example";
    private static final String COOKIE = "site_blog_admin";

    /**
     * Immutable pair returned by login: call sends cookie on every request and csrf only when
     * there is a body.
     */
    static final class Session {
        final String cookie, csrf;
        Session(String cookie, String csrf) { this.cookie = cookie; this.csrf = csrf; }
    }

    /**
     * status is the HTTP code, or 401 when call is given no session.
     */
    static final class Failure extends IOException {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    /**
     * A slug starts with a lowercase letter or digit and has at most 96 chars, which matches the
     * post and publish segment accepted by connection; a job id is exactly 24 lowercase hex chars.
     */
    static boolean validSlug(String slug) { return slug != null && slug.matches("[a-z0-9][a-z0-9_-]{0,95}"); }
    static boolean validJob(String job) { return job != null && job.matches("[a-f0-9]{24}"); }

    static Session login(String password) throws Exception {
        HttpsURLConnection connection = connection("/api/login");
        try {
            post(connection, new JSONObject().put("password", password));
            JSONObject data = response(connection);
            String csrf = data.optString("csrf", "");
            // The token must be 48 lowercase hex chars; anything else aborts before the cookie is
            // looked for.
            if (!csrf.matches("[a-f0-9]{48}")) throw new IOException("服务器未返回有效后台会话");
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
                for (String value : header.getValue()) {
                    // Only the name=value part before the first semicolon is kept, so attributes
                    // such as Path are dropped; the first matching cookie with only token-safe
                    // characters and under 8192 chars wins.
                    String cookie = value.split(";", 2)[0].trim();
                    if (cookie.startsWith(COOKIE + "=") && cookie.length() < 8192
                            && cookie.substring(COOKIE.length() + 1).matches("[A-Za-z0-9_.=-]+"))
                        return new Session(cookie, csrf);
                }
            }
            throw new IOException("服务器未返回后台会话 Cookie");
        } finally { connection.disconnect(); }
    }

    static JSONObject call(Session session, String path, JSONObject body) throws Exception {
        if (session == null) throw new Failure(401, "请先验证管理员");
        HttpsURLConnection connection = connection(path);
        try {
            connection.setRequestProperty("Cookie", session.cookie);
            // A null body means a GET that sends only the cookie; a body turns it into a POST that
            // also needs the CSRF header.
            if (body != null) {
                connection.setRequestProperty("X-CSRF-Token", session.csrf);
                post(connection, body);
            }
            return response(connection);
        } finally { connection.disconnect(); }
    }

    private static HttpsURLConnection connection(String path) throws IOException {
        // For example "/api/post/my-slug" passes, but "/api/post/My/Slug" and "/api/posts/x" fail
        // before any connection opens.
        if (!path.matches("/api/(?:login|logout|session|posts|(?:post|publish|job)/[a-z0-9_-]{1,96})"))
            throw new IOException("Unsupported admin route");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
        // Redirects are not followed, so a 3xx reaches response and becomes a Failure.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(9000);
        connection.setReadTimeout(15000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    private static void post(HttpsURLConnection connection, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Origin", ORIGIN);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
        } finally { Arrays.fill(bytes, (byte) 0); }
    }

    private static JSONObject response(HttpsURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        boolean ok = status >= 200 && status < 300;
        if (status >= 300 && status < 400) throw new Failure(status, "后台返回了意外的跳转");
        // Error statuses read the error stream so that the server's JSON error message can be
        // surfaced.
        InputStream stream = ok ? connection.getInputStream() : connection.getErrorStream();
        String type = connection.getContentType();
        // Success and error replies alike must be JSON; otherwise the stream is closed and a
        // Failure with the status is thrown.
        if (stream == null || type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
            if (stream != null) stream.close();
            throw new Failure(status, "后台没有返回预期的数据（" + status + "）");
        }
        JSONObject body;
        try (stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                // Reading aborts with an IOException once the body would pass 8 MiB.
                if (output.size() + count > 8 * 1024 * 1024) throw new IOException("后台响应过大");
                output.write(buffer, 0, count);
            }
            body = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
        // Non-2xx JSON replies throw with the server's "error" field, or with a generic message
        // that contains the status.
        if (!ok) throw new Failure(status, body.optString("error", "后台操作失败（" + status + "）"));
        return body;
    }
}
