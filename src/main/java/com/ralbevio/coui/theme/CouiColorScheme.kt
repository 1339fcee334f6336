/*
 * Bundles the colors a component draws with, where every optional role defaults to an earlier one,
 * so the seven required colors give a complete scheme.
 */
package com.ralbevio.coui.theme

import androidx.compose.ui.graphics.Color

/**
 * Defaults are stored at construction, so copy(accent = x) leaves checkboxAccent and the other
 * derived roles on the old accent.
 */
data class CouiColorScheme(
    val accent: Color,
    val onAccent: Color,
    val surface: Color,
    val container: Color,
    val onSurface: Color,
    val onSurfaceVariant: Color,
    val outlineVariant: Color,
    val accentOnSurface: Color = accent,
    // 菜单/弹层容器（默认跟随基础容器）
    val menuSurface: Color = container,
    // 复选框（默认跟随 accent）
    val checkboxAccent: Color = accent,
    // 菜单内复选框（默认跟随 accentOnSurface）
    val menuCheckboxAccent: Color = accentOnSurface,
    // 页面背景（默认跟随基础表面）
    val background: Color = surface,
    // 卡片/条目背景（默认跟随基础容器）
    val card: Color = container,
    // 分隔线（默认跟随 outlineVariant）
    val divider: Color = outlineVariant,
    // 控件填充（Unspecified 时跟随 accent）
    private val controlAccentOverride: Color = Color.Unspecified,
) {
    /**
     * Computed on each read: an override of Color.Unspecified with accent BLUE yields BLUE, and
     * any other override wins.
     */
    val controlAccent: Color
        get() = if (controlAccentOverride != Color.Unspecified) {
            controlAccentOverride
        } else {
            accent
        }
}
