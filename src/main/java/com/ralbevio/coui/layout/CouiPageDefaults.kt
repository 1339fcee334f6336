/*
 * Holds the fixed sizes and shape shared by CoUI page layouts, and builds page colors from a theme
 * color scheme.
 */
package com.ralbevio.coui.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.shape.CouiShape
import com.ralbevio.coui.theme.CouiPresets
import com.ralbevio.coui.theme.CouiTheme

@Immutable
object CouiPageDefaults {
    val horizontalMargin: Dp = 16.dp
    val rowPadding: Dp = 16.dp
    val rowMinHeight: Dp = 48.dp
    val iconSize: Dp = 24.dp
    val iconSpacing: Dp = 16.dp
    val contentPadding: Dp = 10.dp
    val summarySpacing: Dp = 2.dp
    val groupSpacing: Dp = 16.dp
    val categoryTopSpacing: Dp = 12.dp
    val shape: CouiShape = CouiShape(24.dp, 3f)
    val toolbarHeight: Dp = 52.dp
    val dividerHeight: Dp = 0.33.dp

    /**
     * Defaults to the current theme's dark flag, so pages follow the active theme.
     */
    @Composable
    fun themeColors(dark: Boolean = CouiTheme.isDark): CouiPageColors {
        return CouiTheme.colorSchemeFor(dark).pageColors()
    }

    /**
     * Uses the fixed light or dark preset whatever the current theme is, then swaps in the accent.
     * The divider keeps the value it was built with.
     */
    fun colors(
        accent: Color,
        dark: Boolean,
    ): CouiPageColors = (if (dark) CouiPresets.Dark else CouiPresets.Light).pageColors().copy(
        accent = accent,
    )
}
