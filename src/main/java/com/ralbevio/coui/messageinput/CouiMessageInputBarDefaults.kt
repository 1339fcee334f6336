/*
 * Holds the fixed sizes, shape, colours, text styles and effect settings of the message input bar,
 * most of them split by a dark flag. Plain values and the material and shadow builders can be read
 * anywhere, while colors, surfaceColors and the two text styles are composable because they read
 * the theme or the local density. The text styles and surface colours are kept with remember, so
 * they are rebuilt only when their keys change. The shadow takes density as a raw float and turns
 * its sizes into whole pixels through pixelSize.
 */
package com.ralbevio.coui.messageinput

import android.graphics.BlendMode
import android.graphics.Typeface
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralbevio.coui.effect.CouiFloatingMaterial
import com.ralbevio.coui.effect.CouiFloatingShadow
import com.ralbevio.coui.shape.CouiShape
import com.ralbevio.coui.text.couiTextStyle
import com.ralbevio.coui.theme.CouiTheme

object CouiMessageInputBarDefaults {
    const val hiddenIconScale = 0.8f
    const val actionDurationMillis = 280

    val cornerRadius: Dp = 24.dp
    val shape: CouiShape = CouiShape(cornerRadius, cornerWeight = 2f)

    val minHeight: Dp = 50.dp
    val surfacePadding: PaddingValues = PaddingValues(start = 16.dp, top = 28.dp, end = 16.dp, bottom = 16.dp)

    internal val surfaceGradientTop: Dp = 6.dp
    internal val leadingActionSize: Dp = 40.dp
    internal val actionSize: Dp = 48.dp
    internal val iconSize: Dp = 24.dp
    internal val textStartWithLeadingAction: Dp = 46.dp
    internal val textStart: Dp = 16.dp
    internal val textEnd: Dp = 16.dp
    internal val textActionSpacing: Dp = 8.dp
    internal val leadingActionStart: Dp = 6.dp
    internal val leadingActionBottom: Dp = 5.dp
    internal val actionsEnd: Dp = 2.dp
    internal val actionsBottom: Dp = 1.dp
    internal val actionSpacing: Dp = (-10).dp
    internal val textPadding: Dp = 14.dp
    internal val placeholderOffsetY: Dp = (-0.5f).dp

    /**
     * Both the alpha and the colour switch on dark, and unlike colors this does not read the
     * theme.
     */
    internal fun backgroundColor(dark: Boolean): Color = Color(if (dark) 0xFA1E1E1E else 0xFAFAFAFA)

    @Composable
    internal fun surfaceColors(dark: Boolean, blurEnabled: Boolean): List<Color> {
        val background = CouiTheme.colorSchemeFor(dark).background
        return remember(dark, blurEnabled, background) {
            when {
                dark && !blurEnabled -> listOf(background, background)
                dark -> listOf(Color.Transparent, Color(0xCC19191A))
                blurEnabled -> listOf(Color(0x00F0F1F2), Color(0xFFF0F1F2))
                else -> listOf(Color(0x00C2C2C2), Color(0xCCF0F1F2))
            }
        }
    }

    @Composable
    fun colors(dark: Boolean = CouiTheme.isDark): CouiMessageInputBarColors {
        val scheme = CouiTheme.colorSchemeFor(dark)
        return CouiMessageInputBarColors(
            content = scheme.onSurface,
            pressedIcon = scheme.onSurface.copy(alpha = if (dark) 0.30f else 0.26f),
            cursor = scheme.accent,
            hint = scheme.onSurface.copy(alpha = 0.54117647f),
        )
    }

    @Composable
    fun textStyle(): TextStyle {
        val density = LocalDensity.current
        val fontFamily = CouiTheme.typography.body.fontFamily
        return remember(density, fontFamily) {
            // Builds a medium sans-serif base typeface at weight 500, not italic; the
            // Typeface.create overload that takes a weight needs API 28.
            val font = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            val typeface = Typeface.create(font, 500, false)
            val style = couiTextStyle(
                typeface = typeface,
                weight = 500,
                pixels = with(density) { 16.sp.toPx() },
                lineSpacing = 1f,
                includeFontPadding = true,
                density = density,
            )
            // A font family from the theme body style replaces the built typeface when it is not
            // null.
            style.copy(
                fontFamily = fontFamily ?: style.fontFamily,
                lineHeight = with(density) { (style.lineHeight.toPx() + 3.dp.toPx()).toSp() },
            )
        }
    }

    @Composable
    fun placeholderStyle(): TextStyle {
        val density = LocalDensity.current
        val fontFamily = CouiTheme.typography.body.fontFamily
        return remember(density, fontFamily) {
            val font = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            val typeface = Typeface.create(font, 500, false)
            val style = couiTextStyle(
                typeface = typeface,
                weight = 500,
                pixels = with(density) { 16.sp.toPx() },
                lineSpacing = 1f,
                includeFontPadding = true,
                density = density,
            )
            style.copy(fontFamily = fontFamily ?: style.fontFamily)
        }
    }

    fun material(dark: Boolean): CouiFloatingMaterial =
        CouiFloatingMaterial(
            firstColor = Color(if (dark) 0x80666666 else 0xB3666666),
            firstBlendMode = if (dark) BlendMode.OVERLAY else BlendMode.COLOR_DODGE,
            secondColor = Color(if (dark) 0xB3262626 else 0x99F5F5F5),
            edgeAlpha = if (dark) 0.80f else 0.25f,
            innerGlowAlpha = if (dark) 0.03f else 0.10f,
            secondBlendMode = BlendMode.LUMINOSITY,
            blurRadius = 25f,
            edgeWidthDp = 2.5f,
        )

    /**
     * contourGlowEnabled picks a small, tight shadow; otherwise a wide one whose alpha also
     * depends on dark. Alphas are given on a 0 to 255 scale and divided down, so 45 gives about
     * 0.18. cropOffset truncates instead of rounding: at density 2.625 it is 12.8625, so 12, where
     * pixelSize would give 13.
     */
    fun shadow(dark: Boolean, density: Float, contourGlowEnabled: Boolean): CouiFloatingShadow =
        CouiFloatingShadow(
            elevation = pixelSize(density, if (contourGlowEnabled) 24f else 350f),
            color = Color.Black.copy(alpha = (if (contourGlowEnabled) 45f else if (dark) 120f else 40f) / 255f),
            lightY = pixelSize(density, if (contourGlowEnabled) -320f else -160f),
            lightZ = if (contourGlowEnabled) 0f else pixelSize(density, 10000f),
            lightRadius = pixelSize(density, if (contourGlowEnabled) 1600f else 2000f),
            causticColor = Color(0x42FFFFFF),
            layout = Rect(0f, 0f, 0f, (4.9f * density).toInt().toFloat()),
            sdf = 10.4f * density,
            smoothCorner = true,
        )

    // Scales by density and rounds half away from zero to whole pixels.
    private fun pixelSize(density: Float, value: Float): Float {
        // toInt truncates toward zero, so the half is added or subtracted by sign first. At
        // density 2.625, 350 gives 918.75, then 919.25, which becomes 919; -0.6 at density 1
        // becomes -1.1, which becomes -1.
        val scaled = value * density
        return (if (scaled >= 0f) scaled + 0.5f else scaled - 0.5f).toInt().toFloat()
    }
}
