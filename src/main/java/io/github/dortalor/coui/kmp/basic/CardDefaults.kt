/*
 * Holds the default card styling: a corner radius from the theme's round-corner scale, zero inner
 * padding, and the shadow blur, color and offset. shadow() packs any overrides of those values,
 * plus an emission angle and per-edge hide flags, into a CardShadow. defaultColors() reads the
 * theme's card background, primary label and pressed colors during composition and returns them as
 * a CardColors.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 *  卡片默认配置
 */
object CardDefaults {

    /**
     * 默认圆角半径
     */
    val cornerRadius: Dp = COUIRoundCorner.Normal.XL

    /**
     * 内部边距
     */
    val insideMargin = PaddingValues(0.dp)

    /**
     * 阴影： 模糊半径
     */
    val shadowSize: Dp = 12.dp

    /**
     * 阴影： 颜色
     */
    val shadowColor: Color = Color.Black

    /**
     * 阴影： 偏移
     */
    val shadowOffset: Dp = 2.dp

    /**
     * 生成阴影配置
     * @param size     模糊半径
     * @param color    颜色
     * @param offset   偏移
     * @param angle    发出阴影的角度
     * @param hideLeft  隐藏左边阴影
     * @param hideTop   隐藏顶部阴影
     * @param hideRight 隐藏右边阴影
     * @param hideBottom 隐藏底部阴影
     */
    fun shadow(
        size: Dp = shadowSize,
        color: Color = shadowColor,
        offset: Dp = shadowOffset,
        angle: Int = 0,
        hideLeft: Boolean = false,
        hideTop: Boolean = false,
        hideRight: Boolean = false,
        hideBottom: Boolean = false
    ): CardShadow {
        // Every argument passes through unchanged, so a call with no arguments gives a 12.dp black
        // shadow offset by 2.dp at angle 0 with all four edges shown.
        return CardShadow(
            size = size,
            color = color,
            offset = offset,
            angle = angle,
            hideLeft = hideLeft,
            hideTop = hideTop,
            hideRight = hideRight,
            hideBottom = hideBottom,
        )
    }

    /**
     * 默认卡片颜色
     */
    @Composable
    fun defaultColors(
        color: Color = COUITheme.colorScheme.cardBackground,
        contentColor: Color = COUITheme.colorScheme.labelPrimary,
        pressedColor: Color = COUITheme.colorScheme.cardPressed,
    ): CardColors {
        // Keyed on the three colors, so the same CardColors instance is returned across
        // recompositions until one of them changes, such as after a theme switch.
        return remember(color, contentColor, pressedColor) {
            CardColors(color, contentColor, pressedColor)
        }
    }
}
