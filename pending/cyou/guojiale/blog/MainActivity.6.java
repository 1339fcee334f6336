/*
 * Builds the blog admin screens for comment moderation and post editing, all inside MainActivity.
 * Network work runs one job at a time on jobsAdmin, and the results come back through
 * runOnUiThread. Each job captures gen, and sometimes the current moderator, before it starts. Its
 * callback then does nothing if moderationActive fails or the moderator has changed, so a late
 * reply cannot draw over a newer screen. The adminBusy flag blocks a second action while one is
 * still running.
 */
package cyou.guojiale.blog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
    private int ink, card, muted;
    /**
     * gen is captured as a token by every background job, and a job's result is used only while
     * gen still has the same value. view must equal 3 for moderation results to be applied.
     */
    private int view = 0, gen = 0;
    /**
     * adminBusy guards the single admin action in flight. adminDirty is set by any edit in the
     * post form.
     */
    private boolean elevated = false, adminBusy, adminEditing, adminDirty, adminModerating;
    private String mail = "";
    private ArrayList<Article> feed = new ArrayList<>();
    /**
     * Being single-threaded, this executor runs verification, page loads, moderation actions and
     * title lookups strictly in submission order.
     */
    private final ExecutorService jobsAdmin = Executors.newSingleThreadExecutor();
    private AdminApi.Session adminSession;
    private TwikooApi commentModerator;
    /**
     * Every field starts as an empty string, so code reading an Article, such as the title map in
     * showModeration, can call isEmpty without a null check.
     */
    private static final class Article { String title = "", text = "", url = "", body = "", date = ""; }

    /**
     * Draws one of two screens. With no verified moderator it shows a password panel. Otherwise it
     * shows a filtered, paged comment list with hide, show and delete actions. Reloading is always
     * done by calling this method again with a new type and page.
     */
    private void showModeration(String type, int page) {
        // Moderation needs admin elevation, an admin session and one fixed account mail. If any is
        // missing, the user is sent back to the profile screen instead.
        if (!elevated || adminSession == null || !"owner@blog.example".equals(mail)) { profile(); return; }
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
}
