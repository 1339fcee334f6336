/*
 * Robolectric tests that launch MainActivity through Screen.online and check the feed, the library
 * and the reader against BlogServers. Each test reads the cache directory, shared preferences,
 * toasts, dialogs or the WebView shadow to see what the app did. readerHtml waits until the reader
 * WebView has been handed a page whose h1 is the given title, then returns that HTML. Link
 * handling is checked by calling the WebView's client directly with requests built by
 * Screen.linkTap.
 */
package cyou.guojiale.blog

import android.os.Looper
import android.widget.EditText
import java.io.File
import java.net.URL
import java.security.MessageDigest
import org.jsoup.Jsoup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The reading jobs against the stand-in blog site (stubs/servers). */
@RunWith(RobolectricTestRunner::class)
class ReadingTest {
    /** The HTML the reader hands its WebView, once it has. */
    private fun readerHtml(activity: MainActivity, title: String): String {
        // The settle predicate ignores the screen texts it receives and polls the WebView shadow
        // for up to 20 s, so a late background job still counts.
        Screen.settle(activity) { shadowOf(Screen.web(activity)).lastLoadDataWithBaseURL?.data?.contains("<h1>$title</h1>") == true }
        val loaded = shadowOf(Screen.web(activity)).lastLoadDataWithBaseURL
        // Pages are loaded under this base, so asset paths such as /assets/... become
        // reader.invalid URLs, which the client intercepts below.
        assertEquals("https://reader.invalid/", loaded.baseUrl)
        return loaded.data
    }

    @Test
    fun homeShowsTheNetworkFeed() {
        val texts = Screen.texts(Screen.online().window.decorView)
        // The newest title must sit two texts after the "最近更新" heading in drawing order. If the
        // heading is missing, indexOf gives -1 and texts[1] is compared, so the failure message
        // shows all texts.
        assertEquals("texts: $texts", Screen.NEWEST, texts[texts.indexOf("最近更新") + 2])
    }

    /** The first load (gzip, 200) caches the decoded feed and its ETag; a refresh from the menu then gets 304. */
    @Test
    fun feedIsCachedWithItsEtagAndARefreshKeepsItOn304() {
        val activity = Screen.online()
        val cached = File(activity.cacheDir, "feed.xml").readText()
        // The cache holds decoded XML, not the gzip bytes that came over the wire.
        assertTrue(cached.startsWith("<?xml") && "harmonic-oscillator" in cached)
        val current = (URL("https://blog.example/rss.xml").openConnection()).getHeaderField("ETag")
        // The server's current ETag must equal the one stored under rss-etag; the "" default makes
        // a missing entry fail.
        assertEquals(current, activity.getSharedPreferences("reader", 0).getString("rss-etag", ""))
        Screen.click(activity.window.decorView, "更多")
        Screen.click(ShadowDialog.getLatestDialog().window!!.decorView, "刷新文章")
        // The refresh runs off the main thread, so the test waits for a toast to be posted rather
        // than checking at once.
        Screen.settle(activity) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已保留本地文章", ShadowToast.getTextOfLatestToast())
        // After the 304, the newest post is still listed from the local copy.
        assertTrue(Screen.NEWEST in Screen.texts(activity.window.decorView))
    }

    @Test
    fun aFormulaPostGetsItsRenderedPageCachedUnderFormatted() {
        val activity = Screen.online()
        val feed = File(activity.cacheDir, "feed.xml").readText()
        // The lazy match takes the first CDATA after the harmonic-oscillator link, and
        // DOT_MATCHES_ALL lets it cross newlines.
        val body = Regex("harmonic-oscillator/</link>.*?<!\\[CDATA\\[(.*?)]]>", RegexOption.DOT_MATCHES_ALL).find(feed)!!.groupValues[1]
        // The cache key is the SHA-256 of the body's UTF-8 bytes as 64 lowercase hex characters;
        // for example, byte 0x0a becomes "0a".
        val key = MessageDigest.getInstance("SHA-256").digest(body.toByteArray()).joinToString("") { "%02x".format(it) }
        val page = File(activity.cacheDir, "formatted/$key.html").readText()
        // The rendered page must contain KaTeX markup and the body text, with no script tags.
        assertTrue(page, page.contains("class=\"katex\"") && page.contains("零点能") && !page.contains("<script"))
    }

    @Test
    fun libraryFiltersByTypedWordsAndByTheCategoryMenu() {
        val activity = Screen.online()
        val screen = activity.window.decorView
        Screen.tap(activity, "文章")
        val search = Screen.views(screen).filterIsInstance<EditText>().first()
        search.setText("平面波")
        var texts = Screen.texts(screen)
        assertTrue("texts: $texts", "薛定谔方程笔记" in texts && "冬日散步记" !in texts)
        search.setText("没有这个词")
        assertTrue("没有找到文章" in Screen.texts(screen))
        // The unmatched word is still in the search field here, so the walk post can only show if
        // choosing a category overrides or clears the word filter.
        Screen.click(screen, "文章分类")
        Screen.click(ShadowDialog.getLatestDialog().window!!.decorView, "随笔")
        texts = Screen.texts(screen)
        assertTrue("texts: $texts", "冬日散步记" in texts && "薛定谔方程笔记" !in texts)
    }

    /** The search shortcut is on the floating COUI dock. */
    @Test
    fun dockSearchFindsAnArticleByAWordOfItsBodyAndOpensIt() {
        // The settings are written with commit before launch so the activity reads them when it
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("appearance", 0).edit()
            .putInt("uiStyle", 2).putBoolean("floating", true).commit()
        val activity = Screen.online()
        Screen.tap(activity, "搜索文章")
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        Screen.views(sheet).filterIsInstance<EditText>().first().setText("零点能")
        // The match comes from the body, not the title: 零点能 appears only in the newest post's
        // text.
        assertTrue(Screen.NEWEST in Screen.texts(sheet) && "薛定谔方程笔记" !in Screen.texts(sheet))
        Screen.click(sheet, Screen.NEWEST)
        assertTrue(readerHtml(activity, Screen.NEWEST).contains("零点能"))
    }

    @Test
    fun openingAnArticleHandsTheWebViewThePageBuiltByReader() {
        val activity = Screen.online()
        Screen.click(activity.window.decorView, "薛定谔方程笔记")
        val html = readerHtml(activity, "薛定谔方程笔记")
        assertTrue(html, "<p class='meta'>物理 · 2025-02-18</p>" in html && "class=\"katex\"" in html
            && "/assets/reader.css" in html && "--ink:#" in html)
        val reader = Screen.web(activity)
        // The KaTeX stylesheet is answered by the interceptor; !! fails the test if it returns
        // null.
        val css = shadowOf(reader).webViewClient.shouldInterceptRequest(reader, Screen.linkTap("https://reader.invalid/assets/katex/katex.min.css"))!!
        assertTrue(css.mimeType == "text/css" && ".katex-mathml" in String(css.data.readBytes()))
    }

    @Test
    fun readerLinksOpenFeedArticlesInTheAppAndInteractivePagesOnPage6() {
        val activity = Screen.online()
        Screen.click(activity.window.decorView, "单摆周期的小实验")
        val demo = Jsoup.parse(readerHtml(activity, "单摆周期的小实验")).selectFirst("section.demos a")!!.attr("href")
        var reader = Screen.web(activity)
        // A feed article link is opened in the app, so the reader is handed that article's page.
        shadowOf(reader).webViewClient.shouldOverrideUrlLoading(reader, Screen.linkTap("https://blog.example/posts/winter-walk/"))
        readerHtml(activity, "冬日散步记")
        // The WebView is fetched again because the last WebView shown may be a different one after
        // navigation.
        reader = Screen.web(activity)
        shadowOf(reader).webViewClient.shouldOverrideUrlLoading(reader, Screen.linkTap(demo))
        // The demo link switches pages through the main looper, so the looper is run before the
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("互动与工具" in Screen.texts(activity.window.decorView))
        assertEquals("https://blog.example/interactive/pendulum/", shadowOf(Screen.web(activity)).lastLoadedUrl)
    }

    @Test
    fun theDailyQuoteOpensTheExcerptWithTheQuoteMarked() {
        val activity = Screen.online()
        val texts = Screen.texts(activity.window.decorView)
        // The quote is the text drawn right after its heading.
        val quote = texts[texts.indexOf("今日摘句") + 1]
        Screen.click(activity.window.decorView, "今日摘句")
        // The excerpt is opened with loadUrl, not loadDataWithBaseURL, so the wait is on
        // lastLoadedUrl.
        Screen.settle(activity) { shadowOf(Screen.web(activity)).lastLoadedUrl != null }
        val reader = Screen.web(activity)
        assertEquals("https://reader.invalid/daily-excerpt#le-daily-quote", shadowOf(reader).lastLoadedUrl)
        val page = shadowOf(reader).webViewClient
            .shouldInterceptRequest(reader, Screen.linkTap("https://reader.invalid/daily-excerpt"))!!.data.readBytes()
        // The element that the URL fragment points to must hold exactly the quote shown on the
        // home screen.
        assertEquals(quote, Jsoup.parse(String(page)).getElementById("le-daily-quote")!!.text())
    }
}
