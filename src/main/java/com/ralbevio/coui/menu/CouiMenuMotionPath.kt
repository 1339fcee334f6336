/*
 * Builds a cubic Bezier route from a start offset to the origin and samples it at a given
 * progress. Long, diagonal moves bow the route sideways.
 */
package com.ralbevio.coui.menu

import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal data class CouiMenuMotionPath(
    private val start: Offset,
    private val control1: Offset,
    private val control2: Offset,
) {
    // Cubic Bezier from start to the origin.
    fun position(progress: Float): Offset {
        val inverse = 1f - progress
        // The end point is the origin, so its term vanishes. Progress above 1 from spring
        // overshoot extrapolates the curve past it.
        return start * (inverse * inverse * inverse) +
            control1 * (3f * inverse * inverse * progress) +
            control2 * (3f * inverse * progress * progress)
    }

    companion object {
        fun from(start: Offset): CouiMenuMotionPath {
            val travel = -start
            val distance = travel.getDistance()
            if (distance < 1f) return CouiMenuMotionPath(start, start, Offset.Zero)

            // Longer, more diagonal moves bend further away from the straight line.
            val arcRatio = ((distance - 30f) / 370f).coerceIn(0f, 1f)
            val flatness = min(abs(travel.x), abs(travel.y)) /
                (max(abs(travel.x), abs(travel.y)) + 0.0001f)
            val bend = 130f * arcRatio * flatness
            var normal = Offset(-travel.y / distance, travel.x / distance)
            // Flips the normal so the bow always points toward positive y.
            if (normal.y < 0f) normal = -normal
            if (abs(normal.y) < 0.001f) normal = Offset(0f, 1f)
            normal *= bend

            return CouiMenuMotionPath(
                start = start,
                control1 = start + travel * 0.35f + normal,
                control2 = start + travel * 0.65f + normal,
            )
        }
    }
}
