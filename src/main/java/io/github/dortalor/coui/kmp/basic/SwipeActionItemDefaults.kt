/*
 * Holds the swipe action item's fixed dimensions, including its fast-delete distances, action
 * width and padding, and rounded-rectangle corner, gap and margins. It also has composable helpers
 * for text style and colors taken from COUITheme.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme

object SwipeActionItemDefaults {
    val FastDeleteOverSlide = 48.dp
    val FastDeleteQuickSlop = 30.dp
    val ActionMinWidth = 80.dp
    val ActionTextPadding = 12.dp
    val RoundRectCornerRadius = COUIRoundCorner.M
    val RoundRectActionGap = 4.dp
    val RoundRectStartMargin = 8.dp
    val RoundRectEndMargin = 12.dp
    /**
     * The bodyXL style with its font size changed to 15 sp.
     */
    @Composable fun textStyle() = COUITheme.textStyles.bodyXL.copy(fontSize = 15.sp)
    /**
     * Remembered on both colors, so the same instance is kept until either one changes.
     */
    @Composable
    fun swipeActionItemColors(
        containerColor: Color = COUITheme.colorScheme.error,
        contentColor: Color = COUITheme.colorScheme.onError,
    ) = remember(containerColor, contentColor) {
        SwipeActionItemColors(containerColor, contentColor)
    }
}
