/*
 * Supplies fixed list dialog dimensions and a composable factory for ListDialogColors. The factory
 * defaults each color to an entry of COUITheme's color scheme. It caches the result with remember,
 * so recompositions reuse one instance until any of the five colors changes.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import io.github.dortalor.coui.kmp.theme.COUITheme

public object ListDialogDefaults {
    public val ListPanelMarginTop: Dp = 16.dp
    public val SummaryMaxHeight: Dp = 60.dp
    public val ItemSummaryFontSize: TextUnit = 12.sp
    /**
     * An em line height scales with the font size, so with 12.sp summary text this gives a line
     * height of 16.2.sp.
     */
    public val ItemSummaryLineHeight: TextUnit = 1.35.em
    public val ChoiceItemMinHeight: Dp = 48.dp
    public val ChoiceItemPaddingHorizontal: Dp = 24.dp
    public val ChoiceItemPaddingVertical: Dp = 10.dp
    public val ChoiceItemTextMarginEnd: Dp = 16.dp
    public val ChoiceItemIconMarginEnd: Dp = 16.dp
    public val ChoiceItemIconPaddingVertical: Dp = 20.dp
    public val ChoiceItemSummarySpacing: Dp = 2.dp
    public val ChoiceListPaddingBottom: Dp = 16.dp

    /**
     * Must be called during composition, because remember needs a composition; the default
     * arguments read the current theme's color scheme.
     */
    @Composable
    public fun listDialogColors(
        textColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledTextColor: Color = COUITheme.colorScheme.disabledNeutral,
        summaryColor: Color = COUITheme.colorScheme.labelSecondary,
        disabledSummaryColor: Color = COUITheme.colorScheme.disabledNeutral,
        dividerColor: Color = COUITheme.colorScheme.divider,
    ): ListDialogColors = remember(
        textColor,
        disabledTextColor,
        summaryColor,
        disabledSummaryColor,
        dividerColor,
    ) {
        ListDialogColors(
            textColor = textColor,
            disabledTextColor = disabledTextColor,
            summaryColor = summaryColor,
            disabledSummaryColor = disabledSummaryColor,
            dividerColor = dividerColor,
        )
    }
}
