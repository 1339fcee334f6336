/*
 * Turns an article's HTML fragment into a standalone reader page and marks a quoted excerpt in a
 * parsed page. page escapes the header texts, runs the article through body and wraps it in a
 * fixed head whose Content-Security-Policy img-src matches the only image origin body keeps. body
 * prunes elements, rewrites links and images, then cleans against ALLOW, carrying KaTeX layout
 * styles around the cleaner. markQuote compares texts through quoteKey so differences in
 * punctuation and spacing don't block a match.
 */
package cyou.guojiale.blog;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.TextNode;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Safelist;

/** HTML helpers for the reader page. */
final class Reader {
    static final String SITE = "https://blog.example";
    static final String HOST = "https://reader.invalid";
    static final String QUOTE_PATH = "/daily-excerpt";
    static final String QUOTE_ID = "le-daily-quote";

    /**
     * MathML element names, added to ALLOW so formula markup is not stripped by the cleaner.
     */
    static final String[] FORMULA = {
        "math","semantics","annotation","mrow","mi","mo","mn","msup","msub","msubsup","mfrac",
        "mtext","msqrt","mroot","mover","munder","munderover","mtable","mtr","mtd","mstyle",
        "mspace","mpadded","menclose","mphantom","mfenced","mmultiscripts","mprescripts","none"
    };

    /**
     * style is never allowed here, which is why body carries KaTeX layout through a temporary
     * attribute; link hrefs may use https, http or mailto, image src only https.
     */
    static final Safelist ALLOW = Safelist.relaxed()
        .addTags(FORMULA)
        .addTags("section","figure","figcaption","hr","sup","sub","kbd","mark","details",
            "summary","s","del","time")
        .addAttributes(":all","id","class","aria-hidden")
        .addAttributes("img","loading","decoding")
        .addAttributes("math","xmlns","display")
        .addAttributes("annotation","encoding")
        .preserveRelativeLinks(true)
        .addProtocols("a","href","https","http","mailto")
        .addProtocols("img","src","https");

    static String esc(String value) { return Entities.escape(value); }

    static String body(String html, String base) {
        Document in = Jsoup.parseBodyFragment(html, base);
        in.select("iframe,script,style,object,embed,form,button,input,link,meta,svg")
            .remove();
        // Drop bare "#" permalink anchors inside headings.
        in.select("h1 a,h2 a,h3 a,h4 a,h5 a,h6 a")
            .stream().filter(a -> a.text().trim().equals("#"))
            .forEach(Element::remove);

        // Fragment-only links stay as they are so in-page anchors keep working; every other href
        // becomes absolute against base.
        for (Element a : in.select("a[href]")) {
            if (!a.attr("href").startsWith("#")) a.attr("href", a.absUrl("href"));
        }

        for (Element img : in.select("img[src]")) {
            // absUrl gives an empty string for an unresolvable src, which fails the prefix test,
            // so that image is dropped like a foreign one.
            String src = img.absUrl("src");
            if (!src.startsWith(SITE + "/")) {
                // Images from other hosts are removed; their alt text is kept in place.
                String desc = img.attr("alt").trim();
                if (!desc.isEmpty()) img.before(new TextNode(desc));
                img.remove();
                continue;
            }
            img.attr("src", src);
            img.attr("loading", "lazy");
            img.attr("decoding", "async");
        }

        // KaTeX layout styles survive cleaning only if they are plain numeric
        // declarations; they are parked in a temporary attribute meanwhile.
        for (Element span : in.select(".katex-html span[style]")) {
            String s = span.attr("style");
            // Each declaration must be a name, a plain number with an optional unit, and a closing
            // semicolon: "height:1.2em;" is kept, while "color:red;" or "height:1em" is not, and
            // those spans lose their style in cleaning.
            if (!s.matches("(?i)(?:[a-z-]+:\\s*-?[0-9.]+(?:em|ex|px|rem|%)?\\s*;\\s*)+")) continue;
            span.attr("data-k-layout", s);
        }
        // A copy of ALLOW, so the extra span attribute applies only to this call.
        Safelist layoutSafelist = new Safelist(ALLOW).addAttributes("span", "data-k-layout");
        Document out = new Cleaner(layoutSafelist).clean(in);
        for (Element s : out.select(".katex-html span[data-k-layout]")) {
            s.attr("style", s.attr("data-k-layout")); s.removeAttr("data-k-layout");
        }
        // Any data-k-layout still left, such as one on a span outside .katex-html, is removed
        // rather than kept.
        out.select("[data-k-layout]").removeAttr("data-k-layout");
        // Wrap each table in a container element for styling.
        for (Element t : out.select("table")) t.wrap("<div class=\"tables\"></div>");
        return out.body().html();
    }

    /** Strips punctuation, separators and whitespace so texts compare loosely. */
    static String quoteKey(String text) {
        // For example, "Hello, world!" becomes "Helloworld"; \p{Z} also removes non-breaking and
        // ideographic spaces.
        return text
            .replaceAll("[\\p{P}\\p{Z}\\s]+", "");
    }

    /** Marks the one article blockquote whose normalized text contains the excerpt. */
    static boolean markQuote(Document page, String excerpt, String title) {
        String key = quoteKey(excerpt);
        // Every string contains an empty key, so without this check any blockquote would match.
        if (key.isEmpty()) return false;
        int contains = 0; int heading = 0;
        Element match = null; Element headingMatch = null;
        for (Element candidate : page.select("article blockquote")) {
            if (!quoteKey(candidate.text()).contains(key)) continue;
            contains++;
            Element previous = candidate.previousElementSibling();
            // A leading number such as "2. " or "2、" is stripped first, because quoteKey would
            // drop the punctuation but keep the digits.
            if (!title.isEmpty() && previous != null
                && previous.normalName().matches("h[1-6]")
                && quoteKey(previous.text().replaceFirst(
                        "^\\s*\\d+\\s*[.．、]\\s*", "").trim()).equals(quoteKey(title))) {
                heading++; headingMatch = candidate;
            }
            match = candidate;
        }
        // A single title match wins; otherwise only a single text match is accepted.
        Element target = heading == 1 ? headingMatch : (contains == 1 ? match : null);
        if (target == null) return false;
        // Clearing earlier holders keeps QUOTE_ID on at most one element.
        for (Element old : page.select("#" + QUOTE_ID)) old.removeAttr("id");
        target.id(QUOTE_ID);
        return true;
    }

    static String page(String title, String kind, String meta, String html,
            String base, String after, boolean dark) {
        // ThemeColors.apply later prepends to this html class attribute; the " · kind" part
        // appears only when kind is non-empty, and after is inserted as markup following the
        // article.
        return "<!doctype html><html lang='zh-CN' class='" + (dark ? "dark" : "light") + "'>"
            + "<head><meta charset='utf-8'><meta name='viewport' "
            + "content='width=device-width,initial-scale=1'>"
            + "<meta http-equiv='Content-Security-Policy' "
            + "content=\"default-src 'none'; style-src 'self' 'unsafe-inline'; "
            + "font-src 'self'; img-src " + SITE + "; base-uri 'none'; "
            + "form-action 'none'\">"
            + "<link rel='stylesheet' href='/assets/reader.css'>"
            + "<link rel='stylesheet' href='/assets/katex/katex.min.css'></head>"
            + "<body><main><header><p class='meta'>" + esc(meta)
            + (kind.isEmpty() ? "" : " · " + esc(kind)) + "</p>"
            + "<h1>" + esc(title) + "</h1></header><article>"
            + body(html, base) + "</article>" + after
            + "</main></body></html>";
    }
}
