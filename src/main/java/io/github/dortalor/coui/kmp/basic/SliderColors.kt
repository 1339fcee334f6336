/*
 * The colours of a slider: fill, track, thumb and key points, each with its disabled form, and the
 * thumb's shadow.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
class SliderColors(
    val foregroundColor: Color,
    val disabledForegroundColor: Color,
    val backgroundColor: Color,
    val disabledBackgroundColor: Color,
    val thumbColor: Color,
    val disabledThumbColor: Color,
    val keyPointColor: Color,
    val keyPointForegroundColor: Color,
    val disabledKeyPointColor: Color,
    val disabledKeyPointForegroundColor: Color,
    val thumbShadowColor: Color,
)
