/*
 * Supplies a fixed 24 dp arrow size and an arrow color taken from the current theme's dragHandle
 * color.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object ExpandableGroupDefaults {
    val ArrowSize = 24.dp

    @Composable
    fun arrowColor(): Color = COUITheme.colorScheme.dragHandle
}
