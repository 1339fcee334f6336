/*
 * Card styling values: the surface, content and pressed colours, and the drop shadow (blur size,
 * colour, offset along an angle in degrees, 0 pointing down, and the edges whose shadow is cut).
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

@Immutable
class CardColors(val color: Color, val contentColor: Color, val pressedColor: Color)

@Immutable
data class CardShadow(
    val size: Dp,
    val color: Color,
    val offset: Dp,
    val angle: Int,
    val hideLeft: Boolean,
    val hideTop: Boolean,
    val hideRight: Boolean,
    val hideBottom: Boolean,
)
