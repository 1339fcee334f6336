/*
 * Holds the floating toolbar's fixed dimensions and capsule shape, and builds its style from the
 * theme during composition. style() picks a flat material when a container color is given, or a
 * blurred glass material adapted from the navigation bar's. It then pairs that material with a
 * density-scaled transparent shadow and the theme's content color.
 */
package com.ralbevio.coui.floatingtoolbar

import android.graphics.BlendMode
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.effect.CouiFloatingMaterial
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.navigation.CouiNavigationBarDefaults
import com.ralbevio.coui.shape.CouiCapsuleShape
import com.ralbevio.coui.theme.CouiTheme

/** 悬浮操作栏的尺寸、胶囊形状与默认样式。 */
internal object CouiFloatingToolbarDefaults {
    val height = 44.dp
    val containerHeight = 76.dp
    internal val itemSize = 44.dp
    internal val itemHeight = 40.dp
    internal val itemSpacing = 4.dp
    internal val edgeInset = 6.dp
    internal val singleItemFeedbackInset = 2.dp
    internal val iconSize = 24.dp

    val capsuleShape: Shape = CouiCapsuleShape

    private const val FloatingToolbarBlurRadius = 25f

    @Composable
    fun style(
        dark: Boolean = CouiTheme.isDark,
        themeTint: Color = CouiTheme.materialTintFor(dark),
        containerColor: Color = Color.Unspecified,
    ): CouiFloatingToolbarStyle {
        // Pixels per dp, passed to the shadow as its scale so the shadow's metrics follow screen
        // density.
        val scale = LocalDensity.current.density
        // Read once so that the shadow and the returned style agree on whether contour glow is on.
        val contourGlowEnabled = LocalCouiContourGlowEnabled.current
        // Only Color.Unspecified selects the glass path. Any other color, Transparent included,
        // gives a flat fill with zero blur.
        val material = if (containerColor != Color.Unspecified) {
            // 指定了容器色时使用不带模糊与着色的纯色材质
            CouiFloatingMaterial(
                containerColor,
                BlendMode.SRC_OVER,
                Color.Transparent,
                0f,
                0f,
                BlendMode.SRC_OVER,
                0f,
                1,
                themeTint = Color.Transparent,
            )
        } else {
            // 未指定容器色时在导航栏的玻璃材质上调整着色、模糊半径与饱和度
            CouiNavigationBarDefaults.material(dark, themeTint = themeTint).copy(
                edgeAlpha = if (dark) 0.8f else 0.2f,
                innerGlowAlpha = if (dark) 0.03f else 0.1f,
                blurRadius = FloatingToolbarBlurRadius,
                strokeType = 1,
                edgeWidthDp = if (dark) 2.5f else 2.3f,
            )
        }

        // The content color comes from the scheme's onSurface for the chosen dark flag, whatever
        // containerColor was passed.
        return CouiFloatingToolbarStyle(
            dark = dark,
            shape = capsuleShape,
            material = material,
            shadow = CouiNavigationBarDefaults.transparentShadow(dark, scale, contourGlowEnabled, Color.White, true),
            contentColor = CouiTheme.colorSchemeFor(dark).onSurface,
            lightColor = Color.White,
            contourGlowEnabled = contourGlowEnabled,
        )
    }
}
