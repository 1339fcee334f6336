/*
 * Provides immutable vector arithmetic for the shadow geometry: add, subtract, scale, dot and 2D
 * cross product, plus length helpers.
 */
package com.ralbevio.coui.effect

import kotlin.math.absoluteValue
import kotlin.math.sqrt

/**
 * 2D point / vector used by the shadow geometry.
 */
data class ShadowPoint(
    val x: Float,
    val y: Float
) {
    operator fun plus(p: ShadowPoint): ShadowPoint =
        ShadowPoint(x + p.x, y + p.y)

    operator fun minus(p: ShadowPoint): ShadowPoint =
        ShadowPoint(x - p.x, y - p.y)

    operator fun times(s: Float): ShadowPoint =
        ShadowPoint(x * s, y * s)

    infix fun dot(p: ShadowPoint): Float = x * p.x + y * p.y

    /**
     * Signed parallelogram area, e.g. (1,0) cross (0,1) = 1, while the reversed order gives -1.
     */
    infix fun cross(p: ShadowPoint): Float = x * p.y - y * p.x

    fun lengthSquared(): Float = dot(this)

    fun length(): Float = sqrt(lengthSquared())

    /**
     * Returns null when the result is zero or not finite, which covers s = 0 and a zero vector,
     * where 0 times infinity gives NaN.
     */
    fun setLength(s: Float): ShadowPoint? =
        (this * (s / length())).let { p ->
            if (p.x.absoluteValue <= Float.MAX_VALUE &&
                p.y.absoluteValue <= Float.MAX_VALUE &&
                (p.x != 0f || p.y != 0f)
            ) p else null
        }
}
