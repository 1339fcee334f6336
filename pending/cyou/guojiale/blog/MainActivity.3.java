/*
 * Builds every screen in code from shared fields: a home page with a daily quote card, the newest
 * article, category chips and a short article list; a projects page whose catalog comes from a
 * cache file, a bundled asset or the network; and a bottom-sheet search dialog over the loaded
 * article feed. Fields such as view, listTab, feed and projectItems hold the current state, and
 * only the UI thread reads or replaces them. The network job hands its result back through
 * runOnUiThread, and that callback checks the current screen before repainting. Search dialog
 * callbacks compare against the menu field, so a dismissed or replaced sheet stops drawing.
 */
package cyou.guojiale.blog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public final class MainActivity extends ComponentActivity {
    private int accent;
    private int card;
    private int ink;
    private boolean md3;
    private int muted;
    private int tint;
    private FrameLayout host;
    private LinearLayout projectRows;
    private ScrollView pageScroll;
    private Dialog menu;
    /**
     * Starts as an empty array rather than null, so length() and optJSONObject can run before any
     * quotes are loaded.
     */
    private JSONArray quotes = new JSONArray();
    /**
     * Replaced as a whole by loads and refreshes, never changed in place; starts as the immutable
     * empty list.
     */
    private List<ProjectCatalog.Item> projectItems = Collections.emptyList();
    /**
     * A single worker thread runs project fetches and cache writes one at a time, so two network
     * jobs never race on the cache file.
     */
    private final ExecutorService jobsProjects = Executors.newSingleThreadExecutor();
    /**
     * elapsedRealtime of the last successful catalog fetch; -1 means none yet, which skips the
     * five-minute throttle.
     */
    private long projectsChecked = -1;
    /**
     * True from the moment a fetch is queued until its UI callback runs; it blocks new fetches and
     * switches the empty-state text.
     */
    private boolean projectsBusy;

    private String activeCategory = "";
    private String restoreArticle;
    private int listTab;
    /**
     * The project code treats 8 as the projects page, and late callbacks check it so they do not
     * draw onto another screen.
     */
    private int view;
    private boolean feedBusy, feedReady;
    private String feedError = "";
    private ArrayList<Article> feed = new ArrayList<>();
    /**
     * Holds the refresh runnable of the open search sheet, or null once that sheet is dismissed.
     */
    private Runnable refreshDockSearch;

    /**
     * Every field defaults to "", so callers can call isEmpty or concatenate without null checks.
     */
    private static final class Article {
        String title = "", text = "", url = "", body = "", date = "";
    }

    private void home() {
        // Other screens set listTab before opening an article (8 for project guides, the computed
        // target for search results); the home page resets it to 0.
        listTab = 0;
        page(0, "小林的博客", null, null);
        LinearLayout c = content();
        TextView intro = label("记录生活，分享所见", 14, muted, false);
        pad(intro, 14, 0, 14, 0); c.addView(intro); gap(c, 16);
        // With no articles, only the quote and a load-state block are shown; the other branch
        // reads feed.get(0) and needs at least one article.
        if (feed.isEmpty()) { dailyQuote(c); feedState(c); }
        else {
            LinearLayout left = c, right = c;
            // On wide screens the content splits into two equal-weight columns with a 20dp spacer;
            // otherwise left and right both point at c, so the sections simply stack.
            if (wide()) {
                LinearLayout row = new LinearLayout(this);
                // Turning off baseline alignment keeps the two columns top-aligned instead of
                // shifting one to line up text baselines.
                row.setBaselineAligned(false);
                left = column(); right = column();
                row.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
                row.addView(new View(this), new LinearLayout.LayoutParams(dp(20), 1));
                row.addView(right, new LinearLayout.LayoutParams(0, -2, 1));
                c.addView(row);
            }
            dailyQuote(left); final Article latest = feed.get(0);
            left.addView(sectionLabel("最近更新")); gap(left, 9);
            LinearLayout top = column();
            top.setBackground(touch(card, cardRadius())); pad(top, 19, 19, 19, 18);
            top.setOnClickListener(v -> readArticle(latest)); top.setFocusable(true);
            left.addView(top);
            TextView badge = label(group(latest), 12, accent, true);
            pad(badge, 11, 5, 11, 5);
            badge.setBackground(shape(tint, 13));
            top.addView(badge, new LinearLayout.LayoutParams(-2, -2)); gap(top, 12);
            top.addView(label(latest.title, 21, ink, true));
            if (!latest.text.isEmpty()) { gap(top, 8); top.addView(label(latest.text, 14, muted, false)); }
            gap(top, 14); top.addView(label("阅读全文  ›", 14, link(), true));
            gap(left, 24); left.addView(sectionLabel("文章分类")); gap(left, 9);
            LinearLayout chips = new LinearLayout(this); left.addView(chips);
            // LinkedHashSet drops duplicate categories but keeps feed order, so the chips are the
            // first distinct groups met in the feed.
            LinkedHashSet<String> names = new LinkedHashSet<>();
            for (Article a : feed) names.add(group(a));
            int shown = 0;
            // shown increases on each name, so the fourth pass sees 3 < 3 fail and breaks; each
            // chip has weight 1, so up to three share the row equally.
            for (String name : names) if (shown++ < 3) {
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
                p.setMargins(0, 0, dp(6), 0);
                TextView tab = button(name, 0, v -> library(name));
                tab.setTextSize(12); pad(tab, 3, 5, 3, 5); chips.addView(tab, p);
            } else break;
            // The spacing is only needed when right is the same stacked column as left.
            if (!wide()) gap(right, 23); right.addView(sectionLabel("更多文章")); gap(right, 9);
            // Skips the featured article and takes up to four more: with 7 articles this is
            // indexes 1–4, with 1 article it is an empty list. The copy detaches the list from
            // feed, because subList is a view backed by it.
            renderList(right, new ArrayList<>(feed.subList(1, Math.min(feed.size(), 5))));
            gap(right, 13); right.addView(button("查看全部文章", 0, v -> library()));
        }
        // Loads automatically only if nothing is running, nothing has loaded and no error is
        // recorded, so rebuilding the home page does not retry a failed load each time.
        nav(0); if (!feedBusy && !feedReady && feedError.isEmpty()) loadFeed(false);
    }

    private void dailyQuote(LinearLayout c) {
        // The index depends on the epoch day and the quote count, so the same quote shows for the
        // whole day; a negative result skips the card.
        int index = BlogNavigation.dailyIndex(LocalDate.now().toEpochDay(), quotes.length());
        if (index < 0) return;
        final JSONObject quote = quotes.optJSONObject(index);
        // A missing entry or empty text skips the card and its trailing gap as well.
        if (quote == null || quote.optString("text").isEmpty()) return;
        LinearLayout card = column();
        pad(card, 16, 13, 16, 13);
        card.setBackground(touch(this.card, cardRadius()));
        card.setFocusable(true); c.addView(card);
        card.addView(label("今日摘句", 12, link(), true)); gap(card, 6);
        card.addView(label(quote.optString("text"), 17, ink, false)); gap(card, 6);
        String chapter = quote.optString("chapter");
        card.addView(label(chapter.isEmpty() ? "《蛊真人》诗词摘抄  ›" : "《蛊真人》 · " + chapter + "  ›", 12, muted, false));
        // The click clears restoreArticle and sets listTab to 0 before opening the source article,
        // passing the quote text and title along.
        card.setOnClickListener(v -> {
            restoreArticle = null;
            listTab = 0;
            final Article a = excerptArticle();
            if (a != null) readArticle(a, quote.optString("text"), quote.optString("title"));
            else toast("暂时无法读取摘句出处");
        });
        gap(c, 20);
    }

    private Article excerptArticle() {
        // Uses the feed's copy of the article when it is loaded; otherwise it builds one from a
        // bundled HTML asset, with only url, title and body set and text and date left "".
        Article known = findArticle("https://blog.example/posts/fang-yuan-poems-and-reading-notes/");
        if (known != null) return known;
        try {
            Article a = new Article();
            a.url = "https://blog.example/posts/fang-yuan-poems-and-reading-notes/";
            a.title = "《蛊真人》诗词摘抄三十一则";
            a.body = asset("daily-excerpt.html", 128 * 1024);
            return a;
        } catch (IOException ignored) {}
        return null;
    }

    private AtomicFile projectCache() {
        // AtomicFile writes to a new file and swaps it in on success, so an interrupted write
        // leaves the last complete catalog readable.
        return new AtomicFile(new File(getCacheDir(), "project-catalog.v1"));
    }

    private void projects() {
        page(8, "项目", "刷新", () -> refreshProjects(true));
        LinearLayout c = content();
        c.addView(sectionLabel("小林的工具箱")); gap(c, 9);
        projectRows = column(); c.addView(projectRows);
        // Only an empty in-memory list is refilled: first from the cache, then from the bundled
        // seed. Decode failures are ignored and leave the list empty.
        if (projectItems.isEmpty()) {
            try (InputStream in = projectCache().openRead()) {
                projectItems = ProjectCatalog.decode(in);
            } catch (IOException ignored) {}
            if (projectItems.isEmpty())
                try (InputStream in = getAssets().open("seed-projects.dat")) {
                    projectItems = ProjectCatalog.decode(in);
                } catch (IOException ignored) {}
        }
        // Draws whatever is already available, then asks for a refresh, which the throttle may
        // skip.
        renderProjects(); nav(2); refreshProjects(false);
    }

    private void renderProjects() {
        LinearLayout rows = projectRows;
        // Does nothing if the page was never built or the user has left the projects page.
        if (rows == null || view != 8) return;
        ScrollView scroller = pageScroll;
        // removeAllViews collapses the content and resets the scroll position, so the offset is
        // saved and restored in a posted task once the new rows are laid out.
        int previousScroll = scroller.getScrollY();
        rows.removeAllViews();
        if (projectItems.isEmpty()) {
            rows.addView(label(projectsBusy ? "正在读取项目…" : "暂未读取到项目", 15, muted, false));
            if (!projectsBusy) { gap(rows, 10); rows.addView(button("重试", 0, v -> refreshProjects(true))); }
        } else if (!wide()) {
            for (ProjectCatalog.Item item : projectItems) { rows.addView(projectCard(item)); gap(rows, 12); }
        } else {
            // Cards go two per row. With an odd count, the last row gets an empty weighted view in
            // its right slot so the card keeps half the width: 5 items give rows (0,1), (2,3),
            // (4,blank).
            for (int i = 0; i < projectItems.size(); i += 2) {
                LinearLayout row = new LinearLayout(this);
                row.setBaselineAligned(false);
                row.addView(projectCard(projectItems.get(i)), new LinearLayout.LayoutParams(0, -2, 1));
                row.addView(new View(this), new LinearLayout.LayoutParams(dp(14), 1));
                int second = i + 1;
                row.addView(second < projectItems.size() ? projectCard(projectItems.get(second))
                                : new View(this), new LinearLayout.LayoutParams(0, -2, 1));
                rows.addView(row);
                gap(rows, 14);
            }
        }
        if (previousScroll > 0) scroller.post(() -> {
            // Restores the scroll only if the page still uses the same views; if it was rebuilt in
            // the meantime, the saved offset is dropped.
            if (projectRows == rows && pageScroll == scroller) scroller.scrollTo(0, previousScroll);
        });
    }

    private View projectCard(ProjectCatalog.Item item) {
        LinearLayout card = column();
        card.setBackground(shape(this.card, cardRadius()));
        pad(card, 16, 15, 16, 13);
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // An empty icon falls back to a glyph; the icon is hidden from accessibility because the
        // title beside it already names the card.
        TextView icon = label(item.icon.isEmpty() ? "◇" : item.icon, 21, link(), true);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(shape(tint, md3 ? 15 : 12));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        head.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout text = column();
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
        tp.setMarginStart(dp(12));
        head.addView(text, tp);
        text.addView(label(item.title, 19, ink, true));
        if (!item.kind.isEmpty()) { gap(text, 4); text.addView(label(item.kind, 12, muted, false)); }
        card.addView(head);
        if (!item.description.isEmpty()) {
            gap(card, 12);
            TextView desc = label(item.description, 15, ink, false);
            desc.setLineSpacing(dp(3), 1);
            card.addView(desc);
        }
        if (!item.note.isEmpty()) {
            gap(card, 8);
            TextView note = label(item.note, 13, muted, false);
            note.setLineSpacing(dp(2), 1);
            card.addView(note);
        }
        LinearLayout actions = new LinearLayout(this);
        actions.setBaselineAligned(false);
        gap(card, 12); card.addView(actions);
        TextView open = button("打开工具 ↗", 1, v -> openProjectBrowser(item.url));
        open.setContentDescription("在浏览器打开" + item.title);
        actions.addView(open, new LinearLayout.LayoutParams(0, -2, 1));
        if (!item.guide.isEmpty()) {
            actions.addView(new View(this), new LinearLayout.LayoutParams(dp(8), 1));
            // If the guide URL matches a loaded article, it opens in the app with listTab 8;
            // otherwise it opens in the browser.
            TextView guide = button("使用说明", 0, v -> {
                Article article = findArticle(item.guide);
                if (article == null) { openProjectBrowser(item.guide); return; }
                listTab = 8; readArticle(article);
            });
            guide.setContentDescription(item.title + "使用说明");
            actions.addView(guide, new LinearLayout.LayoutParams(0, -2, 1));
        }
        return card;
    }

    private void openProjectBrowser(String url) {
        try {
            // CATEGORY_BROWSABLE limits the handlers to browsable activities; with no handler the
            // user gets a toast instead of a crash.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException ignored) {
            toast("没有可打开此网页的浏览器");
        }
    }

    private void refreshProjects(boolean force) {
        long now = SystemClock.elapsedRealtime();
        // force skips the 300_000 ms (five-minute) throttle but never skips the busy check;
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the throttle.
        if (projectsBusy || (!force && projectsChecked >= 0 && now - projectsChecked < 300_000)) return;
        projectsBusy = true;
        // Shows the loading text only when there are no cards; existing cards stay visible during
        // the fetch.
        if (projectItems.isEmpty()) renderProjects();
        jobsProjects.execute(() -> {
            List<ProjectCatalog.Item> fetched = null;
            boolean loaded = false;
            try {
                HttpsURLConnection cn = conn("https://blog.example/projects/");
                try {
                    cn.setRequestProperty("Accept", "text/html");
                    // A non-200 status throws, which the outer catch swallows, leaving fetched
                    // null and loaded false.
                    if (cn.getResponseCode() != 200) throw new IOException("Project directory unavailable");
                    try (InputStream in = cn.getInputStream()) {
                        fetched = ProjectCatalog.parse(read(in, 1024 * 1024));
                    }
                    // A successful fetch counts even if the cache write below fails.
                    loaded = true;
                    AtomicFile cache = projectCache();
                    FileOutputStream stage = null;
                    try {
                        stage = cache.startWrite();
                        stage.write(ProjectCatalog.encode(fetched));
                        cache.finishWrite(stage);
                    } catch (IOException ignored) {
                        // failWrite discards the partial file, so the previous cache stays in
                        // place.
                        if (stage != null) cache.failWrite(stage);
                    }
                } finally {
                    cn.disconnect();
                }
            } catch (Exception ignored) {}
            final List<ProjectCatalog.Item> result = fetched;
            final boolean fresh = loaded;
            runOnUiThread(() -> {
                // The activity may be destroyed before the fetch finishes; its views must not be
                // touched then.
                if (isDestroyed()) return;
                projectsBusy = false;
                // Only a successful fetch starts the throttle, so after a failure the next
                // unforced call tries again.
                if (fresh) projectsChecked = SystemClock.elapsedRealtime();
                // Comparing encoded bytes avoids redrawing an identical catalog, which keeps the
                // scroll and avoids a flicker. If encoding throws, changed stays true and the page
                // redraws.
                boolean changed = result != null;
                if (result != null) {
                    try {
                        changed = !Arrays.equals(ProjectCatalog.encode(result),
                                ProjectCatalog.encode(projectItems));
                    } catch (IOException ignored) {}
                    projectItems = result;
                }
                // An empty list also triggers a redraw, so the loading text gives way to the retry
                // button.
                if (view == 8 && (changed || projectItems.isEmpty())) renderProjects();
                // Only a forced refresh on the projects page reports back: success, nothing
                // available, or a failed update with local items kept.
                if (force && view == 8) toast(fresh ? "项目已更新" : projectItems.isEmpty()
                        ? "无法读取项目" : "网络更新失败，已保留本地项目");
            });
        });
    }

    private void searchFromDock() {
        // menu becomes this dialog, and every callback below checks it to know whether this sheet
        // is still current.
        closeMenu();
        Dialog dialog = new Dialog(this);
        menu = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout sheet = column();
        sheet.setBackground(shape(card, 24));
        pad(sheet, 16, 10, 16, 12);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        sheet.addView(top);
        top.addView(label("搜索文章", 19, ink, true), new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(button("关闭", 0, v -> dialog.dismiss()));
        gap(sheet, 6);
        EditText input = edit("搜索标题、分类或正文", "", EditorInfo.TYPE_CLASS_TEXT);
        sheet.addView(input); gap(sheet, 10);
        ScrollView resultsScroll = new ScrollView(this);
        LinearLayout results = column();
        resultsScroll.addView(results);
        // The results area is a third of the screen height, clamped to 120–300 dp: 700dp gives
        // 233dp, 300dp gives 120dp, 1200dp gives 300dp.
        int resultsHeight = getResources().getConfiguration().screenHeightDp / 3;
        sheet.addView(resultsScroll, new LinearLayout.LayoutParams(-1,
                dp(Math.min(300, Math.max(120, resultsHeight)))));
        // Computed once when the sheet opens and applied when a result is tapped.
        int target = listTabForScreen(view, listTab);
        Runnable refresh = () -> {
            // A replaced or dismissed sheet must not repaint stale search results.
            if (menu != dialog) return;
            results.removeAllViews();
            // Locale.ROOT lowercasing keeps matching independent of the device locale's casing
            // rules.
            String query = input.getText().toString().trim().toLowerCase(Locale.ROOT);
            if (feed.isEmpty()) {
                results.addView(label(feedError.isEmpty() ? "正在加载文章…" : feedError, 14, muted, false));
                return;
            }
            int count = 0;
            for (Article a : feed) {
                // Title, category and summary are checked first; the body HTML is parsed to text
                // only when those miss.
                if (query.isEmpty() || (a.title + " " + group(a) + " " + a.text).toLowerCase(Locale.ROOT).contains(query)
                        || Jsoup.parse(a.body).text().toLowerCase(Locale.ROOT).contains(query)) {
                    results.addView(appearanceRow(a.title, group(a), () -> {
                        hideKeyboard(input); dialog.dismiss(); listTab = target; readArticle(a);
                    }));
                    // An empty query lists at most 10 articles; a typed query lists up to 80.
                    if (++count >= (query.isEmpty() ? 10 : 80)) break;
                }
            }
            if (count == 0) results.addView(label("没有找到相关文章", 14, muted, false));
            // Each refresh rebuilds the list, so the view jumps back to the first result.
            resultsScroll.scrollTo(0, 0);
        };
        // Stored in a field so the current sheet's results can be redrawn from outside this
        // method.
        refreshDockSearch = refresh;
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) { refresh.run(); }
            public void afterTextChanged(Editable s) {}
        });
        dialog.setContentView(sheet);
        // Clears only the fields that still point to this sheet, so a newer sheet opened over it
        // keeps its own state.
        dialog.setOnDismissListener(d -> { if (refreshDockSearch == refresh) refreshDockSearch = null; if (menu == dialog) menu = null; });
        Window w = dialog.getWindow();
        if (w != null) {
            // The keyboard opens with the sheet, and the window resizes so the results stay above
            // it.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            w.setGravity(Gravity.BOTTOM);
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.25f);
        }
        input.requestFocus(); dialog.show();
        // Width is the host width capped at 620dp; height wraps the content.
        if (w != null) w.setLayout(Math.min(host.getWidth(), dp(620)), -2);
        refresh.run();
        // Unlike the home page, this ignores a recorded error, so opening search after a failed
        // load starts another load.
        if (feed.isEmpty() && !feedBusy) loadFeed(false);
        // Posted so the keyboard is requested after the input is attached; skipped if this sheet
        // has already been replaced.
        input.post(() -> {
            if (menu != dialog) return;
            Object svc = getSystemService(INPUT_METHOD_SERVICE);
            if (svc instanceof InputMethodManager) ((InputMethodManager) svc)
                    .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * activeCategory starts as "", which is what this overload passes until another category is
     * set.
     */
    private void library() { library(activeCategory); }

}
