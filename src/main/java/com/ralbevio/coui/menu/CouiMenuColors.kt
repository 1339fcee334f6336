/*
 * Holds the six colours that a menu style takes from the theme's colour scheme.
 */
package com.ralbevio.coui.menu

import androidx.compose.ui.graphics.Color

data class CouiMenuColors internal constructor(
    val surface: Color,
    val container: Color,
    val primary: Color,
    val onSurface: Color,
    val onSurfaceVariant: Color,
    val outlineVariant: Color,
)
