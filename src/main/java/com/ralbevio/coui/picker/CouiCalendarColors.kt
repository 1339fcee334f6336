/*
 * Color set for the calendar picker; data class equality lets palettes with the same colors
 * compare equal.
 */
package com.ralbevio.coui.picker

import androidx.compose.ui.graphics.Color

data class CouiCalendarColors(
    val foreground: Color,
    val secondary: Color,
    val weekday: Color,
    val hint: Color,
    val highlight: Color,
    val divider: Color,
    val onAccent: Color,
)
