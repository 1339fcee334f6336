/*
 * Turns one pointer gesture into horizontal scrolling of the chip row. It waits for a press, stops
 * any running scroll, and feeds every horizontal pixel move to scroll.drag. It always ends by
 * calling scroll.release. The velocity it passes is non-zero only when all pointers lift normally;
 * a cancel, a change consumed elsewhere or a release before the slop all pass zero.
 */
package com.ralbevio.coui.chip

import android.view.ViewConfiguration
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.util.VelocityTracker
import com.ralbevio.coui.input.isCouiTouchCancelled
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * 分类栏的水平滚动手势。
 *
 * 在 Main pass 跟踪按下的指针，把原始像素增量直接交给 [ChipRowScroll.drag]，
 * 手势结束时按抬起速度调用 [ChipRowScroll.release]。
 */
internal suspend fun AwaitPointerEventScope.awaitChipRowDrag(
    scroll: ChipRowScroll,
    screenWidth: Int,
    viewConfig: ViewConfiguration,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Stopping on touch down lets the finger catch content that is still moving, before any slop
    // is reached.
    scroll.stopScroll()
    var horizontalVelocity = 0
    try {
        val tracker = VelocityTracker()
        tracker.addPosition(down.uptimeMillis, down.position)
        // Scroll deltas are the negated finger motion. Moving from x=100 to x=130 yields
        // drag(-30), both for the over-slop part here and for later moves.
        val slopChange = awaitHorizontalTouchSlopOrCancellation(pointerId = down.id) { change, overSlop ->
            scroll.drag(-overSlop.toInt(), screenWidth)
            change.consume()
        } ?: return  // 未达水平阈值即放手：以零速度释放，不产生 fling
        tracker.addPosition(slopChange.uptimeMillis, slopChange.position)
        var trackedId = slopChange.id
        // Positions are truncated to whole pixels, but each delta is the difference of two
        // absolute positions, so the truncation does not accumulate.
        var lastX = slopChange.position.x.toInt()
        var lifted = false
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Main)
            if (event.isCouiTouchCancelled()) break
            var change = event.changes.firstOrNull { it.id == trackedId }
            if (change == null || !change.pressed) {
                // 跟踪的指针已抬起：换到仍按着的其它指针，没有则手势结束
                val next = event.changes.firstOrNull { it.pressed }
                if (next == null) {
                    // The lifted pointer's last position is still recorded, so the fling velocity
                    // includes the final movement before lift.
                    change?.let { last ->
                        tracker.addPosition(last.uptimeMillis, last.position)
                    }
                    lifted = true
                    break
                }
                trackedId = next.id
                // Taking the new pointer's own x as the baseline keeps the switch from producing a
                // jump equal to the distance between the two fingers.
                lastX = next.position.x.toInt()
                // The tracker is reset so velocity comes only from the new pointer's path and not
                // from a mix of two fingers.
                tracker.resetTracking()
                change = next
            }
            if (change.isConsumed) break  // 已被其它处理消费——结束手势
            tracker.addPosition(change.uptimeMillis, change.position)
            val x = change.position.x.toInt()
            scroll.drag(lastX - x, screenWidth)
            change.consume()
            lastX = x
        }
        if (lifted) {
            val maxVelocity = viewConfig.scaledMaximumFlingVelocity
            // The velocity is clamped to the platform maximum; for example, 12000 with a maximum
            // of 8000 becomes 8000.
            horizontalVelocity = tracker.calculateVelocity().x.roundToInt()
                .coerceIn(-maxVelocity, maxVelocity)
        }
    } finally {
        // Because this runs in finally, release also happens when the coroutine is cancelled or
        // returns early.
        scroll.release(
            horizontalVelocity,
            viewConfig.scaledMinimumFlingVelocity,
            screenWidth,
        )
    }
}
