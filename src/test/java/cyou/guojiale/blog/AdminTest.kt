/*
 * Robolectric tests that drive the app's blog back end against the admin server: password
 * verification from the profile, the post list, new posts with a slug check, opening and saving
 * drafts, publishing with job polling, discarding edits and a lapsed session. The helpers build on
 * each other: profile stores a reader profile and opens the profile tab, backEnd answers the
 * password dialog and waits for the post list, and open, answer and publish step through the
 * editor and its dialogs. Server replies arrive off the main thread, so each wait pumps the main
 * looper until the expected text is drawn. Tests that change the server through stubs.admin.*
 * system properties clear them in finally, so later tests see the defaults.
 */
package cyou.guojiale.blog

import android.app.AlertDialog
import android.os.Looper
import android.widget.EditText
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The blog back end (jobs A1–A7) against the stand-in admin API (stubs/servers/Admin.java). */
@RunWith(RobolectricTestRunner::class)
class AdminTest {
    /**
     * Every visible text under the activity's decor view, in the order Screen.texts yields it;
     * assertions that read the line after a title rely on that order.
     */
    private fun texts(activity: MainActivity) = Screen.texts(activity.window.decorView)

    /** Runs the main looper forward (the job poll waits 1.8 s between requests) until done holds or 60 s pass. */
    private fun wait(activity: MainActivity, done: (List<String>) -> Boolean) {
        // The deadline is real time (60 s in nanoseconds), while idleFor advances only the
        // looper's clock: at 300 ms a pass, a 1.8 s gap between job polls takes six passes.
        val end = System.nanoTime() + 60_000_000_000L
        // done is tested before any idling, so a condition already met returns at once; on timeout
        // the loop just ends and the caller's assertion reports the failure.
        while (!done(texts(activity)) && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            // The short real sleep gives work on other threads, which the looper clock does not
            // drive, time to answer between passes.
            Thread.sleep(10)
        }
    }

    /** Launches with a profile under mail and opens the profile page. */
    private fun profile(mail: String = "author@blog.example"): MainActivity {
        // commit writes synchronously, so the activity launched next already reads this profile;
        // whether the admin button shows depends on the mail, as anotherMailShowsNoAdminButton
        // checks with another address.
        RuntimeEnvironment.getApplication().getSharedPreferences("reader", 0).edit()
            .putString("nick", "小林").putString("mail", mail).commit()
        return Screen.launch().also { Screen.tap(it, "我的") }
    }

    /**
     * Casts the newest dialog, so it throws if the newest one is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Types into the dialog's field and presses its positive button. */
    private fun answer(text: String) {
        val dialog = dialog()
        // Fills the dialog's first EditText; the dialog must have a window, as the !! demands.
        Screen.views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Running the posted main-thread work lets the click take effect (closing, an error, a
        // request) before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The profile's "验证管理员" with the stand-in's password, until the post list is shown. */
    private fun backEnd(): MainActivity = profile().also { activity ->
        Screen.click(activity.window.decorView, "验证管理员")
        answer("stand-in-admin")
        // Any line ending in the published state means at least one post row is drawn, so the list
        // has loaded.
        wait(activity) { texts -> texts.any { it.endsWith("已发布") } }
    }

    /** The editor's inputs in order: title … lang, then the Markdown body. */
    private fun form(activity: MainActivity) = Screen.views(activity.window.decorView).filterIsInstance<EditText>().toList()

    /**
     * Taps a post title in the list and waits until the editor's save-draft button is shown.
     */
    private fun open(activity: MainActivity, title: String) {
        Screen.click(activity.window.decorView, title)
        wait(activity) { "保存草稿" in it }
    }

    /**
     * Presses publish and confirms its dialog without idling; each caller follows with wait.
     */
    private fun publish(activity: MainActivity) {
        Screen.click(activity.window.decorView, "发布到博客")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun theRightPasswordOpensTheBackEndAndAWrongOneShowsTheServersError() {
        val activity = profile()
        Screen.click(activity.window.decorView, "验证管理员")
        answer("guess")
        // Settles until the toast is no longer the progress toast, so the assertion sees the
        // server's answer.
        Screen.settle(activity) { ShadowToast.getTextOfLatestToast() != "正在验证…" }
        assertEquals("后台密码不正确", ShadowToast.getTextOfLatestToast())
        Screen.click(activity.window.decorView, "验证管理员")
        answer("stand-in-admin")
        Screen.settle(activity) { "文章与草稿" in it }
        assertTrue("博客后台" in texts(activity))
    }

    @Test
    fun anotherMailShowsNoAdminButton() {
        val texts = texts(profile("reader@blog.example"))
        // Another mail still shows the appearance row but not the admin button.
        assertTrue("外观" in texts && "验证管理员" !in texts)
    }

    @Test
    fun thePostListShowsEachPostsTitleDateAndState() {
        val texts = texts(backEnd())
        // In Screen.texts order, the line right after a post's title is that row's date and state
        // line.
        assertEquals("2024-12-28  ·  已发布", texts[texts.indexOf("冬日散步记") + 1])
    }

    @Test
    fun aNewPostNeedsAFreeValidSlug() {
        val activity = backEnd()
        Screen.click(activity.window.decorView, "新建文章")
        // A space and capitals break the slug rule, so the dialog stays open with the error set on
        // its field.
        answer("Bad Slug")
        assertTrue(dialog().isShowing)
        assertEquals("仅限小写字母、数字、短横线或下划线", Screen.views(dialog().window!!.decorView).filterIsInstance<EditText>().first().error)
        // This slug already belongs to a post, so the server's conflict message is shown with a
        // button to choose again.
        answer("winter-walk")
        wait(activity) { "这个地址已有文章，请另选地址。" in it }
        Screen.click(activity.window.decorView, "换个地址")
        answer("spring-notes")
        wait(activity) { "保存草稿" in it }
        assertTrue("文章地址：spring-notes" in texts(activity))
        // A new post starts with every editor field empty.
        assertTrue(form(activity).all { it.text.isEmpty() })
    }

    @Test
    fun openingAPostFillsTheFormFromTheServer() {
        val activity = backEnd()
        open(activity, "冬日散步记")
        val form = form(activity)
        // The first three inputs are title, summary and date, filled from the server's copy.
        assertEquals(listOf("冬日散步记", "傍晚沿河走了一圈。", "2024-12-28"), form.take(3).map { it.text.toString() })
        assertTrue(form.last().text.contains("傍晚沿着河走了一圈"))
    }

    /** The second save names the revision the first one got back; a stale one would be refused (409). */
    @Test
    fun savingADraftSendsTheFormAndKeepsTheNewRevision() {
        val activity = backEnd()
        open(activity, "冬日散步记")
        // Two saves in a row: the second succeeds only if the revision returned by the first was
        // kept.
        for (title in listOf("冬日散步记（一）", "冬日散步记（二）")) {
            form(activity)[0].setText(title)
            Screen.click(activity.window.decorView, "保存草稿")
            wait(activity) { "\u8349\u7a3f\u5df2\u4fdd\u5b58\uff0c\u5c1a\u672a\u53d1\u5e03" in it }
        }
        // After the save nothing is unsaved, so back goes straight to the list, where the new
        // title is awaited.
        activity.onBackPressed()
        wait(activity) { "冬日散步记（二）" in it }
        assertEquals("2024-12-28  ·  有未发布草稿", texts(activity).let { it[it.indexOf("冬日散步记（二）") + 1] })
    }

    @Test
    fun publishingSavesPublishesAndPollsTheJobToSuccess() {
        val activity = backEnd()
        Screen.click(activity.window.decorView, "新建文章")
        answer("spring-notes")
        wait(activity) { "保存草稿" in it }
        val form = form(activity)
        form[0].setText("春日笔记")
        // Index 2 is the date field, in form's order.
        form[2].setText("2025-03-01")
        form.last().setText("院子里的杏花开了。")
        publish(activity)
        wait(activity) { "\u53d1\u5e03\u6210\u529f" in it }
        assertTrue("\u53d1\u5e03\u6210\u529f" in texts(activity))
        // Reads the blog's feed directly from the test thread; the publish went through only if
        // the new title is in it.
        assertTrue(URL("https://blog.example/rss.xml").readText().contains("春日笔记"))
    }

    /** A job that fails shows its message; one still building after 60 polls shows the timeout text with the job id. */
    @Test
    fun aPublishJobShowsItsFailureAndTheTimeoutText() {
        val activity = backEnd()
        open(activity, "冬日散步记")
        // An empty date makes the build job fail, and the job's failure message is what the editor
        // shows.
        form(activity)[2].setText("")
        publish(activity)
        wait(activity) { "构建失败：缺少发布日期" in it }
        assertTrue("构建失败：缺少发布日期" in texts(activity))
        // 100 polls on the server outlast the app's 60; with polls 1.8 s apart, 60 polls are 108 s
        // of looper time, about 360 of wait's 300 ms passes, well within its 60 s real deadline.
        System.setProperty("stubs.admin.build.polls", "100")
        try {
            form(activity)[2].setText("2024-12-28")
            publish(activity)
            val timeout = "\u6784\u5efa\u4ecd\u5728\u8fdb\u884c\uff0c\u53d1\u5e03\u4efb\u52a1\u4f1a\u7ee7\u7eed\u5728\u670d\u52a1\u5668\u8fd0\u884c\u3002\u4efb\u52a1\uff1a"
            wait(activity) { texts -> texts.any { it.startsWith(timeout) } }
            // What follows the prefix is the job id: exactly 24 lowercase hex digits.
            assertTrue(texts(activity).any { Regex("[a-f0-9]{24}").matches(it.removePrefix(timeout)) })
        } finally {
            System.clearProperty("stubs.admin.build.polls")
        }
    }

    @Test
    fun leavingAChangedFormAsksFirst() {
        val activity = backEnd()
        open(activity, "冬日散步记")
        // Changing the title makes the form differ from what was loaded.
        form(activity)[0].setText("冬日散步")
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("\u653e\u5f03\u672a\u4fdd\u5b58\u7684\u4fee\u6539\uff1f", shadowOf(dialog()).title)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Discarding keeps the server's title, so the list shows the original one.
        wait(activity) { "冬日散步记" in it }
        assertTrue("文章与草稿" in texts(activity))
    }

    @Test
    fun aLapsedSessionDropsTheAdminStateAndAsksToVerifyAgain() {
        // A one-second session on the server; the real sleep of 1100 ms outlasts it.
        System.setProperty("stubs.admin.session.seconds", "1")
        try {
            val activity = backEnd()
            Thread.sleep(1100)
            // The refresh is the first request after the lapse and gets the expired answer.
            Screen.click(activity.window.decorView, "刷新")
            wait(activity) { "重新验证" in it }
            assertTrue("登录已过期，请重新验证" in texts(activity))
            Screen.click(activity.window.decorView, "重新验证")
            assertEquals("验证管理员", shadowOf(dialog()).title)
            // Leaving the expired screen lands on the profile, which offers verification again
            // because the admin state was dropped.
            activity.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("验证管理员" in texts(activity))
        } finally {
            System.clearProperty("stubs.admin.session.seconds")
        }
    }
}
