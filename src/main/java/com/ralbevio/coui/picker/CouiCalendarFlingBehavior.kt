/*
 * Settles the calendar pager on one page after a fling by animating the scroll over 300 ms with
 * the page easing. The target is chosen from the current fractional position, the origin page that
 * startPage supplies and the fling velocity, with thresholds scaled by density. The caller is told
 * the remaining distance as each frame runs. The fling always returns zero leftover velocity.
 */
package com.ralbevio.coui.picker

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.TargetedFlingBehavior
import androidx.compose.foundation.pager.PagerState
import kotlin.math.abs
import kotlin.math.floor

class CouiCalendarFlingBehavior(
    private val pager: PagerState,
    private val density: Float,
    private val startPage: () -> Int,
) : TargetedFlingBehavior {
    override suspend fun ScrollScope.performFling(
        initialVelocity: Float,
        onRemainingDistanceUpdated: (Float) -> Unit,
    ): Float {
        val pageSize = pager.layoutInfo.pageSize + pager.layoutInfo.pageSpacing
        if (pageSize <= 0 || pager.pageCount <= 0) return 0f

        val startFraction = pager.currentPage + pager.currentPageOffsetFraction
        val startPageInt = floor(startFraction).toInt()
        val offsetFraction = startFraction - startPageInt
        val origin = startPage()
        val isFarFromOrigin = kotlin.math.abs(startFraction - origin) * pageSize > density * 25f
        val highSpeed = abs(initialVelocity) > density * 400f
        // A fast fling far enough from the origin page follows the velocity; otherwise snap by position
        val targetPage = if (isFarFromOrigin && highSpeed) {
            if (initialVelocity > 0f) startPageInt + 1 else startPageInt
        } else {
            (startPageInt + offsetFraction + if (startPageInt >= origin) 0.4f else 0.6f).toInt()
        }.coerceIn(0, pager.pageCount - 1)
        val targetDistance = (targetPage - startFraction) * pageSize
        var lastValue = 0f
        onRemainingDistanceUpdated(targetDistance)

        AnimationState(initialValue = 0f, initialVelocity = initialVelocity).animateTo(
            targetValue = targetDistance,
            animationSpec = tween(300, easing = CouiCalendarPageEasing),
        ) {
            // The animation runs over absolute distance from 0, so each frame scrolls only the
            // change since the last frame.
            val delta = value - lastValue
            lastValue = value
            val consumed = scrollBy(delta)
            onRemainingDistanceUpdated(targetDistance - value)
            // Stop once the scroll can no longer consume the requested delta
            if (abs(delta - consumed) > .5f) cancelAnimation()
        }
        return 0f
    }
}
