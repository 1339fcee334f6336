/*
 * Robolectric tests of article comments and their moderation against the comments server. Data is
 * seeded from the test thread through TwikooApi, the screens are then driven, and the server's
 * state is read back with TwikooApi(null).load, which in these tests returns only visible
 * comments, newest first. Commenting gathers the shared steps: posting as another visitor, opening
 * an article's comments, typing and sending, and moderation, which runs profile, launch, seed,
 * admin verification, the moderation page and moderator verification in that order. setting takes
 * a stubs.* system property first and falls back to stubs/servers.properties, so a test can change
 * a value for its run and must clear it afterwards.
 */
package cyou.guojiale.blog

import android.app.AlertDialog
import android.graphics.drawable.BitmapDrawable
import android.text.InputType
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Comments (C1–C6) and their moderation (M1–M4) against the stand-in comments API (stubs/servers). */
@RunWith(RobolectricTestRunner::class)
class CommentsTest {
    @Test
    fun commentsShowRepliesTheCountOlderPagesAndRefresh() {
        val activity = Screen.launch()
        // Nine top-level comments; the first page stops before the oldest, so 评论1 is left for load
        // more.
        for (i in 1..9) Commenting.post("读者", "reader@example.com", "评论$i")
        val newest = TwikooApi(null).load(Commenting.HREF, 0).items.first().id
        // A reply whose pid and rid both name the newest root comment.
        Commenting.post("乙", "yi@example.com", "楼中回复", newest, newest)
        var texts = Commenting.open(activity)
        // The count includes the reply: nine roots plus one reply make 10.
        assertTrue("texts: $texts", texts.containsAll(listOf("评论 · 10", "评论9", "楼中回复", "回复 @读者", "加载更多")) && "评论1" !in texts)
        Screen.click(activity.window.decorView, "加载更多")
        Screen.settle(activity) { "评论1" in it }
        // Once the older page is in, nothing is left to load, so the button disappears.
        assertFalse("加载更多" in Screen.texts(activity.window.decorView))
        Commenting.post("丙", "bing@example.com", "新来的评论")
        // Refresh reloads from the first page: the count reaches 11 and the older page is dropped
        // again.
        Screen.click(activity.window.decorView, "刷新")
        Screen.settle(activity) { "新来的评论" in it }
        texts = Screen.texts(activity.window.decorView)
        assertTrue("texts: $texts", "评论 · 11" in texts && "评论1" !in texts)
    }

    /** Without a saved profile the composer asks for nickname and e-mail; a reply to a reply is filed under its root. */
    @Test
    fun postingACommentAndRepliesStoresThemAndKeepsTheIssuedToken() {
        val activity = Screen.launch()
        Commenting.open(activity)
        val screen = activity.window.decorView
        val fields = Screen.views(screen).filterIsInstance<EditText>().toList()
        // The nickname and mail fields are told apart by their hints.
        val nick = fields.single { it.hint.toString() == "\u6635\u79f0" }
        val mail = fields.single { it.hint.toString() == "\u90ae\u7bb1\uff08\u4e0d\u4f1a\u516c\u5f00\uff09" }
        val entry = Commenting.entry(activity)
        // Whitespace-only text leaves send disabled.
        entry.setText("   ")
        assertFalse(Screen.views(screen).first { (it as? TextView)?.text?.toString() == "发送" }.isEnabled)
        nick.setText("小林")
        // An invalid mail stops the send with a message on screen and an error on the field.
        mail.setText("not-a-mail")
        entry.setText("第一条评论")
        Screen.click(screen, "发送")
        assertTrue("请填写昵称和有效邮箱" in Screen.texts(screen))
        assertEquals("邮箱格式不正确", mail.error?.toString())
        mail.setText("lin@example.com")
        // No action: a top-level comment.
        Commenting.send(activity, null, "第一条评论")
        // The server issues a visitor token on the first send, and the app stores it as 32
        // lowercase hex digits.
        val token = activity.getSharedPreferences("comments", 0).getString("visitor", null)
        assertTrue("token $token", token!!.matches(Regex("[0-9a-f]{32}")))
        // The first reply button belongs to the root comment.
        Commenting.send(activity, "回复", "回复一下")
        // last picks the newest reply's own button, a reply to a reply; the server files it under
        // the root, so the thread stays at one with two replies.
        Commenting.send(activity, "回复", "再回复", last = true)
        val thread = TwikooApi(null).load(Commenting.HREF, 0).items
        assertEquals(1, thread.size)
        assertEquals(listOf("回复一下", "再回复"), thread[0].replies.map { it.text })
        // All three comments were sent with the stored token, so each of them offers delete.
        assertEquals(3, Screen.texts(screen).count { it == "删除" })
    }

    /** The visitor token stored by an earlier run is sent again: only its own comment offers the delete. */
    @Test
    fun aVisitorDeletesItsOwnCommentOnly() {
        val token = "0123456789abcdef0123456789abcdef"
        // Stored before launch, so the app sends this token from its first request.
        RuntimeEnvironment.getApplication().getSharedPreferences("comments", 0).edit().putString("visitor", token).commit()
        val activity = Screen.launch()
        // Posted with the same token the app holds, this comment counts as the app visitor's own;
        // the next one, without a token, does not.
        TwikooApi(token).send(Commenting.HREF, "", "小林", "lin@example.com", "我的评论", "", "")
        Commenting.post("乙", "yi@example.com", "别人的评论")
        assertEquals(1, Commenting.open(activity).count { it == "删除" })
        Screen.click(activity.window.decorView, "删除")
        // The confirmation dialog has its own delete button.
        Screen.click(ShadowDialog.getLatestDialog().window!!.decorView, "删除")
        Screen.settle(activity) { "我的评论" !in it }
        assertEquals("评论已删除", ShadowToast.getTextOfLatestToast())
        assertTrue("别人的评论" in Screen.texts(activity.window.decorView))
    }

    @Test
    fun changeProfileGoesToTheProfileAndBackToTheComments() {
        Commenting.profile("小林", "lin@example.com")
        val activity = Screen.launch()
        Commenting.open(activity)
        // Changing the profile leaves the comments for the profile page.
        Screen.click(activity.window.decorView, "\u66f4\u6362\u8d44\u6599")
        assertTrue("评论资料" in Screen.texts(activity.window.decorView))
        Screen.views(activity.window.decorView).filterIsInstance<EditText>().first().setText("小林子")
        // Saving returns to the article's comments with the new nickname shown.
        Screen.click(activity.window.decorView, "保存资料")
        val texts = Screen.texts(activity.window.decorView)
        assertTrue("texts: $texts", texts.containsAll(listOf("文章评论", "薛定谔方程笔记", "小林子")))
    }

    /** A QQ mail's avatar gets the stand-in's PNG, kept for the next draw; another avatar URL keeps the initial. */
    @Test
    fun aQqAvatarIsLoadedAndCachedAndOtherAvatarsAreIgnored() {
        val activity = Screen.launch()
        // Only the first mail gets an avatar image; the second keeps its initial.
        Commenting.post("甲", "12345678@qq.com", "有头像")
        Commenting.post("乙", "yi@example.com", "没头像")
        Commenting.open(activity)
        // An avatar is the FrameLayout holding the initial's TextView; a loaded image is added as
        // its second child.
        fun avatar(initial: String) = Screen.views(activity.window.decorView)
            .first { it is TextView && it.text.toString() == initial && it.parent is FrameLayout }.parent as FrameLayout
        fun image() = avatar("甲").getChildAt(1) as ImageView
        Screen.settle(activity) { image().drawable is BitmapDrawable }
        val first = image()
        val bitmap = (first.drawable as BitmapDrawable).bitmap
        // The image arrived and is 140 px wide.
        assertEquals(140, bitmap.width)
        // A single child: only the initial.
        assertEquals(1, avatar("乙").childCount)
        Screen.click(activity.window.decorView, "刷新")
        // Refresh redraws the list with new views, so settle until the ImageView is a different
        // object.
        Screen.settle(activity) { image() !== first }
        assertNotSame(first, image())
        // The new view shows the very same Bitmap, taken from the cache rather than loaded again.
        assertSame(bitmap, (image().drawable as BitmapDrawable).bitmap)
    }

    @Test
    fun moderatorVerificationRefusesAWrongPasswordAndAcceptsTheSetOne() {
        // A wrong password stays on the verification page with the server's error.
        val activity = Commenting.moderation("不是这个密码")
        assertTrue("管理员密码不正确" in Screen.texts(activity.window.decorView))
        Commenting.verifyModerator(activity, Commenting.setting("moderator.password"))
        val texts = Screen.texts(activity.window.decorView)
        // Verified on an empty server: the filter tabs and the empty state.
        assertTrue("texts: $texts", texts.containsAll(listOf("全部", "已显示", "已隐藏", "暂无评论")))
    }

    /** Titles come from the admin's post index (the comments carry none); the filters and pages go by the stand-in's state. */
    @Test
    fun moderationListsByFilterAndPageWithArticleTitles() {
        val activity = Commenting.moderation {
            // 20 comments on this article and one on another, then this article's newest, 评论20, is
            // hidden: 21 in all.
            for (i in 1..20) Commenting.post("读者", "reader@example.com", "评论$i")
            TwikooApi(null).send("https://blog.example/posts/winter-walk/", "", "乙", "yi@example.com", "散步真好", "", "")
            val hidden = TwikooApi(null).load(Commenting.HREF, 0).items.first().id
            // Hides through a moderator session of its own, before the app's moderation page
            // opens.
            TwikooApi.authenticateModerator(Commenting.setting("moderator.password")).setHidden(hidden, true)
        }
        val screen = activity.window.decorView
        var texts = Screen.texts(screen)
        // Titles of both articles appear on page 1.
        assertTrue("texts: $texts", texts.containsAll(listOf("共 21 条 · 第 1 页", "文章 · 冬日散步记", "文章 · 薛定谔方程笔记", "下一页")))
        Screen.click(screen, "下一页")
        Screen.settle(activity) { "共 21 条 · 第 2 页" in it }
        // The second page's only numbered comment is 评论1, the oldest.
        assertEquals(listOf("评论1"), Screen.texts(screen).filter { it.matches(Regex("评论\\d+")) })
        Screen.click(screen, "已隐藏")
        // The hidden filter holds just 评论20.
        Screen.settle(activity) { "共 1 条 · 第 1 页" in it }
        assertTrue("读者  · 已隐藏" in Screen.texts(screen))
        Screen.click(screen, "已显示")
        // The shown filter holds 21 minus the hidden one, 20, which fit on one page: no next-page
        // button and no 评论20.
        Screen.settle(activity) { "共 20 条 · 第 1 页" in it }
        texts = Screen.texts(screen)
        assertTrue("texts: $texts", "评论20" !in texts && "下一页" !in texts)
    }

    @Test
    fun aModeratorHidesAndShowsAComment() {
        val activity = Commenting.moderation { Commenting.post("读者", "reader@example.com", "一条评论") }
        Screen.click(activity.window.decorView, "隐藏")
        Screen.settle(activity) { "读者  · 已隐藏" in it }
        assertEquals("评论已隐藏", ShadowToast.getTextOfLatestToast())
        // A hidden comment drops out of the public load.
        assertTrue(TwikooApi(null).load(Commenting.HREF, 0).items.isEmpty())
        Screen.click(activity.window.decorView, "显示")
        Screen.settle(activity) { "读者  · 已显示" in it }
        assertEquals("评论已显示", ShadowToast.getTextOfLatestToast())
        // Shown again, it is back in the public load.
        assertEquals(1, TwikooApi(null).load(Commenting.HREF, 0).items.size)
    }

    @Test
    fun aModeratorDeletesACommentAfterConfirming() {
        val activity = Commenting.moderation { Commenting.post("读者", "reader@example.com", "一条评论") }
        Screen.click(activity.window.decorView, "删除")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Deleting asks first.
        assertEquals("永久删除这条评论？", shadowOf(dialog).title)
        Screen.click(dialog.window!!.decorView, "删除")
        Screen.settle(activity) { "暂无评论" in it }
        assertEquals("评论已删除", ShadowToast.getTextOfLatestToast())
        // Deleted for good: the public load is empty.
        assertTrue(TwikooApi(null).load(Commenting.HREF, 0).items.isEmpty())
    }

    /** The moderator password changes on the server: the next list gets code 1024 and asks to verify again. */
    @Test
    fun anExpiredModeratorTokenAsksToVerifyAgain() {
        val activity = Commenting.moderation()
        try {
            // Changing the moderator password on the server voids the app's moderator token.
            System.setProperty("stubs.moderator.password", "a-new-password")
            Screen.click(activity.window.decorView, "刷新")
            // The refresh's list request is refused, and the app goes back to moderator
            // verification.
            Screen.settle(activity) { "验证 Twikoo 管理员" in it }
            assertEquals("请重新验证评论管理员", ShadowToast.getTextOfLatestToast())
        } finally {
            // Cleared so later tests use the password from the settings file.
            System.clearProperty("stubs.moderator.password")
        }
    }
}

/** Drives the comment screens as a reader and as the blog's moderator does. */
internal object Commenting {
    /**
     * Comments posted under this href are the ones shown for the article that open taps.
     */
    const val HREF = "https://blog.example/posts/schrodinger-equation-notes/"

    /** The stand-in's setting, as servers.BlogServers reads it. */
    fun setting(name: String): String = System.getProperty("stubs.$name")
        ?: Properties().apply { File("stubs/servers.properties").reader().use(::load) }.getProperty(name)

    fun profile(nick: String, mail: String) {
        // commit writes synchronously, so an activity launched afterwards reads this profile.
        RuntimeEnvironment.getApplication().getSharedPreferences("reader", 0).edit().putString("nick", nick).putString("mail", mail).commit()
    }

    /** Another visitor posts to the article (a reply when pid and rid are given). */
    fun post(nick: String, mail: String, text: String, pid: String = "", rid: String = "") =
        TwikooApi(null).send(HREF, "", nick, mail, text, pid, rid)

    /** Opens the article from home and its comments from the reader; returns the texts once they are loaded. */
    fun open(activity: MainActivity): List<String> {
        // Taps the article in the home list, then the reader's comments entry.
        Screen.click(activity.window.decorView, "薛定谔方程笔记")
        Screen.click(activity.window.decorView, "评论")
        // Settles until the loading text is gone, whatever replaced it: the list, an empty state
        // or a retry card.
        Screen.settle(activity) { "正在加载评论…" !in it }
        return Screen.texts(activity.window.decorView)
    }

    /** The composer's text field, the only multi-line one. */
    fun entry(activity: MainActivity): EditText = Screen.views(activity.window.decorView).filterIsInstance<EditText>()
        .first { it.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE != 0 }

    /** Taps the first (or last) button named action when given, types text into the composer and sends it. */
    fun send(activity: MainActivity, action: String?, text: String, last: Boolean = false) {
        val screen = activity.window.decorView
        // Buttons are matched on their exact text; first and last go by Screen.views order.
        if (action != null) Screen.views(screen).filter { (it as? TextView)?.text?.toString() == action }.let { if (last) it.last() else it.first() }.performClick()
        val entry = entry(activity)
        entry.setText(text)
        Screen.click(screen, "发送")
        // Sent once the composer is emptied; shown once the reload draws it outside the composer.
        Screen.settle(activity) { entry.text.isEmpty() && Screen.views(screen).any { v -> v !is EditText && (v as? TextView)?.text?.toString() == text } }
    }

    /** As the blog's author: launches (then seeds), verifies the admin, opens comment moderation and verifies the moderator. */
    fun moderation(password: String = setting("moderator.password"), seed: () -> Unit = {}): MainActivity {
        // The author mail makes the profile offer admin verification.
        profile("小林", "author@blog.example")
        val activity = Screen.launch()
        // Seeding runs after launch but before the moderation page opens, so its first load sees
        // the seeded comments.
        seed()
        Screen.tap(activity, "我的")
        Screen.click(activity.window.decorView, "验证管理员")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The admin password comes from the same settings as the moderator's.
        Screen.views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(setting("admin.password"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for the back end's comment moderation entry, shown once admin verification
        // succeeds.
        Screen.settle(activity) { "评论管理" in it }
        Screen.click(activity.window.decorView, "评论管理")
        verifyModerator(activity, password)
        return activity
    }

    fun verifyModerator(activity: MainActivity, password: String) {
        // The password goes into the first EditText on the moderator verification page.
        Screen.views(activity.window.decorView).filterIsInstance<EditText>().first().setText(password)
        Screen.click(activity.window.decorView, "验证")
        // Both the verifying and the loading texts must be gone, so the outcome, an error or the
        // list, is on screen.
        Screen.settle(activity) { "正在验证…" !in it && "正在加载评论…" !in it }
    }
}
