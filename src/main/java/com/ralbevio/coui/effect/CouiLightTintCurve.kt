/*
 * Maps a position to an alpha along two straight lines whose corner is rounded.
 */
package com.ralbevio.coui.effect

import kotlin.math.abs
import kotlin.math.min
import kotlin.ranges.coerceAtLeast

object CouiLightTintCurve {
    const val LowerSlope = 1.7450982f
    const val UpperSlope = 0.50326794f
    const val BendPosition = 0.6f
    private const val BendAlpha = 0.69803923f
    const val BendCorrection = 2.5871465f
    const val TransitionRadius = 0.12f
    /**
     * E.g. 0 gives 1 and 1 gives 0, while 0.6 drops from about 0.698 to 0.661; the dip fades out
     * 0.12 either side of 0.6.
     */
    fun alphaAt(position: Float): Float {
        val straightAlpha = min(
            1f - UpperSlope * position,
            (1f - position) * LowerSlope,
        )
        val distance = abs(position - BendPosition)
        val transition = (TransitionRadius - distance).coerceAtLeast(0f)
        return straightAlpha - BendCorrection * transition * transition
    }
}
