/*
 * Tests how ProjectCatalog turns a tool-grid HTML page into Items, how those Items survive encode
 * and decode, and what input it refuses. Both tests share PAGE: parse reads it, encode turns the
 * result into bytes, and decode reads those bytes back from a stream. The fields helper flattens
 * an Item into its seven strings, so cards are compared as lists.
 */
package cyou.guojiale.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ProjectCatalogTest {
    /**
     * Two cards: the first has every part and site-relative links; the second has only a
     * 130-character title, an absolute Open link and a guide on a different host.
     */
    private static final String PAGE = "<div class=\"tool-grid\">"
            + "<article class=\"tool-card\"><span class=\"tool-icon\">∑</span><h2>Calculator</h2>"
            + "<span class=\"tool-kind\">Web tool</span><p>Evaluates formulas.</p><small>Beta</small>"
            + "<div class=\"tool-links\"><a class=\"primary\" href=\"/tools/calc/\">Open</a>"
            + "<a href=\"/posts/calc-guide/\">Guide</a></div></article>"
            + "<article class=\"tool-card\"><h2>" + "x".repeat(130) + "</h2>"
            + "<div class=\"tool-links\"><a class=\"primary\" href=\"https://music.site.example/\">Open</a>"
            + "<a href=\"https://elsewhere.example/posts/a/\">Guide</a></div></article></div>";

    @Test
    public void parsedCardsSurviveTheSnapshot() throws IOException {
        List<ProjectCatalog.Item> items = ProjectCatalog.parse(PAGE);
        assertEquals(2, items.size());
        ProjectCatalog.Item first = items.get(0);
        assertEquals(Arrays.asList("Calculator", "Web tool", "Evaluates formulas.", "Beta", "∑",
                "https://blog.example/tools/calc/", "https://blog.example/posts/calc-guide/"),
                fields(first));
        // Titles are cut to 120 chars and a guide on another host is dropped.
        assertEquals(120, items.get(1).title.length());
        // A dropped guide is the empty string, not null.
        assertEquals("", items.get(1).guide);

        List<ProjectCatalog.Item> decoded =
                ProjectCatalog.decode(new ByteArrayInputStream(ProjectCatalog.encode(items)));
        // Field lists are compared, so the check does not depend on how Item defines equals.
        assertEquals(fields(first), fields(decoded.get(0)));
        assertEquals(fields(items.get(1)), fields(decoded.get(1)));
    }

    @Test
    public void incompleteCardsAndDamagedSnapshotsAreRefused() throws IOException {
        // A card without links makes the whole parse fail instead of being skipped.
        assertThrows(IOException.class, () -> ProjectCatalog.parse(
                "<div class=\"tool-grid\"><article class=\"tool-card\"><h2>No link</h2></article></div>"));
        // A page with no cards is an error, not an empty list.
        assertThrows(IOException.class, () -> ProjectCatalog.parse("<p>no cards</p>"));
        byte[] data = ProjectCatalog.encode(ProjectCatalog.parse(PAGE));
        // One zero byte is appended, so decode must refuse bytes left after the last item.
        byte[] trailing = Arrays.copyOf(data, data.length + 1);
        assertThrows(IOException.class, () -> ProjectCatalog.decode(new ByteArrayInputStream(trailing)));
        // The copy above was taken before this bit flip, so each snapshot has exactly one kind of
        // damage.
        data[0] ^= 1;
        assertThrows(IOException.class, () -> ProjectCatalog.decode(new ByteArrayInputStream(data)));
    }

    private static List<String> fields(ProjectCatalog.Item item) {
        return Arrays.asList(item.title, item.kind, item.description, item.note, item.icon, item.url, item.guide);
    }
}
