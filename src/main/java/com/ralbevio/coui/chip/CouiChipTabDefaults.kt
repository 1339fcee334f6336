/*
 * Supplies chip tab styling: a fixed label text style that themeTextStyle can re-font from the
 * theme, enabled and disabled content colors, and a glass material and shadow that both follow a
 * checked fraction. material clamps the fraction to 0..1, interpolates two ARGB pairs through one
 * shared ArgbEvaluator, and scales its intensities and highlight border linearly with it. shadow
 * takes the top app bar button shadow and scales its elevation and caustic alpha by the same
 * clamped fraction, so an unchecked chip casts none.
 */
package com.ralbevio.coui.chip

import android.animation.ArgbEvaluator
import android.graphics.BlendMode

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.ralbevio.coui.effect.CouiFloatingMaterial
import com.ralbevio.coui.effect.CouiFloatingShadow
import com.ralbevio.coui.theme.CouiTheme
import com.ralbevio.coui.topappbar.CouiTopAppBarButtonDefaults

internal object CouiChipTabDefaults {
    /**
     * One evaluator is reused for every interpolation in materialColor.
     */
    private val colorEvaluator = ArgbEvaluator()

    val textStyle = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )

    /**
     * Picks one of four fixed ARGB longs; dark selects the white-based value and light the
     * black-based one.
     */
    fun contentColor(dark: Boolean, enabled: Boolean = true): Color = Color(
        if (enabled) {
            if (dark) 0xE6FFFFFFL else 0xE6000000L
        } else {
            if (dark) 0x4DFFFFFFL else 0x42000000L
        },
    )

    @Composable
    internal fun themeTextStyle(): TextStyle {
        // Only the family is replaced, and only when the theme gives a non-null one; size, weight
        // and font padding stay as in textStyle.
        val theme = CouiTheme.typography
        return textStyle.copy(
            fontFamily = theme.chipLabelFontFamily ?: textStyle.fontFamily,
        )
    }

    /**
     * 选中态玻璃材质：颜色与强度随选中进度在未选中与选中之间过渡。
     */
    fun material(
        dark: Boolean,
        checkedFraction: Float,
    ): CouiFloatingMaterial {
        // Checked before clamping because coerceIn passes NaN through unchanged, so a NaN fraction
        // would otherwise reach every color and intensity.
        require(checkedFraction.isFinite()) { "选中进度必须为有限值" }
        // For example, 1.3 becomes 1 and -0.2 becomes 0.
        val selectedProgress = checkedFraction.coerceIn(0f, 1f)
        val noneSurfaceArgb = if (dark) 0x33B2B2B2L else 0x144E4E4EL
        val selectedSurfaceArgb = if (dark) 0xA6505050L else 0x66A3A1A1L

        val warpSurfaceColor = materialColor(
            selectedProgress,
            noneSurfaceArgb,
            selectedSurfaceArgb,
        )

        val warpContrastColor = materialColor(
            selectedProgress,
            if (dark) 0x33303030L else 0x14606060L,
            if (dark) 0x4CA7A7A7L else 0x99F5F5F5L,
        )

        return CouiFloatingMaterial(
            firstColor = warpSurfaceColor,
            firstBlendMode = if (dark) BlendMode.LUMINOSITY else BlendMode.COLOR_DODGE,
            secondColor = warpContrastColor,
            edgeAlpha = if (dark) 0.6f * selectedProgress else 0.2f * selectedProgress,
            innerGlowAlpha = if (dark) 0.04f * selectedProgress else 0.2f * selectedProgress,
            secondBlendMode = if (dark) BlendMode.OVERLAY else BlendMode.LUMINOSITY,
            blurRadius = 40f,
            strokeType = 1,
            edgeWidthDp = selectedProgress * 2.0f,
            innerGlowScale = selectedProgress,
        )
    }

    /**
     * ArgbEvaluator works on packed Int colors, so both longs go through Color to Int and the Any
     * result is cast back; progress 0 yields noneArgb and 1 yields selectedArgb.
     */
    private fun materialColor(progress: Float, noneArgb: Long, selectedArgb: Long): Color = Color(
        colorEvaluator.evaluate(
            progress,
            Color(noneArgb).toArgb(),
            Color(selectedArgb).toArgb(),
        ) as Int,
    )

    fun shadow(
        dark: Boolean,
        density: Float,
        checkedFraction: Float,
        caustic: Boolean,
    ): CouiFloatingShadow {
        // Density is validated here, before it is handed to the borrowed shadow.
        require(density.isFinite() && density > 0f) { "像素密度必须为有限正值" }
        require(checkedFraction.isFinite()) { "选中进度必须为有限值" }
        val progress = checkedFraction.coerceIn(0f, 1f)
        // The same fixed second argument, true, is passed for every chip.
        val source = CouiTopAppBarButtonDefaults.shadow(
            dark,
            true,
            density,
            caustic,
        )
        // Only elevation and caustic alpha change; at progress 0.25 an elevation of 8 becomes 2
        // and the caustic alpha is quartered.
        return source.copy(
            elevation = source.elevation * progress,
            causticColor = source.causticColor.copy(
                alpha = source.causticColor.alpha * progress,
            ),
        )
    }
}
