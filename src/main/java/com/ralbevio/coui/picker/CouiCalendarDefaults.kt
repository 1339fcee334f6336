/*
 * Builds calendar colors from the theme scheme picked by isDark, so they follow the current theme
 * unless a mode is passed.
 */
package com.ralbevio.coui.picker

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.ralbevio.coui.theme.CouiTheme

object CouiCalendarDefaults {
    @Composable
    fun colors(isDark: Boolean = CouiTheme.isDark): CouiCalendarColors {
        val scheme = CouiTheme.colorSchemeFor(isDark)
        return CouiCalendarColors(
            foreground = scheme.onSurface,
            secondary = scheme.onSurfaceVariant,
            weekday = scheme.onSurface.copy(alpha = 0.4f),
            hint = scheme.onSurface.copy(alpha = if (isDark) 0.3f else 0.26f),
            highlight = Color(if (isDark) 0x7F707070 else 0x7FD0D0D0),
            divider = scheme.outlineVariant,
            onAccent = scheme.onAccent,
        )
    }
}
