/*
 * Value holder for a tint's color, opacity and dark flag, compared by value.
 */
package com.ralbevio.coui.effect

import androidx.compose.ui.graphics.Color

data class CouiGradientTint(
    val color: Color,
    val opacity: Float,
    val dark: Boolean,
)
