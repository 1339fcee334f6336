package io.github.dortalor.coui.kmp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Composes [content] in a plain activity and reads or taps it the way a user would. */
class ComposeHarness(content: @Composable () -> Unit) {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent(content = content) }
    init { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets [millis] of frames run, for animations. */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Lays out every root that is waiting for it, as a device's next frame would: Robolectric draws
     * no frames, so a root that only asked to be redrawn (as an overlay does when the anchor it
     * follows, in another root, moves) keeps its old layout until it takes a touch.
     */
    fun layOut() {
        roots.forEach { it.measureAndLayoutForTest() }
        idle()
    }

    /** Presses Back, as the system's back gesture completing does. */
    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** Lets [millis] pass on the wall clock too, for coroutine delays, which keep real time. */
    fun advanceReal(millis: Long) = repeat((millis / 16).toInt()) { Thread.sleep(16); advance(16) }

    /** The Compose roots of every window: the activity's, then popups' (which have windows of their own). */
    private val roots: List<ViewRootForTest>
        get() {
            val global = Class.forName("android.view.WindowManagerGlobal")
            val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null))
            return (views as List<*>).filterIsInstance<View>().flatMap { window ->
                generateSequence(listOf(window)) { l -> l.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map(v::getChildAt) else emptyList() }.ifEmpty { null } }
                    .flatten().filterIsInstance<ViewRootForTest>().toList()
            }
        }

    private fun nodesOf(root: ViewRootForTest): List<SemanticsNode> =
        generateSequence(listOf(root.semanticsOwner.unmergedRootSemanticsNode)) { l -> l.flatMap { it.children }.ifEmpty { null } }.flatten().toList()

    private fun nodes(): List<SemanticsNode> = roots.flatMap(::nodesOf)

    /** The node showing [text], or described by it (icons), in the topmost window that has one, with that window's root. */
    private fun find(text: String): Pair<ViewRootForTest, SemanticsNode> = roots.asReversed().firstNotNullOf { root ->
        nodesOf(root).firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text)
        }?.let { root to it }
    }

    /** Every value of semantics property [key] in the tree, in drawing order. */
    fun <T> values(key: SemanticsPropertyKey<T>): List<T> = nodes().mapNotNull { it.config.getOrNull(key) }

    fun texts(): List<String> = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** The colour drawn at the centre of the node showing [text] (needs NATIVE graphics). */
    fun pixelAt(text: String): Int {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val c = bounds(text).center
        return bitmap.getPixel(c.x.toInt(), c.y.toInt())
    }

    /** Bounds, in its window, of the node showing [text] or described by it. */
    fun bounds(text: String): Rect = find(text).second.boundsInRoot

    fun descriptions(): List<String> = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /** Bounds of the node whose content description starts with [prefix]. */
    fun describedBounds(prefix: String): Rect =
        nodes().first { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.startsWith(prefix) } }.boundsInRoot

    /** Touches down on the node showing [text], moves by ([dx], [dy]) px in steps, runs [beforeUp], then lifts. */
    fun drag(text: String, dx: Float = 0f, dy: Float = 0f, steps: Int = 0, beforeUp: () -> Unit = {}) {
        val (root, node) = find(text)
        dragAt(node.boundsInRoot.center, dx, dy, steps, beforeUp, root)
    }

    /** Taps ([dx], [dy]) px away from the centre of the node showing [text], in that node's window. */
    fun tapBeside(text: String, dx: Float, dy: Float) {
        val (root, node) = find(text)
        dragAt(node.boundsInRoot.center + Offset(dx, dy), root = root)
    }

    /** Touches down at [start] in [root]'s window, moves by ([dx], [dy]) px in steps of 16 ms, runs [beforeUp], then lifts. */
    fun dragAt(start: Offset, dx: Float = 0f, dy: Float = 0f, steps: Int = 0, beforeUp: () -> Unit = {}, root: ViewRootForTest = roots.first()) {
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, at: Long, x: Float, y: Float) {
            root.view.dispatchTouchEvent(MotionEvent.obtain(t, at, action, x, y, 0))
            idle()
        }
        send(MotionEvent.ACTION_DOWN, t, start.x, start.y)
        for (i in 1..steps) send(MotionEvent.ACTION_MOVE, t + 16L * i, start.x + dx * i / steps, start.y + dy * i / steps)
        beforeUp()
        send(MotionEvent.ACTION_UP, t + 16L * (steps + 1), start.x + dx, start.y + dy)
    }
}
