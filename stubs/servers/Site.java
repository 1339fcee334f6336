/*
 * Stand-in for the blog site (https://blog.example), part of BlogServers. Its posts are the
 * Markdown files in stubs/site/posts (front matter, then the body), rendered with commonmark; TeX
 * between \( \) or \[ \] stays as TeX in the feed, as the blog's RSS gives it, and is wrapped in
 * KaTeX's element structure on the article page (no layout: the TeX text stands in for the glyphs).
 * GET /rss.xml (ETag, 304, gzip), GET /posts/<slug>/ and GET /projects/ (stubs/site/projects.html).
 * The admin stand-in publishes into it.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Site {
    static final String ORIGIN = "https://blog.example";
    private static final Pattern MATH = Pattern.compile("\\\\\\((.+?)\\\\\\)|\\\\\\[(.+?)\\\\\\]", Pattern.DOTALL);
    private static final Pattern TOKEN = Pattern.compile("MATHSPAN(\\d+)X");
    private static final Pattern POST = Pattern.compile("/posts/([a-z0-9][a-z0-9_-]{0,95})/?");
    private static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);

    /** A published post: its front-matter fields (as the admin API names them) and Markdown body. */
    static final class Post {
        final JSONObject fields;
        final String body;
        Post(JSONObject fields, String body) { this.fields = fields; this.body = body; }
    }

    private final Path root;
    /** Published posts by slug. */
    private final Map<String, Post> posts = new TreeMap<>();

    Site(String root) throws Exception {
        this.root = Paths.get(root);
        try (Stream<Path> files = Files.list(this.root.resolve("posts"))) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                String name = file.getFileName().toString();
                if (name.endsWith(".md")) posts.put(name.substring(0, name.length() - 3), read(Files.readString(file)));
            }
        }
    }

    /** Splits "---\nkey: value\n…\n---\nbody" into fields and body; tags are comma-separated. */
    static Post read(String source) throws JSONException {
        JSONObject fields = new JSONObject();
        String body = source;
        if (source.startsWith("---\n")) {
            int end = source.indexOf("\n---\n", 3);
            for (String line : source.substring(4, end).split("\n")) {
                int colon = line.indexOf(':');
                String key = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
                if ("tags".equals(key)) {
                    JSONArray tags = new JSONArray();
                    for (String tag : value.split(",")) if (!tag.trim().isEmpty()) tags.put(tag.trim());
                    fields.put(key, tags);
                } else if (key.equals("comment") || key.equals("pinned") || key.equals("draft")) {
                    fields.put(key, Boolean.parseBoolean(value));
                } else {
                    fields.put(key, value);
                }
            }
            body = source.substring(end + 5);
        }
        return new Post(fields, body);
    }

    synchronized Post post(String slug) { return posts.get(slug); }

    synchronized Map<String, Post> posts() { return new TreeMap<>(posts); }

    synchronized void publish(String slug, Post post) { posts.put(slug, post); }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher post = POST.matcher(path);
        if (!"GET".equals(exchange.getRequestMethod())) {
            BlogServers.send(exchange, 405, "text/plain; charset=utf-8", BlogServers.utf8("GET only"));
        } else if ("/rss.xml".equals(path)) {
            feed(exchange);
        } else if ("/projects/".equals(path)) {
            BlogServers.send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(root.resolve("projects.html")));
        } else if (post.matches() && visible(post(post.group(1)))) {
            BlogServers.send(exchange, 200, "text/html; charset=utf-8", BlogServers.utf8(page(post(post.group(1)))));
        } else {
            BlogServers.send(exchange, 404, "text/html; charset=utf-8", BlogServers.utf8("<!doctype html><title>404</title><h1>找不到页面</h1>"));
        }
    }

    private static boolean visible(Post post) { return post != null && !post.fields.optBoolean("draft"); }

    /** The RSS of every visible post, newest first; If-None-Match with its ETag gives 304, gzip when asked. */
    private void feed(HttpExchange exchange) throws IOException {
        List<Map.Entry<String, Post>> items = new ArrayList<>();
        for (Map.Entry<String, Post> entry : posts().entrySet()) if (visible(entry.getValue())) items.add(entry);
        items.sort((a, b) -> b.getValue().fields.optString("published").compareTo(a.getValue().fields.optString("published")));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>\n"
                + "<title>小林的博客</title><link>" + ORIGIN + "/</link><description>物理、编程与读书笔记</description>\n");
        for (Map.Entry<String, Post> item : items) {
            JSONObject fields = item.getValue().fields;
            String date = fields.optString("published");
            xml.append("<item><title>").append(escape(fields.optString("title"))).append("</title><link>")
                    .append(ORIGIN).append("/posts/").append(item.getKey()).append("/</link>\n<description>")
                    .append(escape(fields.optString("description"))).append("</description>");
            if (!date.isEmpty()) xml.append("<pubDate>").append(RFC822.format(LocalDate.parse(date).atTime(8, 0).atOffset(ZoneOffset.UTC))).append("</pubDate>");
            xml.append("\n<content:encoded><![CDATA[").append(html(item.getValue().body, false).replace("]]>", "]]]]><![CDATA[>"))
                    .append("]]></content:encoded></item>\n");
        }
        byte[] body = BlogServers.utf8(xml.append("</channel></rss>\n").toString());
        String etag = "\"" + BlogServers.digest("SHA-256", xml.toString()).substring(0, 24) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            BlogServers.send(exchange, 304, null, null);
            return;
        }
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.toLowerCase(Locale.ROOT).contains("gzip")) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) { gzip.write(body); }
            body = packed.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        BlogServers.send(exchange, 200, "application/rss+xml; charset=utf-8", body);
    }

    /** The article page; its body sits in the markdown-content element, formulas as KaTeX elements. */
    private static String page(Post post) {
        String title = escape(post.fields.optString("title"));
        return "<!doctype html>\n<html lang=\"zh-CN\"><head><meta charset=\"utf-8\"><title>" + title + " · 小林的博客</title>"
                + "<link rel=\"stylesheet\" href=\"/katex/katex.min.css\"></head>\n<body><main><article><h1>" + title + "</h1>"
                + "<p class=\"meta\">" + escape(post.fields.optString("published")) + "</p>\n"
                + "<div class=\"markdown-content\" data-pagefind-body>" + html(post.body, true) + "</div></article></main>\n"
                + "<script src=\"/pagefind/pagefind-ui.js\"></script></body></html>\n";
    }

    /** Markdown to HTML; the TeX spans are kept out of commonmark's reach and put back afterwards. */
    static String html(String markdown, boolean katex) {
        List<String[]> math = new ArrayList<>();
        Matcher found = MATH.matcher(markdown);
        StringBuilder text = new StringBuilder();
        while (found.find()) {
            math.add(new String[]{found.group(), found.group(1) != null ? found.group(1) : found.group(2), found.group(1) != null ? "" : "display"});
            found.appendReplacement(text, "MATHSPAN" + (math.size() - 1) + "X");
        }
        found.appendTail(text);
        String html = HtmlRenderer.builder().build().render(Parser.builder().build().parse(text.toString()));
        Matcher token = TOKEN.matcher(html);
        StringBuilder out = new StringBuilder();
        while (token.find()) {
            String[] span = math.get(Integer.parseInt(token.group(1)));
            token.appendReplacement(out, Matcher.quoteReplacement(katex ? katex(span[1].trim(), !span[2].isEmpty()) : span[0]));
        }
        return token.appendTail(out).toString().trim();
    }

    /**
     * The TeX goes into mtext, the annotation and the mord span as it is, with no HTML escaping,
     * and the strut always gets a fixed 1em height; KaTeX escapes the source in its annotation and
     * renders each symbol in its own span, with a strut sized to the formula.
     */
    private static String katex(String tex, boolean display) {
        String math = "<span class=\"katex\"><span class=\"katex-mathml\"><math xmlns=\"http://www.w3.org/1998/Math/MathML\""
                + (display ? " display=\"block\"" : "") + "><semantics><mrow><mtext>" + tex + "</mtext></mrow>"
                + "<annotation encoding=\"application/x-tex\">" + tex + "</annotation></semantics></math></span>"
                + "<span class=\"katex-html\" aria-hidden=\"true\"><span class=\"base\"><span class=\"strut\" style=\"height:1em;\"></span>"
                + "<span class=\"mord\">" + tex + "</span></span></span></span>";
        return display ? "<span class=\"katex-display\">" + math + "</span>" : math;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
