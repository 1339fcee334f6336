/*
 * Checkbox colours: the check mark (foreground), the box when checked and unchecked, and the fill
 * inside an unchecked box, each with a disabled form.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
class CheckboxColors(
    val checkedForegroundColor: Color,
    val disabledCheckedForegroundColor: Color,
    val checkedBackgroundColor: Color,
    val uncheckedBackgroundColor: Color,
    val disabledCheckedBackgroundColor: Color,
    val disabledUncheckedBackgroundColor: Color,
    val uncheckedFillColor: Color,
    val disabledUncheckedFillColor: Color,
)
