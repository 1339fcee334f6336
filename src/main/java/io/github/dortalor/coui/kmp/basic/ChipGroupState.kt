/*
 * The state of a chip group: which chips (by index) are selected and whether the group is folded to
 * its first rows. With singleSelection a chip replaces the selection; with selectionRequired the
 * last selected chip can't be turned off.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Stable
class ChipGroupState(
    val singleSelection: Boolean,
    val selectionRequired: Boolean,
    initialSelection: Set<Int>,
    initialCollapsed: Boolean,
) {
    var selection: Set<Int> by mutableStateOf(if (singleSelection) initialSelection.take(1).toSet() else initialSelection)
        private set
    var collapsed: Boolean by mutableStateOf(initialCollapsed)

    fun isSelected(index: Int): Boolean = index in selection

    /** Turns chip [index] on or off, as a tap on it does. */
    fun toggle(index: Int) {
        selection = when {
            index in selection -> if (selectionRequired && selection.size == 1) selection else selection - index
            singleSelection -> setOf(index)
            else -> selection + index
        }
    }
}

object ChipGroupDefaults {
    const val collapsedMaxRows: Int = 2
    val horizontalSpacing: Dp = 8.dp
    val verticalSpacing: Dp = 8.dp
}
