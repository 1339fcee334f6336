/*
 * Defaults of list popups: where they open against their anchor, their least width and their fill.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object ListPopupDefaults {
    val dropdownPositionProvider: PopupPositionProvider = DropdownPopupPositionProvider
    val minWidth: Dp = 160.dp

    @Composable
    fun backgroundColor(): Color = COUITheme.colorScheme.surface
}
