/*
 * Chip colour sets: container and content colours for the four mixes of selected and enabled, the
 * count and close-icon colours (Unspecified follows the content colour), and the icon metrics of
 * each chip kind.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

@Immutable
class ChipColors(
    val containerColor: Color,
    val selectedContainerColor: Color,
    val disabledContainerColor: Color,
    val selectedDisabledContainerColor: Color,
    val contentColor: Color,
    val selectedContentColor: Color,
    val disabledContentColor: Color,
    val selectedDisabledContentColor: Color,
    val countColor: Color,
    val closeIconColor: Color,
) {
    fun containerColor(enabled: Boolean, selected: Boolean): Color = when {
        selected -> if (enabled) selectedContainerColor else selectedDisabledContainerColor
        else -> if (enabled) containerColor else disabledContainerColor
    }

    fun contentColor(enabled: Boolean, selected: Boolean): Color = when {
        selected -> if (enabled) selectedContentColor else selectedDisabledContentColor
        else -> if (enabled) contentColor else disabledContentColor
    }
}

@Immutable
internal class ChipMetrics(val iconSize: Dp, val iconStartPadding: Dp, val iconEndPadding: Dp)
