/*
 * Builds the default checkbox shapes and colours: colors takes the accent and the dark-mode flag
 * and returns a CouiCheckboxColors.
 */
package com.ralbevio.coui.checkbox

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.shape.CouiShape

object CouiCheckboxDefaults {
    val shape: CouiShape = CouiShape(4.dp)
    val borderShape: CouiShape = CouiShape(3.2.dp)

    /**
     * Only the checked colours follow the accent; the unchecked and checkmark colours depend only
     * on isDarkMode.
     */
    fun colors(accentColor: Color, isDarkMode: Boolean): CouiCheckboxColors {
        return CouiCheckboxColors(
            checked = accentColor,
            unchecked = Color(if (isDarkMode) 0x4DFFFFFF else 0x42000000),
            disabledChecked = accentColor.copy(alpha = 0.30f),
            disabledUnchecked = Color(if (isDarkMode) 0x26FFFFFF else 0x14000000),
            checkmark = Color.White,
            disabledCheckmark = Color(if (isDarkMode) 0x29FFFFFFL else 0x8AFFFFFFL),
        )
    }
}
