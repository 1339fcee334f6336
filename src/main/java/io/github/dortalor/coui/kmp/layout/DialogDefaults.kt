/*
 * Collects the fixed sizes, margins and theme colors that dialog layouts share, plus two
 * composable queries that size dialogs from the current window. isLargeScreen and titleMaxHeight
 * read LocalWindowInfo, so they must be called during composition and follow changes in container
 * size.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object DialogDefaults {

    val CustomContentPaddingBottom: Dp = 8.dp
    val CornerRadius: Dp = 45.dp
    val MaxWidth: Dp = 360.dp
    val MaxHeight: Dp = 600.dp
    val outsideMargin: DpSize = DpSize(16.dp, 32.dp)
    
    /** 底部导航栏预留边距 */
    val MarginBottomWithNavigationBar: Dp = 60.dp
    
    val insideMargin: DpSize = DpSize(24.dp, 24.dp)
    val ButtonBarMinHeight: Dp = 44.dp
    val ButtonBarInsideMargin: PaddingValues = PaddingValues(12.dp, 4.dp)

    @Composable
    internal fun isLargeScreen(): Boolean {
        val containerSize = LocalWindowInfo.current.containerDpSize
        val width = containerSize.width
        val height = containerSize.height
        // Tests with width as the first side and again with height as the first side, so a 1000 x
        // 500 window passes through the first call and a 500 x 1000 window through the second.
        return width.isExpandedWindow(height) || height.isExpandedWindow(width)
    }

    // Expanded when at least 840 x 480, unless the window is tall and narrower than 960
    private fun Dp.isExpandedWindow(other: Dp): Boolean {
        // Tracing this=850 and other=920, both minimums hold but all three last clauses fail, so
        // the result is false.
        return this >= 840.dp &&
            other >= 480.dp &&
            (other < 900.dp || other <= this || this >= 960.dp)
    }

    /** 获取根据屏幕高度适配的标题最大高度 */
    @Composable
    internal fun titleMaxHeight(): Dp {
        val height = LocalWindowInfo.current.containerDpSize.height
        return when {
            height >= 560.dp -> 160.dp
            height >= 300.dp -> 120.dp
            else -> 80.dp
        }
    }

    @Composable
    fun titleColor(): Color = COUITheme.colorScheme.labelPrimary

    @Composable
    fun summaryColor(): Color = COUITheme.colorScheme.labelSecondary
    @Composable
    fun backgroundColor(): Color = COUITheme.colorScheme.surface
}
