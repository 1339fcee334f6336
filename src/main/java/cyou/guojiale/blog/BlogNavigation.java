/*
 * Constants and checks for in-app browsing: tab labels and indices, a daily pick, which URLs may
 * load inside the app, and a conversion from screen to CSS pixels.
 */
package cyou.guojiale.blog;

import java.net.URI;

final class BlogNavigation {
    static final String EXCERPT =
            "https://blog.example/posts/fang-yuan-poems-and-reading-notes/";
    static final String PROJECTS = "https://blog.example/projects/";
    static final String[] TABS = {"首页", "文章", "项目", "我的"};
    static final int PROJECTS_TAB = 2;
    static final int PROFILE_TAB = 3;
    static final int PROJECTS_PAGE = 8;

    static int dailyIndex(long daysSinceEpoch, int count) {
        // floorMod keeps the result in 0..count-1 even for negative days; for example, day 10 with
        // 4 items gives 2, and no items gives -1.
        return count <= 0 ? -1 : (int) Math.floorMod(daysSinceEpoch, (long) count);
    }

    static boolean embeds(String url) {
        try {
            URI uri = URI.create(url);
            String scheme = uri.getScheme();
            // Only https on the default port without user info is considered; malformed URLs throw
            // and return false.
            if (!"https".equalsIgnoreCase(scheme) || uri.getUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) return false;
            String host = uri.getHost(), path = uri.getPath();
            if ("music.site.example".equalsIgnoreCase(host)
                    || "sy.site.example".equalsIgnoreCase(host)) return true;
            if (!"blog.example".equalsIgnoreCase(host) || path == null) return false;
            // On the blog host only "/projects" itself or paths under projects, tools or
            // interactive pass; the two other hosts pass at any path.
            return path.equals("/projects") || path.startsWith("/projects/")
                    || path.startsWith("/tools/") || path.startsWith("/interactive/");
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static boolean isFolia(String url) {
        return embeds(url) && "music.site.example".equalsIgnoreCase(URI.create(url).getHost());
    }

    static int tailCssPx(int visiblePx, float pageScale) {
        // Divides by the page scale, floored at 0.1; for example, 300 px at scale 2.0 gives 150,
        // and negative px count as 0.
        return (int) Math.ceil(Math.max(0, visiblePx) / Math.max(.1f, pageScale));
    }
}
