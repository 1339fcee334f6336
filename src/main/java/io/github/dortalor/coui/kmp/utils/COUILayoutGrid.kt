/*
 * The COUI responsive layout grid: a window has 4, 8 or 12 columns, with outer margins and gutters
 * between them, by its width (a short landscape window keeps the 4-column grid). gridWidth is how
 * wide a span of columns is.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object COUILayoutGrid {
    /** The width of [columns] grid columns and the gutters between them, at most the whole grid. */
    fun gridWidth(columns: Int, windowWidth: Dp, windowHeight: Dp): Dp {
        val (count, margin, gutter) = when {
            windowWidth < 600.dp || windowHeight < 480.dp -> Triple(4, 16.dp, 12.dp)
            windowWidth < 840.dp -> Triple(8, 24.dp, 16.dp)
            else -> Triple(12, 40.dp, 24.dp)
        }
        val column = (windowWidth - margin * 2 - gutter * (count - 1)) / count
        val span = columns.coerceIn(1, count)
        return (column * span + gutter * (span - 1)).coerceAtLeast(0.dp)
    }
}
