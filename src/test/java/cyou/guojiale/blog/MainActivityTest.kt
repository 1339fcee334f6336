/*
 * Robolectric tests of MainActivity as a user meets it: the home feed and dock, each dock style,
 * the appearance settings, the projects catalogue with its cache and a failing network, links into
 * the reader and interactive pages, the reader profile, and lifecycle cases such as resume,
 * recreate, the back order, destroy and a theme rebuild. Touches go through finger and centre,
 * which dispatch raw MotionEvents at a label found either on a View or in a Compose semantics
 * tree, so the same test covers both kinds of dock. Network swaps the default HTTPS socket factory
 * for the length of a block to hold or refuse connections. Settings are written to shared
 * preferences before launch so the activity starts with them, and PickedFile supplies the
 * chooser-result parsing one test needs.
 */
package cyou.guojiale.blog

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.util.AtomicFile
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import java.io.File
import java.net.ConnectException
import java.net.InetAddress
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import org.jsoup.Jsoup
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The Robolectric application of the running test, read afresh on each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun shown(activity: MainActivity) = Screen.texts(activity.window.decorView)

    /** Presses 刷新 until the page answers with a toast (a press while it is still fetching does nothing). */
    private fun refreshProjects(activity: MainActivity): String {
        val before = ShadowToast.shownToastCount()
        // Each failed check presses refresh once more and returns false, so presses go on until a
        // new toast appears; counting toasts first keeps an older toast from ending the wait.
        Screen.settle(activity) { ShadowToast.shownToastCount() > before || false.also { Screen.click(activity.window.decorView, "刷新") } }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Stands between the app and the stand-in while block runs: each HTTPS connection waits until
     * [hold] is opened, and fails while [down], as on a slow or a broken network.
     */
    private class Network(val hold: CountDownLatch = CountDownLatch(0), @Volatile var down: Boolean = false) : SSLSocketFactory() {
        /**
         * Captured before this factory is installed, so real sockets come from the previous
         * default.
         */
        private val normal = HttpsURLConnection.getDefaultSSLSocketFactory()
        /**
         * Only the unconnected createSocket waits and fails; every other overload passes straight
         * through.
         */
        override fun createSocket(): Socket {
            // With the default latch count of 0 this never blocks; with CountDownLatch(1) each
            // connection waits until use ends.
            hold.await()
            // down is volatile because it is read on whichever thread connects, not the test
            // thread that sets it.
            if (down) throw ConnectException("network down")
            return normal.createSocket()
        }
        override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket = normal.createSocket(s, host, port, autoClose)
        override fun createSocket(host: String, port: Int): Socket = normal.createSocket(host, port)
        override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket = normal.createSocket(host, port, local, localPort)
        override fun createSocket(host: InetAddress, port: Int): Socket = normal.createSocket(host, port)
        override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket = normal.createSocket(host, port, local, localPort)
        override fun getDefaultCipherSuites(): Array<String> = normal.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = normal.supportedCipherSuites

        fun <T> use(block: () -> T): T {
            // Connections created while block runs pick this factory up.
            HttpsURLConnection.setDefaultSSLSocketFactory(this)
            // The latch opens before the factory is restored, so held connections go ahead once
            // block returns; block's result or exception passes through unchanged.
            try { return block() } finally { hold.countDown(); HttpsURLConnection.setDefaultSSLSocketFactory(normal) }
        }
    }

    /** Lets an activity of a browser answer https links. */
    private fun installBrowser() {
        // With activity checking on, starting an intent that nothing resolves fails, so the app
        // sees no browser until one is registered.
        shadowOf(app).checkActivities(true)
        // A made-up component; only its intent filter matters.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browse")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            // VIEW with DEFAULT and BROWSABLE on https, the shape of a browser link intent.
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("https") })
    }

    /** Screen.start, waiting for the stand-in's feed. */
    private fun started(): ActivityController<MainActivity> = Screen.start().also { Screen.settle(it.get()) { texts -> Screen.NEWEST in texts } }

    /**
     * Writes the dock style and floating flag; commit finishes before the next launch reads them.
     */
    private fun appearancePrefs(style: Int, floating: Boolean = false) =
        app.getSharedPreferences("appearance", 0).edit().putInt("uiStyle", style).putBoolean("floating", floating).commit()

    /** Opens 外观 from the profile tab. */
    private fun openAppearance(activity: MainActivity) {
        // Touched at its centre so it works whether the dock draws the tab as a View or as a
        // Compose node.
        finger(activity, centre(activity, "我的"))
        Screen.click(activity.window.decorView, "外观")
    }

    /** Picks a row of the open menu. */
    private fun pick(row: String) = Screen.click(ShadowDialog.getLatestDialog().window!!.decorView, row)

    /** The view the activity shows as its content: the host makeChrome builds. */
    private fun host(activity: MainActivity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    /** The system back key, pressed and released. */
    private fun back(activity: MainActivity) {
        // A key press down and up through dispatchKeyEvent, so the activity's own back handling
        // runs as for the system back key.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Parses the last HTML the reader loaded with loadDataWithBaseURL and returns its first h1's
     * text; null while nothing is loaded or there is no h1, which is what tests settle on.
     */
    private fun readerTitle(activity: MainActivity) =
        Jsoup.parse(shadowOf(Screen.web(activity)).lastLoadDataWithBaseURL?.data ?: "").selectFirst("h1")?.text()

    /** The centre, in window coordinates, of the dock view described by label or else the Compose node showing it. */
    private fun centre(activity: MainActivity, label: String): PointF {
        // A View whose content description equals the label wins; at (100, 2000) with size 200 ×
        // 150 its centre is (200, 2075).
        Screen.views(activity.window.decorView).firstOrNull { it.contentDescription == label }?.let { view ->
            val at = IntArray(2).also(view::getLocationInWindow)
            return PointF(at[0] + view.width / 2f, at[1] + view.height / 2f)
        }
        // Otherwise each Compose root's unmerged semantics tree is walked level by level:
        // generateSequence yields each level until one has no children, and flatten joins the
        // levels; first throws if no node shows the label.
        val node = Screen.views(activity.window.decorView).filterIsInstance<ViewRootForTest>().flatMap { root ->
            generateSequence(listOf(root.semanticsOwner.unmergedRootSemanticsNode)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten()
        }.first { it.config.getOrNull(SemanticsProperties.Text)?.any { text -> text.text == label } == true }
        // boundsInWindow is in window coordinates, like the View branch's result.
        return node.boundsInWindow.center.let { PointF(it.x, it.y) }
    }

    /** A finger put down on the window at from, slid to to in steps and lifted there; a tap when both are one point. */
    private fun finger(activity: MainActivity, from: PointF, to: PointF = from) {
        val start = SystemClock.uptimeMillis()
        // A tap sends no moves; a slide sends eight.
        val steps = if (from == to) 0 else 8
        // Event i is 16 ms after the down and i/steps of the way from from to to; maxOf keeps a
        // tap from dividing by zero. From (0, 0) to (80, 0), move 3 is at x = 30, 48 ms in.
        fun send(action: Int, i: Int) = activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(start, start + 16L * i, action,
            from.x + (to.x - from.x) * i / maxOf(steps, 1), from.y + (to.y - from.y) * i / maxOf(steps, 1), 0))
        send(MotionEvent.ACTION_DOWN, 0)
        for (i in 1..steps) send(MotionEvent.ACTION_MOVE, i)
        // The up comes at the last step's time and place, the to point for a slide.
        send(MotionEvent.ACTION_UP, steps)
        // Runs what the touch posted on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun launchShowsHomeWithDailyCardSeedArticlesAndTheDock() {
        val texts = Screen.texts(Screen.launch().window.decorView)
        assertTrue("texts: $texts", texts.containsAll(listOf(
            "小林的博客", "今日摘句", "最近更新", "《蛊真人》诗词摘抄三十一则", "薛定谔方程笔记", "首页", "文章", "项目", "我的")))
    }

    @Test
    fun dockTabOpensItsPage() {
        val activity = Screen.launch()
        // The page may arrive after the tap, so the test settles on its heading.
        Screen.tap(activity, "项目")
        Screen.settle(activity) { "小林的工具箱" in it }
        val texts = Screen.texts(activity.window.decorView)
        assertTrue("texts: $texts", texts.containsAll(listOf("小林的工具箱", "公式计算器", "单摆模拟")))
    }

    @Test
    fun dockHidesOnScrollDownAndComesBackOnScrollUp() {
        val activity = Screen.launch()
        val page = Screen.views(activity.window.decorView).filterIsInstance<ScrollView>().first()
        // 10 dp converted to pixels, so each step is the same distance at any density.
        val step = (10 * activity.resources.displayMetrics.density).toInt()
        fun scrollBy(steps: Int) = repeat(Math.abs(steps)) {
            page.scrollBy(0, if (steps > 0) step else -step)
            // After each step the looper runs 300 ms, so the dock's response to that scroll
            // completes before the next one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
        // 12 steps: 120 dp down.
        scrollBy(12)
        assertFalse("dock still shown", "首页" in Screen.texts(activity.window.decorView))
        // 30 dp back up, still far from the top: the dock returns.
        scrollBy(-3)
        assertTrue("dock not shown again", "首页" in Screen.texts(activity.window.decorView))
    }

    /** The profile's admin button, the dialog's gate and its message all go by MAIL. */
    @Test
    fun theAdminAddressReachesThePasswordDialog() {
        RuntimeEnvironment.getApplication().getSharedPreferences("reader", 0).edit()
            .putString("nick", "小林").putString("mail", "author@blog.example").commit()
        val activity = Screen.launch()
        Screen.tap(activity, "我的")
        // Found by exact text and clicked directly, without going through the dock's touch path.
        val button = Screen.views(activity.window.decorView).filterIsInstance<TextView>().first { it.text == "验证管理员" }
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The dialog's message is the profile's mail.
        assertEquals("author@blog.example", shadowOf(dialog).message)
    }

    /** Appearance: COUI 17 from the style menu, then the floating dock; both stored and the dock rebuilt. */
    @Test
    fun appearanceSwitchesToTheFloatingCouiDock() {
        val activity = Screen.launch()
        Screen.tap(activity, "我的")
        Screen.views(activity.window.decorView).filterIsInstance<TextView>().first { it.text == "外观" }
            .let { (it.parent.parent as android.view.View).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        Screen.tap(activity, "界面风格")
        val menu = ShadowDialog.getLatestDialog().window!!.decorView
        (Screen.views(menu).filterIsInstance<TextView>().first { it.text == "COUI 17" }.parent as android.view.View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        Screen.tap(activity, "悬浮底栏")
        val prefs = activity.getSharedPreferences("appearance", 0)
        // COUI 17 is stored as uiStyle 2.
        assertEquals(2, prefs.getInt("uiStyle", 0))
        assertTrue(prefs.getBoolean("floating", false))
        // Read after both changes, from the rebuilt window.
        val texts = Screen.texts(activity.window.decorView)
        // The floating COUI dock has three tabs; the profile is its avatar action.
        assertTrue("texts: $texts", texts.containsAll(listOf("外观", "COUI 17", "首页", "文章", "项目")) && "我的" !in texts)
    }

    @Test
    fun moreMenuOpensTheBlogInTheBrowser() {
        installBrowser()
        val activity = Screen.launch()
        Screen.click(activity.window.decorView, "更多")
        // The menu is a dialog; this row sends the blog's home page to a browser.
        Screen.click(ShadowDialog.getLatestDialog().window!!.decorView, "在浏览器打开博客")
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://blog.example/", sent.dataString)
    }

    /** Page 6 (reached from a demo link in an article) offers its file chooser; the picked file comes back to the page. */
    @Test
    @Config(shadows = [PickedFile::class])
    fun anInteractivePageGetsTheFilePickedInItsChooser() {
        val activity = Screen.online()
        // Opened from the home list, then settled until the article's h1 is loaded.
        Screen.click(activity.window.decorView, "单摆周期的小实验")
        Screen.settle(activity) { readerTitle(activity) != null }
        val reader = Screen.web(activity)
        // Calls the reader's WebViewClient as a link tap would, to move on to the interactive
        // page.
        shadowOf(reader).webViewClient.shouldOverrideUrlLoading(reader, Screen.linkTap("https://blog.example/interactive/pendulum/"))
        // Screen.web now gives the WebView that shows the interactive page.
        val page = Screen.web(activity)
        assertEquals("https://blog.example/interactive/pendulum/", page.url)
        // Chooser parameters for a single CSV file; createIntent is what the app starts.
        val chooser = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("text/csv")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("text/csv").addCategory(Intent.CATEGORY_OPENABLE)
        }
        var picked: Array<Uri>? = null
        // true means the page's chrome client took the chooser; its callback stores the picked
        // files.
        assertTrue(shadowOf(page).webChromeClient.onShowFileChooser(page, { picked = it }, chooser))
        // The app started the chooser's GET_CONTENT for a result.
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        val file = Uri.parse("content://org.example.files/swings.csv")
        // Delivers an OK result with one file; PickedFile.parseResult turns it into the
        // one-element array the callback gets.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(file))
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals(arrayOf(file), picked)
    }

    /** Cards come from the cache before the seed, then from the stand-in's /projects/, which is cached in turn. */
    @Test
    fun projectsShowTheCachedCardsThenTheStandInCatalog() {
        // Writes the cache in the ProjectCatalog format before launch, with one card that the
        // server's catalogue lacks.
        val cache = AtomicFile(File(app.cacheDir, "project-catalog.v1"))
        cache.startWrite().let { out -> out.write(ProjectCatalog.encode(listOf(ProjectCatalog.Item(
            "旧版计算器", "网页工具", "", "", "∑", "https://blog.example/tools/old-calc/", "")))); cache.finishWrite(out) }
        val activity = Screen.launch()
        // The closed latch holds each connection, so inside the block the page can only show the
        // cache.
        Network(CountDownLatch(1)).use {
            Screen.tap(activity, "项目")
            assertTrue("texts: ${shown(activity)}", "旧版计算器" in shown(activity) && "公式计算器" !in shown(activity))
        }
        // When use returns the latch opens, and the fetched catalogue replaces the cached card.
        Screen.settle(activity) { "公式计算器" in it }
        assertFalse("旧版计算器" in shown(activity))
        // The fetched catalogue was written back to the cache, in its order.
        assertEquals(listOf("公式计算器", "单摆模拟", "今日摘句"), cache.openRead().use { ProjectCatalog.decode(it) }.map { it.title })
    }

    @Test
    fun projectsRefreshSaysUpdatedAndKeepsTheLocalCardsWhenTheNetworkFails() {
        val activity = Screen.launch()
        Screen.tap(activity, "项目")
        // The first refresh reaches the server and succeeds.
        assertEquals("项目已更新", refreshProjects(activity))
        // With down set each connection fails; the toast says the local cards were kept.
        assertEquals("网络更新失败，已保留本地项目", Network(down = true).use { refreshProjects(activity) })
        assertTrue("公式计算器" in shown(activity))
    }

    @Test
    fun openToolSendsTheBrowserIntentOrSaysThereIsNoBrowser() {
        // No browser yet, so the start fails and a toast says so.
        shadowOf(app).checkActivities(true)
        val activity = Screen.launch()
        Screen.tap(activity, "项目")
        Screen.click(activity.window.decorView, "在浏览器打开公式计算器")
        assertEquals("没有可打开此网页的浏览器", ShadowToast.getTextOfLatestToast())
        installBrowser()
        Screen.click(activity.window.decorView, "在浏览器打开公式计算器")
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://blog.example/tools/calc/", sent.dataString)
        // The intent carries BROWSABLE, as a link opened in a browser does.
        assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test
    fun aGuideThatIsAFeedArticleOpensInTheReader() {
        val activity = Screen.online()
        Screen.tap(activity, "项目")
        // This guide links to a feed article, so it opens in the reader.
        Screen.click(activity.window.decorView, "公式计算器使用说明")
        Screen.settle(activity) { readerTitle(activity) != null }
        assertEquals("公式计算器使用说明", readerTitle(activity))
        // No activity was started outside the app.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun profileSavesNicknameAndMailAndRefusesABadMail() {
        val activity = Screen.launch()
        Screen.tap(activity, "我的")
        // The profile page's two fields, nickname then mail; destructuring throws if fewer are
        // shown.
        val (nick, mail) = Screen.views(activity.window.decorView).filterIsInstance<EditText>().toList()
        nick.setText("读者")
        // "reader@" has no domain, so it is refused and nothing is stored.
        mail.setText("reader@")
        Screen.click(activity.window.decorView, "登录")
        assertEquals("请填写昵称和有效邮箱", ShadowToast.getTextOfLatestToast())
        val prefs = activity.getSharedPreferences("reader", 0)
        assertFalse(prefs.contains("nick"))
        mail.setText(" Reader@Example.COM ")
        Screen.click(activity.window.decorView, "登录")
        assertEquals("资料已保存", ShadowToast.getTextOfLatestToast())
        assertEquals("读者" to "reader@example.com", prefs.getString("nick", null) to prefs.getString("mail", null))
        // With a stored profile the button reads 保存资料.
        assertTrue("保存资料" in shown(activity))
    }

    @Test
    fun logOutClearsTheProfile() {
        app.getSharedPreferences("reader", 0).edit().putString("nick", "读者").putString("mail", "reader@example.com").commit()
        val activity = Screen.online()
        Screen.tap(activity, "我的")
        Screen.click(activity.window.decorView, "退出登录")
        // Logging out removes every key from the reader preferences.
        assertTrue(activity.getSharedPreferences("reader", 0).all.isEmpty())
        val fields = Screen.views(activity.window.decorView).filterIsInstance<EditText>().map { it.text.toString() }.toList()
        assertEquals(listOf("", ""), fields)
        assertTrue("登录" in shown(activity) && "退出登录" !in shown(activity))
    }

    /** Appearance: the liquid-glass switch, the colour menu and the style menu each store their choice, and the rebuilt window shows it. */
    @Test
    fun appearanceStoresGlassColourAndStyleAndTheRebuiltWindowShowsThem() {
        // The default style with the floating dock at launch.
        appearancePrefs(0, floating = true)
        val activity = Screen.launch()
        openAppearance(activity)
        Screen.tap(activity, "液态玻璃")
        val prefs = activity.getSharedPreferences("appearance", 0)
        assertTrue(prefs.getBoolean("glass", false))
        // This search uses the merged tree, where the switch's toggle state sits on the node
        // carrying its label.
        assertEquals(ToggleableState.On, Screen.views(activity.window.decorView).filterIsInstance<ViewRootForTest>()
            .flatMap { root -> generateSequence(listOf(root.semanticsOwner.rootSemanticsNode)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten() }
            .first { it.config.getOrNull(SemanticsProperties.Text)?.any { text -> text.text == "液态玻璃" } == true }
            .config[SemanticsProperties.ToggleableState])
        Screen.tap(activity, "主题颜色")
        pick("海蓝")
        // 海蓝 is stored as colorChoice 2.
        assertEquals(2, prefs.getInt("colorChoice", 0))
        Screen.tap(activity, "界面风格")
        pick("Material 3 (MD3)")
        // Material 3 sets uiStyle 1 and the md3 flag.
        assertEquals(1, prefs.getInt("uiStyle", 0))
        assertTrue(prefs.getBoolean("md3", false))
        val texts = shown(activity)
        // Material 3 has only the fixed dock, with the profile as its fourth tab.
        assertTrue("texts: $texts", texts.containsAll(listOf("Material 3 (MD3)", "海蓝", "Material 3 使用固定底栏", "首页", "我的")))
    }

    /** The docks besides the default one open the page of a tapped tab (Material 3 and COUI fixed; Miuix and COUI floating). */
    @Test
    fun everyOtherDockOpensThePageOfATappedTab() {
        // Four style and floating pairs, each launched from its own preferences; Material 3 is
        // tried only with the fixed dock.
        for ((style, floating) in listOf(1 to false, 2 to false, 0 to true, 2 to true)) {
            appearancePrefs(style, floating)
            val activity = Screen.launch()
            // Tapped at the tab's centre, whether the dock draws it as a View or as a Compose
            // node.
            finger(activity, centre(activity, "项目"))
            Screen.settle(activity) { "小林的工具箱" in it }
            assertTrue("style $style, floating $floating: ${shown(activity)}", "小林的工具箱" in shown(activity))
        }
    }

    /** On the floating docks (the Miuix capsule and the COUI bar) a finger slid from one tab to another opens the second one's page. */
    @Test
    fun floatingDocksOpenThePageADragEndsOn() {
        for (style in listOf(0, 2)) {
            appearancePrefs(style, floating = true)
            val activity = Screen.launch()
            // One slide that starts on 首页 and lifts on 项目.
            finger(activity, centre(activity, "首页"), centre(activity, "项目"))
            Screen.settle(activity) { "小林的工具箱" in it }
            assertTrue("style $style: ${shown(activity)}", "小林的工具箱" in shown(activity))
        }
    }

    /** Back in front with the wallpaper's colours unchanged, the activity keeps its window; it shows those colours. */
    @Test
    fun resumingWithTheWallpaperColoursUnchangedKeepsTheActivity() {
        // Material 3 with colour choice 5 at launch.
        app.getSharedPreferences("appearance", 0).edit().putInt("uiStyle", 1).putInt("colorChoice", 5).commit()
        val controller = started()
        val activity = controller.get()
        // With these choices the host background is the system colour system_neutral1_10.
        assertEquals(activity.getColor(android.R.color.system_neutral1_10), (host(activity).background as ColorDrawable).color)
        // A full stop and restart: the same instance must come back, not a recreated one.
        controller.pause().stop().restart().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get() === activity && !activity.isDestroyed)
    }

    /** A recreated activity comes back on the library with its category, and then on the open article. */
    @Test
    fun recreateRestoresThePageAndTheOpenArticle() {
        val controller = started()
        Screen.tap(controller.get(), "文章")
        // The category menu, where 随笔 is chosen.
        Screen.click(controller.get().window.decorView, "文章分类")
        pick("随笔")
        // After recreate the library still filters by 随笔: 冬日散步记 shows and 薛定谔方程笔记 does not.
        controller.recreate()
        Screen.settle(controller.get()) { "冬日散步记" in it }
        val texts = shown(controller.get())
        assertTrue("texts: $texts", "冬日散步记" in texts && "薛定谔方程笔记" !in texts)
        Screen.click(controller.get().window.decorView, "冬日散步记")
        // Recreated again with the article open; the reader comes back with its title.
        controller.recreate()
        Screen.settle(controller.get()) { readerTitle(controller.get()) == "冬日散步记" }
        assertEquals("冬日散步记", readerTitle(controller.get()))
    }

    /** Back leaves page 6's history first, then page 6 for its article, the article for the list it came from; appearance for the profile, the profile for home, and home closes. */
    @Test
    fun backWalksTheOrderOfOnBackPressed() {
        val activity = Screen.online()
        Screen.tap(activity, "项目")
        Screen.click(activity.window.decorView, "单摆模拟使用说明")
        Screen.settle(activity) { readerTitle(activity) != null }
        val reader = Screen.web(activity)
        // Opening the interactive page from the reader, as a link tap would.
        shadowOf(reader).webViewClient.shouldOverrideUrlLoading(reader, Screen.linkTap("https://blog.example/interactive/pendulum/"))
        val page = Screen.web(activity)
        // With history, back steps back inside the page once and stays on it.
        shadowOf(page).setCanGoBack(true)
        back(activity)
        assertEquals(1, shadowOf(page).goBackInvocations)
        // Without history, back leaves for the article the page was opened from.
        shadowOf(page).setCanGoBack(false)
        back(activity)
        Screen.settle(activity) { readerTitle(activity) != null }
        assertEquals("单摆周期的小实验", readerTitle(activity))
        // The article returns to the projects page it was opened from.
        back(activity)
        assertTrue("小林的工具箱" in shown(activity))
        openAppearance(activity)
        back(activity)
        // Back from appearance lands on the profile.
        assertTrue("评论资料" in shown(activity))
        back(activity)
        assertTrue("最近更新" in shown(activity))
        back(activity)
        // Back on home finishes the activity.
        assertTrue(activity.isFinishing)
    }

    /** Leaving for good stops every worker and destroys the reader's WebView. */
    @Test
    fun destroyStopsTheExecutorsAndTheReader() {
        val controller = started()
        val activity = controller.get()
        Screen.click(activity.window.decorView, "薛定谔方程笔记")
        val reader = Screen.web(activity)
        // Every ExecutorService field, found by reflection so that none is missed.
        val workers = MainActivity::class.java.declaredFields.filter { ExecutorService::class.java.isAssignableFrom(it.type) }
            .map { it.isAccessible = true; it.get(activity) as ExecutorService }
        // Six executors, all running before destroy.
        assertTrue(workers.size == 6 && workers.none { it.isShutdown })
        controller.pause().stop().destroy()
        // Left queued, Compose's snapshot dispatch would be dropped with the looper and stall later tests' recompositions.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(workers.all { it.isShutdown })
        // The reader's WebView got destroy().
        assertTrue(shadowOf(reader).wasDestroyCalled())
    }

    /** A new colour rebuilds the window: a new host in the new palette, the old one gone, the page still appearance. */
    @Test
    fun invalidateThemeRebuildsTheWindowInTheNewPalette() {
        // Material 3 before the colour change.
        appearancePrefs(1)
        val activity = Screen.launch()
        openAppearance(activity)
        // The host is captured before the colour change.
        val old = host(activity)
        Screen.tap(activity, "主题颜色")
        pick("青绿")
        val rebuilt = host(activity)
        // A new host object, with the old one detached from the window.
        assertTrue(rebuilt !== old && old.parent == null)
        // The surface colour the rebuilt host should use: the first entry of ThemeColors.palette
        // for these arguments.
        val surface = ThemeColors.palette(activity, true, false, 1)[0]
        // The old host had another colour, so the next check proves a change.
        assertTrue(surface != (old.background as ColorDrawable).color)
        assertEquals(surface, (rebuilt.background as ColorDrawable).color)
        // Still the appearance page, showing the new choice, with the menu dialog closed.
        assertTrue("青绿" in shown(activity) && !ShadowDialog.getLatestDialog().isShowing)
    }
}

/** The WebView provider's reading of a file chooser's result, which Robolectric lacks: the file an OK result carries. */
@Implements(WebChromeClient.FileChooserParams::class)
class PickedFile {
    companion object {
        /**
         * JvmStatic makes this a real static method, as Robolectric needs to shadow a static; an
         * OK result with a data Uri gives that one Uri, while an OK result without data or any
         * other result code gives null.
         */
        @JvmStatic @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? = if (resultCode == Activity.RESULT_OK) data?.data?.let { arrayOf(it) } else null
    }
}
