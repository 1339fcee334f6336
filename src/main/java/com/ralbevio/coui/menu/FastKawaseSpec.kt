/*
 * Holds Kawase blur settings; a divisor of 16 means two downsamples.
 */
package com.ralbevio.coui.menu

internal data class FastKawaseSpec(
    val scaleDivisor: Int,
    val kawasePasses: Int,
    val step: Float
) {
    val downsampleCount: Int
        get() = if (scaleDivisor == 16) 2 else 1
}
