/*
 * Rebuilds platform MotionEvents from Compose pointer changes so Android's VelocityTracker can
 * measure gesture speed. Every event shares the downTime given at construction, and positions are
 * converted to window coordinates through the supplied layout coordinates. Each change adds its
 * historical samples as moves before its own sample. recycle must come last, because the tracker
 * goes back to the pool.
 */
package com.ralbevio.coui.motion

import android.view.MotionEvent
import android.view.VelocityTracker
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Feeds Compose pointer changes, converted to window coordinates, into a platform [VelocityTracker].
 */
internal class CouiVelocityTracker(private val downTime: Long) {
    private val tracker = VelocityTracker.obtain()

    fun add(
        change: PointerInputChange,
        coordinates: LayoutCoordinates,
        start: Boolean = false,
    ) {
        for (sample in change.historical) {
            addMovement(
                sample.uptimeMillis,
                MotionEvent.ACTION_MOVE,
                coordinates.localToWindow(sample.position),
            )
        }

        // A down is recorded on the first pressed change or when start forces it, an up once the
        // pointer lifts, and a move otherwise.
        val action = when {
            !change.previousPressed || start -> MotionEvent.ACTION_DOWN
            !change.pressed -> MotionEvent.ACTION_UP
            else -> MotionEvent.ACTION_MOVE
        }
        addMovement(
            change.uptimeMillis,
            action,
            coordinates.localToWindow(change.position),
        )
    }

    /**
     * Pixels per millisecond, scaled down to 0.3 of the measured value.
     */
    fun releaseVelocity(): Offset = calculateVelocity(1).times(0.3f)

    /** Returns velocity in pixels per [units] milliseconds, capped at [maximumVelocity]. */
    fun calculateVelocity(
        units: Int = 1_000,
        maximumVelocity: Float = Float.MAX_VALUE,
    ): Offset {
        tracker.computeCurrentVelocity(units, maximumVelocity)
        return Offset(tracker.xVelocity, tracker.yVelocity)
    }

    fun recycle() {
        tracker.recycle()
    }

    private fun addMovement(time: Long, action: Int, position: Offset) {
        // Each pooled event is recycled in finally even if the tracker throws; the trailing 0 is
        // the meta state.
        val event = MotionEvent.obtain(downTime, time, action, position.x, position.y, 0)
        try {
            tracker.addMovement(event)
        } finally {
            event.recycle()
        }
    }
}
