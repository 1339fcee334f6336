/*
 * Supplies shared menu shapes, an alpha value and effect constants, and builds a CouiMenuStyle for
 * light or dark mode. style reads the colour scheme for the chosen mode and fills CouiMenuColors
 * by position. The arguments must therefore stay in the order surface, container, primary,
 * onSurface, onSurfaceVariant, outlineVariant.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.checkbox.CouiCheckboxDefaults
import com.ralbevio.coui.shape.CouiShape
import com.ralbevio.coui.theme.CouiTheme

object CouiMenuDefaults {
    val radius: Dp = 28.dp

    /**
     * The menu and its items each use their own CouiShape instance, both built from the same
     * radius.
     */
    val shape: CouiShape = CouiShape(radius)

    val itemShape: CouiShape = CouiShape(radius)

    /**
     * 禁用态内容 alpha。
     */
    const val disabledContentAlpha: Float = 0.38f

    /**
     * spotlight 渐变的漫射系数。
     */
    internal const val spotlightDiffuse: Float = 0.5f

    /**
     * 子菜单 surface merge 接管的阈值比例。
     */
    internal const val subMenuMergeThreshold: Float = 0.2f

    /**
     * 子菜单边缘渐变 overlay 的单侧展开宽度。
     */
    internal val subMenuEdgeFadeWidth: Dp = 4.0f.dp

    /**
     * 子菜单边缘渐变 overlay 的模糊半径。
     */
    internal val subMenuEdgeFadeBlurRadius: Dp = 2.0f.dp

    /**
     * dark defaults to the theme's current mode, and themeTint is derived from dark. Passing only
     * dark still gives a tint that matches it.
     */
    @Composable
    fun style(
        dark: Boolean = CouiTheme.isDark,
        themeTint: Color = CouiTheme.materialTintFor(dark),
    ): CouiMenuStyle {
        val scheme = CouiTheme.colorSchemeFor(dark)
        // primary takes the scheme's accentOnSurface, and the checkbox colours use the scheme's
        // menu-specific checkbox accent.
        return CouiMenuStyle(
            colors = CouiMenuColors(
                scheme.menuSurface,
                scheme.container,
                scheme.accentOnSurface,
                scheme.onSurface,
                scheme.onSurfaceVariant,
                scheme.outlineVariant,
            ),
            shape = shape,
            itemShape = itemShape,
            checkboxShape = CouiCheckboxDefaults.shape,
            checkboxBorderShape = CouiCheckboxDefaults.borderShape,
            checkboxColors = CouiCheckboxDefaults.colors(scheme.menuCheckboxAccent, dark),
            itemTextStyle = CouiTheme.typography.menuItem,
            headerTextStyle = CouiTheme.typography.label,
            themeTint = themeTint,
            dark = dark,
        )
    }
}
