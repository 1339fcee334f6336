/*
 * What a number picker's position collector keeps between frames: the row last reported to the
 * caller, whether the page is being rebased (moved onto the wrapped row, which must not report), the
 * scroll speed in pixels per second, and when the last haptic tick played. NumberPickerFling is
 * the outcome of a fling's decay.
 */
package io.github.dortalor.coui.kmp.basic

import kotlin.math.abs
import kotlin.time.TimeSource

internal class NumberPickerTracker(reported: Int) {
    var reported: Int = reported
    var rebasing: Boolean = false
        private set
    var speed: Float = 0f
        private set

    private var lastPosition = Float.NaN
    private var lastObservedAt: TimeSource.Monotonic.ValueTimeMark? = null
    private var lastHapticAt: TimeSource.Monotonic.ValueTimeMark? = null

    /** Runs [move], which puts the page on [index], with reporting paused, and records [index] as reported. */
    suspend fun rebase(index: Int, move: suspend () -> Unit) {
        rebasing = true
        try {
            reported = index
            move()
        } finally {
            rebasing = false
        }
    }

    /** Speed from the change in position since the last frame, at most the maximum fling velocity. */
    fun trackSpeed(
        position: Float,
        observedAt: TimeSource.Monotonic.ValueTimeMark,
        rowPx: Float,
        maxFlingVelocityPx: Float,
    ) {
        val previousAt = lastObservedAt
        if (previousAt != null && !lastPosition.isNaN()) {
            val seconds = (observedAt - previousAt).inWholeMicroseconds / 1_000_000f
            if (seconds > 0f) {
                speed = (abs(position - lastPosition) * rowPx / seconds).coerceAtMost(maxFlingVelocityPx)
            }
        }
        lastPosition = position
        lastObservedAt = observedAt
    }

    /** True, and the slot taken, when at least [NumberPickerHapticInterval] has passed since the last tick. */
    fun takeHapticSlot(observedAt: TimeSource.Monotonic.ValueTimeMark): Boolean {
        val last = lastHapticAt
        if (last != null && observedAt - last < NumberPickerHapticInterval) return false
        lastHapticAt = observedAt
        return true
    }
}

/** A fling's travel in pixels and its length in milliseconds. */
class NumberPickerFling(val distance: Float, val durationMillis: Int)
