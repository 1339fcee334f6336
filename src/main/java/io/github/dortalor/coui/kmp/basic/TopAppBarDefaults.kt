/*
 * Supplies the top app bar's fixed heights, title paddings and icon gaps, and picks its horizontal
 * padding from the screen tier that COUILayoutGrid assigns to the bar width and window height.
 * Every value is a plain constant except the large title font size, which needs the current
 * density and so must be read in composition.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.utils.COUILayoutGrid

object TopAppBarDefaults {
    val HorizontalPaddingCompact = 16.dp
    val HorizontalPaddingMedium = 24.dp
    val HorizontalPaddingExpanded = 40.dp

    val CollapsedHeight = 52.dp
    val ExpandedHeight = 110.dp
    val SmallTitleTextSize = 18.dp

    val LargeTitleTopPadding = 54.dp
    /**
     * Dp.toSp divides by the font scale, so the large title always renders at 32dp on screen
     * whatever the user's text size setting is.
     */
    @Composable
    fun largeTitleFontSize(): TextUnit = with(LocalDensity.current) { 32.dp.toSp() }
    val LargeTitleBottomPadding = 12.dp
    val SubtitleBottomPadding = 8.dp
    val SubtitleMarginTop = 3.5.dp

    val SmallTopAppBarCenterHeight = 52.dp

    val NavigationIconGap = 10.dp
    val ActionItemSpacing = 10.dp
    val ActionIconGap = 4.dp

    val SearchSlotHeight = 52.dp
    val SearchSlotInsideMargin = PaddingValues(horizontal = 16.dp)

    fun horizontalPadding(
        barWidth: Dp,
        windowHeight: Dp,
    ): Dp =
        when (COUILayoutGrid.screenTier(barWidth, windowHeight)) {
            // A bar whose tier is Small gets 16dp per side, Medium gets 24dp and Large gets 40dp.
            COUILayoutGrid.ScreenTier.Small -> HorizontalPaddingCompact
            COUILayoutGrid.ScreenTier.Medium -> HorizontalPaddingMedium
            COUILayoutGrid.ScreenTier.Large -> HorizontalPaddingExpanded
        }
}
