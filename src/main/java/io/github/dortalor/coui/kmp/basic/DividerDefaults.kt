/*
 * Divider defaults: the theme's divider colour, a hairline thickness and the inset that keeps a
 * divider inside a card's rounded edges.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object DividerDefaults {
    val thickness: Dp = 0.5.dp
    val cardInset: Dp = 16.dp
    val dividerColor: Color
        @Composable get() = COUITheme.colorScheme.divider
}
