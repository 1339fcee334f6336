/*
 * Supplies the fixed sizes, spacing, line limits and text styles for the search-history block,
 * plus two composable helpers that read the window and the theme. insideMargin chooses the
 * horizontal padding from the window width and caches the result per side of the 600.dp
 * breakpoint. searchHistoryColors takes seven theme-based colors and returns them as one
 * SearchHistoryColors that is rebuilt only when a color changes. The folded state is capped at 8
 * lines, while the expanded state has no real line cap (Int.MAX_VALUE).
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 搜索历史组件的默认参数.
 */
object SearchHistoryDefaults {
    /** 折叠态允许占用的最大行数. */
    val MaxLinesFolded: Int = 8

    /** 展开态允许展示的最大行数. */
    val MaxLinesExpanded: Int = Int.MAX_VALUE

    /** 窄窗口 (< 600.dp) 时的水平内边距. */
    val HorizontalPadding: Dp = 16.dp

    /** 宽窗口 (>= 600.dp) 时的水平内边距. */
    val HorizontalPaddingWide: Dp = 20.dp

    /** 宽窗口断点. */
    val WideWindowWidth: Dp = 600.dp

    /** 顶部内边距. */
    val TopPadding: Dp = 16.dp

    /** 底部内边距. */
    val BottomPadding: Dp = 32.dp

    /** 标题行垂直内边距. */
    val TitleVerticalPadding: Dp = 7.dp

    /** "清空历史" 图标尺寸. */
    val ClearIconSize: Dp = 18.dp

    /** "清空历史" 触摸反馈波纹半径. */
    val ClearPressRadius: Dp = 24.dp

    /** 历史项区域与标题行之间的顶部间距. */
    val FlowTopMargin: Dp = 8.dp

    /** 历史项间距 / 折行间距. */
    val ItemSpacing: Dp = 8.dp
    /**
     * Kept equal to ItemSpacing, so the gap between chips in a row matches the gap between wrapped
     * rows.
     */
    val LineSpacing: Dp = 8.dp

    /** 单个历史项固定高度. */
    val ChipHeight: Dp = 28.dp

    /** 单个历史项最小 / 最大宽度. */
    val ChipMinWidth: Dp = 52.dp
    /**
     * Together with ChipMinWidth this gives a 52.dp to 300.dp range for the chip, which is wider
     * than the 200.dp label limit below.
     */
    val ChipMaxWidth: Dp = 300.dp

    /** 历史项标签最大可用宽度. */
    val ChipTextMaxWidth: Dp = 200.dp

    /** 历史项水平内边距. */
    val ChipHorizontalPadding: Dp = 12.dp

    /** "切换更多" 图标尺寸. */
    val ToggleIconSize: Dp = 16.dp

    /** 按当前窗口宽度计算 inside margin. */
    @Composable
    fun insideMargin(): PaddingValues {
        // The comparison uses >=, so a window exactly 600.dp wide counts as wide. For example,
        // 599.dp gives 16.dp of horizontal padding and 600.dp gives 20.dp.
        val isWideWindow = LocalWindowInfo.current.containerDpSize.width >= WideWindowWidth
        // The key is the boolean, not the width itself. A new PaddingValues is built only when the
        // window crosses the breakpoint, not on every width change.
        return remember(isWideWindow) {
            val horizontal = if (isWideWindow) HorizontalPaddingWide else HorizontalPadding
            // Only start and end depend on the window width. Top (16.dp) and bottom (32.dp) are
            // the same in every case.
            PaddingValues(
                start = horizontal,
                top = TopPadding,
                end = horizontal,
                bottom = BottomPadding,
            )
        }
    }

    /** 标题文本样式. */
    @Composable
    fun titleTextStyle(): TextStyle = COUITheme.textStyles.buttonM

    /** 历史项标签文本样式. */
    @Composable
    fun chipTextStyle(): TextStyle = COUITheme.textStyles.bodyXS

    /** 收集颜色为一个带 remember 的数据类. */
    @Composable
    fun searchHistoryColors(
        titleColor: Color = COUITheme.colorScheme.labelPrimary,
        clearIconColor: Color = COUITheme.colorScheme.labelSecondary,
        clearPressColor: Color = COUITheme.colorScheme.press,
        chipColor: Color = COUITheme.colorScheme.container8,
        chipContentColor: Color = COUITheme.colorScheme.labelPrimary,
        toggleButtonColor: Color = COUITheme.colorScheme.container8,
        toggleIconColor: Color = COUITheme.colorScheme.labelSecondary,
    ): SearchHistoryColors {
        // All seven colors are keys. If they stay the same across recompositions, callers get the
        // same instance back; if any one changes, a new one is built.
        return remember(
            titleColor, clearIconColor, clearPressColor, chipColor,
            chipContentColor, toggleButtonColor, toggleIconColor,
        ) {
            SearchHistoryColors(
                titleColor = titleColor,
                clearIconColor = clearIconColor,
                clearPressColor = clearPressColor,
                chipColor = chipColor,
                chipContentColor = chipContentColor,
                toggleButtonColor = toggleButtonColor,
                toggleIconColor = toggleIconColor,
            )
        }
    }
}
