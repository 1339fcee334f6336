package com.ralbevio.coui.theme

import androidx.compose.ui.graphics.Color

/** Default colors, typography and tint for one appearance. */
data class CouiThemeDefaults(
    val colorScheme: CouiColorScheme,
    val typography: CouiTypography = CouiTypography(),
    val materialTint: Color = Color.Transparent,
)
