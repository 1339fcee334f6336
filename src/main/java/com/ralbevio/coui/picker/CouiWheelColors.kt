/*
 * Holds the wheel item colours: normal for unfocused entries and focus for the focused one.
 */
package com.ralbevio.coui.picker

import androidx.compose.ui.graphics.Color

data class CouiWheelColors(
    val normal: Color,
    val focus: Color,
)
