/* Colours of an input view: its card, its title (and the title when disabled), the counter and the error text. */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
class InputViewColors(
    val cardColor: Color,
    private val titleColor: Color,
    private val disabledTitleColor: Color,
    val countColor: Color,
    val errorColor: Color,
) {
    fun titleColor(enabled: Boolean): Color = if (enabled) titleColor else disabledTitleColor
}
