/*
 * Holds fixed sizes for picker wheels and derives their colour pair from the theme's onSurface
 * colour.
 */
package com.ralbevio.coui.picker

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.theme.CouiTheme

object CouiPickerDefaults {
    val height = 135.dp
    val columnWidth = 62.dp
    val padding = 12.dp
    val dateYearWidth = 76.dp
    val dateMonthWidth = 96.dp

    @Composable
    fun wheelColors(dark: Boolean = CouiTheme.isDark): CouiWheelColors {
        val onSurface = CouiTheme.colorSchemeFor(dark).onSurface
        return CouiWheelColors(
            normal = onSurface.copy(alpha = if (dark) 0.30f else 0.26f),
            focus = onSurface,
        )
    }
}
