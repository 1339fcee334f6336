/*
 * Stand-in for the blog's admin API (https://admin.blog.example/api/…), part of BlogServers; written
 * from the routes AdminApi calls and the fields MainActivity reads. The password comes from the
 * admin.password setting; a login sets the session cookie and returns its CSRF token, which every
 * POST must carry with the admin Origin. Drafts are kept beside the site's published posts, each
 * state with a revision that a save must name; a publish starts a job that moves queued → running
 * → success (or failed, when the post can't be built) on successive polls, the build taking
 * admin.build.polls of them, and then publishes into the site. Every reply is JSON; errors are {"error"} with 4xx.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Admin {
    private static final String ORIGIN = "https://admin.blog.example", COOKIE = "site_blog_admin";
    private static final Pattern ROUTE = Pattern.compile("/api/(?:(login|logout|session|posts)|(post|publish|job)/([a-z0-9_-]{1,96}))");
    private static final Pattern SLUG = Pattern.compile("[a-z0-9][a-z0-9_-]{0,95}");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    private static final class Job {
        final String slug;
        final Site.Post post;
        int polls;
        Job(String slug, Site.Post post) { this.slug = slug; this.post = post; }
    }

    private final Site site;
    /** Session cookie value → {csrf, expiry in ms}. */
    private final Map<String, Object[]> sessions = new HashMap<>();
    private final Map<String, Site.Post> drafts = new HashMap<>();
    private final Map<String, Job> jobs = new HashMap<>();

    Admin(Site site) { this.site = site; }

    void handle(HttpExchange exchange) throws Exception {
        int status = 200;
        JSONObject reply;
        try {
            Matcher route = ROUTE.matcher(exchange.getRequestURI().getPath());
            if (!route.matches()) throw new Refusal(404, "没有这个接口");
            String method = exchange.getRequestMethod();
            JSONObject body = null;
            if ("POST".equals(method)) {
                if (!ORIGIN.equals(exchange.getRequestHeaders().getFirst("Origin"))) throw new Refusal(403, "请求来源不被允许");
                byte[] raw = BlogServers.body(exchange, 2 << 20);
                if (raw == null) throw new Refusal(413, "请求过大");
                try {
                    body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    throw new Refusal(400, "请求不是有效的 JSON");
                }
            } else if (!"GET".equals(method)) {
                throw new Refusal(405, "不支持的请求方法");
            }
            if ("login".equals(route.group(1))) {
                if (body == null) throw new Refusal(405, "请用 POST 登录");
                reply = login(exchange, body);
            } else {
                String cookie = session(exchange);
                if (body != null && !sessions.get(cookie)[0].equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token")))
                    throw new Refusal(403, "CSRF 校验失败，请重新验证");
                reply = route(cookie, route.group(1) != null ? route.group(1) : route.group(2), route.group(3), body);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = new JSONObject().put("error", refusal.getMessage());
        }
        BlogServers.send(exchange, status, "application/json; charset=utf-8", BlogServers.utf8(reply.toString()));
    }

    private synchronized JSONObject login(HttpExchange exchange, JSONObject body) throws Exception {
        // 403, not 401: the JDK's HTTP client (the tests' host) drops a 401's body on a streamed POST.
        if (!BlogServers.setting("admin.password").equals(body.optString("password"))) throw new Refusal(403, "后台密码不正确");
        String cookie = BlogServers.randomHex(32), csrf = BlogServers.randomHex(24);
        sessions.put(cookie, new Object[]{csrf, System.currentTimeMillis() + 1000L * Long.parseLong(BlogServers.setting("admin.session.seconds"))});
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + cookie + "; Path=/; HttpOnly; Secure; SameSite=Strict");
        return new JSONObject().put("csrf", csrf);
    }

    /** The session cookie the request carries, while it lasts; else 401. */
    private synchronized String session(HttpExchange exchange) throws Refusal {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] parts = pair.trim().split("=", 2);
                if (parts.length < 2 || !COOKIE.equals(parts[0])) continue;
                Object[] session = sessions.get(parts[1]);
                if (session != null && (long) session[1] > System.currentTimeMillis()) return parts[1];
                sessions.remove(parts[1]);
            }
        }
        throw new Refusal(401, "登录已过期，请重新验证");
    }

    private synchronized JSONObject route(String cookie, String name, String slug, JSONObject body) throws Exception {
        boolean post = body != null;
        switch (name + (post ? " POST" : " GET")) {
            case "logout POST": sessions.remove(cookie); return new JSONObject();
            case "session GET": return new JSONObject().put("ok", true);
            case "posts GET": return posts();
            case "post GET": return read(requireSlug(slug));
            case "post POST": return save(requireSlug(slug), body);
            case "publish POST": return publish(requireSlug(slug), body);
            case "job GET": return job(slug);
            default: throw new Refusal(405, "不支持的请求方法");
        }
    }

    private static String requireSlug(String slug) throws Refusal {
        if (!SLUG.matcher(slug).matches()) throw new Refusal(400, "文章地址无效");
        return slug;
    }

    /** The draft when there is one, else the published post, else null. */
    private Site.Post current(String slug) {
        Site.Post draft = drafts.get(slug);
        return draft != null ? draft : site.post(slug);
    }

    private String revision(String slug) {
        Site.Post post = current(slug);
        return post == null ? "" : BlogServers.digest("SHA-256", post.fields + "\n" + post.body).substring(0, 20);
    }

    private JSONObject posts() throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        TreeSet<String> slugs = new TreeSet<>(site.posts().keySet());
        slugs.addAll(drafts.keySet());
        for (String slug : slugs) {
            Site.Post published = site.post(slug), post = current(slug);
            items.add(new JSONObject().put("slug", slug).put("title", post.fields.optString("title", slug))
                    .put("published", post.fields.optString("published")).put("exists", published != null)
                    .put("draft", published != null && published.fields.optBoolean("draft")).put("has_draft", drafts.containsKey(slug)));
        }
        items.sort((a, b) -> b.optString("published").compareTo(a.optString("published")));
        return new JSONObject().put("items", new JSONArray(items));
    }

    private JSONObject read(String slug) throws JSONException {
        Site.Post post = current(slug);
        return new JSONObject().put("exists", site.post(slug) != null).put("has_draft", drafts.containsKey(slug))
                .put("revision", revision(slug)).put("source_changed", false)
                .put("fields", post == null ? new JSONObject() : post.fields).put("body", post == null ? "" : post.body);
    }

    private JSONObject save(String slug, JSONObject body) throws Exception {
        if (!revision(slug).equals(body.optString("revision"))) throw new Refusal(409, "文章已在别处修改，请重新打开后再保存");
        JSONObject fields = body.optJSONObject("fields");
        if (fields == null || !(body.opt("body") instanceof String) || fields.optJSONArray("tags") == null) throw new Refusal(400, "文章数据不完整");
        if (fields.optString("title").trim().isEmpty()) throw new Refusal(400, "标题不能为空");
        for (String key : new String[]{"published", "updated"}) {
            String date = fields.optString(key);
            if (!date.isEmpty() && !DATE.matcher(date).matches()) throw new Refusal(400, "日期应写成 YYYY-MM-DD");
        }
        Site.Post before = current(slug);
        if (before != null && before.fields.optBoolean("draft")) fields.put("draft", true);
        drafts.put(slug, new Site.Post(fields, body.getString("body")));
        return new JSONObject().put("revision", revision(slug));
    }

    private JSONObject publish(String slug, JSONObject body) throws Exception {
        Site.Post post = current(slug);
        if (post == null) throw new Refusal(404, "没有可发布的文章");
        if (!revision(slug).equals(body.optString("revision"))) throw new Refusal(409, "文章已在别处修改，请重新打开后再发布");
        String id = BlogServers.randomHex(12);
        jobs.put(id, new Job(slug, post));
        return new JSONObject().put("id", id);
    }

    /** Each poll moves the job one step; the last of admin.build.polls builds the post into the site, or fails. */
    private JSONObject job(String id) throws Exception {
        Job job = jobs.get(id);
        if (job == null) throw new Refusal(404, "没有这个发布任务");
        int build = Integer.parseInt(BlogServers.setting("admin.build.polls"));
        job.polls = Math.min(job.polls + 1, build);
        if (job.polls < build) return new JSONObject().put("status", job.polls == 1 ? "queued" : "running");
        if (!DATE.matcher(job.post.fields.optString("published")).matches())
            return new JSONObject().put("status", "failed").put("message", "构建失败：缺少发布日期");
        if (site.post(job.slug) != job.post) {
            site.publish(job.slug, job.post);
            if (drafts.get(job.slug) == job.post) drafts.remove(job.slug);
        }
        return new JSONObject().put("status", "success");
    }
}
