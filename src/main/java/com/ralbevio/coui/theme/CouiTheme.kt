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
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle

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
                if (dark) CouiPresets.Dark else CouiPresets.Light
            }

            // Only the current appearance uses the default style. For example, with isDark false,
            // asking for dark false gives themeDefaults(false).colorScheme, while dark true falls
            // through to CouiPresets.Dark.
            dark == isDark -> Coui.defaultStyle.themeDefaults(dark).colorScheme

            else -> if (dark) CouiPresets.Dark else CouiPresets.Light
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

/*
 * Supplies COUI theme values to a Compose subtree through static composition locals. CouiTheme
 * packs the dark flag, color scheme, typography and tint into one CouiThemeValues, provides it
 * with the dark flag, then hands off to ProvideCouiContent to set the content color and text
 * style. Outside any CouiTheme, the theme and dark locals read null.
 */
/** Theme values of the active [CouiTheme]; null outside of it. */
internal val LocalCouiTheme = staticCompositionLocalOf<CouiThemeValues?> { null }

/** Current dark-mode flag; null outside of a [CouiTheme]. */
val LocalCouiDarkTheme = staticCompositionLocalOf<Boolean?> { null }

/** Content color for text and icons. */
val LocalCouiContentColor = staticCompositionLocalOf { Color.Unspecified }

/** Current text style, defaulting to the body style of [CouiTypography]. */
val LocalCouiTextStyle = staticCompositionLocalOf { CouiTypography().body }

/**
 * COUI design-token theme root. Provides the dark flag, color scheme, typography and material tint
 * to its subtree, along with the scheme's surface content color and the body text style.
 */
@Composable
fun CouiTheme(
    darkTheme: Boolean = CouiTheme.isDark,
    colorScheme: CouiColorScheme = if (darkTheme) CouiPresets.Dark else CouiPresets.Light,
    typography: CouiTypography = CouiTypography(),
    materialTint: Color = Color.Transparent,
    content: @Composable () -> Unit
) {
    // Both locals are static, so a change to any provided value invalidates the whole subtree
    // rather than only its readers.
    CompositionLocalProvider(
        LocalCouiTheme provides CouiThemeValues(darkTheme, colorScheme, typography, materialTint),
        LocalCouiDarkTheme provides darkTheme
    ) {
        // The body style comes from the typography parameter, so a custom typography replaces the
        // LocalCouiTextStyle default for the subtree.
        ProvideCouiContent(colorScheme.onSurface, typography.body, false, content = content)
    }
}

/** Provide a default text style for its subtree (e.g. to scale app text globally). */
@Composable
fun ProvideCouiTextStyle(style: TextStyle, content: @Composable () -> Unit) {
    // Only the style is passed by name; every other ProvideCouiContent parameter keeps its
    // default.
    ProvideCouiContent(textStyle = style, content = content)
}
