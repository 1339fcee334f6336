/*
 * Supplies the default look of a floating action button: two shapes, a white content color, a
 * preset-to-palette lookup, and builders for its floating material and shadow. themeMaterial
 * forces an accent to near-opaque alpha and passes it to material, which fixes the edge, glow, blur and
 * stroke settings. shadow derives every size from the density factor and colors its spotlight
 * with causticColor.
 */
package com.ralbevio.coui.floatingactionbutton

import android.graphics.BlendMode
import android.graphics.Color as AndroidColor

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp

import com.ralbevio.coui.effect.CouiFloatingMaterial
import com.ralbevio.coui.effect.CouiFloatingShadow
import com.ralbevio.coui.shape.CouiShape
import com.ralbevio.coui.theme.CouiColor

object CouiFabDefaults {
    val circleShape = CouiShape(radius = 999.dp, cornerWeight = 2.0f)
    val roundedSquareShape = CouiShape(radius = 16.dp)

    fun containerColor(
        preset: CouiFabColor,
        dark: Boolean,
    ): Color = when (preset) {
        CouiFabColor.Notes -> if (dark) CouiColor.Night.YELLOW else CouiColor.Day.YELLOW
        CouiFabColor.Phone -> if (dark) CouiColor.Night.GREEN else CouiColor.Day.GREEN
        CouiFabColor.InfraredRemote -> if (dark) CouiColor.Night.BLUE else CouiColor.Day.BLUE
        CouiFabColor.Recorder -> if (dark) CouiColor.Night.RED else CouiColor.Day.RED
    }

    val contentColor: Color = Color.White

    /**
     * extension goes straight into the material's extension; the tint is white at alpha 0x19 in dark
     * mode and 0x1A in light mode.
     */
    fun material(
        color: Color,
        dark: Boolean,
        extension: Int = 0,
    ): CouiFloatingMaterial {
        return CouiFloatingMaterial(
            firstColor = color,
            firstBlendMode = BlendMode.SRC_OVER,
            secondColor = Color(if (dark) 0x19FFFFFF else 0x1AFFFFFF),
            edgeAlpha = 0.25f,
            innerGlowAlpha = 0.3f,
            secondBlendMode = BlendMode.OVERLAY,
            blurRadius = 10f,
            strokeType = 2,
            index = 2,
            extension = extension,
        )
    }

    internal fun themeMaterial(
        accent: Color,
        dark: Boolean,
        extension: Int = 0,
    ): CouiFloatingMaterial {
        // Dark mode gives 230/255 ≈ 0.902 and light mode 229/255 ≈ 0.898, so the accent's own
        // alpha is always replaced by a near-opaque one.
        val alpha = (if (dark) 230f else 229f) / 255f
        return material(
            color = accent.copy(alpha = alpha),
            dark = dark,
            extension = extension,
        )
    }

    fun shadow(
        color: Color,
        density: Float,
        contourGlowEnabled: Boolean,
    ): CouiFloatingShadow {
        return CouiFloatingShadow(
            elevation = if (contourGlowEnabled) 8f * density else density.pixelSize(60f),
            color = if (contourGlowEnabled) Color(0x1E000000) else color.copy(alpha = 86f / 255f),
            lightY = if (contourGlowEnabled) density.pixelOffset(-600f) else density.pixelSize(-800f),
            lightZ = if (contourGlowEnabled) 0f else density.pixelSize(10_000f),
            lightRadius = if (contourGlowEnabled) density.pixelOffset(600f) else density.pixelSize(2000f),
            causticColor = causticColor(color),
            layout = Rect(
                left = density.pixelOffset(4f),
                top = 0f,
                right = density.pixelOffset(-4f),
                bottom = density.pixelOffset(11.2f),
            ),
            sdf = density.pixelOffset(14f),
            power = 0.3f,
            powerMix = 0.2f,
            speed = 1.4f,
        )
    }

    private fun causticColor(color: Color): Color {
        val argb = color.toArgb()
        val red = AndroidColor.red(argb).toFloat()
        val green = AndroidColor.green(argb).toFloat()
        val blue = AndroidColor.blue(argb).toFloat()
        // Weighted luma from 0 to 255; the two branches below catch pure black and pure white, so
        // the division never sees zero.
        val brightness = 0.299f * red + 0.587f * green + 0.114f * blue
        // Other colors are scaled so their luma becomes about 80: gray 128,128,128 gives 80,80,80,
        // while red has luma 76.245, so 255×80/76.245 ≈ 267 is clamped to 255.
        val rgb = when {
            brightness == 0f -> 0x828282
            brightness == 255f -> 0x0B0B0B
            else -> AndroidColor.rgb(
                (red * 80f / brightness).toInt().coerceIn(0, 255),
                (green * 80f / brightness).toInt().coerceIn(0, 255),
                (blue * 80f / brightness).toInt().coerceIn(0, 255),
            )
        }
        // Keeps only the RGB and sets alpha to 0x99 whatever the input alpha was.
        return Color(0x99000000.toInt() or (rgb and 0x00FFFFFF))
    }

    /**
     * Multiplies receiver by argument and truncates toward zero: 3.9 gives 3, -3.9 gives -3.
     */
    private fun Float.pixelOffset(density: Float): Float = (this * density).toInt().toFloat()

    /**
     * Rounds half away from zero: 2.5 gives 3, -2.5 gives -3.
     */
    private fun Float.pixelSize(density: Float): Float {
        val value = this * density
        return if (value >= 0f) (value + 0.5f).toInt().toFloat() else (value - 0.5f).toInt().toFloat()
    }
}
