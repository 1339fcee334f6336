/*
 * Picks a title for a commented page. slug pulls a post slug out of an absolute blog URL or a
 * relative path, and index builds slug-to-title maps from an items payload. display tries those
 * maps, then the page's own title, then fixed fallback labels.
 */
package cyou.guojiale.blog;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Derives the article title shown below comments. */
final class CommentArticleTitle {
    private static final String HOST = "blog.example";

    static String slug(String rawUrl) {
        if (rawUrl == null || rawUrl.isEmpty()) return "";
        try {
            URI uri = URI.create(rawUrl);
            if (uri.isAbsolute()) {
                // Absolute URLs must be https on the blog host at the default port with no user
                // info; relative ones must have no authority.
                if (!"https".equalsIgnoreCase(uri.getScheme()) || !HOST.equalsIgnoreCase(uri.getHost())
                        || uri.getUserInfo() != null
                        || uri.getPort() != -1 && uri.getPort() != 443) return "";
            } else if (uri.getRawAuthority() != null) return "";
            String path = uri.getPath();
            if (path == null || !path.startsWith("/posts/")) return "";
            // One trailing slash is stripped, so "/posts/abc/" gives "abc", while "/posts/a/b"
            // keeps its inner slash and fails validSlug.
            String slug = path.substring("/posts/".length()).replaceFirst("/$", "");
            return AdminApi.validSlug(slug) ? slug : "";
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    static Map<String, String> index(JSONObject payload) {
        Map<String, String> index = new HashMap<>();
        JSONArray items = payload.optJSONArray("items");
        if (items == null) return index;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String slug = item.optString("slug"), title = item.optString("title");
            // Entries with a bad slug, a blank title, or a title equal to the slug are skipped; a
            // later duplicate slug overwrites an earlier one.
            if (AdminApi.validSlug(slug) && !title.trim().isEmpty() && !title.trim().equals(slug))
                index.put(slug, title.trim());
        }
        return index;
    }

    static String display(String pageUrl, String documentTitle, Map<String, String> primary,
                          Map<String, String> secondary) {
        String slug = slug(pageUrl), official = primary.get(slug);
        // primary wins over secondary; an empty slug never matches, since index never stores an
        // invalid slug.
        if (official == null) official = secondary.get(slug);
        if (official != null && !official.isEmpty()) return official;
        // Runs of whitespace collapse to one space before the title is judged.
        String title = documentTitle == null ? "" : documentTitle.replaceAll("\\s+", " ").trim();
        if (usableDocumentTitle(title, slug, pageUrl)) return title;
        if ("/".equals(pageUrl)) return "博客首页";
        return slug.isEmpty() ? "其他页面" : "未找到文章标题";
    }

    private static boolean usableDocumentTitle(String title, String slug, String url) {
        // Rejects titles that only repeat the slug, the URL, a path, an https link, or one fixed
        // literal.
        return !title.isEmpty() && !title.equals(slug) && !title.equals(url)
                && !title.equals("示例博客") && !title.startsWith("/") && !title.startsWith("https:");
    }
}
