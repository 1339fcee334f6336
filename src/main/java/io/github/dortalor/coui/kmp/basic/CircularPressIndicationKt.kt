/*
 * Starting size fraction and durations for the circular press ripple.
 */
package io.github.dortalor.coui.kmp.basic

internal val RippleStartRadiusFraction = 0.60f

internal val RippleFadeInDurationMillis = 75
internal val RippleGrowDurationMillis = 225
internal val RippleFadeOutDurationMillis = 150
