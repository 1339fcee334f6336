/*
 * Wraps a JSON-over-HTTPS comment service. Every operation builds a JSONObject with an "event"
 * name and hands it to call, which posts it to the one fixed endpoint with the stored access
 * token. call checks the status and body size and turns server error codes or messages into
 * exceptions. Article comments are parsed into Page and Item, and the admin list into
 * ModerationPage and ModerationRow; comment HTML is reduced to plain text by displayText. An
 * instance is either a visitor client, which may adopt a token from a response, or a moderator
 * client, made only through authenticateModerator. Request methods are synchronized, so one
 * instance sends one request at a time and writes to token do not race.
 */
package cyou.guojiale.blog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.TextNode;

final class TwikooApi {
    private static final String ORIGIN = "https://site.example";
    private static final String ENDPOINT = ORIGIN + "/comments-api/";
    /**
     * Fixed at construction. It selects the admin events, blocks token adoption in call, and hides
     * the token from token().
     */
    private final boolean moderation;
    /**
     * Holds either null or exactly 32 hex characters. It is not final because call may fill it
     * once for a visitor that started without one.
     */
    private String token;

    TwikooApi(String token) {
        this(token, false);
    }

    private TwikooApi(String token, boolean moderation) {
        this.moderation = moderation;
        // A token of the wrong shape is dropped and leaves the field null, so the visitor starts
        // without a credential and can pick one up later from a server response.
        if (token != null && token.matches("[a-fA-F0-9]{32}")) this.token = token;
    }

    /**
     * Moderator instances always return null here. Visitors get their current token, which may
     * still be null.
     */
    String token() { return moderation ? null : token; }

    /**
     * Accepts only an avatar URL of exactly this shape: 5 to 12 digits and one of four sizes. It
     * rewrites the size to 140; for example "...nk=12345&s=40" becomes "...nk=12345&s=140". Null,
     * an extra query parameter or any other host gives "".
     */
    static String avatarUrl(String value) {
        if (value == null) return "";
        Matcher matcher = Pattern.compile("https://thirdqq\\.qlogo\\.cn/g\\?b=sdk&nk=([0-9]{5,12})&s=(?:40|100|140|640)")
            .matcher(value.trim());
        return matcher.matches() ? "https://thirdqq.qlogo.cn/g?b=sdk&nk=" + matcher.group(1) + "&s=140" : "";
    }

    /**
     * Hashes the password into 32 lowercase hex characters, which matches the constructor's token
     * pattern, so the digest itself becomes the moderator's access token. LOGIN must succeed
     * first, because call throws on rejection. GET_CONFIG, sent with the digest as token, must
     * then report IS_ADMIN true, or Failure 1024 is thrown.
     */
    static TwikooApi authenticateModerator(String password) throws Exception {
        byte[] hash = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder(32);
        for (byte value : hash) {
            // Each byte yields two hex digits, high nibble first; masking with 15 after >>> 4
            // strips sign extension, so byte 0xA3 (-93) gives 'a' then '3'.
            builder.append(Character.forDigit((value >>> 4) & 15, 16));
            builder.append(Character.forDigit(value & 15, 16));
        }
        // Zeroes the raw digest once its hex form exists; the hex string itself stays in
        // passwordDigest.
        Arrays.fill(hash, (byte) 0);
        String passwordDigest = builder.toString();
        // The LOGIN call runs on a separate tokenless visitor instance, so any token it adopts
        // stays in that discarded object.
        new TwikooApi(null).call(new JSONObject().put("event", "LOGIN").put("password", passwordDigest));
        TwikooApi api = new TwikooApi(passwordDigest, true);
        JSONObject config = api.call(new JSONObject().put("event", "GET_CONFIG"));
        JSONObject values = config.optJSONObject("config");
        if (values == null || !values.optBoolean("IS_ADMIN", false)) {
            throw new Failure(1024, "Twikoo \u7ba1\u7406\u5458\u9a8c\u8bc1\u5931\u8d25");
        }
        return api;
    }

    synchronized ModerationPage moderationPage(int page, String status) throws Exception {
        if (!moderation) throw new Failure(1024, "\u8bf7\u5148\u9a8c\u8bc1\u8bc4\u8bba\u7ba1\u7406\u5458");
        // Pages run from 1 to 100000, and the status must be "", "VISIBLE" or "HIDDEN". The per
        // value of 20 matches the 20-row cap in ModerationPage.
        if (page < 1 || page > 100000 || !Arrays.asList("", "VISIBLE", "HIDDEN").contains(status)) {
            throw new IOException("\u7ba1\u7406\u5217\u8868\u53c2\u6570\u5f02\u5e38");
        }
        JSONObject request = new JSONObject()
            .put("event", "COMMENT_GET_FOR_ADMIN").put("per", 20).put("page", page).put("type", status);
        return new ModerationPage(call(request));
    }

    synchronized void setHidden(String id, boolean hidden) throws Exception {
        if (!moderation) throw new Failure(1024, "\u8bf7\u5148\u9a8c\u8bc1\u8bc4\u8bba\u7ba1\u7406\u5458");
        requireId(id);
        // hidden is sent as the isSpam flag. The call only counts as done when the server reports
        // exactly one updated record; 0 or a missing field throws.
        JSONObject response = call(new JSONObject().put("event", "COMMENT_SET_FOR_ADMIN").put("id", id)
            .put("set", new JSONObject().put("isSpam", hidden)));
        if (response.optInt("updated") != 1) {
            throw new IOException("\u8bc4\u8bba\u72b6\u6001\u672a\u66f4\u65b0");
        }
    }

    synchronized void delete(String id) throws Exception {
        requireId(id);
        // Works for any instance holding a token. The moderation flag then picks the admin or user
        // delete event.
        if (token == null) throw new Failure(1024, "\u6b64\u8bbe\u5907\u6ca1\u6709\u5f53\u524d\u8bc4\u8bba\u7684\u8eab\u4efd\u51ed\u636e");
        JSONObject response = call(new JSONObject()
            .put("event", moderation ? "COMMENT_DELETE_FOR_ADMIN" : "COMMENT_DELETE_FOR_USER")
            .put("id", id));
        // Success requires exactly one deleted record; otherwise an IOException tells the user to
        // refresh and check.
        if (response.optInt("deleted") != 1) {
            throw new IOException("\u6ca1\u6709\u6536\u5230\u5220\u9664\u786e\u8ba4\uff0c\u8bf7\u5237\u65b0\u540e\u68c0\u67e5");
        }
    }

    /**
     * Rejects null, empty, longer than 128 characters, or any ISO control character. 128 is the
     * same limit Item and ModerationRow cut ids to.
     */
    private static void requireId(String id) throws IOException {
        if (id == null || id.isEmpty() || id.length() > 128 || id.chars().anyMatch(Character::isISOControl)) {
            throw new IOException("\u8bc4\u8bba\u7f16\u53f7\u4e0d\u6b63\u786e");
        }
    }

    static String path(String href) {
        URI uri = URI.create(href);
        String path = uri.getPath();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || !"blog.example".equalsIgnoreCase(uri.getHost())
            || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)
            || path == null || !path.startsWith("/posts/")) {
            throw new IllegalArgumentException("Invalid comment article");
        }
        return path.replaceAll("/+$", "");
    }

    /**
     * Null gives an immutable empty list. Only the first 200 indexes are read, and non-object
     * entries are skipped but still use up an index. Replies are parsed with allowReplies false,
     * so nesting stops at one level.
     */
    private static List<Item> items(JSONArray array, boolean allowReplies) {
        if (array == null) return Collections.emptyList();
        List<Item> result = new ArrayList<>();
        for (int i = 0; i < array.length() && i < 200; i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) result.add(new Item(object, allowReplies));
        }
        return result;
    }

    /**
     * Trims first, then cuts to maxLength characters. value must not be null.
     */
    private static String compact(String value, int maxLength) {
        String text = value.trim();
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /**
     * Drops script, style, iframe, object and embed elements. Each img is replaced by a bracketed
     * placeholder that carries its alt text, cut to 80 characters. Blank whole text falls back to
     * text(); otherwise blocks keeps the line breaks. The result is capped at 12500 characters.
     */
    static String displayText(String html) {
        Element body = Jsoup.parseBodyFragment(html).body();
        body.select("script,style,iframe,object,embed").remove();
        for (Element image : body.select("img")) {
            String alt = compact(image.attr("alt"), 80);
            image.before(new TextNode(alt.isEmpty() ? "[\u56fe\u7247]" : "[\u56fe\u7247\uff1a" + alt + "]"));
            image.remove();
        }
        String text = body.wholeText().trim().isEmpty() ? body.text() : blocks(body);
        return compact(text, 12500);
    }

    /**
     * Mutates body. It inserts a newline after each block element, removes spaces or tabs before a
     * newline, and collapses three or more newlines into one blank line. For example "<p>a
     * </p><p></p><p>b</p>" gives "a \n\nb\n", then "a\n\nb\n", which displayText trims to
     * "a\n\nb".
     */
    private static String blocks(Element body) {
        for (Element element : body.select("p,div,blockquote,pre,li,h1,h2,h3,h4,h5,h6")) {
            element.after(new TextNode("\n"));
        }
        return body.wholeText().replaceAll("[ \\t]+\\n", "\n").replaceAll("\\n{3,}", "\n\n");
    }

    static JSONObject commentBody(String href, String title, String nick, String mail, String markdown,
                                  String pid, String rid) throws JSONException {
        // path runs first, so an invalid article throws before any request is built.
        String url = path(href);
        // Escapes the HTML, normalizes CRLF and lone CR to LF, then turns LF into <br>. For
        // example "x\r\ny" becomes "<p>x<br>y</p>". The raw markdown is sent alongside.
        String comment = "<p>" + Entities.escape(markdown).replace("\r\n", "\n").replace('\r', '\n')
            .replace("\n", "<br>") + "</p>";
        JSONObject body = new JSONObject().put("event", "COMMENT_SUBMIT").put("url", url).put("href", href)
            .put("title", title).put("nick", nick).put("mail", mail).put("ua", "LeBlog Android")
            .put("comment", comment).put("markdown", markdown);
        // pid and rid are added only when both are non-empty; otherwise the comment is top-level.
        if (pid != null && rid != null && !pid.isEmpty() && !rid.isEmpty()) {
            body.put("pid", pid).put("rid", rid);
        }
        return body;
    }

    synchronized Page load(String href, long before) throws Exception {
        JSONObject request = new JSONObject().put("event", "COMMENT_GET").put("url", path(href)).put("sort", "newest");
        // A before of 0 asks for the newest page. A positive value is the cursor Page computed
        // from the previous response.
        if (before > 0) request.put("before", before);
        JSONObject response = call(request);
        if (response.optJSONArray("data") == null) throw new IOException("\u8bc4\u8bba\u6570\u636e\u683c\u5f0f\u5f02\u5e38");
        return new Page(response, before);
    }

    synchronized void send(String href, String title, String nick, String mail, String markdown,
                           String pid, String rid) throws Exception {
        JSONObject response = call(commentBody(href, title, nick, mail, markdown, pid, rid));
        // A send only counts as delivered when the response carries a non-empty id.
        if (response.optString("id", "").isEmpty()) {
            throw new IOException("\u6ca1\u6709\u6536\u5230\u53d1\u9001\u786e\u8ba4\uff0c\u8bf7\u5148\u5237\u65b0\u8bc4\u8bba\u518d\u5c1d\u8bd5");
        }
    }

    private JSONObject call(JSONObject request) throws Exception {
        // Mutates the caller's request object by adding envId and, when present, the token.
        request.put("envId", ENDPOINT);
        if (token != null) request.put("accessToken", token);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
        // With redirects off, any 3xx reply fails the status check below instead of being
        // followed.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Origin", ORIGIN);
        connection.setConnectTimeout(9000);
        connection.setReadTimeout(16000);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        try {
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            } finally {
                // Zeroes the serialized body even if the write fails, since it may hold the token
                // or the password digest.
                Arrays.fill(body, (byte) 0);
            }
            int status = connection.getResponseCode();
            if (status == 429) throw new IOException("\u64cd\u4f5c\u592a\u9891\u7e41\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
            // 429 gets its own message; every other non-200 status throws with the code in the
            // text.
            if (status != 200) throw new IOException("\u8bc4\u8bba\u670d\u52a1\u6682\u4e0d\u53ef\u7528\uff08" + status + "\uff09");
            JSONObject response;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                for (int read; (read = input.read(chunk)) != -1; ) {
                    // Checked before writing, so the buffer never grows past 2,097,152 bytes.
                    if (buffer.size() + read > 2 * 1024 * 1024) throw new IOException("\u8bc4\u8bba\u6570\u636e\u8fc7\u5927");
                    buffer.write(chunk, 0, read);
                }
                response = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            }
            String nextToken = response.optString("accessToken", "");
            // Only a visitor without a token adopts one, and only if it has the valid shape. The
            // first adopted token wins and later ones are ignored.
            if (!moderation && token == null && nextToken.matches("[a-fA-F0-9]{32}")) token = nextToken;
            String message = response.optString("message", "");
            // A nonzero code or any message counts as failure. The message is stripped of HTML and
            // cut to 160 characters; a missing code maps to -1, and an empty message is replaced
            // by a fixed one.
            if (response.optInt("code", 0) != 0 || !message.isEmpty()) {
                throw new Failure(response.optInt("code", -1), message.isEmpty() ? "\u8bc4\u8bba\u670d\u52a1\u62d2\u7edd\u4e86\u64cd\u4f5c"
                    : compact(Jsoup.parse(message).text(), 160));
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    static final class Page {
        final List<Item> items;
        final int count;
        final long before;

        Page(JSONObject response, long currentBefore) {
            items = TwikooApi.items(response.optJSONArray("data"), true);
            // count is never below the number of items parsed.
            count = Math.max(items.size(), response.optInt("count", items.size()));
            JSONArray source = response.optJSONArray("data");
            long oldest = Long.MAX_VALUE;
            if (source != null) {
                // Scans every data entry, not only the first 200 that items keeps. Pinned ("top")
                // entries and non-positive timestamps are ignored when finding the oldest created
                // value.
                for (int i = 0; i < source.length(); i++) {
                    JSONObject item = source.optJSONObject(i);
                    if (item == null || item.optBoolean("top")) continue;
                    long value = item.optLong("created");
                    if (value > 0) oldest = Math.min(oldest, value);
                }
            }
            // The next cursor is the oldest timestamp, but only when more is true and it is
            // strictly older than the current cursor. For example, current 1000 and oldest 900
            // gives 900, while oldest 1000 gives 0, which ends paging instead of repeating the
            // page.
            before = response.optBoolean("more") && oldest != Long.MAX_VALUE
                && (currentBefore == 0 || oldest < currentBefore) ? oldest : 0;
        }
    }

    static final class ModerationPage {
        final List<ModerationRow> rows = new ArrayList<>();
        final int count;

        ModerationPage(JSONObject response) throws IOException {
            JSONArray data = response.optJSONArray("data");
            // A missing data array throws. At most 20 rows are kept, and count is never below the
            // kept rows.
            if (data == null) throw new IOException("\u7ba1\u7406\u5217\u8868\u683c\u5f0f\u5f02\u5e38");
            for (int i = 0; i < data.length() && i < 20; i++) {
                JSONObject row = data.optJSONObject(i);
                if (row != null) rows.add(new ModerationRow(row));
            }
            count = Math.max(rows.size(), response.optInt("count", 0));
        }
    }

    static final class ModerationRow {
        final String id;
        final String nick;
        final String text;
        final String path;
        final String articleTitle;
        final boolean hidden;
        final long created;

        ModerationRow(JSONObject object) {
            // Falls back to "_id" when "id" is absent.
            id = compact(object.optString("id", object.optString("_id", "")), 128);
            nick = compact(object.optString("nick", ""), 64);
            text = displayText(object.optString("comment", ""));
            path = compact(object.optString("url", ""), 260);
            articleTitle = compact(object.optString("title", ""), 250);
            hidden = object.optBoolean("isSpam", false);
            created = object.optLong("created", 0);
        }
    }

    static final class Item {
        final String id;
        final String nick;
        final String text;
        final long created;
        final boolean author;
        final boolean owner;
        final String avatar;
        final String replyTo;
        final List<Item> replies;

        Item(JSONObject object, boolean allowReplies) {
            this.id = compact(object.optString("id", ""), 128);
            String name = compact(object.optString("nick", ""), 64);
            // An empty nick becomes a fixed placeholder name.
            this.nick = name.isEmpty() ? "\u8bbf\u5ba2" : name;
            this.text = displayText(object.optString("comment", ""));
            this.created = object.optLong("created", 0);
            this.author = object.optBoolean("master");
            this.owner = object.optBoolean("isOwner", false);
            this.avatar = avatarUrl(object.optString("avatar", ""));
            Object reference = object.opt("ruser");
            // ruser may be an object, in which case its nick is used, or a plain string; anything
            // else gives "".
            this.replyTo = reference instanceof JSONObject
                ? compact(((JSONObject) reference).optString("nick", ""), 64)
                : reference instanceof String ? compact((String) reference, 64) : "";
            this.replies = allowReplies ? items(object.optJSONArray("replies"), false)
                : Collections.emptyList();
        }
    }

    /**
     * Carries the server's code, or 1024 for local checks. As an IOException, it is also caught by
     * handlers for ordinary I/O errors.
     */
    static final class Failure extends IOException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
