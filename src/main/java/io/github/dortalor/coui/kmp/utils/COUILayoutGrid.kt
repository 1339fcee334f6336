/*
 * The COUI responsive layout grid: a window falls into a Small, Medium or Large tier by its width
 * (below 600 dp, below 840 dp, the rest), and has 4, 8 or 12 columns with outer margins and gutters
 * between them (a short or a tall narrow window keeps the 8-column grid, as the bottom sheet's
 * panel width reads it). Components size themselves by the tier; gridWidth is how wide a span of
 * columns is.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object COUILayoutGrid {
    enum class ScreenTier { Small, Medium, Large }

    private val MediumMinWidth = 600.dp
    private val LargeMinWidth = 840.dp

    /** The tier of a window [width] × [height]; only the width decides it. */
    @Suppress("UNUSED_PARAMETER")
    fun screenTier(width: Dp, height: Dp): ScreenTier = when {
        width < MediumMinWidth -> ScreenTier.Small
        width < LargeMinWidth -> ScreenTier.Medium
        else -> ScreenTier.Large
    }

    /** The width of [columns] grid columns and the gutters between them, at most the whole grid. */
    fun gridWidth(columns: Int, windowWidth: Dp, windowHeight: Dp): Dp {
        val (count, margin, gutter) = when {
            windowWidth < MediumMinWidth -> Triple(4, 16.dp, 12.dp)
            windowWidth < LargeMinWidth || windowHeight < 480.dp ||
                (windowHeight >= 900.dp && windowHeight > windowWidth && windowWidth < 960.dp) -> Triple(8, 24.dp, 8.dp)
            else -> Triple(12, 40.dp, 12.dp)
        }
        val column = (windowWidth - margin * 2 - gutter * (count - 1)) / count
        val span = columns.coerceIn(1, count)
        return (column * span + gutter * (span - 1)).coerceAtLeast(0.dp)
    }
}
