/*
 * Turns the project directory page into a short list of cards and into a compact binary snapshot.
 * parse scrapes each card with jsoup, trims text fields to fixed lengths and filters links through
 * normalize; encode writes a header, a count and the fields, and decode reads them back while
 * repeating the same length and link checks. A snapshot is thereby held to the same limits as
 * freshly parsed HTML. main runs parse and encode from a saved page to an output file.
 */
package cyou.guojiale.blog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/** Minimal, allow-listed snapshot of the project directory. */
final class ProjectCatalog {
    /**
     * Largest page main will read, 1 MiB.
     */
    static final int MAX_RESPONSE = 1_048_576;
    private static final int MAGIC = 0x4C455031, MAX_ENTRIES = 48;
    /**
     * Relative hrefs resolve against this page, and guide links must share its host.
     */
    private static final URI BASE = URI.create("https://blog.example/projects/");
    static final class Item {
        final String title, kind, description, note, icon, url, guide;

        Item(String title, String kind, String description, String note,
                String icon, String url, String guide) {
            this.title = title;
            this.kind = kind;
            this.description = description;
            this.note = note;
            this.icon = icon;
            this.url = url;
            this.guide = guide;
        }
    }

    static List<Item> parse(String html) throws IOException {
        List<Item> items = new ArrayList<>();
        for (Element card : Jsoup.parse(html, BASE.toString())
                .select(".tool-grid > article.tool-card")) {
            // Fails as soon as a 49th card appears rather than dropping the extra cards.
            if (items.size() == MAX_ENTRIES) throw new IOException("Too many project cards");
            String title = field(card, "h2", 120);
            String url = link(card.selectFirst(".tool-links a.primary[href]"), false);
            // Title and primary link are required; the other fields may be empty.
            if (title.isEmpty() || url.isEmpty()) {
                throw new IOException("Incomplete project card");
            }
            items.add(new Item(title, field(card, ".tool-kind", 72),
                    field(card, "p", 640), field(card, "small", 360),
                    field(card, ".tool-icon", 16), url,
                    link(card.selectFirst(".tool-links a:not(.primary)[href]"), true)));
        }
        return checked(items);
    }

    private static List<Item> checked(List<Item> items) throws IOException {
        if (items.isEmpty() || items.size() > MAX_ENTRIES) {
            throw new IOException("Invalid project catalog");
        }
        return Collections.unmodifiableList(items);
    }

    /**
     * A missing element gives an empty string; longer text is cut to max chars, so a 130-char
     * title keeps its first 120.
     */
    private static String field(Element root, String selector, int max) {
        Element child = root.selectFirst(selector);
        String value = child == null ? "" : child.text();
        return value.length() <= max ? value : value.substring(0, max);
    }

    private static String link(Element anchor, boolean guide) {
        return anchor == null ? "" : normalize(anchor.attr("href"), guide);
    }

    private static String normalize(String href, boolean guide) {
        try {
            if (href.isEmpty() || href.length() > 2_048) return "";
            URI uri = BASE.resolve(href).normalize();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)
                    || "console.site.example".equalsIgnoreCase(uri.getHost())) {
                return "";
            }
            if (guide && (!BASE.getHost().equalsIgnoreCase(uri.getHost())
                    || uri.getPath() == null
                    || !uri.getPath().startsWith("/posts/"))) {
                return "";
            }
            return uri.toASCIIString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Layout: magic int, item count, then seven modified-UTF-8 strings per item in field order;
     * writeUTF throws if one string encodes to more than 65535 bytes.
     */
    static byte[] encode(List<Item> items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(items.size());
            for (Item item : items) {
                out.writeUTF(item.title);
                out.writeUTF(item.kind);
                out.writeUTF(item.description);
                out.writeUTF(item.note);
                out.writeUTF(item.icon);
                out.writeUTF(item.url);
                out.writeUTF(item.guide);
            }
        }
        return bytes.toByteArray();
    }

    static List<Item> decode(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        if (in.readInt() != MAGIC) throw new IOException("Unsupported project data");
        int count = in.readInt();
        if (count < 1 || count > MAX_ENTRIES) throw new IOException("Invalid project count");
        List<Item> items = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Arguments are evaluated left to right, matching encode's field order; both links are
            // normalized again, so a snapshot cannot carry a link that parse would refuse.
            Item decoded = new Item(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(),
                    in.readUTF(), normalize(in.readUTF(), false), normalize(in.readUTF(), true));
            if (decoded.title.isEmpty() || decoded.title.length() > 120
                    || decoded.kind.length() > 72 || decoded.description.length() > 640
                    || decoded.note.length() > 360 || decoded.icon.length() > 16
                    || decoded.url.isEmpty()) {
                throw new IOException("Invalid project item");
            }
            items.add(decoded);
        }
        // Any byte after the last item rejects the whole snapshot.
        if (in.read() != -1) throw new IOException("Trailing project data");
        return checked(items);
    }

    public static void main(String[] arguments) throws Exception {
        Path source = Paths.get(arguments[0]);
        // Size is checked before reading, so an oversized page is never loaded into memory.
        if (Files.size(source) > MAX_RESPONSE) throw new IOException("Project page too large");
        List<Item> items = parse(new String(Files.readAllBytes(source), StandardCharsets.UTF_8));
        Files.write(Paths.get(arguments[1]), encode(items));
        for (Item item : items) System.out.println(item.title + " | " + item.url);
    }
}
