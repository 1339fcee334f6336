/*
 * One tab of a tab row: its label, and whether it can be picked. The row's colours pick a tab's
 * label colour by whether it is selected.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class TabRowItem(val text: String, val enabled: Boolean = true)

@Immutable
class TabRowColors(private val contentColor: Color, private val selectedContentColor: Color) {
    fun contentColor(selected: Boolean): Color = if (selected) selectedContentColor else contentColor
}
