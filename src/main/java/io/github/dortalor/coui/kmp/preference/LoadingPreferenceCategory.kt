/*
 * Renders a preference category header whose end slot shows either a loading state or
 * caller-supplied content. It passes the title, colour, margins and title type to
 * PreferenceCategoryRow and fills that row's trailing slot itself. Several defaults are worked out
 * from titleType and marginStartType.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow

import io.github.dortalor.coui.kmp.basic.ProgressIndicatorDefaults
import io.github.dortalor.coui.kmp.basic.RotatingProgressIndicator
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.preference.internal.PreferenceCategoryRow

/**
 * The titleColor and insideMargin defaults are computed from titleType and marginStartType.
 * Passing explicit values for those colours or margins overrides them, and the types still control
 * the row and widget styling.
 */
@Composable
fun LoadingPreferenceCategory(
    title: String,
    modifier: Modifier = Modifier,
    loading: Boolean = true,
    loadingText: String? = null,
    titleType: PreferenceCategoryTitleType? = PreferenceCategoryTitleType.Small,
    marginStartType: PreferenceCategoryMarginStartType? = PreferenceCategoryMarginStartType.Large,
    titleColor: Color = LoadingPreferenceCategoryDefaults.titleColor(titleType),
    loadingTextColor: Color = LoadingPreferenceCategoryDefaults.loadingTextColor(),
    indicatorColor: Color = ProgressIndicatorDefaults.rotatingProgressIndicatorColor(),
    insideMargin: PaddingValues = LoadingPreferenceCategoryDefaults.insideMargin(marginStartType),
    endContent: (@Composable RowScope.() -> Unit)? = null,
) {
    PreferenceCategoryRow(
        title = title,
        titleColor = titleColor,
        insideMargin = insideMargin,
        modifier = modifier,
        titleType = titleType,
    ) {
        // While loading, the optional text and a spinner replace the end content.
        if (loading) {
            // Weight with fill = false lets this group shrink to the space left beside the title
            // without stretching past its content. The minimum height comes from widgetMinHeight
            // for the same titleType.
            Row(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .heightIn(min = PreferenceCategoryDefaults.widgetMinHeight(titleType)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both null and "" skip the text, leaving only the spinner with no extra end
                // padding.
                if (!loadingText.isNullOrEmpty()) {
                    // Inside the group the text takes the weight and the spinner has a fixed size,
                    // so long text wraps to two lines and then ellipsizes rather than pushing the
                    // spinner out.
                    Text(
                        text = loadingText,
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .padding(end = LoadingPreferenceCategoryDefaults.loadingTextSpacing),
                        color = loadingTextColor,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = PreferenceCategoryDefaults.widgetTextStyle(titleType),
                    )
                }
                // Always uses the small size, ring diameter and stroke width, whatever the
                // titleType.
                RotatingProgressIndicator(
                    color = indicatorColor,
                    size = ProgressIndicatorDefaults.SmallRotatingProgressIndicatorSize,
                    ringDiameter = ProgressIndicatorDefaults.SmallRotatingProgressIndicatorRingDiameter,
                    strokeWidth = ProgressIndicatorDefaults.SmallRotatingProgressIndicatorStrokeWidth,
                )
            }
        } else if (endContent != null) {
            // When not loading and endContent is null, the end slot stays empty. Supplied content
            // gets the same shrink-only weight as the loading group.
            Row(
                modifier = Modifier.weight(1f, fill = false),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                endContent()
            }
        }
    }
}
