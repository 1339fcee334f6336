package cyou.guojiale.blog

import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import servers.BlogServers
import org.robolectric.Shadows.shadowOf

/** Drives MainActivity as a user does: opens it from the launcher, reads what is shown, taps it. */
object Screen {
    /**
     * Starts the stand-in servers with fresh state, launches MainActivity with the launcher's
     * intent and waits until the feed's network round has ended (it rebuilds the home page).
     */
    fun launch(): MainActivity = start().get()

    /** Launches as [launch] does, keeping the controller that drives the activity's lifecycle. */
    fun start(): ActivityController<MainActivity> {
        BlogServers.start()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val busy = MainActivity::class.java.getDeclaredField("feedBusy").apply { isAccessible = true }
        settle(controller.get()) { !busy.getBoolean(controller.get()) }
        return controller
    }

    /** The newest post, which the stand-in serves and the seed lacks. */
    const val NEWEST = "谐振子的能级"

    /** Launches the app and waits for the stand-in's feed. */
    fun online(): MainActivity = launch().also { activity -> settle(activity) { NEWEST in it } }

    /** The WebView shown last: the reader's, or page 6's. */
    fun web(activity: MainActivity) = views(activity.window.decorView).filterIsInstance<WebView>().last()

    /** Runs the main looper, letting background jobs post back, until done holds or 20 s pass. */
    fun settle(activity: MainActivity, done: (List<String>) -> Boolean) {
        val end = System.nanoTime() + 20_000_000_000L
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(texts(activity.window.decorView))) return
            Thread.sleep(50)
        } while (System.nanoTime() < end)
    }

    /** Texts of the shown TextViews and Compose text nodes, in drawing order. */
    fun texts(view: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (view.visibility != View.VISIBLE) return out
        if (view is TextView && view.text.isNotEmpty()) out += view.text.toString()
        if (view is ViewRootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode, out)
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach { collect(it, out) }
    }

    /** The view and all views below it, level by level. */
    fun views(root: View): Sequence<View> = generateSequence(listOf(root)) { views ->
        views.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map(v::getChildAt) else emptyList() }.ifEmpty { null }
    }.flatten()

    /** Taps the centre of the Compose node that shows text (or is described by it), with a down and an up event. */
    fun tap(activity: MainActivity, text: String) {
        val roots = views(activity.window.decorView).filterIsInstance<ViewRootForTest>()
        val (root, node) = roots.firstNotNullOf { root ->
            generateSequence(listOf(root.semanticsOwner.unmergedRootSemanticsNode)) { l -> l.flatMap { it.children }.ifEmpty { null } }
                .flatten().firstOrNull {
                    it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true ||
                        it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
                }
                ?.let { root to it }
        }
        val c = node.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        root.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        root.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c.x, c.y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Clicks the nearest clickable view that shows text or is described by it, under root. */
    fun click(root: View, text: String) {
        var view: View? = views(root).first { (it as? TextView)?.text?.toString() == text || it.contentDescription == text }
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A main-frame request for url, as a tapped link in a WebView makes it. */
    fun linkTap(url: String): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** Draws the window into a PNG file (needs NATIVE graphics). */
    fun png(activity: MainActivity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
