package com.ralbevio.coui.theme

import androidx.compose.ui.graphics.Color

/** Theme values provided by [CouiTheme]. */
internal data class CouiThemeValues(
    val dark: Boolean,
    val colors: CouiColorScheme,
    val typography: CouiTypography,
    val materialTint: Color
)
