/*
 * Supplies the accessory's default size and icon tint; the tint reads the COUITheme color scheme,
 * so call it during composition.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUITheme

object FloatingAccessoryNavigationBarDefaults {
    val AccessorySize: Dp = 56.dp

    @Composable
    fun iconTint(): Color = COUITheme.colorScheme.labelPrimary
}
