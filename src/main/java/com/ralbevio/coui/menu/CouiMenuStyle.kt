/*
 * Carries the menu's visual settings through a static composition local that Menu must provide,
 * plus an optional spotlight diagnostic callback local that defaults to null. Consumers such as
 * couiMenuSpotlight read these locals instead of taking parameters. Two derived properties turn
 * the optional overrides into effective values. isDark prefers the explicit dark flag, so with
 * dark = null a surface whose luminance is 0.2 counts as dark and one at 0.8 counts as light.
 * resolvedRadius defers to resolveCouiCornerRadius, which receives Dp.Unspecified when no radius
 * was set.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

import com.ralbevio.coui.checkbox.CouiCheckboxColors
import com.ralbevio.coui.shape.resolveCouiCornerRadius

/**
 * 菜单内部样式（颜色/形状/圆角等），由 Menu 提供。
 *
 * [radius] 为 Dp.Unspecified 表示未显式指定；有效圆角由 [resolvedRadius] 结合 [shape] 与 [radius] 得出。
 */
data class CouiMenuStyle(
    val colors: CouiMenuColors,
    val shape: Shape,                       // 菜单体圆角
    val itemShape: Shape,                   // 菜单项圆角
    val checkboxShape: Shape,               // 复选实心
    val checkboxBorderShape: Shape,         // 复选边框
    val checkboxColors: CouiCheckboxColors,
    val radius: Dp = Dp.Unspecified,        // Dp.Unspecified = 未指定
    val itemTextStyle: TextStyle,
    val headerTextStyle: TextStyle,
    val themeTint: Color = Color.Transparent, // 菜单主题染色底
    // 聚光灯扩散度覆写。null=不覆写。
    val spotlightDiffuse: Float? = null,
    // 深浅色底覆写。null=由 surface 亮度推断（见 [isDark]）。
    val dark: Boolean? = null,
)

/**
 * Being static, a newly provided style recomposes the whole provided subtree rather than only the
 * places that read it.
 */
val LocalCouiMenuStyle = staticCompositionLocalOf<CouiMenuStyle> {
    /**
     * This default factory runs only when no Menu supplied a style, turning that case into an
     * IllegalStateException.
     */
    error("菜单样式必须由 Menu 提供")
}

/**
 * 菜单聚光灯诊断回调：透传到 [couiMenuSpotlight]。null=未提供。
 */
val LocalCouiMenuDiagnostic =
    staticCompositionLocalOf<((com.ralbevio.coui.effect.SpotlightDiagnostic) -> Unit)?> { null }

/** 有效圆角：由 [shape] 与 [radius] 推导。 */
val CouiMenuStyle.resolvedRadius: Dp
    get() = shape.resolveCouiCornerRadius(radius)

/** 菜单深浅色：显式 [dark] 优先，null 时按 surface 亮度 <0.5 判为深色。 */
val CouiMenuStyle.isDark: Boolean
    get() = dark ?: (colors.surface.luminance() < 0.5f)
