/*
 * The five layouts of the labelled spinner (large or small ring, no label, label beside or below)
 * and their sizes, spacings and label colour.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

enum class CompProgressIndicatorType { Large, Small, SmallWithTextHorizontal, LargeWithTextVertical, SmallWithTextVertical }

object CompProgressIndicatorDefaults {
    val largeSize: Dp = 28.dp
    val smallSize: Dp = 16.dp
    val horizontalTextSpacing: Dp = 8.dp
    val largeVerticalTextSpacing: Dp = 12.dp
    val smallVerticalTextSpacing: Dp = 8.dp
    val verticalTextBottomMargin: Dp = 4.dp
    val verticalTextMinWidth: Dp = 64.dp

    @Composable
    fun textColor(): Color = COUITheme.colorScheme.labelSecondary
}
