package com.ralbevio.coui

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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.dp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Composes [content] in a fresh activity and lets the main looper settle. */
fun compose(content: @Composable () -> Unit): ComponentActivity {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    activity.setContent(content = content)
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

/** The first unmerged semantics node whose text or content description is [label]. */
fun ComponentActivity.node(label: String): SemanticsNode {
    val all = generateSequence(listOf(composeRoot().semanticsOwner.unmergedRootSemanticsNode)) { level ->
        level.flatMap { it.children }.ifEmpty { null }
    }.flatten()
    return all.first { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true ||
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true
    }
}

/** Taps the centre of the node labelled [label] with a real down/up pair. */
fun ComponentActivity.tap(label: String) {
    val center = node(label).boundsInRoot.center
    val view = composeRoot().view
    val time = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, center.x, center.y, 0))
    idle(16)
    view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, center.x, center.y, 0))
    idle(500)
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
