/*
 * Defaults of the preference rows: the list preference's sheet and colours, the category header's
 * widget height and text style by title type, the loading category's colours and margins, and the
 * edit-text preference's field.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Sizes of the list preference's selection sheet and its rows.
 */
object ListPreferenceDefaults {
    /**
     * 16 dp horizontally, no vertical inside margin.
     */
    val panelInsideMargin: DpSize = DpSize(16.dp, 0.dp)
    val buttonBarTopPadding: Dp = 8.dp
    val buttonBarBottomPadding: Dp = 24.dp
    val checkIconSize: Dp = 24.dp
    val panelItemMinHeight: Dp = 56.dp
    val panelItemVerticalPadding: Dp = 12.dp
    val panelItemIndicatorSpacing: Dp = 16.dp
    val panelItemSummarySpacing: Dp = 2.dp

    /**
     * The remember is keyed on all six colours: the same colours give back the same instance
     * across recompositions, and a change in any one builds a new one.
     */
    @Composable
    fun listPreferenceColors(
        selectedIndicatorColor: Color = COUITheme.colorScheme.primary,
        disabledSelectedIndicatorColor: Color = COUITheme.colorScheme.disable,
        itemTextColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledItemTextColor: Color = COUITheme.colorScheme.disabledNeutral,
        itemSummaryColor: Color = COUITheme.colorScheme.labelSecondary,
        disabledItemSummaryColor: Color = COUITheme.colorScheme.disabledNeutral,
    ): ListPreferenceColors = remember(
        selectedIndicatorColor, disabledSelectedIndicatorColor, itemTextColor, disabledItemTextColor,
        itemSummaryColor, disabledItemSummaryColor,
    ) {
        ListPreferenceColors(
            selectedIndicatorColor, disabledSelectedIndicatorColor, itemTextColor, disabledItemTextColor,
            itemSummaryColor, disabledItemSummaryColor,
        )
    }
}

object PreferenceCategoryDefaults {
    /**
     * Small gives 20 dp; null, the regular type, gives 24 dp.
     */
    fun widgetMinHeight(titleType: PreferenceCategoryTitleType?): Dp =
        if (titleType == PreferenceCategoryTitleType.Small) 20.dp else 24.dp

    /**
     * Small gives bodyXS, else bodyS. This is the trailing widget's text, not the title style that
     * PreferenceCategoryRow picks.
     */
    @Composable
    fun widgetTextStyle(titleType: PreferenceCategoryTitleType?): TextStyle =
        if (titleType == PreferenceCategoryTitleType.Small) COUITheme.textStyles.bodyXS else COUITheme.textStyles.bodyS
}

object LoadingPreferenceCategoryDefaults {
    val loadingTextSpacing: Dp = 8.dp

    @Composable
    fun titleColor(titleType: PreferenceCategoryTitleType?): Color =
        if (titleType == PreferenceCategoryTitleType.Small) COUITheme.colorScheme.labelSecondary else COUITheme.colorScheme.labelPrimary

    @Composable
    fun loadingTextColor(): Color = COUITheme.colorScheme.labelTertiary

    /**
     * Only the start margin depends on the type. For example, null gives start 16, top 12, end 16,
     * bottom 4 dp, and Large makes the start 24 dp.
     */
    fun insideMargin(marginStartType: PreferenceCategoryMarginStartType?): PaddingValues = PaddingValues(
        start = if (marginStartType == PreferenceCategoryMarginStartType.Large) 24.dp else 16.dp,
        top = 12.dp,
        end = 16.dp,
        bottom = 4.dp,
    )
}

/**
 * Margins and minimum height of the edit-text preference's input field.
 */
object EditTextPreferenceDefaults {
    val fieldHorizontalMargin: Dp = 24.dp
    val fieldBottomMargin: Dp = 16.dp
    val fieldMinHeight: Dp = 48.dp
}
