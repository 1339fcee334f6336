/*
 * Builds the look of the top app bar's toolbar buttons. style() reads theme darkness, screen
 * density, the contour-glow flag and the content color from composition, then packs them into a
 * CouiToolbarStyle. The material and the shadow are passed as lambdas that take a capsule flag, so
 * one style serves both circle and capsule buttons. Each lambda is remembered and rebuilt only
 * when its own inputs change. systemMaterial() and shadow() turn the dark, capsule, contour and
 * search switches into concrete values, and material() is a parallel material builder with its own
 * colors.
 */
package com.ralbevio.coui.topappbar

import android.graphics.BlendMode
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.effect.CouiFloatingMaterial
import com.ralbevio.coui.effect.CouiFloatingShadow
import com.ralbevio.coui.shape.CouiCapsuleShape
import com.ralbevio.coui.shape.CouiShape
import com.ralbevio.coui.theme.CouiTheme
import androidx.compose.ui.unit.dp

/**
 * 工具栏按钮默认值——样式/材质/阴影配置。
 */
object CouiTopAppBarButtonDefaults {
    val circleShape = CouiShape(999.dp, 2f)

    /**
     * Must run during composition because it reads LocalDensity, LocalCouiContourGlowEnabled and
     * LocalCouiToolbarContentColor; the defaults for dark and themeTint also come from CouiTheme.
     */
    @Composable
    fun style(dark: Boolean = CouiTheme.isDark, search: Boolean = false, themeTint: Color = CouiTheme.materialTintFor(dark)): CouiToolbarStyle {
        val density = LocalDensity.current.density
        val contour = LocalCouiContourGlowEnabled.current
        val colors = CouiTheme.colorSchemeFor(dark)

        return CouiToolbarStyle(
            dark = dark,
            circleShape = circleShape,
            capsuleShape = CouiCapsuleShape,
            material = remember(dark, themeTint, search) {
                { capsule: Boolean ->
                    val baseMat = systemMaterial(dark, capsule).copy(themeTint = themeTint)
                    // Outside search the inner glow drops to 85%, so a light capsule's 0.1 becomes
                    // 0.085, while search buttons keep the full value from systemMaterial.
                    if (search) baseMat else baseMat.copy(innerGlowAlpha = baseMat.innerGlowAlpha * 0.85f)
                }
            },
            shadow = remember(dark, density, contour, search) {
                { capsule: Boolean -> shadow(dark, capsule, density, contour, search) }
            },
            // 未指定内容色时回退到配色方案的 onSurface
            contentColor = LocalCouiToolbarContentColor.current.let {
                if (it == Color.Unspecified) colors.onSurface else it
            },
            textStyle = CouiTheme.typography.body,
            cursorColor = colors.accent,
            contourGlowEnabled = contour,
        )
    }

    /**
     * Every property is chosen by the dark and capsule switches alone. shapeType is 1 for a
     * capsule and 2 otherwise, and only the light capsule gets an outerScale of 1.15.
     */
    fun systemMaterial(dark: Boolean, capsule: Boolean): CouiFloatingMaterial {
        val color = Color(if (dark) 0xCC262626L else 0x66333333L)
        val blendMode = if (dark) BlendMode.SRC_OVER else BlendMode.COLOR_DODGE
        val highlightColor = Color(if (dark) 0xB37F7F7FL else 0x99F5F5F5L)
        val highlightBlendMode = if (dark) BlendMode.OVERLAY else BlendMode.LUMINOSITY
        val shapeType = if (capsule) 1 else 2
        val alpha = if (dark) 0.6f else 0.2f
        val scale = if (capsule) 2.2f else 1.9f
        val innerGlowAlpha = if (capsule) (if (dark) 0.01f else 0.1f) else (if (dark) 0.1f else 0.15f)
        val outerScale = if (capsule && !dark) 1.15f else 1f
        val glowSpread = 0f

        return CouiFloatingMaterial(
            firstColor = color,
            firstBlendMode = blendMode,
            secondColor = highlightColor,
            edgeAlpha = alpha,
            innerGlowAlpha = innerGlowAlpha,
            secondBlendMode = highlightBlendMode,
            blurRadius = glowSpread,
            strokeType = shapeType,
            edgeWidthDp = scale,
            innerGlowScale = outerScale,
        )
    }

    /**
     * Uses the same switches, scales and alphas as systemMaterial but different colors and blend
     * modes, with highlightBlendMode fixed. The 0.85 non-search factor on innerGlowAlpha is
     * applied here directly rather than by the caller.
     */
    fun material(dark: Boolean, capsule: Boolean, search: Boolean = false): CouiFloatingMaterial {
        val color = Color(if (dark) 0x80666666L else 0xA3666666L)
        val blendMode = if (dark) BlendMode.OVERLAY else BlendMode.COLOR_DODGE
        val highlightColor = Color(if (dark) 0xBF262626L else 0x99F0F0F0L)
        val highlightBlendMode = BlendMode.LUMINOSITY
        val shapeType = if (capsule) 1 else 2
        val alpha = if (dark) 0.6f else 0.2f
        val scale = if (capsule) 2.2f else 1.9f
        val innerGlowAlpha = (if (capsule) (if (dark) 0.01f else 0.1f) else (if (dark) 0.1f else 0.15f)) * (if (search) 1f else 0.85f)
        val outerScale = if (capsule && !dark) 1.15f else 1f
        val glowSpread = 0f

        return CouiFloatingMaterial(
            firstColor = color,
            firstBlendMode = blendMode,
            secondColor = highlightColor,
            edgeAlpha = alpha,
            innerGlowAlpha = innerGlowAlpha,
            secondBlendMode = highlightBlendMode,
            blurRadius = glowSpread,
            strokeType = shapeType,
            edgeWidthDp = scale,
            innerGlowScale = outerScale,
        )
    }

    /**
     * alphaScale defaults to 0.75 outside search, so a dark non-contour shadow gets alpha 68/255 ×
     * 0.75 = 0.2, while search keeps 68/255. With contour on, the blur, the offset and the ambient
     * radius shrink, and the spread becomes 0.
     */
    fun shadow(dark: Boolean, capsule: Boolean, density: Float, contour: Boolean, search: Boolean = false, alphaScale: Float = if (search) 1f else 0.75f): CouiFloatingShadow {
        // 按密度换算并四舍五入（远离零）到整像素
        fun pixelSize(value: Float): Float {
            val px = value * density
            // toInt truncates toward zero, so adding or subtracting 0.5 first rounds half away
            // from zero. At density 2.75, 9.22998 gives 25.38, then 25.88, then 25; -0.6 px gives
            // -1.1, then -1.
            return (if (px >= 0f) px + 0.5f else px - 0.5f).toInt().toFloat()
        }

        val blurRadius = pixelSize(if (contour) 16f else 100f)
        val offsetY = pixelSize(if (contour) -160f else (if (dark) -240f else -200f))
        val spread = if (contour) 0f else pixelSize(10000f)
        val cornerRadius = pixelSize(9.22998f)
        val clipHeight = pixelSize(4.899994f)
        val shadowAlpha = (if (contour) 30f else (if (dark) 68f else 34f)) / 255f * alphaScale

        // clipBounds has zero width and only a height, and isCapsule is also set for search
        // buttons even when capsule is false.
        return CouiFloatingShadow(
            elevation = blurRadius,
            color = Color.Black.copy(alpha = shadowAlpha),
            lightY = offsetY,
            lightZ = spread,
            lightRadius = pixelSize(if (contour) 800f else 2000f),
            causticColor = Color(if (dark) 0x33FFFFFF else 0x2EFFFFFF),
            layout = Rect(0f, 0f, 0f, clipHeight),
            sdf = cornerRadius,
            smoothCorner = capsule || search,
        )
    }

}
