/*
 * Supplies number picker constants and a composable that builds NumberPickerColors from two text
 * colors, which default to the theme's primary and tertiary label colors.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object NumberPickerDefaults {
    /**
     * Int.MIN_VALUE serves as a sentinel that callers can compare against.
     */
    val IgnoredValue: Int = Int.MIN_VALUE
    val MinWidth = 80.dp
    val PickersMaxWidth = 640.dp
    val ItemHeight = 45.dp
    val SelectedTextSize = 20.dp
    val UnselectedTextSize = 16.dp
    val UnitTextSize = 14.dp
    /**
     * A Long count of milliseconds.
     */
    val LongPressStepInterval = 300L

    @Composable
    fun colors(
        selectedTextColor: Color = COUITheme.colorScheme.labelPrimary,
        unselectedTextColor: Color = COUITheme.colorScheme.labelTertiary
    ): NumberPickerColors {
        // Keyed on both colors, so the same NumberPickerColors instance is returned across
        // recompositions until either color changes.
        return remember(selectedTextColor, unselectedTextColor) {
            NumberPickerColors(
                selectedTextColor = selectedTextColor,
                unselectedTextColor = unselectedTextColor
            )
        }
    }
}
