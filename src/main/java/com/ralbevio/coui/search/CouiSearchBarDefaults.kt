/*
 * Holds the fixed sizes, shape and theme-based colors that the search bar reads for its layout and
 * drawing. colors() maps the COUI scheme roles for light or dark onto the four slots of
 * CouiSearchBarColors. The two internal constants tune the cancel label and are not part of the
 * public defaults.
 */
package com.ralbevio.coui.search

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ralbevio.coui.shape.CouiCapsuleShape
import com.ralbevio.coui.theme.CouiTheme

/** Default COUI geometry, colors, and icons for [CouiSearchBar]. */
object CouiSearchBarDefaults {
    /** Total bar height. */
    val height: Dp = 52.dp

    /** Inner capsule height. A 6dp gap remains between surface and parent edge. */
    val surfaceHeight: Dp = 40.dp

    /** Horizontal margin around the search bar content. */
    val horizontalMargin: Dp = 16.dp

    /** Gap between the search surface and the fixed cancel label. */
    val cancelGap: Dp = 12.dp

    /** Padding around the fixed cancel label's glass surface. */
    val cancelPadding: Dp = 16.dp

    /** Maximum width of the cancel label including its padding. */
    val cancelMaxWidth: Dp = 152.dp

    /** Width of the slot reserved for an icon inside the capsule. */
    val innerIconSlot: Dp = 36.dp

    /** Leading/trailing icon edge in the rest state. */
    val iconStart: Dp = 4.dp

    /** Trailing text edge before the clear/collapse icon enters. */
    val textEnd: Dp = 4.dp

    /**
     * Glyph size; it matches the 20dp default size that CouiSearchIcon builds its vector at.
     */
    val iconSize: Dp = 20.dp

    /** Full capsule shape. */
    val shape: Shape = CouiCapsuleShape

    /** Colors for [isDark], derived from the COUI light/dark token roles. */
    @Composable
    fun colors(isDark: Boolean = CouiTheme.isDark): CouiSearchBarColors {
        // Looks up the scheme for the isDark argument, not the ambient theme, so a caller can
        // force either mode.
        val scheme = CouiTheme.colorSchemeFor(isDark)

        // The clear fill reuses onSurface at low alpha: 0.30 in dark, 0.26 in light.
        return CouiSearchBarColors(
            foreground = scheme.onSurface,
            secondary = scheme.onSurfaceVariant,
            fallbackBackground = scheme.container,
            clear = scheme.onSurface.copy(alpha = if (isDark) 0.30f else 0.26f),
        )
    }

    /**
     * Internal tuning values for the cancel label's content effect, kept out of the public API.
     */
    internal const val cancelContentBlurRadius: Float = 30f
    internal const val cancelTranslationPx: Float = 20f
}
