/*
 * Holds the colour set a checkbox uses for its checked, unchecked, disabled and checkmark states.
 */
package com.ralbevio.coui.checkbox

import androidx.compose.ui.graphics.Color

data class CouiCheckboxColors(
    val checked: Color,
    val unchecked: Color,
    val disabledChecked: Color,
    val disabledUnchecked: Color,
    val checkmark: Color,
    val disabledCheckmark: Color,
)
