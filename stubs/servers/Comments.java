/*
 * Stand-in for the blog's comment service (POST https://site.example/comments-api/, one JSON event
 * per request), part of BlogServers; written from the events TwikooApi sends and the fields it
 * reads. Comments live in memory. A request without a valid accessToken is issued one, which then
 * owns the comments it posts. The moderator's token is the MD5 of the moderator password setting.
 * Refusals come back as {"code", "message"}; more requests a minute than the setting allows get 429.
 * When the comments.response.bytes setting is given, each reply is cut to that many bytes, as a
 * faulty proxy passes a reply on cut short (unset, as in servers.properties, replies are whole).
 */
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request passes through handle, which answers 404 for anything but a POST to the API path
 * and 429 when limited finds the last minute's quota used up, in both cases before reading the
 * body. It then parses the body as JSON, answering 400 when that gives no object, and keeps a
 * 32-hex accessToken or makes a new one to return with the reply. Last, it runs the event through
 * the synchronized event method, which alone reads and changes the shared comment list. A Refusal
 * becomes a {"code", "message"} body that is still sent with HTTP status 200.
 */
final class Comments {
    /** Top-level comments per COMMENT_GET page. */
    private static final int PAGE = 8;

    private static final class Comment {
        String id, url, href, title, nick, mail, comment, root = "", parent = "", owner;
        long created;
        boolean spam;
    }

    private static final class Refusal extends Exception {
        final int code;
        Refusal(int code, String message) { super(message); this.code = code; }
    }

    private final List<Comment> comments = new ArrayList<>();
    private final ArrayDeque<Long> recent = new ArrayDeque<>();
    private long clock;

    void handle(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod()) || !"/comments-api/".equals(exchange.getRequestURI().getPath())) {
            BlogServers.send(exchange, 404, "text/plain; charset=utf-8", BlogServers.utf8("not found"));
            return;
        }
        if (limited()) {
            BlogServers.send(exchange, 429, "text/plain; charset=utf-8", BlogServers.utf8("too many requests"));
            return;
        }
        byte[] raw = BlogServers.body(exchange, 1 << 20);
        JSONObject request;
        try {
            request = raw == null ? null : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            request = null;
        }
        if (request == null) {
            BlogServers.send(exchange, 400, "text/plain; charset=utf-8", BlogServers.utf8("bad request"));
            return;
        }
        String token = request.optString("accessToken");
        boolean issued = !token.matches("[a-fA-F0-9]{32}");
        if (issued) token = BlogServers.randomHex(16);
        JSONObject response;
        try {
            response = event(request, token.toLowerCase());
        } catch (Refusal refusal) {
            response = new JSONObject().put("code", refusal.code).put("message", refusal.getMessage());
        }
        if (issued) response.put("accessToken", token);
        byte[] reply = BlogServers.utf8(response.toString());
        String cut = BlogServers.setting("comments.response.bytes");
        if (cut != null) reply = java.util.Arrays.copyOf(reply, Math.min(reply.length, Integer.parseInt(cut)));
        BlogServers.send(exchange, 200, "application/json; charset=utf-8", reply);
    }

    private synchronized boolean limited() {
        long now = System.currentTimeMillis();
        while (!recent.isEmpty() && recent.peekFirst() < now - 60_000) recent.removeFirst();
        if (recent.size() >= Integer.parseInt(BlogServers.setting("comments.requests.per.minute"))) return true;
        recent.addLast(now);
        return false;
    }

    private synchronized JSONObject event(JSONObject request, String token) throws Exception {
        switch (request.optString("event")) {
            case "COMMENT_GET": return page(request, token);
            case "COMMENT_SUBMIT": return submit(request, token);
            case "COMMENT_DELETE_FOR_USER": {
                Comment comment = find(request.optString("id"));
                if (comment != null && !comment.owner.equals(token)) throw new Refusal(403, "只能删除自己发表的评论");
                return new JSONObject().put("deleted", remove(comment));
            }
            case "LOGIN":
                if (!moderator().equals(request.optString("password"))) throw new Refusal(1024, "管理员密码不正确");
                return new JSONObject().put("code", 0);
            case "GET_CONFIG":
                return new JSONObject().put("config", new JSONObject().put("SITE_NAME", "小林的博客").put("IS_ADMIN", moderator().equals(token)));
            case "COMMENT_GET_FOR_ADMIN": {
                requireModerator(token);
                String type = request.optString("type");
                int per = Math.max(1, Math.min(100, request.optInt("per", 20))), page = Math.max(1, request.optInt("page", 1));
                List<Comment> rows = newest(c -> "VISIBLE".equals(type) ? !c.spam : !"HIDDEN".equals(type) || c.spam);
                JSONArray data = new JSONArray();
                for (Comment c : rows.subList(Math.min(rows.size(), (page - 1) * per), Math.min(rows.size(), page * per))) {
                    data.put(new JSONObject().put("_id", c.id).put("nick", c.nick).put("mail", c.mail).put("comment", c.comment)
                            .put("url", c.url).put("href", c.href).put("title", c.title).put("isSpam", c.spam).put("created", c.created));
                }
                return new JSONObject().put("data", data).put("count", rows.size());
            }
            case "COMMENT_SET_FOR_ADMIN": {
                requireModerator(token);
                Comment comment = find(request.optString("id"));
                JSONObject set = request.optJSONObject("set");
                if (comment == null || set == null || !set.has("isSpam")) return new JSONObject().put("updated", 0);
                comment.spam = set.optBoolean("isSpam");
                return new JSONObject().put("updated", 1);
            }
            case "COMMENT_DELETE_FOR_ADMIN":
                requireModerator(token);
                return new JSONObject().put("deleted", remove(find(request.optString("id"))));
            default:
                throw new Refusal(400, "不支持的请求");
        }
    }

    /** Top-level comments of one article, newest first, a page older than before, each with its replies. */
    private JSONObject page(JSONObject request, String token) throws Exception {
        String url = article(request);
        long before = request.optLong("before", 0);
        List<Comment> shown = newest(c -> c.url.equals(url) && !c.spam);
        List<Comment> tops = shown.stream().filter(c -> c.root.isEmpty() && (before <= 0 || c.created < before)).collect(Collectors.toList());
        JSONArray data = new JSONArray();
        for (Comment top : tops.subList(0, Math.min(PAGE, tops.size()))) {
            JSONArray replies = new JSONArray();
            for (int i = shown.size() - 1; i >= 0; i--) {
                Comment reply = shown.get(i);
                if (!reply.root.equals(top.id)) continue;
                Comment to = find(reply.parent);
                replies.put(json(reply, token).put("ruser", new JSONObject().put("nick", to == null ? top.nick : to.nick)));
            }
            data.put(json(top, token).put("replies", replies));
        }
        long count = shown.stream().filter(c -> c.root.isEmpty() || find(c.root) != null && !find(c.root).spam).count();
        return new JSONObject().put("data", data).put("count", count).put("more", tops.size() > PAGE);
    }

    private JSONObject json(Comment comment, String token) throws JSONException {
        String mail = comment.mail.toLowerCase();
        String avatar = mail.matches("[1-9][0-9]{4,11}@qq\\.com")
                ? "https://thirdqq.qlogo.cn/g?b=sdk&nk=" + mail.substring(0, mail.indexOf('@')) + "&s=100"
                : "https://avatar.site.example/" + BlogServers.digest("MD5", mail) + "?d=identicon";
        return new JSONObject().put("id", comment.id).put("nick", comment.nick).put("comment", comment.comment)
                .put("created", comment.created).put("avatar", avatar).put("top", false)
                .put("master", mail.equalsIgnoreCase(BlogServers.setting("blogger.mail")))
                .put("isOwner", comment.owner.equals(token));
    }

    private JSONObject submit(JSONObject request, String token) throws Exception {
        Comment comment = new Comment();
        comment.url = article(request);
        comment.href = request.optString("href");
        comment.title = request.optString("title");
        comment.nick = request.optString("nick").trim();
        comment.mail = request.optString("mail").trim();
        comment.comment = request.optString("comment");
        if (comment.comment.replaceAll("<[^>]*>|&nbsp;", "").trim().isEmpty()) throw new Refusal(400, "评论内容不能为空");
        if (comment.comment.length() > 10_000) throw new Refusal(400, "评论太长了");
        if (comment.nick.isEmpty()) throw new Refusal(400, "请填写昵称");
        if (!comment.mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refusal(400, "邮箱格式不正确");
        // A reply names its thread's top-level comment as pid and the comment it answers as rid.
        if (!request.optString("pid").isEmpty()) {
            Comment root = find(request.optString("pid")), parent = find(request.optString("rid"));
            if (root == null || parent == null || !root.root.isEmpty() || !root.url.equals(comment.url)) throw new Refusal(400, "回复的评论不存在");
            comment.root = root.id;
            comment.parent = parent.id;
        }
        comment.id = BlogServers.randomHex(12);
        comment.owner = token;
        comment.created = clock = Math.max(clock + 1, System.currentTimeMillis());
        comments.add(comment);
        return new JSONObject().put("id", comment.id);
    }

    private static String article(JSONObject request) throws Refusal {
        String url = request.optString("url");
        if (!url.startsWith("/posts/")) throw new Refusal(400, "文章地址不正确");
        return url;
    }

    private List<Comment> newest(Predicate<Comment> filter) {
        return comments.stream().filter(filter).sorted(Comparator.comparingLong((Comment c) -> c.created).reversed()).collect(Collectors.toList());
    }

    private Comment find(String id) {
        for (Comment comment : comments) if (comment.id.equals(id)) return comment;
        return null;
    }

    /** Removes the comment and its replies; 1 when it was there, else 0. */
    private int remove(Comment comment) {
        if (comment == null) return 0;
        comments.removeIf(c -> c == comment || c.root.equals(comment.id));
        return 1;
    }

    private static String moderator() { return BlogServers.digest("MD5", BlogServers.setting("moderator.password")); }

    private static void requireModerator(String token) throws Refusal {
        if (!moderator().equals(token)) throw new Refusal(1024, "请先登录评论管理");
    }
}
