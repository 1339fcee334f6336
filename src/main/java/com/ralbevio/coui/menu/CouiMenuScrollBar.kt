/*
 * Places a vertical scrollbar thumb for a ScrollState and uses it for hit-testing and
 * drag-to-scroll. Callers set width, minHeight, contentPadding, rtl and coordinates first. Both
 * contains and scrollDelta rerun updateBounds from the current layout size before they read the
 * shared bounds rect.
 */
package com.ralbevio.coui.menu

import android.graphics.Rect
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.roundToInt
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.StateListDrawable
import android.view.ViewConfiguration
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.input.isCouiTouchCancelled
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class CouiMenuScrollBar(
    val scroll: ScrollState,
) {
    var dragging by mutableStateOf(false)

    val alpha: Animatable<Float, AnimationVector1D> = Animatable(0f)

    var width: Int = 0
    var minHeight: Int = 0
    var contentPadding: Int = 0
    var rtl: Boolean = false
    var coordinates: LayoutCoordinates? = null

    val bounds: Rect = Rect()

    fun updateBounds(viewWidth: Int, viewHeight: Int): Boolean {
        val trackH = (viewHeight - contentPadding * 2).coerceAtLeast(0)
        val maxValue = scroll.maxValue

        // There is no thumb when nothing overflows, when the extent is still the unbounded
        // Int.MAX_VALUE, or when padding leaves no track, and in each case bounds is emptied.
        if (maxValue <= 0 || maxValue == Int.MAX_VALUE || trackH == 0) {
            bounds.setEmpty()
            return false
        }

        // For example, with viewHeight 500, no padding and maxValue 1500, the ratio is 0.25 and
        // the thumb is 125 px, never less than minHeight; at value 750 the top is round(375 × 0.5)
        // = 188.
        val ratio = trackH.toFloat() / (maxValue.toFloat() + trackH.toFloat())
        val finalScrollbarH = maxOf(minHeight, (ratio * viewHeight).roundToInt())

        val scrollPercentage = scroll.value / maxValue.toFloat()
        val scrollbarTop = ((viewHeight - finalScrollbarH) * scrollPercentage).roundToInt()

        val left = if (rtl) 0 else (viewWidth - width)
        val right = width + left

        bounds.set(left, scrollbarTop, right, finalScrollbarH + scrollbarTop)
        return true
    }

    fun contains(root: LayoutCoordinates, position: Offset): Boolean {
        // A missing or detached layout counts as a miss.
        val coordinates = coordinates?.takeIf { it.isAttached } ?: return false
        return contains(coordinates.localPositionOf(root, position))
    }

    fun contains(position: Offset): Boolean {
        val coordinates = coordinates ?: return false
        // A fully transparent thumb never takes touches, and the edges of bounds count as hits.
        if (alpha.value > 0f && updateBounds(coordinates.size.width, coordinates.size.height)) {
            if (position.x >= bounds.left && position.x <= bounds.right) {
                if (position.y >= bounds.top && position.y <= bounds.bottom) {
                    return true
                }
            }
        }
        return false
    }

    // Converts a thumb drag distance into the scroll offset change it corresponds to.
    fun scrollDelta(thumbDelta: Int): Float {
        val coordinates = coordinates ?: return 0f
        if (!updateBounds(coordinates.size.width, coordinates.size.height)) return 0f

        val trackMoveH = coordinates.size.height - bounds.height()
        if (trackMoveH <= 0) return 0f

        // With travel 375, top 188 and delta 50, the new top is 238, and 238/375 of 1500 is 952,
        // so 202 is returned from value 750.
        val nextTop = (bounds.top + thumbDelta).coerceIn(0, trackMoveH)
        val drawPercentage = nextTop.toFloat() / trackMoveH
        val targetIntScrollValue = (scroll.maxValue * drawPercentage).roundToInt()
        return targetIntScrollValue.toFloat() - scroll.value
    }
}

/*
 * Builds a Compose modifier that draws a fading, draggable scroll thumb over a menu, with a
 * CouiMenuScrollBar object as the shared state. Each composition writes pixel sizes and layout
 * direction into the bar. A launched effect watches the scroll state and shows the thumb, then
 * fades it after a pause. The draw step asks the bar for bounds and paints a state-list drawable.
 * The pointer handler turns finger movement on the thumb into scroll deltas, and the bar's
 * dragging flag ties all three together.
 */
@Composable
internal fun couiMenuScrollBar(
    bar: CouiMenuScrollBar,
    visible: Boolean,
    enabled: Boolean,
    dark: Boolean,
    contentPadding: Dp,
): Modifier {
    val density = LocalDensity.current
    bar.minHeight = with(density) { 48.dp.roundToPx() }
    bar.width = with(density) { 14.dp.roundToPx() }
    bar.contentPadding = with(density) { contentPadding.roundToPx() }
    bar.rtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    // Rebuilt only when density or theme changes. The pressed thumb has a smaller horizontal
    // inset, so it draws 3dp wider than the normal one. The pressed entry must come first, because
    // a StateListDrawable uses the first matching entry and an empty state set matches any state.
    val drawable = remember(density, dark) {
        val width = with(density) { 14.dp.roundToPx() }
        val vertical = with(density) { 18.dp.toPx() }.toInt()
        val color = if (dark) 0x40FFFFFF else 0x29000000
        val normal = thumb(vertical, color, width, with(density) { 5.5f.dp.roundToPx() })
        val pressed = thumb(vertical, color, width, with(density) { 4.dp.roundToPx() })
        StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), pressed)
            addState(intArrayOf(), normal)
        }
    }

    // Restarts whenever visibility changes; a hidden bar just snaps to transparent.
    LaunchedEffect(bar, visible) {
        if (!visible) {
            bar.alpha.snapTo(0f)
            return@LaunchedEffect
        }
        var initial = true
        // Emits when any of the four values changes. collectLatest cancels a pending delay or
        // fade, so every scroll or drag restarts the countdown.
        snapshotFlow {
            listOf(bar.scroll.maxValue, bar.scroll.value, bar.scroll.isScrollInProgress, bar.dragging)
        }
            .collectLatest {
                // With nothing to scroll, or a max of Int.MAX_VALUE, the thumb stays hidden.
                if (bar.scroll.maxValue <= 0 || bar.scroll.maxValue == Int.MAX_VALUE) {
                    bar.alpha.snapTo(0f)
                    return@collectLatest
                }
                // The first showing waits four times the platform scroll delay; later ones wait 2
                // seconds.
                val delay = if (initial) {
                    ViewConfiguration.getScrollDefaultDelay() * 4L
                } else {
                    2_000L
                }
                initial = false
                bar.alpha.snapTo(1f)
                // The thumb stays opaque while scrolling or dragging. The emission that ends
                // either state starts the fade countdown.
                if (bar.scroll.isScrollInProgress || bar.dragging) return@collectLatest
                delay(delay)
                bar.alpha.animateTo(
                    targetValue = 0f,
                    animationSpec = tween(
                        durationMillis = ViewConfiguration.getScrollBarFadeDuration(),
                        easing = LinearEasing,
                    ),
                )
            }
    }

    return Modifier
        .onGloballyPositioned { bar.coordinates = it }
        .drawWithContent {
            drawContent()
            // Skips drawing when the thumb is transparent or the bar reports no usable bounds for
            // this pixel size.
            if (bar.alpha.value <= 0f || !bar.updateBounds(size.width.roundToInt(), size.height.roundToInt())) {
                return@drawWithContent
            }
            drawable.state = if (bar.dragging) intArrayOf(android.R.attr.state_pressed) else intArrayOf()
            drawable.bounds = bar.bounds
            drawable.alpha = (bar.alpha.value * 255f).roundToInt()
            drawable.draw(drawContext.canvas.nativeCanvas)
        }
        .pointerInput(bar, enabled, visible) {
            // A disabled or hidden bar installs no handler, so touches reach the content.
            if (!enabled || !visible) return@pointerInput
            coroutineScope {
                awaitEachGesture {
                    // The Initial pass lets the bar see the down before the content below it. Only
                    // a single finger that lands inside the thumb starts a drag.
                    val down = awaitFirstDown(pass = PointerEventPass.Initial)
                    val pressedCount = currentEvent.changes.count { it.pressed }
                    if (pressedCount != 1 || !bar.contains(down.position)) return@awaitEachGesture
                    down.consume()
                    bar.dragging = true
                    // An unlimited channel keeps trySend from dropping deltas. The updater holds
                    // the scroll at UserInput priority and maps each finger delta through
                    // bar.scrollDelta.
                    val deltas = Channel<Int>(Channel.UNLIMITED)
                    val updater = launch {
                        bar.scroll.scroll(MutatePriority.UserInput) {
                            for (delta in deltas) scrollBy(bar.scrollDelta(delta))
                        }
                    }
                    var previousY = down.position.y
                    var completed = false
                    try {
                        while (true) {
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            val change = event.changes.firstOrNull { it.id == down.id }
                            // Consuming every change keeps the content from reacting to the drag.
                            event.changes.forEach { it.consume() }
                            // A cancel, a second finger or a lost pointer ends the drag without
                            // marking it completed.
                            if (event.isCouiTouchCancelled() || event.changes.count { it.pressed } > 1 || change == null) {
                                break
                            }
                            if (!change.pressed) {
                                completed = true
                                break
                            }
                            // For example, moving from y 100.4 to 103.0 gives a delta of 3.
                            // previousY moves only on nonzero deltas, so sub-pixel motion adds up
                            // until it rounds to a pixel.
                            val rawDelta = (change.position.y - previousY).roundToInt()
                            if (rawDelta != 0) {
                                deltas.trySend(rawDelta)
                                previousY = change.position.y
                            }
                        }
                    } finally {
                        // Runs on every exit, including cancellation of the gesture itself, so
                        // dragging never stays true.
                        bar.dragging = false
                        deltas.close()
                        // A released drag lets the queued deltas finish; otherwise scrolling stops at once.
                        if (!completed) updater.cancel()
                    }
                }
            }
        }
}

/**
 * The thumb is a rounded rectangle with a corner radius of half the bar width, inset horizontally
 * and vertically inside the bar bounds.
 */
private fun thumb(vertical: Int, color: Int, width: Int, horizontal: Int): InsetDrawable {
    return InsetDrawable(
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = width / 2f
        },
        horizontal,
        vertical,
        horizontal,
        vertical,
    )
}
