/*
 * Supplies the sizes, text style, colors and backdrop material parameters for the segmented
 * button. When the caller passes no color, the defaults switch between light and dark presets
 * based on COUITheme.colorScheme.isDark, and the result is cached with remember. The two
 * MaterialBackdropSpec presets are built once and shared by every caller. backdropSpec is a plain
 * function that takes isDark as an argument, so it works outside composition.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.MaterialBackdropSpec
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 分段按钮的默认参数.
 */
object SegmentButtonDefaults {

    /** 分段按钮组件高度 */
    val Height: Dp = 40.dp
    /**
     * Compact height, between MinHeight and Height.
     */
    val HeightSmall: Dp = 32.dp
    /**
     * Lower bound, below both Height (40.dp) and HeightSmall (32.dp).
     */
    val MinHeight: Dp = 28.dp

    /** 内边距 */
    val Padding: Dp = 4.dp
    /**
     * Half of Padding.
     */
    val PaddingSmall: Dp = 2.dp

    /** 水平内边距 */
    val SegmentPaddingHorizontal: Dp = 12.dp
    val SegmentMinWidth: Dp = 52.dp

    /** 亮/暗主题下的背景、指示器、阴影颜色及 backdrop 材质 blend 参数 */
    private val BackgroundLight = Color(0x0F000000)
    private val BackgroundDark = Color(0x1FFFFFFF)
    private val IndicatorLight = Color(0xB2FFFFFF)
    private val IndicatorDark = Color(0x33FFFFFF)
    private val ShadowLight = Color(0x0D000000)
    private val ShadowDark = Color(0x14000000)
    /**
     * Used as the default shadow end color in both themes. Only the start color of the shadow
     * changes with the theme.
     */
    private val ShadowEnd = Color(0x03000000)
    /**
     * Both presets use a blur of 25f and Luminosity blending. The light preset uses ColorDodge for
     * its highlight.
     */
    private val BackdropLight = MaterialBackdropSpec(
        blurRadiusPx = 25f,
        layer1 = Color(0x7F333333),
        mode1 = BlendMode.ColorDodge,
        layer2 = Color(0x99EFEFEF),
        mode2 = BlendMode.Luminosity,
    )
    /**
     * Differs from the light preset only in its two colors and in using Overlay instead of
     * ColorDodge for the highlight.
     */
    private val BackdropDark = MaterialBackdropSpec(
        blurRadiusPx = 25f,
        layer1 = Color(0x7F7F7F7F),
        mode1 = BlendMode.Overlay,
        layer2 = Color(0x99262626),
        mode2 = BlendMode.Luminosity,
    )

    /** 文本样式 */
    @Composable
    fun textStyle(): TextStyle = COUITheme.textStyles.buttonM

    /** 颜色 */
    @Composable
    fun segmentButtonColors(
        backgroundColor: Color = if (isDarkScheme()) BackgroundDark else BackgroundLight,
        indicatorColor: Color = if (isDarkScheme()) IndicatorDark else IndicatorLight,
        selectedTextColor: Color = COUITheme.colorScheme.labelPrimary,
        unselectedTextColor: Color = COUITheme.colorScheme.labelPrimary,
        indicatorShadowColor: Color = if (isDarkScheme()) ShadowDark else ShadowLight,
        indicatorShadowEndColor: Color = ShadowEnd,
    ): SegmentButtonColors = remember(
        backgroundColor,
        indicatorColor,
        selectedTextColor,
        unselectedTextColor,
        indicatorShadowColor,
        indicatorShadowEndColor,
    ) {
        // Keyed on all six colors, so a theme switch that changes any default produces a new
        // instance. Unchanged colors reuse the cached one.
        SegmentButtonColors(
            backgroundColor = backgroundColor,
            indicatorColor = indicatorColor,
            selectedTextColor = selectedTextColor,
            unselectedTextColor = unselectedTextColor,
            indicatorShadowColor = indicatorShadowColor,
            indicatorShadowEndColor = indicatorShadowEndColor,
        )
    }

    /** 按亮/暗主题返回 backdrop 材质参数。 */
    fun backdropSpec(isDark: Boolean): MaterialBackdropSpec =
        if (isDark) BackdropDark else BackdropLight

    /**
     * This is composable because it reads COUITheme.colorScheme. That is why backdropSpec, which
     * is not composable, takes isDark as an explicit argument instead of calling it. Default
     * parameters call it on every call, so the defaults follow the current theme.
     */
    @Composable
    private fun isDarkScheme(): Boolean = COUITheme.colorScheme.isDark()
}
