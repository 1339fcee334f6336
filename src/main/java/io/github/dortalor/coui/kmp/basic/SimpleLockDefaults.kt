/*
 * Provides default colors and fixed sizes for SimpleLock. colors() picks its defaults by whether
 * the COUITheme color scheme is dark, while transparentColors() uses defaults that do not depend
 * on the theme. Both cache the SimpleLockColors they return.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object SimpleLockDefaults {
    @Composable
    fun colors(
        filledColor: Color = if (isDark()) Color(0xE6FFFFFF) else Color.Black,
        outlinedColor: Color = Color(if (isDark()) 0x66FFFFFF else 0x19000000)
    ): SimpleLockColors = remember(filledColor, outlinedColor) {
        // The remember call is keyed on both colors, so a new SimpleLockColors is built only when
        // either argument changes. Recompositions with equal colors get back the same instance.
        SimpleLockColors(filledColor = filledColor, outlinedColor = outlinedColor)
    }

    @Composable
    fun transparentColors(
        filledColor: Color = Color.White,
        outlinedColor: Color = Color(0x26FFFFFF)
    ): SimpleLockColors = remember(filledColor, outlinedColor) {
        SimpleLockColors(filledColor = filledColor, outlinedColor = outlinedColor)
    }

    val DotSize = 10.dp
    val DotSpacing = 10.dp
    val GlowOffset = 25.dp

    @Composable
    private fun isDark() = COUITheme.colorScheme.isDark()
}
