package com.ralbevio.coui.layout

import androidx.compose.ui.graphics.Color

/** Semantic colors shared by every CoUI Android page surface and row. */
data class CouiPageColors(
    val background: Color,
    val card: Color,
    val title: Color,
    val summary: Color,
    val disabled: Color,
    val accent: Color,
    val divider: Color = title.copy(alpha = 0.12f),
)
