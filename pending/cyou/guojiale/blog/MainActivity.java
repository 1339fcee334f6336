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
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.activity.ComponentActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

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
                top, oldTop, dp(22), dp(15), dp(4));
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
            boolean outerAtDown, handled;

            @Override public boolean onTouch(View v, MotionEvent e) {
                if (v != web || keyboard || !isDockPage()) return false;
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    x = e.getX();
                    y = e.getY();
                    handled = false;
                    // Scrollability is recorded at finger-down, so a swipe counts only when the
                    // page could not scroll both then and during the move.
                    outerAtDown = target.canScrollVertically(-1) || target.canScrollVertically(1);
                } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    float dy = e.getY() - y;
                    float dx = e.getX() - x;
                    // A page that cannot scroll itself toggles the dock with a clear vertical swipe.
                    boolean internal = target.canScrollVertically(-1) || target.canScrollVertically(1);
                    // Example: dy = -40 dp and dx = 20 dp passes, since 40 > 30 and 40 > 25, so an
                    // upward swipe hides the dock. handled limits each gesture to one toggle.
                    if (!handled && !outerAtDown && !internal && Math.abs(dy) > dp(30)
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
                && colorChoice == 5) {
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
            else if (tab == 2) projects();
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

}
