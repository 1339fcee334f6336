/*
 * Holds list dialog item colors; text and summary each pick their enabled or disabled color from
 * the item's enabled flag.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.ui.graphics.Color

/**
 * As a data class, two instances with equal colors compare equal.
 */
public data class ListDialogColors(
    public val textColor: Color,
    public val disabledTextColor: Color,
    public val summaryColor: Color,
    public val disabledSummaryColor: Color,
    public val dividerColor: Color,
) {
    internal fun textColor(enabled: Boolean): Color = if (enabled) textColor else disabledTextColor

    internal fun summaryColor(enabled: Boolean): Color = if (enabled) summaryColor else disabledSummaryColor
}
