/*
 * Runs the comment thread for one article: CommentScreen loads pages of comments, draws them as
 * cards with nested replies, and handles replying, deleting and posting. Network calls run one at
 * a time on jobsComments, avatar images on jobsAvatars, and every result comes back through
 * runOnUiThread. Each callback first checks active(), so a screen that has been replaced or closed
 * drops late results. The loading, deleting and sending flags keep operations from overlapping,
 * and remember() copies the composer's state into the activity's draft fields.
 */
package cyou.guojiale.blog;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
    private int view = 0;
    private int card;
    private int ink;
    private int muted;
    private int tint;
    private int surface;
    private boolean md3;
    private ScrollView pageScroll;
    private String nick = "";
    private TwikooApi twikoo;
    private CommentScreen comments;
    /**
     * Single thread, so a load, delete and send never reach twikoo at the same time and finish in
     * the order they were queued.
     */
    private final ExecutorService jobsComments = Executors.newSingleThreadExecutor();
    /**
     * Avatar downloads use their own two-thread pool so images never queue behind comment
     * requests.
     */
    private final ExecutorService jobsAvatars = Executors.newFixedThreadPool(2);
    private final CommentAvatars commentAvatars = new CommentAvatars();
    /**
     * Written only by remember(): the article url, the composer text, the reply root id, the reply
     * target id and the target's name, kept on the activity so they outlive the CommentScreen
     * object.
     */
    private String draftArticle = "", draftComment = "", draftRoot = "", draftReply = "", draftName = "";

    private static final class Article {
        /**
         * Every field defaults to the empty string, so callers can test isEmpty() without null
         * checks.
         */
        String title = "", text = "", url = "", body = "", date = "";
    }

    private interface AdminReply {
        void done(JSONObject body);
    }

    /**
     * Holds the state of the comment list and the composer for one article; every method here runs
     * on the UI thread, and only the executor lambdas leave it.
     */
    private final class CommentScreen {
        final Article article;
        /**
         * entries keeps the display order across pages, and ids skips duplicates; an item with an
         * empty id is always added and never checked against ids.
         */
        final ArrayList<TwikooApi.Item> entries = new ArrayList<>();
        final HashSet<String> ids = new HashSet<>();
        /**
         * SimpleDateFormat is not thread-safe, and here it is only used from drawItem on the UI
         * thread.
         */
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        final LinearLayout rows;
        final TextView count;
        final TextView more;
        final TextView status;
        final TextView replyLabel;
        final TextView cancel;
        final TextView send;
        final EditText entry;
        final EditText nickInput;
        final EditText mailInput;
        /**
         * pid is the top-level comment a reply hangs under, and rid is the comment being answered;
         * both empty means a new top-level comment.
         */
        String pid = "";
        String rid = "";
        String replyName = "";
        /**
         * Passed as "before" when fetching older pages; zero or less means there are no more
         * pages, and load(true) then does nothing.
         */
        long cursor;
        int total;
        boolean loaded;
        boolean loading;
        boolean sending;
        boolean deleting;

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
