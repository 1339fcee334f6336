/*
 * Builds the default floating material, shadow and content colour for navigation bar action
 * buttons in light and dark themes. The material function picks one of two fixed colour sets. The
 * two action-style functions wrap a material, a shadow and a content colour into a
 * CouiNavigationBarActionStyle. The transparent style builds its shadow with transparentShadow.
 * The coloured style takes its material and shadow from CouiFabDefaults. Both read screen density
 * and the contour-glow flag from composition locals and use them as remember keys, so their styles
 * are rebuilt whenever those values change.
 */
package com.ralbevio.coui.navigation

import android.graphics.BlendMode
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import com.ralbevio.coui.effect.CouiFloatingMaterial
import com.ralbevio.coui.effect.CouiFloatingShadow
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.effect.SpotlightPreset
import com.ralbevio.coui.floatingactionbutton.CouiFabDefaults
import com.ralbevio.coui.theme.CouiTheme

object CouiNavigationBarDefaults {
    /**
     * The dark flag chooses between two fixed sets of colours, blend modes, alpha and blur values.
     * Keying remember on all three parameters means a new material is built only when one of them
     * changes.
     */
    @Composable
    fun material(
        dark: Boolean = CouiTheme.isDark,
        lightColor: Color = Color.White,
        themeTint: Color = CouiTheme.materialTintFor(dark),
    ): CouiFloatingMaterial = remember(dark, lightColor, themeTint) {
        CouiFloatingMaterial(
            firstColor = if (dark) Color(0x80666666) else Color(0xB3666666),
            firstBlendMode = if (dark) BlendMode.OVERLAY else BlendMode.COLOR_DODGE,
            secondColor = if (dark) Color(0xB3262626) else Color(0x99F5F5F5),
            edgeAlpha = if (dark) 0.8f else 0.25f,
            innerGlowAlpha = if (dark) 0.03f else 0.1f,
            lightColor = lightColor,
            themeTint = themeTint,
        )
    }

    @Composable
    fun transparentActionStyle(
        dark: Boolean = CouiTheme.isDark,
        material: CouiFloatingMaterial = material(dark),
    ): CouiNavigationBarActionStyle {
        // Density is passed into transparentShadow because that function is not composable and
        // cannot read LocalDensity.
        val density = LocalDensity.current.density
        val contourGlow = LocalCouiContourGlowEnabled.current
        return remember(dark, material, density, contourGlow) {
            // The shadow's elevation colour comes from the material's lightColor, so a custom
            // material also tints its shadow. Capsule is always false for this style.
            CouiNavigationBarActionStyle(
                material = material,
                shadow = transparentShadow(
                    dark = dark,
                    density = density,
                    contour = contourGlow,
                    lightColor = material.lightColor,
                    capsule = false,
                ),
                contentColor = if (dark) Color.White else Color.Black,
            )
        }
    }

    @Composable
    fun coloredActionStyle(
        containerColor: Color = Color.Unspecified,
        dark: Boolean = CouiTheme.isDark,
    ): CouiNavigationBarActionStyle {
        val density = LocalDensity.current.density
        val contourGlow = LocalCouiContourGlowEnabled.current
        // The accent is read outside remember and used as a key, so a theme change rebuilds the
        // style.
        val systemAccentColor = CouiTheme.colorSchemeFor(dark).controlAccent
        return remember(containerColor, dark, density, contourGlow, systemAccentColor) {
            // Color.Unspecified means no container colour was given, so the theme accent material
            // is used.
            val material = if (containerColor != Color.Unspecified) {
                CouiFabDefaults.material(containerColor, dark)
            } else {
                CouiFabDefaults.themeMaterial(systemAccentColor, dark)
            }
            // The shadow glow uses material.firstColor, so it follows whichever material was
            // chosen above.
            CouiNavigationBarActionStyle(
                material = material,
                shadow = CouiFabDefaults.shadow(
                    color = material.firstColor,
                    density = density,
                    contourGlowEnabled = contourGlow,
                ),
                contentColor = CouiFabDefaults.contentColor,
                spotlight = SpotlightPreset.OpaqueSmall1,
                hoverFeedback = true,
            )
        }
    }

    /**
     * The caller supplies density, so this plain function has no composition dependencies and
     * returns the same shadow for the same inputs.
     */
    internal fun transparentShadow(
        dark: Boolean,
        density: Float,
        contour: Boolean,
        lightColor: Color,
        capsule: Boolean,
    ): CouiFloatingShadow {
        // Scales by density and truncates toward zero.
        fun pixel(dp: Float): Float = (dp * density).toInt().toFloat()
        // Scales by density and rounds half away from zero.
        fun pixelRounded(dp: Float): Float {
            val value = dp * density
            // Example at density 2.75: 24 becomes 66, then 66.5, which truncates to 66.
            // Subtracting 0.5 for negatives keeps offsets such as -160 rounding symmetrically.
            return (if (value >= 0f) value + 0.5f else value - 0.5f).toInt().toFloat()
        }
        return CouiFloatingShadow(
            elevation = pixelRounded(if (contour) 24f else 350f),
            color = when {
                // Capsule is checked before plain contour, and the dark flag only matters when
                // contour glow is off.
                contour && capsule -> Color(0x2D000000)
                contour -> Color(0x23000000)
                dark -> Color(0x78000000)
                else -> Color(0x28000000)
            },
            lightY = pixelRounded(if (contour) -320f else -160f),
            lightZ = if (contour) 0f else pixelRounded(10000f),
            lightRadius = pixelRounded(if (contour) 1600f else 2000f),
            causticColor = lightColor.copy(alpha = 66f / 255f),
            layout = Rect(
                left = 0f,
                top = 0f,
                right = 0f,
                bottom = pixel(if (capsule) 4.9f else 11.2f),
            ),
            sdf = pixel(if (capsule) 10.4f else 20f),
            smoothCorner = capsule,
        )
    }
}
