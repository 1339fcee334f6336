/*
 * Collects the fixed sizes, limits, colours and text a floating toolbar is drawn with. Each value
 * is kept in a private constant and handed out through a read-only getter. Shadow, default colour
 * and backdrop come from FloatingNavigationBarDefaults, so the toolbar matches the floating
 * navigation bar. Only itemColors needs a composition, and horizontalOutSidePadding turns a width
 * into one of three side paddings.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.effect.MaterialBackdropSpec
import io.github.dortalor.coui.kmp.theme.COUITheme

object FloatingToolbarDefaults {
    private val CornerRadius = 22.dp
    /**
     * Copied from FloatingNavigationBarDefaults when this object is initialised, so both bars
     * share one elevation.
     */
    private val ShadowElevation = FloatingNavigationBarDefaults.shadowElevation
    private val OutSidePadding = PaddingValues(vertical = 16.dp, horizontal = 16.dp)
    private val MinHeight = 76.dp
    /**
     * In horizontalOutSidePadding, widths below 600.dp count as compact and widths below 840.dp as
     * medium; both limits are exclusive.
     */
    private val CompactWidthBreakpoint = 600.dp
    private val ExpandedWidthBreakpoint = 840.dp
    private val HorizontalOutSidePaddingCompact = 16.dp
    private val HorizontalOutSidePaddingMedium = 24.dp
    private val HorizontalOutSidePaddingExpanded = 40.dp
    private val MinGroupSpacing = 16.dp
    private val MinGroupWidth = 44.dp
    private val CapsuleHeight = 44.dp
    private val CapsuleInnerPadding = 6.dp
    private val ItemSpacing = 4.dp
    private val ItemMinWidth = 44.dp
    private val ItemHeight = 40.dp
    private val IconSize = 24.dp
    private val TitleMinWidth = 52.dp
    private val TitleMaxWidth = 200.dp
    private val TitleHorizontalPadding = 16.dp
    private val TitleFontSize = 16.sp
    private val RedDotDiameter = 6.dp
    private val RedDotOffset = 12.dp
    /**
     * These are the hard limits returned by maxVisibleItems and maxGroups; this object does not
     * enforce them itself.
     */
    private const val MaxVisibleItems = 6
    private const val MaxGroups = 3
    private const val OverflowContentDescription = "More"

    val cornerRadius: Dp
        get() = CornerRadius

    /**
     * Defers to the navigation bar's colour, so it must run inside a composition.
     */
    @Composable
    fun defaultColor(): Color = FloatingNavigationBarDefaults.color()

    val shadowElevation: Dp
        get() = ShadowElevation
    /**
     * Passes isDark straight through, so the light and dark backdrops match the navigation bar's.
     */
    fun backdropSpec(isDark: Boolean): MaterialBackdropSpec =
        FloatingNavigationBarDefaults.backdropSpec(isDark)

    val outSidePadding: PaddingValues
        get() = OutSidePadding
    val minHeight: Dp
        get() = MinHeight
    val compactWidthBreakpoint: Dp
        get() = CompactWidthBreakpoint
    val expandedWidthBreakpoint: Dp
        get() = ExpandedWidthBreakpoint
    val horizontalOutSidePaddingCompact: Dp
        get() = HorizontalOutSidePaddingCompact
    val horizontalOutSidePaddingMedium: Dp
        get() = HorizontalOutSidePaddingMedium
    val horizontalOutSidePaddingExpanded: Dp
        get() = HorizontalOutSidePaddingExpanded
    val minGroupSpacing: Dp
        get() = MinGroupSpacing
    val minGroupWidth: Dp
        get() = MinGroupWidth
    val capsuleHeight: Dp
        get() = CapsuleHeight
    val capsuleInnerPadding: Dp
        get() = CapsuleInnerPadding
    val itemSpacing: Dp
        get() = ItemSpacing
    val itemMinWidth: Dp
        get() = ItemMinWidth
    val itemHeight: Dp
        get() = ItemHeight
    val iconSize: Dp
        get() = IconSize
    val titleMinWidth: Dp
        get() = TitleMinWidth
    val titleMaxWidth: Dp
        get() = TitleMaxWidth
    val titleHorizontalPadding: Dp
        get() = TitleHorizontalPadding
    val titleFontSize: TextUnit
        get() = TitleFontSize
    val redDotDiameter: Dp
        get() = RedDotDiameter
    val redDotOffset: Dp
        get() = RedDotOffset
    val maxVisibleItems: Int
        get() = MaxVisibleItems
    val maxGroups: Int
        get() = MaxGroups

    /**
     * Because remember is keyed on both colours, it returns the same FloatingToolbarItemColors
     * until either argument changes. The defaults read COUITheme, so this must be called from a
     * composable.
     */
    @Composable
    fun itemColors(
        contentColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledContentColor: Color = COUITheme.colorScheme.disabledNeutral,
    ): FloatingToolbarItemColors = remember(contentColor, disabledContentColor) {
        FloatingToolbarItemColors(
            contentColor = contentColor,
            disabledContentColor = disabledContentColor,
        )
    }

    /**
     * The strict less-than checks put each breakpoint in the wider tier: 599.dp gives 16.dp,
     * 600.dp gives 24.dp, 839.dp gives 24.dp and 840.dp gives 40.dp.
     */
    fun horizontalOutSidePadding(width: Dp): Dp = when {
        width < CompactWidthBreakpoint -> HorizontalOutSidePaddingCompact
        width < ExpandedWidthBreakpoint -> HorizontalOutSidePaddingMedium
        else -> HorizontalOutSidePaddingExpanded
    }

    /**
     * Fixed text for the overflow control's accessibility label; it stays the same whatever the
     * locale.
     */
    val overflowContentDescription: String
        get() = OverflowContentDescription
}
