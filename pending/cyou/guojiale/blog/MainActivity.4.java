/*
 * Loads a blog's RSS feed and builds the article list, profile and appearance screens in code.
 * loadFeed runs on a single worker thread and goes through cache or bundled seed, then a
 * conditional network fetch, then parseFeed and enrich. Results go back to the UI thread through
 * finishFeed, which reads view and refreshDockSearch to pick the screen to rebuild. Each screen
 * calls page, fills content() with views and ends by highlighting a dock item. The flags feedBusy,
 * feedReady and feedError are shared between these steps and decide whether a screen may start a
 * load.
 */
package cyou.guojiale.blog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AtomicFile;
import android.util.Patterns;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.xmlpull.v1.XmlPullParser;

public final class MainActivity extends ComponentActivity {
    private static final String[] STYLE_NAMES = {"Miuix", "Material 3 (MD3)", "COUI 17"};

    /**
     * Mutable record that parseFeed fills one tag at a time; every field starts as an empty
     * string, so the isEmpty filters and the search concatenation never meet null.
     */
    private static final class Article {
        String title = "";
        String text = "";
        String url = "";
        String body = "";
        String date = "";
    }

    /**
     * One worker thread runs each feed load job after the previous one, so two loads never run
     * enrich or write the feed cache at the same time.
     */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();

    private SharedPreferences prefs;
    private SharedPreferences uiPrefs;

    private BlogDock bottom;
    private LinearLayout root;
    private ScrollView pageScroll;
    private String activeCategory = "";

    private int card;
    private int ink;
    private int muted;
    private int surface;
    private int[] palette;
    private int colorChoice;
    private int uiStyle;
    private boolean dark;
    private boolean md3;
    private boolean floating;
    private boolean glass;

    private Article commentAfterLogin;
    private Runnable refreshDockSearch;
    private String restoreArticle;

    /**
     * The feed callbacks compare view against 0 and 4 to decide whether home or library should be
     * redrawn when data arrives.
     */
    private int view = 0;
    private boolean elevated = false;
    /**
     * library starts a load by itself only when all three are clear: nothing running, nothing
     * finished yet, and no stored error notice.
     */
    private boolean feedBusy = false;
    private boolean feedReady = false;
    private String nick = "", mail = "", feedError = "";
    private ArrayList<Article> feed = new ArrayList<>();
    private int listTab = 0;

    /**
     * Rebuilds the article screen from scratch, with the search field pre-filled with the
     * category, so a category link works as a ready-made query.
     */
    private void library(String category) {
        activeCategory = category;
        listTab = 4;
        page(4, "文章", null, null);
        LinearLayout box = content();
        EditText search = edit("搜索标题、分类", category, InputType.TYPE_CLASS_TEXT);
        search.setBackground(shape(card, 16));
        box.addView(search);
        gap(box, 12);
        LinearLayout rows = column();
        box.addView(rows);
        // Clears and redraws every row on each keystroke; for example, the query "Java" becomes
        // "java" and matches an item whose title, description or group contains it in any case.
        Runnable refresh = () -> {
            rows.removeAllViews();
            // An empty feed shows the loading or error state from feedState rather than the
            // no-results label, which only applies when the filter removes everything.
            if (feed.isEmpty()) {
                feedState(rows);
                return;
            }
            String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            ArrayList<Article> shown = new ArrayList<>();
            for (Article item : feed) {
                if (q.isEmpty() || (item.title + " " + item.text + " " + group(item)).toLowerCase(Locale.ROOT).contains(q)) shown.add(item);
            }
            if (shown.isEmpty()) {
                rows.addView(label("没有找到文章", 15, muted, false));
                return;
            }
            renderList(rows, shown);
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { refresh.run(); }
            @Override public void afterTextChanged(Editable text) {}
        });
        // Focus goes to the container, so the search field does not start focused.
        box.setFocusableInTouchMode(true);
        box.requestFocus();
        refresh.run();
        nav(1);
        // After a failed load, feedError is non-empty, so returning to this screen does not retry
        // on its own.
        if (!feedBusy && !feedReady && feedError.isEmpty()) loadFeed(false);
    }

    /**
     * Adds one clickable card per article, with a 7dp gap before every row except the first; each
     * click listener keeps its own article.
     */
    private void renderList(LinearLayout box, ArrayList<Article> shown) {
        for (int i = 0; i < shown.size(); i++) {
            if (i > 0) gap(box, 7);
            Article article = shown.get(i);
            LinearLayout row = column();
            pad(row, 16, 13, 16, 13);
            row.setBackground(touch(card, cardRadius()));
            row.setFocusable(true);
            row.setOnClickListener(unused -> readArticle(article));
            row.addView(label(article.title, 17, ink, false));
            gap(row, 5);
            String when = date(article);
            row.addView(label(group(article) + (when.isEmpty() ? "" : "  ·  " + when), 12, muted, false));
            box.addView(row);
        }
    }

    /**
     * A pull parser reads the XML with DOCTYPE processing turned off; fields are taken only inside
     * an open item, so channel-level title and link tags are ignored.
     */
    private ArrayList<Article> parseFeed(String xml) throws Exception {
        ArrayList<Article> parsed = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
        parser.setInput(new StringReader(xml));
        Article item = null;
        // getName is null for text events, which is why each comparison calls equals on the
        // literal.
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            String name = parser.getName();
            if (type == XmlPullParser.START_TAG) {
                if ("item".equals(name)) item = new Article();
                else if (item != null) {
                    // Both the bare and the prefixed name of the encoded element are accepted,
                    // since the reported name can carry the namespace prefix.
                    if ("title".equals(name)) item.title = parser.nextText();
                    else if ("description".equals(name)) item.text = parser.nextText();
                    else if ("link".equals(name)) item.url = parser.nextText();
                    else if ("pubDate".equals(name)) item.date = parser.nextText();
                    else if ("encoded".equals(name) || "content:encoded".equals(name)) item.body = parser.nextText();
                }
            } else if (type == XmlPullParser.END_TAG && "item".equals(name) && item != null) {
                // An item is kept only when the list has fewer than 150 entries, allowed() accepts
                // its link for the blog origin, the path starts with /posts/, and both title and
                // body are non-empty.
                if (parsed.size() < 150 && allowed(item.url, "https://blog.example") && Uri.parse(item.url).getPath().startsWith("/posts/")
                        && !item.title.isEmpty() && !item.body.isEmpty()) parsed.add(item);
                item = null;
            }
        }
        // An empty result is raised as an IOException, so callers treat it like a parse failure
        // and move on to their fallback.
        if (parsed.isEmpty()) throw new IOException("empty feed");
        return parsed;
    }

    /**
     * Returns the SHA-256 of the body as 64 lowercase hex characters, two per byte.
     */
    private String richKey(String source) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder(64);
        char[] digits = "0123456789abcdef".toCharArray();
        // For byte 0xA3 (stored as -93), value >>> 4 sign-extends, but & 15 keeps 10, giving 'a';
        // value & 15 gives 3, so the pair is "a3".
        for (byte value : hash) text.append(digits[(value >>> 4) & 15]).append(digits[value & 15]);
        return text.toString();
    }

    // Swaps in pre-rendered HTML for formula posts: bundled asset, then disk cache, then (if allowed) the live page.
    private void enrich(ArrayList<Article> items, boolean network) {
        // Any failure for one item is swallowed, and that item keeps its feed body.
        for (Article item : items) {
            // An interrupted worker stops here, and the remaining items keep their feed bodies.
            if (Thread.currentThread().isInterrupted()) return;
            try {
                // The key comes from the body as it arrived in the feed, so a post maps to the
                // same asset and cache file until its feed text changes.
                String key = richKey(item.body) + ".html";
                try {
                    item.body = asset("rich/" + key, 1_100_000);
                    continue;
                } catch (IOException ignored) {}
                File cache = new File(getCacheDir(), "formatted/" + key);
                try (InputStream current = new FileInputStream(cache)) {
                    String stored = read(current, 1_100_000);
                    if (!stored.isEmpty()) {
                        item.body = stored;
                        continue;
                    }
                } catch (IOException ignored) {}
                // The live page is fetched only when network use is allowed and the body contains
                // a backslash command such as \frac or \sum; plain text like "fraction" does not
                // match.
                if (!network || !item.body.matches("(?s).*\\\\(?:frac|pi|sqrt|begin|boxed|text|left|mathrm|vec|mu|theta|alpha|cdot|sum|Delta)\\b.*")) continue;
                HttpsURLConnection connection = conn(item.url);
                try {
                    // A continue here still runs the finally block, so the connection is always
                    // disconnected.
                    if (connection.getResponseCode() != 200) continue;
                    String html;
                    try (InputStream source = connection.getInputStream()) { html = read(source, 1_500_000); }
                    Element main = Jsoup.parse(html, item.url).selectFirst(".markdown-content[data-pagefind-body]");
                    // Only pages whose main content holds rendered KaTeX replace the body;
                    // anything else keeps the feed version.
                    if (main == null || main.select(".katex").isEmpty()) continue;
                    main.select("script,style,iframe").remove();
                    item.body = main.html();
                    // Written through AtomicFile, so a failed write calls failWrite and no
                    // half-written file is left to be read back later.
                    if (cache.getParentFile().isDirectory() || cache.getParentFile().mkdirs()) {
                        AtomicFile store = new AtomicFile(cache);
                        FileOutputStream output = null;
                        try { output = store.startWrite(); output.write(item.body.getBytes(StandardCharsets.UTF_8)); store.finishWrite(output); }
                        catch (IOException ignored) { if (output != null) store.failWrite(output); }
                    }
                } finally { connection.disconnect(); }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Runs in two phases. If nothing is shown yet, it first publishes the cached or bundled feed,
     * enriched without network. It then asks the server for a fresh feed.
     */
    private void loadFeed(boolean fromUser) {
        if (feedBusy) return;
        feedBusy = true;
        jobs.execute(() -> {
            // Holds the raw feed XML as received, after any gzip decoding, so it can be parsed
            // again on the next start.
            AtomicFile compressed = new AtomicFile(new File(getCacheDir(), "feed.xml"));
            boolean visibleCache = !feed.isEmpty();
            if (!visibleCache) {
                ArrayList<Article> cached = null;
                try (InputStream source = compressed.openRead()) { cached = parseFeed(read(source, 4_000_000)); }
                catch (Exception ignored) {}
                // The bundled seed is used only when the cache file is missing or does not parse.
                if (cached == null) try { cached = parseFeed(asset("seed-rss.xml", 4_000_000)); } catch (Exception ignored) {}
                if (cached != null) {
                    enrich(cached, false);
                    ArrayList<Article> hit = cached;
                    visibleCache = true;
                    // The activity may be gone by the time this runs. A pending restoreArticle is
                    // used once and then cleared; if it is not found, the code falls back to home.
                    runOnUiThread(() -> { if (!isDestroyed()) { feed = hit; if (refreshDockSearch != null) refreshDockSearch.run();
                            else if (view == 0 && restoreArticle != null) {
                                Article restored = findArticle(restoreArticle);
                                restoreArticle = null;
                                if (restored != null) readArticle(restored);
                                else if (view == 0) home(); }
                            else if (view == 0) home();
                            else if (view == 4) library(activeCategory); }});
                }
            }
            HttpsURLConnection connection = null;
            try {
                connection = conn("https://blog.example/rss.xml");
                connection.setRequestProperty("Accept-Encoding", "gzip");
                String etag = prefs.getString("rss-etag", "");
                // The ETag is sent only when the cache file exists, so a 304 always has stored XML
                // behind it.
                if (!etag.isEmpty() && compressed.getBaseFile().isFile()) connection.setRequestProperty("If-None-Match", etag);
                int code = connection.getResponseCode();
                // A 304 passes null to finishFeed, which keeps the current feed and only clears
                // the busy flag.
                if (code == 304) { runOnUiThread(() -> finishFeed(null, "", fromUser)); return; }
                if (code != 200) throw new IOException();
                String xml;
                try (InputStream source = connection.getInputStream();
                     InputStream stream = "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(source) : source) {
                    xml = read(stream, 4_000_000);
                }
                // Parsing comes before the cache write, so an empty or malformed response never
                // overwrites the stored feed.
                ArrayList<Article> fresh = parseFeed(xml);
                enrich(fresh, true);
                FileOutputStream output = null;
                // The ETag is stored only after finishWrite succeeds, so it never points at XML
                // that was not saved.
                try { output = compressed.startWrite(); output.write(xml.getBytes(StandardCharsets.UTF_8)); compressed.finishWrite(output); prefs.edit().putString("rss-etag", connection.getHeaderField("ETag")).apply(); }
                catch (IOException ignored) { if (output != null) compressed.failWrite(output); }
                ArrayList<Article> home = fresh;
                runOnUiThread(() -> finishFeed(home, "", fromUser));
            } catch (Exception ignored) {
                // The failure notice is shown only when no cached feed was already shown;
                // otherwise the cached articles stay up and no error appears.
                boolean hadCache = visibleCache;
                runOnUiThread(() -> finishFeed(null, hadCache ? "" : "文章暂时加载失败", fromUser));
            } finally { if (connection != null) connection.disconnect(); }
        });
    }

    /**
     * Runs on the UI thread. wasEmpty is captured before the feed is replaced. A live dock search
     * takes priority and returns early, which also skips the toast.
     */
    private void finishFeed(ArrayList<Article> loaded, String notice, boolean fromUser) {
        if (isDestroyed()) return;
        boolean wasEmpty = feed.isEmpty();
        feedBusy = false;
        feedReady = true;
        feedError = notice;
        if (loaded != null) feed = loaded;
        if (refreshDockSearch != null) {
            refreshDockSearch.run();
            return;
        }
        // Home is redrawn on first data or new data. The library is redrawn on first data or after
        // a user refresh; for example, a user refresh that gets a 304 redraws the library and
        // shows the kept-local-articles toast.
        if (view == 0 && (wasEmpty || loaded != null)) home();
        else if (view == 4 && (wasEmpty || fromUser)) library(activeCategory);
        if (fromUser) toast(loaded != null ? "文章已更新" : "已保留本地文章");
    }

    /**
     * Shared factory for single-line inputs with the theme's colours, a 52dp minimum height and
     * padding.
     */
    private EditText edit(String hint, String value, int type) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setText(value);
        input.setSingleLine(true);
        input.setInputType(type);
        input.setTextColor(ink);
        input.setHintTextColor(muted);
        input.setTextSize(16);
        input.setMinHeight(dp(52));
        input.setBackground(shape(surface, 12));
        pad(input, 13, 12, 13, 12);
        return input;
    }

    /**
     * Lets a reader save a nickname and email for comments. Saving needs a non-empty nickname and
     * an address that matches Patterns.EMAIL_ADDRESS, and the address is lowercased first.
     */
    private void profile() {
        page(1, "我的", null, null);
        LinearLayout box = content();
        LinearLayout form = column();
        box.addView(sectionLabel("评论资料"));
        gap(box, 9);
        box.addView(label("保存后，在文章评论区自动填入。邮箱不用于验证普通读者的身份。", 14, muted, false));
        gap(box, 15);
        form.setBackground(shape(card, cardRadius()));
        pad(form, 16, 16, 16, 16);
        box.addView(form);
        EditText nickInput = edit("昵称", nick, InputType.TYPE_CLASS_TEXT);
        nickInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(36)});
        EditText mailInput = edit("邮箱", mail, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mailInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(254)});
        form.addView(nickInput);
        gap(form, 9);
        form.addView(mailInput);
        gap(form, 14);
        form.addView(button(nick.isEmpty() ? "登录" : "保存资料", 1, clicked -> {
            String newNick = nickInput.getText().toString().trim();
            String newMail = mailInput.getText().toString().trim().toLowerCase(Locale.ROOT);
            if (newNick.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(newMail).matches()) {
                toast("请填写昵称和有效邮箱");
                return;
            }
            // Changing the address drops admin status, so admin verification stays tied to the
            // address it was granted for.
            if (!mail.equals(newMail)) { elevated = false; forgetAdmin(); }
            nick = newNick;
            mail = newMail;
            prefs.edit().putString("nick", nick).putString("mail", mail).apply();
            hideKeyboard(clicked);
            toast("资料已保存");
            // A comment that was waiting on login is resumed once; otherwise the profile is
            // redrawn so the button changes from login to save.
            if (commentAfterLogin != null) {
                Article waiting = commentAfterLogin;
                commentAfterLogin = null;
                showComments(waiting);
            } else profile();
        }));
        // Logging out clears the whole prefs store, including the stored ETag, so the next load
        // fetches the full feed again.
        if (!nick.isEmpty()) { gap(form, 8); form.addView(button("退出登录", 0, unused -> { mail = ""; nick = ""; elevated = false; forgetAdmin(); prefs.edit().clear().apply(); profile(); })); }
        gap(box, 17);
        box.addView(sectionLabel("设置"));
        gap(box, 8);
        LinearLayout settings = column();
        settings.setBackground(shape(card, cardRadius()));
        settings.addView(appearanceRow("外观", "界面风格、底栏样式", this::appearance));
        box.addView(settings);
        // The admin entry appears only for one fixed mailbox, and it opens the back end only once
        // elevated is true.
        if ("owner@blog.example".equals(mail)) { gap(box, 16); box.addView(button(elevated ? "博客后台" : "验证管理员", 0, unused -> { if (elevated) showAdmin(); else adminDialog(); })); }
        nav(3);
    }

    /**
     * The text column has weight 1 and takes the free width, which keeps the arrow at the right
     * edge; the arrow is hidden from accessibility.
     */
    private View appearanceRow(String title, String subtitle, Runnable click) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        pad(row, 16, 13, 13, 13);
        row.setMinimumHeight(dp(57));
        row.setFocusable(true);
        row.setBackground(touch(0, cardRadius()));
        LinearLayout text = column();
        text.addView(label(title, 17, ink, false));
        if (!subtitle.isEmpty()) { gap(text, 5); text.addView(label(subtitle, 13, muted, false)); }
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        TextView arrow = label("›", 25, muted, false);
        arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(arrow);
        row.setOnClickListener(unused -> click.run());
        return row;
    }

    /**
     * Each option change stores its value in uiPrefs and calls invalidateTheme. The floating and
     * glass toggles re-check their preconditions and ignore input when the current style or API
     * level does not allow them.
     */
    private void appearance() {
        page(7, "外观", null, null);
        LinearLayout box = content();
        int current = ThemeColors.mode(colorChoice, md3, Build.VERSION.SDK_INT);
        boolean floatingAllowed = DockGeometry.floatingAllowed(uiStyle);
        boolean glassAvailable = Appearance.liquidGlassEnabled(uiStyle, Build.VERSION.SDK_INT, floating);
        String colorDetail;
        // The first condition that blocks glass is shown; for example, style 0 on API 33 with
        // floating off gets the enable-floating-dock-first hint.
        if (!floatingAllowed) colorDetail = "Material 3 使用固定底栏";
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) colorDetail = "需要 Android 12 或更新版本";
        else colorDetail = !floating ? "开启悬浮底栏后可用" : "使用底栏后的页面背景做折射";
        box.addView(LibraryAppearance.create(this, uiStyle, dark, palette, STYLE_NAMES[uiStyle], ThemeColors.MODES[current], floating,
                floatingAllowed,
                glassAvailable && glass,
                glassAvailable, floatingAllowed ? floating ? "胶囊样式，支持横拖切换" : "固定在屏幕底部" : "Material 3 使用固定底栏", colorDetail,
                () -> showMenu("界面风格", Arrays.asList(STYLE_NAMES), uiStyle, style -> {
                    if (style == uiStyle) return;
                    uiStyle = style;
                    // Only style index 1 counts as Material 3; floating is worked out again from
                    // the stored preference, because some styles force a fixed dock.
                    md3 = style == 1;
                    floating = DockGeometry.floatingEnabled(style, uiPrefs.getBoolean("floating", false));
                    uiPrefs.edit().putInt("uiStyle", style).putBoolean("md3", md3).apply();
                    invalidateTheme();
                }), this::colorMenu, enabled -> {
                    if (!DockGeometry.floatingAllowed(uiStyle)) return;
                    floating = enabled;
                    uiPrefs.edit().putBoolean("floating", enabled).apply();
                    invalidateTheme();
                }, enabled -> {
                    if (!Appearance.liquidGlassEnabled(uiStyle, Build.VERSION.SDK_INT, floating)) return;
                    glass = enabled;
                    uiPrefs.edit().putBoolean("glass", enabled).apply();
                    invalidateTheme();
                }));
        // Highlights dock item 3, the same index profile passes to nav, since this screen opens
        // from the profile.
        bottom.select(3);
        bottom.backdrop(root);
        bottom.scrollTarget(pageScroll);
        applyInsets();
    }

}
