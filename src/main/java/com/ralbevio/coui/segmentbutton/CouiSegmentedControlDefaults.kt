/*
 * Supplies the segmented control's default sizes, light and dark colors, floating-material
 * parameters and label text style. Each color and effect helper picks its value from the dark flag
 * alone. The module-internal dimensions (padding, minimum width, label padding, switch distance)
 * are shared with the control's layout and drag code. textStyle is the only composable member and
 * reads the current configuration and density.
 */
package com.ralbevio.coui.segmentbutton

import android.graphics.BlendMode
import android.graphics.Typeface
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralbevio.coui.effect.CouiFloatingMaterial
import com.ralbevio.coui.text.couiAdaptFontSize
import com.ralbevio.coui.text.couiTextStyle
import kotlin.math.roundToInt

object CouiSegmentedControlDefaults {
    val height = 40.dp
    val smallHeight = 32.dp

    /**
     * The small variant uses smallPadding in place of padding.
     */
    internal val padding = 4.dp
    internal val smallPadding = 2.dp
    internal val minWidth = 52.dp
    internal val labelPadding = 12.dp
    internal val switchDistance = 5.dp

    fun containerColor(dark: Boolean) = Color(if (dark) 0x1FFFFFFF else 0x0F000000)

    fun indicatorColor(dark: Boolean) = Color(if (dark) 0x33FFFFFFL else 0xB2FFFFFF)

    /**
     * The dark flag switches the tint, blend mode and edge highlight and shadow settings together,
     * so one material never mixes light and dark values.
     */
    fun material(dark: Boolean) = CouiFloatingMaterial(
        firstColor = Color(if (dark) 0x7F7F7F7F else 0x7F333333),
        firstBlendMode = if (dark) BlendMode.OVERLAY else BlendMode.COLOR_DODGE,
        secondColor = Color(if (dark) 0x99262626 else 0x99EFEFEF),
        edgeAlpha = if (dark) 0.8f else 0.6f,
        innerGlowAlpha = if (dark) 0.05f else 0.15f,
        secondBlendMode = BlendMode.LUMINOSITY,
        25f,
        1,
        innerGlowScale = if (dark) 1.0f else 1.15f,
    )

    @Composable
    fun textStyle() = run {
        val configuration = LocalConfiguration.current
        val density = LocalDensity.current
        // Keyed on configuration and density, so the typeface and text size are rebuilt only when
        // either changes.
        remember(configuration, density) {
            // Asks for weight 500 without italics on top of the sans-serif-medium family.
            val typeface = Typeface.create(Typeface.create("sans-serif-medium", Typeface.NORMAL), 500, false)
            couiTextStyle(
                typeface = typeface,
                weight = 500,
                pixels = couiAdaptFontSize(
                    with(density) { 14.sp.toPx() }.roundToInt().toFloat(),
                    configuration,
                    1.35f,
                ),
                lineSpacing = if (Build.VERSION.SDK_INT >= 35) 1.2245f else 1.1f,
                false,
                density,
            ).copy(letterSpacing = 0.sp)
        }
    }

    /**
     * The dark theme gets no dither, while the light theme gets full dither and more noise.
     */
    internal fun spotlightDither(dark: Boolean) = if (dark) 0f else 1f

    internal fun spotlightNoise(dark: Boolean) = if (dark) 0.1f else 0.3f
}
