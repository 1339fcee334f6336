package com.ralbevio.coui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.dp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.awaitCancellation
import java.time.Duration

/**
 * Infinite animations (a shown Popup polls its position on every frame) wait instead of asking for
 * frames, as under a Compose test rule, so idling the looper comes to an end.
 */
private object NoInfiniteAnimations : InfiniteAnimationPolicy {
    override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
}

/** Composes [content] in a fresh activity and lets the main looper settle. */
@OptIn(InternalComposeUiApi::class)
fun compose(content: @Composable () -> Unit): ComponentActivity {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    WindowRecomposerPolicy.withFactory({ view -> view.createLifecycleAwareWindowRecomposer(NoInfiniteAnimations) }) {
        activity.setContent(content = content)
    }
    idle()
    return activity
}

fun idle(millis: Long = 0) {
    val looper = shadowOf(Looper.getMainLooper())
    if (millis > 0) looper.idleFor(Duration.ofMillis(millis)) else looper.idle()
}

fun ComponentActivity.composeRoot(): ViewRootForTest {
    fun walk(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { walk(group.getChildAt(it)) } }
    return checkNotNull(walk(window.decorView))
}

/** Compose roots of every window (activity, dialogs, popups), the most recently added first. */
fun composeRoots(): List<ViewRootForTest> = WindowManagerGlobal.getInstance().windowViews.reversed().mapNotNull { window ->
    generateSequence(listOf(window)) { level ->
        level.flatMap { view -> (view as? ViewGroup)?.let { group -> (0 until group.childCount).map(group::getChildAt) } ?: emptyList() }
            .ifEmpty { null }
    }.flatten().firstNotNullOfOrNull { it as? ViewRootForTest }
}

fun SemanticsNode.labelled(label: String) =
    config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true ||
        config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true

/** Every semantics node of every window (unmerged unless [merged]) with the root it belongs to. */
fun allNodes(merged: Boolean = false): Sequence<Pair<ViewRootForTest, SemanticsNode>> =
    composeRoots().asSequence().flatMap { root ->
        val top = if (merged) root.semanticsOwner.rootSemanticsNode else root.semanticsOwner.unmergedRootSemanticsNode
        generateSequence(listOf(top)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten().map { root to it }
    }

/** The window root and first unmerged semantics node whose text or content description is [label]. */
fun find(label: String): Pair<ViewRootForTest, SemanticsNode>? = allNodes().firstOrNull { it.second.labelled(label) }

/** True while some window shows a node labelled [label]. */
fun shown(label: String): Boolean = find(label) != null

/** The first unmerged semantics node, in any window, whose text or content description is [label]. */
@Suppress("UnusedReceiverParameter")
fun ComponentActivity.node(label: String): SemanticsNode = checkNotNull(find(label)) { "no node \"$label\"" }.second

/** Taps the centre of the node labelled [label], in whichever window shows it, with a real down/up pair. */
fun ComponentActivity.tap(label: String) {
    val (root, node) = checkNotNull(find(label)) { "no node \"$label\"" }
    val center = node.boundsInRoot.center
    val view = root.view
    val time = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, center.x, center.y, 0))
    idle(16)
    view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, center.x, center.y, 0))
    idle(500)
}

/**
 * Drags from the centre of the node labelled [label] by ([dx], [dy]) px in [steps] moves 16 ms
 * apart, then lifts there.
 */
fun ComponentActivity.drag(label: String, dx: Float, dy: Float = 0f, steps: Int = 10) {
    val (root, node) = checkNotNull(find(label)) { "no node \"$label\"" }
    val start = node.boundsInRoot.center
    val time = SystemClock.uptimeMillis()
    fun send(action: Int, step: Int) = root.view.dispatchTouchEvent(
        MotionEvent.obtain(time, time + 16L * step, action, start.x + dx * step / steps, start.y + dy * step / steps, 0),
    ).also { idle(16) }
    send(MotionEvent.ACTION_DOWN, 0)
    for (step in 1..steps) send(MotionEvent.ACTION_MOVE, step)
    send(MotionEvent.ACTION_UP, steps)
    idle(1000)
}

/**
 * The colour drawn at the fraction ([fx], [fy]) of the node labelled [label]'s bounds (the window
 * is drawn to a bitmap; needs NATIVE graphics).
 */
fun ComponentActivity.pixel(label: String, fx: Float, fy: Float): Int {
    val view = composeRoot().view
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val bounds = node(label).boundsInRoot
    return bitmap.getPixel((bounds.left + bounds.width * fx).toInt(), (bounds.top + bounds.height * fy).toInt())
}

/** A plain filled square, enough for an icon slot. */
val squareIcon: ImageVector = ImageVector.Builder("square", 24.dp, 24.dp, 24f, 24f)
    .addPath(PathBuilder().moveTo(4f, 4f).lineTo(20f, 4f).lineTo(20f, 20f).lineTo(4f, 20f).close().nodes)
    .build()

/**
 * Drags from the centre of the node labelled [label] by ([dx], [dy]) px in ten moves over 160 ms
 * and, if [lift], lifts the finger, leaving the looper just after the lift. Returns the lift.
 */
fun ComponentActivity.swipe(label: String, dx: Float, dy: Float, lift: Boolean = true): () -> Unit {
    val (root, node) = checkNotNull(find(label)) { "no node \"$label\"" }
    val start = node.boundsInRoot.center
    val view = root.view
    val time = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, start.x, start.y, 0))
    for (step in 1..10) {
        idle(16)
        view.dispatchTouchEvent(
            MotionEvent.obtain(time, time + step * 16L, MotionEvent.ACTION_MOVE, start.x + dx * step / 10, start.y + dy * step / 10, 0),
        )
    }
    val up = {
        view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, start.x + dx, start.y + dy, 0))
        idle(16)
    }
    if (lift) up()
    return up
}

/**
 * Lets [millis] of frames run, laying out every window after each one as a drawn frame would (the
 * looper alone recomposes but does not lay out nodes that a recomposition added).
 */
fun frames(millis: Long) {
    var left = millis
    do {
        idle(minOf(16L, left))
        composeRoots().forEach { it.measureAndLayoutForTest() }
        left -= 16
    } while (left > 0)
}
