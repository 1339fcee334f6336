/*
 * Holds constant sizes, spacings, font sizes and alpha values for a navigation rail; nothing here
 * reads the theme, so it can be used outside composition.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object NavigationRailDefaults {
    val MinWidth = 72.dp
    val VerticalPadding = 24.dp
    val HeaderSpacing = 24.dp
    val MinItemSpacing = 8.dp
    /**
     * A plain fraction between 0 and 1, not a Dp.
     */
    val ItemAreaFraction = 0.4f
    val IconSize = 24.dp
    val IconTextSpacing = 2.dp
    val ItemVerticalPadding = 12.dp
    val LabelFontSize = 10.dp
    val TextOnlyFontSize = 14.sp
    val TextOnlyVerticalPadding = 4.dp
    val SelectedPressedAlpha = 0.5f
    val UnselectedPressedAlpha = 0.6f
    val UnselectedAlpha = 0.4f
}
