/*
 * Holds the sizes, breakpoints and style helpers for a full-page statement screen. Spacing values
 * are plain constants. titleMaxHeight and primaryButtonWidth pick a tier from the window or
 * available size. The two composable helpers build style objects and remember them for the given
 * colors, so recompositions reuse them.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 隐私政策/用户协议等独立页的默认值。
 */
object FullPageStatementDefaults {
    // ── 布局 ──
    val TitleMarginTop = 12.dp
    val TitleMarginBottom = 12.dp
    val TitleMarginHorizontal = 24.dp
    val ContentPadding = PaddingValues(start = 24.dp, top = 12.dp, end = 24.dp, bottom = 14.dp)
    val ScrollFadeLength = 32.dp

    // ── 说明文 ──
    /** 说明文的最大高度。 */
    val StatementMaxHeight = 248.dp
    /** 标题上/下边距（短窗口缩小）。 */
    val TitleMarginShort = 3.dp
    /** 短窗口高度阈值。 */
    val ShortWindowHeight = 300.dp

    // ── 批准按钮 ──
    val PrimaryButtonMarginTop = 20.dp
    val PrimaryButtonMarginBottom = 16.dp
    val PrimaryButtonMarginTopShort = 10.dp
    val PrimaryButtonMarginBottomShort = 8.dp

    // ── 横屏 ──
    /** 小横屏的最小宽度阈值。 */
    val SmallLandSmallestWidth = 480.dp
    val LandButtonHeight = 44.dp
    val LandButtonMarginHorizontal = 37.dp
    val LandButtonSpacing = 8.dp
    val LandButtonMarginTop = 16.dp
    val LandButtonMarginBottom = 24.dp
    val SecondaryButtonMarginBottom = 24.dp

    // ── 批准按钮宽度 ──
    val PrimaryButtonWidthCompact = 174.dp
    val PrimaryButtonWidthMedium = 220.dp
    val PrimaryButtonWidthExpanded = 280.dp
    val MediumWidthThreshold = 300.dp
    val ExpandedWidthThreshold = 600.dp

    // ── 标题高度梯度，按可用高度选档 ──
    fun titleMaxHeight(windowHeight: Dp): Dp = when {
        // Thresholds are checked from largest to smallest and the first match wins, so a 400dp
        // window gets 120dp, exactly 300dp also gets 120dp, and anything lower gets 80dp.
        windowHeight >= 560.dp -> 160.dp
        windowHeight >= 300.dp -> 120.dp
        else -> 80.dp
    }

    // ── 批准按钮最大宽度，按可用宽度选档 ──
    fun primaryButtonWidth(availableWidth: Dp): Dp = when {
        // Thresholds are inclusive: 600dp gives 280dp, 450dp gives 220dp, and 299dp gives 174dp.
        availableWidth >= ExpandedWidthThreshold -> PrimaryButtonWidthExpanded
        availableWidth >= MediumWidthThreshold -> PrimaryButtonWidthMedium
        else -> PrimaryButtonWidthCompact
    }

    /** 链接样式：链接色，按下时 30% 不透明度。 */
    @Composable
    fun linkStyles(color: Color = COUITheme.colorScheme.link): TextLinkStyles =
        remember(color) {
            // copy replaces the color's alpha instead of scaling it, so a pressed link is about
            // 30% opaque whatever the input alpha was.
            TextLinkStyles(
                style = SpanStyle(color = color),
                pressedStyle = SpanStyle(color = color.copy(alpha = LinkPressedAlpha)),
            )
        }

    /** 标题、正文与次要按钮的颜色。 */
    @Composable
    fun fullPageStatementColors(
        titleColor: Color = COUITheme.colorScheme.labelPrimary,
        contentColor: Color = COUITheme.colorScheme.labelSecondary,
        secondaryButtonColor: Color = COUITheme.colorScheme.primary,
    ): FullPageStatementColors =
        remember(titleColor, contentColor, secondaryButtonColor) {
            // A new object is built only when one of the three colors changes.
            FullPageStatementColors(titleColor, contentColor, secondaryButtonColor)
        }

    /**
     * 77 out of 255 is about 0.302, which is the 30% pressed opacity.
     */
    private const val LinkPressedAlpha = 77f / 255f // 0x4D
}
