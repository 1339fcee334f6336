/*
 * Draws two horizontal selection lines behind content, placed symmetrically 24 dp above and below
 * the vertical centre and inset equally from both sides.
 */
package com.ralbevio.coui.picker

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

fun Modifier.couiPickerSelectionLines(
    color: Color,
    horizontalInset: Dp = 16.dp
): Modifier {
    // Rejects NaN, infinite or negative insets when the modifier is built rather than at draw
    // time.
    require(horizontalInset.value.isFinite() && horizontalInset >= 0.dp) { "选择线内缩必须是有限非负值" }
    return drawBehind {
        // Pixel values are truncated to whole pixels so the lines fall on pixel boundaries.
        val inset = horizontalInset.toPx().toInt().toFloat()
        val mainHalfHeight = 24.dp.toPx().toInt().toFloat()
        // The thickness is kept at one pixel or more even at low densities.
        val lineHeight = 0.33000004.dp.toPx().toInt().coerceAtLeast(1).toFloat()
        repeat(2) { index ->
            // 两条选择线始终围绕几何中心对称。
            val y = (size.height / 2f + if (index == 0) -mainHalfHeight else mainHalfHeight).toInt().toFloat()
            // The width clamps to zero when the insets exceed the width; for example, a width of
            // 100 px with a 60 px inset gives 0.
            drawRect(color = color, topLeft = Offset(inset, y), size = Size((size.width - inset * 2).coerceAtLeast(0f), lineHeight))
        }
    }
}
