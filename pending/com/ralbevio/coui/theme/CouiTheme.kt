/*
 * Resolves the palette, content color, typography and tint that Coui components read. Every getter
 * consults composition locals first: an ambient theme answers for its own appearance, the default
 * style answers for the current appearance, and the opposite appearance gets bundled presets or no
 * tint.
 */
package com.ralbevio.coui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object CouiTheme {
    /**
     * Appearance mode consumed by components: the override in [LocalCouiDarkTheme] when
     * present, otherwise the system appearance.
     */
    val isDark: Boolean
        @Composable get() = LocalCouiDarkTheme.current ?: isSystemInDarkTheme()

    /** Active palette for [isDark]. */
    val colorScheme: CouiColorScheme
        @Composable get() = colorSchemeFor(isDark)

    val contentColor: Color
        /**
         * An Unspecified local counts as no override, so the active palette's onSurface is used.
         */
        @Composable get() = LocalCouiContentColor.current
            .takeIf { it != Color.Unspecified } ?: colorScheme.onSurface

    /** Type roles from the ambient theme, or the default style's for [isDark]. */
    val typography: CouiTypography
        @Composable get() = LocalCouiTheme.current?.typography
            ?: Coui.defaultStyle.themeDefaults(isDark).typography

    /** A palette for an arbitrary appearance, regardless of the current [isDark]. */
    @Composable
    fun colorSchemeFor(dark: Boolean): CouiColorScheme {
        val ambient = LocalCouiTheme.current
        return when {
            // An ambient theme serves its own palette for its own mode; the other mode falls
            // back to the bundled preset.
            ambient != null -> if (ambient.dark == dark) ambient.colors else {
                if (dark) CouiPresets.dark else CouiPresets.light
            }

            // Only the current appearance uses the default style. For example, with isDark false,
            // asking for dark false gives themeDefaults(false).colorScheme, while dark true falls
            // through to CouiPresets.dark.
            dark == isDark -> Coui.defaultStyle.themeDefaults(dark).colorScheme

            else -> if (dark) CouiPresets.dark else CouiPresets.light
        }
    }

    /** Signature tint for an arbitrary appearance (see [colorSchemeFor]). */
    @Composable
    fun materialTintFor(dark: Boolean): Color {
        val ambient = LocalCouiTheme.current
        return when {
            // Mirrors colorSchemeFor, except the opposite mode yields transparent rather than a
            // preset.
            ambient != null -> if (ambient.dark == dark) ambient.materialTint else Color.Transparent

            dark == isDark -> Coui.defaultStyle.themeDefaults(dark).materialTint

            else -> Color.Transparent // an un-themed opposite context carries no tint
        }
    }
}
