/*
 * Defines the fixed measurements for chips and for their suggestion, close-icon and collapsable
 * variants, the text styles they use, and a factory for `ChipColors`. The size constants are plain
 * `Dp` and `PaddingValues` values, so they can be read outside composition. `textStyle`,
 * `suggestionTextStyle` and `chipColors` read `COUITheme` and therefore need a composable context.
 * `CornerRadius` of 16.dp is half of `MinHeight` of 32.dp, and suggestion chips keep the same
 * ratio with 14.dp over 28.dp, so a chip at its minimum height used with that radius has fully
 * rounded ends. `TextMaxWidth` of 200.dp sits below `MaxWidth` of 300.dp, which leaves room for
 * padding, icon and count.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Default values for [Chip] component.
 */
object ChipDefaults {
    /** Minimum width of a chip. */
    val MinWidth: Dp = 52.dp

    /** Minimum height of a chip. */
    val MinHeight: Dp = 32.dp

    /** Maximum width of a chip. */
    val MaxWidth: Dp = 300.dp

    /** Maximum width of text in a chip. */
    val TextMaxWidth: Dp = 200.dp

    /** Corner radius of a chip. */
    val CornerRadius: Dp = 16.dp

    /** Icon size in a chip. */
    val IconSize: Dp = 16.dp

    /** Spacing between icon and text. */
    val IconSpacing: Dp = 4.dp

    /** Inside padding of a chip. */
    val InsideMargin: PaddingValues = PaddingValues(horizontal = 12.dp)

    /** Minimum height for suggestion chips. */
    val SuggestionMinHeight: Dp = 28.dp

    /** Corner radius for suggestion chips. */
    val SuggestionCornerRadius: Dp = 14.dp

    /** Icon size for suggestion chips. */
    val SuggestionIconSize: Dp = 14.dp

    /** Icon size for close chip. */
    val CloseIconSize: Dp = 12.dp

    /** Start padding for close icon. */
    val CloseIconStartPadding: Dp = 8.dp

    /** End padding for close icon. */
    val CloseIconEndPadding: Dp = 8.dp

    /** Spacing between text and count. */
    val CountSpacing: Dp = 2.dp

    /** Size of collapsable chip. */
    val CollapsableSize: Dp = 28.dp

    /** Icon size for collapsable chip. */
    val CollapsableIconSize: Dp = 16.dp

    /**
     * Returns the text style for default chip text.
     */
    @Composable
    fun textStyle(): TextStyle = COUITheme.textStyles.bodyM

    /**
     * Returns the text style for suggestion chip text.
     */
    @Composable
    fun suggestionTextStyle(): TextStyle = COUITheme.textStyles.bodyXS

    /**
     * Returns the colors for chip.
     */
    @Composable
    fun chipColors(
        containerColor: Color = COUITheme.colorScheme.container8,
        selectedContainerColor: Color = COUITheme.colorScheme.primary,
        disabledContainerColor: Color = COUITheme.colorScheme.container8,
        selectedDisabledContainerColor: Color = COUITheme.colorScheme.disable,
        contentColor: Color = COUITheme.colorScheme.labelPrimary,
        selectedContentColor: Color = COUITheme.colorScheme.onPrimary,
        disabledContentColor: Color = COUITheme.colorScheme.disabledChipText,
        selectedDisabledContentColor: Color = COUITheme.colorScheme.disabledOnPrimaryButton,
        countColor: Color = COUITheme.colorScheme.labelSecondary,
        closeIconColor: Color = COUITheme.colorScheme.labelSecondary
    ): ChipColors = remember(
        containerColor, selectedContainerColor, disabledContainerColor,
        selectedDisabledContainerColor, contentColor, selectedContentColor,
        disabledContentColor, selectedDisabledContentColor, countColor, closeIconColor
    ) {
        // The object is rebuilt only when one of the ten `remember` keys changes, and every
        // parameter must stay in that key list or an overridden color could be ignored. The colors
        // cover four combinations of selected and disabled for both container and content, plus
        // the count and close-icon colors. By default `containerColor` and
        // `disabledContainerColor` are both `container8`, so an unselected disabled chip differs
        // from an enabled one only through `disabledContentColor` unless the caller overrides it.
        ChipColors(
            containerColor = containerColor,
            selectedContainerColor = selectedContainerColor,
            disabledContainerColor = disabledContainerColor,
            selectedDisabledContainerColor = selectedDisabledContainerColor,
            contentColor = contentColor,
            selectedContentColor = selectedContentColor,
            disabledContentColor = disabledContentColor,
            selectedDisabledContentColor = selectedDisabledContentColor,
            countColor = countColor,
            closeIconColor = closeIconColor
        )
    }
}
