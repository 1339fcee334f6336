/*
 * Supplies COUI theme values to a Compose subtree through static composition locals. CouiTheme
 * packs the dark flag, color scheme, typography and tint into one CouiThemeValues, provides it
 * with the dark flag, then hands off to ProvideCouiContent to set the content color and text
 * style. Outside any CouiTheme, the theme and dark locals read null.
 */
package com.ralbevio.coui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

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
    darkTheme: Boolean = CouiTheme.isDark(),
    colorScheme: CouiColorScheme = if (darkTheme) CouiPresets.dark else CouiPresets.light,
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
    ProvideCouiContent(style = style, content = content)
}
