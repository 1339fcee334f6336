/*
 * Gathers size, spacing and breakpoint constants for the floating edit toolbar and its items, many
 * in paired vertical and horizontal variants. Container colour, backdrop spec and shadow elevation
 * come straight from FloatingNavigationBarDefaults, so the toolbar's surface matches the
 * navigation bar's. itemColors builds the content-colour holder from the theme's primary label and
 * disabled-neutral colours unless callers pass their own.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.MaterialBackdropSpec
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme

object FloatingEditToolbarDefaults {
    val CornerRadius = COUIRoundCorner.full
    val MinHeight = 88.dp
    val CompactWidthBreakpoint = 600.dp
    val ExpandedWidthBreakpoint = 840.dp
    val HorizontalOutSidePaddingCompact = 16.dp
    val HorizontalOutSidePaddingMedium = 24.dp
    val HorizontalOutSidePaddingExpanded = 40.dp
    val HeightCompact = 56.dp
    val HeightMediumLarge = 44.dp
    val InnerPaddingVertical = 12.dp
    val InnerPaddingHorizontal = 10.dp
    val ItemSpacing = 8.dp
    val ItemMaxWidthVertical = 70.dp
    val ItemMaxWidthHorizontal = 98.dp
    val SingleItemWidthVertical = 148.dp
    val SingleItemWidthHorizontal = 152.dp
    val ItemHeightVertical = 48.dp
    val ItemHeightHorizontal = 40.dp
    val IconSize = 24.dp
    val IconTopPadding = 4.dp
    val LabelTopSpacing = 2.dp
    val IconLabelSpacingHorizontal = 4.dp
    val LabelTextSizeVertical = 10.dp
    val LabelTextSizeHorizontal = 14.dp
    val ShadowElevation = FloatingNavigationBarDefaults.shadowElevation

    @Composable
    fun color(): Color = FloatingNavigationBarDefaults.color()

    /**
     * isDark is passed through unchanged, so this object adds no backdrop settings of its own.
     */
    fun backdropSpec(isDark: Boolean): MaterialBackdropSpec = FloatingNavigationBarDefaults.backdropSpec(isDark)

    @Composable
    fun itemColors(
        contentColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledContentColor: Color = COUITheme.colorScheme.disabledNeutral
    ): FloatingEditToolbarColors {
        // Keying remember on both colours keeps one FloatingEditToolbarColors instance across
        // recompositions and rebuilds it only when either colour changes.
        return remember(contentColor, disabledContentColor) {
            FloatingEditToolbarColors(
                contentColor = contentColor,
                disabledContentColor = disabledContentColor
            )
        }
    }
}
