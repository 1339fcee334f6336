/*
 * An Android activity that acts as a blog client and switches among screens identified by the
 * integer in `view`, reached through `onBackPressed`. For editing, `saveAdminPost` saves a post,
 * may publish it, and then `pollAdminJob` checks the build job. The flags `adminBusy` and
 * `adminDirty` keep these steps from overlapping and from losing edits. For reading, `openWeb`
 * hosts pages in a locked-down WebView, and `applyWebTail` keeps the page's bottom spacing in step
 * with the gesture bar and keyboard, using tickets to drop stale replies. `CommentScreen` builds
 * the comment composer and restores an unsent draft only for the article it belongs to.
 */
package cyou.guojiale.blog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
    /**
     * True from the moment a save request is sent until every callback in the save, publish and
     * poll chain reaches an end, so a second tap cannot start an overlapping request.
     */
    private boolean adminBusy;
    /**
     * Cleared when a save is sent and set again if that save fails. A publish is cancelled if this
     * is set once the save returns, and `leaveAdmin` asks before discarding when it is set.
     */
    private boolean adminDirty;
    private boolean adminEditing;
    private boolean adminModerating;
    /**
     * While this is null, `saveAdminPost` sends nothing and only shows a message.
     */
    private AdminApi.Session adminSession;
    private BlogDock bottom;
    private int card;
    /**
     * The article whose comments a back press on screen 1 returns to. The comment screen's
     * change-profile link sets it.
     */
    private Article commentAfterLogin;
    private Article currentArticle;
    /**
     * Set by `openWeb`. `applyWebTail` and its script callback do nothing while it is false.
     */
    private boolean embeddedWeb;
    /**
     * The one pending file-chooser callback from the WebView. `onActivityResult` answers it for
     * request code 71.
     */
    private ValueCallback<Uri[]> fileCallback;
    private int ink;
    private boolean keyboard;
    private boolean md3;
    private Dialog menu;
    private int muted;
    private LinearLayout root;
    private int surface;
    private WebView web;
    /**
     * True only after a page has finished loading and both the reported URL and the view's URL
     * pass `allowed` for the blog site. Until then, `applyWebTail` pads natively and runs no
     * script.
     */
    private boolean webInsetsReady;
    private String webTailScript;
    /**
     * Raised for every script request and every page start. A script reply that carries an older
     * number is ignored.
     */
    private int webTailTicket;
    /**
     * Each single-thread executor runs its tasks one at a time in the order they were submitted.
     * `onDestroy` stops all of them.
     */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    private final ExecutorService jobsProjects = Executors.newSingleThreadExecutor();
    /**
     * The current screen code. `onBackPressed` routes on it: 0 ends the activity, 2 returns to the
     * list, 3 leaves admin, 5 and 6 reopen the reader, 7 goes to the profile.
     */
    private int view = 0;
    /**
     * The generation that `pollAdminJob` captures. A change to it stops polling at its next check.
     */
    private int gen = 0;
    private boolean elevated = false;
    private String nick = "";
    private String mail = "";
    private String readerQuote = "";
    private String readerQuoteTitle = "";
    private final ExecutorService jobsReader = Executors.newSingleThreadExecutor();
    private final ExecutorService jobsComments = Executors.newSingleThreadExecutor();
    /**
     * The only pool here with two threads, so two avatar tasks can run at once.
     */
    private final ExecutorService jobsAvatars = Executors.newFixedThreadPool(2);
    /**
     * The `draft` fields hold an unsent comment. `draftArticle` is the URL of the article it
     * belongs to, and the comment screen restores the draft only when that URL matches.
     */
    private String draftArticle = "";
    private String draftComment = "";
    private String draftRoot = "";
    private String draftReply = "";
    private String draftName = "";
    private final ExecutorService jobsAdmin = Executors.newSingleThreadExecutor();
    /**
     * Holds the last tail size sent to the page. Page start and page finish reset it to -1, so the
     * next `applyWebTail` sends its value again.
     */
    private int webTailRequested = -1;

    /**
     * Holds one article's strings. Every field starts as an empty string, never null.
     */
    private static final class Article {
        String title = "";
        String text = "";
        String url = "";
        String body = "";
        String date = "";
    }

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
                if (allowed(url, "https://admin.example")) {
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
        if (screen != 4 && screen != 8 && screen != 0) {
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
    }
}
