/*
 * Holds the floating action button's fixed sizes, shadow-light geometry and timing, and composable
 * lookups that read container colours from the current COUITheme colour scheme.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object FloatingActionButtonDefaults {
    val MinWidth = 56.dp
    val MinHeight = 56.dp
    val ExpandedRotation = 45f
    val ShadowElevation = 60.dp
    val ShadowAlpha = 0.3372549f
    val ShadowLightY = -800f.dp
    val ShadowLightZ = 10000f.dp
    val ShadowLightRadius = 2000f.dp
    private val DisabledBaseLight = Color(0xFFFFFFFF)
    private val DisabledBaseDark = Color(0xFF4D4D4D)
    val TinySize = 48.dp
    val AutoShowDelayMillis = 5000L

    // Blur radius of the shadow cast by a light at ShadowLightZ onto a surface raised by elevation.
    fun shadowPenumbra(elevation: Dp): Dp {
        // No blur for zero or negative elevation, or when elevation reaches the light height,
        // where the divisor would be zero or negative.
        if (elevation <= 0.dp || ShadowLightZ <= elevation) return 0.dp
        // At ShadowElevation 60dp this gives 2000 × 60 / 9940, about 12.07dp.
        return ShadowLightRadius * (elevation / (ShadowLightZ - elevation))
    }

    @Composable
    fun disabledContainerColor(): Color {
        val colorScheme = COUITheme.colorScheme
        val base = if (colorScheme.isDark()) DisabledBaseDark else DisabledBaseLight
        // Layering disable over an opaque base chosen by dark mode makes the result opaque
        // whatever alpha disable carries.
        return colorScheme.disable.compositeOver(base)
    }

    @Composable
    fun secondaryContainerColor(): Color = COUITheme.colorScheme.neutralButton

    @Composable
    fun secondaryDisabledContainerColor(): Color = COUITheme.colorScheme.pressBackground

    @Composable
    fun translateContainerColor(): Color = COUITheme.colorScheme.transparentButton
}
