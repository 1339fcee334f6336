/*
 * The two text colours of a number picker: the row in the selection band and the rows around it.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
class NumberPickerColors(val selectedTextColor: Color, val unselectedTextColor: Color)
