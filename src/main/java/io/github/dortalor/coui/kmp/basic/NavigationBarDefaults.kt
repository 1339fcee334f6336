/*
 * Holds the fixed sizes, spacings, font sizes, animation durations and badge offsets for a
 * navigation bar. It also offers a composable that reads the bar color from the current theme.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object NavigationBarDefaults {
    val ItemHeight = 56.dp
    val HorizontalPadding = 12.dp
    val HorizontalPaddingWide = 44.dp
    val WideLayoutBreakpoint = 600.dp
    val IconLabelSpacingWide = 8.dp
    val LabelFontSizeWide = 14.dp
    val ItemHorizontalPadding = 2.dp
    val IconSize = 24.dp
    val IconTopPadding = 9.dp
    val LabelBottomPadding = 7.dp
    val LabelFontSize = 10.dp
    val TextFontSize = 14.dp
    /**
     * These three durations are plain Int counts of milliseconds rather than Dp values.
     */
    val IconFadeDurationMillis = 180
    val HideDurationMillis = 200
    val ShowDurationMillis = 250
    val BadgeDotOffset = 1.dp
    val BadgeNumberHorizontalOffset = 8.dp
    val BadgeNumberVerticalOffset = 5.dp

    /**
     * Marked composable because it reads COUITheme.colorScheme, so it must be called during
     * composition and follows theme changes.
     */
    @Composable
    fun color(): Color = COUITheme.colorScheme.bar
}
