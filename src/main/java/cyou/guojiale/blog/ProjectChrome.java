/*
 * Holds the scroll state for the embedded project page plus helpers around it: change turns scroll
 * deltas into show or hide signals, isDirectory recognizes the directory URL, and variables builds
 * CSS custom properties from an app palette.
 */
package cyou.guojiale.blog;

import java.net.URI;

/** Scroll tracking and styling for the embedded project directory. */
final class ProjectChrome {
    private int distance;

    void reset() { distance = 0; }

    /**
     * Returns -1 at the top edge; otherwise 1 or -1 once the scroll in one
     * direction reaches its threshold, else 0.
     */
    int change(int scrollY, int deltaY, int threshold, int hideThreshold,
            int topEdge) {
        // Distance builds up in one direction only; a reversal starts again from zero. With
        // threshold 24, deltas 10, 10, 10 reach 30, return 1 and reset to 0.
        if (scrollY <= topEdge) {
            distance = 0;
            return -1;
        }
        if (deltaY == 0) return 0;
        if (deltaY < 0 && distance > 0 || deltaY > 0 && distance < 0) distance = 0;
        distance += deltaY;
        if (distance >= threshold) {
            distance = 0;
            return 1;
        }
        if (distance <= -hideThreshold) {
            distance = 0;
            return -1;
        }
        return 0;
    }

    static boolean isDirectory(String url) {
        if (!BlogNavigation.embeds(url)) return false;
        URI uri = URI.create(url);
        return "blog.example".equalsIgnoreCase(uri.getHost())
                && (uri.getPath().equals("/projects")
                    || uri.getPath().equals("/projects/"));
    }

    /**
     * Slot 4 of the palette is replaced by accent; dark mode uses larger radii, 24 and 22 px
     * against 16 and 14.
     */
    static String variables(int[] colors, int accent, boolean dark) {
        return "html.le-project-app{--le-surface:" + ThemeColors.rgb(colors[0])
                + ";--le-card:" + ThemeColors.rgb(colors[1])
                + ";--le-ink:" + ThemeColors.rgb(colors[2])
                + ";--le-muted:" + ThemeColors.rgb(colors[3])
                + ";--le-accent:" + ThemeColors.rgb(accent)
                + ";--le-tint:" + ThemeColors.rgb(colors[5])
                + ";--le-radius:" + (dark ? 24 : 16)
                + "px;--le-button:" + (dark ? 22 : 14) + "px;}";
    }
}
