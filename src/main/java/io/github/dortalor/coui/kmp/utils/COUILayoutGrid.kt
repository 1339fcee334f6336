/*
 * The responsive grid: a window falls into a Small, Medium or Large tier by its width (below 600 dp,
 * below 840 dp, the rest), and components size themselves by that tier.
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
}
