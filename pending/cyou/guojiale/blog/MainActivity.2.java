/*
 * Builds the blog reader's whole interface in code inside one activity. Each screen is a new
 * column added to a page layer by page(), which first tears down any web view and comment state,
 * animates the previous page out and builds a header; content() then adds the scrolling body and
 * hands it to the dock. State that must survive recreation is written in onSaveInstanceState and
 * replayed in onCreate, which picks the screen from the saved view number. Article metadata and
 * quotes come from bundled JSON assets read under a size cap, and links are matched to feed
 * articles by their normalized URL path.
 */
package cyou.guojiale.blog;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.IntConsumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
	/**
	 * The length of this array bounds uiStyle in onCreate, and index 1 is the style that turns md3
	 * on.
	 */
	private static final String[] STYLE_NAMES = {
			"Miuix", "Material 3 (MD3)", "COUI 17"
	};

	private BlogDock bottom;
	private Article currentArticle;
	private LinearLayout currentContent;
	private boolean embeddedWeb;
	private CommentScreen comments;
	private boolean dockHidden;
	private boolean dark;
	private LinearLayout root, header;
	private FrameLayout host, pageLayer;
	private ArrayList<Article> feed = new ArrayList<>();
	/**
	 * Keyed by the last path segment of an article URL; it stays an empty object if the asset is
	 * missing or fails to parse.
	 */
	private JSONObject articleMeta = new JSONObject();
	private JSONArray quotes = new JSONArray();
	private final ProjectChrome projectChrome = new ProjectChrome();
	private ScrollView pageScroll;

	/**
	 * previousScreen starts at -1 so the first page() call passes no previous screen and
	 * animatePage skips the animation; view holds the current screen number that is saved and
	 * restored.
	 */
	private int previousScreen = -1, view = 0, ink, surface, muted, tint, card;
	private int uiStyle;
	private int colorChoice;
	private boolean md3, floating, glass;
	private int[] palette;
	private SharedPreferences prefs;
	private SharedPreferences uiPrefs;
	private LinearLayout projectRows;
	private LinearLayout readerSidebar;
	private WebView web;
	private String restoreArticle;
	private String activeCategory = "";
	private int gen = 0;
	private String nick = "";
	private String mail = "";
	private String feedError = "";
	private String restoreQuote = "";
	private String restoreQuoteTitle = "";
	private String readerQuote = "";
	private String readerQuoteTitle = "";
	private int listTab = 0;
	private Dialog menu;
	private boolean webInsetsReady;
	private int webTailRequested = -1, webTailTicket;

	private static final class Article {
		String title = "", text = "", url = "";
		String body = "", date = "";
	}

	/**
	 * Row i is ticked and tinted only when i equals checked, so -1 marks no row. The list height
	 * is 50dp per item, capped at the host height minus 124dp but never below 50dp: 10 items in a
	 * 600dp host give min(500, 476) = 476dp, so the list scrolls.
	 */
	private void showMenu(String title, List<String> items, int checked,
			IntConsumer action) {
		// Only one menu is tracked in the menu field, so any open one is closed first.
		closeMenu();
		Dialog d = menu = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout box = column();
		box.setBackground(shape(card, cardRadius()));
		pad(box, 9, 13, 9, 10);
		TextView t = label(title, 19, ink, true);
		pad(t, 14, 5, 14, 10);
		box.addView(t);
		ScrollView scroll = new ScrollView(this);
		scroll.setVerticalScrollBarEnabled(false);
		LinearLayout list = column();
		scroll.addView(list);
		int height = Math.min(dp(items.size() * 50),
				Math.max(dp(50), host.getHeight() - dp(124)));
		box.addView(scroll, new LinearLayout.LayoutParams(-1, height));
		for (int i = 0; i < items.size(); i++) {
			boolean selected = checked == i;
			LinearLayout row = new LinearLayout(this);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setFocusable(true);
			row.setSelected(selected);
			pad(row, 13, 0, 13, 0);
			row.setBackground(touch(selected ? tint : 0, 12));
			list.addView(row, new LinearLayout.LayoutParams(-1, dp(50)));
			row.addView(label(items.get(i), 17, selected ? link() : ink, false),
					new LinearLayout.LayoutParams(0, -2, 1));
			if (selected) {
				ImageView tick = new ImageView(this);
				tick.setImageDrawable(new MiuixUi.Icon(5, link(), false));
				row.addView(tick, new LinearLayout.LayoutParams(dp(21), dp(21)));
			}
			// The loop index is copied to a final local so the click lambda captures this row's
			// value.
			int selectedIndex = i;
			// The dialog is dismissed before action runs, so the action is free to open another
			// menu.
			row.setOnClickListener(v -> {
				d.dismiss();
				action.accept(selectedIndex);
			});
		}
		d.setContentView(box);
		// The field is cleared only if it still points at this dialog, because a newer menu may
		// have replaced it before this dismissal fires.
		d.setOnDismissListener(x -> {
			if (menu == d) menu = null;
		});
		d.show();
		Window w = d.getWindow();
		if (w != null) {
			w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			w.setDimAmount(dark ? 0.55f : 0.30f);
			// Width follows the host width minus 40dp, clamped between 190dp and 288dp.
			w.setLayout(Math.min(dp(288), Math.max(dp(190), host.getWidth() - dp(40))),
					WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * The empty string stands for all articles and is shown with its own label; groups follow feed
	 * order with duplicates skipped. If activeCategory is no longer among them, indexOf gives -1
	 * and no row is ticked.
	 */
	private void categoryMenu() {
		ArrayList<String> categories = new ArrayList<>();
		categories.add("");
		for (Article a : feed) if (!categories.contains(group(a))) categories.add(group(a));
		ArrayList<String> labels = new ArrayList<>(categories);
		labels.set(0, "全部文章");
		showMenu("文章分类", labels, categories.indexOf(activeCategory),
				i -> library(categories.get(i)));
	}

	private void moreMenu() {
		// Passing -1 leaves both entries unticked; index 0 forces a feed reload, anything else
		// opens the blog externally.
		showMenu("更多", Arrays.asList("刷新文章", "在浏览器打开博客"), -1, i -> {
			if (i == 0) loadFeed(true);
			else openExternal(Uri.parse("https://blog.writer.example/"));
		});
	}

	private void animatePage(View old, View next, int previous, int target) {
		// With animators off, no previous screen, or the same screen again, the old page is
		// dropped at once and the new one shows without motion.
		if (!ValueAnimator.areAnimatorsEnabled() || previous < 0 || previous == target) {
			if (old != null) pageLayer.removeView(old);
			return;
		}
		// Moves between two screens that both have a dock order use a short 19dp slide and fade
		// the old page; other moves slide 36dp and remove the old page immediately.
		boolean primary = DockMotion.order(previous) >= 0
				&& DockMotion.order(target) >= 0;
		int direction = DockMotion.direction(previous, target);
		float distance = dp(primary ? 19 : 36) * direction;
		next.setTranslationX(distance);
		next.setAlpha(primary ? 0.30f : 0.40f);
		if (old != null) {
			// The outgoing page is hidden from accessibility so only the new page is read while
			// both are on screen.
			old.setImportantForAccessibility(
					View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
			if (primary) {
				old.animate().translationX(-distance * 0.55f).alpha(0.16f)
						.setDuration(190).withEndAction(() -> {
							// The parent check covers the case where page() already removed this
							// view before the fade ended.
							if (old.getParent() == pageLayer) pageLayer.removeView(old);
						}).start();
			} else pageLayer.removeView(old);
		}
		next.animate().translationX(0).alpha(1f)
				.setDuration(primary ? 255 : 300)
				.setInterpolator(new PathInterpolator(0.22f, 0.78f, 0.18f, 1f))
				.start();
	}

	/**
	 * try-with-resources closes the asset stream whether or not read() hits the size limit.
	 */
	private String asset(String name, int limit) throws IOException {
		try (InputStream in = getAssets().open(name)) {
			return read(in, limit);
		}
	}

	/**
	 * Returns null unless the link passes allowed() for the blog origin. Trailing slashes are
	 * stripped on both sides, so "/posts/a/" and "/posts/a" match, and the first matching feed
	 * article wins.
	 */
	private Article findArticle(String link) {
		if (!allowed(link, "https://blog.writer.example")) return null;
		String path = Uri.parse(link).getPath();
		if (path == null) return null;
		path = path.replaceAll("/+$", "");
		for (Article article : feed) {
			String articlePath = Uri.parse(article.url).getPath();
			if (articlePath != null && articlePath.replaceAll("/+$", "").equals(path)) {
				return article;
			}
		}
		return null;
	}

	/**
	 * A URL with no last segment looks up the "" key, and a missing entry yields a fresh empty
	 * object so callers fall back to their defaults.
	 */
	private JSONObject meta(Article article) {
		String id = Uri.parse(article.url).getLastPathSegment();
		JSONObject value = articleMeta.optJSONObject(id == null ? "" : id);
		return value == null ? new JSONObject() : value;
	}

	private String group(Article article) {
		return meta(article).optString("group", "文章");
	}

	/**
	 * A date from the metadata wins; otherwise the feed date is parsed as an RFC 822 style string
	 * and printed as yyyy-MM-dd in UTC. Any parse failure, including an empty feed date, yields
	 * "".
	 */
	private String date(Article article) {
		String value = meta(article).optString("date");
		if (!value.isEmpty()) return value;
		try {
			SimpleDateFormat source = new SimpleDateFormat(
					"EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
			SimpleDateFormat target = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
			target.setTimeZone(TimeZone.getTimeZone("UTC"));
			return target.format(source.parse(article.date));
		} catch (Exception ignored) {
			return "";
		}
	}

	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved);
		prefs = getSharedPreferences("reader", MODE_PRIVATE);
		nick = prefs.getString("nick", "");
		mail = prefs.getString("mail", "");
		dark = (getResources().getConfiguration().uiMode
				& Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		uiPrefs = getSharedPreferences("appearance", MODE_PRIVATE);
		// When no "uiStyle" is stored, a stored "md3" flag maps to style 1, otherwise 0.
		uiStyle = uiPrefs.getInt(
				"uiStyle", uiPrefs.getBoolean("md3", false) ? 1 : 0);
		if (uiStyle < 0 || uiStyle >= STYLE_NAMES.length) uiStyle = 0;
		md3 = uiStyle == 1;
		floating = DockGeometry.floatingEnabled(
				uiStyle, uiPrefs.getBoolean("floating", false));
		glass = uiPrefs.getBoolean("glass", false);
		colorChoice = uiPrefs.getInt("colorChoice", 0);
		updatePalette();
		// Light status and navigation bar icons are requested only when the night mode is off.
		getWindow().getDecorView().setSystemUiVisibility(dark ? 0
				: View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
				| View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		// Parse or size failures are ignored, leaving the empty defaults set on the fields.
		try {
			articleMeta = new JSONObject(asset("article-meta.json", 128 * 1024));
		} catch (Exception ignored) {
		}
		try {
			quotes = new JSONArray(asset("daily-quotes.json", 64 * 1024));
		} catch (Exception ignored) {
		}
		restoreArticle = saved == null ? null
				: saved.getString("article");
		if (saved != null) {
			restoreQuote = saved.getString("readerQuote", "");
			restoreQuoteTitle = saved.getString("readerQuoteTitle", "");
			activeCategory = saved.getString("category", "");
			listTab = saved.getInt("listTab", 0);
		}
		// Checks run in this order: the appearance flag, then saved views 4, 1 and 8, then a quote
		// restore, and finally home().
		if (saved != null && saved.getBoolean("appearance")) appearance();
		else if (saved != null && saved.getInt("view", 0) == 4) library(activeCategory);
		else if (saved != null && saved.getInt("view", 0) == 1) profile();
		else if (saved != null && saved.getInt("view", 0) == 8) {
			projects();
			ScrollView scroll = pageScroll;
			// Restoring the scroll offset is posted so it runs after layout, and skipped if
			// another page has replaced pageScroll by then.
			scroll.post(() -> {
				if (pageScroll == scroll)
					scroll.scrollTo(0, saved.getInt("projectsScroll", 0));
			});
		} else if (restoreArticle != null && !restoreQuote.isEmpty()
				&& restoreArticle.replaceAll("/+$", "")
						.equals("https://blog.writer.example/posts/fang-yuan-poems-and-reading-notes/"
								.replaceAll("/+$", ""))
			) {
			// When the saved article is the quotes page and a quote was saved, that page opens
			// directly with the quote, and the feed then loads without forcing a refresh.
			Article article = excerptArticle();
			restoreArticle = null;
			if (article != null) {
				readArticle(article, restoreQuote, restoreQuoteTitle);
				loadFeed(false);
			} else home();
		} else {
			// listTab is captured before home() and written back only when a saved article exists.
			int tab = listTab;
			home();
			if (restoreArticle != null) listTab = tab;
		}
	}

	/**
	 * Keys match those read in onCreate; the article and quote are saved only while view is 2 or
	 * 5.
	 */
	@Override protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		out.putBoolean("appearance", view == 7);
		out.putInt("view", view);
		out.putInt("listTab", listTab);
		out.putString("category", activeCategory);
		if (view == 8 && pageScroll != null) {
			out.putInt("projectsScroll", pageScroll.getScrollY());
		}
		if (currentArticle != null && (view == 2 || view == 5)) {
			out.putString("article", currentArticle.url);
			out.putString("readerQuote", readerQuote);
			out.putString("readerQuoteTitle", readerQuoteTitle);
		}
	}

	// ── Shared pixel helpers (dp / shape / pad / gap / widgets) ─────────────────
	private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
	private GradientDrawable shape(int color, int radiusDp) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(color);
		d.setCornerRadius(dp(radiusDp));
		return d;
	}
	/**
	 * The ripple colour depends on dark mode, and the white mask shape keeps the ripple inside the
	 * rounded corners.
	 */
	private Drawable touch(int color, int radiusDp) {
		return new RippleDrawable(ColorStateList.valueOf(dark ? 0x20FFFFFF : 0x17000000),
				shape(color, radiusDp), shape(Color.WHITE, radiusDp));
	}
	private TextView label(CharSequence text, float sp, int color, boolean bold) {
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		view.setTextColor(color);
		view.setIncludeFontPadding(false);
		if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		return view;
	}
	private LinearLayout column() {
		LinearLayout v = new LinearLayout(this);
		v.setOrientation(LinearLayout.VERTICAL);
		return v;
	}
	private void pad(View view, int l, int t, int r, int b) {
		view.setPadding(dp(l), dp(t), dp(r), dp(b));
	}
	private void gap(LinearLayout root, int h) {
		root.addView(new View(this), new LinearLayout.LayoutParams(1, dp(h)));
	}
	/**
	 * Kind 1 gets the emphasized fill and, outside MD3 in light mode, its own text colour; other
	 * kinds use palette[7]. Corners are 28dp under MD3 and 16dp otherwise.
	 */
	private TextView button(String text, int kind, View.OnClickListener action) {
		TextView view = label(text, 15, kind == 1 && !md3 && !dark ? 0xFF052353 : ink, true);
		view.setGravity(Gravity.CENTER);
		view.setMinHeight(dp(44));
		pad(view, 16, 11, 16, 11);
		view.setBackground(touch(kind == 1
						? md3 ? tint : (dark ? 0xFF2B3B54 : 0xFFB6D3FF)
				: palette[7], md3 ? 28 : 16));
		view.setFocusable(true);
		view.setOnClickListener(action);
		return view;
	}

	/**
	 * Resets every piece of web-reader state so a newly built page starts clean. Comments are told
	 * to remember() before being dropped, and the WebView is stopped and detached from its parent
	 * before destroy(), as WebView requires.
	 */
	private void closeWeb() {
		embeddedWeb = false;
		webInsetsReady = false;
		webTailRequested = -1;
		webTailTicket++;
		readerSidebar = null;
		if (comments != null) {
			comments.remember();
			comments = null;
		}
		projectRows = null;
		dockHidden = false;
		projectChrome.reset();
		if (web != null) {
			web.stopLoading();
			if (web.getParent() instanceof ViewGroup) {
				((ViewGroup) web.getParent()).removeView(web);
			}
			web.destroy();
			web = null;
		}
	}

	// ── Page chrome ─────────────────────────────────────────────────────────────
	private void page(int tab, String title, String optional, Runnable action) {
		// Chrome is built and any menu closed before the screen number changes, so the menu's
		// actions never run against the new page.
		makeChrome();
		closeMenu();
		int old = previousScreen;
		previousScreen = tab;
		// The outgoing page is kept in prior so animatePage can fade it while the new root is
		// added.
		View prior = root;
		gen++;
		view = tab;
		closeWeb();
		pageScroll = null;
		currentContent = null;
		bottom.scrollTarget(null);
		bottom.setGlassAllowed(true);
		syncSystemNavigation();
		// Every child except prior is cancelled and removed, so pages still fading from earlier
		// quick switches do not pile up in the layer.
		for (int i = pageLayer.getChildCount() - 1; i >= 0; i--) {
			View child = pageLayer.getChildAt(i);
			if (child != prior) {
				child.animate().cancel();
				pageLayer.removeViewAt(i);
			}
		}
		if (prior != null) prior.animate().cancel();
		root = column();
		root.setBackgroundColor(surface);
		pageLayer.addView(root, new FrameLayout.LayoutParams(-1, -1));
		// Screens that currentTab() maps to a tab get a larger title and no back button; other
		// screens get a back action.
		boolean tabRoot = currentTab() >= 0;
		bottom.select(DockMotion.selected(tab));
		bottom.backdrop(root);
		animatePage(prior, root, old, tab);
		header = new LinearLayout(this);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setBackgroundColor(surface);
		int gutter = WindowLayout.outerGutter(widthDp(), 1120);
		// Padding starts from the shared gutter for a 1120dp maximum width, with more left inset
		// on tab screens.
		pad(header, tabRoot ? gutter + 26 : gutter + 10,
				tabRoot ? 10 : 4,
				tabRoot ? gutter + 18 : gutter + 13,
				tabRoot ? 8 : 4);
		header.setMinimumHeight(dp(tabRoot ? (md3 ? 76 : 69)
				: (md3 ? 60 : 52)));
		root.addView(header, new LinearLayout.LayoutParams(-1, -2));
		if (!tabRoot) header.addView(MiuixUi.action(this, 0, ink, 0, "返回", this::onBackPressed),
				new LinearLayout.LayoutParams(dp(46), dp(46)));
		TextView titleView = label(title, tabRoot ? md3 ? 28 : 32 : md3 ? 20 : 18,
				ink, !tabRoot);
		pad(titleView, tabRoot ? 0 : 3, 2, 5, 2);
		titleView.setIncludeFontPadding(true);
		if (Build.VERSION.SDK_INT >= 28)
			titleView.setFallbackLineSpacing(true);
		titleView.setMaxLines(1);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		header.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
		// Screens 0 and 4 always get the overflow button: 4 opens the category menu, 0 the refresh
		// and browser menu; other screens show the optional text action only when one is given.
		if (tab == 0 || tab == 4) {
			ImageButton more = MiuixUi.action(this, 4, ink, 0, "更多",
					tab == 4 ? this::categoryMenu : this::moreMenu);
			if (tab == 4) more.setContentDescription("文章分类");
			header.addView(more, new LinearLayout.LayoutParams(dp(44), dp(44)));
		} else if (optional != null) {
			TextView actionView = label(optional, 15, link(), true);
			actionView.setGravity(Gravity.CENTER);
			pad(actionView, 12, 0, 12, 0);
			actionView.setBackground(touch(Color.TRANSPARENT, 12));
			actionView.setFocusable(true);
			actionView.setOnClickListener(value -> action.run());
			header.addView(actionView, new LinearLayout.LayoutParams(-2, dp(46)));
		}
		applyInsets();
	}

	/**
	 * The scroll view takes all space below the header through weight 1. On wide windows content
	 * is capped at 1120dp for screens 0, 4 and 8 and at 650dp elsewhere, with side padding of the
	 * gutter plus 16dp (MD3) or 12dp.
	 */
	private LinearLayout content() {
		ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		scroll.setClipToPadding(false);
		root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
		LinearLayout container = column();
		int maxWidth = wide()
				? view == 0 || view == 4 || view == 8 ? 1120 : 650
				: widthDp();
		int side = WindowLayout.outerGutter(widthDp(), maxWidth)
				+ (md3 ? 16 : 12);
		pad(container, side, 8, side, 24);
		scroll.addView(container);
		pageScroll = scroll;
		currentContent = container;
		// Scroll changes feed updateScrollDock so the dock reacts to this page's scrolling.
		scroll.setOnScrollChangeListener((target, x, y, oldX, oldY)
				-> updateScrollDock(target, y, oldY));
		bottom.scrollTarget(scroll);
		applyInsets();
		return container;
	}

	/**
	 * Redirects are not followed, connects time out after 9 seconds and reads after 12; a
	 * non-HTTPS URL fails at the cast.
	 */
	private static HttpsURLConnection conn(String url)
			throws IOException {
		HttpsURLConnection value = (HttpsURLConnection) new java.net.URL(url).openConnection();
		value.setInstanceFollowRedirects(false);
		value.setConnectTimeout(9000);
		value.setReadTimeout(12000);
		return value;
	}

	/**
	 * The size check runs before each write, so the output never exceeds limit: with 131072 and
	 * full 4096-byte chunks, 32 chunks reach exactly the limit and the 33rd throws. Bytes are
	 * decoded as UTF-8.
	 */
	private static String read(InputStream in, int limit)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) != -1; ) {
			if (out.size() + read > limit) throw new IOException("response too large");
			out.write(buffer, 0, read);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Reapplies dock selection, backdrop and scroll target to the current page without rebuilding
	 * it.
	 */
	private void nav(int target) {
		bottom.select(target);
		bottom.backdrop(root);
		bottom.scrollTarget(pageScroll);
		applyInsets();
	}

	private TextView sectionLabel(String text) {
		TextView view = label(text, 14, muted, true);
		pad(view, 16, 3, 16, 3);
		return view;
	}

	/**
	 * An empty feedError means loading is still in progress; otherwise the error is shown with a
	 * retry that clears it, rebuilds the category list (view 4) or home, then forces a reload.
	 */
	private void feedState(LinearLayout container) {
		container.addView(label(feedError.isEmpty() ? "正在读取文章…" : feedError, 15, muted, false));
		if (!feedError.isEmpty()) {
			gap(container, 10);
			container.addView(button("重试", 0, value -> {
				feedError = "";
				if (view == 4) library(activeCategory);
				else home();
				loadFeed(true);
			}));
		}
	}

}
