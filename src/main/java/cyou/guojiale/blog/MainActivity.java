/*
 * Builds the Activity's whole window in code: a host frame holding a page layer, a bottom
 * gesture-guard strip and a BlogDock, all placed against the system window insets. makeChrome
 * creates these views once, and attachInsets records inset sizes into fields. Every later change
 * funnels into applyInsets, which pads the host and root, sizes the dock, recolours the navigation
 * bar and guard, and calls presentDock. Scroll and swipe handlers call setDockHidden, which
 * re-runs presentDock with animation. Palette colours come from appPalette via updatePalette, and
 * invalidateTheme clears the view references before calling appearance.
 */
package cyou.guojiale.blog;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AtomicFile;
import android.util.Patterns;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.xmlpull.v1.XmlPullParser;

public final class MainActivity extends ComponentActivity {

    /**
     * Plain holder for one post, with every field starting as an empty string so it is never null
     * until something assigns null.
     */
    private static final class Article {
        String title = "";
        String text = "";
        String url = "";
        String body = "";
        String date = "";
    }

    private static final String ADMIN = "https://admin.blog.example";
    private static final String MAIL = "author@blog.example";
    private static final String SITE = "https://blog.example";

    private static final String[] STYLE_NAMES = {"Miuix", "Material 3 (MD3)", "COUI 17"};

    /**
     * Single-thread executor, so tasks given to it run one at a time in submission order.
     */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();

    private boolean dark;
    private int colorChoice;
    private int[] palette;
    private int surface, card, ink, muted, accent, tint, edge;
    private LinearLayout root;
    private FrameLayout pageLayer;
    private ScrollView pageScroll;
    private WebView web;
    private BlogDock bottom;
    /**
     * Current screen id; isDockPage and currentTab both derive from it through DockMotion.
     */
    private int view = 0;

    private LinearLayout currentContent;
    private LinearLayout readerSidebar;
    private LinearLayout projectRows;

    private LinearLayout header;
    private SharedPreferences prefs;
    private SharedPreferences uiPrefs;
    private int gen = 0;
    private boolean elevated = false;

    private boolean feedBusy = false, feedReady = false;

    private String activeCategory = "";
    private String nick = "", mail = "", feedError = "";
    private ArrayList<Article> feed = new ArrayList<>();
    private JSONObject articleMeta = new JSONObject();
    private JSONArray quotes = new JSONArray();
    private Article currentArticle;
    private Article commentAfterLogin;
    private String restoreArticle;
    private String restoreQuote = "";
    private String restoreQuoteTitle = "";
    private String readerQuote = "";
    private String readerQuoteTitle = "";
    private int listTab = 0;
    private int previousScreen = -1;
    private FrameLayout host;
    private View gestureGuard;
    private boolean floating, glass, md3, keyboard, edgeToEdge;
    private boolean embeddedWeb;
    private boolean webInsetsReady;
    /**
     * dockHidden is the scroll or swipe request, while dockTargetVisible is the last visibility
     * presentDock committed to; the hide animation's end action reads it to learn whether a later
     * call asked to show the dock again.
     */
    private boolean dockHidden, dockTargetVisible;
    private boolean tapNavigation;
    /**
     * Inset sizes in pixels, filled only while edgeToEdge is on and reset to zero when the
     * edge-to-edge setup fails.
     */
    private int startInset, topInset, endInset, navInset, imeInset;
    private Runnable refreshDockSearch;
    private ValueCallback<Uri[]> fileCallback;
    private String webTailScript;
    private int webTailTicket;
    private int webTailRequested = -1;

    private List<ProjectCatalog.Item> projectItems = Collections.emptyList();
    private final ExecutorService jobsProjects = Executors.newSingleThreadExecutor();
    private long projectsChecked = -1L;
    private boolean projectsBusy;

    private final ExecutorService jobsReader = Executors.newSingleThreadExecutor();
    private final ExecutorService jobsComments = Executors.newSingleThreadExecutor();
    /**
     * Two fixed threads, so up to two avatar jobs can run at once, unlike the single-thread
     * executors above.
     */
    private final ExecutorService jobsAvatars = Executors.newFixedThreadPool(2);
    private final CommentAvatars commentAvatars = new CommentAvatars();
    private TwikooApi twikoo;
    private TwikooApi commentModerator;
    private CommentScreen comments;
    private String draftArticle = "";
    private String draftComment = "";
    private String draftRoot = "";
    private String draftReply = "";
    private String draftName = "";

    private final ExecutorService jobsAdmin = Executors.newSingleThreadExecutor();
    private AdminApi.Session adminSession;
    private boolean adminBusy;
    private boolean adminDirty;
    private boolean adminEditing;
    private boolean adminModerating;

    private int uiStyle;

    /**
     * True only on a dock page with no keyboard and no scroll-driven hide in effect.
     */
    private boolean dockWanted() {
        return isDockPage() && !keyboard && !dockHidden;
    }

    private void presentDock(boolean animate) {
        BlogDock dock = bottom;
        if (dock == null) return;
        boolean visible = dockWanted();
        // An unchanged target is only re-applied by non-animated passes while the dock is suppressed.
        if (dockTargetVisible == visible && (animate || !keyboard && isDockPage())) return;
        dockTargetVisible = visible;
        dock.animate().cancel();
        dock.setImportantForAccessibility(visible
                ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Distance that takes the dock fully below the screen: dock height, plus 14 dp of margin
        // when floating, plus 18 dp, plus the navigation inset under edge-to-edge; a floating dock
        // of height h therefore slides h + 32 dp plus that inset.
        float lowered = dp(navHeight() + navMargin() + 18) + (edgeToEdge ? navInset : 0);
        // When system animations are turned off, both branches fall back to instant show and hide.
        boolean animateDock = animate && ValueAnimator.areAnimatorsEnabled();
        if (visible) {
            // A dock that was hidden starts from the lowered offset so it rises into place, or at
            // zero when it appears without animation.
            if (dock.getVisibility() != View.VISIBLE) dock.setTranslationY(animateDock ? lowered : 0f);
            dock.setVisibility(View.VISIBLE);
            if (animateDock) {
                dock.animate().translationY(0f).setDuration(225)
                        .setInterpolator(new DecelerateInterpolator())
                        .withEndAction(dock::refreshBackdrop).start();
            } else {
                dock.setTranslationY(0f);
                dock.refreshBackdrop();
            }
        } else if (animateDock && dock.getVisibility() == View.VISIBLE) {
            dock.animate().translationY(lowered).setDuration(220)
                    .setInterpolator(new PathInterpolator(0.28f, 0.08f, 0.48f, 1f))
                    .withEndAction(() -> {
                        // The end action runs later, so it first checks that this dock is still
                        // the current one and that no show was requested meanwhile. It then calls
                        // applyInsets, because navigation colour and guard colour depend on the
                        // dock being visible.
                        if (dock == bottom && !dockTargetVisible) {
                            dock.setVisibility(View.GONE);
                            applyInsets();
                        }
                    }).start();
        } else {
            // Instant hide also clears the translation, so the next show starts from a known
            // position.
            dock.setVisibility(View.GONE);
            dock.setTranslationY(0f);
        }
    }

    private void setDockHidden(boolean hidden) {
        // Repeated equal requests return early, so a steady stream of scroll decisions does not
        // restart the animation.
        if (dockHidden == hidden) return;
        dockHidden = hidden;
        presentDock(true);
        applyInsets();
    }

    private final ProjectChrome projectChrome = new ProjectChrome();

    private void updateScrollDock(View source, int top, int oldTop) {
        // Only scrolls of the web view or the page scroll view count, and none while the keyboard
        // is up.
        if (keyboard || !isDockPage() || (source != web && source != pageScroll)) return;
        int decision = projectChrome.change(
                top, top - oldTop, dp(22), dp(15), dp(4));
        // A positive decision hides the dock, a negative one shows it, and zero leaves it as it
        // is.
        if (decision != 0) setDockHidden(decision > 0);
    }

    private void bindWebDock(WebView target) {
        // The web target has glass turned off, is handed to the dock as its scroll target, and
        // reports its scroll offsets to updateScrollDock; the touch listener covers pages too
        // short to scroll.
        bottom.setGlassAllowed(false);
        bottom.scrollTarget(target);
        target.setOnScrollChangeListener((v, x, y, oldX, oldY) ->
                updateScrollDock(target, y, oldY));
        target.setOnTouchListener(new View.OnTouchListener() {
            float x, y;
            boolean scrollableAtDown, handled;

            @Override public boolean onTouch(View v, MotionEvent e) {
                if (v != web || keyboard || !isDockPage()) return false;
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    x = e.getX();
                    y = e.getY();
                    handled = false;
                    // Scrollability is recorded at finger-down, so a swipe counts only when the
                    // page could not scroll both then and during the move.
                    scrollableAtDown = target.canScrollVertically(-1) || target.canScrollVertically(1);
                } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    float dy = e.getY() - y;
                    float dx = e.getX() - x;
                    // A page that cannot scroll itself toggles the dock with a clear vertical swipe.
                    boolean scrollableNow = target.canScrollVertically(-1) || target.canScrollVertically(1);
                    // Example: dy = -40 dp and dx = 20 dp passes, since 40 > 30 and 40 > 25, so an
                    // upward swipe hides the dock. handled limits each gesture to one toggle.
                    if (!handled && !scrollableAtDown && !scrollableNow && Math.abs(dy) > dp(30)
                            && Math.abs(dy) > Math.abs(dx) * 1.25f) {
                        handled = true;
                        setDockHidden(dy < 0f);
                    }
                }
                // Always returns false, so the WebView still receives every touch.
                return false;
            }
        });
    }

    private int widthDp() {
        // Clamped to at least 1 so a zero width is never passed on.
        return Math.max(1, getResources().getConfiguration().screenWidthDp);
    }

    private boolean wide() {
        return WindowLayout.wide(widthDp());
    }

    private void attachInsets(FrameLayout target) {
        // Below API 29 no listener is attached, so edgeToEdge stays false and every inset stays
        // zero.
        if (Build.VERSION.SDK_INT < 29) return;
        ViewCompat.setOnApplyWindowInsetsListener(target, (v, compatInsets) -> {
            // Ignores views other than the current host, which invalidateTheme and makeChrome may
            // have replaced.
            if (v != host) return compatInsets;
            keyboard = compatInsets.isVisible(WindowInsetsCompat.Type.ime());
            if (edgeToEdge) {
                Insets status = compatInsets.getInsets(
                        WindowInsetsCompat.Type.statusBars()
                                | WindowInsetsCompat.Type.displayCutout()
                                | WindowInsetsCompat.Type.captionBar());
                Insets gesture = compatInsets.getInsetsIgnoringVisibility(
                        WindowInsetsCompat.Type.navigationBars());
                // Read ignoring visibility, so the navigation area is still counted while the bars
                // are hidden.
                navInset = gesture.bottom;
                imeInset = keyboard ? compatInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom : 0;
                topInset = status.top;
                // Each side takes the larger of the status/cutout inset and the navigation inset.
                startInset = Math.max(status.left, gesture.left);
                endInset = Math.max(status.right, gesture.right);
                Insets tap = compatInsets.getInsetsIgnoringVisibility(
                        WindowInsetsCompat.Type.tappableElement());
                // Tappable elements at the bottom, or on a side that also has navigation, mean
                // button-style navigation; gesture navigation reports no tappable bottom inset.
                tapNavigation = tap.bottom > 0
                        || gesture.left > 0 && tap.left > 0
                        || gesture.right > 0 && tap.right > 0;
            }
            applyInsets();
            return compatInsets;
        });
        // Posted so the window is configured only once the host is attached, and skipped if the
        // host was replaced or the Activity is finishing.
        target.post(() -> {
            if (target != host || !target.isAttachedToWindow() || isFinishing()) return;
            Window window = getWindow();
            try {
                WindowCompat.setDecorFitsSystemWindows(window, false);
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarContrastEnforced(false);
                // edgeToEdge is set before updateNavigationColor and requestApplyInsets, so the
                // listener that follows records real insets.
                edgeToEdge = true;
                window.setStatusBarColor(Color.TRANSPARENT);
                updateNavigationColor();
                target.requestApplyInsets();
            } catch (RuntimeException failure) {
                // On failure the window goes back to fitting system windows with an opaque status
                // bar, and all recorded insets are cleared.
                edgeToEdge = false;
                startInset = topInset = endInset = navInset = imeInset = 0;
                WindowCompat.setDecorFitsSystemWindows(window, true);
                window.setStatusBarColor(surface);
                syncSystemNavigation();
                applyInsets();
            }
        });
    }

    private void applyInsets() {
        // Does nothing until makeChrome has created both the host and the dock.
        if (host == null || bottom == null) return;
        if (host.getPaddingTop() != topInset || host.getPaddingLeft() != startInset
                || host.getPaddingRight() != endInset)
            host.setPadding(startInset, topInset, endInset, 0);
        // Runs first, so appDockVisible reflects the dock's current visibility before navigation
        // colour and guard are updated.
        presentDock(false);
        boolean onDockPage = isDockPage();
        boolean visibleGesture = immersiveGesture();
        updateNavigationColor();
        updateGestureGuard();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bottom.getLayoutParams();
        int dockInset = WindowLayout.dockSystemInset(navInset, visibleGesture);
        int margin = dockBottomMargin();
        int nextHeight = WindowLayout.dockHeight(dp(navHeight()), dockInset, floating);
        int nextWidth = dockWidth();
        bottom.systemInset(dockInset);
        // Layout params are reassigned only when a value changed, so repeated inset passes do not
        // trigger relayouts.
        if (params.bottomMargin != margin || params.height != nextHeight || params.width != nextWidth) {
            params.bottomMargin = margin;
            params.height = nextHeight;
            params.width = nextWidth;
            bottom.setLayoutParams(params);
        }
        if (root != null) {
            // Without edge-to-edge the system already keeps content clear of the bars, so no
            // bottom padding is added.
            int bottomPadding = edgeToEdge ? WindowLayout.bottom(navInset, imeInset, keyboard, onDockPage,
                    visibleGesture) : 0;
            if (root.getPaddingBottom() != bottomPadding)
                root.setPadding(0, 0, 0, bottomPadding);
        }
        if (currentContent != null) {
            // Base tail is 18 dp on a dock page without the keyboard and 24 dp otherwise; pageTail
            // then adds the room the dock and navigation take.
            setBottomPad(currentContent, pageTail(dp(onDockPage && !keyboard ? 18 : 24)));
        }
        if (readerSidebar != null) {
            setBottomPad(readerSidebar, pageTail(dp(18)));
        }
        applyWebTail();
    }

    private int pageTail(int base) {
        return WindowLayout.scrollTail(navInset, dp(navHeight()), dockBottomMargin(), floating,
                immersiveGesture(), isDockPage(), keyboard, base);
    }

    private static void setBottomPad(View view, int bottom) {
        if (view.getPaddingBottom() != bottom) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
                    view.getPaddingRight(), bottom);
        }
    }

    private int cardRadius() {
        // The MD3 flag wins over uiStyle 2.
        if (md3) return 24;
        if (uiStyle == 2) return 20;
        return 16;
    }
    private int navHeight() { return BlogDock.heightDp(uiStyle, floating); }
    private int navMargin() { return floating ? 14 : 0; }

    private int dockBottomMargin() {
        int inset = edgeToEdge ? navInset : 0;
        // Example for the original-style branch: with gesture navigation and a 48 dp inset, the
        // margin is max(0, 48 − 24) = 24 dp; with tappable navigation it is the full inset.
        if (BlogDock.useOriginalCoui(uiStyle, floating))
            return tapNavigation ? inset : Math.max(0, inset - dp(24));
        if (floating && uiStyle == 2)
            return DockGeometry.couiMargin(!edgeToEdge || tapNavigation, inset, dp(16), dp(8));
        return WindowLayout.dockMargin(dp(navMargin()), navInset, floating, immersiveGesture());
    }

    private int dockWidth() {
        if (!floating || BlogDock.useOriginalCoui(uiStyle, floating)) return ViewGroup.LayoutParams.MATCH_PARENT;
        // Uses the host's measured width minus side insets once it is laid out, and the configured
        // screen width before that.
        int available = host != null && host.getWidth() > 0
                ? host.getWidth() - startInset - endInset : dp(widthDp());
        if (uiStyle == 2)
            return Math.max(0, Math.min(dp(386), available - dp(available >= dp(440) ? 32 : 24)));
        // Other floating styles take available width minus 36 dp, clamped between 216 and 360 dp:
        // 300 dp gives 264 dp, and 420 dp gives 360 dp.
        return Math.min(dp(360), Math.max(dp(216), available - dp(36)));
    }

    private int link() {
        // A fixed link colour is used only for style 0 with colour choice 0; every other
        // combination uses the accent.
        return uiStyle == 0 && colorChoice == 0
                ? (dark ? 0xff86b4ff : 0xff1b65d1) : accent;
    }

    private int[] appPalette() {
        // Style 2 starts from the non-MD3 palette and overrides surface and card (indices 0 and
        // 1). With colour choice 0 it also overrides accent and tint (indices 4 and 5).
        if (uiStyle == 2) {
            int[] next = ThemeColors.palette(this, false, dark, colorChoice);
            if (dark) {
                next[0] = 0xff101010;
                next[1] = 0xff242424;
            } else {
                next[0] = 0xfff0f1f2;
                next[1] = 0xffffffff;
            }
            if (colorChoice == 0) {
                next[4] = dark ? 0xff1a8cff : 0xff0080ff;
                next[5] = dark ? 0xff24384d : 0xffe7f2ff;
            }
            return next;
        }
        return ThemeColors.palette(this, md3, dark, colorChoice);
    }

    private void updatePalette() {
        // The palette indices map to the colour fields in this fixed order, so appPalette must
        // keep that layout.
        palette = appPalette();
        surface = palette[0]; card = palette[1]; ink = palette[2]; muted = palette[3];
        accent = palette[4]; tint = palette[5]; edge = palette[6];
        getWindow().setStatusBarColor(edgeToEdge ? Color.TRANSPARENT : surface);
        syncSystemNavigation();
    }

    private boolean gestureOverlay() {
        return WindowLayout.gestureOverlay(edgeToEdge, tapNavigation, keyboard);
    }

    private boolean appDockVisible() {
        return !keyboard && bottom != null && bottom.getVisibility() == View.VISIBLE;
    }

    private boolean immersiveGesture() {
        return WindowLayout.immersiveGesture(gestureOverlay(), floating);
    }

    private int dockBase() {
        return BlogDock.baseColor(uiStyle, dark, palette);
    }

    private void updateNavigationColor() {
        int color = WindowLayout.navigationColor(floating, immersiveGesture(),
                appDockVisible(), dockBase(), surface);
        // Comparing first avoids redundant window updates on every inset pass.
        if (getWindow().getNavigationBarColor() != color) getWindow().setNavigationBarColor(color);
    }

    private void updateGestureGuard() {
        if (gestureGuard == null) return;
        // The strip sits at the host's bottom behind the navigation area. It takes the dock's
        // colour while the dock shows and the surface colour otherwise, and is hidden whenever its
        // height is zero.
        int height = WindowLayout.gestureGuardHeight(navInset, gestureOverlay(), floating);
        int color = appDockVisible() ? dockBase() : surface;
        gestureGuard.setBackgroundColor(color);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) gestureGuard.getLayoutParams();
        if (params.height != height) {
            params.height = height;
            gestureGuard.setLayoutParams(params);
        }
        int visibility = height > 0 ? View.VISIBLE : View.GONE;
        if (gestureGuard.getVisibility() != visibility) gestureGuard.setVisibility(visibility);
    }

    private void syncSystemNavigation() {
        updateNavigationColor();
        // Under edge-to-edge this asks for a fresh inset pass, which runs applyInsets again.
        if (edgeToEdge && host != null) host.requestApplyInsets();
    }

    private boolean isDockPage() {
        // Because root must be set, no screen counts as a dock page before the first build or
        // right after invalidateTheme.
        return root != null && DockMotion.showsDock(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped before the first palette exists. The Activity is recreated only when some
        // recomputed colour differs, so unchanged wallpaper costs nothing.
        if (palette != null && ThemeColors.allowsWallpaper(md3, Build.VERSION.SDK_INT)
                && colorChoice == ThemeColors.WALLPAPER) {
            // Wallpaper-derived colors may have changed while the Activity was hidden.
            int[] next = ThemeColors.palette(this, md3, dark, colorChoice);
            if (!Arrays.equals(palette, next)) recreate();
        }
    }

    private void invalidateTheme() {
        // Closes any open dialog first so it does not outlive the old colours. Clearing host lets
        // makeChrome pass its guard and build a new view tree.
        closeMenu();
        updatePalette();
        host = null;
        root = null;
        pageLayer = null;
        bottom = null;
        currentContent = null;
        previousScreen = -1;
        appearance();
    }

    // -- Dock ------------------------------------------------------------
    private int currentTab() {
        return DockMotion.order(view);
    }

    private void makeChrome() {
        // Builds only once per host; later calls return at once.
        if (host != null) return;
        // Reset so the first presentDock pass that wants the dock visible is not skipped as
        // unchanged.
        dockTargetVisible = false;
        host = new FrameLayout(this);
        host.setClipChildren(false);
        host.setClipToPadding(false);
        host.setBackgroundColor(surface);
        pageLayer = new FrameLayout(this);
        // The page layer clips its children while the host does not, so the dock can draw and
        // translate past its own bounds.
        pageLayer.setClipChildren(true);
        host.addView(pageLayer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gestureGuard = new View(this);
        gestureGuard.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        gestureGuard.setVisibility(View.GONE);
        host.addView(gestureGuard, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM));
        bottom = new BlogDock(this, dark, uiStyle, floating, glass, palette, tab -> {
            // Reselecting the current tab does nothing. Otherwise the keyboard is hidden and tab
            // 0, 1 and 2 open home, library and projects, with any other index opening the
            // profile.
            if (tab == currentTab()) return;
            if (getCurrentFocus() != null) hideKeyboard(getCurrentFocus());
            if (tab == 0) home();
            else if (tab == 1) library();
            else if (tab == BlogNavigation.PROJECTS_TAB) projects();
            else profile();
        }, this::searchFromDock);
        FrameLayout.LayoutParams dockParams = new FrameLayout.LayoutParams(
                dockWidth(), dp(navHeight()), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        int dockInset = WindowLayout.dockSystemInset(navInset, immersiveGesture());
        dockParams.bottomMargin = dockBottomMargin();
        dockParams.height = WindowLayout.dockHeight(dp(navHeight()), dockInset, floating);
        bottom.systemInset(dockInset);
        host.addView(bottom, dockParams);
        // The dock starts hidden; presentDock decides when it appears.
        bottom.setVisibility(View.GONE);
        setContentView(host);
        host.addOnLayoutChangeListener((v, left, top, right, bottomEdge, oldLeft,
                                        oldTop, oldRight, oldBottom) -> {
            // Reacts only to width changes, so the padding and size changes that applyInsets makes
            // cannot loop back into it.
            if (v == host && right - left != oldRight - oldLeft) applyInsets();
        });
        // Attached after setContentView, so the posted window setup finds the host attached.
        attachInsets(host);
    }

    // -- Modal tools -----------------------------------------------------
    private Dialog menu;

    private void closeMenu() {
        // Clearing the field makes repeated calls safe no-ops.
        if (menu != null) {
            menu.dismiss();
            menu = null;
        }
    }

    /*
     * Builds the blog reader's whole interface in code inside one activity. Each screen is a new
     * column added to a page layer by page(), which first tears down any web view and comment state,
     * animates the previous page out and builds a header; content() then adds the scrolling body and
     * hands it to the dock. State that must survive recreation is written in onSaveInstanceState and
     * replayed in onCreate, which picks the screen from the saved view number. Article metadata and
     * quotes come from bundled JSON assets read under a size cap, and links are matched to feed
     * articles by their normalized URL path.
     */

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
				tick.setImageDrawable(new MiuixUi.Icon(MiuixUi.Icon.CHECK, link(), false));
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
			else openExternal(Uri.parse(SITE + "/"));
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
		if (!allowed(link, SITE)) return null;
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
		else if (saved != null && saved.getInt("view", 0) == BlogNavigation.PROJECTS_PAGE) {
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
						.equals(SITE + "/posts/fang-yuan-poems-and-reading-notes/"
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
		if (view == BlogNavigation.PROJECTS_PAGE && pageScroll != null) {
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
		if (!tabRoot) header.addView(MiuixUi.action(this, MiuixUi.Icon.BACK, ink, 0, "返回", this::onBackPressed),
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
			ImageButton more = MiuixUi.action(this, MiuixUi.Icon.MORE, ink, 0, "更多",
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
				? view == 0 || view == 4 || view == BlogNavigation.PROJECTS_PAGE ? 1120 : 650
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

    /*
     * Builds every screen in code from shared fields: a home page with a daily quote card, the newest
     * article, category chips and a short article list; a projects page whose catalog comes from a
     * cache file, a bundled asset or the network; and a bottom-sheet search dialog over the loaded
     * article feed. Fields such as view, listTab, feed and projectItems hold the current state, and
     * only the UI thread reads or replaces them. The network job hands its result back through
     * runOnUiThread, and that callback checks the current screen before repainting. Search dialog
     * callbacks compare against the menu field, so a dismissed or replaced sheet stops drawing.
     */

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
        page(BlogNavigation.PROJECTS_PAGE, "项目", "刷新", () -> refreshProjects(true));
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
        renderProjects(); nav(BlogNavigation.PROJECTS_TAB); refreshProjects(false);
    }

    private void renderProjects() {
        LinearLayout rows = projectRows;
        // Does nothing if the page was never built or the user has left the projects page.
        if (rows == null || view != BlogNavigation.PROJECTS_PAGE) return;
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
                listTab = BlogNavigation.PROJECTS_PAGE; readArticle(article);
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
                        fetched = ProjectCatalog.parse(read(in, ProjectCatalog.MAX_RESPONSE));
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
                if (view == BlogNavigation.PROJECTS_PAGE && (changed || projectItems.isEmpty())) renderProjects();
                // Only a forced refresh on the projects page reports back: success, nothing
                // available, or a failed update with local items kept.
                if (force && view == BlogNavigation.PROJECTS_PAGE) toast(fresh ? "项目已更新" : projectItems.isEmpty()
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
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { refresh.run(); }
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

    /*
     * Loads a blog's RSS feed and builds the article list, profile and appearance screens in code.
     * loadFeed runs on a single worker thread and goes through cache or bundled seed, then a
     * conditional network fetch, then parseFeed and enrich. Results go back to the UI thread through
     * finishFeed, which reads view and refreshDockSearch to pick the screen to rebuild. Each screen
     * calls page, fills content() with views and ends by highlighting a dock item. The flags feedBusy,
     * feedReady and feedError are shared between these steps and decide whether a screen may start a
     * load.
     */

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
            AtomicFile feedCache = new AtomicFile(new File(getCacheDir(), "feed.xml"));
            boolean visibleCache = !feed.isEmpty();
            if (!visibleCache) {
                ArrayList<Article> cached = null;
                try (InputStream source = feedCache.openRead()) { cached = parseFeed(read(source, 4_000_000)); }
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
                if (!etag.isEmpty() && feedCache.getBaseFile().isFile()) connection.setRequestProperty("If-None-Match", etag);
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
                try { output = feedCache.startWrite(); output.write(xml.getBytes(StandardCharsets.UTF_8)); feedCache.finishWrite(output); prefs.edit().putString("rss-etag", connection.getHeaderField("ETag")).apply(); }
                catch (IOException ignored) { if (output != null) feedCache.failWrite(output); }
                runOnUiThread(() -> finishFeed(fresh, "", fromUser));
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
        if (MAIL.equals(mail)) { gap(box, 16); box.addView(button(elevated ? "博客后台" : "验证管理员", 0, unused -> { if (elevated) showAdmin(); else adminDialog(); })); }
        nav(BlogNavigation.PROFILE_TAB);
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
        bottom.select(BlogNavigation.PROFILE_TAB);
        bottom.backdrop(root);
        bottom.scrollTarget(pageScroll);
        applyInsets();
    }

    /*
     * Android activity for a blog reader app that builds its screens in code, renders articles into a
     * restricted WebView, shows comments through TwikooApi and offers an admin panel behind an email
     * match and a password check. Slow work runs on two single-thread executors, one for reader
     * rendering and one for admin calls. Results return through runOnUiThread and are dropped if the
     * activity is gone or if `gen` no longer equals the value captured when the job was queued, so a
     * late reply cannot paint over a newer screen. Admin access depends on both adminSession and
     * elevated, and a 401 or 403 reply from the admin API clears both.
     */

    /**
     * Success callback for adminCall, always invoked on the UI thread.
     */
    private interface AdminReply { void done(JSONObject data); }

    /**
     * Offers five modes, or six when ThemeColors.allowsWallpaper passes for this SDK. The pick is
     * saved to uiPrefs and then the theme is rebuilt.
     */
    private void colorMenu(){boolean allowsWallpaper=ThemeColors.allowsWallpaper(md3,Build.VERSION.SDK_INT); showMenu("主题颜色",Arrays.asList(ThemeColors.MODES).subList(0,allowsWallpaper?6:5),ThemeColors.mode(colorChoice,md3,Build.VERSION.SDK_INT), choice -> { colorChoice=choice;uiPrefs.edit().putInt("colorChoice",choice).apply(); invalidateTheme();});}

    /**
     * The instanceof test also skips a null service.
     */
    private void hideKeyboard(View view){Object service=getSystemService(INPUT_METHOD_SERVICE);if(service instanceof InputMethodManager)((InputMethodManager)service).hideSoftInputFromWindow(view.getWindowToken(),0);}
    private void toast(String value){Toast.makeText(this,value,Toast.LENGTH_SHORT).show();}
    /**
     * Clears only the session objects; callers reset `elevated` themselves.
     */
    private void forgetAdmin(){adminSession=null;commentModerator=null;}
    /**
     * Shown only for the admin address. The positive listener is attached after show() so an empty
     * password keeps the dialog open. The window is marked FLAG_SECURE, and the field is cleared
     * before the token goes to the background job together with the current gen.
     */
    private void adminDialog(){if(!MAIL.equals(mail))return;LinearLayout form=column();pad(form,20,12,20,0);EditText password=edit("现有后台密码","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});form.addView(password);AlertDialog d=new AlertDialog.Builder(this,dark?android.R.style.Theme_Material_Dialog_Alert:android.R.style.Theme_Material_Light_Dialog_Alert).setTitle("验证管理员").setMessage(MAIL).setView(form).setNegativeButton("取消",null).setPositiveButton("验证",null).create();d.show();d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);d.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(accent);d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x->{String token=password.getText().toString();if(token.isEmpty()){password.setError("请输入后台密码");return;}int request=gen;password.setText("");hideKeyboard(password);d.dismiss();toast("正在验证…");jobsAdmin.execute(()->verifyAdmin(token,request));});}
    /**
     * Runs on jobsAdmin. A successful login is applied only if the activity is still alive, gen is
     * unchanged and mail still matches.
     */
    private void verifyAdmin(String token,int request){try{AdminApi.Session session=AdminApi.login(token);runOnUiThread(()->{if(!isDestroyed()&&!isFinishing()&&gen==request&&MAIL.equals(mail)){adminSession=session;elevated=true;showAdmin();}});}catch(Exception e){String error=adminMessage(e);runOnUiThread(()->{if(!isDestroyed()&&gen==request)toast(error);});}}

    private static boolean allowed(String value, String origin) {
        Uri uri = value == null ? null : Uri.parse(value), site = Uri.parse(origin);
        return uri != null && "https".equals(uri.getScheme()) && site.getHost().equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
    }
    /**
     * listTab 4 returns to the library with its category, 8 returns to projects, and anything else
     * goes home.
     */
    private void returnToList(){ if(listTab==4)library(activeCategory); else if(listTab==8)projects(); else home(); }
    private void readArticle(Article a){readArticle(a,"","");}
    private void readArticle(Article a, String quote, String quoteTitle){
        // `reader` carries the highlighted page bytes from the render thread to the WebView's
        // request-intercept callback.
        readerQuote=quote; readerQuoteTitle=quoteTitle; currentArticle=a; AtomicReference<byte[]> reader=new AtomicReference<>();
        page(2,"阅读","评论",()->showComments(a));
        WebView v=new WebView(this); web=v; v.setBackgroundColor(surface); attachReaderPane(a,v); WebSettings s=v.getSettings();
        // JavaScript, file access, content access and mixed content are all off for article pages.
        s.setJavaScriptEnabled(false); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        v.setWebViewClient(new WebViewClient(){
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl(); String path = uri.getPath();
                // Requests to any host other than reader.invalid return null, so the WebView loads
                // them itself.
                if (!"reader.invalid".equals(uri.getHost()) || path == null) return null;
                // The highlighted page is served only to the main frame; if it is requested before
                // the bytes are ready, the response is an empty document.
                if ("/daily-excerpt".equals(path) && request.isForMainFrame()) {
                    byte[] body = reader.get();
                    return new WebResourceResponse("text/html", "utf-8",
                            new ByteArrayInputStream(body == null ? new byte[0] : body));
                }
                // Allowlist covering reader.css, katex.min.css and KaTeX .woff2 fonts. Any other
                // reader.invalid path gets an empty response.
                if (!path.matches("/assets/(reader\\.css|katex/(katex\\.min\\.css|fonts/KaTeX_[A-Za-z0-9_-]+\\.woff2))"))
                    return new WebResourceResponse("text/plain","utf-8",new ByteArrayInputStream(new byte[0]));
                try {
                    // substring(8) strips "/assets/", so "/assets/reader.css" opens the asset
                    // "reader.css". Fonts get no charset.
                    return new WebResourceResponse(path.endsWith(".css")?"text/css":"font/woff2", path.endsWith(".css")?"utf-8":null, getAssets().open(path.substring(8)));
                } catch (IOException e) {
                    return new WebResourceResponse("text/plain","utf-8",new ByteArrayInputStream(new byte[0]));
                }
            }
            // Checks run in order. Fragment links on reader.invalid stay in the page. Sub-frame
            // navigations are blocked. Known articles open in-app. Blog /interactive/ and /tools/
            // pages open on page 6. Any other user-tapped link goes to an external app unless it
            // is on the admin host. Everything else is cancelled.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest q){String u=q.getUrl().toString(); if(allowed(u,"https://reader.invalid")&&q.getUrl().getFragment()!=null)return false; if(!q.isForMainFrame())return true; Article next=findArticle(u); if(next!=null){readArticle(next); return true;} if(allowed(u,"https://blog.example")&&q.getUrl().getPath()!=null&&(q.getUrl().getPath().startsWith("/interactive/")||q.getUrl().getPath().startsWith("/tools/"))){page(6,"互动与工具",null,null);openWeb(u);return true;} if(q.hasGesture()&&!allowed(u,"https://admin.blog.example"))openExternal(q.getUrl());return true;}
        });
        bottom.setGlassAllowed(false);
        // Values are captured on the UI thread; the palette is cloned so a theme change during
        // rendering cannot alter the colors in use.
        boolean material = md3; int[] colors=palette.clone(); int linkColor=link();
        int tailCss = WindowLayout.readerTailCss(navInset, getResources().getDisplayMetrics().density, immersiveGesture());
        jobsReader.execute(()->{
            String html=Reader.page(a.title,date(a),group(a),a.body,a.url,demoLinks(a),dark);
            // Adds md3 to the first matching class attribute, for example class='dark' becomes
            // class='dark md3'.
            if(material) html=html.replaceFirst("class='"+(dark?"dark":"light")+"'","class='"+(dark?"dark":"light")+" md3'");
            // Appends a bottom padding rule before </head>; with tailCss 48 the result is
            // calc(24px + max(48px, env(safe-area-inset-bottom, 0px))).
            html=ThemeColors.apply(html,colors,linkColor).replace("</head>","<style>main{padding-bottom:calc(24px + max("+tailCss+"px, env(safe-area-inset-bottom, 0px)))}</style></head>");
            // If the quote is found, the marked page is stored in `reader` and loaded through the
            // intercepted URL, whose fragment scrolls to the highlight. The web==v check drops the
            // result if another article has been opened since.
            if(!quote.isEmpty()){Document marked=Jsoup.parse(html); marked.outputSettings().prettyPrint(false); if(Reader.markQuote(marked,quote,quoteTitle)){reader.set(marked.outerHtml().getBytes(StandardCharsets.UTF_8)); runOnUiThread(()->{if(!isDestroyed()&&web==v)v.loadUrl("https://reader.invalid/daily-excerpt#le-daily-quote");}); return;}}
            // The base URL is reader.invalid so relative asset links reach the interceptor. If a
            // quote was requested but not found, the full excerpt loads with a notice.
            String loaded=html; runOnUiThread(()->{if(!isDestroyed()&&web==v){v.loadDataWithBaseURL("https://reader.invalid/",loaded,"text/html","UTF-8",null); if(!quote.isEmpty())toast("未找到原句，已打开摘抄全文");}});
        });
    }
    /**
     * On narrow screens the WebView takes all remaining height. Wide screens get a sidebar listing
     * `feed`, a 10dp gap and the WebView in the remaining width.
     */
    private void attachReaderPane(Article current, WebView v){if(!wide()){root.addView(v,new LinearLayout.LayoutParams(-1,0,1));return;}
        LinearLayout split=new LinearLayout(this);split.setBaselineAligned(false);root.addView(split,new LinearLayout.LayoutParams(-1,0,1));
        ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.setClipToPadding(false);LinearLayout sidebar=column();readerSidebar=sidebar;pad(sidebar,13,10,13,pageTail(dp(18)));scroll.addView(sidebar);
        split.addView(scroll,new LinearLayout.LayoutParams(dp(WindowLayout.sidebar(widthDp())),-1));sidebar.addView(sectionLabel("文章"));gap(sidebar,7);
        // The current article is bold, tinted and ignores taps; tapping any other row opens that
        // article.
        LinearLayout cards=column();cards.setBackground(shape(card,cardRadius()));sidebar.addView(cards);for(Article item:feed){TextView row=label(item.title,15,item.url.equals(current.url)?link():ink,item.url.equals(current.url));pad(row,13,13,13,13);row.setBackground(touch(item.url.equals(current.url)?tint:0,12));row.setFocusable(true);row.setOnClickListener(x->{if(!item.url.equals(current.url))readArticle(item);});cards.addView(row);}
        split.addView(new View(this),new LinearLayout.LayoutParams(dp(10),1));split.addView(v,new LinearLayout.LayoutParams(0,-1,1));}
    /**
     * Reads "demos" as [path, label] pairs and keeps only /interactive/ paths. The href is escaped
     * and its quotes encoded to stay inside the attribute. Returns "" when there are no demos.
     */
    private String demoLinks(Article a){JSONArray d=meta(a).optJSONArray("demos");if(d==null||d.length()==0)return"";StringBuilder b=new StringBuilder("<section class='demos'><h2>互动演示</h2>");for(int i=0;i<d.length();i++){JSONArray item=d.optJSONArray(i);if(item==null)continue;String p=item.optString(0);if(p.startsWith("/interactive/"))b.append("<a href=\"").append(Reader.esc("https://blog.example"+p).replace("\"","&quot;")).append("\">").append(Reader.esc(item.optString(1))).append(" ›</a>");}return b.append("</section>").toString();}
    /**
     * Only http, https and mailto are handed out; a missing handler is silently ignored.
     */
    private void openExternal(Uri uri){if("https".equals(uri.getScheme())||"http".equals(uri.getScheme())||"mailto".equals(uri.getScheme()))try{startActivity(new Intent(Intent.ACTION_VIEW,uri));}catch(ActivityNotFoundException ignored){}}

    private void showComments(Article article){
        currentArticle=article; page(5,"文章评论","刷新",()->{if(comments!=null)comments.load(false);});
        // The Twikoo client is created once, reusing any visitor token stored by
        // persistCommentVisitor.
        if(twikoo==null)twikoo=new TwikooApi(getSharedPreferences("comments",MODE_PRIVATE).getString("visitor",null));
        comments=new CommentScreen(article); comments.load(false);
    }
    /**
     * A minimum height of 44dp keeps each action large enough to tap.
     */
    private TextView commentAction(String value,int color,Runnable action){TextView t=label(value,13,color,true);t.setGravity(Gravity.CENTER);t.setMinHeight(dp(44));pad(t,10,4,10,4);t.setBackground(touch(0,12));t.setFocusable(true);t.setOnClickListener(v->action.run());return t;}
    private void persistCommentVisitor(){String token=twikoo.token();if(token!=null)getSharedPreferences("comments",MODE_PRIVATE).edit().putString("visitor",token).apply();}
    /**
     * Timeout, DNS and TLS errors always use the fallback. Another IOException's message is shown
     * only if it is non-empty, at most 160 characters long and contains a character in
     * U+3400–U+9FFF, so an English-only message also falls back.
     */
    private String commentError(Exception e,String fallback){if(e instanceof SocketTimeoutException||e instanceof UnknownHostException||e instanceof SSLException)return fallback;String m=e instanceof IOException?e.getMessage():null;return m==null||m.isEmpty()||m.length()>160||!m.matches("(?s).*[\\u3400-\\u9fff].*")?fallback:m;}

    /**
     * Only AdminApi.Failure messages reach the user; every other error gets a generic text.
     */
    private static String adminMessage(Exception e){return e instanceof AdminApi.Failure?e.getMessage():"无法连接后台或读取数据，请稍后再试";}
    /**
     * Captures the session and gen, and ignores the reply if the activity is gone, gen has changed
     * or the session was replaced. A 401 or 403 clears elevated and the session, so the next
     * action asks for verification again.
     */
    private void adminCall(String path,JSONObject payload,AdminReply done,Consumer<String> fail){AdminApi.Session session=adminSession;int request=gen;jobsAdmin.execute(()->{JSONObject data=null;Exception error=null;try{data=AdminApi.call(session,path,payload);}catch(Exception e){error=e;}JSONObject loaded=data;Exception failed=error;runOnUiThread(()->{if(isDestroyed()||isFinishing()||gen!=request||session!=adminSession)return;if(failed==null)done.done(loaded);else{if(failed instanceof AdminApi.Failure){int status=((AdminApi.Failure)failed).status;if(status==401||status==403){elevated=false;forgetAdmin();}}fail.accept(adminMessage(failed));}});});}
    private void adminPanel(String title,String action,Runnable run){adminEditing=false;adminModerating=false;adminDirty=false;adminBusy=false;page(3,title,action,run);}

    /**
     * Sends anyone not fully verified to profile(). Otherwise it lists posts, skipping invalid
     * slugs and labelling each with the first match among has_draft, draft and exists. On error
     * the button offers a retry while still elevated, or re-verification after a 401 or 403 has
     * cleared access.
     */
    private void showAdmin(){
        if(!(elevated&&adminSession!=null&&MAIL.equals(mail))){profile();return;}adminPanel("博客后台",  "刷新",this::showAdmin);LinearLayout panel=content();panel.addView(button("新建文章",1,x->newAdminPost()));gap(panel,8);panel.addView(button("评论管理",0,x->showModeration("",1)));gap(panel,14);panel.addView(sectionLabel("文章与草稿"));gap(panel,8);LinearLayout list=column();panel.addView(list);list.addView(label("正在读取文章…",15,muted,false));adminCall("/api/posts",null,result->{list.removeAllViews();JSONArray items=result.optJSONArray("items");if(items==null||items.length()==0){list.addView(label("暂无文章",15,muted,false));return;}list.setBackground(shape(card,cardRadius()));for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i);if(item==null)continue;String slug=item.optString("slug");if(!AdminApi.validSlug(slug))continue;String state=item.optBoolean("has_draft")?"有未发布草稿":item.optBoolean("draft")?"未公开":item.optBoolean("exists")?"已发布":"未发布";String date=item.optString("published");list.addView(appearanceRow(item.optString("title",slug),date+"  ·  "+state,()->openAdminPost(slug,false)));}},error->{list.removeAllViews();list.addView(label(error,15,muted,false));gap(list,10);list.addView(button(elevated?"重试":"重新验证",0,x->{if(elevated)showAdmin();else adminDialog();}));});}

    /*
     * Builds the blog admin screens for comment moderation and post editing, all inside MainActivity.
     * Network work runs one job at a time on jobsAdmin, and the results come back through
     * runOnUiThread. Each job captures gen, and sometimes the current moderator, before it starts. Its
     * callback then does nothing if moderationActive fails or the moderator has changed, so a late
     * reply cannot draw over a newer screen. The adminBusy flag blocks a second action while one is
     * still running.
     */

    /**
     * Draws one of two screens. With no verified moderator it shows a password panel. Otherwise it
     * shows a filtered, paged comment list with hide, show and delete actions. Reloading is always
     * done by calling this method again with a new type and page.
     */
    private void showModeration(String type, int page) {
        // Moderation needs admin elevation, an admin session and one fixed account mail. If any is
        // missing, the user is sent back to the profile screen instead.
        if (!elevated || adminSession == null || !MAIL.equals(mail)) { profile(); return; }
        adminPanel("评论管理", "刷新", () -> { if (!adminBusy) showModeration(type, page); });
        adminModerating = true;
        LinearLayout root = content();
        if (commentModerator == null) {
            LinearLayout verifyPanel = column(); verifyPanel.setBackground(shape(card, cardRadius())); pad(verifyPanel, 16, 14, 16, 16); root.addView(verifyPanel);
            verifyPanel.addView(label("验证 Twikoo 管理员", 18, ink, true)); gap(verifyPanel, 7); verifyPanel.addView(label("使用你现有的 Twikoo 评论管理密码。评论管理与博客发文的权限分别验证。", 14, muted, false)); gap(verifyPanel, 12);
            EditText password = edit("Twikoo 管理密码", "", 129); password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)}); verifyPanel.addView(password);
            gap(verifyPanel, 12); TextView status = label("", 13, muted, false); verifyPanel.addView(status);
            verifyPanel.addView(button("验证", 1, ignored -> {
                if (adminBusy) return;
                String secret = password.getText().toString();
                if (secret.isEmpty()) { password.setError("请输入评论管理密码"); return; }
                // The password field is cleared before the job starts, so the secret survives only
                // in the captured local variable. Setting adminBusy here stops a second tap from
                // starting a parallel verification.
                password.setText(""); hideKeyboard(password); adminBusy = true; status.setText("正在验证…"); int token = gen;
                // The outcome is handed to the UI thread as either an api object or an exception.
                // On success the method redraws with the same filter and page, and this time it
                // takes the list branch.
                jobsAdmin.execute(() -> { TwikooApi api = null; Exception failure = null; try { api = TwikooApi.authenticateModerator(secret); } catch (Exception error) { failure = error; }
                    TwikooApi result = api; Exception error = failure; runOnUiThread(() -> { if (!moderationActive(token)) return; adminBusy = false; if (result != null) { commentModerator = result; showModeration(type, page); } else status.setText(commentError(error, "无法验证评论管理员")); }); });
            }));
            return;
        }
        LinearLayout filters = new LinearLayout(this); root.addView(filters);
        // The two arrays are parallel by index. An empty type means no filter, that is, all
        // comments.
        String[] values = {"", "VISIBLE", "HIDDEN"}; String[] names = {"全部", "已显示", "已隐藏"};
        // Tapping the filter that is already active does nothing. Switching to another filter
        // always restarts at page 1.
        for (int i = 0; i < values.length; i++) { String value = values[i]; TextView filter = button(names[i], value.equals(type) ? 1 : 0, ignored -> { if (!adminBusy && !value.equals(type)) showModeration(value, 1); });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); if (i != 0) params.setMarginStart(dp(7)); filters.addView(filter, params); }
        gap(root, 12); TextView status = label("正在加载评论…", 14, muted, false); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(status); gap(root, 9);
        // The moderator and session are copied into locals so the background job uses the ones
        // current at start, even if the fields are reassigned while it runs.
        int token = gen; TwikooApi moderator = commentModerator; AdminApi.Session session = adminSession; LinearLayout list = root;
        // Maps each feed article's slug to its title. Articles with an empty slug or empty title
        // are skipped, and if two articles share a slug, the later one wins.
        Map<String, String> localTitles = new HashMap<>(); for (Article article : feed) { String key = CommentArticleTitle.slug(article.url); if (!key.isEmpty() && !article.title.isEmpty()) localTitles.put(key, article.title); }
        jobsAdmin.execute(() -> { TwikooApi.ModerationPage result = null; Exception failure = null; try { result = moderator.moderationPage(page, type); } catch (Exception error) { failure = error; }
            Map<String, String> titles = Collections.emptyMap();
            // The post index is fetched only when at least one row has a non-empty slug. If that
            // fetch fails it is ignored, and titles stay empty so the labels fall back to the
            // other sources.
            if (result != null && result.rows.stream().anyMatch(row -> !CommentArticleTitle.slug(row.path).isEmpty())) {
                try { titles = CommentArticleTitle.index(AdminApi.call(session, "/api/posts", null)); } catch (Exception ignored) { }
            }
            TwikooApi.ModerationPage finalResult = result; Exception error = failure; Map<String, String> finalTitles = titles; runOnUiThread(() -> {
                // Besides the usual token check, the result is also dropped if the moderator was
                // replaced, for example by a re-verification, while the page was loading.
                if (!moderationActive(token) || moderator != commentModerator) return;
                if (finalResult == null) { if (!reauthModeration(error, type, page)) status.setText(commentError(error, "暂时无法读取评论管理列表")); return; }
                // An empty page past the first steps back one page. For example, deleting the only
                // comment on page 3 reloads page 2. This repeats until a page has rows or page 1
                // is reached.
                if (finalResult.rows.isEmpty() && page > 1) { showModeration(type, page - 1); return; }
                status.setText(finalResult.rows.isEmpty() ? "暂无评论" : "共 " + finalResult.count + " 条 · 第 " + page + " 页");
                // Locale.ROOT keeps the digits and layout the same on every device; the default
                // time zone is still used.
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
                for (TwikooApi.ModerationRow row : finalResult.rows) {
                    LinearLayout item = column(); item.setBackground(shape(card, cardRadius())); pad(item, 15, 13, 15, 8); list.addView(item);
                    item.addView(label((row.nick.isEmpty() ? "访客" : row.nick) + (row.hidden ? "  · 已隐藏" : "  · 已显示"), 16, ink, true)); gap(item, 4);
                    TextView article = label("文章 · " + CommentArticleTitle.display(row.path, row.articleTitle, finalTitles, localTitles), 14, link(), true);
                    article.setLineSpacing(dp(2), 1); item.addView(article); gap(item, 4);
                    // row.created is passed to Date as milliseconds. A zero or negative value
                    // means no timestamp line is shown.
                    if (row.created > 0) item.addView(label(formatter.format(new Date(row.created)), 12, muted, false)); gap(item, 8);
                    TextView body = label(row.text, 15, ink, false); body.setTextIsSelectable(true); body.setLineSpacing(dp(3), 1); item.addView(body);
                    // Rows without an id get no action buttons, since both moderate paths act by
                    // id.
                    if (!row.id.isEmpty()) {
                        LinearLayout actions = new LinearLayout(this); item.addView(actions);
                        actions.addView(commentAction(row.hidden ? "显示" : "隐藏", link(), () -> moderate(row, type, page, false)));
                        actions.addView(commentAction("删除", muted, () -> { if (adminBusy) return; new AlertDialog.Builder(this).setTitle("永久删除这条评论？").setMessage("删除后无法恢复。若只想从网页上隐藏，可选「隐藏」。").setNegativeButton("取消", null).setPositiveButton("删除", (dialog, option) -> moderate(row, type, page, true)).show(); }));
                    }
                    gap(list, 9);
                }
                // Pages hold 20 comments each.
                LinearLayout pager = new LinearLayout(this); list.addView(pager);
                if (page > 1) pager.addView(commentAction("上一页", link(), () -> { if (!adminBusy) showModeration(type, page - 1); }));
                // Next appears only while earlier pages hold fewer than count rows. With count 45:
                // page 1 gives 20 < 45 and page 2 gives 40 < 45, so both show it; page 3 gives 60,
                // so it does not.
                if (page * 20 < finalResult.count) pager.addView(commentAction("下一页", link(), () -> { if (!adminBusy) showModeration(type, page + 1); }));
            }); });
    }

    /**
     * True only while the activity is alive, the token is still current, and the admin is on the
     * moderation view with an elevated session.
     */
    private boolean moderationActive(int token) {
        return !isDestroyed() && !isFinishing() && token == gen && view == 3 && adminModerating && elevated && adminSession != null;
    }

    private boolean reauthModeration(Exception e, String type, int page) {
        // A Failure with code 1024 discards the moderator and redraws, which brings back the
        // password panel. Returning true tells the caller not to show its own error.
        if (e instanceof TwikooApi.Failure && ((TwikooApi.Failure) e).code == 1024) { commentModerator = null; toast("请重新验证评论管理员"); showModeration(type, page); return true; }
        return false;
    }

    /**
     * Either deletes a row or flips its hidden flag, then reloads the same filter and page on
     * success.
     */
    private void moderate(TwikooApi.ModerationRow row, String type, int page, boolean delete) {
        int token = gen; TwikooApi moderator = commentModerator;
        if (adminBusy || moderator == null || !moderationActive(token)) return;
        adminBusy = true;
        // Hiding sends the opposite of the row's current state, so a hidden row is made visible
        // and a visible row is hidden.
        jobsAdmin.execute(() -> { Exception error = null; try { if (delete) moderator.delete(row.id); else moderator.setHidden(row.id, !row.hidden); }
        catch (Exception failure) { error = failure; }
        Exception finalError = error; runOnUiThread(() -> {
            if (!moderationActive(token) || moderator != commentModerator) return; adminBusy = false;
            if (finalError != null) { if (!reauthModeration(finalError, type, page)) toast(commentError(finalError, "操作未完成，请刷新后检查")); }
            else { toast(delete ? "评论已删除" : row.hidden ? "评论已显示" : "评论已隐藏"); showModeration(type, page); }
        }); });
    }
    private void newAdminPost() {
        LinearLayout box = column(); pad(box, 20, 8, 20, 0); EditText slug = edit("例如 physics-notes", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); slug.setFilters(new InputFilter[]{new InputFilter.LengthFilter(96)}); box.addView(slug);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("新建文章").setMessage("请填写文章地址。它将成为文章链接的一部分。").setView(box).setNegativeButton("取消", null).setPositiveButton("继续", null).create();
        // The positive listener is attached after show(), replacing the builder's null listener.
        // That way an invalid slug leaves the dialog open with an error instead of closing it.
        dialog.show(); dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(ignored -> { String value = slug.getText().toString().trim(); if (!AdminApi.validSlug(value)) { slug.setError("仅限小写字母、数字、短横线或下划线"); return; } hideKeyboard(slug); dialog.dismiss(); openAdminPost(value, true); });
    }
    private void openAdminPost(String slug, boolean creating) {
        // The slug is checked again because this method is also reached without the dialog. An
        // invalid slug silently does nothing.
        if (!AdminApi.validSlug(slug)) return; adminPanel(creating ? "新建文章" : "编辑文章", null, null); adminEditing = true; LinearLayout root = content();
        TextView status = label("正在读取…", 15, muted, false); root.addView(status);
        adminCall("/api/post/" + slug, null, post -> {
            // When creating, either a published post or an existing draft at this address blocks
            // the editor, so an existing post is never overwritten.
            if (creating && (post.optBoolean("exists") || post.optBoolean("has_draft"))) {
                status.setText("这个地址已有文章，请另选地址。"); gap(root, 12); root.addView(button("换个地址", 0, ignored -> newAdminPost())); return;
            }
            editAdminPost(slug, post, root);
        }, error -> status.setText(error));
    }
    private void editAdminPost(String slug, JSONObject post, LinearLayout root) {
        // revision is kept in a one-element array so both save buttons share the same mutable
        // holder.
        root.removeAllViews(); JSONObject fields = post.optJSONObject("fields"); if (fields == null) fields = new JSONObject(); String[] revision = {post.optString("revision")};
        root.addView(sectionLabel("文章地址：" + slug)); gap(root, 8); root.addView(label(post.optBoolean("source_changed") ? "站点原文已有变更，发布时会由后台检查。" : "正文使用 Markdown。", 14, muted, false)); gap(root, 12);
        // keys, labels and the size-9 inputs array are matched by index. Adding a field means
        // changing all three and the loop bound.
        String[] keys = {"title", "description", "published", "updated", "category", "tags", "image", "author", "lang"}; String[] labels = {"标题", "简介", "发布日期（YYYY-MM-DD）", "更新日期（YYYY-MM-DD）", "分类", "标签（用逗号分隔）", "封面链接", "作者", "语言"}; EditText[] inputs = new EditText[9];
        // Tags are stored as a JSON array and shown joined with ", ". A missing array shows as an
        // empty field.
        for (int i = 0; i < 9; i++) { root.addView(sectionLabel(labels[i])); gap(root, 4); String value = fields.optString(keys[i], ""); if ("tags".equals(keys[i])) { ArrayList<String> tags = new ArrayList<>(); JSONArray values = fields.optJSONArray("tags"); if (values != null) for (int j = 0; j < values.length(); j++) tags.add(values.optString(j)); value = TextUtils.join(", ", tags); }
            inputs[i] = edit(labels[i], value, InputType.TYPE_CLASS_TEXT); inputs[i].setBackground(shape(card, 12)); root.addView(inputs[i]); gap(root, 10); }
        // When the field is absent, comments default to on and pinning defaults to off.
        CheckBox comment = new CheckBox(this), pinned = new CheckBox(this); comment.setText("开启评论"); pinned.setText("置顶文章"); comment.setTextColor(ink); pinned.setTextColor(ink); comment.setChecked(fields.optBoolean("comment", true)); pinned.setChecked(fields.optBoolean("pinned")); root.addView(comment); root.addView(pinned); gap(root, 10);
        root.addView(sectionLabel("Markdown 正文")); gap(root, 4); EditText body = new EditText(this); body.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); body.setTextColor(ink); body.setHintTextColor(muted); body.setTextSize(15); body.setTypeface(Typeface.MONOSPACE); body.setGravity(Gravity.TOP | Gravity.START); body.setMinLines(12); body.setBackground(shape(card, 12)); pad(body, 12, 12, 12, 12); body.setText(post.optString("body")); root.addView(body, new LinearLayout.LayoutParams(-1, -2)); gap(root, 12);
        TextView result = label("", 14, muted, false); root.addView(result);
        TextWatcher watcher = new TextWatcher() { public void beforeTextChanged(CharSequence s, int start, int count, int after) { } public void onTextChanged(CharSequence s, int start, int before, int count) { adminDirty = true; } public void afterTextChanged(Editable editable) { } };
        // The listeners are attached only after all values are filled in, so loading the post does
        // not mark the form dirty.
        for (EditText input : inputs) input.addTextChangedListener(watcher); body.addTextChangedListener(watcher); comment.setOnCheckedChangeListener((button, checked) -> adminDirty = true); pinned.setOnCheckedChangeListener((button, checked) -> adminDirty = true);
        root.addView(button("保存草稿", 1, ignored -> saveAdminPost(slug, keys, inputs, body, comment, pinned, revision, result, false))); gap(root, 8);
        // Publishing asks for confirmation first, then goes through the same save path as the
        // draft button with the publish flag set to true.
        root.addView(button("发布到博客", 0, ignored -> { if (adminBusy) return; new AlertDialog.Builder(this).setTitle("发布文章？").setMessage("将先保存草稿，再由服务器构建并发布到博客。").setNegativeButton("取消", null).setPositiveButton("保存并发布", (dialog, option) -> saveAdminPost(slug, keys, inputs, body, comment, pinned, revision, result, true)).show(); }));
        // Focus goes to the container so that no text field takes focus when the editor first
        // opens.
        root.setFocusableInTouchMode(true); root.requestFocus();
    }

    /*
     * An Android activity that acts as a blog client and switches among screens identified by the
     * integer in `view`, reached through `onBackPressed`. For editing, `saveAdminPost` saves a post,
     * may publish it, and then `pollAdminJob` checks the build job. The flags `adminBusy` and
     * `adminDirty` keep these steps from overlapping and from losing edits. For reading, `openWeb`
     * hosts pages in a locked-down WebView, and `applyWebTail` keeps the page's bottom spacing in step
     * with the gesture bar and keyboard, using tickets to drop stale replies. `CommentScreen` builds
     * the comment composer and restores an unsent draft only for the article it belongs to.
     */

    /**
     * Saves the post first and, when `publish` is true, then starts a publish job and polls it.
     * `keys` and `inputs` pair up by index. `revision` is a one-element array, so the lambdas and
     * later calls all see the newest revision the server returned.
     */
    private void saveAdminPost(String slug, String[] keys, EditText[] inputs, EditText body, CheckBox commentBox,
            CheckBox pinnedBox, String[] revision, TextView status, boolean publish) {
        // A tap made while an earlier request is running is ignored.
        if (adminBusy) {
            return;
        }
        if (adminSession == null) {
            status.setText("\u9700\u8981\u91cd\u65b0\u9a8c\u8bc1\u3002\u8bf7\u5148\u590d\u5236\u5c1a\u672a\u4fdd\u5b58\u7684\u4fee\u6539\u3002");
            return;
        }
        // The first input must not be blank after trimming. Its field gets an inline error and
        // nothing is sent.
        if (inputs[0].getText().toString().trim().isEmpty()) {
            inputs[0].setError("\u8bf7\u586b\u5199\u6807\u9898");
            status.setText("\u8bf7\u586b\u5199\u6807\u9898");
            return;
        }
        try {
            JSONObject fields = new JSONObject();
            for (int index = 0; index < keys.length; index++) {
                String value = inputs[index].getText().toString().trim();
                if ("tags".equals(keys[index])) {
                    // Tags are separated by ASCII or full-width commas.
                    JSONArray tags = new JSONArray();
                    for (String part : value.split("[,\uff0c]")) {
                        String tag = part.trim();
                        if (!tag.isEmpty()) {
                            tags.put(tag);
                        }
                    }
                    fields.put(keys[index], tags);
                } else {
                    fields.put(keys[index], value);
                }
            }
            // Both checkbox states are always sent as booleans next to the text fields.
            fields.put("comment", commentBox.isChecked()).put("pinned", pinnedBox.isChecked());
            String markdown = body.getText().toString();
            // The limit counts UTF-8 bytes, not characters: 1048576 is 1024 × 1024. A CJK
            // character takes three bytes, so about 349,525 of them fit.
            if (markdown.getBytes(StandardCharsets.UTF_8).length > 1048576) {
                status.setText("Markdown \u6b63\u6587\u4e0d\u80fd\u8d85\u8fc7 1 MB");
                return;
            }
            JSONObject request = new JSONObject().put("revision", revision[0]).put("fields", fields).put("body", markdown);
            // The busy flag is set only after every check has passed, so the early returns above
            // leave it false. Clearing the dirty flag here lets edits made during the request show
            // up afterwards.
            adminBusy = true;
            adminDirty = false;
            status.setText("\u6b63\u5728\u4fdd\u5b58\u8349\u7a3f\u2026");
            adminCall("/api/post/" + slug, request, saved -> {
                // If the reply has no revision, the old one is kept.
                revision[0] = saved.optString("revision", revision[0]);
                if (!publish) {
                    adminBusy = false;
                    status.setText(adminDirty
                            ? "\u8349\u7a3f\u5df2\u4fdd\u5b58\uff1b\u8fd8\u6709\u65b0\u4fee\u6539\u672a\u4fdd\u5b58"
                            : "\u8349\u7a3f\u5df2\u4fdd\u5b58\uff0c\u5c1a\u672a\u53d1\u5e03");
                    return;
                }
                // Edits made while saving would not be part of the published revision.
                if (adminDirty) {
                    adminBusy = false;
                    status.setText("\u4fdd\u5b58\u671f\u95f4\u6709\u65b0\u7684\u4fee\u6539\uff0c\u5df2\u53d6\u6d88\u53d1\u5e03\u3002\u8bf7\u786e\u8ba4\u540e\u91cd\u8bd5\u3002");
                    return;
                }
                // The publish request carries only the revision that was just saved.
                JSONObject publishRequest = new JSONObject();
                try {
                    publishRequest.put("revision", revision[0]);
                } catch (JSONException ignored) {}
                status.setText("\u6b63\u5728\u63d0\u4ea4\u53d1\u5e03\u2026");
                adminCall("/api/publish/" + slug, publishRequest, started -> {
                    // `optString` gives an empty string when `id` is missing. If `validJob`
                    // accepts the id, polling starts at attempt 0 and `adminBusy` stays true until
                    // polling ends.
                    String job = started.optString("id");
                    if (AdminApi.validJob(job)) {
                        pollAdminJob(job, status, gen, 0);
                        return;
                    }
                    adminBusy = false;
                    status.setText("\u670d\u52a1\u5668\u672a\u8fd4\u56de\u4efb\u52a1\u7f16\u53f7\uff0c\u8bf7\u5230\u540e\u53f0\u786e\u8ba4\u53d1\u5e03\u72b6\u6001");
                }, error -> {
                    adminBusy = false;
                    status.setText(error);
                });
            }, error -> {
                // A failed save marks the form dirty again, so leaving asks before discarding.
                adminBusy = false;
                adminDirty = true;
                status.setText(error);
            });
            return;
        } catch (JSONException e) {
            status.setText("\u65e0\u6cd5\u8bfb\u53d6\u8868\u5355\uff0c\u8bf7\u68c0\u67e5\u8f93\u5165");
            return;
        }
    }

    /**
     * Waits 1800 ms, then asks `/api/job/` for the job's status, and repeats until the status is
     * success or failed, a request fails, or 60 attempts have run. Attempts 0 to 59 each send one
     * request, which is roughly 108 seconds plus network time.
     */
    private void pollAdminJob(String job, TextView status, int generation, int attempt) {
        // The check runs here and again inside the delayed task, because the generation can change
        // or the activity can be destroyed during the delay.
        if (gen == generation && !isDestroyed()) {
            if (attempt >= 60) {
                adminBusy = false;
                status.setText("\u6784\u5efa\u4ecd\u5728\u8fdb\u884c\uff0c\u53d1\u5e03\u4efb\u52a1\u4f1a\u7ee7\u7eed\u5728\u670d\u52a1\u5668\u8fd0\u884c\u3002\u4efb\u52a1\uff1a"
                        + job);
                return;
            }
            // Posting through the status view runs the task on the main thread after the delay.
            status.postDelayed(() -> {
                if (gen == generation && !isDestroyed()) {
                    adminCall("/api/job/" + job, null, reply -> {
                        String state = reply.optString("status");
                        // Any other value, including a missing status, counts as still running.
                        if (!"success".equals(state) && !"failed".equals(state)) {
                            status.setText("\u670d\u52a1\u5668\u6b63\u5728\u6784\u5efa\u53d1\u5e03\u2026");
                            pollAdminJob(job, status, generation, attempt + 1);
                            return;
                        }
                        adminBusy = false;
                        // The server's message is shown if there is one. Otherwise a fallback
                        // chosen by the final state is shown.
                        status.setText(reply.optString("message",
                                "success".equals(state) ? "\u53d1\u5e03\u6210\u529f"
                                : "\u53d1\u5e03\u5931\u8d25\uff0c\u8349\u7a3f\u4ecd\u4fdd\u7559"));
                    }, error -> {
                        // The job id is added to the error so the job can still be looked up.
                        adminBusy = false;
                        status.setText(error + "\uff1b\u8bf7\u68c0\u67e5\u670d\u52a1\u5668\u4efb\u52a1\u72b6\u6001\uff1a" + job);
                    });
                }
            }, 1800L);
        }
    }

    /**
     * Does nothing while a request is running, and asks for confirmation first when there are
     * unsaved edits.
     */
    private void leaveAdmin() {
        if (adminBusy) {
            toast("\u64cd\u4f5c\u6b63\u5728\u8fdb\u884c\uff0c\u8bf7\u7a0d\u5019");
            return;
        }
        Runnable back = () -> {
            // Returns to the admin screen only if editing or moderating and still `elevated`. If
            // `elevated` is false, it goes to the profile even while editing.
            if ((!adminEditing && !adminModerating) || !elevated) {
                profile();
                return;
            }
            showAdmin();
        };
        if (adminDirty) {
            new AlertDialog.Builder(this).setTitle("\u653e\u5f03\u672a\u4fdd\u5b58\u7684\u4fee\u6539\uff1f")
                    .setNegativeButton("\u7ee7\u7eed\u7f16\u8f91", null)
                    .setPositiveButton("\u653e\u5f03", (dialog, which) -> back.run()).show();
            return;
        }
        back.run();
    }

    /**
     * Sets the space at the bottom of the embedded page. The space is either native padding
     * through `setBottomPad` or space the page's own script reserves. Ticket numbers make sure
     * only the newest script reply changes the padding.
     */
    private void applyWebTail() {
        WebView current = this.web;
        if (!embeddedWeb || current == null) return;
        // With the keyboard shown the base padding is 0. Otherwise it is `pageTail(dp(12f))`.
        final int basePad = keyboard ? 0 : pageTail(dp(12f));
        // The page is asked for space only when `immersiveGesture()` is true, and the size is
        // converted with the screen density.
        int requested = immersiveGesture()
                ? BlogNavigation.tailCssPx(basePad, getResources().getDisplayMetrics().density) : 0;
        if (!webInsetsReady) {
            setBottomPad(current, basePad);
            return;
        }
        // If this value was already sent, no script runs. For 0 the native padding is still
        // applied again, because the keyboard may have changed `basePad`.
        if (webTailRequested == requested) {
            if (requested == 0) setBottomPad(current, basePad);
            return;
        }
        webTailRequested = requested;
        int request = ++webTailTicket;
        if (requested == 0) setBottomPad(current, basePad);
        // The script is loaded once and cached. After an IOException it stays null, so the next
        // call tries again.
        if (webTailScript == null) try {
            webTailScript = asset("web-scroll-tail.js", 8192);
        } catch (IOException ignored) {}
        if (webTailScript == null) {
            setBottomPad(current, basePad);
            return;
        }
        // The page reports whether it could reserve the tail space itself.
        current.evaluateJavascript(webTailScript.trim() + "(" + requested + ")", result -> {
            // The reply is dropped if the WebView was replaced, embedding ended, or a newer
            // request was made.
            if (web == current && embeddedWeb && request == webTailTicket) {
                setBottomPad(current, (requested <= 0 || !"true".equals(result)) && !keyboard
                        ? pageTail(dp(12f)) : 0);
            }
        });
    }

    /**
     * Creates a new WebView, adds it to `root`, applies restrictive settings, and installs the
     * navigation and file-chooser policies before loading `url`.
     */
    private void openWeb(String url) {
        web = new WebView(this);
        web.setBackgroundColor(surface);
        // MATCH_PARENT width with height 0 and weight 1 makes the view fill the space left in
        // `root`.
        root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1f));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content access, mixed content, script-opened windows and media without a
        // gesture are all turned off.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            settings.setAlgorithmicDarkeningAllowed(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // This is set before the first `applyWebTail`, which would otherwise return at once.
        embeddedWeb = true;
        bindWebDock(web);
        applyWebTail();
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Callbacks from a WebView that has since been replaced are ignored.
                if (view == web) {
                    // Each new navigation resets readiness and, by raising the ticket, voids any
                    // pending script reply.
                    webInsetsReady = false;
                    webTailRequested = -1;
                    webTailTicket++;
                    applyWebTail();
                }
            }

            @Override public void onPageFinished(WebView view, String url) {
                if (view == web) {
                    // Both URLs must pass, because after a redirect the two can differ.
                    webInsetsReady = allowed(url, "https://blog.example")
                            && allowed(view.getUrl(), "https://blog.example");
                    webTailRequested = -1;
                    applyWebTail();
                    bottom.refreshBackdrop();
                }
            }

            // Only main-frame navigations are filtered. The blog site loads in place, the admin
            // site is blocked with a message, and any other http or https link opens outside the
            // app only if the user tapped it. Returning true stops the WebView from loading the
            // URL.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!request.isForMainFrame()) return false;
                String url = request.getUrl().toString();
                if (allowed(url, "https://blog.example")) return false;
                if (allowed(url, ADMIN)) {
                    toast("\u8bf7\u901a\u8fc7\u4e2a\u4eba\u9875\u9a8c\u8bc1\u7ba1\u7406\u5458");
                    return true;
                }
                // Other web links open externally, and only when the user tapped them.
                if (("https".equals(request.getUrl().getScheme()) || "http".equals(request.getUrl().getScheme()))
                        && request.hasGesture()) {
                    // If no app can handle the link, nothing happens.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); }
                    catch (ActivityNotFoundException ignored) {}
                }
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                                       FileChooserParams params) {
                // A chooser is offered only to blog pages.
                if (!allowed(view.getUrl(), "https://blog.example")) return false;
                // A callback still pending is answered with null first, so it is not left waiting.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                try { startActivityForResult(params.createIntent(), 71); }
                catch (ActivityNotFoundException e) {
                    // With no picker app available, the request is cancelled at once.
                    callback.onReceiveValue(null); fileCallback = null;
                }
                return true;
            }
        });
        web.loadUrl(url);
    }

    /**
     * Passes the picker result to the saved callback. `parseResult` gives null when the user
     * cancels.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == 71) {
            ValueCallback<Uri[]> callback = fileCallback;
            if (callback != null) {
                callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
                fileCallback = null;
            }
        }
    }

    // JSON quoting alone leaves U+2028/U+2029, which are line terminators in older JavaScript.
    private static String jsQuote(String text) {
        return JSONObject.quote(text).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /**
     * Handles back in priority order: the open menu, the WebView's history, a pending return to
     * comments, then a screen-specific target, and home for any other screen. Only screen 0
     * reaches the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (menu != null) {
            closeMenu();
            return;
        }
        WebView current = this.web;
        if (current != null && current.canGoBack()) {
            this.web.goBack();
            return;
        }
        int screen = this.view;
        if (screen == 1) {
            // The field is cleared first, so a later back press does not return to the comments
            // again.
            Article pending = this.commentAfterLogin;
            if (pending != null) {
                this.commentAfterLogin = null;
                showComments(pending);
                return;
            }
        }
        if (screen == 3) {
            leaveAdmin();
            return;
        }
        if (screen == 7) {
            profile();
            return;
        }
        // If there is no current article, this falls through to `home()` by way of the
        // nonzero-screen check.
        if (screen == 5 || screen == 6) {
            Article article = this.currentArticle;
            if (article != null) {
                readArticle(article, readerQuote, readerQuoteTitle);
                return;
            }
        }
        if (screen == 2) {
            returnToList();
            return;
        }
        if (screen != 0) {
            home();
            return;
        }
        super.onBackPressed();
    }

    /**
     * `shutdownNow` drops queued tasks and interrupts running ones after the menu and WebView are
     * closed.
     */
    @Override
    protected void onDestroy() {
        closeMenu();
        closeWeb();
        jobs.shutdownNow();
        jobsReader.shutdownNow();
        jobsProjects.shutdownNow();
        jobsAdmin.shutdownNow();
        jobsComments.shutdownNow();
        jobsAvatars.shutdownNow();
        super.onDestroy();
    }

    /**
     * Returns `screen` when it is 0, 4 or 8, and `fallback` for anything else. For example, (4, 0)
     * gives 4 and (2, 0) gives 0.
     */
    private static int listTabForScreen(int screen, int fallback) {
        if (screen != 4 && screen != BlogNavigation.PROJECTS_PAGE && screen != 0) {
            return fallback;
        }
        return screen;
    }

    /**
     * Holds the views and state of one article's comment screen. The paging fields (`cursor`,
     * `total`, `entries`, `ids`) and the reply target (`pid`, `rid`, `replyName`) live here, and
     * `setReply` changes the reply target.
     */
    private final class CommentScreen {
        long cursor;
        boolean deleting;
        boolean loaded;
        boolean loading;
        boolean sending;
        int total;
        final ArrayList<TwikooApi.Item> entries = new ArrayList<>();
        final HashSet<String> ids = new HashSet<>();
        /**
         * Locale.ROOT keeps the digits in ASCII. SimpleDateFormat is not thread-safe, so each
         * screen has its own.
         */
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        String pid = "";
        String rid = "";
        String replyName = "";
        final Article article;
        final LinearLayout col;
        final TextView cancel;
        final TextView replyLabel;
        final LinearLayout profileFields;
        final EditText nickInput;
        final EditText mailInput;
        final EditText entry;
        final TextView status;
        final TextView send;
        final TextView count;
        final LinearLayout rows;
        final TextView more;

        /**
         * Builds the screen in order: title, composer, comment heading and rows, then a hidden
         * load-more button. It then restores a matching draft and updates the send button.
         */
        CommentScreen(Article article) {
            this.article = article;
            col = MainActivity.this.content();
            TextView title = MainActivity.this.label(article.title, 17f, MainActivity.this.ink, true);
            title.setLineSpacing(MainActivity.this.dp(3f), 1f);
            MainActivity.this.pad(title, 5, 0, 5, 0);
            col.addView(title);
            MainActivity.this.gap(col, 13);
            LinearLayout composer = MainActivity.this.column();
            composer.setBackground(MainActivity.this.shape(MainActivity.this.card, MainActivity.this.cardRadius()));
            MainActivity.this.pad(composer, 16, 15, 16, 14);
            col.addView(composer);
            LinearLayout header = new LinearLayout(MainActivity.this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            composer.addView(header);
            header.addView(MainActivity.this.label("\u5199\u8bc4\u8bba", 18f, MainActivity.this.ink, true),
                    new LinearLayout.LayoutParams(0, -2, 1f));
            cancel = MainActivity.this.button("\u53d6\u6d88\u56de\u590d", 0, v -> setReply("", "", ""));
            header.addView(cancel, new LinearLayout.LayoutParams(-2, -2));
            replyLabel = MainActivity.this.label("", 13f, MainActivity.this.link(), true);
            MainActivity.this.pad(replyLabel, 0, 7, 0, 0);
            composer.addView(replyLabel);
            MainActivity.this.gap(composer, 9);
            profileFields = MainActivity.this.column();
            composer.addView(profileFields);
            // Both inputs are created every time, prefilled from `nick` and `mail` and capped at
            // 36 and 254 characters, so later code can read them even when they are not shown.
            nickInput = MainActivity.this.edit("\u6635\u79f0", MainActivity.this.nick,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            mailInput = MainActivity.this.edit("\u90ae\u7bb1\uff08\u4e0d\u4f1a\u516c\u5f00\uff09",
                    MainActivity.this.mail, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            nickInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(36)});
            mailInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(254)});
            // The compact row is used only when both nick and mail are saved. Otherwise both
            // inputs are shown.
            if (!MainActivity.this.nick.isEmpty() && !MainActivity.this.mail.isEmpty()) {
                // A saved profile is shown as a name with a link to change it.
                LinearLayout profileRow = new LinearLayout(MainActivity.this);
                profileRow.setGravity(Gravity.CENTER_VERTICAL);
                profileFields.addView(profileRow);
                TextView name = MainActivity.this.label(MainActivity.this.nick, 14f, MainActivity.this.muted, true);
                name.setMaxLines(1);
                name.setEllipsize(TextUtils.TruncateAt.END);
                profileRow.addView(name, new LinearLayout.LayoutParams(0, -2, 1f));
                TextView change = MainActivity.this.label("\u66f4\u6362\u8d44\u6599", 13f, MainActivity.this.link(),
                        true);
                change.setGravity(Gravity.CENTER);
                MainActivity.this.pad(change, 10, 8, 6, 8);
                change.setMinHeight(MainActivity.this.dp(44f));
                change.setFocusable(true);
                change.setBackground(MainActivity.this.touch(0, 12));
                // `remember()` runs before leaving, and `commentAfterLogin` makes a back press on
                // the profile return to this article's comments.
                change.setOnClickListener(v -> {
                    remember();
                    MainActivity.this.commentAfterLogin = article;
                    MainActivity.this.profile();
                });
                profileRow.addView(change);
            } else {
                profileFields.addView(nickInput);
                MainActivity.this.gap(profileFields, 7);
                profileFields.addView(mailInput);
                MainActivity.this.gap(profileFields, 10);
            }
            entry = new EditText(MainActivity.this);
            entry.setTextColor(MainActivity.this.ink);
            entry.setHintTextColor(MainActivity.this.muted);
            entry.setTextSize(15f);
            entry.setHint("\u5199\u4e0b\u4f60\u7684\u60f3\u6cd5\u2026");
            entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            entry.setGravity(Gravity.START | Gravity.TOP);
            entry.setMinLines(3);
            entry.setMaxLines(7);
            entry.setVerticalScrollBarEnabled(true);
            // A comment is capped at 5000 characters. The corner radius below is 17 when `md3` is
            // true and 12 otherwise.
            entry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5000)});
            entry.setBackground(MainActivity.this.shape(MainActivity.this.surface, MainActivity.this.md3 ? 17 : 12));
            MainActivity.this.pad(entry, 13, 12, 13, 12);
            composer.addView(entry, new LinearLayout.LayoutParams(-1, -2));
            MainActivity.this.gap(composer, 10);
            LinearLayout actionRow = new LinearLayout(MainActivity.this);
            actionRow.setGravity(Gravity.CENTER_VERTICAL);
            composer.addView(actionRow);
            status = MainActivity.this.label("", 13f, MainActivity.this.muted, false);
            // As a polite live region, status changes are read out by screen readers.
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            actionRow.addView(status, new LinearLayout.LayoutParams(0, -2, 1f));
            send = MainActivity.this.button("\u53d1\u9001", 1, v -> submit());
            LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(-2, -2);
            sendParams.setMarginStart(MainActivity.this.dp(9f));
            actionRow.addView(send, sendParams);
            entry.addTextChangedListener(new TextWatcher() {
                @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                    // Every change to the text re-runs `sendState`.
                    CommentScreen.this.sendState();
                }

                @Override public void afterTextChanged(Editable editable) {}

                @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            });
            MainActivity.this.gap(col, 20);
            count = MainActivity.this.sectionLabel("\u8bc4\u8bba");
            count.setAccessibilityHeading(true);
            col.addView(count);
            MainActivity.this.gap(col, 8);
            rows = MainActivity.this.column();
            col.addView(rows);
            MainActivity.this.gap(col, 4);
            more = MainActivity.this.button("\u52a0\u8f7d\u66f4\u591a", 0, v -> load(true));
            // The button starts hidden.
            more.setVisibility(View.GONE);
            col.addView(more);
            // Restore the unsent draft only when it belongs to this article.
            if (MainActivity.this.draftArticle.equals(article.url)) {
                entry.setText(MainActivity.this.draftComment);
                setReply(MainActivity.this.draftRoot, MainActivity.this.draftReply, MainActivity.this.draftName);
            } else {
                // Without a matching draft, any reply target is cleared.
                setReply("", "", "");
            }
            sendState();
            // The column takes focus so that no text field is focused when the screen opens.
            col.setFocusableInTouchMode(true);
            col.requestFocus();
        }

        /*
         * Runs the comment thread for one article: CommentScreen loads pages of comments, draws them as
         * cards with nested replies, and handles replying, deleting and posting. Network calls run one at
         * a time on jobsComments, avatar images on jobsAvatars, and every result comes back through
         * runOnUiThread. Each callback first checks active(), so a screen that has been replaced or closed
         * drops late results. The loading, deleting and sending flags keep operations from overlapping,
         * and remember() copies the composer's state into the activity's draft fields.
         */

        // True while this screen is still the one shown on the comments view.
        boolean active() { return comments == this && view == 5 && !isDestroyed() && !isFinishing(); }

        /**
         * Called before a send and again after a successful one, so the saved draft ends up empty
         * once a post succeeds.
         */
        void remember() {
            draftArticle = article.url;
            draftComment = entry.getText().toString();
            draftRoot = pid;
            draftReply = rid;
            draftName = replyName;
        }

        void sendState() {
            // Text made only of whitespace counts as empty, so the button stays disabled at half
            // opacity until real text is typed.
            boolean can = !sending && !entry.getText().toString().trim().isEmpty();
            send.setEnabled(can);
            send.setAlpha(can ? 1f : .5f);
            send.setText(sending ? "发送中…" : "发送");
        }

        /**
         * setReply("", "", "") resets to a top-level comment: it hides the cancel control and the
         * reply label and restores the default hint.
         */
        void setReply(String id, String target, String name) {
            pid = id;
            rid = target;
            replyName = name;
            boolean reply = !target.isEmpty();
            cancel.setVisibility(reply ? View.VISIBLE : View.GONE);
            replyLabel.setVisibility(reply ? View.VISIBLE : View.GONE);
            replyLabel.setText(reply ? "回复 @" + name : "");
            entry.setHint(reply ? "写下你的回复…" : "写下你的想法…");
        }

        void beginReply(String root, TwikooApi.Item target) {
            // Ignored while sending, so the reply target cannot change while a post is in flight.
            if (root.isEmpty() || target.id.isEmpty() || sending) return;
            setReply(root, target.id, target.nick);
            entry.requestFocus();
            entry.setSelection(entry.length());
            // The work is posted so it runs after focus has moved; active() is checked again
            // because the screen may have been replaced by then.
            entry.post(() -> {
                if (!active()) return;
                if (pageScroll != null) pageScroll.smoothScrollTo(0, 0);
                InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (input != null) input.showSoftInput(entry, InputMethodManager.SHOW_IMPLICIT);
            });
        }

        /**
         * older=false reloads from the first page (before=0) and replaces the list; older=true
         * appends the page before cursor.
         */
        void load(boolean older) {
            if (loading || deleting || older && cursor <= 0) return;
            loading = true;
            long before = older ? cursor : 0;
            more.setEnabled(false);
            more.setText("加载中…");
            // Only before the first successful load is the list cleared and a loading placeholder
            // shown; later loads keep the current rows visible.
            if (!loaded) {
                rows.removeAllViews();
                message("正在加载评论…", "", null);
            }
            jobsComments.execute(() -> {
                TwikooApi.Page page = null;
                Exception error = null;
                try {
                    page = twikoo.load(article.url, before);
                } catch (Exception ex) { error = ex; }
                // Runs on the worker thread whether the load succeeded or failed.
                persistCommentVisitor();
                // Copied into effectively final locals so the UI lambda can capture them.
                TwikooApi.Page loaded = page;
                Exception loadError = error;
                runOnUiThread(() -> {
                    if (!active()) return;
                    loading = false;
                    more.setEnabled(true);
                    more.setText("加载更多");
                    // A failure before any successful load replaces the list with a retry card;
                    // after that, a toast reports it and the existing list stays.
                    if (loaded == null) {
                        if (!this.loaded) {
                            rows.removeAllViews();
                            message(commentError(loadError, "评论暂时无法加载"), "重试", () -> load(false));
                        } else toast(commentError(loadError, "评论暂时无法加载"));
                        return;
                    }
                    this.loaded = true;
                    // Index of the first entry that still needs drawing: with 20 entries shown, an
                    // older page adding 15 new items draws indices 20 to 34 only, while a refresh
                    // clears everything and draws from 0.
                    int old = older ? entries.size() : 0;
                    if (!older) {
                        entries.clear();
                        ids.clear();
                        rows.removeAllViews();
                    }
                    for (TwikooApi.Item item : loaded.items)
                        if (item.id.isEmpty() || ids.add(item.id)) entries.add(item);
                    cursor = loaded.before;
                    total = loaded.count;
                    count.setText("评论 · " + total);
                    more.setVisibility(cursor > 0 ? View.VISIBLE : View.GONE);
                    if (entries.isEmpty()) {
                        message("还没有评论", "", null);
                        return;
                    }
                    for (int index = old; index < entries.size(); index++) {
                        TwikooApi.Item item = entries.get(index);
                        // Each top-level comment becomes a card, and its replies go inside a
                        // surface-coloured panel within that card.
                        LinearLayout card = column();
                        pad(card, 15, 14, 15, 12);
                        card.setBackground(shape(MainActivity.this.card, cardRadius()));
                        drawItem(card, item, item.id, false);
                        if (!item.replies.isEmpty()) {
                            gap(card, 4);
                            LinearLayout replies = column();
                            replies.setBackground(shape(surface, md3 ? 16 : 12));
                            pad(replies, 12, 10, 12, 4);
                            card.addView(replies);
                            for (int reply = 0; reply < item.replies.size(); reply++) {
                                if (reply > 0) gap(replies, 12);
                                // Replies are drawn with item.id as their root, so replying to a
                                // reply still files it under the top-level comment.
                                drawItem(replies, item.replies.get(reply), item.id, true);
                            }
                        }
                        rows.addView(card);
                        gap(rows, 10);
                    }
                });
            });
        }

        /**
         * Appends a card to rows without clearing it, so callers remove the old rows first. The
         * polite live region makes screen readers announce the text, and an action button is added
         * only when run is non-null.
         */
        void message(String text, String action, Runnable run) {
            LinearLayout card = column();
            pad(card, 16, 17, 16, 14);
            card.setBackground(shape(MainActivity.this.card, cardRadius()));
            rows.addView(card);
            TextView message = label(text, 14, muted, false);
            message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            card.addView(message);
            if (run != null) {
                gap(card, 9);
                card.addView(button(action, 0, view -> run.run()), new LinearLayout.LayoutParams(-2, -2));
            }
        }

        /**
         * Builds the header row, the optional reply label, the text and the action buttons. The
         * avatar is a frame with the initial underneath and the image stacked on top, so the
         * initial shows until the image arrives or if loading fails.
         */
        void drawItem(LinearLayout parent, TwikooApi.Item item, String root, boolean nested) {
            LinearLayout row = new LinearLayout(MainActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            parent.addView(row);
            int size = nested ? 28 : 38;
            FrameLayout avatar = new FrameLayout(MainActivity.this);
            avatar.setBackground(shape(tint, nested ? 10 : 14));
            avatar.setClipToOutline(true);
            avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            // Takes the whole first code point, so a character outside the BMP, such as an emoji,
            // is not split into half a surrogate pair.
            String initial = item.nick.substring(0, Character.charCount(item.nick.codePointAt(0)));
            TextView initialText = label(initial, nested ? 13 : 16, link(), true);
            initialText.setGravity(Gravity.CENTER);
            avatar.addView(initialText, new FrameLayout.LayoutParams(-1, -1));
            row.addView(avatar, new LinearLayout.LayoutParams(dp(size), dp(size)));
            if (!item.avatar.isEmpty()) {
                ImageView image = new ImageView(MainActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                avatar.addView(image, new FrameLayout.LayoutParams(-1, -1));
                // A cached bitmap is set right away. Otherwise it is fetched on the avatar pool,
                // and an exception or a null result simply leaves the initial in place.
                Bitmap cached = commentAvatars.cached(item.avatar);
                if (cached != null) image.setImageBitmap(cached);
                else jobsAvatars.execute(() -> {
                    Bitmap loaded;
                    try {
                        loaded = commentAvatars.load(item.avatar);
                    } catch (IOException | RuntimeException ex) {
                        return;
                    }
                    if (loaded == null) return;
                    runOnUiThread(() -> {
                        // The row may have been removed by a refresh in the meantime, so the image
                        // is set only while it is still attached.
                        if (active() && image.isAttachedToWindow()) image.setImageBitmap(loaded);
                    });
                });
            }
            LinearLayout text = column();
            LinearLayout.LayoutParams fit = new LinearLayout.LayoutParams(0, -2, 1);
            fit.setMarginStart(dp(10));
            row.addView(text, fit);
            text.addView(label(item.nick + (item.author ? "  · 作者" : ""), nested ? 14 : 15, ink, true));
            // created is passed to Date as epoch milliseconds; zero or a negative value hides the
            // timestamp.
            if (item.created > 0) {
                gap(text, 3);
                text.addView(label(dateFormat.format(new Date(item.created)), 12, muted, false));
            }
            gap(parent, 7);
            // The "reply to" line appears only on nested replies, never on top-level cards.
            if (!item.replyTo.isEmpty() && nested) {
                parent.addView(label("回复 @" + item.replyTo, 12, link(), false));
                gap(parent, 5);
            }
            TextView content = label(item.text, 15, ink, false);
            content.setTextIsSelectable(true);
            content.setLineSpacing(dp(3), 1);
            parent.addView(content);
            LinearLayout buttons = new LinearLayout(MainActivity.this);
            parent.addView(buttons);
            TextView reply = commentAction("回复", link(), () -> beginReply(root, item));
            reply.setContentDescription("回复 " + item.nick);
            buttons.addView(reply);
            // A delete button appears only for comments marked as owned that have an id to delete.
            if (item.owner && !item.id.isEmpty())
                buttons.addView(commentAction("删除", muted, () -> confirmDelete(item)));
        }

        void confirmDelete(TwikooApi.Item item) {
            // The same conditions are checked again in the positive button, because loading or
            // another delete may start while the dialog is open.
            if (!item.owner || item.id.isEmpty() || loading || deleting) return;
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("删除这条评论？")
                    .setMessage("删除后无法恢复。只能删除由当前评论身份发布的评论。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("删除", (dialog, which) -> {
                        if (!active() || deleting || loading) return;
                        deleting = true;
                        jobsComments.execute(() -> {
                            Exception fail = null;
                            try { twikoo.delete(item.id); } catch (Exception ex) { fail = ex; }
                            Exception result = fail;
                            runOnUiThread(() -> {
                                if (!active()) return;
                                deleting = false;
                                if (result != null) {
                                    toast(commentError(result, "未能删除评论"));
                                    return;
                                }
                                // If the deleted comment was the reply root or target, the
                                // composer goes back to a top-level comment.
                                if (item.id.equals(pid) || item.id.equals(rid)) setReply("", "", "");
                                toast("评论已删除");
                                // Reloads from the first page, so the deleted item disappears and
                                // the count is refreshed.
                                load(false);
                            });
                        });
                    })
                    .show();
        }

        /**
         * Empty content returns silently, while a missing nickname or a bad email shows a status
         * message. The root and target are read before the job is queued, so a later setReply
         * cannot change the request. On success the text and reply target are cleared and the list
         * reloads; on failure the text stays for another try.
         */
        void submit() {
            if (sending) return;
            String content = entry.getText().toString().trim();
            String visitor = nickInput.getText().toString().trim();
            String mail = mailInput.getText().toString().trim();
            if (content.isEmpty()) return;
            if (visitor.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                status.setText("请填写昵称和有效邮箱");
                // Field errors are set only when the nickname input is attached to a parent;
                // otherwise only the status line shows the problem.
                if (nickInput.getParent() != null) {
                    if (visitor.isEmpty()) nickInput.setError("请填写昵称");
                    else mailInput.setError("邮箱格式不正确");
                }
                return;
            }
            remember();
            sending = true;
            // Editing and cancelling stay disabled until the callback turns them back on, so the
            // composer cannot change during the send.
            entry.setEnabled(false);
            cancel.setEnabled(false);
            sendState();
            status.setText("");
            hideKeyboard(entry);
            String root = pid;
            String target = rid;
            jobsComments.execute(() -> {
                Exception fail = null;
                try { twikoo.send(article.url, article.title, visitor, mail, content, root, target); }
                catch (Exception ex) { fail = ex; }
                persistCommentVisitor();
                Exception result = fail;
                runOnUiThread(() -> {
                    if (!active()) return;
                    sending = false;
                    entry.setEnabled(true);
                    cancel.setEnabled(true);
                    if (result == null) {
                        entry.setText("");
                        setReply("", "", "");
                        remember();
                        status.setText("评论已提交");
                        load(false);
                    } else status.setText(commentError(result, "没有收到发送确认，请先刷新后再试"));
                    sendState();
                });
            });
        }
    }

}
