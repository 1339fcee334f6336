/*
 * Carries sampleHalfCorner's result: segment count, diagonal coordinate and segments + 1 curve
 * values.
 */
package com.ralbevio.coui.shape

internal class HalfCornerSample(
    val segments: Int,
    val diagonal: Double,
    val halfCorner: DoubleArray,
)
